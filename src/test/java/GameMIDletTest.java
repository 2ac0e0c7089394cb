/*
 * Drives the real game through its own key handlers and phone callbacks and checks the resulting
 * state. Every step shares the static MIDlet, menu and board canvases, so each step starts from
 * whatever the one before left behind. The settings saved in step12 still hold in step14, and the
 * last step quits the MIDlet for good. The helpers at the bottom stop the game loop and step
 * frames by hand, rebuild the board tile by tile, and steer the cursor or menu with the same key
 * codes a user would send.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.sound.Sound;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/* The game's features, each as a user reaches it through the keys or as the phone
   calls the MIDlet, on the real GameMIDlet started once by the headless
   MicroEmulator. The tests run in name order: the last one quits the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameMIDletTest {

  /**
   * The soft keys arrive as -6 and -7, as FullCanvas documents; step04 shows -4 and -1 moving the
   * cursor right and up like the other arrow keys.
   */
  private static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP_ARROW = -1, RIGHT_ARROW = -4;
  /**
   * These are the MIDP key codes for '2', '4', '5', '6', '8' and '*', which FullCanvas also maps
   * to the game actions.
   */
  private static final int UP = 50, LEFT = 52, FIRE = 53, RIGHT = 54, DOWN = 56, STAR = 42;

  private static GameMIDlet midlet;
  private static MenuCanvas menu;
  private static TileBoardCanvas game;
  /**
   * Holds each menu screen value once, in the order they appeared, so a splash shown for many
   * polls adds only one digit.
   */
  private static String screensSeen = "";

  @BeforeClass
  public static void startMidlet() throws Exception {
    Headless.main(new String[] {"--usesystemclassloader", "GameMIDlet"});
    // The emulator creates the MIDlet itself, so the test fetches that running instance instead of
    // building its own.
    midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
    menu = midlet.menuCanvas;
    game = midlet.gameCanvas;
    // Polls every 20 ms for at most 500 rounds (10 s) and stops as soon as the menu screen is the
    // last one recorded.
    for (int i = 0; i < 500 && !screensSeen.endsWith("" + MenuCanvas.SCREEN_MENU); i++) {
      if (!screensSeen.endsWith("" + menu.screen)) {
        screensSeen += menu.screen;
      }
      Thread.sleep(20);
    }
  }

  @Test
  public void step01StartShowsSplashTitleThenMenuAndWritesDefaultSettings() {
    // Exactly three distinct screens appeared in order, ending on the menu.
    assertEquals("012", screensSeen);
    assertSame(menu, current());
    assertEquals(1, menu.selectedItem);
    assertTrue(midlet.soundOn && midlet.vibrationOn);
    assertEquals(0, midlet.level);
    // Changing the values in memory and then reloading brings back the defaults only if the start
    // had already written them to the store.
    midlet.soundOn = false;
    midlet.level = 4;
    new SettingsStore(midlet).loadSettings();
    assertTrue(midlet.soundOn);
    assertEquals(0, midlet.level);
  }

  @Test
  public void step02MenuMovesThroughItemsButNotToContinueWithoutAGame() {
    assertEquals(1, menu.selectedItem);
    // Item 0 stays out of reach here; step11 shows it becomes selectable once a game is paused.
    pressMenu(UP);
    assertEquals(1, menu.selectedItem);
    for (int item = 2; item <= 4; item++) {
      pressMenu(DOWN);
      assertEquals(item, menu.selectedItem);
    }
    // The list stops at item 4 instead of wrapping.
    pressMenu(DOWN);
    assertEquals(4, menu.selectedItem);
  }

  @Test
  public void step03NewGameFillsTheChosenLevelWithPairsAndRunsTheLoop() throws Exception {
    startGame(2);
    assertSame(game, current());
    // layouts[level] holds, per layer, 8 rows of 10 characters, where '1' marks a tile;
    // tiles[][][] uses layers 1 to 4 for layout layers 0 to 3.
    String[][] layout = ((String[][][]) field(game, "layouts"))[2];
    int count = 0;
    for (int layer = 1; layer <= 4; layer++) {
      for (int row = 0; row < 8; row++) {
        for (int col = 0; col < 10; col++) {
          boolean laid = layout[layer - 1][row].charAt(col) == '1';
          assertEquals(laid, game.tiles[col][row][layer] != null);
          count += laid ? 1 : 0;
        }
      }
    }
    assertEquals(count, game.tileList.size());
    // Flowers and seasons are folded by kind(), so each matching group must have an even count for
    // the whole board to be clearable.
    int[] kinds = new int[42];
    for (int i = 0; i < game.tileList.size(); i++) {
      kinds[kind((Tile) game.tileList.elementAt(i))]++;
    }
    for (int i = 0; i < 42; i++) {
      assertEquals(0, kinds[i] % 2);
    }
    assertEquals(800, game.maxTime);
    assertEquals(3, game.hintsLeft);
    // The loop runs on its own here, so 600 ms of real time must already have cut the timer below
    // 800.
    Thread.sleep(600);
    assertTrue(game.timeLeft < 800);
  }

  @Test
  public void step04CursorWrapsAroundOntoTheTopTile() throws Exception {
    newGame(0);
    // The cursor starts at (5,3). LEFT from column 0 wraps to 9 and UP from row 0 wraps to 7.
    int[] keys = {DOWN, LEFT, LEFT, LEFT, LEFT, LEFT, LEFT, UP, UP, UP, UP, UP, RIGHT_ARROW, UP_ARROW};
    int[][] cells = {{5, 4}, {4, 4}, {3, 4}, {2, 4}, {1, 4}, {0, 4}, {9, 4}, {9, 3}, {9, 2},
        {9, 1}, {9, 0}, {9, 7}, {0, 7}, {0, 6}};
    for (int i = 0; i < keys.length; i++) {
      game.keyPressed(keys[i]);
      assertEquals(cells[i][0], game.cursorCol);
      assertEquals(cells[i][1], game.cursorRow);
      int top = 1;
      // Looks down from layer 4 to layer 2 for the highest tile; with none there, the expected
      // layer is 1.
      for (int layer = 4; layer > 1 && top == 1; layer--) {
        top = game.tiles[game.cursorCol][game.cursorRow][layer] != null ? layer : 1;
      }
      assertEquals(top, game.cursorLayer);
    }
  }

  @Test
  public void step05FreePairsOfAKindAreRemovedAfterTheAnimationWithATimeBonus() throws Exception {
    newGame(1);
    // Each row is {first type, second type, time before, expected time after}. 100 becomes 160, a
    // bonus of 60. From 780 it would reach 840, but it stays at 800.
    int[][] kindsAndTimes = {{5, 5, 100, 160}, {34, 37, 100, 160}, {38, 41, 780, 800}};
    for (int i = 0; i < kindsAndTimes.length; i++) {
      Tile[] pair = twoFreeTiles();
      pair[0].type = kindsAndTimes[i][0];
      pair[1].type = kindsAndTimes[i][1];
      game.timeLeft = kindsAndTimes[i][2];
      int size = game.tileList.size();
      select(pair[0]);
      select(pair[1]);
      assertEquals(kindsAndTimes[i][3], game.timeLeft);
      // The bonus comes on the second press, but the tiles stay through three frames and leave on
      // the fourth.
      frames(3);
      assertEquals(size, game.tileList.size());
      frames(1);
      assertEquals(size - 2, game.tileList.size());
      assertFalse(game.tileList.contains(pair[0]) || game.tileList.contains(pair[1]));
    }
  }

  @Test
  public void step06BlockedOtherKindOrTheSameTileTwiceRemoveNothing() throws Exception {
    newGame(1);
    int size = game.tileList.size();
    // Tile (2,0) on layer 1 is the top tile there, so select() can reach it, but isFree rejects
    // it.
    Tile blocked = game.tiles[2][0][1];
    assertFalse(game.isFree(2, 0, 1));
    select(blocked);
    frames(3);
    Tile[] pair = twoFreeTiles();
    pair[0].type = 3;
    pair[1].type = 4;
    int time = game.timeLeft;
    select(pair[0]);
    select(pair[1]);
    assertEquals(time, game.timeLeft);
    frames(3);
    // Pressing the same tile twice must not count as a pair.
    select(pair[0]);
    select(pair[0]);
    frames(3);
    assertEquals(size, game.tileList.size());
    assertEquals(0, game.moveResult);
    assertEquals(4, game.state);
  }

  @Test
  public void step07HintMarksAFreePairUntilNoHintIsLeft() throws Exception {
    newGame(0);
    assertEquals(2, game.state);
    Tile[] pair = twoFreeTiles();
    // Forcing one matching free pair guarantees the hint has something to show.
    pair[1].type = pair[0].type;
    int size = game.tileList.size();
    // Four presses each mark a pair, with the counter reading 3, 2, 1 and then 0 after them; a
    // fifth press marks nothing.
    for (int hints = 3; hints >= 0; hints--) {
      game.keyPressed(STAR);
      assertEquals(hints, game.hintsLeft);
      assertEquals(4, game.moveResult);
      Tile marked = game.tiles[game.selCol][game.selRow][game.selLayer];
      Tile other = game.tiles[game.otherCol][game.otherRow][game.otherLayer];
      assertNotSame(marked, other);
      assertTrue(isFreeOnTop(marked) && isFreeOnTop(other) && kind(marked) == kind(other));
      // A hint stays marked (moveResult 4) for up to six frames and removes no tiles.
      frames(6);
      assertEquals(0, game.moveResult);
    }
    game.keyPressed(STAR);
    assertEquals(0, game.hintsLeft);
    assertEquals(0, game.moveResult);
    assertEquals(size, game.tileList.size());
  }

  @Test
  public void step08TimeOutShowsGameOverThenTheMenu() throws Exception {
    newGame(1);
    // One frame later the game leaves its play state (4 to 5), and eight further frames return to
    // the menu. That menu has no Continue, since nothing is paused.
    game.timeLeft = 2;
    frames(1);
    assertEquals(4, game.state);
    frames(1);
    assertEquals(5, game.state);
    frames(8);
    waitForCurrent(menu);
    assertEquals(MenuCanvas.SCREEN_MENU, menu.screen);
    assertEquals(1, menu.selectedItem);
    assertFalse(midlet.paused);
  }

  @Test
  public void step09ClearedBoardShowsNextLevelThenItsBoardAndTheFirstAfterTheLast() throws Exception {
    for (int level = 5; level <= 6; level++) {
      newGame(level);
      // Board rows are {col, row, layer, type}. Removing the only pair, of type 7, empties the
      // board.
      setBoard(new int[][] {{0, 0, 1, 7}, {9, 0, 1, 7}});
      removePairAt(0, 9);
      assertEquals(0, game.tileList.size());
      assertEquals(6, game.state);
      // The 8 + 17 frames cover the level message and the build of the next board. (6 + 1) % 7 =
      // 0, so level 6 leads back to level 0.
      frames(8 + 17);
      assertEquals((level + 1) % 7, game.level);
      assertTrue(game.tileList.size() > 0);
      assertEquals(game.maxTime, game.timeLeft);
    }
  }

  @Test(timeout = 30000)
  public void step10NoPairLeftReshufflesOrShowsNoMoreMoves() throws Exception {
    newGame(1);
    // After the 7s go, the row at row 2 reads types 1, 2, 1, 2, and its end tiles differ.
    setBoard(new int[][] {{0, 0, 1, 7}, {9, 0, 1, 7}, {2, 2, 1, 1}, {3, 2, 1, 2}, {4, 2, 1, 1},
        {5, 2, 1, 2}});
    removePairAt(0, 9);
    assertTrue(game.hasMatch());
    int sum = 0;
    for (int col = 2; col <= 5; col++) {
      sum += game.tiles[col][2][1].type;
    }
    // The sum stays 1+2+1+2 = 6, so only the positions of the types changed, until the two end
    // tiles match.
    assertEquals(6, sum);
    assertEquals(game.tiles[2][2][1].type, game.tiles[5][2][1].type);

    // The only pair is stacked at (3,3) on layers 1 and 2, so both can never be free at once. It
    // is laid out flat at (5,5) and (6,5) instead.
    setBoard(new int[][] {{0, 0, 1, 7}, {9, 0, 1, 7}, {3, 3, 1, 8}, {3, 3, 2, 8}});
    removePairAt(0, 9);
    assertTrue(game.hasMatch());
    assertEquals(8, game.tiles[5][5][1].type);
    assertEquals(8, game.tiles[6][5][1].type);
    assertNull(game.tiles[3][3][2]);

    // Two stacked pairs, 8/9/8/9, lead to state 7 and then a fresh board of the same level.
    setBoard(new int[][] {{0, 0, 1, 7}, {9, 0, 1, 7}, {3, 3, 1, 8}, {3, 3, 2, 9}, {3, 3, 3, 8},
        {3, 3, 4, 9}});
    removePairAt(0, 9);
    assertEquals(7, game.state);
    frames(8);
    assertEquals(1, game.level);
    assertTrue(game.tileList.size() > 4);
  }

  @Test
  public void step11PauseAndContinueKeepBoardAndTimer() throws Exception {
    startGame(1);
    Vector board = (Vector) game.tileList.clone();
    // Way 0 pauses with the left soft key in the game, and way 1 pauses through the phone's
    // pauseApp and startApp.
    for (int way = 0; way < 2; way++) {
      game.timeLeft = 500;
      if (way == 0) {
        game.keyPressed(LEFT_SOFT);
      } else {
        midlet.pauseApp();
        waitForCurrent(menu);
        midlet.startApp();
      }
      waitForCurrent(menu);
      assertTrue(midlet.paused);
      assertEquals(0, menu.selectedItem);
      // While paused, the timer must not move over 400 ms.
      int time = game.timeLeft;
      Thread.sleep(400);
      assertEquals(time, game.timeLeft);
      pressMenu(DOWN);
      pressMenu(UP);
      assertEquals(0, menu.selectedItem);
      pressMenu(LEFT_SOFT);
      assertSame(game, current());
      assertEquals(board, game.tileList);
      Thread.sleep(400);
      // The timer resumes from the frozen value: after another 400 ms it has lost less than 50.
      assertTrue(game.timeLeft < time && game.timeLeft > 450);
    }
  }

  @Test
  public void step12SettingsToggleStepTheLevelAndAreSaved() throws Exception {
    midlet.soundOn = true;
    midlet.vibrationOn = true;
    midlet.level = 0;
    showMenuItem(2);
    pressMenu(LEFT_SOFT);
    assertEquals(MenuCanvas.SCREEN_SETTINGS, menu.screen);
    // FIRE on the first row and the left soft key on the next each switch one setting off. Two
    // more DOWNs reach the row where each left soft press steps the level.
    pressMenu(FIRE);
    pressMenu(DOWN);
    pressMenu(LEFT_SOFT);
    pressMenu(DOWN);
    pressMenu(DOWN);
    for (int step = 1; step <= 10; step++) {
      pressMenu(LEFT_SOFT);
      // The level wraps after 6, so ten steps from 0 end at 3.
      assertEquals(step % 7, midlet.level);
    }
    assertFalse(midlet.soundOn || midlet.vibrationOn);
    // Leaving with the right soft key is what writes the settings, as the reload below shows.
    pressMenu(RIGHT_SOFT);
    assertEquals(MenuCanvas.SCREEN_MENU, menu.screen);
    midlet.soundOn = true;
    midlet.vibrationOn = true;
    midlet.level = 0;
    new SettingsStore(midlet).loadSettings();
    assertFalse(midlet.soundOn || midlet.vibrationOn);
    assertEquals(3, midlet.level);
  }

  @Test
  public void step13InstructionsPageWithinBoundsAndAboutReturnToTheMenu() throws Exception {
    showMenuItem(3);
    pressMenu(LEFT_SOFT);
    assertEquals(MenuCanvas.SCREEN_HELP, menu.screen);
    int last = ((String[][]) field(menu, "helpPages")).length - 1;
    assertTrue(last > 0);
    pressMenu(UP);
    assertEquals(0, field(menu, "pageIndex"));
    // DOWN advances one page at a time and stays on the last page once reached.
    for (int page = 1; page <= last + 1; page++) {
      pressMenu(DOWN);
      assertEquals(Math.min(page, last), field(menu, "pageIndex"));
    }
    pressMenu(RIGHT_SOFT);
    assertEquals(MenuCanvas.SCREEN_MENU, menu.screen);
    showMenuItem(4);
    pressMenu(LEFT_SOFT);
    assertEquals(MenuCanvas.SCREEN_ABOUT, menu.screen);
    pressMenu(RIGHT_SOFT);
    assertEquals(MenuCanvas.SCREEN_MENU, menu.screen);
  }

  @Test
  public void step14RemovedPairBeepsOnlyWithSoundOn() throws Exception {
    // The game's own sound object is read by reflection; its playState field is compared with
    // Sound's constants. Step12 left sound off, so the first round runs with the sound disabled.
    Object player = field(game, "sound");
    for (int on = 0; on < 2; on++) {
      midlet.soundOn = on == 1;
      startGame(1);
      Tile[] pair = twoFreeTiles();
      pair[1].type = pair[0].type;
      select(pair[0]);
      select(pair[1]);
      assertEquals(midlet.soundOn ? Sound.SOUND_PLAYING : Sound.SOUND_STOPPED,
          field(player, "playState"));
      // Stops the loop so the next round's new game starts from a quiet board.
      game.stopLoop();
    }
  }

  @Test
  public void step99RightSoftKeyOnTheMenuQuits() throws Exception {
    showMenuItem(1);
    menu.keyPressed(RIGHT_SOFT);
    // The quit counts as done once the bridge no longer reports this MIDlet, with a 2 s limit.
    for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
      Thread.sleep(20);
    }
    assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
  }

  /* "New game" on the menu, at the level chosen in the settings */
  private static void startGame(int level) throws InterruptedException {
    // The game reads the level from the MIDlet when New game is chosen, so the level must be set
    // first.
    midlet.level = level;
    showMenuItem(1);
    pressMenu(LEFT_SOFT);
  }

  /* a new game with its loop stopped, so that the test steps the frames */
  private static void newGame(int level) throws InterruptedException {
    startGame(level);
    // With the loop stopped, only frames() advances the board. The 300 ms wait gives the running
    // loop time to finish.
    game.stopLoop();
    Thread.sleep(300);
  }

  /* frames as the loop runs them: a repaint, whose paint steps the board */
  private static void frames(int count) {
    for (int i = 0; i < count; i++) {
      // serviceRepaints forces the pending paint to run now, so each pass is exactly one frame.
      game.repaint();
      game.serviceRepaints();
    }
  }

  private static void setBoard(int[][] tiles) {
    game.tileList.removeAllElements();
    for (int col = 0; col < 10; col++) {
      for (int row = 0; row < 8; row++) {
        // All five layers are cleared, including layer 0, which the layouts never fill.
        for (int layer = 0; layer < 5; layer++) {
          game.tiles[col][row][layer] = null;
        }
      }
    }
    for (int i = 0; i < tiles.length; i++) {
      // Arguments follow each row as {col, row, layer, type}.
      game.placeTile(tiles[i][0], tiles[i][1], tiles[i][2], tiles[i][3]);
    }
  }

  private static void removePairAt(int firstCol, int secondCol) {
    select(game.tiles[firstCol][0][1]);
    select(game.tiles[secondCol][0][1]);
    // Four frames is the removal animation length that step05 measured.
    frames(4);
  }

  /* moves the cursor onto the tile with the keys and presses 5 */
  private static void select(Tile tile) {
    // Only RIGHT and DOWN are pressed: wrapping lets 10 and 8 presses reach any column and row.
    // The layer check fails unless the tile is the top one there.
    for (int i = 0; i < 10 && game.cursorCol != tile.x; i++) {
      game.keyPressed(RIGHT);
    }
    for (int i = 0; i < 8 && game.cursorRow != tile.y; i++) {
      game.keyPressed(DOWN);
    }
    assertEquals(tile.layer, game.cursorLayer);
    game.keyPressed(FIRE);
  }

  private static Tile[] twoFreeTiles() {
    Tile[] pair = new Tile[2];
    // Scans the list from the start and needs at least two free top tiles, or elementAt runs past
    // the end.
    for (int i = 0, found = 0; found < 2; i++) {
      Tile tile = (Tile) game.tileList.elementAt(i);
      if (isFreeOnTop(tile)) {
        pair[found++] = tile;
      }
    }
    return pair;
  }

  private static boolean isFreeOnTop(Tile tile) {
    // A tile that is free but under another could not be reached by select(), whose cursor lands
    // on the top layer.
    return game.isFree(tile.x, tile.y, tile.layer) && game.topLayer(tile.x, tile.y) == tile.layer;
  }

  /* flowers (34 to 37) match each other, as do seasons (38 to 41) */
  private static int kind(Tile tile) {
    // For example, 36 gives 34, 40 gives 38, and 12 stays 12.
    return tile.type < 34 ? tile.type : tile.type < 38 ? 34 : 38;
  }

  private static void pressMenu(int keyCode) {
    menu.keyPressed(keyCode);
    // A release follows each press, as a real key would send.
    menu.keyReleased(keyCode);
  }

  /* the menu on that item; a showing game is paused first, as its soft key does */
  private static void showMenuItem(int item) throws InterruptedException {
    midlet.pauseGame();
    midlet.showMenu();
    Thread.sleep(300);
    // Five presses cover items 0 to 4. An item the menu refuses, such as Continue without a paused
    // game, fails the assert below.
    for (int i = 0; i < 5 && menu.selectedItem != item; i++) {
      pressMenu(menu.selectedItem < item ? DOWN : UP);
    }
    assertEquals(item, menu.selectedItem);
  }

  private static Displayable current() {
    return Display.getDisplay(midlet).getCurrent();
  }

  private static void waitForCurrent(Displayable displayable) throws InterruptedException {
    // Display switches can land after the call that asks for them, so this polls for up to 2 s.
    for (int i = 0; i < 100 && current() != displayable; i++) {
      Thread.sleep(20);
    }
    assertSame(displayable, current());
  }

  private static Object field(Object owner, String name) throws Exception {
    // getDeclaredField finds only fields declared on the object's own class, including private
    // ones.
    Field field = owner.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(owner);
  }
}
