import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The main menu and its entries, help and about, the sound switch, exit, and the pause menu in a game. */
public class MenuTest {
    private final MidletHarness game = new MidletHarness();

    @After
    public void tearDown() throws Exception {
        // Exit tests end the MIDlet themselves, which clears its static "midlet", so there is
        // nothing to destroy.
        if (game.staticField(MidletHarness.MIDLET, "midlet") != null) game.destroy();
    }

    /** The main menu with its greeting box closed (the first key only closes the box), cursor on the first entry. */
    private void toMenu() throws Exception {
        game.toMainMenu();
        // This key closes the greeting box only, so the screen stays 8.
        game.pressKey(MidletHarness.SELECT);
        assertEquals(false, game.staticField("dialogPending"));
        assertEquals(8, game.staticInt("nextScreen"));
    }

    private void press(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) game.pressKey(key);
    }

    /** Moves down the menu and opens the entry, which shows the screen. */
    private void open(int downs, int screen) throws Exception {
        press(MidletHarness.DOWN, downs);
        game.pressKey(MidletHarness.SELECT);
        game.waitForScreen(screen);
    }

    @Test
    public void menuEntriesLeadToTheirScreens() throws Exception {
        toMenu();
        // Entries from the top: challenge 0, training 1, statistics 2, more games 3, profile 4,
        // help 5, sound 6, about 7, exit 8.
        open(1, 9); // training
        game.pressKey(MidletHarness.SOFT_RIGHT);
        game.waitForScreen(8);
        // Back keeps the cursor on the entry just left, so each open(1, …) reaches the next entry.
        assertEquals(1, game.staticInt("cursor"));
        open(1, 25); // statistics
        game.pressKey(MidletHarness.SOFT_RIGHT);
        game.waitForScreen(8);
        open(1, 33); // more games (the JAD sets promotions), once its pictures are loaded
        game.waitUntil("promotions", 10000, () -> ((Number) game.staticField("IgpPromo", "state")).intValue() == 1);
        game.pressKey(MidletHarness.SOFT_RIGHT);
        game.waitForScreen(8);
        open(1, 6); // profile, opened from the menu: confirming returns straight to the menu
        game.pressKey(MidletHarness.SOFT_LEFT);
        game.waitForScreen(8);
        // Four UPs from the profile entry (4) reach the challenge (0).
        press(MidletHarness.UP, 4);
        game.pressKey(MidletHarness.SELECT); // challenge: loaded, then its first round card
        game.waitForScreen(23);
    }

    @Test
    public void helpAndAboutTurnPagesAndReturn() throws Exception {
        toMenu();
        open(5, 31);
        assertEquals(1, game.staticInt("currentPage"));
        assertTrue(game.staticInt("pageCount") > 1);
        game.pressKey(MidletHarness.RIGHT);
        assertEquals(2, game.staticInt("currentPage"));
        game.pressKey(MidletHarness.LEFT);
        // From page 1, LEFT wraps to pageCount.
        game.pressKey(MidletHarness.LEFT); // wraps to the last page
        assertEquals(game.staticInt("pageCount"), game.staticInt("currentPage"));
        game.pressKey(MidletHarness.SOFT_RIGHT);
        game.waitForScreen(8);
        open(2, 32);
        String text = (String) game.staticField("codeText");
        String version = game.midlet().getAppProperty("MIDlet-Version");
        // The message is the text itself, so a failure shows what was drawn.
        assertTrue(text, text.contains(" " + version) && text.indexOf('^') < 0);
        game.pressKey(MidletHarness.SOFT_RIGHT);
        game.waitForScreen(8);
        // The about text is released once the screen is left.
        assertNull(game.staticField("codeText"));
    }

    @Test
    public void menuSoundSwitchGatesTheMusic() throws Exception {
        toMenu();
        assertEquals(0, game.staticInt("currentTrack"));
        open(6, 8);
        // The sound entry toggles in place: the menu stays on 8 and the music stops.
        assertEquals(false, game.staticField("soundOn"));
        assertEquals(-1, game.staticInt("currentTrack"));
        // UP then one DOWN comes back to the sound entry, which turns sound on and replays track
        // 0.
        game.pressKey(MidletHarness.UP); // a cursor move plays no sound now
        assertEquals(-1, game.staticInt("currentTrack"));
        open(1, 8);
        assertEquals(true, game.staticField("soundOn"));
        assertEquals(0, game.staticInt("currentTrack"));
    }

    @Test
    public void exitAsksThenEndsTheMidlet() throws Exception {
        toMenu();
        open(8, 27);
        game.pressKey(MidletHarness.SOFT_RIGHT); // no
        game.waitForScreen(8);
        game.pressKey(MidletHarness.SELECT);
        game.waitForScreen(27);
        // keyDown alone: "yes" ends the MIDlet on the press, and no canvas is left for a release
        // (asserted below).
        game.keyDown(MidletHarness.SOFT_LEFT); // yes
        game.waitUntil("destroyApp", 5000, () -> game.staticField(MidletHarness.MIDLET, "midlet") == null);
        assertNull(game.staticField(MidletHarness.MIDLET, "canvas"));
    }

    /** From the round card, fire starts a game; the right soft key pauses it once it takes keys. */
    private void pauseAGame() throws Exception {
        game.pressKey('5');
        // Any screen from 12 to 22 counts as a game here.
        game.waitUntil("a game", 20000, () -> game.staticInt("nextScreen") >= 12 && game.staticInt("nextScreen") <= 22);
        // Soft right is pressed again each poll until the game takes it.
        game.waitUntil("pause menu", 10000, () -> {
            game.pressKey(MidletHarness.SOFT_RIGHT);
            return (Boolean) game.staticField("pauseMenuOpen");
        });
        assertEquals(0, game.staticInt("pauseMenuItem"));
    }

    @Test
    public void pauseMenuItemsAndPhonePause() throws Exception {
        game.newProfile();
        pauseAGame();
        int screen = game.staticInt("nextScreen");
        game.pressKey(MidletHarness.SELECT); // resume
        assertEquals(false, game.staticField("pauseMenuOpen"));
        game.pressKey(MidletHarness.SOFT_RIGHT);
        // Items from the top: resume 0, main menu 1, sound 2, help 3, quit 4.
        press(MidletHarness.DOWN, 2);
        game.pressKey(MidletHarness.SELECT); // sound off
        assertEquals(false, game.staticField("soundOn"));
        game.pressKey(MidletHarness.SELECT); // and on
        assertEquals(true, game.staticField("soundOn"));
        game.pressKey(MidletHarness.DOWN);
        game.pressKey(MidletHarness.SELECT); // help
        assertEquals(true, game.staticField("inSubmenu"));
        game.pressKey(MidletHarness.SOFT_RIGHT);
        assertEquals(false, game.staticField("inSubmenu"));
        game.pressKey(MidletHarness.DOWN);
        game.pressKey(MidletHarness.SELECT); // quit asks, on "no"
        assertEquals(true, game.staticField("confirmQuit"));
        // Both prompts open on "no", so SELECT answers no and keeps the menu.
        game.pressKey(MidletHarness.SELECT);
        assertEquals(false, game.staticField("confirmQuit"));
        press(MidletHarness.UP, 3);
        game.pressKey(MidletHarness.SELECT); // main menu asks, on "no"
        assertEquals(true, game.staticField("confirmMainMenu"));
        game.pressKey(MidletHarness.SELECT);
        assertEquals(false, game.staticField("confirmMainMenu"));
        game.pressKey(MidletHarness.UP);
        game.pressKey(MidletHarness.SELECT); // resume
        assertEquals(false, game.staticField("pauseMenuOpen"));
        // The phone pauses and resumes the MIDlet (as MicroEmulator's window does on minimize and restore).
        MIDletBridge.getMIDletAccess(game.midlet()).pauseApp();
        assertEquals(true, game.staticField("hidden"));
        MIDletBridge.getMIDletAccess(game.midlet()).startApp();
        game.waitUntil("keys unblocked", 5000, () -> !(Boolean) game.staticField("hidden") && game.staticInt("keyBlock") <= 0);
        assertEquals(true, game.staticField("pauseMenuOpen")); // the resumed game shows the pause menu
        assertEquals(screen, game.staticInt("nextScreen"));
        // Main menu (item 1), then DOWN from "no" to "yes".
        game.pressKey(MidletHarness.DOWN);
        game.pressKey(MidletHarness.SELECT);
        game.pressKey(MidletHarness.DOWN);
        game.pressKey(MidletHarness.SELECT); // main menu: yes
        game.waitForScreen(8);
        assertEquals(false, game.staticField("pauseMenuOpen"));
        game.pressKey(MidletHarness.SELECT); // greeting box
        game.pressKey(MidletHarness.SELECT); // challenge
        game.waitForScreen(23);
        pauseAGame();
        // UP from the first item wraps to quit, the last.
        press(MidletHarness.UP, 1);
        game.pressKey(MidletHarness.SELECT);
        game.pressKey(MidletHarness.DOWN);
        // keyDown only, since "yes" ends the MIDlet.
        game.keyDown(MidletHarness.SELECT); // quit: yes
        game.waitUntil("destroyApp", 5000, () -> game.staticField(MidletHarness.MIDLET, "midlet") == null);
    }
}
