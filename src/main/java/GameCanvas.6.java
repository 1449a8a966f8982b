import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

/**
 * Canvas that runs the two-answer quiz rounds and the letter-guessing puzzle. All state is static
 * and shared, and drawing assumes a 208 x 208 screen.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{
    public static int action = -1;
    public static int selectedKey;
    public static int pendingKey;
    public static int cursorX;
    public static int cursorY;
    public static int heldKey = -1;
    public static int keyHoldTime;
    public static int[] clipBounds = {0, 0, 0, 0};
    public static long startTime;
    public static long endTime;
    public static long elapsedTime;
    public static long roundStartTime;
    public static long pausedAt;
    public static long lastPaintTime;
    public static boolean roundEnded;
    public static boolean puzzleFinished;
    public static boolean puzzleSolved;
    public static boolean needsRedraw;
    public static boolean fastMode;
    public static boolean answeredCorrectly;
    public static boolean paused;
    public static String[] puzzleLines;
    public static long countdownElapsed;
    public static long countdownStart;
    public static boolean newRound;
    public static boolean answerChosen;
    public static int roundStartFrame;
    public static char charToFind;
    public static int frameCount;
    public static boolean firstFrame;
    public static boolean screenReady;
    public static int screenId;
    public static SpriteSheet text;
    private static SpriteSheet dialogSpriteSheet;
    private static SpriteSheet extraSprite;
    private static SpriteSheet bodySprite;
    private static SpriteSheet gameScreenSprite;
    private static SpriteSheet introSprite;
    public static SpriteSheet backgroundSprite;
    public static int[][] layoutTable;
    public static int quizCategory;
    public static int levelNumber;
    public static boolean quizStarted;
    public static int quizSet;
    public static int questionIndex;
    public static int headerOffset;
    public static int correctCount;
    public static int wrongCount;
    public static int quizScore;
    public static int backgroundIndex;
    public static int transitionFrames;
    public static int stageCounter;
    public static int selectedAnswer;
    public static boolean isPlaying;
    public static int bonusPoints;
    public static String[] strings;
    public static String[] quizLines;
    public static Graphics bufferGraphics;
    public static boolean[] revealed;
    public static boolean[] keyAvailable;
    public static int missCount;
    public static SpriteSheet selectLevelSprite2;
    public static boolean firstAwardEarned;
    public static boolean secondAwardEarned;
    public static int scrollOffset;
    public static int previousKey;
    public static int[] glyphBounds;
    public static boolean letterFound;
    public static boolean awardChecked;
    public static boolean gameFinished;
    public static int delayCounter;
    public static boolean soundPending;
    public static int[] achievements;
    
    public static final void drawLabelBox(final boolean enabled, final String label) {
        GameCanvas.text.selectPalette(0);
        GameCanvas.text.drawTextAligned(GameCanvas.bufferGraphics, GameCanvas.puzzleLines[0].trim().toUpperCase(), 104, 122, 17);
        int textWidth;
        // The box is the label width plus 6, rounded up to an even number. Example: 41 px of text
        // gives 47 + 1 = 48.
        int boxWidth = (textWidth = GameCanvas.text.getTextWidth(label.toUpperCase()) + 6) + textWidth % 2;
        // Centred on the 208 px screen. Shift binds looser than minus, so this is (208 - boxWidth)
        // / 2.
        int boxX = 208 - boxWidth >> 1;
        // Narrow labels get a 100 px box at x 54, which is (208 - 100) / 2.
        if (boxWidth < 100) {
            boxX = 54;
            boxWidth = 100;
        }
        GameCanvas.bufferGraphics.setColor(16711680);
        GameCanvas.bufferGraphics.fillRect(boxX, 140, boxWidth, 17);
        GameCanvas.text.drawTextAligned(GameCanvas.bufferGraphics, label.toUpperCase(), 104, 144, 5);
        GameCanvas.text.selectPalette(0);
        // The prompt uses palette 1 on every tenth frame only.
        if (GameCanvas.frameCount % 10 == 0) {
            GameCanvas.text.selectPalette(1);
        }
        GameCanvas.text.drawTextAligned(GameCanvas.bufferGraphics, GameCanvas.strings[158].toUpperCase(), 104, 172, 3);
    }
    
    /**
     * True when the upper-cased answer holds the letter for this key index; index 0 is 'A' (65).
     */
    public static final boolean hasLetter(final int index) {
        for (int i = 0; i < GameCanvas.puzzleLines[0].length(); ++i) {
            if (GameCanvas.puzzleLines[0].toUpperCase().charAt(i) - 65 == index) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Draws the letter-guessing puzzle for screen 19; any other screen only sets newRound on its
     * first frame. puzzleLines[0] is the answer. Line 1 is shown above it, and line 2 replaces it
     * after four misses.
     */
    public static final void drawPanel(final Graphics graphics, final int subMode, final int screen) {
        if (GameCanvas.firstFrame) {
            if (screen == 19) {
                GameCanvas.firstAwardEarned = false;
                GameCanvas.secondAwardEarned = false;
                GameCanvas.scrollOffset = 0;
                GameCanvas.quizStarted = true;
                GameCanvas.puzzleFinished = false;
                GameCanvas.puzzleSolved = false;
                GameCanvas.selectedKey = 0;
                GameCanvas.selectedAnswer = 0;
                GameCanvas.missCount = 0;
                GameCanvas.delayCounter = 0;
                pickRandomSlot(GameCanvas.quizCategory);
                loadRowNames(GameCanvas.quizCategory, GameCanvas.quizSet);
                for (int i = 0; i < 3; ++i) {
                    GameCanvas.puzzleLines[i] = GameCanvas.quizLines[GameCanvas.questionIndex + i];
                }
                GameCanvas.revealed = new boolean[GameCanvas.puzzleLines[0].length()];
                for (int j = 0; j < GameCanvas.revealed.length; ++j) {
                    // Spaces start revealed, so only letters need guessing and the solved check
                    // passes over spaces.
                    if (GameCanvas.puzzleLines[0].charAt(j) == ' ') {
                        GameCanvas.revealed[j] = true;
                    }
                    else {
                        GameCanvas.revealed[j] = false;
                    }
                }
                // One flag per key. There are 27 entries, although only indices 0-25 are
                // selectable.
                GameCanvas.keyAvailable = new boolean[27];
                for (int k = 0; k < GameCanvas.keyAvailable.length; ++k) {
                    GameCanvas.keyAvailable[k] = true;
                }
            }
            else {
                GameCanvas.newRound = true;
            }
            GameCanvas.firstFrame = false;
            GameCanvas.needsRedraw = true;
            GameCanvas.bodySprite.resetFrame(0);
            GameCanvas.bodySprite.resetFrame(1);
        }
        if (GameCanvas.needsRedraw) {
            drawMenuScreen(graphics, -1);
            if (!GameCanvas.puzzleFinished) {
                GameCanvas.bodySprite.drawCellAt(graphics, GameCanvas.missCount, 71, 19, 0, 0, 0);
            }
            if (!GameCanvas.puzzleFinished) {
                drawKeyboard(graphics, true);
            }
            GameCanvas.needsRedraw = false;
        }
        if (screen == 19) {
            // after four misses the hint switches to the third line
            int line = 1;
            if (GameCanvas.missCount >= 4) {
                line = 2;
            }
            final String s = GameCanvas.puzzleLines[line].toUpperCase();
            GameCanvas.text.measureText(s);
            final int textWidth = SpriteSheet.textWidth;
            // Short text is drawn centred. After four misses, or when the text is 208 px or wider,
            // it scrolls instead.
            if (GameCanvas.missCount < 4 && textWidth < 208) {
                if (GameCanvas.soundPending && !GameCanvas.puzzleFinished) {
                    playTrack(14);
                    GameCanvas.soundPending = false;
                }
                GameCanvas.text.drawTextAligned(graphics, s, 104 - GameCanvas.text.getStringWidth(GameCanvas.quizLines[GameCanvas.questionIndex + 1].toUpperCase()) / 2, 91, 4);
            }
            else {
                // hint too wide: scroll it from right to left
                graphics.setClip(0, 86, 208, 20);
                drawSprite(graphics, GameCanvas.backgroundSprite, GameCanvas.backgroundIndex, 0, 0, false);
                final int scrollWidth = GameCanvas.text.getTextWidth(GameCanvas.puzzleLines[2].toUpperCase());
                // The text moves 3 px left per frame from the right edge. The offset restarts once
                // x plus the third line's width drops below 0.
                final int x = 208 - GameCanvas.scrollOffset++ * 3;
                if (!GameCanvas.puzzleFinished) {
                    GameCanvas.text.drawTextAligned(graphics, s, x, 91, 4);
                }
                if (x + scrollWidth < 0) {
                    GameCanvas.scrollOffset = 0;
                }
            }
            graphics.setClip(0, 0, 208, 208);
            // A previousKey of -1 is read as key 0. When the last pressed key missed, the body
            // cell for the new miss count is drawn, and letterFound stops it being drawn again.
            if (!GameCanvas.keyAvailable[(GameCanvas.previousKey == -1) ? 0 : GameCanvas.previousKey] && !GameCanvas.letterFound) {
                GameCanvas.bodySprite.drawCellAt(graphics, GameCanvas.missCount, 71, 19, 0, 0, 0);
                GameCanvas.letterFound = true;
            }
            if (!GameCanvas.puzzleFinished) {
                GameCanvas.text.drawTextAligned(graphics, GameCanvas.strings[75].toUpperCase() + (GameCanvas.correctCount + GameCanvas.wrongCount + 1) + "/" + 20, 104, 196, 17);
            }
            graphics.setColor(0);
            int row = 0;
            int column = 0;
            // Slots are 16 px apart and are placed from the full line length, ignoring any
            // wrapping. Example: a 9-character line gives 104 - 64 - 16 = 24, so the first slot
            // starts at x 40.
            final int startX = 104 - (GameCanvas.puzzleLines[0].length() - 1) * 16 / 2 - 16;
            // After the puzzle ends, the full answer stays on screen for 20 more frames before the
            // result text appears.
            if (!GameCanvas.puzzleFinished || GameCanvas.delayCounter < 20) {
                for (int n4 = 0; n4 < GameCanvas.puzzleLines[0].length(); ++n4) {
                    if (GameCanvas.puzzleLines[0].charAt(n4) != ' ') {
                        // Underline for one letter cell, 14 px wide on a 16 px pitch. Rows are 14
                        // px apart (12 plus 2).
                        graphics.drawLine(startX + 16 + column * 16, 128 + (row + 1) * 12 + row * 2 - 6, startX + 16 + (column + 1) * 16 - 2, 128 + (row + 1) * 12 + row * 2 - 6);
                        if (GameCanvas.revealed[n4] || GameCanvas.puzzleFinished) {
                            String s2 = String.valueOf(GameCanvas.puzzleLines[0].charAt(n4));
                            int yOffset = 0;
                            // Only the first letter is forced to upper case; the rest keep the
                            // case of the answer line.
                            if (n4 == 0) {
                                s2 = s2.toUpperCase();
                            }
                            GameCanvas.dialogSpriteSheet.drawTextAligned(graphics, s2, 2 + startX + 16 + column * 16 + 5, 130 + row * 12 + row * 2 - 11 - yOffset, 1);
                        }
                    }
                    // wrap to the next row when the following word would not fit
                    else if (column + (((GameCanvas.puzzleLines[0].indexOf(32, n4 + 1) == -1) ? GameCanvas.puzzleLines[0].length() : GameCanvas.puzzleLines[0].indexOf(32, n4 + 1)) - (n4 + 1)) > 9) {
                        ++row;
                        column = -1;
                    }
                    ++column;
                }
                drawKeyboard(graphics, false);
            }
            drawPageIcons(graphics, -1, 1);
            if (GameCanvas.puzzleFinished) {
                graphics.setClip(0, 14, 208, 72);
                drawSprite(graphics, GameCanvas.backgroundSprite, GameCanvas.backgroundIndex, 0, 0, false);
                if (GameCanvas.puzzleSolved) {
                    if (GameCanvas.soundPending) {
                        playTrack(13);
                        GameCanvas.soundPending = false;
                    }
                    GameCanvas.bodySprite.drawAndAdvance(1, graphics, 71, 19, false);
                }
                else {
                    if (GameCanvas.soundPending) {
                        playTrack(12);
                        GameCanvas.soundPending = false;
                    }
                    GameCanvas.bodySprite.drawAndAdvance(0, graphics, 71, 19, true);
                }
                // delayCounter counts the 20-frame pause before the result and the prompt appear.
                // processAction waits for the same count.
                if (GameCanvas.delayCounter < 20) {
                    ++GameCanvas.delayCounter;
                }
                else {
                    graphics.setClip(0, 139, 208, 82);
                    drawSprite(graphics, GameCanvas.backgroundSprite, GameCanvas.backgroundIndex, 0, 0, false);
                    GameCanvas.text.selectPalette(0);
                    if (GameCanvas.puzzleSolved) {
                        GameCanvas.text.drawTextAligned(graphics, GameCanvas.strings[98].toUpperCase(), 104, 173, 17);
                    }
                    else {
                        GameCanvas.text.drawTextAligned(graphics, GameCanvas.strings[99].toUpperCase(), 104, 173, 17);
                    }
                    // The prompt blinks, using palette 1 on four frames of every five.
                    if (GameCanvas.frameCount % 5 != 0) {
                        GameCanvas.text.selectPalette(1);
                    }
                    GameCanvas.text.drawTextAligned(graphics, GameCanvas.strings[158].toUpperCase(), 104, 208, 17);
                    GameCanvas.text.selectPalette(0);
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
                // selectedKey.
                if (GameCanvas.pendingKey != -1) {
                    GameCanvas.selectedKey = GameCanvas.pendingKey;
                    GameCanvas.pendingKey = -1;
                }
                if (j + i * 9 == GameCanvas.selectedKey) {
                    int frame = 28;
                    // The selected key blinks: cell 29 on every sixth frame, 28 otherwise. Its
                    // background is drawn 1 px lower than on other keys.
                    if (GameCanvas.frameCount % 6 == 0) {
                        frame = 29;
                    }
                    // x = 13 (+10 on the last row) + 37 + j * 15 - 7, so keys are 15 px apart and
                    // the first sits at x 43.
                    GameCanvas.selectLevelSprite2.drawCellAt(graphics, frame, offsetX + 37 + j * 15 - 6 - 1, 133 + (1 + i) * 14, 0, 0, 0);
                    GameCanvas.selectLevelSprite2.drawCellAt(graphics, j + i * 9, offsetX + 37 + j * 15 - 6 - 1, 132 + (1 + i) * 14, 0, 0, 0);
                }
                else {
                    // Partial redraw: besides the selected key, only the key the cursor just left
                    // is repainted.
                    if (!drawAll && j + i * 9 != GameCanvas.previousKey) {
                        continue;
                    }
                    // A used key whose letter is in the answer gets cell 29. A used key not in the
                    // answer gets cell 28 plus the cell-30 mark drawn below.
                    if (!GameCanvas.keyAvailable[j + i * 9] && hasLetter(j + i * 9)) {
                        GameCanvas.selectLevelSprite2.drawCellAt(graphics, 29, offsetX + 37 + j * 15 - 6 - 1, 132 + (1 + i) * 14, 0, 0, 0);
                    }
                    else if (!GameCanvas.keyAvailable[j + i * 9]) {
                        GameCanvas.selectLevelSprite2.drawCellAt(graphics, 28, offsetX + 37 + j * 15 - 6 - 1, 132 + (1 + i) * 14, 0, 0, 0);
                    }
                    else {
                        // The background under cell 28's bounds is repainted first, to erase a
                        // previous highlight before cell 27 is drawn. The caller's clip is saved
                        // and restored around this.
                        final int clipX = graphics.getClipX();
                        final int clipY = graphics.getClipY();
                        final int clipWidth = graphics.getClipWidth();
                        final int clipHeight = graphics.getClipHeight();
                        GameCanvas.selectLevelSprite2.computeGlyphBounds(GameCanvas.glyphBounds, 28, offsetX + 37 + j * 15 - 6 - 1, 133 + (1 + i) * 14, 0);
                        graphics.setClip(GameCanvas.glyphBounds[0], GameCanvas.glyphBounds[1], GameCanvas.glyphBounds[2] - GameCanvas.glyphBounds[0], GameCanvas.glyphBounds[3] - GameCanvas.glyphBounds[1]);
                        drawSprite(graphics, GameCanvas.backgroundSprite, GameCanvas.backgroundIndex, 0, 0, false);
                        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                        GameCanvas.selectLevelSprite2.drawCellAt(graphics, 27, offsetX + 37 + j * 15 - 6 - 1, 132 + (1 + i) * 14, 0, 0, 0);
                    }
                    GameCanvas.selectLevelSprite2.drawCellAt(graphics, j + i * 9, offsetX + 37 + j * 15 - 6 - 1, 131 + (1 + i) * 14, 0, 0, 0);
                }
                if (!GameCanvas.keyAvailable[j + i * 9] && !hasLetter(j + i * 9)) {
                    GameCanvas.selectLevelSprite2.drawCellAt(graphics, 30, offsetX + 37 + j * 15 - 6 - 1, 132 + (1 + i) * 14, 0, 0, 0);
                }
            }
        }
    }

    
    public static final void processAction() {
        switch (GameCanvas.action) {
            case 3:
            case 13: {
                int n = 0;
                GameCanvas.previousKey = GameCanvas.selectedKey;
                do {
                    if (GameCanvas.selectedKey < 9) {
                        // Moving up from the top row wraps to the bottom row. That row holds only
                        // keys 18-25, so 26 is clamped to 25.
                        GameCanvas.selectedKey += 18;
                        if (GameCanvas.selectedKey == 26) {
                            GameCanvas.selectedKey = 25;
                        }
                    }
                    else {
                        GameCanvas.selectedKey -= 9;
                    }
                } while (!GameCanvas.keyAvailable[GameCanvas.selectedKey] && ++n != 3);
                if (!GameCanvas.keyAvailable[GameCanvas.selectedKey]) {
                    GameCanvas.selectedKey = GameCanvas.previousKey;
                    break;
                }
                break;
            }
            case 7:
            case 16: {
                GameCanvas.previousKey = GameCanvas.selectedKey;
                do {
                    if (GameCanvas.selectedKey < 26) {
                        ++GameCanvas.selectedKey;
                    }
                    else {
                        GameCanvas.selectedKey = 0;
                    }
                } while (GameCanvas.selectedKey >= 26 || !GameCanvas.keyAvailable[GameCanvas.selectedKey]);
                break;
            }
            case 5:
            case 15: {
                GameCanvas.previousKey = GameCanvas.selectedKey;
                do {
                    if (GameCanvas.selectedKey > 0) {
                        --GameCanvas.selectedKey;
                    }
                    else {
                        GameCanvas.selectedKey = 25;
                    }
                } while (!GameCanvas.keyAvailable[GameCanvas.selectedKey]);
                break;
            }
            case 9:
            case 14: {
                int n2 = 0;
                GameCanvas.previousKey = GameCanvas.selectedKey;
                do {
                    // Down steps one row of 9, modulo 27, so the bottom row wraps to the top: 20
                    // becomes 2, and 17 becomes 26, which is clamped to 25.
                    GameCanvas.selectedKey = (GameCanvas.selectedKey + 9) % 27;
                    if (GameCanvas.selectedKey == 26) {
                        GameCanvas.selectedKey = 25;
                    }
                } while (!GameCanvas.keyAvailable[GameCanvas.selectedKey] && ++n2 != 3);
                if (!GameCanvas.keyAvailable[GameCanvas.selectedKey]) {
                    GameCanvas.selectedKey = GameCanvas.previousKey;
                    break;
                }
                break;
            }
            case 6:
            case 17: {
                if (GameCanvas.puzzleFinished) {
                    // Once the puzzle is finished, fire is ignored until the 20-frame result delay
                    // counted in drawPanel has run out.
                    if (GameCanvas.delayCounter >= 20) {
                        GameCanvas.pendingKey = -1;
                        GameCanvas.needsRedraw = true;
                        if (GameCanvas.puzzleSolved) {
                            ++GameCanvas.correctCount;
                            GameCanvas.answeredCorrectly = true;
                        }
                        else {
                            ++GameCanvas.wrongCount;
                            GameCanvas.answeredCorrectly = false;
                        }
                        // A game is 20 puzzles. The counter in drawPanel shows correct + wrong + 1
                        // out of 20.
                        if (GameCanvas.correctCount + GameCanvas.wrongCount >= 20) {
                            // achievements[7] works as a stage. At 1 it earns the first award with
                            // 10 or more correct and moves to 2; at 2 it earns the second with 15
                            // or more. At most one stage advances per game.
                            if (GameCanvas.correctCount >= 10 && GameCanvas.achievements[7] == 1) {
                                ++GameCanvas.achievements[7];
                                GameCanvas.firstAwardEarned = true;
                            }
                            else if (GameCanvas.correctCount >= 15 && GameCanvas.achievements[7] == 2) {
                                ++GameCanvas.achievements[7];
                                GameCanvas.secondAwardEarned = true;
                            }
                            GameCanvas.gameFinished = true;
                            applyMode(19);
                            return;
                        }
                        GameCanvas.soundPending = true;
                        GameCanvas.delayCounter = 0;
                        GameCanvas.puzzleSolved = false;
                        GameCanvas.missCount = 0;
                        ++GameCanvas.selectedAnswer;
                        GameCanvas.puzzleFinished = false;
                        GameCanvas.puzzleSolved = false;
                        ++GameCanvas.selectedKey;
                        GameCanvas.roundEnded = false;
                        GameCanvas.answeredCorrectly = false;
                        GameCanvas.scrollOffset = 0;
                        GameCanvas.bodySprite.resetFrame(0);
                        pickRandomSlot(GameCanvas.quizCategory);
                        loadRowNames(GameCanvas.quizCategory, GameCanvas.quizSet);
                        for (int i = 0; i < 3; ++i) {
                            GameCanvas.puzzleLines[i] = GameCanvas.quizLines[GameCanvas.questionIndex + i];
                        }
                        GameCanvas.revealed = new boolean[GameCanvas.puzzleLines[0].length()];
                        for (int j = 0; j < GameCanvas.revealed.length; ++j) {
                            if (GameCanvas.puzzleLines[0].charAt(j) == ' ') {
                                GameCanvas.revealed[j] = true;
                            }
                            else {
                                GameCanvas.revealed[j] = false;
                            }
                        }
                        for (int k = 0; k < GameCanvas.keyAvailable.length; ++k) {
                            GameCanvas.keyAvailable[k] = true;
                        }
                        GameCanvas.selectedKey = 0;
                    }
                }
                else {
                    if (GameCanvas.keyAvailable[GameCanvas.selectedKey] && !GameCanvas.puzzleFinished) {
                        GameCanvas.keyAvailable[GameCanvas.selectedKey] = false;
                        GameCanvas.letterFound = false;
                        // key index to character table
                        for (int l = 0; l < GameCanvas.puzzleLines[0].length(); ++l) {
                            // Key indices 0-25 pick A-Z from this table and are compared with the
                            // upper-cased answer, so letter case in the answer does not matter.
                            // Every matching position is revealed, and the track plays once per
                            // match.
                            if (GameCanvas.puzzleLines[0].toUpperCase().charAt(l) == "ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/?123456789\u3021_*#-       abcdefghijklmnopqrstuvwxyz".charAt(GameCanvas.selectedKey)) {
                                GameCanvas.revealed[l] = true;
                                GameCanvas.letterFound = true;
                                playTrack(15);
                            }
                        }
                        if (!GameCanvas.letterFound) {
                            ++GameCanvas.missCount;
                        }
                        boolean allRevealed = true;
                        for (int n3 = 0; n3 < GameCanvas.revealed.length; ++n3) {
                            if (!allRevealed || !GameCanvas.revealed[n3]) {
                                allRevealed = false;
                            }
                        }
                        // The puzzle ends when every position is revealed or on the tenth miss.
                        // soundPending lets drawPanel play the win or loss track once.
                        if (allRevealed || GameCanvas.missCount == 10) {
                            if (allRevealed) {
                                GameCanvas.puzzleSolved = true;
                            }
                            GameCanvas.puzzleFinished = true;
                            GameCanvas.soundPending = true;
                        }
                        GameCanvas.previousKey = GameCanvas.selectedKey;
                        // Moves the cursor on to the next unused key, so a pressed key is not left
                        // selected.
                        do {
                            if (GameCanvas.selectedKey < 26) {
                                ++GameCanvas.selectedKey;
                            }
                            else {
                                GameCanvas.selectedKey = 0;
                            }
                        } while (GameCanvas.selectedKey >= 26 || !GameCanvas.keyAvailable[GameCanvas.selectedKey]);
                        break;
                    }
                    break;
                }
                break;
            }
            case 19: {
                // Keeps the cursor position. drawKeyboard copies pendingKey back into selectedKey
                // on its next pass.
                GameCanvas.pendingKey = GameCanvas.selectedKey;
                startLevel(true, 0, 0);
                break;
            }
            default:
                break;
        }
        // Cleared so the action is not handled again. The end-of-game return above leaves it set.
        GameCanvas.action = -1;
    }
    
    public static final void paintFrame(final Graphics graphics, final int subMode, final int screen) {
        if (GameCanvas.fastMode && GameCanvas.transitionFrames > 0) {
            drawTransition(graphics);
            --GameCanvas.transitionFrames;
            // The transition ends one frame early, at 1. Background 4 leaves through
            // applyMode(-1); any other background goes to screen 23.
            if (GameCanvas.transitionFrames == 1) {
                GameCanvas.transitionFrames = 0;
                if (GameCanvas.backgroundIndex == 4) {
                    applyMode(-1);
                    GameCanvas.backgroundIndex = 0;
                    return;
                }
                GameCanvas.screenId = 23;
                GameCanvas.firstFrame = true;
            }
            return;
        }
        if (GameCanvas.isPlaying) {
            drawTimer(graphics, GameCanvas.elapsedTime, screen);
            return;
        }
        if (GameCanvas.firstFrame) {
            GameCanvas.firstAwardEarned = false;
            GameCanvas.secondAwardEarned = false;
            GameCanvas.pausedAt = 0L;
            GameCanvas.awardChecked = false;
            graphics.setClip(0, 0, 208, 208);
            drawMenuScreen(graphics, 0);
            GameCanvas.firstFrame = false;
            GameCanvas.quizScore = 0;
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
        // startTime moves every frame, even while paused, so a pause adds nothing to elapsedTime.
        if (!GameCanvas.paused) {
            GameCanvas.elapsedTime += currentTimeMillis - GameCanvas.startTime;
        }
        GameCanvas.startTime = currentTimeMillis;
        if (GameCanvas.newRound) {
            GameCanvas.roundStartFrame = GameCanvas.frameCount;
            GameCanvas.roundStartTime = GameCanvas.elapsedTime;
            GameCanvas.pausedAt = 0L;
            GameCanvas.bonusPoints = 0;
            GameCanvas.countdownStart = System.currentTimeMillis();
            GameCanvas.countdownElapsed = 0L;
            GameCanvas.delayCounter = 0;
            GameCanvas.newRound = false;
            GameCanvas.answerChosen = false;
            GameCanvas.selectedAnswer = -1;
            GameCanvas.answeredCorrectly = false;
            GameCanvas.soundPending = true;
            GameCanvas.paused = false;
            // Sound is stopped at a new round unless track 4 or 5 is still playing.
            if (!isTrackPlaying(4) && !isTrackPlaying(5)) {
                stopAllSounds();
            }
            GameCanvas.needsRedraw = true;
            if (screen == 20) {
                // achievements[8] (screen 20) and achievements[10] (screen 22) move from 1 to 2 at
                // 12 correct and from 2 to 3 at 15. awardChecked allows this once per game and is
                // reset on the first frame. Fast mode never earns these.
                if (GameCanvas.correctCount >= 12 && GameCanvas.achievements[8] == 1 && !GameCanvas.awardChecked && !GameCanvas.fastMode) {
                    ++GameCanvas.achievements[8];
                    GameCanvas.firstAwardEarned = true;
                    GameCanvas.awardChecked = true;
                }
                else if (GameCanvas.correctCount >= 15 && GameCanvas.achievements[8] == 2 && !GameCanvas.awardChecked && !GameCanvas.fastMode) {
                    ++GameCanvas.achievements[8];
                    GameCanvas.secondAwardEarned = true;
                    GameCanvas.awardChecked = true;
                }
            }
            else if (screen == 22) {
                if (GameCanvas.correctCount >= 12 && GameCanvas.achievements[10] == 1 && !GameCanvas.awardChecked && !GameCanvas.fastMode) {
                    ++GameCanvas.achievements[10];
                    GameCanvas.firstAwardEarned = true;
                    GameCanvas.awardChecked = true;
                }
                else if (GameCanvas.correctCount >= 15 && GameCanvas.achievements[10] == 2 && !GameCanvas.awardChecked && !GameCanvas.fastMode) {
                    ++GameCanvas.achievements[10];
                    GameCanvas.secondAwardEarned = true;
                    GameCanvas.awardChecked = true;
                }
            }
            pickRandomSlot(GameCanvas.quizCategory);
            loadRowNames(GameCanvas.quizCategory, GameCanvas.quizSet);
        }
        if (GameCanvas.needsRedraw) {
            graphics.setClip(0, 0, 208, 208);
            drawMenuScreen(graphics, 0);
            drawHeader(graphics, screen);
            graphics.setClip(0, 0, 208, 208);
            if (GameCanvas.dialogSpriteSheet != null && GameCanvas.quizLines != null) {
                for (int i = 0; i < 2; ++i) {
                    if (!GameCanvas.answerChosen || GameCanvas.selectedAnswer == i) {
                        // Answer rows are 70 * 3 / 4 = 52 px apart, at y 123 and 175. After a
                        // choice, only the chosen answer is drawn.
                        GameCanvas.dialogSpriteSheet.drawTextAligned(graphics, GameCanvas.quizLines[i + GameCanvas.questionIndex], 104, 123 + i * 70 * 3 / 4, 3);
                    }
                }
            }
            graphics.setClip(0, 188, 208, 20);
            drawSprite(graphics, GameCanvas.backgroundSprite, GameCanvas.backgroundIndex, 0, 0, false);
            GameCanvas.text.selectPalette(0);
            GameCanvas.text.drawTextAligned(graphics, GameCanvas.strings[73] + " " + (GameCanvas.levelNumber + 1), 104, 207, 33);
            drawPageIcons(graphics, -1, 1);
            GameCanvas.needsRedraw = false;
        }
        if (screen == 20) {
            drawHeader(graphics, screen);
        }
        GameCanvas.lastPaintTime = System.currentTimeMillis();
        graphics.setClip(0, 0, 208, 208);
        drawTimer(graphics, GameCanvas.elapsedTime, screen);
        if (GameCanvas.isPlaying) {
            return;
        }
        if (!GameCanvas.answerChosen) {
            drawResultIcon(graphics, true, true);
            return;
        }
        if (GameCanvas.selectedAnswer == 0) {
            drawResultIcon(graphics, true, false);
        }
        else {
            drawResultIcon(graphics, false, true);
        }
        graphics.setClip(0, 0, 208, 208);
        if (GameCanvas.answeredCorrectly) {
            final int iconY = 123 + GameCanvas.selectedAnswer * 70 * 3 / 4 - (GameCanvas.gameScreenSprite.getGlyphBaseline(GameCanvas.gameScreenSprite.getCellFrame(4, 0)) >> 1);
            GameCanvas.gameScreenSprite.drawAndAdvance(4, graphics, 146, iconY, false);
            // answer speed picks the extra badge: fast under 2s, slow over 4s
            final long answerTime = GameCanvas.elapsedTime - GameCanvas.roundStartTime;
            int badge = -1;
            if (answerTime < 2000L) {
                badge = 18;
            }
            else if (answerTime > 4000L) {
                badge = 19;
            }
            if (badge >= 0) {
                GameCanvas.gameScreenSprite.drawAndAdvance(badge, graphics, 146, iconY, false);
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
            final int cellFrame = GameCanvas.gameScreenSprite.getCellFrame(5, 0);
            GameCanvas.gameScreenSprite.drawAndAdvance(5, graphics, 104 - (GameCanvas.gameScreenSprite.getGlyphAdvance(cellFrame) >> 1), 123 + GameCanvas.selectedAnswer * 70 * 3 / 4 - (GameCanvas.gameScreenSprite.getGlyphBaseline(cellFrame) >> 1), false);
            if (GameCanvas.soundPending) {
                playTrack(7);
                GameCanvas.soundPending = false;
            }
        }
        // The result stays for at least 9 frames and until more than 20 frames have passed since
        // the round began, then the next round starts.
        if (GameCanvas.delayCounter < 9) {
            ++GameCanvas.delayCounter;
        }
        else if (GameCanvas.frameCount - GameCanvas.roundStartFrame > 20) {
            GameCanvas.delayCounter = 0;
            GameCanvas.newRound = true;
            ++GameCanvas.selectedKey;
            restartRound();
            moveCursor(GameCanvas.answeredCorrectly);
        }
        // Redraws fully every frame while a result is on screen.
        GameCanvas.needsRedraw = true;
    }
    
    /**
     * Clears sprites and rewinds animations 13 and 14 for the next round; 13 is then set to frame
     * 1.
     */
    private static void restartRound() {
        clearSprites();
        if (GameCanvas.gameScreenSprite != null) {
            GameCanvas.gameScreenSprite.resetFrame(13);
            GameCanvas.gameScreenSprite.setCurrentFrame(13, 1);
            GameCanvas.gameScreenSprite.resetFrame(14);
        }
    }
    
    /**
     * Repaints the background, then draws icon 13 on row 0 and/or icon 14 on row 1, as the two
     * flags select. Each icon gets a clip 2 px larger than its cell. Rows are 70 / 4 = 17 px
     * apart.
     */
    public static final void drawResultIcon(final Graphics graphics, final boolean b, final boolean b2) {
        final int cellFrame = GameCanvas.gameScreenSprite.getCellFrame(13, 0);
        final int width = GameCanvas.gameScreenSprite.getGlyphAdvance(cellFrame) + 2;
        final int height = GameCanvas.gameScreenSprite.getGlyphBaseline(cellFrame) + 2;
        for (int i = 0; i < 2; ++i) {
            if ((i != 0 || !b) && (i != 1 || !b2)) {
                continue;
            }
            final int x = 104 - width / 2;
            final int y = 141 + i * 70 / 4 - height / 2 + 4;
            graphics.setClip(x - 1, y - 1, width, height);
            drawSprite(graphics, GameCanvas.backgroundSprite, GameCanvas.backgroundIndex, 0, 0, false);
            GameCanvas.gameScreenSprite.drawAndAdvance((i == 0) ? 13 : 14, graphics, x, y, true);
        }
    }
    
    private static void drawHeader(final Graphics graphics, final int screen) {
        int textY = 86;
        if (screen == 20) {
            // Centres the countdown cell vertically in the 67 px band that ends at y 86.
            final int margin = (67 - GameCanvas.introSprite.getGlyphAdvance(0)) / 2;
            textY = 86 - GameCanvas.introSprite.getGlyphBaseline(0) - margin;
            // a pause shifts the countdown start by the paused time
            if (GameCanvas.pausedAt > 0L) {
                GameCanvas.countdownElapsed = GameCanvas.pausedAt - GameCanvas.countdownStart;
                GameCanvas.countdownStart += System.currentTimeMillis() - GameCanvas.pausedAt;
                GameCanvas.pausedAt = 0L;
            }
            else {
                GameCanvas.countdownElapsed = System.currentTimeMillis() - GameCanvas.countdownStart;
            }
            // Whole seconds, truncated: 3999 ms counts as 3.
            GameCanvas.countdownElapsed = (int)(GameCanvas.countdownElapsed / 1000L);
            if (!GameCanvas.answerChosen) {
                // Cells 0-4 show the countdown, one per second. Past 4 s with no answer, a new
                // round begins. Drawing errors are ignored.
                if (4L - GameCanvas.countdownElapsed >= 0L) {
                    try {
                        final int x = (208 - GameCanvas.introSprite.getGlyphAdvance(0)) / 2;
                        graphics.setClip(x, textY, GameCanvas.introSprite.getGlyphAdvance(0), GameCanvas.introSprite.getGlyphBaseline(0));
                        drawSprite(graphics, GameCanvas.backgroundSprite, GameCanvas.backgroundIndex, 0, 0, false);
                        GameCanvas.introSprite.drawCellAt(graphics, (int)GameCanvas.countdownElapsed, x, textY, 0, 0, 0);
                    }
                    catch (Exception ex) {}
                }
                else {
                    GameCanvas.newRound = true;
                    ++GameCanvas.selectedKey;
                }
            }
        }
        graphics.setClip(9, 19, 190, 67);
        // On screen 20 the question text is not drawn in the header.
        if (GameCanvas.screenId == 20) {
            return;
        }
        GameCanvas.text.selectPalette(0);
        GameCanvas.text.drawTextAtHighlight(graphics, GameCanvas.quizLines[GameCanvas.questionIndex - GameCanvas.headerOffset].trim().toUpperCase(), "_", 9, 0, 190, true, 19, textY, false, false, 4);
    }
}
