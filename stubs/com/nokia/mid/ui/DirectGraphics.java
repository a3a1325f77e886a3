// Stand-in for the Nokia UI API, which no registry serves: only the member the game calls.
package com.nokia.mid.ui;

public interface DirectGraphics {

    void setARGBColor(int argb);
}
