import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * All state is static and shared by every game mode. advanceScene resets it at phase 30.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{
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

	public static boolean animate = true;
	public static Image backgroundImage;
	public static Graphics gBackBuffer;
	public static Random random = new Random();
	public static int pendingAction = -1;
	public static int stateCode;
	public static int frameIndex;
	public static int previousState = -1;
	public static int cachedState;
	public static long startTime;
	public static long endTime;
	public static long elapsedMillis;
	public static long elapsedTime;
	public static boolean needsRedraw;
	public static boolean needsRedraw2;
	public static boolean fastMode;
	public static boolean paused;
	public static boolean paused2;
	public static boolean allowInput;
	public static byte difficulty2;
	public static boolean answerShown;
	public static boolean answerLocked;
	public static char delimiter;
	public static int animTick;
	public static boolean needsInit;
	public static int nextScreen;
	private static Sprite fontSmall;
	public static Sprite mainSprite;
	public static Sprite textFont;
	private static Sprite backSprite;
	private static Sprite arrowSprite2;
	private static Sprite spriteSheet;
	private static Sprite pictureSprite;
	public static Sprite backgroundSprite;
	private static Sprite hudSprite;
	public static int slotCount;
	public static int questionIndex;
	public static int attempts;
	public static int chapterId;
	public static int globalIndex;
	public static boolean boardDirty;
	public static boolean canAct;
	public static boolean hasAnswerBox;
	public static int correctIndex;
	public static int offsetY;
	public static int clueStart;
	public static boolean isScrolling;
	public static boolean isDragging;
	public static int clueOffset;
	public static boolean flipped;
	public static boolean choosing;
	public static int correctCount;
	public static int wrongCount;
	public static int streakCount;
	public static String currentLine;
	public static char charBuffer[];
	public static StringBuffer textBuffer;
	public static String leftPart;
	public static String playerNote;
	public static boolean blankable;
	public static int[] sequence;
	public static int boardOffsetX;
	public static int boardOffsetY;
	public static int loadPhase;
	public static int focusIndex;
	public static int hintsLeft;
	public static int selectedIndex;
	/**
	 * Pairs per slot: the blank's character offset and the inserted text's pixel width.
	 */
	public static int[] stateHistory;
	public static int selectedIndex2;
	public static boolean drawnFlag;
	public static int flashCount;
	public static int flashLimit;
	public static int highlightWidth;
	public static int highlightHeight;
	public static int highlightY;
	public static int boardTop;
	public static byte pictureData[];
	public static int hintSteps;
	public static boolean characterAngry;
	public static boolean isPrepared;
	public static int characterX;
	public static boolean isMusicPlaying;
	public static int clipRect[];
	public static int channelIndex;
	public static int hoverIndex;
	public static boolean clipReset;
	public static String lines[];
	public static boolean answered[];
	public static Sprite bodySprite2;
	public static int[] boardTemplate;
	/**
	 * One entry per blank slot. -1 means empty.
	 */
	public static int[] pathY;
	public static int pathLength;
	public static int[] pathCost;
	public static boolean useAltLines;
	public static String[] altLines;
	public static int lastKey;
	public static boolean roundStarted;
	public static boolean active;
	public static boolean clearFg;

    public static final void drawFrame(final Graphics g, final int optionCount, final int gameMode) {
        // Popup countdown. boardOffsetY drops by one per frame, and the screen switch happens on
        // the frame it reaches 1. Zeroing it there ends the countdown on the next frame.
        if (fastMode && boardOffsetY > 0) {
            isPopupDone(g);
            --boardOffsetY;
            if (boardOffsetY == 1) {
                boardOffsetY = 0;
                // In this countdown a boardOffsetX of 4 chooses applyMode(-1) over going to screen
                // 23.
                if (boardOffsetX == 4) {
                    applyMode(-1);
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
            hintSteps = 0;
            if (!fastMode) {
                // The remainder is below sequence.length in magnitude, so abs gives 0..length-1.
                // For example, -7 % 4 = -3 gives 3. sequence must not be empty, or % throws
                // ArithmeticException.
                boardOffsetX = Math.abs(GameCanvas.random.nextInt() % sequence.length);
                if (GameCanvas.animate && !flipped) {
                    GameCanvas.backgroundSprite.drawCellAt(gBackBuffer, boardOffsetX % 4, 0, 0, 0, 0, 0);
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
            if (hasAnswerBox) {
                characterAngry = false;
                isPrepared = false;
                final int nextInt;
                // Values 21..99 pass, 79 of 100. hintSteps was zeroed above, so only the roll
                // decides here.
                if ((nextInt = Math.abs(GameCanvas.random.nextInt() % 100)) > 20 && hintSteps < 50) {
                    isPrepared = true;
                }
                if (isPrepared) {
                    // The character enters at x = 208, the right edge, and drawFrame moves it 8 px
                    // left each frame until it stops at 130. Going 200, 192 … 136, 128, it is
                    // clamped on the tenth frame.
                    characterX = 208;
                    final int nextInt2;
                    // Values 51..99 pass, 49 of 100.
                    if ((nextInt2 = Math.abs(GameCanvas.random.nextInt() % 100)) > 50) {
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
            needsRedraw2 = true;
            roundStarted = true;
            needsRedraw = false;
            if (lastKey == 4) {
                stopTrack();
                clearFg = true;
            }
            if (lastKey == 5) {
                stopTrack();
                active = true;
            }
        }

        // needsRedraw2 stays set until drawOptions has pushed cachedState up to optionCount.
        // Starting from -1 with 4 options, that takes five increments, each on a tick that is a
        // multiple of 10.
        if (needsRedraw2) {
            if (needsRedraw) {
                if (!answerLocked && !clipReset) {
                    if (isScrolling && hoverIndex != selectedIndex && hoverIndex != -1) {
                        // The clip starts at x = 11, the left edge of the option rows, instead of
                        // clipRect[0].
                        g.setClip(11, clipRect[1], clipRect[0] + clipRect[3] - 11 + 2, clipRect[2] + 10);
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
            if (cachedState >= optionCount) {
                needsRedraw2 = false;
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
        if (!paused2 && cachedState >= optionCount - 1) {
            elapsedMillis += now - startTime;
        }
        // startTime moves on every frame, even while the clock is paused or options are still
        // appearing, so those frames are dropped and never added later.
        startTime = now;
        g.setClip(0, 0, 208, 208);
        drawTimer(g, elapsedMillis, gameMode);
        // drawnFlag stops the frame after the timer is drawn.
        if (drawnFlag) {
            return;
        }
        // While dragging, the prompt is redrawn on every frame once the options are fully shown.
        if (isDragging && !needsRedraw2) {
            drawPrompt(g, gameMode, flipped);
        }
        // When scrolling, the selected row is not redrawn while the answer is locked.
        if (((isScrolling && !answerLocked) || !isScrolling) && cachedState > 0 && !drawnFlag) {
            drawAnswerRow(g, selectedIndex, -1, 0, true, false, true);
        }

        if (hasAnswerBox) {
            characterX -= 8;
            if (characterX < 130) {
                characterX = 130;
            }
            drawCharacter(g, characterX, 128, paused, true);
        }
        if (answerLocked) {
            drawHud(g);

            if (!isScrolling) {
                g.setClip(0, 0, 208, 208);
                // Until animation 24 ends, only the selection panel is drawn and the feedback
                // waits.
                if (spriteSheet.isFinished(24)) {
                    g.setClip(0, 0, 208, 208);
                    if (blankable && needsRedraw2) {
                        drawPrompt(g, gameMode, flipped);
                    }
                    drawFeedbackPlaceholder(isScrolling, g);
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
                drawFeedbackPlaceholder(isScrolling, g);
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
            GameCanvas.selectedIndex2 = 0;
            GameCanvas.answerLocked = false;
            GameCanvas.paused = false;
            GameCanvas.choosing = false;
            GameCanvas.active = true;
            GameCanvas.clearFg = true;
            GameCanvas.flipped = false;
            GameCanvas.paused2 = false;
            GameCanvas.allowInput = true;
            GameCanvas.isDragging = false;
            GameCanvas.canAct = false;
            GameCanvas.hasAnswerBox = false;
            GameCanvas.boardDirty = true;
            GameCanvas.useAltLines = false;
            // -1 means no option is shown yet. drawOptions returns early until it has stepped this
            // to 0.
            GameCanvas.cachedState = -1;
            GameCanvas.correctCount = 0;
            GameCanvas.wrongCount = 0;
            GameCanvas.streakCount = 0;
            GameCanvas.elapsedMillis = 0L;
            GameCanvas.boardOffsetY = 0;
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
                GameCanvas.useAltLines = true;
                GameCanvas.blankable = true;
                GameCanvas.hasAnswerBox = true;
                GameCanvas.canAct = true;
                if (GameCanvas.loadPhase == 40) {
                    lines = readStringTable("/grammer_mistakes0");
                    GameCanvas.loadPhase = 50;
                }
                else if (GameCanvas.loadPhase == 50) {
                    GameCanvas.loadLevelData(13);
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
                GameCanvas.useAltLines = true;
                GameCanvas.blankable = false;
                GameCanvas.canAct = true;
                GameCanvas.hasAnswerBox = true;
                if (GameCanvas.loadPhase == 40) {
                    lines = readStringTable("/Idioms0");
                    GameCanvas.loadPhase = 50;
                }
                else if (GameCanvas.loadPhase == 50) {
                    GameCanvas.loadLevelData(mode);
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
                GameCanvas.useAltLines = true;
                GameCanvas.blankable = false;
                GameCanvas.hasAnswerBox = true;
                GameCanvas.canAct = true;
                if (GameCanvas.loadPhase == 40) {
                    lines = readStringTable("/slang0");
                    GameCanvas.loadPhase = 50;
                }
                else if (GameCanvas.loadPhase == 50) {
                    GameCanvas.loadLevelData(mode);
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
                GameCanvas.hasAnswerBox = true;
                if (GameCanvas.loadPhase == 40) {
                    lines = readStringTable("/Match0");
                    GameCanvas.loadPhase = 50;
                }
                else if (GameCanvas.loadPhase == 50) {
                    GameCanvas.loadLevelData(mode);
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
                GameCanvas.useAltLines = true;
                GameCanvas.blankable = true;
                GameCanvas.choosing = true;
                GameCanvas.hasAnswerBox = true;
                GameCanvas.chapterId = 0;
                if (GameCanvas.loadPhase == 40) {
                    lines = readStringTable("/tenses0");
                    GameCanvas.loadPhase = 50;
                }
                else if (GameCanvas.loadPhase == 50) {
                    GameCanvas.loadLevelData(mode);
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
                    if (GameCanvas.arrowSprite2 == null) {
                        readResource("/act", new byte[] { 0, 3 });
                        GameCanvas.arrowSprite2 = createTiles(0, 0, false);
                        GameCanvas.bodySprite2 = createTiles(3, 0, false);
                        releaseImages();
                    }
                    GameCanvas.loadPhase = 60;
                }
                else if (GameCanvas.loadPhase == 60) {
                    lines = readStringTable("/hangman0");
                    GameCanvas.loadPhase = 65;
                }
                else if (GameCanvas.loadPhase == 65) {
                    GameCanvas.loadLevelData(mode);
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
                    lines = readStringTable("/Draw0");
                    GameCanvas.loadPhase = 60;
                }
                else if (GameCanvas.loadPhase == 60) {
                    GameCanvas.loadLevelData(mode);
                    GameCanvas.loadLayout(mode);
                    GameCanvas.loadPhase = 70;
                }
            }
            else if (mode == GAME_MODE_PICTURE) {
                GameCanvas.useAltLines = true;
                GameCanvas.blankable = false;
                GameCanvas.flipped = true;
                GameCanvas.canAct = true;
                if (GameCanvas.loadPhase == 40) {
                    GameCanvas.pictureSprite = new Sprite();
                    GameCanvas.pictureSprite.load(loadFileSequence("/pictureob", 4, 164155, GameCanvas.pictureData), 0);
                    GameCanvas.loadPhase = 50;
                }
                else if (GameCanvas.loadPhase == 50) {
                    lines = readStringTable("/PictureObservation0");
                    GameCanvas.loadPhase = 60;
                }
                else if (GameCanvas.loadPhase == 60) {
                    GameCanvas.loadLevelData(mode);
                    GameCanvas.loadLayout(mode);
                    GameCanvas.loadPhase = 70;
                }
            }
        }
        else if (GameCanvas.loadPhase == 70) {
            // -1 marks an empty slot in pathY and pathCost, as drawPrompt and drawOptions expect.
            // pathCost must be at least as long as pathY.
            if (GameCanvas.isScrolling) {
                GameCanvas.pathLength = 0;
                for (int i = 0; i < GameCanvas.pathY.length; ++i) {
                    GameCanvas.pathY[i] = -1;
                    GameCanvas.pathCost[i] = -1;
                }
            }
            GameCanvas.loadPhase = 80;
        }
    }

    public static final void drawAnswerRow(final Graphics g, final int optionIndex, final int frame, final int cell, final boolean animated, final boolean showMarker, final boolean flip) {
		final int row = optionIndex;
        // Does nothing until at least four options are revealed (cachedState >= 3) and both
        // sprites exist.
        if (GameCanvas.spriteSheet == null || GameCanvas.textFont == null || GameCanvas.cachedState < 3) {
            return;
        }

        if (frame == 8) {
			drawTimerBar(g, GameCanvas.highlightWidth, 31, GameCanvas.highlightY);
            if (!GameCanvas.paused) {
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

		if ((!isScrolling || !containsValue(null, optionIndex, pathY)) && answerLocked) {
			backSprite.drawCenteredText(g, useAltLines ? GameCanvas.altLines[optionIndex] : GameCanvas.lines[GameCanvas.clueStart + optionIndex], 33, 120 + GameCanvas.boardTop + 2 - 0 + row * 24, 140, true, 120 + GameCanvas.boardTop + 2 - 0 + row * 24, 120 + GameCanvas.boardTop + 2 - 0 + row * 24 + 15, 0);
            if (!isScrolling && spriteSheet.isFinished(24)) {
                spriteSheet.drawAndAdvance(24, g, focusIndex, hintsLeft, false);
            }
		}

		if (showMarker) {
            final int contentWidth = Sprite.maxLineWidth + 24;
			if (paused) {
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

	public static final void drawCharacter(final Graphics g, final int x, final int y, final boolean pausedState, final boolean animated) {
        if (GameCanvas.backgroundSprite == null || GameCanvas.hudSprite == null) {
            return;
        }
        int pose = 0;
		if (!GameCanvas.answerLocked) {
		    pose = 1;
		}

        // Nothing is drawn unless drawFrame's roll set isPrepared. The clip box gets its
        // background repainted first, which covers the character's previous position.
        if (GameCanvas.isPrepared) {
            g.setClip(x - 15, y - 6, 73, 51);
            drawSprite(g, GameCanvas.backgroundSprite, GameCanvas.boardOffsetX, 0, 0, false);
            // Angry poses are the calm ones plus 3: 0/3 before the answer is locked, 1/4 locked
            // while pausedState is set, 2/5 otherwise.
            if (pose != 0) {
                int frame = 0;
                if (GameCanvas.characterAngry) {
                    frame = 3;
                }
				GameCanvas.hudSprite.drawAndAdvance(frame, g, x, y, true);
            }
            else if (pausedState) {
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

	public static final void drawTimerBar(final Graphics g, final int width, final int x, final int y) {
        g.setColor(10026900);
        // flashCount rises on every call, not only on flash frames, so the bar can turn white for
        // at most flashLimit calls. Within those it is white only on ticks that are multiples of
        // 5.
        if (GameCanvas.flashCount++ < GameCanvas.flashLimit && GameCanvas.animTick % TIMER_FLASH_INTERVAL == 0) {
            g.setColor(COLOR_WHITE);
        }
        final int offset = 0;
	    g.fillRoundRect(x, y, width, GameCanvas.highlightHeight + 2, 4, 4);
    }

	/**
	 * Draws only while boardDirty is set, and clears it at the end. The early returns for a
	 * missing font or background leave it set, so the draw is tried again on the next frame.
	 */
	public static final void drawPrompt(final Graphics graphics, final int prompt, final boolean picturePrompt) {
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
            if (prompt != 13 && prompt != 18 && prompt != GAME_MODE_TENSES) {
                if (prompt == 17) {
                    int offset = 0;
                    graphics.setColor(COLOR_WHITE);
                    // 126 is '~'. The line must contain it, and the text is split there into the
                    // two parts of the highlighted prompt.
                    fontSmall.drawHighlightedText(graphics, currentLine.substring(0, currentLine.indexOf(126)), currentLine.substring(currentLine.indexOf(126) + 1), 11, 24, 197, true, 22, 88, true, true, 4);
                }
                else if (prompt == GAME_MODE_MEMORY_MATCH) {
                    if (GameCanvas.backgroundSprite == null) {
                        return;
                    }
                    graphics.setClip(0, 15, 208, 73);
                    drawSprite(graphics, GameCanvas.backgroundSprite, GameCanvas.boardOffsetX, 0, 0, false);
                    graphics.setClip(0, 0, 208, 208);

                    // fill each blank with the option placed into it
                    for (int i = 0; i < GameCanvas.pathY.length; ++i) {
                        // A slot whose pathY is set but whose pathCost is still -1 holds an option
                        // not yet written into the line. Setting pathCost to 1 makes each slot
                        // substitute once. currentLine keeps earlier fills until a new round sets
                        // it back to null.
                        if (GameCanvas.pathY[i] != -1 && GameCanvas.pathCost[i] == -1) {
                            final int indexOf2;
                            if ((indexOf2 = currentLine.indexOf("_")) == -1) {
                                break;
                            }
                            final String substring2 = currentLine.substring(0, indexOf2);
                            final String string = GameCanvas.lines[GameCanvas.clueStart + GameCanvas.pathY[i]];
                            currentLine = substring2 + string + currentLine.substring(indexOf2 + 1);
                            // stateHistory holds two ints per slot, the character offset of the
                            // blank and the pixel width of the inserted text, so it needs at least
                            // 2 * pathY.length entries.
                            stateHistory[i * 2] = substring2.length();
                            stateHistory[i * 2 + 1] = fontSmall.getStringWidth(string);
                            GameCanvas.pathCost[i] = 1;
                        }
                    }
                    // Position of the next open blank, or -1 once every blank is filled.
                    final int indexOf3 = currentLine.indexOf("_");
                    if (answerLocked) {
                        needsRedraw2 = true;
                    }
                    fontSmall.drawSelectableText(graphics, currentLine, 11, 24, 197, 22, 88, 4, stateHistory, answerLocked, GameCanvas.pathY, GameCanvas.boardTemplate, indexOf3);
                }
            }
            else {
                graphics.setColor(COLOR_SUCCESS_GREEN);
                boolean highlight = false;
                boolean hasImage = false;
                if (prompt == 18) {
                    highlight = true;
                    hasImage = true;
                    graphics.setColor(COLOR_WHITE);
                }
                final int caretIndex;
                // 94 is '^'. selectedIndex2 is the index just before the first caret. For "I ^go^"
                // it is 1.
                if ((prompt == 13 || prompt == GAME_MODE_TENSES) && (caretIndex = currentLine.indexOf(94)) != -1) {
                    final String substring;
                    GameCanvas.selectedIndex2 = (substring = currentLine.substring(0, caretIndex)).length() - 1;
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
                    if (!paused) {
                        graphics.setColor(COLOR_ERROR_RED);
                    }
                    // put the chosen option in place of the '_' blank
                    if (GameCanvas.textBuffer == null) {
                        GameCanvas.textBuffer = new StringBuffer(GameCanvas.leftPart);
                        final int indexOf = GameCanvas.textBuffer.toString().indexOf(95);
						GameCanvas.textBuffer.delete(GameCanvas.textBuffer.toString().indexOf(95), GameCanvas.textBuffer.toString().indexOf(95) + 1).toString();
                        GameCanvas.textBuffer.insert(indexOf, useAltLines ? GameCanvas.altLines[GameCanvas.selectedIndex].trim() : GameCanvas.lines[GameCanvas.clueStart + GameCanvas.selectedIndex].trim());
                    }
                    GameCanvas.leftPart = GameCanvas.textBuffer.toString();
					GameCanvas.playerNote = useAltLines ? GameCanvas.altLines[GameCanvas.selectedIndex] : GameCanvas.lines[GameCanvas.clueStart + GameCanvas.selectedIndex];
                    highlight = true;
                }

                fontSmall.drawHighlightedText(graphics, GameCanvas.leftPart, GameCanvas.playerNote, 11, 36, 197, true, 22, 88, highlight, hasImage, 6);
            }
        }
        else if (prompt == GAME_MODE_PICTURE) {
            int offset = 0;
            int pictureFrame = GameCanvas.globalIndex;
            if (prompt == GAME_MODE_PICTURE) {
                // Difficulty 1 and 2 shift to later frames. globalIndex 5 at difficulty 2 draws
                // frame 72.
                switch (GameCanvas.difficulty2) {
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
                // gBackBuffer keeps its own clip.
                final int clipX = gBackBuffer.getClipX();
                final int clipY = gBackBuffer.getClipY();
                final int clipWidth = gBackBuffer.getClipWidth();
                final int clipHeight = gBackBuffer.getClipHeight();
                gBackBuffer.clipRect(16, 15, 176, 73);
                pictureSprite.drawCellAt(gBackBuffer, pictureFrame, 16, 15, 0, 0, 0);
                final int color = gBackBuffer.getColor();
                gBackBuffer.setColor(0);
                gBackBuffer.drawRect(16, 15, 175, 73);
                gBackBuffer.setColor(color);
                gBackBuffer.setClip(clipX, clipY, clipWidth, clipHeight);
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
		if (GameCanvas.animTick % 10 == 0 && cachedState < count) {
            ++cachedState;
        }
        if (GameCanvas.cachedState == -1) {
            return;
        }
        for (int i = 0; i < count; ++i) {
            final int row = i;
            if (i > GameCanvas.cachedState) {
                break;
            }
            // When scrolling, an option is hidden once containsValue(null, i, pathY) is true.
            // Otherwise, once the answer is locked, only the correct and the selected option stay
            // unless paused is set.
            if ((!scrolling || (scrolling && !containsValue(null, i, pathY))) && (scrolling || !GameCanvas.answerLocked || GameCanvas.paused || i == GameCanvas.correctIndex || i == GameCanvas.selectedIndex)) {
                GameCanvas.spriteSheet.drawCellAt(graphics, 0, 12, 120 + GameCanvas.boardTop + 1 + row * 24, 0, 0, 0);
                GameCanvas.spriteSheet.drawCellAt(graphics, 27 + i, 16, 120 + GameCanvas.boardTop + 2 + row * 24, 0, 0, 0);
                GameCanvas.backSprite.drawCenteredText(graphics, useAltLines ? GameCanvas.altLines[i] : GameCanvas.lines[GameCanvas.clueStart + i], 33, 122 + row * 24, 140, true, 122 + row * 24, 122 + row * 24 + 15, 0);
                final int contentWidth = Sprite.maxLineWidth + 24;
				GameCanvas.spriteSheet.drawCellAt(graphics, 61, 11 + contentWidth, 130 + GameCanvas.boardTop + row * 24 - 8, 0, 0, 0);

				// These widths and positions are kept for later frames. drawAnswerRow uses
				// highlightWidth, highlightHeight and highlightY to draw the bar around the
				// correct option.
				if (i == GameCanvas.selectedIndex) {
                    GameCanvas.channelIndex = Sprite.maxLineWidth;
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
}
