import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SelectLevelTest extends MidletHarness
{
    static void assertLevel(int group, int level)
    {
        assertEquals(group + "-" + level, GameFlow.subIndex + "-" + GameFlow.selectedIndex);
    }

    @Test
    public void selectLevelStepsThroughTheFinishedLevelsAndPlaysOne()
    {
        start("game.jad");
        toMainMenu();
        // Finished up to level 2-2.
        GameFlow.slotCounts[0] = 1;
        GameFlow.slotChecks[0] = 1;
        // A time for 2-2, as a finish would store.
        GameFlow.slotTimes[0][1][1] = 125;
        openFromMainMenu(4);
        choose(2);
        pressTo(FIRE, 15);
        assertLevel(0, 0);
        // Back from the first level jumps to the last one reachable.
        press(LEFT);
        assertLevel(1, 1);
        // Forward past the last one reachable wraps to the first.
        press(RIGHT);
        assertLevel(0, 0);
        // Group 0 has five levels, so five steps from (0, 0) lead to (1, 0).
        for (int i = 0; i < 5; i++)
        {
            press(RIGHT);
        }
        assertLevel(1, 0);
        press(LEFT);
        assertLevel(0, 4);

        // With no level of the last group finished, back from the first level goes to its first.
        GameFlow.slotChecks[0] = -1;
        pressTo(RIGHT_SOFT, 4);
        choose(2);
        pressTo(FIRE, 15);
        press(LEFT);
        assertLevel(1, 0);
        // Restored for the last part.
        GameFlow.slotChecks[0] = 1;

        pressTo(RIGHT_SOFT, 4);
        choose(2);
        pressTo(FIRE, 15);
        // Right then fire plays (0, 1), the level chosen, not the one after it.
        press(RIGHT);
        press(FIRE);
        waitForLevel();
        assertLevel(0, 1);
    }
}
