/*
 * Opens help (screen 7) with its ten pages. LEFT holds at page 0, and RIGHT and FIRE both turn
 * forward. Twelve RIGHT presses stop at page 9, where leftLabel is 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpTest extends MidletHarness
{
    @Test
    public void helpPagesTurnAndHoldAtBothEnds()
    {
        start("game.jad");
        toMainMenu();
        openFromMainMenu(7);
        assertEquals(10, GameFlow.pageCount);
        press(LEFT);
        assertEquals(0, GameFlow.pageIndex);
        press(RIGHT);
        press(FIRE);
        assertEquals(2, GameFlow.pageIndex);
        press(LEFT);
        assertEquals(1, GameFlow.pageIndex);
        for (int i = 0; i < 12; i++)
        {
            press(RIGHT);
        }
        assertEquals(9, GameFlow.pageIndex);
        assertEquals(0, GameCanvas.leftLabel);
        pressTo(RIGHT_SOFT, 3);
    }
}
