/*
 * Runs a balancing game on a 176×220 screen. run() loops update, paint and a frameDelay sleep, and
 * an integer state picks the update, input and draw routines: -3 splash, -2 title menu, -1 play, 1
 * credits, 2 intro, 3 level end, 4 story, 5 fireworks, 6 level-start reveal, 7 demo, 8 sprite
 * loading. changeState checks that the target's sprites are loaded, and startState then rebuilds
 * everything while paint is held off: buildTree fills the parallel node tables with branches and
 * blocks, and initObjects fills the parallel object tables with walkers. Each tick updateObjects
 * moves walkers down strings and along branches into blocks, adding weight up the tree, and
 * updateBalance turns that weight into tilt; too large a difference between the two sides costs a
 * life and drops walkers. All text goes through wrapText into shared line buffers and paging
 * fields, and in play the static scene is kept in an offscreen image that is rebuilt only when
 * dirty is set.
 */
import com.nokia.mid.ui.DirectUtils;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state lives in public fields shared by the methods below. Objects and tree nodes are
 * parallel int arrays indexed by slot. Node slot 0 is never allocated and serves as the null link.
 * messageBox, machine and darwin hold an object slot, or 0 for none, which is why the allocation
 * loops start their search at slot 1.
 */
public final class GameCanvas extends BaseCanvas implements Runnable {
/**
 * In play, startState multiplies speeds 0–17 by this factor and divides speeds 18–21 by it, with a
 * minimum of 1. With 2, a walk speed of 1 becomes 2 and a release interval of 10 becomes 5.
 */
public static int speedFactor = 2;
/**
 * Top y of the intro story text. The static block leaves it at 0, and the intro's skip threshold
 * 220-storyTop-7-5 depends on it.
 */
public static int storyTop;
/**
 * For each cottage type 0–5, the x/y offset of the fill gauge from the block's top-left corner,
 * used by drawTree.
 */
public static final int[][] gaugeOffsets;
/**
 * Frame sequences for menu items, stepped every 4 game frames through (frame>>2) modulo the
 * length. lockedFrames shows frame 0 for 16 frames, then frame 1 for 8.
 */
public static final int[] lockedFrames;
public static final int[] helpFrames;
public static final int[] townFrames;
/**
 * Sprite ids loaded by loadResources(1). The intro and story screens draw sprite 43, which is in
 * this set.
 */
public int[] storySprites = {43, 42, 7, 8, 2, 5, 40, 44};
/**
 * Sprite sets each state needs. changeState counts the entries not yet loaded and, if there are
 * any, detours through state 8, which loads one id per update before startState runs.
 */
public int[] menuSprites = {41, 36, 20, 8, 7, 6, 16, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 37, 3, 4, 15, 22, 2, 5, 42};
public int[] gameSprites = {9, 19, 11, 14, 6, 16, 10, 13, 17, 18, 3, 4, 15, 22, 12, 2, 5, 42, 7, 8, 39, 40};
public int[] creditsSprites = {18, 6, 7, 8};
public static final String[] texts;
/**
 * Slot i is loaded into sounds[i]. Slot 0 is the looping game track at volume 50, slot 1 the intro
 * track (loaded in step 4), slot 2 plays when a level is won and slot 3 when the last life is
 * lost.
 */
public String[] musicFiles = {"ingame.mid", "intro.amr", "", ""};
public static final String[][] backgrounds;
/**
 * For each of the 6 wheel phases, {x1, y1, x2, y2} offsets. Table 0 gives the top point and table
 * 1 the short bottom segment. drawWheelLine multiplies the x offsets by the direction, so the
 * right wall mirrors the left.
 */
public static final int[][][] wheelLines;
/**
 * First gauge frame for each cottage type. Type b owns b+2 frames, for 0 to b+1 occupants, so type
 * 2 uses frames 5–8 and a full type 2 cottage shows frame 5+3=8.
 */
public static final int[] gaugeFrameStarts;
/**
 * Sizes of the object and node tables. Every table allocation, every free-slot search and every
 * fallback slot (count-1) uses these two values.
 */
public static int objectCount;
public static int nodeCount;
/**
 * Maps hint ids to texts indexes. Ids 6–10 announce unlocked gifts and are used as pendingGift
 * values. Id 16 is the quit question and id 17 the continue question; these two are the only boxes
 * answered with two soft keys.
 */
public static final int[] hintTexts;
/**
 * Entry i is the text shown by credit block 100+i. buildTree stores the first line and line count
 * of that text in creditLines[i].
 */
public static final int[] creditTexts;
/**
 * blockSprites[k] is the sprite drawn for menu block k+6, reassigned and re-framed by
 * updateBlockSprites. blockHighlights[k] is 1 while that item should blink as new.
 */
public Sprite[] blockSprites = new Sprite[10];
public int[] blockHighlights = new int[10];
public Random random = new Random(System.currentTimeMillis());
/**
 * Rows of {node, keyLabels index}. In play, rows 0–4 follow the left branch chain and rows 5–9 the
 * right one, and a node of 0 means the row has no key. In the menu the rows point at item blocks
 * instead of branches.
 */
public int[][] switchKeys;
/**
 * For each credit block, {first line in lines[], line count}, filled by buildTree in the credits
 * state.
 */
public int[][] creditLines;
/**
 * Indexed by the second column of switchKeys. Each value is the frame of sprite 16 drawn under
 * that switch or menu item.
 */
public char[] keyLabels = {1, 4, 7, 10, 8, 3, 6, 9, 11, 0, 5, 8, 1, 2, 3, 6, 4, 7};
/**
 * Letters cycled by each keypad group during fireworks name entry. keyGroup selects the row and
 * keyIndex the letter, wrapping at the row's length.
 */
public static final char[][] keypadLetters;
/**
 * Vertical shift for each of the 32 one-pixel rows drawn just below the reveal edge on the
 * level-start screen. The values rise from -16 to 10, which bends the edge.
 */
public static final int[] waveOffsets;
public static final int[] defaultSpeeds;

// Object tables
public int[] objType;
public int[] objKind;
public int[] objMode;
public int[] objExtra;
public int[] objFrame;
public int[] objTimer;
public int[] objLink;
public int[] objX;
public int[] objY;
public int[] objW;
public int[] objH;
public int[] objDx;
public int[] objDy;
public int[] objParam;
public int[] objLayer;

// Tree node tables
public int[] nodeType;
public int[] nodeBlock;
public int[] nodeParent;
public int[] nodeLeft;
public int[] nodeRight;
public int[] nodeX;
public int[] nodeY;
public int[] nodeWeight;
public int[] nodeCapacity;
public int[] nodeHeight;
public int[] nodeHalfWidth;
public int[] nodeSwitch;
public int[] nodeSpareA;
public int[] nodeSpareB;
public int[] nodeAngle;
public int[] nodeAngleSpeed;
public int[] nodeLocked;
public int[] nodeSide;
public int[] nodeSin;
public int[] nodeCos;

public int[] settings;
public int[] hints;
public int[] speeds;
public int level;
public int score;
public int catchPercent;
public int rescuePercent;
public int catchBonus;
public int rescueBonus;
public int extraBonus;
public int totalBonus;
public int newScore;
public int bonusLives;
public int lives;
public int maxLives;
public int droppedCount;
public int rescuedCount;
public int darwinCount;
public int leftFilled;
public int rightFilled;
public int leftCapacity;
public int rightCapacity;
public int lastBlock;
public int creditsTopNode;
public int flyingLetters;
public int messageBox;
public int machine;
public int aimAngle;
public int darwin;
public int selectedSwitch;
public int rootNode;
public int blockNodeCount;
public int branchNodeCount;
public int leftDepth;
public int rightDepth;
public int leftWall;
public int rightWall;
public int topY;
public int groundY;
public int villagerCount;
public int seatedCount;
public int cachedRender;
public int titleFrame;
public int lastAngle;
public int tolerance;
public int nextTolerance;
public int rootBalanceFactor;
public int animFrame;
public int revealHeight;
public int leftChoice;
public int rightChoice;
public int alarmTimer;
public int introScroll;
public int demoIndex;
public int nextState;
public int rangeBlink;
public int bubbleSide;
public int hintId;
public int pendingGift;
public int branchHalfWidth;
public int branchHeight;
public int blockHeight;
public int tiltCooldown;
public int dropsPerDarwin;
public int blockTypes;
public int boxTop;
public int boxStartX;
public int boxStartY;
public int boxX;
public int boxY;
public int boxWidth;
public int boxHeight;
public int boxSteps;
public int introX;
public int introY;
public int rootX;
public int rootY;
public int leftBounceFrame;
public int rightBounceFrame;
public int dropFrame;
public int weightUnit;
public int endDelay;
public int keyGroup;
public int keyIndex;
public long waitUntil;
public long keyTimeout;
public boolean composing;
public boolean levelWon;
public boolean levelOver;
public boolean canContinue;
public boolean dirty;
public boolean loading;
public boolean titleIntro;
public boolean quitting;
public boolean cheatsOn;
public static boolean paused;
public static boolean hidden;
public boolean newRecord;
public boolean tilted;
public boolean randomMode;
public int splashColor;
public boolean greetsMode;
public int[] pendingSprites;
public int missingCount;
public int loadedCount;
public int targetState;
public Image offscreen;
public Graphics offscreenGraphics;
public int halfFrame;
public int tick;
public String nameText;
public String letterQueue;
public String scoreText;
public String cheatInput;
public TiledImage font;
public SoundPlayer[] sounds = new SoundPlayer[4];
public int visibleLines;
public int charHeight = 8;
public int charWidth = 8;
public int firstLine;
public int lineCount;
public int savedFirstLine;
public int savedLineCount;
public int wrappedHeight;
public String[] lines = new String[100];
public String[] pauseLines = new String[5];
public boolean showFps;
public long fps;
public int debugLeft;
public int updateCount;
public int debugRight;
public int renderCount;
public int depthBudget;
public static final String fontChars = " abcdefghijklmnopqrstuvwxyz0123456789.,:!?'()>CPT";
public static final byte[] shapePoints;
public static final short[] shapeSizes;
private static final int[] fireworkColors;
public static final int[] sineTable;

static {
  storyTop = 35;
  gaugeOffsets = new int[][]{{2, 2}, {2, 2}, {2, 2}, {2, 2}, {2, 2}, {2, 2}};
  lockedFrames = new int[]{0, 0, 0, 0, 1, 1};
  helpFrames = new int[]{0, 0, 0, 0, 1, 1, 2, 2, 1, 1};
  townFrames = new int[]{0, 1, 2, 1};
  storyTop = 0;
  texts = new String[]{"?",
      "",
      "", "?",
      "the story of inchville:\n\nthe inchvilles are born inside big purple flowers. they never sleep.\nwhen they are young, they would play all day long and when they grow up, they would build new cottages for the next generation.\nthey lived happily in small cottages on the ground.\nbut then came the heavy rains, so the inchvilles decided to build a town high above the ground, where they will be safe for the future.\nand build a town they did, on the biggest branch of the old black googol tree.\nbut little did they know that deep inside this tree lives a dark creature called darwin.\nhis dark color makes him blend in with the tree and if he's not moving, one would think it's just an ordinary small tree branch.\ndarwin likes to sleep all day long and doesn't like company.\nbut what gets him really angry is when someone disturbs his nap.",
      "inchvilleT \nsample \nstudio\nC2006", "game\ncredits:", "managing\ndirector:",
      "jordan\nexample\n(jex)", "project\nmanager:", "casey\nplaceholder\n(cap)", "design\nand\ncode:",
      "robin\nsample\n(rsa)", "graphics:", "taylor\ndemo\n(tde)", "sound:",
      "", "special\nthanks:", "",
      "",
      "loading..",
      "",
      "ouch!\ndon't let either side of the town get too heavy else you lose one:\n\u251b\nif you lose all of them, the game is over!",
      "",
      "mate, the key you just pressed is totally useless in this game.\n\non this level you need only these keys:\n\n\u250f and \u2511",
      "\u252a\nyou have new presents. why not open them now?", "stage \u251e\nclear!", "random stage clear!",
      "the magic word is:",
      "",
      "\u250c\nyou activated\ninstant play.\n\nnext time the game will start automatically.", "?",
      "", "perfect!", "record:", "paused", "level \u251e\npaused",
      "press P to play", "", "perfect game bonus:\n\u251b", "",
      "long before the moon was round, there was a town called inchville, hanging seven feet above the ground.\nbuilt by the inchvilles, who were just one inch tall, on a branch of the googol tree, the oldest tree of all.\nwell, in a nutshell, that's the plot.\nbut remember: it still exists, i kid you not!",
      "congratulations!\nyou've acquired:\n\n\u2500 > \u2509\nthe story of inchville",
      "congratulations!\nyou've acquired:\n\n\u2502 > \u250a\nfireworks show",
      "congratulations!\nyou've acquired:\n\n\u2503 > \u250b\ngame credits",
      "congratulations!\nyou've acquired:\n\n\u2504 > \u250d\nrandom level feature",
      "congratulations!\nyou've acquired:\n\n\u2501 > \u250c\ninstant play feature", "type something..",
      "new record!", "narrator:", "", "tester:", "",
      "game over", "game over\nlevel \u251e", "", "", "", "",
      "new score: \u2527", "do you really want to return to the real world?",
      "would you like to continue from\nlevel \u251e?", "continue", "new", "yes", ""};
  backgrounds = new String[][]{{"", "", "", "", "", "", "", "", "",
      ""}, {"", "", "", "", "", ""}, {"intro00"}, {"demobg00", "demobg01"}};
  wheelLines = new int[][][]{{{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}},
      {{0, 0, 0, 8}, {1, 0, 1, 8}, {2, 0, 2, 8}, {1, 0, 1, 8}, {0, 0, 0, 8}, {-1, 0, -1, 8}}};
  gaugeFrameStarts = new int[]{0, 2, 5, 9, 14, 20};
  objectCount = 300;
  nodeCount = 100;
  hintTexts = new int[]{2, 0, 21, 0, 23, 0, 42, 43, 46, 44, 45, 25, 22, 29, 24, 30, 60, 61};
  creditTexts = new int[]{7, 9, 11, 13, 15, 17, 8, 10, 12, 14, 16, 18, 19, 6, 5, 49, 50, 51, 52};
  keypadLetters = new char[][]{{'?'}, {'?'}, {'a', 'b', 'c'}, {'d', 'e', 'f'}, {'g', 'h', 'i'}, {'j', 'k', 'l'},
      {'m', 'n', 'o'}, {'p', 'q', 'r', 's'}, {'t', 'u', 'v'}, {'w', 'x', 'y', 'z'}};
  waveOffsets = new int[]{-16, -10, -8, -7, -5, -4, -4, -3, -2, -2, -1, -1, -1, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 2, 2, 3, 4, 4,
      5, 7, 8, 10};
  defaultSpeeds = new int[]{0, 1, 1, 8, 8, 2, 1, 1, 2, 2, 1, 1, 3, 512, 32, 2, 2, 2, 10, 4, 20, 40};
  BaseCanvas.spriteNames = new String[]{"", "splashs/splash", "villien", "", "", "thinkbub", "switch", "soft", "curl", "gui",
      "block", "clover", "machine", "win", "digit", "darwin", "key", "hatch", "wheel", "range", "overlay",
      "rumble", "bubble", "town", "help", "sound", "giftstory", "giftinstant", "giftfireworks", "giftcredits",
      "giftrandom", "story", "instant", "fireworks", "credits", "random", "title", "new", "demo", "gameover",
      "paused", "menubg", "arrow", "intro", "hourglass"};
  shapePoints = new byte[]{
      -2, 6, 0, 6, 2, 6, -4, 4, 4, 4, -4, 2, 4, 2, -4, 0, -2, 0, 0, 0, 2, 0, 4, 0, -4, -2, 4, -2, -4, -4, 4, -4, -4, -6, 4, -6, // a
      -4, 6, -2, 6, 0, 6, 2, 6, -4, 4, 4, 4, -4, 2, 4, 2, -4, 0, -2, 0, 0, 0, 2, 0, -4, -2, 4, -2, -4, -4, 4, -4, -4, -6, -2, -6, 0, -6, 2, -6, // b
      -2, 6, 0, 6, 2, 6, -4, 4, 4, 4, -4, 2, -4, 0, -4, -2, -4, -4, 4, -4, -2, -6, 0, -6, 2, -6, // c
      -4, 6, -2, 6, 0, 6, 2, 6, -4, 4, 4, 4, -4, 2, 4, 2, -4, 0, 4, 0, -4, -2, 4, -2, -4, -4, 4, -4, -4, -6, -2, -6, 0, -6, 2, -6, // d
      -4, 6, -2, 6, 0, 6, 2, 6, 4, 6, -4, 4, -4, 2, -4, 0, -2, 0, 0, 0, 2, 0, -4, -2, -4, -4, -4, -6, -2, -6, 0, -6, 2, -6, 4, -6, // e
      -4, 6, -2, 6, 0, 6, 2, 6, 4, 6, -4, 4, -4, 2, -4, 0, -2, 0, 0, 0, 2, 0, -4, -2, -4, -4, -4, -6, // f
      -2, 6, 0, 6, 2, 6, -4, 4, 4, 4, -4, 2, -4, 0, 0, 0, 2, 0, 4, 0, -4, -2, 4, -2, -4, -4, 4, -4, -2, -6, 0, -6, 2, -6, // g
      -4, 6, 4, 6, -4, 4, 4, 4, -4, 2, 4, 2, -4, 0, -2, 0, 0, 0, 2, 0, 4, 0, -4, -2, 4, -2, -4, -4, 4, -4, -4, -6, 4, -6, // h
      -2, 6, 0, 6, 2, 6, 0, 4, 0, 2, 0, 0, 0, -2, 0, -4, -2, -6, 0, -6, 2, -6, // i
      0, 6, 2, 6, 4, 6, 2, 4, 2, 2, 2, 0, 2, -2, -4, -4, 2, -4, -2, -6, 0, -6, // j
      -4, 6, 4, 6, -4, 4, 2, 4, -4, 2, 0, 2, -4, 0, -2, 0, -4, -2, 0, -2, -4, -4, 2, -4, -4, -6, 4, -6, // k
      -4, 6, -4, 4, -4, 2, -4, 0, -4, -2, -4, -4, -4, -6, -2, -6, 0, -6, 2, -6, 4, -6, // l
      -4, 6, 4, 6, -4, 4, -2, 4, 2, 4, 4, 4, -4, 2, 0, 2, 4, 2, -4, 0, 0, 0, 4, 0, -4, -2, 4, -2, -4, -4, 4, -4, -4, -6, 4, -6, // m
      -4, 6, 4, 6, -4, 4, 4, 4, -4, 2, -2, 2, 4, 2, -4, 0, 0, 0, 4, 0, -4, -2, 2, -2, 4, -2, -4, -4, 4, -4, -4, -6, 4, -6, // n
      -2, 6, 0, 6, 2, 6, -4, 4, 4, 4, -4, 2, 4, 2, -4, 0, 4, 0, -4, -2, 4, -2, -4, -4, 4, -4, -2, -6, 0, -6, 2, -6, // o
      -4, 6, -2, 6, 0, 6, 2, 6, -4, 4, 4, 4, -4, 2, 4, 2, -4, 0, -2, 0, 0, 0, 2, 0, -4, -2, -4, -4, -4, -6, // p
      -2, 6, 0, 6, 2, 6, -4, 4, 4, 4, -4, 2, 4, 2, -4, 0, 4, 0, -4, -2, 0, -2, 4, -2, -4, -4, 2, -4, -2, -6, 0, -6, 4, -6, // q
      -4, 6, -2, 6, 0, 6, 2, 6, -4, 4, 4, 4, -4, 2, 4, 2, -4, 0, -2, 0, 0, 0, 2, 0, -4, -2, 0, -2, -4, -4, 2, -4, -4, -6, 4, -6, // r
      -2, 6, 0, 6, 2, 6, 4, 6, -4, 4, -4, 2, -2, 0, 0, 0, 2, 0, 4, -2, 4, -4, -4, -6, -2, -6, 0, -6, 2, -6, // s
      -4, 6, -2, 6, 0, 6, 2, 6, 4, 6, 0, 4, 0, 2, 0, 0, 0, -2, 0, -4, 0, -6, // t
      -4, 6, 4, 6, -4, 4, 4, 4, -4, 2, 4, 2, -4, 0, 4, 0, -4, -2, 4, -2, -4, -4, 4, -4, -2, -6, 0, -6, 2, -6, // u
      -4, 6, 4, 6, -4, 4, 4, 4, -4, 2, 4, 2, -4, 0, 4, 0, -4, -2, 4, -2, -2, -4, 2, -4, 0, -6, // v
      -4, 6, 4, 6, -4, 4, 4, 4, -4, 2, 4, 2, -4, 0, 0, 0, 4, 0, -4, -2, 0, -2, 4, -2, -4, -4, 0, -4, 4, -4, -2, -6, 2, -6, // w
      -4, 6, 4, 6, -4, 4, 4, 4, -2, 2, 2, 2, 0, 0, -2, -2, 2, -2, -4, -4, 4, -4, -4, -6, 4, -6, // x
      -4, 6, 4, 6, -4, 4, 4, 4, -2, 2, 2, 2, 0, 0, 0, -2, 0, -4, 0, -6, // y
      -4, 6, -2, 6, 0, 6, 2, 6, 4, 6, 4, 4, 2, 2, 0, 0, -2, -2, -4, -4, -4, -6, -2, -6, 0, -6, 2, -6, 4, -6, // z
      -4, 4, 0, 4, 4, 4, -2, 2, 0, 2, 2, 2, -4, 0, -2, 0, 0, 0, 2, 0, 4, 0, -2, -2, 0, -2, 2, -2, -4, -4, 0, -4, 4, -4, // star
  };
  shapeSizes = new short[]{18, 20, 13, 18, 18, 14, 17, 17, 11, 11, 14, 11, 18, 17, 16, 15, 17, 18, 15, 11, 15, 13, 17, 13, 10, 15, 17};
  fireworkColors = new int[]{0xff0000, 0xffff00, 0x00ff00, 0x00ffff, 0xff00ff, 0xffffff};
  sineTable = new int[]{0, 44, 88, 128, 165, 196, 222, 241, 252, 256};
}

public final void hideNotify() {
  hidden = true;
}

public final void showNotify() {}

private void init() {
  setFullScreenMode(true);

  new Startup();
  loadSettings();

  loadResources(0);

  state = -3;

  redraw();

  // Splash background colour, given as hex in the config file
  try {
    splashColor = Integer.parseInt(new String(GameMidlet.loadResource("splashs/config.txt")).trim(), 16);
  } catch (Exception e) {
  }

  // Show every splash frame for one second
  while (sprites[1].currentFrame < sprites[1].frames.length-1) {
    redraw();
    waitUntil = System.currentTimeMillis()+1000L;
    while (System.currentTimeMillis() < waitUntil) ;
    sprites[1].currentFrame++;
  }

  waitUntil = System.currentTimeMillis()+1000L;

  loadResources(6);

  // Loading text
  nameText = (settings[8] == 1 ? texts[40] + texts[20] : texts[20]);
  wrapText(nameText, 176, lines);

  redraw();

  for (int i = 0; i < 20; ++i) keys[i] = 0;

  initCanvas();

  try {
    offscreen = Image.createImage(176, 220);
    offscreenGraphics = offscreen.getGraphics();
  }
  catch (Exception e) {
  }

  if (settings[8] != 1) {
    loadResources(1);
    loadResources(4);
  }

  loadResources(5);

  updateBlockSprites();

  // Wait until one second has elapsed
  while (System.currentTimeMillis() < waitUntil) ;

  // Instant play starts the first level right away
  if (settings[8] == 1) startLevel(1);
}

private void update() {
  for (int i = 0; i < 20; ++i) {
    // Turns a fresh press into the "pressed" level
    keys[i] += (keys[i] & 1) << 2;
  }

  pressedLevel = 3;
  heldLevel = 1;

  if (hidden) {
    // Clear the keys when the canvas was hidden
    for (int i = 0; i < 20; ++i) keys[i] = 0;

    pause();
    hidden = false;
  }

  if (paused) updatePause(); else switch (state) {
    case -2: updateMenu(); updateTitle(); break;
    case -1: updateGameInput(); updateGame(); break;

    case -3: // splash screens
    case  1: // credits
    case  2: // intro
    case  3: // level end
    case  4: // story
    case  5: // fireworks
    case  6: // level start
    case  7: // demo
    case  8: // loading
      updateScreenInput();
      updateScreen();
    break;
  }

  if (cheatsOn) {
    if (keys[11] > pressedLevel && state == -1 && !levelOver) {
      endLevel(true);
    }
  }

  for (int i = 0; i < 20; ++i) {
    if (keys[i] > 3) keys[i] &= 2;
    else keys[i] &= 3;
  }
}

private void render(Graphics graphics) {
  if (currentGraphics != graphics) {
    currentGraphics = graphics;
    DirectUtils.getDirectGraphics(currentGraphics);
  }

  graphics.setClip(0, 0, 176, 220);
  switch (state) {
    case -3: // splash screens
    case  1: // credits
    case  2: // intro
    case  3: // level end
    case  4: // story
    case  5: // fireworks
    case  6: // level start
    case  7: // demo
    case  8: // loading
      drawScreen(graphics);
    break;
    case -2: drawMenu(graphics); break;
    case -1: drawGame(graphics); break;
  }

  if (paused) {
    if (sprites[40].getFrameImage(0) != GameMidlet.missingImage) sprites[40].draw(graphics, 88, 110, Graphics.VCENTER|Graphics.HCENTER, 0, 0);
    else drawPanel(graphics, 18, 70, 140, 80);
    int height = 0;
    for (int i = 0; i < lineCount; ++i) {
      height += textHeight(pauseLines[i]);
    }
    drawLines(graphics, 88, (220-height)/2, 80, Graphics.VCENTER|Graphics.HCENTER, pauseLines, false);
    drawSoftKeys(graphics, leftChoice, rightChoice);
  }

  // Debug overlay
  if (showFps) {
    graphics.setColor(0);
    graphics.fillRect(0, 0, 80, 20);

    graphics.setColor(0xffffff);
    graphics.drawString("" + fps + "/" + villagerCount + "" + lives + "" + droppedCount, 2, 2, Graphics.TOP|Graphics.LEFT);

    graphics.setColor(0x0000ff);
    graphics.fillRect(96, 0, 80, 20);
    graphics.setColor(0xffffff);
    graphics.drawString("" + debugLeft + " " + debugRight, 98, 2, Graphics.TOP|Graphics.LEFT);
  }

  graphics.clipRect(0, 0, 176, 220);
}

public final void paint(Graphics graphics) {
  // Do not draw anything while the resources are being set up
  if (loading) return;

  render(graphics);
}

private void redraw() {
  repaint();
  serviceRepaints();
}

public final void run() {
  init();
  while (!quitting) {
    long startTime = System.currentTimeMillis();

    update();

    if ((cachedRender == 1 && halfFrame == 1)
      || cachedRender != 1) {
      redraw();
    }

    long elapsedTime = System.currentTimeMillis() - startTime;
    if (elapsedTime > 0 && (frame & 31) == 0) {
      fps = (1000 << 8) / elapsedTime >> 8;
    }
    if (state != 8 && elapsedTime < frameDelay) {
      try {
        Thread.sleep(frameDelay - elapsedTime);
      }
      catch (Exception exception) {
      }
    }

    if (cachedRender == 1) {
      if (halfFrame == 1) {
        if (!paused) ++frame;
        ++updateCount;
      }
      else {
        ++renderCount;
      }
    }
    else {
      if (!paused) ++frame;
      ++updateCount;
      ++renderCount;
    }

    halfFrame = (halfFrame + 1) & 1;
    ++tick;
  }
  for (int i = 0; i < sounds.length; ++i) {
    sounds[i].close();
  }

  GameMidlet.instance.notifyDestroyed();
}

private int rand(int range) {
  if (range == 0) return 0;
  return Math.abs(random.nextInt()) % range;
}

private int initialWeight(int node) {
  if (node == 0) return 0;

  switch (nodeType[node]) {
    case 1:
      return 0;
    case 2:
      return 0;
    default:
      return 0;
  }
}

// Adds weight to a node and to all of its parents
private void addWeight(int node, int delta) {
  if (node == 0) return;
  if (nodeType[node] == 0) return;
  nodeWeight[node] += delta;
  addWeight(nodeParent[node], delta);
}

private void attachToParent(int node, int parent) {
  if (node == 0) return;
  if (parent == 0) return;
  nodeParent[node] = parent;
  addWeight(parent, nodeWeight[node]);
}

private void detach(int node) {
  if (node == 0) return;
  addWeight(nodeParent[node], -nodeWeight[node]);
  if (nodeLeft[nodeParent[node]] == node) nodeLeft[nodeParent[node]] = 0;
  else nodeRight[nodeParent[node]] = 0;
  nodeParent[node] = 0;
}

private void saveSettings() {
  saveRecord("mgcinchvillesettings", settings);
  saveRecord("mgcinchvillehints", hints);
}

private void quit() {
  for (int i = 0; i < sounds.length; ++i) {
    sounds[i].stop();
  }
  quitting = true;
}

private void pause() {
  if (paused) return;
  if (state == -2 || state == 8) return;

  for (int i = 0; i < sounds.length; ++i) {
    sounds[i].stop();
  }
  String msgName = (state == -1 && !randomMode ? texts[36] : texts[35]);
  String message = msgName + "\n\n" + texts[55] + "  " + texts[56];
  if (state == -1) message = replaceMarker(9502, message, Integer.toString(level));
  savedFirstLine = firstLine;
  savedLineCount = lineCount;
  wrapText(message, 140, pauseLines);
  leftChoice = 0;
  rightChoice = -1;
  switch (state) {
    case 3:
    case -1:
    case 6:
      rightChoice = 1;
    break;
    case 2:
      if (settings[0] > 1 || settings[0] == 1 && introScroll >= 220-storyTop-7-5) {
        rightChoice = 2;
      } else rightChoice = -1;
    break;
  }

  paused = true;
}

private void choosePause(int choice) {
  switch (choice) {
    case 0:
      if (state == -1 && settings[2] == 1) sounds[0].play();
      for (int i = 0; i < 20; ++i) keys[i] = 0;
      firstLine = savedFirstLine;
      lineCount = savedLineCount;
      paused = false;
      return;
    case 1:
    case 2:
      changeState(-2);
    break;
  }
}

private void updatePause() {
  if (keys[4] > pressedLevel) {
    choosePause(leftChoice);
  }
  if (keys[6] > pressedLevel) {
    choosePause(rightChoice);
  }
  if (keys[7] > pressedLevel) {
    settings[2] = (settings[2]+1)%2;
    saveSettings();
  }
  if (keys[8] > pressedLevel) {
    settings[16] = (settings[16]+1)%2;
    saveSettings();
    if (settings[16] == 1) SoundPlayer.vibrate(200);
  }
}

// Maps the number keys to the branches of both sides
private void assignSwitchKeys() {
  switchKeys = new int[10][2];
  int leftCount = 0;
  int node = nodeLeft[rootNode];
  while (true) {
    switchKeys[leftCount][0] = node;
    switchKeys[leftCount][1] = leftCount;
    ++leftCount;
    if (nodeType[nodeLeft[node]] == 1) {
      node = nodeLeft[node];
      continue;
    }
    if (nodeType[nodeRight[node]] != 1) break;
    node = nodeRight[node];
  }
  int rightCount = 5;
  node = nodeRight[rootNode];
  while (true) {
    switchKeys[rightCount][0] = node;
    switchKeys[rightCount][1] = rightCount;
    ++rightCount;
    if (nodeType[nodeLeft[node]] == 1) {
      node = nodeLeft[node];
      continue;
    }
    if (nodeType[nodeRight[node]] != 1) return;
    node = nodeRight[node];
  }
}

private void buildTree() {
  freeNodes();

  nodeType = new int[nodeCount];
  nodeBlock = new int[nodeCount];
  nodeLeft = new int[nodeCount];
  nodeRight = new int[nodeCount];
  nodeParent = new int[nodeCount];
  nodeX = new int[nodeCount];
  nodeY = new int[nodeCount];
  nodeWeight = new int[nodeCount];
  nodeCapacity = new int[nodeCount];
  nodeHeight = new int[nodeCount];
  nodeHalfWidth = new int[nodeCount];
  nodeSwitch = new int[nodeCount];
  nodeSpareA = new int[nodeCount];
  nodeSpareB = new int[nodeCount];
  nodeAngle = new int[nodeCount];
  nodeAngleSpeed = new int[nodeCount];
  nodeLocked = new int[nodeCount];
  nodeSide = new int[nodeCount];
  nodeSin = new int[nodeCount];
  nodeCos = new int[nodeCount];

  rootNode = newBranch();
  if (state == -1) {
    nodeHalfWidth[rootNode] = 40;
    nodeHeight[rootNode] = 40;
  }  else if (state == -2) {
    nodeHalfWidth[rootNode] = 30;
    nodeHeight[rootNode] = 110;
  }  else if (state == 1) {
    nodeHalfWidth[rootNode] = 20;
    nodeHeight[rootNode] = 230;
  }  else {
    nodeHalfWidth[rootNode] = 10;
    nodeHeight[rootNode] = 20;
  }

  if (state == -1) {
    depthBudget = leftDepth;
    growBranch(rootNode, true);
    depthBudget = rightDepth;
    growBranch(rootNode, false);

    // Hang blocks until both sides weigh the same
    int leftWeight, rightWeight;
    do {
      leftWeight = rightWeight = 0;
      for(int i = 0; i < nodeCount; ++i) {
        if ((nodeType[i] == 1) && (nodeType[nodeLeft[i]] == 4 || nodeType[nodeLeft[i]] == 2)) {
          int block = newBlock(rand(blockTypes));
          setChildren(i, block, 0);
          if (nodeSide[block] == 0) leftWeight += 1+nodeBlock[block];
          else rightWeight += 1+nodeBlock[block];
        }

        if ((nodeType[i] == 1) && (nodeType[nodeRight[i]] == 4 || nodeType[nodeRight[i]] == 2)) {
          int block = newBlock(rand(blockTypes));
          setChildren(i, 0, block);
          if (nodeSide[block] == 0) leftWeight += 1+nodeBlock[block];
          else rightWeight += 1+nodeBlock[block];
        }
      }
    } while (leftWeight != rightWeight);

    for(int i = 0; i < nodeCount; ++i) {
      if (nodeType[i] == 2) {
        if (nodeSide[i] == 0) leftCapacity += 1+nodeBlock[i];
        else rightCapacity += 1+nodeBlock[i];
      }
    }
  }
  else if (state == -2) {
    int[] branches = new int[6*5+2];
    branches[0] = newBranch();

    setChildren(branches[0], 0, 0);
    branches[1] = newBranch();
    setChildren(branches[1], branches[0], 0);
    branches[2] = newBranch();
    setChildren(branches[2], 0, branches[1]);
    branches[3] = newBranch();

    setChildren(branches[3], 0, 0);
    branches[4] = newBranch();
    setChildren(branches[4], branches[3], 0);
    branches[5] = newBranch();
    setChildren(branches[5], 0, branches[4]);
    setChildren(rootNode, branches[2], branches[5]);
  }
  else if (state == 1) {
    int[] branches = new int[6*5+2];
    for (int i = 0; i < 17; ++i) branches[i] = newBranch();
    creditsTopNode = newBlock(114); nodeHeight[creditsTopNode] = 130;

    setChildren(branches[0], creditsTopNode, newBlock(111));
    setChildren(branches[1], newBlock(105), branches[0]);
    setChildren(branches[2], branches[1], newBlock(118));
    setChildren(branches[3], newBlock(117), branches[2]);

    setChildren(branches[4], branches[3], newBlock(116));
    setChildren(branches[5], newBlock(115), branches[4]);
    setChildren(branches[6], branches[5], newBlock(110));
    setChildren(branches[7], newBlock(104), branches[6]);

    setChildren(branches[8], branches[7], newBlock(109));
    setChildren(branches[9], newBlock(103), branches[8]);
    setChildren(branches[10], branches[9], newBlock(106));
    setChildren(branches[11], newBlock(100), branches[10]);

    setChildren(branches[12], branches[11], newBlock(108));
    setChildren(branches[13], newBlock(102), branches[12]);
    setChildren(branches[14], branches[13], newBlock(107));
    setChildren(branches[15], newBlock(101), branches[14]);

    setChildren(branches[16], branches[15], newBlock(112));
    setChildren(rootNode, newBlock(113), branches[16]);

    creditLines = new int[creditTexts.length][2];
    String text = "";
    int pos = 0;
    for (int i = 0; i < creditTexts.length; ++i) {
      int height = wrapText(texts[creditTexts[i]], 176, lines);
      creditLines[i][0] = pos;
      creditLines[i][1] = height;
      pos += height;

      text += texts[creditTexts[i]] + '\n';
    }
    wrapText(text, 176, lines);
  }

  for (int i = 0; i < nodeCount; ++i) {
    if (nodeType[i] == 1) ++branchNodeCount;
    if (nodeType[i] == 2 || nodeType[i] == 3) ++blockNodeCount;
  }

  if (state == -1) {
    for (int i = 0; i < nodeCount; ++i) {
      if (nodeType[i] == 1) {
        nodeSwitch[i] = rand(2);
      }
    }
    nodeSwitch[rootNode] = rand(2);
    assignSwitchKeys();
  } else if (state == -2) {
    for (int i = 0; i < nodeCount; ++i) {
      if (nodeType[i] == 1) {
        nodeSwitch[i] = 2;
      }
    }

    assignSwitchKeys();

    setChildren(switchKeys[0][0], newBlock(9), 0);
    setChildren(switchKeys[1][0], 0, newBlock(7));
    setChildren(switchKeys[2][0], newBlock(8), newBlock(6));
    setChildren(switchKeys[5][0], newBlock(13), 0);
    setChildren(switchKeys[6][0], 0, newBlock(11));
    setChildren(switchKeys[7][0], newBlock(10), newBlock(12));

    switchKeys[0][0] = findBlock(6); switchKeys[0][1] = 10;
    switchKeys[2][0] = findBlock(8); switchKeys[2][1] = 12;
    switchKeys[1][0] = findBlock(7); switchKeys[1][1] = 11;

    if (settings[12] >= 0) {switchKeys[4][0] = findBlock(10); switchKeys[4][1] = 14;}
    else switchKeys[4][0] = 0;

    if (settings[14] >= 0) {switchKeys[3][0] = findBlock(9); switchKeys[3][1] = 13;}
    else switchKeys[3][0] = 0;

    if (settings[10] >= 0) {switchKeys[7][0] = findBlock(13); switchKeys[7][1] = 17;}
    else switchKeys[7][0] = 0;
    if (settings[8] >= 0) {switchKeys[5][0] = findBlock(11); switchKeys[5][1] = 15;}
    else switchKeys[5][0] = 0;
    if (settings[6] >= 0) {switchKeys[6][0] = findBlock(12); switchKeys[6][1] = 16;}
    else switchKeys[6][0] = 0;
  } else {
    switchKeys = new int[0][0];
    for (int i = 0; i < nodeCount; ++i) {
      if (nodeType[i] == 1) {
        nodeSwitch[i] = 2;
      }
    }
  }
}

private int findBlock(int block) {
  for (int i = 0; i < nodeCount; ++i) {
    if (nodeType[i] == 2 && nodeBlock[i] == block) return i;
  }
  return nodeCount-1;
}

private void spawnMachine() {
  if (machine != 0) return;
  aimAngle = 0;
  for (int i = 1; i < objectCount; ++i) {
    if (objType[i] == 0) {
      objType[i] = 6;
      objX[i] = 88;
      objY[i] = 220 + sprites[12].getFrameHeight(0);

      objDx[i] = 0;
      objDy[i] = -speeds[1];

      objLayer[i] = -1;
      objTimer[i] = 0;
      objMode[i] = 1;
      machine = i;
      return;
    }
  }
}

private void retractMachine() {
  objDy[machine] = speeds[1];
  objTimer[machine] = 0;
  objMode[machine] = 1;
}

private void spawnDarwin() {
  if (darwin != 0) return;
  for (int i = 1; i < objectCount; ++i) {
    if (objType[i] == 0) {
      objType[i] = 1;
      objKind[i] = 2;
      objX[i] = 87;
      objDx[i] = speeds[16];
      objY[i] = topY;
      ++darwinCount;
      darwin = i;
      break;
    }
  }
  spawnMachine();
}

private void removeDarwin() {
  clearObject(darwin);
  darwin = 0;
  retractMachine();
}

private void catchDarwin(int bubble) {
  rescuedCount++;

  objLink[bubble] = darwin;
  objX[bubble] = objX[darwin] << 8;
  objY[bubble] = objY[darwin] << 8;
  objDx[bubble] = objX[bubble];
  objDy[bubble] = 0;

  objTimer[bubble] = 0;
  objMode[bubble] = 0;
  objDx[darwin] = 0;
  objDy[darwin] = 0;
  objLink[darwin] = 0;
  objMode[darwin] = 7;
}

private void showHint(int side, int hint) {
  if (hints[hint] == 1) return;
  if (hint != 14 && hint != 16 && hint != 17) {
    hints[hint] = 1;
  }
  hintId = hint;
  String text = texts[hintTexts[hint]];
  if (hint == 16) {
    text += "" + texts[64] + "  " + '\u2539' + ":" + texts[65];
  }
  if (hint == 17) {
    text = replaceMarker(9502, text + "" + texts[62] + "  " + '\u2539' + ":" + texts[63], Integer.toString(level));
  }
  openMessageBox(side, text);

  saveSettings();
}

private void showMessage(String str) {
  hintId = -1;
  openMessageBox(-1, str);
}

private int wrapText(String str, int width, String[] buffer) {
  firstLine = 0;
  wrappedHeight = 0;
  lineCount = splitLines(str, buffer, width);
  for (int i = 0; i < lineCount; ++i) {
    wrappedHeight += textHeight(buffer[i]);
  }
  return lineCount;
}

private void openMessageBox(int side, String text) {
  text += "\n ";
  boxWidth = 172;
  wrapText(text, boxWidth, lines);

  int bottom = 16;
  if (side >= 0) bottom = 65;

  boxHeight = wrappedHeight + 20;
  if (boxHeight > 220-bottom-5) {
    boxHeight = 220-bottom-5;
    boxTop = 5;
  } else {
    boxTop = (220-boxHeight)/2;
  }
  if (side >= 0) boxTop = 220-boxHeight-bottom;
  boxStartX = 40;
  boxStartY = 180;
  boxX = 88-boxWidth/2;
  boxY = boxTop;

  boxSteps = 5;

  // -2 switches the speech bubble to the other side
  if (side == -2) bubbleSide = (bubbleSide + 1) % 2;
  else bubbleSide = side;
  int id = addObject(4, 0, 0, 0);
  messageBox = id;
  boxStartX = rand(161);
  boxStartY = rand(205);
  objTimer[id] = 0;
  objMode[id] = (bubbleSide >= 0 ? 2 : 0);
}

private void initObjects() {
  freeObjects();

  objType = new int[objectCount];
  objKind = new int[objectCount];
  objMode = new int[objectCount];
  objExtra = new int[objectCount];
  objFrame = new int[objectCount];
  objTimer = new int[objectCount];
  objLink = new int[objectCount];
  objX = new int[objectCount];
  objY = new int[objectCount];
  objDx = new int[objectCount];
  objDy = new int[objectCount];
  objW = new int[objectCount];
  objH = new int[objectCount];
  objParam = new int[objectCount];
  objLayer = new int[objectCount];

  int startY;
  if (state == -1) {
    villagerCount = 0; startY = topY;
    for (int i = 0; i < nodeCount; ++i) {
      if (nodeType[i] == 2) villagerCount += 1+nodeBlock[i];
    }
  } else if (state == -2) {
    villagerCount = 32/2;
    startY = topY;
  } else if (state == 1) {
    villagerCount = 0;
    startY = topY;
  } else {
    villagerCount = 0;
    startY = groundY;
  }

  weightUnit = 256;

  for (int i = 0; i < objectCount && i < villagerCount; ++i) {
    int id = addObject(1, rand(2), rand(176), startY);
    if (rand(2) == 0) objDx[id] = objKind[i] == 2 ? speeds[16] : speeds[2];
    else objDx[id] = -(objKind[i] == 2 ? speeds[16] : speeds[2]);
    objTimer[id] = 0; objMode[id] = 6;
  }

  switch(state) {
    case -1:
      speeds[2] += (level-1)/9; speeds[6] += (level-1)/9;
      switch ((level-1)/9) {
        case 0: dropsPerDarwin = 3; break;
        case 1: dropsPerDarwin = 2; break;
        default: dropsPerDarwin = 1;
      }
    break;

    case 2:
      objType[0] = 5;
      objKind[0] = 1;
      objX[0] = introX << 8;
      objY[0] = introY << 8;
      objDx[0] = 0;

      objType[4] = 5;
      objKind[4] = 2;
      objX[4] = 88 << 8;
      objY[4] = 0;
      objDx[4] = -256;

      objType[5] = 5;
      objKind[5] = 3;
      objX[5] = 88 << 8;
      objY[5] = 0;
      objDx[5] = 256;
    break;

    case 5: spawnMachine(); break;
  }
}

private void loadSettings() {
  for (int i = 0; i < sounds.length; ++i) {
    sounds[i] = new SoundPlayer();
  }
  settings = new int[18];
  hints = new int[18];

  // Gifts that are still locked
  settings[12] = -1;
  settings[14] = -1;
  settings[10] = -1;
  settings[8] = -1;
  settings[6] = -1;

  settings[2] = 1; // Music is on by default
  settings[16] = 1; // Vibration is on by default
  settings[17] = 1; // Number of backgrounds available in random mode

  loadRecord("mgcinchvillesettings", settings);
  loadRecord("mgcinchvillehints", hints);

  hints[2] = 0;
  hints[11] = 0;

  ++settings[0];
  saveSettings();

  if (settings[8] != 1) titleIntro = true;

  randomMode = false;

  titleFrame = 0;

  level = 1;
  tolerance = nextTolerance = 3;
  nextTolerance = 0;
  score = 0;

  introX = 88;
  introY = 189;

  rand(0xffffff);
  rand(0x7f7f7f);
  splashColor = 0xffffff;
}

private void enterState(int newState) {
  if (newState == -1) {
    cachedRender = 1;
  }

  if (newState == -1 && !sounds[0].playing) {
    if (settings[2] == 1) sounds[0].play();
  }
  frame = 0; state = newState;
}

private void loadResources(int step) {
  if (step == 0) {
    Sprite.load(1);
    sprites[1].currentFrame = 0;
  }

  if (step == 1) {
    for (int i = 0; i < storySprites.length; i++) Sprite.load(storySprites[i]);
  }

  if (step == 5) {
    sounds[0].load(musicFiles[0]);
    sounds[0].looping = true;
    sounds[0].setVolume(50);
    sounds[2].load(musicFiles[2]);
    sounds[3].load(musicFiles[3]);
  }
  if (step == 4) sounds[1].load(musicFiles[1]);

  if (step == 6) {
    images[1] = TiledImage.load("foobar");
    images[2] = TiledImage.load("font");

    // The font image holds 16 rows of characters
    int columns = fontChars.length()/16 + (fontChars.length()%16 == 0 ? 0 : 1);
    charHeight = images[2].getHeight()/16;
    charWidth = images[2].getWidth()/columns;

    int[][] tiles = new int[images[2].getWidth()/charWidth*images[2].getHeight()/charHeight][4];

    int pos = 0;
    for (int x = 0; x < images[2].getWidth(); x += charWidth) {
      for (int y = 0; y < images[2].getHeight(); y += charHeight) {
        tiles[pos][0] = x;
        tiles[pos][1] = y;
        tiles[pos][2] = charWidth;
        tiles[pos][3] = charHeight;
        ++pos;
      }
    }

    font = images[3] = TiledImage.slice(images[2], tiles);
  }
}

private void changeState(int target) {
  if (target == -2 && !randomMode && (state == -1 && level > 1 || state == 3 && levelWon)) {
    if (state == 3 && levelWon) advanceLevel();
    canContinue = true;
  } else {
    canContinue = false;
  }
  if (target != -1) {
    for (int i = 0; i < sounds.length; ++i) {
      sounds[i].stop();
    }
  }
  if (target != 2) sounds[1].close();
  messageBox = 0;
  if (target != -2) sprites[41].unload();
  if (state == -2) titleIntro = false;
  if (target == -2 || target == -1 || target == 1) {
    if (target == -2) pendingSprites = menuSprites;
    else if (target == -1) pendingSprites = gameSprites;
    if (target == 1) pendingSprites = creditsSprites;
    missingCount = 0;
    for (int i = 0; i < pendingSprites.length; ++i) {
      if (!sprites[pendingSprites[i]].loaded) ++missingCount;
    }
    // Load the missing sprites first
    if (missingCount > 0) {
      targetState = target;
      loadedCount = 0;
      state = 8;
      paused = false;
      return;
    }
  }
  startState(target);
}

private void startState(int newState) {
  loading = true;
  state = newState;
  frame = 0;
  firstLine = 0;
  lineCount = 0;
  int backgroundCount = settings[17];
  String background;
  if (state != -1 && state != 3) {
    if (state != 5 && state != 1) {
      if (state == 7) background = backgrounds[3][demoIndex];
      else background = null;
    } else background = backgrounds[1][rand(backgroundCount)];
  } else if (!randomMode) background = backgrounds[0][(level-1) % backgrounds[0].length];
  else background = backgrounds[1][rand(backgroundCount)];
  images[1].image = GameMidlet.missingImage;
  if (background != null) {
    images[1] = TiledImage.load(background);
    if (images[1].image == GameMidlet.missingImage) images[1] = TiledImage.load(backgrounds[0][0]);
  }
  if (state == -2) randomMode = false;
  levelWon = false;
  levelOver = false;
  tilted = false;
  newRecord = false;
  paused = false;
  dirty = true;
  greetsMode = false;
  alarmTimer = 0;
  lastAngle = 0;
  introScroll = 0;
  rangeBlink = 0;
  creditsTopNode = 0;
  selectedSwitch = 0;
  rootNode = 0;
  blockNodeCount = 0;
  branchNodeCount = 0;
  villagerCount = 0;
  seatedCount = 0;
  leftFilled = 0;
  rightFilled = 0;
  leftCapacity = 0;
  rightCapacity = 0;
  lastBlock = 0;
  flyingLetters = 0;
  leftChoice = -1;
  rightChoice = -1;
  leftDepth = 2;
  rightDepth = 2;
  messageBox = 0;
  machine = 0;
  darwin = 0;
  bubbleSide = 0;
  tiltCooldown = 0;
  dropsPerDarwin = 1;
  hintId = -1;
  pendingGift = -1;
  droppedCount = 0;
  rescuedCount = 0;
  darwinCount = 0;
  aimAngle = 64;
  weightUnit = 0;
  leftBounceFrame = frame;
  rightBounceFrame = frame;
  dropFrame = frame;
  if (state == 5) score = 1;
  nameText = "";
  letterQueue = "";
  cheatInput = "";
  scoreText = "";
  keyGroup = 0;
  keyIndex = 0;
  keyTimeout = 0L;
  animFrame = 0;
  revealHeight = 0;
  titleFrame = 0;
  composing = false;
  cachedRender = 0;
  rootBalanceFactor = 4;
  int stage = (level-1)%9+1;
  if (randomMode) {
    leftDepth = 1+rand(5);
    rightDepth = 1+rand(5);
  } else if (level % 2 == 0) {
    leftDepth = (stage+1)/2;
    rightDepth = stage+1-(stage+1)/2;
  } else {
    leftDepth = stage+1-(stage+1)/2;
    rightDepth = (stage+1)/2;
  }
  if (state == -1) {
    if (leftDepth < 4 && rightDepth < 4) {
      branchHalfWidth = 15;
      branchHeight = 25;
    } else {
      branchHalfWidth = 12;
      branchHeight = 22;
    }
  } else if (state == -2) {
    branchHalfWidth = 13;
    branchHeight = 25;
  } else if (state == 1) {
    branchHalfWidth = 21;
    branchHeight = 50;
  } else {
    branchHalfWidth = 0;
    branchHeight = 0;
  }
  if (state == -1) {
    if (leftDepth < 4 && rightDepth < 4) {
      blockHeight = 15;
    } else {
      blockHeight = 12;
    }
  } else if (state == -2) {
    blockHeight = 20;
  } else if (state == 1) {
    blockHeight = 20;
  } else {
    blockHeight = 0;
  }
  if (state == -1) {
    leftWall = 12;
    rightWall = 163;
    topY = -20;
    groundY = 220;
  } else if (state == 5) {
    leftWall = 12;
    rightWall = 163;
    topY = -20;
    groundY = 220;
  } else if (state == 1) {
    leftWall = 14;
    rightWall = 161;
    topY = -20;
    groundY = 220;
  } else if (state == -2) {
    leftWall = -15;
    rightWall = 191;
    topY = -20;
    groundY = 217;
  } else {
    leftWall = -15;
    rightWall = 191;
    topY = -20;
    groundY = 235;
  }
  switch ((level-1)%9) {
    case 0: blockTypes = 3; break;
    case 1: blockTypes = 3; break;
    case 2: blockTypes = 4; break;
    case 3: blockTypes = 4; break;
    case 4: blockTypes = 5; break;
    case 5: blockTypes = 5; break;
    case 6: blockTypes = 6; break;
    case 7: blockTypes = 6; break;
    case 8: blockTypes = 6; break;
    default: blockTypes = 6; break;
  }
  speeds = new int[defaultSpeeds.length];
  System.arraycopy(defaultSpeeds, 0, speeds, 0, defaultSpeeds.length);
  if (state == -1) {
    for (int i = 0; i < speeds.length; ++i) {
      if (i < 18) {
        speeds[i] *= speedFactor;
      } else {
        speeds[i] /= speedFactor;
        if (speeds[i] == 0) speeds[i] = 1;
      }
    }
  }
  buildTree();
  initObjects();
  if (state == -1) {
    rootX = 88;
    rootY = 0;
  } else if (state == -2) {
    rootX = 90;
    rootY = titleIntro ? 115 : -75;
  } else {
    rootX = 88;
    rootY = 0;
  }
  addScore(0, 0);
  if (state == -2 || state == 1) {
    updateBlockSprites();
    layoutNode(rootNode, rootX, rootY);
  }
  if (state == -1) {
    layoutNode(rootNode, rootX, rootY);
    state = -1;
    renderBuffer(offscreenGraphics);
    drawGame(offscreenGraphics);
    nextState = state;
    state = 6;
    switch ((level-1)%3) {
      case 0: nextTolerance = 3; break;
      case 1: nextTolerance = 2; break;
      case 2: nextTolerance = 1; break;
      default: nextTolerance = 1; break;
    }
    rangeBlink = tolerance != nextTolerance ? 30 : 0;
  }
  if (state == 2) {
    wrapText(texts[41], 172, lines);
    sprites[43].draw(offscreenGraphics, 88, 220, Graphics.BOTTOM|Graphics.HCENTER, 0, 0);
    sprites[43].draw(offscreenGraphics, introX, introY, Graphics.BOTTOM|Graphics.HCENTER, 0, 1);
    drawLines(offscreenGraphics, 88, storyTop, 216, Graphics.TOP|Graphics.HCENTER, lines, false);
  }
  loading = false;
}

private void growBranch(int node, boolean left) {
  if (node == 0) return;
  if (nodeLeft[node] == 0) return;
  if (nodeRight[node] == 0) return;
  if (depthBudget-- <= 0) return;
  if (left) {
    setChildren(node, newBranch(), 0);
    growBranch(nodeLeft[node], !left);
    return;
  }
  setChildren(node, 0, newBranch());
  growBranch(nodeRight[node], !left);
}

private void clearNode(int node) {
  nodeType[node] = 0;
  nodeBlock[node] = 0;
  nodeX[node] = 0;
  nodeY[node] = 0;
  nodeLeft[node] = 0;
  nodeRight[node] = 0;
  nodeParent[node] = 0;
  nodeWeight[node] = 0;
  nodeCapacity[node] = 0;
  nodeHeight[node] = 0;
  nodeHalfWidth[node] = 0;
  nodeSwitch[node] = 0;
  nodeSpareA[node] = 0;
  nodeSpareB[node] = 0;
  nodeAngle[node] = 0;
  nodeAngleSpeed[node] = 0;
  nodeLocked[node] = 0;
  nodeSide[node] = 0;
}

private void clearObject(int id) {
  objType[id] = 0;
  objKind[id] = 0;
  objMode[id] = 0;
  objExtra[id] = 0;
  objFrame[id] = 0;
  objTimer[id] = 0;
  objLink[id] = 0;
  objX[id] = 0;
  objY[id] = 0;
  objDx[id] = 0;
  objDy[id] = 0;
  objW[id] = 0;
  objH[id] = 0;
  objParam[id] = 0;
  objLayer[id] = 0;
}

private void freeObjects() {
  objType = null;
  objKind = null;
  objMode = null;
  objExtra = null;
  objFrame = null;
  objTimer = null;
  objLink = null;
  objX = null;
  objY = null;
  objDx = null;
  objDy = null;
  objW = null;
  objH = null;
  objParam = null;
  objLayer = null;
}

private void freeNodes() {
  nodeType = null;
  nodeBlock = null;
  nodeX = null;
  nodeY = null;
  nodeLeft = null;
  nodeRight = null;
  nodeParent = null;
  nodeWeight = null;
  nodeCapacity = null;
  nodeHeight = null;
  nodeHalfWidth = null;
  nodeSwitch = null;
  nodeSpareA = null;
  nodeSpareB = null;
  nodeAngle = null;
  nodeAngleSpeed = null;
  nodeLocked = null;
  nodeSide = null;
}

private int addObject(int type, int kind, int x, int y) {
  int id = objectCount-1;
  for (int i = 1; i < objectCount; ++i) {
    if (objType[i] == 0) {
      id = i;
      break;
    }
  }
  clearObject(id);
  objType[id] = type;
  objKind[id] = kind;
  objX[id] = x;
  objY[id] = y;
  return id;
}

private int newForkNode() {
  int node = newEmptyNode();
  setChildren(node, newEmptyNode(), newEmptyNode());
  return node;
}

private int blockWidth(int block) {
  if (block < 6) return sprites[10].getFrameWidth(block);
  if (block < 100) return blockSprites[block-6].getFrameWidth(blockSprites[block-6].currentFrame);
  if (block < 128) return 0;
  return 0;
}

private int blockImageHeight(int block) {
  if (block < 6) return sprites[10].getFrameHeight(block);
  if (block < 100) return blockSprites[block-6].getFrameHeight(blockSprites[block-6].currentFrame);
  if (block < 128) return 0;
  return 0;
}

private int newBranch() {
  int node = newForkNode();
  nodeType[node] = 1;
  nodeHalfWidth[node] = branchHalfWidth;
  nodeHeight[node] = branchHeight;
  nodeWeight[node] = initialWeight(node);
  return node;
}

private int newBlock(int block) {
  int node = newForkNode();
  nodeType[node] = 2;
  nodeBlock[node] = block;
  nodeHeight[node] = blockHeight;
  nodeWeight[node] = initialWeight(node);
  if (block < 6) {
    nodeCapacity[node] = block + 1 << 8;
  }
  return node;
}

private void setChildren(int node, int left, int right) {
  if (node == 0) return;
  int oldLeft = nodeLeft[node];
  int oldRight = nodeRight[node];
  if (left != 0) {
    detach(oldLeft);
    removeSubtree(oldLeft);
    nodeSide[left] = node == rootNode ? 0 : nodeSide[node];
    nodeLeft[node] = left;
    attachToParent(left, node);
  }
  if (right != 0) {
    detach(oldRight);
    removeSubtree(oldRight);
    nodeSide[right] = node == rootNode ? 1 : nodeSide[node];
    nodeRight[node] = right;
    attachToParent(right, node);
  }
}

private int findNodeOfType(int type) {
  for (int i = 1; i < nodeCount; ++i) {
    if (nodeType[i] == type) return i;
  }
  return nodeCount-1;
}

private int newEmptyNode() {
  int node = findNodeOfType(0);
  clearNode(node);
  nodeType[node] = 4;
  return node;
}

private void removeSubtree(int node) {
  if (node == 0) return;
  if (nodeLeft[node] != 0) removeSubtree(nodeLeft[node]);
  if (nodeRight[node] != 0) removeSubtree(nodeRight[node]);
  clearNode(node);
}

// Positions a node and its children below it
private void layoutNode(int node, int x, int y) {
  switch (nodeType[node]) {
    case 1: {
      y += nodeHeight[node];
      int angle = nodeAngle[node] >> 8;
      nodeCos[node] = cos(angle);
      nodeSin[node] = sin(angle);
      int halfWidth = -nodeHalfWidth[node];
      int dx = halfWidth*nodeCos[node];
      int dy = halfWidth*nodeSin[node];
      layoutNode(nodeLeft[node], (dx >> 12) + x, (dy >> 12) + y);
      layoutNode(nodeRight[node], (-dx >> 12) + x, (-dy >> 12) + y);
      break;
    }
    case 2:
      y += nodeHeight[node];
      break;
  }
  nodeX[node] = x;
  nodeY[node] = y;
}

private Image glyphImage(int chr) {
  switch (chr) {
    case 9472: return sprites[26].getFrameImage(0);
    case 9473: return sprites[27].getFrameImage(0);
    case 9474: return sprites[28].getFrameImage(0);
    case 9475: return sprites[29].getFrameImage(0);
    case 9476: return sprites[30].getFrameImage(0);

    case 9477: return sprites[15].getFrameImage(0);

    case 9478: return sprites[3].getFrameImage(0);
    case 9479: return sprites[4].getFrameImage(0);

    case 9480: return sprites[1].getFrameImage(0);

    case 9481: return sprites[31].getFrameImage(2);
    case 9482: return sprites[33].getFrameImage(0);

    case 9483: return sprites[34].getFrameImage(0);
    case 9484: return sprites[32].getFrameImage(0);
    case 9485: return sprites[35].getFrameImage(2);

    case 9486: return sprites[16].getFrameImage(0);
    case 9487: return sprites[16].getFrameImage(1);
    case 9488: return sprites[16].getFrameImage(2);
    case 9489: return sprites[16].getFrameImage(3);
    case 9490: return sprites[16].getFrameImage(4);
    case 9491: return sprites[16].getFrameImage(5);
    case 9492: return sprites[16].getFrameImage(6);
    case 9493: return sprites[16].getFrameImage(7);
    case 9494: return sprites[16].getFrameImage(8);
    case 9495: return sprites[16].getFrameImage(9);

    case 9496: return sprites[16].getFrameImage(10);
    case 9497: return sprites[16].getFrameImage(11);
    case 9498: return sprites[15].getFrameImage(13);

    case 9499: return sprites[11].getFrameImage(1);

    case 9500: return sprites[3].getFrameImage(6);
    case 9501: return sprites[4].getFrameImage(6);

    case 9512: // music on/off
      return (settings[2] == 0 ? sprites[25].getFrameImage(3) : sprites[25].getFrameImage(0));

    case 9513: // vibration on/off
      return (settings[16] == 0 ? sprites[21].getFrameImage(0) : sprites[21].getFrameImage(1));

    case 9514:
      return sprites[37].getFrameImage(0);

    case 9515:
      return sprites[12].getFrameImage(1);

    case 9516:
      return sprites[12].getFrameImage(2);

    case 9517:
      return sprites[22].getFrameImage(0);

    case 9518:
      return sprites[10].getFrameImage(0);

    case 9519:
      return sprites[10].getFrameImage(1);

    case 9520:
      return sprites[10].getFrameImage(2);

    case 9521:
      return sprites[10].getFrameImage(3);

    case 9522:
      return sprites[10].getFrameImage(4);

    case 9523:
      return sprites[10].getFrameImage(5);

    case 9524:
      return sprites[6].getFrameImage(5);

    case 9525:
      return sprites[6].getFrameImage(4);

    case 9526:
      return sprites[14].getFrameImage(0);

    case 9528:
      return sprites[7].getFrameImage(0);

    case 9529:
      return sprites[7].getFrameImage(1);
  }
  return GameMidlet.missingImage;
}

private int textWidth(String str) {
  int width = 0;
  for (int i = 0; i < str.length(); ++i) {
    char chr = str.charAt(i);
    if (fontChars.indexOf(chr) != -1) {
      width += font.getTileWidth(fontChars.indexOf(chr));
    } else {
      width += glyphImage(chr).getWidth()+2;
    }
  }
  return width;
}

private int textHeight(String str) {
  int height = 0;
  for (int i = 0; i < str.length(); ++i) {
    char chr = str.charAt(i);
    if (fontChars.indexOf(chr) != -1) {
      if (height < font.getTileHeight(fontChars.indexOf(chr))) height = font.getTileHeight(fontChars.indexOf(chr));
    } else {
      Image image = glyphImage(chr);
      if (height < image.getHeight()) {
        height = image.getHeight()+2;
      }
    }
  }
  return height;
}

private int splitLines(String str, String[] buffer, int maxWidth) {
  int lastParagraph = -1, lastBreakPoint = 0, bufferPos = 0, currentWidth = 0, textLength = str.length();

  while (true) {
    buffer[bufferPos] = "";

    lastBreakPoint = str.indexOf('\n', lastParagraph+1);
    if (lastBreakPoint == -1) lastBreakPoint = textLength;

    String text = str.substring(lastParagraph+1, lastBreakPoint);
    lastParagraph = lastBreakPoint;
    lastBreakPoint = 0; currentWidth = 0;
    int textLengthThisRow = text.length();

    while (true) {
      int index = text.indexOf(' ', lastBreakPoint);
      if (index == -1) index = textLengthThisRow;

      String word = text.substring(lastBreakPoint, index);

      int wordWidth = textWidth(word);
      if (wordWidth > maxWidth) {
        // word is wider than the line
        buffer[++bufferPos] = word;
        ++bufferPos;
        buffer[bufferPos] = "";
        lastBreakPoint = index + 1; currentWidth = 0;
      } else if (currentWidth + wordWidth > maxWidth) {
        ++bufferPos;
        buffer[bufferPos] = "";
        currentWidth = 0;
      } else {
        buffer[bufferPos] = buffer[bufferPos] + word + ' ';
        lastBreakPoint = index + 1;
        currentWidth += wordWidth+charWidth;
      }

      if (lastBreakPoint >= textLengthThisRow) {
        // reached the end of the line
        break;
      }
    }
    ++bufferPos;
    if (lastParagraph+1 >= textLength) {
      // reached the end of the string
      break;
    }
  }

  // remove " " from the end of the lines
  for (int row = 0; row < bufferPos; ++row) {
    if (buffer[row].length() > 0) {
      if (buffer[row].charAt(buffer[row].length()-1) == ' ') {
        if (buffer[row].length() != 1 || buffer[row].charAt(0) != ' ') {
          buffer[row] = buffer[row].substring(0, buffer[row].length()-1);
        }
      }
    }
  }

  return bufferPos;
}

private void drawLines(Graphics graphics, int x, int y, int height, int anchor, String[] buffer, boolean drawArrows) {
  int top = y;
  int fullHeight = height;
  y += 7;
  height -= 14;
  int offset = 0;
  int line = firstLine;
  while (line < lineCount) {
    if (y+offset >= 0 && y <= 220) {
      drawText(graphics, buffer[line], x, y+offset, anchor);
    }
    offset += textHeight(buffer[line]);
    ++line;
    if (buffer[line] != null && line < lineCount-1 && offset+textHeight(buffer[line]) > height) {
      break;
    }
  }
  visibleLines = line-firstLine;

  if (drawArrows) {
    if (firstLine > 0) {
      sprites[42].draw(graphics, 88, top-2, Graphics.TOP|Graphics.HCENTER, 0, 0);
    }
    if (firstLine+visibleLines < lineCount) {
      sprites[42].draw(graphics, 88, top+fullHeight+3, Graphics.BOTTOM|Graphics.HCENTER, 0, 1);
    }
    // Hide the end marker when a message box with choices is displayed
    if ((messageBox == 0 || messageBox != 0 && hintId != 16 && hintId != 17) &&
        state != 4 && firstLine+visibleLines >= lineCount) {
      sprites[42].draw(graphics, 88, top+fullHeight+3, Graphics.BOTTOM|Graphics.HCENTER, 0, 3);
    }
  }
}

private int drawText(Graphics graphics, String text, int x, int y, int anchor) {
  int width = textWidth(text);
  int height = textHeight(text);
  int drawY = y + (height >> 1);
  if ((anchor & Graphics.VCENTER) != 0) {
    drawY -= height >> 1;
  } else if ((anchor & Graphics.BOTTOM) != 0) {
    drawY -= height;
  }
  if ((anchor & Graphics.HCENTER) != 0) {
    x -= width >> 1;
  } else if ((anchor & Graphics.RIGHT) != 0) {
    x -= width;
  }
  for (int i = 0; i < text.length(); ++i) {
    char chr = text.charAt(i);
    int index;
    if ((index = fontChars.indexOf(chr)) != -1) {
      if (drawY >= -height && drawY <= 220) {
        font.draw(graphics, x, drawY, Graphics.VCENTER|Graphics.LEFT, index);
      }
      x += font.getTileWidth(index);
    } else {
      Image image = glyphImage(chr);
      graphics.drawImage(image, x, drawY, Graphics.VCENTER|Graphics.LEFT);
      x += image.getWidth();
    }
  }
  return height;
}

private static void drawPanel(Graphics graphics, int x, int y, int width, int height) {
  graphics.setColor(0xeeeeee);
  graphics.fillRoundRect(x, y, width, height, 15, 15);
  graphics.setColor(0);
  graphics.drawRoundRect(x, y, width, height, 15, 15);
}

private void drawMessageBox(Graphics graphics) {
  int id = messageBox;
  int alignRight;
  if (levelOver) alignRight = 1; else
  if (bubbleSide == 0) alignRight = 0; else
  if (bubbleSide == 1) alignRight = 1; else
  alignRight = 0;

  int x, anchor;
  if (alignRight == 0) {
    x = 0;
    anchor = Graphics.BOTTOM|Graphics.LEFT;
  } else {
    x = 176;
    anchor = Graphics.BOTTOM|Graphics.RIGHT;
  }

  switch (objMode[id]) {
    case 0:
    case 1:
      drawPanel(graphics, objX[id]>>8, objY[id]>>8, objW[id]>>8, objH[id]>>8);
      if (objTimer[id] > boxSteps) {
        if (!paused) drawLines(graphics, 88, boxTop+4, boxHeight-8, Graphics.TOP|Graphics.HCENTER, lines, true);
        if (bubbleSide >= 0) sprites[5].draw(graphics, 88, boxTop+boxHeight, Graphics.TOP|Graphics.HCENTER, 0, alignRight);
      }
      if (objMode[id] == 0 && bubbleSide >= 0) {
        sprites[2].draw(graphics, x, 220, anchor, 0, bubbleSide);
        return;
      }
    break;

    case 2: {
      int offset;
      if ((offset = objTimer[id]*speeds[3]) >= 0) {
        int clipHeight = 220-sprites[2].getFrameHeight(bubbleSide)+offset;
        graphics.setClip(0, -36, 176, clipHeight);
        sprites[2].draw(graphics, x, 220, anchor, 0, bubbleSide);
        for (int i = 1; i <= 6; ++i) {
          graphics.setClip(0, -36+clipHeight+36-6*i, 176, i);

          sprites[2].draw(graphics, x, 220, anchor, 0, bubbleSide);
        }
      }
      graphics.setClip(0, 0, 176, 220);
    break;
    }
  }
}

private void drawMachine(Graphics graphics) {
  int id = machine;
  sprites[12].draw(graphics, objX[id], objY[id], Graphics.BOTTOM|Graphics.HCENTER, 0, score > 0 ? 1 : 2);
  if (score > 0) {
    int sx = objX[id]+(cos(aimAngle)*8>>12);
    int sy = objY[id]-(sin(aimAngle)*8>>12);
    graphics.setColor(0xff0000);
    graphics.drawLine(objX[id], objY[id], sx, sy);
    graphics.drawLine(objX[id]+1, objY[id], sx+1, sy);
  }
}

private void drawObjects(Graphics graphics, int layer) {
  int clipped = 0;
  for (int id = 0; id < objectCount; ++id) {
    if (objLayer[id] == layer && objY[id] >= 0) {
      switch (objType[id]) {
        case 1: // villager
          if (state == -1 || state == 3) {
            // Hide villagers behind the top bar
            if (objX[id] >= 78 && objX[id] <= 98) {
              if (objY[id] <= 22 && objMode[id] != 7) {
                graphics.setClip(0, 10, 176, 220);
                clipped = 1;
              }
            } else if (objY[id] <= 30 && objMode[id] != 7) {
              graphics.setClip(0, 18, 176, 220);
              clipped = 1;
            }
          }
          if (objMode[id] == 8) {
            graphics.setClip(0, nodeY[objLink[id]]+blockImageHeight(nodeBlock[objLink[id]]), 176, 220);
            clipped = 1;
          }
          switch (objKind[id]) {
            case 0:
              sprites[3].draw(graphics, objX[id], objY[id], Graphics.BOTTOM|Graphics.HCENTER, objDx[id] < 0 ? 2 : 0, objFrame[id]);
            break;
            case 1:
              sprites[4].draw(graphics, objX[id], objY[id], Graphics.BOTTOM|Graphics.HCENTER, objDx[id] < 0 ? 2 : 0, objFrame[id]);
            break;
            case 2:
              sprites[15].draw(graphics, objX[id], objY[id], Graphics.BOTTOM|Graphics.HCENTER, objDx[id] < 0 ? 2 : 0, objFrame[id]);
            break;
          }
          if (clipped != 0) {
            graphics.setClip(0, 0, 176, 220);
          }
        break;

        case 2: { // particle
          graphics.setColor(objParam[id]);
          int x1 = objX[id] >> 8;
          int y1 = objY[id] >> 8;
          int x2 = objW[id] >> 8;
          int y2 = objH[id] >> 8;
          if (objKind[id] == -1) {
            graphics.drawLine(x1, y1, x2, y2);
            break;
          }
          if (objKind[id] == -2) {
            graphics.drawLine(x1, y1, x2, y2);
            graphics.drawLine(x1+1, y1, x2+1, y2);
            break;
          }
          if (objKind[id] >= 0) {
            graphics.fillRect(objX[id] >> 8, objY[id] >> 8, 2, 2);
          }
        break;
        }

        case 3: // bubble
          sprites[22].draw(graphics, objX[id] >> 8, objY[id] >> 8, Graphics.BOTTOM|Graphics.HCENTER, 0, objFrame[id]);
        break;

        case 5: // intro parts
          switch (objKind[id]) {
            case 1:
              sprites[43].draw(graphics, objX[id] >> 8, objY[id] >> 8, Graphics.BOTTOM|Graphics.HCENTER, 0, 1);
              continue;
            case 2: {
              int x = objX[id] >> 8;
              sprites[43].draw(graphics, x, 0, Graphics.TOP|Graphics.LEFT, 0, 2);
              graphics.setColor(0);
              graphics.fillRect(x-88, 0, 88, 220);
              continue;
            }
            case 3: {
              int x = objX[id] >> 8;
              int y = objY[id] >> 8;
              sprites[43].draw(graphics, x, y, Graphics.TOP|Graphics.RIGHT, 0, 3);
              graphics.setColor(0);
              graphics.fillRect(x, 0, 88, 220);
              continue;
            }
            case 10:
              sprites[43].draw(graphics, objX[id] >> 8, objY[id] >> 8, Graphics.BOTTOM|Graphics.HCENTER, 0, 4);
              continue;
            case 11:
              sprites[43].draw(graphics, objX[id] >> 8, objY[id] >> 8, Graphics.BOTTOM|Graphics.HCENTER, 0, 5);
              continue;
            default:
              continue;
          }

        case 7: // letter
          font.draw(graphics, objX[id] >> 8, objY[id] >> 8, Graphics.BOTTOM|Graphics.HCENTER, fontChars.indexOf(objKind[id]));
        break;
      }
    }
  }
}

private void drawTree(Graphics graphics) {
  for (int id = 0; id < nodeCount; ++id) {
    int cx = nodeX[id];
    int cy = nodeY[id];
    switch (nodeType[id]) {
      case 1: {
        int halfWidth = -nodeHalfWidth[id];

        int offsetX = halfWidth*nodeCos[id];
        int offsetY = halfWidth*nodeSin[id];

        int leftX = offsetX>>(8+4);
        int leftY = offsetY>>(8+4);
        int rightX = (-offsetX)>>(8+4);
        int rightY = (-offsetY)>>(8+4);
        leftX += cx;
        leftY += cy;
        rightX += cx;
        rightY += cy;

        graphics.setColor(0x404040);
        graphics.drawRect(cx, cy-nodeHeight[id]+2, 0, nodeHeight[id]-2);

        if (alarmTimer > 0) graphics.setColor(frame%2 == 0 ? 0xbb0000 : 0xff0000);
        else graphics.setColor(0xffffff);
        if (state != -1 && state != 3) graphics.fillRect(leftX, leftY-1, rightX-leftX+1, 3);
        else {
          graphics.drawLine(leftX, leftY, rightX, rightY);
          graphics.drawLine(leftX, leftY+1, rightX, rightY+1);
          graphics.drawLine(leftX, leftY-1, rightX, rightY-1);
        }

        sprites[6].draw(graphics, cx, cy, Graphics.VCENTER|Graphics.HCENTER, 0, selectedSwitch == id ? nodeSwitch[id]+4 : nodeSwitch[id]);
      break;
      }

      case 2: {
        graphics.setColor(0x404040);
        graphics.drawRect(cx, cy-nodeHeight[id]+2, 0, nodeHeight[id]-2);
        int block = nodeBlock[id];
        int width = blockWidth(block);
        int height = blockImageHeight(block);
        int x = cx-(width>>1);
        int y = cy;
        if (block < 6) {
          int fill = nodeWeight[id] >> 8;
          sprites[10].draw(graphics, x, y, Graphics.TOP|Graphics.LEFT, 0, block);
          sprites[13].draw(graphics, x+gaugeOffsets[block][0], y+gaugeOffsets[block][1], Graphics.TOP|Graphics.LEFT, 0, gaugeFrameStarts[block]+fill);
          if (nodeLocked[id] > 0) sprites[17].draw(graphics, cx, y+height-1, Graphics.TOP|Graphics.HCENTER, 0, 0);
        } else if (block < 100) {
          if (blockHighlights[block-6] == 1) {
            sprites[37].draw(graphics, cx, cy+blockImageHeight(block)/2-2, Graphics.VCENTER|Graphics.HCENTER, 0, (frame>>2)%2);
          }
          blockSprites[block-6].draw(graphics, x, y, Graphics.TOP|Graphics.LEFT, 0, blockSprites[block-6].currentFrame);
        } else if (block < 128) {
          if (block == 100+13) cx -= 10;
          int start = creditLines[block-100][0];
          int count = creditLines[block-100][1];

          int lineY = cy;
          for (int line = 0; line < count; ++line) {
            int lineHeight = textHeight(lines[start+line]);
            if (lineY+lineHeight >= 0 && lineY <= 220) {
              drawText(graphics, lines[start+line], cx, lineY, Graphics.TOP|Graphics.HCENTER);
            }
            lineY += lineHeight;
          }
        }
      break;
      }
    }
  }
  if (state == -1) {
    for (int i = 0; i < switchKeys.length; ++i) {
      if (switchKeys[i][0] != 0) sprites[16].draw(graphics, nodeX[switchKeys[i][0]], nodeY[switchKeys[i][0]]+7, Graphics.TOP|Graphics.HCENTER, 0, keyLabels[switchKeys[i][1]]);
    }
  }
  if (state == -2) {
    for (int i = 0; i < switchKeys.length; ++i) {
      if (switchKeys[i][0] != 0) sprites[16].draw(graphics, nodeX[switchKeys[i][0]], nodeY[switchKeys[i][0]]+blockImageHeight(nodeBlock[switchKeys[i][0]])+2, Graphics.TOP|Graphics.HCENTER, 0, keyLabels[switchKeys[i][1]]);
    }
  }
}

private static void drawWheelLine(Graphics gc, int x, int topY, int bottomY, int phase, int color, int direction) {
  gc.setColor(color);
  gc.drawLine(x+wheelLines[1][phase][0]*direction, bottomY+wheelLines[1][phase][1], x+wheelLines[1][phase][2]*direction, bottomY+wheelLines[1][phase][3]);
  gc.drawLine(x+wheelLines[0][phase][2]*direction, topY+wheelLines[0][phase][3], x+wheelLines[1][phase][0]*direction, bottomY+wheelLines[1][phase][1]);
}

private void drawWheels(Graphics g) {
  int leftX = leftWall-6+2, rightX = rightWall+6-1-2, top = (state != -1 && state != 3 ? 0 : sprites[9].getFrameHeight(0)), outerPhase = (Integer.MAX_VALUE-animFrame)%6, innerPhase = (Integer.MAX_VALUE-animFrame-4)%2;
  if (state != 1) {
    drawWheelLine(g, leftX, top, 176, innerPhase, 0xc0c0c0, 1); drawWheelLine(g, leftX+1, top, 176, innerPhase, 0x7e7c7c, 1);
    drawWheelLine(g, leftX-13+4, top, 176, outerPhase, 0xc0c0c0, 1); drawWheelLine(g, leftX+1-13+4, top, 176, outerPhase, 0x7e7c7c, 1);

    drawWheelLine(g, rightX, top, 176, innerPhase, 0x7e7c7c, -1); drawWheelLine(g, rightX+1, top, 176, innerPhase, 0xc0c0c0, -1);
    drawWheelLine(g, rightX+13-4, top, 176, outerPhase, 0x7e7c7c, -1); drawWheelLine(g, rightX+1+13-4, top, 176, outerPhase, 0xc0c0c0, -1);

    sprites[18].draw(g, 0, 220, Graphics.BOTTOM|Graphics.LEFT, 0, (animFrame>>1)%2);
    sprites[18].draw(g, 176, 220, Graphics.BOTTOM|Graphics.RIGHT, 1, (animFrame>>1)%2);
    return;
  }
  drawWheelLine(g, leftX-13+4, top, 176, outerPhase, 0x404040, 1); sprites[18].draw(g, 0, 220, Graphics.BOTTOM|Graphics.LEFT, 0, (animFrame>>1)%2);
}

private void drawScene(Graphics g) {
  drawObjects(g, 1);
  drawTree(g);
  drawObjects(g, 0);
  drawObjects(g, -1);
}

private void drawHud(Graphics g) {
  sprites[9].draw(g, 88, 0, Graphics.TOP|Graphics.HCENTER, 0, 0);
  if (g == offscreenGraphics) {
    if (rangeBlink == 0) sprites[19].draw(g, 88, 2, Graphics.TOP|Graphics.HCENTER, 0, tolerance-1);
  } else {
    if (rangeBlink > 0 && frame%2 == 0) sprites[19].draw(g, 88, 2, Graphics.TOP|Graphics.HCENTER, 0, rangeBlink > 15 ? tolerance-1 : nextTolerance-1);
    else sprites[19].draw(g, 88, 2, Graphics.TOP|Graphics.HCENTER, 0, tolerance-1);
  }

  int x = 173;
  for (int i = 0; i < maxLives; ++i) {
    int full = (i < lives ? 1 : 0);
    sprites[11].draw(g, x, 2, Graphics.TOP|Graphics.RIGHT, 0, full);
    x -= sprites[11].getFrameWidth(full);
  }
  x = 3;
  for (int i = 0; i < scoreText.length(); ++i) {
    int digit = scoreText.charAt(i)-'0';
    sprites[14].draw(g, x, 2, Graphics.TOP|Graphics.LEFT, 0, digit);
    x += sprites[14].getFrameWidth(digit) + 1;
  }
}

private void drawGame(Graphics g) {
  if (cachedRender == 1) {
    g.drawImage(offscreen, 0, 0, Graphics.TOP|Graphics.LEFT);

    drawWheels(g);

    drawObjects(g, 0);

    if (rangeBlink > 0 && frame%2 == 0) sprites[19].draw(g, 88, 2, Graphics.TOP|Graphics.HCENTER, 0, rangeBlink > 15 ? tolerance-1 : nextTolerance-1);

    if (messageBox != 0 || machine != 0) drawObjects(g, -1);
  } else {
    images[1].draw(g, 0, 0, Graphics.TOP|Graphics.LEFT, 0);
    drawWheels(g);
    drawScene(g);
    drawHud(g);
  }

  int barHeight = sprites[9].getFrameHeight(0);
  sprites[9].draw(g, 0, barHeight, Graphics.TOP|Graphics.LEFT, 0, 4);
  sprites[9].draw(g, 176, barHeight, Graphics.TOP|Graphics.RIGHT, 0, 5);

  // Balance indicator
  int offset;
  if ((offset = 25*(nodeAngle[rootNode]/rootBalanceFactor)/4>>8) < -25) offset = -25;
  if (offset > 25) offset = 25;
  sprites[9].draw(g, 88+offset, 0, Graphics.TOP|Graphics.HCENTER, 0, 2);

  if (machine != 0) drawMachine(g);

  if (messageBox != 0) drawMessageBox(g);
  if (!paused) sprites[42].draw(g, 174, 219, Graphics.BOTTOM|Graphics.RIGHT, 0, 2);
}

private void drawMenu(Graphics g) {
  for (int i = 0; i < 176; i += sprites[41].getFrameWidth(0)) sprites[41].draw(g, i, 0, Graphics.TOP|Graphics.LEFT, 0, 0);
  drawObjects(g, 1);
  drawTree(g);
  sprites[36].draw(g, nodeX[rootNode], nodeY[rootNode]-nodeHeight[rootNode], Graphics.VCENTER|Graphics.HCENTER, 0, 0);

  drawObjects(g, 0);
  sprites[20].draw(g, 88, 0, Graphics.TOP|Graphics.HCENTER, 0, 0);
  sprites[20].draw(g, 0, 220, Graphics.BOTTOM|Graphics.LEFT, 0, 1);
  if (messageBox == 0 && !paused) drawSoftKeys(g, 0, 1);
  if (flyingLetters != 0) sprites[8].draw(g, 176, 220, Graphics.BOTTOM|Graphics.RIGHT, 0, 1);

  drawObjects(g, -1);

  if (messageBox != 0) drawMessageBox(g);

  if (messageBox != 0 && (hintId == 16 || hintId == 17)) drawSoftKeys(g, 0, 1);
}

private void drawScreen(Graphics g) {
  switch (state) {
    case -3: // splash screens
      g.setColor((sprites[1].currentFrame == 0 ? 0xffffff : splashColor));
      g.fillRect(0, 0, 176, 220);
      sprites[1].draw(g, 88, 110, Graphics.VCENTER|Graphics.HCENTER, 0, sprites[1].currentFrame);
      drawLines(g, 88, 218-wrappedHeight-7, 220, Graphics.TOP|Graphics.HCENTER, lines, false);
    break;

    case 1: // credits
      images[1].draw(g, 0, 0, Graphics.TOP|Graphics.LEFT, 0);
      drawWheels(g);
      drawScene(g);
      if (!paused) drawSoftKeys(g, -1, 1);
    break;

    case 2: // intro
      sprites[43].draw(g, 88, 220, Graphics.BOTTOM|Graphics.HCENTER, 0, 0);

      drawObjects(g, 0);
      if (frame > 180) {
        // Wavy reveal of the intro text
        for (int i = 0; i < 176; i += 4) {
          int height = introScroll + (sin(i+frame*3)*5>>12);
          g.setClip(i, storyTop+7, 4, height);
          g.drawImage(offscreen, 0, 0, Graphics.TOP|Graphics.LEFT);
        }
        g.setClip(0, 0, 176, 220);
      }
      if (settings[0] > 1 || settings[0] == 1 && introScroll >= 220-storyTop-7-5) {
        if (!paused) drawSoftKeys(g, 2, -1);
      }
    break;

    case 3: // level end
      drawGame(g);
      if (!levelWon) {
        if (sprites[39].getFrameImage(0) != GameMidlet.missingImage) sprites[39].draw(g, 88, 110, Graphics.VCENTER|Graphics.HCENTER, 0, 0);
        else drawPanel(g, 18, 70, 140, 80);
        int height = 0;
        for (int i = 0; i < lineCount; ++i) {
          height += textHeight(lines[i]);
        }
        drawLines(g, 88, (220-height)/2, 80, Graphics.VCENTER|Graphics.HCENTER, lines, false);
      }
      if (frame > endDelay && !paused) drawSoftKeys(g, (levelWon ? 2 : 3), -1);
    break;

    case 4: // story
      sprites[43].draw(g, 88, 220, Graphics.BOTTOM|Graphics.HCENTER, 0, 0);
      sprites[43].draw(g, introX, introY, Graphics.BOTTOM|Graphics.HCENTER, 0, 1);
      if (!paused) drawSoftKeys(g, -1, 1);
    break;

    case 5: { // fireworks
      images[1].draw(g, 0, 0, Graphics.TOP|Graphics.LEFT, 0);
      drawObjects(g, 1);
      drawObjects(g, 0);
      drawObjects(g, -1);
      String currentName = (nameText.length() == 0 && !composing ? texts[47] : nameText);
      int width = currentName.length()*charWidth;
      int x = (176-width)/2;

      drawText(g, currentName, x, 2, Graphics.TOP | Graphics.LEFT);
      x += width;
      if (!greetsMode) {
        if (!composing) {
          g.setColor(0xff00ff);
          if ((frame/10)%2 == 0) {
            g.fillRect(x+1, 2, 2, charHeight);
          }
        } else {
          char chr = keypadLetters[keyGroup][keyIndex];
          g.setColor(0xff00ff);
          g.fillRect(x+1, 1, charWidth+2, charHeight+2);
          g.setColor(0x000000);
          drawText(g, "" + chr, x+2, 2, Graphics.TOP | Graphics.LEFT);
        }
      }
      if (!greetsMode && !paused) drawSoftKeys(g, -1, 1);
    break;
    }

    case  6: // level start
      g.setClip(0, 0, 176, revealHeight);
      g.drawImage(offscreen, 0, 0, 0);

      for (int i = 0; i < 32; ++i) {
        g.setClip(0, revealHeight+i-32, 176, 1);
        g.drawImage(offscreen, 0, i+waveOffsets[i]-48, 0);
      }

      g.setClip(0, 0, 176, 220);
    break;

    case  7: // demo
      g.drawImage(offscreen, 0, 0, Graphics.TOP|Graphics.LEFT);

      if (!paused) drawSoftKeys(g, 0, -1);
    break;

    case  8: { // loading
      sprites[44].draw(g, 2, 2, Graphics.TOP|Graphics.LEFT, 0, 0);
      int iconHeight = sprites[44].getFrameHeight(0);
      int height = (iconHeight*loadedCount<<8)/pendingSprites.length >> 8;
      g.setClip(2, 2+iconHeight-height, 176, height);
      sprites[44].draw(g, 2, 2, Graphics.TOP|Graphics.LEFT, 0, 1);
      g.setClip(0, 0, 176, 220);
    break;
    }
  }

  if (state != 3) {
    if (machine != 0) drawMachine(g);

    if (messageBox != 0) drawMessageBox(g);
  }

  if (state != 8 &&
      !(state == 3 && paused) &&
      state != -3 &&
      state != 6 &&
      state != 1 &&
      state != 4 &&
      state != 5) {
    if (state == 2 && (settings[0] == 1)) return;
    sprites[42].draw(g, 174, 219, Graphics.BOTTOM|Graphics.RIGHT, 0, 2);
  }
}

private void drawSoftKeys(Graphics g, int left, int right) {
  if (left >= 0) {
    if (state != -2 || messageBox != 0 && (messageBox == 0 || hintId == 16 || hintId == 17)) sprites[8].draw(g, 0, 220, Graphics.BOTTOM|Graphics.LEFT, 0, 0);
    sprites[7].draw(g, 2, 217, Graphics.BOTTOM|Graphics.LEFT, 0, left);
  }
  if (right >= 0) {
    if (state != -2 || messageBox != 0 && (messageBox == 0 || hintId == 16 || hintId == 17)) {
      if (state != 4) sprites[8].draw(g, 176, 220, Graphics.BOTTOM|Graphics.RIGHT, 0, 1);
    }
    sprites[7].draw(g, 174, 217, Graphics.BOTTOM|Graphics.RIGHT, 0, right);
  }
}

private void addScore(int how, int value) {
  switch(how) {
    case 0:
      score += value;
    break;

    case 1:
      score += value*10*level;
    break;
  }

  if (score < 0) score = 0;
  if (score > 99999) score = 99999;
  scoreText = Integer.toString(score);

  if (score < 10) scoreText = "0000" + scoreText;
  else if (score < 100) {scoreText = "000" + scoreText;}
  else if (score < 1000) {scoreText = "00" + scoreText;}
  else if (score < 10000) {scoreText = "0" + scoreText;}

  dirty = true;
}

private void startLevel(int newLevel) {
  demoIndex = 0;
  level = newLevel;

  if (level == 1) {
    score = 0;
    lives = 3;
    maxLives = lives;
  }

  changeState(-1);
}

private void closeMessageBox() {
  objTimer[messageBox] = 0; objMode[messageBox] = 1;
}

private void advanceLevel() {
  score = newScore;
  lives += bonusLives;
  if (lives > maxLives) maxLives = lives;

  ++level;
}

private void updateMessageBox() {
  if (keys[0] > pressedLevel) {
    if (firstLine-visibleLines < 0) firstLine = 0; else firstLine -= visibleLines;
  }
  if (keys[1] > pressedLevel &&
      firstLine+visibleLines < lineCount) {
    firstLine += visibleLines;
  }

  if (keys[4] > pressedLevel && objMode[messageBox] == 0 && objTimer[messageBox] > boxSteps) {
    if (hintId == 16) quit(); else
    if (hintId == 17) startLevel(level); else
    if (pendingGift > 0 && hintId == pendingGift) pendingGift = -1; else
    if (pendingGift >= 0) showHint(level%2 == 0 ? 0 : 1, pendingGift); else
    if (state != 4) closeMessageBox();

    if (state == 3 && levelWon && frame > endDelay && pendingGift < 0) {
      advanceLevel();
      startLevel(level);
    }
  }

  if (keys[6] > pressedLevel) {
    if (hintId == 16) {
      closeMessageBox();
      return;
    }
    if (hintId == 17) {
      startLevel(1);
      return;
    }

    if (state == 4) {
      changeState(-2);
      return;
    }

    pause();
  }
}

private void updateMenu() {
  if (messageBox != 0) {
    updateMessageBox();
    return;
  }

  if (keys[4] > pressedLevel) {
    if (canContinue) {
      showHint(1, 17);
    } else {
      startLevel(1);
    }
  }
  if (keys[6] > pressedLevel) {
    showHint(1, 16);
  }
  if (keys[10] > pressedLevel) {
    String version = "";
    try {
      version = GameMidlet.instance.getAppProperty("MIDlet-Version");
    } catch (Exception exception)
    {
    }
    showMessage(replaceMarker(9527, texts[1], version));
  }

  if (keys[11] > pressedLevel && settings[14] >= 0) {
    clearHighlight(15);
    changeState(4);
  }

  if (keys[13] > pressedLevel && settings[6] >= 0) {
    clearHighlight(7);
    changeState(1);
  }

  if (keys[17] > pressedLevel) {
    settings[2] = (settings[2]+1)%2;
    saveSettings();
  }
  if (keys[16] > pressedLevel && settings[10] >= 0) {
    clearHighlight(11);
    changeState(5);
  }

  if (keys[15] > pressedLevel && settings[8] >= 0) {
    clearHighlight(9);
    settings[8] = (settings[8]+1)%2;
    saveSettings();
    if (settings[8] == 1) showHint(1, 15);
  }

  if (keys[12] > pressedLevel && settings[12] >= 0) {
    clearHighlight(13);
    randomMode = true;
    startLevel(1);
  }

  // Key sequence that unlocks everything
  int len = cheatInput.length();
  if (keys[8] > pressedLevel) cheatInput += '#';
  if (keys[7] > pressedLevel) cheatInput += '*';
  if (cheatInput.length() > len && cheatInput.indexOf("*##*") >= 0) {
    settings[17] = backgrounds[1].length;
    if (!cheatsOn) showMessage("holy ketchup!");
    if (cheatsOn) {
      for (int i = 0; i < 10; ++i) unlockGift(i);
      pendingGift = -1;
      changeState(-2);
    }
    cheatsOn = true;
    cheatInput = "";
  }
}

private void clearHighlight(int id) {
  if (settings[id] == 1) {
    settings[id] = 0;
    saveSettings();
  }
}

private void updateScreenInput() {
  if (state == 8) return;
  if (messageBox != 0) {
    updateMessageBox();
    return;
  }

  switch (state) {
    case  1: // credits
      if (keys[0] > heldLevel) rootY += 10;
      if (keys[1] > heldLevel) rootY -= 10;
      if (keys[6] > pressedLevel) changeState(-2);
      if (rootY > -2) { rootY = -2; return;}
    break;

    case  2: // intro
      if ((settings[0] > 1 || settings[0] == 1 && introScroll >= 220-storyTop-7-5) &&
            keys[4] > pressedLevel) {
        changeState(-2);
      }
      if (keys[6] > pressedLevel) {
        pause();
        return;
      }
    break;

    case  3: // level end
      if (keys[4] > pressedLevel && !levelWon && frame > endDelay) {
        startLevel(lives == 0 ? 1 : level);
      }
      if (keys[6] > pressedLevel) {
        pause();
        return;
      }
    break;

    case 4: return;

    case  5: { // fireworks
      if (keys[6] > pressedLevel) {
        changeState(-2);
      }
      if (greetsMode) return;
      if (keys[4] > pressedLevel &&
          keys[14] <= pressedLevel) {
        int rocket = spawnFirework(-2, 88<<8, 220<<8, fireworkColors[rand(fireworkColors.length)]);
        objMode[rocket] = -1;
      }
      boolean isButtonPressed = false;
      int oldGroup = keyGroup;
      if (keys[7] > pressedLevel ||
          keys[8] > pressedLevel) {

        if (composing) {
          composing = false;
        } else if (nameText.length() > 0) {
          nameText = nameText.substring(0, nameText.length()-1);
          keyTimeout = System.currentTimeMillis()+700L;
          composing = false;
        }
      }
      if (keys[7] > heldLevel ||
          keys[8] > heldLevel) {
        if (keyTimedOut()) nameText = "";
      }
      if (keys[9] > pressedLevel) {
        letterQueue = nameText;
      }
      if (keys[10] > pressedLevel) {keyGroup = 1; isButtonPressed = true;}
      if (keys[11] > pressedLevel) {keyGroup = 2; isButtonPressed = true;}
      if (keys[12] > pressedLevel) {keyGroup = 3; isButtonPressed = true;}
      if (keys[13] > pressedLevel) {keyGroup = 4; isButtonPressed = true;}
      if (keys[14] > pressedLevel) {keyGroup = 5; isButtonPressed = true;}
      if (keys[15] > pressedLevel) {keyGroup = 6; isButtonPressed = true;}
      if (keys[16] > pressedLevel) {keyGroup = 7; isButtonPressed = true;}
      if (keys[17] > pressedLevel) {keyGroup = 8; isButtonPressed = true;}
      if (keys[18] > pressedLevel) {keyGroup = 9; isButtonPressed = true;}
      if (isButtonPressed) {
        if (keyTimedOut() || !composing) {
          keyIndex = 0;
          keyTimeout = System.currentTimeMillis()+700L;
          composing = true;
        } else {
          if (oldGroup != keyGroup) {
            typeChar(keypadLetters[oldGroup][keyIndex]);
            keyIndex = 0;
          } else {
            keyIndex = (keyIndex+1)%keypadLetters[keyGroup].length;
          }
          keyTimeout = System.currentTimeMillis()+700L;
          composing = true;
        }
        return;
      }
    break;
    }

    case  6: // level start
      if (keys[4] > pressedLevel) {
        revealHeight = 220;
        enterState(nextState);
      }
      if (keys[6] > pressedLevel) {
        pause();
        return;
      }
    break;

    case  7: // demo
      if (keys[4] > pressedLevel ||
          keys[2] > pressedLevel) {
        if (demoIndex < backgrounds[3].length-1) {
          ++demoIndex;
          changeState(7);
        } else {
          changeState(-2);
        }
      }
      if (keys[3] > pressedLevel && demoIndex > 0) {
        --demoIndex;
        changeState(7);
      }
    break;
  }
}

private void typeChar(char chr) {
  nameText += chr; composing = false;

  if (nameText.equals("greets")) {
    greetsMode = true;
    for (int i = 0; i < objectCount; ++i) {
      if (objType[i] == 7 || // letter
           objType[i] == 1) // villager
           clearObject(i);
    }
    retractMachine();
    scatterText("ember fox quill nova");
    return;
  }

  addLetter(chr,
   -((frame % 2)*10 + 10), groundY,
    rand(2), speeds[5], 0x44);
}

private boolean keyTimedOut() {
  if (keyTimeout < System.currentTimeMillis()) return true;
  return false;
}

private void updateGameInput() {
  if (messageBox != 0) {
    updateMessageBox();
    return;
  }

  for (int i = 0; i < 20; ++i) {
    if (keys[i] > pressedLevel) {
      if (keys[4] <= pressedLevel &&
          keys[6] <= pressedLevel &&
          keys[11] <= pressedLevel &&
          keys[10] <= pressedLevel &&
          keys[13] <= pressedLevel &&
          keys[16] <= pressedLevel &&
          keys[7] <= pressedLevel &&
          keys[17] <= pressedLevel &&
          keys[12] <= pressedLevel &&
          keys[15] <= pressedLevel &&
          keys[18] <= pressedLevel &&
          keys[8] <= pressedLevel &&
          keys[9] <= pressedLevel &&
          !randomMode && level == 1) {
        showHint(0, 14);
      }
    }
  }

  if (keys[6] > pressedLevel) {
    pause();
    return;
  }

  // Fire a bubble from the machine
  if (keys[4] > pressedLevel && machine != 0) {
    addScore(1, -1);
    if (score != 0) {
      for (int bubble = 1; bubble < objectCount; ++bubble) {
       if (objType[bubble] == 0) {
         objType[bubble] = 3;
         objX[bubble] = objX[machine]+(cos(aimAngle)*20>>12) << 8;
         objY[bubble] = objY[machine]-(sin(aimAngle)*20>>12) << 8;
         objDx[bubble] = cos(aimAngle)*speeds[4]>>12 << 8;
         objDy[bubble] = -(sin(aimAngle)*speeds[4]>>12) << 8;
         objMode[bubble] = 2;
         break;
       }
      }
    } else {
      showHint(1, 13);
    }
  }
  if (keys[10] > pressedLevel) {
    if (switchKeys[0][0] != 0) nodeSwitch[switchKeys[0][0]] = (nodeSwitch[switchKeys[0][0]]+1)%2;
  } else if (keys[13] > pressedLevel) {
    if (switchKeys[1][0] != 0) nodeSwitch[switchKeys[1][0]] = (nodeSwitch[switchKeys[1][0]]+1)%2;
  } else if (keys[16] > pressedLevel) {
    if (switchKeys[2][0] != 0) nodeSwitch[switchKeys[2][0]] = (nodeSwitch[switchKeys[2][0]]+1)%2;
  } else if (keys[7] > pressedLevel) {
    if (switchKeys[3][0] != 0) nodeSwitch[switchKeys[3][0]] = (nodeSwitch[switchKeys[3][0]]+1)%2;
  } else if (keys[17] > pressedLevel) {
    if (switchKeys[4][0] != 0) nodeSwitch[switchKeys[4][0]] = (nodeSwitch[switchKeys[4][0]]+1)%2;
  } else if (keys[12] > pressedLevel) {
    if (switchKeys[5][0] != 0) nodeSwitch[switchKeys[5][0]] = (nodeSwitch[switchKeys[5][0]]+1)%2;
  } else if (keys[15] > pressedLevel) {
    if (switchKeys[6][0] != 0) nodeSwitch[switchKeys[6][0]] = (nodeSwitch[switchKeys[6][0]]+1)%2;
  } else if (keys[18] > pressedLevel) {
    if (switchKeys[7][0] != 0) nodeSwitch[switchKeys[7][0]] = (nodeSwitch[switchKeys[7][0]]+1)%2;
  } else if (keys[8] > pressedLevel) {
    if (switchKeys[8][0] != 0) nodeSwitch[switchKeys[8][0]] = (nodeSwitch[switchKeys[8][0]]+1)%2;
  } else if (keys[9] > pressedLevel) {
    if (switchKeys[9][0] != 0) nodeSwitch[switchKeys[9][0]] = (nodeSwitch[switchKeys[9][0]]+1)%2;
  }

  int oldSelected = selectedSwitch;
  selectedSwitch = 0;
  if (keys[10] > heldLevel) {
    if (switchKeys[0][0] != 0) selectedSwitch = switchKeys[0][0];
  } else if (keys[13] > heldLevel) {
    if (switchKeys[1][0] != 0) selectedSwitch = switchKeys[1][0];
  } else if (keys[16] > heldLevel) {
    if (switchKeys[2][0] != 0) selectedSwitch = switchKeys[2][0];
  } else if (keys[7] > heldLevel) {
    if (switchKeys[3][0] != 0) selectedSwitch = switchKeys[3][0];
  } else if (keys[17] > heldLevel) {
    if (switchKeys[4][0] != 0) selectedSwitch = switchKeys[4][0];
  } else if (keys[12] > heldLevel) {
    if (switchKeys[5][0] != 0) selectedSwitch = switchKeys[5][0];
  } else if (keys[15] > heldLevel) {
    if (switchKeys[6][0] != 0) selectedSwitch = switchKeys[6][0];
  } else if (keys[18] > heldLevel) {
    if (switchKeys[7][0] != 0) selectedSwitch = switchKeys[7][0];
  } else if (keys[8] > heldLevel) {
    if (switchKeys[8][0] != 0) selectedSwitch = switchKeys[8][0];
  } else if (keys[9] > heldLevel) {
    if (switchKeys[9][0] != 0) selectedSwitch = switchKeys[9][0];
  }
  if (selectedSwitch != oldSelected) {
    if (selectedSwitch == 0) sprites[6].draw(offscreenGraphics, nodeX[oldSelected], nodeY[oldSelected], Graphics.VCENTER|Graphics.HCENTER, 0, nodeSwitch[oldSelected]);
    else sprites[6].draw(offscreenGraphics, nodeX[selectedSwitch], nodeY[selectedSwitch], Graphics.VCENTER|Graphics.HCENTER, 0, nodeSwitch[selectedSwitch]+4);
  }
}

private int spawnFirework(int shape, int x, int y, int color) {
  int id = -1;
  if (shape == -1) {
    for (int i = 0; i < 6; ++i) {
      for (int j = 0; j < 6; ++j) {
        int angle = i*3 + rand(3);
        int speed = 2*tableCos(j*3 + rand(3));
        id = addParticle(
          shape,
          x, y,
          tableCos(angle)*speed<<8>>16, tableSin(angle)*speed<<8>>16,
          color, 30+rand(30)
          );
      }
    }
  } else if (shape == -2) {
    id = addParticle(
          shape,
          x, y,
          ((cos(aimAngle)*4>>12) << 8), (-(sin(aimAngle)*20>>12)) << 8,
          color, Integer.MAX_VALUE
          );
  } else {
    int offset = 0;

    for (int i = 0; i < shape; ++i) offset += shapeSizes[i]*2;

    int rotation = 11 + rand(14);

    for (int i = 0, pos = offset; i < shapeSizes[shape]; ++i, pos += 2) {
      int px = -shapePoints[pos];
      int py = shapePoints[pos+1];

      int dx = (px * tableCos(rotation) - py * tableSin(rotation))/2,
          dy = (px * tableSin(rotation) + py * tableCos(rotation))/2;

      id = addParticle(
          shape,
          x, y,
          dx, dy,
          color, 30+rand(30)
          );
    }
  }

  return id;
}

private int addParticle(int kind, int x, int y, int dx, int dy, int color, int life) {
  for (int i = 1; i < objectCount; ++i) {
    if (objType[i] == 0) {
      objType[i] = 2;
      objKind[i] = kind;
      objX[i] = x;
      objY[i] = y;
      objW[i] = x;
      objH[i] = y;
      objDx[i] = dx;
      objDy[i] = dy;
      objParam[i] = color;
      objTimer[i] = life;
      objLayer[i] = 1;
      return i;
    }
  }
  // No free slot: reuse an old particle
  for (int i = 1; i < objectCount; ++i) {
    if (objType[i] == 2) {
      clearObject(i);
      return i;
    }
  }
  return objectCount-1;
}

private static int tableSin(int angle) {
  int index;
  if ((index = angle%36) <= 9) return sineTable[index];
  if (index <= 18) return sineTable[18-index];
  if (index <= 27) return -sineTable[index-18];
  return -sineTable[36-index];
}

private static int tableCos(int angle) {
  return tableSin(angle+9);
}

private void endLevel(boolean success) {
    if (levelOver) return; levelOver = true;
    levelWon = success;

    state = 3; frame = 0;
    if (success) {
      cachedRender = 0;

      endDelay = 100;
      catchPercent = droppedCount > villagerCount ? 100 : (droppedCount*100<<8)/villagerCount >> 8;
      catchBonus = 100+(100-catchPercent)*5*level;

      rescuePercent = darwinCount == 0 ? 0 : (rescuedCount*100<<8)/darwinCount >> 8;
      rescueBonus = rescuePercent * 10 * level;

      extraBonus = 0;

      totalBonus = catchBonus+rescueBonus+extraBonus;
      newScore = score+totalBonus;

      bonusLives = (droppedCount == 0 && lives < 4) ? 1 : 0;

      if (!randomMode) {
        if (newScore > settings[4]) {
          newRecord = true;
          if (!cheatsOn) settings[4] = newScore;
        }
        if (level%2 == 0 && settings[17]+1 <= backgrounds[1].length) ++settings[17];
        unlockGift(level);
        saveSettings();
      }
      for (int i = 0; i < objectCount; ++i) {
        if (objType[i] == 1 && // villager
            objKind[i] != 2 // but not darwin
           ) clearObject(i);
      }

      sounds[2].play();
      return;
    }
    endDelay = 20;
    for (int i = 0; i < nodeCount; ++i) {
      if (nodeType[i] == 2) nodeLocked[i] = nodeWeight[i] >> 8;
    }

    String msg;
    if (randomMode) {
      msg = texts[53];
    } else {
      msg = replaceMarker(9502, texts[54], Integer.toString(level));
    }
    wrapText(msg + "\n", 140, lines);

    if (lives == 0) {
      sounds[3].play();
    }
}

private void unlockGift(int stage) {
  switch(stage) {
    case 1:
      if (settings[14] < 0) {
        settings[14] = 0; settings[15] = 1; pendingGift = 6;
      }
    break;

    case 2:
      if (settings[10] < 0) {
        settings[10] = 0; settings[11] = 1; pendingGift = 7;
      }
    break;

    case 4:
      if (settings[8] < 0) {
        settings[8] = 0; settings[9] = 1; pendingGift = 8;
      }
    break;

    case 6:
      if (settings[6] < 0) {
        settings[6] = 0; settings[7] = 1; pendingGift = 9;
      }
    break;

    case 9:
      if (settings[12] < 0) {
        settings[12] = 0; settings[13] = 1; pendingGift = 10;
      }
    break;
  }
}

private void renderBuffer(Graphics g) {
  images[1].draw(g, 0, 0, Graphics.TOP|Graphics.LEFT, 0);
  drawTree(g);
  drawHud(g);
}

private void updateGame() {
  if (cachedRender == 1) {
    updateCached();
    return;
  }
  updateWorld();
}

// Alternates between redrawing the background buffer and updating the world
private void updateCached() {
  if (frame == frameDelay/2) {
    if (state == -1 && level == 1 && !randomMode) showHint(0, 2);
  }

  if (halfFrame == 0) {
    if (dirty) {
      layoutNode(rootNode, rootX, rootY);

      renderBuffer(offscreenGraphics);

      dirty = false;
    }
  } else {
    for (int step = 0; step < 1; ++step) {
      updateBalance();
      updateObjects();

      ++animFrame;
      if (alarmTimer > 0) {
        --alarmTimer;
        if (alarmTimer == 0) {
          showHint(1, 12);

          dirty = true;
        }
      }
      if (rangeBlink > 0) {
        --rangeBlink;
        if (rangeBlink == 0) {
          tolerance = nextTolerance;
          sprites[19].draw(offscreenGraphics, 88, 2, Graphics.TOP|Graphics.HCENTER, 0, tolerance-1);
        }
      }
    }
  }
}

private void updateScreen() {
  switch(state) {
    case -3: // splash screens
      changeState(2);
      return;

    case  1: // credits
      updateWorld();
      --rootY;
      if (creditsTopNode >= 0 && nodeY[creditsTopNode] <= 20) {
        animFrame = 0;
        while (nodeY[creditsTopNode] < 20) {
          ++rootY;
          layoutNode(rootNode, rootX, rootY);
        }
      }
    break;

    case  2: // intro
      updateWorld();
      if (frame == 180 && settings[2] == 1) sounds[1].play();
      if (frame > 180) {
        ++introScroll;
        if (introScroll > 220) {introScroll = 220; return;}
      }
    break;

    case  3: // level end
      updateGame();
      if (levelWon) {
        dirty = true;

        if (frame == endDelay) {
          for (int i = 0; i < objectCount; ++i) {
            if (objType[i] == 2) clearObject(i);
          }

          String summary = (randomMode ? texts[27] : texts[26])
             + "\n\n" + texts[32] + "\n" + texts[57] + "\n" + texts[58] + texts[59];

          summary = replaceMarker(9504, replaceMarker(9503, replaceMarker(9502, summary, Integer.toString(level)), Integer.toString(catchPercent)), Integer.toString(catchBonus));
          String rescue = replaceMarker(9505, replaceMarker(9507, texts[38], Integer.toString(rescueBonus)), Integer.toString(rescuePercent));
          String message = replaceMarker(9511, replaceMarker(9508, replaceMarker(9506, summary, (darwinCount == 0 ? "" : rescue)), ((droppedCount == 0 &&
          lives < 4) ?
           texts[39] + "\n" : "")), Integer.toString(newScore));

          if (newRecord) message += "\n" + texts[48];

          showMessage(message);
        }

        // Fireworks until the summary shows up
        if (frame < endDelay && rand(10) == 0) {
          spawnFirework(-1, rand(88)+44 << 8, 36+rand(73) << 8, fireworkColors[rand(fireworkColors.length)]);
        }

        if (droppedCount == 0 &&
            frame == frameDelay) { scatterText(texts[33]); return; }
      }
    break;

    case  4: // story
      updateWorld();
      if (frame == 10) { showMessage(texts[4]); return;}
    break;

    case  5: // fireworks
      updateWorld();
      if (!greetsMode && frame%20 == 0 && letterQueue.length() > 0) {
        int rocket = spawnFirework(-2, 88<<8, 220<<8, fireworkColors[rand(fireworkColors.length)]);
        char chr = letterQueue.charAt(0);
        objMode[rocket] = chr == '?' ? 26+rand(shapeSizes.length-25-1) : chr-'a';
        letterQueue = letterQueue.substring(1, letterQueue.length());
      }

      if (composing && keyTimedOut()) {
        typeChar(keypadLetters[keyGroup][keyIndex]); return;
      }
    break;

    case  6: // level start
      if (revealHeight < 220) { revealHeight += 2; return;}
      enterState(nextState);
      return;

    case  8: // loading
      if (loadedCount < pendingSprites.length) { Sprite.load(pendingSprites[loadedCount++]); return;}
      Sprite.resourceData = null;
      startState(targetState);
    break;
  }
}

private int addLetter(char chr, int x, int y, int kind, int speed, int targetX) {
  int letter = addObject(7, chr, x, y);

  int id = addObject(1, kind, x, y);
  objParam[id] = targetX;
  objDx[id] = speed;
  objMode[id] = 10;
  objLink[id] = letter;
  objLink[letter] = id;
  objLayer[id] = -1;
  objLayer[letter] = -1;

  return id;
}

// Replaces the first occurrence of the marker character
private static String replaceMarker(int marker, String text, String value) {
  int index = text.indexOf(marker);

  if (index == -1) {
    return text;
  }
  return new StringBuffer().append(text.substring(0, index)).append(value).append(text.substring(index+1, text.length())).toString();
}

private void updateBlockSprites() {
  blockSprites[8] = sprites[36];
  blockSprites[8].currentFrame = 0;
  blockSprites[1] = sprites[25];
  blockSprites[1].currentFrame = settings[2] == 1 ? (frame>>3)%3 : 3;
  blockSprites[2] = sprites[24];
  blockSprites[2].currentFrame = helpFrames[(frame>>2) % helpFrames.length];

  blockSprites[0] = sprites[23];
  blockSprites[0].currentFrame = townFrames[(frame >> 2) % townFrames.length];

  if (settings[14] >= 0) {
    blockSprites[3] = sprites[31];
    blockSprites[3].currentFrame = (frame>>3)%3;
  }
  else {
    blockSprites[3] = sprites[26];
    blockSprites[3].currentFrame = lockedFrames[(frame >> 2) % lockedFrames.length];
  }
  if (settings[12] >= 0) {
    blockSprites[4] = sprites[35];
    blockSprites[4].currentFrame = (frame>>3)%3;
  }
  else {
    blockSprites[4] = sprites[30];
    blockSprites[4].currentFrame = lockedFrames[(frame >> 2) % lockedFrames.length];
  }
  if (settings[8] >= 0) {
    blockSprites[5] = sprites[32];
    blockSprites[5].currentFrame = settings[8] == 1 ? 0 : 1;
  }
  else {
    blockSprites[5] = sprites[27];
    blockSprites[5].currentFrame = lockedFrames[(frame >> 2) % lockedFrames.length];
  }

  if (settings[6] >= 0) {
    blockSprites[6] = sprites[34];
    blockSprites[6].currentFrame = (frame>>3)%2;
  }
  else {
    blockSprites[6] = sprites[29];
    blockSprites[6].currentFrame = lockedFrames[(frame >> 2) % lockedFrames.length];
  }
  if (settings[10] >= 0) {
    blockSprites[7] = sprites[33];
    blockSprites[7].currentFrame = (frame>>3)%3;
  }
  else {
    blockSprites[7] = sprites[28];
    blockSprites[7].currentFrame = lockedFrames[(frame >> 2) % lockedFrames.length];
  }

  blockHighlights[3] = settings[15];
  blockHighlights[4] = settings[13];
  blockHighlights[5] = settings[9];
  blockHighlights[6] = settings[7];
  blockHighlights[7] = settings[11];
}

// Lets villagers carry the letters of a text in from the right, in random order
private void scatterText(String text) {
  int[] order = new int[text.length()];

  for (int i = 0; i < text.length(); ++i) order[i] = i;

  for (int i = 0; i < 5; ++i) {
    for (int j = 0; j < text.length(); ++j) {
      int k = rand(text.length());
      int temp = order[j];
      order[j] = order[k];
      order[k] = temp;
    }
  }

  for (int i = 0; i < text.length(); ++i) {
    int index = order[i];
    if (text.charAt(index) == ' ') continue;

    addLetter(text.charAt(index),
              176+i*20+10, groundY,
              rand(2), -speeds[5], (176-text.length()*charWidth)/2+index*charWidth+26);
    ++flyingLetters;
  }
}

private void updateTitle() {
  updateBlockSprites(); updateWorld();
  if (frame > 30) {
    if (rootY > -75) rootY -= 2; else {
      if (titleIntro) { rootY = -75; titleIntro = false; titleFrame = frame;}
    }
  }

  if (!titleIntro &&
      frame == titleFrame+frameDelay) {
    if (settings[15] == 1 || settings[11] == 1 || settings[7] == 1 || settings[9] == 1 || settings[13] == 1) showHint(1, 11); else showHint(0, 0);
  }
  if (!titleIntro && frame == titleFrame+frameDelay) scatterText(settings[4] <= 0 ? texts[37] : texts[34] + settings[4]);
}

// Lets every branch swing towards its heavier side
private void updateBalance() {
  if (messageBox == 0 || state == 3) {
  for (int i = 0; i < nodeCount; ++i) {
    if (nodeType[i] == 1) {
      if (i == rootNode) nodeAngleSpeed[i] = (nodeWeight[nodeRight[i]]-nodeWeight[nodeLeft[i]])*rootBalanceFactor;
      else nodeAngleSpeed[i] = (nodeWeight[nodeRight[i]]-nodeWeight[nodeLeft[i]])*2;
    }
    nodeAngleSpeed[i] -= nodeAngle[i];
    nodeAngle[i] += nodeAngleSpeed[i]/8;
    nodeAngleSpeed[i] -= nodeAngleSpeed[i]/16;
    if (nodeAngle[i] > 51*256) nodeAngle[i] = 51*256;
    if (nodeAngle[i] < -51*256) nodeAngle[i] = -51*256;
  }
  }
  if (nodeAngle[rootNode] != lastAngle) dirty = true;
  lastAngle = nodeAngle[rootNode];
}

private void updateObjects() {
  if (tiltCooldown > 0) {
    --tiltCooldown;
  }

  int block = lastBlock;
  int left = nodeWeight[nodeLeft[rootNode]] >> 8;
  int right = nodeWeight[nodeRight[rootNode]] >> 8;

  int difference = Math.abs(left-right);
  if (!levelOver && alarmTimer <= 0) {
    if (tilted) {
      if (difference <= tolerance) {
        tilted = false;
      }
    } else {
      // The town tipped over: a life is lost and villagers fall down
      if (difference > tolerance) {
        tilted = true; tiltCooldown = 6;

        if (nodeParent[block] != rootNode) nodeSwitch[nodeParent[block]] = (nodeSwitch[nodeParent[block]]+1)%2;

        nodeLocked[block] = nodeWeight[block]>>8;

        for (int i = 0; i < nodeCount; ++i) {
          if (nodeLocked[i] > 0) {
            if (nodeSide[i] == 0) left -= nodeLocked[i]; else
            right -= nodeLocked[i];
          }
        }

        int side = left > right ? 0 : 1;
        while (left != right) {
          for (int i = 0; i < nodeCount; ++i) {
            if ((nodeType[i] == 2) && (nodeSide[i] == side) && (((nodeWeight[i]>>8)-nodeLocked[i]) > 0)) {
              ++nodeLocked[i];
              if (side == 0) {--left;} else --right;
              break;
            }
          }
        }

        alarmTimer = 15;

        lives -= 1;
        if (settings[16] == 1) SoundPlayer.vibrate(500);
        if (lives <= 0) endLevel(false);
      }
    }
  }

  boolean released = false;

  for (int id = 0; id < objectCount; ++id) {
    if (messageBox == 0 || state == 3 || id == messageBox)
    switch (objType[id]) {
      case 1: // villager
        switch(objMode[id]) {
          case 0: // walking
            ++objTimer[id];
            objFrame[id] = 1+(objTimer[id]%4);
            if (objLink[id] == 0) {
              if (objKind[id] == 2) {
                objX[id] += objDx[id]>>2;
                objY[id] += objDy[id]>>2;
              } else {
                objX[id] += objDx[id];
                objY[id] += objDy[id];
              }
            } else {
              int node = objLink[id];
              switch (nodeType[node]) {
                case 1: {
                  int distance = objKind[id] == 2 ? objDx[id]*objTimer[id]>>2 : objDx[id]*objTimer[id];

                  int alongX = nodeCos[node]*distance>>12;
                  int alongY = nodeSin[node]*distance>>12;

                  objX[id] = nodeX[node]+alongX;
                  objY[id] = nodeY[node]+alongY;

                  if (Math.abs(distance) >= nodeHalfWidth[node]) {
                    objX[id] = nodeX[node]+(nodeCos[node]*nodeHalfWidth[node]>>12);

                    if (objDx[id] < 0) objLink[id] = nodeLeft[node];
                    else objLink[id] = nodeRight[node];

                    switch (nodeType[objLink[id]]) {
                      case 1:
                      case 2:
                        objDx[id] = 0; objDy[id] = objKind[id] == 2 ? speeds[17] : speeds[6];
                        objX[id] = nodeX[objLink[id]];
                        objTimer[id] = 0; objMode[id] = 1;
                      break;

                      default:
                        objDx[id] = 0; objDy[id] = speeds[7];
                        objTimer[id] = 0; objMode[id] = 2;
                      break;
                    }
                  }
                break;
                }

                case 2: {
                  if (objKind[id] == 2) {
                    objX[id] += objDx[id]>>2;
                    objY[id] += objDy[id]>>2;
                  } else {
                    objX[id] += objDx[id];
                    objY[id] += objDy[id];
                  }
                  int halfWidth = blockWidth(nodeBlock[node])/2;
                  if (Math.abs(objKind[id] == 2 ? objDx[id]*objTimer[id]>>2 : objDx[id]*objTimer[id]) >= halfWidth) {
                    objX[id] = nodeX[node]+(objDx[id] > 0 ? halfWidth : -halfWidth);
                    objDx[id] = 0; objDy[id] = speeds[7];
                    objLink[id] = 0;
                    objTimer[id] = 0; objMode[id] = 2;
                  }
                break;
                }
              }
            }

            if (objX[id] < leftWall) {
              objX[id] = leftWall; objDx[id] = -objDx[id];
              if (frame > leftBounceFrame+speeds[21]) { leftBounceFrame = frame;
                objDx[id] = 0; objDy[id] = -speeds[8];
                objTimer[id] = 0; objMode[id] = 5;
              }
            }
            if (objX[id] > rightWall) {
              objX[id] = rightWall; objDx[id] = -objDx[id];
              if (frame > rightBounceFrame+speeds[21]) { rightBounceFrame = frame;
                objDx[id] = 0; objDy[id] = -speeds[8];
                objTimer[id] = 0; objMode[id] = 5;
              }
            }

            // Climb down the string of the root when passing the middle
            if (objY[id] == topY &&
              ((objX[id] < 88 && objX[id]+objDx[id] >= 88) ||
              (objX[id] > 88 && objX[id]+objDx[id] <= 88)) &&
              (frame > dropFrame+speeds[20] || id == darwin)
              ) { dropFrame = frame;
                objLink[id] = rootNode;
                objDx[id] = 0; objDy[id] = objKind[id] == 2 ? speeds[17] : speeds[6];
                objX[id] = nodeX[objLink[id]];
                objTimer[id] = 0; objMode[id] = 1;
              }
           continue;

          case 1: { // climbing down a string
            ++objTimer[id];
            objFrame[id] = 9+(objTimer[id]%2);

            objX[id] = nodeX[objLink[id]];

            int climbed = objKind[id] == 2 ? objTimer[id]*objDy[id]>>2 : objTimer[id]*objDy[id];

            objY[id] = nodeY[objLink[id]]-nodeHeight[objLink[id]]+climbed;

            if (climbed >= nodeHeight[objLink[id]]) {
              objY[id] = nodeY[objLink[id]];

              switch(nodeType[objLink[id]]) {
                case 1:
                  objDx[id] = objKind[id] == 2 ? speeds[16] : speeds[2];
                  objDy[id] = 0;

                  objY[id] = nodeY[objLink[id]];

                  switch(nodeSwitch[objLink[id]]) {
                    case 1:
                      objDx[id] = -objDx[id];
                    break;

                    case 2:
                      if (rand(2) == 0) objDx[id] = -objDx[id];
                    break;
                  }

                  objTimer[id] = 0; objMode[id] = 0;
                  if (objLink[id] == rootNode && leftCapacity != leftFilled && rightCapacity != rightFilled) {
                    nodeSwitch[rootNode] = (nodeSwitch[rootNode]+1)%2;
                    sprites[6].draw(offscreenGraphics, nodeX[rootNode], nodeY[rootNode], Graphics.VCENTER|Graphics.HCENTER, 0, nodeSwitch[rootNode]);
                  }
                break;

                case 2:
                  if ((nodeWeight[objLink[id]]+weightUnit > nodeCapacity[objLink[id]] && objKind[id] != 2) ||
                      (objKind[id] == 2 && nodeWeight[objLink[id]] == 0) || levelOver) {
                    objDx[id] = objKind[id] == 2 ? speeds[16] : speeds[2];
                    objDy[id] = 0;
                    objTimer[id] = 0; objMode[id] = 0;
                    break;
                  }

                  if (objKind[id] == 2) {
                    lastBlock = objLink[id];
                    nodeLocked[objLink[id]] = nodeWeight[objLink[id]]>>8;
                    objDx[id] = 0; objDy[id] = speeds[7];
                    objLayer[id] = 0;
                    objY[id] = nodeY[objLink[id]]+blockImageHeight(nodeBlock[objLink[id]]);
                    objTimer[id] = 0; objMode[id] = 8;
                    break;
                  }

                  nodeWeight[objLink[id]] += weightUnit;
                  addWeight(nodeParent[objLink[id]], weightUnit);

                  objTimer[id] = 0; objMode[id] = 4; objLayer[id] = 999;
                  if (nodeSide[objLink[id]] == 0) { ++leftFilled;
                    if (leftFilled == leftCapacity) {
                      nodeSwitch[rootNode] = 0;
                      sprites[6].draw(offscreenGraphics, nodeX[rootNode], nodeY[rootNode], Graphics.VCENTER|Graphics.HCENTER, 0, nodeSwitch[rootNode]);
                    }
                  } else { ++rightFilled;
                    if (rightFilled == rightCapacity) {
                      nodeSwitch[rootNode] = 1;
                      sprites[6].draw(offscreenGraphics, nodeX[rootNode], nodeY[rootNode], Graphics.VCENTER|Graphics.HCENTER, 0, nodeSwitch[rootNode]);
                    }
                  }
                  lastBlock = objLink[id];

                  ++seatedCount;
                  if (seatedCount == villagerCount) endLevel(true);
                  dirty = true;
                break;

                default:
                  objDx[id] = 0; objDy[id] = speeds[7];
                  objLink[id] = 0;
                  objTimer[id] = 0; objMode[id] = 2;
                break;
              }
            }
          continue;
          }

          case 2: // falling
          case 8:
            ++objTimer[id];
            objFrame[id] = 11+(objTimer[id]%2);

            objX[id] += objDx[id];
            objY[id] += objDy[id];

            objDy[id] += objTimer[id]/4;

            if (objY[id] >= groundY) {
              if (!levelOver && objMode[id] == 2 && objKind[id] != 2 && ++droppedCount%dropsPerDarwin == 0 && darwin == 0 &&
                  state == -1 && (!randomMode && level > 1 || randomMode)) {
                spawnDarwin();
                speeds[16] += darwinCount == 1 ? 0 : 1;
                speeds[17] += darwinCount == 1 ? 0 : 1;
              }
              objY[id] = groundY;
              objDy[id] = 0;
              objDx[id] = 0;
              objLayer[id] = 0;
              objTimer[id] = 0; objMode[id] = 3;
            }
          continue;

          case 3: // landed
            ++objTimer[id];
            objFrame[id] = 5+(objTimer[id]%4);

            objLink[id] = 0;
            if (objTimer[id] == 3) {
              if (!levelOver && objKind[id] != 2) {
                objDx[id] = objX[id] < 88 ? -speeds[10] : speeds[10];
                objDy[id] = 0;
                objTimer[id] = 0; objMode[id] = 0;
                continue;
              }
              objDy[id] = 0;
              objDx[id] = objX[id] < 88 ? -speeds[9] : speeds[9];
              objTimer[id] = 0; objMode[id] = 9;
            }
          continue;

          case 4: // seated in a block, released one at a time after a tilt
            if (nodeLocked[objLink[id]] > 0 && nodeWeight[objLink[id]] > 0 && tiltCooldown == 0 &&
                !released && frame%speeds[18] == 0) {
              --seatedCount;

              if (nodeSide[objLink[id]] == 0) --leftFilled; else --rightFilled;
              --nodeLocked[objLink[id]];

              released = true;
              nodeWeight[objLink[id]] -= weightUnit;
              addWeight(nodeParent[objLink[id]], -weightUnit);

              if (nodeWeight[objLink[id]] == 0) nodeLocked[objLink[id]] = 0;

              objDx[id] = 0; objDy[id] = speeds[7]; objLayer[id] = 0;
              objY[id] = nodeY[objLink[id]]+blockImageHeight(nodeBlock[objLink[id]]);
              objTimer[id] = 0; objMode[id] = 8;

              dirty = true;
            }
          continue;

          case 5: // bounced off a wall
            ++objTimer[id];
            objFrame[id] = 0;
            objX[id] += objDx[id];
            objY[id] += objDy[id];

            if (objY[id] <= topY) {
              objY[id] = topY;
              objDx[id] = speeds[11]; objDx[id] *= objX[id] < 88 ? 1 : -1;
              objDy[id] = 0;
              objTimer[id] = 0; objMode[id] = 0;
            }
          continue;

          case 6:
            ++objTimer[id];
            objFrame[id] = 1+(objTimer[id]%4);

            objX[id] += objDx[id];
            objY[id] += objDy[id];

            if (objDx[id] > 0 && objX[id] > 88 || objDx[id] < 0 && objX[id] < 88) {objTimer[id] = 0; objMode[id] = 0;}
          continue;

          case 9: // leaving the screen
            ++objTimer[id];
            objFrame[id] = 1+(objTimer[id]%4);

            objX[id] += objDx[id];
            objY[id] += objDy[id];

            if (objX[id] >= -20 && objX[id] <= 196) continue;
            clearObject(id);
            if (id == darwin) removeDarwin();
            if (flyingLetters > 0) --flyingLetters;
          continue;

          case 10: // carrying a letter
            ++objTimer[id];
            objFrame[id] = 1+(objTimer[id]%4);

            objX[id] += objDx[id];
            objY[id] += objDy[id];
            if (objLink[id] != 0) {
              objX[objLink[id]] = objX[id]<<8;
              objY[objLink[id]] = objY[id]-sprites[objKind[id] == 0 ? 3 : 4].getFrameHeight(0)+1<<8;
            }
            if (objDx[id] > 0 && objX[id] > objParam[id] ||
                objDx[id] < 0 && objX[id] < objParam[id]) {
              objDx[objLink[id]] = (objDx[id] > 0 ? 2<<8 : -2<<8);
              objDy[objLink[id]] = -2<<8;
              objLink[objLink[id]] = 0;
              objLink[id] = 0;
              objDx[id] = -objDx[id];
              objTimer[id] = 0; objMode[id] = 9;
            }
          continue;

          case 11:
            objLink[id] = 0;
            objTimer[id] = 0; objMode[id] = 11;
          continue;

          default:
          continue;
        }

      case 2: // particle
        if (--objTimer[id] <= 0) {objTimer[id] = 0; objType[id] = 0; break;}
        objW[id] = objX[id]; objH[id] = objY[id];
        objX[id] += objDx[id]; objY[id] += objDy[id];
        objDx[id] -= objDx[id]*25>>8; objDy[id] -= objDy[id]*25>>8; if (objKind[id] < 0) objDy[id] += 25;

        // A rocket explodes at the top of its flight
        if (objKind[id] == -2 && objDy[id] >= 0) {
          spawnFirework(objMode[id], objX[id], objY[id], objParam[id]);

          objTimer[id] = 0; objType[id] = 0;
        }
      break;

      case 3: // bubble
        ++objTimer[id];
        switch (objMode[id]) {
          case 0:
            objX[id] = objDx[id]+(sin(objTimer[id] << 2)*speeds[12]>>12 << 8);
            objY[id] += objDy[id];
            objFrame[id] = (objTimer[id]>>2)%3;
            if (objDy[id] > -speeds[13]) objDy[id] -= speeds[14];
          break;

          case 1:
            if (objTimer[id] < 5) {
              objFrame[id] = 3+objTimer[id]/speeds[19];
              break;
            }
            objTimer[id] = 0; objMode[id] = 0;
          break;

          case 2: {
            int stepX = objDx[id]/6;
            int stepY = objDy[id]/6;
            for (int i = 0; i < 6; ++i) {
              objX[id] += stepX;
              objY[id] += stepY;
              objFrame[id] = (objTimer[id]>>2)%3;
              if (darwin != 0 && objMode[darwin] != 7 && objMode[darwin] != 8 && objX[darwin] >= objX[id] >> 8
                  && objY[darwin]+7 >= objY[id] >> 8 && objX[darwin] <= (objX[id] >> 8)+15
                  && objY[darwin]+7 <= (objY[id] >> 8)+15) {
                catchDarwin(id);
              }
            }
          break;
          }
        }
        if (objY[id] < 0) {
          if (darwin != 0 && objLink[id] == darwin) removeDarwin();
          clearObject(id);
        }
        if (darwin != 0 && objLink[id] == darwin) {
          objX[darwin] = objX[id] >> 8;
          objY[darwin] = objY[id] >> 8;
        }
      break;

     case 4: { // message box
       ++objTimer[id];
       int step = 0;
       switch (objMode[id]) {
         case 0:
           step = objTimer[id];
         break;

         case 1:
           step = boxSteps-objTimer[id];
           if (objTimer[id] == boxSteps) {
             objType[id] = 0; messageBox = 0;
             for (int i = 1; i < objectCount; ++i) {
               if (objType[i] == 0) {
                 objType[i] = 3;
                 objX[i] = objX[id]+objW[id]/2;
                 objY[i] = objY[id]+objH[id];
                 objDx[i] = objX[i];
                 objDy[i] = speeds[14];
                 objTimer[i] = 0; objMode[i] = 1;
                 break;
               }
             }
             continue;
           }
         break;

         case 2:
           if (objTimer[id]*speeds[3] > sprites[2].getFrameHeight(bubbleSide)+36) {
             objTimer[id] = 0; objMode[id] = 0;
           }
         break;
       }

       if (objTimer[id] <= boxSteps) {
         objX[id] = (boxStartX<<8)+(step*(boxX-boxStartX)<<8)/boxSteps;
         objY[id] = (boxStartY<<8)+(step*(boxY-boxStartY)<<8)/boxSteps;
         objW[id] = 3840+(step*(boxWidth-15)<<8)/boxSteps;
         objH[id] = 3840+(step*(boxHeight-15)<<8)/boxSteps;
       }
     break;
     }

      case 5:
        ++objTimer[id];
        objX[id] += objDx[id];
        objY[id] += objDy[id];
      break;

      case 6: // machine
        ++objTimer[id];
        objX[id] += objDx[id];
        objY[id] += objDy[id];

        switch (objMode[id]) {
          case 0:
            aimAngle = 64+(sin(frame*speeds[15])*64/3>>12);
          continue;

          case 1:
            if (objDy[id] < 0 && objY[id] < 220) {
              objY[id] = 220;
              objDy[id] = 0;
              objTimer[id] = 0; objMode[id] = 0;
              if (state == -1) {
                showHint(0, 4);
              }
              continue;
            }
            if (objDy[id] > 0 && objY[id] > 220+sprites[12].getFrameHeight(0)) {
              clearObject(machine);
              machine = 0;
            }
          continue;

          default:
          continue;
        }

      case 7: // letter
        ++objTimer[id];
        objFrame[id] = 0;

        for (int i = 0; i < (cachedRender == 0 ? 1 : 2); ++i) {
          objX[id] += objDx[id];
          objY[id] += objDy[id];
          if (objLink[id] == 0) {
            objDx[id] = objDx[id]*12/13; objDy[id] += 76;
          }
          if (state == 5 && !greetsMode) {
            if (objY[id] > 220<<8) {
              letterQueue += (char)objKind[id];
              clearObject(id);
            }
          } else {
            if (objY[id] > groundY<<8) {
             objY[id] = groundY<<8;
             objDx[id] = 0; objDy[id] = 0;
            }
          }
        }
      break;
    }
  }
}

private void updateWorld() {
  updateBalance(); layoutNode(rootNode, rootX, rootY);
  updateObjects();

  if (frame == frameDelay/2) {
    if (state == -1 && level == 1 && !randomMode) showHint(0, 2);
  }

  ++animFrame;
  if (alarmTimer > 0) {
    --alarmTimer;
    if (alarmTimer == 0) {
      dirty = true;
     }
  }
  if (rangeBlink > 0) {
    --rangeBlink;
    if (rangeBlink == 0) {
      tolerance = nextTolerance;
     }
  }
}

}
