/*
 * Holds the game's shared state as static fields (settings, key codes, sound ids, device details,
 * progress arrays and shared objects) and provides helpers used across the program. initSettings
 * fills the defaults, builds a 14-digit session id, checks the platform property and prepares a
 * Latin nickname, then calls initArrays. Arrays such as levelScores stay null until initArrays
 * runs. The byte helpers turn ints into big-endian four-byte groups and back, so int arrays can be
 * stored as bytes. Other helpers load sprites and sound tracks, choose music, track memory,
 * shorten text to a pixel width and transliterate Cyrillic.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameConfig {
    public static boolean musicEnabled = true;
    public static boolean paused = false;
    public static boolean running;
    public static boolean mpTrain;
    public static String version = "";
    public static String deviceInfo;
    public static String platformName;
    public static boolean loaded;
    public static long startTime;
    public static int frameCount;
    public static byte gameState = 0;
    public static boolean ready = true;
    public static boolean soundEnabled = true;
    public static boolean cheatsEnabled = false;
    public static int loadProgress = 0;

    public static final int[] loadTotals = new int[] { 91, 109 };

    public static GameScreen2 canvas;
    public static Device world;
    public static GameMenu menu;
    public static BitmapFont fontSet;
    public static int displayHeight;
    public static int displayWidth;
    public static Font smallFont = null;
    public static SoundPlayer soundPlayer;

    public static int moveSfx;
    public static int openSfx;
    public static int pain1Sfx;
    public static int pain2Sfx;
    public static int death1Sfx;
    public static int death2Sfx;
    public static int jumpSfx;
    public static int buySfx;
    public static int boinkSfx;
    public static int eggSfx;
    public static int explosionSfx;
    public static int getSfx;
    public static int healSfx;
    public static int infectSfx;
    public static int putSfx;
    public static int rakeSfx;
    public static int stepSfx;
    public static int throwSfx;
    public static int deniedSfx;
    public static int thunderSfx;

    private static int heapUsedKb = 0;
    private static int heapFreeKb = 0;
    private static int heapPeakKb = 0;
    private static int colorCount = 0;
    private static int alphaLevelCount = 0;

    /**
     * Direction index d moves by (dirX[d], dirY[d]), so indices 0 to 3 step by (0,1), (-1,0),
     * (0,-1) and (1,0), one for each axis direction.
     */
    public static final byte[] dirX = new byte[] { 0, -1, 0, 1 };
    public static final byte[] dirY = new byte[] { 1, 0, -1, 0 };

    public static int key1;
    public static int keyLeftSoft;
    public static int keyRightSoft;
    public static int keyFire;
    public static int keyBack;
    public static int key8;
    public static int key4;
    public static int key2;
    public static int key6;
    public static int key5;
    public static int keyStar;
    public static int keyStarAlt;
    public static int key0;
    public static int key0Alt;
    public static int lastKeyCode;
    public static int prevKeyCode;

    public static boolean needUpdate;
    public static long lastUpdate;
    public static String emptyString;
    public static String sessionId;
    public static boolean ericssonDetected;
    public static boolean hintsEnabled;
    public static int sfxVolume;
    public static int musicVolume;
    public static boolean sfxOn;
    public static boolean musicOn;
    public static boolean vibrateOn;
    public static boolean lowGfx;
    public static String nickname;
    public static int botCount;
    public static int mapId;
    public static int mpMode;
    public static byte selectedSlot;
    public static byte lastSlot;
    public static long lastTick;
    public static byte mode;
    public static byte subMode;
    public static int[] levelScores;
    public static int[] statCounts;
    public static int[] itemCounts;
    public static boolean[] unlockedLevels;
    public static boolean[] unlockedItems;
    public static int pendingLevel = 0;
    public static boolean bloodOn;
    public static byte botsLevel;
    public static byte teamColor;
    public static byte teamBalance;
    public static boolean friendlyFire;
    public static boolean isEricsson;
    public static int tileSize;
    public static boolean soundMuted = false;
    public static Vector spriteList;
    public static Vector eventQueue;
    public static Random random;
    public static int stateValue;
    public static int maxLives = 6;
    public static int lastX;
    public static int lastY;
    public static int lastZ;
    public static byte modeLow = 0;
    public static byte modeMid = 2;
    public static byte modeHigh = 3;
    private static String logBuffer = "";

    /**
     * Builds the shared bitmap font from its image, glyph list and config resources with a
     * three-entry colour palette, sets its two marker strings, then loads the icons. fontSet stays
     * null until this runs.
     */
    public static void initFonts() {
        int[] palette = { -1, 1728053247, -8323328 };
        fontSet = new BitmapFont("/font/font.png", "/font/font.txt", "/font/font.cfg", palette);
        fontSet.suffix = "`1~";
        fontSet.alphabetLow = "`2~";
        BitmapFont.loadIcons();
    }

    /**
     * Heap figures are in units of 1000 bytes, and peak keeps the largest total-minus-free seen so
     * far. With a total of 2,000,000 and 500,000 free, used is 2000, free is 500 and peak becomes
     * at least 1500. The colour and alpha counts are queried only while their fields are still
     * zero.
     */
    public static void updateMemoryStats() {
        heapUsedKb = (int) Runtime.getRuntime().totalMemory() / 1000;
        heapFreeKb = (int) Runtime.getRuntime().freeMemory() / 1000;
        if (heapUsedKb - heapFreeKb > heapPeakKb) {
            heapPeakKb = heapUsedKb - heapFreeKb;
        }
        if (colorCount == 0)
            colorCount = Display.getDisplay(midlet.inst).numColors();
        if (alphaLevelCount == 0)
            alphaLevelCount = Display.getDisplay(midlet.inst).numAlphaLevels();
    }

    /**
     * Puts every setting back to its default. Digit keys get their character codes (56 is '8', 48
     * is '0'), both volumes become 40 and blood is off. The call to initArrays at the end also
     * wipes progress, so calling this after loading saved progress clears that progress.
     */
    public static void initSettings() {
        running = true;
        mpTrain = true;
        ready = true;
        keyLeftSoft = -6;
        keyRightSoft = -7;
        keyFire = -21;
        keyBack = -22;
        key8 = 56;
        key4 = 52;
        key2 = 50;
        key6 = 54;
        key5 = 53;
        key0 = 48;
        key0Alt = 48;
        keyStar = 42;
        keyStarAlt = 42;
        key1 = 49;
        tileSize = 16;
        vibrateOn = true;
        mpMode = 0;
        gameState = 0;
        botCount = 0;
        mapId = 0;
        hintsEnabled = true;
        teamColor = 0;
        botsLevel = 1;
        friendlyFire = false;
        teamBalance = 0;
        sfxVolume = 40;
        musicVolume = 40;
        sfxOn = true;
        musicOn = true;
        bloodOn = false;
        lastKeyCode = -1;
        prevKeyCode = -1;
        needUpdate = false;
        lastUpdate = 0L;
        emptyString = "";
        // Session id: stored value or the current time, normalised to 14 digits
        sessionId = SaveStore.loadSessionId();
        if (sessionId.equals(""))
            sessionId = "" + System.currentTimeMillis();
        // A 16-digit value keeps its last 14 digits, and a 13-digit value gains one leading zero,
        // so the id always ends up exactly 14 characters long.
        if (sessionId.length() > 14)
            sessionId = sessionId.substring(sessionId.length() - 14, sessionId.length());
        while (sessionId.length() < 14) {
            sessionId = "0" + sessionId;
        }
        lowGfx = false;
        // getProperty returns null when the property is absent, which makes toLowerCase throw. The
        // catch then sets both flags to false.
        try {
            isEricsson =
                System.getProperty("microedition.platform").toLowerCase().indexOf("ericsson") != -1;
            ericssonDetected = isEricsson;
            if (ericssonDetected) {
                ericssonDetected = true;
            }
        } catch (Exception ex) {
            isEricsson = false;
            ericssonDetected = false;
        }
        // The device name is transliterated before the empty check, and "Player" replaces an empty
        // result. The empty check has to come before the capitalisation, because substring(0, 1)
        // throws on an empty string. For example, "ИВАН" becomes "ivan" and then "Ivan".
        nickname = SaveStore.getDeviceName();
        nickname = transliterateCyrillic(nickname);
        if (nickname.equals("")) nickname = "Player";
        nickname = nickname.substring(0, 1).toUpperCase() +
            nickname.substring(1, nickname.length()).toLowerCase();
        initArrays();
    }

    /**
     * Resets progress: 14 level slots with only slot 0 unlocked and scored 250, 11 stat counters,
     * and 5 locked item counters. The char literals '\016' and '\005' are the sizes 14 and 5,
     * which match the loop bounds.
     */
    public static void initArrays() {
        mode = 0;
        subMode = 0;
        lastTick = 0L;
        levelScores = new int['\016'];
        unlockedLevels = new boolean['\016'];
        for (int i = 0; i < 14; i++) {
            levelScores[i] = 0;
            unlockedLevels[i] = false;
        }

        levelScores[0] = 250;
        unlockedLevels[0] = true;
        statCounts = new int[11];
        for (int i = 0; i < 11; i++) {
            statCounts[i] = 0;
        }
        itemCounts = new int['\005'];
        unlockedItems = new boolean['\005'];
        for (int i = 0; i < 5; i++) {
            itemCounts[i] = 0;
            unlockedItems[i] = false;
        }

        selectedSlot = 0;
        lastSlot = -1;
    }

    /**
     * Music is allowed whenever Device.connType is 0. Otherwise it is allowed only while gameState
     * is 1 or 2.
     */
    public static boolean canUseMusic() {
        if (Device.connType == 0) {
            return true;
        }
        if ((gameState == 1) || (gameState == 2))
            return true;
        return false;
    }

    public static boolean isReady() {
        return ready;
    }

    /** Reads a stream to its end, however much it reports available at a time. */
    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        // read returns -1 only at the end of the stream. Each pass copies just the n bytes
        // actually read, so a short read of 300 bytes adds only those 300.
        for (int n; (n = in.read(chunk)) != -1;)
            all.write(chunk, 0, n);
        return all.toByteArray();
    }

    /**
     * Big-endian, with the most significant byte first: 0x01020304 gives {1, 2, 3, 4}, and -1
     * gives four bytes of 0xFF.
     */
    public static byte[] intToBytes(int value) {
        byte[] result = new byte[4];
        result[3] = ((byte) value);
        result[2] = ((byte) (value >> 8 & 0xFF));
        result[1] = ((byte) (value >> 16 & 0xFF));
        result[0] = ((byte) (value >> 24));
        return result;
    }

    /**
     * Reads the first four elements of data as a big-endian int, so data must hold at least four
     * bytes.
     */
    public static int bytesToInt(byte[] data) {
        return bytesToIntBE(data[0], data[1], data[2], data[3]);
    }

    /**
     * Masking with 0xFF undoes sign extension, so the byte -128 counts as 128. For example, {0, 0,
     * 1, (byte) 0x80} gives 256 + 128 = 384.
     */
    public static int bytesToIntBE(byte b0, byte b1, byte b2, byte b3) {
        int[] b = new int[4];

        b[0] = (b0 & 0xFF);
        b[1] = (b1 & 0xFF);
        b[2] = (b2 & 0xFF);
        b[3] = (b3 & 0xFF);
        return (b[0] << 24) + (b[1] << 16) + (b[2] << 8) + b[3];
    }

    /**
     * Writes each int as four big-endian bytes in array order, so {1, 256} becomes {0,0,0,1,
     * 0,0,1,0}. bytesToInts reverses this.
     */
    public static byte[] intsToBytes(int[] values)
    {
        byte[] bytes = new byte[values.length * 4];
        int k = 0;

        for (int i = 0; i < values.length; i++) {
            byte[] b = intToBytes(values[i]);
            for (int j = 0; j < 4; j++) {
                bytes[k] = b[j];
                k++;
            }
        }

        return bytes;
    }

    /**
     * Reads data in groups of four big-endian bytes. Bytes beyond the last full group are ignored,
     * so 10 bytes yield 2 ints.
     */
    public static int[] bytesToInts(byte[] data) {
        int[] tmp = new int[data.length / 4];
        int k = 0;

        for (int i = 0; i < tmp.length; i++) {
            tmp[i] = bytesToIntBE(data[k], data[(k + 1)], data[(k + 2)], data[(k + 3)]);
            k += 4;
        }

        return tmp;
    }

    /**
     * Joins the values with commas and no spaces: {3, -1, 7} gives "3,-1,7", and an empty array
     * gives an empty string.
     */
    public static String intsToString(int[] arr) {
        String str = "";

        for (int i = 0; i < arr.length; i++) {
            str = str + "" + arr[i];
            if (i < arr.length - 1) {
                str = str + ",";
            }
        }
        return str;
    }

    /**
     * Computes the floor of log base 2 by counting right shifts until the value reaches zero: 1
     * gives 0 and 12 gives 3. Zero or negative input gives -1.
     */
    private static int log2(int nr)
    {
        if (nr <= 0) {
            return -1;
        }
        int r = 0;

        while ((nr >>= 1) != 0) {
            r++;
        }
        return r;
    }

    /**
     * Shift binds looser than subtraction, so this is 2 << (log2(n) - 1), which is the highest set
     * bit of n. For example, 12 gives 12 - 8 = 4. Inputs below 2 return 0, which also clears the
     * lone bit of 1.
     */
    private static int clearHighestBit(int n)
    {
        if (n < 2) {
            return 0;
        }
        return n - (2 << log2(n) - 1);
    }

    // Positions of the set bits of value, from the highest down
    public static int[] splitBits(int value) {
        if (value <= 0) {
            return null;
        }
        // The first loop counts the set bits. For 13 (binary 1101) it strips 8, then 4, then 1, so
        // i = 3. The second loop records log2 at each stage, giving {3, 2, 0}.
        int rest = value;
        int i = 0;
        do {
            i++;
        } while ((rest = clearHighestBit(rest)) != 0);

        if (i != 0) {
            int[] result = new int[i];
            i = 0;
            int n = value;
            do {
                result[(i++)] = log2(n);
            } while ((n = clearHighestBit(n)) != 0);
            return result;
        }

        return null;
    }

    /**
     * Returns true only when x lies in 0..scrollX and y in 0..scrollY, both inclusive. With limits
     * (5, 5), the point (5, 5) passes and (6, 5) fails.
     */
    public static boolean inBounds(int x, int y, int w, int h, int scrollX, int scrollY) {
        if ((x < 0) || (y < 0) || (x > scrollX + 0) || (y > scrollY + 0))
        {
            return false;
        }
        return true;
    }

    /**
     * Returns the absolute value of a random int, taken modulo max. random must already be
     * assigned and max must not be zero.
     */
    public static int randomBelow(int min, int max) {
        int abs = Math.abs(random.nextInt());
        return abs % max;
    }

    /**
     * A slash is added before the file name, so names are taken relative to the resource root.
     * Returns null if either the image or the Sprite cannot be created, so callers must check the
     * result.
     */
    public static Sprite loadSprite(String fileName, int width, int height)
    {
        Image image;
        try
        {
            image = Image.createImage("/" + fileName);
        } catch (Exception e) {
            new StringBuffer().append("ERROR: loading sprite: ").append(fileName).toString();
            return null;
        }

        try
        {
            return new Sprite(image, width, height);
        }
        catch (Exception e) {
            new StringBuffer().append("ERROR: loading sprite: ").append(fileName).toString();
        }
        return null;
    }

    /**
     * Does nothing until SoundPlayer is initialized. Otherwise each effect id is whatever
     * lookupTrack returns for its file, a flag of 0 or 1, and a number that falls from 200 down to
     * 10 through the list.
     */
    public static void loadSounds()
    {
        if (!SoundPlayer.initialized) {
            return;
        }

        explosionSfx = soundPlayer.lookupTrack("/explosion.wav", 1, 200);
        jumpSfx = soundPlayer.lookupTrack("/jump.wav", 1, 190);
        healSfx = soundPlayer.lookupTrack("/heal.wav", 1, 180);
        openSfx = soundPlayer.lookupTrack("/open.wav", 1, 170);
        deniedSfx = soundPlayer.lookupTrack("/denied.wav", 1, 175);

        eggSfx = soundPlayer.lookupTrack("/egg.wav", 0, 160);
        thunderSfx = soundPlayer.lookupTrack("/thunder.wav", 1, 155);
        putSfx = soundPlayer.lookupTrack("/put.wav", 0, 150);
        rakeSfx = soundPlayer.lookupTrack("/rake.wav", 1, 140);
        infectSfx = soundPlayer.lookupTrack("/infect.wav", 1, 130);
        buySfx = soundPlayer.lookupTrack("/buy.wav", 0, 120);
        getSfx = soundPlayer.lookupTrack("/get.wav", 0, 110);
        boinkSfx = soundPlayer.lookupTrack("/boink.wav", 0, 100);

        death1Sfx = soundPlayer.lookupTrack("/death1.wav", 0, 70);
        death2Sfx = soundPlayer.lookupTrack("/death2.wav", 0, 70);

        pain1Sfx = soundPlayer.lookupTrack("/pain1.wav", 0, 50);
        pain2Sfx = soundPlayer.lookupTrack("/pain2.wav", 0, 50);

        throwSfx = soundPlayer.lookupTrack("/throw.wav", 0, 30);
        moveSfx = soundPlayer.lookupTrack("/move.wav", 0, 20);

        stepSfx = soundPlayer.lookupTrack("/step.wav", 0, 10);
    }

    /**
     * The stored level is kept while music is off, and 0 is reported instead, so switching music
     * back on restores the previous volume.
     */
    public static int getMusicVolume()
    {
        if (musicOn) {
            return musicVolume;
        }
        return 0;
    }

    /**
     * Works the same way as getMusicVolume, but driven by sfxOn and sfxVolume.
     */
    public static int getSfxVolume()
    {
        if (sfxOn) {
            return sfxVolume;
        }
        return 0;
    }

    public static void appendLog(String msg)
    {
        // Each message is followed by a single space, so successive entries stay separated in the
        // buffer.
        logBuffer += msg + " ";
    }

    public static void startLoader() {
        // Every call starts a new StartupThread, which runs separately from the caller's thread.
        new StartupThread().start();
    }

    // Shortens the text before the first icon marker with "..." so it fits maxWidth
    public static String wrapText(String text, int maxWidth, BitmapFont font) {
        if (font.measureWidth(text) <= maxWidth) {
            return text;
        }

        int seccharIdx = text.indexOf(BitmapFont.iconStartChar);
        String firstPart; String secondPart; if (seccharIdx < 0) {
            firstPart = text;
            secondPart = "";
        } else {
            firstPart = text.substring(0, seccharIdx);
            secondPart = text.substring(seccharIdx, text.length());
        }

        // The budget r is maxWidth minus the width of the icon part and of the ellipsis. With
        // maxWidth 60, an icon part of 10 px and "..." of 9 px, r is 41. Characters are added
        // until the text exceeds 41 px, then the last one is swapped for "...".
        int r = maxWidth - font.measureWidth(secondPart);
        r -= font.measureWidth("...");
        String out = "";
        for (int i = 0; i < firstPart.length(); i++) {
            out += firstPart.charAt(i);
            if (font.measureWidth(out) > r) {
                out = out.substring(0, out.length() - 1) + "...";
                break;
            }
        }
        return out + secondPart;
    }

    // Track 0 picks one of the five game tunes at random
    public static void playMusicTrack(int trackId) {
        if (getSfxVolume() == 0) return;
        if (!SoundPlayer.midiSupported) return;
        // Any other trackId n plays file n - 1, so track 3 plays music_game2.mid.
        // random.nextInt(5) yields 0 to 4.
        if (trackId == 0) {
            soundPlayer.playResource("/midi/music_game" + random.nextInt(5) + ".mid", 0);
        } else {
            soundPlayer.playResource("/midi/music_game" + (trackId - 1) + ".mid", 0);
        }
    }

    /**
     * Maps each Cyrillic letter, in either case, to lower-case Latin. The hard sign is dropped,
     * the soft sign becomes an apostrophe, and ц becomes "ts". Every other character passes
     * through unchanged, so "Юрий" gives "jurij".
     */
    public static String transliterateCyrillic(String input) {
        String result = "";
        for (int i = 0; i < input.length(); i++) {
            char charAt = input.charAt(i);

            String tmp;
            if ((charAt == 'а') || (charAt == 'А')) {
                tmp = "a";
            } else if ((charAt == 'б') || (charAt == 'Б')) {
                tmp = "b";
            } else if ((charAt == 'в') || (charAt == 'В')) {
                tmp = "v";
            } else if ((charAt == 'г') || (charAt == 'Г')) {
                tmp = "g";
            } else if ((charAt == 'д') || (charAt == 'Д')) {
                tmp = "d";
            } else if ((charAt == 'е') || (charAt == 'Е')) {
                tmp = "e";
            } else if ((charAt == 'ё') || (charAt == 'Ё')) {
                tmp = "e";
            } else if ((charAt == 'ж') || (charAt == 'Ж')) {
                tmp = "zh";
            } else if ((charAt == 'з') || (charAt == 'З')) {
                tmp = "z";
            } else if ((charAt == 'и') || (charAt == 'И')) {
                tmp = "i";
            } else if ((charAt == 'й') || (charAt == 'Й')) {
                tmp = "j";
            } else if ((charAt == 'к') || (charAt == 'К')) {
                tmp = "k";
            } else if ((charAt == 'л') || (charAt == 'Л')) {
                tmp = "l";
            } else if ((charAt == 'м') || (charAt == 'М')) {
                tmp = "m";
            } else if ((charAt == 'н') || (charAt == 'Н')) {
                tmp = "n";
            } else if ((charAt == 'о') || (charAt == 'О')) {
                tmp = "o";
            } else if ((charAt == 'п') || (charAt == 'П')) {
                tmp = "p";
            } else if ((charAt == 'р') || (charAt == 'Р')) {
                tmp = "r";
            } else if ((charAt == 'с') || (charAt == 'С')) {
                tmp = "s";
            } else if ((charAt == 'т') || (charAt == 'Т')) {
                tmp = "t";
            } else if ((charAt == 'у') || (charAt == 'У')) {
                tmp = "u";
            } else if ((charAt == 'ф') || (charAt == 'Ф')) {
                tmp = "f";
            } else if ((charAt == 'х') || (charAt == 'Х')) {
                tmp = "h";
            } else if ((charAt == 'ц') || (charAt == 'Ц')) {
                tmp = "ts";
            } else if ((charAt == 'ч') || (charAt == 'Ч')) {
                tmp = "ch";
            } else if ((charAt == 'ш') || (charAt == 'Ш')) {
                tmp = "sh";
            } else if ((charAt == 'щ') || (charAt == 'Щ')) {
                tmp = "sch";
            } else if ((charAt == 'ъ') || (charAt == 'Ъ')) {
                tmp = "";
            } else if ((charAt == 'ы') || (charAt == 'Ы')) {
                tmp = "y";
            } else if ((charAt == 'ь') || (charAt == 'Ь')) {
                tmp = "'";
            } else if ((charAt == 'э') || (charAt == 'Э')) {
                tmp = "e";
            } else if ((charAt == 'ю') || (charAt == 'Ю')) {
                tmp = "ju";
            } else if ((charAt == 'я') || (charAt == 'Я')) {
                tmp = "ja";
            } else {
                tmp = "" + charAt;
            }
            result += tmp;
        }
        return result;
    }

    /**
     * Level 3 gives "campaign/map3.map". This path is relative and gets a prefix added by its
     * callers.
     */
    public static String mapPath(int level) {
        return "campaign/map" + level + ".map";
    }

    /**
     * Tests level + 1, so mapExists(2) looks for "/maps/campaign/map3.map". The stream is only
     * opened and closed to detect that the file is present, and any exception counts as not found.
     */
    public static boolean mapExists(int level) {
        try {
            InputStream in = midlet.inst.getClass().getResourceAsStream("/maps/" + mapPath(level + 1));
            if (in != null)
                in.close();
            return in != null;
        } catch (Exception ex) {}
        return false;
    }

    // MapLoader: the option byte of the block that follows a map's body, kept for the world to read.
    public static byte mapOption;
    public static void applyMapOption(byte option) {
        mapOption = option;
    }
    // MapObject2: decal group (lifetime) of the items a destroyed tile object drops.
    public static int pickups;
    /** Tile-object definitions (MapObject2): {Vector of int[2] sprite offsets, Vector of tag Strings}; filled by Device's loader. */
    public static Vector objectDefs;
    // GameMenu's settings: chosen language and country (saved as "lang", "country"), and the
    // request to redraw the world behind the in-game menu once.
    public static int lang = -1;
    public static int country;
    public static boolean repaintFlag;
    // BattleUnit.findTarget: a grid scan that finds an enemy makes the first one found the focus.
    public static boolean lockFirstTarget = true;
    // Lifetimes in ticks that PlayerStats, BattleUnit, Tower and BotBrain give debris Units (respawnTimer)
    // and decals (MapObject group): lastX short, lastY decal, lastZ long. random.nextInt(lastX) needs it > 0.
    static {
        lastX = 250;
        lastY = 500;
        lastZ = 1500;
    }
}
