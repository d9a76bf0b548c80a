package com.ea.game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class LoopSchedule {
	
	private int loopLength = 0;
	private int count = 0;
	private int[] positions;
	private int[] distances;
	private boolean[] flags;
	private int start = 0;
	private boolean hasFlagged = false;

	public final void load(int chunkIndex, int totalDistance) throws IOException {                          // (chunk index, total loop distance)
		loopLength = totalDistance;
		hasFlagged = false;
		byte[] data = ResourceManager.readChunkBytes(chunkIndex);
		ByteArrayInputStream memStream = new ByteArrayInputStream(data);
		DataInputStream dataStream = new DataInputStream(memStream);
		count = dataStream.readInt();
		
		if (count > 0) {                                      // there are records
			positions = new int[count];
			distances = new int[count];
			flags = new boolean[count];
			
			for (int i = 0; i < count; i++) {
				positions[i] = dataStream.readInt();
				distances[i] = ResourceManager.fixedMultiply(dataStream.readInt(), 65536000) >> 16;
				flags[i] = dataStream.readBoolean();
				if (flags[i])
					hasFlagged = true;
				else if (distances[i] > loopLength)
					distances[i] = loopLength;
			}
		}
	}

	public final int countBetween(int startDist, int endDist) {     // returns count of entries between these two distances
		start = 0;                                   // index of the first matching entry
		int previous = -1;
		boolean flag = false;
		
		if (startDist > loopLength) {                           // past the loop length only flagged entries count
			if (!hasFlagged)                                // there are no flags
				return 0;
			startDist %= loopLength;
			endDist %= loopLength;
			flag = true;
		} else if (endDist > loopLength && hasFlagged)          // only end point exceeds loop
			endDist %= loopLength;
		
		if (startDist < endDist) {
			for (int i = 0; i < count; i++) {
				if (!flag || flags[i]) {
					if (distances[i] >= startDist && distances[i] < endDist) {
						if (previous == -1)
							start = i;
						previous = i;
					}
				}
			}
			
			return previous - start + 1;
		}
		
		if (startDist > endDist) {                            // covers wrap
			for (int i = 0; i < count; i++) {
				if (distances[i] >= startDist) {
					if (previous == -1 || distances[start] < startDist)   // the run starts at the first entry past the start
						start = i;
					if (previous == -1 || distances[previous] >= startDist) // and ends at the last wrapped entry, if any
						previous = i;
				} else if (distances[i] < endDist) {
					if (flags[i]) {
						if (previous == -1)
							start = i;
						previous = i;
					}
				}
			}
			
			if (previous >= start)
				return previous - start + 1;
			else
				return previous - start + 1 + count;
		}
		
		for (int i = 0; i < count; i++) {
			if (!flag || flags[i]) {
				if (distances[i] == startDist) {
					if (previous == -1)
						start = i;
					previous = i;
				}
			}
		}
		
		return previous - start + 1;
	}

	private int wrapIndex(int offset) {
		int idx;
		if ((idx = start + offset) >= count)
			idx -= count;
		return idx;
	}

	public final int valueAt(int index) {                                      // value at an offset from the first matched entry
		return positions[wrapIndex(index)];
	}
}
