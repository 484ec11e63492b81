/*
 * Tests that put the running game into an idle state and then call menu, score, record store,
 * text, font and sound code directly. They check results through fields, the record store and
 * pixels drawn into an image. Each test starts from idle(), which also clears the input flags, so
 * a flag a test sets acts only on the update that test calls. Tests that change shared static
 * state, such as the help items, the sound setting or the screen state, set it back before they
 * end.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The rules the menu jobs rest on, called directly while the game loop stands idle. */
public class MenuRulesTest {
    private MainMenu menu;

    @Before
    public void idle() {
        // Screen -1 with the canvas hidden keeps the game loop from acting while the test calls
        // the menu's methods itself.
        Phone.idle();
        menu = HeroGame.mainMenu;
        InputState.reset();
    }

    @Test
    public void loadTextWrapsAtSpacesBreaksLongWordsAndKeepsEmptyLines() {
        // Lines wrap at 27 characters: the long run breaks after the 27th letter, and the word
        // line breaks at the space before SEVEN, since the first six words take exactly 27. The
        // empty line comes back as null.
        Object[] lines = menu.loadText("HELLO WORLD\n\nABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMN\n"
                + "ONE TWO THREE FOUR FIVE SIX SEVEN EIGHT\n", null);
        assertArrayEquals(new Object[] {"HELLO WORLD", null, "ABCDEFGHIJKLMNOPQRSTUVWXYZA", "BCDEFGHIJKLMN",
            "ONE TWO THREE FOUR FIVE SIX", "SEVEN EIGHT"}, lines);
    }

    @Test
    public void updateWrapsTheCursorScrollsRowsThatDoNotFitAndPagesHelp() {
        menu.reset();
        menu.state = MainMenu.STATE_MENU;
        // fadeAlpha 100 marks the drop-in animation as over, so update acts on the keys.
        MainMenu.fadeAlpha = 100;
        // With only three visible rows the list must scroll: up from row 0 wraps to the last row,
        // and the top moves so that row is the bottom one, last + 1 - 3.
        menu.visibleRows = 3;
        int last = menu.labels.length - 1;
        InputState.up = true;
        menu.update();
        assertEquals(last, menu.selected);
        assertEquals(last + 1 - 3, menu.topIndex);
        InputState.down = true;
        menu.update();
        assertEquals(0, menu.selected);
        assertEquals(0, menu.topIndex);
        InputState.down = true;
        menu.update();
        assertEquals(1, menu.topIndex);
        // help pages from the last line drawn, and not past the end
        menu.state = MainMenu.STATE_HELP;
        // Help pages from drawIndex, the last line the previous paint reached, and here either
        // soft key pages forward.
        menu.drawIndex = 10;
        InputState.softLeft = true;
        menu.update();
        assertEquals(10, menu.topIndex);
        // From the very last line the new top would pass the end, so it stops at itemCount - 3.
        menu.drawIndex = MainMenu.itemCount - 1;
        InputState.softRight = true;
        menu.update();
        assertEquals(MainMenu.itemCount - 3, menu.topIndex);
    }

    @Test
    public void helpThatFitsOnOnePageShowsItsScrollThumbAtTheTop() {
        Object[] help = MainMenu.items;
        int helpCount = MainMenu.itemCount;
        // An offscreen image the size of the screen stands in for the canvas, so the painted
        // pixels can be read back.
        Image image = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameCanvas.currentGraphics = image.getGraphics();
        // pageLines - 2 items fit on one page. The finally restores the real help list even if the
        // paint fails.
        MainMenu.items = new Object[MainMenu.pageLines - 2];
        MainMenu.itemCount = MainMenu.items.length;
        menu.topIndex = 0;
        try {
            menu.paintHelp();
        } finally {
            MainMenu.items = help;
            MainMenu.itemCount = helpCount;
        }
        int[] pixel = new int[1];
        // One pixel just inside the right edge at the list top must have the thumb's colour; &
        // 0xFFFFFF drops the alpha byte.
        image.getRGB(pixel, 0, 1, GameCanvas.screenWidth - 3, MainMenu.listTop + 1, 1, 1);
        assertEquals(0x69C1FF, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void aHighScoreRipplesDownTheTableAndIsSaved() {
        // Saves the table P0 to P9 with scores 100 down to 10 in steps of 10.
        Phone.saveTable(100, 10);
        MainMenu.nameEntered = true;
        MainMenu.enteredName = "NEW";
        GameLib.game.level.score = 90;
        // checkHighScore is private, so it is called by name. Score 90 ties P1's 90 and goes above
        // it, and P9's 10 falls off.
        Phone.call(GameLib.game, "checkHighScore");
        // an equal score goes above the old one; the last row falls off
        MainMenu saved = new MainMenu();
        saved.loadScores(1);
        assertArrayEquals(new String[] {"P0", "NEW", "P1", "P2", "P3", "P4", "P5", "P6", "P7", "P8"}, saved.labels);
        assertArrayEquals(new int[] {100, 90, 90, 80, 70, 60, 50, 40, 30, 20}, saved.scores);
        // Entering the table clears the round's score and moves the game to screen 4.
        assertEquals(0, GameLib.game.level.score);
        assertEquals(4, HeroGame.screenState);

        GameLib.game.level.score = 5;
        Phone.call(GameLib.game, "checkHighScore");
        // 5 is below the lowest stored score, 20, so nothing is stored and the game goes back to
        // screen 0.
        assertEquals(0, HeroGame.screenState);
        // Screen -1 leaves the loop idle again for later tests.
        HeroGame.screenState = -1;
    }

    @Test
    public void theRecordHoldsSoundCounterAndLevelAndDefaultsWhenEmpty() throws Exception {
        // a record that does not read gives the defaults
        SoundPlayer.soundEnabled = true;
        // Saving first makes sure record 1 exists. The single byte then written holds the boolean
        // but not the long after it, so the read fails and loadRecord falls back to sound off,
        // counter 1 and level 1.
        HeroGame.saveRecord();
        RecordStore store = RecordStore.openRecordStore("c", false);
        store.setRecord(1, new byte[] {1}, 0, 1);
        store.closeRecordStore();
        HeroGame.currentLevel = 9;
        HeroGame.loadRecord();
        assertFalse(SoundPlayer.soundEnabled);
        assertEquals(1L, HeroGame.saveCounter);
        assertEquals(1, HeroGame.currentLevel);

        SoundPlayer.soundEnabled = true;
        HeroGame.saveCounter = 7;
        HeroGame.currentLevel = 12;
        HeroGame.saveRecord();
        // Saving twice still leaves one record, so saveRecord overwrites record 1 instead of
        // adding records.
        HeroGame.saveRecord();
        store = RecordStore.openRecordStore("c", false);
        assertEquals(1, store.getNumRecords());
        // The record holds a boolean sound flag, a long counter, then an int level.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        assertTrue(in.readBoolean());
        assertEquals(7L, in.readLong());
        assertEquals(12, in.readInt());
        store.closeRecordStore();
        SoundPlayer.soundEnabled = false;
        HeroGame.currentLevel = 1;
        // The stored counter 7 comes back as 8, one more than was saved.
        HeroGame.loadRecord();
        assertTrue(SoundPlayer.soundEnabled);
        assertEquals(8L, HeroGame.saveCounter);
        assertEquals(12, HeroGame.currentLevel);
        SoundPlayer.soundEnabled = false;
    }

    @Test
    public void textIoLooksUpValuesAndFallsBackToTheKeyOrTheDefault() throws Exception {
        // start has text, so getInt on it gives the default 5, the same as for a missing key.
        TextIO text = new TextIO("/translate", true);
        assertEquals("Start", text.getString("start"));
        assertEquals("Start", text.getText("start"));
        assertEquals("missing", text.getString("missing"));
        assertEquals(16777215, text.getInt("ProvColor", 5));
        assertEquals(5, text.getInt("start", 5));
        assertEquals(9, text.getInt("missing", 9));
        // Covers a CRLF ending, a two-byte UTF-8 character, an empty line, and a last line with no
        // newline before the end of the stream.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream("a=1\r\n\u00e9\n\nlast".getBytes("UTF-8")));
        assertEquals("a=1", TextIO.readLine(in, true));
        assertEquals("\u00e9", TextIO.readLine(in, true));
        assertEquals("", TextIO.readLine(in, true));
        assertEquals("last", TextIO.readLine(in, true));
        assertNull(TextIO.readLine(in, true));
        // Two separators side by side give an empty field between them.
        assertArrayEquals(new String[] {"a", "b", "", "c"}, TextIO.split("a;b;;c", ';'));
    }

    private static boolean inked(int[] pixels, int x, int y) {
        // The 40-pixel-wide image is filled opaque black first, so any other value is ink.
        return pixels[y * 40 + x] != 0xFF000000;
    }

    @Test
    public void textRendererMeasuresGlyphsAndPlacesTextByItsAnchor() {
        assertEquals(6, TextRenderer.getStringWidth("A"));
        assertEquals(4, TextRenderer.getStringWidth("i"));
        // a space is as wide as the first glyph
        assertEquals(16, TextRenderer.getStringWidth("A I"));
        Image image = Image.createImage(40, 20);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 40, 20);
        TextRenderer.drawString(g, "I", 20, 0, Graphics.TOP | Graphics.RIGHT);
        // AA is 12 wide centred on 20, so it starts at column 14. Bottom anchoring at 20 puts its
        // top at 20 minus the line height, and nothing is drawn above that.
        TextRenderer.drawString(g, "AA", 20, 20, Graphics.BOTTOM | Graphics.HCENTER);
        int[] pixels = new int[40 * 20];
        image.getRGB(pixels, 0, 40, 0, 0, 40, 20);
        assertFalse(inked(pixels, 15, 1));
        assertTrue(inked(pixels, 16, 1));
        assertFalse(inked(pixels, 19, 1));
        int top = 20 - TextRenderer.getLineHeight();
        assertFalse(inked(pixels, 13, top + 1));
        assertTrue(inked(pixels, 14, top + 1));
        assertFalse(inked(pixels, 14, top - 1));
    }

    @Test
    public void soundPlaysOneRequestAtATimeAndOnlyWhenEnabled() {
        SoundPlayer player = HeroGame.sound;
        // Stops whatever is playing, so the checks start from silence.
        player.stopCurrent();
        SoundPlayer.soundEnabled = false;
        // With sound off, a request is dropped and nothing is left pending.
        player.requestSound(HeroGame.soundKick, 1);
        assertFalse(((Boolean) Phone.get(player, "pending")).booleanValue());
        SoundPlayer.soundEnabled = true;
        player.requestSound(HeroGame.soundNone, 1);
        Phone.waitFor("intro", () -> Phone.get(player, "current") == player.sounds[HeroGame.soundNone]);
        assertTrue(player.isPlaying());
        // A kick requested while the intro plays does not cut it off: 300 ms later the intro is
        // still current, and the kick only follows.
        player.requestSound(HeroGame.soundKick, 1);
        Phone.sleep(300);
        // the kick waits until the intro's second is over
        assertSame(player.sounds[HeroGame.soundNone], Phone.get(player, "current"));
        Phone.waitFor("kick", () -> Phone.get(player, "current") == player.sounds[HeroGame.soundKick]);
        // A count of -1 keeps the sound going: it still plays 600 ms later, until stopCurrent ends
        // it.
        player.requestSound(HeroGame.soundDie, -1);
        Phone.waitFor("endless", () -> Phone.get(player, "current") == player.sounds[HeroGame.soundDie]);
        Phone.sleep(600);
        assertTrue(player.isPlaying());
        player.stopCurrent();
        assertFalse(player.isPlaying());
        SoundPlayer.soundEnabled = false;
    }
}
