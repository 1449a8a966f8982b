// Stand-in for the Nokia UI API, written for this project: no registry serves the real one and
// MicroEmulator lacks it. It holds only what the game's Sprite calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
    private DirectUtils() {
    }

    /** Wraps a MIDP Graphics so that 16-bit pixel arrays can be drawn through it. */
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
