/*
 * Holds the game's shared settings, key codes, sound ids, unit and item progress tables and a set
 * of helpers, all as static fields that the rest of the program reads and writes directly.
 * initGameState fills in defaults and key codes, derives a 14-character player seed and a
 * capitalised player name, then calls resetUnits and then syncUnitStats; syncUnitStats copies the
 * base power tables from Unit2 into GameMenu and into the initial* arrays. loadFonts, loadSounds
 * and startLoader load assets. The byte-packing, bit-index, transliteration and map-path helpers
 * work only on their arguments, and gold changes are always clamped at zero.
 */
package unnamed;

import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameState {
    public static boolean initialized = true;
    public static boolean settingsLoaded;
    public static String pendingText = "";
    public static String keyPrefix;
    public static String storagePath;
    public static String serverUrl;
    public static long lastTickTime;
    public static int frameCounter;
    public static byte gameMode = 0;
    public static boolean soundEnabled;
    public static boolean vibrationOn = true;
    public static boolean debugMode = false;
    public static int selectedLevel = 0;
    public static final int[] levelBounds = {91, 109};
    public static GameCanvas gameCanvas;
    public static Game gameEngine;
    public static GameMenu progress;
    public static BitmapFont bitmapFont;
    public static int menuIndex;
    public static int menuCount;
    public static Font defaultFont = null;
    public static SoundPlayer soundManager;
    public static int moveSoundId;
    public static int openSoundId;
    public static int pain1SoundId;
    public static int pain2SoundId;
    public static int death1SoundId;
    public static int death2SoundId;
    public static int jumpSoundId;
    public static int buySoundId;
    public static int boinkSoundId;
    public static int eggSoundId;
    public static int explosionSoundId;
    public static int getSoundId;
    public static int healSoundId;
    public static int infectSoundId;
    public static int putSoundId;
    public static int rakeSoundId;
    public static int stepSoundId;
    public static int throwSoundId;
    public static int deniedSoundId;
    public static int thunderSoundId;
    /**
     * Heap figures are in units of 1000 bytes and are refreshed by updateMemoryStats; peakHeapKb
     * only ever grows.
     */
    public static int heapTotalKb = 0;
    public static int heapFreeKb = 0;
    public static int peakHeapKb = 0;
    /**
     * Cached display capabilities: zero means not yet queried, so updateMemoryStats asks the
     * display only until a nonzero value is stored.
     */
    private static int colorCount = 0;
    private static int alphaLevelCount = 0;
    /**
     * Direction tables indexed 0 to 3: index i steps by (dxTable[i], dyTable[i]), giving (0,1),
     * (-1,0), (0,-1) and (1,0) in turn.
     */
    public static final byte[] dxTable = {0, -1, 0, 1};
    public static final byte[] dyTable = {1, 0, -1, 0};
    /**
     * Key codes are assigned in initGameState; the digit and star keys use their character codes,
     * for example 56 for '8' and 42 for '*'.
     */
    public static int keyNum1;
    public static int keyLeftSoft;
    public static int keyRightSoft;
    public static int keyLeftSoftAlt;
    public static int keyRightSoftAlt;
    public static int keyNum8;
    public static int keyNum4;
    public static int keyNum2;
    public static int keyNum6;
    public static int keyNum5;
    public static int keyStar;
    public static int keyStarAlt;
    public static int keyNum0;
    public static int keyNum0Alt;
    public static boolean loadingDone;
    public static long startTime;
    public static String playerKey;
    public static String playerSeed;
    public static boolean ericssonFix;
    public static boolean autoSave;
    public static int musicVolume;
    public static int sfxVolume;
    public static boolean musicEnabled;
    public static boolean sfxEnabled;
    public static boolean hintsEnabled;
    public static boolean fullscreen;
    public static byte mapSelected;
    public static byte language;
    public static boolean ericssonDetected;
    public static boolean running;
    public static boolean paused = false;
    public static byte defaultSpeed = 2;
    public static byte defaultLives = 3;
    public static int[] unitLevels;
    public static int[] unitCosts;
    public static int[] itemCounts;
    public static boolean[] unitUnlocked;
    public static boolean[] itemUnlocked;
    public static int gameTick = 0;
    public static boolean tutorialShown;
    public static byte difficulty;
    public static int startingGold;
    public static int[] initialUnits;
    public static int[] bonusLevels;
    public static int[] initialItems;
    public static int gold;
    public static int touchOffset;
    public static int frameDelay;
    public static int maxPlayers = 6;
    public static int scrollX;
    public static int scrollY;
    public static int zoom;
    public static byte selectedUnit;
    public static byte targetUnit;
    public static long totalPlaytime;
    public static byte mapSeed;
    public static byte mapSeedHigh;
    public static String playerName;
    /**
     * Accumulates appendLog text, with each piece followed by a space.
     */
    private static String logBuffer = "";
    public static Vector eventQueue;
    public static Vector messageLog;
    /**
     * Must be assigned before nextRandom or playLevelMusic(0) is called, since neither creates it.
     */
    public static Random random;
    public static int cursorX;
    public static int cursorY;
    public static int cursorMode;
    public static int hoverIndex;
    public static int hoverSubIndex;

    /**
     * The three colours are ARGB values passed to BitmapFont. The large-digit sprite is cut into
     * 14x17 frames, and it is null if loadSprite fails.
     */
    public static void loadFonts() {
        int[] colorsTextAll = {0xffffffff, 0x44ffffff, 0xff80ff00};
        bitmapFont = new BitmapFont("/font/font.png", "/font/font.txt", "/font/font.cfg", colorsTextAll);
        bitmapFont.fallbackTextC = "`1~";
        bitmapFont.fallbackTextB = "`2~";
        BitmapFont.symbolSprite = loadSprite("font/numbers_big.png", 14, 17);
        BitmapFont.loadIcons();
    }

    /**
     * The (int) cast binds before the division, so each long is narrowed first and then divided by
     * 1000. Example: 2,048,000 bytes total and 512,000 free give 2048 and 512, so the used figure
     * is 1536, and peakHeapKb rises to 1536 if it was lower.
     */
    public static void updateMemoryStats() {
        heapTotalKb = (int) Runtime.getRuntime().totalMemory() / 1000;
        heapFreeKb = (int) Runtime.getRuntime().freeMemory() / 1000;
        if (heapTotalKb - heapFreeKb > peakHeapKb) peakHeapKb = heapTotalKb - heapFreeKb;
        if (colorCount == 0)
            colorCount = Display.getDisplay(midlet.instance).numColors();
        if (alphaLevelCount == 0)
            alphaLevelCount = Display.getDisplay(midlet.instance).numAlphaLevels();
    }

    public static void initGameState() {
        settingsLoaded = true;
        keyLeftSoft = -6;
        keyRightSoft = -7;
        keyLeftSoftAlt = -21;
        keyRightSoftAlt = -22;
        keyNum8 = 56;
        keyNum4 = 52;
        keyNum2 = 50;
        keyNum6 = 54;
        keyNum5 = 53;
        keyNum0 = 48;
        keyNum0Alt = 48;
        keyStar = 42;
        keyStarAlt = 42;
        keyNum1 = 49;
        touchOffset = 16;
        hintsEnabled = true;
        cursorMode = 0;
        gameMode = 0;
        soundEnabled = false;
        cursorX = 0;
        cursorY = 0;
        autoSave = true;
        mapSelected = 0;
        difficulty = 1;
        tutorialShown = false;
        language = 0;
        musicVolume = 40;
        sfxVolume = 40;
        musicEnabled = true;
        sfxEnabled = true;
        running = true;
        hoverIndex = -1;
        hoverSubIndex = -1;
        loadingDone = false;
        startTime = 0L;
        playerKey = "";
        // The player seed is the IMEI, or the current time in milliseconds when the IMEI is empty.
        // It is cut to its last 14 characters or left-padded with '0' up to 14, so a 13-character
        // value gains one leading zero.
        String imeiRaw = PrefStore.getImei();
        String imeiStr = "";
        if (imeiRaw.equals("")) imeiStr = "" + System.currentTimeMillis();
        else imeiStr = imeiRaw;
        if (imeiStr.length() > 14) imeiStr = imeiStr.substring(imeiStr.length() - 14, imeiStr.length());
        while (imeiStr.length() < 14) imeiStr = "0" + imeiStr;
        playerSeed = imeiStr;
        fullscreen = false;
        try {
            // Any exception here, such as a null platform property failing on toLowerCase, leaves
            // both flags false.
            ericssonDetected = System.getProperty("microedition.platform").toLowerCase().indexOf("ericsson") != -1;
            ericssonFix = ericssonDetected;
            if (ericssonDetected) ericssonFix = true;
        } catch (Exception ex) {
            ericssonDetected = false;
            ericssonFix = false;
        }
        // The name is transliterated and replaced by "Player" when empty, then given an uppercase
        // first letter and lowercase rest: "иван" becomes "ivan" and then "Ivan".
        playerName = PrefStore.getBluetoothName();
        playerName = transliterate(playerName);
        if (playerName.equals("")) playerName = "Player";
        playerName = playerName.substring(0, 1).toUpperCase() + playerName.substring(1, playerName.length()).toLowerCase();
        // resetUnits must run before syncUnitStats, because each builds its own set of tables.
        resetUnits();
        syncUnitStats();
    }

    /**
     * Reallocates every progress array rather than clearing it, so any reference kept to an old
     * array stops seeing changes. Only unit 0 starts unlocked, at level 100; all other units and
     * items start at zero and locked. GameMenu.computeLevelCap runs last, once the new tables
     * exist.
     */
    public static void resetUnits() {
        mapSeed = 0;
        mapSeedHigh = 0;
        totalPlaytime = 0L;
        unitLevels = new int[14];
        unitUnlocked = new boolean[14];
        for (int i = 0; i < 14; i++) {
            unitLevels[i] = 0;
            unitUnlocked[i] = false;
        }
        unitLevels[0] = 100;
        unitUnlocked[0] = true;
        startingGold = 150;
        unitCosts = new int[11];
        for (int i = 0; i < 11; i++) unitCosts[i] = 0;
        itemCounts = new int[5];
        itemUnlocked = new boolean[5];
        for (int i = 0; i < 5; i++) {
            itemCounts[i] = 0;
            itemUnlocked[i] = false;
        }
        selectedUnit = 0;
        targetUnit = -1;
        GameMenu.computeLevelCap();
    }

    /**
     * Copies base power from Unit2.unitPower (14 entries) into GameMenu.btWeapons and
     * initialUnits, and from Unit2.groupPower (5 entries) into GameMenu.btSkills and initialItems.
     * It zeroes gold, bonusLevels and GameMenu.btPitems. Unit2's tables must hold at least 14 and
     * 5 entries, or the loops throw.
     */
    public static void syncUnitStats() {
        GameMenu.btWeapons = new int[14];
        GameMenu.btSkills = new int[5];
        GameMenu.btPitems = new int[11];
        initialUnits = new int[14];
        for (int i = 0; i < 14; i++) {
            GameMenu.btWeapons[i] = Unit2.unitPower[i];
            initialUnits[i] = Unit2.unitPower[i];
        }
        gold = 0;
        bonusLevels = new int[11];
        for (int i = 0; i < 11; i++) {
            bonusLevels[i] = 0;
            GameMenu.btPitems[i] = 0;
        }
        initialItems = new int[5];
        for (int i = 0; i < 5; i++) {
            GameMenu.btSkills[i] = Unit2.groupPower[i];
            initialItems[i] = Unit2.groupPower[i];
        }
    }

    /**
     * True whenever Game.matchType is 0; otherwise true only when gameMode is 1 or 2.
     */
    public static boolean isMusicAllowed() {
        if (Game.matchType == 0) return true;
        if (gameMode != 1 && gameMode != 2)
            return false;
        else
            return true;
    }

    /**
     * Big-endian: the most significant byte comes first, so 0x01020304 gives {1, 2, 3, 4}.
     */
    public static byte[] intToBytes(int num) {
        byte[] bytes = new byte[4];
        bytes[3] = (byte) (num);
        bytes[2] = (byte) (num >> 8);
        bytes[1] = (byte) (num >> 16);
        bytes[0] = (byte) (num >> 24);
        return bytes;
    }

    /**
     * Reads only the first four bytes, so the array needs at least four entries.
     */
    public static int bytesToInt(byte[] bytes) {
        return packBytes(bytes[0], bytes[1], bytes[2], bytes[3]);
    }

    /**
     * Masking with 0xff stops negative bytes from sign-extending, so (byte)-1 contributes 255
     * rather than -1. Example: bytes 0x00, 0x00, 0x01, 0xFF give 256 + 255 = 511.
     */
    public static int packBytes(byte a, byte b, byte c, byte d) {
        int[] iarr = new int[4];
        iarr[0] = a & 0xff;
        iarr[1] = b & 0xff;
        iarr[2] = c & 0xff;
        iarr[3] = d & 0xff;
        return (iarr[0] << 24) + (iarr[1] << 16) + (iarr[2] << 8) + iarr[3];
    }

    /**
     * Each int takes four big-endian bytes, so the output length is nums.length << 2, four times
     * the count; the result is the inverse of bytesToInts.
     */
    public static byte[] intsToBytes(int[] nums) {
        byte[] bytes = new byte[nums.length << 2];
        int bd = 0;
        for (int i = 0; i < nums.length; i++) {
            byte[] n = intToBytes(nums[i]);
            for (int j = 0; j < 4; j++) {
                bytes[bd] = n[j];
                bd++;
            }
        }
        return bytes;
    }

    /**
     * The length divides down by 4, so 1 to 3 trailing bytes are ignored; a 10-byte array yields 2
     * ints.
     */
    public static int[] bytesToInts(byte[] bytes) {
        int[] nums = new int[bytes.length / 4];
        int bd = 0;
        for (int i = 0; i < nums.length; i++) {
            nums[i] = packBytes(bytes[bd], bytes[bd + 1], bytes[bd + 2], bytes[bd + 3]);
            bd += 4;
        }
        return nums;
    }

    /**
     * Counts right shifts until n reaches zero, which gives the index of the highest set bit.
     * Example: 10 (binary 1010) shifts three times, so the result is 3. Returns -1 for zero and
     * for negative n.
     */
    private static int floorLog2(int n) {
        if (n <= 0) return -1;
        int l = -1;
        do {
            l++;
        } while ((n >>= 1) != 0);
        return l;
    }

    /**
     * 2 << (k - 1) equals 1 << k for k of at least 1, so this subtracts the highest set bit: 10
     * gives 2. Returning early below 2 avoids a shift by -1.
     */
    private static int clearTopBit(int n) {
        if (n < 2) return 0;
        return n - (2 << (floorLog2(n) - 1));
    }

    // Positions of the set bits of n, highest first.
    public static int[] bitIndices(int n) {
        // Returns null for zero and for negative n, so callers must check. The first loop counts
        // set bits, and the second records floorLog2 of whatever remains after each clearTopBit.
        // Example: 10 gives {3, 1}.
        if (n <= 0) return null;
        int bits = n;
        int c = 0;
        do {c++;} while ((bits = clearTopBit(bits)) != 0);
        if (c != 0) {
            int[] res = new int[c];
            int t = n;
            c = 0;
            do {res[c++] = floorLog2(t);} while ((t = clearTopBit(t)) != 0);
            return res;
        }
        return null;
    }

    /**
     * Both bounds are inclusive: a must lie in 0..n and b in 0..m.
     */
    public static boolean inRange(int a, int b, int n, int m) {
        if (a >= 0 && b >= 0 && a <= n && b <= m)
            return true;
        else
            return false;
    }

    /**
     * Gives 0..max-1 for positive max; a max of zero throws ArithmeticException.
     */
    public static int nextRandom(int max) {
        return Math.abs(random.nextInt()) % max;
    }

    /**
     * Prefixes "/" to the resource name. Returns null if either the image load or the Sprite
     * constructor throws, so callers must allow for null.
     */
    public static Sprite loadSprite(String filename, int w, int h) {
        Image img;
        try {
            img = Image.createImage("/" + filename);
        } catch (Exception e) {
            new StringBuffer().append("ERROR: loading sprite: ").append(filename);
            return null;
        }
        Sprite sprite;
        try {
            sprite = new Sprite(img, w, h);
        } catch (Exception e) {
            new StringBuffer().append("ERROR: loading sprite: ").append(filename);
            return null;
        }
        return sprite;
    }

    /**
     * Does nothing when SoundPlayer.sfxEnabled is false, leaving every sound id unchanged.
     * soundManager must already be set.
     */
    public static void loadSounds() {
        if (!SoundPlayer.sfxEnabled) return;
        explosionSoundId = soundManager.loadSfx("/explosion.wav");
        jumpSoundId = soundManager.loadSfx("/jump.wav");
        healSoundId = soundManager.loadSfx("/heal.wav");
        openSoundId = soundManager.loadSfx("/open.wav");
        deniedSoundId = soundManager.loadSfx("/denied.wav");
        eggSoundId = soundManager.loadSfx("/egg.wav");
        thunderSoundId = soundManager.loadSfx("/thunder.wav");
        putSoundId = soundManager.loadSfx("/put.wav");
        rakeSoundId = soundManager.loadSfx("/rake.wav");
        infectSoundId = soundManager.loadSfx("/infect.wav");
        buySoundId = soundManager.loadSfx("/buy.wav");
        getSoundId = soundManager.loadSfx("/get.wav");
        boinkSoundId = soundManager.loadSfx("/boink.wav");
        death1SoundId = soundManager.loadSfx("/death1.wav");
        death2SoundId = soundManager.loadSfx("/death2.wav");
        pain1SoundId = soundManager.loadSfx("/pain1.wav");
        pain2SoundId = soundManager.loadSfx("/pain2.wav");
        throwSoundId = soundManager.loadSfx("/throw.wav");
        moveSoundId = soundManager.loadSfx("/move.wav");
        stepSoundId = soundManager.loadSfx("/step.wav");
    }

    /**
     * Returns 0 when effects are disabled, so the stored volume survives toggling the setting off
     * and on.
     */
    public static int getSfxVolume() {
        if (sfxEnabled) return sfxVolume;
        else return 0;
    }

    /**
     * Returns 0 when music is disabled; playLevelMusic uses that 0 to skip playback.
     */
    public static int getMusicVolume() {
        if (musicEnabled) return musicVolume;
        else return 0;
    }

    public static void appendLog(String text) {
        logBuffer = logBuffer + text + " ";
    }

    /**
     * Each call starts a new StartupThread2.
     */
    public static void startLoader() {
        new StartupThread2().start();
    }

    /**
     * Only the text before the first BitmapFont.COMMAND_START is shortened; the command tail is
     * kept whole, and its width is reserved along with that of "...". Characters are added one at
     * a time until the prefix exceeds the budget, then the last one is dropped and "..." appended.
     * Example: maxWidth 50, tail width 10 and "..." width 9 leave a budget of 31.
     */
    public static String truncateText(String w, int maxWidth, BitmapFont font) {
        if (font.getTextWidth(w) <= maxWidth) return w;
        String s1;
        String s2;
        int c = w.indexOf(BitmapFont.COMMAND_START);
        if (c < 0) {
            s1 = w;
            s2 = "";
        } else {
            s1 = w.substring(0, c);
            s2 = w.substring(c, w.length());
        }
        int width = maxWidth - font.getTextWidth(s2) - font.getTextWidth("...");
        String result = "";
        for (int i = 0; i < s1.length(); i++) {
            result += s1.charAt(i);
            if (font.getTextWidth(result) > width) {
                result = result.substring(0, result.length() - 1) + "...";
                break;
            }
        }
        return result + s2;
    }

    /**
     * Stops when the music volume is 0 or SoundPlayer.musicEnabled is false. Scene 0 picks one of
     * music_game0 to music_game4 at random; scene n otherwise plays music_game(n-1), so scene 3
     * plays music_game2.mid.
     */
    public static void playLevelMusic(int sceneNum) {
        int vol = getMusicVolume();
        if (vol == 0)
            return;
        if (!SoundPlayer.musicEnabled) return;
        if (sceneNum == 0)
            soundManager.playMidi("/midi/music_game" + random.nextInt(5) + ".mid", 0);
        else
            soundManager.playMidi("/midi/music_game" + (sceneNum - 1) + ".mid", 0);
    }

    /**
     * Maps each Cyrillic letter, in either case, to lowercase Latin text, and passes every other
     * character through unchanged. ъ is dropped and ь becomes an apostrophe, so the output can be
     * shorter or longer than the input: "Щука" gives "schuka".
     */
    public static String transliterate(String s) {
        String result = "";
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            String add;
            switch (c) {
                case 'а':
                case 'А':
                    add = "a";
                    break;
                case 'б':
                case 'Б':
                    add = "b";
                    break;
                case 'в':
                case 'В':
                    add = "v";
                    break;
                case 'г':
                case 'Г':
                    add = "g";
                    break;
                case 'д':
                case 'Д':
                    add = "d";
                    break;
                case 'е':
                case 'Е':
                    add = "e";
                    break;
                case 'ё':
                case 'Ё':
                    add = "e";
                    break;
                case 'ж':
                case 'Ж':
                    add = "zh";
                    break;
                case 'з':
                case 'З':
                    add = "z";
                    break;
                case 'и':
                case 'И':
                    add = "i";
                    break;
                case 'й':
                case 'Й':
                    add = "j";
                    break;
                case 'к':
                case 'К':
                    add = "k";
                    break;
                case 'л':
                case 'Л':
                    add = "l";
                    break;
                case 'м':
                case 'М':
                    add = "m";
                    break;
                case 'н':
                case 'Н':
                    add = "n";
                    break;
                case 'о':
                case 'О':
                    add = "o";
                    break;
                case 'п':
                case 'П':
                    add = "p";
                    break;
                case 'р':
                case 'Р':
                    add = "r";
                    break;
                case 'с':
                case 'С':
                    add = "s";
                    break;
                case 'т':
                case 'Т':
                    add = "t";
                    break;
                case 'у':
                case 'У':
                    add = "u";
                    break;
                case 'ф':
                case 'Ф':
                    add = "f";
                    break;
                case 'х':
                case 'Х':
                    add = "h";
                    break;
                case 'ц':
                case 'Ц':
                    add = "ts";
                    break;
                case 'ч':
                case 'Ч':
                    add = "ch";
                    break;
                case 'ш':
                case 'Ш':
                    add = "sh";
                    break;
                case 'щ':
                case 'Щ':
                    add = "sch";
                    break;
                case 'ъ':
                case 'Ъ':
                    add = "";
                    break;
                case 'ы':
                case 'Ы':
                    add = "y";
                    break;
                case 'ь':
                case 'Ь':
                    add = "'";
                    break;
                case 'э':
                case 'Э':
                    add = "e";
                    break;
                case 'ю':
                case 'Ю':
                    add = "ju";
                    break;
                case 'я':
                case 'Я':
                    add = "ja";
                    break;
                default:
                    add = String.valueOf(c);
                    break;
            }
            result += add;
        }
        return result;
    }

    /**
     * Example: 3 gives "campaign/map3.map", which mapExists looks up under "/maps/".
     */
    public static String mapPath(int n) {
        return "campaign/map" + n + ".map";
    }

    /**
     * A map counts as present only if the resource opens and available() reports a nonzero count.
     * A missing resource gives a null stream, and the resulting exception returns false. The
     * finally block closes any stream that was opened.
     */
    public static boolean mapExists(int n) {
        InputStream in = null;
        try {
            in = midlet.instance.getClass().getResourceAsStream("/maps/" + mapPath(n));
            return in.available() != 0;
        } catch (Exception e) {
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * No effect in free mode or when Game.goldTracking is off. Otherwise it subtracts
     * num*10*unitDelay/unitCost, multiplying before the integer division: num 2, delay 30 and cost
     * 4 give 600/4 = 150. Gold then clamps at zero.
     */
    public static void spendGoldOnUnit(int type, int num) {
        if (Game.isFreeMode()) return;
        if (!Game.goldTracking) return;
        gold -= num * 10 * Unit2.unitDelay[type] / Unit2.unitCost[type];
        if (gold < 0) gold = 0;
    }

    /**
     * Same rule as spendGoldOnUnit, but it uses the group delay and cost tables.
     */
    public static void spendGoldOnItem(int type, int num) {
        if (Game.isFreeMode()) return;
        if (!Game.goldTracking) return;
        gold -= num * 10 * Unit2.groupDelay[type] / Unit2.groupCost[type];
        if (gold < 0) gold = 0;
    }

    /**
     * Each unit of num is worth 500 gold; a negative num lowers gold, which clamps at zero.
     */
    public static void addGold(int num) {
        gold += num * 500;
        if (gold < 0) gold = 0;
    }
}
