/**
 * A sequence of sheet frames. Each draw shows the current frame and steps on; after the last frame
 * it wraps to the first and sets finished.
 */
public class Anim {
    /**
     * Left null by the no-argument constructor; every other method indexes it.
     */
    public Frame[] frames;
    public int frameIndex = 0;
    public boolean finished = false;

    public Anim() {
    }

    public Anim(String[] frameNames) {
        this.frames = new Frame[frameNames.length];
        for (int i = 0; i < frameNames.length; i++) {
            // Frames keep the order of the names, and the names are looked up once, here, not on
            // each draw.
            this.frames[i] = FrameSheet.findFrame(frameNames[i]);
        }
    }

    public void restart() {
        this.frameIndex = 0;
        this.finished = false;
    }

    public void draw(int x, int y) {
        // Shows the frame at frameIndex and then steps, so the first draw after restart shows
        // frame 0.
        this.frames[this.frameIndex].draw(x, y);
        this.frameIndex++;
        // finished is set on the draw that shows the last frame and stays set until restart. A
        // one-frame animation is finished after its first draw.
        if (this.frameIndex >= this.frames.length) {
            this.frameIndex = 0;
            this.finished = true;
        }
    }

    /**
     * MainMenu tells an animation from a text line in its item list by a null toString().
     */
    public String toString() {
        return null;
    }
}
