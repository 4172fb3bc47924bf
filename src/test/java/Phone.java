import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs SpongMidlet in MicroEmulator's headless runner inside the test JVM and presses its keys as
 * the phone does. Key events are delivered on the emulator's own thread, so callers wait for the
 * state they expect.
 */
class Phone {
  static final int SOFT_LEFT = -6;
  static final int SOFT_RIGHT = -7;

  final SpongMidlet midlet;
  final DisplayAccess display;

  /** Starts a new SpongMidlet and returns once its main menu takes keys. */
  Phone() {
    final Object old = MIDletBridge.getCurrentMIDlet();
    Headless.main(new String[] {"--appclassloader", "system", "SpongMidlet"});
    waitFor("MIDlet start", () -> MIDletBridge.getCurrentMIDlet() instanceof SpongMidlet
        && MIDletBridge.getCurrentMIDlet() != old);
    midlet = (SpongMidlet) MIDletBridge.getCurrentMIDlet();
    display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    waitFor("main menu", () -> page() == SpongMidlet.ID_MAINMENU && menu().selection >= 0);
  }

  Displayable current() {
    return display.getCurrent();
  }

  SpongMenu menu() {
    return current() instanceof SpongMenu ? (SpongMenu) current() : null;
  }

  SpongGame game() {
    return current() instanceof SpongGame ? (SpongGame) current() : null;
  }

  int page() {
    return menu() == null ? -1 : menu().id;
  }

  /** The id of the focused menu item. */
  int focus() {
    SpongMenu m = menu();
    return m == null || m.selection < 0 ? -1 : m.getItem(m.selection).id;
  }

  void key(int keyCode) {
    display.keyPressed(keyCode);
    display.keyReleased(keyCode);
  }

  /** Presses the key of each game action (Canvas.UP, FIRE, ...) in turn. */
  void action(int... gameActions) {
    for (int a : gameActions) {
      key(((Canvas) current()).getKeyCode(a));
    }
  }

  /** From the main menu: FIRE on Play opens the level page, with the level button focused. */
  void openLevels() {
    action(Canvas.FIRE);
    waitFor("level page", () -> page() == SpongMidlet.ID_LEVELMENU
        && focus() == SpongMidlet.ID_LEVEL);
  }

  /** From the level page: FIRE on the level button; returns the running game. */
  SpongGame fireLevel() {
    action(Canvas.FIRE);
    waitFor("game screen", () -> game() != null);
    return game();
  }

  /** From the main menu: FIRE on Play, then on the level button; returns the running game. */
  SpongGame startGame() {
    openLevels();
    return fireLevel();
  }

  static void waitFor(String what, BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 5000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        fail("timed out waiting for " + what);
      }
      sleep(10);
    }
  }

  static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    }
    catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  /** Reads a private field, such as SpongGame.isPaused. */
  static Object field(Object o, String name) {
    try {
      Field f = o.getClass().getDeclaredField(name);
      f.setAccessible(true);
      return f.get(o);
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
