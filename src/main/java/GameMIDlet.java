/*
 * Holds the shared game state (level, sound, vibration, hint count, paused flag) and switches the
 * display between the menu canvas and the game canvas. The constructor loads the static icons,
 * builds both canvases, then has SettingsStore write the saved values straight into the public
 * fields. The menu canvas calls back into continueGame, startNewGame and quit. The paused flag
 * decides whether menu item 0, "Continue game", can be selected: it is preselected while paused
 * and skipped otherwise.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {


  public int level = 0;
	public boolean soundOn, vibrationOn;
  public int hintCount;
	public boolean paused = false;
	public SettingsStore store = null;
	public TileBoardCanvas gameCanvas = null;
	public MenuCanvas menuCanvas = null;


	/**
	 * Static so that both canvases can draw them through the class without holding a reference to
	 * this object.
	 */
	public static Image selectIcon;
	public static Image backIcon;
	public static Image confirmIcon;
	public static Image exitIcon;
	public static Image topIcon;
	public static Image bottomIcon;
	public static Image menuIcon;

	public GameMIDlet() {
    	selectIcon = GameUtil.loadImage("/select.png");
    	backIcon = GameUtil.loadImage("/back.png");
    	confirmIcon = GameUtil.loadImage("/confirm.png");
    	exitIcon = GameUtil.loadImage("/exit.png");
    	topIcon = GameUtil.loadImage("/top.png");
    	bottomIcon = GameUtil.loadImage("/bottom.png");
    	menuIcon = GameUtil.loadImage("/menu.png");

      gameCanvas = new TileBoardCanvas(this); // start game canvas

      menuCanvas = new MenuCanvas(this, 0); // starting screen

      // The store is created last, so loadSettings overwrites the field defaults above before the
      // first screen is shown.
      store = new SettingsStore(this);
      store.loadSettings();



  }

  public void saveSettings() {
    store.saveSettings();
  }

	/**
	 * A null current displayable means a first start, so the menu canvas (splash screen) is shown.
	 * Otherwise the previous screen is restored, and the game loop restarts only if that screen
	 * was the game canvas.
	 */
	public void startApp() {

		Displayable in = Display.getDisplay(this).getCurrent();

		if (in == null) {
			Display.getDisplay(this).setCurrent(menuCanvas);  // start with splash screen
		} else {
			Display.getDisplay(this).setCurrent(in);

			if (gameCanvas != null) {
			  if (in == gameCanvas) {
			    gameCanvas.startLoop();
			  }
			}

    }
	}

	public void pauseApp() {
		pauseGame();
	}

  /**
   * Acts only while the game canvas is on screen. paused is set before showPauseMenu so the menu
   * preselects item 0, "Continue game".
   */
  public void pauseGame() {
		if (Display.getDisplay(this).getCurrent() == gameCanvas) {
      paused = true;
      gameCanvas.pauseLoop();

      showPauseMenu();
		}
  }


	public void destroyApp(boolean unconditional) {
  	if (gameCanvas != null) {
    	gameCanvas.stopLoop();
  	}
	}

	/**
	 * Forces the menu screen even if MenuCanvas was last on settings, help or about. Item 0 is
	 * chosen only while paused; otherwise item 1, "New game".
	 */
	public void showPauseMenu() {
	  System.gc();

    menuCanvas.screen = MenuCanvas.SCREEN_MENU; // displays menu
    if (paused) {
      menuCanvas.selectedItem = 0;
    } else {
      menuCanvas.selectedItem = 1;
    }
    Display.getDisplay(this).setCurrent(menuCanvas);
	}

	public void quit() {
  	System.gc();
		destroyApp(false);
		notifyDestroyed();
	}

	public void continueGame() {
  	System.gc();
		paused = false;

    // resume rather than startLevel, so the current board is kept.
    gameCanvas.resume();
		Display.getDisplay(this).setCurrent(gameCanvas);  // displays gamecanvas
	}


	public void startNewGame() {
  	System.gc();
		paused = false;

		// level comes from settings and is cycled through 0–6 by MenuCanvas.
		gameCanvas.startLevel(level);
		Display.getDisplay(this).setCurrent(gameCanvas);
	}

	/**
	 * Clears paused first, so the selection lands on "New game" and item 0 becomes unreachable.
	 */
	public void showMenu() {
    paused = false;
    showPauseMenu();
	}
}
