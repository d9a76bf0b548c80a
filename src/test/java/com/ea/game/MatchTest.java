package com.ea.game;

import static harness.MidletHarness.DOWN;
import static harness.MidletHarness.FIRE;
import static harness.MidletHarness.LEFT;
import static harness.MidletHarness.RIGHT;
import static harness.MidletHarness.SOFT1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import harness.GameTest;
import java.util.concurrent.Callable;
import org.junit.Test;

/** The exhibition match (issue 5): setup, play, breaks and end through the keys; then the rules it rests on. */
public class MatchTest extends GameTest {
    private static final String BS = "com.ea.game.BattleScreen";
    private static final String SD = "com.ea.game.SeasonData";
    /**
     * The direction key play keeps pressed across polls; 0 means none.
     */
    private int held;

    private Object c(String check) throws Exception {
        return h.call("com.ea.game.MatchChecks", check);
    }

    private int[] state() throws Exception {
        return (int[]) c("state");
    }

    private int bs(String field) throws Exception {
        return (Integer) h.getStatic(BS, field);
    }

    private String title() throws Exception {
        return field(gsm("mainPanel"), "titleText").toString();
    }

    /** Plays until done: Continue on the break screens, action to inbound, and with drive the user's carrier runs at
     *  the basket and shoots (action held until the shot starts). */
    private void play(String what, long ms, boolean drive, Callable<Boolean> done) throws Exception {
        h.waitUntil(what, ms, () -> {
            if (done.call()) return true;
            // These are the break screens; FIRE is Continue.
            if (at(9, 38) || at(9, 39)) {
                h.tap(FIRE);
                settle();
                return false;
            }
            int key = (Integer) c("move");
            // Without drive, only the inbound action passes through.
            if (!drive && key != FIRE) key = 0;
            // A held direction is let go when a different key is wanted, so two directions are
            // never held at once.
            if (held != 0 && held != key) {
                h.release(held);
                held = 0;
            }
            if (key == FIRE) {
                h.tap(FIRE);
                settle();
            } else if (key == 1) {
                h.press(FIRE);
                h.waitUntil("shot starts", 3000, () -> (Boolean) c("shotStarted"));
                h.release(FIRE);
            } else if (key != 0 && held == 0) {
                h.press(key);
                held = key;
            }
            return false;
        });
        // Let go on leaving, so the next step starts with no key down.
        if (held != 0) h.release(held);
        held = 0;
        settle();
    }

    /** A match from a first launch, started by the given check; the tip-off under way. */
    private void match(String check) throws Exception {
        startGame();
        h.waitUntil("canvas", 5000, () -> h.getStatic("com.ea.game.GameCanvas", "canvas") != null);
        c(check);
        h.waitUntil("match runs", 10000, () -> (Boolean) c("running"));
    }

    /** Wins the tip-off: action while the ball goes up. */
    private void winTip() throws Exception {
        h.waitUntil("jump ball tossed", 10000, () -> (Boolean) c("tossed"));
        h.tap(FIRE);
        // Done once the ball holder's side (index 7) equals the user's side (index 10).
        h.waitUntil("the user's team has the ball", 5000, () -> state()[7] == state()[10]);
    }

    /** The whole job: setup (home team, 1-minute quarters), loading, tip-off won with action, the user drives and
     *  scores or the opponents do; then the clock moved to the match's last second: the final score, the comparison,
     *  the end-of-match menu, Leave to the main menu. */
    @Test public void exhibitionFromSetupToEndOfMatchMenu() throws Exception {
        toMainMenu();
        h.tap(FIRE);
        waitAt("exhibition setup", 6, 8);
        h.tap(RIGHT);
        // RIGHT moves the home team from 12 to 13.
        h.waitUntil("next home team", 3000, () -> (Integer) gsm("selectedHomeTeam") == 13);
        keys(DOWN, DOWN, LEFT, LEFT);
        h.waitUntil("length focused", 3000, () -> (Integer) gsm("tabIndex") == 2);
        h.tap(FIRE);
        h.waitUntil("tips question", 3000, () -> popup(14));
        h.tap(FIRE);
        h.waitUntil("loading", 3000, () -> h.getStatic("com.ea.game.GameCanvas", "session") != null);
        h.waitUntil("match runs", 10000, () -> (Boolean) c("running"));
        int[] s = state();
        assertEquals("1-minute quarters", 60000, s[5]);
        assertEquals(13, s[8]);
        assertEquals("Down to the pickers made the user the away side", 1, s[10]);
        assertEquals("lined up for the jump ball", 1, s[11]);
        winTip();
        // Drives until either side has scored.
        play("a score", 90000, true, () -> state()[3] + state()[4] > 0);
        h.setStatic(SD, "period", 3);       // on to the last quarter's last second
        h.setStatic(SD, "playTimer", 1000);
        play("end-of-match menu", 60000, false, () -> at(9, 41));
        s = state();
        // Period 3 or later, the game clock at 0, and no tie.
        assertTrue(s[0] >= 3 && s[1] == 0 && s[3] != s[4]);
        // 4100 is the menu's first item; Leave is two items down at 4102.
        assertEquals(4100, focused());
        keys(DOWN, DOWN);
        h.waitUntil("Leave focused", 3000, () -> focused() == 4102);
        h.tap(FIRE);
        h.waitUntil("main menu", 5000, () -> at(2, 0));
        // Leaving the match clears the session.
        assertEquals(null, h.getStatic("com.ea.game.GameCanvas", "session"));
    }

    /** 24 seconds without a shot: the whistle, its notice, the ball to the other team with a new shot clock; their
     *  carrier faces the left basket straight on. The next whistle's notice leaves the texts as they were. */
    @Test public void shotClockViolationGivesTheBallAway() throws Exception {
        match("minuteMatch");
        String[] texts = (String[]) c("texts");
        winTip();
        int clock = state()[2];
        // Whistle 4 called on the user's side, waited for without driving so the shot clock runs
        // out.
        play("the user's team's shot clock violation", 80000, false, () -> state()[6] == 4 && state()[12] == state()[10]);
        // The shot clock started well above 20 s, so the violation comes from 24 s running out.
        assertTrue(clock > 20000);
        int[] s = state();
        assertEquals(24000, s[2]);
        assertEquals(texts[0], h.getStatic(BS, "subtitleText").toString());
        h.waitUntil("opponents inbound", 10000, () -> state()[7] == 1 - state()[10]);
        int[] turn = {-1};
        h.waitUntil("their carrier in play", 10000, () -> (turn[0] = (Integer) c("leftCarrierTurn")) >= 0);
        assertEquals("facing straight to the left", 0, turn[0]);
        c("bonusFoul");
        // The later notice must leave text 0 as it was read at the start.
        assertEquals(texts[0], ((String[]) c("texts"))[0]);
    }

    /** Action with the pass options open and no team-mate chosen yet: the options close and play goes on. */
    @Test public void passConfirmedWithoutATeamMateClosesTheOptions() throws Exception {
        match("minuteMatch");
        winTip();
        h.tap(FIRE);        // a short press opens the pass options
        // Bit 2 of stateFlags is set while the pass options are open.
        h.waitUntil("pass options", 3000, () -> (bs("stateFlags") & 2) != 0);
        c("confirmPassWithoutTarget");
        assertEquals(0, bs("stateFlags") & 2);
        int frame = (Integer) h.getStatic("com.ea.game.ResourceManager", "totalTime");
        // Play must run on for more than 100 ms of loop time.
        h.waitUntil("play goes on", 3000, () -> (Boolean) c("running")
                && (Integer) h.getStatic("com.ea.game.ResourceManager", "totalTime") > frame + 100);
    }

    /** A good shot from between the basket and the baseline goes in within a few frames and the opponents inbound (it
     *  stayed on the rim while the clock ran out). */
    @Test public void goodShotFromBehindTheRimScores() throws Exception {
        match("minuteMatch");
        winTip();
        // Paused, so the shooter is placed while nothing moves; Continue then resumes play.
        h.tap(SOFT1);
        waitAt("pause menu", 3, 5);
        c("shotFromBehindTheRim");
        h.tap(FIRE);        // Continue
        h.waitUntil("two points", 2000, () -> state()[3] + state()[4] == 2);
        h.waitUntil("opponents inbound", 10000, () -> state()[7] == 1 - state()[10]);
    }

    /** A shooting foul: two or three free throws (one if the shot went in), each aimed with two presses of action in
     *  the aim box; then play goes on. */
    @Test public void shootingFoulGivesFreeThrowsWithTheAimBox() throws Exception {
        match("minuteMatch");
        winTip();
        // Action is held so that a jump shot starts instead of the pass options.
        h.press(FIRE);
        h.waitUntil("jump shot", 3000, () -> (Boolean) c("shotStarted"));
        int awarded = (Integer) c("shootingFoul");
        h.release(FIRE);
        assertTrue(awarded == 2 || awarded == 3);
        h.waitUntil("aim box", 10000, () -> ((int[]) c("freeThrows"))[3] == 1 && bs("phase") == 1);
        int throwsLeft = ((int[]) c("freeThrows"))[2];
        // A made shot leaves a single throw, so fewer than awarded is allowed.
        assertTrue(throwsLeft >= 1 && throwsLeft <= awarded);
        for (int i = 1; i <= throwsLeft; i++) {
            h.waitUntil("aim box", 10000, () -> ((int[]) c("freeThrows"))[3] == 1 && bs("pendingAction") == 1);
            h.tap(FIRE);
            // Bit 8 clears once the first press has set the first line.
            h.waitUntil("first line set", 3000, () -> (bs("stateFlags") & 8) == 0);
            h.tap(FIRE);
            int taken = i;
            // Stat 0 here is attempts, so it counts each throw taken, made or not.
            h.waitUntil("free throw " + i, 5000, () -> ((int[]) c("freeThrows"))[0] == taken);
        }
        h.waitUntil("play goes on", 10000, () -> bs("phase") == 0 && ((int[]) c("freeThrows"))[2] == 0);
    }

    /** A sixth personal foul: "fouled out", the player leaves the lineup and the court at the dead ball, with the
     *  substitution notice, even when no one on the bench rates above 0. A fifth team foul: the bonus, two free
     *  throws for the fouled player. */
    @Test public void foulOutSubstitutesAndTheBonusGivesFreeThrows() throws Exception {
        match("minuteMatch");
        String[] texts = (String[]) c("texts");
        h.waitUntil("opponents' ball", 30000, () -> (Boolean) c("cpuBall"));
        // Must come before the sixth foul, which picks the substitute.
        c("weakBench");
        c("sixthFoul");
        // The notice is set at once, before the dead ball.
        assertEquals(texts[2], h.getStatic(BS, "subtitleText").toString());
        Object[] out = (Object[]) c("fouler");
        // He leaves the lineup at once, but the court only once the substitution notice shows.
        assertFalse("out of the lineup", (Boolean) out[2]);
        h.waitUntil("substitution notice", 10000, () -> popup(2));
        assertTrue(gsm("messageText").toString().contains((String) out[0]));
        assertFalse("off the court", (Boolean) ((Object[]) c("fouler"))[1]);
        h.tap(FIRE);
        play("opponents' ball", 60000, false, () -> (Boolean) c("cpuBall"));
        c("bonusFoul");
        assertTrue(h.getStatic(BS, "detailText").toString().endsWith(texts[1]));
        assertEquals("two free throws", 2, ((int[]) c("freeThrows"))[2]);
        play("free throws taken", 20000, false, () -> ((int[]) c("freeThrows"))[2] == 0 && bs("phase") == 0);
    }

    /** The breaks: each quarter's end with its title and Continue, halftime's team comparison, a tie after the 4th
     *  quarter goes to overtime (a jump ball), the final after it, the comparison, the end-of-match menu; Rematch
     *  starts the match again, with fresh stat rows that still name their players. */
    @Test public void quarterEndsOvertimeOnATieAndGameEnd() throws Exception {
        match("shortMatch");
        String[] texts = (String[]) c("texts");
        for (int q = 1; q <= 3; q++) {
            // shortMatch's 4-second quarters let periods run out quickly without driving.
            play("end of period " + q, 60000, false, () -> at(9, 38));
            // Texts 3 to 5 are the titles of quarters 1 to 3.
            assertEquals(texts[2 + q], title());
            assertEquals(q, state()[0]);
            h.tap(FIRE);
            if (q == 2) {
                waitAt("halftime comparison", 9, 39);
                h.tap(FIRE);
            }
            h.waitUntil("play resumes", 3000, () -> (Boolean) c("running"));
        }
        play("end of regulation", 60000, false, () -> {
            c("tie");
            return at(9, 38);
        });
        assertEquals(texts[6], title());
        int[] s = state();
        // Overtime is period 4.
        assertEquals("overtime", 4, s[0]);
        assertEquals(s[3], s[4]);
        assertEquals("overtime starts with a jump ball", 1, s[11]);
        h.tap(FIRE);
        h.waitUntil("overtime runs", 3000, () -> (Boolean) c("running"));
        play("end of overtime", 60000, false, () -> {
            c("homeLeads");
            return at(9, 38);
        });
        assertEquals(texts[7], title());
        assertEquals(4, state()[0]);
        h.tap(FIRE);
        waitAt("team comparison", 9, 39);
        h.tap(FIRE);
        waitAt("end-of-match menu", 9, 41);
        // FIRE on the first item is Rematch.
        h.tap(FIRE);
        h.waitUntil("rematch", 5000, () -> (Boolean) c("running"));
        s = state();
        assertEquals(0, s[0]);
        // The rematch keeps shortMatch's 4000 ms quarter length.
        assertEquals(4000, s[1]);
        assertEquals(0, s[3] + s[4]);
        assertTrue("the stat rows keep their players", (Boolean) c("rowsKeepIds"));
    }
}
