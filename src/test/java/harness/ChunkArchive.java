package harness;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import javax.imageio.ImageIO;

/** Writes game archives as ResourceManager.openChunk reads them: /N.v holds chunks N*256+e. */
public final class ChunkArchive {
    private ChunkArchive() {
    }

    /** dir/N.v: 24-byte header, a 16-byte table entry (absolute offset, size, 0, 0) per entry, then the data. */
    public static void write(File dir, int n, byte[]... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The header is left as zeros.
        out.write(new byte[24]);
        // Data starts after the header and the table. With 71 entries the first offset is 24 +
        // 16*71 = 1160.
        int offset = 24 + 16 * entries.length;
        for (byte[] e : entries) {
            out.writeInt(offset);
            out.writeInt(e.length);
            out.writeLong(0);
            offset += e.length;
        }
        for (byte[] e : entries) out.write(e);
        // Checked before anything is written, so an oversized archive leaves no file behind.
        if (bytes.size() > 15700) throw new IllegalArgumentException(n + ".v is over 15,700 bytes");
        Files.write(new File(dir, n + ".v").toPath(), bytes.toByteArray());
    }

    public static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
