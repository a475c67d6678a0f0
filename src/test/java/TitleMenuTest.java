/*
 * Tests on the one emulated game in Phone, run in name order so that state carries from one test
 * to the next. Hints and settings saved by earlier tests are read back by g after a restart, and f
 * quits the MIDlet just before that. Most tests start from Phone.menu, press a digit or soft key
 * and check the box's hintId and the saved record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

// The jobs of the title menu, in the order a player meets them in one run of the game
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest {
  @Test
  public void a_welcomeHintAndRecordLineWalkIn() throws Exception {
    GameCanvas game = Phone.start();
    Phone.waitFor(60, () -> game.state == 2 && game.introScroll >= 220-GameCanvas.storyTop-7-5);
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitFor(30, () -> game.state == -2 && Phone.boxOpen());
    assertEquals(0, game.hintId);
    // flyingLetters counts the letters without spaces: 12 for this line.
    assertEquals("press P to play".replace(" ", "").length(), game.flyingLetters);
    Phone.closeBox();
    // Closing the welcome box saves hints[0] as 1 at once.
    assertEquals(1, Phone.record("mgcinchvillehints", 18)[0]);
  }

  @Test
  public void b_aboutShowsTheVersion() throws Exception {
    GameCanvas game = Phone.menu();
    Phone.press('1');
    Phone.waitFor(5, Phone::boxOpen);
    // The about box has hintId -1; the version check reads the MIDlet-Version property.
    assertEquals(-1, game.hintId);
    assertEquals("1.0.0", GameMidlet.instance.getAppProperty("MIDlet-Version"));
    Phone.closeBox();
  }

  @Test
  public void c_musicKeyIsSaved() throws Exception {
    GameCanvas game = Phone.menu();
    Phone.press('8');
    assertEquals(0, game.settings[2]);
    assertEquals(0, Phone.record("mgcinchvillesettings", 18)[2]);
  }

  @Test
  public void d_magicWordTurnsCheatsOnThenUnlocksEveryGift() throws Exception {
    GameCanvas game = Phone.menu();
    Phone.type("*##*");
    assertTrue(game.cheatsOn);
    // The first magic word turns cheats on, sets settings[17] to backgrounds[1].length and sets
    // settings[14] to -1.
    assertEquals(GameCanvas.backgrounds[1].length, game.settings[17]);
    assertEquals(-1, game.settings[14]);
    Phone.closeBox();

    // Back on the menu the presents hint shows, and saves the gifts
    Phone.type("*##*");
    Phone.waitFor(10, Phone::boxOpen);
    assertEquals(11, game.hintId);
    int[] saved = Phone.record("mgcinchvillesettings", 18);
    // The gifts sit at settings 6, 8, 10, 12 and 14, and all five are saved as 0.
    for (int gift = 6; gift <= 14; gift += 2) assertEquals(0, saved[gift]);
  }

  @Test
  public void e_playThenContinueOrStartAgain() throws Exception {
    GameCanvas game = Phone.menu();
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitFor(30, () -> game.state == -1);
    assertEquals(1, game.level);

    // Won with the magic word's key 2, the next level starts from the summary
    Phone.press('2');
    // The summary (state 3) counts only once its message box exists.
    Phone.waitFor(20, () -> game.state == 3 && game.levelWon && game.messageBox != 0);
    Phone.closeBox();
    Phone.waitFor(30, () -> game.state == -1);
    assertEquals(2, game.level);

    leaveThroughPause(game);
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitFor(5, Phone::boxOpen);
    // Play from the menu now asks first with hint 17: the left soft key continues at level 2, the
    // right one starts over at level 1.
    assertEquals(17, game.hintId);
    Phone.press(Phone.LEFT_SOFT);
    // Either state is accepted, since a level start passes through 6 before -1 and the wait may
    // catch either.
    Phone.waitFor(30, () -> game.state == 6 || game.state == -1);
    assertEquals(2, game.level);

    leaveThroughPause(game);
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitFor(5, Phone::boxOpen);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitFor(30, () -> game.state == 6 || game.state == -1);
    assertEquals(1, game.level);
    leaveThroughPause(game);
  }

  /**
   * From a running level, right soft pauses, and a second right soft leaves to the menu, where
   * paused is cleared again.
   */
  private static void leaveThroughPause(GameCanvas game) throws Exception {
    Phone.waitFor(30, () -> game.state == -1);
    if (game.messageBox != 0) Phone.closeBox();
    Phone.press(Phone.RIGHT_SOFT);
    assertTrue(GameCanvas.paused);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitFor(30, () -> game.state == -2 && !GameCanvas.paused);
  }

  @Test
  public void f_quitAsksFirst() throws Exception {
    GameCanvas game = Phone.menu();
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitFor(5, Phone::boxOpen);
    // Quit asks first with hint 16: right soft answers no, left soft yes.
    assertEquals(16, game.hintId);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitFor(5, () -> game.messageBox == 0);

    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitFor(5, Phone::boxOpen);
    Phone.press(Phone.LEFT_SOFT);
    // After the yes, the emulator's current MIDlet changes, quitting is set and sounds[0] has
    // stopped.
    Phone.waitFor(5, () -> MIDletBridge.getCurrentMIDlet() != GameMidlet.instance);
    assertTrue(game.quitting);
    assertFalse(game.sounds[0].playing);
  }

  @Test
  public void g_settingsAndHintsAreReadAtTheNextStart() throws Exception {
    GameCanvas game = Phone.restart();
    Phone.waitFor(30, () -> game.state == 2);
    // settings[0] was 1 at the first start and reads 2 now; the music setting, the gifts and the
    // first hint come back as saved.
    assertEquals(2, game.settings[0]);
    assertEquals(0, game.settings[2]);
    assertEquals(1, game.settings[16]);
    assertEquals(0, game.settings[14]);
    assertEquals(1, game.hints[0]);
    assertEquals(0, game.hints[2]);

    // From the second start on the intro can be left at once
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitFor(30, () -> game.state == -2);
  }
}
