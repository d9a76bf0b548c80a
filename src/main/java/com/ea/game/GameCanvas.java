package com.ea.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import unnamed.TextBuffer;

/**
 * The game's canvas: runs the game loop on its own thread, hands the keys to the match or the menus,
 * and keeps the strings, fonts, settings and the match session.
 */
final class GameCanvas extends Canvas implements Runnable {

    // the canvas the game draws on and takes its keys from
    static GameCanvas canvas;
    static NBAMIDlet midlet;
    static int screenWidth;
    static int screenHeight;

    // track the music is on: -1 the menu music, 0 the match
    static int musicTrack = -1;
    // tips chosen for this match
    static boolean tipsEnabled;
    // time at which the match finished loading
    static int loadedTime;

    /**
     * A frame lasts 60 ms. A frame whose work took 20 ms sleeps 40 ms; one that took 58 ms or more
     * still sleeps 5 ms.
     */
    private static final int FRAME_TIME = 60;
    private static final int FONT_COUNT = 9;
    // the strings of language n are in chunk TEXT_CHUNK + n; the names of the languages are the last strings
    private static final int TEXT_CHUNK = 3328;
    private static final int LANGUAGE_NAMES = 346;
    // text ids 9000 + n name team n
    private static final int TEAM_NAMES = 9000;
    private static final int MUSIC_CHUNK = 3072;
    private static final int MUSIC_SLOT = 0;
    private static final String SETTINGS_STORE = "nbalive10_settings.db";

    private static Display display;
    private static BattleScreen session;
    private static ClipPainter painter;
    private static final TextLayer[] fonts = new TextLayer[FONT_COUNT];
    private static String[] texts = new String[0];
    private static int language;
    /**
     * These are 12 settings, saved and loaded in this order. Index 6 turns the music on; the
     * others are read only by their index.
     */
    private static final int[] settings = {0, 1, 1, 1, 0, 1, 0, 0, 0, 0, 0, 1};
    private static int unlockMask;
    private static int playMode;
    private static boolean initialized;
    private static boolean paused;
    private static int userSide;
    // the saved match to restore when loading ends, or null for a new match
    private static byte[] resumeData;
    private static final Rect loadingBar = new Rect();
    // an error found while loading (the canvas may not be shown yet): the game loop shows it and stops
    private static int pendingError;

    private volatile boolean running;
    /**
     * This is a ring of 32 keys, so the "& 31" wrap needs a power-of-two size. One slot always
     * stays empty to tell full from empty, so at most 31 keys wait at once.
     */
    private final int[] keyCodes = new int[32];
    private final boolean[] keyDown = new boolean[32];
    private int keyHead;
    private int keyTail;
    // the keys whose press went to the menus
    private int menuKeys;

    GameCanvas(NBAMIDlet m, Display d) {
        canvas = this;
        midlet = m;
        display = d;
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        ResourceManager.ensureArchiveBuffer(0);
        ResourceManager.ensureScratchBuffer(0);
        painter = new ClipPainter(null, screenWidth, screenHeight);

        // This is a first run when no record is stored, when the record cannot be read, or when it
        // was saved before initialized was set.
        boolean firstRun = !loadSettings();
        loadTexts(language);
        for (int i = 0; i < FONT_COUNT; i++) {
            fonts[i] = new TextLayer(i);
            if (i == 0) {
                fonts[i].loadDefault(-1, -1, true);
            } else {
                // Font i takes chunks 2885 + 2i and 2886 + 2i, so font 1 uses 2887 and 2888 and
                // font 8 uses 2901 and 2902.
                fonts[i].load(2885 + 2 * i, -1, 2886 + 2 * i, true);
            }
            fonts[i].setGraphics(painter);
        }
        try {
            SeasonData.load(this);
        } catch (IOException e) {
            // The canvas may not be shown yet, so the error waits for the game loop.
            pendingError = 1;
        }
        GameStateMachine.initialize(this);
        GameStateMachine.setMenuOpen(true);
        if (firstRun) {
            GameStateMachine.firstRun = true;
            GameStateMachine.setState(15);
        } else {
            GameStateMachine.setState(1);
        }
    }

    final void start() {
        running = true;
        new Thread(this).start();
    }

    final void stop() {
        running = false;
        ResourceManager.releaseSounds();
    }

    // the application is interrupted: freeze the match and keep it (on the event thread: it waits for the frame's update)
    static synchronized void pause() {
        if (paused) {
            return;
        }
        paused = true;
        ResourceManager.stopAllSound();
        if (session != null) {
            BattleScreen.pauseForInterrupt();
            saveMatch();
        }
    }

    static synchronized void resume() {
        paused = false;
        if (session != null) {
            BattleScreen.resumeFromInterrupt();
        } else {
            playMusic();
        }
    }

    final void quit() {
        midlet.showError(0);
    }

    // setCurrent on the canvas already shown (startApp after pauseApp) may send hideNotify after showNotify
    protected void hideNotify() {
        // The canvas pauses only if it is really hidden; a hide that arrives after a show is
        // ignored.
        if (!isShown()) {
            pause();
        }
    }

    protected void showNotify() {
        if (paused) {
            resume();
        }
    }

    public void run() {
        try {
            while (running) {
                long start = System.currentTimeMillis();
                // The error is shown only once the canvas is on screen, so that it is not lost
                // behind another displayable.
                if (pendingError != 0 && isShown()) {
                    midlet.showError(pendingError);
                    return;
                }
                // pause and resume hold the same lock: they never change the match or the menus in mid-update
                synchronized (GameCanvas.class) {
                    if (!paused && pendingError == 0) {
                        ResourceManager.updateFrameTime();
                        int now = ResourceManager.getAnimTime();
                        handleKeys();
                        // the match stands still under a menu or notice: each notice is read before play goes on
                        if (session != null && !GameStateMachine.isActive()) {
                            session.update(now);
                        }
                        GameStateMachine.update(now);
                        repaint();
                    }
                }
                // outside the lock: the paint it waits for runs on the event thread, which pause and resume may hold
                serviceRepaints();
                long wait = FRAME_TIME - (System.currentTimeMillis() - start);
                // The thread always sleeps at least 5 ms, so the event thread gets time to deliver
                // keys and paint even when a frame overruns.
                Thread.sleep(wait > 5 ? wait : 5);
            }
        } catch (Throwable t) {
            // Any failure in a frame ends the loop and shows error 2.
            t.printStackTrace();
            midlet.showError(2);
        }
    }

    protected void paint(Graphics g) {
        painter.setTarget(g, screenWidth, screenHeight);
        if (session != null) {
            BattleScreen.draw(painter);
        }
        if (session == null || GameStateMachine.isActive()) {
            GameStateMachine.render(painter);
        }
    }

    protected void keyPressed(int keyCode) {
        queueKey(keyCode, true);
    }

    protected void keyReleased(int keyCode) {
        queueKey(keyCode, false);
    }

    // keys come on the event thread; the game takes them on its own thread
    private synchronized void queueKey(int keyCode, boolean down) {
        // When the ring is full the key is dropped, not overwritten.
        int next = (keyTail + 1) & 31;
        if (next != keyHead) {
            keyCodes[keyTail] = keyCode;
            keyDown[keyTail] = down;
            keyTail = next;
        }
    }

    private void handleKeys() {
        while (true) {
            int keyCode;
            boolean down;
            synchronized (this) {
                if (keyHead == keyTail) {
                    return;
                }
                keyCode = keyCodes[keyHead];
                down = keyDown[keyHead];
                keyHead = (keyHead + 1) & 31;
            }
            int mapped = ResourceManager.mapKey(keyCode);
            // mapKey packs the key in the high 16 bits and its index in the low 16 bits.
            int key = mapped >>> 16;
            int index = mapped & 0xffff;
            // a key pressed in a menu is not released into the match it resumed (Back would pause it again)
            int bit = 1 << index;
            // A press always reaches the match. A release reaches it only if that key's press did
            // not go to the menus.
            if (session != null && !GameStateMachine.isActive() && (down || (menuKeys & bit) == 0)) {
                if (down) {
                    BattleScreen.handleKeyDown(key, index, false);
                } else {
                    BattleScreen.handleKeyUp(key, index, false);
                }
            } else if (down) {
                menuKeys |= bit;
                if (!GameStateMachine.forwardKey(index)) {
                    // fire selects in the menus
                    GameStateMachine.onKeyPressed(index == 1 ? 14 : index);
                }
            }
            if (!down) {
                // Every release clears the key's menu bit, whoever took the press.
                menuKeys &= ~bit;
            }
        }
    }

    // ---- the match session ----

    static BattleScreen getSession() {
        return session;
    }

    private static void openSession(int home, int away, int seed) {
        session = new BattleScreen(canvas);
        BattleScreen.loadFonts();
        ResourceManager.seedRandom(seed);
        BattleScreen.setTeams(home, away, seed);
    }

    static void startMatch(int home, int away, int side, boolean tips, int quarterTime) {
        // The seed is the clock truncated to an int. It is handed to setTeams and kept with the
        // match, so a resumed match reuses it.
        openSession(home, away, (int) System.currentTimeMillis());
        userSide = side;
        tipsEnabled = tips;
        if (!tips) {
            BattleScreen.markAllHintsShown();
        }
        BattleScreen.quarterLength = quarterTime;
        resumeData = null;
    }

    // continue the match saved for the current play mode
    static void continueMatch() {
        byte[] record = ResourceManager.readRecord(SeasonData.getFileName(playMode), 1);
        try {
            int[] header = SeasonData.readMatchHeader(new DataInputStream(new ByteArrayInputStream(record)));
            // Header fields 3, 4 and 5 hold home, away and seed, in the order openSession takes
            // them.
            openSession(header[3], header[4], header[5]);
            resumeData = record;
        } catch (IOException e) {
            midlet.showError(3);
        }
    }

    final void finishLoading() {
        int now = ResourceManager.getAnimTime();
        if (resumeData != null) {
            try {
                BattleScreen.readState(new DataInputStream(new ByteArrayInputStream(resumeData)), now);
            } catch (IOException e) {
                midlet.showError(3);
            }
            // Cleared after use, so the next load starts a new match unless continueMatch runs
            // again.
            resumeData = null;
        } else {
            BattleScreen.startMatch(userSide, now);
        }
    }

    private static void saveMatch() {
        // a match still loading has nothing to keep (and may be the second one, over a saved state)
        if (BattleScreen.isLoading()) {
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            BattleScreen.writeState(new DataOutputStream(bytes));
            // An empty state is not written, so a saved match is never replaced by nothing.
            if (bytes.size() > 0) {
                ResourceManager.writeRecord(SeasonData.getFileName(playMode), 1, bytes.toByteArray());
            }
        } catch (IOException e) {
        }
    }

    static void drawLoading(ClipPainter g, int step, int total) {
        g.fillRect(null, 0xff000000);
        loadingBar.set(20, screenHeight >> 1, screenWidth - 40, 8);
        g.drawRect(loadingBar, 0xffffffff);
        // The fill grows with step/total; total must not be 0. On a 240-pixel screen the bar is
        // 200 wide, and step 3 of 8 fills 75.
        loadingBar.width = (screenWidth - 40) * step / total;
        g.fillRect(loadingBar, 0xffffffff);
    }

    // the match is torn down
    static void closeSession() {
        session = null;
    }

    static void clearKeys() {
        canvas.keyHead = canvas.keyTail;
    }

    static void clearResumeData() {
        resumeData = null;
    }

    // the user leaves a match: keep it so that it can be continued
    static void keepMatch() {
        saveMatch();
    }

    static void requestRepaint() {
        canvas.repaint();
    }

    static void clearKeysAtPeriodStart() {
        clearKeys();
    }

    static int readClock() {
        return ResourceManager.getAnimTime();
    }

    // ---- strings, fonts, language ----

    static TextBuffer getText(int id) {
        // Ids from 9000 upward name team id − 9000 and build a new buffer each call. Other ids
        // outside the table give null.
        if (id >= TEAM_NAMES) {
            return new TextBuffer(SeasonData.getLabel(id - TEAM_NAMES, 1).toString());
        }
        // A new buffer is built on each call.
        return id >= 0 && id < texts.length ? new TextBuffer(texts[id]) : null;
    }

    /**
     * This fills the caller's buffer in place. An unknown id leaves it empty, and team ids from
     * 9000 give nothing here.
     */
    static TextBuffer loadText(int id, TextBuffer out) {
        out.setLength(0);
        if (id >= 0 && id < texts.length) {
            out.append(texts[id]);
        }
        return out;
    }

    static TextLayer getFont(int index) {
        return fonts[index];
    }

    static int getLanguageCount() {
        // The table's last 346 strings are not counted: a table of 350 strings counts 4 languages.
        return texts.length - LANGUAGE_NAMES;
    }

    static void setLanguage(int index) {
        language = index;
        loadTexts(index);
    }

    private static void loadTexts(int index) {
        DataInputStream in = ResourceManager.openChunk(TEXT_CHUNK + index);
        try {
            // The table is replaced only after every string is read, so a failed load keeps the
            // previous language.
            String[] table = new String[in.readShort()];
            for (int i = 0; i < table.length; i++) {
                table[i] = in.readUTF();
            }
            texts = table;
        } catch (IOException e) {
            pendingError = 4;
        }
    }

    // ---- settings, play mode, progress ----

    static int getSetting(int index) {
        return settings[index];
    }

    // settings are kept at once: the host may end without telling the game
    static void setSetting(int index, int value) {
        settings[index] = value;
        saveSettings();
    }

    static void setInitialized(boolean value) {
        initialized = value;
    }

    // false when nothing is stored yet (the first launch)
    private static boolean loadSettings() {
        byte[] record = ResourceManager.readRecord(SETTINGS_STORE, 1);
        if (record == null) {
            return false;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            for (int i = 0; i < settings.length; i++) {
                settings[i] = in.readInt();
            }
            // The reads must follow the order saveSettings writes in: 12 ints, the language,
            // initialized, then the unlock mask.
            language = in.readInt();
            initialized = in.readBoolean();
            unlockMask = in.readInt();
        } catch (IOException e) {
            return false;
        }
        // A record written before initialized was set still counts as a first run.
        return initialized;
    }

    static void saveSettings() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < settings.length; i++) {
                out.writeInt(settings[i]);
            }
            out.writeInt(language);
            out.writeBoolean(initialized);
            out.writeInt(unlockMask);
            ResourceManager.writeRecord(SETTINGS_STORE, 1, bytes.toByteArray());
        } catch (IOException e) {
        }
    }

    static boolean isUnlocked(int team) {
        // Teams are bits of an int, so only teams 0 to 31 have a bit of their own.
        return (unlockMask & (1 << team)) != 0;
    }

    static void unlockTeam(int team) {
        // This changes memory only; saveProgress stores it.
        unlockMask |= 1 << team;
    }

    static void saveProgress() {
        saveSettings();
    }

    static int getPlayMode() {
        return playMode;
    }

    static void setPlayMode(int mode) {
        playMode = mode;
    }

    // ---- music and vibration ----

    static void playMusic() {
        // Setting 6 gates the music; when it is off nothing is loaded or played.
        if (settings[6] != 0) {
            ResourceManager.setSoundEnabled(true);
            ResourceManager.loadSound(MUSIC_CHUNK, MUSIC_SLOT, 0);
            ResourceManager.playSound(MUSIC_SLOT, -1);
        }
    }

    static void stopMusic() {
        ResourceManager.stopAllSound();
    }

    static boolean isMusicPlaying() {
        return ResourceManager.isPlaying(MUSIC_SLOT);
    }

    static void setSoundActive(boolean active) {
        ResourceManager.setSoundEnabled(active);
    }

    static void vibrate(int duration) {
        display.vibrate(duration);
    }
}
