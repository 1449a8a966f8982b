import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Sprite on its own, on MicroEmulator's device with no MIDlet: a sprite of one 2x1 pixel module
 * (red, blue) in glyph 0, drawn from its packed pixels and from its image cache, and text split
 * at a '^' break marker.
 */
public class SpriteTest {
    private static final int RED = 0xFF0000, BLUE = 0x0000FF, WHITE = 0xFFFFFF, MIRROR_H = 1;

    private final Sprite sprite = new Sprite();

    @Before
    public void setUp() throws Exception {
        MidletHarness.boot(new MemoryRecordStoreManager());
        sprite.load(new byte[] {
                (byte) 0xDF, 0x03, 0, 0, 0, 0x01,  // version, flags: colours
                1, 0, 2, 1,                        // one plain module, 2x1
                1, 0, 0, 0, 0, 0,                  // one cell: module 0 at 0,0
                1, 0, 1, 0, 0, 0, 0, 0, 2, 1,      // glyph 0: cell 0, advance 2
                0, 0, 0, 0,                        // no sequences
                0x44, 0x44, 1, 2, 0x00, (byte) 0xFF, 0x0F, (byte) 0xF0,  // 4444 palette: red, blue
                0x02, 0x56, 2, 0, 0, 1,            // 8 bits a pixel: red, blue
        }, 0);
    }

    @After
    public void tearDown() {
        // useFixedShade is static, so it is reset here to keep later tests from drawing shaded.
        Sprite.useFixedShade = false;
    }

    /** Draws glyph 0 with its right edge at x = 2 on a white 2x1 image and returns its two pixels. */
    private int[] draw(int transform) {
        Image image = Image.createImage(2, 1);
        sprite.drawCellAt(image.getGraphics(), 0, transform == MIRROR_H ? 2 : 0, 0, transform, 0, 0);
        int[] rgb = new int[2];
        image.getRGB(rgb, 0, 2, 0, 0, 2, 1);
        // Alpha is masked off so the pixels compare as plain RGB.
        return new int[] {rgb[0] & WHITE, rgb[1] & WHITE};
    }

    @Test
    public void aPixelModuleIsMirroredFromItsCacheShadedThereAndDrawsNothingOnceItsPixelsAreGone() {
        assertArrayEquals(new int[] {RED, BLUE}, draw(0));
        assertArrayEquals(new int[] {BLUE, RED}, draw(MIRROR_H));
        // After caching, the next draw comes from the cached image, not the packed pixels.
        sprite.cacheFrames(0, 0, -1, -1);
        assertArrayEquals("the cached image is mirrored too", new int[] {BLUE, RED}, draw(MIRROR_H));

        Sprite.useFixedShade = true;
        Sprite.fixedShadeValue = 0;
        // Caching again after turning on the fixed shade puts shade 0 into the cache, so the draw
        // leaves only the white background.
        sprite.cacheFrames(0, 0, -1, -1);
        assertArrayEquals("a shade of 0 leaves the background", new int[] {WHITE, WHITE}, draw(0));

        sprite.frameCache = null;   // as GameCanvas.resetSpriteFrame leaves it
        sprite.clearDecodeBuffers();
        // With both the cache and the decode buffers gone, the draw throws nothing and leaves the
        // image white.
        assertArrayEquals(new int[] {WHITE, WHITE}, draw(0));
    }

    /**
     * The timeout fails the test, rather than hanging, if splitting never ends.
     */
    @Test(timeout = 10000)
    public void aWordWhosePartBeforeTheBreakIsTooWideTakesALineOfItsOwn() {
        Sprite.charMap = new byte[256];
        // "ab" stays whole on one line even though it is too wide for 3, and "c" after the break
        // starts the next line.
        assertArrayEquals(new String[] {"ab", "c"}, sprite.splitText("ab^c", 3));
    }
}
