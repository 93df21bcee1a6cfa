/*
 * Runs the game's menus on a MIDP canvas: the main menu tree, the 3x3 paged slot grid, the upgrade
 * screen, Bluetooth host and join, an update check, and a registration flow fetched over HTTP or
 * read from storage. startMusic starts a thread that calls update and repaints every 40 ms. Key
 * callbacks change the selection, and render draws whatever screenMode and subMode pick. Every
 * screen builder shares items, lastIndex, selected and the camera fields: it fills items, sets
 * lastIndex, lays the items out, then selects one. While GameConfig.soundEnabled is true, render
 * shows only the loading screen and update returns at once.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.bluetooth.LocalDevice;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameMenu implements Listener, Runnable {
    /**
     * Set by startConnect: true when registration was started from the upgrade screen (item type
     * 39), false when started from the main-menu key item. It decides whether rebuildMenu and the
     * dialogs return to screenMode 42 or 0, and picks subMode 6/7 instead of 2/3.
     */
    private boolean registered;
    /**
     * On the upgrade screen of a local game, commitProgress adds this to GameConfig.levelScores[0]
     * and saves it as "wcount0". startShopOrUpdate zeroes it unless it is resuming.
     */
    public int coinsEarned = 0;
    /**
     * Id of the background now held in backImage. Starting at -1 means the first loadBackground
     * call always loads an image.
     */
    private static int backId = -1;
    /**
     * Seven (dx, dy) offsets from the corner of the statusBtn1 icon, indexed by the channel count
     * clamped to 0..6. They place the small animated marker; a count of 7 draws no marker.
     */
    private static final int[][] iconOffsets = {{24, 4}, {28, 14}, {24, 24}, {14, 28}, {4, 24}, {0, 14}, {4, 4}};
    /**
     * Stays true until the stored key matches the code derived from GameConfig.sessionId. While it
     * is true, buildMenu adds the key-entry item (type 14) and records its index in keyItemIndex.
     */
    private boolean keyInvalid = true;
    /**
     * Current page of the grid screen (screenMode 34). Only items page*9+1 to page*9+9 are drawn,
     * so the 19 grid items fill three pages: 9, 9 and 1.
     */
    private int page;
    private int pageCount = 3;
    /**
     * Position of the highlight behind the selected grid slot, in the same coordinates as the slot
     * items. update moves it halfway toward the selected slot each tick.
     */
    private int scrollX;
    private int scrollY;
    /**
     * Index of the scanned device the user picked. It is kept until onResult reads it and resets
     * it to -1.
     */
    public int pendingItem = -1;
    /**
     * Ticks left until a held direction fires again. A press sets it to 8 and each repeat sets it
     * to 4; clearRepeat zeroes it together with repeatKey.
     */
    private int repeatTimer = 0;
    private int repeatKey = -1;
    /**
     * Frame counter shared by the animated status icons: 0..4 for the server marker, 0..11 for the
     * wait and error animations.
     */
    private int animTick = -1;
    /**
     * Item index of the country entry picked last, so the country list reopens with that entry
     * selected. 0 means none.
     */
    private int listSelection;
    /**
     * Index of the key-entry item in the main menu, or -1 when buildMenu did not add it. The error
     * screen and the back action of the key flow return to it.
     */
    private int keyItemIndex = 0;
    /**
     * Amount shown as a floating +reward on the upgrade screen. It is cleared once rewardTimer
     * passes 40 ticks.
     */
    private int lastReward;
    private int rewardTimer;
    /**
     * Index of the type 15 item under the info branch, recorded by buildMenu because optional
     * entries shift it.
     */
    public int shopIndex;
    /**
     * Set from the chosen country entry, or when the language reads right to left. It is passed to
     * the registration text items.
     */
    public boolean useRichText = false;
    /**
     * Dialog polled by update in screenModes 52 and 55. Status 0 keeps waiting, 1 returns with
     * result 12, and 2 (mode 52 only) moves the registration flow on.
     */
    public Dialog dialog = null;
    /**
     * Request for the update check (mode 13) or the registration text (mode 14). update polls
     * done; while it is not done, run sleeps 100 ms on each pass.
     */
    private HttpRequest httpRequest = null;
    /**
     * Set once the registration text has been written to the record store. Later startConnect
     * calls then parse the stored copy instead of sending a new request.
     */
    private boolean registrationSaved = false;
    public static Sprite iconSheet;       // 34x34 menu icons
    public static Sprite iconSheetDim;    // 34x34 dimmed variant
    public static Sprite signSprites;     // 18x18 signs
    public static Sprite stateIcons;
    public static Sprite loadingGameSprite;
    private static Sprite loadingWaitSprite;
    private static Sprite loadingErrorSprite;
    private static Sprite statusSprite;
    private static Sprite statusBtn1;
    private static Sprite statusBtn2;
    private static Sprite bigIcons;       // 74x74 icons
    public static Sprite phoneSprite;
    public static Sprite charArrows;
    private static Sprite smallArrows;
    private static Sprite pageDots;       // page indicators
    public static Sprite weaponIcons;
    public static Sprite weaponIconsGray;
    public static Image fragsWin;
    private static Image transparentTile;
    private static Image lineImage;
    public static Image backImage;
    public static Image infImage;
    public static Image menuIcons;
    public static Image menuArrows;
    public static Sprite skillChevron;
    /**
     * Size of one cell of the 3x3 fragsWin frame image. The grid window is tiled from these cells.
     */
    public static int frameW;
    public static int frameH;
    /**
     * Set by every between-rounds screen builder. It stops onShown from restarting the menu music
     * and lets the soft keys commit progress.
     */
    private boolean inGame;
    /**
     * Condition of the loop in run. stopLoop clears it, and the loop ends at its next check, not
     * at once.
     */
    boolean threadRunning;
    /**
     * Set while a picked device is being contacted. Direction and fire keys are ignored until
     * onResult or another activation clears it.
     */
    private boolean awaitingSelect;
    public static boolean btUnavailable;
    /**
     * One sixth of the screen width and height. select keeps the edges of the main menu tree at
     * least this far inside the screen.
     */
    private int marginX;
    private int marginY;
    /**
     * Cell size of menu_icons.png. iconOffX/iconOffY center a 34x34 icon in that cell, and
     * sprOffX/sprOffY center a weapon sprite.
     */
    public int iconCellW;
    public int iconCellH;
    public int iconOffX;
    public int iconOffY;
    public int sprOffX;
    public int sprOffY;
    /**
     * Highest index in use in items. Index 0 is always the root, and every per-item loop runs from
     * 1 to lastIndex.
     */
    private int lastIndex;
    /**
     * Menu entries of the current screen. Each Piece stores its parent's index, so the array
     * itself encodes the tree; init sizes it to 50.
     */
    public Piece[] items;
    /**
     * Camera offset added to item positions when drawing. update eases it toward
     * targetCamX/targetCamY, and select computes those targets.
     */
    private int camX;
    private int camY;
    private int targetCamX;
    public int targetCamY;
    /**
     * Right and bottom edge of the reachable items in layout coordinates. On the grid screen they
     * instead count frame cells (8 by 8).
     */
    private int contentW;
    private int contentH;
    /**
     * Selected item index. -1 means the tree is neither drawn nor ticked.
     */
    public int selected = -1;
    /**
     * When true, the background is drawn centered and parallax is ignored. The first navigation or
     * activation clears it.
     */
    private boolean centerBg;
    /**
     * Background parallax offset in tenths of a pixel. Each pixel of camera movement adds 5, and
     * render divides by 10, so the back image moves at half the camera's speed.
     */
    private int bgOffX;
    private int bgOffY;
    private Thread loopThread;
    public int arrowCellW;
    public int arrowCellH;
    /**
     * Which screen is active. It picks the branch taken in render, update, the key handlers and
     * activateItem; the screen builders and item actions set it.
     */
    public int screenMode;
    private boolean showLeftPanel;
    private Piece leftPanel;
    private boolean showRightPanel;
    private Piece rightPanel;
    /**
     * Item to select when returning to the main menu or when a screen is built.
     */
    private int returnIndex;
    /**
     * Scanner created when joining (screenMode 5). Its visible and alpha state pick the status
     * icon.
     */
    private GameScreen screen;
    /**
     * Server channel created when hosting (screenMode 4). Its counter and count drive the progress
     * icon.
     */
    public Channel channel;
    /**
     * Last code passed to onResult. -1 means none; most key and item actions reset it. Any other
     * value makes render draw the error icon.
     */
    private int resultCode;
    public String[] mapNames;
    public PlayerStats playerStats;
    /**
     * Top y of the about text. Without scrollMode it moves up one pixel per tick.
     */
    private int textScroll;
    private boolean scrollMode = false;
    private int scrollSpeed = 0;
    private boolean scrollDown = false;
    private boolean scrollUp = false;
    /**
     * Height of the about text as last returned by drawText.
     */
    private int textHeight;
    private String aboutText;
    /**
     * Set once manual scrolling has brought the about text within its limits. After that, limits
     * are applied at once instead of eased.
     */
    private boolean scrollClamped;
    /**
     * First item index of the 13 slot items on the upgrade screen. firstStatItem is the index of
     * the first of the 11 skill items.
     */
    public static int firstSlotItem;
    public static int firstStatItem;
    /**
     * Read by other classes through the static accessors at the end of this class.
     */
    private boolean resultPending;
    private int pendingMode;
    private int pendingDiff;
    /**
     * Mode passed to launch: GameConfig.subMode, -1, -2 or -3.
     */
    public int launchMode;
    /**
     * Flags stored by startLocalFlow and startNetFlow, read through isKeepProgress and
     * isClearSession.
     */
    private boolean keepProgress;
    private boolean clearSession;
    private int shopType;
    /**
     * Source of the registration text being parsed: 0 the server reply, 1 the record store, 2 the
     * bundled file. Only source 0 lets the [GameInfo] section change needUpdate.
     */
    private int regStep;
    /**
     * Lines from the [Countries] section. After filtering, it holds only entries with at least ten
     * ';' fields.
     */
    private Vector regEntries;
    /**
     * Page of the registration flow that rebuildMenu builds (1 to 7). It is 0 on the upgrade
     * screen and -1 in the main menu.
     */
    public int subMode;
    /**
     * The chosen country entry split on ';'. Fields 0 to 9 feed the list names, texts, dialog
     * arguments and getMelonCount.
     */
    private String[] infoFields;
    /**
     * 14 consonants times 5 vowels give the 70 syllables that encodeNumber uses as its base-70
     * digits.
     */
    private static String[] consonants = {"b", "d", "f", "g", "h", "k", "l", "m", "n", "p", "s", "t", "v", "z"};
    private static String[] vowels = {"a", "e", "i", "o", "u"};
    private static boolean unusedFlag = false;
    /**
     * Text collected by logMessage. The '#' key drops its first 20 characters.
     */
    private static String logText = "";

    /**
     * Loads the menu sprites and images, builds a gray and a tinted copy in memory, and derives
     * cell sizes from image widths. The two copies have their own catch blocks; any other failure
     * skips every load after it and leaves those fields unset.
     */
    private void loadImages() {
        try {
            loadingGameSprite = GameConfig.loadSprite("menu/loading_game.png", 34, 34);
            loadingWaitSprite = GameConfig.loadSprite("menu/loading_wait.png", 34, 34);
            loadingErrorSprite = GameConfig.loadSprite("menu/loading_error.png", 34, 34);
            pageDots = GameConfig.loadSprite("menu/pages.png", 10, 10);
            signSprites = GameConfig.loadSprite("menu/signs.png", 18, 18);
            skillChevron = GameConfig.loadSprite("menu/skills_shevron.png", 11, 10);
            transparentTile = Image.createImage("/menu/transparent.png");
            charArrows = GameConfig.loadSprite("char_arrows.png", 20, 20);
            smallArrows = GameConfig.loadSprite("menu/small_arrows.png", 5, 5);
            lineImage = Image.createImage("/menu/line.png");
            fragsWin = Image.createImage("/menu/fragswin.png");
            try {
                Image image = Image.createImage("/menu/weapons.png");
                weaponIcons = new Sprite(image, 44, 44);
                int width = image.getWidth();
                int height = image.getHeight();
                int[] pixels = new int[width * height];
                // Reads the whole sheet as packed ARGB ints, one per pixel, row by row.
                image.getRGB(pixels, 0, width, 0, 0, width, height);
                // grayscale copy of the weapon icons
                for (int p = 0; p < width * height; p++) {
                    int argb = pixels[p];
                    // For alpha 128 and above, the arithmetic shift gives a negative value (0xFF
                    // becomes -1). The check below adds 256 to bring it back into 0..255.
                    int alpha = (~0xffffff & argb) >> 24;
                    int avg;
                    // Luminance is the plain RGB average squared and divided by 255, which darkens
                    // midtones: an average of 128 becomes 64, while 255 stays 255.
                    int lum = (avg = (((0xff0000 & argb) >> 16) + ((0xff00 & argb) >> 8) + (0xff & argb)) / 3) * avg / 255;
                    int lumA = lum;
                    int lumB = lum;
                    int lumC = lum;
                    int lumD = lum;
                    if (alpha < 0) {
                        alpha += 256;
                    }
                    // All three color bytes get the same value, so the copy is gray and keeps the
                    // source alpha.
                    pixels[p] = lumB + (lumC << 8) + (lumD << 16) + (alpha << 24);
                }
                // With processAlpha set to true, createRGBImage keeps per-pixel transparency.
                Image image1 = Image.createRGBImage(pixels, width, height, true);
                weaponIconsGray = new Sprite(image1, 44, 44);
            } catch (Exception e) {
            }
            statusSprite = GameConfig.loadSprite("menu/status.png", 22, 22);
            statusBtn1 = GameConfig.loadSprite("menu/status_bt1.png", 34, 34);
            statusBtn2 = GameConfig.loadSprite("menu/status_bt2.png", 6, 6);
            bigIcons = GameConfig.loadSprite("menu/big_icons.png", 74, 74);
            phoneSprite = GameConfig.loadSprite("menu/phone.png", 22, 30);
            try {
                Image image = Image.createImage("/menu/icons.png");
                iconSheet = new Sprite(image, 34, 34);
                int width = image.getWidth();
                int height = image.getHeight();
                int[] pixels = new int[width * height];
                image.getRGB(pixels, 0, width, 0, 0, width, height);
                // tinted, semi-transparent copy of the icons
                for (int p = 0; p < width * height; p++) {
                    int argb = pixels[p];
                    int alpha = (~0xffffff & argb) >> 24;
                    int avg;
                    int lum = (avg = (((0xff0000 & argb) >> 16) + ((0xff00 & argb) >> 8) + (0xff & argb)) / 3) * avg / 255;
                    int lumA = lum;
                    int lumB = lum;
                    int lumC = lum;
                    int lumHigh;
                    // The middle byte (green in ARGB) starts from 6/5 of the luminance, capped at
                    // 255, before the 2/3 scale. For lum 200 that gives green 160 and 133 in the
                    // other two bytes: a green tint.
                    if ((lumHigh = lumA * 6 / 5) > 255) {
                        lumHigh = 255;
                    }
                    int blueTint = (lumC << 1) / 3;
                    int greenTint = (lumHigh << 1) / 3;
                    int redTint = (lumB << 1) / 3;
                    if (alpha < 0) {
                        alpha += 256;
                    }
                    // Alpha is cut to 70%, so a fully opaque 255 becomes 178.
                    pixels[p] = redTint + (greenTint << 8) + (blueTint << 16) + (alpha * 7 / 10 << 24);
                }
                Image image1 = Image.createRGBImage(pixels, width, height, true);
                iconSheetDim = new Sprite(image1, 34, 34);
            } catch (Exception e) {
            }
            menuIcons = Image.createImage("/menu/menu_icons.png");
            infImage = Image.createImage("/menu/inf.png");
            menuArrows = Image.createImage("/menu/menu_arrows.png");
            // fragsWin is a 3x3 frame, so one cell is a third of each side.
            frameW = fragsWin.getWidth() / 3;
            frameH = fragsWin.getHeight() / 3;
            // menu_icons.png holds ten cells side by side.
            iconCellW = menuIcons.getWidth() / 10;
            iconCellH = menuIcons.getHeight();
            // Centers a 34x34 icon in a cell: a 40-pixel cell gives an offset of 3.
            iconOffX = (iconCellW - 34) / 2;
            iconOffY = (iconCellH - 34) / 2;
            // weaponIcons stays null when its block failed, so the sprite offsets are computed
            // only when it exists.
            if (weaponIcons != null) {
                sprOffX = (iconCellW - weaponIcons.frameWidth) / 2;
                sprOffY = (iconCellH - weaponIcons.frameHeight) / 2;
            }
            // menu_arrows.png holds four arrow cells side by side.
            arrowCellW = menuArrows.getWidth() / 4;
            arrowCellH = menuArrows.getHeight();
        } catch (Exception e) {
        }
    }

    /**
     * Reads device info, restores saved state, loads fonts and images, checks the registration key
     * and builds the first screen. It must run before startMusic, since it creates the items array
     * and sets the margins that layout and select rely on.
     */
    public final void init() {
        marginX = GameConfig.displayWidth / 6;
        marginY = GameConfig.displayHeight / 6;
        GameMenu self = this;
        DataInputStream stream = null;
        try {
            Class type = self.getClass();
            String path = "/info.txt";
            Class resourceClass = type;
            Object before = null;
            Object after = null;
            // available() sizes the buffer to the whole resource, and a single read fills it. The
            // content is one ';'-separated line.
            byte[] data = new byte[(stream = new DataInputStream(Platform.openResource(resourceClass, path))).available()];
            stream.read(data);
            String[] fields = HttpRequest.split(new String(data, "UTF-8"), ";".charAt(0));
            new String(data, "UTF-8");
            // Fields 0, 3, 4 and 5 are used: device code, platform name, start time in
            // milliseconds, and a flag that sets GameConfig.loaded when it reads "N". A missing
            // file or field jumps to the catch and keeps the defaults.
            GameConfig.deviceInfo = fields[0];
            GameConfig.platformName = fields[3];
            GameConfig.startTime = Long.parseLong(fields[4]);
            GameConfig.loaded = fields[5].equals("N");
        } catch (Exception e) {
            new StringBuffer().append("load info err ").append(e).toString();
        }
        long lastTime;
        // The update clock starts at the later of the last successful update check and the start
        // time read from the resource.
        if (GameConfig.lastUpdate > GameConfig.startTime) {
            lastTime = GameConfig.lastUpdate;
        } else {
            lastTime = GameConfig.startTime;
        }
        Object before = null;
        long stamp = 0L;
        Object after = null;
        // ask for an update after 30 days
        if (Platform.now() - lastTime > 2592000000L) {
            GameConfig.needUpdate = true;
        }
        try {
            stream.close();
        } catch (Exception e) {
        }
        // The language and the autosave are read before any menu is built: the language chooser
        // depends on the first, and buildMenu's optional item 3 depends on GameConfig.mode from
        // the second.
        LangStrings.loadLanguage();
        loadAutosave();
        GameConfig.initFonts();
        GameConfig.running = false;
        // The about text shown in screenMode 15. fontSet.suffix and alphabetHigh are inserted into
        // it as font markers.
        aboutText = new StringBuffer().append("Pipyakas\n").append(GameConfig.fontSet.suffix).append("version ").append(GameConfig.version)
                .append("\n\n").append(GameConfig.fontSet.alphabetHigh)
                .append("feedback@studio.example\nstudio.example\n\n(c) 2009\nExample Studio Ltd.").toString();
        loadImages();
        // Hands this menu to TextEntryMenu, which later edits labels in modes 33, 53 and 55.
        TextEntryMenu.setup(this);
        resultCode = -1;
        loadMapList();
        // Makes buildMenu open with item 1 selected.
        returnIndex = 1;
        SaveStore storage = new SaveStore("settings", true);
        try {
            // A read failure or a null value both leave an empty stored key, which cannot match a
            // non-empty expected code.
            GameConfig.emptyString = storage.getString("rk");
            new StringBuffer().append("rk=").append(GameConfig.emptyString).toString();
        } catch (Exception e) {
            GameConfig.emptyString = "";
        }
        if (GameConfig.emptyString == null) {
            GameConfig.emptyString = "";
        }
        // the stored registration key must match the code derived from the game key
        String gameKey = GameConfig.sessionId;
        String digits = "";
        String reversed = "";
        // Each digit at an even position of the numeric game key becomes 9 minus that digit. The
        // second loop reads those digits backwards and applies 9 minus again, so reversed holds
        // the even-position digits in reverse order. Example: "123456" gives 1, 3, 5, then "864",
        // then "531", which encodeNumber turns into "dine". A non-digit at an even position makes
        // parseInt throw.
        for (int i = 0; i < gameKey.length(); i++) {
            if (i % 2 == 0) {
                digits = new StringBuffer().append(digits).append(9 - Integer.parseInt(gameKey.substring(i, i + 1))).toString();
            }
        }
        for (int i = 0; i < digits.length(); i++) {
            reversed = new StringBuffer().append(reversed)
                    .append(9 - Integer.parseInt(digits.substring(digits.length() - 1 - i, digits.length() - i))).toString();
        }
        String expected = encodeNumber(reversed);
        String entered = "";
        // Spaces in the stored key are skipped, so "di ne" matches "dine" as well.
        for (int i = 0; i < GameConfig.emptyString.length(); i++) {
            if (GameConfig.emptyString.charAt(i) != ' ') {
                entered = new StringBuffer().append(entered).append(GameConfig.emptyString.charAt(i)).toString();
            }
        }
        new StringBuffer().append("kn=").append(expected).toString();
        if (expected.equals(entered)) {
            keyInvalid = false;
        } else {
            keyInvalid = true;
        }
        try {
            storage.dispose();
        } catch (Exception e) {
        }
        // Fifty slots cover the largest screens built here: buildMenu reaches index 31 and the
        // upgrade screen index 34.
        items = new Piece[50];
        // languageId -1 builds the main menu directly, -2 opens the language chooser, and any
        // other value is first copied into GameConfig.lang.
        if (LangStrings.languageId == -1) {
            centerBg = true;
            buildMenu();
        } else if (LangStrings.languageId == -2) {
            loadLanguages();
        } else {
            GameConfig.lang = LangStrings.languageId;
            centerBg = true;
            buildMenu();
        }
        // Clears the busy flag so render and update run normally from here on.
        GameConfig.soundEnabled = false;
    }

    /**
     * Sets the parallax offset to five times the camera's remaining travel. Since update adds 5
     * per pixel moved, the offset reaches 0, and the background is centered, exactly when the
     * camera arrives. Example: camX 40 with target 0 gives 200, drawn as 20 pixels.
     */
    private void updateCamTargets() {
        bgOffX = (camX - targetCamX) * 5;
        bgOffY = (camY - targetCamY) * 5;
    }

    /**
     * Rebuilds the main menu tree from scratch. Each Piece gets its own index, a type, and its
     * parent's index, with 0 as the root. Optional entries shift every later index, so later
     * parents are referenced through saved indices such as settingsIndex and hostIndex. With all
     * optional entries present lastIndex ends at 31, with none at 27. The tree is then laid out
     * and returnIndex selected.
     */
    public final void buildMenu() {
        try {
            // Probes for the Bluetooth API: if the class is missing or the device name cannot be
            // read, any Throwable marks Bluetooth as unavailable.
            Class.forName("javax.bluetooth.LocalDevice");
            LocalDevice.getLocalDevice().getFriendlyName();
        } catch (Throwable e) {
            btUnavailable = true;
        }
        loadBackground(0);
        screenMode = 0;
        showLeftPanel = false;
        showRightPanel = false;
        inGame = false;
        subMode = -1;
        // The root has type -1 and parent -1. Layout places it at 0,0 and every top-level item
        // hangs from it.
        items[0] = new Piece(0, this, -1, -1);
        int n = 3;
        items[1] = new Piece(1, this, 1, 0);
        items[2] = new Piece(2, this, 3, 0);
        // Item 3 (type 17) is added only when the autosave reports GameConfig.mode above 0.
        if (GameConfig.mode > 0) {
            items[3] = new Piece(3, this, 17, 1);
            n++;
        }
        keyItemIndex = -1;
        // The key-entry item is added only while the stored key is invalid. Its index is kept for
        // the error screen and the key flow.
        if (keyInvalid) {
            items[n] = new Piece(n, this, 14, 0);
            keyItemIndex = n;
            n++;
        }
        int settingsIndex = n;
        items[n] = new Piece(n, this, 9, 0);
        n++;
        int infoIndex = n;
        items[n] = new Piece(n, this, 38, 0);
        n++;
        items[n] = new Piece(n, this, 10, settingsIndex);
        n++;
        items[n] = new Piece(n, this, 24, settingsIndex);
        n++;
        items[n] = new Piece(n, this, 11, settingsIndex);
        n++;
        items[n] = new Piece(n, this, 18, settingsIndex);
        n++;
        int hostIndex = n;
        items[n] = new Piece(n, this, 26, 2);
        n++;
        items[n] = new Piece(n, this, 5, 2);
        n++;
        items[n] = new Piece(n, this, 33, 2);
        n++;
        items[n] = new Piece(n, this, 35, infoIndex);
        n++;
        items[n] = new Piece(n, this, 13, infoIndex);
        n++;
        items[n] = new Piece(n, this, 29, hostIndex);
        n++;
        items[n] = new Piece(n, this, 28, hostIndex);
        n++;
        int hostOptionsIndex = n;
        items[n] = new Piece(n, this, 56, hostIndex);
        n++;
        shopIndex = n;
        items[n] = new Piece(n, this, 15, infoIndex);
        n++;
        items[n] = new Piece(n, this, 16, 0);
        n++;
        // The type 60 settings entry exists only when MusicPlayer reports it is initialized.
        if (MusicPlayer.initialized) {
            items[n] = new Piece(n, this, 60, settingsIndex);
            n++;
        }
        items[n] = new Piece(n, this, 47, settingsIndex);
        n++;
        items[n] = new Piece(n, this, 43, settingsIndex);
        n++;
        items[n] = new Piece(n, this, 37, settingsIndex);
        n++;
        // The type 55 info entry needs the loaded flag from info.txt and a non-empty platform
        // name.
        if (GameConfig.loaded && !GameConfig.platformName.equals("")) {
            items[n] = new Piece(n, this, 55, infoIndex);
            n++;
        }
        // These last six are written at n+0 to n+5 and n advances once, so lastIndex is n-1
        // afterwards.
        items[n] = new Piece(n, this, 4, hostIndex);
        items[n + 1] = new Piece(n + 1, this, 58, 2);
        items[n + 2] = new Piece(n + 2, this, 27, hostOptionsIndex);
        items[n + 3] = new Piece(n + 3, this, 57, hostOptionsIndex);
        items[n + 4] = new Piece(n + 4, this, 59, hostOptionsIndex);
        items[n + 5] = new Piece(n + 5, this, 30, hostOptionsIndex);
        n += 6;
        lastIndex = n - 1;
        new StringBuffer().append("").append(lastIndex).toString();
        selected = -1;
        contentW = 0;
        contentH = 0;
        // Items are laid out in index order. That works because every parent here has a lower
        // index than its children, so each parent is placed before them.
        for (int index = 0; index <= lastIndex; index++) {
            layoutItem(index, true);
        }
        new StringBuffer().append("ret to ").append(returnIndex).toString();
        // returnIndex can be 0 or -1; then nothing is selected and the tree is not drawn.
        if (returnIndex > 0) {
            select(returnIndex);
        }
        updateCamTargets();
    }

    /**
     * Places one item relative to its parent. With first set, the item's level (frameCounter)
     * becomes the parent's plus one. Odd levels stack below the parent and even levels run to its
     * right; the parent's extraCount holds the offset for its next child, and extraHeight counts
     * its children. Example: a parent 34 high starts at 17+8=25, so a 34-high child sits 42 below
     * it and the next at 72. Items at level 0 or without a parent sit at 0,0.
     */
    private void layoutItem(int index, boolean first) {
        if (items[index].parentIndex >= 0 && first) {
            items[index].frameCounter = items[items[index].parentIndex].frameCounter + 1;
        }
        // odd levels are laid out vertically, even levels horizontally
        if (items[index].frameCounter != 0 && items[index].parentIndex >= 0) {
            if (items[index].frameCounter % 2 == 1) {
                items[index].targetX = items[items[index].parentIndex].targetX;
                if (items[items[index].parentIndex].extraCount == 0) {
                    items[items[index].parentIndex].extraCount = items[items[index].parentIndex].getDrawHeight() / 2 + 8;
                }
                items[index].targetY = items[items[index].parentIndex].targetY + items[items[index].parentIndex].extraCount
                        + items[index].getDrawHeight() / 2;
                items[items[index].parentIndex].extraHeight++;
                // Each child advances the offset by its size minus 4, so neighboring children
                // overlap by 4 pixels.
                items[items[index].parentIndex].extraCount += items[index].getDrawHeight() - 4;
                return;
            }
            items[index].targetY = items[items[index].parentIndex].targetY;
            if (items[items[index].parentIndex].extraCount == 0) {
                items[items[index].parentIndex].extraCount = items[items[index].parentIndex].getCellWidth() / 2 + 8;
            }
            items[index].targetX = items[items[index].parentIndex].targetX + items[items[index].parentIndex].extraCount
                    + items[index].getCellWidth() / 2;
            items[items[index].parentIndex].extraHeight++;
            items[items[index].parentIndex].extraCount += items[index].getCellWidth() - 4;
            return;
        }
        items[index].targetX = 0;
        items[index].targetY = 0;
    }

    /**
     * Draws one frame. While the busy flag is set, only the loading screen is drawn. Mode 34 draws
     * the grid window over the game world, and the text-entry modes hand drawing to TextEntryMenu.
     * Every other mode draws the background, then the about text or the tree with its panels, a
     * status icon top right, an error icon, scroll arrows and a bottom hint or price bar.
     */
    public final void render(Graphics graphics) {
        if (GameConfig.soundEnabled) {
            GameConfig.repaintFlag = true;
            GameScreen2.drawLoading(graphics);
            return;
        }
        // Nine-slice window: contentW by contentH cells, each copied from one region of the 3x3
        // fragsWin image.
        if (screenMode == 34) {
            GameConfig.world.draw(graphics);
            int rowY = camY;
            for (int row = 1; row <= contentH; row++) {
                int colX = camX;
                for (int col = 1; col <= contentW; col++) {
                    // The first column and row use the left and top slices, the last ones the
                    // right and bottom slices, and every other cell the middle slice. An 8x8
                    // window is thus built from 64 cells.
                    int srcX;
                    if (col == 1) {
                        srcX = 0;
                    } else if (col == contentW) {
                        srcX = frameW << 1;
                    } else {
                        srcX = frameW;
                    }
                    int srcY;
                    if (row == 1) {
                        srcY = 0;
                    } else if (row == contentH) {
                        srcY = frameH << 1;
                    } else {
                        srcY = frameH;
                    }
                    graphics.drawRegion(fragsWin, srcX, srcY, frameW, frameH, 0, colX, rowY, 0);
                    colX += frameW;
                }
                rowY += frameH;
            }
            if (selected != -1) {
                // Frame 3 marks an empty slot (value 0 or less, except -1, which counts as
                // filled); frame 2 marks any other slot.
                if (items[selected].value <= 0 && items[selected].value != -1) {
                    weaponIcons.frameIndex = 3;
                } else {
                    weaponIcons.frameIndex = 2;
                }
                // Adding camX - targetCamX makes the highlight follow the camera while it is still
                // moving toward its target.
                weaponIcons.setDrawPosition(scrollX + camX - targetCamX, scrollY + camY - targetCamY);
                weaponIcons.draw(graphics);
            }
            for (int index = 1; index <= lastIndex; index++) {
                // Only the current page's nine slots are drawn, and unreachable ones are skipped.
                if (index >= page * 9 + 1 && index <= page * 9 + 9 && items[index].isReachable()) {
                    items[index].draw(graphics, camX - targetCamX, camY - targetCamY);
                }
            }
            // Centers pageCount dots with one-pixel gaps under the window. For 8 cells of 20 px
            // (160 px), 10-px dots and 3 pages, the first dot sits (160-30-3+1)/2 = 64 px in.
            int dotX = camX + (contentW * frameW - pageDots.frameWidth * pageCount - pageCount + 1) / 2;
            int dotY;
            // The dots sit 10 px above the window's bottom edge, and are moved up to the screen's
            // last row if they would fall off the screen.
            if ((dotY = camY + contentH * frameH - pageDots.frameHeight - 10) + pageDots.frameHeight + 1 > GameConfig.displayHeight) {
                dotY = GameConfig.displayHeight - pageDots.frameHeight - 1;
            }
            for (int dot = 0; dot < pageCount; dot++) {
                pageDots.frameIndex = dot == page ? 0 : 1;
                pageDots.setDrawPosition(dotX, dotY);
                pageDots.draw(graphics);
                dotX += pageDots.frameWidth + 1;
            }
            return;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameConfig.displayWidth, GameConfig.displayHeight);
        if (centerBg) {
            graphics.drawImage(backImage, (GameConfig.displayWidth - backImage.getWidth()) / 2, (GameConfig.displayHeight - backImage.getHeight()) / 2, 0);
        } else {
            graphics.drawImage(backImage, bgOffX / 10 + (GameConfig.displayWidth - backImage.getWidth()) / 2, bgOffY / 10 + (GameConfig.displayHeight - backImage.getHeight()) / 2, 0);
        }
        // Modes 33 and 53, and mode 55 before its dialog exists, are text-entry screens drawn at
        // the end by TextEntryMenu.
        if (screenMode != 33 && screenMode != 53 && (screenMode != 55 || dialog != null)) {
            if (screenMode == 15) {
                textHeight = GameConfig.fontSet.drawText(graphics, aboutText, GameConfig.displayWidth / 2, textScroll, GameConfig.displayWidth - 4, 2);
                // A negative height from drawText makes the crawl start again from the bottom
                // edge.
                if (textHeight < 0) {
                    textScroll = GameConfig.displayHeight - 1;
                }
                return;
            }
            if (selected != -1) {
                if (GameConfig.repaintFlag) {
                    GameConfig.repaintFlag = false;
                }
                for (int index = 1; index <= lastIndex; index++) {
                    if (items[index].isReachable()) {
                        items[index].draw(graphics, camX, camY);
                    }
                }
            }
            if (showLeftPanel) {
                leftPanel.draw(graphics, 0, 0);
            }
            if (showRightPanel) {
                rightPanel.draw(graphics, 0, 0);
            }
            int iconKind = -1;
            // Picks the kind of top-right status icon. In modes 5 and 8 with a scanner, the
            // scanner's state decides. Mode 4 draws the server's progress directly. Pending
            // requests in modes 13 and 14 and open dialogs in 52 and 55 get their own icons, and
            // several modes draw a large centered icon with text instead.
            if (screenMode != 5 && screenMode != 8 || screen == null) {
                if (screenMode == 4 && this.channel != null) {
                    Channel channelRef;
                    if (!(channelRef = this.channel).done) {
                        int counterValue = -1;
                        animTick++;
                        if (animTick > 4) {
                            animTick = 0;
                        }
                        int frameTick = animTick;
                        switch (this.channel.counter) {
                            case 0:
                            case 1:
                                // Counters 0, 1, 3 and 4 show the channel count capped at 7. That
                                // value indexes the statusBtn1 frames and iconOffsets; other
                                // counters show nothing.
                                if ((counterValue = this.channel.count()) > 7) {
                                    counterValue = 7;
                                }
                                break;
                            case 3:
                            case 4:
                                if ((counterValue = this.channel.count()) > 7) {
                                    counterValue = 7;
                                }
                                break;
                            default:
                                break;
                        }
                        if (counterValue != -1) {
                            int iconX = GameConfig.displayWidth - statusBtn1.frameWidth - 12;
                            statusBtn1.frameIndex = counterValue;
                            statusBtn1.setDrawPosition(iconX, 12);
                            statusBtn1.draw(graphics);
                            // At 7 the ring is full and no moving marker is drawn.
                            if (counterValue != 7) {
                                statusBtn2.frameIndex = frameTick;
                                statusBtn2.setDrawPosition(iconX + iconOffsets[counterValue][0], 12 + iconOffsets[counterValue][1]);
                                statusBtn2.draw(graphics);
                            }
                        }
                        if (GameConfig.hintsEnabled && this.channel.counter == 1) {
                            // Right-to-left languages use the system font in white; the others use
                            // the bitmap font set.
                            if (LangStrings.rightToLeft) {
                                graphics.setColor(255, 255, 255);
                                BitmapFont.drawSystemText(graphics,
                                        new StringBuffer().append(LangStrings.getExtraString(15)).append("\n").append(LangStrings.getExtraString(16)).append(" ")
                                        .append(this.channel.count()).toString(), 6, 22 + stateIcons.frameHeight, GameConfig.displayWidth - 12, 0);
                            } else {
                                GameConfig.fontSet.drawText(graphics,
                                        new StringBuffer().append(LangStrings.getExtraString(15)).append("\n").append(LangStrings.getExtraString(16)).append(" ")
                                        .append(this.channel.count()).toString(), 6, 22 + stateIcons.frameHeight, GameConfig.displayWidth - 12, 0);
                            }
                        }
                    }
                } else if (screenMode == 13 && resultCode == -1) {
                    iconKind = 4;
                } else if (screenMode == 14 && resultCode == -1 && httpRequest != null) {
                    iconKind = 4;
                } else if (screenMode != 52 && (screenMode != 55 || dialog == null) || resultCode != -1) {
                    if (screenMode == 32) {
                        drawDialogText(graphics, 0, LangStrings.getExtraString(24));
                    } else if (screenMode == 63) {
                        drawDialogText(graphics, 4, LangStrings.getExtraString(20));
                    } else if (screenMode == 46) {
                        drawDialogText(graphics, 3, LangStrings.getExtraString(22));
                    } else if (screenMode == 45) {
                        if (shopType == 2) {
                            drawDialogText(graphics, 1, LangStrings.getExtraString(23));
                        } else {
                            drawDialogText(graphics, 3, LangStrings.getExtraString(21));
                        }
                    } else if (screenMode == 42 && subMode == 7) {
                        iconKind = 10;
                    }
                } else {
                    iconKind = 6;
                }
            } else if (!screen.visible) {
                // Scanner alpha 1 shows status frame 0, alpha 3 or 4 frame 1, and alpha 5 frame 2
                // over the wait animation. Any other value shows no icon.
                switch (screen.alpha) {
                    case 1:
                        iconKind = 0;
                        break;
                    case 3:
                    case 4:
                        iconKind = 1;
                        break;
                    case 5:
                        iconKind = 2;
                        break;
                    default:
                        break;
                }
            }
            if (iconKind != -1) {
                // The shared tick cycles through 0..11 and selects the animation frame.
                animTick++;
                if (animTick > 11) {
                    animTick = 0;
                }
                if (iconKind == 2) {
                    loadingWaitSprite.frameIndex = animTick;
                    loadingWaitSprite.setDrawPosition(GameConfig.displayWidth - loadingWaitSprite.frameWidth - 12, 12);
                    loadingWaitSprite.draw(graphics);
                } else {
                    stateIcons.frameIndex = animTick;
                    stateIcons.setDrawPosition(GameConfig.displayWidth - stateIcons.frameWidth - 12, 12);
                    stateIcons.draw(graphics);
                }
                // Kind 10 draws only the animation, with no status frame on top.
                if (iconKind != 10) {
                    statusSprite.frameIndex = iconKind;
                    statusSprite.setDrawPosition(GameConfig.displayWidth - stateIcons.frameWidth - 12 + (stateIcons.frameWidth - statusSprite.frameWidth) / 2,
                            12 + (stateIcons.frameHeight - statusSprite.frameHeight) / 2);
                    statusSprite.draw(graphics);
                }
                // A hint under the icon appears only while the scanner is in its first state with
                // alpha 1 and hints are on.
                if (GameConfig.hintsEnabled && screenMode == 5 && screen != null && !screen.visible && screen.alpha == 1 && screen.getState() == 0) {
                    if (LangStrings.rightToLeft) {
                        graphics.setColor(255, 255, 255);
                        BitmapFont.drawSystemText(graphics, LangStrings.getExtraString(17), GameConfig.displayWidth / 2, 22 + stateIcons.frameHeight, GameConfig.displayWidth - 12, 2);
                    } else {
                        GameConfig.fontSet.drawText(graphics, LangStrings.getExtraString(17), GameConfig.displayWidth / 2, 22 + stateIcons.frameHeight, GameConfig.displayWidth - 12, 2);
                    }
                }
            }
            if (resultCode != -1) {
                int resultIcon;
                // Codes 0 to 5 show status frame 3, codes 6 and 7 frame 5, 9 frame 9, 12 frame 7
                // and 10 frame 8. Any other code shows frame 10, all over the looping error
                // animation.
                if (resultCode != 0 && resultCode != 1 && resultCode != 2 && resultCode != 3 && resultCode != 4 && resultCode != 5) {
                    if (resultCode != 6 && resultCode != 7) {
                        if (resultCode == 9) {
                            resultIcon = 9;
                        } else if (resultCode == 12) {
                            resultIcon = 7;
                        } else if (resultCode == 10) {
                            resultIcon = 8;
                        } else {
                            resultIcon = 10;
                        }
                    } else {
                        resultIcon = 5;
                    }
                } else {
                    resultIcon = 3;
                }
                animTick++;
                if (animTick > 11) {
                    animTick = 0;
                }
                loadingErrorSprite.frameIndex = animTick;
                loadingErrorSprite.setDrawPosition(GameConfig.displayWidth - loadingErrorSprite.frameWidth - 12, 12);
                loadingErrorSprite.draw(graphics);
                statusSprite.frameIndex = resultIcon;
                statusSprite.setDrawPosition(GameConfig.displayWidth - stateIcons.frameWidth - 12 + (stateIcons.frameWidth - statusSprite.frameWidth) / 2,
                        12 + (stateIcons.frameHeight - statusSprite.frameHeight) / 2);
                statusSprite.draw(graphics);
            }
            // Up and down arrows in the right corners mark registration text taller than the
            // screen.
            if (hasScrollableContent()) {
                smallArrows.frameIndex = 0;
                smallArrows.setDrawPosition(GameConfig.displayWidth - 6, 1);
                smallArrows.draw(graphics);
                smallArrows.frameIndex = 1;
                smallArrows.setDrawPosition(GameConfig.displayWidth - 6, GameConfig.displayHeight - 6);
                smallArrows.draw(graphics);
            }
            if (selected > 0) {
                // On the upgrade screen's first page, the bar shows the first counter on the left
                // and a +reward that rises one pixel per tick. On the right it shows the price of
                // the selected item.
                if (screenMode == 42 && subMode == 0) {
                    String statText = new StringBuffer().append(BattleUnit.toDisplayTag(0)).append(getFirstCount()).toString();
                    drawBackground(graphics, GameConfig.fontSet.getLineHeight() + 4);
                    GameConfig.fontSet.drawText(graphics, statText, 4, GameConfig.displayHeight - GameConfig.fontSet.getLineHeight() - 2, -1, 0);
                    if (lastReward > 0) {
                        String rewardText = new StringBuffer().append(BattleUnit.toDisplayTag(0)).append(GameConfig.fontSet.suffix).append("+").append(lastReward)
                                .toString();
                        GameConfig.fontSet.drawText(graphics, rewardText, 4, GameConfig.displayHeight - GameConfig.fontSet.getLineHeight() - 2 - rewardTimer, -1, 0);
                    }
                    String priceText = "";
                    if (items[selected].isSelectable()) {
                        if (items[selected].type == 42) {
                            // With firstSlotItem 6, items 6 to 18 are slots 1 to 13 and read
                            // BattleUnit costs and prices; items 19 to 23 read entries 0 to 4 of
                            // counts and levels. Screens wider than 132 px show the full "x =
                            // price" form, narrower ones only the price.
                            if (selected < 14 + firstSlotItem - 1) {
                                int idx = selected - firstSlotItem + 1;
                                if (GameConfig.displayWidth > 132) {
                                    priceText = new StringBuffer().append(BattleUnit.costs[idx]).append(BattleUnit.toDisplayTag(idx)).append(" = ")
                                            .append(BattleUnit.prices[idx]).append(BattleUnit.toDisplayTag(0)).toString();
                                } else {
                                    priceText = new StringBuffer().append(BattleUnit.prices[idx]).append(BattleUnit.toDisplayTag(0)).toString();
                                }
                            } else {
                                int idx = selected - firstSlotItem - 14 + 1;
                                if (GameConfig.displayWidth > 132) {
                                    priceText = new StringBuffer().append(BattleUnit.counts[idx]).append(BattleUnit.toStatusTag(idx)).append(" = ")
                                            .append(BattleUnit.levels[idx]).append(BattleUnit.toDisplayTag(0)).toString();
                                } else {
                                    priceText = new StringBuffer().append(BattleUnit.levels[idx]).append(BattleUnit.toDisplayTag(0)).toString();
                                }
                            }
                        } else if (items[selected].type == 36) {
                            priceText = new StringBuffer().append(100).append(BattleUnit.toDisplayTag(0)).toString();
                        }
                    }
                    if (items[selected].type == 39) {
                        priceText = new StringBuffer().append("+").append(BattleUnit.toDisplayTag(0)).toString();
                    }
                    if (!priceText.equals("")) {
                        GameConfig.fontSet.drawText(graphics, priceText, GameConfig.displayWidth - 4, GameConfig.displayHeight - GameConfig.fontSet.getLineHeight() - 2, -1, 1);
                    }
                    // The upgrade screen's first page replaces the hint bar, so the hint code
                    // below is skipped.
                    return;
                }
                String hint;
                // Descriptions that are empty or "_" draw no bar.
                if (GameConfig.hintsEnabled && !(hint = items[selected].getDescription()).equals("") && !hint.equals("_")) {
                    int hintHeight;
                    if (LangStrings.rightToLeft) {
                        hintHeight = GameConfig.smallFont.getHeight();
                        drawBackground(graphics, hintHeight + 4);
                        graphics.setColor(255, 255, 255);
                        // Anchor 17 is HCENTER|TOP, so the string is centered on the given x.
                        graphics.drawString(hint, GameConfig.displayWidth / 2, GameConfig.displayHeight - hintHeight - 2, 17);
                    } else {
                        hintHeight = GameConfig.fontSet.getLineHeight();
                        drawBackground(graphics, hintHeight + 4);
                        GameConfig.fontSet.drawText(graphics, hint, GameConfig.displayWidth / 2, GameConfig.displayHeight - hintHeight - 2, -1, 2);
                    }
                    if (GameConfig.displayWidth > 132) {
                        GameConfig.fontSet.drawText(graphics, "^33~", 0, GameConfig.displayHeight - hintHeight - 2, -1, 0);
                    }
                }
            }
            return;
        }
        // Text entry: the edited item is drawn at the camera offset, then TextEntryMenu draws over
        // it.
        TextEntryMenu.menuOwner.draw(graphics, camX, camY);
        TextEntryMenu.render(graphics);
    }

    /**
     * Advances one tick; run calls it every 40 ms. In turn it handles the about text's crawl or
     * manual scroll, text-entry animation, camera easing and parallax, item ticks, scrolling of
     * tall registration text, polling of HTTP requests and dialogs, the grid highlight, key repeat
     * and the reward timer.
     */
    public final void update() {
        if (GameConfig.soundEnabled) {
            return;
        }
        if (screenMode != 33 && screenMode != 53 && (screenMode != 55 || dialog != null)) {
            if (screenMode == 15) {
                if (scrollMode) {
                    int newY;
                    // Text shorter than the screen is just centered vertically.
                    if (textHeight < GameConfig.displayHeight) {
                        newY = (GameConfig.displayHeight - textHeight) / 2;
                    } else {
                        // Holding a direction multiplies the speed by 1.5 and adds one while it is
                        // below 20: 1, 2, 4, 7, 11, 17, 26. With no key held, the speed decays by
                        // 2/3 per tick (26, 17, 11, 7, 4, 2, 1, 0). A key held at speed 0 starts
                        // it at -1 or 1.
                        if (scrollUp && scrollSpeed < 0) {
                            if (scrollSpeed > -20) {
                                scrollSpeed = scrollSpeed * 3 / 2 - 1;
                            }
                        } else if (scrollDown && scrollSpeed > 0) {
                            if (scrollSpeed < 20) {
                                scrollSpeed = scrollSpeed * 3 / 2 + 1;
                            }
                        } else {
                            scrollSpeed = (scrollSpeed << 1) / 3;
                            if (scrollSpeed == 0) {
                                if (scrollUp) {
                                    scrollSpeed = -1;
                                } else if (scrollDown) {
                                    scrollSpeed = 1;
                                }
                            }
                        }
                        textScroll += scrollSpeed;
                        // The text may not leave a gap below its last line, nor move its first
                        // line lower than one line height. Outside that range it heads for the
                        // nearer limit.
                        if (textScroll + textHeight < GameConfig.displayHeight - GameConfig.fontSet.getLineHeight()) {
                            newY = GameConfig.displayHeight - GameConfig.fontSet.getLineHeight() - textHeight;
                        } else if (textScroll > GameConfig.fontSet.getLineHeight()) {
                            newY = GameConfig.fontSet.getLineHeight();
                        } else {
                            newY = textScroll;
                            scrollClamped = true;
                        }
                    }
                    // Until a tick lands within range, the scroll eases halfway toward its target,
                    // which gives a soft bounce at the limits. Once in range, scrollClamped stays
                    // set until toggleScrollMode and targets apply at once.
                    if (!scrollClamped) {
                        textScroll = (newY + textScroll) / 2;
                        return;
                    }
                    textScroll = newY;
                } else {
                    // Automatic crawl: one pixel up per tick.
                    textScroll--;
                }
                return;
            }
        } else {
            TextEntryMenu.menuOwner.tick();
            TextEntryMenu.animate();
        }
        int oldCamX = camX;
        int oldCamY = camY;
        // Moves a quarter of the remaining distance, at least one pixel. From 0 toward 10 the
        // camera goes 2, 4, 5, 6, 7, 8, 9, 10.
        if (camX != targetCamX) {
            int step;
            if ((step = (targetCamX - camX) / 4) == 0) {
                if (camX > targetCamX) {
                    step = -1;
                } else {
                    step = 1;
                }
            }
            camX += step;
        }
        if (camY != targetCamY) {
            int step;
            if ((step = (targetCamY - camY) / 4) == 0) {
                if (camY > targetCamY) {
                    step = -1;
                } else {
                    step = 1;
                }
            }
            camY += step;
        }
        // Moves the background by 5 tenths of a pixel per camera pixel. Together with
        // updateCamTargets this brings the offset back to 0 on arrival.
        bgOffX += (camX - oldCamX) * 5;
        bgOffY += (camY - oldCamY) * 5;
        // Items are ticked only while the tree is visible, matching the draw loop in render.
        if (selected != -1) {
            for (int index = 1; index <= lastIndex; index++) {
                if (items[index].isReachable()) {
                    items[index].tick();
                }
            }
        }
        if (showLeftPanel) {
            leftPanel.tick();
        }
        if (showRightPanel) {
            rightPanel.tick();
        }
        // Registration text taller than the screen is scrolled by the direction keys instead of
        // navigated, once the camera has settled. It uses the same acceleration as the about
        // screen.
        if (hasScrollableContent() && camX == targetCamX && camY == targetCamY) {
            if (scrollUp && scrollSpeed < 0) {
                if (scrollSpeed > -20) {
                    scrollSpeed = scrollSpeed * 3 / 2 - 1;
                }
            } else if (scrollDown && scrollSpeed > 0) {
                if (scrollSpeed < 20) {
                    scrollSpeed = scrollSpeed * 3 / 2 + 1;
                }
            } else {
                scrollSpeed = (scrollSpeed << 1) / 3;
                if (scrollSpeed == 0) {
                    if (scrollUp) {
                        scrollSpeed = -1;
                    } else if (scrollDown) {
                        scrollSpeed = 1;
                    }
                }
            }
            // targetCamY stays between 0 (top of the text) and the screen height minus
            // contentH+marginY (bottom). camY then snaps to it with no easing.
            targetCamY += scrollSpeed;
            if (targetCamY > 0) {
                targetCamY = 0;
            }
            if (targetCamY < GameConfig.displayHeight - bottomLimit()) {
                targetCamY = GameConfig.displayHeight - bottomLimit();
            }
            camY = targetCamY;
            // Negative speed moves the content up and selects item 3 once its top edge is on
            // screen. Positive speed selects item 2 again and stops the scroll.
            if (scrollSpeed < 0) {
                if (selected != 3 && items[3].getY() + camY - items[3].getCellHeight() / 2 < GameConfig.displayHeight) {
                    selected = 3;
                }
            } else if (scrollSpeed > 0 && selected != 2) {
                scrollSpeed = 0;
                scrollUp = false;
                scrollDown = false;
                selected = 2;
            }
        }
        label: {
            if (screenMode == 13) {
                if (httpRequest != null && httpRequest.done) {
                    String response = httpRequest.response;
                    httpRequest = null;
                    showLeftPanel = false;
                    // A request that finished without a reply reports result 7 and returns to the
                    // main menu.
                    if (response == null) {
                        onResult(7);
                    } else {
                        Object before = null;
                        long stamp = 0L;
                        Object after = null;
                        GameConfig.lastUpdate = Platform.now();
                        // A reply of exactly "no" clears needUpdate, saves, and reports result 8.
                        // Any other reply also saves, then goes to openUrl as an address with
                        // exitAfter set, so the game exits.
                        if (response.equals("no")) {
                            GameConfig.needUpdate = false;
                            startSaveThread();
                            screenMode = 0;
                            onResult(8);
                        } else {
                            GameConfig.needUpdate = true;
                            startSaveThread();
                            openUrl(response, true);
                        }
                    }
                }
            } else if (screenMode == 14) {
                if (httpRequest != null && httpRequest.done) {
                    if (httpRequest.response == null) {
                        // No reply: fall back to the stored, then the bundled registration text.
                        handleRegistration();
                    } else {
                        String response = httpRequest.response;
                        httpRequest = null;
                        String text = response;
                        GameMenu self = this;
                        regStep = 0;
                        if (text != null) {
                            try {
                                String decoded;
                                // The reply is decoded again as UTF-8, checked, then parsed. On
                                // success the labeled break skips the fallback, and any failure or
                                // exception ends up in it.
                                if (checkKey(decoded = new String(text.getBytes(), "UTF-8")) && self.saveRegistration(decoded)) {
                                    break label;
                                }
                            } catch (Exception e) {
                            }
                        }
                        self.handleRegistration();
                    }
                }
            } else if (screenMode == 52 && dialog != null) {
                // Status 2 moves the registration flow on, to subMode 7 when registered and 3
                // otherwise. Status 1 leaves with result 12 to the upgrade screen or the main
                // menu.
                if (dialog.status == 2) {
                    if (!registered) {
                        subMode = 3;
                    } else {
                        subMode = 7;
                    }
                    rebuildMenu();
                } else if (dialog.status == 1) {
                    if (registered) {
                        screenMode = 42;
                    } else {
                        screenMode = 0;
                    }
                    dialog = null;
                    onResult(12);
                }
            } else if (screenMode == 55 && dialog != null) {
                // Any finished status leaves to the main menu and reselects. Status 1 also reports
                // result 12.
                if (dialog.status != 0) {
                    screenMode = 0;
                    select(selected);
                    if (dialog.status == 1) {
                        onResult(12);
                    }
                    dialog = null;
                }
            } else if (screenMode == 34 && selected != -1) {
                // Halves the gap each tick and snaps once the half rounds to zero. A gap of 20
                // closes as 10, 15, 17, 18, 19, 20.
                int dx = (items[selected].getX() - scrollX) / 2;
                int dy = (items[selected].getY() - scrollY) / 2;
                if (dx == 0) {
                    scrollX = items[selected].getX();
                } else {
                    scrollX += dx;
                }
                if (dy == 0) {
                    scrollY = items[selected].getY();
                } else {
                    scrollY += dy;
                }
            }
        }
        // key auto-repeat
        if (screenMode != 34 && repeatTimer > 0) {
            repeatTimer--;
            if (repeatTimer <= 0) {
                repeatTimer = 4;
                handleNavAction(repeatKey, false);
            }
        }
        // The floating reward shows for 41 ticks after resetRewardTimer, about 1.6 s.
        if (screenMode == 42 && lastReward > 0) {
            rewardTimer++;
            if (rewardTimer > 40) {
                lastReward = 0;
            }
        }
    }

    /**
     * Turns a direction from keyToDir (0 down, 1 left, 2 up, 3 right) into an action. Adjustable
     * items (hasHint) take keys on the axis across their layout: items in a vertical stack change
     * value with left/right, items in a row with up/down. Otherwise the grid moves its highlight
     * and the tree navigates. Presses pass repeat true and may wrap or change level; auto-repeats
     * pass false and stop at the row's end.
     */
    private void handleNavAction(int action, boolean repeat) {
        if (selected != -1 && action != -1) {
            resultCode = -1;
            if (items[selected].hasHint()) {
                if (items[selected].frameCounter % 2 == 1) {
                    if (action == 1) {
                        items[selected].adjust(-1, false);
                        return;
                    }
                    if (action == 3) {
                        items[selected].adjust(1, false);
                        return;
                    }
                } else {
                    if (action == 2) {
                        items[selected].adjust(1, false);
                        return;
                    }
                    if (action == 0) {
                        items[selected].adjust(-1, false);
                        return;
                    }
                }
            }
            // The first key after a rebuild re-runs select on the current item before moving, so
            // the camera targets are recomputed.
            if (centerBg) {
                select(selected);
            }
            if (screenMode == 34) {
                GameConfig.soundPlayer.onChanged(GameConfig.moveSfx, 1);
                // GameConfig.dirX and dirY turn the direction into a column and row step for the
                // grid.
                moveSelection(GameConfig.dirX[action], GameConfig.dirY[action]);
                return;
            }
            if (action == 2) {
                navigate(-1, 1, repeat, selected);
                return;
            }
            if (action == 0) {
                navigate(1, 1, repeat, selected);
                return;
            }
            if (action == 1) {
                navigate(-1, 0, repeat, selected);
                return;
            }
            if (action == 3) {
                navigate(1, 0, repeat, selected);
            }
            return;
        }
    }

    /**
     * Moves the highlight within the current 3x3 page, wrapping at the page edges. Example: on
     * page 0, moving right from item 3 (column 2, row 0) wraps to column 0, item 1. A target
     * beyond lastIndex leaves the selection as it is. An unreachable slot is skipped by stepping
     * on from it in the same direction.
     */
    private void moveSelection(int dx, int dy) {
        Object before = null;
        // While the platform is locked, the move is ignored.
        if (Platform.isLocked()) {
            return;
        }
        int baseIdx = 1 + page * 9;
        int col = (selected - baseIdx) % 3 + dx;
        int row = (selected - baseIdx) / 3 + dy;
        if (col >= 3) {
            col = 0;
        }
        if (row >= 3) {
            row = 0;
        }
        if (col < 0) {
            col = 2;
        }
        if (row < 0) {
            row = 2;
        }
        int target;
        if ((target = row * 3 + col + baseIdx) > 0 && target <= lastIndex) {
            if (!items[target].isReachable()) {
                selected = target;
                moveSelection(dx, dy);
                return;
            }
            select(target);
            return;
        }
    }

    /**
     * Steps from item from by dx (+1 or -1) along axis dy (0 horizontal, 1 vertical). It repeats
     * until it reaches an item that is reachable, not small and not a plain text item (type 54),
     * then selects it. If the item's level runs along the axis (frameCounter parity equals dy), it
     * moves to the next index with the same parent; otherwise the key crosses levels, into the
     * children or back to the parent.
     */
    private void navigate(int dx, int dy, boolean wrap, int from) {
        while (true) {
            centerBg = false;
            int next;
            if (items[from].frameCounter % 2 == dy) {
                next = from;
                do {
                    next += dx;
                    // Siblings whose parent is at level 0 wrap from the first index to lastIndex
                    // and back. Without wrap the move stops at the end.
                    if (items[items[from].parentIndex].frameCounter == 0) {
                        if (next <= 0) {
                            if (!wrap) {
                                return;
                            }
                            next = lastIndex;
                        } else if (next > lastIndex) {
                            if (!wrap) {
                                return;
                            }
                            next = 1;
                        }
                    } else if (next <= 0 || next > lastIndex) {
                        // When the root sits at a nonzero level (as on the upgrade screen), its
                        // children wrap to the first or last reachable child instead of to the
                        // index ends.
                        if (items[from].parentIndex == 0) {
                            if (!wrap) {
                                return;
                            }
                            if (dx > 0) {
                                next = findFirstChild(items[from].parentIndex);
                                break;
                            }
                            next = findLastChild(items[from].parentIndex);
                            break;
                        }
                        if (!wrap && next > lastIndex) {
                            return;
                        }
                        // In deeper rows, running past either end climbs to the parent and cancels
                        // the key repeat.
                        clearRepeat();
                        next = items[from].parentIndex;
                        break;
                    }
                } while (items[next].parentIndex != items[from].parentIndex);
            } else {
                // Changing level needs a fresh press; auto-repeat never leaves the current row.
                if (!wrap) {
                    return;
                }
                // A childless item moving backward goes to its parent, or to the first top-level
                // item when the parent is the root. Moving forward, it goes to the last reachable
                // sibling.
                if (items[from].extraHeight == 0) {
                    if (dx < 0) {
                        if (items[from].parentIndex <= 0) {
                            next = findFirstChild(0);
                        } else {
                            next = items[from].parentIndex;
                        }
                    } else {
                        if (items[from].parentIndex < 0) {
                            return;
                        }
                        next = findLastChild(items[from].parentIndex);
                    }
                } else if (dx > 0) {
                    next = findFirstChild(from);
                } else {
                    next = findLastChild(from);
                }
            }
            // Small items, text items and unreachable items are passed over by continuing from
            // them in the same direction.
            if (!items[next].isSmall() && items[next].type != 54 && items[next].isReachable()) {
                GameConfig.soundPlayer.onChanged(GameConfig.moveSfx, 1);
                select(next);
                return;
            }
            from = next;
        }
    }

    /**
     * Sets an item's drawn position after layout. Items at level 0 sit on their target. Deeper
     * items start just past their parent's edge: 8 px below it for odd levels, 8 px to its right
     * for even ones.
     */
    private void positionItem(int index) {
        items[index].setX(items[index].targetX);
        items[index].setY(items[index].targetY);
        if (items[index].frameCounter != 0) {
            if (items[index].frameCounter % 2 == 1) {
                items[index].setY(items[items[index].parentIndex].targetY + items[items[index].parentIndex].getDrawHeight()
                        + 8);
                return;
            }
            items[index].setX(items[items[index].parentIndex].targetX + items[items[index].parentIndex].getCellWidth() + 8);
        }
    }

    /**
     * Makes index the selected item and sets the camera targets. Children of the old selection
     * fold back onto their parent and start blinking, unless the new item is one of them. Moving
     * from a child to its parent keeps the parent's children in place; any other move lays out the
     * new item's children again. Then the content bounds, the neighbor animation frames and the
     * camera clamps are recomputed.
     */
    public final void select(int index) {
        if (index == -1) {
            this.selected = index;
            return;
        }
        // On the grid screen, selecting only changes the index: the slots never move and the
        // camera stays fixed.
        if (screenMode == 34) {
            this.selected = index;
            return;
        }
        int shift = 0;
        if (this.selected > 0 && this.selected != index) {
            for (int child = 1; child <= lastIndex; child++) {
                // Folding back: each child returns to its parent's position, offset below or
                // beside it by the parent's size plus 8.
                if (items[index].parentIndex != this.selected && items[child].parentIndex == this.selected) {
                    int collapsing = child;
                    GameMenu self = this;
                    items[collapsing].blinkStep = 0;
                    self.items[collapsing].blinking = true;
                    self.items[collapsing].targetX = self.items[self.items[collapsing].parentIndex].targetX;
                    self.items[collapsing].targetY = self.items[self.items[collapsing].parentIndex].targetY;
                    if (self.items[collapsing].frameCounter != 0) {
                        if (self.items[collapsing].frameCounter % 2 == 1) {
                            self.items[collapsing].targetY = self.items[self.items[collapsing].parentIndex].targetY + self.items[self.items[collapsing].parentIndex].getCellHeight() + 8;
                        } else {
                            self.items[collapsing].targetX = self.items[self.items[collapsing].parentIndex].targetX + self.items[self.items[collapsing].parentIndex].getCellWidth() + 8;
                        }
                    }
                }
                // Every item's animFrame is cleared here; the neighbors of the new selection get
                // theirs below.
                items[child].animFrame = 0;
            }
            // shift is 1 when moving from a child to its own parent; the parent's children then
            // keep their layout.
            shift = items[this.selected].parentIndex == index ? 1 : 0;
        }
        this.selected = index;
        // First centers the selected item; the clamps below may move the camera back.
        targetCamX = GameConfig.displayWidth / 2 - items[this.selected].targetX;
        targetCamY = GameConfig.displayHeight / 2 - items[this.selected].targetY;
        if (shift == 0) {
            items[this.selected].extraHeight = 0;
            items[this.selected].extraCount = 0;
            for (int child = 1; child <= lastIndex; child++) {
                if (items[child].parentIndex == this.selected) {
                    layoutItem(child, false);
                    positionItem(child);
                }
            }
        }
        GameMenu self = this;
        contentW = 0;
        self.contentH = 0;
        // Only reachable items count toward the content's right and bottom edges.
        for (int item = 1; item <= self.lastIndex; item++) {
            if (self.items[item].isReachable()) {
                if (self.items[item].targetX + self.items[item].getCellWidth() / 2 > self.contentW) {
                    self.contentW = self.items[item].targetX + self.items[item].getCellWidth() / 2;
                }
                if (self.items[item].targetY + self.items[item].getCellHeight() / 2 > self.contentH) {
                    self.contentH = self.items[item].targetY + self.items[item].getCellHeight() / 2;
                }
            }
        }
        int current = index;
        GameMenu menu = this;
        // Neighbors get animFrame hints. In a vertical stack the previous sibling gets 2, the next
        // 4 and the first child 1; in a row they get 3, 1 and 4. findPrevSibling falls back to the
        // parent, so the first sibling marks its parent.
        if (items[current].frameCounter % 2 == 1) {
            int prevIdx;
            if ((prevIdx = menu.findPrevSibling(current)) != -1) {
                menu.items[prevIdx].animFrame = 2;
            }
            int nextIdx;
            if ((nextIdx = menu.findNextSibling(current)) != -1) {
                menu.items[nextIdx].animFrame = 4;
            }
            int childIdx;
            if ((childIdx = menu.findFirstChild(current)) != -1) {
                menu.items[childIdx].animFrame = 1;
            }
        } else {
            int prevIdx;
            if ((prevIdx = menu.findPrevSibling(current)) != -1) {
                menu.items[prevIdx].animFrame = 3;
            }
            int nextIdx;
            if ((nextIdx = menu.findNextSibling(current)) != -1) {
                menu.items[nextIdx].animFrame = 1;
            }
            int childIdx;
            if ((childIdx = menu.findFirstChild(current)) != -1) {
                menu.items[childIdx].animFrame = 4;
            }
        }
        // In the main menu and on the upgrade screen, the content's right edge stays at least
        // marginX inside the screen, and item 1's left edge no further right than marginX.
        // Example: 240 px wide, marginX 40, content 300 wide: targetCamX is kept at or above -100.
        // The horizontal clamp is skipped on the registration text page when the content fits the
        // width.
        if (screenMode == 0 || screenMode == 42) {
            if (subMode == 2 && contentW > GameConfig.displayWidth || subMode != 2) {
                if (contentW + targetCamX < GameConfig.displayWidth - marginX) {
                    targetCamX = GameConfig.displayWidth - marginX - contentW;
                }
                if (items[1].targetX + targetCamX - items[1].getCellWidth() / 2 > marginX) {
                    targetCamX = marginX - items[1].targetX + items[1].getCellWidth() / 2;
                }
            }
            // The same two clamps apply vertically, with marginY and item 1's top edge.
            if (contentH + targetCamY < GameConfig.displayHeight - marginY) {
                targetCamY = GameConfig.displayHeight - marginY - contentH;
            }
            if (items[1].targetY + targetCamY - items[1].getCellHeight() / 2 > marginY) {
                targetCamY = marginY - items[1].targetY + items[1].getCellHeight() / 2;
            }
        }
        // Type 36 items shift the camera 30 px left, but never so far that the item's left edge
        // falls under 10 px.
        if (items[this.selected].type == 36) {
            targetCamX -= 30;
            if (items[this.selected].getX() + targetCamX - items[this.selected].getCellWidth() / 2 < 10) {
                targetCamX = items[this.selected].getCellWidth() / 2 - items[this.selected].getX() + 10;
            }
        } else {
            String label;
            // A labeled item in a vertical stack shifts the camera left by half the label's width
            // plus 2, or 12 more if it is adjustable, within the same 10-px floor.
            if (!(label = items[this.selected].getText()).equals("") && items[this.selected].frameCounter % 2 == 1) {
                targetCamX -= GameConfig.fontSet.measureWidth(label) / 2 + 2;
                if (items[this.selected].hasHint()) {
                    targetCamX -= 12;
                }
                if (items[this.selected].getX() + targetCamX - items[this.selected].getCellWidth() / 2 < 10) {
                    targetCamX = items[this.selected].getCellWidth() / 2 - items[this.selected].getX() + 10;
                }
            }
        }
        if (items[this.selected].hasHint()) {
            items[this.selected].reset();
        }
    }

    /**
     * Nearest lower index with the same parent, or the parent's index if there is none.
     */
    private int findPrevSibling(int index) {
        for (int other = index - 1; other > 0; other--) {
            if (items[index].parentIndex == items[other].parentIndex) {
                return other;
            }
        }
        return items[index].parentIndex;
    }

    /**
     * Nearest higher index with the same parent, or -1.
     */
    private int findNextSibling(int index) {
        for (int other = index + 1; other <= lastIndex; other++) {
            if (items[index].parentIndex == items[other].parentIndex) {
                return other;
            }
        }
        return -1;
    }

    /**
     * Lowest-indexed child that is reachable and not small, or -1; findLastChild searches from the
     * top down.
     */
    private int findFirstChild(int parent) {
        for (int child = 1; child <= lastIndex; child++) {
            if (items[child].parentIndex == parent && items[child].isReachable() && !items[child].isSmall()) {
                return child;
            }
        }
        return -1;
    }

    private int findLastChild(int parent) {
        for (int child = lastIndex; child > 0; child--) {
            if (items[child].parentIndex == parent && items[child].isReachable() && !items[child].isSmall()) {
                return child;
            }
        }
        return -1;
    }

    /**
     * Runs on fire and select keys: stops any scroll, then activates the selected item.
     */
    public final void onRelease() {
        scrollDown = false;
        scrollUp = false;
        scrollSpeed = 0;
        if (selected != -1) {
            activateItem(items[selected]);
        }
    }

    /**
     * Ignored while the platform is locked. Otherwise it shows the loading screen, stops the loop,
     * saves the settings synchronously and exits the MIDlet.
     */
    void exitGame() {
        Object before = null;
        if (Platform.isLocked()) {
            return;
        }
        GameConfig.soundEnabled = true;
        stopLoop();
        saveSettings();
        midlet.inst.exit();
    }

    /**
     * Starts loading a game mode on a GameLoadThread, which reads pendingMode and resultPending
     * through the static accessors. Levels from GameConfig.subMode 3 upward first check the stored
     * key again, using the same derivation as init. On mismatch, the key error screen opens
     * instead.
     */
    public final void enterMode(int mode, boolean keepState, boolean fromMenu) {
        if (GameConfig.subMode >= 3) {
            SaveStore storage = new SaveStore("settings", true);
            try {
                GameConfig.emptyString = storage.getString("rk");
                new StringBuffer().append("rk=").append(GameConfig.emptyString).toString();
            } catch (Exception e) {
                GameConfig.emptyString = "";
            }
            if (GameConfig.emptyString == null) {
                GameConfig.emptyString = "";
            }
            String gameKey = GameConfig.sessionId;
            String digits = "";
            String reversed = "";
            for (int i = 0; i < gameKey.length(); i++) {
                if (i % 2 == 0) {
                    digits = new StringBuffer().append(digits).append(9 - Integer.parseInt(gameKey.substring(i, i + 1))).toString();
                }
            }
            for (int i = 0; i < digits.length(); i++) {
                reversed = new StringBuffer().append(reversed)
                        .append(9 - Integer.parseInt(digits.substring(digits.length() - 1 - i, digits.length() - i))).toString();
            }
            String expected = encodeNumber(reversed);
            String entered = "";
            for (int i = 0; i < GameConfig.emptyString.length(); i++) {
                if (GameConfig.emptyString.charAt(i) != ' ') {
                    entered = new StringBuffer().append(entered).append(GameConfig.emptyString.charAt(i)).toString();
                }
            }
            try {
                storage.dispose();
            } catch (Exception e) {
            }
            new StringBuffer().append("kn=").append(expected).toString();
            // levels from 3 on need a valid registration key
            if (!expected.equals(entered)) {
                showErrorScreen();
                return;
            }
        }
        // The busy flag and the repaint bring up the loading screen before the thread starts.
        GameConfig.soundEnabled = true;
        GameConfig.canvas.repaint();
        pendingMode = mode;
        resultPending = false;
        new GameLoadThread(this).start();
    }

    /**
     * Runs an item's action when fire is pressed on it, or when a panel soft key is pressed.
     * Unselectable items only play the denied sound. The sound and music toggles switch between
     * off and their saved volume, and other adjustable items step their value. Everything else
     * dispatches on the item type to open a screen, start a flow or leave.
     */
    private void activateItem(Piece item) {
        if (!item.isSelectable()) {
            GameConfig.soundPlayer.onChanged(GameConfig.deniedSfx, 1);
            return;
        }
        awaitingSelect = false;
        resultCode = -1;
        // Switching sound on restores the saved volume in steps of ten: sfxVolume 70 adjusts by 7,
        // and 0 by 1. Switching it off sets the value to 0 and marks the item at its minimum.
        if (item.type == 10) {
            if (item.value == 0) {
                GameConfig.sfxOn = true;
                if (GameConfig.sfxVolume == 0) {
                    item.adjust(1, true);
                } else {
                    item.adjust(GameConfig.sfxVolume / 10, true);
                }
                onShown();
                return;
            }
            item.value = 0;
            GameConfig.sfxOn = false;
            item.atMin = true;
            GameConfig.soundPlayer.closeCurrent();
            return;
        }
        if (item.type == 24) {
            if (item.value == 0) {
                GameConfig.musicOn = true;
                if (GameConfig.musicVolume == 0) {
                    item.adjust(1, true);
                } else {
                    item.adjust(GameConfig.musicVolume / 10, true);
                }
            } else {
                item.value = 0;
                GameConfig.musicOn = false;
                item.atMin = true;
                if (GameConfig.soundPlayer != null) {
                    GameConfig.soundPlayer.onResume();
                }
            }
            // The confirm sound plays only when music volume is above zero after the toggle.
            if (GameConfig.soundPlayer != null && GameConfig.getMusicVolume() > 0) {
                GameConfig.soundPlayer.onChanged(GameConfig.openSfx, 1);
            }
            return;
        }
        // Type 17 is left out so that it reaches the load branch below instead of being stepped.
        if (item.type != 17 && item.hasHint()) {
            GameConfig.soundPlayer.onChanged(GameConfig.openSfx, 1);
            item.adjust(1, true);
            return;
        }
        GameConfig.soundPlayer.onChanged(GameConfig.openSfx, 1);
        if (centerBg) {
            centerBg = false;
        }
        switch (item.type) {
            case 0:
                // What item type 0 does depends on the screen: it relaunches the session from mode
                // 32, starts the current level from mode 45, or launches -2 from mode 46.
                if (screenMode == 32) {
                    returnIndex = 1;
                    launch(-1);
                    return;
                }
                if (screenMode == 45) {
                    // Levels from 3 upward check the key again. A mismatch launches -3 instead of
                    // the level.
                    if (GameConfig.subMode >= 3) {
                        SaveStore storage = new SaveStore("settings", true);
                        try {
                            GameConfig.emptyString = storage.getString("rk");
                            new StringBuffer().append("rk=").append(GameConfig.emptyString).toString();
                            storage.dispose();
                        } catch (Exception e) {
                            GameConfig.emptyString = "";
                        }
                        if (GameConfig.emptyString == null) {
                            GameConfig.emptyString = "";
                        }
                        String gameKey = GameConfig.sessionId;
                        String digits = "";
                        String reversed = "";
                        for (int i = 0; i < gameKey.length(); i++) {
                            if (i % 2 == 0) {
                                digits = new StringBuffer().append(digits)
                                        .append(9 - Integer.parseInt(gameKey.substring(i, i + 1))).toString();
                            }
                        }
                        for (int i = 0; i < digits.length(); i++) {
                            reversed = new StringBuffer().append(reversed)
                                    .append(9 - Integer.parseInt(digits.substring(digits.length() - 1 - i, digits.length() - i)))
                                    .toString();
                        }
                        String expected = encodeNumber(reversed);
                        String entered = "";
                        for (int i = 0; i < GameConfig.emptyString.length(); i++) {
                            if (GameConfig.emptyString.charAt(i) != ' ') {
                                entered = new StringBuffer().append(entered).append(GameConfig.emptyString.charAt(i)).toString();
                            }
                        }
                        new StringBuffer().append("kn=").append(expected).toString();
                        try {
                            storage.dispose();
                        } catch (Exception e) {
                        }
                        if (expected.equals(entered)) {
                            launch(GameConfig.subMode);
                            break;
                        }
                        launch(-3);
                        return;
                    }
                    launch(GameConfig.subMode);
                    return;
                }
                if (screenMode == 46) {
                    launch(-2);
                    return;
                }
                break;
            case 1:
            case 17:
                {
                    // Reloading the autosave overwrites GameConfig.subMode, so the current value
                    // is restored afterwards. A value of 0 also sets the paused flag.
                    byte savedMode = GameConfig.subMode;
                    loadAutosave();
                    GameConfig.subMode = savedMode;
                    GameConfig.paused = savedMode == 0;
                    enterMode(GameConfig.subMode, false, false);
                    return;
                }
            case 2:
                // Back to the main menu at returnIndex, hiding both panels.
                screenMode = 0;
                showLeftPanel = false;
                showRightPanel = false;
                select(returnIndex);
                return;
            case 4:
            case 26:
                // Hosting: an empty tree, panels 22 and 23, and a Bluetooth server on the map
                // named by mapNames[GameConfig.mapId] plus ".map". returnIndex remembers the entry
                // for the way back.
                screenMode = 4;
                addLeftPanel(22);
                addRightPanel(23);
                returnIndex = selected;
                resetWorld();
                GameConfig.world = new Device();
                Device.currentMap = new StringBuffer().append(mapNames[GameConfig.mapId]).append(".map").toString();
                Device.isServer = true;
                Device.connType = 1;
                startSaveThread();
                channel = new BluetoothServer(GameConfig.world, this);
                GameConfig.world.channelRef = channel;
                return;
            case 5:
                // Joining: an empty tree that onDeviceFound fills as the scanner reports devices,
                // with panel 19 on the left.
                screenMode = 5;
                addLeftPanel(19);
                returnIndex = selected;
                resetWorld();
                GameConfig.world = new Device();
                Device.isServer = false;
                Device.connType = 1;
                startSaveThread();
                screen = new BluetoothScanner(GameConfig.world, this);
                GameConfig.world.screenRef = screen;
                return;
            case 13:
                screenMode = 13;
                // The update check has a 120-second timeout; update polls it in mode 13.
                httpRequest = new HttpRequest(new StringBuffer().append(midlet.inst.getAppProperty("Server-URL")).append("?p=4&dn=").append(GameConfig.deviceInfo)
                        .append("&vr=").append(GameConfig.version).append("&build=1").toString(), 120000L);
                return;
            case 14:
                startConnect(false);
                return;
            case 15:
                // The about text starts just below the screen and crawls up from there.
                textScroll = GameConfig.displayHeight - 1;
                screenMode = 15;
                return;
            case 16:
                exitGame();
                return;
            case 19:
                startLocalFlow(false, false);
                return;
            case 20:
                showRightPanel = false;
                // Clears the device list and calls the scanner's onPause.
                resetWorld();
                screen.onPause();
                return;
            case 21:
                // Device items start at index 1, so the scanner gets the zero-based position.
                // awaitingSelect blocks keys until onResult arrives.
                showRightPanel = false;
                awaitingSelect = true;
                pendingItem = selected;
                screen.onKey(selected - 1);
                return;
            case 22:
                startNetFlow(false, false);
                return;
            case 23:
                showLeftPanel = false;
                showRightPanel = false;
                // Hides both panels and calls open on the server channel.
                channel.open();
                return;
            case 31:
                commitProgress();
                return;
            case 32:
                // From the key error screen, this returns to the main menu with the key item
                // selected. Elsewhere it opens mode 32 with panels 2 and 0 and hides the tree.
                if (screenMode == 63) {
                    screenMode = 0;
                    showLeftPanel = false;
                    showRightPanel = false;
                    select(keyItemIndex);
                    updateCamTargets();
                    return;
                }
                screenMode = 32;
                addLeftPanel(2);
                addRightPanel(0);
                returnIndex = selected;
                selected = -1;
                return;
            case 33:
            case 53:
            case 55:
                // Key entry (type 53) starts from an empty label.
                if (item.type == 53) {
                    item.label = "";
                }
                // Text entry: the mode becomes the item's type (33, 53 or 55), and the camera puts
                // the item near the top so TextEntryMenu can edit its label.
                screenMode = item.type;
                targetCamX = GameConfig.displayWidth / 2 - items[selected].targetX;
                targetCamY = items[selected].getCellHeight() / 2 - items[selected].targetY;
                // Screens 132 px high or less move the item up 20 px more.
                if (GameConfig.displayHeight <= 132) {
                    targetCamY -= 20;
                }
                TextEntryMenu.open(item, item.type == 55);
                return;
            case 35:
                openUrl("http://studio.example", false);
                return;
            case 39:
                startConnect(true);
                break;
            case 49:
                {
                    // Language items start at index 2, so id minus 2 is the language number.
                    LangStrings.applyLanguage(item.id - 2);
                    GameConfig.lang = LangStrings.languageId;
                    centerBg = true;
                    buildMenu();
                    return;
                }
            case 50:
                // Country items also start at index 2, so id minus 2 indexes regEntries.
                listSelection = item.id;
                infoFields = HttpRequest.split((String) regEntries.elementAt(item.id - 2), ";".charAt(0));
                if (registered) {
                    subMode = 6;
                } else {
                    subMode = 2;
                }
                rebuildMenu();
                return;
            case 51:
                // The left panel's back action walks up the registration flow. From the info page
                // it goes to the list, or to the menu when there is one entry. From the list it
                // goes to the menu, or the upgrade screen when registered. From registered info it
                // goes to the upgrade screen. After a key success (subMode 4) the main menu opens
                // at item 1.
                if (subMode == 2) {
                    if (regEntries.size() == 1) {
                        buildMenu();
                        return;
                    }
                    subMode = 1;
                    rebuildMenu();
                    return;
                }
                if (subMode == 1) {
                    if (registered) {
                        onContinue();
                        return;
                    }
                    buildMenu();
                    return;
                }
                if (subMode == 6) {
                    onContinue();
                    return;
                }
                if (subMode == 4) {
                    returnIndex = 1;
                }
                buildMenu();
                return;
            case 52:
                screenMode = 52;
                // The dialog takes field 6 and field 4 plus buildLabel(2) when registered, and
                // fields 5 and 3 plus buildLabel(1) otherwise.
                if (registered) {
                    new StringBuffer().append("sms=").append(buildLabel(2)).toString();
                    dialog = new Dialog(infoFields[6], new StringBuffer().append(infoFields[4]).append(" ").append(buildLabel(2)).toString());
                    return;
                }
                dialog = new Dialog(infoFields[5], new StringBuffer().append(infoFields[3]).append(" ").append(buildLabel(1)).toString());
                return;
            default:
                break;
        }
    }

    /**
     * Leaves a between-rounds screen and hands control back to the world. frameCount is zeroed
     * first because syncStats does nothing otherwise. The grid screen in a networked game only
     * stops the loop. The upgrade screen of a networked game syncs and heals the player, and a
     * client also sends the stats to the host. A local game saves the earned coins; other in-game
     * screens resume sound.
     */
    private void commitProgress() {
        GameConfig.frameCount = 0;
        stopLoop();
        if (screenMode != 34 || Device.connType == 0) {
            if (screenMode == 42) {
                if (!Device.isLocalGame()) {
                    syncStats(playerStats);
                    // Keeps missing health when the maximum returns to its base. With health 30,
                    // max 120 and base 100, the player ends with health 10 and max 100.
                    playerStats.health += playerStats.baseMaxHealth() - playerStats.maxHealth;
                    playerStats.maxHealth = playerStats.baseMaxHealth();
                    if (!Device.isServer) {
                        Device.instance.sendTo(playerStats.id, playerStats);
                        return;
                    }
                    return;
                }
                // Earned coins are added to the saved total and written at once as "wcount0". A
                // store error leaves the total raised in memory only.
                int coins = GameConfig.levelScores[0] + coinsEarned;
                GameConfig.levelScores[0] = coins;
                SaveStore storage = new SaveStore("autosave", true);
                try {
                    storage.setLong("wcount0", coins);
                    storage.save();
                    storage.dispose();
                    new StringBuffer().append("Coins saved ").append(coins).toString();
                } catch (Exception e) {
                    new StringBuffer().append("rms read err coins ").append(e).toString();
                }
                playerStats.health += playerStats.baseMaxHealth() - playerStats.maxHealth;
                playerStats.maxHealth = playerStats.baseMaxHealth();
            } else if (inGame && screenMode != 34) {
                GameConfig.soundPlayer.resume();
            }
            GameConfig.world.onShow(false, false);
        }
    }

    /**
     * Empties the tree, leaving only the root, and resets the parallax. The Bluetooth screens use
     * it before events refill the tree.
     */
    private void resetWorld() {
        selected = -1;
        lastIndex = 0;
        items[0] = new Piece(0, this, -1, -1);
        updateCamTargets();
    }

    /**
     * Creates the bottom-left soft-key panel, with index -2 and no parent. It starts below the
     * screen and targets 2 px from the corner; onKeyPressed activates it with the left soft or
     * fire key.
     */
    private void addLeftPanel(int type) {
        leftPanel = new Piece(-2, this, type, -1);
        leftPanel.targetX = 2 + leftPanel.getCellWidth() / 2;
        leftPanel.targetY = GameConfig.displayHeight - leftPanel.getCellHeight() / 2 - 2;
        leftPanel.setX(leftPanel.getCellWidth() / 2);
        leftPanel.setY(GameConfig.displayHeight + leftPanel.getCellHeight() / 2);
        showLeftPanel = true;
    }

    /**
     * Bottom-right counterpart, activated with the right soft or back key; it starts below and to
     * the right of the screen.
     */
    private void addRightPanel(int type) {
        rightPanel = new Piece(-2, this, type, -1);
        rightPanel.targetX = GameConfig.displayWidth - 2 - rightPanel.getCellWidth() / 2;
        rightPanel.targetY = GameConfig.displayHeight - 2 - rightPanel.getCellHeight() / 2;
        rightPanel.setX(GameConfig.displayWidth + rightPanel.getCellWidth() / 2);
        rightPanel.setY(GameConfig.displayHeight + rightPanel.getCellHeight() / 2);
        showRightPanel = true;
    }

    /**
     * Optionally starts the menu music, then starts a new thread running run. Each call starts
     * another thread.
     */
    public final void startMusic(boolean play) {
        if (play) {
            GameConfig.soundPlayer.playResource("/midi/music_menu.mid", 1);
        }
        threadRunning = true;
        loopThread = new Thread(this);
        loopThread.start();
    }

    /**
     * Calls update and repaints every 40 ms. Otherwise it yields, and it sleeps 100 ms per pass
     * while an HTTP request is outstanding. The loop ends at the first check after threadRunning
     * is cleared.
     */
    public final void run() {
        long lastUpdate = 0L;
        long lastSave = 0L;
        while (threadRunning) {
            Object before = null;
            long stamp = 0L;
            Object after = null;
            if (Platform.now() - lastUpdate >= 40L) {
                update();
                GameScreen2.instance.repaint();
                Object beforeFrame = null;
                long frameStamp = 0L;
                Object afterFrame = null;
                lastUpdate = Platform.now();
            }
            Object beforeCheck = null;
            long checkStamp = 0L;
            Object afterCheck = null;
            if (Platform.now() - lastSave >= 8000L) {
                Object beforeSave = null;
                long saveStamp = 0L;
                Object afterSave = null;
                lastSave = Platform.now();
            }
            Thread.yield();
            if (httpRequest != null && !httpRequest.done) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {
                }
            }
        }
    }

    public final void stopLoop() {
        threadRunning = false;
        try {
            loopThread = null;
        } catch (Exception e) {
        }
    }

    /**
     * Routes a key press. The busy checks come first. Text-entry modes pass the key to
     * TextEntryMenu, waiting screens accept only the left panel key, and the grid handles number
     * keys, '#' and star. Fire selects, the soft keys run panels or commit, and directions
     * navigate or scroll.
     */
    public final void onKeyPressed(int keyCode) {
        Object before = null;
        if (Platform.isBusy()) {
            return;
        }
        // Any new press cancels the repeat of the previous key.
        clearRepeat();
        if (GameConfig.soundEnabled) {
            return;
        }
        if (screenMode != 33 && screenMode != 53 && (screenMode != 55 || dialog != null)) {
            // '#' (KEY_POUND, 35) drops the first 20 characters of the log, and does nothing when
            // fewer remain.
            if (keyCode == 35 && screenMode != 34) {
                try {
                    logText = logText.substring(20, logText.length());
                    return;
                } catch (Exception e) {
                    return;
                }
            }
            // While a request runs (modes 13 and 14) or a dialog is up (52 and 55), only the left
            // panel key works.
            if (screenMode != 13 && screenMode != 14) {
                if (screenMode != 52 && screenMode != 55) {
                    if (screenMode == 34) {
                        GameConfig.soundPlayer.onChanged(GameConfig.moveSfx, 1);
                        // Number keys 1 to 9 (codes 49 to 57) pick a slot on the current page: on
                        // page 1, key 3 selects item 51-49+1+9 = 12.
                        if (keyCode >= 49 && keyCode <= 57) {
                            int idx;
                            if ((idx = keyCode - 49 + 1 + page * 9) <= lastIndex && items[idx].isReachable()) {
                                select(idx);
                            }
                            return;
                        }
                        // '#' moves to the next page, wrapping after the last, and selects its
                        // first slot.
                        if (keyCode == 35) {
                            page++;
                            if (page >= pageCount) {
                                page = 0;
                            }
                            select(page * 9 + 1);
                            return;
                        }
                    }
                    if (keyCode == GameConfig.key1 && screenMode == 42 && subMode == 0) {
                        commitProgress();
                        return;
                    }
                    int gameAction;
                    // The FIRE game action (8) or key5 activates the selected item; on the grid it
                    // takes the selected slot.
                    if ((gameAction = GameScreen2.instance.getGameAction(keyCode)) != 8 && keyCode != GameConfig.key5) {
                        if (keyCode != GameConfig.keyLeftSoft && keyCode != GameConfig.keyFire) {
                            if (keyCode != GameConfig.keyRightSoft && keyCode != GameConfig.keyBack) {
                                if (keyCode != GameConfig.keyStar && keyCode != GameConfig.keyStarAlt) {
                                    byte dir = keyToDir(gameAction, keyCode);
                                    // The about screen and tall registration text scroll instead
                                    // of navigating. Direction 0 (down) sets scrollUp, whose
                                    // negative speed moves the content up.
                                    if (screenMode != 15 && !hasScrollableContent()) {
                                        if (!awaitingSelect) {
                                            // Only real directions arm the repeat; other keys map
                                            // to -1, and handleNavAction ignores them.
                                            if (dir == 0 || dir == 2 || dir == 1 || dir == 3) {
                                                repeatKey = dir;
                                                repeatTimer = 8;
                                            }
                                            handleNavAction(dir, true);
                                        }
                                    } else {
                                        if (dir == 0) {
                                            scrollDown = false;
                                            scrollUp = true;
                                            return;
                                        }
                                        if (dir == 2) {
                                            scrollUp = false;
                                            scrollDown = true;
                                            return;
                                        }
                                    }
                                } else if (screenMode == 34) {
                                    // Star keys on the grid call useUpgrade(false), setting
                                    // lastSlot from the selected slot.
                                    useUpgrade(false);
                                    return;
                                }
                            } else {
                                if (screenMode == 15) {
                                    toggleScrollMode();
                                    return;
                                }
                                if (showRightPanel) {
                                    activateItem(rightPanel);
                                    return;
                                }
                                // The right soft key commits only with no left panel shown, while
                                // in a game, outside the shop modes 45 and 46, and on the upgrade
                                // screen only on its first page.
                                if (!showLeftPanel && inGame && screenMode != 46 && screenMode != 45 && (screenMode != 42 || subMode == 0)) {
                                    commitProgress();
                                    return;
                                }
                            }
                        } else {
                            if (screenMode == 15) {
                                toggleScrollMode();
                                return;
                            }
                            if (showLeftPanel) {
                                activateItem(leftPanel);
                                return;
                            }
                            if (!showRightPanel && inGame && (screenMode != 42 || subMode == 0)) {
                                commitProgress();
                                return;
                            }
                        }
                    } else {
                        if (screenMode == 34) {
                            useUpgrade(true);
                            return;
                        }
                        if (screenMode == 15) {
                            GameConfig.soundPlayer.onChanged(GameConfig.openSfx, 1);
                            toggleScrollMode();
                            return;
                        }
                        if (!awaitingSelect) {
                            onRelease();
                            return;
                        }
                    }
                    return;
                }
                return;
            }
            if ((keyCode == GameConfig.keyLeftSoft || keyCode == GameConfig.keyFire) && showLeftPanel) {
                activateItem(leftPanel);
            }
            return;
        }
        // Text-entry modes send every key to TextEntryMenu.
        TextEntryMenu.handleKey(keyCode);
    }

    /**
     * Releasing down or up stops scrolling in that direction.
     */
    public final void onKeyReleased(int keyCode) {
        clearRepeat();
        int gameAction;
        byte dir;
        if ((dir = keyToDir(gameAction = GameScreen2.instance.getGameAction(keyCode), keyCode)) == 0) {
            scrollUp = false;
            return;
        }
        if (dir == 2) {
            scrollDown = false;
        }
    }

    /**
     * On the about screen the first press starts manual scrolling; the next one returns to the
     * main menu and reselects.
     */
    private void toggleScrollMode() {
        Object before = null;
        if (Platform.isLocked()) {
            return;
        }
        scrollClamped = false;
        if (scrollMode) {
            scrollMode = false;
            screenMode = 0;
            select(selected);
            return;
        }
        scrollMode = true;
        scrollSpeed = 0;
    }

    /**
     * Maps the MIDP game actions DOWN (6), LEFT (2), UP (1) and RIGHT (5), and number keys 8, 4, 2
     * and 6 (codes 56, 52, 50, 54), to 0..3. Anything else gives -1. If several tests match, the
     * last one wins.
     */
    private static byte keyToDir(int gameAction, int keyCode) {
        int dir = -1;
        if (gameAction == 6 || keyCode == 56) {
            dir = 0;
        }
        if (gameAction == 2 || keyCode == 52) {
            dir = 1;
        }
        if (gameAction == 1 || keyCode == 50) {
            dir = 2;
        }
        if (gameAction == 5 || keyCode == 54) {
            dir = 3;
        }
        return (byte) dir;
    }

    /**
     * Only used while joining: appends the device as a type 21 item under the root, lays it out
     * after the others, and stretches the content bounds to it. The first device found becomes
     * selected.
     */
    public final void onDeviceFound(String s) {
        if (screenMode != 5) {
            return;
        }
        lastIndex++;
        items[lastIndex] = new Piece(lastIndex, this, 21, 0, s);
        layoutItem(lastIndex, true);
        positionItem(lastIndex);
        contentW = items[lastIndex].targetX + items[lastIndex].getCellWidth() / 2;
        contentH = items[lastIndex].targetY + items[lastIndex].getCellHeight() / 2;
        if (selected == -1) {
            select(lastIndex);
        }
    }

    /**
     * While joining, a finished search shows the type 20 right panel.
     */
    public final void onSearchFinished() {
        if (screenMode != 5) {
            return;
        }
        addRightPanel(20);
    }

    /**
     * Shows the loading screen, optionally reloads the autosave, stores the mode for the
     * SessionThread, and starts that thread.
     */
    public final void startLevel(int mode, boolean reload) {
        GameConfig.loadProgress = 0;
        GameConfig.soundEnabled = true;
        pendingItem = -1;
        logMessage("START!");
        if (reload) {
            loadAutosave();
        }
        pendingDiff = (byte) mode;
        GameConfig.frameCount = 0;
        GameConfig.canvas.repaint();
        new SessionThread(this).start();
    }

    /**
     * Stores a result code and reacts to it. Codes 0 and 4 mark Bluetooth unavailable and run the
     * local flow; 2 and 5 do the same for the network flow; 3 runs the network flow. Code 1 marks
     * the picked device (value 1) and offers a rescan, while 9 and 10 mark it and run the local
     * flow. Codes 7, 8 and 11 return to the main menu, and 11 also reselects returnIndex. Other
     * codes are only kept for the error icon.
     */
    public final void onResult(int result) {
        resultCode = result;
        awaitingSelect = false;
        // The picked item is read before pendingItem is cleared, because codes 1, 9 and 10 mark
        // it.
        int item = this.pendingItem;
        this.pendingItem = -1;
        if (result == 0) {
            btUnavailable = true;
            startLocalFlow(false, false);
            return;
        }
        if (result == 1) {
            items[item].value = 1;
            addRightPanel(20);
            return;
        }
        if (result == 2) {
            btUnavailable = true;
            startNetFlow(false, false);
            return;
        }
        if (result == 3) {
            startNetFlow(false, false);
            return;
        }
        if (result == 4) {
            btUnavailable = true;
            startLocalFlow(false, false);
            return;
        }
        if (result != 9 && result != 10) {
            if (result == 5) {
                btUnavailable = true;
                startNetFlow(false, false);
                return;
            }
            if (result == 8 || result == 7 || result == 11) {
                showLeftPanel = false;
                screenMode = 0;
            }
            if (result == 11) {
                select(returnIndex);
            }
            return;
        }
        items[item].value = 1;
        startLocalFlow(false, false);
    }

    /**
     * Stores the mode and shows the loading screen. An offline game starts OfflineStartThread and
     * a ready world DelayedExitThread; otherwise the local flow runs, clearing the session when
     * the mode is -3.
     */
    private void launch(int mode) {
        GameConfig.soundEnabled = true;
        this.launchMode = mode;
        GameConfig.canvas.repaint();
        if (Device.connType == 0) {
            new OfflineStartThread(this).start();
            return;
        }
        if (GameConfig.world.isReady()) {
            new DelayedExitThread(this).start();
            return;
        }
        startLocalFlow(true, this.launchMode == -3);
    }

    public final void restartMusic(boolean force) {
        startMusic(true);
    }

    /**
     * Stores the flags for MenuUnloader, shows the scanner, checks the key again and rebuilds the
     * main menu, all before the thread starts.
     */
    private void startLocalFlow(boolean keepProgress, boolean clearSession) {
        this.keepProgress = keepProgress;
        this.clearSession = clearSession;
        pendingItem = -1;
        screen.visible = true;
        verifyKey();
        buildMenu();
        new MenuUnloader(this).start();
    }

    /**
     * Same sequence for a hosted session: the channel is marked done and SceneUnloader runs
     * afterwards.
     */
    public final void startNetFlow(boolean keepProgress, boolean clearSession) {
        this.keepProgress = keepProgress;
        this.clearSession = clearSession;
        channel.done = true;
        verifyKey();
        buildMenu();
        new SceneUnloader(this).start();
    }

    /**
     * Map choice items (type 28) go back to 0 because the map list is read again for the current
     * GameConfig.mpMode.
     */
    public final void loadMapList() {
        for (int index = 1; index <= lastIndex; index++) {
            if (items[index].type == 28) {
                items[index].value = 0;
            }
        }
        mapNames = readMapList(GameConfig.mpMode);
    }

    /**
     * Reads map names for a game type from /maps/list. The first line must be the fixed header, or
     * the list counts as unreadable. Type 0 takes the names in [DM], [TM] and [CTF] sections, type
     * 1 in [TM] and [CTF], type 2 in [CTF] only; each section ends at "end", and blank lines are
     * skipped. Example: for type 1, "[DM] a end [TM] b end" gives {"b"}. No names, or any error,
     * gives {"no map"}.
     */
    private static String[] readMapList(int type) {
        DataInputStream stream = null;
        int state = 0;
        Vector vector = null;
        try {
            String header;
            if (!(header = MapLoader.readLine(stream = new DataInputStream(((Object) midlet.inst).getClass()
                    .getResourceAsStream("/maps/list")))).equals("[XXXYAKAS]")) {
                throw new Exception();
            }
            vector = new Vector<>();
            String line;
            while ((line = MapLoader.readLine(stream)) != null) {
                // State 0 waits for a matching section header; state 1 collects names until "end".
                if (state == 0) {
                    if (type == 0) {
                        if (!line.equals("[DM]") && !line.equals("[TM]") && !line.equals("[CTF]")) {
                            continue;
                        }
                        state = 1;
                        continue;
                    }
                    if (type == 1) {
                        if (!line.equals("[TM]") && !line.equals("[CTF]")) {
                            continue;
                        }
                        state = 1;
                        continue;
                    }
                    if (type == 2 && line.equals("[CTF]")) {
                        state = 1;
                    }
                    continue;
                }
                if (line.equals("end")) {
                    state = 0;
                    continue;
                }
                if (!line.equals("")) {
                    vector.addElement(line);
                }
            }
        } catch (Exception e) {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception e1) {
            }
            new StringBuffer().append("ERROR: get maps list at type ").append(type).toString();
        }
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (Exception e) {
        }
        if (vector != null && vector.size() > 0) {
            String[] names = new String[vector.size()];
            for (int index = 0; index < vector.size(); index++) {
                names[index] = (String) vector.elementAt(index);
            }
            return names;
        }
        return new String[]{"no map"};
    }

    /**
     * Builds a short in-game menu: item 1 (type 31) commits and resumes, item 2 (type 9) holds
     * five settings children, and item 3 is type 32. The world is reset and the sound player
     * paused. The busy flag is set while the items are laid out.
     */
    public final void startTutorial() {
        inGame = true;
        GameConfig.frameCount = 1;
        GameConfig.world.resetAll();
        GameConfig.soundPlayer.pause();
        GameConfig.soundEnabled = true;
        loadBackground(0);
        screenMode = 0;
        showLeftPanel = false;
        showRightPanel = false;
        awaitingSelect = false;
        resultCode = -1;
        returnIndex = 1;
        items[0] = new Piece(0, this, -1, -1);
        items[1] = new Piece(1, this, 31, 0);
        items[2] = new Piece(2, this, 9, 0);
        items[3] = new Piece(3, this, 32, 0);
        items[4] = new Piece(4, this, 10, 2);
        items[5] = new Piece(5, this, 24, 2);
        items[6] = new Piece(6, this, 11, 2);
        items[7] = new Piece(7, this, 60, 2);
        items[8] = new Piece(8, this, 37, 2);
        lastIndex = 8;
        selected = -1;
        contentW = 0;
        contentH = 0;
        for (int index = 0; index <= lastIndex; index++) {
            layoutItem(index, true);
        }
        if (returnIndex > 0) {
            select(returnIndex);
        }
        updateCamTargets();
        GameConfig.soundEnabled = false;
    }

    /**
     * Called when text entry closes. In mode 33 an accepted label becomes the nickname, otherwise
     * the old one is restored. In mode 53 the entered key is checked the same way as in init. In
     * mode 55 an accepted number opens a dialog and keeps that mode.
     */
    public final void onDialogDone(boolean accepted) {
        TextEntryMenu.menuOwner = null;
        if (screenMode == 33) {
            if (accepted) {
                GameConfig.nickname = items[selected].label;
            } else {
                items[selected].label = GameConfig.nickname;
            }
        } else if (screenMode == 53) {
            String label = items[selected].label;
            // The key item's label reverts to its prompt; the entered text survives only in the
            // local copy.
            items[selected].label = LangStrings.getExtraString(30);
            if (accepted) {
                screenMode = 0;
                String gameKey = GameConfig.sessionId;
                String digits = "";
                String reversed = "";
                for (int i = 0; i < gameKey.length(); i++) {
                    if (i % 2 == 0) {
                        digits = new StringBuffer().append(digits).append(9 - Integer.parseInt(gameKey.substring(i, i + 1)))
                                .toString();
                    }
                }
                for (int i = 0; i < digits.length(); i++) {
                    reversed = new StringBuffer().append(reversed)
                            .append(9 - Integer.parseInt(digits.substring(digits.length() - 1 - i, digits.length() - i))).toString();
                }
                String expected = encodeNumber(reversed);
                String entered = "";
                for (int i = 0; i < label.length(); i++) {
                    if (label.charAt(i) != ' ') {
                        entered = new StringBuffer().append(entered).append(label.charAt(i)).toString();
                    }
                }
                new StringBuffer().append("kn=").append(expected).toString();
                // A match stores the key, saves, and shows the success page (subMode 4). A
                // mismatch shows the retry page (subMode 5).
                if (expected.equals(entered)) {
                    GameConfig.emptyString = label;
                    startSaveThread();
                    keyInvalid = false;
                    subMode = 4;
                } else {
                    keyInvalid = true;
                    subMode = 5;
                }
                rebuildMenu();
                return;
            }
            // Cancelling key entry brings back the left back panel.
            showLeftPanel = true;
        } else if (screenMode == 55) {
            String number = items[selected].label;
            items[selected].label = "";
            if (accepted) {
                // The dialog takes the number with a leading "+" and the platform name.
                this.dialog = new Dialog(new StringBuffer().append("+").append(number).toString(), GameConfig.platformName);
                return;
            }
        }
        screenMode = 0;
        select(selected);
    }

    /**
     * Builds the upgrade screen from the player's stats. The root sits at level 1, so its four
     * children form a row (level 2), and their children (slots, items, skills) are vertical lists
     * (level 3). Items 6 to 18 hold slots 1 to 13, items 19 to 23 the five items, and items 24 to
     * 34 the eleven skills. With resume false, a local game resets the world and earned coins
     * start at zero.
     */
    public final void startShopOrUpdate(PlayerStats stats, boolean resume) {
        inGame = true;
        GameConfig.frameCount = 1;
        if (!resume && Device.connType == 0) {
            GameConfig.world.resetAll();
        }
        GameConfig.soundEnabled = true;
        loadBackground(1);
        screenMode = 42;
        showLeftPanel = false;
        showRightPanel = false;
        awaitingSelect = false;
        resultCode = -1;
        returnIndex = 1;
        lastReward = 0;
        subMode = 0;
        if (!resume) {
            coinsEarned = 0;
        }
        this.playerStats = stats;
        lastIndex = 34;
        items[0] = new Piece(0, this, -1, -1);
        // Setting the root to level 1 makes its children a horizontal row and theirs vertical
        // lists.
        items[0].frameCounter = 1;
        items[1] = new Piece(1, this, 31, 0);
        items[2] = new Piece(2, this, 39, 0);
        items[3] = new Piece(3, this, 40, 0);
        items[4] = new Piece(4, this, 41, 0);
        items[5] = new Piece(5, this, 44, 0);
        returnIndex = 2;
        firstSlotItem = 6;
        for (int slot = 1; slot < 14; slot++) {
            items[firstSlotItem + slot - 1] = new Piece(firstSlotItem + slot - 1, this, 42, 3);
            items[firstSlotItem + slot - 1].value = stats.ammo[slot];
            items[firstSlotItem + slot - 1].maxValue = stats.ammo[slot];
            // Without GameConfig.ready, a slot the player has none of and has not unlocked is
            // shown disabled.
            if (!GameConfig.ready && stats.ammo[slot] == 0 && !GameConfig.unlockedLevels[slot]) {
                items[firstSlotItem + slot - 1].disabled = true;
            }
        }
        for (int slot = 0; slot < 5; slot++) {
            items[firstSlotItem + 14 + slot - 1] = new Piece(firstSlotItem + 14 + slot - 1, this, 42, 4);
            items[firstSlotItem + 14 + slot - 1].value = stats.itemCounts[slot];
            items[firstSlotItem + 14 + slot - 1].maxValue = stats.itemCounts[slot];
            if (!GameConfig.ready && stats.itemCounts[slot] == 0 && !GameConfig.unlockedItems[slot]) {
                items[firstSlotItem + 14 + slot - 1].disabled = true;
            }
        }
        // firstSlotItem + 14 + 5 - 1 = 24, the first of the eleven skill items.
        firstStatItem = firstSlotItem + 14 + 5 - 1;
        for (int skill = 0; skill < 11; skill++) {
            items[firstStatItem + skill] = new Piece(firstStatItem + skill, this, 36, 5);
            items[firstStatItem + skill].value = stats.skillLevels[skill];
            items[firstStatItem + skill].maxValue = stats.skillLevels[skill];
        }
        selected = -1;
        contentW = 0;
        contentH = 0;
        for (int index = 0; index <= lastIndex; index++) {
            layoutItem(index, true);
        }
        if (returnIndex > 0) {
            select(returnIndex);
        }
        updateCamTargets();
        GameConfig.soundEnabled = false;
        if (!threadRunning) {
            startMusic(false); // the armory's own loop (requests, SMS, reward timer); commitProgress stops it
        }
    }

    /**
     * Builds the grid screen: 19 slot items on three pages of 3x3, inside an 8x8-cell window
     * centered on screen. Items 1 to 14 show ammo 0 to 13, and items 15 to 19 show item counts 0
     * to 4. The highlight starts on the slot after stats.extraCount.
     */
    public final void startSkirmish(PlayerStats stats) {
        this.playerStats = stats;
        inGame = true;
        GameConfig.frameCount = 1;
        if (Device.connType == 0) {
            GameConfig.world.resetAll();
        }
        screenMode = 34;
        showLeftPanel = false;
        showRightPanel = false;
        awaitingSelect = false;
        resultCode = -1;
        returnIndex = stats.extraCount + 1;
        // extraCount -1 gives 0, which is replaced by the first slot.
        if (returnIndex == 0) {
            returnIndex = 1;
        }
        lastIndex = 19;
        items[0] = new Piece(0, this, -1, -1);
        page = 0;
        contentW = 8;
        contentH = 8;
        // The window is centered and the camera is placed at once, with no easing.
        targetCamX = (GameConfig.displayWidth - contentW * frameW) / 2;
        targetCamY = (GameConfig.displayHeight - contentH * frameH) / 2;
        camX = targetCamX;
        camY = targetCamY;
        // With 20-px cells (160 px) and 44-px icons, the first column starts (160-132)/2+1 = 15 px
        // in. Neighboring icons overlap by 2 px.
        int gapX = (contentW * frameW - weaponIcons.frameWidth * 3) / 2 + 1;
        int gapY = (contentH * frameH - weaponIcons.frameHeight * 3) / 2 + 1;
        // 3x3 grid per page
        for (int index = 1; index <= lastIndex; index++) {
            int slot = (index - 1) % 9;
            items[index] = new Piece(index, this, 34, 0);
            int col = slot % 3;
            int row = slot / 3;
            items[index].targetX = targetCamX + gapX + (weaponIcons.frameWidth - 2) * col;
            items[index].targetY = targetCamY + gapY + (weaponIcons.frameHeight - 2) * row;
            items[index].setX(items[index].targetX);
            items[index].setY(items[index].targetY);
            if (index <= 14) {
                items[index].value = stats.ammo[index - 1];
            } else {
                items[index].value = stats.itemCounts[index - 1 - 14];
            }
        }
        select(returnIndex);
        scrollX = items[selected].getX();
        scrollY = items[selected].getY();
        GameConfig.soundEnabled = false;
    }

    /**
     * Ignored while the platform is locked. Otherwise it opens shop screen 46 (type 1) or 45 (any
     * other type), with an empty tree and only the type 0 right panel, whose action launches the
     * level.
     */
    public final void startShop(int type) {
        Object before = null;
        if (Platform.isLocked()) {
            return;
        }
        inGame = true;
        GameConfig.frameCount = 1;
        shopType = type;
        GameConfig.world.resetAll();
        GameConfig.canvas.repaint();
        if (shopType == 1) {
            screenMode = 46;
        } else {
            screenMode = 45;
        }
        showRightPanel = false;
        awaitingSelect = false;
        resultCode = -1;
        addRightPanel(0);
        loadBackground(0);
        lastIndex = 0;
        selected = -1;
        contentW = 0;
        contentH = 0;
        updateCamTargets();
        GameConfig.soundEnabled = false;
    }

    /**
     * Acts on the selected grid slot, unless it is empty. Fire (open true) makes slots 1 to 14
     * current through extraCount, or uses the item for slots 15 to 19. Star records lastSlot
     * instead. Both end by committing.
     */
    private void useUpgrade(boolean open) {
        if (selected <= 0) {
            return;
        }
        if (items[selected].value == 0) {
            GameConfig.soundPlayer.onChanged(GameConfig.deniedSfx, 1);
            return;
        }
        GameConfig.soundPlayer.onChanged(GameConfig.openSfx, 1);
        if (selected <= 14) {
            if (open) {
                playerStats.extraCount = selected - 1;
            } else {
                playerStats.lastSlot = selected - 1;
            }
        } else if (open) {
            byte idx = (byte) (selected - 1 - 14);
            playerStats.useItem(idx, false);
        } else {
            playerStats.lastSlot = selected - 1;
        }
        commitProgress();
    }

    /**
     * Restores every setting from the "settings" store, starting from defaults. A read error keeps
     * the defaults and saves them. A saved version that differs from the running one clears
     * needUpdate. An empty game key also resets to defaults and saves.
     */
    public static void loadSettings() {
        GameConfig.initSettings();
        SaveStore storage = new SaveStore("settings", true);
        try {
            GameConfig.running = storage.getBoolean("first");
            GameConfig.musicVolume = storage.getInt("music volume");
            GameConfig.sfxVolume = storage.getInt("sfx volume");
            GameConfig.vibrateOn = storage.getBoolean("vibra");
            GameConfig.lowGfx = storage.getBoolean("gfx level");
            GameConfig.nickname = storage.getString("nickname");
            GameConfig.botCount = storage.getInt("bots");
            GameConfig.mapId = storage.getInt("map id");
            GameConfig.mpMode = storage.getInt("mp mode");
            GameConfig.mpTrain = storage.getBoolean("mp train");
            // gameState and ready mirror mpMode and mpTrain.
            GameConfig.gameState = (byte) GameConfig.mpMode;
            GameConfig.ready = GameConfig.mpTrain;
            GameConfig.musicOn = storage.getBoolean("music on");
            GameConfig.sfxOn = storage.getBoolean("sfx on");
            GameConfig.bloodOn = storage.getBoolean("blood");
            GameConfig.country = storage.getInt("country");
            GameConfig.lang = storage.getInt("lang");
            GameConfig.needUpdate = storage.getBoolean("need update");
            GameConfig.lastUpdate = storage.getLong("last update");
            String version = storage.getString("version");
            GameConfig.emptyString = storage.getString("rk");
            GameConfig.sessionId = storage.getString("gk");
            GameConfig.teamColor = storage.getByte("team color");
            GameConfig.botsLevel = storage.getByte("bots level");
            GameConfig.friendlyFire = storage.getBoolean("friendly fire");
            GameConfig.teamBalance = storage.getByte("team balance");
            GameConfig.isEricsson = storage.getBoolean("sound detail");
            GameConfig.hintsEnabled = storage.getBoolean("tips");
            GameConfig.ericssonDetected = storage.getBoolean("weather");
            if (!version.equals(GameConfig.version)) {
                GameConfig.needUpdate = false;
            }
            storage.dispose();
        } catch (Exception e) {
            GameConfig.initSettings();
            startSaveThread();
        }
        if (GameConfig.sessionId == null) {
            GameConfig.sessionId = "";
        }
        if (GameConfig.sessionId.equals("")) {
            GameConfig.initSettings();
            startSaveThread();
        }
    }

    /**
     * Restores progress from the "autosave" store. Each array is read as a count followed by
     * indexed keys ("wcount0", "wknown0", ...). Any error falls back to initArrays and starts a
     * backup thread.
     */
    private static void loadAutosave() {
        GameConfig.initArrays();
        SaveStore storage = new SaveStore("autosave", true);
        try {
            GameConfig.mode = storage.getByte("levels completed");
            GameConfig.subMode = storage.getByte("cur level");
            GameConfig.lastTick = storage.getLong("xp");
            byte weaponTypes = storage.getByte("wtypes");
            for (int i = 0; i < weaponTypes; i++) {
                GameConfig.levelScores[i] = storage.getInt(new StringBuffer().append("wcount").append(i).toString());
                GameConfig.unlockedLevels[i] = storage.getBoolean(new StringBuffer().append("wknown").append(i).toString());
            }
            byte skills = storage.getByte("sks");
            for (int i = 0; i < skills; i++) {
                GameConfig.statCounts[i] = storage.getInt(new StringBuffer().append("sk").append(i).toString());
            }
            byte pickupTypes = storage.getByte("pitypes");
            for (int i = 0; i < pickupTypes; i++) {
                GameConfig.itemCounts[i] = storage.getInt(new StringBuffer().append("picount").append(i).toString());
                GameConfig.unlockedItems[i] = storage.getBoolean(new StringBuffer().append("piknown").append(i).toString());
            }
            GameConfig.selectedSlot = storage.getByte("primr");
            GameConfig.lastSlot = storage.getByte("secnd");
            storage.dispose();
            return;
        } catch (Exception e) {
            new StringBuffer().append("rms read err autosave ").append(e).toString();
            GameConfig.initArrays();
            startBackup();
            return;
        }
    }

    public static void startSaveThread() {
        new RunnerThread().start();
    }

    /**
     * Writes every setting that loadSettings reads, under the same keys and synchronously; int
     * values go through setLong.
     */
    private static void saveSettings() {
        SaveStore storage;
        (storage = new SaveStore("settings", false)).setBoolean("first", GameConfig.running);
        storage.setLong("music volume", GameConfig.musicVolume);
        storage.setLong("sfx volume", GameConfig.sfxVolume);
        storage.setBoolean("vibra", GameConfig.vibrateOn);
        storage.setBoolean("gfx level", GameConfig.lowGfx);
        storage.setString("nickname", GameConfig.nickname);
        storage.setLong("bots", GameConfig.botCount);
        storage.setLong("map id", GameConfig.mapId);
        storage.setLong("mp mode", GameConfig.mpMode);
        storage.setBoolean("music on", GameConfig.musicOn);
        storage.setBoolean("sfx on", GameConfig.sfxOn);
        storage.setBoolean("blood", GameConfig.bloodOn);
        storage.setLong("country", GameConfig.country);
        storage.setLong("lang", GameConfig.lang);
        storage.setBoolean("need update", GameConfig.needUpdate);
        storage.setLong("last update", GameConfig.lastUpdate);
        storage.setString("version", GameConfig.version);
        storage.setString("rk", GameConfig.emptyString);
        storage.setString("gk", GameConfig.sessionId);
        storage.setByte("team color", GameConfig.teamColor);
        storage.setByte("bots level", GameConfig.botsLevel);
        storage.setBoolean("friendly fire", GameConfig.friendlyFire);
        storage.setByte("team balance", GameConfig.teamBalance);
        storage.setBoolean("sound detail", GameConfig.isEricsson);
        storage.setBoolean("tips", GameConfig.hintsEnabled);
        storage.setBoolean("weather", GameConfig.ericssonDetected);
        storage.setBoolean("mp train", GameConfig.mpTrain);
        storage.save();
        storage.dispose();
    }

    /**
     * Copies the player's 14 ammo counts, 11 skill levels, 5 item counts and two slot choices into
     * GameConfig, then starts a backup thread. It only works while frameCount is 0, which
     * commitProgress ensures.
     */
    public static void syncStats(PlayerStats stats) {
        if (GameConfig.frameCount != 0) {
            return;
        }
        for (int i = 0; i < 14; i++) {
            GameConfig.levelScores[i] = stats.ammo[i];
        }
        for (int i = 0; i < 11; i++) {
            GameConfig.statCounts[i] = stats.skillLevels[i];
        }
        for (int i = 0; i < 5; i++) {
            GameConfig.itemCounts[i] = stats.itemCounts[i];
        }
        GameConfig.selectedSlot = (byte) stats.extraCount;
        GameConfig.lastSlot = (byte) stats.lastSlot;
        startBackup();
    }

    private static void startBackup() {
        new StatsBackupThread().start();
    }

    /**
     * Hands the address to the platform. Under MIDP, platformRequest returns true when the MIDlet
     * must exit for the request to proceed, so the game exits then, or whenever exitAfter is set.
     * An exception returns to the main menu.
     */
    private void openUrl(String url, boolean exitAfter) {
        boolean platformRequest;
        try {
            platformRequest = midlet.inst.platformRequest(url);
        } catch (Exception e) {
            screenMode = 0;
            return;
        }
        if (platformRequest || exitAfter) {
            exitGame();
        }
    }

    /**
     * Fallback when the server gives no text. It tries the copy in the record store (regStep 1),
     * then /reg.txt (regStep 2). If neither passes checkKey and parses, the result is code 11.
     */
    private void handleRegistration() {
        regStep = 1;
        String stored;
        if ((stored = readRegistration()) != null && checkKey(stored) && saveRegistration(stored)) {
            return;
        }
        GameMenu self = this;
        regStep = 2;
        String bundled;
        if ((bundled = self.readRegFile()) == null || !checkKey(bundled) || !self.saveRegistration(bundled)) {
            self.onResult(11);
        }
    }

    /**
     * Record 1 of the "registration" store as UTF-8. Any failure, including a missing store, gives
     * null.
     */
    private static String readRegistration() {
        try {
            RecordStore store = RecordStore.openRecordStore("registration", false);
            String text = new String(store.getRecord(1), "UTF-8");
            store.closeRecordStore();
            return text;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads the bundled /reg.txt whole. Any failure gives null.
     */
    private String readRegFile() {
        try {
            Class type = getClass();
            String path = "/reg.txt";
            Class resourceClass = type;
            Object before = null;
            Object after = null;
            DataInputStream stream;
            byte[] data = new byte[(stream = new DataInputStream(Platform.openResource(resourceClass, path))).available()];
            stream.read(data);
            return new String(data, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Parses registration text split on '\r'. Lines between "[GameInfo]" or "[Countries]" and
     * "[end]" belong to that section. Country lines are collected, and only text from the server
     * may change needUpdate. The text is then saved to record 1 and the flow page chosen. It
     * returns false when no country lines exist or parsing throws.
     */
    private boolean saveRegistration(String s) {
        String[] lines = HttpRequest.split(s, '\r');
        int section = -1;
        regEntries = new Vector<>();
        try {
            for (int i = 0; i < lines.length; i++) {
                String line;
                if (!(line = lines[i]).equals("")) {
                    if (section == -1) {
                        if (line.indexOf("[GameInfo]") != -1) {
                            section = 0;
                        } else if (line.indexOf("[Countries]") != -1) {
                            section = 1;
                        }
                    } else if (line.indexOf("[end]") != -1) {
                        section = -1;
                    } else if (section == 0) {
                        if (regStep == 0) {
                            // A GameInfo line containing "no" clears needUpdate; otherwise one
                            // containing "yes" sets it.
                            if (line.indexOf("no") != -1) {
                                GameConfig.needUpdate = false;
                            } else if (line.indexOf("yes") != -1) {
                                GameConfig.needUpdate = true;
                            }
                        }
                    } else if (section == 1) {
                        regEntries.addElement(line);
                    }
                }
            }
            Object before = null;
            long stamp = 0L;
            Object after = null;
            // The check time is saved even when no country lines are found.
            GameConfig.lastUpdate = Platform.now();
            startSaveThread();
            if (regEntries.size() == 0) {
                return false;
            }
            listSelection = 0;
            // keep only the entry for the player's country, if there is one
            for (int i = 0; i < regEntries.size(); i++) {
                String entry;
                String[] parts;
                // Entries with fewer than ten ';' fields are dropped. The first entry whose field
                // 1 equals GameConfig.country replaces the whole list.
                if ((parts = HttpRequest.split(entry = (String) regEntries.elementAt(i), ";".charAt(0))) != null && parts.length >= 10) {
                    if (Integer.parseInt(parts[1]) == GameConfig.country) {
                        regEntries.removeAllElements();
                        regEntries.addElement(entry);
                        break;
                    }
                } else {
                    regEntries.removeElementAt(i);
                    i--;
                }
            }
            String text = s;
            GameMenu self = this;
            try {
                RecordStore store = RecordStore.openRecordStore("registration", true);
                byte[] bytes = text.getBytes("UTF-8");
                // A new store has next record id 1, so the first save adds record 1 and later
                // saves overwrite it.
                if (store.getNextRecordID() == 1) {
                    store.addRecord(bytes, 0, bytes.length);
                } else {
                    store.setRecord(1, bytes, 0, bytes.length);
                }
                store.closeRecordStore();
                self.registrationSaved = true;
            } catch (Exception e) {
                logMessage(new StringBuffer().append("error save reg ").append(e).toString());
            }
            // A single entry goes straight to its info page (2, or 6 when registered); several
            // open the list (subMode 1).
            if (regEntries.size() == 1) {
                infoFields = HttpRequest.split((String) regEntries.elementAt(0), ";".charAt(0));
                if (!registered) {
                    subMode = 2;
                } else {
                    subMode = 6;
                }
            } else {
                subMode = 1;
            }
            rebuildMenu();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Builds the tree for the current registration page, under the busy flag. Each page sets
     * lastIndex one past its last item and decrements it afterwards. Page 1 lists the countries
     * from index 2, page 2 shows the info text with dialog and key items, 3 confirms the country,
     * 4 reports success, 5 asks for the key again, 6 shows registered info, and 7 shows a wait
     * text and starts DelayedLoader.
     */
    private void rebuildMenu() {
        GameConfig.soundEnabled = true;
        if (registered) {
            screenMode = 42;
        } else {
            screenMode = 0;
        }
        dialog = null;
        int selectIdx = 1;
        this.items[0] = new Piece(0, this, -1, -1);
        if (subMode == 1) {
            // Entries go at index 2 and up, leaving item 1 for the type 62 entry added below.
            lastIndex = regEntries.size() + 2;
            for (int entryIndex = 0; entryIndex < regEntries.size(); entryIndex++) {
                Piece[] list = this.items;
                String entry = (String) regEntries.elementAt(entryIndex);
                char separator = ";".charAt(0);
                String copy = entry;
                String[] parts;
                list[entryIndex + 2] = new Piece(entryIndex + 2, this, 50, 0, (parts = HttpRequest.split(entry, separator))[0]);
            }
            if (listSelection > 0) {
                selectIdx = listSelection;
            } else {
                selectIdx = 2;
            }
            this.items[1] = new Piece(1, this, 62, 0);
        } else if (subMode == 2) {
            useRichText = LangStrings.rightToLeft || infoFields[2].equals("1");
            String dot = ".";
            // The closing "." is added only when field 7 does not already end with one.
            if (infoFields[7].substring(infoFields[7].length() - 1, infoFields[7].length()).equals(".")) {
                dot = "";
            }
            lastIndex = 4;
            if (useRichText) {
                this.items[1] = new Piece(1, this, 54, 0,
                        new StringBuffer().append(LangStrings.getExtraString(25)).append(" ").append(infoFields[3]).append(" ").append(buildLabel(1))
                        .append(" ").append(LangStrings.getExtraString(26)).append(" ").append(infoFields[5]).append(". ").append(LangStrings.getExtraString(27))
                        .append(" ").append(infoFields[7]).append(dot).toString());
            } else {
                this.items[1] = new Piece(1, this, 54, 0,
                        new StringBuffer().append(LangStrings.getExtraString(25)).append(GameConfig.fontSet.alphabetLow).append(" ").append(infoFields[3]).append(" ")
                        .append(buildLabel(1)).append(GameConfig.fontSet.alphabetHigh).append(" ").append(LangStrings.getExtraString(26)).append(GameConfig.fontSet.alphabetLow).append(" ")
                        .append(infoFields[5]).append(GameConfig.fontSet.alphabetHigh).append(". ").append(LangStrings.getExtraString(27)).append(" ").append(infoFields[7])
                        .append(dot).toString());
            }
            this.items[2] = new Piece(2, this, 52, 0, LangStrings.getExtraString(29));
            this.items[3] = new Piece(3, this, 53, 0, LangStrings.getExtraString(30));
            selectIdx = 2;
        } else if (subMode == 3) {
            // The chosen entry's country number is kept and saved, so later parses pick this
            // entry.
            GameConfig.country = Integer.parseInt(infoFields[1]);
            startSaveThread();
            lastIndex = 3;
            this.items[1] = new Piece(1, this, 54, 0,
                    new StringBuffer().append(LangStrings.getExtraString(28)).append("\n").append(LangStrings.getExtraString(34)).toString());
            this.items[2] = new Piece(2, this, 53, 0, LangStrings.getExtraString(30));
            selectIdx = 2;
        } else if (subMode == 4) {
            lastIndex = 2;
            this.items[1] = new Piece(1, this, 54, 0, LangStrings.getExtraString(31));
            selectIdx = 1;
        } else if (subMode == 5) {
            lastIndex = 3;
            this.items[1] = new Piece(1, this, 54, 0, LangStrings.getExtraString(32));
            this.items[2] = new Piece(2, this, 53, 0, LangStrings.getExtraString(30));
            selectIdx = 2;
        } else if (subMode == 6) {
            useRichText = LangStrings.rightToLeft || infoFields[2].equals("1");
            String dot = ".";
            if (infoFields[7].substring(infoFields[7].length() - 1, infoFields[7].length()).equals(".")) {
                dot = "";
            }
            lastIndex = 3;
            if (useRichText) {
                this.items[1] = new Piece(1, this, 54, 0,
                        new StringBuffer().append(LangStrings.getExtraString(27)).append(" ").append(infoFields[8]).append(dot).toString());
            } else {
                this.items[1] = new Piece(1, this, 54, 0,
                        new StringBuffer().append(LangStrings.getExtraString(27)).append(" ").append(infoFields[8]).append(dot).toString());
            }
            this.items[2] = new Piece(2, this, 52, 0, LangStrings.getExtraString(29));
            selectIdx = 2;
        } else if (subMode == 7) {
            lastIndex = 2;
            this.items[1] = new Piece(1, this, 54, 0,
                    new StringBuffer().append(LangStrings.getExtraString(28)).append("\n").append(LangStrings.getExtraString(33)).toString());
            selectIdx = 1;
            showLeftPanel = false;
            new DelayedLoader(this).start();
        }
        // Turns the one-past value set above into the highest filled index: page 2 sets 4, leaving
        // items 1 to 3.
        lastIndex--;
        if (subMode != 7) {
            addLeftPanel(51);
        }
        contentW = 0;
        contentH = 0;
        for (int index = 0; index <= lastIndex; index++) {
            layoutItem(index, true);
        }
        selected = -1;
        GameConfig.soundEnabled = false;
        select(selectIdx);
        // Tall registration text starts scrolled to the top.
        if (hasScrollableContent()) {
            camY = 0;
            targetCamY = 0;
        }
        updateCamTargets();
    }

    /**
     * Checks that registration text carries a matching checksum. Every line containing ';' adds
     * all but its last 10 characters to a payload. Each payload byte adds value + 719 % value +
     * position, and the key is 479001599 % sum % 987654321. The text passes if any ';' line ends
     * in those 10 digits. Example: payload "A" (65) sums 65+69+0 = 134, giving key 107, so a line
     * must end "0000000107".
     */
    private static boolean checkKey(String s) {
        new StringBuffer().append("str=").append(s).toString();
        try {
            if (s.equals("")) {
                return false;
            }
            String[] lines = HttpRequest.split(s, '\r');
            String payload = "";
            // every line carries a 10-digit checksum at its end
            for (int i = 0; i < lines.length; i++) {
                if (lines[i].indexOf(";") != -1) {
                    new StringBuffer().append("string = ").append(lines[i]).toString();
                    payload = new StringBuffer().append(payload).append(lines[i].substring(0, lines[i].length() - 10)).toString();
                }
            }
            new StringBuffer().append("s1=").append(payload).toString();
            byte[] bytes = payload.getBytes("UTF-8");
            long sum = 0L;
            for (int i = 0; i < bytes.length; i++) {
                int value;
                if (bytes[i] < 0) {
                    value = bytes[i] + 256;
                } else {
                    value = bytes[i];
                }
                // A zero byte makes 719 % 0 throw, and an empty payload leaves sum 0 for the
                // modulo below; both end in the catch and return false.
                sum += (long) (value + 719 % value + i);
            }
            long mod;
            long key = (mod = 479001599L % sum) % 987654321L;
            new StringBuffer().append("k=").append(key).toString();
            for (int i = 0; i < lines.length; i++) {
                if (lines[i].indexOf(";") != -1
                        && key == Long.parseLong(lines[i].substring(lines[i].length() - 10, lines[i].length()))) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            new StringBuffer().append("reg ").append(e).toString();
            return false;
        }
    }

    /**
     * Builds the label added to the dialog text. The device code is cut or zero-padded to 5
     * digits, "0" and kind are appended, and the result is encoded; then come the flipped
     * even-position digits of the game key, encoded too. Example: device code "42" with kind 1
     * gives "0004201", that is 4201 = 60*70+1, encoded "vabe" inside "ppy a" … "r ". A non-numeric
     * device code makes parseLong throw.
     */
    private static String buildLabel(int kind) {
        String code;
        if ((code = GameConfig.deviceInfo).length() > 5) {
            code = code.substring(0, 5);
        }
        for (; code.length() < 5; code = new StringBuffer().append("0").append(code).toString()) {
        }
        String gameKey = GameConfig.sessionId;
        String digits = "";
        for (int i = 0; i < gameKey.length(); i++) {
            if (i % 2 == 0) {
                digits = new StringBuffer().append(digits).append(9 - Integer.parseInt(gameKey.substring(i, i + 1))).toString();
            }
        }
        return new StringBuffer().append("ppy a")
                .append(encodeNumber(new StringBuffer().append(code).append("0").append(kind).toString())).append("r ")
                .append(encodeNumber(digits)).toString();
    }

    // writes a decimal number as consonant-vowel syllables
    public static String encodeNumber(String s) {
        if (s == null) {
            return "";
        }
        if (s.equals("")) {
            return "";
        }
        // Base 70: each digit is one consonant (digit / 5) followed by one vowel (digit % 5).
        // Example: "531" is 7*70+41, giving "di" then "ne", so "dine".
        int radix = consonants.length * vowels.length;
        String text = s;
        Vector vector = new Vector<>();
        // Non-digit text throws NumberFormatException. Zero or a negative value gives an empty
        // result, since the loop never runs.
        long value = Long.parseLong(text);
        while (value > 0L) {
            long digit = value % radix;
            value /= (long) radix;
            vector.addElement(new Integer((int) digit));
        }
        // Remainders come out least significant first, so they are reversed to put the most
        // significant syllable first.
        int[] digits = new int[vector.size()];
        for (int i = 0; i < vector.size(); i++) {
            digits[i] = (Integer) vector.elementAt(vector.size() - i - 1);
        }
        int[] ordered = digits;
        String result = "";
        for (int i = 0; i < ordered.length; i++) {
            result = new StringBuffer().append(result).append(consonants[ordered[i] / vowels.length]).append(vowels[ordered[i] % vowels.length])
                    .toString();
        }
        return result;
    }

    /**
     * Skips reloading the background already held. On failure it keeps the previous image and id.
     */
    public static void loadBackground(int id) {
        if (id == backId) {
            return;
        }
        try {
            backImage = Image.createImage(new StringBuffer().append("/menu/menu_back").append(id).append(".png").toString());
            backId = id;
        } catch (Exception e) {
            new StringBuffer().append("back ex").append(id).append(":").append(e).toString();
        }
    }

    private void clearRepeat() {
        repeatKey = -1;
        repeatTimer = 0;
    }

    /**
     * Draws a large centered icon with text under it. Screens no wider than 132 px and under 160
     * px high skip the icon when there is text to show, and put the text at y=20 instead. The icon
     * sits 20 px above center.
     */
    public static void drawDialogText(Graphics graphics, int frame, String s) {
        int textY;
        if (!s.equals("") && GameConfig.hintsEnabled && GameConfig.displayWidth <= 132 && GameConfig.displayHeight < 160) {
            textY = 20;
        } else {
            int iconY = (GameConfig.displayHeight - bigIcons.frameHeight) / 2 - 20;
            bigIcons.frameIndex = frame;
            bigIcons.setDrawPosition((GameConfig.displayWidth - bigIcons.frameWidth) / 2, iconY);
            bigIcons.draw(graphics);
            textY = iconY + bigIcons.frameHeight;
        }
        if (!s.equals("") && GameConfig.hintsEnabled) {
            if (LangStrings.rightToLeft) {
                graphics.setColor(255, 255, 255);
                BitmapFont.drawSystemText(graphics, s, GameConfig.displayWidth / 2, textY, GameConfig.displayWidth - 12, 2);
                return;
            }
            GameConfig.fontSet.drawText(graphics, s, GameConfig.displayWidth / 2, textY, GameConfig.displayWidth - 12, 2);
        }
    }

    /**
     * Menu music restarts only outside a game.
     */
    public final void onShown() {
        if (!inGame) {
            GameConfig.soundPlayer.playResource("/midi/music_menu.mid", 1);
        }
    }

    /**
     * Appends a message and a space to the log text.
     */
    public static void logMessage(String s) {
        logText = new StringBuffer().append(logText).append(s).append(" ").toString();
    }

    /**
     * Only the registration info page (subMode 2 in the main menu mode) scrolls, and only when its
     * content is taller than the screen.
     */
    private boolean hasScrollableContent() {
        if (subMode == 2 && screenMode == 0 && contentH > GameConfig.displayHeight) {
            return true;
        }
        return false;
    }

    /**
     * Content height plus the bottom margin; update uses it to limit scrolling.
     */
    private int bottomLimit() {
        return contentH + marginY;
    }

    /**
     * Reads the stored key again and recomputes keyInvalid with the same derivation as init. The
     * start flows call it before rebuilding the menu, so the key item appears or disappears.
     */
    private void verifyKey() {
        SaveStore storage = new SaveStore("settings", true);
        try {
            GameConfig.emptyString = storage.getString("rk");
            new StringBuffer().append("rk=").append(GameConfig.emptyString).toString();
        } catch (Exception e) {
            GameConfig.emptyString = "";
        }
        if (GameConfig.emptyString == null) {
            GameConfig.emptyString = "";
        }
        String gameKey = GameConfig.sessionId;
        String digits = "";
        String reversed = "";
        for (int i = 0; i < gameKey.length(); i++) {
            if (i % 2 == 0) {
                digits = new StringBuffer().append(digits).append(9 - Integer.parseInt(gameKey.substring(i, i + 1))).toString();
            }
        }
        for (int i = 0; i < digits.length(); i++) {
            reversed = new StringBuffer().append(reversed)
                    .append(9 - Integer.parseInt(digits.substring(digits.length() - 1 - i, digits.length() - i))).toString();
        }
        String expected = encodeNumber(reversed);
        String entered = "";
        for (int i = 0; i < GameConfig.emptyString.length(); i++) {
            if (GameConfig.emptyString.charAt(i) != ' ') {
                entered = new StringBuffer().append(entered).append(GameConfig.emptyString.charAt(i)).toString();
            }
        }
        new StringBuffer().append("kn=").append(expected).toString();
        if (expected.equals(entered)) {
            keyInvalid = false;
        } else {
            keyInvalid = true;
        }
        try {
            storage.dispose();
        } catch (Exception e) {
        }
    }

    /**
     * Resets the world and clears waiting state, then launches -3 to exit or -1 otherwise.
     */
    public final void onBack(boolean exit) {
        GameConfig.frameCount = 1;
        GameConfig.world.resetAll();
        awaitingSelect = false;
        resultCode = -1;
        if (exit) {
            launch(-3);
            return;
        }
        launch(-1);
    }

    /**
     * Opens the key error screen: panel 32 on the left, which goes back to the key item, and panel
     * 14 on the right. The tree stays hidden.
     */
    public final void showErrorScreen() {
        screenMode = 63;
        loadBackground(0);
        addRightPanel(14);
        addLeftPanel(32);
        returnIndex = keyItemIndex;
        selected = -1;
    }

    /**
     * Tiles the translucent image across a band of the given height at the bottom of the screen,
     * with the line image centered just above it.
     */
    private static void drawBackground(Graphics graphics, int height) {
        int tileW = transparentTile.getWidth();
        int tileH = transparentTile.getHeight();
        for (int x = 0; x < GameConfig.displayWidth; x += tileW) {
            for (int y = GameConfig.displayHeight - height; y < GameConfig.displayHeight; y += tileH) {
                graphics.drawImage(transparentTile, x, y, 0);
            }
        }
        graphics.drawImage(lineImage, (GameConfig.displayWidth - lineImage.getWidth()) / 2, GameConfig.displayHeight - height - lineImage.getHeight(), 0);
    }

    /**
     * Lists the languages as type 49 items from index 2, with a type 61 item at 1. The loop ends
     * on the exception thrown once an index runs past the table. lastIndex 2 applies language 0
     * and lastIndex below 2 the defaults, both going straight to the main menu; otherwise the
     * chooser opens as screenMode 49.
     */
    private void loadLanguages() {
        items[0] = new Piece(0, this, -1, -1);
        items[1] = new Piece(1, this, 61, 0);
        int n = 2;
        try {
            // the table holds three entries per language; the loop ends at the array bound
            int tableIndex = 0;
            while (true) {
                items[n] = new Piece(n, this, 49, 0, LangStrings.langTable[tableIndex]);
                n++;
                tableIndex += 3;
            }
        } catch (Exception e) {
            new StringBuffer().append("no more langs ").append(e).toString();
            lastIndex = n - 2;
            if (lastIndex == 2) {
                LangStrings.applyLanguage(0);
                GameConfig.lang = LangStrings.languageId;
                centerBg = true;
                buildMenu();
                return;
            }
            if (lastIndex < 2) {
                LangStrings.resetDefaults();
                centerBg = true;
                buildMenu();
                return;
            }
            screenMode = 49;
            contentW = 0;
            contentH = 0;
            for (int index = 0; index <= lastIndex; index++) {
                layoutItem(index, true);
            }
            select(2);
            updateCamTargets();
            return;
        }
    }

    /**
     * Opens the registration request screen, mode 14. It returns to the key item, or to item 2
     * when called from the upgrade screen. Text already saved is parsed again at once; otherwise a
     * p=1 request with a 120-second timeout goes out and update polls it.
     */
    private void startConnect(boolean registered) {
        screenMode = 14;
        showLeftPanel = false;
        showRightPanel = false;
        this.registered = registered;
        if (!this.registered) {
            returnIndex = keyItemIndex;
        } else {
            returnIndex = 2;
        }
        if (registrationSaved) {
            handleRegistration();
            return;
        }
        httpRequest = new HttpRequest(new StringBuffer().append(midlet.inst.getAppProperty("Server-URL")).append("?p=1&dn=").append(GameConfig.deviceInfo)
                .append("&vr=").append(GameConfig.version).append("&build=1").toString(), 120000L);
    }

    /**
     * Rebuilds the upgrade screen for the same player, keeping earned coins.
     */
    public final void onContinue() {
        startShopOrUpdate(playerStats, true);
    }

    public final int getFirstCount() {
        return playerStats.ammo[0];
    }

    public final void addToFirst(int delta) {
        playerStats.ammo[0] += delta;
    }

    /**
     * Field 9 of the chosen country entry. It falls back to 150 when the fields are missing or not
     * a number.
     */
    public final int getMelonCount() {
        try {
            return Integer.parseInt(infoFields[9]);
        } catch (Exception e) {
            new StringBuffer().append("count melons ex: ").append(e).toString();
            return 150;
        }
    }

    /**
     * Static accessors that let other classes read and set this menu's private state.
     */
    static boolean isResultPending(GameMenu menu) {
        return menu.resultPending;
    }

    static int getPendingMode(GameMenu menu) {
        return menu.pendingMode;
    }

    static int getPendingDiff(GameMenu menu) {
        return menu.pendingDiff;
    }

    static void checkRegistrationKey(GameMenu menu) {
        menu.verifyKey();
    }

    static boolean isKeepProgress(GameMenu menu) {
        return menu.keepProgress;
    }

    static GameScreen getClientLink(GameMenu menu) {
        return menu.screen;
    }

    /**
     * Drops the scanner reference and always returns null.
     */
    static GameScreen clearClientLink(GameMenu menu, GameScreen link) {
        menu.screen = null;
        return null;
    }

    static boolean isClearSession(GameMenu menu) {
        return menu.clearSession;
    }

    static void saveSettingsNow() {
        saveSettings();
    }

    /**
     * Sets the reward amount shown on the upgrade screen and returns it.
     */
    static int setLastReward(GameMenu menu, int reward) {
        menu.lastReward = reward;
        return reward;
    }

    /**
     * Restarts the reward's rise and 40-tick lifetime, and returns 0.
     */
    static int resetRewardTimer(GameMenu menu, int value) {
        menu.rewardTimer = 0;
        return 0;
    }
}
