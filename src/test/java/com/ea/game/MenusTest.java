/*
 * Each test starts at the main menu, steers the game with harness key taps, and after every step
 * waits with waitAt or waitUntil until the game has caught up, since key handling runs on the
 * game's own thread. Screen state is read by reflection through gsm and field. Settings and match
 * state are read by running MenusChecks methods inside the emulator with h.call. Persistence is
 * checked by calling relaunch and then reading the same values again without touching any key.
 */
package com.ea.game;

import static harness.MidletHarness.DOWN;
import static harness.MidletHarness.FIRE;
import static harness.MidletHarness.LEFT;
import static harness.MidletHarness.RIGHT;
import static harness.MidletHarness.SOFT1;
import static harness.MidletHarness.UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import harness.GameTest;
import java.util.Arrays;
import org.junit.Test;

/** The menus around the game (issue 9): sound, game options, language, help, about, the extra page. */
public class MenusTest extends GameTest {
    /**
     * h.call takes the helper class by name, so its static methods run inside the emulator next to
     * the game classes.
     */
    private static final String CHECKS = "com.ea.game.MenusChecks";

    /**
     * The object held in the dialog field (help and about text) keeps its page index in
     * currentPage, and any other viewer (the extra page) keeps it in page; the value is unboxed,
     * so a null field throws.
     */
    private int page(Object viewer) throws Exception { return (Integer) field(viewer, viewer == gsm("dialog") ? "currentPage" : "page"); }

    @Test public void soundOptionStopsAndStartsTheMusicAndIsKept() throws Exception {
        toMainMenu();
        assertFalse(music());
        keys(DOWN, DOWN, DOWN, DOWN, FIRE, FIRE);       // Options, Sound
        waitAt("sound", 7, 9);
        h.tap(RIGHT);
        h.waitUntil("music on", 3000, this::music);
        h.tap(LEFT);
        h.waitUntil("music off", 3000, () -> !music());
        h.tap(RIGHT);
        h.waitUntil("music on again", 3000, this::music);
        // No key is pressed after the relaunch, so the music can only come back on from the stored
        // setting.
        relaunch();
        h.waitUntil("music kept on", 3000, this::music);
    }

    @Test public void gameOptionsAreSavedAndReadByTheMatch() throws Exception {
        toMainMenu();
        keys(DOWN, DOWN, DOWN, DOWN, FIRE, DOWN, FIRE); // Options, Game options
        waitAt("game options", 7, 10);
        // The defaults, in the order gameOptions reads them: difficulty, rules, tips, vibration,
        // labels, shot meter.
        assertEquals("1 1 1 1 0 1", h.call(CHECKS, "gameOptions"));
        // each row once to the right (vibration twice: off, then on with a buzz); the menu wraps at the last value
        keys(RIGHT, DOWN, RIGHT, DOWN, RIGHT, DOWN, RIGHT, RIGHT, DOWN, RIGHT, DOWN, RIGHT);
        // The expected values trace each row: 1 to 2, 1 to 2, 1 wrapping to 0, 1 to 0 and back to
        // 1, 0 to 1, 1 wrapping to 0.
        h.waitUntil("shot meter off", 3000, () -> "2 2 0 1 1 0".equals(h.call(CHECKS, "gameOptions")));
        assertEquals(Arrays.asList(1000), h.vibrations());
        keys(SOFT1, SOFT1);                             // leaving the options saves them
        waitAt("main menu", 7, 0);
        relaunch();
        // This is read straight after the relaunch, so the saved options must already be loaded by
        // the time relaunch returns.
        assertEquals("2 2 0 1 1 0", h.call(CHECKS, "gameOptions"));
        keys(FIRE);                                     // Play now
        waitAt("exhibition setup", 6, 8);
        keys(FIRE);                                     // tips off: no tips question, the match starts
        h.waitUntil("match started", 10000, () -> (Boolean) h.call(CHECKS, "matchStarted"));
        assertEquals("All-Star difficulty 2", 2, h.call(CHECKS, "difficulty"));
    }

    @Test public void languageFromOptionsSwitchesTheTextsAtOnceAndIsKept() throws Exception {
        toMainMenu();
        keys(DOWN, DOWN, DOWN, DOWN, FIRE, DOWN, DOWN, FIRE);   // Options, Language
        waitAt("language list", 15, 44);
        assertEquals("Select", gsm("rightSoftLabel").toString());
        keys(DOWN, FIRE);                               // Français
        // The label changes while the list is still shown, before Back is pressed.
        h.waitUntil("French at once", 3000, () -> "Choisir".equals(gsm("rightSoftLabel").toString()));
        h.tap(SOFT1);
        waitAt("options", 7, 2);
        assertEquals("Son", ((Object[]) field(gsm("mainPanel"), "itemLabels"))[0].toString());
        relaunch();
        // After the relaunch the main menu's first item is French, so the chosen language was
        // stored.
        assertEquals("Match rapide", ((Object[]) field(gsm("mainPanel"), "itemLabels"))[0].toString());
    }

    @Test public void helpTopicsScrollAndBackReturnsWhereHelpWasOpened() throws Exception {
        toMainMenu();
        keys(UP, UP, UP, FIRE);                         // Help
        waitAt("help topics", 8, 3);
        // Topics 301 to 304 are the focus values of the four help topics; each one opens, pages
        // down and up, and Back must refocus that same topic.
        for (int topic = 301; topic <= 304; topic++) {
            if (topic > 301) h.tap(DOWN);
            h.tap(FIRE);
            waitAt("help page", 8, 11);
            h.tap(DOWN);
            h.waitUntil("second page", 3000, () -> page(gsm("dialog")) == 1);
            h.tap(UP);
            h.waitUntil("first page", 3000, () -> page(gsm("dialog")) == 0);
            h.tap(SOFT1);
            waitAt("help topics", 8, 3);
            assertEquals(topic, focused());
        }
        h.tap(SOFT1);
        waitAt("main menu", 2, 0);
        // Back from the topics refocuses item 6, the item Help was opened from.
        assertEquals(6, focused());
        // from the pause menu of a match
        keys(DOWN, DOWN, DOWN, FIRE, FIRE, UP, FIRE);   // Play now, start, tips question: No
        h.waitUntil("match started", 10000, () -> (Boolean) h.call(CHECKS, "matchStarted"));
        h.tap(SOFT1);
        waitAt("pause menu", 3, 5);
        // The loop steers by focus value rather than by a fixed number of taps, and it waits for
        // each move so that taps do not pile up.
        while (focused() != 506) {
            int before = focused();
            h.tap(DOWN);
            h.waitUntil("focus moves", 3000, () -> focused() != before);
        }
        keys(FIRE, FIRE);
        waitAt("help page in the match", 8, 11);
        // One Back returns from the page to the topics, and a second returns from the topics to
        // the pause menu.
        keys(SOFT1, SOFT1);
        waitAt("pause menu", 3, 5);
        assertEquals(506, focused());
    }

    /** Down over items that cannot take the focus, with no wrap-around and none below them: the focus stays put. */
    @Test public void downNeverFocusesAnUnselectableItem() throws Exception {
        toMainMenu();
        // Zero means the down action left the focus on the item above the two items whose bit 3 in
        // their flags word was cleared.
        assertEquals(0, h.call(CHECKS, "downOverUnselectableItems"));
    }

    @Test public void aboutShowsTheVersionScrollsAndReturns() throws Exception {
        toMainMenu();
        keys(UP, UP, FIRE);                             // About
        waitAt("about", 2, 4);
        assertEquals("About", field(gsm("mainPanel"), "titleText").toString());
        assertTrue(field(gsm("dialog"), "text").toString().contains("Version 1.0.0"));   // MIDlet-Version of the JAD
        h.tap(DOWN);
        h.waitUntil("second page", 3000, () -> page(gsm("dialog")) == 1);
        h.tap(SOFT1);
        waitAt("main menu", 2, 0);
        // Back from About refocuses item 7, the About item.
        assertEquals(7, focused());
    }

    @Test public void extraPageTurnsPagesAndBackReturnsToItsItem() throws Exception {
        toMainMenu();
        keys(DOWN, DOWN, DOWN);
        h.waitUntil("Extras focused", 3000, () -> focused() == 4);
        h.tap(FIRE);
        waitAt("extra page", 2, 1);
        Object viewer = gsm("pageView");
        assertTrue((Boolean) field(viewer, "running"));
        keys(RIGHT, RIGHT);
        // Pages are zero-based, so two taps to the right land on index 2.
        h.waitUntil("third page", 3000, () -> page(viewer) == 2);
        h.tap(LEFT);
        h.waitUntil("second page", 3000, () -> page(viewer) == 1);
        h.tap(SOFT1);
        waitAt("main menu", 2, 0);
        assertEquals(4, focused());
    }
}
