package com.ea.game;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Runs inside the emulator (see PauseMenuTest): the match's state read, and a few pokes to reach a case quickly. */
final class PauseMenuChecks {
    /** Loaded and running, no menu over it. */
    static Boolean running() {
        // Any menu over the match, a pause or loading gives false, so tests can wait on it to mean
        // play is moving.
        return new Boolean(GameCanvas.getSession() != null && !BattleScreen.isLoading() && !BattleScreen.isPaused()
                && !GameStateMachine.isActive());
    }

    /** Game time, play clock, scores. */
    static int[] clock() {
        // The tests rely on this order: [1] is the play clock, [2] and [3] the scores of team 0
        // (home) and team 1.
        return new int[] {BattleScreen.getTime(), SeasonData.getClock(), BattleScreen.getTeam(0).score, BattleScreen.getTeam(1).score};
    }

    /** 2: the user's team has the ball in play; 1: it waits to inbound it (Select passes it in); 0: otherwise. */
    static Integer userBall() {
        Vehicle owner = SeasonData.getBallOwner();
        // No owner, or the ball with the other side, gives 0.
        if (owner == null || owner.side != BattleScreen.getUserSide()) {
            return new Integer(0);
        }
        // The user's team has the ball: selected mode 0 means in play (2), any other mode means
        // waiting to inbound (1).
        return new Integer(BattleScreen.getSelected().mode == 0 ? 2 : 1);
    }

    static Integer timeouts() {
        return new Integer(BattleScreen.getUserTeam().timeoutsLeft);
    }

    static String userTeamName() {
        return SeasonData.getLabel(BattleScreen.getUserTeam().teamId, 2).toString();
    }

    static void noTimeoutsLeft() {
        // Set directly so a test reaches the no-timeouts case without playing through the
        // timeouts.
        BattleScreen.getUserTeam().timeoutsLeft = 0;
    }

    static void threeTimeouts() {
        BattleScreen.getUserTeam().timeoutsLeft = 3;
    }

    /** The user's players on court, then the lineup the substitution screen shows, then its bench. */
    static int[] lineup() {
        int side = BattleScreen.getUserSide();
        // Layout: 0–4 on court, 5–9 the shown lineup, 10 the first bench player. A swap shows as
        // before[10] at [5] at once, and at [0] once made.
        int[] ids = new int[11];
        for (int i = 0; i < 5; i++) {
            ids[i] = BattleScreen.getUserTeam().slots[i].tuning.id;
            ids[5 + i] = SeasonData.getLineups()[side][i];
        }
        ids[10] = SeasonData.getBenches()[side][0];
        return ids;
    }

    /** The ball is seen in another zone: the user's squad takes its formation anew (BattleScreen.updateGame). */
    static void newZone() {
        // Per the method's comment, -1 makes the next update take the formation anew, as when the
        // ball enters another zone.
        BattleScreen.getUserTeam().formationZone = -1;
    }

    /** The name of the user's first player on court. */
    static String name0() {
        return BattleScreen.getUserTeam().slots[0].tuning.shortName.toString();
    }

    /** A basket for the home team's first player: his row and the team's score. */
    static void homeBasket() {
        Squad home = BattleScreen.getTeam(0);
        home.rows[0][0] = 1;
        home.rows[0][2]++;
        // Adds 2 to the score, which the statistics test reads back as "2".
        home.score += 2;
    }

    /** The match as BattleScreen.writeState saves it. */
    static byte[] state() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Written to memory so the bytes can be compared with the saved record.
        BattleScreen.writeState(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    /** The exhibition's saved match, or null. */
    static byte[] record() {
        // Null when no match is saved, so a test can tell that the save was deleted.
        return SeasonData.hasSavedMatch(0) ? ResourceManager.readRecord(SeasonData.getFileName(0), 1) : null;
    }
}
