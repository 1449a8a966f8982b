import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static boolean animate = true;
    public static Image backgroundImage;
    public static Graphics backBuffer;
    public static long tickTime;
    public static int pendingAction = -1;
    public static int levelType;
    public static int offsetX;
    public static int offsetY;
    public static int lastKeyCode;
    public static int keyFlags;
    public static int currentLevel = -1;
    public static int cachedState;
    public static int[] bounds = {0, 0, 0, 0};
    public static long menuOpenTime;
    public static long answerTime;
    public static long questionTime;
    public static boolean areaDirty;
    public static boolean fullRedraw;
    public static boolean challengeMode;
    public static boolean answerCorrect;
    public static boolean answered;
    public static boolean inputEnabled;
    public static boolean resetting;
    public static boolean showingResult;
    public static int resultFrame;
    public static int frameCount;
    public static boolean screenChanged;
    public static long lastMenuTick;
    public static boolean pendingFlag;
    public static int nextScreen;
    private static Sprite fontSmall;
    public static Sprite fontMain;
    public static Sprite textFont;
    private static Sprite backSprite;
    private static Sprite digitSprite;
    private static Sprite menuSprite;
    public static Sprite cursorSprite;
    public static Sprite buttonSprite;
    private static Sprite sheetSprite;
    private static Sprite hudSprite;
    private static Sprite layerSprite;
    public static Sprite overlaySprite;
    public static Sprite popupSprite;
    private static Sprite effectSprite;
    private static Sprite iconSprite;
    public static Sprite animatedSprite;
    private static Sprite boardSprite;
    private static Sprite logoSprite;
    public static int[][] grid;
    public static int[] levelParams;
    public static boolean boardDirty;
    public static int correctIndex;
    public static boolean isScrolling;
    public static int correctCount;
    public static int wrongCount;
    public static int skipAction;
    public static int score;
    public static final int[][] levelTable;
    public static int panelX;
    public static int panelY;
    public static int panelWidth;
    public static int panelHeight;
    public static int pendingCount;
    public static Image loadedImage;
    public static boolean paintRequested;
    public static int animFrame;
    public static int bestStreak;
    public static String currentPath;
    public static int focusIndex;
    public static int hintsLeft;
    public static int gameMode;
    public static int revealStep;
    public static boolean inputLocked;
    public static int scrollOffset;
    public static int boardOffsetY;
    public static int[] clipRect;
    public static int dialogLine;
    public static int lastSelection;
    public static int eventIndex;
    public static boolean resumeRequested;
    public static boolean menuOpen;
    public static int menuFrame;
    public static boolean busy;
    public static boolean isSfxEnabled;
    public static boolean inSubmenu;
    public static String[] labels;
    public static String[] levelStrings;
    public static Sprite gameSprite;
    public static Graphics bufferGraphics;
    public static final int[] settingsMenuItems;
    public static final int[] keyCodes;
    public static int[] activeMenuItems;
    public static int hitCount;
    public static int selectedIndex2;
    public static long responseTime;
    public static boolean quitConfirmed;
    public static Sprite cachedSprite;
    public static boolean hintShown;
    public static boolean hintActive;
    public static int[] targetSequence;
    public static int[] chosenSequence;
    public static int sequenceIndex;
    public static int[] markedSequence;
    private static Sprite resultSprite;
    public static boolean promoPending;
    public static int timeLimit;
    public static boolean autoPlay;
    public static boolean feedbackPending;
    public static int bonusTimer;

    private static void drawCursor(Graphics g, boolean clip, int yOffset) {
        if (cachedState < 1) return;

        // Convert grid coords to screen coords
        final int gridY = dialogLine + 24;
        final int col = gameMode;

        if (clip) {
            // Each option row is 24 px below the previous one, and this cell sits 8 px above the
            // cursor's row.
            hudSprite.drawCellAt(g, 61, 11 + gridY, 130 + boardOffsetY + col * 24 - 8, 0, 0, 0);
        }

        // Cursor
        hudSprite.drawCellAt(g, 3, 11 + gridY + yOffset, 130 + boardOffsetY + col * 24, 0, 0, 0);
        // clipRect receives the cursor's corner bounds here. drawSelectionPanel with redraw clips
        // to it before overwriting it with the panel's bounds, so this must run first.
        hudSprite.computeGlyphBounds(clipRect, 3, 11 + gridY + yOffset, 130 + boardOffsetY + col * 24 - 0, 0);

        // Convert cursor rect to (x, y, w, h)
        clipRect[2] = clipRect[2] - clipRect[0];
        clipRect[3] = clipRect[3] - clipRect[1];
    }

    private static void drawSelectionPanel(Graphics g, int cards, int dlg, boolean redraw, int level) {
        final int col = gameMode;
        eventIndex = dialogLine + 41;
        if (redraw) {
            g.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
            drawMenuScreen(g, 0);
            drawOptions(isScrolling, g, level);
        }
        // Restore full screen clip, then draw the panel frame on top
        g.setClip(0, 0, 208, 208);
        focusIndex = eventIndex + 2;
        // focusIndex and hintsLeft hold the panel's drawing position here, and clipRect is reset
        // to that panel's bounds.
        hintsLeft = 120 + boardOffsetY + 2 + col * 24 + 7;
        hudSprite.computeCellBounds(clipRect, 24, hudSprite.frameIndex[24], focusIndex, hintsLeft, 0);
        clipRect[2] = clipRect[2] - clipRect[0];
        clipRect[3] = clipRect[3] - clipRect[1];
        hudSprite.drawAndAdvance(24, g, focusIndex, hintsLeft, false);
    }

    private static void playFeedback(boolean resultOnly, Graphics g) {
        if (!resultOnly) {
            if (answerCorrect) {
                final long elapsed = answerTime - questionTime;
                if (feedbackPending) {
                    // Track choice for a correct answer: streak 5 plays 10, streak 10 plays 11 and
                    // restarts the streak, under 3000 ms plays 9, and anything else plays 8.
                    // feedbackPending makes the sound play once per answer.
                    if (skipAction == 5) {
                        playTrack(10);
                    } else if (skipAction == 10) {
                        playTrack(11);
                        skipAction = 0;
                    } else if (elapsed < 3000L) {
                        playTrack(9);
                    } else if (elapsed > 5000L) {
                        playTrack(8);
                    } else {
                        playTrack(8);
                    }
                    feedbackPending = false;
                }
                drawAnswerRow(g, gameMode, -1, 0, false, true, false);
                return;
            }
            if (feedbackPending) {
                playTrack(7);
                feedbackPending = false;
            }
            drawAnswerRow(g, gameMode, -1, 0, false, true, false);
            return;
        }
        // resultOnly uses responseTime instead of answerTime - questionTime and does not draw the
        // answer row.
        if (answerCorrect) {
            if (feedbackPending) {
                if (skipAction == 5) {
                    playTrack(10);
                } else if (skipAction == 10) {
                    playTrack(11);
                    skipAction = 0;
                } else if (responseTime < 3000L) {
                    playTrack(9);
                } else if (responseTime > 5000L) {
                    playTrack(8);
                } else {
                    playTrack(8);
                }
                feedbackPending = false;
                return;
            }
        } else if (feedbackPending) {
            playTrack(7);
            feedbackPending = false;
        }
    }

    public static final void processKey() {
        switch (pendingAction) {
            case 3:
            case 13:
                if (!inSubmenu) {
                    hitCount--;
                    if (hitCount == -1) {
                        // Wraps upward: the top menu, with neither busy nor isSfxEnabled, has 5
                        // items (0..4), and both sub-states have 2 (0..1). These limits must match
                        // the wrap in the down case and the list chosen in paint.
                        hitCount = !busy && !isSfxEnabled ? 4 : 1;
                    }
                    playTrack(1);
                }
                break;
            case 6:
            case 17:
            case 18:
                fullRedraw = true;
                if (inSubmenu) {
                    return;
                }
                switch (hitCount) {
                    case 0:
                        // In the top menu, item 0 resumes the level. In the two-item sub-states,
                        // item 0 confirms: isSfxEnabled sets quitConfirmed, and busy unloads the
                        // level and goes to screen 7.
                        if (!busy && !isSfxEnabled) {
                            menuOpen = false;
                            areaDirty = true;
                            resumeRequested = true;
                            break;
                        }
                        if (isSfxEnabled) {
                            isSfxEnabled = false;
                            menuOpen = false;
                            quitConfirmed = true;
                            break;
                        }
                        menuOpen = false;
                        busy = false;
                        unloadLevel(false);
                        releaseBoard(false);
                        releaseEffects(false);
                        loadMenuResources(true);
                        if (challengeMode) {
                            changeScreen(7);
                            levelType = 0;
                            break;
                        }
                        changeScreen(7);
                        levelType = 1;
                        // Only the non-challenge path sets levelType 1 and a timeLimit of 380.
                        timeLimit = 380;
                        break;
                    case 1:
                        // Item 1 in the top menu enters the busy state on its second row. In the
                        // sub-states it cancels back to the top menu, with the cursor on the item
                        // that opened it (4 for isSfxEnabled, 1 for busy).
                        if (!busy && !isSfxEnabled) {
                            busy = true;
                            hitCount = 1;
                            break;
                        }
                        if (isSfxEnabled) {
                            isSfxEnabled = false;
                            hitCount = 4;
                            break;
                        }
                        busy = false;
                        hitCount = 1;
                        break;
                    case 2:
                        autoPlay = !autoPlay;
                        if (autoPlay) {
                            break;
                        }
                        // Sound is stopped only when autoPlay is switched off.
                        stopSound();
                        break;
                    case 3:
                        inSubmenu = true;
                        screenChanged = true;
                        break;
                    case 4:
                        if (!isSfxEnabled) {
                            hitCount = 1;
                            isSfxEnabled = true;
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
                    hitCount++;
                    // Downward wrap with the same 5 or 2 item counts as the up case.
                    if (hitCount == (!busy && !isSfxEnabled ? 5 : 2)) {
                        hitCount = 0;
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
        if (!screenChanged && !inputLocked && !resetting && (cachedState >= itemCount - 1 || pendingAction == 19) && inputEnabled
                && (!challengeMode || pendingCount <= 0)) {
            // A correct result moves on by itself once more than 20 frames have passed since
            // resultFrame, or at once on a confirm key. A wrong result moves on only on confirm,
            // in the 6/17/18 case below.
            if (showingResult && (frameCount - resultFrame > 20 || pendingAction == 17 || pendingAction == 6 || pendingAction == 18)
                    && answerCorrect) {
                showAnswer(answerCorrect);
                resetRound();
                resetAnimations();
                resultFrame = frameCount;
                return;
            }
            switch (pendingAction) {
                case 3:
                case 13:
                    if (!showingResult) {
                        if (!isScrolling) {
                            if (gameMode == 0) {
                                gameMode = itemCount - 1;
                            } else {
                                gameMode--;
                            }
                        } else {
                            gameMode--;
                            if (gameMode == -1) {
                                gameMode = itemCount - 1;
                            }
                            // Skip entries that were already picked
                            while (isAlreadyChosen(null, gameMode, chosenSequence)) {
                                gameMode--;
                                if (gameMode == -1) {
                                    gameMode = itemCount - 1;
                                }
                            }
                        }
                        fullRedraw = true;
                        areaDirty = true;
                    }
                    break;
                case 6:
                case 17:
                case 18:
                    if (showingResult && !answerCorrect) {
                        showAnswer(answerCorrect);
                        resetRound();
                        resetAnimations();
                        resultFrame = frameCount;
                        return;
                    }
                    if (isScrolling) {
                        lastSelection = gameMode;
                        chosenSequence[sequenceIndex] = gameMode;
                        sequenceIndex++;
                        if (sequenceIndex == chosenSequence.length) {
                            if (sequencesMatch(chosenSequence, targetSequence)) {
                                correctCount++;
                                answerCorrect = true;
                                // skipAction counts consecutive correct answers and drops to 0 on
                                // a wrong one. playFeedback plays special tracks at 5 and 10.
                                skipAction++;
                            } else {
                                answerCorrect = false;
                                wrongCount++;
                                skipAction = 0;
                            }
                            answered = true;
                            showingResult = true;
                            resultFrame = frameCount;
                        } else {
                            advanceSequence(itemCount);
                        }
                        fullRedraw = true;
                        areaDirty = true;
                        break;
                    }
                    if (gameMode == correctIndex) {
                        answerCorrect = true;
                        correctCount++;
                        skipAction++;
                    } else {
                        answerCorrect = false;
                        wrongCount++;
                        skipAction = 0;
                    }
                    answered = true;
                    fullRedraw = true;
                    areaDirty = true;
                    showingResult = true;
                    resultFrame = frameCount;
                    break;
                case 9:
                case 14:
                    if (!showingResult) {
                        if (!isScrolling) {
                            gameMode = (gameMode + 1) % itemCount;
                        } else {
                            gameMode++;
                            if (gameMode == itemCount) {
                                gameMode = 0;
                            }
                            // Skip entries that were already picked
                            while (isAlreadyChosen(null, gameMode, chosenSequence)) {
                                gameMode++;
                                if (gameMode == itemCount) {
                                    gameMode = 0;
                                }
                            }
                        }
                        fullRedraw = true;
                        areaDirty = true;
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
        boardSprite = null;
        layerSprite = null;
        if (overlaySprite != null) {
            overlaySprite = null;
        }
        screenChanged = true;
        grid = (int[][]) null;
        levelStrings = null;
        // In challengeMode hudSprite is kept across levels.
        if (!challengeMode) {
            hudSprite = null;
        }
        sheetSprite = null;
        cachedSprite = null;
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
        currentLevel = level;
        levelType = type;
        // Pausing keeps the level loaded. It opens the menu on item 0 of the five-item list (busy
        // cleared) and notes menuOpenTime.
        if (pause) {
            menuOpenTime = System.currentTimeMillis();
            menuOpen = true;
            fullRedraw = true;
            busy = false;
            hitCount = 0;
            stopSound();
            return;
        }
        resetAnimations();
        unloadLevel(false);
        loadMenuResources(true);
        nextScreen = 24;
        bonusTimer = 0;
        if (!challengeMode) {
            // Each correct answer gives 5 and each wrong one costs 2, with a floor of 0. For
            // example, 4 right and 3 wrong give 14, and 2 right and 6 wrong give -8, which becomes
            // 0.
            score = correctCount * 5 - wrongCount * 2;
            if (score < 0) {
                score = 0;
            }
        }
    }

    public static final void resetRound() {
        resetting = true;
        showingResult = false;
        fullRedraw = true;
        boardDirty = true;
        // The highlight starts on index 1, the middle of the three items passed by the level
        // screens.
        gameMode = 1;
        scrollOffset = 0;
        // A cachedState of -1 hides the cursor, because drawCursor needs at least 1. It also
        // blocks handleInput until the reveal reaches the last item again.
        cachedState = -1;
        pendingAction = -1;
        revealStep = 0;
        answerCorrect = false;
        answered = false;
        if (isScrolling) {
            sequenceIndex = 0;
            for (int idx = 0; idx < chosenSequence.length; idx++) {
                // -1 marks an empty slot because it never equals a valid item index.
                chosenSequence[idx] = -1;
                markedSequence[idx] = -1;
            }
        }
    }

    public static final void resetAnimations() {
        // Null checks are needed because unloadLevel drops boardSprite, and drops hudSprite
        // outside challengeMode.
        if (hudSprite != null) {
            hudSprite.resetAnimation(4);
            hudSprite.resetAnimation(5);
            hudSprite.resetAnimation(18);
            hudSprite.resetAnimation(19);
            hudSprite.resetAnimation(20);
            hudSprite.resetAnimation(24);
        }
        if (boardSprite != null) {
            boardSprite.resetAnimation(1);
            boardSprite.resetAnimation(2);
            boardSprite.resetAnimation(4);
            boardSprite.resetAnimation(5);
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
            // currentLevel.
            case 6:
            case 17:
                screenChanged = true;
                fullRedraw = true;
                clearResults();
                if (popupSprite != null) {
                    popupSprite = null;
                }
                resultSprite = null;
                hintShown = false;
                hintActive = false;
                changeScreen(12 + currentLevel);
                bonusTimer = 0;
                break;
            default:
                break;
        }
        pendingAction = -1;
    }

    // Reads a string table: a 16-bit count followed by length-prefixed entries
    public static final String[] loadStrings(String path) {
        loadResource(path);
        byte[] data = readResource(0);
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
        if (levelStrings != null && screen != 16) {
            // Level screens start at 12, so screen 12 reads row 0. Screen 16 has no row used here,
            // matching its separate handlers in paint.
            int row = screen - 12;
            levelParams[0] = levelTable[row][5];
            levelParams[1] = levelTable[row][6];
            levelParams[2] = levelTable[row][7];
            levelParams[3] = levelTable[row][8];
            levelParams[4] = levelTable[row][9];
            levelParams[5] = levelTable[row][10];
            // Columns 11-13 index into levelStrings, and the entry must parse as a decimal int or
            // parseInt throws NumberFormatException.
            levelParams[6] = Integer.parseInt(levelStrings[levelTable[row][11]]);
            levelParams[7] = Integer.parseInt(levelStrings[levelTable[row][12]]);
            levelParams[8] = Integer.parseInt(levelStrings[levelTable[row][13]]);
        }
    }

    public static final void loadScreen(int index, boolean clone) {
        // The slot is emptied and its old sprite kept. Tiles are built only when the slot was
        // empty, and "/fn" is loaded only if it is not already currentPath.
        gameSprite = swapScreenSlot(index, (Sprite) null);
        if (gameSprite == null) {
            if (currentPath == null || currentPath.compareTo("/fn") != 0)
                loadResource("/fn");
            gameSprite = createTiles(index, 0, false);
        }
        swapScreenSlot(index, gameSprite);
        if (clone)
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
            oldSprite = backSprite;
            backSprite = sprite;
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
        swapScreenSlot(index, (Sprite) null);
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
        textFont.selectPalette(0);
        int textX = 0;
        int textY = 0;
        textFont.drawHighlightedText(g, labels[11], "_", 23, 62, 174, true, 104, 104, false, false, 4);
    }

    public static final void drawCounters(Graphics g) {
        int startIndex = 0;
        if (logoSprite != null) {
            logoSprite = null;
        }
        final int halfWidth = buttonSprite.getGlyphAdvance(66) >> 1;
        final int halfHeight = buttonSprite.getGlyphBaseline(66) >> 1;
        int startX = 0;
        // The first item starts at 104 - halfHeight, centred vertically on the 208 px screen, and
        // the second is 39 px lower.
        int y = 65 - halfHeight;
        if (fullRedraw) {
            g.setColor(0);
            g.fillRect(0, 0, 208, 208);
            drawSprite(g, null, 0, 0, 0, true);
            textFont.selectPalette(0);
            textFont.drawTextAligned(g, labels[36], 104, y, 17);
            drawPageIcons(g, 0, -1);
        }
        for (int item = 0; item < 2; item++) {
            y += 39;
            // Selected item flashes by redrawing the background over it
            if (item == selectedIndex2 && frameCount % 6 == 0) {
                g.setClip(104 - halfWidth, y, (halfWidth << 1) + 2, buttonSprite.getGlyphBaseline(66));
                drawSprite(g, null, 0, 0, 0, true);
                g.setClip(0, 0, 208, 208);
            } else {
                buttonSprite.drawCellAt(g, item == selectedIndex2 ? 67 : 66, 104 - halfWidth, y, 0, 0, 0);
                if (item != selectedIndex2 || frameCount % 6 != 0) {
                    textFont.selectPalette(item == selectedIndex2 ? 1 : 0);
                    textFont.drawTextAligned(g, labels[item == 0 ? 62 : 61].toUpperCase(), 104, y + halfHeight, 3);
                }
            }
        }
        fullRedraw = false;
    }

    public static final void processOptionInput() {
        switch (pendingAction) {
            case 3:
            case 13:
                selectedIndex2--;
                if (selectedIndex2 == -1) {
                    selectedIndex2 = 1;
                }
                break;
            case 6:
            case 17:
            case 18:
                switch (selectedIndex2) {
                    // Item 0 turns autoPlay off and item 1 turns it on. Both go to screen 5.
                    case 0:
                        autoPlay = false;
                        changeScreen(5);
                        pendingAction = -1;
                        return;
                    case 1:
                        autoPlay = true;
                        changeScreen(5);
                        pendingAction = -1;
                        return;
                    default:
                        pendingAction = -1;
                        return;
                }
            case 9:
            case 14:
                selectedIndex2++;
                if (selectedIndex2 == 2) {
                    selectedIndex2 = 0;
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
        textFont.selectPalette(0);
        // The caption uses palette 1 for frames 3-5 of every six, so it blinks at half duty.
        if (frameCount % 6 > 2) {
            textFont.selectPalette(1);
        }
        textFont.drawTextAligned(g, labels[158].toUpperCase(), 104, 170, 17);
    }

    public static final void clearPendingAction() {
        if (pendingAction == 6 || pendingAction == 17) {
            nextScreen = 6;
        }
        pendingAction = -1;
    }

    public final void paint(Graphics clip) {
        paintRequested = false;
        bufferGraphics = clip;

        // The open menu returns before frameCount is increased and before the screen switch runs.
        // Frame-based timers such as resultFrame therefore stand still while it is shown.
        if (menuOpen) {
            menuFrame++;
            if (!inSubmenu) {
                if (fullRedraw) {
                    if (animatedSprite != null)
                        animatedSprite.drawCellAt(clip, 0, 0, 0, 0, 0, 0);
                    drawPageIcons(clip, 0, -1);
                }
                int firstItem = 0;
                if (!busy && !isSfxEnabled) {
                    activeMenuItems = settingsMenuItems;
                } else if (isSfxEnabled || busy) {
                    activeMenuItems = keyCodes;
                    if (fullRedraw) {
                        textFont.selectPalette(0);
                        textFont.drawTextAligned(clip, labels[31], 208 >> 1, 60, 17);
                    }
                }

                final int itemHeight = hudSprite.getGlyphBaseline(39);
                final int itemWidth = hudSprite.getGlyphAdvance(39);
                // Shift binds looser than minus, so this is (208 - n * 25) >> 1, which centres n
                // rows of 25 px. For example, 5 items give (208 - 125) >> 1 = 41.
                int y = 208 - activeMenuItems.length * 25 >> 1;
                y += 25 - itemHeight;

                for (int item = 0; item < activeMenuItems.length; item++) {
                    textFont.selectPalette(item == hitCount ? 1 : 0);

                    // Cursor with flashing
                    if (item == hitCount && menuFrame % 12 == 0) {
                        clip.setClip((208 - itemWidth) >> 1, y, itemWidth + 2, itemHeight);
                        if (animatedSprite != null)
                            animatedSprite.drawCellAt(clip, 0, 0, 0, 0, 0, 0);
                        clip.setClip(0, 0, 208, 208);
                    } else {
                        hudSprite.drawCellAt(clip, item == hitCount ? 39 : 38, (208 - itemWidth) >> 1, y, 0, 0, 0);
                        String text = labels[activeMenuItems[item]];
                        if (!busy) {
                            // In the top menu only, item 2 shows labels[9] or labels[10] after its
                            // text, depending on autoPlay.
                            if (item == 2) {
                                text = text + " ";
                                if (autoPlay)
                                    text = text + labels[9];
                                else
                                    text = text + labels[10];
                            }
                        }
                        textFont.drawTextAligned(clip, text, 208 >> 1, y + (itemHeight >> 1) - 1, 3);
                    }
                    y += 25;
                }

                fullRedraw = false;
                processKey();
            } else {
                drawFlag(clip, 31);
            }
            // Both the menu path and the screen path clear the bits of bestStreak from animFrame
            // and then zero it once per paint.
            if (bestStreak != 0) {
                animFrame &= ~bestStreak;
            }
            bestStreak = 0;
            return;
        }
        frameCount++;
        clearAll();
        switch (nextScreen) {
            case 0:
                initGame();
                drawLayers(clip);
                break;

            case 2:
                drawLoadingScreen(clip);
                // The logo screen ends when its animation is finished and at least 3000 ms have
                // passed. lastMenuTick is reset so the title screen times its own 3000 ms.
                if (logoSprite.isFinished(0) && System.currentTimeMillis() - lastMenuTick >= 3000L) {
                    lastMenuTick = System.currentTimeMillis();
                    nextScreen = 3;
                    fullRedraw = true;
                }
                break;

            case 3:
                drawTitleScreen(clip);
                if (System.currentTimeMillis() - lastMenuTick >= 3000L) {
                    nextScreen = 4;
                    fullRedraw = true;
                }
                break;

            case 4:
                drawCounters(clip);
                processOptionInput();
                break;

            case 6:
                paintMain(clip);
                updateState();
                break;

            case 8:
                drawHeader(clip, false);
                handleMenuKey();
                break;

            case 9:
                drawMainScreen(clip, false);
                processMenuInput();
                break;

            case 11:
                drawLevelSelect(clip, false);
                processActionInput();
                break;

            case 12:
                drawFrame(clip, 3, nextScreen);
                // The first argument is the item count, the second is the level group (0 for
                // screens 12-15, 1 for 16-18), and the third is the type stored by leaveLevel.
                handleInput(3, 0, 0);
                break;

            case 13:
                drawFrame(clip, 3, nextScreen);
                handleInput(3, 0, 1);
                break;

            case 14:
                drawFrame(clip, 3, nextScreen);
                handleInput(3, 0, 2);
                break;

            case 15:
                drawFrame(clip, 3, nextScreen);
                handleInput(3, 0, 3);
                break;

            case 16:
                paintFrame2(clip, nextScreen, 3);
                handleKeyAction(3, 1, 1);
                break;

            case 17:
                drawFrame(clip, 3, nextScreen);
                handleInput(3, 1, 2);
                break;

            case 18:
                drawFrame(clip, 3, nextScreen);
                handleInput(3, 1, 3);
                break;

            case 19:
                drawPanel(clip, 3, nextScreen);
                processAction();
                break;

            case 20:
                paintFrame(clip, 2, nextScreen);
                applyScore(3, 2, 1);
                break;

            case 21:
                drawLabel(clip, 2, nextScreen);
                handleLabelInput();
                break;

            case 22:
                paintFrame(clip, 2, nextScreen);
                applyScore(4, 2, 3);
                break;

            case 23:
                challengeMode = true;
                drawTitle(clip);
                handleFireKey();
                break;

            case 24:
                if (challengeMode) {
                    paintTally(clip);
                    updateState2();
                    break;
                }
                drawSummary(clip);
                updateSummary();
                break;

            case 25:
                updateMenu(clip);
                handleKeyInput();
                break;

            case 27:
                drawIntroScreen(clip, 0);
                clearPendingKey();
                break;

            case 29:
                drawCard(clip);
                clearPendingAction();
                break;

            case 30:
                drawExitScreen(clip);
                exitLevel();
                break;

            case 31:
                drawFlag(clip, 31);
                break;

            case 32:
                drawFlag(clip, 32);
                break;

            case 33: {
                // The key is handled before painting. When the promo is done, its title is dropped
                // and play moves to screen 8.
                boolean promoDone = IgpPromo.handleKey(pendingAction);
                IgpPromo.paint(clip);
                if (promoDone) {
                    IgpPromo.title = null;
                    nextScreen = 8;
                    promoPending = false;
                    screenChanged = true;
                    fullRedraw = true;
                }
                break;
            }

            default:
                break;
        }

        paintScreen2(clip);
        if (bestStreak != 0) {
            animFrame &= ~bestStreak;
        }
        bestStreak = 0;
        drawCode(clip);
        clearPressedKey();
    }
}
