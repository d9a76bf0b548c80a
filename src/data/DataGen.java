/*
 * DataGen: writes the game's data archives /0.v ... /13.v and /logo.png from the text files beside it.
 * Build tool (Java 17, JDK only), run from the repository root: java src/data/DataGen.java <outDir> [inputDir]
 * Archive (ResourceManager.openChunk): 6 ints, then per entry int offset (absolute), int size, 0, 0, then the
 * data; chunk id = (file << 8) | entry; a file holds at most 15,700 bytes. Each builder names the reader it
 * writes for. The art is placeholder art: flat colours, plain blocks and a 3x5 pixel font.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.time.LocalDate;
import java.util.*;
import java.util.zip.*;
import javax.imageio.ImageIO;

public class DataGen {
	static final String[] LANGUAGES = {"en", "fr"};
	static final int LANGUAGE_NAMES = 346;   // first language name id (GameCanvas.LANGUAGE_NAMES)
	static Path in;
	static final TreeMap<Integer, byte[]> chunks = new TreeMap<>();

	public static void main(String[] args) throws Exception {
		Path out = Paths.get(args[0]);
		in = Paths.get(args.length > 1 ? args[1] : "src/data");
		List<Team> teams = teams();
		put(0, players(teams));
		put(1, teamTable(teams));
		put(256, schedule(teams.size()));
		court();
		animation();
		strings();
		art(teams);
		put(513, pages());
		put(3072, music());
		Files.createDirectories(out);
		for (int f = 0; f <= 13; f++) Files.write(out.resolve(f + ".v"), archive(f));
		// The logo lives outside the archives.
		Files.write(out.resolve("logo.png"), ball(48).png());
		check(out);
	}

	// ---------------------------------------------------------------- helpers

	static void put(int id, byte[] data) { if (chunks.put(id, data) != null) fail("chunk " + id + " twice"); }

	static void fail(String why) { throw new IllegalStateException(why); }

	static class Out extends DataOutputStream {
		Out() { super(new ByteArrayOutputStream()); }
		byte[] bytes() { return ((ByteArrayOutputStream) out).toByteArray(); }
		Out hilo(int hi, int lo) throws IOException { writeShort(hi); writeShort(lo); return this; }   // SpriteSheet.signedHigh16/Low16
		/**
		 * Writes the low n bytes of v, least significant first.
		 */
		Out le(int v, int n) throws IOException { for (int i = 0; i < n; i++) write(v >> 8 * i); return this; }
	}

	// LSB-first bit fields (SeasonData.readBits)
	static byte[] bits(int size, int[] v, int[] width) {
		byte[] b = new byte[size];
		for (int f = 0, pos = 0; f < v.length; f++)
			for (int i = 0; i < width[f]; i++, pos++) if ((v[f] >> i & 1) != 0) b[pos >> 3] |= 1 << (pos & 7);
		return b;
	}

	/**
	 * The bits needed to hold max: 5 needs 3 and 8 needs 4. Zero and negative values need 0 bits,
	 * so a field that is always 0 takes no space.
	 */
	static int bitsFor(int max) { return 32 - Integer.numberOfLeadingZeros(Math.max(max, 0)); }

	// an input file's lines, without comments (#) and blank lines
	static List<String> lines(String name) throws IOException {
		List<String> r = new ArrayList<>();
		for (String l : Files.readAllLines(in.resolve(name), StandardCharsets.UTF_8))
			if (!(l = l.trim()).isEmpty() && !l.startsWith("#")) r.add(l);
		return r;
	}

	static String[] words(String l) { return l.trim().split("\\s+"); }

	static int[] ints(String[] w, int from) { return Arrays.stream(w, from, w.length).mapToInt(Integer::parseInt).toArray(); }

	/**
	 * The last mask keeps the result non-negative, so % gives 0 up to n - 1.
	 */
	static int hash(int... v) {   // deterministic "random" numbers for the ratings
		int h = 0x2545F491;
		for (int x : v) { h ^= x; h *= 0x9E3779B1; h ^= h >>> 15; }
		return h & 0x7fffffff;
	}

	// zero-terminated ASCII strings, each stored once (SeasonData.readString)
	static class Pool {
		final ByteArrayOutputStream b = new ByteArrayOutputStream();
		final Map<String, Integer> at = new HashMap<>();
		/**
		 * A repeated string returns the offset of its first copy.
		 */
		int add(String s) { return at.computeIfAbsent(s, k -> { int o = b.size(); b.writeBytes((k + "\0").getBytes(StandardCharsets.US_ASCII)); return o; }); }
	}

	// ---------------------------------------------------------------- teams and players (chunks 0 and 1)

	record Team(String label, String city, String name, int conf, int div, int rating, int c1, int c2) {}

	static List<Team> teams() throws IOException {
		List<Team> r = new ArrayList<>();
		for (String l : lines("teams.txt")) {
			// Fields are split on '|'. The first one is split at its first space only, so the city
			// may contain spaces.
			String[] p = l.split("\\s*\\|\\s*"), f = p[0].split(" ", 2);
			r.add(new Team(f[0], f[1], p[1], Integer.parseInt(p[2]), Integer.parseInt(p[3]), Integer.parseInt(p[4]),
					0xff000000 | Integer.parseInt(p[5], 16), 0xff000000 | Integer.parseInt(p[6], 16)));
		}
		if (r.size() != 32) fail("teams.txt: 30 teams and the 2 All-Star sides expected");
		return r;
	}

	// SeasonData.load: int, int, int count; per team u8 id, s16 x 3 label offsets (city, nickname, full name),
	// 4 chars abbreviation, u8 conference, u8 division, 2 skipped, u8 rating; then the labels
	static byte[] teamTable(List<Team> teams) throws IOException {
		Out o = new Out();
		o.writeInt(0); o.writeInt(0); o.writeInt(teams.size());
		Pool labels = new Pool();
		for (int t = 0; t < teams.size(); t++) {
			Team tm = teams.get(t);
			o.writeByte(t);
			o.writeShort(labels.add(tm.city)); o.writeShort(labels.add(tm.name)); o.writeShort(labels.add(tm.city + " " + tm.name));
			// The record holds 4 bytes here only when the label has three characters.
			o.writeBytes(tm.label + "\0");
			o.writeByte(tm.conf); o.writeByte(tm.div); o.writeShort(0); o.writeByte(tm.rating);
		}
		o.write(labels.b.toByteArray());
		return o.bytes();
	}

	/* SeasonData.load/readPlayer: int, int, int count, s16 record size, 30 x s8 field widths, 30 x s16 bases, the
	   records, 30 x (u8, s16 first player, u8 players), the names. Fields: 0 team, 1 id, 2/3 first/last name offset,
	   4 position, 5 depth (4 - position for starters), 6 jersey, 10 inches, 12-28 ratings / 4, 29 bit 8 locked. */
	static byte[] players(List<Team> teams) throws IOException {
		List<int[]> roster = new ArrayList<>();
		Map<Integer, int[]> profile = new HashMap<>();
		List<String> first = new ArrayList<>(), last = new ArrayList<>();
		for (String l : lines("players.txt")) {
			String[] w = words(l);
			switch (w[0]) {
				// Roster kind: 0 starter, 1 bench, 2 locked. An unknown word gives -1.
				case "roster" -> roster.add(new int[]{Integer.parseInt(w[1]), List.of("starter", "bench", "locked").indexOf(w[2]), Integer.parseInt(w[3])});
				case "profile" -> profile.put(Integer.parseInt(w[1]), ints(w, 2));
				case "first" -> first.addAll(List.of(w).subList(1, w.length));
				case "last" -> last.addAll(List.of(w).subList(1, w.length));
				default -> fail("players.txt: " + l);
			}
		}
		if (roster.stream().filter(r -> r[1] == 0).count() != 5) fail("players.txt: five starters expected");
		Pool names = new Pool();
		List<int[]> recs = new ArrayList<>();
		// Only the 30 league teams get players, none for the two All-Star sides.
		for (int t = 0; t < 30; t++) {
			// Team strength shifts every rating; integer division truncates, so rating 85 gives +6
			// and rating 70 gives -3.
			int adj = (teams.get(t).rating - 75) * 3 / 5, bench = 5;
			Set<Integer> used = new HashSet<>();
			for (int k = 0; k < roster.size(); k++) {
				int[] r = roster.get(k), pr = profile.get(r[0]), f = new int[30], rate = new int[16];
				// Jerseys run 0-55 and are unique within a team by probing upward, so a roster
				// needs at most 56 entries for the loop to end.
				int id = recs.size(), jersey = hash(t, k) % 56;
				while (!used.add(jersey)) jersey = (jersey + 1) % 56;
				f[0] = t; f[1] = id; f[4] = r[0]; f[6] = jersey;
				f[2] = names.add(first.get(id * 7 % first.size()));
				f[3] = names.add(last.get(id * 11 % last.size()));
				// Starters take depth 4 - position; bench and locked players count up from 5 in
				// roster order.
				f[5] = r[1] == 0 ? 4 - r[0] : bench++;
				f[10] = pr[0] + hash(t, k, 1) % 5 - 2;
				for (int i = 0; i < 16; i++) {
					// Each rating is the profile value plus team shift, roster bonus and noise of
					// -5 to +5, kept within 20-99.
					rate[i] = Math.max(20, Math.min(99, pr[i + 1] + adj + r[2] + hash(t, k, i + 2) % 11 - 5));
					// Stored rounded in quarters: 99 becomes 25 and 20 becomes 5.
					f[12 + i] = (rate[i] + 2) / 4;
				}
				// Sorting ascending and skipping 8 keeps the best 8 of 16. A sum of 640 averages
				// 80, plus 4 is 84, stored as 21.
				f[28] = (Math.min(99, Arrays.stream(rate).sorted().skip(8).sum() / 8 + 4) + 2) / 4;   // overall: best 8 ratings
				f[29] = r[1] == 2 ? 256 : 0;
				recs.add(f);
			}
		}
		int[] base = new int[30], width = new int[30];
		base[10] = 60;
		// Fields never set (7-9, 11) stay at width 0. Height is stored as inches minus 60.
		for (int i = 0; i < 30; i++) for (int[] f : recs) width[i] = Math.max(width[i], bitsFor(f[i] - base[i]));
		int size = (Arrays.stream(width).sum() + 7) / 8;
		Out o = new Out();
		o.writeInt(0); o.writeInt(0); o.writeInt(recs.size()); o.writeShort(size);
		for (int w : width) o.writeByte(w);
		for (int b : base) o.writeShort(b);
		for (int[] f : recs) {
			int[] v = f.clone();
			for (int i = 0; i < 30; i++) v[i] -= base[i];
			o.write(bits(size, v, width));
		}
		// Records were written team by team, so team t's players start at t * roster size.
		for (int t = 0; t < 30; t++) { o.writeByte(0); o.writeShort(t * roster.size()); o.writeByte(roster.size()); }
		o.write(names.b.toByteArray());
		return o.bytes();
	}

	// ---------------------------------------------------------------- schedule (chunk 256)

	/* SeasonData.loadSchedule/readSchedule: int, int, s16 games, s16 first playoff game, s8 game size, s16 days, s8 day
	   size, 7 x s8 widths, 7 x s16 bases; days (month, day, first game); games (index, -, month, day, away, home,
	   stage). Stages 0-3: season lengths, 4-7: playoff games 1, 2-3, 4-5, 6-7; bracket position p = teamCount + p. */
	static byte[] schedule(int teamCount) throws IOException {
		Map<String, int[]> p = new HashMap<>();
		for (String l : lines("schedule.txt")) { String[] w = words(l); p.put(w[0], w[1].equals("none") ? null : ints(w, 1)); }
		record Game(LocalDate date, int away, int home, int stage) {}
		List<Game> games = new ArrayList<>();
		int[] stages = p.get("stages");
		for (int d = 0; d < p.get("days")[0]; d++) {   // round-robin circle method, 29 rounds
			LocalDate date = date(p.get("start")).plusDays((long) d * p.get("step")[0]);
			for (int i = 0, r = d % 29; i < 15; i++) {
				// Circle method for 30 sides: side 29 stays put and meets r, and pair i is (r + i,
				// r - i) mod 29. With r = 0 and i = 1 that is 1 against 28, so each day has 15
				// games and every side plays once.
				int a = i == 0 ? 29 : (r + i) % 29, b = i == 0 ? r : (r - i + 29) % 29;
				// Home and away swap with the parity of d + i, and the stage list repeats day by
				// day.
				games.add((d + i) % 2 == 0 ? new Game(date, a, b, stages[d % stages.length]) : new Game(date, b, a, stages[d % stages.length]));
			}
		}
		if (p.get("allstar") != null) games.add(new Game(date(p.get("allstar")), 31, 30, 0));
		games.sort(Comparator.comparing(Game::date));   // stable: the All-Star game has a day of its own
		int firstPlayoff = games.size();
		// Bracket positions: round 0 pairs 0-15, winners move to 16-23, then 24-27, and the final
		// is 28 against 29. A game stores teamCount + position, which stays apart from real team
		// ids.
		int[][][] pairs = {{{8, 15}, {9, 14}, {10, 13}, {11, 12}, {0, 7}, {1, 6}, {2, 5}, {3, 4}},   // SeasonData.rebuildBracket
				{{20, 23}, {21, 22}, {16, 19}, {17, 18}}, {{26, 27}, {24, 25}}, {{28, 29}}};
		for (int r = 0; r < 4; r++)
			for (int g = 1; g <= 7; g++)
				for (int[] s : pairs[r]) {
					// For high = 0, s[0] is at home, so the first position of each pair is the
					// better seed.
					int high = g == 1 || g == 2 || g == 5 || g == 7 ? 0 : 1;   // the better seed hosts games 1, 2, 5, 7
					// Round r, game g is played (7r + g - 1) * playoffstep days after the playoffs
					// start. Round 1, game 3 with step 2 is 18 days in.
					games.add(new Game(date(p.get("playoffs")).plusDays((long) (7 * r + g - 1) * p.get("playoffstep")[0]),
							teamCount + s[1 - high], teamCount + s[high], g == 1 ? 4 : g <= 3 ? 5 : g <= 5 ? 6 : 7));
				}
		List<int[]> days = new ArrayList<>();
		for (int i = 0; i < games.size(); i++) {
			LocalDate d = games.get(i).date;
			// Playoff games are appended after the sort, so this check is what keeps every date in
			// order.
			if (i > 0 && d.isBefore(games.get(i - 1).date)) fail("schedule.txt: the playoffs start before the season ends");
			// A day record is opened at each new date and holds the index of its first game.
			if (i == 0 || !d.equals(games.get(i - 1).date)) days.add(new int[]{d.getMonthValue(), d.getDayOfMonth(), i});
		}
		// Field widths: game index, an unused field, month (1-12, 4 bits), day (1-31, 5 bits),
		// away and home up to teamCount + 29 (61 gives 6 bits for 32 teams), and stage (0-7, 3
		// bits).
		int[] w = {bitsFor(games.size() - 1), 0, 4, 5, bitsFor(teamCount + 29), bitsFor(teamCount + 29), 3};
		int gameSize = (Arrays.stream(w).sum() + 7) / 8, daySize = (w[2] + w[3] + w[0] + 7) / 8;
		Out o = new Out();
		o.writeInt(0); o.writeInt(0); o.writeShort(games.size()); o.writeShort(firstPlayoff); o.writeByte(gameSize);
		o.writeShort(days.size()); o.writeByte(daySize);
		for (int x : w) o.writeByte(x);
		for (int x : w) o.writeShort(0);
		for (int[] d : days) o.write(bits(daySize, d, new int[]{w[2], w[3], w[0]}));
		for (int i = 0; i < games.size(); i++) {
			Game g = games.get(i);
			o.write(bits(gameSize, new int[]{i, 0, g.date.getMonthValue(), g.date.getDayOfMonth(), g.away, g.home, g.stage}, w));
		}
		return o.bytes();
	}

	static LocalDate date(int[] ymd) { return LocalDate.of(ymd[0], ymd[1], ymd[2]); }

	// ---------------------------------------------------------------- court (chunks 257 and 258)

	// 257 (BattleScreen load step 10): int, LE32 columns, LE32 rows, per row (u8 run, u8 zone) pairs. 258 (SeasonData.
	// readPlaybook): int, LE16 groups; per group LE16 5 + zones, the zones, 5 x (s8, EE DC 22 A0, LE32 x, z, distance)
	static void court() throws IOException {
		Out zones = new Out(), groups = new Out();
		zones.writeInt(0);
		groups.writeInt(0);
		List<String> ls = lines("court.txt");
		// The group count is written before any group, so it is counted ahead.
		groups.le((int) ls.stream().filter(l -> l.startsWith("group")).count(), 2);
		int slots = 5;
		for (String l : ls) {
			String[] w = words(l);
			int[] v = ints(w, 1);
			switch (w[0]) {
				// The row count is the number of "row" lines in the file. Each row line's numbers
				// go out as bytes just as given.
				case "zonemap" -> zones.le(v[0], 4).le((int) ls.stream().filter(x -> x.startsWith("row")).count(), 4);
				case "row" -> { for (int x : v) zones.writeByte(x); }
				case "group" -> {
					// slots starts at 5 so the first group passes. Every group needs exactly five
					// slot lines before the next group and at the end.
					if (slots != 5) fail("court.txt: five slots a group");
					groups.le(5 + v.length, 2);
					for (int z : v) groups.writeByte(z);
					slots = 0;
				}
				// x, z and distance go out as 16.16 fixed point, so 3 becomes 196608. The constant
				// comes out as EE DC 22 A0 in little-endian order.
				case "slot" -> groups.le(slots++, 1).le(0xA022DCEE, 4).le(v[0] << 16, 4).le(v[1] << 16, 4).le(v[2] << 16, 4);
				default -> fail("court.txt: " + l);
			}
		}
		if (slots != 5) fail("court.txt: five slots a group");
		put(257, zones.bytes());
		put(258, groups.bytes());
	}

	// ---------------------------------------------------------------- animations (1280, 1281, 1048-1071, 1796, 3077, 3078)

	static final Map<String, Integer> EVENTS = Map.of("run", -1519619913, "tip", -1236687124, "end", -1062034221,   // Vehicle.updateMotion
			"jump", -852150587, "steal", 296876602, "release", 557322702, "contact", 574021816,
			"freethrow", 1159191206, "timer", 1440277441, "pass", 1677192755);

	/* Poses (frames of 1281): parts {sheet, frame, x, y}, feet at 0, 0. Sheets: 0 head (1542), 1 limbs (1540), skin
	   palette; 2 jersey (1536), 3 shorts (1538), team palette; 4 ball in the hands (1544); 5 shadow (1546). */
	static final int[][][] POSES = {
			{{5, 0, -7, -2}, {1, 0, -3, -12}, {3, 0, -4, -17}, {1, 4, -6, -27}, {2, 0, -5, -27}, {0, 0, -3, -34}, {4, 0, 5, -15}},
			{{5, 0, -7, -2}, {1, 0, -3, -12}, {3, 0, -4, -17}, {1, 4, -6, -27}, {2, 0, -5, -27}, {0, 0, -3, -34}, {4, 0, 5, -6}},
			{{5, 0, -7, -2}, {1, 1, -4, -12}, {3, 0, -4, -17}, {1, 4, -6, -27}, {2, 0, -5, -27}, {0, 0, -3, -34}, {4, 0, 6, -14}},
			{{5, 0, -7, -2}, {1, 2, -4, -12}, {3, 0, -4, -17}, {1, 4, -6, -27}, {2, 0, -5, -27}, {0, 0, -3, -34}, {4, 0, 6, -6}},
			{{5, 0, -7, -2}, {1, 3, -4, -13}, {3, 0, -4, -18}, {1, 5, -6, -37}, {2, 0, -5, -28}, {0, 0, -3, -35}, {4, 0, -2, -43}},
			{{5, 0, -7, -2}, {1, 0, -3, -12}, {3, 0, -4, -17}, {2, 0, -5, -27}, {1, 6, -1, -25}, {0, 0, -3, -34}, {4, 0, 12, -27}}};

	/* Animation.load: u8, int, s16 sequences; per sequence hilo(speed, cycle), hilo(keys, loop); per key hilo(composite,
	   part), hilo(frame, x), hilo(y, 0), hilo(flipX, flipY), hilo(0, repeat); cycle * 1000 / speed ms a sequence.
	   Keys here: {composite, part, frame, repeat}; timing: {speed, cycle, loop}. */
	static byte[] anim(List<int[][]> seqs, List<int[]> timing) throws IOException {
		Out o = new Out();
		o.writeByte(1); o.writeInt(0); o.writeShort(seqs.size());
		for (int s = 0; s < seqs.size(); s++) {
			int[] t = timing.get(s);
			o.hilo(t[0], t[1]).hilo(seqs.get(s).length, t[2]);
			for (int[] k : seqs.get(s)) o.hilo(k[0], k[1]).hilo(k[2], 0).hilo(0, 0).hilo(0, 0).hilo(0, k[3]);
		}
		return o.bytes();
	}

	static void animation() throws IOException {
		Out ft = new Out();   // FrameTable.load: s8 1, int, s16 frames; per frame s16 parts, int; per part hilo(sheet, frame), hilo(x, y), s16 flags
		ft.writeByte(1); ft.writeInt(0); ft.writeShort(POSES.length);
		for (int[][] pose : POSES) {
			ft.writeShort(pose.length); ft.writeInt(0);
			for (int[] p : pose) { ft.hilo(p[0], p[1]).hilo(p[2], p[3]); ft.writeShort(0); }
		}
		put(1281, ft.bytes());
		List<int[][]> seqs = new ArrayList<>();
		List<int[]> timing = new ArrayList<>();
		for (String l : lines("anim.txt")) {
			String[] w = words(l);
			int s = seqs.size(), ms = Integer.parseInt(w[2]);
			boolean loop = w[1].equals("loop");
			if (Integer.parseInt(w[0]) != s) fail("anim.txt: sequence " + s + " expected");
			List<Integer> poses = new ArrayList<>();
			TreeMap<Integer, Integer> events = new TreeMap<>();
			for (String x : Arrays.copyOfRange(w, 3, w.length)) {
				String[] e = x.split("@");
				if (e.length == 1) poses.add(Integer.parseInt(x));
				else if (EVENTS.containsKey(e[0])) events.put(Integer.parseInt(e[1]), EVENTS.get(e[0]));
				else fail("anim.txt: unknown event " + e[0]);
			}
			// A looping sequence plays one tick per pose at speed poses per second, e.g. 4 poses
			// over 400 ms give speed 10, cycle 4. Any other sequence runs at 10 ticks a second for
			// ms / 100 ticks, never fewer than the poses.
			int n = poses.size(), cycle = loop ? n : Math.max(n, ms / 100), speed = loop ? Math.max(1, Math.round(n * 1000f / ms)) : 10;
			int[][] keys = new int[n][];
			// Repeats add up to cycle. Looping keys show one tick each; otherwise cycle 10 over 3
			// poses gives 3, 3 and 4, the remainder on the last key.
			for (int k = 0; k < n; k++) keys[k] = new int[]{1, poses.get(k), 0, loop ? 1 : cycle / n + (k == n - 1 ? cycle % n : 0)};
			seqs.add(keys);
			timing.add(new int[]{speed, cycle, loop ? 1 : 0});
			Out ev = new Out();   // LoopSchedule.load: int count; per event int code, int time (16.16 s), u8 repeat
			ev.writeInt(events.size());
			for (Map.Entry<Integer, Integer> e : events.entrySet()) {
				// An event has to fall after 0 and no later than the sequence's length in ms.
				if (e.getKey() <= 0 || e.getKey() > cycle * 1000 / speed) fail("anim.txt: event outside sequence " + s);
				// Milliseconds to 16.16 seconds is ms * 65536 / 1000, so 500 ms gives 32768.
				ev.writeInt(e.getValue()); ev.writeInt(Math.round(e.getKey() * 65.536f)); ev.writeByte(0);
			}
			put(1048 + s, ev.bytes());
		}
		if (seqs.size() != 24) fail("anim.txt: 24 sequences expected");
		put(1280, anim(seqs, timing));
		seqs.clear(); timing.clear();
		// Eleven one-key sequences: composite 0, part 0, frame i.
		for (int i = 0; i < 11; i++) { seqs.add(new int[][]{{0, 0, i, 1}}); timing.add(new int[]{1, 1, 1}); }
		put(1796, anim(seqs, timing));   // menu icons: sequence i shows frame i of sheet 1794/1795
		// hoop: net moving (part 1 = 3073), then still (part 0 = 3075), which stays once the sequence is over
		put(3077, anim(List.<int[][]>of(new int[][]{{0, 1, 0, 3}, {0, 0, 0, 3}}), List.<int[]>of(new int[]{10, 6, 0})));
		Out empty = new Out();
		// A file with no sequences.
		empty.writeByte(1); empty.writeInt(0); empty.writeShort(0);
		put(3078, empty.bytes());
	}

	// ---------------------------------------------------------------- strings (3328 + language)

	// ids the code asks for (GameStateMachine, BattleScreen, MenuList, GridMenu): none may be left empty
	static final String USED_TEXTS = "2 7-24 27-31 34-44 47-57 73-80 88-90 95-122 124-126 133-138 140 145-147 149-154 "
			+ "156-161 165-180 183-184 193-195 197 199-220 222-225 230-252 260-271 279-323 334-345";

	// GameCanvas.loadTexts: u16 count, then the texts (writeUTF); ids 346 and up: the names of the languages
	static void strings() throws IOException {
		List<String> names = new ArrayList<>();
		List<String[]> tables = new ArrayList<>();
		for (String lang : LANGUAGES) {
			String[] t = new String[LANGUAGE_NAMES];
			Arrays.fill(t, "");
			for (String l : lines("strings." + lang + ".txt")) {
				String[] w = l.split(" ", 2);
				// Every language's names are added to every table in LANGUAGES order. With one
				// @name a file, language k's name has id 346 + k.
				if (w[0].equals("@name")) { names.add(w[1]); continue; }
				int id = Integer.parseInt(w[0]);
				// An empty entry counts as unset; that is how a second line with the same id is
				// caught.
				if (id >= LANGUAGE_NAMES || !t[id].isEmpty()) fail(lang + ": text " + id + " twice or out of range");
				// Lines are trimmed when read, so "\s" is how a text keeps a space at either end.
				t[id] = w[1].replace("\\s", " ");
				if (t[id].matches(".*(\\|\\||\\|\\^|\\^\\|).*")) fail(lang + ": text " + id + " has an empty line");
			}
			for (String r : USED_TEXTS.split(" ")) {
				String[] ab = r.split("-");
				// A range is "a-b" or a single id.
				for (int id = Integer.parseInt(ab[0]); id <= Integer.parseInt(ab[ab.length - 1]); id++)
					if (t[id].isEmpty()) fail(lang + ": text " + id + " missing");
			}
			tables.add(t);
		}
		for (int n = 0; n < tables.size(); n++) {
			Out o = new Out();
			// The count covers ids 0-345 plus the language names.
			o.writeShort(LANGUAGE_NAMES + names.size());
			for (String s : tables.get(n)) o.writeUTF(s);
			for (String s : names) o.writeUTF(s);
			put(3328 + n, o.bytes());
		}
	}

	// ---------------------------------------------------------------- pages (513) and music (3072)

	// unnamed.ImageScreen.setData: u8 pages; per page u8 lines; per line u8 kind: 0 text (u8 font, u8 align, UTF),
	// 1 image (u8 align, UTF name), 2 space (u8 height)
	static byte[] pages() throws IOException {
		List<List<String[]>> pages = new ArrayList<>();
		for (String l : lines("pages.txt")) {
			if (l.equals("page")) pages.add(new ArrayList<>());
			else pages.get(pages.size() - 1).add(l.split("\\s+", 4));
		}
		Out o = new Out();
		o.writeByte(pages.size());
		for (List<String[]> p : pages) {
			o.writeByte(p.size());
			for (String[] w : p) {
				int kind = List.of("text", "image", "space").indexOf(w[0]);
				o.writeByte(kind);
				// Font for text, align for an image, height for space.
				o.writeByte(Integer.parseInt(w[1]));
				if (kind == 0) { o.writeByte(Integer.parseInt(w[2])); o.writeUTF(w[3]); }
				else if (kind == 1) o.writeUTF(w[2]);
				else if (kind != 2) fail("pages.txt: " + w[0]);
			}
		}
		return o.bytes();
	}

	// a Standard MIDI File, format 0, 96 ticks a quarter (ResourceManager.playSound plays it as audio/midi)
	static byte[] music() throws IOException {
		int tempo = 120, channel = 0, tick = 0;
		List<int[]> ev = new ArrayList<>();   // tick, order at the same tick, the event's bytes
		for (String l : lines("music.txt")) {
			String[] w = words(l);
			if (w[0].equals("tempo")) tempo = Integer.parseInt(w[1]);
			else if (w[0].equals("voice")) { channel = Integer.parseInt(w[1]); tick = 0; ev.add(new int[]{0, 1, 0xC0 | channel, Integer.parseInt(w[2])}); }
			else for (String n : w) {
				String[] nl = n.split(":");
				// Lengths count in eighths: 96 ticks a quarter makes 48 an eighth, so "C4:2" lasts
				// a quarter.
				int len = Integer.parseInt(nl[1]) * 48, sharp = nl[0].indexOf('#') > 0 ? 1 : 0;
				if (!nl[0].equals("R")) {
					// MIDI note number: C4 = 12 * 5 + 0 = 60, A4 = 60 + 9 = 69, F#3 = 48 + 5 + 1 =
					// 54. Only a '#' straight after the letter counts as sharp.
					int note = 12 * (Integer.parseInt(nl[0].substring(1 + sharp)) + 1) + "C D EF G A B".indexOf(nl[0].charAt(0)) + sharp;
					ev.add(new int[]{tick, 2, 0x90 | channel, note, 90});
					// The note-off comes 6 ticks before the note's length ends, leaving a short
					// gap. Order 0 sorts it ahead of a program change (1) and a note-on (2) at the
					// same tick.
					ev.add(new int[]{tick + len - 6, 0, 0x80 | channel, note, 0});
				}
				tick += len;
			}
		}
		ev.sort(Comparator.<int[]>comparingInt(e -> e[0]).thenComparingInt(e -> e[1]));
		// Microseconds per quarter: 120 beats a minute gives 500000.
		int us = 60000000 / tempo, last = 0;
		Out t = new Out();
		// Tempo meta event at delta 0.
		t.write(new byte[]{0, (byte) 0xFF, 0x51, 3, (byte) (us >> 16), (byte) (us >> 8), (byte) us});
		for (int[] e : ev) {
			// Variable-length delta: buf collects 7-bit groups, most significant last, with 0x80
			// on all but the lowest. A delta of 200 gives 0x4881, written as 81 48.
			int d = e[0] - last, buf = d & 0x7f;   // variable-length delta time
			last = e[0];
			while ((d >>= 7) > 0) buf = buf << 8 | 0x80 | d & 0x7f;
			for (; ; buf >>= 8) { t.writeByte(buf); if ((buf & 0x80) == 0) break; }
			for (int i = 2; i < e.length; i++) t.writeByte(e[i]);
		}
		t.write(new byte[]{0, (byte) 0xFF, 0x2F, 0});
		Out o = new Out();
		// Header length 6, format 0, one track, 96 ticks a quarter.
		o.writeBytes("MThd"); o.writeInt(6); o.writeShort(0); o.writeShort(1); o.writeShort(96);
		o.writeBytes("MTrk"); o.writeInt(t.size()); o.write(t.bytes());
		return o.bytes();
	}

	// ---------------------------------------------------------------- PNG and drawing

	static void pngChunk(Out o, String type, byte[] data) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(StandardCharsets.US_ASCII));
		crc.update(data);
		o.writeInt(data.length); o.writeBytes(type); o.write(data); o.writeInt((int) crc.getValue());
	}

	// a palette chunk (buildImage puts it in place of the image's own PLTE)
	static byte[] plte(int... argb) throws IOException { Out o = new Out(); pngChunk(o, "PLTE", rgb(argb)); return o.bytes(); }

	static byte[] rgb(int[] argb) {
		byte[] b = new byte[argb.length * 3];
		// Shifts of 16, 8 and 0 take red, green and blue.
		for (int i = 0; i < b.length; i++) b[i] = (byte) (argb[i / 3] >> 16 - 8 * (i % 3));
		return b;
	}

	// 8-bit indexed PNG: IHDR right after the signature (ResourceManager.buildImage copies those 33 bytes), PLTE, tRNS
	static byte[] png(int w, int h, int[] idx, int[] pal) throws IOException {
		Out o = new Out(), hdr = new Out();
		o.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
		// Bit depth 8, colour type 3 (indexed), with no interlace.
		hdr.writeInt(w); hdr.writeInt(h); hdr.write(new byte[]{8, 3, 0, 0, 0});
		pngChunk(o, "IHDR", hdr.bytes());
		pngChunk(o, "PLTE", rgb(pal));
		int alpha = 0;
		// tRNS runs only up to the last entry that is not opaque; PNG treats later entries as
		// opaque.
		for (int i = 0; i < pal.length; i++) if (pal[i] >>> 24 != 255) alpha = i + 1;
		byte[] a = new byte[alpha];
		for (int i = 0; i < alpha; i++) a[i] = (byte) (pal[i] >>> 24);
		if (alpha > 0) pngChunk(o, "tRNS", a);
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		Deflater deflater = new Deflater(9);   // closing the stream does not end a deflater it was given
		try (DeflaterOutputStream d = new DeflaterOutputStream(z, deflater)) {
			// Every row starts with filter byte 0 (none).
			for (int y = 0; y < h; y++) { d.write(0); for (int x = 0; x < w; x++) d.write(idx[y * w + x]); }
		} finally {
			deflater.end();
		}
		pngChunk(o, "IDAT", z.toByteArray());
		pngChunk(o, "IEND", new byte[0]);
		return o.bytes();
	}

	// 3x5 pixel font: a character, then its 15 pixels row by row
	static final String GLYPHS = "A010101111101101B110101110101110C011100100100011D110101101101110E111100110100111F111100110100100"
			+ "G011100101101011H101101111101101I111010010010111J001001001101010K101101110101101L100100100100111"
			+ "M101111111101101N110101101101101O010101101101010P110101110100100Q010101101110011R110101110101101"
			+ "S011100010001110T111010010010010U101101101101111V101101101101010W101101111111101X101101010101101"
			+ "Y101101010010010Z1110010101001110111101101101111101011001001011121100010101001113110001010001110"
			+ "410110111100100151111001100011106011100111101111711100101001001081111011111011119111101111001110"
			+ "-000000111000000";

	static class Img {
		final int w, h;
		final int[] p;   // ARGB, or palette indices for the images that get their palette swapped
		Img(int w, int h) { this.w = w; this.h = h; p = new int[w * h]; }
		Img fill(int x, int y, int ww, int hh, int c) {
			for (int j = Math.max(0, y); j < Math.min(h, y + hh); j++)
				for (int i = Math.max(0, x); i < Math.min(w, x + ww); i++) p[j * w + i] = c;
			return this;
		}
		Img box(int x, int y, int ww, int hh, int c) { return fill(x, y, ww, 1, c).fill(x, y + hh - 1, ww, 1, c).fill(x, y, 1, hh, c).fill(x + ww - 1, y, 1, hh, c); }
		Img oval(int x, int y, int ww, int hh, int c) {
			for (int j = 0; j < hh; j++)
				for (int i = 0; i < ww; i++) {
					// A pixel is set when its centre lies inside the ellipse.
					double dx = (i + 0.5) / ww * 2 - 1, dy = (j + 0.5) / hh * 2 - 1;
					if (dx * dx + dy * dy <= 1) fill(x + i, y + j, 1, 1, c);
				}
			return this;
		}
		Img text(int x, int y, String s, int scale, int c) {
			for (char ch : s.toUpperCase().toCharArray()) {
				// Each glyph takes 16 characters: the character, then 15 pixels. A character
				// without a glyph leaves a blank cell.
				for (int g = 0; g < GLYPHS.length(); g += 16)
					if (GLYPHS.charAt(g) == ch)
						for (int k = 0; k < 15; k++) if (GLYPHS.charAt(g + 1 + k) == '1') fill(x + k % 3 * scale, y + k / 3 * scale, scale, scale, c);
				x += 4 * scale;
			}
			return this;
		}
		/**
		 * Text is (4n - 1) * scale wide, so "NBA" at scale 2 is 22 pixels.
		 */
		Img centred(String s, int scale, int c) { return text((w - (4 * s.length() - 1) * scale) / 2, (h - 5 * scale) / 2, s, scale, c); }
		// PNG with a palette of the colours used (0, transparent, first)
		byte[] png() throws IOException {
			// Colour 0 (fully transparent) is always index 0, and the rest are numbered in the
			// order first drawn.
			LinkedHashMap<Integer, Integer> pal = new LinkedHashMap<>(Map.of(0, 0));
			int[] idx = new int[p.length];
			for (int i = 0; i < p.length; i++) idx[i] = pal.computeIfAbsent(p[i], c -> pal.size());
			if (pal.size() > 256) fail("too many colours");
			return DataGen.png(w, h, idx, pal.keySet().stream().mapToInt(Integer::intValue).toArray());
		}
		/**
		 * p holds palette indices here, not colours.
		 */
		byte[] png(int... pal) throws IOException { return DataGen.png(w, h, p, pal); }
	}

	// SpriteSheet.readFrames: u8 1, int, int, s16 frames; per frame hilo(w, h), hilo(srcX, srcY), hilo(dx, dy)
	static byte[] frames(int[]... f) throws IOException {
		Out o = new Out();
		o.writeByte(1); o.writeInt(0); o.writeInt(0); o.writeShort(f.length);
		for (int[] v : f) {
			// hilo writes shorts, so a larger value would be cut to 16 bits.
			for (int x : v) if (x < -32768 || x > 32767) fail("frame value out of 16-bit range");
			o.hilo(v[0], v[1]).hilo(v[2], v[3]).hilo(v[4], v[5]);
		}
		return o.bytes();
	}

	// frames side by side from x = 0, each given as {w, h}
	static byte[] row(int[]... wh) throws IOException {
		int[][] f = new int[wh.length][];
		// Each frame starts where the one before it ends.
		for (int i = 0, x = 0; i < wh.length; x += wh[i++][0]) f[i] = new int[]{wh[i][0], wh[i][1], x, 0, 0, 0};
		return frames(f);
	}

	static int[] a(int... v) { return v; }

	// ---------------------------------------------------------------- art

	static final int CLEAR = 0, WHITE = 0xFFFFFFFF, BLACK = 0xFF000000, GREY = 0xFF808080, DARK = 0xFF202020,
			NAVY = 0xFF0B1E3C, ORANGE = 0xFFE0701C, YELLOW = 0xFFFFD040, GREEN = 0xFF30C040, RED = 0xFFE03030;

	/**
	 * Rough luma 0.3 R + 0.6 G + 0.1 B; above 150 the ink is black.
	 */
	static int ink(int bg) { return ((bg >> 16 & 255) * 3 + (bg >> 8 & 255) * 6 + (bg & 255)) / 10 > 150 ? BLACK : WHITE; }

	static Img ball(int d) {
		int seam = 0xFF5A2A08;
		return new Img(d, d).oval(0, 0, d, d, seam).oval(1, 1, d - 2, d - 2, ORANGE).fill(d / 2, 1, 1, d - 2, seam).fill(1, d / 2, d - 2, 1, seam);
	}

	// fonts (unnamed.ImageDecoder): colour = top-left pixel; metrics: size 0-2, style (1 bold). 0 menus, HUD; 1 focus,
	// soft keys; 4, 5 scoreboard clocks; 6 calendar; 8 foul box (light background)
	static final int[][] FONTS = {{1, 0, WHITE}, {1, 0, YELLOW}, {0, 0, WHITE}, {0, 0, WHITE}, {0, 1, WHITE},
			{0, 1, YELLOW}, {0, 0, WHITE}, {0, 0, WHITE}, {0, 1, 0xFF101010}};

	static void art(List<Team> teams) throws IOException {
		for (int i = 0; i < FONTS.length; i++) {   // font 0: 2885/2886, font i: 2885 + 2i / 2886 + 2i
			put(2885 + 2 * i, new Img(2, 2).fill(0, 0, 2, 2, FONTS[i][2]).png());
			put(2886 + 2 * i, new byte[]{(byte) FONTS[i][0], (byte) FONTS[i][1]});
		}
		// splash screens (centred on white), menu background (full screen)
		put(514, blit(new Img(120, 44).text(52, 4, "NBA", 6, NAVY), ball(40), 4, 2).png());
		put(515, new Img(140, 40).centred("BASKETBALL", 3, NAVY).png());
		Img bg = new Img(176, 220).fill(0, 0, 176, 220, NAVY);
		for (int y = 0; y < 220; y += 44) bg.fill(0, y, 176, 22, 0xFF0E2446);
		bg.oval(96, 140, 120, 120, 0xFF5A2E12).fill(155, 140, 2, 80, 0xFF3A1A08).fill(96, 199, 80, 2, 0xFF3A1A08);
		put(1797, bg.fill(0, 0, 176, 2, ORANGE).png());
		// menu icons (sequences of 1796): 0 item and 1 focused item backgrounds (MenuList centres them behind the
		// label), 2 up, 3 down, 4 left, 5 right, 6 star, 7 tick, 8 cross, 9 won, 10 lost (popups, playoff tree, GridMenu)
		Img ic = new Img(110, 38).fill(0, 8, 110, 15, 0xFF50607A).fill(1, 9, 108, 13, 0xFF14284A).fill(0, 23, 110, 15, ORANGE).fill(1, 24, 108, 13, 0xFF2A5490)
				.fill(32, 3, 7, 1, YELLOW).fill(35, 0, 1, 7, YELLOW).fill(33, 1, 5, 5, YELLOW);
		for (int i = 0; i < 4; i++)
			ic.fill(3 - i, 1 + i, 1 + 2 * i, 1, WHITE).fill(11 - i, 4 - i, 1 + 2 * i, 1, WHITE).fill(17 + i, 3 - i, 1, 1 + 2 * i, YELLOW)
					.fill(31 - i, 3 - i, 1, 1 + 2 * i, YELLOW).fill(41 + i, 3 + i, 1, 1, GREEN).fill(44 + i, 5 - i, 1, 1, GREEN);
		for (int i = 0; i < 6; i++) ic.fill(49 + i, i, 1, 1, RED).fill(54 - i, i, 1, 1, RED);
		put(1794, ic.fill(56, 0, 7, 7, GREEN).text(58, 1, "W", 1, WHITE).fill(64, 0, 7, 7, RED).text(66, 1, "L", 1, WHITE).png());
		int[][] f = new int[11][];
		f[0] = a(110, 15, 0, 8, 0, 0);
		f[1] = a(110, 15, 0, 23, 0, 0);
		for (int i = 2; i < 11; i++) f[i] = a(8, 8, 8 * i - 16, 0, 0, 0);
		put(1795, frames(f));
		// number font (ResourceManager.drawNumber): digit k is frame k, 7 x 10
		Img dg = new Img(70, 10);
		f = new int[10][];
		for (int i = 0; i < 10; i++) { dg.text(7 * i, 0, "" + i, 2, YELLOW); f[i] = a(7, 10, 7 * i, 0, 0, 0); }
		put(1798, dg.png());
		put(1799, frames(f));
		// match: menu icon (bottom left), unused icon, scoreboard (labels at +22/+70, scores at +53/+100, clock to +137,
		// shot clock +141, period +164), pass indicator
		put(1792, new Img(14, 11).fill(0, 0, 14, 11, DARK).fill(3, 2, 8, 2, WHITE).fill(3, 5, 8, 2, WHITE).png());
		put(1793, new Img(16, 8).fill(0, 0, 16, 8, DARK).png());
		put(2048, new Img(176, 18).fill(0, 0, 176, 18, DARK).fill(0, 17, 176, 1, ORANGE).fill(42, 2, 22, 14, BLACK).fill(89, 2, 22, 14, BLACK)
				.fill(112, 2, 44, 14, BLACK).text(4, 6, "NBA", 1, ORANGE).png());
		put(2050, new Img(8, 5).fill(0, 1, 5, 3, WHITE).fill(5, 0, 3, 5, WHITE).png());
		// player markers (frame = row * 7 + icon): rows 0 your player, 1 star (rating 90+), 2 team-mate / ball
		// carrier; icons 0 ring, 1-5 shot power (more fill is better), 6 dunk
		int[] rowc = {YELLOW, 0xFFFF9000, 0xFF60C0FF};
		Img mk = new Img(98, 18);
		f = new int[21][];
		for (int r = 0; r < 3; r++)
			for (int i = 0; i < 7; i++) {
				// The inner oval is cleared except on icon 6, which stays solid.
				mk.oval(14 * i, 6 * r, 14, 6, rowc[r]).oval(14 * i + 2, 6 * r + 1, 10, 4, i == 6 ? rowc[r] : CLEAR);
				// The bar narrows from 10 pixels on icon 1 to 2 on icon 5.
				if (i > 0 && i < 6) mk.fill(14 * i + 3, 6 * r + 2, (6 - i) * 2, 2, rowc[r]);
				f[r * 7 + i] = a(14, 6, 14 * i, 6 * r, -7, -3);
			}
		put(2051, mk.png());
		put(2052, frames(f));
		// free-throw aim box pictures: backboard and rim, then the net
		put(2053, new Img(75, 50).box(7, 2, 61, 40, WHITE).box(27, 20, 21, 16, WHITE).fill(25, 42, 25, 3, ORANGE).png());
		put(2054, new Img(40, 25).box(6, 0, 28, 20, GREY).box(12, 0, 16, 20, GREY).png());
		// pass markers: frame n + 0 safe, n + 4, n + 8 risky pass to team-mate n; 2057 the dot in them
		Img pm = new Img(36, 15);
		f = new int[12][];
		for (int q = 0; q < 3; q++)
			for (int n = 0; n < 4; n++) {
				for (int i = 0; i < 5; i++) pm.fill(9 * n + i, 5 * q + i, 9 - 2 * i, 1, new int[]{GREEN, YELLOW, RED}[q]);
				f[q * 4 + n] = a(9, 5, 9 * n, 5 * q, 0, 0);
			}
		put(2055, pm.png());
		put(2056, frames(f));
		put(2057, new Img(3, 3).fill(0, 0, 3, 3, WHITE).png());
		// shot meter: frame 0 the bar, 1-5 the fill of each band (drawn from both ends), 1047 the star of a top shot
		Img sm = new Img(100, 48).box(0, 0, 100, 8, WHITE).fill(1, 1, 98, 6, BLACK);
		f = new int[6][];
		f[0] = a(100, 8, 0, 0, 0, 0);
		for (int b = 0; b < 5; b++) { sm.fill(0, 8 * b + 9, 49, 6, new int[]{RED, 0xFFFF8000, YELLOW, 0xFFA0E040, GREEN}[b]); f[b + 1] = a(49, 6, 0, 8 * b + 9, 1, 1); }
		put(1045, sm.png());
		put(1046, frames(f));
		put(1047, new Img(7, 7).fill(3, 0, 1, 7, YELLOW).fill(0, 3, 7, 1, YELLOW).fill(1, 1, 5, 5, YELLOW).png());
		put(2577, ball(6).png());
		// players (see POSES); indexed: 0 transparent, 1 main colour, 2 second colour
		int[] skin = {CLEAR, 0xFFC08040, 0xFF302010}, kit = {CLEAR, 0xFFC02020, WHITE};
		// These images are drawn with palette indices 1 and 2, not colours.
		put(1542, new Img(6, 7).fill(0, 1, 6, 5, 1).fill(1, 0, 4, 2, 2).fill(1, 6, 4, 1, 1).png(skin));
		put(1543, row(a(6, 7)));
		Img limbs = new Img(68, 12).fill(0, 0, 2, 11, 1).fill(4, 0, 2, 11, 1).fill(0, 11, 2, 1, 2).fill(4, 11, 2, 1, 2);   // 0 legs
		for (int y = 0; y < 11; y++) limbs.fill(9 - y / 4, y, 2, 1, 1).fill(10 + y / 4, y, 2, 1, 1);                       // 1 legs apart
		limbs.fill(6, 11, 2, 1, 2).fill(12, 11, 2, 1, 2).fill(15, 0, 2, 11, 1).fill(18, 0, 2, 7, 1).fill(19, 7, 2, 4, 1)      // 2 stride
				.fill(15, 11, 2, 1, 2).fill(19, 11, 3, 1, 2).fill(23, 0, 2, 5, 1).fill(27, 0, 2, 5, 1).fill(22, 5, 2, 4, 1)   // 3 jump
				.fill(26, 5, 2, 4, 1).fill(22, 9, 2, 1, 2).fill(26, 9, 2, 1, 2).fill(30, 0, 2, 9, 1).fill(40, 0, 2, 9, 1)     // 4 arms down
				.fill(43, 0, 2, 10, 1).fill(51, 0, 2, 10, 1).fill(54, 0, 14, 2, 1);                                          // 5 up, 6 forward
		put(1540, limbs.png(skin));
		put(1541, row(a(6, 12), a(8, 12), a(8, 12), a(8, 10), a(12, 9), a(12, 10), a(14, 3)));
		put(1536, new Img(10, 11).fill(0, 0, 10, 11, 1).fill(3, 0, 4, 2, 0).fill(0, 0, 1, 11, 2).fill(9, 0, 1, 11, 2).fill(3, 2, 4, 1, 2).fill(3, 5, 4, 3, 2).png(kit));
		put(1537, row(a(10, 11)));
		put(1538, new Img(8, 6).fill(0, 0, 8, 6, 1).fill(0, 0, 8, 1, 2).fill(3, 4, 2, 2, 0).fill(0, 1, 1, 5, 2).fill(7, 1, 1, 5, 2).png(kit));
		put(1539, row(a(8, 6)));
		put(1544, ball(5).png());
		put(1545, row(a(5, 5)));
		put(1546, new Img(14, 4).oval(0, 0, 14, 4, 0x50000000).png());
		put(1547, row(a(14, 4)));
		put(2578, plte(BLACK, 0xFFB07040, 0xFF281810));   // skin and hair
		// palettes: uniforms 2816 + 2t (home: team colours) and 2817 + 2t (away: white, team trim); stands 768 + t
		for (int t = 0; t < 32; t++) {
			Team tm = teams.get(t);
			// A team with one colour gets white as its second.
			put(2816 + 2 * t, plte(BLACK, tm.c1, tm.c2 == tm.c1 ? WHITE : tm.c2));
			put(2817 + 2 * t, plte(BLACK, 0xFFF4F4F4, tm.c1));
			// Stands exist for ids 0-30 only (768-798).
			if (t <= 30) put(768 + t, plte(0xFF303030, tm.c1, tm.c2, WHITE));
		}
		// stands: crowd row (8 side by side), advertising board (7 a side) and table in the home team's colours
		Img crowd = new Img(89, 56).fill(0, 0, 89, 56, 0xFF202830);
		for (int y = 2; y < 56; y += 7)
			for (int x = y / 7 % 2 * 3 + 1; x < 88; x += 6) crowd.fill(x, y, 3, 5, new int[]{0xFFB08060, 0xFF704830, 0xFF8090A0}[(x / 6 + y / 7) % 3]);
		put(516, crowd.png());
		put(517, new Img(35, 12).fill(0, 0, 35, 12, 1).fill(0, 0, 35, 1, 3).fill(0, 11, 35, 1, 3).fill(0, 5, 35, 2, 2).fill(34, 0, 1, 12, 0).png(DARK, BLACK, BLACK, WHITE));
		put(518, new Img(109, 12).fill(0, 0, 109, 12, 1).box(0, 0, 109, 12, 3).fill(4, 3, 101, 6, 2).png(DARK, BLACK, BLACK, WHITE));
		// centre-court pictures (BattleScreen: 799 + t for teams 0-4, 804 + ... 5-9, 1024 + ... 10-29, 1044 for 30 up)
		// and logos (ResourceManager.getTeamImageId: 2304 + t for 0-14, 2545 + t for 15-31)
		for (int t = 0; t < 32; t++) {
			Team tm = teams.get(t);
			// t / 5 picks the block: t = 12 gives 1029 + 2 = 1031, and t = 30 gives 1044.
			if (t <= 30) put(new int[]{799, 804, 1024, 1029, 1034, 1039, 1044}[t / 5] + t % 5, new Img(44, 26).oval(0, 0, 44, 26, tm.c2).oval(2, 2, 40, 22, tm.c1).centred(tm.label, 2, ink(tm.c1)).png());
			// Teams 15-31 get 2560-2576.
			put(t < 15 ? 2304 + t : 2545 + t, new Img(36, 36).oval(0, 0, 36, 36, tm.c2).oval(2, 2, 32, 32, tm.c1).centred(tm.label, 2, ink(tm.c1)).png());
		}
		// hoop (basketAnim parts 0 = 3075 still, 1 = 3073 net moving): a right-hand basket, anchor at the rim
		for (int part = 0; part < 2; part++) {
			Img hoop = new Img(16, 72).fill(13, 0, 2, 18, WHITE).fill(14, 18, 2, 54, GREY).fill(2, 13, 11, 2, ORANGE);
			for (int i = 0; i < 5; i++) hoop.fill(3 + 2 * i + part * (1 - i % 2), 15 + i % 2, 1, 5 - part, 0xFFE0E0E0);
			// Part 0 goes to 3075/3076 and part 1 to 3073/3074.
			put(3075 - 2 * part, hoop.png());
			put(3076 - 2 * part, frames(a(16, 72, 0, 0, -7, -13)));
		}
		for (int id : new int[]{512, 2049, 2880, 2881, 2882, 2883, 2884}) put(id, new byte[0]);   // not loaded
	}

	static Img blit(Img to, Img from, int x, int y) {
		for (int j = 0; j < from.h; j++) for (int i = 0; i < from.w; i++) if (from.p[j * from.w + i] != 0) to.fill(x + i, y + j, 1, 1, from.p[j * from.w + i]);
		return to;
	}

	// ---------------------------------------------------------------- archives and the self-check

	static byte[] archive(int file) throws IOException {
		// Shift binds looser than addition, so this is (file + 1) << 8; file 2 covers ids 512 up
		// to but not including 768.
		SortedMap<Integer, byte[]> m = chunks.subMap(file << 8, file + 1 << 8);
		// Entries run from 0 to the highest id present, and absent ids get size 0; data starts
		// after the 24-byte header and 16 bytes per entry, so with n = 3 the first offset is 72.
		// Each file 0-13 needs at least one chunk, or lastKey throws.
		int n = (m.lastKey() & 255) + 1, at = 24 + 16 * n;
		Out o = new Out();
		for (int x : new int[]{0x4E424130, 1, n, 0, 0, 0}) o.writeInt(x);
		for (int e = 0; e < n; e++) {
			byte[] d = m.getOrDefault(file << 8 | e, new byte[0]);
			o.writeInt(at); o.writeInt(d.length); o.writeInt(0); o.writeInt(0);
			at += d.length;
		}
		for (int e = 0; e < n; e++) o.write(m.getOrDefault(file << 8 | e, new byte[0]));
		return o.bytes();
	}

	// every chunk the code loads, and the images rebuilt with a palette chunk {image, first palette, last palette}
	static final String REQUIRED = "0-1 256-258 513-518 768-808 1024-1071 1280-1281 1536-1547 1792-1799 2048 2050-2057 "
			+ "2304-2318 2560-2578 2816-2879 2885-2902 3072-3078 3328-3329";
	static final int[][] SWAPPED = {{517, 768, 798}, {518, 768, 798}, {1540, 2578, 2578}, {1542, 2578, 2578}, {1536, 2816, 2879}, {1538, 2816, 2879}};

	static void check(Path out) throws Exception {
		Map<Integer, byte[]> read = new HashMap<>();
		StringBuilder sizes = new StringBuilder();
		for (int f = 0; f <= 13; f++) {
			byte[] b = Files.readAllBytes(out.resolve(f + ".v"));
			if (b.length > 15700) fail(f + ".v is " + b.length + " bytes, over 15,700");
			DataInputStream d = new DataInputStream(new ByteArrayInputStream(b));
			d.skipBytes(8);
			int n = d.readInt();
			d.skipBytes(12);
			for (int e = 0; e < n; e++) {
				int off = d.readInt(), size = d.readInt();
				d.skipBytes(8);
				// A chunk must lie after the table and inside the file.
				if (off < 24 + 16 * n || size < 0 || off + size > b.length) fail("chunk " + (f << 8 | e) + " out of bounds");
				read.put(f << 8 | e, Arrays.copyOfRange(b, off, off + size));
			}
			sizes.append(' ').append(f).append(".v ").append(b.length);
		}
		for (String r : REQUIRED.split(" ")) {
			String[] ab = r.split("-");
			for (int id = Integer.parseInt(ab[0]); id <= Integer.parseInt(ab[ab.length - 1]); id++)
				if (read.getOrDefault(id, new byte[0]).length == 0) fail("chunk " + id + " missing");
		}
		for (int[] s : SWAPPED)
			for (int pal = s[1]; pal <= s[2]; pal++) {   // ResourceManager.buildImage: 1,024-byte palette, 10,240-byte image
				byte[] img = rebuild(read.get(s[0]), read.get(pal));
				// The palette must stay within 1,024 bytes, the rebuilt image within 10,240, and
				// ImageIO must decode it.
				if (read.get(pal).length > 1024 || img.length > 10240 || ImageIO.read(new ByteArrayInputStream(img)) == null)
					fail("image " + s[0] + " with palette " + pal + " does not rebuild");
			}
		System.out.println("DataGen: " + read.size() + " chunks;" + sizes);
	}

	// ResourceManager.buildImage: signature + IHDR (33 bytes), the palette chunk, then the rest without PLTE
	static byte[] rebuild(byte[] img, byte[] pal) throws IOException {
		Out o = new Out();
		// 33 bytes = 8 signature + 12 IHDR length and type + 13 data + 4 CRC.
		o.write(img, 0, 33);
		o.write(pal);
		DataInputStream d = new DataInputStream(new ByteArrayInputStream(img, 33, img.length - 33));
		// The PNG type codes IEND and PLTE as ints. Each read takes the data plus its 4-byte CRC.
		for (int type = 0; type != 0x49454E44; ) {
			int len = d.readInt();
			type = d.readInt();
			byte[] data = new byte[len + 4];
			d.readFully(data);
			// Every chunk but PLTE is copied, tRNS and IEND included, so the image keeps its own
			// transparency.
			if (type != 0x504C5445) { o.writeInt(len); o.writeInt(type); o.write(data); }
		}
		return o.bytes();
	}
}
