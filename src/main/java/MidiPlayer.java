/*
 * Plays MIDI music held in memory. The constructor reads every track resource into byte arrays up
 * front, and play builds a Player from the chosen array, sets its volume and starts it. Only one
 * Player is kept at a time. currentTrack records which song it holds, so asking again for the same
 * song calls start on the existing player instead of rebuilding it. All state is static and shared
 * by every instance.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer
{
  private static VolumeControl volumeControl;
  
  public static ByteArrayInputStream midiStream = null;

  public static Player player = null;

  public static String[] midiPaths;
  public static byte[][] midiData;

  /**
   * VolumeControl levels on its 0 to 100 scale, picked by volumeIndex; the default index selects
   * the last and loudest entry.
   */
  public static final int[] volumeLevels =
  {
    0x00, 0x1E, 0x3C, 0x5A
  };

  public static boolean enabled = true;

  public static int volumeIndex = volumeLevels.length - 1;

  /**
   * -1 means no song is loaded.
   */
  public static int currentTrack = -1;

  public MidiPlayer()
  {
  }

  /**
   * trackLengths[i] is the byte count read for midiPaths[i], so it needs at least as many entries
   * as there are paths.
   */
  public MidiPlayer(String[] midiPaths, int[] trackLengths) throws Exception
  {
    MidiPlayer.midiPaths = midiPaths;
    midiData = new byte[MidiPlayer.midiPaths.length][];

    for (byte trackIndex = 0; trackIndex < midiData.length; trackIndex++)
    {
      midiData[trackIndex] = readResource(MidiPlayer.midiPaths[trackIndex], trackLengths[trackIndex]);
    }
  }

  public final static void play(int song)
  {
    if (!enabled)
    {
      return;
    }

    if (currentTrack != song)
    {
      try
      {
        // The old player is stopped if running and then closed before a new one is built.
        if (player != null)
        {
          if (player.getState() == Player.STARTED)
          {
            try
            {
              player.stop();
            }
            catch (Exception err1)
            {
            }
          }
          player.close();
          player = null;
        }

        midiStream = new ByteArrayInputStream(midiData[song]);

        try
        {
          player = Manager.createPlayer(midiStream, "audio/midi");
          player.realize();
          
          midiStream = null;
        }
        catch (Exception e)
        {
          System.out.println("e==" + e);
          e.printStackTrace();
        }

        // Song 0 loops without end (loop count -1); other songs play once.
        if (song == 0)
        {
          player.setLoopCount(-1);
        }
      }
      catch (Exception ex)
      {
      }
    }

    if (player != null)
    {
      // Volume is applied on every call, so a new volumeIndex takes effect at the next play.
      volumeControl = (VolumeControl)((Controllable) player).getControl("VolumeControl");

      if (volumeControl != null)
      {
        volumeControl.setLevel(volumeLevels[volumeIndex]);
      }
    }

    try
    {
      player.start();
    }
    catch (Exception err3)
    {
    }

    // Without a player nothing plays, so the next request for this song loads it again.
    currentTrack = (player != null) ? song : -1;
  }

  public final static void stop()
  {
    if (null == player)
    {
      return;
    }

    // Only a started player is closed; a realized player that is not running is kept, and
    // currentTrack stays unchanged.
    if (Player.STARTED == player.getState())
    {
      player.close();
      player = null;
      
      currentTrack = -1;
    }
  }

  private byte[] readResource(String path, int midiLength) throws Exception
  {
    // If the resource is shorter than midiLength, the remaining bytes stay zero.
    byte[] data = new byte[midiLength];
    InputStream is = this.getClass().getResourceAsStream(path);
    try
    {
      // A single read call can return fewer bytes than asked for, so reading goes on until
      // midiLength bytes are in or the stream ends.
      int total = 0;
      int count;
      while (total < midiLength && (count = is.read(data, total, midiLength - total)) > 0)
      {
        total += count;
      }
    }
    finally
    {
      is.close();
    }
    return data;
  }
}
