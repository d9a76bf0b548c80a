package com.ea.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

/** Runs inside the emulator (see ResourceManagerTest, which writes the archives these read). */
final class ResourceManagerChecks {
    /** The 3x2 RGB image of chunk 768. */
    static final int[] PIXELS = { 0xff0000, 0x00ff00, 0x0000ff, 0xffffff, 0x000000, 0x808080 };

    /** Distinct content for chunk data. */
    static byte[] bytes(int seed, int length) {
        byte[] b = new byte[length];
        // The i >> 8 term shifts each 256-byte block by one, so long chunks never repeat. For
        // example byte 256 is byte 0 plus 1, because 7 * 256 is a multiple of 256.
        for (int i = 0; i < length; i++) b[i] = (byte) (seed * 31 + i * 7 + (i >> 8));
        return b;
    }

    /**
     * Only the checks that read archives call this; the record-store and fixed-point checks do
     * not.
     */
    private static void init() {
        ResourceManager.init();
        ResourceManager.ensureArchiveBuffer(0);
        ResourceManager.ensureScratchBuffer(0);
    }

    private static int[] argb(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    static void readsChunksAcrossFiles() {
        init();
        // A chunk id is file * 256 + index within that file, so this is the third chunk of 7.v. It
        // is read before the first to show reads need not come in order.
        assertArrayEquals(bytes(2, 300), ResourceManager.readChunkBytes(7 * 256 + 2));
        // 15,637 bytes is 15700 - 24 - 32 - 7, so this chunk runs to the end of 8.v.
        assertArrayEquals(bytes(4, 15637), ResourceManager.readChunkBytes(8 * 256 + 1)); // ends at byte 15,700
        assertArrayEquals(bytes(1, 5), ResourceManager.readChunkBytes(7 * 256));
        // An empty chunk comes back as a zero-length array, not null.
        assertEquals(0, ResourceManager.readChunkBytes(7 * 256 + 1).length);
        assertArrayEquals(bytes(3, 7), ResourceManager.readChunkBytes(8 * 256));
    }

    static void loadsAndCachesImages() {
        init();
        int[] expected = new int[PIXELS.length];
        // getRGB reports opaque pixels with alpha 0xff, so the RGB table gets that alpha added.
        for (int i = 0; i < expected.length; i++) expected[i] = 0xff000000 | PIXELS[i];
        assertArrayEquals(expected, argb(ResourceManager.loadImage(768, false)));
        Image cached = ResourceManager.loadImage(768, true);
        // With caching on, a second load returns the same object.
        assertSame(cached, ResourceManager.loadImage(768, true));
        // With caching off, the result is a separate image even when a cached one exists.
        assertNotSame(cached, ResourceManager.loadImage(768, false));
    }

    /** Chunk 769: 2x1 indexed red, green; chunk 770: a PLTE chunk blue, yellow. */
    static void swapsPalette() {
        init();
        // A palette id of -1 keeps the PNG's own colours.
        assertArrayEquals(new int[] { 0xffff0000, 0xff00ff00 }, argb(ResourceManager.getFrameImage(769, -1, false)));
        Image swapped = ResourceManager.getFrameImage(769, 770, true);
        assertArrayEquals(new int[] { 0xff0000ff, 0xffffff00 }, argb(swapped));
        // The recoloured image is cached for the pair of image and palette.
        assertSame(swapped, ResourceManager.getFrameImage(769, 770, true));
    }

    static void recordStoreRoundTrip() {
        // This check does not call init, because it touches no archive.
        assertFalse(ResourceManager.recordExists("settings"));   // no record store at all yet
        assertNull(ResourceManager.readRecord("settings", 1));
        assertEquals(1, ResourceManager.writeRecord("settings", 1, new byte[] { 1, 2, 3 }));
        assertTrue(ResourceManager.recordExists("settings"));
        assertArrayEquals(new byte[] { 1, 2, 3 }, ResourceManager.readRecord("settings", 1));
        // The second write also returns 1 and the read gives only the new bytes, so the record was
        // replaced.
        assertEquals(1, ResourceManager.writeRecord("settings", 1, new byte[] { 4, 5 }));  // replaces, not appends
        assertArrayEquals(new byte[] { 4, 5 }, ResourceManager.readRecord("settings", 1));
        ResourceManager.deleteRecord("settings");
        assertNull(ResourceManager.readRecord("settings", 1));
    }

    static void floorsNegativeFixedPoint() {
        // Values are 16.16 fixed point. -98304 is -1.5, and flooring gives -2 where truncation
        // toward zero would give -1. 98304 is 1.5, which gives 1.
        assertEquals(-1, ResourceManager.floorToInt(-65536));
        assertEquals(-2, ResourceManager.floorToInt(-98304));
        assertEquals(1, ResourceManager.floorToInt(98304));
    }

    /** What a draw at x 2 leaves in a new (white) 8 x 1 image. */
    private static int[] drawn(Animation a) {
        Image image = Image.createImage(8, 1);
        // Drawn at x 2, the 4-pixel frame covers pixels 2 to 5 and leaves 0, 1, 6 and 7 white.
        a.draw(new ClipPainter(image.getGraphics(), 8, 1), 2, 0);
        int[] rgb = argb(image);
        // Alpha is masked off so results compare with the plain RGB values in PIXELS.
        for (int i = 0; i < rgb.length; i++) rgb[i] &= 0xffffff;
        return rgb;
    }

    /** Frame 200 of the sheet, 150 pixels into its image, through the frame table; then a flipped key of an animation
     *  set to flip: the two flips cancel. */
    static void drawsFramesPast127AndFlips() {
        init();
        Animation a = ResourceManager.getAnimation(9 * 256 + 3, false);
        a.allocateParts(1);
        // The sheet takes its image from chunk 0 of 9.v, no palette, and its frames from chunk 1.
        a.appendPart(ResourceManager.getFrameSet(9 * 256, -1, 9 * 256 + 1, false));
        a.loadFrameTable(9 * 256 + 2, false);
        int[] expected = { 0xffffff, 0xffffff, PIXELS[0], PIXELS[1], PIXELS[2], PIXELS[3], 0xffffff, 0xffffff };
        // Sequence 0 reaches sheet frame 200 through frame-table frame 0. 200 is past what a
        // signed byte holds (127).
        a.startFrame(0, 0);
        assertArrayEquals(expected, drawn(a));
        // The animation's flip is set, and sequence 1's key also flips, so the image comes out
        // unflipped.
        a.setFlipX(true);
        a.startFrame(1, 0);
        assertArrayEquals(expected, drawn(a));
    }

    /** A loop of 1000 ms: from 800 to 1200 ms the entry at 900, then the repeating one at 100, not the one at 500. */
    static void wrapsScheduleAtLoopEnd() throws Exception {
        init();
        LoopSchedule s = new LoopSchedule();
        // The second argument is the loop length, 1000 ms.
        s.load(9 * 256 + 4, 1000);
        // The window from 800 to 1200 holds the entry at 900 and, after the wrap at 1000, the
        // repeating entry at 100 (1100). The entry at 500 does not repeat.
        assertEquals(2, s.countBetween(800, 1200));
        assertEquals(3, s.valueAt(0));
        assertEquals(1, s.valueAt(1));
        // Only the entry at 500 lies between 400 and 600.
        assertEquals(1, s.countBetween(400, 600));
        assertEquals(2, s.valueAt(0));
    }
}
