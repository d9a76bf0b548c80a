package com.ea.game;

import static harness.ChunkArchive.png;

import harness.ChunkArchive;
import harness.GameTest;
import java.awt.image.BufferedImage;
import java.io.File;
import java.awt.image.IndexColorModel;
import java.nio.ByteBuffer;
import java.util.zip.CRC32;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ResourceManagerTest extends GameTest {
    @ClassRule public static final TemporaryFolder TMP = new TemporaryFolder();
    /** 7.v and 8.v: raw chunks (8.v is 15,700 bytes); 3.v: an RGB PNG, a 2-colour indexed PNG, a PLTE chunk. */
    @BeforeClass public static void archives() throws Exception {
        File dir = TMP.getRoot();
        ChunkArchive.write(dir, 7, ResourceManagerChecks.bytes(1, 5), new byte[0], ResourceManagerChecks.bytes(2, 300));
        ChunkArchive.write(dir, 8, ResourceManagerChecks.bytes(3, 7), ResourceManagerChecks.bytes(4, 15700 - 24 - 32 - 7));
        BufferedImage rgb = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
        rgb.setRGB(0, 0, 3, 2, ResourceManagerChecks.PIXELS, 0, 3);
        byte[] red = { (byte) 0xff, 0 }, green = { 0, (byte) 0xff };
        BufferedImage indexed = new BufferedImage(2, 1, BufferedImage.TYPE_BYTE_BINARY, new IndexColorModel(1, 2, red, green, new byte[2]));
        indexed.getRaster().setSample(1, 0, 0, 1);
        ChunkArchive.write(dir, 3, png(rgb), png(indexed), plte(0x0000ff, 0xffff00));
    }

    /** A complete PNG PLTE chunk: length, type, RGB entries, CRC. */
    private static byte[] plte(int... colors) {
        ByteBuffer b = ByteBuffer.allocate(12 + 3 * colors.length).putInt(3 * colors.length).put("PLTE".getBytes());
        for (int c : colors) b.put((byte) (c >> 16)).put((byte) (c >> 8)).put((byte) c);
        CRC32 crc = new CRC32();
        crc.update(b.array(), 4, 4 + 3 * colors.length);
        return b.putInt((int) crc.getValue()).array();
    }

    @Before public void start() throws Exception {
        startHost(TMP.getRoot());
    }

    @Test public void readsExactChunkBytesAcrossFiles() throws Exception { check("readsChunksAcrossFiles"); }
    @Test public void decodesImagesAndCachesThem() throws Exception { check("loadsAndCachesImages"); }
    @Test public void paletteChunkRecoloursFrame() throws Exception { check("swapsPalette"); }
    @Test public void recordStoreRoundTrip() throws Exception { check("recordStoreRoundTrip"); }
}
