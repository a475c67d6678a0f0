import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Playing levels, in the order a player meets the jobs in one run of the game
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
  // The keys of switchKeys' slots: the left side's, then the right side's
  private static final String SWITCH_KEYS = "147*8369#0";

  private static GameCanvas startLevel() throws Exception {
    GameCanvas game = Phone.menu();
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitFor(30, () -> game.state == -1);
    return game;
  }

  @Test
  public void a_levelStartsAndTheKeysFlipTheirSwitches() throws Exception {
    GameCanvas game = Phone.menu();
    Phone.press(Phone.LEFT_SOFT);
    // State 6 starts the level; level 1 is one deep on each side.
    Phone.waitFor(30, () -> game.state == 6);
    assertEquals(1, game.leftDepth);
    assertEquals(1, game.rightDepth);
    Phone.waitFor(30, () -> game.state == -1);
    // The town is fully revealed at 220.
    assertEquals(220, game.revealHeight);

    Phone.waitFor(10, Phone::boxOpen);
    assertEquals(2, game.hintId);
    Phone.closeBox();

    int left = game.switchKeys[0][0];
    // Slot 0 is key 1 and slot 5 is key 3, as in SWITCH_KEYS.
    int right = game.switchKeys[5][0];
    int before = game.nodeSwitch[left];
    Phone.press('1');
    // A switch is 0 or 1, and a press flips it.
    assertEquals(1-before, game.nodeSwitch[left]);
    // A held key selects its switch, and release sets the selection back to 0.
    game.keyPressed('3');
    Thread.sleep(300);
    assertEquals(right, game.selectedSwitch);
    game.keyReleased('3');
    Thread.sleep(300);
    assertEquals(0, game.selectedSwitch);

    // Key 5 brings hint 14.
    Phone.press('5');
    Phone.waitFor(5, Phone::boxOpen);
    assertEquals(14, game.hintId);
    Phone.closeBox();

    // Villagers walk in and climb down the root string
    Phone.waitFor(30, () -> {
      for (int id = 0; id < GameCanvas.objectCount; ++id) {
        // Villagers are objType 1; objLink is the node they hang on.
        if (game.objType[id] == 1 && game.objLink[id] == game.rootNode) return true;
      }
      return false;
    });
  }

  @Test
  public void b_pauseKeysAndResume() throws Exception {
    GameCanvas game = Phone.game;
    Phone.press(Phone.RIGHT_SOFT);
    // The right soft key pauses; while paused, frames stop and the star and pound keys change
    // nothing.
    assertTrue(GameCanvas.paused);
    int frame = game.frame;
    Phone.press('*');
    Phone.press('#');
    assertEquals(frame, game.frame);
    // The values here were saved by tests run earlier in the same JVM.
    int[] saved = Phone.record("mgcinchvillesettings", 18);
    assertEquals(0, saved[2]);
    assertEquals(0, saved[16]);
    Phone.press(Phone.LEFT_SOFT);
    assertFalse(GameCanvas.paused);

    // hideNotify pauses by itself, and the right soft key then leaves to the menu.
    game.hideNotify();
    Phone.waitFor(5, () -> GameCanvas.paused);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitFor(30, () -> game.state == -2);
    assertFalse(game.canContinue);
  }

  @Test
  public void c_aTiltCostsALifeAndTheLastOneEndsTheLevel() throws Exception {
    GameCanvas game = startLevel();
    // No tolerance: the first villager that sits tilts the town
    game.tolerance = 0;
    // A level starts with 3 lives, so 2 means exactly one tilt.
    Phone.waitFor(60, () -> game.lives == 2);
    assertTrue(game.alarmTimer > 0);
    boolean locked = false;
    // A tilt locks at least one node.
    for (int i = 0; i < GameCanvas.nodeCount; ++i) locked |= game.nodeLocked[i] > 0;
    assertTrue(locked);
    Phone.waitFor(10, Phone::boxOpen);
    assertEquals(12, game.hintId);
    Phone.closeBox();

    // The town stands again once its sides are near even; then a tilt costs the last life
    game.tolerance = game.villagerCount;
    Phone.waitFor(10, () -> !game.tilted);
    game.lives = 1;
    game.tolerance = 0;
    Phone.waitFor(60, () -> game.state == 3);
    assertFalse(game.levelWon);
    assertEquals(0, game.lives);
    // The summary ignores keys until endDelay frames have passed.
    Phone.waitFor(5, () -> game.frame > game.endDelay);
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitFor(30, () -> game.state == -1);
    // A lost level starts again at level 1 with 3 lives.
    assertEquals(1, game.level);
    assertEquals(3, game.lives);
  }

  @Test
  public void d_theLevelIsWonWhenEveryVillagerSits() throws Exception {
    GameCanvas game = Phone.game;
    // Point each switch away from a full cottage, as a player would
    Phone.waitFor(180, () -> {
      if (Phone.boxOpen()) Phone.closeBox();
      for (int slot = 0; slot < 10 && game.state == -1; ++slot) {
        int node = game.switchKeys[slot][0];
        int next = game.nodeSwitch[node] == 0 ? game.nodeRight[node] : game.nodeLeft[node];
        int other = game.nodeSwitch[node] == 0 ? game.nodeLeft[node] : game.nodeRight[node];
        // Node 0 is skipped. A key is pressed only when its switch leads into a full cottage and
        // the other way does not.
        if (node != 0 && full(game, next) && !full(game, other)) Phone.press(SWITCH_KEYS.charAt(slot));
      }
      return game.state != -1;
    });
    assertTrue(game.levelWon);
    assertEquals(game.villagerCount, game.seatedCount);

    Phone.waitFor(10, Phone::boxOpen);
    assertTrue(game.newScore > 0);
    // The new score becomes the best one, both in memory and in the record store.
    assertEquals(game.newScore, game.settings[4]);
    int[] saved = Phone.record("mgcinchvillesettings", 18);
    assertEquals(game.newScore, saved[4]);
    assertEquals(0, saved[14]);

    // The story is the gift of stage 1
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitFor(5, () -> Phone.boxOpen() && game.hintId == 6);
    int score = game.newScore;
    // Score and bonus lives carry into the next level.
    int lives = game.lives+game.bonusLives;
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitFor(30, () -> game.state == 6);
    assertEquals(2, game.level);
    assertEquals(score, game.score);
    assertEquals(lives, game.lives);

    // Level 2 has a tolerance of 2: it blinks in
    Phone.waitFor(30, () -> game.state == -1);
    assertTrue(game.rangeBlink > 0);
    Phone.waitFor(10, () -> game.rangeBlink == 0);
    assertEquals(2, game.tolerance);
  }

  private static boolean full(GameCanvas game, int node) {
    // Cottages are nodeType 2, full once their weight reaches their capacity.
    return game.nodeType[node] == 2 && game.nodeWeight[node] >= game.nodeCapacity[node];
  }

  @Test
  public void e_darwinComesWithTheMachineAndBubblesCatchHim() throws Exception {
    GameCanvas game = Phone.game;
    int[] before = {0};
    Phone.waitFor(120, () -> {
      if (Phone.boxOpen() && game.hintId != 4) Phone.closeBox();
      // Darwin comes with the third villager that falls, not before it; more may fall while the machine rises
      int dropped = game.droppedCount;
      // Keeps the drop count as it was while Darwin was still absent.
      if (game.darwin == 0) before[0] = dropped;
      return game.darwin != 0 && Phone.boxOpen() && game.hintId == 4;
    });
    assertTrue(before[0] < 3 && game.droppedCount >= 3);
    assertNotEquals(0, game.machine);
    Phone.closeBox();

    // Each bubble costs score; shot straight up while darwin climbs down the root string, one catches him
    int score = game.score;
    int[] shots = {0};
    boolean[] counted = {false};
    Phone.waitFor(120, () -> {
      if (Phone.boxOpen()) Phone.closeBox();
      int darwin = game.darwin;
      // A villager that falls while darwin is on screen is counted as well
      if (darwin != 0 && game.droppedCount > 3) counted[0] = true;
      // 64 is a quarter turn in BaseCanvas's 256-step angles.
      if (darwin != 0 && game.objMode[darwin] == 1 && game.objLink[darwin] == game.rootNode
          && game.aimAngle >= 62 && game.aimAngle <= 64) {
        Phone.press(Phone.LEFT_SOFT);
        ++shots[0];
      }
      return game.rescuedCount == 1;
    });
    // Each bubble costs 20.
    assertEquals(score-20*shots[0], game.score);
    assertTrue(counted[0]);
    Phone.waitFor(30, () -> game.darwin == 0 && game.machine == 0);
  }

  @Test
  public void f_withCheatsKeyTwoWinsTheLevel() throws Exception {
    GameCanvas game = Phone.game;
    Phone.waitFor(10, () -> game.state == -1);
    Phone.press('2');
    // Without cheats, key 2 does nothing.
    assertEquals(-1, game.state);

    Phone.press(Phone.RIGHT_SOFT);
    // The first press pauses and the second leaves to the menu.
    Phone.press(Phone.RIGHT_SOFT);
    Phone.menu();
    Phone.type("*##*");
    Phone.closeBox();
    // Continued from level 11, as from a run that got that far: level 2's town, mirrored
    game.level = 11;
    Phone.press(Phone.LEFT_SOFT);
    // The continue box; the left soft key continues from game.level.
    Phone.waitFor(5, Phone::boxOpen);
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitFor(30, () -> game.state == -1);
    assertEquals(2, game.leftDepth);
    assertEquals(1, game.rightDepth);
    Phone.press('2');
    Phone.waitFor(5, () -> game.state == 3 && game.levelWon);
  }
}
