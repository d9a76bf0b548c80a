package com.ea.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import unnamed.TextBuffer;

/** Runs inside the emulator over the font archive TextWrapperTest writes. */
final class TextWrapperChecks {
    static final int COLOR = 0x0000ff;  // top-left pixel of the font image: the text colour
    private static final int X = 3, Y = 2, LINES = 5;
    private static TextLayer layer;
    private static Font font;           // what the ImageDecoder stand-in draws with for metrics {0, 0}
    private static int lh;

    private static void init() {
        ResourceManager.init();
        ResourceManager.ensureArchiveBuffer(0);
        ResourceManager.ensureScratchBuffer(0);
        layer = new TextLayer(0);
        assertTrue(layer.loadDefault(-1, -1, true));
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        lh = layer.getLineHeight();
    }

    private static TextWrapper wrap(String text, int width, int lines) {
        Rect r = new Rect();
        // The area is exactly `lines` lines high, so a page holds `lines` lines.
        r.set(X, Y, width, lines * lh);
        return new TextWrapper(layer, new TextBuffer(text), r, null, 2, 3, 0, 0);
    }

    /** The current page, drawn by w, reads as the given lines (compared line by line with the font drawing them). */
    private static void assertPage(TextWrapper w, int width, String... lines) {
        int[] got = draw(w, null, width);
        int[] want = draw(null, lines, width);
        // One text line's pixels: X + width per row times lh rows. For example, width 100 and lh
        // 10 give 1030 ints. Line i starts at i * band because draw's pixels begin at row Y.
        int band = (X + width) * lh;
        // All LINES lines are compared, so lines past the expected ones must be blank in both
        // images.
        for (int i = 0; i < LINES; i++) {
            int[] g = new int[band], e = new int[band];
            System.arraycopy(got, i * band, g, 0, band);
            System.arraycopy(want, i * band, e, 0, band);
            assertArrayEquals("line " + i + " should read '" + (i < lines.length ? lines[i] : "") + "'", e, g);
        }
    }

    private static int[] draw(TextWrapper w, String[] lines, int width) {
        // Both images get the same size and margins, so pixels at the same index can be compared.
        Image image = Image.createImage(X + width, Y + LINES * lh);
        Graphics g = image.getGraphics();
        if (w != null) {
            ClipPainter painter = new ClipPainter(g, image.getWidth(), image.getHeight());
            // Set before draw, so the layer paints into this image and not into the previous
            // check's image.
            layer.setGraphics(painter);
            w.draw(painter);
        } else {
            g.setFont(font);
            g.setColor(COLOR);
            for (int i = 0; i < lines.length; i++) g.drawString(lines[i], X, Y + i * lh, Graphics.TOP | Graphics.LEFT);
        }
        int[] rgb = new int[(X + width) * LINES * lh];
        // Rows start at Y, skipping the top margin. Columns start at 0, so the left margin X is
        // compared too.
        image.getRGB(rgb, 0, X + width, 0, Y, X + width, LINES * lh);
        return rgb;
    }

    /** Words wrap within width - 4; '|' ends a line, after a wrap or not. */
    static void wrapsWordsAndBreaksAtBars() {
        init();
        // The space's width is slack: "one two" and "four five" fit within width - 4, but "one two
        // three" must not, as the next line asserts.
        int width = 4 + Math.max(font.stringWidth("one two"), font.stringWidth("four five")) + font.charWidth(' ');
        assertTrue(font.stringWidth("one two three") > width);
        assertPage(wrap("one two three|four five|six", width, 4), width, "one two", "three", "four five", "six");
    }

    /** "seven" fits a line of its own but not after "a"; the wrapped last word must not lose its last letter. */
    static void keepsWrappedLastWordWhole() {
        init();
        // One pixel over "seven" alone, so "a seven" must wrap and still show the whole word.
        int width = 4 + font.stringWidth("seven") + 1;
        assertPage(wrap("a seven", width, 3), width, "a", "seven");
    }

    static void scrollsPages() {
        init();
        TextWrapper w = wrap("one|two|three^four", 100, 2);
        assertTrue(w.canScroll());
        // Three pages ("one|two", "three", "four") give scroll positions 0 to 2.
        assertEquals(2, w.getMaxScroll());
        assertEquals(0, w.getScrollPos());
        assertPage(w, 100, "one", "two");
        w.scrollDown();
        assertEquals(1, w.getScrollPos());
        assertEquals(2, w.getMaxScroll());
        assertPage(w, 100, "three");  // '^' ends the page with a line to spare
        w.scrollDown();
        // From 1, two downs stay at 2: scrolling is clamped at the last page.
        w.scrollDown();
        assertEquals(2, w.getScrollPos());
        assertPage(w, 100, "four");
        w.scrollUp();
        w.scrollUp();
        // The third up is clamped at 0.
        w.scrollUp();
        assertEquals(0, w.getScrollPos());
        assertPage(w, 100, "one", "two");

        TextWrapper fits = wrap("one two", 100, 2);
        assertFalse(fits.canScroll());
        assertEquals(0, fits.getMaxScroll());
        fits.scrollDown();
        assertEquals(0, fits.getScrollPos());
    }

    /** 40 one-line pages: the page starts kept allow pages 0 to 28; counting, bounds and scrolling stop there. */
    static void stopsAtThePageLimit() {
        init();
        StringBuffer s = new StringBuffer("p0");
        // Builds p0^p1^...^p39, forty pages of one line each.
        for (int i = 1; i < 40; i++) s.append('^').append('p').append(i);
        TextWrapper w = wrap(s.toString(), 100, 2);
        assertEquals(28, w.getMaxScroll());
        assertEquals(0, w.getScrollPos());
        // Every kept page is one line, so the bounds are one line high.
        assertEquals(lh, w.getBounds().height);
        for (int i = 0; i < 40; i++) w.scrollDown();
        assertEquals(28, w.getScrollPos());
        assertPage(w, 100, "p28");
    }

    static void boundsCoverTheLargestPage() {
        init();
        TextWrapper w = wrap("one^two|three|four^five", 100, 4);
        Rect b = w.getBounds();
        // Height is that of the largest page, "two|three|four" (3 lines), though page 0 shows only
        // one.
        assertArrayEquals(new int[] { X, Y, 100, 3 * lh }, new int[] { b.x, b.y, b.width, b.height });
        assertEquals(0, w.getScrollPos());
        assertPage(w, 100, "one");
    }
}
