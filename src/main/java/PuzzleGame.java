/*
 * Runs a grid puzzle game on a 128 by 128 pixel canvas. Each frame the platform calls updateFrame
 * to advance state and paintScreen to draw it, and both branch on currentScreen as it moves
 * through loading, the hud dialog, level play, paged text, a transition, the ending and exit.
 * During play, updateTiles advances every piece's animation and turns its pixel drift into
 * half-cell moves, moveCursor turns keys into the player's next animation, and placements, effects
 * and shots queued during the frame are added after the pieces are sorted. Pieces are packed ints
 * held by ObjectTable, placed on half-cells of the tile grid, and repainted only where their
 * screen rectangles changed. Best times per level are kept in record 130, and they also decide
 * which levels are unlocked.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Nearly all state is static and shared with TextDialog and ObjectTable. The static helpers reach
 * the canvas through instance, which only handleCommand(0) sets, so none of them may run before
 * that command.
 */
public final class PuzzleGame extends GameCanvas {
  /**
   * Screen codes read by updateFrame and paintScreen: 0 loading, 1 hud dialog, 2 level play, 3
   * paged text, 4 transition, 6 ending text, 7 paused, 8 message, 9 exit message followed by quit.
   */
  public static int currentScreen;
  /**
   * In screen 2, a value of 0 hands control to screen 6. There updateTextEntry either starts the
   * ending, which sets 1, or goes back to play with -1.
   */
  private static int levelPhase = 0;
  public static boolean alarmActive = false;
  public static boolean running = true;
  private static boolean turnError = false;
  public static boolean allPickedUp = false;
  public static boolean keyTaken = false;
  /**
   * decodeTile raises pickupsLeft for type 9 and type 10 pieces but raises gemsLeft only for type
   * 9, so paintHud shows pickupsLeft - gemsLeft as the type 10 count.
   */
  public static int pickupsLeft = 0;
  public static int gemsLeft = 0;
  /**
   * Raised together with pickupsLeft at load, so pickupsTotal - pickupsLeft is the number taken so
   * far. The item slot timers are compared against that difference.
   */
  private static int pickupsTotal = 0;
  public static int levelNumber = 1;
  private static boolean loadingLevel = false;
  public static boolean levelStarted = false;
  /**
   * Packed piece that the player is pushing. updateTiles lets a type 3 piece move only while its
   * slot is this piece's slot.
   */
  public static int selectedId = 0;
  private static int slotAType = 0;
  private static int slotBType = 0;
  private static int slotATimer = 0;
  private static int slotBTimer = 0;
  public static int bonusCount = 0;
  /**
   * Player position in half-cells. updateTiles copies it from the player piece each frame, and
   * scrolling, move targets and item targets are worked out from it.
   */
  static int cursorX;
  static int cursorY;
  static boolean dragging = false;
  private static int dragStartX = 0;
  private static int dragStartY = 0;
  private static boolean fireHeld = false;
  /**
   * Animation slot of the player piece. placeTile sets it when it adds a type 16 piece, so it is
   * only meaningful once a level is loaded.
   */
  static int playerSlot = 48;
  private static int tileWidth;
  private static int tileHeight;
  public static int mapCols;
  public static int mapRows;
  private TileMap viewport;
  /**
   * Indexed [column][row] in whole tiles, holding the tileTypeMap value of each tile. Half-cell
   * positions are shifted right by one before lookup. Value 2 halves animation speed for types 16,
   * 1 and 3, and values 3 and 4 accept a slot item of type 1.
   */
  static int[][] cellTypes;
  /**
   * Indexed in half-cells, so it has twice the columns and rows of cellTypes. 0 means empty, -999
   * means more than one piece, and any other value is the one packed piece placed there.
   */
  static int[][] cellOccupants;
  private Sprite[] slotAFrames;
  private Sprite[] slotBFrames;
  private Sprite[] frameSetTurnTile;
  private Sprite[] frameSetBlock;
  private Sprite[] frameSetGuard;
  private Sprite[] frameSetBridge;
  private Sprite[] frameSetShot;
  private Sprite[] frameSetFlag;
  private Sprite[] frameSetMine;
  private Sprite[] frameSetGate;
  private Sprite[] frameSetBomb;
  private Sprite[] frameSetKey;
  private Sprite[] frameSetGem;
  private Sprite[] frameSetTurret;
  private Sprite[] frameSetCoin;
  private Sprite[] frameSetChaser;
  private Sprite[] frameSetPlayer;
  private Sprite[] frameSetPortal;
  private Sprite[] frameSetSentry;
  Sprite[] fontImages;
  Sprite[] fontSmall;
  private Sprite[] frameSetTitle;
  Sprite[] activeFont;
  Sprite[] textFont;
  private Sprite[] frameSetEnding;
  private int currentDir = 0;
  /**
   * Animation index in the player's set 6156, grouped by fours with the direction added: 0-3
   * stand, 4-7 walk, 12-15 push, 20-23 fire, 24-27 use item, 30 plus facing fail, and 34 or 35
   * next to type 24 pieces. updateTiles restarts the player's animation whenever this value
   * changes.
   */
  static int pendingAction = 0;
  private int lastPendingAction = 0;
  int frameDelta;
  private static ObjectTable gameObjects;
  private static TextDialog hud;
  private static PuzzleGame instance;
  /**
   * Fractional bits of the fixed-point maths in the progress bar and the slider, so 1.0 is 256.
   */
  public static int fixedShift = 8;
  /**
   * Seconds per level, indexed by level number minus one. 19999 marks a level with no time yet.
   */
  short[] bestTimes = new short[30];
  private int elapsedMs = 0;
  private int displayTime = 0;
  /**
   * Highest level number the player may choose. loadProgress and finishLevel step it over numbers
   * that have no level.
   */
  public static int unlockedLevels = 1;
  private static boolean showTimes = false;
  public static MIDlet midlet;
  public static int previousScreen = -1;
  public static boolean gameWon = false;
  /**
   * Counts pause commands since the last resume. Only the first one saves the screen to return to.
   */
  private int pauseDepth = 0;
  private static boolean cheatEnabled = false;
  private static int bestIndex = -1;
  private static boolean timeRecord = false;
  private static int unlockGroup;
  /**
   * Stages of level loading in screen 2: below 50 the map is loaded, from 50 to 99 the pieces are
   * primed and the view placed, and at 100 play starts.
   */
  public static int stateTimer = 0;
  /**
   * Level data id for each level number minus one. Entries left at 0 are numbers with no level.
   */
  static int[] levelTable;
  /**
   * Marks the slots whose screen rect refreshTile has already updated this frame. updateTiles
   * clears it at the start of each frame.
   */
  private boolean[] cellDirty = new boolean[48];
  private boolean actionTriggered = false;
  private short[] sampleBuf = new short[5];
  /**
   * A shot asked for by the fire animation in updateTiles. processTurn places it later in the same
   * frame.
   */
  private int pendingDir = 0;
  private int pendingX = 0;
  private int pendingY = 0;
  private boolean hasPendingMove = false;
  private int prevScreen = -1;
  static int keysDown = 0;
  static int keysPressed = 0;
  static int keysReleased = 0;
  static boolean blocked = false;
  private static boolean stepping = false;
  private static int lastFacing = 0;
  /**
   * One deferred item placement recorded by useItem and made by applyPendingMove after the pieces
   * are sorted.
   */
  private boolean queued = false;
  private boolean queuedHorizontal = false;
  private int queuedX = 0;
  private int queuedY = 0;
  private int queuedKind = 0;
  /**
   * True while no shot may be requested. moveCursor clears it when it starts the fire animation,
   * and updateTiles sets it again when the animation frame asks for the shot, so each fire gives
   * one shot.
   */
  private static boolean suppressEvents = true;
  /**
   * Wall-clock time of the previous play frame, used to measure level time.
   */
  private static long lastTickMs = 0L;
  /**
   * Banner height in pixels. It stays -1 until ensureHudHeight sets it, and the view size and HUD
   * boundary are derived from it.
   */
  int bannerY = -1;
  private int slideStart = 0;
  private int slideEnd = 0;
  static boolean needsRedraw = true;
  private static int textTimer = 0;
  private static int textRevealed = 0;
  /**
   * textPos is how many characters should be visible. textRevealed counts the characters drawn so
   * far during the current paint.
   */
  private static int textPos = 0;
  private int[] iconBounds = new int[4];
  private int textFontHeight = -1;
  private boolean loadFailed = false;
  public static String moreGamesUrl;
  private boolean flushEffects = false;
  private int scrollX;
  private int scrollY;
  private static boolean endingShown = false;
  public static boolean screenDirty = false;
  public static boolean menuOpened = false;
  private static short[] menuCellsShort = new short[5];
  private static int[] menuCellInts = new int[4];
  private static int animTimer = 0;
  private static int animPhase = 0;
  private static String mainText;
  private static String headerText;
  /**
   * The part of mainText that did not fit on the page at the last paint. Update methods use it to
   * decide whether to reveal, page on or leave.
   */
  private static String pendingText;
  private int textOffset = 0;
  private int[] layoutCache;
  private static boolean messageShown;
  /**
   * Current loading step. updateLoading runs one step per frame, so the splash and progress bar
   * repaint between steps.
   */
  public static int introStage = 0;
  private Image splashImage;
  private int splashTime;
  /**
   * Loading progress in percent. The stages add 8, 8, 40, 10, 2, 5, 5 and 10, which makes 88.
   */
  private int loadTarget;
  private boolean imageReady;
  private boolean spritesReady;
  private Sprite[] frameSetMenu;
  private boolean loadPending;
  private int imageW;
  private int imageH;
  private int imageX;
  private int imageY;
  private int[] menuBounds = new int[4];
  private short[] menuRects = new short[10];
  /**
   * 100 in fixed point, so dividing by it turns a percentage into a fraction.
   */
  private static int scaleFactor = 100 << fixedShift;
  private boolean menuVisible = false;
  private boolean overlapFlag = false;
  /**
   * Effect queue filled by enqueueEffect and emptied by flushQueuedPoints. It holds at most 8
   * entries and drops any more in a frame.
   */
  private int[] effectX = new int[8];
  private int[] effectY = new int[8];
  private int[] effectKind = new int[8];
  private int effectCount = 0;
  private int mapTiles;
  private int[] tileTypeMap;
  /**
   * Pixel size of the visible map. setMapSize limits it by both the map size and the screen area
   * between the banner and the bottom strip.
   */
  private static int viewHeight;
  public static int viewWidth;
  private static int[] scrollStops = new int[4];
  private int sliderTotal;
  private int sliderVisible;
  public boolean sliderActive;
  private int sliderStep;
  private int sliderPos;
  private int sliderOffset;
  private int[] sliderBounds = new int[4];
  public short[] sliderRegion = new short[5];
  public int[] sliderLimits = new int[5];
  private short[] sliderTrack;
  public int sliderValue;
  /**
   * Holds a single saved clip, so a second saveClip before restoreClip loses the first.
   */
  private int[] clipSave = new int[4];
  private static int bgTimer = 0;
  private static int bgSpeed = 40;
  private static int bgPeriod = 256;
  /**
   * paintHud draws nothing while this is 0. updateAnimations steps phase 3 to 1 and phase 2 to 0
   * once bgTimer reaches bgPeriod.
   */
  private static int bgPhase = 1;
  public static int loopCounter = 0;
  static int stripX = 0;
  static int stripGap = 0;
  private static int stripWidth = 0;
  static int stripStep = 0;
  boolean rightArrowShown = false;
  boolean leftArrowShown = true;
  static boolean repaintNeeded = true;
  /**
   * Divisor for applyScroll's speed, 40 in fixed point.
   */
  private static int scrollRate = 40 << fixedShift;

  static {
    // Level numbers 1-3, 11-14 and 21-29 get data ids here; every other index stays 0. loadLevel
    // receives levelTable[levelNumber - 1].
    int[] table = new int[30];
    table[0] = 21504;
    table[1] = 21505;
    table[2] = 21506;
    table[10] = 23552;
    table[11] = 23553;
    table[12] = 23554;
    table[13] = 23555;
    table[20] = 25600;
    table[21] = 25601;
    table[22] = 25602;
    table[23] = 25603;
    table[24] = 25604;
    table[25] = 26624;
    table[26] = 26625;
    table[27] = 26626;
    table[28] = 26627;
    levelTable = table;
  }

  public PuzzleGame(MIDlet app) {
    super(app);
    midlet = app;
  }

  /**
   * Handles platform commands: 0 starts the game, 1 pauses, 2 resumes, 5 only forces a repaint,
   * and 4 and any other value go straight to the superclass. Each path also ends at the
   * superclass.
   */
  public final void handleCommand(int cmd) {
    if (cmd == 0) {
      requestFullRepaint();
      currentScreen = 0;
      // The object table and instance must exist before initCanvas and startCanvas, because frame
      // callbacks may then reach the static helpers.
      gameObjects = new ObjectTable();
      instance = this;
      initCanvas();
      startCanvas();
    } else if (cmd != 4) {
      if (cmd == 1) {
        requestFullRepaint();
        pauseDepth++;
        // A repeated pause only goes to the superclass, so previousScreen keeps the screen from
        // before the first pause.
        if (this.pauseDepth > 1) {
          super.handleCommand(cmd);
          return;
        }
        if (currentScreen != 7) {
          previousScreen = currentScreen;
        }
        currentScreen = 7;
        if (hud != null) {
          hud.needsRedraw = true;
          hud.backgroundDirty = true;
          hud.transitionReady = true;
          requestFullRepaint();
        }
      } else if (cmd == 2) {
        requestFullRepaint();
        // A resume with no pause pending changes no screen.
        if (pauseDepth == 0) {
          super.handleCommand(cmd);
          return;
        }
        pauseDepth = 0;
        currentScreen = previousScreen;
        // Once a level has started, resume always lands on the hud dialog (screen 1). A paused
        // play screen reopens the dialog at its exit entry with the overlay, and a paused dialog
        // remembers screen 3 if the game is won.
        if (currentScreen != 0 && levelStarted) {
          if (currentScreen != 1) {
            hud.show(7171);
            TextDialog.jumpToExit();
            if (currentScreen == 2) {
              if (!levelStarted) {
                stateTimer = 0;
              }
              hud.overlayShown = true;
            } else {
              hud.overlayShown = false;
            }
          } else {
            hud.backgroundDirty = true;
            hud.needsRedraw = true;
            if (!gameWon) {
              previousScreen = -1;
            } else {
              previousScreen = 3;
            }
          }
          if (currentScreen == 3) {
            gameWon = true;
          }
          currentScreen = 1;
        } else {
          // Before play starts, the saved screen itself is resumed and nothing is remembered.
          previousScreen = -1;
        }
        if (hud != null) {
          hud.needsRedraw = true;
          hud.backgroundDirty = true;
          hud.transitionReady = true;
        }
        requestFullRepaint();
      } else if (cmd == 5) {
        if (hud != null) {
          hud.needsRedraw = true;
          hud.backgroundDirty = true;
          hud.transitionReady = true;
        }
        requestFullRepaint();
        // While paused, the repaint request is the only effect of command 5.
        if (currentScreen == 7) {
          super.handleCommand(cmd);
          return;
        }
      }
    }
    super.handleCommand(cmd);
  }

  /**
   * Probes advanceAnimation with a zero step to learn whether the piece's animation is still
   * running. The drift fields it changes are restored because updateTiles may be in the middle of
   * using them.
   */
  public static boolean isAnimating(int piece) {
    int oldX = instance.animDeltaX;
    int oldY = instance.animDeltaY;
    boolean running = instance.advanceAnimation(ObjectTable.slotOf(piece), 0);
    instance.animDeltaX = oldX;
    instance.animDeltaY = oldY;
    return running;
  }

  /**
   * Reads record 130 into bestTimes and derives unlockedLevels and TextDialog's group toggles. A
   * missing record or one that is not 62 bytes long is replaced by a default block with every time
   * set to 19999.
   */
  private void loadProgress() {
    byte[] data;
    // Layout: one counter byte, one unused byte, then 30 shorts, which is 2 + 60 = 62 bytes. The
    // default block is built in writeBuffer, which is the same array read below.
    if ((data = GameCanvas.loadRecord(130)) == null || data.length != 62) {
      GameCanvas.writeBuffer = data = new byte[62];
      GameCanvas.writePos = 0;
      GameCanvas.writeByte((byte) -1);
      GameCanvas.writeByte((byte) 0);
      for (int i = 0; i < 30; i++) {
        GameCanvas.writeShort((short) 19999);
      }
    }
    GameCanvas.readBuffer = data;
    GameCanvas.readPos = 0;
    unlockedLevels = 0;
    TextDialog.counter = GameCanvas.readByte();
    GameCanvas.readByte();
    // Only a stored counter of 0 is kept; any other byte becomes -1.
    if (TextDialog.counter < 0 || TextDialog.counter >= 1) {
      TextDialog.counter = -1;
    }
    for (int i = 0; i < 30; i++) {
      this.bestTimes[i] = GameCanvas.readShort();
      // A level with a real time unlocks the next number, so unlockedLevels ends one past the last
      // timed level plus one. A time at index 1 gives 3.
      if (this.bestTimes[i] != 19999 && this.bestTimes[i] > 0) {
        unlockedLevels = i + 2;
      }
    }
    // When the CHEAT_CODE app property matches and cheatEnabled has been set from updateFrame,
    // every level is unlocked with time 9999.
    if ("deadbeef".equals(midlet.getAppProperty("CHEAT_CODE")) && cheatEnabled) {
      unlockedLevels = 30;
      for (int i = 0; i < 30; i++) {
        this.bestTimes[i] = 9999;
      }
    }
    if (unlockedLevels == 0) {
      unlockedLevels = 1;
    }
    // Numbers without levels are stepped over: 4-10 become 11, 15-20 become 21, and 30 becomes 31,
    // one past the last level.
    if (unlockedLevels > 3 && unlockedLevels < 11) {
      unlockedLevels = 11;
    } else if (unlockedLevels >= 15 && unlockedLevels < 21) {
      unlockedLevels = 21;
    } else if (unlockedLevels == 30) {
      unlockedLevels = 31;
    }
    // One toggle per five unlocked numbers, plus toggle 0 which is always set. unlockedLevels 11
    // gives 2, so toggles 0 to 2 are set.
    int unlockedGroups = unlockedLevels / 5;
    TextDialog.toggles[0] = true;
    for (int i = 0; i < unlockedGroups; i++) {
      TextDialog.toggles[i + 1] = true;
    }
  }

  /**
   * Writes TextDialog.counter, a zero byte and the 30 best times in loadProgress's layout. The
   * result of saveRecord is returned so that updateLoading can report a failed save.
   */
  private boolean saveProgress() {
    byte[] data;
    GameCanvas.writeBuffer = data = new byte[62];
    GameCanvas.writePos = 0;
    GameCanvas.writeByte((byte) TextDialog.counter);
    GameCanvas.writeByte((byte) 0);
    for (int i = 0; i < 30; i++) {
      GameCanvas.writeShort(this.bestTimes[i]);
    }
    return GameCanvas.saveRecord(130, data);
  }

  /**
   * Formats seconds as minutes:seconds with two-digit seconds: 75 gives 1:15 and 65 gives 1:05.
   */
  public static String formatTime(int t) {
    int mins = t / 60;
    int secs = t - (t / 60) * 60;
    if (secs < 10) {
      return new StringBuffer(String.valueOf(mins)).append(":0").append(secs).toString();
    }
    return new StringBuffer(String.valueOf(mins)).append(":").append(secs).toString();
  }

  /**
   * Ends the current level. It shows the transition with the finish texts, advances levelNumber
   * over numbers with no level, raises unlockedLevels, and records the time if it beats the stored
   * one.
   */
  public static void finishLevel() {
    currentScreen = 4;
    instance.setAnimation(61, 7170, 18);
    animPhase = 0;
    headerText = instance.getText(178);
    mainText = instance.getText(136 + levelNumber - 1);
    bestIndex = levelNumber;
    levelNumber++;
    // In each jump branch, bestIndex is set to the number of the level just finished, so the time
    // is stored under it. Finishing 14 sets levelNumber to 21 and bestIndex to 14.
    if (levelNumber > 3 && levelNumber < 11) {
      levelNumber = 11;
      bestIndex = 3;
    } else if (levelNumber == 15) {
      levelNumber = 21;
      bestIndex = 14;
    } else if (levelNumber == 30) {
      levelNumber = 31;
      bestIndex = 29;
    }
    screenDirty = true;
    if (unlockedLevels < levelNumber) {
      unlockedLevels = levelNumber;
    }
    // displayTime in whole seconds is what paintScreen shows in the time table on screen 3.
    instance.displayTime = instance.elapsedMs / 1000;
    showTimes = true;
    stateTimer = 0;
    levelStarted = false;
    // The last level of a group of five goes through the screen 6 check on the next play frame,
    // while other levels skip it.
    if (unlockGroup == 1) {
      levelPhase = 0;
    } else {
      levelPhase = -1;
    }
    int timeIndex = bestIndex - 1;
    // Times of one second or less are never stored. timeRecord is set only when the slot held no
    // time before, and paintScreen then shows the new-record text.
    if (timeIndex >= 0 && instance.elapsedMs > 1000 && instance.elapsedMs / 1000 < instance.bestTimes[timeIndex]) {
      if (instance.bestTimes[timeIndex] == 19999) {
        timeRecord = true;
      }
      instance.bestTimes[timeIndex] = (short)(instance.elapsedMs / 1000);
      // For the last level of a group, the time is also copied to the next slot, which has no
      // level. loadProgress then unlocks past the gap: a time at index 14 gives unlockedLevels 16,
      // which it steps to 21.
      if (timeIndex == 3 || timeIndex == 13 || timeIndex == 28) {
        instance.bestTimes[timeIndex + 1] = instance.bestTimes[timeIndex];
      }
      instance.saveProgress();
    }
    instance.flushFrame();
  }

  /**
   * Recomputes one piece's screen rect and keeps the old one in the prev arrays. The cellDirty
   * check lets only the first call per slot in a frame shift the rects, so prev stays last frame's
   * rect.
   */
  private static void refreshTile(int piece) {
    int[] bounds = new int[4];
    int obj = ObjectTable.slotOf(piece);
    if (instance.cellDirty[obj]) {
      return;
    }
    instance.cellDirty[obj] = true;
    // Screen x is the stored pixel drift plus the centre of the half-cell, minus the view origin.
    // With tileWidth 16, half-cell 3, drift 2 and origin 0, x is 2 + 4 * 8 = 34.
    int dx = ObjectTable.argOf(piece) + (ObjectTable.xOf(piece) + 1) * (tileWidth >> 1);
    dx -= instance.viewport.originX;
    int dy = ObjectTable.linkOf(piece) + (ObjectTable.yOf(piece) + 1) * (tileHeight >> 1) - instance.viewport.originY;
    instance.getBounds(instance.frameSetFor(ObjectTable.typeOf(piece)), obj, dx, dy, bounds);
    // -999 in boundsX and boundsY means the slot has no bounds yet. Seeding them with the current
    // rect makes the first "previous" rect equal the current one instead of the marker values.
    if (ObjectTable.boundsX[obj] == -999 && ObjectTable.boundsY[obj] == -999) {
      ObjectTable.boundsX[obj] = bounds[0];
      ObjectTable.boundsY[obj] = bounds[1];
      ObjectTable.boundsWidth[obj] = bounds[2];
      ObjectTable.boundsHeight[obj] = bounds[3];
    }
    // prevBounds keeps last frame's rect and bounds the new one. paintWorld
    // repaints the background under the old rect, and pushOverlapping tests against both.
    ObjectTable.prevBoundsX[obj] = ObjectTable.boundsX[obj];
    ObjectTable.prevBoundsY[obj] = ObjectTable.boundsY[obj];
    ObjectTable.prevBoundsWidth[obj] = ObjectTable.boundsWidth[obj];
    ObjectTable.prevBoundsHeight[obj] = ObjectTable.boundsHeight[obj];
    ObjectTable.boundsX[obj] = bounds[0];
    ObjectTable.boundsY[obj] = bounds[1];
    ObjectTable.boundsWidth[obj] = bounds[2];
    ObjectTable.boundsHeight[obj] = bounds[3];
  }

  /**
   * Advances every piece one frame. Animations supply a pixel drift, and each whole half-cell of
   * drift becomes a move through ObjectTable, with the remainder stored back on the piece. Pieces
   * whose drift, animation or visibility changed are marked dirty for paintWorld.
   */
  private void updateTiles() {
    int indexPlayer = ObjectTable.indexOfSlot(playerSlot);
    // The player's piece is swapped to the end so it is stepped after every other
    // piece this frame. The same swap after the loop puts it back, so the two swaps must stay
    // paired.
    int temp = ObjectTable.pieces[ObjectTable.pieceCount - 1];
    ObjectTable.pieces[ObjectTable.pieceCount - 1] = ObjectTable.pieces[indexPlayer];
    ObjectTable.pieces[indexPlayer] = temp;
    // A full repaint marks every piece dirty, so each one is redrawn.
    boolean forceRefresh = isFullRepaint();
    for (int i = 0; i < 48; i++) {
      cellDirty[i] = false;
    }
    for (int i = 0; i < ObjectTable.pieceCount; i++) {
      int obj = ObjectTable.slotOf(ObjectTable.pieces[i]);
      int type = ObjectTable.typeOf(ObjectTable.pieces[i]);
      int state = ObjectTable.stateOf(ObjectTable.pieces[i]);
      // Visibility is sampled before the animation steps, so a piece that appears or vanishes this
      // frame still gets repainted.
      boolean wasVisible = isSlotVisible(obj);
      int moved = 0;
      int restarted = 0;
      int player = ObjectTable.slotOf(selectedId);
      boolean animating;
      // The active flag asks for an animation restart from the piece's param and state. It is
      // cleared so the restart happens once.
      if (ObjectTable.isActive(ObjectTable.pieces[i])) {
        restarted = 1;
        ObjectTable.setActive(ObjectTable.pieces[i], false);
        // A type 1 piece that was playing animation 15 or 16 is not restarted into its state.
        // State 18 switches it to animation 19, and any other state switches it to 20 and resets
        // the state to 12.
        if (type == 1 && (getAnimation(obj) == 16 || getAnimation(obj) == 15)) {
          if (state == 18) {
            setAnimation(obj, ObjectTable.paramOf(ObjectTable.pieces[i]), 19);
          } else {
            setAnimation(obj, ObjectTable.paramOf(ObjectTable.pieces[i]), 20);
            ObjectTable.setState(ObjectTable.pieces[i], 12);
            ObjectTable.setActive(ObjectTable.pieces[i], false);
          }
        } else {
          setAnimation(obj, ObjectTable.paramOf(ObjectTable.pieces[i]), ObjectTable.stateOf(ObjectTable.pieces[i]));
        }
        animating = advanceAnimation(obj, 0);
      } else if (type != 16 && type != 1 && type != 3
          || cellTypes[ObjectTable.xOf(ObjectTable.pieces[i]) >> 1][ObjectTable.yOf(ObjectTable.pieces[i]) >> 1] != 2) {
        animating = advanceAnimation(obj, frameDelta);
      } else {
        animating = advanceAnimation(obj, frameDelta >> 1);
      }
      // Types 17, 10, 9, 2, 0 and 5 never move, and type 3 moves only while it is the piece being
      // pushed. Their animations still run, and the else branch below only repaints them.
      if (type != 17 && type != 10 && type != 9 && type != 2 && type != 0 && type != 5
          && (type != 3 || obj == player)) {
        // The drift left over from earlier frames is added, so moves below half a cell per frame
        // still add up.
        int offsetX = ObjectTable.argOf(ObjectTable.pieces[i]);
        int offsetY = ObjectTable.linkOf(ObjectTable.pieces[i]);
        animDeltaX += offsetX;
        animDeltaY += offsetY;
        switch (type) {
        case 6:
          gameObjects.blocked = false;
          // Type 6 goes from state 0 to 1 when its animation ends. When the state 1 animation ends
          // the piece is removed, and the level fails if the player is within 3 half-cells on both
          // axes.
          if (ObjectTable.stateOf(ObjectTable.pieces[i]) == 0 && !animating) {
            ObjectTable.setState(ObjectTable.pieces[i], 1);
          } else if (ObjectTable.stateOf(ObjectTable.pieces[i]) == 1 && !animating) {
            gameObjects.removeAt(ObjectTable.xOf(ObjectTable.pieces[i]), ObjectTable.yOf(ObjectTable.pieces[i]));
            if (Math.abs(cursorX - ObjectTable.xOf(ObjectTable.pieces[i])) < 4
                && Math.abs(cursorY - ObjectTable.yOf(ObjectTable.pieces[i])) < 4) {
              triggerFailure();
            }
          }
          break;
        case 16: {
          gameObjects.blocked = false;
          actionTriggered = false;
          // A change of pendingAction restarts the player's animation with zero drift, so a new
          // move never inherits the old one's offset.
          if (pendingAction != lastPendingAction) {
            setAnimation(playerSlot, 6156, pendingAction);
            lastPendingAction = pendingAction;
            animDeltaX = 0;
            animDeltaY = 0;
            animating = true;
            restarted = 1;
          }
          int destX = ObjectTable.xOf(ObjectTable.pieces[i]);
          int destY = ObjectTable.yOf(ObjectTable.pieces[i]);
          int anim = getAnimation(obj);
          // anim - (anim >> 2 << 2) is anim mod 4, the direction within a group: animation 22
          // gives 2.
          int dir = anim - (anim >> 2 << 2);
          // During the fire animation, the first frame whose sampled rect value is non-zero
          // requests one shot. processTurn places it in the facing direction.
          if (anim <= 23 && anim >= 20) {
            getFrameRects(sampleBuf, playerSlot, 0);
            if (!suppressEvents && sampleBuf[0] != 0) {
              pendingDir = dir;
              pendingX = destX;
              pendingY = destY;
              hasPendingMove = true;
              suppressEvents = true;
            }
          }
          // When the use-item animation ends, the item is applied on the cell ahead in that
          // animation's direction.
          if (!animating && anim <= 27 && anim >= 24) {
            useItem(dir, destX, destY);
          }
          // When any animation below 28 ends, the player goes back to standing in the same
          // direction, and moveCursor may pick a new action.
          if (!animating && anim < 28) {
            pendingAction = dir = anim - (anim >> 2 << 2);
            blocked = false;
          } else if (!animating && alarmActive) {
            hud.show(7171);
            TextDialog.cursor = 35;
            hud.skipNext = true;
            hud.overlayShown = true;
            currentScreen = 1;
            clearInput();
            return;
          }
          cursorX = destX;
          cursorY = destY;
          moved = 0;
          // Each half-cell of drift moves the position one step and leaves the remainder. With
          // tileWidth 16 the half-cell is 8, so a drift of 11 moves one step right and leaves 3.
          while (animDeltaX >= tileWidth >> 1) {
            animDeltaX -= tileWidth >> 1;
            destX++;
            moved = 1;
            dir = 2;
          }
          while (animDeltaX <= -(tileWidth >> 1)) {
            animDeltaX += tileWidth >> 1;
            destX--;
            moved = 1;
            dir = 3;
          }
          while (animDeltaY >= tileHeight >> 1) {
            animDeltaY -= tileHeight >> 1;
            destY++;
            moved = 1;
            dir = 1;
          }
          while (animDeltaY <= -(tileHeight >> 1)) {
            animDeltaY += tileHeight >> 1;
            destY--;
            moved = 1;
            dir = 0;
          }
          if (moved != 0) {
            actionTriggered = true;
            gameObjects.movePiece(ObjectTable.pieces[i], dir, destX, destY, i);
            // Movement input is unlocked again once the player lands on an even half-cell along
            // the axis it moved on, which is a whole-tile position.
            if ((destY & 1) == 0 && (dir == 0 || dir == 1) || (destX & 1) == 0 && (dir == 3 || dir == 2)) {
              blocked = false;
            }
          }
          break;
        }
        default: {
          int x = ObjectTable.xOf(ObjectTable.pieces[i]);
          int y = ObjectTable.yOf(ObjectTable.pieces[i]);
          int dir = 4;
          moved = 0;
          // Types 22 and 23 fail the level when an animation in states 8 to 11 ends.
          if ((type == 22 || type == 23) && state >= 8 && state <= 11 && !animating) {
            triggerFailure();
          }
          gameObjects.blocked = false;
          // movePiece is called for each half-cell crossed until ObjectTable reports the piece
          // blocked. Local x and y still count every step, which lets the check below see a move
          // that was cut short.
          while (animDeltaX >= tileWidth >> 1) {
            animDeltaX -= tileWidth >> 1;
            x++;
            moved = 1;
            dir = 2;
            if (!gameObjects.blocked) {
              gameObjects.movePiece(ObjectTable.pieces[i], 2, x, y, i);
            }
          }
          while (animDeltaX <= -(tileWidth >> 1)) {
            animDeltaX += tileWidth >> 1;
            x--;
            moved = 1;
            dir = 3;
            if (!gameObjects.blocked) {
              gameObjects.movePiece(ObjectTable.pieces[i], 3, x, y, i);
            }
          }
          while (animDeltaY >= tileHeight >> 1) {
            animDeltaY -= tileHeight >> 1;
            y++;
            moved = 1;
            dir = 1;
            if (!gameObjects.blocked) {
              gameObjects.movePiece(ObjectTable.pieces[i], 1, x, y, i);
            }
          }
          while (animDeltaY <= -(tileHeight >> 1)) {
            animDeltaY += tileHeight >> 1;
            y--;
            moved = 1;
            dir = 0;
            if (!gameObjects.blocked) {
              gameObjects.movePiece(ObjectTable.pieces[i], 0, x, y, i);
            }
          }
          // A type 1 piece whose animation ended is queued for ObjectTable in states 21 and 22,
          // and settles to state 12 from states 4 or below.
          if (type == 1 && !isAnimating(ObjectTable.pieces[i])) {
            if (state != 21 && state != 22) {
              if (state <= 4) {
                ObjectTable.pieces[i] = ObjectTable.setState(ObjectTable.pieces[i], 12);
              }
            } else {
              gameObjects.queueUpdate(ObjectTable.pieces[i]);
            }
          }
          if (type == 3 && !isAnimating(ObjectTable.pieces[i]) && state <= 4) {
            ObjectTable.pieces[i] = ObjectTable.setState(ObjectTable.pieces[i], 4);
          }
          // If movePiece changed the piece's position, reactToMove runs at the new position. A
          // piece that did not move reacts when its animation ends, or in a frame where the player
          // crossed a half-cell.
          if (moved != 0) {
            if (type == 16) {
              cursorX = x;
              cursorY = y;
            }
            if (x != ObjectTable.xOf(ObjectTable.pieces[i]) || y != ObjectTable.yOf(ObjectTable.pieces[i])) {
              gameObjects.reactToMove(ObjectTable.pieces[i], dir, ObjectTable.xOf(ObjectTable.pieces[i]),
                  ObjectTable.yOf(ObjectTable.pieces[i]), i);
            }
          } else if (!animating || actionTriggered) {
            gameObjects.reactToMove(ObjectTable.pieces[i], dir, x, y, i);
          }
          break;
        }
        }
        // Dirty marking also compares the stored drift with the new one, so motion within a
        // half-cell is repainted.
        if (forceRefresh || restarted != 0 || moved != 0
            || ObjectTable.argOf(ObjectTable.pieces[i]) != animDeltaX
            || ObjectTable.linkOf(ObjectTable.pieces[i]) != animDeltaY
            || wasVisible != isSlotVisible(obj)) {
          ObjectTable.setArg(ObjectTable.pieces[i], animDeltaX);
          ObjectTable.setLink(ObjectTable.pieces[i], animDeltaY);
          ObjectTable.slotDirty[obj] = true;
          refreshTile(ObjectTable.pieces[i]);
        }
        ObjectTable.setArg(ObjectTable.pieces[i], animDeltaX);
        ObjectTable.setLink(ObjectTable.pieces[i], animDeltaY);
      } else if (forceRefresh || restarted != 0
          || ObjectTable.argOf(ObjectTable.pieces[i]) != animDeltaX
          || ObjectTable.linkOf(ObjectTable.pieces[i]) != animDeltaY
          || wasVisible != isSlotVisible(obj)) {
        ObjectTable.slotDirty[obj] = true;
        refreshTile(ObjectTable.pieces[i]);
      }
    }
    // Slot 65 is advanced each frame for its own animation.
    advanceAnimation(65, frameDelta);
    int temp2 = ObjectTable.pieces[ObjectTable.pieceCount - 1];
    ObjectTable.pieces[ObjectTable.pieceCount - 1] = ObjectTable.pieces[indexPlayer];
    ObjectTable.pieces[indexPlayer] = temp2;
    // dragging stays true while slot 65's animation runs. Until it ends, every frame is a full
    // repaint.
    if (dragging) {
      if (!advanceAnimation(65, frameDelta)) {
        dragging = false;
      } else {
        requestFullRepaint();
      }
    }
    // During a failure, the player's action is held on the failure animation so that moveCursor
    // cannot replace it.
    if (alarmActive) {
      pendingAction = 30 + lastFacing;
    }
  }

  /**
   * Places the shot requested by the fire animation, using up one bonus. Trace for direction 2
   * with 16-pixel tiles and the player at half-cell (4,6): the pixel is (48,56), which placeTile
   * turns into half-cell (5,6).
   */
  private void processTurn() {
    if (this.hasPendingMove) {
      this.hasPendingMove = false;
      int spawnX = this.pendingX;
      int spawnY = this.pendingY;
      int spawnPixelX;
      int spawnPixelY;
      if (this.pendingDir == 0) {
        spawnPixelX = (spawnX + 1) * tileWidth >> 1;
        spawnPixelY = (spawnY - 1) * tileHeight >> 1;
      } else if (this.pendingDir == 1) {
        spawnPixelX = (spawnX + 1) * tileWidth >> 1;
        spawnPixelY = (spawnY + 1) * tileHeight >> 1;
      } else if (this.pendingDir == 2) {
        spawnPixelX = (spawnX + 2) * tileWidth >> 1;
        spawnPixelY = (spawnY + 1) * tileHeight >> 1;
      } else {
        spawnPixelX = (spawnX - 1) * tileWidth >> 1;
        spawnPixelY = (spawnY + 1) * tileHeight >> 1;
      }
      bonusCount--;
      needsRedraw = true;
      // movePiece is called on the last entry of pieces, which the code takes as the piece
      // placeTile just added, so the shot starts moving at once.
      placeTile(spawnPixelX, spawnPixelY, 19, this.pendingDir);
      gameObjects.movePiece(ObjectTable.pieces[ObjectTable.pieceCount - 1], this.pendingDir,
          ObjectTable.xOf(ObjectTable.pieces[ObjectTable.pieceCount - 1]),
          ObjectTable.yOf(ObjectTable.pieces[ObjectTable.pieceCount - 1]), ObjectTable.pieceCount - 1);
    }
  }

  /**
   * Runs one frame. Raw key masks become small codes in keysPressed, keysDown and keysReleased,
   * the frame delta is read, and the work for currentScreen is dispatched. A screen change forces
   * a full repaint.
   */
  public final void updateFrame() {
    pollInput();
    int pressedMask = getKeysPressed();
    int heldMask = getKeysHeld();
    int releasedMask = getKeysReleased();
    if (pressedMask != 0) {
      // With the CHEAT_CODE app property matching, one key on dialog entry 16 enables the
      // unlock-all path of loadProgress. On entry 18 it jumps to level 16.
      if ("deadbeef".equals(midlet.getAppProperty("CHEAT_CODE"))) {
        if (TextDialog.cursor == 16 && (pressedMask & 0x800000) != 0) {
          cheatEnabled = true;
          instance.loadProgress();
        } else if (TextDialog.cursor == 18 && (pressedMask & 0x800000) != 0) {
          instance.loadProgress();
          unlockedLevels = 16;
          levelNumber = 16;
        }
      }
      // Each group of key bits maps to one code, and the first match wins when several keys are
      // down. 6, 10, 4 and 8 are the directions moveCursor reads as right, left, up and down, and
      // 3 fires or confirms.
      if ((pressedMask & 0x400020) != 0) {
        keysPressed = 6;
      } else if ((pressedMask & 0x100004) != 0) {
        keysPressed = 10;
      } else if ((pressedMask & 0x40002) != 0) {
        keysPressed = 4;
      } else if ((pressedMask & 0x1000040) != 0) {
        keysPressed = 8;
      } else if ((pressedMask & 0x200100) != 0) {
        keysPressed = 3;
      } else if ((pressedMask & 0x400) != 0) {
        keysPressed = 13;
      } else if ((pressedMask & 0x8) != 0) {
        keysPressed = 12;
      } else if ((pressedMask & 0x8000000) != 0) {
        keysPressed = 1;
      } else {
        keysPressed = 0;
      }
      // These bits override with code 2. fireHeld records whether the press came from the 0x10 or
      // 0x8000 bits, and updateLoading uses it to leave the intro for the exit screen.
      if ((pressedMask & 0x4008010) != 0) {
        keysPressed = 2;
        if ((pressedMask & 0x10) != 0 || (pressedMask & 0x8000) != 0) {
          fireHeld = true;
        } else {
          fireHeld = false;
        }
      } else {
        fireHeld = false;
      }
      if ((pressedMask & 0x20000000) != 0) {
        keysPressed = 2;
      }
    } else {
      keysPressed = 0;
    }
    // Codes 1 and 2 trade places after mapping, so the 0x8000000 bits end as 2 and the override
    // bits end as 1. Every screen tests the swapped values.
    if (keysPressed == 2) {
      keysPressed = 1;
    } else if (keysPressed == 1) {
      keysPressed = 2;
    }
    // Held keys use the same groups, except that 0x400 and 0x8 are not mapped and 0x20000000 and
    // 0x8010 give 2 before the swap.
    if (heldMask != 0) {
      if ((heldMask & 0x400020) != 0) {
        keysDown = 6;
      } else if ((heldMask & 0x100004) != 0) {
        keysDown = 10;
      } else if ((heldMask & 0x40002) != 0) {
        keysDown = 4;
      } else if ((heldMask & 0x1000040) != 0) {
        keysDown = 8;
      } else if ((heldMask & 0x200100) != 0) {
        keysDown = 3;
      } else if ((heldMask & 0x8000000) != 0) {
        keysDown = 1;
      } else if ((heldMask & 0x20000000) != 0) {
        keysDown = 2;
      } else if ((heldMask & 0x8010) != 0) {
        keysDown = 2;
      } else {
        keysDown = 0;
      }
    } else {
      keysDown = 0;
    }
    if (releasedMask != 0) {
      if ((releasedMask & 0x400020) != 0) {
        keysReleased = 6;
      } else if ((releasedMask & 0x100004) != 0) {
        keysReleased = 10;
      } else if ((releasedMask & 0x40002) != 0) {
        keysReleased = 4;
      } else if ((releasedMask & 0x1000040) != 0) {
        keysReleased = 8;
      } else if ((releasedMask & 0x200100) != 0) {
        keysReleased = 3;
      } else if ((releasedMask & 0x8000000) != 0) {
        keysReleased = 1;
      } else if ((releasedMask & 0x20000000) != 0) {
        keysReleased = 2;
      } else if ((releasedMask & 0x8010) != 0) {
        keysReleased = 2;
      } else {
        keysReleased = 0;
      }
    } else {
      keysReleased = 0;
    }
    if (keysDown == 2) {
      keysDown = 1;
    } else if (keysDown == 1) {
      keysDown = 2;
    }
    frameDelta = getFrameDelta();
    // prevScreen differs from currentScreen only on the first frame after a switch, which forces a
    // full repaint of the new screen.
    if (currentScreen != prevScreen) {
      repaintNeeded = true;
      needsRedraw = true;
      requestFullRepaint();
    }
    prevScreen = currentScreen;
    switch (currentScreen) {
    case 0:
      updateLoading(frameDelta);
      break;
    case 1:
      hud.updateState(frameDelta);
      break;
    case 2:
      // A levelPhase of 0 reaches this point after the last level of a group, and screen 6 decides
      // whether the ending starts.
      if (levelPhase == 0) {
        currentScreen = 6;
        break;
      }
      if (!levelStarted) {
        keysDown = 0;
        keysPressed = 0;
        keysReleased = 0;
        // Loading takes three frames so each stage can be flushed. The first loads the map, the
        // second primes the pieces and the view, and the third sets levelStarted.
        if (stateTimer < 100) {
          if (stateTimer < 50) {
            timeRecord = false;
            blocked = false;
            elapsedMs = 0;
            gameObjects = new ObjectTable();
            // The level number is clamped to 1-29 and stepped over the gaps, so levelTable always
            // gets an index of a non-zero entry.
            if (levelNumber < 1) {
              levelNumber = 1;
            }
            if (levelNumber > 30) {
              levelNumber = 30;
            }
            if (levelNumber > 29) {
              levelNumber = 29;
            }
            if (levelNumber >= 15 && levelNumber < 21) {
              levelNumber = 21;
            }
            if (levelNumber > 3 && levelNumber < 11) {
              levelNumber = 11;
            }
            // resetLevel drops the old map before loadLevel builds the new one through
            // readLevelHeader, initMap, setMapSize, setTile and decodeTile.
            resetLevel();
            loadLevel(levelTable[levelNumber - 1]);
            setInputStream(null);
            stateTimer = 50;
            flushFrame();
          } else {
            // With frameDelta 0, updateTiles only sets up animations and rects, and moveCursor and
            // processTurn settle the player's first action.
            tileTypeMap = null;
            loadingLevel = true;
            frameDelta = 0;
            ObjectTable.sortPieces();
            updateTiles();
            moveCursor();
            processTurn();
            int facingRight = lastFacing == 2 ? 1 : 0;
            int facingLeft = lastFacing == 3 ? 1 : 0;
            int facingUp = lastFacing == 0 ? 1 : 0;
            int cx = cursorX * (tileWidth >> 1);
            int cy = cursorY * (tileHeight >> 1);
            // The view is centred on the player with a look-ahead toward the facing side. With
            // tileWidth 16, viewWidth 128 and cursorX 10, scrollX is 80 - 56 = 24, or 40 when
            // facing right, and it is then clamped to the map.
            scrollX = cx - ((viewWidth - tileWidth) >> 1) + (facingRight != 0 ? tileWidth : 0)
                - (facingLeft != 0 ? (tileWidth << 1) : 0);
            scrollY = cy - ((viewHeight - tileHeight) >> 1) + (facingUp != 0 ? -tileHeight : 0);
            if (scrollX > tileWidth * mapCols - viewWidth) {
              scrollX = tileWidth * mapCols - viewWidth;
            }
            if (scrollY > tileHeight * mapRows - viewHeight) {
              scrollY = tileHeight * mapRows - viewHeight;
            }
            if (scrollY < 0) {
              scrollY = 0;
            }
            if (scrollX < 0) {
              scrollX = 0;
            }
            requestFullRepaint();
            viewport.setPosition(scrollX, scrollY);
            // unlockGroup is the level's position within its group of five, from 1 to 5.
            // finishLevel reads it, and position 1 routes the next start through screen 6.
            unlockGroup = levelNumber % 5;
            if (unlockGroup == 0) {
              unlockGroup = 5;
            }
            stateTimer = 100;
            flushFrame();
          }
          instance.flushFrame();
          break;
        }
        instance.flushFrame();
        levelStarted = true;
        requestFullRepaint();
        break;
      }
      // On the first play frame after loading, the level intro is shown through the transition
      // screen before any input is taken.
      if (loadingLevel) {
        loadingLevel = false;
        currentScreen = 4;
        setAnimation(61, 7170, 18);
        animPhase = 0;
        // Header text picked by group, followed by the position within the group: level 12 uses
        // text 14 + 2 = 16 and shows 2.
        headerText = new StringBuffer(String.valueOf(instance.getText(14 + (levelNumber - 1) / 5)))
            .append(" ").append(levelNumber - ((levelNumber - 1) / 5) * 5).toString();
        // The intro text index is 106 + levelNumber for levels 2, 3, 4, 13, 14, 28 and 29, and 105
        // + levelNumber for all others.
        if (levelNumber == 2 || levelNumber == 3 || levelNumber == 4 || levelNumber == 13 || levelNumber == 14
            || levelNumber == 28 || levelNumber == 29) {
          mainText = instance.getText(106 + levelNumber);
        } else {
          mainText = instance.getText(106 + levelNumber - 1);
        }
        showTimes = false;
        break;
      }
      long currentTime = System.currentTimeMillis();
      // Wall-clock time is used when the gap is between 1 and 4999 ms. Otherwise the frame delta
      // is added, so a pause or a clock jump counts as one frame.
      if (currentTime - lastTickMs > 0L && currentTime - lastTickMs < 5000L) {
        elapsedMs += (int)(currentTime - lastTickMs);
      } else {
        elapsedMs += frameDelta;
      }
      lastTickMs = currentTime;
      // When the player is within a quarter view of an edge, the view jumps a quarter view that
      // way and is clamped to the map. With viewWidth 128 the margin and step are both 32, and
      // only one axis moves per frame.
      int offsetX = cursorX * (tileWidth >> 1) - scrollX;
      int offsetY = cursorY * (tileHeight >> 1) - scrollY;
      if (offsetX < viewWidth >> 2 && scrollX > 0) {
        scrollX -= viewWidth >> 2;
        if (scrollX < 0) {
          scrollX = 0;
        }
        requestFullRepaint();
      } else if (offsetX > 3 * (viewWidth >> 2) && scrollX < tileWidth * mapCols - viewWidth) {
        scrollX += viewWidth >> 2;
        if (scrollX > tileWidth * mapCols - viewWidth) {
          scrollX = tileWidth * mapCols - viewWidth;
        }
        requestFullRepaint();
      } else if (offsetY < viewHeight >> 2 && scrollY > 0) {
        scrollY -= viewHeight >> 2;
        if (scrollY < 0) {
          scrollY = 0;
        }
        requestFullRepaint();
      } else if (offsetY > 3 * (viewHeight >> 2) && scrollY < tileHeight * mapRows - viewHeight) {
        scrollY += viewHeight >> 2;
        if (scrollY > tileHeight * mapRows - viewHeight) {
          scrollY = tileHeight * mapRows - viewHeight;
        }
        requestFullRepaint();
      }
      viewport.setPosition(scrollX, scrollY);
      // Order matters here. Moves and collisions settle first, then the player's next action is
      // chosen, the queue is flushed and pieces sorted. Items, effects and shots are placed after
      // the sort, so they are sorted on the next frame.
      updateTiles();
      moveCursor();
      gameObjects.flushQueue();
      ObjectTable.sortPieces();
      applyPendingMove();
      flushQueuedPoints();
      processTurn();
      break;
    case 3:
      updateTitleText();
      break;
    case 4:
      updateTransition();
      break;
    case 6:
      updateTextEntry();
      break;
    case 7:
      if (hud != null) {
        hud.needsRedraw = true;
        hud.backgroundDirty = true;
        hud.transitionReady = true;
      }
      break;
    case 9:
      pollInput();
      clearInput();
      if (endingShown) {
        quit(3);
      }
      break;
    default:
      break;
    }
    updateAnimations();
  }

  /**
   * The HUD counter slots 67 and 66 animate only while pickups remain in play. bgTimer then
   * advances at 40/256 of the frame delta: with a delta of 64 it gains 10 per frame, so 256 is
   * reached after 26 frames.
   */
  private void updateAnimations() {
    if (!allPickedUp && currentScreen == 2 && levelStarted) {
      advanceAnimation(67, frameDelta);
      advanceAnimation(66, frameDelta);
    }
    if ((bgPhase == 3 || bgPhase == 2) && (bgTimer += (frameDelta * bgSpeed) >> 8) >= bgPeriod) {
      bgTimer = 0;
      if (bgPhase == 3) {
        bgPhase = 1;
      } else {
        bgPhase = 0;
      }
    }
  }

  /**
   * Starts the failure animation facing the last direction. turnError stops moveCursor from taking
   * movement keys, and alarmActive makes updateTiles end the level when the animation finishes.
   */
  public static void triggerFailure() {
    pendingAction = 30 + lastFacing;
    alarmActive = true;
    turnError = true;
  }

  /**
   * Makes the placement queued by useItem. Kind 6 gets state 0, and kind 2 gets state 2 if
   * horizontal and 0 otherwise.
   */
  private void applyPendingMove() {
    if (this.queued) {
      this.queued = false;
      if (this.queuedKind == 6) {
        this.placeTile(this.queuedX, this.queuedY, 6, 0);
      }
      if (this.queuedKind == 2 && this.queuedHorizontal) {
        this.placeTile(this.queuedX, this.queuedY, 2, 2);
      } else if (this.queuedKind == 2) {
        this.placeTile(this.queuedX, this.queuedY, 2, 0);
      }
    }
  }

  /**
   * Holds one placement only; a second call before applyPendingMove replaces the first.
   */
  private void queueMove(int x, int y, int tileType, boolean horizontal) {
    this.queued = true;
    this.queuedX = x;
    this.queuedY = y;
    this.queuedKind = tileType;
    this.queuedHorizontal = horizontal;
  }

  /**
   * Applies the item when the use animation ends, on the cell two half-cells ahead in direction
   * dir. Slot type 1 places a type 2 piece, type 2 a type 6 piece, and type 3 turns the type 0
   * piece there. The used slot is then emptied.
   */
  private void useItem(int dir, int destX, int destY) {
    if (dir == 4) {
      dir = lastFacing;
    }
    if (dir == 0) {
      destY -= 2;
    } else if (dir == 1) {
      destY += 2;
    } else if (dir == 2) {
      destX += 2;
    } else if (dir == 3) {
      destX -= 2;
    }
    // Pixel centre of the target half-cell, which placeTile converts back. With tileWidth 16,
    // destX 6 gives 56, and (112 - 3) / 16 gives 6 again.
    int px = ((destX + 1) * tileWidth) >> 1;
    int py = ((destY + 1) * tileHeight) >> 1;
    // A slot item is usable only once pickupsTotal - pickupsLeft has reached its timer.
    // decodeTile raises both counters together, so at level start the difference is 0 and only a
    // timer of 0 is ready. Slot A wins when both slots are ready.
    if (slotAType != 0 && slotATimer <= pickupsTotal - pickupsLeft) {
      if (slotAType == 1) {
        // dir >> 1 is 1 for directions 2 and 3, so the piece placed is horizontal when the player
        // faces sideways.
        this.queueMove(px, py, 2, (dir >> 1) == 1);
      }
      if (slotAType == 2) {
        this.queueMove(px, py, 6, true);
      }
      if (slotAType == 3) {
        advanceTileAt(destX, destY);
      }
      slotAType = 0;
      needsRedraw = true;
    } else if (slotBType != 0 && slotBTimer <= pickupsTotal - pickupsLeft) {
      if (slotBType == 1) {
        this.queueMove(px, py, 2, (dir >> 1) == 1);
      }
      if (slotBType == 2) {
        this.queueMove(px, py, 6, true);
      }
      if (slotBType == 3) {
        advanceTileAt(destX, destY);
      }
      slotBType = 0;
      needsRedraw = true;
    }
  }

  /**
   * Changes the low two bits of the state of every type 0 piece on the half-cell and keeps the
   * upper bits: 0 becomes 2, 1 becomes 0, 2 becomes 1 and 3 becomes 0. State 5 becomes 4 + 3 and
   * then 4.
   */
  private static void advanceTileAt(int x, int y) {
    for (int i = 0; i < ObjectTable.pieceCount; i++) {
      if (ObjectTable.typeOf(ObjectTable.pieces[i]) == 0 && ObjectTable.xOf(ObjectTable.pieces[i]) == x
          && ObjectTable.yOf(ObjectTable.pieces[i]) == y) {
        int state = ObjectTable.stateOf(ObjectTable.pieces[i]);
        int newState = state;
        if (state - (state >> 2 << 2) == 0) {
          newState += 2;
        } else if (newState - (newState >> 2 << 2) == 1) {
          newState += 2;
        } else if (newState - (newState >> 2 << 2) == 2) {
          newState--;
        }
        if (newState - (newState >> 2 << 2) == 3) {
          newState -= 3;
        }
        ObjectTable.setState(ObjectTable.pieces[i], newState);
      }
    }
  }

  /**
   * Starts the use animation only if the cell one tile ahead suits the item. Type 1 needs
   * cellTypes 3 or 4, type 2 needs a goal and type 3 needs a start, as ObjectTable reports them.
   * The item itself is applied later by useItem.
   */
  private void startItemUse(boolean slotA) {
    int nx = cursorX;
    int ny = cursorY;
    int dir = currentDir;
    if (dir == 4) {
      dir = lastFacing;
    }
    if (dir == 0) {
      ny -= 2;
    } else if (dir == 1) {
      ny += 2;
    } else if (dir == 2) {
      nx += 2;
    } else if (dir == 3) {
      nx -= 2;
    }
    boolean usable = (slotA && slotAType == 1
        && (cellTypes[nx >> 1][ny >> 1] == 4
            || cellTypes[nx >> 1][ny >> 1] == 3))
        || (slotA && slotAType == 2 && ObjectTable.hasGoalAt(nx, ny))
        || (slotA && slotAType == 3 && ObjectTable.hasStartAt(nx, ny))
        || (!slotA && slotBType == 1
            && (cellTypes[nx >> 1][ny >> 1] == 4
                || cellTypes[nx >> 1][ny >> 1] == 3))
        || (!slotA && slotBType == 2 && ObjectTable.hasGoalAt(nx, ny))
        || (!slotA && slotBType == 3 && ObjectTable.hasStartAt(nx, ny));
    if (!usable) {
      return;
    }
    pendingAction = 24 + dir;
    blocked = true;
  }

  /**
   * Chooses the player's next animation from the keys: menu keys, item use, a shot, standing,
   * walking or pushing. A push also starts the pushed piece's animation. Most paths set blocked,
   * which holds the choice until updateTiles releases it.
   */
  private void moveCursor() {
    int targetX = cursorX;
    int targetY = cursorY;
    // The last real direction is kept so standing, firing and failing can face it when no key is
    // held.
    if (currentDir != 4) {
      lastFacing = currentDir;
    }
    if (!turnError && keysDown == 4) {
      currentDir = 0;
      targetY--;
    } else if (!turnError && keysDown == 8) {
      currentDir = 1;
      targetY++;
    } else if (!turnError && keysDown == 10) {
      currentDir = 3;
      targetX--;
    } else if (!turnError && keysDown == 6) {
      currentDir = 2;
      targetX++;
    } else {
      currentDir = 4;
    }
    // In play, swapped code 1 opens the hud dialog at its exit entry and swapped code 2 opens it
    // at entry 61. In both cases the rest of the frame's input is dropped.
    if (keysPressed == 1 && currentScreen == 2) {
      hud.show(7171);
      TextDialog.jumpToExit();
      hud.overlayShown = true;
      currentScreen = 1;
      clearInput();
    } else if (keysPressed == 2 && currentScreen == 2) {
      hud.show(7171);
      TextDialog.cursor = 61;
      hud.skipNext = true;
      hud.overlayShown = true;
      currentScreen = 1;
      clearInput();
    } else {
      // During a failure, only the two menu keys above are handled.
      if (alarmActive) {
        return;
      }
      stepping = !turnError && keysPressed == 3;
    }
    // Handles type 24 pieces one or two half-cells above or below the player. isBlocked
    // returning false forces animation 35 or 34; a true result lets a move toward the piece go
    // through as a plain walk. The cursorY bounds keep the -2 and +2 indexes inside cellOccupants.
    if (cursorY > 2 && (ObjectTable.typeOf(cellOccupants[cursorX][cursorY - 1]) == 24
        || ObjectTable.typeOf(cellOccupants[cursorX][cursorY - 2]) == 24)) {
      if (!gameObjects.isBlocked(ObjectTable.pieces[ObjectTable.indexOfType(16)], 1, cursorX, cursorY + 2)) {
        pendingAction = 35;
        blocked = true;
      } else if (currentDir == 0) {
        pendingAction = 0;
        blocked = false;
        return;
      }
    }
    if (cursorY < 2 * mapRows - 3 && (ObjectTable.typeOf(cellOccupants[cursorX][cursorY + 1]) == 24
        || ObjectTable.typeOf(cellOccupants[cursorX][cursorY]) == 24
        || ObjectTable.typeOf(cellOccupants[cursorX][cursorY + 2]) == 24)) {
      if (!gameObjects.isBlocked(ObjectTable.pieces[ObjectTable.indexOfType(16)], 0, cursorX, cursorY - 2)) {
        pendingAction = 34;
        blocked = true;
      } else if (currentDir == 1) {
        pendingAction = 1;
        blocked = false;
        return;
      }
    }
    // Fire is taken only while the player stands (action 0-3). A ready item in slot A wins over
    // slot B. A shot is started instead when no item use began, bonuses remain and the player's
    // animation is a standing one.
    if (stepping && pendingAction <= 3) {
      if (slotAType != 0 && slotATimer <= pickupsTotal - pickupsLeft) {
        startItemUse(true);
      } else if (slotBType != 0 && slotBTimer <= pickupsTotal - pickupsLeft) {
        startItemUse(false);
      }
      if ((pendingAction < 24 || pendingAction > 27) && suppressEvents && bonusCount > 0
          && getAnimation(playerSlot) <= 3) {
        pendingAction = 20 + lastFacing;
        blocked = true;
        suppressEvents = false;
      }
    }
    // An action above 3 that is still running keeps the player committed.
    if (blocked && pendingAction > 3) {
      return;
    }
    // With no direction key held, the player stands facing the last direction and input is
    // unlocked.
    if (currentDir == 4) {
      blocked = false;
      pendingAction = 0 + lastFacing;
      return;
    }
    // When the target half-cell is not blocked, the player walks there with the 4-group
    // animation.
    if (!gameObjects.isBlocked(ObjectTable.pieceAtSlot(playerSlot), currentDir, targetX, targetY)) {
      blocked = true;
      pendingAction = 4 + currentDir;
      return;
    }
    // The target half-cell is blocked, so the cell beyond it is probed for something the player
    // can push.
    int probeX = targetX;
    int probeY = targetY;
    int probeDir = currentDir;
    if (probeDir == 0) {
      probeY--;
    } else if (probeDir == 1) {
      probeY++;
    }
    if (probeDir == 2) {
      probeX++;
    }
    if (probeDir == 3) {
      probeX--;
    }
    boolean containsBlock;
    probe: {
      // Cells on the map border or outside it count as holding nothing pushable.
      if (probeX > 0 && probeX < 2 * mapCols - 1 && probeY > 0 && probeY < 2 * mapRows - 1) {
        int occupant = cellOccupants[probeX][probeY];
        if (occupant == -999) {
          // several pieces share this cell: look for one that can be pushed
          boolean movableFound = false;
          for (int i = 0; i < ObjectTable.pieceCount; i++) {
            if (ObjectTable.xOf(ObjectTable.pieces[i]) == probeX
                && ObjectTable.yOf(ObjectTable.pieces[i]) == probeY) {
              if (isTileMovable(ObjectTable.pieces[i])) {
                movableFound = true;
              } else if (gameObjects.blocks(ObjectTable.pieceAtSlot(playerSlot), ObjectTable.pieces[i], probeDir)) {
                containsBlock = false;
                break probe;
              }
            }
          }
          containsBlock = movableFound;
        } else {
          containsBlock = isTileMovable(occupant);
        }
      } else {
        containsBlock = false;
      }
    }
    // Nothing pushable ahead, so the player just turns to face that way.
    if (!containsBlock) {
      blocked = true;
      pendingAction = 0 + currentDir;
      return;
    }
    boolean pushFail;
    probeX = targetX;
    probeY = targetY;
    probeDir = currentDir;
    if (probeDir == 0) {
      probeY--;
    } else if (probeDir == 1) {
      probeY++;
    }
    if (probeDir == 2) {
      probeX++;
    }
    if (probeDir == 3) {
      probeX--;
    }
    // cellBeyond is the occupant next to the target, tested for a move one half-cell further. An
    // out-of-border cell or a true isBlocked result cancels the push and the player walks in the
    // facing direction. A false result accepts the push.
    if (probeX > 0 && probeX < 2 * mapCols - 1 && probeY > 0 && probeY < 2 * mapRows - 1) {
      int cellBeyond = cellOccupants[probeX][probeY];
      if (probeDir == 0) {
        probeY--;
      } else if (probeDir == 1) {
        probeY++;
      }
      if (probeDir == 2) {
        probeX++;
      }
      if (probeDir == 3) {
        probeX--;
      }
      if (probeX > 0 && probeX < 2 * mapCols - 1 && probeY > 0 && probeY < 2 * mapRows - 1) {
        if (gameObjects.isBlocked(cellBeyond, probeDir, probeX, probeY)) {
          pushFail = true;
        } else {
          selectedId = cellBeyond;
          pushFail = false;
        }
      } else {
        pushFail = true;
      }
    } else {
      pushFail = true;
    }
    if (pushFail) {
      blocked = false;
      pendingAction = 0 + currentDir;
      return;
    }
    // When the cell beyond is shared, the pushed piece is found by searching the next half-cell
    // for a movable piece. The last match in pieces wins.
    if (selectedId == -999) {
      if (currentDir == 0) {
        targetY--;
      } else if (currentDir == 1) {
        targetY++;
      }
      if (currentDir == 2) {
        targetX++;
      }
      if (currentDir == 3) {
        targetX--;
      }
      for (int i = 0; i < ObjectTable.pieceCount; i++) {
        if (ObjectTable.xOf(ObjectTable.pieces[i]) == targetX
            && ObjectTable.yOf(ObjectTable.pieces[i]) == targetY
            && isTileMovable(ObjectTable.pieces[i])) {
          selectedId = ObjectTable.pieces[i];
        }
      }
    }
    // Push animation 12 + direction. A type 3 piece above state 3 gets the direction as its state.
    // Other pieces not already in a push state get 13 + direction. Both are marked active, so
    // updateTiles restarts their animation next frame.
    blocked = true;
    pendingAction = 12 + currentDir;
    if (ObjectTable.typeOf(selectedId) == 3) {
      if (ObjectTable.stateOf(selectedId) > 3) {
        ObjectTable.setState(selectedId, 0 + currentDir);
        ObjectTable.setActive(selectedId, true);
        return;
      }
    } else if (ObjectTable.stateOf(selectedId) > 16 || ObjectTable.stateOf(selectedId) < 13) {
      ObjectTable.setState(selectedId, 13 + currentDir);
      ObjectTable.setActive(selectedId, true);
    }
  }

  /**
   * Pieces the player may push: every type 3, type 1 in state 20, and types 1, 22, 23, 25 and 26
   * in states 12 to 16.
   */
  private static boolean isTileMovable(int piece) {
    int type = ObjectTable.typeOf(piece);
    int state = ObjectTable.stateOf(piece);
    if (type == 3 || (type == 1 && state == 20)) {
      return true;
    }
    if ((type == 1 || type == 26 || type == 22 || type == 23 || type == 25) && state >= 12
        && state <= 16) {
      return true;
    }
    return false;
  }

  /**
   * Sets the banner height on first use and places the two item slot icons one tile left and right
   * of centre.
   */
  public final void ensureHudHeight() {
    if (bannerY < 0) {
      bannerY = 15;
      slideStart = -tileWidth;
      slideEnd = tileWidth;
    }
  }

  /**
   * Sets the HUD icons of slots A and B. Each shows a ready frame (16, 2 or 4) once enough pickups
   * have been taken, and a waiting frame (17, 3 or 5) before that.
   */
  public static void updateMenuIcons() {
    if (slotATimer <= pickupsTotal - pickupsLeft) {
      if (slotAType == 3) {
        instance.setAnimation(63, 6144, 16);
      } else if (slotAType == 2) {
        instance.setAnimation(63, 6150, 2);
      } else {
        instance.setAnimation(63, 6147, 4);
      }
    } else {
      if (slotAType == 3) {
        instance.setAnimation(63, 6144, 17);
      } else if (slotAType == 2) {
        instance.setAnimation(63, 6150, 3);
      } else {
        instance.setAnimation(63, 6147, 5);
      }
    }
    if (slotBTimer <= pickupsTotal - pickupsLeft) {
      if (slotBType == 3) {
        instance.setAnimation(64, 6144, 16);
      } else if (slotBType == 2) {
        instance.setAnimation(64, 6150, 2);
      } else {
        instance.setAnimation(64, 6147, 4);
      }
    } else {
      if (slotBType == 3) {
        instance.setAnimation(64, 6144, 17);
      } else if (slotBType == 2) {
        instance.setAnimation(64, 6150, 3);
      } else {
        instance.setAnimation(64, 6147, 5);
      }
    }
  }

  /**
   * Runs screen 6. In phase 0 it either starts the ending, when levelNumber is past 30, or goes
   * back to play. In phase 1 it reveals and pages the ending text, then opens the hud dialog at
   * entry 64.
   */
  private void updateTextEntry() {
    switch (levelPhase) {
    case 0:
      if (levelNumber > 30) {
        mainText = getText(172);
        textTimer = 0;
        textRevealed = 0;
        textPos = 0;
        viewport.clear();
        viewport = null;
        frameSetEnding = loadSprites(13313);
        levelStarted = false;
        stateTimer = 0;
        new StringBuffer(String.valueOf(getText(32))).append(getText(41)).toString();
        setAnimation(53, 13312, 0);
        setAnimation(60, 7170, 26);
        levelPhase = 1;
        return;
      }
      levelPhase = -1;
      currentScreen = 2;
      return;
    case 1:
      advanceAnimation(60, frameDelta);
      advanceAnimation(53, frameDelta);
      // One more character appears for every 10 ms, and the remainder carries over: a delta of 35
      // reveals 3 and keeps 5.
      for (textTimer += frameDelta; textTimer > 10; textPos++) {
        textTimer -= 10;
      }
      // While text remains, swapped code 1 ends the ending at once by emptying both texts and
      // acting as a confirm.
      if (keysPressed == 1 && !pendingText.equals("")) {
        textPos = 1;
        mainText = "";
        pendingText = "";
        keysPressed = 3;
      }
      if (!(keysPressed == 3 || (keysPressed == 8 && !pendingText.equals(""))
          || (keysPressed == 2 && pendingText.equals(""))
          || (keysPressed == 1 && !pendingText.equals("")))) {
        return;
      }
      // A confirm first finishes revealing the page, and the next one turns to pendingText. That
      // value comes from the last paint, so paging depends on paintTitle having run.
      if (textPos < mainText.length() - pendingText.length()) {
        textPos = mainText.length() - pendingText.length();
        return;
      }
      if (pendingText.equals("")) {
        currentScreen = 2;
        animPhase = 6;
        frameSetEnding = null;
        hud.show(7171);
        TextDialog.cursor = 64;
        hud.overlayShown = false;
        levelPhase = -1;
        break;
      }
      mainText = pendingText;
      textTimer = 0;
      textRevealed = 0;
      textPos = 0;
      return;
    default:
      break;
    }
    currentScreen = 1;
  }

  /**
   * Restarts the character reveal for a new text.
   */
  public static void resetTextTimers() {
    textTimer = 0;
    textRevealed = 0;
    textPos = 0;
  }

  /**
   * Runs screen 3: reveals mainText page by page and handles skip and confirm keys. When the text
   * runs out it goes to the next screen and stores the level time if it beats the stored one.
   */
  private void updateTitleText() {
    advanceAnimation(60, frameDelta);
    for (textTimer += frameDelta; textTimer > 10; textPos++) {
      textTimer -= 10;
    }
    // A one-character mainText marks an empty page, and the swapped codes skip the text by setting
    // a single space.
    if (mainText.length() <= 1 && keysPressed == 2) {
      textTimer = 0;
      textRevealed = 1;
      textPos = 1;
      mainText = " ";
      pendingText = "";
      keysPressed = 1;
    }
    if (mainText.length() > 1 && keysPressed == 1) {
      textTimer = 0;
      textRevealed = 1;
      textPos = 1;
      mainText = " ";
      pendingText = "";
    }
    // As in updateTextEntry, a confirm first reveals the whole page, and a later one moves on to
    // pendingText from the last paint.
    if (mainText.length() == 1 && keysPressed == 1 || keysPressed == 3
        || (keysPressed == 8 && !pendingText.equals(""))) {
      if (textPos < mainText.length() - pendingText.length()) {
        textPos = mainText.length() - pendingText.length();
        return;
      }
      if (pendingText.equals("") || pendingText.equals(" ")) {
        // Before the first level of a group is played, the group counter advances. Below level 30
        // the hud dialog opens at entry 64, otherwise screen 6 shows the ending. Another level not
        // yet started goes to play, and a level in progress closes through transition phase 6.
        if (!levelStarted && levelNumber % 5 == 1) {
          currentScreen = 6;
          levelPhase = 0;
          TextDialog.subIndex = 0;
          TextDialog.levelPage++;
          hud.show(7171);
          if (levelNumber < 30) {
            TextDialog.cursor = 64;
            hud.overlayShown = false;
            currentScreen = 1;
            clearInput();
          }
        } else if (!levelStarted) {
          currentScreen = 2;
        } else {
          currentScreen = 4;
          animPhase = 6;
          setAnimation(61, 7170, 21);
        }
        // levelNumber has already been advanced, so levelNumber - 2 is used as the time index.
        // Indexes 9, 14 and 29 become 3, 13 and 28, and those three are also copied into the next
        // slot as in finishLevel.
        int timeIndex = levelNumber - 2;
        if (timeIndex == 9) {
          timeIndex = 3;
        } else if (timeIndex == 14) {
          timeIndex = 13;
        } else if (timeIndex == 29) {
          timeIndex = 28;
        }
        if (!levelStarted && timeIndex >= 0
            && instance.elapsedMs > 1000
            && instance.elapsedMs / 1000 < instance.bestTimes[timeIndex]) {
          instance.bestTimes[timeIndex] = (short) (instance.elapsedMs / 1000);
          if (timeIndex == 3 || timeIndex == 13 || timeIndex == 28) {
            instance.bestTimes[timeIndex + 1] = instance.bestTimes[timeIndex];
          }
          instance.saveProgress();
        }
        showTimes = false;
        return;
      }
      mainText = pendingText;
      textTimer = 0;
      textRevealed = 0;
      textPos = 0;
    }
  }

  /**
   * Drives screen 4 by animPhase. Phase 0 starts animation 21 on slot 61 and moves to phase 1,
   * which opens screen 3. Phase 6 starts animation 23 and moves to phase 7, which returns to play
   * once the slot 61 animation has ended.
   */
  private void updateTransition() {
    getBounds(fontImages, 61, 0, 0, iconBounds);
    switch (animPhase) {
    case 0:
      if (keysPressed == 3 || keysPressed == 8 || keysPressed == 2) {
        animTimer = 256;
      }
      advanceAnimation(61, frameDelta);
      setAnimation(61, 7170, 21);
      animPhase = 1;
      animTimer = 0;
      return;
    case 1:
      animTimer += (frameDelta * 10) >> 5;
      animTimer = 0;
      textTimer = 0;
      textRevealed = 0;
      textPos = 0;
      setAnimation(60, 7170, 26);
      currentScreen = 3;
      return;
    case 2:
    case 3:
    case 4:
    case 5:
      return;
    case 6:
      if (keysPressed == 3 || keysPressed == 8 || keysPressed == 2) {
        animTimer = 256;
        animPhase = 7;
      }
      animTimer += (frameDelta * 10) >> 5;
      setAnimation(61, 7170, 23);
      animPhase = 7;
      animTimer = 0;
      return;
    case 7:
      if (advanceAnimation(61, frameDelta) && animTimer < 256) {
        break;
      }
      currentScreen = 2;
      animPhase = 1;
      animTimer = 0;
      return;
    default:
      if ((animTimer += (frameDelta * 10) >> 5) >= 256) {
        animTimer = 0;
        textTimer = 0;
        textRevealed = 0;
        textPos = 0;
        setAnimation(60, 7170, 26);
        currentScreen = 3;
      }
      break;
    }
  }

  /**
   * Loads saved progress and text bank 8192 once. flushEffects marks that this has been done, so
   * later callers skip it.
   */
  private void initLoadedScreen() {
    this.loadProgress();
    loadTexts(8192);
    this.flushEffects = true;
  }

  /**
   * Loads the game in steps, one per frame. Stages set loadTarget for the progress bar that
   * paintScreen draws, and screen 1 is entered at stage 16.
   */
  private void updateLoading(int dt) {
    // A fire press during the splash or the wait stage leaves for the exit screen.
    if (fireHeld && (introStage == 15 || introStage == 1 || introStage == 19)) {
      currentScreen = 9;
      return;
    }
    switch (introStage) {
    case 0:
      this.splashImage = loadImage(5120);
      this.imageReady = true;
      this.frameSetMenu = loadSprites(2048);
      loadAnimation(7168);
      initAnimation(7168);
      setAnimation(69, 7168, 3);
      this.loadProgress();
      introStage = 1;
      return;
    case 1:
      if (!this.flushEffects) {
        this.initLoadedScreen();
      }
      // The splash stays for more than 3000 ms of summed deltas before the intro animation starts.
      if (this.splashTime > 3000) {
        introStage = 2;
        setAnimation(100, 7168, 0);
        return;
      }
      this.splashTime += dt;
      return;
    case 2:
      if (this.loadPending) {
        introStage = 3;
        this.spritesReady = true;
        this.splashImage = null;
        this.textFont = loadSprites(4096);
        this.activeFont = this.textFont;
        setFont(this.textFont);
        this.textFontHeight = getFontHeight();
        setFont(this.activeFont);
        setAnimation(100, 7168, 1);
      }
      // loadPending is set after the check above, so stage 3 begins one frame after animation 100
      // ends.
      this.loadPending = !advanceAnimation(100, dt);
      return;
    case 3:
      this.fontImages = loadSprites(2050);
      this.fontSmall = loadSprites(2049);
      this.loadTarget += 8;
      introStage = 4;
      return;
    case 4:
      // The more-games address app property is kept in upper case when present.
      if ((moreGamesUrl = midlet.getAppProperty("GET_MORE_GAMES_ADDRESS")) != null) {
        moreGamesUrl = moreGamesUrl.toUpperCase();
      }
      new Random();
      introStage = 5;
      return;
    case 5:
      hud = new TextDialog(this);
      this.loadTarget += 8;
      introStage = 6;
      return;
    case 6:
      this.loadTarget += 40;
      introStage = 7;
      return;
    case 7:
      this.loadTarget += 10;
      introStage = 8;
      return;
    case 8:
      this.frameSetTurnTile = loadSprites(1025);
      this.frameSetBlock = loadSprites(1026);
      this.frameSetGuard = loadSprites(1027);
      this.frameSetBridge = loadSprites(1028);
      this.frameSetShot = loadSprites(32771);
      this.frameSetFlag = loadSprites(1029);
      flushFrame();
      this.frameSetGate = loadSprites(1031);
      this.frameSetBomb = loadSprites(1032);
      this.frameSetMine = loadSprites(1030);
      this.frameSetKey = loadSprites(1033);
      this.frameSetGem = loadSprites(1034);
      this.frameSetTurret = loadSprites(1035);
      this.frameSetCoin = loadSprites(32768);
      this.frameSetChaser = loadSprites(32769);
      this.frameSetPlayer = loadSprites(32770);
      this.frameSetPortal = loadSprites(32772);
      this.frameSetSentry = loadSprites(32773);
      this.frameSetTitle = loadSprites(32774);
      flushFrame();
      this.loadTarget += 2;
      introStage = 9;
      return;
    case 9:
      this.fontImages = loadSprites(2050);
      this.fontSmall = loadSprites(2049);
      flushFrame();
      introStage = 10;
      return;
    case 10:
      loadAnimation(6144);
      loadAnimation(6145);
      loadAnimation(6146);
      loadAnimation(6147);
      loadAnimation(1024);
      loadAnimation(6157);
      loadAnimation(6148);
      loadAnimation(6149);
      loadAnimation(6150);
      loadAnimation(6151);
      loadAnimation(6152);
      loadAnimation(6153);
      loadAnimation(6154);
      loadAnimation(6155);
      loadAnimation(6156);
      loadAnimation(6158);
      loadAnimation(6159);
      loadAnimation(6160);
      flushFrame();
      this.loadTarget += 5;
      introStage = 11;
      return;
    case 11:
      loadAnimation(13312);
      loadAnimation(7169);
      loadAnimation(7170);
      setAnimation(61, 7170, 21);
      setAnimation(51, 7170, 28);
      setAnimation(66, 6154, 0);
      setAnimation(65, 6160, 0);
      setAnimation(54, 7170, 36);
      setAnimation(70, 7169, 3);
      setAnimation(71, 7170, 37);
      flushFrame();
      this.loadTarget += 5;
      introStage = 12;
      return;
    case 12:
      setAnimation(67, 6152, 0);
      hud.show(7171);
      this.tileTypeMap = null;
      // A failed save is remembered, so stage 14 can show dialog entry 83 in place of the menu.
      this.loadFailed = !this.saveProgress();
      this.loadTarget += 10;
      introStage = 13;
      return;
    case 13:
      setInputStream(null);
      introStage = 14;
      setAnimation(100, 7168, 2);
      return;
    case 14:
      // The first frame after the fonts load advances the animation by 0, so the time spent
      // loading is not skipped.
      if (this.spritesReady) {
        this.spritesReady = false;
        dt = 0;
      }
      if (!advanceAnimation(100, dt)) {
        introStage = 16;
        if (this.loadFailed) {
          TextDialog.cursor = 83;
          // Keeps bits 16-31 and 0-7 of entry 83's flags and clears bits 8-15 before the dialog
          // runs it.
          int flags = TextDialog.instructionFlags[TextDialog.cursor] & ~0xffff
              | TextDialog.instructionFlags[TextDialog.cursor] & 0xff;
          TextDialog.instructionFlags[TextDialog.cursor] = flags;
          introStage = 17;
          return;
        }
        introStage = 16;
        return;
      }
      break;
    case 15:
      if (!advanceAnimation(100, dt)) {
        if (this.splashTime > 3000) {
          introStage = 2;
          setAnimation(100, 7168, 0);
          return;
        }
        this.splashTime += dt;
        return;
      }
      this.splashTime += dt;
      return;
    case 16:
      this.splashImage = null;
      // A value matched by no case, so updateLoading does nothing more if screen 0 returns.
      introStage = -559038801;
      currentScreen = 1;
      TextDialog.resetCursor();
      break;
    case 17:
      hud.updateState(dt);
      return;
    case 19:
      if (keysPressed != 3 && keysDown != 3) {
        break;
      }
      introStage = 1;
      return;
    case 20:
      if (messageShown) {
        introStage = 0;
        return;
      }
      break;
    default:
      break;
    }
  }

  /**
   * Draws the screen chosen by currentScreen. Every branch assumes a 128 by 128 screen and places
   * the bottom HUD row at y 128.
   */
  public final void paintScreen(Graphics g) {
    switch (currentScreen) {
    case 0:
      if (isFullRepaint()) {
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
      }
      switch (introStage) {
      case 1:
        if (!imageReady && !isFullRepaint()) {
          break;
        }
        imageW = splashImage.getWidth();
        imageH = splashImage.getHeight();
        // Centres the splash: a 100-pixel-wide image starts at x 64 - 50 = 14. imageReady makes
        // the splash draw once, unless a full repaint is requested.
        imageX = 64 - (imageW >> 1);
        imageY = 64 - (imageH >> 1);
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
        GameCanvas.drawImageRegion(splashImage, 0, 0, imageW, imageH, g, imageX, imageY);
        imageReady = false;
        return;
      case 2:
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
        getBounds(this.frameSetMenu, 100, 0, 0, this.menuBounds);
        getFrameRects(this.menuRects, 100, 0);
        fillGradientRect(g, this.menuRects[0] + 64, this.menuRects[1] + 128, this.menuRects[2], this.menuRects[3],
            0x232f, 0x3d52);
        drawSlot(g, this.frameSetMenu, 100, 64, 128);
        return;
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13: {
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
        fillGradientRect(g, this.menuRects[0] + 64, this.menuRects[1] + 128, this.menuRects[2], this.menuRects[3],
            0x232f, 0x3d52);
        drawSlot(g, this.frameSetMenu, 100, 64, 128);
        int location = this.menuRects[6] + 128;
        drawString(g, getText(95), 64, location, 17);
        short[] textRect = new short[5];
        getFrameRects(textRect, 69, 0);
        drawFrame(g, this.frameSetMenu, 7168, 0, 64, 128);
        // Progress in 8-bit fixed point: loadTarget 50 gives (50 << 16) / 25600 = 128, which is
        // half. The bar is then (width - 2) * 128 >> 8 pixels wide.
        int progress = this.loadTarget << fixedShift;
        if (progress != 0) {
          progress = (progress << fixedShift) / scaleFactor;
        }
        int targetWidth = (textRect[2] - 2) * progress >> fixedShift;
        this.saveClip(g);
        g.setClip(64 + textRect[0], 128 + textRect[1], targetWidth, textRect[3]);
        // The bar frame is tiled across the whole track, and the clip set above shows only the
        // filled part.
        int skip = this.frameSetMenu[2].getWidth();
        for (int x = 0; x < textRect[2]; x += skip) {
          int finalX = x + 1 + 64 - (textRect[2] >> 1);
          this.frameSetMenu[2].draw(g, finalX, textRect[1] + 128 + 1, 0);
        }
        this.restoreClip(g);
        return;
      }
      case 14:
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
        getBounds(this.frameSetMenu, 100, 0, 0, this.menuBounds);
        if (getFrameRects(this.menuRects, 100, 0) > 0) {
          fillGradientRect(g, 64 + this.menuRects[0], this.menuRects[1] + 128, this.menuRects[2], this.menuRects[3],
              0x232f, 0x3d52);
        }
        drawSlot(g, this.frameSetMenu, 100, 64, 128);
        return;
      case 15:
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
        drawSlot(g, (Sprite[]) null, 100, 64, 64);
        return;
      case 17:
        if (isFullRepaint()) {
          hud.needsRedraw = true;
          hud.backgroundDirty = true;
        }
        hud.paint(g);
        break;
      case 20:
        this.paintMessage(g, "");
        messageShown = true;
        return;
      default:
        break;
      }
      return;
    case 1:
      if (isFullRepaint()) {
        hud.needsRedraw = true;
        hud.backgroundDirty = true;
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
      }
      if (previousScreen != -1) {
        currentScreen = previousScreen;
        currentScreen = 1;
      }
      hud.paint(g);
      return;
    case 2:
      paintWorld(g);
      // The bottom strip is skipped while paintWorld's message is showing, and on partial repaints
      // before play starts or while a screen is remembered.
      if (!isFullRepaint() && (!levelStarted || previousScreen != -1) || menuVisible) {
        break;
      }
      paintHud(g, -1, -1);
      return;
    case 3: {
      // Redraws the background only when needed: black under the time table, otherwise the level
      // and HUD behind the text.
      if (isFullRepaint() || screenDirty) {
        if (showTimes) {
          g.setColor(0);
          g.fillRect(0, 0, 128, 128);
        } else {
          this.paintWorld(g);
          this.paintHud(g, -1, -1);
        }
        screenDirty = false;
      }
      short[] r = new short[15];
      textRevealed = 0;
      // r is filled from slot 61 only when there is a header, and stays zero otherwise.
      if (mainText.length() > 1) {
        getBounds(fontImages, 61, 0, 0, iconBounds);
        getFrameRects(r, 61, 0);
        setFont(activeFont);
        drawSlot(g, fontImages, 61, 0, 128);
        drawString(g, headerText, r[10] + (r[12] >> 1), r[11] + r[13] + 128, 33);
        setFont(textFont);
        fillGradientRect(g, r[0], r[1] + 128, r[2], r[3], 7721, 14154);
      }
      int[] sizeHolder = new int[4];
      int tx = r[5];
      int ty = 128 - r[8] - getFontHeight();
      int width = r[7];
      int height = 128 - getFontHeight();
      if (mainText.length() > 1) {
        getFrameBounds(fontImages, 7170, 31, sizeHolder);
        width -= sizeHolder[2];
      } else {
        getFrameBounds(fontSmall, 7169, 4, sizeHolder);
        width -= sizeHolder[2];
      }
      getFrameBounds(fontImages, 7170, 9, sizeHolder);
      height -= 2 * sizeHolder[3];
      // The text area width leaves room for the corner frame, and the height leaves two margins.
      // The unfitted rest is stored in pendingText for updateTitleText.
      pendingText = this.drawWrappedText(mainText, g, tx, ty, width, height, 20);
      // The more-text marker is drawn once the reveal has passed the end of the visible part.
      if (!pendingText.equals("") && mainText.length() - pendingText.length() < textPos) {
        drawSlot(g, fontImages, 60, 64, 121);
      }
      if (mainText.length() > 1) {
        drawFrame(g, fontImages, 7170, 31, 128, 128);
      } else {
        drawFrame(g, fontSmall, 7169, 4, 0, 128);
      }
      g.setClip(0, 0, 128, 128);
      if (showTimes) {
        int[] tableBounds = new int[4];
        int[] headerBounds = new int[4];
        getFrameBounds(fontImages, 7170, 25, tableBounds);
        getBounds(fontImages, 61, 0, 0, headerBounds);
        int h = mainText.length() > 1 ? 128 - headerBounds[3] : 128;
        int tableX = 64 - (tableBounds[2] >> 1);
        int tableY = (h >> 1) - (tableBounds[3] >> 1);
        drawFrame(g, fontImages, 7170, 25, tableX, tableY);
        getFrameRects(r, 54, 0);
        setFont(textFont);
        fillGradientRect(g, tableX + r[0], r[1] + tableY, r[2], r[3], 7721, 14154);
        setFont(activeFont);
        String toprow;
        // The top row shows the stored best unless this run set a record or beat it, in which case
        // it shows text 174.
        if (this.displayTime >= this.bestTimes[bestIndex - 1] && !timeRecord) {
          toprow = new StringBuffer(String.valueOf(getText(173))).append("    ")
              .append(formatTime(this.bestTimes[bestIndex - 1])).toString();
        } else {
          toprow = getText(174);
        }
        String bottomrow = new StringBuffer(String.valueOf(getText(175))).append("    ")
            .append(formatTime(this.displayTime)).toString();
        // If the current-time row is wider than the table cell, it is split into a label line and
        // a time line around the same centre.
        if (stringWidth(bottomrow) > r[5]) {
          drawString(g, getText(175), 64, r[6] + tableY - (getFontHeight() >> 1), 17);
          drawString(g, formatTime(this.displayTime), 64, r[6] + tableY + (getFontHeight() >> 1), 17);
        } else {
          drawString(g, bottomrow, 64, r[6] + tableY, 17);
        }
        drawString(g, toprow, 64, r[6] + r[8] + tableY, 33);
      }
      return;
    }
    case 4:
      repaintNeeded = true;
      if (isFullRepaint() || screenDirty) {
        screenDirty = false;
      }
      this.paintBottom(g);
      return;
    case 6:
      paintTitle(g);
      return;
    case 7:
      g.setClip(0, 0, 128, 128);
      g.setColor(0);
      g.fillRect(0, 0, 128, 128);
      break;
    case 8:
      if (!flushEffects) {
        initLoadedScreen();
      }
      paintMessage(g, getText(179));
      return;
    case 9:
      if (flushEffects) {
        this.paintMessage(g, getText(182));
      } else {
        this.paintMessage(g, "Exiting...");
      }
      // The exit message must be painted before updateFrame quits, so the quit comes one frame
      // after this flag is set.
      endingShown = true;
      return;
    default:
      break;
    }
  }

  /**
   * Paints the transition screen. The world and HUD are drawn in a clip band starting at y 128,
   * and the header frame in the band from y 66.
   */
  private void paintBottom(Graphics g) {
    short[] tx = new short[5];
    switch (animPhase) {
    case 0:
      saveClip(g);
      g.setClip(0, 128, 128, 128 - 66);
      paintWorld(g);
      repaintNeeded = true;
      paintHud(g, -1, -1);
      g.setClip(0, 66, 128, 128 - 66);
      if (mainText.length() > 1) {
        drawSlot(g, fontImages, 61, 0, 128);
        getFrameRects(tx, 61, 0);
        fillGradientRect(g, tx[0], tx[1] + 128, tx[2], tx[3], 7721, 14154);
      }
      restoreClip(g);
      return;
    case 7: {
      g.setColor(0);
      g.fillRect(0, 100, 128, 128 - 108);
      saveClip(g);
      getFrameRects(tx, 61, 0);
      getFrameRects(menuCellsShort, 61, 0);
      int[] temp = new int[4];
      temp[0] = menuCellInts[0];
      temp[1] = menuCellInts[1];
      temp[2] = menuCellInts[2];
      temp[3] = menuCellInts[3];
      getBounds(fontImages, 61, 0, 0, menuCellInts);
      // If the header rect shrank since the last frame, the area it left is cleared before the
      // world is redrawn.
      if (temp[3] > menuCellInts[3]) {
        g.setColor(0);
        g.fillRect(0, 128 + temp[1], 128, temp[3]);
      } else if (temp[2] > menuCellInts[2]) {
        g.setColor(0);
        g.fillRect(0, 128 + temp[1], 128, menuCellInts[3]);
      }
      g.setColor(0);
      g.fillRect(iconBounds[0], 128 + iconBounds[1], iconBounds[2], iconBounds[3]);
      g.setClip(0, 128, 128, 128 - 66);
      requestFullRepaint();
      paintWorld(g);
      repaintNeeded = true;
      paintHud(g, -1, -1);
      g.setClip(0, 66, 128, 128 - 66);
      drawSlot(g, fontImages, 61, 0, 128);
      fillGradientRect(g, tx[0], tx[1] + 128, tx[2], tx[3], 7721, 14154);
      restoreClip(g);
      break;
    }
    default:
      break;
    }
  }

  /**
   * On text screens, this draws only the part of the line within the reveal count, and
   * textRevealed carries across lines. With textPos 12 and lines of 8 and 10, the first line is
   * drawn whole and the second shows 4 characters.
   */
  private void drawTextLine(Graphics g, String text, int start, int length, int x, int y, int anchor) {
    if (currentScreen == 6 || currentScreen == 3) {
      if (textPos > textRevealed) {
        if (textPos > textRevealed + length) {
          textRevealed += length;
          drawSubstring(g, text, start, length, x, y, anchor);
        } else {
          drawSubstring(g, text, start, textPos - textRevealed, x, y, anchor);
          textRevealed = textPos;
        }
      }
    } else {
      drawSubstring(g, text, start, length, x, y, anchor);
    }
  }

  /**
   * Draws text one line at a time by recursion and returns the part that does not fit above
   * maxHeight, or "" when everything fits. Leading spaces and newlines are skipped, and a line
   * breaks at the last space or hyphen before maxWidth, or at a newline.
   */
  private String drawWrappedText(String text, Graphics g, int x, int y, int maxWidth, int maxHeight, int anchor) {
    int currentWidth = 0;
    int breakPos = 0;
    boolean breakOnHyphen = false;
    int i = 0;
    int trimStart = 0;
    int len = text.length();

    while (currentWidth < maxWidth && i < len) {
      // Width only grows from the first visible character, so the skipped leading characters cost
      // no width.
      if (currentWidth <= 0 && (text.charAt(i) == '\n' || text.charAt(i) == ' ')) {
        trimStart++;
      } else {
        currentWidth += charWidth(text.charAt(i));
        char currentChar = text.charAt(i);

        // keep trailing punctuation on the same line as its word
        if ((currentWidth >= maxWidth || currentChar == ' ') &&
            i + 1 < len &&
            (text.charAt(i + 1) == '!' ||
                text.charAt(i + 1) == ':' ||
                text.charAt(i + 1) == ';' || text.charAt(i + 1) == '?')) {
          i++;
        }

        if (text.charAt(i) == '\n') {
          breakPos = i;
          breakOnHyphen = false;
          break;
        } else if (text.charAt(i) == ' ') {
          breakPos = i;
          breakOnHyphen = false;
        } else if (text.charAt(i) == '-') {
          breakPos = i;
          breakOnHyphen = true;
        }
      }
      i++;
    }

    // Once a line would start at or below maxHeight, nothing more is drawn and the remaining text
    // is returned for the next page.
    if (y >= maxHeight) {
      return text;
    } else if (i >= len) {
      drawTextLine(g, text, trimStart, i - trimStart, x, y, anchor);
      return "";
    } else {
      // A hyphen stays on the line it ends, while a space or newline is dropped.
      if (breakOnHyphen) {
        drawTextLine(g, text, trimStart, breakPos + 1, x, y, anchor);
      } else {
        drawTextLine(g, text, trimStart, breakPos, x, y, anchor);
      }
      return drawWrappedText(text.substring(breakPos + 1, text.length()), g, x, y + getFontHeight(), maxWidth,
          maxHeight, anchor);
    }
  }

  /**
   * Paints screen 6. In phase 1 it draws the ending picture centred, then the revealed text in the
   * picture's text rect and a hint line. pendingText receives the unfitted rest for
   * updateTextEntry.
   */
  private void paintTitle(Graphics g) {
    short[] t = new short[5];
    int[] bounds = new int[5];
    int bottom = 0;
    textRevealed = 0;
    setFont(textFont);
    g.setClip(0, 0, 128, 128);
    g.setColor(0);
    g.fillRect(0, 0, 128, 128);
    g.setColor(16777215);
    if (levelPhase == 0 || levelPhase == -1) {
      return;
    }
    if (levelPhase == 1) {
      getFrameRects(t, 53, 0);
      if (layoutCache == null) {
        layoutCache = new int[4];
        getBounds(frameSetEnding, 53, 0, 0, layoutCache);
      }
      int pictureX = 0;
      // Picture bounds are cached in layoutCache after the first paint. A picture narrower than
      // the screen is centred.
      if (layoutCache[2] < 128 && layoutCache[2] > 0) {
        pictureX = (128 - layoutCache[2]) >> 1;
      }
      if (t[2] != 0) {
        this.textOffset = t[0];
        this.textOffset += pictureX;
        getFrameBounds(fontImages, 7170, 30, bounds);
        bottom = Math.min(128 - (2 + getFontHeight()), t[1] + t[3]);
      }
      setFont(textFont);
      drawSlot(g, frameSetEnding, 53, pictureX, 0);
      pendingText = this.drawWrappedText(mainText, g, this.textOffset, t[1], t[2], bottom, 20);
      drawString(g, getText(176), 64 - (getFontHeight() >> 1), 64, 17);
      if (!pendingText.equals("")) {
        drawFrame(g, fontImages, 7170, 31, 128, 128);
      } else {
        drawFrame(g, fontSmall, 7169, 4, 0, 128);
      }
    }
  }

  /**
   * ObjectTable moved the piece of slot from into slot to, so its animation goes there too.
   */
  public static void moveAnimation(int from, int to) {
    instance.moveSlot(from, to);
  }

  public static void requestRepaint() {
    instance.requestFullRepaint();
  }

  /**
   * Paints the play area. Before play starts it shows a message, or black during the transition.
   * During play it letterboxes the view below the banner, repaints the background under moved
   * pieces, draws pieces in two passes, and redraws the banner when asked.
   */
  private void paintWorld(Graphics g) {
    if (!levelStarted && !gameWon) {
      if (!levelStarted && currentScreen != 3) {
        if (currentScreen == 4) {
          g.setColor(0);
          g.fillRect(0, 0, 128, 128);
          return;
        }
        this.paintMessage(g, getText(95));
        this.menuVisible = true;
      }
      return;
    }
    this.menuVisible = false;
    int xt;
    // The view is centred in the space left over: viewWidth 96 gives xt 16. With bannerY 15 the
    // area under the banner is 128 - 26 = 102 pixels high, so viewHeight 80 gives yt 15 + 11 = 26.
    if (128 > viewWidth) {
      xt = (128 - viewWidth) >> 1;
    } else {
      xt = 0;
    }
    int yt;
    if ((128 - ((this.bannerY + 14) - 3)) > viewHeight) {
      yt = this.bannerY + (128 - ((this.bannerY + 14) - 3 + viewHeight) >> 1);
    } else {
      yt = this.bannerY;
    }
    g.translate(xt, yt);
    // On a full repaint, the letterbox bands around a view smaller than the area are cleared.
    if (isFullRepaint() && (128 - ((this.bannerY + 14) - 3)) > viewHeight) {
      g.setColor(0);
      g.fillRect(-((128 - viewWidth) >> 1), viewHeight, 128,
          (128 - ((this.bannerY + 14) - 3 + viewHeight) >> 1));
      g.fillRect(-((128 - viewWidth) >> 1), -(128 - ((this.bannerY + 14) - 3 + viewHeight) >> 1), 128,
          (128 - ((this.bannerY + 14) - 3 + viewHeight) >> 1));
    }
    if (isFullRepaint() && 128 > viewWidth) {
      g.setColor(0);
      g.fillRect(-((128 - viewWidth) >> 1), 0, (128 - viewWidth) >> 1, 128 - ((this.bannerY + 14) - 3));
      g.fillRect(viewWidth, 0, (128 - viewWidth) >> 1, 128 - ((this.bannerY + 14) - 3));
      if (dragging) {
        int xx = dragStartX - this.viewport.originX;
        int yy = dragStartY - this.viewport.originY;
        int[] bounds = new int[4];
        getBounds(this.frameSetTitle, 65, 0, 0, bounds);
        if (xx + (bounds[2] >> 1) > viewWidth) {
          drawSlot(g, this.frameSetTitle, 65, xx, yy);
        }
      }
      repaintNeeded = true;
    }
    g.setClip(-xt, -yt, 128, 128);
    if (isFullRepaint()) {
      this.viewport.paint(g);
    }
    saveClip(g);
    // Dirtiness spreads to pieces overlapping a dirty one before rects are refreshed, so they are
    // drawn again over the repaired background.
    for (int i = 0; i < ObjectTable.pieceCount; i++) {
      int obj = ObjectTable.slotOf(ObjectTable.pieces[i]);
      if (ObjectTable.slotDirty[obj] && obj != 0) {
        pushOverlapping(ObjectTable.pieces[i]);
      }
      refreshTile(ObjectTable.pieces[i]);
    }
    // On partial repaints, each dirty piece's old rect, clamped to the view, has its tiles
    // repainted. If that rect crosses the HUD boundary, the HUD is asked to redraw.
    for (int i = 0; i < ObjectTable.pieceCount; i++) {
      int obj = ObjectTable.slotOf(ObjectTable.pieces[i]);
      if (ObjectTable.slotDirty[obj] && !isFullRepaint() && obj != 0) {
        int sx = Math.max(0, ObjectTable.prevBoundsX[obj]);
        int sy = Math.max(0, ObjectTable.prevBoundsY[obj]);
        int sw = Math.min(ObjectTable.prevBoundsWidth[obj] - sx + ObjectTable.prevBoundsX[obj], viewWidth - sx);
        int sh = Math.min(ObjectTable.prevBoundsHeight[obj] - sy + ObjectTable.prevBoundsY[obj], viewHeight - (sy + 3));
        g.setClip(sx, sy, sw, sh);
        if (sw > 0 && sh > 0) {
          this.viewport.paint(g);
          if (!repaintNeeded && sy < 131 - (this.bannerY + 14) && sy + sh > 131 - (this.bannerY + 14)) {
            repaintNeeded = true;
          }
        }
      }
    }
    // Pieces are clipped to the view above the bottom strip. 131 - (bannerY + 14) is 102 when
    // bannerY is 15.
    g.setClip(0, 0, Math.min(128, viewWidth), Math.min(viewHeight, 131 - (this.bannerY + 14)));
    // Overlay pieces are painted first so that the other pieces draw over them. Each painted piece
    // has its dirty flag cleared.
    for (int i = 0; i < ObjectTable.pieceCount; i++) {
      int obj = ObjectTable.slotOf(ObjectTable.pieces[i]);
      if (isOverlayTile(ObjectTable.pieces[i])) {
        if (ObjectTable.slotDirty[obj] && !isFullRepaint()) {
          paintObject(g, ObjectTable.pieces[i]);
          ObjectTable.slotDirty[obj] = false;
        } else if (isFullRepaint()) {
          paintObject(g, ObjectTable.pieces[i]);
          ObjectTable.slotDirty[obj] = false;
        }
      }
    }
    for (int i = 0; i < ObjectTable.pieceCount; i++) {
      int obj = ObjectTable.slotOf(ObjectTable.pieces[i]);
      if (!isOverlayTile(ObjectTable.pieces[i]) && obj != 0) {
        if (ObjectTable.slotDirty[obj] && !isFullRepaint()) {
          paintObject(g, ObjectTable.pieces[i]);
          ObjectTable.slotDirty[obj] = false;
        } else if (isFullRepaint()) {
          paintObject(g, ObjectTable.pieces[i]);
          ObjectTable.slotDirty[obj] = false;
        }
      }
    }
    restoreClip(g);
    g.translate(-xt, -yt);
    g.setClip(0, 0, 128, 128);
    ensureHudHeight();
    // The banner shows the group and the position in it: level 12 shows 2 - 2, and level 3 shows 1
    // - 3. Slot icons and the bonus count follow.
    if (isFullRepaint() || needsRedraw) {
      setFont(activeFont);
      g.setColor(-15972027);
      g.fillRect(0, 0, 128, this.bannerY);
      setFont(activeFont);
      drawString(g, new StringBuffer(String.valueOf(instance.getText(188)))
          .append(Math.max(1, (levelNumber - 1) / 5)).append(" - ")
          .append(levelNumber - ((levelNumber - 1) / 5) * 5).toString(), 0, 0, 20);
      int py = tileHeight;
      // slotAFrames is null after readLevelHeader, so the icon animations and frame sets are
      // chosen once per level.
      if (this.slotAFrames == null) {
        if (slotAType == 3) {
          setAnimation(63, 6144, 17);
          this.slotAFrames = this.frameSetTurnTile;
        } else if (slotAType == 2) {
          setAnimation(63, 6150, 3);
          this.slotAFrames = this.frameSetBomb;
        } else {
          setAnimation(63, 6147, 5);
          this.slotAFrames = this.frameSetBridge;
        }
        if (slotBType == 3) {
          setAnimation(64, 6144, 17);
          this.slotBFrames = this.frameSetTurnTile;
        } else if (slotBType == 2) {
          setAnimation(64, 6150, 3);
          this.slotBFrames = this.frameSetBomb;
        } else {
          setAnimation(64, 6147, 5);
          this.slotBFrames = this.frameSetBridge;
        }
      }
      if (slotAType != 0) {
        drawSlot(g, this.slotAFrames, 63, 64 + this.slideStart, py);
      }
      if (slotBType != 0) {
        drawSlot(g, this.slotBFrames, 64, 64 + this.slideEnd, py);
      }
      drawString(g, new StringBuffer(String.valueOf(instance.getText(189)))
          .append(String.valueOf(bonusCount)).toString(), 128, 0, 24);
      needsRedraw = false;
    }
  }

  /**
   * Clears the whole screen and centres msg. The default font is used before the game fonts are
   * loaded.
   */
  public final void paintMessage(Graphics g, String msg) {
    g.setColor(0);
    g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
    int cx = getScreenWidth() >> 1;
    int cy = getScreenHeight() >> 1;
    if (this.activeFont != null) {
      setFont(activeFont);
    } else {
      useDefaultFont(1);
      g.setColor(16777215);
    }
    drawString(g, msg, cx, cy, 65);
  }

  /**
   * Marks as dirty each piece within 4 half-cells whose rect overlaps this piece's current or
   * previous rect, and repeats from it. A slot is marked before the repeat and already-dirty slots
   * are skipped, so each piece is visited at most once.
   */
  private void pushOverlapping(int piece) {
    int px = ObjectTable.xOf(piece);
    int py = ObjectTable.yOf(piece);
    for (int i = 0; i < ObjectTable.pieceCount; i++) {
      int qx = ObjectTable.xOf(ObjectTable.pieces[i]);
      int qy = ObjectTable.yOf(ObjectTable.pieces[i]);
      if (Math.abs(qx - px) < 5 && Math.abs(qy - py) < 5) {
        int otherSlot = ObjectTable.slotOf(ObjectTable.pieces[i]);
        if (ObjectTable.slotDirty[otherSlot]) {
          continue;
        }
        refreshTile(ObjectTable.pieces[i]);
        int other = ObjectTable.pieces[i];
        int pieceSlot = ObjectTable.slotOf(piece);
        int type = ObjectTable.typeOf(piece);
        int a1x = ObjectTable.boundsX[pieceSlot];
        int a1y = ObjectTable.boundsY[pieceSlot];
        int a1w = ObjectTable.boundsWidth[pieceSlot];
        int a1h = ObjectTable.boundsHeight[pieceSlot];
        int a2x = ObjectTable.prevBoundsX[pieceSlot];
        int a2y = ObjectTable.prevBoundsY[pieceSlot];
        int a2w = ObjectTable.prevBoundsWidth[pieceSlot];
        int a2h = ObjectTable.prevBoundsHeight[pieceSlot];
        int b1x = ObjectTable.boundsX[otherSlot];
        int b1y = ObjectTable.boundsY[otherSlot];
        int b1w = ObjectTable.boundsWidth[otherSlot];
        int b1h = ObjectTable.boundsHeight[otherSlot];
        int b2x = ObjectTable.prevBoundsX[otherSlot];
        int b2y = ObjectTable.prevBoundsY[otherSlot];
        int b2w = ObjectTable.prevBoundsWidth[otherSlot];
        int b2h = ObjectTable.prevBoundsHeight[otherSlot];
        // For types 16, 22, 23, 25 and 28 the rects are moved 2 pixels up and left and grown by 2,
        // so they reach 2 pixels further on those sides.
        if (type == 16 || type == 28
            || type == 22
            || type == 23
            || type == 25) {
          a1x -= 2;
          a1y -= 2;
          a1w += 2;
          a1h += 2;
          a2x -= 2;
          a2y -= 2;
          a2w += 2;
          a2h += 2;
        }
        type = ObjectTable.typeOf(other);
        if (type == 16 || type == 28
            || type == 22
            || type == 23
            || type == 25) {
          b1x -= 2;
          b1y -= 2;
          b1w += 2;
          b1h += 2;
          b2x -= 2;
          b2y -= 2;
          b2w += 2;
          b2h += 2;
        }
        // Overlap is tested for current against current, this piece's previous against the other's
        // current, and this piece's current against the other's previous.
        boolean overlap = (a1x < b1x + b1w && b1x < a1x + a1w && a1y < b1y + b1h && b1y < a1y + a1h)
            || (a2x < b1x + b1w && b1x < a2x + a2w && a2y < b1y + b1h && b1y < a2y + a2h)
            || (a1x < b2x + b2w && b2x < a1x + a1w && a1y < b2y + b2h && b2y < a1y + a1h);

        if (overlap) {
          ObjectTable.slotDirty[otherSlot] = true;
          this.pushOverlapping(ObjectTable.pieces[i]);
        }
      }
    }
  }

  /**
   * Picks the sprite set drawn for a piece type. Types 4, 24 and 25 have none, and any unlisted
   * type, including the player's 16, uses frameSetPlayer.
   */
  private Sprite[] frameSetFor(int type) {
    Sprite[] frames;
    switch (type) {
    case 0:
      frames = frameSetTurnTile;
      break;
    case 1:
      frames = frameSetBlock;
      break;
    case 2:
      frames = frameSetBridge;
      break;
    case 3:
      frames = frameSetFlag;
      break;
    case 4:
      frames = null;
      break;
    case 5:
      frames = frameSetGate;
      break;
    case 6:
      frames = frameSetBomb;
      break;
    case 8:
      frames = frameSetKey;
      break;
    case 9:
      frames = frameSetGem;
      break;
    case 10:
      frames = frameSetCoin;
      break;
    case 17:
      frames = frameSetPortal;
      break;
    case 19:
    case 21:
      frames = frameSetShot;
      break;
    case 20:
      frames = frameSetMine;
      break;
    case 22:
      frames = frameSetChaser;
      break;
    case 23:
      frames = frameSetGuard;
      break;
    case 24:
      frames = null;
      break;
    case 25:
      frames = null;
      break;
    case 26:
      frames = frameSetTurret;
      break;
    case 27:
      frames = frameSetSentry;
      break;
    case 28:
      frames = frameSetSentry;
      break;
    default:
      frames = frameSetPlayer;
      break;
    }
    return frames;
  }

  /**
   * Draws one piece at its half-cell centre plus drift, relative to the view origin. The player
   * may also draw slot 65 while dragging, and pushable enemy types draw it under themselves while
   * in states 12 to 16.
   */
  private void paintObject(Graphics g, int piece) {
    int type = ObjectTable.typeOf(piece);
    int x = ObjectTable.argOf(piece) + (ObjectTable.xOf(piece) + 1) * (tileWidth >> 1);
    int y = ObjectTable.linkOf(piece) + (ObjectTable.yOf(piece) + 1) * (tileHeight >> 1);
    x -= this.viewport.originX;
    y -= this.viewport.originY;
    // A piece within two tiles of the HUD boundary asks for the bottom strip to be redrawn, since
    // its sprite may reach into it.
    if (!repaintNeeded && y - 2 * (tileHeight) < 131 - (this.bannerY + 14) && y + 2 * tileHeight > 131 - (this.bannerY + 14)) {
      repaintNeeded = true;
    }
    int obj = ObjectTable.slotOf(piece);
    Sprite[] frames = frameSetFor(type);
    // When slot 65 would run past the view's right edge, the margin column is cleared first. right
    // uses scrollStops as it was before the getBounds call that follows.
    if (type == 16 && dragging) {
      int margin = (128 - viewWidth) >> 1;
      int tx = dragStartX - this.viewport.originX;
      int ty = dragStartY - this.viewport.originY;
      int right = tx + (scrollStops[2] >> 2) * 3;
      int viewRight = margin + viewWidth;
      this.overlapFlag = false;
      getBounds(this.frameSetTitle, 65, 0, 0, scrollStops);
      if (right > viewRight) {
        this.overlapFlag = true;
      }
      if (this.overlapFlag) {
        g.setClip(0, 0, 128, 128);
        g.translate(-16, 0);
        g.setColor(0);
        g.fillRect(margin + viewWidth, 0, margin, 128);
        g.translate(16, 0);
      }
      drawSlot(g, this.frameSetTitle, 65, tx, ty);
    }
    if (type == 22 || type == 23 || type == 26 || type == 25) {
      if (ObjectTable.stateOf(piece) >= 12 && ObjectTable.stateOf(piece) <= 16) {
        drawSlot(g, this.frameSetTitle, 65, x, y);
      }
    }
    drawSlot(g, frames, obj, x, y);
  }

  /**
   * True for pieces painted in the first, lower pass: types 0, 2, 5 and 8; type 1 in states 18 and
   * 19; type 9 in state 0; type 10 in any state except 12, 13, 18 and 20-23; and any type other
   * than 16 in state 18.
   */
  private static boolean isOverlayTile(int piece) {
    int type = ObjectTable.typeOf(piece);
    int state = ObjectTable.stateOf(piece);
    if (type != 0 && type != 2 && type != 8 && type != 5 && (type != 1 || state != 18 && state != 19)
        && (state != 0 || type != 9)
        && (type != 10 || state == 12 || state == 13 || state == 18 || state == 20 || state == 21
            || state == 22 || state == 23)
        && (type == 16 || state != 18)) {
      return false;
    }
    return true;
  }

  /**
   * Fills with one colour, the per-channel average of top and bottom. 0x232f and 0x3d52 give red
   * 0, green (35 + 61) / 2 = 48 and blue (47 + 82) / 2 = 64. Zero width or height draws nothing.
   */
  public static void fillGradientRect(Graphics g, int x, int y, int width, int height, int top, int bottom) {
    if (width == 0 || height == 0) {
      return;
    }
    g.setColor(
        (((top >> 16 & 0xff) + (bottom >> 16 & 0xff)) >> 1),
        (((top >> 8 & 0xff) + (bottom >> 8 & 0xff)) >> 1),
        (((top & 0xff) + (bottom & 0xff)) >> 1));
    g.fillRect(x, y, width, height);
  }

  /**
   * Draws the bottom strip at y 114 on full repaints or when repaintNeeded is set. The strip holds
   * tiled filler, a centre frame, pickup counts during play, and the left and right soft-key
   * icons.
   */
  public final void paintHud(Graphics g, int rightIcon, int leftIcon) {
    int[] t = new int[4];
    if (!isFullRepaint() && !repaintNeeded) {
      return;
    }
    getBounds(this.fontImages, 50, 0, 128, t);
    g.setColor(0);
    setFont(activeFont);
    // Phase 0 leaves the strip undrawn and repaintNeeded still set.
    if (bgPhase == 0) {
      return;
    }
    g.setColor(-15972027);
    g.fillRect(0, 128 - 14, 128, 14);
    // On screens other than 0 and 1, the icon choice passed in is replaced: 3 and 2 on play, text
    // and transition screens, 0 and 1 elsewhere.
    if (currentScreen != 1 && currentScreen != 0) {
      if (currentScreen != 2 && currentScreen != 3 && currentScreen != 4) {
        rightIcon = 0;
        leftIcon = 1;
      } else {
        rightIcon = 3;
        leftIcon = 2;
      }
    }
    if (currentScreen != 2 && currentScreen != 3 && currentScreen != 4) {
      for (int x = stripX; x < 128 - stripGap; x += stripStep) {
        drawSlot(g, this.fontSmall, 52, x, 128);
      }
    } else {
      int[] centreBounds = new int[4];
      getFrameBounds(this.fontSmall, 7169, 3, centreBounds);
      stripWidth = centreBounds[2];
      // Filler stops short of the centre frame on each side, and the frame is drawn centred at x
      // 64.
      for (int x = stripX; x < 64 - (stripWidth >> 1); x += stripStep) {
        drawSlot(g, this.fontSmall, 52, x, 128);
      }
      drawFrame(g, this.fontSmall, 7169, 3, 64, 128);
      for (int x = 64 + (stripWidth >> 1); x < 128 + stripGap; x += stripStep) {
        drawSlot(g, this.fontSmall, 52, x, 128);
      }
      if (!allPickedUp && levelStarted) {
        short[] rects = new short[20];
        setFont(activeFont);
        getFrameRects(rects, 70, 0);
        // A count is written only when more than one remains, and an icon is drawn while any
        // remain.
        if (pickupsLeft - gemsLeft > 1) {
          drawString(g, String.valueOf(pickupsLeft - gemsLeft),
              64 + rects[15] + (rects[17] >> 1),
              128 + rects[16] + (rects[18] >> 1), 17);
        }
        if (pickupsLeft - gemsLeft > 0) {
          drawSlot(g, frameSetCoin, 66, 64 + rects[10] + (rects[12] >> 1),
              128 + rects[11] + (rects[13] >> 1));
        }
        if (gemsLeft > 0) {
          drawSlot(g, frameSetGem, 67, 64 + rects[0] + (rects[2] >> 1),
              128 + rects[1] + (rects[3] >> 1));
        }
        if (gemsLeft > 1) {
          drawString(g, String.valueOf(gemsLeft),
              64 + rects[5] + (rects[7] >> 1),
              128 + rects[6] + (rects[8] >> 1), 17);
        }
      }
    }
    drawSlot(g, fontSmall, 51, 128, 128);
    rightArrowShown = false;
    leftArrowShown = false;
    // No soft-key icons are drawn while a level loads, on the text screen or during the
    // transition.
    if (currentScreen == 2 && loadingLevel || currentScreen == 3 || currentScreen == 4) {
      leftIcon = -1;
      rightIcon = -1;
    }
    if (leftIcon != -1) {
      leftArrowShown = true;
      fontSmall[leftIcon].draw(g, 0, 128, 0);
    }
    if (rightIcon != -1) {
      rightArrowShown = true;
      fontSmall[rightIcon].draw(g, 128 - (fontSmall[rightIcon].offsetX << 1) - fontSmall[rightIcon].width, 128, 0);
    }
    repaintNeeded = false;
  }

  /**
   * Draws the slider's track and thumb frames. The thumb's y follows sliderOffset from
   * applyScroll.
   */
  public final void paintOverlay(Graphics g) {
    if (sliderActive) {
      drawFrame(g, fontImages, 7170, sliderStep, 0, TextDialog.screenRect[1] - sliderRegion[1] + 3);
      drawFrame(g, fontImages, 7170, sliderPos, sliderRegion[0], sliderOffset + sliderTrack[1] + 3);
    }
  }

  /**
   * Moves sliderValue a page (effect 1) or a speed-scaled line (effect 2), clamps it to 0 through
   * sliderTotal - sliderVisible, and recomputes the thumb offset. sliderActive means content is
   * taller than the view, so the range is never 0.
   */
  public final void applyScroll(boolean up, int effect) {
    if (!sliderActive) {
      return;
    }
    int maxOffset = sliderTotal - sliderVisible;
    int oldValue = sliderValue;
    int elapsed = frameDelta << fixedShift;
    int speed = (elapsed << fixedShift) / scrollRate;
    switch (effect) {
    case 1: {
      // A page is three quarters of the visible height: 100 gives 75.
      int step = (sliderVisible >> 2) * 3;
      sliderValue += up ? -step : step;
      break;
    }
    case 2: {
      int lineHeight = textFontHeight << fixedShift;
      int lines = 30 << fixedShift;
      // The line step is textFontHeight times about 0.3 (76/256 after truncation), scaled by speed.
      // textFontHeight 10 at speed 320 moves 760*320 >> 16 = 3 pixels.
      int step = (lineHeight * ((lines << fixedShift) / scaleFactor) >> fixedShift) * speed >> fixedShift >> fixedShift;
      sliderValue += up ? -step : step;
      break;
    }
    default:
      break;
    }
    if (sliderValue < 0) {
      sliderValue = 0;
    } else if (sliderValue > maxOffset) {
      sliderValue = maxOffset;
    }
    if (sliderValue != oldValue) {
      hud.backgroundDirty = true;
    }
    // The thumb offset is in 8-bit fixed point: maxOffset 200 with value 50 gives ratio 64. A free
    // track of 40 pixels then gives 40 * 256 * 64 >> 16 = 10.
    int range = maxOffset << fixedShift;
    int position = sliderValue << fixedShift;
    int ratio = (position << fixedShift) / range;
    sliderOffset = (sliderRegion[3] - sliderLimits[3] << fixedShift) * ratio >> fixedShift >> fixedShift;
  }

  /**
   * Queues an effect at the pixel centre of the half-cell next to (x, y) in direction type, where
   * 0 is up, 1 down, 2 right and 3 left. Other types keep x and y as given, and queued effects
   * past eight are dropped.
   */
  public static void enqueueEffect(int type, int x, int y) {
    switch (type) {
    case 0:
      x = (x + 1) * tileWidth >> 1;
      y = y * tileHeight >> 1;
      break;
    case 1:
      x = (x + 1) * tileWidth >> 1;
      y = (y + 2) * tileHeight >> 1;
      break;
    case 2:
      x = (x + 2) * tileWidth >> 1;
      y = (y + 1) * tileHeight >> 1;
      break;
    case 3:
      x = x * tileWidth >> 1;
      y = (y + 1) * tileHeight >> 1;
      break;
    default:
      break;
    }
    if (instance.effectCount < 8) {
      instance.effectX[instance.effectCount] = x;
      instance.effectY[instance.effectCount] = y;
      instance.effectKind[instance.effectCount] = type;
      instance.effectCount++;
    }
  }

  /**
   * Turns each queued effect into a type 20 piece whose state is the effect's direction, then
   * empties the queue.
   */
  private void flushQueuedPoints() {
    for (int i = 0; i < effectCount; i++) {
      instance.placeTile(effectX[i], effectY[i], 20, effectKind[i]);
    }
    effectCount = 0;
  }

  public static void scrollTo(int x, int y) {
    instance.scrollView(x, y);
  }

  /**
   * Adds a piece at a pixel position and sets its animation. Pixel x becomes half-cell ((x << 1) -
   * 3) / tileWidth: 24 with tileWidth 16 gives 45 / 16 = 2, whose centre is (2 + 1) * 8 = 24
   * again.
   */
  private void placeTile(int x, int y, int type, int state) {
    int tx = ((x << 1) - 3) / tileWidth;
    int ty = ((y << 1) - 3) / tileHeight;

    int piece = ObjectTable.addPiece(tx, ty, type, state);
    int slot = ObjectTable.slotOf(piece);
    // setTile must already have cleared the cell, because 0 is what marks it as empty.
    if (cellOccupants[tx][ty] == 0) {
      cellOccupants[tx][ty] = piece;
    } else {
      // more than one piece in this cell
      cellOccupants[tx][ty] = -999;
    }
    switch (type) {
    case 0:
      setAnimation(slot, 6144, state);
      return;
    case 1:
      setAnimation(slot, 6145, state);
      return;
    case 2:
      setAnimation(slot, 6147, state);
      return;
    case 3:
      setAnimation(slot, 6148, state);
      return;
    case 4:
      return;
    case 5:
      setAnimation(slot, 6149, state);
      return;
    case 6:
      setAnimation(slot, 6150, state);
      return;
    case 8:
      setAnimation(slot, 6151, state);
      return;
    case 9:
      // Types 9 and 10 also start the matching HUD counter slot, 67 or 66, with the same state.
      setAnimation(slot, 6152, state);
      setAnimation(67, 6152, state);
      return;
    case 10:
      setAnimation(66, 6154, state);
      setAnimation(slot, 6154, state);
      return;
    case 16:
      // Placing the player clears held and pressed keys, so input from before the level does not
      // move it.
      playerSlot = slot;
      setAnimation(slot, 6156, 0);
      keysDown = 0;
      keysPressed = 0;
      return;
    case 17:
      setAnimation(slot, 6158, state);
      return;
    case 19:
    case 21:
      setAnimation(slot, 6157, state);
      return;
    case 20:
      setAnimation(slot, 1024, state);
      return;
    case 22:
      setAnimation(slot, 6155, state);
      return;
    case 23:
      setAnimation(slot, 6146, state);
      return;
    case 26:
      setAnimation(slot, 6153, state);
      return;
    case 27:
    case 28:
      setAnimation(slot, 6159, state);
      return;
    default:
      break;
    }
  }

  /**
   * Drops the map, grid arrays and tile view, and clears the input stream before the next
   * loadLevel.
   */
  public final void resetLevel() {
    tileTypeMap = null;
    cellTypes = null;
    cellOccupants = null;
    if (viewport != null) {
      viewport.clear();
      viewport = null;
    }
    setInputStream(null);
  }

  /**
   * Reads the level header: 16 bits skipped, then slot A's item type and timer, then slot B's,
   * each 16 bits. It resets the per-level flags and counters that decodeTile raises again.
   */
  public final void readLevelHeader() {
    readBits(16);
    slotAType = readBits(16);
    slotATimer = readBits(16);
    slotBType = readBits(16);
    slotBTimer = readBits(16);
    allPickedUp = false;
    keyTaken = false;
    alarmActive = false;
    running = false;
    turnError = false;
    pickupsLeft = 0;
    gemsLeft = 0;
    pickupsTotal = 0;
    bonusCount = 0;
    slotAFrames = null;
    slotBFrames = null;
    suppressEvents = true;
  }

  /**
   * tileTypeMap[0] is 6; readTileType fills entries 1 to tileCount with 3-bit values 0-7.
   */
  public final void initMap(int tileCount, int tileImageId, int cellWidth, int cellHeight) {
    // Entry 0 is kept for tile index 0, and setTile maps each tile through this table to its
    // cellTypes value.
    this.tileTypeMap = new int[tileCount + 1];
    this.tileTypeMap[0] = 6;
    this.mapTiles = tileImageId;
    tileWidth = cellWidth;
    tileHeight = cellHeight;
  }

  /**
   * Must be called in index order while the header is read, since each call takes the next 3 bits.
   */
  public final void readTileType(int index) {
    this.tileTypeMap[index] = readBits(3);
  }

  /**
   * Sizes the view to the map and the screen area, builds the tile view from image mapTiles, and
   * allocates the grid arrays. The first piece, a type 3 in state 4, is placed at pixel (0,0),
   * which is half-cell 0 because -3 / tileWidth is 0 in integer division.
   */
  public final void setMapSize(int cols, int rows) {
    mapCols = cols;
    mapRows = rows;
    this.ensureHudHeight();
    viewWidth = 128;
    viewHeight = 128 - ((this.bannerY + 14) - 3);
    viewWidth = Math.min(viewWidth, tileWidth * cols);
    viewHeight = Math.min(viewHeight, tileHeight * rows);
    if (this.viewport != null) {
      this.viewport.clear();
      this.viewport = null;
    }
    this.viewport = new TileMap(viewWidth, viewHeight);
    TileMap tm = this.viewport;
    Image image = loadImage(this.mapTiles);

    tm.clear();
    tm.columns = cols;
    tm.cells = new short[cols * rows];
    tm.tileWidth = tileWidth;
    tm.tileHeight = tileHeight;

    int imageWidth = image.getWidth();
    int imageHeight = image.getHeight();
    // Tiles are cut from the image row by row: a 64 by 32 image of 16-pixel tiles holds 8 tiles,
    // and tile 5 starts at (16,16).
    int tileTotal = imageWidth / tm.tileWidth * (imageHeight / tm.tileHeight);
    int lastX = imageWidth - tm.tileWidth;
    int lastY = imageHeight - tm.tileHeight;
    tm.tileImage = image;
    tm.offsetX = new char[tileTotal];
    tm.offsetY = new char[tileTotal];
    int index = 0;
    int ty = 0;
    while (ty <= lastY) {
      for (int tx = 0; tx <= lastX; tx += tm.tileWidth) {
        tm.offsetX[index] = (char) tx;
        tm.offsetY[index] = (char) ty;
        ++index;
      }
      ty += tm.tileHeight;
    }
    cellTypes = new int[cols][];
    cellOccupants = new int[cols << 1][];
    for (int i = 0; i < cols; ++i) {
      cellTypes[i] = new int[rows];
      cellOccupants[i << 1] = new int[rows << 1];
      cellOccupants[1 + (i << 1)] = new int[rows << 1];
    }
    placeTile(0, 0, 3, 4);
  }

  /**
   * Sets the tile at (x, y) in whole tiles, records its type and empties its four half-cells. It
   * must run before decodeTile places pieces on that tile.
   */
  public final void setTile(int x, int y, int tile) {
    this.viewport.cells[x + y * this.viewport.columns] = (short) tile;
    cellTypes[x][y] = this.tileTypeMap[tile];
    cellOccupants[x << 1][y << 1] = 0;
    cellOccupants[1 + (x << 1)][y << 1] = 0;
    cellOccupants[x << 1][1 + (y << 1)] = 0;
    cellOccupants[1 + (x << 1)][1 + (y << 1)] = 0;
  }

  /**
   * Fields that are read but not used still have to be consumed to keep the bit stream aligned for
   * the next piece. Type 9 raises pickupsLeft, gemsLeft and pickupsTotal; type 10 raises
   * pickupsLeft and pickupsTotal.
   */
  public final void decodeTile(int ttype, int x, int y) {
    // x and y arrive in pixels, and placeTile converts them to half-cells. Type 4 reads a 4-bit
    // subtype and a 2-bit direction, and becomes type 26, 27, 23, 24, 22, 28 or 25.
    int state;
    switch (ttype) {
    case 0:
      state = readBits(5);
      readBits(2);
      placeTile(x, y, ttype, state);
      return;
    case 1:
      readBits(5);
      placeTile(x, y, ttype, 4);
      return;
    case 2:
      readBits(3);
      placeTile(x, y, ttype, readBits(2));
      return;
    case 3:
      readBits(3);
      placeTile(x, y, ttype, 4);
      return;
    case 4: {
      int type = readBits(4);
      int dir = readBits(2);
      switch (type) {
      case 0:
      case 1:
      case 2:
      case 3:
        placeTile(x, y, 26, dir + 4);
        return;
      case 4:
        placeTile(x, y, 27, dir + 4);
        return;
      case 5:
        running = true;
        placeTile(x, y, 23, dir + 4);
        return;
      case 6:
        placeTile(x, y, 24, dir);
        return;
      case 7:
        placeTile(x, y, 22, dir);
        return;
      case 8:
        placeTile(x, y, 28, dir);
        return;
      case 9:
        placeTile(x, y, 25, dir);
        break;
      default:
        break;
      }
      return;
    }
    case 5:
      placeTile(x, y, ttype, readBits(4));
      return;
    case 6:
      placeTile(x, y, ttype, readBits(2));
      return;
    case 8:
      placeTile(x, y, ttype, readBits(3));
      return;
    case 9:
      placeTile(x, y, ttype, readBits(2));
      ++pickupsLeft;
      ++gemsLeft;
      ++pickupsTotal;
      return;
    case 10:
      placeTile(x, y, ttype, readBits(5));
      ++pickupsLeft;
      ++pickupsTotal;
      return;
    case 16:
      // The player's half-cell is computed from the pixel position without placeTile's -3, and
      // slot 65 starts its animation at that point.
      cursorX = (x << 1) / tileWidth;
      cursorY = (y << 1) / tileHeight;
      placeTile(x, y, ttype, 0);
      dragStartX = x;
      dragStartY = y;
      dragging = true;
      setAnimation(65, 6160, 1);
      break;
    case 17:
      placeTile(x, y, ttype, readBits(4));
      return;
    default:
      break;
    }
  }

  /**
   * Turns the slider on only when contentHeight exceeds viewportHeight. The thumb height is
   * viewport squared over content, so 100 and 300 give 33, and the thumb frame chosen is the first
   * from row 14 taller than that, capped at layoutRows.
   */
  public final void configureSlider(int contentHeight, int viewportHeight, int layoutStart, int layoutRows,
                                    short[] baseRect) {
    resetSlider();
    sliderOffset = 0;
    sliderTrack = baseRect;
    if (contentHeight > viewportHeight) {
      sliderActive = true;
      sliderStep = 10;
      getFrameBounds(fontImages, 7170, sliderStep, sliderBounds);
      getFrameRects(sliderRegion, 71, 0);
      sliderTotal = contentHeight;
      sliderVisible = viewportHeight;
      int thumbHeight = viewportHeight * viewportHeight / contentHeight;
      int[] bounds = new int[4];
      int row;
      for (row = 14; row <= layoutRows; row++) {
        getFrameBounds(fontImages, 7170, row, bounds);
        if (bounds[3] > thumbHeight) {
          break;
        }
      }
      if (row > layoutRows) {
        row = layoutRows;
      }
      getFrameBounds(fontImages, 7170, row, sliderLimits);
      sliderPos = row;
      sliderLimits = bounds;
      return;
    }
    sliderStep = 11;
    sliderActive = false;
  }

  /**
   * Sets slot 65 back to its frame-0 animation.
   */
  public static void clearStatus() {
    instance.setAnimation(65, 6160, 0);
  }

  /**
   * Gives the slider new empty arrays and zero values. configureSlider calls it before each setup.
   */
  public final void resetSlider() {
    sliderTotal = 0;
    sliderVisible = 0;
    sliderActive = false;
    sliderStep = 0;
    sliderPos = 0;
    sliderOffset = 0;
    sliderBounds = new int[4];
    sliderRegion = new short[5];
    sliderLimits = new int[4];
    sliderTrack = new short[5];
    sliderValue = 0;
  }

  /**
   * Used in pairs with restoreClip around drawing that changes the clip. Only one clip is held, so
   * pairs must not nest.
   */
  public final void saveClip(Graphics g) {
    this.clipSave[0] = g.getClipX();
    this.clipSave[1] = g.getClipY();
    this.clipSave[2] = g.getClipWidth();
    this.clipSave[3] = g.getClipHeight();
  }

  public final void restoreClip(Graphics g) {
    g.setClip(this.clipSave[0], this.clipSave[1], this.clipSave[2], this.clipSave[3]);
  }
}
