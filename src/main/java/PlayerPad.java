/**
 * Holds one pad's size, speed, position along its wall, movement target (-1 for none), score and
 * color; SpongGame moves it and asks it whether a hit position counts as a catch.
 */
class PlayerPad {
  SpongGame game;
  static final int BRAIN_AI = 0;
  static final int BRAIN_HUMAN = 1;
  public int brain;
  public float sizex;
  public float sizey;
  public float pos;
  public float target;
  public float speed;
  public int score;
  public int color;


  public PlayerPad(SpongGame game, int brain, int color) {
    this.brain = brain;
    // base sizes scaled by 0.75
    this.sizex = 75.0f * 0.75f;
    this.sizey = 15.0f * 0.75f;
    this.speed = 10.0f * 0.75f;
    this.color = color;
    this.pos = 0.0f;
    this.target = -1.0f;
    this.score = 0;

  }

  /**
   * Inclusive span of sizex centered on pos; with pos 100 and width 56.25 it catches 71.875 to
   * 128.125.
   */
  public boolean testCatchBall(float x) {

    return (pos - sizex/2.0f <= x) && (x <= pos + sizex/2.0f);    
  }


}
