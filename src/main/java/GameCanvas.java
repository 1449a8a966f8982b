import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{


    public static boolean animate = true;

    public static boolean drawnFromOffscreen;
 // when set, the whole screen is redrawn from the back buffer
    public static Image backgroundImage;

    public static Graphics backBuffer;

    private static int keyBlock;

    
    // Random number fields
    public static Random random = new Random();

    
    public static long frameDeadline;

    public static int pendingAction = -1;

    public static int cursor;

    public static int savedCursor;

    public static int previousEntry;

    public static int menuLevel;

    public static int menuGroup;

    public static int lastKey = -1;

    public static int revealedIndex;

    
    public static int[] counters = {0, 0, 0, 0};

    
    // Timing fields
    public static long startTime;

    public static long endTime;

    public static long elapsedMillis;

    public static long elapsedTime;
              
    public static long pauseStartTime;
                    
    public static long lastPaintTime;
                 
    public static boolean inputActive;
            
    public static boolean resultShown;
                
    public static boolean needsRedraw;
             
    public static boolean puzzleWon;
             
    public static boolean screenDirty;
             
    public static boolean challengeMode;
             
    public static boolean lastAnswerCorrect;
                 
    public static boolean clockPaused;
                 
    public static boolean allowInput;
             
    public static String[] answers = new String[20];
      
    public static byte difficulty;
                     
    public static long elapsedSeconds;
 
    public static long countdownStart;
               
    public static boolean answerShown;
 
    public static boolean answerLocked;
 
    public static int lastInputTick;
               
    public static char typedChar = ' ';
               
    public static int animTick;

    public static boolean needsInit = true;
           
    public static long screenStartTime;

    
    // Game control fields
    public static boolean backdropPending;
        
    public static int nextScreen;
 
    
    // Sprite fields
    private static Sprite digitSprite;

    public static Sprite speakerSprite;
                 
    public static Sprite textFont;

    private static Sprite hangmanSprite;

    private static Sprite highScoreBackdrop;

    private static Sprite actSprite2;

    public static Sprite fontMain;

    public static Sprite arrowSprite;
        
    private static Sprite boxSprite;

    private static Sprite spriteSheet;

    public static Sprite iconSet;

    private static Sprite heartSprite;

    private static Sprite bgSprite;
 
    private static Sprite menuSprite;

    public static Sprite hudPanel;

    public static Sprite backgroundSprite;

    public static Sprite backdropSprite;

    private static Sprite fontSmall;

    private static Sprite hudSprite;
    public static Sprite gameSprite;

    private static Sprite buttonSprite;

    public static Sprite animatedSprite;

    private static Sprite[] animSprites = null;
 
    private static Sprite frameSprite;

    private static Sprite actSprite;

    private static Sprite iconSprite;

    private static Sprite optionFont;

    private static Sprite panelSprite;


    static {
        // Both results are discarded; only the side effects of the calls matter.
        Font.getFont(0, 0, 0); 
        new Vector();
    }


    public static int[][] grid;

    public static int[] sectionLayout = new int[9];

    
    public static int slotHeight, sectionStart, slotCount, colCount, charIndex, questionIndex, 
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
    public static final int[][] layoutTableB = new int[][]{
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

    public static int wrappedLineCount;

    public static int scrollTextHeight;

    public static long scrollPauseStart;

    public static int scrollTextY;

    
    public static boolean scrollAtEnd;
  
    public static StringBuffer textBuffer;

    public static String leftPart;

    public static String playerNote;

    public static boolean blankable;

    
    public static int[] sequence = new int[] {0, 1, 2, 3};

    public static int[] pickOrder = new int[] {0, 1, 2, 3};

    public static int boardOffsetX;

    public static int popupCountdown;

    public static final int[] starCounts = new int[4];

    public static final int[] lostCounts = new int[4];

    public static final int[] bonusPoints = new int[4];

    public static boolean profileFromMenu;
 
    public static int loadPhase;


    public static int loadingScreen = 1;

    
    public static Image loadedImage;

    
    // Set once a full-screen clip has been seen
    public static boolean areaFullyDrawn;

    
    public static int saveSlotCount = 3;

    public static int keyMask;

    public static int animFrame;

    public static int bestStreak;

    public static int releasedAction;


    public static int fireKeyCode;

    public static String currentPath;

    public static int offsetCount;


    public static int[] entryOffsets;

    public static byte[][] entryData;


    public static InputStream dataStream;

    public static byte[] buffer = new byte[1];

    /**
     * -1 means no byte is buffered yet.
     */
    public static int bufferPos = -1;


    public static byte[] decodeBuffer;

    public static int panelX;

    public static int panelY;

    public static boolean isSaving;
 

    public static int selectedIndex;

    public static int[] blankSpans = new int[6];

    public static int historyIndex;

    public static boolean timeUpShown;


    public static int flashCount;

    public static int flashLimit = 5;

    public static int highlightWidth;
       
    public static int highlightHeight;
 
    public static int highlightY;

    public static int boardTop = 0;


    public static byte[] pictureData;

    public static int widestLine;

    public static boolean characterAngry;


    public static boolean characterVisible;

    public static int characterX;


    public static boolean isMusicPlaying;


    public static int[] clipRect = new int[4];

    public static int selectedLineWidth;
   
    public static int hoverIndex;
     
    public static int eventIndex;
 

    public static boolean clipReset;
 
    public static boolean pauseMenuOpen;

    public static int pauseMenuTicks;
 
    public static boolean confirmMainMenu;
        
    public static boolean confirmQuit;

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

    public static final int[] pauseMenuLabels = new int[] {21, 24, 22, 12, 25};

    public static final int[] yesNoLabels = new int[] {61, 62};

    public static int[] shownMenuLabels;

    
    public static int pauseMenuItem;

    public static int soundPromptChoice;


    public static int cheatStep = 0;

    public static int actionStep = 0;

    public static boolean cheatOn = false;

    public static boolean clockFrozen = false;

    public static long frozenElapsed = 0;

    public static int cheatPickIndex = 0;


    public static boolean cheatBoost = false;

    public static long autoPlayStart;

    public static boolean finished;

    /**
     * volatile because it is read and written across threads.
     */
    public static volatile boolean hidden = false;

    public static boolean promosInitialized = false;

    public static int resumeTrack = -1;

    
    public static char[] guessChars = new char[]{'G', 'U', 'E', 'S', 'S', ' ', ' ', ' ', ' ', ' '};

    public static boolean guessNotEmpty = false;
      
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
   
    public static int revealCellSize;
 
    public static Image pictureImage;
  
    public static Graphics pictureGraphics;
 

    public static int questionNumber;
  
    public static boolean[] revealedLetters;
    
    public static boolean[] correctFlags;

    public static int missCount;

    public static Sprite bodySprite;


    public static boolean badgeOneUnlocked;

    public static boolean badgeTwoUnlocked;


    public static int tickerOffset;

    public static int previousKey = -1;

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
  
    public static boolean newHighScore;
  

    public static int summaryStep;
 
    public static int levelPercent;
    
    public static int bonusCount;
   
    public static int rankAnim;
      
    public static int previousPercent;
  
    public static boolean hasTarget;
  
    public static boolean summaryDone;

    public static int statsPage;


    public static String[] cardLabels = null;

    public static int lastAnswer;
  
    public static int slideX;

    public static byte[] fileBuffer;

    public static int doneCount;
 

    public static boolean buttonReady;
 
    public static boolean isExtra;

    public static int blinkIndex;

    public static int[] rollingDigits;

    public static int[] rollOffsets;

    public static boolean[] digitStopped;

    public static long rollStartTime;
        
    public static int lastPicked;
      
    public static boolean avoidLast;
 
    public static int[] correctOrder = new int[3];

    public static int[] pickedOrder = new int[3];
                                    
    public static int pickedCount;
                                       
    public static int[] filledBlanks = new int[3];
                             
    public static boolean shuffledChoices;
   
    public static int[] choiceOrder = new int[3];
 

    public static String[] altLines = new String[3];
 
 
    public static final int[][] roundGameChoices = new int[][]{
    	      {   8, 10 },  
    	      {   1, 2  },                                  
    	      {   6, 5  },                                   
    	      {   3, 0  }                                   
    	};

    public static final int[] groupSizes = new int[]{4,3,4};


    private static Sprite cachedSprite;

    public static Sprite overlaySprite;

    private static byte choiceCount;

    private static byte lineType;

    private static int jumpTarget;

    private static byte lineEnding;
    public static boolean keyLocked;

    public static boolean menuOpen;

    
    public static int resumeIndex = 0;


    private static StringBuffer commandBuffer = new StringBuffer();

    
    /**
     * Fixed at 7 by the length of easyLineCounts.
     */
    public static final int maxQuestions = easyLineCounts.length;

    public static int retriesLeft;
   
    public static int[] boardCells = new int[7];
  
    public static int answeredCount;
  
    public static boolean menuTrackStarted = false;
   
    public static int resultTimer;
      
    public static int boardCol;
       
    public static boolean isBoardFull;
  
    public static boolean isBoardEmpty;
  
    public static int savedMenuCursor;
      
    public static int savedMenuLevel;
  
    public static int savedGroup = -1;
    
    public static String codeText;

 
    public static int currentPage;
  
    public static int pageCount;
  
    public static int firstChar = 32;

    /**
     * Computed once at class load from the initial 32, giving 31; later changes to firstChar do
     * not update it.
     */
    public static int frameB = firstChar - 1;
 
    public static int[] pageStarts = new int[20];
    
      
    private static Player musicPlayer;
	
    public static int currentTrack = -1;
  
    public static boolean soundOn = true;

    public static boolean soundPending = true;

    public static boolean warning55Pending;

    public static boolean warning50Pending;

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


    public static boolean saveComplete = true;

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

    public static int nameLength;

    public static int selectedSlot;

    public static int charOffset = 0;

    public static int charCount;


    public static boolean dialogPending;
      
    public static int dialogStep;

    public static StringBuffer displayBuffer = new StringBuffer("00001980");

    public static int screenState;

    public static final int[] groupLabels = new int[]{40, 41, 42};

    public static String[] slotNames = new String[3];


    // Screen arrangement
    public static int maxRows = 5;

    public static int maxCols = 5;
 

    public static boolean isFirstFrame;

    
    public static boolean deleteRequested;

    public static int anchorX = -1;
 public static int anchorY = -1;


    public static boolean inNameEntry;

    public static boolean isOverlayVisible = true;
 

    public static boolean exitRequested;


    public static boolean clearRequested;

    public static int newScoreIndex;
 

    public static final String[] readoutCodes = new String[]{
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
                // centre used in redrawBackBuffer.
                backgroundImage = Image.createImage(208,208);
            }
            if (backBuffer == null) {
                backBuffer = backgroundImage.getGraphics();
            }
        }

    	// Blocks until loadPhase exceeds 100, so runLoadStep must move loadPhase past 100 or the
    	// constructor never returns.
    	while(loadPhase<=100)
            runLoadStep();
    	
        try {
        	 fireKeyCode = -5;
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
    public static final void drawLayer(Sprite s, int cell, boolean clear, int x, int y) {

        if (clear)
            animatedSprite.drawCellAt(backBuffer, 0, 0, 0, 0, 0, 0); 

        if (s != null) {
            s.drawCellAt(backBuffer, cell, x, y, 0, 0, 0);
        }

    }

    
    /**
     * Redraws the back buffer for a screen. Screen numbers not listed here leave it unchanged.
     */
    public static final void redrawBackBuffer(int screen){ 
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
    public static final void setScreen(int screen) { 
    	if(screen==28)
    		difficulty = ((byte)bonusTier);
    	
    	// Any value is stored here, including 28.
    	loadingScreen = (screen);
       
        // backdropPending makes the next drawLayers pass redraw screen 0 into the back buffer once, then
        // clear the flag.
        nextScreen = 0; loadPhase = 0; backdropPending=true;  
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
 
    
    public static final  Sprite loadBackground( int slot){ 
		 // Always the same resource; only the slot number changes.
		 return  loadSprite("/gamebg", slot); 
	 }
 
	 
    /**
     * Once a full-screen clip has been seen, every later call returns at once. The call that first
     * sees that clip still draws.
     */
    public static final void drawSprite(Graphics g, Sprite s, int cell, int x, int y, boolean clear) {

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
            // The cell index wraps to 0–3, so cell = 6 draws cell 2. A negative cell gives a negative
            // index.
            s.drawCellAt(g, cell % 4, x, y, 0, 0, 0);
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
        
        // backdropPending is only taken once animatedSprite exists, so a failed load leaves it set for
        // the next frame.
        if(animatedSprite!=null){  
              if(backdropPending) {
            	  redrawBackBuffer(0);
            	  backdropPending=false;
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
     * reused by them. spriteSheet is loaded only once.
     */
    public static final void prepareAct5() {
        arrowSprite = null;
        System.gc();   Thread.yield();
        loadScreen(2, false);
        loadScreen(5, false);
        loadScreen(1, true);
        if (spriteSheet == null) {
            loadImageResource("/act5", 0);
            spriteSheet = createTiles(0, 0, false);
            releaseImages();
        }
    }

    private static Sprite logoSprite;


    // Loads the resources for the screen in "loadingScreen" one step per call, driven by "loadPhase".
    public static final void runLoadStep()
    {
        // Keys are blocked on every step and unblocked at the end only once nextScreen is
        // non-zero, so no input reaches a half-loaded screen.
        blockKeys(2);
        stopTrack();
        // Every branch does one step and breaks, so loading spreads over many calls. loadPhase
        // holds the next step, and nextScreen is set only by the last one.
        switch (loadingScreen)
        {
            case 1:
                if (loadPhase == 0)
                {
                    if (arrowSprite == null)
                    {
                        loadImageResource("/menu", 0);
                        arrowSprite = createTiles(0, 0, false);
                        releaseImages();
                    }
                    loadPhase = 10;
                    break;
                }
                if (loadPhase == 10)
                {
                    loadScreen(1, false);
                    // Taken before releaseImages, which drops the whole entry table.
                    Sprite.charMap = getEntryData(0);
                    releaseImages();
                    System.gc();
                    Thread.yield();
                    loadPhase = 20;
                    break;
                }
                if (loadPhase == 20)
                {
                    loadImageResource("/act", 2);
                    hudPanel = createTiles(2, 0, false);
                    loadPhase = 30;
                    break;
                }
                if (loadPhase == 30)
                {
                    // Step 20 left the "/act" pack in place after taking entry 2, so it is
                    // released first.
                    releaseImages();
                    loadImageResource("/act4", 0);
                    logoSprite = createTiles(0, 0, false);
                    releaseImages();
                    loadPhase = 40;
                    break;
                }
                if (loadPhase == 40)
                {
                    if (actSprite == null)
                    {
                        loadImageResource("/act3", 0);
                        actSprite = createTiles(0, 0, false);
                        releaseImages();
                    }
                    loadPhase = 70;
                    break;
                }
                if (loadPhase == 70)
                {
                    loadTrackStreams(-1);
                    if (animatedSprite == null)
                    {
                        animatedSprite = loadSprite("/gamebg3", 0);
                    }
                    loadPhase = 100;
                    break;
                }
                if (loadPhase == 100)
                {
                    labels = loadStrings("/strings0");
                    loadPhase = 110;
                    nextScreen = 2;
                    screenStartTime = System.currentTimeMillis();
                    animTick = 0;
                }
                break;
            case 2:
            case 4:
                break;
            case 5:
                if (loadPhase == 0)
                {
                    loadPhase = 5;
                    break;
                }
                if (loadPhase == 5)
                {
                    loadPhase = 10;
                    break;
                }
                if (loadPhase == 10)
                {
                    if (!profileFromMenu)
                    {
                        loadImageResource("/p1", 0);
                        loadedImage = loadImage(0);
                        releaseImages();
                    }
                    loadPhase = 20;
                    break;
                }
                if (loadPhase == 20)
                {
                    changeState(6);
                    loadPhase = 40;
                    break;
                }
                if (loadPhase == 40)
                {
                    if (backdropSprite == null)
                    {
                        backdropSprite = loadBackground(2);
                    }
                    loadPhase = 60;
                    break;
                }
                if (loadPhase == 60)
                {
                    loadDialogAssets();
                    loadPhase = 80;
                    break;
                }
                if (loadPhase == 80)
                {
                    prepareScreenText();
                    loadPhase = 100;
                    break;
                }
                if (loadPhase == 100)
                {
                    if (iconSprite == null)
                    {
                        loadImageResource("/act3", 1);
                        iconSprite = createTiles(1, 0, false);
                        releaseImages();
                    }
                    // Before the intro has been shown, screen 29 and track 0 come first instead of
                    // screen 6.
                    if (!profileFromMenu)
                    {
                        nextScreen = 29;
                        playTrack(0);
                        menuTrackStarted = false;
                        break;
                    }
                    nextScreen = 6;
                }
                break;
            case 7:
                if (loadPhase == 0)
                {
                    loadPhase = 5;
                    break;
                }
                if (loadPhase == 5)
                {
                    try
                    {
                        if (loadGame(true))
                        {
                            saveGame(saveSlot);
                        }
                    }
                    catch (Exception ex)
                    {
                        loadPhase = 10;
                    }
                    // A failed load or save is ignored, and the sequence moves on either way.
                    loadPhase = 10;
                    break;
                }
                if (loadPhase == 10)
                {
                    loadPhase = 20;
                    break;
                }
                if (loadPhase == 20)
                {
                    if (!bonusReady)
                    {
                        loadDialogAssets();
                    }
                    loadPhase = 40;
                    break;
                }
                if (loadPhase == 40)
                {
                    if (backdropSprite == null)
                    {
                        backdropSprite = loadBackground(2);
                    }
                    loadPhase = 60;
                    break;
                }
                if (loadPhase == 60)
                {
                    if (bonusReady)
                    {
                        shuffleCodes();
                    }
                    loadPhase = 80;
                    break;
                }
                if (loadPhase == 80)
                {
                    if (bonusReady)
                    {
                        if (spriteSheet == null)
                        {
                            loadImageResource("/act5", 0);
                            spriteSheet = createTiles(0, 0, false);
                            releaseImages();
                        }
                        System.gc();
                        Thread.yield();
                    }
                    loadPhase = 100;
                    break;
                }
                if (loadPhase == 100)
                {
                    if (bonusReady)
                    {
                        // bonusReady goes straight to screen 23 in challenge mode and is cleared, so it
                        // applies to one load only.
                        bonusReady = false;
                        boardOffsetX = 0;
                        needsInit = true;
                        difficulty = 0;
                        nextScreen = 23;
                        challengeMode = true;
                        break;
                    }
                    nextScreen = 8;
                }
                break;
            case 9:
            case 11:
                if (loadPhase == 0)
                {
                    loadPhase = 10;
                    break;
                }
                if (loadPhase == 10)
                {
                    unloadScreen(2);
                    unloadScreen(5);
                    loadScreen(1, true);
                    loadPhase = 20;
                    break;
                }
                if (loadPhase == 20)
                {
                    loadPhase = 40;
                    break;
                }
                if (loadPhase == 40)
                {
                    if (arrowSprite == null)
                    {
                        loadImageResource("/menu", 0);
                        arrowSprite = createTiles(0, 0, false);
                        releaseImages();
                    }
                    loadPhase = 60;
                    break;
                }
                if (loadPhase == 60)
                {
                    loadPhase = 80;
                    break;
                }
                if (loadPhase == 80)
                {
                    if (backdropSprite == null)
                    {
                        backdropSprite = loadBackground(2);
                    }
                    loadPhase = 100;
                    break;
                }
                if (loadPhase == 100)
                {
                    // Cases 9 and 11 hand over to the screen with the same number once loading
                    // ends.
                    nextScreen = loadingScreen;
                }
                break;
            case 28:
                if (loadPhase == 0)
                {
                    loadPhase = 10;
                    break;
                }
                if (loadPhase == 10)
                {
                    shuffleCodes();
                    loadPhase = 30;
                    break;
                }
                if (loadPhase == 30)
                {
                    if (spriteSheet == null)
                    {
                        loadImageResource("/act5", 0);
                        spriteSheet = createTiles(0, 0, false);
                        releaseImages();
                    }
                    // Dropped so their memory can be reclaimed before the bonus round. The loading
                    // steps for other screens reload them when they find null.
                    backdropSprite = null;
                    arrowSprite = null;
                    System.gc();
                    Thread.yield();
                    loadPhase = 100;
                    break;
                }
                if (loadPhase == 100)
                {
                    boardOffsetX = 0;
                    needsInit = true;
                    nextScreen = 23;
                    challengeMode = true;
                }
                break;
            default:
                if (loadingScreen >= 12 && loadingScreen <= 22)
                {
                    if (loadPhase == 0)
                    {
                        unloadDialogAssets();
                        loadPhase = 10;
                        break;
                    }
                    if (loadPhase == 10)
                    {
                        timeUpShown = false;
                        prepareAct5();
                        choosing = false;
                        loadPhase = 30;
                        break;
                    }
                    if (loadPhase >= 30 && loadPhase < 80)
                    {
                        // Steps 30 to 79 are left to these calls. Unless they move loadPhase on
                        // to 80, the same step repeats on each call.
                        if (loadingScreen != 20 && loadingScreen != 22)
                        {
                            if (loadingScreen == 16)
                            {
                                advanceLoading(loadingScreen);
                                break;
                            }
                            advanceScene(loadingScreen);
                            break;
                        }
                        advanceChoiceLoading(loadingScreen);
                        break;
                    }
                    if (loadPhase == 80)
                    {
                        if (loadingScreen == 21)
                        {
                            loadResource(new StringBuffer().append("/DrawWinSpr").append(difficulty).toString());
                            if (getEntryCount() > 0)
                            {
                                animSprites = new Sprite[getEntryCount()];
                                for (int index = 0; index < animSprites.length; index++)
                                {
                                    animSprites[index] = loadSprite(index, 0);
                                }
                            }
                            releaseImages();
                            loadImageResource("/act", 3);
                            bodySprite = createTiles(3, 0, false);
                            releaseImages();
                        }
                        loadScreen(5, false);
                        loadScreen(1, false);
                        // Screen 12 does not load set 2 and drops both fonts instead.
                        if (loadingScreen != GAME_MODE_PICTURE)
                        {
                            loadScreen(2, true);
                        }
                        else
                        {
                            fontMain = null;
                            fontSmall = null;
                        }
                        loadPhase = 100;
                        break;
                    }
                    if (loadPhase == 100)
                    {
                        redrawBackBuffer(loadingScreen);
                        nextScreen = loadingScreen;
                    }
                }
                break;
        }
        if (nextScreen != 0)
        {
            unblockKeys();
        }
    }


    public static final void blockKeys(int blockCount)
    {
        // keyBlock is reset only by unblockKeys, and until then every key press is ignored.
        // Clearing pendingAction drops a press already taken.
        keyBlock = blockCount;
        pendingAction = -1;
    }


    public static final void unblockKeys()
    {
        keyBlock = 0;
    }


    public static final void clearPressedKey()
    {
        // Only a pending action whose key has been released is cleared, so holding a key keeps it
        // pending.
        if (pendingAction >= 0 && pendingAction == releasedAction)
        {
            pendingAction = -1;
            releasedAction = -1;
        }
    }


    public final void keyPressed(int keyCode)
    {
        // Presses are ignored while keys are blocked or an earlier action is still pending, so
        // only one action is handled at a time.
        if (keyBlock > 0)
        {
            return;
        }
        if (pendingAction != -1)
        {
            return;
        }
        pressKey(keyCode);
        animFrame = pendingAction;
    }


    public final void keyReleased(int keyCode)
    {
        int action;
        if ((action = translateKey(keyCode)) == pendingAction)
        {
            // Marks the pending action as released; clearPressedKey then clears both values.
            releasedAction = pendingAction;
        }
        if ((keyMask & action) != 0)
        {
            animFrame &= ~action;
        }
        else
        {
            bestStreak |= action;
        }
        pushCodeDigit(keyCode);
    }


    public static final void pressKey(int keyCode)
    {
        pendingAction = translateKey(keyCode);
    }


    // Maps a key code to the game's action number: digits 1..10, '*' 11, '#' 12, directions 13..16, soft keys 18/19.
    public static final int translateKey(int keyCode)
    {
        // Keys '0' to '9' give 1 to 10, so '0' is action 1.
        if (keyCode >= 48 && keyCode <= 57)
        {
            return 1 + (keyCode - 48);
        }
        if (keyCode == 42)
        {
            return 11;
        }
        if (keyCode == 35)
        {
            return 12;
        }
        // Checked before game actions, so this key wins even if it is also a direction.
        if (keyCode == fireKeyCode)
        {
            return 17;
        }
        try
        {
            // The Canvas constants UP 1, LEFT 2, RIGHT 5 and DOWN 6 map to 13, 15, 16 and 14.
            switch (GloftENTR.canvas.getGameAction(keyCode))
            {
                case 1:
                    return 13;
                case 2:
                    return 15;
                case 5:
                    return 16;
                case 6:
                    return 14;
                default:
                    break;
            }
        }
        catch (Exception ex)
        {
        }
        // getGameAction throws IllegalArgumentException for codes it does not know. Such codes
        // fall through to the fixed soft-key codes below, and anything else gives -1.
        switch (keyCode)
        {
            case -203:
            case -22:
            case -7:
            case -4:
            case 22:
                return 19;
            case -202:
            case -21:
            case -6:
            case -1:
            case 21:
                return 18;
            default:
                return -1;
        }
    }


    public static final Sprite createTiles(int entry, int palette, boolean flag)
    {
        Sprite sprite;
        (sprite = new Sprite()).load(getEntryData(entry), palette);
        // Only this entry's bytes are dropped; the pack table stays until releaseImages.
        releaseEntry(entry);
        return sprite;
    }


    public static final Sprite loadSprite(int entry, int palette)
    {
        Sprite sprite;
        (sprite = new Sprite()).load(getEntryData(entry), palette);
        releaseEntry(entry);
        return sprite;
    }


    public static final void releasePictureBuffers()
    {
        if (bgSprite != null)
        {
            bgSprite.clearDecodeBuffers();
        }
    }


    // Builds the cached frame images of one animation for every palette of the sprite.
    public static final void cacheAnimFrames(Sprite sprite, int anim)
    {
        if (sprite.packedPixels == null)
        {
            return;
        }
        // Masked so that frame counts up to 255 read as unsigned.
        int frameCount = sprite.sequenceLength[anim] & 0xff;
        if (sprite.frameCache != null)
        {
            // Cleared so that the cache is rebuilt for this animation.
            sprite.frameCache = null;
        }
        for (int i = 0; i < frameCount; i++)
        {
            int frameIndex = sprite.sequenceStart[anim] + i;
            int frame = sprite.cellFrame[frameIndex] & 0xff;
            for (int palette = 0; palette < sprite.paletteCount; palette++)
            {
                // Each frame is cached once per palette, so cache size grows with paletteCount.
                sprite.cacheFrames(palette, frame, frame, -1);
            }
        }
    }


    private static Image loadImage(int entry)
    {
        byte[] data;
        return Image.createImage(data = getEntryData(entry), 0, data.length);
    }


    public static final void loadResource(String path)
    {
        readResource(path, null);
    }


    public static final void loadImageResource(String path, int entry)
    {
        // The shared buffer is the wanted-entry list; slot 0 is overwritten with the requested
        // entry on each call.
        buffer[0] = (byte) entry;
        readResource(path, buffer);
    }


    // Reads a resource pack: a 16-bit entry count, 32-bit offsets, then the entries.
    // When a list of wanted entries is given, all others are skipped.
    public static final void readResource(String path, byte[] wanted)
    {
        currentPath = path;
        try
        {
            dataStream = openResource(path);
            // The header is little-endian: a 16-bit count, then that many 32-bit offsets.
            offsetCount = dataStream.read() & 0xff;
            offsetCount += (dataStream.read() & 0xff) << 8;
            entryOffsets = new int[offsetCount];
            for (int i = 0; i < offsetCount; i++)
            {
                entryOffsets[i] = dataStream.read() & 0xff;
                entryOffsets[i] += (dataStream.read() & 0xff) << 8;
                entryOffsets[i] += (dataStream.read() & 0xff) << 16;
                entryOffsets[i] += (dataStream.read() & 0xff) << 24;
            }
            entryData = new byte[offsetCount][];
            int found = 0;
            // Offsets hold one more value than there are entries: the last one only marks the end
            // of the data, so entry i spans offset[i] to offset[i+1]. With a count of 3 and
            // offsets 0, 10 and 25, entry 0 is 10 bytes and entry 1 is 15 bytes.
            for (int entry = 0; entry < offsetCount - 1; entry++)
            {
                int size;
                if ((size = entryOffsets[entry + 1] - entryOffsets[entry]) > 0)
                {
                    int skip = 1;
                    if (wanted != null)
                    {
                        for (int i = 0; i < wanted.length; i++)
                        {
                            if (wanted[i] == entry)
                            {
                                skip = 0;
                                found++;
                                break;
                            }
                        }
                    }
                    else
                    {
                        skip = 0;
                    }
                    if (skip != 0)
                    {
                        // InputStream.skip may pass fewer bytes than asked, so it repeats until
                        // the whole entry is skipped.
                        for (long left = size; left > 0L; left -= dataStream.skip(left))
                        {
                        }
                        entryData[entry] = null;
                    }
                    else if (bufferPos >= 0 && decodeBuffer != null)
                    {
                        // While loadFileSequence has set decodeBuffer and bufferPos, wanted
                        // entries are appended there back to back instead of being kept in
                        // entryData.
                        dataStream.read(decodeBuffer, bufferPos, size);
                        bufferPos += size;
                    }
                    else
                    {
                        entryData[entry] = new byte[size];
                        dataStream.read(entryData[entry]);
                    }
                }
                // Once every wanted entry has been read, the rest of the stream is left unread.
                if (found > 0 && wanted != null && found == wanted.length)
                {
                    break;
                }
            }
            dataStream.close();
            dataStream = null;
            System.gc();
            Thread.yield();
            return;
        }
        catch (Exception ex)
        {
            // Any read error ends the load quietly; entryData then holds only the entries read so
            // far.
            return;
        }
    }


    public static final void releaseImages()
    {
        currentPath = null;
        entryOffsets = null;
        entryData = null;
        offsetCount = 0;
    }


    public static final byte[] getEntryData(int entry)
    {
        // Throws NullPointerException after releaseImages, so every needed entry must be taken
        // first.
        return entryData[entry];
    }


    public static final void releaseEntry(int entry)
    {
        entryData[entry] = null;
    }


    public static final int getEntryCount()
    {
        // One less than the stored count, because the last offset is only an end marker.
        return offsetCount - 1;
    }


    // Reads entry 0 of the files path0..path(count-1) one after another into one buffer.
    public static final byte[] loadFileSequence(String path, int count, int size, byte[] target)
    {
        byte[] result;
        if (target == null)
        {
            result = new byte[size];
        }
        else
        {
            result = target;
        }
        // With bufferPos at 0 and decodeBuffer set, readResource appends each file's data here, so
        // size must cover all files together. With path "/x" and count 3, the files "/x0", "/x1"
        // and "/x2" are read in that order.
        bufferPos = 0;
        decodeBuffer = result;
        for (int i = 0; i < count; i++)
        {
            loadImageResource(new StringBuffer().append(path).append(i).toString(), 0);
            releaseImages();
        }
        decodeBuffer = null;
        // Back to -1 so that later reads keep their entries in entryData again.
        bufferPos = -1;
        return result;
    }


    // Joins the part before '~' and the part after '`' with an underscore.
    public static final String joinNameParts(String s)
    {
        // For "ab~cd`ef" this gives "ab_ef". Without a '~' substring throws; without a '`' the
        // whole string becomes the second part.
        return new StringBuffer().append(s.substring(0, s.indexOf('~'))).append("_")
                .append(s.substring(s.indexOf('`') + 1)).toString();
    }


    public static final void endGame(int mode)
    {
        blockKeys(5);
        if (mode == -1)
        {
            leaveGame(false, 0, 0);
            return;
        }
        if (mode != 20 && mode != 22)
        {
            // Modes 12 to 22 index layoutTableB from row 0. Modes 20 and 22 leave through leaveLevel,
            // which also unloads the level.
            leaveGame(false, layoutTableB[mode - 12][0], layoutTableB[mode - 12][1]);
            return;
        }
        leaveLevel(false, layoutTableB[mode - 12][0], layoutTableB[mode - 12][1]);
    }


    public static final void drawMenuScreen(Graphics graphics, int mode)
    {
        if (challengeMode)
        {
            drawSprite(graphics, backgroundSprite, boardOffsetX % 4, 0, 0, true);
        }
        else
        {
            drawSprite(graphics, backgroundSprite, boardOffsetX % 4, 0, 0, true);
        }
        textFont.setPalette(0);
        // Screens 12 to 22 take their titles from labels 44 to 54.
        textFont.drawTextAligned(graphics, labels[nextScreen - 12 + 44].toUpperCase(), 1, 16 - textFont.getFrameHeight(0) - 3, 20);
        if ((nextScreen != 16 || !menuOpen && !keyLocked) && mode != -1)
        {
            String s = "";
            switch (nextScreen)
            {
                case 12:
                case 13:
                case 15:
                case 16:
                case 19:
                    s = labels[188];
                    break;
                case 14:
                    s = labels[189];
                    break;
                case 17:
                case 18:
                    s = labels[187];
                    break;
                case 20:
                case 22:
                    s = labels[191];
                    break;
                case 21:
                    s = labels[192];
                    break;
                default:
                    break;
            }
            textFont.drawTextAligned(graphics, s.toUpperCase(), 1, 95, 6);
        }
        if (nextScreen != 20 && nextScreen != 19 && nextScreen != 22)
        {
            if (nextScreen != 21 && nextScreen != 19)
            {
                if (nextScreen == 16 && menuOpen)
                {
                    drawPageIcons(graphics, -1, 1);
                    return;
                }
                drawPageIcons(graphics, 0, 1);
                return;
            }
            drawPageIcons(graphics, -1, 1);
            return;
        }
        drawPageIcons(graphics, -1, 1);
    }


    // Draws the 60 second countdown and plays the warning and time-up sounds.
    public static final void drawTimer(Graphics graphics, long elapsed, int mode)
    {
        hudPanel.drawCellAt(graphics, 9, 175, -1, 0, 0, 0);
        textFont.setPalette(0);
        // From 50 s on, the digits are hidden 3 ticks out of every 8, which makes them blink.
        if (elapsed / 1000L >= 50 && animTick % 8 <= 2)
        {
            if (animTick % 8 > 2)
            {
            }
        }
        else
        {
            // From 51 s on only one digit is left, so a "0" goes in front: an elapsed 52000 ms
            // shows "08". The value is clamped at 0 past 60 s.
            textFont.drawTextAligned(graphics,
                    new StringBuffer().append(elapsed / 1000L < 51 ? "" : "0")
                    .append(challengeMode ? 60L - elapsed / 1000L < 0L ? 0L : 60L - elapsed / 1000L
                    : 60L - elapsed / 1000L < 0L ? 0L : 60L - elapsed / 1000L).toString(),
                    175 + (hudPanel.getGlyphAdvance(9) >> 1), 1, 1);
        }
        // Thresholds are checked from the highest down, so each frame reaches at most one sound:
        // track 4 at 50 s, track 5 at 55 s, track 6 at 60 s.
        if (elapsed / 1000L >= (challengeMode ? 60 : 60))
        {
            if (soundPending)
            {
                stopTrack();
                playTrack(6);
                soundPending = false;
            }
            // Mode 21 neither draws the layer nor waits for the popup.
            if (mode != 21)
            {
                drawLayer(null, 0, true, 0, 0);
            }
            if (challengeMode)
            {
                clockPaused = true;
                // Counts are stored for the current round before boardOffsetX moves on. It stops
                // at 4.
                starCounts[boardOffsetX] = correctCount;
                lostCounts[boardOffsetX] = wrongCount;
                if (boardOffsetX < 4)
                {
                    boardOffsetX++;
                }
                if (boardOffsetX == 4)
                {
                    popupCountdown = 20;
                    return;
                }
                popupCountdown = 20;
                return;
            }
            if (mode != 21)
            {
                clockPaused = true;
                allowInput = false;
                // The mode is applied only once the popup animation has finished, so this is
                // reached on several frames first.
                if (isPopupDone(graphics))
                {
                    endGame(mode);
                    return;
                }
            }
        }
        else if (elapsed / 1000L >= 55)
        {
            if (warning55Pending && !answerLocked)
            {
                playTrack(5);
                warning55Pending = false;
                // The time-up sound at 60 s plays only if this 55 s warning has armed it.
                soundPending = true;
                return;
            }
        }
        else if (elapsed / 1000L >= 50 && warning50Pending && !answerLocked)
        {
            playTrack(4);
            warning50Pending = false;
        }
    }


    public static final boolean isPopupDone(Graphics graphics)
    {
        // Without the sprite sheet there is no animation, and time-up goes on at once.
        if (spriteSheet == null)
        {
            return true;
        }
        drawSprite(graphics, null, 0, 0, 0, false);
        // Each call draws one frame of animation 20.
        spriteSheet.drawAndAdvance(20, graphics, 0, 0, false);
        timeUpShown = true;
        if (spriteSheet.isFinished(20))
        {
            return true;
        }
        return false;
    }


    public static final void drawHud(Graphics graphics)
    {
        if (answerLocked)
        {
            // Blinks every 3 ticks: palette 1 when animTick % 6 is 0 to 2, palette 0 otherwise.
            if (animTick % 6 > 2)
            {
                textFont.setPalette(0);
            }
            else
            {
                textFont.setPalette(1);
            }
            textFont.drawTextAligned(graphics, labels[185].toUpperCase(), 104, 207, 33);
            return;
        }
        if (!choosing && !canAct)
        {
            textFont.setPalette(0);
            // Shows the question number counting from 1.
            textFont.drawTextAligned(graphics,
                    new StringBuffer().append(labels[73].toUpperCase()).append("  ").append(questionIndex + colCount + 1).toString(),
                    104, 207, 33);
            return;
        }
        if (canAct || choosing)
        {
            textFont.setPalette(0);
            textFont.drawTextAligned(graphics,
                    new StringBuffer().append(labels[73].toUpperCase()).append("  ").append(maxAttempts + 1).toString(),
                    104, 207, 33);
        }
    }

    private static final int GAME_MODE_PICTURE = 12;

    private static final int GAME_MODE_MEMORY_MATCH = 14;

    private static final int GAME_MODE_TENSES = 15;

    private static final int GAME_MODE_HANGMAN = 19;

    /**
     * Colors are packed 0xRRGGBB, so 16777215 is 0xFFFFFF.
     */
    private static final int COLOR_WHITE = 16777215;

    private static final int COLOR_SUCCESS_GREEN = 65280;

    private static final int COLOR_ERROR_RED = 16711680;

    /**
     * Milliseconds, compared against the round's elapsed time in drawAnswerRow.
     */
    private static final long TIME_DURATION_SHORT = 3000L;

    private static final long TIME_DURATION_LONG = 5000L;

    private static final int TIMER_FLASH_INTERVAL = 5;


    public static final void drawFrame(final Graphics g, final int optionCount, final int gameMode) {
        // Popup countdown. popupCountdown drops by one per frame, and the screen switch happens on
        // the frame it reaches 1. Zeroing it there ends the countdown on the next frame.
        if (challengeMode && popupCountdown > 0) {
            isPopupDone(g);
            --popupCountdown;
            if (popupCountdown == 1) {
                popupCountdown = 0;
                // In this countdown a boardOffsetX of 4 chooses endGame(-1) over going to screen
                // 23.
                if (boardOffsetX == 4) {
                    endGame(-1);
                    boardOffsetX = 0;
                    return;
                }
                nextScreen = 23;
                needsInit = true;
            }
            return;
        }
        boardTop = 0;
        if (needsInit) {
            answerShown = true;
            needsInit = false;
        }
        if (answerShown) {
            if (gameMode == GAME_MODE_PICTURE) {
                isMusicPlaying = true;
            }
            hoverIndex = -1;
            widestLine = 0;
            if (!challengeMode) {
                // The remainder is below sequence.length in magnitude, so abs gives 0..length-1.
                // For example, -7 % 4 = -3 gives 3. sequence must not be empty, or % throws
                // ArithmeticException.
                boardOffsetX = Math.abs(GameCanvas.random.nextInt() % sequence.length);
                if (GameCanvas.animate && !flipped) {
                    GameCanvas.backgroundSprite.drawCellAt(backBuffer, boardOffsetX % 4, 0, 0, 0, 0, 0);
                }
            }
            elapsedTime = elapsedMillis;
            if (!choosing) {
                pickRandomSlot(questionIndex);
            }
            else {
                offsetY = getSlotLength(questionIndex);
            }
            if (isScrolling) {
                loadRowEntries(questionIndex);
            }
            else {
                loadRowNames(questionIndex, offsetY);
            }
            if (isInputEnabled) {
                characterAngry = false;
                characterVisible = false;
                // Values 21..99 pass, 79 of 100. widestLine was zeroed above, so only the roll
                // decides here.
                if (Math.abs(GameCanvas.random.nextInt() % 100) > 20 && widestLine < 50) {
                    characterVisible = true;
                }
                if (characterVisible) {
                    // The character enters at x = 208, the right edge, and drawFrame moves it 8 px
                    // left each frame until it stops at 130. Going 200, 192 … 136, 128, it is
                    // clamped on the tenth frame.
                    characterX = 208;
                    // Values 51..99 pass, 49 of 100.
                    if (Math.abs(GameCanvas.random.nextInt() % 100) > 50) {
                        characterAngry = true;
                    }
                }
            }
            currentLine = null;
            if (textBuffer != null) {
                textBuffer = null;
            }
            drawMenuScreen(g, 0);
            drawHud(g);
            answerShown = false;
            screenDirty = true;
            soundPending = true;
            needsRedraw = false;
            if (currentTrack == 4) {
                stopTrack();
                warning50Pending = true;
            }
            if (currentTrack == 5) {
                stopTrack();
                warning55Pending = true;
            }
        }

        // screenDirty stays set until drawOptions has pushed revealedIndex up to optionCount.
        // Starting from -1 with 4 options, that takes five increments, each on a tick that is a
        // multiple of 10.
        if (screenDirty) {
            if (needsRedraw) {
                if (!answerLocked && !clipReset) {
                    if (isScrolling && hoverIndex != selectedIndex && hoverIndex != -1) {
                        // The clip starts at x = 11, the left edge of the option rows, instead of
                        // clipRect[0].
                        g.setClip(11, clipRect[1], clipRect[0] + clipRect[2] - 11 + 2, clipRect[3] + 10);
                    }
                    else {
                        g.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
                    }
                }
                else {
                    // A full-screen clip for a locked answer or a one-shot reset. clipReset is
                    // cleared right after.
                    g.setClip(0, 0, 208, 208);
                }
                if (clipReset) {
                    clipReset = false;
                }
                drawMenuScreen(g, 0);
                needsRedraw = false;
            }

            drawHud(g);
            if (isScrolling && !answerLocked || !isScrolling) {
                drawPrompt(g, gameMode, flipped);
                drawOptions(isScrolling, g, optionCount);
            }
            if (revealedIndex >= optionCount) {
                screenDirty = false;
            }
        }

        final long now = System.currentTimeMillis();
        // A nonzero endTime marks a resume. Restarting startTime here makes the delta below about
        // zero, so the time spent away is not added to the clock.
        if (endTime > 0L) {
            startTime = System.currentTimeMillis();
            endTime = 0L;
        }
        // the clock only runs once all options are shown
        if (!clockPaused && revealedIndex >= optionCount - 1) {
            elapsedMillis += now - startTime;
        }
        // startTime moves on every frame, even while the clock is paused or options are still
        // appearing, so those frames are dropped and never added later.
        startTime = now;
        g.setClip(0, 0, 208, 208);
        drawTimer(g, elapsedMillis, gameMode);
        // timeUpShown stops the frame after the timer is drawn.
        if (timeUpShown) {
            return;
        }
        // While dragging, the prompt is redrawn on every frame once the options are fully shown.
        if (isDragging && !screenDirty) {
            drawPrompt(g, gameMode, flipped);
        }
        // When scrolling, the selected row is not redrawn while the answer is locked.
        if (((isScrolling && !answerLocked) || !isScrolling) && revealedIndex > 0 && !timeUpShown) {
            drawAnswerRow(g, selectedIndex, -1, 0, true, false, true);
        }

        if (isInputEnabled) {
            characterX -= 8;
            if (characterX < 130) {
                characterX = 130;
            }
            drawCharacter(g, characterX, 128, lastAnswerCorrect, true);
        }
        if (answerLocked) {
            drawHud(g);

            if (!isScrolling) {
                g.setClip(0, 0, 208, 208);
                // Until animation 24 ends, only the selection panel is drawn and the feedback
                // waits.
                if (spriteSheet.isFinished(24)) {
                    g.setClip(0, 0, 208, 208);
                    if (blankable && screenDirty) {
                        drawPrompt(g, gameMode, flipped);
                    }
                    playFeedback(isScrolling, g);
                }
                if (!spriteSheet.isFinished(24)) {
                    drawSelectionPanel(g, 0, 0, true, optionCount);
                    return;
                }
            }
            else if (isScrolling) {
                if (blankable) {
                    drawPrompt(g, gameMode, flipped);
                }
                playFeedback(isScrolling, g);
            }
        }
    }


    // loads a game mode step by step, one phase per call
    public static final void advanceScene(final int mode) {
        // Phase 30 resets all round state once. Later phases run per mode and end at 70, and phase
        // 70 moves on to 80. The caller keeps calling with the same mode until loadPhase is 80. A
        // mode not listed here leaves loadPhase unchanged.
        if (GameCanvas.loadPhase == 30) {
            GameCanvas.selectedIndex = 1;
            GameCanvas.historyIndex = 0;
            GameCanvas.answerLocked = false;
            GameCanvas.lastAnswerCorrect = false;
            GameCanvas.choosing = false;
            GameCanvas.warning55Pending = true;
            GameCanvas.warning50Pending = true;
            GameCanvas.flipped = false;
            GameCanvas.clockPaused = false;
            GameCanvas.allowInput = true;
            GameCanvas.isDragging = false;
            GameCanvas.canAct = false;
            GameCanvas.isInputEnabled = false;
            GameCanvas.boardDirty = true;
            GameCanvas.shuffledChoices = false;
            // -1 means no option is shown yet. drawOptions returns early until it has stepped this
            // to 0.
            GameCanvas.revealedIndex = -1;
            GameCanvas.correctCount = 0;
            GameCanvas.wrongCount = 0;
            GameCanvas.streakCount = 0;
            GameCanvas.elapsedMillis = 0L;
            GameCanvas.popupCountdown = 0;
            GameCanvas.questionIndex = 0;
            GameCanvas.attempts = 0;
            GameCanvas.startTime = System.currentTimeMillis();
            // Kept across modes, so it is loaded only the first time.
            if (GameCanvas.backgroundSprite == null) {
                GameCanvas.backgroundSprite = loadSprite("/gamebg1", 1);
            }
            GameCanvas.loadPhase = 40;
        }
        else if (GameCanvas.loadPhase >= 40 && GameCanvas.loadPhase < 70) {
			if (mode == 13) {
                GameCanvas.shuffledChoices = true;
                GameCanvas.blankable = true;
                GameCanvas.isInputEnabled = true;
                GameCanvas.canAct = true;
                if (GameCanvas.loadPhase == 40) {
                    lines = loadStrings("/grammer_mistakes0");
                    GameCanvas.loadPhase = 50;
                }
                else if (GameCanvas.loadPhase == 50) {
                    GameCanvas.loadLevelParams(13);
                    GameCanvas.loadPhase = 55;
                }
                else if (GameCanvas.loadPhase == 55) {
                    GameCanvas.loadLayout(13);
                    GameCanvas.loadPhase = 60;
                }
                else if (GameCanvas.loadPhase == 60) {
                    loadImageResource("/act", 4);
                    hudSprite = createTiles(4, 0, false);
                    releaseImages();
                    GameCanvas.loadPhase = 70;
                }
			}
			else if (mode == 17) {
                GameCanvas.shuffledChoices = true;
                GameCanvas.blankable = false;
                GameCanvas.canAct = true;
                GameCanvas.isInputEnabled = true;
                if (GameCanvas.loadPhase == 40) {
                    lines = loadStrings("/Idioms0");
                    GameCanvas.loadPhase = 50;
                }
                else if (GameCanvas.loadPhase == 50) {
                    GameCanvas.loadLevelParams(mode);
                    GameCanvas.loadPhase = 55;
                }
                else if (GameCanvas.loadPhase == 55) {
                    GameCanvas.loadLayout(mode);
                    GameCanvas.loadPhase = 60;
                }
                else if (GameCanvas.loadPhase == 60) {
                    loadImageResource("/act", 4);
                    hudSprite = createTiles(4, 0, false);
                    releaseImages();
                    GameCanvas.loadPhase = 70;
                }
            }
			else if (mode == 18) {
                GameCanvas.shuffledChoices = true;
                GameCanvas.blankable = false;
                GameCanvas.isInputEnabled = true;
                GameCanvas.canAct = true;
                if (GameCanvas.loadPhase == 40) {
                    lines = loadStrings("/slang0");
                    GameCanvas.loadPhase = 50;
                }
                else if (GameCanvas.loadPhase == 50) {
                    GameCanvas.loadLevelParams(mode);
                    GameCanvas.loadPhase = 55;
                }
                else if (GameCanvas.loadPhase == 55) {
                    GameCanvas.loadLayout(mode);
                    GameCanvas.loadPhase = 60;
                }
                else if (GameCanvas.loadPhase == 60) {
                    loadImageResource("/act", 4);
                    hudSprite = createTiles(4, 0, false);
                    releaseImages();
                    GameCanvas.loadPhase = 70;
                }
			}
            else if (mode == GAME_MODE_MEMORY_MATCH) {
                GameCanvas.blankable = true;
                GameCanvas.isDragging = true;
                GameCanvas.canAct = true;
                GameCanvas.isInputEnabled = true;
                if (GameCanvas.loadPhase == 40) {
                    lines = loadStrings("/Match0");
                    GameCanvas.loadPhase = 50;
                }
                else if (GameCanvas.loadPhase == 50) {
                    GameCanvas.loadLevelParams(mode);
                    GameCanvas.loadPhase = 55;
                }
                else if (GameCanvas.loadPhase == 55) {
                    GameCanvas.loadLayout(mode);
                    GameCanvas.loadPhase = 60;
                }
                else if (GameCanvas.loadPhase == 60) {
                    loadImageResource("/act", 4);
                    hudSprite = createTiles(4, 0, false);
                    releaseImages();
                    GameCanvas.loadPhase = 70;
                }
			}
			else if (mode == GAME_MODE_TENSES) {
                GameCanvas.shuffledChoices = true;
                GameCanvas.blankable = true;
                GameCanvas.choosing = true;
                GameCanvas.isInputEnabled = true;
                GameCanvas.chapterId = 0;
                if (GameCanvas.loadPhase == 40) {
                    lines = loadStrings("/tenses0");
                    GameCanvas.loadPhase = 50;
                }
                else if (GameCanvas.loadPhase == 50) {
                    GameCanvas.loadLevelParams(mode);
                    GameCanvas.loadPhase = 55;
                }
                else if (GameCanvas.loadPhase == 55) {
                    GameCanvas.loadLayout(mode);
                    // loadLayout runs first in this phase. slotCount must be above 0 by now, or %
                    // throws ArithmeticException.
                    GameCanvas.questionIndex = Math.abs(GameCanvas.random.nextInt() % GameCanvas.slotCount);
                    GameCanvas.loadPhase = 60;
                }
                else if (GameCanvas.loadPhase == 60) {
                    loadImageResource("/act", 4);
                    hudSprite = createTiles(4, 0, false);
                    releaseImages();
                    GameCanvas.loadPhase = 70;
                }
            }
			else if (mode == GAME_MODE_HANGMAN) {
                GameCanvas.blankable = false;
                GameCanvas.flipped = true;
                GameCanvas.canAct = true;
                if (GameCanvas.loadPhase == 40) {
                    GameCanvas.loadScreen(3, true);
                    GameCanvas.loadPhase = 50;
                }
                else if (GameCanvas.loadPhase == 50) {
                    // The images are read and released only the first time. Later rounds reuse
                    // both sprites.
                    if (GameCanvas.hangmanSprite == null) {
                        readResource("/act", new byte[] { 0, 3 });
                        GameCanvas.hangmanSprite = createTiles(0, 0, false);
                        GameCanvas.bodySprite = createTiles(3, 0, false);
                        releaseImages();
                    }
                    GameCanvas.loadPhase = 60;
                }
                else if (GameCanvas.loadPhase == 60) {
                    lines = loadStrings("/hangman0");
                    GameCanvas.loadPhase = 65;
                }
                else if (GameCanvas.loadPhase == 65) {
                    GameCanvas.loadLevelParams(mode);
                    GameCanvas.loadLayout(mode);
                    GameCanvas.loadPhase = 70;
                }
            }
            else if (mode == 21) {
                GameCanvas.canAct = true;
                GameCanvas.blankable = false;
                GameCanvas.flipped = true;
                if (GameCanvas.loadPhase == 40) {
                    GameCanvas.loadScreen(3, true);
                    GameCanvas.loadPhase = 50;
                }
                else if (GameCanvas.loadPhase == 50) {
                    lines = loadStrings("/Draw0");
                    GameCanvas.loadPhase = 60;
                }
                else if (GameCanvas.loadPhase == 60) {
                    GameCanvas.loadLevelParams(mode);
                    GameCanvas.loadLayout(mode);
                    GameCanvas.loadPhase = 70;
                }
            }
            else if (mode == GAME_MODE_PICTURE) {
                GameCanvas.shuffledChoices = true;
                GameCanvas.blankable = false;
                GameCanvas.flipped = true;
                GameCanvas.canAct = true;
                if (GameCanvas.loadPhase == 40) {
                    GameCanvas.bgSprite = new Sprite();
                    GameCanvas.bgSprite.load(loadFileSequence("/pictureob", 4, 164155, GameCanvas.pictureData), 0);
                    GameCanvas.loadPhase = 50;
                }
                else if (GameCanvas.loadPhase == 50) {
                    lines = loadStrings("/PictureObservation0");
                    GameCanvas.loadPhase = 60;
                }
                else if (GameCanvas.loadPhase == 60) {
                    GameCanvas.loadLevelParams(mode);
                    GameCanvas.loadLayout(mode);
                    GameCanvas.loadPhase = 70;
                }
            }
        }
        else if (GameCanvas.loadPhase == 70) {
            // -1 marks an empty slot in pickedOrder and filledBlanks, as drawPrompt and drawOptions expect.
            // filledBlanks must be at least as long as pickedOrder.
            if (GameCanvas.isScrolling) {
                GameCanvas.pickedCount = 0;
                for (int i = 0; i < GameCanvas.pickedOrder.length; ++i) {
                    GameCanvas.pickedOrder[i] = -1;
                    GameCanvas.filledBlanks[i] = -1;
                }
            }
            GameCanvas.loadPhase = 80;
        }
    }


    public static final void drawAnswerRow(final Graphics g, final int optionIndex, final int frame, final int cell, final boolean animated, final boolean showMarker, final boolean flip) {
		final int row = optionIndex;
        // Does nothing until at least four options are revealed (revealedIndex >= 3) and both
        // sprites exist.
        if (GameCanvas.spriteSheet == null || GameCanvas.textFont == null || GameCanvas.revealedIndex < 3) {
            return;
        }

        if (frame == 8) {
			drawHighlightBar(g, GameCanvas.highlightWidth, 31, GameCanvas.highlightY);
            if (!GameCanvas.lastAnswerCorrect) {
                drawSelectionPanel(g, 0, 0, false, 0);
                final int contentWidth = Sprite.maxLineWidth + 24;
                spriteSheet.drawCellAt(g, 15, 11 + (contentWidth >> 1), 113 + GameCanvas.selectedIndex * 24, 0, 0, 0);
            }
        }
		else if (frame != -1) {
			// Rows are 24 px apart. Row 2 draws at y = 120 + boardTop + 48.
			spriteSheet.drawAndAdvance(frame, g, 115, 120 + GameCanvas.boardTop + row * 24, flip);
        }
        if (animated) {
			spriteSheet.drawAndAdvance(0, g, 12, 120 + GameCanvas.boardTop + 1 + row * 24, flip);
        }
		else {
            spriteSheet.drawCellAt(g, cell, 12, 120 + GameCanvas.boardTop + 1 + row * 24, 0, 0, 0);
        }
	    // Option labels are consecutive cells. Option 0 uses cell 27 and option 3 uses cell 30.
	    spriteSheet.drawCellAt(g, 27 + optionIndex, 16, 120 + GameCanvas.boardTop + 2 + row * 24, 0, 0, 0);

		if ((!isScrolling || !containsValue(null, optionIndex, pickedOrder)) && answerLocked) {
			optionFont.drawCenteredText(g, shuffledChoices ? GameCanvas.altLines[optionIndex] : GameCanvas.lines[GameCanvas.clueStart + optionIndex], 33, 120 + GameCanvas.boardTop + 2 - 0 + row * 24, 140, true, 120 + GameCanvas.boardTop + 2 - 0 + row * 24, 120 + GameCanvas.boardTop + 2 - 0 + row * 24 + 15, 0);
            if (!isScrolling && spriteSheet.isFinished(24)) {
                spriteSheet.drawAndAdvance(24, g, panelX, panelY, false);
            }
		}

		if (showMarker) {
            final int contentWidth = Sprite.maxLineWidth + 24;
			if (lastAnswerCorrect) {
                spriteSheet.drawAndAdvance(4, g, 11 + contentWidth, 118 + row * 24 - 10, false);
                if (spriteSheet.isFinished(4)) {
                    // Time since this round began, because drawFrame copies elapsedMillis into
                    // elapsedTime at round start. Bubble 18 shows under 3000 ms and bubble 19 over
                    // 5000 ms. Between them no bubble is drawn.
                    final long shownFor = elapsedMillis - elapsedTime;
                    int markerX = 11 + contentWidth;
                    // keep the bubble inside the 208 pixel wide screen
                    if (shownFor < TIME_DURATION_SHORT) {
                        // Example: with a glyph advance of 60 and markerX of 180, 180 + 60 - 25 =
                        // 215 >= 208, so markerX becomes 208 - 60 + 25 - 1 = 172 and the right
                        // edge lands on 207.
                        if (markerX + GameCanvas.spriteSheet.getGlyphAdvance(GameCanvas.spriteSheet.getCellFrame(18, 0)) - 25 >= 208) {
                            markerX = 208 - GameCanvas.spriteSheet.getGlyphAdvance(GameCanvas.spriteSheet.getCellFrame(18, 0)) + 25 - 1;
                        }
                        spriteSheet.drawAndAdvance(18, g, markerX, 118 + row * 24 - 10, false);
                    }
                    else if (shownFor > TIME_DURATION_LONG) {
                        if (markerX + GameCanvas.spriteSheet.getGlyphAdvance(GameCanvas.spriteSheet.getCellFrame(19, 0)) - 25 >= 208) {
                            markerX = 208 - GameCanvas.spriteSheet.getGlyphAdvance(GameCanvas.spriteSheet.getCellFrame(19, 0)) + 25 - 1;
                        }
                        spriteSheet.drawAndAdvance(19, g, markerX, 118 + row * 24 - 10, false);
                    }
                    return;
                }
            }
            else {
                if (spriteSheet.isFinished(5)) {
                    // This nested call passes showMarker false, so it never recurses again.
                    drawAnswerRow(g, correctIndex, 8, 0, false, false, false);
                }
                spriteSheet.drawAndAdvance(5, g, 11 + (contentWidth >> 1), 113 + row * 24, false);
            }
		}
    }


	public static final void drawCharacter(final Graphics g, final int x, final int y, final boolean wasCorrect, final boolean animated) {
        if (GameCanvas.backgroundSprite == null || GameCanvas.hudSprite == null) {
            return;
        }
        int pose = 0;
		if (!GameCanvas.answerLocked) {
		    pose = 1;
		}

        // Nothing is drawn unless drawFrame's roll set characterVisible. The clip box gets its
        // background repainted first, which covers the character's previous position.
        if (GameCanvas.characterVisible) {
            g.setClip(x - 15, y - 6, 73, 51);
            drawSprite(g, GameCanvas.backgroundSprite, GameCanvas.boardOffsetX, 0, 0, false);
            // Angry poses are the calm ones plus 3: 0/3 before the answer is locked, 1/4 locked
            // while wasCorrect is set, 2/5 otherwise.
            if (pose != 0) {
                int frame = 0;
                if (GameCanvas.characterAngry) {
                    frame = 3;
                }
				GameCanvas.hudSprite.drawAndAdvance(frame, g, x, y, true);
            }
            else if (wasCorrect) {
                int frame = 1;
                if (GameCanvas.characterAngry) {
                    frame = 4;
                }
				GameCanvas.hudSprite.drawAndAdvance(frame, g, x, y, true);
            }
            else {
                int frame = 2;
                if (GameCanvas.characterAngry) {
                    frame = 5;
                }
				GameCanvas.hudSprite.drawAndAdvance(frame, g, x, y, true);
            }
            g.setClip(0, 0, 208, 208);
        }
    }


	public static final void drawHighlightBar(final Graphics g, final int width, final int x, final int y) {
        g.setColor(10026900);
        // flashCount rises on every call, not only on flash frames, so the bar can turn white for
        // at most flashLimit calls. Within those it is white only on ticks that are multiples of
        // 5.
        if (GameCanvas.flashCount++ < GameCanvas.flashLimit && GameCanvas.animTick % TIMER_FLASH_INTERVAL == 0) {
            g.setColor(COLOR_WHITE);
        }
	    g.fillRoundRect(x, y, width, GameCanvas.highlightHeight + 2, 4, 4);
    }


	/**
	 * Draws only while boardDirty is set, and clears it at the end. The early returns for a
	 * missing font or background leave it set, so the draw is tried again on the next frame.
	 */
	public static final void drawPrompt(final Graphics graphics, final int mode, final boolean picturePrompt) {
        if (!boardDirty) {
            return;
        }
        if (fontSmall == null && !picturePrompt) {
            return;
        }
        if (!picturePrompt) {
            if (currentLine == null) {
                // clueOffset 0 or 1 takes one line. 3 joins the three lines ending at clueStart -
                // 1 into one spaced string.
                if (clueOffset <= 1) {
                    currentLine = GameCanvas.lines[clueStart - clueOffset];
                }
                else if (clueOffset == 3) {
                    currentLine = GameCanvas.lines[clueStart - clueOffset];
                    GameCanvas.leftPart = GameCanvas.lines[clueStart - clueOffset + 1];
                    GameCanvas.playerNote = GameCanvas.lines[clueStart - clueOffset + 2];
					currentLine = " " + joinNameParts(currentLine.trim()) + " " + joinNameParts(GameCanvas.leftPart.trim()) + " " + joinNameParts(GameCanvas.playerNote.trim()) + " ";
                }
            }
            if (mode != 13 && mode != 18 && mode != GAME_MODE_TENSES) {
                if (mode == 17) {
                    graphics.setColor(COLOR_WHITE);
                    // 126 is '~'. The line must contain it, and the text is split there into the
                    // two parts of the highlighted prompt.
                    fontSmall.drawHighlightedText(graphics, currentLine.substring(0, currentLine.indexOf(126)), currentLine.substring(currentLine.indexOf(126) + 1), 11, 24, 197, true, 22, 88, true, true, 4);
                }
                else if (mode == GAME_MODE_MEMORY_MATCH) {
                    if (GameCanvas.backgroundSprite == null) {
                        return;
                    }
                    graphics.setClip(0, 15, 208, 73);
                    drawSprite(graphics, GameCanvas.backgroundSprite, GameCanvas.boardOffsetX, 0, 0, false);
                    graphics.setClip(0, 0, 208, 208);

                    // fill each blank with the option placed into it
                    for (int i = 0; i < GameCanvas.pickedOrder.length; ++i) {
                        // A slot whose pickedOrder is set but whose filledBlanks is still -1 holds an option
                        // not yet written into the line. Setting filledBlanks to 1 makes each slot
                        // substitute once. currentLine keeps earlier fills until a new round sets
                        // it back to null.
                        if (GameCanvas.pickedOrder[i] != -1 && GameCanvas.filledBlanks[i] == -1) {
                            final int blankIndex;
                            if ((blankIndex = currentLine.indexOf("_")) == -1) {
                                break;
                            }
                            final String textBefore = currentLine.substring(0, blankIndex);
                            final String optionText = GameCanvas.lines[GameCanvas.clueStart + GameCanvas.pickedOrder[i]];
                            currentLine = textBefore + optionText + currentLine.substring(blankIndex + 1);
                            // blankSpans holds two ints per slot, the character offset of the
                            // blank and the pixel width of the inserted text, so it needs at least
                            // 2 * pickedOrder.length entries.
                            blankSpans[i * 2] = textBefore.length();
                            blankSpans[i * 2 + 1] = fontSmall.getStringWidth(optionText);
                            GameCanvas.filledBlanks[i] = 1;
                        }
                    }
                    // Position of the next open blank, or -1 once every blank is filled.
                    final int nextBlankIndex = currentLine.indexOf("_");
                    if (answerLocked) {
                        screenDirty = true;
                    }
                    fontSmall.drawMarkedText(graphics, currentLine, 11, 24, 197, 22, 88, 4, blankSpans, answerLocked, GameCanvas.pickedOrder, GameCanvas.correctOrder, nextBlankIndex);
                }
            }
            else {
                graphics.setColor(COLOR_SUCCESS_GREEN);
                boolean highlight = false;
                boolean hasImage = false;
                if (mode == 18) {
                    highlight = true;
                    hasImage = true;
                    graphics.setColor(COLOR_WHITE);
                }
                final int caretIndex;
                // 94 is '^'. historyIndex is the index just before the first caret. For "I ^go^"
                // it is 1.
                if ((mode == 13 || mode == GAME_MODE_TENSES) && (caretIndex = currentLine.indexOf(94)) != -1) {
                    GameCanvas.historyIndex = currentLine.substring(0, caretIndex).length() - 1;
                }
                // the answer sits between two '^' marks
                if (currentLine.indexOf(94, currentLine.indexOf(94) + 1) + 1 < currentLine.length()) {
                    GameCanvas.leftPart = currentLine.substring(0, currentLine.indexOf(94)) + currentLine.substring(currentLine.indexOf(94) + 1, currentLine.indexOf(94, currentLine.indexOf(94) + 1)) + currentLine.substring(currentLine.indexOf(94, currentLine.indexOf(94) + 1) + 1, currentLine.length());
                    GameCanvas.playerNote = currentLine.substring(currentLine.indexOf(94) + 1, currentLine.indexOf(94, currentLine.indexOf(94) + 1));
                }
                else {
                    GameCanvas.leftPart = currentLine.substring(0, currentLine.indexOf(94)) + currentLine.substring(currentLine.indexOf(94) + 1, currentLine.indexOf(94, currentLine.indexOf(94) + 1));
                    GameCanvas.playerNote = currentLine.substring(currentLine.indexOf(94) + 1, currentLine.indexOf(94, currentLine.indexOf(94) + 1));
                }

                if (answerLocked && blankable) {
                    if (!lastAnswerCorrect) {
                        graphics.setColor(COLOR_ERROR_RED);
                    }
                    // put the chosen option in place of the '_' blank
                    if (GameCanvas.textBuffer == null) {
                        GameCanvas.textBuffer = new StringBuffer(GameCanvas.leftPart);
                        final int insertAt = GameCanvas.textBuffer.toString().indexOf(95);
						GameCanvas.textBuffer.delete(GameCanvas.textBuffer.toString().indexOf(95), GameCanvas.textBuffer.toString().indexOf(95) + 1).toString();
                        GameCanvas.textBuffer.insert(insertAt, shuffledChoices ? GameCanvas.altLines[GameCanvas.selectedIndex].trim() : GameCanvas.lines[GameCanvas.clueStart + GameCanvas.selectedIndex].trim());
                    }
                    GameCanvas.leftPart = GameCanvas.textBuffer.toString();
					GameCanvas.playerNote = shuffledChoices ? GameCanvas.altLines[GameCanvas.selectedIndex] : GameCanvas.lines[GameCanvas.clueStart + GameCanvas.selectedIndex];
                    highlight = true;
                }

                fontSmall.drawHighlightedText(graphics, GameCanvas.leftPart, GameCanvas.playerNote, 11, 36, 197, true, 22, 88, highlight, hasImage, 6);
            }
        }
        else if (mode == GAME_MODE_PICTURE) {
            int pictureFrame = GameCanvas.globalIndex;
            if (mode == GAME_MODE_PICTURE) {
                // Difficulty 1 and 2 shift to later frames. globalIndex 5 at difficulty 2 draws
                // frame 72.
                switch (GameCanvas.difficulty) {
                    case 1: {
                        pictureFrame += 33;
                        break;
                    }
                    case 2: {
                        pictureFrame += 67;
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
            // the picture is drawn into the back buffer only when it changes
            if (isMusicPlaying) {
                // The back buffer clip is saved and restored so other code drawing into
                // backBuffer keeps its own clip.
                final int clipX = backBuffer.getClipX();
                final int clipY = backBuffer.getClipY();
                final int clipWidth = backBuffer.getClipWidth();
                final int clipHeight = backBuffer.getClipHeight();
                backBuffer.clipRect(16, 15, 176, 73);
                bgSprite.drawCellAt(backBuffer, pictureFrame, 16, 15, 0, 0, 0);
                final int color = backBuffer.getColor();
                backBuffer.setColor(0);
                backBuffer.drawRect(16, 15, 175, 73);
                backBuffer.setColor(color);
                backBuffer.setClip(clipX, clipY, clipWidth, clipHeight);
                isMusicPlaying = false;
            }
            final int clipX2 = graphics.getClipX();
            final int clipY2 = graphics.getClipY();
            final int clipWidth2 = graphics.getClipWidth();
            final int clipHeight2 = graphics.getClipHeight();
            graphics.clipRect(0, 15, 208, 73);
            // Anchor 20 is Graphics.TOP | Graphics.LEFT. Only the picture band, y 15..87, of the
            // back buffer image is copied to the screen.
            graphics.drawImage(backgroundImage, 0, 0, 20);
            graphics.setClip(clipX2, clipY2, clipWidth2, clipHeight2);
        }
        boardDirty = false;
    }


	private static void drawOptions(final boolean scrolling, final Graphics graphics, final int count) {
        // Options occupy the lower band, y 73..207.
        graphics.setClip(0, 73, 208, 135);
        // reveal one more option every tenth tick
		if (GameCanvas.animTick % 10 == 0 && revealedIndex < count) {
            ++revealedIndex;
        }
        if (GameCanvas.revealedIndex == -1) {
            return;
        }
        for (int i = 0; i < count; ++i) {
            final int row = i;
            if (i > GameCanvas.revealedIndex) {
                break;
            }
            // When scrolling, an option is hidden once containsValue(null, i, pickedOrder) is true.
            // Otherwise, once the answer is locked, only the correct and the selected option stay
            // unless lastAnswerCorrect is set.
            if ((!scrolling || (scrolling && !containsValue(null, i, pickedOrder))) && (scrolling || !GameCanvas.answerLocked || GameCanvas.lastAnswerCorrect || i == GameCanvas.correctIndex || i == GameCanvas.selectedIndex)) {
                GameCanvas.spriteSheet.drawCellAt(graphics, 0, 12, 120 + GameCanvas.boardTop + 1 + row * 24, 0, 0, 0);
                GameCanvas.spriteSheet.drawCellAt(graphics, 27 + i, 16, 120 + GameCanvas.boardTop + 2 + row * 24, 0, 0, 0);
                GameCanvas.optionFont.drawCenteredText(graphics, shuffledChoices ? GameCanvas.altLines[i] : GameCanvas.lines[GameCanvas.clueStart + i], 33, 122 + row * 24, 140, true, 122 + row * 24, 122 + row * 24 + 15, 0);
                final int contentWidth = Sprite.maxLineWidth + 24;
				GameCanvas.spriteSheet.drawCellAt(graphics, 61, 11 + contentWidth, 130 + GameCanvas.boardTop + row * 24 - 8, 0, 0, 0);

				// These widths and positions are kept for later frames. drawAnswerRow uses
				// highlightWidth, highlightHeight and highlightY to draw the bar around the
				// correct option.
				if (i == GameCanvas.selectedIndex) {
                    GameCanvas.selectedLineWidth = Sprite.maxLineWidth;
                }
                if (i == GameCanvas.correctIndex) {
                    GameCanvas.highlightWidth = Sprite.maxLineWidth + 3;
                    GameCanvas.highlightHeight = Sprite.lineHeight;
                    GameCanvas.highlightY = Sprite.textY;
                }
            }
        }
	    // The selected row is drawn last so it sits above the plain rows.
	    GameCanvas.drawAnswerRow(graphics, GameCanvas.selectedIndex, -1, 0, true, false, true);

		if (!GameCanvas.answerLocked) {
            drawCursor(graphics, true, 3);
        }
    }

    public static Sprite effectSprite;

    public static Graphics screenGraphics;

    public static long responseTime;

    public static int timeLimit;


    private static void drawCursor(Graphics g, boolean clip, int xOffset) {
        if (revealedIndex < 1) return;

        // Convert grid coords to screen coords
        final int contentWidth = selectedLineWidth + 24;
        final int row = selectedIndex;

        if (clip) {
            // Each option row is 24 px below the previous one, and this cell sits 8 px above the
            // cursor's row.
            spriteSheet.drawCellAt(g, 61, 11 + contentWidth, 130 + boardTop + row * 24 - 8, 0, 0, 0);
        }

        // Cursor
        spriteSheet.drawCellAt(g, 3, 11 + contentWidth + xOffset, 130 + boardTop + row * 24, 0, 0, 0);
        // clipRect receives the cursor's corner bounds here. drawSelectionPanel with redraw clips
        // to it before overwriting it with the panel's bounds, so this must run first.
        spriteSheet.computeGlyphBounds(clipRect, 3, 11 + contentWidth + xOffset, 130 + boardTop + row * 24 - 0, 0);

        // Convert cursor rect to (x, y, w, h)
        clipRect[2] = clipRect[2] - clipRect[0];
        clipRect[3] = clipRect[3] - clipRect[1];
    }


    private static void drawSelectionPanel(Graphics g, int cards, int dlg, boolean redraw, int optionCount) {
        final int row = selectedIndex;
        eventIndex = selectedLineWidth + 41;
        if (redraw) {
            g.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
            drawMenuScreen(g, 0);
            drawOptions(isScrolling, g, optionCount);
        }
        // Restore full screen clip, then draw the panel frame on top
        g.setClip(0, 0, 208, 208);
        panelX = eventIndex + 2;
        // panelX and panelY hold the panel's drawing position here, and clipRect is reset
        // to that panel's bounds.
        panelY = 120 + boardTop + 2 + row * 24 + 7;
        spriteSheet.computeCellBounds(clipRect, 24, spriteSheet.frameIndex[24], panelX, panelY, 0);
        clipRect[2] = clipRect[2] - clipRect[0];
        clipRect[3] = clipRect[3] - clipRect[1];
        spriteSheet.drawAndAdvance(24, g, panelX, panelY, false);
    }


    private static void playFeedback(boolean resultOnly, Graphics g) {
        if (!resultOnly) {
            if (lastAnswerCorrect) {
                final long elapsed = elapsedMillis - elapsedTime;
                if (soundPending) {
                    // Track choice for a correct answer: streak 5 plays 10, streak 10 plays 11 and
                    // restarts the streak, under 3000 ms plays 9, and anything else plays 8.
                    // soundPending makes the sound play once per answer.
                    if (streakCount == 5) {
                        playTrack(10);
                    } else if (streakCount == 10) {
                        playTrack(11);
                        streakCount = 0;
                    } else if (elapsed < TIME_DURATION_SHORT) {
                        playTrack(9);
                    } else if (elapsed > TIME_DURATION_LONG) {
                        playTrack(8);
                    } else {
                        playTrack(8);
                    }
                    soundPending = false;
                }
                drawAnswerRow(g, selectedIndex, -1, 0, false, true, false);
                return;
            }
            if (soundPending) {
                playTrack(7);
                soundPending = false;
            }
            drawAnswerRow(g, selectedIndex, -1, 0, false, true, false);
            return;
        }
        // resultOnly uses responseTime instead of elapsedMillis - elapsedTime and does not draw the
        // answer row.
        if (lastAnswerCorrect) {
            if (soundPending) {
                if (streakCount == 5) {
                    playTrack(10);
                } else if (streakCount == 10) {
                    playTrack(11);
                    streakCount = 0;
                } else if (responseTime < TIME_DURATION_SHORT) {
                    playTrack(9);
                } else if (responseTime > TIME_DURATION_LONG) {
                    playTrack(8);
                } else {
                    playTrack(8);
                }
                soundPending = false;
                return;
            }
        } else if (soundPending) {
            playTrack(7);
            soundPending = false;
        }
    }


    public static final void processKey() {
        switch (pendingAction) {
            case 3:
            case 13:
                if (!inSubmenu) {
                    pauseMenuItem--;
                    if (pauseMenuItem == -1) {
                        // Wraps upward: the top menu, with neither confirmMainMenu nor confirmQuit, has 5
                        // items (0..4), and both sub-states have 2 (0..1). These limits must match
                        // the wrap in the down case and the list chosen in paint.
                        pauseMenuItem = !confirmMainMenu && !confirmQuit ? 4 : 1;
                    }
                    playTrack(1);
                }
                break;
            case 6:
            case 17:
            case 18:
                screenDirty = true;
                if (inSubmenu) {
                    return;
                }
                switch (pauseMenuItem) {
                    case 0:
                        // In the top menu, item 0 resumes the level. In the two-item sub-states,
                        // item 0 confirms: confirmQuit sets finished, and confirmMainMenu unloads the
                        // level and goes to screen 7.
                        if (!confirmMainMenu && !confirmQuit) {
                            pauseMenuOpen = false;
                            needsRedraw = true;
                            clipReset = true;
                            break;
                        }
                        if (confirmQuit) {
                            confirmQuit = false;
                            pauseMenuOpen = false;
                            finished = true;
                            break;
                        }
                        pauseMenuOpen = false;
                        confirmMainMenu = false;
                        unloadLevel(false);
                        releaseResources(false);
                        releaseEffects(false);
                        unloadGameScreen(true);
                        if (challengeMode) {
                            setScreen(7);
                            cursor = 0;
                            break;
                        }
                        setScreen(7);
                        cursor = 1;
                        // Only the non-challenge path sets cursor 1 and a timeLimit of 380.
                        timeLimit = 380;
                        break;
                    case 1:
                        // Item 1 in the top menu enters the confirmMainMenu state on its second row. In the
                        // sub-states it cancels back to the top menu, with the cursor on the item
                        // that opened it (4 for confirmQuit, 1 for confirmMainMenu).
                        if (!confirmMainMenu && !confirmQuit) {
                            confirmMainMenu = true;
                            pauseMenuItem = 1;
                            break;
                        }
                        if (confirmQuit) {
                            confirmQuit = false;
                            pauseMenuItem = 4;
                            break;
                        }
                        confirmMainMenu = false;
                        pauseMenuItem = 1;
                        break;
                    case 2:
                        soundOn = !soundOn;
                        if (soundOn) {
                            break;
                        }
                        // Sound is stopped only when soundOn is switched off.
                        stopTrack();
                        break;
                    case 3:
                        inSubmenu = true;
                        needsInit = true;
                        break;
                    case 4:
                        if (!confirmQuit) {
                            pauseMenuItem = 1;
                            confirmQuit = true;
                        }
                        break;
                    default:
                        break;
                }
                playTrack(2);
                break;
            case 9:
            case 14:
                if (!inSubmenu) {
                    pauseMenuItem++;
                    // Downward wrap with the same 5 or 2 item counts as the up case.
                    if (pauseMenuItem == (!confirmMainMenu && !confirmQuit ? 5 : 2)) {
                        pauseMenuItem = 0;
                    }
                    playTrack(1);
                }
                break;
            default:
                break;
        }
        pendingAction = -1;
    }


    public static final void handleInput(int itemCount, int level, int type) {
        if (!needsInit && !timeUpShown && !answerShown && (revealedIndex >= itemCount - 1 || pendingAction == 19) && allowInput
                && (!challengeMode || popupCountdown <= 0)) {
            // A correct result moves on by itself once more than 20 frames have passed since
            // lastInputTick, or at once on a confirm key. A wrong result moves on only on confirm,
            // in the 6/17/18 case below.
            if (answerLocked && (animTick - lastInputTick > 20 || pendingAction == 17 || pendingAction == 6 || pendingAction == 18)
                    && lastAnswerCorrect) {
                moveCursor(lastAnswerCorrect);
                resetRound();
                resetAnimations();
                lastInputTick = animTick;
                return;
            }
            switch (pendingAction) {
                case 3:
                case 13:
                    if (!answerLocked) {
                        if (!isScrolling) {
                            if (selectedIndex == 0) {
                                selectedIndex = itemCount - 1;
                            } else {
                                selectedIndex--;
                            }
                        } else {
                            selectedIndex--;
                            if (selectedIndex == -1) {
                                selectedIndex = itemCount - 1;
                            }
                            // Skip entries that were already picked
                            while (containsValue(null, selectedIndex, pickedOrder)) {
                                selectedIndex--;
                                if (selectedIndex == -1) {
                                    selectedIndex = itemCount - 1;
                                }
                            }
                        }
                        screenDirty = true;
                        needsRedraw = true;
                    }
                    break;
                case 6:
                case 17:
                case 18:
                    if (answerLocked && !lastAnswerCorrect) {
                        moveCursor(lastAnswerCorrect);
                        resetRound();
                        resetAnimations();
                        lastInputTick = animTick;
                        return;
                    }
                    if (isScrolling) {
                        hoverIndex = selectedIndex;
                        pickedOrder[pickedCount] = selectedIndex;
                        pickedCount++;
                        if (pickedCount == pickedOrder.length) {
                            if (sameContents(pickedOrder, correctOrder)) {
                                correctCount++;
                                lastAnswerCorrect = true;
                                // streakCount counts consecutive correct answers and drops to 0 on
                                // a wrong one. playFeedback plays special tracks at 5 and 10.
                                streakCount++;
                            } else {
                                lastAnswerCorrect = false;
                                wrongCount++;
                                streakCount = 0;
                            }
                            clockPaused = true;
                            answerLocked = true;
                            lastInputTick = animTick;
                        } else {
                            nextWrapIndex(itemCount);
                        }
                        screenDirty = true;
                        needsRedraw = true;
                        break;
                    }
                    if (selectedIndex == correctIndex) {
                        lastAnswerCorrect = true;
                        correctCount++;
                        streakCount++;
                    } else {
                        lastAnswerCorrect = false;
                        wrongCount++;
                        streakCount = 0;
                    }
                    clockPaused = true;
                    screenDirty = true;
                    needsRedraw = true;
                    answerLocked = true;
                    lastInputTick = animTick;
                    break;
                case 9:
                case 14:
                    if (!answerLocked) {
                        if (!isScrolling) {
                            selectedIndex = (selectedIndex + 1) % itemCount;
                        } else {
                            selectedIndex++;
                            if (selectedIndex == itemCount) {
                                selectedIndex = 0;
                            }
                            // Skip entries that were already picked
                            while (containsValue(null, selectedIndex, pickedOrder)) {
                                selectedIndex++;
                                if (selectedIndex == itemCount) {
                                    selectedIndex = 0;
                                }
                            }
                        }
                        screenDirty = true;
                        needsRedraw = true;
                    }
                    break;
                case 19:
                    leaveLevel(true, level, type);
                    break;
                default:
                    break;
            }
            boardDirty = true;
            pendingAction = -1;
            return;
        }
        pendingAction = -1;
    }


    private static void unloadLevel(boolean collect) {
        hudSprite = null;
        bgSprite = null;
        if (backgroundSprite != null) {
            backgroundSprite = null;
        }
        needsInit = true;
        grid = null;
        lines = null;
        // In challengeMode spriteSheet is kept across levels.
        if (!challengeMode) {
            spriteSheet = null;
        }
        actSprite2 = null;
        bodySprite = null;
        unloadScreen(2);
        unloadScreen(5);
        // With collect set, memory is collected and the thread yields before the text font is
        // reloaded.
        if (collect) {
            System.gc();
            Thread.yield();
        }
        // Only slot 1 (textFont) is reloaded. Slots 2 and 5 stay empty after this.
        loadScreen(1, true);
    }


    public static final void leaveLevel(boolean pause, int level, int type) {
        lastKey = level;
        cursor = type;
        // Pausing keeps the level loaded. It opens the menu on item 0 of the five-item list (confirmMainMenu
        // cleared) and notes endTime.
        if (pause) {
            endTime = System.currentTimeMillis();
            pauseMenuOpen = true;
            screenDirty = true;
            confirmMainMenu = false;
            pauseMenuItem = 0;
            stopTrack();
            return;
        }
        resetAnimations();
        unloadLevel(false);
        unloadGameScreen(true);
        nextScreen = 24;
        screenState = 0;
        if (!challengeMode) {
            // Each correct answer gives 5 and each wrong one costs 2, with a floor of 0. For
            // example, 4 right and 3 wrong give 14, and 2 right and 6 wrong give -8, which becomes
            // 0.
            cursorPos = correctCount * 5 - wrongCount * 2;
            if (cursorPos < 0) {
                cursorPos = 0;
            }
        }
    }


    public static final void resetRound() {
        answerShown = true;
        answerLocked = false;
        screenDirty = true;
        boardDirty = true;
        // The highlight starts on index 1, the middle of the three items passed by the level
        // screens.
        selectedIndex = 1;
        flashCount = 0;
        // A revealedIndex of -1 hides the cursor, because drawCursor needs at least 1. It also
        // blocks handleInput until the reveal reaches the last item again.
        revealedIndex = -1;
        pendingAction = -1;
        historyIndex = 0;
        lastAnswerCorrect = false;
        clockPaused = false;
        if (isScrolling) {
            pickedCount = 0;
            for (int idx = 0; idx < pickedOrder.length; idx++) {
                // -1 marks an empty slot because it never equals a valid item index.
                pickedOrder[idx] = -1;
                filledBlanks[idx] = -1;
            }
        }
    }


    public static final void resetAnimations() {
        // Null checks are needed because unloadLevel drops hudSprite, and drops spriteSheet
        // outside challengeMode.
        if (spriteSheet != null) {
            spriteSheet.resetFrame(4);
            spriteSheet.resetFrame(5);
            spriteSheet.resetFrame(18);
            spriteSheet.resetFrame(19);
            spriteSheet.resetFrame(20);
            spriteSheet.resetFrame(24);
        }
        if (hudSprite != null) {
            hudSprite.resetFrame(1);
            hudSprite.resetFrame(2);
            hudSprite.resetFrame(4);
            hudSprite.resetFrame(5);
        }
    }


    public static final void drawExitScreen(Graphics g) {
        drawTitle(g);
    }


    public static final void exitLevel() {
        // -1 and 0 return without clearing pendingAction.
        if (pendingAction < 1) {
            return;
        }
        switch (pendingAction) {
            // Only actions 6 and 17 leave here, not 18. The target is the level screen 12 +
            // lastKey.
            case 6:
            case 17:
                needsInit = true;
                screenDirty = true;
                closeDialog();
                if (backdropSprite != null) {
                    backdropSprite = null;
                }
                cachedSprite = null;
                hintShown = false;
                badgeGiven = false;
                setScreen(12 + lastKey);
                screenState = 0;
                break;
            default:
                break;
        }
        pendingAction = -1;
    }


    // Reads a string table: a 16-bit count followed by length-prefixed entries
    public static final String[] loadStrings(String path) {
        loadResource(path);
        byte[] data = getEntryData(0);
        releaseImages();
        int count = readShort(data, 0);
        int pos = 2;
        String[] strings = new String[count];
        for (int idx = 0; idx < count; idx++) {
            int length = readShort(data, pos);
            pos += 2;
            // A failed decode stores an error text in the slot instead of throwing, so the array
            // keeps count entries.
            try {
                strings[idx] = new String(data, pos, length, "iso-8859-1");
            } catch (Exception ex) {
                strings[idx] = new StringBuffer().append("Error ").append(path).append(":").append(idx).append(" Exception: ")
                        .append(ex.toString()).toString();
            }
            // pos advances by length even after a failed decode, so later entries stay aligned.
            pos += length;
        }
        System.gc();
        Thread.yield();
        return strings;
    }


    // Little-endian unsigned 16-bit value
    public static final int readShort(byte[] data, int offset) {
        // Low byte first: bytes 0x34, 0x12 give 0x1234, which is 4660. The result is always in
        // 0..65535.
        return data[offset] & 0xff | (data[offset + 1] & 0xff) << 8;
    }


    public static final void loadLevelParams(int screen) {
        if (lines != null && screen != 16) {
            // Level screens start at 12, so screen 12 reads row 0. Screen 16 has no row used here,
            // matching its separate handlers in paint.
            int row = screen - 12;
            sectionLayout[0] = layoutTableA[row][5];
            sectionLayout[1] = layoutTableA[row][6];
            sectionLayout[2] = layoutTableA[row][7];
            sectionLayout[3] = layoutTableA[row][8];
            sectionLayout[4] = layoutTableA[row][9];
            sectionLayout[5] = layoutTableA[row][10];
            // Columns 11-13 index into lines, and the entry must parse as a decimal int or
            // parseInt throws NumberFormatException.
            sectionLayout[6] = Integer.parseInt(lines[layoutTableA[row][11]]);
            sectionLayout[7] = Integer.parseInt(lines[layoutTableA[row][12]]);
            sectionLayout[8] = Integer.parseInt(lines[layoutTableA[row][13]]);
        }
    }


    public static final void loadScreen(int index, boolean releaseAfter) {
        // The slot is emptied and its old sprite kept. Tiles are built only when the slot was
        // empty, and "/fn" is loaded only if it is not already currentPath.
        gameSprite = swapScreenSlot(index, null);
        if (gameSprite == null) {
            if (currentPath == null || currentPath.compareTo("/fn") != 0)
                loadResource("/fn");
            gameSprite = createTiles(index, 0, false);
        }
        swapScreenSlot(index, gameSprite);
        if (releaseAfter)
            releaseImages();
        // Cleared so that the slot holds the only reference after this call.
        gameSprite = null;
    }


    // Stores the sprite in the given slot and returns the previous one
    private static Sprite swapScreenSlot(int index, Sprite sprite) {
        Sprite oldSprite = null;
        if (index == 1) {
            oldSprite = textFont;
            textFont = sprite;
        } else if (index == 2) {
            oldSprite = fontSmall;
            fontSmall = sprite;
        } else if (index == 4) {
            oldSprite = fontMain;
            fontMain = sprite;
        } else if (index == 5) {
            oldSprite = optionFont;
            optionFont = sprite;
        } else if (index == 3) {
            oldSprite = digitSprite;
            digitSprite = sprite;
        } else if (index == 6) {
            oldSprite = cursorSprite;
            cursorSprite = sprite;
        }

        return oldSprite;
    }


    public static final void unloadScreen(int index) {
        swapScreenSlot(index, null);
    }


    public static final void drawLoadingScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 208, 208);
        logoSprite.drawAndAdvance(0, g, 104, 104, false);
    }


    public static final void drawTitleScreen(Graphics g) {
        g.setClip(0, 0, 208, 208);
        g.setColor(0);
        g.fillRect(0, 0, 208, 208);
        textFont.setPalette(0);
        textFont.drawHighlightedText(g, labels[11], "_", 23, 62, 174, true, 104, 104, false, false, 4);
    }


    public static final void drawSoundPrompt(Graphics g) {
        if (logoSprite != null) {
            logoSprite = null;
        }
        final int halfWidth = arrowSprite.getGlyphAdvance(66) >> 1;
        final int halfHeight = arrowSprite.getGlyphHeight(66) >> 1;
        // The first item starts at 104 - halfHeight, centred vertically on the 208 px screen, and
        // the second is 39 px lower.
        int y = 65 - halfHeight;
        if (screenDirty) {
            g.setColor(0);
            g.fillRect(0, 0, 208, 208);
            drawSprite(g, null, 0, 0, 0, true);
            textFont.setPalette(0);
            textFont.drawTextAligned(g, labels[36], 104, y, 17);
            drawPageIcons(g, 0, -1);
        }
        for (int item = 0; item < 2; item++) {
            y += 39;
            // Selected item flashes by redrawing the background over it
            if (item == soundPromptChoice && animTick % 6 == 0) {
                g.setClip(104 - halfWidth, y, (halfWidth << 1) + 2, arrowSprite.getGlyphHeight(66));
                drawSprite(g, null, 0, 0, 0, true);
                g.setClip(0, 0, 208, 208);
            } else {
                arrowSprite.drawCellAt(g, item == soundPromptChoice ? 67 : 66, 104 - halfWidth, y, 0, 0, 0);
                if (item != soundPromptChoice || animTick % 6 != 0) {
                    textFont.setPalette(item == soundPromptChoice ? 1 : 0);
                    textFont.drawTextAligned(g, labels[item == 0 ? 62 : 61].toUpperCase(), 104, y + halfHeight, 3);
                }
            }
        }
        screenDirty = false;
    }


    public static final void processOptionInput() {
        switch (pendingAction) {
            case 3:
            case 13:
                soundPromptChoice--;
                if (soundPromptChoice == -1) {
                    soundPromptChoice = 1;
                }
                break;
            case 6:
            case 17:
            case 18:
                switch (soundPromptChoice) {
                    // Item 0 turns soundOn off and item 1 turns it on. Both go to screen 5.
                    case 0:
                        soundOn = false;
                        setScreen(5);
                        pendingAction = -1;
                        return;
                    case 1:
                        soundOn = true;
                        setScreen(5);
                        pendingAction = -1;
                        return;
                    default:
                        pendingAction = -1;
                        return;
                }
            case 9:
            case 14:
                soundPromptChoice++;
                if (soundPromptChoice == 2) {
                    soundPromptChoice = 0;
                }
                break;
            default:
                break;
        }
        pendingAction = -1;
    }


    public static final void drawCard(Graphics g) {
        if (loadedImage != null) {
            // Anchor 20 is TOP|LEFT. The image is copied into the back buffer once and then
            // dropped.
            backBuffer.drawImage(loadedImage, 0, 0, 20);
            loadedImage = null;
            System.gc();
        }
        if (animate)
            g.drawImage(backgroundImage, 0, 0, 0);
        textFont.setPalette(0);
        // The caption uses palette 1 for frames 3-5 of every six, so it blinks at half duty.
        if (animTick % 6 > 2) {
            textFont.setPalette(1);
        }
        textFont.drawTextAligned(g, labels[158].toUpperCase(), 104, 170, 17);
    }


    public static final void clearPendingAction() {
        if (pendingAction == 6 || pendingAction == 17) {
            nextScreen = 6;
        }
        pendingAction = -1;
    }


    public final void paint(Graphics g) {
        areaFullyDrawn = false;
        screenGraphics = g;

        // The open menu returns before animTick is increased and before the screen switch runs.
        // Frame-based timers such as lastInputTick therefore stand still while it is shown.
        if (pauseMenuOpen) {
            pauseMenuTicks++;
            if (!inSubmenu) {
                if (screenDirty) {
                    if (animatedSprite != null)
                        animatedSprite.drawCellAt(g, 0, 0, 0, 0, 0, 0);
                    drawPageIcons(g, 0, -1);
                }
                if (!confirmMainMenu && !confirmQuit) {
                    shownMenuLabels = pauseMenuLabels;
                } else if (confirmQuit || confirmMainMenu) {
                    shownMenuLabels = yesNoLabels;
                    if (screenDirty) {
                        textFont.setPalette(0);
                        textFont.drawTextAligned(g, labels[31], 208 >> 1, 60, 17);
                    }
                }

                final int itemHeight = spriteSheet.getGlyphHeight(39);
                final int itemWidth = spriteSheet.getGlyphAdvance(39);
                // Shift binds looser than minus, so this is (208 - n * 25) >> 1, which centres n
                // rows of 25 px. For example, 5 items give (208 - 125) >> 1 = 41.
                int y = 208 - shownMenuLabels.length * 25 >> 1;
                y += 25 - itemHeight;

                for (int item = 0; item < shownMenuLabels.length; item++) {
                    textFont.setPalette(item == pauseMenuItem ? 1 : 0);

                    // Cursor with flashing
                    if (item == pauseMenuItem && pauseMenuTicks % 12 == 0) {
                        g.setClip((208 - itemWidth) >> 1, y, itemWidth + 2, itemHeight);
                        if (animatedSprite != null)
                            animatedSprite.drawCellAt(g, 0, 0, 0, 0, 0, 0);
                        g.setClip(0, 0, 208, 208);
                    } else {
                        spriteSheet.drawCellAt(g, item == pauseMenuItem ? 39 : 38, (208 - itemWidth) >> 1, y, 0, 0, 0);
                        String text = labels[shownMenuLabels[item]];
                        if (!confirmMainMenu) {
                            // In the top menu only, item 2 shows labels[9] or labels[10] after its
                            // text, depending on soundOn.
                            if (item == 2) {
                                text = text + " ";
                                if (soundOn)
                                    text = text + labels[9];
                                else
                                    text = text + labels[10];
                            }
                        }
                        textFont.drawTextAligned(g, text, 208 >> 1, y + (itemHeight >> 1) - 1, 3);
                    }
                    y += 25;
                }

                screenDirty = false;
                processKey();
            } else {
                drawTextScreen(g, 31);
            }
            // Both the menu path and the screen path clear the bits of bestStreak from animFrame
            // and then zero it once per paint.
            if (bestStreak != 0) {
                animFrame &= ~bestStreak;
            }
            bestStreak = 0;
            return;
        }
        animTick++;
        processCheat();
        switch (nextScreen) {
            case 0:
                runLoadStep();
                drawLayers(g);
                break;

            case 2:
                drawLoadingScreen(g);
                // The logo screen ends when its animation is finished and at least 3000 ms have
                // passed. screenStartTime is reset so the title screen times its own 3000 ms.
                if (logoSprite.isFinished(0) && System.currentTimeMillis() - screenStartTime >= 3000L) {
                    screenStartTime = System.currentTimeMillis();
                    nextScreen = 3;
                    screenDirty = true;
                }
                break;

            case 3:
                drawTitleScreen(g);
                if (System.currentTimeMillis() - screenStartTime >= 3000L) {
                    nextScreen = 4;
                    screenDirty = true;
                }
                break;

            case 4:
                drawSoundPrompt(g);
                processOptionInput();
                break;

            case 6:
                paintProfileScreen(g);
                handleProfileKey();
                break;

            case 8:
                drawMainMenu(g, false);
                handleMenuKey();
                break;

            case 9:
                drawTrainingMenu(g, false);
                processMenuInput();
                break;

            case 11:
                drawDifficultyScreen(g, false);
                processActionInput();
                break;

            case 12:
                drawFrame(g, 3, nextScreen);
                // The first argument is the item count, the second is the level group (0 for
                // screens 12-15, 1 for 16-18), and the third is the type stored by leaveLevel.
                handleInput(3, 0, 0);
                break;

            case 13:
                drawFrame(g, 3, nextScreen);
                handleInput(3, 0, 1);
                break;

            case 14:
                drawFrame(g, 3, nextScreen);
                handleInput(3, 0, 2);
                break;

            case 15:
                drawFrame(g, 3, nextScreen);
                handleInput(3, 0, 3);
                break;

            case 16:
                paintConversation(g, nextScreen, 3);
                handleKeyAction(3, 1, 1);
                break;

            case 17:
                drawFrame(g, 3, nextScreen);
                handleInput(3, 1, 2);
                break;

            case 18:
                drawFrame(g, 3, nextScreen);
                handleInput(3, 1, 3);
                break;

            case 19:
                paintHangman(g, 3, nextScreen);
                processAction();
                break;

            case 20:
                paintFrame(g, 2, nextScreen);
                handleChoiceKey(3, 2, 1);
                break;

            case 21:
                paintDrawGame(g, 2, nextScreen);
                handleDrawGameKey();
                break;

            case 22:
                paintFrame(g, 2, nextScreen);
                handleChoiceKey(4, 2, 3);
                break;

            case 23:
                challengeMode = true;
                drawTitle(g);
                handleFireKey();
                break;

            case 24:
                if (challengeMode) {
                    paintTally(g);
                    handleResultsKey();
                    break;
                }
                paintResults(g);
                updateSummary();
                break;

            case 25:
                paintStatisticsScreen(g);
                handleStatisticsKey();
                break;

            case 27:
                drawExitConfirm(g, 0);
                handleExitConfirmKey();
                break;

            case 29:
                drawCard(g);
                clearPendingAction();
                break;

            case 30:
                drawExitScreen(g);
                exitLevel();
                break;

            case 31:
                drawTextScreen(g, 31);
                break;

            case 32:
                drawTextScreen(g, 32);
                break;

            case 33: {
                // The key is handled before painting. When the promo is done, its title is dropped
                // and play moves to screen 8.
                boolean promoDone = IgpPromo.handleKey(pendingAction);
                IgpPromo.paint(g);
                if (promoDone) {
                    IgpPromo.title = null;
                    nextScreen = 8;
                    keyLocked = false;
                    needsInit = true;
                    screenDirty = true;
                }
                break;
            }

            default:
                break;
        }

        paintDialog(g);
        if (bestStreak != 0) {
            animFrame &= ~bestStreak;
        }
        bestStreak = 0;
        drawCode(g);
        clearPressedKey();
    }

    public static int cursorY2;

    public static int selectedIndex2;


    public static final void processCheat() {
        // On screen 8 the keys 12, 2, 4, 8 followed by 10 or 2 turn a cheat mode on; 4 turns it off again.
        if (nextScreen == 8) {
            // A key that matches no step leaves cheatStep as it is, so wrong keys in between do
            // not restart the sequence.
            if (pendingAction == 12 && cheatStep == 0) {
                cheatStep = 1;
            }
            if (pendingAction == 2 && cheatStep == 1) {
                cheatStep = 2;
            }
            if (pendingAction == 4 && cheatStep == 2) {
                cheatStep = 3;
            }
            if (pendingAction == 8 && cheatStep == 3) {
                cheatStep = 4;
            }
            if (pendingAction == 10 && cheatStep == 4) {
                cheatOn = true;
                cheatStep = 5;
                cheatStep = 0;
                System.out.println("now cheat mode");
                return;
            }
            if (pendingAction == 2 && cheatStep == 4) {
                cheatOn = true;
                cheatBoost = true;
                cheatStep = 0;
                System.out.println("another cheat mode");
                return;
            }
            if (pendingAction == 4 && cheatStep == 4 && cheatOn) {
                cheatOn = false;
                cheatBoost = false;
                cheatStep = 0;
                System.out.println("cancel cheat mode");
                return;
            }
            return;
        }
        if (cheatOn && nextScreen == 11) {
            // lastKey must be a valid inventory index here.
            if (pendingAction == 12) inventory[lastKey] = 3;
            return;
        }
        // Everything below runs only on play screens 12 to 22 with cheat mode on.
        if (nextScreen < 12 || nextScreen > 22) return;

        if (!cheatOn) return;

        // Key 12 arms a second key and is consumed so the screen's own handler never sees it.
        if (pendingAction == 12  && actionStep == 0) {
            actionStep = 1;
            pendingAction = -1;
        } else if ((actionStep == 1)) {

            // Second key: 12 gives step 2 and 11 gives step 3; 10 freezes the clock and 8 restores
            // it; digits 1 to 6 give steps 10 to 15, but only while the clock is not frozen.
            if(pendingAction == 12) {
                actionStep = 2;

            } else if (pendingAction == 11) {
                actionStep = 3;

            } else if (pendingAction == 10) {
                clockFrozen = true;
                frozenElapsed = elapsedMillis;
                actionStep = 0;
            } else if( pendingAction == 8) {
                clockFrozen = false;
                elapsedMillis = frozenElapsed;
                actionStep = 0;
            } else if ((pendingAction >= 1) && (pendingAction <= 6) && (clockFrozen == false)) {
                actionStep = 0xA + (pendingAction - 1);
            }
            pendingAction = -1;
        }

        // While frozen, elapsedMillis is forced to 0 on every call.
        if(clockFrozen == true)
            elapsedMillis = 0;

        if (actionStep > 8)
            cheatBoost = false;


        switch (nextScreen) {

            case 12:
            case 13:
            case 14:
            case 15:
            case 17:
            case 18:
                if (actionStep == 2) {
                    if (isScrolling) {
                        pickedOrder[pickedCount] = correctOrder[(pickedCount + 1) % 3];
                    } else {
                        selectedIndex = (correctIndex + 1) % 3;
                    }
                    // Queues action 17 so the normal confirm handling runs on the answer just set.
                    pendingAction = 17;
                    actionStep = 0;

                    screenDirty = true;
                    needsRedraw = true;

                    return;

                } else if (actionStep == 3) {
                    if (isScrolling) {
                        pickedOrder[pickedCount] = correctOrder[pickedCount];
                    } else {
                        selectedIndex = correctIndex;
                    }
                    pendingAction = 17;
                    actionStep = 0;
                    screenDirty = true;
                    needsRedraw = true;
                    actionStep = 0;

                    return;
                } else if (actionStep > 8) {
                    // Digit d gives (d - 1) * 6 correct out of 30, e.g. 1 gives 0 and 6 gives 30.
                    correctCount = (actionStep - 10) * 6;
                    wrongCount = 30 - correctCount;
                    // Sets 60000 ms in either mode, the value at which paintDrawGame ends the timed
                    // phase.
                    elapsedMillis = ((challengeMode) ? 60 : 60) * 1000;
                    actionStep = 0;
                }
                break;

            case 16:

                if (actionStep == 2) {
                    return;
                } else if (actionStep == 3) {
                    return;
                } else if (actionStep > 8) {
                    keyLocked = true;
                    // Digits 4 to 6 (steps 13 to 15) pick ending 1; digits 1 to 3 pick ending 2.
                    if (actionStep >= 0xD)
                        lineEnding = 1;
                    else
                        lineEnding = 2;

                    actionStep = 0;

                    pendingAction = 17;
                    actionStep = 0;
                }
                break;
            case 19:
                if (actionStep == 2) {
                    resultShown = true;
                    resultTimer = 3;
                    puzzleWon = false;
                    actionStep = 0;

                } else if (actionStep == 3) {
                    resultShown = true;
                    resultTimer = 3;
                    puzzleWon = true;
                    actionStep = 0;

                } else if (actionStep > 8) {
                    // Digit d gives 20 * (d - 1) / 5 correct out of 20, e.g. 6 gives 20 and 2
                    // gives 4.
                    correctCount = 20 * (actionStep - 10) / 5;
                    wrongCount = 20 - correctCount;
                    endGame(GAME_MODE_HANGMAN);
                    actionStep = 0;
                }
                break;
            case 20:
            case 22:
                if (actionStep == 2) {
                    selectedIndex = 1 - correctIndex;
                    ++wrongCount;
                    answerLocked = true;
                    actionStep = 0;
                } else if (actionStep == 3) {
                    selectedIndex = correctIndex;
                    ++correctCount;
                    lastAnswerCorrect = true;
                    answerLocked = true;
                    actionStep = 0;

                } else if (actionStep > 8) {
                    correctCount = (actionStep - 10) * 6;
                    wrongCount = 30 - correctCount;
                    elapsedMillis = ((challengeMode) ? 60 : 60) * 1000;
                    pendingAction = -1;
                    actionStep = 0;
                }
                break;
            case 21:
                if (actionStep == 2) {
                    answerCorrect = false;
                    answerWrong = true;
                    resultTimer = 0;
                    actionStep = 0;
                } else if (actionStep == 3) {
                    resultShown = true;
                    answerCorrect = true;
                    answerWrong = false;
                    actionStep = 0;
                } else if (actionStep > 8) {
                    // Digit d gives (d - 1) * 4 correct out of 20.
                    correctCount = (actionStep - 10) * 4;
                    wrongCount = 20 - correctCount;
                    questionNumber = 11;
                    endGame(-1);
                    actionStep = 0;
                    pendingAction = -1;
                }
                break;
            default:
                break;
        }
    }



    public final void run() {
        // While hidden, the loop only re-queues itself and never paints, so it picks up again once
        // showNotify clears hidden.
        if (hidden) {
            Display.getDisplay(GloftENTR.midlet).callSerially(this);

            return;
        }
        if (!promosInitialized) {
            IgpPromo.initPromos();
            promosInitialized = true;

        }
        if (!finished) {
            // Waits until the deadline set by the previous frame, then sets the next one 80 ms
            // ahead, so frames run at most about 12.5 times a second.
            do
                Thread.yield();
            while (System.currentTimeMillis() < frameDeadline);
            frameDeadline = System.currentTimeMillis() + 80L;
            autoPlayStart = System.currentTimeMillis();
            try {
                // Any pending promo URL ends the loop; the next call of run then destroys the
                // MIDlet.
                if (IgpPromo.pendingUrl != null) {
                    finished = true;
                }

                // keyBlock counts down one per frame, so a block of n lasts about n * 80 ms.
                if (keyBlock > 0) {
                    keyBlock--;
                }
                // Exceptions from painting are swallowed so that the callSerially below still runs
                // and the loop never stops.
                repaint();
            } catch (final Exception e) {
            }
            Display.getDisplay(GloftENTR.midlet).callSerially(this);
            return;
        }
        GloftENTR.midlet.destroyApp(true);
    }


    public final void hideNotify() {

        // Repeated hide events are ignored, so resumeTrack still holds the track that was
        // playing before the first hide.
        if (hidden == true) return;

        pauseStartTime = System.currentTimeMillis();
        pendingAction = -1;

        // The playing track has to be read before stopTrack, or it would always be recorded as -1
        // and never resumed.
        if ((!isTrackPlaying(currentTrack))) {
            resumeTrack = -1;

        } else {
            resumeTrack = currentTrack;
        }

        stopTrack();
        System.gc();
        Thread.yield();
        // hidden is set last, after sound is stopped and memory is reclaimed.
        hidden = true;

    }


    public final void showNotify() {
        // Timing is reset even when not hidden; with frameDeadline set to now, the next frame runs
        // without waiting.
        screenStartTime = System.currentTimeMillis();
        pauseStartTime = lastPaintTime;
        frameDeadline = screenStartTime;
        if (hidden == false) return;

        if (nextScreen == 4) {
            soundPromptChoice = 0;
        }

        confirmChoice = 1;

        screenDirty = true;
        needsRedraw = true;
        clearRequested = true;
        isBoardEmpty = true;
        isTutorialShown = true;


        // Play screens 12 to 22 come back in a paused state; pauseMenuItem ends up 1 when confirmMainMenu or
        // confirmQuit is set, and 0 otherwise.
        if ((nextScreen >= 12) && (nextScreen <= 22) && (!timeUpShown)) {
            pauseMenuOpen = true;
            if ((confirmMainMenu) || (confirmQuit)) {
                pauseMenuItem = 1;

            }
            if ((!confirmMainMenu) && (!confirmQuit)) {
                pauseMenuItem = 0;
            }
            endTime = 1;
            warning55Pending = true;
            warning50Pending = true;
        }

        // Music resumes only if something was playing at hide time and the play screen did not
        // come back paused.
        if (pauseMenuOpen == false && resumeTrack != -1) {
            playTrack(resumeTrack);
        }
        System.gc();
        Thread.yield();
        pendingAction = -1;
        blockKeys(5);

        // Cleared only after the restore is done, so run stays idle until now.
        hidden = false;
    }


    /**
     * Data layout after a 4-byte skip: unsigned shorts for width, height, cell size and cell
     * count, then one signed (dx, dy) byte pair per cell, then one mask byte per cell.
     */
    public static final void loadChapterArt(int binIndex) {
        cellTotal = 0;

        cellIndex = 0;
        // The 208x74 buffer is created once and reused; releaseResources drops it, so it is
        // rebuilt on the next load.
        if (pictureImage == null) {
            pictureImage = Image.createImage(208, 74);
            pictureGraphics = pictureImage.getGraphics();
        }
        int offset = 4;

        loadResource(new StringBuffer().append("/DrawWinBin").append(binIndex).toString());
        byte data[] = getEntryData(chapterId);
        releaseImages();

        int imageWidth = readShort(data, offset);
        // Centres the image in the 208x74 buffer, e.g. width 120 gives imageX 104 - 60 = 44.
        imageX = 104 - (imageWidth >> 1);
        offset += 2;

        int imageHeight = readShort(data, offset);
        imageY = 37 - (imageHeight >> 1);
        offset += 2;

        revealCellSize = readShort(data, offset);
        offset += 2;
        cellTotal = readShort(data, offset);
        offset += 2;

        cellPositions = new int[cellTotal * 2];
        cellMasks = new int[cellTotal];

        int index = 0;
        for (int i = 0; i < cellTotal; ++i) {
            // Offsets are in cells from the image centre and snapped to the cell grid. Example:
            // width 120, cell size 10, dx -2 gives (6 - 2) * 10 + 44 = 84. Data bytes are signed,
            // so offsets may be negative.
            cellPositions[index++] =
                    ((imageWidth >> 1) / revealCellSize + data[offset++]) * revealCellSize + imageX;

            cellPositions[index++] =
                    ((imageHeight >> 1) / revealCellSize + data[offset++]) * revealCellSize + imageY;
        }

        int maskIndex = 0;
        for (int i = 0; i < cellTotal; ++i) {
            // Mask bytes are kept sign-extended; drawBox only ever reads them through & 0xF.
            cellMasks[maskIndex++] = data[offset++];
        }
    }


    /**
     * Reveals the picture one cell at a time into pictureImage. The buffer is not cleared here, so
     * cells already drawn stay visible; paintDrawGame whitens it for each new question.
     */
    public static final void drawBox(Graphics g, int x, int y, int cellDelay) {
        // Once the answer is right, the whole image is drawn unclipped.
        if (answerCorrect) {
            pictureGraphics.setClip(0, 0, 208, 74);
            bgSprite.drawCellAt(pictureGraphics, frameInChapter, imageX, imageY, 0, 0, 0);


            g.drawImage(pictureImage, x, y, 0x14);
            return;
        }
        // The index moves on every cellDelay frames, because cellTicks is set back to 0 and then
        // counted up again below. Both the reveal and the count stop while input is open or once
        // isGameWon is set.
        if ((cellTicks == cellDelay) && (!(inputActive | isGameWon)))

        {
            ++cellIndex;
            cellTicks = 0;

        }
        // After the last cell, isStageClear is set and the last cell is drawn again on each frame.
        // cellTotal must be at least 1, or the index becomes -1.
        if (cellIndex >= cellTotal) {
            isStageClear = true;
            cellIndex = (cellTotal - 1);
        }

        int cellPos = 2 * cellIndex;

        int cellX = cellPositions[cellPos];
        int cellY = cellPositions[(cellPos + 1)];
        // Low nibble is width in cells and high nibble is height, e.g. mask 0x23 with cell size 10
        // gives a 30x20 cell.
        int cellWidth = (revealCellSize * (cellMasks[cellIndex] & 0xF));
        int cellHeight = (revealCellSize * (cellMasks[cellIndex] >> 4 & 0xF));
        // The clip starts one pixel above and left of the cell, so the cell's top and left edges
        // are drawn too.
        pictureGraphics.setClip(cellX - 1, cellY - 1, cellWidth + 1, cellHeight + 1);
        bgSprite.drawCellAt(pictureGraphics, frameInChapter, imageX, imageY, 0, 0, 0);
        g.drawImage(pictureImage, x, y, 0x14);
        // Frame 3 of the sheet is drawn at the bottom-left corner of the current cell.
        spriteSheet.drawCellAt(g, 3, cellX + 1 + x, cellY + 1 + y + cellHeight, 0, 0, 0);


        if (!(inputActive | isGameWon)) {
            ++cellTicks;

        }
    }


    /**
     * chapterId counts across all anim sprites laid end to end. Example: with 10 and 8 characters,
     * chapterId 13 gives the second sprite and frameInChapter 3. Returns null when no sprite
     * covers it.
     */
    public static final Sprite findChapterSprite() {
        Sprite sprite = null;

        if (null != animSprites) {
            int count = 0;
            frameInChapter = chapterId;
            for (int i = 0; i < animSprites.length; ++i) {
                if (chapterId < count + animSprites[i].getCharCount()) {
                    frameInChapter = (frameInChapter - count);
                    sprite = animSprites[i];
                    break;
                }

                count += animSprites[i].getCharCount();
            }

        }

        return sprite;
    }


    public static final void paintDrawGame(Graphics g, int subMode, int screen) {
        // Start of a round: sets up ten questions, puts counters[0] at -1 so the guess buffer is
        // wiped on first input, and draws the menu backdrop once.
        if (needsInit) {
            badgeOneUnlocked = false;
            badgeTwoUnlocked = false;
            cursor = 0;
            selectedIndex = 0;
            typedChar = ' ';
            counters[0] = -1;
            counters[1] = 0;
            resultTimer = 0;
            resultShown = false;
            clockPaused = false;
            answerShown = true;
            isStageClear = false;
            isGameWon = false;
            elapsedMillis = 0;
            startTime = System.currentTimeMillis();
            soundPending = true;
            screenDirty = true;
            needsInit = false;
            correctFlags = new boolean[27];
            for (int i = 0; i < correctFlags.length; ++i) {
                correctFlags[i] = true;
            }
            questionNumber = 0;
            g.setClip(0, 0, 208, 208);
            drawMenuScreen(g, 0);
        }
        // Starts the next question; questionNumber is the 1-based question number shown as "n/10".
        if (answerShown) {
            warning55Pending = true;
            warning50Pending = true;
            savedCursor = -1;
            roundOver = false;
            startTime = 0;
            resultTimer = 0;
            answerShown = false;
            answerLocked = false;
            selectedIndex = -1;
            inputActive = false;
            resultShown = false;
            isStageClear = false;
            isGameWon = false;
            // Eleven spaces: the guess holds at most 11 characters, and counters[0] is its length.
            guessChars = "           ".toCharArray();
            counters[0] = 0;
            // After ten questions the round ends. inventory[9] goes up at most one step per round:
            // from 1 with at least 5 correct, or from 2 with at least 8.
            if (++questionNumber > 10) {
                if ((correctCount >= 5) && (inventory[9] == 1)) {
                    ++inventory[9];
                    badgeOneUnlocked = true;
                } else if ((correctCount >= 8) && (inventory[9] == 2)) {
                    ++inventory[9];
                    badgeTwoUnlocked = true;
                }
                wrongCount = (10 - correctCount);
                compactScale = true;
                releasePictureBuffers();
                endGame(21);
                return;
            }
            pickRandomSlot(questionIndex);
            loadRowNames(questionIndex, offsetY);
            bgSprite = findChapterSprite();
            cacheAnimFrames(bgSprite, frameInChapter);
            loadChapterArt(difficulty);
            pictureGraphics.setClip(0, 0, 208, 74);
            pictureGraphics.setColor(COLOR_WHITE);
            pictureGraphics.fillRect(0, 0, 208, 74);
            answers[0] = lines[(sectionStart + chapterId)];
            soundPending = true;
            clockPaused = false;
            screenDirty = true;

            endTime = 1;
            cellIndex = 0;
            cellTicks = 0;
            // The timed phase starts at 50000 ms and ends past 60000, so once the picture is fully
            // shown the player has 10 s.
            elapsedMillis = 50000;


            for (int j = 0; j < correctFlags.length; ++j) {
                correctFlags[j] = true;
            }
        }

        if (isStageClear) {
            if (!roundOver) {
                long elapsed = System.currentTimeMillis();

                // endTime > 0 acts as a flag to rebase startTime on the first timed frame, so time
                // spent revealing cells is not counted.
                if (endTime > 0) {
                    startTime = System.currentTimeMillis();
                    endTime = 0;
                }
                // clockPaused stops the clock but still moves startTime, so no time builds up while
                // paused.
                if (!clockPaused) {
                    elapsedMillis += elapsed - startTime;

                }
                startTime = elapsed;
                if (60000 - elapsedMillis < 0)

                {
                    if (!isGameWon) {
                        screenDirty = true;
                    }
                    isGameWon = true;
                }
            }
            drawTimer(g, elapsedMillis, screen);
            if (timeUpShown) {
                return;
            }
        }
        if (screenDirty) {
            g.setClip(0, 0, 208, 208);
            drawMenuScreen(g, 0);
            textFont.setPalette(0);
            textFont.drawTextAligned(g, new StringBuffer().append(labels[75].toUpperCase()).append(questionNumber).append("/").append(10).toString(), 104, 195, 0x11);
            if ((inputActive) && (!isGameWon)) {
                drawKeyboard(g, true);
            }
            screenDirty = false;
        }
        g.setClip(0, 16, 208, 74);
        drawSprite(g, backgroundSprite, boardOffsetX, 0, 0, false);
        drawBox(g, 0, 16, 1);
        g.setClip(0, 0, 208, 208);
        if (inputActive) {
            hudPanel.drawCellAt(g, 5, 178, 70, 0, 0, 0);
            g.setColor(0);
            g.drawLine(37, 129, 171, 129);
            if (!isGameWon) {
                String guessText = String.valueOf(guessChars);
                // Only the first counters[0] characters count as typed; the first letter is shown
                // upper case and the rest lower case.
                guessText = guessText.substring(0, counters[0]).trim();
                if (guessText.length() > 0) {
                    guessText = new StringBuffer().append(guessText.substring(0, 1).toUpperCase()).append(guessText.substring(1, guessText.length()).toLowerCase()).toString();
                }
                if ((counters[0] > -1) && (!answerLocked) && (resultTimer == 0)) {
                    // counters[1] cycles 0..6, so the caret is white, and so hidden, for 2 of
                    // every 7 frames.
                    if (counters[1] < 2) {
                        g.setColor(COLOR_WHITE);
                    }
                    int xPos = 104 + (digitSprite.getStringWidth(guessText) >> 1);
                    g.drawLine(xPos, 127 - digitSprite.getHeight(), xPos, 128);
                }
                digitSprite.drawTextAligned(g, guessText, 104 - (digitSprite.getStringWidth(guessText) >> 1), 127 - digitSprite.getHeight(), 0x4);
            }
            if ((answerCorrect) || (answerWrong)) {
                g.setClip(0, 188, 208, 20);
                drawSprite(g, null, 0, 0, 0, true);
                g.setClip(0, 0, 208, 208);
                drawPageIcons(g, -1, 1);
                textFont.setPalette(0);
                textFont.drawTextAligned(g, new StringBuffer().append(labels[75].toUpperCase()).append(questionNumber).append("/").append(10).toString(), 104, 195, 0x11);
            } else if ((guessNotEmpty) && (counters[0] > 0)) {
                drawPageIcons(g, 0, 13);
            } else {
                drawPageIcons(g, -1, 1);
            }
            if (!isGameWon) {
                drawKeyboard(g, false);

            }
        } else {
            if (!isGameWon) {
                textFont.setPalette(0);
                if (animTick % 4 == 0) {
                    textFont.setPalette(1);
                }
                textFont.drawTextAligned(g, labels[71].toUpperCase(), 104, 128, 0x11);
                textFont.drawTextAligned(g, labels[72].toUpperCase(), 104, 140, 0x11);
                hudPanel.drawCellAt(g, 3, 186, 70, 0, 0, 0);
            }
            if (isGameWon) {
                drawPageIcons(g, -1, 1);
            } else {
                drawPageIcons(g, -1, 1);
            }
        }
        if (!isGameWon && !answerCorrect) {
            if (answerWrong) {
                spriteSheet.drawAndAdvance(5, g, 104 - (spriteSheet.getGlyphAdvance(15) / 2), 94, true);
                // soundPending makes the sound play once per result rather than on every frame.
                if (soundPending) {
                    playTrack(7);

                    soundPending = false;

                }
                ++resultTimer;
                // A wrong answer is shown for 6 frames, then input closes with an empty guess so
                // the player can try again.
                if (resultTimer > 5) {
                    soundPending = true;
                    answerCorrect = false;
                    answerWrong = false;
                    inputActive = false;
                    resultShown = false;
                    screenDirty = true;
                    guessChars = "           ".toCharArray();
                    counters[0] = 0;
                    spriteSheet.resetFrame(5);
                    roundOver = false;
                    resultTimer = 0;
                    answerLocked = false;
                    warning55Pending = true;
                    warning50Pending = true;
                }
            }
        } else {
            // A right answer is shown for 20 frames before answerShown moves on to the next
            // question.
            if (resultTimer < 20) {
                ++resultTimer;
            } else if (answerCorrect) {
                answerCorrect = false;
                answerWrong = false;
                inputActive = false;
                answerShown = true;
            }

            // Reaching here without resultShown means the time ran out, so labels[20] is shown and
            // the question closes.
            if (!resultShown) {
                drawLabelBox(false, labels[20]);
                isGameWon = true;
            } else if (answerCorrect) {
                spriteSheet.drawAndAdvance(4, g, 139, 96, true);
                if (soundPending) {
                    playTrack(8);
                    soundPending = false;
                }
            }
        }


        if (counters[1] < 6) {
            ++counters[1];
            return;
        }
        counters[1] = 0;
    }


    /**
     * Applies one queued key per call; pendingAction is always set back to -1 at the end so each
     * key acts only once.
     */
    public static final void handleDrawGameKey() {
        switch (pendingAction) {
            case 3:
            case 13:
                if (inputActive) {
                    processAction();
                }
                break;
            case 5:
            case 15:
                if (inputActive) {
                    processAction();
                }
                break;
            case 6:
            case 17:
                // Confirm either closes a finished question, opens input (and stops the clock if
                // the picture is fully shown), or types the selected character.
                if ((!inputActive) || (answerCorrect | answerWrong)) {
                    if ((answerCorrect) || (isGameWon)) {

                        answerCorrect = false;
                        answerWrong = false;
                        isStageClear = false;
                        isGameWon = false;
                        inputActive = false;
                        answerShown = true;
                        resultShown = false;
                    } else if (isGameWon) {
                        answerCorrect = false;
                        answerWrong = false;
                        isStageClear = false;
                        isGameWon = false;
                        inputActive = false;
                        answerShown = true;
                        resultShown = false;
                    } else if (!isGameWon) {
                        if (isStageClear) {
                            if (!roundOver) {
                                endTime = System.currentTimeMillis();
                                roundOver = true;
                            }
                        }
                        stopTrack();
                        inputActive = true;
                        // counters[0] is -1 only straight after round setup; the buffer is wiped
                        // then.
                        if (counters[0] == -1) {
                            for (int i = 0; i < guessChars.length; ++i) {
                                guessChars[i] = ' ';
                            }


                            counters[0] = 0;
                        }
                        screenDirty = true;
                        lastKey = pendingAction;
                    }
                } else {
                    playTrack(15);
                    // cursor must stay within the length of this character table.
                    typedChar = "ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/?123456789\u3021_*#-       abcdefghijklmnopqrstuvwxyz".charAt(cursor);

                    screenDirty = true;
                    // At full length the count goes back to the last slot, so more typing keeps
                    // overwriting the 11th character.
                    if (counters[0] >= guessChars.length) {
                        counters[0] = (guessChars.length - 1);
                    }
                    guessChars[counters[0]] = typedChar;
                    ++counters[0];
                    answerLocked = true;
                    resultTimer = 0;
                    guessNotEmpty = true;
                }
                break;

            case 7:
            case 16:
                if (inputActive) {
                    if (resultShown) {
                        break;
                    }
                    processAction();
                }
                break;
            case 9:
            case 14:
                if (inputActive) {
                    processAction();
                }
                break;
            case 18:
                if ((answerCorrect) || (answerWrong) || (isGameWon)) {

                    pendingAction = -1;
                } else if ((inputActive) && (guessNotEmpty)) {
                    String answer = String.valueOf(guessChars);
                    answer = answer.substring(0, counters[0]).trim();

                    answer = answer.toLowerCase();

                    // Answers are compared trimmed and case-insensitively.
                    String correctAnswer = answers[0].trim().toLowerCase();

                    if (answer.equals(correctAnswer)) {
                        resultShown = true;
                        answerCorrect = true;
                        answerWrong = false;
                        ++correctCount;
                    } else {
                        answerCorrect = false;
                        answerWrong = true;
                        guessNotEmpty = false;
                        resultTimer = 0;
                    }
                }
                break;
            case 19:
                if ((inputActive) && (guessNotEmpty) && (!resultShown)) {
                    if (counters[0] > 0) {
                        playTrack(16);
                        // The text is always read as substring(0, counters[0]), so lowering the
                        // count alone drops the last character.
                        guessChars[counters[0] - 1] = ' ';
                        --counters[0];
                    }
                    if (counters[0] <= 0) {
                        counters[0] = 0;
                        guessNotEmpty = false;
                    }
                    screenDirty = true;
                    lastKey = pendingAction;
                } else if ((inputActive) && (!resultShown)) {
                    resultTimer = 0;
                    inputActive = false;
                    screenDirty = true;
                    lastKey = pendingAction;
                    roundOver = false;
                    answerLocked = false;
                    warning55Pending = true;
                    warning50Pending = true;
                } else {
                    // Outside input, this key opens the pause menu through leaveLevel.
                    savedCursor = cursor;
                    leaveLevel(true, 0, 0);
                    warning55Pending = true;
                    warning50Pending = true;
                    screenDirty = true;
                }
                break;
            case 20:
                if ((inputActive) && (guessNotEmpty) && (!resultShown)) {
                    if (counters[0] > 0) {
                        playTrack(16);
                        guessChars[counters[0] - 1] = ' ';
                        --counters[0];
                    }

                    if (counters[0] <= 0) {
                        counters[0] = 0;
                        guessNotEmpty = false;
                    }

                    screenDirty = true;
                    lastKey = pendingAction;
                }
                break;
            default:
                break;
        }
        pendingAction = -1;
    }


    /**
     * Drops sprite and buffer references so they can be collected; clearGc also runs the collector
     * right away.
     */
    public static final void releaseResources(boolean clearGc) {
        bgSprite = null;


        if (null != animSprites) {
            for (int i = 0; i < animSprites.length; ++i) {
                animSprites[i] = null;
            }

            animSprites = null;
        }
        spriteSheet = null;
        iconSet = null;
        backgroundSprite = null;
        pictureImage = null;
        unloadScreen(2);
        unloadScreen(5);
        if (clearGc) {
            System.gc();
            Thread.yield();
        }
    }

    private static Sprite extraSprite;

    public static int stageCounter;

    
    public static final void drawLabelBox(final boolean enabled, final String label) {
        GameCanvas.textFont.setPalette(0);
        GameCanvas.textFont.drawTextAligned(GameCanvas.screenGraphics, GameCanvas.answers[0].trim().toUpperCase(), 104, 122, 17);
        int textWidth;
        // The box is the label width plus 6, rounded up to an even number. Example: 41 px of text
        // gives 47 + 1 = 48.
        int boxWidth = (textWidth = GameCanvas.textFont.getTextWidth(label.toUpperCase()) + 6) + textWidth % 2;
        // Centred on the 208 px screen. Shift binds looser than minus, so this is (208 - boxWidth)
        // / 2.
        int boxX = 208 - boxWidth >> 1;
        // Narrow labels get a 100 px box at x 54, which is (208 - 100) / 2.
        if (boxWidth < 100) {
            boxX = 54;
            boxWidth = 100;
        }
        GameCanvas.screenGraphics.setColor(COLOR_ERROR_RED);
        GameCanvas.screenGraphics.fillRect(boxX, 140, boxWidth, 17);
        GameCanvas.textFont.drawTextAligned(GameCanvas.screenGraphics, label.toUpperCase(), 104, 144, 5);
        GameCanvas.textFont.setPalette(0);
        // The prompt uses palette 1 on every tenth frame only.
        if (GameCanvas.animTick % 10 == 0) {
            GameCanvas.textFont.setPalette(1);
        }
        GameCanvas.textFont.drawTextAligned(GameCanvas.screenGraphics, GameCanvas.labels[158].toUpperCase(), 104, 172, 3);
    }

    
    /**
     * True when the upper-cased answer holds the letter for this key index; index 0 is 'A' (65).
     */
    public static final boolean hasLetter(final int index) {
        for (int i = 0; i < GameCanvas.answers[0].length(); ++i) {
            if (GameCanvas.answers[0].toUpperCase().charAt(i) - 65 == index) {
                return true;
            }
        }
        return false;
    }

    
    /**
     * Draws the letter-guessing puzzle for screen 19; any other screen only sets answerShown on its
     * first frame. answers[0] is the answer. Line 1 is shown above it, and line 2 replaces it
     * after four misses.
     */
    public static final void paintHangman(final Graphics graphics, final int subMode, final int screen) {
        if (GameCanvas.needsInit) {
            if (screen == GAME_MODE_HANGMAN) {
                GameCanvas.badgeOneUnlocked = false;
                GameCanvas.badgeTwoUnlocked = false;
                GameCanvas.tickerOffset = 0;
                GameCanvas.canAct = true;
                GameCanvas.resultShown = false;
                GameCanvas.puzzleWon = false;
                GameCanvas.cursor = 0;
                GameCanvas.selectedIndex = 0;
                GameCanvas.missCount = 0;
                GameCanvas.resultTimer = 0;
                pickRandomSlot(GameCanvas.questionIndex);
                loadRowNames(GameCanvas.questionIndex, GameCanvas.offsetY);
                for (int i = 0; i < 3; ++i) {
                    GameCanvas.answers[i] = GameCanvas.lines[GameCanvas.clueStart + i];
                }
                GameCanvas.revealedLetters = new boolean[GameCanvas.answers[0].length()];
                for (int j = 0; j < GameCanvas.revealedLetters.length; ++j) {
                    // Spaces start revealed, so only letters need guessing and the solved check
                    // passes over spaces.
                    if (GameCanvas.answers[0].charAt(j) == ' ') {
                        GameCanvas.revealedLetters[j] = true;
                    }
                    else {
                        GameCanvas.revealedLetters[j] = false;
                    }
                }
                // One flag per key. There are 27 entries, although only indices 0-25 are
                // selectable.
                GameCanvas.correctFlags = new boolean[27];
                for (int k = 0; k < GameCanvas.correctFlags.length; ++k) {
                    GameCanvas.correctFlags[k] = true;
                }
            }
            else {
                GameCanvas.answerShown = true;
            }
            GameCanvas.needsInit = false;
            GameCanvas.screenDirty = true;
            GameCanvas.hangmanSprite.resetFrame(0);
            GameCanvas.hangmanSprite.resetFrame(1);
        }
        if (GameCanvas.screenDirty) {
            drawMenuScreen(graphics, -1);
            if (!GameCanvas.resultShown) {
                GameCanvas.hangmanSprite.drawCellAt(graphics, GameCanvas.missCount, 71, 19, 0, 0, 0);
            }
            if (!GameCanvas.resultShown) {
                drawKeyboard(graphics, true);
            }
            GameCanvas.screenDirty = false;
        }
        if (screen == GAME_MODE_HANGMAN) {
            // after four misses the hint switches to the third line
            int line = 1;
            if (GameCanvas.missCount >= 4) {
                line = 2;
            }
            final String hintText = GameCanvas.answers[line].toUpperCase();
            GameCanvas.textFont.measureText(hintText);
            final int textWidth = Sprite.textWidth;
            // Short text is drawn centred. After four misses, or when the text is 208 px or wider,
            // it scrolls instead.
            if (GameCanvas.missCount < 4 && textWidth < 208) {
                if (GameCanvas.soundPending && !GameCanvas.resultShown) {
                    playTrack(14);
                    GameCanvas.soundPending = false;
                }
                GameCanvas.textFont.drawTextAligned(graphics, hintText, 104 - GameCanvas.textFont.getStringWidth(GameCanvas.lines[GameCanvas.clueStart + 1].toUpperCase()) / 2, 91, 4);
            }
            else {
                // hint too wide: scroll it from right to left
                graphics.setClip(0, 86, 208, 20);
                drawSprite(graphics, GameCanvas.backgroundSprite, GameCanvas.boardOffsetX, 0, 0, false);
                final int scrollWidth = GameCanvas.textFont.getTextWidth(GameCanvas.answers[2].toUpperCase());
                // The text moves 3 px left per frame from the right edge. The offset restarts once
                // x plus the third line's width drops below 0.
                final int x = 208 - GameCanvas.tickerOffset++ * 3;
                if (!GameCanvas.resultShown) {
                    GameCanvas.textFont.drawTextAligned(graphics, hintText, x, 91, 4);
                }
                if (x + scrollWidth < 0) {
                    GameCanvas.tickerOffset = 0;
                }
            }
            graphics.setClip(0, 0, 208, 208);
            // A previousKey of -1 is read as key 0. When the last pressed key missed, the body
            // cell for the new miss count is drawn, and hintShown stops it being drawn again.
            if (!GameCanvas.correctFlags[(GameCanvas.previousKey == -1) ? 0 : GameCanvas.previousKey] && !GameCanvas.hintShown) {
                GameCanvas.hangmanSprite.drawCellAt(graphics, GameCanvas.missCount, 71, 19, 0, 0, 0);
                GameCanvas.hintShown = true;
            }
            if (!GameCanvas.resultShown) {
                GameCanvas.textFont.drawTextAligned(graphics, GameCanvas.labels[75].toUpperCase() + (GameCanvas.correctCount + GameCanvas.wrongCount + 1) + "/" + 20, 104, 196, 17);
            }
            graphics.setColor(0);
            int row = 0;
            int column = 0;
            // Slots are 16 px apart and are placed from the full line length, ignoring any
            // wrapping. Example: a 9-character line gives 104 - 64 - 16 = 24, so the first slot
            // starts at x 40.
            final int startX = 104 - (GameCanvas.answers[0].length() - 1) * 16 / 2 - 16;
            // After the puzzle ends, the full answer stays on screen for 20 more frames before the
            // result text appears.
            if (!GameCanvas.resultShown || GameCanvas.resultTimer < 20) {
                for (int pos = 0; pos < GameCanvas.answers[0].length(); ++pos) {
                    if (GameCanvas.answers[0].charAt(pos) != ' ') {
                        // Underline for one letter cell, 14 px wide on a 16 px pitch. Rows are 14
                        // px apart (12 plus 2).
                        graphics.drawLine(startX + 16 + column * 16, 128 + (row + 1) * 12 + row * 2 - 6, startX + 16 + (column + 1) * 16 - 2, 128 + (row + 1) * 12 + row * 2 - 6);
                        if (GameCanvas.revealedLetters[pos] || GameCanvas.resultShown) {
                            String letter = String.valueOf(GameCanvas.answers[0].charAt(pos));
                            int yOffset = 0;
                            // Only the first letter is forced to upper case; the rest keep the
                            // case of the answer line.
                            if (pos == 0) {
                                letter = letter.toUpperCase();
                            }
                            GameCanvas.digitSprite.drawTextAligned(graphics, letter, 2 + startX + 16 + column * 16 + 5, 130 + row * 12 + row * 2 - 11 - yOffset, 1);
                        }
                    }
                    // wrap to the next row when the following word would not fit
                    else if (column + (((GameCanvas.answers[0].indexOf(32, pos + 1) == -1) ? GameCanvas.answers[0].length() : GameCanvas.answers[0].indexOf(32, pos + 1)) - (pos + 1)) > 9) {
                        ++row;
                        column = -1;
                    }
                    ++column;
                }
                drawKeyboard(graphics, false);
            }
            drawPageIcons(graphics, -1, 1);
            if (GameCanvas.resultShown) {
                graphics.setClip(0, 14, 208, 72);
                drawSprite(graphics, GameCanvas.backgroundSprite, GameCanvas.boardOffsetX, 0, 0, false);
                if (GameCanvas.puzzleWon) {
                    if (GameCanvas.soundPending) {
                        playTrack(13);
                        GameCanvas.soundPending = false;
                    }
                    GameCanvas.hangmanSprite.drawAndAdvance(1, graphics, 71, 19, false);
                }
                else {
                    if (GameCanvas.soundPending) {
                        playTrack(12);
                        GameCanvas.soundPending = false;
                    }
                    GameCanvas.hangmanSprite.drawAndAdvance(0, graphics, 71, 19, true);
                }
                // resultTimer counts the 20-frame pause before the result and the prompt appear.
                // processAction waits for the same count.
                if (GameCanvas.resultTimer < 20) {
                    ++GameCanvas.resultTimer;
                }
                else {
                    graphics.setClip(0, 139, 208, 82);
                    drawSprite(graphics, GameCanvas.backgroundSprite, GameCanvas.boardOffsetX, 0, 0, false);
                    GameCanvas.textFont.setPalette(0);
                    if (GameCanvas.puzzleWon) {
                        GameCanvas.textFont.drawTextAligned(graphics, GameCanvas.labels[98].toUpperCase(), 104, 173, 17);
                    }
                    else {
                        GameCanvas.textFont.drawTextAligned(graphics, GameCanvas.labels[99].toUpperCase(), 104, 173, 17);
                    }
                    // The prompt blinks, using palette 1 on four frames of every five.
                    if (GameCanvas.animTick % 5 != 0) {
                        GameCanvas.textFont.setPalette(1);
                    }
                    GameCanvas.textFont.drawTextAligned(graphics, GameCanvas.labels[158].toUpperCase(), 104, 208, 17);
                    GameCanvas.textFont.setPalette(0);
                    drawPageIcons(graphics, -1, 1);
                }
            }
        }
    }

    
    /**
     * Draws the 26 letter keys as three rows of 9. The last row is shifted 10 px right and is one
     * key short. The key index is j + i * 9, and that index is also the label cell. With drawAll
     * false, only the selected key and previousKey are repainted.
     */
    public static final void drawKeyboard(final Graphics graphics, final boolean drawAll) {
        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < 9; ++j) {
                int offsetX = 13;
                if (i == 2) {
                    offsetX += 10;
                    if (j == 8) {
                        continue;
                    }
                }
                // A pending cursor position is taken here, before the first key is compared with
                // cursor.
                if (GameCanvas.savedCursor != -1) {
                    GameCanvas.cursor = GameCanvas.savedCursor;
                    GameCanvas.savedCursor = -1;
                }
                if (j + i * 9 == GameCanvas.cursor) {
                    int frame = 28;
                    // The selected key blinks: cell 29 on every sixth frame, 28 otherwise. Its
                    // background is drawn 1 px lower than on other keys.
                    if (GameCanvas.animTick % 6 == 0) {
                        frame = 29;
                    }
                    // x = 13 (+10 on the last row) + 37 + j * 15 - 7, so keys are 15 px apart and
                    // the first sits at x 43.
                    GameCanvas.bodySprite.drawCellAt(graphics, frame, offsetX + 37 + j * 15 - 6 - 1, 133 + (1 + i) * 14, 0, 0, 0);
                    GameCanvas.bodySprite.drawCellAt(graphics, j + i * 9, offsetX + 37 + j * 15 - 6 - 1, 132 + (1 + i) * 14, 0, 0, 0);
                }
                else {
                    // Partial redraw: besides the selected key, only the key the cursor just left
                    // is repainted.
                    if (!drawAll && j + i * 9 != GameCanvas.previousKey) {
                        continue;
                    }
                    // A used key whose letter is in the answer gets cell 29. A used key not in the
                    // answer gets cell 28 plus the cell-30 mark drawn below.
                    if (!GameCanvas.correctFlags[j + i * 9] && hasLetter(j + i * 9)) {
                        GameCanvas.bodySprite.drawCellAt(graphics, 29, offsetX + 37 + j * 15 - 6 - 1, 132 + (1 + i) * 14, 0, 0, 0);
                    }
                    else if (!GameCanvas.correctFlags[j + i * 9]) {
                        GameCanvas.bodySprite.drawCellAt(graphics, 28, offsetX + 37 + j * 15 - 6 - 1, 132 + (1 + i) * 14, 0, 0, 0);
                    }
                    else {
                        // The background under cell 28's bounds is repainted first, to erase a
                        // previous highlight before cell 27 is drawn. The caller's clip is saved
                        // and restored around this.
                        final int clipX = graphics.getClipX();
                        final int clipY = graphics.getClipY();
                        final int clipWidth = graphics.getClipWidth();
                        final int clipHeight = graphics.getClipHeight();
                        GameCanvas.bodySprite.computeGlyphBounds(GameCanvas.letterBounds, 28, offsetX + 37 + j * 15 - 6 - 1, 133 + (1 + i) * 14, 0);
                        graphics.setClip(GameCanvas.letterBounds[0], GameCanvas.letterBounds[1], GameCanvas.letterBounds[2] - GameCanvas.letterBounds[0], GameCanvas.letterBounds[3] - GameCanvas.letterBounds[1]);
                        drawSprite(graphics, GameCanvas.backgroundSprite, GameCanvas.boardOffsetX, 0, 0, false);
                        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                        GameCanvas.bodySprite.drawCellAt(graphics, 27, offsetX + 37 + j * 15 - 6 - 1, 132 + (1 + i) * 14, 0, 0, 0);
                    }
                    GameCanvas.bodySprite.drawCellAt(graphics, j + i * 9, offsetX + 37 + j * 15 - 6 - 1, 131 + (1 + i) * 14, 0, 0, 0);
                }
                if (!GameCanvas.correctFlags[j + i * 9] && !hasLetter(j + i * 9)) {
                    GameCanvas.bodySprite.drawCellAt(graphics, 30, offsetX + 37 + j * 15 - 6 - 1, 132 + (1 + i) * 14, 0, 0, 0);
                }
            }
        }
    }


    
    public static final void processAction() {
        switch (GameCanvas.pendingAction) {
            case 3:
            case 13: {
                int tries = 0;
                GameCanvas.previousKey = GameCanvas.cursor;
                do {
                    if (GameCanvas.cursor < 9) {
                        // Moving up from the top row wraps to the bottom row. That row holds only
                        // keys 18-25, so 26 is clamped to 25.
                        GameCanvas.cursor += 18;
                        if (GameCanvas.cursor == 26) {
                            GameCanvas.cursor = 25;
                        }
                    }
                    else {
                        GameCanvas.cursor -= 9;
                    }
                } while (!GameCanvas.correctFlags[GameCanvas.cursor] && ++tries != 3);
                if (!GameCanvas.correctFlags[GameCanvas.cursor]) {
                    GameCanvas.cursor = GameCanvas.previousKey;
                    break;
                }
                break;
            }
            case 7:
            case 16: {
                GameCanvas.previousKey = GameCanvas.cursor;
                do {
                    if (GameCanvas.cursor < 26) {
                        ++GameCanvas.cursor;
                    }
                    else {
                        GameCanvas.cursor = 0;
                    }
                } while (GameCanvas.cursor >= 26 || !GameCanvas.correctFlags[GameCanvas.cursor]);
                break;
            }
            case 5:
            case 15: {
                GameCanvas.previousKey = GameCanvas.cursor;
                do {
                    if (GameCanvas.cursor > 0) {
                        --GameCanvas.cursor;
                    }
                    else {
                        GameCanvas.cursor = 25;
                    }
                } while (!GameCanvas.correctFlags[GameCanvas.cursor]);
                break;
            }
            case 9:
            case 14: {
                int tries = 0;
                GameCanvas.previousKey = GameCanvas.cursor;
                do {
                    // Down steps one row of 9, modulo 27, so the bottom row wraps to the top: 20
                    // becomes 2, and 17 becomes 26, which is clamped to 25.
                    GameCanvas.cursor = (GameCanvas.cursor + 9) % 27;
                    if (GameCanvas.cursor == 26) {
                        GameCanvas.cursor = 25;
                    }
                } while (!GameCanvas.correctFlags[GameCanvas.cursor] && ++tries != 3);
                if (!GameCanvas.correctFlags[GameCanvas.cursor]) {
                    GameCanvas.cursor = GameCanvas.previousKey;
                    break;
                }
                break;
            }
            case 6:
            case 17: {
                if (GameCanvas.resultShown) {
                    // Once the puzzle is finished, fire is ignored until the 20-frame result delay
                    // counted in paintHangman has run out.
                    if (GameCanvas.resultTimer >= 20) {
                        GameCanvas.savedCursor = -1;
                        GameCanvas.screenDirty = true;
                        if (GameCanvas.puzzleWon) {
                            ++GameCanvas.correctCount;
                            GameCanvas.lastAnswerCorrect = true;
                        }
                        else {
                            ++GameCanvas.wrongCount;
                            GameCanvas.lastAnswerCorrect = false;
                        }
                        // A game is 20 puzzles. The counter in paintHangman shows correct + wrong + 1
                        // out of 20.
                        if (GameCanvas.correctCount + GameCanvas.wrongCount >= 20) {
                            // inventory[7] works as a stage. At 1 it earns the first award with
                            // 10 or more correct and moves to 2; at 2 it earns the second with 15
                            // or more. At most one stage advances per game.
                            if (GameCanvas.correctCount >= 10 && GameCanvas.inventory[7] == 1) {
                                ++GameCanvas.inventory[7];
                                GameCanvas.badgeOneUnlocked = true;
                            }
                            else if (GameCanvas.correctCount >= 15 && GameCanvas.inventory[7] == 2) {
                                ++GameCanvas.inventory[7];
                                GameCanvas.badgeTwoUnlocked = true;
                            }
                            GameCanvas.hasRecord = true;
                            endGame(GAME_MODE_HANGMAN);
                            return;
                        }
                        GameCanvas.soundPending = true;
                        GameCanvas.resultTimer = 0;
                        GameCanvas.puzzleWon = false;
                        GameCanvas.missCount = 0;
                        ++GameCanvas.selectedIndex;
                        GameCanvas.resultShown = false;
                        GameCanvas.puzzleWon = false;
                        ++GameCanvas.cursor;
                        GameCanvas.inputActive = false;
                        GameCanvas.lastAnswerCorrect = false;
                        GameCanvas.tickerOffset = 0;
                        GameCanvas.hangmanSprite.resetFrame(0);
                        pickRandomSlot(GameCanvas.questionIndex);
                        loadRowNames(GameCanvas.questionIndex, GameCanvas.offsetY);
                        for (int i = 0; i < 3; ++i) {
                            GameCanvas.answers[i] = GameCanvas.lines[GameCanvas.clueStart + i];
                        }
                        GameCanvas.revealedLetters = new boolean[GameCanvas.answers[0].length()];
                        for (int j = 0; j < GameCanvas.revealedLetters.length; ++j) {
                            if (GameCanvas.answers[0].charAt(j) == ' ') {
                                GameCanvas.revealedLetters[j] = true;
                            }
                            else {
                                GameCanvas.revealedLetters[j] = false;
                            }
                        }
                        for (int k = 0; k < GameCanvas.correctFlags.length; ++k) {
                            GameCanvas.correctFlags[k] = true;
                        }
                        GameCanvas.cursor = 0;
                    }
                }
                else {
                    if (GameCanvas.correctFlags[GameCanvas.cursor] && !GameCanvas.resultShown) {
                        GameCanvas.correctFlags[GameCanvas.cursor] = false;
                        GameCanvas.hintShown = false;
                        // key index to character table
                        for (int l = 0; l < GameCanvas.answers[0].length(); ++l) {
                            // Key indices 0-25 pick A-Z from this table and are compared with the
                            // upper-cased answer, so letter case in the answer does not matter.
                            // Every matching position is revealed, and the track plays once per
                            // match.
                            if (GameCanvas.answers[0].toUpperCase().charAt(l) == "ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/?123456789\u3021_*#-       abcdefghijklmnopqrstuvwxyz".charAt(GameCanvas.cursor)) {
                                GameCanvas.revealedLetters[l] = true;
                                GameCanvas.hintShown = true;
                                playTrack(15);
                            }
                        }
                        if (!GameCanvas.hintShown) {
                            ++GameCanvas.missCount;
                        }
                        boolean allRevealed = true;
                        for (int pos = 0; pos < GameCanvas.revealedLetters.length; ++pos) {
                            if (!allRevealed || !GameCanvas.revealedLetters[pos]) {
                                allRevealed = false;
                            }
                        }
                        // The puzzle ends when every position is revealed or on the tenth miss.
                        // soundPending lets paintHangman play the win or loss track once.
                        if (allRevealed || GameCanvas.missCount == 10) {
                            if (allRevealed) {
                                GameCanvas.puzzleWon = true;
                            }
                            GameCanvas.resultShown = true;
                            GameCanvas.soundPending = true;
                        }
                        GameCanvas.previousKey = GameCanvas.cursor;
                        // Moves the cursor on to the next unused key, so a pressed key is not left
                        // selected.
                        do {
                            if (GameCanvas.cursor < 26) {
                                ++GameCanvas.cursor;
                            }
                            else {
                                GameCanvas.cursor = 0;
                            }
                        } while (GameCanvas.cursor >= 26 || !GameCanvas.correctFlags[GameCanvas.cursor]);
                        break;
                    }
                    break;
                }
                break;
            }
            case 19: {
                // Keeps the cursor position. drawKeyboard copies savedCursor back into cursor
                // on its next pass.
                GameCanvas.savedCursor = GameCanvas.cursor;
                leaveLevel(true, 0, 0);
                break;
            }
            default:
                break;
        }
        // Cleared so the action is not handled again. The end-of-game return above leaves it set.
        GameCanvas.pendingAction = -1;
    }

    
    public static final void paintFrame(final Graphics graphics, final int subMode, final int screen) {
        if (GameCanvas.challengeMode && GameCanvas.popupCountdown > 0) {
            isPopupDone(graphics);
            --GameCanvas.popupCountdown;
            // The transition ends one frame early, at 1. Background 4 leaves through
            // endGame(-1); any other background goes to screen 23.
            if (GameCanvas.popupCountdown == 1) {
                GameCanvas.popupCountdown = 0;
                if (GameCanvas.boardOffsetX == 4) {
                    endGame(-1);
                    GameCanvas.boardOffsetX = 0;
                    return;
                }
                GameCanvas.nextScreen = 23;
                GameCanvas.needsInit = true;
            }
            return;
        }
        if (GameCanvas.timeUpShown) {
            drawTimer(graphics, GameCanvas.elapsedMillis, screen);
            return;
        }
        if (GameCanvas.needsInit) {
            GameCanvas.badgeOneUnlocked = false;
            GameCanvas.badgeTwoUnlocked = false;
            GameCanvas.pauseStartTime = 0L;
            GameCanvas.badgeGiven = false;
            graphics.setClip(0, 0, 208, 208);
            drawMenuScreen(graphics, 0);
            GameCanvas.needsInit = false;
            GameCanvas.streakCount = 0;
            restartRound();
            // A non-zero endTime makes the next step restart startTime, so time before this frame
            // is not counted.
            GameCanvas.endTime = System.currentTimeMillis();
        }
        System.currentTimeMillis();
        final long currentTimeMillis = System.currentTimeMillis();
        if (GameCanvas.endTime > 0L) {
            GameCanvas.startTime = System.currentTimeMillis();
            GameCanvas.endTime = 0L;
        }
        // startTime moves every frame, even while paused, so a pause adds nothing to elapsedMillis.
        if (!GameCanvas.clockPaused) {
            GameCanvas.elapsedMillis += currentTimeMillis - GameCanvas.startTime;
        }
        GameCanvas.startTime = currentTimeMillis;
        if (GameCanvas.answerShown) {
            GameCanvas.lastInputTick = GameCanvas.animTick;
            GameCanvas.elapsedTime = GameCanvas.elapsedMillis;
            GameCanvas.pauseStartTime = 0L;
            GameCanvas.widestLine = 0;
            GameCanvas.countdownStart = System.currentTimeMillis();
            GameCanvas.elapsedSeconds = 0L;
            GameCanvas.resultTimer = 0;
            GameCanvas.answerShown = false;
            GameCanvas.answerLocked = false;
            GameCanvas.selectedIndex = -1;
            GameCanvas.lastAnswerCorrect = false;
            GameCanvas.soundPending = true;
            GameCanvas.clockPaused = false;
            // Sound is stopped at a new round unless track 4 or 5 is still playing.
            if (!isTrackPlaying(4) && !isTrackPlaying(5)) {
                stopTrack();
            }
            GameCanvas.screenDirty = true;
            if (screen == 20) {
                // inventory[8] (screen 20) and inventory[10] (screen 22) move from 1 to 2 at
                // 12 correct and from 2 to 3 at 15. badgeGiven allows this once per game and is
                // reset on the first frame. Fast mode never earns these.
                if (GameCanvas.correctCount >= 12 && GameCanvas.inventory[8] == 1 && !GameCanvas.badgeGiven && !GameCanvas.challengeMode) {
                    ++GameCanvas.inventory[8];
                    GameCanvas.badgeOneUnlocked = true;
                    GameCanvas.badgeGiven = true;
                }
                else if (GameCanvas.correctCount >= 15 && GameCanvas.inventory[8] == 2 && !GameCanvas.badgeGiven && !GameCanvas.challengeMode) {
                    ++GameCanvas.inventory[8];
                    GameCanvas.badgeTwoUnlocked = true;
                    GameCanvas.badgeGiven = true;
                }
            }
            else if (screen == 22) {
                if (GameCanvas.correctCount >= 12 && GameCanvas.inventory[10] == 1 && !GameCanvas.badgeGiven && !GameCanvas.challengeMode) {
                    ++GameCanvas.inventory[10];
                    GameCanvas.badgeOneUnlocked = true;
                    GameCanvas.badgeGiven = true;
                }
                else if (GameCanvas.correctCount >= 15 && GameCanvas.inventory[10] == 2 && !GameCanvas.badgeGiven && !GameCanvas.challengeMode) {
                    ++GameCanvas.inventory[10];
                    GameCanvas.badgeTwoUnlocked = true;
                    GameCanvas.badgeGiven = true;
                }
            }
            pickRandomSlot(GameCanvas.questionIndex);
            loadRowNames(GameCanvas.questionIndex, GameCanvas.offsetY);
        }
        if (GameCanvas.screenDirty) {
            graphics.setClip(0, 0, 208, 208);
            drawMenuScreen(graphics, 0);
            drawHeader(graphics, screen);
            graphics.setClip(0, 0, 208, 208);
            if (GameCanvas.digitSprite != null && GameCanvas.lines != null) {
                for (int i = 0; i < 2; ++i) {
                    if (!GameCanvas.answerLocked || GameCanvas.selectedIndex == i) {
                        // Answer rows are 70 * 3 / 4 = 52 px apart, at y 123 and 175. After a
                        // choice, only the chosen answer is drawn.
                        GameCanvas.digitSprite.drawTextAligned(graphics, GameCanvas.lines[i + GameCanvas.clueStart], 104, 123 + i * 70 * 3 / 4, 3);
                    }
                }
            }
            graphics.setClip(0, 188, 208, 20);
            drawSprite(graphics, GameCanvas.backgroundSprite, GameCanvas.boardOffsetX, 0, 0, false);
            GameCanvas.textFont.setPalette(0);
            GameCanvas.textFont.drawTextAligned(graphics, GameCanvas.labels[73] + " " + (GameCanvas.maxAttempts + 1), 104, 207, 33);
            drawPageIcons(graphics, -1, 1);
            GameCanvas.screenDirty = false;
        }
        if (screen == 20) {
            drawHeader(graphics, screen);
        }
        GameCanvas.lastPaintTime = System.currentTimeMillis();
        graphics.setClip(0, 0, 208, 208);
        drawTimer(graphics, GameCanvas.elapsedMillis, screen);
        if (GameCanvas.timeUpShown) {
            return;
        }
        if (!GameCanvas.answerLocked) {
            drawResultIcon(graphics, true, true);
            return;
        }
        if (GameCanvas.selectedIndex == 0) {
            drawResultIcon(graphics, true, false);
        }
        else {
            drawResultIcon(graphics, false, true);
        }
        graphics.setClip(0, 0, 208, 208);
        if (GameCanvas.lastAnswerCorrect) {
            final int iconY = 123 + GameCanvas.selectedIndex * 70 * 3 / 4 - (GameCanvas.spriteSheet.getGlyphHeight(GameCanvas.spriteSheet.getCellFrame(4, 0)) >> 1);
            GameCanvas.spriteSheet.drawAndAdvance(4, graphics, 146, iconY, false);
            // answer speed picks the extra badge: fast under 2s, slow over 4s
            final long answerTime = GameCanvas.elapsedMillis - GameCanvas.elapsedTime;
            int badge = -1;
            if (answerTime < 2000L) {
                badge = 18;
            }
            else if (answerTime > 4000L) {
                badge = 19;
            }
            if (badge >= 0) {
                GameCanvas.spriteSheet.drawAndAdvance(badge, graphics, 146, iconY, false);
            }
            if (GameCanvas.soundPending) {
                if (answerTime < 2000L) {
                    playTrack(9);
                }
                else if (answerTime > 4000L) {
                    playTrack(8);
                }
                else {
                    playTrack(8);
                }
                GameCanvas.soundPending = false;
            }
        }
        else {
            final int cellFrame = GameCanvas.spriteSheet.getCellFrame(5, 0);
            GameCanvas.spriteSheet.drawAndAdvance(5, graphics, 104 - (GameCanvas.spriteSheet.getGlyphAdvance(cellFrame) >> 1), 123 + GameCanvas.selectedIndex * 70 * 3 / 4 - (GameCanvas.spriteSheet.getGlyphHeight(cellFrame) >> 1), false);
            if (GameCanvas.soundPending) {
                playTrack(7);
                GameCanvas.soundPending = false;
            }
        }
        // The result stays for at least 9 frames and until more than 20 frames have passed since
        // the round began, then the next round starts.
        if (GameCanvas.resultTimer < 9) {
            ++GameCanvas.resultTimer;
        }
        else if (GameCanvas.animTick - GameCanvas.lastInputTick > 20) {
            GameCanvas.resultTimer = 0;
            GameCanvas.answerShown = true;
            ++GameCanvas.cursor;
            restartRound();
            moveCursor(GameCanvas.lastAnswerCorrect);
        }
        // Redraws fully every frame while a result is on screen.
        GameCanvas.screenDirty = true;
    }

    
    /**
     * Clears sprites and rewinds animations 13 and 14 for the next round; 13 is then set to frame
     * 1.
     */
    private static void restartRound() {
        resetAnimations();
        if (GameCanvas.spriteSheet != null) {
            GameCanvas.spriteSheet.resetFrame(13);
            GameCanvas.spriteSheet.setCurrentFrame(13, 1);
            GameCanvas.spriteSheet.resetFrame(14);
        }
    }

    
    /**
     * Repaints the background, then draws icon 13 on row 0 and/or icon 14 on row 1, as the two
     * flags select. Each icon gets a clip 2 px larger than its cell. Rows are 70 / 4 = 17 px
     * apart.
     */
    public static final void drawResultIcon(final Graphics graphics, final boolean showFirst, final boolean showSecond) {
        final int cellFrame = GameCanvas.spriteSheet.getCellFrame(13, 0);
        final int width = GameCanvas.spriteSheet.getGlyphAdvance(cellFrame) + 2;
        final int height = GameCanvas.spriteSheet.getGlyphHeight(cellFrame) + 2;
        for (int i = 0; i < 2; ++i) {
            if ((i != 0 || !showFirst) && (i != 1 || !showSecond)) {
                continue;
            }
            final int x = 104 - width / 2;
            final int y = 141 + i * 70 / 4 - height / 2 + 4;
            graphics.setClip(x - 1, y - 1, width, height);
            drawSprite(graphics, GameCanvas.backgroundSprite, GameCanvas.boardOffsetX, 0, 0, false);
            GameCanvas.spriteSheet.drawAndAdvance((i == 0) ? 13 : 14, graphics, x, y, true);
        }
    }

    
    private static void drawHeader(final Graphics graphics, final int screen) {
        int textY = 86;
        if (screen == 20) {
            // Centres the countdown cell vertically in the 67 px band that ends at y 86.
            final int margin = (67 - GameCanvas.heartSprite.getGlyphAdvance(0)) / 2;
            textY = 86 - GameCanvas.heartSprite.getGlyphHeight(0) - margin;
            // a pause shifts the countdown start by the paused time
            if (GameCanvas.pauseStartTime > 0L) {
                GameCanvas.elapsedSeconds = GameCanvas.pauseStartTime - GameCanvas.countdownStart;
                GameCanvas.countdownStart += System.currentTimeMillis() - GameCanvas.pauseStartTime;
                GameCanvas.pauseStartTime = 0L;
            }
            else {
                GameCanvas.elapsedSeconds = System.currentTimeMillis() - GameCanvas.countdownStart;
            }
            // Whole seconds, truncated: 3999 ms counts as 3.
            GameCanvas.elapsedSeconds = (int)(GameCanvas.elapsedSeconds / 1000L);
            if (!GameCanvas.answerLocked) {
                // Cells 0-4 show the countdown, one per second. Past 4 s with no answer, a new
                // round begins. Drawing errors are ignored.
                if (4L - GameCanvas.elapsedSeconds >= 0L) {
                    try {
                        final int x = (208 - GameCanvas.heartSprite.getGlyphAdvance(0)) / 2;
                        graphics.setClip(x, textY, GameCanvas.heartSprite.getGlyphAdvance(0), GameCanvas.heartSprite.getGlyphHeight(0));
                        drawSprite(graphics, GameCanvas.backgroundSprite, GameCanvas.boardOffsetX, 0, 0, false);
                        GameCanvas.heartSprite.drawCellAt(graphics, (int)GameCanvas.elapsedSeconds, x, textY, 0, 0, 0);
                    }
                    catch (Exception ex) {}
                }
                else {
                    GameCanvas.answerShown = true;
                    ++GameCanvas.cursor;
                }
            }
        }
        graphics.setClip(9, 19, 190, 67);
        // On screen 20 the question text is not drawn in the header.
        if (GameCanvas.nextScreen == 20) {
            return;
        }
        GameCanvas.textFont.setPalette(0);
        GameCanvas.textFont.drawHighlightedText(graphics, GameCanvas.lines[GameCanvas.clueStart - GameCanvas.clueOffset].trim().toUpperCase(), "_", 9, 0, 190, true, 19, textY, false, false, 4);
    }

    private static Sprite statsBackdrop;

    public static int rankTrack;


    /**
     * Loading is split across calls. Each call does one step and advances loadPhase through 30,
     * 40, 50, 60, 70 and 80, so the caller keeps calling until it reads 80.
     */
    public static final void advanceChoiceLoading(int gameType) {
        if (loadPhase == 30) {
            lastKey = -1;
            choosing = false;
            cursor = 0;
            lastAnswerCorrect = false;
            answerShown = true;
            warning55Pending = true;
            warning50Pending = true;
            clockPaused = false;
            allowInput = true;
            shuffledChoices = false;
            canAct = true;
            correctCount = 0;
            wrongCount = 0;
            resultTimer = 0;
            questionIndex = 0;
            attempts = 0;
            screenDirty = true;
            soundPending = true;
            elapsedMillis = 0L;
            popupCountdown = 0;
            startTime = System.currentTimeMillis();
            maxAttempts = getRowOffset(false);
            if (backgroundSprite == null) {
                backgroundSprite = loadSprite("/gamebg1", 1);
            }

            if (optionFont != null) {
                unloadScreen(5);
            }

            loadScreen(3, true);
            loadPhase = 40;
        } else if (loadPhase >= 40 && loadPhase < 70) {
            // Only game types 20 and 22 have loading steps here. Each step returns after one load,
            // so a single call loads at most one resource.
            if (gameType == 20) {
                if (loadPhase == 40) {
                    if (heartSprite == null) {
                        loadImageResource("/act", 1);
                        heartSprite = createTiles(1, 0, false);
                        releaseImages();
                    }

                    elapsedSeconds = 0L;
                    loadPhase = 50;
                    return;
                }

                if (loadPhase == 50) {
                    lines = loadStrings("/Spell0");
                    loadPhase = 60;
                    return;
                }

                if (loadPhase == 60) {
                    loadLevelParams(20);
                    loadLayout(20);
                    loadPhase = 70;
                    return;
                }
            } else if (gameType == 22) {
                if (loadPhase == 40) {
                    lines = loadStrings("/Illusion0");
                    loadPhase = 50;
                    return;
                }

                if (loadPhase == 50) {
                    loadLevelParams(22);
                    loadPhase = 60;
                    return;
                }

                if (loadPhase == 60) {
                    loadLayout(22);
                    loadPhase = 70;
                    return;
                }
            }
        } else if (loadPhase == 70) {
            // This requests a collection and yields after the loads, before marking loading as
            // finished.
            System.gc();
            Thread.yield();
            loadPhase = 80;
        }

    }


    public static final void handleChoiceKey(int itemCount, int level, int type) {
        // Input is dropped while the answer is showing, while the results screen is pending, while
        // timeUpShown is set, while input is off, or in challenge mode while popupCountdown is above 0.
        // pendingAction is cleared on every path, so each action is handled once.
        if (answerShown || needsInit || timeUpShown || !allowInput || challengeMode && popupCountdown > 0) {
            pendingAction = -1;
        } else {
            if (pendingAction > 0) {
                screenDirty = true;
            }

            switch (pendingAction) {
                case 3:
                case 13:
                    // answerLocked lets only the first choice per question count. Actions 3 and 13
                    // choose option 0; actions 9 and 14 choose option 1.
                    if (!answerLocked) {
                        selectedIndex = 0;
                        if (selectedIndex == correctIndex) {
                            lastAnswerCorrect = true;
                            ++correctCount;
                            ++streakCount;
                        } else {
                            ++wrongCount;
                            streakCount = 0;
                        }

                        answerLocked = true;
                    }
                    break;
                case 9:
                case 14:
                    if (!answerLocked) {
                        selectedIndex = 1;
                        if (selectedIndex == correctIndex) {
                            lastAnswerCorrect = true;
                            ++correctCount;
                            ++streakCount;
                        } else {
                            ++wrongCount;
                            streakCount = 0;
                        }

                        answerLocked = true;
                    }
                    break;
                case 19:
                    leaveGame(true, level, type);
            }

            pendingAction = -1;
        }
    }


    /**
     * When pause is true, this resets the round timers and hit count and stops the track. When
     * it is false, it leaves the game screen and heads to screen 24.
     */
    public static final void leaveGame(boolean pause, int level, int type) {
        lastKey = level;
        cursor = type;
        if (challengeMode) {
            if (pause) {
                pauseStartTime = System.currentTimeMillis();
                endTime = System.currentTimeMillis();
                pauseMenuOpen = true;
                screenDirty = true;
                confirmMainMenu = false;
                pauseMenuItem = 0;
                stopTrack();
            } else {
                unloadGameScreen(true);
                nextScreen = 24;
                screenState = 0;
            }

        } else {
            if (pause) {
                pauseStartTime = System.currentTimeMillis();
                endTime = System.currentTimeMillis();
                pauseMenuOpen = true;
                screenDirty = true;
                confirmMainMenu = false;
                pauseMenuItem = 0;
                stopTrack();
            } else {
                unloadGameScreen(true);
                // The score is 5 per correct answer minus 2 per wrong one, floored at 0: 7 correct
                // and 3 wrong give 35 - 6 = 29. drawTotalGraph uses the same formula for each
                // session.
                cursorPos = correctCount * 5 - wrongCount * 2;
                if (cursorPos < 0) {
                    cursorPos = 0;
                }

                nextScreen = 24;
                screenState = 0;
            }

        }
    }


    /**
     * This drops the game screen's sprites and data and sets needsInit, so paintResults rebuilds
     * its state on the next paint. spriteSheet is kept in challenge mode.
     */
    private static void unloadGameScreen(boolean withGc) {
        if (heartSprite != null) {
            heartSprite = null;
        }

        if (backgroundSprite != null) {
            backgroundSprite = null;
        }

        needsInit = true;
        grid = null;
        lines = null;
        if (!challengeMode) {
            spriteSheet = null;
        }

        unloadScreen(2);
        unloadScreen(3);
        loadScreen(1, true);
        if (withGc) {
            System.gc();
            Thread.yield();
        }
    }


    /**
     * attempts never drops below 0. Outside choosing, questionIndex stays within 0..slotCount-2.
     */
    public static final void moveCursor(boolean forward) {
        if (choosing || canAct) {
            if (forward) {
                ++attempts;
            } else {
                --attempts;
            }

            if (attempts < 0) {
                attempts = 0;
            }

            maxAttempts = getRowOffset(false);
        }

        if (choosing) {
            // Going back always draws a new random question.
            if (!forward) {
                chapterId = 0;
                pickNewIndex();
            } else {
                int moveResult;
                // Result 1 also restarts frameInChapter. Results other than 0 and 1 keep the
                // current question.
                if ((moveResult = moveSelection(questionIndex, forward)) == 1) {
                    chapterId = 0;
                    frameInChapter = 0;
                    pickNewIndex();
                } else if (moveResult == 0) {
                    chapterId = 0;
                    pickNewIndex();
                }
            }
        } else if (forward) {
            if (questionIndex < slotCount - 2) {
                ++questionIndex;
            }
        } else if (!forward) {
            --questionIndex;
            if (questionIndex < 0) {
                questionIndex = 0;
            }
        }

    }


    // Picks a random question index different from the current one.
    public static final void pickNewIndex() {
        int previous = questionIndex;

        // The loop repeats until the index changes, so slotCount must be at least 2: with 1 it
        // never ends, and with 0 the modulo throws. Math.abs of the remainder keeps the result in
        // 0..slotCount-1.
        while (previous == questionIndex) {
            questionIndex = Math.abs(random.nextInt() % slotCount);
        }

    }


    public static final void paintResults(Graphics graphics) {
        if (needsInit) {
            summaryDone = false;
            animFinished = false;
            counterValue = 0;
            soundPending = true;
            introDone = false;
            actionPending = true;
            newHighScore = false;
            charOffset = 0;
            hasTarget = true;
            redrawBackBuffer(24);
            screenDirty = true;
            loadImageResource("/act2", 0);
            boxSprite = createTiles(0, 0, false);
            releaseImages();
            if (textFont == null) {
                loadScreen(1, true);
            }
            // With no answers the text shows 0 while accuracyPercent is 1, the same value
            // drawHistoryGraphAt uses for an empty session.
            if (correctCount + wrongCount == 0) {
                accuracyText = "0";
                accuracyPercent = 1;
            } else {
                // The percentage is an integer and truncates: 2 correct and 1 wrong give 20000 / 3
                // = 6666, then 666600 / 10000 = 66. This branch only runs when at least one answer
                // exists, so the divisor is never zero.
                accuracyPercent = correctCount * 10000 / (correctCount + wrongCount) * 100 / 10000;
                int shownPercent = 0;
                if (charIndex > 0) {
                    if (!hasRecord && !compactScale) {
                        // This scales accuracy by correct answers against charIndex, in
                        // thousandths: 80% with 6 correct and charIndex 10 gives 6 * 1000 / 10 =
                        // 600, then 80 * 600 / 1000 = 48. The result is capped at 100 below.
                        shownPercent = accuracyPercent * (correctCount * 1000 / charIndex) / 1000;
                    } else {
                        shownPercent = accuracyPercent;
                    }
                    if (shownPercent > 100) {
                        shownPercent = 100;
                    }
                }
                accuracyText = new StringBuffer().append(shownPercent).append("").toString();
                // accuracyPercent keeps the unscaled ratio used for ranking; only accuracyText
                // carries the scaled figure.
                accuracyPercent = correctCount * 10000 / ((correctCount + wrongCount) * 1 / 1) * 100 / 10000;
            }
            preloadResultFrames();
            buttonSprite = loadSprite("/gamebg1", 0);
            // lastKey must be a valid index into keyBuffer here. leaveGame stores it before this
            // screen; the initial -1 would throw.
            keyBuffer[lastKey] = 1;
            saveProgress();
            summaryStep = 0;
            needsInit = false;
        }
        // The screen repaints every frame unless an exit was requested and no action is pending.
        if (!exitRequested || actionPending) {
            screenDirty = true;
        }
        if (screenDirty) {
            paintResultsBackground(graphics);
            screenDirty = false;
        }
        switch (screenState) {
            case 0:
                paintScoreSummary(graphics);
                if (lastKey > 1) {
                    textFont.setPalette(0);
                    // blink the message text
                    if (animTick % 6 > 2) {
                        textFont.setPalette(1);
                    }
                    int messageIndex = -1;
                    if (badgeOneUnlocked && summaryDone) {
                        messageIndex = 69;
                    } else if (badgeTwoUnlocked && summaryDone) {
                        messageIndex = 70;
                    }
                    if (messageIndex != -1) {
                        textFont.drawHighlightedText(graphics, labels[messageIndex], "_", 23, 62, 173, true, 168, 168, false, false, 0);
                    }
                }
                // summaryStep counts frames to reveal the summary step by step: the correct count at
                // 0, the wrong count at 2, accuracy at 6 and the rank from 9. It stops at 10.
                if (summaryStep >= 9) {
                    introDone = true;
                }
                if (summaryStep < 10) {
                    summaryStep++;
                    return;
                }
                break;
            case 1:
                if (lastAnswer == 1) {
                    drawHistoryGraph(graphics, fileBuffer, 255);
                } else {
                    drawHistoryGraph(graphics, fileBuffer, 16711680);
                }
                if (actionPending) {
                    openDialog(11);
                    actionPending = false;
                }
                break;
            default:
                break;
        }
    }


    public static final void preloadResultFrames() {
        boxSprite.resetFrame(43);
        boxSprite.resetFrame(44);
        boxSprite.resetFrame(45);
        boxSprite.resetFrame(46);
        boxSprite.resetFrame(47);
        boxSprite.resetFrame(48);
        boxSprite.resetFrame(52);
        boxSprite.resetFrame(53);
        boxSprite.resetFrame(54);
        boxSprite.resetFrame(55);
    }


    public static final void paintResultsBackground(Graphics graphics) {
        graphics.setClip(0, 0, 208, 208);
        switch (screenState) {
            case 0:
                drawSprite(graphics, null, 0, 0, 0, false);
                buttonSprite.drawCellAt(graphics, 0, 0, 0, 0, 0, 0);
                if (!dialogPending && animFinished) {
                    drawPageIcons(graphics, 0, 1);
                    return;
                }
                break;
            case 1:
                drawSprite(graphics, null, 0, 0, 0, false);
                statsBackdrop.drawCellAt(graphics, 0, 0, 0, 0, 0, 0);
                if (lastAnswer == 1) {
                    graphics.setColor(COLOR_WHITE);
                    graphics.fillRect(30, 32, 20, 84);
                    // This draws six rows 15 pixels apart, going up from y 109 to y 34, using
                    // frames 5 to 10.
                    for (int row = 0; row < 6; row++) {
                        if (row == 5) {
                            statsBackdrop.drawCellAt(graphics, 1, 32, 109 - row * 15, 0, 0, 0);
                        }
                        statsBackdrop.drawCellAt(graphics, 1 + row + 4, 36, 109 - row * 15 - 0, 0, 0, 0);
                        statsBackdrop.drawCellAt(graphics, 10, 36 + statsBackdrop.getGlyphAdvance(1) + 2, 109 - row * 15 - 0, 0, 0, 0);
                    }
                }
                boxSprite.drawCellAt(graphics, 172, 0, 71, 0, 0, 0);
                boxSprite.drawCellAt(graphics, 170, 199, 71, 0, 0, 0);
                break;
            default:
                break;
        }
    }


    // Draws a percentage value with digit frames followed by the percent sign.
    public static final void drawPercent(Graphics graphics, int x, int y, int value) {
        // Frames 159..168 are the digits 0..9 and 169 is the percent sign, placed 12 pixels apart.
        // value must be in 0..100. A lone digit sits in the units column at x + 12, while 100
        // starts one column further left at x - 12.
        if (value == 0) {
            boxSprite.drawCellAt(graphics, 159, x + 12, y, 0, 0, 0);
        } else if (value == 100) {
            boxSprite.drawCellAt(graphics, 160, x - 12, y, 0, 0, 0);
            boxSprite.drawCellAt(graphics, 159, x, y, 0, 0, 0);
            boxSprite.drawCellAt(graphics, 159, x + 12, y, 0, 0, 0);
        } else {
            if (value >= 10) {
                boxSprite.drawCellAt(graphics, 159 + value / 10, x, y, 0, 0, 0);
            }
            boxSprite.drawCellAt(graphics, 159 + value % 10, x + 12, y, 0, 0, 0);
        }
        boxSprite.drawCellAt(graphics, 169, x + 24, y, 0, 0, 0);
    }


    public static final void paintComparison(Graphics graphics) {
        graphics.setClip(0, 32, 208, 85);
        graphics.setColor(1087434);
        graphics.fillRect(0, 32, 208, 65);
        // For scores 0..100 this picks frames 158 down to 148, one frame per ten points.
        boxSprite.drawCellAt(graphics, 158 - previousPercent / 10, 30, 33, 0, 0, 0);
        drawPercent(graphics, 44, 75, previousPercent);
        boxSprite.drawCellAt(graphics, 158 - levelPercent / 10, 116, 33, 0, 0, 0);
        drawPercent(graphics, 130, 75, levelPercent);
        if (bonusCount != 0) {
            textFont.drawTextAligned(graphics, labels[166], 104, 98, 17);
        }
        // The panel is hidden one tick in ten.
        if (animTick % 10 != 0) {
            hudPanel.drawCellAt(graphics, 3, 100, 62, 0, 0, 0);
        }
        // The animation plays for a gain of more than 13 points over previousPercent, or for a perfect
        // 100.
        if (levelPercent - previousPercent > 13 || levelPercent == 100) {
            graphics.setClip(0, 0, 208, 208);
            boxSprite.drawAndAdvance(49, graphics, 104, 149, true);
            screenDirty = true;
        }
        if (actionPending) {
            openDialog(15);
            actionPending = false;
        }
    }


    // Sorts the high scores in descending order, optionally keeping track of the current entry.
    public static final void sortHighScores(boolean trackCurrent) {
        for (int pass = 0; pass < highScores.length - 1; pass++) {
            for (int pos = highScores.length - 1; pos > pass; pos--) {
                // Equal neighbours are swapped as well. When tracking, newScoreIndex moves with
                // whichever of the two swapped entries it pointed at, so it keeps marking the same
                // score.
                if (highScores[pos - 1] <= highScores[pos]) {
                    int swap = highScores[pos - 1];
                    highScores[pos - 1] = highScores[pos];
                    highScores[pos] = swap;
                    if (trackCurrent) {
                        if (pos == newScoreIndex) {
                            newScoreIndex = pos - 1;
                        } else if (pos - 1 == newScoreIndex) {
                            newScoreIndex = pos;
                        }
                    }
                }
            }
        }
    }


    public static final void paintHighScores(Graphics graphics) {
        if (!isExtra) {
            // Sorting happens only on the first paint, so the tracked index is moved once to the
            // entry's final place.
            isExtra = true;
            sortHighScores(true);
        }
        for (int entry = 0; entry < highScores.length; entry++) {
            textFont.setPalette(0);
            if (newHighScore && entry == newScoreIndex) {
                textFont.setPalette(1);
            }
            textFont.drawTextAligned(graphics, new StringBuffer().append(highScores[entry]).append("").toString(), 104, 26 + 20 * entry, 17);
        }
        if (actionPending) {
            openDialog(12);
            actionPending = false;
        }
        // On exit, a highlighted entry gives charOffset 15; otherwise it is 11.
        if (exitRequested) {
            if (newHighScore) {
                charOffset = 15;
                return;
            }
            charOffset = 11;
        }
    }


    public static final void paintStatistics(Graphics graphics) {
        graphics.setClip(0, 0, 208, 208);
        if (statsPage != 5) {
            drawSprite(graphics, null, 0, 0, 0, false);
            statsBackdrop.drawCellAt(graphics, 0, 0, 0, 0, 0, 0);
        } else {
            drawSprite(graphics, null, 0, 0, 0, false);
            highScoreBackdrop.drawCellAt(graphics, 0, 0, 0, 0, 0, 0);
        }
        switch (statsPage) {
            case 0:
                drawTotalGraph(graphics, boardData, 0);
                drawGraphLegend(graphics);
                break;
            case 1:
                drawHistoryGraph(graphics, boardData[0], 16711680);
                break;
            case 2:
                drawHistoryGraph(graphics, boardData[1], 16770048);
                break;
            case 3:
                drawHistoryGraph(graphics, boardData[2], 255);
                break;
            case 4:
                drawHistoryGraph(graphics, boardData[3], 65280);
                break;
            case 5:
                // This sort does not track, so newScoreIndex is left unchanged.
                sortHighScores(false);
                for (int entry = 0; entry < highScores.length; entry++) {
                    int score;
                    // Scores above 999 are shown as 999.
                    if ((score = highScores[entry]) > 999) {
                        score = 999;
                    }
                    textFont.drawTextAligned(graphics, new StringBuffer().append(score).append("").toString(), 104, 26 + 20 * entry, 17);
                }
                break;
            default:
                break;
        }
        if (statsPage != 5) {
            textFont.setPalette(1);
            // cardLabels is built once from labels; pages 1 to 4 use cardLabels[0] to
            // cardLabels[3].
            if (cardLabels == null) {
                cardLabels = new String[]{labels[159], labels[160], labels[161], labels[162], labels[163]};
            }
            if (statsPage == 0) {
                textFont.drawTextAligned(graphics, labels[127].toUpperCase(), 104, 172, 17);
            } else {
                textFont.drawTextAligned(graphics, cardLabels[statsPage - 1].toUpperCase(), 104, 172, 17);
            }
        } else {
            textFont.setPalette(1);
            textFont.drawTextAligned(graphics, labels[165].toUpperCase(), 104, 172, 17);
        }
        graphics.setClip(0, 0, 208, 208);
        // The arrows sit on either side of the title just drawn, placed using its width from
        // Sprite.textWidth.
        arrowSprite.drawAndAdvance(3, graphics, 104 + Sprite.textWidth / 2 + 6, 171, true);
        arrowSprite.drawAndAdvance(1, graphics, 104 - Sprite.textWidth / 2 - 13, 171, true);
    }


    public static final void drawHistoryGraph(Graphics graphics, byte[] history, int color) {
        drawHistoryGraphAt(graphics, history, color, 0, 0);
    }


    // Plots the summed scores of all histories for the last (up to) eight sessions.
    public static final void drawTotalGraph(Graphics graphics, byte[][] histories, int color) {
        // Each history is laid out as count, then right and wrong pairs for 8 sessions kept in a
        // ring. The count is read from boardData[0] only, so all histories are expected to share
        // it.
        byte pointCount = boardData[0][0] >= 8 ? (byte) 8 : boardData[0][0];
        int[] points = new int[pointCount * 2];
        int[] totals = new int[pointCount];
        // Once there are 8 or more sessions, count % 8 is the oldest slot, so points run from
        // oldest to newest. With fewer sessions, slots 0 to count-1 are used in order.
        int slot = pointCount < 8 ? 0 : boardData[0][0] % 8;
        int point = 0;
        while (point < pointCount) {
            int x = point * 16 + 56 + 2;
            int total = 0;
            for (int history = 0; history < histories.length; history++) {
                int score;
                if ((score = histories[history][slot * 2 + 1] * 5 - histories[history][slot * 2 + 2] * 2) < 0) {
                    score = 0;
                }
                total += score;
            }
            if (total < 0) {
                total = 0;
            }
            if (total > 999) {
                total = 999;
            }
            totals[slot] = total;
            int y;
            // This maps 0..999 onto 0..80 pixels above the baseline 113: a total of 500 gives 500
            // * 10000 / 999 = 5005, then 5005 * 80 / 10000 = 40, so y = 73. The clamps keep y
            // inside 35..111.
            if ((y = 113 - total * 10000 / 999 * 5 * 16 / 10000) > 111) {
                y = 111;
            }
            if (y < 35) {
                y = 35;
            }
            graphics.setColor(color);
            graphics.fillArc(x - 3, y - 3, 6, 6, 0, 360);
            points[point * 2] = x;
            points[point * 2 + 1] = y;
            point++;
            slot = (slot + 1) % 8;
        }
        for (int index = 0; index < points.length; index++) {
            // This joins each point to the next. The bound keeps index + 3 inside the array, so a
            // single point draws no line.
            if (index % 2 == 0 && index <= points.length - 4) {
                graphics.drawLine(points[index], points[index + 1], points[index + 2], points[index + 3]);
            }
        }
    }


    // Plots the rank reached in each of the last (up to) eight sessions of one history.
    public static final void drawHistoryGraphAt(Graphics graphics, byte[] history, int color, int offsetX, int offsetY) {
        byte pointCount = history[0] >= 8 ? (byte) 8 : history[0];
        int[] points = new int[pointCount * 2];
        int slot = pointCount < 8 ? 0 : history[0] % 8;
        int point = 0;
        while (point < pointCount) {
            int x = point * 16 + 56;
            byte right = history[slot * 2 + 1];
            byte wrong = history[slot * 2 + 2];
            int percent;
            if (right + wrong != 0) {
                if (hasTarget) {
                    percent = right * 10000 / ((right + wrong) * 1 / 1) * 100 / 10000;
                } else {
                    percent = right * 10000 / (right + wrong) * 100 / 10000;
                }
            } else {
                // An empty session counts as 1%, matching paintResults.
                percent = 1;
            }
            int level;
            if (!hasRecord && !compactScale) {
                level = 48 - computeRank(percent, right + wrong, false);
            } else {
                level = 48 - rankForCount(right);
            }
            int y;
            // Each rank step is 16 pixels: rank 45 gives level 3 and y = 65. The clamps keep
            // points inside 35..111.
            if ((y = 113 - level * 16) > 111) {
                y = 111;
            }
            if (y < 35) {
                y = 35;
            }
            graphics.setColor(color);
            int pointX = x + offsetX;
            int pointY = y + offsetY;
            graphics.fillArc(pointX - 3, pointY - 3, 6, 6, 0, 360);
            points[point * 2] = pointX;
            points[point * 2 + 1] = pointY;
            point++;
            slot = (slot + 1) % 8;
        }
        for (int index = 0; index < points.length; index++) {
            if (index % 2 == 0 && index <= points.length - 4) {
                graphics.drawLine(points[index], points[index + 1], points[index + 2], points[index + 3]);
            }
        }
    }


    public static final void paintScoreSummary(Graphics graphics) {
        if (summaryStep >= 0) {
            textFont.drawTextAligned(graphics, new StringBuffer().append("").append(correctCount).toString(), 144, 31, 20);
        }
        if (summaryStep >= 2) {
            textFont.drawTextAligned(graphics, new StringBuffer().append("").append(wrongCount).toString(), 144, 50, 20);
        }
        if (summaryStep >= 6) {
            textFont.drawTextAligned(graphics, accuracyText, 144, 69, 20);
            boxSprite.drawCellAt(graphics, 64, 144 + textFont.getStringWidth(accuracyText) + 1, 69, 0, 0, 0);
        }
        // 1000 means no rank yet. It fails the rank <= 45 check below, so nothing is celebrated
        // before introDone.
        int rank = 1000;
        if (introDone) {
            graphics.setClip(0, 0, 208, 208);
            if (!hasRecord && !compactScale) {
                rank = computeRank(accuracyPercent, wrongCount + correctCount, false);
            } else {
                rank = rankForCount(correctCount);
            }
            boxSprite.drawAndAdvance(rank, graphics, 75, 101, false);
            // Ranks 43, 44 and 45 give bonus types 3, 2 and 1, and ranks above 45 give 0. Lower
            // ranks leave bonusType unchanged.
            if (rank > 45) {
                bonusType = 0;
            } else if (45 == rank) {
                bonusType = 1;
            } else if (44 == rank) {
                bonusType = 2;
            } else if (43 == rank) {
                bonusType = 3;
            }
            if (actionPending && boxSprite.isFinished(rank)) {
                // soundPending is set again when paintResults initialises, so the jingle plays once per
                // visit to the results screen.
                if (soundPending) {
                    playTrack(rankTrack);
                    soundPending = false;
                }
                animFinished = true;
                openDialog(10);
                actionPending = false;
            }
        }
        if (rank <= 45 && !actionPending && rank != -1) {
            graphics.setClip(0, 0, 208, 208);
            boxSprite.drawAndAdvance(49, graphics, 104, 147, true);
            screenDirty = true;
        }
        // On exit, the rank picks charOffset: 43 gives 15, 44 gives 12, 45 gives 10, and 46 to 48
        // give 11.
        if (exitRequested) {
            if (rank == 43) {
                charOffset = 15;
                return;
            }
            if (rank == 44) {
                charOffset = 12;
                return;
            }
            if (rank == 45) {
                charOffset = 10;
                return;
            }
            if (rank == 48 || rank == 46 || rank == 47) {
                charOffset = 11;
            }
        }
    }


   public static final void drawRollingScore(Graphics graphics) {
      slideX -= 26;
      // The panel slides 26 pixels per frame and stops at 13. The digits draw only once it has
      // settled exactly there.
      if(slideX <= 13) {
         slideX = 13;
      }

      statsBackdrop.drawCellAt(graphics, 1, slideX, 100, 0, 0, 0);
      if(slideX == 13) {
         int remaining = cursorPos;
         long elapsed;
         // Digits stop rolling left to right at 1.9 s, 2.9 s and 3.9 s after rollStartTime. A flag is
         // set only while elapsed lies in its window, and flags are never cleared here.
         if((elapsed = System.currentTimeMillis() - rollStartTime) >= 1900L) {
            if(elapsed < 2900L) {
               digitStopped[0] = true;
            } else if(elapsed < 3900L) {
               digitStopped[1] = true;
            } else {
               digitStopped[2] = true;
            }
         }

         // introDone latches: once true it stays true and forces all three digits to stop below.
         if(digitStopped[0] && digitStopped[1] && digitStopped[2] || introDone) {
            introDone = true;
         }

         graphics.setClip(69, 124, 72, 30);
         int digit = 0;

         for(int divisor = 100; digit < 3; divisor /= 10) {
            if(introDone) {
               digitStopped[digit] = true;
            }

            // Digit 0 uses cell 30 and digits 1..9 use cells 21..29. cursorPos is taken as 0..999
            // so each quotient is one digit. Example: 305 draws cells 23, 30 and 25.
            int cell = remaining / divisor == 0?30:remaining / divisor + 20;
            remaining %= divisor;
            if(digitStopped[digit]) {
               boxSprite.drawCellAt(graphics, cell, 69 + digit * 24, 124, 0, 0, 0);
            } else {
               // Digit still rolling: scroll the current and next digit cells
               rollOffsets[digit] += 5;
               // Cells are 17 pixels tall. The phase advances 5 pixels a frame and each wrap steps
               // to the next digit, so the 17-pixel clip shows one cell sliding into the next.
               if(rollOffsets[digit] >= 17) {
                  rollOffsets[digit] -= 17;
                  ++rollingDigits[digit];
               }

               int x = 69 + digit * 24;
               int y = 124 + rollOffsets[digit];
               int currentDigit = rollingDigits[digit] % 10;
               int nextDigit = (rollingDigits[digit] + 1) % 10;
               cell = currentDigit == 0?30:currentDigit + 20;
               int nextCell = nextDigit == 0?30:nextDigit + 20;
               graphics.setClip(69 + digit * 24, 124, 50, 17);
               boxSprite.drawCellAt(graphics, cell, x, y - 17, 0, 0, 0);
               boxSprite.drawCellAt(graphics, nextCell, x, y, 0, 0, 0);
            }

            ++digit;
         }

         if(introDone) {
            graphics.setClip(0, 0, 208, 208);
            if(!boxSprite.isFinished(rankAnim)) {
               boxSprite.drawAndAdvance(rankAnim, graphics, 125, 128, false);
            }

            if(actionPending && boxSprite.isFinished(rankAnim)) {
               if(soundPending) {
                  playTrack(rankTrack);
                  soundPending = false;
               }

               isLetterFlipping = true;
               openDialog(14);
               actionPending = false;
            }

            if(exitRequested) {
               switch(rankAnim) {
               case 52:
                  charOffset = 11;
                  return;
               case 53:
                  charOffset = 2;
                  return;
               case 54:
                  charOffset = 10;
                  return;
               case 55:
                  charOffset = 15;
               default:
                  return;
               }
            }
         }

      }
   }


   // Values of 100 and more pack one decimal digit per difficulty level
   private static int digitForDifficulty(int value) {
      if(value < 100) {
         return value;
      } else {
         // Example: 532 yields 5 for difficulty 0, 3 for difficulty 1 and 2 for difficulty 2. Any
         // other difficulty returns the packed value unchanged.
         switch(difficulty) {
         case 0:
            value /= 100;
            break;
         case 1:
            int remainder = value % 100;
            value = remainder / 10;
            break;
         case 2:
            value %= 10;
         }

         return value;
      }
   }


   public static final void updateLayout() {
      if(!choosing && !canAct) {
         switch(difficulty) {
         case 0:
            colCount = 0;
            return;
         case 1:
            colCount = computeRowCount(0);
            return;
         case 2:
            // colCount is the number of rows in the sections before the current difficulty.
            colCount = computeRowCount(0) + computeRowCount(1);
         default:
         }
      }
   }


   public static final int computeRowCount(int part) {
      int span = sectionLayout[part * 2 + 1] - sectionLayout[part * 2] - 1;
      int firstCount = digitForDifficulty(sectionLayout[7]);
      int lastCount = digitForDifficulty(sectionLayout[8]);
      int middleCount = digitForDifficulty(sectionLayout[6]);
      // The two end rows plus as many middle rows as fit in what remains. Example: span 59,
      // slotHeight 5, first 2, last 2 and middle 3 give (59 - 20) / 15 + 2 = 4. A middle count of
      // zero throws ArithmeticException.
      return (span - (firstCount + lastCount) * slotHeight) / (middleCount * slotHeight) + 2;
   }


   public static final int[] loadLayout(int level) {
      // slotHeight must be loaded first, because every count below divides by it.
      slotHeight = loadLayoutRow(level);
      sectionStart = sectionLayout[difficulty * 2] + 1;
      int span = sectionLayout[difficulty * 2 + 1] - sectionLayout[difficulty * 2] - 1;
      int firstCount = digitForDifficulty(sectionLayout[7]);
      int lastCount = digitForDifficulty(sectionLayout[8]);
      int middleCount = digitForDifficulty(sectionLayout[6]);
      charIndex = firstCount + lastCount + middleCount;
      slotCount = (span - (firstCount + lastCount) * slotHeight) / (middleCount * slotHeight) + 2;
      if(canAct) {
         // In canAct mode the section is a single row holding span / slotHeight entries, and the
         // end and middle split is dropped.
         charIndex = firstCount = span / slotHeight;
         lastCount = 0;
         middleCount = 0;
         slotCount = 1;
      }

      updateLayout();
      maxAttempts = getRowOffset(false);
      allocateSlotGrid(slotCount, firstCount, lastCount, middleCount);
      // Always returns null. The results live in grid, slotCount, charIndex and maxAttempts.
      return null;
   }


   public static final int getRowOffset(boolean flag) {
      int offset = attempts;
      if(canAct || choosing) {
         switch(difficulty) {
         case 0:
            offset += 0;
            if(offset >= 30) {
               offset = 30;
            }
            break;
         case 1:
            // Each difficulty owns a band of 30. Example: attempts 45 at difficulty 1 gives 75,
            // capped to 60. Outside canAct and choosing, attempts is returned as is.
            offset += 30;
            if(offset >= 60) {
               offset = 60;
            }
            break;
         case 2:
            offset += 60;
            if(offset >= 90) {
               offset = 90;
            }
         }
      }

      return offset;
   }


   public static final void allocateSlotGrid(int rows, int firstLength, int lastLength, int middleLength) {
      if(grid != null) {
         grid = null;
      }

      grid = new int[rows][];

      for(int row = 0; row < rows; ++row) {
         if(row == 0) {
            // With one row, row 0 takes firstLength because that test comes first, matching the
            // single-row canAct layout.
            grid[row] = new int[firstLength];
         } else if(row == rows - 1) {
            grid[row] = new int[lastLength];
         } else {
            grid[row] = new int[middleLength];
         }
      }

   }


   private static int loadLayoutRow(int level) {
      if(shuffledChoices) {
         // Tables are indexed from level 12. Column 2 is the scrolling flag, column 3 the clue
         // offset and column 4 the slot height returned.
         isScrolling = layoutTableA[level - 12][2] != 0;
         clueOffset = layoutTableA[level - 12][3];
         return layoutTableA[level - 12][4];
      } else {
         isScrolling = layoutTableB[level - 12][2] != 0;
         clueOffset = layoutTableB[level - 12][3];
         return layoutTableB[level - 12][4];
      }
   }


   /**
    * An empty array counts as all set.
    */
   private static boolean isAllSet(int[] slots) {
      int count = 0;

      for(int i = 0; i < slots.length; ++i) {
         if(slots[i] == 1) {
            ++count;
         }
      }

      if(count == slots.length) {
         return true;
      }

      return false;
   }


   private static boolean isSlotTaken(int[] slots, int index) {
      boolean taken = false;
      if(avoidLast && index == lastPicked) {
         taken = true;
      }

      if(slots[index] == 1) {
         taken = true;
      }

      return taken;
   }


   private static void clearSlots(int[] slots) {
      for(int i = 0; i < slots.length; ++i) {
         slots[i] = 0;
      }

   }


   private static void markSlot(int[] slots, int index) {
      slots[index] = 1;
   }


   private static int getSlotLength(int row) {
      int length;
      if(row == 0) {
         length = sectionLayout[7];
      } else if(row == slotCount - 1) {
         length = sectionLayout[8];
      } else {
         length = sectionLayout[6];
      }

      // Same unpacking as digitForDifficulty, except only values above 100 are split here, so exactly
      // 100 is returned as it is.
      if(length > 100) {
         switch(difficulty) {
         case 0:
            length /= 100;
            break;
         case 1:
            int remainder = length % 100;
            length = remainder / 10;
            break;
         case 2:
            length %= 10;
         }
      }

      return length;
   }


   public static final void pickRandomSlot(int row) {
      int pick;
      int[] slots;
      // When every slot in the row has been used, start over but forbid the pick made just before,
      // so the same entry is not shown twice in a row, unless it is the row's only one.
      if(isAllSet(slots = grid[row])) {
         avoidLast = slots.length > 1;
         clearSlots(slots);
      }

      int length = getSlotLength(row);
      if(canAct) {
         length = (sectionLayout[difficulty * 2 + 1] - sectionLayout[difficulty * 2] - 1) / slotHeight;
      }

      // nextInt() % length can be negative, hence abs, giving 0..length-1. A length of zero throws
      // ArithmeticException.
      pick = Math.abs(random.nextInt() % length);
      // cheatBoost replaces the random pick by cycling through cheatPickIndex. A taken slot is still
      // rerolled randomly below.
      if(cheatBoost) {
         pick = cheatPickIndex % length;
         ++cheatPickIndex;
      }

      while(isSlotTaken(slots, pick)) {
         pick = Math.abs(random.nextInt() % length);
      }

      if(avoidLast) {
         avoidLast = false;
      }

      chapterId = pick;
      lastPicked = pick;
      markSlot(slots, chapterId);
      // offsetY keeps the row length, and loadRowEntries uses it as the stride between rows.
      offsetY = length;
   }


   public static final int moveSelection(int row, boolean forward) {
      int length;
      offsetY = length = getSlotLength(row);
      // Returns 1 when stepping forward off the last entry, leaving chapterId unchanged. Returns 0
      // when clamped at the first entry and -1 for an ordinary move.
      if(chapterId == length - 1) {
         if(forward) {
            return 1;
         }

         --chapterId;
      } else if(forward) {
         ++chapterId;
      } else {
         --chapterId;
      }

      if(chapterId < 0) {
         chapterId = 0;
         return 0;
      }

      return -1;
   }


   public static final void shuffleChoiceOrder() {
      choiceOrder[0] = 0;
      choiceOrder[1] = 1;
      choiceOrder[2] = 2;

      for(int i = 0; i < 3; ++i) {
         // Each position swaps with index 0 or 1, so the result is still a permutation of 0, 1, 2.
         int swapWith = Math.abs(random.nextInt()) % 2;
         int temp = choiceOrder[i];
         choiceOrder[i] = choiceOrder[swapWith];
         choiceOrder[swapWith] = temp;
      }

   }


   public static final void loadRowNames(int row, int rowLength) {
      int offset = clueOffset;
      if(row == 0) {
         clueStart = sectionStart + chapterId * slotHeight + offset;
      } else if(row > 0) {
         // Same layout as loadRowEntries, with rowLength as the row stride.
         clueStart = sectionStart + digitForDifficulty(sectionLayout[7]) * slotHeight + ((row - 1) * rowLength + chapterId) * slotHeight + offset;
      }

      if(!shuffledChoices) {
         // Without shuffledChoices, the last line of the entry repeats the correct choice. correctIndex
         // becomes the first earlier line that matches it after trimming, and is left unchanged if
         // none does.
         for(int i = 0; i < slotHeight - 1 - offset; ++i) {
            if(lines[clueStart + i].trim().equals(lines[clueStart + slotHeight - 1 - offset].trim())) {
               correctIndex = i;
               break;
            }
         }
      } else {
         shuffleChoiceOrder();

         // choiceOrder holds only three indices, so slotHeight - offset must not exceed 3 here.
         // altLines receives the choices in shuffled order with the '*' marker removed.
         for(int i = 0; i < slotHeight - offset; ++i) {
            String line;
            // The correct choice is marked with a leading '*'
            if((line = lines[clueStart + choiceOrder[i]]).indexOf("*") != -1) {
               correctIndex = i;
               line = line.substring(1, line.length());
            }

            altLines[i] = line;
         }
      }

      if(optionFont != null) {
         int skip = -1;
         if(shuffledChoices) {
            skip = 0;
         }

         // widestLine only grows, keeping the widest line measured across calls. Without shuffledChoices,
         // one more line is measured than with it.
         for(int i = 0; i < slotHeight - skip - offset; ++i) {
            optionFont.measureText(lines[clueStart + i]);
            if(Sprite.textWidth > widestLine) {
               widestLine = Sprite.textWidth;
            }
         }
      }

      if(flipped) {
         if(questionIndex == 0) {
            globalIndex = chapterId;
            return;
         }

         if(questionIndex > 0) {
            // globalIndex numbers entries across the whole section: the first-row count, then one
            // middle-row count per earlier row, plus chapterId.
            globalIndex = digitForDifficulty(sectionLayout[7]) + (questionIndex - 1) * digitForDifficulty(sectionLayout[6]) + chapterId;
            return;
         }
      }

   }


   public static final void loadRowEntries(int row) {
      int offset = clueOffset;
      if(row == 0) {
         clueStart = sectionStart + chapterId * slotHeight + offset;
      } else if(row > 0) {
         // Row 0 entries start right after sectionStart. Later rows skip the first-row block and
         // then whole rows of offsetY entries, each slotHeight lines long. Example: sectionStart 10,
         // first-row count 2, slotHeight 5, offsetY 3, row 2, chapterId 1 and offset 1 give 10 +
         // 10 + 20 + 1 = 41.
         clueStart = sectionStart + digitForDifficulty(sectionLayout[7]) * slotHeight + ((row - 1) * offsetY + chapterId) * slotHeight + offset;
      }

      for(int i = 0; i < offset; ++i) {
         int lineIndex = clueStart - offset + i;
         String line;
         // The expected answer sits between '~' and '`'
         int tildeIndex = (line = lines[lineIndex]).indexOf("~");
         // Each prompt line must contain '`' after '~'. Without '~' the answer starts at the
         // line's first character. The trimmed text is matched against the choices and the last
         // matching index wins. With no match, correctOrder[i] keeps its previous value.
         String answer = line.substring(tildeIndex + 1, line.indexOf("`")).trim();

         for(int j = 0; j < slotHeight - offset; ++j) {
            if(answer.equals(lines[clueStart + j].trim())) {
               correctOrder[i] = j;
            }

            optionFont.measureText(lines[clueStart + j]);
            if(Sprite.textWidth > widestLine) {
               widestLine = Sprite.textWidth;
            }
         }
      }

   }


   public static final int countNonZero(byte[] data, int length) {
      int count = 0;

      for(int i = 0; i < length; ++i) {
         if(data[i] != 0) {
            ++count;
         }
      }

      return count;
   }


   public static final boolean sameContents(int[] first, int[] second) {
      if(first.length != second.length) {
         return false;
      }

      int matches = 0;
      int length = first.length;

      for(int i = 0; i < length; ++i) {
         if(first[i] == second[i]) {
            ++matches;
         }
      }

      if(matches == length) {
         return true;
      }

      return false;
   }


   public static final boolean containsValue(int[] array, int value, int[] values) {
      for(int i = 0; i < values.length; ++i) {
         if(value == values[i]) {
            return true;
         }
      }

      return false;
   }


   public static final int nextWrapIndex(int count) {
      ++selectedIndex;
      if(selectedIndex == count) {
         selectedIndex = 0;
      }

      // Skips every index listed in pickedOrder, wrapping at count. At least one index in 0..count-1
      // must be absent from pickedOrder or this loop never ends.
      while(containsValue(null, selectedIndex, pickedOrder)) {
         ++selectedIndex;
         if(selectedIndex == count) {
            selectedIndex = 0;
         }
      }

      return selectedIndex;
   }


   public static final void shuffleCodes() {
      int[] original = new int[4];

      int i;
      for(i = 0; i < 4; ++i) {
         sequence[i] = roundGameChoices[i][Math.abs(random.nextInt() % roundGameChoices[i].length)];
         original[i] = sequence[i];
      }

      Random shuffler = new Random();

      for(i = 0; i < 4; ++i) {
         // Swap targets are 0..2 only. pickOrder then maps each shuffled position to the roundGameChoices
         // row its code came from. With equal codes, the later row wins.
         int swapWith = Math.abs(shuffler.nextInt()) % 3;
         int temp = sequence[i];
         sequence[i] = sequence[swapWith];
         sequence[swapWith] = temp;
      }

      for(i = 0; i < 4; ++i) {
         for(int j = 0; j < 4; ++j) {
            if(sequence[i] == original[j]) {
               pickOrder[i] = j;
            }
         }
      }

   }


   public static final void drawTitle(Graphics graphics) {
      // Built once after a screen change into backBuffer. needsRedraw then stays set until
      // exitRequested.
      if(needsInit) {
         resetTitleState();
         resetGameState();
         loadDialogAssets();
         chooseDialogText();
         if(cachedSprite == null) {
            cachedSprite = loadSprite("/gamebg2", 0);
         }

         redrawBackBuffer(23);
         fontMain.setPalette(0);
         fontMain.drawTextAligned(backBuffer, labels[85].toLowerCase(), 104, 29, 17);
         int titleIndex;
         if(challengeMode) {
            titleIndex = sequence[boardOffsetX];
         } else {
            titleIndex = lastKey;
         }

         fontMain.setPalette(0);
         fontMain.drawHighlightedText(backBuffer, labels[113 + titleIndex].toLowerCase(), "_", 23, 62, 173, true, 62, 120, false, false, 1);
         clockPaused = false;
         needsRedraw = true;
         needsInit = false;
      }

      if(needsRedraw) {
         drawSprite(graphics, null, 0, 0, 0, false);
         int imageIndex = challengeMode?sequence[boardOffsetX]:lastKey;
         // 104 is half the 208-pixel width, and half the glyph advance is subtracted to centre the
         // image.
         cachedSprite.drawCellAt(graphics, 1 + imageIndex, 104 - (cachedSprite.getGlyphAdvance(1 + imageIndex) >> 1), 40, 0, 0, 0);
         if(exitRequested) {
            needsRedraw = false;
         }
      }

      if(!needsRedraw) {
         graphics.setClip(32, 198, 176, 10);
         drawSprite(graphics, null, 0, 0, 0, false);
         // The prompt blinks, showing on ticks 3..5 of every 6.
         if(animTick % 6 > 2) {
            fontMain.drawTextAligned(graphics, labels[158], 104, 200, 17);
         }
      }

      drawWordBox(graphics, currentLine, -1, -1);
   }


   public static final void resetTitleState() {
      unloadLevel(false);
      unloadGameScreen(true);
   }


   public static final void resetGameState() {
      unloadLevel(false);
      unloadGameScreen(true);
   }


   public static final void handleFireKey() {
      if(!needsInit) {
         // Actions 6 and 17 drop the cached art and move to screen 12 plus the chosen code.
         // pendingAction is cleared whatever it held, but only once init is done.
         if(pendingAction == 6 || pendingAction == 17) {
            cachedSprite = null;
            closeDialog();
            setScreen(12 + sequence[boardOffsetX]);
            needsInit = true;
            backdropSprite = null;
         }

         pendingAction = -1;
      }
   }


   public static final void paintConversation(Graphics graphics, int screen, int rowCount) {
      int cursorRow = selectedIndex;
      if(spriteSheet != null && textFont != null) {
         if(needsInit) {
            redrawBackBuffer(16);
            drawMenuScreen(graphics, 0);
            drawHudLabel(graphics, screen);
            answerShown = false;
            allowInput = true;
            needsInit = false;
         }

         if(answerShown) {
            if(currentLine != null) {
               setDialogText(currentLine.substring(currentLine.indexOf("^") + 1, currentLine.length()));
               parseLineHeader(commandBuffer.toString().trim());
            }

            drawMenuScreen(graphics, 0);
            drawHudLabel(graphics, screen);
            answerShown = false;
            needsRedraw = false;
         }

         if(!exitRequested && dialogPending) {
            screenDirty = true;
         }

         if(screenDirty) {
            if(!answerLocked) {
               if(needsRedraw) {
                  graphics.setClip(0, 0, 208, 208);
                  drawMenuScreen(graphics, 0);
                  if(lineType != 0) {
                     drawHudLabel(graphics, screen);
                     graphics.setClip(130, 15, 78, 73);
                     speakerSprite.drawAndAdvance(lineType, graphics, 130, 15, true);
                     graphics.setClip(0, 0, 208, 208);
                  }

                  needsRedraw = false;
               } else {
                  graphics.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
                  drawMenuScreen(graphics, 0);
               }

               graphics.setClip(0, 0, 208, 208);
            }

            if(keyLocked || lineType == 0) {
               graphics.setClip(0, 0, 208, 208);
               if(menuOpen) {
                  drawLayer(null, 0, true, 0, 0);
               }

               drawMenuScreen(graphics, 0);
               drawHudLabel(graphics, screen);
            }

            if(choiceCount != 0) {
               drawRows(graphics, rowCount);
               if(revealedIndex >= 3) {
                  // Full redraws repeat every frame until the reveal reaches 3.
                  screenDirty = false;
               }
            } else {
               screenDirty = false;
            }
         }

         long now = System.currentTimeMillis();
         // Time accrues only while unpaused and once every row is revealed. startTime moves on
         // every frame regardless, so a paused or still-revealing stretch is dropped, not counted
         // later.
         if(!clockPaused && revealedIndex >= rowCount - 1) {
            elapsedMillis += now - startTime;
         }

         startTime = now;
         graphics.setClip(0, 0, 208, 208);
         // The cursor appears only after revealedIndex reaches 3.
         if(revealedIndex >= 3 && choiceCount != 0) {
            spriteSheet.drawAndAdvance(0, graphics, 12, 121 + cursorRow * 24, true);
            spriteSheet.drawCellAt(graphics, 27 + selectedIndex, 16, 122 + cursorRow * 24, 0, 0, 0);
         }

      }
   }


   public static final void drawHudLabel(Graphics graphics, int screen) {
      if(screen == 16) {
         if(keyLocked) {
            String message = null;
            if(menuOpen) {
               message = labels[167];
               textFont.setPalette(0);
               textFont.drawHighlightedText(graphics, message.toUpperCase(), "_", 11, 22, 197, true, 29, 73, false, false, 4);
            } else {
               // lineEnding must be 1 or 2 here. Otherwise message stays null and toUpperCase
               // throws.
               if(lineEnding == 1) {
                  // Shift binds looser than minus, so this is (208 - width) / 2, centring the cell
                  // on the 208-pixel screen.
                  menuSprite.drawCellAt(graphics, 2, 208 - menuSprite.getGlyphAdvance(2) >> 1, 20, 0, 0, 0);
                  message = labels[34];
               } else if(lineEnding == 2) {
                  menuSprite.drawCellAt(graphics, 1, 208 - menuSprite.getGlyphAdvance(1) >> 1, 20, 0, 0, 0);
                  message = labels[35];
               }

               textFont.setPalette(0);
               textFont.drawHighlightedText(graphics, message.toUpperCase(), "_", 11, 29, 202, true, 29, 80, false, false, 4);
               textFont.setPalette(1);
               if(dialogStep != 13) {
                  textFont.drawTextAligned(graphics, labels[158].toUpperCase(), 104, 136, 17);
               }

            }
         } else {
            if(lineType == 0) {
               menuSprite.drawCellAt(graphics, 0, 102, 55, 0, 0, 0);
               textFont.setPalette(0);
               // currentLine must contain '^'. The text before it is the heading and the text
               // after it is the dialog set in paintConversation.
               textFont.drawHighlightedText(graphics, currentLine.substring(0, currentLine.indexOf("^")).toUpperCase(), "_", 11, 84, 157, true, 84, 151, false, false, 4);
               textFont.setPalette(1);
               // Progress is shown as answered entries out of slotCount.
               textFont.drawTextAligned(graphics, (new StringBuffer()).append(answeredCount).append("/").append(slotCount).toString(), 104, 77, 17);
            } else {
               graphics.setClip(130, 15, 78, 73);
               speakerSprite.drawAndAdvance(lineType, graphics, 130, 15, true);
               graphics.setClip(0, 0, 208, 208);
               iconSet.drawCellAt(graphics, 0, 1, 19, 0, 0, 0);
               fontSmall.drawCenteredText(graphics, currentLine.substring(0, currentLine.indexOf("^")), 6, 0, 100, true, 21, 19 + iconSet.getGlyphHeight(0) - 4, 6);
            }

         }
      }
   }


   public static final void drawRows(Graphics graphics, int rowCount) {
       if (textFont != null) {
           // One more row is revealed every 10 ticks. revealedIndex -1 shows none, and rows past
           // revealedIndex are not drawn.
           if (animTick % 10 == 0 && revealedIndex < rowCount) {
               ++revealedIndex;
           }
           if (revealedIndex == -1) {
               return;
           }
           
           for (int i = 0; i < rowCount; ++i) {
               if (i > revealedIndex) {
                   return;
               }
               
               // Draw row background
               spriteSheet.drawCellAt(graphics, 0, 12, 121 + i * 24, 0, 0, 0);
               
               // Draw row number
               spriteSheet.drawCellAt(graphics, 27 + i, 16, 122 + i * 24, 0, 0, 0);
               
               // Get and draw text
               final String text = GameCanvas.lines[GameCanvas.clueStart + GameCanvas.chapterId + 1 + i]
                    .substring(0, GameCanvas.lines[GameCanvas.clueStart + GameCanvas.chapterId + 1 + i].indexOf("^"));
               optionFont.drawCenteredText(graphics, text, 33, 122 + resumeIndex + i * 24, 140, 
                    true, 122 + resumeIndex + i * 24, 122 + resumeIndex + i * 24 + 13, 0);
               
               // Highlight selected row
               if (i == GameCanvas.selectedIndex) {
                   selectedLineWidth = Sprite.maxLineWidth;
                   drawCursor(graphics, false, 0);
               }
           }
       }
   }

    public static Sprite mainSprite;

    private static Sprite levelSprite;

    private static Sprite secondSpeakerSprite;


    public static final void jumpToTarget() {
        // jumpTarget is the jump target parsed from the header, counted from clueStart; drawRows
        // reads the choices after the line at chapterId.
        chapterId = jumpTarget;
        currentLine = lines[clueStart + chapterId];
        // answerShown makes handleKeyAction drop every key until it is cleared.
        answerShown = true;
        answerLocked = clockPaused = false;
        screenDirty = boardDirty = true;
        selectedIndex = 1;
        revealedIndex = pendingAction = -1;
    }


    public static final void showConversationLine(int index) {
        // Choice lines follow the current line directly, so choice 0 is one line past chapterId.
        currentLine = lines[clueStart + chapterId + 1 + index];
        // Text after '^' is the line's header, parsed out of commandBuffer right after.
        setDialogText(currentLine.substring(currentLine.indexOf("^") + 1, currentLine.length()));
        parseLineHeader(commandBuffer.toString().trim());
    }


    public static final void startConversation(boolean pickNew) {
        selectedIndex = 1;
        answerLocked = false;
        boardDirty = true;
        keyLocked = false;
        screenDirty = true;
        revealedIndex = -1;
        elapsedMillis = 0L;
        startTime = System.currentTimeMillis();
        // With false, colCount is kept and the same conversation restarts from its first line.
        if (pickNew) {
            // pick a conversation that has not been used yet
            colCount = Math.abs(random.nextInt() % slotCount);
            // Loops until it hits an unused slot, so at least one flag in boardCells must be clear;
            // the confirm handler checks isAllSet first, and loading clears all flags before the
            // first call.
            while (isSlotTaken(boardCells, colCount)) {
                colCount = Math.abs(random.nextInt() % slotCount);
            }
            answeredCount++;
            markSlot(boardCells, colCount);
            speakerSprite = iconSet;
            // Values 51..99 pick secondSpeakerSprite, 49 out of 100.
            if (Math.abs(random.nextInt() % 100) > 50) {
                speakerSprite = secondSpeakerSprite;
            }
        }
        // Line activeLineCounts[colCount] is skipped; the conversation's first line is the one after
        // it.
        clueStart = activeLineCounts[colCount] + 1;
        String line = lines[clueStart];
        setDialogText(line.substring(line.indexOf("^") + 1, line.length()));
        parseLineHeader(commandBuffer.toString().trim());
        // Only the text up to and including '^' is kept for display; the header after it is
        // already parsed.
        currentLine = line.substring(0, line.indexOf("^") + 1);
    }


    public static final void handleKeyAction(int itemCount, int level, int type) {
        // Keys are dropped during init, while an answer is shown, before loading finishes, or
        // while a choice line has not yet reached its last widget (action 19 still passes). Every
        // path resets pendingAction to -1.
        if (needsInit || answerShown || (revealedIndex < itemCount - 1 && choiceCount != 0 && pendingAction != 19) || !allowInput || pendingAction < 1) {
            pendingAction = -1;
            return;
        }
        switch (pendingAction) {
            default:
                break;

            case 3:
            case 13:
                // Choice movement is off once the answer is locked, and on lines without choices.
                if (answerLocked || choiceCount == 0) {
                    break;
                }
                // Wraps around; with itemCount 3, moving up from 0 selects 2.
                if (--selectedIndex == -1) {
                    selectedIndex = itemCount - 1;
                }
                screenDirty = true;
                break;

            case 6:
            case 17:
            case 18:
                if (keyLocked) {
                    // After the final screen is reached, further confirms are ignored.
                    if (menuOpen) {
                        pendingAction = -1;
                        return;
                    }
                    if (lineEnding == 1) {
                        playTrack(23);
                        if (isAllSet(boardCells)) {
                            menuOpen = true;
                            openDialog(16);
                            screenDirty = true;
                        } else {
                            startConversation(true);
                        }
                    } else if (lineEnding == 2) {
                        if (dialogStep != 13) {
                            playTrack(22);
                            openDialog(13);
                            screenDirty = true;
                        } else if (dialogStep == 13) {
                            // retriesLeft starts at 2 and drops by one at each behaviour-2
                            // ending, so it reads 1 and then 0 (replay the same conversation)
                            // before -1 ends the level.
                            if (retriesLeft > -1) {
                                dialogStep = -1;
                                dialogPending = false;
                                startConversation(false);
                                screenDirty = true;
                            } else {
                                closeDialog();
                                releaseEffects(true);
                            }
                        }
                    }
                    pendingAction = -1;
                    return;
                }
                // Confirm has two stages: this press locks the answer and either jumps (behaviour
                // 0) or sets keyLocked, and the next confirm acts on the behaviour in the branch
                // above.
                clockPaused = true;
                answerLocked = true;
                if (answerLocked) {
                    if (lineEnding == 0) {
                        if (lineType == 0) {
                            jumpToTarget();
                        } else {
                            showConversationLine(selectedIndex);
                            jumpToTarget();
                        }
                    } else {
                        if (lineEnding == 1) {
                        } else if (lineEnding == 2) {
                            retriesLeft--;
                        }
                        screenDirty = true;
                        keyLocked = true;
                    }
                    pendingAction = -1;
                    return;
                }
                break;

            case 9:
            case 14:
                if (answerLocked || choiceCount == 0) {
                    break;
                }
                if (++selectedIndex == itemCount) {
                    selectedIndex = 0;
                }
                screenDirty = true;
                break;

            case 19:
                if (!menuOpen) {
                    leaveLevel(true, level, type);
                    break;
                }
                menuOpen = false;
                closeDialog();
                releaseEffects(true);
                break;
        }
        boardDirty = true;
        pendingAction = -1;
    }


    // line header: two-digit line type, one-digit choice count, jump target and behaviour
    public static final void parseLineHeader(String data) {
        // Only 6- or 7-character headers set jumpTarget and lineEnding; any other length
        // keeps their previous values. For example "012052" is type 1, two choices, jump 5,
        // behaviour 2. A header shorter than 3 characters or one with a non-digit throws.
        lineType = (byte) Integer.parseInt(data.substring(0, 2));
        choiceCount = (byte) Integer.parseInt(data.substring(2, 3));
        if (data.length() == 6) {
            jumpTarget = Integer.parseInt(data.substring(3, 5));
            lineEnding = (byte) Integer.parseInt(data.substring(5, 6));
            return;
        }
        if (data.length() == 7) {
            jumpTarget = Integer.parseInt(data.substring(3, 6));
            lineEnding = (byte) Integer.parseInt(data.substring(6, 7));
        }
    }


    /**
     * One step per call, so loading is spread over several frames. Only screen 16 advances past
     * phase 40, in the order 30, 40, 50, 60, 69, 80. Other phases do nothing.
     */
    public static final void advanceLoading(int screen) {

        if (loadPhase == 30) {
            menuOpen = false;
            buttonReady = false;
            loadPhase = 40;
        } else if (loadPhase >= 40 && loadPhase < 70) {
            if (screen == 16) {
                if (loadPhase == 40) {
                    if (backgroundSprite == null) {
                        backgroundSprite = loadSprite("/gamebg1", 1);
                    }
                    loadPhase = 50;
                } else if (loadPhase == 50) {
                    slotCount = maxQuestions;
                    answeredCount = 0;
                    for (int k = 0; k < boardCells.length; k++) {
                        boardCells[k] = 0;
                    }

                    // Only difficulties 0 to 2 load a table.
                    switch (difficulty) {
                        case 0:
                            activeLineCounts = easyLineCounts;
                            lines = loadStrings("/EasyConversation0");
                            break;

                        case 1:
                            activeLineCounts = columnStarts;
                            lines = loadStrings("/NormalConversation0");
                            break;

                        case 2:
                            activeLineCounts = hardLineCounts;
                            lines = loadStrings("/HardConversation0");
                            break;

                        default:
                            break;
                    }
                    // The tiles below are cut from this package, and releaseImages only runs after
                    // all three have been created.
                    readResource("/act1", new byte[]{1, 0, 2});
                    iconSet = createTiles(1, 0, false);
                    loadPhase = 60;
                } else if (loadPhase == 60) {
                    secondSpeakerSprite = createTiles(2, 0, false);
                    menuSprite = createTiles(0, 0, false);
                    releaseImages();
                    loadPhase = 69;
                } else if (loadPhase == 69) {
                    // handleKeyAction ignores input until this is set.
                    allowInput = true;
                    retriesLeft = 2;
                    startConversation(true);
                    loadPhase = 80;
                }
            }
        }
    }


    public static final void releaseEffects(boolean clearGc) {
        closeDialog();
        levelSprite = null;
        iconSet = null;
        secondSpeakerSprite = null;
        menuSprite = null;
        speakerSprite = null;
        // needsInit makes drawMainMenu rebuild the menu on its next call. Clearing menuTrackStarted makes
        // it restart the menu track.
        needsInit = true;
        backdropSprite = null;
        lineType = 0;
        grid = null;
        lines = null;
        spriteSheet = null;
        unloadScreen(2);
        unloadScreen(5);
        if (clearGc) {
            System.gc();
            Thread.yield();
        }
        menuTrackStarted = false;
        setScreen(9);
    }


    private static void setDialogText(String txt) {
        commandBuffer.delete(0, commandBuffer.length());
        commandBuffer.append(txt);
    }


    public static final void loadMenuAssets()
    {
        if (backdropSprite == null)
        {
            backdropSprite = loadBackground(2);
        }
        if (arrowSprite == null)
        {
            loadImageResource("/menu", 0);
            arrowSprite = createTiles(0, 0, false);
            releaseImages();
        }
        if (textFont == null)
        {
            loadScreen(1, true);
        }
    }


    public static final void drawBackground(Graphics g,boolean drawAll)
    {
		if (drawAll)
		{
			// The full 208x208 screen, or only the band from y 114 to 198.
			g.setClip(0,0,208,208);
		}
		else
		{
			g.setClip(0,114,208,85);
		}
		drawSprite(g, null, 0, 0, 0, false);
		drawChallengeEntry(g,false);
		drawPlayEntry(g,false);
		drawStatisticsEntry(g,false);
    	drawMenuList(g,false);
		g.setClip(0,0,208,208);
        drawPageIcons(g, 0, -1);
	}


	public static final void drawChallengeEntry(Graphics g,boolean highlighted)
	{
		int rowGlyph = 12;
		int highlightAnim = -1;

		if (highlighted)
		{
			rowGlyph = 37;
			highlightAnim = 4;
			textFont.setPalette(1);
		}

		// The clip height comes from the row's background glyph, 12 normally and 37 when
		// highlighted. Palette 1 stays selected afterwards, so callers select palette 0 before
		// drawing plain rows.
		g.setClip(39,43,130,arrowSprite.getGlyphHeight(rowGlyph));
		drawSprite(g,null,0,0,0,false);

		if (rowGlyph==37)
		{
			arrowSprite.drawCellAt(g,rowGlyph,39,43,0,0,0);
		}

		if (highlightAnim!=-1)
		{
			arrowSprite.drawAndAdvance(highlightAnim,g,39,43,true);
		}

		// percentage value drawn digit by digit
		arrowSprite.drawCellAt(g,53-bestTime/10,106,39,0,0,0);
		// Digits are glyphs 54+d, right-aligned: each one is shifted by its width difference from
		// glyph 54. For volume 45, glyph 58 is drawn at 114 + adv(54) - adv(58) and glyph 59 at
		// 123. Values outside 0..100 give wrong glyph indexes.
		if (bestTime==0)
		{
			arrowSprite.drawCellAt(g,77,123,58,0,0,0);
		}
		else if (bestTime==100)
		{
			arrowSprite.drawCellAt(g,55,105+arrowSprite.getGlyphAdvance(54)-arrowSprite.getGlyphAdvance(55),58,0,0,0);
			arrowSprite.drawCellAt(g,54,114,58,0,0,0);
			arrowSprite.drawCellAt(g,54,123,58,0,0,0);
		}
		else
		{
			if (bestTime>=10)
			{
				arrowSprite.drawCellAt(g,54+bestTime/10,114+arrowSprite.getGlyphAdvance(54)-arrowSprite.getGlyphAdvance(54+bestTime/10),58,0,0,0);
			}
			arrowSprite.drawCellAt(g,54+bestTime%10,123,58,0,0,0);
		}
		arrowSprite.drawCellAt(g,64,132,58,0,0,0);
		textFont.drawTextAligned(g,labels[1].toUpperCase(),73,50,17);
	}


	public static final void drawPlayEntry(Graphics g,boolean highlighted)
	{
		int rowGlyph = 12;
		int highlightAnim = -1;

		if (highlighted)
		{
			rowGlyph = 37;
			highlightAnim = 4;
			textFont.setPalette(1);
		}

		g.setClip(39,70,130,arrowSprite.getGlyphHeight(rowGlyph));
		drawSprite(g,null,0,0,0,false);

		if (rowGlyph==37)
		{
			arrowSprite.drawCellAt(g,rowGlyph,39,70,0,0,0);
		}
		if (highlightAnim!=-1)
		{
			arrowSprite.drawAndAdvance(highlightAnim,g,39,70,true);
		}
		arrowSprite.drawAndAdvance(7,g,39,65,true);
		textFont.drawTextAligned(g,labels[2],122,77,17);
	}


	public static final void drawStatisticsEntry(Graphics g,boolean highlighted)
	{
		int rowGlyph = 12;
		int highlightAnim = -1;

		if (highlighted)
		{
			rowGlyph = 37;
			highlightAnim = 4;
			textFont.setPalette(1);
		}

		g.setClip(39,94,130,arrowSprite.getGlyphHeight(rowGlyph));
		drawSprite(g,null,0,0,0,false);

		if (rowGlyph==37)
		{
			arrowSprite.drawCellAt(g,rowGlyph,39,94,0,0,0);
		}

		if (highlightAnim!=-1)
		{
			arrowSprite.drawAndAdvance(highlightAnim,g,39,94,true);
		}
        textFont.drawTextAligned(g,labels[3], 104, 101,17);
	}


    public static final void drawPromoEntry(Graphics g,int rowY)
    {
		textFont.setPalette(1);
		g.setClip(39,119+10,169,46);
        textFont.drawTextAligned(g,labels[182] ,103, rowY+3,17 );
        // blinking marker until the entry has been opened once
        if (saveData[4]==0&&animTick%10<5)
        arrowSprite.drawCellAt(g,76,167,rowY+3,0,0,0);
    }


	public static final void drawMenuList(Graphics g,boolean highlighted)
    {
		g.setClip(39,119+10,169,46);
		drawSprite(g,null, 0, 0, 0, false);
		int firstShown = 0,rowY = 0;

		// Three rows are visible and firstShown is the first entry shown. Entries 0 to 2 are
		// drawn elsewhere, so up to cursor 4 the window stays at 3. After that it keeps the selection
		// in the middle, clamped so the last entry (8 with promos, 7 without) fills the bottom
		// row.
		if (cursor<=3) {
			firstShown = 3;
		} else if (cursor==8&&IgpPromo.hasPromos) {
			firstShown = 6;
		} else if (cursor==7&&!IgpPromo.hasPromos) {
			firstShown = 5;
		} else{
			firstShown = cursor-1;
		}

    	for(int i=0;i<3;i++)
    	{
    		textFont.setPalette(0);
    		rowY = 119+10+i*15;

    		if (firstShown+i==cursor)
    		{
    			arrowSprite.drawCellAt(g,67,39,rowY,0,0,0);
    			textFont.setPalette(1);
    		}
    		String rowLabel;
    		if (IgpPromo.hasPromos) {
    			rowLabel = labels[firstShown+i];
    			// With promos, labels are indexed one lower, so the sound toggle is row 6 here and
    			// row 5 in the branch below.
    			if (firstShown+i-1==5){
    				rowLabel = rowLabel+" "+ (soundOn?labels[9]:labels[10]);
    			}
    			// Row 0 here is entry 3, which gets the blinking marker.
    			if (cursor<=4 && i==0) {
    				drawPromoEntry(g,rowY);
    			}else {
    				g.setClip(39,119+10,169,46);
    		        textFont.drawTextAligned(g,rowLabel, 103, rowY+3,17);
    			}
			} else {
				rowLabel = labels[firstShown+i+1];
				if (firstShown+i==5){
					rowLabel = rowLabel+" "+ (soundOn?labels[9]:labels[10]);
				}
				textFont.drawTextAligned(g,rowLabel, 103, rowY+3,17);
			}
    	}
    }


	public static final void drawMainMenu(Graphics g,boolean drawAll)
    {
		boolean drawedAll = false;

		if (needsInit)
        {
			loadMenuAssets();
            redrawBackBuffer(8);

			drawnFromOffscreen = true;

			lastKey = -1;
			// boardCol keeps the last confirmed entry so the menu reopens on it.
			cursor = boardCol;
			previousEntry = 0;
			screenDirty = true;
			clearRequested = true;
			needsRedraw = true;

			if (!menuTrackStarted) {
				stopTrack();
				playTrack(0);
				menuTrackStarted = true;
            }

			g.setColor(COLOR_WHITE);
			g.fillRect(0,0,208,208);

			textFont.setPalette(0);
			drawBackground(g,true);

            drawedAll = true;

			if (isOverlayVisible)
			{
				if (gameWon)
                {
					openDialog(5);
                }
                else
                {
					openDialog(6);
                }
				isOverlayVisible = false;
			}

			needsInit = false;
        }

		if (!exitRequested && dialogPending)
		{
			screenDirty = true;
		}

		if (screenDirty)
		{
			if ((!exitRequested && dialogPending) || clearRequested)
			{
				textFont.setPalette(0);
				if(!drawedAll)
					drawBackground(g,clearRequested);
				clearRequested = false;
			}

			textFont.setPalette(0);

			// previousEntry is the entry that was just left, set before cursor moved. It is
			// redrawn without highlight, and every index from 3 up is in the border list.
			switch (previousEntry)
			{
				case 0:
					drawChallengeEntry(g,false);
					drawMenuList(g,true);
					break;
				case 1:
					drawPlayEntry(g,false);
					break;
				case 2:
					drawStatisticsEntry(g,false);
					drawMenuList(g,true);
					break;
				case 3:
					drawMenuList(g,true);
					break;
				default:
					break;
			}

			g.setClip(0, 0, 208, 208);

        }
		g.setClip(0, 0, 208, 208);

		switch (cursor)
		{
			case 0:
				drawChallengeEntry(g,true);
				drawMenuList(g,true);
				break;
			case 1:
				drawPlayEntry(g,true);
				drawMenuList(g,true);
				break;
			case 2:
				drawStatisticsEntry(g,true);
				drawMenuList(g,true);
                break;
			case 3:
                drawMenuList(g, true);
                break;
			default:
                break;
		}
		// Entries from 1 up refresh the markers above and below the list. The top one needs cursor
		// above 2, and the bottom one is hidden on the last entry.
		if (cursor>0){
			drawMainMenuArrows(g);
		}
	}


	public static final void drawMainMenuArrows(Graphics g)
	{
		g.setClip(94,119-2,16,12);
		drawSprite(g,backdropSprite,0,0,0,false);
		g.setClip(94,175,16,12);
		drawSprite(g,backdropSprite,0,0,0,false);

		g.setClip(0, 0, 208, 208);
		if (cursor>2){
			arrowSprite.drawAndAdvance(0,g,97,119,true);
			if (cursor<(IgpPromo.hasPromos?8:7)){
				arrowSprite.drawAndAdvance(2,g,98,175,true);
			}
		}
		g.setClip(0, 0, 208, 208);
	}


	public static final void handleMenuKey()
	{
		if (pendingAction>0)
		{
			// A key while the result is shown only frees its images and is consumed.
			if ( gameWon)
			{
				gameWon=false;
				closeDialog();
				pendingAction=-1;
			}
			screenDirty=true;
		}
		switch (pendingAction)
		{
			case 3:
			case 13:
				if (cursor>0) {
					previousEntry = cursor;
					if (previousEntry>3){
						previousEntry = 3;
					}
					cursor--;
					screenDirty=true;
					if (!isTrackPlaying(0)) {
						playTrack(1);
					}
				}
				break;
			case 6:
			case 17:
            case 18:
				if ( !isTrackPlaying(0)&&cursor!=0)
                {
					playTrack(2);
                }
				int selectNav = cursor;
				boardCol = cursor;
            	if (cursor==3&&IgpPromo.hasPromos){
					saveData[4] = 1;
					writeRecord(1,saveData);
					nextScreen = 33;
					IgpPromo.beginScreen(labels[28],0);
            		return;
				}
            	// the extra entry shifts the following ones by one
            	if (IgpPromo.hasPromos&&cursor>3){
            		selectNav--;
            	}
				if (selectNav==0){
					popupCountdown = 0;
					setScreen(28);
				}else if (selectNav==1){
					lastKey = 0;
					needsInit = true;
					nextScreen = 9;
				}else if (selectNav==7){
					lastKey = 0;
					needsInit = true;
					nextScreen = 27;
				} else if (selectNav==3){
					profileFromMenu = true;
					loadDialogAssets();
					changeState(6);
                }else if (selectNav==2){

                    needsInit=true;

                    if (highScoreBackdrop == null) {
                    	highScoreBackdrop = loadBackground(0);
                    }
                    pendingAction=-1;
                    statsPage=0;

                    nextScreen=25;

					GloftENTR.canvas.repaint();
                }else if (selectNav==4){
			        nextScreen=31;
			        needsInit=true;

				}else if (selectNav==6){

		        nextScreen=32;
		        needsInit=true;

				}else if (selectNav==5){
					soundOn=!soundOn;
					if (soundOn) {
						playTrack(0);
					} else {
						stopTrack();
					}
				}
                break;
			case 9:
			case 14:
				if (cursor<(IgpPromo.hasPromos?8:7)) {
					previousEntry = cursor;
					if (previousEntry>3){
						previousEntry = 3;
					}
					cursor++;
					screenDirty=true;
					if (!isTrackPlaying(0)) {
						playTrack(1);
					}
				}
				break;
			default:
				break;
		}
		pendingAction=-1;
	}


	public static final void drawGroupMenu(Graphics g)
	{
		g.setClip(39,38,169,70);
		drawSprite(g, null, 0, 0, 0, false);

	    for (int row=0;row<3;row++)
	    {
			int selected = (menuLevel == 1) ? menuGroup : cursor;
			textFont.setPalette(0);

			if (row==selected)
		    {
				textFont.setPalette(1);
				arrowSprite.drawCellAt(g,67,39,50 + row*15,0,0,0);
		    }
			textFont.drawTextAligned(g,labels[40+row],104, 50 + 3+row*15,17);
	    }
	}


	public static final void drawLevelSelect(Graphics g)
	{
		int row = 0;

		textFont.setPalette(1);

        switch(groupSizes[menuGroup])
        {
        	case 3:
                // two cells on top, one centered below
                int cellW = arrowSprite.getGlyphAdvance(74);
                int cellH = arrowSprite.getGlyphHeight(74);
                // pX divides the leftover width into three equal gaps, and space takes the
                // rounding remainder. With cellW 60, pX is 29, space is 30, and the third cell is
                // centred at 74.
                int pX = (208-(cellW<<1))/3;
                int space = 208-((cellW+pX)<<1);
                int centredX = ((208-cellW)>>1);
                // The second row ends 1.5 cells above its cell's top. With cellH 40, secondRowY is 128 and
                // firstRowY is 68.
                int secondRowY = 208-(cellH<<1);
                int firstRowY = secondRowY-cellH-(cellH>>1);

				g.setClip(pX,firstRowY,208-(pX<<1),secondRowY-firstRowY+cellH);
				drawSprite(g, null, 0, 0, 0, false);
				int firstIcon = 0;
				// firstIcon is the first icon index of this group: the total size of all earlier
				// groups.
				for(int i=0;i<menuGroup;i++){
					firstIcon += groupSizes[i];
				}
				// Glyph 74 frames the selected cell and 73 the others. Selected icons start at 13
				// and unselected ones at 25.
				arrowSprite.drawCellAt(g,cursor==0?74:73,pX,firstRowY,0,0,0);
				arrowSprite.drawCellAt(g,cursor==0?13+firstIcon:25+firstIcon,pX,firstRowY-4+4,0,0,0);

                arrowSprite.drawCellAt(g,cursor==1?74:73,pX+cellW+space,firstRowY,0,0,0);
				arrowSprite.drawCellAt(g,cursor==1?13+firstIcon+1:25+firstIcon+1,pX+cellW+space,firstRowY-4+4,0,0,0);

                arrowSprite.drawCellAt(g,cursor==2?74:73,centredX,secondRowY,0,0,0);
				arrowSprite.drawCellAt(g,cursor==2?13+firstIcon+2:25+firstIcon+2,centredX,secondRowY-4+4,0,0,0);

				return;
			default:
                // 2x2 grid
                g.setClip(26,119,161,76);
				drawSprite(g, null, 0, 0, 0, false);

				for (row=0;row<2;row++)
				{
					for (int col=0;col<2;col++)
					{
		                // Cell index is 2*row+col, compared with cursor; columns are 80 px
		                // apart and rows 27 px.
		                int cellX = 26+80*col, cellY = 119 + 27*row;

						arrowSprite.drawCellAt(g,((2*row+col)==cursor)?74:73,cellX,cellY+4,0,0,0);

						// The fixed starts 17 and 29 equal 13 and 25 plus four, so they match case
						// 2's formula only while groupSizes[0] is 4.
						switch (menuGroup)
						{
							case 0:
								if ((2*row+col)==cursor)
								{
									arrowSprite.drawCellAt(g,13+row*2+col,cellX,cellY+4,0,0,0);
								} else {
								arrowSprite.drawCellAt(g,25+row*2+col,cellX,cellY+4,0,0,0); }
								break;
							case 1:
								if ((2*row+col)==cursor)
								{
									arrowSprite.drawCellAt(g,17+row*2+col,cellX,cellY+4,0,0,0);
								} else {
								arrowSprite.drawCellAt(g,29+row*2+col,cellX,cellY+4,0,0,0); }
								break;
							case 2:
								if ((2*row+col)==cursor)
								{
									arrowSprite.drawCellAt(g,13+groupSizes[0]+groupSizes[1]+row*2+col,cellX,cellY+4,0,0,0);
								} else {
								arrowSprite.drawCellAt(g,25+groupSizes[0]+groupSizes[1]+row*2+col,cellX,cellY+4,0,0,0); }
								break;
							default:
								break;
						}
					}
				}
				return;
        }
	}

	public static int currentPalette;

	public static int starCount;


	public static final void drawGroupMenuArrows(Graphics g, int y1, int y2)
	{

		g.setClip(99, y1, 18, 10);
		drawSprite(g, null, 0, 0, 0, false);
		if (menuLevel == 0)
			arrowSprite.drawAndAdvance(0, g, 99, y1 + 1, true);
		g.setClip(99, y2, 18, 10);
		drawSprite(g, null, 0, 0, 0, false);
		if (menuLevel == 0)
			arrowSprite.drawAndAdvance(2, g, 99, y2, true);

	}


	public static final void drawTrainingMenu(Graphics g2, boolean isOn)
	{

		if (needsInit)
		{
			// On (re)entry the menu level, cursor and group are restored from savedMenuLevel,
			// savedMenuCursor and savedGroup, which the selection handlers store before leaving.
			clearRequested = true;
			challengeMode = false;
			cursor = savedMenuCursor;
			menuLevel = savedMenuLevel;
			menuGroup = savedGroup;
			screenDirty = true;
			redrawBackBuffer(9);
			g2.setColor(COLOR_WHITE);
			g2.fillRect(0, 0, 208, 208);
			if (menuLevel != 0)
				isBoardEmpty = true;
			else
				if (countNonZero(keyBuffer, keyBuffer.length) > 0)
					openDialog(9);
				else
					openDialog(8);

			needsInit = false;
		}
		if (!exitRequested)
		{
			screenDirty = true;
			isBoardEmpty = true;
		}
		if (screenDirty)
		{

			if ((!exitRequested) || (clearRequested))
			{
				drawSprite(g2, null, 0, 0, 0, false);
				clearRequested = false;
			}

			switch (menuLevel)
			{
			case 0:
				drawGroupMenu(g2);
				break;
			case 1:
				if (isBoardEmpty)
				{
					drawGroupMenu(g2);
					isBoardEmpty = false;
				}
				drawLevelSelect(g2);
				break;
			default:
				break;
			}
			g2.setClip(0, 0, 208, 208);
			drawPageIcons(g2, 0, 1);
			screenDirty = false;
		}

		if (isBoardFull)
			textFont.drawTextLine(labels[68], 104, 0, 17);

		if (menuLevel == 0)
		{
			drawGroupMenuArrows(g2, 39, 97);
		}
	}


	public static final void processMenuInput()
	{

		if (pendingAction > 0)
			screenDirty = true;

		switch (pendingAction)
		{
		case 3:
		case 13:
			switch (menuLevel)
			{
			case 0:
				cursor--;
				if (cursor < 0)
					cursor = 2;
				break;

			case 1:
				if (3 == groupSizes[menuGroup])
				{
					cursor--;
					if (cursor < 0)
						cursor = 2;
				}
				else
				{
					if (cursor >= 2)
						cursor -= 2;
				}
				break;

			default:
				break;
			}
			if (!isTrackPlaying(0))
				playTrack(1);
			screenDirty = true;
			break;

		case 9:
		case 14:
			switch (menuLevel)
			{
			case 0:
				cursor++;
				if (cursor > 2)
					cursor = 0;
				break;

			case 1:
				// A group of three is a wrapping list. Any other size is laid out two per row, so
				// vertical moves step by 2 and only act when the target row exists.
				if (3 == groupSizes[menuGroup])
				{
					cursor++;
					if (3 <= cursor)
						cursor = 0;
				}
				else
				{
					if (cursor < 2)
						cursor += 2;
				}
				break;

			default:
				break;
			}

			if (!isTrackPlaying(0))
				playTrack(1);

			screenDirty = true;
			break;

		case 5:
		case 15:
			switch (menuLevel)
			{
			case 1:
				cursor--;
				if (3 == groupSizes[menuGroup])
				{
					if (cursor < 0)
						cursor = 2;
				}
				else
					if (cursor < 0)
						cursor = 3;
				screenDirty = true;
				break;

			default:
				break;
			}
			if (!isTrackPlaying(0))
				playTrack(1);
			break;

		case 7:
		case 16:
			switch (menuLevel)
			{
			case 1:
				cursor++;
				if (cursor >= groupSizes[menuGroup])
					cursor = 0;
				break;

			default:
				break;
			}

			if (!isTrackPlaying(0))
				playTrack(1);

			screenDirty = true;
			break;

		case 6:
		case 17:
		case 18:
			closeDialog();
			if (menuLevel == 0)
			{
				// Going down a level keeps the previous group in savedGroup so that action 19 at
				// level 1 can restore it and put the cursor back on the group.
				savedGroup = menuGroup;
				menuGroup = cursor;
				savedMenuLevel = menuLevel;
				menuLevel = 1;
				isBoardEmpty = true;
				savedMenuCursor = cursor;
				cursor = 0;
				if (!isTrackPlaying(0))
					playTrack(2);
				screenDirty = true;
			}
			else
				if (menuLevel == 1)
				{

					needsInit = true;
					isBoardFull = false;
					lastKey = 0;
					// Turns the group and position into a flat index across all groups. With sizes
					// 3 and 4, group 1 position 2 gives 3 + 2 = 5. drawLevelItems reads labels[44
					// + lastKey] and inventory[lastKey] with it.
					for (int i = 0; i < menuGroup; i++)
						lastKey += groupSizes[i];
					lastKey += cursor;
					nextScreen = 11;
					savedGroup = menuGroup;
					savedMenuLevel = menuLevel;
					savedMenuCursor = cursor;

					if (!isTrackPlaying(0))
						playTrack(2);
				}
			break;
		case 19:
			switch (menuLevel)
			{
			case 0:
				closeDialog();

				needsInit = true;
				textFont.setPalette(0);
				nextScreen = 8;

				savedMenuCursor = 0;
				savedMenuLevel = 0;
				savedGroup = -1;

				break;

			case 1:
				menuLevel = 0;
				cursor = menuGroup;
				menuGroup = savedGroup;
				screenDirty = true;
				clearRequested = true;
				break;

			}
			break;
		case 11:
			isSaving = !isSaving;
			break;

		}
		// Each action is consumed once, whether or not any case handled it.
		pendingAction = -1;
	}


	public static final void drawExitConfirm(Graphics g2, int block)
	{

		if (needsInit || screenDirty)
		{
			g2.setColor(0);
			g2.fillRect(0, 0, 208, 208);

			textFont.setPalette(1);

			textFont.drawHighlightedText(
					g2,
					((new StringBuffer()).append(labels[29]
							.toUpperCase()).append(" ").append(
									labels[30].toUpperCase()))
									.toString(), "", 0, 0, 198,
									true, 0, 188, false, false, 4);
			textFont.drawText(g2, labels[61].toUpperCase(), 3, 188);
			textFont.drawText(g2, labels[62]
					.toUpperCase(),
					205 - textFont
					.getStringWidth(labels[62]
							.toUpperCase()), 188);

			needsInit = false;
			screenDirty = false;
		}

	}


	public static final void handleExitConfirmKey()
	{
		// 19 goes back to screen 8 and 18 ends the program. Any other action is simply dropped.
		if (pendingAction == 19)
		{
			needsInit = true;
			nextScreen = 8;
		}
		else
			if (pendingAction == 18)
			{
				finished = true;
			}
		pendingAction = -1;
	}


	public static final void drawLevelItems(Graphics g)
	{

		drawSprite(g, null, 0, 0, 0, false);
		textFont.setPalette(0);
		textFont.drawText(g, labels[44 + lastKey]
				.toUpperCase(), 104 - textFont.getStringWidth(labels[44 + lastKey]
						.toUpperCase()) / 2, 50);
		for (int i = 0; i < 3; i++)
		{
			if (i == cursor)
				arrowSprite.drawCellAt(g, 67, 39, 80 + i * 26, 0, 0, 0);

			// Options that processActionInput treats as locked are drawn with labels[68] instead
			// of their own label.
			if (lastKey > groupSizes[0] + (groupSizes[1]) - 1
					&& i + 1 > inventory[lastKey] && i != 0)
				textFont.drawTextAligned(g, labels[68]
						.toUpperCase(), 104, 80 + i * 26 + 3,
						17);
			else
				textFont.drawTextAligned(g, labels[56 + i]
						.toUpperCase(), 104, 80 + i * 26 + 3,
						17);

		}
		drawPageIcons(g, 0, 1);
	}


	public static final void drawDifficultyScreen(Graphics g, boolean detailed)
	{

		if (needsInit)
		{
			cursor = 0;
			screenDirty = true;
			
				redrawBackBuffer(11);
			textFont.setPalette(0);
			g.setClip(0, 0, 208, 208);
			drawLevelItems(g);
			needsInit = false;
		}

		if (screenDirty)
		{
			g.setClip(0, 0, 208, 208);
			drawLevelItems(g);
			textFont.setPalette(0);
			screenDirty = false;
			g.setClip(0, 0, 208, 208);

			textFont.setPalette(1);
			if (lastKey > groupSizes[0] + groupSizes[1] - 1
					&& cursor + 1 > inventory[lastKey] && cursor != 0)
				textFont.drawTextAligned(g, labels[68]
						.toUpperCase(), 104, 80 + cursor * 26 + 3,
						17);
			else
				textFont.drawTextAligned(g, labels[56 + cursor]
						.toUpperCase(), 104, 80 + cursor * 26 + 3,
						17);

		}

	}


	public static final void processActionInput()
	{

		if (pendingAction > 0)
			screenDirty = true;

		switch (pendingAction)
		{
		case 3:
		case 13:
			// Entries past the first two groups are gated by their inventory value: 1 allows only
			// option 0, 2 allows options 0 and 1, and 3 allows all three. While isSaving is set
			// these checks are skipped.
			if ((lastKey > groupSizes[0] + (groupSizes[1]) - 1)
					&& !isSaving)
			{
				// With only option 0 open, the cursor stays put and track 3 plays instead of the
				// move sound.
				if ((cursor == 0) && (inventory[lastKey] < 2))
				{
					if (!isTrackPlaying(0))
						playTrack(3);
					break;
				}
				cursor--;
				if (cursor < 0)
					cursor = 2;

				if ((inventory[lastKey] == 2) && (cursor == 2))
					cursor = 1;

				if (!isTrackPlaying(0))
					playTrack(1);

				break;
			}
			else
				cursor--;

			if (cursor < 0)
				cursor = 2;

			if (!isTrackPlaying(0))
				playTrack(1);

			screenDirty = true;
			break;
		case 9:
		case 14:
			if (lastKey > groupSizes[0] + (groupSizes[1]) - 1
					&& !isSaving)
			{
				if ((cursor == 0) && (inventory[lastKey] < 2))
				{
					if (!isTrackPlaying(0))
						playTrack(3);
					break;
				}
				else
					if (cursor == 1 && inventory[lastKey] < 3)
					{
						cursor++;
						if (inventory[lastKey] == 2 && cursor > 1)
							cursor = 0;

						if (!isTrackPlaying(0))
							playTrack(1);

						break;
					}

			}

			cursor++;
			if (cursor > 2)
				cursor = 0;

			if (!isTrackPlaying(0))
				playTrack(1);

			screenDirty = true;
			break;
		case 6:
		case 17:
		case 18:
			if (lastKey > groupSizes[0] + (groupSizes[1]) - 1
					&& !isSaving)
			{
				// Confirming a locked option does nothing and leaves the screen as it is.
				if ((cursor == 1 && inventory[lastKey] < 2)
						|| (cursor == 2 && inventory[lastKey] < 3))
					break;

			}
			boardCol = 0;
			savedMenuCursor = 0;
			savedMenuLevel = 0;
			savedGroup = -1;

			needsInit = true;
			if (!isTrackPlaying(0))
				playTrack(2);

			challengeMode = false;
			backdropSprite = null;
			difficulty = (byte) cursor;
			nextScreen = 30;
			break;
		case 19:

			needsInit = true;
			textFont.setPalette(0);
			nextScreen = 9;

			break;

		}
		pendingAction = -1;
	}


	private static void replaceMarker(String marker, String property)
	{
		int i;

		if ((i = codeText.indexOf(marker)) == -1)
			return;

		if (textBuffer == null)
			textBuffer = new StringBuffer();

		if (textBuffer.length() > 0)
			textBuffer.delete(0, textBuffer.length());

		textBuffer.append(codeText);
		// Exactly one character is removed, so the marker must be a single character, and only its
		// first occurrence is replaced.
		textBuffer.delete(i, i + 1);
		textBuffer.insert(i, property);
		codeText = textBuffer.toString();
	}


	public static final void drawPageArrows(Graphics g2)
	{
		Sprite backdrop = backdropSprite;
		Sprite arrowSheet = arrowSprite;
		int rightAnim = 3;
		int leftAnim = 1;

		if (inSubmenu)
		{
			backdrop = null;
			arrowSheet = spriteSheet;

			rightAnim = firstChar;

			leftAnim = frameB;
		}

		g2.setClip(72, 170, 11, 11);
		drawSprite(g2, backdrop, 0, 0, 0, true);
		arrowSheet.drawAndAdvance(leftAnim, g2, 74, 170, true);

		g2.setClip(121, 170, 11, 11);
		drawSprite(g2, backdrop, 0, 0, 0, true);
		arrowSheet.drawAndAdvance(rightAnim, g2, 123, 170, true);
	}


	public static final void drawTextPage(Graphics g, int screen)
	{

		g.setClip(0, 0, 208, 208);
		if (inSubmenu)
			drawSprite(g, null, 0, 0, 0, true);
		else
			drawSprite(g, backdropSprite, 0, 0, 0, false);

		if (codeText != null)
		{
			cursorSprite
			.drawTextRange(g, codeText.toUpperCase(),
					charBuffer, 104, 29, pageStarts[currentPage - 1], pageStarts[currentPage]
					- pageStarts[currentPage - 1], 20, 17);
			cursorSprite.drawTextAligned(g, (new StringBuffer()).append(
					"").append(currentPage).append(" / ").append(
							pageCount).toString(), 104, 172, 17);
		}

		drawPageIcons(g, -1, 1);
	}


	public static final void drawTextScreen(Graphics g, int screen)
	{

		if (needsInit)
		{
			drawnFromOffscreen = false;

			if (screen == 31)
				codeText = labels[15];
			else
			{
				codeText = labels[16];
				// The version, with a leading space, replaces the '^' marker in the text.
				replaceMarker("^", " " + GloftENTR.midlet.getAppProperty("MIDlet-Version"));
			}

			if (cursorSprite == null)
				loadScreen(6, true);

			cursorSprite.lineSpacing += 5;

			charBuffer = cursorSprite.wrapText(codeText.toUpperCase(), 150, 180);
			wrappedLineCount = charBuffer[0];

			pageStarts[0] = 0;
			int i = 1;
			int fullPageEnd;
			int newStart;
			final int MAX_LINES = 10;

			// Builds pageStarts, where each entry is the first wrapped entry of charBuffer on a
			// page and a page spans at most MAX_LINES lines. A page ends early only where the
			// entry after the break starts, past any newlines, with '~'; otherwise it ends at the
			// full size. With 25 entries and no '~', pages start at 0, 10 and 20, pageStarts[3] is
			// 25 and pageCount is 3.
			do
			{
				fullPageEnd = pageStarts[i - 1] + MAX_LINES;
				if (fullPageEnd >= wrappedLineCount)
					break;

				newStart = fullPageEnd - 1;
				for (; newStart > pageStarts[i - 1]; newStart--)
				{
					int pos = charBuffer[2 * (newStart - 1) + 1];
					char lineEnd = charBuffer[2 * newStart + 1];

					for (; pos < lineEnd && codeText.charAt(pos) == '\n'; pos++);

					if (pos < lineEnd)
						break;
				}

				for (; newStart > pageStarts[i - 1]; newStart--)
				{

					if (codeText.charAt(charBuffer[2 * (newStart - 1) + 1] - 1) == 32)
						continue;

					break;
				}

				if (newStart > pageStarts[i - 1])
				{
					int pos = charBuffer[2 * (newStart - 1) + 1];
					char lineEnd = charBuffer[2 * newStart + 1];

					for (; pos < lineEnd && codeText.charAt(pos) == '\n'; pos++)
						;

					if (pos < lineEnd && codeText.charAt(pos) == 126)
						newStart = newStart;
					else
						newStart = fullPageEnd;
				}
				else
					newStart = fullPageEnd;

				pageStarts[i] = newStart;

				i++;
			} while (true);

			pageStarts[i] = wrappedLineCount;
			pageCount = i;

			currentPage = 1;
			scrollOffset = 0;

			needsInit = false;
			screenDirty = true;
		}

		switch (pendingAction)
		{
		case 5:
		case 15:

			currentPage--;
			// Pages are numbered from 1, and drawTextPage reads pageStarts[currentPage - 1], so
			// currentPage must stay within 1..pageCount. Both directions wrap.
			if (currentPage == 0)
				currentPage = pageCount;
			screenDirty = true;
			break;

		case 16:
		case 7:

			currentPage++;
			if (currentPage > pageCount)
				currentPage = 1;
			screenDirty = true;
			break;
		case 19:
			drawnFromOffscreen = true;
			unloadScreen(6);

			charBuffer = null;
			codeText = null;

			if (inSubmenu)
			{
				inSubmenu = false;
				screenDirty = true;
			}
			else
			{
				nextScreen = 8;
				needsInit = true;

				lastKey = 1;
				cursor = 1;
			}
			break;

		}

		pendingAction = -1;

		if (codeText != null)
		{
			if (screenDirty)
			{
				drawTextPage(g, 31);
				screenDirty = false;
			}
			drawPageArrows(g);
		}
	}


	public static final void drawPageIcons(Graphics g, int leftIcon, int rightIcon)
	{
		int top = 0;
		// An icon index of -1 means no icon. The height comes from the right icon when there is
		// one.
		if (rightIcon > -1)
			top = hudPanel.getGlyphHeight(rightIcon);
		else if (leftIcon > -1)
			top = hudPanel.getGlyphHeight(leftIcon);

		// The full screen clip is needed to draw in the bottom corners. The caller's clip is saved
		// here and restored at the end.
		int x = g.getClipX(), y = g.getClipY(), w = g.getClipWidth(), h = g.getClipHeight();

		g.setClip(0, 0, 208, 208);
		if (rightIcon > -1)
			hudPanel.drawCellAt(g, rightIcon, 208 - hudPanel.getGlyphAdvance(rightIcon), 208 - top, 0, 0, 0);

		if (leftIcon > -1)
			hudPanel.drawCellAt(g, leftIcon, 0, 208 - top, 0, 0, 0);

		g.setClip(x, y, w, h);
	}


	public static final void playTrack(int track)
	{
		if (!soundOn)
			return ;
		if (isTrackPlaying(track))
			return ;
		// Tracks 4 and 5 may replace any track, but no other track may interrupt them while they
		// play.
		if (track == 4 || track == 5)
		{

		}
		else
			if (isTrackPlaying(4) || isTrackPlaying(5))
				return ;

		// The range matches the 24 streams built by loadTrackStreams.
		if (track < 0 || track >= 24)
			return ;
		try
		{
			if (track != currentTrack)
			{
				stopTrack();

				// A new player is built only when the track changes. The stream is rewound first
				// because the previous player read it to the end.
				slotStreams[track].reset();
				musicPlayer = Manager.createPlayer(slotStreams[track], "audio/midi");
				musicPlayer.addPlayerListener(GloftENTR.canvas);
				musicPlayer.realize();
				musicPlayer.prefetch();
			}
			musicPlayer.start();
			// Set only after start succeeds. When creation fails, stopTrack has already left
			// currentTrack at -1, so the next call tries again.
			currentTrack = track;
		}
		catch (Exception exception)
		{
			return ;
		}
	}


	private static boolean isTrackPlaying(int track)
	{
		if (track == -1)
		{
			// Passing -1 asks whether any track is playing.
			if (musicPlayer != null && musicPlayer.getState() == Player.STARTED)
				return true;
		}
		else
			if ((musicPlayer != null) && (currentTrack == track) && (musicPlayer.getState() == Player.STARTED))
				return true;
		return false;
	}


	public static final void stopTrack()
	{
		if (musicPlayer != null)
		{
			try
			{
				musicPlayer.close();
			}
			catch (Exception exception)
			{
			}
			musicPlayer = null;
		}
		currentTrack = -1;
	}


	private static byte[] loadTrackStreams(int i)
	{
		loadResource("/s");

		// All 24 slots are copied from the resource loaded from /s before releaseImages runs.
		for (i = 0; i < 24; i++)
			slotStreams[i] = new ByteArrayInputStream(getEntryData(i));

		releaseImages();

		return null;
	}


	public final void playerUpdate(Player player, String s, Object obj)
	{
	}


	public static final void resetGameData()
	{
		for (int i = 0; i < inventory.length; i++)
		{
			// Entries past the first two groups start at 1, which leaves only their first option
			// open. All other entries start at 0.
			if (i > groupSizes[0] + (groupSizes[1]) - 1)
				inventory[i] = 1;
			else
				inventory[i] = 0;
		}

		for (int i = 0; i < highScores.length; i++)
			highScores[i] = 0;

		for (int i = 0; i < cellData.length; i++)
		{
			for (int j = 0; j < cellData[i].length; j++)
				cellData[i][j] = 0;
		}

		for (int i = 0; i < boardData.length; i++)
		{
			for (int j = 0; j < boardData[i].length; j++)
				boardData[i][j] = 0;
		}

		for (int i = 0; i < boardData.length; i++)
		{
			for (int j = 0; j < boardData[i].length; j++)
				boardData[i][j] = 0;
		}

		for (int i = 0; i < keyBuffer.length; i++)
			keyBuffer[i] = 0;

		bonusCount = 0;
		bestTime = 0;
		levelPercent = 0;
		previousPercent = 0;

		bonusReady = true;

		hardMode = 0;
		finalScore = 0;
		bonusMode = 0;
		bonusTier = 0;
	}


	public static final boolean loadGame(boolean isNew)
	{

		return openOrCreateStore(isNew, false);
	}


	public static final boolean openOrCreateStore(boolean isNew, boolean isLoad)
	{
		int i;

		try
		{
			// Returns true only when the store "etc" already exists. When it is missing, false is
			// returned even if isNew created it.
			recordStore = RecordStore.openRecordStore("etc", false);

		}
		catch (RecordStoreException e)
		{

			if (isNew)
			{
				try
				{
					recordStore = RecordStore.openRecordStore("etc", true);
				}
				catch (RecordStoreException exception) {
				}

				if (saveData == null)
					saveData = new byte[6];

				saveData[0] = 1;
				saveSlot = 0;
				hardMode = 0;
				finalScore = 0;
				bonusMode = 0;

				if (inventory == null) inventory = new int[12];
				for (i = 0; i < 12; i++)
				{
					if (i > groupSizes[0] + (groupSizes[1]) - 1)
						inventory[i] = 1;
					else
						inventory[i] = 0;
				}
				if (highScores == null) highScores = new int[5];

				try
				{
					// A new store numbers its records from 1, so these four empty records take IDs
					// 1 to 4. writeSlot and saveIfRequested (saveSlot + 2) then overwrite them
					// with setRecord.
					for (i = 0; i < 4; i++)
						recordStore.addRecord(null, 0, 0);
					// writeRecord opens and closes the store itself.
					closeRecordStore();

					writeSlot(1, saveData);
					saveGame(saveSlot);
				}
				catch (RecordStoreException recordStoreException) {
				}
			}
			return false;

		}
		finally
		{
			// Runs on every path, so the store is never left open after this check.
			closeRecordStore();

		}
		return true;
	}


	public static final boolean openRecordStore(boolean createIfNecessary)
	{
		try
		{
			recordStore = RecordStore.openRecordStore("etc", createIfNecessary);
			return true;
		}
		catch (RecordStoreException e)
		{
			return false;
		}
	}


	public static final void closeRecordStore()
	{
		if (recordStore != null)
		{
			try
			{
				recordStore.closeRecordStore();
			}
			catch (RecordStoreNotOpenException e)
			{
			}
			catch (RecordStoreException e)
			{
			}
			recordStore = null;
		}
	}


	public static final void saveIfRequested()
	{
		if (saveComplete)
		{
			writeRecord(saveSlot + 2, levelData);
		}
	}


	public static final void writeRecord(int recordId, byte[] src)
	{

		// Opened without create, so writing fails quietly when the store was never made.
		if (openRecordStore(false))
		{
			try
			{

				// The checksum is written into src itself before storing, so the caller's array
				// holds it afterwards.
				writeChecksum(src);

				recordStore.setRecord(recordId, src, 0, src.length);
			}
			catch (InvalidRecordIDException e)
			{
				return;
			}
			catch (RecordStoreNotOpenException e)
			{
				return;
			}
			catch (RecordStoreException e)
			{
			}
			finally
			{
				// Each write closes the store it opened.
				closeRecordStore();
			}
		}
	}


	// levelTable holds one triple per section: first index, stride, block size
	public static final int computeLevelOffset(int index, int section)
	{
		// The offset is the summed block sizes of all earlier sections plus (index - first index
		// of this section) * stride. With block size 10 for section 0, and first index 5 and stride 2
		// for section 1, index 8 in section 1 gives 10 + 3 * 2 = 16. index below the section's first
		// index gives a negative row.
		int total = 0;
		int indexInSection = index - levelTable[section * 3 + 0];
		for (int k = 0; k < section; k++)
			total += levelTable[k * 3 + 2];
		return total + indexInSection * levelTable[section * 3 + 1];
	}


    public static int currentBestTime;


    public static final void writeSlot(int location, byte[] dataToWrite) {
        // Each save file spans 66 record indexes, so a location is folded back to its offset
        // inside one file. For example, location 70 (slot 1, name) maps to index 2, the same as
        // location 2.
        if (location != 1) {// a slot inside a save file
            if (levelData == null) {
                levelData = new byte[778];
            }

            // rms values need to be calculated to write
            int rmsIndex = 2 + (location - 2) % 66;

            int i = 0;

            // Groups are tested pairwise: a section runs from its own first index up to the next
            // group's first index. The last group only serves as an upper bound.
            while (i < (levelTable.length / 3) - 1) {

                if (rmsIndex < levelTable[i * 3 + 0]
                        || rmsIndex >= levelTable[(i + 1) * 3 + 0]) {
                    if (i >= (levelTable.length / 3)) {
                        return;
                    }

                    i++;
                    continue;
                }

                int offset = computeLevelOffset(rmsIndex, i);

                // Index 2 holds the name. Filling its section with 0xFF (-1 as a byte) first lets
                // readSlot find where a shorter name ends at the first negative byte.
                if (rmsIndex == 2) {
                    for (int k = 0; k < levelTable[i * 3 + 1]; k++) {
                        levelData[offset + k] = (byte) 0xFF;
                    }
                }

                // never write past the size of the section
                int maxWriteLength = dataToWrite.length < levelTable[i * 3 + 1]
                        ? dataToWrite.length : levelTable[i * 3 + 1];

                // At most the section size is copied, so longer data is truncated and shorter data
                // leaves the rest of the section untouched.
                System.arraycopy(dataToWrite, 0, levelData, offset, maxWriteLength);
                break;
            }

            // From here on, the whole level array is what gets stored, under record id saveSlot +
            // 2.
            dataToWrite = levelData;
            location = saveSlot + 2;
        }

        if (location == 1) {// The environment file
            writeRecord(location, dataToWrite);
        }
    }


    public static final void resetSaveFields() {
        hardMode = 0;

        finalScore = 0;
        bonusMode = 0;
        if (inventory == null) {
            inventory = new int[12];
        }
        // Entries above index groupSizes[0] + groupSizes[1] - 1 start at 1 and the rest at 0. If
        // that sum is 8, indexes 8..11 start at 1.
        for (int i = 0; i < 12; i++) {
            if (i > groupSizes[0] + groupSizes[1] - 1) {
                inventory[i] = 1;
            } else {
                inventory[i] = 0;
            }
        }
    }


    // retrieve a record from rms
    public static final boolean readRecord(int index) {
        boolean status = false;

        // Record 1 is the environment record and goes to saveData. Any other id is a save file and
        // goes to levelData. The store is closed on every path, and the method returns false when
        // the store cannot be opened or the record is missing.
        if (openRecordStore(false)) {
            try {
                byte[] data = recordStore.getRecord(index);

                if (index == 1) {
                    saveData = data;
                } else {
                    levelData = data;
                }
                status = true;
            } catch (InvalidRecordIDException irie) {
                return status;
            } catch (RecordStoreNotOpenException rsnoe) {
                return status;
            } catch (RecordStoreException rse) {
                return status;
            } finally {
                closeRecordStore();
            }
        }

        return status;
    }


    public static final byte[] readSlot(int index) {
        byte[] data = null;

        if (index == 1) { // Load the environment file
            readRecord(1);
            return saveData;
        }

        // rms values need to be calculated to read
        index = 2 + (index - 2) % 66;

        int offset = 0, i = 0;
        // Uses the same section lookup as writeSlot. The destination chosen below also decides how
        // many bytes are copied out of levelData.
        for (i = 0; i < (levelTable.length / 3) - 1; i++) {
            if (index >= levelTable[i * 3 + 0]
                    && index < levelTable[(i + 1) * 3 + 0]) {
                offset = computeLevelOffset(index, i);// startingIndex

                switch (levelTable[i * 3 + 0]) {

                    case 2:
                    {
                        // Name length is the number of leading non-negative bytes, capped at 6.
                        // "ab" followed by 0xFF gives 2. A section starting with 0xFF still gives
                        // a length of 1.
                        int endIndex = 0;
                        for (int k = 0; k < levelTable[i * 3 + 1]; k++) {
                            if (levelData[k] >= 0) {
                                endIndex = k;
                            } else {
                                break;
                            }
                        }

                        endIndex++;
                        if (endIndex > 6) {
                            endIndex = 6;
                        }

                        data = new byte[endIndex];
                        break;
                    }

                    case 3:
                    {
                        // oneByte is shared, so the next readSlot or byteToArray call overwrites
                        // the returned array. Read [0] at once, as loadGame does.
                        data = oneByte;
                        break;
                    }

                    case 4:
                    {
                        data = new byte[8];
                        break;
                    }

                    case 5:
                    {
                        data = oneByte;
                        break;
                    }

                    case 6:
                    {
                        // dataBuffer is shared with intToBytes. Convert the result with bytesToInt
                        // before the next call.
                        data = dataBuffer;
                        break;
                    }

                    case 7:
                    {
                        data = oneByte;
                        break;
                    }

                    case 8:
                    {
                        data = dataBuffer;
                        break;
                    }

                    case 20:
                    {
                        // Returns the existing row, so the copy below refills cellData in place.
                        data = cellData[index - levelTable[i * 3 + 0]];
                        break;
                    }

                    case 56:
                    {
                        data = dataBuffer;
                        break;
                    }

                    case 61:
                    {
                        // Same as the cell rows: the board row is refilled in place.
                        data = boardData[index - levelTable[i * 3 + 0]];
                        break;
                    }

                    case 65:
                    {
                        data = dataBuffer;
                        break;
                    }

                    case 66:
                    {
                        data = dataBuffer;
                        break;
                    }
                }

                // copy the stored values
                System.arraycopy(levelData, offset, data, 0, data.length);

                break;
            }
        }

        return data;
    }


    private static void readHighScores(int rmsIndex) {
        if (highScores == null) {
            highScores = new int[5];
        }

        for (int i = 0; i < highScores.length; i++) {
            highScores[i] = bytesToInt(readSlot(rmsIndex + i));
        }
    }


    private static void readBoardSlots(int rmsIndex) {
        for (int i = 0; i < boardData.length; i++) {
            boardData[i] = readSlot(rmsIndex + i);
        }
    }


    private static void readCellSlots(int rmsIndex) {
        for (int i = 0; i < cellData.length; i++) {
            cellData[i] = readSlot(rmsIndex + i);
        }
    }


    /**
     * Rows come in groups of three, one per difficulty. For example, index 2 at difficulty 1 is
     * row 7.
     */
    private static byte[] getCellData(int index) {
        return cellData[index * 3 + difficulty];
    }


    private static void writeBoardSlots(int rmsIndex) {
        for (int i = 0; i < boardData.length; i++) {
            writeSlot(rmsIndex + i, boardData[i]);
        }

        saveIfRequested();
    }


    private static void writeCellSlots(int rmsIndex) {
        for (int i = 0; i < cellData.length; i++) {
            writeSlot(rmsIndex + i, cellData[i]);
        }

        saveIfRequested();
    }


    /**
     * Closes the store right after the write.
     */
    private static void writeSlotAndFlush(int recordId, byte[] data) {
        writeSlot(recordId, data);
        closeRecordStore();
    }


    private static void writeHighScores(int rmsIndex) {
        for (int i = 0; i < highScores.length; i++) {
            writeSlot(rmsIndex + i, intToBytes(highScores[i]));
        }

        saveIfRequested();
    }


    private static void saveGame(int slot) {
        try {

            // Byte N of the environment record flags slot N as used, and byte 3 holds the last
            // used slot. The record is rewritten only when the slot is new.
            if (saveData[slot] != 1) {
                // mark the slot as used and remember it as the last one
                saveData[slot] = 1;
                saveData[3] = (byte) slot;

                writeSlot(1, saveData);
            }

            // Cleared while the slot writes run and set again only after they all complete. If an
            // exception cuts the save short, it stays false.
            saveComplete = false;

            // character name
            writeSlot(2 + slot * 66,
                    messageBuffer.toString().getBytes());

            writeSlot(2 + slot * 66 + 1, byteToArray((byte) gender));

            writeSlot(2 + slot * 66 + 2, displayBuffer.toString()
                    .getBytes());

            // Layout relative to base = 2 + slot*66: +0 name, +1 gender, +2 display text, +3 hard
            // mode, +4 score, +5 bonus mode, +6..+17 inventory, +18..+53 cells, +54..+58 high
            // scores, +59..+62 board, +63 best time, +64 bonus tier. loadGame reads the same
            // offsets.
            int offset = 2 + slot * 66 + 3;
            writeSlot(offset, byteToArray(hardMode));

            writeSlot(offset + 1, intToBytes(finalScore));

            writeSlot(offset + 2, byteToArray(bonusMode));

            for (int i = 0; i < inventory.length; i++) {
                writeSlot(offset + 3 + i, intToBytes(inventory[i]));
            }

            writeCellSlots(offset + 3 + 12);

            int statsOffset = offset + 3 + 12 + 36;
            writeHighScores(statsOffset);

            int boardOffset = statsOffset + 5;
            writeBoardSlots(boardOffset);

            writeSlot(boardOffset + 4, intToBytes(bestTime));
            writeSlot(boardOffset + 4 + 1, intToBytes(bonusTier));

            saveComplete = true;
            saveIfRequested();
        } catch (Exception e) {
            return;
        } finally {
            closeRecordStore();
        }
    }


    private static void loadGame(int slot) {
        // Loads the whole save record into levelData, so the readSlot calls below parse from that
        // buffer.
        if (!readRecord(slot + 2)) {
            return;
        }

        int offset = 2 + slot * 66;
        // character name
        messageBuffer.append(new String(readSlot(offset)));

        gender = readSlot(offset + 1)[0];
        hardMode = readSlot(offset + 3)[0];
        finalScore = bytesToInt(readSlot(offset + 4));
        bonusMode = readSlot(offset + 5)[0];

        if (inventory == null) {
            inventory = new int[12];
        }

        for (int i = 0; i < inventory.length; i++) {
            // offset + 3 + 3 + i is base + 6 + i, matching where saveGame stores the inventory.
            inventory[i] = bytesToInt(readSlot(offset + 3 + 3 + i));
        }

        readCellSlots(offset + 3 + 3 + 12);
        readHighScores(offset + 3 + 3 + 12 + 36);
        readBoardSlots(offset + 3 + 3 + 12 + 36 + 5);

        bestTime = bytesToInt(readSlot(offset + 3 + 3 + 12 + 36 + 5 + 4));
        currentBestTime = bestTime;
        bonusTier = bytesToInt(readSlot(offset + 3 + 3 + 12 + 36 + 5 + 4 + 1));
    }


    public static final byte[] intToBytes(final int i) {
        // Little-endian: 0x01020304 becomes 04 03 02 01. The shared buffer is returned, so each
        // call overwrites the previous result.
        dataBuffer[0] = (byte) (0xFF & i);
        dataBuffer[1] = (byte) ((0xFF00 & i) >> 8);
        dataBuffer[2] = (byte) ((0xFF0000 & i) >> 16);
        dataBuffer[3] = (byte) ((0xFF000000 & i) >> 24);

        return dataBuffer;
    }


    public static final int bytesToInt(final byte[] b) {
        // The masks undo Java's sign extension. Bytes FF 00 00 00 give 255, not -1. Needs at least
        // 4 bytes.
        return (b[0] & 0xFF) | ((b[1] << 8) & 0xFF00)
                | ((b[2] << 16) & 0xFF0000) | ((b[3] << 24) & 0xFF000000);
    }


    public static final byte[] byteToArray(final byte b) {
        oneByte[0] = b;
        return oneByte;
    }


    public static final byte xorChecksum(final byte[] data) {

        byte result = data[0];
        for (int i = 1; i < data.length - 1; i++) {
            result = (byte) (result ^ data[i]);
        }

        return result;
    }


    public static final void writeChecksum(final byte[] data) {
        if (data == null) {
            return;
        }

        // The last byte of the array holds the checksum
        data[data.length - 1] = xorChecksum(data);
    }


    private static void changeState(int state) {
        switch (state) {
            case 6:
                needsInit = true;
                screenDirty = true;

                // Select the default file
                saveSlot = 0;
                cursorIndex = 0;
                screenState = 0;

                messageBuffer.delete(0, messageBuffer.length());
                charCount = 1;

                if (openOrCreateStore(false, true)) {
                    saveData = readSlot(1);

                    // Only the slot flags are counted. A non-zero count means some slot is
                    // in use, so the most recent save is resumed instead of starting fresh.
                    if (countNonZero(saveData, saveSlotCount) != 0) {
                        charCount = 5;
                        saveSlot = saveData[3];// last used slot
                        screenState = 3;
                        loadGame(saveSlot); // load the most recent slot
                    } else {
                        resetSaveFields();
                    }

                }
                setScreen(5);
                return;
            case 7:
                // Any open box is closed and collection is requested before screen 7 loads its own.
                closeDialog();
                System.gc();
                Thread.yield();

                needsInit = true;
                screenDirty = true;

                setScreen(7);
                break;
        }

    }


    private static void paintStatisticsScreen(Graphics g) {
        // Load the backdrop when the screen is entered
        if (needsInit) {
            if (statsBackdrop == null) {
                statsBackdrop = loadBackground(1);
            }

            redrawBackBuffer(25);
            screenDirty = true;
            needsInit = false;
        }

        if (screenDirty) {
            paintMenu(g);
            screenDirty = false;
        }
    }


    private static void paintMenu(Graphics g) {
        paintStatistics(g);
        drawPageIcons(g, -1, 1);
    }


    private static void handleStatisticsKey() {
        if (needsInit) {
            return;
        }

        switch (pendingAction) {
            case 5:
            case 15:
                // Help pages wrap around within 0..5. Keys 5 and 15 step back; 6/17 and 7/16 step
                // forward.
                statsPage--;

                if (statsPage < 0) {
                    statsPage = 5;
                }

                screenDirty = true;
                break;
            case 6:
            case 17:
                statsPage++;

                if (statsPage > 5) {
                    statsPage = 0;
                }

                screenDirty = true;
                break;
            case 7:
            case 16:
                statsPage++;

                if (statsPage > 5) {
                    statsPage = 0;
                }

                screenDirty = true;
                break;
            case 19:
                // release the backdrop and leave the screen
                statsBackdrop = null;
                needsInit = true;
                nextScreen = 8;
                break;
        }

        // The pending key is consumed on every path except while the screen is still initialising.
        pendingAction = -1;
    }


    public static final void loadDialogAssets() {
        exitRequested = false;
        inNameEntry = false;

        loadScreen(6, false);
        loadScreen(4, true);

        // The icon tiles are cut once and kept. The source images are released as soon as the
        // tiles exist.
        if (iconSet == null) {
            loadImageResource("/act1", 1);
            iconSet = createTiles(1, 0, false);
            releaseImages();
        }

        if (menuLabels == null) {
            menuLabels = loadStrings("/npc0");
        }
    }


    /**
     * Undoes loadDialogAssets, so the next loadDialogAssets call reloads the icons and labels.
     */
    private static void unloadDialogAssets() {
        inNameEntry = false;
        exitRequested = false;

        unloadScreen(6);
        iconSet = null;
        menuLabels = null;
        currentLine = null;
        charBuffer = null;
    }


    private static void drawProfileFrame(Graphics g, boolean left) {

        switch (screenState) {
            case 0:
                iconSprite.drawCellAt(g, 8, 0, 0, 0, 0, 0);
                break;
            case 1:
                if (charCount != 4) {
                    iconSprite.drawCellAt(g, 7, 0, 0, 0, 0, 0);
                } else {
                    iconSprite.drawCellAt(g, 7, 0, 0, 0, 0, 0);
                }
                break;
            case 3:
            case 4:
                if (!confirmPending) {
                    iconSprite.drawCellAt(g, 7, 0, 0, 0, 0, 0);
                }

                break;
        }
    }


    private static void paintProfileScreen(Graphics g) {
        if (needsInit) {
            needsRedraw = true;
            updateCursorPosition();

            if (backdropSprite == null) {
                backdropSprite = loadBackground(2);
            }

            loadDialogAssets();
            prepareScreenText();
            needsInit = false;
        }

        // While no exit is requested, the screen is redrawn every frame.
        if (exitRequested == false) {
            screenDirty = true;
        }

        if (screenDirty) {
            // The first frame after init clears the whole 208x208 screen. After that, only the
            // lower band from y 114 is redrawn, or the upper panel area once an exit is requested.
            if (needsRedraw) {
                g.setClip(0, 0, 208, 208);
                needsRedraw = false;
            } else if (exitRequested == false) {
                g.setClip(0, 114, 208, 85);
            } else {
                g.setClip(10, 22, 200, 106);
            }

            // draw the upper interface
            drawSprite(g, backdropSprite, 0, 0, 0, false);

            if (charCount != 0 && charCount != 4) {
                switch (screenState) {
                    case 0:
                        g.setClip(0, 0, 208, 208);
                        paintNameGrid(g);
                        break;
                    case 1:
                        paintGenderMenu(g);
                        break;
                    case 3:
                        paintSummary(g);
                        break;
                    case 4: // saved game list
                        paintSlotList(g);
                        break;
                }
            }

            if (charCount == 4) {
                paintSummary(g);
                drawPageIcons(g, 0, -1);

                drawWordBox(g, currentLine, anchorX, anchorY);
            }

            if (!confirmPending) {
                drawWordBox(g, currentLine, anchorX, anchorY);
            }

            screenDirty = false;
        }

        // blinking cursor behind the name being typed
        if (screenState == 0) {
            if (messageBuffer != null && nameLength < 6) {

                // The name is centred on x 104, so its right edge is 104 + width/2. A 40-pixel
                // name puts the cursor at 124. With an empty name, the 7-pixel cursor is shifted
                // left by 3 to sit centred.
                int caretX = 104 - (messageBuffer.length() == 0 ? 3 : 0)
                        - (fontMain.getTextWidth(messageBuffer.toString()) / 2);
                caretX += fontMain.getTextWidth(messageBuffer.toString());

                g.setClip(caretX, 44, 7, 7);
                // Blinks: one frame in every 8 uses the alternate colour.
                if (animTick % 8 != 0) {
                    g.setColor(COLOR_WHITE);
                } else {
                    g.setColor(0xE1FF53);
                }

                g.fillRect(caretX, 44, 7, 7);
            }
        }

        g.setClip(0, 0, 208, 208);

        if ((charCount != 0 && charCount != 4)) {
            if (screenState == 3) {
                drawWordBox(g, currentLine, anchorX, anchorY);
                drawPageIcons(g, -1, 1);
            } else if (screenState == 4) {
                g.setClip(0, 211 - 16, 208, 13);
                drawSprite(g, backdropSprite, 0, 0, 0, false);

                // the selected slot holds a saved game
                if (!slotNames[selectedSlot].equals(labels[81])
                        && !(confirmPending)) {

                    drawPageIcons(g, 0, 12);
                } else if (confirmPending) {
                    g.setClip(0, 211 - 16, 208, 13);
                    drawSprite(g, backdropSprite, 0, 0, 0, false);

                    drawPageIcons(g, 0, -1);
                }

                g.setClip(0, 0, 208, 208);
            } else if (screenState != 0) {
                // draw the buttons
                drawPageIcons(g, -1, 1);
            }

            // draw the buttons
            if (screenState != 0) {
                if (screenState == 4 && confirmPending) {
                    return;
                }
            } else {
                drawPageIcons(g, 0, -1);
                return;
            }

            drawPageIcons(g, 0, -1);
        } else {
            // draw the buttons
            drawPageIcons(g, 0, -1);
        }
    }


    private static void paintSlotList(Graphics g) {

        if (!confirmPending) {
            drawProfileFrame(g, false);

            int offset = 0;
            // A single entry is moved down one row so it sits in the middle of the list area.
            if (saveSlotCount == 1) {
                offset = 13;
            }

            fontMain.setPalette(1);
            for (int i = 0; i < saveSlotCount; i++) {
                fontMain.drawTextAligned(g, slotNames[i],
                        104, 68 + i * 13 + offset, Graphics.TOP | Graphics.HCENTER);
                // markers on both sides of the selected entry
                if (i == selectedSlot) {
                    g.setColor(COLOR_WHITE);
                    int h = fontMain.getGlyphHeight(Sprite.charMap[slotNames[i]
                            .charAt(0) & 0xff]);
                    // Two 2x2 markers sit just outside the left and right edges of the centred
                    // entry, at half the first glyph's baseline height.
                    g.fillRect(((208 - fontMain.getStringWidth(slotNames[i])) >> 1) - maxRows,
                            67 + i * 13 + offset + h / 2, 2, 2);
                    g.fillRect(((208 + fontMain.getStringWidth(slotNames[i])) >> 1) + maxCols - 3,
                            67 + i * 13 + offset + h / 2, 2, 2);
                }
            }
            return;
        }

        textFont.setPalette(0);
        textFont.drawTextAligned(g, labels[31],
                104, 39, Graphics.TOP | Graphics.HCENTER);

        for (int i = 0; i < 2; i++) {
            int frm = 66;
            textFont.setPalette(0);

            // The highlighted choice is drawn with palette 1 and arrow frame 67; the other uses
            // palette 0 and frame 66.
            if (i == confirmChoice) {
                textFont.setPalette(1);
                frm = 67;
            }

            arrowSprite.drawCellAt(g, frm, 39, 86 + i * 19,
                    0, 0, 0);
            textFont.drawTextAligned(g, labels[yesNoLabels[i]],
                    104, 86 + i * 19 + 3, Graphics.TOP | Graphics.HCENTER);

            drawPageIcons(g, 0, -1);
        }
    }


    private static void paintSummary(Graphics g) {
        fontMain.setPalette(1);
        drawProfileFrame(g, false);

        // draw the labels and the character's name and gender
        fontMain.drawTextAligned(g, labels[145], 99, 82, 24);
        fontMain.drawTextAligned(g, labels[146], 99, 95, 24);

        fontMain.drawTextAligned(g, messageBuffer.toString(), 103, 82, 20);
        fontMain.drawTextAligned(g, gender == 0 ? labels[137] : labels[138],
                103, 95, 20);

    }


    private static void paintGenderMenu(Graphics g) {
        drawProfileFrame(g, false);

        fontMain.setPalette(1);
        fontMain.drawTextAligned(g, labels[137].trim(), 109, 74, 24);
        fontMain.drawTextAligned(g, labels[138].trim(), 109, 87, 24);

        g.setColor(0);


        iconSprite.drawCellAt(g, 6, 110, 70, 0, 0, 0);

        iconSprite.drawCellAt(g, 6, 110, 83, 0, 0, 0);

        iconSprite
                .drawCellAt(g, 10, 114, 74 + (menuSelection * 13) - 1, 0, 0, 0);
        fontMain.setPalette(0);

        fontMain.drawTextAligned(g, labels[130],
                104, 39, Graphics.TOP | Graphics.HCENTER);

    }


    private static void paintNameGrid(Graphics g) {
        drawProfileFrame(g, true);

        g.setColor(0xE1FF53);
        if (deleteRequested) {
            iconSprite.drawCellAt(g, 5, 53, 115, 0, 0, 0);
        } else if (isFirstFrame) {
            iconSprite.drawCellAt(g, 5, 152
                            - iconSprite.getGlyphAdvance(5) + 2, 115,
                    0, 0, 0);
        } else {
            iconSprite.drawCellAt(g, 4, cursorX + 13 + 1, cursorY + 59,
                    0, 0, 0);
        }

        fontMain.setPalette(1);
        // Draw character grid
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 9; j++) {
                // The 4x9 grid holds 36 characters. Codes 97..122 are 'a'..'z', and codes past 122
                // drop by 75 into '0'..'9'. For example, row 2 column 8 gives 123, then 48, which
                // is '0'.
                int val = i * 9 + j + 97;
                if (val > 122) {
                    val -= 75;
                }

                fontMain.drawTextAligned(g, new StringBuffer().append("")
                                .append((char) val).toString(), 48 + j * 15, 72 + i * 13,
                        Graphics.HCENTER | Graphics.VCENTER);
            }
        }

        // name typed so far
        fontMain.drawTextAligned(g, messageBuffer.toString(),
                104, 44, Graphics.TOP | Graphics.HCENTER);

        // Label write
        fontMain.setPalette(0);
        fontMain.drawTextAligned(g, labels[136],
                102, 29, Graphics.TOP | Graphics.HCENTER);

        fontMain.setPalette(1);
        int w = fontMain.getTextWidth(labels[144]);
        fontMain.drawTextAligned(g, labels[144], 78, 118,
                Graphics.TOP | Graphics.HCENTER);
        fontMain.drawTextAligned(g, labels[143], 129, 118,
                Graphics.TOP | Graphics.HCENTER);

        // Draw softkeys
        drawPageIcons(g, 0, -1);
    }


    public static final void handleDeleteConfirm() {
        if (confirmPending) {
            // Choice 1 cancels and choice 0 deletes the selected slot.
            if (confirmChoice == 1) {
                confirmPending = false;
                screenDirty = true;
            } else if (confirmChoice == 0) {
                saveData[selectedSlot] = 0;
                // the deleted slot was the last used one: pick another used slot
                if (saveData[3] == selectedSlot) {
                    saveData[3] = 0;
                    for (int i = 0; i < saveSlotCount; i++) {
                        if (saveData[i] == 1) {
                            saveData[3] = (byte) i;
                        }
                    }
                }
                resetSaveFields();
                // Writes the environment record and closes the store right away.
                writeSlotAndFlush(1, saveData);
                // labels[81] marks a slot as empty; paintProfileScreen compares against it before showing
                // the slot's page icons.
                slotNames[selectedSlot] = labels[81];
                screenDirty = true;
                confirmPending = false;
                screenDirty = true;
            }
            pendingAction = -1;
            return;
        }
    }

    public static int spare;


    private static void handleProfileKey() {


        // Only actions numbered 1 and up are handled, and none while needsInit is set. While
        // charCount is 4, only action 18 gets through.
        if ((pendingAction >= 1) && (!(needsInit)) && ((charCount != 4) || (pendingAction == 18))) {
            screenDirty = true;

            switch (pendingAction) {
                case 13:
                case 3:

                    switch (screenState) {

                        case 0:
                            if ((deleteRequested) || (isFirstFrame)) {
                                isFirstFrame = deleteRequested = false;
                                cursorIndex = 0;
                                updateCursorPosition();
                                return;
                            }
                            // Cursor 0 stays put. Any other cell moves up one row and wraps by 35.
                            // For example, 3 becomes -6 and then 29.
                            if (cursorIndex > 0) {
                                cursorIndex -= 9;
                                if (cursorIndex < 0) {
                                    cursorIndex += 35;
                                }
                            }

                            break;

                        case 1:
                            menuSelection--;
                            if (menuSelection == -1) {
                                menuSelection = 1;
                            }
                            break;

                        case 4:
                            if (!confirmPending) {
                                selectedSlot--;
                                if (selectedSlot == -1) {
                                    selectedSlot = saveSlotCount - 1;
                                }
                            } else {
                                confirmChoice--;
                                if (confirmChoice == -1) {
                                    confirmChoice = 1;
                                }
                                playTrack(1);
                            }
                            break;
                    }


                    break;


                case 15:
                case 5:

                    switch (screenState) {

                        case 0:
                            // Left and right on the grid wait until exitRequested is set.
                            // drawWordBox sets it once the box animation has finished.
                            if (!(exitRequested)) {
                                // Returning here skips the final reset, so pendingAction stays set
                                // and the same action is seen again on the next call.
                                return;
                            }
                            // Below the grid there are two focus states, isFirstFrame and
                            // deleteRequested. Left moves from the first to the second. Both
                            // states are left with cursorIndex unchanged.
                            if (isFirstFrame) {
                                isFirstFrame = false;
                                deleteRequested = true;
                                return;

                            }
                            if (deleteRequested) {
                                return;
                            }
                            cursorIndex--;
                            if (cursorIndex < 0) {
                                cursorIndex = 35;
                            }

                            break;
                    }


                    break;


                case 17:
                case 6:

                    // charCount 4 is the screen reached after the second menu choice. Fire there
                    // either schedules screen 8 or switches state.
                    if (charCount == 4) {
                        if (profileFromMenu) {
                            profileFromMenu = false;
                            needsInit = true;
                            nextScreen = 8;
                            screenDirty = true;
                        } else {
                            changeState(7);
                        }

                    }
                    if (charCount == 0) {
                        charCount = 1;
                        prepareScreenText();
                        screenState = 0;

                        screenDirty = true;
                        needsRedraw = true;

                    }

                    switch (screenState) {

                        case 0:


                            // Fire on the delete focus removes the last letter and lowers the
                            // letter count kept in nameLength.
                            if ((deleteRequested)) {

                                if (messageBuffer.length() > 0) {
                                    messageBuffer.delete(messageBuffer.length() - 1, messageBuffer.length());

                                    nameLength -= 1;
                                }

                                break;
                            }

                            if ((isFirstFrame)) {


                                // Fire on the confirm focus goes to the two-way menu only when a
                                // name has been typed. An empty name shows menuLabels[41] and puts
                                // the cursor back on cell 0.
                                if ((messageBuffer != null) && (messageBuffer.length() > 0)) {

                                    screenState = 1;
                                    menuSelection = 0;
                                    charCount = 2;

                                } else {
                                    cursorIndex = 0;
                                    charCount = 41;
                                }
                                prepareScreenText();
                                screenDirty = true;
                                needsRedraw = true;
                                isFirstFrame = false;


                                break;

                            }


                            // nameLength counts the typed letters. Once it passes 5, no more are
                            // taken, so names hold at most six characters.
                            if (nameLength > 5) {
                                return;
                            }

                            // Cells 0–25 give 'a'–'z'. Past 'z' (122), 75 is taken off, so cells
                            // 26–35 give '0'–'9'. For example, cell 26 gives 123, minus 75 is 48,
                            // which is '0'.
                            int code = 97 + cursorIndex;
                            if (97 + cursorIndex > 122) {
                                code -= 75;
                            }
                            messageBuffer.append(String.valueOf((char) code));
                            nameLength += 1;

                            // The first letter typed replaces the empty-name notice with the
                            // normal prompt.
                            if ((nameLength > 0) && (charCount == 41)) {
                                charCount = 1;
                                prepareScreenText();
                            }

                            break;
                        case 1:
                            if (charCount == 4) {
                                return;
                            }
                            gender = menuSelection;
                            charCount = 4;
                            prepareScreenText();

                            screenDirty = true;
                            needsRedraw = true;

                            prepareScreenText();
                            break;
                        case 4:
                        case 3:

                            // On these screens fire is handled as action 18, by a recursive call
                            // that also clears pendingAction.
                            pendingAction = 18;
                            handleProfileKey();
                            break;
                    }


                    break;


                case 16:
                case 7:
                    switch (screenState) {

                        case 0:
                            if (!(exitRequested)) {
                                return;
                            }
                            if (deleteRequested) {
                                isFirstFrame = true;
                                deleteRequested = false;
                                return;

                            }
                            if (isFirstFrame) {
                                return;
                            }
                            cursorIndex++;
                            if (cursorIndex > 35) {
                                cursorIndex = 0;
                            }

                            break;
                    }


                    break;

                case 14:
                case 9:
                    switch (screenState) {

                        case 0:
                            if ((deleteRequested) || (isFirstFrame)) {
                                return;
                            }
                            // Moving down past the last row lands on the confirm focus, with the
                            // cursor already placed one column over. For example, 30 becomes 39
                            // and then 4.
                            if (cursorIndex < 36) {
                                cursorIndex += 9;
                                if (cursorIndex >= 36) {
                                    cursorIndex = cursorIndex - 36 + 1;

                                    isFirstFrame = true;
                                }
                            }

                            break;


                        case 1:
                            menuSelection++;
                            if (menuSelection == 2) {
                                menuSelection = 0;
                            }
                            break;
                        case 4:
                            if (!confirmPending) {
                                selectedSlot++;
                                // selectedSlot wraps within 0 to saveSlotCount - 1.
                                if (selectedSlot == saveSlotCount) {
                                    selectedSlot = 0;
                                }
                            } else {

                                confirmChoice++;
                                // The yes/no choice toggles between 0 and 1 in both directions.
                                if (confirmChoice == 2) {
                                    confirmChoice = 0;

                                }
                                playTrack(1);
                            }
                            break;
                    }

                    break;


                case 18:


                    // Runs before the screenState switch, so a charCount of 4 resets game data and
                    // still falls through to the state handling below.
                    if (charCount == 4) {
                        resetGameData();
                        difficulty = 0;
                        changeState(7);

                    }

                    switch (screenState) {

                        case 0:
                            // Fire on the grid is passed on as action 6.
                            pendingAction = 6;
                            handleProfileKey();
                            break;
                        case 3:
                            for (int i = 0; i < keyBuffer.length; i++) {
                                keyBuffer[i] = 0;

                            }

                            if (profileFromMenu) {
                                bonusCount = 0;
                                profileFromMenu = false;
                                needsInit = true;
                                nextScreen = 8;
                                screenDirty = true;

                                writeSlot(1, saveData);


                            } else {
                                changeState(7);
                                screenDirty = true;

                            }

                            break;
                        case 1:
                            if (charCount == 4) {
                                return;
                            }
                            gender = menuSelection;
                            charCount = 4;
                            screenDirty = true;
                            needsRedraw = true;
                            break;

                        case 4:
                            if (confirmPending) {
                                handleDeleteConfirm();
                                playTrack(2);
                            } else {
                                // saveData holds a flag of 1 for each used slot. Index 3 stores
                                // the slot last chosen.
                                if (saveData[selectedSlot] == 1) {
                                    if (loadGame(false)) {

                                        messageBuffer.delete(0, messageBuffer.length());
                                        gender = 0;
                                        saveSlot = (byte) selectedSlot;
                                        saveData[3] = saveSlot;

                                        screenState = 3;
                                        charCount = 5;

                                        loadGame(saveSlot);
                                    }
                                } else {
                                    // An empty slot starts a new name: the buffer, letter count
                                    // and save fields are cleared, then the grid is shown.
                                    messageBuffer.delete(0, messageBuffer.length());
                                    gender = 0;
                                    nameLength = 0;
                                    resetSaveFields();
                                    saveSlot = (byte) selectedSlot;
                                    charCount = 1;
                                    boardCol = 0;
                                    screenState = 0;

                                }
                                screenDirty = true;
                                needsRedraw = true;
                            }
                    }

                    prepareScreenText();

                    break;


                case 19:
                    switch (screenState) {
                        case 1:

                            cursorIndex = 0;
                            screenState = 0;
                            screenDirty = true;
                            needsRedraw = true;
                            charCount = 1;


                            prepareScreenText();
                            break;
                        case 3:
                            // Slot names are read from record 2 + i*66. The loop never reaches the
                            // last byte of saveData and stops at the size of slotNames.
                            saveData = readSlot(1);
                            for (int i = 0; i < saveData.length - 1; i++) {
                                if (i >= slotNames.length) {
                                    break;
                                }
                                if (saveData[i] == 1) {
                                    // A name that fails to read keeps whatever slotNames held
                                    // before.
                                    try {
                                        loadGame(i);
                                        slotNames[i] = new String(readSlot(2 + i * 66));
                                    } catch (Exception e) {
                                    }


                                } else {
                                    slotNames[i] = labels[81];
                                }

                            }


                            // Reading the names opened other slots, so the current one is reopened
                            // afterwards.
                            loadGame(saveSlot);

                            charCount = 6;
                            screenState = 4;
                            selectedSlot = 0;
                            screenDirty = true;
                            needsRedraw = true;
                            prepareScreenText();
                            break;

                        case 4:
                            // A first press on a used slot opens the delete confirmation with
                            // choice 1 preselected. Further presses do nothing more.
                            if ((confirmPending) || ((saveData[selectedSlot] == 1) && (!confirmPending))) {
                                if (!confirmPending) {

                                    confirmPending = true;
                                    screenDirty = true;
                                    needsRedraw = true;
                                    confirmChoice = 1;
                                }
                                pendingAction = -1;
                                return;
                            }
                            break;


                    }

                    break;
            }

            if (screenState == 0) {
                updateCursorPosition();
            }


        }
        pendingAction = -1;


    }


    /**
     * 9 columns, 15 px wide from x=28, and 13 px rows from y=5. For example, cell 10 is row 1,
     * column 1, at (43, 18).
     */
    public static final void updateCursorPosition() {
        int row = cursorIndex / 9;
        cursorX = 28 + 15 * (cursorIndex % 9);
        cursorY = 5 + 13 * row;

    }


    /**
     * Draws the message box, restores the full 208x208 clip, applies any action waiting on the
     * box, and then draws the page icons.
     */
    public static final void paintDialog(Graphics g) {


        if (((dialogPending)) && (charCount != -1)) {
            if (dialogPending) {


                drawWordBox(g, currentLine, anchorX, anchorY);
                g.setClip(0, 0, 208, 208);

                handleDialogKey();

                drawPageIcons(g, anchorX, anchorY);

            }
        }
    }


    /**
     * While a message box is up, fire (18) moves on for steps 10–14 and action 6/17 closes steps
     * 5–9. Step 14 only closes after the box animation has finished. The action is always used up.
     */
    public static final void handleDialogKey() {
        switch (pendingAction) {
            case 18:
                switch (dialogStep) {
                    case 10:
                        dialogPending = false;
                        handleResultsKey();
                        break;
                    case 11:
                        dialogPending = false;
                        handleResultsKey();
                        break;
                    case 12:
                        dialogPending = false;
                        advanceTallyStage();
                        break;
                    case 14:
                        dialogPending = false;
                        advanceTallyStage();
                        break;
                }
                break;
            case 17:
            case 6:
                switch (dialogStep) {
                    case 5:
                        closeDialog();
                        break;

                    case 6:
                        closeDialog();
                        break;

                    case 7:
                        closeDialog();
                        break;
                    case 8:
                        closeDialog();
                        break;
                    case 9:
                        closeDialog();
                        break;
                    case 14:
                        if (exitRequested) {
                            closeDialog();
                        }
                        break;
                }
                break;
        }
        pendingAction = -1;
    }


    /**
     * Draws the box frame at (0,149). Text appears only after frame 3 has finished animating. Up
     * to five lines are drawn still. Longer text scrolls, and scrollTextY holds its y.
     */
    public static final void drawWordBox(Graphics g, String text, int x, int y) {
        if (iconSet == null) {
            return;
        }

        g.setClip(0, 0, 208, 208);

        if (nextScreen == 6) {
            g.setClip(0, 0, 208, 208);
        }


        g.setClip(0, 0, 208, 208);


        iconSet.drawAndAdvance(3, g, 0, 149, false);

        if ((exitRequested) && (charOffset != 0)) {

            iconSet.drawAndAdvance(charOffset, g, 0, 149, true);
        }


        if (iconSet.isFinished(3)) {
            exitRequested = true;

            if (text != null) {

                if (wrappedLineCount <= 5) {

                    drawWordText(g, text.toUpperCase());
                } else {

                    g.setClip(66, 146, 130, 48);
                    cursorSprite.drawTextRange(g, text.toUpperCase(), charBuffer, 131, scrollTextY, scrollOffset, wrappedLineCount, 20, 17);


                    // Pause two seconds at each end of the scroll before moving on
                    if (System.currentTimeMillis() - scrollPauseStart > 2000L) if (scrollAtEnd) {
                        // In name entry, the box closes after the end pause instead of starting
                        // the scroll again.
                        if (inNameEntry) {

                            closeDialog();
                            return;

                        }
                        scrollTextY = 148;
                        scrollPauseStart = System.currentTimeMillis();
                        scrollAtEnd = false;
                        return;
                    } else {
                        scrollTextY -= 2;
                    }
                    // The scroll stops once the text bottom is above the box bottom at 146+48. For
                    // example, 7 lines at a baseline of 10 give scrollTextHeight 70, so it stops below
                    // y=124.
                    if ((scrollTextY < 146 - scrollTextHeight + 48) && (!(scrollAtEnd))) {

                        scrollPauseStart = System.currentTimeMillis();
                        scrollAtEnd = true;
                    }
                }
            }
        }
    }


    /**
     * Centres at most five lines in the 48 px box. The shift applies to the difference, because
     * subtraction binds tighter than >>. For example, 3 lines of 10 px with a spacing of 2 give
     * 34, so y is 148+7=155.
     */
    public static final void drawWordText(Graphics g, String text) {
        if (text == null) {
            return;
        }
        int blockHeight = wrappedLineCount * (cursorSprite.getHeight() + cursorSprite.lineSpacing) - cursorSprite.lineSpacing;

        int textY = 148 + (48 - blockHeight >> 1);

        g.setClip(66, 146, 130, 48);
        cursorSprite.drawTextRange(g, text, charBuffer, 131, textY, scrollOffset, 5, 20, 17);

    }


    /**
     * Picks the menuLabels entry for the current screen and dialogStep. Cases that match nothing
     * keep the previous charCount.
     */
    private static void chooseDialogText() {

        switch (nextScreen) {
            case 9:


                if (dialogStep == 8) {

                    if (bonusMode == 1) {
                        // nextInt() % 7 can be negative, so abs keeps the result in 0..6, giving
                        // entries 28–34.
                        charCount = 28 + Math.abs(random.nextInt() % 7);
                    } else {
                        charCount = 16;
                    }


                } else if (dialogStep == 9) {

                    // The message depends on how many key entries are set. Counts outside 1–3 keep
                    // the previous text.
                    switch (countNonZero(keyBuffer, keyBuffer.length)) {
                        case 1:
                            charCount = 25;

                            break;
                        case 2:
                            charCount = 26;

                            break;
                        case 3:
                            charCount = 27;

                            break;
                    }


                }
                break;

            case 23:
                charCount = 28 + Math.abs(random.nextInt() % 7);
                break;

            case 16:


                switch (dialogStep) {
                    case 16:

                        if (difficulty == 2) {
                            charCount = 47;
                            prepareScreenText();
                            return;

                        }

                        charCount = 46;
                        prepareScreenText();

                        return;


                    // Once the ending has been shown, this falls through to default and draws
                    // text. Before that, it returns without preparing any text.
                    case 13:
                        if (keyLocked) {

                            if (lineEnding == 2) {
                                switch (retriesLeft) {
                                    case 0:
                                        charCount = 44;
                                        break;

                                    case 1:
                                        charCount = 43;
                                        break;

                                    case 2:
                                        charCount = 42;
                                        break;

                                    case -1:
                                        charCount = 45;
                                        break;

                                }

                            }
                        } else {
                            return;
                        }
                    default:
                        prepareScreenText();
                return;


        }


            case 8:

                if (dialogStep == 5) {

                    charCount = 9 + Math.abs(random.nextInt() % 4);
                    charOffset = 14;
                } else if (dialogStep == 6) {


                    charCount = 15;
                } else if (dialogStep == 7) {
                    if (hardMode == 1) {
                        charCount = 18;
                    } else {
                        charCount = 19;
                    }
                }
                break;


            case 24:


                if ((dialogStep == 10) || (dialogStep == 14)) {

                    charCount = 20 + bonusType;
                } else if (dialogStep == 11) {
                    if (bonusType <= 1) {
                        charCount = 35;
                    } else if (bonusType == 2) {
                        charCount = 36;
                    } else if (bonusType == 3) {
                        charCount = 37;
                    }
                } else if (dialogStep == 12) {

                    if (!newHighScore) {
                        charCount = 38;
                    } else {
                        charCount = 39;

                    }
                } else if (dialogStep == 15) {
                    // 100 gets its own message. Otherwise the message depends on whether levelPercent
                    // beats previousPercent by more than 13.
                    if (levelPercent == 100) {
                        charCount = 52;
                        charOffset = 15;
                    } else if (levelPercent > 13 + previousPercent) {
                        charCount = 50;
                        charOffset = 10;
                    } else {
                        charCount = 51;
                        charOffset = 11;
                    }
                }
                break;
            case 30:
                charCount = 28 + Math.abs(random.nextInt() % 7);
                break;
        }

        prepareScreenText();
    }


    /**
     * Builds currentLine from menuLabels[charCount] and fills in the markers: & is the typed name,
     * * is finalScore, and @ # $ ^ _ depend on the screen. Then it wraps the text and restarts the
     * scroll.
     */
    private static void prepareScreenText() {

        currentLine = menuLabels[charCount].toUpperCase();

        if (currentLine == null) {
            return;
        }


        // Markers are filled in after upper-casing, so inserted names and labels keep their own
        // case.
        replaceLineMarker("&", messageBuffer.toString());
        replaceLineMarker("*", String.valueOf(finalScore));

        if (charCount == 25) {

            String markedLabel = null,
                    firstUnmarkedLabel = null, secondUnmarkedLabel = null;


            // @ gets the last key entry set to 1. # and $ get the first two that are not.
            for (int i = 0; i < keyBuffer.length; i++) {
                if (keyBuffer[i] == 1) {
                    markedLabel = labels[groupLabels[i]].toLowerCase();

                } else if (firstUnmarkedLabel == null) {

                    firstUnmarkedLabel = labels[groupLabels[i]].toLowerCase();
                } else if (secondUnmarkedLabel == null) {

                    secondUnmarkedLabel = labels[groupLabels[i]].toLowerCase();
                }
            }

            replaceLineMarker("@", markedLabel);

            replaceLineMarker("#", firstUnmarkedLabel);

            replaceLineMarker("$", secondUnmarkedLabel);

        } else if (charCount == 26) {


            String unmarkedLabel = null;

            for (int i = 0; i < keyBuffer.length; i++) {
                if (keyBuffer[i] == 0) {
                    unmarkedLabel = labels[groupLabels[i]].toLowerCase();

                }
            }

            replaceLineMarker("^", unmarkedLabel);

        } else if (charCount == 17) {


            int minVal = 10000;
            int minPack = 0;

            // Each row's first byte b selects a pair. score = row[2b-1]*5 - row[2b]*2. For
            // example, b=2 with row[3]=4 and row[4]=3 gives 14. The lowest score of 0 or more
            // wins, the first one on ties, and its row/3 picks the label.
            for (int i = 0; i < cellData.length; i++) {


                int val = -1;

                byte b;
                if ((b = cellData[i][0]) != 0) {
                    int score = cellData[i][(b - 1) * 2 + 1] * 5 - cellData[i][(b - 1) * 2 + 2] * 2;
                    if (-1 < score) {

                        val = score;
                    }
                }

                if ((val < minVal) && (val != -1)) {
                    minVal = val;

                    minPack = i / 3;
                }
            }

            replaceLineMarker("_", labels[44 + minPack].toLowerCase());

        }


        textBuffer = null;

        // Wraps to 128 px wide and 48 px high. charBuffer[0] holds the line count.
        charBuffer = cursorSprite.wrapText(currentLine, 128, 48);

        wrappedLineCount = (charBuffer[0]);
        scrollTextHeight = wrappedLineCount * cursorSprite.getGlyphHeight(0);
        // 148 is the y where scrolling starts. The timer gives the opening two-second pause.
        scrollTextY = 148;
        scrollOffset = 0;


        scrollPauseStart = System.currentTimeMillis();
        scrollAtEnd = false;


    }



    /**
     * dialogStep must be set before chooseDialogText reads it. dialogPending is set last so the
     * box is drawn only once the text is ready.
     */
    public static final void openDialog(int dialog) {
        loadDialogAssets();


        charOffset = 0;
        iconSet.resetFrame(3);


        dialogStep = dialog;
        chooseDialogText();
        setScreenFlags();
        setCursorAnchor();

        dialogPending = true;
    }


    /**
     * Only sets inNameEntry. It is never cleared here.
     */
    public static final void setScreenFlags() {
        switch (dialogStep) {

            case 6:
            case 5:
                inNameEntry = true;
                break;
        }
    }


    /**
     * -1 leaves an anchor unset, and each step picks which anchors to use.
     */
    public static final void setCursorAnchor() {
        anchorX = -1;
        anchorY = -1;

        switch (dialogStep) {


            case 11:
                anchorY = 1;
                break;
            case 10:

                anchorX = 0;
                anchorY = 1;
                break;

            case 8:
            case 9:
                anchorX = 0;
                anchorY = 1;
                break;
            case 12:
                anchorX = 0;
                anchorY = 1;
                break;

            case 14:
                anchorX = 0;
                anchorY = 1;
                break;
            case 13:

                // Step 13 sets anchorX only when a letter has been chosen.
                if (retriesLeft > -1) {
                    anchorX = 0;

                }
                anchorY = 1;
                break;

            case 16:
            case 15:
                anchorY = 1;
                break;
        }
    }


    /**
     * Does nothing unless a box is open. Closing resets the box animation, requests a collection,
     * and marks the screen for redraw.
     */
    public static final void closeDialog() {
        if (dialogPending) {

            charOffset = 0;

            iconSet.resetFrame(3);


            System.gc();
            Thread.yield();

            dialogPending = false;
            screenDirty = true;

            clearRequested = true;
            exitRequested = true;

        }
    }



    // Replaces the first occurrence of the marker in currentLine with the given text
    private static void replaceLineMarker(String mark, String data) {
        int index;
        if ((index = currentLine.indexOf(mark)) == -1) {
            return;
        }

        if (textBuffer == null) {

            textBuffer = new StringBuffer();


        }

        if (textBuffer.length() > 0) {
            textBuffer.delete(0, textBuffer.length());
        }


        // The one-character marker is removed and data is inserted at the same index. Only the
        // first occurrence is replaced.
        textBuffer.append(currentLine);

        textBuffer.delete(index, index + 1);
        textBuffer.insert(index, data);
        currentLine = textBuffer.toString();
    }



    /**
     * Replaces the lowest entry, the first one on ties, when score is at least as high.
     * newScoreIndex records the index. For example, {50,20,20} with 20 replaces index 1.
     */
    public static final boolean addHighScore(int score) {
        if (highScores == null) {
            return false;
        }

        int lowIndex = 0;

        int lowVal = 0;
        for (int i = 0; i < highScores.length; i++) {
            if (i == 0) {
                lowVal = highScores[i];
            } else if (highScores[i] < lowVal) {
                lowVal = highScores[i];
                lowIndex = i;
            }
        }

        if (score >= highScores[lowIndex]) {
            highScores[lowIndex] = score;
            newScoreIndex = lowIndex;
            return true;
        }
        return false;
    }


    // Shows memory statistics once the entered key code matches the first code
    public static final void drawCode(Graphics g) {

        // The last stored digit is the terminator key and is left out. For example, 1,2,3,# gives
        // "123".
        if (codeComplete) {
            codeBuffer = "";
            for (int i = 0; i < codeLength - 1; i++) {
                codeBuffer += Integer.toString(codeDigits[i]);
            }
            codeLength = 0;
            codeComplete = false;
        }


        // The memory readout shows only while the entered code equals readoutCodes[0].
        if (codeBuffer.equals(readoutCodes[0])) {
            g.setClip(0, 0, 176, 220);
            g.setColor(0x000000);
            g.fillRect(0, 0, 176, 40);
            g.setColor(0xFF0000);
            drawMemoryStats(g);


        }

    }



    /**
     * Key codes are ASCII, so '0' (48) maps to 0. '#' (35) gives -13.
     */
    public static final int toDigit(int keyCode) {
        return keyCode - 48;
    }


    public static final void pushCodeDigit(int keyCode) {
        codeDigits[codeLength] = toDigit(keyCode);
        // '0' or '#' ends the code. When the array fills up, entry starts again from the first
        // cell.
        if ((keyCode == 48) || (keyCode == 35)) {
            codeComplete = true;
        }
        codeLength++;

        if (codeLength >= codeDigits.length) {
            codeLength = 0;
        }
    }



    public static final void drawMemoryStats(Graphics g) {
        // Values are in KB. Used memory is total minus free.
        long total = Runtime.getRuntime().totalMemory() / 1024L;
        long free = Runtime.getRuntime().freeMemory() / 1024L;

        g.drawString(
                "U:" + (total - free) +
                        "  T:" + total +
                        "  F:" + free +
                        " LT:" + loadPhase,
                10, 10, 0);
    }

    /**
     * Rank of a session as a boxSprite animation: 43 is the best and 48 the worst. It follows the
     * share of right answers; a session with no answer gets the worst rank.
     */
    public static final int computeRank(int percent, int answers, boolean strict) {
        if (answers == 0) {
            return 48;
        }
        if (percent >= 90) {
            return 43;
        }
        if (percent >= 75) {
            return 44;
        }
        if (percent >= 60) {
            return 45;
        }
        if (percent >= 40) {
            return 46;
        }
        return percent >= 20 ? 47 : 48;
    }

    /**
     * Rank for the games with a fixed number of questions, from the right answers alone: 10 in
     * the compact game, 20 in the others.
     */
    public static final int rankForCount(int right) {
        int total = compactScale ? 10 : 20;
        return computeRank(right * 100 / total, right, false);
    }

    /**
     * Scale of the total graph: the totals 0, 500 and 999 beside the axis, at the heights
     * drawTotalGraph gives them.
     */
    public static final void drawGraphLegend(Graphics graphics) {
        textFont.setPalette(0);
        for (int total = 0; total <= 1000; total += 500) {
            int value = total > 999 ? 999 : total;
            int y = 113 - value * 10000 / 999 * 5 * 16 / 10000;
            graphics.setColor(COLOR_WHITE);
            graphics.drawLine(50, y, 54, y);
            textFont.drawTextAligned(graphics, String.valueOf(value), 48, y, Graphics.RIGHT | Graphics.VCENTER);
        }
    }

    /**
     * Challenge results (screen 24 in challengeMode). screenState picks the stage: 0 the rolling
     * score (drawRollingScore, box 14), 1 the high scores (paintHighScores, box 12), 2 the
     * level before/now (paintComparison, box 15). The init records the session and saves.
     */
    public static final void paintTally(Graphics graphics) {
        if (needsInit) {
            animFinished = false;
            introDone = false;
            summaryDone = false;
            isExtra = false;
            charOffset = 0;
            redrawBackBuffer(24);
            loadImageResource("/act2", 0);
            boxSprite = createTiles(0, 0, false);
            releaseImages();
            if (textFont == null) {
                loadScreen(1, true);
            }
            if (statsBackdrop == null) {
                statsBackdrop = loadBackground(1);
            }
            if (highScoreBackdrop == null) {
                highScoreBackdrop = loadBackground(0);
            }
            preloadResultFrames();
            // Each round scores 5 per right and -2 per wrong answer, floored at 0, and goes into
            // the history of its roundGameChoices row (pickOrder), the rows drawTotalGraph sums.
            cursorPos = 0;
            for (int round = 0; round < 4; round++) {
                int score = starCounts[round] * 5 - lostCounts[round] * 2;
                cursorPos += score < 0 ? 0 : score;
                byte[] row = boardData[pickOrder[round]];
                if (row[0] < 0) {
                    row[0] = 0;
                }
                int slot = row[0] % 8;
                row[slot * 2 + 1] = (byte) Math.min(starCounts[round], 127);
                row[slot * 2 + 2] = (byte) Math.min(lostCounts[round], 127);
                // The count stays a positive byte: 127 wraps to 120, which keeps count % 8 going.
                row[0] = (byte) (row[0] >= 127 ? 120 : row[0] + 1);
            }
            if (cursorPos > 999) {
                cursorPos = 999;
            }
            // Level percent: 100 points a round (20 right, none wrong) is 100%.
            previousPercent = bestTime;
            levelPercent = Math.min(100, cursorPos / 4);
            bestTime = levelPercent;
            // Rank animations 52..55 by quarter; bonusType picks box 14's text (20 + bonusType).
            bonusType = levelPercent >= 75 ? 3 : levelPercent / 25;
            rankAnim = 52 + bonusType;
            rankTrack = 17 + bonusType;
            newHighScore = cursorPos > 0 && addHighScore(cursorPos);
            // the score the boxes show for *
            finalScore = cursorPos;
            slideX = 208;
            rollStartTime = System.currentTimeMillis();
            digitStopped = new boolean[3];
            rollingDigits = new int[3];
            rollOffsets = new int[3];
            for (int digit = 0; digit < 3; digit++) {
                rollingDigits[digit] = Math.abs(random.nextInt() % 10);
            }
            saveGame(saveSlot);
            screenState = 0;
            actionPending = true;
            soundPending = true;
            screenDirty = true;
            needsInit = false;
        }
        // Repaint every frame until the stage's box has opened and finished its animation.
        if (!exitRequested || actionPending) {
            screenDirty = true;
        }
        graphics.setClip(0, 0, 208, 208);
        if (screenDirty) {
            drawSprite(graphics, null, 0, 0, 0, false);
            if (screenState == 1) {
                highScoreBackdrop.drawCellAt(graphics, 0, 0, 0, 0, 0, 0);
            } else {
                statsBackdrop.drawCellAt(graphics, 0, 0, 0, 0, 0, 0);
            }
            if (screenState == 0) {
                drawTotalGraph(graphics, boardData, 0);
            }
            screenDirty = false;
        }
        switch (screenState) {
            case 0:
                drawRollingScore(graphics);
                break;
            case 1:
                paintHighScores(graphics);
                break;
            default:
                paintComparison(graphics);
                break;
        }
        graphics.setClip(0, 0, 208, 208);
    }


    /**
     * Challenge results keys (paint) and the single-game advance when box 10/11 is closed with 18
     * (handleDialogKey). While a box is open its key is left to handleDialogKey, except for box
     * 15, which has no handler there, and back (19).
     */
    public static final void handleResultsKey() {
        if (!challengeMode) {
            updateSummary();
            return;
        }
        int key = pendingAction;
        if (key == -1 || needsInit || dialogPending && dialogStep != 15 && key != 19) {
            return;
        }
        pendingAction = -1;
        if (key == 19) {
            // back leaves at once; the session was saved by the init
            closeDialog();
            screenState = 2;
            advanceTallyStage();
        } else if (key == 6 || key == 17 || key == 18) {
            if (screenState == 0 && !introDone) {
                // stops the rolling digits (drawRollingScore latches introDone)
                introDone = true;
            } else if (!actionPending) {
                closeDialog();
                advanceTallyStage();
            }
        }
    }


    /**
     * Next challenge results stage (boxes 12 and 14 closed with 18, or a confirm); after the last
     * one the challenge ends and the main menu loads.
     */
    public static final void advanceTallyStage() {
        pendingAction = -1;
        if (screenState < 2) {
            screenState++;
            actionPending = true;
            screenDirty = true;
            return;
        }
        challengeMode = false;
        needsInit = true;
        screenDirty = true;
        bonusCount++;
        menuTrackStarted = false;
        boxSprite = null;
        statsBackdrop = null;
        highScoreBackdrop = null;
        spriteSheet = null;
        digitStopped = null;
        rollingDigits = null;
        rollOffsets = null;
        screenState = 0;
        System.gc();
        Thread.yield();
        setScreen(7);
    }


    /**
     * Single-game results keys (paintResults). State 0: once the rank has finished (box 10),
     * confirm shows the history graph (state 1, box 11). Confirm in state 1, or back, returns to
     * the training list. Keys for an open box are left to handleDialogKey.
     */
    public static final void updateSummary() {
        if (screenState == 0 && animFinished) {
            // summary done: the badge message may show
            summaryDone = true;
        }
        int key = pendingAction;
        if (key == -1 || needsInit || dialogPending && key != 19) {
            return;
        }
        pendingAction = -1;
        boolean confirm = key == 6 || key == 17 || key == 18;
        int game = loadingScreen - 12;
        if (screenState == 0 && confirm && animFinished && game >= 0 && game * 3 + difficulty < cellData.length) {
            fileBuffer = getCellData(game);
            // 1: counted games (hangman, draw) get the count scale and the blue line
            lastAnswer = hasRecord || compactScale ? 1 : 0;
            if (statsBackdrop == null) {
                statsBackdrop = loadBackground(1);
            }
            screenState = 1;
            actionPending = true;
            screenDirty = true;
        } else if (key == 19 || confirm && (screenState == 1 || animFinished)) {
            closeDialog();
            needsInit = true;
            screenDirty = true;
            boxSprite = null;
            buttonSprite = null;
            statsBackdrop = null;
            hasRecord = false;
            compactScale = false;
            summaryDone = false;
            menuTrackStarted = false;
            screenState = 0;
            System.gc();
            Thread.yield();
            setScreen(9);
        }
    }


    /**
     * Records the finished single game (paintResults init) in its history row
     * cellData[game * 3 + difficulty]: right and wrong in the pair after the last one, the count
     * at most 8 (the oldest pair drops out), as the menu text 17 reads the last pair at count - 1.
     * The whole slot is written with saveGame.
     */
    public static final void saveProgress() {
        int game = loadingScreen - 12;
        if (game < 0 || game * 3 + difficulty >= cellData.length) {
            return;
        }
        byte[] row = getCellData(game);
        if (row[0] < 0) {
            row[0] = 0;
        }
        if (row[0] >= 8) {
            System.arraycopy(row, 3, row, 1, 14);
            row[0] = 7;
        }
        int slot = row[0];
        row[slot * 2 + 1] = (byte) Math.min(correctCount, 127);
        row[slot * 2 + 2] = (byte) Math.min(wrongCount, 127);
        row[0]++;
        fileBuffer = row;
        saveGame(saveSlot);
    }
}
