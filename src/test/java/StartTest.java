import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** The MIDlet boots through its loader and shows the logo screen. */
public class StartTest {
    private final MidletHarness game = new MidletHarness();

    @After
    public void tearDown() throws Exception {
        game.destroy();
    }

    @Test
    public void bootLoadsTheGameAndShowsTheLogo() throws Exception {
        game.start();
        assertEquals(2, game.staticInt("nextScreen"));
        assertNotNull(game.staticField("labels"));
        assertNotNull(game.staticField("logoSprite"));
        game.waitUntil("frames painted", 5000, () -> game.staticInt("animTick") > 5);
    }
}
