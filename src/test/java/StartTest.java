/*
 * Polls splashIndex every 10 ms while screen 0 shows, to check that images 0 to 3 all appear. Then
 * the language screen must list seven rows, from English to Português (BR).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class StartTest extends MidletHarness
{
    @Test
    public void splashShowsFourImagesThenTheLanguageScreen() throws InterruptedException
    {
        start("game.jad");
        Set<Integer> shown = new HashSet<Integer>();
        while (GameFlow.screenId == 0)
        {
            shown.add(GameFlow.splashIndex);
            Thread.sleep(10);
        }
        waitForScreen(1);
        assertTrue("splash images shown: " + shown, shown.containsAll(java.util.Arrays.asList(0, 1, 2, 3)));
        assertEquals(7, ReelMenu.itemCount);
        assertEquals("English", Main.strings[ReelMenu.items[0][0]]);
        assertEquals("Português (BR)", Main.strings[ReelMenu.items[6][0]]);
    }
}
