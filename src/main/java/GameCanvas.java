/*
 * Full-screen canvas that forwards key events to InputState and painting to the running game.
 * paint records its Graphics in currentGraphics and FrameSheet.graphics before the game draws, so
 * sprite calls target the screen. The two blank-labelled commands become SELECT and BACK presses.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements CommandListener {
    public static int screenHeight;
    public static int screenWidth;
    static Command selectCommand = new Command(" ", Command.OK, 1);
    static Command backCommand = new Command(" ", Command.SCREEN, 2);
    public static Graphics currentGraphics;

    public GameCanvas() {
        this.setFullScreenMode(true);
    }

    public void addCommands() {
        this.addCommand(selectCommand);
        this.addCommand(backCommand);
        this.setCommandListener(this);
    }

    /**
     * serviceRepaints blocks until paint has run, so the frame is drawn when refresh returns.
     */
    public void refresh() {
        this.repaint();
        this.serviceRepaints();
    }

    public void commandAction(Command cmd, Displayable disp) {
        if (cmd == selectCommand) {
            this.keyPressed(InputState.SELECT);
        } else if (cmd == backCommand) {
            this.keyPressed(InputState.BACK);
        }

    }

    public final void paintGame() {
        if (GameLib.game != null) {
            GameLib.game.paintScreen();
        }

    }

    /**
     * Image.createImage rejects zero sizes, so screenWidth and screenHeight must be set before
     * this is called.
     */
    public static final Image createBuffer() {
        return Image.createImage(screenWidth, screenHeight);
    }

    /**
     * Pauses the game whenever the canvas leaves the display.
     */
    protected final void hideNotify() {
        if (GameLib.game != null) {
            GameLib.game.pauseGame();
        }

    }

    protected final void keyPressed(int key) {
        InputState.setKey(key, true, this);
    }

    protected final void keyReleased(int key) {
        InputState.setKey(key, false, this);
    }

    public void paint(Graphics g) {
        currentGraphics = g;
        FrameSheet.graphics = g;
        this.paintGame();
    }
}
