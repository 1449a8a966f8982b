import static org.junit.Assert.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.microemu.app.ui.Message;

/** The promotion screen (33), fed by the URL-* properties of the JAD. */
public class PromoTest {
    private final MidletHarness game = new MidletHarness();

    @After
    public void tearDown() throws Exception {
        game.destroy();
    }

    private Object promo(String name) throws Exception {
        return game.staticField("IgpPromo", name);
    }

    /** On the main menu: the first key closes the greeting, row 3 is the promotion entry. */
    private void toPromoRow() throws Exception {
        // The first key only closes the greeting; three DOWNs then reach row 3.
        game.pressKey(MidletHarness.UP);
        for (int i = 0; i < 3; i++) game.pressKey(MidletHarness.DOWN);
    }

    /** One entry left or right; the next move waits for the slide to end. */
    private void move(int key) throws Exception {
        game.pressKey(key);
        game.waitUntil("slide", 5000, () -> !(Boolean) promo("scrollLeft") && !(Boolean) promo("scrollRight"));
    }

    private void openPromo() throws Exception {
        game.pressKey(MidletHarness.SELECT);
        assertEquals(33, game.staticInt("nextScreen"));
        game.waitUntil("promo loaded", 10000, () -> (Integer) promo("state") == 1);
    }

    @Test
    public void promoIsBrowsedLeftAndItsLinkEndsTheGameWithTheLinkRequested() throws Exception {
        List<String> host = new CopyOnWriteArrayList<>();
        // Host messages are collected to see the URL the MIDlet asks the platform to open.
        Message.addListener((level, title, text, t) -> host.add(text));
        game.toMainMenu();
        toPromoRow();
        openPromo();
        // Menu art is released while the promotion screen is up and loaded again on return, as
        // checked below.
        assertNull(game.staticField("arrowSprite"));
        assertNotNull(promo("strings"));
        assertNotNull(((Object[]) promo("images"))[3]);
        // BBRK, BUBA, DOGZ (built in, no link in the JAD), the BRBO demo, What's new, Best sellers
        assertEquals(6, promo("activeCount"));
        move(MidletHarness.LEFT);
        // LEFT from entry 0 wraps to 5; three RIGHTs then go 5, 0, 1, 2.
        assertEquals(5, promo("selectedIndex"));
        for (int i = 0; i < 3; i++) move(MidletHarness.RIGHT);
        assertEquals(2, promo("selectedIndex"));
        // Entry 2 has no link, so SELECT asks for no URL.
        game.pressKey(MidletHarness.SELECT);
        assertNull(promo("pendingUrl"));
        game.pressKey(MidletHarness.SOFT_RIGHT);
        game.waitForScreen(8);
        assertNull(promo("images"));
        for (String art : new String[] {"arrowSprite", "backdropSprite", "textFont", "hudPanel", "animatedSprite", "fontMain", "cursorSprite"})
            assertNotNull(art, game.staticField(art));

        // The menu reopens on the promotion row.
        openPromo();
        // Here SELECT requests the selected entry's link, and that ends the MIDlet.
        game.pressKey(MidletHarness.SELECT);
        assertEquals("http://localhost/promo/bbrk", promo("pendingUrl"));
        game.waitUntil("MIDlet ended", 5000, () -> game.staticField("GloftENTR", "midlet") == null);
        assertTrue(host.toString(), host.stream().anyMatch(m -> m.endsWith(": http://localhost/promo/bbrk")));
    }

    @Test
    public void menuHasNoPromoEntryWhenTheJadRemovesEveryPromo() throws Exception {
        // This must be set before the MIDlet starts, which reads the JAD's properties.
        game.jad = "target/test-classes/nopromo.jad";
        game.toMainMenu();
        assertEquals(false, promo("hasPromos"));
        // Row 3 is then the profile entry.
        toPromoRow();
        game.pressKey(MidletHarness.SELECT);
        game.waitForScreen(6);
    }
}
