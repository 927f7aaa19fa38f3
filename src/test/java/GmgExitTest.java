/*
 * Chooses Yes on the exit screen (9). After the exit message (17), screen 10 shows before the
 * MIDlet shuts down.
 */
import org.junit.Test;

public class GmgExitTest extends MidletHarness
{
    @Test
    public void exitLocationShowsAfterTheExitMessage()
    {
        start("src/test/resources/gmg-exit.jad");
        toMainMenu();
        openFromMainMenu(9);
        press(UP);
        pressTo(FIRE, 17);
        pressTo(FIRE, 10);
        GameCanvas.instance.keyPressed(FIRE);
        waitFor("shutdown", () -> Main.ms_Main == null);
    }
}
