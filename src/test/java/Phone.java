import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

// Runs the game in MicroEmulator, headless, once per JVM, and presses its keys
final class Phone {
  static final int LEFT_SOFT = -6;
  static final int RIGHT_SOFT = -7;

  static GameCanvas game;

  static GameCanvas start() throws Exception {
    if (game == null) {
      Headless.main(new String[]{"--usesystemclassloader", "--quiet",
          "--propertiesjad", "target/classes/META-INF/MANIFEST.MF", "GameMidlet"});
      waitFor(60, () -> GameMidlet.instance != null && GameMidlet.instance.canvas != null);
      game = GameMidlet.instance.canvas;
    }
    return game;
  }

  interface Condition {
    boolean holds();
  }

  static void waitFor(int seconds, Condition condition) throws Exception {
    long end = System.currentTimeMillis() + seconds * 1000L;
    while (!condition.holds()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("still waiting after " + seconds + " s");
      Thread.sleep(20);
    }
  }

  // A press and release between two frames, then a few frames for the game to answer
  static void press(int keyCode) throws Exception {
    game.keyPressed(keyCode);
    game.keyReleased(keyCode);
    Thread.sleep(300);
  }

  static int[] record(String name, int length) throws Exception {
    RecordStore store = RecordStore.openRecordStore(name, false);
    java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(1)));
    int[] values = new int[length];
    for (int i = 0; i < length; ++i) values[i] = in.readInt();
    store.closeRecordStore();
    return values;
  }
}
