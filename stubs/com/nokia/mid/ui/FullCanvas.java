/*
 * Stand-in for Nokia's UI API class com.nokia.mid.ui.FullCanvas, which no
 * package registry serves: a full-screen MIDP Canvas. The soft keys reach
 * keyPressed as -6 (left) and -7 (right); as on Nokia's phones, the number
 * keys 2, 4, 5, 6 and 8 are also the game actions UP, LEFT, FIRE, RIGHT and DOWN.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

  protected FullCanvas() {
    setFullScreenMode(true);
  }

  public int getGameAction(int keyCode) {
    switch (keyCode) {
      case KEY_NUM2:
        return UP;
      case KEY_NUM4:
        return LEFT;
      case KEY_NUM5:
        return FIRE;
      case KEY_NUM6:
        return RIGHT;
      case KEY_NUM8:
        return DOWN;
      default:
        return super.getGameAction(keyCode);
    }
  }
}
