import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Text Rendering System with multiple font support
 * Supports loading fonts from image files (.png) and metadata files (without extension)
 */
public final class TextRenderer {

    private static Image[] fontImages;
    private static String[] charSets;
    private static int[][] charOffsets;
    private static byte[][] charWidths;
    private static int fontCount = 0;


    /**
     * Draw string on graphics context with anchor alignment
     * @param g Graphics context
     * @param text String to draw
     * @param x X position
     * @param y Y position
     * @param anchor Anchor point (TOP, BOTTOM, LEFT, RIGHT, HCENTER; BASELINE centres vertically)
     */
    public static void drawString(Graphics g, String text, int x, int y, int anchor) {
        // With HCENTER the start moves left by half the width. For example, a 40-pixel string at
        // x=60 starts at 40.
        if ((anchor & Graphics.HCENTER) == Graphics.HCENTER)
            x -= getStringWidth(text) >> 1;
        if ((anchor & Graphics.RIGHT) == Graphics.RIGHT)
            x -= getStringWidth(text);
        // BASELINE is treated as vertical centre
        if ((anchor & Graphics.BASELINE) == Graphics.BASELINE)
            y -= getLineHeight() >> 1;
        if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM)
            y -= getLineHeight();

        int charIndex = -1;
        int currentX = x;
        text = text.toUpperCase();

        // Text is matched in upper case. Each character comes from the first font that contains
        // it, in font order.
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) != ' ') {
                // Search for character in all loaded fonts
                for (int fontIdx = 0; fontIdx < fontCount; fontIdx++) {
                    charIndex = charSets[fontIdx].indexOf(text.charAt(i));

                    // Special case: if found in second half of font set, wrap to first half
                    if (fontIdx == 2 && charIndex >= (charSets[fontIdx].length() >> 1)) {
                        charIndex -= charSets[fontIdx].length() >> 1;
                    }

                    // Character found in this font
                    if (charIndex != -1) {
                        // Set clipping to character bounds
                        g.setClip(currentX, y, charWidths[fontIdx][charIndex], fontImages[fontIdx].getHeight());
                        // Draw character from its position in the font image
                        g.drawImage(fontImages[fontIdx], currentX - charOffsets[fontIdx][charIndex], y, Graphics.TOP | Graphics.LEFT);
                        // Reset clipping
                        g.setClip(0, 0, 500, 500);
                        currentX += charWidths[fontIdx][charIndex];
                        break;
                    }
                }

                // Character not found in any font
                if (charIndex == -1) {
                    System.out.println("not_found: " + text.charAt(i));
                }
            } else {
                // Space character - use width of first character in first font
                currentX += charWidths[0][0];
            }
        }
    }

    /**
     * Get the line height of the first loaded font
     * @return Height of the font (for first font)
     */
    public static int getLineHeight() {
        // Only font 0 sets the line height, so fonts 1 and 2 should be the same height.
        return fontImages[0].getHeight();
    }

    /**
     * Load fonts from resources
     * @param midlet Reference to MIDlet for resource loading
     * @param basePath Base path to font resources
     */
    public static void loadFonts(MIDlet midlet, String basePath) {
        fontCount = 0;
        charSets = new String[3];
        fontImages = new Image[3];
        charOffsets = new int[3][];
        charWidths = new byte[3][];

        String symbol;

        // Load first 3 font files (font_0.png, font_1.png, font_2.png)
        for (int fontIdx = 0; fontIdx < fontImages.length; fontIdx++) {
            try {
                // Load font image from PNG
                fontImages[fontIdx] = Image.createImage(basePath + "font_" + fontIdx + ".png");

                symbol = "";
                StringBuffer buffer = new StringBuffer();
                DataInputStream in = new DataInputStream(midlet.getClass().getResourceAsStream(basePath + "font_" + fontIdx));

                try {
                    // Read character count
                    byte charCount = in.readByte();
                    // The count is a signed byte, so a font can hold at most 127 glyphs.
                    charOffsets[fontIdx] = new int[charCount + 1];
                    charWidths[fontIdx] = new byte[charCount + 1];

                    // Read character data
                    for (int i = 0; i < charCount; i++) {
                        // Read character string
                        symbol = in.readUTF();
                        buffer.append(symbol);
                        // Read character width
                        charWidths[fontIdx][i] = in.readByte();
                        // Calculate offset for next character
                        charOffsets[fontIdx][i + 1] = charOffsets[fontIdx][i] + charWidths[fontIdx][i];
                    }

                    in.close();
                    in = null;
                    // Fonts are searched by index up to fontCount. If font 1 fails to load, font 2
                    // is counted but searched under index 1.
                    fontCount++;
                } catch (Exception e) {
                    // Font metadata read error
                }

                // The charset is stored even if the metadata read fails partway, but that font is
                // then not counted.
                charSets[fontIdx] = buffer.toString();
            } catch (Exception e) {
                // Font image loading error
            }
        }
    }

    /**
     * Get the total width of a string
     * @param text String to measure
     * @return Total width in pixels
     */
    public static int getStringWidth(String text) {
        int totalWidth = 0;
        int charIndex = 0;
        text = text.toUpperCase();

        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) != ' ') {
                // Search for character in all loaded fonts
                for (int fontIdx = 0; fontIdx < fontCount; fontIdx++) {
                    charIndex = charSets[fontIdx].indexOf(text.charAt(i));

                    // Special case: if found in second half of font set, wrap to first half
                    if (fontIdx == 2 && charIndex >= (charSets[fontIdx].length() >> 1)) {
                        charIndex -= charSets[fontIdx].length() >> 1;
                    }

                    // Character found, add its width
                    if (charIndex != -1) {
                        totalWidth += charWidths[fontIdx][charIndex];
                        break;
                    }
                }
            } else {
                // Space character
                totalWidth += charWidths[0][0];
            }
        }

        return totalWidth;
    }
}
