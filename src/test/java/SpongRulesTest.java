/*
 * Checks the rules the job tests rest on by calling SpongMap, SpongGame and SpongMenuItem directly
 * rather than through keys. One Phone is booted for the whole class; the shared map is built from
 * level index 2, and corner is its node 1, where the right wall turns into the top one, with y
 * growing upward. Geometry tests fire unit rays such as (0.6, 0.8) from set offsets to that
 * corner, so hit points and distances come out whole. Game tests build fresh SpongGame objects
 * with sound off and set their fields by hand.
 */
import static javax.microedition.lcdui.Canvas.FIRE;
import static javax.microedition.lcdui.Canvas.LEFT;
import static javax.microedition.lcdui.Canvas.RIGHT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on: wall geometry, the AI's prediction, menu values and scoring. */
public class SpongRulesTest {
  /**
   * Tolerance for float comparisons.
   */
  static final float E = 1e-3f;
  static Phone phone;
  /** Level 3 (platformS): wall 0 runs up the right side to node 1, wall 1 left along the top. */
  static SpongMap map;
  static WallNode corner;

  @BeforeClass
  public static void boot() {
    // Images load only inside the emulator.
    phone = new Phone();
    map = new SpongMap(2);
    corner = map.wallNodes[1];
  }

  @AfterClass
  public static void shutdown() {
    phone.midlet.destroyApp(true);
  }

  @Test
  public void wallBounceReflectsAndIgnoresOutgoingRays() {
    // The ray climbs 20 in 25 units (0.8 x 25) and meets the top at corner.x - 8 (-23 + 0.6 x 25),
    // 8 along wall 1 from its start node; the bounce flips dy only.
    HitInfo hi = map.testSegment(corner.x - 23, corner.y - 20, 0.6f, 0.8f, 100);
    assertEquals(1, hi.wall);
    // 0 marks a hit inside a segment; -1 and 1 below mark the start and end node.
    assertEquals(0, hi.corner);
    assertEquals(corner.y, hi.y, E);
    assertEquals(corner.pos + 8, hi.pos, E);
    assertEquals(0.6f, hi.dx, E);
    assertEquals(-0.8f, hi.dy, E);
    // A ray crossing the wall from outside is moving along the normal: no bounce.
    assertNull(map.testSegment(corner.x - 23, corner.y + 10, 0, -1, 20));
  }

  @Test
  public void cornerHitsUseTheNodeBisector() {
    // -sqrt(0.5) is each component of the bisector between the flat normals (-1, 0) of wall 0 and
    // (0, -1) of wall 1.
    float b = (float) -Math.sqrt(0.5);
    // Rising 1 left of the corner meets wall 1 next to its start node; (0, 1) - 2(0 + b)(b, b)
    // reflects to (-1, 0).
    HitInfo start = map.testWall(1, corner.x - 1, corner.y - 10, 0, 1, 20);
    assertEquals(-1, start.corner);
    assertEquals(b, start.nx, E);
    assertEquals(b, start.ny, E);
    assertEquals(-1, start.dx, E);
    assertEquals(0, start.dy, E);
    // Moving right 1 below the corner meets wall 0 next to its end node, and the same bisector
    // turns (1, 0) into (0, -1).
    HitInfo end = map.testWall(0, corner.x - 10, corner.y - 1, 1, 0, 20);
    assertEquals(1, end.corner);
    assertEquals(0, end.dx, E);
    assertEquals(-1, end.dy, E);
    // 1 along wall 1 still gets the bisector, while 10 along gets the flat normal.
    assertEquals(b, map.getNor(corner.pos + 1).x, E);
    Vec2 flat = map.getNor(corner.pos + 10);
    assertEquals(0, flat.x, E);
    assertEquals(-1, flat.y, E);
    // Positions on wall 1 run leftward from the corner, so 10 along lies at corner.x - 10.
    assertEquals(corner.x - 10, map.getXY(corner.pos + 10).x, E);
    // The last segment closes back to node 0; its middle has the flat normal too.
    WallNode last = map.wallNodes[map.wallNodesCount - 1];
    Vec2 closing = map.getNor(last.pos + last.size / 2);
    assertEquals(last.nx, closing.x, E);
    assertEquals(last.ny, closing.y, E);
  }

  @Test
  public void insideTest() {
    // Points 5 below and 5 above the top wall fall on either side of it; x 200 is past the map.
    assertTrue(map.testInside(0, 0));
    assertTrue(map.testInside(corner.x - 23, corner.y - 5));
    assertFalse(map.testInside(corner.x - 23, corner.y + 5));
    assertFalse(map.testInside(200, 0));
  }

  @Test
  public void sidesAreHalfOpenAndPositionsWrap() {
    // Each side's start position belongs to it and its end does not; getSide gives -1 off both
    // sides.
    float[][] s = map.wallSide;
    assertEquals(0, map.getSide(s[0][0]));
    assertEquals(-1, map.getSide(s[0][1]));
    assertEquals(1, map.getSide(s[1][0]));
    assertEquals(1, map.getSide(s[1][1] - 0.01f));
    assertEquals(-1, map.getSide(s[1][1]));
    // clampPos wraps by wallSize, the full perimeter: wallSize + 5 gives 5 and -5 gives wallSize -
    // 5.
    assertEquals(5, map.clampPos(map.wallSize + 5), E);
    assertEquals(map.wallSize - 5, map.clampPos(-5), E);
    assertEquals(5, map.clampPos(5), E);
  }

  @Test
  public void levelsMarkTheirSidesAndScaleToTheBackground() {
    // node count, then the node indices where side A and side B start and end
    int[][] expected = {{42, 0, 19, 19, 42}, {55, 0, 22, 32, 55}, {20, 0, 7, 10, 17}, {12, 0, 6, 6, 12}};
    for (int level = 0; level < SpongMidlet.LEVELS; level++) {
      SpongMap m = new SpongMap(level);
      int[] e = expected[level];
      assertEquals(e[0], m.wallNodesCount);
      for (int k = 0; k < 4; k++) {
        // An index equal to the node count means the side runs to wallSize, the end of the closing
        // segment.
        float pos = e[k + 1] < e[0] ? m.wallNodes[e[k + 1]].pos : m.wallSize;
        assertEquals("level " + level + " bound " + k, pos, m.wallSide[k / 2][k % 2], E);
      }
      float[] first = SpongMap.level_walls[level][1];
      // Table coordinates are centred on (120, 150) in a 240 by 300 frame and flipped in y, then
      // scaled to the background, e.g. table x 180 on a 480-wide background gives 120.
      assertEquals((first[0] - 120) * m.getWidth() / 240, m.wallNodes[0].x, E);
      assertEquals((150 - first[1]) * m.getHeight() / 300, m.wallNodes[0].y, E);
    }
  }

  SpongGame game() {
    // Sound off, so the game built here opens no effect players.
    phone.midlet.cfgSound = 0;
    return new SpongGame(phone.midlet, 2);
  }

  @Test
  public void predictMoveFollowsBouncesAndStopsAtTheSide() {
    SpongGame game = game();
    float[] pos = new float[SpongGame.HITS_MAX];
    float[] dist = new float[SpongGame.HITS_MAX];
    // Fills pos and dist with each predicted wall hit and returns their count; with -1 no side
    // stops the walk.
    int all = game.predictMove(corner.x - 23, corner.y - 20, 0.6f, 0.8f, 0, pos, dist, -1);
    assertEquals(corner.pos + 8, pos[0], E);
    // The first hit is the bounce from wallBounceReflectsAndIgnoresOutgoingRays, 25 along the ray.
    assertEquals(25, dist[0], E);
    float total = 0;
    for (int k = 0; k < all; k++) {
      total += dist[k];
    }
    // Without a stop side the walk ends at HITS_MAX hits or once the distance reaches HITS_DIST
    // times 1.875.
    assertTrue(all == SpongGame.HITS_MAX || total >= SpongGame.HITS_DIST * 1.875f);
    // With side 1 the walk stops at the first hit on side B, its last entry.
    int toB = game.predictMove(corner.x - 23, corner.y - 20, 0.6f, 0.8f, 0, pos, dist, 1);
    assertTrue(toB < all);
    assertEquals(1, map.getSide(pos[toB - 1]));
    for (int k = 0; k < toB - 1; k++) {
      assertNotEquals(1, map.getSide(pos[k]));
    }
  }

  @Test
  public void predictionPicksDirectAndReturnHits() {
    SpongGame game = game();
    float[][] s = map.wallSide;
    float a = (s[0][0] + s[0][1]) / 2;
    float b = (s[1][0] + s[1][1]) / 2;
    // a and b lie mid-side on A and B; wall lies just past the end of A, on neither side.
    float wall = s[0][1] + 1;
    game.hitsPos = new float[] {a, wall, b, a};
    game.hitsDist = new float[] {10, 20, 30, 40};
    game.hitsCount = 4;
    // Legs of 10, 20, 30, 40: the first hit on A is hit 0 at 10, and on B hit 2 at 10 + 20 + 30 =
    // 60.
    assertPrediction(0, 10, game.predictionGetDirect(0));
    assertPrediction(2, 60, game.predictionGetDirect(1));
    // A wall hit is no crossing: the return to A comes after the hit on B.
    assertPrediction(3, 100, game.predictionGetReturn(0));
    // Hit 2 on B already follows the hit on A, so return and direct agree.
    assertPrediction(2, 60, game.predictionGetReturn(1));
    // With only two hits, A is never reached again and B never at all.
    game.hitsCount = 2;
    assertNull(game.predictionGetReturn(0));
    assertNull(game.predictionGetDirect(1));
  }

  void assertPrediction(int hit, float dist, PredictionInfo info) {
    assertEquals(hit, info.hit);
    assertEquals(dist, info.dist, E);
  }

  @Test
  public void menuValuesClampOnLeftRightAndWrapOnFire() {
    SpongMenuItem it = new SpongMenuItem();
    // Values run 0 to 2; action reports whether the value changed, clamping on LEFT and RIGHT.
    it.valuecount = 3;
    assertFalse(it.action(LEFT));
    assertTrue(it.action(RIGHT));
    assertTrue(it.action(RIGHT));
    assertFalse(it.action(RIGHT));
    assertEquals(2, it.value);
    assertTrue(it.action(FIRE));
    assertEquals(0, it.value);
  }

  @Test
  public void markScoreEndsTheMatchAtTen() {
    SpongGame game = game();
    PlayerPad a = game.players[SpongGame.PLAYER_A];
    game.ballOwner = SpongGame.PLAYER_A;
    game.ballFree = true;
    // A needs two more points, taken in a row.
    a.score = SpongGame.SCORE_MATCH - 2;
    // The first point shows MSG_SCORE, reloads the serve timer and stops the ball without pausing.
    game.markScore();
    assertEquals(SpongGame.MSG_SCORE, game.message);
    assertEquals(SpongGame.SERVE_TIMER, game.serveTimer);
    assertFalse(game.ballFree);
    assertFalse((Boolean) Phone.field(game, "isPaused"));
    // The match point comes while the score message is still counting down.
    game.markScore();
    // Reaching SCORE_MATCH cuts the score message short, shows A's win as MSG_LOOSE with Play and
    // Menu as the two commands, and pauses.
    assertEquals(SpongGame.SCORE_MATCH, a.score);
    assertEquals(0, game.messageTime);
    assertEquals(SpongGame.MSG_LOOSE, game.message);
    assertEquals(SpongGame.CMD_PLAY, game.command_a);
    assertEquals(SpongGame.CMD_MENU, game.command_b);
    assertTrue((Boolean) Phone.field(game, "isPaused"));
  }
}
