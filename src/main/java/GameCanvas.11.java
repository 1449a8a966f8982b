import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

// Game canvas: save data handling and the menu screens
public final class GameCanvas extends Canvas implements Runnable,
        PlayerListener {
    public static Image backgroundImage;
    public static int sk = -1;// pending key action, -1 when none
    public static int mainMenuSelected;
    public static int selectedIndex2;
    public static int lastKey = -1;
    public static long currentFrameTime;
    public static boolean paused;
    public static boolean fullRepaint;// repaint the whole screen on the next frame
    public static boolean needsRepaint;
    public static boolean suspended;
    public static boolean showLogo;
    public static byte difficulty;
    public static boolean isGoToMenu;
    public static int animTick;
    public static boolean needsInit;// the current screen still has to load its resources
    public static int nextScreen;
    public static Sprite fontMain;
    public static Sprite textFont;
    public static Sprite arrowSprite;
    public static Sprite markerSprite;
    private static Sprite heartSprite;
    private static Sprite bgSprite;
    private static Sprite arrowSprite2;
    private static Sprite boxSprite;
    public static Sprite iconSet;
    public static Sprite hudPanel;
    private static Sprite backgroundSprite;
    private static Sprite backdropSprite;
    private static Sprite menuBackdrop;
    private static Sprite cursorSprite2;
    private static Sprite arrowSprite3;
    private static Sprite cursorSprite5;
    private static Sprite backdropA;
    private static Sprite backdropB;
    private static Sprite iconSprite;
    public static int[] statValues;
    public static final int[][] layoutTable;

    public static String currentLine;// text line
    public static char[] charBuffer;

    public static int dialogLine;
    public static int dialogColumn;
    public static int keyMask;
    public static int slotCount;// number of entries in the slot list
    public static int animFrame;
    public static int scrollX;
    public static int scrollY;
    public static int textOffset;
    public static int textLength;
    public static int pageCount;
    public static int pageIndex;
    public static int frameDelay;

    public static String[] labels;// label

    public static String[] menuLabels;
    public static final int[] settingsMenuItems;

    public static int currentBestTime;
    public static int helpPage;

    public static final int[] dialogSizes;
    private static ByteArrayInputStream[] slotStreams;
    public static RecordStore recordStore;

    public static byte hardMode;

    public static int finalScore;
    public static byte bonusMode;

    public static int[] inventory;
    public static int[] highScores;

    public static byte[][] cellData;
    public static byte[][] boardData;
    public static int bestTime;
    public static int bonusTier;
    // groups of three; the first two are a section's first rms index and its size
    public static final int[] levelTable;

    public static byte[] levelData; // record level array
    public static final byte[] dataBuffer;// shared buffer for int values
    // 1 byte array used to read and write single bytes
    public static final byte[] oneByte;
    public static boolean inputActive;
    public static byte[] saveData;// environment record
    public static byte saveSlot;
    public static int cursorIndex;

    public static int cursorX;
    public static int cursorY;
    public static StringBuffer messageBuffer;
    public static int menuSelection;

    public static int gender;
    public static boolean confirmPending;// a confirmation dialog is shown

    public static int confirmChoice;// choice in the confirmation dialog
    public static int nameLength;
    public static int selectedSlot;

    public static int menuState;

    public static StringBuffer displayBuffer;

    public static int screenState;// screen status

    public static String[] slotNames;

    public static int markerOffsetLeft;
    public static int markerOffsetRight;

    public static boolean rightButtonSelected;
    public static boolean leftButtonSelected;
    public static int anchorX, anchorY;
    public static boolean mapDataLoaded;
    public static boolean exitRequested;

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
        // Entries above index dialogSizes[0] + dialogSizes[1] - 1 start at 1 and the rest at 0. If
        // that sum is 8, indexes 8..11 start at 1.
        for (int i = 0; i < 12; i++) {
            if (i > dialogSizes[0] + dialogSizes[1] - 1) {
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
                byte[] data = null;
                data = recordStore.getRecord(index);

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

        int l = 0, i = 0;
        // Uses the same section lookup as writeSlot. The destination chosen below also decides how
        // many bytes are copied out of levelData.
        for (i = 0; i < (levelTable.length / 3) - 1; i++) {
            if (index >= levelTable[i * 3 + 0]
                    && index < levelTable[(i + 1) * 3 + 0]) {
                l = computeLevelOffset(index, i);// startingIndex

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
                System.arraycopy(levelData, l, data, 0, data.length);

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

    private static void saveGame(int selectedSlot) {
        try {

            // Byte N of the environment record flags slot N as used, and byte 3 holds the last
            // used slot. The record is rewritten only when the slot is new.
            if (saveData[selectedSlot] != 1) {
                // mark the slot as used and remember it as the last one
                saveData[selectedSlot] = 1;
                saveData[3] = (byte) selectedSlot;

                writeSlot(1, saveData);
            }

            // Cleared while the slot writes run and set again only after they all complete. If an
            // exception cuts the save short, it stays false.
            inputActive = false;

            // character name
            writeSlot(2 + selectedSlot * 66,
                    messageBuffer.toString().getBytes());

            final byte b = (byte) gender;
            writeSlot(2 + selectedSlot * 66 + 1, byteToArray(b));

            writeSlot(2 + selectedSlot * 66 + 2, displayBuffer.toString()
                    .getBytes());

            // Layout relative to base = 2 + slot*66: +0 name, +1 gender, +2 display text, +3 hard
            // mode, +4 score, +5 bonus mode, +6..+17 inventory, +18..+53 cells, +54..+58 high
            // scores, +59..+62 board, +63 best time, +64 bonus tier. loadGame reads the same
            // offsets.
            int offset = 2 + selectedSlot * 66 + 3;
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

            inputActive = true;
            saveIfRequested();
        } catch (Exception e) {
            return;
        } finally {
            closeRecordStore();
        }
    }

    private static void loadGame(int selectedSlot) {
        // Loads the whole save record into levelData, so the readSlot calls below parse from that
        // buffer.
        if (!readRecord(selectedSlot + 2)) {
            return;
        }

        int offset = 2 + selectedSlot * 66;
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
        for (int i = 0; i < data.length - 1; i++) {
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
                needsRepaint = true;

                // Select the default file
                saveSlot = 0;
                cursorIndex = 0;
                screenState = 0;

                messageBuffer.delete(0, messageBuffer.length());
                menuState = 1;

                if (openOrCreateStore(false, true)) {
                    saveData = readSlot(1);

                    // The last byte is left out of the count. A non-zero count means some slot is
                    // in use, so the most recent save is resumed instead of starting fresh.
                    int status = countNonZero(saveData, saveData.length - 1);

                    if (status != 0) {
                        menuState = 5;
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
                // Resources are dropped and collection is requested before screen 7 loads its own.
                releaseResources();
                System.gc();
                Thread.yield();

                needsInit = true;
                needsRepaint = true;

                setScreen(7);
                break;
        }

    }

    private static void updateMenu(Graphics g) {
        // Load the backdrop when the screen is entered
        if (needsInit) {
            if (menuBackdrop == null) {
                menuBackdrop = loadBackground(1);
            }

            loadLevel(25);
            needsRepaint = true;
            needsInit = false;
        }

        if (needsRepaint) {
            paintMenu(g);
            needsRepaint = false;
        }
    }

    private static void paintMenu(Graphics g) {
        paintChoice(g);
        drawPageIcons(g, -1, 1);
    }

    private static void handleKeyInput() {
        if (needsInit) {
            return;
        }

        switch (sk) {
            case 5:
            case 15:
                // Help pages wrap around within 0..5. Keys 5 and 15 step back; 6/17 and 7/16 step
                // forward.
                helpPage--;

                if (helpPage < 0) {
                    helpPage = 5;
                }

                needsRepaint = true;
                break;
            case 6:
            case 17:
                helpPage++;

                if (helpPage > 5) {
                    helpPage = 0;
                }

                needsRepaint = true;
                break;
            case 7:
            case 16:
                helpPage++;

                if (helpPage > 5) {
                    helpPage = 0;
                }

                needsRepaint = true;
                break;
            case 19:
                // release the backdrop and leave the screen
                menuBackdrop = null;
                needsInit = true;
                nextScreen = 8;
                break;
        }

        // The pending key is consumed on every path except while the screen is still initialising.
        sk = -1;
    }

    public static final void loadMapAssets() {
        exitRequested = false;
        mapDataLoaded = false;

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
            menuLabels = readStringTable("/npc0");
        }
    }

    /**
     * Undoes loadMapAssets, so the next loadMapAssets call reloads the icons and labels.
     */
    private static void unloadAssets() {
        mapDataLoaded = false;
        exitRequested = false;

        unloadScreen(6);
        iconSet = null;
        menuLabels = null;
        currentLine = null;
        charBuffer = null;
    }

    private static void drawFrame(Graphics g, boolean left) {
        int offset = 0;

        switch (screenState) {
            case 0:
                iconSprite.drawCellAt(g, 8, 0, 0, 0, 0, 0);
                break;
            case 1:
                if (menuState != 4) {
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

    private static void paintMain(Graphics g) {
        if (needsInit) {
            fullRepaint = true;
            updateCursorPosition();

            if (hudPanel == null) {
                hudPanel = loadBackground(2);
            }

            loadMapAssets();
            prepareScreenText();
            needsInit = false;
        }

        // While no exit is requested, the screen is redrawn every frame.
        if (exitRequested == false) {
            needsRepaint = true;
        }

        if (needsRepaint) {
            // The first frame after init clears the whole 208x208 screen. After that, only the
            // lower band from y 114 is redrawn, or the upper panel area once an exit is requested.
            if (fullRepaint) {
                g.setClip(0, 0, 208, 208);
                fullRepaint = false;
            } else if (exitRequested == false) {
                g.setClip(0, 114, 208, 85);
            } else {
                g.setClip(10, 22, 200, 106);
            }

            // draw the upper interface
            drawSprite(g, hudPanel, 0, 0, 0, false);

            if (menuState != 0 && menuState != 4) {
                switch (screenState) {
                    case 0:
                        g.setClip(0, 0, 208, 208);
                        paintNameGrid(g);
                        break;
                    case 1:
                        paintSelectMenu(g);
                        break;
                    case 3:
                        paintSummary(g);
                        break;
                    case 4: // saved game list
                        paintSubMenu(g);
                        break;
                }
            }

            int offset = 0;
            if (menuState == 4) {
                paintSummary(g);
                drawPageIcons(g, 0, -1);

                drawWordBox(g, currentLine, anchorX, anchorY);
            }

            if (!confirmPending) {
                drawWordBox(g, currentLine, anchorX, anchorY);
            }

            needsRepaint = false;
        }

        // blinking cursor behind the name being typed
        int offset = 0;
        if (screenState == 0) {
            if (messageBuffer != null && nameLength < 6) {

                int sirinlem = messageBuffer.length();
                boolean ab = (messageBuffer.length() == 0);
                // The name is centred on x 104, so its right edge is 104 + width/2. A 40-pixel
                // name puts the cursor at 124. With an empty name, the 7-pixel cursor is shifted
                // left by 3 to sit centred.
                int ss = 104 - ((ab) ? 3 : 0)
                        - (fontMain.getTextWidth(messageBuffer.toString()) / 2);
                ss += fontMain.getTextWidth(messageBuffer.toString());

                offset = 0;
                g.setClip(ss, 44, 7, 7);
                // Blinks: one frame in every 8 uses the alternate colour.
                if (animTick % 8 != 0) {
                    g.setColor(0xFFFFFF);
                } else {
                    g.setColor(0xE1FF53);
                }

                g.fillRect(ss, 44, 7, 7);
            }
        }

        g.setClip(0, 0, 208, 208);

        if ((menuState != 0 && menuState != 4)) {
            if (screenState == 3) {
                drawWordBox(g, currentLine, anchorX, anchorY);
                drawPageIcons(g, -1, 1);
            } else if (screenState == 4) {
                g.setClip(0, 211 - 16, 208, 13);
                drawSprite(g, hudPanel, 0, 0, 0, false);

                // the selected slot holds a saved game
                if (!slotNames[selectedSlot].equals(labels[81])
                        && !(confirmPending)) {

                    drawPageIcons(g, 0, 12);
                } else if (confirmPending) {
                    g.setClip(0, 211 - 16, 208, 13);
                    drawSprite(g, hudPanel, 0, 0, 0, false);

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

    private static void paintSubMenu(Graphics g) {

        if (!confirmPending) {
            drawFrame(g, false);

            int offset = 0;
            // A single entry is moved down one row so it sits in the middle of the list area.
            if (slotCount == 1) {
                offset = 13;
            }

            fontMain.selectPalette(1);
            for (int i = 0; i < slotCount; i++) {
                fontMain.drawTextAligned(g, slotNames[i],
                        104, 68 + i * 13 + offset, Graphics.TOP | Graphics.HCENTER);
                // markers on both sides of the selected entry
                if (i == selectedSlot) {
                    g.setColor(0xffffff);
                    int h = fontMain.getGlyphBaseline(Sprite.charMap[slotNames[i]
                            .charAt(0) & 0xff]);
                    // Two 2x2 markers sit just outside the left and right edges of the centred
                    // entry, at half the first glyph's baseline height.
                    g.fillRect(((208 - fontMain.getStringWidth(slotNames[i])) >> 1) - markerOffsetLeft,
                            67 + i * 13 + offset + h / 2, 2, 2);
                    g.fillRect(((208 + fontMain.getStringWidth(slotNames[i])) >> 1) + markerOffsetRight - 3,
                            67 + i * 13 + offset + h / 2, 2, 2);
                }
            }
            return;
        }

        textFont.selectPalette(0);
        textFont.drawTextAligned(g, labels[31],
                104, 39, Graphics.TOP | Graphics.HCENTER);

        int offset = 0;
        for (int i = 0; i < 2; i++) {
            int frm = 66;
            textFont.selectPalette(0);

            // The highlighted choice is drawn with palette 1 and arrow frame 67; the other uses
            // palette 0 and frame 66.
            if (i == confirmChoice) {
                textFont.selectPalette(1);
                frm = 67;
            }

            arrowSprite.drawCellAt(g, frm, 39, 86 + i * 19,
                    0, 0, 0);
            textFont.drawTextAligned(g, labels[settingsMenuItems[i]],
                    104, 86 + i * 19 + 3, Graphics.TOP | Graphics.HCENTER);

            drawPageIcons(g, 0, -1);
        }
    }

    private static void paintSummary(Graphics g) {
        int offset = 0;
        fontMain.selectPalette(1);
        drawFrame(g, false);

        // draw the labels and the character's name and gender
        fontMain.drawTextAligned(g, labels[145], 99, 82, 24);
        fontMain.drawTextAligned(g, labels[146], 99, 95, 24);

        fontMain.drawTextAligned(g, messageBuffer.toString(), 103, 82, 20);
        fontMain.drawTextAligned(g, gender == 0 ? labels[137] : labels[138],
                103, 95, 20);

    }

    private static void paintSelectMenu(Graphics g) {
        drawFrame(g, false);

        fontMain.selectPalette(1);
        fontMain.drawTextAligned(g, labels[137].trim(), 109, 74, 24);
        fontMain.drawTextAligned(g, labels[138].trim(), 109, 87, 24);

        g.setColor(0);

        int offset = 0;

        iconSprite.drawCellAt(g, 6, 110, 70, 0, 0, 0);

        iconSprite.drawCellAt(g, 6, 110, 83, 0, 0, 0);

        markerSprite
                .drawCellAt(g, 10, 114, 74 + (menuSelection * 13) - 1, 0, 0, 0);
        fontMain.selectPalette(0);

        fontMain.drawTextAligned(g, labels[130],
                104, 39, Graphics.TOP | Graphics.HCENTER);

    }

    private static void paintNameGrid(Graphics g) {
        drawFrame(g, true);

        g.setColor(0xE1FF53);
        int offset = 0;
        if (leftButtonSelected) {
            iconSprite.drawCellAt(g, 5, 53, 115, 0, 0, 0);
        } else if (rightButtonSelected) {
            iconSprite.drawCellAt(g, 5, 152
                            - iconSprite.getGlyphAdvance(5) + 2, 115,
                    0, 0, 0);
        } else {
            iconSprite.drawCellAt(g, 4, cursorX + 13 + 1, cursorY + 59,
                    0, 0, 0);
        }

        fontMain.selectPalette(1);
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
        fontMain.selectPalette(0);
        fontMain.drawTextAligned(g, labels[136],
                102, 29, Graphics.TOP | Graphics.HCENTER);

        fontMain.selectPalette(1);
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
                needsRepaint = true;
            } else if (confirmChoice == 0) {
                saveData[selectedSlot] = 0;
                // the deleted slot was the last used one: pick another used slot
                if (saveData[3] == selectedSlot) {
                    saveData[3] = 0;
                    for (int i = 0; i < saveData.length - 1; i++) {
                        if (saveData[i] == 1) {
                            saveData[3] = (byte) i;
                        }
                    }
                }
                resetSaveFields();
                // Writes the environment record and closes the store right away.
                writeSlotAndFlush(1, saveData);
                // labels[81] marks a slot as empty; paintMain compares against it before showing
                // the slot's page icons.
                slotNames[selectedSlot] = labels[81];
                needsRepaint = true;
                confirmPending = false;
                needsRepaint = true;
            }
            sk = -1;
            return;
        }
    }

}
