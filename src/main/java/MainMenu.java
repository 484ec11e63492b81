/*
 * Runs the game's menu screens: the main list, the high score table, paged help, a link prompt and
 * a blocking name entry box. paint draws whatever the state field selects, and update reads the
 * shared InputState flags, moves the cursor or the scroll window, and sets actionPending for the
 * caller to act on. The labels array is shared: reset fills it with menu entries, while loadScores
 * and setScores fill it with player names that pair by index with scores. Help text flows from
 * readTextResource through loadText into the static items array, which paintHelp pages through.
 * start must run first, because reset and paint look up all their strings through the static text
 * it stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * Main menu, help and high score screens.
 */
public final class MainMenu {
    // Menu state constants
    public static final int STATE_INTRO = 0;
    /**
     * paint draws the list in its last branch for any state other than intro, help and link, so
     * the menu and score screens share the row layout.
     */
    public static final int STATE_MENU = 1;
    public static final int STATE_SCORES = 2;
    public static final int STATE_HELP = 3;
    public static final int STATE_ENTRY = 4;
    public static final int STATE_WAP = 5;

    // Menu colors (0xRRGGBB format)
    public int bgColor = 0x8A1918;
    public int titleColor = 0x210506;
    public int borderColor = 0xAAAAAA;
    public int fillColor = 0xFFFFFF;
    public int textColor = 0x000000;

    // Layout and positions
    public int marginX = 25;
    /**
     * The list starts at 15 px on screens taller than 128 px, where paintHelp also draws a title
     * at y 2, and at 8 px otherwise.
     */
    public int listY = (GameCanvas.screenHeight > 128) ? 15 : 8;
    /**
     * Leaves one and a third line heights at the bottom for the soft key labels; with a 160 px
     * screen and 9 px lines this gives 160 - 15 - 9 - 3 = 133. The constructor recomputes the same
     * value.
     */
    public int listHeight = (GameCanvas.screenHeight - listY) - TextRenderer.getLineHeight() - TextRenderer.getLineHeight() / 3;
    public int lineSpacing = 4;
    /**
     * Starting value only; reset replaces it with one and a half line heights.
     */
    public int rowHeight = 14;
    public int pageIndex = 0;

    // Menu state
    public int state = MainMenu.STATE_INTRO;
    /**
     * Help items from loadText: a String per wrapped line, an Anim for a "%n" line, or null for a
     * blank line; itemCount is the length of this array.
     */
    public static Object[] items;
    public static int itemCount;
    public int visibleRows;
    public int topIndex = 0;
    public int selected = 0;

    // High scores
    public static int maxChars;
    /**
     * Pairs with labels by index and is read only on the score screen.
     */
    public int[] scores;
    public String[] labels;
    /**
     * onNameEntered appends a space to an entered name that equals this value.
     */
    public static final String defaultName = "zQ";

    // Animation variables
    public static int scrollY;
    /**
     * During the reveal, rows are drawn only while their top is above scrollY, which grows by
     * scrollSpeed on each paint.
     */
    public static int scrollSpeed;
    /**
     * Counts from 0 to 100 in steps of 5, one step per paint. update ignores input until it
     * reaches 100, except on the link screen.
     */
    public static int fadeAlpha;
    public boolean keyConsumed;

    // Resources
    public static Image splashImage = null;
    public static Image scrollImage = null;
    public static Image cursorImage;
    public Frame headerImage;
    public static FrameSheet sheet;
    public static TextIO text;

    // Command handling
    public boolean actionPending;
    // Set by the name box's command and polled by the game thread in promptName.
    public static volatile boolean nameEntered;
    public static Command okCommand;
    public static String enteredName;
    public static boolean introDone;

    // Draw state
    public int drawIndex;

    // WAP support
    private boolean wapEnabled = false;
    /**
     * Looked up once, by reset; wapEnabled becomes true only when that lookup finds a configured
     * link.
     */
    private String wapUrl = null;
    private Image wapImage = null;

    // Timing
    public static long frameTime;
    public static long startTime;

    // Help text layout
    public static int pageLines;
    public static int lineHeight;
    public static int listTop;
    public static int listBottom;

    /**
     * Places the entry before the first score strictly lower than newScore, shifts the rest down
     * by one and drops the last entry. For example, {50, 30, 10} with 30 becomes {50, 30, 30}:
     * ties go below existing entries. A score that beats none is not stored. labels and scores
     * must be non-null and of equal length.
     */
    public void insertScore(String scoreName, int newScore) {
        for (int i = 0; i < labels.length; i++) {
            if (scores[i] < newScore) {
                System.arraycopy(labels, i, labels, i + 1, labels.length - i - 1);
                System.arraycopy(scores, i, scores, i + 1, scores.length - i - 1);
                labels[i] = scoreName;
                scores[i] = newScore;
                return;
            }
        }
    }

    public MainMenu() {
        // Shows the link prompt first while saveCounter is below 11; reset switches it back to the
        // menu when no link is configured.
        state = (HeroGame.saveCounter < 11) ? STATE_WAP : STATE_MENU;
        selected = 0;
        topIndex = 0;
        pageIndex = 0;

        // Load splash image if not already loaded
        if (splashImage == null) {
            splashImage = HeroGame.splashImage;
        }

        // Calculate actual visible rows with padding
        listHeight = (GameCanvas.screenHeight - listY) - TextRenderer.getLineHeight() - TextRenderer.getLineHeight() / 3;
        // Uses the starting rowHeight of 14; reset recomputes the row count with the font-based
        // height.
        visibleRows = listHeight / rowHeight;
    }

    /**
     * Handle command from name entry textbox
     *
     * @param cmd  Command that was triggered
     * @param disp Displayable that triggered the command
     */
    public static void onNameEntered(Command cmd, Displayable disp) {
        // Only the OK command reacts; any other command leaves the box on screen and promptName
        // still waiting.
        if (cmd == okCommand) {
            enteredName = ((TextBox) disp).getString();
            if (enteredName.equals(defaultName)) {
                enteredName = enteredName + " ";
            }
            // Set only after enteredName is stored, so the waiting loop in promptName reads the
            // finished name.
            nameEntered = true;
            Display.getDisplay(GameLib.instance).setCurrent(GameLib.canvas);
        }
    }

    /**
     * Draw paged help screen
     */
    public void paintHelp() {
        Graphics graphics = GameCanvas.currentGraphics;
        // The splash image, centred, forms the background of the help page.
        graphics.drawImage(splashImage, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1,
                Graphics.HCENTER | Graphics.VCENTER);
        // Title
        if (GameCanvas.screenHeight > 128) {
            TextRenderer.drawString(GameCanvas.currentGraphics, text.getText("help"), GameCanvas.screenWidth >> 1, 2, Graphics.TOP | Graphics.HCENTER);
        }

        int y = listTop;

        // Draw visible items
        for (int lineIndex = topIndex; lineIndex - topIndex < pageLines && lineIndex < itemCount; lineIndex++) {
            if (y < listBottom) {
                drawIndex = lineIndex;
                if (items[lineIndex] != null) {
                    // A String never returns null from toString, so this branch takes the entry as
                    // an Anim. The next line moves down by the first frame's width plus 2.
                    if (items[lineIndex].toString() == null) {
                        Anim anim = (Anim) items[lineIndex];
                        anim.draw(2, y);
                        y += anim.frames[0].width + 2;
                    } else {
                        TextRenderer.drawString(GameCanvas.currentGraphics, (String) items[lineIndex], 5, y, Graphics.TOP | Graphics.LEFT);
                        y += lineHeight;
                    }
                } else {
                    y += lineHeight;
                }
            }
        }

        // Draw scrollbar
        final int barColor = 0xCCCCCC;
        final int thumbColor = 0x69C1FF;
        final int thumbBorder = 0x27A6FF;

        int totalHeight = listBottom - listTop;
        // Scales the thumb by the share of lines on a page (pageLines - 2): with pageLines 10, a
        // 120 px track and 40 items, 8 * 120 / 40 = 24 px. It divides by itemCount, so at least
        // one help item must be loaded.
        int thumbHeight = ((pageLines - 2) * totalHeight) / itemCount;

        // Scrollbar track
        graphics.setColor(barColor);
        graphics.fillRect(GameCanvas.screenWidth - 5, listTop, 5, totalHeight);

        // Scrollbar thumb; it stays at the top while the text fits on one page.
        int thumbY = itemCount > pageLines - 2 ? ((totalHeight - thumbHeight) * topIndex) / (itemCount - (pageLines - 2)) : 0;
        graphics.setColor(thumbColor);
        graphics.fillRect(GameCanvas.screenWidth - 4, listTop + thumbY, 3, thumbHeight);
        graphics.setColor(thumbBorder);
        graphics.drawRect(GameCanvas.screenWidth - 5, listTop + thumbY, 4, thumbHeight - 1);

        TextRenderer.drawString(GameCanvas.currentGraphics, text.getText("quit"), 0, GameCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
        TextRenderer.drawString(GameCanvas.currentGraphics, text.getText("down"), GameCanvas.screenWidth, GameCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Prompt for player name entry
     */
    public static void promptName() {
        // Cleared before the box appears, so an earlier entry cannot end this wait.
        nameEntered = false;
        // Prefilled with the last entered name and limited to 8 characters.
        Displayable box = new TextBox(text.getText("entername"), enteredName, 8, TextField.ANY);
        // Created once and reused, because onNameEntered matches the command by identity.
        if (okCommand == null) {
            okCommand = new Command(text.getText("ok"), Command.OK, 1);
        }
        box.addCommand(okCommand);
        box.setCommandListener(new CommandListener() {
            public void commandAction(Command cmd, Displayable disp) {
                MainMenu.onNameEntered(cmd, disp);
            }
        });
        Display.getDisplay(GameLib.instance).setCurrent(box);
        // Busy-waits on the calling thread until the command listener sets the volatile flag.
        while (!nameEntered) {
        }
        // Drops soft key presses recorded while the box was up, so the next update does not act on
        // them.
        InputState.softLeft = false;
        InputState.softRight = false;
    }

    /**
     * Load high scores from RecordStore
     */
    public void loadScores(int rmsStoreId) {
        RecordStore rmsStore = null;
        try {
            // Store "hs" + id is created if absent. Record 1 holds a count byte, then a UTF name
            // and an int score for each entry, the layout saveScores writes.
            rmsStore = RecordStore.openRecordStore("hs" + rmsStoreId, true);
            if (rmsStore.getNumRecords() != 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(rmsStore.getRecord(1)));
                // read() returns one unsigned byte, so the count ranges from 0 to 255.
                int count = in.read();
                labels = new String[count];
                scores = new int[count];
                for (int i = 0; i < count; i++) {
                    labels[i] = in.readUTF();
                    scores[i] = in.readInt();
                }
                in.close();
            } else {
                // An empty store leaves both arrays null, and paint then draws no rows.
                labels = null;
                scores = null;
            }
            rmsStore.closeRecordStore();
            System.gc();
        } catch (Exception e) {
            System.out.println("Load:" + e);
        }
    }

    /**
     * Read text items resource
     */
    public void readTextResource(String resourceName, Anim[] animFrames) {
        String line = "";
        StringBuffer content = new StringBuffer();
        // Each UTF string is one source line; the loop ends when readUTF throws at the end of the
        // stream, caught below.
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream(resourceName));
        try {
            while (true) {
                line = in.readUTF();
                if (line != null) {
                    content.append(line);
                    content.append('\n');
                } else {
                    break;
                }
            }
        } catch (Exception ex) {
        }
        try {
            in.close();
        } catch (Exception ex) {
        }
        items = loadText(content.toString(), animFrames);
        itemCount = items.length;
    }

    /**
     * Wraps text into lines that fit the screen; a line "%n" stands for animation n.
     */
    public Object[] loadText(String content, Anim[] animFrames) {
        // Fallback character count for a word with no space to break at, based on the width of
        // "A": a 128 px screen minus 12 with 6 px glyphs gives 19.
        maxChars = (GameCanvas.screenWidth - 12) / TextRenderer.getStringWidth("A");
        listTop = listY;
        listBottom = listY + listHeight;
        lineHeight = TextRenderer.getLineHeight() + 3;
        // Also sets the help page geometry used by paintHelp and update; for example, a 133 px
        // list with 12 px lines gives 11 lines per page.
        pageLines = (listBottom - listTop) / lineHeight;
        topIndex = 0;
        int lineStart = 0;
        int segmentStart = 0;
        int lineEnd = 0;
        int lastSpace = -1;
        int maxWidth = GameCanvas.screenWidth - 12;
        // Fixed capacity: text that wraps to more than 100 items throws here.
        Object[] objects = new Object[100];
        int itemCount = 0;
        for (int i = 0; i < content.length(); i++) {
            char ch = content.charAt(i);
            // Width is only checked at spaces and newlines, measuring the text from lineStart up
            // to this character.
            if ((ch == '\n') || (ch == ' ')) {
                if (TextRenderer.getStringWidth(content.substring(lineStart, i)) > maxWidth) {
                    // Line is too wide, break at last space or max length
                    if (lastSpace == -1) {
                        // No space seen in the line: cuts it hard after maxChars characters.
                        lineEnd = (lineStart + maxChars) - 1;
                        segmentStart = lineStart;
                        lineStart = lineStart + maxChars;
                    } else {
                        // Breaks before the last space, and the next line starts just after it.
                        lineEnd = lastSpace - 1;
                        segmentStart = lineStart;
                        lineStart = lastSpace + 1;
                    }
                    // On a newline, scanning restarts from the new line start, so the rest of the
                    // overlong line is wrapped again.
                    if (ch == '\n') {
                        i = lineStart;
                        lastSpace = -1;
                    } else {
                        // At a space, this space becomes the break candidate for the rest of the
                        // line.
                        lastSpace = i;
                    }
                } else if (ch == '\n') {
                    // A newline right at lineStart is a blank line: the slot is skipped and left
                    // null, which paintHelp draws as an empty row.
                    if (lineStart != i) {
                        lineEnd = i - 1;
                        segmentStart = lineStart;
                    } else {
                        // Empty line
                        itemCount++;
                    }
                    lineStart = i + 1;
                    // A space of the finished line is no break point for the next one.
                    lastSpace = -1;
                } else if (ch == ' ') {
                    lastSpace = i;
                }
            }

            // A nonzero lineEnd marks a finished segment from segmentStart to lineEnd to store.
            if (lineEnd != 0) {
                String line = content.substring(segmentStart, lineEnd + 1);
                // Check for special syntax %index for animation frames
                if ((line == null) || (line.length() <= 1) || (line.charAt(0) != '%')) {
                    objects[itemCount] = line;
                } else {
                    objects[itemCount] = animFrames[Integer.valueOf(line.substring(1, line.length())).intValue()];
                }
                itemCount++;
                lineEnd = 0;
            }
        }
        // Trims the buffer to the items actually produced.
        Object[] result = new Object[itemCount];
        System.arraycopy(objects, 0, result, 0, itemCount);
        return result;
    }

    /**
     * Save high scores to RecordStore
     */
    public void saveScores(int rmsStoreId) {
        RecordStore rmsStore = null;
        try {
            rmsStore = RecordStore.openRecordStore("hs" + rmsStoreId, true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // write keeps only the low 8 bits, matching the single-byte count loadScores reads, so
            // at most 255 entries round-trip.
            dos.write(labels.length);
            for (int i = 0; i < labels.length; i++) {
                dos.writeUTF(labels[i]);
                dos.writeInt(scores[i]);
            }
            byte[] data = baos.toByteArray();
            // Overwrites record 1 when it exists; otherwise it is added as the store's first
            // record.
            if (rmsStore.getNumRecords() != 0) {
                rmsStore.setRecord(1, data, 0, data.length);
            } else {
                rmsStore.addRecord(data, 0, data.length);
            }
            rmsStore.closeRecordStore();
            dos.close();
        } catch (Exception e) {
            System.out.println("Save:" + e);
        }
    }

    /**
     * Clear header graphic
     */
    public void clearHeader() {
        headerImage = null;
    }

    /**
     * Paints the current menu screen
     */
    public void paint() {
        // The intro state lasts one paint: it switches to the menu and sets introDone without
        // drawing anything.
        if (state == MainMenu.STATE_INTRO) {
            state = MainMenu.STATE_MENU;
            introDone = true;
        } else if (state == MainMenu.STATE_HELP) {
            paintHelp();
        } else if (state == MainMenu.STATE_WAP) {
            // The link image is loaded on first paint from a resource named in the text, falling
            // back to the splash image.
            if (wapImage == null) {
                wapImage = HeroGame.loadImage(text.getText("wap_image"));
                if (wapImage == null) {
                    wapImage = splashImage;
                }
            }
            if (wapImage != null) {
                GameCanvas.currentGraphics.drawImage(wapImage, 0, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            }
            // The prompt and key labels are drawn only over the fallback image.
            if (wapImage == splashImage) {
                TextRenderer.drawString(GameCanvas.currentGraphics, text.getText("no"), 2, GameCanvas.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
                TextRenderer.drawString(GameCanvas.currentGraphics, text.getText("yes"), GameCanvas.screenWidth - 2, GameCanvas.screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
                TextRenderer.drawString(GameCanvas.currentGraphics, text.getText("wap_open"), GameCanvas.screenWidth >> 1, 2, Graphics.TOP | Graphics.HCENTER);
            }
        } else {
            GameCanvas.currentGraphics.drawImage(splashImage, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            // Without a scroll image, fadeAlpha jumps to 100 and the reveal is skipped.
            if (scrollImage == null) {
                fadeAlpha = 100;
            }
            if (labels != null) {
                int rowY = listY;
                // Stops at the visible window, at the end of labels, or during the reveal at the
                // first row not above scrollY.
                for (int rowIndex = topIndex; (rowIndex < (topIndex + visibleRows)) && (rowIndex < labels.length) && ((fadeAlpha >= 100) || (rowY < scrollY)); rowIndex++) {
                    if (state == MainMenu.STATE_MENU) {
                        // Draw cursor for selected item
                        if ((rowIndex == selected) && (fadeAlpha == 100)) {
                            GameCanvas.currentGraphics.drawImage(cursorImage,
                                    marginX - 1, rowY - ((cursorImage.getHeight() - TextRenderer.getLineHeight()) >> 1),
                                    Graphics.TOP | Graphics.LEFT);
                        }
                        TextRenderer.drawString(GameCanvas.currentGraphics, labels[rowIndex], marginX, rowY, Graphics.TOP | Graphics.LEFT);
                    } else if (state == MainMenu.STATE_SCORES) {
                        // Draw rank
                        TextRenderer.drawString(GameCanvas.currentGraphics, (rowIndex + 1) + ".", marginX + 5, rowY, Graphics.TOP | Graphics.RIGHT);
                        // Draw player name
                        TextRenderer.drawString(GameCanvas.currentGraphics, labels[rowIndex], marginX + 7, rowY, Graphics.TOP | Graphics.LEFT);
                        // Draw score (right-aligned)
                        TextRenderer.drawString(GameCanvas.currentGraphics, "" + scores[rowIndex], GameCanvas.screenWidth - marginX - 5, rowY, Graphics.TOP | Graphics.RIGHT);
                    }
                    rowY += rowHeight;
                }
            }
            // Draw scroll animation
            if (fadeAlpha < 100) {
                GameCanvas.currentGraphics.drawImage(scrollImage, marginX + 15, scrollY, Graphics.BOTTOM | Graphics.LEFT);
                fadeAlpha += 5;
                scrollY += scrollSpeed;
                GameLib.sleepMillis(50);
            }
            TextRenderer.drawString(GameCanvas.currentGraphics, text.getText("ok"), GameCanvas.screenWidth, GameCanvas.screenHeight - 1,
                    Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * Opens the configured WAP link through the platform.
     *
     * @return the result of platformRequest, or false if no link is set or the request fails.
     */
    final boolean openWapUrl() {
        // wapEnabled is set only by reset when a link text exists.
        if (!wapEnabled) {
            return false;
        }
        try {
            // MIDlet.platformRequest returns true when the suite must exit before the request can
            // be handled.
            return GameLib.instance.platformRequest(wapUrl);
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Main menu initialization
     */
    public void start(TextIO textRes, FrameSheet fsheet, SoundPlayer sound) throws IOException {
        // Must run before reset and paint, which read the static text and state set here.
        state = STATE_INTRO;
        text = textRes;
        sheet = fsheet;
        startTime = System.currentTimeMillis();
        // The header frame is looked up by name from the frame sheet.
        headerImage = FrameSheet.findFrame("header.png");
    }

    /**
     * Reset menu state
     */
    public void reset() {
        // Base entries: start, high scores, help, name entry, sound, about and exit; continue and
        // the link entry add one each.
        int itemCount = 7;
        // Levels 2 to 49 force a continue entry; any other level keeps the current resumeRequested
        // value.
        if (HeroGame.currentLevel > 1 && HeroGame.currentLevel < 50) {
            HeroGame.resumeRequested = true;
        }
        if (HeroGame.resumeRequested) {
            itemCount++;
        }
        if (wapUrl == null) {
            wapUrl = text.getText("wap_url");
            // A lookup result equal to the key is taken as no link configured.
            if (wapUrl.equals("wap_url")) {
                if (state == STATE_WAP) {
                    state = STATE_MENU;
                }
            } else {
                wapEnabled = true;
            }
        }
        if (wapEnabled) {
            itemCount++;
        }
        labels = new String[itemCount];
        int labelIndex = 0;
        if (HeroGame.resumeRequested) {
            labels[labelIndex++] = text.getText("continue");
        }
        labels[labelIndex++] = text.getText("start");
        labels[labelIndex++] = text.getText("highscores");
        labels[labelIndex++] = text.getText("help");
        labels[labelIndex++] = text.getText("entername");
        labels[labelIndex++] = text.getText(SoundPlayer.soundEnabled ? "soundon" : "soundoff");
        labels[labelIndex++] = text.getText("about");
        if (wapEnabled) {
            labels[labelIndex++] = text.getText("wap_menu");
        }
        // Exit is always last, and the link entry, when present, comes just before it; update
        // relies on both positions.
        labels[labelIndex++] = text.getText("exit");
        topIndex = 0;
        selected = 0;
        keyConsumed = false;
        // For example, 10 px lines give 15 px rows.
        rowHeight = TextRenderer.getLineHeight() + (TextRenderer.getLineHeight() >> 1);
        visibleRows = listHeight / rowHeight;
        // Restarts the reveal animation in paint.
        fadeAlpha = 0;
        scrollY = 0;
    }

    /**
     * Handle menu input and state transitions
     */
    public void update() {
        // Wait for animations
        if ((fadeAlpha < 100) && (state != MainMenu.STATE_WAP)) {
            // Input stays unread in InputState while the reveal runs.
            return;
        }
        keyConsumed = false;

        // Up key - navigate menu
        if (InputState.up) {
            if (state == MainMenu.STATE_MENU) {
                selected--;
                if (selected < 0) {
                    // Wrapping up selects the last entry and scrolls so the list ends at the
                    // bottom: with 8 labels and 5 rows, topIndex becomes 3.
                    selected = labels.length - 1;
                    topIndex = labels.length - visibleRows;
                    if (topIndex <= 0) {
                        topIndex = 0;
                    }
                } else if (topIndex > 0) {
                    topIndex--;
                }
            } else if (topIndex > 0) {
                topIndex--;
            }
            InputState.up = false;
        } // Down key - navigate menu
        else if (InputState.down) {
            if (state == MainMenu.STATE_MENU) {
                selected++;
                if (selected == labels.length) {
                    // Wrapping down returns to the first entry at the top of the list.
                    selected = 0;
                    topIndex = 0;
                } else if (topIndex + visibleRows < labels.length) {
                    topIndex++;
                }
            } else if ((state == MainMenu.STATE_SCORES) && (topIndex + visibleRows < labels.length)) {
                topIndex++;
            } else if ((state == MainMenu.STATE_HELP) && (topIndex + pageLines - 2 < itemCount)) {
                topIndex++;
            }
            InputState.down = false;
        } // Soft keys
        else if (InputState.softRight || InputState.softLeft) {
            switch (state) {
                case MainMenu.STATE_WAP:
                    // If no link is set or the request fails, the menu returns; otherwise
                    // keyConsumed reports the handled press.
                    if (!openWapUrl()) {
                        keyConsumed = false;
                        state = STATE_MENU;
                        selected = 0;
                        wapImage = null;
                        System.gc();
                    } else {
                        keyConsumed = true;
                    }
                    break;
                case MainMenu.STATE_MENU:
                    keyConsumed = true;
                    // With a link configured, the second-to-last entry opens the link screen.
                    if (wapEnabled && (selected == labels.length - 2)) {
                        state = STATE_WAP;
                        keyConsumed = false;
                        break;
                    } else if ((selected < labels.length - 1)) {
                        break;
                    }
                case STATE_SCORES:
                    actionPending = true;
                    break;
                case MainMenu.STATE_HELP:
                    // Turns the page to the last line drawn, clamped so the final rows stay
                    // filled.
                    if ((topIndex + visibleRows - 1) < itemCount) {
                        topIndex = drawIndex;
                        if (topIndex + visibleRows - 1 > itemCount) {
                            topIndex = itemCount - visibleRows;
                        }
                    }
                    break;
                default:
                    break;
            }
            InputState.softLeft = false;
            InputState.softRight = false;
        } // Fire - go back or perform action
        else if (InputState.fire) {
            // Fire dismisses the link screen and frees its image; on other screens the caller acts
            // on actionPending.
            if (state == MainMenu.STATE_WAP) {
                state = MainMenu.STATE_MENU;
                selected = 0;
                wapImage = null;
                System.gc();
            } else {
                actionPending = true;
            }
            InputState.fire = false;
        }
    }

    /**
     * Set high score data
     */
    public void setScores(String[] newLabels, int[] newScores) {
        labels = newLabels;
        scores = newScores;
    }
}
