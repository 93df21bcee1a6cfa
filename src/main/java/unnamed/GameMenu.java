/*
 * Runs the game's menu system. The menu is a flat array of MenuEntry objects whose parent indices
 * form a tree, laid out in alternating columns and rows; key input moves the selection, and a
 * scroll offset eases the selected entry toward the screen centre. A thread started by startRender
 * calls tick and then repaints about every 40 ms, and paint draws whatever screen the integer
 * screenState names. Each build method refills items, sets itemCount and screenState, lays the
 * entries out parent-first and then calls select, so every entry must be created after its parent.
 * The class also loads and saves the settings, autosave and btautosave preference stores, and
 * checks a registration key against one derived from the stored game key, taking country data from
 * a record store, bundled resources, JAD properties or a network reply. initialize must run before
 * the first paint or tick, because it loads the images, the language data and the first menu.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.bluetooth.LocalDevice;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameMenu implements DataStore, Runnable {
    /**
     * Action code that handleMenuAction replays when it is called with a null entry.
     * startGameAction stores it, and -1 means nothing is pending, in which case leaving the
     * equipment screen goes back to the main menu.
     */
    public int selectedIndex = -1;
    /**
     * Index of the type-4 entry in the main menu. It is used as defaultItem so the selection lands
     * back on that entry after the host screen.
     */
    private int shopIndex;
    /**
     * Index of the type-5 main-menu entry. buildMainMenu records it because optional entries
     * placed before it shift its position.
     */
    private int mapIndex;
    /**
     * Index of the entry that opened an equipment screen. keyPressed restores it as defaultItem
     * when a soft key backs out to the main menu.
     */
    private int lastItemParam;
    /**
     * Bluetooth-mode stock mirrored to the btautosave store: weapon counts (14 slots), personal
     * items (5) and skill levels (11). loadBtAutosave and copyUnitToBtStore fill these arrays, and
     * startGameAction reads them when it is given no unit.
     */
    public static int[] btWeapons;
    public static int[] btPitems;
    public static int[] btSkills;
    /**
     * Index of the type-64 entry. handleSaveAction makes it the default when backing out of the
     * Bluetooth equipment screen without a pending action.
     */
    private int helpIndex;
    /**
     * Set by startGameAction. While it is true, the equipment screen edits the btWeapons family
     * and the btautosave store instead of the single-player autosave.
     */
    public static boolean btMode;
    /**
     * Cleared only around the checkRegistration call in startGameAction. During that silent check,
     * parseRegistration neither stamps the check time, writes the record nor rebuilds the menu,
     * and checkRegistrationOnline shows no dialog 11.
     */
    private static boolean interactive = true;
    /**
     * Highest level index for which GameState.isMapUnlocked holds, found by computeLevelCap
     * counting down from levelsCompleted.
     */
    public static int levelCap;
    /**
     * True when registration was started from the equipment screen. It picks subMode 6/7 over 2/3,
     * the SMS fields countryInfo[6]/[4] over [5]/[3], and screenState 42 over 0.
     */
    private boolean multiplayer;
    /**
     * Amount added to weapon slot 0 when the single-player equipment screen closes.
     * startGameAction resets it to 0 unless it is rebuilding the same screen.
     */
    public int woundsBonus = 0;
    /**
     * Id of the background image currently loaded, so setBackground can skip reloading the same
     * file; the initial -1 forces the first load.
     */
    private static int backgroundId = -1;
    /**
     * Position of the small animated marker inside the host status icon for client counts 0 to 6.
     * A count of 7 draws no marker, so seven rows are enough.
     */
    private static final int[][] gridOffsets = { { 24, 4 }, { 28, 14 }, { 24, 24 }, { 14, 28 }, { 4, 24 }, { 0, 14 }, { 4, 4 } };
    /**
     * True while the stored registration key does not match the one derived from the game key; in
     * that case buildMainMenu adds the type-14 entry.
     */
    private boolean needsUpdate = true;
    /**
     * Page of the 19-cell weapon grid on screen 34. Each page shows 9 cells, and the # key cycles
     * through the pageCount pages.
     */
    private int pageIndex;
    private int pageCount = 3;
    /**
     * Animated position of the highlight frame on screen 34; tick moves it halfway toward the
     * selected cell on each step.
     */
    private int focusX;
    private int focusY;
    public int lastSelected = -1;
    /**
     * Auto-repeat for a held direction key. keyPressed arms it with 8 ticks, then tick fires
     * moveSelection every 4 ticks (about 160 ms) until clearPendingKey or another key event resets
     * it.
     */
    private int keyRepeatTimer = 0;
    private int keyRepeatAction = -1;
    /**
     * Shared counter for the spinner animations. paint advances it on every frame and wraps it
     * after 11, or after 4 for the host marker.
     */
    private int animFrame = -1;
    /**
     * Item index of the chosen country in the country list, where countries start at index 2. It
     * is 0 when no country matches countryId.
     */
    private int selectedMap;
    /**
     * Index of the type-14 entry in the main menu, or -1 when needsUpdate was false and the entry
     * was not added. showRegistrationError and type 32 on screen 63 return the selection there.
     */
    private int noMapIndex = 0;
    /**
     * Bonus amount shown above the shop footer on screen 42. tick counts bonusTimer up and clears
     * the bonus after 40 ticks, while paint lifts the text one pixel per tick.
     */
    private int bonusValue;
    private int bonusTimer;
    public int optionsIndex;
    public boolean groupFlag = false;
    /**
     * Pending SMS send. tick polls its status on screens 52 and 55 and drops it once the status is
     * no longer 0.
     */
    public SmsSender dialog = null;
    /**
     * In-flight HTTP request for screens 13 and 14. run sleeps 100 ms per pass while it is
     * unfinished, and tick consumes the response once it has finished.
     */
    private NetworkConnector connector = null;
    /**
     * Set once a registration record has been written, so later registrations skip the network
     * request and check the stored data instead.
     */
    private boolean registered = false;
    /**
     * Sprite sheets and images loaded once by loadImages and shared by all instances; the Ghost
     * fields are recoloured copies built from the same sheets.
     */
    public static Sprite iconsSprite;
    public static Sprite iconsSpriteGhost;
    public static Sprite signsSprite;
    public static Sprite menuSprite;
    public static Sprite loadingGameSprite;
    private static Sprite loadWaitSprite;
    private static Sprite loadErrorSprite;
    private static Sprite statusSprite;
    private static Sprite statusBt1Sprite;
    private static Sprite statusBt2Sprite;
    public static Sprite charIconsSprite;
    public static Sprite phoneSprite;
    public static Sprite charArrowsSprite;
    private static Sprite smallArrows;
    private static Sprite pagesSprite;
    public static Sprite weaponSprite;
    public static Sprite weaponSpriteGhost;
    public static Sprite cursorSprite;
    public static Image fragsWindowImage;
    private static Image transparentImage;
    private static Image lineImage;
    public static Image bgImg;
    public static Image infImage;
    public static Image xpImg;
    public static Image menuIconsImage;
    public static Image menuArrows;
    public static Sprite skillSprite;
    /**
     * Size of one ninth of fragsWindowImage. paint uses the image as a 3x3 set of corner, edge and
     * centre tiles to draw the screen-34 window.
     */
    public static int cellW;
    public static int cellH;
    /**
     * True when the menus are shown over a running game. It changes what the soft keys do, whether
     * menu music plays and which unit the shop edits.
     */
    public boolean inGame;
    private boolean running;
    /**
     * Set while a device connection is pending (type 21). Fire and direction keys are ignored
     * until handleDialog or the next action clears it.
     */
    private boolean awaitingResult;
    public static boolean bluetoothFailed;
    /**
     * Screen margins of one sixth of the width and height, which select keeps between the menu
     * content and the screen edges.
     */
    private int marginX;
    private int marginY;
    /**
     * Size of one of the 10 cells in menuIconsImage; the icon and weapon offsets centre a 34-pixel
     * icon or a weapon frame inside such a cell.
     */
    public int itemCellW;
    public int itemCellH;
    public int iconOfsX;
    public int iconOfsY;
    public int weaponOfsX;
    public int weaponOfsY;
    public int itemCount;
    /**
     * Menu entries by index. Slot 0 is the invisible root, slots 1..itemCount are shown, and each
     * entry's parent field is the index of another slot in this array.
     */
    public MenuEntry[] items;
    /**
     * Current scroll offset, which tick eases toward the scroll target. select sets that target so
     * the selected entry is centred and then clamped to the margins.
     */
    private int scrollX;
    private int scrollY;
    private int scrollTargetX;
    public int scrollTargetY;
    /**
     * Right and bottom edges of the visible entries, recomputed by select. On screen 34 they
     * instead count window tiles, 8 by 8.
     */
    private int contentWidth;
    private int contentHeight;
    /**
     * Index of the selected entry, or -1 for none; paint treats 0, the root, as none for the
     * footer.
     */
    public int selectedItem = -1;
    /**
     * True right after a menu is built. The background is then drawn centred, and the first move
     * or activation clears the flag.
     */
    private boolean freshStart;
    /**
     * Parallax offset of the background. It grows by five times each scroll step and is drawn at a
     * tenth of its value, so the background moves at half the scroll speed.
     */
    private int bgOffsetX;
    private int bgOffsetY;
    private Thread animThread;
    public int arrowCellW;
    public int arrowCellH;
    /**
     * Selects the current screen: 0 main menu, 4 and 5 host and device search, 13 update check, 14
     * registration request, 15 scrolling text, 34 in-game weapon grid, 42 equipment, 45 and 46
     * openBattle dialogs, 33/53/55 popups, 52 SMS wait, 63 registration error, 70 and 71 version
     * dialogs.
     */
    public int screenState;
    /**
     * Soft-key panels built by buildLeftPanel and buildRightPanel at the bottom corners;
     * keyPressed sends the left and right soft keys to them while they are shown.
     */
    private boolean showMapPanel;
    private MenuEntry mapPanel;
    private boolean showBranch;
    private MenuEntry branch;
    /**
     * Entry that a freshly built menu selects.
     */
    public int defaultItem;
    /**
     * Device search on screen 5. Its phase selects the status icon, and startMapExit marks it
     * closing.
     */
    private MapPanel mapPanel2;
    /**
     * Host session on screen 4; its state and client count drive the status icon.
     */
    public ChannelGroup chat;
    /**
     * Code of the last error dialog, or -1 when there is none. paint maps it to a status icon
     * frame, and most user actions reset it.
     */
    private int dialogType;
    public String[] mapNames;
    public Unit3 currentUnit;
    /**
     * Scroll state for the screen-15 text and the long country list. descScroll is the text's y,
     * descVelocity the manual scroll speed, and descUp and descDown the held direction.
     */
    private int descScroll;
    private boolean descPressed = false;
    private int descVelocity = 0;
    private boolean descUp = false;
    private boolean descDown = false;
    /**
     * Height returned by the last drawText of descText; a negative value means the text has
     * scrolled fully off the top.
     */
    private int descHeight;
    private String descText;
    /**
     * Set the first time manual scrolling is within bounds. From then on, a position out of range
     * snaps to the limit instead of easing halfway back on each tick.
     */
    private boolean descBounce;
    /**
     * First item index of the 13 weapon entries on screen 42, which is 6. The 5 personal-item
     * entries follow at firstWeaponItem+13, and lastPitemItem holds 24, the index where the 11
     * skill entries begin.
     */
    public static int firstWeaponItem;
    public static int lastPitemItem;
    /**
     * Values handed to worker threads through getTransType and getTransArg.
     */
    private int transType;
    private int transArg;
    /**
     * Load target set by startLoadAction: a level number, or -1, -2 or -3 as the caller asked. The
     * value -3 also raises the quit flag passed to startMapExit.
     */
    public int pendingTarget;
    /**
     * Flags handed to StartupThread and ShutdownThread through isFlagInit and isFlagQuit.
     */
    private boolean flagInit;
    private boolean flagQuit;
    /**
     * Raised by dialogs 9 and 10 before the search exit thread starts; the static accessors read
     * and clear them.
     */
    private boolean popupFlagA;
    private boolean popupFlagB;
    /**
     * Mode passed to openBattle. Mode 1 shows screen 46 and any other value screen 45, where mode
     * 2 picks a different icon and text.
     */
    private int battleMode;
    /**
     * Source of the registration data: 0 network reply, 1 stored record, 2 bundled /reg.txt, 3 JAD
     * properties. Only source 0 lets the GameInfo section set the update flag, and only source 3
     * accepts country lines with fewer than 10 fields.
     */
    private int regState;
    /**
     * Country lines from the Countries section; a chosen line is split on ';' into countryInfo.
     */
    private Vector serverList;
    /**
     * Step of the registration screens: 1 country list, 2 and 6 country details, 3 and 7 after the
     * SMS status reports 2, 4 key accepted, 5 key rejected. It is 0 on the plain equipment screen
     * and -1 on the main menu.
     */
    public int subMode;
    /**
     * Fields of the chosen country line. Field 0 is the name shown in the list and field 1 the id
     * compared with countryId; fields 3 to 8 supply the SMS texts, numbers and the costs shown;
     * field 9 is the price base read by computeWeaponPrice.
     */
    private String[] countryInfo;
    /**
     * Alphabet for encodeCode. Each syllable is one consonant and one vowel, so one syllable
     * encodes one base-70 digit (14 x 5).
     */
    private static String[] consonants = { "b", "d", "f", "g", "h", "k", "l", "m", "n", "p", "s", "t", "v", "z" };
    private static String[] vowels = { "a", "e", "i", "o", "u" };
    private static String secretBuffer = "";
    /**
     * Price base last chosen by computeWeaponPrice, before the surcharge for large counts; read
     * through getWeaponPriceFactor.
     */
    private int weaponPriceFactor = 0;

    /**
     * Loads every menu sprite and image from the JAR and derives two recoloured copies. One outer
     * try wraps all the loads, so a missing file silently stops those after it and leaves their
     * fields null. The inner tries let the weapon and icon sheets fail without aborting the rest.
     */
    private void loadImages() {
        try {
            loadingGameSprite = GameState.loadSprite("menu/loading_game.png", 34, 34);
            loadWaitSprite = GameState.loadSprite("menu/loading_wait.png", 34, 34);
            loadErrorSprite = GameState.loadSprite("menu/loading_error.png", 34, 34);
            pagesSprite = GameState.loadSprite("menu/pages.png", 10, 10);
            signsSprite = GameState.loadSprite("menu/signs.png", 18, 18);
            cursorSprite = GameState.loadSprite("menu/menu_cursor.png", 14, 26);
            skillSprite = GameState.loadSprite("menu/skills_shevron.png", 11, 10);
            transparentImage = Image.createImage("/menu/transparent.png");
            charArrowsSprite = GameState.loadSprite("char_arrows.png", 20, 20);
            smallArrows = GameState.loadSprite("menu/small_arrows.png", 5, 5);
            lineImage = Image.createImage("/menu/line.png");
            fragsWindowImage = Image.createImage("/menu/fragswin.png");
            try {
                final Image image = Image.createImage("/menu/weapons.png");
                weaponSprite = new Sprite(image, 44, 44);
                final int width = image.getWidth();
                final int height = image.getHeight();
                final int[] array = new int[width * height];
                image.getRGB(array, 0, width, 0, 0, width, height);
                // darkened grayscale copy of the weapon icons
                for (int i = 0; i < width * height; ++i) {
                    final int n = array[i];
                    // Alpha is the top byte. The signed shift gives -128..-1 for alpha 128 and
                    // above, which the +256 below turns back into 0..255.
                    int n2 = (~0xFFFFFF & n) >> 24;
                    final int n3 = (((n & 0xFF0000) >> 16) + ((n & 0xFF00) >> 8) + (n & 0xFF)) / 3;
                    // Squaring the grey level and dividing by 255 darkens mid tones: grey 128
                    // becomes 64, while 0 and 255 stay where they are.
                    final int n4 = n3 * n3 / 255;
                    final int n5 = n4;
                    final int n6 = n4;
                    final int n7 = n4;
                    if (n2 < 0) {
                        n2 += 256;
                    }
                    // Writes the same grey into blue, green and red, and puts the original alpha
                    // back.
                    array[i] = n5 + (n6 << 8) + (n7 << 16) + (n2 << 24);
                }
                weaponSpriteGhost = new Sprite(Image.createRGBImage(array, width, height, true), 44, 44);
            } catch (Exception ex) {}
            statusSprite = GameState.loadSprite("menu/status.png", 22, 22);
            statusBt1Sprite = GameState.loadSprite("menu/status_bt1.png", 34, 34);
            statusBt2Sprite = GameState.loadSprite("menu/status_bt2.png", 6, 6);
            charIconsSprite = GameState.loadSprite("menu/big_icons.png", 74, 74);
            xpImg = Image.createImage("/menu/icon_tw.png");
            phoneSprite = GameState.loadSprite("menu/phone.png", 22, 30);
            try {
                final Image image2 = Image.createImage("/menu/icons.png");
                iconsSprite = new Sprite(image2, 34, 34);
                final int width2 = image2.getWidth();
                final int height2 = image2.getHeight();
                final int[] array2 = new int[width2 * height2];
                image2.getRGB(array2, 0, width2, 0, 0, width2, height2);
                // tinted, semi-transparent copy of the icons
                for (int j = 0; j < width2 * height2; ++j) {
                    final int n8 = array2[j];
                    int n9 = (~0xFFFFFF & n8) >> 24;
                    final int n10 = (((n8 & 0xFF0000) >> 16) + ((n8 & 0xFF00) >> 8) + (n8 & 0xFF)) / 3;
                    final int n11 = n10 * n10 / 255;
                    // Example for grey 200: squaring gives 156 and the green boost of 6/5 gives
                    // 187. Every channel then takes two thirds, so red and blue become 104 and
                    // green 124. Opaque alpha 255 drops to 178, giving a dim, greenish, partly
                    // see-through copy.
                    int n13;
                    if ((n13 = n11 * 6 / 5) > 255) {
                        n13 = 255;
                    }
                    final int n14 = (n11 << 1) / 3;
                    final int n15 = (n13 << 1) / 3;
                    final int n16 = (n11 << 1) / 3;
                    if (n9 < 0) {
                        n9 += 256;
                    }
                    array2[j] = n16 + (n15 << 8) + (n14 << 16) + (n9 * 7 / 10 << 24);
                }
                iconsSpriteGhost = new Sprite(Image.createRGBImage(array2, width2, height2, true), 34, 34);
            } catch (Exception ex2) {}
            menuIconsImage = Image.createImage("/menu/menu_icons.png");
            infImage = Image.createImage("/menu/inf.png");
            menuArrows = Image.createImage("/menu/menu_arrows.png");
            // The frag window is cut into a 3x3 grid, so each cell is a third of the image in each
            // direction.
            cellW = fragsWindowImage.getWidth() / 3;
            cellH = fragsWindowImage.getHeight() / 3;
            // menuIconsImage is a strip of 10 equal cells; the offsets below centre a 34-pixel
            // icon or a weapon frame inside one cell.
            this.itemCellW = menuIconsImage.getWidth() / 10;
            this.itemCellH = menuIconsImage.getHeight();
            this.iconOfsX = (this.itemCellW - 34) / 2;
            this.iconOfsY = (this.itemCellH - 34) / 2;
            // weaponSprite stays null if its sheet failed to load, and the weapon offsets then
            // stay at 0.
            if (weaponSprite != null) {
                this.weaponOfsX = (this.itemCellW - weaponSprite.frameWidth) / 2;
                this.weaponOfsY = (this.itemCellH - weaponSprite.frameHeight) / 2;
            }
            this.arrowCellW = menuArrows.getWidth() / 4;
            this.arrowCellH = menuArrows.getHeight();
        } catch (Exception ex3) {}
    }

    /**
     * Must run once before the menu is painted or ticked. It reads the build info, decides whether
     * an update check is due, loads languages, both autosaves, sounds and images, checks the
     * registration key and builds the first screen. It finishes with GameState.busy false so that
     * paint and tick start working.
     */
    public final void initialize() {
        this.marginX = GameState.menuIndex / 6;
        this.marginY = GameState.menuCount / 6;
        DataInputStream dataInputStream = null;
        try {
            // /info.txt holds ';'-separated UTF-8 fields, of which only fields 0, 3, 4 and 5 are
            // used. A missing file or too few fields jumps to the catch and leaves the earlier
            // GameState values in place.
            final byte[] array2 = new byte[(dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/info.txt"))).available()];
            dataInputStream.read(array2);
            final String[] split = NetworkConnector.split(new String(array2, "UTF-8"), ";".charAt(0));
            GameState.keyPrefix = split[0];
            GameState.storagePath = split[3];
            GameState.lastTickTime = Long.parseLong(split[4]);
            GameState.serverUrl = split[5];
        } catch (Exception ex2) {
            new StringBuffer("load info err ").append(ex2);
        }
        // The newer of the last stored check time and the build time read from info.txt is the
        // reference for the 30-day check.
        final long startTime = (GameState.startTime > GameState.lastTickTime) ? GameState.startTime : GameState.lastTickTime;
        // ask for an update check after 30 days
        if (System.currentTimeMillis() - startTime > 2592000000L) {
            GameState.isLoading = true;
        }
        // dataInputStream is still null if the resource could not be opened, and the exception
        // from closing it is swallowed here.
        try {
            dataInputStream.close();
        } catch (Exception ex3) {}
        Lang.loadLanguages();
        // Both autosaves load before any menu is built, because buildMainMenu reads
        // levelsCompleted to decide whether to add the type-17 entry.
        loadAutosave();
        loadBtAutosave();
        GameState.loadSounds();
        GameState.firstRun = false;
        // Text for screen 15: a fixed header, font control strings, the version and the key prefix
        // joined with line breaks.
        this.descText = new StringBuffer("Pipyakas\n").append(GameState.bitmapFont.fallbackTextC).append("version ").append(GameState.pendingText).append("\n").append(GameState.keyPrefix).append("\n\n").append(GameState.bitmapFont.fallbackTextA).append("feedback@vendor.example\nvendor.example\n\n(c) 2010\nSample Soft Ltd.").toString();
        this.loadImages();
        PopupManager.attach(this);
        this.dialogType = -1;
        this.readMapsIntoMenu();
        this.defaultItem = 1;
        final PrefStore prefStore = new PrefStore("settings", true);
        try {
            GameState.playerKey = prefStore.getString("rk");
        } catch (Exception ex5) {
            GameState.playerKey = "";
        }
        if (GameState.playerKey == null) {
            GameState.playerKey = "";
        }
        // compare the stored registration key with the one derived from the game key
        final String playerSeed = GameState.playerSeed;
        String str2 = "";
        String str3 = "";
        // Collects the digits at even positions of the game key, each replaced by 9 minus the
        // digit. A non-digit at such a position makes parseInt throw, and nothing here catches it.
        for (int k = 0; k < playerSeed.length(); ++k) {
            if (k % 2 == 0) {
                str2 = new StringBuffer().append(str2).append(9 - Integer.parseInt(playerSeed.substring(k, k + 1))).toString();
            }
        }
        // Reads those digits back to front and complements them again, so str3 ends up as the
        // original even-position digits in reverse order. For a game key 123456, the digits 1, 3,
        // 5 become 864 and then 531.
        for (int l = 0; l < str2.length(); ++l) {
            str3 = new StringBuffer().append(str3).append(9 - Integer.parseInt(str2.substring(str2.length() - 1 - l, str2.length() - l))).toString();
        }
        final String encodeCode = encodeCode(str3);
        // Spaces in the stored key are ignored, so a key typed with group separators still
        // matches.
        String str4 = "";
        for (int n = 0; n < GameState.playerKey.length(); ++n) {
            if (GameState.playerKey.charAt(n) != ' ') {
                str4 = new StringBuffer().append(str4).append(GameState.playerKey.charAt(n)).toString();
            }
        }
        if (encodeCode.equals(str4)) {
            this.needsUpdate = false;
        } else {
            this.needsUpdate = true;
        }
        try {
            prefStore.close();
        } catch (Exception ex6) {}
        // Fixed room for 50 entries, shared by every menu built later.
        this.items = new MenuEntry[50];
        // langId -1 and any value other than -2 go straight to the main menu, the latter after
        // becoming the current language; -2 asks for the language chooser.
        if (Lang.langId == -1) {
            this.freshStart = true;
            this.buildMainMenu();
        } else if (Lang.langId == -2) {
            this.buildLanguageMenu();
        } else {
            GameState.language = Lang.langId;
            this.freshStart = true;
            this.buildMainMenu();
        }
        GameState.busy = false;
    }

    /**
     * Sets the background parallax to five times the gap between the current and target scroll, as
     * tick does, so the background does not jump when a new menu is built.
     */
    private void updateCameraTarget() {
        this.bgOffsetX = (this.scrollX - this.scrollTargetX) * 5;
        this.bgOffsetY = (this.scrollY - this.scrollTargetY) * 5;
    }

    /**
     * Rebuilds the main menu from scratch. Entries are numbered in creation order, and the
     * optional types 17, 14, 35, 13, 60 and 55 are added only when their condition holds. Parent
     * indices of later entries are kept in locals because those optional entries shift them. Every
     * child is created after its parent, as layoutItem needs, and the method ends by laying out
     * all entries and selecting defaultItem.
     */
    public final void buildMainMenu() {
        try {
            // Probes for the Bluetooth API. A missing class or any failure to reach the local
            // device only raises bluetoothFailed, and the menu is still built.
            Class.forName("javax.bluetooth.LocalDevice");
            LocalDevice.getLocalDevice().getFriendlyName();
        } catch (Throwable exception) {
            bluetoothFailed = true;
        }
        setBackground(0);
        this.screenState = 0;
        this.showMapPanel = false;
        this.showBranch = false;
        this.inGame = false;
        this.subMode = -1;
        // Entry 0 is the invisible root with parent -1; entries 1 and 2 hang directly under it.
        this.items[0] = new MenuEntry(0, this, -1, -1);
        int index = 3;
        this.items[1] = new MenuEntry(1, this, 1, 0);
        this.items[2] = new MenuEntry(2, this, 3, 0);
        if (GameState.levelsCompleted > 0) {
            // Entry 3 is a child of entry 1 and exists only once at least one level has been
            // completed.
            this.items[3] = new MenuEntry(3, this, 17, 1);
            index++;
        }
        this.noMapIndex = -1;
        if (this.needsUpdate) {
            this.items[index] = new MenuEntry(index, this, 14, 0);
            this.noMapIndex = index;
            index++;
        }
        final int settingsParent = index;
        this.items[index] = new MenuEntry(index, this, 9, 0);
        index++;
        final int infoParent = index;
        this.items[index] = new MenuEntry(index, this, 38, 0);
        index++;
        this.items[index] = new MenuEntry(index, this, 10, settingsParent);
        index++;
        this.items[index] = new MenuEntry(index, this, 24, settingsParent);
        index++;
        this.items[index] = new MenuEntry(index, this, 11, settingsParent);
        index++;
        this.items[index] = new MenuEntry(index, this, 18, settingsParent);
        index++;
        final int multiplayerParent = index;
        this.items[index] = new MenuEntry(index, this, 26, 2);
        index++;
        this.mapIndex = index;
        this.items[index] = new MenuEntry(index, this, 5, 2);
        index++;
        this.helpIndex = index;
        this.items[index] = new MenuEntry(index, this, 64, 2);
        index++;
        this.items[index] = new MenuEntry(index, this, 33, 2);
        index++;
        this.optionsIndex = index;
        this.items[index] = new MenuEntry(index, this, 15, infoParent);
        index++;
        // serverUrl doubles as a set of feature switches: the substrings NOHELP, NOUPD and NOF
        // each drop the matching entry.
        if (GameState.serverUrl.indexOf("NOHELP") == -1) {
            this.items[index] = new MenuEntry(index, this, 35, infoParent);
            index++;
        }
        if (GameState.serverUrl.indexOf("NOUPD") == -1) {
            this.items[index] = new MenuEntry(index, this, 13, infoParent);
            index++;
        }
        this.items[index] = new MenuEntry(index, this, 29, multiplayerParent);
        index++;
        this.items[index] = new MenuEntry(index, this, 28, multiplayerParent);
        index++;
        final int serverParent = index;
        this.items[index] = new MenuEntry(index, this, 56, multiplayerParent);
        index++;
        this.items[index] = new MenuEntry(index, this, 16, 0);
        index++;
        if (SoundPlayer.sfxEnabled) {
            this.items[index] = new MenuEntry(index, this, 60, settingsParent);
            index++;
        }
        this.items[index] = new MenuEntry(index, this, 47, settingsParent);
        index++;
        this.items[index] = new MenuEntry(index, this, 43, settingsParent);
        index++;
        this.items[index] = new MenuEntry(index, this, 37, settingsParent);
        index++;
        this.items[index] = new MenuEntry(index, this, 25, settingsParent);
        index++;
        if (GameState.serverUrl.indexOf("NOF") == -1 && !GameState.storagePath.equals("")) {
            this.items[index] = new MenuEntry(index, this, 55, infoParent);
            index++;
        }
        // The last six entries are placed at fixed offsets from shopIndex, and the last four of
        // them hang under serverParent.
        this.shopIndex = index;
        this.items[index] = new MenuEntry(index, this, 4, multiplayerParent);
        this.items[index + 1] = new MenuEntry(index + 1, this, 58, 2);
        this.items[index + 2] = new MenuEntry(index + 2, this, 27, serverParent);
        this.items[index + 3] = new MenuEntry(index + 3, this, 57, serverParent);
        this.items[index + 4] = new MenuEntry(index + 4, this, 59, serverParent);
        this.items[index + 5] = new MenuEntry(index + 5, this, 30, serverParent);
        index += 6;
        // itemCount is the index of the last entry, not the number of slots. index is one past the
        // last slot written, so entries 1..itemCount are the visible ones.
        this.itemCount = index - 1;
        new StringBuffer("ITMS = ").append(this.itemCount);
        this.selectedItem = -1;
        this.contentWidth = 0;
        this.contentHeight = 0;
        // Lays the entries out in index order starting with the root, which works only because
        // every parent comes before its children.
        for (int i = 0; i <= this.itemCount; ++i) {
            this.layoutItem(i, true);
        }
        if (this.defaultItem > 0) {
            this.select(this.defaultItem);
        }
        this.updateCameraTarget();
    }

    /**
     * Places one entry relative to its parent. With b true, the entry's depth (blinkPhase) becomes
     * its parent's depth plus one; with b false, as select does when re-laying children, the
     * existing depth is kept. The parent's extra field is the running offset for the next child
     * and extent counts placed children, and both must be 0 before the first child.
     */
    private void layoutItem(final int index, final boolean b) {
        if (this.items == null) {
            return;
        }
        if (index < 0) {
            return;
        }
        if (this.items[index] == null) {
            return;
        }
        if (this.items[index].parent >= 0 && b) {
            this.items[index].blinkPhase = this.items[this.items[index].parent].blinkPhase + 1;
        }
        // The root and depth-0 entries sit at the origin.
        if (this.items[index].blinkPhase == 0 || this.items[index].parent < 0) {
            this.items[index].targetX = 0;
            this.items[index].targetY = 0;
            return;
        }
        // Odd depth stacks children in a column below the parent. Example: a parent at y 0 with
        // full height 20 starts extra at 20/2+8 = 18, so a first child 30 high lands at 18+15 =
        // 33. extra then becomes 18+26 = 44, and a second 30-high child lands at 59, so neighbours
        // overlap by 4 pixels.
        if (this.items[index].blinkPhase % 2 == 1) {
            this.items[index].targetX = this.items[this.items[index].parent].targetX;
            if (this.items[this.items[index].parent].extra == 0) {
                this.items[this.items[index].parent].extra = this.items[this.items[index].parent].getFullHeight() / 2 + 8;
            }
            this.items[index].targetY = this.items[this.items[index].parent].targetY + this.items[this.items[index].parent].extra + this.items[index].getFullHeight() / 2;
            ++this.items[this.items[index].parent].extent;
            this.items[this.items[index].parent].extra += this.items[index].getFullHeight() - 4;
            return;
        }
        // Even depth lines the children up in a row to the right of the parent, using the same
        // arithmetic on widths.
        this.items[index].targetY = this.items[this.items[index].parent].targetY;
        if (this.items[this.items[index].parent].extra == 0) {
            this.items[this.items[index].parent].extra = this.items[this.items[index].parent].getWidth() / 2 + 8;
        }
        this.items[index].targetX = this.items[this.items[index].parent].targetX + this.items[this.items[index].parent].extra + this.items[index].getWidth() / 2;
        ++this.items[this.items[index].parent].extent;
        this.items[this.items[index].parent].extra += this.items[index].getWidth() - 4;
    }

    /**
     * Draws the current screen. Painting has side effects: it advances animFrame, writes the
     * screen-34 window rectangle into Game, and sets descHeight, which tick uses for the text
     * clamps.
     */
    public final void paint(final Graphics g) {
        // While a build or load is in progress only the HUD is drawn, and isPaused is raised so
        // the next menu paint clears it.
        if (GameState.busy) {
            GameState.isPaused = true;
            GameCanvas.paintHud(g);
            return;
        }
        // Screen 34 is drawn on top of the running game: first the game frame, then a window of
        // contentWidth by contentHeight tiles.
        if (this.screenState == 34) {
            GameState.game.paint(g);
            int n = this.scrollY;
            for (int i = 1; i <= this.contentHeight; ++i) {
                int n2 = this.scrollX;
                for (int j = 1; j <= this.contentWidth; ++j) {
                    int n3;
                    // The first column and row use the left and top tiles, the last ones the right
                    // and bottom tiles, and everything in between the middle tile.
                    if (j == 1) {
                        n3 = 0;
                    } else if (j == this.contentWidth) {
                        n3 = cellW << 1;
                    } else {
                        n3 = cellW;
                    }
                    int n4;
                    if (i == 1) {
                        n4 = 0;
                    } else if (i == this.contentHeight) {
                        n4 = cellH << 1;
                    } else {
                        n4 = cellH;
                    }
                    g.drawRegion(fragsWindowImage, n3, n4, cellW, cellH, 0, n2, n, 0);
                    // At the bottom-right tile, the window's origin and extent are published to
                    // Game.
                    if (j == this.contentWidth && i == this.contentHeight) {
                        Game.mapRectX = this.scrollX;
                        Game.mapRectY = this.scrollY;
                        Game.mapRectW = n2 - cellW;
                        Game.mapRectH = n - n4 - cellH;
                    }
                    n2 += cellW;
                }
                n += cellH;
            }
            if (this.selectedItem != -1) {
                // The highlight uses frame 3 for an empty slot (value 0 or below, except -1) and
                // frame 2 otherwise, and it follows the eased focus position.
                if (this.items[this.selectedItem].value <= 0 && this.items[this.selectedItem].value != -1) {
                    weaponSprite.frameIndex = 3;
                } else {
                    weaponSprite.frameIndex = 2;
                }
                weaponSprite.setDrawPosition(this.focusX + this.scrollX - this.scrollTargetX, this.focusY + this.scrollY - this.scrollTargetY);
                weaponSprite.draw(g);
            }
            for (int k = 1; k <= this.itemCount; ++k) {
                // Only the 9 entries of the current page are drawn; for example, page 1 shows
                // entries 10 to 18.
                if (k >= this.pageIndex * 9 + 1 && k <= this.pageIndex * 9 + 9 && this.items[k].isInActiveBranch()) {
                    this.items[k].draw(g, this.scrollX - this.scrollTargetX, this.scrollY - this.scrollTargetY);
                }
            }
            // The page dots are centred under the window, one pixel apart, and pulled up if they
            // would fall off the bottom of the screen.
            int n5 = this.scrollX + (this.contentWidth * cellW - pagesSprite.frameWidth * this.pageCount - this.pageCount + 1) / 2;
            int n6;
            if ((n6 = this.scrollY + this.contentHeight * cellH - pagesSprite.frameHeight - 10) + pagesSprite.frameHeight + 1 > GameState.menuCount) {
                n6 = GameState.menuCount - pagesSprite.frameHeight - 1;
            }
            for (int l = 0; l < this.pageCount; ++l) {
                pagesSprite.frameIndex = (l == this.pageIndex) ? 0 : 1;
                pagesSprite.setDrawPosition(n5, n6);
                pagesSprite.draw(g);
                n5 += pagesSprite.frameWidth + 1;
            }
            return;
        }
        // Every other screen starts from black with the background image on top.
        g.setColor(0);
        g.fillRect(0, 0, GameState.menuIndex, GameState.menuCount);
        // Right after a menu is built the background is drawn centred; once the user navigates, it
        // is shifted by the parallax value.
        if (this.freshStart) {
            g.drawImage(bgImg, (GameState.menuIndex - bgImg.getWidth()) / 2, (GameState.menuCount - bgImg.getHeight()) / 2, 0);
        } else {
            g.drawImage(bgImg, this.bgOffsetX / 10 + (GameState.menuIndex - bgImg.getWidth()) / 2, this.bgOffsetY / 10 + (GameState.menuCount - bgImg.getHeight()) / 2, 0);
        }
        // Popup screens draw only the popup over the background. Screen 55 counts as a popup only
        // until an SMS send has been started.
        if (this.screenState == 33 || this.screenState == 53 || (this.screenState == 55 && this.dialog == null)) {
            PopupManager.popup.draw(g, this.scrollX, this.scrollY);
            PopupManager.paint(g);
            return;
        }
        // Screen 15 shows only the scrolling text. A negative height from drawText restarts the
        // text from the bottom of the screen.
        if (this.screenState == 15) {
            this.descHeight = GameState.bitmapFont.drawText(g, this.descText, GameState.menuIndex / 2, this.descScroll, GameState.menuIndex - 4, 2);
            if (this.descHeight < 0) {
                this.descScroll = GameState.menuCount - 1;
            }
            return;
        }
        if (this.selectedItem != -1) {
            if (GameState.isPaused) {
                GameState.isPaused = false;
            }
            for (int n7 = 1; n7 <= this.itemCount; ++n7) {
                if (this.items[n7].isInActiveBranch()) {
                    this.items[n7].draw(g, this.scrollX, this.scrollY);
                }
            }
        }
        if (this.showMapPanel) {
            this.mapPanel.draw(g, 0, 0);
        }
        if (this.showBranch) {
            this.branch.draw(g, 0, 0);
        }
        // n9 picks the status icon frame drawn at the top right; -1 means no icon.
        int n9 = -1;
        if ((this.screenState == 5 || this.screenState == 8) && this.mapPanel2 != null) {
            if (!this.mapPanel2.closing) {
                // During a device search, phase 1 shows frame 0, phases 3 and 4 frame 1, and phase
                // 5 frame 2 together with the loadWait spinner.
                switch (this.mapPanel2.phase) {
                    case 1:
                        n9 = 0;
                        break;
                    case 3:
                    case 4:
                        n9 = 1;
                        break;
                    case 5:
                        n9 = 2;
                        break;
                    default:
                        break;
                }
            }
        } else if (this.screenState == 4 && this.chat != null) {
            if (!this.chat.stopped) {
                int n10 = -1;
                // The host marker animation has five frames, so the counter wraps after 4 here.
                ++this.animFrame;
                if (this.animFrame > 4) {
                    this.animFrame = 0;
                }
                final int animFrame = this.animFrame;
                // For host states 0, 1, 3 and 4, the client count, capped at 7, selects the host
                // icon frame; other states draw no icon.
                switch (this.chat.state) {
                    case 0:
                    case 1:
                        if ((n10 = this.chat.getClientCount()) > 7) {
                            n10 = 7;
                        }
                        break;
                    case 3:
                    case 4:
                        if ((n10 = this.chat.getClientCount()) > 7) {
                            n10 = 7;
                        }
                        break;
                    default:
                        break;
                }
                if (n10 != -1) {
                    final int n11 = GameState.menuIndex - statusBt1Sprite.frameWidth - 12;
                    statusBt1Sprite.frameIndex = n10;
                    statusBt1Sprite.setDrawPosition(n11, 12);
                    statusBt1Sprite.draw(g);
                    if (n10 != 7) {
                        statusBt2Sprite.frameIndex = animFrame;
                        statusBt2Sprite.setDrawPosition(n11 + gridOffsets[n10][0], 12 + gridOffsets[n10][1]);
                        statusBt2Sprite.draw(g);
                    }
                }
                // With tips enabled and the host in state 1, a two-line hint with the live client
                // count is drawn under the icon.
                if (GameState.autoSave && this.chat.state == 1) {
                    if (Lang.rightToLeft) {
                        g.setColor(255, 255, 255);
                        TextUtil.drawSystemText(g, new StringBuffer().append(Lang.getAltString(15)).append("\n").append(Lang.getAltString(16)).append(" ").append(this.chat.getClientCount()).toString(), 6, 22 + menuSprite.frameHeight, GameState.menuIndex - 12, 0);
                    } else {
                        GameState.bitmapFont.drawText(g, new StringBuffer().append(Lang.getAltString(15)).append("\n").append(Lang.getAltString(16)).append(" ").append(this.chat.getClientCount()).toString(), 6, 22 + menuSprite.frameHeight, GameState.menuIndex - 12, 0);
                    }
                }
            }
        } else if (this.screenState == 13 && this.dialogType == -1) {
            n9 = 4;
        } else if (this.screenState == 14 && this.dialogType == -1 && this.connector != null) {
            n9 = 4;
        } else if ((this.screenState == 52 || (this.screenState == 55 && this.dialog != null)) && this.dialogType == -1) {
            n9 = 6;
        } else if (this.screenState == 70) {
            // The version dialogs use fixed English text rather than language strings.
            drawDialog(g, 1, "Old version! Please update (menu or wap.vendor.example)", true);
        } else if (this.screenState == 71) {
            drawDialog(g, 1, "Server is old! Please update it (menu or wap.vendor.example)", true);
        } else if (this.screenState == 32) {
            drawDialog(g, 0, Lang.getAltString(24), GameState.autoSave);
        } else if (this.screenState == 25) {
            drawDialog(g, 0, Lang.getAltString(37), true);
        } else if (this.screenState == 63) {
            drawDialog(g, 4, Lang.getAltString(20), GameState.autoSave);
        } else if (this.screenState == 46) {
            drawDialog(g, 3, Lang.getAltString(22), GameState.autoSave);
        } else if (this.screenState == 45) {
            if (this.battleMode == 2) {
                drawDialog(g, 1, Lang.getAltString(23), GameState.autoSave);
            } else {
                drawDialog(g, 3, Lang.getAltString(21), GameState.autoSave);
            }
        } else if (this.screenState == 42 && this.subMode == 7) {
            n9 = 10;
        }
        // Frame 2 uses its own spinner sprite, and code 10 shows the spinner without a status
        // overlay.
        if (n9 != -1) {
            ++this.animFrame;
            if (this.animFrame > 11) {
                this.animFrame = 0;
            }
            if (n9 == 2) {
                loadWaitSprite.frameIndex = this.animFrame;
                loadWaitSprite.setDrawPosition(GameState.menuIndex - loadWaitSprite.frameWidth - 12, 12);
                loadWaitSprite.draw(g);
            } else {
                menuSprite.frameIndex = this.animFrame;
                menuSprite.setDrawPosition(GameState.menuIndex - menuSprite.frameWidth - 12, 12);
                menuSprite.draw(g);
            }
            if (n9 != 10) {
                statusSprite.frameIndex = n9;
                statusSprite.setDrawPosition(GameState.menuIndex - menuSprite.frameWidth - 12 + (menuSprite.frameWidth - statusSprite.frameWidth) / 2, 12 + (menuSprite.frameHeight - statusSprite.frameHeight) / 2);
                statusSprite.draw(g);
            }
            // On the device search with tips on, a hint is shown while phase 1 has found no device
            // yet.
            if (GameState.autoSave && this.screenState == 5 && this.mapPanel2 != null && !this.mapPanel2.closing && this.mapPanel2.phase == 1 && this.mapPanel2.getCount() == 0) {
                if (Lang.rightToLeft) {
                    g.setColor(255, 255, 255);
                    TextUtil.drawSystemText(g, Lang.getAltString(17), GameState.menuIndex / 2, 22 + menuSprite.frameHeight, GameState.menuIndex - 12, 2);
                } else {
                    GameState.bitmapFont.drawText(g, Lang.getAltString(17), GameState.menuIndex / 2, 22 + menuSprite.frameHeight, GameState.menuIndex - 12, 2);
                }
            }
        }
        // Error dialog codes map to status frames: 0 to 5 give 3, 6 and 7 give 5, 9 gives 9, 12
        // gives 7, 10 gives 8, and any other code gives 10.
        if (this.dialogType != -1) {
            int n11;
            if (this.dialogType == 0 || this.dialogType == 1 || this.dialogType == 2 || this.dialogType == 3 || this.dialogType == 4 || this.dialogType == 5) {
                n11 = 3;
            } else if (this.dialogType == 6 || this.dialogType == 7) {
                n11 = 5;
            } else if (this.dialogType == 9) {
                n11 = 9;
            } else if (this.dialogType == 12) {
                n11 = 7;
            } else if (this.dialogType == 10) {
                n11 = 8;
            } else {
                n11 = 10;
            }
            ++this.animFrame;
            if (this.animFrame > 11) {
                this.animFrame = 0;
            }
            loadErrorSprite.frameIndex = this.animFrame;
            loadErrorSprite.setDrawPosition(GameState.menuIndex - loadErrorSprite.frameWidth - 12, 12);
            loadErrorSprite.draw(g);
            statusSprite.frameIndex = n11;
            statusSprite.setDrawPosition(GameState.menuIndex - menuSprite.frameWidth - 12 + (menuSprite.frameWidth - statusSprite.frameWidth) / 2, 12 + (menuSprite.frameHeight - statusSprite.frameHeight) / 2);
            statusSprite.draw(g);
        }
        // Up and down arrows at the right edge mark a list taller than the screen.
        if (this.isScrollable()) {
            smallArrows.frameIndex = 0;
            smallArrows.setDrawPosition(GameState.menuIndex - 6, 1);
            smallArrows.draw(g);
            smallArrows.frameIndex = 1;
            smallArrows.setDrawPosition(GameState.menuIndex - 6, GameState.menuCount - 6);
            smallArrows.draw(g);
        }
        // Nothing below applies without a selected entry, and index 0, the root, counts as none.
        if (this.selectedItem <= 0) {
            return;
        }
        // Shop footer on the equipment screen. It shows the amount in weapon slot 0 on the left, a
        // bonus that rises for 40 ticks above it, and the cost of the selected entry on the right.
        if (this.screenState == 42 && this.subMode == 0) {
            final String text = new StringBuffer("^40~").append(this.getBtWeaponCount()).toString();
            final boolean rightToLeft = Lang.rightToLeft;
            // A third of lineImage's width serves both as the wrap width for the amount and as the
            // shift of the divider line.
            final int n12 = lineImage.getWidth() / 3;
            final int n13 = Lang.rightToLeft ? TextUtil.getSystemTextHeight(text, n12) : GameState.bitmapFont.getWrappedHeight(text, n12);
            drawBackground(g, n12, GameState.bitmapFont.getLineHeight() + 8);
            TextUtil.drawIconText(g, text, 4, GameState.menuCount - n13 - 2);
            if (this.bonusValue > 0) {
                final String bonus = new StringBuffer().append(EventDispatcher.getSoundCode(0)).append(GameState.bitmapFont.fallbackTextC).append("+").append(this.bonusValue).toString();
                GameState.bitmapFont.drawText(g, bonus, 4, GameState.menuCount - GameState.bitmapFont.getLineHeight() - 2 - this.bonusTimer, -1, 0);
            }
            String s = "";
            if (this.items[this.selectedItem].isEnabled()) {
                if (this.items[this.selectedItem].type == 42) {
                    // Entries firstWeaponItem to firstWeaponItem+12 are weapons 1 to 13, and later
                    // entries are personal items counted from 0. With firstWeaponItem 6, entry 6
                    // maps to weapon 1 and entry 19 to personal item 0.
                    if (this.selectedItem < 14 + firstWeaponItem - 1) {
                        final int soundCode = this.selectedItem - firstWeaponItem + 1;
                        // Screens wider than 132 pixels show the longer form with '=', while
                        // narrower ones show only the cost.
                        if (GameState.menuIndex > 132) {
                            s = new StringBuffer().append(EventDispatcher.names[soundCode]).append(EventDispatcher.getSoundCode(soundCode)).append(" = ").append(EventDispatcher.delays[soundCode]).append(EventDispatcher.getSoundCode(0)).toString();
                        } else {
                            s = new StringBuffer().append(EventDispatcher.delays[soundCode]).append(EventDispatcher.getSoundCode(0)).toString();
                        }
                    } else {
                        final int soundCode2 = this.selectedItem - firstWeaponItem - 14 + 1;
                        if (GameState.menuIndex > 132) {
                            s = new StringBuffer().append(EventDispatcher.groupCost[soundCode2]).append(EventDispatcher.getAltCode(soundCode2)).append(" = ").append(EventDispatcher.groupDelay[soundCode2]).append(EventDispatcher.getSoundCode(0)).toString();
                        } else {
                            s = new StringBuffer().append(EventDispatcher.groupDelay[soundCode2]).append(EventDispatcher.getSoundCode(0)).toString();
                        }
                    }
                } else if (this.items[this.selectedItem].type == 36) {
                    s = new StringBuffer("100").append(EventDispatcher.getSoundCode(0)).toString();
                }
            }
            // Type 39 always shows a '+' marker, even when it is disabled.
            if (this.items[this.selectedItem].type == 39) {
                s = new StringBuffer("+").append(EventDispatcher.getSoundCode(0)).toString();
            }
            if (!s.equals("")) {
                GameState.bitmapFont.drawText(g, s, GameState.menuIndex - 4, GameState.menuCount - GameState.bitmapFont.getLineHeight() - 2, -1, 1);
            }
            return;
        }
        final String description;
        // With tips on, the selected entry's description is drawn in a bottom band unless it is
        // empty or the placeholder '_'. Right-to-left languages use the system font.
        if (GameState.autoSave && !(description = this.items[this.selectedItem].getDescription()).equals("") && !description.equals("_")) {
            if (Lang.rightToLeft) {
                final int height = GameState.systemFont.getHeight();
                drawBackground(g, 0, height + 8);
                g.setColor(255, 255, 255);
                g.drawString(description, GameState.menuIndex / 2, GameState.menuCount - height - 2, 17);
                return;
            }
            final int lineHeight = GameState.bitmapFont.getLineHeight();
            drawBackground(g, 0, lineHeight + 8);
            GameState.bitmapFont.drawText(g, description, GameState.menuIndex / 2, GameState.menuCount - lineHeight - 2, -1, 2);
        }
    }

    /**
     * Advances the menu one step; run calls it before each repaint. Besides easing scroll and
     * entries, it polls the network request, the SMS sender and the key-repeat timer, so those
     * only make progress while the thread runs.
     */
    public final void tick() {
        if (GameState.busy) {
            return;
        }
        // Popup screens tick the popup instead of the text branch, then share the common steps
        // below.
        if (this.screenState != 33 && this.screenState != 53 && (this.screenState != 55 || this.dialog != null)) {
            if (this.screenState == 15) {
                // With manual scrolling on, a text shorter than the screen is centred. Otherwise
                // the velocity ramps up while a key is held and decays after release.
                if (this.descPressed) {
                    int n;
                    if (this.descHeight < GameState.menuCount) {
                        n = (GameState.menuCount - this.descHeight) / 2;
                    } else {
                        // Holding down ramps the speed through 1, 2, 4, 7, 11, 17, 26 and stops
                        // growing once it passes 20; upward scrolling is the same with a positive
                        // sign. After release, 26 decays through 17, 11, 7, 4, 2, 1 to 0.
                        if (this.descDown && this.descVelocity < 0) {
                            if (this.descVelocity > -20) {
                                this.descVelocity = this.descVelocity * 3 / 2 - 1;
                            }
                        } else if (this.descUp && this.descVelocity > 0) {
                            if (this.descVelocity < 20) {
                                this.descVelocity = this.descVelocity * 3 / 2 + 1;
                            }
                        } else {
                            this.descVelocity = (this.descVelocity << 1) / 3;
                            if (this.descVelocity == 0) {
                                if (this.descDown) {
                                    this.descVelocity = -1;
                                } else if (this.descUp) {
                                    this.descVelocity = 1;
                                }
                            }
                        }
                        this.descScroll += this.descVelocity;
                        // Clamps keep the text between one line below the top and one line above
                        // the bottom; n is the clamped position.
                        if (this.descScroll + this.descHeight < GameState.menuCount - GameState.bitmapFont.getLineHeight()) {
                            n = GameState.menuCount - GameState.bitmapFont.getLineHeight() - this.descHeight;
                        } else if (this.descScroll > GameState.bitmapFont.getLineHeight()) {
                            n = GameState.bitmapFont.getLineHeight();
                        } else {
                            n = this.descScroll;
                            this.descBounce = true;
                        }
                    }
                    // Positions out of range ease halfway back on each tick until descBounce is
                    // set, after which they snap to the limit.
                    if (this.descBounce) {
                        this.descScroll = n;
                        return;
                    }
                    this.descScroll = (n + this.descScroll) / 2;
                    return;
                }
                // Without manual control, the text crawls up one pixel per tick.
                --this.descScroll;
                return;
            }
        } else {
            PopupManager.popup.tick();
            PopupManager.hide();
        }
        final int scrollX = this.scrollX;
        final int scrollY = this.scrollY;
        // The scroll moves a quarter of the remaining distance per tick, but at least one pixel.
        // From 0 toward 10 it goes 2, 4, 5, 6, 7, 8, 9, 10.
        if (this.scrollX != this.scrollTargetX) {
            int n2;
            if ((n2 = (this.scrollTargetX - this.scrollX) / 4) == 0) {
                if (this.scrollX > this.scrollTargetX) {
                    n2 = -1;
                } else {
                    n2 = 1;
                }
            }
            this.scrollX += n2;
        }
        if (this.scrollY != this.scrollTargetY) {
            int n3;
            if ((n3 = (this.scrollTargetY - this.scrollY) / 4) == 0) {
                if (this.scrollY > this.scrollTargetY) {
                    n3 = -1;
                } else {
                    n3 = 1;
                }
            }
            this.scrollY += n3;
        }
        // The background parallax accumulates five times this tick's scroll step.
        this.bgOffsetX += (this.scrollX - scrollX) * 5;
        this.bgOffsetY += (this.scrollY - scrollY) * 5;
        // Only entries on the selected branch animate.
        if (this.selectedItem != -1) {
            for (int i = 1; i <= this.itemCount; ++i) {
                if (this.items[i].isInActiveBranch()) {
                    this.items[i].tick();
                }
            }
        }
        if (this.showMapPanel) {
            this.mapPanel.tick();
        }
        if (this.showBranch) {
            this.branch.tick();
        }
        // Long country lists scroll by key rather than by selection. Once scrolling has settled,
        // the held direction drives the same velocity ramp as the text, bounded so the content
        // stays between the top and its bottom margin.
        if (this.isScrollable() && this.scrollX == this.scrollTargetX && this.scrollY == this.scrollTargetY) {
            if (this.descDown && this.descVelocity < 0) {
                if (this.descVelocity > -20) {
                    this.descVelocity = this.descVelocity * 3 / 2 - 1;
                }
            } else if (this.descUp && this.descVelocity > 0) {
                if (this.descVelocity < 20) {
                    this.descVelocity = this.descVelocity * 3 / 2 + 1;
                }
            } else {
                this.descVelocity = (this.descVelocity << 1) / 3;
                if (this.descVelocity == 0) {
                    if (this.descDown) {
                        this.descVelocity = -1;
                    } else if (this.descUp) {
                        this.descVelocity = 1;
                    }
                }
            }
            this.scrollTargetY += this.descVelocity;
            if (this.scrollTargetY > 0) {
                this.scrollTargetY = 0;
            }
            if (this.scrollTargetY < GameState.menuCount - this.getContentBottom()) {
                this.scrollTargetY = GameState.menuCount - this.getContentBottom();
            }
            this.scrollY = this.scrollTargetY;
            // Scrolling down hands the selection to entry 3 once its top edge is on screen.
            // Scrolling up returns the selection to entry 2 and stops the scroll.
            if (this.descVelocity < 0) {
                if (this.selectedItem != 3 && this.items[3].getPosY() + this.scrollY - this.items[3].getHeight() / 2 < GameState.menuCount) {
                    this.selectedItem = 3;
                }
            } else if (this.descVelocity > 0 && this.selectedItem != 2) {
                this.descVelocity = 0;
                this.descDown = false;
                this.descUp = false;
                this.selectedItem = 2;
            }
        }
        regCheck: {
            // Screen 13 waits for the update check. No reply gives dialog 7, the reply 'no' clears
            // the update flag and shows dialog 8, and any other reply is opened as a URL, which
            // then exits the game.
            if (this.screenState == 13) {
                if (this.connector != null && this.connector.finished) {
                    final String response = this.connector.response;
                    this.connector = null;
                    this.showMapPanel = false;
                    if (response == null) {
                        this.handleDialog(7);
                    } else {
                        GameState.startTime = System.currentTimeMillis();
                        if (response.equals("no")) {
                            GameState.isLoading = false;
                            saveAndRestartMusic();
                            this.screenState = 0;
                            this.handleDialog(8);
                        } else {
                            GameState.isLoading = true;
                            saveAndRestartMusic();
                            this.openUrl(response, true);
                        }
                    }
                }
            } else if (this.screenState == 14) {
                // Screen 14 waits for registration data. No reply, or a reply that fails the
                // checksum or the parse, falls back to checkRegistration; a good reply has already
                // rebuilt the menu inside parseRegistration.
                if (this.connector != null && this.connector.finished) {
                    if (this.connector.response == null) {
                        this.checkRegistration();
                    } else {
                        final String response2 = this.connector.response;
                        this.connector = null;
                        this.regState = 0;
                        if (response2 != null) {
                            try {
                                final String converted;
                                if (verifyKey(converted = new String(response2.getBytes(), "UTF-8")) && this.parseRegistration(converted)) {
                                    break regCheck;
                                }
                            } catch (Exception ex) {}
                        }
                        this.checkRegistration();
                    }
                }
            } else if (this.screenState == 52 && this.dialog != null) {
                // Status 2 moves to the next registration step, subMode 3 or 7. Status 1 drops the
                // sender and shows dialog 12.
                if (this.dialog.status == 2) {
                    if (!this.multiplayer) {
                        this.subMode = 3;
                    } else {
                        this.subMode = 7;
                    }
                    this.rebuildDialogItems();
                } else if (this.dialog.status == 1) {
                    if (this.multiplayer) {
                        this.screenState = 42;
                    } else {
                        this.screenState = 0;
                    }
                    this.dialog = null;
                    this.handleDialog(12);
                }
            } else if (this.screenState == 55 && this.dialog != null) {
                // On screen 55, any status other than 0 returns to the main menu, with dialog 12
                // for status 1.
                if (this.dialog.status != 0) {
                    this.screenState = 0;
                    this.select(this.selectedItem);
                    if (this.dialog.status == 1) {
                        this.handleDialog(12);
                    }
                    this.dialog = null;
                }
            } else if (this.screenState == 34 && this.selectedItem != -1) {
                // The screen-34 highlight moves half the remaining distance per tick and snaps to
                // the cell when the half step rounds to 0.
                final int n4 = (this.items[this.selectedItem].getPosX() - this.focusX) / 2;
                final int n5 = (this.items[this.selectedItem].getPosY() - this.focusY) / 2;
                if (n4 == 0) {
                    this.focusX = this.items[this.selectedItem].getPosX();
                } else {
                    this.focusX += n4;
                }
                if (n5 == 0) {
                    this.focusY = this.items[this.selectedItem].getPosY();
                } else {
                    this.focusY += n5;
                }
            }
        }
        // The first repeat fires 8 ticks after the press, and later ones every 4 ticks.
        if (this.screenState != 34 && this.keyRepeatTimer > 0) {
            --this.keyRepeatTimer;
            if (this.keyRepeatTimer <= 0) {
                this.keyRepeatTimer = 4;
                this.moveSelection(this.keyRepeatAction, false);
            }
        }
        // The bonus disappears after 40 ticks, and paint raises it by bonusTimer pixels until
        // then.
        if (this.screenState == 42 && this.bonusValue > 0) {
            ++this.bonusTimer;
            if (this.bonusTimer > 40) {
                this.bonusValue = 0;
            }
        }
    }

    /**
     * Handles one direction from mapKeyToDir: 0 down, 1 left, 2 up, 3 right. b is true for a real
     * press and false for auto-repeat, which may not wrap around a list.
     */
    private void moveSelection(final int n, final boolean b) {
        if (this.selectedItem == -1 || n == -1) {
            return;
        }
        this.dialogType = -1;
        // An adjustable entry consumes the direction across its layout axis. In a column, left and
        // right change its value; in a row, up adds 1 and down subtracts 1.
        if (this.items[this.selectedItem].isAdjustable()) {
            if (this.items[this.selectedItem].blinkPhase % 2 == 1) {
                if (n == 1) {
                    this.items[this.selectedItem].adjust(-1, false);
                    return;
                }
                if (n == 3) {
                    this.items[this.selectedItem].adjust(1, false);
                    return;
                }
            } else {
                if (n == 2) {
                    this.items[this.selectedItem].adjust(1, false);
                    return;
                }
                if (n == 0) {
                    this.items[this.selectedItem].adjust(-1, false);
                    return;
                }
            }
        }
        // The first move after a fresh build re-selects the current entry, which lays out its
        // children.
        if (this.freshStart) {
            this.select(this.selectedItem);
        }
        // On screen 34 the selection moves through a 3x3 grid with wrap-around, and cells off the
        // active branch are stepped over by repeating the move from them. Example: on page 0 at
        // entry 3 (column 2, row 0), a step right wraps to column 0, which is entry 1.
        if (this.screenState == 34) {
            GameState.sound.playSoundOnly(GameState.soundMove, 1);
            final byte dx = GameState.dxTable[n];
            final byte dy = GameState.dyTable[n];
            int target;
            // step through the 3x3 grid of the current page, skipping hidden cells
            while (true) {
                final int first = 1 + this.pageIndex * 9;
                int col = (this.selectedItem - first) % 3 + dx;
                int row = (this.selectedItem - first) / 3 + dy;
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
                // Stops when the target falls outside 1..itemCount, as it does for the unused
                // cells 20 to 27 of the last page.
                if ((target = row * 3 + col + first) <= 0 || target > this.itemCount) {
                    return;
                }
                if (this.items[target].isInActiveBranch()) {
                    break;
                }
                this.selectedItem = target;
            }
            this.select(target);
            return;
        }
        // Elsewhere, up and down move along columns (odd depth) and left and right along rows
        // (even depth). The first argument to navigate is the step direction and the second the
        // depth parity of the axis.
        if (n == 2) {
            this.navigate(-1, 1, b, this.selectedItem);
            return;
        }
        if (n == 0) {
            this.navigate(1, 1, b, this.selectedItem);
            return;
        }
        if (n == 1) {
            this.navigate(-1, 0, b, this.selectedItem);
            return;
        }
        if (n == 3) {
            this.navigate(1, 0, b, this.selectedItem);
        }
    }

    /**
     * Finds the next selectable entry from n3 in direction n along the axis whose depth parity is
     * n2. Along that axis it steps among siblings; across it, it enters the first or last child or
     * goes back to the parent. The loop repeats from the entry it found while that entry is inert,
     * of type 54 or off the active branch. Without b (auto-repeat), it gives up rather than wrap.
     */
    private void navigate(final int n, final int n2, final boolean b, int n3) {
        while (true) {
            this.freshStart = false;
            int selectedItem;
            if (this.items[n3].blinkPhase % 2 == n2) {
                selectedItem = n3;
                do {
                    selectedItem += n;
                    // Under a parent of depth 0, stepping past either end wraps around the whole
                    // list, but only for a real press.
                    if (this.items[this.items[n3].parent].blinkPhase == 0) {
                        if (selectedItem <= 0) {
                            if (!b) {
                                return;
                            }
                            selectedItem = this.itemCount;
                        } else if (selectedItem > this.itemCount) {
                            if (!b) {
                                return;
                            }
                            selectedItem = 1;
                        }
                    } else if (selectedItem <= 0 || selectedItem > this.itemCount) {
                        // Otherwise, running off the end of a list under entry 0 wraps to that
                        // list's first or last selectable child, while under any other entry it
                        // climbs to the parent and cancels auto-repeat.
                        if (this.items[n3].parent == 0) {
                            if (!b) {
                                return;
                            }
                            if (n > 0) {
                                selectedItem = this.findFirstChild(this.items[n3].parent);
                                break;
                            }
                            selectedItem = this.findLastChild(this.items[n3].parent);
                            break;
                        }
                        if (!b && selectedItem > this.itemCount) {
                            return;
                        }
                        this.clearPendingKey();
                        selectedItem = this.items[n3].parent;
                        break;
                    }
                } while (this.items[selectedItem].parent != this.items[n3].parent);
            } else {
                if (!b) {
                    return;
                }
                // A leaf moving back goes to its parent, or to the first top-level entry when it
                // is at the top level. Moving forward, it goes to the last child of its parent.
                if (this.items[n3].extent == 0) {
                    if (n < 0) {
                        if (this.items[n3].parent <= 0) {
                            selectedItem = this.findFirstChild(0);
                        } else {
                            selectedItem = this.items[n3].parent;
                        }
                    } else {
                        if (this.items[n3].parent < 0) {
                            return;
                        }
                        selectedItem = this.findLastChild(this.items[n3].parent);
                    }
                } else if (n > 0) {
                    selectedItem = this.findFirstChild(n3);
                } else {
                    selectedItem = this.findLastChild(n3);
                }
            }
            // The move sound plays only once a selectable entry has been found.
            if (!this.items[selectedItem].isInert() && this.items[selectedItem].type != 54 && this.items[selectedItem].isInActiveBranch()) {
                GameState.sound.playSoundOnly(GameState.soundMove, 1);
                this.select(selectedItem);
                return;
            }
            n3 = selectedItem;
        }
    }

    /**
     * Starts a newly laid-out child at its target, then pulls it back to the parent's edge plus 8
     * pixels along the growth axis: below the parent in a column, to its right in a row. The child
     * then slides out from the parent as it animates.
     */
    private void positionChild(final int n) {
        this.items[n].setPosX(this.items[n].targetX);
        this.items[n].setPosY(this.items[n].targetY);
        if (this.items[n].blinkPhase != 0) {
            if (this.items[n].blinkPhase % 2 == 1) {
                this.items[n].setPosY(this.items[this.items[n].parent].targetY + this.items[this.items[n].parent].getFullHeight() + 8);
                return;
            }
            this.items[n].setPosX(this.items[this.items[n].parent].targetX + this.items[this.items[n].parent].getWidth() + 8);
        }
    }

    /**
     * Makes n the selected entry and recomputes the scroll target. An n of -1 only clears the
     * selection, and on screen 34 only the index changes because that grid has fixed positions.
     */
    public final void select(final int n) {
        if (n == -1) {
            this.selectedItem = n;
            return;
        }
        if (this.screenState == 34) {
            this.selectedItem = n;
            return;
        }
        boolean b = false;
        // When the selection leaves an entry, that entry's children fold back onto it unless the
        // new entry is one of them. frameOffset is cleared on every entry so that only the new
        // neighbours get hints below.
        if (this.selectedItem > 0 && this.selectedItem != n) {
            for (int i = 1; i <= this.itemCount; ++i) {
                if (this.items[n].parent != this.selectedItem && this.items[i].parent == this.selectedItem) {
                    // fold the children of the previously selected item back into it
                    this.items[i].unfoldStep = 0;
                    this.items[i].collapsed = true;
                    this.items[i].targetX = this.items[this.items[i].parent].targetX;
                    this.items[i].targetY = this.items[this.items[i].parent].targetY;
                    if (this.items[i].blinkPhase != 0) {
                        if (this.items[i].blinkPhase % 2 == 1) {
                            this.items[i].targetY = this.items[this.items[i].parent].targetY + this.items[this.items[i].parent].getHeight() + 8;
                        } else {
                            this.items[i].targetX = this.items[this.items[i].parent].targetX + this.items[this.items[i].parent].getWidth() + 8;
                        }
                    }
                }
                this.items[i].frameOffset = 0;
            }
            // b is true when stepping back from a child to its parent; the parent's children are
            // then left in place instead of being laid out again.
            b = (this.items[this.selectedItem].parent == n);
        }
        this.selectedItem = n;
        // Aims to centre the entry: on a 240-pixel wide screen, an entry at x 50 gives a target of
        // 70.
        this.scrollTargetX = GameState.menuIndex / 2 - this.items[this.selectedItem].targetX;
        this.scrollTargetY = GameState.menuCount / 2 - this.items[this.selectedItem].targetY;
        // extent and extra restart at 0 so that layoutItem stacks the children from the parent's
        // edge again.
        if (!b) {
            this.items[this.selectedItem].extent = 0;
            this.items[this.selectedItem].extra = 0;
            for (int j = 1; j <= this.itemCount; ++j) {
                if (this.items[j].parent == this.selectedItem) {
                    this.layoutItem(j, false);
                    this.positionChild(j);
                }
            }
        }
        this.contentWidth = 0;
        this.contentHeight = 0;
        // Right and bottom edges of everything on the active branch, used by the clamps below and
        // by isScrollable.
        for (int k = 1; k <= this.itemCount; ++k) {
            if (this.items[k].isInActiveBranch()) {
                if (this.items[k].targetX + this.items[k].getWidth() / 2 > this.contentWidth) {
                    this.contentWidth = this.items[k].targetX + this.items[k].getWidth() / 2;
                }
                if (this.items[k].targetY + this.items[k].getHeight() / 2 > this.contentHeight) {
                    this.contentHeight = this.items[k].targetY + this.items[k].getHeight() / 2;
                }
            }
        }
        // Neighbouring entries get frame offsets 1 to 4 depending on where they lie relative to
        // the selection, which differs between columns and rows. When there is no earlier sibling,
        // the parent gets that hint because findPrevSibling falls back to it.
        if (this.items[n].blinkPhase % 2 == 1) {
            int findPrevSibling;
            if ((findPrevSibling = this.findPrevSibling(n)) != -1) {
                this.items[findPrevSibling].frameOffset = 2;
            }
            int findNextSibling;
            if ((findNextSibling = this.findNextSibling(n)) != -1) {
                this.items[findNextSibling].frameOffset = 4;
            }
            int findFirstChild;
            if ((findFirstChild = this.findFirstChild(n)) != -1) {
                this.items[findFirstChild].frameOffset = 1;
            }
        } else {
            int findPrevSibling2;
            if ((findPrevSibling2 = this.findPrevSibling(n)) != -1) {
                this.items[findPrevSibling2].frameOffset = 3;
            }
            int findNextSibling2;
            if ((findNextSibling2 = this.findNextSibling(n)) != -1) {
                this.items[findNextSibling2].frameOffset = 1;
            }
            int findFirstChild2;
            if ((findFirstChild2 = this.findFirstChild(n)) != -1) {
                this.items[findFirstChild2].frameOffset = 4;
            }
        }
        // On the main and equipment screens the target is clamped: the content's right edge stays
        // at least marginX inside the screen, and entry 1's left edge no further in than marginX.
        // The country details list skips the horizontal clamp unless it is wider than the screen.
        // Example: width 240, margin 40, right edge 150 and target 0 give 150 < 200, so the target
        // becomes 50.
        if (this.screenState == 0 || this.screenState == 42) {
            if ((this.subMode == 2 && this.contentWidth > GameState.menuIndex) || this.subMode != 2) {
                if (this.contentWidth + this.scrollTargetX < GameState.menuIndex - this.marginX) {
                    this.scrollTargetX = GameState.menuIndex - this.marginX - this.contentWidth;
                }
                if (this.items[1].targetX + this.scrollTargetX - this.items[1].getWidth() / 2 > this.marginX) {
                    this.scrollTargetX = this.marginX - this.items[1].targetX + this.items[1].getWidth() / 2;
                }
            }
            if (this.contentHeight + this.scrollTargetY < GameState.menuCount - this.marginY) {
                this.scrollTargetY = GameState.menuCount - this.marginY - this.contentHeight;
            }
            if (this.items[1].targetY + this.scrollTargetY - this.items[1].getHeight() / 2 > this.marginY) {
                this.scrollTargetY = this.marginY - this.items[1].targetY + this.items[1].getHeight() / 2;
            }
        }
        // Skill entries (type 36) shift 30 pixels left. Entries with a label in a column shift
        // left by half the label's width, plus 12 if they are adjustable. Both cases keep the
        // entry at least 10 pixels from the left edge.
        if (this.items[this.selectedItem].type == 36) {
            this.scrollTargetX -= 30;
            if (this.items[this.selectedItem].getPosX() + this.scrollTargetX - this.items[this.selectedItem].getWidth() / 2 < 10) {
                this.scrollTargetX = this.items[this.selectedItem].getWidth() / 2 - this.items[this.selectedItem].getPosX() + 10;
            }
        } else {
            final String text;
            if (!(text = this.items[this.selectedItem].getText()).equals("") && this.items[this.selectedItem].blinkPhase % 2 == 1) {
                this.scrollTargetX -= GameState.bitmapFont.getTextWidth(text) / 2 + 2;
                if (this.items[this.selectedItem].isAdjustable()) {
                    this.scrollTargetX -= 12;
                }
                if (this.items[this.selectedItem].getPosX() + this.scrollTargetX - this.items[this.selectedItem].getWidth() / 2 < 10) {
                    this.scrollTargetX = this.items[this.selectedItem].getWidth() / 2 - this.items[this.selectedItem].getPosX() + 10;
                }
            }
        }
        // Adjustable entries are told they were selected only after the layout is done.
        if (this.items[this.selectedItem].isAdjustable()) {
            this.items[this.selectedItem].onSelected();
        }
    }

    /**
     * Nearest earlier entry with the same parent; when there is none, the parent's index itself is
     * returned.
     */
    private int findPrevSibling(final int n) {
        for (int n2 = n - 1; n2 > 0; --n2) {
            if (this.items[n].parent == this.items[n2].parent) {
                return n2;
            }
        }
        return this.items[n].parent;
    }

    /**
     * Nearest later entry with the same parent, or -1.
     */
    private int findNextSibling(final int n) {
        for (int n2 = n + 1; n2 <= this.itemCount; ++n2) {
            if (this.items[n].parent == this.items[n2].parent) {
                return n2;
            }
        }
        return -1;
    }

    /**
     * First child of n that is on the active branch and not inert, or -1; with n 0 this is the
     * first top-level entry.
     */
    private int findFirstChild(final int n) {
        for (int i = 1; i <= this.itemCount; ++i) {
            if (this.items[i].parent == n && this.items[i].isInActiveBranch() && !this.items[i].isInert()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Last such child, scanning down from itemCount, or -1.
     */
    private int findLastChild(final int n) {
        for (int i = this.itemCount; i > 0; --i) {
            if (this.items[i].parent == n && this.items[i].isInActiveBranch() && !this.items[i].isInert()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Stops any manual list scroll and activates the selected entry; keyPressed calls it for the
     * fire key.
     */
    public final void resetScroll() {
        this.descUp = false;
        this.descDown = false;
        this.descVelocity = 0;
        if (this.selectedItem != -1) {
            this.handleMenuAction(this.items[this.selectedItem]);
        }
    }

    /**
     * Marks the menu busy, stops the animation thread, writes the settings store and asks the
     * MIDlet to exit.
     */
    private void exitGame() {
        GameState.busy = true;
        this.stopThread();
        saveSettings();
        midlet.instance.exitMidlet();
    }

    /**
     * Starts level n through StartupThread3, with the level stored in transType. From level 3 on,
     * the stored key must match the derived one, otherwise screen 63 is shown instead. busy is
     * raised and a repaint requested before the thread starts, so the HUD shows while it runs.
     */
    public final void beginTransition(final int n) {
        if (GameState.mapSeedHigh >= 3) {
            final PrefStore prefStore = new PrefStore("settings", true);
            try {
                GameState.playerKey = prefStore.getString("rk");
            } catch (Exception ex2) {
                GameState.playerKey = "";
            }
            if (GameState.playerKey == null) {
                GameState.playerKey = "";
            }
            // Same derivation as in initialize: even-position digits complemented, reversed and
            // complemented again, then passed through encodeCode.
            final String playerSeed = GameState.playerSeed;
            String str = "";
            String str2 = "";
            for (int i = 0; i < playerSeed.length(); ++i) {
                if (i % 2 == 0) {
                    str = new StringBuffer().append(str).append(9 - Integer.parseInt(playerSeed.substring(i, i + 1))).toString();
                }
            }
            for (int j = 0; j < str.length(); ++j) {
                str2 = new StringBuffer().append(str2).append(9 - Integer.parseInt(str.substring(str.length() - 1 - j, str.length() - j))).toString();
            }
            final String encodeCode = encodeCode(str2);
            String str3 = "";
            for (int k = 0; k < GameState.playerKey.length(); ++k) {
                if (GameState.playerKey.charAt(k) != ' ') {
                    str3 = new StringBuffer().append(str3).append(GameState.playerKey.charAt(k)).toString();
                }
            }
            try {
                prefStore.close();
            } catch (Exception ex3) {}
            if (!encodeCode.equals(str3)) {
                this.showRegistrationError();
                return;
            }
        }
        GameState.busy = true;
        GameState.gameCanvas.repaint();
        this.transType = n;
        new StartupThread3(this).start();
    }

    /**
     * Activates an entry. Toggles and adjustable values are handled first, and everything else
     * dispatches on the entry's type. With a null entry the pending selectedIndex is replayed,
     * which is how the equipment screen opened by types 4 and 5 reaches the real action once it is
     * closed.
     */
    private void handleMenuAction(final MenuEntry menuEntry) {
        int selectedIndex;
        if (menuEntry != null) {
            if (!menuEntry.isEnabled()) {
                GameState.sound.playSoundOnly(GameState.soundDenied, 1);
                return;
            }
            this.awaitingResult = false;
            this.dialogType = -1;
            // Type 10 toggles music. Turning it on restores the stored volume in steps of ten, at
            // least one step, and restarts the menu music; for example, volume 70 adjusts by 7.
            // Turning it off sets the value to 0 and stops the music.
            if (menuEntry.type == 10) {
                if (menuEntry.value == 0) {
                    GameState.musicOn = true;
                    if (GameState.musicVolume == 0) {
                        menuEntry.adjust(1, true);
                    } else {
                        menuEntry.adjust(GameState.musicVolume / 10, true);
                    }
                    this.startMusic();
                    return;
                }
                menuEntry.value = 0;
                GameState.musicOn = false;
                menuEntry.atMin = true;
                GameState.sound.stopMidi();
                return;
            }
            // Type 24 does the same for sound effects and plays a confirmation sound only if
            // effects are audible afterwards.
            if (menuEntry.type == 24) {
                if (menuEntry.value == 0) {
                    GameState.sfxOn = true;
                    if (GameState.sfxVolume == 0) {
                        menuEntry.adjust(1, true);
                    } else {
                        menuEntry.adjust(GameState.sfxVolume / 10, true);
                    }
                } else {
                    menuEntry.value = 0;
                    GameState.sfxOn = false;
                    menuEntry.atMin = true;
                    if (GameState.sound != null) {
                        GameState.sound.stopSfx();
                    }
                }
                if (GameState.sound != null && GameState.getSfxVolume() > 0) {
                    GameState.sound.playSoundOnly(GameState.soundSelect, 1);
                }
                return;
            }
            // Any other adjustable entry except type 17 steps its value up by one on fire.
            if (menuEntry.type != 17 && menuEntry.isAdjustable()) {
                GameState.sound.playSoundOnly(GameState.soundSelect, 1);
                menuEntry.adjust(1, true);
                return;
            }
            GameState.sound.playSoundOnly(GameState.soundSelect, 1);
            if (this.freshStart) {
                this.freshStart = false;
            }
            selectedIndex = menuEntry.type;
        } else {
            selectedIndex = this.selectedIndex;
        }
        switch (selectedIndex) {
            // Type 0 is the confirm action of the dialog screens: 25 reloads and resets in two
            // worker threads, 32 starts load -1, 45 starts the current level, and 46 starts load
            // -2. On 45, a required key that does not match starts load -3 instead. On screens 70
            // and 71 it returns to the main menu, and elsewhere it does nothing.
            case 0:
                if (this.screenState != 70 && this.screenState != 71) {
                    if (this.screenState == 25) {
                        GameState.busy = true;
                        GameCanvas.instance.repaint();
                        new PreloadThread(this).start();
                        GameState.busy = false;
                        GameState.busy = true;
                        GameCanvas.instance.repaint();
                        new ResetThread(this).start();
                        GameState.busy = false;
                        this.screenState = 0;
                        return;
                    }
                    if (this.screenState == 32) {
                        this.defaultItem = 1;
                        this.startLoadAction(-1);
                        return;
                    }
                    if (this.screenState == 45) {
                        if (GameState.mapSeedHigh >= 3) {
                            final PrefStore prefStore = new PrefStore("settings", true);
                            try {
                                GameState.playerKey = prefStore.getString("rk");
                                prefStore.close();
                            } catch (Exception ex2) {
                                GameState.playerKey = "";
                            }
                            if (GameState.playerKey == null) {
                                GameState.playerKey = "";
                            }
                            final String playerSeed = GameState.playerSeed;
                            String str = "";
                            String str2 = "";
                            for (int i = 0; i < playerSeed.length(); ++i) {
                                if (i % 2 == 0) {
                                    str = new StringBuffer().append(str).append(9 - Integer.parseInt(playerSeed.substring(i, i + 1))).toString();
                                }
                            }
                            for (int j = 0; j < str.length(); ++j) {
                                str2 = new StringBuffer().append(str2).append(9 - Integer.parseInt(str.substring(str.length() - 1 - j, str.length() - j))).toString();
                            }
                            final String encodeCode = encodeCode(str2);
                            String str3 = "";
                            for (int k = 0; k < GameState.playerKey.length(); ++k) {
                                if (GameState.playerKey.charAt(k) != ' ') {
                                    str3 = new StringBuffer().append(str3).append(GameState.playerKey.charAt(k)).toString();
                                }
                            }
                            try {
                                prefStore.close();
                            } catch (Exception ex3) {}
                            if (encodeCode.equals(str3)) {
                                this.startLoadAction(GameState.mapSeedHigh);
                                return;
                            }
                            this.startLoadAction(-3);
                            return;
                        }
                        this.startLoadAction(GameState.mapSeedHigh);
                        return;
                    }
                    if (this.screenState == 46) {
                        this.startLoadAction(-2);
                        return;
                    }
                    break;
                }
                this.showMapPanel = false;
                this.showBranch = false;
                this.screenState = 0;
                this.select(this.defaultItem);
                return;
            case 1:
            case 17: {
                // Reloads the autosave but keeps the current level, which loadAutosave would
                // otherwise overwrite with the stored one.
                final byte mapSeedHigh = GameState.mapSeedHigh;
                loadAutosave();
                GameState.mapSeedHigh = mapSeedHigh;
                this.beginTransition(GameState.mapSeedHigh);
                return;
            }
            case 2:
                this.screenState = 0;
                this.showMapPanel = false;
                this.showBranch = false;
                this.select(this.defaultItem);
                return;
            case 4:
                // Types 4 and 5 run twice. From a real entry, they open the Bluetooth equipment
                // screen with this type as the pending action; when that screen closes,
                // handleSaveAction replays it with a null entry and the host or search is set up.
                if (menuEntry != null) {
                    this.lastItemParam = menuEntry.index;
                    this.startGameAction(null, false, true, false, 4);
                    return;
                }
                // Host setup: shows screen 4 with panels 22 and 23, empties the list, and creates
                // a fresh Game on the selected map file with a BluetoothHost linked to it.
                this.screenState = 4;
                this.buildLeftPanel(22);
                this.buildRightPanel(23);
                this.defaultItem = this.shopIndex;
                this.resetItems();
                GameState.game = new Game();
                Game.mapFile = new StringBuffer().append(this.mapNames[GameState.mapId]).append(".map").toString();
                Game.isHost = true;
                Game.gameType = 1;
                saveAndRestartMusic();
                this.chat = new BluetoothHost(GameState.game, this);
                GameState.game.hostSession = this.chat;
                return;
            case 5:
                if (menuEntry != null) {
                    this.lastItemParam = menuEntry.index;
                    this.startGameAction(null, false, true, false, 5);
                    return;
                }
                // Client setup: shows screen 5 with panel 19 and starts a BluetoothSearch, which
                // adds each found device through addItem.
                this.screenState = 5;
                this.buildLeftPanel(19);
                this.defaultItem = this.mapIndex;
                this.resetItems();
                GameState.game = new Game();
                Game.isHost = false;
                Game.gameType = 1;
                saveAndRestartMusic();
                this.mapPanel2 = new BluetoothSearch(GameState.game, this);
                GameState.game.clientSession = this.mapPanel2;
                return;
            case 13:
                // Sends the update check request; tick handles the reply on screen 13.
                this.screenState = 13;
                System.out.println(new StringBuffer("http://get.vendor.example/game/update.php?p=4&dn=").append(GameState.keyPrefix).append("&vr=").append(GameState.pendingText).append("&build=1&manufacturer=").append(PlatformDetector.detectVendor()).append("&model=").append(PlatformDetector.detectModel()).append("&level_completed=").append(GameState.levelsCompleted).append("&hasPointerEvents=").append(GameCanvas.hasPointer).append("&cps=").append(Game.clicksPerSecond).append("&fps=").append(Game.framesPerSecond).toString());
                this.connector = new NetworkConnector(new StringBuffer("http://get.vendor.example/game/update.php?p=4&dn=").append(GameState.keyPrefix).append("&vr=").append(GameState.pendingText).append("&build=1&manufacturer=").append(PlatformDetector.detectVendor()).append("&model=").append(PlatformDetector.detectModel()).append("&level_completed=").append(GameState.levelsCompleted).append("&hasPointerEvents=").append(GameCanvas.hasPointer).append("&cps=").append(Game.clicksPerSecond).append("&fps=").append(Game.framesPerSecond).toString());
                return;
            case 14:
                this.startRegistration(false);
                return;
            case 15:
                // The text starts just below the bottom of the screen and crawls upward.
                this.descScroll = GameState.menuCount - 1;
                this.screenState = 15;
                return;
            case 16:
                this.exitGame();
                return;
            case 19:
                this.startMapExit(false, false);
                return;
            // Type 20 hides the right panel, empties the list and reopens the device search.
            case 20:
                this.showBranch = false;
                this.resetItems();
                this.mapPanel2.open();
                return;
            // Type 21 connects to the device at selectedItem - 1 and blocks further input until a
            // result arrives.
            case 21:
                this.showBranch = false;
                this.awaitingResult = true;
                // lastSelected keeps the entry so that handleDialog(1) can mark it.
                this.lastSelected = this.selectedItem;
                this.mapPanel2.selectIndex(this.selectedItem - 1);
                return;
            case 22:
                this.startShopExit(false, false);
                return;
            case 23:
                this.showMapPanel = false;
                this.showBranch = false;
                this.chat.restart();
                return;
            case 25:
                // Types 25 and 32 open a yes/no screen with panels 2 and 0 and no selection,
                // keeping the entry to come back to in defaultItem.
                this.screenState = 25;
                this.buildLeftPanel(2);
                this.buildRightPanel(0);
                this.defaultItem = this.selectedItem;
                this.selectedItem = -1;
                return;
            case 31:
                this.handleSaveAction();
                return;
            case 32:
                // On the registration error screen, type 32 returns to the main menu at the
                // type-14 entry instead.
                if (this.screenState == 63) {
                    this.screenState = 0;
                    this.showMapPanel = false;
                    this.showBranch = false;
                    this.select(this.noMapIndex);
                    this.updateCameraTarget();
                    return;
                }
                this.screenState = 32;
                this.buildLeftPanel(2);
                this.buildRightPanel(0);
                this.defaultItem = this.selectedItem;
                this.selectedItem = -1;
                return;
            case 33:
            case 53:
            case 55:
                // Types 33, 53 and 55 open a text popup on this entry, scrolled near the top;
                // screens up to 132 pixels high go 20 pixels higher. Type 53 starts with an empty
                // label, and 55 passes true to the popup.
                if (menuEntry.type == 53) {
                    menuEntry.label = "";
                }
                this.screenState = menuEntry.type;
                this.scrollTargetX = GameState.menuIndex / 2 - this.items[this.selectedItem].targetX;
                this.scrollTargetY = this.items[this.selectedItem].getHeight() / 2 - this.items[this.selectedItem].targetY;
                if (GameState.menuCount <= 132) {
                    this.scrollTargetY -= 20;
                }
                PopupManager.open(menuEntry, menuEntry.type == 55);
                return;
            case 35:
                // Opens the help page; openUrl may exit the game.
                this.openUrl(new StringBuffer("http://wap.vendor.example/help.php?dn=").append(GameState.keyPrefix).append("&vr=").append(GameState.pendingText).append("&build=1&manufacturer=").append(PlatformDetector.detectVendor()).append("&model=").append(PlatformDetector.detectModel()).append("&level_completed=").append(GameState.levelsCompleted).append("&hasPointerEvents=").append(GameCanvas.hasPointer).append("&cps=").append(Game.clicksPerSecond).append("&fps=").append(Game.framesPerSecond).toString(), false);
                return;
            case 39:
                this.startRegistration(true);
                break;
            case 49:
                // Language entries start at index 2, so entry 2 selects language 0.
                Lang.selectLanguage(menuEntry.index - 2);
                GameState.language = Lang.langId;
                this.freshStart = true;
                this.buildMainMenu();
                return;
            case 50:
                // Country entries start at index 2, so entry 2 matches serverList element 0.
                this.selectedMap = menuEntry.index;
                this.countryInfo = NetworkConnector.split((String) this.serverList.elementAt(menuEntry.index - 2), ";".charAt(0));
                if (this.multiplayer) {
                    this.subMode = 6;
                } else {
                    this.subMode = 2;
                }
                this.rebuildDialogItems();
                return;
            case 51:
                // Type 51 is the back action of the registration screens, and its target depends
                // on subMode. Details go back to the list, or to the main menu when there is only
                // one country. The list goes back to the equipment or main menu.
                if (this.subMode == 2) {
                    if (this.serverList.size() == 1) {
                        this.buildMainMenu();
                        return;
                    }
                    this.subMode = 1;
                    this.rebuildDialogItems();
                    return;
                }
                if (this.subMode == 1) {
                    if (this.multiplayer) {
                        this.restartGameItems();
                        return;
                    }
                    this.buildMainMenu();
                    return;
                }
                if (this.subMode == 6) {
                    this.restartGameItems();
                    return;
                }
                if (this.subMode == 4) {
                    this.defaultItem = 1;
                }
                this.buildMainMenu();
                return;
            case 52:
                this.screenState = 52;
                // Starts the SMS using the number in countryInfo[6] and the text in [4] in
                // multiplayer, or [5] and [3] otherwise, followed by a code from buildSmsCode.
                if (this.multiplayer) {
                    this.dialog = new SmsSender(this.countryInfo[6], new StringBuffer().append(this.countryInfo[4]).append(" ").append(buildSmsCode(2)).toString());
                    return;
                }
                this.dialog = new SmsSender(this.countryInfo[5], new StringBuffer().append(this.countryInfo[3]).append(" ").append(buildSmsCode(1)).toString());
                return;
            case 64:
                if (menuEntry != null) {
                    this.lastItemParam = menuEntry.index;
                }
                // Type 64 loads the Bluetooth save and opens its equipment screen with no pending
                // action.
                loadBtAutosave();
                this.startGameAction(null, false, true, false, -1);
                return;
            default:
                break;
        }
    }

    /**
     * Closes the equipment screens and commits changes. On screen 34 with gameType other than 0,
     * it only closes the in-game menu. On screen 42 outside plain single player, it saves the unit
     * to the Bluetooth store, replays the pending action or returns to the main menu. In single
     * player it adds woundsBonus to slot 0 and stores it. Paths that do not return early end with
     * a game save.
     */
    private void handleSaveAction() {
        if (this.screenState == 34 && Game.gameType != 0) {
            GameState.inGameMenu = 0;
            return;
        }
        if (this.screenState == 42) {
            if (!Game.isSinglePlayer() || btMode) {
                if (this.inGame) {
                    GameState.inGameMenu = 0;
                    copyUnitToBtStore(this.currentUnit);
                    // hp shifts by the gap between the base and the current maximum, so the
                    // missing amount is kept: base 100, maximum 120 and hp 110 become hp 90 of
                    // 100.
                    this.currentUnit.hp += this.currentUnit.getBaseMaxHp() - this.currentUnit.maxHp;
                    this.currentUnit.maxHp = this.currentUnit.getBaseMaxHp();
                    if (!Game.isHost) {
                        // A client puts the edited unit back into Game.unitRegistry under its id;
                        // the host returns without doing so.
                        Game.unitRegistry.put(this.currentUnit.id, this.currentUnit);
                        return;
                    }
                    return;
                }
                if (this.selectedIndex != -1) {
                    this.handleMenuAction(null);
                    return;
                }
                copyUnitToBtStore(null);
                this.defaultItem = this.helpIndex;
                this.buildMainMenu();
                return;
            }
            GameState.inGameMenu = 0;
            // Weapon slot 0 gains woundsBonus and is written as wcount0 to btautosave or autosave,
            // matching the current mode.
            final int n = GameState.unitLevels[0] + this.woundsBonus;
            if (btMode) {
                GameState.unitLevels2[0] = n;
                final PrefStore prefStore = new PrefStore("btautosave", true);
                try {
                    prefStore.put("wcount0", n);
                    prefStore.save();
                    prefStore.close();
                } catch (Exception ex) {}
            } else {
                GameState.unitLevels[0] = n;
                final PrefStore prefStore2 = new PrefStore("autosave", true);
                try {
                    prefStore2.put("wcount0", n);
                    prefStore2.save();
                    prefStore2.close();
                } catch (Exception ex2) {}
            }
            this.currentUnit.hp += this.currentUnit.getBaseMaxHp() - this.currentUnit.maxHp;
            this.currentUnit.maxHp = this.currentUnit.getBaseMaxHp();
        } else {
            GameState.inGameMenu = 0;
            // Music resumes only for an in-game menu other than the weapon grid.
            if (this.inGame && this.screenState != 34) {
                GameState.sound.resumeMusic();
            }
        }
        GameState.game.saveState(false, false);
    }

    /**
     * Empties the menu down to the root, for screens that addItem fills later.
     */
    private void resetItems() {
        this.selectedItem = -1;
        this.itemCount = 0;
        this.items[0] = new MenuEntry(0, this, -1, -1);
        this.updateCameraTarget();
    }

    /**
     * Builds the bottom-left soft-key panel of type n. Its target is the corner and it starts just
     * below the screen, so it slides up into place.
     */
    private void buildLeftPanel(final int n) {
        this.mapPanel = new MenuEntry(-2, this, n, -1);
        this.mapPanel.targetX = 2 + this.mapPanel.getWidth() / 2;
        this.mapPanel.targetY = GameState.menuCount - this.mapPanel.getHeight() / 2 - 2;
        this.mapPanel.setPosX(this.mapPanel.getWidth() / 2);
        this.mapPanel.setPosY(GameState.menuCount + this.mapPanel.getHeight() / 2);
        this.showMapPanel = true;
    }

    /**
     * Builds the bottom-right panel, which slides in from below and to the right.
     */
    public final void buildRightPanel(final int n) {
        this.branch = new MenuEntry(-2, this, n, -1);
        this.branch.targetX = GameState.menuIndex - 2 - this.branch.getWidth() / 2;
        this.branch.targetY = GameState.menuCount - 2 - this.branch.getHeight() / 2;
        this.branch.setPosX(GameState.menuIndex + this.branch.getWidth() / 2);
        this.branch.setPosY(GameState.menuCount + this.branch.getHeight() / 2);
        this.showBranch = true;
    }

    /**
     * Starts the animation thread, playing the menu music first when b is true.
     */
    public final void startRender(final boolean b) {
        if (b) {
            GameState.sound.playMidi("/midi/music_menu.mid", 1);
        }
        this.running = true;
        this.animThread = new Thread(this);
        this.animThread.start();
    }

    /**
     * Animation loop: ticks and repaints once at least 40 ms have passed, yields between checks,
     * and sleeps 100 ms per pass while a network request is pending.
     */
    public final void run() {
        long j = 0L;
        while (this.running) {
            if (System.currentTimeMillis() - j >= 40L) {
                this.tick();
                GameCanvas.instance.repaint();
                j = System.currentTimeMillis();
            }
            Thread.yield();
            if (this.connector != null && !this.connector.finished) {
                try {
                    Thread.sleep(100L);
                } catch (Exception ex) {}
            }
        }
    }

    /**
     * Clears running so that run ends at its next check; it does not wait for the thread to
     * finish.
     */
    public final void stopThread() {
        this.running = false;
        try {
            this.animThread = null;
        } catch (Exception ex) {}
    }

    /**
     * Routes one key press. Any press cancels auto-repeat, and keys are ignored while busy. Popups
     * get every key, the network screens only the left soft key and the SMS screens none. The
     * remaining keys are checked in order: grid digits and #, key 1 on the shop, fire, soft keys,
     * star, and finally directions.
     */
    public final void keyPressed(final int n) {
        this.clearPendingKey();
        if (GameState.busy) {
            return;
        }
        if (this.screenState == 33 || this.screenState == 53 || (this.screenState == 55 && this.dialog == null)) {
            PopupManager.keyPressed(n);
            return;
        }
        // # (key code 35) is consumed on every screen except the weapon grid.
        if (n == 35 && this.screenState != 34) {
            try {
                secretBuffer = secretBuffer.substring(20, secretBuffer.length());
            } catch (Exception ex) {}
            return;
        }
        if (this.screenState == 13 || this.screenState == 14) {
            if ((n == GameState.keyLeftSoft || n == GameState.keyLeftSoftAlt) && this.showMapPanel) {
                this.handleMenuAction(this.mapPanel);
            }
            return;
        }
        if (this.screenState == 52 || this.screenState == 55) {
            return;
        }
        if (this.screenState == 34) {
            GameState.sound.playSoundOnly(GameState.soundMove, 1);
            // On the weapon grid, keys 1 to 9 pick a cell of the current page, and # moves to the
            // next page, wrapping after the last.
            if (n != GameState.keyNum5) {
                if (n >= 49 && n <= 57) {
                    final int target;
                    if ((target = n - 49 + 1 + this.pageIndex * 9) <= this.itemCount && this.items[target].isInActiveBranch()) {
                        this.select(target);
                    }
                    return;
                }
                if (n == 35) {
                    ++this.pageIndex;
                    if (this.pageIndex >= this.pageCount) {
                        this.pageIndex = 0;
                    }
                    this.select(this.pageIndex * 9 + 1);
                    return;
                }
            }
        }
        // Key 1 closes the shop screen, except in Bluetooth mode outside a game.
        if (n == GameState.keyNum1 && this.screenState == 42 && this.subMode == 0) {
            if (!btMode || this.inGame) {
                this.handleSaveAction();
            }
            return;
        }
        final int action = GameCanvas.instance.getGameAction(n);
        // Game action 8 is FIRE in MIDP, and key 5 counts as fire too. On the grid it sets the
        // primary weapon, on screen 15 it toggles manual scrolling, and elsewhere it activates the
        // selection unless a result is awaited.
        if (action == 8 || n == GameState.keyNum5) {
            if (this.screenState == 34) {
                this.applyUpgrade(true);
                return;
            }
            if (this.screenState == 15) {
                GameState.sound.playSoundOnly(GameState.soundSelect, 1);
                this.toggleDetailsPanel();
                return;
            }
            if (!this.awaitingResult) {
                this.resetScroll();
            }
            return;
        }
        // Left soft key: on screen 15 it toggles scrolling, with a left panel shown it activates
        // that panel, and on the equipment screen (subMode 0) or in game it closes the screen.
        if (n == GameState.keyLeftSoft || n == GameState.keyLeftSoftAlt) {
            if (this.screenState == 15) {
                this.toggleDetailsPanel();
                return;
            }
            if (this.showMapPanel) {
                this.handleMenuAction(this.mapPanel);
                return;
            }
            if (!this.showBranch && (this.inGame || this.screenState == 42) && (this.screenState != 42 || this.subMode == 0)) {
                if (!this.inGame) {
                    this.defaultItem = this.lastItemParam;
                    this.buildMainMenu();
                    return;
                }
                this.handleSaveAction();
            }
            return;
        }
        if (n == GameState.keyRightSoft || n == GameState.keyRightSoftAlt) {
            if (this.screenState == 15) {
                this.toggleDetailsPanel();
                return;
            }
            if (this.showBranch) {
                this.handleMenuAction(this.branch);
                return;
            }
            // The right soft key does the same with the right panel, except on screens 45 and 46.
            if (!this.showMapPanel && (this.inGame || this.screenState == 42) && this.screenState != 46 && this.screenState != 45 && (this.screenState != 42 || this.subMode == 0)) {
                if (!this.inGame) {
                    this.defaultItem = this.lastItemParam;
                    this.buildMainMenu();
                    return;
                }
                this.handleSaveAction();
            }
            return;
        }
        // Star sets the secondary weapon on the grid.
        if (n == GameState.keyStar || n == GameState.keyStarAlt) {
            if (this.screenState == 34) {
                this.applyUpgrade(false);
            }
            return;
        }
        final byte mapKeyToDir = mapKeyToDir(action, n);
        // Direction keys move the selection and arm auto-repeat. On screen 15 or a scrollable
        // list, down and up only set the held direction for tick.
        if (this.screenState != 15 && !this.isScrollable()) {
            if (!this.awaitingResult) {
                if (mapKeyToDir == 0 || mapKeyToDir == 2 || mapKeyToDir == 1 || mapKeyToDir == 3) {
                    this.keyRepeatAction = mapKeyToDir;
                    this.keyRepeatTimer = 8;
                }
                this.moveSelection(mapKeyToDir, true);
            }
            return;
        }
        if (mapKeyToDir == 0) {
            this.descUp = false;
            this.descDown = true;
            return;
        }
        if (mapKeyToDir == 2) {
            this.descDown = false;
            this.descUp = true;
        }
    }

    /**
     * Releasing down or up ends the held scroll direction; any other key only cancels auto-repeat.
     */
    public final void keyReleased(final int n) {
        this.clearPendingKey();
        final byte mapKeyToDir;
        if ((mapKeyToDir = mapKeyToDir(GameCanvas.instance.getGameAction(n), n)) == 0) {
            this.descDown = false;
            return;
        }
        if (mapKeyToDir == 2) {
            this.descUp = false;
        }
    }

    /**
     * The first call switches the text to manual scrolling at rest; the second leaves screen 15
     * for the main menu.
     */
    private void toggleDetailsPanel() {
        this.descBounce = false;
        if (this.descPressed) {
            this.descPressed = false;
            this.screenState = 0;
            this.select(this.selectedItem);
            return;
        }
        this.descPressed = true;
        this.descVelocity = 0;
    }

    /**
     * Maps a MIDP game action or a digit key to a direction: DOWN (6) or 8 gives 0, LEFT (2) or 4
     * gives 1, UP (1) or 2 gives 2, RIGHT (5) or 6 gives 3, and anything else -1. When the action
     * and the key match different directions, the later check wins.
     */
    private static byte mapKeyToDir(final int n, final int n2) {
        int n3 = -1;
        if (n == 6 || n2 == 56) {
            n3 = 0;
        }
        if (n == 2 || n2 == 52) {
            n3 = 1;
        }
        if (n == 1 || n2 == 50) {
            n3 = 2;
        }
        if (n == 5 || n2 == 54) {
            n3 = 3;
        }
        return (byte) n3;
    }

    /**
     * Adds a found device on screen 5 as a type-21 entry at the end, lays it out and takes the
     * content size from it. The first entry added becomes the selection, and calls on any other
     * screen are ignored.
     */
    public final void addItem(final String s) {
        if (this.screenState != 5) {
            return;
        }
        ++this.itemCount;
        this.items[this.itemCount] = new MenuEntry(this.itemCount, this, 21, s);
        this.layoutItem(this.itemCount, true);
        this.positionChild(this.itemCount);
        this.contentWidth = this.items[this.itemCount].targetX + this.items[this.itemCount].getWidth() / 2;
        this.contentHeight = this.items[this.itemCount].targetY + this.items[this.itemCount].getHeight() / 2;
        if (this.selectedItem == -1) {
            this.select(this.itemCount);
        }
    }

    /**
     * Shows panel 20 on the search screen; calls on any other screen are ignored.
     */
    public final void requestPanelReload() {
        if (this.screenState != 5) {
            return;
        }
        this.buildRightPanel(20);
    }

    /**
     * Starts a LoadWorker after marking the menu busy and closing the in-game menu; b reloads the
     * autosave first. transArg is cast to byte, so values outside -128..127 wrap, and 200 becomes
     * -56.
     */
    public final void startLoad(final int transArg, final boolean b) {
        GameState.loadProgress = 0;
        GameState.busy = true;
        this.lastSelected = -1;
        if (b) {
            loadAutosave();
        }
        this.transArg = (byte) transArg;
        GameState.inGameMenu = 0;
        GameState.gameCanvas.repaint();
        new LoadWorker(this).start();
    }

    /**
     * Shows error dialog code dialogType and reacts to it. Codes 0 and 4 mark Bluetooth failed and
     * end the search; 2 and 5 mark it failed and end hosting; 3 ends hosting; 1 marks the
     * remembered device entry and shows panel 20. Codes 9 and 10 raise a flag and end the search
     * with no dialog, and 7, 8 and 11 close the left panel and return to screen 0.
     */
    public final void handleDialog(final int dialogType) {
        this.dialogType = dialogType;
        this.awaitingResult = false;
        final int lastSelected = this.lastSelected;
        this.lastSelected = -1;
        if (dialogType == 0) {
            bluetoothFailed = true;
            this.startMapExit(false, false);
            return;
        }
        if (dialogType == 1) {
            // lastSelected must hold a valid index here; it was copied before being reset to -1.
            this.items[lastSelected].value = 1;
            this.buildRightPanel(20);
            return;
        }
        if (dialogType == 2) {
            bluetoothFailed = true;
            this.startShopExit(false, false);
            return;
        }
        if (dialogType == 3) {
            this.startShopExit(false, false);
            return;
        }
        if (dialogType == 4) {
            bluetoothFailed = true;
            this.startMapExit(false, false);
            return;
        }
        if (dialogType == 9) {
            this.popupFlagA = true;
            this.dialogType = -1;
            this.startMapExit(false, false);
            return;
        }
        if (dialogType == 10) {
            this.popupFlagB = true;
            this.dialogType = -1;
            this.startMapExit(false, false);
            return;
        }
        if (dialogType == 5) {
            bluetoothFailed = true;
            this.startShopExit(false, false);
            return;
        }
        if (dialogType == 8 || dialogType == 7 || dialogType == 11) {
            this.showMapPanel = false;
            this.screenState = 0;
        }
    }

    /**
     * Chooses how a load starts. gameType 0 uses BluetoothNotifier and a loaded game uses
     * PauseThread; anything else ends the device search with the init flag set, plus the quit flag
     * for target -3.
     */
    private void startLoadAction(final int pendingTarget) {
        GameState.busy = true;
        this.pendingTarget = pendingTarget;
        GameState.gameCanvas.repaint();
        if (Game.gameType == 0) {
            new BluetoothNotifier(this).start();
            return;
        }
        if (GameState.game.isLoaded()) {
            new PauseThread(this).start();
            return;
        }
        this.startMapExit(true, this.pendingTarget == -3);
    }

    public final void startMusicMenu() {
        this.startRender(true);
    }

    /**
     * Ends the device search: stores the flags for StartupThread, marks the search closing and
     * refreshes the key check, which decides whether the type-14 entry appears. It then rebuilds
     * the main menu and starts the thread, and it needs mapPanel2 to be set.
     */
    private void startMapExit(final boolean flagInit, final boolean flagQuit) {
        this.flagInit = flagInit;
        this.flagQuit = flagQuit;
        this.lastSelected = -1;
        this.mapPanel2.closing = true;
        this.updateSettingsCheck();
        this.buildMainMenu();
        new StartupThread(this).start();
    }

    /**
     * Ends hosting in the same way: stops the host session, refreshes the key check, rebuilds the
     * main menu and starts ShutdownThread. It needs chat to be set.
     */
    public final void startShopExit(final boolean flagInit, final boolean flagQuit) {
        this.flagInit = flagInit;
        this.flagQuit = flagQuit;
        this.chat.stopped = true;
        this.updateSettingsCheck();
        this.buildMainMenu();
        new ShutdownThread(this).start();
    }

    /**
     * Resets type-28 entries to 0 and reloads the map names for the current multiplayer mode; host
     * setup indexes this list with mapId.
     */
    public final void readMapsIntoMenu() {
        for (int i = 1; i <= this.itemCount; ++i) {
            if (this.items[i].type == 28) {
                this.items[i].value = 0;
            }
        }
        this.mapNames = readMapList(GameState.mpMode);
    }

    /**
     * Reads /maps/list. After a fixed header line, names are collected from sections opened by a
     * tag line and closed by 'end'. Mode 0 reads DM, TM and CTF sections, mode 1 TM and CTF, and
     * mode 2 only CTF; with mode 1, names under [DM] are skipped and names under [TM] kept until
     * 'end'. A read failure or an empty result returns the single name 'no map'.
     */
    private static String[] readMapList(final int n) {
        DataInputStream dataInputStream = null;
        int i = 0;
        Vector vector = null;
        try {
            final String line = MapLoader.readLine(dataInputStream = new DataInputStream(midlet.instance.getClass().getResourceAsStream("/maps/list")));
            // A wrong header is treated like a read error.
            if (!line.equals("[XXXYAKAS]")) {
                throw new Exception();
            }
            vector = new Vector<>();
            String line2;
            while ((line2 = MapLoader.readLine(dataInputStream)) != null) {
                if (i == 0) {
                    if (n == 0) {
                        if (!line2.equals("[DM]") && !line2.equals("[TM]") && !line2.equals("[CTF]")) {
                            continue;
                        }
                        i = 1;
                        continue;
                    }
                    if (n == 1) {
                        if (!line2.equals("[TM]") && !line2.equals("[CTF]")) {
                            continue;
                        }
                        i = 1;
                        continue;
                    }
                    if (n == 2 && line2.equals("[CTF]")) {
                        i = 1;
                    }
                    continue;
                }
                if (line2.equals("end")) {
                    i = 0;
                    continue;
                }
                // Blank lines inside a section are skipped.
                if (!line2.equals("")) {
                    vector.addElement(line2);
                }
            }
        } catch (Exception ex2) {
            try {
                if (dataInputStream != null) {
                    dataInputStream.close();
                }
            } catch (Exception ex) {}
            new StringBuffer("ERROR: get maps list at type ").append(n);
        }
        try {
            if (dataInputStream != null) {
                dataInputStream.close();
            }
        } catch (Exception ex3) {}
        if (vector != null && vector.size() > 0) {
            final String[] array = new String[vector.size()];
            for (int j = 0; j < vector.size(); ++j) {
                array[j] = (String) vector.elementAt(j);
            }
            return array;
        }
        return new String[] { "no map" };
    }

    /**
     * Builds a small in-game menu with three top-level entries (types 31, 9 and 32) and five
     * settings entries under entry 2. It clears the game view and releases sounds first, and holds
     * busy while building.
     */
    public final void buildTutorialItems() {
        this.inGame = true;
        GameState.inGameMenu = 1;
        GameState.game.clear();
        GameState.sound.releaseAll();
        GameState.busy = true;
        setBackground(0);
        this.screenState = 0;
        this.showMapPanel = false;
        this.showBranch = false;
        this.awaitingResult = false;
        this.dialogType = -1;
        this.defaultItem = 1;
        this.items[0] = new MenuEntry(0, this, -1, -1);
        this.items[1] = new MenuEntry(1, this, 31, 0);
        this.items[2] = new MenuEntry(2, this, 9, 0);
        this.items[3] = new MenuEntry(3, this, 32, 0);
        this.items[4] = new MenuEntry(4, this, 10, 2);
        this.items[5] = new MenuEntry(5, this, 24, 2);
        this.items[6] = new MenuEntry(6, this, 11, 2);
        this.items[7] = new MenuEntry(7, this, 60, 2);
        this.items[8] = new MenuEntry(8, this, 37, 2);
        this.itemCount = 7;
        this.selectedItem = -1;
        this.contentWidth = 0;
        this.contentHeight = 0;
        for (int i = 0; i <= this.itemCount; ++i) {
            this.layoutItem(i, true);
        }
        if (this.defaultItem > 0) {
            this.select(this.defaultItem);
        }
        this.updateCameraTarget();
        GameState.busy = false;
    }

    /**
     * Receives the popup's result, with b true for accept, and clears the popup. Screen 33 saves
     * or reverts the nickname, 53 checks the typed key and shows the accepted or rejected screen,
     * and 55 starts an SMS to the typed number. Other outcomes fall through to screen 0 with the
     * selection refreshed.
     */
    public final void setDialogFlag(final boolean b) {
        PopupManager.popup = null;
        if (this.screenState == 33) {
            if (b) {
                GameState.nickname = this.items[this.selectedItem].label;
            } else {
                this.items[this.selectedItem].label = GameState.nickname;
            }
        } else if (this.screenState == 53) {
            // The typed key is read from the label before the label is reset to its prompt text.
            final String label = this.items[this.selectedItem].label;
            this.items[this.selectedItem].label = Lang.getAltString(30);
            if (b) {
                this.screenState = 0;
                final String playerSeed = GameState.playerSeed;
                String str = "";
                String str2 = "";
                for (int i = 0; i < playerSeed.length(); ++i) {
                    if (i % 2 == 0) {
                        str = new StringBuffer().append(str).append(9 - Integer.parseInt(playerSeed.substring(i, i + 1))).toString();
                    }
                }
                for (int j = 0; j < str.length(); ++j) {
                    str2 = new StringBuffer().append(str2).append(9 - Integer.parseInt(str.substring(str.length() - 1 - j, str.length() - j))).toString();
                }
                final String encodeCode = encodeCode(str2);
                String str3 = "";
                for (int k = 0; k < label.length(); ++k) {
                    if (label.charAt(k) != ' ') {
                        str3 = new StringBuffer().append(str3).append(label.charAt(k)).toString();
                    }
                }
                // On a match the key is kept, a settings save is queued and the type-14 entry is
                // left out of later main menus.
                if (encodeCode.equals(str3)) {
                    GameState.playerKey = label;
                    saveAndRestartMusic();
                    this.needsUpdate = false;
                    this.subMode = 4;
                } else {
                    this.needsUpdate = true;
                    this.subMode = 5;
                }
                this.rebuildDialogItems();
                return;
            }
            // On cancel the left panel comes back before the return to screen 0.
            this.showMapPanel = true;
        } else if (this.screenState == 55) {
            final String label2 = this.items[this.selectedItem].label;
            this.items[this.selectedItem].label = "";
            if (b) {
                // The typed number is dialled with a leading '+'.
                this.dialog = new SmsSender(new StringBuffer("+").append(label2).toString(), new StringBuffer().append(Lang.getAltString(38)).append(GameState.storagePath).toString());
                return;
            }
        }
        this.screenState = 0;
        this.select(this.selectedItem);
    }

    /**
     * Builds equipment screen 42 for currentUnit, or from the Bluetooth arrays when it is null. b
     * true rebuilds the same screen, keeping woundsBonus and skipping the clear and the copy. A
     * silent registration check runs first. Five top-level entries come first, followed by 13
     * weapon, 5 personal-item and 11 skill entries under three of them, making itemCount 34.
     */
    public final void startGameAction(final Unit3 currentUnit, final boolean b, final boolean btMode, final boolean inGame, final int selectedIndex) {
        GameMenu.btMode = btMode;
        this.inGame = inGame;
        this.selectedIndex = selectedIndex;
        GameState.inGameMenu = 1;
        if (!b && Game.gameType == 0 && this.inGame) {
            GameState.game.clear();
        }
        GameState.busy = true;
        // In Bluetooth mode a given unit is first copied into the Bluetooth arrays and saved.
        if (GameMenu.btMode && currentUnit != null && !b) {
            copyUnitToBtStore(currentUnit);
        }
        interactive = false;
        this.checkRegistration();
        interactive = true;
        setBackground(1);
        this.screenState = 42;
        this.showMapPanel = false;
        this.showBranch = false;
        this.awaitingResult = false;
        this.dialogType = -1;
        this.defaultItem = 1;
        this.bonusValue = 0;
        this.subMode = 0;
        if (!b) {
            this.woundsBonus = 0;
        }
        this.currentUnit = currentUnit;
        this.itemCount = 34;
        this.items[0] = new MenuEntry(0, this, -1, -1);
        // The root gets depth 1 here, so the top-level entries form a row and the weapon, item and
        // skill lists hang below them as columns.
        this.items[0].blinkPhase = 1;
        int n;
        int n2;
        int n3;
        // For host (4) and search (5) in Bluetooth mode, the type-31 entry moves to the end and
        // the lists hang from entries 2, 3 and 4 instead of 3, 4 and 5.
        if (GameMenu.btMode && (this.selectedIndex == 4 || this.selectedIndex == 5)) {
            this.items[1] = new MenuEntry(1, this, 39, 0);
            this.items[2] = new MenuEntry(2, this, 40, 0);
            this.items[3] = new MenuEntry(3, this, 41, 0);
            this.items[4] = new MenuEntry(4, this, 44, 0);
            this.items[5] = new MenuEntry(5, this, 31, 0);
            this.defaultItem = 1;
            n = 2;
            n2 = 3;
            n3 = 4;
        } else {
            this.items[1] = new MenuEntry(1, this, 31, 0);
            this.items[2] = new MenuEntry(2, this, 39, 0);
            this.items[3] = new MenuEntry(3, this, 40, 0);
            this.items[4] = new MenuEntry(4, this, 41, 0);
            this.items[5] = new MenuEntry(5, this, 44, 0);
            this.defaultItem = 2;
            n = 3;
            n2 = 4;
            n3 = 5;
        }
        firstWeaponItem = 6;
        // Weapon slots 1..13 go to entries 6..18, while slot 0 is shown in the footer instead. A
        // weapon with count 0 that is not unlocked is disabled unless everything is unlocked.
        for (int i = 1; i < 14; ++i) {
            this.items[firstWeaponItem + i - 1] = new MenuEntry(firstWeaponItem + i - 1, this, 42, n);
            if (this.currentUnit != null) {
                this.items[firstWeaponItem + i - 1].value = this.currentUnit.weaponCounts[i];
                this.items[firstWeaponItem + i - 1].baseLevel = this.currentUnit.weaponCounts[i];
                if (!GameState.allUnlocked && this.currentUnit.weaponCounts[i] == 0 && !GameState.unitUnlocked[i]) {
                    this.items[firstWeaponItem + i - 1].disabled = true;
                }
            } else {
                this.items[firstWeaponItem + i - 1].value = btWeapons[i];
                this.items[firstWeaponItem + i - 1].baseLevel = btWeapons[i];
            }
        }
        for (int j = 0; j < 5; ++j) {
            this.items[firstWeaponItem + 14 + j - 1] = new MenuEntry(firstWeaponItem + 14 + j - 1, this, 42, n2);
            if (this.currentUnit != null) {
                this.items[firstWeaponItem + 14 + j - 1].value = this.currentUnit.pitemCounts[j];
                this.items[firstWeaponItem + 14 + j - 1].baseLevel = this.currentUnit.pitemCounts[j];
                if (!GameState.allUnlocked && this.currentUnit.pitemCounts[j] == 0 && !GameState.itemUnlocked[j]) {
                    this.items[firstWeaponItem + 14 + j - 1].disabled = true;
                }
            } else {
                this.items[firstWeaponItem + 14 + j - 1].value = btPitems[j];
                this.items[firstWeaponItem + 14 + j - 1].baseLevel = btPitems[j];
            }
        }
        // lastPitemItem becomes 24, where the 11 skill entries start; they end at 34, which equals
        // itemCount.
        lastPitemItem = firstWeaponItem + 14 + 5 - 1;
        for (int k = 0; k < 11; ++k) {
            this.items[lastPitemItem + k] = new MenuEntry(lastPitemItem + k, this, 36, n3);
            if (this.currentUnit != null) {
                this.items[lastPitemItem + k].value = this.currentUnit.skillLevels[k];
                this.items[lastPitemItem + k].baseLevel = this.currentUnit.skillLevels[k];
            } else {
                this.items[lastPitemItem + k].value = btSkills[k];
                this.items[lastPitemItem + k].baseLevel = btSkills[k];
            }
        }
        this.selectedItem = -1;
        this.contentWidth = 0;
        this.contentHeight = 0;
        for (int l = 0; l <= this.itemCount; ++l) {
            this.layoutItem(l, true);
        }
        if (this.defaultItem > 0) {
            this.select(this.defaultItem);
        }
        this.updateCameraTarget();
        GameState.busy = false;
    }

    /**
     * Builds the in-game weapon grid (screen 34) with 19 cells, the 14 weapons followed by 5
     * personal items. The cells form three pages of 3x3 inside an 8x8-tile window centred on the
     * screen.
     */
    public final void openUnitMenu(final Unit3 currentUnit) {
        this.currentUnit = currentUnit;
        this.inGame = true;
        GameState.inGameMenu = 1;
        if (Game.gameType == 0) {
            GameState.game.clear();
        } else {
            copyUnitToBtStore(currentUnit);
        }
        this.screenState = 34;
        this.showMapPanel = false;
        this.showBranch = false;
        this.awaitingResult = false;
        this.dialogType = -1;
        // A primaryWeapon of -1 gives entry 0, which is corrected to 1.
        this.defaultItem = currentUnit.primaryWeapon + 1;
        if (this.defaultItem == 0) {
            this.defaultItem = 1;
        }
        this.itemCount = 19;
        this.items[0] = new MenuEntry(0, this, -1, -1);
        this.pageIndex = 0;
        this.contentWidth = 8;
        this.contentHeight = 8;
        this.scrollTargetX = (GameState.menuIndex - this.contentWidth * cellW) / 2;
        this.scrollTargetY = (GameState.menuCount - this.contentHeight * cellH) / 2;
        this.scrollX = this.scrollTargetX;
        this.scrollY = this.scrollTargetY;
        // The 3x3 block is centred in the window, and the cells overlap by 2 pixels because they
        // are spaced frameWidth - 2 apart. Cells on later pages reuse the same 9 positions.
        final int n = (this.contentWidth * cellW - weaponSprite.frameWidth * 3) / 2 + 1;
        final int n2 = (this.contentHeight * cellH - weaponSprite.frameHeight * 3) / 2 + 1;
        for (int i = 1; i <= this.itemCount; ++i) {
            final int n3 = (i - 1) % 9;
            this.items[i] = new MenuEntry(i, this, 34, 0);
            final int n4 = n3 % 3;
            final int n5 = n3 / 3;
            this.items[i].targetX = this.scrollTargetX + n + (weaponSprite.frameWidth - 2) * n4;
            this.items[i].targetY = this.scrollTargetY + n2 + (weaponSprite.frameHeight - 2) * n5;
            this.items[i].setPosX(this.items[i].targetX);
            this.items[i].setPosY(this.items[i].targetY);
            if (i <= 14) {
                this.items[i].value = currentUnit.weaponCounts[i - 1];
            } else {
                this.items[i].value = currentUnit.pitemCounts[i - 1 - 14];
            }
        }
        this.select(this.defaultItem);
        this.focusX = this.items[this.selectedItem].getPosX();
        this.focusY = this.items[this.selectedItem].getPosY();
        GameState.busy = false;
    }

    /**
     * Shows dialog screen 46 for battleMode 1, or 45 otherwise, with only the right panel and no
     * entries; that panel is type 0, which confirms through handleMenuAction.
     */
    public final void openBattle(final int battleMode) {
        this.inGame = true;
        GameState.inGameMenu = 1;
        this.battleMode = battleMode;
        GameState.game.clear();
        GameState.gameCanvas.repaint();
        if (this.battleMode == 1) {
            this.screenState = 46;
        } else {
            this.screenState = 45;
        }
        this.showBranch = false;
        this.awaitingResult = false;
        this.dialogType = -1;
        this.buildRightPanel(0);
        setBackground(0);
        this.itemCount = 0;
        this.selectedItem = -1;
        this.contentWidth = 0;
        this.contentHeight = 0;
        this.updateCameraTarget();
        GameState.busy = false;
    }

    /**
     * Applies a grid choice. Fire (b true) makes a weapon primary or uses a personal item, and
     * star makes either kind the secondary weapon. Empty cells only play the denied sound, and any
     * applied choice closes the menu through handleSaveAction.
     */
    private void applyUpgrade(final boolean b) {
        if (this.selectedItem <= 0) {
            return;
        }
        if (this.items[this.selectedItem].value == 0) {
            GameState.sound.playSoundOnly(GameState.soundDenied, 1);
            return;
        }
        GameState.sound.playSoundOnly(GameState.soundSelect, 1);
        if (this.selectedItem <= 14) {
            if (b) {
                this.currentUnit.primaryWeapon = this.selectedItem - 1;
            } else {
                this.currentUnit.secondaryWeapon = this.selectedItem - 1;
            }
        } else if (b) {
            this.currentUnit.spendResource((byte) (this.selectedItem - 1 - 14), false);
        } else {
            this.currentUnit.secondaryWeapon = this.selectedItem - 1;
        }
        this.handleSaveAction();
    }

    /**
     * Loads the settings store into GameState after resetting it to defaults. Any read error
     * resets the defaults again and queues a save. A stored version different from the current one
     * clears the update flag, and an empty game key also triggers a reset and save.
     */
    public static void loadSettings() {
        GameState.initGameState();
        final PrefStore prefStore = new PrefStore("settings", true);
        try {
            GameState.firstRun = prefStore.getBool("first");
            GameState.musicVolume = prefStore.getInt("music volume");
            GameState.sfxVolume = prefStore.getInt("sfx volume");
            GameState.vibraOn = prefStore.getBool("vibra");
            GameState.gfxLevel = prefStore.getBool("gfx level");
            GameState.nickname = prefStore.getString("nickname");
            GameState.botCount = prefStore.getInt("bots");
            GameState.mapId = prefStore.getInt("map id");
            GameState.gameMode = (byte) (GameState.mpMode = prefStore.getInt("mp mode"));
            GameState.musicOn = prefStore.getBool("music on");
            GameState.sfxOn = prefStore.getBool("sfx on");
            GameState.bloodOn = prefStore.getBool("blood");
            GameState.countryId = prefStore.getInt("country");
            GameState.language = prefStore.getInt("lang");
            GameState.isLoading = prefStore.getBool("need update");
            GameState.startTime = prefStore.getLong("last update");
            final String string = prefStore.getString("version");
            GameState.playerKey = prefStore.getString("rk");
            GameState.playerSeed = prefStore.getString("gk");
            GameState.teamColor = prefStore.getByte("team color");
            GameState.difficulty = prefStore.getByte("bots level");
            GameState.friendlyFire = prefStore.getBool("friendly fire");
            GameState.friendlyFireSetting = GameState.friendlyFire;
            GameState.teamBalance = prefStore.getByte("team balance");
            GameState.soundDetail = prefStore.getBool("sound detail");
            GameState.autoSave = prefStore.getBool("tips");
            GameState.weatherOn = prefStore.getBool("weather");
            if (!string.equals(GameState.pendingText)) {
                GameState.isLoading = false;
            }
            prefStore.close();
        } catch (Exception ex) {
            prefStore.close();
            GameState.initGameState();
            saveAndRestartMusic();
        }
        if (GameState.playerSeed == null) {
            GameState.playerSeed = "";
        }
        if (GameState.playerSeed.equals("")) {
            GameState.initGameState();
            saveAndRestartMusic();
        }
    }

    /**
     * Counts down from levelsCompleted until GameState.isMapUnlocked accepts the level.
     */
    public static void computeLevelCap() {
        levelCap = GameState.levelsCompleted;
        while (!GameState.isMapUnlocked(levelCap)) {
            levelCap--;
        }
    }

    /**
     * Loads single-player progress. A BlankException leaves the reset defaults untouched, while
     * any other error resets them and rewrites the store. The counts stored under wtypes, sks and
     * pitypes bound the per-slot reads.
     */
    private static void loadAutosave() {
        GameState.resetUnits();
        final PrefStore prefStore = new PrefStore("autosave", true);
        try {
            GameState.levelsCompleted = prefStore.getByte("levels completed");
            GameState.mapSeedHigh = prefStore.getByte("cur level");
            GameState.totalPlaytime = prefStore.getLong("xp");
            computeLevelCap();
            final byte byte1 = prefStore.getByte("wtypes");
            for (int i = 0; i < byte1; ++i) {
                GameState.unitLevels[i] = prefStore.getInt(new StringBuffer("wcount").append(i).toString());
                GameState.unitUnlocked[i] = prefStore.getBool(new StringBuffer("wknown").append(i).toString());
            }
            final byte byte2 = prefStore.getByte("sks");
            for (int j = 0; j < byte2; ++j) {
                GameState.unitCosts[j] = prefStore.getInt(new StringBuffer("sk").append(j).toString());
            }
            final byte byte3 = prefStore.getByte("pitypes");
            for (int k = 0; k < byte3; ++k) {
                GameState.itemCounts[k] = prefStore.getInt(new StringBuffer("picount").append(k).toString());
                GameState.itemUnlocked[k] = prefStore.getBool(new StringBuffer("piknown").append(k).toString());
            }
            GameState.unitUnlockedPrimary = prefStore.getByte("primr");
            GameState.unitUnlockedSecondary = prefStore.getByte("secnd");
            GameState.startingGold = prefStore.getByte("lc");
            prefStore.close();
        } catch (BlankException ex) {
            prefStore.close();
        } catch (Exception ex2) {
            prefStore.close();
            GameState.resetUnits();
            saveAutosaveToStore();
        }
    }

    /**
     * Loads Bluetooth progress into both the GameState copies and the bt arrays. A BlankException
     * keeps the synced defaults, and any other error re-syncs and rewrites the store.
     */
    private static void loadBtAutosave() {
        GameState.syncUnitStats();
        final PrefStore prefStore = new PrefStore("btautosave", true);
        try {
            final byte byte1 = prefStore.getByte("wtypes");
            for (int i = 0; i < byte1; ++i) {
                GameState.unitLevels2[i] = prefStore.getInt(new StringBuffer("wcount").append(i).toString());
                btWeapons[i] = GameState.unitLevels2[i];
            }
            final byte byte2 = prefStore.getByte("sks");
            for (int j = 0; j < byte2; ++j) {
                GameState.unitCosts2[j] = prefStore.getInt(new StringBuffer("sk").append(j).toString());
                btSkills[j] = GameState.unitCosts2[j];
            }
            final byte byte3 = prefStore.getByte("pitypes");
            for (int k = 0; k < byte3; ++k) {
                GameState.itemCounts2[k] = prefStore.getInt(new StringBuffer("picount").append(k).toString());
                btPitems[k] = GameState.itemCounts2[k];
            }
            GameState.totalBlood = prefStore.getInt("bm");
            prefStore.close();
        } catch (BlankException ex) {
            prefStore.close();
        } catch (Exception ex2) {
            GameState.syncUnitStats();
            saveBtAutosaveToStore();
        }
    }

    /**
     * Starts an InitThread; callers use it right after changing settings values such as the key,
     * the country or the check time.
     */
    public static void saveAndRestartMusic() {
        new InitThread().start();
    }

    /**
     * Writes every settings field under the same keys that loadSettings reads, so a new setting
     * must be added to both.
     */
    private static void saveSettings() {
        final PrefStore prefStore = new PrefStore("settings", false);
        prefStore.putBool("first", GameState.firstRun);
        prefStore.put("music volume", GameState.musicVolume);
        prefStore.put("sfx volume", GameState.sfxVolume);
        prefStore.putBool("vibra", GameState.vibraOn);
        prefStore.putBool("gfx level", GameState.gfxLevel);
        prefStore.put("nickname", GameState.nickname);
        prefStore.put("bots", GameState.botCount);
        prefStore.put("map id", GameState.mapId);
        prefStore.put("mp mode", GameState.mpMode);
        prefStore.putBool("music on", GameState.musicOn);
        prefStore.putBool("sfx on", GameState.sfxOn);
        prefStore.putBool("blood", GameState.bloodOn);
        prefStore.put("country", GameState.countryId);
        prefStore.put("lang", GameState.language);
        prefStore.putBool("need update", GameState.isLoading);
        prefStore.put("last update", GameState.startTime);
        prefStore.put("version", GameState.pendingText);
        prefStore.put("rk", GameState.playerKey);
        prefStore.put("gk", GameState.playerSeed);
        prefStore.put("team color", GameState.teamColor);
        prefStore.put("bots level", GameState.difficulty);
        prefStore.putBool("friendly fire", GameState.friendlyFire);
        prefStore.put("team balance", GameState.teamBalance);
        prefStore.putBool("sound detail", GameState.soundDetail);
        prefStore.putBool("tips", GameState.autoSave);
        prefStore.putBool("weather", GameState.weatherOn);
        prefStore.save();
        prefStore.close();
    }

    /**
     * Copies a unit's weapons, skills, personal items and chosen weapons into the single-player
     * autosave, but only when no in-game menu is open.
     */
    public static void copyUnitToAutosave(final Unit3 unit) {
        if (GameState.inGameMenu != 0) {
            return;
        }
        for (int i = 0; i < 14; ++i) {
            GameState.unitLevels[i] = unit.weaponCounts[i];
        }
        for (int j = 0; j < 11; ++j) {
            GameState.unitCosts[j] = unit.skillLevels[j];
        }
        for (int k = 0; k < 5; ++k) {
            GameState.itemCounts[k] = unit.pitemCounts[k];
        }
        GameState.unitUnlockedPrimary = (byte) unit.primaryWeapon;
        GameState.unitUnlockedSecondary = (byte) unit.secondaryWeapon;
        saveAutosaveToStore();
    }

    /**
     * With a unit, copies it into the Bluetooth arrays; with null, keeps the arrays as they are.
     * Either way the GameState copies are updated and the store is saved.
     */
    public static void copyUnitToBtStore(final Unit3 unit) {
        for (int i = 0; i < 14; ++i) {
            if (unit != null) {
                btWeapons[i] = unit.weaponCounts[i];
            }
            GameState.unitLevels2[i] = btWeapons[i];
        }
        for (int j = 0; j < 11; ++j) {
            if (unit != null) {
                btSkills[j] = unit.skillLevels[j];
            }
            GameState.unitCosts2[j] = btSkills[j];
        }
        for (int k = 0; k < 5; ++k) {
            if (unit != null) {
                btPitems[k] = unit.pitemCounts[k];
            }
            GameState.itemCounts2[k] = btPitems[k];
        }
        saveBtAutosaveToStore();
    }

    /**
     * Writing happens on a SaveGameThread, so it may finish after this returns.
     */
    public static void saveAutosaveToStore() {
        new SaveGameThread().start();
    }

    /**
     * Writing happens on a SettingsSaver thread, so it may finish after this returns.
     */
    public static void saveBtAutosaveToStore() {
        new SettingsSaver().start();
    }

    /**
     * Hands the URL to the platform. platformRequest returns true when the MIDlet must exit before
     * the request can go ahead, so the game exits then, and always when b is true. A refused
     * request returns to screen 0.
     */
    private void openUrl(final String s, final boolean b) {
        boolean b2;
        try {
            b2 = midlet.instance.platformRequest(s);
        } catch (Exception ex) {
            this.screenState = 0;
            return;
        }
        if (b2 || b) {
            this.exitGame();
        }
    }

    /**
     * Tries the stored registration record first (regState 1) and falls back to the bundled data.
     */
    private void checkRegistration() {
        this.regState = 1;
        String record;
        if ((record = readRegistrationRecord()) != null && verifyKey(record) && this.parseRegistration(record)) {
            return;
        }
        this.checkRegistrationOnline();
    }

    /**
     * Tries the bundled /reg.txt (regState 2); if that fails too, dialog 11 is shown unless the
     * check is silent.
     */
    private void checkRegistrationOnline() {
        this.regState = 2;
        String resource;
        if ((resource = this.readRegistrationResource()) != null && verifyKey(resource) && this.parseRegistration(resource)) {
            return;
        }
        if (interactive) {
            this.handleDialog(11);
        }
    }

    /**
     * Returns record 1 of the registration store as UTF-8, or null if it is missing or unreadable.
     */
    private static String readRegistrationRecord() {
        try {
            final RecordStore open = RecordStore.openRecordStore("registration", false);
            final String s = new String(open.getRecord(1), "UTF-8");
            open.closeRecordStore();
            return s;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Reads /reg.txt whole, taking available() as its length; returns null on any error.
     */
    private String readRegistrationResource() {
        try {
            final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/reg.txt"));
            final byte[] array = new byte[dataInputStream.available()];
            dataInputStream.read(array);
            return new String(array, "UTF-8");
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Parses registration text, split on carriage returns, into a GameInfo and a Countries
     * section, each ended by [end]. It keeps country lines with at least 10 ';' fields (any count
     * for JAD data) and picks the one whose id equals countryId. In interactive mode it stores the
     * text as record 1 and rebuilds the menu. It returns false when no country is left or a field
     * fails to parse.
     */
    private boolean parseRegistration(final String s) {
        final String[] split = NetworkConnector.split(s, '\r');
        int section = -1;
        this.serverList = new Vector<>();
        try {
            for (int j = 0; j < split.length; ++j) {
                final String line;
                if (!(line = split[j]).equals("")) {
                    if (section == -1) {
                        if (line.indexOf("[GameInfo]") != -1) {
                            section = 0;
                        } else if (line.indexOf("[Countries]") != -1) {
                            section = 1;
                        }
                    } else if (line.indexOf("[end]") != -1) {
                        section = -1;
                    } else if (section == 0) {
                        if (this.regState == 0) {
                            if (line.indexOf("no") != -1) {
                                GameState.isLoading = false;
                            } else if (line.indexOf("yes") != -1) {
                                GameState.isLoading = true;
                            }
                        }
                    } else if (section == 1) {
                        this.serverList.addElement(line);
                    }
                }
            }
            if (interactive) {
                GameState.startTime = System.currentTimeMillis();
                saveAndRestartMusic();
            }
            if (this.serverList.size() == 0) {
                return false;
            }
            this.selectedMap = 0;
            for (int k = 0; k < this.serverList.size(); ++k) {
                final String[] fields;
                // Removing a line while iterating steps k back, so the next line is not skipped.
                if ((fields = NetworkConnector.split((String) this.serverList.elementAt(k), ";".charAt(0))) != null && (fields.length >= 10 || this.regState == 3)) {
                    if (Integer.parseInt(fields[1]) == GameState.countryId) {
                        // selectedMap is an item index, so country k becomes entry k + 2.
                        this.selectedMap = k + 2;
                    }
                } else {
                    this.serverList.removeElementAt(k);
                    k--;
                }
            }
            if (interactive) {
                try {
                    final RecordStore open = RecordStore.openRecordStore("registration", true);
                    final byte[] array3 = s.getBytes("UTF-8");
                    // The first save adds record 1, and later saves overwrite it.
                    if (open.getNextRecordID() == 1) {
                        open.addRecord(array3, 0, array3.length);
                    } else {
                        open.setRecord(1, array3, 0, array3.length);
                    }
                    open.closeRecordStore();
                    this.registered = true;
                } catch (Exception ex) {}
                if (this.serverList.size() == 1) {
                    this.countryInfo = NetworkConnector.split((String) this.serverList.elementAt(0), ";".charAt(0));
                    if (!this.multiplayer) {
                        this.subMode = 2;
                    } else {
                        this.subMode = 6;
                    }
                } else {
                    this.subMode = 1;
                }
                this.rebuildDialogItems();
            }
            return true;
        } catch (Exception ex2) {
            return false;
        }
    }

    /**
     * Rebuilds the registration screens for the current subMode, on screen 42 in multiplayer and
     * on screen 0 otherwise, and drops any pending SMS. Each branch fills entries from 1, and n is
     * the entry selected afterwards.
     */
    private void rebuildDialogItems() {
        GameState.busy = true;
        if (this.multiplayer) {
            this.screenState = 42;
        } else {
            this.screenState = 0;
        }
        this.dialog = null;
        int n = 1;
        this.items[0] = new MenuEntry(0, this, -1, -1);
        if (this.subMode == 1) {
            this.groupFlag = true;
            // The list has entry 1 (type 62) and countries from entry 2 on; after the final
            // decrement, itemCount is the number of countries plus 1.
            this.itemCount = this.serverList.size() + 2;
            for (int i = 0; i < this.serverList.size(); ++i) {
                this.items[i + 2] = new MenuEntry(i + 2, this, 50, NetworkConnector.split((String) this.serverList.elementAt(i), ";".charAt(0))[0]);
            }
            if (this.selectedMap > 0) {
                n = this.selectedMap;
            } else {
                n = 2;
            }
            this.items[1] = new MenuEntry(1, this, 62, 0);
        } else if (this.subMode == 2) {
            // Right-to-left languages, or a '1' in field 2, use plain text; otherwise font control
            // strings wrap the number and the cost.
            this.groupFlag = Lang.rightToLeft || this.countryInfo[2].equals("1");
            String s = ".";
            // A period is appended after the cost unless the cost already ends with one.
            if (this.countryInfo[7].substring(this.countryInfo[7].length() - 1, this.countryInfo[7].length()).equals(".")) {
                s = "";
            }
            this.itemCount = 4;
            if (this.groupFlag) {
                this.items[1] = new MenuEntry(1, this, 54, new StringBuffer().append(Lang.getAltString(25)).append(" \n").append(this.countryInfo[3]).append(" ").append(buildSmsCode(1)).append("\n ").append(Lang.getAltString(26)).append(" ").append(this.countryInfo[5]).append(". ").append(Lang.getAltString(27)).append(" ").append(this.countryInfo[7]).append(s).toString());
            } else {
                this.items[1] = new MenuEntry(1, this, 54, new StringBuffer().append(Lang.getAltString(25)).append("\n ").append(GameState.bitmapFont.fallbackTextB).append(this.countryInfo[3]).append(" ").append(buildSmsCode(1)).append("\n").append(GameState.bitmapFont.fallbackTextA).append(" ").append(Lang.getAltString(26)).append(GameState.bitmapFont.fallbackTextB).append(" ").append(this.countryInfo[5]).append(GameState.bitmapFont.fallbackTextA).append(". ").append(Lang.getAltString(27)).append(" ").append(this.countryInfo[7]).append(s).toString());
            }
            this.items[2] = new MenuEntry(2, this, 52, Lang.getAltString(29));
            this.items[3] = new MenuEntry(3, this, 53, Lang.getAltString(30));
            n = 2;
        } else if (this.subMode == 3) {
            // Once the SMS status reports 2, the chosen country becomes the stored countryId.
            GameState.countryId = Integer.parseInt(this.countryInfo[1]);
            saveAndRestartMusic();
            this.itemCount = 3;
            this.items[1] = new MenuEntry(1, this, 54, new StringBuffer().append(Lang.getAltString(28)).append("\n").append(Lang.getAltString(34)).toString());
            this.items[2] = new MenuEntry(2, this, 53, Lang.getAltString(30));
            n = 2;
        } else if (this.subMode == 4) {
            this.itemCount = 2;
            this.items[1] = new MenuEntry(1, this, 54, Lang.getAltString(31));
            n = 1;
        } else if (this.subMode == 5) {
            this.itemCount = 3;
            this.items[1] = new MenuEntry(1, this, 54, Lang.getAltString(32));
            this.items[2] = new MenuEntry(2, this, 53, Lang.getAltString(30));
            n = 2;
        } else if (this.subMode == 6) {
            this.groupFlag = Lang.rightToLeft || this.countryInfo[2].equals("1");
            String s2 = ".";
            if (this.countryInfo[7].substring(this.countryInfo[7].length() - 1, this.countryInfo[7].length()).equals(".")) {
                s2 = "";
            }
            this.itemCount = 3;
            if (this.groupFlag) {
                this.items[1] = new MenuEntry(1, this, 54, new StringBuffer().append(Lang.getAltString(35)).append(" ").append(this.computeWeaponPrice()).append(" ").append(Lang.getAltString(36)).append(Lang.getAltString(27)).append(" ").append(this.countryInfo[8]).append(s2).toString());
            } else {
                this.items[1] = new MenuEntry(1, this, 54, new StringBuffer().append(Lang.getAltString(35)).append(" ").append(this.computeWeaponPrice()).append(" ").append(Lang.getAltString(36)).append(Lang.getAltString(27)).append(" ").append(this.countryInfo[8]).append(s2).toString());
            }
            this.items[2] = new MenuEntry(2, this, 52, Lang.getAltString(29));
            n = 2;
        } else if (this.subMode == 7) {
            this.itemCount = 2;
            this.items[1] = new MenuEntry(1, this, 54, new StringBuffer().append(Lang.getAltString(28)).append("\n").append(Lang.getAltString(33)).toString());
            n = 1;
            this.showMapPanel = false;
            // subMode 7 starts a RegisterThread and shows no left panel.
            new RegisterThread(this).start();
        }
        // Each branch sets itemCount one past its last entry, so the decrement makes it the last
        // index.
        --this.itemCount;
        if (this.subMode != 7) {
            this.buildLeftPanel(51);
        }
        this.contentWidth = 0;
        this.contentHeight = 0;
        for (int j = 0; j <= this.itemCount; ++j) {
            this.layoutItem(j, true);
        }
        this.selectedItem = -1;
        GameState.busy = false;
        this.select(n);
        // A scrollable list starts at its top.
        if (this.isScrollable()) {
            this.scrollY = 0;
            this.scrollTargetY = 0;
        }
        this.updateCameraTarget();
    }

    /**
     * Checks the checksum carried in registration text, where every line containing ';' ends with
     * 10 checksum digits. Over the UTF-8 bytes of all such lines without those digits, it sums
     * value + 719 % value + position. The result of 479001599 % sum % 987654321 must equal one
     * line's suffix. A zero byte or an empty sum throws, which returns false like a mismatch.
     */
    private static boolean verifyKey(final String s) {
        new StringBuffer("str=").append(s);
        try {
            if (s.equals("")) {
                return false;
            }
            final String[] split = NetworkConnector.split(s, '\r');
            String s2 = "";
            for (int i = 0; i < split.length; ++i) {
                if (split[i].indexOf(";") != -1) {
                    s2 = new StringBuffer().append(s2).append(split[i].substring(0, split[i].length() - 10)).toString();
                }
            }
            final byte[] bytes = s2.getBytes("UTF-8");
            long n = 0L;
            for (int j = 0; j < bytes.length; ++j) {
                int n2;
                if (bytes[j] < 0) {
                    n2 = bytes[j] + 256;
                } else {
                    n2 = bytes[j];
                }
                n += (long) (n2 + 719 % n2 + j);
            }
            final long n3 = 479001599L % n % 987654321L;
            new StringBuffer("k=").append(n3);
            for (int k = 0; k < split.length; ++k) {
                if (split[k].indexOf(";") != -1 && n3 == Long.parseLong(split[k].substring(split[k].length() - 10, split[k].length()))) {
                    return true;
                }
            }
            return false;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Builds the SMS code from two parts. The first is the key prefix, cut or zero-padded to 5
     * characters ('123' becomes '00123'), followed by '0' and n, then encoded; leading zeros are
     * lost in the number. The second is the complemented even-position digits of the game key,
     * encoded. A non-numeric prefix makes parseLong throw.
     */
    private static String buildSmsCode(final int n) {
        String str;
        if ((str = GameState.keyPrefix).length() > 5) {
            str = str.substring(0, 5);
        }
        while (str.length() < 5) {
            str = new StringBuffer("0").append(str).toString();
        }
        final String playerSeed = GameState.playerSeed;
        String str2 = "";
        for (int i = 0; i < playerSeed.length(); ++i) {
            if (i % 2 == 0) {
                str2 = new StringBuffer().append(str2).append(9 - Integer.parseInt(playerSeed.substring(i, i + 1))).toString();
            }
        }
        return new StringBuffer("ppy a").append(encodeCode(new StringBuffer().append(str).append("0").append(n).toString())).append("r ").append(encodeCode(str2)).toString();
    }

    /**
     * Writes a decimal string in base 70, one consonant-vowel syllable per digit, most significant
     * first. Example: '75' is 1*70 + 5, so the digits 1 and 5 give 'be' and 'da', making 'beda'.
     * '0' gives an empty string, leading zeros vanish, and non-digits make parseLong throw.
     */
    public static String encodeCode(final String s) {
        if (s == null) {
            return "";
        }
        if (s.equals("")) {
            return "";
        }
        // write the number in base (consonants * vowels), one syllable per digit
        final int n = consonants.length * vowels.length;
        final String s2 = s;
        final Vector vector = new Vector<>();
        long longValue = Long.parseLong(s2);
        while (longValue > 0L) {
            final long digit = longValue % n;
            longValue /= (long) n;
            vector.addElement(new Integer((int) digit));
        }
        final int[] array = new int[vector.size()];
        for (int i = 0; i < vector.size(); ++i) {
            array[i] = (Integer) vector.elementAt(vector.size() - i - 1);
        }
        String str = "";
        for (int j = 0; j < array.length; ++j) {
            str = new StringBuffer().append(str).append(consonants[array[j] / vowels.length]).append(vowels[array[j] % vowels.length]).toString();
        }
        return str;
    }

    /**
     * Loads /menu/menu_back<n>.png unless n is already loaded; on failure the old image and id
     * stay in place.
     */
    public static void setBackground(final int n) {
        if (n == backgroundId) {
            return;
        }
        try {
            bgImg = Image.createImage(new StringBuffer("/menu/menu_back").append(n).append(".png").toString());
            backgroundId = n;
        } catch (Exception ex) {}
    }

    private void clearPendingKey() {
        this.keyRepeatAction = -1;
        this.keyRepeatTimer = 0;
    }

    /**
     * Draws a dialog: a large icon of frame frameIndex centred above the middle, and the text
     * below it when b is true. On screens at most 132 wide and under 160 high, the icon is dropped
     * when there is text, and the text starts at y 20.
     */
    public static void drawDialog(final Graphics graphics, final int frameIndex, final String s, final boolean b) {
        int n;
        if (!s.equals("") && b && GameState.menuIndex <= 132 && GameState.menuCount < 160) {
            n = 20;
        } else {
            final int n2 = (GameState.menuCount - charIconsSprite.frameHeight) / 2 - 20;
            charIconsSprite.frameIndex = frameIndex;
            charIconsSprite.setDrawPosition((GameState.menuIndex - charIconsSprite.frameWidth) / 2, n2);
            charIconsSprite.draw(graphics);
            n = n2 + charIconsSprite.frameHeight;
        }
        if (!s.equals("") && b) {
            if (Lang.rightToLeft) {
                graphics.setColor(255, 255, 255);
                TextUtil.drawSystemText(graphics, s, GameState.menuIndex / 2, n, GameState.menuIndex - 12, 2);
                return;
            }
            GameState.bitmapFont.drawText(graphics, s, GameState.menuIndex / 2, n, GameState.menuIndex - 12, 2);
        }
    }

    /**
     * Plays the menu music only when no game is running.
     */
    public final void startMusic() {
        if (!this.inGame) {
            GameState.sound.playMidi("/midi/music_menu.mid", 1);
        }
    }

    /**
     * Only the country details list (subMode 2 on screen 0) scrolls, and only when it is taller
     * than the screen.
     */
    private boolean isScrollable() {
        return this.subMode == 2 && this.screenState == 0 && this.contentHeight > GameState.menuCount;
    }

    /**
     * Lowest scroll extent: the content height plus the bottom margin.
     */
    private int getContentBottom() {
        return this.contentHeight + this.marginY;
    }

    /**
     * Re-reads the stored key and recomputes needsUpdate with the same derivation as initialize.
     * startMapExit and startShopExit call it before rebuilding the main menu.
     */
    private void updateSettingsCheck() {
        final PrefStore prefStore = new PrefStore("settings", true);
        try {
            GameState.playerKey = prefStore.getString("rk");
        } catch (Exception ex2) {
            GameState.playerKey = "";
        }
        if (GameState.playerKey == null) {
            GameState.playerKey = "";
        }
        final String playerSeed = GameState.playerSeed;
        String str = "";
        String str2 = "";
        for (int i = 0; i < playerSeed.length(); ++i) {
            if (i % 2 == 0) {
                str = new StringBuffer().append(str).append(9 - Integer.parseInt(playerSeed.substring(i, i + 1))).toString();
            }
        }
        for (int j = 0; j < str.length(); ++j) {
            str2 = new StringBuffer().append(str2).append(9 - Integer.parseInt(str.substring(str.length() - 1 - j, str.length() - j))).toString();
        }
        final String encodeCode = encodeCode(str2);
        String str3 = "";
        for (int k = 0; k < GameState.playerKey.length(); ++k) {
            if (GameState.playerKey.charAt(k) != ' ') {
                str3 = new StringBuffer().append(str3).append(GameState.playerKey.charAt(k)).toString();
            }
        }
        if (encodeCode.equals(str3)) {
            this.needsUpdate = false;
        } else {
            this.needsUpdate = true;
        }
        try {
            prefStore.close();
        } catch (Exception ex) {}
    }

    /**
     * Closes the in-game view and starts load -3 when b is true, or load -1 otherwise.
     */
    public final void showRegistrationState(final boolean b) {
        GameState.inGameMenu = 1;
        GameState.game.clear();
        this.awaitingResult = false;
        this.dialogType = -1;
        if (b) {
            this.startLoadAction(-3);
            return;
        }
        this.startLoadAction(-1);
    }

    /**
     * Shows screen 63 with panels 14 and 32; the selection comes back to the type-14 entry
     * afterwards.
     */
    public final void showRegistrationError() {
        this.screenState = 63;
        setBackground(0);
        this.buildRightPanel(14);
        this.buildLeftPanel(32);
        this.defaultItem = this.noMapIndex;
        this.selectedItem = -1;
    }

    /**
     * Tiles a translucent band n2 pixels high across the bottom of the screen and places the
     * divider line just above it, shifted right of centre by n.
     */
    private static void drawBackground(final Graphics graphics, final int n, final int n2) {
        final int width = transparentImage.getWidth();
        final int height = transparentImage.getHeight();
        for (int i = 0; i < GameState.menuIndex; i += width) {
            for (int j = GameState.menuCount - n2; j < GameState.menuCount; j += height) {
                graphics.drawImage(transparentImage, i, j, 0);
            }
        }
        graphics.drawImage(lineImage, (GameState.menuIndex - lineImage.getWidth()) / 2 + n, GameState.menuCount - n2 - lineImage.getHeight(), 0);
    }

    /**
     * Builds the language list, with entry 1 of type 61 and one entry per language from entry 2,
     * taking every third langTable element as its name. If itemCount comes out as 2, language 0 is
     * chosen without showing the list. Below 2, defaults are loaded; otherwise screen 49 is shown
     * with entry 2 selected.
     */
    private void buildLanguageMenu() {
        this.items[0] = new MenuEntry(0, this, -1, -1);
        this.items[1] = new MenuEntry(1, this, 61, 0);
        int i = 2;
        try {
            // add entries until the language table runs out
            int j = 0;
            while (true) {
                this.items[i] = new MenuEntry(i, this, 49, Lang.langTable[j]);
                ++i;
                j += 3;
            }
        } catch (Exception ex5) {
            new StringBuffer("no more langs ").append(ex5);
            this.itemCount = i - 2;
            if (this.itemCount == 2) {
                Lang.selectLanguage(0);
                GameState.language = Lang.langId;
                this.freshStart = true;
                this.buildMainMenu();
                return;
            }
            if (this.itemCount < 2) {
                Lang.loadDefaults();
                this.freshStart = true;
                this.buildMainMenu();
                return;
            }
            this.screenState = 49;
            this.contentWidth = 0;
            this.contentHeight = 0;
            for (int k = 0; k <= this.itemCount; ++k) {
                this.layoutItem(k, true);
            }
            this.select(2);
            this.updateCameraTarget();
        }
    }

    /**
     * Starts registration, with b true when called from the equipment screen. With JAD in
     * serverUrl, the countries come from JAD properties. Otherwise a network request is sent,
     * unless a record is already stored or NOGPRS is set, in which case the stored or bundled data
     * is checked.
     */
    private void startRegistration(final boolean b) {
        this.screenState = 14;
        this.showMapPanel = false;
        this.showBranch = false;
        this.multiplayer = b;
        if (!this.multiplayer) {
            this.defaultItem = this.noMapIndex;
        } else {
            this.defaultItem = 2;
        }
        if (GameState.serverUrl.indexOf("JAD") != -1) {
            // build the country list from the JAD attributes
            this.regState = 3;
            int found = 1;
            String s = "";
            readJad: {
                // Countries are counted from country1 upward until one is missing.
                if (midlet.instance.getAppProperty("country1") != null) {
                    int n = 0;
                    while (true) {
                        final String key = new StringBuffer("country").append(n + 1).toString();
                        if (midlet.instance.getAppProperty(key) == null) {
                            break;
                        }
                        ++n;
                    }
                    if (n == 0) {
                        found = 0;
                    }
                    int i = 0;
                    readCountries: {
                        for (; i < n; ++i) {
                            final String appProperty;
                            // Each country becomes one line: its name up to the first ';', its
                            // index, 1, text1, text2, number1, number2, cost1, cost2 and 225,
                            // ended by '\r'. Any missing property leaves found at 0.
                            if ((appProperty = midlet.instance.getAppProperty(new StringBuffer("country").append(i + 1).toString())) == null) {
                                break readCountries;
                            }
                            int index;
                            String withName;
                            if ((index = appProperty.indexOf(";")) == -1) {
                                withName = new StringBuffer().append(s).append(appProperty.trim()).toString();
                            } else {
                                withName = new StringBuffer().append(s).append(appProperty.substring(0, index).trim()).toString();
                            }
                            s = new StringBuffer().append(withName).append(";").append(i).append(";1;").toString();
                            final String trim;
                            if ((trim = midlet.instance.getAppProperty(new StringBuffer("country").append(i + 1).append("_text1").toString())) == null) {
                                break readCountries;
                            }
                            s = new StringBuffer().append(s).append(trim.trim()).append(" ;").toString();
                            final String trim2;
                            if ((trim2 = midlet.instance.getAppProperty(new StringBuffer("country").append(i + 1).append("_text2").toString())) == null) {
                                break readCountries;
                            }
                            s = new StringBuffer().append(s).append(trim2.trim()).append(" ;").toString();
                            final String trim3;
                            if ((trim3 = midlet.instance.getAppProperty(new StringBuffer("country").append(i + 1).append("_number1").toString())) == null) {
                                break readCountries;
                            }
                            s = new StringBuffer().append(s).append(trim3.trim()).append(";").toString();
                            final String trim4;
                            if ((trim4 = midlet.instance.getAppProperty(new StringBuffer("country").append(i + 1).append("_number2").toString())) == null) {
                                break readCountries;
                            }
                            s = new StringBuffer().append(s).append(trim4.trim()).append(";").toString();
                            final String trim5;
                            if ((trim5 = midlet.instance.getAppProperty(new StringBuffer("country").append(i + 1).append("_cost1").toString())) == null) {
                                break readCountries;
                            }
                            s = new StringBuffer().append(s).append(trim5.trim()).append(";").toString();
                            final String trim6;
                            if ((trim6 = midlet.instance.getAppProperty(new StringBuffer("country").append(i + 1).append("_cost2").toString())) == null) {
                                break readCountries;
                            }
                            final String withCost = new StringBuffer().append(s).append(trim6.trim()).append(";").toString();
                            final String withCode = new StringBuffer().append(withCost).append("225;").toString();
                            s = new StringBuffer().append(withCode).append('\r').toString();
                        }
                        break readJad;
                    }
                }
                found = 0;
            }
            if (found == 0) {
                this.checkRegistrationOnline();
                return;
            }
            // The lines are wrapped as a Countries section, so parseRegistration reads them like
            // downloaded data.
            if (!this.parseRegistration(new StringBuffer("[Countries]\r").append(s).append("[end]\r").toString())) {
                this.checkRegistrationOnline();
            }
            return;
        }
        if (!this.registered && GameState.serverUrl.indexOf("NOGPRS") == -1) {
            this.connector = new NetworkConnector(new StringBuffer("http://get.vendor.example/game/update.php?p=4&dn=").append(GameState.keyPrefix).append("&vr=").append(GameState.pendingText).append("&build=1&manufacturer=").append(PlatformDetector.detectVendor()).append("&model=").append(PlatformDetector.detectModel()).append("&level_completed=").append(GameState.levelsCompleted).append("&hasPointerEvents=").append(GameCanvas.hasPointer).append("&cps=").append(Game.clicksPerSecond).append("&fps=").append(Game.framesPerSecond).toString());
            return;
        }
        this.checkRegistration();
    }

    /**
     * Rebuilds the equipment screen in place, keeping the mode, the unit and the pending action.
     */
    public final void restartGameItems() {
        this.startGameAction(this.currentUnit, true, btMode, this.inGame, this.selectedIndex);
    }

    /**
     * Weapon slot 0 from the Bluetooth arrays when not in a game, otherwise from the current unit.
     */
    public final int getBtWeaponCount() {
        if (btMode && !this.inGame) {
            return btWeapons[0];
        }
        return this.currentUnit.weaponCounts[0];
    }

    /**
     * Adds to the same slot that getBtWeaponCount reads.
     */
    public final void addBtWeapon(final int n) {
        if (btMode && !this.inGame) {
            btWeapons[0] += n;
            return;
        }
        this.currentUnit.weaponCounts[0] += n;
    }

    /**
     * Takes the base price from countryInfo[9], or startingGold if that is missing or not a
     * number, or 150 if it is zero. From 700 in slot 0 upward, 5 is added for every full 50; 800
     * with base 150 gives 150 + 80 = 230.
     */
    public final int computeWeaponPrice() {
        int int1;
        try {
            int1 = Integer.parseInt(this.countryInfo[9]);
        } catch (Exception ex) {
            int1 = GameState.startingGold;
        }
        if (int1 == 0) {
            int1 = 150;
        }
        this.weaponPriceFactor = int1;
        try {
            if (btMode) {
                if (GameState.unitLevels2[0] >= 700) {
                    int1 += GameState.unitLevels2[0] / 50 * 5;
                }
            } else if (GameState.unitLevels[0] >= 700) {
                int1 += GameState.unitLevels[0] / 50 * 5;
            }
            return int1;
        } catch (Exception ex2) {
            return int1;
        }
    }

    static boolean alwaysFalse() {
        return false;
    }

    /**
     * Accessors through which the worker threads read and reset this menu's private state.
     */
    static int getTransType(final GameMenu menu) {
        return menu.transType;
    }

    static int getTransArg(final GameMenu menu) {
        return menu.transArg;
    }

    static void refreshRegistration(final GameMenu menu) {
        menu.updateSettingsCheck();
    }

    static boolean isFlagInit(final GameMenu menu) {
        return menu.flagInit;
    }

    static MapPanel getMapPanel(final GameMenu menu) {
        return menu.mapPanel2;
    }

    /**
     * Drops the search session and always returns null.
     */
    static MapPanel clearMapPanel(final GameMenu menu) {
        menu.mapPanel2 = null;
        return null;
    }

    static boolean isFlagQuit(final GameMenu menu) {
        return menu.flagQuit;
    }

    static boolean isPopupFlagA(final GameMenu menu) {
        return menu.popupFlagA;
    }

    /**
     * Hides the left panel and always returns false.
     */
    static boolean hideMapPanel(final GameMenu menu) {
        menu.showMapPanel = false;
        return false;
    }

    static boolean isPopupFlagB(final GameMenu menu) {
        return menu.popupFlagB;
    }

    static boolean clearPopupFlagA(final GameMenu menu) {
        menu.popupFlagA = false;
        return false;
    }

    static boolean clearPopupFlagB(final GameMenu menu) {
        menu.popupFlagB = false;
        return false;
    }

    static void saveSettingsStatic() {
        saveSettings();
    }

    /**
     * Sets the shop bonus and returns it; resetBonusTimer restarts its 40-tick display.
     */
    static int setBonusValue(final GameMenu menu, final int bonusValue) {
        menu.bonusValue = bonusValue;
        return bonusValue;
    }

    static int getWeaponPriceFactor(final GameMenu menu) {
        return menu.weaponPriceFactor;
    }

    static int resetBonusTimer(final GameMenu menu) {
        menu.bonusTimer = 0;
        return 0;
    }
}
