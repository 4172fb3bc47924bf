/*
 * Runs a pong match between an AI pad and a human pad on a SpongMap, on its own thread. start()
 * resets scores and launches run(), which each frame calls update() unless paused, counts down
 * timed messages, renders and sleeps to fill about 30 ms. update() moves the ball through
 * map.testSegment, rebuilds the predicted path in hitsPos and hitsDist that updateAI reads, then
 * moves both pads. The message and command fields are shared by keyReleased, the frame loop and
 * render: they pick the overlay drawn and what each soft key does.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;

public class SpongGame
    extends GameCanvas
    implements Runnable {
  SpongMidlet spongMidlet;
  private boolean isRunning;
  private boolean isPaused;
  private boolean showDebug;
  private long lasttick;
  private long deltatick;
  private Random random;
  private Font font;
  static final int FPS = 30;
  int skill;
  SpongMap map;
  /**
   * Frames the dying-ball animation lasts before the point is scored.
   */
  static final int BALL_DIE = 6;
  boolean ballFree;
  float ballX;
  float ballY;
  float ballDX;
  float ballDY;
  float ballSpeed;
  /**
   * Counts down from BALL_DIE while the ball dies; 0 means the ball is alive.
   */
  int ballDie;
  /**
   * Pad that last caught or holds the ball; it gains the point when the ball reaches the other
   * pad's side.
   */
  int ballOwner;
  /**
   * Bounces and AI catches since the last human catch or forced bend; above 10 the next one bends
   * the ball.
   */
  int ballNonHumanHits;
  static final int PLAYER_A = 0; //A
  static final int PLAYER_B = 1; //B
  static final int PLAYER_A_COLOR = 0xffff0000;
  static final int PLAYER_B_COLOR = 0xff0000ff;
  /**
   * Frames a held ball waits before it is served automatically, about 6 s at 30 ms per frame.
   */
  static final int SERVE_TIMER = 200;
  /**
   * Scores below this are shown by drawScore, so each fits one digit frame.
   */
  static final int SCORE_MATCH = 10;
  PlayerPad[] players;
  int serveTimer;
  /**
   * Catches in the current round; drives AI fatigue.
   */
  int catchCounter;
  // AI settings, indexed by skill level
  static float[] aiCfgBallSpeed = {
      3.6f, 4.0f, 4.0f}
  ;
  /**
   * The AI bends the ball on 1 in this many of its catches, e.g. 1 in 16 at skill 0.
   */
  static int[] aiCfgEffect = {
      16, 8, 4}
  ;
  /**
   * Odds, as 1 in n per frame, that the AI acts when dropping or picking a serve spot, wandering
   * or serving.
   */
  static int[] aiCfgSleepy = {
      12, 6, 4}
  ;
  /**
   * Weight of a random perpendicular blended into each predicted segment, scaled by
   * map.skillFuzzy.
   */
  static float[] aiCfgFuzzy = {
      0.08f, 0.08f, 0.03f}
  ;
  /**
   * Base n of the 1 in n chance of reacting to a far prediction; fatigue adds to it.
   */
  static int[] aiCfgReaction = {
      10, 6, 4}
  ;
  static float[] aiCfgDistanceMin = {
      40.0f, 60.0f, 80.0f}
  ;
  static float[] aiCfgDistanceMax = {
      200.0f, 200.0f, 250.0f}
  ;
  /**
   * Largest random addition to the reaction value once fatigue is full.
   */
  static int[] aiCfgFatigue = {
      20, 20, 20}
  ;
  /**
   * Catches needed for fatigue to reach full strength.
   */
  static int[] aiCfgFatigueTime = {
      16, 20, 30}
  ;
  /**
   * Limits of one prediction: at most 8 hits and 640 times SCRMUL of path.
   */
  static final int HITS_MAX = 8;
  static final float HITS_DIST = 640.0f;
  int hitsCount;
  /**
   * Wall positions and segment lengths of the per-frame predicted path; only the first hitsCount
   * entries are valid.
   */
  float[] hitsPos;
  float[] hitsDist;
  /**
   * Most recent bounce, kept for the debug normal drawing.
   */
  private HitInfo lasthit = null;
  static final int MSG_NONE = -1;
  static final int MSG_PAUSED = 0;
  static final int MSG_PLAY = 1;
  static final int MSG_WIN = 2;
  static final int MSG_LOOSE = 3;
  static final int MSG_QUIT = 4;
  static final int MSG_COUNT = 5;
  /**
   * Equal to MSG_COUNT, one past the last message sprite frame, so render draws score digits for
   * it instead of a frame.
   */
  static final int MSG_SCORE = MSG_COUNT;
  /**
   * Frames a timed message stays before run() calls pause(false).
   */
  static final int MSG_TIME = 50;
  static final int CMD_NONE = -1;
  static final int CMD_PLAY = 0;
  static final int CMD_PAUSE = 1;
  static final int CMD_QUIT = 2;
  static final int CMD_MENU = 3;
  static final int CMD_YES = 4;
  static final int CMD_NO = 5;
  static final int CMD_COUNT = 6;
  /**
   * Current overlay; also decides what each soft key does in keyReleased.
   */
  int message;
  int messageTime;
  /**
   * Sprite frames for the left and right soft key labels, or CMD_NONE.
   */
  int command_a;
  int command_b;
  Sprite messageSprite;
  Sprite commandSprite;
  Sprite scoreSprite;
  static final int SND_WALL = 0;
  static final int SND_CATCH = 1;
  static final int SND_SERVE = 2;
  static final int SND_SCORE = 3;
  static final int SND_MAX = 4;
  Player[] sounds;
  Player music;



  public SpongGame(SpongMidlet spongMidlet, int mapIndex) {
    // Passing false to GameCanvas keeps key events coming, so keyReleased is called.
    super(false);
    this.spongMidlet = spongMidlet;
    isRunning = false;
    isPaused = false;
    showDebug = false;
    lasttick = 0;
    deltatick = 0;
    random = new Random();
    font = Font.getFont(Font.FACE_SYSTEM,
                        Font.STYLE_PLAIN, Font.SIZE_SMALL);
    map = new SpongMap(mapIndex);
    // skill indexes every aiCfg table, so cfgSkill must be 0, 1 or 2.
    this.skill = spongMidlet.cfgSkill;
    ballSpeed = aiCfgBallSpeed[skill] * SpongUtil.SCRMUL;
    ballDie = 0;
    players = new PlayerPad[2];
    // Pad A is the AI and pad B the human; markScore treats B reaching SCORE_MATCH as a win.
    players[PLAYER_A] = new PlayerPad(this,
        PlayerPad.BRAIN_AI, PLAYER_A_COLOR);
    players[PLAYER_B] = new PlayerPad(this,
        PlayerPad.BRAIN_HUMAN, PLAYER_B_COLOR);
    hitsPos = new float[HITS_MAX];
    hitsDist = new float[HITS_MAX];
    message = MSG_NONE;
    command_a = CMD_NONE;
    command_b = CMD_NONE;
    messageSprite = SpongUtil.loadSpriteCells(
        "/messages.png", 1, MSG_COUNT);
    commandSprite = SpongUtil.loadSpriteCells(
        "/commands.png", 1, CMD_COUNT);
    scoreSprite = SpongUtil.loadSpriteCells(
        "/digits.png", 11, 1);
    sounds = new Player[SND_MAX];
    // Without sound every entry stays null; files sound1c.wav to sound4c.wav match SND_ indexes 0
    // to 3.
    if (spongMidlet.cfgSound != 0) {
      for (int idx = 0; idx < SND_MAX; idx++) {
        sounds[idx] = SpongUtil.loadSound(
            "sound" + (idx + 1) + "c.wav",
            getClass());
      }
    }

  }


  public void start() {
    // Zeroing both scores first makes startMatch give the first serve to B, as its test is B >= A.
    players[PLAYER_B].score = 0;
    players[PLAYER_A].score = 0;
    startMatch();
    lasttick = System.currentTimeMillis();
    isRunning = true;
    new Thread(this).start();

  }

  public void stop() {
    // run() leaves its loop after the current frame once this is false.
    isRunning = false;
    for (int i = 0; i < SND_MAX; i++) {
      if (sounds[i] != null) {
        sounds[i].close();
      }

    }
    if( music != null ) music.close();
  }

  public void run() {
    int elapsed;
    while (isRunning) {
      if (!isPaused) {
        update();
      }
      // timed messages resume the game when they expire
      if (message != MSG_NONE && messageTime > 0) {
        messageTime--;
        if (messageTime == 0) {
          pause(false);
        }

      }
      render(getGraphics());
      // Sleep fills the frame up to 30 ms; a frame that already took 30 ms or more starts the next
      // one at once.
      elapsed = (int) (System.currentTimeMillis() - lasttick);

      if (elapsed < 30) {
        try {
          Thread.sleep(30 - elapsed);
        }
        catch (InterruptedException e) {
          // An interrupt stops the game, which ends the loop.
          stop();
        }

      }
      lasttick = System.currentTimeMillis();
      // deltatick, shown in debug, is refreshed only on frames whose end time is a multiple of 5
      // ms.
      if (lasttick % 5 == 0) {
        deltatick = elapsed;
      }

    }

  }

  protected void keyReleased(int keyCode) {

    // Keys are ignored before start and after stop.
    if (!isRunning) {
      return;
    }

    // left soft key
    if (keyCode == -6 ||
        keyCode == -21) {

      // Left soft key: pauses during play, confirms the quit question, resumes when paused and
      // restarts after a match.
      if (message == MSG_NONE || message == MSG_PLAY) {
        pause(true);
      }
      else {
        if (message == MSG_QUIT) {
          spongMidlet.menuAction(SpongMidlet.ID_GAMESTOP, 0);
        }
        else if (message == MSG_PAUSED) {
          pause(false);
        }
        else if (message == MSG_WIN ||
                 message == MSG_LOOSE) {

          startMatch();
        }
      }
    }
    // right soft key
    else
        if (keyCode == -7 ||
            keyCode == -22) {
      if (message == MSG_NONE || message == MSG_PLAY || message == MSG_PAUSED) {
        message = MSG_QUIT;
        // The start message's count would otherwise end the question and resume play.
        messageTime = 0;
        command_a = CMD_YES;
        command_b = CMD_NO;
        isPaused = true;
      }
      else {
        // Right soft key in the quit question answers no and resumes play.
        if (message == MSG_QUIT) {
          pause(false);
        }
        else {
          // After a match the right soft key leaves to the menu.
          if (message == MSG_WIN || message == MSG_LOOSE) {
            spongMidlet.menuAction(SpongMidlet.ID_GAMESTOP, 0);
          }

        }

      }

    }
    else if (keyCode == Canvas.KEY_NUM7) {
      // Key 7 hands the ball to the human pad and restarts the round without scoring.
      ballOwner = PLAYER_B;

      startRound();
    }
    else if (keyCode == Canvas.KEY_NUM0) {
      showDebug = !showDebug;
    }

    getGameAction(keyCode);

  }


  void update() {
    // The ball moves first, the prediction is rebuilt from its new state, and only then do the
    // pads read hitsPos and hitsDist.
    if (serveTimer > 0) {
      serveTimer--;
    }
    updateBall();
    hitsCount = predictMove(ballX, ballY, ballDX, ballDY,
                            aiCfgFuzzy[skill] * map.skillFuzzy,
                            hitsPos, hitsDist, -1);
    updatePlayer(PLAYER_A);
    updatePlayer(PLAYER_B);
    // a held ball sticks to its owner's pad
    if (!ballFree) {
      // A held ball sits 0.1 out from its owner's pad along the wall normal and points along it,
      // so a serve launches it straight out.
      Vec2 xy = map.getXY(players[ballOwner].pos);
      Vec2 nor = map.getNor(players[ballOwner].pos);
      ballX = xy.x + nor.x * 0.1f;
      ballY = xy.y + nor.y * 0.1f;
      ballDX = nor.x;
      ballDY = nor.y;
    }

  }

  void pause(boolean isPaused) {
    this.isPaused = isPaused;
    if (isPaused) {
      message = MSG_PAUSED;
      messageTime = 0;
      command_a = CMD_PLAY;
      command_b = CMD_QUIT;
    }
    else {
      message = MSG_NONE;
      messageTime = 0;
      command_a = CMD_PAUSE;
      command_b = CMD_QUIT;
    }

  }

  void startMatch() {
    ballFree = false;
    // The owner comes from the previous match's final scores before they are zeroed: after A wins
    // 10 to 7, A serves.
    if (players[PLAYER_B].score >= players[PLAYER_A].score) {
      ballOwner = PLAYER_B;
    }
    else {
      ballOwner = PLAYER_A;
    }

    for (int i = 0; i < 2; i++) {
      // Each pad starts at the middle of its side's wall range.
      players[i].pos = (map.wallSide[i][0] + map.wallSide[i][1]) / 2.0f;
      players[i].score = 0;
    }

    startRound();
    // pause(false) clears the old overlay first; then the start message shows for MSG_TIME frames.
    pause(false);
    message = MSG_PLAY;
    messageTime = MSG_TIME;

  }

  /**
   * Resets per-round state; the ball stays held by ballOwner until served, and targets of -1 make
   * each pad choose anew.
   */
  void startRound() {
    ballFree = false;
    ballDie = 0;
    ballNonHumanHits = 0;
    serveTimer = SERVE_TIMER;
    catchCounter = 0;
    hitsCount = 0;
    for (int i = 0; i < 2; i++) {
      players[i].target = -1.0f;
    }

  }

  void serveBall() {
    // Serving only frees the ball; update() already points it along the pad normal.
    SpongUtil.playSound(sounds[SND_SERVE], false);
    ballFree = true;

  }

  void markScore() {
    // The owner scores, as the ball died on the other pad's side.
    players[ballOwner].score++;
    if (players[PLAYER_A].score >= SCORE_MATCH ||
        players[PLAYER_B].score >= SCORE_MATCH) {
      // B is the human pad, so B reaching SCORE_MATCH is a win and A reaching it a loss.
      message = players[PLAYER_B].score >= SCORE_MATCH ?
          MSG_WIN :
          MSG_LOOSE;
      command_a = CMD_PLAY;
      command_b = CMD_MENU;
      // The message stays until a key; a count left from the last score would resume play.
      messageTime = 0;
      isPaused = true;
    }
    else {
      // The score shows for MSG_TIME frames while a fresh round starts unpaused.
      message = MSG_SCORE;
      messageTime = MSG_TIME;
      startRound();
    }

  }


  void updateBall() {
    if (!ballFree) {
      return;
    }
    // dying ball animation, then award the point
    if (ballDie > 0) {
      if (--ballDie == 0) {

        markScore();
      }

      return;
    }
    // Casts one step of ballSpeed; null means no wall within this step.
    HitInfo info = map.testSegment(ballX, ballY, ballDX, ballDY, ballSpeed);
    if (info == null) {
      ballX += ballDX * ballSpeed;
      ballY += ballDY * ballSpeed;
      // escaped the map: head back towards the center
      if (!map.testInside(ballX, ballY)) {
        // Map coordinates center on the origin, as render adds ballX to the screen center, so the
        // negated position points inward.
        ballDX = -ballX;
        ballDY = -ballY;
        float len = (float) Math.sqrt(ballDX * ballDX + ballDY * ballDY);

        ballDX /= len;
        ballDY /= len;
      }

      return;
    }
    // Pad index owning this wall position, or -1 for a plain wall.
    int side = map.getSide(info.pos);
    int catcher = -1;
    if (side != -1) {
      // Only the pad whose side was hit can catch, and only within its span.
      if (players[side].testCatchBall(info.pos)) {
        catcher = side;
      }

    }

    if (catcher != -1) {
      ballOwner = catcher;
    }

    // ball reached a side that does not belong to its owner
    if (ballOwner != side && side != -1) {
      SpongUtil.playSound(sounds[SND_SCORE], false);
      ballDie = BALL_DIE;
      return;
    }

    // Otherwise the ball bounces, also off its owner's own side when that pad misses.
    ballDX = info.dx;
    ballDY = info.dy;
    if (catcher != -1) {
      catchCounter++;
      if (players[catcher].brain == PlayerPad.BRAIN_HUMAN) {
        int keyStates = getKeyStates();
        // A human catch with left or right held bends the ball; the sign picks the side.
        if ( (keyStates & GameCanvas.LEFT_PRESSED) != 0){
          ballEffect(-1.0f);
        } else
        if ( (keyStates & GameCanvas.RIGHT_PRESSED) != 0){
          ballEffect(1.0f);
        }
        ballNonHumanHits = 0;
      }
      else {
        ballNonHumanHits++;
        // AI catches bend at random, e.g. 1 in 16 at skill 0, or for sure after more than 10 hits
        // without a human catch.
        if (random.nextInt(aiCfgEffect[skill]) == 0 ||
            ballNonHumanHits > 10) {
          ballEffect( (random.nextInt(2) == 0) ? -1.0f : 1.0f);
          ballNonHumanHits = 0;
        }

      }

    }
    else {
      // Plain wall bounces count too; after more than 10, a slight bend of 0.1 breaks repeating
      // paths.
      ballNonHumanHits++;
      if (ballNonHumanHits > 10) {
        ballEffect( (random.nextInt(2) == 0) ? -0.1f : 0.1f);
        ballNonHumanHits = 0;
      }

    }

    // The bent direction goes back to the map, whose validateDirection may replace it.
    info.dx = ballDX;
    info.dy = ballDY;
    if (map.validateDirection(info)) {
      ballDX = info.dx;
      ballDY = info.dy;
    }

    // Restarts a HITBOGUS step past the hit point along the new direction, off the wall just hit.
    ballX = info.x + ballDX * SpongUtil.HITBOGUS;
    ballY = info.y + ballDY * SpongUtil.HITBOGUS;
    SpongUtil.playSound(sounds[(catcher == -1) ? SND_WALL : SND_CATCH], false);
    lasthit = info;

  }

  void ballEffect(float effect) {
    // bend the direction along its perpendicular
    float deltaDX = ballDY * effect;
    float deltaDY = -ballDX * effect;
    // Half the perpendicular is added, then normalized: ball (0,1) with effect 1 gives (0.5,1),
    // length 1.118, so (0.447,0.894).
    ballDX += deltaDX / 2.0f;
    ballDY += deltaDY / 2.0f;
    float len = (float) Math.sqrt(ballDX * ballDX + ballDY * ballDY);
    ballDX /= len;

    ballDY /= len;

  }


  void updatePlayer(int index) {
    if (players[index].brain == PlayerPad.BRAIN_AI) {
      updateAI(index);
    }
    else {
      updateHuman(index);
    }

  }

  void updateHuman(int index) {
    PlayerPad pad = players[index];
    int keyStates = getKeyStates();
    // The pad's center stays at least half its width inside the wall range.
    if ((keyStates & GameCanvas.LEFT_PRESSED) != 0) {
      pad.pos -= pad.speed;
      if (pad.pos < map.wallSide[index][0] + pad.sizex / 2.0f) {
        pad.pos = map.wallSide[index][0] + pad.sizex / 2.0f;
      }

    }

    if ((keyStates & GameCanvas.RIGHT_PRESSED) != 0) {
      pad.pos += pad.speed;
      if (pad.pos > map.wallSide[index][1] - pad.sizex / 2.0f) {
        pad.pos = map.wallSide[index][1] - pad.sizex / 2.0f;
      }

    }

    // The human serves with fire, or automatically once serveTimer reaches 0.
    if (!ballFree && index == ballOwner) {
      if ((keyStates & GameCanvas.FIRE_PRESSED) != 0 ||
          serveTimer == 0) {
        serveBall();
      }

    }

  }

  void updateAI(int index) {
    PlayerPad pad = players[index];
    // Three cases: this pad holds the ball, the other pad holds it, or the ball is in flight.
    boolean hasBall = !ballFree && index == ballOwner;
    boolean isIncoming = !ballFree && index != ballOwner;
    PredictionInfo info = null;
    if (hasBall) {
      // While the countdown runs, a 1 in aiCfgSleepy chance drops the target so a new serve spot
      // gets picked.
      if (serveTimer > 0) {
        if (random.nextInt(aiCfgSleepy[skill]) == 0) {
          pad.target = -1.0f;
        }

      }

      // Picking a serve spot also waits on 1 in aiCfgSleepy odds per frame, which delays the AI.
      if (pad.target == -1.0f) {
        if (random.nextInt(aiCfgSleepy[skill]) == 0) {
          pad.target = predictServePos(index,
                                       aiCfgFuzzy[skill] *
                                       map.skillFuzzy);
        }

      }

    }
    else if (isIncoming) {
      // The prediction starts from the held ball pointing out of the opponent's pad, so this is
      // where a serve is expected.
      info = predictionGetDirect(index);
    }
    else if (ballDie == 0) {
      // The non-owner waits for a direct hit on its side; the owner looks for the return after the
      // ball visits another pad's side.
      if (index != ballOwner) {
        info = predictionGetDirect(index);
      }
      else {
        info = predictionGetReturn(index);
      }

      // nothing predicted: drift to a random spot around the middle
      if (info == null) {
        if (pad.target < 0.0f) {
          // Odds are 1 in twice aiCfgSleepy; with a wall range 0 to 100, half is 50 and the target
          // falls in (10, 90].
          if (random.nextInt(aiCfgSleepy[skill] * 2) == 0) {
            float half = (map.wallSide[index][1] -
                          map.wallSide[index][0]) / 2.0f;
            pad.target = map.wallSide[index][0] + half;
            float spread = half * 0.8f;
            pad.target += spread - random.nextFloat() * spread * 2.0f;
          }

        }

      }

    }

    if (info != null) {
      boolean inRange = false;
      float minDist = aiCfgDistanceMin[skill] * map.skillDistance;
      float maxDist = aiCfgDistanceMax[skill] * map.skillDistance;
      int reaction = aiCfgReaction[skill];
      int fatigue = aiCfgFatigue[skill];
      // fatigue builds up with the number of catches in this round
      if (catchCounter < aiCfgFatigueTime[skill]) {
        // Integer scaling: at skill 0 with 8 catches, 20 * 8 / 16 = 10, so a reaction of 10 grows
        // by 0 to 9.
        fatigue = fatigue * catchCounter / aiCfgFatigueTime[skill];
      }

      // Random.nextInt needs a positive bound, so zero fatigue, as with no catches yet, adds
      // nothing.
      if (fatigue > 0) {
        reaction += random.nextInt(fatigue);
      }

      // Distances use the same SCRMUL scale of 1.875. At skill 0 the AI always reacts within 75
      // * skillDistance, reacts with chance 1/reaction up to 375 * skillDistance, and never reacts
      // beyond that.
      if (info.dist <= minDist * SpongUtil.SCRMUL) {
        inRange = true;
      }
      else if (info.dist <= maxDist * SpongUtil.SCRMUL) {
        if (random.nextInt(reaction) == 0) {
          inRange = true;
        }

      }

      if (inRange) {
        final float epsilon = 2.0f;
        // Retargets only when the prediction lies outside the pad less 2 units per side, e.g.
        // margin 26.125 for width 56.25.
        float margin = pad.sizex / 2.0f - epsilon;
        if (pad.pos < info.pos - margin ||
            pad.pos > info.pos + margin) {
          pad.target = info.pos;
        }

      }

    }

    if (pad.target >= 0.0f) {
      // Moves one speed step toward the target; once within a step the target is cleared, so the
      // pad never overshoots.
      if (pad.pos >= pad.target + pad.speed) {
        pad.pos -= pad.speed;
        if (pad.pos < map.wallSide[index][0] + pad.sizex / 2.0f) {
          pad.pos = map.wallSide[index][0] + pad.sizex / 2.0f;
        }

      }
      else if (pad.pos <= pad.target - pad.speed) {
        pad.pos += pad.speed;
        if (pad.pos > map.wallSide[index][1] - pad.sizex / 2.0f) {
          pad.pos = map.wallSide[index][1] - pad.sizex / 2.0f;
        }

      }
      else {
        // target reached
        pad.target = -1.0f;
        if (hasBall) {
          // Serving happens only on reaching the target: at once when the timer is out, or below
          // 150 frames at 1 in aiCfgSleepy/2 odds, e.g. 1 in 6 at skill 0.
          if (serveTimer == 0 ||
              (serveTimer < 150 &&
               random.nextInt(aiCfgSleepy[skill] / 2) == 0)) {
            serveBall();
          }

        }

      }

    }

  }


  /**
   * Walks the path hit by hit, writing each hit's wall position and segment length into hitPos and
   * hitDist when not null; both need HITS_MAX slots. Stops at HITS_MAX hits, HITS_DIST times
   * SCRMUL of path, a cast that hits nothing, or, when stopSide is positive, the first hit on that
   * side, and returns the number of hits.
   */
  public int predictMove(float x, float y, float dx, float dy,
                         float fuzzy, float[] hitPos, float[] hitDist,
                         int stopSide) {
    int hitCount = 0;
    float totalDist = 0.0f;
    while (hitCount < HITS_MAX &&
           totalDist < HITS_DIST * SpongUtil.SCRMUL) {
      // random perpendicular used to blur the prediction
      float altDX;
      float altDY;
      if (random.nextInt(2) == 0) {
        altDX = dy;
        altDY = -dx;
      }
      else {
        altDX = -dy;
        altDY = dx;
      }

      // Direction (1,0) at fuzzy 0.08 becomes (0.92, ±0.08), normalized to about (0.996, ±0.087),
      // so each segment drifts randomly.
      float mdx = dx * (1 - fuzzy) + altDX * fuzzy;
      float mdy = dy * (1 - fuzzy) + altDY * fuzzy;
      float mlen = (float) Math.sqrt(mdx * mdx + mdy * mdy);
      HitInfo info = map.testSegment(x, y, mdx / mlen, mdy / mlen,
                                     SpongUtil.RAYSIZE);
      if (info == null) {
        break;
      }

      float segDist = (float) Math.sqrt( (info.x - x) * (info.x - x) +
                                        (info.y - y) * (info.y - y));

      totalDist += segDist;
      if (hitPos != null) {
        hitPos[hitCount] = info.pos;
      }

      if (hitDist != null) {
        hitDist[hitCount] = segDist;
      }

      hitCount++;
      if (stopSide > 0) {
        if (map.getSide(info.pos) == stopSide) {
          return hitCount;
        }

      }

      dx = info.dx;
      dy = info.dy;
      // Later segments start just past each hit along the bounce direction, like the real ball.
      x = info.x + dx * SpongUtil.HITBOGUS;
      y = info.y + dy * SpongUtil.HITBOGUS;

    }

    return hitCount;

  }


  /**
   * Returns the first predicted hit on the side with the path length up to it, e.g. segments 50
   * and 80 with the second there give hit 1, dist 130; null if the path never reaches it.
   */
  PredictionInfo predictionGetDirect(int side) {
    float dist = 0.0f;
    for (int hit = 0; hit < hitsCount; hit++) {
      dist += hitsDist[hit];
      if (map.getSide(hitsPos[hit]) == side) {
        return new PredictionInfo(hit, hitsPos[hit], dist);
      }

    }

    return null;

  }



  PredictionInfo predictionGetReturn(int side) {
    // first hit on own side after the ball has reached another player's side
    float dist = 0.0f;
    int crossed = 0;

    for (int hit = 0; hit < hitsCount; hit++) {
      dist += hitsDist[hit];
      int hitSide = map.getSide(hitsPos[hit]);
      // Any player side other than its own counts as crossed. Walls with side -1 do not.
      if (crossed == 0) {
        if (hitSide != side &&
            hitSide != -1) {
          crossed = 1;
        }

      }
      else if (hitSide == side) {
        // The distance covers the trip over and back.
        return new PredictionInfo(hit, hitsPos[hit], dist);
      }

    }

    return null;

  }


  /**
   * Tries up to 64 random pad positions and returns the first for which predictMove, cast along
   * the wall normal and stopping at the other side, counts any hit; otherwise the current
   * position.
   */
  float predictServePos(int index, float fuzzy) {
    int otherSide = 1 - index;
    for (int i = 0; i < 64; i++) {
      float rnd = random.nextFloat();

      // rnd interpolates between the lowest and highest centered pad positions, so the pad always
      // stays inside its wall.
      float pos = (map.wallSide[index][0] + players[index].sizex / 2.0f) *
          (1.0f - rnd) +
          (map.wallSide[index][1] - players[index].sizex / 2.0f) * rnd;
      Vec2 xy = map.getXY(pos);
      Vec2 nor = map.getNor(pos);
      if (predictMove(xy.x + nor.x * SpongUtil.HITBOGUS, xy.y + nor.y * SpongUtil.HITBOGUS,
                      nor.x, nor.y, fuzzy, null, null, otherSide) > 0) {
        return pos;
      }

    }

    return players[index].pos;

  }


  boolean detectBallLock() {
    // Uses an unblurred prediction into a local array, leaving the shared hitsPos untouched.
    float[] hitPos = new float[HITS_MAX];
    int hitCount = predictMove(ballX, ballY, ballDX, ballDY, 0.0f,
                               hitPos, null, -1);
    // the ball keeps coming back to its first hit position
    if (hitCount > 2) {
      float first = hitPos[0];
      for (int k = 1; k < hitCount; k++) {
        // Within 4 units either side: a first hit at 100 matches later hits strictly between 96
        // and 104.
        if (hitPos[k] - 4.0f < first &&
            first < hitPos[k] + 4.0f) {
          return true;
        }

      }

    }

    return false;

  }


  void render(Graphics graphics) {
    // Clears the screen each frame; the map is centered with y up, so screen y is cy minus map y.
    graphics.setColor(0);
    graphics.fillRect(0, 0, getWidth(), getHeight());
    int cx = getWidth() / 2;
    int cy = getHeight() / 2;
    int width = map.getWidth();
    int height = map.getHeight();
    int left = cx - width / 2;
    int top = cy - height / 2;
    map.drawWalls(cx, cy, graphics);
    for (int p = 0; p < 2; p++) {
      map.drawPlayer(cx, cy, players[p].pos, players[p].sizex, players[p].sizey,
                     players[p].color, graphics);

    }

    drawBall(cx, cy, graphics);
    if (showDebug) {
      drawDebug(cx, cy, graphics);
    }

    if (message == MSG_SCORE) {
      drawScore(cx, cy, graphics);
    }

    // Message constants double as sprite frame numbers.
    if (message != MSG_NONE && message != MSG_SCORE) {
      messageSprite.setFrame(message);
      messageSprite.setPosition(cx - messageSprite.getWidth() / 2,
                                cy - messageSprite.getHeight() / 2);

      messageSprite.paint(graphics);
    }

    if (command_a != CMD_NONE) {
      commandSprite.setFrame(command_a);
      // Soft key labels sit in the bottom corners of the map rectangle, 1 pixel in.
      commandSprite.setPosition(left + 1,
                                top + height - commandSprite.getHeight() - 1);

      commandSprite.paint(graphics);
    }

    if (command_b != CMD_NONE) {
      commandSprite.setFrame(command_b);
      commandSprite.setPosition(left + width - commandSprite.getWidth() - 1,
                                top + height - commandSprite.getHeight() - 1);

      commandSprite.paint(graphics);
    }

    // Nothing drawn shows until the off-screen buffer is flushed here.
    flushGraphics();

  }


  void drawBall(int cx, int cy, Graphics graphics) {
    if (message == MSG_WIN || message == MSG_LOOSE) {
      return;
    }

    // int(11.25) gives 11 pixels; the black disk 3 pixels larger shares its top-left corner, so it
    // shows as a shadow down and right.
    int diameter = (int) (7.5f * 1.5f);

    if (ballDie == 0) {
      int shadow = diameter / 3;
      int x = cx + (int) ballX - diameter / 2;
      int y = cy - (int) ballY - diameter / 2;
      graphics.setColor(0);
      graphics.fillArc(x, y, diameter + shadow, diameter + shadow, 0, 360);
      graphics.setColor(0x00ffffff);
      graphics.fillArc(x, y, diameter, diameter, 0, 360);
    }
    else {
      // growing ball in the owner's color while dying
      int size = diameter + (int) ( (1 << (BALL_DIE - ballDie)) *
                        SpongUtil.SCRMUL);
      // Added size is 2 to the power (6 - ballDie) times SCRMUL, doubling from 1 at ballDie 6 to
      // 32 at ballDie 1.
      int x = cx + (int) ballX - size / 2;
      int y = cy - (int) ballY - size / 2;
      graphics.setColor(0);
      graphics.fillArc(x, y, size, size, 0, 360);
      // The owner's color fills three quarters, leaving a black rim.
      int ownerSize = size * 3 / 4;
      int ox = cx + (int) ballX - ownerSize / 2;
      int oy = cy - (int) ballY - ownerSize / 2;
      graphics.setColor(players[ballOwner].color);
      graphics.fillArc(ox, oy, ownerSize, ownerSize, 0, 360);
    }

  }

  void drawScore(int cx, int cy, Graphics graphics) {
    int width = scoreSprite.getWidth();
    int height = scoreSprite.getHeight();
    // Frames 0 to 9 are digits; B's score sits left of the separator, A's right.
    scoreSprite.setFrame(players[PLAYER_B].score);
    scoreSprite.setPosition(cx - width / 2 - width, cy - height / 2);
    scoreSprite.paint(graphics);
    // separator frame
    scoreSprite.setFrame(10);
    scoreSprite.setPosition(cx - width / 2, cy - height / 2);
    scoreSprite.paint(graphics);
    scoreSprite.setFrame(players[PLAYER_A].score);
    scoreSprite.setPosition(cx + width / 2, cy - height / 2);
    scoreSprite.paint(graphics);

  }

  void drawDebug(int cx, int cy, Graphics graphics) {
    int hitsCount = this.hitsCount;
    // At most 4 segments, the first from the ball and each next from the previous hit.
    if (hitsCount > 4) {
      hitsCount = 4;
    }

    graphics.setColor(0x00404040);
    // predicted ball path
    for (int k = 0; k < hitsCount; k++) {
      Vec2 vec;
      if (k == 0) {
        vec = new Vec2(ballX, ballY);
      }
      else {
        vec = map.getXY(hitsPos[k - 1]);
      }

      Vec2 xy = map.getXY(hitsPos[k]);
      graphics.drawLine(cx + (int) vec.x, cy - (int) vec.y,
                        cx + (int) xy.x, cy - (int) xy.y);
    }

    // normal of the last hit
    if (lasthit != null) {
      int x0 = cx + (int) lasthit.x;
      int y0 = cy - (int) lasthit.y;
      // Orange when corner is 0, yellow otherwise; the normal is drawn 14 pixels long.
      graphics.setColor( (lasthit.corner == 0) ? 0x00ff8000 : 0x00ffff00);

      graphics.drawLine(x0, y0,
                        x0 + (int) (lasthit.nx * 14.0f),
                        y0 - (int) (lasthit.ny * 14.0f));
    }

    graphics.setColor(0x00ffffff);
    // Last sampled frame time in ms.
    graphics.drawString("" + deltatick,
                        0, 0, Graphics.TOP | Graphics.LEFT);

  }


}
