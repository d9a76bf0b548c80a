/*
 * Keeps the game's shared state in static fields, together with the rules that act on it. It
 * decodes team and player records from bit-packed resource chunks. It keeps the season record
 * (standings, scores, bracket, player totals) in one byte array saved through ResourceManager, and
 * simulates unplayed games by dealing random team totals to players by rating. It also runs a live
 * match through a per-frame tick, whistles, possession changes and ball flight. load must run
 * first, loadSchedule before schedule queries, and newSeason or loadSeason before standings or
 * bracket calls; progress lives in the bit sets seasonState[8] and matchFlags.
 */
package com.ea.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import unnamed.TextBuffer;

/**
 * Has no instance members, so every caller reads and writes the same static state; methods differ
 * only in which part of it they touch.
 */
public class SeasonData {
	
	/**
	 * Team row layout by index: 0 a code that indexes the position table (below 30 for teams whose
	 * stats are stored), 1 the conference (0 or 1), 2 the division (conference * 3 upward, three
	 * per conference), 3 the roster size, 6 to 12 starter averages, 13 a rating byte from the team
	 * chunk.
	 */
	public static int getTeamValue(int team, int field) {
		return SeasonData.teamRows[team][field];
	}
	
	/**
	 * Returns the stored array itself, so writes through it change the team for every other
	 * caller.
	 */
	public static int[] getTeamRow(int team) {
		return SeasonData.teamRows[team];
	}
	
	/**
	 * Sixteen slots of player indices, with -1 in unused slots after load; this is the same array
	 * buildAllStarRosters fills for teams 30 and 31.
	 */
	public static int[] getRoster(int team) {
		return SeasonData.rosterIndices[team];
	}
	
	/**
	 * Labels 0 to 2 are strings from the team chunk's string table; label 3 is the first three
	 * characters of the four-byte abbreviation.
	 */
	public static TextBuffer getLabel(int team, int field) {
		return SeasonData.teamLabels[team][field];
	}
	
	// Reads a zero-terminated string starting at the given offset.
	private static TextBuffer readString(int offset, byte[] bytes) {
		// The loop has no bound, so a string with no terminating zero before the end of the array
		// throws ArrayIndexOutOfBoundsException. Each byte becomes one char of the text.
		byte[] one = new byte[1];
		String text = "";
		for (int len = 0; ; len++) {
			one[0] = bytes[offset + len];
			if (one[0] == 0) {
				break;
			}
			text += (char) one[0];
		}
		return new TextBuffer(text);
	}
	
	private static void openHeader() {
		// Chunk 0 is read once and kept until closeHeader, so repeated readPlayer calls only
		// re-seek instead of reloading it.
		if (SeasonData.headerBytes == null) {
			SeasonData.headerBytes = ResourceManager.readChunkBytes(0);
		}
		if (SeasonData.headerStream == null) {
			SeasonData.headerStream = new DataInputStream(new ByteArrayInputStream(SeasonData.headerBytes));
			// The mark at offset zero lets every later reset() return to the start of the chunk;
			// ByteArrayInputStream ignores the read-ahead limit, so the mark never expires. Random
			// access to a record is reset() followed by skipBytes(offset).
			SeasonData.headerStream.mark(0);
		}
	}
	
	/**
	 * Frees the header chunk; the next readPlayer reopens it through openHeader, so this only
	 * costs a reload.
	 */
	public static void closeHeader() {
		SeasonData.headerStream = null;
		SeasonData.headerBytes = null;
	}
	
	/**
	 * Drops the references one match held to vehicles and squads so they can be collected; the
	 * arrays stay allocated and resetState refills the squads.
	 */
	public static void releaseMatch() {
		SeasonData.carrier = null;
		SeasonData.releaser = null;
		SeasonData.lastPasser = null;
		SeasonData.lastTouch = null;
		SeasonData.lastCarrier = null;
		SeasonData.passTarget = null;
		SeasonData.scorer = null;
		for (int i = 0; i < 2; i++) {
			SeasonData.designatedCatchers[i] = null;
			SeasonData.pendingCatchers[i] = null;
			SeasonData.squads[i] = null;
		}
	}
	
	/**
	 * Resets ball and match state, then parses two chunks: chunk 0, the player header, stays open
	 * for readPlayer, and chunk 1, the teams, is read once and closed. It always returns true;
	 * read failures surface as IOException instead.
	 */
	public static boolean load(GameCanvas store) throws IOException {
		SeasonData.fileNames = new String[3];
		SeasonData.fileNames[0] = "exhibition.nba";
		SeasonData.fileNames[1] = "season.nba";
		SeasonData.fileNames[2] = "playoffs.nba";
		SeasonData.store = store;
		SeasonData.designatedCatchers = new Vehicle[2];
		SeasonData.catchAllowed = new boolean[2];
		SeasonData.pendingCatchers = new Vehicle[2];
		SeasonData.pendingCatchAllowed = new boolean[2];
		SeasonData.ballPos = new Vector3();
		SeasonData.ballVel = new Vector3();
		SeasonData.aimPoint = new Vector3();
		SeasonData.carrier = null;
		SeasonData.releaser = null;
		// ballState values used in this class: -1 held by the carrier, 0 shot in flight, 1 pass in
		// flight, 2 free ball that an allowed player may pick up, 3 just knocked loose, 4 bouncing
		// off the rim. Starting at 2 means nobody holds the ball.
		SeasonData.ballState = 2;
		SeasonData.lastTouch = null;
		SeasonData.lastPasser = null;
		SeasonData.lastCarrier = null;
		SeasonData.countedCatch = false;
		SeasonData.looseTime = 0;
		SeasonData.shotWillScore = false;
		SeasonData.transitionTimer = 0;
		for (int i = 0; i < 2; i++) {
			SeasonData.catchAllowed[i] = true;
			SeasonData.designatedCatchers[i] = null;
			SeasonData.pendingCatchAllowed[i] = true;
			SeasonData.pendingCatchers[i] = null;
		}
		SeasonData.ballPos.set(-858941, 219728, 0);
		SeasonData.ballVel.set(0, 0, 0);
		// Bit 2 of matchFlags holds the game clock: tick counts playTimer down only while it is
		// clear, so the clock stays stopped until gainPossession or the end of free throws clears
		// it.
		SeasonData.matchFlags = ResourceManager.setBit(SeasonData.matchFlags, 2, true);
		SeasonData.restartSpot = new Vector3();
		SeasonData.squads = new Squad[2];
		// Lineups hold player ids, five on court and eleven on the bench per side. The starting
		// pair is what the squads field, the current pair is what substitutions ask for, and tick
		// reconciles the two while play is stopped.
		SeasonData.startingLineups = new short[2][5];
		SeasonData.benchLineups = new short[2][11];
		SeasonData.currentLineups = new short[2][5];
		SeasonData.currentBenches = new short[2][11];
		// Holds up to ten queued substitutions (incoming and outgoing ids) for the substitution
		// screen; popSubstitution hands them back last first.
		SeasonData.subsIn = new short[10];
		SeasonData.subsOut = new short[10];
		SeasonData.openHeader();
		// Chunk 0 header: two unused ints, player count (int), record size (short), 30 field bit
		// widths (bytes) and 30 field bases (shorts). That is 4+4+4+2+30+60 = 104 = 0x68 bytes,
		// which is where readPlayer's records begin.
		SeasonData.headerStream.readInt();
		SeasonData.headerStream.readInt();
		SeasonData.playerCount = SeasonData.headerStream.readInt();
		SeasonData.recordSize = SeasonData.headerStream.readShort();
		// After playerCount records comes a position table of 30 four-byte entries (0x78 = 120
		// bytes), then the name table that string fields point into. With 400 players of 20 bytes,
		// positions start at 104 + 8000 = 8104 and names at 8224.
		SeasonData.positionTableOffset = 0x68 + SeasonData.playerCount * SeasonData.recordSize;
		SeasonData.nameTableOffset = SeasonData.positionTableOffset + 0x78;
		SeasonData.fieldBitWidths = new byte[30];
		SeasonData.fieldBitOffsets = new short[30];
		SeasonData.fieldBases = new short[30];
		SeasonData.recordBuffer = new byte[SeasonData.recordSize];
		int bitPos = 0;
		// Fields are packed back to back with no padding, so each field's bit offset is the
		// running sum of the widths before it; widths 5, 7 and 3 give offsets 0, 5 and 12.
		for (int field = 0; field < 30; field++) {
			SeasonData.fieldBitOffsets[field] = (short) bitPos;
			SeasonData.fieldBitWidths[field] = SeasonData.headerStream.readByte();
			bitPos += SeasonData.fieldBitWidths[field];
		}
		for (int field = 0; field < 30; field++) {
			SeasonData.fieldBases[field] = SeasonData.headerStream.readShort();
		}
		// Chunk 1 header is two unused ints and the team count, 12 bytes, followed by one 16-byte
		// record per team. Each record holds a code byte, three string offsets, four abbreviation
		// bytes, conference and division bytes, two skipped bytes and one rating byte
		// (1+6+4+2+2+1). The string table starts right after the records, at 12 + 16 * teamCount.
		byte[] chunk = ResourceManager.readChunkBytes(1);
		DataInputStream stream;
		(stream = new DataInputStream(new ByteArrayInputStream(chunk))).readInt();
		stream.readInt();
		SeasonData.teamCount = stream.readInt();
		int labelBase = 0xc + (SeasonData.teamCount << 4);
		char[] abbreviation = new char[4];
		SeasonData.teamRows = 				new int[SeasonData.teamCount][14];
		SeasonData.teamLabels = 			new TextBuffer[SeasonData.teamCount][4];
		SeasonData.rosterIndices = 			new int[SeasonData.teamCount][16];
		for (int team = 0; team < SeasonData.teamCount; team++) {
			int[] row;
			(row = SeasonData.teamRows[team])[0] = stream.readByte();
			short firstSlot = 0;
			// Only the first 30 teams have position table entries; later teams start with an empty
			// roster, which buildAllStarRosters fills.
			if (team < 30) {
				// Jumps to entry row[0] of the position table. Entries are 4 bytes each: one
				// unused byte, the first player index (short) and the roster size (byte).
				SeasonData.headerStream.reset();
				SeasonData.headerStream.skipBytes(SeasonData.positionTableOffset + (row[0] << 2));
				SeasonData.headerStream.readByte();
				firstSlot = SeasonData.headerStream.readShort(); // base player index
				row[3] = SeasonData.headerStream.readByte(); // roster count
			} else {
				row[3] = 0;
			}
			// Clearing all 16 slots to -1 first keeps unused slots marked when the roster is
			// shorter.
			for (int slot = 0; slot < 16; slot++) {
				SeasonData.rosterIndices[team][slot] = -1;
			}
			// String offsets are relative to the string table, so each one adds labelBase; they
			// index the whole chunk array, not the stream position.
			SeasonData.teamLabels[team][0] = SeasonData.readString(labelBase + stream.readShort(), chunk);
			SeasonData.teamLabels[team][1] = SeasonData.readString(labelBase + stream.readShort(), chunk);
			SeasonData.teamLabels[team][2] = SeasonData.readString(labelBase + stream.readShort(), chunk);
			for (int slot = 0; slot < 4; slot++) {
				abbreviation[slot] = (char) stream.readByte();
			}
			SeasonData.teamLabels[team][3] = new TextBuffer(abbreviation, 0, 3);
			row[1] = stream.readByte();
			row[2] = stream.readByte();
			// A team's players are contiguous in the player table, so the roster is simply
			// firstSlot, firstSlot + 1, and so on.
			for (int slot = 0; slot < row[3]; slot++) {
				SeasonData.rosterIndices[team][slot] = firstSlot + slot;
			}
			stream.skipBytes(2);
			row[13] = stream.readByte();
			// Averages need player records, so teams with an empty roster keep zeros in rows 6 to
			// 12.
			if (row[3] > 0) {
				computeTeamAverages(team, team >= 30);
			}
		}
		stream.close();
		return true;
	}
	
	/**
	 * Averages the five starters (roster slots 0 to 4) over seven ratings into rows 6 to 12. Row 6
	 * sums two ratings per player, so it divides by 10 instead of 5.
	 */
	private static void computeTeamAverages(int team, boolean allStar) throws IOException {
		int[] row = teamRows[team];
		int[] roster = rosterIndices[team];
		
		int scorePrimary = 0;
		int scoreSecondary = 0;
		int scoreTertiary = 0;
		int scoreQuaternary = 0;
		int scoreFifth = 0;
		int scoreSixth = 0;
		int scoreSeventh = 0;
		
		for (int slot = 0; slot < 5; slot++) {
			Tuning player;
			scorePrimary += (player = readPlayer(roster[slot])).insideRating + player.midRangeRating;
			scoreSecondary += player.passRating;
			scoreTertiary += player.dunkRating;
			scoreQuaternary += player.blockRating;
			scoreFifth += player.ballHandlingRating;
			scoreSixth += player.stealRating;
			scoreSeventh += player.reboundRating;
		}
		
		row[6] = scorePrimary / 10;
		row[7] = scoreSecondary / 5;
		row[8] = scoreTertiary / 5;
		row[9] = scoreQuaternary / 5;
		row[10] = scoreFifth / 5;
		row[11] = scoreSixth / 5;
		row[12] = scoreSeventh / 5;
		
		// For all-star teams row 13 becomes the mean of 35 values: the 10 behind row 6 plus five
		// players times five more ratings, with rebounds left out. If every starter rates 60
		// everywhere, (600 + 5 * 300) / 35 = 60.
		if (allStar) {
			row[13] = (scorePrimary + scoreSecondary + scoreTertiary + scoreQuaternary + scoreFifth + scoreSixth) / 35;
		}
	}

	/**
	 * Builds team totals for a live match: zeroes all 18 entries, then adds each squad stat row
	 * field by field. Entry 0 is forced to 1 at the end because the sum counts games per player
	 * while the team played one game; entry 17 holds the sum of player ids.
	 */
	static void fillStats(int[] totals, Squad squad) {
		int[] row = new int[18];
		
		for (int i = 0; i < 18; i++) {
			totals[i] = 0;
		}
		
		for (int rosterIndex = 0; rosterIndex < squad.playerCount; rosterIndex++) {
			squad.copyRow(rosterIndex, row);
			for (int i = 0; i < 18; i++) {
				totals[i] += row[i];
			}
		}
		
		totals[0] = 1;
	}
	
	/**
	 * Reads bitCount bits starting at bitPos, least significant first: bit 0 of a byte comes
	 * before bit 7, and later bytes supply higher bits. For example, bitPos 5 and bitCount 6 take
	 * bits 5 to 7 of byte 0 as value bits 0 to 2, then byte 1 shifted left by 3.
	 */
	private static int readBits(int bitPos, int bitCount, byte[] bytes) {
		int value = 0;
		int byteIndex = bitPos >> 3;
		int bitIndex = bitPos & 7;
		for (int done = 0; done < bitCount; ) {
			// The mask after the shift removes the sign extension of the byte, so a negative byte
			// adds only its own 8 - bitIndex bits.
			value |= (bytes[byteIndex] >> bitIndex & (1 << 8 - bitIndex) - 1) << done;
			done += 8 - bitIndex;
			byteIndex++;
			bitIndex = 0;
		}
		// The last byte read may supply bits above bitCount; this mask drops them.
		return value & (1 << bitCount) - 1;
	}
	
	/**
	 * Stored values are offsets from a per-field base, so a 4-bit field with base 150 covers 150
	 * to 165.
	 */
	private static int readField(int field, byte[] bytes) {
		return readBits(fieldBitOffsets[field], fieldBitWidths[field], bytes) + fieldBases[field];
	}
	
	/**
	 * Seeks to record playerIndex (104 + index * recordSize) in chunk 0, copies it into the shared
	 * recordBuffer and decodes its fields into a newly allocated Tuning. It reopens chunk 0 if
	 * closeHeader dropped it. Fields 7, 8, 9 and 11 are not read.
	 */
	public static Tuning readPlayer(int playerIndex) throws IOException {
		openHeader();
		Tuning tuning = new Tuning();
		int offset = 104 + playerIndex * recordSize;
		headerStream.reset();
		headerStream.skipBytes(offset);
		headerStream.read(recordBuffer, 0, recordSize);
		tuning.teamIndex = 								readField(0, recordBuffer);
		tuning.id = 									readField(1, recordBuffer);
		tuning.firstName = 									readString(nameTableOffset + readField(2, recordBuffer), headerBytes);
		tuning.lastName = 								readString(nameTableOffset + readField(3, recordBuffer), headerBytes);
		// The short name is the first name's initial, ". " and the last name, so "Jo" and "Smith"
		// give "J. Smith".
		tuning.shortName = 								new TextBuffer(new StringBuffer().append(tuning.firstName.charAt(0)).append(". ").append(tuning.lastName).toString());
		tuning.position = 							readField(4, recordBuffer);
		tuning.formationSlot = 							readField(5, recordBuffer);
		tuning.jerseyNumber = 								readField(6, recordBuffer);
		tuning.heightInches = 									readField(10, recordBuffer);
		// Ratings are stored in quarter units and multiplied by 4 here, so a stored 20 becomes 80.
		// Speed stays local because it only feeds sprintSpeed.
		int speedRating = 									readField(12, recordBuffer) << 2;
		tuning.dunkRating = 									readField(13, recordBuffer) << 2;
		tuning.threePointRating =									readField(14, recordBuffer) << 2;
		tuning.insideRating = 									readField(15, recordBuffer) << 2;
		tuning.midRangeRating = 									readField(16, recordBuffer) << 2;
		tuning.freeThrowRating = 									readField(17, recordBuffer) << 2;
		tuning.blockRating = 									readField(18, recordBuffer) << 2;
		tuning.stealRating = 									readField(19, recordBuffer) << 2;
		tuning.ballHandlingRating = 									readField(20, recordBuffer) << 2;
		tuning.passRating = 									readField(21, recordBuffer) << 2;
		tuning.reboundRating = 									readField(22, recordBuffer) << 2;
		tuning.jumpRating = 									readField(23, recordBuffer) << 2;
		tuning.offenseRating = 									readField(24, recordBuffer) << 2;
		tuning.defenseRating = 									readField(25, recordBuffer) << 2;
		tuning.staminaRating = 									readField(26, recordBuffer) << 2;
		tuning.drawFoulRating = 									readField(27, recordBuffer) << 2;
		tuning.overallRating = 									readField(28, recordBuffer) << 2;
		tuning.packedFlags = 							readField(29, recordBuffer);
		// Speeds and sizes are 16.16 fixed point, with 65536 as one. Sprint speed is 4.0 plus
		// speed * 850 / 65536: rating 80 gives 262144 + 68000 = 330144, about 5.04. Run speed is
		// three quarters of that, 247608.
		tuning.sprintSpeed = 							0x40000 + ResourceManager.fixedMultiply(speedRating << 16, 850);
		tuning.runSpeed = 								(tuning.sprintSpeed >> 2) * 3;
		// Jump height is 24971 * (1 + jumpRating * 655 / 65536). Since 655 is close to one
		// hundredth of 65536, rating 100 about doubles the base height.
		tuning.jumpHeight = 								24971 + ResourceManager.fixedMultiply(ResourceManager.fixedMultiply(ResourceManager.intToFixed(tuning.jumpRating), 655), 24971);
		// Half height is half of heightInches * 1664 / 65536. The radius is 43691 / 65536 of that,
		// about two thirds, and radiusSquared saves a multiply in distance tests.
		int halfHeight = 								ResourceManager.fixedMultiply(1664, ResourceManager.intToFixed(tuning.heightInches)) >> 1;
		int radius = 									ResourceManager.fixedMultiply(43691, halfHeight);
		tuning.radius = 								radius;
		tuning.radiusSquared = 									ResourceManager.fixedMultiply(radius, radius);
		tuning.halfHeight = 								halfHeight;
		tuning.idleLimit = 								1000;
		return tuning;
	}
	
	/**
	 * A player with bit 8 set in packedFlags counts only once GameCanvas reports his team
	 * unlocked; every other player is always eligible. simulateMatch and foul replacement leave
	 * ineligible players out.
	 */
	public static boolean isEligible(Tuning tuning) {
		return ResourceManager.testBit(tuning.packedFlags, 8) 
				? GameCanvas.isUnlocked(tuning.teamIndex) 
				: true;
	}
	
	/**
	 * Projects point from onto the line through to along dir: out = to + dir * dot(from - to,
	 * dir). dir is treated as unit length, and the returned dot product is the signed distance
	 * along it, negative when from lies behind to.
	 */
	public static int computeInterception(Vector3 from, Vector3 to, Vector3 dir, Vector3 out) {
		Vector3 diff;
		(diff = ResourceManager.newVector()).setDifference(from, to);
		int along = ResourceManager.dotProduct(diff, dir);
		out.copyFrom(dir);
		out.scale(along);
		out.add(to);
		ResourceManager.freeVector(diff);
		return along;
	}
	
	/**
	 * mode indexes the three match file names set in load, 0 to 2.
	 */
	public static String getFileName(int mode) {
		return fileNames[mode];
	}
	
	/**
	 * A saved match counts only if record 1 of its file reads as a header with the expected magic,
	 * version 3 and a non-zero third field; writeMatchHeader always writes 1 there. Any exception,
	 * including a short record, yields false.
	 */
	public static boolean hasSavedMatch(int mode) {
		boolean valid = false;
		try {
			valid = ResourceManager.recordExists(fileNames[mode]);
			if (valid) {
				byte[] bytes = ResourceManager.readRecord(fileNames[mode], 1);
				int[] header;
				valid = (header = readMatchHeader(new DataInputStream(new ByteArrayInputStream(bytes))))[1] == 3
						&& header[0] == 2005406260
						&& header[2] != 0;
			}
		} catch (Throwable ex) {
			valid = false;
		}
		return valid;
	}
	
	/**
	 * Stat rows hold 18 ints: 0 to 15 are counters, 17 the owner's id, and 16 is only cleared here
	 * and copied by adjustStats.
	 */
	public static void resetStatRow(int playerId, int[] row) {
		for (int i = 0; i < 18; i++) {
			row[i] = 0;
		}
		row[17] = playerId;
	}
	
	/**
	 * Reads 18 shorts (36 bytes) and sign-extends each one. writeRow keeps only the low 16 bits,
	 * so a counter above 32767 comes back negative.
	 */
	public static void readRow(int[] record, DataInputStream stream) throws IOException {
		for (int i = 0; i < 18; i++) {
			record[i] = stream.readShort();
		}
	}
	
	public static void writeRow(int[] record, DataOutputStream stream) throws IOException {
		for (int i = 0; i < 18; i++) {
			stream.writeShort(record[i]);
		}
	}
	
	/**
	 * Any side other than 0, including -1, maps to 0.
	 */
	public static int otherSide(int side) {
		return side == 0 ? 1 : 0;
	}
	
	/**
	 * The header is 20 bytes: magic, version, a flag, two team shorts and the start seed, in the
	 * order writeMatchHeader writes them.
	 */
	public static final int[] readMatchHeader(DataInputStream stream) throws IOException {
		int[] header;
		(header = new int[6])[0] = stream.readInt();
		header[1] = stream.readInt();
		header[2] = stream.readInt();
		header[3] = stream.readShort();
		header[4] = stream.readShort();
		header[5] = stream.readInt();
		return header;
	}
	
	public static void writeMatchHeader(DataOutputStream stream, int team0, int team1, int startSeed) throws IOException {
		stream.writeInt(2005406260);
		stream.writeInt(3);
		stream.writeInt(1);
		stream.writeShort(team0);
		stream.writeShort(team1);
		stream.writeInt(startSeed);
	}
	
	/**
	 * Runs once; later calls return at once until releaseSchedule nulls the stream. Chunk 256
	 * starts with two unused ints, the game count, the first playoff game index, the game record
	 * size, the calendar length and the calendar record size. Seven field widths and seven bases
	 * follow, shared by calendar and game records.
	 */
	public static void loadSchedule() throws IOException {
		if (scheduleStream != null) {
			return;
		}
		byte[] chunk = ResourceManager.readChunkBytes(256);
		(scheduleStream = new DataInputStream(new ByteArrayInputStream(chunk))).readInt();
		scheduleStream.readInt();
		gameCount = scheduleStream.readShort();
		firstPlayoffGame = scheduleStream.readShort();
		scheduleRecordSize = scheduleStream.readByte(); // record size in bytes
		calendarLength = scheduleStream.readShort();
		byte recordLength = scheduleStream.readByte();
		scheduleWidths = new byte[7];
		scheduleOffsets = new short[7];
		scheduleBases = new short[7];
		scheduleRecord = new byte[scheduleRecordSize];
		// The calendar keeps four shorts per date so that index i << 2 reaches them: month, day,
		// first game index, and a fourth slot that stays zero.
		calendar = new short[calendarLength << 2];
		short bitOffset = 0;
		// Offsets are running sums of the widths, as for player fields.
		for (int i = 0; i < 7; i++) {
			scheduleWidths[i] = scheduleStream.readByte();
			scheduleOffsets[i] = bitOffset;
			bitOffset += scheduleWidths[i];
		}
		for (int i = 0; i < 7; i++) {
			scheduleBases[i] = scheduleStream.readShort();
		}
		// Calendar records pack fields 2, 3 and 0 back to back from bit 0, in that order, and use
		// their own record length. Game records use the offsets computed above for all seven
		// fields.
		for (int i = 0; i < calendarLength; i++) {
			scheduleStream.read(scheduleRecord, 0, recordLength);
			calendar[i << 2] = (short)(readBits(0, scheduleWidths[2], scheduleRecord) + scheduleBases[2]);
			calendar[(i << 2) + 1] = (short)(readBits((short)(0 + scheduleWidths[2]), scheduleWidths[3], scheduleRecord) + scheduleBases[3]);
			calendar[(i << 2) + 2] = (short)(readBits((short)(0 + scheduleWidths[2] + scheduleWidths[3]), scheduleWidths[0], scheduleRecord) + scheduleBases[0]);
		}
		// Marking here makes reset() in readSchedule return to the first game record, which
		// follows the calendar in the chunk.
		scheduleStream.mark(0);
	}
	
	/**
	 * Drops the schedule tables. gameCount, calendarLength and firstPlayoffGame keep their values,
	 * and loadSchedule rebuilds the tables on its next call.
	 */
	public static void releaseSchedule() {
		scheduleStream = null;
		calendar = null;
		scheduleWidths = null;
		scheduleOffsets = null;
		scheduleBases = null;
		scheduleRecord = null;
	}
	
	/**
	 * Modes below 1 have no season file; mode 1 uses the season file and every other mode the
	 * playoff file.
	 */
	public static boolean hasProgress(int mode) {
		if (mode < 1) {
			return false;
		}
		String fileName = mode == 1 
				? "nbalive10_season.db" 
				: "nbalive10_playoff.db";
		return ResourceManager.recordExists(fileName);
	}
	
	/**
	 * Creates a fresh season record for mode 1 (regular season, then playoffs) or mode 2 (playoffs
	 * only), writes it and reloads it into saveBuffer; mode 2 seeds a random bracket at once.
	 * Clearing saveBuffer first forces loadSeason to read the new record. loadSeason picks the
	 * file from GameCanvas.getPlayMode(), so the play mode must already equal mode.
	 */
	public static void newSeason(int userTeam, int mode, int lastStage, int quarterMinutes, int extra) throws IOException {
		saveBuffer = null;
		loadSchedule();
		String fileName = mode == 1 
				? "nbalive10_season.db" 
				: "nbalive10_playoff.db";
		ResourceManager.deleteRecord(fileName);
		ByteArrayOutputStream stream;
		DataOutputStream out;
		(out = new DataOutputStream((stream = new ByteArrayOutputStream()))).writeInt(1349480304);
		out.writeInt(0x2000005);
		// seasonState layout: 0 mode, 1 minutes per quarter, 2 last regular stage played (-1 for
		// none), 3 last playoff stage, 4 set to 1, 5 current calendar index, 6 selected game, 7
		// user team, 8 progress bits, 9 offset of the playoff game bitmask in saveBuffer, 10
		// offset of player records.
		seasonState[0] = mode;
		seasonState[1] = quarterMinutes;
		if (mode == 1) {
			// In a full season the playoff stages follow the regular ones. lastStage 3 plays
			// regular stages up to 3 and playoff stages up to 7, and winsNeeded then returns 7 - 3
			// = 4.
			seasonState[2] = lastStage;
			seasonState[3] = lastStage + 4;
		} else {
			seasonState[2] = -1;
			seasonState[3] = lastStage;
		}
		seasonState[5] = 0;
		seasonState[7] = userTeam;
		seasonState[8] = 0;
		// Record layout after the 8-byte magic and version: 44 bytes of state, 6 record bytes for
		// each of 30 teams at 0x34, 30 series-win bytes at 0xe8, 30 bracket bytes at 0x106, 31
		// display bytes at 0x124, then two score bytes per game from 323 (0x143). With 100 games
		// and the first playoff game at 90, the bitmask starts at 523 and takes (10 >> 3) + 1 = 2
		// bytes, so players start at 525.
		seasonState[9] = 323 + (gameCount << 1);
		seasonState[10] = seasonState[9] + (gameCount - firstPlayoffGame >> 3) + 1;
		seasonState[4] = 1;
		for (int i = 0; i < 11; i++) {
			out.writeInt(seasonState[i]);
		}
		// Each write below fills exactly one region of that layout, in order; the sizes have to
		// keep matching the offsets that other methods hard-code.
		out.write(new byte[180], 0, 180);
		out.write(new byte[30], 0, 30);
		// The bracket tables start as -1, which teamSlotOf hands back as no team until seeds are
		// written.
		byte[] minusOnes = new byte[30];
		for (int i = 0; i < 30; i++) {
			minusOnes[i] = -1;
		}
		out.write(minusOnes, 0, 30);
		byte[] minusOnes31 = new byte[31];
		for (int i = 0; i < 31; i++) {
			minusOnes31[i] = -1;
		}
		out.write(minusOnes31, 0, 31);
		out.write(new byte[gameCount << 1], 0, gameCount << 1);
		int bits = gameCount - firstPlayoffGame;
		out.write(new byte[(bits >> 3) + 1], 0, (bits >> 3) + 1);
		// 21 zero bytes per player hold the 164 bits of packed season totals.
		out.write(new byte[21 * playerCount], 0, 21 * playerCount);
		ResourceManager.writeRecord(fileName, 1, stream.toByteArray());
		loadSeason();
		// Playoffs-only seasons skip the regular phase: bit 1 (playoff phase) and bit 0 (season
		// finished) are set before the bracket is drawn and saved.
		if (mode == 2) {
			SeasonData.seasonState[8] = ResourceManager.setBit(SeasonData.seasonState[8], 1, true);
			SeasonData.seasonState[8] = ResourceManager.setBit(SeasonData.seasonState[8], 0, true);
			buildPlayoffSeeds(userTeam);
			saveState();
		}
	}
	
	/**
	 * Draws a random playoff field for playoffs-only mode and fakes regular-season records so that
	 * the seeds match win totals. For each conference it gathers up to 15 teams, shuffles them and
	 * keeps the user's team in the top eight. Seed s then gets teamCount - 2s - parity wins, and
	 * the top eight are written into both bracket tables, at offset 8 for conference 0 and offset
	 * 0 for conference 1.
	 */
	private static void buildPlayoffSeeds(int userTeam) {
		int[][] conferenceTeams = new int[2][15];
		int pivot = ResourceManager.nextRandom(2);
		for (int conference = 0; conference < 2; conference++) {
			int base = conference == 0 ? 8 : 0;
			int count = 0;
			for (int i = 0; i < teamCount && count < 15; i++) {
				if (teamRows[i][1] == conference) {
					conferenceTeams[conference][count++] = i;
				}
			}
			// Makes 100 random pair swaps. The XOR swap needs a != b, because swapping a slot with
			// itself would zero it, so equal picks are drawn again. With count below 2 that redraw
			// loop never ends, so each conference needs at least two teams.
			for (int shuffle = 0; shuffle < 100; shuffle++) {
				int a = ResourceManager.nextRandom(count);
				int b = ResourceManager.nextRandom(count);
				while (a == b) {
					a = ResourceManager.nextRandom(count);
					b = ResourceManager.nextRandom(count);
				}
				conferenceTeams[conference][a] ^= conferenceTeams[conference][b];
				conferenceTeams[conference][b] ^= conferenceTeams[conference][a];
				conferenceTeams[conference][a] ^= conferenceTeams[conference][b];
			}
			// keep the given team within the first eight seeds
			for (int slot = 0; slot < count; slot++) {
				if (conferenceTeams[conference][slot] == userTeam && slot >= 8) {
					int swapWith = ResourceManager.nextRandom(8);
					conferenceTeams[conference][slot] ^= conferenceTeams[conference][swapWith];
					conferenceTeams[conference][swapWith] ^= conferenceTeams[conference][slot];
					conferenceTeams[conference][slot] ^= conferenceTeams[conference][swapWith];
					break;
				}
			}
			// Checks seasonState[7], which newSeason set to the same team. If the user's team is
			// in this conference but not among the first eight, it overwrites a random top slot.
			if (teamRows[seasonState[7]][1] == conference) {
				boolean found = false;
				for (int slot = 0; slot < 8; slot++) {
					if (conferenceTeams[conference][slot] == seasonState[7]) {
						found = true;
						break;
					}
				}
				if (!found) {
					int slot = ResourceManager.nextRandom(8);
					conferenceTeams[conference][slot] = seasonState[7];
				}
			}
			// The random pivot decides which conference's seeds get one win fewer, so that equal
			// seeds across conferences do not tie. With teamCount 32 and parity 0, seed 1 gets 32
			// wins and seed 8 gets 32 - 14 = 18.
			int parity = conference + pivot & 1;
			for (int slot = 0; slot < 8; slot++) {
				for (int step = 0; step < teamCount - (slot << 1) - parity; step++) {
					recordWin(conferenceTeams[conference][slot], false, false);
				}
				// Schedule bracket codes resolve through the 0x106 table; the 0x124 copy is the
				// display table read by getSeed and getBracketTeam.
				saveBuffer[slot + 0x106 + base] = (byte) conferenceTeams[conference][slot];
				saveBuffer[slot + 0x124 + base] = (byte) conferenceTeams[conference][slot];
			}
		}
		// Bit 7 marks round 0 as started, and bit 2 records that the user made the playoffs.
		seasonState[8] = ResourceManager.setBit(seasonState[8], 7, true);
		seasonState[8] = ResourceManager.setBit(seasonState[8], 2, true);
		rebuildBracket();
		// Moves the current calendar index to the date of the first playoff game so that play
		// starts there; if that game cannot be read, the index stays at 0.
		int[] entry = null;
		try {
			entry = SeasonData.readSchedule(firstPlayoffGame);
		} catch (IOException ex) {
			entry = null;
		}
		if (entry != null) {
			int wantDay = entry[3];
			int wantMonth = entry[2];
			for (int i = 0; i < calendarLength; i++) {
				if (SeasonData.getDay(i) == wantDay && SeasonData.getMonth(i) == wantMonth) {
					seasonState[5] = i;
					return;
				}
			}
		}
	}
	
	/**
	 * Switches a finished regular season into the playoffs: it stores the last playoff stage and
	 * sets mode 2, the playoff phase bit and round 0 started, then marks round 0's games. The
	 * seeds must already be in the bracket tables; updateSeasonState writes them when the regular
	 * season ends.
	 */
	public static void startPlayoffs(int lastStage) {
		SeasonData.seasonState[3] = lastStage;
		SeasonData.seasonState[0] = 2;
		SeasonData.seasonState[8] = ResourceManager.setBit(SeasonData.seasonState[8], 1, true);
		SeasonData.seasonState[8] = ResourceManager.setBit(SeasonData.seasonState[8], 7, true);
		rebuildBracket();
	}
	
	/**
	 * Loads the record for the current play mode into saveBuffer once and copies its 11 state ints
	 * into seasonState. It returns quietly when the mode is below 1, a buffer is already loaded or
	 * no record exists. A record with the wrong magic or version leaves saveBuffer null.
	 */
	public static void loadSeason() {
		try {
			int mode;
			if ((mode = GameCanvas.getPlayMode()) < 1) {
				return;
			}
			if (saveBuffer != null) {
				return;
			}
			if ((saveBuffer = ResourceManager.readRecord(mode == 1 ? "nbalive10_season.db" : "nbalive10_playoff.db", 1)) == null) {
				return;
			}
			DataInputStream stream;
			int magic = (stream = new DataInputStream(new ByteArrayInputStream(saveBuffer))).readInt();
			int version = stream.readInt();
			if (magic == 1349480304 && version == 0x2000005) {
				for (int i = 0; i < 11; i++) {
					seasonState[i] = stream.readInt();
				}
				return;
			}
			saveBuffer = null;
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Serializes seasonState into 44 bytes and copies them over offset 8 of saveBuffer, then
	 * writes the whole buffer back, so standings and stats changed in place are saved at the same
	 * time. Does nothing when no buffer is loaded.
	 */
	public static void saveState() {
		int mode;
		if ((mode = GameCanvas.getPlayMode()) < 1) {
			return;
		}
		try {
			if (saveBuffer != null) {
				String fileName = mode == 1 
						? "nbalive10_season.db" 
						: "nbalive10_playoff.db";
				ByteArrayOutputStream stream;
				DataOutputStream out = new DataOutputStream(stream = new ByteArrayOutputStream());
				for (int i = 0; i < 11; i++) {
					out.writeInt(seasonState[i]);
				}
				System.arraycopy(stream.toByteArray(), 0, saveBuffer, 8, 44);
				ResourceManager.writeRecord(fileName, 1, saveBuffer);
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Only the buffer is dropped; seasonState keeps its values until the next loadSeason.
	 */
	public static void unloadSeason() {
		saveBuffer = null;
	}
	
	public static int getUserTeam() {
		return seasonState[7];
	}
	
	public static int getMatchMinutes() {
		return seasonState[1];
	}
	
	/**
	 * Bits of seasonState[8]: 0 season finished, 1 playoff phase, 2 made playoffs, 3 eliminated, 4
	 * champion, 5 title result shown, 6 team unlocked, 7 to 10 playoff rounds started.
	 */
	public static boolean isPlayoffPhase() {
		return ResourceManager.testBit(seasonState[8], 1);
	}
	
	public static boolean madePlayoffs() {
		return ResourceManager.testBit(seasonState[8], 2);
	}
	
	/**
	 * True while bit 0 is still clear and no unplayed games are left; finishSeason sets bit 0, so
	 * this turns false afterward.
	 */
	public static boolean isSeasonEnded() {
		return !ResourceManager.testBit(seasonState[8], 0) && isRegularSeasonOver();
	}
	
	public static void finishSeason() {
		seasonState[8] = ResourceManager.setBit(seasonState[8], 0, true);
	}
	
	public static boolean isTitleResultShown() {
		return ResourceManager.testBit(seasonState[8], 5);
	}
	
	public static void markTitleResultShown() {
		seasonState[8] = ResourceManager.setBit(seasonState[8], 5, true);
	}
	
	public static boolean isUserEliminated() {
		return ResourceManager.testBit(seasonState[8], 3);
	}
	
	public static boolean isChampion() {
		return ResourceManager.testBit(seasonState[8], 4);
	}
	
	public static boolean hasUnlockedTeam() {
		return ResourceManager.testBit(seasonState[8], 6);
	}
	
	/**
	 * Scores are two unsigned bytes per game from offset 323; 0 to 0 means unplayed, and a score
	 * above 255 wraps when stored. Returns null outside 0 to gameCount - 1, otherwise out.
	 */
	public static int[] getScore(int game, int[] out) {
		if (game < 0 || game >= gameCount) {
			return null;
		}
		int offset = 323 + (game << 1);
		out[0] = 0xff & saveBuffer[offset];
		out[1] = 0xff & saveBuffer[offset + 1];
		return out;
	}
	
	/**
	 * Decodes game record index into seven ints: 2 month, 3 day, 4 and 5 the two teams (entry 5 is
	 * side 0 in simulateMatch), 6 the stage (3 or less regular, above 3 playoff). Returns null
	 * when index is outside the schedule or a bracket code has no team yet.
	 */
	public static int[] readSchedule(int index) throws IOException {
		if (index < 0 || index >= gameCount) {
			return null;
		}
		scheduleStream.reset();
		scheduleStream.skipBytes(index * scheduleRecordSize);
		scheduleStream.read(scheduleRecord, 0, scheduleRecordSize);
		int[] entry = new int[7];
		for (int i = 0; i < 7; i++) {
			entry[i] = readBits(scheduleOffsets[i], scheduleWidths[i], scheduleRecord) + scheduleBases[i];
		}
		// Team values at or above teamCount are bracket codes, replaced by the team seeded at
		// 0x106 + code - teamCount. An unseeded slot holds -1 and makes the whole entry null.
		if (entry[5] >= teamCount) {
			int mapped;
			if ((mapped = teamSlotOf(entry[5])) < 0) {
				return null;
			}
			entry[5] = mapped;
		}
		if (entry[4] >= teamCount) {
			int mapped;
			if ((mapped = teamSlotOf(entry[4])) < 0) {
				return null;
			}
			entry[4] = mapped;
		}
		return entry;
	}
	
	/**
	 * Scans the calendar for the first date with this month and day and returns the game
	 * readScheduleEntry picks for it, or null.
	 */
	public static int[] findScheduleEntry(int month, int day) {
		for (int i = 0; i < SeasonData.calendarLength; i++) {
			if (SeasonData.calendar[i << 2] == month && SeasonData.calendar[(i << 2) + 1] == day) {
				return SeasonData.readScheduleEntry(i);
			}
		}
		return null;
	}
	
	/**
	 * Starts at the first eligible game of the calendar date and returns the first game on that
	 * date that involves the user's team or an all-star slot (team 30 or above). After the first
	 * game it jumps with getNextUserGame, so it stops once the next user game falls on another
	 * date. Returns null on a read failure.
	 */
	public static int[] readScheduleEntry(int entryIndex) {
		short day = SeasonData.calendar[(entryIndex << 2) + 1];
		short month = SeasonData.calendar[entryIndex << 2];
		int index = nextGameIndex(SeasonData.calendar[(entryIndex << 2) + 2] - 1);
		try {
			for (int[] entry = SeasonData.readSchedule(index); 
					entry != null && entry[3] == day && entry[2] == month; 
					entry = SeasonData.readSchedule(index = getNextUserGame(index))) {
				if (entry[4] == seasonState[7] 
						|| entry[5] == seasonState[7]
						|| entry[4] >= 30 
						|| entry[5] >= 30) {
					return entry;
				}
			}
			return null;
		} catch (IOException iex) {
			return null;
		}
	}
	
	/**
	 * Entries past the calendar return 0; negative indices are not checked.
	 */
	public static int getDay(int entryIndex) {
		if (entryIndex < calendarLength) {
			return calendar[(entryIndex << 2) + 1];
		}
		return 0;
	}
	
	public static int getMonth(int entryIndex) {
		if (entryIndex < calendarLength) {
			return calendar[entryIndex << 2];
		}
		return 0;
	}
	
	public static int getFirstMatchOf(int entryIndex) {
		if (entryIndex < calendarLength) {
			return calendar[(entryIndex << 2) + 2];
		}
		return 0;
	}
	
	public static int getCurrentIndex() {
		return seasonState[5];
	}
	
	public static int getCurrentMatch() {
		return seasonState[6];
	}
	
	/**
	 * Only the upper bound is checked; the stored game is the one commitResult records.
	 */
	public static boolean selectGame(int game) {
		if (game < gameCount) {
			seasonState[6] = game;
			return true;
		}
		return false;
	}
	
	/**
	 * Holds a live match result until commitResult. The stat rows are indexed like the teams'
	 * rosters and are kept by reference.
	 */
	public static void setPendingResult(int homeScore, int awayScore, int[][] homeRows, int[][] awayRows) {
		SeasonData.pendingScores[0] = homeScore;
		SeasonData.pendingScores[1] = awayScore;
		SeasonData.pendingStatRows[0] = homeRows;
		SeasonData.pendingStatRows[1] = awayRows;
	}
	
	/**
	 * Records the selected game's score and adds each roster player's stat row to the season
	 * totals, for teams whose row 0 is below 30. It then drops the pending rows and advances the
	 * season state. Side 0 is schedule entry 5 and side 1 is entry 4.
	 */
	public static void commitResult() {
		int game;
		recordGameResult(game = seasonState[6], SeasonData.pendingScores[0], SeasonData.pendingScores[1]);
		int[] entry = null;
		try {
			entry = SeasonData.readSchedule(game);
		} catch (IOException ex) {
			entry = null;
		}
		for (int i = 0; i < 2; i++) {
			int team = entry[i == 0 ? 5 : 4];
			if (SeasonData.teamRows[team][0] < 30) {
				for (int j = 0; j < SeasonData.teamRows[team][3]; j++) {
					applyPlayerStats(SeasonData.pendingStatRows[i][j]);
				}
			}
			SeasonData.pendingStatRows[i] = null;
		}
		updateSeasonState();
	}
	
	/**
	 * Each team has six record bytes at 0x34 + team * 6: overall, conference and division wins at
	 * the even offsets, each followed by its losses. Teams 30 and up are not tracked. The bytes
	 * are signed, so counts above 127 turn negative.
	 */
	private static void recordWin(int team, boolean inConference, boolean inDivision) {
		if (team >= 30) {
			return;
		}
		int base = 0x34 + team * 6;
		saveBuffer[base]++;
		if (inConference) {
			saveBuffer[base + 2]++;
		}
		if (inDivision) {
			saveBuffer[base + 4]++;
		}
	}
	
	private static void recordLoss(int team, boolean inConference, boolean inDivision) {
		if (team >= 30) {
			return;
		}
		int base = 0x34 + team * 6;
		saveBuffer[base + 1]++;
		if (inConference) {
			saveBuffer[base + 3]++;
		}
		if (inDivision) {
			saveBuffer[base + 5]++;
		}
	}
	
	/**
	 * kind 0 is overall, 1 conference, 2 division; kind << 1 picks the matching win byte.
	 */
	public static int getWins(int team, int kind) {
		return saveBuffer[0x34 + team * 6 + (kind << 1)];
	}
	
	public static int getLosses(int team, int kind) {
		return saveBuffer[0x34 + team * 6 + 1];
	}
	
	/**
	 * A series win is stored at 0xe8 plus the team's bracket position, the same place seriesWins
	 * reads; a team missing from the bracket is ignored.
	 */
	private static void recordSeriesWin(int team) {
		int code;
		if ((code = bracketCodeOf(team)) < 0) {
			return;
		}
		int index = code + 0xe8 - teamCount;
		saveBuffer[index]++;
	}
	
	/**
	 * Copies the player's 21-byte packed record out of saveBuffer and unpacks 16 fields using
	 * fieldBits and fieldOffsets, with no bases, so all values are non-negative. Field 14 is
	 * stored in minutes and returned in seconds (times 60). out[17] gets the player index, and
	 * out[16] is left alone.
	 */
	public static int[] readPlayerFields(int player, int[] out) {
		byte[] bits = new byte[21];
		System.arraycopy(saveBuffer,
				seasonState[10] + player * 21,
				bits,
				0,
				21);
		for (int i = 0; i < 16; i++) {
			out[i] = readBits(fieldOffsets[i], fieldBits[i], bits);
		}
		out[14] *= 60;
		out[17] = player;
		return out;
	}
	
	/**
	 * Adds a stat row to the saved totals of player delta[17] and packs the result back. Only
	 * fields 0 to 15 are stored, and seconds in field 14 are divided by 60 with the remainder
	 * dropped, so 90 seconds played adds one minute.
	 */
	private static void applyPlayerStats(int[] delta) {
		int[] current = new int[18];
		readPlayerFields(delta[17], current);
		// The record is rebuilt in a fresh zeroed array. Fields ascend with no gaps, so each field
		// only has to clear bits from its own start upward in its first byte.
		byte[] bits = new byte[21];
		int base = seasonState[10] + delta[17] * 21;
		for (int i = 0; i < 16; i++) {
			current[i] += delta[i];
		}
		current[14] /= 60;
		for (int i = 0; i < 16; i++) {
			int value = current[i];
			int offset = fieldOffsets[i];
			int width = fieldBits[i];
			int byteIndex = offset >> 3;
			for (int done = 0, bitIndex = offset & 7; done < width; ) {
				// mask keeps the previous field's bits below bitIndex, and the value is shifted
				// into place above them. Bits a value writes past its width land where the next
				// field starts, and that field's mask clears them.
				int mask = (1 << bitIndex) - 1;
				bits[byteIndex] &= mask;
				bits[byteIndex] |= value >> done << bitIndex & ~mask;
				done += 8 - bitIndex;
				byteIndex++;
				bitIndex = 0;
			}
		}
		System.arraycopy(bits, 0, saveBuffer, base, 21);
	}
	
	/**
	 * Adds each roster player's saved totals into out; nothing here clears out, so the caller must
	 * zero it first. The games count is the largest among the players, or in a regular season the
	 * team's wins plus losses. Returns null for all-star or negative teams.
	 */
	public static int[] getTeamTotals(int team, int[] out) {
		int[] stats = new int[18];
		int games = 0;
		if (team >= 30 || team < 0) {
			return null;
		}
		for (int i = 0; i < teamRows[team][3]; i++) {
			readPlayerFields(rosterIndices[team][i], stats);
			games = Math.max(stats[0], games);
			for (int j = 0; j < 16; j++) {
				out[j] += stats[j];
			}
		}
		if (seasonState[0] == 1) {
			games = getWins(team, 0) + getLosses(team, 0);
		}
		out[0] = games;
		return out;
	}
	
	/**
	 * Keeps values[start .. start + count - 1] in descending order, moving ids and positions
	 * alongside. A new value replaces the last entry only if it is larger, then one backward
	 * bubble pass moves it into place: 9, 5, 2 with a new 6 becomes 9, 5, 6, then 9, 6, 5.
	 */
	private static void insertSorted(int[] ids, int[] values, int[] positions, int value, int id, int position, int start, int count) {
		int index = count - 1 + start;
		if (values[index] >= value) {
			return;
		}
		ids[index] = id;
		values[index] = value;
		positions[index] = position;
		for (int j = count - 1; j > 0; j--) {
			int k = j + start;
			if (values[k] > values[k - 1]) {
				values[k] ^= values[k - 1];
				values[k - 1] ^= values[k];
				values[k] ^= values[k - 1];
				ids[k] ^= ids[k - 1];
				ids[k - 1] ^= ids[k];
				ids[k] ^= ids[k - 1];
				positions[k] ^= positions[k - 1];
				positions[k - 1] ^= positions[k];
				positions[k] ^= positions[k - 1];
			}
		}
	}
	
	/**
	 * In regular-season mode, fills teams 30 and 31 with the best players of conferences 0 and 1,
	 * ranked by saved field 15. Per conference it keeps the top two of position 4 in slots 0 and
	 * 1, five of positions 2 and 3 in slots 2 to 6, and five of positions 0 and 1 in slots 7 to
	 * 11.
	 */
	public static void buildAllStarRosters() {
		if (GameCanvas.getPlayMode() != 1) {
			return;
		}
		int[][] scores = new int[2][12];
		int[] centerCount = new int[2];
		int[] forwardCount = new int[2];
		int[] guardCount = new int[2];
		int[][] ids = new int[2][12];
		int[][] positions = new int[2][12];
		int[] scratch = new int[18];
		for (int player = 0; player < playerCount; player++) {
			Tuning tuning = null;
			try {
				tuning = SeasonData.readPlayer(player);
			} catch (IOException ex) {
			}
			SeasonData.readPlayerFields(player, scratch);
			int conference = teamRows[tuning.teamIndex][1];
			switch (tuning.position) {
				case 0:
				case 1:
					// When a group is still below its size, its next slot is set to -1 and the
					// count grows, so the insertSorted call that follows accepts any player with a
					// value of 0 or more.
					if (guardCount[conference] < 5) {
						scores[conference][7 + guardCount[conference]] = -1;
						guardCount[conference]++;
					}
					insertSorted(ids[conference], scores[conference], positions[conference], scratch[15], player, tuning.position, 7, guardCount[conference]);
					break;
				case 2:
				case 3:
					if (forwardCount[conference] < 5) {
						scores[conference][2 + forwardCount[conference]] = -1;
						forwardCount[conference]++;
					}
					insertSorted(ids[conference], scores[conference], positions[conference], scratch[15], player, tuning.position, 2, forwardCount[conference]);
					break;
				case 4:
					if (centerCount[conference] < 2) {
						scores[conference][0 + centerCount[conference]] = -1;
						centerCount[conference]++;
					}
					insertSorted(ids[conference], scores[conference], positions[conference], scratch[15], player, tuning.position, 0, centerCount[conference]);
					break;
				default:
					break;
			}
		}
		for (int conference = 0; conference < 2; conference++) {
			int teamIndex = conference + 30;
			int slot = 5;
			int[] row = teamRows[teamIndex];
			int[] roster = rosterIndices[teamIndex];
			// Twelve-man roster: starters at 0 to 4 (one position 4 player, two of positions 2 and
			// 3, two of positions 0 and 1), with the second position 4 player at 5 and the
			// remaining players of each group in 6 to 8 and 9 to 11.
			row[3] = 12;
			roster[0] = ids[conference][0];
			roster[slot++] = ids[conference][1];
			// If the two top players of a group hold different positions, they are put in a fixed
			// order: position 3 goes ahead of position 2 here, and position 1 goes ahead of
			// position 0 below.
			if (positions[conference][2] != positions[conference][3] && positions[conference][2] == 2) {
				ids[conference][2] ^= ids[conference][3];
				ids[conference][3] ^= ids[conference][2];
				ids[conference][2] ^= ids[conference][3];
			}
			roster[1] = ids[conference][2];
			roster[2] = ids[conference][3];
			for (int j = 2; j < 5; j++) {
				roster[slot++] = ids[conference][j + 2];
			}
			if (positions[conference][7] != positions[conference][8] && positions[conference][7] == 0) {
				ids[conference][7] ^= ids[conference][8];
				ids[conference][8] ^= ids[conference][7];
				ids[conference][7] ^= ids[conference][8];
			}
			roster[3] = ids[conference][7];
			roster[4] = ids[conference][8];
			for (int j = 2; j < 5; j++) {
				roster[slot++] = ids[conference][j + 7];
			}
		}
	}
	
	/**
	 * Ranks one conference's teams into up to 15 slots. The three division winners and the best
	 * remaining team take slots 0 to 3, ordered by betterTeam, and the rest follow in their own
	 * sorted order. Divisions are numbered conference * 3 to conference * 3 + 2. taken is a
	 * bitmask over team indices, so team numbers must stay below 32.
	 */
	public static int[] buildConferenceOrder(int conference) {
		int count = 0;
		int[] order = new int[15];
		int base = conference * 3;
		int taken = 0;
		// division leaders first
		for (int i = 0; i < 3; i++) {
			int slot = count;
			int want = i + base;
			int best = -1;
			for (int team = 0; team < 30; team++) {
				if (teamRows[team][2] == want) {
					if (best < 0) {
						best = team;
					} else {
						best = betterTeam(team, best);
					}
				}
			}
			order[slot] = best;
			taken = ResourceManager.setBit(taken, order[count], true);
			count++;
		}
		// Slot 3 goes to the best conference team not already taken as a division winner.
		order[3] = -1;
		for (int team = 0; team < teamCount; team++) {
			if (teamRows[team][1] == conference && !ResourceManager.testBit(taken, team)) {
				if (order[3] < 0) {
					order[3] = team;
				} else if (betterTeam(team, order[3]) != order[3]) {
					order[3] = team;
				}
			}
		}
		int allTaken = ResourceManager.setBit(taken, order[3], true);
		count++;
		sortRange(order, 0, 4);
		// When the conference has fewer than 15 teams, the trailing slots keep 0.
		for (int team = 0; team < teamCount && count < 15; team++) {
			if (teamRows[team][1] == conference && !ResourceManager.testBit(allTaken, team)) {
				order[count++] = team;
			}
		}
		sortRange(order, 4, count - 4);
		return order;
	}
	
	/**
	 * Ranks up to five teams of one division; a sixth would overrun the array. Unused slots stay
	 * 0.
	 */
	public static int[] getGroupRanking(int division) {
		int[] found = new int[5];
		int count = 0;
		for (int team = 0; team < teamCount; team++) {
			if (teamRows[team][2] == division) {
				found[count++] = team;
			}
		}
		sortRange(found, 0, count);
		return found;
	}
	
	/**
	 * For a game on the current calendar date, returns true only if another unplayed eligible game
	 * is left on that day; games on other dates are always playable. A failed read returns false.
	 */
	public static boolean isPlayable(int game) {
		try {
			int[] entry = readSchedule(game);
			int base = seasonState[5] << 2;
			if (entry[3] == calendar[base + 1] && entry[2] == calendar[base]) {
				int index;
				int[] other = readSchedule(index = nextGameIndex(calendar[base + 2] - 1));
				short key = calendar[base + 1];
				// This loop compares only the day, not the month.
				for (; other != null && other[3] == key; other = readSchedule(index = nextGameIndex(index))) {
					if (index != game && !isPlayed(index)) {
						return true;
					}
				}
				return false;
			}
			return true;
		} catch (IOException ex) {
			return false;
		}
	}
	
	/**
	 * Returns the next game index after start that this season plays, or -1. Regular games (stage
	 * 3 or less) count up to seasonState[2], and playoff games up to seasonState[3] only once
	 * rebuildBracket has set their bit. readSchedule returns null for an unresolved bracket code,
	 * so such a game also ends the scan.
	 */
	private static int nextGameIndex(int start) {
		try {
			int[] entry;
			for (entry = readSchedule(++start); entry != null; entry = readSchedule(++start)) {
				int stage;
				if ((stage = entry[6]) <= 3 && stage <= seasonState[2] && seasonState[2] != -1) {
					return start;
				}
				if (stage > 3 && stage <= seasonState[3] && seasonState[3] != -1) {
					// The bit index is the game's offset from firstPlayoffGame: game
					// firstPlayoffGame + 11 is bit 3 of byte 1.
					int byteOffset = start - firstPlayoffGame >> 3;
					int bitOffset = start - firstPlayoffGame & 7;
					int pos = seasonState[9] + byteOffset;
					if ((saveBuffer[pos] & 1 << bitOffset) != 0) {
						return start;
					}
				}
			}
			return -1;
		} catch (IOException ex) {
			return -1;
		}
	}
	
	/**
	 * Steps through eligible games after start until one involves the user's team; -1 if there is
	 * none.
	 */
	public static int getNextUserGame(int start) {
		try {
			int game = SeasonData.nextGameIndex(start);
			int userTeam = seasonState[7];
			for (; game >= 0; game = SeasonData.nextGameIndex(game)) {
				int[] entry;
				if ((entry = SeasonData.readSchedule(game)) != null
						&& (entry[5] == userTeam || entry[4] == userTeam)) {
					return game;
				}
			}
			return -1;
		} catch (IOException ex) {
			return -1;
		}
	}
	
	/**
	 * Returns the next eligible game whose two stored scores are equal. Played games never end
	 * tied: simulated ones add a basket, and live ones must have unequal scores to finish. Equal
	 * scores therefore mean 0 to 0, unplayed.
	 */
	public static int getNextMatch(int start) {
		int next = SeasonData.nextGameIndex(start);
		int[] record = new int[2];
		for (; next >= 0; next = SeasonData.nextGameIndex(next)) {
			getScore(next, record);
			if (record[0] == record[1]) {
				return next;
			}
		}
		return -1;
	}
	
	/**
	 * In regular-season mode the season is over once no unplayed eligible game is left from the
	 * current date's first game onward; in any other mode this reports true.
	 */
	public static boolean isRegularSeasonOver() {
		if (seasonState[0] == 1 
				&& SeasonData.getNextMatch(calendar[(seasonState[5] << 2) + 2] - 1) >= 0) {
			return false;
		}
		return true;
	}
	
	/**
	 * Moves the season on after each result. When the regular season runs out, it seeds each
	 * conference's top eight and sets bit 2 if the user qualified. In the playoffs it marks games
	 * again; once a round has no unplayed games left, it advances the series winners, or after the
	 * final flags a user champion.
	 */
	private static void updateSeasonState() {
		if (seasonState[0] == 1) {
			if (isRegularSeasonOver()) {
				for (int side = 0; side < 2; side++) {
					int base = side == 0 ? 8 : 0;
					int[] order = buildConferenceOrder(side);
					for (int i = 0; i < 8; i++) {
						saveBuffer[i + 0x106 + base] = (byte) order[i];
						saveBuffer[i + 0x124 + base] = (byte) order[i];
					}
					// Pairs seed i with seed 7 - i, since 270 - i - 1 + base is 0x106 + base + 7 -
					// i. In the 0x106 table the better record of each pair is moved to the first
					// position; the 0x124 copy keeps seed order.
					for (int i = 0; i < 4; i++) {
						byte first = saveBuffer[i + 0x106 + base];
						byte second;
						if (betterTeam(second = saveBuffer[270 - i - 1 + base], first) != first) {
							saveBuffer[i + 0x106 + base] = second;
							saveBuffer[270 - i - 1 + base] = first;
						}
					}
				}
				int side = teamRows[seasonState[7]][1] == 0 ? 8 : 0;
				boolean found = false;
				for (int i = 0; i < 8; i++) {
					if (saveBuffer[i + 0x106 + side] == seasonState[7]) {
						found = true;
						break;
					}
				}
				if (found) {
					SeasonData.seasonState[8] = ResourceManager.setBit(SeasonData.seasonState[8], 2, true);
				}
				return;
			}
		} else if (SeasonData.seasonState[0] == 2) {
			SeasonData.rebuildBracket();
			// The deciding test is whether any unplayed eligible game is left from the current
			// date.
			if (!(SeasonData.seasonState[0] == 2 && SeasonData.getNextMatch(SeasonData.calendar[(SeasonData.seasonState[5] << 2) + 2] - 1) >= 0)) {
				int round;
				// countCompletedRounds returns the latest round started, 0 once round 0 is under
				// way, so round < 3 means a next round is still to be filled.
				if ((round = SeasonData.countCompletedRounds()) < 3) {
					int nextRound = round + 1;
					int size = 8 >> nextRound;
					int half = 8 >> round;
					int[] picks = new int[size];
					for (int side = 0; side < 2; side++) {
						// Each round's block starts at twice the sizes of earlier rounds: round 0
						// at 0, round 1 at 16, round 2 at 24, and the next round is written at 16,
						// 24 and 28. Conference 0 takes the upper half of each block. In round 0,
						// conference 1 pairs (0,7), (1,6), (2,5), (3,4) send their winners to 16
						// to 19, and conference 0 uses 8 to 15 and writes 20 to 23.
						int offset = 0;
						for (int r = 0; r < round; r++) {
							offset += 8 >> r;
						}
						int baseIndex = offset << 1;
						int target = baseIndex + (half << 1);
						if (side == 0) {
							baseIndex += half;
							target += size;
						}
						for (int m = 0; m < half >> 1; m++) {
							int left = m + baseIndex;
							int right = half - m - 1 + baseIndex;
							// Series wins are kept per bracket position, and a tie in wins goes to
							// the right-hand team. The winner is looked up as a team through the
							// 0x106 table and written to the display table in pair order.
							if (seriesWins(left) > SeasonData.seriesWins(right)) {
								picks[m] = SeasonData.teamSlotOf(left + teamCount);
							} else {
								picks[m] = SeasonData.teamSlotOf(right + teamCount);
							}
							SeasonData.saveBuffer[m + 0x124 + target] = (byte) picks[m];
						}
						// In the 0x106 table only, each new pair (m, size - 1 - m) is reordered so
						// the better team comes first, as for the first round.
						for (int m = 0; m < size >> 1; m++) {
							int lo = m;
							int hi = size - m - 1;
							if (SeasonData.betterTeam(picks[hi], picks[lo]) != picks[lo]) {
								picks[hi] ^= picks[lo];
								picks[lo] ^= picks[hi];
								picks[hi] ^= picks[lo];
							}
						}
						for (int m = 0; m < size; m++) {
							SeasonData.saveBuffer[m + 0x106 + target] = (byte) picks[m];
						}
					}
					// Marks the next round as started so countCompletedRounds moves on, then marks
					// its games and saves.
					SeasonData.seasonState[8] = ResourceManager.setBit(SeasonData.seasonState[8], nextRound + 7, true);
					SeasonData.rebuildBracket();
					SeasonData.saveState();
					return;
				}
				// Reached once round 3, the final, has no unplayed games left. The user is
				// champion only after making the playoffs and never being eliminated. The unlock
				// is saved at once, and bit 6 records it.
				if (ResourceManager.testBit(SeasonData.seasonState[8], 2) 
						&& !ResourceManager.testBit(SeasonData.seasonState[8], 3)) {
					SeasonData.seasonState[8] = ResourceManager.setBit(SeasonData.seasonState[8], 4, true);
					if (!GameCanvas.isUnlocked(SeasonData.seasonState[7])) {
						GameCanvas.unlockTeam(SeasonData.seasonState[7]);
						GameCanvas.saveProgress();
						seasonState[8] = ResourceManager.setBit(SeasonData.seasonState[8], 6, true);
					}
				}
			}
		}
	}
	
	/**
	 * Maps a bracket code (teamCount or above) to the team stored at 0x106 + code - teamCount; a
	 * real team number gives -1, and so does an unseeded entry.
	 */
	private static int teamSlotOf(int slot) {
		if (slot < teamCount) {
			return -1;
		}
		int index = slot - teamCount;
		return saveBuffer[index + 0x106];
	}
	
	/**
	 * Display table at 0x124: 0 to 15 are the seeds (conference 1 at 0 to 7, conference 0 at 8 to
	 * 15), 16 to 23 the second round, 24 to 27 the next round, 28 and 29 the finalists. Positions
	 * outside 0 to 30 return -1.
	 */
	private static int bracketSlot(int slot) {
		if (slot >= 0 && slot < 31) {
			return saveBuffer[slot + 0x124];
		}
		return -1;
	}
	
	/**
	 * Seeds restart at 1 in the second half, so display index 10 is seed 3.
	 */
	public static int getSeed(int team) {
		for (int i = 0; i < 16; i++) {
			if (saveBuffer[i + 0x124] == team) {
				if (i >= 8) {
					return i - 8 + 1;
				}
				return i + 1;
			}
		}
		return -1;
	}
	
	/**
	 * Maps a bracket cell to a display slot. In round 0, series 0 to 3 use the top seeds at slots
	 * 0, 3, 1 and 2 (seeds 1, 4, 2, 3), and second > 0 picks the opponent half - 1 - slot (seeds
	 * 8, 5, 7, 6). Rounds 1 and 2 start at 16 and 24, and conference 0 is offset by half. Round 3
	 * reads 28 and 29.
	 */
	public static int getBracketTeam(int round, int conference, int series, int second) {
		int result;
		if (round < 3) {
			int pickA = 0;
			int pickB = 0;
			int half = 8 >> round;
			switch (round) {
				case 0:
					if (series == 1) {
						pickA = 3;
					} else if (series > 1) {
						pickA = series - 1;
					}
					break;
				case 1:
					pickB = 16;
					pickA = series;
					break;
				case 2:
					pickB = 24;
					break;
				default:
					break;
			}
			if (conference == 0) {
				pickB += half;
			}
			if (second > 0) {
				pickA = half - pickA - 1;
			}
			result = bracketSlot(pickB + pickA);
		} else {
			result = second > 0 ? bracketSlot(29) : bracketSlot(28);
		}
		// Values above teamCount become -1, while unseeded slots already hold -1.
		if (result > teamCount) {
			result = -1;
		}
		return result;
	}
	
	/**
	 * Series per conference: 4, 2 and 1 for rounds 0 to 2, and 1 for the final.
	 */
	public static int getSeriesCount(int round) {
		if (round < 3) {
			return 8 >> (round + 1);
		}
		return 1;
	}
	
	/**
	 * Reverse of teamSlotOf over 30 entries: returns the bracket code of the last position holding
	 * team, or -1.
	 */
	private static int bracketCodeOf(int team) {
		int found = -1;
		for (int i = 0; i < 30; i++) {
			if (saveBuffer[i + 0x106] == team) {
				found = i + teamCount;
			}
		}
		return found;
	}
	
	/**
	 * Stages above 3 stand for series lengths: last stage 4 needs one win, and last stage 7 needs
	 * four.
	 */
	private static int winsNeeded() {
		return seasonState[3] - 4 + 1;
	}
	
	public static int getLastPlayoffStage() {
		return seasonState[3];
	}
	
	// Marks the playoff games that still have to be played in the current round.
	private static void rebuildBracket() {
		// Marks playoff games for every open series of the current round so that nextGameIndex
		// offers them. The schedule holds seven games per series, so each finished round moves the
		// start by 56, 28 or 14 games. For a series where neither team has reached winsNeeded, it
		// marks the first total games involving the first team of the pair, at most limit of them.
		int side = 0;
		int half = 8;
		int completed = countCompletedRounds();
		int winsNeeded = winsNeeded();
		// limit = 2^(stage - 4) + 1, so stage 7 gives 9 and stage 5 gives 3.
		int limit = (1 << seasonState[3] - 4) + 1;
		int start = firstPlayoffGame;
		for (int i = 0; i < completed; i++) {
			start += (8 >> i) * 7;
		}
		// Pass 0 handles conference 0 (the upper block) and pass 1 conference 1. For the final,
		// both passes use slots 28 and 29, so the second pass only sets the same bits again.
		for (int pass = 0; pass < 2; pass++) {
			if (completed < 3) {
				switch (completed) {
					case 0:
						side = 0;
						break;
					case 1:
						side = 16;
						break;
					case 2:
						side = 24;
						break;
					default:
						return;
				}
				half = 8 >> completed;
				if (pass == 0) {
					side += half;
				}
			} else if (pass == 0) {
				side = 28;
				half = 2;
			}
			for (int i = 0; i < half >> 1; i++) {
				int other = half - i - 1;
				int winsA = seriesWins(i + side);
				int winsB = seriesWins(other + side);
				if (winsA < winsNeeded && winsB < winsNeeded) {
					// total is the games played plus the fewest wins still missing. With four wins
					// needed and a 2 to 1 series, total is 3 + min(2, 3) = 5, so the pair's first
					// five games from the round start are marked, played ones included.
					int total = winsA + winsB + Math.min(winsNeeded - winsA, winsNeeded - winsB);
					int found = 0;
					int cursor = start;
					// readSchedule has already resolved schedule entries to team numbers, so the
					// pair's code is resolved the same way before comparing.
					int slotKey = teamSlotOf(i + side + teamCount);
					while (found < limit && total > 0) {
						int[] entry;
						try {
							entry = SeasonData.readSchedule(cursor);
						} catch (IOException ex) {
							entry = null;
						}
						if (entry == null) {
							break;
						}
						if (entry[6] <= seasonState[3] 
								&& (entry[5] == slotKey || entry[4] == slotKey)) {
							int byteOff = cursor - firstPlayoffGame >> 3;
							int bitOff = cursor - firstPlayoffGame & 7;
							int pos = seasonState[9] + byteOff;
							// Bits are only ever set, never cleared, so marked games stay
							// playable.
							saveBuffer[pos] = (byte) (saveBuffer[pos] | 1 << bitOff);
							found++;
							total--;
						}
						cursor++;
					}
				}
			}
		}
	}
	
	/**
	 * Standings order: more overall wins first, then division wins if both teams share a division,
	 * then conference wins if they share a conference. A full tie returns b.
	 */
	private static int betterTeam(int a, int b) {
		if (getWins(a, 0) > getWins(b, 0)) {
			return a;
		}
		if (getWins(a, 0) < getWins(b, 0)) {
			return b;
		}
		if (teamRows[a][2] == teamRows[b][2]) {
			if (getWins(a, 2) > getWins(b, 2)) {
				return a;
			}
			if (getWins(a, 2) < getWins(b, 2)) {
				return b;
			}
		}
		if (teamRows[a][1] == teamRows[b][1]) {
			if (getWins(a, 1) > getWins(b, 1)) {
				return a;
			}
			if (getWins(a, 1) < getWins(b, 1)) {
				return b;
			}
		}
		return b;
	}
	
	/**
	 * Exchange sort from best to worst over count entries starting at start: any later entry that
	 * betterTeam prefers swaps with the one at i. On a tie the earlier team stays first, because
	 * it is passed as b.
	 */
	private static void sortRange(int[] values, int start, int count) {
		int end = count + start;
		for (int i = start; i < end - 1; i++) {
			for (int j = i + 1; j < end; j++) {
				if (values[i] != betterTeam(values[j], values[i])) {
					values[i] ^= values[j];
					values[j] ^= values[i];
					values[i] ^= values[j];
				}
			}
		}
	}
	
	/**
	 * Series wins by bracket position; positions 30 and up read as 0.
	 */
	private static int seriesWins(int index) {
		byte value = 0;
		if (index < 30) {
			value = saveBuffer[index + 0xe8];
		}
		return value;
	}
	
	/**
	 * A game counts as played once either stored score is non-zero.
	 */
	public static boolean isPlayed(int game) {
		int[] record = new int[2];
		getScore(game, record);
		return record[0] == 0 && record[1] == 0 
				? false 
				: true;
	}
	
	/**
	 * Returns value * factor / total rounded to the nearest integer, with halves going up, using
	 * 16.16 division: 7 * 30 / 100 = 2.1 gives 2, and 7 * 50 / 100 = 3.5 gives 4.
	 */
	private static int fixedScale(int value, int factor, int total) {
		int scaled;
		int result = ResourceManager.floorToInt(scaled = ResourceManager.fixedDivide(value * factor, total));
		if ((scaled & 0xffff) >= 32768) {
			result++;
		}
		return result;
	}
	
	/**
	 * Weights the higher of the inside and mid-range ratings three quarters and the lower one a
	 * quarter (49152 and 16384 of 65536), then scales by overall / 100. Inside 80, mid-range 60
	 * and overall 90 give 15 + 60 = 75, times 0.9, so 67.
	 */
	private static int computeScoringWeight(Tuning tuning) {
		int sum = (Math.min(tuning.insideRating, tuning.midRangeRating) << 14) + Math.max(tuning.insideRating, tuning.midRangeRating) * 49152;
		return ResourceManager.floorToInt(sum * tuning.overallRating / 100);
	}
	
	/**
	 * Splits total made baskets among count players from start by scoring weight, and each
	 * rounding leftover goes to a random player. If rounding hands out more than total, the excess
	 * stays. It then derives threes made and attempted and total attempts into fields 1 to 4.
	 */
	private static void allocateFieldGoals(int total, Tuning[] players, int[][] out, int start, int count) {
		int assigned = 0;
		int weightSum = 0;
		for (int i = 0; i < count; i++) {
			weightSum += computeScoringWeight(players[i + start]);
		}
		for (int i = 0; i < count; i++) {
			int index = i + start;
			int share = fixedScale(total, computeScoringWeight(players[index]), weightSum);
			assigned += share;
			out[index][2] += share;
		}
		for (int i = total - assigned; i > 0; i--) {
			out[ResourceManager.nextRandom(count) + start][2]++;
		}
		for (int i = 0; i < count; i++) {
			int index = i + start;
			Tuning player = players[index];
			int value = out[index][2];
			int rating = computeScoringWeight(player);
			int threesScaled;
			int threesMade;
			// Threes made are value * threePointRating / 400, rounded: 8 baskets at rating 80 give
			// 1.6, so 2. Three-point attempts divide that by 0.2 + 0.2 * rating / 100, which is
			// 0.36 at rating 80, so 2 / 0.36 floors to 5. With no threes made, fields 3 and 4 keep
			// their earlier values.
			if ((threesMade = ResourceManager.floorToInt(threesScaled = (value << 14) * player.threePointRating / 100) + ((threesScaled & 0xffff) >= 32768 ? 1 : 0)) > 0) {
				int scale = 13107 + 13107 * player.threePointRating / 100;
				int floored = ResourceManager.floorToInt(ResourceManager.fixedDivide(ResourceManager.intToFixed(threesMade), scale));
				out[index][4] = threesMade;
				out[index][3] = floored;
			}
			int remainder = value - threesMade;
			// Two-point attempts divide the remaining makes by 0.4 + 0.1 * weight / 100, about
			// 0.467 for weight 67, so 6 makes need 12 attempts. Field 1 counts both kinds: 12 + 5
			// = 17.
			int weight = 26214 + rating * 6554 / 100;
			int floored = ResourceManager.floorToInt(ResourceManager.fixedDivide(ResourceManager.intToFixed(remainder), weight));
			out[index][1] = floored + out[index][3];
		}
	}
	
	/**
	 * Shares free-throw attempts among players who took a shot, weighted by drawFoulRating, and
	 * sets their makes from freeThrowRating. 6 attempts at rating 80 give 4.8, rounded to 5; an
	 * exact half rounds down here. Leftover attempts go to random players in the range as makes
	 * too, whether or not those players shot.
	 */
	private static void allocateFreeThrows(int total, Tuning[] players, int[][] out, int start, int count) {
		int weightSum = 0;
		int assigned = 0;
		for (int i = 0; i < count; i++) {
			int index = i + start;
			if (out[index][1] > 0) {
				weightSum += players[index].drawFoulRating;
			}
		}
		for (int i = 0; i < count; i++) {
			int index = i + start;
			if (out[index][1] > 0) {
				int share = fixedScale(total, players[index].drawFoulRating, weightSum);
				int scaled = ResourceManager.fixedDivide(players[index].freeThrowRating, 100);
				out[index][5] = share;
				out[index][6] = ResourceManager.floorToInt(scaled * share);
				if ((scaled * share & 0xffff) > 32768) {
					out[index][6]++;
				}
				assigned += share;
			}
		}
		for (int i = total - assigned; i > 0; i--) {
			int index = ResourceManager.nextRandom(count) + start;
			out[index][5]++;
			out[index][6]++;
		}
	}
	
	/**
	 * Splits assists by half the pass rating plus half the ball handling rating into field 9; a
	 * zero total leaves the field untouched.
	 */
	private static void allocateAssists(int total, Tuning[] players, int[][] out, int start, int count) {
		if (total == 0) {
			return;
		}
		int weightSum = 0;
		int assigned = 0;
		for (int i = 0; i < count; i++) {
			int index = i + start;
			weightSum += (players[index].passRating >> 1) + (players[index].ballHandlingRating >> 1);
		}
		for (int i = 0; i < count; i++) {
			int index = i + start;
			int share = fixedScale(total, (players[index].passRating >> 1) + (players[index].ballHandlingRating >> 1), weightSum);
			out[index][9] = share;
			assigned += share;
		}
		for (int i = total - assigned; i > 0; i--) {
			out[ResourceManager.nextRandom(count) + start][9]++;
		}
	}
	
	/**
	 * Splits steals by stealRating into field 11; a zero total leaves the field untouched.
	 */
	private static void allocateSteals(int total, Tuning[] players, int[][] out, int start, int count) {
		if (total == 0) {
			return;
		}
		int weightSum = 0;
		int assigned = 0;
		for (int i = 0; i < count; i++) {
			weightSum += players[i + start].stealRating;
		}
		for (int i = 0; i < count; i++) {
			int index = i + start;
			int share = fixedScale(total, players[index].stealRating, weightSum);
			out[index][11] = share;
			assigned += share;
		}
		for (int i = total - assigned; i > 0; i--) {
			out[ResourceManager.nextRandom(count) + start][11]++;
		}
	}
	
	/**
	 * Splits blocks by blockRating into field 13; a zero total leaves the field untouched.
	 */
	private static void allocateBlocks(int total, Tuning[] players, int[][] out, int start, int count) {
		if (total == 0) {
			return;
		}
		int weightSum = 0;
		int assigned = 0;
		for (int i = 0; i < count; i++) {
			weightSum += players[i + start].blockRating;
		}
		for (int i = 0; i < count; i++) {
			int index = i + start;
			int share = fixedScale(total, players[index].blockRating, weightSum);
			out[index][13] = share;
			assigned += share;
		}
		for (int i = total - assigned; i > 0; i--) {
			out[ResourceManager.nextRandom(count) + start][13]++;
		}
	}
	
	/**
	 * Shares rebounds by reboundRating into field 8, then moves a quarter of each player's count,
	 * rounded down, into field 7, so 7 rebounds become 1 and 6.
	 */
	private static void allocateRebounds(int total, Tuning[] players, int[][] out, int start, int count) {
		if (total == 0) {
			return;
		}
		int weightSum = 0;
		int assigned = 0;
		for (int i = 0; i < count; i++) {
			weightSum += players[i + start].reboundRating;
		}
		for (int i = 0; i < count; i++) {
			int index = i + start;
			int share = fixedScale(total, players[index].reboundRating, weightSum);
			out[index][8] = share;
			assigned += share;
		}
		for (int i = total - assigned; i > 0; i--) {
			out[ResourceManager.nextRandom(count) + start][8]++;
		}
		for (int i = 0; i < count; i++) {
			int index = i + start;
			out[index][7] = ResourceManager.floorToInt(out[index][8] << 14);
			out[index][8] -= out[index][7];
		}
	}
	
	/**
	 * Simulates an unplayed game. It reads both rosters and sets random team totals from team
	 * ratings, scaled by quarter minutes / 12. Each total is split between starters and bench by
	 * starterShare and dealt to players by rating. Ties are broken, the result and player totals
	 * are saved, the calendar moves to the game's date and the season state advances. A read
	 * failure aborts without saving.
	 */
	public static void simulateMatch(int game) {
		if (isPlayed(game)) {
			return;
		}
		try {
			int[][] rows = new int[2][];
			Tuning[][] players = new Tuning[2][16];
			int[] entry = readSchedule(game);
			int[][] teamTotals = new int[2][18];
			int[][][] stats = new int[2][16][18];
			int[] starterShare = new int[2];
			int[] offenseSum = new int[2];
			int[] defenseSum = new int[2];
			int[] freeThrowSum = new int[2];
			int[] scores = new int[2];
			int[] benchCount = new int[2];
			rows[0] = teamRows[entry[5]];
			rows[1] = teamRows[entry[4]];
			if (entry[5] >= 30 || entry[4] >= 30) {
				buildAllStarRosters();
			}
			for (int side = 0; side < 2; side++) {
				int team = entry[side == 0 ? 5 : 4];
				int starterSum = 0;
				int benchSum = 0;
				// Starters are roster slots 0 to 4, and ineligible bench players are left out of
				// benchCount. Bench shares reach only the first benchCount bench slots, and
				// benchSum / benchCount needs at least one eligible bench player.
				benchCount[side] = rows[side][3] - 5;
				for (int slot = 0; slot < rows[side][3]; slot++) {
					players[side][slot] = readPlayer(rosterIndices[team][slot]);
					resetStatRow(players[side][slot].id, stats[side][slot]);
					if (slot < 5) {
						starterSum += players[side][slot].overallRating;
						offenseSum[side] += players[side][slot].offenseRating;
						defenseSum[side] += players[side][slot].defenseRating;
						freeThrowSum[side] += players[side][slot].freeThrowRating;
					} else if (!SeasonData.isEligible(players[side][slot])) {
						benchCount[side]--;
					} else {
						benchSum += players[side][slot].overallRating;
					}
				}
				// starterShare in 16.16 is the starters' mean overall rating over the bench's,
				// less 0.5, times a random 0.75 to 1.25. Means of 80 and 64 give 1.25 - 0.5 = 0.75
				// before the random factor. Quarters under 12 minutes give the starters
				// everything, and the clamp keeps the share between 0 and 1.
				starterShare[side] = ResourceManager.fixedDivide(starterSum / 5, benchSum / benchCount[side]);
				starterShare[side] -= 32768;
				starterShare[side] = ResourceManager.fixedMultiply(starterShare[side], 65536 + ResourceManager.nextRandom(32768) - 16384);
				if (seasonState[1] < 12) {
					starterShare[side] = 65536;
				}
				starterShare[side] = ResourceManager.clamp(starterShare[side], 0, 65536);
				offenseSum[side] /= 5;
				defenseSum[side] /= 5;
				freeThrowSum[side] /= 5;
			}
			for (int side = 0; side < 2; side++) {
				// Made baskets per 12 minutes are 50 times the amount by which this side's
				// offence-to-defence ratio exceeds 1, plus 15 to 44 at random; offence 77 against
				// defence 70 adds 5. Free-throw attempts are 20 plus a tenth of the mean rating.
				// Steals run 5 to 9, blocks 2 to 7, field 12 10 to 19, and assists 0.5 to 0.65 of
				// made baskets.
				int base = ResourceManager.floorToInt((ResourceManager.fixedDivide(offenseSum[side], defenseSum[side + 1 & 1]) - 65536) * 50);
				int fieldGoals = base + (30 + ResourceManager.nextRandom(30) - 15);
				teamTotals[side][2] = fieldGoals * seasonState[1] / 12;
				teamTotals[side][6] = (20 + freeThrowSum[side] * 10 / 100) * seasonState[1] / 12;
				teamTotals[side][11] = (5 + ResourceManager.nextRandom(5)) * seasonState[1] / 12;
				teamTotals[side][13] = (2 + ResourceManager.nextRandom(6)) * seasonState[1] / 12;
				teamTotals[side][12] = (10 + ResourceManager.nextRandom(10)) * seasonState[1] / 12;
				teamTotals[side][9] = ResourceManager.floorToInt((32768 + ResourceManager.nextRandom(9830)) * fieldGoals) * seasonState[1] / 12;
			}
			for (int side = 0; side < 2; side++) {
				int total = teamTotals[side][2];
				// Each category is split in the same way: floor(starterShare * total) to the
				// starters and the rest to the bench, before the allocators share it out by
				// rating.
				int starters = ResourceManager.floorToInt(starterShare[side] * total);
				int bench = total - starters;
				allocateFieldGoals(starters, players[side], stats[side], 0, 5);
				allocateFieldGoals(bench, players[side], stats[side], 5, benchCount[side]);
				total = teamTotals[side][6];
				starters = ResourceManager.floorToInt(starterShare[side] * total);
				bench = total - starters;
				allocateFreeThrows(starters, players[side], stats[side], 0, 5);
				allocateFreeThrows(bench, players[side], stats[side], 5, benchCount[side]);
				total = teamTotals[side][9];
				starters = ResourceManager.floorToInt(starterShare[side] * total);
				bench = total - starters;
				allocateAssists(starters, players[side], stats[side], 0, 5);
				allocateAssists(bench, players[side], stats[side], 5, benchCount[side]);
				total = teamTotals[side][11];
				starters = ResourceManager.floorToInt(starterShare[side] * total);
				bench = total - starters;
				allocateSteals(starters, players[side], stats[side], 0, 5);
				allocateSteals(bench, players[side], stats[side], 5, benchCount[side]);
				total = teamTotals[side][13];
				starters = ResourceManager.floorToInt(starterShare[side] * total);
				bench = total - starters;
				allocateBlocks(starters, players[side], stats[side], 0, 5);
				allocateBlocks(bench, players[side], stats[side], 5, benchCount[side]);
				if (starterShare[side] < 65536) {
					// starters get their share of the minutes, the rest goes to bench players who recorded a stat
					int minutesLeft = (seasonState[1] * 5) << 2;
					// Total playing time is quarter minutes * 5 * 4 player-minutes. Each starter
					// plays quarter minutes * 4 * stamina / 100. The rest goes by stamina to bench
					// players who recorded at least one stat, and other bench players get no time.
					// Field 14 is kept in seconds.
					for (int slot = 0; slot < 5; slot++) {
						int played = (seasonState[1] << 2) * players[side][slot].staminaRating / 100;
						stats[side][slot][14] = played * 60;
						minutesLeft -= played;
					}
					if (minutesLeft != 0) {
						int weightSum = 0;
						int usedMask = 0;
						for (int b = 0; b < benchCount[side]; b++) {
							int index = b + 5;
							for (int field = 0; field < 16; field++) {
								if (stats[side][index][field] > 0) {
									weightSum += players[side][index].staminaRating;
									usedMask |= 1 << b;
									break;
								}
							}
						}
						for (int b = 0; b < benchCount[side]; b++) {
							int index = b + 5;
							if ((usedMask & 1 << b) != 0) {
								int share = fixedScale(minutesLeft, players[side][index].staminaRating, weightSum);
								stats[side][index][14] = share * 60;
							}
						}
					}
				} else {
					for (int slot = 0; slot < 5; slot++) {
						// With starterShare at 1, each starter plays all four quarters: minutes *
						// 4 * 60 seconds.
						stats[side][slot][14] = seasonState[1] * 240;
					}
				}
				for (int slot = 0; slot < rows[side][3]; slot++) {
					// Field 2 counts every made basket once, field 4 adds the third point of a
					// three and field 6 the made free throws. Anyone with playing time is credited
					// one game in field 0.
					scores[side] += (stats[side][slot][2] << 1) + stats[side][slot][4] + stats[side][slot][6];
					if (stats[side][slot][14] > 0) {
						stats[side][slot][0] = 1;
					}
				}
			}
			for (int side = 0; side < 2; side++) {
				int other = side + 1 & 1;
				int missed = 0;
				for (int slot = 0; slot < rows[side][3]; slot++) {
					missed += stats[side][slot][1] - stats[side][slot][2];
				}
				// Each side's rebounds are a quarter of its own misses plus all of the other
				// side's misses, where misses are attempts less makes. The bench split here covers
				// the whole bench, ineligible players included.
				int rebounds = missed >> 2;
				for (int slot = 0; slot < rows[other][3]; slot++) {
					rebounds += stats[other][slot][1] - stats[other][slot][2];
				}
				int starters = ResourceManager.floorToInt(starterShare[side] * rebounds);
				int bench = rebounds - starters;
				allocateRebounds(starters, players[side], stats[side], 0, 5);
				allocateRebounds(bench, players[side], stats[side], 5, rows[side][3] - 5);
			}
			// no ties: one random player scores an extra basket
			if (scores[0] == scores[1]) {
				int side = ResourceManager.nextRandom(2);
				int slot = ResourceManager.nextRandom(rows[side][3]);
				scores[side] += 2;
				stats[side][slot][2]++;
				stats[side][slot][1]++;
			}
			recordGameResult(game, scores[0], scores[1]);
			// All-star teams (row 0 at 30 or above) get no saved totals.
			for (int side = 0; side < 2; side++) {
				if (rows[side][0] < 30) {
					for (int slot = 0; slot < rows[side][3]; slot++) {
						applyPlayerStats(stats[side][slot]);
					}
				}
			}
			// Moves the current calendar index forward one date at a time until it reaches the
			// game's date; the index never goes past the last entry.
			while (entry[3] != getDay(seasonState[5]) || entry[2] != getMonth(seasonState[5])) {
				int next;
				if ((next = seasonState[5] + 1) < calendarLength) {
					seasonState[5] = next;
				}
			}
			updateSeasonState();
		} catch (IOException ex) {
			return;
		}
	}
	
	/**
	 * Stores a result and updates standings or series. A regular game (stage 3 or less) adds a win
	 * and a loss, with conference and division flags, and a tie counts as a win for team B. A
	 * playoff game adds a series win for the winner and flags the user eliminated once the user's
	 * opponent reaches winsNeeded.
	 */
	private static void recordGameResult(int game, int scoreA, int scoreB) {
		int[] entry = null;
		try {
			entry = SeasonData.readSchedule(game);
		} catch (IOException ex) {
			entry = null;
		}
		if (entry != null) {
			int teamA = entry[5];
			int teamB = entry[4];
			boolean sameConference = SeasonData.teamRows[teamA][1] == SeasonData.teamRows[teamB][1];
			boolean sameDivision = SeasonData.teamRows[teamA][2] == SeasonData.teamRows[teamB][2];
			if (game >= 0 || game < SeasonData.gameCount) {
				// Scores are stored two bytes per game from 0x143 = 323, where getScore reads
				// them.
				int pos = 0x143 + (game << 1);
				SeasonData.saveBuffer[pos] = (byte) scoreA;
				SeasonData.saveBuffer[pos + 1] = (byte) scoreB;
			}
			if (entry[6] <= 3) {
				if (scoreA > scoreB) {
					SeasonData.recordWin(teamA, sameConference, sameDivision);
					SeasonData.recordLoss(teamB, sameConference, sameDivision);
					return;
				}
				SeasonData.recordWin(teamB, sameConference, sameDivision);
				SeasonData.recordLoss(teamA, sameConference, sameDivision);
				return;
			}
			if (scoreA > scoreB) {
				SeasonData.recordSeriesWin(teamA);
			} else {
				SeasonData.recordSeriesWin(teamB);
			}
			int opponentWins = 0;
			if (teamA == SeasonData.seasonState[7]) {
				// bracketCodeOf - teamCount turns the code back into the bracket position that
				// indexes the series-win table.
				opponentWins = seriesWins(SeasonData.bracketCodeOf(teamB) - SeasonData.teamCount);
			} else if (teamB == SeasonData.seasonState[7]) {
				opponentWins = seriesWins(SeasonData.bracketCodeOf(teamA) - SeasonData.teamCount);
			}
			if (opponentWins == SeasonData.winsNeeded()) {
				SeasonData.seasonState[8] = ResourceManager.setBit(SeasonData.seasonState[8], 3, true);
			}
		}
	}
	
	/**
	 * Counts consecutive set bits from bit 7 upward and subtracts one, giving the latest round
	 * started: -1 with no bits, 0 with bit 7 alone, 3 with bits 7 to 10 all set.
	 */
	private static int countCompletedRounds() {
		int round = -1;
		for (int i = 7; i <= 10 && ResourceManager.testBit(seasonState[8], i); i++) {
			round++;
		}
		return round;
	}
	
	/**
	 * Per-game averages in 16.16 for fields 1 to 15: with 4 games and 10 in field 2, out[2] is
	 * 2.5, i.e. 163840. out[0] is left as it was when games is positive and zeroed otherwise;
	 * fields 16 and 17 are copied over.
	 */
	public static void adjustStats(int[] stats, int[] out) {
		int games;
		if ((games = stats[0]) > 0) {
			for (int i = 0; i < 16; i++) {
				if (i != 0) {
					out[i] = ResourceManager.fixedDivide(stats[i], games);
				}
			}
		} else {
			for (int i = 0; i < 16; i++) {
				out[i] = 0;
			}
		}
		for (int i = 16; i < 18; i++) {
			out[i] = stats[i];
		}
	}
	
	/**
	 * Takes both squads from BattleScreen and copies their ids into the starting and current
	 * lineups. period -1 makes the first startPeriod call start period 0. Must run after load has
	 * allocated the lineup arrays.
	 */
	public static void resetState() {
		squads[0] = BattleScreen.getTeam(0);
		squads[1] = BattleScreen.getTeam(1);
		period = -1;
		for (int i = 0; i < 2; i++) {
			squads[i].fillSlotIds(startingLineups[i]);
			squads[i].fillBenchIds(benchLineups[i]);
			squads[i].fillSlotIds(currentLineups[i]);
			squads[i].fillBenchIds(currentBenches[i]);
		}
	}
	
	/**
	 * Starts the next period: advances period, resets clocks, fouls and flags, places every player
	 * and returns one vehicle per squad. Period 0 and periods from 4 on open with a jump ball at
	 * center; periods 1 to 3 open with an inbound by periodInboundSide's team.
	 */
	public static Vehicle[] startPeriod(int periodLength) {
		Vehicle[] result = new Vehicle[2];
		period++;
		resetShotClock();
		// Both clocks are held (bits 1 and 2) until someone gains possession, and bit 9 marks play
		// stopped so that substitutions can be applied.
		SeasonData.matchFlags = ResourceManager.setBit(SeasonData.matchFlags, 1, true);
		SeasonData.possessionSide = -1;
		SeasonData.lastPossessionSide = -1;
		SeasonData.matchFlags = ResourceManager.setBit(SeasonData.matchFlags, 5, false);
		SeasonData.matchFlags = ResourceManager.setBit(SeasonData.matchFlags, 2, true);
		SeasonData.periodLength = periodLength;
		SeasonData.playTimer = periodLength;
		SeasonData.matchFlags = ResourceManager.setBit(SeasonData.matchFlags, 3, false);
		SeasonData.timeoutSide = -1;
		SeasonData.freeThrowsLeft = 0;
		SeasonData.offenderSlot = 0;
		SeasonData.fouledSlot = 0;
		SeasonData.matchFlags = ResourceManager.setBit(SeasonData.matchFlags, 4, false);
		SeasonData.lastWhistle = -1;
		SeasonData.restartSpot.clear();
		SeasonData.subCount = 0;
		SeasonData.matchFlags = ResourceManager.setBit(SeasonData.matchFlags, 9, true);
		for (int i = 0; i < 2; i++) {
			Squad squad = squads[i];
			int phase = period;
			Vehicle v0 = squad.slots[0];
			Vehicle v1 = squad.slots[1];
			Vehicle v2 = squad.slots[2];
			Vehicle v3 = squad.slots[3];
			Vehicle v4 = squad.slots[4];
			// Timeouts refill to three at the start of periods 0 and 2; team fouls reset every
			// period.
			if (phase == 0) {
				squad.timeoutsLeft = 3;
				squad.score = 0;
			} else if (phase == 2) {
				squad.timeoutsLeft = 3;
			}
			squad.teamFouls = 0;
			squad.flags = ResourceManager.setBit(squad.flags, 0, false);
			// Squad flag 1 sets the attack direction: side 0 sets it in periods 0 and 1, side 1
			// from period 2, so the teams switch ends at period 2.
			if (phase < 2) {
				squad.flags = ResourceManager.setBit(squad.flags, 1, squad.side == 0);
			} else {
				squad.flags = ResourceManager.setBit(squad.flags, 1, squad.side == 1);
			}
			for (int j = 0; j < 5; j++) {
				Vehicle player = squad.slots[j];
				boolean reversed = ResourceManager.testBit(squad.flags, 1);
				player.elevation = 0;
				player.attacksRight = reversed;
				player.setState(0);
				squad.slots[j].setMode(1);
				// Each player guards the opponent in the same slot.
				squad.slots[j].guardedPlayer = squad.opponent.slots[j];
			}
			Vehicle resultVehicle;
			if (phase != 0 && phase < 4) {
				Vector3 tmp = ResourceManager.newVector();
				boolean inbounding;
				// The inbounding squad puts slot 2 at the inbound spot and slot 0 196608 beside
				// it. The other players of both squads take fixed spots that mirror on the attack
				// direction.
				if (inbounding = squad.side == periodInboundSide()) {
					computeInboundSpot(v2, tmp);
					v2.placeAt(tmp.x, tmp.z);
					if (ResourceManager.testBit(squad.flags, 1)) {
						v0.placeAt(tmp.x + 196608, tmp.z);
						v1.placeAt(559311, 196608);
						v3.placeAt(559311, 196608);
						v4.placeAt(559311, -262144 + ResourceManager.nextRandom(131072));
					} else {
						v0.placeAt(tmp.x - 196608, tmp.z);
						v1.placeAt(-559311, 196608);
						v3.placeAt(-559311, 196608);
						v4.placeAt(-559311, -262144 + ResourceManager.nextRandom(131072));
					}
				} else if (ResourceManager.testBit(squad.flags, 1)) {
					v0.placeAt(-131072, 196608);
					v1.placeAt(-131072, -196608);
					v2.placeAt(-559311, 196608);
					v3.placeAt(-559311, -196608);
					v4.placeAt(-690383, 0);
				} else {
					v0.placeAt(131072, 196608);
					v1.placeAt(131072, -196608);
					v2.placeAt(559311, 196608);
					v3.placeAt(559311, -196608);
					v4.placeAt(690383, 0);
				}
				ResourceManager.freeVector(tmp);
				resultVehicle = squad.setUpInbound(inbounding);
			} else {
				// Jump-ball layout: the players line up in a row and are sent to fixed targets,
				// slot 4 in mode 8 and the others in mode 7. Slot 4 is returned for each squad.
				if (ResourceManager.testBit(squad.flags, 1)) {
					v0.placeAt(131072, -499384);
					v1.placeAt(196608, -499384);
					v2.placeAt(262144, -499384);
					v3.placeAt(327680, -499384);
					v4.placeAt(393216, -499384);
					v0.setMoveTarget(-239704, 65536, true);
					v1.setMoveTarget(-131072, 131072, true);
					v2.setMoveTarget(131072, 131072, true);
					v3.setMoveTarget(131072, -131072, true);
					v4.setMoveTarget(-39950, -65536, true);
				} else {
					v0.placeAt(-131072, -499384);
					v1.placeAt(-196608, -499384);
					v2.placeAt(-262144, -499384);
					v3.placeAt(-327680, -499384);
					v4.placeAt(-393216, -499384);
					v0.setMoveTarget( 239704, -65536, true);
					v1.setMoveTarget( 65536,  131072, true);
					v2.setMoveTarget( -65536, -131072, true);
					v3.setMoveTarget( -65536,  131072, true);
					v4.setMoveTarget( 39950,  65536,  true);
				}
				v0.setMode(7);
				v1.setMode(7);
				v2.setMode(7);
				v3.setMode(7);
				v4.setMode(8);
				v0.applyFlags(32, true);
				v1.applyFlags(32, true);
				v2.applyFlags(32, true);
				v3.applyFlags(32, true);
				v4.applyFlags(32, true);
				resultVehicle = v4;
			}
			result[i] = resultVehicle;
		}
		// Periods 1 to 3 restart with an inbound. The others set the jump-ball bit, let nobody
		// catch and rest the ball at center.
		if (period != 0 && period < 4) {
			boolean flipped = ResourceManager.testBit(SeasonData.matchFlags, 7);
			Vector3 tmp = ResourceManager.newVector();
			int sideIndex = periodInboundSide();
			int pick;
			switch (period) {
				case 1:
					pick = flipped ? 1 : 0;
					break;
				case 2:
					pick = flipped ? 0 : 1;
					break;
				default:
					pick = flipped ? 1 : 0;
					break;
			}
			tmp.set(pick != 0 ? 971610 : -971610, 65536, 131072);
			SeasonData.lastWhistle = -1;
			setUpInbound(sideIndex);
			ResourceManager.freeVector(tmp);
		} else {
			SeasonData.matchFlags = ResourceManager.setBit(SeasonData.matchFlags, 6, true);
			setCatchers(false, false, null, null);
			resetPlay(false);
		}
		return result;
	}
	
	/**
	 * Decides which side inbounds to open a period. Bit 7 records whether side 0 won the opening
	 * jump: periods 1 and 2 go to side 1 when it is set and side 0 otherwise, and period 3 goes
	 * the opposite way. Jump-ball periods return -1.
	 */
	public static int periodInboundSide() {
		int pick;
		if (period == 0 || period >= 4) {
			pick = -1;
		} else {
			boolean flipped = ResourceManager.testBit(SeasonData.matchFlags, 7);
			switch (period) {
				case 1:
					return flipped ? 1 : 0;
				case 2:
					return flipped ? 1 : 0;
				default:
					pick = flipped ? 0 : 1;
					break;
			}
		}
		return pick;
	}
	
	/**
	 * Applies clocks and rules once per frame, in order: clocks, backcourt and out-of-bounds
	 * checks, pending free throws, end of period, then substitutions while play is stopped. A
	 * queued substitution screen returns before any lineup change is applied.
	 */
	public static void tick() {
		// The shot clock counts down by BattleScreen.getDeltaTime() unless bit 1 holds it, and
		// stops at 0. At 0, kind 4 is called on the holder unless he is in state 6, or on the last
		// carrier of a free ball that is not a shot in flight.
		SeasonData.shotClock = 
				ResourceManager.testBit(SeasonData.matchFlags, 1)
				? SeasonData.shotClock
				: Math.max(SeasonData.shotClock - BattleScreen.getDeltaTime(), 0);
		if (SeasonData.shotClock == 0) {
			if (SeasonData.carrier != null && SeasonData.carrier.state != 6) {
				blowWhistle(4, SeasonData.carrier, null);
			} else if (SeasonData.carrier == null && SeasonData.ballState != 0) {
				blowWhistle(4, SeasonData.lastCarrier, null);
			}
		}
		// The game clock runs only while bit 2 is clear. After time expires, once no shot is in
		// flight and the ball is at or below 179778, the match ends if it is period 3 or later and
		// not tied; otherwise bit 8 ends the period.
		if (!ResourceManager.testBit(matchFlags, 2)) {
			if ((SeasonData.playTimer -= BattleScreen.getDeltaTime()) < 0) {
				SeasonData.playTimer = 0;
			}
			if (isGameOver()) {
				int scoreA = SeasonData.squads[0].score;
				int scoreB = SeasonData.squads[1].score;
				SeasonData.squads[0].setWinner(scoreA > scoreB);
				SeasonData.squads[1].setWinner(scoreB > scoreA);
				SeasonData.matchFlags = ResourceManager.setBit(SeasonData.matchFlags, 2, true);
				BattleScreen.showResultScreen();
			} else if (SeasonData.ballState != 0 
					&& SeasonData.ballPos.y <= 179778 
					&& SeasonData.playTimer <= 0) {
				SeasonData.matchFlags = ResourceManager.setBit(SeasonData.matchFlags, 8, true);
			}
		}
		// While a carrier holds the ball, he has 8000 time units from the start of possession to
		// come within 938842 of the basket (kind 1). Once he has, moving back beyond that distance
		// is kind 0.
		if (SeasonData.possessionSide != -1 && SeasonData.carrier != null && SeasonData.ballState == -1) {
			int basketDistance = SeasonData.carrier.getBasketDistance();
			if (!SeasonData.frontCourtReached) {
				if (basketDistance < 938842) {
					SeasonData.frontCourtReached = true;
				} else if (BattleScreen.getTime() - SeasonData.possessionStartTime >= 8000) {
					blowWhistle(1, SeasonData.carrier, null);
				}
			} else if (basketDistance > 938842) {
				blowWhistle(0, SeasonData.carrier, null);
			}
		}
		// The ball going out while lastCarrier is set calls kind 2 on the last player to touch it.
		// Clearing lastTouch keeps it from being called twice.
		if (SeasonData.lastCarrier != null && SeasonData.isOutOfBounds() && SeasonData.lastTouch != null) {
			blowWhistle(2, SeasonData.lastTouch, null);
			SeasonData.lastTouch = null;
		}
		// Bit 4 means free throws are awarded; slots are signed, slot + 1 for side 0 and negative
		// for side 1. Once the fouled player has left states 4, 6 and 17 and no shot is in flight,
		// he gets the ball, his side gets possession and both squads line up around him.
		if (ResourceManager.testBit(SeasonData.matchFlags, 4)) {
			Vehicle fouled;
			if (SeasonData.fouledSlot > 0) {
				fouled = SeasonData.squads[0].slots[SeasonData.fouledSlot - 1];
			} else {
				fouled = SeasonData.squads[1].slots[-SeasonData.fouledSlot - 1];
			}
			int state;
			if ((state = fouled.state) != 4 && state != 6 && state != 17 && SeasonData.ballState != 0) {
				Vehicle fouler;
				if (SeasonData.offenderSlot > 0) {
					fouler = SeasonData.squads[0].slots[SeasonData.offenderSlot - 1];
				} else {
					fouler = SeasonData.squads[1].slots[-SeasonData.offenderSlot - 1];
				}
				if (SeasonData.carrier != null) {
					takeBallFrom(SeasonData.carrier);
				}
				fouled.applyFlags(57341, false);
				fouled.takeBall(true);
				SeasonData.releaser = null;
				SeasonData.lastPasser = null;
				SeasonData.lastTouch = null;
				setPossession(fouled.side == 0 ? 0 : 1);
				SeasonData.squads[0].arrangeFormation(fouled);
				SeasonData.squads[1].arrangeFormation(fouled);
				SeasonData.matchFlags = ResourceManager.setBit(SeasonData.matchFlags, 4, false);
				SeasonData.matchFlags = ResourceManager.setBit(SeasonData.matchFlags, 9, true);
				BattleScreen.onFoul(fouler);
			}
		}
		// Bit 8 ends the period. Once no shot is in flight, the ball is made loose, nobody may
		// catch, both clocks stop and BattleScreen schedules the next period.
		if (ResourceManager.testBit(SeasonData.matchFlags, 8)) {
			BattleScreen.showCaption(11);
			if (SeasonData.ballState != 0) {
				Vehicle previous = SeasonData.carrier;
				SeasonData.matchFlags = ResourceManager.setBit(SeasonData.matchFlags, 8, false);
				if (previous != null) {
					makeBallLoose();
					previous.setState(0);
				}
				setCatchers(false, false, null, null);
				SeasonData.ballVel.clear();
				SeasonData.matchFlags = ResourceManager.setBit(SeasonData.matchFlags, 2, true);
				SeasonData.matchFlags = ResourceManager.setBit(SeasonData.matchFlags, 1, true);
				BattleScreen.scheduleNextPeriod();
			}
		}
		// A pass in flight means play is live, so bit 9 is cleared and substitutions wait.
		if (SeasonData.carrier == null && SeasonData.ballState == 1) {
			SeasonData.matchFlags = ResourceManager.setBit(SeasonData.matchFlags, 9, false);
		}
		// While play is stopped, queued substitutions are shown first; otherwise each slot where
		// the current (requested) and starting (fielded) lineups differ is applied.
		if (ResourceManager.testBit(SeasonData.matchFlags, 9)) {
			if (SeasonData.subCount > 0) {
				BattleScreen.showSubstitution();
				return;
			}
			boolean changed = false;
			if (SeasonData.subCount == 0) {
				for (int i = 0; i < 5; i++) {
					if (SeasonData.currentLineups[0][i] != SeasonData.startingLineups[0][i] 
							|| SeasonData.currentLineups[1][i] != SeasonData.startingLineups[1][i]) {
						changed = true;
						break;
					}
				}
			}
			if (changed) {
				short[] order = new short[5];
				for (int i = 0; i < 2; i++) {
					Squad squad = SeasonData.squads[i];
					short start = 0;
					short blocked = -1;
					// substitutions with a bench player are handled first
					for (short k = 0; k < 5; k++) {
						// Slots whose incoming player is not on the starting bench move to the
						// front of order, so those swaps among fielded players run first. blocked
						// is a starter canSubstitute refuses (the player awarded free throws), and
						// any change involving him is skipped.
						order[k] = k;
						if (SeasonData.startingLineups[i][k] != SeasonData.currentLineups[i][k]) {
							boolean add = true;
							if (!canSubstitute(SeasonData.startingLineups[i][k], i)) {
								blocked = SeasonData.startingLineups[i][k];
							}
							if (benchSlot(SeasonData.currentLineups[i][k], i, false) > -1) {
								add = false;
							}
							if (add) {
								order[start] ^= order[k];
								order[k] ^= order[start];
								order[start] ^= order[k];
								start++;
							}
						}
					}
					for (int j = 0; j < 5; j++) {
						short k = order[j];
						if (SeasonData.startingLineups[i][k] != SeasonData.currentLineups[i][k] 
								&& blocked != SeasonData.startingLineups[i][k] 
								&& blocked != SeasonData.currentLineups[i][k]) {
							short from = SeasonData.startingLineups[i][k];
							short to = SeasonData.currentLineups[i][k];
							short bench;
							// A bench player coming in is queued for display and swapped into the
							// starting lineup. A player already fielded trades starting-lineup
							// slots with the outgoing one instead.
							if ((bench = benchSlot(to, i, false)) >= 0) {
								SeasonData.subsIn[SeasonData.subCount] = to;
								SeasonData.subsOut[SeasonData.subCount] = from;
								SeasonData.subCount++;
								swapLineup(k, bench, i, false);
							} else {
								short target = lineupSlot(to, i, false);
								SeasonData.startingLineups[i][target] ^= SeasonData.startingLineups[i][k];
								SeasonData.startingLineups[i][k] ^= SeasonData.startingLineups[i][target];
								SeasonData.startingLineups[i][target] ^= SeasonData.startingLineups[i][k];
							}
							Vehicle outgoing = null;
							Vehicle incoming = null;
							// Vehicles are matched by tuning id. If the incoming player has no
							// vehicle, the outgoing vehicle is set up again with his tuning and
							// stat row; if both are on court, the two vehicles trade tuning and
							// stats but keep their slots.
							for (int m = 0; m < 5; m++) {
								if (squad.slots[m].tuning.id == from) {
									outgoing = squad.slots[m];
								} else if (squad.slots[m].tuning.id == to) {
									incoming = squad.slots[m];
								}
							}
							if (incoming == null) {
								int row = -1;
								for (int m = 0; m < squad.playerCount; m++) {
									if (squad.players[m].id == to) {
										row = m;
										break;
									}
								}
								outgoing.init(outgoing.slot, squad.players[row], squad.rows[row], squad.side, squad);
								continue;
							}
							int[] stats = incoming.getStats();
							Tuning tuning = incoming.tuning;
							int slot = incoming.slot;
							incoming.init(slot, outgoing.tuning, outgoing.getStats(), squad.side, squad);
							outgoing.init(outgoing.slot, tuning, stats, squad.side, squad);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Gives a side the ball and clears the timeout bit. The game clock starts when startClock is
	 * set or on a jump ball, and a jump ball also records in bit 7 whether side 0 won it. On a
	 * change of side the squads switch between offence (mode 0) and defence (mode 1). The shot
	 * clock runs unless free throws are pending, the scored bit clears and both sides may catch.
	 */
	public static void gainPossession(Vehicle vehicle, boolean startClock) {
		SeasonData.matchFlags = ResourceManager.setBit(SeasonData.matchFlags, 3, false);
		if (startClock || ResourceManager.testBit(SeasonData.matchFlags, 6)) {
			SeasonData.matchFlags = ResourceManager.setBit(SeasonData.matchFlags, 2, false);
		}
		if (ResourceManager.testBit(SeasonData.matchFlags, 6)) {
			SeasonData.matchFlags = ResourceManager.setBit(matchFlags, 6, false);
			SeasonData.matchFlags = ResourceManager.setBit(matchFlags, 7, vehicle.side == 0);
		}
		int side = vehicle.side;
		if (SeasonData.possessionSide == -1 || side != SeasonData.possessionSide) {
			Squad squad = squads[side];
			// Squad flag 0 marks the squad on offence; its play order resets only when it was not
			// already attacking.
			if (!ResourceManager.testBit(squad.flags, 0)) {
				for (int i = 0; i < 5; i++) {
					squad.order[i] = i;
				}
			}
			squad.flags = ResourceManager.setBit(squad.flags, 0, true);
			if (vehicle != null) {
				squad.formationZone = BattleScreen.lookupZone(vehicle.getPosition().x, vehicle.getPosition().z);
			}
			for (int i = 0; i < 5; i++) {
				squad.slots[i].setMode(0);
			}
			squad.resetFormation();
			Squad other = squads[1 - side];
			other.flags = ResourceManager.setBit(other.flags, 0, false);
			other.flags = ResourceManager.setBit(other.flags, 3, false);
			for (int i = 0; i < 5; i++) {
				other.slots[i].setMode(1);
			}
			setPossession(side);
		}
		if (fouledSlot == 0) {
			SeasonData.matchFlags = ResourceManager.setBit(SeasonData.matchFlags, 1, false);
		}
		SeasonData.matchFlags = ResourceManager.setBit(SeasonData.matchFlags, 5, false);
		setCatchers(true, true, null, null);
		BattleScreen.onCarrierChanged(vehicle);
	}
	
	/**
	 * Restarts play with an inbound by side: both clocks are held, the shot clock is reset, nobody
	 * has possession and play is stopped. Each squad's setUpInbound may return a vehicle. The ball
	 * is spotted for the first non-null one, and only those two may catch.
	 */
	private static void setUpInbound(int side) {
		Vehicle[] pair = new Vehicle[2];
		SeasonData.matchFlags = ResourceManager.setBit(SeasonData.matchFlags, 1, true);
		resetShotClock();
		setPossession(-1);
		SeasonData.matchFlags = ResourceManager.setBit(SeasonData.matchFlags, 9, true);
		for (int i = 0; i < 2; i++) {
			pair[i] = squads[i].setUpInbound(side == i);
		}
		spotBall(pair[0] != null ? pair[0] : pair[1]);
		setCatchers(false, false, pair[0], pair[1]);
		BattleScreen.onInbound(pair);
	}
	
	/**
	 * Counts a shot attempt and advances free throws. While free throws remain, each attempt
	 * counts one down; after the last one the fouled slot and whistle clear, both squads re-form
	 * around the shooter and the game clock restarts. Type 2 adds to fields 1 and 3, types 0, 7
	 * and 9 to field 1, and type 12 to field 5.
	 */
	public static void recordShotAttempt(Vehicle vehicle, int shotType) {
		if (fouledSlot != 0 && SeasonData.freeThrowsLeft > 0) {
			BattleScreen.scheduleNextFreeThrow();
			if (--SeasonData.freeThrowsLeft == 0) {
				Vehicle chosen;
				if (fouledSlot > 0) {
					chosen = squads[0].slots[fouledSlot - 1];
				} else {
					chosen = squads[1].slots[-fouledSlot - 1];
				}
				fouledSlot = 0;
				SeasonData.lastWhistle = -1;
				setCatchers(true, true, null, null);
				squads[0].resetFormation(chosen);
				squads[1].resetFormation(chosen);
				assignChasers();
				SeasonData.matchFlags = ResourceManager.setBit(SeasonData.matchFlags, 2, false);
				BattleScreen.endFreeThrows();
			}
		}
		if (shotType == 2) {
			vehicle.getStats()[3]++;
			vehicle.getStats()[1]++;
			return;
		}
		if (shotType != 0 && shotType != 7 && shotType != 9) {
			if (shotType == 12) {
				vehicle.getStats()[5]++;
			}
			return;
		}
		vehicle.getStats()[1]++;
	}
	
	/**
	 * Credits a made basket once: bit 5 blocks a second credit for the same shot. Free throws
	 * (type 12) do not set it, since several can score in a row. Types 0, 7 and 9 are worth 2,
	 * type 2 is worth 3, type 12 is worth 1, and other types add 0.
	 */
	private static void scoreBasket(Vehicle vehicle, int shotType) {
		if (ResourceManager.testBit(matchFlags, 5)) {
			return;
		}
		if (shotType != 12) {
			SeasonData.matchFlags = ResourceManager.setBit(SeasonData.matchFlags, 5, true);
		}
		int points = 0;
		if (shotType != 0 && shotType != 9 && shotType != 7) {
			if (shotType == 2) {
				points = 3;
				vehicle.getStats()[2]++;
				vehicle.getStats()[4]++;
			} else if (shotType == 12) {
				points = 1;
				vehicle.getStats()[6]++;
				BattleScreen.scheduleNextFreeThrow();
			}
		} else {
			points = 2;
			vehicle.getStats()[2]++;
		}
		// the passer gets an assist when the shot follows the pass quickly
		if (lastPasser != null && shotTime - passTime < 4500) {
			lastPasser.getStats()[9]++;
		}
		squads[vehicle.side].addScore(points);
		BattleScreen.onScore(vehicle, points, shotType);
		// The whistle clears except between free throws. A field goal made while free throws are
		// pending leaves just one.
		if (shotType != 12 || SeasonData.fouledSlot == 0) {
			SeasonData.lastWhistle = -1;
		}
		if (shotType != 12 && SeasonData.freeThrowsLeft > 0) {
			SeasonData.freeThrowsLeft = 1;
		}
	}
	
	/**
	 * Puts the ball with vehicle and passes it straight to slot 0 of his squad; the shot clock
	 * starts at once.
	 */
	public static void tipBall(Vehicle vehicle) {
		Squad squad = squads[vehicle.side];
		Vehicle receiver = squad.slots[0];
		setCatchers(true, true, null, null);
		giveBall(vehicle, false);
		receiver.steerTo(receiver.getPosition());
		beginPass(receiver);
		SeasonData.matchFlags = ResourceManager.setBit(SeasonData.matchFlags, 1, false);
	}
	
	/**
	 * Tosses the ball up at center with play live (bit 9 cleared).
	 */
	public static void resetPlay() {
		resetPlay(true);
		SeasonData.matchFlags = ResourceManager.setBit(SeasonData.matchFlags, 9, false);
	}
	
	/**
	 * Only the two slot 4 players may catch. The winner gets flag 1024 and the other 2048, and
	 * setCatchers takes them in side order.
	 */
	public static void resolveJumpBall(boolean userWins) {
		int side = BattleScreen.getUserSide();
		int other = SeasonData.otherSide(side);
		Vehicle userCenter = SeasonData.squads[side].slots[4];
		Vehicle otherCenter = SeasonData.squads[other].slots[4];
		if (side == 0) {
			SeasonData.setCatchers(false, false, userCenter, otherCenter);
		} else {
			SeasonData.setCatchers(false, false, otherCenter, userCenter);
		}
		if (userWins) {
			userCenter.applyFlags(1024, true);
			otherCenter.applyFlags(2048, true);
			return;
		}
		otherCenter.applyFlags(1024, true);
		userCenter.applyFlags(2048, true);
	}
	
	/**
	 * Only the side holding the ball with timeouts left may call one; this sets bit 3. Unless free
	 * throws are pending, play stops, both clocks hold, the restart spot is the ball's position
	 * and the calling side sets up to inbound.
	 */
	public static void callTimeout(int side) {
		boolean flag = side == 0;
		if (SeasonData.carrier != null 
				&& SeasonData.carrier.side == side) {
			if (SeasonData.squads[side].timeoutsLeft <= 0) {
				return;
			}
			SeasonData.timeoutSide = side;
			SeasonData.squads[0].callTimeout(flag);
			SeasonData.squads[1].callTimeout(!flag);
			if (!ResourceManager.testBit(SeasonData.matchFlags = ResourceManager.setBit(SeasonData.matchFlags, 3, true), 4)) {
				SeasonData.matchFlags = ResourceManager.setBit(SeasonData.matchFlags, 9, true);
				SeasonData.lastWhistle = -1;
				SeasonData.restartSpot.copyFrom(SeasonData.ballPos);
				SeasonData.matchFlags = ResourceManager.setBit(SeasonData.matchFlags, 2, true);
				SeasonData.matchFlags = ResourceManager.setBit(SeasonData.matchFlags, 1, true);
				SeasonData.matchFlags = ResourceManager.setBit(SeasonData.matchFlags, 5, false);
				SeasonData.possessionSide = -1;
				Vehicle v1 = squads[0].setUpInbound(flag);
				Vehicle v2 = squads[1].setUpInbound(!flag);
				spotBall(v1 != null ? v1 : v2);
				setCatchers(false, false, v1, v2);
				BattleScreen.onTimeout(v1, v2);
			}
		}
	}
	
	/**
	 * Applies only while the carrier is in state 4 or 6 and the defender in state 7. The chance in
	 * 16.16 is 0.01 + 0.04 * (1 - defenseRating / 100), about 1703 of 65536 at rating 60. It
	 * doubles when the defender is behind the carrier relative to the basket.
	 */
	public static boolean tryShootingFoul(Vehicle carrier, Vehicle defender) {
		int state;
		if ((state = carrier.state) != 4 && state != 6) {
			return false;
		}
		boolean result = false;
		Vector3 diff = ResourceManager.newVector();
		if (defender.state == 7) {
			diff.setDifference(carrier.getPosition(), defender.getPosition());
			int chance = ResourceManager.fixedMultiply(65536 - ResourceManager.fixedMultiply(ResourceManager.intToFixed(defender.tuning.defenseRating), 655), 2621) + 655;
			Vector3 dir = ResourceManager.newVectorAt(0, 0, 0);
			carrier.fillToBasket(dir);
			if (ResourceManager.dotProduct(diff, dir) > 0) {
				chance <<= 1;
			}
			ResourceManager.freeVector(dir);
			if (ResourceManager.nextRandom(65536) < chance) {
				blowWhistle(13, defender, carrier);
				result = true;
			}
		}
		ResourceManager.freeVector(diff);
		return result;
	}
	
	/**
	 * Calls kind on offender. It is ignored while free throws are awarded or pending and once the
	 * clock reaches 0. Most kinds give the ball to the other side with a 24000 shot clock, and
	 * stricter kinds need a higher value of game setting 2.
	 */
	private static void blowWhistle(int kind, Vehicle offender, Vehicle opponent) {
		if (ResourceManager.testBit(SeasonData.matchFlags, 4)) {
			return;
		}
		if (SeasonData.fouledSlot != 0) {
			return;
		}
		if (SeasonData.playTimer <= 0) {
			return;
		}
		int changePossession = 1;
		boolean restart = true;
		int newShotClock = 24000;
		SeasonData.fouledSlot = 0;
		SeasonData.offenderSlot = 0;
		// offenderSlot is 1 + slot for side 0, -1 - slot for side 1, and 0 for none.
		if (offender != null) {
			if (offender.side == 0) {
				SeasonData.offenderSlot = 1 + offender.slot;
			} else {
				SeasonData.offenderSlot = -1 - offender.slot;
			}
		}
		// Cases fall through. Kinds 0, 1 and 6 need setting 2 at least 2 and then pass the check
		// of kinds 3 and 5 (at least 1) before sharing the handling of 2 and 4. Kinds 11 and 12
		// fall into 9 and 10, which raise the shot clock to at least 14000, and all of these reach
		// 13.
		switch (kind) {
			case 0:
			case 1:
			case 6:
				if (GameCanvas.getSetting(2) < 2) {
					return;
				}
			case 3:
			case 5:
				if (GameCanvas.getSetting(2) < 1) {
					return;
				}
			case 2:
			case 4:
				if (offender != null) {
					changePossession = 1;
					// Out of bounds by the side that last had possession is a turnover. Otherwise
					// the ball stays with the last possessor, who keeps the running shot clock.
					if (kind == 2) {
						if (offender.side == SeasonData.lastPossessionSide) {
							offender.getStats()[12]++;
						} else {
							newShotClock = SeasonData.shotClock;
							changePossession = 0;
						}
					}
				} else {
					changePossession = 0;
				}
				break;
			// Comes from blockShot. The side of opponent is awarded 2 points for shot type 0 and 3
			// otherwise, and the ball changes sides.
			case 8: {
				if (GameCanvas.getSetting(2) < 1) {
					return;
				}
				int points = SeasonData.shotType == 0 ? 2 : 3;
				SeasonData.squads[opponent.side].addScore(points);
				BattleScreen.showCaptionAndRefresh(13);
				changePossession = 1;
				break;
			}
			case 11:
			case 12:
				if (GameCanvas.getSetting(2) < 2) {
					return;
				}
			case 9:
			case 10:
				newShotClock = Math.max(SeasonData.shotClock, 14000);
			case 13: {
				Squad squad = SeasonData.squads[offender.side];
				boolean countFoul = kind != 12;
				int fouls;
				int rosterIndex = 0;
				while (true) {
					if (rosterIndex >= squad.playerCount) {
						fouls = 0;
						break;
					}
					// Finds the offender's stat row by id and adds a foul to field 10. He is
					// replaced if he reaches 6 fouls, or if he is in foul trouble on the side
					// other than BattleScreen's selected player, provided setting 2 is at least 1
					// and he is in the current lineup.
					int[] row = squad.rows[rosterIndex];
					if (row[17] != offender.tuning.id) {
						rosterIndex++;
						continue;
					}
					row[10]++;
					// a player in foul trouble is replaced by the best fitting bench player
					if ((row[10] >= 6 || squad.side != BattleScreen.getSelected().side && Squad.isInFoulTrouble(row[10]))
							&& GameCanvas.getSetting(2) >= 1) {
						int bestIndex = -1;
						int bestScore = Integer.MIN_VALUE;
						int base = offender.slot;
						if (lineupSlot((short) offender.tuning.id, squad.side, true) >= 0) {
							for (int k = 0; k < squad.playerCount; k++) {
								if ((squad.rows[k][10] < 6 || GameCanvas.getSetting(2) < 1)
										&& lineupSlot((short) squad.players[k].id, squad.side, true) < 0
										&& isEligible(squad.players[k])) {
									// Replacement score: overall rating, plus 10 when 4 -
									// formationSlot equals the lineup slot, otherwise minus 15 per
									// position step away, and minus 20 in foul trouble. Candidates
									// must be eligible, out of the current lineup and under 6
									// fouls unless setting 2 is 0.
									int score = squad.players[k].overallRating;
									int distance = Math.abs(squad.players[k].position - base);
									if (4 - squad.players[k].formationSlot == base) {
										score += 10;
									} else {
										score -= distance * 15;
									}
									if (Squad.isInFoulTrouble(squad.rows[k][10])) {
										score -= 20;
									}
									if (score > bestScore) {
										bestIndex = k;
										bestScore = score;
									}
								}
							}
							swapLineup((short) base, 
									benchSlot((short) squad.players[bestIndex].id, squad.side, true), 
									squad.side, true);
						}
					}
					// Kind 12 does not count as a team foul.
					if (countFoul) {
						squad.teamFouls = fouls = squad.teamFouls + 1;
					} else {
						fouls = 0;
					}
					break;
				}
				int state = opponent.state;
				if (kind == 12) {
					offender.getStats()[12]++;
				}
				changePossession = 0;
				// Fouling a player not in state 4, 6 or 17 gives two free throws only once the
				// team has five fouls. Fouling one in those states gives three beyond the arc and
				// two inside, with no inbound, and is reported as kind 13.
				if (state != 4 && state != 6 && state != 17) {
					if (fouls >= 5) {
						SeasonData.freeThrowsLeft = 2;
						SeasonData.matchFlags = ResourceManager.setBit(SeasonData.matchFlags, 4, true);
						newShotClock = 24000;
					}
				} else {
					if (opponent.isBeyondArc()) {
						SeasonData.freeThrowsLeft = 3;
					} else {
						SeasonData.freeThrowsLeft = 2;
					}
					SeasonData.matchFlags = ResourceManager.setBit(SeasonData.matchFlags, 4, true);
					restart = false;
					kind = 13;
				}
				// The fouled player is stored with the same signed encoding, so tick can find him
				// and hand him the ball.
				if (ResourceManager.testBit(SeasonData.matchFlags, 4)) {
					if (opponent.side == 0) {
						SeasonData.fouledSlot = 1 + opponent.slot;
					} else {
						SeasonData.fouledSlot = -1 - opponent.slot;
					}
					SeasonData.setCatchers(false, false, null, null);
				}
				break;
			}
			default:
				break;
		}
		// The restart spot is the ball for out of bounds and the offender's position otherwise;
		// computeInboundSpot turns it into an inbound location.
		SeasonData.lastWhistle = kind;
		if (offender != null) {
			if (kind == 2) {
				SeasonData.restartSpot.copyFrom(SeasonData.ballPos);
			} else {
				SeasonData.restartSpot.copyFrom(offender.getPosition());
			}
		} else {
			SeasonData.restartSpot.clear();
		}
		SeasonData.matchFlags = ResourceManager.setBit(SeasonData.matchFlags, 2, true);
		SeasonData.matchFlags = ResourceManager.setBit(SeasonData.matchFlags, 1, true);
		resetShotClock();
		SeasonData.shotClock = newShotClock;
		// Without free throws, play restarts with an inbound by the side in possession, or by the
		// last possessor when nobody had the ball, switched to the other side when
		// changePossession is set.
		if (restart && !ResourceManager.testBit(SeasonData.matchFlags, 4)) {
			int sideValue = SeasonData.possessionSide == -1 ? SeasonData.lastPossessionSide : SeasonData.possessionSide;
			SeasonData.setUpInbound(changePossession != 0 ? SeasonData.otherSide(sideValue) : sideValue);
		}
		if (restart) {
			SeasonData.matchFlags = ResourceManager.setBit(SeasonData.matchFlags, 9, true);
		}
		BattleScreen.showInfoBox();
	}
	
	/**
	 * Picks the inbound spot, y always 65536. With no whistle after a timeout, it is the sideline
	 * nearest the stop, x limited to ±559311 and, in the last 120000 of period 3 or later, at
	 * least 359452 toward the attacked basket. With no whistle otherwise, it is the far end from
	 * the attacked basket at x ±1004378. After out of bounds it is the sideline within ±938842 or
	 * the baseline beyond. After other whistles it is the sideline, x limited to ±559311.
	 */
	public static void computeInboundSpot(Vehicle vehicle, Vector3 out) {
		if (SeasonData.lastWhistle == -1) {
			if (ResourceManager.testBit(SeasonData.matchFlags, 3)) {
				out.x = ResourceManager.clamp(SeasonData.restartSpot.x, -559311, 559311);
				if (SeasonData.playTimer <= 120000 && SeasonData.period >= 3) {
					int limitX = vehicle.attacksRight ? 359452 : -359452;
					if (vehicle.attacksRight) {
						if (limitX > out.x) {
							out.x = limitX;
						}
					} else if (limitX < out.x) {
						out.x = limitX;
					}
				}
				out.z = SeasonData.restartSpot.z >= 0 ? 564920 : -564920;
			} else {
				out.x = !vehicle.attacksRight ? 1004378 : -1004378;
				out.z = 0;
			}
		} else if (SeasonData.lastWhistle == 2) {
			if (Math.abs(SeasonData.restartSpot.x) < 938842) {
				out.x = ResourceManager.clamp(SeasonData.restartSpot.x, -938842, 938842);
				out.z = SeasonData.restartSpot.z >= 0 ? 564920 : -564920;
			} else {
				out.x = SeasonData.restartSpot.x >= 0 ? 1004378 : -1004378;
				out.z = ResourceManager.clamp(SeasonData.restartSpot.z, -499384, 499384);
			}
		} else {
			out.x = ResourceManager.clamp(SeasonData.restartSpot.x, -559311, 559311);
			out.z = SeasonData.restartSpot.z >= 0 ? 564920 : -564920;
		}
		out.y = 65536;
	}
	
	/**
	 * Swaps a lineup slot with a bench slot in the current or starting arrays. A change to the
	 * current arrays is refused, returning false, when either player is the one awarded free
	 * throws.
	 */
	public static boolean swapLineup(int lineupIndex, int benchIndex, int side, boolean current) {
		short[] lineup = current ? SeasonData.currentLineups[side] : SeasonData.startingLineups[side];
		short[] bench = current ? SeasonData.currentBenches[side] : SeasonData.benchLineups[side];
		if (current && (!canSubstitute(bench[benchIndex], side) || !canSubstitute(lineup[lineupIndex], side))) {
			return false;
		}
		short temp = lineup[lineupIndex];
		lineup[lineupIndex] = bench[benchIndex];
		bench[benchIndex] = temp;
		return true;
	}
	
	/**
	 * Returns the slot 0 to 4 holding playerId, or -1 if he is not in that lineup.
	 */
	public static short lineupSlot(short playerId, int side, boolean current) {
		short[] lineup = current ? SeasonData.currentLineups[side] : SeasonData.startingLineups[side];
		for (short k = 0; k < 5; k++) {
			if (lineup[k] == playerId) {
				return k;
			}
		}
		return -1;
	}
	
	/**
	 * The bench is searched up to the squad's player count less five.
	 */
	public static short benchSlot(short playerId, int side, boolean current) {
		short[] bench = current ? SeasonData.currentBenches[side] : SeasonData.benchLineups[side];
		for (short k = 0; k < SeasonData.squads[side].playerCount - 5; k++) {
			if (bench[k] == playerId) {
				return k;
			}
		}
		return -1;
	}
	
	/**
	 * Only the player currently awarded free throws is held in place; everyone else may be
	 * swapped.
	 */
	private static boolean canSubstitute(short playerId, int side) {
		if (SeasonData.fouledSlot != 0) {
			int index = SeasonData.fouledSlot > 0 ? 0 : 1;
			Vehicle vehicle = SeasonData.squads[index].slots[Math.abs(SeasonData.fouledSlot) - 1];
			if (index == side && vehicle.tuning.id == playerId) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Takes the last queued substitution: out[0] is the incoming id and out[1] the outgoing one.
	 */
	public static boolean popSubstitution(int[] out) {
		if (subCount <= 0) {
			return false;
		}
		out[0] = SeasonData.subsIn[SeasonData.subCount - 1];
		out[1] = SeasonData.subsOut[SeasonData.subCount - 1];
		SeasonData.subCount--;
		return true;
	}
	
	/**
	 * Returns the live current lineups, so edits by the caller are what tick applies on the next
	 * stoppage.
	 */
	public static short[][] getLineups() {
		return SeasonData.currentLineups;
	}
	
	public static short[][] getBenches() {
		return SeasonData.currentBenches;
	}
	
	public static int getClock() {
		return SeasonData.playTimer;
	}
	
	public static int getShotClock() {
		return SeasonData.shotClock;
	}

	/**
	 * Resets the shot clock to 24000; pendingTicks resets to 6 with it.
	 */
	private static void resetShotClock() {
		SeasonData.shotClock = 24000;
		SeasonData.pendingTicks = 6;
	}
	
	public static boolean isTimeoutPending() {
		return ResourceManager.testBit(SeasonData.matchFlags, 3);
	}
	
	public static int getTimeoutSide() {
		return SeasonData.timeoutSide;
	}
	
	/**
	 * The match ends when no time is left, it is period 3 or later (the fourth, counting from 0),
	 * the score is not tied, no shot is in flight and the ball is at or below 179778.
	 */
	public static boolean isGameOver() {
		if (SeasonData.playTimer <= 0 
				&& SeasonData.period >= 3
				&& SeasonData.squads[0].score != SeasonData.squads[1].score 
				&& SeasonData.ballState != 0
				&& SeasonData.ballPos.y <= 179778) {
			return true;
		}
		return false;
	}
	
	public static boolean isJumpBall() {
		return ResourceManager.testBit(SeasonData.matchFlags, 6);
	}
	
	public static int getPeriod() {
		return SeasonData.period;
	}
	
	public static int getPossessionSide() {
		return SeasonData.possessionSide;
	}

	/**
	 * -1 means nobody has possession; lastPossessionSide keeps the last real side for restarts.
	 * The backcourt timer and flag restart with every call.
	 */
	public static void setPossession(int side) {
		SeasonData.possessionSide = side;
		SeasonData.possessionStartTime = BattleScreen.getTime();
		SeasonData.frontCourtReached = false;
		if (side != -1) {
			SeasonData.lastPossessionSide = side;
		}
	}

	public static int getFreeThrowsLeft() {
		return SeasonData.freeThrowsLeft;
	}
	
	public static int getOffenderSlot() {
		return SeasonData.offenderSlot;
	}
	
	public static int getFouledSlot() {
		return SeasonData.fouledSlot;
	}
	
	public static int getLastWhistle() {
		return SeasonData.lastWhistle;
	}
	
	public static void startPlay() {
		SeasonData.matchFlags = ResourceManager.setBit(SeasonData.matchFlags, 9, false);
	}
	
	/**
	 * The field order has to match readMatchState exactly.
	 */
	public static void writeMatchState(DataOutputStream stream) throws IOException {
		stream.writeInt(SeasonData.matchFlags);
		stream.writeInt(SeasonData.playTimer);
		stream.writeInt(SeasonData.period);
		stream.writeInt(SeasonData.periodLength);
		stream.writeInt(SeasonData.possessionSide);
		stream.writeInt(SeasonData.shotClock);
		stream.writeInt(SeasonData.pendingTicks);
		stream.writeInt(SeasonData.timeoutSide);
		stream.writeInt(SeasonData.possessionStartTime);
		stream.writeBoolean(SeasonData.frontCourtReached);
		stream.writeInt(SeasonData.freeThrowsLeft);
		stream.writeInt(SeasonData.offenderSlot);
		stream.writeInt(SeasonData.fouledSlot);
		stream.writeInt(SeasonData.lastWhistle);
		SeasonData.restartSpot.writeTo(stream);
		for (short side = 0; side < 2; side++) {
			for (short k = 0; k < 5; k++) {
				stream.writeShort(SeasonData.startingLineups[side][k]);
				stream.writeShort(SeasonData.currentLineups[side][k]);
			}
			for (short k = 0; k < 11; k++) {
				stream.writeShort(SeasonData.benchLineups[side][k]);
				stream.writeShort(SeasonData.currentBenches[side][k]);
			}
		}
	}
	
	/**
	 * Always returns 0. Squads and vehicles are not part of this state and have to be restored
	 * separately.
	 */
	public static int readMatchState(DataInputStream stream) throws IOException {
		SeasonData.matchFlags = stream.readInt();
		SeasonData.playTimer = stream.readInt();
		SeasonData.period = stream.readInt();
		SeasonData.periodLength = stream.readInt();
		SeasonData.possessionSide = stream.readInt();
		SeasonData.shotClock = stream.readInt();
		SeasonData.pendingTicks = stream.readInt();
		SeasonData.timeoutSide = stream.readInt();
		SeasonData.possessionStartTime = stream.readInt();
		SeasonData.frontCourtReached = stream.readBoolean();
		SeasonData.freeThrowsLeft = stream.readInt();
		SeasonData.offenderSlot = stream.readInt();
		SeasonData.fouledSlot = stream.readInt();
		SeasonData.lastWhistle = stream.readInt();
		SeasonData.restartSpot.readFrom(stream);
		for (short side = 0; side < 2; side++) {
			for (short k = 0; k < 5; k++) {
				SeasonData.startingLineups[side][k] = stream.readShort();
				SeasonData.currentLineups[side][k] = stream.readShort();
			}
			for (short k = 0; k < 11; k++) {
				SeasonData.benchLineups[side][k] = stream.readShort();
				SeasonData.currentBenches[side][k] = stream.readShort();
			}
		}
		return 0;
	}
	
	/**
	 * True while the holder got the ball through a counted catch, that is, giveBall with counted
	 * set.
	 */
	public static boolean needsSwitch() {
		return SeasonData.countedCatch;
	}
	
	/**
	 * The ball is out beyond x ±938842 or z ±499384, but only while it is not moving back toward
	 * the court: at x 950000 with negative x velocity it is not out.
	 */
	private static boolean isOutOfBounds() {
		if (SeasonData.ballVel.x <= 0 && SeasonData.ballPos.x < -938842
				|| SeasonData.ballVel.x >= 0 && SeasonData.ballPos.x > 938842
				|| SeasonData.ballVel.z <= 0 && SeasonData.ballPos.z < -499384
				|| SeasonData.ballVel.z >= 0 && SeasonData.ballPos.z > 499384) {
			return true;
		}
		return false;
	}
	
	/**
	 * With a holder, this returns the holder's basketDirection vector rather than a ball velocity.
	 */
	public static Vector3 getBallVelocity() {
		if (SeasonData.carrier == null) {
			return SeasonData.ballVel;
		}
		return SeasonData.carrier.basketDirection;
	}
	
	public static Vehicle getBallOwner() {
		return SeasonData.carrier;
	}
	
	public static Vehicle getBallTarget() {
		return SeasonData.passTarget;
	}
	
	public static Vehicle getLastCarrier() {
		return SeasonData.lastCarrier;
	}
	
	public static Vector3 getBallPosition() {
		return SeasonData.ballPos;
	}
	
	public static int getBallState() {
		return SeasonData.ballState;
	}
	
	/**
	 * Time elapsed since the last catch, in BattleScreen.getTime() units.
	 */
	public static int getHoldTime() {
		return BattleScreen.getTime() - SeasonData.catchTime;
	}

	/**
	 * Per side, true lets any player catch; false leaves only the designated vehicle, or nobody
	 * when it is null.
	 */
	private static void setCatchers(boolean side0Allowed, boolean side1Allowed, Vehicle side0Catcher, Vehicle side1Catcher) {
		SeasonData.catchAllowed[0] = side0Allowed;
		SeasonData.catchAllowed[1] = side1Allowed;
		SeasonData.designatedCatchers[0] = side0Catcher;
		SeasonData.designatedCatchers[1] = side1Catcher;
	}

	public static void markCatchTime() {
		SeasonData.catchTime = BattleScreen.getTime();
	}
	
	/**
	 * Advances the ball one frame. A ball marked held with no holder is made loose first, and when
	 * transitionTimer runs out the pending catch rules take effect. A held ball follows its
	 * carrier. A free ball is stepped in slices of at most 4096, so 10000 runs as 4096, 4096 and
	 * 1808, which keeps collision checks from being skipped.
	 */
	public static void updateBall() {
		int time = BattleScreen.getTime();
		int frameDelta = BattleScreen.getStepFactor();
		if (SeasonData.ballState == -1 && SeasonData.carrier == null) {
			makeBallLoose();
		}
		int stateBefore = SeasonData.ballState;
		if (SeasonData.transitionTimer > 0 
				&& (SeasonData.transitionTimer -= frameDelta * 1000 >> 16) <= 0) {
			setCatchers(pendingCatchAllowed[0], pendingCatchAllowed[1], pendingCatchers[0], pendingCatchers[1]);
			assignChasers();
		}
		if (SeasonData.carrier != null) {
			SeasonData.carrier.update(SeasonData.ballPos);
		} else {
			// advance in steps of at most 4096
			for (; frameDelta > 4096; frameDelta -= 4096) {
				stepBall(time, 4096);
			}
			if (frameDelta > 0) {
				stepBall(time, frameDelta);
			}
			if (carrier != null) {
				SeasonData.carrier.update(SeasonData.ballPos);
			}
		}
		// Leaving the shot state unlocks input.
		if (stateBefore == 0 && stateBefore != SeasonData.ballState) {
			BattleScreen.unlockInput(false);
		}
	}

	/**
	 * Moves a ball nobody holds by one slice and applies its rules. Shots and passes ride an arc,
	 * while other states fall under gravity; floor, rim, out-of-bounds and arrival or pick-up
	 * checks follow. Every exit releases the vector slot taken at the start.
	 */
	private static void stepBall(int time, int step) {
		if (SeasonData.ballState == -1) {
			return;
		}
		Vector3 delta;
		(delta = ResourceManager.newVectorSlot()).setDifference(SeasonData.ballPos, SeasonData.aimPoint);
		// Distance to the aim point before the move; arrival later compares it with the distance
		// after the next slice.
		int lengthA = ResourceManager.fixedRoot(delta.lengthSquared());
		SeasonData.ballPos.addScaled(SeasonData.ballVel, step);
		delta.setDifference(SeasonData.ballPos, SeasonData.aimPoint);
		int lengthB = ResourceManager.fixedRoot(delta.lengthSquared());
		if (SeasonData.ballState != 1 && SeasonData.ballState != 0) {
			SeasonData.ballVel.y += ResourceManager.fixedMultiply(-481689, step);
		} else {
			// Height is the aim height plus arcHeight times the sine of a constant times distance
			// over arcLength, so it rises and falls between release and aim. arcLength 0 flattens
			// it.
			SeasonData.ballPos.y = 
					SeasonData.aimPoint.y 
					+ (SeasonData.arcLength == 0 
						? 0 
						: ResourceManager.fixedMultiply(
							ResourceManager.fixedSin(ResourceManager.fixedMultiply(205887, ResourceManager.fixedDivide(lengthB, SeasonData.arcLength)))
								, SeasonData.arcHeight)
						);
		}
		// For 500 time units after being knocked loose, the ball only moves: no floor, rim,
		// out-of-bounds or catching checks apply.
		if (SeasonData.ballState == 3 && time - SeasonData.looseTime < 500) {
			ResourceManager.releaseVectors(1);
			return;
		}
		// When the ball reaches the floor after a score, the other side inbounds unless free
		// throws remain. With no vertical speed the ball rests at 7990; otherwise it bounces with
		// restitution 48496 of 65536.
		if (SeasonData.ballPos.y <= 7990) {
			if (SeasonData.scorer != null 
					&& SeasonData.freeThrowsLeft <= 0) {
				SeasonData.setUpInbound(1 - SeasonData.scorer.side);
				SeasonData.scorer = null;
			}
			if (SeasonData.ballVel.y == 0) {
				SeasonData.ballPos.y = 7990;
			} else {
				SeasonData.bounce(SeasonData.ballVel, ResourceManager.newVectorSlotAt(0, 65536, 0), 48496);
				ResourceManager.releaseVectors(1);
			}
		} else if (SeasonData.ballPos.y > 179778 
				&& SeasonData.ballPos.y < 259679
				&& SeasonData.ballPos.z < 119852 
				&& SeasonData.ballPos.z > -119852
				&& (SeasonData.ballPos.x > 833867 || SeasonData.ballPos.x < -833867)) {
			// bounce off the rim
			SeasonData.ballPos.x += SeasonData.ballPos.x > 0 ? -512 : 512;
			// A shot that will score passes the rim untouched. A miss bounces off it in x, has its
			// speed cut to 46341 of 65536 and becomes a rim rebound that chasers go after. Either
			// way the shot clock resets.
			if (!SeasonData.shotWillScore) {
				bounce(
						SeasonData.ballVel,
						ResourceManager.newVectorSlotAt(
								SeasonData.ballPos.x > 0 ? -65536 : 65536,
										0,
										0
								),
						32768
						);
				SeasonData.ballVel.scale(46341);
				SeasonData.ballState = 4;
				assignChasers();
				ResourceManager.releaseVectors(1);
			}
			resetShotClock();
		}
		// Out of bounds is checked here only while nobody has possession or a pass is in flight;
		// tick handles the rest.
		if (SeasonData.lastTouch != null 
				&& isOutOfBounds() 
				&& (SeasonData.possessionSide == -1 || SeasonData.ballState == 1)) {
			SeasonData.blowWhistle(2, SeasonData.lastTouch, null);
			SeasonData.lastTouch = null;
		}
		if (SeasonData.carrier == null) {
			switch (SeasonData.ballState) {
				case 0:
				case 1:
					delta.copyFrom(SeasonData.ballPos);
					delta.addScaled(SeasonData.ballVel, step);
					delta.setDifference(delta, SeasonData.aimPoint);
					// A shot or pass arrives when the next slice would take it farther from the
					// aim point than it was before this one.
					if (lengthA < ResourceManager.fixedRoot(delta.lengthSquared())) {
						switch (SeasonData.ballState) {
							case 0:
								if (SeasonData.shotWillScore) {
									SeasonData.scoreBasket(SeasonData.lastCarrier, SeasonData.shotType);
									// A scoring shot is credited, then dropped from just under the
									// rim with downward speed 131072. The ball waits to land
									// before the other side inbounds.
									SeasonData.ballPos.set(SeasonData.lastCarrier.attacksRight ? 833867 : -833867, 199753, 0);
									SeasonData.ballPos.y -= 7990;
									SeasonData.ballVel.set(0, -131072, 0);
									SeasonData.shotWillScore = false;
									SeasonData.awaitInbound(SeasonData.lastCarrier);
								}
								break;
							case 1: {
								// A pass caught by a player of the other side counts as a turnover
								// for the passer and a steal for the catcher.
								if (SeasonData.passTarget.side != SeasonData.lastCarrier.side) {
									SeasonData.lastPasser.getStats()[12]++;
									SeasonData.passTarget.getStats()[11]++;
									BattleScreen.showCaption(5);
								}
								SeasonData.passTarget.takeBall(false);
								break;
							}
							default:
								break;
						}
					}
					break;
				case 2:
				case 4:
					// On a free or rebounding ball, any player of a side allowed to catch takes it
					// once near enough by his radius and height 7990, except the player who just
					// released it. For a side not allowed to catch, only its designated catcher
					// can take it.
					for (int i = 0; i < 2; i++) {
						if (SeasonData.catchAllowed[i]) {
							for (int j = 0; j < 5; j++) {
								Vehicle candidate;
								if ((candidate = BattleScreen.getTeam(i).slots[j]) != SeasonData.releaser
										&& candidate.isNear(SeasonData.ballPos, candidate.tuning.radius, 7990)) {
									SeasonData.releaser = null;
									candidate.takeBall(false);
								}
							}
						} else if (SeasonData.designatedCatchers[i] != null 
								&& SeasonData.designatedCatchers[i] != SeasonData.releaser
								&& SeasonData.designatedCatchers[i].isNear(SeasonData.ballPos, SeasonData.designatedCatchers[i].tuning.radius, 7990)) {
							SeasonData.releaser = null;
							SeasonData.designatedCatchers[i].takeBall(false);
						}
					}
					break;
				default:
					break;
			}
		}
		ResourceManager.releaseVectors(1);
	}
	
	/**
	 * Reflects velocity against normal: v += -(1 + e) * (v . n) * n, with e as a 16.16 fraction.
	 * Hitting the floor at -1.0 with e = 48496 leaves +48496 upward, about 0.74 of the speed.
	 */
	private static void bounce(Vector3 velocity, Vector3 normal, int restitution) {
		int dot = ResourceManager.dotProduct(velocity, normal);
		int limit = restitution + 65536;
		Vector3 tmp = ResourceManager.newVector();
		int scaled = ResourceManager.fixedMultiply(-limit, dot);
		tmp.copyFrom(normal);
		tmp.scale(scaled);
		velocity.add(tmp);
		ResourceManager.freeVector(tmp);
	}
	
	/**
	 * Places a dead ball at rest at vehicle's inbound spot, free to catch. Who last touched or
	 * released it is cleared, so no earlier touch is credited.
	 */
	private static void spotBall(Vehicle vehicle) {
		makeBallLoose();
		SeasonData.ballState = 2;
		SeasonData.releaser = null;
		SeasonData.lastPasser = null;
		SeasonData.lastTouch = null;
		SeasonData.computeInboundSpot(vehicle, SeasonData.ballPos);
		SeasonData.ballVel.set(0, 0, 0);
	}
	
	/**
	 * Takes the ball from any holder and places it at center: either tossed up from height 32768
	 * with upward speed 425983, or resting on the floor.
	 */
	private static void resetPlay(boolean tossUp) {
		if (carrier != null) {
			takeBallFrom(carrier);
		}
		SeasonData.ballState = 2;
		SeasonData.releaser = null;
		SeasonData.lastPasser = null;
		SeasonData.lastTouch = null;
		if (tossUp) {
			SeasonData.ballPos.set(0, 32768, 0);
			SeasonData.ballVel.set(0, 425983, 0);
			return;
		}
		SeasonData.ballPos.set(0, 7990, 0);
		SeasonData.ballVel.clear();
	}
	
	/**
	 * Hands the ball to vehicle unless someone already holds it. The shot clock resets when the
	 * last carrier was on the other side, and a counted catch also gives his side possession.
	 * carrier is set again after gainPossession so the holder stays this vehicle.
	 */
	public static void giveBall(Vehicle vehicle, boolean counted) {
		if (SeasonData.carrier != null) {
			return;
		}
		if (SeasonData.lastCarrier != null && SeasonData.lastCarrier.side != vehicle.side) {
			resetShotClock();
		}
		SeasonData.carrier = vehicle;
		SeasonData.lastTouch = vehicle;
		vehicle.resume();
		SeasonData.carrier.update(SeasonData.ballPos);
		SeasonData.countedCatch = counted;
		SeasonData.catchTime = BattleScreen.getTime();
		if (counted) {
			gainPossession(vehicle, false);
		}
		SeasonData.passTarget = null;
		SeasonData.lastCarrier = null;
		SeasonData.carrier = vehicle;
		SeasonData.ballState = -1;
	}
	
	/**
	 * Does nothing unless vehicle holds the ball; afterwards the ball is free in state 2.
	 */
	private static void takeBallFrom(Vehicle vehicle) {
		if (SeasonData.carrier != vehicle) {
			return;
		}
		SeasonData.carrier.resume();
		SeasonData.carrier = null;
		SeasonData.countedCatch = false;
		SeasonData.releaser = null;
		SeasonData.ballState = 2;
	}
	
	/**
	 * Attempts a steal, only against a held ball whose carrier is not in state 4 or 6 and is the
	 * defender's opponent, while the defender's side may catch. The attempt proceeds with 10 +
	 * (steal - ball handling) / 10 percent, so 80 against 60 gives 12. Below steal 90, a roll can
	 * turn it into a foul (about 11 percent at 80), which the defender avoids with probability
	 * defenseRating / 200, the steal still failing.
	 */
	public static boolean trySteal(Vehicle carrier, Vehicle defender) {
		if (SeasonData.carrier == null) {
			return false;
		}
		switch (carrier.state) {
			case 4:
			case 6:
				return false;
			default: {
				int side = defender.side;
				if (side == carrier.side) {
					return false;
				}
				if (!SeasonData.catchAllowed[side]) {
					return false;
				}
				int threshold = 10 + (defender.tuning.stealRating - carrier.tuning.ballHandlingRating) / 10;
				if (ResourceManager.nextRandom(100) > threshold) {
					return false;
				}
				boolean foul = false;
				boolean success = true;
				if (defender.tuning.stealRating < 90) {
					int roll = ResourceManager.nextRandom(6554);
					if (roll > ResourceManager.fixedDivide(defender.tuning.stealRating, 900)) {
						foul = true;
						success = false;
					}
				}
				if (foul && ResourceManager.nextRandom(200) < defender.tuning.defenseRating) {
					foul = false;
					success = false;
				}
				if (foul) {
					SeasonData.blowWhistle(10, defender, carrier);
				} else if (success) {
					defender.getStats()[11]++;
					carrier.getStats()[12]++;
				}
				if (!success) {
					return false;
				}
				SeasonData.takeBallFrom(carrier);
				SeasonData.lastCarrier = carrier;
				defender.takeBall(false);
				BattleScreen.showCaption(5);
				return true;
			}
		}
	}
	
	/**
	 * Frees the ball where it is: the holder is remembered as last carrier and last toucher, the
	 * ball stops, takes state 3 with the current time, and the nearest player of each side goes
	 * after it.
	 */
	private static void makeBallLoose() {
		SeasonData.lastCarrier = SeasonData.carrier;
		SeasonData.lastTouch = SeasonData.carrier;
		SeasonData.releaser = null;
		if (SeasonData.carrier != null) {
			SeasonData.takeBallFrom(SeasonData.carrier);
		}
		SeasonData.ballState = 3;
		SeasonData.looseTime = BattleScreen.getTime();
		SeasonData.ballVel.set(0, 0, 0);
		SeasonData.assignChasers();
	}
	
	/**
	 * Starts a pass to target. The passer is remembered for the assist window and for
	 * out-of-bounds calls. The aim point is the target at the current ball height, and the ball
	 * moves horizontally at 655360 while stepBall adds the arc.
	 */
	public static void beginPass(Vehicle target) {
		Vehicle previous = SeasonData.carrier;
		SeasonData.passTarget = target;
		SeasonData.takeBallFrom(SeasonData.carrier);
		SeasonData.setCatchers(true, true, null, null);
		SeasonData.releaser = previous;
		SeasonData.lastPasser = previous;
		SeasonData.passTime = BattleScreen.getTime();
		SeasonData.lastCarrier = previous;
		SeasonData.lastTouch = previous;
		Vector3 tmp = ResourceManager.newVectorSlot();
		SeasonData.aimPoint.copyFrom(target.getPosition());
		SeasonData.aimPoint.y += SeasonData.ballPos.y;
		SeasonData.computeVelocity(SeasonData.ballPos, SeasonData.aimPoint, SeasonData.ballVel, tmp, 131072, 655360);
		SeasonData.arcLength = Math.max(tmp.x, 1);
		SeasonData.arcHeight = tmp.y;
		ResourceManager.releaseVectors(1);
		SeasonData.ballState = 1;
	}
	
	/**
	 * Releases a shot of shotType from the carrier. b is the make chance out of 65536, except that
	 * a free throw (type 12) scores only when b and c are both under 16384 in magnitude. A miss
	 * aims 9216 to 17407 away from the rim in a random direction. The release point shifts by turn
	 * state or facing, and the arc is twice as high as a pass's.
	 */
	public static void shoot(int a, int b, int c, int shotType) {
		SeasonData.shotWillScore = false;
		SeasonData.lastCarrier = SeasonData.carrier;
		Vector3 target = ResourceManager.newVectorSlot();
		target.x = SeasonData.carrier.attacksRight ? 833867 : -833867;
		target.y = 199753;
		target.z = 0;
		if (shotType == 12) {
			if (Math.abs(c) < 16384 && Math.abs(b) < 16384) {
				SeasonData.shotWillScore = true;
			}
		} else if (ResourceManager.nextRandom(65536) > 65536 - b) {
			SeasonData.shotWillScore = true;
		} else {
			// missed shot: scatter the target point
			int spread = ResourceManager.nextRandom(8192) + 9216;
			int angle = ResourceManager.nextRandom(411775);
			int dx = ResourceManager.fixedMultiply(ResourceManager.fixedSin(angle), spread);
			int dz = ResourceManager.fixedMultiply(ResourceManager.fixedCos(angle), spread);
			target.x += dx;
			target.z += dz;
		}
		SeasonData.recordShotAttempt(SeasonData.carrier, shotType);
		Vehicle shooter = SeasonData.carrier;
		SeasonData.shotTime = BattleScreen.getTime();
		SeasonData.shotType = shotType;
		SeasonData.takeBallFrom(shooter);
		Vector3 pos = shooter.getPosition();
		SeasonData.ballPos.set(pos.x, shooter.elevation + heightOffset, pos.z);
		switch (shooter.turnState) {
			case 1:
				SeasonData.ballPos.x += forwardImpulse;
				break;
			case 2:
				SeasonData.ballPos.x -= forwardImpulse;
				break;
			default:
				if (shooter.facing.x > 0) {
					SeasonData.ballPos.x += sideImpulse;
					break;
				}
				SeasonData.ballPos.x -= sideImpulse;
				break;
		}
		SeasonData.releaser = shooter;
		SeasonData.lastTouch = shooter;
		Vector3 tmp = ResourceManager.newVectorSlot();
		SeasonData.aimPoint.copyFrom(target);
		SeasonData.computeVelocity(SeasonData.ballPos, SeasonData.aimPoint, SeasonData.ballVel, tmp, 131072, 655360);
		SeasonData.arcLength = Math.max(tmp.x, 1);
		SeasonData.arcHeight = tmp.y << 1;
		ResourceManager.releaseVectors(1);
		SeasonData.ballState = 0;
		SeasonData.aimPoint.copyFrom(target);
		ResourceManager.releaseVectors(1);
	}

	/**
	 * After a score nobody may catch, and the scorer is kept so stepBall can start the other
	 * side's inbound when the ball lands.
	 */
	private static void awaitInbound(Vehicle vehicle) {
		SeasonData.setCatchers(false, false, null, null);
		SeasonData.scorer = vehicle;
		SeasonData.ballState = 2;
	}

	/**
	 * A dunk scores at once as type 7: the attempt is counted, the ball is placed just under the
	 * rim and falling, and the inbound waits as for a made shot.
	 */
	public static void dunk() {
		Vehicle dunker = SeasonData.carrier;
		dunker.getStats()[1]++;
		SeasonData.shotTime = BattleScreen.getTime();
		SeasonData.shotType = 7;
		SeasonData.takeBallFrom(dunker);
		SeasonData.releaser = dunker;
		SeasonData.ballPos.set(dunker.attacksRight ? 833867 : -833867, 199753, 0);
		SeasonData.ballPos.y -= 7990;
		SeasonData.ballState = 0;
		SeasonData.scoreBasket(dunker, 7);
		SeasonData.ballVel.set(0, -131072, 0);
		SeasonData.awaitInbound(dunker);
	}

	// Sends the player nearest to the ball on each side after it.
	private static void assignChasers() {
		// Finds each side's nearest player by squared distance. An attacker (mode 0) is sent to
		// the ball's spot; a defender (mode 1) is sent only if his side may catch or he is its
		// designated catcher.
		Vector3 tmp = ResourceManager.newVector();
		Vehicle best = null;
		for (int i = 0; i < 2; i++) {
			int bestDist = 1073741824;
			for (int j = 0; j < 5; j++) {
				Vehicle candidate = BattleScreen.getTeam(i).slots[j];
				tmp.setDifference(candidate.getPosition(), SeasonData.ballPos);
				int dist;
				if ((dist = tmp.lengthSquared()) < bestDist) {
					bestDist = dist;
					best = candidate;
				}
			}
			Vector3 ball = SeasonData.ballPos;
			if (best.mode == 0) {
				best.setAiState(5);
				best.setTargetPoint(ball.x, ball.z);
			} else if (best.mode == 1) {
				int side = best.side;
				if (catchAllowed[side] || best == SeasonData.designatedCatchers[side]) {
					best.setDefenseState(4);
					best.setTargetPoint(ball.x, ball.z);
				}
			}
		}
		ResourceManager.freeVector(tmp);
	}

	/**
	 * Handles blocker deflecting the ball. Against a shot or rim rebound that is already falling
	 * above 191763, kind 8 is called on the blocker; otherwise he is credited a block. The ball
	 * becomes free, the shot can no longer score, and the ball flies along direction scaled by
	 * 56756 and then by 4, with the vertical part set to -0.5 before the second scaling.
	 */
	public static void blockShot(Vehicle blocker, Vector3 direction) {
		Vehicle previous = SeasonData.lastTouch;
		if (SeasonData.ballState == 0 
				|| SeasonData.ballState == 4) {
			if (SeasonData.getBallVelocity().y < 0 
					&& SeasonData.ballPos.y >= 191763) {
				SeasonData.blowWhistle(8, blocker, previous);
			} else {
				blocker.getStats()[13]++;
			}
		}
		if (SeasonData.carrier != null) {
			SeasonData.takeBallFrom(SeasonData.carrier);
		}
		Vector3 deflection = ResourceManager.newVectorAt(direction.x, direction.y, direction.z);
		SeasonData.releaser = null;
		SeasonData.ballState = 2;
		SeasonData.shotWillScore = false;
		deflection.scale(56756);
		deflection.y = -32768;
		deflection.scale(262144);
		SeasonData.ballVel.copyFrom(deflection);
		ResourceManager.freeVector(deflection);
		SeasonData.lastTouch = blocker;
		SeasonData.ballState = 2;
		SeasonData.assignChasers();
		BattleScreen.showCaption(4);
	}
	
	/**
	 * Sets velocity to a horizontal vector of length speed toward to; the vertical part is dropped
	 * after scaling. out.x is the straight-line distance, and out.y is an arc height of distance *
	 * heightFactor * 2560 / 65536², about 0.078 of the distance when heightFactor is 131072.
	 */
	private static void computeVelocity(Vector3 from, Vector3 to, Vector3 velocity, Vector3 out, int heightFactor, int speed) {
		velocity.setDifference(to, from);
		out.x = ResourceManager.fixedRoot(velocity.lengthSquared());
		out.y = ResourceManager.fixedMultiply(ResourceManager.fixedMultiply(out.x, heightFactor), 2560);
		velocity.normalize();
		velocity.scale(speed);
		velocity.y = 0;
	}
	
	/**
	 * Reads what writeBallState writes, in the same order; the two leading ints are skipped
	 * without being checked.
	 */
	public static void readBallState(DataInputStream stream) throws IOException {
		stream.readInt();
		stream.readInt();
		SeasonData.carrier = BattleScreen.readVehicle(stream);
		SeasonData.releaser = BattleScreen.readVehicle(stream);
		SeasonData.designatedCatchers[0] = BattleScreen.readVehicle(stream);
		SeasonData.designatedCatchers[1] = BattleScreen.readVehicle(stream);
		SeasonData.pendingCatchers[0] = BattleScreen.readVehicle(stream);
		SeasonData.pendingCatchers[1] = BattleScreen.readVehicle(stream);
		SeasonData.lastTouch = BattleScreen.readVehicle(stream);
		SeasonData.lastPasser = BattleScreen.readVehicle(stream);
		SeasonData.lastCarrier = BattleScreen.readVehicle(stream);
		SeasonData.passTarget = BattleScreen.readVehicle(stream);
		SeasonData.ballPos.readFrom(stream);
		SeasonData.ballVel.readFrom(stream);
		SeasonData.aimPoint.readFrom(stream);
		SeasonData.ballState = stream.readInt();
		SeasonData.passTime = stream.readInt();
		SeasonData.shotTime = stream.readInt();
		SeasonData.catchTime = stream.readInt();
		SeasonData.looseTime = stream.readInt();
		SeasonData.shotType = stream.readInt();
		SeasonData.transitionTimer = stream.readInt();
		SeasonData.catchAllowed[0] = stream.readBoolean();
		SeasonData.catchAllowed[1] = stream.readBoolean();
		SeasonData.pendingCatchAllowed[0] = stream.readBoolean();
		SeasonData.pendingCatchAllowed[1] = stream.readBoolean();
		SeasonData.countedCatch = stream.readBoolean();
		SeasonData.shotWillScore = stream.readBoolean();
	}
	
	/**
	 * The order has to match readBallState, and vehicles go through BattleScreen so they can be
	 * resolved back when read.
	 */
	public static void writeBallState(DataOutputStream stream) throws IOException {
		stream.writeInt(-290844108);
		stream.writeInt(12);
		BattleScreen.writeVehicle(SeasonData.carrier, stream);
		BattleScreen.writeVehicle(SeasonData.releaser, stream);
		BattleScreen.writeVehicle(SeasonData.designatedCatchers[0], stream);
		BattleScreen.writeVehicle(SeasonData.designatedCatchers[1], stream);
		BattleScreen.writeVehicle(SeasonData.pendingCatchers[0], stream);
		BattleScreen.writeVehicle(SeasonData.pendingCatchers[1], stream);
		BattleScreen.writeVehicle(SeasonData.lastTouch, stream);
		BattleScreen.writeVehicle(SeasonData.lastPasser, stream);
		BattleScreen.writeVehicle(SeasonData.lastCarrier, stream);
		BattleScreen.writeVehicle(SeasonData.passTarget, stream);
		SeasonData.ballPos.writeTo(stream);
		SeasonData.ballVel.writeTo(stream);
		SeasonData.aimPoint.writeTo(stream);
		stream.writeInt(SeasonData.ballState);
		stream.writeInt(SeasonData.passTime);
		stream.writeInt(SeasonData.shotTime);
		stream.writeInt(SeasonData.catchTime);
		stream.writeInt(SeasonData.looseTime);
		stream.writeInt(SeasonData.shotType);
		stream.writeInt(SeasonData.transitionTimer);
		stream.writeBoolean(SeasonData.catchAllowed[0]);
		stream.writeBoolean(SeasonData.catchAllowed[1]);
		stream.writeBoolean(SeasonData.pendingCatchAllowed[0]);
		stream.writeBoolean(SeasonData.pendingCatchAllowed[1]);
		stream.writeBoolean(SeasonData.countedCatch);
		stream.writeBoolean(SeasonData.shotWillScore);
	}
	
	/**
	 * Leaves out untouched when no group holds key; index picks one of the group's five spots.
	 */
	public static void getFormationPoint(int index, int key, Vector3 out) {
		if (selectGroup(key)) {
			out.x = groupSpots[groupIndex][index][1];
			out.z = groupSpots[groupIndex][index][2];
		}
	}
	
	public static int getSpotRadius(int index, int key) {
		if (selectGroup(key)) {
			return groupSpots[groupIndex][index][3];
		}
		return 0;
	}
	
	public static int getSpotZone(int index, int key) {
		if (selectGroup(key)) {
			return groupSpots[groupIndex][index][4];
		}
		return 0;
	}
	
	/**
	 * Finds the group whose key list contains key and stores it in groupIndex. The cached key lets
	 * repeated lookups of the same key skip the scan.
	 */
	private static boolean selectGroup(int key) {
		boolean found = false;
		if (cachedGroupKey != key) {
			for (int i = 0; i < groupCount && !found; i++) {
				for (int j = 0; j < groupKeys[i].length && !found; j++) {
					if (groupKeys[i][j] == key) {
						groupIndex = i;
						found = true;
					}
				}
			}
			if (!found) {
				return false;
			}
			cachedGroupKey = key;
		}
		return true;
	}
	
	public static void releasePlaybook() {
		groupKeys = null;
		groupSpots = null;
	}
	
	/**
	 * Reads the playbook: a group count, then for each group an id list (its decoded length less
	 * 5) and five spots. Each spot is a byte, a marker, and then x, z and a radius, each scaled by
	 * 19975, with z measured down from 499384. Any exception ends reading and leaves the tables as
	 * far as they were filled.
	 */
	public static void readPlaybook(DataInputStream stream) {
		try {
			stream.readInt();
			groupKeys = new int[groupCount = ResourceManager.decodeShort(stream.readShort())][];
			groupSpots = new int[groupCount][][];
			for (int i = 0; i < groupCount; i++) {
				int ids = ResourceManager.decodeShort(stream.readShort()) - 5;
				groupKeys[i] = new int[ids];
				groupSpots[i] = new int[5][];
				for (int j = 0; j < ids; j++) {
					groupKeys[i][j] = 0xff & stream.readByte();
				}
				for (int j = 0; j < 5; j++) {
					int[] entry = new int[5];
					entry[0] = stream.readByte();
					int[] parsed;
					if (ResourceManager.decodeInt(stream.readInt()) != -1608327954) {
						parsed = null;
					} else {
						entry[1] = ResourceManager.fixedMultiply(ResourceManager.decodeInt(stream.readInt()), 19975);
						entry[2] = 499384 - ResourceManager.fixedMultiply(ResourceManager.decodeInt(stream.readInt()), 19975);
						entry[3] = ResourceManager.fixedMultiply(ResourceManager.decodeInt(stream.readInt()), 19975);
						parsed = entry;
					}
					groupSpots[i][j] = parsed;
					groupSpots[i][j][4] = BattleScreen.lookupZone(groupSpots[i][j][1], groupSpots[i][j][2]);
				}
			}
		} catch (IOException ex) {
			return;
		} catch (Exception ex) {
			return;
		}
	}
	
	private static String[] fileNames;
	private static int[][] teamRows;
	private static TextBuffer[][] teamLabels;
	private static int[][] rosterIndices;
	/**
	 * Bit widths of the 16 saved player fields. fieldOffsets holds their running sums, which end
	 * at 151 + 13 = 164 bits and fit in the 21 bytes per player.
	 */
	private static final int[] fieldBits = {
		7, 12, 11, 10, 9, 11, 11, 
		10, 11, 11, 9, 9, 9, 10, 
		11, 13};
	private static final int[] fieldOffsets = {
		0, 7, 19, 30, 40, 49, 60, 
		71, 81, 92, 103, 112, 121, 
		130, 140, 151};
	/**
	 * Shot release offsets: sideImpulse along x by facing, forwardImpulse by turn state, and
	 * heightOffset above the shooter's elevation.
	 */
	private static int sideImpulse = 53871;
	private static int forwardImpulse = 13468;
	private static int heightOffset = 169279;
	private static GameCanvas store;
	private static DataInputStream headerStream;
	private static byte[] headerBytes;
	private static byte[] fieldBitWidths;
	private static short[] fieldBitOffsets;
	private static short[] fieldBases;
	private static byte[] recordBuffer;
	private static DataInputStream scheduleStream;
	private static byte[] scheduleWidths;
	private static short[] scheduleOffsets;
	private static short[] scheduleBases;
	private static byte[] scheduleRecord;
	private static short[] calendar;
	private static int calendarLength;
	private static int scheduleRecordSize;
	private static int gameCount;
	private static int firstPlayoffGame;
	/**
	 * The whole season record as read from storage. Its indexes are the fixed offsets of
	 * newSeason's layout, and saveState writes it back whole.
	 */
	private static byte[] saveBuffer;
	private static int teamCount;
	private static int playerCount;
	private static int recordSize;
	private static int nameTableOffset;
	private static int positionTableOffset;
	/**
	 * Bits: 1 hold shot clock, 2 hold game clock, 3 timeout pending, 4 free throws awarded, 5
	 * basket already credited, 6 jump ball, 7 side 0 won the jump, 8 period over, 9 play stopped.
	 */
	private static int matchFlags;
	private static int playTimer;
	private static int period;
	private static int periodLength;
	private static int shotClock;
	private static int pendingTicks;
	private static int possessionSide;
	private static int lastPossessionSide;
	private static int possessionStartTime;
	private static boolean frontCourtReached;
	private static int timeoutSide;
	private static Squad[] squads;
	private static int freeThrowsLeft;
	/**
	 * offenderSlot and fouledSlot use the signed slot encoding: 1 + slot for side 0, -1 - slot for
	 * side 1, 0 for none.
	 */
	private static int offenderSlot;
	private static int fouledSlot;
	/**
	 * Kind of the last whistle, or -1 after timeouts, scores and period starts; computeInboundSpot
	 * chooses the spot by it.
	 */
	private static int lastWhistle;
	private static Vector3 restartSpot;
	private static short[][] startingLineups;
	private static short[][] benchLineups;
	private static short[][] currentLineups;
	private static short[][] currentBenches;
	private static short[] subsIn;
	private static short[] subsOut;
	private static short subCount;
	private static Vehicle carrier;
	private static Vehicle releaser;
	private static Vehicle[] designatedCatchers;
	private static Vehicle[] pendingCatchers;
	private static Vehicle lastPasser;
	private static Vehicle lastTouch;
	private static Vehicle lastCarrier;
	private static Vehicle passTarget;
	private static Vehicle scorer;
	private static Vector3 ballPos;
	private static Vector3 ballVel;
	private static Vector3 aimPoint;
	private static int ballState;
	private static int passTime;
	private static int shotTime;
	private static int catchTime;
	private static int looseTime;
	private static int shotType;
	private static int transitionTimer;
	private static boolean[] catchAllowed;
	private static boolean[] pendingCatchAllowed;
	private static boolean countedCatch;
	/**
	 * stepBall reads it to let a scoring shot pass the rim; shoot sets it when the shot is
	 * released.
	 */
	public static boolean shotWillScore;
	private static int arcLength;
	private static int arcHeight;
	private static int[][] groupKeys;
	private static int[][][] groupSpots;
	private static int groupCount;
	private static int groupIndex;
	private static int cachedGroupKey;
	/**
	 * Index layout is set in newSeason; the array is stored at offset 8 of saveBuffer.
	 */
	private static int[] seasonState = new int[11];
	private static int[] pendingScores = new int[2];
	private static int[][][] pendingStatRows = new int[2][][];
	
	// The teams whose logos the given play mode shows: the sixteen seeds of the playoffs, or every team of the season.
	public static int[] getImageSet(int mode) {
		// Playoff mode reads the sixteen seed bytes of the display table; any other mode without a
		// loaded playoff buffer returns null.
		int[] teams = null;
		if (mode == 2 && saveBuffer != null) {
			teams = new int[16];
			for (int i = 0; i < 16; i++) {
				teams[i] = saveBuffer[i + 0x124];
			}
		} else if (mode == 1) {
			teams = new int[teamCount];
			for (int i = 0; i < teamCount; i++) {
				teams[i] = i;
			}
		}
		return teams;
	}
	
	/**
	 * Play is live while bit 9 is clear.
	 */
	public static boolean isPlayInProgress() {
		return !ResourceManager.testBit(SeasonData.matchFlags, 9);
	}
	
	public static boolean isSeasonLoaded() {
		return saveBuffer != null;
	}
}
