import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest {
    /** The logo, the loading bar, the WAP prompt on an early run, then the menu with its rows from /translate. */
    @Test
    public void startsThroughLogoAndLoadingBarAndWapPromptToTheMainMenu() {
        long started = System.currentTimeMillis();
        Phone.boot();
        // the logo holds 1.5 s, then the bar fills and holds at 100 % for 1.5 s
        assertTrue(System.currentTimeMillis() - started >= 3000);
        // The bar has reached 100 before the menu appears.
        assertEquals(Integer.valueOf(100), Phone.get(GameLib.game, "progress"));
        // a new record store gives sound off, run 1 and round 1
        assertFalse(SoundPlayer.soundEnabled);
        assertEquals(1L, HeroGame.saveCounter);
        assertEquals(1, HeroGame.currentLevel);
        assertEquals(MainMenu.STATE_WAP, HeroGame.mainMenu.state);
        // FIRE leaves the WAP prompt.
        Phone.game(Canvas.FIRE);
        Phone.waitFor("menu", () -> HeroGame.mainMenu.state == MainMenu.STATE_MENU);
        assertEquals(0, HeroGame.screenState);
        // These are the menu rows in order, read from /translate.
        assertArrayEquals(new String[] {"Start", "High scores", "Help", "Enter name", "Sound off", "About", "More games", "Exit"},
                HeroGame.mainMenu.labels);
    }
}
