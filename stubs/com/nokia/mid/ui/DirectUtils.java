/*
 * Stand-in for the Nokia UI API's DirectUtils, which no package registry serves: only the member
 * this game calls, drawing through MicroEmulator's desktop Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public final class DirectUtils
{
    public static DirectGraphics getDirectGraphics(final Graphics graphics)
    {
        return new DirectGraphics()
        {
            public void setARGBColor(int argbColor)
            {
                try
                {
                    // MicroEmulator's Graphics draws with an AWT Graphics2D, whose colour keeps the
                    // alpha, so the next fillRect blends over the frame. It is looked up by name, as
                    // the MIDlet's class loader may hold a copy of MicroEmulator's classes of its own.
                    ((java.awt.Graphics2D) graphics.getClass().getMethod("getGraphics").invoke(graphics)).setColor(new java.awt.Color(argbColor, true));
                }
                catch (Exception e)
                {
                    // Alpha is lost here, as MIDP setColor ignores the top byte, unlike Nokia.
                    graphics.setColor(argbColor);
                }
            }
        };
    }
}
