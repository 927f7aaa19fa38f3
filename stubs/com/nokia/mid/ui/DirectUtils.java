/*
 * Stand-in for the Nokia UI API's DirectUtils, which no package registry serves: only the member
 * this game calls, drawing through MicroEmulator's desktop Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

import org.microemu.device.j2se.J2SEDisplayGraphics;

public final class DirectUtils
{
    public static DirectGraphics getDirectGraphics(final Graphics graphics)
    {
        return new DirectGraphics()
        {
            public void setARGBColor(int argbColor)
            {
                // The AWT colour keeps its alpha, so the next fillRect blends over the frame.
                ((J2SEDisplayGraphics) graphics).getGraphics().setColor(new java.awt.Color(argbColor, true));
            }
        };
    }
}
