import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the platform wrapper that was injected around the game (the outside code that
 * midlet starts and that the game asks for the clock, its resources and a few guards). It only
 * hands on: the start goes straight to the MIDlet, the clock and seeds read the system clock,
 * resources come from the class's own jar, and every guard answers false.
 */
public final class Platform {

    private final MIDlet midlet;

    public Platform(MIDlet m) {
        midlet = m;
    }

    /** Starts the game: hands straight on to the MIDlet's own start. */
    public final void _e() {
        ((midlet) midlet)._b_b();
    }

    /** Hook the wrapper offered around network calls; nothing to do here. */
    public static void _n() {
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    public static long seedBase() {
        return System.currentTimeMillis();
    }

    public static long nextSeedSalt() {
        return System.currentTimeMillis();
    }

    public static long getDeviceId() {
        return System.currentTimeMillis();
    }

    public static InputStream openResource(Class c, String path) {
        return c.getResourceAsStream(path);
    }

    public static boolean isLocked() {
        return false;
    }

    public static boolean isBusy() {
        return false;
    }

    public static boolean isHeadless() {
        return false;
    }

    public static boolean isSuspended() {
        return false;
    }

    public static boolean isAiDisabled() {
        return false;
    }

    public static boolean isInputLocked() {
        return false;
    }
}
