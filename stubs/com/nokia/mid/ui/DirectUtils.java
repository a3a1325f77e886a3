// Stand-in for the Nokia UI API, which no registry serves: in MicroEmulator the colour keeps
// its alpha.
package com.nokia.mid.ui;

import java.awt.Color;
import java.awt.Graphics2D;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void setARGBColor(int argb) {
                g.setColor(argb);
                try {
                    // by reflection: the emulator's J2SEDisplayGraphics is loaded by another class
                    // loader than this class when the emulator runs the MIDlet
                    ((Graphics2D) g.getClass().getMethod("getGraphics").invoke(g)).setColor(new Color(argb, true));
                } catch (Exception e) {
                }
            }
        };
    }
}
