/*
 * With the static JAD, screen 10 draws the promotion picture. The pixels at y 21 and y 19 fall on
 * either side of its top edge, and FIRE keeps the screen at 10.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GmgStaticTest extends MidletHarness
{
    @Test
    public void staticTypeShowsThePromotionPictureCentred()
    {
        start("src/test/resources/gmg-static.jad");
        toMainMenu();
        openFromMainMenu(10);
        assertTrue(Main.hasGmgImage);
        // /GMG/imgt.png (176 x 180) spans y 20 to 199.
        assertEquals(0x7755AA, paintedPixel(5, 21));
        assertEquals(0x7878FF, paintedPixel(5, 19));
        press(FIRE);
        assertEquals(10, GameFlow.screenId);
        pressTo(RIGHT_SOFT, 3);
    }
}
