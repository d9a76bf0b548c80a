/*
 * Plays keyed sprite animations loaded from a binary stream. load flattens each frame's keys into
 * shared short arrays and builds a per-frame table that maps a time tick to a key index.
 * startFrame and update turn elapsed time into the current key, and draw, getWidth and getHeight
 * render or measure that key. A key either names a sheet and frame in parts directly or, when its
 * flag bit 2 is set, names a composite entry in frameTable whose pieces are drawn from several
 * sheets. parts must be filled through allocateParts and then addPart or appendPart before
 * drawing.
 */
package com.ea.game;

import java.io.DataInputStream;

public class Animation {
	
	private SpriteSheet[] parts;
	private FrameTable frameTable;
	private int partIndex;
	private int partCapacity;
	
	private int frameCount;
	private byte[] keyCounts;
	private byte[] timeFactor;
	/**
	 * Number of ticks in one cycle of each frame; update wraps the tick by it and getFrameDuration
	 * scales it by timeFactor.
	 */
	private byte[] cycleLength;
	
	private short[] keys;
	private short[] keyOffsets;
	/**
	 * Concatenated per-frame tables mapping a tick to a key index; frameStart[i] is where frame
	 * i's table begins.
	 */
	private short[] frameLookup;
	private short[] frameStart;
	/**
	 * One bit per frame, eight frames per byte; a set bit lets update keep cycling after endTime.
	 */
	private byte[] loopBits;
	
	private Rect context;
	private int contextFlags;
	/**
	 * Bit 31, set by setFlipX, and bit 30 mirror the whole animation; draw XORs them with each
	 * key's own mirror bits.
	 */
	private int flags;
	
	private int time;
	private int startTime;
	private int endTime;
	private int frameIndex;
	private int currentKey;
	
	Animation() {
		this.partCapacity = 1;
		this.partIndex = 0;
		this.parts = new SpriteSheet[1];
	}
	
	/**
	 * The new instance shares every array, the sheets and the frame table with source rather than
	 * copying them, so only playback state is independent; it restarts source's frame at time
	 * zero.
	 */
	Animation(Animation source) {
		this.parts = source.parts;
		this.frameTable = source.frameTable;
		this.partIndex = source.partIndex;
		this.partCapacity = source.partCapacity;
		this.frameCount = source.frameCount;
		this.keyCounts = source.keyCounts;
		this.timeFactor = source.timeFactor;
		this.cycleLength = source.cycleLength;
		this.loopBits = source.loopBits;
		this.keys = source.keys;
		this.keyOffsets = source.keyOffsets;
		this.frameLookup = source.frameLookup;
		this.frameStart = source.frameStart;
		this.context = source.context;
		this.contextFlags = source.contextFlags;
		this.flags = source.flags;
		this.startFrame(source.frameIndex, 0);
	}
	
	/**
	 * Drops any previous sheets; addPart and appendPart then fill slots 0 to n-1 in order, and
	 * adding past n throws ArrayIndexOutOfBoundsException.
	 */
	public final void allocateParts(int n) {
		this.parts = null;
		this.partCapacity = n;
		this.partIndex = 0;
		this.parts = new SpriteSheet[n];
	}
	
	/**
	 * Fetches a sheet from ResourceManager into the next free slot; slot order is the sheet index
	 * that keys and frame table pieces refer to.
	 */
	public final boolean addPart(int imageChunk, int ignored, int framesChunk, boolean cache) {
		this.parts[this.partIndex] = ResourceManager.getFrameSet(imageChunk, -1, framesChunk, cache);
		this.partIndex++;
		return true;
	}
	
	public final boolean appendPart(SpriteSheet sheet) {
		this.parts[this.partIndex++] = sheet;
		return true;
	}
	
	/**
	 * The flag argument is not passed on; the table is always requested with true.
	 */
	public final boolean loadFrameTable(int id, boolean flag) {
		this.frameTable = ResourceManager.getFrameTable(id, true);
		return true;
	}
	
	/**
	 * Reads the stream twice: the first pass sizes the per-frame arrays and totals the keys while
	 * skipping key records, then reset returns to the first frame record to fill keys. Any
	 * exception, checked or not, propagates unwrapped instead of producing false.
	 */
	public final boolean load(DataInputStream stream) {
		try {
			// A leading byte and int are read and discarded before the frame count.
			stream.readByte();
			stream.readInt();
			short frameCount = stream.readShort();
			this.frameCount = frameCount;
			this.keyCounts = new byte[frameCount];
			this.timeFactor = new byte[frameCount];
			this.cycleLength = new byte[frameCount];
			// Rounds up to whole bytes: 10 frames need 1 + 1 = 2 bytes, with frame 9 using bit 1
			// of byte 1.
			this.loopBits = new byte[(frameCount >> 3) + ((frameCount & 0x7) != 0 ? 1 : 0)];
			this.keyOffsets = new short[frameCount];
			
			int keyTotal = 0;
			stream.mark(0);
			for (int i = 0; i < frameCount; i++) {
				int header = stream.readInt();
				this.timeFactor[i] = (byte)SpriteSheet.signedHigh16(header);
				this.cycleLength[i] = (byte)SpriteSheet.signedLow16(header);
				
				int keyPack = stream.readInt();
				short keyCount = SpriteSheet.signedHigh16(keyPack);
				this.keyCounts[i] = (byte)keyCount;
				
				boolean loops = SpriteSheet.signedLow16(keyPack) != 0;
				int idx = i >> 3;
				int bit = i % 8;
				if (loops) {
					this.loopBits[idx] = (byte)(this.loopBits[idx] | (1 << bit));
				} else {
					this.loopBits[idx] = (byte)(this.loopBits[idx] & ~(1 << bit));
				}
				
				// Offsets count shorts, eight per key: if frame 0 has 3 keys, frame 1's keys start
				// at 24.
				this.keyOffsets[i] = (short)(keyTotal << 3);
				keyTotal += keyCount;
				// Each key record is five ints, 20 bytes, skipped here and decoded on the second
				// pass.
				stream.skipBytes(keyCount * 20);
			}
			
			// Each key occupies eight shorts: part, frame, x, y, (unused), flags, (unused), repeat count
			this.keys = new short[keyTotal << 3];
			stream.reset();
			
			for (int i = 0; i < frameCount; i++) {
				// Skips the two header ints already decoded in the first pass.
				stream.skipBytes(8);
				int count = this.keyCounts[i];
				for (int k = 0; k < count; k++) {
					int base = this.keyOffsets[i] + (k << 3);
					
					int headerPack = stream.readInt();
					// A nonzero high half marks the key as a frame table composite (flag bit 2),
					// so the low half stored next is a composite id rather than a sheet index.
					if (SpriteSheet.signedHigh16(headerPack) != 0) {
						this.keys[base + 5] = ResourceManager.setShortBit(this.keys[base + 5], 2, true);
					}
					this.keys[base] = SpriteSheet.signedLow16(headerPack);
					
					int pair1 = stream.readInt();
					this.keys[base + 1] = SpriteSheet.signedHigh16(pair1);
					this.keys[base + 2] = SpriteSheet.signedLow16(pair1);
					
					int pair2 = stream.readInt();
					this.keys[base + 3] = SpriteSheet.signedHigh16(pair2);
					this.keys[base + 4] = SpriteSheet.signedLow16(pair2);
					
					int pair3 = stream.readInt();
					short flagWord = this.keys[base + 5];
					// Flag bits 0 and 1 mirror the key on each axis; draw combines them with the
					// animation's flags.
					if (SpriteSheet.signedHigh16(pair3) != 0) {
						flagWord = ResourceManager.setShortBit(flagWord, 0, true);
					}
					if (SpriteSheet.signedLow16(pair3) != 0) {
						flagWord = ResourceManager.setShortBit(flagWord, 1, true);
					}
					this.keys[base + 5] = flagWord;
					
					int trailer = stream.readInt();
					this.keys[base + 6] = SpriteSheet.signedHigh16(trailer);
					this.keys[base + 7] = SpriteSheet.signedLow16(trailer);
				}
			}
			
			// Expands each frame's keys into ticks: a key whose repeat count exceeds 1 occupies
			// that many ticks, and any other key occupies one. With repeats 3 and 0, frame i's
			// lookup reads 0, 0, 0, 1.
			int totalStates = 0;
			this.frameStart = new short[this.frameCount];
			
			for (int i = 0; i < frameCount; i++) {
				int sum = 0;
				this.frameStart[i] = (short)totalStates;
				
				for (int k = 0; k < this.keyCounts[i]; k++) {
					short repeat = this.keys[this.keyOffsets[i] + (k << 3) + 7];
					if (repeat > 1) {
						sum += repeat;
					} else {
						sum++;
					}
				}
				totalStates += sum;
			}
			
			// The second pass writes the key indices into the slots reserved above, starting at
			// frameStart[i].
			this.frameLookup = new short[totalStates];
			for (int i = 0; i < frameCount; i++) {
				short offset = this.frameStart[i];
				int written = 0;
				
				for (int k = 0; k < this.keyCounts[i]; k++) {
					short repeat = this.keys[this.keyOffsets[i] + (k << 3) + 7];
					if (repeat > 1) {
						for (int r = 0; r < repeat; r++) {
							this.frameLookup[offset + written] = (short)k;
							written++;
						}
					} else {
						this.frameLookup[offset + written] = (short)k;
						written++;
					}
				}
			}
			return true;
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}
	
	/**
	 * Draws the current key with its origin added to (x, y). flip is the XOR of the animation's
	 * mirror bits and the key's flag bits 0 and 1. Returns false only for a composite key when no
	 * frame table is loaded.
	 */
	public final boolean draw(ClipPainter painter, int x, int y) {
		int flip = 0;
		int key = this.currentKey;
		int frame = this.frameIndex;
		
		short keyFlags = this.keys[this.keyOffsets[frame] + (key << 3) + 5];
		
		if (ResourceManager.testBit(keyFlags, 0)) {
			if ((this.flags & Integer.MIN_VALUE) == 0) {
				flip |= Integer.MIN_VALUE;
			} else if ((this.flags & Integer.MIN_VALUE) != 0) {
				flip &= ~Integer.MIN_VALUE;     // a flipped key of a flipped animation is drawn unflipped
			}
		} else if ((this.flags & Integer.MIN_VALUE) != 0) {
			flip |= Integer.MIN_VALUE;
		}
		
		if (ResourceManager.testBit(keyFlags, 1)) {
			if ((this.flags & 1073741824) == 0) {
				flip |= 1073741824;
			} else if ((this.flags & 1073741824) != 0) {
				flip &= ~1073741824;
			}
		} else if ((this.flags & 1073741824) != 0) {
			flip |= 1073741824;
		}
		
		int originX = this.keys[this.keyOffsets[frame] + (key << 3) + 2];
		int originY = this.keys[this.keyOffsets[frame] + (key << 3) + 3];
		int base = this.keyOffsets[frame] + (key << 3);
		
		// For a composite key, each piece's offset is negated on every mirrored axis, so the
		// pieces keep their layout around the origin.
		if (ResourceManager.testShortBit(this.keys[base + 5], 2)) {
			if (this.frameTable == null) {
				return false;
			}
			
			short partId = this.keys[base];
			for (int i = 0; i < this.frameTable.partCounts[partId]; i++) {
				int sheet = this.frameTable.getPartSheet(partId, i);
				int sheetFrame = this.frameTable.getPartFrame(partId, i);
				short partFlags;
				// Piece flag bits 0 and 1 mirror that piece on its own and are XORed with the
				// overall flip to give partFlip.
				if (((partFlags = this.frameTable.getPartFlags(partId, i)) & 1) != 0 || (partFlags & 2) != 0) {
					int deltaX = 0;
					int deltaY = 0;
					int ax = this.frameTable.getPartOffset(partId, i, 0) * ((flip & Integer.MIN_VALUE) != 0 ? -1 : 1);
					int ay = this.frameTable.getPartOffset(partId, i, 1) * ((flip & 1073741824) != 0 ? -1 : 1);
					int partFlip = 0;
					if ((partFlags & 1) != 0 && (flip & Integer.MIN_VALUE) == 0) {
						partFlip |= Integer.MIN_VALUE;
						if ((flip & Integer.MIN_VALUE) != 0) {
							deltaX = -this.parts[sheet].drawOffsetX(sheetFrame, partFlip);
						}
					} else if ((partFlags & 1) == 0 && (flip & Integer.MIN_VALUE) != 0) {
						partFlip |= Integer.MIN_VALUE;
					}
					
					if ((partFlags & 2) != 0 && (flip & 1073741824) == 0) {
						partFlip |= 1073741824;
						if ((flip & 1073741824) != 0) {
							deltaY = -this.parts[sheet].drawOffsetY(sheetFrame, partFlip);
						}
					} else if ((partFlags & 2) == 0 && (flip & 1073741824) != 0) {
						partFlip |= 1073741824;
					}
					
					this.parts[sheet].drawFrame(painter, sheetFrame, x + originX + ax + deltaX, y + originY + ay + deltaY, partFlip);
				} else {
					// Pieces without their own mirroring use the overall flip unchanged.
					int px = this.frameTable.getPartOffset(partId, i, 0) * ((flip & Integer.MIN_VALUE) != 0 ? -1 : 1);
					int py = this.frameTable.getPartOffset(partId, i, 1) * ((flip & 1073741824) != 0 ? -1 : 1);
					this.parts[sheet].drawFrame(painter, sheetFrame, x + originX + px, y + originY + py, flip);
				}
			}
		} else {
			// A plain key names a sheet index and a frame within that sheet.
			short sheet = this.keys[base];
			int frameId = this.keys[base + 1];
			this.parts[sheet].drawFrame(painter, frameId, x + originX, y + originY, flip);
		}
		
		return true;
	}
	
	/**
	 * Resets to key 0 and sets the end time from the frame's duration. It then recomputes the key
	 * at the last time given to update, which is 0 for a new instance.
	 */
	public final void startFrame(int idx, int time) {
		this.currentKey = 0;
		this.startTime = time;
		this.endTime = time + this.getFrameDuration(idx);
		this.frameIndex = idx;
		this.update(this.time);
	}
	
	/**
	 * Duration is cycleLength * 1000 / timeFactor, so 8 ticks at factor 16 give 500. Returns -1
	 * when nothing is loaded, when frame is past the count, or when the factor is 0.
	 */
	public final int getFrameDuration(int frame) {
		if (this.keys == null || frame >= this.frameCount) {
			return -1;
		}
		
		byte speed = this.timeFactor[frame];
		byte frames = this.cycleLength[frame];
		return speed == 0 ? -1 : (frames * 1000) / speed;
	}
	
	/**
	 * Stores time and picks the current key from the ticks elapsed since startTime. Returns true
	 * while playing and false once finished, in which case the key of the last tick in the cycle
	 * is held.
	 */
	public final boolean update(int time) {
		int key = 0;
		this.time = time;
		int elapsed = this.time - this.startTime;
		byte speed = this.timeFactor[this.frameIndex];
		// Finished when out of range, or when a non-looping animation has run past its end
		boolean finished = this.frameIndex < 0 || this.frameIndex >= this.frameCount
				|| ((this.loopBits[this.frameIndex >> 3] & (1 << (this.frameIndex & 7))) == 0
				&& this.time > this.endTime);
		
		if (finished) {
			key = this.frameLookup[this.frameStart[this.frameIndex] + (this.cycleLength[this.frameIndex] - 1)];
		} else {
			// With elapsed 250 and factor 16 this gives 4 ticks, and 4 % 8 selects slot 4 of an
			// 8-tick cycle. A negative elapsed leaves a negative remainder, which is shifted back
			// into range, so -4 becomes 4.
			int ticks = (elapsed * speed) / 1000;
			int tick;
			if ((tick = ticks % this.cycleLength[this.frameIndex]) < 0) {
				tick += this.cycleLength[this.frameIndex];
			}
			key = this.frameLookup[this.frameStart[this.frameIndex] + tick];
		}
		
		this.currentKey = key;
		return finished ^ true;
	}
	
	/**
	 * Plain keys return the frame's stored width, and composites return the largest width plus
	 * position among their pieces. Returns 0 when the frame or key index is out of range.
	 */
	public final int getWidth() {
		int width = 0;
		int key = this.currentKey;
		int frame = this.frameIndex;
		
		if (frame < 0 || frame >= this.frameCount || key < 0 || key >= this.keyCounts[frame]) {
			return 0;
		}
		
		int idx = this.keyOffsets[frame] + (key << 3);
		if (!ResourceManager.testShortBit(this.keys[idx + 5], 2)) {
			// frameSizes holds width and height pairs, so frame f's width sits at index 2f.
			width = this.parts[this.keys[idx]].frameSizes[this.keys[idx + 1] << 1];
		} else {
			short partId = this.keys[idx];
			for (int i = 0; i < this.frameTable.partCounts[partId]; i++) {
				int sheet = this.frameTable.getPartSheet(partId, i);
				int partFrame = this.frameTable.getPartFrame(partId, i) << 1;
				int partWidth = this.parts[sheet].frameSizes[partFrame] + this.parts[sheet].framePositions[partFrame];
				if (width < partWidth) {
					width = partWidth;
				}
			}
		}
		return width;
	}
	
	/**
	 * Works like getWidth, using the second entry of each size and position pair.
	 */
	public final int getHeight() {
		int height = 0;
		int key = this.currentKey;
		int frame = this.frameIndex;
		
		if (frame < 0 || frame >= this.frameCount || key < 0 || key >= this.keyCounts[frame]) {
			return 0;
		}
		
		int idx = this.keyOffsets[frame] + (key << 3);
		if (!ResourceManager.testShortBit(this.keys[idx + 5], 2)) {
			height = this.parts[this.keys[idx]].frameSizes[(this.keys[idx + 1] << 1) + 1];
		} else {
			short partId = this.keys[idx];
			for (int i = 0; i < this.frameTable.partCounts[partId]; i++) {
				int sheet = this.frameTable.getPartSheet(partId, i);
				int partFrame = (this.frameTable.getPartFrame(partId, i) << 1) + 1;
				int partHeight = this.parts[sheet].frameSizes[partFrame] + this.parts[sheet].framePositions[partFrame];
				if (height < partHeight) {
					height = partHeight;
				}
			}
		}
		return height;
	}
	
	public final void setFlipX(boolean flip) {
		if (flip) {
			this.flags |= Integer.MIN_VALUE;
		} else {
			// Masking with Integer.MAX_VALUE clears only bit 31 and leaves bit 30 untouched.
			this.flags &= Integer.MAX_VALUE;
		}
	}
	
	// Rethrows any throwable, checked or not, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
