// Stand-in for Nokia's com.nokia.mid.ui.DirectGraphics (no registry serves the Nokia UI API):
// it wraps the MIDP Graphics it was made for.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {
    private final Graphics graphics;

    DirectGraphics(Graphics g) {
        graphics = g;
    }
}
