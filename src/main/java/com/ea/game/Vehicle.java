/*
 * Runs one basketball player: an action state machine (standing, running, jump shot, dunk or
 * lay-up, jump, steal attempt, pass, free throw), animation phases whose scheduled events push
 * that machine forward, fixed-point movement toward a target point, and an AI for offense, defense
 * and inbounding. Each frame updateMotion fires phase events, advances jumps and movement and sets
 * the facing, and updateAi steers the player. update then settles the steals, shot releases and
 * passes that those events flagged. Controls and AI both act through the bit masks of applyFlags,
 * which call setState. Lengths, speeds and chances are 16.16 fixed point (65536 is 1.0); times are
 * milliseconds.
 */
package com.ea.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** A single team member: movement, actions, AI and saved state. */
public class Vehicle{

    /**
     * Ratings and body sizes (radius, halfHeight, jumpHeight, run and sprint speeds, shooting and
     * other ratings) that shots, jumps, blocks and AI choices read; set by init.
     */
    Tuning tuning;
    /**
     * Stat array handed in by init and returned by getStats and getStatsArray; this class writes
     * indices 0, 7, 8, 11, 12, 14 and 16, where 16 gathers milliseconds and rolls over into 14
     * every full 1000.
     */
    private int[] stats;
    /**
     * True when the attacked basket is the one at x = +833867, false for the one at -833867; it
     * picks the basket for shots, dunks, the arc test and the AI's drive point.
     */
    boolean attacksRight;
    /**
     * Team index; signedSlot treats 0 as the first side and any other value as the second, and the
     * AI compares it with the selected player's side to apply difficulty.
     */
    int side;
    /**
     * Teammate the next pass goes to; a phase event copies it into passReceiver, and setPassTarget
     * refuses to make it this player.
     */
    Vehicle passTarget;
    /**
     * Index in the squad's five slots; signedSlot encodes it as slot + 1.
     */
    int slot;
    /**
     * Current animation phase whose LoopSchedule events updateMotion fires; -1 after reset means
     * no phase, and setPhase is the only setter apart from readState.
     */
    int phase;
    /**
     * Ground position; height above the floor is kept in elevation instead, and copyPosition joins
     * the two.
     */
    private Vector3 position = new Vector3();
    /**
     * Direction faced; aimAt and faceBasket store raw differences, so it is not always unit
     * length. turnState and the block test read it.
     */
    Vector3 facing = new Vector3();

    /** The ground velocity: moveDirection times moveSpeed. */
    Vector3 moveVelocity = new Vector3();

    /**
     * Point integrate steps toward, axis by axis; when an axis reaches or passes it, that axis is
     * marked arrived.
     */
    private Vector3 moveTarget = new Vector3();

    /**
     * Unit direction toward moveTarget set by setMoveTarget; integrate zeroes an axis on arrival
     * and renormalizes what remains.
     */
    private Vector3 moveDirection = new Vector3();
    /** The position at the start of a dunk or lay-up. */
    private Vector3 dunkStart = new Vector3();
    /** The end point of a dunk or lay-up. */
    private Vector3 dunkEnd = new Vector3();

    /**
     * Cached unit vector toward the attacked basket, valid only while cacheDirty is false;
     * basketDistance holds its length.
     */
    Vector3 basketDirection = new Vector3();
    /**
     * Milliseconds of the current phase already scanned for schedule events, so each event fires
     * once; setPhase resets it to 0.
     */
    private int ticks;
    /**
     * Game time when the current phase began; updateMotion measures elapsed phase time from it.
     */
    int phaseStartTime;
    /**
     * Height above the floor during a jump, from the arc formula in updateElevation and
     * updateMotion.
     */
    int elevation;
    /**
     * Previous frame's elevation, used while jumping (state 7) to spot a height that stopped
     * changing; -1 after that case is handled.
     */
    private int prevElevation;
    /**
     * Scalar ground speed; accelerate keeps it between 0 and the current maximum.
     */
    int moveSpeed;
    /**
     * Angle paired with a side-on facing: 0 when facing +x and 205887 when facing -x.
     */
    int facingAngle;
    /**
     * Initial upward speed of the current jump; height after t seconds is launchSpeed × t - 240845
     * × t², where 240845 is half of the 481689 deceleration used throughout.
     */
    int launchSpeed;

    /**
     * Set by running (state 2) and jumping (state 7); while set and moving, updateMotion turns the
     * player toward the running direction.
     */
    private boolean engaged;
    /**
     * Action state changed only through setState (or readState); setState may also rewrite it, as
     * state 17 becomes 6.
     */
    int state;
    /**
     * Game time of the last setState; dunk interpolation and the 500 ms state 9 measure from it.
     */
    int stateChangedAt;
    /**
     * Set by phase events or releaseShot; update consumes it to release a jump shot or finish a
     * dunk or lay-up once takeoffTime is positive.
     */
    boolean releasePending;
    /**
     * Set from passTarget by a phase event; the next update hands the ball over if this player
     * still owns it.
     */
    Vehicle passReceiver;
    /**
     * Set on the ball carrier by a defender's phase event; the carrier's next update clears it and
     * lets SeasonData decide the steal.
     */
    Vehicle stealAttemptBy;
    private Vehicle lastContact;
    /**
     * Input bit field; bit 32 means the run input is held, set and cleared through applyFlags and
     * clearRunFlag.
     */
    int flags;
    /**
     * Length in seconds (16.16) of the straight-line move from dunkStart to dunkEnd while dunking.
     */
    private int dunkDuration;
    /**
     * Game time the player left the floor; 0 means not yet airborne, and the jump arcs only
     * advance while it is positive.
     */
    int takeoffTime;

    /**
     * Whether a run may start; a jump shot clears it when the player has already dribbled, a dunk
     * or lay-up always clears it, and resume sets it again.
     */
    boolean canDribble;
    /**
     * Whether this possession included a dribble; decides the standing phase with the ball and
     * whether a jump shot blocks further dribbling.
     */
    boolean hasDribbled;
    /**
     * Marks basketDirection and basketDistance as stale after any position change; readers
     * recompute them on demand.
     */
    boolean cacheDirty;
    /**
     * Cached distance to the attacked basket, kept together with basketDirection.
     */
    int basketDistance;
    /**
     * User-control marker; updateMotion clears it once another player is selected, and updateAi
     * only takes the user branch while it is set.
     */
    boolean userControlled;
    /**
     * Captured from isBeyondArc when the shot is pressed, so the point value is fixed at take-off;
     * update passes 2 to SeasonData.shoot when set.
     */
    private boolean threePointShot;
    /**
     * 0 when facing roughly straight, 1 when facing.z exceeds 46341, 2 when it is below -46341;
     * set by faceSide.
     */
    public int turnState;
    /**
     * Role driving updateAi: 0 runs the offense, 1 the defense, 2 inbound setup, 3 holds the ball
     * out of bounds (no court clamping), 7 and 8 face the court centre.
     */
    int mode;
    /**
     * Game time setMode last ran; kept for saving.
     */
    private int modeStart;
    /**
     * Offense AI state run by updateOffense; states 9 and above are kept only for the ball owner.
     */
    int aiState;
    /**
     * Defense AI state; starts at 1, a request for 0 becomes 1, and 5 sends it back to 1 on the
     * next updateAi.
     */
    private int defenseState = 1;
    /**
     * Game time the AI state last changed; setAiState and setDefenseState both write it, and the
     * drive timeout measures from it.
     */
    private int aiStateStart;
    /**
     * Opponent shadowed in defense mode; excluded from the avoidance check and followed by the
     * defensive spot logic.
     */
    Vehicle guardedPlayer;
    /**
     * Immediate destination; equal to targetPoint unless updateAi has routed around a player
     * standing on the target.
     */
    private Vector3 waypoint = new Vector3(0, 0, 0);
    /**
     * AI goal point on the floor; setTargetPoint writes it and resets the waypoint to it.
     */
    private Vector3 targetPoint = new Vector3(0, 0, 0);
    /**
     * Index into the squad's formation points used by followFormation and by defenders who shadow
     * this player.
     */
    int formationSpot;
    /**
     * Milliseconds between AI decisions: 500 after setDefenseState(1), about 200 scaled by
     * difficulty after setAiState(9).
     */
    private int waitDuration;
    /**
     * Game time of the last AI decision, paired with waitDuration.
     */
    private int lastDecisionTime;
    private int apexTime;
    /**
     * Elapsed time in the drive state (10) after which the drive may be given up; starts between
     * 1000 and 2000 ms.
     */
    private int retryTime;
    private int pushback;
    /**
     * Accumulates step time (step factor × 1000) in updateAi and is brought back below 250 at the
     * end of each call.
     */
    private int progress;
    /**
     * Scratch vector reused by the defensive spot logic for this player's offset to its basket.
     */
    private Vector3 basketOffset = new Vector3(0, 0, 0);
    /**
     * This player's team: its five slots, flags, formation points and lock state.
     */
    Squad squad;


    /**
     * Leaves tuning, stats and squad null; init must run before any update, since almost every
     * method reads them.
     */
    public Vehicle(){

    }


    /**
     * Readies the player for a new start: no phase or state (-1), facing +x, dribbling allowed and
     * the basket cache marked stale.
     */
    public final void reset() {

        this.phase = -1;
        this.state = -1;
        this.facing.set(65536, 0, 0);
        this.canDribble = true;
        this.basketDirection.set(0,0,0);
        this.cacheDirty = true;
        this.progress = 0;
    }


    /**
     * Stores shared references only; the stats array and tuning are used in place, so writes to
     * stats are seen by whoever passed them in.
     */
    public final void init(int slot, Tuning tuning, int[] stats, int side, Squad squad) {
        this.tuning = tuning;
        this.stats = stats;
        this.side = side;
        this.slot = slot;
        this.squad = squad;
    }


    /**
     * Re-entering standing (0) or running (2) after the dribble flags reset makes setState pick
     * the matching phase again.
     */
    public final void resume(){
        this.canDribble = true;
        this.hasDribbled = false;
        if(this.state == 0 || this.state == 2){
            this.setState(this.state);
        }
    }



    /**
     * Settles at most one flagged event per call, in order: steal attempt, shot or dunk release,
     * pass, then restarting play; each handled event returns early, and a successful steal returns
     * before out is written.
     */
    public final void update(Vector3 out) {
        // Hints the selected player once he crosses x = ±359452 toward the attacked basket, the
        // same x band isBeyondArc measures from.
        if(this == BattleScreen.getSelected() && (this.attacksRight ? this.position.x >= 359452 : this.position.x <= -359452)){
            BattleScreen.queueHint(4);
        }

        if(this.stealAttemptBy != null){
            // Cleared before the steal is tried, so one flagged attempt is resolved exactly once.
            Vehicle defender = this.stealAttemptBy;
            this.stealAttemptBy = null;
            if(SeasonData.trySteal(this, defender)){
                this.releasePending = false;
                this.passReceiver = null;
                return;
            }
        }

        // out receives the ball-holding point 1.5 (65536 + 32768) above the current elevation; a
        // player at elevation 0 holds it at y = 98304.
        out.set(this.position.x, this.elevation + 65536 + 32768, this.position.z);

        // Releases only once airborne (takeoffTime > 0); a standing player (state 0) is promoted
        // to a jump shot so the release still counts as one.
        if(this.releasePending && this.takeoffTime > 0){
            if(this.state == 0){
                this.state = 4;
            }
            Squad opponents = BattleScreen.getTeam(SeasonData.otherSide(this.side));
            if(this.state == 4){
                this.setPhase(19);
                BattleScreen.releaseShot();
            }
            this.releasePending = false;
            if(this.state == 4){
                // After the shot is recorded, each opponent in the jump state (7) gets a chance to
                // block; the loop stops at the first block or whistle.
                SeasonData.shoot(0, this.computeShotChance(), 0, this.threePointShot ? 2 : 0);

                for(int i = 0; i < 5; ++i){
                    Vehicle other = opponents.slots[i];
                    boolean blocked;

                    if(other.state != 7){
                        blocked = false;
                    }else{
                        blocked = false;
                        // The shooter is the last carrier while the ball is loose (ball state 0),
                        // otherwise its current owner.
                        Vehicle shooter = SeasonData.getBallState() == 0 ? SeasonData.getLastCarrier() : SeasonData.getBallOwner();

                        Vector3 diff = ResourceManager.newVector();
                        int reach = 143978;
                        diff.setDifference(shooter.position, other.position);
                        // A block needs the jumper to face the shooter (positive dot product) and
                        // stand within 143978 of him; both sides are squared values, so no root is
                        // taken.
                        if(ResourceManager.dotProduct(other.facing, diff) > 0 && diff.lengthSquared() <= ResourceManager.fixedMultiply(reach, reach)){
                            blocked = true;
                        }

                        ResourceManager.freeVector(diff);
                        if(blocked){
                            // The roll range shrinks with difficulty, 100 at difficulty 2, 75 at 1
                            // and 50 at 0, so the same stealRating blocks more often on easier
                            // settings; a roll at or above the rating cancels the block.
                            if(ResourceManager.nextRandom(100 - 25*(2-BattleScreen.getDifficulty())) >= other.tuning.stealRating){
                                blocked = false;
                            }else{
                                SeasonData.blockShot(other, other.facing);
                                SeasonData.tryShootingFoul(shooter, other);
                            }
                        }
                    }

                    if(blocked || SeasonData.getLastWhistle() != -1){
                        return;
                    }
                }
                return;
            }

            // Dunk state 6: the lay-up phase (9) goes up as a shot, any other phase records the
            // attempt and scores the dunk.
            if(this.state == 6){
                if(this.phase == 9){
                    SeasonData.shoot(262144, this.computeShotChance(), 65536, 9);
                    return;
                }

                SeasonData.recordShotAttempt(this, 7);
                SeasonData.dunk();
            }
            return;
        }

        if(this.passReceiver != null){
            Vehicle receiver = this.passReceiver;
            Vector3 receiverSpot = ResourceManager.newVectorSlot();
            Vector3 ballPosition = ResourceManager.newVectorSlot();
            // The pass happens only if this player still owns the ball and the receiver is someone
            // else; otherwise the pending receiver is just dropped.
            if(SeasonData.getBallOwner() == this && this.passReceiver != this){
                // Mode 3 is the inbound: after the pass the inbounder goes back to mode 0.
                boolean inbounding = this.mode == 3;
                SeasonData.gainPossession(this, inbounding);
                ballPosition.copyFrom(SeasonData.getBallPosition());
                ballPosition.y = 0;
                this.passReceiver = null;
                receiverSpot.copyFrom(receiver.position);
                receiverSpot.y = 0;
                // The receiver is told to run to the spot he already stands on, which sets his AI
                // to state 2 and holds him there for the catch.
                receiver.runTo(receiverSpot);
                SeasonData.beginPass(receiver);
                if(inbounding){
                    this.setMode(0);
                }
            }else{
                this.passReceiver = null;
            }

            // Both vector slots are released on either branch, matching the two taken above.
            ResourceManager.releaseVectors(2);
            return;
        }

        // While play is stopped, an inbounder holding run (bit 32) or a player in state 11
        // restarts it.
        if(!SeasonData.isPlayInProgress()){
            if(this.mode == 3){
                if((this.flags & 32) != 0){
                    SeasonData.startPlay();
                }
            }else if(this.state == 11){
                SeasonData.startPlay();
            }
        }
    }

    /**
     * Puts the player at the given point.
     */
    public final void placeAt(int x, int z) {
        // Height is dropped; the inbounder (mode 3) may stand outside the court, so only other
        // modes are clamped to it.
        this.position.set(x, 0, z);
        if(this.mode != 3){
            this.clampPosition();
        }

        // Any position change marks the basket direction and distance stale.
        this.cacheDirty = true;
    }


    /**
     * Sets the phase.
     *
     * @param phase the new phase
     */
    private void setPhase(int phase) {
        // Resetting ticks makes the next updateMotion scan schedule events from the phase start.
        this.phase = phase;
        this.phaseStartTime = BattleScreen.getTime();
        this.ticks = 0;
    }

    /**
     * Offset from.
     *
     * @param vehicle the vehicle
     * @param out receives the point in front of the vehicle
     */
    private static void offsetFrom(Vehicle vehicle, Vector3 out) {
        // out = position + basketDirection × radius: the point one body radius in front of the
        // vehicle toward its basket.
        out.copyFrom(vehicle.getBasketDirection());
        out.scale(vehicle.tuning.radius);
        out.add(vehicle.position);
    }

    /**
     * Sets the state.
     *
     * @param newState the new state
     */
    public final void setState(int newState) {
        // A computer player under the basket cannot enter the jump state 7; the selected player
        // always can.
        if(newState == 7 && this != BattleScreen.getSelected() && BattleScreen.isUnderBasket(this.position)){
            return;
        }
        // Every new state clears velocity and engaged first; each case then picks the phase set at
        // the end, and -1 leaves the phase unchanged.
        int nextPhase = -1;
        this.moveVelocity.clear();
        this.state = newState;
        this.stateChangedAt = BattleScreen.getTime();
        this.engaged = false;

        switch(this.state){
            // Standing: with the ball, phase 4 once the player may dribble and has dribbled (not
            // when inbounding), else phase 3; without the ball phase 0.
            case 0:
            case 9:
                this.moveSpeed = 0;
                if(SeasonData.getBallOwner() == this){
                    if(this.canDribble && this.hasDribbled && this.mode != 3){
                        nextPhase = 4;
                    }else{
                        nextPhase = 3;
                    }
                }else{
                    nextPhase = 0;
                }
                break;

            // Running puts the player on the floor; running with the ball counts as having
            // dribbled.
            case 2:
                this.engaged = true;
                this.elevation = 0;
                if(SeasonData.getBallOwner() == this){
                    this.hasDribbled = true;
                    nextPhase = 5;
                }else{
                    nextPhase = 1;
                }
                break;

            case 4:
                // 963378 is twice 481689, so launchSpeed = √(2 × 481689 × jumpHeight), the speed
                // whose arc peaks exactly at jumpHeight.
                this.launchSpeed = ResourceManager.fixedRoot(ResourceManager.fixedMultiply(963378, this.tuning.jumpHeight));
                nextPhase = 18;
                this.takeoffTime = 0;
                // A player who already dribbled cannot start dribbling again after the shot.
                this.canDribble = !this.hasDribbled;
                this.faceBasket(false);
                break;

            case 5:
                nextPhase = 6;
                break;

            case 6:
            // State 17 is a lay-up stored as state 6 with phase 9; plain 6 is a dunk with phase 8.
            case 17: {
                nextPhase = this.state == 17 ? 9 : 8;
                this.state = 6;
                this.takeoffTime = 0;
                this.canDribble = false;
                int reach = this.tuning.radius + 14981;
                int power = this.tuning.jumpHeight;
                int lift = 22937;
                this.dunkStart.copyFrom(this.position);
                // The dunk ends at the attacked basket's x, then is pulled back toward the court
                // by reach.
                this.dunkEnd.set(this.attacksRight ? 833867 : -833867, 0, 0);

                switch(nextPhase){
                    case 8:
                        this.dunkDuration = 78643;
                        reach = 29963;
                        power = 72324;
                        break;

                    case 9:
                        this.dunkDuration = 131072;
                        lift = 65536;
                        break;

                    default:
                        break;
                }
                // The launch speed makes the height equal power after airTime seconds: h = v t -
                // 481689 t²/2 solved for v. For phase 8, airTime = 78643 - 22937 = 55706 with
                // power 72324.
                int airTime = this.dunkDuration - lift;
                this.launchSpeed = ResourceManager.fixedDivide(power, airTime) + (ResourceManager.fixedMultiply(481689, airTime) >> 1);
                this.dunkEnd.x += this.attacksRight ? -reach : reach;
                this.faceBasket(false);
                break;
            }

            case 7: {
                Vehicle active = SeasonData.getBallOwner();

                // Ball state chooses the jump target: 4 or 2 aims at the ball, 0 at the point in
                // front of the last carrier, any other at the owner's front while he shoots or
                // dunks.
                int controlMode = SeasonData.getBallState();

                Vector3 direction = ResourceManager.newVectorAt(this.position.x, 0, this.position.z);

                this.takeoffTime = 0;

                nextPhase = 13;

                this.launchSpeed = ResourceManager.fixedRoot(ResourceManager.fixedMultiply(963378, this.tuning.jumpHeight));

                // Seconds until the top of the jump: launch speed divided by the 481689
                // deceleration.
                int airTime = ResourceManager.fixedDivide(this.launchSpeed, 481689);

                if(controlMode != 4 && controlMode != 2){
                    if(controlMode == 0){
                        Vehicle controlled;
                        if((controlled = SeasonData.getLastCarrier()) != null){
                            offsetFrom(controlled, direction);
                        }
                    }else{
                        // With no shooting or dunking owner the player jumps in place: speed drops
                        // to zero if moving away from the facing, and is otherwise cut to
                        // 46341/65536, about 0.71.
                        if(active == null || active.state != 4 && active.state != 6){
                            if(this.moveSpeed > 0){
                                // stop when the movement points away from the current facing
                                if(ResourceManager.fixedMultiply(this.moveDirection.x, this.facing.x)
                                        + ResourceManager.fixedMultiply(this.moveDirection.y, this.facing.y)
                                        + ResourceManager.fixedMultiply(this.moveDirection.z, this.facing.z) <= 0){
                                    this.moveSpeed = 0;
                                }
                            }
                            this.moveSpeed = ResourceManager.fixedMultiply(46341, this.moveSpeed);
                            ResourceManager.freeVector(direction);
                            break;
                        }
                        offsetFrom(active, direction);
                    }
                }else{
                    direction.copyFrom(SeasonData.getBallPosition());
                    direction.y = 0;
                }
                direction.subtract(this.position);
                direction.y = 0;
                // Horizontal speed to cover the distance by the top of the jump, capped at
                // sprintSpeed; normalize returns the length before scaling.
                this.moveSpeed = Math.min(ResourceManager.fixedDivide(direction.normalize(), airTime), this.tuning.sprintSpeed);
                this.moveDirection.copyFrom(direction);
                this.moveTarget.copyFrom(direction);
                this.moveTarget.scale(655360);
                this.engaged = true;
                ResourceManager.freeVector(direction);
                break;
            }

            // Steal attempt: face the ball owner if there is one.
            case 8:
                if(SeasonData.getBallOwner() != null){
                    this.aimAt(SeasonData.getBallOwner());
                }
                nextPhase = 10;
                break;

            case 11:
                BattleScreen.beginFreeThrow();
                nextPhase = 3;
                break;

            case 12:
                nextPhase = 7;
                break;

            case 13:
            case 14:
                nextPhase = this.state == 13 ? 16 : 15;
                this.aimAtBall();
                this.takeoffTime = 0;
                // States 13 and 14 share one fixed launch speed and face the ball.
                this.launchSpeed = ResourceManager.fixedDivide(49942, 41506) + ResourceManager.fixedMultiply(240844, 41506);
                break;

            default:
                break;
        }

        if(nextPhase != -1){
            this.setPhase(nextPhase);
        }
    }

    /**
     * Distance to.
     *
     * @param point the point
     * @return the squared distance
     */
    public final int distanceTo(Vector3 point) {
        // Returns the squared 3D distance, including any y difference between point and position.
        Vector3 diff = ResourceManager.newVector();
        diff.setDifference(point, this.position);
        ResourceManager.freeVector(diff);
        return diff.lengthSquared();
    }


    /**
     * attacking true measures to the attacked basket, false to the other one; the squared
     * horizontal distance is returned and out, when given, receives the offset. From the centre
     * toward x = 833867 it returns about 10,610,000.
     */
    private int squaredDistanceToBasket(boolean attacking, Vector3 out){
        int dx;
        if(this.attacksRight){
            dx = attacking ? 833867 : -833867;
        }else{
            dx = !attacking ? 833867 : -833867;
        }

        dx -= this.position.x;
        int dz = -this.position.z;
        if(out != null){
            out.set(dx, 0, dz);
        }

        return ResourceManager.fixedMultiply(dx, dx) + ResourceManager.fixedMultiply(dz, dz);
    }

    /**
     * Apply flags.
     *
     * @param input the input bits
     * @param pressed whether the input is held
     */
    public final void applyFlags(int input, boolean pressed) {
        // Each bit is checked in turn, so several actions in one mask run in this order. Bit 1
        // shoots: only on press, only standing or running, only with the ball.
        if((input & 1) != 0 && pressed && (this.state == 0 || this.state == 2) && SeasonData.getBallOwner() == this){
            // The point value is fixed here, before the state changes, so moving during the jump
            // does not change it.
            this.threePointShot = this.isBeyondArc();
            int action = this.chooseAction();
            this.setState(action);
            if(this == BattleScreen.getSelected() && action == 4 && GameCanvas.getSetting(5) != 0){
                // Shows the jump apex for the selected player when setting 5 is on: at t = v /
                // 481689 the height v t - 240845 t² equals v² / (2 × 481689).
                int airTime = ResourceManager.fixedDivide(this.launchSpeed, 481689);
                BattleScreen.setJumpApex(ResourceManager.fixedMultiply(this.launchSpeed, airTime) + ResourceManager.fixedMultiply(-240845, ResourceManager.fixedMultiply(airTime, airTime)));
            }
            // Shooting ends any held run.
            this.flags &= ~32;
        }

        // Bit 4 passes unless already passing (5) or dunking (6).
        if((input & 4) != 0 && pressed && this.state != 5 && this.state != 6){
            this.flags &= ~32;
            this.setState(5);
        }

        // Bits 8 and 16 start a jump (7) or a steal attempt (8), only from the ground states 0 to
        // 3.
        if((input & 8) != 0 && pressed && this.state >= 0 && this.state <= 3){
            this.flags &= ~32;
            this.setState(7);
        }

        if((input & 16) != 0 && pressed && this.state >= 0 && this.state <= 3){
            this.flags &= ~32;
            this.setState(8);
        }

        // The run bit acts on press and release: a press starts running when dribbling is allowed,
        // a release or blocked dribble clears the flag.
        if((input & 32) != 0 && this.state >= 0 && this.state <= 3){
            if(pressed && this.canDribble){
                this.flags |= 32;
                if(this.state != 2){
                    this.setState(2);
                }
            }else{
                this.flags &= ~32;
            }
        }

        // Bits 256 to 2048 enter states 11 to 14 on press, with no state precondition.
        if((input & 256) != 0 && pressed){
            this.setState(11);
        }

        if((input & 512) != 0 && pressed){
            this.setState(12);
        }

        if((input & 1024) != 0 && pressed){
            this.setState(13);
        }

        if((input & 2048) != 0 && pressed){
            this.setState(14);
        }

    }

    /**
     * Updates the elevation during a jump.
     *
     * @param launchSpeed the initial vertical speed
     */
    private void updateElevation(int launchSpeed) {
        // Vertical speed is launchSpeed - 481689 t and height launchSpeed × t - 240845 t², with t
        // the root of airTimeSquared.
        int airTimeSq = this.airTimeSquared();
        int verticalSpeed = launchSpeed + ResourceManager.fixedMultiply(-481689, ResourceManager.fixedRoot(airTimeSq));
        int height = ResourceManager.fixedMultiply(launchSpeed, ResourceManager.fixedRoot(airTimeSq)) + ResourceManager.fixedMultiply(-240845, airTimeSq);
        // A ball owner who is not dunking releases the shot automatically at the top of a low hop
        // (falling and below 5000 high).
        if(this.state != 6 && verticalSpeed <= 0 && height < 5000 && SeasonData.getBallOwner() == this){
            this.releaseShot();
        }

        // Landing clamps height to 0 and ends a jump shot or a lay-up; a dunk in phase 8 lands
        // through its phase events instead.
        if(height < 0){
            height = 0;
            if(this.state == 4 || this.state == 6 && this.phase == 9){
                this.setState(0);
            }
        }

        this.elevation = height;
    }

    /**
     * Runs the animation events, the play time, the movement and the facing for one frame.
     *
     * @param selected the user's player
     */
    public final void updateMotion(Vehicle selected) {
        LoopSchedule schedule;
        if((schedule = BattleScreen.getSchedule(this.phase)) != null){
            // Only schedule events between the last scanned time and now are counted, so each
            // fires once per phase even with uneven frames.
            int elapsed = BattleScreen.getTime() - this.phaseStartTime;
            int count = schedule.countBetween(this.ticks, elapsed);
            this.ticks = elapsed;
            if(count > 0){

                for(int i = 0; i < count; ++i){
                    // Each event id triggers one reaction; ids not listed are ignored.
                    switch(schedule.valueAt(i)){
                        case -1519619913:
                            this.setState(2);
                            break;
                        case -1236687124:
                            SeasonData.tipBall(this);
                            break;
                        case -1062034221:
                            // Clamps back onto the court before standing, except for the
                            // inbounder.
                            if(this.mode != 3){
                                this.clampPosition();
                            }

                            this.setState(0);
                            break;
                        case -852150587:
                            this.takeoffTime = BattleScreen.getTime();
                            if(this == BattleScreen.getSelected() && GameCanvas.getSetting(5) != 0){
                                BattleScreen.showMeter(true);
                            }
                            break;
                        // Marks the current ball carrier for a steal attempt by this player; the
                        // carrier's update decides it.
                        case 296876602: {
                            Vehicle carrier;
                            if((carrier = SeasonData.getBallOwner()) != null){
                                carrier.stealAttemptBy = this;
                            }
                            break;
                        }
                        case 557322702:
                            // Releases the shot here for computer players or when setting 5 is
                            // off; the selected player with setting 5 on releases through the
                            // meter instead.
                            if(SeasonData.getBallOwner() == this && (this != BattleScreen.getSelected() || GameCanvas.getSetting(5) == 0)){
                                this.releaseShot();
                            }
                            break;
                        case 574021816:
                        case 1365257524:
                            this.releasePending = true;
                            break;
                        case 1159191206:
                            BattleScreen.shootFreeThrow();
                            break;
                        case 1440277441:
                        case 1838503717:
                        case 2001343022:
                            this.takeoffTime = BattleScreen.getTime();
                            break;
                        case 1610468052:
                            this.setPhase(17);
                            break;
                        case 1677192755:
                            this.passReceiver = this.passTarget;
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        if(this.userControlled && selected != this){
            this.userControlled = false;
        }

        // Adds frame time to stats[16] and carries every full 1000 ms into stats[14].
        this.stats[16] += (short) BattleScreen.getDeltaTime();
        if(this.stats[16] >= 1000){
            ++this.stats[14];
            this.stats[16] -= 1000;
        }

        this.stats[0] = 1;

        switch(this.state){
            case 2:
                this.accelerate(selected);
                break;
            case 4:
                if(this.takeoffTime > 0){
                    this.updateElevation(this.launchSpeed);
                }
                break;
            case 5:
                if(this.passTarget != null){
                    this.aimAt(this.passTarget);
                }
                break;
            case 6:
                if(this.takeoffTime > 0){
                    this.updateElevation(this.launchSpeed);
                }

                if(SeasonData.getBallOwner() == this){
                    Vector3 step = ResourceManager.newVector();
                    // Elapsed ms × 66/65536 gives seconds, so the dunk moves linearly from start
                    // to end: 400 ms gives 26400 (about 0.40 s), and over a 78643 duration that is
                    // about 0.34 of the way.
                    int secondsInState = ResourceManager.fixedMultiply(BattleScreen.getTime() - this.stateChangedAt << 16, 66);
                    step.setDifference(this.dunkEnd, this.dunkStart);
                    step.scale(ResourceManager.fixedDivide(secondsInState, this.dunkDuration));
                    this.position.setSum(this.dunkStart, step);
                    this.cacheDirty = true;
                    ResourceManager.freeVector(step);
                }
                break;
            case 7: {
                // The arc is evaluated before takeoff is checked; nothing below uses it until the
                // player is airborne.
                int airTimeSq = this.airTimeSquared();
                int height = ResourceManager.fixedMultiply(this.launchSpeed, ResourceManager.fixedRoot(airTimeSq)) + ResourceManager.fixedMultiply(-240845, airTimeSq);

                if(this.takeoffTime > 0){
                    this.accelerate(selected);
                    // On the way down takeoffTime moves back by the frame time, so the air time
                    // grows twice as fast and the fall is quicker than the rise.
                    if(height < this.elevation){
                        this.takeoffTime -= BattleScreen.getDeltaTime();
                    }

                    // The landing phase 14 starts once the falling height drops under 0.5.
                    if(this.phase == 13 && height < this.elevation && height < 32768){
                        this.setPhase(14);
                    }

                    // On touchdown a moving player keeps running (state 2) toward one step ahead;
                    // a still one stands.
                    if(height <= 0){
                        height = 0;
                        if(this.moveSpeed > 0){
                            this.setState(2);
                            Vector3 landing;
                            (landing = ResourceManager.newVector()).copyFrom(this.position);
                            landing.add(this.moveDirection);
                            this.setMoveTarget(landing);
                            ResourceManager.freeVector(landing);
                        }else{
                            this.setState(0);
                        }
                    }

                    this.elevation = height;
                }

                this.cacheDirty = true;
                // Once takeoffTime is used up and the height is stuck at a non-zero value, the
                // player is forced to stand and prevElevation is marked -1.
                if(this.takeoffTime <= 0 && this.prevElevation == this.elevation && this.prevElevation != 0){
                    this.setState(0);
                    this.prevElevation = -1;
                }

                this.prevElevation = this.elevation;
                break;
            }
            case 9:
                // State 9 lasts 500 ms, then the player stands.
                if(BattleScreen.getTime() - this.stateChangedAt >= 500){
                    this.setState(0);
                }
                break;
            case 13:
            case 14: {
                int airTimeSq = this.airTimeSquared();
                // States 13 and 14 follow the same arc clamped at 0; landing is left to their
                // phase events.
                int height = Math.max(ResourceManager.fixedMultiply(this.launchSpeed, ResourceManager.fixedRoot(airTimeSq)) + ResourceManager.fixedMultiply(-240845, airTimeSq), 0);
                this.prevElevation = this.elevation;
                this.elevation = height;
                break;
            }
            default:
                break;
        }

        Vehicle active;
        if((active = SeasonData.getBallOwner()) != null){
            // The ball owner (not inbounding) and the player guarding him face side-on toward
            // their own attacked basket; nothing below runs for them.
            if(active.mode != 3 && (active == this || this.mode == 1 && this.guardedPlayer == active)){
                this.faceSide(this.attacksRight);
                return;
            }
        }

        // A running player turns to the side his movement points along x; jumps and dunks keep
        // their facing.
        if(this.engaged && this.moveSpeed > 0 && this.state != 7 && this.state != 6 && this.moveDirection.lengthSquared() > 0 && this.moveDirection.x != 0){
            this.faceSide(this.moveDirection.x > 0);
        }

        // A standing player faces the ball owner, or the ball when nobody owns it, side-on.
        if(this.moveSpeed == 0){
            ResourceManager.newVectorSlot();
            Vector3 toFocus = ResourceManager.newVectorSlot();
            Vector3 focusPoint;
            if(active != null){
                focusPoint = active.position;
            }else{
                focusPoint = SeasonData.getBallPosition();
            }

            toFocus.setDifference(focusPoint, this.position);
            if(toFocus.x != 0){
                this.faceSide(toFocus.x > 0);
            }

            ResourceManager.releaseVectors(2);
        }

    }

    /**
     * Accelerate.
     *
     * @param selected the user's player
     */
    private void accelerate(Vehicle selected) {
        // Sprint speed caps running (2) and jumping (7); every other state uses runSpeed.
        int push = 655360;
        int maxSpeed;
        if(this.state != 2 && this.state != 7){
            maxSpeed = this.tuning.runSpeed;
        }else{
            maxSpeed = this.tuning.sprintSpeed;
        }

        // A carrier moving away from his basket loses an eighth of the cap, then any carrier is
        // capped at 0.875: sprint 65536 going backward gives 57344, then 50176.
        if(this == SeasonData.getBallOwner() && this.mode != 3){
            if(this.attacksRight){
                if(this.moveDirection.x < 0){
                    maxSpeed -= maxSpeed >> 3;
                }
            }else if(this.moveDirection.x > 0){
                maxSpeed -= maxSpeed >> 3;
            }
        }

        if(SeasonData.getBallOwner() == this){
            maxSpeed = ResourceManager.fixedMultiply(maxSpeed, 57344);
        }

        // In the air speed is kept. Held run adds 10 × step factor; players neither owning the
        // ball nor selected, inbounders and locked input stop at once; others slow by 10 × step
        // factor.
        if(this.state != 7){
            if((this.flags & 32) != 0){
                this.moveSpeed += ResourceManager.fixedMultiply(push, BattleScreen.getStepFactor());
            }else if(this != SeasonData.getBallOwner() && this != selected || this.mode == 3 || BattleScreen.isInputLocked()){
                this.moveSpeed = 0;
            }else{
                this.moveSpeed -= ResourceManager.fixedMultiply(655360, BattleScreen.getStepFactor());
            }
        }

        // When speed runs out with no run held, running becomes standing and no step is taken this
        // frame.
        if(this.moveSpeed > maxSpeed){
            this.moveSpeed = maxSpeed;
        }else if(this.moveSpeed <= 0 && (this.flags & 32) == 0){
            this.moveSpeed = 0;
            if(this.state == 2){
                this.setState(0);
            }

            return;
        }

        int step = ResourceManager.fixedMultiply(this.moveSpeed, BattleScreen.getStepFactor());

        // Axis 0 (x) is limited to ±938842 and axis 2 (z) to ±499384, the same bounds
        // clampPosition uses.
        this.integrate(0, 938842, step);
        this.integrate(2, 499384, step);
        // Once both axes have arrived the run input is released, which clears bit 32.
        if(this.moveVelocity.x == 0 && this.moveVelocity.z == 0 && BattleScreen.getStepFactor() != 0){
            this.applyFlags(32, false);
        }

        this.cacheDirty = true;
    }

    /**
     * Moves one axis toward moveTarget by direction × step; a step that rounds to 0 becomes ±1 so
     * slow moves still finish. Example: at 0 toward 1000 with direction 65536 and step 4000, the
     * axis lands on 4000, the target is set to 4000 and the axis arrives with direction and
     * velocity 0.
     */
    private void integrate(int axis, int limit, int step){
        int current = this.position.getComponent(axis);
        int target = this.moveTarget.getComponent(axis);
        int direction = this.moveDirection.getComponent(axis);
        boolean arrived = false;
        int axisVelocity;

        if(current != target){
            int delta = ResourceManager.fixedMultiply(direction, step);
            axisVelocity = ResourceManager.fixedMultiply(direction, this.moveSpeed);

            if(delta == 0){
                if(direction > 0){
                    delta = 1;
                }else{
                    delta = -1;
                }
            }

            current += delta;

            if(direction > 0 && current > target || direction <= 0 && current < target){
                target = current;
                direction = 0;
                arrived = true;
            }

            // The inbounder may leave the court, so only other modes are clamped.
            if(this.mode != 3){
                current = ResourceManager.clamp(current, -limit, limit);
            }
        }else{
            axisVelocity = 0;
        }

        this.position.setComponent(axis, current);
        this.moveTarget.setComponent(axis, target);
        this.moveDirection.setComponent(axis, direction);
        this.moveVelocity.setComponent(axis, axisVelocity);
        // Renormalizing lets the remaining axis carry the full speed once the other has arrived.
        if(arrived){
            this.moveDirection.normalize();
        }
    }



    /**
     * Sets the point to move to.
     *
     * @param x the target x
     * @param z the target z
     * @param immediate not used
     */
    public final void setMoveTarget(int x, int z, boolean immediate) {
        // The flag argument is ignored; the call forwards to the vector form.
        Vector3 destination = ResourceManager.newVectorAt(x, 0, z);
        this.setMoveTarget(destination);
        ResourceManager.freeVector(destination);
    }

    /**
     * Sets the point to move to and the direction towards it.
     *
     * @param destination the destination
     */
    private void setMoveTarget(Vector3 destination) {
        // Airborne, dunking, free-throw and state 12 players keep their course; the target is
        // ignored.
        switch(this.state){
            case 4:
            case 6:
            case 7:
            case 11:
            case 12:
                return;
            default:
                Vector3 delta = ResourceManager.newVector();
                this.moveTarget.set(destination.x, 0, destination.z);
                delta.setDifference(this.moveTarget, this.position);
                // Each non-zero offset is pushed to at least 1024 in size, so a near target still
                // gets a usable direction: (300, 0, -50000) becomes (1024, 0, -50000).
                if(delta.x > 0){
                    delta.x = Math.max(delta.x, 1024);
                }else if(delta.x < 0){
                    delta.x = Math.min(delta.x, -1024);
                }

                if(delta.z > 0){
                    delta.z = Math.max(delta.z, 1024);
                }else if(delta.z < 0){
                    delta.z = Math.min(delta.z, -1024);
                }

                // Scaled by 4 before normalizing; only the direction is kept.
                delta.x = delta.x << 2;
                delta.z = delta.z << 2;
                this.moveDirection.copyFrom(delta);
                this.moveDirection.normalize();
                ResourceManager.freeVector(delta);
                return;
        }

    }

    /**
     * Checks if is within range.
     *
     * @param point the point
     * @param radius the horizontal radius
     * @param margin not used
     * @return true, if is within range
     */
    public final boolean isNear(Vector3 point, int radius, int margin) {

        // Tests a cylinder around the player: horizontal range radius + 7990, vertical band from
        // elevation - 7990 to elevation + reach + 7990, with reach 2.5 × halfHeight while jumping
        // and 2 × halfHeight otherwise.
        Vector3 delta = ResourceManager.newVectorSlot();
        Vector3 flat = ResourceManager.newVectorSlot();

        int reachHeight;
        if(this.state == 7){
            reachHeight = ResourceManager.fixedMultiply(163840, this.tuning.halfHeight);
        }else{
            reachHeight = ResourceManager.fixedMultiply(131072, this.tuning.halfHeight);
        }

        flat.set(this.position.x, 0, this.position.z);
        delta.setDifference(point, flat);
        int distanceSquared = ResourceManager.fixedMultiply(delta.x, delta.x) + ResourceManager.fixedMultiply(delta.z, delta.z);
        int range = radius + 7990;
        int rangeSquared = ResourceManager.fixedMultiply(range, range);
        ResourceManager.releaseVectors(2);
        if(distanceSquared <= rangeSquared){

            if(this.elevation - 7990 <= point.y && this.elevation + reachHeight + 7990 >= point.y){
                return true;
            }

            return false;
        }

        return false;

    }

    /**
     * Checks if the player is beyond the three-point line (or in the back court).
     *
     * @return true, if a shot from here counts three points
     */
    public final boolean isBeyondArc() {
        // Anywhere on the half away from the attacked basket counts as beyond the arc.
        if(this.position.x >= 0){
            if(!this.attacksRight){
                return true;
            }
        }else if(this.attacksRight){
            return true;
        }

        int absX = Math.abs(this.position.x);
        // Only inside the band |z| < 439458 and |x| ≥ 359452 is the distance checked; elsewhere on
        // the attacking half the answer is true.
        if(Math.abs(this.position.z) < 439458 && absX >= 359452){
            Vector3 fromBasket;
            (fromBasket = ResourceManager.newVector()).x = absX - 833867;
            fromBasket.y = this.position.z;
            int distanceSquared = fromBasket.lengthSquared();
            ResourceManager.freeVector(fromBasket);
            // At x = 600000, z = 0 the offset is -233867, its square about 834,600, well under
            // 3434289, so the shot counts two.
            if(distanceSquared > 3434289){
                return true;
            }

            return false;
        }
        return true;
    }

    /**
     * awarded gives the ball without counting the change of possession; a computer inbounder (mode
     * 3) also skips it and first takes the inbound spot as target and waypoint.
     */
    public final void takeBall(boolean awarded) {
        boolean counted = true;
        if(awarded){
            counted = false;
        }else if(this != BattleScreen.getSelected()){
            if(this.mode == 3){
                SeasonData.computeInboundSpot(this, this.targetPoint);
                this.waypoint.copyFrom(this.targetPoint);
                counted = false;
            }else{
                counted = true;
            }
        }

        // A counted gain from the other side adds stats 11 and 12 and caption 5 in ball state 3,
        // caption 4 in ball state 0, stat 8 in ball state 4; a same-side gain in ball state 4 adds
        // stat 7.
        if(counted && SeasonData.getLastCarrier() != null){
            int lastHolderSide = SeasonData.getLastCarrier().side;
            if(lastHolderSide != this.side){
                if(SeasonData.getBallState() == 3){
                    this.stats[11]++;
                    SeasonData.getLastCarrier().stats[12]++;
                    BattleScreen.showCaption(5);
                }else if(SeasonData.getBallState() == 0){
                    BattleScreen.showCaption(4);
                }else if(SeasonData.getBallState() == 4){
                    this.stats[8]++;
                }
            }else if(SeasonData.getBallState() == 4){
                this.stats[7]++;
            }
        }

        // Any pending release or pass is dropped before SeasonData takes the ball.
        this.releasePending = false;
        this.passReceiver = null;
        SeasonData.giveBall(this, counted);
    }

    public final int[] getStats(){
        return this.stats;
    }

    /**
     * Gets the unit vector to the attacked basket.
     *
     * @return the basket direction
     */
    private Vector3 getBasketDirection() {
        // Recomputed lazily only when the position changed since the last read.
        if(this.cacheDirty){
            this.recomputeBasketDirection();
        }

        return this.basketDirection;
    }

    /**
     * Gets the distance to the attacked basket.
     *
     * @return the basket distance
     */
    public final int getBasketDistance() {
        // Returns the fresh distance straight from the recompute when the cache is stale.
        if(this.cacheDirty){
            return this.recomputeBasketDirection();
        }
        return this.basketDistance;
    }

    /**
     * normalize returns the length before scaling, which is kept as the distance while the vector
     * becomes the unit direction.
     */
    private int recomputeBasketDirection() {
        this.fillToBasket(this.basketDirection);
        this.basketDistance = this.basketDirection.normalize();
        this.cacheDirty = false;
        return this.basketDistance;
    }

    /**
     * Fills the offset to the attacked basket.
     *
     * @param out the out vector
     */
    public final void fillToBasket(Vector3 out) {
        // Offset from the player to the attacked basket on the floor plane.
        out.set(this.attacksRight ? 833867 : -833867, 0, 0);
        out.subtract(this.position);
        out.y = 0;
    }

    /**
     * Computes the chance that a shot goes in, with the user's bonus and the difficulty applied.
     *
     * @return the chance, 16.16
     */
    public final int computeShotChance() {
        // scale stays 65536, so it multiplies by 1.0.
        int scale = 65536;
        if(this == BattleScreen.getSelected() && GameCanvas.getSetting(5) != 0){
            Math.abs(this.elevation);
        }

        int chance = this.computeBaseShotChance();

        // The selected player gets ×1.25 (81920) when setting 5 is off.
        if(BattleScreen.getSelected() == this && GameCanvas.getSetting(5) == 0){
            chance = ResourceManager.fixedMultiply(chance, 81920);
        }

        int result = ResourceManager.fixedMultiply(chance, scale);
        // Opponents of the selected player are cut to 0.6 (39321) at difficulty 0 and 0.75 (49152)
        // at 1; other difficulties leave the chance as it is. A base of 40000 at difficulty 0
        // becomes 24000.
        if(this.side != BattleScreen.getSelected().side){
            switch(BattleScreen.getDifficulty()){
                case 0:
                    result = ResourceManager.fixedMultiply(result, 39321);
                    break;
                case 1:
                    result = ResourceManager.fixedMultiply(result, 49152);
                    break;
                default:
                    break;
            }
        }

        return result;
    }

    /**
     * Chance that a shot goes in, blended from the shooting ratings by the distance to the basket.
     *
     * @return the chance, 16.16
     */
    public final int computeBaseShotChance() {
        Vector3 scratch = ResourceManager.newVector();

        // The true distance is the root of the squared value, in 16.16.
        int distance = ResourceManager.fixedRoot(this.squaredDistanceToBasket(true, null));

        // rating << 16 times 655 is rating / 100, so near = 0.95 + 0.05 × inside, mid = 0.45 + 0.5
        // × mid-range, far = 0.30 + 0.5 × three-point; a three-point rating of 80 gives far = 0.70
        // (45875).
        int nearChance = 62258 + ResourceManager.fixedMultiply(3277, ResourceManager.fixedMultiply(this.tuning.insideRating << 16, 655));
        int midChance = 29491 + ResourceManager.fixedMultiply(32767, ResourceManager.fixedMultiply(this.tuning.midRangeRating << 16, 655));
        int farChance = 19661 + ResourceManager.fixedMultiply(32767, ResourceManager.fixedMultiply(this.tuning.threePointRating << 16, 655));

        int out;
        // Up to 139837 only the near chance counts; from there to 319628 it blends into mid, then
        // to 439458 into far. 23889 and 35842 are one over each band's width, so the blend weight
        // runs from 1.0 at the band's start to 0 at its end.
        if(distance <= 139837){
            out = nearChance;
        }else if(distance <= 319628){
            int blend = ResourceManager.fixedMultiply(319628 - distance, 23889);
            out = ResourceManager.fixedMultiply(nearChance, blend) + ResourceManager.fixedMultiply(midChance, 65536 - blend);
        }else if(distance <= 439458){
            int blend = ResourceManager.fixedMultiply(439458 - distance, 35842);
            out = ResourceManager.fixedMultiply(midChance, blend) + ResourceManager.fixedMultiply(farChance, 65536 - blend);
        }else{
            // Past 439458 the far chance is scaled by 0.9 × (1 - 0.109 × extra distance) + 0.1,
            // about 0.76 at 599261; beyond that a flat 0.25 replaces the far chance.
            int falloff = ResourceManager.fixedMultiply(58982, 65536 - ResourceManager.fixedMultiply(distance - 439458, 7167)) + 6554;
            out = ResourceManager.fixedMultiply(falloff, farChance);
            if(distance > 599261){
                out = ResourceManager.fixedMultiply(falloff, 16384);
            }
        }

        ResourceManager.freeVector(scratch);
        return out;
    }

    /**
     * Checks if is nearby.
     *
     * @param other the other vehicle
     * @return true, if is nearby
     */
    public final boolean isNearby(Vehicle other) {
        // 262144 is 4.0 as a squared value, so nearby means within 2.0.
        if(this.distanceTo(other.position) <= 262144){
            return true;
        }

        return false;
    }

    /**
     * Only a jump shot (state 4) can be released this way; update carries out the release.
     */
    public final void releaseShot() {
        if(this.state == 4){
            this.releasePending = true;
        }

    }

    /**
     * Checks if is controllable.
     *
     * @return true, if is controllable
     */
    private boolean isControllable() {
        // The ball owner, or a player in state 10, counts for the path-blocking test in updateAi.
        if(SeasonData.getBallOwner() != this && this.state != 10){
            return false;
        }

        return true;
    }

    /**
     * Choose action.
     *
     * @return the int
     */
    public final int chooseAction() {
        // Returns 4 for a jump shot, 6 for a dunk or 17 for a lay-up; beyond a squared distance of
        // 713687 it is always a jump shot.
        int action = 4;
        int basketDistanceSq;
        if((basketDistanceSq = this.squaredDistanceToBasket(true, null)) > 713687){
            return 4;
        }

        // dunkRating / 100 as a 16.16 fraction.
        int skill = ResourceManager.fixedMultiply(ResourceManager.intToFixed(this.tuning.dunkRating), 655);
        // Standing close (squared ≤ 97429): dunk when jumpHeight + 2.5 × halfHeight + 0.2 × skill
        // + a roll under 7990 reaches 215733 and the dunk skill is above 0.
        if(this.moveSpeed == 0 && basketDistanceSq <= 97429){
            if(this.tuning.jumpHeight + ResourceManager.fixedMultiply(this.tuning.halfHeight, 163840) + ResourceManager.fixedMultiply(skill, 13107) + ResourceManager.nextRandom(7990) >= 215733 && skill > 0){
                action = 6;
            }
        }else if(this.moveSpeed > 0){
            // Moving: closeness is 1 at the basket falling to 0 at 216268. At half that distance,
            // closeness 0.5, a dunkRating of 50 or more dunks and lower ratings lay it up.
            int closeness = Math.max(0, ResourceManager.fixedDivide(216268 - this.getBasketDistance(), 216268));
            if(65536 - closeness <= skill){
                action = 6;
            }else if(closeness > 0){
                action = 17;
            }
        }

        return action;
    }

    /**
     * Read state.
     *
     * @param stream the stream
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public final void readState(DataInputStream stream) throws IOException {
        // The four header ints that writeState puts first are read and discarded; the rest must
        // match writeState field for field in order.
        stream.readInt();
        stream.readInt();
        stream.readInt();
        stream.readInt();
        this.mode = stream.readInt();
        this.modeStart = stream.readInt();
        this.aiState = stream.readInt();
        this.defenseState = stream.readInt();
        this.aiStateStart = stream.readInt();
        this.guardedPlayer = BattleScreen.readVehicle(stream);
        this.targetPoint.readFrom(stream);
        this.waypoint.readFrom(stream);
        this.formationSpot = stream.readInt();
        this.waitDuration = stream.readInt();
        this.lastDecisionTime = stream.readInt();
        this.apexTime = stream.readInt();
        this.retryTime = stream.readInt();
        this.pushback = stream.readInt();
        this.attacksRight = stream.readBoolean();
        this.side = stream.readInt();
        this.passTarget = BattleScreen.readVehicle(stream);
        this.slot = stream.readInt();
        this.phase = stream.readInt();
        this.ticks = stream.readInt();
        this.phaseStartTime = stream.readInt();
        this.elevation = stream.readInt();
        this.position.readFrom(stream);
        this.facing.readFrom(stream);
        this.moveVelocity.readFrom(stream);
        this.engaged = stream.readBoolean();
        this.moveSpeed = stream.readInt();
        this.facingAngle = stream.readInt();
        this.launchSpeed = stream.readInt();
        this.state = stream.readInt();
        this.stateChangedAt = stream.readInt();
        this.releasePending = stream.readBoolean();
        this.passReceiver = BattleScreen.readVehicle(stream);
        this.stealAttemptBy = BattleScreen.readVehicle(stream);
        this.lastContact = BattleScreen.readVehicle(stream);
        this.moveTarget.readFrom(stream);
        this.moveDirection.readFrom(stream);
        this.flags = stream.readInt();
        this.dunkStart.readFrom(stream);
        this.dunkEnd.readFrom(stream);
        this.dunkDuration = stream.readInt();
        this.takeoffTime = stream.readInt();
        this.canDribble = stream.readBoolean();
        this.hasDribbled = stream.readBoolean();
        this.basketDistance = stream.readInt();
        this.basketDirection.readFrom(stream);
        this.userControlled = stream.readBoolean();
        // The cache is marked stale so the basket direction is recomputed from the loaded
        // position.
        this.cacheDirty = true;
    }

    /**
     * Write state.
     *
     * @param stream the stream
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public final void writeState(DataOutputStream stream) throws IOException {
        // Writes four fixed header ints, then every field in the exact order readState reads them
        // back.
        stream.writeInt(296358452);
        stream.writeInt(16);
        stream.writeInt(-16772556);
        stream.writeInt(6);
        stream.writeInt(this.mode);
        stream.writeInt(this.modeStart);
        stream.writeInt(this.aiState);
        stream.writeInt(this.defenseState);
        stream.writeInt(this.aiStateStart);
        BattleScreen.writeVehicle(this.guardedPlayer, stream);
        this.targetPoint.writeTo(stream);
        this.waypoint.writeTo(stream);
        stream.writeInt(this.formationSpot);
        stream.writeInt(this.waitDuration);
        stream.writeInt(this.lastDecisionTime);
        stream.writeInt(this.apexTime);
        stream.writeInt(this.retryTime);
        stream.writeInt(this.pushback);
        stream.writeBoolean(this.attacksRight);
        stream.writeInt(this.side);
        BattleScreen.writeVehicle(this.passTarget, stream);
        stream.writeInt(this.slot);
        stream.writeInt(this.phase);
        stream.writeInt(this.ticks);
        stream.writeInt(this.phaseStartTime);
        stream.writeInt(this.elevation);
        this.position.writeTo(stream);
        this.facing.writeTo(stream);
        this.moveVelocity.writeTo(stream);
        stream.writeBoolean(this.engaged);
        stream.writeInt(this.moveSpeed);
        stream.writeInt(this.facingAngle);
        stream.writeInt(this.launchSpeed);
        stream.writeInt(this.state);
        stream.writeInt(this.stateChangedAt);
        stream.writeBoolean(this.releasePending);
        BattleScreen.writeVehicle(this.passReceiver, stream);
        BattleScreen.writeVehicle(this.stealAttemptBy, stream);
        BattleScreen.writeVehicle(this.lastContact, stream);
        this.moveTarget.writeTo(stream);
        this.moveDirection.writeTo(stream);
        stream.writeInt(this.flags);
        this.dunkStart.writeTo(stream);
        this.dunkEnd.writeTo(stream);
        stream.writeInt(this.dunkDuration);
        stream.writeInt(this.takeoffTime);
        stream.writeBoolean(this.canDribble);
        stream.writeBoolean(this.hasDribbled);
        stream.writeInt(this.basketDistance);
        this.basketDirection.writeTo(stream);
        stream.writeBoolean(this.userControlled);
    }



    /**
     * out gets the floor position with the current elevation as height.
     */
    public final void copyPosition(Vector3 out) {
        out.copyFrom(this.position);
        out.y = this.elevation;
    }

    /**
     * Signed slot of.
     *
     * @param vehicle the vehicle
     * @return the slot plus one, negative for the second side, 0 for null
     */
    public static int signedSlot(Vehicle vehicle) {
        // Slot 2 on side 0 gives 3, on any other side -3; 0 stands for no player.
        if(vehicle == null){
            return 0;
        }
        if(vehicle.side == 0){
            return vehicle.slot+1;
        }
        return -(vehicle.slot+1);
    }

    /**
     * Sets the pass target.
     *
     * @param newTarget the team-mate to pass to
     */
    public final void setPassTarget(Vehicle newTarget) {
        // A player cannot be his own pass target; such a request keeps the old target.
        if(newTarget != this){
            this.passTarget = newTarget;
        }
    }

    /**
     * In a jump shot only facing.z changes, to the slope dz / |dx| toward the chosen basket, and
     * dx = 0 is replaced by 255 to avoid dividing by zero; other states snap to straight +x or -x.
     */
    private void faceSide(boolean right) {
        if(this.state == 4){
            Vector3 basket = ResourceManager.newVectorSlot();
            fillBasketPosition(right, basket);
            int dx = Math.abs(basket.x - this.position.x);
            int dz = basket.z - this.position.z;
            if(dx == 0){
                dx = 255;
            }

            ResourceManager.releaseVectors(1);
            this.facing.z = ResourceManager.fixedDivide(dz, dx);
        }else if(right){
            this.facing.set(65536, 0, 0);
            this.facingAngle = 0;
        }else{
            this.facing.set(-65536, 0, 0);
            this.facingAngle = 205887;
        }

        this.turnState = 0;
        // turnState marks a facing turned past 46341 either way along z.
        if(this.facing.z > 46341){
            this.turnState = 1;
            return;
        }
        if(this.facing.z < -46341){
            this.turnState = 2;
        }

    }

    /**
     * Faces the nearest basket or the attacked one.
     *
     * @param nearest whether to face the nearest basket
     */
    public final void faceBasket(boolean nearest) {
        // With nearest set the basket is chosen by which half the player stands on, and facing
        // gets the raw offset; otherwise the cached unit direction to the attacked basket.
        if(nearest){
            boolean rightBasket = this.position.x >= 0;
            Vector3 basket = ResourceManager.newVectorSlot();
            fillBasketPosition(rightBasket, basket);
            this.facing.setDifference(basket, this.position);
            ResourceManager.releaseVectors(1);
            return;
        }

        if(this.cacheDirty){
            this.recomputeBasketDirection();
        }

        this.facing.copyFrom(this.basketDirection);
    }

    /**
     * Aim at.
     *
     * @param other the other vehicle
     */
    private void aimAt(Vehicle other) {
        // Facing becomes the raw offset to the other player, height included.
        this.facing.setDifference(other.position, this.position);
    }

    /**
     * Aim at ball.
     */
    private void aimAtBall() {
        this.facing.setDifference(SeasonData.getBallPosition(), this.position);
    }

    /**
     * Fills the position of a basket.
     *
     * @param right the basket at +x, else the one at -x
     * @param out the out vector
     */
    private static void fillBasketPosition(boolean right, Vector3 out) {
        // Both baskets lie on the centre line z = 0 at x = ±833867.
        out.set(right ? 833867 : -833867, 0, 0);
    }

    /**
     * Gets the position.
     *
     * @return the position
     */
    public final Vector3 getPosition() {
        return this.position;
    }

    private void clampPosition() {
        // Same court bounds as the per-axis limits in accelerate.
        this.position.x = ResourceManager.clamp(this.position.x, -938842, 938842);
        this.position.z = ResourceManager.clamp(this.position.z, -499384, 499384);
    }

    public final int[] getStatsArray() {
        return this.stats;
    }

    private int airTimeSquared(){
        // Elapsed ms × 66/65536 turns milliseconds into seconds (500 ms gives 33000, about 0.50
        // s), and the result is squared.
        int seconds = ResourceManager.fixedMultiply(BattleScreen.getTime() - this.takeoffTime << 16, 66);
        return ResourceManager.fixedMultiply(seconds, seconds);
    }

    /**
     * Sets the mode.
     *
     * @param newMode the new mode
     */
    public final void setMode(int newMode) {
        // Modes 0 and 3 reset the offense AI to state 0, mode 2 stops running first, mode 1
        // restarts the defense in state 1, and modes 4 and 7 only stop running.
        this.applyFlags(1, false);
        this.mode = newMode;
        this.modeStart = BattleScreen.getTime();
        switch(this.mode){
            case 0:
            case 3:
                break;
            case 1:
                this.setDefenseState(0);
                return;
            case 2:
                this.applyFlags(32, false);
                break;
            case 4:
            case 7:
                this.applyFlags(32, false);
                return;
            default:
                return;
        }

        this.setAiState(0);
    }

    /**
     * Update ai.
     *
     * @param selected the user's player
     */
    public final void updateAi(Vehicle selected) {
        // progress grows by step factor × 1000 as an integer each call.
        this.progress += ResourceManager.fixedMultiply(BattleScreen.getStepFactor(), 65536000) >> 16;

        Squad ownSquad = this.squad;
        Squad otherSquad = BattleScreen.getOpponentSquad(this);
        Vector3 toTarget;
        (toTarget = ResourceManager.newVectorSlot()).copyFrom(this.waypoint);
        toTarget.subtract(this.position);
        avoidance: {
            // A waypoint already reached needs no route; otherwise every one of the ten players is
            // checked against the target point.
            if(toTarget.lengthSquared() == 0){
                ResourceManager.releaseVectors(1);
            }else{
                // steer around any teammate or opponent standing on the target point
                for(int i = 0; i < 10; ++i){
                    Vehicle other;
                    if(i < 5){
                        other = ownSquad.slots[i];
                    }else{
                        other = otherSquad.slots[i - 5];
                    }
                    boolean blocking;
                    if(other == this){
                        blocking = false;
                    }else if(!other.isControllable() && !this.isControllable()){
                        blocking = false;
                    }else if(this.mode == 1){
                        if(other == this.guardedPlayer){
                            blocking = false;
                        }else{
                            blocking = true;
                        }
                    }else if(this.mode == 0 && this.aiState == 2){
                        blocking = false;
                    }else{
                        blocking = true;
                    }

                    if(blocking){
                        toTarget.setDifference(this.targetPoint, other.position);
                        // Only a player standing within 1.0 of the target point blocks it. The
                        // returned point is pushed back along the path by √(its squared distance
                        // to the blocker + 1.0) to make the detour waypoint.
                        if(toTarget.lengthSquared() < 65536){
                            Vector3 closest = ResourceManager.newVectorSlot();
                            toTarget.setDifference(this.targetPoint, this.position);
                            toTarget.normalize();
                            SeasonData.computeInterception(other.position, this.position, toTarget, closest);
                            this.waypoint.setDifference(closest, other.position);
                            toTarget.scale(ResourceManager.fixedRoot(this.waypoint.lengthSquared() + 65536));
                            this.waypoint.setDifference(closest, toTarget);
                            ResourceManager.releaseVectors(2);
                            break avoidance;
                        }
                    }
                }
                // With nobody on the target the waypoint goes straight to it.
                this.waypoint.copyFrom(this.targetPoint);
                ResourceManager.releaseVectors(1);
            }
        }

        // The selected, user-controlled player only gets aim help: in defense, standing and facing
        // the ball owner; in any mode other than 0 or 1 the call ends here.
        if(selected == this && this.userControlled && !BattleScreen.isInputLocked()){
            switch(this.mode){
                case 0:
                    break;
                case 1: {
                    Vehicle active;
                    if((active = SeasonData.getBallOwner()) != null && this.state == 0){
                        this.aimAt(active);
                    }
                    break;
                }
                default:
                    return;
            }
        }else if(this.mode == 0){
            this.updateOffense();
        }else if(this.mode == 1){
            Vehicle active = SeasonData.getBallOwner();
            Vector3 toOwnBasket = ResourceManager.newVector();
            // State 5 restarts the shadow; with a loose ball (ball state 0), an owner and this
            // defender within √159814 of his own basket, he jumps (state 2).
            if(this.defenseState == 5){
                this.setDefenseState(0);
            }else if(this.defenseState != 2 && active != null && SeasonData.getBallState() == 0 && this.squaredDistanceToBasket(false, toOwnBasket) < 159814){
                this.setDefenseState(2);
            }

            ResourceManager.freeVector(toOwnBasket);
            switch(this.defenseState){
                // Shadow the guarded player, picking a floor spot each frame and running to it.
                case 1: {
                    Squad squad = BattleScreen.getOwnSquad(this);
                    Vector3 destination = ResourceManager.newVectorSlot();
                    Vector3 spacingDirection = ResourceManager.newVectorSlot();
                    boolean followPath = true;
                    Vehicle followed;
                    if((followed = this.guardedPlayer) != null){
                        boolean ahead;
                        // The spot is taken in front of the guarded player when squad flag bit 6
                        // is set or he stands on the half of his attacked basket; otherwise it is
                        // his formation point.
                        if(!ResourceManager.testBit(squad.flags, 6)){
                            boolean onLeft = followed.position.x < 0;
                            if(onLeft == followed.attacksRight){
                                ahead = false;
                            }else{
                                ahead = true;
                            }
                        }else{
                            ahead = true;
                        }

                        Vector3 followedDirection;
                        (followedDirection = ResourceManager.newVector()).copyFrom(followed.getBasketDirection());
                        if(ahead){
                            Vector3 half;
                            (half = ResourceManager.newVector()).copyFrom(followedDirection);
                            half.scale(32768);
                            destination.setSum(followed.position, half);
                            ResourceManager.freeVector(half);
                        }else{
                            Squad followedSquad = BattleScreen.getOwnSquad(followed);
                            followedSquad.getFormationPoint(followed.formationSpot, destination);
                        }

                        destination.y = 0;
                        // Spacing is 112675, doubled against an inbounder, and bodies touching
                        // plus 6553 against a jump shooter.
                        int spacing = 112675;
                        if(followed.mode == 3){
                            spacing = 225350;
                        }else if(followed.state == 4){
                            spacing = this.tuning.radius + followed.tuning.radius + 6553;
                        }

                        spacingDirection.copyFrom(followedDirection);

                        // Guarding the owner on his attacking half: when within √193720 and he
                        // moves so that the dot product with this defender's basket offset is not
                        // negative, the spot becomes the current gap along his basket direction,
                        // so the defender keeps his distance.
                        if(active == followed){
                            if(followed.attacksRight == followed.position.x > 0){
                                Vector3 gap;
                                (gap = ResourceManager.newVector()).setDifference(this.position, followed.position);
                                destination.addScaled(spacingDirection, spacing);
                                if(gap.lengthSquared() <= 193720 && followed.moveDirection.lengthSquared() > 0){
                                    this.fillToBasket(this.basketOffset);
                                    if(ResourceManager.dotProduct(this.basketOffset, followed.moveDirection) >= 0){
                                        destination.copyFrom(followedDirection);
                                        destination.scale(ResourceManager.fixedRoot(gap.lengthSquared()));
                                        destination.add(followed.position);
                                    }
                                }

                                ResourceManager.freeVector(gap);
                            }else{
                                destination.addScaled(spacingDirection, spacing);
                            }
                        }else{
                            destination.addScaled(spacingDirection, spacing);
                        }

                        // When the guarded owner is airborne in a shot or dunk, the defender jumps
                        // (defense state 2) once within both radii plus 0.5 of the spot, which is
                        // the basket itself for a dunk.
                        if(active == followed){
                            switch(followed.state){
                                case 4:
                                case 6:
                                    if(followed.takeoffTime > 0){
                                        Vector3 toDestination = ResourceManager.newVector();
                                        int reach = this.tuning.radius + followed.tuning.radius + 32768;
                                        if(followed.state == 6){
                                            destination.set(followed.attacksRight ? 833867 : -833867, 0, 0);
                                        }

                                        toDestination.setDifference(destination, this.position);
                                        if(toDestination.lengthSquared() <= ResourceManager.fixedMultiply(reach, reach)){
                                            this.applyFlags(32, false);
                                            this.setDefenseState(2);
                                        }

                                        ResourceManager.freeVector(toDestination);
                                    }
                                    break;
                                default:
                                    // Otherwise, once per waitDuration, a guarded owner standing
                                    // or running within 2.0 draws a steal attempt on a roll of 3
                                    // or less out of nextRandom(100).
                                    if(BattleScreen.getTime() - this.lastDecisionTime >= this.waitDuration){
                                        int followedState = followed.state;
                                        if((followedState == 0 || followedState == 2) && this.isNearby(followed) && ResourceManager.nextRandom(100) <= 3){
                                            followPath = false;
                                            this.setDefenseState(3);
                                        }

                                        this.lastDecisionTime = BattleScreen.getTime();
                                    }
                                    break;
                            }
                        }

                        ResourceManager.freeVector(followedDirection);
                    }
                    // The target is refreshed every frame; after choosing a steal the defender
                    // does not run this frame.
                    this.setTargetPoint(destination.x, destination.z);
                    if(followPath){
                        this.approach(this.waypoint);
                    }

                    int ownState;
                    // Standing (0) or state 1 faces the ball; any other state faces the guarded
                    // player when he owns it.
                    if((ownState = this.state) != 0 && ownState != 1){
                        if(followed == active){
                            this.aimAt(followed);
                        }
                    }else{
                        this.aimAtBall();
                    }

                    ResourceManager.releaseVectors(2);
                    break;
                }
                // After the jump, once back in a ground state (0 to 3), return to shadowing.
                case 2:
                    if(this.state >= 0 && this.state <= 3){
                        this.setDefenseState(1);
                    }
                    break;
                // After the steal attempt, shadow again once the player leaves state 8.
                case 3:
                    if(this.state != 8){
                        this.setDefenseState(1);
                    }
                    break;
                // Loose ball: jump for it when in reach, and stop the chase once someone owns it.
                case 4:
                    this.checkBallInReach();
                    if(SeasonData.getBallOwner() != null){
                        this.setDefenseState(0);
                        this.steerTo(this.position);
                    }
                    break;

                default:
                    break;
            }
        }else{
            switch(this.mode){
                case 2:
                    // In inbound setup, slot 0 runs to the inbound spot clamped to ±742234 on x
                    // and ±302776 on z; other slots run the normal offense.
                    if(this.slot > 0){
                        this.updateOffense();
                        break;
                    }
                    if(this.slot == 0){
                        SeasonData.computeInboundSpot(this, this.targetPoint);
                        this.targetPoint.x = ResourceManager.clamp(this.targetPoint.x, -742234, 742234);
                        this.targetPoint.z = ResourceManager.clamp(this.targetPoint.z, -302776, 302776);
                        this.waypoint.copyFrom(this.targetPoint);
                        this.approach(this.waypoint);
                    }
                    break;
                case 3:
                    // The inbounder chases a free ball; a computer inbounder who has arrived and
                    // held it over 1500 ms passes to the nearest teammate.
                    if(SeasonData.getBallOwner() == null){
                        this.checkBallInReach();
                        break;
                    }

                    if(this.approach(this.waypoint) <= 0 && this.side != selected.side && SeasonData.getHoldTime() > 1500){
                        this.setPassTarget(BattleScreen.findNearestTeammate(this));
                        this.applyFlags(4, true);
                    }

                    // The inbounder's facing angle points toward the court centre from his side.
                    if(this.position.x >= 0){
                        this.facingAngle = 205887;
                        break;
                    }
                    this.facingAngle = 0;
                    break;
                case 7:
                case 8:
                    // Modes 7 and 8 face the court centre while not running.
                    if((this.flags & 32) == 0){
                        this.facing.set(-this.position.x, -this.position.y, -this.position.z);
                    }
                    break;

                default:
                    break;
            }
        }

        // Brought back below 250; the user branch above can return before this runs.
        if(this.progress >= 250){
            this.progress -= 250;
        }

    }


    /**
     * First forces the AI state to fit ball ownership (9 or above only for the owner), then runs
     * the chosen state.
     */
    private void updateOffense() {
        int elapsed = BattleScreen.getTime() - this.aiStateStart;
        int shotClock = SeasonData.getShotClock();

        if(this.aiState == 6){
            this.setAiState(0);
        }else if(SeasonData.getBallOwner() == this){
            if(this.aiState < 9){
                this.setAiState(9);
            }
        }else if(this.aiState >= 9){
            this.setAiState(0);
        }

        switch(this.aiState){
            // State 1 watches the ball until somebody owns it.
            case 1:
                if(SeasonData.getBallOwner() != null){
                    this.setAiState(0);
                    return;
                }

                this.aimAtBall();
                return;

            case 2:
                // State 2 runs to the spot from runTo; arriving, or crossing x = -775002 while
                // input is locked, ends it, and the selected player then unlocks input.
                if(this.approach(this.waypoint) < 0 && !BattleScreen.isInputLocked() || BattleScreen.isInputLocked() && this.position.x <= -775002){
                    this.setAiState(1);
                    if(BattleScreen.isInputLocked() && this == BattleScreen.getSelected()){
                        BattleScreen.unlockInput(false);
                        return;
                    }
                }
                break;

            // State 5 chases a loose ball and stops once someone owns it.
            case 5:
                this.checkBallInReach();
                if(SeasonData.getBallOwner() != null){
                    this.setAiState(0);
                    this.steerTo(this.position);
                    return;
                }
                break;

            case 7:
                // State 7 ends as soon as the ball is on this player's attacking half.
                if(this.attacksRight == SeasonData.getBallPosition().x > 0){
                    this.setAiState(0);
                    return;
                }

                if(this.approach(this.waypoint) < 0){
                    this.applyFlags(32, false);
                    return;
                }
                break;

            case 9: {
                if(this != SeasonData.getBallOwner()){
                    this.setAiState(0);
                    return;
                }

                // Time left is the smaller of shot clock and game clock; at 2000 ms or less the
                // carrier shoots at once.
                int timeLeft = Math.min(SeasonData.getShotClock(), SeasonData.getClock());

                if(this.aiState == 9){
                    if(this.state == 0){
                        this.followFormation();
                    }

                    if(this.approach(this.waypoint) < 0){
                        this.applyFlags(32, false);
                    }

                    if(timeLeft <= 2000){
                        this.startShot(timeLeft);
                        break;
                    }

                    if(BattleScreen.getTime() - this.lastDecisionTime >= this.waitDuration){
                        boolean lowOnTime = timeLeft <= 12000;
                        boolean decide;

                        if(BattleScreen.getSelected() != this){
                            if(timeLeft <= 2000){
                                decide = true;
                            }else if(!this.squad.isLocked()){
                                // A computer carrier decides with chance 25%, +25 under 15000 ms,
                                // +25 under 10000 ms, -50 on his own half: 9000 ms left gives 75%
                                // in front court and 25% in back court.
                                int chance = 25;
                                if(timeLeft < 15000){
                                    chance += 25;
                                }

                                if(timeLeft < 10000){
                                    chance += 25;
                                }

                                if(this.attacksRight == this.position.x < 0){
                                    chance -= 50;
                                }

                                if(ResourceManager.nextRandom(100) < chance){
                                    decide = true;
                                }else{
                                    decide = false;
                                }
                            }else{
                                decide = false;
                            }
                        }else{
                            decide = false;
                        }

                        // A decision prefers driving, then shooting, then passing to a random
                        // teammate, and otherwise faces the basket.
                        if(decide){
                            if(this.shouldDrive(timeLeft, lowOnTime, true)){
                                this.setAiState(10);
                            }else if(this.shouldShoot(timeLeft, lowOnTime, true)){
                                this.startShot(timeLeft);
                            }else{
                                Vehicle alternate;
                                if((alternate = this.findAlternateTarget()) != null){
                                    this.setPassTarget(alternate);
                                    this.setAiState(14);
                                    return;
                                }
                                this.faceBasket(false);
                            }
                        }

                        this.lastDecisionTime = BattleScreen.getTime();
                    }
                    return;
                }
                break;
            }

            case 10: {
                int roll = ResourceManager.nextRandom(3);
                boolean giveUp = false;
                boolean pastBasket = this.attacksRight ? this.position.x > 833867 : this.position.x < -833867;

                // Drive: within a squared 2.0 of the target and not past the basket, shoot; past
                // it, give up; else at each retryTime one roll in three extends the drive by 1000
                // ms and the others give up.
                if(this.approach(this.waypoint) <= 131072 && !pastBasket){
                    this.startShot(shotClock);
                }else if(!pastBasket){
                    if(this.retryTime <= elapsed){
                        if(roll == 0){
                            this.retryTime = elapsed + 1000;
                        }else{
                            giveUp = true;
                        }
                    }
                }else{
                    giveUp = true;
                }

                // Giving up passes to a random teammate when one is found, else returns to state
                // 0.
                if(giveUp){
                    Vehicle alternate;
                    if((alternate = this.findAlternateTarget()) != null){
                        this.setPassTarget(alternate);
                        this.setAiState(14);
                        return;
                    }
                    this.setAiState(0);
                }
                return;
            }

            // State 11 lasts while this owner is in a jump shot.
            case 11:
                if(SeasonData.getBallOwner() == this && this.state == 4){
                    break;
                }
                this.setAiState(0);
                return;
            // States 12 and 14 last until the player stands again.
            case 12:
                if(this.state == 0){
                    this.setAiState(0);
                    return;
                }
                break;
            // State 13 waits for the run to stop, then shoots (state 11).
            case 13:
                if(this.moveSpeed == 0){
                    this.setAiState(11);
                    return;
                }
                break;
            case 14:
                if(this.state == 0){
                    this.setAiState(0);
                    return;
                }
                break;
            // Any other state returns to the formation spot and stops running on arrival.
            default:
                this.followFormation();
                if(this.approach(this.waypoint) < 0){
                    this.applyFlags(32, false);
                }
                break;
        }
    }

    /**
     * Jumps when the ball will soon be at catching height within reach.
     */
    private void checkBallInReach() {
        // Predicts the ball height 0.1 s ahead (6554): y + vy × 0.1 - 481689 × 0.01 / 2.
        int ballHeight = SeasonData.getBallPosition().y + ResourceManager.fixedMultiply(SeasonData.getBallVelocity().y, 6554) + (ResourceManager.fixedMultiply(ResourceManager.fixedMultiply(-481689, 6554), 6554) >> 1);
        // approach also moves toward the ball; a jump follows when within twice the squared radius
        // and the predicted height lies between 150733 and 242483.
        if(this.approach(SeasonData.getBallPosition()) <= this.tuning.radiusSquared << 1 && ballHeight < 242483 && ballHeight > 150733){
            this.applyFlags(8, true);
        }
    }

    /**
     * Runs towards the given point.
     *
     * @param destination the destination
     * @return the squared distance, 0 when arrived, -1 when arrived while running
     */
    public final int approach(Vector3 destination) {
        // Beyond a squared 12178 the player runs toward the destination and the squared distance
        // is returned; closer, he stops and it returns 0, or -1 if he was still running, which
        // callers read as just arrived.
        Vector3 delta;
        (delta = ResourceManager.newVector()).setDifference(destination, this.position);
        delta.y = 0;
        int distanceSquared;
        if((distanceSquared = delta.lengthSquared()) > 12178){
            this.setMoveTarget(destination);
            this.applyFlags(32, true);
        }else{
            distanceSquared = 0;
            if((this.flags & 32) != 0){
                this.applyFlags(32, false);
                distanceSquared = -1;
            }
        }

        ResourceManager.freeVector(delta);
        return distanceSquared;
    }

    /**
     * Sets the defense state.
     *
     * @param newState the new defense state
     */
    public final void setDefenseState(int newState) {
        // A request for 0 is stored as 1 but compared as 0, so it restarts the shadow state even
        // when already in 1.
        if(newState == this.defenseState){
            return;
        }
        this.defenseState = newState;
        this.aiStateStart = BattleScreen.getTime();
        if(newState == 0){
            this.defenseState = 1;
            newState = 1;
        }

        // State 1 waits 500 ms before deciding; 2 presses jump; 3 presses steal (state 8).
        switch(newState){
            case 1:
                this.lastDecisionTime = BattleScreen.getTime();
                this.waitDuration = 500;
                return;
            case 2:
                this.applyFlags(8, true);
                return;
            case 3:
                this.applyFlags(16, true);
                break;
            default:
                break;
        }
    }

    /**
     * Sets the ai state.
     *
     * @param newState the new ai state
     */
    public final void setAiState(int newState) {
        // Setting the current state again does nothing, so the entry actions below run only on a
        // change.
        if(newState == this.aiState){
            return;
        }
        this.aiState = newState;
        this.aiStateStart = BattleScreen.getTime();

        switch(newState){
            // Entering 1 stops running.
            case 1:
                this.applyFlags(32, false);
                return;
            case 2:
                return;
            case 9:
                // Entering 9 with an unlocked squad: 200 ms between decisions, which for computer
                // opponents is scaled by 2 - 0.01 × difficulty (difficulty 2 gives about 396 ms),
                // then an immediate drive or shot check.
                if(!this.squad.isLocked()){
                    this.squaredDistanceToBasket(true, null);
                    this.waitDuration = 200;
                    if(this.side != BattleScreen.getSelected().side){
                        this.waitDuration = ResourceManager.fixedMultiply(this.waitDuration << 16, 131072 - 655*BattleScreen.getDifficulty()) >> 16;
                    }

                    int timeLeft = Math.min(SeasonData.getShotClock(), SeasonData.getClock());
                    this.lastDecisionTime = BattleScreen.getTime();
                    boolean lowOnTime = timeLeft <= 12000;
                    if(this.shouldDrive(timeLeft, lowOnTime, true)){
                        this.setAiState(10);
                        return;
                    }
                    if(this.shouldShoot(timeLeft, lowOnTime, true)){
                        this.setAiState(11);
                        return;
                    }
                    return;
                }
                break;
            case 10: {
                // The drive heads for x = ±753960 on the centre line in front of the attacked
                // basket, with a first retry at 1000 + 100 × nextRandom(11) ms.
                int targetX = 753960;
                if(!this.attacksRight){
                    targetX = -targetX;
                }

                this.setTargetPoint(targetX, 0);
                this.retryTime = 1000 + ResourceManager.nextRandom(11)*100;
                return;
            }
            case 11:
                // Entering 11 stores apexTime, then a mask including the run bit with pressed
                // false stops running before the shoot bit is pressed.
                this.apexTime = ResourceManager.fixedMultiply(ResourceManager.fixedMultiply(this.launchSpeed, 8916), 65536000) >> 16;
                this.applyFlags(57341, false);
                this.applyFlags(1, true);
                return;
            // Entering 13 stops running; entering 14 presses pass.
            case 13:
                this.applyFlags(32, false);
                break;
            case 14:
                this.applyFlags(4, true);
                return;
            default:
                break;
        }
    }

    /**
     * Runs to the given position.
     *
     * @param destination the destination
     */
    public final void runTo(Vector3 destination) {
        // The AI runs to the point (state 2) and the run input is pressed at once.
        this.setTargetPoint(destination.x, destination.z);
        this.setAiState(2);
        this.applyFlags(32, true);
    }

    /**
     * Decides whether the AI carrier shoots now.
     *
     * @param timeLeft the time left on the shot clock or the game clock, ms
     * @param lowOnTime whether 12 seconds or less are left
     * @param immediate not used
     * @return true, if the shot should be taken
     */
    private boolean shouldShoot(int timeLeft, boolean lowOnTime, boolean immediate) {
        // The selected player never shoots through here; at 2000 ms or less the computer always
        // does.
        if(BattleScreen.getSelected() == this){
            return false;
        }

        if(timeLeft <= 2000){
            return true;
        }

        boolean lucky = ResourceManager.nextRandom(5) == 0;

        // With time to spare a shot is only considered on a one-in-five roll.
        if(!lowOnTime && !lucky){
            return false;
        }

        Vector3 toBasket = ResourceManager.newVector();
        boolean pastBasket = this.attacksRight ? this.position.x > 833867 : this.position.x < -833867;
        int basketDistanceSq = this.squaredDistanceToBasket(true, toBasket);
        ResourceManager.freeVector(toBasket);
        // Within √(938842²) of the basket and not past it, the chance becomes a percentage plus 20
        // when lucky: a chance of 32768 gives 50, or 70.
        if(!pastBasket && basketDistanceSq < ResourceManager.fixedMultiply(938842, 938842)){
            int chance = this.computeShotChance() * 100 >> 16;
            if(lucky){
                chance += 20;
            }

            if(chance <= 0){
                return false;
            }

            if(ResourceManager.nextRandom(100) < chance){
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Decides whether the AI carrier drives to the basket.
     *
     * @param timeLeft the time left on the shot clock or the game clock, ms
     * @param lowOnTime not used
     * @param immediate not used
     * @return true, if he drives
     */
    private boolean shouldDrive(int timeLeft, boolean lowOnTime, boolean immediate) {
        // The selected player never drives; within 139837 of the basket the computer always does.
        if(BattleScreen.getSelected() == this){
            return false;
        }
        int hesitation = ResourceManager.nextRandom(5);
        if(this.getBasketDistance() <= 139837){
            return true;
        }

        // Probability is blockRating / 100 × (timeLeft - 2000) / 22000 × (5 - hesitation) × 0.2: a
        // rating of 60 with 13000 ms left and hesitation 0 drives about 30% of the time, so more
        // time left means more drives.
        int aggression = ResourceManager.fixedMultiply(ResourceManager.fixedMultiply(this.tuning.blockRating << 16, 655), 65536);
        int pressure = ResourceManager.fixedMultiply(aggression, ResourceManager.fixedDivide(timeLeft - 2000, 22000));
        if(ResourceManager.fixedMultiply(pressure, ResourceManager.fixedMultiply(5 - hesitation << 16, 13107)) >= ResourceManager.nextRandom(65536)){
            return true;
        }
        return false;
    }

    /**
     * Moves the target point when it is far enough away.
     *
     * @param point the new target point
     */
    public final void steerTo(Vector3 point) {
        // Small moves under a squared 12178 are ignored, the same tolerance approach uses for
        // arrival.
        Vector3 delta;
        (delta = ResourceManager.newVector()).setDifference(point, this.targetPoint);
        if(delta.lengthSquared() >= 12178){
            this.setTargetPoint(point.x, point.z);
        }

        ResourceManager.freeVector(delta);
    }

    /**
     * The selected player never starts a shot here; at 1500 ms or less the computer shoots at
     * once, and from beyond a squared 1558871 stops first (state 13).
     */
    private void startShot(int timeLeft) {
        if(BattleScreen.getSelected() == this){
            return;
        }
        if(timeLeft <= 1500){
            this.setAiState(11);
            return;
        }
        if(this.squaredDistanceToBasket(true, null) > 1558871){
            this.setAiState(13);
            return;
        }
        this.setAiState(11);
    }

    /**
     * Find alternate target.
     *
     * @return a random teammate other than this one
     */
    private Vehicle findAlternateTarget() {
        // Picks slots at random until one is not this player; the selected player gets no
        // alternate.
        if(BattleScreen.getSelected() == this){
            return null;
        }
        Squad squad = this.squad;
        Vehicle candidate;
        int index;
        for(candidate = this; candidate == this; candidate = squad.slots[index]){
            index = ResourceManager.nextRandom(5);
        }

        return candidate;
    }

    /**
     * Sends an idle player back to his formation spot.
     */
    private void followFormation() {
        // Only a standing player in an unlocked squad returns; with squad flag bit 0 he may stay
        // within the spot's radius, otherwise he heads for the exact point.
        if(this.state == 0){
            Squad squad;
            if((squad = this.squad).isLocked()){
                return;
            }
            Vector3 toSpot = ResourceManager.newVector();
            int tolerance = ResourceManager.testBit(squad.flags, 0) ? SeasonData.getSpotRadius(this.slot, squad.formationZone) : 0;

            squad.getFormationPoint(this.formationSpot, toSpot);
            toSpot.subtract(this.position);

            if(toSpot.lengthSquared() > ResourceManager.fixedMultiply(tolerance, tolerance)){
                toSpot.add(this.position);
                this.setTargetPoint(toSpot.x, toSpot.z);
            }

            ResourceManager.freeVector(toSpot);
        }
    }

    /**
     * Sets the target point.
     *
     * @param x the x
     * @param z the z
     */
    public final void setTargetPoint(int x, int z) {
        // Resetting the waypoint drops any detour until the next avoidance pass in updateAi.
        this.targetPoint.x = x;
        this.targetPoint.z = z;
        this.waypoint.copyFrom(this.targetPoint);
    }

    /**
     * Clears the run flag (the button was let go).
     */
    public final void clearRunFlag() {
        // Clears only the run bit, in any state and without a state change.
        this.flags &= ~32;
    }
}
