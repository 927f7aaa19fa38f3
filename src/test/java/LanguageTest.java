/*
 * Both tests share one MIDlet, started in the static block. The first test chooses the seventh
 * language row and checks strings from its sections. The second loads section 2 of language 3
 * straight away, to reach a string longer than 127 characters.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LanguageTest extends MidletHarness
{
    static
    {
        start("game.jad");
    }

    @Test
    public void choosingARowLoadsThatLanguage()
    {
        waitForScreen(1);
        // The last language's sections lie furthest into the pack.
        choose(6);
        pressTo(FIRE, 2);
        assertEquals(6, GameFlow.selectedLanguage);
        assertEquals("Som desligado", Main.strings[44]);
        assertEquals("Jogar", Main.strings[63]);
        assertEquals("Mais jogos", Main.strings[69]);
    }

    @Test
    public void longStringsUseTwoByteLengths()
    {
        // Waits for the start-up language load to finish, so it cannot replace strings 88 and 89
        // after this load.
        waitFor("the first language load", () -> GameFlow.screenId > 0 && GameFlow.stateTicks > 0);
        Main.loadLanguageSection(3, 2, new short[][] { { 0, (short) Main.sectionSizes[2] } });
        assertTrue(Main.strings[88].length() > 127);
        assertTrue(Main.strings[88].startsWith("Willkommen!") && Main.strings[88].endsWith("zurück."));
        // The string after the long one is read in step.
        assertEquals("MENÜS", Main.strings[89]);
    }
}
