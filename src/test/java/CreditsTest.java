/*
 * Opens the credits screen (8) with the default JAD and checks the version line. It checks that UP
 * then DOWN leaves the cheat off, and how the pages turn.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class CreditsTest extends MidletHarness
{
    @Test
    public void creditsPageLikeHelpAndShowTheVersion()
    {
        start("game.jad");
        toMainMenu();
        openFromMainMenu(8);
        assertEquals("v1.0.0", Main.strings[GameFlow.menuPageTexts[0][2]]);
        press(UP);
        press(DOWN);
        assertFalse(GameFlow.cheatEnabled);
        for (int i = 0; i < 12; i++)
        {
            press(FIRE);
        }
        // Twelve FIRE presses would carry it past page 10, so staying there shows the last page
        // holds.
        assertEquals(10, GameFlow.menuPageIndex);
        press(LEFT);
        assertEquals(9, GameFlow.menuPageIndex);
        pressTo(RIGHT_SOFT, 3);
    }
}
