/*
 * Finishes level 0-0 of slot 0 and sets its progress and time to -1 in memory. Reloading with
 * loadData(1) must restore both, and the play menu (screen 4) lists three entries again.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SavedProgressTest extends MidletHarness
{
    @Test
    public void aFinishedLevelIsThereAgainAtTheNextStart()
    {
        start("game.jad");
        toMainMenu();
        openFromMainMenu(4);
        press(FIRE);
        waitForLevel();
        pressTo(FIRE, 4);
        int time = GameFlow.slotTimes[0][0][0];

        // Fresh tables, loaded from the records as the splash of a new start does.
        GameFlow.slotChecks[0] = -1;
        GameFlow.slotTimes[0][0][0] = -1;
        Main.loadData(1);
        assertEquals(0, GameFlow.slotChecks[0]);
        assertEquals(time, GameFlow.slotTimes[0][0][0]);
        pressTo(RIGHT_SOFT, 3);
        openFromMainMenu(4);
        assertEquals(3, ReelMenu.itemCount);
    }
}
