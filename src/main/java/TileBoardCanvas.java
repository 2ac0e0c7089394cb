/*
 * Runs a stacked tile-matching game on a MIDP canvas. Each level fills up to four layers from a
 * layout with tile types drawn at random from a pool, and the player removes pairs of free top
 * tiles of the same kind before the clock runs out. A loop thread repaints about every 150 ms, and
 * paint calls update first, so the clock, animations and level changes each advance once per
 * painted frame. Key handlers only record a selection and set moveResult. resolveMove then
 * switches to state 1, and update plays the animation over several frames before it removes tiles
 * or clears the selection.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each tile is held in two places: the tiles grid for neighbour lookups and tileList for
 * whole-board scans. Every add, remove and shuffle updates both.
 */
class TileBoardCanvas extends FullCanvas implements Runnable {
    /**
     * Per-level tables indexed by level 0 to 6: maximum and starting clock, hints granted, and
     * time added per matched pair. The clock counts update calls, one per painted frame.
     */
    private final int[] maxTimes = {900, 800, 800, 700, 700, 600, 550};
    private final int[] hintCounts = {4, 4, 3, 3, 2, 2, 2};
    private final int[] timeBonuses = {70, 60, 50, 40, 30, 30, 30};
    /**
     * After the last level, update wraps play back to level 0.
     */
    public int levelCount = 7;
    private final GameMIDlet midlet;
    private final SoundPlayer sound;
    /**
     * Game phase read by update and paint: 2 tip screen for level 0, 4 play with the clock
     * running, 1 selection animation, 5 game over, 6 then 8 level complete, 7 no moves left.
     */
    public int state;
    /**
     * True only while shuffle runs; the state 4 clock does not tick during that time.
     */
    public boolean shuffling = false;
    /**
     * Indexed [column][row][layer]. Layouts fill layers 1 to 4 only, so layer 0 stays empty.
     */
    public Tile[][][] tiles = new Tile[10][8][5];
    public Vector tileList = new Vector();
    /**
     * Copies of each type still left to draw: types 0 to 33 start with four each, types 34 to 41
     * with one, 144 tiles in all.
     */
    public int[] tileCounts = new int[42];
    public Image[] tileImages;
    public Image tileBaseImage;
    public Image selectImage;
    public Image cursorImage;
    public Image emptyCursorImage;
    public Image boomImage;
    public Image helpImage;
    public Image backgroundImage;
    public int level;
    public int cursorCol;
    public int cursorRow;
    public int cursorLayer;
    /**
     * Frame counter for the current animation. resolveMove sets it to -1, so the first update
     * makes it 0.
     */
    public int actionStep;
    /**
     * Selection outcome: 0 nothing chosen, 1 first tile chosen, 2 matched pair, 3 rejected second
     * pick, 4 hint flash, -1 rejected first pick.
     */
    public int moveResult;
    /**
     * First pick. clearSelection sets the position to -1 so that paint matches no cell.
     */
    public int selRow;
    public int selCol;
    public int selLayer;
    public int selType;
    /**
     * Second pick, or the partner tile found by showHint.
     */
    public int otherCol;
    public int otherRow;
    public int otherLayer;
    public int otherType;
    /**
     * Clock value while state is 4; selectSecond caps it at maxTime.
     */
    public int timeLeft;
    public int maxTime;
    public int hintsLeft;
    /**
     * Cycles 0 to 9 on the tip screen. Values above 4 show the select tip and the rest show the
     * hint tip, five frames each.
     */
    public int tipIndex;
    /**
     * Countdown for the message screens. It is set to 6 and runs down to -1 before the next step.
     */
    public int timerTicks;
    /**
     * The loop thread in use. run stops once this no longer refers to it, and volatile lets the
     * loop see the change.
     */
    private volatile Thread thread;
    private boolean running = true;
    public int animFrame = 0;
    /**
     * Frames spent on the bare background before the next level loads.
     */
    public int pauseTicks = 0;
    /**
     * Pixel geometry from initSizes: tile cell size, per-layer shift right (tileOffset) and up
     * (depthOffset), board origin, and hint icon spacing.
     */
    int cvWidth;
    int cvHeight;
    int textY;
    int tileOffset;
    int depthOffset;
    int tileWidth;
    int tileHeight;
    int boardX;
    int boardY;
    int hintSpacing;
    /**
     * One entry per level with four layer patterns, layer 1 first, each 8 rows by 10 columns; '1'
     * marks a cell that gets a tile. The '1' cells of a level must not exceed the 144-tile pool.
     */
    private final String[][][] layouts = {
        {
            {"1111111111", "1111111111", "0111111110", "0111111110", "0111111110", "0111111110", "1111111111", "1111111111"},
            {"0000000000", "0011111100", "0011111100", "0011111100", "0011111100", "0011111100", "0011111100", "0000000000"},
            {"0000000000", "0000000000", "0001111000", "0001111000", "0001111000", "0001111000", "0000000000", "0000000000"},
            {"0000000000", "0000000000", "0000000000", "0000110000", "0000110000", "0000000000", "0000000000", "0000000000"}
        },
        {
            {"1111111111", "1111111111", "1111111111", "1110000111", "1110000111", "1111111111", "1111111111", "1111111111"},
            {"0101010101", "1000000001", "1011111101", "1010000101", "1010000101", "1011111101", "1000000001", "1111111111"},
            {"0000000000", "1000000000", "0010101001", "1000000100", "0010000001", "1001010100", "0000000001", "1010101010"},
            {"0000000000", "1000000000", "0000000000", "1000000100", "0010000001", "0000000000", "0000000001", "0000000000"}
        },
        {
            {"1111111111", "1111111111", "1111001111", "1100000011", "1100000011", "1111001111", "1111111111", "1111111111"},
            {"1111001111", "1110000111", "1100000011", "0000000000", "0000000000", "1100000011", "1110000111", "1111001111"},
            {"0000000000", "1100000011", "1000000001", "0000000000", "0000000000", "1000000001", "1100000011", "1110000111"},
            {"0000000000", "1000000001", "0000000000", "0000000000", "0000000000", "0000000000", "1000000001", "1100000011"}
        },
        {
            {"0000000000", "1111001111", "1111111111", "1111001111", "1111001111", "0000000000", "0100000010", "0011111100"},
            {"0000000000", "1111001111", "1001001001", "1001001001", "1111001111", "0000000000", "0100000010", "0011111100"},
            {"0000000000", "1111001111", "1001001001", "1001001001", "1111001111", "0000000000", "0100000010", "0011111100"},
            {"0000000000", "1111001111", "1001001001", "0000000000", "0000000000", "0000000000", "0100000010", "0011111100"}
        },
        {
            {"0000000000", "1111111111", "1000000000", "1000000000", "1111111111", "0000000001", "0000000001", "1111111111"},
            {"0000000000", "1111111100", "1000000000", "1000000000", "1111111111", "0000000001", "0000000001", "0011111111"},
            {"0000000000", "1111110000", "1000000000", "1000000000", "1111111111", "0000000001", "0000000001", "0000111111"},
            {"0000000000", "1111000000", "1000000000", "1000000000", "1111111111", "0000000001", "0000000001", "0000001111"}
        },
        {
            {"0000000000", "0000000000", "0001111000", "0011111100", "0111111110", "0111111110", "0011111100", "0001111000"},
            {"0000000000", "0000000000", "0001111000", "0011111100", "0111111110", "0111111110", "0011111100", "0001111000"},
            {"0000000000", "0000000000", "0001111000", "0011111100", "0110010110", "0110100110", "0011111100", "0001111000"},
            {"0000000000", "0000000000", "0001111000", "0010001100", "0100010010", "0100100010", "0011000100", "0001111000"}
        },
        {
            {"0100000010", "0010000100", "0111111110", "0101111010", "0111111110", "1111111111", "0010000100", "1100000011"},
            {"0100000010", "0010000100", "0111111110", "0101111010", "0111111110", "1111111111", "0010000100", "1100000011"},
            {"0000000000", "0000000000", "0111111110", "0101111010", "0111111110", "1111111111", "0010000100", "1100000011"},
            {"0000000000", "0000000000", "0000000000", "0000000000", "0000000000", "0000000000", "0010000100", "1100000011"}
        }
    };

    /**
     * initSizes has to run before loadImages, because tile sheets are cut using tileWidth and
     * tileHeight.
     */
    public TileBoardCanvas(GameMIDlet midlet) {
        this.midlet = midlet;
        sound = new SoundPlayer();
        thread = null;
        initSizes();
        loadImages();
    }

    /**
     * Fills tileImages so a tile type is its index: 9+9+9 types from the first three sheets, 4
     * from the fourth, 3 from the fifth, then the flower sheet at 34 to 37 and the season sheet at
     * 38 to 41. These last two groups are the ones sameKind treats as interchangeable.
     */
    private void loadImages() {
        tileBaseImage = GameUtil.loadImage("/A1.png");
        cursorImage = GameUtil.loadImage("/A2.png");
        emptyCursorImage = GameUtil.loadImage("/A2-b.png");
        selectImage = GameUtil.loadImage("/A3.png");
        boomImage = GameUtil.loadImage("/Boom.png");
        helpImage = GameUtil.loadImage("/help.png");
        tileImages = new Image[42];
        Image[] set0 = GameUtil.splitImage("/h0.png", tileWidth, tileHeight, 9);
        for (int idx = 0; idx < 9; idx++) {
            tileImages[idx] = set0[idx];
        }
        Image[] set1 = GameUtil.splitImage("/h1.png", tileWidth, tileHeight, 9);
        for (int idx = 0; idx < 9; idx++) {
            tileImages[idx + 9] = set1[idx];
        }
        Image[] set2 = GameUtil.splitImage("/h2.png", tileWidth, tileHeight, 9);
        for (int idx = 0; idx < 9; idx++) {
            tileImages[idx + 18] = set2[idx];
        }
        Image[] set3 = GameUtil.splitImage("/h3.png", tileWidth, tileHeight, 9);
        // Only the first 4 of the 9 cells cut from this sheet are kept, filling indexes 27 to 30.
        for (int idx = 0; idx < 4; idx++) {
            tileImages[idx + 27] = set3[idx];
        }
        Image[] set4 = GameUtil.splitImage("/h4.png", tileWidth, tileHeight, 3);
        for (int idx = 0; idx < 3; idx++) {
            tileImages[idx + 31] = set4[idx];
        }
        Image[] set5 = GameUtil.splitImage("/4-flower.png", tileWidth, tileHeight, 4);
        for (int idx = 0; idx < 4; idx++) {
            tileImages[idx + 34] = set5[idx];
        }
        Image[] set6 = GameUtil.splitImage("/4-season.png", tileWidth, tileHeight, 4);
        for (int idx = 0; idx < 4; idx++) {
            tileImages[idx + 38] = set6[idx];
        }
    }

    /**
     * Loads the level, then starts a fresh loop thread. The loop itself checks only the thread
     * field, not running.
     */
    public void startLevel(int index) {
        level = index;
        loadLevel(level);
        running = true;
        startLoop();
    }

    /**
     * Restarts the loop without reloading, so board, clock and state continue from where they
     * were.
     */
    public void resume() {
        running = true;
        startLoop();
    }

    /**
     * Resets clock, hints, cursor and pool, then builds the board. Level 0 has 72+36+16+4 = 128
     * '1' cells, so 8 pairs are taken out of the pool and exactly 128 tiles remain to place.
     */
    public synchronized void loadLevel(int index) {
        // Levels 0 and 1 share the same background picture.
        int[] picNumbers = {1, 1, 2, 3, 4, 5, 6};
        backgroundImage = GameUtil.loadImage("/pic" + picNumbers[index] + ".png");
        level = index;
        hintsLeft = hintCounts[level];
        maxTime = maxTimes[level];
        timerTicks = 6;
        timeLeft = maxTime;
        moveResult = 0;
        cursorRow = 3;
        cursorCol = 5;
        // The cursor starts on layer 4 whether or not that cell holds a tile. drawCursor shows the
        // empty-cursor image when it does not.
        cursorLayer = 4;
        tileList.removeAllElements();
        for (int t = 0; t < 34; t++) {
            tileCounts[t] = 4;
        }
        for (int t = 34; t < 42; t++) {
            tileCounts[t] = 1;
        }
        actionStep = 0;
        for (int col = 0; col < 10; col++) {
            for (int row = 0; row < 8; row++) {
                for (int layer = 0; layer < 5; layer++) {
                    tiles[col][row][layer] = null;
                }
            }
        }
        // Counts layout cells over all four layers to size the pool.
        int count = 0;
        for (int layer = 4; layer >= 1; layer--) {
            for (int row = 7; row >= 0; row--) {
                for (int x = 0; x < 10; x++) {
                    if (layouts[level][layer - 1][row].charAt(x) == '1') {
                        count++;
                    }
                }
            }
        }
        if (count > 144) {
            System.out.println("Error");
        }
        // Takes whole pairs from regular types so the pool shrinks to the cell count. A type goes
        // from 4 to 2, then to 0. Types 34 to 41 are never reduced.
        int hidden = (144 - count) / 2;
        while (hidden > 0) {
            // The remainder can be negative, so Math.abs keeps the type in 0 to 33.
            int type = Math.abs(GameUtil.random.nextInt() % 34);
            if (tileCounts[type] > 0) {
                tileCounts[type] -= 2;
                hidden--;
            }
        }
        // Layers 1 and 2 are filled first, then 4 and 3. Each cell takes a random type drawn from
        // the pool.
        for (int layer = 1; layer <= 2; layer++) {
            for (int row = 7; row >= 0; row--) {
                for (int x = 0; x < 10; x++) {
                    if (layouts[level][layer - 1][row].charAt(x) == '1') {
                        placeTile(x, row, layer, pickTileType());
                    }
                }
            }
        }
        for (int layer = 4; layer >= 3; layer--) {
            for (int row = 7; row >= 0; row--) {
                for (int x = 0; x < 10; x++) {
                    if (layouts[level][layer - 1][row].charAt(x) == '1') {
                        placeTile(x, row, layer, pickTileType());
                    }
                }
            }
        }
        // Level 0 opens on the tip screen, where the clock does not run; other levels begin play
        // at once.
        if (level == 0) {
            state = 2;
        } else {
            state = 4;
        }
    }

    /**
     * Draws one tile: it starts at a random type and walks forward, wrapping from 41 to 0, until
     * it finds copies left, then takes one. If it passes its start after wrapping, the pool is
     * empty and it returns -1. Example: start 40 with 40 and 41 used up gives 41, then 0, and
     * returns 0 if copies remain.
     */
    public synchronized int pickTileType() {
        int index = Math.abs(GameUtil.random.nextInt()) % 42;
        int start = index;
        int result = -1;
        boolean wrapped = false;
        boolean done = false;
        while (!done) {
            if (tileCounts[index] > 0) {
                tileCounts[index]--;
                done = true;
                result = index;
                continue;
            }
            if (++index >= 42) {
                index = 0;
                wrapped = true;
            }
            if (index >= start && wrapped) {
                result = -1;
                done = true;
            }
        }
        return result;
    }

    /**
     * Adds the tile to the list and writes the grid cell without checking what was there.
     */
    public synchronized void placeTile(int x, int y, int layer, int type) {
        Tile tile = new Tile(type, x, y, layer);
        tileList.addElement(tile);
        tiles[x][y][layer] = tile;
    }

    /**
     * One frame of the state machine. It runs from paint, so its rate follows the repaint loop.
     */
    public void update() {
        if (state == 4) {
            // The game ends when the clock would drop to 1, with a message countdown of 6.
            if (timeLeft > 1 && !shuffling) {
                timeLeft--;
            } else {
                timerTicks = 6;
                state = 5;
            }
            // animFrame cycles 0 to 5; drawCursor uses it to blink.
            animFrame = (animFrame + 1) % 6;
        } else if (state == 2) {
            animFrame = (animFrame + 1) % 6;
            tipIndex = (tipIndex + 1) % 10;
        } else if (state == 7) {
            // Counting down from 6 through -1 keeps the message on screen for eight frames before
            // the level reloads.
            if (timerTicks >= 0) {
                timerTicks--;
            } else {
                loadLevel(level);
            }
        } else if (state == 5) {
            if (timerTicks >= 0) {
                timerTicks--;
            } else {
                stopLoop();
                midlet.showMenu();
            }
        } else if (state == 6) {
            // Level complete: after the message countdown, wait 15 more frames on the background.
            if (timerTicks >= 0) {
                timerTicks--;
            } else {
                state = 8;
                pauseTicks = 15;
            }
        } else if (state == 8) {
            if (pauseTicks >= 0) {
                pauseTicks--;
            } else if (level + 1 >= levelCount) {
                loadLevel(0);
            } else {
                loadLevel(level + 1);
            }
        } else if (state == 1) {
            // Hint flash: actionStep runs 0 to 5, six frames, and the pair is blanked on even
            // steps.
            if (moveResult == 4) {
                actionStep++;
                if (actionStep > 4) {
                    state = 4;
                    clearSelection();
                    moveResult = 0;
                }
            } else if (moveResult == 2) {
                // Match: after steps 0 to 2 the pair leaves both list and grid. The cursor then
                // drops one layer, never below 1.
                actionStep++;
                if (actionStep > 2) {
                    state = 4;
                    tileList.removeElement(tiles[selCol][selRow][selLayer]);
                    tileList.removeElement(tiles[otherCol][otherRow][otherLayer]);
                    tiles[selCol][selRow][selLayer] = null;
                    tiles[otherCol][otherRow][otherLayer] = null;
                    clearSelection();
                    moveResult = 0;
                    cursorLayer = Math.max(1, cursorLayer - 1);
                    // An empty board completes the level.
                    if (tileList.size() == 0) {
                        vibrate();
                        timerTicks = 6;
                        state = 6;
                    } else if (!hasMatch()) {
                        vibrate();
                        int freeTiles = 0;
                        for (int i = 0; i < tileList.size(); i++) {
                            Tile tile = (Tile) tileList.elementAt(i);
                            if (isFree(tile.x, tile.y, tile.layer) && tile.layer == topLayer(tile.x, tile.y)) {
                                freeTiles++;
                            }
                        }
                        if (freeTiles < 2 && tileList.size() != 2) {
                            timerTicks = 6;
                            state = 7;
                            return;
                        }
                        while (!hasMatch()) {
                            shuffle();
                        }
                        return;
                    }
                }
            } else if (moveResult == 3) {
                // Rejected picks show for steps 0 and 1, then the selection clears and play
                // resumes.
                actionStep++;
                if (actionStep > 1) {
                    clearSelection();
                    state = 4;
                    moveResult = 0;
                }
            } else if (moveResult == -1) {
                actionStep++;
                if (actionStep > 1) {
                    clearSelection();
                    state = 4;
                    moveResult = 0;
                }
            }
        }
    }

    /**
     * The first branch gives the 128 by 128 geometry that the images and paint use.
     */
    private void initSizes() {
        if (0 == 0) {
            cvWidth = 128;
            cvHeight = 128;
            textY = 13;
            tileOffset = 3;
            depthOffset = 4;
            tileWidth = 8;
            tileHeight = 12;
            boardX = 11;
            boardY = 1;
            hintSpacing = 10;
        } else {
            cvWidth = 176;
            cvHeight = 208;
            textY = 17;
            tileOffset = 3;
            depthOffset = 4;
            tileWidth = 11;
            tileHeight = 15;
            boardX = 18;
            boardY = 26;
            hintSpacing = 10;
        }
    }

    /**
     * Runs one update before drawing, so the game advances only when the canvas is painted.
     */
    public void paint(Graphics graphics) {
        update();
        // On screens taller than 128 pixels, the scene is moved down by half the extra height, and
        // the bands are blacked out at the end.
        if (getHeight() > 128) {
            graphics.translate(0, (getHeight() - 128) / 2);
        }
        if (state == 4 || state == 1 || state == 2 || state == 8) {
            if (backgroundImage != null) {
                graphics.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
            }
            // State 8 shows only the background while the next level waits.
            if (state == 8) {
                return;
            }
            if (state != 2) {
                for (int hint = 0; hint < hintsLeft; hint++) {
                    graphics.drawImage(helpImage, hint * hintSpacing + 5, 0, Graphics.LEFT | Graphics.TOP);
                }
                graphics.setColor(0xFFFFFF);
                // The bar sits right of four hint icon slots. With width 128 and spacing 10 the
                // frame is 81 wide at x 45 and the fill is 79 * timeLeft / maxTime, so 450 of 900
                // gives 39 pixels.
                graphics.fillRoundRect(4 * hintSpacing + 5, 1, cvWidth - (4 * hintSpacing + 7), 8, 2, 2);
                graphics.setColor(0xFF0000);
                graphics.fillRoundRect(4 * hintSpacing + 5 + 1, 2, (cvWidth - (4 * hintSpacing + 7) - 2) * timeLeft / maxTime, 6, 2, 2);
            } else {
                graphics.setFont(GameUtil.smallFont);
                GameUtil.drawRoundedBox(0, 0, cvWidth, 11, graphics);
                String tip;
                // Values 5 to 9 give the select tip and 0 to 4 the hint tip.
                if (tipIndex > 4) {
                    tip = "Press'5'to select tile";
                } else {
                    tip = "Press'*'to show hint";
                }
                graphics.setColor(0);
                GameUtil.drawText(tip, cvWidth / 2 - GameUtil.textWidth(tip) / 2, 3, graphics, 1);
            }
            graphics.translate(boardX, boardY);
            // Order is layer 1 upward, columns right to left, rows top to bottom, so higher layers
            // and cells further left and lower are painted over earlier ones.
            for (int layer = 1; layer < 5; layer++) {
                for (int col = 9; col >= 0; col--) {
                    for (int row = 0; row < 8; row++) {
                        // A tile is skipped when it has tiles above, to its left and below on the
                        // same layer and is off the board edge, since those would cover it. The
                        // min and max clamps keep neighbour lookups in bounds.
                        if (tiles[col][row][layer] != null && (tiles[col][row][Math.min(4, layer + 1)] == null || layer == 4 || tiles[Math.max(0, col - 1)][row][layer] == null || col == 0 || col == 9 || row == 0 || row == 7 || tiles[col][Math.min(7, row + 1)][layer] == null)) {
                            // Each layer shifts a tile right and up. With 8 by 12 tiles, column 2,
                            // row 3, layer 2 gives x 20+6 = 26 and y 56-8 = 48 before the board
                            // translation.
                            int px = col * (tileWidth + 2) + layer * tileOffset;
                            int py = (row + 1) * (tileHeight + 2) - layer * depthOffset;
                            graphics.drawImage(tileBaseImage, px, py, Graphics.LEFT | Graphics.TOP);
                            drawTile(px + tileOffset, py, tiles[col][row][layer].type, graphics);
                            // Second-pick marks take precedence over the first pick, which takes
                            // precedence over the cursor.
                            if (otherLayer == layer && otherRow == row && otherCol == col) {
                                drawOtherSelection(graphics);
                            } else if (selLayer == layer && selRow == row && selCol == col) {
                                drawSelection(graphics);
                            } else if (cursorLayer == layer && cursorRow == row && cursorCol == col) {
                                drawCursor(graphics);
                            }
                        } else if (cursorLayer == layer && cursorRow == row && cursorCol == col) {
                            drawCursor(graphics);
                        }
                    }
                }
            }
            graphics.translate(-boardX, -boardY);
        } else if (state == 7) {
            drawMessage("No More Moves", graphics);
        } else if (state == 5) {
            drawMessage("Game Over", graphics);
        } else if (state == 6) {
            drawMessage("Next Level", graphics);
        }
        // Clears the translation, then paints black over the bands outside the centred 128-pixel
        // scene.
        if (getHeight() > 128) {
            graphics.translate(-1 * graphics.getTranslateX(), -1 * graphics.getTranslateY());
            graphics.setClip(0, 0, 128, getHeight());
            graphics.setColor(0);
            graphics.fillRect(0, 128 + (getHeight() - 128) / 2, 128, (getHeight() - 128) / 2);
            graphics.fillRect(0, 0, 128, (getHeight() - 128) / 2);
        }
    }

    /**
     * The tile face sits one pixel inside the base image.
     */
    private void drawTile(int x, int y, int type, Graphics graphics) {
        x++;
        y++;
        graphics.drawImage(tileImages[type], x, y, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Centres a box 10 pixels wider than the text in the middle of the 128 by 128 area.
     */
    private void drawMessage(String message, Graphics graphics) {
        GameUtil.drawRoundedBox(cvWidth / 2 - GameUtil.textWidth(message) / 2 - 5, cvHeight / 2 - 3, GameUtil.textWidth(message) + 10, 11, graphics);
        GameUtil.drawText(message, cvWidth / 2 - GameUtil.textWidth(message) / 2, cvHeight / 2, graphics, 1);
    }

    /**
     * Blinks: the tile face is drawn over the cursor image only when animFrame is 3 to 5, three
     * frames out of six.
     */
    private void drawCursor(Graphics graphics) {
        int px = cursorCol * (tileWidth + 2) + cursorLayer * tileOffset;
        int py = (cursorRow + 1) * (tileHeight + 2) - cursorLayer * depthOffset;
        if (tiles[cursorCol][cursorRow][cursorLayer] != null) {
            graphics.drawImage(cursorImage, px, py, Graphics.LEFT | Graphics.TOP);
            int tileX = px + tileOffset;
            if (animFrame > 2) {
                drawTile(tileX, py, tiles[cursorCol][cursorRow][cursorLayer].type, graphics);
            }
        } else {
            graphics.drawImage(emptyCursorImage, px, py, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Draws the first pick by moveResult: 1 outline plus face, 2 explosion, 4 flash on even steps,
     * 3 or -1 a black cell.
     */
    private void drawSelection(Graphics graphics) {
        int px = selCol * (tileWidth + 2) + selLayer * tileOffset;
        int py = (selRow + 1) * (tileHeight + 2) - selLayer * depthOffset;
        if (moveResult == 1) {
            graphics.drawImage(selectImage, px, py, Graphics.LEFT | Graphics.TOP);
            drawTile(px + tileOffset, py, tiles[selCol][selRow][selLayer].type, graphics);
        } else if (moveResult == 2) {
            // The explosion image is clipped to one cell and shifted left by whole cells.
            // actionStep -1, 0 and 1 show the slice two, one and zero cells in.
            int offset = 1 - actionStep;
            graphics.setClip(px, py, tileWidth + tileOffset, tileHeight + depthOffset);
            graphics.drawImage(boomImage, px - offset * (tileWidth + tileOffset), py, Graphics.LEFT | Graphics.TOP);
            graphics.setClip(0, 0, cvWidth, cvHeight);
        } else if (moveResult != 3 && moveResult != -1) {
            if (moveResult == 4 && actionStep % 2 == 0) {
                graphics.setColor(0);
                graphics.fillRect(px + tileOffset, py, tileWidth + 2, tileHeight + 2);
            }
        } else {
            graphics.setColor(0);
            graphics.fillRect(px + tileOffset, py, tileWidth + 2, tileHeight + 2);
        }
    }

    /**
     * Mirrors drawSelection for the second pick. A rejected pick is filled dark red instead of
     * black, and nothing extra is drawn while moveResult is 1.
     */
    private void drawOtherSelection(Graphics graphics) {
        int px = otherCol * (tileWidth + 2) + otherLayer * tileOffset;
        int py = (otherRow + 1) * (tileHeight + 2) - otherLayer * depthOffset;
        if (moveResult == 2) {
            int offset = 1 - actionStep;
            graphics.setClip(px, py, tileWidth + tileOffset, tileHeight + depthOffset);
            graphics.drawImage(boomImage, px - offset * (tileWidth + tileOffset), py, Graphics.LEFT | Graphics.TOP);
            graphics.setClip(0, 0, cvWidth, cvHeight);
        } else if (moveResult == 3) {
            graphics.setColor(80, 50, 50);
            graphics.fillRect(px + tileOffset, py, tileWidth + 2, tileHeight + 2);
        } else if (moveResult == 4 && actionStep % 2 == 0) {
            graphics.setColor(0);
            graphics.fillRect(px + tileOffset, py, tileWidth + 2, tileHeight + 2);
        }
    }

    /**
     * Hands the outcome to update: state 1 with actionStep -1 starts the animation at step 0 on
     * the next frame. Matches and hints beep, and rejected second picks play the theme and
     * vibrate. Exceptions from sound are swallowed so the move still goes ahead.
     */
    public synchronized void resolveMove() {
        try {
            state = 1;
            actionStep = -1;
            if (moveResult == 2 || moveResult == 4) {
                if (midlet.soundOn) {
                    sound.playBeep();
                }
            } else if (moveResult == 3) {
                if (midlet.soundOn) {
                    sound.playTheme();
                }
                vibrate();
            } else if (moveResult == -1) {
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Positions of -1 match no grid cell, so paint stops drawing selection marks. Types are left
     * unchanged.
     */
    private void clearSelection() {
        selCol = -1;
        selRow = -1;
        selLayer = -1;
        otherCol = -1;
        otherRow = -1;
        otherLayer = -1;
    }

    /**
     * Runs the same pair search as hasMatch but flags the first pair found for the hint flash. A
     * tile is playable only if it is free and topmost in its stack.
     */
    public synchronized boolean showHint() {
        for (int i = 0; i < tileList.size(); i++) {
            Tile tile = (Tile) tileList.elementAt(i);
            if (isFree(tile.x, tile.y, tile.layer) && tile.layer == topLayer(tile.x, tile.y)) {
                for (int j = i + 1; j < tileList.size(); j++) {
                    Tile other = (Tile) tileList.elementAt(j);
                    if (isFree(other.x, other.y, other.layer) && other.layer == topLayer(other.x, other.y) && sameKind(tile.type, other.type)) {
                        moveResult = 4;
                        selCol = tile.x;
                        selRow = tile.y;
                        selLayer = tile.layer;
                        otherCol = other.x;
                        otherRow = other.y;
                        otherLayer = other.layer;
                        resolveMove();
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Tries each pair once, since j starts after i, so the cost grows with the square of tileList
     * size.
     */
    public boolean hasMatch() {
        for (int i = 0; i < tileList.size(); i++) {
            Tile tile = (Tile) tileList.elementAt(i);
            if (isFree(tile.x, tile.y, tile.layer) && tile.layer == topLayer(tile.x, tile.y)) {
                for (int j = i + 1; j < tileList.size(); j++) {
                    Tile other = (Tile) tileList.elementAt(j);
                    if (isFree(other.x, other.y, other.layer) && other.layer == topLayer(other.x, other.y) && sameKind(tile.type, other.type)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Types 0 to 33 match only themselves, while any two of 34 to 37 match, as do any two of 38 to
     * 41. Example: 35 and 37 match; 33 and 34 do not.
     */
    private boolean sameKind(int typeA, int typeB) {
        if (typeA < 34 && typeB < 34 && typeA == typeB) {
            return true;
        }
        if (typeA >= 34 && typeA <= 37 && typeB >= 34 && typeB <= 37) {
            return true;
        }
        if (typeA >= 38 && typeA <= 41 && typeB >= 38 && typeB <= 41) {
            return true;
        }
        return false;
    }

    /**
     * Tests the cursor cell against the first pick. The same cell, a tile that is not free or a
     * different kind gives 3. A match gives 2 and adds the level bonus, capped at maxTime: on
     * level 0, 870 + 70 = 940 becomes 900.
     */
    public synchronized void selectSecond() {
        otherCol = cursorCol;
        otherRow = cursorRow;
        otherLayer = cursorLayer;
        if (selCol == otherCol && selRow == otherRow && selLayer == otherLayer) {
            moveResult = 3;
            resolveMove();
        } else if (isFree(otherCol, otherRow, otherLayer)) {
            // The second cell holds a tile here, since isFree is true only for a filled cell.
            selType = tiles[selCol][selRow][selLayer].type;
            otherType = tiles[otherCol][otherRow][otherLayer].type;
            if (!sameKind(selType, otherType)) {
                moveResult = 3;
                resolveMove();
            } else {
                // A first match on the tip screen starts normal play and the clock.
                if (state == 2) {
                    state = 4;
                }
                moveResult = 2;
                timeLeft += timeBonuses[level];
                if (timeLeft >= maxTime) {
                    timeLeft = maxTime;
                }
                resolveMove();
            }
        } else {
            moveResult = 3;
            resolveMove();
        }
    }

    /**
     * Swaps each tile's position with a randomly chosen tile. Only occupied cells are exchanged,
     * so every occupied cell is rewritten and grid and list still agree. When j equals i, the tile
     * stays in place.
     */
    private void shuffle() {
        shuffling = true;
        if (tileList.size() != 2) {
            for (int i = 0; i < tileList.size(); i++) {
                Tile tile = (Tile) tileList.elementAt(i);
                int j = Math.abs(GameUtil.random.nextInt()) % tileList.size();
                Tile other = (Tile) tileList.elementAt(j);
                int oldX = tile.x;
                int oldY = tile.y;
                int oldLayer = tile.layer;
                tile.x = other.x;
                tile.y = other.y;
                tile.layer = other.layer;
                other.x = oldX;
                other.y = oldY;
                other.layer = oldLayer;
                tiles[tile.x][tile.y][tile.layer] = tile;
                tiles[other.x][other.y][other.layer] = other;
                repaint();
            }
        } else {
            // With two tiles left, they are placed side by side at columns 5 and 6 of row 5 on
            // layer 1. Each then has an empty outer neighbour, so both count as free.
            Tile tile = (Tile) tileList.elementAt(0);
            Tile other = (Tile) tileList.elementAt(1);
            tiles[tile.x][tile.y][tile.layer] = null;
            tiles[other.x][other.y][other.layer] = null;
            tile.x = 5;
            tile.y = 5;
            tile.layer = 1;
            other.x = 6;
            other.y = 5;
            other.layer = 1;
            tiles[tile.x][tile.y][tile.layer] = tile;
            tiles[other.x][other.y][other.layer] = other;
            repaint();
        }
        shuffling = false;
    }

    /**
     * Free means the cell holds a tile with an empty left or right neighbour on its layer; columns
     * 0 and 9 are always free. Tiles above are not checked here, so callers add the topLayer test
     * where needed.
     */
    public synchronized boolean isFree(int x, int y, int layer) {
        if (tiles[x][y][layer] == null) {
            return false;
        }
        if (x != 0 && x != 9) {
            if (tiles[x - 1][y][layer] == null) {
                return true;
            }
            if (tiles[x + 1][y][layer] == null) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Takes the cursor cell as first pick. A free tile sets moveResult 1 and waits for the next
     * press. An empty or blocked cell sets -1 and plays the short rejection.
     */
    public synchronized void selectFirst() {
        selRow = cursorRow;
        selCol = cursorCol;
        selLayer = cursorLayer;
        if (cursorLayer > 0) {
            if (isFree(selCol, selRow, selLayer)) {
                selType = tiles[selCol][selRow][selLayer].type;
                moveResult = 1;
            } else {
                moveResult = -1;
            }
        } else {
            moveResult = -1;
        }
        if (moveResult == -1) {
            resolveMove();
        }
    }

    /**
     * Returns the highest layer holding a tile, or 1 for an empty stack, so the cursor falls to
     * the board floor.
     */
    public synchronized int topLayer(int x, int y) {
        for (int layer = 4; layer > 0; layer--) {
            if (tiles[x][y][layer] != null) {
                return layer;
            }
        }
        return 1;
    }

    /**
     * Key codes -6 and -7 pause in any state. Other keys act only during play or on the tip
     * screen, so presses during an animation are ignored.
     */
    public void keyPressed(int keyCode) {
        if (keyCode == -6 || keyCode == -7) {
            midlet.pauseGame();
            return;
        }
        if (state != 4 && state != 2) {
            return;
        }
        if (keyCode == Canvas.KEY_STAR) {
            if (hintsLeft > 0) {
                showHint();
                hintsLeft--;
            }
            return;
        }
        if (keyCode == Canvas.KEY_POUND) {
            return;
        }
        // The first centre press picks a tile and the next one tries it against that tile.
        if (keyCode == Canvas.KEY_NUM5 || keyCode == -5) {
            if (moveResult == 0) {
                selectFirst();
            } else if (moveResult == 1) {
                selectSecond();
            }
            return;
        }
        switch (getGameAction(keyCode)) {
            case Canvas.UP:
                // Movement wraps, so up from row 0 reaches row 7, and the cursor jumps to the top
                // of the new stack.
                cursorRow = (cursorRow - 1 + 8) % 8;
                cursorLayer = topLayer(cursorCol, cursorRow);
                return;
            case Canvas.LEFT:
                cursorCol = (cursorCol - 1 + 10) % 10;
                cursorLayer = topLayer(cursorCol, cursorRow);
                return;
            case Canvas.RIGHT:
                cursorCol = (cursorCol + 1) % 10;
                cursorLayer = topLayer(cursorCol, cursorRow);
                return;
            case Canvas.DOWN:
                cursorRow = (cursorRow + 1) % 8;
                cursorLayer = topLayer(cursorCol, cursorRow);
                return;
            case Canvas.FIRE:
                if (moveResult == 0) {
                    selectFirst();
                    return;
                } else if (moveResult == 1) {
                    selectSecond();
                    return;
                }
                break;
        }
    }

    private void vibrate() {
        if (midlet.vibrationOn) {
            sound.vibrate();
        }
    }

    /**
     * Losing the display pauses the game, except on the game-over screen and the level-complete
     * background.
     */
    protected void hideNotify() {
        if (state == 5 || state == 8) {
            return;
        }
        midlet.pauseGame();
    }

    /**
     * Each call makes a new thread the current one; an older loop stops at its next check.
     */
    synchronized void startLoop() {
        thread = new Thread(this);
        thread.start();
        sound.unmute();
    }

    /**
     * Clearing the field ends run after its current wait, within one frame delay. The sound is
     * stopped too.
     */
    synchronized void pauseLoop() {
        thread = null;
        sound.stopAll();
    }

    synchronized void stopLoop() {
        thread = null;
        sound.stopAll();
    }

    /**
     * Repaints about every 150 ms. serviceRepaints makes paint, and so update, finish before
     * timing the rest of the frame. wait needs this object's monitor, hence the synchronized
     * block.
     */
    public void run() {
        int frameDelay = 150;
        Thread current = Thread.currentThread();
        try {
            while (current == thread) {
                long startTime = System.currentTimeMillis();
                repaint();
                serviceRepaints();
                sound.flashLights();
                System.gc();
                long elapsed = System.currentTimeMillis() - startTime;
                if (elapsed < frameDelay) {
                    synchronized (this) {
                        wait(frameDelay - elapsed);
                    }
                }
            }
        } catch (InterruptedException ignored) {
            return;
        }
    }
}
