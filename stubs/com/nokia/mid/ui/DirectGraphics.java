// Stand-in for the Nokia UI API, written for this project: no registry serves the real one and
// MicroEmulator lacks it. It holds only what the game's Sprite calls, and draws for real through
// MIDP's Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;
    /** One short per pixel: 4 bits each of alpha, red, green, blue. */
    public static final int TYPE_USHORT_4444_ARGB = 4444;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /**
     * Draws width x height pixels read from pixels[offset], scanlength apart, at (x, y), mirrored
     * as manipulation's flip bits ask. Without transparency every pixel is opaque.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format) {
        // Nokia's DirectGraphics also takes other short formats and rotation in manipulation; this
        // stub throws on other formats and ignores rotation.
        if (format != TYPE_USHORT_4444_ARGB) {
            throw new IllegalArgumentException("unsupported pixel format " + format);
        }
        if (width <= 0 || height <= 0) {
            return;
        }
        boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
        boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            int src = offset + (flipV ? height - 1 - row : row) * scanlength;
            for (int col = 0; col < width; col++) {
                int pixel = pixels[src + (flipH ? width - 1 - col : col)];
                int alpha = transparency ? (pixel >> 12 & 0xF) * 0x11 : 0xFF;
                argb[row * width + col] = alpha << 24 | (pixel >> 8 & 0xF) * 0x110000
                        | (pixel >> 4 & 0xF) * 0x1100 | (pixel & 0xF) * 0x11;
            }
        }
        if (transparency) {
            // MicroEmulator's drawRGB copies alpha instead of blending, so blend through an image.
            g.drawImage(Image.createRGBImage(argb, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawRGB(argb, 0, width, x, y, width, height, false);
        }
    }
}
