/**
 * Hit of a path on a map wall: position, point, normal, outgoing direction.
 */
class HitInfo {
  float pos;
  float x; float y;
  float nx; float ny;
  float dx; float dy;
  int wall;
  int corner;

}
