package com.ea.game;

import org.junit.Assert;

/** Runs inside the emulator (see MatchTest): the match's state, the user's next move, and pokes to reach a rule quickly. */
final class MatchChecks {
    /** The player whose foul is under test, and his side. */
    private static Tuning fouler;
    private static int foulerSide;

    /** A match as the setup screen launches it (home 12 against 20, the user home, no tips), with 4-second quarters. */
    static void shortMatch() {
        launch(4000);
    }

    /** The same with 1-minute quarters. */
    static void minuteMatch() {
        launch(60000);
    }

    private static void launch(int quarterMs) {
        // Arguments: home team 12, away team 20, the user's side 0 (home), no tips, quarter length
        // in ms.
        GameCanvas.startMatch(12, 20, 0, false, quarterMs);
        // Pause and menu are cleared so the match runs without any key.
        BattleScreen.setPaused(false);
        GameStateMachine.setMenuOpen(false);
    }

    /** Loaded and running, no menu over it. */
    static Boolean running() {
        return new Boolean(GameCanvas.getSession() != null && !BattleScreen.isLoading() && !BattleScreen.isPaused()
                && !GameStateMachine.isActive());
    }

    /** Period, game clock, shot clock, home and away scores, quarter length, last whistle, ball holder's side, home and
     *  away teams, the user's side, jump ball (1) or not, side of the player whistled. */
    static int[] state() {
        Vehicle owner = SeasonData.getBallOwner();
        // The sign of the offender slot gives the side: positive is side 0, negative is side 1,
        // and 0 means nobody (-1).
        int pick = SeasonData.getOffenderSlot();
        return new int[] {SeasonData.getPeriod(), SeasonData.getClock(), SeasonData.getShotClock(),
                BattleScreen.getTeam(0).score, BattleScreen.getTeam(1).score, BattleScreen.quarterLength,
                SeasonData.getLastWhistle(), owner == null ? -1 : owner.side, BattleScreen.getTeam(0).teamId,
                BattleScreen.getTeam(1).teamId, BattleScreen.getUserSide(), SeasonData.isJumpBall() ? 1 : 0, pick == 0 ? -1 : pick > 0 ? 0 : 1};
    }

    /** The jump ball is on its way up: action now wins the tip. */
    static Boolean tossed() {
        return new Boolean(SeasonData.isJumpBall() && SeasonData.getBallPosition().y > 40000);
    }

    /** The key the user presses now (harness codes; 0 none, 1 hold action to shoot): action to inbound; with the ball,
     *  run at the basket the team attacks, and shoot within 3 m of it. */
    static Integer move() {
        Vehicle user = BattleScreen.getSelected();
        Vehicle owner = SeasonData.getBallOwner();
        // Off the ball, the user presses nothing.
        if (owner == null || owner.side != user.side) {
            return new Integer(0);
        }
        // A carrier in mode 3 is inbounding, so the key returned is the action key.
        if (owner.mode == 3) {
            return new Integer(-5);
        }
        // Only the user's own carrier, in state 0 or 2, is steered.
        if (owner != user || user.state != 0 && user.state != 2) {
            return new Integer(0);
        }
        // Only the x distance counts. 833867 is about 12.72 m, and 196608 is 3.0 m in 16.16.
        int dx = (user.attacksRight ? 833867 : -833867) - user.getPosition().x;
        // The code for a positive dx is the key that runs toward larger x; the other runs the
        // other way.
        return new Integer(Math.abs(dx) > 196608 ? (dx > 0 ? -4 : -3) : 1);
    }

    /** The carrier in play, attacking the left basket (not attacksRight): his turn state (0 straight, 1 and 2 diagonal);
     *  -1 when there is no such carrier. */
    static Integer leftCarrierTurn() {
        // The GameCanvas class lock makes these reads one snapshot for code that takes the same
        // lock.
        synchronized (GameCanvas.class) {
            Vehicle owner = SeasonData.getBallOwner();
            if (owner == null || owner.attacksRight || owner.mode == 3 || owner.state != 0 && owner.state != 2) {
                return new Integer(-1);
            }
            return new Integer(owner.turnState);
        }
    }

    /** Action with the pass options open before a team-mate was chosen (no focus slot), as the game loop hands it on. */
    static void confirmPassWithoutTarget() throws Exception {
        synchronized (GameCanvas.class) {
            // focusSlot is private to BattleScreen; -1 stands for no team-mate chosen.
            java.lang.reflect.Field focus = BattleScreen.class.getDeclaredField("focusSlot");
            focus.setAccessible(true);
            focus.setInt(null, -1);
            BattleScreen.handleKeyDown(30, 1, false);
        }
    }

    /** The user's player is shooting (or has lost the ball). */
    static Boolean shotStarted() {
        Vehicle user = BattleScreen.getSelected();
        return new Boolean(user.state == 4 || user.state == 6 || SeasonData.getBallOwner() != user);
    }

    /** The user's carrier is up for a jump shot: a defender jumps at him until he fouls him. Free throws awarded. */
    static Integer shootingFoul() {
        Vehicle user = BattleScreen.getSelected();
        // Precondition: the user is in state 4, up for his jump shot.
        Assert.assertEquals(4, user.state);
        Vehicle defender = BattleScreen.getTeam(1 - user.side).slots[2];
        // Placed 30000 (about 0.46 m) toward the basket the shooter attacks, level with him in z.
        defender.placeAt(user.getPosition().x + (user.attacksRight ? 30000 : -30000), user.getPosition().z);
        defender.setState(7);
        // Tried up to 1000 times; if no foul is called, the free throw count returned stays at
        // whatever it was.
        for (int i = 0; i < 1000 && !SeasonData.tryShootingFoul(user, defender); i++) {
        }
        return new Integer(SeasonData.getFreeThrowsLeft());
    }

    /** The carrier, between the basket he attacks and the baseline and off its axis, takes a good jump shot. */
    static void shotFromBehindTheRim() {
        Vehicle shooter = SeasonData.getBallOwner();
        // 900000 lies past the basket's 833867 toward the baseline. z 100000 is about 1.53 m off
        // the axis.
        shooter.getPosition().set(shooter.attacksRight ? 900000 : -900000, 0, 100000);
        // 65537 is just over 1.0 in 16.16.
        SeasonData.shoot(0, 65537, 0, 0);
    }

    /** The user's free throws attempted and made, throws left, and 1 when the aim box waits for him. */
    static int[] freeThrows() {
        Vehicle user = BattleScreen.getSelected();
        // The aim box counts only once the info notice's deadline has passed.
        boolean box = SeasonData.getBallOwner() == user && user.state == 11 && BattleScreen.getTime() >= BattleScreen.infoDeadline;
        // Stat 5 counts the free throws attempted and stat 6 those made.
        return new int[] {user.getStats()[5], user.getStats()[6], SeasonData.getFreeThrowsLeft(), box ? 1 : 0};
    }

    /** The opponents have the ball in play. */
    static Boolean cpuBall() {
        Vehicle owner = SeasonData.getBallOwner();
        return new Boolean(owner != null && owner.side != BattleScreen.getUserSide() && owner.mode == 0
                && !GameStateMachine.isActive());
    }

    /** The user's bench all rated 0: no one fits the place of a player who fouls out better than 0. */
    static void weakBench() {
        Squad squad = BattleScreen.getUserTeam();
        for (int i = 0; i < squad.playerCount; i++) {
            // A negative lineup slot means the player is on the bench; only bench players are set
            // to 0.
            if (SeasonData.lineupSlot((short) squad.players[i].id, squad.side, true) < 0) {
                squad.players[i].overallRating = 0;
            }
        }
    }

    /** The user's player, with five personal fouls, reaches in on the carrier: his sixth. */
    static void sixthFoul() {
        reachIn(5, 0);
    }

    /** The user's player reaches in on the carrier with his team at four team fouls: the fifth puts them in the bonus. */
    static void bonusFoul() {
        reachIn(0, 4);
    }

    // A clumsy defender (no steal, no restraint) reaches in until he is called for a foul.
    private static void reachIn(int personal, int teamFouls) {
        Vehicle carrier = SeasonData.getBallOwner();
        Vehicle user = BattleScreen.getSelected();
        // Kept by reference, since after a foul-out the selected player is someone else.
        fouler = user.tuning;
        foulerSide = user.side;
        // Stat 10 counts personal fouls; the count is set so that the next foul is the one under
        // test.
        user.getStats()[10] = personal;
        BattleScreen.getUserTeam().teamFouls = teamFouls;
        fouler.stealRating = 0;
        fouler.defenseRating = 0;
        // Stops at the first foul called. 1000 tries bound the loop, and the asserts below catch a
        // miss.
        for (int i = 0; i < 1000 && user.getStats()[10] == personal; i++) {
            SeasonData.trySteal(carrier, user);
        }
        Assert.assertEquals(personal + 1, user.getStats()[10]);
        Assert.assertEquals(teamFouls + 1, BattleScreen.getUserTeam().teamFouls);
    }

    /** The fouler's name, and whether he is still on court and in the lineup. */
    static Object[] fouler() {
        boolean court = false;
        boolean lineup = false;
        for (int i = 0; i < 5; i++) {
            court |= BattleScreen.getTeam(foulerSide).slots[i].tuning == fouler;
            // Lineups hold player ids, not records.
            lineup |= SeasonData.getLineups()[foulerSide][i] == fouler.id;
        }
        return new Object[] {fouler.shortName.toString(), new Boolean(court), new Boolean(lineup)};
    }

    /** The texts the match shows: 0 "24 seconds", 1 bonus, 2 fouled out, 3-7 the break titles (texts 318-322). */
    static String[] texts() {
        int[] ids = {106, 118, 119, 318, 319, 320, 321, 322};
        String[] texts = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            texts[i] = GameCanvas.getText(ids[i]).toString();
        }
        return texts;
    }

    /** Keeps the scores level (a tie at the buzzer). */
    static void tie() {
        // play calls this on every poll, so the scores are level when the buzzer sounds.
        BattleScreen.getTeam(1).score = BattleScreen.getTeam(0).score;
    }

    /** Keeps the home team two points up. */
    static void homeLeads() {
        BattleScreen.getTeam(0).score = BattleScreen.getTeam(1).score + 2;
    }

    /** Every player's stat row still carries his id (fouls are counted by it). */
    static Boolean rowsKeepIds() {
        boolean kept = true;
        for (int side = 0; side < 2; side++) {
            Squad squad = BattleScreen.getTeam(side);
            for (int i = 0; i < squad.playerCount; i++) {
                // Column 17 of a stat row holds its player's id.
                kept &= squad.rows[i][17] == squad.players[i].id;
            }
        }
        return new Boolean(kept);
    }
}
