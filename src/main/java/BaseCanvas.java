/*
 * Base for the game's canvas. It holds the shared sprite and image tables, a key state array that
 * the key callbacks fill and a fixed-point sine table. It can also keep an int array in a record
 * store and read it back. initCanvas must run before sin or cos, since it builds the table they
 * read.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public abstract class BaseCanvas extends Canvas {
public static String[] spriteNames;
public static Sprite[] sprites;
public TiledImage[] images = new TiledImage[4];
public int state;
public int frame;
public int frameDelay;
public int pressedLevel;
public int heldLevel;
public int[] keys = new int[20];
public Graphics currentGraphics;

// sin of 256 steps a turn, scaled by 4096
private int[] sines;

protected void initCanvas() {
  frameDelay = 50;
  frame = 0;
  sines = new int[256];
  for (int i = 0; i < 256; ++i) {
    // Math.floor(x+0.5) rounds to the nearest int: sines[64] = 4096, sines[32] = floor(2896.3+0.5)
    // = 2896, and sines[192] = -4096.
    sines[i] = (int) Math.floor(Math.sin(i*Math.PI/128)*4096+0.5);
  }
}

protected int sin(int angle) {
  // & 255 wraps any int into the table, negatives too: sin(-64) reads sines[192].
  return sines[angle & 255];
}

protected int cos(int angle) {
  // + binds before &, so this reads (angle+64) & 255, a quarter turn ahead: cos(0) = sines[64] =
  // 4096.
  return sines[angle+64 & 255];
}

// Index in keys[] of a key code
private int keySlot(int keyCode) {
  switch (keyCode) {
    case -6: return 4; // left soft key
    case -7: return 6; // right soft key
    case KEY_STAR: return 7;
    case KEY_POUND: return 8;
  }
  // Digits are matched before getGameAction, so a digit that the device also maps to a game action
  // still lands in slots 9 to 18; KEY_NUM5 gives 14.
  if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) return 9+keyCode-KEY_NUM0;
  switch (getGameAction(keyCode)) {
    case UP: return 0;
    case DOWN: return 1;
    case RIGHT: return 2;
    case LEFT: return 3;
    case FIRE: return 5;
  }
  return 19;
}

public void keyPressed(int keyCode) {
  // Sets bits 1 and 2. keyReleased clears only bit 2, so after a quick press and release the slot
  // still reads 1, while a held key reads 3.
  keys[keySlot(keyCode)] |= 3;
}

public void keyReleased(int keyCode) {
  keys[keySlot(keyCode)] &= ~2;
}

// Keeps the values in a record store of their own
protected void saveRecord(String name, int[] values) {
  try {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    for (int i = 0; i < values.length; ++i) out.writeInt(values[i]);
    byte[] data = bytes.toByteArray();

    RecordStore store = RecordStore.openRecordStore(name, true);
    // The first save adds record 1 to a new store and later saves overwrite it. Each int takes
    // four bytes. Any exception is swallowed and the values go unsaved.
    if (store.getNumRecords() == 0) store.addRecord(data, 0, data.length);
    else store.setRecord(1, data, 0, data.length);
    store.closeRecordStore();
  } catch (Exception e) {
  }
}

// Reads the values back; without a record store they keep what they hold
protected void loadRecord(String name, int[] values) {
  try {
    RecordStore store = RecordStore.openRecordStore(name, false);
    try {
      // If the record holds fewer ints than values.length, readInt throws at its end: earlier
      // slots keep what was read and later ones keep their old values. The finally still closes
      // the store.
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
      for (int i = 0; i < values.length; ++i) values[i] = in.readInt();
    } finally {
      store.closeRecordStore();
    }
  } catch (Exception e) {
  }
}
}
