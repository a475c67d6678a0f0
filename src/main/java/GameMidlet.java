/*
 * A MIDlet that makes one GameCanvas, runs it on its own thread and shows it. pauseApp and
 * destroyApp only raise flags on GameCanvas, and loadResource reads a jar file whole into a byte
 * array.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {
public static GameMidlet instance;
public static Image missingImage;
public GameCanvas canvas;

protected void startApp() {
  instance = this;
  // startApp runs again on resume, so the canvas and its thread are made only the first time.
  if (canvas == null) {
    canvas = new GameCanvas();
    new Thread(canvas).start();
  }
  Display.getDisplay(this).setCurrent(canvas);
}

protected void pauseApp() {
  GameCanvas.hidden = true;
}

protected void destroyApp(boolean unconditional) {
  canvas.quitting = true;
}

// Reads a resource of the jar, or null when there is none
public static byte[] loadResource(String name) {
  try {
    InputStream in = GameMidlet.class.getResourceAsStream("/" + name);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[1024];
    int count;
    while ((count = in.read(buffer)) > 0) out.write(buffer, 0, count);
    in.close();
    return out.toByteArray();
  } catch (Exception e) {
    // getResourceAsStream gives null for a missing file; reading it then throws, and null is
    // returned.
    return null;
  }
}
}
