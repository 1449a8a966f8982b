import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Full-screen canvas that runs the name-entry grid, the save-slot list, the scrolling message box
 * and a hidden memory readout, all through static state. charCount doubles as the index into
 * menuLabels for the text currently shown.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static Random random = new Random();
    public static int pendingAction = -1;

    public static int frameCounter;
    public static int lastKey = -1;

    public static boolean needsRedraw;

    public static boolean needsRedraw2;

    public static byte difficulty2;


    public static boolean needsInit;

    public static int nextScreen;

    private static Sprite menuSprite;
    public static Sprite cursorSprite;


    private static Sprite actSprite2;
    private static Sprite spriteSheet;
    private static Sprite arrowSprite2;
    public static Sprite iconSet;
    private static Sprite backdropSprite;
    private static Sprite cursorSprite2;
    private static Sprite buttonSprite;
    private static Sprite hudSprite;

    public static final int[][] layoutTableA;

    public static String currentLine;
    public static char[] charBuffer;
    public static int scrollOffset;
    public static int gridWidth;
    public static int dialogLine;
    public static long lastInputTime;
    public static int cellSize;
    public static boolean isInputEnabled;
    public static StringBuffer textBuffer;
    public static boolean exitRequested3;
    public static int loadPhase;
    public static int blinkFlag;
    public static int keyMask;
    public static int animFrame;
    public static int bestStreak;
    public static int comboCount;
    public static int spare;
    public static int countdown;
    public static int bufferPos;
    public static int focusIndex;
    public static int flashCount;
    public static int flashLimit;
    public static int animStep;

    public static String[] labels;
    public static String[] menuLabels;
    public static int bonusType;
    public static byte[] keyBuffer;
    public static boolean hintShown2;
    public static int cardWidth;
    public static int bonusCount;
    public static int bestScore;
    private static byte endingKind;
    private static boolean endingShown;
    public static int chosenLetter;
    public static int boardCol;

    private static Player musicPlayer;

    public static byte hardMode;
    public static int finalScore;
    public static byte bonusMode;

    public static int[] highScores;
    public static byte[][] cellData;

    public static byte[] saveData;
    public static byte saveSlot;
    public static int cursorIndex;
    public static int cursorX;
    public static int cursorY;
    public static StringBuffer messageBuffer;
    public static int menuSelection;

    public static int gender;
    public static boolean confirmPending;

    public static int confirmChoice;


    public static int health;

    public static int selectedSlot;
    public static int charOffset;
    public static int charCount;
    public static boolean dialogPending;
    public static int dialogStep;
    public static int screenState;

    public static final int[] keyIds;

    public static String[] slotNames;

    public static boolean isFirstFrame;

    public static boolean deleteRequested;
    public static int anchorX;
    public static int anchorY;

    public static boolean inNameEntry;

    public static boolean exitRequested;
    public static boolean clearRequested;
    public static int frameDuration;

    public static final String[] buttonNames;
    public static String codeBuffer;
    public static int[] codeDigits;
    public static boolean codeComplete;

    public static int codeLength;

    private static void updateState() {


        // Only actions numbered 1 and up are handled, and none while needsInit is set. While
        // charCount is 4, only action 18 gets through.
        if ((pendingAction >= 1) && (!(needsInit)) && ((charCount != 4) || (pendingAction == 18))) {
            needsRedraw2 = true;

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
                                    selectedSlot = blinkFlag - 1;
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
                        if (exitRequested3) {
                            exitRequested3 = false;
                            needsInit = true;
                            nextScreen = 8;
                            needsRedraw2 = true;
                        } else {
                            changeState(7);
                        }

                    }
                    if (charCount == 0) {
                        charCount = 1;
                        prepareScreenText();
                        screenState = 0;

                        needsRedraw2 = true;
                        needsRedraw = true;

                    }

                    switch (screenState) {

                        case 0:


                            // Fire on the delete focus removes the last letter and lowers the
                            // letter count kept in health.
                            if ((deleteRequested)) {

                                if (messageBuffer.length() > 0) {
                                    messageBuffer.delete(messageBuffer.length() - 1, messageBuffer.length());

                                    health -= 1;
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
                                needsRedraw2 = true;
                                needsRedraw = true;
                                isFirstFrame = false;


                                break;

                            }


                            // health counts the typed letters. Once it passes 5, no more are
                            // taken, so names hold at most six characters.
                            if (health > 5) {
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
                            health += 1;

                            // The first letter typed replaces the empty-name notice with the
                            // normal prompt.
                            if ((health > 0) && (charCount == 41)) {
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

                            needsRedraw2 = true;
                            needsRedraw = true;

                            prepareScreenText();
                            break;
                        case 4:
                        case 3:

                            // On these screens fire is handled as action 18, by a recursive call
                            // that also clears pendingAction.
                            pendingAction = 18;
                            updateState();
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
                                // selectedSlot wraps within 0 to blinkFlag-1. blinkFlag is used
                                // here as the number of slots.
                                if (selectedSlot == blinkFlag) {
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
                        difficulty2 = 0;
                        changeState(7);

                    }

                    switch (screenState) {

                        case 0:
                            // Fire on the grid is passed on as action 6.
                            pendingAction = 6;
                            updateState();
                            break;
                        case 3:
                            for (int i = 0; i < keyBuffer.length; i++) {
                                keyBuffer[i] = 0;

                            }

                            if (exitRequested3) {
                                bonusCount = 0;
                                exitRequested3 = false;
                                needsInit = true;
                                nextScreen = 8;
                                needsRedraw2 = true;

                                writeSlot(1, saveData);


                            } else {
                                changeState(7);
                                needsRedraw2 = true;

                            }

                            break;
                        case 1:
                            if (charCount == 4) {
                                return;
                            }
                            gender = menuSelection;
                            charCount = 4;
                            needsRedraw2 = true;
                            needsRedraw = true;
                            break;

                        case 4:
                            if (confirmPending) {
                                confirmDelete();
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

                                        openSlot(saveSlot);
                                    }
                                } else {
                                    // An empty slot starts a new name: the buffer, letter count
                                    // and save fields are cleared, then the grid is shown.
                                    messageBuffer.delete(0, messageBuffer.length());
                                    gender = 0;
                                    health = 0;
                                    resetSaveFields();
                                    saveSlot = (byte) selectedSlot;
                                    charCount = 1;
                                    boardCol = 0;
                                    screenState = 0;

                                }
                                needsRedraw2 = true;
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
                            needsRedraw2 = true;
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
                                        openSlot(i);
                                        slotNames[i] = new String(readSlot(2 + i * 66));
                                    } catch (Exception e) {
                                    }


                                } else {
                                    slotNames[i] = labels[81];
                                }

                            }


                            // Reading the names opened other slots, so the current one is reopened
                            // afterwards.
                            openSlot(saveSlot);

                            charCount = 6;
                            screenState = 4;
                            selectedSlot = 0;
                            needsRedraw2 = true;
                            needsRedraw = true;
                            prepareScreenText();
                            break;

                        case 4:
                            // A first press on a used slot opens the delete confirmation with
                            // choice 1 preselected. Further presses do nothing more.
                            if ((confirmPending) || ((saveData[selectedSlot] == 1) && (!confirmPending))) {
                                if (!confirmPending) {

                                    confirmPending = true;
                                    needsRedraw2 = true;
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
    public static final void paintScreen2(Graphics g) {


        if (((dialogPending)) && (charCount != -1)) {
            if (dialogPending) {


                drawWordBox(g, currentLine, anchorX, anchorY);
                g.setClip(0, 0, 208, 208);

                resetDialogState();

                drawPageIcons(g, anchorX, anchorY);

            }
        }
    }

    /**
     * While a message box is up, fire (18) moves on for steps 10–14 and action 6/17 closes steps
     * 5–9. Step 14 only closes after the box animation has finished. The action is always used up.
     */
    public static final void resetDialogState() {
        switch (pendingAction) {
            case 18:
                switch (dialogStep) {
                    case 10:
                        dialogPending = false;
                        updateState2();
                        break;
                    case 11:
                        dialogPending = false;
                        updateState2();
                        break;
                    case 12:
                        dialogPending = false;
                        updateInput();
                        break;
                    case 14:
                        dialogPending = false;
                        updateInput();
                        break;
                }
                break;
            case 17:
            case 6:
                switch (dialogStep) {
                    case 5:
                        releaseResources();
                        break;

                    case 6:
                        releaseResources();
                        break;

                    case 7:
                        releaseResources();
                        break;
                    case 8:
                        releaseResources();
                        break;
                    case 9:
                        releaseResources();
                        break;
                    case 14:
                        if (exitRequested) {
                            releaseResources();
                        }
                        break;
                }
                break;
        }
        pendingAction = -1;
    }

    /**
     * Draws the box frame at (0,149). Text appears only after frame 3 has finished animating. Up
     * to five lines are drawn still. Longer text scrolls, and cellSize holds its y.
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

                if (gridWidth <= 5) {

                    drawWordText(g, text.toUpperCase());
                } else {

                    g.setClip(66, 146, 130, 48);
                    cursorSprite.drawTextRange(g, text.toUpperCase(), charBuffer, 131, cellSize, scrollOffset, gridWidth, 20, 17);


                    // Pause two seconds at each end of the scroll before moving on
                    if (System.currentTimeMillis() - lastInputTime > 2000L) if (isInputEnabled) {
                        // In name entry, the box closes after the end pause instead of starting
                        // the scroll again.
                        if (inNameEntry) {

                            releaseResources();
                            return;

                        }
                        cellSize = 148;
                        lastInputTime = System.currentTimeMillis();
                        isInputEnabled = false;
                        return;
                    } else {
                        cellSize -= 2;
                    }
                    // The scroll stops once the text bottom is above the box bottom at 146+48. For
                    // example, 7 lines at a baseline of 10 give dialogLine 70, so it stops below
                    // y=124.
                    if ((cellSize < 146 - dialogLine + 48) && (!(isInputEnabled))) {

                        lastInputTime = System.currentTimeMillis();
                        isInputEnabled = true;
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
        int blockHeight2 = gridWidth * (cursorSprite.getHeight() + cursorSprite.lineSpacing) - cursorSprite.lineSpacing;

        int textY = 148 + (48 - blockHeight2 >> 1);

        g.setClip(66, 146, 130, 48);
        cursorSprite.drawTextRange(g, text, charBuffer, 131, textY, scrollOffset, 5, 20, 17);

    }

    /**
     * Picks the menuLabels entry for the current screen and dialogStep. Cases that match nothing
     * keep the previous charCount.
     */
    private static void chooseNextScreen() {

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

                        if (difficulty2 == 2) {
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
                        if (endingShown) {

                            if (endingKind == 2) {
                                switch (chosenLetter) {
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

                    if (!hintShown2) {
                        charCount = 38;
                    } else {
                        charCount = 39;

                    }
                } else if (dialogStep == 15) {
                    // 100 gets its own message. Otherwise the message depends on whether cardWidth
                    // beats bestScore by more than 13.
                    if (cardWidth == 100) {
                        charCount = 52;
                        charOffset = 15;
                    } else if (cardWidth > 13 + bestScore) {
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
        replaceMarker2("&", messageBuffer.toString());
        replaceMarker2("*", String.valueOf(finalScore));

        if (charCount == 25) {

            String s = null,
                    s2 = null, s3 = null;


            // @ gets the last key entry set to 1. # and $ get the first two that are not.
            for (int i = 0; i < keyBuffer.length; i++) {
                if (keyBuffer[i] == 1) {
                    s = labels[keyIds[i]].toLowerCase();

                } else if (s2 == null) {

                    s2 = labels[keyIds[i]].toLowerCase();
                } else if (s3 == null) {

                    s3 = labels[keyIds[i]].toLowerCase();
                }
            }

            replaceMarker2("@", s);

            replaceMarker2("#", s2);

            replaceMarker2("$", s3);

        } else if (charCount == 26) {


            String s4 = null;

            for (int i = 0; i < keyBuffer.length; i++) {
                if (keyBuffer[i] == 0) {
                    s4 = labels[keyIds[i]].toLowerCase();

                }
            }

            replaceMarker2("^", s4);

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

            replaceMarker2("_", labels[44 + minPack].toLowerCase());

        }


        textBuffer = null;

        // Wraps to 128 px wide and 48 px high. charBuffer[0] holds the line count.
        charBuffer = cursorSprite.wrapText(currentLine, 128, 48);

        gridWidth = (charBuffer[0]);
        dialogLine = gridWidth * cursorSprite.getGlyphBaseline(0);
        // 148 is the y where scrolling starts. The timer gives the opening two-second pause.
        cellSize = 148;
        scrollOffset = 0;


        lastInputTime = System.currentTimeMillis();
        isInputEnabled = false;


    }


    /**
     * dialogStep must be set before chooseNextScreen reads it. dialogPending is set last so the
     * box is drawn only once the text is ready.
     */
    public static final void enterScreen(int dialog) {
        loadMapAssets();


        charOffset = 0;
        iconSet.resetFrame(3);


        dialogStep = dialog;
        chooseNextScreen();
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
                if (chosenLetter > -1) {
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
    public static final void releaseResources() {
        if (dialogPending) {

            charOffset = 0;

            iconSet.resetFrame(3);


            System.gc();
            Thread.yield();

            dialogPending = false;
            needsRedraw2 = true;

            clearRequested = true;
            exitRequested = true;

        }
    }


    // Replaces the first occurrence of the marker in currentLine with the given text
    private static void replaceMarker2(String mark, String data) {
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
     * frameDuration records the index. For example, {50,20,20} with 20 replaces index 1.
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
            frameDuration = lowIndex;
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


        // The memory readout shows only while the entered code equals buttonNames[0].
        if (codeBuffer.equals(buttonNames[0])) {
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


}
