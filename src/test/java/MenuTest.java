/*
 * End-to-end tests that reach each main menu row through key events on the MIDlet running in the
 * emulator. They check the screen state, menu fields, the record store, the shown Displayable or
 * printed output. Before each test, Phone.menu brings the game back to the main menu with its rows
 * rebuilt, so rows can be chosen by label. The game loop runs on its own, so every check after a
 * key first waits with Phone.waitFor for the state to change.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The menu screens, each driven by key presses through the running MIDlet. */
public class MenuTest {
    private MainMenu menu;

    @Before
    public void toMenu() {
        Phone.menu();
        menu = HeroGame.mainMenu;
    }

    @Test
    public void upAndDownMoveTheCursorAndWrapAfterTheDropInAnimation() {
        // After reset the drop-in runs again. So the DOWN press arrives while fadeAlpha is under
        // 100, and the cursor only moves once the animation ends.
        menu.reset();
        Phone.game(Canvas.DOWN);
        // keys wait for the drop-in animation
        assertTrue(MainMenu.fadeAlpha < 100);
        assertEquals(0, menu.selected);
        Phone.waitFor("animation", () -> MainMenu.fadeAlpha >= 100);
        Phone.waitFor("deferred key", () -> menu.selected == 1);
        // Two presses up from row 1: the first reaches row 0, the second wraps to the last row.
        Phone.game(Canvas.UP);
        Phone.waitFor("cursor up", () -> menu.selected != 1);
        Phone.game(Canvas.UP);
        Phone.waitFor("cursor wrapped", () -> menu.selected > 0);
        assertEquals(menu.labels.length - 1, menu.selected);
        // Down from the last row wraps back to row 0, and the game stays on screen 0.
        Phone.game(Canvas.DOWN);
        Phone.waitFor("cursor wrapped back", () -> menu.selected != menu.labels.length - 1);
        assertEquals(0, menu.selected);
        assertEquals(0, HeroGame.screenState);
    }

    @Test
    public void highScoresShowTheTableAndAKeyReturns() {
        Phone.choose(Phone.row("High scores"));
        Phone.waitFor("high scores", () -> HeroGame.screenState != 0);
        assertEquals(1, HeroGame.screenState);
        MainMenu table = HeroGame.scoreMenu;
        // The table has ten rows. Its last row here reads Empty with score 0, compared after trim.
        assertEquals(10, table.labels.length);
        assertEquals("Empty", table.labels[9].trim());
        assertEquals(0, table.scores[9]);
        Phone.waitFor("table drawn", () -> MainMenu.fadeAlpha >= 100);
        // FIRE on the table screen leads back to the menu on screen 0.
        Phone.game(Canvas.FIRE);
        Phone.waitFor("menu", () -> HeroGame.screenState != 1);
        assertEquals(0, HeroGame.screenState);
        assertEquals(1, menu.selected);
    }

    @Test
    public void helpScrollsByLineAndPageAndFireReturns() {
        Phone.choose(Phone.row("Help"));
        Phone.waitFor("help", () -> HeroGame.screenState != 0);
        assertEquals(2, HeroGame.screenState);
        assertEquals(MainMenu.STATE_HELP, menu.state);
        // Help must be longer than a page, or line and page scrolling would not move topIndex.
        assertTrue(MainMenu.itemCount > MainMenu.pageLines);
        Phone.game(Canvas.DOWN);
        Phone.waitFor("line down", () -> menu.topIndex != 0);
        assertEquals(1, menu.topIndex);
        Phone.game(Canvas.UP);
        Phone.waitFor("line up", () -> menu.topIndex != 1);
        assertEquals(0, menu.topIndex);
        // drawIndex is read after the repaint that followed the line up; it becomes the next
        // page's top.
        int lastDrawn = menu.drawIndex;
        assertTrue(lastDrawn > 1);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor("next page", () -> menu.topIndex != 0);
        // the next page starts at the last line drawn
        assertEquals(lastDrawn, menu.topIndex);
        Phone.game(Canvas.FIRE);
        Phone.waitFor("menu", () -> HeroGame.screenState != 2);
        assertEquals(0, HeroGame.screenState);
        assertEquals(2, menu.selected);
    }

    @Test
    public void enterNameOpensATextBoxWhoseOkStoresTheName() throws Exception {
        // The name already entered becomes the text box's starting text.
        MainMenu.enteredName = "ANN";
        Display display = Display.getDisplay(GameLib.instance);
        Phone.choose(Phone.row("Enter name"));
        Phone.waitFor("text box", () -> display.getCurrent() instanceof TextBox);
        TextBox box = (TextBox) display.getCurrent();
        assertEquals("ANN", box.getString());
        // The box takes at most 8 characters.
        assertEquals(8, box.getMaxSize());
        box.setString(MainMenu.defaultName);
        ((CommandListener) Phone.getIn(box, javax.microedition.lcdui.Displayable.class, "listener")).commandAction(MainMenu.okCommand, box);
        Phone.waitFor("menu", () -> display.getCurrent() == GameLib.canvas && menu.state == MainMenu.STATE_MENU);
        // the default name gets a space
        assertEquals(MainMenu.defaultName + " ", MainMenu.enteredName);
        assertTrue(MainMenu.nameEntered);
    }

    @Test
    public void theSoundRowTogglesRelabelsAndSavesTheSetting() throws Exception {
        // The row is found by the label for the current setting, so the test works from either
        // starting value.
        boolean was = SoundPlayer.soundEnabled;
        int row = Phone.row(was ? "Sound on" : "Sound off");
        Phone.choose(row);
        Phone.waitFor("sound toggled", () -> SoundPlayer.soundEnabled != was);
        assertEquals(!was, SoundPlayer.soundEnabled);
        assertEquals(was ? "Sound off" : "Sound on", menu.labels[row]);
        // The first field of record 1 in store c is the sound flag, so it shows the toggle was
        // saved at once.
        RecordStore store = RecordStore.openRecordStore("c", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        assertEquals(!was, in.readBoolean());
        store.closeRecordStore();
    }

    @Test
    public void withSoundOnAGameEventPlaysItsTone() {
        SoundPlayer.soundEnabled = true;
        // Phone.play goes from the menu through the ready screen into play.
        Phone.play();
        // a new round requests the menu tone
        Object current = Phone.get(HeroGame.sound, "current");
        // current is the player's private field for the sound now playing.
        assertSame(HeroGame.sound.sounds[HeroGame.soundMenu], current);
        SoundPlayer.soundEnabled = false;
    }

    @Test
    public void aboutShowsOnceAndAnyKeyReturns() {
        Phone.choose(Phone.row("About"));
        Phone.waitFor("about", () -> HeroGame.screenState != 0);
        assertEquals(3, HeroGame.screenState);
        // Waits until the game's menuPainted field reads false before pressing a key.
        Phone.waitFor("drawn", () -> !((Boolean) Phone.get(GameLib.game, "menuPainted")).booleanValue());
        // LEFT is neither a soft key nor FIRE, yet it still leads back to the menu.
        Phone.game(Canvas.LEFT);
        Phone.waitFor("menu", () -> HeroGame.screenState != 3);
        assertEquals(0, HeroGame.screenState);
        assertEquals(0, menu.selected);
    }

    @Test
    public void theWapRowAsksThenOpensTheLinkThroughThePlatformAndFireSaysNo() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The link the platform request opens shows up on System.out, so output is captured; the
        // finally restores the old stream.
        System.setOut(new PrintStream(printed, true));
        try {
            Phone.choose(Phone.row("More games"));
            Phone.waitFor("prompt", () -> menu.state != MainMenu.STATE_MENU);
            assertEquals(MainMenu.STATE_WAP, menu.state);
            // FIRE on the prompt answers no and returns to the menu state.
            Phone.game(Canvas.FIRE);
            Phone.waitFor("menu", () -> menu.state != MainMenu.STATE_WAP);
            assertEquals(MainMenu.STATE_MENU, menu.state);
            Phone.choose(Phone.row("More games"));
            Phone.waitFor("prompt again", () -> menu.state == MainMenu.STATE_WAP);
            // The left soft key answers yes and sends the platform request.
            Phone.key(Phone.LEFT_SOFT);
            Phone.waitFor("request", () -> printed.toString().contains("http://localhost:8080/"));
            Phone.waitFor("answer", () -> menu.state != MainMenu.STATE_WAP);
            // the emulator answers false, so the menu goes on
            assertEquals(MainMenu.STATE_MENU, menu.state);
            assertEquals(0, HeroGame.screenState);
        } finally {
            System.setOut(out);
        }
    }
}
