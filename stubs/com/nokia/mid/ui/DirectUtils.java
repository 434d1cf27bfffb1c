// Stand-in for Nokia's com.nokia.mid.ui.DirectUtils (no registry serves the Nokia UI API).
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
