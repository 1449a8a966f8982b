import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener 
{

    public static boolean animate = true;
    public static boolean drawnFromOffscreen; // when set, the whole screen is redrawn from the back buffer
    public static Image backgroundImage;
    public static Graphics backBuffer;
    private static int keyBlock;
    
    // Random number fields
    public static Random random = new Random();
    
    public static long frameDeadline;
    public static int pendingAction = -1;
    public static int cursor;
    public static int frameCounter;
    public static int lockCount;
    public static int endingKind;
    public static int endingStage;
    public static int lastKey = -1;
    public static int cachedState;
    
    public static int[] counters = {0, 0, 0, 0};
    
    // Timing fields
    public static long startTime;
    public static long endTime;
    public static long elapsedMillis;
    public static long elapsedTime;              
    public static long dragStartTime;                    
    public static long lastPaintTime;                 
    public static boolean inputActive;            
    public static boolean resultShown;                
    public static boolean needsRedraw;             
    public static boolean blinkFlag2;             
    public static boolean needsRedraw2;             
    public static boolean fastMode;             
    public static boolean paused;                 
    public static boolean paused2;                 
    public static boolean allowInput;             
    public static String[] answers = new String[20];      
    public static byte difficulty2;                     
    public static long elapsedSeconds; 
    public static long soundStart;               
    public static boolean answerShown; 
    public static boolean answerLocked; 
    public static int lastInputTick;               
    public static char delimiter = ' ';               
    public static int animTick;
    public static boolean needsInit = true;           
    public static long nextTick;
    
    // Game control fields
    public static boolean exitFlag;        
    public static int nextScreen; 
    
    // Sprite fields
    private static Sprite digitSprite;
    public static Sprite lastSprite;                 
    public static Sprite textFont;
    private static Sprite arrowSprite2;
    private static Sprite cursorSprite2;
    private static Sprite actSprite2;
    public static Sprite fontMain;
    public static Sprite arrowSprite;        
    private static Sprite boxSprite;
    private static Sprite act5Sprite;
    public static Sprite iconSet;
    private static Sprite heartSprite;
    private static Sprite spriteSheet;
    private static Sprite bgSprite; 
    private static Sprite menuSprite;
    public static Sprite hudPanel;
    public static Sprite backgroundSprite;
    public static Sprite backdropSprite;
    private static Sprite fontSmall;
    private static Sprite hudSprite;
    private static Sprite gameSprite;
    private static Sprite buttonSprite;
    public static Sprite animatedSprite;
    private static Sprite[] animSprites = null; 
    private static Sprite frameSprite;
    private static Sprite actSprite;
    private static Sprite iconSprite;
    private static Sprite backSprite;
    private static Sprite panelSprite;

    static {
        // Both results are discarded; only the side effects of the calls matter.
        Font.getFont(0, 0, 0); 
        new Vector();
    }

    public static int[][] grid;
    public static int[] keyCounts = new int[9];
    
    public static int slotHeight, levelIndex, slotCount, colCount, charIndex, questionIndex, 
    attempts, maxAttempts, chapterId, frameInChapter, globalIndex;
    public static boolean isInputEnabled, boardDirty, canAct;
    public static int correctIndex, offsetY;   
    public static int clueStart; 
    public static boolean isScrolling, isDragging;
    public static int clueOffset;
    public static boolean flipped, choosing;
    public static int correctCount, wrongCount, streakCount, cursorPos;

    /**
     * Row 4 holds two entries only; reading past index 1 on it throws
     * ArrayIndexOutOfBoundsException. In every full row, column 7 is column 6 plus one and column
     * 9 is column 8 plus one.
     */
    public static final int[][] layoutTableA = new int[][]{
    	      {0, 0, 0, 0, 3, 5, 105, 106, 209, 210, 313, 2, 3, 4}, 
    	      {0, 1, 0, 1, 4, 5, 206, 207, 408, 409, 610, 2, 3, 4}, 
    	      {0, 2, 1, 3, 6, 5, 216, 217, 428, 429, 640, 2, 3, 4}, 
    	      {0, 3, 0, 1, 4, 5, 146, 147, 344, 345, 598, 2, 3, 4}, 
    	      {1, 0}, 
    	      {1, 1, 0, 1, 4, 5, 146, 147, 288, 289, 430, 2, 3, 4}, 
    	      {1, 2, 0, 1, 4, 5, 146, 147, 288, 289, 430, 2, 3, 4}, 
    	      {2, 0, 0, 0, 3, 5, 156, 157, 308, 309, 460, 2, 3, 4}, 
    	      {2, 1, 0, 1, 4, 5, 210, 211, 416, 417, 622, 2, 3, 4}, 
    	      {2, 2, 0, 0, 1, 6, 27, 28, 49, 50, 71, 3, 4, 5}, 
    	      {2, 3, 0, 1, 4, 5, 406, 407, 808, 809, 1210, 2, 3, 4}
    	};
    
    /**
     * Same as layoutTableA except column 4, which is one higher in rows 0, 1, 3, 5 and 6 (3
     * becomes 4, 4 becomes 5). Row 4 is again only two entries long.
     */
    public static final int[][] levelTable2 = new int[][]{
  	      {0, 0, 0, 0, 4, 5, 105, 106, 209, 210, 313, 2, 3, 4},
  	      {0, 1, 0, 1, 5, 5, 206, 207, 408, 409, 610, 2, 3, 4},
  	      {0, 2, 1, 3, 6, 5, 216, 217, 428, 429, 640, 2, 3, 4},
  	      {0, 3, 0, 1, 5, 5, 146, 147, 344, 345, 598, 2, 3, 4},
  	      {1, 0},
  	      {1, 1, 0, 1, 5, 5, 146, 147, 288, 289, 430, 2, 3, 4},
  	      {1, 2, 0, 1, 5, 5, 146, 147, 288, 289, 430, 2, 3, 4},
  	      {2, 0, 0, 0, 3, 5, 156, 157, 308, 309, 460, 2, 3, 4},
  	      {2, 1, 0, 1, 4, 5, 210, 211, 416, 417, 622, 2, 3, 4},
  	      {2, 2, 0, 0, 1, 6, 27, 28, 49, 50, 71, 3, 4, 5},
  	      {2, 3, 0, 1, 4, 5, 406, 407, 808, 809, 1210, 2, 3, 4},
  	    };
    
    public static String currentLine;
    public static char[] charBuffer;
    public static int scrollOffset;
    public static int gridWidth;
    public static int dialogLine;
    public static long lastInputTime;
    public static int cellSize;
    
    public static boolean inputOpen;  
    public static StringBuffer textBuffer;
    public static String leftPart;
    public static String playerNote;
    public static boolean blankable;
    
    public static int[] sequence = new int[] {0, 1, 2, 3};
    public static int[] pickOrder = new int[] {0, 1, 2, 3};
    public static int boardOffsetX;
    public static int boardOffsetY;
    public static final int[] starCounts = new int[4];
    public static final int[] lostCounts = new int[4];
    public static final int[] bonusPoints = new int[4];
    public static boolean exitRequested3; 
    public static int loadPhase;

    public static int difficulty = 1;
    
    public static Image loadedImage;
    
    // Set once a full-screen clip has been seen
    public static boolean areaFullyDrawn;
    
    public static int blinkFlag = 3;
    public static int keyMask;
    public static int animFrame;
    public static int bestStreak;
    public static int comboCount;

    public static int introTimer;
    public static String currentPath;
    public static int countdown;

    public static int[] entryOffsets;
    public static byte[][] entryData;

    public static InputStream dataStream;
    public static byte[] buffer = new byte[1];
    /**
     * -1 means no byte is buffered yet.
     */
    public static int bufferPos = -1;

    public static byte[] decodeBuffer;
    public static int focusIndex;
    public static int hintsLeft;
    public static boolean isSaving; 

    public static int selectedIndex;
    public static int[] stateHistory = new int[6];
    public static int historyIndex;
    public static boolean drawnFlag;

    public static int flashCount;
    public static int flashLimit = 5;
    public static int animStep;       
    public static int highlightHeight; 
    public static int highlightY;
    public static int boardTop = 0;

    public static byte[] pictureData;
    public static int hintSteps;
    public static boolean characterAngry;

    public static boolean isPrepared;
    public static int characterX;

    public static boolean isMusicPlaying;

    public static int[] clipRect = new int[4];
    public static int channelIndex;   
    public static int hoverIndex;     
    public static int eventIndex; 

    public static boolean clipReset; 
    public static boolean animating;
    public static int gameMode; 
    public static boolean busy;        
    public static boolean isSfxEnabled;
    public static boolean inSubmenu;
    public static String[] labels;
    public static String[] lines;
    public static String[] menuLabels;

    public static final int[] easyLineCounts = new int[] {2, 49, 96, 132, 177, 223, 270};
    public static final int[] columnStarts = new int[] {2, 97, 192, 287, 382, 429, 476};
    public static final int[] hardLineCounts = new int[] {2, 193, 288, 383, 479, 574, 669};
    public static int[] activeLineCounts;
    public static Sprite cursorSprite;
    public static Graphics overlayGraphics;
    public static final int[] keyCodes = new int[] {21, 24, 22, 12, 25};
    public static final int[] settingsMenuItems = new int[] {61, 62};
    public static int[] scoreList;
    
    public static int hitCount;
    public static int menuTimer;

    public static int cheatStep = 0;
    public static int actionStep = 0;
    public static boolean cheatOn = false;
    public static boolean holdPosition = false;
    public static long fadeStart = 0;
    public static int pageIndex = 0;

    public static boolean cheatBoost = false;
    public static long autoPlayStart;
    public static boolean finished;
    /**
     * volatile because it is read and written across threads.
     */
    public static volatile boolean hidden = false;
    public static boolean assetsLoaded = false;
    public static int lastSelection = -1;
    
    public static char[] guessChars = new char[]{'G', 'U', 'E', 'S', 'S', ' ', ' ', ' ', ' ', ' '};
    public static boolean isSolved = false;      
    public static boolean answerCorrect = false;      
    public static boolean answerWrong = false;      
    public static boolean isStageClear = false;      
    public static boolean isGameWon = false; 
    public static boolean roundOver;
    public static int imageX, imageY;
    public static int cellTotal;  
    public static int[] cellPositions; 
    public static int[] cellMasks;   
    public static int cellIndex;   
    public static int cellTicks;   
    public static int cellSize3; 
    public static Image buffer2;  
    public static Graphics bufferGraphics2; 

    public static int highlightIndex;  
    public static boolean[] answered;    
    public static boolean[] correctFlags;
    public static int stepCount;
    public static Sprite bodySprite;

    public static boolean badgeOneUnlocked;
    public static boolean badgeTwoUnlocked;

    public static int scrollOffset2;
    public static int hoverIndex2 = -1;
    public static int[] letterBounds = new int[4];
    public static boolean hintShown = false;               
    public static boolean badgeGiven;
    public static String accuracyText;

    public static int fontSize; 
    public static int fontHeight;
    public static boolean hasRecord; 
    public static boolean compactScale; 

    public static int bonusType;           
    public static byte[] keyBuffer = new byte[3];

    public static int[] animCounts = new int[4];
    public static boolean animFinished;
    public static int[] targetHeights = new int[4];             
    public static int[] rankIcons = new int[4];
    public static boolean[] keyHeld = new boolean[4];
    public static int counterValue; 
    public static int accuracyPercent; 
    public static boolean introDone;  
    public static boolean isTutorialShown; 
    public static boolean isLetterFlipping; 
    public static boolean actionPending;  
    public static boolean hintShown2;  

    public static int cardCount; 
    public static int cardWidth;    
    public static int bonusCount;   
    public static int cardGap;      
    public static int bestScore;  
    public static boolean hasTarget;  
    public static boolean exitRequested2;
    public static int helpPage;

    public static String[] cardLabels = null;
    public static int lastAnswer;  
    public static int fileOffset;
    public static byte[] fileBuffer;
    public static int doneCount; 

    public static boolean buttonReady; 
    public static boolean isExtra;
    public static int blinkIndex;
    public static int[] blinkCounter;
    public static int[] blinkPhase;
    public static boolean[] randomFlags;
    public static long introStart;        
    public static int lastPicked;      
    public static boolean avoidLast; 
    public static int[] pathX = new int[3];
    public static int[] pathY = new int[3];                                    
    public static int pathLength;                                       
    public static int[] pathCost = new int[3];                             
    public static boolean flashing;   
    public static int[] pathParent = new int[3]; 

    public static String[] altLines = new String[3]; 
 
    public static final int[][] codeTable = new int[][]{
    	      {   8, 10 },  
    	      {   1, 2  },                                  
    	      {   6, 5  },                                   
    	      {   3, 0  }                                   
    	};
    public static final int[] dialogSizes = new int[]{4,3,4};

    private static Sprite cachedSprite;
    public static Sprite overlaySprite;
    private static byte inputMode;
    private static byte endingType;
    private static int keyRepeat;
    private static byte soundState;
    private static boolean keyLocked;
    public static boolean menuOpen;
    
    public static int resumeIndex = 0;

    private static StringBuffer commandBuffer = new StringBuffer();
    
    /**
     * Fixed at 7 by the length of easyLineCounts.
     */
    public static final int maxQuestions = easyLineCounts.length;
    public static int chosenLetter;   
    public static int[] boardCells = new int[7];  
    public static int answeredCount;  
    public static boolean bonusFlag = false;   
    public static int resultTimer;      
    public static int boardCol;       
    public static boolean isBoardFull;  
    public static boolean isBoardEmpty;  
    public static int cellSize2;      
    public static int cellOffsetX;  
    public static int savedGroup = -1;    
    public static String codeText;
 
    public static int currentPage;  
    public static int maxIndex0;  
    public static int firstChar = 32;
    /**
     * Computed once at class load from the initial 32, giving 31; later changes to firstChar do
     * not update it.
     */
    public static int frameB = firstChar - 1; 
    public static int[] pageStarts = new int[20];    
      
    private static Player musicPlayer;	
    public static int currentTrack = -1;  
    public static boolean isMusicLoop = true;
    public static boolean fadeIn = true;
    public static boolean active;
    public static boolean clearFg;
    private static ByteArrayInputStream[] slotStreams = new ByteArrayInputStream[24];
    
    public static RecordStore recordStore;              
    public static byte hardMode;  
    public static int finalScore;                 
    public static byte bonusMode;       
    
    public static int[] inventory = new int[12];
    public static int[] highScores = new int[5];
    
    public static byte[][] cellData = new byte[36][17];
    public static byte[][] boardData = new byte[4][17];
    public static int bestTime; 
    public static int bonusTier; 
    public static boolean gameWon = true;
    public static boolean bonusReady;
    public static final int[] levelTable = new int[]{   
      2, 6, 6, 3, 1, 1,    4, 8, 8, 5, 1, 1,  
      6, 4, 4, 7, 1, 1,    8, 4,  
      48, 20, 17,          
      612, 56,             	
      4, 20, 61, 17, 68,   
      65, 4, 4,  
      66, 4, 4,    
      67, 1, 1,         
      68,0, 0
    };    
    public static byte[] levelData = new byte[778];
    
    public static final byte[] dataBuffer = new byte[4];
    public static final byte[] oneByte = new byte[1];

    public static boolean isAudioOn = true;
    public static byte[] saveData;                

    public static byte saveSlot;          
    public static int cursorIndex = 0;
    public static int cursorX;
    public static int cursorY; 

    public static StringBuffer messageBuffer = new StringBuffer();
    public static int menuSelection;
    public static int gender;

    public static boolean confirmPending;
    public static int confirmChoice;
    public static int health;
    public static int selectedSlot;
    public static int charOffset = 0;
    public static int charCount;

    public static boolean dialogPending;      
    public static int dialogStep;
    public static StringBuffer displayBuffer = new StringBuffer("00001980");
    public static int screenState;
    public static final int[] keyIds = new int[]{40, 41, 42};
    public static String[] slotNames = new String[3];

    // Screen arrangement
    public static int maxRows = 5;
    public static int maxCols = 5; 

    public static boolean isFirstFrame;
    
    public static boolean deleteRequested;
    public static int anchorX = -1; public static int anchorY = -1;

    public static boolean inNameEntry;
    public static boolean isOverlayVisible = true; 

    public static boolean exitRequested;

    public static boolean clearRequested;
    public static int frameDuration; 

    public static final String[] buttonNames = new String[]{
    	"11"
    };
       
    public static String codeBuffer = ""; 
    public static int[] codeDigits = new int[32];

    public static boolean codeComplete;

    public static int codeLength; 

    

    /**
     * Needs the static sprites used by the draw paths and drawLayer's clear step; the 208x208 back
     * buffer is created only when animate is true.
     */
    public GameCanvas() {
        super();

        setFullScreenMode(true);
        if (animate) {
            if (backgroundImage == null) {
                // 208x208 matches the full-screen clip that drawSprite checks for and the 104
                // centre used in loadLevel.
                backgroundImage = Image.createImage(208,208);
            }
            if (backBuffer == null) {
                backBuffer = backgroundImage.getGraphics();
            }
        }

    	// Blocks until loadPhase exceeds 100, so clearAll must move loadPhase past 100 or the
    	// constructor never returns.
    	while(loadPhase<=100)
            clearAll();
    	
        try {
        	 introTimer = -5;
        } catch (Exception e) {
        }
       
        // Set before start(), so the new thread sees nextScreen as 2 on its first pass.
        nextScreen = 2;
        new Thread(this).start();
    }


    /**
     * Draws into backBuffer, so it needs animate to have been true when the canvas was built. With
     * clear set, animatedSprite cell 0 is drawn at the origin first and must already be loaded.
     */
    public static final void drawLayer(Sprite s, int i, boolean clear, int x, int y) {

        if (clear)
            animatedSprite.drawCellAt(backBuffer, 0, 0, 0, 0, 0, 0); 

        if (s != null) {
            s.drawCellAt(backBuffer, i, x, y, 0, 0, 0);
        }

    }
    
    /**
     * Redraws the back buffer for a screen. Screen numbers not listed here leave it unchanged.
     */
    public static final void loadLevel(int screen){ 
    	if(!animate)
    		return;
    	
        if(screen==0){
        	drawLayer(null, 0, true, 0, 0); 
    	}else if(screen==8){
        	drawLayer(backdropSprite, 0, true, 0, 0);
        	
            // Centres glyph 72 on the 208-wide buffer: an advance of 20 gives x = 104 - 10 = 94.
            arrowSprite.drawCellAt(backBuffer,  72,   104 - ((arrowSprite.getGlyphAdvance(72)) >> 1), 2, 0,0,0);
           
            arrowSprite.drawCellAt(backBuffer, 12, 39, 43, 0,0,0); 
            arrowSprite.drawCellAt(backBuffer, 12, 39, 70, 0,0,0); 
            arrowSprite.drawCellAt(backBuffer, 12, 39, 94, 0,0,0);

            // Rows at y 129, 144 and 159.
            for (int i = 0; i < 3; i++) {
                  arrowSprite.drawCellAt(backBuffer, 66, 39, 129 + i * 15, 0,0,0);
             }
    		
    	}else if(screen==9){
        	drawLayer(backdropSprite, 0, false, 0, 0);
        	
            // Rows at y 50, 65 and 80.
            for (int i = 0; i < 3; i++) {
                arrowSprite.drawCellAt(backBuffer, 66, 39, 50 + i * 15, 0, 0,0);
	        }

        } else if(screen==11){
        	drawLayer(backdropSprite, 0, false, 0, 0);
        	
            // Rows at y 80, 106 and 132, with a wider step than screen 9.
            for (int i = 0; i < 3; i++) {
                arrowSprite.drawCellAt(backBuffer,  66, 39, 80+i * 26, 0,0,0);
            } 
        } else if(screen==24 || screen==25 ) {
        	drawLayer(null, 0, true, 0, 0);
        } else if(screen==23 ){
        	// Set even when cachedSprite is null, so drawSprite then blits whatever the back
        	// buffer already holds.
        	drawnFromOffscreen = true;
        	if(cachedSprite!=null)
        		drawLayer(cachedSprite, 0, false, 0, 0);
        } else if(screen>=12 && screen<=22 && backgroundSprite!=null) {
        	drawLayer(backgroundSprite, boardOffsetX, true, 0, 0);
			 drawnFromOffscreen = true;
         }
    }

    /**
     * Retries after any Error, such as running out of memory, collecting garbage before each try.
     * It loops for as long as the Error repeats. A missing resource raises no Error and returns
     * null, so callers must handle null. Exceptions are not caught.
     */
    public static final InputStream openResource(String path) {
        InputStream is = null;
        boolean isok = false;
        
        // Retry until the stream can be opened without an Error
        do{
        	try{ 
         	    // path.getClass() is String.class, so a path starting with "/" is resolved from
         	    // the resource root.
         	    System.gc();   Thread.yield();  is = path.getClass().getResourceAsStream(path);
         	  isok =true;
            }catch(Error ev){
            	System.gc();   Thread.yield();
            	System.out.println("Stream "+path+" is error");
            	isok = false;
            }  
    	}while(!isok);
    	
        return is;
    }
 
    /**
     * Resets loading state, so drawLayers treats the next frames as loading until nextScreen
     * changes from 0.
     */
    public static final void setScreen(int nexts) { 
    	if(nexts==28)
    		difficulty2 = ((byte)bonusTier);
    	
    	// Any value is stored here, including 28.
    	difficulty = (nexts);
       
        // exitFlag makes the next drawLayers pass redraw screen 0 into the back buffer once, then
        // clear the flag.
        nextScreen = 0; loadPhase = 0; exitFlag=true;  
    }

    /*
     * Create sprite image
     */
    public static final Sprite loadSprite(String path,int slot){
    	// The slot is filled, turned into tiles, then released, in that order. createTiles must
    	// run before releaseImages.
    	loadImageResource(path ,  slot);
        Sprite s = createTiles(slot, 0, false);
        releaseImages();
        return s;
     } 
    
    public static final  Sprite loadBackground( int no){ 
		 // Always the same resource; only the slot number changes.
		 return  loadSprite("/gamebg", no); 
	 } 
	 
    /**
     * Once a full-screen clip has been seen, every later call returns at once. The call that first
     * sees that clip still draws.
     */
    public static final void drawSprite(Graphics g, Sprite s, int i, int x, int y, boolean clear) {

        if (areaFullyDrawn) 
            return;

            int cx = g.getClipX();
            int cy = g.getClipY();
            int cw = g.getClipWidth();
            int ch = g.getClipHeight();

            // Only an exact 0,0,208,208 clip counts; a larger or offset clip does not.
            if (cx == 0 && cy == 0 && cw == 208 && ch == 208) {
                  areaFullyDrawn = true;
            } 

        if (animate) {
            // The whole back buffer is copied and s is not drawn.
            if (drawnFromOffscreen) {
                g.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                return;
            }
        }

        if (clear) {
            if (animatedSprite != null)
                animatedSprite.drawCellAt(g, 0, 0, 0, 0, 0, 0); 
        }

        if (s != null) {
            // The cell index wraps to 0–3, so i = 6 draws cell 2. A negative i gives a negative
            // index.
            s.drawCellAt(g, i % 4, x, y, 0, 0, 0);
        }
    }

    /**
     * Draw each layer in order from background to foreground
     * @param g
     */
    public static final void drawLayers(Graphics g) { 
        // While a screen is loading nothing is drawn. For screens 12–22 actSprite is dropped so it
        // is loaded again afterwards.
        if(nextScreen !=0){ // Loading screen

           if(nextScreen>=12&&nextScreen<=22)
			  actSprite = null;
			System.gc();   Thread.yield();
           return;
        }
         // Loaded lazily on the first non-loading frame and kept until a loading pass clears it.
         if (actSprite == null) {
        	 loadImageResource("/act3", 0);
	         actSprite = createTiles(0, 0, false);
	         releaseImages(); 
        }

         if (animatedSprite == null) 
        	 animatedSprite = loadSprite("/gamebg3", 0);
        
        // exitFlag is only taken once animatedSprite exists, so a failed load leaves it set for
        // the next frame.
        if(animatedSprite!=null){  
              if(exitFlag) {
            	  loadLevel(0);
            	  exitFlag=false;
              }
            g.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        }
      
         // loadPhase / 10 picks the cell, so 0–100 maps to cells 0–10; a loadPhase of 57 shows
         // cell 5.
         if(actSprite!=null)  
    	   actSprite.drawCellAligned(g, 0,  loadPhase / 10, 0, 103,0,0, 0);
    }

    /**
     * arrowSprite is dropped and garbage collected before the new sets load, so its memory can be
     * reused by them. act5Sprite is loaded only once.
     */
    public static final void prepareAct5() {
        arrowSprite = null;
        System.gc();   Thread.yield();
        loadSpriteSet(2, false);
        loadSpriteSet(5, false);
        loadSpriteSet(1, true);
        if (act5Sprite == null) {
            loadImageResource("/act5", 0);
            act5Sprite = createTiles(0, 0, false);
            releaseImages();
        }
    }
}
