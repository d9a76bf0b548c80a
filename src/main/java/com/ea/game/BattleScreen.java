/*
 * Runs one basketball match screen. The first twelve update calls load court art, sprites, squads,
 * the zone map and the playbook. After that, each update advances a capped time step, drives the
 * free-throw aiming steps and calls updateGame, which ticks SeasonData, runs squad AI and motion,
 * picks a pass focus and moves the camera. Key handlers turn input actions into held-button bits
 * and Vehicle flags, and public callbacks such as onCarrierChanged, onFoul, onScore and onTimeout
 * let other code report match events. draw projects world points through computeBoardPosition and
 * the offsets set by updateCamera. All state is static: writeState and readState save and restore
 * it in one fixed order, and requestExit makes the next update release it.
 */
package com.ea.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import unnamed.TextBuffer;

/**
 * Every field is static, so a new instance re-creates the squads and layout but shares state with
 * any earlier one. draw, showInfoBox and the header code use the fonts and text buffers created by
 * loadFonts, so loadFonts must run before them. The loading steps read homeTeamId and awayTeamId,
 * so setTeams must run before the first update.
 */
public class BattleScreen {
    /**
     * Scroll factors in 16.16 fixed point. Only the second entry is read: draw moves the stands by
     * 52429/65536, about 0.8 of panOffset, so they scroll slower than the floor.
     */
    private static final int[] parallaxScales = {58982, 52429};
    /**
     * Board-space pixel coordinates of court-line points, filled once by the constructor through
     * setLayoutCoords. They do not depend on pan, so draw adds the board origin every frame.
     */
    private static int[] layoutCoords = new int[28];
    /**
     * Index 0 is the side whose players get positive signed slots and index 1 the side with
     * negative ones (see readVehicle). userSide indexes this array.
     */
    private static Squad[] squads;
    private static Vehicle selected;
    /**
     * 1 while a free throw is being set up or aimed; every other value takes the normal input path
     * in handleKeyDown and skips the free-throw block in update.
     */
    private static int phase;
    private static int prevPhase;
    /**
     * Free-throw step consumed by update while phase is 1: 0 starts the play, 1 sweeps the aim, 2
     * shoots, 3 waits for freeThrowTime before the next attempt, and -1 means nothing is pending.
     */
    private static int pendingAction;
    /**
     * Bit set read through ResourceManager.testBit. Bit 1 is pass mode, bit 2 is the direction of
     * the free-throw aim sweep, bit 3 means the first aim axis is still moving, bit 6 means the
     * jump ball is resolved, bit 7 means a timeout popup is due, and bit 8 means a new period is
     * scheduled.
     */
    private static int stateFlags;
    /**
     * The side the user controls, used as an index into squads and compared with Vehicle.side and
     * SeasonData.getPossessionSide.
     */
    private static int userSide;
    private static int startSeed;
    private static int captionIndex;
    /**
     * Match time in milliseconds, advanced only by updateGame. It slows down in pass mode and
     * while the meter is aiming, and stops while paused. All deadlines below are compared against
     * it.
     */
    private static int gameTime;
    /**
     * Index of selected inside the user's squad. Code that changes selected must keep this in
     * step, and advanceSelection walks it downward with wrap-around.
     */
    private static int selectedSlot;
    /**
     * Slot in the user's squad of the teammate the next pass goes to, or -1 for none. The
     * selection code keeps it different from selectedSlot.
     */
    private static int focusSlot;
    /**
     * gameTime at which the current caption stops drawing. startPeriod sets -1, which update reads
     * as "the jump-ball caption has not been shown yet".
     */
    private static int captionDeadline;
    private static int captionTextId;
    private static int difficulty;
    /**
     * gameTime when the fire button went down with the ball in hand, or 0. A release within 250 ms
     * counts as a tap, which opens pass mode. setButtonState applies flag 1 once the hold passes
     * 250 ms and then zeroes this.
     */
    private static int pressStart;
    public static int quarterLength;
    private static boolean paused;
    private static SpriteSheet meterSheet;
    private static Image meterIcon;
    private static boolean meterShown;
    /**
     * Upper edges, in 16.16, of the equal meter bands built by showMeter. Unused trailing entries
     * are 0.
     */
    private static int[] meterBands;
    private static int meterX;
    private static int meterY;
    /**
     * Elevation the shooter is expected to peak at. updateGame divides the owner's elevation by it
     * to fill the meter, and releaseShot acts only while it is positive.
     */
    private static int jumpApex;
    /**
     * Milliseconds since the shot release, or -1 before release. The meter hides once this reaches
     * 3000.
     */
    private static int sinceRelease;
    /**
     * Factor in 16.16, from 0.25 to 0.75, that updateGame multiplies into the time step while the
     * meter aims, so a lower shot chance gives less slow motion.
     */
    private static int meterTimeScale;
    private static int meterFill;
    /**
     * gameTime until which draw shows the release rating text, set 3000 ms after releaseShot; -1
     * means none.
     */
    private static int ratingDeadline;
    private static int passModeStart;
    /**
     * Milliseconds left, after a directional pass, during which the receiver's label stays on
     * screen. Bit 0x100 of the value makes it blink every 256 ms.
     */
    private static int cooldown;
    /**
     * Squad slot shown under each of the four pass markers. A marker index is also the pass
     * direction, and -1 hides a marker once another has been chosen.
     */
    private static int[] passSlots;
    /**
     * Per-marker weight in 16.16 that picks the marker frame row in draw: above 39321 row 0, above
     * 6553 row 1, otherwise row 2.
     */
    private static int[] passWeights;
    public static int infoDeadline;
    private static int freeThrowTime;
    /**
     * Free-throw aim values in 16.16, where 32768 is the centre. aimY is the axis that sweeps;
     * aimX holds the first axis after it has been locked.
     */
    private static int aimY;
    private static int aimX;
    private static int targetAimX;
    private static int targetAimY;
    private static TextBuffer titleText;
    private static TextBuffer subtitleText;
    private static TextBuffer detailText;
    /**
     * One bit per hint index. queueHint sets a bit here only if the same bit is clear in
     * shownHints, so each hint shows at most once per saved state.
     */
    private static int queuedHints;
    private static int shownHints;
    private static int hintIndex;
    private static GameCanvas canvas;
    private static int homeTeamId;
    private static int awayTeamId;
    private static Rect boardRect = new Rect();
    private static Rect boardOffsetRect = new Rect();
    /**
     * Horizontal camera shift in pixels, kept within ±maxPan, that is subtracted from board x in
     * draw and projectToScreen.
     */
    private static int panOffset;
    private static int maxPan;
    private static int verticalOffset;
    private static int maxVertical;
    /**
     * Held direction bits: 1, 2, 4 and 8 are the four straight moves, 16, 32, 64 and 128 are
     * diagonals, and 256 is the fire button. setButtonState turns the direction bits into a run
     * target.
     */
    private static int heldButtons;
    /**
     * Frame delta in milliseconds, capped at 150 by update.
     */
    private static int timeStep;
    /**
     * timeStep times 66 as a 16.16 value, roughly the delta in seconds. For example, 50 ms gives
     * 3300.
     */
    private static int stepFactor;
    private static int lastTime;
    private static int jumpBallStart;
    private static boolean hasStarted;
    private static boolean exitPending;
    private static boolean loading;
    private static boolean loadDone;
    private static int loadStep;
    /**
     * World x the camera ended on last frame, which is the start point of the next smoothing step.
     * After the pan is clamped it holds the x matching the clamped pan.
     */
    private static int panSmooth;
    private static int verticalSmooth;
    /**
     * Unused part of the frame's step left over by the 1311-unit camera decay loop and carried
     * into the next frame, so the smoothing rate does not depend on frame length.
     */
    private static int stepRemainder;
    /**
     * Set by onCarrierChanged when the selected player catches a teammate's pass with fire held.
     * On the next updateGame this becomes flag 1 on the selected player.
     */
    private static boolean pendingShot;
    private static Animation[] animations;
    private static Image ballImage;
    private static LoopSchedule[] schedules;
    private static Animation basketAnim;
    private static TextLayer clockFont;
    private static TextLayer shotClockFont;
    private static TextLayer baseFont;
    private static TextLayer smallFont;
    private static Image tickImage;
    private static Image capImage;
    private static Image rowImage;
    private static Image centerImage;
    private static Image headerImage;
    private static Image indicatorImage;
    private static Image sideIconA;
    private static Image sideIconB;
    private static Image headerBuffer;
    private static Image overlayBuffer;
    private static ClipPainter headerGraphics;
    private static ClipPainter overlayGraphics;
    /**
     * Forces the header buffer to be redrawn even if the displayed clock second has not changed.
     */
    private static boolean headerDirty;
    private static int lastSecond;
    /**
     * Values seen when the bottom bar was last rendered. The bar is redrawn only when selected,
     * focusSlot or the ball owner differs from them.
     */
    private static Vehicle lastSelected;
    private static int lastFocusSlot;
    private static Vehicle lastBallOwner;
    private static SpriteSheet markerSheet;
    private static Image markerImage;
    private static SpriteSheet iconSheet;
    private static int headerX;
    private static int headerY;
    private static int headerBottom;
    private static boolean sessionActive;
    private static boolean inputLocked;
    private static int nextPeriodTime;
    /**
     * Run-length zone grid read in loading step 10 and searched by lookupZone. zoneMapRuns[row]
     * holds (length, zone) pairs whose lengths add up to at least zoneMapWidth.
     */
    private static int zoneMapWidth;
    private static int zoneMapRows;
    private static int[][] zoneMapRuns;
    private static TextBuffer timerText;
    private static TextBuffer nameText;
    private static TextBuffer otherNameText;
    private static TextBuffer scoreText;
    private static TextBuffer fullNameText;
    private static Rect scratchRect = new Rect();
    private static Rect pointRect;
    private static int screenWidth;
    private static int screenHeight;
    private static SpriteSheet[] arrowSheets;
    private static SpriteSheet[] pointerSheets;
    private static Image menuIconA;
    private static Image menuIconB;
    /**
     * Sort keys and draw order for 13 sprites: entries 0–9 are players (team × 5 + slot), 10 and
     * 11 are the baskets, and 12 is the ball.
     */
    private static int[] drawDepths;
    private static int[] drawOrder;
    private static Vector3 scratchVec;
    private static TextBuffer tempText;
    private static TextBuffer[] textArgs;
    private static boolean overtimeCaption;
    private static boolean menuPending;
    private static int swayLimit;
    private static int swayMax;
    /**
     * Per caption index, a base text id and the number of variants to pick from at random. A base
     * of 10 makes showCaption leave the current caption alone.
     */
    private static final int[][] captionTable;
    /**
     * Band edges 0, 0.2, 0.5, 0.8 and 1.0 in 16.16. showMeter counts how many the scaled shot
     * chance reaches, and draw uses the same values to pick the shooter's icon.
     */
    private static final int[] thresholds;

    static {
        new Rect();
        pointRect = new Rect();
        drawDepths = new int[13];
        drawOrder = new int[13];
        scratchVec = new Vector3();
        new Vector3();
        new Vector3();
        tempText = new TextBuffer();
        textArgs = new TextBuffer[3];
        overtimeCaption = false;
        menuPending = false;
        // World-x limits on how far the camera target may lead the followed point: swayLimit caps
        // the halfway-to-basket lead, and swayMax caps the smoothed result.
        swayLimit = 118624;
        swayMax = 197648;
        // For example, entry 14 is {22, 1}, so captions for index 14 always use text 22 unless
        // overtimeCaption replaces it with 24.
        captionTable = new int[][]{{11, 3}, {10, 0}, {14, 2}, {10, 0}, {16, 2}, {18, 1}, {18, 1}, {20, 1}, {10, 0}, {19, 1},
                {10, 0}, {21, 1}, {11, 2}, {23, 1}, {22, 1}, {10, 0}};
        thresholds = new int[]{0, 13107, 32768, 52429, 65536};
    }
    
    /**
     * Resets the match state and builds both squads. It then precomputes the court-line points by
     * projecting fixed world points onto the board, so draw only has to offset them.
     */
    public BattleScreen(GameCanvas gameCanvas) {
        canvas = gameCanvas;
        meterBands = new int[5];
        passSlots = new int[4];
        passWeights = new int[4];
        phase = 0;
        prevPhase = -1;
        pendingAction = -1;
        hasStarted = true;
        loading = true;
        loadDone = false;
        loadStep = 0;
        exitPending = false;
        hintIndex = -1;
        squads = new Squad[2];
        squads[0] = new Squad();
        squads[1] = new Squad();
        schedules = new LoopSchedule[24];
        boardRect = new Rect();
        screenWidth = GameCanvas.screenWidth;
        screenHeight = GameCanvas.screenHeight;
        // Each call projects a world (x, z) point and stores its board x and y at the two given
        // indices. The later calls reuse a y index so that both ends of a line share one row.
        setLayoutCoords(-938842, -499384, 0, 1);
        setLayoutCoords(-938842, 499384, 2, 3);
        setLayoutCoords(0, 499384, 4, 3);
        setLayoutCoords(-938842, -119852, 5, 6);
        layoutCoords[5] += 4;
        setLayoutCoords(-559311, -119852, 9, 6);
        setLayoutCoords(-938842, 119852, 7, 8);
        layoutCoords[7] += 4;
        setLayoutCoords(-559311, 119852, 10, 8);
        setLayoutCoords(-938842, -159803, 11, 12);
        layoutCoords[11] += 4;
        setLayoutCoords(-559311, -159803, 15, 12);
        setLayoutCoords(-938842, 159803, 13, 14);
        layoutCoords[13] += 4;
        setLayoutCoords(-559311, 159803, 16, 14);
        setLayoutCoords(-938842, -439458, 17, 18);
        layoutCoords[17] += 2;
        setLayoutCoords(-655237, -439458, 21, 18);
        setLayoutCoords(-938842, 439458, 19, 20);
        layoutCoords[19] = layoutCoords[19];
        setLayoutCoords(-655237, 439458, 22, 20);
        // Entries 23–27 hold the x positions of arc centres and edges and one shared y, from which
        // draw derives the arc radii.
        setLayoutCoords(-359452, 0, 23, 24);
        setLayoutCoords(-679163, 0, 25, 27);
        setLayoutCoords(-439459, 0, 26, 27);
    }
    
    public static void loadFonts() {
        // Half the amount by which the 625-pixel pan range exceeds the screen. For example, a
        // 240-pixel screen gives (625 − 240) >> 1 = 192, so panOffset is kept within ±192.
        maxPan = 625 - screenWidth >> 1;
        maxVertical = 219 - screenHeight + 19;
        baseFont = GameCanvas.getFont(0);
        smallFont = GameCanvas.getFont(8);
        clockFont = GameCanvas.getFont(4);
        shotClockFont = GameCanvas.getFont(5);
        // Line height for all text buffers comes from text entry 10 parsed as a number. Each
        // buffer's first argument is its capacity.
        final int height = GameCanvas.getText(10).intValue();
        BattleScreen.titleText = new TextBuffer(64, height);
        BattleScreen.subtitleText = new TextBuffer(64, height);
        BattleScreen.detailText = new TextBuffer(64, height);
        BattleScreen.timerText = new TextBuffer(6, height);
        BattleScreen.nameText = new TextBuffer(16, height);
        BattleScreen.otherNameText = new TextBuffer(16, height);
        BattleScreen.scoreText = new TextBuffer(4, height);
        BattleScreen.fullNameText = new TextBuffer(16, height);
    }
    
    /**
     * Chooses a world point to follow: the ball owner, otherwise the ball. It then leads the
     * camera toward the basket and, when smooth is set, eases from the previous position by an
     * amount tied to elapsed time. Finally it turns the result into panOffset and verticalOffset
     * and positions boardRect and boardOffsetRect, which draw and projectToScreen then use.
     */
    private static void updateCamera(final boolean smooth) {
        // Signed slots: 0 is nobody, a positive n is squads[0] slot n−1, and a negative n is
        // squads[1] slot −n−1.
        final int ownerSlot = signedSlotOf(false);
        final int targetSlot = signedSlotOf(true);
        final Rect rect = ResourceManager.obtainRect();
        Vehicle owner;
        if (ownerSlot == 0) {
            owner = null;
        }
        else if (ownerSlot > 0) {
            owner = squads[0].slots[ownerSlot - 1];
        }
        else {
            owner = squads[1].slots[-ownerSlot - 1];
        }
        int centerX;
        int targetX;
        if (owner == null) {
            Vehicle target;
            if (targetSlot == 0) {
                target = null;
            }
            else if (targetSlot > 0) {
                target = squads[0].slots[targetSlot - 1];
            }
            else {
                target = squads[1].slots[-targetSlot - 1];
            }
            // With the ball loose, its position sets centerX. The last carrier, if any, decides
            // which basket the camera leans toward.
            final Vector3 vector = ResourceManager.newVector();
            vector.copyFrom(SeasonData.getBallPosition());
            centerX = vector.x;
            if (target != null) {
                // In ball state 0 the camera aims straight at the basket x, and the vertical
                // framing point becomes the basket position instead of the ball.
                if (SeasonData.getBallState() == 0) {
                    targetX = squads[target.side].isMirrored() ? 833867 : -833867;
                    vector.x = targetX;
                    vector.y = 199753;
                    vector.z = 0;
                }
                else if ((targetX = centerX + (squads[target.side].isMirrored() ? 833867 : -833867) >> 1) > centerX + swayLimit) {
                    targetX = centerX + swayLimit;
                }
                else if (targetX < centerX - swayLimit) {
                    targetX = centerX - swayLimit;
                }
            }
            else {
                targetX = centerX;
            }
            computeBoardPosition(vector, rect);
            ResourceManager.freeVector(vector);
        }
        else {
            final Vector3 vector = ResourceManager.newVector();
            owner.copyPosition(vector);
            centerX = vector.x;
            // The owner case uses the same halfway lead and cap, measured from the owner's
            // position.
            if ((targetX = centerX + (squads[owner.side].isMirrored() ? 833867 : -833867) >> 1) > centerX + swayLimit) {
                targetX = centerX + swayLimit;
            }
            else if (targetX < centerX - swayLimit) {
                targetX = centerX - swayLimit;
            }
            computeBoardPosition(vector, rect);
            ResourceManager.freeVector(vector);
        }
        // Vertical framing point in 16.16 screen units, taken as the projected row plus 70.
        int screenY = ResourceManager.intToFixed(rect.y + 219 - 149);
        // Each full 1311 units of elapsed step (about 20 ms) multiply the hold factor by
        // 63352/65536 for x and 64225/65536 for y. For example, a 50 ms frame gives a step of
        // 3300, which makes two decay steps and leaves 678 for the next frame.
        if (smooth) {
            int remaining = stepFactor + stepRemainder;
            int decayX = 65536;
            int decayY = 65536;
            for (; remaining > 1311; remaining -= 1311) {
                decayX = ResourceManager.fixedMultiply(decayX, 63352);
                decayY = ResourceManager.fixedMultiply(decayY, 64225);
            }
            // Carrying the remainder keeps short frames from losing progress: a frame under 1311
            // units moves nothing now but counts toward the next frame.
            stepRemainder = remaining;
            targetX = lerp(panSmooth, targetX, decayX);
            screenY = lerp(verticalSmooth, screenY, decayY);
        }
        else {
            stepRemainder = 0;
        }
        // The hard limit applies after smoothing too, so the view never trails the followed point
        // by more than swayMax.
        if (targetX > centerX + swayMax) {
            targetX = centerX + swayMax;
        }
        else if (targetX < centerX - swayMax) {
            targetX = centerX - swayMax;
        }
        // The board is 708 × 219 pixels, centred horizontally and anchored to the bottom of the
        // screen before the vertical offset is added.
        BattleScreen.boardRect.set(BattleScreen.screenWidth - 708 >> 1, BattleScreen.screenHeight - 219, 708, 219);
        // Converts the world x to a pixel pan. The factor 2697 used below is about its inverse.
        BattleScreen.panOffset = ResourceManager.fixedMultiply(targetX, 1592012) >> 16;
        int clamped = 1;
        if (panOffset > maxPan) {
            panOffset = maxPan;
        }
        else if (panOffset < -maxPan) {
            panOffset = -maxPan;
        }
        else {
            clamped = 0;
        }
        // When the pan hits its limit, panSmooth is set back to the world x of the clamped pan, so
        // smoothing resumes from what is visible rather than from an unreachable target.
        if (clamped != 0) {
            panSmooth = ResourceManager.fixedMultiply(panOffset << 16, 2697);
        }
        else {
            panSmooth = targetX;
        }
        // Moves the board only when the framing point falls above 79 pixels from the top or within
        // 60 pixels of the bottom; otherwise the offset is 0. For example, a point at y 50 gives
        // −29, which the negation turns into a 29-pixel downward shift.
        if ((verticalOffset = ResourceManager.floorToInt(screenY) + boardRect.y) < 79) {
            verticalOffset -= 79;
        }
        else if (verticalOffset > GameCanvas.screenHeight - 60) {
            verticalOffset += 60 - GameCanvas.screenHeight;
        }
        else {
            verticalOffset = 0;
        }
        // After negation the shift is capped above by maxVertical and below by −15.
        if ((verticalOffset = -verticalOffset) > maxVertical) {
            verticalOffset = maxVertical;
        }
        if (verticalOffset < -15) {
            verticalOffset = -15;
        }
        // verticalSmooth takes the smoothed value before clamping, so the next frame eases from
        // it.
        BattleScreen.verticalSmooth = screenY;
        BattleScreen.boardRect.y += BattleScreen.verticalOffset;
        BattleScreen.boardOffsetRect.copyFrom(BattleScreen.boardRect);
        BattleScreen.boardOffsetRect.x -= BattleScreen.panOffset;
        ResourceManager.releaseRect(rect);
    }
    
    /**
     * Moves from toward to by the fraction 1 − decay in 16.16. With decay 61440 (0.9375), from 0
     * and to 65536 give 4096.
     */
    private static int lerp(final int from, final int to, final int decay) {
        return from + ResourceManager.fixedMultiply(to - from, 65536 - decay);
    }
    
    /**
     * Only stores the values; loading step 1 and later read the team ids, and startSeed is saved
     * with the match header.
     */
    public static void setTeams(final int homeTeamId, final int awayTeamId, final int startSeed) {
        BattleScreen.homeTeamId = homeTeamId;
        BattleScreen.awayTeamId = awayTeamId;
        BattleScreen.startSeed = startSeed;
    }
    
    /**
     * Writes nothing unless a match session is active. The order of writes is a format shared with
     * readState, so a field added here must be read at the same point there.
     */
    public static void writeState(final DataOutputStream dataOutputStream) throws IOException {
        if (BattleScreen.sessionActive) {
            // The header written here is parsed again by SeasonData.readMatchHeader, whose result
            // entries 3–5 become the team ids and the seed.
            SeasonData.writeMatchHeader(dataOutputStream, BattleScreen.squads[0].teamId, BattleScreen.squads[1].teamId, BattleScreen.startSeed);
            writeVehicle(BattleScreen.selected, dataOutputStream);
            BattleScreen.squads[0].writeState(dataOutputStream);
            BattleScreen.squads[1].writeState(dataOutputStream);
            SeasonData.writeMatchState(dataOutputStream);
            SeasonData.writeBallState(dataOutputStream);
            dataOutputStream.writeInt(BattleScreen.phase);
            dataOutputStream.writeInt(BattleScreen.prevPhase);
            dataOutputStream.writeInt(BattleScreen.pendingAction);
            dataOutputStream.writeInt(BattleScreen.stateFlags);
            dataOutputStream.writeInt(BattleScreen.gameTime);
            dataOutputStream.writeInt(BattleScreen.quarterLength);
            dataOutputStream.writeInt(BattleScreen.selectedSlot);
            dataOutputStream.writeInt(BattleScreen.focusSlot);
            dataOutputStream.writeBoolean(BattleScreen.pendingShot);
            dataOutputStream.writeInt(BattleScreen.userSide);
            dataOutputStream.writeInt(BattleScreen.captionIndex);
            dataOutputStream.writeInt(BattleScreen.captionDeadline);
            dataOutputStream.writeInt(BattleScreen.captionTextId);
            dataOutputStream.writeBoolean(BattleScreen.paused);
            dataOutputStream.writeInt(BattleScreen.pressStart);
            dataOutputStream.writeInt(BattleScreen.nextPeriodTime);
            dataOutputStream.writeInt(BattleScreen.difficulty);
            dataOutputStream.writeInt(BattleScreen.jumpApex);
            dataOutputStream.writeInt(BattleScreen.meterFill);
            dataOutputStream.writeInt(BattleScreen.sinceRelease);
            dataOutputStream.writeInt(BattleScreen.passModeStart);
            for (int i = 0; i < 4; ++i) {
                dataOutputStream.writeInt(BattleScreen.passSlots[i]);
            }
            dataOutputStream.writeInt(BattleScreen.freeThrowTime);
            dataOutputStream.writeInt(BattleScreen.aimY);
            dataOutputStream.writeInt(BattleScreen.aimX);
            dataOutputStream.writeInt(BattleScreen.targetAimX);
            dataOutputStream.writeInt(BattleScreen.targetAimY);
            dataOutputStream.writeInt(BattleScreen.queuedHints);
            dataOutputStream.writeInt(BattleScreen.shownHints);
            dataOutputStream.writeInt(BattleScreen.hintIndex);
        }
    }
    
    /**
     * Restores a saved match in the exact order writeState used. squads must already hold their
     * Vehicle slots, because readVehicle indexes them before the squads read their own state.
     */
    public static void readState(final DataInputStream dataInputStream, final int time) throws IOException {
        SeasonData.resetState();
        final int[] teamHeader;
        // setTeams takes entries 3, 4 and 5 of the parsed header as home team, away team and seed.
        setTeams((teamHeader = SeasonData.readMatchHeader(dataInputStream))[3], teamHeader[4], teamHeader[5]);
        BattleScreen.selected = readVehicle(dataInputStream);
        BattleScreen.squads[0].readState(dataInputStream);
        BattleScreen.squads[1].readState(dataInputStream);
        SeasonData.readMatchState(dataInputStream);
        SeasonData.readBallState(dataInputStream);
        BattleScreen.phase = dataInputStream.readInt();
        BattleScreen.prevPhase = dataInputStream.readInt();
        BattleScreen.pendingAction = dataInputStream.readInt();
        BattleScreen.stateFlags = dataInputStream.readInt();
        BattleScreen.gameTime = dataInputStream.readInt();
        BattleScreen.quarterLength = dataInputStream.readInt();
        BattleScreen.selectedSlot = dataInputStream.readInt();
        BattleScreen.focusSlot = dataInputStream.readInt();
        BattleScreen.pendingShot = dataInputStream.readBoolean();
        BattleScreen.userSide = dataInputStream.readInt();
        BattleScreen.captionIndex = dataInputStream.readInt();
        BattleScreen.captionDeadline = dataInputStream.readInt();
        BattleScreen.captionTextId = dataInputStream.readInt();
        BattleScreen.paused = dataInputStream.readBoolean();
        BattleScreen.pressStart = dataInputStream.readInt();
        BattleScreen.nextPeriodTime = dataInputStream.readInt();
        BattleScreen.difficulty = dataInputStream.readInt();
        BattleScreen.jumpApex = dataInputStream.readInt();
        BattleScreen.meterFill = dataInputStream.readInt();
        BattleScreen.sinceRelease = dataInputStream.readInt();
        BattleScreen.passModeStart = dataInputStream.readInt();
        for (int i = 0; i < 4; ++i) {
            BattleScreen.passSlots[i] = dataInputStream.readInt();
        }
        BattleScreen.freeThrowTime = dataInputStream.readInt();
        BattleScreen.aimY = dataInputStream.readInt();
        BattleScreen.aimX = dataInputStream.readInt();
        BattleScreen.targetAimX = dataInputStream.readInt();
        BattleScreen.targetAimY = dataInputStream.readInt();
        BattleScreen.queuedHints = dataInputStream.readInt();
        BattleScreen.shownHints = dataInputStream.readInt();
        BattleScreen.hintIndex = dataInputStream.readInt();
        // Zeroing the step and setting lastTime to the current time stops the first update after
        // loading from seeing the whole time the game was away as one frame.
        BattleScreen.timeStep = 0;
        BattleScreen.stepFactor = 0;
        BattleScreen.lastTime = time;
        BattleScreen.exitPending = false;
        if (!GameCanvas.tipsEnabled) {
            GameCanvas.musicTrack = 0;
        }
        BattleScreen.sessionActive = true;
        BattleScreen.inputLocked = false;
        // Snaps the camera without smoothing, then pauses and opens menu state 3 so play resumes
        // only from the menu.
        updateCamera(false);
        setPaused(true);
        GameStateMachine.setState(3);
        GameStateMachine.setMenuOpen(true);
    }
    
    /**
     * Resets timers and deadlines for a fresh match, fixes the difficulty from setting 1, then
     * starts the first period through startPeriod.
     */
    public static void startMatch(final int side, final int time) {
        BattleScreen.lastTime = time;
        BattleScreen.timeStep = 0;
        BattleScreen.gameTime = 0;
        BattleScreen.userSide = side;
        BattleScreen.exitPending = false;
        BattleScreen.pressStart = 0;
        BattleScreen.infoDeadline = 0;
        // Setting values 0 and 2 keep their own difficulty, and every other value becomes 1.
        switch (GameCanvas.getSetting(1)) {
            case 0:
                BattleScreen.difficulty = 0;
                break;
            case 2:
                BattleScreen.difficulty = 2;
                break;
            default:
                BattleScreen.difficulty = 1;
                break;
        }
        // −1 in sinceRelease and ratingDeadline means no shot has been released and there is no
        // rating to show.
        BattleScreen.sinceRelease = -1;
        BattleScreen.ratingDeadline = -1;
        BattleScreen.jumpApex = 0;
        BattleScreen.sessionActive = true;
        SeasonData.resetState();
        startPeriod();
        GameCanvas.requestRepaint();
    }
    
    /**
     * Does not start the period here. updateGame sees bit 8 and calls startPeriod once gameTime
     * reaches this deadline, 2000 ms later.
     */
    public static void scheduleNextPeriod() {
        BattleScreen.nextPeriodTime = BattleScreen.gameTime + 2000;
        BattleScreen.stateFlags = ResourceManager.setBit(BattleScreen.stateFlags, 8, true);
    }
    
    /**
     * Starts the next SeasonData period and resets pass, caption and focus state. It then picks
     * the user's player, snaps the camera, and for every period after the first pauses into menu
     * state 9.
     */
    private static void startPeriod() {
        final Vehicle[] vehicles = SeasonData.startPeriod(BattleScreen.quarterLength);
        final int period = SeasonData.getPeriod();
        BattleScreen.stateFlags = ResourceManager.setBit(BattleScreen.stateFlags, 1, false);
        BattleScreen.captionDeadline = -1;
        BattleScreen.focusSlot = -1;
        BattleScreen.heldButtons = 0;
        BattleScreen.focusSlot = -1;
        BattleScreen.heldButtons = 0;
        BattleScreen.pendingShot = false;
        BattleScreen.passModeStart = 0;
        BattleScreen.cooldown = 0;
        BattleScreen.headerDirty = true;
        // Periods 0 and 4 onward select the player SeasonData returned for the user's side and
        // record jumpBallStart, which update uses to time the jump-ball caption. Periods from 4 on
        // also make the next caption use text 24.
        if (period == 0 || period >= 4) {
            if (period >= 4) {
                BattleScreen.overtimeCaption = true;
            }
            else {
                BattleScreen.overtimeCaption = false;
            }
            // vehicles is indexed by side. The loop finds that player's slot so selectedSlot
            // matches selected.
            BattleScreen.selected = vehicles[BattleScreen.userSide];
            final Squad activeSquad = BattleScreen.squads[BattleScreen.userSide];
            for (int i = 0; i < 5; ++i) {
                if (BattleScreen.selected == activeSquad.slots[i]) {
                    BattleScreen.selectedSlot = i;
                    break;
                }
            }
            BattleScreen.jumpBallStart = BattleScreen.gameTime;
            BattleScreen.stateFlags = ResourceManager.setBit(BattleScreen.stateFlags, 6, false);
        }
        else {
            // Other periods move the selection off the inbounders; the third argument asks for
            // slot 0 when the user's side has an inbounder.
            advanceSelection(vehicles[0], vehicles[1], vehicles[BattleScreen.userSide] != null);
        }
        BattleScreen.stepFactor = 0;
        updateCamera(false);
        GameCanvas.clearKeysAtPeriodStart();
        BattleScreen.inputLocked = false;
        // Starts the basket animation as if it had begun 5000 ms ago.
        BattleScreen.basketAnim.startFrame(0, BattleScreen.gameTime - 5000);
        // Period 0 stays unpaused so the match flows straight into play.
        if (SeasonData.getPeriod() != 0) {
            setPaused(true);
            GameStateMachine.setState(9);
            GameStateMachine.setMenuOpen(true);
        }
    }
    
    /**
     * Keeps the user off either inbounder and, when requested, walks the selection to slot 0. Each
     * step moves selectedSlot down by one with wrap from 0 to 4 and keeps focusSlot off the new
     * slot. For example, from slot 3 with slot 0 requested it visits 2, 1 and then 0.
     */
    private static void advanceSelection(final Vehicle homeInbounder, final Vehicle awayInbounder, boolean selectPointGuard) {
        final Squad squad = BattleScreen.squads[BattleScreen.userSide];
        // Asking for slot 0 is dropped when slot 0 is itself an inbounder. Otherwise the loop
        // would move off it and back without end.
        if (selectPointGuard && (awayInbounder == squad.slots[0] || homeInbounder == squad.slots[0])) {
            selectPointGuard = false;
        }
        while (true) {
            // Runs at the top of every pass, so each step of the walk toward slot 0 is also
            // checked against the inbounders.
            if (BattleScreen.selected == homeInbounder || BattleScreen.selected == awayInbounder) {
                if (--BattleScreen.selectedSlot < 0) {
                    BattleScreen.selectedSlot = 4;
                }
                // If the focus would land on the new selection it moves down one as well, with
                // wrap from −1 to 4.
                if (BattleScreen.focusSlot == BattleScreen.selectedSlot && --BattleScreen.focusSlot < 0) {
                    BattleScreen.focusSlot += 5;
                }
                BattleScreen.selected = BattleScreen.squads[BattleScreen.userSide].slots[BattleScreen.selectedSlot];
            }
            // Without a slot-0 request, one step off an inbounder is enough.
            if (!selectPointGuard) {
                return;
            }
            if (BattleScreen.selected == squad.slots[0]) {
                break;
            }
            if (--BattleScreen.selectedSlot < 0) {
                BattleScreen.selectedSlot = 4;
            }
            BattleScreen.selected = BattleScreen.squads[BattleScreen.userSide].slots[BattleScreen.selectedSlot];
        }
    }
    
    /**
     * Returns null when there is no focus; otherwise the focused player of the user's squad.
     */
    private static Vehicle getFocusVehicle() {
        if (BattleScreen.focusSlot > -1) {
            return BattleScreen.squads[BattleScreen.userSide].slots[BattleScreen.focusSlot];
        }
        return null;
    }
    
    /**
     * Only a foul by the user's current player queues hint 5.
     */
    public static void onFoul(final Vehicle fouler) {
        if (fouler == BattleScreen.selected) {
            queueHint(5);
        }
    }
    
    /**
     * Leaves free-throw mode and hides the meter, which also clears the release timers.
     */
    public static void endFreeThrows() {
        setPhase(0);
        showMeter(false);
    }
    
    /**
     * Enters free-throw mode. update then performs step 0 on its next call.
     */
    public static void beginFreeThrow() {
        setPhase(1);
        BattleScreen.pendingAction = 0;
    }
    
    /**
     * Makes update call SeasonData.shoot with the current aim on its next call.
     */
    public static void shootFreeThrow() {
        BattleScreen.pendingAction = 2;
    }
    
    /**
     * Only arranges another attempt if SeasonData reports throws left. update hands the ball to
     * the fouled player 2500 ms later.
     */
    public static void scheduleNextFreeThrow() {
        if (SeasonData.getFreeThrowsLeft() > 0) {
            BattleScreen.pendingAction = 3;
            BattleScreen.freeThrowTime = BattleScreen.gameTime + 2500;
        }
    }
    
    /**
     * Ends pass mode and fills the three info-box lines from the offending player's data. draw
     * shows them until infoDeadline, which is set even when no offender is recorded.
     */
    public static void showInfoBox() {
        endPassMode();
        if (SeasonData.getOffenderSlot() != 0) {
            final int playerSlot = SeasonData.getOffenderSlot();
            Vehicle vehicle;
            if (playerSlot > 0) {
                vehicle = BattleScreen.squads[0].slots[playerSlot - 1];
            }
            else {
                vehicle = BattleScreen.squads[1].slots[-playerSlot - 1];
            }
            final Tuning tuning = vehicle.tuning;
            BattleScreen.detailText.setLength(0);
            BattleScreen.titleText.setLength(0);
            BattleScreen.subtitleText.setLength(0);
            BattleScreen.titleText.append(GameCanvas.getText(47));
            BattleScreen.titleText.append(" ");
            BattleScreen.titleText.append(tuning.jerseyNumber);
            BattleScreen.titleText.append(" ");
            BattleScreen.titleText.append(tuning.shortName);
            // Stat entry 10 at 6 or more, with setting 2 enabled, replaces the whistle-specific
            // subtitle with text 119.
            if (vehicle.getStats()[10] >= 6 && GameCanvas.getSetting(2) >= 1) {
                BattleScreen.subtitleText.append(GameCanvas.getText(119));
            }
            else {
                BattleScreen.subtitleText.append(GameCanvas.getText(102 + SeasonData.getLastWhistle()));
            }
            // For whistle codes from 9 up, a detail line is added: the player's stat-10 count as
            // text 97 + count − 1, text 116, and then text 118 when the team has 5 or more fouls,
            // or the team-foul count text followed by text 117 when it has 1 to 4.
            if (SeasonData.getLastWhistle() >= 9) {
                final int teamFouls = BattleScreen.squads[vehicle.side].teamFouls;
                BattleScreen.detailText.append(GameCanvas.getText(97 + vehicle.getStats()[10] - 1));
                BattleScreen.detailText.append(" ");
                BattleScreen.detailText.append(GameCanvas.getText(116));
                BattleScreen.detailText.append(". ");
                if (teamFouls >= 5) {
                    BattleScreen.detailText.append(GameCanvas.getText(118));
                }
                else if (teamFouls != 0) {
                    BattleScreen.detailText.append(GameCanvas.getText(teamFouls + 97 - 1));
                    BattleScreen.detailText.append(" ");
                    BattleScreen.detailText.append(GameCanvas.getText(117));
                }
            }
        }
        BattleScreen.infoDeadline = BattleScreen.gameTime + 2500;
    }
    
    private static void setPhase(final int newPhase) {
        BattleScreen.prevPhase = BattleScreen.phase;
        BattleScreen.phase = newPhase;
    }
    
    /**
     * Does nothing if the state does not change. On unpausing, if music is not playing, or is
     * playing with track −1, the track is reset to 0 and sound is switched off before play
     * continues.
     */
    public static void setPaused(final boolean paused) {
        if (BattleScreen.paused == paused) {
            return;
        }
        if (!paused && (!GameCanvas.isMusicPlaying() || (GameCanvas.isMusicPlaying() && GameCanvas.musicTrack == -1))) {
            GameCanvas.musicTrack = 0;
            GameCanvas.setSoundActive(false);
        }
        BattleScreen.paused = paused;
    }
    
    public static boolean isLoading() {
        return BattleScreen.loading;
    }
    
    /**
     * Always returns true, so every key press counts as handled. Loading and pause swallow input.
     * In free-throw mode fire locks the aim axes; otherwise fire is handled by context and actions
     * 2–9 set direction bits unless input is locked.
     */
    public static boolean handleKeyDown(final int keyCode, final int action, final boolean repeated) {
        if (BattleScreen.loading) {
            return true;
        }
        if (BattleScreen.paused) {
            return true;
        }
        switch (BattleScreen.phase) {
            // Free-throw input is only for the side holding the ball. The first press copies the
            // sweeping aimY into aimX, restarts aimY at a random point and direction, and clears
            // bit 3. The second press sets flag 512 on the shooter.
            case 1: {
                switch (action) {
                    case 1:
                    case 14: {
                        if (SeasonData.getBallOwner() != null) {
                            final Vehicle ballOwner = SeasonData.getBallOwner();
                            if (ballOwner.side == BattleScreen.selected.side) {
                                if (ResourceManager.testBit(BattleScreen.stateFlags, 3)) {
                                    BattleScreen.aimX = BattleScreen.aimY;
                                    BattleScreen.stateFlags = ResourceManager.setBit(BattleScreen.stateFlags, 3, false);
                                    BattleScreen.aimY = ResourceManager.nextRandom(65536);
                                    BattleScreen.stateFlags = ResourceManager.setBit(BattleScreen.stateFlags, 2, ResourceManager.nextRandom(2) == 1);
                                    break;
                                }
                                ballOwner.applyFlags(512, true);
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
                return true;
            }
            default: {
                final Vehicle ballOwner = SeasonData.getBallOwner();
                switch (action) {
                    case 1:
                    case 14: {
                        // Bit 256 records that fire is held, even when input is locked.
                        // onCarrierChanged reads it to set up a catch-and-shoot.
                        setButtonState(256, true);
                        if (!BattleScreen.inputLocked) {
                            // During the jump ball, once its caption has been shown and before the
                            // jump is resolved, a press resolves it in the user's favour. update
                            // resolves it for the other side after 750 ms.
                            if (SeasonData.isJumpBall() && BattleScreen.captionDeadline != -1 && !ResourceManager.testBit(BattleScreen.stateFlags, 6)) {
                                SeasonData.resolveJumpBall(true);
                                BattleScreen.stateFlags = ResourceManager.setBit(BattleScreen.stateFlags, 6, true);
                                break;
                            }
                            // With the ball in hand, flag 1 is set at once when chooseAction
                            // reports 6. In pass mode the press passes to the focused teammate if
                            // the carrier is in state 0 or 2. Otherwise pressStart begins the
                            // tap-or-hold timing that handleKeyUp finishes.
                            if (ballOwner == BattleScreen.selected) {
                                if (SeasonData.getBallOwner().chooseAction() == 6) {
                                    SeasonData.getBallOwner().applyFlags(1, true);
                                    break;
                                }
                                if (ResourceManager.testBit(BattleScreen.stateFlags, 1)) {
                                    endPassMode();
                                    if (BattleScreen.selected.state != 2 && BattleScreen.selected.state != 0 || BattleScreen.focusSlot < 0) {
                                        break;
                                    }
                                    final Vehicle target = getOwnSquad(BattleScreen.selected).slots[BattleScreen.focusSlot];
                                    setPassMode(false);
                                    BattleScreen.selected.setPassTarget(target);
                                    BattleScreen.selected.applyFlags(4, true);
                                    break;
                                }
                                BattleScreen.selected.userControlled = true;
                                BattleScreen.pressStart = BattleScreen.gameTime;
                                break;
                            }
                            // When a teammate in mode 3 holds the ball, the press asks for the
                            // ball: the owner gets the user's player as pass target, and flag 4 is
                            // set unless it already carries flag 0x20.
                            if (ballOwner != null && ballOwner.side == BattleScreen.selected.side && ballOwner.mode == 3) {
                                if (!SeasonData.isJumpBall()) {
                                    final Vehicle owner;
                                    if ((owner = SeasonData.getBallOwner()) != null && owner.side == BattleScreen.selected.side) {
                                        if (owner != BattleScreen.selected) {
                                            owner.setPassTarget(BattleScreen.selected);
                                        }
                                        else {
                                            if (BattleScreen.focusSlot < 0) {
                                                endPassMode();
                                                break;
                                            }
                                            final Vehicle receiver = BattleScreen.squads[BattleScreen.userSide].slots[BattleScreen.focusSlot];
                                            if (owner.state != 6) {
                                                owner.setPassTarget(receiver);
                                            }
                                        }
                                        setPassMode(false);
                                        if (owner.mode != 3 || (owner.flags & 0x20) == 0x0) {
                                            owner.applyFlags(4, true);
                                        }
                                    }
                                }
                                endPassMode();
                                break;
                            }
                            // Without the ball and outside mode 2, the choice depends on the
                            // carrier. Choice 0 (close to a carrier) tries flag 16 against the
                            // other side. Choice 1 (carrier in state 4 or 6, or a loose ball in
                            // flight) sets flag 8. Choice 2 switches to the best-placed teammate.
                            if (BattleScreen.selected.mode != 2) {
                                BattleScreen.selected.userControlled = true;
                                final Vehicle current = BattleScreen.selected;
                                int choice;
                                final Vehicle carrier;
                                if ((carrier = SeasonData.getBallOwner()) != null) {
                                    if (carrier.state == 4 || carrier.state == 6) {
                                        choice = 1;
                                    }
                                    else if (current.isNearby(carrier)) {
                                        choice = 0;
                                    }
                                    else {
                                        choice = 2;
                                    }
                                }
                                else if (SeasonData.getBallState() == 4 || SeasonData.getBallTarget() != null && SeasonData.getBallState() == 1) {
                                    choice = 1;
                                }
                                else {
                                    choice = 2;
                                }
                                switch (choice) {
                                    case 0: {
                                        if (SeasonData.getPossessionSide() != -1 && BattleScreen.selected.side != SeasonData.getPossessionSide()) {
                                            BattleScreen.selected.userControlled = true;
                                            BattleScreen.selected.applyFlags(16, true);
                                        }
                                        break;
                                    }
                                    case 1: {
                                        BattleScreen.selected.applyFlags(8, true);
                                        break;
                                    }
                                    // Scores each teammate not in mode 3 by squared distance to
                                    // the ball, with distances multiplied by four for players
                                    // facing away from the basket direction. For example, 4 for a
                                    // player on the far side becomes 16 and loses to a near-side
                                    // teammate at 10. Ties keep the lower slot.
                                    case 2: {
                                        final Squad squad = BattleScreen.squads[BattleScreen.selected.side];
                                        final Vector3 vector = ResourceManager.newVector();
                                        int best = -1;
                                        int bestDistance = 0;
                                        // dx and dz point from the ball to the basket, taking the
                                        // basket z as 0.
                                        final int basketX = BattleScreen.selected.attacksRight ? -833867 : 833867;
                                        final int dz = -SeasonData.getBallPosition().z;
                                        final int dx = basketX - SeasonData.getBallPosition().x;
                                        for (int i = 0; i < 5; i++) {
                                            final Vehicle vehicle = squad.slots[i];
                                            if (vehicle.mode != 3) {
                                                vector.setDifference(vehicle.getPosition(), SeasonData.getBallPosition());
                                                int distance = vector.lengthSquared();
                                                // Team-mates behind the ball count as farther away
                                                if (ResourceManager.fixedMultiply(dz, vector.z) + ResourceManager.fixedMultiply(dx, vector.x) < 0) {
                                                    distance <<= 2;
                                                }
                                                if (best < 0 || distance < bestDistance) {
                                                    bestDistance = distance;
                                                    best = i;
                                                }
                                            }
                                        }
                                        // The new player becomes selected but is not marked
                                        // user-controlled here, so it keeps its AI until a
                                        // direction or fire press.
                                        if (best >= 0) {
                                            BattleScreen.selectedSlot = best;
                                            BattleScreen.selected = squad.slots[BattleScreen.selectedSlot];
                                        }
                                        ResourceManager.freeVector(vector);
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                        }
                        break;
                    }
                    // Direction actions map to held bits: 2→4, 3→8, 4→1, 5→2, 6→16, 7→32, 8→64,
                    // 9→128. setButtonState turns these into run targets or pass choices.
                    case 2: {
                        if (!BattleScreen.inputLocked) {
                            setButtonState(4, true);
                        }
                        break;
                    }
                    case 3: {
                        if (!BattleScreen.inputLocked) {
                            setButtonState(8, true);
                        }
                        break;
                    }
                    case 4: {
                        if (!BattleScreen.inputLocked) {
                            setButtonState(1, true);
                        }
                        break;
                    }
                    case 5: {
                        if (!BattleScreen.inputLocked) {
                            setButtonState(2, true);
                        }
                        break;
                    }
                    case 6: {
                        if (!BattleScreen.inputLocked) {
                            setButtonState(16, true);
                        }
                        break;
                    }
                    case 7: {
                        if (!BattleScreen.inputLocked) {
                            setButtonState(32, true);
                        }
                        break;
                    }
                    case 8: {
                        if (!BattleScreen.inputLocked) {
                            setButtonState(64, true);
                        }
                        break;
                    }
                    case 9: {
                        if (!BattleScreen.inputLocked) {
                            setButtonState(128, true);
                        }
                        break;
                    }
                    default:
                        break;
                }
                return true;
            }
        }
    }
    
    /**
     * Returns true only for loading, pause and the menu actions 13 and 15; every other release
     * returns false. Releasing fire with the ball either opens pass mode (tap) or ends a held
     * shot. Other releases clear their direction bits even while input is locked, so no bit stays
     * set.
     */
    public static boolean handleKeyUp(final int keyCode, final int action, final boolean repeated) {
        if (BattleScreen.loading) {
            return true;
        }
        if (BattleScreen.paused) {
            return true;
        }
        switch (action) {
            // Opening the menu drops the direction bits 1–128 as well. The fire bit 256 is not
            // included in 255.
            case 13:
            case 15: {
                setPaused(true);
                GameStateMachine.setState(3);
                GameStateMachine.setMenuOpen(true);
                setButtonState(255, false);
                return true;
            }
            default: {
                switch (action) {
                    case 1:
                    case 14:
                        if (!BattleScreen.inputLocked) {
                            // Fire-release logic runs only for the user's own carrier outside pass
                            // mode and when the carrier is not in mode 3.
                            if (SeasonData.getBallOwner() == BattleScreen.selected && !ResourceManager.testBit(BattleScreen.stateFlags, 1) && SeasonData.getBallOwner().mode != 3) {
                                // A release within 250 ms is a tap. Once a hold passes 250 ms,
                                // setButtonState zeroes pressStart, so gameTime − 0 is almost
                                // always above 250 and the release takes the shot path.
                                if (BattleScreen.gameTime - BattleScreen.pressStart <= 250) {
                                    final Vehicle carrier;
                                    if (!ResourceManager.testBit(BattleScreen.stateFlags, 1) && null != SeasonData.getBallOwner() && ((carrier = SeasonData.getBallOwner()).state == 0 || carrier.state == 2)) {
                                        BattleScreen.stateFlags = ResourceManager.setBit(BattleScreen.stateFlags, 1, true);
                                        final int ownerSlot = SeasonData.getBallOwner().slot;
                                        int count = 0;
                                        // Fills the four markers with the other slots in ascending
                                        // order. For example, with the owner in slot 2 passSlots
                                        // becomes {0, 1, 3, 4}.
                                        for (int i = 0; i < 5 && count < 4; ++i) {
                                            if (i != ownerSlot) {
                                                BattleScreen.passSlots[count] = i;
                                                if (SeasonData.getBallOwner() != null && ResourceManager.testBit(BattleScreen.stateFlags, 1)) {
                                                    // Weight is (passRating ± 25) × 655 in 16.16,
                                                    // roughly (rating ± 25)/100, with the sign chosen at
                                                    // random per marker. For example, rating 60 gives 85
                                                    // × 655 = 55675 (frame row 0) or 35 × 655 = 22925
                                                    // (row 1).
                                                    BattleScreen.passWeights[count] = ResourceManager.fixedMultiply(ResourceManager.intToFixed(BattleScreen.selected.tuning.passRating + ((ResourceManager.nextRandom(2) == 0) ? 1 : -1) * 25), 655);
                                                }
                                                else {
                                                    BattleScreen.passWeights[count] = 65536;
                                                }
                                                ++count;
                                            }
                                        }
                                        BattleScreen.passModeStart = BattleScreen.gameTime;
                                        BattleScreen.cooldown = 0;
                                        BattleScreen.selected.userControlled = true;
                                        queueHint(3);
                                    }
                                }
                                else {
                                    if (GameCanvas.getSetting(5) != 0) {
                                        BattleScreen.selected.clearRunFlag();
                                    }
                                    else {
                                        BattleScreen.selected.applyFlags(1, false);
                                    }
                                    releaseShot();
                                }
                            }
                            BattleScreen.pressStart = 0;
                            setButtonState(256, false);
                        }
                        break;
                    case 2:
                        setButtonState(4, false);
                        break;
                    case 3:
                        setButtonState(8, false);
                        break;
                    case 4:
                        setButtonState(1, false);
                        break;
                    case 5:
                        setButtonState(2, false);
                        break;
                    case 6:
                        setButtonState(16, false);
                        break;
                    case 7:
                        setButtonState(32, false);
                        break;
                    case 8:
                        setButtonState(64, false);
                        break;
                    case 9:
                        setButtonState(128, false);
                        break;
                    default:
                        break;
                }
                return false;
            }
        }
    }
    
    /**
     * Before play, each call performs one loading step and returns, so the work is spread over
     * frames while draw shows progress. During play it caps the delta, shows queued hints, handles
     * exit, times the jump ball, advances free-throw steps and runs updateGame unless paused. Any
     * Throwable, checked or not, is rethrown unchanged.
     */
    public final boolean update(final int time) {
        try {
            if (BattleScreen.loading) {
                if (BattleScreen.loadDone) {
                    return true;
                }
                // After twelve steps, loading finishes: the canvas is told, and music starts if
                // setting 6 is on. loadDone then makes later calls return at once until loading is
                // set again.
                if (BattleScreen.loadStep >= 12) {
                    BattleScreen.loadDone = true;
                    if (!BattleScreen.hasStarted) {
                        BattleScreen.hasStarted = true;
                    }
                    canvas.finishLoading();
                    BattleScreen.loading = false;
                    if (GameCanvas.getSetting(6) != 0) {
                        GameCanvas.playMusic();
                    }
                    return true;
                }
                // The post-increment means steps 0 to 11 run in order, one per call.
                final int loadStep = BattleScreen.loadStep++;
                // Each team has two palette chunks: even for home and odd for away. For example,
                // team 3 gives 2822 at home and 2823 away.
                final int homePalette = 2816 + (BattleScreen.homeTeamId << 1);
                final int awayPalette = 2816 + (BattleScreen.awayTeamId << 1) + 1;
                ResourceManager.gcTwice();
                switch (loadStep) {
                    case 0: {
                        ResourceManager.gcTwice();
                        // An interrupted sleep is turned into an IOException, which the outer
                        // catch rethrows out of update.
                        try {
                            Thread.sleep(500L);
                        }
                        catch (Exception ex) {
                            throw new IOException(ex.getMessage());
                        }
                        ResourceManager.gcTwice();
                        return true;
                    }
                    case 1: {
                        // Team ids above 30 fall back to the 30th palette and logo.
                        final int paletteTeam = (BattleScreen.homeTeamId > 30) ? 30 : BattleScreen.homeTeamId;
                        BattleScreen.tickImage = ResourceManager.getFrameImage(517, paletteTeam + 768, false);
                        BattleScreen.capImage = ResourceManager.getFrameImage(518, paletteTeam + 768, false);
                        BattleScreen.rowImage = ResourceManager.loadImage(516, false);
                        // Logo chunks come in groups of five: the group start comes from team / 5
                        // and the offset from team % 5. For example, team 12 gives 1024 + 2 =
                        // 1026.
                        final int[] logoChunks = { 799, 804, 1024, 1029, 1034, 1039, 1044 };
                        final int logoTeam = (BattleScreen.homeTeamId < 30) ? BattleScreen.homeTeamId : 30;
                        BattleScreen.centerImage = ResourceManager.loadImage(logoChunks[logoTeam / 5] + logoTeam % 5, false);
                        break;
                    }
                    case 2: {
                        BattleScreen.headerImage = ResourceManager.loadImage(2048, false);
                        BattleScreen.indicatorImage = ResourceManager.loadImage(2050, false);
                        BattleScreen.headerX = BattleScreen.screenWidth - BattleScreen.headerImage.getWidth() >> 1;
                        BattleScreen.headerBottom = (BattleScreen.headerY = 0) + BattleScreen.headerImage.getHeight();
                        BattleScreen.headerBuffer = Image.createImage(BattleScreen.screenWidth, BattleScreen.headerImage.getHeight());
                        BattleScreen.headerGraphics = new ClipPainter(BattleScreen.headerBuffer.getGraphics(), BattleScreen.headerBuffer.getWidth(), BattleScreen.headerBuffer.getHeight());
                        BattleScreen.overlayBuffer = Image.createImage(BattleScreen.screenWidth, 15);
                        BattleScreen.overlayGraphics = new ClipPainter(BattleScreen.overlayBuffer.getGraphics(), BattleScreen.overlayBuffer.getWidth(), BattleScreen.overlayBuffer.getHeight());
                        BattleScreen.headerDirty = true;
                        (BattleScreen.basketAnim = ResourceManager.getAnimation(3077, true)).loadFrameTable(3078, true);
                        BattleScreen.basketAnim.allocateParts(2);
                        BattleScreen.basketAnim.addPart(3075, -1, 3076, false);
                        BattleScreen.basketAnim.addPart(3073, -1, 3074, false);
                        BattleScreen.sideIconA = ResourceManager.loadImage(2053, false);
                        BattleScreen.sideIconB = ResourceManager.loadImage(2054, false);
                        BattleScreen.menuIconA = ResourceManager.loadImage(1792, false);
                        BattleScreen.menuIconB = ResourceManager.loadImage(1793, false);
                        break;
                    }
                    case 3: {
                        BattleScreen.arrowSheets = new SpriteSheet[4];
                        BattleScreen.arrowSheets[0] = ResourceManager.getFrameSet(1542, 2578, 1543, false);
                        BattleScreen.arrowSheets[1] = ResourceManager.getFrameSet(1540, 2578, 1541, false);
                        BattleScreen.arrowSheets[2] = ResourceManager.getFrameSet(1544, -1, 1545, false);
                        BattleScreen.arrowSheets[3] = ResourceManager.getFrameSet(1546, -1, 1547, false);
                        break;
                    }
                    case 4: {
                        BattleScreen.pointerSheets = new SpriteSheet[4];
                        BattleScreen.pointerSheets[0] = ResourceManager.getFrameSet(1536, homePalette, 1537, true);
                        BattleScreen.pointerSheets[1] = ResourceManager.getFrameSet(1538, homePalette, 1539, true);
                        BattleScreen.pointerSheets[2] = ResourceManager.getFrameSet(1536, awayPalette, 1537, true);
                        BattleScreen.pointerSheets[3] = ResourceManager.getFrameSet(1538, awayPalette, 1539, true);
                        break;
                    }
                    case 5: {
                        BattleScreen.markerSheet = ResourceManager.getFrameSet(2055, -1, 2056, true);
                        BattleScreen.markerImage = ResourceManager.loadImage(2057, false);
                        BattleScreen.iconSheet = ResourceManager.getFrameSet(2051, -1, 2052, true);
                        BattleScreen.ballImage = ResourceManager.loadImage(2577, false);
                        BattleScreen.meterSheet = ResourceManager.getFrameSet(1045, -1, 1046, false);
                        BattleScreen.meterIcon = ResourceManager.loadImage(1047, false);
                        break;
                    }
                    case 6: {
                        // Every player slot, plus index −1, is reset before configure links each
                        // squad to its opponent.
                        for (int i = 0; i < 2; ++i) {
                            BattleScreen.squads[i].resetSlot(-1, i);
                            for (int j = 0; j < 5; ++j) {
                                BattleScreen.squads[i].resetSlot(j, i);
                            }
                        }
                        BattleScreen.squads[0].configure(BattleScreen.homeTeamId, 0, BattleScreen.squads[1]);
                        BattleScreen.squads[1].configure(BattleScreen.awayTeamId, 1, BattleScreen.squads[0]);
                        SeasonData.closeHeader();
                        break;
                    }
                    case 7: {
                        BattleScreen.animations = new Animation[2];
                        for (int k = 0; k < 2; ++k) {
                            // Step 7 builds one animation per team and attaches the arrow sheets
                            // from step 3 and that team's two pointer sheets from step 4, so those
                            // steps must come first. Part order matters, because draw switches
                            // visibility on arrowSheets[2].
                            BattleScreen.animations[k] = new Animation(ResourceManager.getAnimation(1280, true));
                            BattleScreen.animations[k].allocateParts(6);
                            BattleScreen.animations[k].loadFrameTable(1281, true);
                            BattleScreen.animations[k].appendPart(BattleScreen.arrowSheets[0]);
                            BattleScreen.animations[k].appendPart(BattleScreen.arrowSheets[1]);
                            BattleScreen.animations[k].appendPart(BattleScreen.pointerSheets[0 + k * 2]);
                            BattleScreen.animations[k].appendPart(BattleScreen.pointerSheets[1 + k * 2]);
                            BattleScreen.animations[k].appendPart(BattleScreen.arrowSheets[2]);
                            BattleScreen.animations[k].appendPart(BattleScreen.arrowSheets[3]);
                        }
                        break;
                    }
                    case 9: {
                        // Step 9 reads frame durations from animations[0], so it depends on step
                        // 7. Schedules 0–23 load from consecutive chunks starting at 1048.
                        for (int l = 0; l < 24; ++l) {
                            BattleScreen.schedules[l] = new LoopSchedule();
                            BattleScreen.schedules[l].load(l + 1048, BattleScreen.animations[0].getFrameDuration(l));
                        }
                        break;
                    }
                    case 10: {
                        // Zone map: per row, run-length pairs of (length, zone)
                        final DataInputStream stream;
                        (stream = ResourceManager.openChunk(257)).readInt();
                        // Width and row count are 32-bit little-endian values built byte by byte,
                        // read after a leading int that is skipped.
                        BattleScreen.zoneMapWidth = stream.readUnsignedByte() | stream.readUnsignedByte() << 8
                                | stream.readUnsignedByte() << 16 | stream.readUnsignedByte() << 24;
                        BattleScreen.zoneMapRuns = new int[BattleScreen.zoneMapRows = stream.readUnsignedByte() | stream.readUnsignedByte() << 8
                                | stream.readUnsignedByte() << 16 | stream.readUnsignedByte() << 24][];
                        // Scratch space for one row of pairs. Each row keeps only as many pairs as
                        // it took to cover the width, for example (4,1),(6,3) for width 10.
                        final int[] runs = new int[BattleScreen.zoneMapWidth << 1];
                        for (int row = 0; row < BattleScreen.zoneMapRows; ++row) {
                            int count = 0;
                            int covered = 0;
                            while (covered < BattleScreen.zoneMapWidth) {
                                runs[count << 1] = stream.readUnsignedByte();
                                runs[(count << 1) + 1] = stream.readUnsignedByte();
                                covered += runs[count << 1];
                                ++count;
                            }
                            BattleScreen.zoneMapRuns[row] = new int[count << 1];
                            System.arraycopy(runs, 0, BattleScreen.zoneMapRuns[row], 0, count << 1);
                        }
                        SeasonData.readPlaybook(ResourceManager.openChunk(258));
                        break;
                    }
                    case 11: {
                        GameCanvas.requestRepaint();
                        ResourceManager.gcTwice();
                        GameCanvas.loadedTime = GameCanvas.readClock();
                        break;
                    }
                    default:
                        break;
                }
                if (loadStep == 11) {
                    ResourceManager.gcTwice();
                }
                return true;
            }
            // Capping at 150 ms stops one long stall from moving players across the court. For
            // example, a 400 ms gap still advances only 150 ms, and stepFactor becomes 9900.
            BattleScreen.timeStep = Math.min(time - BattleScreen.lastTime, 150);
            BattleScreen.lastTime = time;
            BattleScreen.stepFactor = ResourceManager.fixedMultiply(ResourceManager.intToFixed(BattleScreen.timeStep), 66);
            if (!BattleScreen.paused) {
                showQueuedHints();
            }
            // Exit runs here, between frames. A finished game in a play mode above 0 records the
            // result, and any finished game deletes its save record. Resources are then dropped so
            // the cache clear and GC can reclaim them, before the state machine moves to the next
            // screen.
            if (BattleScreen.exitPending) {
                final boolean finished;
                if ((finished = SeasonData.isGameOver()) && GameCanvas.getPlayMode() > 0) {
                    SeasonData.setPendingResult(BattleScreen.squads[0].score, BattleScreen.squads[1].score, BattleScreen.squads[0].rows, BattleScreen.squads[1].rows);
                }
                if (finished) {
                    ResourceManager.deleteRecord(SeasonData.getFileName(GameCanvas.getPlayMode()));
                }
                GameCanvas.closeSession();
                GameCanvas.clearKeys();
                GameCanvas.setSoundActive(false);
                GameCanvas.musicTrack = -1;
                ResourceManager.gcTwice();
                SeasonData.releaseMatch();
                BattleScreen.squads = null;
                BattleScreen.selected = null;
                canvas = null;
                BattleScreen.boardRect = null;
                BattleScreen.ballImage = null;
                BattleScreen.schedules = null;
                BattleScreen.menuIconA = null;
                BattleScreen.menuIconB = null;
                BattleScreen.meterSheet = null;
                BattleScreen.meterIcon = null;
                BattleScreen.baseFont = null;
                BattleScreen.smallFont = null;
                BattleScreen.clockFont = null;
                BattleScreen.shotClockFont = null;
                BattleScreen.headerImage = null;
                BattleScreen.indicatorImage = null;
                BattleScreen.iconSheet = null;
                BattleScreen.basketAnim = null;
                BattleScreen.markerSheet = null;
                BattleScreen.markerImage = null;
                BattleScreen.sideIconA = null;
                BattleScreen.sideIconB = null;
                BattleScreen.titleText = null;
                BattleScreen.subtitleText = null;
                BattleScreen.detailText = null;
                BattleScreen.timerText = null;
                BattleScreen.nameText = null;
                BattleScreen.otherNameText = null;
                BattleScreen.scoreText = null;
                BattleScreen.fullNameText = null;
                BattleScreen.tickImage = null;
                BattleScreen.capImage = null;
                BattleScreen.rowImage = null;
                BattleScreen.centerImage = null;
                BattleScreen.arrowSheets = null;
                BattleScreen.pointerSheets = null;
                BattleScreen.zoneMapRuns = null;
                SeasonData.releasePlaybook();
                BattleScreen.animations = null;
                BattleScreen.headerBuffer = null;
                BattleScreen.overlayBuffer = null;
                BattleScreen.headerGraphics = null;
                BattleScreen.overlayGraphics = null;
                BattleScreen.lastSelected = null;
                BattleScreen.lastBallOwner = null;
                ResourceManager.clearCache();
                ResourceManager.gcTwice();
                // Play modes 1 and 2 go to state 10, where a finished game commits its result and
                // opens sub-state 24, and an unfinished one shows the season result. Every other
                // mode returns to state 2.
                switch (GameCanvas.getPlayMode()) {
                    case 1:
                    case 2: {
                        GameStateMachine.setState(10);
                        if (finished) {
                            SeasonData.commitResult();
                            GameStateMachine.setSubState(24);
                            break;
                        }
                        GameStateMachine.showSeasonResult();
                        break;
                    }
                    default: {
                        GameStateMachine.setState(2);
                        break;
                    }
                }
                GameStateMachine.setMenuOpen(true);
                return true;
            }
            // With no caption shown yet, 3000 ms after jumpBallStart the jump-ball caption appears
            // and hint 0 is queued. If the user has not pressed fire more than 750 ms after that
            // caption appeared, measured as deadline − 2000, the jump is resolved for the other
            // side.
            if (SeasonData.isJumpBall()) {
                if (BattleScreen.captionDeadline == -1) {
                    if (BattleScreen.gameTime >= BattleScreen.jumpBallStart + 3000) {
                        queueHint(0);
                        SeasonData.resetPlay();
                        showCaption(14);
                    }
                }
                else {
                    if (!ResourceManager.testBit(BattleScreen.stateFlags, 6) && BattleScreen.gameTime - (BattleScreen.captionDeadline - 2000) > 750) {
                        BattleScreen.stateFlags = ResourceManager.setBit(BattleScreen.stateFlags, 6, true);
                        SeasonData.resolveJumpBall(false);
                    }
                }
            }
            switch (BattleScreen.phase) {
                case 1: {
                    switch (BattleScreen.pendingAction) {
                        // Step 0 starts the play, starts the first aim axis at a random point and
                        // direction, and moves to step 1.
                        case 0: {
                            SeasonData.startPlay();
                            BattleScreen.pendingAction = 1;
                            BattleScreen.aimY = ResourceManager.nextRandom(65536);
                            BattleScreen.stateFlags = ResourceManager.setBit(BattleScreen.stateFlags, 2, ResourceManager.nextRandom(2) == 1);
                            BattleScreen.stateFlags = ResourceManager.setBit(BattleScreen.stateFlags, 3, true);
                            final Vehicle ballOwner = SeasonData.getBallOwner();
                            if (ballOwner.side != BattleScreen.selected.side) {
                                final int spread;
                                // An opposing shooter gets a fixed aim. A rating roll that
                                // succeeds keeps the horizontal aim centred; a failed roll puts it
                                // 8192–24575 off centre, either way. The vertical aim stays within
                                // 8191 of centre.
                                if (ResourceManager.nextRandom(100) < ballOwner.tuning.freeThrowRating) {
                                    spread = 0;
                                }
                                else {
                                    spread = 8192 + ResourceManager.nextRandom(16384);
                                }
                                BattleScreen.targetAimX = 32768 + spread * ((ResourceManager.nextRandom(2) == 0) ? 1 : -1);
                                BattleScreen.targetAimY = 32768 + ResourceManager.nextRandom(8192) * ((ResourceManager.nextRandom(2) == 0) ? 1 : -1);
                                BattleScreen.aimX = BattleScreen.targetAimX;
                                BattleScreen.aimY = BattleScreen.targetAimY;
                            }
                            break;
                        }
                        // Step 1 runs only while the shooter is in state 11. The user's shooter
                        // sweeps aimY; any other shooter ends the steps and shoots through flag
                        // 512.
                        case 1: {
                            final Vehicle shooter = SeasonData.getBallOwner();
                            if (shooter.state == 11) {
                                // Sweep speed per second in 16.16 rises as the rating falls: skill
                                // = 1 − rating/100, and speed = 43691 + skill × (131072 − 43691).
                                // For example, rating 80 gives skill 13136 and speed 61205, about
                                // 3082 per 50 ms frame.
                                final int skill = 65536 - ResourceManager.fixedMultiply(ResourceManager.intToFixed(shooter.tuning.freeThrowRating), 655);
                                final int minSpeed = 43691;
                                final int speed = minSpeed + ResourceManager.fixedMultiply(skill, 131072 - minSpeed);
                                if (shooter == BattleScreen.selected) {
                                    if (ResourceManager.testBit(BattleScreen.stateFlags, 2)) {
                                        // The sweep reflects at the ends. For example, 64000 +
                                        // 3082 passes 65536, becomes 65536 − 1546 = 63990, and
                                        // turns downward.
                                        if ((BattleScreen.aimY += ResourceManager.fixedMultiply(speed, BattleScreen.stepFactor)) >= 65536) {
                                            BattleScreen.aimY = 65536 - (BattleScreen.aimY - 65536);
                                            BattleScreen.stateFlags = ResourceManager.setBit(BattleScreen.stateFlags, 2, false);
                                        }
                                    }
                                    else if ((BattleScreen.aimY -= ResourceManager.fixedMultiply(speed, BattleScreen.stepFactor)) <= 0) {
                                        BattleScreen.aimY = -BattleScreen.aimY;
                                        BattleScreen.stateFlags = ResourceManager.setBit(BattleScreen.stateFlags, 2, true);
                                    }
                                }
                                else {
                                    BattleScreen.pendingAction = -1;
                                    shooter.applyFlags(512, true);
                                }
                            }
                            break;
                        }
                        // Aim is sent as signed offsets from the centre 32768.
                        case 2: {
                            BattleScreen.pendingAction = -1;
                            SeasonData.shoot(0, BattleScreen.aimX - 32768, BattleScreen.aimY - 32768, 12);
                            break;
                        }
                        // After the wait, the ball goes to the player SeasonData reports as
                        // fouled, decoded from the signed slot. Bit 3 is set again so the next aim
                        // starts on the first axis.
                        case 3: {
                            if (BattleScreen.gameTime > BattleScreen.freeThrowTime) {
                                final int shooterSlot = SeasonData.getFouledSlot();
                                BattleScreen.pendingAction = -1;
                                final Vehicle shooter;
                                if (shooterSlot > 0) {
                                    shooter = BattleScreen.squads[0].slots[shooterSlot - 1];
                                }
                                else {
                                    shooter = BattleScreen.squads[1].slots[-shooterSlot - 1];
                                }
                                SeasonData.giveBall(shooter, false);
                                SeasonData.setPossession(shooter.side);
                                shooter.applyFlags(256, true);
                                shooter.setMode(5);
                                BattleScreen.stateFlags = ResourceManager.setBit(BattleScreen.stateFlags, 3, true);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                default:
                    break;
            }
            // All match simulation, including gameTime, happens in updateGame, so pausing freezes
            // it while the free-throw steps above still run.
            if (!BattleScreen.paused) {
                updateGame();
            }
            return true;
        }
        catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }
    
    /**
     * Showing builds the shot meter from the selected player's base shot chance. Hiding clears the
     * release timers and the jump apex.
     */
    public static void showMeter(final boolean shown) {
        BattleScreen.meterShown = shown;
        if (shown) {
            int bands = 1;
            final int shotChance = BattleScreen.selected.computeBaseShotChance();
            // timeScale = 0.25 + 0.5 × (1 − chance), kept between 0.25 and 0.75. For example,
            // chance 32768 (0.5) gives 32768.
            final int timeScale = Math.min(Math.max(16384, 16384 + ResourceManager.fixedMultiply(32768, 65536 - shotChance)), 49152);
            final int scaled = ResourceManager.fixedMultiply(81920, shotChance);
            // Counts how many of the edges 0.2, 0.5, 0.8 and 1.0 the value 1.25 × chance reaches.
            // For example, chance 0.5 scales to 40960 and reaches 13107 and 32768, so there are 3
            // bands. Entry 0 is always rewritten by the next loop.
            for (int i = 1; i < 5; ++i) {
                BattleScreen.meterBands[i] = 0;
                if (BattleScreen.thresholds[i] <= scaled) {
                    ++bands;
                }
            }
            // Splits 1.0 into equal bands. For example, 3 bands give edges 21845, 43690 and 65535,
            // with the rest left at 0.
            final int step = ResourceManager.fixedDivide(65536, ResourceManager.intToFixed(bands));
            int limit = 0;
            for (int i = 0; i < bands; ++i) {
                limit += step;
                BattleScreen.meterBands[i] = limit;
            }
            BattleScreen.meterTimeScale = timeScale;
            // Centres the meter and places it two frame heights above the bottom of the screen.
            BattleScreen.meterX = (BattleScreen.screenWidth >> 1) - (BattleScreen.meterSheet.frameWidth(0) >> 1);
            BattleScreen.meterY = BattleScreen.screenHeight - (BattleScreen.meterSheet.frameHeight(0) << 1);
            return;
        }
        BattleScreen.sinceRelease = -1;
        BattleScreen.ratingDeadline = -1;
        BattleScreen.jumpApex = 0;
    }
    
    public static void setJumpApex(final int jumpApex) {
        BattleScreen.jumpApex = jumpApex;
    }
    
    /**
     * Only a positive jump apex starts the 3000 ms count used both to hide the meter and to show
     * the rating.
     */
    public static void releaseShot() {
        if (BattleScreen.jumpApex > 0) {
            BattleScreen.sinceRelease = 0;
            BattleScreen.ratingDeadline = BattleScreen.gameTime + 3000;
            BattleScreen.selected.releaseShot();
        }
    }
    
    private static void setPassMode(final boolean on) {
        BattleScreen.stateFlags = ResourceManager.setBit(BattleScreen.stateFlags, 1, on);
    }
    
    /**
     * Uses the slot's elevation as the height, so draw sorts and projects jumping players at their
     * current height.
     */
    private static void fillSlotPosition(final int side, final int slot, final Vector3 out) {
        out.copyFrom(BattleScreen.squads[side].slots[slot].getPosition());
        out.y = BattleScreen.squads[side].slots[slot].elevation;
    }
    
    /**
     * Picks the last carrier when controlled is true and the current ball owner otherwise, and
     * encodes it with Vehicle.signedSlot; 0 when there is none.
     */
    private static int signedSlotOf(final boolean controlled) {
        Vehicle vehicle;
        if (controlled) {
            if (SeasonData.getLastCarrier() == null) {
                return 0;
            }
            vehicle = SeasonData.getLastCarrier();
        }
        else {
            if (SeasonData.getBallOwner() == null) {
                return 0;
            }
            vehicle = SeasonData.getBallOwner();
        }
        return Vehicle.signedSlot(vehicle);
    }
    
    /**
     * Paints a frame in layers: the court floor, lines and logo; the stands with parallax; player
     * icons; depth-sorted players, baskets and ball; pass markers; the cached header; the bottom
     * bar; and then the caption, meter, rating, info box and free-throw aim box.
     */
    public static void draw(final ClipPainter graphics) {
        if (BattleScreen.loading) {
            // The progress bar appears only from the second loading step onward, because step 0 is
            // the sleep.
            if (BattleScreen.loadStep > 0) {
                GameCanvas.drawLoading(graphics, BattleScreen.loadStep, 12);
            }
            return;
        }
        final int x = BattleScreen.boardOffsetRect.x;
        final int top = BattleScreen.boardOffsetRect.y + BattleScreen.boardOffsetRect.height - 149;
        final int[] lc = BattleScreen.layoutCoords;
        // The floor is the lowest 149 pixels of the board, filled across the whole screen width.
        BattleScreen.scratchRect.set(0, top, BattleScreen.screenWidth, 149);
        graphics.fillRect(BattleScreen.scratchRect, -1986991);
        int mirror = 1;
        int mirrorX = 0;
        // Draws each line set twice: first as stored, then mirrored about the 708-pixel board by
        // negating the x offsets and adding 708, so one half of the layout produces both ends of
        // the court.
        for (int i = 0; i < 2; ++i) {
            graphics.drawLine(x + lc[0] * mirror + mirrorX, top + lc[1], x + lc[2] * mirror + mirrorX, top + lc[3], -1);
            graphics.drawLine(x + lc[0] * mirror + mirrorX, top + lc[1], x + lc[4] * mirror + mirrorX, top + lc[1], -1);
            graphics.drawLine(x + lc[2] * mirror + mirrorX, top + lc[3], x + lc[4] * mirror + mirrorX, top + lc[3], -1);
            graphics.drawLine(x + lc[5] * mirror + mirrorX, top + lc[6], x + lc[9] * mirror + mirrorX, top + lc[6], -1);
            graphics.drawLine(x + lc[7] * mirror + mirrorX, top + lc[8], x + lc[10] * mirror + mirrorX, top + lc[8], -1);
            graphics.drawLine(x + lc[11] * mirror + mirrorX, top + lc[12], x + lc[15] * mirror + mirrorX, top + lc[12], -1);
            graphics.drawLine(x + lc[13] * mirror + mirrorX, top + lc[14], x + lc[16] * mirror + mirrorX, top + lc[14], -1);
            graphics.drawLine(x + lc[16] * mirror + mirrorX, top + lc[14], x + lc[15] * mirror + mirrorX, top + lc[12], -1);
            graphics.drawLine(x + lc[17] * mirror + mirrorX, top + lc[18], x + lc[21] * mirror + mirrorX, top + lc[18], -1);
            graphics.drawLine(x + lc[19] * mirror + mirrorX, top + lc[20], x + lc[22] * mirror + mirrorX, top + lc[20], -1);
            mirror = -1;
            mirrorX = 708;
        }
        // Centre line, then the arcs. Their radii come from the differences between stored x and y
        // entries, and the right-end arcs reuse the left radii with x mirrored about 708.
        graphics.drawLine(x + lc[4], top + lc[1], x + lc[4], top + lc[3], -1);
        int radiusX = lc[23] - lc[21];
        int radiusY = lc[24] - lc[18];
        graphics.drawArc(x + lc[21] - radiusX, top + lc[18], radiusX << 1, radiusY << 1, 0, 90, -1);
        radiusX = lc[23] - lc[22];
        radiusY = lc[20] - lc[24];
        graphics.drawArc(x + lc[22] - radiusX, top + lc[24] - radiusY, radiusX << 1, radiusY << 1, -90, 90, -1);
        int arcWidth = lc[26] - lc[25];
        int arcHeight = lc[27] - lc[6];
        graphics.drawArc(x + lc[25], top + lc[6], arcWidth, arcHeight << 1, 0, 180, -1);
        arcHeight = lc[8] - lc[27];
        graphics.drawArc(x + lc[25], top + lc[27] - arcHeight, arcWidth, arcHeight << 1, 180, 180, -1);
        radiusX = lc[23] - lc[21];
        radiusY = lc[24] - lc[18];
        graphics.drawArc(x + 708 - lc[21] - radiusX, top + lc[18], radiusX << 1, radiusY << 1, 90, 90, -1);
        radiusX = lc[23] - lc[22];
        radiusY = lc[20] - lc[24];
        graphics.drawArc(x + 708 - lc[22] - radiusX, top + lc[24] - radiusY, radiusX << 1, radiusY << 1, 180, 90, -1);
        arcWidth = lc[26] - lc[25];
        arcHeight = lc[27] - lc[6];
        graphics.drawArc(x + 708 - lc[26], top + lc[6], arcWidth, arcHeight << 1, 0, 180, -1);
        arcHeight = lc[8] - lc[27];
        graphics.drawArc(x + 708 - lc[26], top + lc[27] - arcHeight, arcWidth, arcHeight << 1, 180, 180, -1);
        graphics.drawImage(BattleScreen.centerImage, x + 354 - (BattleScreen.centerImage.getWidth() >> 1), top + 68 - (BattleScreen.centerImage.getHeight() >> 1));
        // The stands move by 0.8 × panOffset against the floor's full pan, which gives the depth
        // effect. Seven tick tiles are drawn from each end, followed by eight row tiles.
        int standX = (BattleScreen.screenWidth >> 1) - 354 - ResourceManager.fixedMultiply(BattleScreen.parallaxScales[1], BattleScreen.panOffset);
        final int standY = top - BattleScreen.tickImage.getHeight();
        for (int j = 0; j < 7; ++j) {
            graphics.drawImage(BattleScreen.tickImage, standX + j * BattleScreen.tickImage.getWidth(), standY);
            graphics.drawImage(BattleScreen.tickImage, standX + 708 - (j + 1) * BattleScreen.tickImage.getWidth(), standY);
        }
        graphics.drawImage(BattleScreen.capImage, standX + 245, standY);
        graphics.drawImageMirrored(BattleScreen.capImage, standX + 354, standY, Integer.MIN_VALUE);
        final int rowY = standY - BattleScreen.rowImage.getHeight();
        for (int k = 0; k < 8; ++k) {
            graphics.drawImage(BattleScreen.rowImage, standX, rowY);
            standX += BattleScreen.rowImage.getWidth();
        }
        BattleScreen.basketAnim.update(BattleScreen.gameTime);
        // Thirteen sprites normally. When someone holds the ball, the count drops to 12, leaving
        // out entry 12 (the ball).
        int drawCount = 13;
        final Vector3 position = ResourceManager.newVectorSlot();
        final Vector3 screen = ResourceManager.newVectorSlot();
        if (signedSlotOf(false) != 0) {
            drawCount--;
        }
        for (int team = 0; team < 2; ++team) {
            for (int slot = 0; slot < 5; ++slot) {
                final int index = team * 5 + slot;
                fillSlotPosition(team, slot, position);
                BattleScreen.drawDepths[index] = position.z;
                final Vehicle vehicle = BattleScreen.squads[team].slots[slot];
                // Icons are drawn only over the selected player and an opposing ball owner, before
                // the sprite pass, so the sprites paint over them. The frame is row × 7 + icon,
                // with row 1 for overall ratings of 90 or more.
                if (vehicle == BattleScreen.selected || (vehicle == SeasonData.getBallOwner() && SeasonData.getBallOwner().side != BattleScreen.userSide)) {
                    int icon = 0;
                    int row = 0;
                    if (vehicle.tuning.overallRating >= 90) {
                        row = 1;
                    }
                    if (vehicle.side == BattleScreen.userSide) {
                        if (vehicle == BattleScreen.selected) {
                            if (SeasonData.isJumpBall()) {
                                icon = 3;
                            }
                            else if (SeasonData.getBallOwner() == vehicle) {
                                if (vehicle.chooseAction() == 6) {
                                    icon = 6;
                                }
                                else {
                                    final int power;
                                    // The icon follows the meter bands: power = 1 − 1.25 × chance.
                                    // For example, chance 0.5 gives 24576, which is at most 32768,
                                    // so icon 2; a power of 0 or below gives icon 3.
                                    if ((power = 65536 - ResourceManager.fixedMultiply(81920, vehicle.computeBaseShotChance())) <= 0) {
                                        icon = 3;
                                    }
                                    else if (power <= 13107) {
                                        icon = 5;
                                    }
                                    else if (power <= 32768) {
                                        icon = 2;
                                    }
                                    else if (power <= 52429) {
                                        icon = 4;
                                    }
                                    else {
                                        icon = 1;
                                    }
                                }
                            }
                            else if (BattleScreen.selected.side != SeasonData.getPossessionSide()) {
                                icon = 3;
                            }
                        }
                        else {
                            row = 2;
                        }
                    }
                    final int frame = row * 7 + icon;
                    final Vector3 vector = ResourceManager.newVector();
                    projectToScreen(vehicle.getPosition(), vector, false);
                    if (frame >= 0) {
                        BattleScreen.iconSheet.draw(graphics, frame, vector.x, vector.y);
                    }
                    ResourceManager.freeVector(vector);
                }
            }
        }
        // Baskets sort at depth 0. A ball headed for a score is pushed back by 65536 so it draws
        // before objects up to 1.0 deeper, as it drops through the basket.
        BattleScreen.drawDepths[11] = 0;
        BattleScreen.drawDepths[10] = 0;
        position.copyFrom(SeasonData.getBallPosition());
        BattleScreen.drawDepths[12] = position.z;
        if (SeasonData.shotWillScore) {
            BattleScreen.drawDepths[12] -= 65536;
        }
        // Insertion sort by depth so nearer objects are drawn last
        for (int added = 0; added < drawCount; ++added) {
            BattleScreen.drawOrder[added] = added;
            for (int pos = added; pos > 0; --pos) {
                final int current = BattleScreen.drawOrder[pos];
                final int previous = BattleScreen.drawOrder[pos - 1];
                if (BattleScreen.drawDepths[current] >= BattleScreen.drawDepths[previous]) {
                    break;
                }
                BattleScreen.drawOrder[pos] = previous;
                BattleScreen.drawOrder[pos - 1] = current;
            }
        }
        for (int drawIndex = 0; drawIndex < drawCount; ++drawIndex) {
            final int entry = BattleScreen.drawOrder[drawIndex];
            if (entry < 10) {
                final int team = entry / 5;
                final int slot = entry - team * 5;
                final Vehicle vehicle = BattleScreen.squads[team].slots[slot];
                fillSlotPosition(team, slot, position);
                projectToScreen(position, screen, false);
                final int angle = vehicle.facingAngle;
                boolean flipX;
                // Players in state 6 flip by attack direction. Everyone else flips when
                // facingAngle is in [102944, 308831).
                if (vehicle.state == 6) {
                    flipX = !vehicle.attacksRight;
                }
                else {
                    flipX = (angle >= 102944 && angle < 308831);
                }
                BattleScreen.animations[team].setFlipX(flipX);
                final Animation animation = BattleScreen.animations[team];
                // Phases 18 and 21 add turnState to pick a frame variant.
                final int style = vehicle.phase != 18 && vehicle.phase != 21 ? vehicle.phase : vehicle.phase + vehicle.turnState;
                animation.startFrame(style, vehicle.phaseStartTime);
                BattleScreen.animations[team].update(BattleScreen.gameTime);
                // Both teams share the arrow sheets, so this visibility is set again before every
                // player draws: only the ball owner shows arrowSheets[2].
                BattleScreen.arrowSheets[2].visible = signedSlotOf(false) == Vehicle.signedSlot(vehicle);
                BattleScreen.animations[team].draw(graphics, screen.x, screen.y);
            }
            else if (entry < 12) {
                // Entry 10 is the basket at +833867 and entry 11 the flipped one at −833867.
                position.set(entry == 10 ? 833867 : -833867, 199753, 0);
                projectToScreen(position, screen, false);
                BattleScreen.basketAnim.setFlipX(entry == 11);
                BattleScreen.basketAnim.draw(graphics, screen.x, screen.y);
            }
            else {
                position.copyFrom(SeasonData.getBallPosition());
                projectToScreen(position, screen, false);
                graphics.drawImage(BattleScreen.ballImage, screen.x - (BattleScreen.ballImage.getWidth() >> 1), screen.y - (BattleScreen.ballImage.getHeight() >> 1));
            }
        }
        ResourceManager.releaseVectors(2);
        // Markers draw during pass mode and, after a pass, while cooldown is positive with bit
        // 0x100 clear, which blinks them every 256 ms. Slots set to −1 are skipped, so after a
        // choice only the receiver's label remains.
        if (ResourceManager.testBit(BattleScreen.stateFlags, 1) || (BattleScreen.cooldown > 0 && (BattleScreen.cooldown & 0x100) == 0x0)) {
            final Squad squad = BattleScreen.selected.side == 0 ? BattleScreen.squads[0] : BattleScreen.squads[1];
            final Vector3 vector = ResourceManager.newVector();
            for (int marker = 0; marker < 4; ++marker) {
                if (BattleScreen.passSlots[marker] != -1) {
                    final Vehicle vehicle = squad.slots[BattleScreen.passSlots[marker]];
                    vector.copyFrom(vehicle.getPosition());
                    vector.y = 212992;
                    projectToScreen(vector, BattleScreen.scratchVec, true);
                    if (ResourceManager.testBit(BattleScreen.stateFlags, 1) || BattleScreen.cooldown > 0) {
                        // In pass mode the focused teammate's marker blinks on bit 0x40 of the
                        // time since pass mode began, i.e. every 64 ms.
                        if (vehicle.slot != BattleScreen.focusSlot || !ResourceManager.testBit(BattleScreen.stateFlags, 1) || (BattleScreen.gameTime - BattleScreen.passModeStart & 0x40) == 0x0) {
                            final int labelX = BattleScreen.scratchVec.x;
                            final int labelY = Math.max(BattleScreen.scratchVec.y, 30);
                            final TextBuffer label;
                            // Setting 4 picks the label: 0 for the short name, 2 for the jersey
                            // number, and anything else for the slot text 27 + slot.
                            switch (GameCanvas.getSetting(4)) {
                                case 0: {
                                    label = vehicle.tuning.shortName;
                                    break;
                                }
                                case 2: {
                                    BattleScreen.fullNameText.setLength(0);
                                    BattleScreen.fullNameText.append(vehicle.tuning.jerseyNumber);
                                    label = BattleScreen.fullNameText;
                                    break;
                                }
                                default: {
                                    label = GameCanvas.getText(27 + vehicle.slot);
                                    break;
                                }
                            }
                            final int weight;
                            final int frame;
                            // Each weight row is four frames apart, and marker index selects the
                            // frame within the row.
                            if ((weight = BattleScreen.passWeights[marker]) > 39321) {
                                frame = marker + 0;
                            }
                            else if (weight > 6553) {
                                frame = marker + 4;
                            }
                            else {
                                frame = marker + 8;
                            }
                            final int markerHeight = BattleScreen.markerSheet.frameHeight(frame);
                            final int markerWidth = BattleScreen.markerSheet.frameWidth(frame);
                            final int markerX;
                            if (labelX - (markerWidth >> 1) < 0) {
                                markerX = 0;
                            }
                            else if (labelX + markerWidth >= BattleScreen.screenWidth) {
                                markerX = BattleScreen.screenWidth - markerWidth;
                            }
                            else {
                                markerX = labelX - (markerWidth >> 1);
                            }
                            // During cooldown only the labels are drawn, without the marker art.
                            if (BattleScreen.cooldown <= 0) {
                                graphics.drawImage(BattleScreen.markerImage, markerX + (markerWidth - BattleScreen.markerImage.getWidth() >> 1), labelY + (markerHeight - BattleScreen.markerImage.getHeight() >> 1));
                                BattleScreen.markerSheet.draw(graphics, frame, markerX, labelY);
                            }
                            final int labelWidth = BattleScreen.baseFont.measureText(label);
                            int textX = markerX + (markerWidth - labelWidth >> 1);
                            final int textY = labelY - BattleScreen.baseFont.getLineHeight();
                            if (textX < 0) {
                                textX = 0;
                            }
                            else if (textX + labelWidth >= BattleScreen.screenWidth) {
                                textX = BattleScreen.screenWidth - labelWidth;
                            }
                            BattleScreen.scratchRect.set(textX - 3, textY - 2, labelWidth + 6, BattleScreen.baseFont.getLineHeight() + 4);
                            graphics.fillFramed(BattleScreen.scratchRect, -7829368, -16777216);
                            BattleScreen.baseFont.drawText(label, textX, textY);
                        }
                    }
                }
            }
            ResourceManager.freeVector(vector);
        }
        if (BattleScreen.selected != null && !ResourceManager.testBit(BattleScreen.stateFlags, 1)) {
            final Vector3 vector = ResourceManager.newVector();
            BattleScreen.selected.copyPosition(vector);
            vector.y = BattleScreen.selected.elevation + BattleScreen.selected.tuning.bodyOffset;
            projectToScreen(vector, BattleScreen.scratchVec, true);
            ResourceManager.freeVector(vector);
        }
        // The header goes into its own buffer and is redrawn only when marked dirty or when the
        // displayed second changes. Otherwise the cached image is blitted.
        if (BattleScreen.headerDirty || BattleScreen.lastSecond != SeasonData.getClock() / 1000) {
            final ClipPainter header = BattleScreen.headerGraphics;
            BattleScreen.baseFont.setGraphics(header);
            BattleScreen.clockFont.setGraphics(header);
            BattleScreen.shotClockFont.setGraphics(header);
            header.fillRect(null, -16777216);
            BattleScreen.scratchRect.set(BattleScreen.headerX, 0, BattleScreen.headerImage.getWidth(), BattleScreen.headerBottom);
            ClipPainter.pushClip();
            final int shotClock = SeasonData.getShotClock() / 1000;
            if (header.intersectClip(BattleScreen.scratchRect)) {
                header.drawImage(BattleScreen.headerImage, BattleScreen.headerX, 0);
                BattleScreen.baseFont.drawText(SeasonData.getLabel(BattleScreen.squads[0].teamId, 3), BattleScreen.headerX + 22, 3);
                BattleScreen.baseFont.drawText(SeasonData.getLabel(BattleScreen.squads[1].teamId, 3), BattleScreen.headerX + 70, 3);
                for (int side = 0; side < 2; ++side) {
                    BattleScreen.scoreText.setLength(0);
                    BattleScreen.scoreText.append(Integer.toString(BattleScreen.squads[side].score));
                    final int halfWidth = BattleScreen.baseFont.measureText(BattleScreen.scoreText) >> 1;
                    int scoreX;
                    if (side == 0) {
                        scoreX = BattleScreen.headerX + 53 - halfWidth;
                    }
                    else {
                        scoreX = BattleScreen.headerX + 100 - halfWidth;
                    }
                    BattleScreen.baseFont.drawText(BattleScreen.scoreText, scoreX, 3);
                }
                if (SeasonData.getPeriod() >= 4) {
                    GameCanvas.loadText(101, BattleScreen.tempText);
                }
                else {
                    GameCanvas.loadText(97 + SeasonData.getPeriod(), BattleScreen.tempText);
                }
                final int periodX = BattleScreen.headerX + 164 - (BattleScreen.baseFont.measureText(BattleScreen.tempText) >> 1);
                BattleScreen.baseFont.drawText(BattleScreen.tempText, periodX, 3);
                BattleScreen.lastSecond = SeasonData.getClock() / 1000;
                // A negative clock shows as 0:00. For example, a clock of 83500 gives second 83,
                // shown as "1:" followed by the padded 23.
                final int seconds = (SeasonData.getClock() < 0) ? 0 : BattleScreen.lastSecond;
                final int minutes = seconds / 60;
                final int rest = seconds - minutes * 60;
                BattleScreen.timerText.setLength(0);
                BattleScreen.timerText.append(minutes);
                BattleScreen.timerText.append(":");
                ResourceManager.appendPadded(rest, BattleScreen.timerText);
                BattleScreen.clockFont.drawText(BattleScreen.timerText, BattleScreen.headerX + 137 - BattleScreen.baseFont.measureText(BattleScreen.timerText), 6);
                BattleScreen.timerText.setLength(0);
                ResourceManager.appendPadded(shotClock, BattleScreen.timerText);
                BattleScreen.shotClockFont.drawText(BattleScreen.timerText, BattleScreen.headerX + 141, 6);
                graphics.popClip();
            }
            if (shotClock < 10) {
                BattleScreen.baseFont.drawText(BattleScreen.timerText, GameCanvas.screenWidth - BattleScreen.baseFont.measureText(BattleScreen.timerText) >> 1, BattleScreen.headerImage.getHeight());
            }
            BattleScreen.headerDirty = false;
            BattleScreen.baseFont.setGraphics(graphics);
            BattleScreen.clockFont.setGraphics(graphics);
            BattleScreen.shotClockFont.setGraphics(graphics);
        }
        // The bottom bar is drawn through a translated origin 15 pixels above the bottom of the
        // screen, and the translation is undone right after.
        graphics.drawImage(BattleScreen.headerBuffer, 0, 0);
        graphics.translate(0, BattleScreen.screenHeight - 15);
        int barChanged;
        // The bottom bar is cached in overlayBuffer and re-rendered only when the selected player,
        // focusSlot or ball owner changes.
        if (BattleScreen.selected == BattleScreen.lastSelected && BattleScreen.lastFocusSlot == BattleScreen.focusSlot && SeasonData.getBallOwner() == BattleScreen.lastBallOwner) {
            barChanged = 0;
        }
        else {
            barChanged = 1;
        }
        if (barChanged != 0) {
            final ClipPainter overlayGraphics = BattleScreen.overlayGraphics;
            BattleScreen.baseFont.setGraphics(overlayGraphics);
            BattleScreen.lastSelected = BattleScreen.selected;
            BattleScreen.lastFocusSlot = BattleScreen.focusSlot;
            BattleScreen.lastBallOwner = SeasonData.getBallOwner();
            overlayGraphics.fillRect(null, -16777216);
            final int width = BattleScreen.canvas.getWidth();
            final Rect rect = ResourceManager.obtainRect();
            rect.set(0, 0, BattleScreen.screenWidth, 15);
            overlayGraphics.drawRect(rect, -8421505);
            rect.inset(rect, 1, 1);
            overlayGraphics.drawRect(rect, -12632257);
            ResourceManager.releaseRect(rect);
            if (BattleScreen.selected != null) {
                final Tuning tuning = BattleScreen.selected.tuning;
                final Vehicle carrier = SeasonData.getBallOwner();
                int showIndicator = 0;
                final int nameY = 15 - BattleScreen.baseFont.getLineHeight();
                BattleScreen.nameText.setLength(0);
                BattleScreen.otherNameText.setLength(0);
                BattleScreen.nameText.append(tuning.shortName);
                if (carrier != null) {
                    if (carrier.side == BattleScreen.selected.side) {
                        if (getFocusVehicle() != null) {
                            BattleScreen.otherNameText.append(getFocusVehicle().tuning.shortName);
                            showIndicator = 1;
                        }
                    }
                    else {
                        BattleScreen.otherNameText.append(carrier.tuning.shortName);
                    }
                }
                if (BattleScreen.otherNameText.size() > 0) {
                    // When a second name is shown, both names are cut to half the screen width
                    // minus half the indicator and a 5-pixel margin, so they cannot overlap in the
                    // middle.
                    final int maxNameWidth = (BattleScreen.screenWidth >> 1) - (BattleScreen.indicatorImage.getWidth() >> 1) - 5;
                    ResourceManager.truncateText(BattleScreen.nameText, maxNameWidth, BattleScreen.baseFont);
                    ResourceManager.truncateText(BattleScreen.otherNameText, maxNameWidth, BattleScreen.baseFont);
                    BattleScreen.baseFont.drawText(BattleScreen.otherNameText, width - BattleScreen.baseFont.measureText(BattleScreen.otherNameText) - 5, nameY);
                    if (showIndicator != 0) {
                        overlayGraphics.drawImage(BattleScreen.indicatorImage, (BattleScreen.screenWidth >> 1) - (BattleScreen.indicatorImage.getWidth() >> 1), 15 - BattleScreen.indicatorImage.getHeight());
                    }
                }
                BattleScreen.baseFont.drawText(BattleScreen.nameText, 5, nameY);
            }
            BattleScreen.baseFont.setGraphics(graphics);
        }
        graphics.drawImage(BattleScreen.overlayBuffer, 0, 0);
        graphics.translate(0, -BattleScreen.screenHeight + 15);
        graphics.drawImage(BattleScreen.menuIconA, 5, GameCanvas.screenHeight - (15 + BattleScreen.menuIconA.getHeight() - (BattleScreen.menuIconA.getHeight() >> 2)));
        // Captions show until captionDeadline, centred four line heights above the bottom of the
        // screen.
        if (BattleScreen.gameTime < BattleScreen.captionDeadline) {
            GameCanvas.loadText(BattleScreen.captionTextId, BattleScreen.tempText);
            final int captionWidth = BattleScreen.baseFont.measureText(BattleScreen.tempText);
            final int captionX = BattleScreen.screenWidth - captionWidth >> 1;
            final int captionY = BattleScreen.screenHeight - (BattleScreen.baseFont.getLineHeight() << 2);
            BattleScreen.scratchRect.set(captionX - 3, captionY - 2, captionWidth + 6, BattleScreen.baseFont.getLineHeight() + 4);
            graphics.fillFramed(BattleScreen.scratchRect, -7829368, -16777216);
            BattleScreen.baseFont.drawText(BattleScreen.tempText, captionX, captionY);
        }
        if (!BattleScreen.paused) {
            if (BattleScreen.meterShown) {
                int band = 0;
                // The fill rectangle starts as frame 1's bounds, and its width is scaled by
                // meterFill in 16.16.
                final Rect rect = ResourceManager.obtainRectAt(0, 0, 0, 0);
                BattleScreen.meterSheet.draw(graphics, 0, BattleScreen.meterX, BattleScreen.meterY);
                final SpriteSheet spriteSheet = BattleScreen.meterSheet;
                final int fillFrame = 1;
                if (fillFrame >= 0 && fillFrame < spriteSheet.frameCount) {
                    final int sizeIndex = fillFrame << 1;
                    rect.set(spriteSheet.drawOffsetX(fillFrame, 0), spriteSheet.drawOffsetY(fillFrame, 0), spriteSheet.frameSizes[sizeIndex], spriteSheet.frameSizes[sizeIndex + 1]);
                }
                rect.x += BattleScreen.meterX;
                rect.y += BattleScreen.meterY;
                rect.width = ResourceManager.toInt(rect.width * BattleScreen.meterFill);
                // The band is the first edge above the fill. For example, with edges 21845, 43690
                // and 65535, a fill of 32768 gives band 1. A fill at or above the last edge finds
                // none and stays at band 0.
                for (int bandIndex = 0; bandIndex < 5; ++bandIndex) {
                    if (BattleScreen.meterBands[bandIndex] > BattleScreen.meterFill) {
                        band = bandIndex;
                        break;
                    }
                }
                // The meter fills from both sides: the left half clips the band frame from meterX,
                // and the right half draws the frame mirrored and clips it from the right edge
                // inward.
                for (int half = 0; half < 2; ++half) {
                    if (half == 1) {
                        rect.x = BattleScreen.meterX + BattleScreen.meterSheet.frameWidth(0) - rect.width;
                    }
                    ClipPainter.pushClip();
                    graphics.setClip(rect);
                    if (half == 0) {
                        BattleScreen.meterSheet.draw(graphics, band + 1, BattleScreen.meterX, BattleScreen.meterY);
                    }
                    else {
                        BattleScreen.meterSheet.drawFrame(graphics, band + 1, BattleScreen.meterX + BattleScreen.meterSheet.frameWidth(0), BattleScreen.meterY, Integer.MIN_VALUE);
                    }
                    graphics.popClip();
                }
                // At a fill of 58982 or more, the icon is drawn and draw shows rating text 233.
                if (BattleScreen.meterFill >= 58982) {
                    graphics.drawImage(BattleScreen.meterIcon, BattleScreen.meterX + (BattleScreen.meterSheet.frameWidth(0) >> 1) - (BattleScreen.meterIcon.getWidth() >> 1), BattleScreen.meterY + 2);
                }
                ResourceManager.releaseRect(rect);
            }
            // Rating text by fill: 58982 and up gives 233, 49152 and up gives 232, 22937 and up
            // gives 231, and anything lower gives 230.
            if (BattleScreen.gameTime < BattleScreen.ratingDeadline && BattleScreen.meterShown) {
                final int ratingTextId;
                if (BattleScreen.meterFill >= 58982) {
                    ratingTextId = 233;
                }
                else if (BattleScreen.meterFill >= 49152) {
                    ratingTextId = 232;
                }
                else if (BattleScreen.meterFill >= 22937) {
                    ratingTextId = 231;
                }
                else {
                    ratingTextId = 230;
                }
                BattleScreen.scratchRect.set(0, 0, 0, 0);
                final TextLayer font = BattleScreen.baseFont;
                final TextBuffer text = GameCanvas.getText(ratingTextId);
                final int ratingWidth = font.measureText(text);
                BattleScreen.scratchRect.width = ratingWidth + 6;
                BattleScreen.scratchRect.height = font.getLineHeight() + 4;
                BattleScreen.scratchRect.x = (BattleScreen.screenWidth >> 1) - (BattleScreen.scratchRect.width >> 1);
                BattleScreen.scratchRect.y = BattleScreen.meterY - (font.getLineHeight() << 1);
                graphics.fillFramed(BattleScreen.scratchRect, -7829368, -16777216);
                font.drawText(text, BattleScreen.scratchRect.x + 3, BattleScreen.scratchRect.y + 2);
            }
        }
        // The info box is a 138 × 32 panel, 64 pixels above the bottom right. When there is detail
        // text, a 128-pixel strip for it sits just above the panel.
        if (BattleScreen.gameTime < BattleScreen.infoDeadline) {
            final TextLayer smallFont = BattleScreen.smallFont;
            final int infoX = GameCanvas.screenWidth - 138;
            final int infoY = GameCanvas.screenHeight - 64;
            BattleScreen.scratchRect.set(infoX, infoY, 138, 32);
            graphics.fillRect(BattleScreen.scratchRect, -331045);
            graphics.drawRect(BattleScreen.scratchRect, -65536);
            final int titleWidth = smallFont.measureText(BattleScreen.titleText);
            smallFont.drawText(BattleScreen.titleText, infoX + (138 - titleWidth >> 1), infoY + 1);
            final int subtitleWidth = BattleScreen.smallFont.measureText(BattleScreen.subtitleText);
            BattleScreen.smallFont.drawText(BattleScreen.subtitleText, infoX + (138 - subtitleWidth >> 1), infoY + 16);
            if (BattleScreen.detailText.size() > 0) {
                final int detailX = GameCanvas.screenWidth - 128;
                final int detailY = infoY - 15;
                BattleScreen.scratchRect.set(detailX, detailY, 128, 15);
                graphics.fillRect(BattleScreen.scratchRect, 0);
                final int detailWidth = BattleScreen.baseFont.measureText(BattleScreen.detailText);
                BattleScreen.baseFont.drawText(BattleScreen.detailText, detailX + (128 - detailWidth >> 1), detailY);
            }
        }
        // The aim box shows only for the user's free throw, once any info box has gone. It sits at
        // the attacking end, is 79 pixels square, and has a dot at its centre.
        if (BattleScreen.phase == 1) {
            if (BattleScreen.pendingAction == 1 && SeasonData.getBallOwner() == BattleScreen.selected && BattleScreen.gameTime >= BattleScreen.infoDeadline) {
                int boxX = 3;
                final Rect point = ResourceManager.obtainRect();
                if (BattleScreen.selected.attacksRight) {
                    boxX = GameCanvas.screenWidth - BattleScreen.sideIconA.getWidth() - 7;
                }
                int boxY = GameCanvas.screenHeight - 7 - BattleScreen.sideIconA.getHeight() - BattleScreen.sideIconB.getHeight();
                point.set(boxX, boxY, 79, 79);
                graphics.drawRect(point, -1);
                point.inset(point, 1, 1);
                graphics.drawRect(point, -8421505);
                point.inset(point, 1, 1);
                graphics.fillRect(point, -16777216);
                graphics.drawImage(BattleScreen.sideIconA, point.x, point.y);
                graphics.drawImage(BattleScreen.sideIconB, point.x + (BattleScreen.sideIconA.getWidth() - BattleScreen.sideIconB.getWidth() >> 1), point.y + BattleScreen.sideIconA.getHeight());
                ResourceManager.releaseRect(point);
                final int lineColor = -589953;
                boxX += 2;
                boxY += 2;
                // While the first axis sweeps, the vertical line follows aimY. After the lock, the
                // vertical line stays at aimX in a second colour, and a horizontal line tracks
                // aimY.
                final int verticalAim = ResourceManager.testBit(BattleScreen.stateFlags, 3) ? BattleScreen.aimY : BattleScreen.aimX;
                graphics.drawPoint(boxX + 39, boxY + 39, -1);
                // The aim maps across 79 pixels. For example, 32768 gives 39, the same spot as the
                // centre dot.
                final int lineX = boxX + ResourceManager.floorToInt(ResourceManager.fixedMultiply(verticalAim, ResourceManager.intToFixed(79)));
                graphics.drawLine(lineX, boxY, lineX, boxY + 79, ResourceManager.testBit(BattleScreen.stateFlags, 3) ? lineColor : -29921);
                if (!ResourceManager.testBit(BattleScreen.stateFlags, 3)) {
                    final int lineY = boxY + ResourceManager.floorToInt(ResourceManager.fixedMultiply(BattleScreen.aimY, ResourceManager.intToFixed(79)));
                    graphics.drawLine(boxX, lineY, boxX + 79, lineY, lineColor);
                }
            }
        }
    }
    
    /**
     * Projects the world point (x, 0, z) with no pan and stores its board coordinates. The vector
     * slot and rect are borrowed and returned in the same call.
     */
    private static void setLayoutCoords(final int x, final int z, final int xIndex, final int yIndex) {
        final Vector3 position = ResourceManager.newVectorSlotAt(0, 0, 0);
        final Rect point = ResourceManager.obtainRect();
        position.x = x;
        position.z = z;
        computeBoardPosition(position, point);
        BattleScreen.layoutCoords[xIndex] = point.x;
        BattleScreen.layoutCoords[yIndex] = point.y;
        ResourceManager.releaseVectors(1);
        ResourceManager.releaseRect(point);
    }
    
    /**
     * Called on key changes and, with (0, true), once per updateGame frame. It tracks held bits,
     * sets flag 1 once a fire hold passes 250 ms, picks a pass direction in pass mode, and
     * otherwise steers the selected player toward its position plus one unit in the held
     * direction.
     */
    private static void setButtonState(final int buttons, final boolean pressed) {
        // During the jump ball every call, including releases, is ignored.
        if (SeasonData.isJumpBall()) {
            return;
        }
        // A real press hands the selected player to the user. The per-frame call passes 0 and so
        // never does.
        if (buttons != 0 && pressed) {
            BattleScreen.selected.userControlled = true;
        }
        // For an AI-controlled player, releases still clear their bits but nothing else happens.
        if (!BattleScreen.selected.userControlled) {
            if (buttons != 0 && !pressed) {
                BattleScreen.heldButtons &= ~buttons;
            }
            return;
        }
        if (pressed) {
            BattleScreen.heldButtons |= buttons;
        }
        else {
            BattleScreen.heldButtons &= ~buttons;
        }
        // Runs every frame, so the hold becomes flag 1 within a frame of 250 ms. It fires only if
        // the player still has the ball and is not in state 4 or 6, and zeroing pressStart keeps
        // it from firing twice.
        if (BattleScreen.pressStart > 0) {
            if (BattleScreen.gameTime - BattleScreen.pressStart > 250) {
                if (BattleScreen.selected.state != 6 && BattleScreen.selected.state != 4 && SeasonData.getBallOwner() != null && SeasonData.getBallOwner() == BattleScreen.selected) {
                    BattleScreen.selected.applyFlags(1, true);
                }
                BattleScreen.pressStart = 0;
            }
        }
        // In pass mode only straight directions choose a receiver, checked in the order 4, 2, 8, 1
        // for marker slots 0–3. The other markers are hidden and the pass is ordered. The
        // per-frame call and diagonal presses return here without moving, so the player stands
        // still while choosing.
        if (pressed && ResourceManager.testBit(BattleScreen.stateFlags, 1)) {
            int direction = -1;
            Vehicle receiver = null;
            final Squad squad = (BattleScreen.selected.side == 0) ? BattleScreen.squads[0] : BattleScreen.squads[1];
            if ((buttons & 0x4) != 0x0) {
                direction = 0;
            }
            else if ((buttons & 0x2) != 0x0) {
                direction = 1;
            }
            else if ((buttons & 0x8) != 0x0) {
                direction = 2;
            }
            else if ((buttons & 0x1) != 0x0) {
                direction = 3;
            }
            if (direction != -1) {
                // Assumes passSlots[direction] still holds a real slot. Only the chosen entry is
                // kept, so a second press in the same direction reuses it.
                receiver = squad.slots[BattleScreen.passSlots[direction]];
                for (int i = 0; i < 4; ++i) {
                    if (i != direction) {
                        BattleScreen.passSlots[i] = -1;
                    }
                }
            }
            // The pass leaves pass mode again and starts a 3000 ms cooldown that keeps the
            // receiver's label visible.
            if (receiver != null && SeasonData.getBallOwner() != null) {
                setPassMode(true);
                SeasonData.getBallOwner().setPassTarget(receiver);
                SeasonData.getBallOwner().applyFlags(4, true);
                endPassMode();
                BattleScreen.cooldown = 3000;
            }
            return;
        }
        if (!BattleScreen.inputLocked) {
            if (BattleScreen.heldButtons != 0) {
                final Vector3 stepX = ResourceManager.newVectorSlotAt(-65536, 0, 0);
                final Vector3 stepZ = ResourceManager.newVectorSlotAt(0, 0, -65536);
                final Vector3 destination;
                (destination = ResourceManager.newVectorSlot()).copyFrom(BattleScreen.selected.getPosition());
                // Bits 1, 16 and 64 move toward −x and bits 2, 32 and 128 toward +x. Bits 4, 16
                // and 32 move toward −z and bits 8, 64 and 128 toward +z, so diagonal bits touch
                // both axes.
                if ((BattleScreen.heldButtons & 0x51) != 0x0) {
                    destination.add(stepX);
                }
                else if ((BattleScreen.heldButtons & 0xA2) != 0x0) {
                    destination.subtract(stepX);
                }
                if ((BattleScreen.heldButtons & 0x34) != 0x0) {
                    destination.add(stepZ);
                }
                else if ((BattleScreen.heldButtons & 0xC8) != 0x0) {
                    destination.subtract(stepZ);
                }
                BattleScreen.selected.runTo(destination);
                BattleScreen.selected.approach(destination);
                ResourceManager.releaseVectors(3);
                return;
            }
            // With nothing held, flag 32 is cleared, which stops the user-driven run.
            BattleScreen.selected.applyFlags(32, false);
        }
    }
    
    public static void showResultScreen() {
        setPaused(true);
        GameStateMachine.setState(9);
        GameStateMachine.setMenuOpen(true);
    }
    
    /**
     * Advances one frame of play. It handles pending timeout and period events, scales time for
     * pass mode and the meter, ticks SeasonData, and runs every squad's positioning and AI before
     * moving all ten players. It then picks a pass focus, updates the ball and selection, fills
     * the meter and steers the camera.
     */
    private static void updateGame() {
        int timeStep = BattleScreen.timeStep;
        // The timeout message waits until the state machine is idle, and the bit is cleared even
        // when SeasonData reports no timeout side.
        if (ResourceManager.testBit(BattleScreen.stateFlags, 7) && !GameStateMachine.isActive()) {
            final int timeoutSide;
            if ((timeoutSide = SeasonData.getTimeoutSide()) != -1) {
                GameStateMachine.setMessage(GameCanvas.getText(225).concat(SeasonData.getLabel(BattleScreen.squads[timeoutSide].teamId, 2)));
                GameStateMachine.setState(-1);
                GameStateMachine.showPopup(5);
            }
            BattleScreen.stateFlags = ResourceManager.setBit(BattleScreen.stateFlags, 7, false);
        }
        if (ResourceManager.testBit(BattleScreen.stateFlags, 8) && BattleScreen.gameTime >= BattleScreen.nextPeriodTime) {
            BattleScreen.stateFlags = ResourceManager.setBit(BattleScreen.stateFlags, 8, false);
            startPeriod();
        }
        if (ResourceManager.testBit(BattleScreen.stateFlags, 1)) {
            // Pass mode ends once the owner has waited its idleLimit or the clock is at 500 or
            // below. While it lasts, time runs at a quarter speed, so a 40 ms frame advances only
            // 10 ms.
            if (SeasonData.getBallOwner() != null && BattleScreen.gameTime - BattleScreen.passModeStart >= SeasonData.getBallOwner().tuning.idleLimit || SeasonData.getClock() <= 500) {
                endPassMode();
            }
            else {
                timeStep >>= 2;
            }
        }
        else if (BattleScreen.cooldown > 0) {
            BattleScreen.cooldown -= timeStep;
        }
        // With setting 5 on and the meter aiming before release, time is multiplied by
        // meterTimeScale. For example, 40 ms at 32768 becomes 20 ms.
        if (GameCanvas.getSetting(5) != 0 && BattleScreen.sinceRelease < 0 && BattleScreen.meterShown) {
            timeStep = ResourceManager.floorToInt(ResourceManager.fixedMultiply(ResourceManager.intToFixed(timeStep), BattleScreen.meterTimeScale));
        }
        BattleScreen.gameTime += timeStep;
        SeasonData.tick();
        // Possession is read before the AI runs, and the focus search below uses this value.
        final int lastTouchTeam = SeasonData.getPossessionSide();
        for (int i = 0; i < 2; ++i) {
            final Squad squad = BattleScreen.squads[i];
            final Vehicle selected = BattleScreen.selected;
            // A squad with flag bit 0 set tracks the ball's zone while the ball is loose or its
            // own. A zone change resets the formation unless bit 3 is set, and a change in offsetZ
            // reassigns slots.
            if (ResourceManager.testBit(squad.flags, 0)) {
                if (SeasonData.getBallOwner() == null || SeasonData.getBallOwner().side == squad.side) {
                    int zone = squad.formationZone;
                    if (SeasonData.getBallOwner() != null) {
                        zone = lookupZone(SeasonData.getBallOwner().getPosition().x, SeasonData.getBallOwner().getPosition().z);
                    }
                    else if (SeasonData.getBallTarget() != null) {
                        zone = lookupZone(SeasonData.getBallTarget().getPosition().x, SeasonData.getBallTarget().getPosition().z);
                    }
                    if (zone != squad.ballZone) {
                        squad.ballZone = zone;
                    }
                    if (squad.ballZone != squad.formationZone || squad.formationZone < 0) {
                        squad.formationZone = squad.ballZone;
                        if (!ResourceManager.testBit(squad.flags, 3)) {
                            squad.resetFormation();
                        }
                    }
                    if (squad.offsetX != squad.offsetZ) {
                        squad.offsetX = squad.offsetZ;
                        squad.assignSlots();
                    }
                    final Vehicle carrier;
                    // When bit 1 matches the ball's half and a weak ball handler other than slot 0
                    // has the ball, slot 0 moves to him. Once within squared distance 262144, slot
                    // 0 stops, and an AI carrier passes back to him.
                    if (ResourceManager.testBit(squad.flags, 1) == (SeasonData.getBallPosition().x < 0) && (carrier = SeasonData.getBallOwner()) != null) {
                        if (carrier.slot != 0 && carrier.tuning.ballHandlingRating < 70) {
                            final Vehicle vehicle = squad.slots[0];
                            final Vector3 vector = ResourceManager.newVector();
                            vehicle.setTargetPoint(SeasonData.getBallOwner().getPosition().x, SeasonData.getBallOwner().getPosition().z);
                            vector.setDifference(vehicle.getPosition(), SeasonData.getBallOwner().getPosition());
                            if (vector.lengthSquared() <= 262144) {
                                vehicle.setAiState(7);
                                vehicle.setTargetPoint(vehicle.getPosition().x, vehicle.getPosition().z);
                                if (carrier != selected) {
                                    carrier.setPassTarget(vehicle);
                                    carrier.applyFlags(57341, false);
                                    carrier.setAiState(14);
                                }
                            }
                            ResourceManager.freeVector(vector);
                        }
                    }
                }
            }
            else {
                // Squads without bit 0 reset their zone, set bit 6 only from period 3 on while
                // trailing, and mark each player to the opponent in the same slot.
                squad.formationZone = 0;
                if (SeasonData.getPeriod() >= 3 && squad.score < squad.opponent.score) {
                    squad.flags = ResourceManager.setBit(squad.flags, 6, true);
                }
                else {
                    squad.flags = ResourceManager.setBit(squad.flags, 6, false);
                }
                for (int j = 0; j < 5; ++j) {
                    squad.slots[j].guardedPlayer = squad.opponent.slots[j];
                }
            }
            // AI decisions for one squad finish before any player moves. Motion for all ten runs
            // in a second pass, so every decision sees positions from the same frame.
            for (int k = 0; k < 5; ++k) {
                squad.slots[k].updateAi(selected);
            }
        }
        for (int l = 0; l < 2; ++l) {
            final Squad squad2 = BattleScreen.squads[l];
            for (int slotIndex = 0; slotIndex < 5; ++slotIndex) {
                squad2.slots[slotIndex].updateMotion(BattleScreen.selected);
            }
        }
        // With the user's side in possession and no focus, one teammate is chosen. A nearer
        // candidate always wins. A farther one wins only if it is in front by the sign of facing ·
        // position and the previous candidate was not.
        if (BattleScreen.userSide == lastTouchTeam) {
            int ahead = 0;
            int bestDistance = -1;
            if (BattleScreen.focusSlot < 0) {
                for (int slot = 0; slot < 5; ++slot) {
                    final Vehicle teammate = BattleScreen.squads[lastTouchTeam].slots[slot];
                    final int inFront;
                    // ahead records whether the last candidate examined was in front. While it is
                    // set, players behind are skipped.
                    if (teammate != BattleScreen.selected && ((inFront = ResourceManager.dotProduct(BattleScreen.selected.facing, teammate.getPosition()) >= 0 ? 1 : 0) != 0 || ahead == 0)) {
                        final Vector3 vector = ResourceManager.newVector();
                        vector.setDifference(teammate.getPosition(), BattleScreen.selected.getPosition());
                        final int distance = vector.lengthSquared();
                        if (bestDistance != -1 && distance >= bestDistance) {
                            if (ahead == 0 && inFront != 0) {
                                bestDistance = distance;
                                BattleScreen.focusSlot = slot;
                            }
                        }
                        else {
                            bestDistance = distance;
                            BattleScreen.focusSlot = slot;
                        }
                        ahead = inFront;
                        ResourceManager.freeVector(vector);
                    }
                }
            }
        }
        // If the ball update reports a switch, the selection moves to a teammate who now holds the
        // ball.
        SeasonData.updateBall();
        if (SeasonData.needsSwitch()) {
            switchToCarrier();
        }
        final int elapsed = timeStep;
        // The meter fill is |elevation / jumpApex| of the ball owner, 0 when no apex is set. For
        // example, an elevation of half the apex gives 32768.
        if (GameCanvas.getSetting(5) != 0 && BattleScreen.meterShown) {
            if (SeasonData.getBallOwner() != null) {
                if (BattleScreen.jumpApex == 0) {
                    BattleScreen.meterFill = 0;
                }
                else {
                    BattleScreen.meterFill = Math.abs(ResourceManager.fixedDivide(SeasonData.getBallOwner().elevation, BattleScreen.jumpApex));
                }
            }
            if (BattleScreen.sinceRelease >= 0) {
                BattleScreen.sinceRelease += elapsed;
            }
            // The meter hides 3000 ms after release, or when the selected player no longer has the
            // ball and the ball state is not 0.
            if (BattleScreen.sinceRelease >= 3000 || SeasonData.getBallOwner() != BattleScreen.selected && SeasonData.getBallState() != 0) {
                showMeter(false);
            }
        }
        // A catch made with fire held turns into flag 1 here, one frame after the catch.
        if (BattleScreen.pendingShot) {
            BattleScreen.selected.applyFlags(1, true);
            BattleScreen.pendingShot = false;
        }
        // The per-frame input pass runs after the ball update so it sees the current owner, and
        // the camera follows last.
        setButtonState(0, true);
        updateCamera(true);
    }
    
    /**
     * Selects a teammate who holds the ball and hands him to the user. If the focus sat on his
     * slot, it moves down one with wrap.
     */
    private static void switchToCarrier() {
        final Vehicle ballOwner;
        if ((ballOwner = SeasonData.getBallOwner()) != null && ballOwner != BattleScreen.selected && ballOwner.side == BattleScreen.selected.side) {
            BattleScreen.selectedSlot = ballOwner.slot;
            if (BattleScreen.focusSlot == BattleScreen.selectedSlot && --BattleScreen.focusSlot < 0) {
                BattleScreen.focusSlot += 5;
            }
            BattleScreen.selected = ballOwner;
            ballOwner.userControlled = true;
            BattleScreen.selectedSlot = BattleScreen.selected.slot;
        }
    }
    
    /**
     * Moves the selection off the inbounders, clears the focus, and leaves the new player to AI
     * until the next press.
     */
    public static void onInbound(final Vehicle[] inbounders) {
        advanceSelection(inbounders[0], inbounders[1], inbounders[BattleScreen.userSide] != null);
        BattleScreen.focusSlot = -1;
        BattleScreen.selected.userControlled = false;
    }
    
    /**
     * Returns the teammate with the smallest distanceTo, keeping the lower slot on ties. It
     * returns null only when no other player is found.
     */
    public static Vehicle findNearestTeammate(final Vehicle vehicle) {
        final Squad squad = BattleScreen.squads[vehicle.side];
        Vehicle nearest = null;
        int best = 0;
        for (int i = 0; i < 5; ++i) {
            final Vehicle teammate;
            if ((teammate = squad.slots[i]) != vehicle) {
                final int distance = vehicle.distanceTo(teammate.getPosition());
                if (nearest == null || distance < best) {
                    nearest = teammate;
                    best = distance;
                }
            }
        }
        return nearest;
    }
    
    /**
     * A catch by the user's side queues hint 2 and focuses the next slot up, with wrap from 4 to
     * 0. A catch by the other side queues hint 1 and clears the focus.
     */
    public static void onCarrierChanged(final Vehicle vehicle) {
        if (vehicle.side == BattleScreen.selected.side) {
            queueHint(2);
            if ((BattleScreen.focusSlot = vehicle.slot + 1) >= 5) {
                BattleScreen.focusSlot = 0;
            }
        }
        else {
            queueHint(1);
            BattleScreen.focusSlot = -1;
        }
        switchToCarrier();
        // The user's own player catching a teammate's pass in flight (ball state 1) while fire is
        // held arms pendingShot.
        if (vehicle == BattleScreen.selected && SeasonData.getBallState() == 1 && SeasonData.getLastCarrier() != null && SeasonData.getLastCarrier().side == vehicle.side && (BattleScreen.heldButtons & 0x100) != 0x0) {
            BattleScreen.pendingShot = true;
        }
    }
    
    /**
     * A non-10 base picks base + random(variants) and shows it for 2000 ms, unless overtimeCaption
     * forces text 24 once. For example, index 4 ({16, 2}) shows text 16 or 17. captionIndex is
     * stored even when nothing is shown.
     */
    public static void showCaption(final int captionIndex) {
        BattleScreen.captionIndex = captionIndex;
        if (BattleScreen.captionTable[BattleScreen.captionIndex][0] != 10) {
            if (!BattleScreen.overtimeCaption) {
                BattleScreen.captionTextId = BattleScreen.captionTable[BattleScreen.captionIndex][0] + ResourceManager.nextRandom(BattleScreen.captionTable[BattleScreen.captionIndex][1]);
            }
            else {
                BattleScreen.captionTextId = 24;
                BattleScreen.overtimeCaption = false;
            }
            BattleScreen.captionDeadline = BattleScreen.gameTime + 2000;
        }
        // Caption 7 also vibrates for 1000 ms when setting 3 is on.
        switch (captionIndex) {
            case 7: {
                if (GameCanvas.getSetting(3) != 0) {
                    GameCanvas.vibrate(1000);
                }
                break;
            }
            default:
                break;
        }
    }
    
    /**
     * Takes one pending substitution as (incoming, outgoing) player ids and finds their squad,
     * checking squads[0] first. It fills text 220 with the team label and both short names and
     * shows it in state 5.
     */
    public static void showSubstitution() {
        final int[] swap = new int[2];
        if (!SeasonData.popSubstitution(swap)) {
            return;
        }
        final Squad squad = (BattleScreen.squads[0].findPlayer(swap[0]) != null) ? BattleScreen.squads[0] : BattleScreen.squads[1];
        final Tuning playerIn = squad.findPlayer(swap[0]);
        final Tuning playerOut = squad.findPlayer(swap[1]);
        BattleScreen.textArgs[0] = SeasonData.getLabel(squad.teamId, 2);
        BattleScreen.textArgs[1] = playerIn.shortName;
        BattleScreen.textArgs[2] = playerOut.shortName;
        GameCanvas.loadText(220, BattleScreen.tempText);
        GameStateMachine.setMessage(BattleScreen.tempText.join(BattleScreen.textArgs));
        GameStateMachine.setState(5);
    }
    
    public static void showCaptionAndRefresh(final int captionIndex) {
        showCaption(captionIndex);
        BattleScreen.headerDirty = true;
    }
    
    /**
     * Refreshes the header so the new score draws, and restarts the basket animation from frame 0
     * with start time 0.
     */
    public static void onScore(final Vehicle vehicle, final int points, final int captionIndex) {
        showCaptionAndRefresh(captionIndex);
        BattleScreen.basketAnim.startFrame(0, 0);
    }
    
    /**
     * Moves the selection off the inbounders without asking for slot 0 and clears pass and focus
     * state. Bit 7 makes updateGame show the timeout message once the state machine is idle.
     */
    public static void onTimeout(final Vehicle homeInbounder, final Vehicle awayInbounder) {
        advanceSelection(homeInbounder, awayInbounder, false);
        endPassMode();
        BattleScreen.cooldown = 0;
        BattleScreen.focusSlot = -1;
        BattleScreen.stateFlags = ResourceManager.setBit(BattleScreen.stateFlags, 7, true);
    }
    
    private static void endPassMode() {
        BattleScreen.stateFlags = ResourceManager.setBit(BattleScreen.stateFlags, 1, false);
    }
    
    /**
     * Inverse of writeVehicle: 0 is null, a positive n is squads[0] slot n−1, and a negative n is
     * squads[1] slot −n−1. For example, −3 gives away slot 2.
     */
    public static Vehicle readVehicle(final DataInputStream dataInputStream) throws IOException {
        final int signedSlot;
        if ((signedSlot = dataInputStream.readInt()) == 0) {
            return null;
        }
        if (signedSlot > 0) {
            return BattleScreen.squads[0].slots[signedSlot - 1];
        }
        return BattleScreen.squads[1].slots[-signedSlot - 1];
    }
    
    public static void writeVehicle(final Vehicle vehicle, final DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.writeInt(Vehicle.signedSlot(vehicle));
    }
    
    /**
     * Puts all ten players back to their starting Vehicle state, resets formations, clears each
     * squad's 16 × 17 rows table and winner flag, zeroes the timers, and starts a new period.
     */
    public static void restartMatch(final int n) {
        for (int i = 0; i < 2; ++i) {
            final Squad squad = BattleScreen.squads[i];
            for (int j = 0; j < 5; ++j) {
                final Vehicle vehicle = squad.slots[j];
                vehicle.state = -1;
                vehicle.stateChangedAt = 0;
                vehicle.takeoffTime = 0;
                vehicle.flags = 0;
                vehicle.releasePending = false;
                vehicle.passTarget = null;
                vehicle.stealAttemptBy = null;
                vehicle.passReceiver = null;
                vehicle.facingAngle = 0;
                vehicle.facing.set(65536, 0, 0);
                vehicle.canDribble = true;
                vehicle.hasDribbled = false;
                vehicle.basketDistance = 0;
                vehicle.basketDirection.set(0, 0, 0);
                vehicle.cacheDirty = true;
                vehicle.userControlled = false;
            }
            squad.resetFormation();
            // These rows are the tables handed to SeasonData.setPendingResult when the match
            // exits.
            for (int k = 0; k < 16; ++k) {
                for (int l = 0; l < 17; ++l) {
                    squad.rows[k][l] = 0;
                }
            }
            BattleScreen.squads[i].setWinner(false);
        }
        BattleScreen.lastTime = 0;
        BattleScreen.timeStep = 0;
        BattleScreen.gameTime = 0;
        BattleScreen.exitPending = false;
        BattleScreen.pressStart = 0;
        BattleScreen.infoDeadline = 0;
        SeasonData.resetState();
        startPeriod();
    }
    
    /**
     * Queues a hint bit only when hints are enabled by setting 11 and that hint has not been
     * shown.
     */
    public static void queueHint(final int hint) {
        final int hintsOn = GameCanvas.getSetting(11);
        final int done = BattleScreen.shownHints & 1 << hint;
        if (hintsOn != 0 && done == 0) {
            BattleScreen.queuedHints |= 1 << hint;
        }
    }
    
    /**
     * Consumes every queued bit in one call: each is marked shown, direction bits are released,
     * and popup 8 opens. hintIndex ends on the highest queued hint. Pausing here stops updateGame
     * until the game is unpaused.
     */
    private static void showQueuedHints() {
        if (BattleScreen.queuedHints == 0) {
            return;
        }
        for (int i = 0; i < 7; ++i) {
            if ((BattleScreen.queuedHints & 1 << i) != 0x0) {
                BattleScreen.shownHints |= 1 << i;
                BattleScreen.queuedHints &= ~(1 << i);
                BattleScreen.hintIndex = i;
                setButtonState(255, false);
                GameStateMachine.setTipIndex(BattleScreen.hintIndex);
                GameStateMachine.showPopup(8);
                BattleScreen.paused = true;
            }
        }
    }
    
    /**
     * Maps a world point to board pixels. z gives a 0–1 depth; rows follow a two-part perspective
     * curve; horizontal scale grows with depth; and height y raises the point. For example, z = 0
     * gives depth about 32766, row about 28438, and y = 8 + 58 = 66.
     */
    private static void computeBoardPosition(final Vector3 vector3, final Rect rect) {
        final int nearWidth = 16580608;
        final int farWidth = 20971520;
        final int depth;
        final int row;
        // Depth runs from 0 at z = −499384 to about 65533 at z = +499384. The row curve uses slope
        // 28440 for the first half and 37095 for the second, meeting at 28440.
        if ((depth = ResourceManager.fixedMultiply(vector3.z + 499384, 4300)) > 32768) {
            row = ResourceManager.fixedMultiply(depth - 32768 << 1, 37095) + 28440;
        }
        else {
            row = ResourceManager.fixedMultiply(depth << 1, 28440);
        }
        // Scale mixes the near and far widths by depth before the shared factor 4574, so points
        // toward depth 1 spread wider.
        final int scale = ResourceManager.fixedMultiply(ResourceManager.fixedMultiply(nearWidth, 65536 - depth) + ResourceManager.fixedMultiply(farWidth, depth), 4574);
        rect.x = 354 + ResourceManager.floorToInt(ResourceManager.fixedMultiply(vector3.x, scale));
        // Rows span 135 pixels below an 8-pixel margin. Height is then subtracted at 1247081/65536
        // pixels per world unit.
        rect.y = 8 + ResourceManager.floorToInt(ResourceManager.fixedMultiply(row, 8847360));
        rect.width = 4;
        rect.height = 4;
        rect.y -= ResourceManager.floorToInt(ResourceManager.fixedMultiply(vector3.y, 1247081));
    }
    
    /**
     * Adds the board origin, the pan and a 68-pixel shift to the board point. With clamp set, the
     * result is pinned inside the screen so labels stay visible.
     */
    private static void projectToScreen(final Vector3 vector3, final Vector3 screen, final boolean clamp) {
        computeBoardPosition(vector3, BattleScreen.pointRect);
        int x = BattleScreen.pointRect.x + BattleScreen.boardRect.x - BattleScreen.panOffset;
        int y = BattleScreen.pointRect.y + BattleScreen.boardRect.y + 68;
        if (clamp) {
            x = ResourceManager.clamp(x, 0, BattleScreen.screenWidth - 1);
            y = ResourceManager.clamp(y, 0, BattleScreen.screenHeight - 1);
        }
        screen.x = x;
        screen.y = y;
    }
    
    public static boolean isInputLocked() {
        return BattleScreen.inputLocked;
    }
    
    public static void unlockInput(final boolean inputLocked) {
        BattleScreen.inputLocked = false;
    }
    
    /**
     * True near either end: |x| beyond 817483, which is 16384 short of the 833867 used for the
     * baskets, and |z| below 59926.
     */
    public static boolean isUnderBasket(final Vector3 vector3) {
        return Math.abs(vector3.x) > 817483 && Math.abs(vector3.z) < 59926;
    }
    
    public static LoopSchedule getSchedule(final int animIndex) {
        return BattleScreen.schedules[animIndex];
    }
    
    public static Vehicle getSelected() {
        return BattleScreen.selected;
    }
    
    public static Squad getOpponentSquad(final Vehicle vehicle) {
        return BattleScreen.squads[1 - vehicle.side];
    }
    
    public static Squad getOwnSquad(final Vehicle vehicle) {
        return BattleScreen.squads[vehicle.side];
    }
    
    public static Squad getTeam(final int side) {
        return BattleScreen.squads[side];
    }
    
    public static int getUserSide() {
        return BattleScreen.userSide;
    }
    
    public static Squad getUserTeam() {
        return BattleScreen.squads[BattleScreen.userSide];
    }
    
    public static boolean isSessionActive() {
        return BattleScreen.sessionActive;
    }
    
    public static int getDifficulty() {
        return BattleScreen.difficulty;
    }
    
    public static int getTime() {
        return BattleScreen.gameTime;
    }
    
    public static int getDeltaTime() {
        return BattleScreen.timeStep;
    }
    
    public static int getStepFactor() {
        return BattleScreen.stepFactor;
    }
    
    /**
     * Only raises the flag. update performs the whole exit and teardown on its next call.
     */
    public static void requestExit(final boolean b, final boolean b2) {
        BattleScreen.exitPending = true;
    }
    
    /**
     * If not yet paused, pausing (outside loading) marks a menu as pending when the state machine
     * is active, and held directions are dropped. If already paused, a menu is simply marked
     * pending.
     */
    public static void pauseForInterrupt() {
        if (!BattleScreen.paused) {
            if (!BattleScreen.loading) {
                setPaused(true);
                if (GameStateMachine.isActive()) {
                    BattleScreen.menuPending = true;
                }
            }
            BattleScreen.heldButtons = 0;
            return;
        }
        BattleScreen.menuPending = true;
    }
    
    /**
     * Makes sure play is paused outside loading and opens the menu. State 3 is forced only when no
     * menu was pending, so a pending screen is kept.
     */
    public static void resumeFromInterrupt() {
        if (!BattleScreen.loading && !BattleScreen.paused) {
            setPaused(true);
        }
        if (!BattleScreen.loading) {
            GameStateMachine.setMenuOpen(true);
            if (!BattleScreen.menuPending) {
                GameStateMachine.setState(3);
            }
        }
        BattleScreen.menuPending = false;
    }
    
    /**
     * Maps world x to a row and flipped z to a column as fractions of the court size times the
     * grid size. For example, x = 0 gives 0.5 × rows. It then adds run lengths until they pass the
     * column; runs (3,1),(5,2) with column 4 return zone 2. If no run covers the column, it
     * returns 0.
     */
    public static int lookupZone(final int x, final int z) {
        final int flippedZ = -z;
        final int offsetX = x + 938842;
        final int offsetZ = flippedZ + 499384;
        final int rawRow = ResourceManager.fixedMultiply(ResourceManager.fixedDivide(offsetX, 1877685), BattleScreen.zoneMapRows);
        final int rawColumn = ResourceManager.fixedMultiply(ResourceManager.fixedDivide(offsetZ, 998769), BattleScreen.zoneMapWidth);
        final int row = ResourceManager.clamp(rawRow, 0, BattleScreen.zoneMapRows - 1);
        final int column = ResourceManager.clamp(rawColumn, 0, BattleScreen.zoneMapWidth - 1);
        int zone = 0;
        int run = 0;
        int covered = 0;
        while (covered < BattleScreen.zoneMapWidth) {
            if ((covered += BattleScreen.zoneMapRuns[row][run << 1]) > column) {
                zone = BattleScreen.zoneMapRuns[row][(run << 1) + 1];
                break;
            }
            ++run;
        }
        return zone;
    }
    
    /**
     * Sets every bit, so queueHint never queues a hint again.
     */
    public static void markAllHintsShown() {
        BattleScreen.shownHints = -1;
    }
    
    public static boolean isPaused() {
        return BattleScreen.paused;
    }
    
    // Rethrows checked exceptions from update without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
