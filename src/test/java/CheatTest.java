/*
 * Checks the cheat codes, each typed as a key sequence through the harness. On the main menu,
 * three codes set or clear the cheatOn and cheatBoost flags. With cheat mode on, a key on the
 * difficulty screen opens a locked level, and codes typed in a running game force an answer right,
 * hold and restart the clock, and end the game. Every result is read back from GameCanvas statics
 * by reflection.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Cheat codes (processCheat): typed on the main menu, used on the difficulty screen and in a game. */
public class CheatTest {
    private final MidletHarness game = new MidletHarness();

    @After
    public void tearDown() throws Exception {
        game.destroy();
    }

    private void type(String keys) throws Exception {
        for (char c : keys.toCharArray()) game.pressKey(c);
    }

    /**
     * Unboxes the named static, so a field that is null makes this throw a NullPointerException
     * instead of returning false.
     */
    private boolean flag(String name) throws Exception {
        return (Boolean) game.staticField(name);
    }

    @Test
    public void menuCodesTurnCheatModeOnWithBoostAndOff() throws Exception {
        game.toMainMenu();
        type("#1379");
        assertTrue(flag("cheatOn"));
        assertFalse(flag("cheatBoost"));
        // #1371 keeps cheat mode on and adds the boost; #1373 then clears both flags.
        type("#1371");
        assertTrue(flag("cheatOn"));
        assertTrue(flag("cheatBoost"));
        type("#1373");
        assertFalse(flag("cheatOn"));
        assertFalse(flag("cheatBoost"));
    }

    @Test
    public void cheatOpensLockedLevelsAndDecidesAGame() throws Exception {
        game.toMainMenu();
        type("#1379");
        // Training, third category, its first game: only Easy is open.
        game.pressKey(MidletHarness.DOWN);
        game.pressKey(MidletHarness.SELECT);
        game.waitForScreen(9);
        game.pressKey(MidletHarness.DOWN);
        game.pressKey(MidletHarness.DOWN);
        game.pressKey(MidletHarness.SELECT);
        game.pressKey(MidletHarness.SELECT);
        game.waitForScreen(11);
        // Before the cheat key, DOWN cannot leave Easy and the cursor stays at 0; after '#', the
        // same DOWN reaches the next level.
        game.pressKey(MidletHarness.DOWN);
        assertEquals(0, game.staticInt("cursor"));
        game.pressKey('#');
        game.pressKey(MidletHarness.DOWN);
        assertEquals(1, game.staticInt("cursor"));

        // Back to the first category's first game, the picture quiz.
        game.pressKey(MidletHarness.SOFT_RIGHT);
        game.pressKey(MidletHarness.SOFT_RIGHT);
        game.pressKey(MidletHarness.UP);
        game.pressKey(MidletHarness.UP);
        game.pressKey(MidletHarness.SELECT);
        game.pressKey(MidletHarness.SELECT);
        game.waitForScreen(11);
        game.pressKey(MidletHarness.SELECT);
        game.waitForScreen(30);
        game.pressKey(MidletHarness.SELECT);
        game.waitForScreen(12);
        // Waiting for a running clock first makes the later check, that the clock is held at zero,
        // meaningful.
        game.waitUntil("clock started", 5000, () -> game.staticInt("elapsedMillis") > 0);
        type("#*");
        game.waitUntil("answer forced right", 2000, () -> game.staticInt("correctCount") == 1);
        type("#9");
        Thread.sleep(1000);
        // Held at 0 each frame: at most one frame's time shows.
        assertTrue(game.staticInt("elapsedMillis") < 200);
        type("#7");
        game.waitUntil("clock running", 2000, () -> game.staticInt("elapsedMillis") > 0);
        // #5 ends the game as 30 right and 0 wrong, which leads to screen 24.
        type("#5");
        game.waitForScreen(24);
        assertEquals(30, game.staticInt("correctCount"));
        assertEquals(0, game.staticInt("wrongCount"));
    }
}
