package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game as the phone runs it: MicroEmulator's headless emulator starts game.CMIDlet through
 * its MIDlet class loader (the game's classes live there, so they are reached by reflection), the
 * game's own thread paints every 80 ms, and keys go in through MainCanvas.keyPressed/keyReleased.
 */
public final class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

    private static ClassLoader loader;

    private Phone() {
    }

    /** Starts the MIDlet once per test JVM and waits until its canvas runs. */
    public static synchronized void start() {
        // Only one emulator runs per JVM; later calls return at once.
        if (loader != null) {
            return;
        }
        // A daemon thread, so the JVM can exit after the tests while the emulator still runs. The
        // 240×320 size matches the image screen() copies.
        Thread t = new Thread(() -> Headless.main(new String[] {"--resizableDevice", "240", "320", "game.CMIDlet"}));
        t.setDaemon(true);
        t.start();
        // Ready only when the current MIDlet is game.CMIDlet and its static canvas is set. The
        // dotted name lets getIn use it as it stands.
        waitFor("the MIDlet's canvas", 20000, () -> {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            return m != null && m.getClass().getName().equals("game.CMIDlet")
                    && getIn(m.getClass().getClassLoader(), "game.CMIDlet", "canvas") != null;
        });
        // The game's classes are loaded through this loader, so every later lookup goes through
        // it.
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    /** Starts the game and goes from the logo through the sound prompt (music off) to the main menu. */
    public static void toMainMenu() {
        start();
        waitState(22, 10000);
        key(SOFT2);
        waitState(2, 3000);
    }

    public static Object get(String cls, String field) {
        return getIn(loader, cls, field);
    }

    public static int getInt(String cls, String field) {
        return ((Number) get(cls, field)).intValue();
    }

    public static void set(String cls, String field, Object value) {
        try {
            // Static fields only. Unlike getIn, the class name always gets the "unnamed." prefix.
            Field f = field(Class.forName("unnamed." + cls, true, loader), field);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The value of a field of a game object (an array element is not a field: index it yourself). */
    public static Object member(Object obj, String field) {
        try {
            // Also finds fields declared in superclasses.
            return field(obj.getClass(), field).get(obj);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls a static method of a game class; the argument types are taken from the values. */
    public static Object call(String cls, String method, Object... args) {
        try {
            return invoke(Class.forName("unnamed." + cls, true, loader), null, method, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls a method of a game object. */
    public static Object callOn(Object obj, String method, Object... args) {
        try {
            return invoke(obj.getClass(), obj, method, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs a change to the game between two of its frames: on the event thread, which paints and so runs the game. */
    public static void onGame(Runnable change) {
        Throwable[] failure = {null};
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        // The change runs on the event thread. Anything it throws is caught there and rethrown
        // below on the test thread.
        javax.microedition.lcdui.Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> {
            try {
                change.run();
            } catch (Throwable t) {
                failure[0] = t;
            }
            // Counted down even after a failure, so the wait never runs out because of an
            // exception.
            done.countDown();
        });
        // If this times out, the change may still run later, on some frame after the test has
        // moved on.
        waitFor("the game's event thread", 10000, () -> done.getCount() == 0);
        if (failure[0] != null) {
            throw new IllegalStateException(failure[0]);
        }
    }

    public static Object hero() {
        return get("MainCanvas", "hero");
    }

    /** The active actors, read shell by shell (listIndex >= 0): the game thread relinks its lists while a test walks them. */
    public static java.util.List<Object> live() {
        java.util.List<Object> r = new java.util.ArrayList<>();
        for (Object a : (Object[]) get("MainCanvas", "actors")) {
            // A non-null shell with a negative listIndex is not active.
            if (a != null && ((Number) member(a, "listIndex")).intValue() >= 0) {
                r.add(a);
            }
        }
        return r;
    }

    public static int state() {
        return getInt("MainCanvas", "state");
    }

    /** Presses a key for about two frames, as a thumb does, and releases it. */
    public static void key(int code) {
        canvasCall("keyPressed", code);
        // 200 ms is about two and a half 80 ms frames, long enough for the game to see the key
        // down.
        sleep(200);
        canvasCall("keyReleased", code);
        sleep(100);
    }

    public static void hold(int code, int millis) {
        canvasCall("keyPressed", code);
        sleep(millis);
        canvasCall("keyReleased", code);
        sleep(100);
    }

    public static void touch(int x, int y) {
        canvasCall("pointerPressed", x, y);
        sleep(200);
        canvasCall("pointerReleased", x, y);
        sleep(100);
    }

    public static void canvasCall(String method, Object... args) {
        callOn(get("MainCanvas", "instance"), method, args);
    }

    /** Waits for the state, then two frames more for the frame that entered it to finish. */
    public static void waitState(int state, long timeout) {
        // The "now" in the message is read once, before the wait starts.
        waitFor("state " + state + " (now " + state() + ")", timeout, () -> state() == state);
        frames(2);
    }

    public static void waitFor(String what, long timeout, Check check) {
        long end = System.currentTimeMillis() + timeout;
        // A check that already holds returns without sleeping. Otherwise it polls every 20 ms
        // until the deadline passes.
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    public static void frames(int n) {
        // This is time passed, not frames counted, so on a slow machine fewer frames may run.
        sleep(80L * n);
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag; the sleep simply ends early.
            Thread.currentThread().interrupt();
        }
    }

    /** What the phone's screen shows now (MicroEmulator's display image). */
    public static java.awt.image.BufferedImage screen() {
        org.microemu.device.j2se.J2SEMutableImage img = (org.microemu.device.j2se.J2SEMutableImage)
                org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        // A fresh RGB copy, so later painting by the game does not change the saved image.
        java.awt.image.BufferedImage copy = new java.awt.image.BufferedImage(240, 320,
                java.awt.image.BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(img.getImage(), 0, 0, null);
        return copy;
    }

    /** Saves the screen under <buildDir>/screens/NAME.png, for looking at a run. */
    public static void saveScreen(String name) {
        try {
            // The screens directory sits next to the output location of the test classes.
            java.io.File dir = new java.io.File(new java.io.File(Phone.class.getProtectionDomain()
                    .getCodeSource().getLocation().toURI()).getParentFile(), "screens");
            dir.mkdirs();
            javax.imageio.ImageIO.write(screen(), "png", new java.io.File(dir, name + ".png"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public interface Check {
        boolean ok();
    }

    private static Object getIn(ClassLoader cl, String cls, String name) {
        try {
            // A name without a dot gets the "unnamed." prefix; a full name such as game.CMIDlet is
            // used as it is.
            Class<?> c = Class.forName(cls.indexOf('.') < 0 ? "unnamed." + cls : cls, true, cl);
            return field(c, name).get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        // The first class up the chain that declares the name wins, so a subclass field hides a
        // superclass one.
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(c.getName() + "." + name);
    }

    private static Object invoke(Class<?> c, Object target, String name, Object[] args)
            throws ReflectiveOperationException {
        // getDeclaredMethods has no set order, so if several overloads fit the arguments, any one
        // of them may be called.
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            for (Method m : k.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length && fits(m, args)) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(c.getName() + "." + name);
    }

    private static boolean fits(Method m, Object[] args) {
        Class<?>[] types = m.getParameterTypes();
        for (int i = 0; i < types.length; i++) {
            Class<?> t = types[i];
            Object a = args[i];
            if (t.isPrimitive()) {
                // A primitive parameter needs exactly its boxed type, so an Integer never fits a
                // short. char, float and double parameters never fit, and null fits only reference
                // parameters.
                if (a == null || !(t == int.class && a instanceof Integer || t == short.class && a instanceof Short
                        || t == byte.class && a instanceof Byte || t == boolean.class && a instanceof Boolean
                        || t == long.class && a instanceof Long)) {
                    return false;
                }
            } else if (a != null && !t.isInstance(a)) {
                return false;
            }
        }
        return true;
    }
}
