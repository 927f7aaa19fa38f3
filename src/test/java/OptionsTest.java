/*
 * Tests the options screen (6) with one MIDlet shared by all three tests. openOptions first
 * returns to the main menu if a previous test left another screen open, so the tests do not depend
 * on their order. The tests cover the sound row, the vibration row and the language row. The
 * vibration row appears only when vibration is supported. The language row goes to screen 1 and
 * comes back to 6 with the new strings.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest extends MidletHarness
{
    static
    {
        start("game.jad");
        toMainMenu();
    }

    static void openOptions()
    {
        if (GameFlow.screenId != 3)
        {
            pressTo(RIGHT_SOFT, 3);
        }
        openFromMainMenu(6);
    }

    @Test
    public void soundRowSwitchesTheMusicAndTheSettingsAreStored()
    {
        openOptions();
        // Opening options has already stored the settings in the SYS record.
        assertNotNull(Main.readRecord("SYS"));
        assertEquals(1, ReelMenu.selectedIndices[0]);
        press(LEFT);
        assertFalse(SoundManager.enabled);
        press(RIGHT);
        assertTrue(SoundManager.enabled);
        assertEquals(3, MidiPlayer.currentTrack);
        pressTo(RIGHT_SOFT, 3);
    }

    @Test
    public void vibrationRowIsOfferedOnlyByAVibratingDevice()
    {
        openOptions();
        assertEquals(2, ReelMenu.itemCount);
        pressTo(RIGHT_SOFT, 3);
        // Set before opening, so the screen is built with the extra row. The finally block clears
        // it so later tests see two rows again.
        GameCanvas.vibrationSupported = true;
        try
        {
            openFromMainMenu(6);
            assertEquals(3, ReelMenu.itemCount);
            choose(1);
            press(LEFT);
            assertFalse(GameCanvas.vibrateEnabled);
            press(RIGHT);
            assertTrue(GameCanvas.vibrateEnabled);
            pressTo(RIGHT_SOFT, 3);
        }
        finally
        {
            GameCanvas.vibrationSupported = false;
        }
    }

    @Test
    public void languageRowComesBackWithTheNewText()
    {
        openOptions();
        choose(ReelMenu.itemCount - 1);
        pressTo(FIRE, 1);
        choose(3);
        pressTo(FIRE, 6);
        assertEquals("Optionen", Main.strings[65]);
        assertEquals("Ton an", Main.strings[43]);
        assertEquals("Mehr Spiele", Main.strings[69]);
        assertTrue(Main.strings[111].startsWith("Hol dir mehr Spiele"));
        pressTo(RIGHT_SOFT, 3);
    }
}
