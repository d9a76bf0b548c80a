/*
 * Holds composite frames, each a list of pieces that names a sheet, a frame in that sheet, a byte
 * offset pair and flags; Animation.draw and its size queries read these pieces. load reads the
 * stream in two passes: it first totals the pieces into frameStart prefix sums, then resets and
 * fills flat arrays indexed by frameStart[frame] + piece. The getters rely on a completed load.
 */
package com.ea.game;

import java.io.DataInputStream;

public class FrameTable {
    
    private short[] partFrames;
    private short[] partFlags;
    /**
     * frameStart[f] is the index of frame f's first piece in the flat piece arrays.
     */
    private short[] frameStart;
    private byte[] partSheets;

    public byte[] partCounts;
    /**
     * Two bytes per piece, x at the even index and y at the odd one.
     */
    private byte[] partOffsets;
    private byte[] frameInfo;
    
    /**
     * Returns false for a null stream or a zero leading byte; any other exception propagates
     * unwrapped.
     */
    final boolean load(DataInputStream stream) {
        try {
            if (stream == null) {
                return false;
            }
            int version = stream.readByte();
            if (version == 0) {
                return false;
            }
            stream.readInt();
            
            int frameCount = stream.readShort();
            short totalParts = 0;
            stream.mark(0);
            
            this.frameStart = new short[frameCount];
            this.partCounts = new byte[frameCount];
            this.frameInfo = new byte[frameCount << 1];
            
            for (int i = 0; i < frameCount; i++) {
                short partCount = stream.readShort();
                this.partCounts[i] = (byte)partCount;
                stream.readInt();
                // Prefix sum: with piece counts 2 and 3, the frames start at 0 and 2 and
                // totalParts reaches 5.
                this.frameStart[i] = totalParts;
                totalParts += partCount;
                // Each piece record is two ints and a short, 10 bytes, read on the second pass.
                stream.skip(partCount * 10);
            }
            
            this.partFrames = new short[totalParts];
            this.partFlags = new short[totalParts];
            this.partOffsets = new byte[totalParts << 1];
            this.partSheets = new byte[totalParts];
            stream.reset();
            
            for (int i = 0; i < frameCount; i++) {
                int base = this.frameStart[i];
                short count = stream.readShort();
                int info = stream.readInt();
                
                this.partCounts[i] = (byte)count;
                this.frameInfo[i << 1] = (byte)SpriteSheet.signedHigh16(info);
                this.frameInfo[(i << 1) + 1] = (byte)SpriteSheet.signedLow16(info);
                
                for (int j = 0; j < count; j++) {
                    int sheetAndFrame = stream.readInt();
                    this.partSheets[base + j] = (byte)SpriteSheet.signedHigh16(sheetAndFrame);
                    this.partFrames[base + j] = SpriteSheet.signedLow16(sheetAndFrame);
                    
                    int offsetPair = stream.readInt();
                    // Shift binds looser than addition, so this index is (base + j) << 1, the x
                    // slot of the piece.
                    this.partOffsets[base + j << 1] = (byte)SpriteSheet.signedHigh16(offsetPair);
                    this.partOffsets[(base + j << 1) + 1] = (byte)SpriteSheet.signedLow16(offsetPair);
                    
                    this.partFlags[base + j] = stream.readShort();
                }
            }
            return true;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }
    
    public final int getPartSheet(int frame, int part) {
        return this.partSheets[this.frameStart[frame] + part];
    }
    
    public final int getPartFrame(int frame, int part) {
        return this.partFrames[this.frameStart[frame] + part];
    }
    
    public final short getPartFlags(int frame, int part) {
        return this.partFlags[this.frameStart[frame] + part];
    }
    
    /**
     * axis 0 selects x and axis 1 selects y, using the same (start + part) << 1 pairing as load.
     */
    public final int getPartOffset(int frame, int part, int axis) {
        return this.partOffsets[(this.frameStart[frame] + part << 1) + axis];
    }
    
    // Rethrows any throwable, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
