package harness;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.log.Logger;

/** Runs one MIDlet in a headless MicroEmulator (same wiring as org.microemu.app.Headless). One instance per test. */
public final class MidletHarness implements AutoCloseable {
    // Default-device key codes (org.microemu.device.impl.ButtonDetaultDeviceKeyCodes)
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7, CLEAR = -8;

    /** One emulator context per JVM: MicroEmulator keeps the Device in a static (DeviceFactory), bound to this context. */
    private static final Ctx CTX = new Ctx();
    /** Throwables logged by MicroEmulator (printStackTrace in game code, exceptions in MIDlet threads, start errors). */
    private static final List<Throwable> ERRORS = Collections.synchronizedList(new ArrayList<Throwable>());
    /** Uncaught exceptions: one in keyPressed/paint-callback kills the MIDP event thread for good. */
    private static final List<Throwable> UNCAUGHT = Collections.synchronizedList(new ArrayList<Throwable>());
    /** Durations of the Display.vibrate calls since the start (recorded by the Device below). */
    private static final List<Integer> VIBRATIONS = Collections.synchronizedList(new ArrayList<Integer>());
    static {
        // Collects every logged throwable, so tests can see errors the game only prints.
        Logger.addAppender(e -> { if (e.getThrowable() != null) ERRORS.add(e.getThrowable()); });
        // Exceptions are also printed, so they show in the test output.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { UNCAUGHT.add(e); ERRORS.add(e); e.printStackTrace(); });
    }

    private final MIDlet midlet;
    // what restart() needs: the record stores and the start arguments
    private final RecordStoreManager rms;
    private final Map<String, String> jad;
    private final File[] appClassPath;

    private MidletHarness(MIDlet midlet, RecordStoreManager rms, Map<String, String> jad, File[] appClassPath) {
        this.midlet = midlet;
        this.rms = rms;
        this.jad = jad;
        this.appClassPath = appClassPath;
    }

    /** Starts midletClass loaded by a fresh MIDletClassLoader over appClassPath (dirs/jars); jad = JAD properties. */
    public static MidletHarness start(String midletClass, Map<String, String> jad, File... appClassPath) throws Exception {
        return start(null, midletClass, jad, appClassPath);
    }

    /** A later launch: closes this MIDlet and starts it again in a fresh class loader, keeping its record stores. */
    public MidletHarness restart() throws Exception {
        close();
        return start(rms, midlet.getClass().getName(), jad, appClassPath);
    }

    private static MidletHarness start(RecordStoreManager rms, String midletClass, Map<String, String> jad, File... appClassPath) throws Exception {
        // These lists are static and shared by every test in the JVM; clearing them here keeps one
        // test's errors out of the next.
        ERRORS.clear();
        UNCAUGHT.clear();
        VIBRATIONS.clear();
        CTX.display = new NoUiDisplayComponent();               // fresh screen buffer per test
        File jadFile = File.createTempFile("harness", ".jad");
        jadFile.deleteOnExit();
        StringBuilder sb = new StringBuilder();
        // One "key: value" line per property, written in insertion order.
        for (Map.Entry<String, String> e : jad.entrySet()) sb.append(e.getKey()).append(": ").append(e.getValue()).append('\n');
        java.nio.file.Files.write(jadFile.toPath(), sb.toString().getBytes("UTF-8"));
        List<String> params = new ArrayList<>();
        params.add("--rms"); params.add("memory");               // fresh in-memory record stores (new manager per Common)
        for (File f : appClassPath) { params.add("--appclasspath"); params.add(f.getAbsolutePath()); }
        params.add("--propertiesjad"); params.add(jadFile.getAbsolutePath());
        params.add(midletClass);
        Common common = new Common(CTX);
        // On restart the old manager replaces the fresh in-memory store, so saved records carry
        // over.
        if (rms != null) common.setRecordStoreManager(rms);      // initParams then keeps it (no fresh --rms store)
        common.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), Device.class);
        common.initMIDlet(true);                                 // creates MIDletClassLoader, runs startApp() on this thread
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        // A failed start can leave no MIDlet, or another MIDlet, current; the name is compared to
        // catch both.
        if (m == null || !m.getClass().getName().equals(midletClass))
            throw new AssertionError("MIDlet did not start: " + m + " errors=" + ERRORS);
        // Keeps the manager Common ended up using, so restart() can hand it on.
        return new MidletHarness(m, common.getRecordStoreManager(), jad, appClassPath);
    }

    public MIDlet midlet() { return midlet; }
    public ClassLoader loader() { return midlet.getClass().getClassLoader(); }   // the MIDletClassLoader
    public List<Throwable> errors() { return new ArrayList<>(ERRORS); }
    public List<Integer> vibrations() { return new ArrayList<>(VIBRATIONS); }
    public Displayable current() { return display().getCurrent(); }
    /** True once the MIDlet called notifyDestroyed() (or close() ran); MicroEmulator then shows its Launcher. */
    public boolean isDestroyed() { return access() == null || access().getDisplayAccess() == null; }
    private MIDletAccess access() {
        MIDletContext c = MIDletBridge.getMIDletContext(midlet);
        return c == null ? null : c.getMIDletAccess();
    }
    private DisplayAccess displayAccess() {
        if (isDestroyed()) throw new IllegalStateException("MIDlet destroyed");
        return access().getDisplayAccess();
    }
    private Display display() { return displayAccess().getDisplay(); }

    /** Device key events; they go through the MIDlet's event queue exactly as J2SEInputMethod sends them. */
    public void press(int keyCode) { displayAccess().keyPressed(keyCode); }
    public void release(int keyCode) { displayAccess().keyReleased(keyCode); }
    /** What the AMS does when the MIDlet is interrupted / brought back (MicroEmulator: window iconified / restored). */
    public void pauseApp() { access().pauseApp(); }
    public void startApp() throws Exception { access().startApp(); }
    /** A soft button showing cmd pressed in MicroEmulator's window (SwingDeviceComponent): the current screen's listener gets cmd. */
    public void command(Command cmd) { displayAccess().commandAction(cmd, current()); }
    /** press + release, then wait until the event thread has handled both. */
    public void tap(int keyCode) throws Exception { press(keyCode); release(keyCode); sync(); }

    /** Runs c on the MIDP event thread (serialized with keyPressed/paint/callSerially) and returns its result. */
    public <T> T onEventThread(Callable<T> c) throws Exception {
        // box[0] holds the result and box[1] the throwable, both set on the event thread.
        Object[] box = new Object[2];
        CountDownLatch done = new CountDownLatch(1);
        display().callSerially(() -> {
            try { box[0] = c.call(); } catch (Throwable t) { box[1] = t; } finally { done.countDown(); }
        });
        long end = System.currentTimeMillis() + 10000;
        // Polls instead of waiting once, because a dead or destroyed event thread would never
        // count the latch down.
        while (!done.await(20, TimeUnit.MILLISECONDS)) {
            if (!UNCAUGHT.isEmpty()) throw new AssertionError("event thread died", UNCAUGHT.get(0));
            if (isDestroyed()) throw new IllegalStateException("MIDlet destroyed");
            // The 10 s limit here is fixed, not tripled like waitUntil's.
            if (System.currentTimeMillis() > end) throw new AssertionError("event thread stuck; errors=" + ERRORS);
        }
        // Rethrown with its own type, so assertion errors inside checks reach JUnit unchanged.
        if (box[1] instanceof Exception) throw (Exception) box[1];
        if (box[1] instanceof Error) throw (Error) box[1];
        @SuppressWarnings("unchecked") T t = (T) box[0];
        return t;
    }

    /** Waits until all queued events (keys, repaints) have been processed. */
    public void sync() throws Exception {
        // When the keys just handled destroyed the MIDlet, the queue is gone and there is nothing
        // left to wait for.
        try { onEventThread(() -> null); } catch (IllegalStateException destroyed) { /* queue was dropped */ }
    }

    /** Calls the static no-argument method of a class in the game's package (from test-classes) on the event thread. */
    public Object call(String className, String method) throws Exception {
        // Loaded through the MIDlet's class loader, so the checks see the same game classes and
        // statics as the running MIDlet.
        java.lang.reflect.Method m = Class.forName(className, true, loader()).getDeclaredMethod(method);
        m.setAccessible(true);
        // a method handle: Method.invoke, from its 16th call, defines an accessor class the MIDlet's loader cannot link
        java.lang.invoke.MethodHandle mh = java.lang.invoke.MethodHandles.lookup().unreflect(m);
        return onEventThread(() -> {
            try {
                // Called with no arguments: the method must be static and take no parameters.
                return mh.invoke();
            } catch (Error | Exception e) {
                throw e;
            } catch (Throwable t) {
                // Wraps other throwables, which the Callable cannot rethrow as they are.
                throw new AssertionError(t);
            }
        });
    }

    /** Reads a (possibly package-private) static field of a game class as loaded in the MIDlet class loader. */
    public Object getStatic(String className, String field) throws Exception {
        Field f = Class.forName(className, true, loader()).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    public void setStatic(String className, String field, int value) throws Exception {
        Field f = Class.forName(className, true, loader()).getDeclaredField(field);
        f.setAccessible(true);
        f.setInt(null, value);
    }

    /** Polls cond (from the test thread) every 20 ms; on timeout saves a screenshot and fails. Timeouts are given for
     *  this machine; a slower one (CI) gets three times as long. */
    public void waitUntil(String what, long timeoutMs, Callable<Boolean> cond) throws Exception {
        // The timeout is always tripled: 3000 ms waits up to 9 s.
        long end = System.currentTimeMillis() + 3 * timeoutMs;
        while (!Boolean.TRUE.equals(cond.call())) {
            if (System.currentTimeMillis() > end) {
                // nanoTime keeps screenshots from several timeouts apart.
                File png = savePng(new File("target/harness-timeout-" + System.nanoTime() + ".png"));
                throw new AssertionError("timeout waiting for " + what + " (screen: " + png + ") errors=" + ERRORS);
            }
            Thread.sleep(20);
        }
    }

    /** Copy of the 176x220 screen, taken on the event thread after the queued repaints (paints once if nothing was painted yet). */
    public BufferedImage screenshot() throws Exception {
        // Asks for a paint first, since there is no display image before the first paint.
        if (CTX.display.getDisplayImage() == null) displayAccess().repaint();
        return onEventThread(() -> {
            BufferedImage src = (BufferedImage) ((J2SEMutableImage) CTX.display.getDisplayImage()).getImage();
            // Copied on the event thread, so later paints do not change the returned image.
            BufferedImage copy = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
            copy.getGraphics().drawImage(src, 0, 0, null);
            return copy;
        });
    }

    public File savePng(File f) throws Exception {
        f.getAbsoluteFile().getParentFile().mkdirs();
        ImageIO.write(screenshot(), "png", f);
        return f;
    }

    /** destroyApp(true) + display cleanup; interrupts leftover MIDlet threads. Never calls System.exit. */
    @Override public void close() throws Exception {
        MIDletAccess ma = access();
        // access() is null when the MIDlet is already destroyed; then only the bridge and threads
        // are cleaned up.
        if (ma != null) ma.destroyApp(true);   // -> midlet.destroyApp, Display.clean(), MIDletThread.contextDestroyed
        MIDletBridge.clear();
        // Waits at most 1 s for each leftover MIDlet thread, so close cannot hang on one.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().startsWith("MIDletThread-")) { t.interrupt(); t.join(1000); }
    }

    /** MicroEmulator's default device (no vibrator), recording what Display.vibrate asks for. */
    public static final class Device extends J2SEDevice {
        /**
         * Reports success, so the game acts as if the device had vibrated.
         */
        @Override public boolean vibrate(int duration) { VIBRATIONS.add(duration); return true; }
    }

    private static final class Ctx implements EmulatorContext {
        /**
         * Replaced on every start from the test thread and read by emulator threads, hence
         * volatile.
         */
        volatile NoUiDisplayComponent display = new NoUiDisplayComponent();
        private final InputMethod inputMethod = new J2SEInputMethod();
        private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
        private final FontManager fontManager = new J2SEFontManager();
        public DisplayComponent getDisplayComponent() { return display; }
        public InputMethod getDeviceInputMethod() { return inputMethod; }
        public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
        public FontManager getDeviceFontManager() { return fontManager; }
        /**
         * Resources come from the current MIDlet's class, so they are resolved through its class
         * path.
         */
        public InputStream getResourceAsStream(String name) { return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name); }
        /**
         * Every platform request is refused.
         */
        public boolean platformRequest(String url) { return false; }
    }
}
