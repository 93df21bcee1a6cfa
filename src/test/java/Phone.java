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

    /** Starts the suite; Headless arguments given here go before the MIDlet class, e.g. "--appclasspath", dir. */
    public static Phone start(String... args) throws Exception {
        String[] all = new String[args.length + 3];
        all[0] = "--rms";
        all[1] = "file";
        System.arraycopy(args, 0, all, 2, args.length);
        all[all.length - 1] = "midlet";
        Phone p = new Phone();
        Headless.main(all);
        p.loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        return p;
    }

    /** Starts the suite (with start's arguments) and waits until the main menu is up (intro over, start-up thread done). */
    public static Phone startToMenu(String... args) throws Exception {
        Phone p = start(args);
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
                && get("GameConfig", "menu") != null;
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

    /** Type of the main menu's item under the cursor, -1 if none. */
    public int selectedType() throws Exception {
        Object menu = get("GameConfig", "menu");
        int s = getInt(menu, "selected");
        return s < 0 ? -1 : getInt(((Object[]) get(menu, "items"))[s], "type");
    }

    /**
     * Walks the menu tree by keys to each item type of the path, then presses FIRE. Levels alternate: the main
     * menu is a column (DOWN to the next item, RIGHT into its children), its children a row (RIGHT, DOWN), and so on.
     */
    public void choose(int... path) throws Exception {
        for (int i = 0; i < path.length; i++) {
            if (i > 0) {
                key(i % 2 == 1 ? RIGHT : DOWN);
            }
            for (int n = 0; selectedType() != path[i]; n++) {
                if (n > 30) {
                    throw new AssertionError("no menu item of type " + path[i]);
                }
                key(i % 2 == 0 ? DOWN : RIGHT);
            }
        }
        key(FIRE);
    }

    /** A value reached from a class through fields and array (or Vector) indexes, e.g. "Device.player.cellX", "GameMenu.x.items.1". */
    public Object path(String path) throws Exception {
        String[] f = path.split("\\.");
        Object o = f[0];
        for (int i = 1; i < f.length && o != null; i++) {
            o = !f[i].matches("\\d+") ? get(o, f[i]) : o instanceof java.util.Vector ? ((java.util.Vector<?>) o).elementAt(Integer.parseInt(f[i]))
                    : java.lang.reflect.Array.get(o, Integer.parseInt(f[i]));
        }
        return o;
    }

    /** LEFT along a row of settings (UP and DOWN would change them) back to its parent. */
    public void back(int parentType) throws Exception {
        for (int n = 0; selectedType() != parentType; n++) {
            if (n > 30) {
                throw new AssertionError("no way back to " + parentType);
            }
            key(LEFT);
        }
    }

    /**
     * Moves the cursor by keys to the item at the end of a path of item types, without choosing it: siblings
     * of a column are walked with DOWN, of a row with RIGHT; RIGHT (from a column) or DOWN (from a row) enters
     * the children.
     */
    public void walk(int... path) throws Exception {
        for (int i = 0; i < path.length; i++) {
            boolean row = i % 2 == 1;
            if (i > 0) {
                key(row ? RIGHT : DOWN);
            }
            for (int n = 0; selectedType() != path[i]; n++) {
                if (n > 30) {
                    throw new AssertionError("no menu item of type " + path[i]);
                }
                key(row ? RIGHT : DOWN);
            }
        }
    }

    /** Holds a key down until the check holds (or ms pass), then lets it go. */
    public void holdUntil(int code, long ms, Check check) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        try {
            long end = System.currentTimeMillis() + ms;
            while (!check.ok() && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
        } finally {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        }
    }

    /**
     * Walks the local player (Device.player) in the level with the arrow keys: down/up to row y, then
     * left/right to column x (a free path that way is the caller's business). A key is let go once the walk
     * heads into the last cell, so the player stops on it.
     */
    public void goTo(int x, int y) throws Exception {
        String[] axis = {"Y", "X"};
        int[] to = {y, x};
        for (int a = 0; a < 2; a++) {
            final String ax = axis[a];
            final int t = to[a];
            final Object pl = get("Device", "player");
            int from = getInt(pl, "cell" + ax);
            if (from != t) {
                holdUntil(t > from ? (a == 0 ? DOWN : RIGHT) : (a == 0 ? UP : LEFT), 15000,
                        () -> getInt(pl, "cell" + ax) == t || getInt(pl, "moveTarget" + ax) == t && getInt(pl, "phase") == 2);
                waitFor("the player on " + ax + "=" + t, 5000, () -> getInt(pl, "cell" + ax) == t && getInt(pl, "phase") == 0);
            }
        }
    }
}
