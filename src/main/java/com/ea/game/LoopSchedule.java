package com.ea.game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class LoopSchedule {
	
	private int loopLength = 0;
	private int count = 0;
	private int[] eventCodes;
	private int[] eventTimes;
	private boolean[] repeating;
	private int firstMatch = 0;
	private boolean hasRepeating = false;

	/**
	 * Clears hasRepeating first, since each load rebuilds the table from scratch.
	 */
	public final void load(int chunkIndex, int duration) throws IOException {                          // (chunk index, loop length in ms)
		loopLength = duration;
		hasRepeating = false;
		byte[] data = ResourceManager.readChunkBytes(chunkIndex);
		ByteArrayInputStream memStream = new ByteArrayInputStream(data);
		DataInputStream dataStream = new DataInputStream(memStream);
		count = dataStream.readInt();
		
		if (count > 0) {                                      // there are records
			eventCodes = new int[count];
			eventTimes = new int[count];
			repeating = new boolean[count];
			
			for (int i = 0; i < count; i++) {
				eventCodes[i] = dataStream.readInt();
				// Stored times are 16.16 seconds; multiplying by 1000.0 and dropping the fraction
				// gives whole ms, so 0x18000 (1.5) becomes 1500.
				eventTimes[i] = ResourceManager.fixedMultiply(dataStream.readInt(), 65536000) >> 16;
				repeating[i] = dataStream.readBoolean();
				// Non-repeating events past the loop end are pulled back to loopLength so they
				// still fall inside the first pass.
				if (repeating[i])
					hasRepeating = true;
				else if (eventTimes[i] > loopLength)
					eventTimes[i] = loopLength;
			}
		}
	}

	/**
	 * The window is [fromTime, toTime). This also sets firstMatch, which valueAt reads, so call it
	 * first. With no match the result is -1 - 0 + 1 = 0.
	 */
	public final int countBetween(int fromTime, int toTime) {     // returns count of entries between these two times
		firstMatch = 0;                                   // index of the first matching entry
		int lastMatch = -1;
		boolean repeatingOnly = false;
		
		if (fromTime > loopLength) {                           // past the loop length only repeating entries count
			if (!hasRepeating)                                // there are no repeating entries
				return 0;
			fromTime %= loopLength;
			toTime %= loopLength;
			repeatingOnly = true;
		} else if (toTime > loopLength && hasRepeating)          // only end point exceeds loop
			toTime %= loopLength;
		
		if (fromTime < toTime) {
			for (int i = 0; i < count; i++) {
				if (!repeatingOnly || repeating[i]) {
					if (eventTimes[i] >= fromTime && eventTimes[i] < toTime) {
						if (lastMatch == -1)
							firstMatch = i;
						lastMatch = i;
					}
				}
			}
			
			return lastMatch - firstMatch + 1;
		}
		
		// Matches are counted as one contiguous run, so entries are expected in ascending time.
		// When the run wraps past the end, with count 5, first 3 and last 1, it gives 1 - 3 + 1 +
		// 5 = 4 (indices 3, 4, 0, 1).
		if (fromTime > toTime) {                            // covers wrap
			for (int i = 0; i < count; i++) {
				if (eventTimes[i] >= fromTime) {
					if (lastMatch == -1 || eventTimes[firstMatch] < fromTime)   // the run starts at the first entry past the start
						firstMatch = i;
					if (lastMatch == -1 || eventTimes[lastMatch] >= fromTime) // and ends at the last wrapped entry, if any
						lastMatch = i;
				} else if (eventTimes[i] < toTime) {
					if (repeating[i]) {
						if (lastMatch == -1)
							firstMatch = i;
						lastMatch = i;
					}
				}
			}
			
			if (lastMatch >= firstMatch)
				return lastMatch - firstMatch + 1;
			else
				return lastMatch - firstMatch + 1 + count;
		}
		
		// Equal ends match only entries exactly at that time.
		for (int i = 0; i < count; i++) {
			if (!repeatingOnly || repeating[i]) {
				if (eventTimes[i] == fromTime) {
					if (lastMatch == -1)
						firstMatch = i;
					lastMatch = i;
				}
			}
		}
		
		return lastMatch - firstMatch + 1;
	}

	/**
	 * Subtracts count once, so offset must stay below count.
	 */
	private int wrapIndex(int offset) {
		int idx;
		if ((idx = firstMatch + offset) >= count)
			idx -= count;
		return idx;
	}

	public final int valueAt(int index) {                                      // value at an offset from the first matched entry
		return eventCodes[wrapIndex(index)];
	}
}
