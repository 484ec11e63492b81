import javax.microedition.lcdui.game.Sprite;

/**
 * One rectangle of the sprite sheet. x and y are given in the coordinates of the sheet as turned
 * by transform, so FrameSheet.draw can place the turned sheet by them.
 */
public class Frame {
    public int x;
    public int y;
    public int width;
    public int height;
    public int transform = Sprite.TRANS_NONE;
    public boolean valid;

    /**
     * Turns the rectangle, given on the plain sheet, into the sheet turned by trans.
     */
    public void setTransform(int trans) {
        // Kept because each case below reads the old values after overwriting some of the fields.
        int oldX = this.x;
        int oldY = this.y;
        int oldWidth = this.width;
        int oldHeight = this.height;
        this.transform = trans;
        switch (trans) {
            case Sprite.TRANS_MIRROR:
                // Example: on a sheet 100 wide, x 10 and width 20 become x 70.
                this.x = FrameSheet.width - oldX - oldWidth;
                break;
            case Sprite.TRANS_ROT90:
                // After a quarter turn the sheet's height runs along x. Example: sheet height 80,
                // y 10 and height 5 give x 65.
                this.x = FrameSheet.height - oldY - oldHeight;
                this.y = oldX;
                this.width = oldHeight;
                this.height = oldWidth;
                break;
            case Sprite.TRANS_ROT270:
                this.x = oldY;
                this.y = FrameSheet.width - oldX - oldWidth;
                this.width = oldHeight;
                this.height = oldWidth;
                break;
            // Other transforms keep the plain-sheet rectangle. A second call would turn the
            // already turned values again.
            default:
                break;
        }
    }

    public void draw(int x, int y) {
        FrameSheet.draw(x, y, this);
    }
}
