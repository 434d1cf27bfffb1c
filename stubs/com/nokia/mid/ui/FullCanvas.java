// Stand-in for Nokia's com.nokia.mid.ui.FullCanvas (no registry serves the Nokia UI API):
// a full-screen Canvas whose soft keys reach keyPressed/keyReleased like any other key.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
