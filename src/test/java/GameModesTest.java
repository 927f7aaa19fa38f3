/*
 * Walks the four rows of the game-mode screen (5). Each row opens its own screen (11 to 14) and
 * sets selectedSlot to row + 1. The row's last listed entry is then played, and the test returns
 * through that screen to screen 5.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameModesTest extends MidletHarness
{
    @Test
    public void eachGameModeHasItsScreenAndLeadsIntoPlay()
    {
        start("game.jad");
        toMainMenu();
        openFromMainMenu(5);
        int[] screens = { 11, 12, 13, 14 };
        for (int row = 0; row < screens.length; row++)
        {
            choose(row);
            pressTo(FIRE, screens[row]);
            assertEquals(row + 1, GameFlow.selectedSlot);
            // New game alone until the mode has progress; 12 and 13 list their three entries.
            assertEquals(row == 1 || row == 2 ? 3 : 1, ReelMenu.itemCount);
            choose(ReelMenu.itemCount - 1);
            press(FIRE);
            waitForLevel();
            assertEquals(row + 1, GameFlow.selectedSlot);
            assertEquals(row == 1 || row == 2 ? 2 : 0, GameFlow.selectedIndex);
            // FIRE finishes the level, which saves progress and goes back to the mode's screen.
            pressTo(FIRE, screens[row]);
            pressTo(RIGHT_SOFT, 5);
        }
        // Row 1 finished level index 2 of slot 2 and row 3 finished level 0 of slot 4, so these
        // are their recorded progress.
        assertEquals(2, GameFlow.slotChecks[2]);
        assertEquals(0, GameFlow.slotChecks[4]);
    }
}
