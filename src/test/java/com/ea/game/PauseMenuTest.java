package com.ea.game;

import static harness.MidletHarness.DOWN;
import static harness.MidletHarness.FIRE;
import static harness.MidletHarness.LEFT;
import static harness.MidletHarness.RIGHT;
import static harness.MidletHarness.SOFT1;
import static harness.MidletHarness.UP;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import harness.GameTest;
import org.junit.Test;

/** In a match (issue 6): pause and resume, timeout, substitutions, statistics, quit, the MIDlet paused, save and restore. */
public class PauseMenuTest extends GameTest {
    private Object c(String check) throws Exception {
        // Check methods run inside the emulator, called by class and method name through the
        // harness.
        return h.call("com.ea.game.PauseMenuChecks", check);
    }

    private int[] clock() throws Exception {
        return (int[]) c("clock");
    }

    private boolean running() throws Exception {
        return (Boolean) c("running");
    }

    private int frame() throws Exception {
        // Used as the measure of time passing, so frozen and running are told apart by how far it
        // moves.
        return (Integer) h.getStatic("com.ea.game.ResourceManager", "totalTime");
    }

    private String text(String array, int i) throws Exception {
        return ((Object[]) gsm(array))[i].toString();
    }

    private Object panel(String name, String member) throws Exception {
        return field(gsm(name), member);
    }

    /** Main menu, Play now, Select, tips question: Never; then the match runs. */
    private void startMatch() throws Exception {
        toMainMenu();
        h.tap(FIRE);
        waitAt("exhibition setup", 6, 8);
        h.tap(FIRE);
        // The tips question must be up before FIRE, which answers Never.
        h.waitUntil("tips question", 3000, () -> popup(14));
        h.tap(FIRE);
        h.waitUntil("match runs", 10000, this::running);
    }

    private void pauseMenu() throws Exception {
        h.tap(SOFT1);
        waitAt("pause menu", 3, 5);
    }

    /** Play goes on until the user's team has the ball in play (Select inbounds it), then the pause menu. */
    private void pauseWithUserBall() throws Exception {
        while (true) {
            // Up to 120 s of play; FIRE inbounds the ball when the user's team waits to, so play
            // moves on to the ball in play.
            h.waitUntil("the user's ball in play", 120000, () -> {
                int ball = (Integer) c("userBall");
                if (ball == 1) h.tap(FIRE);
                return ball == 2;
            });
            pauseMenu();
            // The ball can change hands between the wait and the pause; if it did, resume and try
            // again.
            if ((Integer) c("userBall") == 2) return;
            h.tap(SOFT1);
        }
    }

    /** Job 1 (and 5): Back freezes the match under the pause menu, Back resumes it where it stopped and it keeps running;
     *  Options from the pause menu (no language there) and back. */
    @Test public void backPausesAndResumes() throws Exception {
        startMatch();
        // Play clock below 179000 shows it has begun counting down, so the freeze below means
        // something.
        h.waitUntil("clock runs", 20000, () -> clock()[1] < 179000);
        pauseMenu();
        int[] frozen = clock();
        int start = frame();
        // 500 units pass with the pause menu up, yet the clock and scores stay unchanged.
        h.waitUntil("frames pass", 3000, () -> frame() > start + 500);
        assertArrayEquals(frozen, clock());
        choose(505);
        waitAt("options", 7, 2);
        // Options from the pause menu has only 2 items, no language.
        assertEquals(2, panel("mainPanel", "itemCount"));
        h.tap(SOFT1);
        waitAt("pause menu", 3, 5);
        assertEquals(505, focused());
        h.tap(SOFT1);
        // The game time must pass more than 500 beyond its frozen value.
        h.waitUntil("match runs on", 3000, () -> clock()[0] > frozen[0] + 500);
        assertTrue("Back's release does not pause it again", running());
    }

    /** Job 2: Timeout only with the user's ball in play and timeouts left; chosen, it greys, and popup 5 follows. */
    @Test public void timeoutIsCalledWithTheBallAndAnnounced() throws Exception {
        startMatch();
        pauseMenu();
        h.tap(DOWN);
        // With Timeout unavailable, DOWN skips it and lands on Substitutions (502), not Timeout
        // (503).
        h.waitUntil("Substitutions focused: no timeout at the tip-off", 3000, () -> focused() == 502);
        h.tap(SOFT1);
        // Set while play runs, before pausing with the user's ball, so only the missing timeouts
        // grey the item.
        c("noTimeoutsLeft");
        pauseWithUserBall();
        h.tap(DOWN);
        h.waitUntil("Substitutions focused: no timeouts left", 3000, () -> focused() == 502);
        // Restored before resuming, so the next pause offers Timeout.
        c("threeTimeouts");
        h.tap(SOFT1);
        pauseWithUserBall();
        h.tap(DOWN);
        h.waitUntil("Timeout focused", 3000, () -> focused() == 503);
        h.tap(FIRE);
        // Three timeouts become two.
        h.waitUntil("one timeout used", 3000, () -> (Integer) c("timeouts") == 2);
        // Choosing Timeout returns the focus to 500, and Timeout is now greyed.
        assertEquals(500, focused());
        h.tap(DOWN);
        h.waitUntil("Timeout greyed", 3000, () -> focused() == 502);
        h.tap(SOFT1);
        h.waitUntil("timeout popup", 3000, () -> popup(5));
        // The notice ends with the user's team name.
        assertTrue(gsm("messageText").toString().endsWith((String) c("userTeamName")));
        h.tap(FIRE);
        h.waitUntil("play resumes", 3000, this::running);
    }

    /** Job 3: starters and bench; a starter then a bench player swaps them in the lineup at once, on court at the next
     *  dead ball (the tip-off here) with popup 2; Back from the bench to the starters, then to the pause menu. */
    @Test public void substitutionIsShownAtOnceAndMadeAtTheNextDeadBall() throws Exception {
        startMatch();
        pauseMenu();
        int[] before = (int[]) c("lineup");
        choose(502);
        waitAt("substitutions", 4, 7);
        String starter = text("starterTexts", 1);
        String sub = text("benchTexts", 1);
        assertEquals(c("name0"), starter.trim());
        h.tap(FIRE);
        // FIRE on a starter moves to the bench panel (2); Back returns to the starters (1).
        h.waitUntil("bench focused", 3000, () -> (Integer) gsm("activePanelIndex") == 2);
        h.tap(SOFT1);
        h.waitUntil("starters focused", 3000, () -> (Integer) gsm("activePanelIndex") == 1);
        keys(FIRE, FIRE);
        h.waitUntil("lineup shows the swap", 3000, () -> sub.equals(text("starterTexts", 1)));
        assertEquals(starter, text("benchTexts", 1));
        int[] swapped = (int[]) c("lineup");
        // The shown lineup and bench swap at once; the court keeps the starter until the dead
        // ball.
        assertEquals(before[10], swapped[5]);
        assertEquals(before[5], swapped[10]);
        assertEquals("not on court yet", before[0], swapped[0]);
        h.tap(SOFT1);
        waitAt("pause menu", 3, 5);
        assertEquals(502, focused());
        h.tap(SOFT1);
        h.waitUntil("substitution popup", 3000, () -> popup(2));
        // Resuming reaches the tip-off, a dead ball, so the substitute is now on court.
        assertEquals(before[10], ((int[]) c("lineup"))[0]);
        assertTrue(gsm("messageText").toString().contains(sub.trim()));
        h.tap(FIRE);
        h.waitUntil("play resumes", 3000, this::running);
    }

    /** Issue 12: a substitution made in play waits for the user's timeout; the timeout's notice, then the substitution's;
     *  the new player then stays on court, also when the ball enters another zone after the match was saved by pauseApp
     *  and continued after a restart. */
    @Test public void substitutionInPlayIsMadeAtATimeoutAndKept() throws Exception {
        startMatch();
        c("threeTimeouts");
        pauseWithUserBall();
        int[] before = (int[]) c("lineup");
        choose(502);
        waitAt("substitutions", 4, 7);
        keys(FIRE, FIRE);   // the first starter, then the first bench player
        // Waits on the match's own lineup, not the screen texts.
        h.waitUntil("lineup shows the swap", 3000, () -> ((int[]) c("lineup"))[5] == before[10]);
        h.tap(SOFT1);
        waitAt("pause menu", 3, 5);
        choose(503);
        h.waitUntil("one timeout used", 3000, () -> (Integer) c("timeouts") == 2);
        h.tap(SOFT1);
        h.waitUntil("timeout popup", 3000, () -> popup(5));
        int shown = frame();
        // With 500 units passed and no key pressed, the notice must still be up.
        h.waitUntil("time to read it", 3000, () -> frame() > shown + 500);
        assertTrue("the timeout popup stays until OK", popup(5));
        h.tap(FIRE);
        h.waitUntil("substitution popup", 3000, () -> popup(2));
        h.tap(FIRE);
        h.waitUntil("play resumes", 3000, this::running);
        // After both notices the substitute is on court.
        assertEquals(before[10], ((int[]) c("lineup"))[0]);
        // pauseApp saves the match; the relaunch, Play now and Yes bring it back in its pause
        // menu.
        h.pauseApp();
        relaunch();
        h.tap(FIRE);
        h.waitUntil("resume question", 3000, () -> popup(6));
        h.tap(FIRE);
        h.waitUntil("restored in its pause menu", 10000, () -> at(3, 5) && h.getStatic("com.ea.game.GameCanvas", "session") != null);
        h.tap(SOFT1);
        h.waitUntil("play resumes", 3000, this::running);
        // Forces the squad to take its formation anew; the substitute must survive it ([0] equals
        // [5]) and the starter stays on the bench ([10]).
        c("newZone");
        int start = frame();
        h.waitUntil("frames pass", 3000, () -> frame() > start + 300);
        int[] after = (int[]) c("lineup");
        assertEquals(before[10], after[0]);
        assertEquals(after[5], after[0]);
        assertEquals(before[0], after[10]);
    }

    /** Job 4: team comparison, home and away players (paging, column scrolling), Back at each level. */
    @Test public void statisticsShowTheMatchFigures() throws Exception {
        startMatch();
        pauseMenu();
        // The basket is added before the statistics open, so they show it.
        c("homeBasket");
        choose(504);
        waitAt("statistics menu", 11, 32);
        h.tap(FIRE);
        waitAt("team comparison", 11, 33);
        // The basket shows as "2" at index 0 and a 0 at index 2.
        assertEquals("2", text("comparisonTexts", 0));
        assertEquals("0", text("comparisonTexts", 2));
        h.tap(SOFT1);
        waitAt("statistics menu", 11, 32);
        keys(DOWN, FIRE);
        waitAt("home players", 11, 34);
        assertEquals("2", text("playerStatTexts", 0));
        // Total rebounds must equal offensive plus defensive exactly.
        assertEquals("rebounds, then offensive and defensive ones", Double.parseDouble(text("playerStatTexts", 1)),
                Double.parseDouble(text("playerStatTexts", 2)) + Double.parseDouble(text("playerStatTexts", 3)), 0);
        h.tap(RIGHT);
        h.waitUntil("columns scrolled", 3000, () -> (Integer) panel("rightPanel", "columnIndex") == 1);
        h.tap(LEFT);
        h.waitUntil("columns back", 3000, () -> (Integer) panel("rightPanel", "columnIndex") == 0);
        // Eight downs page past the first screen; both panels must scroll by the same offset.
        for (int i = 0; i < 8; i++) h.tap(DOWN);
        h.waitUntil("paged down", 3000, () -> (Integer) panel("leftPanel", "scrollOffset") > 0
                && panel("leftPanel", "scrollOffset").equals(panel("rightPanel", "scrollOffset")));
        h.tap(SOFT1);
        waitAt("statistics menu", 11, 32);
        // Back refocuses the home players item (3003).
        assertEquals(3003, focused());
        keys(DOWN, FIRE);
        waitAt("away players", 11, 35);
        assertEquals("0", text("playerStatTexts", 0));
        keys(SOFT1, SOFT1);
        waitAt("pause menu", 3, 5);
        assertEquals(504, focused());
    }

    /** Job 6: Quit asks popup 3; No stays in the match, Yes leaves to the main menu, keeping the match to resume; a new
     *  exhibition then asks popup 6, whose No goes to the setup. */
    @Test public void quitAsksAndYesLeavesToTheMainMenu() throws Exception {
        startMatch();
        pauseMenu();
        choose(507);
        h.waitUntil("quit question", 3000, () -> popup(3));
        h.tap(FIRE);        // No, highlighted first
        waitAt("pause menu", 3, 5);
        assertNotNull(h.getStatic("com.ea.game.GameCanvas", "session"));
        // Taken before Yes, to compare with what leaving saves.
        byte[] match = (byte[]) c("state");
        choose(507);
        h.waitUntil("quit question", 3000, () -> popup(3));
        keys(UP, FIRE);     // Yes
        h.waitUntil("main menu", 5000, () -> at(2, 0) && h.getStatic("com.ea.game.GameCanvas", "session") == null);
        // Leaving with Yes saved exactly this match.
        assertArrayEquals(match, (byte[]) c("record"));
        h.tap(FIRE);
        h.waitUntil("resume question", 3000, () -> popup(6));
        keys(DOWN, FIRE);   // No
        waitAt("exhibition setup", 6, 8);
        h.tap(FIRE);        // a new match, the MIDlet paused while it loads
        // The MIDlet is paused while the new match loads; the saved record must stay the old
        // match.
        h.waitUntil("loading", 3000, () -> (Boolean) h.getStatic("com.ea.game.BattleScreen", "loading"));
        h.pauseApp();
        h.startApp();
        h.waitUntil("new match runs", 10000, this::running);
        assertArrayEquals(match, (byte[]) c("record"));
    }

    /** Jobs 7 and 8: the MIDlet paused in play freezes the match and saves it, the pause menu is up on its return; after
     *  a restart Play now asks popup 6: Back returns, Yes restores the match (score, clock, players, ball) in its pause
     *  menu. */
    @Test public void interruptedMatchIsSavedAndRestored() throws Exception {
        startMatch();
        c("homeBasket");
        h.waitUntil("clock runs", 20000, () -> clock()[1] < 179000);
        h.pauseApp();
        // The match is frozen as soon as the MIDlet is paused.
        assertTrue((Boolean) h.getStatic("com.ea.game.BattleScreen", "paused"));
        h.startApp();
        waitAt("pause menu on return", 3, 5);
        int[] kept = clock();
        byte[] match = (byte[]) c("state");
        // The save made on pausing holds the current state byte for byte.
        assertArrayEquals(match, (byte[]) c("record"));
        relaunch();
        h.tap(FIRE);
        h.waitUntil("resume question", 3000, () -> popup(6));
        // Back from the resume question returns to the main menu and keeps the save.
        h.tap(SOFT1);
        waitAt("main menu", 2, 0);
        h.tap(FIRE);
        h.waitUntil("resume question", 3000, () -> popup(6));
        h.tap(FIRE);        // Yes, highlighted first
        h.waitUntil("restored in its pause menu", 10000, () -> at(3, 5) && h.getStatic("com.ea.game.GameCanvas", "session") != null);
        // The restored clock, scores and full state equal those before the restart.
        assertArrayEquals(kept, clock());
        assertEquals(2, kept[2]);
        assertArrayEquals(match, (byte[]) c("state"));
        h.tap(SOFT1);
        h.waitUntil("match runs on", 3000, () -> clock()[0] > kept[0]);
    }

    /** Job 8: a finished match deletes its save on the way out (Leave); Play now then goes straight to the setup. */
    @Test public void finishedMatchDeletesItsSave() throws Exception {
        startMatch();
        pauseMenu();
        h.pauseApp();
        h.startApp();
        // Pausing the MIDlet saved the match.
        assertNotNull(c("record"));
        h.setStatic("com.ea.game.SeasonData", "period", 3);     // the last quarter's last second
        h.setStatic("com.ea.game.SeasonData", "playTimer", 1000);
        c("homeBasket");
        h.tap(SOFT1);
        h.waitUntil("final score", 30000, () -> at(9, 38));
        while (!at(9, 41)) {    // the scores, the comparison, then the end-of-match menu
            Object screen = gsm("subState");
            h.tap(FIRE);
            // Each FIRE is followed by a wait for a new sub-state, so no screen is skipped.
            h.waitUntil("next screen", 3000, () -> !screen.equals(gsm("subState")));
        }
        // Leave (4102) deletes the save on the way out.
        choose(4102);
        h.waitUntil("main menu", 5000, () -> at(2, 0));
        // The save is gone, so Play now goes straight to the setup.
        assertNull(c("record"));
        h.tap(FIRE);
        waitAt("exhibition setup", 6, 8);
    }
}
