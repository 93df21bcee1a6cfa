import java.io.DataInputStream;
import java.util.Vector;

import javax.bluetooth.LocalDevice;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameMenu implements Listener, Runnable {
    private boolean registered;
    public int coinsEarned = 0;
    private static int backId = -1;
    private static final int[][] iconOffsets = {{24, 4}, {28, 14}, {24, 24}, {14, 28}, {4, 24}, {0, 14}, {4, 4}};
    private boolean keyInvalid = true;
    private int page;
    private int pageCount = 3;
    private int scrollX;
    private int scrollY;
    public int pendingItem = -1;
    private int repeatTimer = 0;
    private int repeatKey = -1;
    private int animTick = -1;
    private int listSelection;
    private int keyItemIndex = 0;
    private int lastReward;
    private int rewardTimer;
    public int shopIndex;
    public boolean useRichText = false;
    public Dialog dialog = null;
    private HttpRequest httpRequest = null;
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
    public static int frameW;
    public static int frameH;
    private boolean inGame;
    private boolean threadRunning;
    private boolean awaitingSelect;
    public static boolean btUnavailable;
    private int marginX;
    private int marginY;
    public int iconCellW;
    public int iconCellH;
    public int iconOffX;
    public int iconOffY;
    public int sprOffX;
    public int sprOffY;
    private int lastIndex;
    public MenuItem[] items;
    private int camX;
    private int camY;
    private int targetCamX;
    public int targetCamY;
    private int contentW;
    private int contentH;
    public int selected = -1;
    private boolean centerBg;
    private int bgOffX;
    private int bgOffY;
    private Thread loopThread;
    public int arrowCellW;
    public int arrowCellH;
    public int screenMode;
    private boolean showLeftPanel;
    private MenuItem leftPanel;
    private boolean showRightPanel;
    private MenuItem rightPanel;
    private int returnIndex;
    private ClientLink screen;
    public ServerLink channel;
    private int resultCode;
    public String[] mapNames;
    public PlayerData playerStats;
    private int textScroll;
    private boolean scrollMode = false;
    private int scrollSpeed = 0;
    private boolean scrollDown = false;
    private boolean scrollUp = false;
    private int textHeight;
    private String aboutText;
    private boolean scrollClamped;
    public static int firstSlotItem;
    public static int firstStatItem;
    private boolean resultPending;
    private int pendingMode;
    private int pendingDiff;
    public int launchMode;
    private boolean keepProgress;
    private boolean clearSession;
    private int shopType;
    private int regStep;
    private Vector regEntries;
    public int subMode;
    private String[] infoFields;
    private static String[] consonants = {"b", "d", "f", "g", "h", "k", "l", "m", "n", "p", "s", "t", "v", "z"};
    private static String[] vowels = {"a", "e", "i", "o", "u"};
    private static boolean unusedFlag = false;
    private static String logText = "";

    private void loadImages() {
        try {
            loadingGameSprite = Globals.loadSprite("menu/loading_game.png", 34, 34);
            loadingWaitSprite = Globals.loadSprite("menu/loading_wait.png", 34, 34);
            loadingErrorSprite = Globals.loadSprite("menu/loading_error.png", 34, 34);
            pageDots = Globals.loadSprite("menu/pages.png", 10, 10);
            signSprites = Globals.loadSprite("menu/signs.png", 18, 18);
            skillChevron = Globals.loadSprite("menu/skills_shevron.png", 11, 10);
            transparentTile = Image.createImage("/menu/transparent.png");
            charArrows = Globals.loadSprite("char_arrows.png", 20, 20);
            smallArrows = Globals.loadSprite("menu/small_arrows.png", 5, 5);
            lineImage = Image.createImage("/menu/line.png");
            fragsWin = Image.createImage("/menu/fragswin.png");
            try {
                Image image = Image.createImage("/menu/weapons.png");
                weaponIcons = new Sprite(image, 44, 44);
                int width = image.getWidth();
                int height = image.getHeight();
                int[] pixels = new int[width * height];
                image.getRGB(pixels, 0, width, 0, 0, width, height);
                // grayscale copy of the weapon icons
                for (int p = 0; p < width * height; p++) {
                    int argb = pixels[p];
                    int alpha = (~0xffffff & argb) >> 24;
                    int avg;
                    int lum = (avg = (((0xff0000 & argb) >> 16) + ((0xff00 & argb) >> 8) + (0xff & argb)) / 3) * avg / 255;
                    int lumA = lum;
                    int lumB = lum;
                    int lumC = lum;
                    int lumD = lum;
                    if (alpha < 0) {
                        alpha += 256;
                    }
                    pixels[p] = lumB + (lumC << 8) + (lumD << 16) + (alpha << 24);
                }
                Image image1 = Image.createRGBImage(pixels, width, height, true);
                weaponIconsGray = new Sprite(image1, 44, 44);
            } catch (Exception e) {
            }
            statusSprite = Globals.loadSprite("menu/status.png", 22, 22);
            statusBtn1 = Globals.loadSprite("menu/status_bt1.png", 34, 34);
            statusBtn2 = Globals.loadSprite("menu/status_bt2.png", 6, 6);
            bigIcons = Globals.loadSprite("menu/big_icons.png", 74, 74);
            phoneSprite = Globals.loadSprite("menu/phone.png", 22, 30);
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
                    if ((lumHigh = lumA * 6 / 5) > 255) {
                        lumHigh = 255;
                    }
                    int blueTint = (lumC << 1) / 3;
                    int greenTint = (lumHigh << 1) / 3;
                    int redTint = (lumB << 1) / 3;
                    if (alpha < 0) {
                        alpha += 256;
                    }
                    pixels[p] = redTint + (greenTint << 8) + (blueTint << 16) + (alpha * 7 / 10 << 24);
                }
                Image image1 = Image.createRGBImage(pixels, width, height, true);
                iconSheetDim = new Sprite(image1, 34, 34);
            } catch (Exception e) {
            }
            menuIcons = Image.createImage("/menu/menu_icons.png");
            infImage = Image.createImage("/menu/inf.png");
            menuArrows = Image.createImage("/menu/menu_arrows.png");
            frameW = fragsWin.getWidth() / 3;
            frameH = fragsWin.getHeight() / 3;
            iconCellW = menuIcons.getWidth() / 10;
            iconCellH = menuIcons.getHeight();
            iconOffX = (iconCellW - 34) / 2;
            iconOffY = (iconCellH - 34) / 2;
            if (weaponIcons != null) {
                sprOffX = (iconCellW - weaponIcons.width) / 2;
                sprOffY = (iconCellH - weaponIcons.height) / 2;
            }
            arrowCellW = menuArrows.getWidth() / 4;
            arrowCellH = menuArrows.getHeight();
        } catch (Exception e) {
        }
    }

    public final void init() {
        marginX = Globals.screenW / 6;
        marginY = Globals.screenH / 6;
        GameMenu self = this;
        DataInputStream stream = null;
        try {
            Class type = self.getClass();
            String path = "/info.txt";
            Class resourceClass = type;
            Object before = null;
            Object after = null;
            byte[] data = new byte[(stream = new DataInputStream(GameWorld.openResource(resourceClass, path))).available()];
            stream.read(data);
            String[] fields = HttpRequest.split(new String(data, "UTF-8"), ";".charAt(0));
            new String(data, "UTF-8");
            Globals.deviceInfo = fields[0];
            Globals.platformName = fields[3];
            Globals.startTime = Long.parseLong(fields[4]);
            Globals.loaded = fields[5].equals("N");
        } catch (Exception e) {
            new StringBuffer().append("load info err ").append(e).toString();
        }
        long lastTime;
        if (Globals.lastUpdate > Globals.startTime) {
            lastTime = Globals.lastUpdate;
        } else {
            lastTime = Globals.startTime;
        }
        Object before = null;
        long stamp = 0L;
        Object after = null;
        // ask for an update after 30 days
        if (GameWorld.now() - lastTime > 2592000000L) {
            Globals.needUpdate = true;
        }
        try {
            stream.close();
        } catch (Exception e) {
        }
        Lang.loadLanguage();
        loadAutosave();
        Globals.prepare();
        Globals.firstRun = false;
        aboutText = new StringBuffer().append("Pipyakas\n").append(Globals.fontSet.accentColor).append("version ").append(Globals.playerName)
                .append("\n\n").append(Globals.fontSet.resetColor)
                .append("feedback@studio.example\nstudio.example\n\n(c) 2009\nExample Studio Ltd.").toString();
        loadImages();
        InputScreen.setup(this);
        resultCode = -1;
        loadMapList();
        returnIndex = 1;
        Storage storage = new Storage("settings", true);
        try {
            Globals.emptyString = storage.readString("rk");
            new StringBuffer().append("rk=").append(Globals.emptyString).toString();
        } catch (Exception e) {
            Globals.emptyString = "";
        }
        if (Globals.emptyString == null) {
            Globals.emptyString = "";
        }
        // the stored registration key must match the code derived from the game key
        String gameKey = Globals.sessionId;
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
        for (int i = 0; i < Globals.emptyString.length(); i++) {
            if (Globals.emptyString.charAt(i) != ' ') {
                entered = new StringBuffer().append(entered).append(Globals.emptyString.charAt(i)).toString();
            }
        }
        new StringBuffer().append("kn=").append(expected).toString();
        if (expected.equals(entered)) {
            keyInvalid = false;
        } else {
            keyInvalid = true;
        }
        try {
            storage.close();
        } catch (Exception e) {
        }
        items = new MenuItem[50];
        if (Lang.languageId == -1) {
            centerBg = true;
            buildMenu();
        } else if (Lang.languageId == -2) {
            loadLanguages();
        } else {
            int langId;
            Globals.lang = langId = Lang.languageId;
            centerBg = true;
            buildMenu();
        }
        Globals.soundEnabled = false;
    }

    private void updateCamTargets() {
        bgOffX = (camX - targetCamX) * 5;
        bgOffY = (camY - targetCamY) * 5;
    }

    public final void buildMenu() {
        try {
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
        items[0] = new MenuItem(0, this, -1, -1);
        int n = 3;
        items[1] = new MenuItem(1, this, 1, 0);
        items[2] = new MenuItem(2, this, 3, 0);
        if (Globals.mode > 0) {
            items[3] = new MenuItem(3, this, 17, 1);
            n++;
        }
        keyItemIndex = -1;
        if (keyInvalid) {
            items[n] = new MenuItem(n, this, 14, 0);
            keyItemIndex = n;
            n++;
        }
        int settingsIndex = n;
        items[n] = new MenuItem(n, this, 9, 0);
        n++;
        int infoIndex = n;
        items[n] = new MenuItem(n, this, 38, 0);
        n++;
        items[n] = new MenuItem(n, this, 10, settingsIndex);
        n++;
        items[n] = new MenuItem(n, this, 24, settingsIndex);
        n++;
        items[n] = new MenuItem(n, this, 11, settingsIndex);
        n++;
        items[n] = new MenuItem(n, this, 18, settingsIndex);
        n++;
        int hostIndex = n;
        items[n] = new MenuItem(n, this, 26, 2);
        n++;
        items[n] = new MenuItem(n, this, 5, 2);
        n++;
        items[n] = new MenuItem(n, this, 33, 2);
        n++;
        items[n] = new MenuItem(n, this, 35, infoIndex);
        n++;
        items[n] = new MenuItem(n, this, 13, infoIndex);
        n++;
        items[n] = new MenuItem(n, this, 29, hostIndex);
        n++;
        items[n] = new MenuItem(n, this, 28, hostIndex);
        n++;
        int hostOptionsIndex = n;
        items[n] = new MenuItem(n, this, 56, hostIndex);
        n++;
        shopIndex = n;
        items[n] = new MenuItem(n, this, 15, infoIndex);
        n++;
        items[n] = new MenuItem(n, this, 16, 0);
        n++;
        if (Features.midiOk) {
            items[n] = new MenuItem(n, this, 60, settingsIndex);
            n++;
        }
        items[n] = new MenuItem(n, this, 47, settingsIndex);
        n++;
        items[n] = new MenuItem(n, this, 43, settingsIndex);
        n++;
        items[n] = new MenuItem(n, this, 37, settingsIndex);
        n++;
        if (Globals.loaded && !Globals.platformName.equals("")) {
            items[n] = new MenuItem(n, this, 55, infoIndex);
            n++;
        }
        items[n] = new MenuItem(n, this, 4, hostIndex);
        items[n + 1] = new MenuItem(n + 1, this, 58, 2);
        items[n + 2] = new MenuItem(n + 2, this, 27, hostOptionsIndex);
        items[n + 3] = new MenuItem(n + 3, this, 57, hostOptionsIndex);
        items[n + 4] = new MenuItem(n + 4, this, 59, hostOptionsIndex);
        items[n + 5] = new MenuItem(n + 5, this, 30, hostOptionsIndex);
        n += 6;
        lastIndex = n - 1;
        new StringBuffer().append("").append(lastIndex).toString();
        selected = -1;
        contentW = 0;
        contentH = 0;
        for (int index = 0; index <= lastIndex; index++) {
            layoutItem(index, true);
        }
        new StringBuffer().append("ret to ").append(returnIndex).toString();
        if (returnIndex > 0) {
            select(returnIndex);
        }
        updateCamTargets();
    }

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

    public final void render(Graphics graphics) {
        if (Globals.soundEnabled) {
            Globals.repaintFlag = true;
            AppCanvas.render(graphics);
            return;
        }
        if (screenMode == 34) {
            Globals.menuSystem.draw(graphics);
            int rowY = camY;
            for (int row = 1; row <= contentH; row++) {
                int colX = camX;
                for (int col = 1; col <= contentW; col++) {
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
                if (items[selected].value <= 0 && items[selected].value != -1) {
                    weaponIcons.frame = 3;
                } else {
                    weaponIcons.frame = 2;
                }
                weaponIcons.setPos(scrollX + camX - targetCamX, scrollY + camY - targetCamY);
                weaponIcons.draw(graphics);
            }
            for (int index = 1; index <= lastIndex; index++) {
                if (index >= page * 9 + 1 && index <= page * 9 + 9 && items[index].isReachable()) {
                    items[index].draw(graphics, camX - targetCamX, camY - targetCamY);
                }
            }
            int dotX = camX + (contentW * frameW - pageDots.width * pageCount - pageCount + 1) / 2;
            int dotY;
            if ((dotY = camY + contentH * frameH - pageDots.height - 10) + pageDots.height + 1 > Globals.screenH) {
                dotY = Globals.screenH - pageDots.height - 1;
            }
            for (int dot = 0; dot < pageCount; dot++) {
                pageDots.frame = dot == page ? 0 : 1;
                pageDots.setPos(dotX, dotY);
                pageDots.draw(graphics);
                dotX += pageDots.width + 1;
            }
            return;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, Globals.screenW, Globals.screenH);
        if (centerBg) {
            graphics.drawImage(backImage, (Globals.screenW - backImage.getWidth()) / 2, (Globals.screenH - backImage.getHeight()) / 2, 0);
        } else {
            graphics.drawImage(backImage, bgOffX / 10 + (Globals.screenW - backImage.getWidth()) / 2, bgOffY / 10 + (Globals.screenH - backImage.getHeight()) / 2, 0);
        }
        if (screenMode != 33 && screenMode != 53 && (screenMode != 55 || dialog != null)) {
            if (screenMode == 15) {
                textHeight = Globals.fontSet.drawWrapped(graphics, aboutText, Globals.screenW / 2, textScroll, Globals.screenW - 4, 2);
                if (textHeight < 0) {
                    textScroll = Globals.screenH - 1;
                }
                return;
            }
            if (selected != -1) {
                if (Globals.repaintFlag) {
                    Globals.repaintFlag = false;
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
            if (screenMode != 5 && screenMode != 8 || screen == null) {
                if (screenMode == 4 && this.channel != null) {
                    ServerLink channelRef;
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
                            int iconX = Globals.screenW - statusBtn1.width - 12;
                            statusBtn1.frame = counterValue;
                            statusBtn1.setPos(iconX, 12);
                            statusBtn1.draw(graphics);
                            if (counterValue != 7) {
                                statusBtn2.frame = frameTick;
                                statusBtn2.setPos(iconX + iconOffsets[counterValue][0], 12 + iconOffsets[counterValue][1]);
                                statusBtn2.draw(graphics);
                            }
                        }
                        if (Globals.keyCodeHelp && this.channel.counter == 1) {
                            if (Lang.rightToLeft) {
                                graphics.setColor(255, 255, 255);
                                BitmapFont.drawPlain(graphics,
                                        new StringBuffer().append(Lang.getExtraString(15)).append("\n").append(Lang.getExtraString(16)).append(" ")
                                        .append(this.channel.count()).toString(), 6, 22 + stateIcons.height, Globals.screenW - 12, 0);
                            } else {
                                Globals.fontSet.drawWrapped(graphics,
                                        new StringBuffer().append(Lang.getExtraString(15)).append("\n").append(Lang.getExtraString(16)).append(" ")
                                        .append(this.channel.count()).toString(), 6, 22 + stateIcons.height, Globals.screenW - 12, 0);
                            }
                        }
                    }
                } else if (screenMode == 13 && resultCode == -1) {
                    iconKind = 4;
                } else if (screenMode == 14 && resultCode == -1 && httpRequest != null) {
                    iconKind = 4;
                } else if (screenMode != 52 && (screenMode != 55 || dialog == null) || resultCode != -1) {
                    if (screenMode == 32) {
                        drawDialogText(graphics, 0, Lang.getExtraString(24));
                    } else if (screenMode == 63) {
                        drawDialogText(graphics, 4, Lang.getExtraString(20));
                    } else if (screenMode == 46) {
                        drawDialogText(graphics, 3, Lang.getExtraString(22));
                    } else if (screenMode == 45) {
                        if (shopType == 2) {
                            drawDialogText(graphics, 1, Lang.getExtraString(23));
                        } else {
                            drawDialogText(graphics, 3, Lang.getExtraString(21));
                        }
                    } else if (screenMode == 42 && subMode == 7) {
                        iconKind = 10;
                    }
                } else {
                    iconKind = 6;
                }
            } else if (!screen.visible) {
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
                animTick++;
                if (animTick > 11) {
                    animTick = 0;
                }
                if (iconKind == 2) {
                    loadingWaitSprite.frame = animTick;
                    loadingWaitSprite.setPos(Globals.screenW - loadingWaitSprite.width - 12, 12);
                    loadingWaitSprite.draw(graphics);
                } else {
                    stateIcons.frame = animTick;
                    stateIcons.setPos(Globals.screenW - stateIcons.width - 12, 12);
                    stateIcons.draw(graphics);
                }
                if (iconKind != 10) {
                    statusSprite.frame = iconKind;
                    statusSprite.setPos(Globals.screenW - stateIcons.width - 12 + (stateIcons.width - statusSprite.width) / 2,
                            12 + (stateIcons.height - statusSprite.height) / 2);
                    statusSprite.draw(graphics);
                }
                if (Globals.keyCodeHelp && screenMode == 5 && screen != null && !screen.visible && screen.alpha == 1 && screen.getState() == 0) {
                    if (Lang.rightToLeft) {
                        graphics.setColor(255, 255, 255);
                        BitmapFont.drawPlain(graphics, Lang.getExtraString(17), Globals.screenW / 2, 22 + stateIcons.height, Globals.screenW - 12, 2);
                    } else {
                        Globals.fontSet.drawWrapped(graphics, Lang.getExtraString(17), Globals.screenW / 2, 22 + stateIcons.height, Globals.screenW - 12, 2);
                    }
                }
            }
            if (resultCode != -1) {
                int resultIcon;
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
                loadingErrorSprite.frame = animTick;
                loadingErrorSprite.setPos(Globals.screenW - loadingErrorSprite.width - 12, 12);
                loadingErrorSprite.draw(graphics);
                statusSprite.frame = resultIcon;
                statusSprite.setPos(Globals.screenW - stateIcons.width - 12 + (stateIcons.width - statusSprite.width) / 2,
                        12 + (stateIcons.height - statusSprite.height) / 2);
                statusSprite.draw(graphics);
            }
            if (hasScrollableContent()) {
                smallArrows.frame = 0;
                smallArrows.setPos(Globals.screenW - 6, 1);
                smallArrows.draw(graphics);
                smallArrows.frame = 1;
                smallArrows.setPos(Globals.screenW - 6, Globals.screenH - 6);
                smallArrows.draw(graphics);
            }
            if (selected > 0) {
                if (screenMode == 42 && subMode == 0) {
                    String statText = new StringBuffer().append(BattleUnit.toDisplayTag(0)).append(getFirstCount()).toString();
                    drawBackground(graphics, Globals.fontSet.lineHeight() + 4);
                    Globals.fontSet.drawWrapped(graphics, statText, 4, Globals.screenH - Globals.fontSet.lineHeight() - 2, -1, 0);
                    if (lastReward > 0) {
                        String rewardText = new StringBuffer().append(BattleUnit.toDisplayTag(0)).append(Globals.fontSet.accentColor).append("+").append(lastReward)
                                .toString();
                        Globals.fontSet.drawWrapped(graphics, rewardText, 4, Globals.screenH - Globals.fontSet.lineHeight() - 2 - rewardTimer, -1, 0);
                    }
                    String priceText = "";
                    if (items[selected].isSelectable()) {
                        if (items[selected].type == 42) {
                            if (selected < 14 + firstSlotItem - 1) {
                                int idx = selected - firstSlotItem + 1;
                                if (Globals.screenW > 132) {
                                    priceText = new StringBuffer().append(BattleUnit.costs[idx]).append(BattleUnit.toDisplayTag(idx)).append(" = ")
                                            .append(BattleUnit.prices[idx]).append(BattleUnit.toDisplayTag(0)).toString();
                                } else {
                                    priceText = new StringBuffer().append(BattleUnit.prices[idx]).append(BattleUnit.toDisplayTag(0)).toString();
                                }
                            } else {
                                int idx = selected - firstSlotItem - 14 + 1;
                                if (Globals.screenW > 132) {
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
                        Globals.fontSet.drawWrapped(graphics, priceText, Globals.screenW - 4, Globals.screenH - Globals.fontSet.lineHeight() - 2, -1, 1);
                    }
                    return;
                }
                String hint;
                if (Globals.keyCodeHelp && !(hint = items[selected].getDescription()).equals("") && !hint.equals("_")) {
                    int hintHeight;
                    if (Lang.rightToLeft) {
                        hintHeight = Globals.smallFont.getHeight();
                        drawBackground(graphics, hintHeight + 4);
                        graphics.setColor(255, 255, 255);
                        graphics.drawString(hint, Globals.screenW / 2, Globals.screenH - hintHeight - 2, 17);
                    } else {
                        hintHeight = Globals.fontSet.lineHeight();
                        drawBackground(graphics, hintHeight + 4);
                        Globals.fontSet.drawWrapped(graphics, hint, Globals.screenW / 2, Globals.screenH - hintHeight - 2, -1, 2);
                    }
                    if (Globals.screenW > 132) {
                        Globals.fontSet.drawWrapped(graphics, "^33~", 0, Globals.screenH - hintHeight - 2, -1, 0);
                    }
                }
            }
            return;
        }
        InputScreen.menuOwner.draw(graphics, camX, camY);
        InputScreen.render(graphics);
    }

    public final void update() {
        if (Globals.soundEnabled) {
            return;
        }
        if (screenMode != 33 && screenMode != 53 && (screenMode != 55 || dialog != null)) {
            if (screenMode == 15) {
                if (scrollMode) {
                    int newY;
                    if (textHeight < Globals.screenH) {
                        newY = (Globals.screenH - textHeight) / 2;
                    } else {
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
                        if (textScroll + textHeight < Globals.screenH - Globals.fontSet.lineHeight()) {
                            newY = Globals.screenH - Globals.fontSet.lineHeight() - textHeight;
                        } else if (textScroll > Globals.fontSet.lineHeight()) {
                            newY = Globals.fontSet.lineHeight();
                        } else {
                            newY = textScroll;
                            scrollClamped = true;
                        }
                    }
                    if (!scrollClamped) {
                        textScroll = (newY + textScroll) / 2;
                        return;
                    }
                    textScroll = newY;
                } else {
                    textScroll--;
                }
                return;
            }
        } else {
            InputScreen.menuOwner.tick();
            InputScreen.animate();
        }
        int oldCamX = camX;
        int oldCamY = camY;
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
        bgOffX += (camX - oldCamX) * 5;
        bgOffY += (camY - oldCamY) * 5;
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
            targetCamY += scrollSpeed;
            if (targetCamY > 0) {
                targetCamY = 0;
            }
            if (targetCamY < Globals.screenH - bottomLimit()) {
                targetCamY = Globals.screenH - bottomLimit();
            }
            camY = targetCamY;
            if (scrollSpeed < 0) {
                if (selected != 3 && items[3].getY() + camY - items[3].getCellHeight() / 2 < Globals.screenH) {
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
                    if (response == null) {
                        onResult(7);
                    } else {
                        Object before = null;
                        long stamp = 0L;
                        Object after = null;
                        Globals.lastUpdate = GameWorld.now();
                        if (response.equals("no")) {
                            Globals.needUpdate = false;
                            startSaveThread();
                            screenMode = 0;
                            onResult(8);
                        } else {
                            Globals.needUpdate = true;
                            startSaveThread();
                            openUrl(response, true);
                        }
                    }
                }
            } else if (screenMode == 14) {
                if (httpRequest != null && httpRequest.done) {
                    if (httpRequest.response == null) {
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
                if (dialog.result == 2) {
                    if (!registered) {
                        subMode = 3;
                    } else {
                        subMode = 7;
                    }
                    rebuildMenu();
                } else if (dialog.result == 1) {
                    if (registered) {
                        screenMode = 42;
                    } else {
                        screenMode = 0;
                    }
                    dialog = null;
                    onResult(12);
                }
            } else if (screenMode == 55 && dialog != null) {
                if (dialog.result != 0) {
                    screenMode = 0;
                    select(selected);
                    if (dialog.result == 1) {
                        onResult(12);
                    }
                    dialog = null;
                }
            } else if (screenMode == 34 && selected != -1) {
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
        if (screenMode == 42 && lastReward > 0) {
            rewardTimer++;
            if (rewardTimer > 40) {
                lastReward = 0;
            }
        }
    }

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
            if (centerBg) {
                select(selected);
            }
            if (screenMode == 34) {
                Globals.channel.play(Globals.sfxMove, 1);
                moveSelection(Globals.dirX[action], Globals.dirY[action]);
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

    private void moveSelection(int dx, int dy) {
        Object before = null;
        if (GameWorld.isLocked()) {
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

    private void navigate(int dx, int dy, boolean wrap, int from) {
        while (true) {
            centerBg = false;
            int next;
            if (items[from].frameCounter % 2 == dy) {
                next = from;
                do {
                    next += dx;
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
                        clearRepeat();
                        next = items[from].parentIndex;
                        break;
                    }
                } while (items[next].parentIndex != items[from].parentIndex);
            } else {
                if (!wrap) {
                    return;
                }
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
            if (!items[next].isSmall() && items[next].type != 54 && items[next].isReachable()) {
                Globals.channel.play(Globals.sfxMove, 1);
                select(next);
                return;
            }
            from = next;
        }
    }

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

    public final void select(int index) {
        if (index == -1) {
            this.selected = index;
            return;
        }
        if (screenMode == 34) {
            this.selected = index;
            return;
        }
        int shift = 0;
        if (this.selected > 0 && this.selected != index) {
            for (int child = 1; child <= lastIndex; child++) {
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
                items[child].animFrame = 0;
            }
            shift = items[this.selected].parentIndex == index ? 1 : 0;
        }
        this.selected = index;
        targetCamX = Globals.screenW / 2 - items[this.selected].targetX;
        targetCamY = Globals.screenH / 2 - items[this.selected].targetY;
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
        if (screenMode == 0 || screenMode == 42) {
            if (subMode == 2 && contentW > Globals.screenW || subMode != 2) {
                if (contentW + targetCamX < Globals.screenW - marginX) {
                    targetCamX = Globals.screenW - marginX - contentW;
                }
                if (items[1].targetX + targetCamX - items[1].getCellWidth() / 2 > marginX) {
                    targetCamX = marginX - items[1].targetX + items[1].getCellWidth() / 2;
                }
            }
            if (contentH + targetCamY < Globals.screenH - marginY) {
                targetCamY = Globals.screenH - marginY - contentH;
            }
            if (items[1].targetY + targetCamY - items[1].getCellHeight() / 2 > marginY) {
                targetCamY = marginY - items[1].targetY + items[1].getCellHeight() / 2;
            }
        }
        if (items[this.selected].type == 36) {
            targetCamX -= 30;
            if (items[this.selected].getX() + targetCamX - items[this.selected].getCellWidth() / 2 < 10) {
                targetCamX = items[this.selected].getCellWidth() / 2 - items[this.selected].getX() + 10;
            }
        } else {
            String label;
            if (!(label = items[this.selected].getText()).equals("") && items[this.selected].frameCounter % 2 == 1) {
                targetCamX -= Globals.fontSet.measureWidth(label) / 2 + 2;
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

    private int findPrevSibling(int index) {
        for (int other = index - 1; other > 0; other--) {
            if (items[index].parentIndex == items[other].parentIndex) {
                return other;
            }
        }
        return items[index].parentIndex;
    }

    private int findNextSibling(int index) {
        for (int other = index + 1; other <= lastIndex; other++) {
            if (items[index].parentIndex == items[other].parentIndex) {
                return other;
            }
        }
        return -1;
    }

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

    public final void onRelease() {
        scrollDown = false;
        scrollUp = false;
        scrollSpeed = 0;
        if (selected != -1) {
            activateItem(items[selected]);
        }
    }

    private void exitGame() {
        Object before = null;
        if (GameWorld.isLocked()) {
            return;
        }
        Globals.soundEnabled = true;
        stopLoop();
        saveSettings();
        midlet.inst.exit();
    }

    public final void enterMode(int mode, boolean keepState, boolean fromMenu) {
        if (Globals.subMode >= 3) {
            Storage storage = new Storage("settings", true);
            try {
                Globals.emptyString = storage.readString("rk");
                new StringBuffer().append("rk=").append(Globals.emptyString).toString();
            } catch (Exception e) {
                Globals.emptyString = "";
            }
            if (Globals.emptyString == null) {
                Globals.emptyString = "";
            }
            String gameKey = Globals.sessionId;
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
            for (int i = 0; i < Globals.emptyString.length(); i++) {
                if (Globals.emptyString.charAt(i) != ' ') {
                    entered = new StringBuffer().append(entered).append(Globals.emptyString.charAt(i)).toString();
                }
            }
            try {
                storage.close();
            } catch (Exception e) {
            }
            new StringBuffer().append("kn=").append(expected).toString();
            // levels from 3 on need a valid registration key
            if (!expected.equals(entered)) {
                showErrorScreen();
                return;
            }
        }
        Globals.soundEnabled = true;
        Globals.view.repaint();
        pendingMode = mode;
        resultPending = false;
        new LevelStartThread(this).start();
    }

    private void activateItem(MenuItem item) {
        if (!item.isSelectable()) {
            Globals.channel.play(Globals.sfxDenied, 1);
            return;
        }
        awaitingSelect = false;
        resultCode = -1;
        if (item.type == 10) {
            if (item.value == 0) {
                Globals.musicOn = true;
                if (Globals.musicVolume == 0) {
                    item.adjust(1, true);
                } else {
                    item.adjust(Globals.musicVolume / 10, true);
                }
                onShown();
                return;
            }
            item.value = 0;
            Globals.musicOn = false;
            item.atMin = true;
            Globals.channel.stopMusic();
            return;
        }
        if (item.type == 24) {
            if (item.value == 0) {
                Globals.sfxOn = true;
                if (Globals.sfxVolume == 0) {
                    item.adjust(1, true);
                } else {
                    item.adjust(Globals.sfxVolume / 10, true);
                }
            } else {
                item.value = 0;
                Globals.sfxOn = false;
                item.atMin = true;
                if (Globals.channel != null) {
                    Globals.channel.onResume();
                }
            }
            if (Globals.channel != null && Globals.getMusicVolume() > 0) {
                Globals.channel.play(Globals.sfxOk, 1);
            }
            return;
        }
        if (item.type != 17 && item.hasHint()) {
            Globals.channel.play(Globals.sfxOk, 1);
            item.adjust(1, true);
            return;
        }
        Globals.channel.play(Globals.sfxOk, 1);
        if (centerBg) {
            centerBg = false;
        }
        switch (item.type) {
            case 0:
                if (screenMode == 32) {
                    returnIndex = 1;
                    launch(-1);
                    return;
                }
                if (screenMode == 45) {
                    if (Globals.subMode >= 3) {
                        Storage storage = new Storage("settings", true);
                        try {
                            Globals.emptyString = storage.readString("rk");
                            new StringBuffer().append("rk=").append(Globals.emptyString).toString();
                            storage.close();
                        } catch (Exception e) {
                            Globals.emptyString = "";
                        }
                        if (Globals.emptyString == null) {
                            Globals.emptyString = "";
                        }
                        String gameKey = Globals.sessionId;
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
                        for (int i = 0; i < Globals.emptyString.length(); i++) {
                            if (Globals.emptyString.charAt(i) != ' ') {
                                entered = new StringBuffer().append(entered).append(Globals.emptyString.charAt(i)).toString();
                            }
                        }
                        new StringBuffer().append("kn=").append(expected).toString();
                        try {
                            storage.close();
                        } catch (Exception e) {
                        }
                        if (expected.equals(entered)) {
                            launch(Globals.subMode);
                            break;
                        }
                        launch(-3);
                        return;
                    }
                    launch(Globals.subMode);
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
                    byte savedMode = Globals.subMode;
                    loadAutosave();
                    Globals.subMode = savedMode;
                    Globals.paused = savedMode == 0;
                    enterMode(Globals.subMode, false, false);
                    return;
                }
            case 2:
                screenMode = 0;
                showLeftPanel = false;
                showRightPanel = false;
                select(returnIndex);
                return;
            case 4:
            case 26:
                screenMode = 4;
                addLeftPanel(22);
                addRightPanel(23);
                returnIndex = selected;
                resetWorld();
                Globals.menuSystem = new GameWorld();
                GameWorld.mapFileName = new StringBuffer().append(mapNames[Globals.mapId]).append(".map").toString();
                GameWorld.isServer = true;
                GameWorld.connType = 1;
                startSaveThread();
                channel = new BluetoothServer(Globals.menuSystem, this);
                Globals.menuSystem.channelRef = channel;
                return;
            case 5:
                screenMode = 5;
                addLeftPanel(19);
                returnIndex = selected;
                resetWorld();
                Globals.menuSystem = new GameWorld();
                GameWorld.isServer = false;
                GameWorld.connType = 1;
                startSaveThread();
                screen = new BluetoothScanner(Globals.menuSystem, this);
                Globals.menuSystem.screenRef = screen;
                return;
            case 13:
                screenMode = 13;
                httpRequest = new HttpRequest(new StringBuffer().append("http://203.0.113.10/game/game.php?p=4&dn=").append(Globals.deviceInfo)
                        .append("&vr=").append(Globals.playerName).append("&build=1").toString(), 120000L);
                return;
            case 14:
                startConnect(false);
                return;
            case 15:
                textScroll = Globals.screenH - 1;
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
                resetWorld();
                screen.onPause();
                return;
            case 21:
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
                channel.open();
                return;
            case 31:
                commitProgress();
                return;
            case 32:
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
                if (item.type == 53) {
                    item.label = "";
                }
                screenMode = item.type;
                targetCamX = Globals.screenW / 2 - items[selected].targetX;
                targetCamY = items[selected].getCellHeight() / 2 - items[selected].targetY;
                if (Globals.screenH <= 132) {
                    targetCamY -= 20;
                }
                InputScreen.open(item, item.type == 55);
                return;
            case 35:
                openUrl("http://studio.example", false);
                return;
            case 39:
                startConnect(true);
                break;
            case 49:
                {
                    Lang.applyLanguage(item.id - 2);
                    int langId;
                    Globals.lang = langId = Lang.languageId;
                    centerBg = true;
                    buildMenu();
                    return;
                }
            case 50:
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

    private void commitProgress() {
        Globals.pauseMode = 0;
        if (screenMode != 34 || GameWorld.connType == 0) {
            if (screenMode == 42) {
                if (!GameWorld.hasPendingSave()) {
                    syncStats(playerStats);
                    playerStats.playTime += playerStats.currentTime() - playerStats.playTimeMark;
                    playerStats.playTimeMark = playerStats.currentTime();
                    if (!GameWorld.isServer) {
                        GameWorld.bus.sendTo(playerStats.peerId, playerStats);
                        return;
                    }
                    return;
                }
                int coins = Globals.levelScores[0] + coinsEarned;
                Globals.levelScores[0] = coins;
                Storage storage = new Storage("autosave", true);
                try {
                    storage.write("wcount0", coins);
                    storage.commit();
                    storage.close();
                    new StringBuffer().append("Coins saved ").append(coins).toString();
                } catch (Exception e) {
                    new StringBuffer().append("rms read err coins ").append(e).toString();
                }
                playerStats.playTime += playerStats.currentTime() - playerStats.playTimeMark;
                playerStats.playTimeMark = playerStats.currentTime();
            } else if (inGame && screenMode != 34) {
                Globals.channel.continueMusic();
            }
            Globals.menuSystem.startMap(false, false);
        }
    }

    private void resetWorld() {
        selected = -1;
        lastIndex = 0;
        items[0] = new MenuItem(0, this, -1, -1);
        updateCamTargets();
    }

    private void addLeftPanel(int type) {
        leftPanel = new MenuItem(-2, this, type, -1);
        leftPanel.targetX = 2 + leftPanel.getCellWidth() / 2;
        leftPanel.targetY = Globals.screenH - leftPanel.getCellHeight() / 2 - 2;
        leftPanel.setX(leftPanel.getCellWidth() / 2);
        leftPanel.setY(Globals.screenH + leftPanel.getCellHeight() / 2);
        showLeftPanel = true;
    }

    private void addRightPanel(int type) {
        rightPanel = new MenuItem(-2, this, type, -1);
        rightPanel.targetX = Globals.screenW - 2 - rightPanel.getCellWidth() / 2;
        rightPanel.targetY = Globals.screenH - 2 - rightPanel.getCellHeight() / 2;
        rightPanel.setX(Globals.screenW + rightPanel.getCellWidth() / 2);
        rightPanel.setY(Globals.screenH + rightPanel.getCellHeight() / 2);
        showRightPanel = true;
    }

    public final void startMusic(boolean play) {
        if (play) {
            Globals.channel.play("/midi/music_menu.mid", 1);
        }
        threadRunning = true;
        loopThread = new Thread(this);
        loopThread.start();
    }

    public final void run() {
        long lastUpdate = 0L;
        long lastSave = 0L;
        while (threadRunning) {
            Object before = null;
            long stamp = 0L;
            Object after = null;
            if (GameWorld.now() - lastUpdate >= 40L) {
                update();
                AppCanvas.canvas.repaint();
                Object beforeFrame = null;
                long frameStamp = 0L;
                Object afterFrame = null;
                lastUpdate = GameWorld.now();
            }
            Object beforeCheck = null;
            long checkStamp = 0L;
            Object afterCheck = null;
            if (GameWorld.now() - lastSave >= 8000L) {
                Object beforeSave = null;
                long saveStamp = 0L;
                Object afterSave = null;
                lastSave = GameWorld.now();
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

    public final void onKeyPressed(int keyCode) {
        Object before = null;
        if (GameWorld.isBusy()) {
            return;
        }
        clearRepeat();
        if (Globals.soundEnabled) {
            return;
        }
        if (screenMode != 33 && screenMode != 53 && (screenMode != 55 || dialog != null)) {
            if (keyCode == 35 && screenMode != 34) {
                try {
                    logText = logText.substring(20, logText.length());
                    return;
                } catch (Exception e) {
                    return;
                }
            }
            if (screenMode != 13 && screenMode != 14) {
                if (screenMode != 52 && screenMode != 55) {
                    if (screenMode == 34) {
                        Globals.channel.play(Globals.sfxMove, 1);
                        if (keyCode >= 49 && keyCode <= 57) {
                            int idx;
                            if ((idx = keyCode - 49 + 1 + page * 9) <= lastIndex && items[idx].isReachable()) {
                                select(idx);
                            }
                            return;
                        }
                        if (keyCode == 35) {
                            page++;
                            if (page >= pageCount) {
                                page = 0;
                            }
                            select(page * 9 + 1);
                            return;
                        }
                    }
                    if (keyCode == Globals.keyAction && screenMode == 42 && subMode == 0) {
                        commitProgress();
                        return;
                    }
                    int gameAction;
                    if ((gameAction = AppCanvas.canvas.getGameAction(keyCode)) != 8 && keyCode != Globals.keyFire) {
                        if (keyCode != Globals.keySoftLeft && keyCode != Globals.keySoftLeft2) {
                            if (keyCode != Globals.keySoftRight && keyCode != Globals.keySoftRight2) {
                                if (keyCode != Globals.keyPrev && keyCode != Globals.keyNext) {
                                    byte dir = keyToDir(gameAction, keyCode);
                                    if (screenMode != 15 && !hasScrollableContent()) {
                                        if (!awaitingSelect) {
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
                            Globals.channel.play(Globals.sfxOk, 1);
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
            if ((keyCode == Globals.keySoftLeft || keyCode == Globals.keySoftLeft2) && showLeftPanel) {
                activateItem(leftPanel);
            }
            return;
        }
        InputScreen.handleKey(keyCode);
    }

    public final void onKeyReleased(int keyCode) {
        clearRepeat();
        int gameAction;
        byte dir;
        if ((dir = keyToDir(gameAction = AppCanvas.canvas.getGameAction(keyCode), keyCode)) == 0) {
            scrollUp = false;
            return;
        }
        if (dir == 2) {
            scrollDown = false;
        }
    }

    private void toggleScrollMode() {
        Object before = null;
        if (GameWorld.isLocked()) {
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

    public final void addLevel(String s) {
        if (screenMode != 5) {
            return;
        }
        lastIndex++;
        items[lastIndex] = new MenuItem(lastIndex, this, 21, 0, s);
        layoutItem(lastIndex, true);
        positionItem(lastIndex);
        contentW = items[lastIndex].targetX + items[lastIndex].getCellWidth() / 2;
        contentH = items[lastIndex].targetY + items[lastIndex].getCellHeight() / 2;
        if (selected == -1) {
            select(lastIndex);
        }
    }

    public final void onItemsChanged() {
        if (screenMode != 5) {
            return;
        }
        addRightPanel(20);
    }

    public final void startLevel(int mode, boolean reload) {
        Globals.score = 0;
        Globals.soundEnabled = true;
        pendingItem = -1;
        logMessage("START!");
        if (reload) {
            loadAutosave();
        }
        pendingDiff = (byte) mode;
        Globals.pauseMode = 0;
        Globals.view.repaint();
        new SessionThread(this).start();
    }

    public final void onResult(int result) {
        resultCode = result;
        awaitingSelect = false;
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
            return;
        }
        items[item].value = 1;
        startLocalFlow(false, false);
    }

    private void launch(int mode) {
        Globals.soundEnabled = true;
        this.launchMode = mode;
        Globals.view.repaint();
        if (GameWorld.connType == 0) {
            new OfflineStartThread(this).start();
            return;
        }
        if (Globals.menuSystem.hasSession()) {
            new ServerStartThread(this).start();
            return;
        }
        startLocalFlow(true, this.launchMode == -3);
    }

    public final void restartMusic(boolean force) {
        startMusic(true);
    }

    private void startLocalFlow(boolean keepProgress, boolean clearSession) {
        this.keepProgress = keepProgress;
        this.clearSession = clearSession;
        pendingItem = -1;
        screen.visible = true;
        verifyKey();
        buildMenu();
        new LocalStartThread(this).start();
    }

    public final void startNetFlow(boolean keepProgress, boolean clearSession) {
        this.keepProgress = keepProgress;
        this.clearSession = clearSession;
        channel.done = true;
        verifyKey();
        buildMenu();
        new NetStartThread(this).start();
    }

    public final void loadMapList() {
        for (int index = 1; index <= lastIndex; index++) {
            if (items[index].type == 28) {
                items[index].value = 0;
            }
        }
        mapNames = readMapList(Globals.mpMode);
    }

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

    public final void startTutorial() {
        inGame = true;
        Globals.pauseMode = 1;
        Globals.menuSystem.resetAll();
        Globals.channel.pauseMusic();
        Globals.soundEnabled = true;
        loadBackground(0);
        screenMode = 0;
        showLeftPanel = false;
        showRightPanel = false;
        awaitingSelect = false;
        resultCode = -1;
        returnIndex = 1;
        items[0] = new MenuItem(0, this, -1, -1);
        items[1] = new MenuItem(1, this, 31, 0);
        items[2] = new MenuItem(2, this, 9, 0);
        items[3] = new MenuItem(3, this, 32, 0);
        items[4] = new MenuItem(4, this, 10, 2);
        items[5] = new MenuItem(5, this, 24, 2);
        items[6] = new MenuItem(6, this, 11, 2);
        items[7] = new MenuItem(7, this, 60, 2);
        items[8] = new MenuItem(8, this, 37, 2);
        lastIndex = 7;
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
        Globals.soundEnabled = false;
    }

    public final void onDialogDone(boolean accepted) {
        InputScreen.menuOwner = null;
        if (screenMode == 33) {
            if (accepted) {
                Globals.nickname = items[selected].label;
            } else {
                items[selected].label = Globals.nickname;
            }
        } else if (screenMode == 53) {
            String label = items[selected].label;
            items[selected].label = Lang.getExtraString(30);
            if (accepted) {
                screenMode = 0;
                String gameKey = Globals.sessionId;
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
                if (expected.equals(entered)) {
                    Globals.emptyString = label;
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
            showLeftPanel = true;
        } else if (screenMode == 55) {
            String number = items[selected].label;
            items[selected].label = "";
            if (accepted) {
                this.dialog = new Dialog(new StringBuffer().append("+").append(number).toString(), Globals.platformName);
                return;
            }
        }
        screenMode = 0;
        select(selected);
    }

    public final void startShopOrUpdate(PlayerData stats, boolean resume) {
        inGame = true;
        Globals.pauseMode = 1;
        if (!resume && GameWorld.connType == 0) {
            Globals.menuSystem.resetAll();
        }
        Globals.soundEnabled = true;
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
        items[0] = new MenuItem(0, this, -1, -1);
        items[0].frameCounter = 1;
        items[1] = new MenuItem(1, this, 31, 0);
        items[2] = new MenuItem(2, this, 39, 0);
        items[3] = new MenuItem(3, this, 40, 0);
        items[4] = new MenuItem(4, this, 41, 0);
        items[5] = new MenuItem(5, this, 44, 0);
        returnIndex = 2;
        firstSlotItem = 6;
        for (int slot = 1; slot < 14; slot++) {
            items[firstSlotItem + slot - 1] = new MenuItem(firstSlotItem + slot - 1, this, 42, 3);
            items[firstSlotItem + slot - 1].value = stats.weaponCounts[slot];
            items[firstSlotItem + slot - 1].maxValue = stats.weaponCounts[slot];
            if (!Globals.allUnlocked && stats.weaponCounts[slot] == 0 && !Globals.unlockedLevels[slot]) {
                items[firstSlotItem + slot - 1].disabled = true;
            }
        }
        for (int slot = 0; slot < 5; slot++) {
            items[firstSlotItem + 14 + slot - 1] = new MenuItem(firstSlotItem + 14 + slot - 1, this, 42, 4);
            items[firstSlotItem + 14 + slot - 1].value = stats.pickupLevels[slot];
            items[firstSlotItem + 14 + slot - 1].maxValue = stats.pickupLevels[slot];
            if (!Globals.allUnlocked && stats.pickupLevels[slot] == 0 && !Globals.unlockedItems[slot]) {
                items[firstSlotItem + 14 + slot - 1].disabled = true;
            }
        }
        firstStatItem = firstSlotItem + 14 + 5 - 1;
        for (int skill = 0; skill < 11; skill++) {
            items[firstStatItem + skill] = new MenuItem(firstStatItem + skill, this, 36, 5);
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
        Globals.soundEnabled = false;
    }

    public final void startSkirmish(PlayerData stats) {
        this.playerStats = stats;
        inGame = true;
        Globals.pauseMode = 1;
        if (GameWorld.connType == 0) {
            Globals.menuSystem.resetAll();
        }
        screenMode = 34;
        showLeftPanel = false;
        showRightPanel = false;
        awaitingSelect = false;
        resultCode = -1;
        returnIndex = stats.menuPosition + 1;
        if (returnIndex == 0) {
            returnIndex = 1;
        }
        lastIndex = 19;
        items[0] = new MenuItem(0, this, -1, -1);
        page = 0;
        contentW = 8;
        contentH = 8;
        targetCamX = (Globals.screenW - contentW * frameW) / 2;
        targetCamY = (Globals.screenH - contentH * frameH) / 2;
        camX = targetCamX;
        camY = targetCamY;
        int gapX = (contentW * frameW - weaponIcons.width * 3) / 2 + 1;
        int gapY = (contentH * frameH - weaponIcons.height * 3) / 2 + 1;
        // 3x3 grid per page
        for (int index = 1; index <= lastIndex; index++) {
            int slot = (index - 1) % 9;
            items[index] = new MenuItem(index, this, 34, 0);
            int col = slot % 3;
            int row = slot / 3;
            items[index].targetX = targetCamX + gapX + (weaponIcons.width - 2) * col;
            items[index].targetY = targetCamY + gapY + (weaponIcons.height - 2) * row;
            items[index].setX(items[index].targetX);
            items[index].setY(items[index].targetY);
            if (index <= 14) {
                items[index].value = stats.weaponCounts[index - 1];
            } else {
                items[index].value = stats.pickupLevels[index - 1 - 14];
            }
        }
        select(returnIndex);
        scrollX = items[selected].getX();
        scrollY = items[selected].getY();
        Globals.soundEnabled = false;
    }

    public final void startShop(int type) {
        Object before = null;
        if (GameWorld.isLocked()) {
            return;
        }
        inGame = true;
        Globals.pauseMode = 1;
        shopType = type;
        Globals.menuSystem.resetAll();
        Globals.view.repaint();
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
        Globals.soundEnabled = false;
    }

    private void useUpgrade(boolean open) {
        if (selected <= 0) {
            return;
        }
        if (items[selected].value == 0) {
            Globals.channel.play(Globals.sfxDenied, 1);
            return;
        }
        Globals.channel.play(Globals.sfxOk, 1);
        if (selected <= 14) {
            if (open) {
                playerStats.menuPosition = selected - 1;
            } else {
                playerStats.pendingSlot = selected - 1;
            }
        } else if (open) {
            byte idx = (byte) (selected - 1 - 14);
            playerStats.useSkill(idx, false);
        } else {
            playerStats.pendingSlot = selected - 1;
        }
        commitProgress();
    }

    public static void loadSettings() {
        Globals.init();
        Storage storage = new Storage("settings", true);
        try {
            Globals.firstRun = storage.readFlag("first");
            Globals.musicVolume = storage.readInt("music volume");
            Globals.sfxVolume = storage.readInt("sfx volume");
            Globals.vibra = storage.readFlag("vibra");
            Globals.gfxLevel = storage.readFlag("gfx level");
            Globals.nickname = storage.readString("nickname");
            Globals.bots = storage.readInt("bots");
            Globals.mapId = storage.readInt("map id");
            Globals.mpMode = storage.readInt("mp mode");
            Globals.started = storage.readFlag("mp train");
            Globals.currentMpMode = (byte) Globals.mpMode;
            Globals.ready = Globals.started;
            Globals.musicOn = storage.readFlag("music on");
            Globals.sfxOn = storage.readFlag("sfx on");
            Globals.blood = storage.readFlag("blood");
            Globals.country = storage.readInt("country");
            Globals.lang = storage.readInt("lang");
            Globals.needUpdate = storage.readFlag("need update");
            Globals.lastUpdate = storage.readLong("last update");
            String version = storage.readString("version");
            Globals.emptyString = storage.readString("rk");
            Globals.sessionId = storage.readString("gk");
            Globals.teamColor = storage.readByte("team color");
            Globals.botsLevel = storage.readByte("bots level");
            Globals.friendlyFire = storage.readFlag("friendly fire");
            Globals.teamBalance = storage.readByte("team balance");
            Globals.soundDetail = storage.readFlag("sound detail");
            Globals.keyCodeHelp = storage.readFlag("tips");
            Globals.weather = storage.readFlag("weather");
            if (!version.equals(Globals.playerName)) {
                Globals.needUpdate = false;
            }
            storage.close();
        } catch (Exception e) {
            Globals.init();
            startSaveThread();
        }
        if (Globals.sessionId == null) {
            Globals.sessionId = "";
        }
        if (Globals.sessionId.equals("")) {
            Globals.init();
            startSaveThread();
        }
    }

    private static void loadAutosave() {
        Globals.reset();
        Storage storage = new Storage("autosave", true);
        try {
            Globals.mode = storage.readByte("levels completed");
            Globals.subMode = storage.readByte("cur level");
            Globals.lastTick = storage.readLong("xp");
            byte weaponTypes = storage.readByte("wtypes");
            for (int i = 0; i < weaponTypes; i++) {
                Globals.levelScores[i] = storage.readInt(new StringBuffer().append("wcount").append(i).toString());
                Globals.unlockedLevels[i] = storage.readFlag(new StringBuffer().append("wknown").append(i).toString());
            }
            byte skills = storage.readByte("sks");
            for (int i = 0; i < skills; i++) {
                Globals.statCounts[i] = storage.readInt(new StringBuffer().append("sk").append(i).toString());
            }
            byte pickupTypes = storage.readByte("pitypes");
            for (int i = 0; i < pickupTypes; i++) {
                Globals.itemCounts[i] = storage.readInt(new StringBuffer().append("picount").append(i).toString());
                Globals.unlockedItems[i] = storage.readFlag(new StringBuffer().append("piknown").append(i).toString());
            }
            Globals.selectedSlot = storage.readByte("primr");
            Globals.lastSlot = storage.readByte("secnd");
            storage.close();
            return;
        } catch (Exception e) {
            new StringBuffer().append("rms read err autosave ").append(e).toString();
            Globals.reset();
            startBackup();
            return;
        }
    }

    public static void startSaveThread() {
        new RunnerThread().start();
    }

    private static void saveSettings() {
        Storage storage;
        (storage = new Storage("settings", false)).write("first", Globals.firstRun);
        storage.write("music volume", Globals.musicVolume);
        storage.write("sfx volume", Globals.sfxVolume);
        storage.write("vibra", Globals.vibra);
        storage.write("gfx level", Globals.gfxLevel);
        storage.write("nickname", Globals.nickname);
        storage.write("bots", Globals.bots);
        storage.write("map id", Globals.mapId);
        storage.write("mp mode", Globals.mpMode);
        storage.write("music on", Globals.musicOn);
        storage.write("sfx on", Globals.sfxOn);
        storage.write("blood", Globals.blood);
        storage.write("country", Globals.country);
        storage.write("lang", Globals.lang);
        storage.write("need update", Globals.needUpdate);
        storage.write("last update", Globals.lastUpdate);
        storage.write("version", Globals.playerName);
        storage.write("rk", Globals.emptyString);
        storage.write("gk", Globals.sessionId);
        storage.write("team color", Globals.teamColor);
        storage.write("bots level", Globals.botsLevel);
        storage.write("friendly fire", Globals.friendlyFire);
        storage.write("team balance", Globals.teamBalance);
        storage.write("sound detail", Globals.soundDetail);
        storage.write("tips", Globals.keyCodeHelp);
        storage.write("weather", Globals.weather);
        storage.write("mp train", Globals.started);
        storage.commit();
        storage.close();
    }

    public static void syncStats(PlayerData stats) {
        if (Globals.pauseMode != 0) {
            return;
        }
        for (int i = 0; i < 14; i++) {
            Globals.levelScores[i] = stats.weaponCounts[i];
        }
        for (int i = 0; i < 11; i++) {
            Globals.statCounts[i] = stats.skillLevels[i];
        }
        for (int i = 0; i < 5; i++) {
            Globals.itemCounts[i] = stats.pickupLevels[i];
        }
        Globals.selectedSlot = (byte) stats.menuPosition;
        Globals.lastSlot = (byte) stats.pendingSlot;
        startBackup();
    }

    private static void startBackup() {
        new StatsBackupThread().start();
    }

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

    private String readRegFile() {
        try {
            Class type = getClass();
            String path = "/reg.txt";
            Class resourceClass = type;
            Object before = null;
            Object after = null;
            DataInputStream stream;
            byte[] data = new byte[(stream = new DataInputStream(GameWorld.openResource(resourceClass, path))).available()];
            stream.read(data);
            return new String(data, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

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
                            if (line.indexOf("no") != -1) {
                                Globals.needUpdate = false;
                            } else if (line.indexOf("yes") != -1) {
                                Globals.needUpdate = true;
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
            Globals.lastUpdate = GameWorld.now();
            startSaveThread();
            if (regEntries.size() == 0) {
                return false;
            }
            listSelection = 0;
            // keep only the entry for the player's country, if there is one
            for (int i = 0; i < regEntries.size(); i++) {
                String entry;
                String[] parts;
                if ((parts = HttpRequest.split(entry = (String) regEntries.elementAt(i), ";".charAt(0))) != null && parts.length >= 10) {
                    if (Integer.parseInt(parts[1]) == Globals.country) {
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

    private void rebuildMenu() {
        Globals.soundEnabled = true;
        if (registered) {
            screenMode = 42;
        } else {
            screenMode = 0;
        }
        dialog = null;
        int selectIdx = 1;
        this.items[0] = new MenuItem(0, this, -1, -1);
        if (subMode == 1) {
            lastIndex = regEntries.size() + 2;
            for (int entryIndex = 0; entryIndex < regEntries.size(); entryIndex++) {
                MenuItem[] list = this.items;
                String entry = (String) regEntries.elementAt(entryIndex);
                char separator = ";".charAt(0);
                String copy = entry;
                String[] parts;
                list[entryIndex + 2] = new MenuItem(entryIndex + 2, this, 50, 0, (parts = HttpRequest.split(entry, separator))[0]);
            }
            if (listSelection > 0) {
                selectIdx = listSelection;
            } else {
                selectIdx = 2;
            }
            this.items[1] = new MenuItem(1, this, 62, 0);
        } else if (subMode == 2) {
            useRichText = Lang.rightToLeft || infoFields[2].equals("1");
            String dot = ".";
            if (infoFields[7].substring(infoFields[7].length() - 1, infoFields[7].length()).equals(".")) {
                dot = "";
            }
            lastIndex = 4;
            if (useRichText) {
                this.items[1] = new MenuItem(1, this, 54, 0,
                        new StringBuffer().append(Lang.getExtraString(25)).append(" ").append(infoFields[3]).append(" ").append(buildLabel(1))
                        .append(" ").append(Lang.getExtraString(26)).append(" ").append(infoFields[5]).append(". ").append(Lang.getExtraString(27))
                        .append(" ").append(infoFields[7]).append(dot).toString());
            } else {
                this.items[1] = new MenuItem(1, this, 54, 0,
                        new StringBuffer().append(Lang.getExtraString(25)).append(Globals.fontSet.highlightColor).append(" ").append(infoFields[3]).append(" ")
                        .append(buildLabel(1)).append(Globals.fontSet.resetColor).append(" ").append(Lang.getExtraString(26)).append(Globals.fontSet.highlightColor).append(" ")
                        .append(infoFields[5]).append(Globals.fontSet.resetColor).append(". ").append(Lang.getExtraString(27)).append(" ").append(infoFields[7])
                        .append(dot).toString());
            }
            this.items[2] = new MenuItem(2, this, 52, 0, Lang.getExtraString(29));
            this.items[3] = new MenuItem(3, this, 53, 0, Lang.getExtraString(30));
            selectIdx = 2;
        } else if (subMode == 3) {
            Globals.country = Integer.parseInt(infoFields[1]);
            startSaveThread();
            lastIndex = 3;
            this.items[1] = new MenuItem(1, this, 54, 0,
                    new StringBuffer().append(Lang.getExtraString(28)).append("\n").append(Lang.getExtraString(34)).toString());
            this.items[2] = new MenuItem(2, this, 53, 0, Lang.getExtraString(30));
            selectIdx = 2;
        } else if (subMode == 4) {
            lastIndex = 2;
            this.items[1] = new MenuItem(1, this, 54, 0, Lang.getExtraString(31));
            selectIdx = 1;
        } else if (subMode == 5) {
            lastIndex = 3;
            this.items[1] = new MenuItem(1, this, 54, 0, Lang.getExtraString(32));
            this.items[2] = new MenuItem(2, this, 53, 0, Lang.getExtraString(30));
            selectIdx = 2;
        } else if (subMode == 6) {
            useRichText = Lang.rightToLeft || infoFields[2].equals("1");
            String dot = ".";
            if (infoFields[7].substring(infoFields[7].length() - 1, infoFields[7].length()).equals(".")) {
                dot = "";
            }
            lastIndex = 3;
            if (useRichText) {
                this.items[1] = new MenuItem(1, this, 54, 0,
                        new StringBuffer().append(Lang.getExtraString(27)).append(" ").append(infoFields[8]).append(dot).toString());
            } else {
                this.items[1] = new MenuItem(1, this, 54, 0,
                        new StringBuffer().append(Lang.getExtraString(27)).append(" ").append(infoFields[8]).append(dot).toString());
            }
            this.items[2] = new MenuItem(2, this, 52, 0, Lang.getExtraString(29));
            selectIdx = 2;
        } else if (subMode == 7) {
            lastIndex = 2;
            this.items[1] = new MenuItem(1, this, 54, 0,
                    new StringBuffer().append(Lang.getExtraString(28)).append("\n").append(Lang.getExtraString(33)).toString());
            selectIdx = 1;
            showLeftPanel = false;
            new AnimThread(this).start();
        }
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
        Globals.soundEnabled = false;
        select(selectIdx);
        if (hasScrollableContent()) {
            camY = 0;
            targetCamY = 0;
        }
        updateCamTargets();
    }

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

    private static String buildLabel(int kind) {
        String code;
        if ((code = Globals.deviceInfo).length() > 5) {
            code = code.substring(0, 5);
        }
        for (; code.length() < 5; code = new StringBuffer().append("0").append(code).toString()) {
        }
        String gameKey = Globals.sessionId;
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
        int radix = consonants.length * vowels.length;
        String text = s;
        Vector vector = new Vector<>();
        long value = Long.parseLong(text);
        while (value > 0L) {
            long digit = value % radix;
            value /= (long) radix;
            vector.addElement(new Integer((int) digit));
        }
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

    public static void drawDialogText(Graphics graphics, int frame, String s) {
        int textY;
        if (!s.equals("") && Globals.keyCodeHelp && Globals.screenW <= 132 && Globals.screenH < 160) {
            textY = 20;
        } else {
            int iconY = (Globals.screenH - bigIcons.height) / 2 - 20;
            bigIcons.frame = frame;
            bigIcons.setPos((Globals.screenW - bigIcons.width) / 2, iconY);
            bigIcons.draw(graphics);
            textY = iconY + bigIcons.height;
        }
        if (!s.equals("") && Globals.keyCodeHelp) {
            if (Lang.rightToLeft) {
                graphics.setColor(255, 255, 255);
                BitmapFont.drawPlain(graphics, s, Globals.screenW / 2, textY, Globals.screenW - 12, 2);
                return;
            }
            Globals.fontSet.drawWrapped(graphics, s, Globals.screenW / 2, textY, Globals.screenW - 12, 2);
        }
    }

    public final void onShown() {
        if (!inGame) {
            Globals.channel.play("/midi/music_menu.mid", 1);
        }
    }

    public static void logMessage(String s) {
        logText = new StringBuffer().append(logText).append(s).append(" ").toString();
    }

    private boolean hasScrollableContent() {
        if (subMode == 2 && screenMode == 0 && contentH > Globals.screenH) {
            return true;
        }
        return false;
    }

    private int bottomLimit() {
        return contentH + marginY;
    }

    private void verifyKey() {
        Storage storage = new Storage("settings", true);
        try {
            Globals.emptyString = storage.readString("rk");
            new StringBuffer().append("rk=").append(Globals.emptyString).toString();
        } catch (Exception e) {
            Globals.emptyString = "";
        }
        if (Globals.emptyString == null) {
            Globals.emptyString = "";
        }
        String gameKey = Globals.sessionId;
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
        for (int i = 0; i < Globals.emptyString.length(); i++) {
            if (Globals.emptyString.charAt(i) != ' ') {
                entered = new StringBuffer().append(entered).append(Globals.emptyString.charAt(i)).toString();
            }
        }
        new StringBuffer().append("kn=").append(expected).toString();
        if (expected.equals(entered)) {
            keyInvalid = false;
        } else {
            keyInvalid = true;
        }
        try {
            storage.close();
        } catch (Exception e) {
        }
    }

    public final void onBack(boolean exit) {
        Globals.pauseMode = 1;
        Globals.menuSystem.resetAll();
        awaitingSelect = false;
        resultCode = -1;
        if (exit) {
            launch(-3);
            return;
        }
        launch(-1);
    }

    public final void showErrorScreen() {
        screenMode = 63;
        loadBackground(0);
        addRightPanel(14);
        addLeftPanel(32);
        returnIndex = keyItemIndex;
        selected = -1;
    }

    private static void drawBackground(Graphics graphics, int height) {
        int tileW = transparentTile.getWidth();
        int tileH = transparentTile.getHeight();
        for (int x = 0; x < Globals.screenW; x += tileW) {
            for (int y = Globals.screenH - height; y < Globals.screenH; y += tileH) {
                graphics.drawImage(transparentTile, x, y, 0);
            }
        }
        graphics.drawImage(lineImage, (Globals.screenW - lineImage.getWidth()) / 2, Globals.screenH - height - lineImage.getHeight(), 0);
    }

    private void loadLanguages() {
        items[0] = new MenuItem(0, this, -1, -1);
        items[1] = new MenuItem(1, this, 61, 0);
        int n = 2;
        try {
            // the table holds three entries per language; the loop ends at the array bound
            int tableIndex = 0;
            while (true) {
                items[n] = new MenuItem(n, this, 49, 0, Lang.langTable[tableIndex]);
                n++;
                tableIndex += 3;
            }
        } catch (Exception e) {
            new StringBuffer().append("no more langs ").append(e).toString();
            lastIndex = n - 2;
            if (lastIndex == 2) {
                Lang.applyLanguage(0);
                int langId;
                Globals.lang = langId = Lang.languageId;
                centerBg = true;
                buildMenu();
                return;
            }
            if (lastIndex < 2) {
                Lang.resetDefaults();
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
        httpRequest = new HttpRequest(new StringBuffer().append("http://203.0.113.10/game/game.php?p=1&dn=").append(Globals.deviceInfo)
                .append("&vr=").append(Globals.playerName).append("&build=1").toString(), 120000L);
    }

    public final void onContinue() {
        startShopOrUpdate(playerStats, true);
    }

    public final int getFirstCount() {
        return playerStats.weaponCounts[0];
    }

    public final void addToFirst(int delta) {
        playerStats.weaponCounts[0] += delta;
    }

    public final int getMelonCount() {
        try {
            return Integer.parseInt(infoFields[9]);
        } catch (Exception e) {
            new StringBuffer().append("count melons ex: ").append(e).toString();
            return 150;
        }
    }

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

    static ClientLink getClientLink(GameMenu menu) {
        return menu.screen;
    }

    static ClientLink clearClientLink(GameMenu menu, ClientLink link) {
        menu.screen = null;
        return null;
    }

    static boolean isClearSession(GameMenu menu) {
        return menu.clearSession;
    }

    static void saveSettingsNow() {
        saveSettings();
    }

    static int setLastReward(GameMenu menu, int reward) {
        menu.lastReward = reward;
        return reward;
    }

    static int resetRewardTimer(GameMenu menu, int value) {
        menu.rewardTimer = 0;
        return 0;
    }
}
