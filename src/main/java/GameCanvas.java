/*
 * Full-screen MIDP canvas that draws each frame and collects key input for the game. paint shows
 * the loading bar while SpriteLoader reports progress. Otherwise it hands drawing to GameFlow or
 * PlayMode by Main.currentModeId and adds a pause overlay or soft-key labels, with an optional log
 * view drawn over everything. keyPressed and keyReleased keep pressed state in static tables:
 * bitsets of raw key codes and game actions, plus flags for soft keys. Game code reads these
 * through pollKey, pollAction and consumeKey, which can clear what they read. After recording a
 * press, keyPressed also calls the active mode's input handler.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas
{

    /**
     * paint draws this label at the bottom-left corner and rightLabel at the bottom-right, but
     * only while the game is not paused.
     */
    public static byte leftLabel = 0;
    public static byte rightLabel = 0;
    public static boolean ready = true;
    public static String titleText;
    public static byte pageSize = 2;

    // The image created from file.
    public static Image starsImage;
    /**
     * True only when starsImage was created; a failed load leaves starsImage unset and this false.
     */
    public static boolean imageLoaded;
    /**
     * keyPressed sets slot 0 for key code -6, slot 1 for -7 and slot 2 for -8; consumeKey reads a
     * slot and clears it.
     */
    public static boolean[] keyState = new boolean[5];
    
    /**
     * Set by the constructor, so it refers to the most recently created canvas.
     */
    public static GameCanvas instance = null;
    
    /**
     * Both vibration flags are cleared for good the first time Display.vibrate throws.
     */
    public static boolean vibrateEnabled = true;
    public static boolean vibrationSupported = true;

    // URL that Main.run opens on exit when Main.openUrlOnExit is set.
    public static String exitUrl;
    // Flag kept in the SYS record.
    public static boolean systemFlag;
    // Particles draw frames of frameImage instead of coloured rectangles when set.
    public static boolean useParticleImages;
    public static Image frameImage;

    /**
     * Entry 2 also marks the bottom-right corner while the pause overlay is shown.
     */
    public static final int[] labelSprites =
    {
        0, 10, 11, 12, 13, 207
    };
    
    /**
     * Bitset of game actions: action n lives in word n >> 6 at bit n % 64, so two words cover
     * actions 0 to 127.
     */
    public static long[] pressedActions =
    {
        0L, 0L
    };

    /**
     * Bitset of raw key codes 0 to 255, four 64-bit words; for example KEY_NUM5 (53) is bit 53 of
     * word 0.
     */
    public static long[] pressedKeys =
    {
        0L, 0L, 0L, 0L
    };

    /**
     * Fixed seed 0 makes the random sequence the same on every run.
     */
    public static Random random = new Random(0L);
    
    public GameCanvas()
    {
        instance = this;
        this.setFullScreenMode(true);

        // Sprites are set up here, before the first paint, because paint draws through
        // SpriteLoader.
        SpriteLoader.initSprites();
        Main.log("FIN TEST SPRITES");
        GameCanvas.imageLoaded = false;
        // A missing or unreadable stars image is tolerated: construction still succeeds and only
        // imageLoaded stays false.
        try
        {
            GameCanvas.starsImage = Image.createImage("/Xango_stars.png");
            GameCanvas.imageLoaded = true;
        }
        catch (Exception e)
        {
            GameCanvas.imageLoaded = false;
        }
    }

    public final void paint(Graphics g)
    {
        try
        {
            // SpriteLoader.drawSprite takes no Graphics, so the current frame's Graphics is handed
            // over before any sprite is drawn.
            SpriteLoader.setGraphics(g);

            try
            {
                // While loading, only the progress bar is drawn; the return also skips the log
                // view.
                if (SpriteLoader.showLoadProgress)
                {
                    GameCanvas.drawProgress(g);
                    return;
                }

                // A mode is drawn only when its id is positive and Main reports it ready; ids
                // other than 1 and 2 draw nothing but still get the overlay.
                if (Main.currentModeId > 0 && Main.modeReady)
                {
                    switch (Main.currentModeId)
                    {
                        case 1:
                            GameFlow.render(g);
                            break;

                        case 2:
                            // Errors from PlayMode.render are dropped here, so the pause overlay
                            // or labels still draw on that frame.
                            try                            
                            {
                                PlayMode.render(g);
                            } catch (Exception e) {
                            }
                            break;
                            
                        default:
                            break;
                    }

                    // The pause overlay dims the whole 176x220 screen, then draws a black band two
                    // font heights tall centred on y = 110, edged by one-pixel red lines, with
                    // string 38 in the middle.
                    if (Main.ms_bPause)
                    {
                        SpriteLoader.fillRectARGB(g, 0, 0, 176, 220, 0xBB000000);
                        g.setColor(0x000000);
                        g.fillRect(0, 110 - SpriteLoader.fontMaxWidths[0], 176, SpriteLoader.fontMaxWidths[0] * 2);
                        g.setColor(0xEF0000);
                        g.fillRect(0, 110 - SpriteLoader.fontMaxWidths[0], 176, 1);
                        g.fillRect(0, 110 + SpriteLoader.fontMaxWidths[0], 176, 1);
                        SpriteLoader.drawText(g, 0, Main.strings[38], 88, 110, 3);

                        SpriteLoader.drawSprite(GameCanvas.labelSprites[2], 175, 219, 0, 0);
                    }
                    else
                    {
                        if (GameCanvas.leftLabel != 0)
                        {
                            // Sprite 24 is pushed a quarter of its width past the screen edge,
                            // behind the label sprite. labelSprites maps a label number to a sprite
                            // id, and 0 means no label.
                            SpriteLoader.drawSprite(24, -(SpriteLoader.spriteDefs[24][3] / 4), 220 - SpriteLoader.spriteDefs[24][4] / 2 + 1, 0, 0);
                            SpriteLoader.drawSprite(GameCanvas.labelSprites[GameCanvas.leftLabel], 1, 219, 0, 0);
                        }
                        if (GameCanvas.rightLabel != 0)
                        {
                            // Mirror of the left label: sprite 24 sticks out a quarter of its
                            // width past the right edge at x = 176.
                            SpriteLoader.drawSprite(24, 176 + SpriteLoader.spriteDefs[24][3] / 4, 220 - SpriteLoader.spriteDefs[24][4] / 2 + 1, 0, 0);
                            SpriteLoader.drawSprite(GameCanvas.labelSprites[GameCanvas.rightLabel], 175, 219, 0, 0);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // A drawing error is logged instead of thrown, and the log view below still gets a
                // chance to draw.
                Main.log("DrawException: " + e.toString() + " (" + e.getMessage() + ")");
            }

            // The log view draws only when showLog is set. It shows 10 lines from
            // logFirstLine, 14 pixels apart, offset by logScrollX.
            if (!Main.showLog)
            {
                return;
            }
            // The log view clears the whole screen, so it hides the game frame drawn above.
            g.setColor(0);
            g.fillRect(0, 0, 176, 220);
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.setColor(0xFFFFFF);
            for (int i = 0; i < 10; i++)
            {
                // Rows past logCapacity or holding null are skipped; with logFirstLine at
                // logCapacity - 1 only one row can show.
                if (i + Main.logFirstLine < Main.logCapacity && Main.logBuffer[i + Main.logFirstLine] != null)
                {
                    g.drawString(Main.logBuffer[i + Main.logFirstLine], Main.logScrollX, i * 14, 0);
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * The bar fill is loadProgress * 87 / loadTotal pixels wide, for example 3 of 6 gives 43. It
     * is drawn at y = 198 once loadReady is set; before that it sits just below y = 110 over a
     * dimmed screen, a gradient panel and string 37.
     */
    private static void drawProgress(Graphics g)
    {
        int elementHeight;
        int currentWidth;

        if (SpriteLoader.loadReady)
        {
            elementHeight = 198;
            currentWidth = SpriteLoader.loadProgress * 87 / SpriteLoader.loadTotal;
        }
        else
        {
            elementHeight = 110 + SpriteLoader.fontMaxWidths[1];
            currentWidth = SpriteLoader.loadProgress * 87 / SpriteLoader.loadTotal;

            SpriteLoader.fillRectARGB(g, 0, 0, 176, 74, 0x66000000);
            SpriteLoader.fillRectARGB(g, 0, 73, 176, 148, 0x66000000);
            SpriteLoader.drawGradientPanel(g, -2, 74, 180, 73);
            SpriteLoader.drawText(g, 0, Main.strings[37], 88, elementHeight - SpriteLoader.fontMaxWidths[0], 3);
        }

        g.setColor(0xFFFFFF);
        // The frame spans x = 41 to 134, enclosing the fill that starts at x = 44 and reaches at
        // most 87 pixels.
        g.drawRect(41, elementHeight - 2, 93, 9);

        for (int currentX = 0; currentX < currentWidth; currentX += 2)
        {
            // Each 2-pixel column fades from red toward white as green and blue rise by 3 per
            // pixel. For example, the column at x offset 40 is (255, 120, 120), and from offset 86
            // the colour is capped at white.
            g.setColor(255, Math.min(255, currentX * 3), Math.min(255, currentX * 3));
            g.fillRect(44 + currentX, elementHeight, 2, 6);
        }
    }

    public final void keyPressed(int key)
    {
        // On the last page of screen 7 or the last menu page of screen 8, keys -4 and KEY_NUM6 are
        // dropped before any state is recorded.
        if (key == -4 || key == KEY_NUM6)
        {
            if (GameFlow.screenId == 7 && GameFlow.pageIndex == GameFlow.pageCount - 1)
            {
                return;
            }
        }

        if (key == -4 || key == KEY_NUM6)
        {
            if (GameFlow.screenId == 8 && GameFlow.menuPageIndex == GameFlow.menuPageCount - 1)
            {
                return;
            }
        }

        boolean handled = false;

        // Codes 0 to 255 are stored as raw key bits. For example, KEY_NUM6 (54) sets bit 54 of
        // pressedKeys[0].
        if (key >= 0 && key < 256)
        {
            if (key == -6)
            {
                keyState[0] = true;
                handled = true;
            }
            else if (key == -7)
            {
                keyState[1] = true;
                handled = true;
            }
            else
            {
                pressedKeys[key >> 6] |= 1L << key % 64;
            }
        }
        else
        {
            switch (key)
            {
                case -8:
                    keyState[2] = true;
                    handled = true;
                    break;
                
                case -7:
                    keyState[1] = true;
                    handled = true;
                    break;
                
                case -6:
                    keyState[0] = true;
                    handled = true;
                    break;

                default:
                    break;
            }

        }

        // Any key not taken as a soft key is also recorded as its game action, so a number key
        // sets both its raw bit and its action bit.
        if (!handled)
        {
            int gameAction = this.getGameAction(key);
            pressedActions[gameAction >> 6] |= 1 << gameAction % 64;
        }

        // In the log view, LEFT and RIGHT shift x by 60, and DOWN and UP page by 10 lines.
        // logFirstLine is kept within 0..logCapacity-1.
        if (Main.showLog)
        {
            // Polling with clear consumes each press, so one key press moves the log view one
            // step.
            if ((pollAction(LEFT, true)))
            {
                Main.logScrollX -= 60;
            }
            if ((pollAction(RIGHT, true)))
            {
                Main.logScrollX += 60;
            }
            if ((pollAction(DOWN, true)))
            {
                Main.logFirstLine += 10;
            }
            if ((pollAction(UP, true)))
            {
                Main.logFirstLine -= 10;
            }
            if (Main.logFirstLine >= Main.logCapacity)
            {
                Main.logFirstLine = Main.logCapacity - 1;
            }
            if (Main.logFirstLine < 0)
            {
                Main.logFirstLine = 0;
            }
        }

        try
        {
            // Game input runs only with the log hidden and a ready mode; while paused, the mode
            // handlers do not see keys.
            if (!Main.showLog && Main.currentModeId > 0 && Main.modeReady)
            {
                if (Main.ms_bPause)
                {
                    // Only Main.isKeyPressed(5, true) unpauses. PlayMode's frame clocks restart
                    // from now so that frame timing resumes from the moment of unpause.
                    if (Main.isKeyPressed(5, true))
                    {
                        PlayMode.lastFrameMillis = System.currentTimeMillis();
                        PlayMode.frameStartMillis = PlayMode.lastFrameMillis;
                        Main.ms_bPause = false;
                        switch (Main.currentModeId)
                        {
                            case 1:
                                GameFlow.renderTicks = 0;
                                break;

                            default:
                                break;
                        }
                    }
                }
                else
                {
                    switch (Main.currentModeId)
                    {
                        case 1:
                            GameFlow.handleInput();
                            break;
                            
                        case 2:
                            PlayMode.handleInput();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Input errors are logged, not rethrown, so the next key event is still handled.
            Main.log("KeyException: " + e.toString() + " (" + e.getMessage() + ")");
        }
    }

    /**
     * A release clears the key's raw bit and its game action bit. A press therefore stays visible
     * to pollKey or pollAction only until the key is released or it is polled with clear.
     */
    public final void keyReleased(int key)
    {
        super.keyReleased(key);

        if (key >= 0 && key < 256)
        {
            if (key == -6)
            {
                keyState[0] = false;
            }
            else if (key == -7)
            {
                keyState[1] = false;
            }
            else
            {
                pressedKeys[key >> 6] &= -1L - (1L << key % 64);
            }
        }

        int gameAction = this.getGameAction(key);
        pressedActions[gameAction >> 6] &= -1L - (1 << gameAction % 64);
    }

    /**
     * Returns the soft-key flag and clears it, so each press is reported once.
     */
    public static final boolean consumeKey(int keyIndex)
    {
        boolean pressed = keyState[keyIndex];

        keyState[keyIndex] = false;

        return (pressed);
    }

    /**
     * Reads bit actionCode % 64 of word actionCode >> 6 and, when clear is set, removes it so
     * later polls return false until the next press.
     */
    public static final boolean pollAction(int actionCode, boolean clear)
    {
        boolean pressed = ((pressedActions[actionCode >> 6] & (1 << actionCode % 64)) != 0L);

        if (clear)
        {
            pressedActions[actionCode >> 6] &= -1L - (1 << actionCode % 64);
        }

        return (pressed);
    }

    /**
     * keyCode must be in 0 to 255, the range keyPressed stores. Reading works like pollAction but
     * on raw key codes.
     */
    public static final boolean pollKey(int keyCode, boolean clear)
    {
        boolean pressed = ((pressedKeys[keyCode >> 6] & (1L << keyCode % 64)) != 0L);

        if (clear)
        {
            pressedKeys[keyCode >> 6] &= -1L - (1L << keyCode % 64);

        }

        return (pressed);
    }

    /**
     * The game pauses whenever the canvas leaves the screen and resumes when it is shown again.
     */
    public final void hideNotify()
    {
        Main.pauseGame();
    }

    public final void showNotify()
    {
        Main.resumeGame();
    }

    /**
     * Does nothing unless both flags are set. The first exception turns vibration off for the rest
     * of the run.
     */
    public static void vibrate(int millis)
    {
        try
        {
            if (vibrationSupported)
            {
                if (vibrateEnabled)
                {
                    Main.display.vibrate(millis);
                }
            }
        }
        catch (Exception e)
        {
            vibrateEnabled = false;
            vibrationSupported = false;
        }
    }

}
