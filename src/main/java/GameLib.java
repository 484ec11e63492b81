/*
 * MIDlet that owns the canvas, the game and one worker thread that runs the loop. The thread waits
 * until startApp sets running, then initGame waits for the first paint before loading assets. Each
 * frame processes commands, repaints synchronously and sleeps to pad the frame to 40 ms, about 25
 * frames a second. When destroyApp clears running, or an exception escapes, the thread clears the
 * display, releases the game and calls notifyDestroyed.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameLib extends MIDlet implements Runnable {
    public static HeroGame game;
    /**
     * volatile because startApp and destroyApp set it on the system thread while the loop thread
     * reads it.
     */
    public static volatile boolean running;
    public static GameCanvas canvas;
    public static Thread thread;
    public static long lastFrameTime;
    public static GameLib instance;

    public GameLib() {
        instance = this;
        canvas = new GameCanvas();
        game = new HeroGame();
        thread = new Thread(this);
        thread.start();
    }

    // cleanup
    public static final void cleanup() {
        if (game != null) {
            game.destroy();
        }
        System.gc();
    }

    // app lifecycle (destroy)
    protected void destroyApp(boolean unconditional) {
        running = false;
    }

    public static final InputStream openResource(String path) {
        return instance.getClass().getResourceAsStream(path);
    }

    public static void initGame() {
        while (GameCanvas.currentGraphics == null) {
            canvas.refresh();
        }

        try {
            game.loadAssets();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // app lifecycle (pause)
    protected void pauseApp() {
        if (game != null) {
            game.pauseGame();
        }

    }

    // main thread
    public void run() {
        while (!running) {
            Thread.yield();
        }

        // startup
        try {
            initGame();

            while (running) {
                // Nothing is processed while no displayable is shown.
                if (Display.getDisplay(this).getCurrent() == null) {
                    Thread.yield();
                } else {

                    game.processCommands();

                    Thread.yield();

                    canvas.refresh();

                    long now = System.currentTimeMillis();

                    // This is the time left in the 40 ms frame budget. A frame that runs more than
                    // 3 s late pauses the game.
                    long remaining = 40L - (now - lastFrameTime);

                    if (remaining > 0L) {
                        try {
                            Thread.sleep(remaining);
                        } catch (InterruptedException ex) {
                        }
                    } else if (remaining < -3000L) {
                        pauseApp();
                    }

                    lastFrameTime = System.currentTimeMillis();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // shut down
        Display.getDisplay(this).setCurrent(null);

        // clean up
        cleanup();

        thread = null;

        System.gc();

        notifyDestroyed();
    }

    public static final void sleepMillis(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
        }
    }

    protected void startApp() {
        Display.getDisplay(this).setCurrent(canvas);
        running = true;
    }
}
