/*
 * Drives the running game through key presses and menu choices via the Phone helper. It then polls
 * static and private state with Phone.waitFor until a screen or board condition holds. Before each
 * test the MIDlet is booted and a full score table is saved. Screen states are compared as raw
 * numbers, and the waitFor labels name the screen each one is expected to be. Private fields such
 * as lives are read and written through reflection helpers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The play jobs, each driven by key presses through the running MIDlet. */
public class PlayTest {
    private HeroGame game;
    private Board board;
    private Paddle hero;

    @Before
    public void start() {
        Phone.boot();
        game = GameLib.game;
        board = game.level;
        hero = game.hero;
        // a full table, so that losing with a low score goes back to the menu without a name prompt
        Phone.saveTable(1000, 1);
    }

    /**
     * lives is private to the game, so it is read through reflection.
     */
    private int lives() {
        return ((Integer) Phone.get(game, "lives")).intValue();
    }

    @Test
    public void startLoadsRoundOneAndShowsItsLevelScreenThenTheReadyScreen() {
        // A used level, score and life count are set first, so the asserts show that Start resets
        // them to 1, 0 and 5.
        HeroGame.currentLevel = 4;
        board.score = 40;
        Phone.set(game, "lives", Integer.valueOf(2));
        Phone.menu();
        Phone.choose(Phone.row("Start"));
        Phone.waitFor("level screen", () -> HeroGame.screenState == 261);
        long shown = System.currentTimeMillis();
        assertEquals(1, HeroGame.currentLevel);
        assertEquals(5, lives());
        assertEquals(0, board.score);
        // Type 7 at (2,0) shows that round one's layout was loaded.
        assertEquals(7, board.cells[2][0].state);
        Phone.waitFor("ready screen", () -> HeroGame.screenState == 253);
        // The level screen must stay up at least 1300 ms before the ready screen.
        assertTrue(System.currentTimeMillis() - shown >= 1300);
        Phone.game(Canvas.UP);
        Phone.waitFor("play", () -> HeroGame.screenState == 254);
    }

    @Test
    public void heldArrowMovesThePaddleToTheGridEdgeAndFireLaunchesTheBall() {
        Phone.play();
        int startX = hero.paddleX;
        int right = GameLib.canvas.getKeyCode(Canvas.RIGHT);
        // The key stays pressed, and the test waits until InputState.holdingRight clears at the
        // edge before releasing it.
        GameLib.canvas.keyPressed(right);
        Phone.waitFor("paddle at the edge", () -> !InputState.holdingRight);
        GameLib.canvas.keyReleased(right);
        assertTrue(hero.paddleX > startX);
        int edge = board.gridLeft + board.gridWidth;
        // paddleX plus half the width ends at or past the grid's right edge by less than one
        // baseStep.
        assertTrue(hero.paddleX + hero.paddleWidth / 2 >= edge);
        assertTrue(hero.paddleX + hero.paddleWidth / 2 < edge + Paddle.baseStep);
        // the ball rides the paddle until fire
        assertFalse(game.balls[0].active);
        // While riding, the ball's x is paddleX plus halfSize.
        assertEquals(hero.paddleX + game.balls[0].halfSize, game.balls[0].x);
        Phone.launch();
    }

    @Test
    public void theBallBreaksTheBlockItReachesScoresAndBounces() {
        Phone.play();
        Phone.launch();
        Phone.waitFor("a hit", () -> board.score > 0);
        // After the hit the ball is moving down again.
        assertTrue(game.balls[0].dy > 0);
        Cell hit = null;
        // Exactly one cell in row 6 must have changed from type 7, and that is the block the ball
        // hit.
        for (int col = 0; col < Board.columns; col++) {
            if (board.cells[6][col].state != 7) {
                assertEquals(null, hit);
                hit = board.cells[6][col];
            }
        }
        assertNotNull(hit);
        Cell broken = hit;
        Phone.waitFor("block erased", () -> broken.state == 0);
        // A pixel inside the erased cell on the screen image must match the background buffer,
        // showing the block was drawn over.
        int x = broken.posX + 4;
        int y = broken.posY + 4;
        int[] shown = new int[1];
        int[] background = new int[1];
        board.screenImage.getRGB(shown, 0, 1, x, y, 1, 1);
        board.bufferImage.getRGB(background, 0, 1, x, y, 1, 1);
        assertEquals(background[0], shown[0]);
    }

    @Test
    public void aCaughtArmedCapsuleGivesSideShotsThatBreakBlocks() {
        Phone.play();
        for (int col = 0; col < Board.columns; col++) {
            // Every row-6 block carries bonus 1, so whichever one breaks drops the capsule that
            // arms the paddle.
            board.cells[6][col].bonus = 1;
        }
        Phone.launch();
        Phone.waitFor("a hit", () -> board.score > 0);
        // the ball rests on the paddle while the capsule falls
        game.balls[0].active = false;
        Phone.waitFor("armed paddle", () -> hero.mode == 5 && hero.armed);
        Phone.settle();
        int[] lowest = new int[2];
        for (int side = 0; side < 2; side++) {
            // The shots start 11 either side of the paddle. For each side, the scan climbs from
            // row 20 to the lowest block and packs row and column into one int.
            int col = board.columnAt(hero.paddleX + (side == 0 ? -11 : 11));
            int row = 20;
            while (board.cells[row][col].state <= 0) {
                row--;
            }
            lowest[side] = row * Board.columns + col;
        }
        Phone.game(Canvas.FIRE);
        // The packed index is decoded by 11, which must equal Board.columns.
        Phone.waitFor("both shots hit", () -> board.cells[lowest[0] / 11][lowest[0] % 11].state <= 0
                && board.cells[lowest[1] / 11][lowest[1] % 11].state <= 0);
    }

    @Test
    public void aWandererEntersCapturesABallAndLetsItGoWhenAnotherBallTouchesIt() {
        Phone.play();
        Wanderer[] wanderers = (Wanderer[]) Phone.get(game, "wanderers");
        // the next two draws: spawn now, as kind 0
        HeroGame.random = new Random() {
            private int calls;

            public int nextInt() {
                return calls++ < 2 ? 0 : super.nextInt();
            }
        };
        // waitFor polls until slot 0 of the private wanderer array turns active.
        Phone.waitFor("a wanderer", () -> wanderers[0].active);
        Wanderer wanderer = wanderers[0];
        assertEquals(0, wanderer.kind);
        assertFalse(hero.exitAnim.finished && wanderer.centerY < 0);
        Ball ball = game.balls[0];
        // Putting the active ball on the wanderer's centre triggers the capture, which shows as
        // kind 3 with the ball as target and no longer alive.
        ball.setPosition(wanderer.centerX, wanderer.centerY);
        ball.active = true;
        Phone.waitFor("capture", () -> wanderer.kind == 3);
        assertSame(ball, wanderer.target);
        assertFalse(ball.alive);
        // catching the only ball costs a life and puts a new ball on the paddle
        assertEquals(4, lives());
        Phone.waitFor("ball carried", () -> ball.x == wanderer.centerX);
        // The replacement is whichever of the two ball slots is not the captured one.
        Ball other = game.balls[0] == ball ? game.balls[1] : game.balls[0];
        assertTrue(other.alive && !other.active);
        // The second ball is sent into the wanderer moving down at dx 1, dy 15.
        other.setPosition(wanderer.centerX, wanderer.centerY);
        other.dx = 1;
        other.dy = 15;
        other.active = true;
        // a wanderer carrying a ball lets it go when another ball touches it, and sends that one back
        Phone.waitFor("release", () -> !wanderer.active && hero.ballCount == 2);
        assertTrue(ball.alive);
        // The released ball is alive again and the touching ball now moves up.
        assertTrue(other.dy < 0);
    }

    @Test
    public void aLostBallCostsALifeAndTheLastLifeEndsTheGame() {
        Phone.play();
        Phone.launch();
        Phone.drop(game.balls[0]);
        // Dropping the ball shows the life-lost screen, with one life gone.
        Phone.waitFor("life lost", () -> HeroGame.screenState == 256);
        long shown = System.currentTimeMillis();
        assertEquals(4, lives());
        Phone.waitFor("play again", () -> HeroGame.screenState == 254);
        // Play resumes no sooner than 1300 ms later, with the ball back on the paddle.
        assertTrue(System.currentTimeMillis() - shown >= 1300);
        assertFalse(game.balls[0].active);

        Phone.set(game, "lives", Integer.valueOf(1));
        Phone.launch();
        // Emptying (2,0) lets the test see the round reload when that block returns as type 7.
        board.cells[2][0].applyState(0, 0);
        Phone.drop(game.balls[0]);
        // a low score leaves the table alone and goes to the menu; the round is loaded again with 5 lives
        Phone.waitFor("game over", () -> HeroGame.screenState == 0 && board.cells[2][0].state == 7);
        assertEquals(5, lives());
        // The table's top score is still the 1000 saved before the test.
        assertEquals(1000, HeroGame.scoreMenu.scores[0]);
    }

    @Test
    public void clearingARoundLoadsAndSavesTheNextAndShowsItsLevelScreen() throws Exception {
        Phone.play();
        Phone.clearBoard(board);
        // The wait requires both the level screen and a block at (2,5), which round 2 has.
        Phone.waitFor("round 2", () -> HeroGame.screenState == 261 && board.cells[2][5].state > 0);
        assertEquals(2, HeroGame.currentLevel);
        RecordStore store = RecordStore.openRecordStore("c", false);
        // Record 1 holds a boolean and a long before the int level, and that int must now be 2.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        in.readBoolean();
        in.readLong();
        assertEquals(2, in.readInt());
        store.closeRecordStore();
        assertEquals("Continue", HeroGame.mainMenu.labels[0]);
        Phone.waitFor("ready screen", () -> HeroGame.screenState == 253);
    }

    @Test
    public void roundEightOpensWithTheWinMessageAndRoundFiftyEndsTheGame() {
        Phone.play();
        HeroGame.currentLevel = 7;
        Phone.clearBoard(board);
        Phone.waitFor("win message", () -> HeroGame.screenState == 260);
        assertEquals(8, HeroGame.currentLevel);
        // The test waits past the win message's hold before pressing a key.
        Phone.sleep(1600);
        Phone.game(Canvas.UP);
        Phone.waitFor("key taken", () -> HeroGame.screenState != 260);
        // the level screen still holds its 1.5 s after the key
        assertEquals(261, HeroGame.screenState);
        Phone.waitFor("ready screen", () -> HeroGame.screenState == 253);
        Phone.game(Canvas.UP);
        Phone.waitFor("play", () -> HeroGame.screenState == 254);

        // Clearing round 50 returns to the menu, keeps the level at 50 and sets no resume request.
        HeroGame.currentLevel = 50;
        Phone.clearBoard(board);
        Phone.waitFor("menu", () -> HeroGame.screenState == 0);
        assertEquals(50, HeroGame.currentLevel);
        assertFalse(HeroGame.resumeRequested);
    }

    @Test
    public void theLeftSoftKeyAndLosingTheFocusPauseToTheMenuAndContinueResumes() {
        Phone.play();
        Phone.launch();
        board.score = 7;
        Phone.key(Phone.LEFT_SOFT);
        // The left soft key leaves play for the menu, whose first row now reads Continue.
        Phone.waitFor("pause", () -> HeroGame.screenState != 254);
        assertEquals(0, HeroGame.screenState);
        int x = game.balls[0].x;
        int y = game.balls[0].y;
        assertEquals("Continue", HeroGame.mainMenu.labels[0]);
        Phone.choose(0);
        Phone.waitFor("ready screen", () -> HeroGame.screenState == 253);
        // Continue restores the ball position and score exactly.
        assertEquals(x, game.balls[0].x);
        assertEquals(y, game.balls[0].y);
        assertEquals(7, board.score);
        Phone.game(Canvas.UP);
        Phone.waitFor("play", () -> HeroGame.screenState == 254);

        // hideNotify pauses at once, so the state is checked without waiting, and it sets
        // resumeRequested.
        GameLib.canvas.hideNotify();
        assertEquals(0, HeroGame.screenState);
        assertTrue(HeroGame.resumeRequested);
        Phone.choose(0);
        Phone.waitFor("ready screen", () -> HeroGame.screenState == 253);
        Phone.game(Canvas.UP);
        Phone.waitFor("play", () -> HeroGame.screenState == 254);
        // pauseApp likewise drops to the menu immediately.
        GameLib.instance.pauseApp();
        assertEquals(0, HeroGame.screenState);
    }

    @Test
    public void twoDigitsAndPoundJumpToThatRound() {
        Phone.play();
        Phone.set(game, "lives", Integer.valueOf(2));
        // only 01 to 50 name a round
        Phone.key(Canvas.KEY_NUM5);
        // 5 then 1 names round 51, so play and level 1 are unchanged.
        Phone.key(Canvas.KEY_NUM1);
        Phone.key(Canvas.KEY_POUND);
        assertEquals(254, HeroGame.screenState);
        assertEquals(1, HeroGame.currentLevel);
        Phone.key(Canvas.KEY_NUM1);
        Phone.key(Canvas.KEY_NUM2);
        Phone.key(Canvas.KEY_POUND);
        // 1, 2 and # jump to round 12's level screen and reset lives from 2 to 5.
        Phone.waitFor("round 12", () -> HeroGame.screenState == 261 && board.cells[2][5].state > 0);
        assertEquals(12, HeroGame.currentLevel);
        assertEquals(5, lives());
    }
}
