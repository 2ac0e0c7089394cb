/* A tile on the board: its kind (0 to 41) and where it lies. */
class Tile {

  public int type;
  public int x;
  public int y;
  public int layer;

  public Tile(int type, int x, int y, int layer) {
    this.type = type;
    this.x = x;
    this.y = y;
    this.layer = layer;
  }
}
