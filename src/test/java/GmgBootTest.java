import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GmgBootTest extends MidletHarness
{
    @Test
    public void bootLocationShowsBeforeTheMainMenu()
    {
        start("src/test/resources/gmg-boot.jad");
        waitForScreen(1);
        pressTo(FIRE, 2);
        // Screen 10, the boot location, comes between the sound question and the main menu.
        pressTo(FIRE, 10);
        pressTo(FIRE, 3);
        // The main menu has no entry of its own for it.
        assertEquals(6, ReelMenu.itemCount);
    }
}
