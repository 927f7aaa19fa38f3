/*
 * Keeps one menu's state in static fields and drives two layouts. setup builds a vertical reel of
 * rows, and setupSlider builds a horizontal carousel of sprites. Each tick, update reads
 * Main.isKeyPressed with clearing to move the cursor, cycle the current row's option or finish,
 * while render draws the menu and advances any running animation. open and close start the
 * slide-in/expand and collapse/slide-out animations that render then plays frame by frame.
 * items[i] lists the Main.strings indices of row i's options, and selectedIndices[i] picks which
 * one shows.
 */
import javax.microedition.lcdui.Graphics;

public final class ReelMenu
{

    public static short menuX = 0;
    /**
     * Resting top edge; setup places it half the menu height above the y it is given.
     */
    public static short menuY = 0;
    public static byte cursor = 0;
    /**
     * Copy of cursor made by update in slider mode; render restores cursor from it. Because only
     * update sets it, update must run after setupSlider before render shows the new cursor.
     */
    public static byte savedCursor;

    /**
     * A row with a single option finishes the menu when selected; null rows are skipped when the
     * reel is drawn.
     */
    public static short[][] items = null;
    public static byte[] selectedIndices = null;
    
    public static byte itemCount = 0;
    /**
     * Once true, update ignores input until setup or setupSlider runs again.
     */
    public static boolean finished = false;
    /**
     * True only for the update tick in which an option value actually changed.
     */
    public static boolean changed = false;
    /**
     * Counts render frames since the last input that update acted on.
     */
    public static int idleTicks = 0;
    /**
     * Computed when the class first loads, so SpriteLoader.spriteDefs must already hold sprite 24
     * by then.
     */
    public static short itemHeight = (short)(SpriteLoader.spriteDefs[24][4] + 1);
    /**
     * itemHeight times itemCount; for example, item height 20 with 4 rows gives 80.
     */
    public static short menuHeight = 0;
    
    public static byte fontId = 0;

    // Slider mode fields
    public static boolean sliderMode = false;
    public static short[][] spriteTable = null;
    /**
     * Wobble offset of the centred slider sprite; it swings between -4 and 4.
     */
    public static short slide = 0;
    /**
     * While true, a transition is running and update ignores the keys that change the cursor.
     */
    public static boolean scrolling = false;
    public static boolean scrollLeft = true;
    /**
     * X of the newly selected sprite during a transition: it starts at -22 and steps +18, or
     * starts at 198 and steps -18.
     */
    public static int scrollPos = 88;
    public static boolean slideReversed = true;

    // Render animation fields
    public static boolean expanding = false;
    public static boolean collapsing = false;
    /**
     * Animated positions of the top cap (sprite 21) and bottom cap (sprite 23).
     */
    public static int drawX = 0;
    public static int drawY = 0;
    public static int bottomY = 0;

    public static void setup(short[][] items, int x, int y, int index, int spriteFrame)
    {
        sliderMode = false;
        ReelMenu.items = items;

        ReelMenu.itemCount = (byte)ReelMenu.items.length;
        ReelMenu.menuHeight = (short)(ReelMenu.itemHeight * ReelMenu.itemCount);
        ReelMenu.menuX = (short)x;
        // With y = 110 and menuHeight 80, menuY becomes 70, so the reel is centred vertically on
        // y.
        ReelMenu.menuY = (short)(y - ReelMenu.menuHeight / 2);
        ReelMenu.cursor = (byte)index;
        ReelMenu.finished = false;
        ReelMenu.changed = false;
        ReelMenu.fontId = 1;

        // A fresh array starts at option 0 for every row.
        ReelMenu.selectedIndices = new byte[items.length];
        for (int i = 0; i < items.length; i++)
        {
            if (items[i] != null)
            {
                selectedIndices[i] = 0;
            }
        }
    }

    /**
     * Unlike setup, this leaves menuX and menuY as they were.
     */
    public static void setupSlider(short[][] items, short[][] spriteTable, int index)
    {
        sliderMode = true;
        ReelMenu.spriteTable = spriteTable;
        ReelMenu.items = items;

        ReelMenu.itemCount = (byte)ReelMenu.items.length;
        ReelMenu.menuHeight = (short)(ReelMenu.itemHeight * ReelMenu.itemCount);
        ReelMenu.cursor = (byte)index;
        ReelMenu.finished = false;
        ReelMenu.changed = false;
        ReelMenu.fontId = 1;

        ReelMenu.selectedIndices = new byte[items.length];
        for (int i = 0; i < items.length; i++)
        {
            if (items[i] != null)
            {
                selectedIndices[i] = 0;
            }
        }
    }

    public static void update()
    {
        ReelMenu.changed = false;

        if (!ReelMenu.finished)
        {
            if (sliderMode)
            {
                // Slider mode input: keys 0 and 1 only reset the idle counter, keys 2 and 3 cycle items, key 4 selects sub-item
                if (Main.isKeyPressed(0, true))
                {
                    idleTicks = 0;
                }
                else if (Main.isKeyPressed(1, true))
                {
                    idleTicks = 0;
                }
                else if (Main.isKeyPressed(2, true))
                {
                    if (!scrolling)
                    {
                        // Adding itemCount keeps the modulo non-negative: cursor 0 of 4 rows goes
                        // to (4 + 0 - 1) % 4 = 3.
                        cursor = (byte)((itemCount + cursor - 1) % itemCount);
                        scrollPos = -22;
                        scrolling = true;
                        scrollLeft = false;
                        idleTicks = 0;
                    }
                }
                else if (Main.isKeyPressed(3, true))
                {
                    if (!scrolling)
                    {
                        cursor = (byte)((itemCount + cursor + 1) % itemCount);
                        scrollPos = 198;
                        scrolling = true;
                        scrollLeft = true;
                        idleTicks = 0;
                    }
                }
                else if (Main.isKeyPressed(4, true))
                {
                    if (items[cursor].length == 1)
                    {
                        ReelMenu.finished = true;
                    }
                    else
                    {
                        selectedIndices[cursor] = (byte)((items[cursor].length + selectedIndices[cursor] + 1) % items[cursor].length);
                        ReelMenu.changed = true;
                    }
                }
            }
            else if (Main.isKeyPressed(0, true))
            {
                ReelMenu.cursor = (byte)((ReelMenu.itemCount + ReelMenu.cursor - 1) % ReelMenu.itemCount);
                ReelMenu.idleTicks = 0;
            }
            else if (Main.isKeyPressed(1, true))
            {
                ReelMenu.cursor = (byte)((ReelMenu.itemCount + ReelMenu.cursor + 1) % ReelMenu.itemCount);
                ReelMenu.idleTicks = 0;
            }
            else if (Main.isKeyPressed(2, true))
            {
                // On a single-option row the value stays 0, because (1 + 0 - 1) % 1 = 0, so
                // changed is not set.
                byte oldVal = selectedIndices[cursor];
                selectedIndices[cursor] = (byte)((items[cursor].length + selectedIndices[cursor] - 1) % items[cursor].length);
                if (oldVal != selectedIndices[cursor])
                {
                    ReelMenu.changed = true;
                }
                ReelMenu.idleTicks = 0;
            }
            else if (Main.isKeyPressed(3, true))
            {
                byte oldVal = selectedIndices[cursor];
                selectedIndices[cursor] = (byte)((items[cursor].length + selectedIndices[cursor] + 1) % items[cursor].length);
                if (oldVal != selectedIndices[cursor])
                {
                    ReelMenu.changed = true;
                }
                ReelMenu.idleTicks = 0;
            }
            else if (Main.isKeyPressed(4, true))
            {
                // On a row with several options this acts like key 3 and steps forward; it ends
                // the menu only on single-option rows.
                if (items[cursor].length == 1)
                {
                    ReelMenu.finished = true;
                }
                else
                {
                    selectedIndices[cursor] = (byte)((items[cursor].length + selectedIndices[cursor] + 1) % items[cursor].length);
                    ReelMenu.changed = true;
                }
            }
        }

        if (sliderMode)
        {
            savedCursor = cursor;
        }

        if (ReelMenu.changed)
        {
            ReelMenu.idleTicks = 0;
        }
    }

    public static void render(Graphics g)
    {
        // Counted each frame and reset by update on input, so it measures frames without input.
        ReelMenu.idleTicks++;

        if (!expanding && !collapsing)
        {
            // With no animation running, the draw positions snap to the resting place.
            drawX = menuX;
            drawY = menuY;
            bottomY = menuY + menuHeight;
        }

        // --- Non-slider mode ---
        if (!sliderMode)
        {
            if (!expanding && !collapsing)
            {
                // Draw top
                SpriteLoader.drawSprite(21, menuX, menuY, 0, 0);

                // Draw the Reel
                for (int y = 0; y < ReelMenu.menuHeight; y += SpriteLoader.spriteDefs[22][4])
                {
                    // The last tile is pulled up to end exactly at the menu bottom. For example,
                    // height 80 with 30-pixel tiles draws at 0, 30 and then 50, not 60.
                    if (y < ReelMenu.menuHeight - SpriteLoader.spriteDefs[22][4])
                    {
                        SpriteLoader.drawSprite(22, menuX, menuY + y, 0, 0);
                    }
                    else
                    {
                        SpriteLoader.drawSprite(22, menuX, menuY + ReelMenu.menuHeight - SpriteLoader.spriteDefs[22][4], 0, 0);
                    }
                }

                // Draw Cap
                SpriteLoader.drawSprite(23, menuX, menuY + menuHeight, 0, 0);

                // Draw Options
                for (int i = 0; i < ReelMenu.itemCount; i++)
                {
                    if (items[i] != null)
                    {
                        // The cursor row uses sprite 25 and the other rows sprite 24; the text is
                        // the row's selected option.
                        SpriteLoader.drawSprite((i == ReelMenu.cursor) ? 25 : 24, menuX, menuY + i * ReelMenu.itemHeight, 0, 0);
                        SpriteLoader.drawText(g, fontId, Main.strings[items[i][selectedIndices[i]]], 
                            menuX, menuY + i * ReelMenu.itemHeight, 3);
                    }
                }
            }
            // Slide in and expand
            else if (expanding)
            {
                // Phase one slides in from x = 176 by a quarter of the gap plus one, with the
                // bottom held at the top. The step never passes the gap (a gap of 1 steps 1), so
                // drawX lands on menuX exactly.
                if (drawX != menuX)
                {
                    bottomY = drawY;
                    drawX -= ((drawX - menuX) / 4) + 1;
                }
                else
                {
                    // Phase two moves the bottom by half the remaining gap plus one, down or up
                    // as the target lies. This also lands exactly on the target, since a step
                    // never exceeds the gap.
                    bottomY += ((menuY + menuHeight - bottomY) / 2) + (bottomY < menuY + menuHeight ? 1 : -1);
                    if (drawY != menuY)
                    {
                        // open puts drawY at or below menuY, so it only moves up. For example, 110
                        // to 70 goes 89, 79, 74, 71, 70.
                        drawY -= ((drawY - menuY) / 2) + 1;
                    }
                    // Body tiles are laid from the bottom cap upward until they reach the top cap.
                    for (int y = bottomY - SpriteLoader.spriteDefs[22][4] + 1; y >= drawY; y -= SpriteLoader.spriteDefs[22][4])
                    {
                        SpriteLoader.drawSprite(22, menuX, y, 0, 0);
                    }
                    SpriteLoader.drawSprite(22, menuX, drawY, 0, 0);
                }

                SpriteLoader.drawSprite(21, drawX, drawY, 0, 0);
                SpriteLoader.drawSprite(23, drawX, bottomY, 0, 0);

                // Expansion ends once the slide and the bottom reach rest; the next frame takes
                // the still branch and draws the rows.
                if (drawX == menuX && bottomY == menuY + menuHeight)
                {
                    expanding = false;
                    return;
                }
            }
            // Collapse and slide out
            else if (collapsing)
            {
                // The menu collapses toward y = 110 by halving the gap each frame before it slides
                // out. The bottom steps up, or down for a menu that ends above 110.
                if (bottomY != 110)
                {
                    bottomY -= ((bottomY - 110) / 2) + (bottomY > 110 ? 1 : -1);
                    if (drawY != 110)
                    {
                        drawY += ((110 - drawY) / 2) + 1;
                        SpriteLoader.drawSprite(22, menuX, drawY, 0, 0);
                    }
                    for (int y = bottomY - SpriteLoader.spriteDefs[22][4] + 1; y >= drawY; y -= SpriteLoader.spriteDefs[22][4])
                    {
                        SpriteLoader.drawSprite(22, menuX, y, 0, 0);
                    }
                }
                else
                {
                    // The target is one cap width left of the screen, so the menu leaves fully to
                    // the left.
                    int targetX = SpriteLoader.spriteDefs[21][3] * -1;
                    drawX -= ((drawX - targetX) / 4) + 1;
                }

                SpriteLoader.drawSprite(21, drawX, drawY, 0, 0);
                SpriteLoader.drawSprite(23, drawX, bottomY, 0, 0);

                // Ending the collapse calls open, which sets expanding and puts the menu back at
                // the right edge to slide in again.
                if (drawX <= -20)
                {
                    collapsing = false;
                    open();
                    return;
                }
            }
        }
        // --- Slider mode ---
        else
        {
            // The cursor shown is the one update last saved.
            cursor = savedCursor;

            // Draw current selection text at bottom
            SpriteLoader.drawSprite(24, 88, 184, 0, 0);
            SpriteLoader.drawText(g, fontId, Main.strings[items[cursor][selectedIndices[cursor]]], 88, 184, 3);

            if (!scrolling)
            {
                // Wobble animation
                if (slideReversed)
                {
                    slide--;
                }
                else
                {
                    slide++;
                }

                if (slide < -3)
                {
                    slideReversed = false;
                }
                else if (slide > 3)
                {
                    slideReversed = true;
                }

                // Draw current slider item sprite
                SpriteLoader.drawSprite(spriteTable[cursor][0], 88 + slide, 128, 0, 0);

                // Arrows
                int x = 30 - ((Main.ms_iFrame / 4) % 3);
                SpriteLoader.drawSprite(173, x, 128 - (SpriteLoader.spriteDefs[174][4] / 2), 0, 0);
                x = 176 - SpriteLoader.spriteDefs[174][3] - 30 + ((Main.ms_iFrame / 4) % 3);
                SpriteLoader.drawSprite(174, x, 128 - (SpriteLoader.spriteDefs[174][4] / 2), 0, 0);
            }
            else
            {
                // Scroll transition animation
                if (!scrollLeft)
                {
                    scrollPos += 18;
                    SpriteLoader.drawSprite(spriteTable[cursor][0], scrollPos, 128, 0, 0);
                    // The previous item moves out beside the new one, keeping the same 110-pixel
                    // spacing as it had at the start.
                    SpriteLoader.drawSprite(spriteTable[(byte)((itemCount + cursor + 1) % itemCount)][0], 88 + (scrollPos - -22), 128, 0, 0);
                }
                else
                {
                    scrollPos -= 18;
                    SpriteLoader.drawSprite(spriteTable[cursor][0], scrollPos, 128, 0, 0);
                    SpriteLoader.drawSprite(spriteTable[(byte)((itemCount + cursor - 1) % itemCount)][0], 88 + (scrollPos - 198), 128, 0, 0);
                }

                // Stop once near the centre
                if (scrollPos >= 70 && scrollPos <= 106)
                {
                    scrolling = false;
                }
            }
        }
    }

    public static void setSelection(int index, int value)
    {
        // No range check: value must be below items[index].length, because render uses it to index
        // that row.
        selectedIndices[index] = (byte)value;
    }

    /**
     * This sets expanding: render slides the menu in and expands it. The start is the right edge,
     * at y = max(menuY, 110).
     */
    public static void open()
    {
        expanding = true;
        collapsing = false;
        drawX = 176;

        if (menuY < 110)
        {
            drawY = 110;
        }
        else
        {
            drawY = menuY;
        }
    }

    /**
     * This sets collapsing: render collapses the menu and slides it out, starting from the resting
     * position.
     */
    public static void close()
    {
        expanding = false;
        collapsing = true;
        drawX = menuX;
        drawY = menuY;
    }
}
