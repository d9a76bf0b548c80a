/*
 * Stand-in for the lost outside library "unnamed": ImageDecoder, the engine that draws the game's fonts.
 * The original drew bitmap glyph sheets; this replacement draws with MIDP system fonts instead. A font's
 * metrics bytes choose the system font (byte 0: size 0 small, 1 medium, 2 large; byte 1: style bits of
 * javax.microedition.lcdui.Font), and the top-left pixel of its glyph image gives the text colour, so a
 * palette swap of the glyph image still recolours the text. One font is current at a time.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageDecoder {

    private static final int[] SIZES = { Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE };

    // the current font; ImageScreen puts it back after drawing its pages
    static Font font = Font.getDefaultFont();
    static int color = 0xffffff;
    private static Graphics graphics;

    // the engine needs no set-up for system fonts
    public static void init(int mode) {
    }

    // builds a font from its glyph image and metrics; null when the metrics are missing
    public static Object decode(Image glyphs, byte[] metrics) {
        if (metrics == null || metrics.length < 2) {
            return null;
        }
        int rgb = 0xffffff;
        if (glyphs != null) {
            int[] pixel = new int[1];
            glyphs.getRGB(pixel, 0, 1, 0, 0, 1, 1);
            rgb = pixel[0] & 0xffffff;
        }
        return new Object[] { Font.getFont(Font.FACE_PROPORTIONAL, metrics[1], SIZES[metrics[0] % 3]), new Integer(rgb) };
    }

    // makes the given font the current one
    public static void release(Object face) {
        if (face != null) {
            font = (Font) ((Object[]) face)[0];
            color = ((Integer) ((Object[]) face)[1]).intValue();
        }
    }

    // line height of the current font
    public static int getCount() {
        return font.getHeight();
    }

    public static int measure(TextBuffer text) {
        return font.charsWidth(text.chars, 0, text.count);
    }

    public static int measureRange(TextBuffer text, int pos, int len) {
        return font.charsWidth(text.chars, pos, len);
    }

    public static void setGraphics(Graphics g) {
        graphics = g;
    }

    public static void drawAt(TextBuffer text, int x, int y, int anchor) {
        drawRegion(text, 0, text.count, x, y, anchor);
    }

    public static void drawRegion(TextBuffer text, int pos, int len, int x, int y, int anchor) {
        // the caller's painter caches the colour of the Graphics: put it back after drawing
        int saved = graphics.getColor();
        graphics.setFont(font);
        graphics.setColor(color);
        graphics.drawChars(text.chars, pos, len, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
        graphics.setColor(saved);
    }
}
