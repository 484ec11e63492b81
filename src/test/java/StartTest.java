import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest {
    /** Splash, loading bar, the WAP prompt on an early run, then the menu with its rows from /translate. */
    @Test
    public void startsThroughLoadingAndWapPromptToTheMainMenu() {
        Phone.boot();
        assertEquals(MainMenu.STATE_WAP, HeroGame.mainMenu.state);
        Phone.game(Canvas.FIRE);
        Phone.waitFor("menu", () -> HeroGame.mainMenu.state == MainMenu.STATE_MENU, 2000);
        assertEquals(0, HeroGame.screenState);
        assertArrayEquals(new String[] {"Start", "High scores", "Help", "Enter name", "Sound off", "About", "More games", "Exit"},
                HeroGame.mainMenu.labels);
    }
}
