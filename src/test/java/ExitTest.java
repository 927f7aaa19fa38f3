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
        Main.clearRecord("SYS");
        openFromMainMenu(9);
        pressTo(FIRE, 3);
        openFromMainMenu(9);
        press(UP);
        pressTo(FIRE, 17);
        // The main loop stops with the MIDlet, so this press waits for no frame.
        GameCanvas.instance.keyPressed(FIRE);
        waitFor("shutdown", () -> Main.ms_Main == null);
        assertNotNull(Main.readRecord("SYS"));
    }
}
