/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no package registry serves: only the
 * member this game calls.
 */
package com.nokia.mid.ui;

/**
 * Only setARGBColor is declared here; Nokia's interface has many more.
 */
public interface DirectGraphics
{
    /** Sets the colour of the next fill, alpha in the top byte. */
    void setARGBColor(int argbColor);
}
