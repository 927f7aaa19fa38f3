import static org.junit.Assert.fail;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Drives the real MIDlet in MicroEmulator's headless host. Each test class runs in a JVM of its
 * own (Surefire reuseForks=false), since a MIDlet starts once per JVM.
 */
public abstract class MidletHarness
{
    /**
     * Negative key codes, passed straight to keyPressed.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, RIGHT_SOFT = -7;

    public interface Condition
    {
        boolean holds();
    }

    /** Starts the MIDlet with a JAD of src/test/resources, or the project's own. */
    public static void start(String jad)
    {
        // The system class loader lets the tests read the MIDlet's own static fields.
        Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", jad, "Main" });
        // Returns once the canvas exists and the first mode is ready.
        waitFor("MIDlet started", () -> GameCanvas.instance != null && Main.modeReady);
    }

    public static void waitFor(String what, Condition condition)
    {
        // Fails after 30 seconds instead of hanging, and reports the screen and mode.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds())
        {
            if (System.currentTimeMillis() > end)
            {
                fail("timed out waiting for " + what + " (screen " + GameFlow.screenId + ", mode " + Main.currentModeId + ")");
            }
            try
            {
                // Polls every 20 ms; an interrupt just polls again.
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    /** Waits until the screen has been entered and has run one tick. */
    public static void waitForScreen(final int screen)
    {
        // A matching nextScreenId and one tick mean the switch has finished, not just been
        // requested.
        waitFor("screen " + screen, () -> Main.currentModeId == 1 && Main.modeReady && GameFlow.screenId == screen && GameFlow.nextScreenId == screen && GameFlow.stateTicks > 0);
    }

    public static void waitForLevel()
    {
        waitFor("a level", () -> Main.currentModeId == 2 && Main.modeReady);
    }

    /** Presses and releases a key, then lets the main loop run a full frame, as a player would. */
    public static void press(int key)
    {
        // Read before the press, so only frames after it count.
        final int frame = Main.ms_iFrame;
        GameCanvas.instance.keyPressed(key);
        GameCanvas.instance.keyReleased(key);
        if (!Main.ms_bPause)
        {
            // Two frames past the start ensure a whole frame ran after the key; while paused no
            // frames come, so it does not wait.
            waitFor("a frame", () -> Main.ms_iFrame > frame + 1);
        }
    }

    /** Presses a key that leads to another screen and waits for it. */
    public static void pressTo(int key, int screen)
    {
        press(key);
        waitForScreen(screen);
    }

    /** From the splash: the first language row, then sound on, to the main menu. */
    public static void toMainMenu()
    {
        waitForScreen(1);
        pressTo(FIRE, 2);
        // Down selects sound on.
        press(DOWN);
        pressTo(FIRE, 3);
    }

    /** Moves a reel menu's cursor down to the row. */
    public static void choose(int row)
    {
        while (ReelMenu.cursor != row)
        {
            press(DOWN);
        }
    }

    /** Turns the main menu's slider to the entry leading to the screen, and opens it. */
    public static void openFromMainMenu(int screen)
    {
        // currentTexts maps the cursor to a screen; right turns until the wanted one is under it.
        while (GameFlow.currentTexts[ReelMenu.cursor] != screen)
        {
            press(RIGHT);
            // Each turn animates, and the next press waits for it to settle.
            waitFor("slider", () -> !ReelMenu.scrolling);
        }
        pressTo(FIRE, screen);
    }

    /** Paints one frame as the display would and returns the RGB of a pixel of it. */
    public static int paintedPixel(int x, int y)
    {
        // 176 x 220 is the canvas size the tests assume.
        Image frame = Image.createImage(176, 220);
        GameCanvas.instance.paint(frame.getGraphics());
        int[] rgb = new int[1];
        frame.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is dropped so results compare with 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }
}
