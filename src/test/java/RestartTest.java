/*
 * Runs an exit and a second boot against a file record store kept under a new temporary user.home.
 * The first run clears round 1, turns sound on and exits. After the game thread ends, the test
 * checks that the static sound player and menu are null. The second boot must bring back round 2,
 * sound on and a Continue row that resumes round 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Exit, and a new start that reads the saved round and sound back from the file record store. */
public class RestartTest {
    @Test
    public void exitStopsTheGameAndTheNextStartContinuesTheSavedRound() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("phone").toString());
        Phone.rms = "file";
        Phone.play();
        Board board = GameLib.game.level;
        Phone.clearBoard(board);
        Phone.waitFor("round 2", () -> HeroGame.screenState == 261 && board.cells[2][5].state > 0);
        Phone.menu();
        // Choosing the row labelled Sound off turns sound on.
        Phone.choose(Phone.row("Sound off"));
        Phone.waitFor("sound on", () -> SoundPlayer.soundEnabled);

        Phone.choose(Phone.row("Exit"));
        Phone.waitFor("game thread ended", () -> GameLib.thread == null);
        assertNull(HeroGame.sound);
        assertNull(HeroGame.mainMenu);

        // screenState and GameLib.game are reset by hand so the new boot starts fresh.
        HeroGame.screenState = -1;
        GameLib.game = null;
        Phone.boot();
        assertEquals(2, HeroGame.currentLevel);
        assertTrue(SoundPlayer.soundEnabled);
        Phone.menu();
        assertEquals("Continue", HeroGame.mainMenu.labels[0]);
        Phone.row("Sound on");
        Phone.choose(0);
        Phone.waitFor("ready screen", () -> HeroGame.screenState == 253);
        Phone.game(Canvas.UP);
        Phone.waitFor("play", () -> HeroGame.screenState == 254);
        // round 2 opens with one block on its third row
        assertEquals(0, GameLib.game.level.cells[2][4].state);
        assertTrue(GameLib.game.level.cells[2][5].state > 0);
    }
}
