package com.ea.game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * A set of frames cut from a single image.
 */
public class SpriteSheet {

    //the image that this sprite uses
    public Image image;
    //whether the frames are drawn (readFrames sets it; clearing it hides the sheet)
    public boolean visible;
    //Total frames for this sprite.
    public int frameCount;
    //width and height of each frame
    public short[] frameSizes;
    //position of each frame within the image
    public short[] framePositions;
    
    //draw offset of each frame
    private short[] drawOffsets;

    /**
     * Constructor.
     */
    SpriteSheet() {
    }

    /**
     * Returns the high 16 bits as a signed value. For 0xFFFF0005 the high word is 65535, which
     * gives -1.
     */
    public static short signedHigh16(int value
    ) {
        // Get high word, but leave it unsigned.
        int word = value >>> 16;

        // Sign-extend it.
        if (word > 32768) {
            // The short cast below also maps 32768 to -32768, so every word from 32768 up comes
            // out negative.
            word -= 65536;
        }
        
        return (short) word;
    }

    /**
     * Returns the low 16 bits as a signed value. For 0xFFFF0005 this is 5.
     */
    public static short signedLow16(int val
    ) {
        // Retrieve the word, unchanged.
        int word = (val & 65535);

        // Sign-extend it.(if required);
        if (word > 32768) {
            word -= 65536;
        }
        
        return (short) word;
    }

    /**
     * Reads the frames of this sprite from the specified input stream.
     *
     * @param stream Input stream with the sprite's frame data.
     *
     * @return True if the operation was successful, false otherwise.
     */
    final boolean readFrames(DataInputStream stream) {
        // visible and frameCount are reset first, so a sheet with no frame data rejects every
        // frame in drawFrame.
        try {
            visible = true;
            frameCount = 0;

            // a zero header byte means there is no frame data
            int imageNameLength = stream.readByte();

            // The byte is read signed; only exactly 0 returns false.
            if (imageNameLength == 0) {
                return false;
            }

            // skip two unused values
            stream.readInt();
            stream.readInt();

            // read the total frames
            frameCount = stream.readShort();

            //read each frame
            final int valueCount = frameCount << 1;

            // Two shorts per frame, x then y, or width then height, at index 2*frame and 2*frame +
            // 1.
            frameSizes = new short[valueCount];
            framePositions = new short[valueCount];
            drawOffsets = new short[valueCount];

            int index = 0;

            // read each frame to the current sprite
            for (int i = 0; i < frameCount; i++) {
                // Each frame is three ints, 12 bytes: size with width high and height low,
                // position in the image, and draw offset.
                int value = stream.readInt();

                // read frame sizes
                frameSizes[index] = signedHigh16(value);
                frameSizes[index + 1] = signedLow16(value);

                //read positions in the image
                value = stream.readInt();

                framePositions[index] = signedHigh16(value);
                framePositions[index + 1] = signedLow16(value);

                //read draw offsets
                value = stream.readInt();

                drawOffsets[index] = signedHigh16(value);
                drawOffsets[index + 1] = signedLow16(value);

                index += 2;
            }

            return true;
        } catch (Throwable thrown) {
            // IOException, EOFException included, reaches the caller unchecked; no value is
            // returned after a failure.
            throw rethrow(thrown);
        }
    }

    // Draw a sprite.
    final boolean draw(ClipPainter painter, int index, int x, int y) {
        return drawFrame(painter, index, x, y, 0);
    }

    // Draw a sprite, with flip flags.
    final boolean drawFrame(ClipPainter painter, int frame, int x, int y, int flags) {
        // Make sure we don't try to draw anything that isn't there.
        if (painter == null || frame < 0 || frame >= frameCount) {
            return false;
        }

        //a hidden sheet draws nothing
        if (!this.visible) {
            return false;
        }

        if (this.image == null) {
            return false;
        }

        // Adjust for the flip bit.
        final int offsetX = drawOffsetX(frame, flags);
        final int offsetY = drawOffsetY(frame, flags);
        // The draw offset already allows for the flip, and drawImageRegion flips the pixels using
        // the same flags.
        final int base = frame << 1;

        // Draw the sprite.
        return painter.drawImageRegion(this.image, x + offsetX, y + offsetY, frameSizes[base], frameSizes[base + 1], framePositions[base], framePositions[base + 1], flags);
    }

    // Get the frame's width.
    public final int frameWidth(int index) {
        // Check the inputs.
        if (index < 0 || index >= frameCount) {
            return 0;
        }

        return frameSizes[index << 1];
    }

    // Get the frame's height.
    public final int frameHeight(int index) {
        // Check the inputs.
        if (index < 0 || index >= frameCount) {
            return 0;
        }

        return frameSizes[(index << 1) + 1];
    }

    // Get the x-delta of a frame, adjusted for the horizontal flip bit.
    public final int drawOffsetX(int index, int flags) {
        final int i = index << 1;

        int deltaX = drawOffsets[i];

        // Horizontal flip bit.
        if ((flags & 0x80000000) != 0) {
            // Flipping mirrors the frame about x. With offset -4 and width 16, the frame covers
            // x-4..x+12 unflipped and x-12..x+4 flipped.
            deltaX = -deltaX - frameSizes[i];
        }
        
        return deltaX;
    }

    // Get the y-delta of a frame, adjusted for the vertical flip bit.
    public final int drawOffsetY(int index, int flags) {
        final int i = index << 1;

        int deltaY = drawOffsets[i + 1];

        // Vertical flip bit.
        if ((flags & 0x40000000) != 0) {
            deltaY = -deltaY - frameSizes[i + 1];
        }

        return deltaY;
    }

    // Rethrows any exception unchecked, so callers need not declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
