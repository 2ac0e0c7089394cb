/*
 * Stand-in for Nokia's UI API class com.nokia.mid.ui.DirectUtils, which no
 * package registry serves: only createImage, as a MIDP mutable image.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

  /* A new mutable image of that size, filled with the colour's RGB part
     (MIDP mutable images have no transparency). */
  public static Image createImage(int width, int height, int argb) {
    Image image = Image.createImage(width, height);
    Graphics graphics = image.getGraphics();
    graphics.setColor(argb & 0xFFFFFF);
    graphics.fillRect(0, 0, width, height);
    return image;
  }
}
