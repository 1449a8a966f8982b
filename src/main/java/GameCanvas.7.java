import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    public static Random random = new Random();
    public static int pendingAction = -1;
    public static int cursor;
    public static int frameCounter;
    public static int selectedIndex2;
    public static int lastKey = -1;
    public static int cachedState;
    public static long startTime;
    public static long endTime;
    public static long elapsedMillis;
    public static long dragStartTime;
    public static boolean needsRedraw2;
    public static boolean fastMode;
    public static boolean paused;
    public static boolean paused2;
    public static boolean allowInput;
    public static long elapsedSeconds;
    public static boolean answerShown;
    public static boolean answerLocked;
    public static int animTick;
    public static boolean needsInit;
    public static int nextScreen;
    public static Sprite fontMain;
    public static Sprite textFont;
    private static Sprite backSprite;
    private static Sprite menuSprite;
    public static Sprite arrowSprite;
    private static Sprite actSprite2;
    private static Sprite spriteSheet;
    public static Sprite hudPanel;
    private static Sprite heartSprite;
    private static Sprite boxSprite;
    public static Sprite backgroundSprite;
    private static Sprite backgroundImage2;
    private static Sprite cursorSprite2;
    private static Sprite buttonSprite;
    public static int[][] grid;
    public static int slotCount;
    public static int charIndex;
    public static int questionIndex;
    public static int attempts;
    public static int maxAttempts;
    public static int chapterId;
    public static int frameInChapter;
    public static boolean canAct;
    public static int correctIndex;
    public static boolean choosing;
    public static int correctCount;
    public static int wrongCount;
    public static int streakCount;
    public static int cursorPos;
    public static String currentLine;
    public static char[] charBuffer;
    public static StringBuffer textBuffer;
    public static int boardOffsetY;
    public static int loadPhase;
    public static byte[] buffer;
    public static int selectedIndex;
    public static boolean drawnFlag;
    public static boolean animating;
    public static boolean busy;
    public static String[] labels;
    public static String[] lines;
    public static int hitCount;
    public static boolean badgeOneUnlocked;
    public static boolean badgeTwoUnlocked;
    public static String accuracyText;
    public static boolean hasRecord;
    public static boolean compactScale;
    public static int bonusType;
    public static byte[] keyBuffer;
    public static boolean animFinished;
    public static int counterValue;
    public static int accuracyPercent;
    public static boolean introDone;
    public static boolean actionPending;
    public static boolean hintShown2;
    public static int cardCount;
    public static int cardWidth;
    public static int bonusCount;
    public static int bestScore;
    public static boolean hasTarget;
    public static boolean exitRequested2;
    public static int helpPage;
    public static String[] cardLabels;
    public static int lastAnswer;
    public static int cardIndex;
    public static byte[] fileBuffer;
    public static boolean isExtra;
    public static boolean flashing;
    public static int resultTimer;
    public static boolean fadeIn;
    public static boolean active;
    public static boolean clearFg;
    public static int[] highScores;
    public static byte[][] boardData;
    public static int charOffset;
    public static boolean dialogPending;
    public static int screenState;
    public static boolean exitRequested;
    public static int frameDuration;

    /**
     * Loading is split across calls. Each call does one step and advances loadPhase through 30,
     * 40, 50, 60, 70 and 80, so the caller keeps calling until it reads 80.
     */
    public static final void setTile(int gameType) {
        if (loadPhase == 30) {
            lastKey = -1;
            choosing = false;
            cursor = 0;
            paused = false;
            answerShown = true;
            active = true;
            clearFg = true;
            paused2 = false;
            allowInput = true;
            flashing = false;
            canAct = true;
            correctCount = 0;
            wrongCount = 0;
            resultTimer = 0;
            questionIndex = 0;
            attempts = 0;
            needsRedraw2 = true;
            fadeIn = true;
            elapsedMillis = 0L;
            boardOffsetY = 0;
            startTime = System.currentTimeMillis();
            maxAttempts = getRowOffset(false);
            if (backgroundSprite == null) {
                backgroundSprite = loadSprite("/gamebg1", 1);
            }

            if (backSprite != null) {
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
                    lines = readStringTable("/Spell0");
                    loadPhase = 60;
                    return;
                }

                if (loadPhase == 60) {
                    loadLevelData(20);
                    loadLayout(20);
                    loadPhase = 70;
                    return;
                }
            } else if (gameType == 22) {
                if (loadPhase == 40) {
                    lines = readStringTable("/Illusion0");
                    loadPhase = 50;
                    return;
                }

                if (loadPhase == 50) {
                    loadLevelData(22);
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

    public static final void applyScore(int keyCode, int key, int position) {
        // Input is dropped while the answer is showing, while the results screen is pending, while
        // drawnFlag is set, while input is off, or in fast mode while boardOffsetY is above 0.
        // pendingAction is cleared on every path, so each action is handled once.
        if (answerShown || needsInit || drawnFlag || !allowInput || fastMode && boardOffsetY > 0) {
            pendingAction = -1;
        } else {
            if (pendingAction > 0) {
                needsRedraw2 = true;
            }

            switch (pendingAction) {
                case 3:
                case 13:
                    // answerLocked lets only the first choice per question count. Actions 3 and 13
                    // choose option 0; actions 9 and 14 choose option 1.
                    if (!answerLocked) {
                        selectedIndex = 0;
                        if (selectedIndex == correctIndex) {
                            paused = true;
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
                            paused = true;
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
                    setRecord(true, key, position);
            }

            pendingAction = -1;
        }
    }

    /**
     * When restart is true, this resets the round timers and hit count and stops the track. When
     * it is false, it leaves the game screen and heads to screen 24.
     */
    public static final void setRecord(boolean restart, int key, int position) {
        lastKey = key;
        cursor = position;
        if (fastMode) {
            if (restart) {
                dragStartTime = System.currentTimeMillis();
                endTime = System.currentTimeMillis();
                animating = true;
                needsRedraw2 = true;
                busy = false;
                hitCount = 0;
                stopTrack();
            } else {
                setIntro(true);
                nextScreen = 24;
                screenState = 0;
            }

        } else {
            if (restart) {
                dragStartTime = System.currentTimeMillis();
                endTime = System.currentTimeMillis();
                animating = true;
                needsRedraw2 = true;
                busy = false;
                hitCount = 0;
                stopTrack();
            } else {
                setIntro(true);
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
     * its state on the next paint. spriteSheet is kept in fast mode.
     */
    private static void setIntro(boolean withGc) {
        if (heartSprite != null) {
            heartSprite = null;
        }

        if (backgroundSprite != null) {
            backgroundSprite = null;
        }

        needsInit = true;
        grid = (int[][]) null;
        lines = null;
        if (!fastMode) {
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
            exitRequested2 = false;
            animFinished = false;
            counterValue = 0;
            fadeIn = true;
            introDone = false;
            actionPending = true;
            hintShown2 = false;
            charOffset = 0;
            hasTarget = true;
            setScene(24);
            needsRedraw2 = true;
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
                    int target = charIndex;
                    if (!hasRecord && !compactScale) {
                        // This scales accuracy by correct answers against charIndex, in
                        // thousandths: 80% with 6 correct and charIndex 10 gives 6 * 1000 / 10 =
                        // 600, then 80 * 600 / 1000 = 48. The result is capped at 100 below.
                        shownPercent = accuracyPercent * (correctCount * 1000 / target) / 1000;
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
            // lastKey must be a valid index into keyBuffer here. setRecord stores it before this
            // screen; the initial -1 would throw.
            keyBuffer[lastKey] = 1;
            saveProgress();
            cardCount = 0;
            needsInit = false;
        }
        // The screen repaints every frame unless an exit was requested and no action is pending.
        if (!exitRequested || actionPending) {
            needsRedraw2 = true;
        }
        if (needsRedraw2) {
            paintResultsBackground(graphics);
            needsRedraw2 = false;
        }
        switch (screenState) {
            case 0:
                paintScoreSummary(graphics);
                if (lastKey > 1) {
                    textFont.setStyle(0);
                    // blink the message text
                    if (animTick % 6 > 2) {
                        textFont.setStyle(1);
                    }
                    int messageIndex = -1;
                    if (badgeOneUnlocked && exitRequested2) {
                        messageIndex = 69;
                    } else if (badgeTwoUnlocked && exitRequested2) {
                        messageIndex = 70;
                    }
                    if (messageIndex != -1) {
                        textFont.drawWrapped(graphics, labels[messageIndex], "_", 23, 62, 173, true, 168, 168, false, false, 0);
                    }
                }
                // cardCount counts frames to reveal the summary step by step: the correct count at
                // 0, the wrong count at 2, accuracy at 6 and the rank from 9. It stops at 10.
                if (cardCount >= 9) {
                    introDone = true;
                }
                if (cardCount < 10) {
                    cardCount++;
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
                    playCue(11);
                    actionPending = false;
                }
                break;
            default:
                break;
        }
    }

    public static final void preloadResultFrames() {
        boxSprite.prepareFrame(43);
        boxSprite.prepareFrame(44);
        boxSprite.prepareFrame(45);
        boxSprite.prepareFrame(46);
        boxSprite.prepareFrame(47);
        boxSprite.prepareFrame(48);
        boxSprite.prepareFrame(52);
        boxSprite.prepareFrame(53);
        boxSprite.prepareFrame(54);
        boxSprite.prepareFrame(55);
    }

    public static final void paintResultsBackground(Graphics graphics) {
        graphics.setClip(0, 0, 208, 208);
        switch (screenState) {
            case 0:
                drawBackground(graphics, null, 0, 0, 0, false);
                buttonSprite.drawFrame(graphics, 0, 0, 0, 0, 0, 0);
                if (!dialogPending && animFinished) {
                    drawResultOverlay(graphics, 0, 1);
                    return;
                }
                break;
            case 1:
                drawBackground(graphics, null, 0, 0, 0, false);
                backgroundImage2.drawFrame(graphics, 0, 0, 0, 0, 0, 0);
                if (lastAnswer == 1) {
                    graphics.setColor(16777215);
                    graphics.fillRect(30, 32, 20, 84);
                    // This draws six rows 15 pixels apart, going up from y 109 to y 34, using
                    // frames 5 to 10.
                    for (int row = 0; row < 6; row++) {
                        if (row == 5) {
                            backgroundImage2.drawFrame(graphics, 1, 32, 109 - row * 15, 0, 0, 0);
                        }
                        backgroundImage2.drawFrame(graphics, 1 + row + 4, 36, 109 - row * 15 - 0, 0, 0, 0);
                        backgroundImage2.drawFrame(graphics, 10, 36 + backgroundImage2.frameWidth(1) + 2, 109 - row * 15 - 0, 0, 0, 0);
                    }
                }
                boxSprite.drawFrame(graphics, 172, 0, 71, 0, 0, 0);
                boxSprite.drawFrame(graphics, 170, 199, 71, 0, 0, 0);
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
            boxSprite.drawFrame(graphics, 159, x + 12, y, 0, 0, 0);
        } else if (value == 100) {
            boxSprite.drawFrame(graphics, 160, x - 12, y, 0, 0, 0);
            boxSprite.drawFrame(graphics, 159, x, y, 0, 0, 0);
            boxSprite.drawFrame(graphics, 159, x + 12, y, 0, 0, 0);
        } else {
            if (value >= 10) {
                boxSprite.drawFrame(graphics, 159 + value / 10, x, y, 0, 0, 0);
            }
            boxSprite.drawFrame(graphics, 159 + value % 10, x + 12, y, 0, 0, 0);
        }
        boxSprite.drawFrame(graphics, 169, x + 24, y, 0, 0, 0);
    }

    public static final void paintComparison(Graphics graphics) {
        graphics.setClip(0, 32, 208, 85);
        graphics.setColor(1087434);
        graphics.fillRect(0, 32, 208, 65);
        // For scores 0..100 this picks frames 158 down to 148, one frame per ten points.
        boxSprite.drawFrame(graphics, 158 - bestScore / 10, 30, 33, 0, 0, 0);
        drawPercent(graphics, 44, 75, bestScore);
        boxSprite.drawFrame(graphics, 158 - cardWidth / 10, 116, 33, 0, 0, 0);
        drawPercent(graphics, 130, 75, cardWidth);
        if (bonusCount != 0) {
            textFont.drawString(graphics, labels[166], 104, 98, 17);
        }
        // The panel is hidden one tick in ten.
        if (animTick % 10 != 0) {
            hudPanel.drawFrame(graphics, 3, 100, 62, 0, 0, 0);
        }
        // The animation plays for a gain of more than 13 points over bestScore, or for a perfect
        // 100.
        if (cardWidth - bestScore > 13 || cardWidth == 100) {
            graphics.setClip(0, 0, 208, 208);
            boxSprite.drawAnimation(49, graphics, 104, 149, true);
            needsRedraw2 = true;
        }
        if (actionPending) {
            playCue(15);
            actionPending = false;
        }
    }

    // Sorts the high scores in descending order, optionally keeping track of the current entry.
    public static final void sortHighScores(boolean trackCurrent) {
        for (int pass = 0; pass < highScores.length - 1; pass++) {
            for (int pos = highScores.length - 1; pos > pass; pos--) {
                // Equal neighbours are swapped as well. When tracking, frameDuration moves with
                // whichever of the two swapped entries it pointed at, so it keeps marking the same
                // score.
                if (highScores[pos - 1] <= highScores[pos]) {
                    int swap = highScores[pos - 1];
                    highScores[pos - 1] = highScores[pos];
                    highScores[pos] = swap;
                    if (trackCurrent) {
                        if (pos == frameDuration) {
                            frameDuration = pos - 1;
                        } else if (pos - 1 == frameDuration) {
                            frameDuration = pos;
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
            textFont.setStyle(0);
            if (hintShown2 && entry == frameDuration) {
                textFont.setStyle(1);
            }
            textFont.drawString(graphics, new StringBuffer().append(highScores[entry]).append("").toString(), 104, 26 + 20 * entry, 17);
        }
        if (actionPending) {
            playCue(12);
            actionPending = false;
        }
        // On exit, a highlighted entry gives charOffset 15; otherwise it is 11.
        if (exitRequested) {
            if (hintShown2) {
                charOffset = 15;
                return;
            }
            charOffset = 11;
        }
    }

    public static final void paintStatistics(Graphics graphics) {
        graphics.setClip(0, 0, 208, 208);
        if (helpPage != 5) {
            drawBackground(graphics, null, 0, 0, 0, false);
            backgroundImage2.drawFrame(graphics, 0, 0, 0, 0, 0, 0);
        } else {
            drawBackground(graphics, null, 0, 0, 0, false);
            cursorSprite2.drawFrame(graphics, 0, 0, 0, 0, 0, 0);
        }
        switch (helpPage) {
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
                // This sort does not track, so frameDuration is left unchanged.
                sortHighScores(false);
                for (int entry = 0; entry < highScores.length; entry++) {
                    int score;
                    // Scores above 999 are shown as 999.
                    if ((score = highScores[entry]) > 999) {
                        score = 999;
                    }
                    textFont.drawString(graphics, new StringBuffer().append(score).append("").toString(), 104, 26 + 20 * entry, 17);
                }
                break;
            default:
                break;
        }
        if (helpPage != 5) {
            textFont.setStyle(1);
            // cardLabels is built once from labels; pages 1 to 4 use cardLabels[0] to
            // cardLabels[3].
            if (cardLabels == null) {
                cardLabels = new String[]{labels[159], labels[160], labels[161], labels[162], labels[163]};
            }
            if (helpPage == 0) {
                textFont.drawString(graphics, labels[127].toUpperCase(), 104, 172, 17);
            } else {
                textFont.drawString(graphics, cardLabels[helpPage - 1].toUpperCase(), 104, 172, 17);
            }
        } else {
            textFont.setStyle(1);
            textFont.drawString(graphics, labels[165].toUpperCase(), 104, 172, 17);
        }
        graphics.setClip(0, 0, 208, 208);
        // The arrows sit on either side of the title just drawn, placed using its width from
        // Sprite.lastTextWidth.
        arrowSprite.drawAnimation(3, graphics, 104 + Sprite.lastTextWidth / 2 + 6, 171, true);
        arrowSprite.drawAnimation(1, graphics, 104 - Sprite.lastTextWidth / 2 - 13, 171, true);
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
        if (cardCount >= 0) {
            textFont.drawString(graphics, new StringBuffer().append("").append(correctCount).toString(), 144, 31, 20);
        }
        if (cardCount >= 2) {
            textFont.drawString(graphics, new StringBuffer().append("").append(wrongCount).toString(), 144, 50, 20);
        }
        if (cardCount >= 6) {
            textFont.drawString(graphics, accuracyText, 144, 69, 20);
            boxSprite.drawFrame(graphics, 64, 144 + textFont.stringWidth(accuracyText) + 1, 69, 0, 0, 0);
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
            boxSprite.drawAnimation(rank, graphics, 75, 101, false);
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
            if (actionPending && boxSprite.isAnimationDone(rank)) {
                // fadeIn is set again when paintResults initialises, so the jingle plays once per
                // visit to the results screen.
                if (fadeIn) {
                    playJingle(cardIndex);
                    fadeIn = false;
                }
                animFinished = true;
                playCue(10);
                actionPending = false;
            }
        }
        if (rank <= 45 && !actionPending && rank != -1) {
            graphics.setClip(0, 0, 208, 208);
            boxSprite.drawAnimation(49, graphics, 104, 147, true);
            needsRedraw2 = true;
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

}
