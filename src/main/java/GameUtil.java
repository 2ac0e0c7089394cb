/*
 * Static helpers for loading images and drawing a bitmap font. Glyphs are 5×5 cells laid out in a
 * strip image, one row of glyphs per style chosen by fontRow. glyphIndex maps a character to its
 * column. drawText, textWidth and wrapText all advance by the same amounts (6 pixels for a glyph,
 * 3 for anything else), so measured widths match what is drawn.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameUtil {

  public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM,
      Font.STYLE_PLAIN, Font.SIZE_SMALL);
  public static final Font baseFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
	    Font.SIZE_MEDIUM);
  public static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
	    Font.SIZE_LARGE);

  public static final Random random = new Random(System.currentTimeMillis());

  /**
   * Loaded when the class initialises, through loadImage, so it is null if the resource cannot be
   * read.
   */
  public static final Image fontImage = loadImage("/a_z.png");

  /**
   * Returns null after printing the path when the resource cannot be read.
   */
  public static Image loadImage(String path) {
    Image image = null;
    try {
      image = Image.createImage(path);
    } catch (IOException e) {
    	System.out.println(path + " not found!");
    }
    return image;
  }

  /**
   * Cuts a horizontal strip into cols frames of width×height, each frame a new image filled with
   * ARGB 0. Frame i draws the source shifted left by width*i: with width 16, frame 2 draws at x
   * −32, so source columns 32–47 land in the frame. On IOException the array is returned with the
   * unfilled entries null.
   */
  public static Image[] splitImage(String path, int width, int height, int cols) {
    Image[] frames = new Image[cols];
    try {
      Image image = Image.createImage(path);
      for (int i = 0; i < cols; i++) {
        frames[i] = DirectUtils.createImage(width, height,
            0);
        frames[i].getGraphics().drawImage(
            image, -1 * width * i, 0, Graphics.TOP | Graphics.LEFT);
      }
    } catch (IOException ex) {
    }
    return frames;
  }

  /* fontRow selects the row of glyphs in the font image */
  public static void drawText(String string, int x, int y, Graphics graphics,
      int fontRow) {

    // The clip is saved here because each glyph narrows it to its 5×5 cell; it is restored after
    // the loop so later drawing is unaffected.
    int dx = 0;
    int clipH = graphics.getClipHeight();
    int clipW = graphics.getClipWidth();
    int clipX = graphics.getClipX();
    int clipY = graphics.getClipY();
    // Uppercased because glyphIndex maps only 'A'–'Z' among letters.
    string = string.toUpperCase();
    for (int i = 0; i < string.length(); i++) {
      int ch = glyphIndex(string.charAt(i));
      if (ch >= 0) {
        // The font image is shifted left by ch*5 and up by fontRow*5, so only one glyph shows
        // through the clip. For example, 'C' (ch 2) in row 1 is drawn with the image at x+dx−10,
        // y−5.
        graphics.setClip(x + dx, y, 5, 5);
        graphics.drawImage(fontImage, x + dx - ch * 5, y - fontRow * 5, Graphics.TOP
            | Graphics.LEFT);
        dx += 6;
      } else {
        dx += 3;
      }
    }

    graphics.setClip(clipX, clipY, clipW, clipH);
  }


  /**
   * Must use the same advances as drawText: "AB C" gives 6+6+3+6 = 21.
   */
  public static int textWidth(String string) {
    int dx = 0;
    string = string.toUpperCase();
    for (int i = 0; i < string.length(); i++) {
      if (glyphIndex(string.charAt(i)) >= 0) {
        dx += 6;
      } else {
        dx += 3;
      }
    }
    return dx;
  }

  /**
   * Columns 0–25 are letters, 26–35 digits and 36–42 punctuation; −1 means no glyph, so the
   * character is drawn as a 3-pixel gap.
   */
  private static int glyphIndex(char c) {
	  int ch = -1;
    if ((c <= 'Z') && (c >= 'A')) {
      ch = c - 'A';
  	} else if (Character.isDigit(c)) {
   	  ch = (c - '0') + 26;
  	} else if (c == ',') {
  	  ch = 36;
  	} else if (c == '.') {
  	  ch = 37;
  	} else if (c == '-') {
  	  ch = 38;
  	} else if (c == '(') {
  	  ch = 39;
  	} else if (c == ')') {
  	  ch = 40;
  	} else if (c == '\'') {
  	  ch = 41;
  	} else if (c == '*') {
  	  ch = 42;
  	}
    return ch;

  }

  /**
   * Splits the text on single spaces, fills lines greedily up to wrapWidth pixels, then packs the
   * lines into pages of linesPerPage. Unused slots hold " ". Returns null for null input.
   */
  public static String[][] wrapText(String s, int wrapWidth, int linesPerPage) {

    if (s == null) {
      return null;
    }

    int index = 0;
    String lastLine = "";
    String temp = "";
    Vector v = new Vector();
    Vector lineList = new Vector();

    s = s.toUpperCase();

    // Consecutive spaces produce empty words, which only add another trailing space to the line.
    index = s.indexOf(" ");
    while (index != -1) {
      temp = s.substring(0, index);
      s = s.substring(index + 1);

      v.addElement(temp);
      index = s.indexOf(" ");
    }

    if (!s.trim().equals(""))
      v.addElement(s.trim()); // add the last word

    for (int i = 0; i < v.size(); i++) {
      String tempWord = (String) v.elementAt(i);

      int lineWidth = 0;
      temp = lastLine + tempWord;

      // The measured width includes the trailing space of lastLine.
      for (int j = 0; j < temp.length(); j++) {
	      if (glyphIndex(temp.charAt(j)) >= 0) {
	      	lineWidth += 6;
	      } else {
	        lineWidth += 3; // default space
	      }
      }

      // A word beginning with "\n" forces a break; the "\n" itself has no glyph and is drawn as a
      // 3-pixel gap. If the very first word overflows, an empty line is added before it.
      if ((lineWidth > wrapWidth) || (tempWord.startsWith("\n"))) {
        lineList.addElement(lastLine);
        lastLine = tempWord;
      } else {
        lastLine = temp;
      }

      // Every word gets a trailing space; only the final line is trimmed, so earlier lines keep
      // theirs.
      lastLine += " ";
    }

    if (!lastLine.trim().equals("")) {
	    lineList.addElement(lastLine.trim());
	  }

    v.removeAllElements();

	  // Ceiling division: 23 lines at 10 per page gives 2 + 1 = 3 pages, and no lines gives 0
	  // pages. linesPerPage must be positive, or the division throws ArithmeticException.
	  int pageCount = lineList.size() / linesPerPage;
    if (lineList.size() % linesPerPage != 0) {
      pageCount++;
    }

    // Every slot is prefilled so drawText never receives a null line.
    String[][] pages = new String[pageCount][linesPerPage];
    for (int i = 0; i < pageCount; i++) {
    	for (int j = 0; j < linesPerPage; j++) {
    	  pages[i][j] = " ";
      }
    }
    for (int i = 0; i < lineList.size(); i++) {
    	pages[i / linesPerPage][i % linesPerPage] = (String) lineList.elementAt(i);
    }

    lineList.removeAllElements();

    return pages;
  }


	/**
	 * A white rounded rectangle with a red one inset by 1 pixel leaves a 1-pixel white border.
	 * Coordinates are translated to the box and restored afterwards.
	 */
	public static void drawRoundedBox(int x, int y, int width, int height,
	    Graphics graphics) {

    graphics.translate(x, y);

    int round = 2;

    graphics.setColor(0xFFFFFF);
    graphics.fillRoundRect(0,0,width,height,round,round);
    graphics.setColor(0xFF0000);
    graphics.fillRoundRect(1,1,width - 2,height - 2,round,round);

    graphics.translate(-x, -y);
  }

}
