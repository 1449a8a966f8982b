import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{
    public static Image backBufferImage;
    public static Graphics backBuffer;
    private static int keyBlock;
    public static Random random = new Random();
    public static long frameTime;
    public static int pendingAction = -1;
    public static int selectedIndex;
    public static int cursorX;
    public static int cursorY;
    public static int selectedIndex2;
    public static int lastKey = -1;
    public static int[] counters = { 0, 0, 0, 0 };
    public static boolean fastMode;
    public static boolean paused;
    public static boolean paused2;
    public static boolean allowInput;
    public static String[] answers;
    public static byte difficulty2;
    public static boolean answerLocked;
    public static char delimiter;
    public static int animTick;
    public static boolean needsInit;
    public static long nextTick;
    public static boolean optionEnabled;
    public static int nextScreen;
    private static Sprite fontSmall;
    public static Sprite fontMain;
    public static Sprite textFont;
    private static Sprite panelSprite;
    public static Sprite arrowSprite;
    private static Sprite spriteSheet;
    public static Sprite hudPanel;
    private static Sprite menuSprite;
    public static Sprite backgroundSprite;
    public static Sprite backdrop;
    private static Sprite cursorSprite;
    private static Sprite actSprite;
    public static Sprite gameBackground;
    private static Sprite[] animSprites;
    private static Sprite overlaySprite;
    private static Sprite act3Sprite;
    private static Sprite act4Sprite;
    private static Sprite iconSprite;
    public static int colCount;
    public static int questionIndex;
    public static int maxAttempts;
    public static boolean canAct;
    public static boolean choosing;
    public static int correctCount;
    public static int wrongCount;
    public static final int[][] levelTable2;
    public static int boardOffsetX;
    public static int scenePhase;
    public static final int[] starCounts;
    public static final int[] lostCounts;
    public static boolean introShown;
    public static int levelOption;
    public static int difficulty;
    public static Image loadedImage;
    public static int keyMask;
    public static int animFrame;
    public static int bestStreak;
    public static int comboCount;
    public static int specialKey;
    public static String currentPath;
    public static int countdown;
    public static int[] entryOffsets;
    public static byte[][] entryData;
    public static InputStream dataStream;
    public static byte[] buffer;
    public static int bufferPos;
    public static byte[] decodeBuffer;
    public static int scrollOffset;
    public static boolean popupActive;
    public static int menuIndex;
    public static String[] labels;
    public static Sprite bodySprite;
    private static boolean endingShown;
    public static boolean helpMode;
    public static boolean trackQueued;
    private static Player player;
    public static boolean timeUpPending;
    public static boolean lastWarningPending;
    public static boolean firstWarningPending;
    public static boolean quickStart;
    public static byte saveIndex;

    // Loads the resources for the screen in "difficulty" one step per call, driven by "levelOption".
    public static final void clearAll()
    {
        // Keys are blocked on every step and unblocked at the end only once nextScreen is
        // non-zero, so no input reaches a half-loaded screen.
        blockKeys(2);
        stopTrack();
        // Every branch does one step and breaks, so loading spreads over many calls. levelOption
        // holds the next step, and nextScreen is set only by the last one.
        switch (difficulty)
        {
            case 1:
                if (levelOption == 0)
                {
                    if (arrowSprite == null)
                    {
                        loadImageResource("/menu", 0);
                        arrowSprite = createTiles(0, 0, false);
                        releaseImages();
                    }
                    levelOption = 10;
                    break;
                }
                if (levelOption == 10)
                {
                    loadScreen(1, false);
                    // Taken before releaseImages, which drops the whole entry table.
                    Sprite.sharedData = getEntryData(0);
                    releaseImages();
                    System.gc();
                    Thread.yield();
                    levelOption = 20;
                    break;
                }
                if (levelOption == 20)
                {
                    loadImageResource("/act", 2);
                    hudPanel = createTiles(2, 0, false);
                    levelOption = 30;
                    break;
                }
                if (levelOption == 30)
                {
                    // Step 20 left the "/act" pack in place after taking entry 2, so it is
                    // released first.
                    releaseImages();
                    loadImageResource("/act4", 0);
                    act4Sprite = createTiles(0, 0, false);
                    releaseImages();
                    levelOption = 40;
                    break;
                }
                if (levelOption == 40)
                {
                    if (act3Sprite == null)
                    {
                        loadImageResource("/act3", 0);
                        act3Sprite = createTiles(0, 0, false);
                        releaseImages();
                    }
                    levelOption = 70;
                    break;
                }
                if (levelOption == 70)
                {
                    readPack(-1);
                    if (gameBackground == null)
                    {
                        gameBackground = loadSpriteFile("/gamebg3", 0);
                    }
                    levelOption = 100;
                    break;
                }
                if (levelOption == 100)
                {
                    labels = loadStrings("/strings0");
                    levelOption = 110;
                    nextScreen = 2;
                    nextTick = System.currentTimeMillis();
                    animTick = 0;
                }
                break;
            case 2:
            case 4:
                break;
            case 5:
                if (levelOption == 0)
                {
                    levelOption = 5;
                    break;
                }
                if (levelOption == 5)
                {
                    levelOption = 10;
                    break;
                }
                if (levelOption == 10)
                {
                    if (!introShown)
                    {
                        loadImageResource("/p1", 0);
                        loadedImage = loadImage(0);
                        releaseImages();
                    }
                    levelOption = 20;
                    break;
                }
                if (levelOption == 20)
                {
                    changeState(6);
                    levelOption = 40;
                    break;
                }
                if (levelOption == 40)
                {
                    if (backdrop == null)
                    {
                        backdrop = loadBackground(2);
                    }
                    levelOption = 60;
                    break;
                }
                if (levelOption == 60)
                {
                    loadMapAssets();
                    levelOption = 80;
                    break;
                }
                if (levelOption == 80)
                {
                    prepareScreenText();
                    levelOption = 100;
                    break;
                }
                if (levelOption == 100)
                {
                    if (iconSprite == null)
                    {
                        loadImageResource("/act3", 1);
                        iconSprite = createTiles(1, 0, false);
                        releaseImages();
                    }
                    // Before the intro has been shown, screen 29 and track 0 come first instead of
                    // screen 6.
                    if (!introShown)
                    {
                        nextScreen = 29;
                        playTrack(0);
                        trackQueued = false;
                        break;
                    }
                    nextScreen = 6;
                }
                break;
            case 7:
                if (levelOption == 0)
                {
                    levelOption = 5;
                    break;
                }
                if (levelOption == 5)
                {
                    try
                    {
                        if (loadRecord(true))
                        {
                            saveRecord(saveIndex);
                        }
                    }
                    catch (Exception ex)
                    {
                        levelOption = 10;
                    }
                    // A failed load or save is ignored, and the sequence moves on either way.
                    levelOption = 10;
                    break;
                }
                if (levelOption == 10)
                {
                    levelOption = 20;
                    break;
                }
                if (levelOption == 20)
                {
                    if (!quickStart)
                    {
                        loadMapAssets();
                    }
                    levelOption = 40;
                    break;
                }
                if (levelOption == 40)
                {
                    if (backdrop == null)
                    {
                        backdrop = loadBackground(2);
                    }
                    levelOption = 60;
                    break;
                }
                if (levelOption == 60)
                {
                    if (quickStart)
                    {
                        prepareBonus();
                    }
                    levelOption = 80;
                    break;
                }
                if (levelOption == 80)
                {
                    if (quickStart)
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
                    levelOption = 100;
                    break;
                }
                if (levelOption == 100)
                {
                    if (quickStart)
                    {
                        // quickStart goes straight to screen 23 in fast mode and is cleared, so it
                        // applies to one load only.
                        quickStart = false;
                        boardOffsetX = 0;
                        needsInit = true;
                        difficulty2 = 0;
                        nextScreen = 23;
                        fastMode = true;
                        break;
                    }
                    nextScreen = 8;
                }
                break;
            case 9:
            case 11:
                if (levelOption == 0)
                {
                    levelOption = 10;
                    break;
                }
                if (levelOption == 10)
                {
                    unloadScreen(2);
                    unloadScreen(5);
                    loadScreen(1, true);
                    levelOption = 20;
                    break;
                }
                if (levelOption == 20)
                {
                    levelOption = 40;
                    break;
                }
                if (levelOption == 40)
                {
                    if (arrowSprite == null)
                    {
                        loadImageResource("/menu", 0);
                        arrowSprite = createTiles(0, 0, false);
                        releaseImages();
                    }
                    levelOption = 60;
                    break;
                }
                if (levelOption == 60)
                {
                    levelOption = 80;
                    break;
                }
                if (levelOption == 80)
                {
                    if (backdrop == null)
                    {
                        backdrop = loadBackground(2);
                    }
                    levelOption = 100;
                    break;
                }
                if (levelOption == 100)
                {
                    // Cases 9 and 11 hand over to the screen with the same number once loading
                    // ends.
                    nextScreen = difficulty;
                }
                break;
            case 28:
                if (levelOption == 0)
                {
                    levelOption = 10;
                    break;
                }
                if (levelOption == 10)
                {
                    prepareBonus();
                    levelOption = 30;
                    break;
                }
                if (levelOption == 30)
                {
                    if (spriteSheet == null)
                    {
                        loadImageResource("/act5", 0);
                        spriteSheet = createTiles(0, 0, false);
                        releaseImages();
                    }
                    // Dropped so their memory can be reclaimed before the bonus round. The loading
                    // steps for other screens reload them when they find null.
                    backdrop = null;
                    arrowSprite = null;
                    System.gc();
                    Thread.yield();
                    levelOption = 100;
                    break;
                }
                if (levelOption == 100)
                {
                    boardOffsetX = 0;
                    needsInit = true;
                    nextScreen = 23;
                    fastMode = true;
                }
                break;
            default:
                if (difficulty >= 12 && difficulty <= 22)
                {
                    if (levelOption == 0)
                    {
                        unloadAssets();
                        levelOption = 10;
                        break;
                    }
                    if (levelOption == 10)
                    {
                        popupActive = false;
                        prepareResultScreen();
                        choosing = false;
                        levelOption = 30;
                        break;
                    }
                    if (levelOption >= 30 && levelOption < 80)
                    {
                        // Steps 30 to 79 are left to these calls. Unless they move levelOption on
                        // to 80, the same step repeats on each call.
                        if (difficulty != 20 && difficulty != 22)
                        {
                            if (difficulty == 16)
                            {
                                advanceLoading(difficulty);
                                break;
                            }
                            advanceScene(difficulty);
                            break;
                        }
                        setTile(difficulty);
                        break;
                    }
                    if (levelOption == 80)
                    {
                        if (difficulty == 21)
                        {
                            loadResource(new StringBuffer().append("/DrawWinSpr").append(difficulty2).toString());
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
                        if (difficulty != 12)
                        {
                            loadScreen(2, true);
                        }
                        else
                        {
                            fontMain = null;
                            fontSmall = null;
                        }
                        levelOption = 100;
                        break;
                    }
                    if (levelOption == 100)
                    {
                        loadLevel(difficulty);
                        nextScreen = difficulty;
                    }
                }
                break;
        }
        if (nextScreen != 0)
        {
            advanceFrame();
        }
    }

    public static final void blockKeys(int blockCount)
    {
        // keyBlock is reset only by advanceFrame, and until then every key press is ignored.
        // Clearing pendingAction drops a press already taken.
        keyBlock = blockCount;
        pendingAction = -1;
    }

    public static final void advanceFrame()
    {
        keyBlock = 0;
    }

    public static final void clearPressedKey()
    {
        // Only a pending action whose key has been released is cleared, so holding a key keeps it
        // pending.
        if (pendingAction >= 0 && pendingAction == comboCount)
        {
            pendingAction = -1;
            comboCount = -1;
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
            comboCount = pendingAction;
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
        if (keyCode == specialKey)
        {
            return 17;
        }
        try
        {
            // The Canvas constants UP 1, LEFT 2, RIGHT 5 and DOWN 6 map to 13, 15, 16 and 14.
            switch (((Canvas) GloftENTR.canvas).getGameAction(keyCode))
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

    public static final void tickPauseSprite()
    {
        if (menuSprite != null)
        {
            menuSprite.tick();
        }
    }

    // Builds the cached frame images of one animation for every palette of the sprite.
    public static final void resetSpriteFrame(Sprite sprite, int anim)
    {
        if (sprite.imageData == null)
        {
            return;
        }
        // Masked so that frame counts up to 255 read as unsigned.
        int frameCount = sprite.animFrameCounts[anim] & 0xff;
        if (sprite.frameImages != null)
        {
            // Cleared so that the cache is rebuilt for this animation.
            sprite.frameImages = (Image[][]) null;
        }
        for (int i = 0; i < frameCount; i++)
        {
            int frameIndex = sprite.animFrameOffsets[anim] + i;
            int unusedOffset = 0;
            int frame = sprite.animFrames[frameIndex] & 0xff;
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
        readResource(path, (byte[]) null);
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
            countdown = dataStream.read() & 0xff;
            countdown += (dataStream.read() & 0xff) << 8;
            entryOffsets = new int[countdown];
            for (int i = 0; i < countdown; i++)
            {
                entryOffsets[i] = dataStream.read() & 0xff;
                entryOffsets[i] += (dataStream.read() & 0xff) << 8;
                entryOffsets[i] += (dataStream.read() & 0xff) << 16;
                entryOffsets[i] += (dataStream.read() & 0xff) << 24;
            }
            entryData = new byte[countdown][];
            int found = 0;
            // Offsets hold one more value than there are entries: the last one only marks the end
            // of the data, so entry i spans offset[i] to offset[i+1]. With a count of 3 and
            // offsets 0, 10 and 25, entry 0 is 10 bytes and entry 1 is 15 bytes.
            for (int entry = 0; entry < countdown - 1; entry++)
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
                        long unusedSkipped = 0L;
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
        entryData = (byte[][]) null;
        countdown = 0;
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
        return countdown - 1;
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
        int unusedIndex = 0;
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
        String joined;
        // For "ab~cd`ef" this gives "ab_ef". Without a '~' substring throws; without a '`' the
        // whole string becomes the second part.
        return joined = new StringBuffer().append(s.substring(0, s.indexOf('~'))).append("_")
                .append(s.substring(s.indexOf('`') + 1)).toString();
    }

    public static final void applyMode(int mode)
    {
        blockKeys(5);
        if (mode == -1)
        {
            setRecord(false, 0, 0);
            return;
        }
        if (mode != 20 && mode != 22)
        {
            // Modes 12 to 22 index levelTable2 from row 0. Modes 20 and 22 start a level instead
            // of setting the record.
            setRecord(false, levelTable2[mode - 12][0], levelTable2[mode - 12][1]);
            return;
        }
        startLevel(false, levelTable2[mode - 12][0], levelTable2[mode - 12][1]);
    }

    public static final void drawMenuScreen(Graphics graphics, int mode)
    {
        if (fastMode)
        {
            drawSprite(graphics, backgroundSprite, boardOffsetX % 4, 0, 0, true);
        }
        else
        {
            drawSprite(graphics, backgroundSprite, boardOffsetX % 4, 0, 0, true);
        }
        textFont.selectPalette(0);
        // Screens 12 to 22 take their titles from labels 44 to 54.
        textFont.drawTextAligned(graphics, labels[nextScreen - 12 + 44].toUpperCase(), 1, 16 - textFont.getFrameHeight(0) - 3, 20);
        if ((nextScreen != 16 || !helpMode && !endingShown) && mode != -1)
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
                if (nextScreen == 16 && helpMode)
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
        textFont.selectPalette(0);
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
                    .append(fastMode ? 60L - elapsed / 1000L < 0L ? 0L : 60L - elapsed / 1000L
                    : 60L - elapsed / 1000L < 0L ? 0L : 60L - elapsed / 1000L).toString(),
                    175 + (hudPanel.getGlyphAdvance(9) >> 1), 1, 1);
        }
        // Thresholds are checked from the highest down, so each frame reaches at most one sound:
        // track 4 at 50 s, track 5 at 55 s, track 6 at 60 s.
        if (elapsed / 1000L >= (fastMode ? 60 : 60))
        {
            if (timeUpPending)
            {
                stopTrack();
                playTrack(6);
                timeUpPending = false;
            }
            // Mode 21 neither draws the layer nor waits for the popup.
            if (mode != 21)
            {
                drawLayer(null, 0, true, 0, 0);
            }
            if (fastMode)
            {
                paused2 = true;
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
                    scenePhase = 20;
                    return;
                }
                scenePhase = 20;
                return;
            }
            if (mode != 21)
            {
                paused2 = true;
                allowInput = false;
                // The mode is applied only once the popup animation has finished, so this is
                // reached on several frames first.
                if (isPopupDone(graphics))
                {
                    applyMode(mode);
                    return;
                }
            }
        }
        else if (elapsed / 1000L >= 55)
        {
            if (lastWarningPending && !answerLocked)
            {
                playTrack(5);
                lastWarningPending = false;
                // The time-up sound at 60 s plays only if this 55 s warning has armed it.
                timeUpPending = true;
                return;
            }
        }
        else if (elapsed / 1000L >= 50 && firstWarningPending && !answerLocked)
        {
            playTrack(4);
            firstWarningPending = false;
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
        popupActive = true;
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
                textFont.selectPalette(0);
            }
            else
            {
                textFont.selectPalette(1);
            }
            textFont.drawTextAligned(graphics, labels[185].toUpperCase(), 104, 207, 33);
            return;
        }
        if (!choosing && !canAct)
        {
            textFont.selectPalette(0);
            // Shows the question number counting from 1.
            textFont.drawTextAligned(graphics,
                    new StringBuffer().append(labels[73].toUpperCase()).append("  ").append(questionIndex + colCount + 1).toString(),
                    104, 207, 33);
            return;
        }
        if (canAct || choosing)
        {
            textFont.selectPalette(0);
            textFont.drawTextAligned(graphics,
                    new StringBuffer().append(labels[73].toUpperCase()).append("  ").append(maxAttempts + 1).toString(),
                    104, 207, 33);
        }
    }
}
