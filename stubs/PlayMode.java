import javax.microedition.lcdui.Graphics;

/**
 * Plain stand-in for the play mode (mode 2), whose code is not in this source. It shows the level
 * chosen in the menus and its running time; OK finishes the level and back leaves it. It makes up
 * no score or record.
 */
public final class PlayMode
{
    // The screen of each slot's play menu, where the level returns to.
    public static final int[] slotScreens =
    {
        4, 11, 12, 13, 14
    };

    public static long lastFrameMillis;
    public static long frameStartMillis;
    public static long playMillis;

    public static void init()
    {
        int slot = GameFlow.selectedSlot;
        // Anything but a chosen level plays the one after (subIndex, selectedIndex).
        if (GameFlow.itemMode != 2)
        {
            if (GameFlow.selectedIndex + 1 < GameFlow.slotSizeB[slot])
            {
                GameFlow.selectedIndex++;
            }
            else if (GameFlow.subIndex + 1 < GameFlow.slotSizeA[slot])
            {
                GameFlow.subIndex++;
                GameFlow.selectedIndex = 0;
            }
        }
        lastFrameMillis = System.currentTimeMillis();
        frameStartMillis = lastFrameMillis;
        playMillis = 0;
        GameCanvas.leftLabel = 1;
        GameCanvas.rightLabel = 2;
        Main.log("PlayMode - level " + GameFlow.subIndex + "-" + GameFlow.selectedIndex + " of slot " + slot);
    }

    public static void update()
    {
        frameStartMillis = System.currentTimeMillis();
        playMillis += frameStartMillis - lastFrameMillis;
        lastFrameMillis = frameStartMillis;
    }

    public static void render(Graphics g)
    {
        SpriteLoader.drawSprite(9, 0, 0, 0, 0);
        String levelLabel = Main.strings[49] + " " + (GameFlow.subIndex + 1) + "-" + (GameFlow.selectedIndex + 1);
        SpriteLoader.drawSprite(24, 88, 73, 0, 0);
        SpriteLoader.drawText(g, 1, levelLabel, 88, 73, 3);
        int seconds = (int) (playMillis / 1000);
        String timeText = Main.strings[53] + " " + (seconds / 60 < 10 ? "0" : "") + seconds / 60 + ":" + (seconds % 60 < 10 ? "0" : "") + seconds % 60;
        SpriteLoader.drawText(g, 1, timeText, 88, 110, 3);
    }

    public static void handleInput()
    {
        int slot = GameFlow.selectedSlot;
        int group = GameFlow.subIndex;
        int level = GameFlow.selectedIndex;
        if (Main.isKeyPressed(4, true))
        {
            // A level past the slot's progress is finished for the first time.
            boolean first = group > GameFlow.slotCounts[slot] || (group == GameFlow.slotCounts[slot] && level > GameFlow.slotChecks[slot]);
            int seconds = (int) (playMillis / 1000);
            if (GameFlow.slotHasTime[slot] && (first || seconds < GameFlow.slotTimes[slot][group][level]))
            {
                GameFlow.slotTimes[slot][group][level] = seconds;
            }
            if (first)
            {
                GameFlow.slotCounts[slot] = (byte) group;
                GameFlow.slotChecks[slot] = (byte) level;
            }
            Main.saveData(1);
            Main.startMode(1, slotScreens[slot]);
        }
        else if (Main.isKeyPressed(5, true))
        {
            Main.startMode(1, slotScreens[slot]);
        }
    }
}
