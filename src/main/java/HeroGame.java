/*
 * Runs a brick-breaker game on the MIDP canvas. loadAssets builds every resource, the board,
 * paddle, balls and wanderers behind a progress bar. After that, processCommands steps a
 * screen-state machine and paintScreen draws whichever screen screenState names. During play,
 * handleInput and updateGame move the paddle and sweep each ball through the brick grid by
 * crossing five traced segments with tile faces, while wanderers catch or deflect balls. The
 * static screenState and InputState flags are shared by both loops, so a change made in one is
 * seen by the other on its next call.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * One instance owns the game objects, while most screen and UI state is static so the menus and
 * other classes can reach it without a reference.
 */
public class HeroGame {
    /**
     * Seed table used only when no high scores are stored: loadAssets fills all ten slots with the
     * "Empty" label and zero and hands them to scoreMenu before saving.
     */
    private int[] scores = new int[10];
    private String[] scoreNames = new String[10];
    /**
     * Set true when the about screen is entered; paintScreen clears it after drawing, so that
     * screen is painted once per visit rather than every frame.
     */
    private boolean menuPainted = true;

    // SoundPlayer slot indices.
    public static int soundNew = 3;
    public static int soundDie = 2;
    public static int soundNone = 0;
    public static int soundBoom = 4;
    public static int soundKick = 5;
    public static int soundShoot = 6;
    public static int soundMenu = 1;
    public static int soundSensor = 7;
    public static int soundIntro = 8;
    /**
     * Parsed anim.txt, assigned in loadAssets; loadMonster reads named blocks from it, so monster
     * loading has to come after that assignment.
     */
    private static TextIO animText;

    public static Anim fireBall;
    public static Anim fireBallBig;
    public static Anim fireBallSmall;
    /**
     * Filled from the anim.txt blocks monst0 to monst2; an entry is null when its block fails to
     * load.
     */
    public static Anim[] monsters = new Anim[3];

    /**
     * Fixed pool size: balls holds this many Ball objects, created once and reused by switching
     * their inUse, active and alive flags.
     */
    public int ballCount = 32;
    public Ball[] balls = null;
    public Board level;
    /**
     * Number of wanderer objects created and stepped each tick.
     */
    private int wandererCount = 3;
    private Wanderer[] wanderers;

    private Frame lifeIcon;
    public static Frame ball1Image;
    public static Frame ballBigImage;
    public static Frame bombImage;
    public static Frame bulletImage;
    public static Frame ballSmallImage;
    /**
     * Index 0 is left null; indices 1 to 12 hold the frames bon1.png to bon12.png.
     */
    public static Frame[] bonusImages = new Frame[13];

    private static FrameSheet allResources;
    public static Image splashImage;
    /**
     * True while a game is paused into the main menu; the menu then has an extra first entry, and
     * processCommands shifts the selection down by one to match.
     */
    public static boolean resumeRequested = false;
    public static MainMenu mainMenu;
    public static MainMenu scoreMenu;
    public Paddle hero;
    public static Random random = new Random();

    static {
        // Fill colour for the first splash state; loadAssets briefly replaces it with the
        // ProvColor translation for the provider splash and then puts this value back.
        bgColor = 16777215;
        // Incremented by each successful loadRecord and written back by saveRecord.
        saveCounter = 0;
    }

    /**
     * Loading-bar state: progress is a percentage, barWidth the full travel in pixels, and
     * progressWidth = barWidth * progress / 100, the pixel extent that paintScreen clips and
     * anchors the bar images to.
     */
    private int progress;
    private int barWidth;
    private int progressWidth;
    /**
     * X where the score digits start, leaving room for a five-digit value at the right edge; the
     * score label is drawn right-aligned five pixels before it.
     */
    private int scoreX;
    /**
     * Lives left in the current game; restored to 5 on a new game, on a level jump and after a
     * game over.
     */
    private int lives = 5;
    public static String scoreLabel;
    private String sendLabel;
    private String contLabel;
    /**
     * Time of the last input poll or screen transition; states 256 and 261 wait until more than
     * 1500 ms have passed since this before moving on.
     */
    private static long lastTick = 0;
    /**
     * Lines of the SMS dialogue text drawn by drawSmsText; null means nothing is drawn.
     */
    private Object[] smsLines;
    public static String pauseLabel;
    private int smsScore;
    private static TextIO translations;
    /**
     * Current screen: negative values are the splash and loading screens, 0 to 4 the main menu,
     * scores, help, about and SMS screens, and 253 to 261 the in-game screens, with 254 the
     * playing state.
     */
    public static int screenState = -1;
    private Image tile1Image;
    private Image tile2Image;
    private Image rayImage;
    /**
     * Start points (edgeX1, edgeY1) and end points (edgeX2, edgeY2), in fixed point with four
     * fraction bits, of the five segments traced for one ball per step: 0 and 1 are the sides, 2
     * the leading point, and 3 and 4 copies of the centre path shifted by the ball size in x or in
     * y.
     */
    private int edgeX1[] = new int[5];
    private int edgeY1[] = new int[5];
    private int edgeX2[] = new int[5];
    private int edgeY2[] = new int[5];
    /**
     * Per-segment scan results: noHit stays true until checkHit finds a crossing, hitVertical
     * records whether the kept crossing lies on a left or right face, and hitDistSq holds its
     * squared distance from the segment start.
     */
    private boolean[] noHit = new boolean[5];
    private boolean[] hitVertical = new boolean[5];
    private int[] hitDistSq = new int[5];

    public static SoundPlayer sound;
    /**
     * Level number being played; clearing level 50 ends the game, and saveRecord stores the value
     * so a restart resumes there.
     */
    public static int currentLevel;
    /**
     * Step of the SMS dialogue used by handleSms: 0 setup, 1 offer shown, 2 sent, 3 failed.
     */
    private int smsStage;
    public static int bgColor;
    public static long saveCounter;
    private Frame abyssImage;
    /**
     * Scratch crossing point written by checkHit on each call; it is only meaningful right after
     * the call that set it.
     */
    private int hitX = 0;
    private int hitY = 0;

    /**
     * Advances each ball slot by one step. A launched, alive ball is swept from its fixed-point
     * position to that position plus direction times speed, and the grid cells the sweep can reach
     * are tested with checkHit. The nearest crossing decides where placeBall puts the ball and
     * which way it bounces. With no brick crossing, the ball is handed to bounceOff with the
     * paddle, and a true result costs a ball through loseLife. Unlaunched balls ride on the
     * paddle, and sortBalls runs last to pack in-use balls at the front.
     */
    private void updateBalls() {
        for (int i = 0; i < ballCount;
             ++i) {
            if (balls[i].active) {
                int x1;
                int y1;
                int x2;
                int y2;
                int fullSize;
                if (balls[i].alive) {
                    x1 = balls[i].fixedX;
                    y1 = balls[i].fixedY;
                    x2 = balls[i].fixedX + balls[i].dx * balls[i].speed;
                    y2 = balls[i].fixedY + balls[i].dy * balls[i].speed;
                    // fullSize is the half size in the same fixed-point scale as fixedX, so
                    // halfSize 3 gives 48.
                    fullSize = balls[i].halfSize << 4;
                    // (edge1x, edge1y) is halfSize times the direction turned a quarter turn, so
                    // adding and subtracting it gives side segments 0 and 1; turned back as
                    // (edge1y, -edge1x) it points along the motion and gives the leading segment
                    // 2.
                    int edge1x = -balls[i].halfSize * balls[i].dy;
                    int edge1y = balls[i].halfSize * balls[i].dx;
                    int edge2x = 0;
                    int edge2y = 0;
                    this.edgeX1[0] = x1 + edge1x;
                    this.edgeY1[0] = y1 + edge1y;
                    this.edgeX1[1] = x1 - edge1x;
                    this.edgeY1[1] = y1 - edge1y;
                    this.edgeX1[2] = x1 + edge1y;
                    this.edgeY1[2] = y1 - edge1x;
                    this.edgeX2[0] = x2 + edge1x;
                    this.edgeY2[0] = y2 + edge1y;
                    this.edgeX2[1] = x2 - edge1x;
                    this.edgeY2[1] = y2 - edge1y;
                    this.edgeX2[2] = x2 + edge1y;
                    this.edgeY2[2] = y2 - edge1x;
                    // Segments 3 and 4 keep the centre path in one axis; the direction switch
                    // below fills in their other coordinate with a fullSize offset toward the
                    // motion.
                    this.edgeX1[3] = 0;
                    this.edgeX2[3] = 0;
                    this.edgeY1[3] = y1;
                    this.edgeY2[3] = y2;
                    this.edgeX1[4] = x1;
                    this.edgeX2[4] = x2;
                    this.edgeY1[4] = 0;
                    this.edgeY2[4] = 0;
                    // Direction of travel encoded as 1..9 (rows by dy, columns by dx).
                    int direction = (balls[i].dy < 0 ? 1 : (balls[i].dy == 0 ? 4 : 7)) + (balls[i].dx < 0 ? 0 : (balls[i].dx == 0 ? 1 : 2));
                    // Reset the per-edge hit state before scanning the grid.
                    for (int h = 0; h < 5; h++) {
                        this.hitPointX[h] = 0;
                        this.hitPointY[h] = 0;
                        this.hitTileX[h] = 0;
                        this.hitTileY[h] = 0;
                        this.hitVertical[h] = false;
                        this.noHit[h] = true;
                    }
                    int gridColIdx;
                    int gridRowIdx;
                    int gridEndCol;
                    // Directions map onto four scan shapes: 1, 2 and 4 (up-left, up, left) test
                    // bottom and right faces; 3 (up-right) tests left and bottom; 6, 8 and 9
                    // (right, down, down-right) test left and top; 7 (down-left) tests right and
                    // top. Direction 5, no motion, matches no case, so no tile is tested and the
                    // ball goes straight to the paddle check.
                    switch (direction) {
                        case 1:
                        case 2:
                        case 4: {
                            edge2x = -fullSize;
                            edge2y = -fullSize;
                            this.edgeX1[3] = x1 - fullSize;
                            this.edgeX2[3] = x2 - fullSize;
                            this.edgeY1[4] = y1 - fullSize;
                            this.edgeY2[4] = y2 - fullSize;
                            // The scan covers the cells from the sweep's start to its end, widened
                            // by one cell at each end and walked in the direction of travel; if
                            // the ball spans column 5 at the start and column 4 at the end,
                            // columns 6 down to 3 are visited.
                            gridColIdx = this.level.columnAt(x1 + fullSize >> 4) + 1;
                            gridRowIdx = this.level.rowAt(y1 + fullSize >> 4) + 1;
                            gridEndCol = this.level.columnAt(x2 - fullSize >> 4) - 1;
                            int gridEndRow = this.level.rowAt(y2 - fullSize >> 4) - 1;
                            for (int row = gridRowIdx; row >= gridEndRow; row--) {
                                if (row < 0 || row > 20) continue;
                                for (int col = gridColIdx; col >= gridEndCol; col--) {
                                    // Rows outside 0..20 and columns outside 0..10 are skipped,
                                    // and only cells with a positive state count as solid.
                                    if (col < 0 || col > 10 || this.level.cells[row][col].state <= 0) continue;
                                    for (int h = 0; h < 5; h++) {
                                        // Each segment is tested against both faces the ball can
                                        // meet while moving this way; checkHit keeps only the
                                        // nearest crossing per segment.
                                        this.checkHit(col, row, 1, h);
                                        this.checkHit(col, row, 0, h);
                                    }
                                }
                            }
                            break;
                        }
                        case 3: {
                            edge2x = fullSize;
                            edge2y = -fullSize;
                            this.edgeX1[3] = x1 + fullSize;
                            this.edgeX2[3] = x2 + fullSize;
                            this.edgeY1[4] = y1 - fullSize;
                            this.edgeY2[4] = y2 - fullSize;
                            // Here columns run left to right, so the start comes from the trailing
                            // left side minus one and the end from the leading right side plus
                            // one.
                            gridColIdx = this.level.columnAt(x1 - fullSize >> 4) - 1;
                            gridRowIdx = this.level.rowAt(y1 + fullSize >> 4) + 1;
                            gridEndCol = this.level.columnAt(x2 + fullSize >> 4) + 1;
                            int gridEndRow = this.level.rowAt(y2 - fullSize >> 4) - 1;
                            for (int row = gridRowIdx; row >= gridEndRow; row--) {
                                if (row < 0 || row > 20) continue;
                                for (int col = gridColIdx; col <= gridEndCol; col++) {
                                    if (col < 0 || col > 10 || this.level.cells[row][col].state <= 0) continue;
                                    for (int h = 0; h < 5; h++) {
                                        this.checkHit(col, row, 3, h);
                                        this.checkHit(col, row, 0, h);
                                    }
                                }
                            }
                            break;
                        }
                        case 6:
                        case 8:
                        case 9: {
                            edge2x = fullSize;
                            edge2y = fullSize;
                            this.edgeX1[3] = x1 + fullSize;
                            this.edgeX2[3] = x2 + fullSize;
                            this.edgeY1[4] = y1 + fullSize;
                            this.edgeY2[4] = y2 + fullSize;
                            gridColIdx = this.level.columnAt(x1 - fullSize >> 4) - 1;
                            gridRowIdx = this.level.rowAt(y1 - fullSize >> 4) - 1;
                            gridEndCol = this.level.columnAt(x2 + fullSize >> 4) + 1;
                            int gridEndRow = this.level.rowAt(y2 + fullSize >> 4) + 1;
                            for (int row = gridRowIdx; row <= gridEndRow; row++) {
                                if (row < 0 || row > 20) continue;
                                for (int col = gridColIdx; col <= gridEndCol; col++) {
                                    if (col < 0 || col > 10 || this.level.cells[row][col].state <= 0) continue;
                                    for (int h = 0; h < 5; h++) {
                                        this.checkHit(col, row, 3, h);
                                        this.checkHit(col, row, 2, h);
                                    }
                                }
                            }
                            break;
                        }
                        case 7: {
                            edge2x = -fullSize;
                            edge2y = fullSize;
                            this.edgeX1[3] = x1 - fullSize;
                            this.edgeX2[3] = x2 - fullSize;
                            this.edgeY1[4] = y1 + fullSize;
                            this.edgeY2[4] = y2 + fullSize;
                            gridColIdx = this.level.columnAt(x1 + fullSize >> 4) + 1;
                            gridRowIdx = this.level.rowAt(y1 - fullSize >> 4) - 1;
                            gridEndCol = this.level.columnAt(x2 - fullSize >> 4) - 1;
                            int gridEndRow = this.level.rowAt(y2 + fullSize >> 4) + 1;
                            for (int row = gridRowIdx; row <= gridEndRow; row++) {
                                if (row < 0 || row > 20) continue;
                                for (int col = gridColIdx; col >= gridEndCol; col--) {
                                    if (col < 0 || col > 10 || this.level.cells[row][col].state <= 0) continue;
                                    for (int h = 0; h < 5; h++) {
                                        this.checkHit(col, row, 1, h);
                                        this.checkHit(col, row, 2, h);
                                    }
                                }
                            }
                            break;
                        }
                    }
                    // No segment crossed a solid tile, so the move is left to bounceOff, which
                    // gets the paddle centre and its left and right ends; a true result is treated
                    // as the ball being lost.
                    if (this.noHit[0] && this.noHit[1] && this.noHit[2] && this.noHit[3] && this.noHit[4]) {
                        if (balls[i].bounceOff(hero.paddleX, hero.paddleY, hero.paddleX - (hero.paddleWidth >> 1), hero.paddleX + (hero.paddleWidth >> 1), hero.clueShown)) {
                            this.loseLife();
                        }
                    } else {
                        // Picks the segment with the smallest squared hit distance; the loop runs
                        // from 4 down to 0 and accepts equal distances, so on a tie the lowest
                        // segment number wins.
                        int bestDist = 1000000;
                        int bestEdge = 0;
                        for (int h = 4; h >= 0; --h) {
                            if (this.noHit[h] || this.hitDistSq[h] > bestDist) continue;
                            bestDist = this.hitDistSq[h];
                            bestEdge = h;
                        }
                        // Each case turns the segment's crossing back into a ball-centre position
                        // by removing the offset that segment was built with: the side vector for
                        // 0 and 1, the forward vector for 2, and the fullSize shift in x or y for
                        // 3 and 4.
                        switch (bestEdge) {
                            case 0: {
                                this.placeBall(balls[i], this.hitPointX[0] - edge1x, this.hitPointY[0] - edge1y, this.hitTileX[0], this.hitTileY[0], this.hitVertical[0]);
                                break;
                            }
                            case 1: {
                                this.placeBall(balls[i], this.hitPointX[1] + edge1x, this.hitPointY[1] + edge1y, this.hitTileX[1], this.hitTileY[1], this.hitVertical[1]);
                                break;
                            }
                            case 2: {
                                this.placeBall(balls[i], this.hitPointX[2] - edge1y, this.hitPointY[2] + edge1x, this.hitTileX[2], this.hitTileY[2], this.hitVertical[2]);
                                break;
                            }
                            case 3: {
                                this.placeBall(balls[i], this.hitPointX[3] - edge2x, this.hitPointY[3], this.hitTileX[3], this.hitTileY[3], this.hitVertical[3]);
                                break;
                            }
                            case 4: {
                                this.placeBall(balls[i], this.hitPointX[4], this.hitPointY[4] - edge2y, this.hitTileX[4], this.hitTileY[4], this.hitVertical[4]);
                            }
                        }
                    }
                }
            } else if (hero.clueShown) {
                balls[i].bounceOff(hero.paddleX, hero.paddleY, hero.paddleX - (hero.paddleWidth >> 1), hero.paddleX + (hero.paddleWidth >> 1), hero.clueShown);
            } else {
                balls[i].setPosition(hero.paddleX + balls[i].halfSize, hero.paddleY - 1);
            }
        }
        this.sortBalls();
    }

    /**
     * Spawns idle wanderers, moves active ones, and tests each against every alive ball with a
     * squared-distance overlap check in pixel units. A kind 0 wanderer catches the ball: with
     * other balls left the caught one just leaves play, but catching the hero's last ball costs a
     * life and puts a fresh ball of the same size on the paddle. Any other kind is released on
     * contact and the ball's direction is reversed. A caught ball becomes the wanderer's target
     * and the wanderer turns into kind 3.
     */
    private void updateWanderers() {
        for (int wanderer = 0; wanderer < this.wandererCount; ++wanderer) {
            // spawn may leave the wanderer inactive, which is why activity is checked again before
            // moving it.
            if (!this.wanderers[wanderer].active) {
                this.wanderers[wanderer].spawn();
            }
            if (!this.wanderers[wanderer].active) continue;
            this.wanderers[wanderer].move();

            for (int ball = 0; ball < this.ballCount; ++ball) {
                if (!this.balls[ball].alive) continue;
                int dx = this.balls[ball].x - this.wanderers[wanderer].centerX;
                int dy = this.balls[ball].y - this.wanderers[wanderer].centerY;
                // Overlap test without square roots: the ball is skipped unless its squared centre
                // distance is within the squared radius sum built from the ball's halfSize and the
                // wanderer's sizes.
                if (dx * dx + dy * dy > (this.balls[ball].halfSize + this.wanderers[wanderer].spriteSize) * (this.balls[ball].halfSize + this.wanderers[wanderer].size)) continue;
                if (this.wanderers[wanderer].kind == 0) {
                    if (this.hero.ballCount == 1) {
                        if (this.lives > 0) {
                            --this.lives;
                            // When this catch uses up the final life, the ball count is forced
                            // back to 1 so that loseLife sees the last ball go and starts the
                            // lost-life screen; the whole update stops there.
                            if (this.lives == 0) {
                                this.hero.ballCount = 1;
                                this.loseLife();
                                return;
                            }
                            // The last ball was caught: spend a life and put a new ball on the paddle.
                            sound.requestSound(HeroGame.soundDie, 1);
                            // Finds the first free slot for the replacement ball; if the pool is
                            // full, no ball is spawned and the caught ball stays in play.
                            int slot = 0;
                            while (slot < this.ballCount && this.balls[slot].inUse) {
                                ++slot;
                            }
                            if (slot == this.ballCount) continue;
                            this.balls[slot].active = false;
                            this.balls[slot].inUse = true;
                            this.balls[slot].alive = true;
                            this.balls[slot].halfSize = this.balls[ball].halfSize;
                            this.balls[slot].spawnAt(this.hero.paddleX + this.balls[ball].halfSize, this.hero.paddleY - 1);
                            this.balls[ball].alive = false;
                            this.wanderers[wanderer].target = this.balls[ball];
                            this.wanderers[wanderer].kind = 3;
                            continue;
                        }
                        // No lives remain, so this catch counts as losing the last ball.
                        this.hero.ballCount = 1;
                        this.loseLife();
                        continue;
                    }
                    // Other balls remain, so the caught one leaves play and the hero's count drops
                    // by one.
                    this.balls[ball].alive = false;
                    this.wanderers[wanderer].target = this.balls[ball];
                    this.wanderers[wanderer].kind = 3;
                    --this.hero.ballCount;
                    continue;
                }
                // A non-catching wanderer is released on contact and the ball turns straight back.
                this.wanderers[wanderer].release();
                this.balls[ball].dx *= -1;
                this.balls[ball].dy *= -1;
            }
        }
    }

    /**
     * One gameplay tick. When the board's unit counter reaches zero, it is recounted from the
     * cells' delay values, skipping states 3, -101, -102 and 5; any remainder means the level goes
     * on with the new total. A true zero clears the level: balls are parked, level 50 ends with
     * the high-score check, and lower levels advance, save progress and show a level screen.
     * Otherwise the paddle events run before the ball sweep, followed by hero.updateBalls and the
     * wanderers.
     */
    private void updateGame() {
        if (this.level.totalUnits <= 0) {
            int remaining = 0;
            for (int row = 0; row < Board.rows; ++row) {
                Cell[] cellRow = this.level.cells[row];
                for (int col = 0; col < Board.columns; ++col) {
                    Cell cell = cellRow[col];
                    if (cell.state == 3 || cell.state == -101 || cell.state == -102 || cell.state == 5) continue;
                    remaining += cell.delay;
                }
            }
            if (remaining > 0) {
                this.level.totalUnits = remaining;
                return;
            }
            for (int ball = 0; ball < this.ballCount; ++ball) {
                if (this.balls[ball] == null) continue;
                this.balls[ball].setActive(false);
            }
            if (currentLevel == 50) {
                // Final level cleared: check for a new high score and return to the menu.
                this.checkHighScore();
                resumeRequested = false;
                mainMenu.reset();
                return;
            }
            ++currentLevel;
            if (currentLevel < 3) {
                mainMenu.reset();
            }
            // Saved after the increment, so a restart resumes on the level just reached.
            HeroGame.saveRecord();
            // Reaching level 8 first shows the win screen (260), which processCommands later turns
            // into the level screen (261).
            if (currentLevel == 8) {
                screenState = 260;
            } else {
                screenState = 261;
            }
            InputState.actionPressed = false;
            this.resetLevel();
            this.loadLevel(currentLevel, true);
            return;
        }
        // processEvents returns the updated life count, which replaces the field.
        this.lives = this.hero.processEvents(this.lives, this.ballCount);
        this.updateBalls();
        this.hero.updateBalls();
        this.updateWanderers();
    }

    /**
     * Polls the shared input flags once per playing tick. Right takes priority over left; when
     * moveBar reports no movement, the held flag is cleared, so the key has to be pressed again.
     * Launch activates every ball slot and lets the paddle launch, and in paddle mode 5 its
     * anchors are set up again. A level selection jumps straight to that level with five lives.
     */
    public void handleInput() {
        // Stamped on every playing tick, so a timed screen entered from play measures its 1500 ms
        // from here unless it restamps.
        lastTick = System.currentTimeMillis();
        if (InputState.holdingRight) {
            if (!this.hero.moveBar(true)) {
                InputState.holdingRight = false;
            }
        } else if (InputState.holdingLeft && !this.hero.moveBar(false)) {
            InputState.holdingLeft = false;
        }
        if (InputState.launchPressed) {
            InputState.launchPressed = false;
            InputState.actionPressed = false;
            for (int i = 0; i < this.ballCount; ++i) {
                this.balls[i].active = true;
            }
            this.hero.launchBalls();
            if (this.hero.mode == 5) {
                this.hero.initAnchors();
            }
        }
        if (InputState.levelSelected) {
            // Jump to the level given by the last two typed digits.
            currentLevel = InputState.typedDigits[InputState.typedDigits.length - 2] * 10 + InputState.typedDigits[InputState.typedDigits.length - 1];
            // Example: typed digits ending in 1 and 7 give level 17; at least two digits have to
            // be present in typedDigits.
            InputState.levelSelected = false;
            if (currentLevel == 8) {
                screenState = 260;
            } else {
                screenState = 261;
            }
            this.lives = 5;
            InputState.actionPressed = false;
            this.resetLevel();
            this.loadLevel(currentLevel, true);
        }
    }

    /**
     * Reads record 1 of store "c": a boolean sound flag, a long counter and an int level, in that
     * order. saveCounter is increased on each successful load, so it counts loads across runs. An
     * empty store or any read error falls back to sound off, counter 1 and level 1. The store is
     * closed in finally, and close errors are ignored.
     */
    public static void loadRecord() {
        RecordStore record = null;
        try {
            record = RecordStore.openRecordStore("c", true);
            if (record.getNumRecords() == 0) {
                SoundPlayer.soundEnabled = false;
                saveCounter = 1L;
                currentLevel = 1;
            } else {
                byte[] data = record.getRecord(1);
                ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
                DataInputStream dataInputStream = new DataInputStream(inputStream);
                SoundPlayer.soundEnabled = dataInputStream.readBoolean();
                saveCounter = dataInputStream.readLong();
                ++saveCounter;
                currentLevel = dataInputStream.readInt();
                dataInputStream.close();
            }
        }
        catch (Exception e) {
            SoundPlayer.soundEnabled = false;
            saveCounter = 1L;
            currentLevel = 1;
        }
        finally {
            try {
                record.closeRecordStore();
            }
            catch (Exception e) {
            }
        }
    }

    /**
     * Writes the same three fields in the same order that loadRecord reads them, so changing one
     * method means changing both. The first save adds the record, and later saves overwrite record
     * 1. Any failure is swallowed, leaving the stored record as it was.
     */
    public static void saveRecord() {
        try {
            RecordStore record = RecordStore.openRecordStore("c", true);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeBoolean(SoundPlayer.soundEnabled);
            dataOutputStream.writeLong(saveCounter);
            dataOutputStream.writeInt(currentLevel);
            // DataOutputStream writes straight through to the byte array, so the bytes are
            // complete before close.
            byte[] bytes = byteArrayOutputStream.toByteArray();
            dataOutputStream.close();
            if (record.getNumRecords() == 0) {
                record.addRecord(bytes, 0, bytes.length);
            } else {
                record.setRecord(1, bytes, 0, bytes.length);
            }
            record.closeRecordStore();
        }
        catch (Exception exception) {
        }
    }

    /**
     * Any failure, including a missing block, yields null, which callers store as it is.
     */
    public static Anim loadMonster(String fileName) {
        // Load an Anim from the anim.txt block named `fileName`.
        try {
            return new Anim(TextIO.split(animText.getString(fileName), ';'));
        }
        catch (Exception exception) {
            return null;
        }
    }

    /**
     * Nearest crossing kept per segment by checkHit: the point, in the sweep's fixed-point scale,
     * and the column and row of the tile it lies on.
     */
    private int[] hitPointX = new int[5];
    private int[] hitPointY = new int[5];
    private int[] hitTileX = new int[5];
    private int[] hitTileY = new int[5];

    /**
     * Tests segment v against one face of tile (gridX, y). Even edge numbers are horizontal faces,
     * 0 the bottom and 2 the top; odd ones are vertical, 1 the right and 3 the left. A crossing
     * needs the segment's ends strictly on opposite sides of the face line and the crossing point
     * strictly inside the face's span. It is then recorded for v if it is the first one or no
     * farther than the one kept. Returns whether this face was crossed, even when a nearer
     * crossing stays recorded.
     */
    private boolean checkHit(int gridX, int y, int edge, int v) {
        if (edge % 2 == 0) {
            this.hitY = edge == 0 ? this.level.rowBottom(y) : this.level.rowY(y);
            // A product of zero or more means both ends lie on one side, or one end sits exactly
            // on the line, so there is no crossing; this also rules out a zero divisor in the next
            // step.
            if ((this.edgeY1[v] - this.hitY) * (this.edgeY2[v] - this.hitY) >= 0) {
                return false;
            }
            // Line through two points solved for x at hitY: from (0,0) to (40,20) with the face at
            // y 10, x = (40*10 + 0 - 0) / 20 = 20.
            this.hitX = ((this.edgeX2[v] - this.edgeX1[v]) * this.hitY + this.edgeX1[v] * this.edgeY2[v] - this.edgeY1[v] * this.edgeX2[v]) / (this.edgeY2[v] - this.edgeY1[v]);
            // Strict span test: a crossing exactly at the face's end does not count.
            if ((this.level.columnX(gridX) - this.hitX) * (this.level.columnRight(gridX) - this.hitX) < 0) {
                int dx = this.hitX - this.edgeX1[v];
                int dy = this.hitY - this.edgeY1[v];
                int candidate = dx * dx + dy * dy;
                // Equal distances replace the kept crossing, so among ties the face tested last
                // wins.
                if (this.noHit[v] || candidate <= this.hitDistSq[v]) {
                    this.hitPointX[v] = this.hitX;
                    this.hitPointY[v] = this.hitY;
                    this.noHit[v] = false;
                    this.hitTileX[v] = gridX;
                    this.hitTileY[v] = y;
                    this.hitVertical[v] = false;
                    this.hitDistSq[v] = candidate;
                }
                return true;
            }
            return false;
        }
        this.hitX = edge == 1 ? this.level.columnRight(gridX) : this.level.columnX(gridX);
        if ((this.edgeX1[v] - this.hitX) * (this.edgeX2[v] - this.hitX) >= 0) {
            return false;
        }
        // Same formula with the axes swapped, giving y at hitX.
        this.hitY = ((this.edgeY2[v] - this.edgeY1[v]) * this.hitX + this.edgeY1[v] * this.edgeX2[v] - this.edgeX1[v] * this.edgeY2[v]) / (this.edgeX2[v] - this.edgeX1[v]);
        if ((this.level.rowY(y) - this.hitY) * (this.level.rowBottom(y) - this.hitY) < 0) {
            int dx = this.hitX - this.edgeX1[v];
            int dy = this.hitY - this.edgeY1[v];
            int candidate = dx * dx + dy * dy;
            if (this.noHit[v] || candidate <= this.hitDistSq[v]) {
                this.hitPointX[v] = this.hitX;
                this.hitPointY[v] = this.hitY;
                this.noHit[v] = false;
                this.hitTileX[v] = gridX;
                this.hitTileY[v] = y;
                this.hitVertical[v] = true;
                this.hitDistSq[v] = candidate;
            }
            return true;
        }
        return false;
    }

    /**
     * Releases the sound player, sprite sheet, translations and menu, clearing the menu header
     * before the reference is dropped; paintScreen and processCommands read these statics, so
     * neither should run afterwards.
     */
    public void destroy() {
        sound.stop();
        sound = null;
        HeroGame.allResources = null;
        translations = null;
        mainMenu.clearHeader();
        mainMenu = null;
    }

    /**
     * Draws the screen selected by screenState from shared state without advancing gameplay,
     * except that the playing screen respawns a ball when every ball in use is held by a wanderer.
     */
    public void paintScreen() {
        switch (screenState) {
            case -2: {
                // The first splash state also captures the canvas size and binds
                // FrameSheet.graphics, which the later states draw through.
                GameCanvas.currentGraphics.setColor(bgColor);
                GameCanvas.currentGraphics.fillRect(0, 0, 500, 500);
                GameCanvas.screenWidth = GameLib.canvas.getWidth();
                GameCanvas.screenHeight = GameLib.canvas.getHeight();
                FrameSheet.graphics = GameCanvas.currentGraphics;
                if (splashImage == null) break;
                FrameSheet.graphics.drawImage(splashImage, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                break;
            }
            case -1: {
                if (splashImage != null) {
                    FrameSheet.graphics.drawImage(splashImage, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                    // Loading bar: the empty track image sits at the right edge, the filled image
                    // is drawn over it clipped to progressWidth, and the ray's right edge is
                    // anchored at progressWidth. Because barWidth is the screen width plus the ray
                    // width, the ray moves fully off the right edge at 100%; for example, width
                    // 176 with a 20-pixel ray gives 98 pixels at 50%.
                    int barX = GameCanvas.screenWidth - this.tile1Image.getWidth();
                    FrameSheet.graphics.drawImage(this.tile1Image, barX, GameCanvas.screenHeight - 20, Graphics.BOTTOM | Graphics.LEFT);
                    FrameSheet.graphics.setClip(0, GameCanvas.screenHeight - 20 - this.tile2Image.getHeight(), progressWidth, this.tile2Image.getHeight());
                    FrameSheet.graphics.drawImage(this.tile2Image, barX, GameCanvas.screenHeight - 20, Graphics.BOTTOM | Graphics.LEFT);
                    // The clip is restored to the whole screen so that later drawing is not cut
                    // off.
                    FrameSheet.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    FrameSheet.graphics.drawImage(this.rayImage, progressWidth, GameCanvas.screenHeight - 20, Graphics.BOTTOM | Graphics.RIGHT);
                    break;
                }
                break;
            }
            case 0: 
            case 2: {
                mainMenu.paint();
                break;
            }
            case 1: {
                scoreMenu.paint();
                break;
            }
            case 3: {
                // Painted once per visit, because the about screen is entered with menuPainted set
                // true.
                if (!this.menuPainted) break;
                this.menuPainted = false;
                FrameSheet.graphics.setColor(16777215);
                FrameSheet.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                int logoCenterY = 0;
                if (splashImage != null) {
                    // Centres the logo plus four and a half lines of text vertically; height 208,
                    // logo 100 and line height 12 give (208 - 100 - 54) >> 1 = 27 for the logo's
                    // top.
                    logoCenterY = GameCanvas.screenHeight - splashImage.getHeight() - TextRenderer.getLineHeight() * 9 / 2 >> 1;
                    FrameSheet.graphics.drawImage(splashImage, GameCanvas.screenWidth >> 1, logoCenterY, Graphics.TOP | Graphics.HCENTER);
                    logoCenterY += splashImage.getHeight();
                } else {
                    logoCenterY = GameCanvas.screenHeight - TextRenderer.getLineHeight() * 9 / 2 >> 1;
                }
                // The version comes from the MIDlet-Version application property, with a fixed
                // fallback when it is absent.
                String version = GameLib.instance.getAppProperty("MIDlet-Version");
                if (version == null) {
                    version = "1.0";
                }
                TextRenderer.drawString(FrameSheet.graphics, MainMenu.text.getString("version") + " " + version, GameCanvas.screenWidth >> 1, logoCenterY, Graphics.TOP | Graphics.HCENTER);
                logoCenterY += TextRenderer.getLineHeight() * 3 / 2;
                TextRenderer.drawString(FrameSheet.graphics, "www.studio.example", GameCanvas.screenWidth >> 1, logoCenterY, Graphics.TOP | Graphics.HCENTER);
                logoCenterY += TextRenderer.getLineHeight() * 3 / 2;
                TextRenderer.drawString(FrameSheet.graphics, "(c) 2005 Studio", GameCanvas.screenWidth >> 1, logoCenterY, Graphics.TOP | Graphics.HCENTER);
                break;
            }
            case 4: {
                this.drawSmsText();
                break;
            }
            // Level transition screens: the level background over a solid fill, then either the
            // win text (260) or the level number, with an extra line from level 8 on.
            case 260: 
            case 261: 
            case 253: 
            case 256: {
                GameCanvas.currentGraphics.setColor(7475474);
                GameCanvas.currentGraphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                HeroGame.drawLevelBackground(currentLevel);
                if (screenState == 260) {
                    TextRenderer.drawString(GameCanvas.currentGraphics, translations.getString("WinMessage"), GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
                    break;
                }
                if (currentLevel > 7) {
                    TextRenderer.drawString(GameCanvas.currentGraphics, translations.getString("KeepPlaying"), GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1) - 15, Graphics.TOP | Graphics.HCENTER);
                }
                TextRenderer.drawString(GameCanvas.currentGraphics, translations.getString("Level") + " " + currentLevel, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
                break;
            }
            case 254: {
                // Playing screen: the board's pre-rendered image, the abyss sprite centred at the
                // bottom, then cells, paddle, wanderers and balls, in that order.
                FrameSheet.graphics.drawImage(this.level.screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                this.abyssImage.draw((GameCanvas.screenWidth - this.abyssImage.width >> 1), GameCanvas.screenHeight - this.abyssImage.height);
                this.level.updateCells();
                this.hero.render();
                int heldCount = 0;
                int targetIdx = 0;
                // While drawing, counts the wanderers that hold a ball and remembers the last such
                // one.
                for (int wanderer = 0; wanderer < this.wandererCount; ++wanderer) {
                    this.wanderers[wanderer].draw();
                    if (this.wanderers[wanderer].target == null) continue;
                    ++heldCount;
                    targetIdx = wanderer;
                }
                int inUseCount = 0;
                for (int ball = 0; ball < this.ballCount; ++ball) {
                    this.balls[ball].draw();
                    if (!this.balls[ball].inUse) continue;
                    ++inUseCount;
                }
                // When the number of balls in use equals the number held, the first alive and
                // active slot becomes a new ball on the paddle, sized like the ball held by that
                // last wanderer.
                if (inUseCount == heldCount) {
                    for (int ball = 0; ball < this.ballCount; ++ball) {
                        if (!this.balls[ball].alive || !this.balls[ball].active) continue;
                        this.balls[ball].active = false;
                        this.balls[ball].inUse = true;
                        this.balls[ball].alive = true;
                        this.balls[ball].halfSize = this.wanderers[targetIdx].target.halfSize;
                        this.balls[ball].spawnAt(this.hero.paddleX + this.wanderers[targetIdx].target.halfSize, this.hero.paddleY - 1);
                        break;
                    }
                }
                // HUD along the grid's top: life icon, "x" and the life count at the left, the
                // score label right-aligned just before scoreX with the score after it, and the
                // pause hint at the bottom left.
                this.lifeIcon.draw(this.level.gridLeft + 1, this.level.gridTop + 12 - this.lifeIcon.height);
                int livesX = this.level.gridLeft + 2 + this.lifeIcon.width;
                TextRenderer.drawString(GameCanvas.currentGraphics, "x", livesX, this.level.gridTop + 2, Graphics.TOP | Graphics.LEFT);
                livesX += TextRenderer.getStringWidth("x");
                TextRenderer.drawString(GameCanvas.currentGraphics, "" + this.lives, livesX, this.level.gridTop + 2, Graphics.TOP | Graphics.LEFT);
                TextRenderer.drawString(GameCanvas.currentGraphics, scoreLabel, this.scoreX - 5, this.level.gridTop + 2, Graphics.TOP | Graphics.RIGHT);
                TextRenderer.drawString(GameCanvas.currentGraphics, "" + this.level.score, this.scoreX, this.level.gridTop + 2, Graphics.TOP | Graphics.LEFT);
                TextRenderer.drawString(GameCanvas.currentGraphics, pauseLabel, this.level.gridLeft, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                break;
            }
        }
    }

    /**
     * Levels reuse seven backgrounds: level 8 maps to image 1 and level 14 to image 7. The gc call
     * requests a collection before the full-screen image is loaded.
     */
    public static void drawLevelBackground(int theme) {
        System.gc();
        // Backgrounds repeat every seven levels.
        String imgPath = "/images/" + ((theme - 1) % 7 + 1);
        HeroGame.drawImageAt(imgPath, GameCanvas.screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Loads, draws and drops an image in one go, returning false when neither a .png nor a .jpg
     * exists at the path; nothing is cached, so each call loads the image again.
     */
    public static boolean drawImageAt(String imgPath, int x, int y, int anchor) {
        Image image = HeroGame.loadImage(imgPath);
        if (image == null) {
            return false;
        }
        FrameSheet.graphics.drawImage(image, x, y, anchor);
        if (image != null) {
            image = null;
            System.gc();
        }
        return true;
    }

    public static boolean drawImage(String imgPath) {
        return HeroGame.drawImageAt(imgPath, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Updates the bar, forces a repaint, then sleeps 30 ms, or 1500 ms at 100% so the full bar
     * stays visible; barWidth 196 at 40% gives 78 pixels.
     */
    private void setProgress(int pct) {
        int sleepMs = pct == 100 ? 1500 : 30;
        progress = pct;
        progressWidth = barWidth * progress / 100;
        GameLib.canvas.refresh();
        GameLib.sleepMillis(sleepMs);
    }

    /**
     * Inclusive range: randomRange(2, 5) takes the draw's absolute value modulo 4 and adds 2.
     */
    public static int randomRange(int lo, int hi) {
        return lo + Math.abs(random.nextInt()) % (hi - lo + 1);
    }

    /**
     * Startup sequence in which later steps use earlier results. Translations come first because
     * they supply colours, key codes and flags. A provider splash, if present, is shown for 1.5 s;
     * then the logo is held for at least 1.5 s while sheets, sounds, fonts and the saved record
     * load. The loading screen then tracks menus, scores, sprites and game objects up to 100%,
     * soft keys are configured, and state 0 opens the main menu.
     */
    public void loadAssets() throws IOException {
        String[] soundFiles = {
            "/sound/intro",
            "/sound/new",
            "/sound/die",
            "/sound/boom",
            "/sound/kick_0",
            "/sound/kick_1",
            "/sound/kick_2",
            "/sound/sensor",
            "/sound/shoot",
        };
        translations = new TextIO("/translate", true);
        // ProvColor applies only to the provider splash; bgColor is put back right after it.
        bgColor = translations.getInt("ProvColor", bgColor);
        // Show the provider splash, if there is one, for 1.5 s.
        screenState = -2;
        splashImage = HeroGame.loadImage("/images/prov");
        if (splashImage != null) {
            GameLib.canvas.refresh();
            GameLib.sleepMillis(1500L);
            splashImage = null;
            System.gc();
        }
        splashImage = HeroGame.loadImage("/images/herocraft");
        bgColor = 16777215;
        GameLib.canvas.refresh();
        long minMillis = System.currentTimeMillis();
        allResources = new FrameSheet("/all");
        sound = new SoundPlayer(soundFiles);
        sound.setPriorityByName(translations.getString("SOUND_PRIORITY"));
        // SCR_HEIGHT lets the translations override the canvas height used for layout.
        GameCanvas.screenHeight = translations.getInt("SCR_HEIGHT", GameCanvas.screenHeight);
        TextRenderer.loadFonts(GameLib.instance, "/fonts/");
        // The record supplies the sound flag and the starting level, both of which are used before
        // the menu and the level are built.
        HeroGame.loadRecord();
        HeroGame.sound.requestSound(HeroGame.soundNone, 1);
        // Hold the logo for what is left until 1500 ms.
        if (System.currentTimeMillis() - minMillis < 1500L) {
            GameLib.sleepMillis(1500L - (System.currentTimeMillis() - minMillis));
        }
        // Loading screen with progress bar.
        splashImage = null;
        System.gc();
        screenState = -1;
        splashImage = HeroGame.loadImage("/images/splash");
        this.tile1Image = HeroGame.loadImage("/images/t1");
        this.tile2Image = HeroGame.loadImage("/images/t2");
        this.rayImage = HeroGame.loadImage("/images/ray");
        // The bar travels past the screen by the ray's width so the ray can leave the screen at
        // 100%, which is why the ray image has to be loaded first.
        barWidth = GameCanvas.screenWidth + this.rayImage.getWidth();
        this.setProgress(0);
        // SLOW_PHONE replaces the base speeds of balls, hazards and paddle steps with these
        // values.
        if (translations.getString("SLOW_PHONE").equals("TRUE")) {
            Ball.baseSpeed = 5;
            Hazard.speed = 2;
            Paddle.baseStep = 4;
        }
        this.lifeIcon = FrameSheet.findFrame("lifeIcon.png");
        this.abyssImage = FrameSheet.findFrame("abyss.png");
        animText = new TextIO("/anim.txt", false);
        this.setProgress(10);
        mainMenu = new MainMenu();
        // MainMenu.text is static and is also read by the about screen for its version label.
        MainMenu.text = translations;
        this.setProgress(15);
        Anim[] header = new Anim[1];
        mainMenu.readTextResource("/help.txt", header);
        mainMenu.reset();
        this.setProgress(20);
        mainMenu.marginX = 5;
        mainMenu.pageIndex = 0;
        MainMenu.cursorImage = HeroGame.loadImage("/images/base");
        MainMenu.scrollImage = HeroGame.loadImage("/images/ray_v");
        if (MainMenu.scrollImage != null) {
            MainMenu.scrollSpeed = (GameCanvas.screenHeight + MainMenu.scrollImage.getHeight()) / 20;
        }
        // Separate MainMenu used for the high-scores screen.
        scoreMenu = new MainMenu();
        this.setProgress(25);
        // Loads stored scores from set 1; when none exist, labels stays null and a table of ten
        // empty entries is built and saved.
        scoreMenu.loadScores(1);
        scoreMenu.state = MainMenu.STATE_SCORES;
        // Rows are 1.5 line heights, and visibleRows is how many fit in the list; line height 12
        // gives 18-pixel rows, so a 180-pixel list shows 10.
        scoreMenu.rowHeight = TextRenderer.getLineHeight() + (TextRenderer.getLineHeight() >> 1);
        scoreMenu.visibleRows = scoreMenu.listHeight / scoreMenu.rowHeight;
        this.setProgress(30);
        if (scoreMenu.labels == null) {
            for (int i = 0; i < 10; ++i) {
                this.scoreNames[i] = translations.getString("Empty") + " ";
                this.scores[i] = 0;
            }
            scoreMenu.setScores(this.scoreNames, this.scores);
            this.setProgress(35);
            scoreMenu.saveScores(1);
        }
        this.setProgress(40);
        ballSmallImage = FrameSheet.findFrame("ballSmall.png");
        ball1Image = FrameSheet.findFrame("ball1.png");
        ballBigImage = FrameSheet.findFrame("ballBig.png");
        bulletImage = FrameSheet.findFrame("bullet.png");
        this.setProgress(50);
        bombImage = FrameSheet.findFrame("bomba-monstr_1.png");
        fireBallSmall = HeroGame.loadMonster("ballFireSmall");
        fireBall = HeroGame.loadMonster("ballFire");
        fireBallBig = HeroGame.loadMonster("ballFireBig");
        for (int i = 0; i <= 2; ++i) {
            monsters[i] = HeroGame.loadMonster("monst" + i);
        }
        this.setProgress(60);
        bonusImages[0] = null;
        for (int i = 1; i < 13; ++i) {
            bonusImages[i] = FrameSheet.findFrame("bon" + i + ".png");
        }
        // Creation order follows the constructor arguments: the paddle takes this game, the board
        // takes the paddle, and each wanderer takes the board and the paddle.
        this.balls = new Ball[this.ballCount];
        this.wanderers = new Wanderer[this.wandererCount];
        this.hero = new Paddle(this);
        for (int i = 0; i < this.ballCount; ++i) {
            this.balls[i] = new Ball(0);
        }
        this.level = new Board(this, this.hero);
        this.setProgress(70);
        for (int i = 0; i < this.wandererCount; ++i) {
            this.wanderers[i] = new Wanderer(this.level, this.hero);
        }
        this.level.score = 0;
        // The saved level is loaded without sound, and then hero.setup receives the balls and the
        // board.
        this.loadLevel(currentLevel, false);
        this.hero.setup(this.balls, this.level);
        this.setProgress(80);
        // Each ball's margin and floor are taken from the board's grid offsets after the level
        // load.
        for (int i = 0; i < this.ballCount; ++i) {
            this.balls[i].margin = this.level.gridLeft;
            this.balls[i].floor = this.level.gridTop;
        }
        this.setProgress(90);
        this.resetLevel();
        scoreLabel = translations.getString("Score");
        this.scoreX = GameCanvas.screenWidth - TextRenderer.getStringWidth("99999");
        pauseLabel = translations.getString("pause");
        this.setProgress(100);
        // Soft-key codes come from the translations with defaults; when COMMAND_LISTENER is TRUE,
        // commands are added to the canvas and the left and right keys are forced back to SELECT
        // and BACK.
        InputState.leftSoft1 = translations.getInt("KEY_LEFT_SOFT1", InputState.SELECT);
        InputState.leftSoft2 = translations.getInt("KEY_LEFT_SOFT2", 0);
        InputState.rightSoft1 = translations.getInt("KEY_RIGHT_SOFT1", InputState.BACK);
        InputState.rightSoft2 = translations.getInt("KEY_RIGHT_SOFT2", 0);
        InputState.middleSoft = translations.getInt("KEY_MIDDLE_SOFT", 0);
        if (translations.getString("COMMAND_LISTENER").equals("TRUE")) {
            GameLib.canvas.addCommands();
            InputState.leftSoft1 = InputState.SELECT;
            InputState.rightSoft1 = InputState.BACK;
        }
        // Go to the main menu and drop the loading-screen images.
        screenState = 0;
        this.tile1Image = null;
        this.tile2Image = null;
        this.rayImage = null;
        splashImage = null;
        System.gc();
    }

    /**
     * Tries path.png and then path.jpg; returns null when both fail, so callers have to handle a
     * missing image.
     */
    public static Image loadImage(String path) {
        Image result = null;
        try {
            return Image.createImage(path + ".png");
        }
        catch (Exception e) {
            try {
                result = Image.createImage(path + ".jpg");
            }
            catch (Exception exception) {
            }
        }
        return result;
    }

    /**
     * Loads a level's layout with sound switched off, so sounds requested while building the round
     * are not played, and then restores the previous setting. A failed read is ignored, leaving
     * the board as loadRound left it. With withSound, the current sound is stopped and the menu
     * sound requested.
     */
    private void loadLevel(int levelNo, boolean withSound) {
        boolean soundWas = SoundPlayer.soundEnabled;
        SoundPlayer.soundEnabled = false;
        try {
            this.level.loadRound(levelNo);
        }
        catch (IOException e) {
        }
        SoundPlayer.soundEnabled = soundWas;
        if (withSound) {
            sound.stopCurrent();
            sound.requestSound(soundMenu, 1);
        }
    }

    /**
     * Called when a ball is lost. A life is taken only when the hero's count reaches zero: the die
     * sound plays, the moving objects are reset, and screen 256 starts its 1500 ms pause timed
     * from lastTick.
     */
    public void loseLife() {
        --this.hero.ballCount;
        if (this.hero.ballCount <= 0) {
            --this.lives;
            sound.requestSound(HeroGame.soundDie, 1);
            this.resetLevel();
            screenState = 256;
            lastTick = System.currentTimeMillis();
        }
    }

    /**
     * Acts only while playing: clears input, marks the game as resumable so the menu shows a
     * continue entry, and switches to the main menu.
     */
    public void pauseGame() {
        if (screenState == 254) {
            InputState.reset();
            resumeRequested = true;
            mainMenu.reset();
            screenState = 0;
        }
    }

    /**
     * Logic side of the screen-state machine, run alongside paintScreen. Each case reads the
     * shared InputState flags for its screen and moves screenState on. The playing state is the
     * only one that runs handleInput and updateGame.
     */
    public void processCommands() {
        switch (screenState) {
            case 3: {
                // Any action leaves the about screen for the main menu with the first entry
                // selected and the logo image released.
                if (InputState.actionPressed) {
                    screenState = 0;
                    mainMenu.actionPending = false;
                    mainMenu.state = MainMenu.STATE_MENU;
                    mainMenu.selected = 0;
                    splashImage = null;
                    InputState.reset();
                    System.gc();
                }
                break;
            }
            case 253: 
            case 260: {
                // Waiting screens: 260 (win) moves on to the level screen with a fresh timer, and
                // 253 starts play.
                if (!InputState.actionPressed) break;
                InputState.okPressed = false;
                InputState.cancelPressed = false;
                InputState.holdingLeft = false;
                InputState.holdingRight = false;
                if (screenState == 260) {
                    screenState = 261;
                    lastTick = System.currentTimeMillis();
                    InputState.actionPressed = false;
                    break;
                }
                screenState = 254;
                break;
            }
            case 254: {
                if (InputState.okPressed) {
                    this.pauseGame();
                    break;
                }
                this.handleInput();
                this.updateGame();
                break;
            }
            case 256: 
            case 261: {
                // Timed screens advance only once more than 1.5 s has passed since lastTick.
                if (System.currentTimeMillis() - lastTick <= 1500L) break;
                if (screenState == 256) {
                    screenState = 254;
                    // Out of lives: the high-score check runs and the same level restarts with
                    // five lives. checkHighScore may set another screen, such as the menu or the
                    // SMS offer, which replaces the 254 set above; the return skips the input and
                    // timer reset below.
                    if (this.lives <= 0) {
                        this.checkHighScore();
                        this.lives = 5;
                        this.resetLevel();
                        this.loadLevel(currentLevel, true);
                        return;
                    }
                } else {
                    // The level screen (261) moves on to screen 253, which waits for an action
                    // before play starts.
                    screenState = 253;
                }
                InputState.actionPressed = false;
                lastTick = System.currentTimeMillis();
                break;
            }
            case 0: {
                // actionPending is cleared before the menu update; a true value after the
                // selection below, as set by entry 6, stops the main loop through GameLib.running.
                mainMenu.actionPending = false;
                mainMenu.update();
                if (!mainMenu.keyConsumed) break;
                int sel = mainMenu.selected;
                // A paused game adds a "continue" entry at the top of the menu.
                if (resumeRequested) {
                    // With a paused game, the continue entry is index 0, so it becomes -1 and "new
                    // game" at index 1 becomes 0.
                    --sel;
                }
                switch (sel) {
                    case -1: {
                        sound.stopCurrent();
                        sound.requestSound(HeroGame.soundMenu, 1);
                        screenState = 253;
                        InputState.holdingRight = false;
                        InputState.holdingLeft = false;
                        InputState.cancelPressed = false;
                        InputState.okPressed = false;
                        InputState.actionPressed = false;
                        resumeRequested = false;
                        mainMenu.reset();
                        break;
                    }
                    case 4: {
                        sound.stopCurrent();
                        // Toggle sound, update the menu label and store the setting.
                        SoundPlayer.soundEnabled = !SoundPlayer.soundEnabled;
                        // The label is replaced at the raw selected index, which already includes
                        // the continue offset.
                        mainMenu.labels[mainMenu.selected] = translations.getString(SoundPlayer.soundEnabled ? "soundon" : "soundoff");
                        HeroGame.saveRecord();
                        break;
                    }
                    case 3: {
                        MainMenu.promptName();
                        screenState = 0;
                        mainMenu.state = MainMenu.STATE_INTRO;
                        mainMenu.actionPending = false;
                        break;
                    }
                    case 2: {
                        screenState = 2;
                        mainMenu.state = MainMenu.STATE_HELP;
                        break;
                    }
                    case 1: {
                        screenState = 1;
                        MainMenu.scrollY = 0;
                        MainMenu.fadeAlpha = 0;
                        break;
                    }
                    // New game: balls are parked, lives set to five, level to 1 and score to zero,
                    // then the level screen is shown with its timer started.
                    case 0: {
                        resumeRequested = false;
                        mainMenu.reset();
                        for (int i = 0; i < this.ballCount; ++i) {
                            if (this.balls[i] == null) continue;
                            this.balls[i].setActive(false);
                        }
                        this.lives = 5;
                        currentLevel = 1;
                        this.level.score = 0;
                        this.resetLevel();
                        this.loadLevel(currentLevel, true);
                        screenState = 261;
                        lastTick = System.currentTimeMillis();
                        InputState.actionPressed = false;
                        break;
                    }
                    // About screen: the logo is loaded again and menuPainted set so that
                    // paintScreen draws the screen once.
                    case 5: {
                        screenState = 3;
                        System.gc();
                        splashImage = HeroGame.loadImage("/images/herocraft");
                        this.menuPainted = true;
                        InputState.reset();
                        break;
                    }
                    // Exit: leaves the switch with actionPending set, which ends the main loop
                    // just below.
                    case 6: {
                        mainMenu.actionPending = true;
                    }
                }
                if (!mainMenu.actionPending) break;
                GameLib.running = false;
                break;
            }
            // The help screen returns to the menu with the help entry (index 2) selected once the
            // menu reports an action.
            case 2: {
                mainMenu.update();
                if (!mainMenu.actionPending) break;
                mainMenu.actionPending = false;
                screenState = 0;
                mainMenu.state = MainMenu.STATE_MENU;
                mainMenu.selected = 2;
                mainMenu.topIndex = 0;
                break;
            }
            // The scores screen returns to the menu with entry 1 selected once its own menu
            // reports an action.
            case 1: {
                scoreMenu.actionPending = false;
                scoreMenu.update();
                if (!scoreMenu.actionPending) break;
                screenState = 0;
                mainMenu.actionPending = false;
                mainMenu.state = MainMenu.STATE_MENU;
                mainMenu.selected = 1;
                break;
            }
            case 4: {
                this.handleSms();
                break;
            }
        }
    }

    /**
     * Returns the moving objects to their idle state between lives and levels: active wanderers
     * are released, every ball slot gets base speed, frame 0, inactive and state 0, and the paddle
     * resets. The board is left alone, since loadLevel rebuilds it when needed.
     */
    private void resetLevel() {
        for (int i = 0; i < this.wandererCount; ++i) {
            if (!this.wanderers[i].active) continue;
            this.wanderers[i].release();
        }
        for (int i = 0; i < this.ballCount; ++i) {
            this.balls[i].speed = Ball.baseSpeed;
            this.balls[i].frameCounter = 0;
            this.balls[i].setActive(false);
            this.balls[i].setState(0);
        }
        this.hero.reset();
    }

    /**
     * Redraws the board and sets the paddle's y to the screen bottom minus its anchor inset and
     * bottom margin, so the paddle follows changes in screen height.
     */
    public void updateCamera() {
        this.level.render();
        this.hero.paddleY = GameCanvas.screenHeight - this.hero.anchorInset - this.hero.bottomMargin;
    }

    /**
     * Packs in-use balls at the front while keeping their relative order; free balls fill the tail
     * in a changed order. Example: [free, A, free, B] becomes [A, free, free, B] and then [A, B,
     * free, free].
     */
    public void sortBalls() {
        // Move the balls in use to the front of the array.
        for (int i = 0; i < this.ballCount - 1; ++i) {
            if (this.balls[i].inUse) continue;
            int j = i + 1;
            while (j < this.ballCount && !this.balls[j].inUse) {
                ++j;
            }
            if (j >= this.ballCount) break;
            Ball temp = this.balls[i];
            this.balls[i] = this.balls[j];
            this.balls[j] = temp;
        }
    }

    /**
     * Reloads the stored table so the comparison uses the saved values; a score at least equal to
     * the tenth entry qualifies. The new entry is inserted by carrying displaced entries down, the
     * table is saved, and the SMS offer starts; otherwise the menu opens. The level score is
     * zeroed in both cases.
     */
    private void checkHighScore() {
        scoreMenu.loadScores(1);
        if (this.level.score >= scoreMenu.scores[9]) {
            // Asks for a name first when none has been entered.
            if (!MainMenu.nameEntered) {
                screenState = -1;
                MainMenu.promptName();
            }
            // Insert the player's name and score, shifting lower entries down.
            scoreMenu.state = MainMenu.STATE_SCORES;
            String localName = MainMenu.enteredName;
            int localScore = this.level.score;
            // Insertion by carry: each slot whose score is not above the carried one takes it and
            // passes its old entry on. With a table of 90, 80, 70 and so on and a score of 85,
            // slot 0 stays, slot 1 takes 85 and carries 80, slot 2 takes 80 and carries 70, and
            // the tenth entry falls off. Ties insert above the existing entry.
            for (int i = 0; i < 10; ++i) {
                if (localScore < scoreMenu.scores[i]) continue;
                int tmpScore = scoreMenu.scores[i];
                String tmpName = scoreMenu.labels[i];
                scoreMenu.labels[i] = localName;
                scoreMenu.scores[i] = localScore;
                // An empty slot passes on the "Empty" label with score 0.
                if (tmpName == null) {
                    localName = translations.getString("Empty");
                    localScore = 0;
                    continue;
                }
                localName = tmpName;
                localScore = tmpScore;
            }
            scoreMenu.saveScores(1);
            // smsScore keeps the score for the message, because level.score is cleared below.
            this.smsStage = 0;
            this.smsScore = this.level.score;
            screenState = 4;
            this.handleSms();
        } else {
            screenState = 0;
        }
        this.level.score = 0;
    }

    /**
     * Applies a brick collision. The cell's hit handler runs first, since it may change the cell;
     * then the ball moves to the crossing in both fixed and pixel units. For ball states 0, 3 and
     * 5 the ball bounces: if the cell is still solid, its pixel position steps one pixel back
     * against the motion and fixedY is rebuilt from it, then dx flips for a vertical face or dy
     * for a horizontal one. Other states keep their direction.
     */
    private void placeBall(Ball ball, int hitX, int hitY, int gridX, int y, boolean hitVertical) {
        this.level.cells[y][gridX].hit(ball);
        ball.fixedX = hitX;
        ball.fixedY = hitY;
        ball.x = hitX >> 4;
        ball.y = hitY >> 4;
        if (ball.state == 0 || ball.state == 3 || ball.state == 5) {
            if (this.level.cells[y][gridX].state > 0) {
                if (ball.dy > 0) {
                    --ball.y;
                } else {
                    ++ball.y;
                }
                if (ball.dx > 0) {
                    --ball.x;
                } else {
                    ++ball.x;
                }
                ball.fixedY = ball.y << 4;
            }
            if (hitVertical) {
                ball.dx *= -1;
            } else {
                ball.dy *= -1;
            }
        }
    }

    /**
     * Drops the SMS text and labels, consumes the cancel press and goes to the high-score screen.
     */
    private void goToResetSms() {
        this.smsLines = null;
        this.sendLabel = null;
        this.contLabel = null;
        screenState = 1;
        InputState.cancelPressed = false;
        System.gc();
    }

    /**
     * Draws the menu background centred, then each SMS line centred, starting at the list top;
     * null lines still take up a line of space. The send label appears only while the offer is
     * open (stage 1), and the continue label is always drawn.
     */
    private void drawSmsText() {
        if (this.smsLines == null) {
            return;
        }
        int lineCount = this.smsLines.length;
        int y = MainMenu.listTop;
        GameCanvas.currentGraphics.drawImage(MainMenu.splashImage, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
        for (int i = 0; i < lineCount; ++i) {
            if (this.smsLines[i] != null) {
                TextRenderer.drawString(GameCanvas.currentGraphics, (String)this.smsLines[i], GameCanvas.screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
            }
            y += MainMenu.lineHeight;
        }
        if (this.smsStage == 1) {
            TextRenderer.drawString(GameCanvas.currentGraphics, this.sendLabel, 1, GameCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
        }
        TextRenderer.drawString(GameCanvas.currentGraphics, this.contLabel, GameCanvas.screenWidth - 1, GameCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Steps the score-SMS dialogue. Stage 0 checks that sending is possible and that a number is
     * configured, treating a lookup that returns the key itself as none; otherwise it goes to the
     * scores. It then loads the offer text. In stage 1, OK sends the prefix, score, "++" and a
     * hash, moving to stage 2 on success or 3 on failure, while cancel leaves. Stage 2 waits for
     * cancel to leave, and in stage 3 cancel returns to the offer for another try.
     */
    private void handleSms() {
        if (this.smsStage == 0) {
            if (!SmsSender.isAvailable() || translations.getString("SMS_NUM").equals("SMS_NUM")) {
                screenState = 1;
                return;
            }
            // loadText turns the offer text into the line array that drawSmsText shows.
            this.smsLines = scoreMenu.loadText(translations.getString("SMS_TEXT") + "\n", null);
            this.smsStage = 1;
            this.sendLabel = translations.getString("SEND");
            this.contLabel = translations.getString("CONT");
        } else if (this.smsStage == 1) {
            if (InputState.okPressed) {
                this.smsLines = null;
                // With prefix P and score 1200, the text is P1200++ and its hash is appended next.
                String text = translations.getString("SMS_PREFIX") + this.smsScore + "++";
                // Append the checksum of the message text.
                text = text + Hasher.hash(text);
                if (SmsSender.send(translations.getString("SMS_NUM"), text)) {
                    this.smsStage = 2;
                    this.smsLines = scoreMenu.loadText(translations.getString("SMS_OK") + "\n", null);
                } else {
                    this.smsStage = 3;
                    this.smsLines = scoreMenu.loadText(translations.getString("SMS_FAIL") + "\n", null);
                }
                System.gc();
                InputState.okPressed = false;
            } else if (InputState.cancelPressed) {
                this.goToResetSms();
            }
        } else if (this.smsStage == 2) {
            if (InputState.cancelPressed) {
                this.goToResetSms();
            }
        } else if (this.smsStage == 3 && InputState.cancelPressed) {
            this.smsLines = null;
            this.smsLines = scoreMenu.loadText(translations.getString("SMS_TEXT") + "\n", null);
            this.smsStage = 1;
            InputState.cancelPressed = false;
            System.gc();
        }
    }
}
