// Stand-in for the Nokia UI API class com.nokia.mid.ui.FullCanvas that a Nokia device provides;
// used only to build and to run in an emulator. Only the members the game calls are here.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/** A canvas that covers the whole screen. */
public abstract class FullCanvas extends Canvas
{
    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
