/**
 * A 2D point or direction, such as a wall position from SpongMap.getXY or a normal from getNor.
 */
class Vec2 {
  public float x;
  public float y;

  public Vec2(float x, float y) {
    this.x = x;
    this.y = y;
  }
}
