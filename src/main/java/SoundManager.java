/**
 * Routes music requests to the MidiPlayer that Main.ms_Main holds: playSong passes a song index on
 * unless enabled is false, and stopSong stops what is playing.
 */
public final class SoundManager
{
  public static MidiPlayer midi = Main.ms_Main.mediaplayer;

  public static final String[] songPaths =
  {
    "/tangomenu.mid",      // 0
    "/tangogameover.mid",   // 1
    "/destroy.mid",    // 2
    "/throw.mid", // 3
    "/tangodj.mid", // 4
    "/tangowin.mid", // 5
    "/tangoupgrade.mid" // 6
  };
  public static final int songCount = songPaths.length;
  public static boolean enabled = true;
  public static boolean busy = false;

  public static void playSong(byte num)
  {
    if (!enabled)
    {
      return;
    }
    midi.play(num);
  }

  public static void stopSong()
  {
    midi.stop();
  }
}
