/*
 * Identifies the handset maker as a lowercase name. It checks the platform property first, then
 * probes for vendor-specific classes and Motorola soft-key names, and finally falls back to the
 * raw platform string. detectModel returns the platform string or the device.model property. Both
 * methods are static and read only system properties, class availability and the shared canvas;
 * neither touches the instance fields.
 */
package unnamed;

public final class PlatformDetector {
    public int offsetX;
    public int offsetY;
    public MapObject scene;
    public Projectile[] actors;
    public int[] hitPoints;
    public int[] maxHitPoints;

    /**
     * Earlier checks win, so a Nokia or SonyEricsson platform string is reported before any class
     * probe runs. A missing property throws inside the first try, which then falls through to the
     * probes.
     */
    public static String detectVendor() {
        String vendor = null;
        String p;
        try {
            p = System.getProperty("microedition.platform");
            if (p.indexOf("Nokia") != -1) return "nokia";
            if (p.indexOf("SonyEricsson") != -1) return "sonyericsson";
        } catch (Exception ex) {}
        try {
            Class.forName("com.samsung.util.Vibration");
            return "samsung";
        } catch (Exception ex) {}
        try {
            Class.forName("com.motorola.multimedia.Vibrator");
            return "motorola";
        } catch (Exception ex) {}
        try {
            Class.forName("com.motorola.graphics.j3d.Effect3D");
            return "motorola";
        } catch (Exception ex) {}
        try {
            Class.forName("com.motorola.multimedia.Lighting");
            return "motorola";
        } catch (Exception ex) {}
        try {
            Class.forName("com.motorola.multimedia.FunLight");
            return "motorola";
        } catch (Exception ex) {}
        if (GameState.gameCanvas != null) {
            // Each alternative key code is tried only if the previous lookup threw.
            try {
                p = GameState.gameCanvas.getKeyName(-21).toUpperCase();
                if (p.indexOf("SOFT") >= 0) return "motorola";
            } catch (Exception ex) {
                try {
                    p = GameState.gameCanvas.getKeyName(21).toUpperCase();
                    if (p.indexOf("SOFT") >= 0) return "motorola";
                } catch (Exception ex2) {
                    try {
                        p = GameState.gameCanvas.getKeyName(-20).toUpperCase();
                        if (p.indexOf("SOFT") >= 0) return "motorola";
                    } catch (Exception ex3) {}
                }
            }
        }
        try {
            Class.forName("com.siemens.mp.io.File");
            return "siemens";
        } catch (Exception ex) {}
        try {
            Class.forName("mmpp.media.MediaPlayer");
            return "lg";
        } catch (Exception ex) {}
        try {
            Class.forName("mmpp.phone.Phone");
            return "lg";
        } catch (Exception ex) {}
        try {
            Class.forName("mmpp.lang.MathFP");
            return "lg";
        } catch (Exception ex) {}
        try {
            Class.forName("mmpp.media.BackLight");
            return "lg";
        } catch (Exception ex) {}
        // The last resort is the platform string itself, or null when it is absent or equal to
        // "j2me".
        p = System.getProperty("microedition.platform");
        if (p != null) {
            if (p.equals("j2me")) p = null;
            if (p != null) vendor = p;
        }
        return vendor;
    }

    /**
     * Prefers the platform string, ignoring "j2me". Only when that is absent does it return
     * device.model, which may itself be null.
     */
    public static String detectModel() {
        String model = null;
        String p = System.getProperty("microedition.platform");
        if (p != null) {
            if (p.equals("j2me")) p = null;
            if (p != null) model = p;
        }
        p = System.getProperty("device.model");
        if (model == null) return p;
        else return model;
    }
}
