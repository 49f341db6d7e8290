// Stand-in for the Nokia UI API interface com.nokia.mid.ui.DirectGraphics that a Nokia device
// provides; used only to build and to run in an emulator. Only the members the game calls are here.
package com.nokia.mid.ui;

public interface DirectGraphics
{
    int FLIP_HORIZONTAL = 0x2000;
    int FLIP_VERTICAL = 0x4000;

    /** Draws width x height pixels; only format 4444 (ARGB, 4 bits each) is handled. */
    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                    int x, int y, int width, int height, int manipulation, int format);
}
