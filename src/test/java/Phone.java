import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.microemu.app.Headless;

/**
 * Test helper: starts GameLib once per JVM in MicroEmulator's headless mode, with the system class
 * loader (so tests see the game's static state) and a memory record store, and presses its keys.
 */
final class Phone {
    /**
     * Same codes as InputState.SELECT and BACK.
     */
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    /**
     * How long a wait on the game may take: far beyond what any wait takes on an idle machine, so
     * that a machine several times slower passes too. It only costs time when a job is broken.
     */
    static final long PATIENCE = 60000;

    /** "memory", or "file" for a test that restarts the MIDlet. */
    static String rms = "memory";

    interface Condition {
        boolean holds();
    }

    /** Starts the MIDlet and waits until the first screen after loading shows. */
    static synchronized void boot() {
        // The emulator starts only once per JVM. Later calls see GameLib.game set and return.
        if (GameLib.game == null) {
            // The system class loader makes the tests and the MIDlet share one copy of every
            // static.
            Headless.main(new String[] {"--usesystemclassloader", "--rms", rms, "GameLib"});
            waitFor("main menu", () -> HeroGame.screenState == 0 && HeroGame.mainMenu != null);
        }
    }

    /** Brings the game to the main menu, its rows rebuilt and the drop-in animation over. */
    static void menu() {
        boot();
        // Idle first, so the loop is not mid-frame while the state below is rewritten.
        idle();
        InputState.reset();
        HeroGame.resumeRequested = false;
        HeroGame.mainMenu.reset();
        HeroGame.mainMenu.state = MainMenu.STATE_MENU;
        // Skips the drop-in, so keys act at once.
        MainMenu.fadeAlpha = 100;
        HeroGame.screenState = 0;
        // Replaces the form idle() put in front, so the canvas paints again.
        Display.getDisplay(GameLib.instance).setCurrent(GameLib.canvas);
        waitFor("canvas shown", () -> GameLib.canvas.isShown());
    }

    /** The row of a menu label. */
    static int row(String label) {
        String[] labels = HeroGame.mainMenu.labels;
        for (int i = 0; i < labels.length; i++) {
            if (labels[i].equals(label)) {
                return i;
            }
        }
        throw new AssertionError("no menu row " + label);
    }

    /** Presses and releases the key of a game action. */
    static void game(int action) {
        // Asks the canvas for the action's code, so tests do not depend on the emulator's key
        // codes.
        key(GameLib.canvas.getKeyCode(action));
    }

    static void key(int keyCode) {
        // Pressed and released, so held LEFT and RIGHT flags end too.
        GameLib.canvas.keyPressed(keyCode);
        GameLib.canvas.keyReleased(keyCode);
        settle();
    }

    /** Gives the game loop a few frames. */
    static void settle() {
        sleep(200);
    }

    /** Moves the menu cursor to row and chooses it with the left soft key. */
    static void choose(int row) {
        // Keys pressed during the drop-in are held back, so pressing earlier could move the cursor
        // late.
        waitFor("menu taking keys", () -> HeroGame.screenState == 0 && MainMenu.fadeAlpha >= 100);
        // The cursor wraps, so stepping down reaches any row within one pass.
        while (HeroGame.mainMenu.selected != row) {
            int from = HeroGame.mainMenu.selected;
            game(Canvas.DOWN);
            // One press per move, so presses do not pile up ahead of the loop.
            waitFor("cursor moved", () -> HeroGame.mainMenu.selected != from);
        }
        key(LEFT_SOFT);
    }

    /** Starts a new game from the menu and waits for play. */
    static void play() {
        menu();
        choose(row("Start"));
        waitFor("ready screen", () -> HeroGame.screenState == 253);
        game(Canvas.UP);
        waitFor("play", () -> HeroGame.screenState == 254);
    }

    /** Fires in play and waits until the ball has left the paddle. */
    static void launch() {
        HeroGame game = GameLib.game;
        game(Canvas.FIRE);
        // The ball must be more than 10 above the paddle, so it has clearly left it.
        waitFor("ball in flight", () -> game.balls[0].active && game.balls[0].y < game.hero.paddleY - 10);
    }

    /**
     * Stops the game loop's work, so a test can call the game's parts itself: screen -1 with no
     * splash image does nothing, and with a form in front the canvas is not painted.
     */
    static void idle() {
        boot();
        HeroGame.screenState = -1;
        HeroGame.splashImage = null;
        Display.getDisplay(GameLib.instance).setCurrent(new Form(""));
        settle();
        // a slow frame begun before the screen changed may still be running
        long frame = GameLib.lastFrameTime;
        waitFor("the frame to end", () -> GameLib.lastFrameTime != frame);
    }

    static void waitFor(String what, Condition condition) {
        // The deadline is fixed once, so a slow condition does not extend it.
        long end = System.currentTimeMillis() + PATIENCE;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (screen " + HeroGame.screenState + ")");
            }
            // Polls every 20 ms.
            sleep(20);
        }
    }

    /** Saves a full high-score table: P0 with top, each next row step lower. */
    static void saveTable(int top, int step) {
        String[] names = new String[10];
        int[] scores = new int[10];
        for (int i = 0; i < 10; i++) {
            names[i] = "P" + i;
            // Example: top 100 and step 10 give 100, 90, ... 10.
            scores[i] = top - step * i;
        }
        HeroGame.scoreMenu.setScores(names, scores);
        HeroGame.scoreMenu.saveScores(1);
    }

    /** Puts a ball past the paddle, falling. */
    static void drop(Ball ball) {
        // dy positive means falling, per the comment above.
        ball.dy = 15;
        ball.setPosition(ball.x, GameCanvas.screenHeight);
    }

    /** Empties every cell, with no hits left to count. */
    static void clearBoard(Board board) {
        for (int row = 0; row < Board.rows; row++) {
            for (int col = 0; col < Board.columns; col++) {
                board.cells[row][col].applyState(0, 0);
            }
        }
        // With the count at 0, there are no hits left to count.
        board.totalUnits = 0;
    }

    static Object get(Object target, String name) {
        return getIn(target, target.getClass(), name);
    }

    /** A field declared in a given class of the target. */
    static Object getIn(Object target, Class<?> declaring, String name) {
        try {
            Field field = declaring.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            // Uses the runtime class only, so a field of a superclass is not found.
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Calls a private method by name. */
    static Object call(Object target, String name, Object... args) {
        try {
            // Takes the first declared method with that name and argument count. Inherited methods
            // are not searched, and overloads of equal count are not told apart.
            for (Method method : target.getClass().getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    method.setAccessible(true);
                    // An exception thrown inside the method comes back as
                    // InvocationTargetException and is rethrown wrapped.
                    return method.invoke(target, args);
                }
            }
            throw new AssertionError("no method " + name);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt fails the test, rather than cutting a wait short.
            throw new RuntimeException(e);
        }
    }
}
