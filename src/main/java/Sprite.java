import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A sprite's frames come from the images <name>0.png, <name>1.png, ... of the jar
public final class Sprite {
// The image data read last; the loading screen lets it go once a batch is loaded
public static byte[] resourceData;
public int currentFrame;
public Image[] frames = new Image[0];
public boolean loaded;

public static void load(int id) {
  Sprite sprite = BaseCanvas.sprites[id];
  Vector images = new Vector();
  byte[] data;
  // Frames are read from index 0 up to the first missing number, so a gap ends the list.
  while ((data = GameMidlet.loadResource(BaseCanvas.spriteNames[id] + images.size() + ".png")) != null) {
    resourceData = data;
    images.addElement(Image.createImage(resourceData, 0, resourceData.length));
  }
  // With no frames at all the sprite gets one blank frame, so drawing never meets an empty array.
  if (images.size() == 0) images.addElement(GameMidlet.missingImage);
  sprite.frames = new Image[images.size()];
  images.copyInto(sprite.frames);
  sprite.loaded = true;
}

public void unload() {
  frames = new Image[0];
  loaded = false;
}

public Image getFrameImage(int frame) {
  // An out-of-range frame draws blank instead of throwing. After unload every frame is out of
  // range.
  if (frame < 0 || frame >= frames.length) return GameMidlet.missingImage;
  return frames[frame];
}

public int getFrameWidth(int frame) {
  return getFrameImage(frame).getWidth();
}

public int getFrameHeight(int frame) {
  return getFrameImage(frame).getHeight();
}

public void draw(Graphics graphics, int x, int y, int anchor, int transform, int frame) {
  Image image = getFrameImage(frame);
  graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
}
}
