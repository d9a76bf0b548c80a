package com.ea.game;

import static harness.MidletHarness.DOWN;
import static harness.MidletHarness.FIRE;
import static harness.MidletHarness.SOFT1;
import static harness.MidletHarness.UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import harness.ChunkArchive;
import harness.GameTest;
import java.io.File;
import javax.microedition.lcdui.Alert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The start of the game (issue 4): first and later launch to the main menu, exit, pause/resume, a failing loop. */
public class LaunchTest extends GameTest {
    private static final String GC = "com.ea.game.GameCanvas";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * This reads GameCanvas.settings inside the running MIDlet.
     */
    private int setting(int index) throws Exception { return ((int[]) h.getStatic(GC, "settings"))[index]; }
    /**
     * totalTime only moves while the game loop runs, so the tests use it as the loop's clock.
     */
    private int clock() throws Exception { return (Integer) h.getStatic("com.ea.game.ResourceManager", "totalTime"); }

    /** First launch up to the sound question: the language list (Back does nothing there), the second language chosen. */
    private void chooseSecondLanguage() throws Exception {
        h.waitUntil("language list", 5000, () -> at(15, 44));
        // Back is pressed on purpose; the assert below checks that the list stays.
        h.tap(SOFT1);
        h.tap(DOWN);
        // Waiting for the focus keeps the FIRE tap from landing on the first language.
        h.waitUntil("second language focused", 3000, () -> (Integer) field(gsm("mainPanel"), "focusIndex") == 1);
        assertTrue("no Back on the first language list", at(15, 44));
        h.tap(FIRE);
        h.waitUntil("sound question", 3000, () -> popup(0));
        assertEquals(1, h.getStatic(GC, "language"));
    }

    @Test public void firstLaunchAsksLanguageAndSoundThenSplashToMainMenu() throws Exception {
        startGame();
        chooseSecondLanguage();
        h.tap(UP);          // the highlight starts on No
        h.tap(FIRE);        // Yes
        h.waitUntil("splash", 3000, () -> at(1, -1));
        h.waitUntil("legal text", 6000, () -> gsm("dialog") != null);
        assertTrue(field(gsm("dialog"), "text").toString().contains("Version 1.0.0"));   // MIDlet-Version of the JAD
        h.waitUntil("main menu", 6000, () -> at(2, 0));
        assertEquals("Match rapide", h.call("com.ea.game.LaunchChecks", "firstItem"));
        assertTrue("menu music with sound on", music());
    }

    @Test public void laterLaunchRemembersLanguageAndSoundAndGoesToSplash() throws Exception {
        startGame();
        chooseSecondLanguage();
        h.tap(FIRE);        // No
        h.waitUntil("splash", 3000, () -> at(1, -1));
        // The restarted MIDlet keeps the saved language and sound setting; h now refers to the new
        // run.
        h = h.restart();
        assertTrue("splash, no language list", at(1, -1));
        assertEquals(1, h.getStatic(GC, "language"));
        assertEquals(0, setting(6));
        // Longer than the first launch's waits, since the splash and the legal text come before
        // the menu.
        h.waitUntil("main menu", 9000, () -> at(2, 0));
        assertEquals("Match rapide", h.call("com.ea.game.LaunchChecks", "firstItem"));
        assertFalse("no music with sound off", music());
    }

    @Test public void exitAsksAndOnlyYesEndsTheMidlet() throws Exception {
        toMainMenu();
        h.tap(SOFT1);       // Back on the main menu
        h.waitUntil("exit question", 3000, () -> popup(1));
        h.tap(FIRE);        // No (highlighted first)
        h.waitUntil("main menu after No", 3000, () -> at(2, 0));
        // Each step waits for the focus to move so that no tap is lost. It stops at item 8, or
        // after 8 steps.
        for (int i = 0; i < 8 && focused() != 8; i++) {
            int before = focused();
            h.tap(DOWN);
            h.waitUntil("focus moves", 3000, () -> focused() != before);
        }
        h.tap(FIRE);        // item 8, Exit
        h.waitUntil("exit question from Exit", 3000, () -> popup(1));
        h.tap(SOFT1);       // Back in the popup
        h.waitUntil("main menu after Back", 3000, () -> at(2, 0));
        // Back in the popup, like No, must leave the MIDlet running.
        assertFalse(h.isDestroyed());
        h.tap(SOFT1);
        h.waitUntil("exit question", 3000, () -> popup(1));
        h.tap(UP);
        h.tap(FIRE);        // Yes
        h.waitUntil("MIDlet destroyed", 3000, () -> h.isDestroyed());
    }

    @Test public void pauseFreezesLoopAndMusicAndResumeRestartsThem() throws Exception {
        startGame();
        h.waitUntil("language list", 5000, () -> at(15, 44));
        // Sound is switched on directly, so the sound question never has to be answered.
        h.call("com.ea.game.LaunchChecks", "soundOn");
        int start = clock();
        h.waitUntil("clock runs", 3000, () -> clock() > start);
        assertTrue(music());
        h.pauseApp();
        assertFalse("music stopped", music());
        Thread.sleep(200);  // a frame under way when paused may still finish
        int frozen = clock();
        Thread.sleep(300);
        // An exact match: any tick while paused fails the test.
        assertEquals("clock frozen while paused", frozen, clock());
        h.startApp();
        // Asks for more than 600 ms of running after resume, not just one late frame.
        h.waitUntil("clock runs again", 3000, () -> clock() > frozen + 600);
        assertTrue("music again", music());
    }

    @Test public void failureInLoopShowsErrorAlertAndDismissingEndsTheMidlet() throws Exception {
        startGame();
        h.waitUntil("language list", 5000, () -> at(15, 44));
        h.call("com.ea.game.LaunchChecks", "breakLoop");
        // Any key will do; the loop's next mapKey meets the null canvas.
        h.tap(DOWN);
        h.waitUntil("error alert", 3000, () -> h.current() instanceof Alert);
        assertEquals("Error (2)", ((Alert) h.current()).getTitle());
        h.command(Alert.DISMISS_COMMAND);
        h.waitUntil("MIDlet destroyed", 3000, () -> h.isDestroyed());
    }

    /** A strings archive that can't be read (its table claims more strings than it holds): the error found while
     *  the canvas is built shows once startApp has set the canvas, the game does not run on, OK ends the MIDlet. */
    @Test public void unreadableArchiveAtStartShowsErrorAlertAndDismissingEndsTheMidlet() throws Exception {
        File dir = tmp.getRoot();
        // Chunk 13 is written with only these two bytes into the directory the game reads from.
        ChunkArchive.write(dir, 13, new byte[] {0x7f, (byte) 0xff});
        startGame(dir);
        h.waitUntil("error alert", 3000, () -> h.current() instanceof Alert);
        assertEquals("Error (4)", ((Alert) h.current()).getTitle());
        int frozen = clock();
        Thread.sleep(300);
        // An exact match: the loop must not have run even one frame behind the alert.
        assertEquals("no game loop behind the alert", frozen, clock());
        h.command(Alert.DISMISS_COMMAND);
        h.waitUntil("MIDlet destroyed", 3000, () -> h.isDestroyed());
    }
}
