// Stand-in for Nokia's com.nokia.mid.ui.FullCanvas, which no registry serves: an abstract Canvas
// that puts itself in full-screen mode, nothing more.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    /**
     * Unlike Nokia's FullCanvas, this stub defines no KEY_SOFTKEY constants and allows addCommand.
     */
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
