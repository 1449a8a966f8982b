import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/** The hidden memory readout: the code 1 1 # (counted from the last # or 0) shows the heap figures. */
public class ReadoutTest {
    private final MidletHarness game = new MidletHarness();

    @After
    public void tearDown() throws Exception {
        game.destroy();
    }

    /** Red pixels in the top band of one frame, painted as the phone does. */
    private int redPixels() throws Exception {
        Object canvas = game.staticField(MidletHarness.MIDLET, "canvas");
        Image frame = Image.createImage(208, 208);
        // The paint runs through callSerially, on the display's event thread; sync() is called
        // before the frame is read.
        Display.getDisplay(game.midlet()).callSerially(() -> {
            try {
                canvas.getClass().getMethod("paint", Graphics.class).invoke(canvas, frame.getGraphics());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        game.sync();
        int[] band = new int[176 * 40];
        frame.getRGB(band, 0, 176, 0, 0, 176, 40);
        int red = 0;
        // getRGB gives 0xAARRGGBB, so the alpha byte is masked off and only pure red counts.
        for (int p : band) if ((p & 0xffffff) == 0xff0000) red++;
        return red;
    }

    @Test
    public void codeShowsTheHeapFigures() throws Exception {
        game.start();
        game.waitForScreen(4);
        // Before the code is typed, the band holds no red at all.
        assertEquals(0, redPixels());
        // The leading # starts the count afresh, so 1 1 # follow it.
        for (char c : "#11#".toCharArray()) game.pressKey(c);
        assertTrue(redPixels() > 20);
    }
}
