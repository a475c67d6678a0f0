/*
 * Holds an image read from the jar, or the shared missingImage when reading fails, and optionally
 * a table of {x, y, w, h} rectangles. slice makes a second TiledImage over the same Image with
 * such a table. draw then paints one rectangle; without a table it paints the whole image and
 * ignores tile.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// An image of the jar (<name>.png), drawn whole or by its tiles {x, y, w, h}
public final class TiledImage {
public Image image;
private int[][] tiles;

public static TiledImage load(String name) {
  TiledImage tiled = new TiledImage();
  try {
    byte[] data = GameMidlet.loadResource(name + ".png");
    tiled.image = Image.createImage(data, 0, data.length);
  } catch (Exception e) {
    tiled.image = GameMidlet.missingImage;
  }
  return tiled;
}

public static TiledImage slice(TiledImage source, int[][] tiles) {
  TiledImage tiled = new TiledImage();
  tiled.image = source.image;
  tiled.tiles = tiles;
  return tiled;
}

public void draw(Graphics graphics, int x, int y, int anchor, int tile) {
  if (tiles == null) {
    graphics.drawImage(image, x, y, anchor);
    return;
  }
  int[] t = tiles[tile];
  graphics.drawRegion(image, t[0], t[1], t[2], t[3], 0, x, y, anchor);
}

public int getWidth() {
  return image.getWidth();
}

public int getHeight() {
  return image.getHeight();
}

public int getTileWidth(int tile) {
  // Only for sliced images: after load, tiles is null.
  return tiles[tile][2];
}

public int getTileHeight(int tile) {
  return tiles[tile][3];
}
}
