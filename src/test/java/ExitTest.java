import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class ExitTest extends MidletHarness
{
    @Test
    public void noReturnsToTheMenuAndYesShutsDownAfterTheMessage()
    {
        start("game.jad");
        toMainMenu();
        // Options store the settings that the shutdown writes again.
        openFromMainMenu(6);
        pressTo(RIGHT_SOFT, 3);
        // With the record deleted, the final check shows the shutdown wrote it again.
        Main.clearRecord("SYS");
        openFromMainMenu(9);
        // Fire on the first row, No, returns to the main menu.
        pressTo(FIRE, 3);
        openFromMainMenu(9);
        // Up selects Yes.
        press(UP);
        pressTo(FIRE, 17);
        // The message has no back key: it stays, and the key handler throws nothing.
        press(RIGHT_SOFT);
        assertEquals(17, GameFlow.screenId);
        // Errors in the key handler are logged with a KeyException prefix.
        for (String line : Main.logBuffer)
        {
            assertFalse(line, line != null && line.startsWith("KeyException"));
        }
        // The main loop stops with the MIDlet, so this press waits for no frame.
        GameCanvas.instance.keyPressed(FIRE);
        waitFor("shutdown", () -> Main.ms_Main == null);
        assertNotNull(Main.readRecord("SYS"));
    }
}
