/*
 * On screen 10 with the slideshow JAD, LEFT holds at picture 0 and three RIGHT presses stop at 2,
 * so the three pictures do not wrap. FIRE opens the chosen address, and the game returns to screen
 * 10.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GmgSlideshowTest extends MidletHarness
{
    @Test
    public void slideshowStepsThroughThePicturesAndOpensTheChosenOne()
    {
        start("src/test/resources/gmg-slideshow.jad");
        toMainMenu();
        openFromMainMenu(10);
        press(LEFT);
        assertEquals(0, GameFlow.optionRow);
        press(RIGHT);
        press(RIGHT);
        press(RIGHT);
        assertEquals(2, GameFlow.optionRow);
        // The third picture, /GMG/img3.png.
        assertEquals(0xAA7755, paintedPixel(88, 110));
        press(FIRE);
        waitFor("the return from the address", () -> GameFlow.prevScreenId == 99 && GameFlow.screenId == 10);
        pressTo(RIGHT_SOFT, 3);
    }
}
