package com.ea.game;

import static harness.MidletHarness.DOWN;
import static harness.MidletHarness.FIRE;
import static harness.MidletHarness.LEFT;
import static harness.MidletHarness.RIGHT;
import static harness.MidletHarness.SOFT1;
import static harness.MidletHarness.SOFT2;
import static harness.MidletHarness.UP;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import harness.GameTest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Test;

/** Season mode (issue 7) and stand-alone playoffs (issue 8) through the keys: setup, save and continue, calendar,
 *  ticker, a played game, tables, the switch to the playoffs, the bracket, the title and the players it unlocks. */
public class SeasonTest extends GameTest {
    Object c(String check) throws Exception {
        // Runs the named static check of SeasonChecks inside the emulator.
        return h.call("com.ea.game.SeasonChecks", check);
    }

    int n(String check) throws Exception {
        return (Integer) c(check);
    }

    void waitFor(String what, long ms, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        h.waitUntil(what, ms, condition);
        settle();
    }

    /** Ids of the items of the menu on screen. */
    List<Integer> items() throws Exception {
        Object menu = gsm("mainPanel");
        List<Integer> ids = new ArrayList<>();
        // itemData holds 7 ints per item, with the id at offset 1.
        for (int i = 0; i < (Integer) field(menu, "itemCount"); i++) ids.add(((int[]) field(menu, "itemData"))[i * 7 + 1]);
        return ids;
    }

    String text(String array, int i) throws Exception {
        return ((Object[]) gsm(array))[i].toString();
    }

    Object grid(String name) throws Exception {
        return field(gsm("calendar"), name);
    }

    /** Main menu, Season (or Playoffs, menu item 3), the setup keys, Select: the hub. */
    void create(int item, int... setupKeys) throws Exception {
        toMainMenu();
        settle();
        choose(item);
        // The two numbers are state and sub-state. The setup is sub-state 29 for a season and 12
        // for playoffs.
        waitAt("setup", 10, item == 2 ? 29 : 12);
        keys(setupKeys);
        h.tap(SOFT2);
        waitAt("hub", 10, 21);
    }

    /** A later launch, then Continue on the saved season (item 2) or playoffs (item 3). */
    void relaunchAndContinue(int item) throws Exception {
        relaunch();
        settle();
        choose(item);
        // Continue-or-new is sub-state 30 for a season and 13 for playoffs.
        waitAt("continue or new", 10, item == 2 ? 30 : 13);
        h.tap(FIRE);
        waitAt("hub", 10, 21);
    }

    /** The menu item with this id focused and selected, then the given screen. */
    void hub(int id, int subState) throws Exception {
        choose(id);
        waitAt("screen " + subState, 10, subState);
    }

    /** The calendar's cursor moved right by days, one key at a time. */
    void right(int days) throws Exception {
        for (int i = 0; i < days; i++) {
            // Each tap waits until the day changes, so a count of days means exactly that many
            // moves.
            int before = (Integer) grid("day");
            h.tap(RIGHT);
            waitFor("cursor moves", 3000, () -> (Integer) grid("day") != before);
        }
    }

    /** Calendar on the given day's played user game: its result, then Next. */
    void resultThenNext(int days) throws Exception {
        hub(2001, 22);
        right(days);
        h.tap(FIRE);
        waitAt("result", 10, 24);
        h.tap(FIRE);
    }

    /** Jobs 1-3: setup creates a saved season and opens the hub; after a restart Continue loads it; New asks first. */
    @Test public void newSeasonIsSavedAndContinuedAfterRestart() throws Exception {
        // One RIGHT on the setup moves the team from the default 12 to 13.
        create(2, RIGHT);
        assertEquals(Arrays.asList(2001, 2002, 2003, 2007), items());
        assertEquals(13, n("userTeam"));
        assertTrue((Boolean) c("seasonSaved"));
        relaunchAndContinue(2);
        assertEquals(13, n("userTeam"));
        h.tap(SOFT1);
        waitAt("main menu", 2, 0);
        choose(2);
        waitAt("continue or new", 10, 30);
        keys(DOWN, FIRE);
        waitFor("overwrite question", 3000, () -> popup(9));
        h.tap(FIRE);        // No, highlighted first
        waitAt("continue or new after No", 10, 30);
        h.tap(FIRE);
        waitFor("overwrite question", 3000, () -> popup(9));
        keys(UP, FIRE);     // Yes: a default season is written, then the setup
        waitAt("setup", 10, 29);
        // Yes writes a default season, so the team is back to 12.
        assertEquals(12, n("userTeam"));
    }

    /** Jobs 4 and 6: the calendar opens on the current day with the user's game marked; Simulate runs the ticker over
     *  the whole day and shows the user's result; the day is then marked won or lost; arrows cross into the next month. */
    @Test public void simulatingTheUsersGameRecordsTheWholeDay() throws Exception {
        create(2);
        int[] first = (int[]) c("firstGame");
        hub(2001, 22);
        // The calendar counts months and days from 0, so 9 is October and 27 the 28th. Game
        // entries count months from 1 (11 is November).
        assertEquals(9, grid("month"));    // 28 October, the first game day
        assertEquals(27, grid("day"));
        // The side mark is 1 for a home game and 2 for an away one.
        assertEquals(2 - first[2], ((int[]) grid("markSide"))[27]);
        assertEquals(9100 + first[1], ((int[]) grid("markId"))[27]);
        h.tap(FIRE);
        waitAt("game day", 10, 23);
        keys(DOWN, FIRE);
        waitFor("ticker", 3000, () -> at(13, 36));
        waitFor("result", 20000, () -> at(10, 24));
        assertEquals(14, gsm("historyCount"));
        // 30 decisions are the day's 15 games, each counted twice.
        assertEquals(30, n("decisions"));
        int[] record = (int[]) c("userRecord");
        assertEquals(1, record[0] + record[1]);
        assertArrayEquals(new int[] {record[2], record[3]}, (int[]) gsm("resultScores"));
        h.tap(FIRE);
        waitAt("calendar", 10, 22);
        // The result mark is 1 for a win and 2 for a loss.
        assertEquals(record[0] == 1 ? 1 : 2, ((int[]) grid("markResult"))[27]);
        int[] next = (int[]) c("secondGame");      // the user's next game, in November
        // Four moves from 28 October pass 29, 30 and 31 and reach 1 November.
        right(4);
        assertEquals(10, grid("month"));
        assertEquals(11, next[0]);
        // Day marks are indexed by day of month minus 1.
        assertTrue(((int[]) grid("markSide"))[next[1] - 1] != 0);
    }

    /** Job 6: Back stops the ticker at once and keeps what it simulated, also after a restart. */
    @Test public void backStopsTheTickerAndSaves() throws Exception {
        create(2);
        hub(2001, 22);
        h.tap(FIRE);
        waitAt("game day", 10, 23);
        keys(DOWN, FIRE);
        // At least one game is decided before Back, so the ticker has kept something.
        h.waitUntil("a game simulated", 3000, () -> n("decisions") >= 2);
        h.tap(SOFT1);
        waitAt("calendar", 10, 22);
        int done = n("decisions");
        // Fewer than 30 decisions shows Back stopped the ticker before the day was done.
        assertTrue(done < 30);
        relaunchAndContinue(2);
        assertEquals(done, n("decisions"));
    }

    /** Job 5: Play simulates the day's other games, then the match runs with the season's quarters (1 minute); its end
     *  (the clock moved to the last second, the home side a basket up) records the score, the standings and the
     *  players' statistics, and shows the result. */
    @Test public void playedGameIsRecorded() throws Exception {
        create(2, DOWN, LEFT, LEFT);
        boolean home = ((int[]) c("firstGame"))[2] == 1;
        hub(2001, 22);
        h.tap(FIRE);
        waitAt("game day", 10, 23);
        h.tap(FIRE);
        waitFor("tips question", 20000, () -> popup(14));
        // 28 decisions are the 14 other games of the day, decided before the match starts.
        assertEquals(28, n("decisions"));
        h.tap(FIRE);        // Never
        // A clock below 58,000 of the 60,000 ms quarter shows the match is running.
        h.waitUntil("clock runs", 20000, () -> h.getStatic("com.ea.game.GameCanvas", "session") != null
                && n("clock") > 0 && n("clock") < 58000);
        assertEquals(60000, h.getStatic("com.ea.game.BattleScreen", "quarterLength"));
        // The match jumps to period 3 with 1000 ms left and the home side a basket up, so it ends
        // with the home side ahead.
        h.setStatic("com.ea.game.SeasonData", "period", 3);
        h.setStatic("com.ea.game.SeasonData", "playTimer", 1000);
        h.call("com.ea.game.PauseMenuChecks", "homeBasket");
        h.waitUntil("final score", 30000, () -> at(9, 38));
        // Each FIRE waits for the sub-state to change, so one tap moves on exactly one screen.
        while (!at(9, 41)) {    // the scores, the comparison, then the end-of-match menu: Leave
            Object screen = gsm("subState");
            h.tap(FIRE);
            h.waitUntil("next screen", 3000, () -> !screen.equals(gsm("subState")));
        }
        choose(4102);
        waitAt("season result", 10, 24);
        int[] record = (int[]) c("userRecord");
        assertEquals(1, record[0] + record[1]);
        // The user's win must match the home score being higher exactly when the user is at home.
        assertEquals(record[0] == 1, record[2] > record[3] == home);
        assertArrayEquals(new int[] {record[2], record[3]}, (int[]) gsm("resultScores"));
        assertEquals(30, n("decisions"));
        // The first starter has played one game.
        assertEquals(1, record[4]);
    }

    /** The first game day's match played, then Pause, Quit match, Yes: back on the calendar. */
    void quitFirstMatchMidway() throws Exception {
        create(2);
        hub(2001, 22);
        h.tap(FIRE);
        waitAt("game day", 10, 23);
        h.tap(FIRE);
        waitFor("tips question", 20000, () -> popup(14));
        h.tap(FIRE);
        h.waitUntil("match", 10000, () -> h.getStatic("com.ea.game.GameCanvas", "session") != null);
        h.waitUntil("clock runs", 20000, () -> n("clock") > 0 && n("clock") < 175000);
        h.tap(SOFT1);
        waitAt("pause menu", 3, 5);
        choose(507);
        waitFor("quit question", 3000, () -> popup(3));
        // UP then FIRE answers Yes.
        keys(UP, FIRE);
        waitAt("calendar", 10, 22);
    }

    /** Jobs 3 and 5: a season match quit midway is kept; after a restart the hub offers Resume, which restores it. */
    @Test public void quitMatchIsResumedFromTheHub() throws Exception {
        quitFirstMatchMidway();
        // The clock at quit time must come back unchanged after the restore.
        int clock = n("clock");
        relaunchAndContinue(2);
        // Resume (2008) takes the calendar's place at the top of the hub.
        assertEquals(Arrays.asList(2008, 2002, 2003, 2007), items());
        h.tap(FIRE);
        h.waitUntil("match restored in its pause menu", 20000, () -> h.getStatic("com.ea.game.GameCanvas", "session") != null && at(3, 5));
        assertEquals(clock, n("clock"));
    }

    /** Job 6: Simulate on the day of a quit match decides that game once: the saved match is gone, the hub offers the
     *  calendar again, not Continue. */
    @Test public void simulatingAQuitMatchEndsIt() throws Exception {
        quitFirstMatchMidway();
        h.tap(FIRE);
        waitAt("game day", 10, 23);
        // With a quit match on the day, 2203 takes the place of the 2201 offered otherwise.
        assertEquals(Arrays.asList(2203, 2202), items());
        keys(DOWN, FIRE);
        waitFor("result", 20000, () -> at(10, 24));
        int[] record = (int[]) c("userRecord");
        assertEquals(1, record[0] + record[1]);
        h.tap(FIRE);
        waitAt("calendar", 10, 22);
        h.tap(SOFT1);
        waitAt("hub", 10, 21);
        assertEquals(Arrays.asList(2001, 2002, 2003, 2007), items());
    }

    /** Job 5: Play game on a later day decides the quit match through the ticker: Back at the tips question finds the
     *  saved match gone, the hub offers the calendar, the quit game is counted once and the later day is still to play. */
    @Test public void playingALaterDayEndsTheQuitMatch() throws Exception {
        quitFirstMatchMidway();
        ((int[]) h.getStatic("com.ea.game.GameCanvas", "settings"))[11] = 1;     // tips asked again, not Never
        int[] next = (int[]) c("secondGame");
        // Moves from 28 October: a game in October needs day - 28, one in November needs day + 3.
        // For example, 2 November needs 5.
        right(next[0] == 10 ? next[1] - 28 : next[1] + 3);
        h.tap(FIRE);
        waitAt("game day", 10, 23);
        assertEquals(Arrays.asList(2201, 2202), items());
        h.tap(FIRE);
        waitFor("tips question", 20000, () -> popup(14));
        h.tap(SOFT1);
        waitAt("hub", 10, 21);
        assertEquals(Arrays.asList(2001, 2002, 2003, 2007), items());
        int[] record = (int[]) c("userRecord");
        assertEquals(1, record[0] + record[1]);
        assertEquals("the later day's game, still to play", 1, n("unplayedToday"));
    }

    /** Job 7: player statistics of the user's team (paged down no further than its last page, the same height when
     *  laid out again), key 3 for the next team; the comparison skips the user's team. */
    @Test public void statisticsShowAnyTeamAndTheComparison() throws Exception {
        // Eleven LEFT moves take the team from 12 to 1.
        create(2, LEFT, LEFT, LEFT, LEFT, LEFT, LEFT, LEFT, LEFT, LEFT, LEFT, LEFT);
        assertEquals(1, n("userTeam"));
        c("simulateThreeDays");
        hub(2002, 25);
        h.tap(FIRE);
        waitAt("player statistics", 10, 26);
        String[] names = (String[]) c("firstStarters");
        assertEquals(names[0], text("playerTexts", 1));
        assertTrue(Double.parseDouble(text("playerStatTexts", 0)) > 0);
        Object left = gsm("leftPanel");
        int pages = (Integer) field(left, "pageCount");
        // Three taps more than there are pages try to push past the last one.
        for (int i = 0; i < pages + 3; i++) h.tap(DOWN);
        h.waitUntil("last page", 3000, () -> (Integer) field(left, "pageIndex") >= pages);
        settle();
        assertEquals("no further than the last page", pages, (int) (Integer) field(left, "pageIndex"));
        h.tap(UP);
        h.waitUntil("a page back", 3000, () -> (Integer) field(left, "pageIndex") == pages - 1);
        int[] heights = (int[]) c("relayoutHeights");
        assertEquals("laid out again, the table keeps its height", heights[0], heights[1]);
        h.tap('3');
        waitFor("next team", 3000, () -> (Integer) gsm("statsTeam") == 2);
        assertEquals(names[1], text("playerTexts", 1));
        h.tap(SOFT1);
        waitAt("statistics menu", 10, 25);
        keys(DOWN, FIRE);
        waitAt("comparison", 10, 27);
        // Index 0 is the user's team and index 2 the opponent. RIGHT goes from ATL (0) to CHA (2),
        // past the user's BOS (1).
        assertEquals("BOS", text("comparisonHeaderTexts", 0));
        assertEquals("ATL", text("comparisonHeaderTexts", 2));
        h.tap(RIGHT);
        waitFor("next opponent", 3000, () -> (Integer) gsm("statsTeam") == 2);
        assertEquals("CHA", text("comparisonHeaderTexts", 2));
    }

    /** Job 8: the conference table leads with the division leaders, then orders by wins; a division table by wins. */
    @Test public void standingsOrderTheConferenceAndTheDivisions() throws Exception {
        create(2);
        c("simulateThreeDays");
        String[] teams = ((String) c("table")).split(",");
        hub(2003, 28);
        List<String> east = new ArrayList<>();
        for (int row = 0; row < 15; row++) {
            // Each row holds 4 texts: abbreviation, wins, losses, percentage.
            String abbr = text("standingsTexts", row * 4);
            int w = Integer.parseInt(text("standingsTexts", row * 4 + 1)), l = Integer.parseInt(text("standingsTexts", row * 4 + 2));
            assertEquals(3, w + l);
            // The percentage is 100 * w / 3 in integer division, so 2-1 shows 66.
            assertEquals(100 * w / 3, Integer.parseInt(text("standingsTexts", row * 4 + 3)));
            east.add(abbr + " " + w);
        }
        for (int div = 0; div < 3; div++) {     // each East division's leader is in the first four rows
            int best = -1;
            for (String t : teams) if (t.split(" ")[1].equals("" + div)) best = Math.max(best, Integer.parseInt(t.split(" ")[2]));
            boolean led = false;
            for (int row = 0; row < 4; row++) {
                String[] r = east.get(row).split(" ");
                for (String t : teams) led |= t.startsWith(r[0] + " " + div + " ") && Integer.parseInt(r[1]) == best;
            }
            assertTrue("leader of division " + div, led);
        }
        // Only rows after the first four, where the division leaders sit, must be in descending
        // order of wins.
        for (int row = 5; row < 15; row++) {
            assertTrue(Integer.parseInt(east.get(row).split(" ")[1]) <= Integer.parseInt(east.get(row - 1).split(" ")[1]));
        }
        h.tap(RIGHT);
        waitFor("Atlantic division", 3000, () -> (Integer) gsm("standingsDivision") == 0);
        for (int row = 0; row < 5; row++) {
            String abbr = text("standingsTexts", row * 4);
            assertTrue(Arrays.asList(teams).stream().anyMatch(t -> t.startsWith(abbr + " 0 ")));
            // row * 4 - 3 is the previous row's wins text.
            if (row > 0) assertTrue(Integer.parseInt(text("standingsTexts", row * 4 + 1)) <= Integer.parseInt(text("standingsTexts", row * 4 - 3)));
        }
    }

    /** Job 9: the regular season ends qualified: popup 10, the hub offers the playoffs, the series length is chosen and
     *  the hub switches to playoff mode. */
    @Test public void qualifiedSeasonSwitchesToThePlayoffs() throws Exception {
        create(2, DOWN, DOWN, LEFT);       // 5 games
        c("winAll");                        // Next on the last result leads straight to the outcome
        resultThenNext(0);
        waitFor("qualified", 10000, () -> popup(10));
        h.tap(FIRE);
        waitAt("hub", 10, 21);
        // The playoffs entry, 2004, leads the hub once qualified.
        assertEquals(Arrays.asList(2004, 2001, 2002, 2003, 2007), items());
        h.tap(FIRE);
        waitAt("series length", 10, 20);
        keys(RIGHT, SOFT2);
        waitAt("hub in playoff mode", 10, 21);
        assertEquals(Arrays.asList(2001, 2002, 2006, 2007), items());
        assertTrue("a playoff game is next", (Boolean) c("playoffGameNext"));
        assertEquals(5, n("seriesStage"));
    }

    /** Job 9: not qualified: popup 11 (after the day's last game is simulated), then the hub's Simulate plays the
     *  playoffs out to a champion. */
    @Test public void unqualifiedSeasonSimulatesThePlayoffs() throws Exception {
        create(2, DOWN, DOWN, LEFT);
        c("loseAllButOne");
        // Next on the user's result simulates the one game left, which ends the season.
        resultThenNext(0);
        waitFor("season over", 10000, () -> popup(11));
        h.tap(FIRE);
        waitAt("hub", 10, 21);
        // The hub focuses Simulate, 2005.
        assertEquals(2005, focused());
        h.tap(FIRE);
        waitFor("playoffs simulated", 30000, () -> at(10, 22));
        assertTrue("playoffs over", (Boolean) c("playoffsOver"));
    }

    /** Job 10: on its day the All-Star game (team 30 hosts 31, built from each conference's players) is simulated. */
    @Test public void allStarGameOnItsDay() throws Exception {
        create(2);
        int allStar = n("simulateToAllStar");
        int decisions = n("decisions");
        hub(2001, 22);
        right(n("daysToAllStar"));
        h.tap(FIRE);
        waitAt("game day", 10, 23);
        keys(DOWN, FIRE);
        waitFor("result", 20000, () -> at(10, 24));
        assertEquals(allStar, n("selectedGame"));
        int[] conferences = (int[]) c("allStarConferences");
        // Players 0 to 11 (team 30) come from conference 0, and 12 to 23 from conference 1.
        for (int i = 0; i < 24; i++) assertEquals(i / 12, conferences[i]);
        // The All-Star game adds no wins or losses.
        assertEquals(decisions, n("decisions"));
    }

    // ---- stand-alone playoffs (issue 8)

    /** Jobs 1-3: setup creates saved playoffs and opens the hub in playoff mode; Continue after a restart; New asks. */
    @Test public void newPlayoffsAreSavedAndContinuedAfterRestart() throws Exception {
        create(3);
        assertEquals(Arrays.asList(2001, 2002, 2006, 2007), items());
        assertTrue((Boolean) c("playoffsSaved"));
        int[] seeds = (int[]) c("firstRound");
        // The default team, 12, is among the first-round teams.
        assertTrue(Arrays.stream(seeds).anyMatch(t -> t == 12));
        relaunchAndContinue(3);
        assertArrayEquals(seeds, (int[]) c("firstRound"));
        h.tap(SOFT1);
        waitAt("main menu", 2, 0);
        choose(3);
        waitAt("continue or new", 10, 13);
        keys(DOWN, FIRE);
        waitFor("overwrite question", 3000, () -> popup(7));
        keys(UP, FIRE);
        waitAt("setup", 10, 12);
    }

    /** Job 4: after the first round (one game a series) the bracket's next round holds the round's winners. */
    @Test public void bracketCarriesTheWinnersForward() throws Exception {
        create(3);
        hub(2001, 22);
        h.tap(FIRE);
        waitAt("game day", 10, 23);
        keys(DOWN, FIRE);
        waitFor("result", 20000, () -> at(10, 24));
        h.tap(FIRE);
        waitFor("calendar", 30000, () -> at(10, 22));
        Set<String> winners = new HashSet<>(Arrays.asList(((String) c("firstRoundWinners")).split(",")));
        h.tap(SOFT1);
        waitAt("hub", 10, 21);
        hub(2006, 15);
        // From column 0 the semi-finals are at column 1 to the right; otherwise they are at column
        // 5 to the left.
        boolean west = (Short) gsm("bracketColumn") == 0;
        h.tap(west ? RIGHT : LEFT);
        waitFor("semi-finals", 3000, () -> (Short) gsm("bracketColumn") == (west ? 1 : 5));
        Set<String> shown = new HashSet<>();
        for (int i = 0; i < 4; i++) shown.add(text("bracketNameTexts", i));
        assertEquals(winners, shown);
    }

    /** Jobs 5 and 6: a title won with a locked team shows popup 13 and unlocks its bonus player, who then shows in
     *  the statistics (SeasonData.isEligible), also after a restart. */
    @Test public void titleUnlocksTheTeamsPlayerForGood() throws Exception {
        create(3);
        hub(2002, 25);
        h.tap(FIRE);
        waitAt("player statistics", 10, 26);
        assertEquals("", text("playerTexts", 17));        // row 8, the locked player, left out
        keys(SOFT1, SOFT1);
        waitAt("hub", 10, 21);
        c("winAll");
        resultThenNext(n("daysToSelected"));
        waitFor("title and unlock", 10000, () -> popup(13));
        assertTrue((Boolean) c("unlocked"));
        h.tap(FIRE);
        waitAt("hub", 10, 21);
        assertEquals(234, gsm("leftSoftTextId"));                   // the hub's labels, Back / Select, not the result's
        assertEquals("Back", gsm("leftSoftLabel").toString());
        assertEquals("Select", gsm("rightSoftLabel").toString());
        relaunchAndContinue(3);
        assertTrue((Boolean) c("unlocked"));
        hub(2002, 25);
        h.tap(FIRE);
        waitAt("player statistics", 10, 26);
        assertFalse(text("playerTexts", 17).isEmpty());
    }
}
