/*
 * Turns key presses and releases into static flags for the screen that HeroGame.screenState names,
 * which the menus and the game then read. setKey first asks the canvas for the key's game action,
 * then classes the key as left soft, right soft, middle, or arrow. It sets only the flags of the
 * current screen. A release only clears the held left and right flags, so holding works in play
 * while every other flag is a one-shot press. reset clears the press flags but keeps the typed
 * digits and the soft key codes.
 */
import javax.microedition.lcdui.Canvas;

/**
 * Key state set by GameCanvas and read by HeroGame and MainMenu. A press sets only the flags that
 * the screen showing reads, so no stale flag acts on a later screen.
 */
public final class InputState {
    public static final int SELECT = -6;
    public static final int BACK = -7;

    /**
     * Key codes matched as soft keys; setKey tests keyCode != 0 first, so a code left at 0 is
     * never matched.
     */
    public static int leftSoft1 = SELECT;
    public static int leftSoft2 = 0;
    public static int rightSoft1 = BACK;
    public static int rightSoft2 = 0;
    public static int middleSoft = 0;

    public static boolean actionPressed;
    public static boolean okPressed;
    public static boolean cancelPressed;
    public static boolean launchPressed;
    public static boolean holdingLeft;
    public static boolean holdingRight;
    public static boolean levelSelected;
    public static boolean up;
    public static boolean down;
    public static boolean fire;
    public static boolean softLeft;
    public static boolean softRight;
    /** The last two digits typed in play. */
    public static int[] typedDigits = new int[2];

    /**
     * Clears every press flag; typedDigits and the soft key code settings are kept.
     */
    public static void reset() {
        actionPressed = false;
        okPressed = false;
        cancelPressed = false;
        launchPressed = false;
        holdingLeft = false;
        holdingRight = false;
        levelSelected = false;
        up = false;
        down = false;
        fire = false;
        softLeft = false;
        softRight = false;
    }

    public static void setKey(int keyCode, boolean pressed, Canvas canvas) {
        int action = 0;
        try {
            // getGameAction throws for a code with no meaning on this canvas; action then stays 0,
            // which equals none of the Canvas action constants.
            action = canvas.getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
        }
        if (!pressed) {
            if (action == Canvas.LEFT) {
                holdingLeft = false;
            } else if (action == Canvas.RIGHT) {
                holdingRight = false;
            }
            return;
        }
        boolean left = keyCode != 0 && (keyCode == leftSoft1 || keyCode == leftSoft2);
        boolean right = keyCode != 0 && (keyCode == rightSoft1 || keyCode == rightSoft2);
        boolean middle = action == Canvas.FIRE || (keyCode != 0 && keyCode == middleSoft);
        // Set on any press, whatever screen shows.
        actionPressed = true;
        // The soft key tests come before the game action tests, so a soft key that also maps to
        // FIRE counts as a soft key.
        switch (HeroGame.screenState) {
            case 0:
            case 1:
            case 2:
                if (left) {
                    softLeft = true;
                } else if (right) {
                    softRight = true;
                } else if (middle) {
                    fire = true;
                } else if (action == Canvas.UP) {
                    up = true;
                } else if (action == Canvas.DOWN) {
                    down = true;
                }
                break;
            // Screen 254 is play. The digit and pound handling below runs apart from the key
            // branch above it.
            case 254:
                if (left) {
                    okPressed = true;
                } else if (middle) {
                    launchPressed = true;
                } else if (action == Canvas.LEFT) {
                    holdingLeft = true;
                } else if (action == Canvas.RIGHT) {
                    holdingRight = true;
                }
                // Digits shift in from the right: typing 1 then 2 leaves {1, 2}, and pound then
                // gives level 12, which is selected because it lies in 1 to 50.
                if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
                    typedDigits[0] = typedDigits[1];
                    typedDigits[1] = keyCode - Canvas.KEY_NUM0;
                } else if (keyCode == Canvas.KEY_POUND) {
                    int level = typedDigits[0] * 10 + typedDigits[1];
                    levelSelected = level >= 1 && level <= 50;
                }
                break;
            // Screen 4 is the one checkHighScore moves to after a score enters the table; it takes
            // only the two soft keys.
            case 4:
                if (left) {
                    okPressed = true;
                } else if (right) {
                    cancelPressed = true;
                }
                break;
            default:
                break;
        }
    }
}
