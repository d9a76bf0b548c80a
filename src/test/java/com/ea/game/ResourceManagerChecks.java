package com.ea.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Image;

/** Runs inside the emulator (see ResourceManagerTest, which writes the archives these read). */
final class ResourceManagerChecks {
    /** The 3x2 RGB image of chunk 768. */
    static final int[] PIXELS = { 0xff0000, 0x00ff00, 0x0000ff, 0xffffff, 0x000000, 0x808080 };

    /** Distinct content for chunk data. */
    static byte[] bytes(int seed, int length) {
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++) b[i] = (byte) (seed * 31 + i * 7 + (i >> 8));
        return b;
    }

    private static void init() {
        ResourceManager.init();
        ResourceManager.ensureRecordBuffer(0);
        ResourceManager.ensureScratchBuffer(0);
    }

    private static int[] argb(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    static void readsChunksAcrossFiles() {
        init();
        assertArrayEquals(bytes(2, 300), ResourceManager.readChunkBytes(7 * 256 + 2));
        assertArrayEquals(bytes(4, 15637), ResourceManager.readChunkBytes(8 * 256 + 1)); // ends at byte 15,700
        assertArrayEquals(bytes(1, 5), ResourceManager.readChunkBytes(7 * 256));
        assertEquals(0, ResourceManager.readChunkBytes(7 * 256 + 1).length);
        assertArrayEquals(bytes(3, 7), ResourceManager.readChunkBytes(8 * 256));
    }

    static void loadsAndCachesImages() {
        init();
        int[] expected = new int[PIXELS.length];
        for (int i = 0; i < expected.length; i++) expected[i] = 0xff000000 | PIXELS[i];
        assertArrayEquals(expected, argb(ResourceManager.loadImage(768, false)));
        Image cached = ResourceManager.loadImage(768, true);
        assertSame(cached, ResourceManager.loadImage(768, true));
        assertNotSame(cached, ResourceManager.loadImage(768, false));
    }

    /** Chunk 769: 2x1 indexed red, green; chunk 770: a PLTE chunk blue, yellow. */
    static void swapsPalette() {
        init();
        assertArrayEquals(new int[] { 0xffff0000, 0xff00ff00 }, argb(ResourceManager.getFrameImage(769, -1, false)));
        Image swapped = ResourceManager.getFrameImage(769, 770, true);
        assertArrayEquals(new int[] { 0xff0000ff, 0xffffff00 }, argb(swapped));
        assertSame(swapped, ResourceManager.getFrameImage(769, 770, true));
    }

    static void recordStoreRoundTrip() {
        assertNull(ResourceManager.readRecord("settings", 1));
        assertEquals(1, ResourceManager.writeRecord("settings", 1, new byte[] { 1, 2, 3 }));
        assertArrayEquals(new byte[] { 1, 2, 3 }, ResourceManager.readRecord("settings", 1));
        assertEquals(1, ResourceManager.writeRecord("settings", 1, new byte[] { 4, 5 }));  // replaces, not appends
        assertArrayEquals(new byte[] { 4, 5 }, ResourceManager.readRecord("settings", 1));
        ResourceManager.deleteRecord("settings");
        assertNull(ResourceManager.readRecord("settings", 1));
    }
}
