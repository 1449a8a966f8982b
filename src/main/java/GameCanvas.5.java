import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * Game canvas that runs its own frame loop on the UI thread through callSerially and keeps nearly
 * all game state in static fields, so every screen and handler shares one copy of it.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{
    private static int keyBlock;
    public static long frameDeadline;
    public static int pendingAction = -1;
    public static int cursor;
    public static int spinFrame;
    public static int cursorY2;
    public static int selectedIndex2;
    public static int lastKey = -1;
    public static int[] counters = {0, 0, 0, 0};
    public static long startTime;
    public static long endTime;
    public static long elapsedMillis;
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
    public static String[] answers;
    public static byte difficulty2;
    public static boolean answerShown;
    public static boolean answerLocked;
    public static char delimiter;
    public static int animTick;
    public static boolean needsInit;
    public static long nextTick;
    public static boolean exitFlag;
    public static int nextScreen;
    public static Sprite textFont;
    private static Sprite digitSprite;
    private static Sprite menuSprite;
    private static Sprite spriteSheet;
    public static Sprite hudPanel;
    private static Sprite bgSprite;
    public static Sprite iconSet;
    public static Sprite backgroundSprite;
    private static Sprite[] animSprites;
    public static int levelIndex;
    public static int questionIndex;
    public static int chapterId;
    public static int frameInChapter;
    public static int correctIndex;
    public static int offsetY;
    public static boolean isScrolling;
    public static int correctCount;
    public static int wrongCount;
    public static int boardOffsetX;
    public static int boardOffsetY;
    public static int selectedIndex;
    public static boolean drawnFlag;
    public static boolean animating;
    public static boolean busy;
    public static boolean isSfxEnabled;
    public static String[] labels;
    public static String[] lines;
    public static int hitCount;
    public static int menuTimer;
    public static int cheatStep;
    public static int actionStep;
    public static boolean cheatOn;
    public static boolean holdPosition;
    public static long fadeStart;
    public static boolean cheatBoost;
    public static long autoPlayStart;
    public static boolean finished;
    public static volatile boolean hidden;
    public static boolean assetsLoaded;
    public static int lastSelection;
    public static char[] guessChars;
    public static boolean isSolved;
    public static boolean answerCorrect;
    public static boolean answerWrong;
    public static boolean isStageClear;
    public static boolean isGameWon;
    public static boolean isGameLost;
    public static int imageX;
    public static int imageY;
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
    public static boolean badgeOneUnlocked;
    public static boolean badgeTwoUnlocked;
    public static boolean compactScale;
    public static boolean isTutorialShown;
    public static int[] boardTemplate;
    public static int[] pathY;
    public static int pathLength;
    private static byte endingKind;
    private static boolean endingShown;
    public static int resultTimer;
    public static boolean isBoardEmpty;
    public static int currentTrack;
    public static boolean fadeIn;
    public static boolean active;
    public static boolean clearFg;
    public static int[] inventory;
    public static int confirmChoice;
    public static boolean clearRequested;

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
                holdPosition = true;
                fadeStart = elapsedMillis;
                actionStep = 0;
            } else if( pendingAction == 8) {
                holdPosition = false;
                elapsedMillis = fadeStart;
                actionStep = 0;
            } else if ((pendingAction >= 1) && (pendingAction <= 6) && (holdPosition == false)) {
                actionStep = 0xA + (pendingAction - 1);
            }
            pendingAction = -1;
        }

        // While frozen, elapsedMillis is forced to 0 on every call.
        if(holdPosition == true)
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
                        pathY[pathLength] = boardTemplate[(pathLength + 1) % 3];
                    } else {
                        selectedIndex = (correctIndex + 1) % 3;
                    }
                    // Queues action 17 so the normal confirm handling runs on the answer just set.
                    pendingAction = 17;
                    actionStep = 0;

                    needsRedraw2 = true;
                    needsRedraw = true;

                    return;

                } else if (actionStep == 3) {
                    if (isScrolling) {
                        pathY[pathLength] = boardTemplate[pathLength];
                    } else {
                        selectedIndex = correctIndex;
                    }
                    pendingAction = 17;
                    actionStep = 0;
                    needsRedraw2 = true;
                    needsRedraw = true;
                    actionStep = 0;

                    return;
                } else if (actionStep > 8) {
                    // Digit d gives (d - 1) * 6 correct out of 30, e.g. 1 gives 0 and 6 gives 30.
                    correctCount = (actionStep - 10) * 6;
                    wrongCount = 30 - correctCount;
                    // Sets 60000 ms in either mode, the value at which drawLabel ends the timed
                    // phase.
                    elapsedMillis = ((fastMode) ? 60 : 60) * 1000;
                    actionStep = 0;
                }
                break;

            case 16:

                if (actionStep == 2) {
                    return;
                } else if (actionStep == 3) {
                    return;
                } else if (actionStep > 8) {
                    endingShown = true;
                    // Digits 4 to 6 (steps 13 to 15) pick ending 1; digits 1 to 3 pick ending 2.
                    if (actionStep >= 0xD)
                        endingKind = 1;
                    else
                        endingKind = 2;

                    actionStep = 0;

                    pendingAction = 17;
                    actionStep = 0;
                }
                break;
            case 19:
                if (actionStep == 2) {
                    resultShown = true;
                    resultTimer = 3;
                    blinkFlag2 = false;
                    actionStep = 0;

                } else if (actionStep == 3) {
                    resultShown = true;
                    resultTimer = 3;
                    blinkFlag2 = true;
                    actionStep = 0;

                } else if (actionStep > 8) {
                    // Digit d gives 20 * (d - 1) / 5 correct out of 20, e.g. 6 gives 20 and 2
                    // gives 4.
                    correctCount = 20 * (actionStep - 10) / 5;
                    wrongCount = 20 - correctCount;
                    applyMode(19);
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
                    paused = true;
                    answerLocked = true;
                    actionStep = 0;

                } else if (actionStep > 8) {
                    correctCount = (actionStep - 10) * 6;
                    wrongCount = 30 - correctCount;
                    elapsedMillis = ((fastMode) ? 60 : 60) * 1000;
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
                    highlightIndex = 11;
                    applyMode(-1);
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
        if (!assetsLoaded) {
            IgpPromo.initPromos();
            assetsLoaded = true;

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

        // Repeated hide events are ignored, so lastSelection still holds the track that was
        // playing before the first hide.
        if (hidden == true) return;

        dragStartTime = System.currentTimeMillis();
        pendingAction = -1;

        // The playing track has to be read before stopTrack, or it would always be recorded as -1
        // and never resumed.
        if ((!isTrackPlaying(currentTrack))) {
            lastSelection = -1;

        } else {
            lastSelection = currentTrack;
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
        nextTick = System.currentTimeMillis();
        dragStartTime = lastPaintTime;
        frameDeadline = nextTick;
        if (hidden == false) return;

        if (nextScreen == 4) {
            menuTimer = 0;
        }

        confirmChoice = 1;

        needsRedraw2 = true;
        needsRedraw = true;
        clearRequested = true;
        isBoardEmpty = true;
        isTutorialShown = true;


        // Play screens 12 to 22 come back in a paused state; hitCount ends up 1 when busy or sound
        // effects are on, and 0 otherwise.
        if ((nextScreen >= 12) && (nextScreen <= 22) && (!drawnFlag)) {
            animating = true;
            if ((busy) || (isSfxEnabled)) {
                hitCount = 1;

            }
            if ((!busy) && (!isSfxEnabled)) {
                hitCount = 0;
            }
            endTime = 1;
            active = true;
            clearFg = true;
        }

        // Music resumes only if something was playing at hide time and the play screen did not
        // come back paused.
        if (animating == false && lastSelection != -1) {
            playTrack(lastSelection);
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
        if (buffer2 == null) {
            buffer2 = Image.createImage(208, 74);
            bufferGraphics2 = buffer2.getGraphics();
        }
        int offset = 4;

        loadResource(new StringBuffer().append("/DrawWinBin").append(binIndex).toString());
        byte data[] = getEntryData(chapterId);
        releaseImages();

        int oneWidth = readUnsignedShort(data, offset);
        // Centres the image in the 208x74 buffer, e.g. width 120 gives imageX 104 - 60 = 44.
        imageX = 104 - (oneWidth >> 1);
        offset += 2;

        int oneHeight = readUnsignedShort(data, offset);
        imageY = 37 - (oneHeight >> 1);
        offset += 2;

        cellSize3 = readUnsignedShort(data, offset);
        offset += 2;
        cellTotal = readUnsignedShort(data, offset);
        offset += 2;

        cellPositions = new int[cellTotal * 2];
        cellMasks = new int[cellTotal];

        int index = 0;
        for (int i = 0; i < cellTotal; ++i) {
            // Offsets are in cells from the image centre and snapped to the cell grid. Example:
            // width 120, cell size 10, dx -2 gives (6 - 2) * 10 + 44 = 84. Data bytes are signed,
            // so offsets may be negative.
            cellPositions[index++] =
                    ((oneWidth >> 1) / cellSize3 + data[offset++]) * cellSize3 + imageX;

            cellPositions[index++] =
                    ((oneHeight >> 1) / cellSize3 + data[offset++]) * cellSize3 + imageY;
        }

        int mask = 0;
        for (int i = 0; i < cellTotal; ++i) {
            // Mask bytes are kept sign-extended; drawBox only ever reads them through & 0xF.
            cellMasks[mask++] = data[offset++];
        }
    }

    /**
     * Reveals the picture one cell at a time into buffer2. The buffer is not cleared here, so
     * cells already drawn stay visible; drawLabel whitens it for each new question.
     */
    public static final void drawBox(Graphics g, int x, int y, int cellDelay) {
        // Once the answer is right, the whole image is drawn unclipped.
        if (answerCorrect) {
            int clipX = 0;
            int clipY = 0;
            bufferGraphics2.setClip(0, 0, 208, 74);
            bgSprite.drawCellAt(bufferGraphics2, frameInChapter, imageX, imageY, 0, 0, 0);


            g.drawImage(buffer2, x, y, 0x14);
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
        int cellWidth = (cellSize3 * (cellMasks[cellIndex] & 0xF));
        int cellHeight = (cellSize3 * (cellMasks[cellIndex] >> 4 & 0xF));
        // The clip starts one pixel above and left of the cell, so the cell's top and left edges
        // are drawn too.
        bufferGraphics2.setClip(cellX - 1, cellY - 1, cellWidth + 1, cellHeight + 1);
        bgSprite.drawCellAt(bufferGraphics2, frameInChapter, imageX, imageY, 0, 0, 0);
        g.drawImage(buffer2, x, y, 0x14);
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
    public static final Sprite findCell() {
        Sprite cell = null;

        if (null != animSprites) {
            int count = 0;
            frameInChapter = chapterId;
            for (int i = 0; i < animSprites.length; ++i) {
                if (chapterId < count + animSprites[i].getCharCount()) {
                    frameInChapter = (frameInChapter - count);
                    cell = animSprites[i];
                    break;
                }

                count += animSprites[i].getCharCount();
            }

        }

        return cell;
    }

    public static final void drawLabel(Graphics g, int x, int y) {
        // Start of a round: sets up ten questions, puts counters[0] at -1 so the guess buffer is
        // wiped on first input, and draws the menu backdrop once.
        if (needsInit) {
            badgeOneUnlocked = false;
            badgeTwoUnlocked = false;
            cursor = 0;
            selectedIndex = 0;
            delimiter = ' ';
            counters[0] = -1;
            counters[1] = 0;
            resultTimer = 0;
            resultShown = false;
            paused2 = false;
            answerShown = true;
            isStageClear = false;
            isGameWon = false;
            elapsedMillis = 0;
            startTime = System.currentTimeMillis();
            fadeIn = true;
            needsRedraw2 = true;
            needsInit = false;
            correctFlags = new boolean[27];
            for (int i = 0; i < correctFlags.length; ++i) {
                correctFlags[i] = true;
            }
            highlightIndex = 0;
            g.setClip(0, 0, 208, 208);
            drawMenuScreen(g, 0);
        }
        // Starts the next question; highlightIndex is the 1-based question number shown as "n/10".
        if (answerShown) {
            active = true;
            clearFg = true;
            spinFrame = -1;
            isGameLost = false;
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
            if (++highlightIndex > 10) {
                if ((correctCount >= 5) && (inventory[9] == 1)) {
                    ++inventory[9];
                    badgeOneUnlocked = true;
                } else if ((correctCount >= 8) && (inventory[9] == 2)) {
                    ++inventory[9];
                    badgeTwoUnlocked = true;
                }
                wrongCount = (10 - correctCount);
                compactScale = true;
                tickPauseSprite();
                applyMode(21);
                return;
            }
            pickRandomSlot(questionIndex);
            loadRowNames(questionIndex, offsetY);
            bgSprite = findCell();
            resetSpriteFrame(bgSprite, frameInChapter);
            loadChapterArt(difficulty2);
            bufferGraphics2.setClip(0, 0, 208, 74);
            bufferGraphics2.setColor(16777215);
            bufferGraphics2.fillRect(0, 0, 208, 74);
            answers[0] = lines[(levelIndex + chapterId)];
            fadeIn = true;
            paused2 = false;
            needsRedraw2 = true;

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
            if (!isGameLost) {
                long elapsed = System.currentTimeMillis();

                // endTime > 0 acts as a flag to rebase startTime on the first timed frame, so time
                // spent revealing cells is not counted.
                if (endTime > 0) {
                    startTime = System.currentTimeMillis();
                    endTime = 0;
                }
                // paused2 stops the clock but still moves startTime, so no time builds up while
                // paused.
                if (!paused2) {
                    elapsedMillis += elapsed - startTime;

                }
                startTime = elapsed;
                if (60000 - elapsedMillis < 0)

                {
                    if (!isGameWon) {
                        needsRedraw2 = true;
                    }
                    isGameWon = true;
                }
            }
            drawTimer(g, elapsedMillis, y);
            if (drawnFlag) {
                return;
            }
        }
        if (needsRedraw2) {
            g.setClip(0, 0, 208, 208);
            drawMenuScreen(g, 0);
            textFont.selectPalette(0);
            textFont.drawTextAligned(g, new StringBuffer().append(labels[75].toUpperCase()).append(highlightIndex).append("/").append(10).toString(), 104, 195, 0x11);
            if ((inputActive) && (!isGameWon)) {
                drawKeyboard(g, true);
            }
            needsRedraw2 = false;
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
                String cheatText = String.valueOf(guessChars);
                // Only the first counters[0] characters count as typed; the first letter is shown
                // upper case and the rest lower case.
                cheatText = cheatText.substring(0, counters[0]).trim();
                if (cheatText.length() > 0) {
                    cheatText = new StringBuffer().append(cheatText.substring(0, 1).toUpperCase()).append(cheatText.substring(1, cheatText.length()).toLowerCase()).toString();
                }
                if ((counters[0] > -1) && (!answerLocked) && (resultTimer == 0)) {
                    // counters[1] cycles 0..6, so the caret is white, and so hidden, for 2 of
                    // every 7 frames.
                    if (counters[1] < 2) {
                        g.setColor(16777215);
                    }
                    int xPos = 104 + (digitSprite.getStringWidth(cheatText) >> 1);
                    g.drawLine(xPos, 127 - digitSprite.getHeight(), xPos, 128);
                }
                digitSprite.drawTextAligned(g, cheatText, 104 - (digitSprite.getStringWidth(cheatText) >> 1), 127 - digitSprite.getHeight(), 0x4);
            }
            if ((answerCorrect) || (answerWrong)) {
                g.setClip(0, 188, 208, 20);
                drawSprite(g, null, 0, 0, 0, true);
                g.setClip(0, 0, 208, 208);
                drawPageIcons(g, -1, 1);
                textFont.selectPalette(0);
                textFont.drawTextAligned(g, new StringBuffer().append(labels[75].toUpperCase()).append(highlightIndex).append("/").append(10).toString(), 104, 195, 0x11);
            } else if ((isSolved) && (counters[0] > 0)) {
                drawPageIcons(g, 0, 13);
            } else {
                drawPageIcons(g, -1, 1);
            }
            if (!isGameWon) {
                drawKeyboard(g, false);

            }
        } else {
            if (!isGameWon) {
                textFont.selectPalette(0);
                if (animTick % 4 == 0) {
                    textFont.selectPalette(1);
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
                // fadeIn makes the sound play once per result rather than on every frame.
                if (fadeIn) {
                    playTrack(7);

                    fadeIn = false;

                }
                ++resultTimer;
                // A wrong answer is shown for 6 frames, then input closes with an empty guess so
                // the player can try again.
                if (resultTimer > 5) {
                    fadeIn = true;
                    answerCorrect = false;
                    answerWrong = false;
                    inputActive = false;
                    resultShown = false;
                    needsRedraw2 = true;
                    guessChars = "           ".toCharArray();
                    counters[0] = 0;
                    spriteSheet.resetFrame(5);
                    isGameLost = false;
                    resultTimer = 0;
                    answerLocked = false;
                    active = true;
                    clearFg = true;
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
                if (fadeIn) {
                    playTrack(8);
                    fadeIn = false;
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
    public static final void handleKeyAction() {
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
                            if (!isGameLost) {
                                endTime = System.currentTimeMillis();
                                isGameLost = true;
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
                        needsRedraw2 = true;
                        lastKey = pendingAction;
                    }
                } else {
                    playTrack(15);
                    // cursor must stay within the length of this character table.
                    delimiter = "ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/?123456789\u3021_*#-       abcdefghijklmnopqrstuvwxyz".charAt(cursor);

                    needsRedraw2 = true;
                    guessChars[counters[0]] = delimiter;
                    ++counters[0];
                    // At full length the count is held at the last slot, so more typing keeps
                    // overwriting the 11th character.
                    if (counters[0] >= guessChars.length) {
                        counters[0] = (guessChars.length - 1);
                    }
                    answerLocked = true;
                    resultTimer = 0;
                    isSolved = true;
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
                } else if ((inputActive) && (isSolved)) {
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
                        isSolved = false;
                        resultTimer = 0;
                    }
                }
                break;
            case 19:
                if ((inputActive) && (isSolved) && (!resultShown)) {
                    if (counters[0] > 0) {
                        playTrack(16);
                        // The text is always read as substring(0, counters[0]), so lowering the
                        // count alone drops the last character.
                        guessChars[counters[0]] = ' ';
                        --counters[0];
                    }
                    if (counters[0] <= 0) {
                        counters[0] = 0;
                        isSolved = false;
                    }
                    needsRedraw2 = true;
                    lastKey = pendingAction;
                } else if ((inputActive) && (!resultShown)) {
                    resultTimer = 0;
                    inputActive = false;
                    needsRedraw2 = true;
                    lastKey = pendingAction;
                    isGameLost = false;
                    answerLocked = false;
                    active = true;
                    clearFg = true;
                } else {
                    // Outside input, this key leaves the quiz through startLevel.
                    spinFrame = cursor;
                    startLevel(true, 0, 0);
                    active = true;
                    clearFg = true;
                    needsRedraw2 = true;
                }
                break;
            case 20:
                if ((inputActive) && (isSolved) && (!resultShown)) {
                    if (counters[0] > 0) {
                        playTrack(16);
                        guessChars[counters[0]] = ' ';
                        --counters[0];
                    }

                    if (counters[0] <= 0) {
                        counters[0] = 0;
                        isSolved = false;
                    }

                    needsRedraw2 = true;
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
        buffer2 = null;
        unloadScreen(2);
        unloadScreen(5);
        if (clearGc) {
            System.gc();
            Thread.yield();
        }
    }
}
