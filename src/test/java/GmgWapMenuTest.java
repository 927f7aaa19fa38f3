import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GmgWapMenuTest extends MidletHarness
{
    @Test
    public void menuEntryShowsThePromptAndOpensTheAddress()
    {
        start("game.jad");
        toMainMenu();
        // Seven entries with the more-games entry, six without it.
        assertEquals(7, ReelMenu.itemCount);
        openFromMainMenu(10);
        assertEquals("More games", Main.strings[69]);
        assertTrue(Main.strings[111].startsWith("Get more great games"));
        // The prompt is longer than the four lines shown.
        waitFor("the prompt laid out", () -> GameFlow.promptLineCount > 4);
        // Down scrolls the prompt by one line, and up scrolls it back.
        press(DOWN);
        assertEquals(1, GameFlow.scrollOffset);
        press(UP);
        assertEquals(0, GameFlow.scrollOffset);
        // OK opens the address; with GMG-AppState Open the game comes back.
        press(FIRE);
        waitFor("the return from the address", () -> GameFlow.prevScreenId == 99 && GameFlow.screenId == 10);
        // The MIDlet is still running and the confirm flag is set.
        assertTrue(Main.ms_Main != null && GameFlow.confirmFlag);
        pressTo(RIGHT_SOFT, 3);
    }
}
