/*
 * The sound question (screen 2) plays no track until answered. DOWN then FIRE turns sound on and
 * reaches the main menu with track 0. RIGHT and LEFT move the slider one entry each.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundQuestionTest extends MidletHarness
{
    @Test
    public void soundOnLeadsToTheMenuAndItsMusic()
    {
        start("game.jad");
        waitForScreen(1);
        pressTo(FIRE, 2);
        assertEquals(-1, MidiPlayer.currentTrack);
        press(DOWN);
        pressTo(FIRE, 3);
        assertTrue(SoundManager.enabled);
        assertEquals(0, MidiPlayer.currentTrack);
        press(RIGHT);
        assertEquals(1, ReelMenu.cursor);
        waitFor("slider", () -> !ReelMenu.scrolling);
        press(LEFT);
        assertEquals(0, ReelMenu.cursor);
        pressTo(FIRE, 4);
    }
}
