import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs the real MIDlet in MicroEmulator, in-process and windowless, on a 208x208 screen with the
 * application properties of target/jad/app.jad and a record store held in memory. Game classes
 * live in the MIDlet's own class loader: reach them only through gameClass()/staticField(), never
 * by naming them in a test.
 */
public class MidletHarness {
    public static final String MIDLET = "GloftENTR", CANVAS = "GameCanvas", JAD = "target/jad/app.jad";
    /**
     * Navigation and soft keys use negative codes. Digits, '#' and '*' are passed as their
     * character codes, e.g. '5' as 53.
     */
    public static final int SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    /** The phone's record store: it outlives restart(). */
    public final RecordStoreManager recordStore = new MemoryRecordStoreManager();
    /** The JAD whose application properties the MIDlet reads; a test may point it at another file. */
    public String jad = JAD;
    private final String midletClass;
    private MIDlet midlet;
    private Thread pump;

    public MidletHarness() {
        this(MIDLET);
    }

    public MidletHarness(String midletClass) {
        this.midletClass = midletClass;
    }

    /** Starts a fresh copy of the MIDlet (new class loader, so fresh statics). */
    public MidletHarness start() throws Exception {
        // The JAD exists only after the Maven build, so a bare run stops here first.
        if (!new File(jad).isFile()) throw new IllegalStateException(jad + " missing: run through mvn");
        boot(recordStore, "--propertiesjad", jad, midletClass).initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        // A null or differently named current MIDlet means the launch failed.
        if (midlet == null || !midlet.getClass().getName().equals(midletClass)) throw new IllegalStateException("MIDlet did not start");
        pump = new Thread(this::paintFrames);
        // Daemon, so this thread never keeps the JVM running.
        pump.setDaemon(true);
        pump.start();
        return this;
    }

    /** Sets up MicroEmulator's windowless 208x208 device, as its Headless launcher does, without a MIDlet yet. */
    public static Common boot(RecordStoreManager recordStore, String... args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        // Only the emulator set up by Headless's constructor is used, read from its private field;
        // its launcher entry point is never called.
        Field emulator = Headless.class.getDeclaredField("emulator");
        emulator.setAccessible(true);
        Common common = (Common) emulator.get(new Headless());
        common.setRecordStoreManager(recordStore);
        // The size arguments come first, then the caller's. The size matches the 208x208 image
        // painted in paintFrames.
        List<String> params = new ArrayList<>(Arrays.asList("--resizableDevice", "208", "208"));
        params.addAll(Arrays.asList(args));
        common.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        return common;
    }

    /**
     * The windowless display never paints, so this paints the shown canvas on the event thread
     * every 80 ms, as the phone's screen does.
     */
    private void paintFrames() {
        // The loop ends once destroy() or restart() replaces the MIDlet this thread started with.
        final MIDlet m = midlet;
        // One off-screen image is reused for every frame; nothing is shown.
        final Graphics g = Image.createImage(208, 208).getGraphics();
        try {
            while (midlet == m) {
                final Object canvas = staticField(midletClass, "canvas");
                if (canvas != null) {
                    // On the event thread, paints never overlap the key handlers queued there too.
                    Display.getDisplay(m).callSerially(() -> {
                        try {
                            canvas.getClass().getMethod("paint", Graphics.class).invoke(canvas, g);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                }
                // 80 ms gives 12.5 frames a second.
                Thread.sleep(80);
            }
        } catch (Exception e) {
            // the MIDlet has gone
        }
    }

    /** Ends the MIDlet as the phone does (destroyApp(true)), unless it has ended itself; its record store stays. */
    public void destroy() throws Exception {
        // A null context means the MIDlet has already ended itself, so destroyApp is not called
        // again.
        if (midlet != null && MIDletBridge.getMIDletContext(midlet) != null) MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        // This also stops the paint thread.
        midlet = null;
    }

    public MidletHarness restart() throws Exception {
        destroy();
        return start();
    }

    public MIDlet midlet() {
        return midlet;
    }

    /**
     * Presses and releases a key through MicroEmulator's event thread, as the phone window does,
     * then gives the game up to a second to take the action (it ignores keys while one is pending).
     */
    public void pressKey(int keyCode) throws Exception {
        keyDown(keyCode);
        keyUp(keyCode);
        long end = System.currentTimeMillis() + 1000;
        while (staticInt("pendingAction") != -1 && System.currentTimeMillis() < end) Thread.sleep(10);
    }

    /** keyPressed alone (the key is held until keyUp), on the event thread; returns once the canvas has handled it. */
    public void keyDown(int keyCode) throws Exception {
        onCanvas("keyPressed", keyCode);
    }

    public void keyUp(int keyCode) throws Exception {
        onCanvas("keyReleased", keyCode);
    }

    /** Calls a key method of the shown canvas on the event thread, as the phone does, and waits for it. */
    private void onCanvas(String method, int keyCode) throws Exception {
        final Object canvas = staticField(midletClass, "canvas");
        // callSerially puts the key in order with paints, and sync() makes it handled before this
        // returns.
        Display.getDisplay(midlet).callSerially(() -> {
            try {
                canvas.getClass().getMethod(method, int.class).invoke(canvas, keyCode);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        sync();
    }

    /** Returns once the event thread has handled every event queued before this call. */
    public void sync() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(done::countDown);
        // A stuck event thread fails the test after 10 s instead of hanging it.
        if (!done.await(10, TimeUnit.SECONDS)) throw new AssertionError("event thread stuck");
    }

    public Class<?> gameClass(String name) throws ClassNotFoundException {
        // Looked up in the MIDlet's own loader and initialised, so the statics are this copy's.
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    private Field field(String cls, String name) throws Exception {
        Field f = gameClass(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    public Object staticField(String cls, String name) throws Exception {
        return field(cls, name).get(null);
    }

    /** A static field of GameCanvas. */
    public Object staticField(String name) throws Exception {
        return staticField(CANVAS, name);
    }

    /** A static int/short/byte field of GameCanvas. */
    public int staticInt(String name) throws Exception {
        // Number covers int, short and byte fields alike.
        return ((Number) staticField(name)).intValue();
    }

    public void setStatic(String cls, String name, Object value) throws Exception {
        field(cls, name).set(null, value);
    }

    /** From a start on the record store: the logo, title and sound prompt (sound on), the intro picture, then the profile screen (6). */
    public void toProfile() throws Exception {
        start();
        waitForScreen(4);
        pressKey(DOWN);
        pressKey(SELECT);
        waitForScreen(29);
        pressKey('5');
        waitForScreen(6);
    }

    /** On a fresh record store: a profile named "a" on the letter grid, a gender, confirmed; the game then sends it to the placement round (23). */
    public void newProfile() throws Exception {
        toProfile();
        pressKey('5');
        // '5' has typed "a". Four DOWNs reach the grid's confirm key, the next '5' picks a gender,
        // and soft left confirms.
        for (int row = 0; row < 4; row++) pressKey(DOWN);
        pressKey('5');
        pressKey('5');
        pressKey(SOFT_LEFT);
        waitForScreen(23);
    }

    /** A new profile, the MIDlet started again: the slot is resumed and confirmed, which leads to the main menu (8). */
    public void toMainMenu() throws Exception {
        newProfile();
        // A new profile leads to the placement round, not the menu; only a second start resumes
        // the slot and reaches 8.
        destroy();
        toProfile();
        pressKey(SOFT_LEFT);
        waitForScreen(8);
    }

    /** From the main menu: training, the group and the game's entry on the list (9), giving the difficulty screen (11). */
    public void toDifficulty(int group, int entry) throws Exception {
        toMainMenu();
        while (staticInt("cursor") != 1) pressKey(DOWN);
        pressKey('5');
        waitForScreen(9);
        for (int i = 0; i < group; i++) pressKey(DOWN);
        pressKey('5');
        for (int i = 0; i < entry; i++) pressKey(RIGHT);
        pressKey('5');
        waitForScreen(11);
    }

    /** Waits until the game shows the screen, then until it takes keys again. */
    public void waitForScreen(int screen) throws Exception {
        waitUntil("screen " + screen, 20000, () -> staticInt("nextScreen") == screen);
        // A short pause before polling keyBlock, so a block the new screen sets on entry is seen.
        Thread.sleep(200);
        waitUntil("keys unblocked", 5000, () -> staticInt("keyBlock") <= 0);
    }

    public void waitUntil(String what, long timeoutMillis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.call()) {
            // The message names the screen actually shown.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what + " on screen " + staticInt("nextScreen"));
            Thread.sleep(20);
        }
    }
}
