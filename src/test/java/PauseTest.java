/*
 * Pauses through hideNotify. On the splash, showNotify resumes at once. In a level the pause
 * holds: playMillis stays still, the painted frame is dimmed, FIRE is ignored, and only the right
 * soft key resumes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest extends MidletHarness
{
    @Test
    public void pauseDimsTheLevelAndKeepsItsTimeStillUntilResumed() throws Exception
    {
        start("game.jad");
        // On the splash the game resumes at once.
        GameCanvas.instance.hideNotify();
        waitFor("pause", () -> Main.ms_bPause);
        GameCanvas.instance.showNotify();
        assertFalse(Main.ms_bPause);

        toMainMenu();
        openFromMainMenu(4);
        press(FIRE);
        waitForLevel();
        waitFor("play time", () -> PlayMode.playMillis > 0);
        int background = paintedPixel(2, 2);
        GameCanvas.instance.hideNotify();
        waitFor("pause", () -> Main.ms_bPause);
        GameCanvas.instance.showNotify();
        long pausedAt = PlayMode.playMillis;
        Thread.sleep(1500);
        assertTrue(Main.ms_bPause);
        assertEquals(pausedAt, PlayMode.playMillis);
        int dimmed = paintedPixel(2, 2);
        // Compares the low byte (blue), which the dimmed frame must bring below half of its level
        // before the pause.
        assertTrue(Integer.toHexString(background) + " dimmed to " + Integer.toHexString(dimmed),
                dimmed != 0 && (dimmed & 0xFF) < (background & 0xFF) / 2);

        press(FIRE);
        assertTrue(Main.ms_bPause);
        press(RIGHT_SOFT);
        assertFalse(Main.ms_bPause);
        waitFor("play time after the pause", () -> PlayMode.playMillis > pausedAt + 200);
        // Time counts again from the resume, so less than a second is added, not the 1.5 s spent
        // paused.
        assertTrue(PlayMode.playMillis < pausedAt + 1000);
    }
}
