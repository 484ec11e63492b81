/**
 * Hazard object (bonus/enemy) falling from top.
 */
public class Hazard {
    private Frame sprite = null;
    public static int speed = 1;
    public int state = 0;
    private int x;
    private int y;

    /**
     * Draws the hazard.
     */
    public void draw() {
        if (state != 0) {
            sprite.draw(x, y);
        }
    }

    /**
     * Resets the hazard to a new position with a type.
     * @param hazardIndex type index
     * @param spawnX spawn X position
     * @param spawnY spawn Y position
     */
    public void reset(int hazardIndex, int spawnX, int spawnY) {
        // A state of 0 means inactive. Any other value is the type returned on collision and the
        // index into HeroGame.bonusImages.
        state = hazardIndex;
        sprite = HeroGame.bonusImages[hazardIndex];
        x = spawnX + 2;
        y = spawnY;
    }

    /**
     * Moves the hazard down and checks collision with the hero.
     * @param heroX hero left bound
     * @param heroY hero Y position
     * @param heroWidth hero width
     * @return hazard type on collision, 0 otherwise
     */
    public int collide(int heroX, int heroY, int heroWidth) {
        if (state == 0) return 0;
        y += speed;
        if ((x + sprite.width > heroX) && (x < heroX + heroWidth)
                && (y + sprite.height > heroY) && (y < heroY)) {
            // The hazard is deactivated on a hit, so each one is collected only once.
            int result = state;
            state = 0;
            return result;
        }
        // A hazard whose bottom passes the screen height is dropped without scoring.
        if (y + sprite.height > GameCanvas.screenHeight) {
            state = 0;
        }
        return 0;
    }
}
