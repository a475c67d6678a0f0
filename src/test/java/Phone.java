import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

// Runs the game in MicroEmulator, headless, once per JVM, and presses its keys
final class Phone {
  static final int LEFT_SOFT = -6;
  static final int RIGHT_SOFT = -7;
  static final int UP = -1;
  static final int DOWN = -2;

  static GameCanvas game;

  static GameCanvas start() throws Exception {
    if (game == null) {
      // The system class loader lets the test read the same static fields the game sets.
      Headless.main(new String[]{"--usesystemclassloader", "--quiet",
          "--propertiesjad", "target/classes/META-INF/MANIFEST.MF", "GameMidlet"});
      // startApp sets instance before it makes the canvas, so both are waited for.
      waitFor(60, () -> GameMidlet.instance != null && GameMidlet.instance.canvas != null);
      game = GameMidlet.instance.canvas;
    }
    return game;
  }

  // The next start of the game, as the MIDlet makes it; the statics are as a new start has them
  static GameCanvas restart() {
    // Statics outlive a GameCanvas, so they are reset as a fresh JVM would have them.
    GameCanvas.paused = false;
    GameCanvas.hidden = false;
    game = new GameCanvas();
    new Thread(game).start();
    return game;
  }

  // The title menu after the intro, with no message box open
  static GameCanvas menu() throws Exception {
    start();
    // Either the menu is already up, or the intro has scrolled far enough for the left soft key to
    // leave it.
    waitFor(60, () -> game.state == -2 || game.state == 2 && game.introScroll >= 220-GameCanvas.storyTop-7-5);
    if (game.state == 2) press(LEFT_SOFT);
    // Waits until the menu has run at least frameDelay frames past titleFrame.
    waitFor(30, () -> game.state == -2 && !game.titleIntro && game.frame > game.titleFrame+game.frameDelay);
    if (game.messageBox != 0) closeBox();
    return game;
  }

  interface Condition {
    boolean holds() throws Exception;
  }

  static void waitFor(int seconds, Condition condition) throws Exception {
    long end = System.currentTimeMillis() + seconds * 1000L;
    while (!condition.holds()) {
      // An AssertionError makes JUnit report a timeout as a failure.
      if (System.currentTimeMillis() > end) throw new AssertionError("still waiting after " + seconds + " s");
      Thread.sleep(10);
    }
  }

  // Open, and its text drawn: a frame is drawn every one or two updates
  static boolean boxOpen() {
    // objMode 0 is open. boxSteps is the opening run; two more updates make sure at least one
    // frame has drawn the text.
    return game.messageBox != 0 && game.objMode[game.messageBox] == 0 && game.objTimer[game.messageBox] > game.boxSteps+2;
  }

  // Waits for the message box to open fully and closes it with the left soft key
  static void closeBox() throws Exception {
    waitFor(10, Phone::boxOpen);
    press(LEFT_SOFT);
    waitFor(10, () -> game.messageBox == 0);
  }

  // A press and release between two frames, then a few frames for the game to answer
  static void press(int keyCode) throws Exception {
    // Both calls land between two frames; the press still counts because release clears only the 2
    // bit of its slot.
    game.keyPressed(keyCode);
    game.keyReleased(keyCode);
    Thread.sleep(250);
  }

  static void type(String keys) throws Exception {
    // Characters are used as key codes: in MIDP, KEY_NUM0 is '0' (48), KEY_STAR '*' and KEY_POUND
    // '#'.
    for (int i = 0; i < keys.length(); ++i) press(keys.charAt(i));
  }

  static int[] record(String name, int length) throws Exception {
    RecordStore store = RecordStore.openRecordStore(name, false);
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
    int[] values = new int[length];
    // Throws if the store or record 1 is missing, or the record is shorter than length ints.
    for (int i = 0; i < length; ++i) values[i] = in.readInt();
    store.closeRecordStore();
    return values;
  }
}
