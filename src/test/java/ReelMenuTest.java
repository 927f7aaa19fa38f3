import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ReelMenuTest extends MidletHarness
{
    @Test
    public void aReelLeavesOutNullRowsAndAnimatesAwayFrom110()
    {
        start("game.jad");
        // While the splash shows, which draws no reel of its own.
        Graphics graphics = Image.createImage(176, 220).getGraphics();
        Main.strings[1] = "one";
        // The null row has to be skipped, not rendered.
        ReelMenu.setup(new short[][] { { 1 }, null }, 88, 121, 0, 0);
        ReelMenu.render(graphics);
        // A menu wholly above y = 110 collapses, slides out and comes back in.
        ReelMenu.setup(new short[][] { { 1 }, { 1 } }, 88, 40, 0, 0);
        ReelMenu.render(graphics);
        ReelMenu.close();
        // Capped at 100 frames, so an animation that never ends fails the assert instead of
        // hanging.
        for (int frame = 0; frame < 100 && (ReelMenu.collapsing || ReelMenu.expanding); frame++)
        {
            ReelMenu.render(graphics);
        }
        assertFalse(ReelMenu.collapsing || ReelMenu.expanding);
        // Once the animation ends, bottomY is the menu's top plus its height.
        assertEquals(ReelMenu.menuY + ReelMenu.menuHeight, ReelMenu.bottomY);
    }
}
