/*
 * With a JAD that has no address, gmgMode stays 0 and the main menu has six entries, not the seven
 * of game.jad.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GmgMissingUrlTest extends MidletHarness
{
    @Test
    public void aMissingAddressTakesTheEntryOutOfTheMenu()
    {
        start("src/test/resources/gmg-missing-url.jad");
        toMainMenu();
        assertEquals(0, Main.gmgMode);
        assertEquals(6, ReelMenu.itemCount);
    }
}
