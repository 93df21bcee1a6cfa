/*
 * Holds the whole game world in static fields and runs it. The constructor clears that state;
 * loadLevel then fills it: tables, the fixed sprite groups, the map through MapLoader, the two
 * flags and the players. run is the world thread: about every 40 ms it pumps the network, calls
 * update under lock and asks the canvas to repaint. draw, the key actions and the replay of
 * received messages take the same lock, so each sees a finished update. Outgoing messages are
 * built by msg and withInt and sent by out, over channelRef on the server or screenRef on a
 * client; trySend and replay apply incoming ones on the other side.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game world: GameConfig.world, the screen GameScreen2 shows in mode 0. It holds the map
 * (cells, floor grid), every world object list, the camera, the tick, the score, the sprites and
 * the match flow, runs the world loop (25 updates per second) and is the Transport of the
 * Bluetooth game: its send* methods encode messages that trySend on the other device replays
 * through the PlayerStats methods.
 */
public final class Device implements Transport, Runnable
{
    // ---- singleton and session -------------------------------------------------------------
    public static Device instance;
    /**
     * Chooses the sending path in out (channelRef when true, screenRef when false) and makes
     * replay pass received game messages on to the other peers.
     */
    public static boolean isServer;
    /**
     * 0 is a local game (isLocalGame, extrasEnabled, isHardMode); any other value is a Bluetooth
     * game, where out actually sends.
     */
    public static int connType;
    /**
     * Path relative to /maps/ of the map to load; loadLevel fills it only while it is null, so a
     * client keeps the name the server's envelope set in replay.
     */
    public static String currentMap;
    /** SessionThread: levelData is loadLevel's previewOnly flag; loadMode 0 opens GameMenu screen startScreen after loading (no map asks for a briefing, so 1). */
    public static boolean levelData;
    public static int loadMode = 1;
    public static int startScreen;
    public static int killRewardMode;
    /**
     * The server's link to its clients; when set, pumpNetwork and out use it and the screenRef
     * branch is skipped.
     */
    public Channel channelRef;
    /**
     * A client's link to the server, used by out and pumpNetwork when channelRef is null.
     */
    public GameScreen screenRef;
    public Object background;
    public Lobby lobby = new Lobby();
    public int debugMode;

    // ---- map and lists ---------------------------------------------------------------------
    public static int mapWidth, mapHeight;
    /**
     * Indexed [x][y]; reset allocates mapWidth × mapHeight cells, each 30 × 30 pixels on screen.
     */
    public static Cell[][] cells;
    /**
     * 1 where a cell is walkable and 0 elsewhere; refreshTiles rebuilds it from cells and
     * gateOpen.
     */
    public static byte[][] floorGrid;
    /**
     * update runs every list here each tick and drops an entry once its own finished, consumed,
     * done or expired flag is set.
     */
    public static Vector units, battleUnits, buildings, towers, projectiles, actors, launchers, triggerList;
    public static Vector enemyList, markers, objects, decorations, debris;
    public static PlayerStats player;
    public static Objective objective;
    public static Flag flagA, flagB;

    // ---- camera, clock, score --------------------------------------------------------------
    public static int cameraX, cameraY;
    public static int zoneX, zoneY, zoneWidth, zoneHeight;
    public static int boundsX, boundsY, boundsWidth, boundsHeight;
    /**
     * tick counts updates from 0; gameTime starts at -75, which at 25 updates per second reaches 0
     * three seconds into the level.
     */
    public static long tick, gameTime;
    /**
     * Indexed by player id & 127, so 128 entries cover any byte id, negative ones included.
     */
    public static int[] scores = new int[128];
    /**
     * Indexed by team & 3 (see addGold).
     */
    public static int[] gold = new int[4];
    /**
     * updateCamera centres on this object; when it is null and followAny is set, it picks the
     * first living unit instead.
     */
    private static GameObject followTarget;
    private static boolean followAny;
    private static int shakeStrength, shakeTime;
    /**
     * Read by refreshTiles: while true, gate tile objects leave their cells walkable.
     */
    private static boolean gateOpen;
    private static byte level;
    private static int result; // 0 playing, 1 won, 2 lost
    /**
     * The tick at which result was set; checkResult calls endMatch exactly 75 ticks (three
     * seconds) later.
     */
    private static long resultTick;

    // ---- loop and input --------------------------------------------------------------------
    private Thread loop;
    /**
     * running keeps run looping; paused stops updates; loaded lets update, key input and game
     * messages through; mapReady tells replay that the map is in place for T_START and blocks a
     * second envelope.
     */
    private volatile boolean running, paused, loaded, mapReady;
    /**
     * Taken by update, drawWorld, the fire/action keys and replay, so none of them sees the lists
     * half changed by another thread.
     */
    private final Object lock = new Object();
    /**
     * Direction key held down (0..3 as keyDir), -1 for none; update turns and moves the hero by it
     * every tick.
     */
    private int heldDir = -1;
    /**
     * One flag per sprite group; the constructor does not clear it, so a group loaded for an
     * earlier level is not loaded again.
     */
    private static boolean[] loadedGroups = new boolean[20];

    // ---- sprites ---------------------------------------------------------------------------
    public static Sprite heroSprite, heroSpawnSprite, heroExplosionSprite, heroDebrisSprite, heroDebrisAltSprite, heroExhaustSprite;
    public static Sprite barLeftSprite, barMidSprite, barRightSprite, hpSegmentSprite, hpSegmentFxSprite, bonusSegmentSprite, bonusSegmentFxSprite;
    public static Sprite shadowSprite, wreckSprite, scrapSprite, deathFlashSprite, splatSprite, hitSparkSprite, healSprite, shimmerSprite;
    public static Sprite chargeSprite, poisonAuraSprite, smokeSprite, trackSprite, spawnDebrisSprite, stunIconSprite;
    public static Sprite siegeSprite, siegeSpawnSprite, siegeSpawnDecal, siegeExhaustSprite, siegeExplosionSprite, siegeDebrisSprite, siegeScrapSprite;
    public static Sprite towerSprite, towerExplosionSprite, towerFlashSprite, towerRuinSprite, towerDebrisSprite, towerSmokeSprite;
    public static Sprite slowUnitSprite, slowUnitShadowSprite, lightUnitSprite, lightUnitShadowSprite, lightDebrisSprite, lightSmokeSprite;
    public static Sprite smallUnitSprite, smallExplosionSprite, animationData, weaponSprite, mapData, objectiveSprite;
    public static Overlay armorIcon, chargeIcon, invisibleIcon, poisonIcon, damageSmoke, damageFire, lightSiegeIcon, mediumSiegeIcon, heavySiegeIcon;
    public static Sprite zombieSprite, tankSprite, helicopterSprite, footsoldierSprite, chopperSprite, missileSprite, mineSprite;
    public static Sprite heavyTankSprite, artillerySprite, bearSprite, treeSprite, beaconSprite, flagSprite, antiArmorSprite;
    public static Sprite workerSprite, droneSprite, deviceSprite, craterSprite, scorchSprite, bearTrapSprite, blastImage, sparkImage;
    public static Sprite trailImage, flagClothImage, flagPoleImage, workerGainImage, workerDebrisSprite;
    public static Sprite spriteType1, spriteType2, spriteType3, spriteType4, spriteType5, spriteType6, spriteType7, spriteType8;
    public static Sprite spriteType9, spriteType10, spriteType11, spriteType12, spriteType13, spriteType14, spriteType15;
    public static Sprite labelSprite, infoSprite, hintSprite, icons, icons_med, icons_heavy;
    public static Image beamImage;
    public static Sprite towerSprite1, towerSprite2, towerSprite4, towerSprite5, towerSprite7, towerSprite8;
    public static Sprite effectSprite, effectSprite4, overlaySprite2, actorSprite, shadow;
    public static Sprite ammoSprite1, ammoSprite4, ammoSprite5, ammoSprite7, ammoSprite8;
    public static Sprite kindSprite0, kindSprite1, kindSprite2, kindSprite3, kindSprite4, kindSprite5;
    public static Sprite firstObjectSprite, secondObjectSprite, thirdObjectSprite, fourthObjectSprite, fifthObjectSprite, sixthObjectSprite;
    public static Sprite baseSprite, wellSprite, particleSprite, smokeDropSprite, burstDropSprite;

    /** Objective pointer that triggers set: cell, state (-1 cleared, 0 set, 1..3 covered), counter. */
    public static final class Objective
    {
        public int x, y, state = -1, counter;
        public boolean changed;
    }

    /** Capture-the-flag flag: its cell and the unit carrying it. */
    public static final class Flag
    {
        /**
         * cellX/cellY are where the flag lies now, homeX/homeY where loadLevel placed it; team is
         * 0 for flag A and 1 for flag B.
         */
        public byte cellX, cellY, homeX, homeY, team;
        /**
         * Null while the flag lies on the ground; slotOf compares it with a unit, releaseSlot
         * clears it.
         */
        public PlayerStats carrier;

        Flag(byte x, byte y, byte team)
        {
            cellX = homeX = x;
            cellY = homeY = y;
            this.team = team;
        }

        /**
         * Does nothing while someone already carries the flag or for a null unit. A unit of the
         * flag's own team sends it back to its home cell without carrying it; any other unit
         * becomes its carrier.
         */
        public final void pickUp(PlayerStats unit)
        {
            if (carrier != null || unit == null)
                return;
            if (unit.team == team) {
                // own flag: back home
                cellX = homeX;
                cellY = homeY;
                return;
            }
            carrier = unit;
        }
    }

    /** Teams the humans chose in the lobby, by slot (1-based). */
    public static final class Lobby
    {
        /**
         * Filled by createPlayers for slots 2 up to the number of humans, from each client's team
         * byte.
         */
        public byte[] teams = new byte[8];

        /**
         * A slot outside 0..7 gives team 0 instead of failing.
         */
        public final byte teamOf(byte slot)
        {
            return slot >= 0 && slot < teams.length ? teams[slot] : 0;
        }
    }

    /**
     * Besides registering the singleton, wipes every static of the previous world, the grids of
     * PlayerStats, BattleUnit and Building among them, since all of it outlives the old Device
     * object.
     */
    public Device()
    {
        instance = this;
        units = new Vector();
        battleUnits = new Vector();
        buildings = new Vector();
        towers = new Vector();
        projectiles = new Vector();
        actors = new Vector();
        launchers = new Vector();
        triggerList = new Vector();
        enemyList = new Vector();
        markers = new Vector();
        objects = new Vector();
        decorations = new Vector();
        debris = new Vector();
        openGates = new Vector();
        objective = new Objective();
        flagA = flagB = null;
        player = null;
        followTarget = null;
        cells = null;
        floorGrid = null;
        PlayerStats.board = null;
        BattleUnit.blocked = null;
        Building.typeGrid = null;
        tick = 0L;
        gameTime = -75L;
        cameraX = cameraY = 0;
        shakeStrength = shakeTime = 0;
        result = 0;
        gateOpen = false;
        scores = new int[128];
        gold = new int[4];
        isServer = false;
        connType = 0;
        currentMap = null;
    }

    // ==== screen interface =================================================================

    public final void draw(Graphics g)
    {
        // Until loadLevel or T_START sets loaded, and while no map exists, only the loading screen
        // is drawn.
        if (!loaded || cells == null) {
            GameScreen2.drawLoading(g);
            return;
        }
        synchronized (lock) {
            drawWorld(g);
        }
    }

    private void drawWorld(Graphics g)
    {
        // The shake moves the camera for this frame only; it is put back at the end of drawWorld.
        // With strength 6, nextInt(7) gives 0..6 and 3 is taken off, so each axis moves by -3..3
        // pixels.
        int sw = GameConfig.displayWidth, sh = GameConfig.displayHeight;
        int ox = cameraX, oy = cameraY;
        if (shakeTime > 0 && shakeStrength > 0) {
            cameraX += GameConfig.random.nextInt(shakeStrength + 1) - shakeStrength / 2;
            cameraY += GameConfig.random.nextInt(shakeStrength + 1) - shakeStrength / 2;
        }
        // Draw order: ground, ground decals, lower decorations, shadows of tile objects,
        // buildings, battle units, debris, then row by row the tile objects and the units standing
        // in that row, so units lower on screen cover those above them.
        g.setClip(0, 0, sw, sh);
        drawGround(g);
        for (int i = 0; i < objects.size(); i++)
            drawDecal(g, (MapObject) objects.elementAt(i));
        drawDecorations(g, true);
        // Only tile objects whose frame is not -1 cast a shadow; refreshTiles treats the same -1
        // frame as not blocking.
        for (int y = zoneY; y < zoneY + zoneHeight && y < mapHeight; y++)
            for (int x = zoneX; x < zoneX + zoneWidth && x < mapWidth; x++)
                if (cells[x][y].content != null && cells[x][y].content.frame != -1)
                    MapObject2.renderShadow(g, cells[x][y].content);
        for (int i = 0; i < buildings.size(); i++)
            ((Building) buildings.elementAt(i)).draw(g);
        for (int i = 0; i < battleUnits.size(); i++)
            ((BattleUnit) battleUnits.elementAt(i)).draw(g);
        for (int i = 0; i < debris.size(); i++)
            ((Unit) debris.elementAt(i)).draw(g);
        // Rows run top to bottom so each row's objects and units cover the row drawn before; every
        // unit is checked on every visible row.
        for (int y = zoneY; y < zoneY + zoneHeight && y < mapHeight; y++) {
            for (int x = zoneX; x < zoneX + zoneWidth && x < mapWidth; x++)
                if (cells[x][y].content != null)
                    cells[x][y].content.render(g);
            for (int i = 0; i < units.size(); i++) {
                PlayerStats u = (PlayerStats) units.elementAt(i);
                if (u.cellY == y)
                    u.draw(g);
            }
        }
        // Upper decorations, towers, projectiles and actors come after the units so they cover
        // them; building info and unit HUDs come after all of these.
        drawDecorations(g, false);
        for (int i = 0; i < towers.size(); i++)
            ((Tower) towers.elementAt(i)).draw(g);
        for (int i = 0; i < projectiles.size(); i++)
            ((Projectile) projectiles.elementAt(i)).draw(g);
        for (int i = 0; i < actors.size(); i++)
            ((Actor) actors.elementAt(i)).draw(g);
        for (int i = 0; i < buildings.size(); i++)
            ((Building) buildings.elementAt(i)).drawInfo(g);
        for (int i = 0; i < units.size(); i++)
            ((PlayerStats) units.elementAt(i)).drawHud(g);
        drawHud(g, sw, sh);
        // Puts back the camera the shake moved, so updateCamera keeps easing from the true
        // position.
        cameraX = ox;
        cameraY = oy;
    }

    /**
     * Fills each visible cell with a flat colour; the loops stop at the map edge when the visible
     * zone reaches past it.
     */
    private static void drawGround(Graphics g)
    {
        for (int x = zoneX; x < zoneX + zoneWidth && x < mapWidth; x++)
            for (int y = zoneY; y < zoneY + zoneHeight && y < mapHeight; y++) {
                Cell c = cells[x][y];
                // 1..6 plain floor shades, 28..36 floor details, 7+ overlay (walls), 0 void
                g.setColor(c.ground == 0 ? 0x000000 : c.overlay > 0 ? 0x555560 : c.ground > 27 ? 0x4a6a3a : 0x5a7a44);
                g.fillRect(x * 30 - cameraX, y * 30 - cameraY, 30, 30);
            }
    }

    /**
     * An anchor is drawn at the decal's point; otherwise the source sprite shows frame kind, or
     * frame 0 when kind is outside 0..frameCount-1, centred on (x, y).
     */
    private static void drawDecal(Graphics g, MapObject m)
    {
        if (m.anchor != null) {
            m.anchor.paintAt(g, m.x - cameraX, m.y - cameraY);
        } else if (m.source != null) {
            m.source.frameIndex = m.kind < m.source.frameCount && m.kind >= 0 ? m.kind : 0;
            m.source.setDrawPosition(m.x - m.source.frameWidth / 2 - cameraX, m.y - m.source.frameHeight / 2 - cameraY);
            m.source.draw(g);
        }
    }

    /**
     * lower picks lowerDecor, else upperDecor; indices of -1 or beyond the decorations list are
     * skipped.
     */
    private static void drawDecorations(Graphics g, boolean lower)
    {
        for (int x = zoneX; x < zoneX + zoneWidth && x < mapWidth; x++)
            for (int y = zoneY; y < zoneY + zoneHeight && y < mapHeight; y++) {
                int[] d = lower ? cells[x][y].lowerDecor : cells[x][y].upperDecor;
                if (d != null)
                    for (int i = 0; i < d.length; i++)
                        if (d[i] >= 0 && d[i] < decorations.size())
                            ((GameObject) decorations.elementAt(d[i])).draw(g);
            }
    }

    /**
     * The objective marker is shown only while it is set (state 0); its frame runs with tick
     * modulo frameCount and it is centred on the cell, whose centre is x * 30 + 15.
     */
    private void drawHud(Graphics g, int sw, int sh)
    {
        if (objective.state == 0 && objectiveSprite != null) {
            objectiveSprite.frameIndex = (int) (tick % objectiveSprite.frameCount);
            objectiveSprite.setDrawPosition(objective.x * 30 + 15 - objectiveSprite.frameWidth / 2 - cameraX, objective.y * 30 + 15 - objectiveSprite.frameHeight / 2 - cameraY);
            objectiveSprite.draw(g);
        }
        g.setColor(0xffffff);
        // The hero's score, followed when the primary slot is valid by "[slot] ammo", e.g. "120
        // [2] 15".
        String s = "" + (player != null ? scores[player.id & 127] : 0);
        if (player != null && player.ammo != null && player.extraCount >= 0 && player.extraCount < player.ammo.length)
            s = s + "  [" + player.extraCount + "] " + player.ammo[player.extraCount];
        g.drawString(s, 2, 2, Graphics.TOP | Graphics.LEFT);
        // Once checkResult or a received T_END has decided, the result stays on screen until
        // endMatch leaves the world.
        if (result != 0)
            g.drawString(result == 1 ? "WIN" : "LOSE", sw / 2, sh / 2, Graphics.TOP | Graphics.HCENTER);
    }

    /** Paced by the world loop; a painted frame only lets the loop know it was shown. */
    public final void advance()
    {
        // Wakes any thread waiting on this Device; stopMusic does the same.
        synchronized (this) {
            notifyAll();
        }
    }

    public final void onKeyPressed(int keyCode)
    {
        // Keys are ignored while loading and while the hero does not exist, e.g. on a client
        // before T_START.
        if (!loaded || player == null)
            return;
        if (keyCode == GameConfig.keyLeftSoft || keyCode == GameConfig.keyRightSoft || keyCode == GameConfig.keyBack) {
            // Calls GameConfig.menu.startTutorial while the match is undecided; after a result the
            // soft and back keys do nothing.
            if (result == 0 && GameConfig.menu != null)
                GameConfig.menu.startTutorial();
            return;
        }
        // Direction keys only record the held direction; update does the moving on the world
        // thread, so no lock is taken here.
        int dir = keyDir(keyCode);
        if (dir >= 0) {
            // a walk goes on from cell to cell until asked to stop: another direction stops it at the next cell
            if (player.phase == 2 && player.facing != dir)
                player.requestStop();
            heldDir = dir;
            return;
        }
        // Fire: the primary weapon (extraCount); *: the secondary slot (lastSlot: a weapon, or 14+n = pickup n);
        // #: GameMenu's weapon/pickup screen ("Press # during the game to change weapon"), which sets both
        synchronized (lock) {
            // Fire is key 5, the configured fire key or any key the canvas maps to the FIRE game
            // action.
            if (keyCode == GameConfig.key5 || keyCode == GameConfig.keyFire || gameAction(keyCode) == Canvas.FIRE) {
                useSelectedAbility((byte) player.extraCount);
            } else if (keyCode == GameConfig.key0) {
                // Key 0 interacts as the local player, with no target cell and no filter.
                player.interact(false, (byte) -1, (byte) -1, false, false);
            } else if (keyCode == GameConfig.keyStar) {
                // A secondary slot of 14 or more is a pickup: lastSlot 16 uses item 2, if
                // itemCounts has at least three entries; a lower slot fires that weapon.
                if (player.lastSlot >= 14 && player.itemCounts != null && player.lastSlot - 14 < player.itemCounts.length)
                    player.useItem((byte) (player.lastSlot - 14), false);
                else if (player.lastSlot >= 0)
                    useSelectedAbility((byte) player.lastSlot);
            } else if (keyCode == Canvas.KEY_POUND) {
                if (player.ammo != null && GameConfig.menu != null && result == 0)
                    GameConfig.menu.startSkirmish(player);
            }
        }
    }

    public final void onKeyReleased(int keyCode)
    {
        // Releasing a key other than the held direction leaves the walk going; only the held one
        // stops it.
        if (keyDir(keyCode) == heldDir) {
            heldDir = -1;
            if (player != null)
                player.requestStop();
        }
    }

    private static int gameAction(int keyCode)
    {
        // A key the canvas cannot map, or a missing canvas, gives 0, which matches none of
        // Canvas's game action constants.
        try {
            return GameConfig.canvas.getGameAction(keyCode);
        } catch (Exception e) {
            return 0;
        }
    }

    /** Directions as GameConfig.dirX/dirY: 0 down, 1 left, 2 up, 3 right. */
    private static int keyDir(int keyCode)
    {
        // Number keys map directly; only negative key codes, which the device gives for keys other
        // than the digits, go through the canvas's game actions, so any other positive code gives
        // -1.
        if (keyCode == GameConfig.key2) return 2;
        if (keyCode == GameConfig.key8) return 0;
        if (keyCode == GameConfig.key4) return 1;
        if (keyCode == GameConfig.key6) return 3;
        if (keyCode < 0) {
            int a = gameAction(keyCode);
            if (a == Canvas.UP) return 2;
            if (a == Canvas.DOWN) return 0;
            if (a == Canvas.LEFT) return 1;
            if (a == Canvas.RIGHT) return 3;
        }
        return -1;
    }

    /** Like the bots (BotBrain.tryAim), the player acts from its own cell; the shot flies along its facing. */
    private void useSelectedAbility(byte selectedAbility)
    {
        // A slot outside the hero's ammo array is ignored.
        if (player.ammo == null || selectedAbility < 0 || selectedAbility >= player.ammo.length)
            return;
        // false marks the use as local, unlike replay, which passes true for a peer's ability.
        player.useAbility(selectedAbility, false, player.cellX, player.cellY, null);
    }

    /** (Re)starts the world loop; (true, true) is the first start before the level loads. */
    public final void onShow(boolean first, boolean reset)
    {
        // frameCount 0 is what run checks before it updates the world.
        GameConfig.frameCount = 0;
        paused = false;
        // Only the first start marks the world as unloaded, so draw shows the loading screen until
        // loadLevel finishes.
        if (first)
            loaded = false;
        // A new thread starts only when none is running, so showing the screen again resumes the
        // same loop.
        if (loop == null || !running) {
            running = true;
            loop = new Thread(this);
            loop.start();
        }
    }

    public final void onHide()
    {
        // Stops updates without stopping the loop; the network is still pumped each pass.
        paused = true;
        heldDir = -1;
    }

    /** Stops the world loop, the weather and the in-game sound before the world is dropped. */
    public final void stopMusic()
    {
        // The loop ends after its current pass once running is false; onShow then starts a new
        // thread.
        running = false;
        paused = true;
        try {
            ParticleAnimator.clearParticles();
            if (GameConfig.soundPlayer != null)
                GameConfig.soundPlayer.stop();
        } catch (Exception e) {
        }
        synchronized (this) {
            notifyAll();
        }
    }

    /** Forgets the held keys so nothing keeps moving behind a menu. */
    public final void resetAll()
    {
        heldDir = -1;
        if (player != null)
            player.requestStop();
    }

    public final void run()
    {
        // Each pass waits so that it lasts about 40 ms (25 passes per second), but at least 5 ms:
        // a 12 ms pass sleeps 28 ms, a 38 ms pass sleeps 5 ms.
        long last = System.currentTimeMillis();
        while (running) {
            // Runs in every state, paused or loading included, so the server's envelope and
            // T_START can arrive before the world plays.
            pumpNetwork();
            // The world advances only when loaded, not paused and with no menu screen over it
            // (frameCount 0).
            if (loaded && !paused && GameConfig.frameCount == 0) {
                try {
                    synchronized (lock) {
                        update();
                    }
                } catch (Exception e) {
                    GameConfig.appendLog("world update: " + e);
                }
                if (GameConfig.canvas != null)
                    GameConfig.canvas.repaint();
            } else if (!loaded && GameConfig.canvas != null) {
                GameConfig.canvas.repaint();
            } else if (loaded && GameConfig.frameCount == 1 && GameConfig.menu != null && !GameConfig.menu.threadRunning) {
                // a menu screen over the world (pause, weapons, results) whose own loop is not running
                GameConfig.menu.update();
                GameConfig.canvas.repaint();
            }
            long wait = 40L - (System.currentTimeMillis() - last);
            try {
                Thread.sleep(wait > 5L ? wait : 5L);
            } catch (InterruptedException e) {
            }
            last = System.currentTimeMillis();
        }
    }

    // ==== load =============================================================================

    /** Map allocation, called by MapLoader right after the map size is read. */
    public final void reset()
    {
        // Every cell gets its own Cell object; the grids of PlayerStats, BattleUnit and Building
        // are set to null because their sizes depend on the map just read.
        cells = new Cell[mapWidth][mapHeight];
        for (int x = 0; x < mapWidth; x++)
            for (int y = 0; y < mapHeight; y++)
                cells[x][y] = new Cell();
        floorGrid = new byte[mapWidth][mapHeight];
        PlayerStats.board = null;
        BattleUnit.blocked = null;
        Building.typeGrid = null;
    }

    /** Loads the level: tables, sprites, the map, the players; then the loop starts playing. */
    public final void loadLevel(byte map, boolean previewOnly)
    {
        // map is the load kind GameMenu.startLevel passes (1); the campaign level is the one GameLoadThread selected
        level = (byte) GameConfig.pendingLevel;
        // a campaign level after the first opens the armory once loaded (SessionThread)
        loadMode = connType == 0 ? 0 : 1;
        // Stays true through loading; it becomes false when the world counts as loaded, here or in
        // T_START.
        GameConfig.soundEnabled = true;
        loadTables();
        // Progress adds 2 for the tables, 16 for each of the four groups, 20 after the map and 20
        // after the players: 106 in all, then set to 108 at the end.
        GameConfig.loadProgress += 2;
        // Only groups 1, 4, 5 and 16 are loaded here; the others come through requireResource when
        // MapLoader asks for them.
        for (int g = 0; g < 20; g++)
            if (g == 1 || g == 4 || g == 5 || g == 16) {
                requireResource(g);
                GameConfig.loadProgress += 16;
            }
        if (currentMap == null)
            currentMap = GameConfig.mapPath(isLocalGame() ? level : map);
        // A failed map load is only logged; loading goes on.
        if (!MapLoader.loadMap("/maps/" + currentMap, previewOnly))
            GameConfig.appendLog("map load failed: " + currentMap);
        GameConfig.loadProgress += 20;
        // The floor grid is built only after the map has filled the cells.
        refreshTiles();
        // The first marker of category 4 makes flag A and the first of category 5 flag B, with
        // typeA and typeB as the cell; later markers of those categories are ignored.
        for (int i = 0; i < markers.size(); i++) {
            Tile t = (Tile) markers.elementAt(i);
            if (t.category == 4 && flagA == null)
                flagA = new Flag(t.typeA, t.typeB, (byte) 0);
            else if (t.category == 5 && flagB == null)
                flagB = new Flag(t.typeA, t.typeB, (byte) 1);
        }
        createPlayers();
        GameConfig.loadProgress += 20;
        // The camera follows the hero from the start; updateCamera sets the visible zone before
        // the first draw.
        followTarget = player;
        updateCamera();
        try {
            if (GameConfig.canUseMusic())
                GameConfig.playMusicTrack(0);
        } catch (Exception e) {
        }
        gameTime = -75L;
        mapReady = true;
        GameConfig.loadProgress = 108;
        // a client plays once the server's start message has placed the units (trySend)
        if (connType == 0 || isServer || player != null) {
            loaded = true;
            GameConfig.soundEnabled = false;
        }
    }

    private void createPlayers()
    {
        if (connType == 0) {
            // local game: the local hero; the spawners bring the enemies. The match options' team colour and
            // balance are the lobby's: the hero keeps team 0, the team of the map's player spawn point
            byte balance = GameConfig.teamBalance;
            // Team balance is zero while the single local team is made, so the lobby's setting
            // does not shift the hero off team 0; the setting is put back after.
            GameConfig.teamBalance = 0;
            PlayerStats.createTeam(1);
            GameConfig.teamBalance = balance;
            player = PlayerStats.findById((byte) 1);
        } else if (isServer) {
            // The host plus one per connected client: two clients give 3 humans.
            int humans = channelRef != null ? channelRef.count() + 1 : 1;
            if (channelRef != null) {
                // the clients' team bytes (their hello) fill the lobby; then each client gets the
                // match envelope: map, slot count, mode, its own id (BluetoothServer.onEvent)
                for (int s = 2; s <= humans && s < lobby.teams.length; s++)
                    lobby.teams[s] = channelRef.itemFlag((byte) s);
                channelRef.onEvent(currentMap, humans, new byte[] { GameConfig.gameState }, (byte) 1, GameConfig.friendlyFire);
            }
            // Humans and bots are created together; the returned bytes are what T_START carries to
            // the clients.
            byte[] triples = PlayerStats.createTeam(humans + GameConfig.botCount);
            player = PlayerStats.findById((byte) 1);
            // the match options' bots (count; level 0 random, 1 low, 2 medium, 3 high) take the slots after the
            // humans; each draws its two weapon slots from the map's pickups (BotBrain.spawnWeights)
            for (int i = humans + 1; i <= humans + GameConfig.botCount; i++) {
                PlayerStats bot = PlayerStats.findById((byte) i);
                // botsLevel 1..3 gives tier 0..2; 0 draws a random tier.
                int tier = GameConfig.botsLevel > 0 ? GameConfig.botsLevel - 1 : GameConfig.random.nextInt(3);
                if (bot == null)
                    continue;
                // The brain's level is tier * 3 + 1 plus 0..2: tier 0 gives 1..3, tier 1 gives
                // 4..6, tier 2 gives 7..9.
                bot.brain = new BotBrain(bot, (byte) (tier * 3 + 1 + GameConfig.random.nextInt(3)));
                BotBrain.assignRandomSpecial(bot);
                BotBrain.assignRandomSpecial(bot);
            }
            // T_START is the type byte followed by every byte createTeam returned.
            byte[] msg = new byte[triples.length + 1];
            msg[0] = T_START;
            System.arraycopy(triples, 0, msg, 1, triples.length);
            out(msg);
        }
        // client: the server's T_START message spawns everybody (see trySend)
        restoreHero();
    }

    /** The local hero, in the campaign and in a match, carries the saved weapons, skills, pickups and weapon choice (GameMenu.loadAutosave/syncStats). */
    private static void restoreHero()
    {
        // Runs only when the hero exists, has an ammo array and saved scores exist.
        if (player != null && player.ammo != null && GameConfig.levelScores != null) {
            player.restoreStats(GameConfig.levelScores, GameConfig.statCounts, GameConfig.itemCounts);
            // The hero starts at full health whatever health was saved.
            player.health = player.maxHealth;
            player.extraCount = GameConfig.selectedSlot;
            player.lastSlot = GameConfig.lastSlot;
        }
    }

    /**
     * Object-type table GameConfig.eventQueue (MapLoader's objectTypes): /game/objects.txt, one line
     * per kind "kind,variant,class,flags,energy,friction". GameConfig.objectDefs (MapObject2): the
     * lines of /game/tileobjects.txt "offsetX,offsetY" with an optional tab-free tag after a space.
     */
    private static void loadTables()
    {
        // Both tables are read once; later calls return at once.
        if (GameConfig.eventQueue != null && typeKeys != null)
            return;
        Vector types = new Vector();
        Vector keys = new Vector();
        try {
            // A line that fails to read or parse, or gives fewer than six numbers, ends the
            // reading there; the lines read before it are kept.
            DataInputStream in = new DataInputStream(Device.class.getResourceAsStream("/game/objects.txt"));
            String line;
            while ((line = MapLoader.readLine(in)) != null) {
                if (line.length() == 0)
                    continue;
                int[] v = MapLoader.parseIntList(line);
                // keys and types grow together, so index i in typeKeys names entry i of
                // GameConfig.eventQueue.
                keys.addElement(new int[] { v[0], v[1] });
                types.addElement(new int[] { v[2], v[3], v[4], v[5] });
            }
            in.close();
        } catch (Exception e) {
            GameConfig.appendLog("objects.txt: " + e);
        }
        // Stored even after a failure, so the early return above keeps a partial table instead of
        // reading the file again.
        typeKeys = keys;
        GameConfig.eventQueue = types;
        Vector offsets = new Vector(), tags = new Vector();
        try {
            DataInputStream in = new DataInputStream(Device.class.getResourceAsStream("/game/tileobjects.txt"));
            String line;
            while ((line = MapLoader.readLine(in)) != null) {
                if (line.length() == 0)
                    continue;
                // The numbers are the part before the first space and the tag the rest: "3,-5
                // gates" gives offsets {3, -5} and tag "gates"; a line "4" gives {4, 0} and an
                // empty tag.
                int sp = line.indexOf(' ');
                int[] v = MapLoader.parseIntList(sp < 0 ? line : line.substring(0, sp));
                offsets.addElement(new int[] { v[0], v.length > 1 ? v[1] : 0 });
                tags.addElement(sp < 0 ? "" : line.substring(sp + 1).trim());
            }
            in.close();
        } catch (Exception e) {
            GameConfig.appendLog("tileobjects.txt: " + e);
        }
        // objectDefs holds the offsets vector at index 0 and the tags vector at index 1, with
        // matching indices.
        Vector defs = new Vector();
        defs.addElement(offsets);
        defs.addElement(tags);
        GameConfig.objectDefs = defs;
    }

    private static Vector typeKeys;

    /** Index into GameConfig.eventQueue of object kind/variant; 0 when the pair is not listed. */
    public static int objectTypeIndex(byte kind, byte variant)
    {
        if (typeKeys != null)
            for (int i = 0; i < typeKeys.size(); i++) {
                int[] k = (int[]) typeKeys.elementAt(i);
                if (k[0] == kind && k[1] == variant)
                    return i;
            }
        return 0;
    }

    private static Sprite S(String name, int w, int h)
    {
        // Sprites are read from game/<name>.png and cut into frames of w × h pixels.
        return GameConfig.loadSprite("game/" + name + ".png", w, h);
    }

    private static Overlay O(String name)
    {
        // Every overlay uses a 40 × 40 sprite; a sprite that fails to load gives a null overlay.
        Sprite s = S(name, 40, 40);
        return s == null ? null : new Overlay((byte) 1, s, null);
    }

    /** Loads sprite group n once (MapLoader asks for the groups the map needs). */
    public static void requireResource(int group)
    {
        if (group < 0 || group >= loadedGroups.length || loadedGroups[group])
            return;
        // The flag is set before loading, so a group whose images fail is not tried again.
        loadedGroups[group] = true;
        switch (group) {
        case 0: secondObjectSprite = S("object1", 30, 45); break;
        case 2: fourthObjectSprite = S("object3", 30, 45); break;
        // Group 3 also loads tentSprite, the figure at the tent's door.
        case 3: sixthObjectSprite = S("object5", 30, 45); tentSprite = S("tent_figure", 20, 20); break;
        case 6:
            siegeSprite = S("siege", 40, 40); siegeSpawnSprite = S("siege_spawn", 40, 40); siegeSpawnDecal = S("siege_spawn_decal", 30, 30);
            siegeExhaustSprite = S("siege_exhaust", 20, 20); siegeExplosionSprite = S("siege_explosion", 40, 40);
            siegeDebrisSprite = S("siege_debris", 10, 10); siegeScrapSprite = S("siege_scrap", 20, 20);
            break;
        case 7:
            towerSprite = S("tower", 40, 40); towerExplosionSprite = S("tower_explosion", 40, 40); towerFlashSprite = S("tower_flash", 40, 40);
            towerRuinSprite = S("tower_ruin", 30, 30); towerDebrisSprite = S("tower_debris", 10, 10); towerSmokeSprite = S("tower_smoke", 20, 20);
            break;
        case 8: lightSiegeIcon = O("siege_light"); break;
        case 9: mediumSiegeIcon = O("siege_medium"); break;
        case 10: heavySiegeIcon = O("siege_heavy"); break;
        case 11: slowUnitSprite = S("unit_slow", 40, 40); slowUnitShadowSprite = S("unit_slow_shadow", 30, 15); break;
        case 12:
            lightUnitSprite = S("unit_light", 40, 40); lightUnitShadowSprite = S("unit_light_shadow", 30, 15);
            lightDebrisSprite = S("unit_light_debris", 10, 10); lightSmokeSprite = S("unit_light_smoke", 30, 30);
            break;
        case 13: kindSprite3 = S("decor3", 30, 30); break;
        case 14: kindSprite4 = S("decor4", 30, 30); break;
        case 15: kindSprite5 = S("decor5", 30, 30); break;
        case 17: objectiveSprite = S("objective", 30, 30); break;
        case 18: smallUnitSprite = S("unit_small", 40, 40); smallExplosionSprite = S("unit_small_explosion", 40, 40); animationData = S("spawner", 30, 30); break;
        // Group 1 holds the hero, health bars, status icons and HUD pieces, and is one of the four
        // groups loadLevel loads for every level.
        case 1:
            heroSprite = S("hero", 40, 40); heroSpawnSprite = S("hero_spawn", 40, 40); heroExplosionSprite = S("hero_explosion", 40, 40);
            heroDebrisSprite = S("hero_debris", 10, 10); heroDebrisAltSprite = S("hero_debris_alt", 10, 10); heroExhaustSprite = S("hero_exhaust", 20, 20);
            barLeftSprite = S("bar_left", 4, 6); barMidSprite = S("bar_mid", 4, 6); barRightSprite = S("bar_right", 4, 6);
            hpSegmentSprite = S("hp_segment", 6, 6); hpSegmentFxSprite = S("hp_segment_fx", 12, 12);
            bonusSegmentSprite = S("bonus_segment", 6, 6); bonusSegmentFxSprite = S("bonus_segment_fx", 12, 12);
            shadowSprite = S("shadow", 30, 15); wreckSprite = S("wreck", 30, 30); scrapSprite = S("scrap", 20, 20);
            deathFlashSprite = S("death_flash", 40, 60); splatSprite = S("splat", 30, 30); hitSparkSprite = S("hit_spark", 20, 20);
            healSprite = S("heal", 40, 40); shimmerSprite = S("shimmer", 40, 40); chargeSprite = S("charge", 40, 40);
            poisonAuraSprite = S("poison_aura", 10, 10); smokeSprite = S("smoke", 20, 20); trackSprite = S("track", 30, 30);
            spawnDebrisSprite = S("spawn_debris", 10, 10); stunIconSprite = S("stun", 20, 20);
            armorIcon = O("icon_armor"); chargeIcon = O("icon_charge"); invisibleIcon = O("icon_invisible"); poisonIcon = O("icon_poison");
            damageSmoke = O("damage_smoke"); damageFire = O("damage_fire");
            weaponSprite = S("weapon", 10, 10); mapData = S("bot_decal", 30, 30);
            labelSprite = S("label", 30, 30); infoSprite = S("info", 20, 20); hintSprite = S("hint", 20, 20);
            icons = S("icon_light", 20, 20); icons_med = S("icon_medium", 20, 20); icons_heavy = S("icon_heavy", 20, 20);
            kindSprite0 = S("decor0", 30, 30); kindSprite1 = S("decor1", 30, 30); kindSprite2 = S("decor2", 30, 30);
            firstObjectSprite = S("object0", 30, 45); thirdObjectSprite = S("object2", 30, 45); fifthObjectSprite = S("object4", 30, 45);
            baseSprite = S("object_base", 30, 30); wellSprite = S("well", 30, 45); particleSprite = S("particle", 10, 10);
            smokeDropSprite = S("drop_smoke", 30, 30); burstDropSprite = S("drop_burst", 30, 30);
            // The beam image is optional: when it cannot be loaded the field stays null.
            try {
                beamImage = Image.createImage("/game/beam.png");
            } catch (Exception e) {
                beamImage = null;
            }
            break;
        case 4:
            zombieSprite = S("bu_zombie", 30, 30); tankSprite = S("bu_tank", 30, 30); helicopterSprite = S("bu_helicopter", 30, 30);
            footsoldierSprite = S("bu_footsoldier", 30, 30); chopperSprite = S("bu_chopper", 30, 30); missileSprite = S("bu_missile", 30, 30);
            mineSprite = S("bu_mine", 30, 30); heavyTankSprite = S("bu_heavy_tank", 30, 30); artillerySprite = S("bu_artillery", 30, 30);
            bearSprite = S("bu_bear", 30, 30); treeSprite = S("bu_tree", 30, 30); beaconSprite = S("bu_beacon", 30, 30);
            flagSprite = S("bu_flag", 30, 30); antiArmorSprite = S("bu_anti_armor", 30, 30); workerSprite = S("bu_worker", 30, 30);
            droneSprite = S("bu_drone", 30, 30); deviceSprite = S("bu_device", 30, 30); craterSprite = S("crater", 30, 30);
            scorchSprite = S("scorch", 30, 30); bearTrapSprite = S("bear_trap", 30, 30); blastImage = S("blast", 30, 30);
            sparkImage = S("spark", 10, 10); trailImage = S("trail", 20, 20); flagClothImage = S("flag_cloth", 20, 20);
            flagPoleImage = S("flag_pole", 10, 30); workerGainImage = S("worker_gain", 20, 20); workerDebrisSprite = S("worker_debris", 10, 10);
            break;
        case 5:
            spriteType1 = S("item1", 30, 30); spriteType2 = S("item2", 30, 30); spriteType3 = S("item3", 30, 30);
            spriteType4 = S("item4", 30, 30); spriteType5 = S("item5", 30, 30); spriteType6 = S("item6", 30, 30);
            spriteType7 = S("item7", 30, 30); spriteType8 = S("item8", 30, 30); spriteType9 = S("item9", 30, 30);
            spriteType10 = S("item10", 30, 30); spriteType11 = S("item11", 30, 30); spriteType12 = S("item12", 30, 30);
            spriteType13 = S("item13", 30, 30); spriteType14 = S("item14", 30, 30); spriteType15 = S("item15", 30, 30);
            break;
        case 16:
            towerSprite1 = S("fx_bolt", 30, 30); towerSprite2 = S("fx_impact", 30, 30); towerSprite4 = S("fx_blast", 60, 60);
            towerSprite5 = S("fx_ice", 30, 30); towerSprite7 = S("fx_poison", 30, 30); towerSprite8 = S("fx_stun", 30, 30);
            effectSprite = S("fx_shadow", 30, 15); effectSprite4 = S("fx_blast_shadow", 60, 30); overlaySprite2 = S("fx_impact_shadow", 30, 15);
            actorSprite = S("fx_actor", 30, 30); shadow = S("actor_shadow", 20, 10);
            ammoSprite1 = S("fx_dust", 10, 10); ammoSprite4 = S("fx_spark", 10, 10); ammoSprite5 = S("fx_rock", 10, 10);
            ammoSprite7 = S("fx_gas", 10, 10); ammoSprite8 = S("fx_water", 10, 10);
            break;
        }
    }

    // ==== world update =====================================================================

    private void update()
    {
        if (cells == null)
            return;
        tick++;
        gameTime++;
        if (shakeTime > 0)
            shakeTime--;
        // The held direction is applied each tick, before any unit moves, as long as the hero is
        // alive.
        if (player != null && heldDir >= 0 && !player.isDead())
            player.turnAndMove((byte) heldDir, true);
        for (int i = 0; i < units.size(); i++)
            ((PlayerStats) units.elementAt(i)).move();
        // Lists that drop finished entries run from back to front, so removing element i does not
        // skip the one after it.
        for (int i = battleUnits.size() - 1; i >= 0; i--) {
            BattleUnit b = (BattleUnit) battleUnits.elementAt(i);
            b.updateUnit();
            if (b.finished)
                battleUnits.removeElementAt(i);
        }
        for (int i = buildings.size() - 1; i >= 0; i--) {
            Building b = (Building) buildings.elementAt(i);
            b.update();
            if (b.consumed)
                buildings.removeElementAt(i);
        }
        for (int i = towers.size() - 1; i >= 0; i--) {
            Tower t = (Tower) towers.elementAt(i);
            t.move();
            if (t.finished)
                towers.removeElementAt(i);
        }
        for (int i = actors.size() - 1; i >= 0; i--) {
            Actor a = (Actor) actors.elementAt(i);
            a.update();
            if (a.done)
                actors.removeElementAt(i);
        }
        for (int i = projectiles.size() - 1; i >= 0; i--) {
            Projectile p = (Projectile) projectiles.elementAt(i);
            p.update();
            if (p.done)
                projectiles.removeElementAt(i);
        }
        for (int i = launchers.size() - 1; i >= 0; i--) {
            Launcher l = (Launcher) launchers.elementAt(i);
            l.update();
            if (l.expired)
                launchers.removeElementAt(i);
        }
        // Debris beyond 60 is removed from the front, the oldest: with 63 pieces the first three
        // go, from the list and from their cells.
        for (int i = 0; i < debris.size(); i++)
            ((Unit) debris.elementAt(i)).update();
        // debris beyond the cap expires oldest first
        while (debris.size() > 60)
            removeDebris((Unit) debris.elementAt(0));
        // so do ground decals (fixed ones stay)
        for (int i = 0; objects.size() > 80 && i < objects.size(); )
            if (((MapObject) objects.elementAt(i)).fixed)
                i++;
            else
                objects.removeElementAt(i);
        // Every tile object on the whole map is updated, not only those in the visible zone.
        for (int x = 0; x < mapWidth; x++)
            for (int y = 0; y < mapHeight; y++)
                if (cells[x][y].content != null)
                    cells[x][y].content.update();
        for (int i = 0; i < enemyList.size(); i++)
            ((Spawner) enemyList.elementAt(i)).tick();
        for (int i = 0; i < triggerList.size(); i++) {
            Trigger t = (Trigger) triggerList.elementAt(i);
            t.update();
            // the delay countdown of chained triggers runs here
            if (t.pending && t.delayTicks > 0L && --t.delayTicks == 0L) {
                t.pending = false;
                t.activate(t.pendingTarget);
            }
        }
        for (int i = 0; i < decorations.size(); i++)
            ((GameObject) decorations.elementAt(i)).move();
        // The camera follows the units' new positions before the result is checked.
        updateCamera();
        checkResult();
    }

    /**
     * Removes the unit from the debris list and empties its slot in its cell; the cell array keeps
     * its size.
     */
    private static void removeDebris(Unit u)
    {
        debris.removeElement(u);
        if (cells != null && u.cellX >= 0 && u.cellY >= 0 && u.cellX < mapWidth && u.cellY < mapHeight) {
            Unit[] a = cells[u.cellX][u.cellY].units;
            if (a != null)
                for (int i = 0; i < a.length; i++)
                    if (a[i] == u)
                        a[i] = null;
        }
    }

    /** Win: the local player reaches the set objective; lose: the local player is dead. */
    private void checkResult()
    {
        if (player == null)
            return;
        if (result == 0) {
            // Death is checked first, so a hero who dies on the objective cell loses.
            if (player.isDead())
                result = 2;
            else if (objective.state == 0 && player.cellX == objective.x && player.cellY == objective.y)
                result = 1;
            if (result != 0) {
                resultTick = tick;
                // In a network game the decision goes to the peers as T_END {id, result}; replay
                // turns it into their own result.
                if (!isLocalGame())
                    out(new byte[] { T_END, player.id, (byte) result });
            }
        } else if (tick - resultTick == 75L) {
            endMatch();
        }
    }

    /**
     * Back to GameMenu's result screens: startShop(0) "Level completed!" (OK plays the next level),
     * 1 "To be continued..." after the last campaign map, 2 "Oops! Try again..." (OK replays it).
     * A won campaign level is saved first (syncStats needs frameCount 0): the next level becomes the
     * current one and counts as reached.
     */
    private void endMatch()
    {
        heldDir = -1;
        if (result == 1 && isLocalGame()) {
            // subMode becomes the next level; mode keeps the highest level reached, so replaying
            // an early level does not lower it.
            GameConfig.subMode = (byte) (level + 1);
            if (GameConfig.mode < GameConfig.subMode)
                GameConfig.mode = GameConfig.subMode;
            // The level's score is added to the running total before the save.
            GameConfig.lastTick += scores[player.id & 127];
            GameMenu.syncStats(player);
        }
        if (GameConfig.menu != null)
            GameConfig.menu.startShop(result != 1 ? 2 : !isLocalGame() || GameConfig.mapExists(level) ? 0 : 1);
    }

    private static void updateCamera()
    {
        int sw = GameConfig.displayWidth, sh = GameConfig.displayHeight;
        GameObject t = followTarget;
        // With no target set and followAny on, the first living unit in the list is followed.
        if (t == null && followAny && units != null)
            for (int i = 0; i < units.size() && t == null; i++)
                if (!((PlayerStats) units.elementAt(i)).isDead())
                    t = (GameObject) units.elementAt(i);
        if (t != null) {
            // posX/10 is taken as the pixel position; the camera closes a third of the gap each
            // update. With the target at pixel 300 on a 240-wide screen, tx is 180 and the camera
            // goes 0, 60, 100, 126, and so on.
            int tx = t.posX / 10 - sw / 2, ty = t.posY / 10 - sh / 2;
            cameraX += (tx - cameraX) / 3;
            cameraY += (ty - cameraY) / 3;
        }
        // The upper limit is applied first and 0 last, so a map narrower than the screen (negative
        // maxX) still gets camera 0.
        int maxX = mapWidth * 30 - sw, maxY = mapHeight * 30 - sh;
        cameraX = cameraX > maxX ? maxX : cameraX;
        cameraY = cameraY > maxY ? maxY : cameraY;
        cameraX = cameraX < 0 ? 0 : cameraX;
        cameraY = cameraY < 0 ? 0 : cameraY;
        // The visible zone is the first cell under the camera plus the screen width in cells and
        // two more: a 240-pixel screen gives 10 cells.
        zoneX = cameraX / 30;
        zoneY = cameraY / 30;
        zoneWidth = sw / 30 + 2;
        zoneHeight = sh / 30 + 2;
        // bounds widens the zone by two cells on each side, clamped at 0 on the low side only.
        boundsX = zoneX > 2 ? zoneX - 2 : 0;
        boundsY = zoneY > 2 ? zoneY - 2 : 0;
        boundsWidth = zoneWidth + 4;
        boundsHeight = zoneHeight + 4;
    }

    /** Rebuilds the floor grid from the cells: floor ground, no wall overlay, no blocking object (open gates pass). */
    public static void refreshTiles()
    {
        if (cells == null)
            return;
        // Reallocated only when the width differs from the map's.
        if (floorGrid == null || floorGrid.length != mapWidth)
            floorGrid = new byte[mapWidth][mapHeight];
        for (int x = 0; x < mapWidth; x++)
            for (int y = 0; y < mapHeight; y++) {
                Cell c = cells[x][y];
                // A cell is free with no tile object, with one whose frame is -1, or with a gate
                // while gateOpen is set; it also needs ground above 0 and no overlay.
                boolean free = c.content == null || c.content.frame == -1 || c.content.isGates && gateOpen;
                floorGrid[x][y] = (byte) (c.ground > 0 && c.overlay <= 0 && free ? 1 : 0);
            }
    }

    // ==== queries and commands =============================================================

    public static boolean isLocalGame()
    {
        return connType == 0;
    }

    /** 2 = capture the flag (team game), 1 = multiplayer, 0 = campaign. */
    public static int gameMode()
    {
        return GameConfig.gameState;
    }

    /** Gate triggers (kinds 3 and 4) are placed in campaign maps only. */
    public static boolean extrasEnabled()
    {
        return connType == 0;
    }

    public static boolean isScriptedMode()
    {
        return connType == 0 && GameConfig.gameState == 0;
    }

    public static boolean isHardMode()
    {
        // Trigger: target mode 0 (the local player alone) holds where there is one local player
        return isLocalGame();
    }

    /** A side takes part when a unit of that team is alive. */
    public static boolean isKindAvailable(int side)
    {
        // A side counts as present while any of its units is alive; units of other teams are
        // skipped.
        for (int i = 0; i < units.size(); i++) {
            PlayerStats u = (PlayerStats) units.elementAt(i);
            if (u.team == side && !u.isDead())
                return true;
        }
        return false;
    }

    /** Slot of the flag the unit carries (0 = flag A, 1 = flag B), -1 if none. */
    public static int slotOf(PlayerStats unit)
    {
        if (flagA != null && flagA.carrier == unit)
            return 0;
        if (flagB != null && flagB.carrier == unit)
            return 1;
        return -1;
    }

    public static void releaseSlot(int side)
    {
        // Side 0 is flag A and side 1 flag B; any other side does nothing. The flag loses its
        // carrier and goes back home.
        Flag f = side == 0 ? flagA : side == 1 ? flagB : null;
        if (f != null) {
            f.carrier = null;
            f.cellX = f.homeX;
            f.cellY = f.homeY;
        }
    }

    public static void addScore(int amount, int playerId)
    {
        // & 127 keeps the index in 0..127: id -1 adds to entry 127.
        scores[playerId & 127] += amount;
    }

    public static void addGold(int amount, int playerId)
    {
        PlayerStats u = PlayerStats.findById((byte) playerId);
        // Gold goes to team & 3 (team 5 counts as 1); an unknown player or a negative team pays
        // side 0. The same amount also adds to that player's score.
        int side = u != null && u.team >= 0 ? u.team & 3 : 0;
        gold[side] += amount;
        addScore(amount, playerId);
    }

    public static void shakeScreen(int strength, int duration)
    {
        // A new shake replaces the running one; drawWorld uses strength while update counts the
        // time down.
        shakeStrength = strength;
        shakeTime = duration;
    }

    public static void setFollowTarget(GameObject target, boolean anyUnit)
    {
        followTarget = target;
        followAny = anyUnit;
    }

    /**
     * Opens or closes the gate: cells of tile objects tagged "gates" become walkable or blocked. Every
     * blocking check (PlayerStats.canMoveDir, MapObject2.isTileBlocked, shots) reads the cell content,
     * so an open gate leaves its cell and closing puts it back.
     */
    public static void setGateOpen(boolean open)
    {
        gateOpen = open;
        // Opening moves every gate tile object off its cell into openGates, so the cells are empty
        // for every blocking check.
        for (int x = 0; open && cells != null && x < mapWidth; x++)
            for (int y = 0; y < mapHeight; y++)
                if (cells[x][y].content != null && cells[x][y].content.isGates) {
                    openGates.addElement(cells[x][y].content);
                    cells[x][y].content = null;
                }
        // Closing puts each gate back on the cell at its posX/30, posY/30 only if that cell is
        // still empty, then forgets the list.
        for (int i = 0; !open && cells != null && i < openGates.size(); i++) {
            MapObject2 g = (MapObject2) openGates.elementAt(i);
            if (cells[g.posX / 30][g.posY / 30].content == null)
                cells[g.posX / 30][g.posY / 30].content = g;
        }
        if (!open)
            openGates.removeAllElements();
        // The floor grid is rebuilt in both cases.
        refreshTiles();
    }

    /**
     * Gate tile objects taken off the map while the gate is open.
     */
    private static Vector openGates = new Vector();

    /** The cell steps cells from (x, y) in direction dir, or null off the map. */
    public static byte[] cellAlong(byte x, byte y, byte dir, byte steps)
    {
        // dir & 3 keeps any byte in 0..3, so dir 7 acts as 3; steps scales one cell's offset.
        int nx = x + GameConfig.dirX[dir & 3] * steps, ny = y + GameConfig.dirY[dir & 3] * steps;
        if (nx < 0 || ny < 0 || nx >= mapWidth || ny >= mapHeight)
            return null;
        return new byte[] { (byte) nx, (byte) ny };
    }

    /** Terrain value of a cell: floor details (ground 28..36) are rough ground, -1; else 0. */
    public static byte getTerrain(byte x, byte y)
    {
        // A cell off the map, or no map at all, counts as plain ground (0).
        if (cells == null || x < 0 || y < 0 || x >= mapWidth || y >= mapHeight)
            return 0;
        return (byte) (cells[x][y].ground > 27 ? -1 : 0);
    }

    public static int terrainSpeed(byte x, byte y)
    {
        // Gives the same value as getTerrain: -1 on floor details, 0 elsewhere.
        return getTerrain(x, y);
    }

    /** The decoration of kind type on cell (x, y), or null. */
    public static GameObject objectAt(int x, int y, int type)
    {
        if (cells == null || x < 0 || y < 0 || x >= mapWidth || y >= mapHeight)
            return null;
        // Lower decorations are searched before upper ones; the first with a matching kind wins.
        for (int pass = 0; pass < 2; pass++) {
            int[] d = pass == 0 ? cells[x][y].lowerDecor : cells[x][y].upperDecor;
            if (d != null)
                for (int i = 0; i < d.length; i++)
                    if (d[i] >= 0 && d[i] < decorations.size()) {
                        GameObject o = (GameObject) decorations.elementAt(d[i]);
                        if (o.kind == type)
                            return o;
                    }
        }
        return null;
    }

    // ==== singleton: objects and session queries ===========================================

    /** Registers a movable unit (debris, map object); inCell also lists it in its cell. */
    public final void addParticle(Unit u, boolean inCell)
    {
        // The unit always joins the debris list; the cell list is only touched when inCell is set
        // and the cell is on the map.
        debris.addElement(u);
        if (inCell && cells != null && u.cellX >= 0 && u.cellY >= 0 && u.cellX < mapWidth && u.cellY < mapHeight) {
            Cell c = cells[u.cellX][u.cellY];
            // A cell's unit array starts with 4 slots and fills the first empty one; when all are
            // taken it doubles, so the fifth unit goes to index 4 of an 8-slot array.
            if (c.units == null)
                c.units = new Unit[4];
            for (int i = 0; i < c.units.length; i++)
                if (c.units[i] == null) {
                    c.units[i] = u;
                    return;
                }
            Unit[] a = new Unit[c.units.length * 2];
            System.arraycopy(c.units, 0, a, 0, c.units.length);
            a[c.units.length] = u;
            c.units = a;
        }
    }

    /** Slot 1 is this device (host), slot n >= 2 the client with session id n. */
    public final boolean hasHumanPlayer(byte slot)
    {
        if (slot == 1)
            return true;
        // With two clients connected, slots 2 and 3 are human and slot 4 is not; in a local game
        // only slot 1 is.
        return !isLocalGame() && channelRef != null && slot - 1 <= channelRef.count();
    }

    public final boolean isRemotePlayer(byte playerId)
    {
        return !isLocalGame() && playerId >= 2 && hasHumanPlayer(playerId);
    }

    public final boolean isPaused()
    {
        // The world counts as paused while hidden, while loading, or while a menu screen lies over
        // it.
        return paused || !loaded || GameConfig.frameCount != 0;
    }

    // ==== network: message codec ===========================================================
    // First byte = type (SyncChannel reserves 1, 14, 15 and 101..111); then the fields in order.
    static final byte T_POS = 20, T_STATUS = 21, T_KNOCK = 22, T_DEATH = 23, T_HEALTH = 24, T_AMMO = 25;
    static final byte T_ITEMCOUNT = 26, T_ITEMUSE = 27, T_ABILITY = 28, T_INTERACT = 29, T_OBJHEALTH = 30;
    static final byte T_POST = 31, T_MOVE = 32, T_SPAWNED = 33, T_START = 34, T_PROFILE = 35, T_END = 36;
    static final byte T_SYNC = 37, T_DROP = 38;

    private final void out(byte[] msg)
    {
        // Nothing leaves the device in a local game.
        if (isLocalGame())
            return;
        try {
            if (isServer) {
                if (channelRef != null)
                    channelRef.send(msg);
            } else if (screenRef != null) {
                screenRef.sendBytes(msg);
            }
        } catch (Exception e) {
            GameConfig.appendLog("send: " + e);
        }
    }

    /** Every loop pass: received messages go to the world (resendPending), queued ones leave (flush). */
    private void pumpNetwork()
    {
        try {
            if (channelRef != null) {
                channelRef.closeAll();
                channelRef.flushAll();
            } else if (screenRef != null && screenRef.canvasRef != null) {
                screenRef.resetCanvas();
                screenRef.flushCanvas();
            }
        } catch (Exception e) {
            GameConfig.appendLog("net: " + e);
        }
    }

    /**
     * The type byte, then each value's low byte, then, when a tail is given, its length byte and
     * its bytes. msg(T_POS, {3, 4, 5}, null) gives {20, 3, 4, 5}.
     */
    private static byte[] msg(int type, int[] v, byte[] tail)
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(type);
        for (int i = 0; i < v.length; i++)
            b.write(v[i]);
        if (tail != null) {
            b.write(tail.length);
            b.write(tail, 0, tail.length);
        }
        return b.toByteArray();
    }

    /**
     * Inserts the four bytes of value at offset at and shifts the rest right; at may equal the
     * length, which appends.
     */
    private static byte[] withInt(byte[] m, int at, int value)
    {
        byte[] iv = GameConfig.intToBytes(value);
        byte[] r = new byte[m.length + 4];
        System.arraycopy(m, 0, r, 0, at);
        System.arraycopy(iv, 0, r, at, 4);
        System.arraycopy(m, at, r, at + 4, m.length - at);
        return r;
    }

    private static int intAt(byte[] m, int at)
    {
        // Reads the four bytes that withInt wrote at offset at.
        return GameConfig.bytesToInt(new byte[] { m[at], m[at + 1], m[at + 2], m[at + 3] });
    }

    private static int b(boolean v)
    {
        return v ? 1 : 0;
    }

    public final void sendPosition(byte id, byte x, byte y)
    {
        out(msg(T_POS, new int[] { id, x, y }, null));
    }

    public final void sendStatus(byte id, byte type, byte[] data)
    {
        out(msg(T_STATUS, new int[] { id, type }, data));
    }

    public final void sendKnockBack(byte id, byte x, byte y, byte dir, byte steps, boolean sliding, boolean fast, boolean spin, byte extraSpeed, byte attacker, byte sound, byte effect)
    {
        out(msg(T_KNOCK, new int[] { id, x, y, dir, steps, b(sliding), b(fast), b(spin), extraSpeed, attacker, sound, effect }, null));
    }

    public final void sendDeath(byte id, int x, int y, byte killer, byte source, boolean wreck, boolean flag)
    {
        // The base is 6 bytes {23, id, killer, source, wreck, flag}; y is appended at 6, then x is
        // inserted at 6, pushing y to 10. The message ends with x at 6..9 and y at 10..13.
        out(withInt(withInt(msg(T_DEATH, new int[] { id, killer, source, b(wreck), b(flag) }, null), 6, y), 6, x));
    }

    public final void sendHealth(byte id, int health, boolean healEffect, boolean overheal)
    {
        // {24, id, heal, overheal} is four bytes, so health lands at offset 4, where replay reads
        // it.
        out(withInt(msg(T_HEALTH, new int[] { id, b(healEffect), b(overheal) }, null), 4, health));
    }

    public final void sendAmmo(byte id, byte ability, int value)
    {
        // Ammo and item-count messages put their int at offset 3, after type, id and index.
        out(withInt(msg(T_AMMO, new int[] { id, ability }, null), 3, value));
    }

    public final void sendItemCount(byte id, byte item, int value)
    {
        out(withInt(msg(T_ITEMCOUNT, new int[] { id, item }, null), 3, value));
    }

    public final void sendItemUse(byte id, byte item)
    {
        out(msg(T_ITEMUSE, new int[] { id, item }, null));
    }

    public final void sendAbility(byte id, byte x, byte y, byte ability, byte[] data)
    {
        out(msg(T_ABILITY, new int[] { id, x, y, ability }, data));
    }

    public final void sendInteract(byte id, byte x, byte y, boolean battleUnitsOnly, boolean buildingsOnly)
    {
        out(msg(T_INTERACT, new int[] { id, x, y, b(battleUnitsOnly), b(buildingsOnly) }, null));
    }

    public final void sendObjectHealth(byte x, byte y, int health)
    {
        out(withInt(msg(T_OBJHEALTH, new int[] { x, y }, null), 3, health));
    }

    /** Flag/building event from the deciding side: peers show the same gold and score. */
    public final void post(int side, int code, int unitId, int x, int y, int sub)
    {
        out(msg(T_POST, new int[] { side, code, unitId, x, y, sub }, null));
    }

    public final void playMove(byte id, byte x, byte y, byte dir, boolean hurried)
    {
        out(msg(T_MOVE, new int[] { id, x, y, dir, b(hurried) }, null));
    }

    public final void onPlayerSpawned()
    {
        if (!isServer && player != null)
            out(msg(T_SPAWNED, new int[] { player.id }, null));
    }

    /** Client: its profile (after the shop) goes to the server as {peerId, 14 ammo, 11 skill levels, 5 item counts} (ints). */
    public final void sendTo(int peerId, Object profile)
    {
        PlayerStats p = (PlayerStats) profile;
        // After {35, peerId} come 30 ints: ammo at 2..57, skill levels from 2 + 14 * 4 = 58 and
        // item counts from 58 + 11 * 4 = 102, the offsets replay reads.
        byte[] m = msg(T_PROFILE, new int[] { peerId }, null);
        for (int i = 0; i < 30; i++)
            m = withInt(m, m.length, i < 14 ? p.ammo[i] : i < 25 ? p.skillLevels[i - 14] : p.itemCounts[i - 25]);
        out(m);
    }

    /** Server: resync peer peerId with the full unit state (positions and health). */
    public final void sendSync(byte peerId)
    {
        // Each unit gets one T_POS and one T_HEALTH, sent through out like any other message.
        for (int i = 0; i < units.size(); i++) {
            PlayerStats u = (PlayerStats) units.elementAt(i);
            sendPosition(u.id, u.cellX, u.cellY);
            sendHealth(u.id, u.health, false, false);
        }
    }

    /** Server: drop slot after too many failed sends; its unit dies for everybody. */
    public final void disconnect(byte slot, byte slot2, byte reason)
    {
        // The peers learn of the drop first; then the unit dies here too, unless it is already
        // dead.
        out(msg(T_DROP, new int[] { slot, slot2, reason }, null));
        PlayerStats u = PlayerStats.findById(slot);
        if (u != null && !u.isDead())
            u.die((byte) 0, (byte) 0, false, false);
    }

    // ==== Transport ========================================================================

    /** Replays one received message; false = cannot be applied yet (kept queued). */
    public final boolean trySend(byte[] m, boolean fire)
    {
        // An empty message counts as handled so it leaves the queue.
        if (m == null || m.length == 0)
            return true;
        // Game messages other than T_START stay queued until the world is loaded; other types,
        // such as the envelope, go through.
        if (!loaded && m[0] != T_START && m[0] >= T_POS && m[0] <= T_DROP)
            return false;
        synchronized (lock) {
            return replay(m);
        }
    }

    private boolean replay(byte[] m)
    {
        // the server passes every peer's game message on to the other peers
        if (isServer && m[0] >= T_POS && m[0] <= T_DROP && m[0] != T_SPAWNED && m[0] != T_PROFILE && channelRef != null && m.length > 1)
            channelRef.sendWithKind(m, m[0] == T_POST || m[0] == T_OBJHEALTH ? (byte) -1 : m[1]);
        PlayerStats u = m.length > 1 ? PlayerStats.findById(m[1]) : null;
        // Messages about the local hero are skipped for movement and actions; death, health, ammo
        // and item counts apply to it too.
        boolean own = u != null && u == player;
        switch (m[0]) {
        case T_POS:
            if (u != null && !own) {
                int dx = m[2] - u.cellX, dy = m[3] - u.cellY;
                // A one-cell step gives the direction: (0, 1) is 0, (-1, 0) is 1, (0, -1) is 2,
                // (1, 0) is 3. Any other jump, or a step that cannot be taken, puts the unit
                // straight onto the cell.
                int dir = dx == 0 && dy == 1 ? 0 : dx == -1 && dy == 0 ? 1 : dx == 0 && dy == -1 ? 2 : dx == 1 && dy == 0 ? 3 : -1;
                if (dir < 0 || !u.turnAndMove((byte) dir, true))
                    u.spawnAt(m[2], m[3], false);
                else
                    u.requestStop(); // the sender stopped on the sent cell: its copy's step ends there too
            }
            return true;
        case T_PROFILE:
            if (u != null && !own) {
                // The offsets follow sendTo: 14 ammo ints from 2, 11 skill ints from 58, 5 item
                // ints from 102.
                int[] ammo = new int[14], skills = new int[11], items = new int[5];
                for (int i = 0; i < 14; i++)
                    ammo[i] = intAt(m, 2 + 4 * i);
                for (int i = 0; i < 11; i++)
                    skills[i] = intAt(m, 58 + 4 * i);
                for (int i = 0; i < 5; i++)
                    items[i] = intAt(m, 102 + 4 * i);
                u.restoreStats(ammo, skills, items);
            }
            return true;
        case T_MOVE:
            if (u != null && !own) {
                // the sender's unit stood on the sent cell: its copy ends the step it is on there, then moves on
                u.setCell(m[2], m[3]);
                u.stopMoving();
                u.turnAndMove(m[4], m[5] != 0);
            }
            return true;
        case T_STATUS:
            if (u != null && !own)
                u.applyStatus(m[2], tail(m, 3));
            return true;
        case T_KNOCK:
            if (u != null && !own)
                u.knockBack(m[2], m[3], m[4], m[5], m[6] != 0, m[7] != 0, m[8] != 0, m[9], m[10], m[11], m[12]);
            return true;
        case T_DEATH:
            if (u != null && !u.isDead())
                u.die(m[2], m[3], m[4] != 0, m[5] != 0);
            return true;
        case T_HEALTH:
            if (u != null)
                u.setHealth(intAt(m, 4), 0, 0, m[2] != 0, m[3] != 0);
            return true;
        case T_AMMO:
            if (u != null)
                u.setAmmo(m[2], intAt(m, 3));
            return true;
        case T_ITEMCOUNT:
            if (u != null)
                u.setItemCount(m[2], intAt(m, 3));
            return true;
        case T_ITEMUSE:
            if (u != null && !own)
                u.useItem(m[2], true);
            return true;
        case T_ABILITY:
            if (u != null && !own)
                u.useAbility(m[4], true, m[2], m[3], tail(m, 5));
            return true;
        case T_INTERACT:
            if (u != null && !own)
                u.interact(true, m[2], m[3], m[4] != 0, m[5] != 0);
            return true;
        case T_OBJHEALTH:
            // The cell from m[1], m[2] must lie on the map and hold a tile object; otherwise the
            // message is dropped.
            if (cells != null && m[1] >= 0 && m[2] >= 0 && m[1] < mapWidth && m[2] < mapHeight && cells[m[1]][m[2]].content != null)
                cells[m[1]][m[2]].content.health = intAt(m, 3);
            return true;
        case T_POST:
            // Fields are side, code, unit id, x, y, sub at 1..6. Codes 0 and 2 pay the unit's
            // team: 500 when sub is 2, else 25.
            if (m[2] == 0 || m[2] == 2)
                addGold(m[6] == 2 ? 500 : 25, m[3]);
            return true;
        case SyncChannel.SYNC_BARCODE:
            // client: the server's match envelope {1, source, flag, own id, name length, map name,
            // slots, mode}; the menu then loads that map like the server does
            if (!isServer && screenRef != null && screenRef.canvasRef != null && !mapReady && m.length > 5 && m.length > 6 + (m[4] & 255)) {
                int n = m[4] & 255;
                currentMap = new String(m, 5, n);
                screenRef.setState(m[3]);
                screenRef.sendInt(m[5 + n]);
                GameConfig.gameState = m[6 + n];
                GameConfig.friendlyFire = m[2] != 0;
                GameConfig.menu.startLevel(1, true);
            }
            return true;
        case T_START:
            // Kept queued until this device's map is in place; trySend lets T_START through before
            // loaded is set.
            if (!mapReady)
                return false;
            if (!isServer) {
                // The bytes after the type are what the server's createTeam returned.
                byte[] triples = tailAll(m, 1);
                PlayerStats.spawnAll(triples);
                // The hero is the unit with this client's peer id; without a link, -1 is looked
                // up.
                int me = screenRef != null && screenRef.canvasRef != null ? screenRef.canvasRef.peerId : -1;
                player = PlayerStats.findById((byte) me);
                followTarget = player;
                loaded = true;
                GameConfig.soundEnabled = false;
                // the client's hero, now placed, opens the match's armory (the server's opens in SessionThread)
                restoreHero();
                if (player != null)
                    GameConfig.menu.startShopOrUpdate(player, false);
            }
            return true;
        case T_END:
            if (result == 0 && u != null) {
                // The sender's team sees the sent result, the other team the opposite: 3 - 1 = 2
                // and 3 - 2 = 1. With no local hero the team is compared with -2.
                result = u.team == (player != null ? player.team : -2) ? m[2] : 3 - m[2];
                resultTick = tick;
            }
            return true;
        case T_DROP:
            if (u != null && !u.isDead())
                u.die((byte) 0, (byte) 0, false, false);
            return true;
        }
        return true;
    }

    private static byte[] tail(byte[] m, int at)
    {
        // Null when the message ends before the length byte; otherwise a copy of as many bytes as
        // that byte says, read as 0..255.
        if (m.length <= at)
            return null;
        byte[] r = new byte[m[at] & 255];
        System.arraycopy(m, at + 1, r, 0, r.length);
        return r;
    }

    private static byte[] tailAll(byte[] m, int at)
    {
        // Everything from at to the end, with no length byte.
        byte[] r = new byte[m.length - at];
        System.arraycopy(m, at, r, 0, r.length);
        return r;
    }

    public final boolean isReady()
    {
        // Only the server reports ready.
        return isServer;
    }

    public final void send(byte[] data)
    {
        if (channelRef != null)
            channelRef.send(data);
    }

    public final void log(String msg)
    {
        GameConfig.appendLog(msg);
    }

    /** Slot (peer index) of a queued message: its unit id for the game messages, else 0. */
    public final int receive(byte[] data)
    {
        // For game messages the unit id at offset 1 is the slot; T_START and every other type give
        // 0.
        return data != null && data.length > 1 && data[0] >= T_POS && data[0] <= T_DROP && data[0] != T_START ? data[1] : 0;
    }

    public final void setState(int state)
    {
        // A closed connection during an undecided network match counts as a loss, and the match
        // ends 75 ticks later as usual.
        if (state == 2 && loaded && result == 0 && !isLocalGame()) {
            // connection closed: the match ends
            result = 2;
            resultTick = tick;
        }
    }

    /** True while the world cannot take game messages yet (loading): failures are then not counted. */
    public final boolean isOpen()
    {
        // Also true on a client between loadLevel and T_START.
        return !loaded;
    }

    /** Server: peer peerId is synchronised again; it gets the current unit state. */
    public final void setFlag(int peerId, boolean synced)
    {
        // A peer synchronised again during play gets every unit's position and health; during
        // loading nothing is sent.
        if (synced && loaded)
            sendSync((byte) peerId);
    }

    /** The figure at the tent's door (MapObject2: frames 0..4 follow a unit passing below); loaded with the tent, group 3. */
    public static Sprite tentSprite;
}
