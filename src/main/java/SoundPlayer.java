/*
 * Wraps one MMAPI Player made from a jar resource: MIDI for names ending in .mid, AMR otherwise.
 * When loading fails the player is null, and play and stop then only set the playing flag, so a
 * silent sound is handled like a real one.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// One sound of the jar; without its file it stays silent
public final class SoundPlayer {
public boolean looping;
public boolean playing;
private Player player;

public void load(String name) {
  // Releases any previous player first, so one SoundPlayer can be reloaded.
  close();
  try {
    byte[] data = GameMidlet.loadResource(name);
    player = Manager.createPlayer(new ByteArrayInputStream(data), name.endsWith(".mid") ? "audio/midi" : "audio/amr");
    player.realize();
  } catch (Exception e) {
    player = null;
  }
}

public void play() {
  playing = true;
  if (player == null) return;
  try {
    // A loop count of -1 repeats until stop.
    player.setLoopCount(looping ? -1 : 1);
    player.start();
  } catch (Exception e) {
  }
}

public void stop() {
  playing = false;
  if (player == null) return;
  try {
    player.stop();
  } catch (Exception e) {
  }
}

public void close() {
  playing = false;
  if (player != null) player.close();
  player = null;
}

public void setVolume(int level) {
  if (player == null) return;
  VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
  if (control != null) control.setLevel(level);
}

public static void vibrate(int duration) {
  // Needs GameMidlet.instance, which startApp sets.
  Display.getDisplay(GameMidlet.instance).vibrate(duration);
}
}
