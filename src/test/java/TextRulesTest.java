import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * No MIDlet here: only the static text helpers run.
 */
public class TextRulesTest
{
    @Test
    public void convertUnicodeTurnsEscapesIntoCharacters()
    {
        assertEquals("Café über", Main.convertUnicode("Caf\\u00e9 \\u00fcber"));
        // An escape cut short by the end of the text stays as it is.
        assertEquals("end \\u00e", Main.convertUnicode("end \\u00e"));
    }

    @Test
    public void wrapTextBreaksAtTheLastSpaceThatFits()
    {
        // Text widths need the sprites set up first.
        SpriteLoader.initSprites();
        Main.strings[140] = "aaaa bbbb cccc dddd";
        int word = SpriteLoader.textWidth(1, "aaaa ");
        // Room for two words: the line breaks after the second.
        int lines = SpriteLoader.wrapText(new short[] { 140 }, word * 2 + 1, 1);
        assertEquals(2, lines);
        assertArrayEquals(new String[] { "aaaa bbbb ", "cccc dddd" }, new String[] { SpriteLoader.wrappedLines[0], SpriteLoader.wrappedLines[1] });
    }
}
