package com.ea.game;

import static harness.ChunkArchive.png;

import harness.ChunkArchive;
import harness.GameTest;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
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
    /** 7.v and 8.v: raw chunks (8.v is 15,700 bytes); 3.v: an RGB PNG, a 2-colour indexed PNG, a PLTE chunk; 9.v: a
     *  160 x 1 PNG whose pixels 150-153 are the first four of PIXELS, a sprite sheet, a frame table and an animation
     *  over it, and a schedule of events at 100 ms (repeating), 500 and 900 ms. */
    @BeforeClass public static void archives() throws Exception {
        File dir = TMP.getRoot();
        ChunkArchive.write(dir, 7, ResourceManagerChecks.bytes(1, 5), new byte[0], ResourceManagerChecks.bytes(2, 300));
        // 15700 - 24 - 32 - 7 = 15637 bytes, sized so that 8.v totals 15,700 bytes.
        ChunkArchive.write(dir, 8, ResourceManagerChecks.bytes(3, 7), ResourceManagerChecks.bytes(4, 15700 - 24 - 32 - 7));
        BufferedImage rgb = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
        rgb.setRGB(0, 0, 3, 2, ResourceManagerChecks.PIXELS, 0, 3);
        byte[] red = { (byte) 0xff, 0 }, green = { 0, (byte) 0xff };
        // This is a 1-bit indexed image with index 0 red and index 1 green, and blue zero in both.
        BufferedImage indexed = new BufferedImage(2, 1, BufferedImage.TYPE_BYTE_BINARY, new IndexColorModel(1, 2, red, green, new byte[2]));
        // Pixel 1 gets index 1 (green), and pixel 0 keeps index 0 (red).
        indexed.getRaster().setSample(1, 0, 0, 1);
        // The PLTE chunk's blue and yellow take the place of red and green when chunk 2 is used as
        // the palette.
        ChunkArchive.write(dir, 3, png(rgb), png(indexed), plte(0x0000ff, 0xffff00));
        BufferedImage wide = new BufferedImage(160, 1, BufferedImage.TYPE_INT_RGB);
        // All other pixels stay black; only x 150 to 153 hold colours, where frame 200 points.
        for (int x = 0; x < 4; x++) wide.setRGB(150 + x, 0, ResourceManagerChecks.PIXELS[x]);
        ChunkArchive.write(dir, 9, png(wide), sheet(), frameTable(), animation(),
                schedule(1, 100, true, 2, 500, false, 3, 900, false));
    }

    /** 9.v/1 (SpriteSheet.readFrames): 201 frames, 1 x 1 at 0, 0 but frame 200, 4 x 1 at x 150. */
    private static byte[] sheet() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        out.writeByte(1);
        out.writeLong(0);
        // There are 201 frames, so index 200 exists.
        out.writeShort(201);
        for (int i = 0; i < 201; i++) {
            // Size is packed with width in the high 16 bits and height in the low ones: 0x10001 is
            // 1 x 1, and 0x40001 is 4 x 1.
            out.writeInt(i < 200 ? 0x10001 : 0x40001);
            // Position is packed the same way: 150 << 16 is x 150, y 0.
            out.writeInt(i < 200 ? 0 : 150 << 16);
            out.writeInt(0);
        }
        return b.toByteArray();
    }

    /** 9.v/2 (FrameTable.load): frame 0 is frame 200 of sheet 0 at 0, 0. */
    private static byte[] frameTable() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        out.writeByte(1);
        out.writeInt(0);
        out.writeShort(1);
        out.writeShort(1);
        out.writeInt(0);
        // The sheet frame index is written as an int, so 200 fits.
        out.writeInt(200);
        out.writeInt(0);
        out.writeShort(0);
        return b.toByteArray();
    }

    /** 9.v/3 (Animation.load): looping sequences of one key; 0 draws frame 0 of the frame table, 1 draws frame 200 of
     *  the sheet with the key's horizontal flip. */
    private static byte[] animation() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        out.writeByte(1);
        out.writeInt(0);
        out.writeShort(2);
        for (int s = 0; s < 2; s++) {
            out.writeInt(0x10001);                  // speed 1, cycle 1
            out.writeInt(0x10001);                  // one key, looping
            out.writeInt(s == 0 ? 0x10000 : 0);     // composite (frame table frame 0) or part 0
            out.writeInt(s == 0 ? 0 : 200 << 16);   // frame, x
            out.writeInt(0);                        // y
            out.writeInt(s == 0 ? 0 : 0x10000);     // flip x, flip y
            out.writeInt(1);                        // repeat
        }
        return b.toByteArray();
    }

    /** LoopSchedule.load: per entry {value, ms, repeats}. */
    private static byte[] schedule(Object... entries) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        // There are three varargs per entry, so the count is length / 3.
        out.writeInt(entries.length / 3);
        for (int i = 0; i < entries.length; i += 3) {
            out.writeInt((Integer) entries[i]);
            // Milliseconds become 16.16 fixed-point seconds: 100 becomes 6554 (6553.6 rounded),
            // 500 becomes 32768, and 900 becomes 58982.
            out.writeInt(Math.round((Integer) entries[i + 1] * 65.536f));
            out.writeBoolean((Boolean) entries[i + 2]);
        }
        return b.toByteArray();
    }

    /** A complete PNG PLTE chunk: length, type, RGB entries, CRC. */
    private static byte[] plte(int... colors) {
        // The 12 bytes are length, type and CRC, 4 each. The length field counts only the 3 * n
        // palette bytes, so two colours give 6 and 18 bytes in all.
        ByteBuffer b = ByteBuffer.allocate(12 + 3 * colors.length).putInt(3 * colors.length).put("PLTE".getBytes());
        for (int c : colors) b.put((byte) (c >> 16)).put((byte) (c >> 8)).put((byte) c);
        CRC32 crc = new CRC32();
        // Following PNG, the CRC covers the type and data but not the length field.
        crc.update(b.array(), 4, 4 + 3 * colors.length);
        // CRC32 gives an unsigned 32-bit value in a long; the cast keeps its low 32 bits.
        return b.putInt((int) crc.getValue()).array();
    }

    @Before public void start() throws Exception {
        // Every test starts a host over the same archives, which are written once for the class.
        startHost(TMP.getRoot());
    }

    /**
     * The string names the static method of ResourceManagerChecks to run.
     */
    @Test public void readsExactChunkBytesAcrossFiles() throws Exception { check("readsChunksAcrossFiles"); }
    @Test public void decodesImagesAndCachesThem() throws Exception { check("loadsAndCachesImages"); }
    @Test public void paletteChunkRecoloursFrame() throws Exception { check("swapsPalette"); }
    @Test public void recordStoreRoundTrip() throws Exception { check("recordStoreRoundTrip"); }
    @Test public void fixedPointFloorsNegativeValues() throws Exception { check("floorsNegativeFixedPoint"); }
    @Test public void animationDrawsFramesPast127AndFlips() throws Exception { check("drawsFramesPast127AndFlips"); }
    @Test public void scheduleRunsOnPastTheLoopEnd() throws Exception { check("wrapsScheduleAtLoopEnd"); }
}
