/*
 * Starts the game in a fresh harness and follows the screen number through each boot stage,
 * pressing the keys each prompt needs, then checks the sound choice and the label counts loaded by
 * the time screen 6 shows.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** A fresh start goes through the logo, the title and the sound prompt to the profile screen. */
public class StartTest {
    private final MidletHarness game = new MidletHarness();

    @After
    public void tearDown() throws Exception {
        game.destroy();
    }

    @Test
    public void freshStartReachesTheProfileScreen() throws Exception {
        game.start();
        assertEquals(2, game.staticInt("nextScreen"));
        game.waitForScreen(3);
        game.waitForScreen(4);
        game.pressKey(MidletHarness.DOWN);
        game.pressKey(MidletHarness.SELECT);
        // Down then select on the sound prompt leaves sound on.
        assertEquals(true, game.staticField("soundOn"));
        game.waitForScreen(29);
        game.pressKey('5');
        game.waitForScreen(6);
        assertEquals(193, ((String[]) game.staticField("labels")).length);
        assertEquals(53, ((String[]) game.staticField("menuLabels")).length);
    }
}
