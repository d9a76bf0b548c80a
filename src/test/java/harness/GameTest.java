package harness;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import org.junit.After;

/** Base of the tests: one MicroEmulator per test; FooTest's checks run as static methods of FooChecks inside it. */
public abstract class GameTest {
    protected MidletHarness h;

    /** Starts the empty host MIDlet over the given directories (first wins for resources) and target/classes. */
    protected void startHost(File... dirs) throws Exception {
        File[] path = Arrays.copyOf(dirs, dirs.length + 1);
        path[dirs.length] = new File("target/classes");
        h = MidletHarness.start("harness.HostMIDlet", Collections.singletonMap("MIDlet-Name", "Host"), path);
    }

    /** Runs the named check of this test's companion class (FooTest -> FooChecks) inside the emulator. */
    protected void check(String method) throws Exception {
        h.call(getClass().getName().replaceAll("Test$", "Checks"), method);
    }

    @After public void close() throws Exception {
        if (h != null) h.close();
    }
}
