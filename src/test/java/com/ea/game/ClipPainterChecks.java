package com.ea.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

/**
 * Runs inside the emulator. A painter over a 16x16 screen draws into a 20x20 image, so whatever the painter lets
 * past its clip shows; every step is checked pixel by pixel against a model of the image.
 */
final class ClipPainterChecks {
    /**
     * The image is W wide but the painter is told the screen is S wide, so anything drawn past the
     * screen shows in the four extra columns and rows.
     */
    private static final int W = 20, S = 16, WHITE = 0xffffffff, RED = 0xffff0000, GREEN = 0xff00ff00, BLUE = 0xff0000ff;
    private static Image image;
    private static int[] model;

    private static ClipPainter painter() {
        image = Image.createImage(W, W);
        model = new int[W * W];
        // A mutable MIDP image starts all white, so the model starts the same way.
        fill(0, 0, W, W, WHITE);
        // Every check builds a fresh image and painter, so no clip or offset carries over from one
        // check to the next.
        return new ClipPainter(image.getGraphics(), S, S);
    }

    private static Rect rect(int x, int y, int w, int h) {
        Rect r = new Rect();
        r.set(x, y, w, h);
        return r;
    }

    private static void fill(int x, int y, int w, int h, int argb) {
        for (int j = y; j < y + h; j++) for (int i = x; i < x + w; i++) model[j * W + i] = argb;
    }

    private static void assertImage(String step) {
        int[] rgb = new int[W * W];
        image.getRGB(rgb, 0, W, 0, 0, W, W);
        for (int i = 0; i < rgb.length; i++)
            assertEquals(step + ": pixel " + i % W + "," + i / W, Integer.toHexString(model[i]), Integer.toHexString(rgb[i]));
    }

    static void fillRectClipsToScreenAndClip() {
        ClipPainter p = painter();
        // Cut by the screen edge: 16 - 10 = 6 columns and 16 - 12 = 4 rows.
        assertTrue(p.fillRect(rect(10, 12, 20, 20), RED));
        fill(10, 12, 6, 4, RED);
        // Negative corners are cut to the screen: columns 0..1 and rows 0..2 remain.
        assertTrue(p.fillRect(rect(-3, -2, 5, 5), GREEN));
        fill(0, 0, 2, 3, GREEN);
        assertImage("clipped to the screen");
        // The clip's height of 20 from row 5 is cut to 11 rows by the screen.
        p.setClipRect(4, 5, 8, 20);
        // A null rectangle fills the whole current clip.
        assertTrue(p.fillRect(null, BLUE));
        fill(4, 5, 8, 11, BLUE);
        assertFalse(p.fillRect(rect(12, 0, 4, 16), RED));  // just right of the clip
        assertFalse(p.fillRect(rect(5, 6, 0, 3), RED));    // empty
        assertImage("clipped to setClipRect");
        // Column 16 is the first one past the screen, so the clip is empty.
        p.setClipRect(16, 0, 4, 4);                         // off the screen: nothing is left
        assertFalse(p.fillRect(null, RED));
        assertImage("clip off the screen");
        // A null clip gives the painter the whole screen again.
        p.setClip(null);
        // From 14 + 9 = 23 the fill is cut back to 16, leaving 2 columns.
        assertTrue(p.fillRect(rect(14, 0, 9, 1), RED));
        fill(14, 0, 2, 1, RED);
        assertImage("whole screen again");
    }

    static void translateOffsetsDrawing() {
        ClipPainter p = painter();
        p.translate(5, 3);
        // Translations add up, to an offset of 6,4.
        p.translate(1, 1);
        assertTrue(p.fillRect(rect(0, 0, 2, 2), RED));
        fill(6, 4, 2, 2, RED);
        // 8 + 6 = 14 and 10 + 4 = 14, so only a 2x2 corner lies on the screen.
        assertTrue(p.fillRect(rect(8, 10, 5, 5), GREEN));  // clipped after the offset
        fill(14, 14, 2, 2, GREEN);
        // This brings the offset back to 0,0.
        p.translate(-6, -4);
        assertTrue(p.fillRect(rect(0, 0, 1, 1), BLUE));
        fill(0, 0, 1, 1, BLUE);
        assertImage("translated");
        p = painter();
        p.translate(3, 2);
        assertTrue(p.fillFramed(null, RED, GREEN));          // null: the whole screen, whatever the offset
        fill(0, 0, S, S, GREEN);
        fill(0, 0, S, 1, RED);                              // the outline of drawRect(null): S x (S - 1)
        fill(0, S - 2, S, 1, RED);
        fill(0, 0, 1, S - 1, RED);
        fill(S - 1, 0, 1, S - 1, RED);
        assertImage("framed screen");
    }

    /** {destX, destY, width, height, srcX, srcY, flip bits} drawn from a 4x4 image of distinct pixels. */
    static void drawImageRegionClipsAtEdges() {
        int[] src = new int[16];
        // Column and row are packed into the red and green bits, so all 16 pixels differ and a
        // wrong source pixel shows.
        for (int i = 0; i < 16; i++) src[i] = 0xff000000 | (i % 4 + 1) << 21 | (i / 4 + 1) << 13 | 0x80;
        Image tile = Image.createRGBImage(src, 4, 4, false);
        int[][] cases = {
            { -2, -1, 4, 4, 0, 0, 0 },                 // top-left edge
            { 14, 13, 5, 5, 1, 1, 0 },                 // bottom-right edge, source cut to 3x3
            { -3, 6, 4, 4, 0, 0, 0x80000000 },         // mirrored, left edge
            { 13, 6, 4, 3, 0, 1, 0x80000000 },         // mirrored, right edge
            { 6, -2, 3, 4, 1, 0, 0x40000000 },         // flipped, top edge
            { 13, 14, 4, 4, 0, 0, 0xc0000000 },        // both, bottom-right edge
        };
        for (int c = 0; c < cases.length; c++) {
            int[] k = cases[c];
            ClipPainter p = painter();
            // The source is cut to the 4x4 tile. For example, srcX 1 with a width of 5 leaves 3
            // columns.
            int w = Math.min(k[2], 4 - k[4]), h = Math.min(k[3], 4 - k[5]);
            assertTrue(p.drawImageRegion(tile, k[0], k[1], k[2], k[3], k[4], k[5], k[6]));
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++) {
                    int tx = k[0] + x, ty = k[1] + y;
                    // The sign bit mirrors and 0x40000000 flips vertically, each reversing within
                    // the part of the source that is drawn.
                    int sx = k[4] + (k[6] < 0 ? w - 1 - x : x), sy = k[5] + ((k[6] & 0x40000000) != 0 ? h - 1 - y : y);
                    // Only pixels that land on the screen are expected in the image.
                    if (tx >= 0 && ty >= 0 && tx < S && ty < S) model[ty * W + tx] = src[sy * 4 + sx];
                }
            assertImage("case " + c);
        }
        ClipPainter p = painter();
        // destX 16 lies past the screen: false is returned and nothing is drawn.
        assertFalse(p.drawImageRegion(tile, 16, 3, 4, 4, 0, 0, 0));
        assertImage("off the screen");
        p = painter();
        p.setClipRect(5, 0, 11, S);
        // Drawn at x 3, so tile columns 3 and 4 fall left of the clip. Screen columns 5 and 6 get
        // source columns 1 and 0.
        assertTrue(p.drawImageMirrored(tile, 3, 6, 0));       // mirrored, its left half cut by the clip
        for (int y = 0; y < 4; y++)
            for (int x = 2; x < 4; x++) model[(6 + y) * W + 3 + x] = src[y * 4 + 3 - x];
        assertImage("mirrored, clipped on the left");
    }

    static void popClipRestoresPushedClip() {
        ClipPainter p = painter();
        p.setClipRect(2, 2, 12, 12);
        // pushClip saves the current clip; each popClip restores the last one saved.
        ClipPainter.pushClip();
        assertTrue(p.intersectClip(rect(6, 0, 20, 8)));    // [6,14) x [2,8)
        ClipPainter.pushClip();
        // An empty intersection returns false, and then nothing can be drawn.
        assertFalse(p.intersectClip(rect(0, 10, 4, 4)));   // nothing left
        assertFalse(p.fillRect(null, RED));
        p.popClip();
        assertTrue(p.fillRect(null, GREEN));
        fill(6, 2, 8, 6, GREEN);
        p.popClip();
        // The restored clip (2,2,12,12) cuts the 20x3 fill down to row 2, columns 2..13.
        assertTrue(p.fillRect(rect(0, 0, W, 3), BLUE));
        fill(2, 2, 12, 1, BLUE);
        p.drawLine(0, 13, W, 13, RED);                      // clipped by the Graphics clip alone
        fill(2, 13, 12, 1, RED);
        assertImage("popped");
    }
}
