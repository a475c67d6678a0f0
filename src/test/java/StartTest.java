/*
 * Checks the first start in the shared emulator. The intro (state 2) comes up and settings[0] is
 * saved as 1. The soft keys pause and resume, and once the text has scrolled in, the left soft key
 * reaches the title menu with rootY -75 and 16 villagers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
  @Test
  public void startsThroughTheIntroIntoTheTitleMenu() throws Exception {
    GameCanvas game = Phone.start();
    Phone.waitFor(30, () -> game.state == 2);
    assertEquals(1, Phone.record("mgcinchvillesettings", 18)[0]);

    Phone.press(Phone.RIGHT_SOFT);
    assertTrue(GameCanvas.paused);
    Phone.press(Phone.LEFT_SOFT);
    assertFalse(GameCanvas.paused);

    // On the first start the left soft key waits for the intro text to scroll in
    Phone.waitFor(60, () -> game.sounds[1].playing && game.introScroll >= 220-GameCanvas.storyTop-7-5);
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitFor(30, () -> game.state == -2 && !game.titleIntro);
    assertEquals(-75, game.rootY);
    assertEquals(16, game.villagerCount);
    assertEquals(1, game.keyLabels[game.switchKeys[2][1]]);
  }
}
