package harness;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.After;

/** Base of the tests: one MicroEmulator per test; FooTest's checks run as static methods of FooChecks inside it. */
public abstract class GameTest {
    protected MidletHarness h;

    /** Starts the empty host MIDlet over the given directories (first wins for resources) and target/classes. */
    protected void startHost(File... dirs) throws Exception {
        h = MidletHarness.start("harness.HostMIDlet", Collections.singletonMap("MIDlet-Name", "Host"), classPath(dirs));
    }

    /** The given directories, then target/classes. */
    private static File[] classPath(File... dirs) {
        // The given directories keep their order; target/classes goes last, so they win for
        // resources.
        File[] path = Arrays.copyOf(dirs, dirs.length + 1);
        path[dirs.length] = new File("target/classes");
        return path;
    }

    /** Starts the game's MIDlet over the given directories (first wins for resources) and target/classes (classes
     *  and data), with the JAD's properties. */
    protected void startGame(File... dirs) throws Exception {
        Map<String, String> jad = new LinkedHashMap<>();
        jad.put("MIDlet-Name", "NBA");
        jad.put("MIDlet-Vendor", "EA");
        jad.put("MIDlet-Version", "1.0.0");
        jad.put("MIDlet-1", "NBA,,com.ea.game.NBAMIDlet");
        h = MidletHarness.start("com.ea.game.NBAMIDlet", jad, classPath(dirs));
    }

    /** Runs the named check of this test's companion class (FooTest -> FooChecks) inside the emulator. */
    protected void check(String method) throws Exception {
        // Only a trailing "Test" is replaced: com.ea.game.TextWrapperTest becomes
        // com.ea.game.TextWrapperChecks.
        h.call(getClass().getName().replaceAll("Test$", "Checks"), method);
    }

    /** A (private) field of an object of the game, as the emulator's class loader holds it. */
    protected static Object field(Object o, String name) throws Exception {
        // Walks up the superclass chain, since the field may be declared in a parent class.
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // Once Object has been searched, the field does not exist, and the lookup fails.
                if (c.getSuperclass() == null) throw e;
            }
        }
    }

    /** A static field of GameStateMachine, which holds the menus' state. */
    protected Object gsm(String name) throws Exception {
        return h.getStatic("com.ea.game.GameStateMachine", name);
    }

    /** In the given menu state and subState (-1: any), with no popup open. */
    protected boolean at(int state, int subState) throws Exception {
        return (Integer) gsm("currentState") == state && !(Boolean) gsm("inPopup")
                && (subState == -1 || (Integer) gsm("subState") == subState);
    }

    /** Waits for the screen, then for the frame under way to end (the game switches screens in mid-frame). */
    protected void waitAt(String what, int state, int subState) throws Exception {
        h.waitUntil(what, 3000, () -> at(state, subState));
        settle();
    }

    protected void settle() throws Exception {
        // totalTime is read once and then polled until it differs, which means a new frame has
        // run.
        int frame = (Integer) h.getStatic("com.ea.game.ResourceManager", "totalTime");
        h.waitUntil("next frame", 3000, () -> (Integer) h.getStatic("com.ea.game.ResourceManager", "totalTime") != frame);
    }

    /** Popup id is open. */
    protected boolean popup(int id) throws Exception {
        return (Boolean) gsm("inPopup") && (Integer) gsm("lastPopupId") == id;
    }

    /** Id of the focused item of the menu on screen. */
    protected int focused() throws Exception {
        Object menu = gsm("mainPanel");
        // itemData holds 7 ints per item, with the id at offset 1. For example, focusIndex 2 reads
        // itemData[15].
        return ((int[]) field(menu, "itemData"))[(Integer) field(menu, "focusIndex") * 7 + 1];
    }

    /** Down until the item with this id is focused, then Select. */
    protected void choose(int id) throws Exception {
        while (focused() != id) {
            int before = focused();
            h.tap(MidletHarness.DOWN);
            // Each DOWN must move the focus within the timeout, or the wait fails.
            h.waitUntil("focus moves", 3000, () -> focused() != before);
            settle();
        }
        h.tap(MidletHarness.FIRE);
    }

    protected void keys(int... codes) throws Exception {
        for (int code : codes) h.tap(code);
    }

    protected boolean music() throws Exception {
        return (Boolean) h.call("com.ea.game.GameChecks", "music");
    }

    /** First launch: the first language, the sound question answered No, the splash, then the main menu. */
    protected void toMainMenu() throws Exception {
        startGame();
        waitAt("language list", 15, 44);
        h.tap(MidletHarness.FIRE);
        h.waitUntil("sound question", 3000, () -> popup(0));
        h.tap(MidletHarness.FIRE);
        h.waitUntil("main menu", 9000, () -> at(2, 0));
    }

    /** A later launch over the same record stores: splash, then the main menu. */
    protected void relaunch() throws Exception {
        h = h.restart();
        h.waitUntil("main menu", 9000, () -> at(2, 0));
    }

    @After public void close() throws Exception {
        // h is null when startHost/startGame threw before assigning it.
        if (h != null) h.close();
    }
}
