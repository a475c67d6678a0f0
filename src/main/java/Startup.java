import javax.microedition.lcdui.Image;

// Prepares what loading needs: the blank image that stands for missing art and a Sprite in every slot
public final class Startup {
public Startup() {
  // Zero pixels with alpha kept make an 8x8 fully transparent image.
  GameMidlet.missingImage = Image.createRGBImage(new int[8*8], 8, 8, true);

  // spriteNames must already be filled; its length fixes the number of slots.
  BaseCanvas.sprites = new Sprite[BaseCanvas.spriteNames.length];
  for (int i = 0; i < BaseCanvas.sprites.length; ++i) {
    BaseCanvas.sprites[i] = new Sprite();
  }
}
}
