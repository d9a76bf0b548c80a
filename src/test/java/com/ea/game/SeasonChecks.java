package com.ea.game;

import java.io.IOException;

/** Runs inside the emulator (see SeasonTest): season state read, and days played through SeasonData as the game plays them. */
final class SeasonChecks {
    static int[] game(int g) {
        try {
            // A read failure gives null, and callers that index the result then throw.
            return SeasonData.readSchedule(g);
        } catch (IOException e) {
            return null;
        }
    }

    static boolean users(int[] game) {
        // Entry fields as used here: 2 month, 3 day, 4 visiting team, 5 home team, 6 stage.
        return game[4] == SeasonData.getUserTeam() || game[5] == SeasonData.getUserTeam();
    }

    /** The user's game g as if played and finished with the user winning or losing 30-10 (BattleScreen's teardown calls). */
    static void finish(int g, boolean win) {
        int[] e = game(g);
        // The rows are 2 sides by up to 16 players by 18 stat fields.
        int[][][] rows = new int[2][16][18];
        for (int side = 0; side < 2; side++) {
            // Side 0 is the home team (e[5]) and side 1 the visitor, the same order as the two
            // scores passed below.
            int team = e[side == 0 ? 5 : 4];
            // Only getTeamValue(team, 3) rows are reset, and that value must stay at 16 or below.
            for (int i = 0; i < SeasonData.getTeamValue(team, 3); i++) {
                SeasonData.resetStatRow(SeasonData.getRoster(team)[i], rows[side][i]);
            }
        }
        // This parses as (home is user) == win, so the home side scores 30 exactly when that
        // matches.
        boolean high = e[5] == SeasonData.getUserTeam() == win;
        SeasonData.selectGame(g);
        SeasonData.setPendingResult(high ? 30 : 10, high ? 10 : 30, rows[0], rows[1]);
        SeasonData.commitResult();
    }

    /** Plays out every active game (the user's lost) but the last one of the last day that is not the user's. */
    static void loseAllButOne() {
        int keep = -1;
        // The first pass keeps the last non-user game in iteration order, which is the one left
        // unplayed.
        for (int g = SeasonData.getNextMatch(-1); g >= 0; g = SeasonData.getNextMatch(g)) {
            if (!users(game(g))) keep = g;
        }
        for (int g = SeasonData.getNextMatch(-1); g >= 0; g = SeasonData.getNextMatch(g)) {
            if (g == keep) continue;
            if (users(game(g))) finish(g, false); else SeasonData.simulateMatch(g);
        }
        // The result is saved so a relaunch or the next screen sees it.
        SeasonData.saveState();
    }

    /** The first three game days simulated. */
    static void simulateThreeDays() {
        int day = 0;
        int last = -1;
        // A new day starts whenever the day-of-month changes. The loop stops once a fourth day
        // begins.
        for (int g = SeasonData.getNextMatch(-1); g >= 0 && day <= 3; g = SeasonData.getNextMatch(g)) {
            if (game(g)[3] != last) { day++; last = game(g)[3]; }
            if (day <= 3) SeasonData.simulateMatch(g);
        }
        SeasonData.saveState();
    }

    static int allStar() {
        int g = 0;
        while (game(g)[5] < 30) g++;
        return g;
    }

    /** Every game before the All-Star game (teams 30 and 31) simulated; its index. */
    static Integer simulateToAllStar() {
        int allStar = allStar();
        // Stops at the All-Star game, leaving it unplayed.
        for (int g = SeasonData.getNextMatch(-1); g < allStar; g = SeasonData.getNextMatch(g)) SeasonData.simulateMatch(g);
        SeasonData.saveState();
        return new Integer(allStar);
    }

    /** Days from the calendar's current day to game g's (same month or the next one). */
    static int daysTo(int g) {
        int[] e = game(g);
        int now = SeasonData.getCurrentIndex();
        int days = e[3] - SeasonData.getDay(now);
        // Months here are 1-based and February has 28 days. For example, from 28 October to a game
        // on 2 November: 2 - 28 + 31 = 5.
        return e[2] == SeasonData.getMonth(now) ? days : days + new int[] {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31}[SeasonData.getMonth(now) - 1];
    }

    static Integer daysToAllStar() {
        return new Integer(daysTo(allStar()));
    }

    static Integer selectedGame() { return new Integer(SeasonData.getCurrentMatch()); }
    static Integer seriesStage() { return new Integer(SeasonData.getLastPlayoffStage()); }

    /** The next game to play is a playoff game (stage 4 and up). */
    static Boolean playoffGameNext() {
        // A stage of 4 or more marks a playoff game.
        return game(SeasonData.getNextMatch(-1))[6] >= 4 ? Boolean.TRUE : Boolean.FALSE;
    }

    /** No game left, and both finalists in the bracket. */
    static Boolean playoffsOver() {
        // Both slots of round 3 being filled means a finalist pair is set.
        return SeasonData.getNextMatch(-1) < 0 && SeasonData.getBracketTeam(3, 0, 0, 0) >= 0 && SeasonData.getBracketTeam(3, 0, 0, 1) >= 0
                ? Boolean.TRUE : Boolean.FALSE;
    }

    /** The first starter's name as the statistics table shows it, of the user's team and of the next one. */
    static String[] firstStarters() {
        String[] names = new String[2];
        for (int i = 0; i < 2; i++) {
            unnamed.TextBuffer name = new unnamed.TextBuffer();
            try {
                ResourceManager.copyText(SeasonData.readPlayer(SeasonData.getRoster(SeasonData.getUserTeam() + i)[0]).shortName, name, 10, true);
            } catch (IOException e) {
            }
            names[i] = name.toString();
        }
        return names;
    }

    static Integer userTeam() { return new Integer(SeasonData.getUserTeam()); }
    static Boolean seasonSaved() { return SeasonData.hasProgress(1) ? Boolean.TRUE : Boolean.FALSE; }
    static Boolean playoffsSaved() { return SeasonData.hasProgress(2) ? Boolean.TRUE : Boolean.FALSE; }

    /** Wins plus losses of the 30 teams. */
    static Integer decisions() {
        int n = 0;
        // Each decided game adds one win and one loss, so a full day of 15 games gives 30.
        for (int t = 0; t < 30; t++) n += SeasonData.getWins(t, 0) + SeasonData.getLosses(t, 0);
        return new Integer(n);
    }

    /** The user's wins and losses, the score of the selected game, and the games played by his team's first starter. */
    static int[] userRecord() {
        int user = SeasonData.getUserTeam();
        int[] score = SeasonData.getScore(SeasonData.getCurrentMatch(), new int[2]);
        // Field 0 of a player's stats is games played.
        int[] stats = SeasonData.readPlayerFields(SeasonData.getRoster(user)[0], new int[18]);
        return new int[] {SeasonData.getWins(user, 0), SeasonData.getLosses(user, 0), score[0], score[1], stats[0]};
    }

    /** The user's first game: its index, opponent, and whether the user is at home. */
    static int[] firstGame() {
        int g = SeasonData.getNextUserGame(-1);
        int[] e = game(g);
        boolean home = e[5] == SeasonData.getUserTeam();
        return new int[] {g, home ? e[4] : e[5], home ? 1 : 0};
    }

    /** Unplayed games of the current day. */
    static Integer unplayedToday() {
        int n = 0;
        int day = SeasonData.getDay(SeasonData.getCurrentIndex());
        // Starts from the match before the day's first, so the first match counts if it is still
        // active.
        for (int g = SeasonData.getNextMatch(SeasonData.getFirstMatchOf(SeasonData.getCurrentIndex()) - 1); g >= 0 && game(g)[3] == day; g = SeasonData.getNextMatch(g)) n++;
        return new Integer(n);
    }

    /** Per team (index order) its abbreviation, division and wins: "ATL 2 1,BOS 0 3,...". */
    static String table() {
        StringBuffer b = new StringBuffer();
        for (int t = 0; t < 30; t++) {
            b.append(SeasonData.getLabel(t, 3)).append(' ').append(SeasonData.getTeamValue(t, 2)).append(' ').append(SeasonData.getWins(t, 0)).append(',');
        }
        return b.toString();
    }

    /** The All-Star teams: per player of teams 30 and 31, the conference of his own team (0 East, 1 West). */
    static int[] allStarConferences() {
        int[] out = new int[24];
        for (int t = 30; t < 32; t++) {
            for (int i = 0; i < 12; i++) {
                try {
                    out[(t - 30) * 12 + i] = SeasonData.getTeamValue(SeasonData.readPlayer(SeasonData.getRoster(t)[i]).teamIndex, 1);
                } catch (IOException e) {
                    out[(t - 30) * 12 + i] = -1;
                }
            }
        }
        return out;
    }

    /** Every active game played out, round after round; the user's won. */
    static void winAll() {
        for (int g = SeasonData.getNextMatch(-1); g >= 0; g = SeasonData.getNextMatch(g)) {
            if (users(game(g))) finish(g, true); else SeasonData.simulateMatch(g);
        }
        SeasonData.saveState();
    }

    static Integer daysToSelected() { return new Integer(daysTo(SeasonData.getCurrentMatch())); }
    static Boolean unlocked() { return GameCanvas.isUnlocked(SeasonData.getUserTeam()) ? Boolean.TRUE : Boolean.FALSE; }

    /** The first round's pairs as the bracket gives them: East then West, four pairs each. */
    static int[] firstRound() {
        int[] teams = new int[16];
        // i >> 3 is the conference, i >> 1 & 3 the pair and i & 1 the slot. For example, i 5 is
        // East, pair 2, second team.
        for (int i = 0; i < 16; i++) teams[i] = SeasonData.getBracketTeam(0, i >> 3, i >> 1 & 3, i & 1);
        return teams;
    }

    /** Nicknames of the winners of the first round in the user's conference, from the scores of its games. */
    static String firstRoundWinners() {
        StringBuffer b = new StringBuffer();
        int side = SeasonData.getTeamValue(SeasonData.getUserTeam(), 1);
        for (int p = 0; p < 4; p++) {
            int a = SeasonData.getBracketTeam(0, side, p, 0);
            int c = SeasonData.getBracketTeam(0, side, p, 1);
            int g = 0;
            while (game(g)[6] < 4 || !(game(g)[5] == a && game(g)[4] == c || game(g)[5] == c && game(g)[4] == a)) g++;
            int[] score = SeasonData.getScore(g, new int[2]);
            // score[0] belongs to the home team e[5].
            b.append(SeasonData.getLabel(score[0] > score[1] ? game(g)[5] : game(g)[4], 1)).append(',');
        }
        return b.toString();
    }

    /** Month and day of the user's game after the selected one. */
    static int[] secondGame() {
        int[] e = game(SeasonData.getNextUserGame(SeasonData.getCurrentMatch()));
        return new int[] {e[2], e[3]};
    }

    /** The match clock (ms left in the quarter). */
    static Integer clock() { return new Integer(SeasonData.getClock()); }

    /** The player table (left panel) laid out again, as after a change to its items: its height before and after. */
    static int[] relayoutHeights() throws Exception {
        // Holding GameCanvas.class's monitor keeps this layout from interleaving with code that
        // locks the same class.
        synchronized (GameCanvas.class) {
            java.lang.reflect.Field f = GameStateMachine.class.getDeclaredField("leftPanel");
            f.setAccessible(true);
            MenuList table = (MenuList) f.get(null);
            int before = table.contentHeight;
            // Marking the layout stale stands in for a change to the table's items.
            table.layoutValid = false;
            table.layout();
            return new int[] {before, table.contentHeight};
        }
    }
}
