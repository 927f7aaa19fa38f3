/*
 * Opens the credits screen (8) with the cheat JAD. A matching key moves cheatIndex on, a wrong key
 * sets it back to 0, and the full sequence enables the cheat.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CreditsCheatTest extends MidletHarness
{
    @Test
    public void theCheatAttributeRunsTheKeySequence()
    {
        start("src/test/resources/cheat.jad");
        toMainMenu();
        openFromMainMenu(8);
        press(UP);
        assertEquals(1, GameFlow.cheatIndex);
        // A key out of sequence starts it again.
        press(UP);
        assertEquals(0, GameFlow.cheatIndex);
        int[] keys = { UP, DOWN, LEFT, RIGHT };
        for (int i = 0; i < GameFlow.cheatCode.length; i++)
        {
            // cheatCode holds indices 0 to 3 into keys, so each entry becomes UP, DOWN, LEFT or
            // RIGHT.
            press(keys[GameFlow.cheatCode[i]]);
        }
        // The whole sequence starts it again.
        assertEquals(0, GameFlow.cheatIndex);
        assertTrue(GameFlow.cheatEnabled);
    }
}
