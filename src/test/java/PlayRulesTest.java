/*
 * Checks the board, block, ball, capsule and paddle rules by calling them directly on the shared
 * game object, with no key presses involved. Each test sets cells, score and unit counts by hand,
 * then asserts on the state values that come back. The setup takes the game, board, paddle and
 * first ball from GameLib.game, resets the paddle and installs a fresh Random. Tests that need a
 * fixed random outcome replace that Random with a subclass whose nextInt returns chosen values.
 * Private fields and methods of the game are reached through Phone.get, Phone.set and Phone.call,
 * so those names must match the game code.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The rules the play jobs rest on, called directly while the game loop stands idle. */
public class PlayRulesTest {
    /**
     * These are re-read from GameLib.game before every test. plain is ball 0, which the fire-ball
     * test sets to state 5 and then restores.
     */
    private HeroGame game;
    private Board board;
    private Paddle hero;
    private Ball plain;

    @Before
    public void idle() {
        Phone.idle();
        game = GameLib.game;
        board = game.level;
        hero = game.hero;
        // Resetting the paddle keeps a mode or armed flag left by a caught capsule in an earlier
        // test from carrying over.
        hero.reset();
        plain = game.balls[0];
        // This replaces any fixed-draw Random subclass that an earlier test left in the static
        // field.
        HeroGame.random = new Random();
    }

    @Test
    public void loadRoundReadsCrLfRowsAndMapsCodesToBlockTypesAndHits() throws Exception {
        board.loadRound(15);
        // The round file is read on its own and split on CRLF, so each row string lines up with
        // one board row.
        String[] rows = new String(Files.readAllBytes(Paths.get("src/main/resources/ark_res/round15.txt")), "US-ASCII").split("\r\n");
        assertEquals(21, rows.length);
        // A code letter's index picks its type and hit count. For example 'b' is index 1, giving
        // type 2 with 3 hits, and 'i' is index 8, giving type 1 again but with 2 hits.
        String codes = "abcdefghij";
        int[] types = {1, 2, 3, 4, 5, 6, 7, 8, 1, 9};
        int[] hits = {2, 3, 1, 1, 1, 1, 1, 1, 2, 5};
        int units = 0;
        for (int row = 0; row < Board.rows; row++) {
            for (int col = 0; col < Board.columns; col++) {
                // Any character outside the codes gives -1, which must leave an empty cell with
                // both state and delay at 0.
                int code = codes.indexOf(rows[row].charAt(col));
                Cell cell = board.cells[row][col];
                assertEquals(code < 0 ? 0 : types[code], cell.state);
                // For a loaded block, delay holds the hit count from the table.
                assertEquals(code < 0 ? 0 : hits[code], cell.delay);
                // Only the remaining letters add their hits, so three 'a' blocks would add 2 each,
                // 6 in all.
                if (code != 2 && code != 4 && code >= 0) {
                    units += hits[code];
                }
            }
        }
        // silver (c) and grey (e) blocks are left out of the count
        assertEquals(units, board.totalUnits);
    }

    @Test
    public void aMultiHitBlockStepsThroughItsFramesThenFlashesAndIsErased() {
        // A type 2 block with 3 hits. Score 0 and totalUnits 3 let each counter be read off after
        // every hit.
        Cell cell = board.cells[10][5];
        cell.applyState(2, 3);
        board.score = 0;
        board.totalUnits = 3;
        // Each hit except the last swaps the cell's private image to the next hitFrames entry.
        cell.hit(plain);
        assertSame(board.hitFrames[1], Phone.get(cell, "image"));
        cell.hit(plain);
        assertSame(board.hitFrames[2], Phone.get(cell, "image"));
        // Score rises by one per hit, so it is 2 after two hits.
        assertEquals(2, board.score);
        cell.hit(plain);
        // The third hit breaks the block into the transient state -100, shows blockFrames[0],
        // makes the score 3 and leaves totalUnits at 0.
        assertEquals(-100, cell.state);
        assertSame(board.blockFrames[0], Phone.get(cell, "image"));
        assertEquals(3, board.score);
        assertEquals(0, board.totalUnits);
        // A single updateState call takes -100 to 0, which erases the cell.
        cell.updateState();
        assertEquals(0, cell.state);
    }

    @Test
    public void greyBlocksWithstandAPlainBallAndSilverBlocksHideAndComeBack() {
        Cell grey = board.cells[10][2];
        // A type 5 block hit by a plain ball keeps its state and adds no score.
        grey.applyState(5, 1);
        board.score = 0;
        grey.hit(plain);
        assertEquals(5, grey.state);
        assertEquals(0, board.score);

        Cell silver = board.cells[10][3];
        // A type 3 block goes to state -101 when hit, scores 1 and leaves totalUnits at 4.
        silver.applyState(3, 1);
        board.totalUnits = 4;
        silver.hit(plain);
        assertEquals(-101, silver.state);
        assertEquals(1, board.score);
        assertEquals(4, board.totalUnits);
        // once hidden, it comes back when the random draw says so, after its two effects end
        HeroGame.random = new Random() {
            public int nextInt() {
                return 0;
            }
        };
        // At most 20 frames are drawn, stopping early once the state is 3 again, so the assertion
        // fails if 20 frames were not enough.
        for (int frame = 0; frame < 20 && silver.state != 3; frame++) {
            silver.drawCell();
        }
        assertEquals(3, silver.state);
    }

    @Test
    public void aDetonatorSetsOffTheLowestExplosiveWhoseBlastChains() {
        Phone.clearBoard(board);
        // A type 4 detonator at row 3, type 8 explosives at rows 4 and 8, a type 6 block at (7,4)
        // beside the row-8 explosive at (8,5), and a type 7 block at (9,7) beside only the
        // explosive at (8,6).
        Cell detonator = board.cells[3][5];
        detonator.applyState(4, 1);
        Cell higher = board.cells[4][0];
        higher.applyState(8, 1);
        board.cells[7][4].applyState(6, 1);
        Cell chained = board.cells[8][6];
        chained.applyState(8, 1);
        board.cells[8][5].applyState(8, 1);
        Cell farther = board.cells[9][7];
        farther.applyState(7, 1);
        board.score = 0;
        // One hit on the detonator drives the whole chain checked below.
        detonator.hit(plain);
        assertEquals(-100, detonator.state);
        // the lowest explosive's blast breaks its neighbours and starts the next explosive's countdown
        assertEquals(-100, board.cells[7][4].state);
        assertEquals(-103, chained.state);
        // The row-4 explosive and the block two columns from (8,5) are untouched by the first
        // blast.
        assertEquals(8, higher.state);
        assertEquals(7, farther.state);
        // the lowest explosive is spent and counted once, and the next detonator sets off the higher one
        Cell lowest = board.cells[8][5];
        assertEquals(-104, lowest.state);
        assertEquals(0, lowest.delay);
        // The score is 4 after this single hit.
        assertEquals(4, board.score);
        // A second detonator finds the row-8 explosive already spent, so it sets off the row-4 one
        // instead.
        board.cells[2][0].applyState(4, 1);
        board.cells[2][0].hit(plain);
        assertEquals(-104, lowest.state);
        assertEquals(-104, higher.state);
        // Seven updateState calls run out chained's countdown. It then blasts to -104 and breaks
        // its neighbour at (9,7) to -100.
        for (int frame = 0; frame < 7; frame++) {
            chained.updateState();
        }
        assertEquals(-104, chained.state);
        assertEquals(-100, farther.state);
        // Drawing frames clears the spent -104 state to 0 within ten frames.
        for (int frame = 0; frame < 10 && chained.state != 0; frame++) {
            chained.drawCell();
        }
        assertEquals(0, chained.state);
    }

    @Test
    public void theLargestFireBallBlastsTheBlockItStrikesOnceWithItsNeighbours() {
        Phone.clearBoard(board);
        Cell struck = board.cells[10][5];
        // totalUnits 5 is the 3 hits of the struck block plus the 2 of its type 1 neighbour.
        struck.applyState(2, 3);
        board.cells[10][6].applyState(1, 2);
        board.totalUnits = 5;
        board.score = 0;
        // State 5 is the ball the test name calls the largest fire ball.
        plain.setState(5);
        // One hit blasts the struck block to -104 and breaks its neighbour, taking all 5 units and
        // scoring 5.
        struck.hit(plain);
        assertEquals(-104, struck.state);
        assertEquals(-100, board.cells[10][6].state);
        assertEquals(0, board.totalUnits);
        assertEquals(5, board.score);
        // Hitting the already blasted cell again adds nothing.
        struck.hit(plain);
        assertEquals(5, board.score);
        // This restores the shared ball so later tests see state 0.
        plain.setState(0);
    }

    @Test
    public void theBallLeavesThePaddleByWhereItLandsBouncesOffWallsAndIsLostBelow() {
        Ball ball = new Ball(0);
        ball.setState(0);
        ball.setActive(true);
        ball.speed = 1;
        ball.margin = board.gridLeft;
        ball.floor = board.gridTop;
        ball.dx = 0;
        ball.dy = 16;
        // The paddle spans 100 to 130 with centre 115, and the ball lands 10 to the right of
        // centre.
        ball.setPosition(125, 199);
        assertFalse(ball.bounceOff(115, 200, 100, 130, false));
        // That offset gives dx 5 and dy -15. y is then set to 200 minus halfSize, so the ball
        // rests on the paddle top, and false means the ball is not lost.
        assertEquals(5, ball.dx);
        assertEquals(-15, ball.dy);
        assertEquals(200 - ball.halfSize, ball.y);
        // dead centre still leans to one side
        ball.dy = 16;
        ball.setPosition(115, 199);
        ball.bounceOff(115, 200, 100, 130, false);
        // A landing at the exact centre still comes out with dx -1 and dy -16.
        assertEquals(-1, ball.dx);
        assertEquals(-16, ball.dy);
        // the sticky paddle holds the ball and carries it
        ball.dy = 16;
        ball.setPosition(110, 199);
        // On the sticky paddle a ball landing 5 left of centre goes inactive. Its offset from the
        // centre is kept, so a later call with centre 140 puts it at 140 plus that offset.
        ball.bounceOff(115, 200, 100, 130, true);
        assertFalse(ball.active);
        int offset = ball.x - 115;
        ball.bounceOff(140, 200, 125, 155, true);
        assertEquals(140 + offset, ball.x);
        // walls and the top turn it back
        ball.setActive(true);
        ball.dx = -2;
        ball.dy = -15;
        // Moving left at dx -2 one pixel inside gridLeft flips dx to 2. At gridTop, dy -15 flips
        // to 15.
        ball.setPosition(board.gridLeft + 1, 100);
        ball.bounceOff(115, 200, 100, 130, false);
        assertEquals(2, ball.dx);
        ball.setPosition(100, board.gridTop);
        ball.bounceOff(115, 200, 100, 130, false);
        assertEquals(15, ball.dy);
        // At the screen height, bounceOff returns true and deactivates the ball.
        ball.setPosition(20, GameCanvas.screenHeight);
        assertTrue(ball.bounceOff(115, 200, 100, 130, false));
        assertFalse(ball.active);
    }

    @Test
    public void speedScaleSteepensTheBounceNearThePaddleCentre() {
        // These are paired dx and expected dy values, which fall as dx moves from the centre. The
        // negative entries fit the same sequence, so dx 0 gives 16, 9 gives 13 and 17 gives 1.
        int[] dx = {0, 3, 4, -6, 7, 9, 11, 12, 13, 14, -15, 16, 17};
        int[] dy = {16, 16, 15, 15, 14, 13, 12, 11, 10, 8, 5, 2, 1};
        for (int i = 0; i < dx.length; i++) {
            assertEquals("dx " + dx[i], dy[i], plain.speedScale(dx[i]));
        }
    }

    @Test
    public void checkHitFindsTheCrossingOfACellSideAndRejectsMissesAndCorners() {
        // The segment endpoints and result arrays are private to the game and indexed by slot.
        // These tests use slots 0 and 1.
        int[] x1 = (int[]) Phone.get(game, "edgeX1");
        int[] y1 = (int[]) Phone.get(game, "edgeY1");
        int[] x2 = (int[]) Phone.get(game, "edgeX2");
        int[] y2 = (int[]) Phone.get(game, "edgeY2");
        boolean[] noHit = (boolean[]) Phone.get(game, "noHit");
        int bottom = board.rowBottom(5);
        int left = board.columnX(3);
        // The segment runs from 32 below the row-5 bottom to 32 above it, moving 16 across. It
        // therefore meets the bottom side halfway, at mid + 8.
        int mid = left + 64;
        x1[0] = mid;
        y1[0] = bottom + 32;
        x2[0] = mid + 16;
        y2[0] = bottom - 32;
        noHit[0] = true;
        assertEquals(Boolean.TRUE, Phone.call(game, "checkHit", 3, 5, 0, 0));
        assertFalse(noHit[0]);
        assertEquals(mid + 8, ((int[]) Phone.get(game, "hitPointX"))[0]);
        assertEquals(bottom, ((int[]) Phone.get(game, "hitPointY"))[0]);
        assertEquals(5, ((int[]) Phone.get(game, "hitTileY"))[0]);
        assertFalse(((boolean[]) Phone.get(game, "hitVertical"))[0]);
        // a segment that stops short of the side, and one that meets it at the corner
        y2[0] = bottom + 1;
        assertEquals(Boolean.FALSE, Phone.call(game, "checkHit", 3, 5, 0, 0));
        // A vertical segment at x = left meets the bottom side only at its corner, which is
        // rejected.
        x1[0] = left;
        x2[0] = left;
        y2[0] = bottom - 32;
        assertEquals(Boolean.FALSE, Phone.call(game, "checkHit", 3, 5, 0, 0));
        // the left side is a vertical hit
        x1[1] = left - 32;
        y1[1] = board.rowY(5) + 64;
        x2[1] = left + 32;
        y2[1] = board.rowY(5) + 64;
        noHit[1] = true;
        assertEquals(Boolean.TRUE, Phone.call(game, "checkHit", 3, 5, 3, 1));
        assertTrue(((boolean[]) Phone.get(game, "hitVertical"))[1]);
    }

    /**
     * Spawns a capsule of the given code just above and left of the paddle, so processEvents
     * catches it. Returns what processEvents gives back for the life count.
     */
    private int catchCapsule(int code, int lives) {
        hero.spawnEffect(code, hero.paddleX - 5, hero.paddleY - 4);
        return hero.processEvents(lives, game.ballCount);
    }

    @Test
    public void caughtCapsulesActByTheirCodes() {
        // Code 7 raises 3 lives to 4, and code 11 adds a second live ball.
        assertEquals(4, catchCapsule(7, 3));
        catchCapsule(11, 3);
        assertEquals(2, hero.ballCount);
        assertTrue(game.balls[1].alive);
        int speed = plain.speed;
        // Code 5 raises the ball speed by one and code 10 takes it back.
        catchCapsule(5, 3);
        assertEquals(speed + 1, plain.speed);
        catchCapsule(10, 3);
        assertEquals(speed, plain.speed);
        // Codes 8, 9 and 6 set the ball state to 1, 0 and 3.
        catchCapsule(8, 3);
        assertEquals(1, plain.state);
        catchCapsule(9, 3);
        assertEquals(0, plain.state);
        catchCapsule(6, 3);
        assertEquals(3, plain.state);
        catchCapsule(2, 3);
        assertTrue(hero.clueShown);
        catchCapsule(3, 3);
        assertEquals(1, hero.mode);
        // while the paddle changes, capsules are lost
        assertEquals(3, catchCapsule(7, 3));
        // Each mode-changing capsule is tried after a reset, since capsules are lost while the
        // paddle is changing.
        hero.reset();
        catchCapsule(4, 3);
        assertEquals(3, hero.mode);
        hero.reset();
        catchCapsule(1, 3);
        assertEquals(5, hero.mode);
        assertTrue(hero.armed);
        hero.reset();
        catchCapsule(12, 3);
        assertEquals(7, hero.mode);
        int x = hero.paddleX;
        // In mode 7, one moveBar(false) call moves the paddle left by twice baseStep.
        hero.moveBar(false);
        assertEquals(x - 2 * Paddle.baseStep, hero.paddleX);
    }

    @Test
    public void aCapsuleFallsUntilThePaddleCatchesItOrItLeavesTheScreen() {
        Hazard capsule = new Hazard();
        // A capsule that has not been reset yields 0 even against a 500-wide span.
        assertEquals(0, capsule.collide(0, 0, 500));
        capsule.reset(4, 50, 190);
        // After a reset to code 4 at (50, 190), the first collide with arguments 45, 196, 30
        // returns 0. The second returns code 4 and clears the state.
        assertEquals(0, capsule.collide(45, 196, 30));
        assertEquals(4, capsule.collide(45, 196, 30));
        assertEquals(0, capsule.state);
        capsule.reset(4, 50, 214);
        // Starting at y 214 against a span far to the left, the capsule keeps state 4 for one
        // call. It then drops to state 0 without returning a code.
        assertEquals(0, capsule.collide(0, 100, 10));
        assertEquals(4, capsule.state);
        assertEquals(0, capsule.collide(0, 100, 10));
        assertEquals(0, capsule.state);
    }

    @Test
    public void theBombCostsALifeWhenItLandsOnThePaddle() {
        // The bomb is placed one pixel above the paddle's position so that render lands it there.
        hero.bonusBall.setPosition(hero.paddleX, hero.paddleY - 1);
        hero.bonusBall.setActive(true);
        Phone.set(game, "lives", Integer.valueOf(3));
        // render needs a Graphics to draw into, so a small image's Graphics is installed first.
        FrameSheet.graphics = Image.createImage(10, 10).getGraphics();
        hero.render();
        assertEquals(2, ((Integer) Phone.get(game, "lives")).intValue());
        assertFalse(hero.bonusBall.active);
    }

    @Test
    public void aRoundEndsOnlyWhenTheRecountFindsNoHitsLeft() {
        Phone.clearBoard(board);
        int level = HeroGame.currentLevel;
        // A -103 countdown with delay 4, a grey block and a hidden silver block. The recount finds
        // 4 units, which are the countdown's delay alone.
        board.cells[5][5].applyState(-103, 4);
        board.cells[6][5].applyState(5, 1);
        board.cells[7][5].applyState(-101, 1);
        board.totalUnits = 0;
        Phone.call(game, "updateGame");
        // an explosive counting down still holds the round
        assertEquals(4, board.totalUnits);
        assertEquals(level, HeroGame.currentLevel);
        // With the countdown cleared, the recount finds 0 and the level advances by one.
        board.cells[5][5].applyState(0, 0);
        board.totalUnits = 0;
        Phone.call(game, "updateGame");
        assertEquals(level + 1, HeroGame.currentLevel);
    }

    @Test
    public void mirroredAndTurnedFramesShowTheSheetsPixelsTurned() {
        Image image = Image.createImage(40, 20);
        Graphics graphics = image.getGraphics();
        FrameSheet.graphics = graphics;
        // The plain frame is 5 wide and 10 tall. The mirrored copy goes 10 to the right, and the
        // two turned copies go at x 20, one under the other.
        FrameSheet.findFrame("t1_L.png").draw(0, 0);
        FrameSheet.findFrame("t1_L.png_mr").draw(10, 0);
        FrameSheet.findFrame("t1_L.png_dn").draw(20, 0);
        FrameSheet.findFrame("t1_L.png_up").draw(20, 10);
        int[] pixels = new int[40 * 20];
        image.getRGB(pixels, 0, 40, 0, 0, 40, 20);
        for (int y = 0; y < 10; y++) {
            for (int x = 0; x < 5; x++) {
                int plainPixel = pixels[y * 40 + x];
                // The mirror maps column x to 4 - x, so plain (0,0) is expected at (14,0).
                assertEquals(plainPixel, pixels[y * 40 + 10 + 4 - x]);
                // turned a quarter clockwise (down) and anticlockwise (up)
                assertEquals(plainPixel, pixels[x * 40 + 20 + 9 - y]);
                assertEquals(plainPixel, pixels[(10 + 4 - x) * 40 + 20 + y]);
            }
        }
        // This confirms the frame's pixels differ, so the comparisons above could fail.
        assertTrue(pixels[0] != pixels[4] && pixels[4] != pixels[9 * 40 + 4]);
    }
}
