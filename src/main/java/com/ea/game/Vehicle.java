package com.ea.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** A single team member: movement, actions, AI and saved state. */
public class Vehicle{
    //fields

    Tuning tuning;
    private int[] stats;
    boolean reversed;
    int side;
    Vehicle target;
    int slot;
    int phase;
    private Vector3 position = new Vector3();
    Vector3 velocity = new Vector3();

    /** The acceleration. */
    Vector3 accel = new Vector3();

    private Vector3 lookahead = new Vector3();

    private Vector3 lateralForce = new Vector3();
    /** The position at the start of a dive. */
    private Vector3 lastPosition = new Vector3();
    /** The end point of a dive. */
    private Vector3 tilt = new Vector3();

    Vector3 offset = new Vector3();
    private int ticks;
    int stateStartTime;
    int speed;
    private int prevSpeed;
    int force;
    int steerAngle;
    int targetSpeed;

    private boolean engaged;
    int state;
    int stateChangedAt;
    boolean collided;
    Vehicle partner;
    Vehicle blockedBy;
    private Vehicle lastContact;
    int flags;
    private int gripLimit;
    int timer;

    boolean ready;
    boolean braking;
    boolean cacheDirty;
    int cachedSpeed;
    boolean needsReset;
    private boolean wantsKick;
    public int turnState;
    int mode;
    private int modeStart;
    int aiState;
    private int pathMode = 1;
    private int aiStateStart;
    Vehicle leader;
    private Vector3 pathOffset = new Vector3(0, 0, 0);
    private Vector3 targetPoint = new Vector3(0, 0, 0);
    int routeIndex;
    private int waitDuration;
    private int lastDecisionTime;
    private int maxSpeedSoft;
    private int retryTime;
    private int pushback;
    private int progress;
    private Vector3 lookaheadOffset = new Vector3(0, 0, 0);
    Squad route;


    public Vehicle(){

    }


    public final void reset() {

        this.phase = -1;
        this.state = -1;
        this.velocity.set(65536, 0, 0);
        this.ready = true;
        this.offset.set(0,0,0);
        this.cacheDirty = true;
        this.progress = 0;
    }


    public final void init(int n, Tuning tuning, int[] stats, int side, Squad route) {
        this.tuning = tuning;
        this.stats = stats;
        this.side = side;
        this.slot = n;
        this.route = route;
    }


    public final void resume(){
        this.ready = true;
        this.braking = false;
        if(this.state == 0 || this.state == 2){
            this.setState(this.state);
        }
    }



    public final void update(Vector3 out) {
        if(this == BattleScreen.getSelected() && (this.reversed ? this.position.x >= 359452 : this.position.x <= -359452)){
            BattleScreen.queueEvent(4);
        }

        if(this.blockedBy != null){
            Vehicle blocker = this.blockedBy;
            this.blockedBy = null;
            if(SeasonData.trySteal(this, blocker)){
                this.collided = false;
                this.partner = null;
                return;
            }
        }

        out.set(this.position.x, this.speed + 65536 + 32768, this.position.z);

        if(this.collided && this.timer > 0){
            if(this.state == 0){
                this.state = 4;
            }
            Squad opponents = BattleScreen.getTeam(SeasonData.otherSide(this.side));
            if(this.state == 4){
                this.setPhase(19);
                BattleScreen.tryTurn();
            }
            this.collided = false;
            if(this.state == 4){
                SeasonData.shoot(0, this.computeTargetSpeed(), 0, this.wantsKick ? 2 : 0);

                for(int i = 0; i < 5; ++i){
                    Vehicle other = opponents.slots[i];
                    boolean intercepted;

                    if(other.state != 7){
                        intercepted = false;
                    }else{
                        intercepted = false;
                        Vehicle kicker = SeasonData.getBallState() == 0 ? SeasonData.getLastCarrier() : SeasonData.getBallOwner();

                        Vector3 diff = ResourceManager.newVector();
                        int reach = 143978;
                        diff.setDifference(kicker.position, other.position);
                        if(ResourceManager.dotProduct(other.velocity, diff) > 0 && diff.lengthSquared() <= ResourceManager.fixedMultiply(reach, reach)){
                            intercepted = true;
                        }

                        ResourceManager.freeVector(diff);
                        if(intercepted){
                            if(ResourceManager.nextRandom(100 - 25*(2-BattleScreen.getDifficulty())) >= other.tuning.statO){
                                intercepted = false;
                            }else{
                                SeasonData.blockShot(other, other.velocity);
                                SeasonData.tryShootingFoul(kicker, other);
                            }
                        }
                    }

                    if(intercepted || SeasonData.getLastWhistle() != -1){
                        return;
                    }
                }
                return;
            }

            if(this.state == 6){
                if(this.phase == 9){
                    SeasonData.shoot(262144, this.computeTargetSpeed(), 65536, 9);
                    return;
                }

                SeasonData.recordShotAttempt(this, 7);
                SeasonData.dunk();
            }
            return;
        }

        if(this.partner != null){
            Vehicle receiver = this.partner;
            Vector3 passTarget = ResourceManager.newVectorSlot();
            Vector3 ballPosition = ResourceManager.newVectorSlot();
            if(SeasonData.getBallOwner() == this && this.partner != this){
                boolean aiming = this.mode == 3;
                SeasonData.gainPossession(this, aiming);
                ballPosition.copyFrom(SeasonData.getBallPosition());
                ballPosition.y = 0;
                this.partner = null;
                passTarget.copyFrom(receiver.position);
                passTarget.y = 0;
                receiver.fillPosition(passTarget);
                SeasonData.beginPass(receiver);
                if(aiming){
                    this.setMode(0);
                }
            }else{
                this.partner = null;
            }

            ResourceManager.releaseVectors(2);
            return;
        }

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
     * Moves to the given position.
     */
    public final void applyInput(int x, int z) {
        this.position.set(x, 0, z);
        if(this.mode != 3){
            this.clampPosition();
        }

        this.cacheDirty = true;
    }


    /**
     * Sets the phase.
     *
     * @param phase the new phase
     */
    private void setPhase(int phase) {
        this.phase = phase;
        this.stateStartTime = BattleScreen.getTime();
        this.ticks = 0;
    }

    /**
     * Offset from.
     *
     * @param vehicle the vehicle
     * @param out receives the point in front of the vehicle
     */
    private static void offsetFrom(Vehicle vehicle, Vector3 out) {
        out.copyFrom(vehicle.getOffsetVector());
        out.scale(vehicle.tuning.radius);
        out.add(vehicle.position);
    }

    /**
     * Sets the state.
     *
     * @param newState the new state
     */
    public final void setState(int newState) {
        if(newState == 7 && this != BattleScreen.getSelected() && BattleScreen.isOutside(this.position)){
            return;
        }
        int nextPhase = -1;
        this.accel.clear();
        this.state = newState;
        this.stateChangedAt = BattleScreen.getTime();
        this.engaged = false;

        switch(this.state){
            case 0:
            case 9:
                this.force = 0;
                if(SeasonData.getBallOwner() == this){
                    if(this.ready && this.braking && this.mode != 3){
                        nextPhase = 4;
                    }else{
                        nextPhase = 3;
                    }
                }else{
                    nextPhase = 0;
                }
                break;

            case 2:
                this.engaged = true;
                this.speed = 0;
                if(SeasonData.getBallOwner() == this){
                    this.braking = true;
                    nextPhase = 5;
                }else{
                    nextPhase = 1;
                }
                break;

            case 4:
                this.targetSpeed = ResourceManager.fixedRoot(ResourceManager.fixedMultiply(963378, this.tuning.baseRate));
                nextPhase = 18;
                this.timer = 0;
                this.ready = !this.braking;
                this.setAimMode(false);
                break;

            case 5:
                nextPhase = 6;
                break;

            case 6:
            case 17: {
                nextPhase = this.state == 17 ? 9 : 8;
                this.state = 6;
                this.timer = 0;
                this.ready = false;
                int reach = this.tuning.radius + 14981;
                int power = this.tuning.baseRate;
                int lift = 22937;
                this.lastPosition.copyFrom(this.position);
                this.tilt.set(this.reversed ? 833867 : -833867, 0, 0);

                switch(nextPhase){
                    case 8:
                        this.gripLimit = 78643;
                        reach = 29963;
                        power = 72324;
                        break;

                    case 9:
                        this.gripLimit = 131072;
                        lift = 65536;
                        break;

                    default:
                        break;
                }
                int airTime = this.gripLimit - lift;
                this.targetSpeed = ResourceManager.fixedDivide(power, airTime) + (ResourceManager.fixedMultiply(481689, airTime) >> 1);
                this.tilt.x += this.reversed ? -reach : reach;
                this.setAimMode(false);
                break;
            }

            case 7: {
                Vehicle active = SeasonData.getBallOwner();

                int controlMode = SeasonData.getBallState();

                Vector3 direction = ResourceManager.newVectorAt(this.position.x, 0, this.position.z);

                this.timer = 0;

                nextPhase = 13;

                this.targetSpeed = ResourceManager.fixedRoot(ResourceManager.fixedMultiply(963378, this.tuning.baseRate));

                int airTime = ResourceManager.fixedDivide(this.targetSpeed, 481689);

                if(controlMode != 4 && controlMode != 2){
                    if(controlMode == 0){
                        Vehicle controlled;
                        if((controlled = SeasonData.getLastCarrier()) != null){
                            offsetFrom(controlled, direction);
                        }
                    }else{
                        if(active == null || active.state != 4 && active.state != 6){
                            if(this.force > 0){
                                // stop when the push points away from the current facing
                                if(ResourceManager.fixedMultiply(this.lateralForce.x, this.velocity.x)
                                        + ResourceManager.fixedMultiply(this.lateralForce.y, this.velocity.y)
                                        + ResourceManager.fixedMultiply(this.lateralForce.z, this.velocity.z) <= 0){
                                    this.force = 0;
                                }
                            }
                            this.force = ResourceManager.fixedMultiply(46341, this.force);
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
                this.force = Math.min(ResourceManager.fixedDivide(direction.normalize(), airTime), this.tuning.sprintSpeed);
                this.lateralForce.copyFrom(direction);
                this.lookahead.copyFrom(direction);
                this.lookahead.scale(655360);
                this.engaged = true;
                ResourceManager.freeVector(direction);
                break;
            }

            case 8:
                if(SeasonData.getBallOwner() != null){
                    this.aimAt(SeasonData.getBallOwner());
                }
                nextPhase = 10;
                break;

            case 11:
                BattleScreen.onSpecialMove();
                nextPhase = 3;
                break;

            case 12:
                nextPhase = 7;
                break;

            case 13:
            case 14:
                nextPhase = this.state == 13 ? 16 : 15;
                this.aimAtBall();
                this.timer = 0;
                this.targetSpeed = ResourceManager.fixedDivide(49942, 41506) + ResourceManager.fixedMultiply(240844, 41506);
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
        Vector3 diff = ResourceManager.newVector();
        diff.setDifference(point, this.position);
        ResourceManager.freeVector(diff);
        return diff.lengthSquared();
    }


    private int computeSideOffset(boolean attacking, Vector3 out){
        int dx;
        if(this.reversed){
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
        if((input & 1) != 0 && pressed && (this.state == 0 || this.state == 2) && SeasonData.getBallOwner() == this){
            this.wantsKick = this.isBehind();
            int action = this.chooseAction();
            this.setState(action);
            if(this == BattleScreen.getSelected() && action == 4 && GameCanvas.getSetting(5) != 0){
                int airTime = ResourceManager.fixedDivide(this.targetSpeed, 481689);
                BattleScreen.setTimer(ResourceManager.fixedMultiply(this.targetSpeed, airTime) + ResourceManager.fixedMultiply(-240845, ResourceManager.fixedMultiply(airTime, airTime)));
            }
            this.flags &= ~32;
        }

        if((input & 4) != 0 && pressed && this.state != 5 && this.state != 6){
            this.flags &= ~32;
            this.setState(5);
        }

        if((input & 8) != 0 && pressed && this.state >= 0 && this.state <= 3){
            this.flags &= ~32;
            this.setState(7);
        }

        if((input & 16) != 0 && pressed && this.state >= 0 && this.state <= 3){
            this.flags &= ~32;
            this.setState(8);
        }

        if((input & 32) != 0 && this.state >= 0 && this.state <= 3){
            if(pressed && this.ready){
                this.flags |= 32;
                if(this.state != 2){
                    this.setState(2);
                }
            }else{
                this.flags &= ~32;
            }
        }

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
     * Update speed.
     *
     * @param launchSpeed the initial vertical speed
     */
    private void updateSpeed(int launchSpeed) {
        int slip = this.computeSlip();
        int verticalSpeed = launchSpeed + ResourceManager.fixedMultiply(-481689, ResourceManager.fixedRoot(slip));
        int height = ResourceManager.fixedMultiply(launchSpeed, ResourceManager.fixedRoot(slip)) + ResourceManager.fixedMultiply(-240845, slip);
        if(this.state != 6 && verticalSpeed <= 0 && height < 5000 && SeasonData.getBallOwner() == this){
            this.flagCollision();
        }

        if(height < 0){
            height = 0;
            if(this.state == 4 || this.state == 6 && this.phase == 9){
                this.setState(0);
            }
        }

        this.speed = height;
    }

    /**
     * Update route.
     *
     * @param activeVehicle the active vehicle
     */
    public final void checkOvertake(Vehicle activeVehicle) {
        LoopSchedule schedule;
        if((schedule = BattleScreen.getSchedule(this.phase)) != null){
            int elapsed = BattleScreen.getTime() - this.stateStartTime;
            int count = schedule.countBetween(this.ticks, elapsed);
            this.ticks = elapsed;
            if(count > 0){

                for(int i = 0; i < count; ++i){
                    switch(schedule.valueAt(i)){
                        case -1519619913:
                            this.setState(2);
                            break;
                        case -1236687124:
                            SeasonData.tipBall(this);
                            break;
                        case -1062034221:
                            if(this.mode != 3){
                                this.clampPosition();
                            }

                            this.setState(0);
                            break;
                        case -852150587:
                            this.timer = BattleScreen.getTime();
                            if(this == BattleScreen.getSelected() && GameCanvas.getSetting(5) != 0){
                                BattleScreen.setBanner(true);
                            }
                            break;
                        case 296876602: {
                            Vehicle current;
                            if((current = SeasonData.getBallOwner()) != null){
                                current.blockedBy = this;
                            }
                            break;
                        }
                        case 557322702:
                            if(SeasonData.getBallOwner() == this && (this != BattleScreen.getSelected() || GameCanvas.getSetting(5) == 0)){
                                this.flagCollision();
                            }
                            break;
                        case 574021816:
                        case 1365257524:
                            this.collided = true;
                            break;
                        case 1159191206:
                            BattleScreen.endRound();
                            break;
                        case 1440277441:
                        case 1838503717:
                        case 2001343022:
                            this.timer = BattleScreen.getTime();
                            break;
                        case 1610468052:
                            this.setPhase(17);
                            break;
                        case 1677192755:
                            this.partner = this.target;
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        if(this.needsReset && activeVehicle != this){
            this.needsReset = false;
        }

        this.stats[16] += (short) BattleScreen.getDeltaTime();
        if(this.stats[16] >= 1000){
            ++this.stats[14];
            this.stats[16] -= 1000;
        }

        this.stats[0] = 1;

        switch(this.state){
            case 2:
                this.accelerate(activeVehicle);
                break;
            case 4:
                if(this.timer > 0){
                    this.updateSpeed(this.targetSpeed);
                }
                break;
            case 5:
                if(this.target != null){
                    this.aimAt(this.target);
                }
                break;
            case 6:
                if(this.timer > 0){
                    this.updateSpeed(this.targetSpeed);
                }

                if(SeasonData.getBallOwner() == this){
                    Vector3 step = ResourceManager.newVector();
                    int progressRatio = ResourceManager.fixedMultiply(BattleScreen.getTime() - this.stateChangedAt << 16, 66);
                    step.setDifference(this.tilt, this.lastPosition);
                    step.scale(ResourceManager.fixedDivide(progressRatio, this.gripLimit));
                    this.position.setSum(this.lastPosition, step);
                    this.cacheDirty = true;
                    ResourceManager.freeVector(step);
                }
                break;
            case 7: {
                int slip = this.computeSlip();
                int height = ResourceManager.fixedMultiply(this.targetSpeed, ResourceManager.fixedRoot(slip)) + ResourceManager.fixedMultiply(-240845, slip);

                if(this.timer > 0){
                    this.accelerate(activeVehicle);
                    if(height < this.speed){
                        this.timer -= BattleScreen.getDeltaTime();
                    }

                    if(this.phase == 13 && height < this.speed && height < 32768){
                        this.setPhase(14);
                    }

                    if(height <= 0){
                        height = 0;
                        if(this.force > 0){
                            this.setState(2);
                            Vector3 landing;
                            (landing = ResourceManager.newVector()).copyFrom(this.position);
                            landing.add(this.lateralForce);
                            this.applyDesiredPush(landing);
                            ResourceManager.freeVector(landing);
                        }else{
                            this.setState(0);
                        }
                    }

                    this.speed = height;
                }

                this.cacheDirty = true;
                if(this.timer <= 0 && this.prevSpeed == this.speed && this.prevSpeed != 0){
                    this.setState(0);
                    this.prevSpeed = -1;
                }

                this.prevSpeed = this.speed;
                break;
            }
            case 9:
                if(BattleScreen.getTime() - this.stateChangedAt >= 500){
                    this.setState(0);
                }
                break;
            case 13:
            case 14: {
                int slip = this.computeSlip();
                int height = Math.max(ResourceManager.fixedMultiply(this.targetSpeed, ResourceManager.fixedRoot(slip)) + ResourceManager.fixedMultiply(-240845, slip), 0);
                this.prevSpeed = this.speed;
                this.speed = height;
                break;
            }
            default:
                break;
        }

        Vehicle active;
        if((active = SeasonData.getBallOwner()) != null){
            if(active.mode != 3 && (active == this || this.mode == 1 && this.leader == active)){
                this.faceSide(this.reversed);
                return;
            }
        }

        if(this.engaged && this.force > 0 && this.state != 7 && this.state != 6 && this.lateralForce.lengthSquared() > 0 && this.lateralForce.x != 0){
            this.faceSide(this.lateralForce.x > 0);
        }

        if(this.force == 0){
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
     * @param activeVehicle the active vehicle
     */
    private void accelerate(Vehicle activeVehicle) {
        int push = 655360;
        int maxForce;
        if(this.state != 2 && this.state != 7){
            maxForce = this.tuning.runSpeed;
        }else{
            maxForce = this.tuning.sprintSpeed;
        }

        if(this == SeasonData.getBallOwner() && this.mode != 3){
            if(this.reversed){
                if(this.lateralForce.x < 0){
                    maxForce -= maxForce >> 3;
                }
            }else if(this.lateralForce.x > 0){
                maxForce -= maxForce >> 3;
            }
        }

        if(SeasonData.getBallOwner() == this){
            maxForce = ResourceManager.fixedMultiply(maxForce, 57344);
        }

        if(this.state != 7){
            if((this.flags & 32) != 0){
                this.force += ResourceManager.fixedMultiply(push, BattleScreen.getSpeedFactor());
            }else if(this != SeasonData.getBallOwner() && this != activeVehicle || this.mode == 3 || BattleScreen.isSlowMotion()){
                this.force = 0;
            }else{
                this.force -= ResourceManager.fixedMultiply(655360, BattleScreen.getSpeedFactor());
            }
        }

        if(this.force > maxForce){
            this.force = maxForce;
        }else if(this.force <= 0 && (this.flags & 32) == 0){
            this.force = 0;
            if(this.state == 2){
                this.setState(0);
            }

            return;
        }

        int step = ResourceManager.fixedMultiply(this.force, BattleScreen.getSpeedFactor());

        this.integrate(0, 938842, step);
        this.integrate(2, 499384, step);
        if(this.accel.x == 0 && this.accel.z == 0 && BattleScreen.getSpeedFactor() != 0){
            this.applyFlags(32, false);
        }

        this.cacheDirty = true;
    }

    private void integrate(int axis, int limit, int scale){
        int current = this.position.getComponent(axis);
        int target = this.lookahead.getComponent(axis);
        int direction = this.lateralForce.getComponent(axis);
        boolean arrived = false;
        int acceleration;

        if(current != target){
            int delta = ResourceManager.fixedMultiply(direction, scale);
            acceleration = ResourceManager.fixedMultiply(direction, this.force);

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

            if(this.mode != 3){
                current = ResourceManager.clamp(current, -limit, limit);
            }
        }else{
            acceleration = 0;
        }

        this.position.setComponent(axis, current);
        this.lookahead.setComponent(axis, target);
        this.lateralForce.setComponent(axis, direction);
        this.accel.setComponent(axis, acceleration);
        if(arrived){
            this.lateralForce.normalize();
        }
    }



    /**
     * Apply push.
     *
     * @param x the target x
     * @param z the target z
     * @param immediate not used
     */
    public final void applyPush(int x, int z, boolean immediate) {
        Vector3 destination = ResourceManager.newVectorAt(x, 0, z);
        this.applyDesiredPush(destination);
        ResourceManager.freeVector(destination);
    }

    /**
     * Apply desired push.
     *
     * @param destination the destination
     */
    private void applyDesiredPush(Vector3 destination) {
        switch(this.state){
            case 4:
            case 6:
            case 7:
            case 11:
            case 12:
                return;
            default:
                Vector3 delta = ResourceManager.newVector();
                this.lookahead.set(destination.x, 0, destination.z);
                delta.setDifference(this.lookahead, this.position);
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

                delta.x = delta.x << 2;
                delta.z = delta.z << 2;
                this.lateralForce.copyFrom(delta);
                this.lateralForce.normalize();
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

        Vector3 delta = ResourceManager.newVectorSlot();
        Vector3 flat = ResourceManager.newVectorSlot();

        int reachHeight;
        if(this.state == 7){
            reachHeight = ResourceManager.fixedMultiply(163840, this.tuning.height);
        }else{
            reachHeight = ResourceManager.fixedMultiply(131072, this.tuning.height);
        }

        flat.set(this.position.x, 0, this.position.z);
        delta.setDifference(point, flat);
        int distanceSquared = ResourceManager.fixedMultiply(delta.x, delta.x) + ResourceManager.fixedMultiply(delta.z, delta.z);
        int range = radius + 7990;
        int rangeSquared = ResourceManager.fixedMultiply(range, range);
        ResourceManager.releaseVectors(2);
        if(distanceSquared <= rangeSquared){

            if(this.speed - 7990 <= point.y && this.speed + reachHeight + 7990 >= point.y){
                return true;
            }

            return false;
        }

        return false;

    }

    /**
     * Checks if is behind.
     *
     * @return true, if is behind
     */
    public final boolean isBehind() {
        if(this.position.x >= 0){
            if(!this.reversed){
                return true;
            }
        }else if(this.reversed){
            return true;
        }

        int absX = Math.abs(this.position.x);
        if(Math.abs(this.position.z) < 439458 && absX >= 359452){
            Vector3 fromGoal;
            (fromGoal = ResourceManager.newVector()).x = absX - 833867;
            fromGoal.y = this.position.z;
            int distanceSquared = fromGoal.lengthSquared();
            ResourceManager.freeVector(fromGoal);
            if(distanceSquared > 3434289){
                return true;
            }

            return false;
        }
        return true;
    }

    public final void endTurn(boolean timeout) {
        boolean counted = true;
        if(timeout){
            counted = false;
        }else if(this != BattleScreen.getSelected()){
            if(this.mode == 3){
                SeasonData.computeInboundSpot(this, this.targetPoint);
                this.pathOffset.copyFrom(this.targetPoint);
                counted = false;
            }else{
                counted = true;
            }
        }

        if(counted && SeasonData.getLastCarrier() != null){
            int controlledSide = SeasonData.getLastCarrier().side;
            if(controlledSide != this.side){
                if(SeasonData.getBallState() == 3){
                    this.stats[11]++;
                    SeasonData.getLastCarrier().stats[12]++;
                    BattleScreen.setTactic(5);
                }else if(SeasonData.getBallState() == 0){
                    BattleScreen.setTactic(4);
                }else if(SeasonData.getBallState() == 4){
                    this.stats[8]++;
                }
            }else if(SeasonData.getBallState() == 4){
                this.stats[7]++;
            }
        }

        this.collided = false;
        this.partner = null;
        SeasonData.giveBall(this, counted);
    }

    public final int[] getStats(){
        return this.stats;
    }

    /**
     * Gets the offset vector.
     *
     * @return the offset vector
     */
    private Vector3 getOffsetVector() {
        if(this.cacheDirty){
            this.recomputeSpeed();
        }

        return this.offset;
    }

    /**
     * Gets the speed.
     *
     * @return the speed
     */
    public final int getSpeed() {
        if(this.cacheDirty){
            return this.recomputeSpeed();
        }
        return this.cachedSpeed;
    }

    private int recomputeSpeed() {
        this.fillWorldDirection(this.offset);
        this.cachedSpeed = this.offset.normalize();
        this.cacheDirty = false;
        return this.cachedSpeed;
    }

    /**
     * Fills the direction towards the attacked goal.
     *
     * @param out the out vector
     */
    public final void fillWorldDirection(Vector3 out) {
        out.set(this.reversed ? 833867 : -833867, 0, 0);
        out.subtract(this.position);
        out.y = 0;
    }

    /**
     * Compute target speed.
     *
     * @return the int
     */
    public final int computeTargetSpeed() {
        int scale = 65536;
        if(this == BattleScreen.getSelected() && GameCanvas.getSetting(5) != 0){
            Math.abs(this.speed);
        }

        int power = this.computeTractionLimit();

        if(BattleScreen.getSelected() == this && GameCanvas.getSetting(5) == 0){
            power = ResourceManager.fixedMultiply(power, 81920);
        }

        int result = ResourceManager.fixedMultiply(power, scale);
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
     * Power blended by the distance to the goal.
     *
     * @return the int
     */
    public final int computeTractionLimit() {
        Vector3 scratch = ResourceManager.newVector();

        int distance = ResourceManager.fixedRoot(this.computeSideOffset(true, null));

        int nearPower = 62258 + ResourceManager.fixedMultiply(3277, ResourceManager.fixedMultiply(this.tuning.statH << 16, 655));
        int midPower = 29491 + ResourceManager.fixedMultiply(32767, ResourceManager.fixedMultiply(this.tuning.statI << 16, 655));
        int farPower = 19661 + ResourceManager.fixedMultiply(32767, ResourceManager.fixedMultiply(this.tuning.statG << 16, 655));

        int out;
        if(distance <= 139837){
            out = nearPower;
        }else if(distance <= 319628){
            int blend = ResourceManager.fixedMultiply(319628 - distance, 23889);
            out = ResourceManager.fixedMultiply(nearPower, blend) + ResourceManager.fixedMultiply(midPower, 65536 - blend);
        }else if(distance <= 439458){
            int blend = ResourceManager.fixedMultiply(439458 - distance, 35842);
            out = ResourceManager.fixedMultiply(midPower, blend) + ResourceManager.fixedMultiply(farPower, 65536 - blend);
        }else{
            int falloff = ResourceManager.fixedMultiply(58982, 65536 - ResourceManager.fixedMultiply(distance - 439458, 7167)) + 6554;
            out = ResourceManager.fixedMultiply(falloff, farPower);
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
        if(this.distanceTo(other.position) <= 262144){
            return true;
        }

        return false;
    }

    public final void flagCollision() {
        if(this.state == 4){
            this.collided = true;
        }

    }

    /**
     * Checks if is controllable.
     *
     * @return true, if is controllable
     */
    private boolean isControllable() {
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
        int action = 4;
        int goalDistance;
        if((goalDistance = this.computeSideOffset(true, null)) > 713687){
            return 4;
        }

        int skill = ResourceManager.fixedMultiply(ResourceManager.intToFixed(this.tuning.statL), 655);
        if(this.force == 0 && goalDistance <= 97429){
            if(this.tuning.baseRate + ResourceManager.fixedMultiply(this.tuning.height, 163840) + ResourceManager.fixedMultiply(skill, 13107) + ResourceManager.nextRandom(7990) >= 215733 && skill > 0){
                action = 6;
            }
        }else if(this.force > 0){
            int closeness = Math.max(0, ResourceManager.fixedDivide(216268 - this.getSpeed(), 216268));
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
        stream.readInt();
        stream.readInt();
        stream.readInt();
        stream.readInt();
        this.mode = stream.readInt();
        this.modeStart = stream.readInt();
        this.aiState = stream.readInt();
        this.pathMode = stream.readInt();
        this.aiStateStart = stream.readInt();
        this.leader = BattleScreen.readVehicle(stream);
        this.targetPoint.readFrom(stream);
        this.pathOffset.readFrom(stream);
        this.routeIndex = stream.readInt();
        this.waitDuration = stream.readInt();
        this.lastDecisionTime = stream.readInt();
        this.maxSpeedSoft = stream.readInt();
        this.retryTime = stream.readInt();
        this.pushback = stream.readInt();
        this.reversed = stream.readBoolean();
        this.side = stream.readInt();
        this.target = BattleScreen.readVehicle(stream);
        this.slot = stream.readInt();
        this.phase = stream.readInt();
        this.ticks = stream.readInt();
        this.stateStartTime = stream.readInt();
        this.speed = stream.readInt();
        this.position.readFrom(stream);
        this.velocity.readFrom(stream);
        this.accel.readFrom(stream);
        this.engaged = stream.readBoolean();
        this.force = stream.readInt();
        this.steerAngle = stream.readInt();
        this.targetSpeed = stream.readInt();
        this.state = stream.readInt();
        this.stateChangedAt = stream.readInt();
        this.collided = stream.readBoolean();
        this.partner = BattleScreen.readVehicle(stream);
        this.blockedBy = BattleScreen.readVehicle(stream);
        this.lastContact = BattleScreen.readVehicle(stream);
        this.lookahead.readFrom(stream);
        this.lateralForce.readFrom(stream);
        this.flags = stream.readInt();
        this.lastPosition.readFrom(stream);
        this.tilt.readFrom(stream);
        this.gripLimit = stream.readInt();
        this.timer = stream.readInt();
        this.ready = stream.readBoolean();
        this.braking = stream.readBoolean();
        this.cachedSpeed = stream.readInt();
        this.offset.readFrom(stream);
        this.needsReset = stream.readBoolean();
        this.cacheDirty = true;
    }

    /**
     * Write state.
     *
     * @param stream the stream
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public final void writeState(DataOutputStream stream) throws IOException {
        stream.writeInt(296358452);
        stream.writeInt(16);
        stream.writeInt(-16772556);
        stream.writeInt(6);
        stream.writeInt(this.mode);
        stream.writeInt(this.modeStart);
        stream.writeInt(this.aiState);
        stream.writeInt(this.pathMode);
        stream.writeInt(this.aiStateStart);
        BattleScreen.writeVehicle(this.leader, stream);
        this.targetPoint.writeTo(stream);
        this.pathOffset.writeTo(stream);
        stream.writeInt(this.routeIndex);
        stream.writeInt(this.waitDuration);
        stream.writeInt(this.lastDecisionTime);
        stream.writeInt(this.maxSpeedSoft);
        stream.writeInt(this.retryTime);
        stream.writeInt(this.pushback);
        stream.writeBoolean(this.reversed);
        stream.writeInt(this.side);
        BattleScreen.writeVehicle(this.target, stream);
        stream.writeInt(this.slot);
        stream.writeInt(this.phase);
        stream.writeInt(this.ticks);
        stream.writeInt(this.stateStartTime);
        stream.writeInt(this.speed);
        this.position.writeTo(stream);
        this.velocity.writeTo(stream);
        this.accel.writeTo(stream);
        stream.writeBoolean(this.engaged);
        stream.writeInt(this.force);
        stream.writeInt(this.steerAngle);
        stream.writeInt(this.targetSpeed);
        stream.writeInt(this.state);
        stream.writeInt(this.stateChangedAt);
        stream.writeBoolean(this.collided);
        BattleScreen.writeVehicle(this.partner, stream);
        BattleScreen.writeVehicle(this.blockedBy, stream);
        BattleScreen.writeVehicle(this.lastContact, stream);
        this.lookahead.writeTo(stream);
        this.lateralForce.writeTo(stream);
        stream.writeInt(this.flags);
        this.lastPosition.writeTo(stream);
        this.tilt.writeTo(stream);
        stream.writeInt(this.gripLimit);
        stream.writeInt(this.timer);
        stream.writeBoolean(this.ready);
        stream.writeBoolean(this.braking);
        stream.writeInt(this.cachedSpeed);
        this.offset.writeTo(stream);
        stream.writeBoolean(this.needsReset);
    }



    public final void snapTo(Vector3 out) {
        out.copyFrom(this.position);
        out.y = this.speed;
    }

    /**
     * Signed slot of.
     *
     * @param vehicle the vehicle
     * @return the slot plus one, negative for the second side, 0 for null
     */
    public static int signedSlot(Vehicle vehicle) {
        if(vehicle == null){
            return 0;
        }
        if(vehicle.side == 0){
            return vehicle.slot+1;
        }
        return -(vehicle.slot+1);
    }

    /**
     * Sets the target.
     *
     * @param newTarget the new target
     */
    public final void setTarget(Vehicle newTarget) {
        if(newTarget != this){
            this.target = newTarget;
        }
    }

    private void faceSide(boolean right) {
        if(this.state == 4){
            Vector3 goal = ResourceManager.newVectorSlot();
            setSideVector(right, goal);
            int dx = Math.abs(goal.x - this.position.x);
            int dz = goal.z - this.position.z;
            if(dx == 0){
                dx = 255;
            }

            ResourceManager.releaseVectors(1);
            this.velocity.z = ResourceManager.fixedDivide(dz, dx);
        }else if(right){
            this.velocity.set(65536, 0, 0);
            this.steerAngle = 0;
        }else{
            this.velocity.set(-65536, 0, 0);
            this.steerAngle = 205887;
        }

        this.turnState = 0;
        if(this.velocity.z > 46341){
            this.turnState = 1;
            return;
        }
        if(this.velocity.z < -46341){
            this.turnState = 2;
        }

    }

    /**
     * Sets the aim mode.
     *
     * @param towardGoal whether to face the nearest goal
     */
    public final void setAimMode(boolean towardGoal) {
        if(towardGoal){
            boolean rightGoal = this.position.x >= 0;
            Vector3 goal = ResourceManager.newVectorSlot();
            setSideVector(rightGoal, goal);
            this.velocity.setDifference(goal, this.position);
            ResourceManager.releaseVectors(1);
            return;
        }

        if(this.cacheDirty){
            this.recomputeSpeed();
        }

        this.velocity.copyFrom(this.offset);
    }

    /**
     * Aim at.
     *
     * @param other the other vehicle
     */
    private void aimAt(Vehicle other) {
        this.velocity.setDifference(other.position, this.position);
    }

    /**
     * Aim at ball.
     */
    private void aimAtBall() {
        this.velocity.setDifference(SeasonData.getBallPosition(), this.position);
    }

    /**
     * Sets the side vector.
     *
     * @param right which goal
     * @param out the out vector
     */
    private static void setSideVector(boolean right, Vector3 out) {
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
        this.position.x = ResourceManager.clamp(this.position.x, -938842, 938842);
        this.position.z = ResourceManager.clamp(this.position.z, -499384, 499384);
    }

    public final int[] getStatsArray() {
        return this.stats;
    }

    private int computeSlip(){
        int seconds = ResourceManager.fixedMultiply(BattleScreen.getTime() - this.timer << 16, 66);
        return ResourceManager.fixedMultiply(seconds, seconds);
    }

    /**
     * Sets the mode.
     *
     * @param newMode the new mode
     */
    public final void setMode(int newMode) {
        this.applyFlags(1, false);
        this.mode = newMode;
        this.modeStart = BattleScreen.getTime();
        switch(this.mode){
            case 0:
            case 3:
                break;
            case 1:
                this.setPathMode(0);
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
     * @param activeVehicle the active vehicle
     */
    public final void updateAi(Vehicle activeVehicle) {
        this.progress += ResourceManager.fixedMultiply(BattleScreen.getSpeedFactor(), 65536000) >> 16;

        Squad ownSquad = this.route;
        Squad otherSquad = BattleScreen.getSquadOf(this);
        Vector3 toTarget;
        (toTarget = ResourceManager.newVectorSlot()).copyFrom(this.pathOffset);
        toTarget.subtract(this.position);
        avoidance: {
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
                        if(other == this.leader){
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
                        if(toTarget.lengthSquared() < 65536){
                            Vector3 closest = ResourceManager.newVectorSlot();
                            toTarget.setDifference(this.targetPoint, this.position);
                            toTarget.normalize();
                            SeasonData.computeInterception(other.position, this.position, toTarget, closest);
                            this.pathOffset.setDifference(closest, other.position);
                            toTarget.scale(ResourceManager.fixedRoot(this.pathOffset.lengthSquared() + 65536));
                            this.pathOffset.setDifference(closest, toTarget);
                            ResourceManager.releaseVectors(2);
                            break avoidance;
                        }
                    }
                }
                this.pathOffset.copyFrom(this.targetPoint);
                ResourceManager.releaseVectors(1);
            }
        }

        if(activeVehicle == this && this.needsReset && !BattleScreen.isSlowMotion()){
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
            this.updateOffsetFollow();
        }else if(this.mode == 1){
            Vehicle active = SeasonData.getBallOwner();
            Vector3 goalOffset = ResourceManager.newVector();
            if(this.pathMode == 5){
                this.setPathMode(0);
            }else if(this.pathMode != 2 && active != null && SeasonData.getBallState() == 0 && this.computeSideOffset(false, goalOffset) < 159814){
                this.setPathMode(2);
            }

            ResourceManager.freeVector(goalOffset);
            switch(this.pathMode){
                case 1: {
                    Squad squad = BattleScreen.getOwnSquad(this);
                    Vector3 destination = ResourceManager.newVectorSlot();
                    Vector3 facing = ResourceManager.newVectorSlot();
                    boolean followPath = true;
                    Vehicle followed;
                    if((followed = this.leader) != null){
                        boolean ahead;
                        if(!ResourceManager.testBit(squad.flags, 6)){
                            boolean onLeft = followed.position.x < 0;
                            if(onLeft == followed.reversed){
                                ahead = false;
                            }else{
                                ahead = true;
                            }
                        }else{
                            ahead = true;
                        }

                        Vector3 leaderDirection;
                        (leaderDirection = ResourceManager.newVector()).copyFrom(followed.getOffsetVector());
                        if(ahead){
                            Vector3 half;
                            (half = ResourceManager.newVector()).copyFrom(leaderDirection);
                            half.scale(32768);
                            destination.setSum(followed.position, half);
                            ResourceManager.freeVector(half);
                        }else{
                            Squad leaderSquad = BattleScreen.getOwnSquad(followed);
                            leaderSquad.applyMove(followed.routeIndex, destination);
                        }

                        destination.y = 0;
                        int spacing = 112675;
                        if(followed.mode == 3){
                            spacing = 225350;
                        }else if(followed.state == 4){
                            spacing = this.tuning.radius + followed.tuning.radius + 6553;
                        }

                        facing.copyFrom(leaderDirection);

                        if(active == followed){
                            if(followed.reversed == followed.position.x > 0){
                                Vector3 gap;
                                (gap = ResourceManager.newVector()).setDifference(this.position, followed.position);
                                destination.addScaled(facing, spacing);
                                if(gap.lengthSquared() <= 193720 && followed.lateralForce.lengthSquared() > 0){
                                    this.fillWorldDirection(this.lookaheadOffset);
                                    if(ResourceManager.dotProduct(this.lookaheadOffset, followed.lateralForce) >= 0){
                                        destination.copyFrom(leaderDirection);
                                        destination.scale(ResourceManager.fixedRoot(gap.lengthSquared()));
                                        destination.add(followed.position);
                                    }
                                }

                                ResourceManager.freeVector(gap);
                            }else{
                                destination.addScaled(facing, spacing);
                            }
                        }else{
                            destination.addScaled(facing, spacing);
                        }

                        if(active == followed){
                            switch(followed.state){
                                case 4:
                                case 6:
                                    if(followed.timer > 0){
                                        Vector3 toDestination = ResourceManager.newVector();
                                        int reach = this.tuning.radius + followed.tuning.radius + 32768;
                                        if(followed.state == 6){
                                            destination.set(followed.reversed ? 833867 : -833867, 0, 0);
                                        }

                                        toDestination.setDifference(destination, this.position);
                                        if(toDestination.lengthSquared() <= ResourceManager.fixedMultiply(reach, reach)){
                                            this.applyFlags(32, false);
                                            this.setPathMode(2);
                                        }

                                        ResourceManager.freeVector(toDestination);
                                    }
                                    break;
                                default:
                                    if(BattleScreen.getTime() - this.lastDecisionTime >= this.waitDuration){
                                        int leaderState = followed.state;
                                        if((leaderState == 0 || leaderState == 2) && this.isNearby(followed) && ResourceManager.nextRandom(100) <= 3){
                                            followPath = false;
                                            this.setPathMode(3);
                                        }

                                        this.lastDecisionTime = BattleScreen.getTime();
                                    }
                                    break;
                            }
                        }

                        ResourceManager.freeVector(leaderDirection);
                    }
                    this.setTargetPoint(destination.x, destination.z);
                    if(followPath){
                        this.projectDistance(this.pathOffset);
                    }

                    int ownState;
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
                case 2:
                    if(this.state >= 0 && this.state <= 3){
                        this.setPathMode(1);
                    }
                    break;
                case 3:
                    if(this.state != 8){
                        this.setPathMode(1);
                    }
                    break;
                case 4:
                    this.checkBallInReach();
                    if(SeasonData.getBallOwner() != null){
                        this.setPathMode(0);
                        this.steerTo(this.position);
                    }
                    break;

                default:
                    break;
            }
        }else{
            switch(this.mode){
                case 2:
                    if(this.slot > 0){
                        this.updateOffsetFollow();
                        break;
                    }
                    if(this.slot == 0){
                        SeasonData.computeInboundSpot(this, this.targetPoint);
                        this.targetPoint.x = ResourceManager.clamp(this.targetPoint.x, -742234, 742234);
                        this.targetPoint.z = ResourceManager.clamp(this.targetPoint.z, -302776, 302776);
                        this.pathOffset.copyFrom(this.targetPoint);
                        this.projectDistance(this.pathOffset);
                    }
                    break;
                case 3:
                    if(SeasonData.getBallOwner() == null){
                        this.checkBallInReach();
                        break;
                    }

                    if(this.projectDistance(this.pathOffset) <= 0 && this.side != activeVehicle.side && SeasonData.getHoldTime() > 1500){
                        this.setTarget(BattleScreen.findTargetFor(this));
                        this.applyFlags(4, true);
                    }

                    if(this.position.x >= 0){
                        this.steerAngle = 205887;
                        break;
                    }
                    this.steerAngle = 0;
                    break;
                case 7:
                case 8:
                    if((this.flags & 32) == 0){
                        this.velocity.set(-this.position.x, -this.position.y, -this.position.z);
                    }
                    break;

                default:
                    break;
            }
        }

        if(this.progress >= 250){
            this.progress -= 250;
        }

    }


    private void updateOffsetFollow() {
        int elapsed = BattleScreen.getTime() - this.aiStateStart;
        int ballDistance = SeasonData.getShotClock();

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
            case 1:
                if(SeasonData.getBallOwner() != null){
                    this.setAiState(0);
                    return;
                }

                this.aimAtBall();
                return;

            case 2:
                if(this.projectDistance(this.pathOffset) < 0 && !BattleScreen.isSlowMotion() || BattleScreen.isSlowMotion() && this.position.x <= -775002){
                    this.setAiState(1);
                    if(BattleScreen.isSlowMotion() && this == BattleScreen.getSelected()){
                        BattleScreen.setCameraLock(false);
                        return;
                    }
                }
                break;

            case 5:
                this.checkBallInReach();
                if(SeasonData.getBallOwner() != null){
                    this.setAiState(0);
                    this.steerTo(this.position);
                    return;
                }
                break;

            case 7:
                if(this.reversed == SeasonData.getBallPosition().x > 0){
                    this.setAiState(0);
                    return;
                }

                if(this.projectDistance(this.pathOffset) < 0){
                    this.applyFlags(32, false);
                    return;
                }
                break;

            case 9: {
                if(this != SeasonData.getBallOwner()){
                    this.setAiState(0);
                    return;
                }

                int threat = Math.min(SeasonData.getShotClock(), SeasonData.getClock());

                if(this.aiState == 9){
                    if(this.state == 0){
                        this.updateSteering();
                    }

                    if(this.projectDistance(this.pathOffset) < 0){
                        this.applyFlags(32, false);
                    }

                    if(threat <= 2000){
                        this.handleClose(threat);
                        break;
                    }

                    if(BattleScreen.getTime() - this.lastDecisionTime >= this.waitDuration){
                        boolean close = threat <= 12000;
                        boolean decide;

                        if(BattleScreen.getSelected() != this){
                            if(threat <= 2000){
                                decide = true;
                            }else if(!this.route.isLocked()){
                                int chance = 25;
                                if(threat < 15000){
                                    chance += 25;
                                }

                                if(threat < 10000){
                                    chance += 25;
                                }

                                if(this.reversed == this.position.x < 0){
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

                        if(decide){
                            if(this.tryBlock(threat, close, true)){
                                this.setAiState(10);
                            }else if(this.isWithinRangeAi(threat, close, true)){
                                this.handleClose(threat);
                            }else{
                                Vehicle alternate;
                                if((alternate = this.findAlternateTarget()) != null){
                                    this.setTarget(alternate);
                                    this.setAiState(14);
                                    return;
                                }
                                this.setAimMode(false);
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
                boolean pastGoal = this.reversed ? this.position.x > 833867 : this.position.x < -833867;

                if(this.projectDistance(this.pathOffset) <= 131072 && !pastGoal){
                    this.handleClose(ballDistance);
                }else if(!pastGoal){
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

                if(giveUp){
                    Vehicle alternate;
                    if((alternate = this.findAlternateTarget()) != null){
                        this.setTarget(alternate);
                        this.setAiState(14);
                        return;
                    }
                    this.setAiState(0);
                }
                return;
            }

            case 11:
                if(SeasonData.getBallOwner() == this && this.state == 4){
                    break;
                }
                this.setAiState(0);
                return;
            case 12:
                if(this.state == 0){
                    this.setAiState(0);
                    return;
                }
                break;
            case 13:
                if(this.force == 0){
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
            default:
                this.updateSteering();
                if(this.projectDistance(this.pathOffset) < 0){
                    this.applyFlags(32, false);
                }
                break;
        }
    }

    /**
     * Jumps when the ball will soon be at heading height within reach.
     */
    private void checkBallInReach() {
        int ballHeight = SeasonData.getBallPosition().y + ResourceManager.fixedMultiply(SeasonData.getBallVelocity().y, 6554) + (ResourceManager.fixedMultiply(ResourceManager.fixedMultiply(-481689, 6554), 6554) >> 1);
        if(this.projectDistance(SeasonData.getBallPosition()) <= this.tuning.reach << 1 && ballHeight < 242483 && ballHeight > 150733){
            this.applyFlags(8, true);
        }
    }

    /**
     * Project distance.
     *
     * @param destination the destination
     * @return the squared distance, 0 when arrived, -1 when arrived while running
     */
    public final int projectDistance(Vector3 destination) {
        Vector3 delta;
        (delta = ResourceManager.newVector()).setDifference(destination, this.position);
        delta.y = 0;
        int distanceSquared;
        if((distanceSquared = delta.lengthSquared()) > 12178){
            this.applyDesiredPush(destination);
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
     * Sets the path mode.
     *
     * @param newMode the new path mode
     */
    public final void setPathMode(int newMode) {
        if(newMode == this.pathMode){
            return;
        }
        this.pathMode = newMode;
        this.aiStateStart = BattleScreen.getTime();
        if(newMode == 0){
            this.pathMode = 1;
            newMode = 1;
        }

        switch(newMode){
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
        if(newState == this.aiState){
            return;
        }
        this.aiState = newState;
        this.aiStateStart = BattleScreen.getTime();

        switch(newState){
            case 1:
                this.applyFlags(32, false);
                return;
            case 2:
                return;
            case 9:
                if(!this.route.isLocked()){
                    this.computeSideOffset(true, null);
                    this.waitDuration = 200;
                    if(this.side != BattleScreen.getSelected().side){
                        this.waitDuration = ResourceManager.fixedMultiply(this.waitDuration << 16, 131072 - 655*BattleScreen.getDifficulty()) >> 16;
                    }

                    int threat = Math.min(SeasonData.getShotClock(), SeasonData.getClock());
                    this.lastDecisionTime = BattleScreen.getTime();
                    boolean close = threat <= 12000;
                    if(this.tryBlock(threat, close, true)){
                        this.setAiState(10);
                        return;
                    }
                    if(this.isWithinRangeAi(threat, close, true)){
                        this.setAiState(11);
                        return;
                    }
                    return;
                }
                break;
            case 10: {
                int targetX = 753960;
                if(!this.reversed){
                    targetX = -targetX;
                }

                this.setTargetPoint(targetX, 0);
                this.retryTime = 1000 + ResourceManager.nextRandom(11)*100;
                return;
            }
            case 11:
                this.maxSpeedSoft = ResourceManager.fixedMultiply(ResourceManager.fixedMultiply(this.targetSpeed, 8916), 65536000) >> 16;
                this.applyFlags(57341, false);
                this.applyFlags(1, true);
                return;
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
    public final void fillPosition(Vector3 destination) {
        this.setTargetPoint(destination.x, destination.z);
        this.setAiState(2);
        this.applyFlags(32, true);
    }

    /**
     * Checks if is within range ai.
     *
     * @param threat the distance of the nearest threat
     * @param close whether the threat is close
     * @param immediate not used
     * @return true, if the shot should be taken
     */
    private boolean isWithinRangeAi(int threat, boolean close, boolean immediate) {
        if(BattleScreen.getSelected() == this){
            return false;
        }

        if(threat <= 2000){
            return true;
        }

        boolean lucky = ResourceManager.nextRandom(5) == 0;

        if(!close && !lucky){
            return false;
        }

        Vector3 toGoal = ResourceManager.newVector();
        boolean pastGoal = this.reversed ? this.position.x > 833867 : this.position.x < -833867;
        int goalDistance = this.computeSideOffset(true, toGoal);
        ResourceManager.freeVector(toGoal);
        if(!pastGoal && goalDistance < ResourceManager.fixedMultiply(938842, 938842)){
            int chance = this.computeTargetSpeed() * 100 >> 16;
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
     * Try block.
     *
     * @param threat the distance of the nearest threat
     * @param close not used
     * @param immediate not used
     * @return true, if successful
     */
    private boolean tryBlock(int threat, boolean close, boolean immediate) {
        if(BattleScreen.getSelected() == this){
            return false;
        }
        int hesitation = ResourceManager.nextRandom(5);
        if(this.getSpeed() <= 139837){
            return true;
        }

        int aggression = ResourceManager.fixedMultiply(ResourceManager.fixedMultiply(this.tuning.statM << 16, 655), 65536);
        int pressure = ResourceManager.fixedMultiply(aggression, ResourceManager.fixedDivide(threat - 2000, 22000));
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
        Vector3 delta;
        (delta = ResourceManager.newVector()).setDifference(point, this.targetPoint);
        if(delta.lengthSquared() >= 12178){
            this.setTargetPoint(point.x, point.z);
        }

        ResourceManager.freeVector(delta);
    }

    private void handleClose(int threat) {
        if(BattleScreen.getSelected() == this){
            return;
        }
        if(threat <= 1500){
            this.setAiState(11);
            return;
        }
        if(this.computeSideOffset(true, null) > 1558871){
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
        if(BattleScreen.getSelected() == this){
            return null;
        }
        Squad squad = this.route;
        Vehicle candidate;
        int index;
        for(candidate = this; candidate == this; candidate = squad.slots[index]){
            index = ResourceManager.nextRandom(5);
        }

        return candidate;
    }

    /**
     * Update steering.
     */
    private void updateSteering() {
        if(this.state == 0){
            Squad squad;
            if((squad = this.route).isLocked()){
                return;
            }
            Vector3 toSpot = ResourceManager.newVector();
            int ownSlot = this.slot;
            int tolerance = ResourceManager.testBit(squad.flags, 0) ? SeasonData.getSpotRadius(ownSlot, squad.targetId) : 0;

            squad.applyMove(this.routeIndex, toSpot);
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
        this.targetPoint.x = x;
        this.targetPoint.z = z;
        this.pathOffset.copyFrom(this.targetPoint);
    }

    /**
     * Clears the run flag (the button was let go).
     */
    public final void clearFlag() {
        this.flags &= ~32;
    }
}
