/*
 * Starts a new game from screen 4 and checks that level 0-0 of slot 0 runs. FIRE finishes it,
 * which records the level and its time as progress, saves the TVR record and adds two menu
 * entries.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest extends MidletHarness
{
    @Test
    public void newGamePlaysTheFirstLevelAndOkFinishesIt()
    {
        start("game.jad");
        toMainMenu();
        openFromMainMenu(4);
        assertEquals(1, ReelMenu.itemCount);
        press(FIRE);
        waitForLevel();
        assertEquals(0, GameFlow.selectedSlot);
        assertEquals(0, GameFlow.subIndex);
        assertEquals(0, GameFlow.selectedIndex);
        waitFor("a second of play", () -> PlayMode.playMillis >= 1000);
        // The play mode's art is not shipped: a transformable graphic that fails to load gives up.
        Thread load = new Thread(() -> {
            SpriteLoader.requestLoad(new short[] { 4, 5, 6, 7, 8, 9, 10, 11, 12, 35, 36, 37, 20 });
            SpriteLoader.loadRequestedGfx();
        });
        load.setDaemon(true);
        load.start();
        waitFor("the load to give up", () -> !load.isAlive());
        assertNull(SpriteLoader.loadedGfx[20][0]);

        pressTo(FIRE, 4);
        assertEquals(0, GameFlow.slotCounts[0]);
        assertEquals(0, GameFlow.slotChecks[0]);
        assertTrue(GameFlow.slotTimes[0][0][0] >= 1);
        assertNotNull(Main.readRecord("TVR"));
        // Continue and Select level are listed now.
        assertEquals(3, ReelMenu.itemCount);
    }
}
