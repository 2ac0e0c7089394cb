/*
 * One full-screen canvas stands in for several screens, chosen by the screen field: splash, intro,
 * main menu, settings, help and about. A timer moves the splash to the intro and then to the menu
 * in 2.5-second steps. Menu keys call back into GameMIDlet. The settings screen edits the midlet's
 * public fields and saves them on exit. Help text is wrapped into pages once, in the constructor.
 * All layout assumes a 128×128 drawing area.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuCanvas extends FullCanvas {

	/**
	 * Indexes match selectedItem and the dispatch in keyPressed; index 0 is reachable only while
	 * app.paused.
	 */
	private final static String[] menuItems = {"Continue game", "New game", "Settings",
			"Instructions", "About"};

  private GameMIDlet app;
  private Timer splashTimer;
  private Image backgroundImage;

  /**
   * Public because GameMIDlet sets it when showing the menu.
   */
  public int selectedItem;
  /**
   * 0 is sound, 1 vibration, 2 level; kept within 0..TOTAL_SETTINGS−1.
   */
  private int settingRow;
  /**
   * Written both by key handlers and by the splash timer's background thread.
   */
  public int screen;
  private String title;
  /**
   * Reset to 0 each time help or about is entered.
   */
  private int pageIndex;
  /**
   * Each "\n" token starts a new wrapped line, so the key list after the paragraph is one binding
   * per line.
   */
  private final String helpText = "You need to identify pairs of tiles and remove them pair by pair. However, A tile cannot be removed if there are other tiles in-between. You can use hint to help identify a pair. However, the no. of hints per round is limited. \n \n2 - move cursor up \n8 - move cursor down \n4 - move cursor left \n6 - move cursor right \n5 - select a tile \n#* - show hint \n";
  /**
   * Wrapped at 120 pixels, 10 lines per page. Lines are drawn at y 25+i*8, so the tenth line
   * starts at y 97, just above the page arrows at y 105.
   */
  private String[][] helpPages = null;

  public static final int SCREEN_SPLASH = 0;
  public static final int SCREEN_INTRO = 1;
  public static final int SCREEN_MENU = 2;
  public static final int SCREEN_SETTINGS = 3;
  public static final int SCREEN_HELP = 4;
  public static final int SCREEN_ABOUT = 5;

  private static final int TOTAL_SETTINGS = 3;

	public MenuCanvas(GameMIDlet midlet, int screen) {

	  app = midlet;
	  this.screen = screen;

	  helpPages = GameUtil.wrapText(helpText, 120, 10);

	  // The splash shows its own image; every other starting screen uses the title image. Only
	  // screens other than the menu start the timer.
	  if (this.screen == SCREEN_SPLASH) {
  		backgroundImage = GameUtil.loadImage("/funmobile.png");
    } else {
      backgroundImage = GameUtil.loadImage("/title.png");
      if (this.screen == SCREEN_MENU) {
        resetSelection();
      }
    }
		if (this.screen != SCREEN_MENU) {
			startSplashTimer();
		}

	}

	public void paint(Graphics graphics) {

    if ((screen == SCREEN_SPLASH) || (screen == SCREEN_INTRO) ||
        (screen == SCREEN_MENU)) {

  		graphics.setColor(0xFFFFFF);
  		graphics.fillRect(0, 0, getWidth(), getHeight());
  		// The background image is centred on the full canvas, which may be larger than 128×128.
  		graphics.drawImage(backgroundImage, (getWidth() - backgroundImage.getWidth()) / 2, (getHeight() -
  				backgroundImage.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);

			if (screen == SCREEN_MENU) {
  			graphics.setColor(0x660000);
  			graphics.drawRect(0,0,127,127);

      	graphics.drawImage(GameMIDlet.bottomIcon, 0, 128, Graphics.LEFT | Graphics.BOTTOM);
      	graphics.drawImage(GameMIDlet.selectIcon, 1, 120, Graphics.LEFT | Graphics.BOTTOM);
      	graphics.drawImage(GameMIDlet.exitIcon, 126, 120, Graphics.RIGHT | Graphics.BOTTOM);

				// The up arrow is hidden at the topmost reachable item: 0 while paused, 1
				// otherwise.
				if ((app.paused && selectedItem != 0) || (!app.paused && selectedItem != 1)) {
		    	/* draw up arrow */
		    	graphics.setColor(0x640A00);
		    	graphics.drawLine(64,87,61,90);
		    	graphics.drawLine(64,87,67,90);
		    	graphics.drawLine(61,91,67,91);
					graphics.setColor(0xAA6707);
		    	graphics.drawLine(64,88,64,88);
		    	graphics.drawLine(63,89,65,89);
		    	graphics.drawLine(62,90,66,90);
				}
				// The down arrow is hidden at the last item, index 4.
				if (selectedItem != menuItems.length - 1) {
		    	/* draw down arrow */
		    	graphics.setColor(0x640A00);
					graphics.drawLine(61,106,67,106);
		    	graphics.drawLine(61,107,64,110);
		    	graphics.drawLine(67,107,64,110);
					graphics.setColor(0xAA6707);
		    	graphics.drawLine(62,107,66,107);
		    	graphics.drawLine(63,108,65,108);
		    	graphics.drawLine(64,109,64,109);
				}
				graphics.drawImage(GameMIDlet.menuIcon, 64, 92, Graphics.HCENTER | Graphics.TOP);
				// Centred on x 64 using half the measured width. "About" is 5 glyphs, 30 pixels
				// wide, so it starts at x 49.
				GameUtil.drawText(menuItems[selectedItem], 64 -
            GameUtil.textWidth(menuItems[selectedItem]) / 2, 96, graphics,
				    1);
			}

    } else if ((screen == SCREEN_HELP) || (screen == SCREEN_ABOUT)) {

  		graphics.setColor(0xBC0000);
			graphics.fillRect(0,0,128,128);

			graphics.setColor(0x660000);
			graphics.drawRect(0,0,127,127);

    	graphics.drawImage(GameMIDlet.topIcon, 0, 0, Graphics.LEFT | Graphics.TOP);
    	graphics.drawImage(GameMIDlet.bottomIcon, 0, 128, Graphics.LEFT | Graphics.BOTTOM);
    	graphics.drawImage(GameMIDlet.backIcon, 126, 120, Graphics.RIGHT | Graphics.BOTTOM);

      GameUtil.drawText(title, 64 - GameUtil.textWidth(title) / 2, 12, graphics,
          1);

      if (screen == SCREEN_HELP) {
				drawHelpPage(graphics);
      } else if (screen == SCREEN_ABOUT) {
				drawAboutPage(graphics);
			}

			// Translation is reset to the absolute origin, then black bands (height−128)/2 high
			// are filled at the top and at y 128+(height−128)/2. For height 160 these are y 0–15
			// and 144–159.
			if (getHeight() > 128) {
        /* black out the area above and below the 128 pixel high screen */
        graphics.translate(-1 * graphics.getTranslateX(), -1 *
            graphics.getTranslateY());
        graphics.setClip(0, 0, 128, getHeight());
        graphics.setColor(0x000000);
        graphics.fillRect(0, 128 + (getHeight() - 128) / 2, 128, (getHeight() -
            128) / 2);
        graphics.fillRect(0, 0, 128, (getHeight() - 128) / 2);
      }

		} else if (screen == SCREEN_SETTINGS) {

      graphics.setColor(0xBC0000);
      graphics.fillRect(0,0,128,128);

      graphics.setColor(0x660000);
      graphics.drawRect(0,0,127,127);

      graphics.drawImage(GameMIDlet.topIcon, 0, 0, Graphics.LEFT | Graphics.TOP);
      graphics.drawImage(GameMIDlet.bottomIcon, 0, 128, Graphics.LEFT | Graphics.BOTTOM);
      graphics.drawImage(GameMIDlet.selectIcon, 1, 120, Graphics.LEFT | Graphics.BOTTOM);
      graphics.drawImage(GameMIDlet.confirmIcon, 126, 120, Graphics.RIGHT | Graphics.BOTTOM);

      GameUtil.drawText("Settings", 64 - GameUtil.textWidth("Settings") / 2, 12, graphics,
          1);

      // '$' has no glyph and advances 3 pixels, so it works as padding. "sound$$$$$$$$  ",
      // "vibration  " and "level$$$$$$$$  " are all 60 pixels wide. "on$$", "off" and a one-digit
      // level padded with "$$" are all 18 pixels, so all three rows measure 78 pixels.
      String soundSetting = "sound" + "$$$$$$$$  " +
          (app.soundOn ? "on" + "$$" : "off");
      String vibrationSetting = "vibration" + "  " +
          (app.vibrationOn ? "on" + "$$" : "off");
      String difficultySetting = "level" + "$$$$$$$$  " +
          ("$$" + (app.level+1) + "$$");

      // The selected row is wrapped in parentheses (6 pixels each) and the others in "$$" (also 6
      // pixels), so the rows keep equal width and don't shift when the selection moves.
      if (settingRow == 0) {
        soundSetting = "(" + soundSetting + ")";
        vibrationSetting = "$$" + vibrationSetting + "$$";
        difficultySetting = "$$" + difficultySetting + "$$";

      } else if (settingRow == 1) {
        soundSetting = "$$" + soundSetting + "$$";
        vibrationSetting = "(" + vibrationSetting + ")";
        difficultySetting = "$$" + difficultySetting + "$$";

      } else {
        soundSetting = "$$" + soundSetting + "$$";
        vibrationSetting = "$$" + vibrationSetting + "$$";
        difficultySetting = "(" + difficultySetting + ")";
      }

      GameUtil.drawText(soundSetting, 64 - GameUtil.textWidth(soundSetting) / 2, 35,
          graphics, 1);
      GameUtil.drawText(vibrationSetting, 64 - GameUtil.textWidth(vibrationSetting) / 2, 45,
          graphics, 1);
      GameUtil.drawText(difficultySetting, 64 - GameUtil.textWidth(difficultySetting) / 2,
          55, graphics, 1);

		}

	}


	public void keyPressed(int keyCode) {

    if (screen == SCREEN_MENU) {

      int ga = getGameAction(keyCode);

      // Key code −6 or the FIRE action activates the item; key code −7 quits.
      if ((keyCode == -6) || (ga == Canvas.FIRE)) {
        if (selectedItem == 0) {
          app.continueGame();

        } else if (selectedItem == 1) {
          app.startNewGame();

        } else if (selectedItem == 2) {
        	settingRow = 0;
        	screen = SCREEN_SETTINGS;
        	repaint();
          // serviceRepaints makes the new screen paint before the handler returns.
          serviceRepaints();

        } else if (selectedItem == 3) {
        	pageIndex = 0;
        	screen = SCREEN_HELP;
        	title = "Instructions";
        	repaint();
          serviceRepaints();
        } else if (selectedItem == 4) {
        	pageIndex = 0;
        	screen = SCREEN_ABOUT;
        	title = "About";
        	repaint();
          serviceRepaints();
        }

      } else if (keyCode == -7) {
        app.quit();

      }

    } else if (screen == SCREEN_SETTINGS) {

      int ga = getGameAction(keyCode);

      // Key codes −6 and −5, or the FIRE action, change the highlighted setting.
      if ((keyCode == -6) || (keyCode == -5) || (ga == Canvas.FIRE)) {

        if (settingRow == 0) {
          app.soundOn = !app.soundOn;

          repaint();
          serviceRepaints();
        } else if (settingRow == 1) {
      		app.vibrationOn = !app.vibrationOn;

          repaint();
          serviceRepaints();
        } else if (settingRow == 2) {
          // Cycles 0..6 and is shown as 1..7; from 6 it wraps to 0.
          app.level = (app.level + 1) % 7;

          repaint();
          serviceRepaints();
        }

      } else if (keyCode == -7) {
      	// Saved only when leaving with −7, though the fields change on the midlet at once.
      	app.saveSettings();
      	screen = SCREEN_MENU;
        repaint();
        serviceRepaints();

      } else if ((keyCode == Canvas.KEY_NUM2) || (ga == Canvas.UP)) {
      	// Movement is clamped rather than wrapping.
      	settingRow = Math.max(0, settingRow - 1);
        repaint();
        serviceRepaints();
      } else if ((keyCode == Canvas.KEY_NUM8) || (ga == Canvas.DOWN)) {
        settingRow = Math.min(TOTAL_SETTINGS - 1, settingRow + 1);
        repaint();
        serviceRepaints();
      }

    } else if ((screen == SCREEN_HELP) || (screen == SCREEN_ABOUT)) {

  		if (keyCode == -7) {
  			screen = SCREEN_MENU;
        repaint();
        serviceRepaints();
  		} else if (screen == SCREEN_HELP) {

        int ga = getGameAction(keyCode);

  			if ((keyCode == Canvas.KEY_NUM2) || (ga == Canvas.UP)) {
          pageIndex = Math.max(0, pageIndex - 1);
          repaint();
          serviceRepaints();
        } else if ((keyCode == Canvas.KEY_NUM8) || (ga == Canvas.DOWN)) {
          // Clamped to the last page of helpPages.
          pageIndex = Math.min(helpPages.length - 1, pageIndex + 1);
          repaint();
          serviceRepaints();
        }
  		}

		}

	}


	/**
	 * Menu navigation is handled on release rather than on press. When not paused, item 0 is
	 * skipped: UP from 1 gives max(0, 0) = 0, which is reset to 1. The repaint below runs for
	 * every screen.
	 */
	public void keyReleased(int keyCode) {

    if (screen == SCREEN_MENU) {

  		int gameAction = getGameAction(keyCode);

  		if ((keyCode == Canvas.KEY_NUM2) || (gameAction == Canvas.UP)) {
        selectedItem = Math.max(selectedItem - 1, 0);

        if (!app.paused) {
    	    if (selectedItem == 0) {
    	      selectedItem = 1;
    	    }
        }
  		} else if ((keyCode == Canvas.KEY_NUM8) || (gameAction == Canvas.DOWN)) {
        selectedItem =
        Math.min(selectedItem + 1, menuItems.length - 1);

    	  if (!app.paused) {
    	    if (selectedItem == 0) {
    	      selectedItem = 1;
    	    }
    	  }
  		}
    }

    repaint();
    serviceRepaints();
    System.gc();

	}


	/**
	 * Each call creates a new Timer that fires once after 2500 ms. From the splash it switches to
	 * the intro, loads the title image and schedules another step; from any other screen it goes
	 * to the menu. So splash to menu takes two steps. The task runs on the timer's own thread.
	 */
	public void startSplashTimer() {
  	splashTimer = new Timer();
  	splashTimer.schedule(new TimerTask() {
  		public void run() {
  			if (screen == SCREEN_SPLASH) {
    			screen = SCREEN_INTRO; // switch to intro screen

    			backgroundImage = GameUtil.loadImage("/title.png");

    			repaint();
    			// Cancelling inside run lets the current task finish; the fresh Timer from the
    			// next call does the second step.
    			splashTimer.cancel();
    			startSplashTimer();
    		} else {
    			splashTimer.cancel();

    			resetSelection();

    			screen = SCREEN_MENU;
    			if (app.paused) {
    			  selectedItem = 0;
    			} else {
    			  selectedItem = 1;
    			}
    			repaint();
    			serviceRepaints();
    		}
  		}
  	}, 2500L);
	}

  /**
   * Same rule as in showPauseMenu: item 0 while paused, otherwise item 1.
   */
  private void resetSelection() {
    if (app.paused) {
      selectedItem = 0;
    } else {
      selectedItem = 1;
    }
	}

	private void drawHelpPage(Graphics graphics) {
  	// Every one of linesPerPage slots is drawn, padded ones as " ".
  	for (int i = 0; i < helpPages[pageIndex].length; i++) {
    	GameUtil.drawText(helpPages[pageIndex][i], 5, 25 + i * 8, graphics,
    	    1);
  	}

  	// The arrows signal more pages above or below the current one.
  	if (pageIndex != 0) {
    	/* draw up arrow */
    	graphics.setColor(0x640A00);
    	graphics.drawLine(64,105,61,108);
    	graphics.drawLine(64,105,67,108);
    	graphics.drawLine(61,109,67,109);
    	graphics.setColor(0xAA6707);
    	graphics.drawLine(64,106,64,106);
    	graphics.drawLine(63,107,65,107);
    	graphics.drawLine(62,108,66,108);
  	}

  	if (pageIndex != helpPages.length - 1) {
    	/* draw down arrow */
    	graphics.setColor(0x640A00);
    	graphics.drawLine(61,111,67,111);
    	graphics.drawLine(61,112,64,115);
    	graphics.drawLine(67,112,64,115);
    	graphics.setColor(0xAA6707);
    	graphics.drawLine(62,112,66,112);
    	graphics.drawLine(63,113,65,113);
    	graphics.drawLine(64,114,64,114);
  	}
	}

	private void drawAboutPage(Graphics graphics) {
  	String[] aboutPage = {
      "acmeplay",
      "Mahjong Solitaire",
      "Deluxe",
      "v. 1.0.0",
      "",
      "Program by acmeplay.",
      "(c) acmeplay 2004.",
      "All rights reserved.",
    };

  	// An empty entry draws nothing but still takes up an 8-pixel row.
  	for (int i = 0; i < aboutPage.length; i++) {
    	GameUtil.drawText(aboutPage[i], 5, 25 + i * 8, graphics, 1);
  	}
	}

}
