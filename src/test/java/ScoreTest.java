/*
 * Plays to a new high score against a saved ten-entry table. It then checks the name box, where
 * the score enters the table, the SMS text and the path taken when sending fails. The private
 * smsStage is read through reflection, and stages 1, 2 and 3 are waited for as the offer, sent and
 * failed steps.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Test;

/** A new high score: the name, the table and the score SMS. */
public class ScoreTest {
    private HeroGame game;

    @Before
    public void start() {
        Phone.boot();
        game = GameLib.game;
        Phone.saveTable(100, 10);
    }

    private int smsStage() {
        return ((Integer) Phone.get(game, "smsStage")).intValue();
    }

    @Test
    public void aNewHighScoreAsksTheNameEntersTheTableAndIsSentBySms() {
        // With no name entered yet, losing with a high score opens a TextBox.
        MainMenu.nameEntered = false;
        Phone.play();
        game.level.score = 55;
        Phone.set(game, "lives", Integer.valueOf(1));
        Phone.launch();
        Phone.drop(game.balls[0]);
        Display display = Display.getDisplay(GameLib.instance);
        Phone.waitFor("name box", () -> display.getCurrent() instanceof TextBox);
        TextBox box = (TextBox) display.getCurrent();
        box.setString("BOB");
        ((CommandListener) Phone.getIn(box, Displayable.class, "listener")).commandAction(MainMenu.okCommand, box);
        Phone.waitFor("sms offer", () -> HeroGame.screenState == 4 && smsStage() == 1);
        HeroGame.scoreMenu.loadScores(1);
        // BOB's 55 lands sixth, between P4 and P5, and the table still holds ten names.
        assertArrayEquals(new String[] {"P0", "P1", "P2", "P3", "P4", "BOB", "P5", "P6", "P7", "P8"}, HeroGame.scoreMenu.labels);
        assertEquals(55, HeroGame.scoreMenu.scores[5]);

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The send is checked through what it prints, so System.out is captured and then restored
        // in finally.
        System.setOut(new PrintStream(printed, true));
        try {
            Phone.key(Phone.LEFT_SOFT);
            Phone.waitFor("sent", () -> smsStage() == 2);
        } finally {
            System.setOut(out);
        }
        // The message is the score text followed by Hasher.hash of that same text.
        assertTrue(printed.toString(), printed.toString().contains("SMS to 1234: SCORE 55++" + Hasher.hash("SCORE 55++")));
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor("high scores", () -> HeroGame.screenState != 4);
        assertEquals(1, HeroGame.screenState);
        Phone.waitFor("table drawn", () -> MainMenu.fadeAlpha >= 100);
        Phone.game(Canvas.FIRE);
        Phone.waitFor("menu", () -> HeroGame.screenState != 1);
        assertEquals(0, HeroGame.screenState);
    }

    @Test
    public void aFailedSmsSaysSoAndContinueGoesBackToTheOffer() {
        Hashtable values = (Hashtable) Phone.get(MainMenu.text, "values");
        // An empty SMS_NUM makes the send fail. The old value is restored in finally so other
        // tests are unaffected.
        Object number = values.put("SMS_NUM", "");
        try {
            Phone.idle();
            // With a name already entered, checkHighScore goes straight to the SMS offer.
            MainMenu.nameEntered = true;
            game.level.score = 60;
            Phone.call(game, "checkHighScore");
            assertEquals(4, HeroGame.screenState);
            Phone.key(Phone.LEFT_SOFT);
            Phone.waitFor("failed", () -> smsStage() == 3);
            assertEquals("Sending failed.", ((Object[]) Phone.get(game, "smsLines"))[0]);
            Phone.key(Phone.RIGHT_SOFT);
            Phone.waitFor("offer again", () -> smsStage() != 3);
            assertEquals(1, smsStage());
            assertEquals(4, HeroGame.screenState);
        } finally {
            values.put("SMS_NUM", number);
        }
    }
}
