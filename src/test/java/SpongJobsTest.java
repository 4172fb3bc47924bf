/*
 * Drives a freshly started SpongMidlet through Phone, one test per job a player can do: walking
 * the main menu, switching sound, setting skill, opening About, choosing a level, playing, ending
 * a match, using the soft keys, the 7 and 0 keys, and exiting. Keys are handled on the emulator's
 * thread, so each test waits on the state it expects instead of asserting at once. Where timing
 * would decide the outcome, a test sets ball, pad and score fields on the live SpongGame and calls
 * updateBall or markScore itself.
 */
import static javax.microedition.lcdui.Canvas.DOWN;
import static javax.microedition.lcdui.Canvas.FIRE;
import static javax.microedition.lcdui.Canvas.LEFT;
import static javax.microedition.lcdui.Canvas.RIGHT;
import static javax.microedition.lcdui.Canvas.UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test for each job, driven through the keys of the running MIDlet. */
public class SpongJobsTest {
  /**
   * A new Phone for every test, so each one starts from a freshly launched main menu.
   */
  Phone phone;

  @Before
  public void boot() {
    phone = new Phone();
  }

  @After
  public void shutdown() {
    // destroyApp is skipped when the bridge has no context left for the MIDlet, as after the Exit
    // test.
    if (MIDletBridge.getMIDletContext(phone.midlet) != null) {
      phone.midlet.destroyApp(true);
    }
  }

  /**
   * Polls every 10 ms and fails the test after 5 seconds, as Phone.waitFor does.
   */
  void waitFor(String what, java.util.function.BooleanSupplier c) {
    Phone.waitFor(what, c);
  }

  boolean paused(SpongGame g) {
    return (Boolean) Phone.field(g, "isPaused");
  }

  @Test
  public void startShowsMainMenuAndFocusSkipsTheBackground() {
    assertEquals(SpongMidlet.ID_PLAY, phone.focus());
    // Six items but only five focus stops (Play, Sound, skill, About, Exit), so one item is never
    // focused.
    assertEquals(6, phone.menu().items.size());
    // UP at the top stays on Play, so the DOWN after it lands on Sound.
    phone.action(UP, DOWN);
    waitFor("Sound", () -> phone.focus() == SpongMidlet.ID_SOUND);
    // Three DOWNs from Sound pass the skill item and About to reach Exit.
    phone.action(DOWN, DOWN, DOWN);
    waitFor("Exit", () -> phone.focus() == SpongMidlet.ID_EXIT);
    // DOWN at the bottom stays on Exit, so the UP after it lands on About, the item just above.
    phone.action(DOWN, UP);
    waitFor("About", () -> phone.focus() == SpongMidlet.ID_ABOUT);
  }

  @Test
  public void soundSwitchesMusicAndEffects() {
    // The Player is held once so every check below looks at the same object while sound goes off
    // and on.
    final Player music = phone.midlet.music;
    assertNotNull(music);
    waitFor("music on", () -> music.getState() == Player.STARTED);
    // DOWN focuses Sound; FIRE on it toggles cfgSound and stops the music.
    phone.action(DOWN, FIRE);
    waitFor("sound off", () -> phone.midlet.cfgSound == 0);
    waitFor("music stopped", () -> music.getState() != Player.STARTED);
    phone.action(FIRE);
    waitFor("music on again", () -> music.getState() == Player.STARTED);
    assertEquals(1, phone.midlet.cfgSound);
    // A third FIRE switches sound off again and UP returns to Play, so the game below starts with
    // cfgSound 0.
    phone.action(FIRE, UP);
    waitFor("Play", () -> phone.midlet.cfgSound == 0 && phone.focus() == SpongMidlet.ID_PLAY);
    SpongGame game = phone.startGame();
    // With sound off the game creates no effect players, unlike the default case in
    // levelButtonStartsTheGameOnThatLevel.
    for (int i = 0; i < SpongGame.SND_MAX; i++) {
      assertNull(game.sounds[i]);
    }
  }

  @Test
  public void skillStaysInRangeAndSetsBallSpeed() {
    // DOWN DOWN focuses the skill item, two below Play.
    phone.action(DOWN, DOWN, RIGHT, RIGHT);
    waitFor("skill 2", () -> phone.midlet.cfgSkill == 2);
    // Three LEFTs from 2 would reach -1, so ending at 0 shows LEFT stops at the lowest value.
    phone.action(LEFT, LEFT, LEFT, UP, UP);
    waitFor("skill 0", () -> phone.midlet.cfgSkill == 0 && phone.focus() == SpongMidlet.ID_PLAY);
    // The skill item's own value agrees with cfgSkill.
    assertEquals(0, phone.menu().getItem(phone.menu().selection + 2).value);
    SpongGame game = phone.startGame();
    // Skill 0 gives a ball speed of aiCfgBallSpeed[0] times 1.875.
    assertEquals(SpongGame.aiCfgBallSpeed[0] * 1.875f, game.ballSpeed, 1e-5f);
  }

  @Test
  public void aboutOpensAndBackReturns() {
    // Three DOWNs from Play focus About; FIRE opens its page, focused on the button back to the
    // main menu.
    phone.action(DOWN, DOWN, DOWN, FIRE);
    waitFor("about page", () -> phone.page() == SpongMidlet.ID_ABOUTMENU
        && phone.focus() == SpongMidlet.ID_MAIN);
    phone.action(FIRE);
    // Coming back focuses Play, not About where the main menu was left.
    waitFor("main menu", () -> phone.page() == SpongMidlet.ID_MAINMENU
        && phone.focus() == SpongMidlet.ID_PLAY);
  }

  @Test
  public void levelSelectCentresTheChosenShot() {
    phone.openLevels();
    // Four RIGHTs clamp at level 3, the last of four, and the LEFT brings it to 2.
    phone.action(RIGHT, RIGHT, RIGHT, RIGHT, LEFT);
    waitFor("level 2", () -> phone.midlet.cfgLevel == 2);
    SpongMenu menu = phone.menu();
    for (int i = 0; i < SpongMidlet.LEVELS; i++) {
      SpongMenuItem shot = menu.getItem(1 + i);
      // Items 1 to LEVELS are the level shots; each target x centres the chosen one and sets the
      // rest a shot width apart, so with level 2 chosen shot 0 sits two widths left of centre and
      // shot 3 one width right.
      assertEquals((menu.w - shot.w) / 2 + (i - 2) * shot.w, shot.tx);
    }
    final SpongMenuItem chosen = menu.getItem(3);
    // x slides toward tx over frames, so the chosen shot is waited for.
    waitFor("shot in place", () -> chosen.x == chosen.tx);
    // A shot sliding in, past its own width but inside the page, is painted.
    SpongMenuItem shot = new SpongMenuItem();
    shot.createSprite(0, "/level1s.png", 0, 0);
    shot.setPos(shot.w + 8, 0);
    Image page = Image.createImage(menu.w, menu.h);
    shot.paint(0, 0, page.getGraphics());
    int[] pixel = new int[1];
    // Samples 2 pixels inside the shot's left edge; a new mutable image starts white, so any other
    // colour shows the shot was drawn.
    page.getRGB(pixel, 0, 1, shot.w + 10, 10, 1, 1);
    assertNotEquals(0xffffff, pixel[0] & 0xffffff);
    // DOWN leaves the level button; FIRE on the item below returns to the main menu.
    phone.action(DOWN, FIRE);
    waitFor("main menu", () -> phone.page() == SpongMidlet.ID_MAINMENU);
  }

  @Test
  public void levelButtonStartsTheGameOnThatLevel() {
    // Held before leaving the menu so its isRunning flag can be read after the game replaces it.
    SpongMenu menu = phone.menu();
    phone.openLevels();
    phone.action(RIGHT);
    waitFor("level 1", () -> phone.midlet.cfgLevel == 1);
    final SpongGame game = phone.fireLevel();
    // The map built is level 1's: four fewer nodes than rows of level_walls[1].
    assertEquals(SpongMap.level_walls[1].length - 4, game.map.wallNodesCount);
    // Starting the game ends the menu's loop.
    assertFalse((Boolean) Phone.field(menu, "isRunning"));
    // Sound is on by default, so every effect slot holds a player.
    for (int i = 0; i < SpongGame.SND_MAX; i++) {
      assertNotNull(game.sounds[i]);
    }
    // The game thread counts the start message down.
    waitFor("game thread", () -> game.messageTime < SpongGame.MSG_TIME - 2);
  }

  @Test
  public void playServesBouncesCatchesAndScores() {
    final SpongGame game = phone.startGame();
    // B holds the ball at the start, and FIRE serves it.
    assertEquals(SpongGame.PLAYER_B, game.ballOwner);
    phone.action(FIRE);
    waitFor("serve", () -> game.ballFree);
    phone.key(Phone.SOFT_LEFT);
    waitFor("pause", () -> paused(game));
    // Paused within a few frames of the serve, before the ball reaches a pad; the steps below are
    // the game's own, taken one at a time.
    assertEquals(SpongGame.PLAYER_B, game.ballOwner);
    // From the centre, straight at the middle of side A, where A's pad stands.
    SpongMap map = game.map;
    float mid = (map.wallSide[0][0] + map.wallSide[0][1]) / 2;
    aim(game, mid);
    // A's pad stands on the hit point, so the ball is caught, not scored.
    game.players[SpongGame.PLAYER_A].pos = mid;
    // Each updateBall is one game step; 100 only bounds the loop, so a miss fails at the assertion
    // after it.
    for (int i = 0; i < 100 && game.ballOwner != SpongGame.PLAYER_A; i++) {
      game.updateBall();
    }
    assertEquals(SpongGame.PLAYER_A, game.ballOwner);
    Vec2 nor = map.getNor(mid);
    // The normal points into the field, so a positive dot product means the ball now moves away
    // from side A.
    assertTrue(game.ballDX * nor.x + game.ballDY * nor.y > 0);
    // Now at side B, with B's pad away from the hit point: the point goes to A.
    mid = (map.wallSide[1][0] + map.wallSide[1][1]) / 2;
    aim(game, mid);
    // wallSide[1][1] is the end of side B and not part of it, so one less puts B's pad at the far
    // end of side B, away from the middle.
    game.players[SpongGame.PLAYER_B].pos = map.wallSide[1][1] - 1;
    for (int i = 0; i < 100 && game.message != SpongGame.MSG_SCORE; i++) {
      game.updateBall();
    }
    assertEquals(SpongGame.MSG_SCORE, game.message);
    assertEquals(1, game.players[SpongGame.PLAYER_A].score);
    assertEquals(0, game.players[SpongGame.PLAYER_B].score);
    // A point stops the ball until the next serve.
    assertFalse(game.ballFree);
    // MicroEmulator closes an effect on the sound thread when it ends, and its player list is not
    // synchronized: let the effects end before shutdown closes them too.
    Phone.sleep(300);
  }

  /**
   * Sets the ball at the origin and its direction to the unit vector toward the wall point at pos,
   * e.g. a point at (30, 40) gives (0.6, 0.8).
   */
  void aim(SpongGame game, float pos) {
    Vec2 xy = game.map.getXY(pos);
    float len = (float) Math.sqrt(xy.x * xy.x + xy.y * xy.y);
    game.ballX = 0;
    game.ballY = 0;
    game.ballDX = xy.x / len;
    game.ballDY = xy.y / len;
  }

  @Test
  public void matchEndReplaysOrReturnsToMenu() {
    final SpongGame game = phone.startGame();
    // B is one short of SCORE_MATCH and owns the ball, so markScore gives B the match and shows
    // MSG_WIN.
    game.players[SpongGame.PLAYER_B].score = SpongGame.SCORE_MATCH - 1;
    game.ballOwner = SpongGame.PLAYER_B;
    game.markScore();
    assertEquals(SpongGame.MSG_WIN, game.message);
    // SOFT_LEFT on the end message replays: both scores return to 0.
    phone.key(Phone.SOFT_LEFT);
    waitFor("replay", () -> game.message == SpongGame.MSG_PLAY);
    assertEquals(0, game.players[SpongGame.PLAYER_A].score);
    assertEquals(0, game.players[SpongGame.PLAYER_B].score);
    game.players[SpongGame.PLAYER_A].score = SpongGame.SCORE_MATCH - 1;
    game.ballOwner = SpongGame.PLAYER_A;
    game.markScore();
    assertEquals(SpongGame.MSG_LOOSE, game.message);
    // After A wins, SOFT_RIGHT leaves for the main menu.
    phone.key(Phone.SOFT_RIGHT);
    waitFor("main menu", () -> phone.page() == SpongMidlet.ID_MAINMENU);
  }

  @Test
  public void softKeysPauseAndQuit() throws Exception {
    final SpongGame game = phone.startGame();
    // The phone pausing and resuming the MIDlet leaves the game as it was.
    MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
    MIDletBridge.getMIDletAccess(phone.midlet).startApp();
    assertSame(game, phone.game());
    // While a game runs the MIDlet holds no menu, and resuming does not rebuild one.
    assertNull(Phone.field(phone.midlet, "spongMenu"));
    // SOFT_LEFT toggles pause; SOFT_RIGHT asks to quit and pauses the game.
    phone.key(Phone.SOFT_LEFT);
    waitFor("paused", () -> game.message == SpongGame.MSG_PAUSED && paused(game));
    phone.key(Phone.SOFT_LEFT);
    waitFor("resumed", () -> game.message == SpongGame.MSG_NONE && !paused(game));
    phone.key(Phone.SOFT_RIGHT);
    waitFor("quit asked", () -> game.message == SpongGame.MSG_QUIT && paused(game));
    // YES is the left command, so below a second SOFT_RIGHT answers no and SOFT_LEFT confirms.
    assertEquals(SpongGame.CMD_YES, game.command_a);
    phone.key(Phone.SOFT_RIGHT);
    waitFor("no", () -> game.message == SpongGame.MSG_NONE && !paused(game));
    phone.key(Phone.SOFT_RIGHT);
    waitFor("quit asked again", () -> game.message == SpongGame.MSG_QUIT);
    phone.key(Phone.SOFT_LEFT);
    waitFor("main menu", () -> phone.page() == SpongMidlet.ID_MAINMENU);
    // Quitting ends the game loop.
    assertFalse((Boolean) Phone.field(game, "isRunning"));
  }

  @Test
  public void sevenRestartsTheRoundAndZeroSwitchesDebug() {
    final SpongGame game = phone.startGame();
    phone.action(FIRE);
    waitFor("serve", () -> game.ballFree);
    // B served, so setting the owner to A shows that 7 gives the ball back to B.
    game.ballOwner = SpongGame.PLAYER_A;
    phone.key(Canvas.KEY_NUM7);
    waitFor("round restart", () -> !game.ballFree);
    assertEquals(SpongGame.PLAYER_B, game.ballOwner);
    // 7 reloads serveTimer; the margin of 30 allows for frames counted down before the check.
    assertTrue(game.serveTimer > SpongGame.SERVE_TIMER - 30);
    phone.key(Canvas.KEY_NUM0);
    waitFor("debug on", () -> (Boolean) Phone.field(game, "showDebug"));
    // The overlay is drawn without stopping the game thread.
    final int held = game.serveTimer;
    // serveTimer keeps falling while the overlay shows, so frames still run.
    waitFor("frames with overlay", () -> game.serveTimer < held - 3);
    phone.key(Canvas.KEY_NUM0);
    waitFor("debug off", () -> !(Boolean) Phone.field(game, "showDebug"));
  }

  @Test
  public void exitDestroysTheMidlet() {
    SpongMenu menu = phone.menu();
    // Four DOWNs from Play focus Exit.
    phone.action(DOWN, DOWN, DOWN, DOWN, FIRE);
    // Exit is complete once spongMenu is null; then the menu loop, game reference and music are
    // checked.
    waitFor("destroyed", () -> Phone.field(phone.midlet, "spongMenu") == null);
    assertFalse((Boolean) Phone.field(menu, "isRunning"));
    assertNull(Phone.field(phone.midlet, "spongGame"));
    assertEquals(Player.CLOSED, phone.midlet.music.getState());
  }
}
