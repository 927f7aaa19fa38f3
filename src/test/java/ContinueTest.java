import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest extends MidletHarness
{
    /**
     * Sets slot 0 as finished up to (group, level), then continues from the play menu.
     */
    static void continueSlot0(int group, int level)
    {
        GameFlow.slotCounts[0] = (byte) group;
        GameFlow.slotChecks[0] = (byte) level;
        openFromMainMenu(4);
        // Row 1 of the play menu is Continue.
        choose(1);
        press(FIRE);
        waitForLevel();
    }

    @Test
    public void continuePlaysTheLevelAfterTheLastFinished()
    {
        start("game.jad");
        toMainMenu();
        // The last level of group 1 was finished: the next group's first follows.
        continueSlot0(0, 4);
        assertEquals(1, GameFlow.subIndex);
        assertEquals(0, GameFlow.selectedIndex);
        // Leaving a level with back leaves the slot's progress as it was.
        pressTo(RIGHT_SOFT, 4);
        assertEquals(0, GameFlow.slotCounts[0]);
        assertEquals(4, GameFlow.slotChecks[0]);

        // After the slot's last level, that level is played again.
        pressTo(RIGHT_SOFT, 3);
        continueSlot0(5, 4);
        assertEquals(5, GameFlow.subIndex);
        assertEquals(4, GameFlow.selectedIndex);
    }
}
