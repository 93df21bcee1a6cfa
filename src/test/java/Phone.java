import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the suite in MicroEmulator's Headless host (its own class loader each time, so a
 * second start is a restart of the program) and drives it with key presses. The program's state is read
 * by reflection through the class loader the host gave the MIDlet. Record stores live in files under
 * user.home (pom.xml points it at target/home), so they outlast a restart.
 */
public class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private ClassLoader loader;

    /** Deletes every record store: the next start is a first run. */
    public static void wipe() {
        delete(new File(System.getProperty("user.home"), ".microemulator"));
    }

    private static void delete(File f) {
        File[] kids = f.listFiles();
        if (kids != null) {
            for (File k : kids) {
                delete(k);
            }
        }
        f.delete();
    }

    public static Phone start() throws Exception {
        Phone p = new Phone();
        Headless.main(new String[] {"--rms", "file", "midlet"});
        p.loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        return p;
    }

    /** Starts the suite and waits until the main menu is up (intro over, start-up thread done). */
    public static Phone startToMenu() throws Exception {
        Phone p = start();
        long end = System.currentTimeMillis() + 60000;
        while (!p.inMenu()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the menu did not come up");
            }
            p.key(SOFT_LEFT);
        }
        return p;
    }

    public boolean inMenu() throws Exception {
        return ((Integer) get("GameConfig", "frameCount")).intValue() == 1 && !((Boolean) get("GameConfig", "cheatsEnabled")).booleanValue()
                && get("GameConfig", "textFont") != null;
    }

    public void key(int code) throws InterruptedException {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        Thread.sleep(60);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        Thread.sleep(140);
    }

    public void keys(int... codes) throws InterruptedException {
        for (int c : codes) {
            key(c);
        }
    }

    public Class<?> type(String name) throws ClassNotFoundException {
        return loader.loadClass(name);
    }

    /** A static field of a class, or a field of an object given instead of a class name. */
    public Object get(Object owner, String field) throws Exception {
        Class<?> c = owner instanceof String ? type((String) owner) : owner.getClass();
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(field);
                f.setAccessible(true);
                return f.get(owner instanceof String ? null : owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(field);
    }

    public int getInt(Object owner, String field) throws Exception {
        return ((Number) get(owner, field)).intValue();
    }

    public void set(Object owner, String field, Object value) throws Exception {
        Class<?> c = owner instanceof String ? type((String) owner) : owner.getClass();
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(owner instanceof String ? null : owner, value);
    }

    /** Calls a method by name and argument count on a class (static) or an object. */
    public Object call(Object owner, String method, Object... args) throws Exception {
        Class<?> c = owner instanceof String ? type((String) owner) : owner.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(owner instanceof String ? null : owner, args);
                }
            }
        }
        throw new NoSuchMethodException(method);
    }

    public interface Check {
        boolean ok() throws Exception;
    }

    public void waitFor(String what, long millis, Check check) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** Ends the program as the host does when the phone closes it. */
    public void stop() throws Exception {
        MIDletBridge.getMIDletAccess().destroyApp(true);
        MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext());
    }
}
