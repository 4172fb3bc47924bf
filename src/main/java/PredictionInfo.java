/**
 * Predicted hit on a side: hit index, wall position, accumulated path distance.
 */
class PredictionInfo {
  public int hit;
  public float pos;
  public float dist;


  public PredictionInfo(int hit, float pos, float dist) {
    this.hit = hit;
    this.pos = pos;
    this.dist = dist;

  }


}
