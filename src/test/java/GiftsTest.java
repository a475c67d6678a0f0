/*
 * JUnit tests of the title menu's extra entries. They run in name order on the one emulated game
 * in Phone, each leaving it where the next expects it. Each test but the last opens an entry with
 * its digit key from the menu, checks what the game shows and returns through backToMenu. The
 * first test also unlocks the gifts through menuWithGifts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The gifts of the title menu, unlocked with the magic word entered twice
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GiftsTest {
  /**
   * Types the magic word only while settings[14] is negative. It types the first *##* and closes
   * its box, then types the second and waits for the box with hint 11 before closing it.
   */
  private static GameCanvas menuWithGifts() throws Exception {
    GameCanvas game = Phone.menu();
    if (game.settings[14] < 0) {
      Phone.type("*##*");
      Phone.closeBox();
      Phone.type("*##*");
      Phone.waitFor(10, () -> Phone.boxOpen() && game.hintId == 11);
      Phone.closeBox();
    }
    return game;
  }

  /**
   * The right soft key leaves the entry; state -2 is the title menu.
   */
  private static void backToMenu(GameCanvas game) throws Exception {
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitFor(30, () -> game.state == -2);
  }

  @Test
  public void a_storyPagesThroughItsText() throws Exception {
    GameCanvas game = menuWithGifts();
    Phone.press('2');
    Phone.waitFor(10, () -> game.state == 4 && Phone.boxOpen());
    assertEquals(0, game.settings[15]);
    assertTrue(game.lineCount > game.visibleLines);
    // One DOWN moves a whole page: with 5 visible lines, firstLine goes from 0 to 5, and UP brings
    // it back to 0.
    int page = game.visibleLines;
    Phone.press(Phone.DOWN);
    assertEquals(page, game.firstLine);
    Phone.press(Phone.UP);
    assertEquals(0, game.firstLine);
    // The left soft key does not leave the story; state stays 4.
    Phone.press(Phone.LEFT_SOFT);
    assertEquals(4, game.state);
    backToMenu(game);
  }

  /**
   * Counts type-2 objects of one kind. Letters a to z are kinds 0 to 25, so 'b' is 1; the tests
   * also count kinds 26, -1 and -2.
   */
  private static int particles(GameCanvas game, int shape) {
    int count = 0;
    for (int id = 0; id < GameCanvas.objectCount; ++id) {
      if (game.objType[id] == 2 && game.objKind[id] == shape) ++count;
    }
    return count;
  }

  @Test
  public void b_fireworksBurstInTheTypedLetters() throws Exception {
    GameCanvas game = Phone.game;
    Phone.press('7');
    Phone.waitFor(10, () -> game.state == 5);

    // Two taps of 2 give b, taken after a pause; a villager carries it in, and its rocket bursts in its shape
    Phone.type("22");
    Phone.waitFor(5, () -> game.nameText.equals("b"));
    // The burst is complete once as many particles of kind 1 exist as shapeSizes gives for b.
    Phone.waitFor(30, () -> particles(game, 'b'-'a') == GameCanvas.shapeSizes['b'-'a']);
    // Key 1 adds a question mark.
    Phone.press('1');
    Phone.waitFor(5, () -> game.nameText.equals("b?"));
    // After key 0, letterQueue holds only the ?, and its burst uses kind 26.
    Phone.press('0');
    Phone.waitFor(5, () -> game.letterQueue.equals("?"));
    Phone.waitFor(10, () -> particles(game, 26) > 0);

    // The star key removes the last letter.
    Phone.press('*');
    assertEquals("b", game.nameText);
    Phone.press('3');
    Phone.waitFor(5, () -> game.nameText.equals("bd"));
    // Holding # for a second clears the whole text. The key is pressed and released by hand, since
    // Phone.press releases at once.
    game.keyPressed('#');
    Thread.sleep(1000);
    game.keyReleased('#');
    assertEquals("", game.nameText);

    Phone.press(Phone.LEFT_SOFT);
    Phone.waitFor(5, () -> particles(game, -2) > 0);
    Phone.waitFor(10, () -> particles(game, -1) > 0);

    // Multi-tap spells g, r, e, e, t, s. The pause ends the first e, so the next 33 starts a new
    // letter. The word turns greetsMode on, and flyingLetters then matches the 17 letters of the
    // string below.
    Phone.type("4777");
    Phone.type("33");
    Thread.sleep(800);
    Phone.type("33");
    Phone.type("87777");
    Phone.waitFor(5, () -> game.greetsMode);
    assertEquals("emberfoxquillnova".length(), game.flyingLetters);
    backToMenu(game);
  }

  @Test
  public void c_creditsScrollUpToTheirTop() throws Exception {
    GameCanvas game = Phone.game;
    Phone.press('4');
    Phone.waitFor(30, () -> game.state == 1);
    int rootY = game.rootY;
    Phone.press(Phone.DOWN);
    assertTrue(game.rootY <= rootY-10);

    // After DOWN the credits drift back until the top node sits at y 20. UP then lifts rootY, and
    // they settle at 20 again.
    Phone.waitFor(60, () -> game.nodeY[game.creditsTopNode] == 20);
    rootY = game.rootY;
    Phone.press(Phone.UP);
    assertTrue(game.rootY > rootY);
    Phone.waitFor(10, () -> game.nodeY[game.creditsTopNode] == 20);
    backToMenu(game);
  }

  @Test
  public void d_randomLevelKeepsBestScoreAndGifts() throws Exception {
    GameCanvas game = Phone.game;
    int best = game.settings[4];
    Phone.press('3');
    Phone.waitFor(30, () -> game.state == -1);
    assertTrue(game.randomMode);
    // A random level draws each side's depth from 1 to 5.
    assertTrue(game.leftDepth >= 1 && game.leftDepth <= 5 && game.rightDepth >= 1 && game.rightDepth <= 5);

    // A random level starts without score: the machine has no bubble to fire
    Phone.waitFor(180, () -> {
      // Closes other boxes and leaves finished levels (state 3) once frame passes endDelay, until
      // the box with hint 4 shows.
      if (Phone.boxOpen() && game.hintId != 4) Phone.closeBox();
      if (game.state == 3 && game.frame > game.endDelay) Phone.press(Phone.LEFT_SOFT);
      return Phone.boxOpen() && game.hintId == 4;
    });
    Phone.closeBox();
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitFor(5, Phone::boxOpen);
    assertEquals(13, game.hintId);
    Phone.closeBox();

    // With cheats on, key 2 wins at once. The summary's first line is texts[27], and neither the
    // best score settings[4] nor pendingGift changes.
    Phone.press('2');
    Phone.waitFor(10, () -> game.state == 3 && Phone.boxOpen());
    assertEquals(GameCanvas.texts[27], game.lines[0]);
    assertEquals(best, game.settings[4]);
    assertEquals(-1, game.pendingGift);
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitFor(30, () -> game.state == -1);
    assertTrue(game.randomMode);
    // Right soft pauses; backToMenu's right soft then leaves the level.
    Phone.press(Phone.RIGHT_SOFT);
    backToMenu(game);
  }

  @Test
  public void e_instantPlayStartsTheNextStartInLevelOne() throws Exception {
    GameCanvas game = Phone.game;
    Phone.press('6');
    assertEquals(1, game.settings[8]);
    Phone.waitFor(5, Phone::boxOpen);
    assertEquals(15, game.hintId);
    Phone.closeBox();
    Phone.press('6');
    // Each further press of 6 toggles settings[8] and saves it at once: first 0, then 1.
    assertEquals(0, Phone.record("mgcinchvillesettings", 18)[8]);
    Phone.press('6');
    assertEquals(1, Phone.record("mgcinchvillesettings", 18)[8]);

    GameCanvas next = Phone.restart();
    // A one-element array, since the lambda can't assign a local. It records whether state 2, the
    // intro, is ever seen.
    boolean[] intro = {false};
    Phone.waitFor(30, () -> {
      intro[0] |= next.state == 2;
      return next.state == -1;
    });
    assertFalse(intro[0]);
    // With settings[8] at 1, the next start skips the intro and goes straight to level 1, outside
    // random mode.
    assertEquals(1, next.level);
    assertFalse(next.randomMode);
  }
}
