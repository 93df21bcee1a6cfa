/*
 * Runs one grid-based combat unit: its health and segmented health bar, walking and turning
 * between cells, knockbacks, jumps, status effects (stun, poison, charging, invisibility, armor),
 * ability and item use with ammo and cooldowns, death effects and drawing. The constructor
 * registers each unit in Device.units under a free id. The static board grid records which cell
 * each unit currently claims. Once per tick, move() applies any health change queued by setHealth
 * or takeDamage, runs timers and the AI, steps the phase machine (idle, turning, walking, knocked
 * back) and animates the bar; draw and drawHud then render the unit. Game rules are only decided
 * when Device.isServer or Device.isLocalGame() is true, and the results are sent out through the
 * Device.instance.send* calls. Other peers replay what they receive through applyStatus, knockBack
 * and the remote flags. A unit must be spawned with spawnAt or placeUnit before it plays its spawn
 * sequence in move and becomes alive (mode 0).
 */
import javax.microedition.lcdui.Graphics;

public final class PlayerStats extends GameObject {
    /**
     * Set to 4 in move whenever an applied health change is a loss.
     */
    public byte hitTimer = 0;
    /**
     * Set by beginTeleport so that the next spawn animation plays quickSpawnFrames instead of the
     * longer spawnFrames; cleared as soon as that animation starts.
     */
    private boolean startPending = false;
    /**
     * Counts bounce-tile knockbacks in a local game while the unit stays in phase 3; reset
     * whenever the phase is anything else, and above 7 the unit's health is set to 0.
     */
    private int bounceCount;
    /**
     * Remaining footprint pairs to leave behind; set to 8 by a heavy hit or by stepping onto a
     * fixed decal's cell, counted down per cell, and below 5 the footprint frame is offset by 8.
     */
    private int trackCount = 0;
    /**
     * Cell the unit is heading for: setCell sets it to the given cell, turnAndMove sets it to the
     * neighbour in the walking direction, and every completed cell step advances it by one.
     */
    private int moveTargetX, moveTargetY;
    /**
     * Shared grid of unit ids where 0 means free; ids start at 1, so 0 never names a unit. Each
     * unit marks at most one cell: its own cell after setCell, or the cell ahead while walking.
     * clearBoardMark wipes the old mark before a new one is written.
     */
    public static byte[][] board;
    /**
     * id is the lowest value from 1 to 126 not held by a registered unit, chosen in the
     * constructor.
     */
    public byte id, team;
    public String title, subtitle;
    /**
     * homeId is set to the unit's own id by spawnAll and createTeam.
     */
    public int maxHp, homeId;
    /**
     * Selects sprites, stats and behaviour: 0 and the siege kinds 1, 5, 6, 7 and 8 count as heroes
     * in isHero and get ammo, skill and item arrays. Kind 4 never moves and is immune to stun and
     * poison. Kinds 2, 3 and 9 each have their own speed and frame row.
     */
    public byte kind;
    /**
     * Speeds are progress units added per tick, and a cell is passed when progress exceeds 300. At
     * walkSpeed 40 that takes 8 ticks (8 × 40 = 320). framesPerFacing is the number of turning
     * frames per facing in the body sprite, giving 12 turning frames for the four facings.
     */
    private static int walkSpeed = 40, slowSpeed = 20, fastSpeed = 30, knockbackSpeed = 80, framesPerFacing = 3;
    /**
     * First turning frame of each facing, i.e. facing × framesPerFacing, used as the idle frame.
     */
    public static byte[] facingSteps = new byte[]{0, 3, 6, 9};
    /**
     * Walk cycles per facing, indexed by frameKind: row 0 is used by heroes, siege units, kind 2
     * and kind 4, row 1 by kind 3, row 2 by kind 9. Row 0 frames start after the 12 turning
     * frames, and frameIndex maps them back to a facing.
     */
    public static byte[][] downFrames = new byte[][]{{12, 13, 14, 15, 16}, {12, 13, 14, 15}, {0, 1, 2, 3, 4, 5}};
    public static byte[][] leftFrames = new byte[][]{{17, 18, 19, 20, 21}, {16, 17, 18, 19}, {0, 1, 2, 3, 4, 5}};
    public static byte[][] upFrames = new byte[][]{{22, 23, 24, 25, 26}, {20, 21, 22, 23}, {0, 1, 2, 3, 4, 5}};
    public static byte[][] rightFrames = new byte[][]{{27, 28, 29, 30, 31}, {24, 25, 26, 27}, {0, 1, 2, 3, 4, 5}};
    /**
     * Row of the walk-cycle tables to use; set per kind in spawnAt.
     */
    private byte frameKind = 0;
    /**
     * frameDelay is the per-frame delay for walk cycles; animMode is passed to playRange when
     * turning and is 2 for kind 4, 0 for kind 9 and 1 for the others.
     */
    private byte frameDelay, animMode;
    /**
     * The long spawn cycle holds frame 0 for eleven steps before running 1 to 8. The quick cycle
     * skips that hold. reverseFrames runs the same frames backwards for a teleport-out.
     */
    private static byte[] spawnFrames = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8};
    private static byte[] quickSpawnFrames = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8};
    private static byte[] reverseFrames = new byte[]{8, 7, 6, 5, 4, 3, 2, 1, 0};
    /**
     * die sets this to 0 right before its effect block, so every stage-0 check in that block
     * passes.
     */
    private byte deathStage;
    private static byte idleStyle = 0;
    /**
     * acted is set to true when the unit dies in a local game and countsAsKill is set.
     */
    public boolean alive = true, acted;
    /**
     * Shared kill counter, incremented in die for local games when the dead unit counts as a kill,
     * is not on team 0 and is not kind 2.
     */
    public static int kills = 0;
    public boolean poisoned;
    /**
     * Poison state: poisonAmount is the remaining total, dealt poisonPerTick at a time once every
     * 25 ticks on the deciding side. poisonHarmless suppresses the damage, and poisonVisible
     * controls the poison status icon.
     */
    private int poisonAmount;
    private byte poisonPerTick = 5;
    private int poisonSource;
    private int poisonAttacker;
    private boolean poisonHarmless, poisonVisible;
    /**
     * Status timers below count ticks, are started at seconds × 25 and are decremented once per
     * move call on the deciding side.
     */
    public boolean charging;
    private int chargeTimer;
    private boolean sparks;
    public boolean invisible;
    private int invisibleTimer;
    public boolean armored;
    private int armorTimer;
    /**
     * -1 means dead or not yet placed, 0 alive, 1 playing the spawn sequence, 2 teleporting out;
     * isAlive is true only for 0, and draw shows the spawn animation for 1 and 2.
     */
    public byte mode;
    /**
     * Destination stored by beginTeleport; move respawns the unit there once the out-animation has
     * finished and 20 ticks have passed since despawnTime.
     */
    private byte pendingX, pendingY;
    private long despawnTime;
    /**
     * Movement phase: 0 idle, 1 turning, 2 walking, 3 knocked back or sliding; turnAndMove only
     * starts from 0, and stopMoving always returns to 0.
     */
    public byte phase;
    public Animation bodyAnim;
    /**
     * spawnAnim exists only for heroes and siege kinds; the bar pieces are the left cap, the
     * repeated middle piece and the right cap of the health bar.
     */
    private Animation spawnAnim, barLeft, barMid, barRight;
    /**
     * overlay is the status icon drawn over a hero and is chosen by updateStatusIcon; overlayBase
     * is the fixed icon of siege kinds 5, 6 and 7 and is drawn only while the unit is visible.
     */
    public Overlay overlay;
    private Overlay overlayBase;
    /**
     * Checked only when a cell boundary is crossed, so a stop request or a stopAt cell takes
     * effect at the next cell, never mid-cell.
     */
    private boolean stopRequested;
    private byte stopAtX, stopAtY;
    public byte facing;
    /**
     * currentSpeed ramps toward speed while walking; moveProgress accumulates currentSpeed each
     * tick and drops by 300 per cell passed.
     */
    private int currentSpeed, speed, moveProgress;
    /**
     * Direction of the current knockback; it replaces facing for velocity and cell stepping while
     * phase is 3, so the unit can be pushed without turning.
     */
    private byte travelDir;
    /**
     * Walking speed saved when a knockback starts and restored by stopMoving; setWalkSpeed writes
     * here instead of speed while phase is 3.
     */
    private int savedSpeed;
    private byte stepsLeft;
    /**
     * True for sliding knockbacks, which keep going for all their steps without per-cell blocking
     * checks and without updating the board mark on each cell.
     */
    public boolean steppedMove;
    /**
     * Damage held back while a knockback runs; stopMoving applies it on the deciding side when
     * phase 3 ends.
     */
    private int knockDamage;
    private int knockAttacker;
    private boolean spinning;
    /**
     * Stun seconds applied if a non-sliding knockback is stopped by a cell with content; set to 2
     * by knockBack effect 2 and cleared once used.
     */
    private byte knockStun;
    /**
     * altitude is in tenths of a pixel and altitudePx is altitude / 10; climbSpeed is added to
     * altitude each tick and reduced by gravity.
     */
    public int altitude, climbSpeed, altitudePx;
    private boolean airborne;
    /**
     * Set by spawnAt and cleared after the unit's first completed cell step.
     */
    public boolean freshSpawn;
    /**
     * Raised for 25 ticks when a sliding knockback completes a cell; while it is raised, touching
     * down on a building cell of type 1 triggers a bounce.
     */
    public boolean landing;
    private byte landingTicks;
    /**
     * True when a walk started from standstill, false when it continues an earlier one; cleared at
     * the first cell boundary that does not stop.
     */
    public boolean moveActive;
    /**
     * Per-tick reduction of climbSpeed while airborne; when 0, Unit.dampingRate << 2 is used instead,
     * and jump never stores less than 1.
     */
    private int gravity;
    /**
     * Facing to turn to once the unit is idle, -1 for none; queuedEffect is shown when that turn
     * ends, and 1 attaches the exhaust actor if the unit then faces direction 0.
     */
    private byte queuedFacing;
    private byte queuedEffect;
    /**
     * Stun state: stunDuration holds seconds still to be applied once the unit stops; stunEndTime
     * is when the stun ends and then, 100 ticks later, when recovered becomes true.
     */
    public boolean stunned;
    private byte stunDuration;
    private long stunEndTime;
    public boolean recovered;
    public BotBrain brain;
    /**
     * blockedByWalls makes cells with content impassable; blockedByUnits makes cells claimed by
     * other ids impassable and is switched on for units with a brain when they are spawned with
     * reset.
     */
    private boolean blockedByWalls, blockedByUnits;
    /**
     * Allocated only for heroes: ammo, activeCounts and lastUseTimes are indexed by ability (14
     * entries), skillLevels has 11 entries and itemCounts 5. An ammo or item count of -1 means
     * unlimited; 0 means none.
     */
    public int[] ammo;
    public int[] activeCounts;
    private long[] lastUseTimes;
    public int[] skillLevels;
    public int extraCount = 0;
    public int lastSlot = -1;
    public int[] itemCounts;
    /**
     * Per-item caps for setItemCount, where -1 means no cap.
     */
    private static int[] itemLimits = new int[]{-1, -1, -1, -1, -1, -1};
    /**
     * Remembers which way the last random turn at a two-way fork went while planning a homing path
     * (1 right, -1 left, 0 no fork); the next fork goes the other way five times in six.
     */
    private byte turnBias = 0;
    /**
     * Set during a knockback for units that have no brain and are not the local player, and on the
     * server for a stunned unit; cleared when the knockback ends or the stun ends.
     */
    public boolean awaitingSync;
    /**
     * Blocks turnAndMove and stops walks at the next cell; set while dead, stunned or knocked
     * back, and cleared by spawning or by the end of those states.
     */
    public boolean locked;
    public long nextActionTime;
    public boolean countsAsKill;
    /**
     * maxHealth comes from baseMaxHealth; health may exceed it only through an overheal and is
     * never set above 2 × maxHealth by move.
     */
    public int maxHealth, health;
    /**
     * True while health is above maxHealth because of an overheal; a plain heal then leaves health
     * unchanged instead of cutting it back to maxHealth.
     */
    private boolean overhealed;
    /**
     * Vertical offset in pixels of the stun icon above the unit, set per kind in spawnAt and
     * beginTeleport.
     */
    private int iconHeight;
    /**
     * Draw offset against the facing direction; move halves it every tick and drops it to 0 below
     * 2, so 10 becomes 5, then 2, then 0.
     */
    public byte recoilPx;
    /**
     * Health bar position in pixels; move eases it a third of the way toward 30 px above the unit
     * each tick.
     */
    private int barX, barY;
    private boolean barVisible;
    private boolean barRefresh;
    /**
     * Tick at which the visible bar starts to fold away.
     */
    private long barHideTime;
    /**
     * Six bar segments: the first three cover normal health and the last three appear only when
     * overhealed. segments holds -1 (not shown), 0 (empty), 1 (half) or 2 (full). barFrame is the
     * pip frame drawn and barTarget the frame it steps toward every second tick, -1 once reached.
     */
    private byte[] barTarget = new byte[]{0, 0, 0, 0, 0, 0};
    private byte[] barFrame = new byte[]{0, 0, 0, 0, 0, 0};
    private byte[] segments = new byte[]{2, 2, 2, -1, -1, -1};
    /**
     * Health change queued by setHealth and applied on the next move call, together with who
     * caused it and how it is shown.
     */
    private int newHealth;
    private int damageAttacker;
    private int damageSource;
    private boolean healthChangePending;
    private boolean showHealEffect;
    private boolean allowOverheal;
    private boolean killFlag;
    /**
     * Effect actors owned by the unit and removed or expired when their status ends.
     */
    private Actor stunIcon, exhaustFx;
    private Launcher poisonFx;
    public boolean alertedNearby = false;

    /**
     * Fills the unit's per-kind animations and stats, but leaves it off the map (cell -1, -1, mode
     * -1, locked) until spawnAt places it. Kinds 2, 3, 4 and 9 get no spawn animation, so they
     * must never take the spawn path in move.
     */
    public PlayerStats(byte kind, byte team) {
        super((byte) -1, (byte) -1, 0, 0);
        this.kind = kind;
        this.team = team;
        this.title = "";
        this.subtitle = "";
        // The grid is created once for all units from the map size at first construction; it is
        // not resized later.
        if (board == null)
            board = new byte[Device.mapWidth][Device.mapHeight];
        switch (this.kind) {
            case 0:
                this.bodyAnim = new Animation(Device.heroSprite);
                this.spawnAnim = new Animation(Device.heroSpawnSprite);
                break;
            case 1:
            case 5:
            case 6:
            case 7:
            case 8:
                this.bodyAnim = new Animation(Device.siegeSprite);
                this.spawnAnim = new Animation(Device.siegeSpawnSprite);
                break;
            case 2:
                this.bodyAnim = new Animation(Device.slowUnitSprite);
                break;
            case 3:
                this.bodyAnim = new Animation(Device.lightUnitSprite);
                break;
            case 4:
                this.bodyAnim = new Animation(Device.towerSprite);
                break;
            case 9:
                this.bodyAnim = new Animation(Device.smallUnitSprite);
                break;
            default:
                break;
        }
        // By default walls block the unit and other units do not; spawnAt switches unit blocking
        // on for units with a brain.
        this.blockedByWalls = true;
        this.blockedByUnits = false;
        this.mode = -1;
        this.locked = true;
        this.nextActionTime = 0L;
        // take the first free id and register the unit
        for (byte slot = 1; slot < 127; slot++) {
            // The unit is added to Device.units in the same step that takes the id, so the next
            // constructed unit already sees this id as taken. If ids 1 to 126 are all in use, the
            // unit is not registered and its id stays 0.
            if (findById(slot) == null) {
                Device.units.addElement(this);
                this.id = slot;
                break;
            }
        }
        this.barLeft = new Animation(Device.barLeftSprite);
        this.barMid = new Animation(Device.barMidSprite);
        this.barRight = new Animation(Device.barRightSprite);
        // Only heroes and siege kinds get these arrays; every method that reads ammo, skillLevels,
        // itemCounts or lastUseTimes assumes a hero, except bonusDamage, which catches the
        // failure.
        if (isHero()) {
            this.ammo = new int[14];
            this.activeCounts = new int[14];
            this.lastUseTimes = new long[14];
            this.skillLevels = new int[11];
            this.itemCounts = new int[5];
        }
        // Must come after the arrays are allocated, because a kind 0 unit's base health reads
        // skillLevels[0]; at level 0 this gives 90.
        this.maxHealth = baseMaxHealth();
        this.health = this.maxHealth;
    }

    /**
     * True for kind 0 and for every siege kind checked by isSiege.
     */
    private boolean isHero() {
        if (this.kind != 0 && !isSiege())
            return false;
        return true;
    }

    private boolean isSiege() {
        if (this.kind != 1 && this.kind != 7 &&
          this.kind != 5 && this.kind != 6 && this.kind != 8)
            return false;
        return true;
    }

    /**
     * Copies fixed counts of 14 ammo values, 11 skill levels and 5 item counts, so all three
     * arrays must be at least that long and the unit must be a hero. maxHealth is recomputed
     * because skill 0 raises it, but health is left as it is.
     */
    public final void restoreStats(int[] ammoValues, int[] skills, int[] items) {
        for (int i = 0; i < 14; i++)
            this.ammo[i] = ammoValues[i];
        for (int i = 0; i < 11; i++)
            this.skillLevels[i] = skills[i];
        for (int i = 0; i < 5; i++)
            this.itemCounts[i] = items[i];
        this.maxHealth = baseMaxHealth();
    }

    /**
     * Starts a teleport to the given cell: mode 2 makes move run the spawn-animation branch.
     * Negative targets are ignored. Only units with a spawn animation can use it, since it writes
     * spawnAnim.frame.
     */
    public final void beginTeleport(byte targetX, byte targetY) {
        if (targetX >= 0 && targetY >= 0) {
            this.mode = 2;
            this.pendingX = targetX;
            this.pendingY = targetY;
            this.animMode = 1;
            this.queuedFacing = -1;
            this.facing = 0;
            this.frameDelay = 0;
            this.speed = walkSpeed;
            this.frameKind = 0;
            this.iconHeight = 25;
            // Frame 8 is the last index of the spawn frame tables, so move first plays
            // reverseFrames as the out-animation before respawning at pendingX, pendingY.
            this.spawnAnim.frame = 8;
            this.startPending = true;
            // The respawn waits until at least 20 ticks after this stamp.
            this.despawnTime = Device.tick;
        }
    }

    /**
     * Places the unit on a cell in spawning mode 1. Heroes and siege kinds then play their spawn
     * sequence in move; kinds 2, 3, 4 and 9 become alive (mode 0) at once. With reset, every
     * status is cleared and health is refilled. Without reset (a teleport arrival), health,
     * statuses and the bar are left as they were.
     */
    public final void spawnAt(byte x, byte y, boolean reset) {
        if (x < 0 || y < 0)
            return;
        this.mode = 1;
        this.animMode = 1;
        this.queuedFacing = -1;
        this.stopRequested = false;
        this.freshSpawn = true;
        // stun(-1) ends any stun; each active status is switched off without broadcasting, and
        // icon 0 clears the overlay.
        if (reset) {
            stun((byte) -1);
            if (this.charging && this.chargeTimer != -2)
                setCharging((byte) -1, false);
            if (this.invisible)
                setInvisible((byte) -1, false);
            if (this.poisoned)
                poison(0, 0, 0, false, false, false);
            if (this.armored)
                setArmored((byte) -1, false);
            updateStatusIcon((byte) 0, false);
        }
        this.facing = 0;
        // Claims the new cell on the board before stopMoving, so stopMoving's own setCell keeps
        // the same mark.
        setCell(x, y);
        stopMoving();
        // The bar jumps straight to the unit instead of easing in from its previous place, and
        // layoutSlots without animation rebuilds the segments for full health.
        if (reset) {
            this.health = this.maxHealth;
            this.barX = this.posX / 10;
            this.barY = this.posY / 10;
            this.barVisible = false;
            layoutSlots(false);
        }
        // Heroes start 320 px up and fall under gravity; the hero branch of move waits until they
        // have landed before finishing the spawn.
        if (this.kind == 0) {
            this.frameDelay = 0;
            this.speed = walkSpeed;
            this.frameKind = 0;
            this.iconHeight = 25;
            this.spawnAnim.frame = 0;
            // heroes drop in from above
            this.airborne = true;
            this.altitude = 3200;
            this.altitudePx = 320;
        } else if (isSiege()) {
            this.frameDelay = 0;
            this.speed = walkSpeed;
            this.frameKind = 0;
            this.iconHeight = 25;
            this.spawnAnim.frame = 0;
            byte cx = this.cellX;
            byte cy = this.cellY;
            PlayerStats[] others;
            // Only the deciding side pushes units, and only when the floor grid exists; the pushes
            // reach other peers through knockBack's own broadcast.
            if ((Device.isServer || Device.isLocalGame()) && Device.floorGrid != null &&
              (others = findUnitsAt(this.cellX, this.cellY, 0, null)) != null && others.length != 0) {
                byte dir = (byte) GameConfig.random.nextInt(4);
                for (int i = 0; i < others.length; i++) {
                    if (others[i] != this) {
                        others[i].knockBack(cx, cy, dir, (byte) 6, true, false, true, (byte) 0, this.id, (byte) 3, (byte) 1);
                        // A knockback that could not start leaves the victim outside phase 3, so
                        // the second attempt tries the reverse direction.
                        if (others[i].phase != 3) {
                            others[i].knockBack(cx, cy, BotBrain.turnBack(dir), (byte) 6, true, false, true, (byte) 0, this.id, (byte) 3, (byte) 1);
                        }
                        if (others[i].phase == 3) {
                            others[i].knockDamage = 30;
                        } else {
                            others[i].takeDamage(30, this.id, -1, false);
                        }
                    }
                }
            }
        } else if (this.kind == 2) {
            // Kind 2 walks slowly with a tall icon offset and is alive and unlocked immediately.
            this.frameDelay = 2;
            this.speed = slowSpeed;
            this.frameKind = 0;
            this.iconHeight = 50;
            this.mode = 0;
            this.locked = false;
            // A -2 argument counts as "on" in setCharging and gives a negative timer (-50), which
            // the per-tick countdown in move never brings to exactly 0, so the charge stays on.
            setCharging((byte) -2, false);
        } else if (this.kind == 3) {
            this.frameDelay = 2;
            this.speed = fastSpeed;
            this.frameKind = 1;
            this.iconHeight = 15;
            this.mode = 0;
            this.locked = false;
        } else if (this.kind == 4) {
            // Kind 4 has speed 0 and animMode 2, and canMoveDir always refuses it, so it never
            // leaves its cell.
            this.animMode = 2;
            this.frameDelay = 2;
            this.speed = 0;
            this.frameKind = 0;
            this.iconHeight = 25;
            this.mode = 0;
            this.locked = false;
        } else if (this.kind == 9) {
            this.animMode = 0;
            this.frameDelay = 0;
            this.speed = fastSpeed;
            this.frameKind = 2;
            this.iconHeight = 15;
            this.mode = 0;
            this.locked = false;
        }
        // Units with a brain are blocked by other units, and their AI starts fresh only on a full
        // reset.
        if (this.brain != null && reset) {
            this.blockedByUnits = true;
            this.brain.initialize();
        }
    }

    public static void spawnAll(byte[] data) {
        // data holds triplets of x, y and team, one per hero; every third byte is the team passed
        // to the constructor. Negative coordinates leave that unit unplaced because spawnAt
        // ignores them.
        for (int i = 0; i < data.length / 3; i++) {
            PlayerStats unit;
            (unit = new PlayerStats((byte) 0, data[i * 3 + 2])).spawnAt(data[i * 3], data[i * 3 + 1], true);
            unit.homeId = unit.id;
        }
    }

    /**
     * Creates count hero units, places each at a spawn point and returns triplets of x, y and team
     * in the same layout spawnAll reads. A unit with no free point gets x and y of -1 and stays
     * registered but unplaced.
     */
    public static byte[] createTeam(int count) {
        byte[] result = new byte[count * 3];
        byte team = -1;
        for (int i = 0; i < count; i++) {
            // In team mode the layout decides: layout 0 alternates teams 0 and 1; layout 1 gives
            // humans their lobby team (slot 0 uses the local player's team) and alternates bots;
            // layout 2 puts all humans on team 0 and bots on team 1. Human slots are checked as i
            // + 1.
            if (GameConfig.canUseMusic()) {
                if (GameConfig.teamBalance == 0) {
                    team = (byte) (i % 2);
                }
                if (GameConfig.teamBalance == 1) {
                    if (Device.instance.hasHumanPlayer((byte) (i + 1))) {
                        team = (i == 0) ? GameConfig.teamColor : Device.instance.lobby.teamOf((byte) (i + 1));
                    } else {
                        team = (byte) (i % 2);
                    }
                }
                if (GameConfig.teamBalance == 2) {
                    if (Device.instance.hasHumanPlayer((byte) (i + 1))) {
                        team = 0;
                    } else {
                        team = 1;
                    }
                }
            } else {
                // Without teams the counter starts at -1, so units get teams 0, 1, 2 and so on in
                // creation order.
                team++;
            }
            PlayerStats unit;
            byte[] cell;
            // team is passed into the constructor, so placeUnit can match spawn points by it.
            if ((cell = placeUnit(unit = new PlayerStats((byte) 0, team))) != null) {
                result[i * 3] = cell[0];
                result[i * 3 + 1] = cell[1];
            } else {
                result[i * 3] = -1;
                result[i * 3 + 1] = -1;
            }
            result[i * 3 + 2] = unit.team;
            unit.homeId = unit.id;
        }
        return result;
    }

    /**
     * Picks a spawn point for the unit and spawns it there with a full reset, returning the
     * point's x and y, or null. Pass 0 counts matching points and free ones. Pass 1 spawns at a
     * random free match. When all matches are occupied, a single forced pass tries to push
     * occupants off each occupied match in turn.
     */
    public static byte[] placeUnit(PlayerStats unit) {
        boolean teamMode = GameConfig.canUseMusic();
        if (unit == null)
            return null;
        boolean forcePlace = false;
        int pick = 0;
        // The loop runs passes 0 and 1; forcePlace keeps it going and resets pass to 3 at the top,
        // so the forced pass always sees pass == 3 and ends at the pass == 3 check below.
        for (int pass = 0; pass < 2 || forcePlace; pass++) {
            if (forcePlace)
                pass = 3;
            int freeCount = 0;
            int matchCount = 0;
            // Spawn points are scanned in list order, so the order decides which free point a
            // given pick value lands on.
            for (int i = 0; i < Device.enemyList.size(); i++) {
                Spawner point = (Spawner) Device.enemyList.elementAt(i);
                // In team mode a point must belong to the unit's team, and in a local game the
                // local player only takes points marked forPlayer. Without teams, points with team
                // -1 only suit units with team -1, while every other point suits any unit.
                if (teamMode ? (point.variant == unit.team && (!Device.isLocalGame() || unit != Device.player || point.hidden))
                        : (point.variant != -1 || unit.team == -1)) {
                    matchCount++;
                    // A point is free when no unit of any state has its cell on it; in pass 1 the
                    // pick-th free point gets the unit. For example, with three free matches pass
                    // 0 draws pick from 1 to 3, and a pick of 2 spawns at the second free match
                    // met.
                    if (findUnitsAt(point.posX, point.posY, 0, null) == null) {
                        freeCount++;
                        if (pass == 1 && freeCount == pick) {
                            unit.spawnAt(point.posX, point.posY, true);
                            return new byte[] { point.posX, point.posY };
                        }
                    } else if (forcePlace) {
                        // Reached only in the forced pass, for a matching point that someone
                        // stands on.
                        byte px = point.posX;
                        byte py = point.posY;
                        boolean cleared;
                        // push the units standing on the point away to free it
                        clearing: {
                            // Clearing needs the deciding side and a floor grid; elsewhere the
                            // point counts as not cleared.
                            if ((Device.isServer || Device.isLocalGame()) && Device.floorGrid != null) {
                                PlayerStats[] occupants;
                                if ((occupants = findUnitsAt(px, py, 0, null)) != null) {
                                    // Counts walkable neighbours of the point; with none, nobody
                                    // can be pushed out and the point is skipped.
                                    byte exits = 0;
                                    for (byte dir = 0; dir < 4; dir++) {
                                        if (BotBrain.isWalkable(BotBrain.moveXByDir(dir, px), BotBrain.moveYByDir(dir, py)))
                                            exits++;
                                    }
                                    if (exits == 0) {
                                        cleared = false;
                                        break clearing;
                                    }
                                    // A unit that is itself still spawning (mode 1) is never
                                    // pushed, and the whole point is given up.
                                    for (byte o = 0; o < occupants.length; o++) {
                                        if (occupants[o].mode == 1) {
                                            cleared = false;
                                            break clearing;
                                        }
                                        // Each occupant is pushed toward a random walkable
                                        // neighbour: choice picks the n-th open direction in the
                                        // order 0 to 3.
                                        byte choice = (byte) GameConfig.random.nextInt(exits);
                                        byte seen = 0;
                                        for (byte dir = 0; dir < 4; dir++) {
                                            if (BotBrain.isWalkable(BotBrain.moveXByDir(dir, px), BotBrain.moveYByDir(dir, py))) {
                                                if (seen == choice) {
                                                    // A non-sliding knockback of 5 steps; it only starts
                                                    // if the occupant can step in that direction from
                                                    // its own cell.
                                                    occupants[o].knockBack(px, py, dir, (byte) 5, false, false, false, (byte) 0, (byte) -1, (byte) 0, (byte) 0);
                                                    break;
                                                }
                                                seen++;
                                            }
                                        }
                                    }
                                }
                                // cleared becomes true even when findUnitsAt returns null or when
                                // a push did not start, so the unit is then spawned on the point
                                // regardless.
                                cleared = true;
                            } else {
                                cleared = false;
                            }
                        }
                        if (cleared) {
                            unit.spawnAt(point.posX, point.posY, true);
                            return new byte[] { point.posX, point.posY };
                        }
                        // A point that could not be cleared holds back the unit's next action by
                        // 50 ticks, and the scan moves on to the next point.
                        unit.nextActionTime = Device.tick + 50L;
                    }
                }
            }
            // After pass 0: free matches lead to a random pick for pass 1; no free but some
            // occupied matches switch to the forced pass; no matches at all leave pick at 0, so
            // pass 1 places nothing and null is returned.
            if (pass == 0) {
                if (freeCount == 0) {
                    if (matchCount != 0) {
                        pass = 3;
                        forcePlace = true;
                        pick = 0;
                    }
                } else {
                    pick = 1 + GameConfig.random.nextInt(freeCount);
                }
            } else if (pass == 3) {
                return null;
            }
        }
        return null;
    }

    /**
     * Scans the whole board for this unit's id, because the mark may be on its own cell or on the
     * cell ahead; costs map width × height per call.
     */
    private void clearBoardMark() {
        if (board != null) {
            for (byte x = 0; x < board.length; x++) {
                for (byte y = 0; y < board[0].length; y++) {
                    if (board[x][y] == this.id)
                        board[x][y] = 0;
                }
            }
        }
    }

    /**
     * While walking, the unit claims the cell it is heading into rather than the one it stands on,
     * so other units treat the target as taken. A unit that is off the map (-1, -1) only loses its
     * mark.
     */
    private void updateBoardMark() {
        if (board != null) {
            if (this.cellX == -1 && this.cellY == -1) {
                clearBoardMark();
                return;
            }
            byte aheadX = BotBrain.moveXByDir(currentFacing(), this.cellX);
            byte aheadY = BotBrain.moveYByDir(currentFacing(), this.cellY);
            clearBoardMark();
            // The mark is written only if the cell is free, so a unit walking into a claimed cell
            // holds no mark until setCell later finds the cell free.
            if (isCellInMap(aheadX, aheadY) && board[aheadX][aheadY] == 0)
                board[aheadX][aheadY] = this.id;
        }
    }

    /**
     * Queues damage for the next move call. Charging or armored units take half, rounded down, of
     * any amount above 1: 5 becomes 2, while 1 stays 1. Amounts of 0 or less after halving are
     * ignored.
     */
    public final void takeDamage(int amount, int attacker, int source, boolean flag) {
        if ((this.charging || this.armored) && amount > 1)
            amount /= 2;
        if (amount <= 0)
            return;
        // Computes from the current, not the pending, health, so a second hit in the same tick
        // replaces the first queued value instead of adding to it.
        setHealth(this.health - amount, attacker, source, true, false);
        // Must come after setHealth, which clears killFlag; this flag later decides whether die
        // may leave a wreck.
        this.killFlag = flag;
        if (this.brain != null)
            this.brain.resetAggression();
    }

    /**
     * Only records the request; move applies it on the next tick, where heals are clamped,
     * overheal is tracked, the bar, sounds and score are updated, and death is triggered. A later
     * call before that replaces this one.
     */
    public final void setHealth(int value, int attacker, int source, boolean healEffect, boolean overheal) {
        this.newHealth = value;
        this.damageAttacker = attacker;
        this.damageSource = source;
        this.showHealEffect = healEffect;
        this.allowOverheal = overheal;
        this.killFlag = false;
        // move checks this flag once per tick and clears it after applying the change.
        this.healthChangePending = true;
    }

    /**
     * Kills a living unit at once: it zeroes health, drops any pending change, spawns death
     * effects by kind, leaves the map and plays a sound. wreck and flag together allow a wreck
     * object instead of gore. Calls for units that are not alive (mode 0) do nothing, so a second
     * death is ignored.
     */
    public final void die(byte killer, byte source, boolean wreck, boolean flag) {
        if (!isAlive())
            return;
        this.health = 0;
        this.newHealth = 0;
        this.healthChangePending = false;
        // Rebuilds the bar segments with animation so the loss shows while the bar is still drawn.
        layoutSlots(true);
        // The condition reduces to Device.isServer: only the server announces the death, with the
        // position in pixels.
        if ((Device.isLocalGame() || Device.isServer) && Device.isServer)
            Device.instance.sendDeath(this.id, this.posX / 10, this.posY / 10, killer, source, wreck, flag);
        this.locked = true;
        // The local player loses its input and the camera stops following it.
        if (Device.player == this)
            Device.instance.resetAll();
        if (Device.player == this)
            Device.setFollowTarget((GameObject) null, Device.isLocalGame());
        this.bodyAnim.stop();
        // deathStage is 0 here, so the following stage checks always pass and every effect for the
        // kind is spawned on this call.
        this.deathStage = 0;
        this.mode = -1;
        boolean canWreck = flag;
        boolean bigWreck = wreck;
        if (this.deathStage != -1) {
            boolean spawnDebris = false;
            boolean showGore = true;
            if (this.kind == 0) {
                if (this.deathStage == 0)
                    new Actor(Device.heroExplosionSprite, this.posX / 10, this.posY / 10, (byte) 2, false, 2);
                // Hero debris: three pieces, the first two kicked left and the last kicked right;
                // with detailed effects and an alternate sprite, each of the first two picks a
                // sprite at random. Skipped entirely in reduced-effects mode.
                if (this.deathStage == 0 && !GameConfig.lowGfx) {
                    boolean useAlt = false;
                    if (GameConfig.bloodOn && Device.heroDebrisAltSprite != null)
                        useAlt = GameConfig.random.nextInt() % 2 == 0;
                    Unit piece;
                    if (useAlt) {
                        piece = new Unit(Device.heroDebrisAltSprite, (byte) (2 + GameConfig.random.nextInt(3)), (byte) -1, (byte) -1, this.posX / 10 - 8, this.posY / 10 + 4, 500, (byte) 50, (byte) 15, true, true, false);
                    } else {
                        piece = new Unit(Device.heroDebrisSprite, (byte) (2 + GameConfig.random.nextInt(3)), (byte) -1, (byte) -1, this.posX / 10 - 8, this.posY / 10 + 4, 500, (byte) 50, (byte) 15, true, true, false);
                    }
                    // Only the first and last pieces get a short life, a kick and registration
                    // through addParticle; the middle piece is only constructed.
                    piece.respawnTimer = GameConfig.lastX;
                    piece.applyKick(-50, 0, 0);
                    Device.instance.addParticle(piece, true);
                    if (GameConfig.bloodOn && Device.heroDebrisAltSprite != null)
                        useAlt = GameConfig.random.nextInt() % 2 == 0;
                    if (useAlt) {
                        new Unit(Device.heroDebrisAltSprite, (byte) (2 + GameConfig.random.nextInt(3)), (byte) -1, (byte) -1, this.posX / 10 - 8, this.posY / 10 + 4, 500, (byte) 50, (byte) 15, true, true, false);
                    } else {
                        new Unit(Device.heroDebrisSprite, (byte) (2 + GameConfig.random.nextInt(3)), (byte) -1, (byte) -1, this.posX / 10 - 8, this.posY / 10 + 4, 500, (byte) 50, (byte) 15, true, true, false);
                    }
                    (piece = new Unit(Device.heroDebrisSprite, (byte) (2 + GameConfig.random.nextInt(3)), (byte) -1, (byte) -1, this.posX / 10 + 7, this.posY / 10 + 4, 500, (byte) 50, (byte) 15, true, true, false)).respawnTimer = GameConfig.lastX;
                    piece.applyKick(50, 0, 0);
                    Device.instance.addParticle(piece, true);
                }
                if (this.deathStage == 0) {
                    int x = this.posX / 10;
                    int y = this.posY / 10;
                    // Leaving a wreck needs both flags and the wreck sprite. The decal loop clears
                    // canWreck as soon as one decal's rectangle overlaps the wreck's rectangle at
                    // x, y.
                    if (canWreck && bigWreck && Device.wreckSprite != null && Device.objects != null) {
                        for (int i = 0; i < Device.objects.size(); i++) {
                            MapObject decal;
                            if (!((decal = (MapObject) Device.objects.elementAt(i)).x >= Device.wreckSprite.frameWidth + x || decal.sourceCols + decal.x <= x
                                    || Device.wreckSprite.frameHeight + y <= decal.y || y >= decal.sourceRows + decal.y)) {
                                canWreck = false;
                                break;
                            }
                        }
                    }
                    // A wreck object replaces the gore effects below; otherwise a random scrap
                    // frame is left for a long life.
                    if (canWreck && bigWreck && Device.wreckSprite != null) {
                        new MapObject(Device.wreckSprite, (byte) 0, x, y, GameConfig.lastZ);
                        showGore = false;
                    } else if (Device.scrapSprite != null) {
                        Unit scrap;
                        (scrap = new Unit(Device.scrapSprite, (byte) GameConfig.random.nextInt(Device.scrapSprite.frameCount), (byte) -1, (byte) -1, x, y, 1000, (byte) 50, (byte) 15, true, true, true)).respawnTimer = GameConfig.lastZ;
                        Device.instance.addParticle(scrap, true);
                    }
                }
                if (this.deathStage == 0)
                    spawnDebris = true;
            }
            // Siege kinds get their own explosion, two debris pieces kicked apart and a scrap
            // piece, each only when its sprite exists.
            if (isSiege()) {
                if (this.deathStage == 0)
                    new Actor(Device.siegeExplosionSprite, this.posX / 10, this.posY / 10, (byte) 2, false, 2);
                if (this.deathStage == 0 && Device.siegeDebrisSprite != null) {
                    Unit piece;
                    (piece = new Unit(Device.siegeDebrisSprite, (byte) GameConfig.random.nextInt(Device.siegeDebrisSprite.frameCount), (byte) -1, (byte) -1, this.posX / 10 - 8, this.posY / 10 + 4, 500, (byte) 50, (byte) 15, true, true, false)).respawnTimer = GameConfig.lastX;
                    piece.applyKick(-50, 0, 0);
                    Device.instance.addParticle(piece, true);
                    (piece = new Unit(Device.siegeDebrisSprite, (byte) GameConfig.random.nextInt(Device.siegeDebrisSprite.frameCount), (byte) -1, (byte) -1, this.posX / 10 + 7, this.posY / 10 + 4, 500, (byte) 50, (byte) 15, true, true, false)).respawnTimer = GameConfig.lastX;
                    piece.applyKick(50, 0, 0);
                    Device.instance.addParticle(piece, true);
                }
                if (this.deathStage == 0 && Device.siegeScrapSprite != null) {
                    Unit scrap;
                    (scrap = new Unit(Device.siegeScrapSprite, (byte) GameConfig.random.nextInt(Device.siegeScrapSprite.frameCount), (byte) -1, (byte) -1, this.posX / 10, this.posY / 10, 1000, (byte) 50, (byte) 15, true, true, true)).respawnTimer = GameConfig.lastZ;
                    Device.instance.addParticle(scrap, true);
                }
            }
            if (this.kind == 3) {
                // Kind 3 throws one hot piece of debris with a random kick of up to ±200 sideways
                // and 80 to 120 upward, and it explodes when it stops.
                Unit debris;
                (debris = new Unit(Device.lightDebrisSprite, (byte) GameConfig.random.nextInt(Device.lightDebrisSprite.frameCount), (byte) -1, (byte) -1, this.posX / 10, this.posY / 10, 5000, (byte) 60, (byte) 20, true, true, false)).explodeOnStop = true;
                debris.dampenWhenCool = true;
                debris.wobbleInterval = 2;
                debris.kind = Unit.KIND_HEAVY;
                debris.respawnTimer = GameConfig.lastX;
                debris.addHeat(20);
                debris.applyKick((GameConfig.random.nextInt(5) - GameConfig.random.nextInt(5)) * 50,
                               (GameConfig.random.nextInt(5) - GameConfig.random.nextInt(5)) * 50,
                               (4 + GameConfig.random.nextInt(3)) * 20);
                Device.instance.addParticle(debris, true);
                // The smoke decal is added only when detailed effects are off.
                if (!GameConfig.bloodOn && Device.lightSmokeSprite != null) {
                    Animation smoke = new Animation(Device.lightSmokeSprite);
                    new MapObject(smoke, this.posX / 10, this.posY / 10 + 10, GameConfig.lastY, false).anchor.playFrames(new byte[] { 0, 0, 1, 2, 3, 4, 5 }, false, false, (byte) 1);
                }
                spawnDebris = true;
            }
            // Towers get an explosion, a flash 10 px up, a ruin decal, up to six shards and a
            // smoke aura, each only when its sprite exists.
            if (this.kind == 4) {
                if (Device.towerExplosionSprite != null)
                    new Actor(Device.towerExplosionSprite, this.posX / 10, this.posY / 10, (byte) 2, false, 1);
                if (Device.towerFlashSprite != null)
                    new Actor(Device.towerFlashSprite, this.posX / 10, this.posY / 10 - 10, (byte) 2, false, 2);
                if (Device.towerRuinSprite != null)
                    new MapObject(Device.towerRuinSprite, (byte) GameConfig.random.nextInt(Device.towerRuinSprite.frameCount), this.posX / 10, this.posY / 10, GameConfig.lastY);
                Sprite shards;
                if ((shards = Device.towerDebrisSprite) != null) {
                    // Shards i = 0 to 5; in reduced-effects mode the loop stops at once while the
                    // tower is off screen.
                    for (int i = 0; i <= 5 && (!GameConfig.lowGfx || isCellInZone()); i++) {
                        byte frame = (byte) GameConfig.random.nextInt(shards.frameCount);
                        // shards fly out in 72 degree steps
                        double angle = 0.017444444444444446 * (i * 72);
                        // 0.017444… approximates π/180, turning i × 72 degrees into radians (i = 5
                        // gives 360, the same direction as i = 0). The shared random generator is
                        // reseeded from the angle, the index and Platform.seedBase() for each shard,
                        // which also changes every later draw from GameConfig.random.
                        GameConfig.random.setSeed((long) angle + i + Platform.seedBase());
                        // Each shard starts 5 to 34 px from the tower's centre along its angle.
                        int shardX = this.posX / 10 + (int) (Math.cos(angle) * (5 + GameConfig.random.nextInt(30)));
                        int shardY = this.posY / 10 + (int) (Math.sin(angle) * (5 + GameConfig.random.nextInt(30)));
                        Unit shard;
                        (shard = new Unit(shards, frame, (byte) -1, (byte) -1, shardX, shardY, 500, (byte) 15, (byte) 70, true, true, false)).respawnTimer = GameConfig.random.nextInt(GameConfig.lastX);
                        shard.dampenWhenCool = true;
                        shard.kind = Unit.KIND_LIGHT;
                        shard.applyKick((GameConfig.random.nextInt(10) - GameConfig.random.nextInt(10)) * 10, (GameConfig.random.nextInt(10) - GameConfig.random.nextInt(10)) * 10, GameConfig.random.nextInt(10) * 10);
                        // Only shards 0 and 3 pass true to addParticle.
                        Device.instance.addParticle(shard, i % 3 == 0);
                    }
                }
                // A smoke aura 10 px above the tower, built with AuraSpec.
                if (Device.towerSmokeSprite != null)
                    new Launcher(null, this.posX / 10, this.posY / 10 - 10, 0, 0, 10, 50, new Projectile((byte) 0, Device.towerSmokeSprite, 5, 0, 0, 4, 0));
            }
            if (this.kind == 9 && Device.smallExplosionSprite != null)
                new Actor(Device.smallExplosionSprite, this.posX / 10, this.posY / 10, (byte) 2, false, 2);
            // Outside reduced-effects mode, hero and kind 3 deaths throw two hot pieces apart
            // (left with kick -100, right with +100); the loop keeps drawing liftB until it
            // differs from liftA, so the two rise at different rates (each 2 to 6).
            if (!GameConfig.lowGfx) {
                if (spawnDebris) {
                    int spreadA = -1 + GameConfig.random.nextInt(3);
                    int liftA = 2 + GameConfig.random.nextInt(5);
                    Unit piece;
                    (piece = new Unit(Device.heroDebrisSprite, (byte) 0, (byte) -1, (byte) -1, this.posX / 10 - 4, this.posY / 10 + 10, 150, (byte) 50, (byte) 70, true, true, false)).exploded = false;
                    piece.explodeOnStop = true;
                    piece.kind = Unit.KIND_LIGHT;
                    piece.respawnTimer = GameConfig.lastX;
                    piece.wobbleInterval = 2;
                    piece.addHeat(20);
                    piece.applyKick(-100, spreadA * 10 * 10, liftA * 10 * 10);
                    Device.instance.addParticle(piece, true);
                    int spreadB = -1 + GameConfig.random.nextInt(3);
                    int liftB;
                    while ((liftB = 2 + GameConfig.random.nextInt(5)) == liftA)
                        ;
                    (piece = new Unit(Device.heroDebrisSprite, (byte) 1, (byte) -1, (byte) -1, this.posX / 10 + 3, this.posY / 10 + 10, 150, (byte) 50, (byte) 30, true, true, false)).exploded = false;
                    piece.explodeOnStop = true;
                    piece.kind = Unit.KIND_LIGHT;
                    piece.respawnTimer = GameConfig.lastX;
                    piece.wobbleInterval = 2;
                    piece.addHeat(20);
                    piece.applyKick(100, spreadB * 10 * 10, liftB * 10 * 10);
                    Device.instance.addParticle(piece, false);
                }
                // Gore (flash and splat) needs detailed effects, a unit other than a tower and no
                // wreck; the flash also needs bigWreck, so only heavy final hits show it.
                if (GameConfig.bloodOn && isNotTower() && showGore) {
                    if (Device.deathFlashSprite != null && bigWreck) {
                        Actor flash;
                        (flash = new Actor(Device.deathFlashSprite, this.posX / 10, this.posY / 10 - Device.deathFlashSprite.frameHeight / 2, (byte) 12, true, 2)).sprite.playFrames(new byte[] { 0, 1, 2, 3, 4, 5, 6, 4, 5, 6, 4, 5, 6, 4, 5, 6, 4, 5, 6, 4, 5, 6, 4, 5, 6, 7, 8, 9 }, false, false, (byte) 2);
                    }
                    if (Device.splatSprite != null) {
                        Animation splat = new Animation(Device.splatSprite);
                        new MapObject(splat, this.posX / 10, this.posY / 10, GameConfig.lastY, true).anchor.playFrames(new byte[] { 0, 0, 1, 2, 3, 4, 5 }, false, false, (byte) 2);
                    }
                }
            }
        }
        // Clears the cell and the board mark; the unit stays registered in Device.units with mode
        // -1.
        byte deathX = this.cellX;
        byte deathY = this.cellY;
        removeFromMap();
        this.nextActionTime = Device.tick;
        // The death sound plays only when the unit's cell is in the visible area, and never for
        // towers; the two sounds are chosen at random.
        if (isCellInArea(deathX, deathY) && isNotTower()) {
            if (GameConfig.random.nextInt(2) == 0) {
                GameConfig.soundPlayer.onChanged(GameConfig.death1Sfx, 0);
            } else {
                GameConfig.soundPlayer.onChanged(GameConfig.death2Sfx, 0);
            }
        }
        // Kill counting happens only in local games and only for units marked countsAsKill.
        if (Device.isLocalGame() && this.countsAsKill) {
            if (this.team != 0 && this.kind != 2)
                kills++;
            this.acted = true;
        }
    }

    /**
     * True for every kind except 4.
     */
    private boolean isNotTower() {
        if (this.kind != 4)
            return true;
        return false;
    }

    /**
     * Moves the unit to cell (-1, -1), which also stops updateBoardMark from marking anything
     * later.
     */
    public final void removeFromMap() {
        setCell((byte) -1, (byte) -1);
        clearBoardMark();
    }

    /**
     * Opens the bar for seconds × 25 ticks. The bar pieces animate to frame 0. Full segments
     * restart at frame 7 and step down to 0; half segments restart at 15 and step down to 8.
     */
    private void showHealthBar(int seconds) {
        this.barHideTime = Device.tick + seconds * 25;
        this.barVisible = true;
        this.barLeft.moveTo((byte) 0, (byte) 1);
        this.barMid.moveTo((byte) 0, (byte) 1);
        this.barRight.moveTo((byte) 0, (byte) 1);
        for (byte i = 0; i < this.barTarget.length; i++) {
            if (this.segments[i] == 2) {
                this.barFrame[i] = 7;
                this.barTarget[i] = 0;
            } else if (this.segments[i] == 1) {
                this.barFrame[i] = 15;
                this.barTarget[i] = 8;
            }
        }
    }

    /**
     * Rebuilds segments from health. perSegment is one sixth of maxHealth and fills half a
     * segment, so three segments cover maxHealth. Overheal adds segments up to six. With animate,
     * the change from the old layout spawns pop effects and sets pip animations.
     */
    private void layoutSlots(boolean animate) {
        boolean overheal = false;
        if (this.health > this.maxHealth)
            overheal = true;
        int remaining = this.health;
        int slots = 6;
        // Integer division: a maxHealth of 90 gives 15.
        int perSegment = this.maxHealth / 6;
        // Overheal shows health / perSegment rounded up, then up to even, halved segments.
        // Example: maxHealth 90, health 100 gives 100 / 15 = 6 rem 10, so 7, then 8, so four
        // segments shown.
        if (overheal) {
            slots = remaining / perSegment;
            if (remaining % perSegment != 0)
                slots++;
            if (slots % 2 != 0)
                slots++;
        }
        // previous keeps the old layout so the differences can be animated below.
        byte[] previous = null;
        if (animate)
            previous = new byte[this.segments.length];
        // The first slots / 2 entries are shown empty and the rest hidden; without overheal that
        // is always the first three.
        for (int i = 0; i < this.segments.length; i++) {
            if (animate)
                previous[i] = this.segments[i];
            if (i < slots / 2) {
                this.segments[i] = 0;
            } else {
                this.segments[i] = -1;
            }
        }
        // Each perSegment of health fills one half, turning 0 into 1 and 1 into 2 and then moving
        // on. Example: maxHealth 90, health 50 gives [2, 1, 0, -1, -1, -1] with 5 left over. With
        // health 100 from the example above it gives [2, 2, 2, 0, -1, -1].
        if (remaining > perSegment) {
            int i = 0;
            do {
                if (remaining < perSegment || remaining == 0)
                    break;
                remaining -= perSegment;
                if (this.segments[i] == 0) {
                    this.segments[i] = 1;
                } else if (this.segments[i] == 1) {
                    this.segments[i] = 2;
                    i++;
                }
            } while (i < this.segments.length);
        } else {
            // At or below one sixth of maxHealth, including 0 at death, the first segment shows as
            // half.
            this.segments[0] = 1;
        }
        // delta is old minus new, so positive values mean loss: 2 is a full segment emptied, 1 a
        // half lost, -1 a half gained, -2 a full gained.
        if (animate && previous != null)
            for (int i = 0; i < previous.length; i++) {
                byte delta = (byte) (previous[i] - this.segments[i]);
                // A segment that was hidden counts from empty, so -2 (hidden to full) becomes -1
                // and -3 becomes -2.
                if (previous[i] == -1 && previous[i] != this.segments[i]) {
                    if (delta == -2)
                        delta = -1;
                    if (delta == -3)
                        delta = -2;
                }
                // A segment that becomes hidden counts down to empty in the same way, so 2 becomes
                // 1 and 3 becomes 2.
                if (this.segments[i] == -1 && previous[i] != this.segments[i]) {
                    if (delta == 2)
                        delta = 1;
                    if (delta == 3)
                        delta = 2;
                }
                // A full segment lost spawns the full pop effect and stops drawing the pip.
                if (delta == 2) {
                    addBarSegment(i, false);
                    this.barFrame[i] = -1;
                    this.barTarget[i] = -1;
                }
                // A half lost pops a half; the pip disappears if the segment is now empty or shows
                // frame 8 if it is now half.
                if (delta == 1) {
                    addBarSegment(i, true);
                    if (this.segments[i] == 0) {
                        this.barFrame[i] = -1;
                    } else {
                        this.barFrame[i] = 8;
                    }
                    this.barTarget[i] = -1;
                }
                // A half gained that makes the segment full grows it like a full one (frame 7 down
                // to 0); otherwise the half grows from 15 down to 8.
                if (delta == -1) {
                    if (this.segments[i] == 2) {
                        delta = -2;
                    } else {
                        this.barFrame[i] = 15;
                        this.barTarget[i] = 8;
                    }
                }
                if (delta == -2) {
                    this.barFrame[i] = 7;
                    this.barTarget[i] = 0;
                }
                // Bonus segments whose pip is gone are hidden again, so the bar shrinks back once
                // overheal is spent.
                if (i >= 3 && this.barFrame[i] == -1)
                    this.segments[i] = -1;
            }
    }

    /**
     * Spawns the pop effect above segment index, centred on the bar: with four shown segments,
     * index 1 sits at barX + (1 - 2) × 7 = barX - 7. Bonus segments use the bonus sprite.
     */
    private void addBarSegment(int index, boolean half) {
        byte count = 0;
        for (int i = 0; i < this.segments.length && this.segments[i] != -1; i++)
            count++;
        int x = this.barX + (index - count / 2) * 7;
        Actor fx = new Actor((index >= 3) ? Device.bonusSegmentFxSprite : Device.hpSegmentFxSprite, x, this.barY, (byte) 0, true, 1);
        // A half pop starts at frame 8 instead of 0.
        if (half) {
            fx.sprite.frame = 8;
        }
    }

    /**
     * Tells whether the unit may enter the neighbour of (x, y) in direction dir (0 is +y, 1 is -x,
     * 2 is -y, 3 is +x). Any other dir, such as -1, tests (x, y) itself. Border cells never pass.
     */
    public final boolean canMoveDir(byte x, byte y, byte dir) {
        // Kind 4 can never move.
        if (this.kind == 4)
            return false;
        switch (dir) {
            case 0:
                y++;
                break;
            case 1:
                x--;
                break;
            case 2:
                y--;
                break;
            case 3:
                x++;
                break;
            default:
                break;
        }
        if (x > 0 && y > 0 && x < Device.mapWidth - 1 && y < Device.mapHeight - 1) {
            // Cell content blocks only units blocked by walls.
            if (this.blockedByWalls && Device.cells != null && Device.cells[x][y].content != null)
                return false;
            // Another unit's mark blocks units that are blocked by units, except kind 9, which may
            // enter a cell whose occupant its brain can attack; without a brain kind 9 is never
            // blocked this way.
            if (this.blockedByUnits && board != null && board[x][y] != 0 && board[x][y] != this.id) {
                if (this.kind != 9)
                    return false;
                PlayerStats other;
                if (this.brain != null && (other = findById(board[x][y])) != null && !this.brain.canAttackUnit(other))
                    return false;
            }
            PlayerStats other;
            // A cell claimed by a kind 4 unit blocks every unit, whatever its blocking flags.
            if (board != null && board[x][y] != 0 && board[x][y] != this.id &&
              (other = findById(board[x][y])) != null && other.kind == 4)
                return false;
            return true;
        }
        return false;
    }

    /**
     * Starts a turn or a step in direction dir; returns true if something happened. Without
     * continuing, a change of direction only turns (phase 1) and a further call is needed to walk,
     * and a walk starts from speed 0. With continuing, the unit turns and steps in one call at
     * full speed. Needs an unlocked, idle unit and dir from 0 to 3.
     */
    public final boolean turnAndMove(byte dir, boolean continuing) {
        if (this.locked)
            return false;
        if (dir < 0 || dir > 3)
            return false;
        if (this.phase != 0)
            return false;
        boolean turned = false;
        if (continuing) {
            this.currentSpeed = this.speed;
        } else {
            this.currentSpeed = 0;
        }
        // turnToward must run before facing changes, because it compares against the old facing.
        if (dir != this.facing) {
            turnToward(dir);
            this.facing = dir;
            if (!continuing) {
                this.phase = 1;
                return true;
            }
            turned = true;
        }
        // If the step is blocked, the result only reports whether a turn happened.
        if (canMoveDir(this.cellX, this.cellY, this.facing)) {
            // moveTargetX and moveTargetY become the neighbour cell; GameConfig.dirX and dirY give
            // the step for each direction.
            this.moveTargetX = this.cellX + GameConfig.dirX[dir];
            this.moveTargetY = this.cellY + GameConfig.dirY[dir];
            if (!continuing) {
                this.stopRequested = false;
            }
            this.phase = 2;
            if (!continuing) {
                this.moveActive = true;
            } else {
                this.moveActive = false;
            }
            // Claims the destination cell on the board as soon as the walk begins.
            updateBoardMark();
            // For the local player, walking at a building cell of type 1 tries an interaction at
            // once; if that succeeds the call returns false, although phase is already 2.
            if (Device.player == this && Building.typeGrid != null) {
                byte aheadX = BotBrain.moveXByDir(this.facing, this.cellX);
                byte aheadY = BotBrain.moveYByDir(this.facing, this.cellY);
                if (isCellInMap(aheadX, aheadY) && Building.typeGrid[aheadX][aheadY] == 1 &&
                  Building.findAt(aheadX, aheadY) != null &&
                  interact(false, aheadX, aheadY, false, true))
                    return false;
            }
            return true;
        }
        return turned;
    }

    /**
     * Plays the turning frames between the old and new facing within frames 0 to 11, backwards
     * when the new direction number is lower. A three-quarter turn is replaced by one quarter the
     * other way: from 0 to 3 plays 3 frames backwards (0, 11, 10, 9) instead of 9 forward. Kind 9
     * turns without animation.
     */
    private void turnToward(byte dir) {
        if (this.facing != dir && this.kind != 9) {
            byte lastFrame = (byte) (4 * framesPerFacing);
            // Only reached when dir differs from facing, so the division is never by zero; the
            // result is -1 when dir is smaller.
            boolean reverse = Math.abs(dir - this.facing) / (dir - this.facing) == -1;
            byte frames;
            // a three-step turn is played as one step the other way
            if ((frames = (byte) (Math.abs(dir - this.facing) * framesPerFacing)) == framesPerFacing * 3) {
                frames = (byte) framesPerFacing;
                reverse = !reverse;
            }
            // Plays from the current frame over the range 0 to lastFrame - 1, wrapping within it,
            // for the computed number of frames.
            this.bodyAnim.play(null, this.bodyAnim.frame, (byte) 0, (byte) (lastFrame - 1), frames, false, reverse, this.animMode);
        }
    }

    /**
     * The stop takes effect at the next cell boundary in move, not mid-cell.
     */
    public final void requestStop() {
        this.stopRequested = true;
    }

    /**
     * Halts the unit on its current cell. It resets progress, velocity and phase, re-marks the
     * board on its own cell and shows the idle frame. If it was knocked back, it also restores the
     * saved speed, unlocks it unless stunned and applies any deferred knockback damage on the
     * deciding side.
     */
    public final void stopMoving() {
        this.moveProgress = 0;
        // Resets moveTargetX and moveTargetY and moves the board mark from the cell ahead back to
        // the unit's own cell.
        setCell(this.cellX, this.cellY);
        // Must be checked before phase is set to 0 below, or the knockback cleanup would be
        // skipped.
        if (this.phase == 3) {
            this.speed = this.savedSpeed;
            if (!this.stunned)
                this.locked = false;
            if (Device.isServer || Device.isLocalGame()) {
                this.awaitingSync = false;
                // Deferred damage is applied only after the slide ends, so the hit lands where the
                // unit stops.
                if (this.knockDamage != 0) {
                    takeDamage(this.knockDamage, this.knockAttacker, -1, false);
                    this.knockDamage = 0;
                }
            }
        }
        this.velY = 0;
        this.velX = 0;
        this.currentSpeed = 0;
        this.phase = 0;
        this.bodyAnim.stop();
        // Idle frames are facing × 3, the same values as facingSteps.
        switch (this.facing) {
            case 0:
                this.bodyAnim.frame = 0;
                break;
            case 1:
                this.bodyAnim.frame = 3;
                break;
            case 2:
                this.bodyAnim.frame = 6;
                break;
            case 3:
                this.bodyAnim.frame = 9;
                break;
            default:
                break;
        }
        this.stopRequested = false;
    }

    /**
     * Every cell change goes through here so the board stays in step with the position. The mark
     * is written only when the target cell is free, so two units sharing a cell leave only the
     * first one marked.
     */
    public final void setCell(byte x, byte y) {
        this.moveTargetX = x;
        this.moveTargetY = y;
        if (board != null) {
            clearBoardMark();
            if (isCellInMap(x, y) && board[x][y] == 0)
                board[x][y] = this.id;
        }
        super.setCell(x, y);
    }

    /**
     * updateFrame also sets the idle frame, but only for living units.
     */
    public final void setFacing(byte dir, boolean updateFrame) {
        this.facing = dir;
        if (updateFrame && isAlive() && this.bodyAnim != null) {
            this.bodyAnim.frame = facingSteps[dir];
        }
    }

    /**
     * During a knockback the unit's motion follows travelDir while facing stays as it was.
     */
    public final byte currentFacing() {
        if (this.phase == 3)
            return this.travelDir;
        return this.facing;
    }

    /**
     * Maps the body frame to a facing: frames 0 to 11 are turning frames, three per facing. Frames
     * 12 to 31 are the four row-0 walk cycles, 12 to 16 for direction 0, 17 to 21 for 1, 22 to 26
     * for 2 and 27 to 31 for 3.
     */
    public final byte frameIndex() {
        if (this.bodyAnim.frame < 3)
            return 0;
        if (this.bodyAnim.frame < 6)
            return 1;
        if (this.bodyAnim.frame < 9)
            return 2;
        if (this.bodyAnim.frame < 12)
            return 3;
        if (this.bodyAnim.frame < 17)
            return 0;
        if (this.bodyAnim.frame < 22)
            return 1;
        if (this.bodyAnim.frame < 27)
            return 2;
        if (this.bodyAnim.frame < 32)
            return 3;
        return 0;
    }

    /**
     * Returns the living, grounded unit closest to (x, y) in pixels, or null. A maxDistance of -1
     * means no limit; otherwise only units strictly closer than maxDistance count. On a tie the
     * earlier unit in Device.units wins.
     */
    public static PlayerStats findNearest(int x, int y, PlayerStats exclude, int unused, int maxDistance) {
        PlayerStats nearest = null;
        if (Device.units != null && Device.units.size() != 0) {
            int best = (maxDistance == -1) ? 999999999 : maxDistance;
            for (int i = 0; i < Device.units.size(); i++) {
                PlayerStats unit;
                // Units high enough to count as airborne (altitude of 20 px or more) are never
                // returned.
                if ((unit = (PlayerStats) Device.units.elementAt(i)) != null && unit.isAlive() && !unit.isAirborne()) {
                    int dist;
                    if ((dist = GameObject.distance(x, y, unit.posX / 10, unit.posY / 10)) < best) {
                        nearest = unit;
                        best = dist;
                    }
                }
            }
        }
        return nearest;
    }

    /**
     * Linear scan of Device.units; returns null when no unit has that id, including id 0.
     */
    public static PlayerStats findById(byte unitId) {
        if (Device.units != null) {
            for (int i = 0; i < Device.units.size(); i++) {
                PlayerStats unit;
                if ((unit = (PlayerStats) Device.units.elementAt(i)).id == unitId)
                    return unit;
            }
        }
        return null;
    }

    /**
     * Returns every registered unit whose cell is (x, y) and passes filter, or null when none
     * does; never returns an empty array. The first pass counts and sizes the array, the second
     * fills it in the same order, so the list must not change between the passes.
     */
    public static PlayerStats[] findUnitsAt(byte x, byte y, int filter, PlayerStats viewer) {
        if (Device.units == null)
            return null;
        PlayerStats[] result = null;
        // first pass counts, second pass fills
        for (byte pass = 0; pass < 2; pass++) {
            byte count = 0;
            for (byte i = 0; i < Device.units.size(); i++) {
                PlayerStats unit;
                if ((unit = (PlayerStats) Device.units.elementAt(i)) != null && unit.cellX == x && unit.cellY == y) {
                    // Filter 0 takes any unit, 1 only living ones. Filters 2 and 3 take living,
                    // grounded units that the viewer may hit: any such unit when viewer is null,
                    // the viewer itself, everyone under friendly fire outside local games, or
                    // units of another team. Filter 3 also skips invisible ones.
                    switch (filter) {
                        case 1:
                            if (!unit.isAlive())
                                continue;
                            break;
                        case 2:
                        case 3:
                            if (unit.isAlive() && !unit.isAirborne() && (viewer == null || viewer == unit || GameConfig.friendlyFire && !Device.isLocalGame()
                                    || unit.team != viewer.team && (!unit.invisible || filter != 3)))
                                break;
                            continue;
                        default:
                            break;
                    }
                    // In pass 1 count is the write index, so it must grow exactly as in pass 0.
                    if (pass == 1)
                        result[count] = unit;
                    count++;
                }
            }
            if (pass == 0) {
                if (count == 0)
                    return null;
                result = new PlayerStats[count];
            }
        }
        return result;
    }

    /**
     * Throws the unit from cell (x, y) in direction dir for up to distance cells. sliding makes an
     * arcing slide that keeps going for all its steps. Otherwise the unit is pushed at knockback
     * speed and may stop early at obstacles. The deciding side checks the path and broadcasts;
     * other peers replay the received values without checking.
     */
    public final void knockBack(byte x, byte y, byte dir, byte distance, boolean sliding, boolean fast, boolean spin, byte extraSpeed, byte attacker, byte sound, byte effect) {
        // A zero or negative distance does nothing.
        if (distance <= 0)
            return;
        byte steps = distance;
        if (Device.isServer || Device.isLocalGame()) {
            // A slide looks for the farthest cell along dir, counting down from distance, that is
            // passable or a ramp (tile type 6). Example: distance 6 with cells 6 and 5 blocked and
            // 4 open gives 4 steps. If no cell works, steps reaches 0 and nothing happens.
            if (sliding) {
                for (; steps > 0; steps--) {
                    boolean ramp = false;
                    byte[] target;
                    // If Device.cellAlong returns no cell for a step, the whole knockback is
                    // abandoned.
                    if ((target = Device.cellAlong(x, y, dir, steps)) == null)
                        return;
                    Tile tile;
                    if ((tile = Tile.find(target[0], target[1])) != null && tile.category == 6)
                        ramp = true;
                    if (ramp || canMoveDir(target[0], target[1], (byte) -1))
                        break;
                }
            } else if (!canMoveDir(this.cellX, this.cellY, dir))
                return;
        }
        // A non-sliding push only checks the neighbour of the unit's own cell, so steps stays at
        // distance and blocking is handled cell by cell in move.
        if (steps <= 0)
            return;
        // Ends any current walk or knockback first, applying its deferred damage, and drops the
        // unit to the ground before placing it on (x, y).
        stopMoving();
        this.altitude = 0;
        this.climbSpeed = 0;
        this.altitudePx = 0;
        setCell(x, y);
        // savedSpeed is restored by stopMoving when phase 3 ends.
        this.savedSpeed = this.speed;
        this.travelDir = dir;
        this.spinning = spin;
        // Sliding knockbacks shorter than 17 cells use (steps + 1) × 5, or × 9 when fast: 4 steps
        // give 25 or 45. Longer slides keep 80. Pushes add extraSpeed × 10 to 80.
        this.speed = knockbackSpeed;
        if (sliding) {
            if (steps < 17) {
                int factor = 5;
                if (fast)
                    factor = 9;
                this.speed = factor * (steps + 1);
            }
        } else {
            this.speed += extraSpeed * 10;
        }
        if (sliding)
            setFacing(dir, false);
        this.steppedMove = sliding;
        this.stepsLeft = steps;
        this.knockAttacker = attacker;
        this.altitude = 0;
        // The hop lasts as long as the slide: airTime = steps × 300 / speed ticks, so 4 steps at
        // 25 give 48. jump(72, 3) rises for 24 ticks and lands after about 48, peaking well above
        // the 20 px airborne threshold.
        if (sliding) {
            int airTime;
            if ((airTime = steps * 10 * 30 / this.speed) <= 0)
                airTime = 1;
            jump(airTime * 3 / 2, 3);
        }
        // Phase 3 makes move use travelDir and stepsLeft and skip turning.
        this.phase = 3;
        // On a non-deciding peer only the local player is locked, and a type-1 building at the
        // origin plays its animation.
        if (!Device.isServer && !Device.isLocalGame()) {
            if (Device.player == this)
                this.locked = true;
            Building building;
            if ((building = Building.findAt(x, y)) != null && building.type == 1)
                building.animation.playRange(false, false, (byte) 2);
        } else {
            // On the deciding side, units without a brain that are not the local player wait for a
            // sync; all others are locked until stopMoving.
            if (this.brain == null && Device.player != this) {
                this.awaitingSync = true;
            } else {
                this.locked = true;
            }
            if (Device.isServer)
                Device.instance.sendKnockBack(this.id, x, y, dir, steps, sliding, fast, spin, extraSpeed, attacker, sound, effect);
        }
        // Sound 1 and 2 pick an impact sound, and only when the unit's cell is in the visible
        // area.
        if (isCellInArea(this.cellX, this.cellY)) {
            if (sound == 1)
                GameConfig.soundPlayer.onChanged(GameConfig.jumpSfx, 0);
            else if (sound == 2)
                GameConfig.soundPlayer.onChanged(GameConfig.boinkSfx, 0);
            else if (sound == 2)
                GameConfig.soundPlayer.onChanged(GameConfig.boinkSfx, 0);
        }
        // Effect 1 starts the smoke sparks shown while the knockback lasts; effect 2 makes the
        // unit stunned for 2 seconds if the push runs into a cell with content.
        if (effect == 1) {
            this.sparks = true;
            return;
        }
        if (effect == 2) {
            this.knockStun = 2;
        }
    }

    /**
     * True only for mode -1, and never while Platform.isSuspended() is true.
     */
    public final boolean isDead() {
        if (Platform.isSuspended())
            return false;
        if (this.mode == -1)
            return true;
        return false;
    }

    /**
     * True only in mode 0, so spawning, teleporting and dead units are all not alive.
     */
    public final boolean isAlive() {
        if (this.mode == 0)
            return true;
        return false;
    }

    /**
     * Uses whatever is at a cell: a trigger, cell content (including large objects anchored up and
     * to the left), a building, or an ammo pickup. The deciding side forces apply and acts; other
     * peers either probe (apply false) or replay a server event (apply true). With battleUnitsOnly
     * it only summons the active battle units there to this unit. Returns whether something
     * handled it.
     */
    public final boolean interact(boolean apply, byte x, byte y, boolean battleUnitsOnly, boolean buildingsOnly) {
        byte targetX;
        byte targetY;
        // A probe with (-1, -1) targets the cell in front of the unit.
        if (!apply && x == -1 && y == -1) {
            targetX = BotBrain.moveXByDir(this.facing, this.cellX);
            targetY = BotBrain.moveYByDir(this.facing, this.cellY);
        } else {
            targetX = x;
            targetY = y;
        }
        if (!GameObject.isCellInMap(targetX, targetY))
            return false;
        boolean authoritative = false;
        // On the deciding side every call applies, and step-triggered triggers whose area covers
        // the target fire first.
        if (Device.isServer || Device.isLocalGame()) {
            authoritative = true;
            apply = true;
            if (Device.triggerList != null)
                for (int i = 0; i < Device.triggerList.size(); i++) {
                    Trigger trigger;
                    if ((trigger = (Trigger) Device.triggerList.elementAt(i)) != null && !trigger.triggered &&
                      trigger.needsAdjacent && trigger.coversCell(targetX, targetY) && trigger.matchesTarget(this))
                        trigger.activate(this);
                }
        }
        boolean handled = false;
        // The cell must be flagged in BattleUnit.blocked; the server first moves the unit onto it,
        // then every active battle unit there targets this unit and moves to the cell.
        if (battleUnitsOnly) {
            if (BattleUnit.blocked != null) {
                if (!BattleUnit.blocked[targetX][targetY])
                    return false;
                BattleUnit[] found;
                if ((found = BattleUnit.findActiveUnits(targetX, targetY)) != null) {
                    if (apply) {
                        if (Device.isServer && (targetX != this.cellX || targetY != this.cellY)) {
                            setCell(targetX, targetY);
                        }
                        for (byte i = 0; i < found.length; i++) {
                            found[i].focus = this;
                            found[i].moveToCell(targetX, targetY, true);
                        }
                    }
                    handled = true;
                }
            }
        } else {
            if (Device.cells == null)
                return false;
            // buildingsOnly skips cell content and pickups, leaving only the building check.
            boolean checkObjects = true;
            boolean checkPickups = true;
            if (buildingsOnly) {
                checkObjects = false;
                checkPickups = false;
            }
            if (checkObjects) {
                // use receives this unit, whether this is only a probe, and true only when a
                // non-deciding peer replays an applied event.
                if (Device.cells[targetX][targetY].content != null &&
                  Device.cells[targetX][targetY].content.isWell) {
                    handled = Device.cells[targetX][targetY].content.interact(this, !apply, apply ? !authoritative : false);
                    // When the local player fails to use content that needs a key, its bar opens
                    // for 2 seconds, unless it is already shown.
                    if ((!apply || Device.isLocalGame() || Device.isServer) && Device.player == this && !handled && Device.cells[targetX][targetY].content.hasPendingWork && !this.barVisible)
                        showHealthBar(2);
                }
                // large objects are anchored one row up and one or two cells to the left
                if (!handled && isCellInMap((byte) (targetX - 1), (byte) (targetY - 1)) && isCellInMap((byte) (targetX - 2), (byte) (targetY - 1))) {
                    if (Device.cells[targetX - 1][targetY - 1].content != null && Device.cells[targetX - 1][targetY - 1].content.isTent) {
                        handled = Device.cells[targetX - 1][targetY - 1].content.interact(this, !apply, apply ? !authoritative : false);
                    } else if (Device.cells[targetX - 2][targetY - 1].content != null && Device.cells[targetX - 2][targetY - 1].content.isTent) {
                        handled = Device.cells[targetX - 2][targetY - 1].content.interact(this, !apply, apply ? !authoritative : false);
                    }
                }
            }
            Building building;
            // Buildings are tried only if nothing else handled the cell; peers replaying an event
            // also consume the building.
            if (!handled && (building = Building.findAt(targetX, targetY)) != null) {
                handled = building.applyEffect(this);
                if (!Device.isServer && !Device.isLocalGame() && apply)
                    building.consume();
            }
            BattleUnit[] pickups;
            // Only battle units of kind 11 count as pickups, and only the first one found is
            // taken.
            if (checkPickups && !handled &&
              (pickups = BattleUnit.findUnits(targetX, targetY)) != null)
                for (int i = 0; i < pickups.length; i++) {
                    if (pickups[i].kind == 11) {
                        // Other peers only finish the pickup when replaying; the deciding side
                        // also grants one ammo of index 11 and tells clients when this unit is not
                        // the server's own player.
                        if (!Device.isServer && !Device.isLocalGame()) {
                            if (apply) {
                                pickups[i].finishTurn();
                            }
                        } else {
                            setAmmo(pickups[i].kind, this.ammo[pickups[i].kind] + 1);
                            if (Device.isServer && Device.player != null && Device.player != this)
                                Device.instance.sendAmmo(this.id, pickups[i].kind, this.ammo[pickups[i].kind]);
                            pickups[i].finishTurn();
                        }
                        handled = true;
                        break;
                    }
                }
        }
        // Sent in network games when something was handled: as a request from a probing peer, or
        // as the outcome from the deciding side. A peer replaying an applied event never sends
        // again.
        if ((!apply || apply && authoritative) && !Device.isLocalGame() && handled)
            Device.instance.sendInteract(this.id, targetX, targetY, battleUnitsOnly, buildingsOnly);
        return handled;
    }

    /**
     * Sets speed to a base for the kind plus bonus × 10, capped at 120. Heroes get 40, plus 20
     * while charging; kind 2 gets 20, kind 3 30, kind 9 40, others 0. Example: a charging hero
     * with bonus 2 gets 40 + 20 + 20 = 80.
     */
    public final void setWalkSpeed(int bonus) {
        int base = 0;
        if (isHero()) {
            base = walkSpeed;
            if (this.charging)
                base += 20;
        } else {
            switch (this.kind) {
                case 2:
                    base = slowSpeed;
                    break;
                case 3:
                    base = fastSpeed;
                    break;
                case 9:
                    base = walkSpeed;
                    break;
                default:
                    break;
            }
        }
        int value;
        if ((value = base + bonus * 10) > 120)
            value = 120;
        // During a knockback the value is saved for stopMoving to restore instead of changing the
        // knockback speed.
        if (this.phase == 3) {
            this.savedSpeed = value;
            return;
        }
        this.speed = value;
    }

    /**
     * Fires ability at cell (x, y) and returns 0 when used, 1 when refused, and 2 when refused
     * because the active limit of ability 0, 1, 7, 8, 10, 11 or 12 is reached. Cooldowns are
     * checked where the action starts. Ammo and limits are checked locally or on the server. Every
     * peer spawns the effect, and the originator broadcasts it.
     */
    public final int useAbility(byte ability, boolean remote, byte x, byte y, byte[] data) {
        // Charging and turning units cannot fire.
        if (this.charging)
            return 1;
        if (this.phase == 1)
            return 1;
        // Cooldowns apply to the local player's own actions and to AI units on the deciding side.
        // Cooldowns in ticks: 2 uses 30 - 5 × skill 2, 3 and 4 use 30 - 5 × skill 3, 5 and 6 use
        // 80 - 10 × skill 4, 7 and 8 use 60 - 5 × skill 5, 9 uses 80 - 10 × skill 6, and others 0.
        // Example: ability 2 at skill level 2 waits 20 ticks.
        if (this == Device.player && !remote || (Device.isServer || Device.isLocalGame()) && this.brain != null) {
            int cooldown;
            if ((cooldown = (ability == 2) ? (30 - 5 * this.skillLevels[2])
                    : (ability != 5 && ability != 6)
                    ? ((ability != 3 && ability != 4)
                        ? ((ability == 9) ? (80 - 10 * this.skillLevels[6])
                            : ((ability != 7 && ability != 8) ? 0 : (60 - 5 * this.skillLevels[5])))
                        : (30 - 5 * this.skillLevels[3]))
                    : (80 - 10 * this.skillLevels[4])) > 0 &&
              Device.tick - this.lastUseTimes[ability] < cooldown)
                return 1;
            // The use is stamped here, before the ammo and limit checks, so a refusal below still
            // restarts the cooldown.
            this.lastUseTimes[ability] = Device.tick;
        }
        byte[] sent = data;
        // Ammo and limits are checked by the originator and by the server; other peers replaying
        // the event skip them.
        if (!remote || Device.isServer) {
            // Jump abilities need the unit on the ground; all others are refused when the target
            // cell holds a shooter or a building.
            if (isJumpAbility(ability)) {
                if (this.airborne)
                    return 1;
            } else if (BattleUnit.hasShooter(x, y) || BattleUnit.hasBuilding(x, y)) {
                return 1;
            }
            int limit;
            // activeCounts is raised here, and a limit of -1 means unlimited.
            if ((limit = activeLimit(ability)) != -1 && this.activeCounts[ability] >= limit) {
                if (ability != 0 && ability != 11 && ability != 10 && ability != 12 && ability != 7 && ability != 1 && ability != 8)
                    return 1;
                return 2;
            }
            // Ammo of 0 refuses; -1 is unlimited and is never decremented.
            if (this.ammo[ability] == 0)
                return 1;
            if (limit != -1)
                this.activeCounts[ability]++;
            if (this.ammo[ability] != -1)
                this.ammo[ability]--;
        }
        boolean jumpAbility = isJumpAbility(ability);
        // The sound plays only when the unit is in the visible area.
        if (isCellInArea(this.cellX, this.cellY)) {
            if (isJumpAbility(ability)) {
                GameConfig.soundPlayer.onChanged(GameConfig.jumpSfx, 0);
            } else {
                GameConfig.soundPlayer.onChanged(GameConfig.throwSfx, 0);
            }
        }
        if (ability == 0)
            BattleUnit.create((byte) 0, x, y, this, null, false);
        if (ability == 12)
            BattleUnit.create((byte) 12, x, y, this, null, false);
        if (ability == 7) {
            // range ends at the first valid target in the facing direction
            byte range = 8;
            byte px = x;
            byte py = y;
            // Scans up to 7 cells from (x, y) along the unit's facing; the first floor cell
            // holding a target this unit may hit sets range, and the loop condition then ends the
            // scan. A target 3 cells out sends 4; no target sends 9. Reaching the map edge ends
            // the scan with range 8.
            for (byte step = 1; step < range; step++) {
                px = BotBrain.moveXByDir(this.facing, px);
                py = BotBrain.moveYByDir(this.facing, py);
                if (!GameObject.isCellInMap(px, py))
                    break;
                PlayerStats[] targets;
                if (Device.floorGrid[px][py] != 0 &&
                  (targets = findUnitsAt(px, py, 2, this)) != null)
                    for (int i = 0; i < targets.length; i++) {
                        if (BotBrain.canTargetUnit(targets[i], this)) {
                            range = step;
                            break;
                        }
                    }
            }
            BattleUnit.create((byte) 7, x, y, this, new byte[] { (byte) (range + 1) }, false);
        }
        if (ability == 11)
            BattleUnit.create((byte) 11, x, y, this, null, false);
        if (ability == 2)
            BattleUnit.create((byte) 2, x, y, this, null, false);
        if (ability == 3)
            BattleUnit.create((byte) 3, x, y, this, null, false);
        // Abilities 5 and 6 plan a path of up to five turns from the unit's own cell; other peers
        // receive the planned turns in data instead of replanning.
        if (ability == 5) {
            // plan the turns of a homing shot along open floor
            if (!remote && Device.floorGrid != null) {
                // Unused entries stay -1; the path is sent only when at least one turn was
                // recorded.
                byte[] path = { -1, -1, -1, -1, -1 };
                byte count = 0;
                byte dir = this.facing;
                byte px = this.cellX;
                byte py = this.cellY;
                // Walks forward until the next cell is not floor, then steps back and chooses a
                // turn. Ends when the walk leaves the map or five turns are recorded.
                while (true) {
                    px = BotBrain.moveXByDir(dir, px);
                    py = BotBrain.moveYByDir(dir, py);
                    if (GameObject.isCellInMap(px, py)) {
                        if (Device.floorGrid[px][py] == 0) {
                            px = BotBrain.moveXReverse(dir, px);
                            py = BotBrain.moveYReverse(dir, py);
                            // Notes which of the two side cells of the stopping cell are floor.
                            boolean rightOpen = false;
                            boolean leftOpen = false;
                            byte lx = BotBrain.moveXByDir(BotBrain.turnLeft(dir), px);
                            byte ly = BotBrain.moveYByDir(BotBrain.turnLeft(dir), py);
                            if (GameObject.isCellInMap(lx, ly) && Device.floorGrid[lx][ly] != 0)
                                leftOpen = true;
                            byte rx = BotBrain.moveXByDir(BotBrain.turnRight(dir), px);
                            byte ry = BotBrain.moveYByDir(BotBrain.turnRight(dir), py);
                            if (GameObject.isCellInMap(rx, ry) && Device.floorGrid[rx][ry] != 0)
                                rightOpen = true;
                            boolean found = false;
                            // At a fork, each side is scanned along open floor for a target this
                            // unit may hit, left first, then right. The first side with one
                            // becomes the new direction.
                            if (leftOpen && rightOpen) {
                                byte side = 0;
                                search: while (side <= 2 && Device.floorGrid != null && board != null) {
                                    byte sideDir;
                                    if (side == 0) {
                                        sideDir = BotBrain.turnLeft(dir);
                                    } else {
                                        sideDir = BotBrain.turnRight(dir);
                                    }
                                    byte sx = px;
                                    byte sy = py;
                                    while (true) {
                                        sx = BotBrain.moveXByDir(sideDir, sx);
                                        sy = BotBrain.moveYByDir(sideDir, sy);
                                        if (GameObject.isCellInMap(sx, sy)) {
                                            PlayerStats[] targets;
                                            // Only cells marked on the board are checked for
                                            // units, using the same hit rules as findUnitsAt
                                            // filter 2.
                                            if (board[sx][sy] != 0 && (targets = findUnitsAt(sx, sy, 2, this)) != null) {
                                                for (byte t = 0; t < targets.length; t++) {
                                                    if (BotBrain.canTargetUnit(targets[t], this)) {
                                                        dir = sideDir;
                                                        found = true;
                                                        break;
                                                    }
                                                }
                                            }
                                            // The scan continues while the side cell is floor and
                                            // stops at the first cell that is not floor or off the
                                            // map.
                                            if (Device.floorGrid[sx][sy] != 0)
                                                continue;
                                        }
                                        if (!found) {
                                            side++;
                                            continue search;
                                        }
                                        break;
                                    }
                                    break;
                                }
                                // With no target, the fork is decided at random: the first time
                                // with equal odds, and afterwards going the opposite way to the
                                // last fork five times in six. turnBias then records the side
                                // taken.
                                if (!found) {
                                    if (this.turnBias != 0) {
                                        if (this.turnBias == 1) {
                                            if (GameConfig.random.nextInt(6) != 0) {
                                                rightOpen = false;
                                            } else {
                                                leftOpen = false;
                                            }
                                        } else if (GameConfig.random.nextInt(6) == 0) {
                                            rightOpen = false;
                                        } else {
                                            leftOpen = false;
                                        }
                                    } else if (GameConfig.random.nextInt(2) != 0) {
                                        rightOpen = false;
                                    } else {
                                        leftOpen = false;
                                    }
                                    if (rightOpen) {
                                        this.turnBias = 1;
                                    } else {
                                        this.turnBias = -1;
                                    }
                                }
                            } else {
                                // A dead end or a single open side resets the memory of the last
                                // fork.
                                this.turnBias = 0;
                            }
                            // Without a target, left wins over right and a dead end turns back.
                            if (!found) {
                                if (leftOpen) {
                                    dir = BotBrain.turnLeft(dir);
                                } else if (rightOpen) {
                                    dir = BotBrain.turnRight(dir);
                                } else {
                                    dir = BotBrain.turnBack(dir);
                                }
                            }
                            // Records the turn; the walk continues from the stepped-back cell in
                            // the new direction.
                            path[count++] = dir;
                        }
                        if (count < path.length)
                            continue;
                    }
                    if (count > 0)
                        sent = path;
                    break;
                }
            }
            // sent is the planned path when one exists, otherwise the caller's data.
            BattleUnit.create((byte) 5, x, y, this, sent, false);
        }
        if (ability == 10)
            BattleUnit.create((byte) 10, x, y, this, null, false);
        if (ability == 9)
            BattleUnit.create((byte) 9, x, y, this, null, false);
        if (ability == 13)
            BattleUnit.create((byte) 13, x, y, this, null, false);
        if (ability == 1)
            BattleUnit.create((byte) 1, x, y, this, null, false);
        if (ability == 4)
            BattleUnit.create((byte) 4, x, y, this, null, false);
        // Same path planning as ability 5, sent with ability 6.
        if (ability == 6) {
            if (!remote && Device.floorGrid != null) {
                byte[] path = { -1, -1, -1, -1, -1 };
                byte count = 0;
                byte dir = this.facing;
                byte px = this.cellX;
                byte py = this.cellY;
                while (true) {
                    px = BotBrain.moveXByDir(dir, px);
                    py = BotBrain.moveYByDir(dir, py);
                    if (GameObject.isCellInMap(px, py)) {
                        if (Device.floorGrid[px][py] == 0) {
                            px = BotBrain.moveXReverse(dir, px);
                            py = BotBrain.moveYReverse(dir, py);
                            boolean rightOpen = false;
                            boolean leftOpen = false;
                            byte lx = BotBrain.moveXByDir(BotBrain.turnLeft(dir), px);
                            byte ly = BotBrain.moveYByDir(BotBrain.turnLeft(dir), py);
                            if (GameObject.isCellInMap(lx, ly) && Device.floorGrid[lx][ly] != 0)
                                leftOpen = true;
                            byte rx = BotBrain.moveXByDir(BotBrain.turnRight(dir), px);
                            byte ry = BotBrain.moveYByDir(BotBrain.turnRight(dir), py);
                            if (GameObject.isCellInMap(rx, ry) && Device.floorGrid[rx][ry] != 0)
                                rightOpen = true;
                            boolean found = false;
                            if (leftOpen && rightOpen) {
                                byte side = 0;
                                search: while (side <= 2 && Device.floorGrid != null && board != null) {
                                    byte sideDir;
                                    if (side == 0) {
                                        sideDir = BotBrain.turnLeft(dir);
                                    } else {
                                        sideDir = BotBrain.turnRight(dir);
                                    }
                                    byte sx = px;
                                    byte sy = py;
                                    while (true) {
                                        sx = BotBrain.moveXByDir(sideDir, sx);
                                        sy = BotBrain.moveYByDir(sideDir, sy);
                                        if (GameObject.isCellInMap(sx, sy)) {
                                            PlayerStats[] targets;
                                            if (board[sx][sy] != 0 && (targets = findUnitsAt(sx, sy, 2, this)) != null) {
                                                for (byte t = 0; t < targets.length; t++) {
                                                    if (BotBrain.canTargetUnit(targets[t], this)) {
                                                        dir = sideDir;
                                                        found = true;
                                                        break;
                                                    }
                                                }
                                            }
                                            if (Device.floorGrid[sx][sy] != 0)
                                                continue;
                                        }
                                        if (!found) {
                                            side++;
                                            continue search;
                                        }
                                        break;
                                    }
                                    break;
                                }
                                if (!found) {
                                    if (this.turnBias != 0) {
                                        if (this.turnBias == 1) {
                                            if (GameConfig.random.nextInt(6) != 0) {
                                                rightOpen = false;
                                            } else {
                                                leftOpen = false;
                                            }
                                        } else if (GameConfig.random.nextInt(6) == 0) {
                                            rightOpen = false;
                                        } else {
                                            leftOpen = false;
                                        }
                                    } else if (GameConfig.random.nextInt(2) != 0) {
                                        rightOpen = false;
                                    } else {
                                        leftOpen = false;
                                    }
                                    if (rightOpen) {
                                        this.turnBias = 1;
                                    } else {
                                        this.turnBias = -1;
                                    }
                                }
                            } else {
                                this.turnBias = 0;
                            }
                            if (!found) {
                                if (leftOpen) {
                                    dir = BotBrain.turnLeft(dir);
                                } else if (rightOpen) {
                                    dir = BotBrain.turnRight(dir);
                                } else {
                                    dir = BotBrain.turnBack(dir);
                                }
                            }
                            path[count++] = dir;
                        }
                        if (count < path.length)
                            continue;
                    }
                    if (count > 0)
                        sent = path;
                    break;
                }
            }
            BattleUnit.create((byte) 6, x, y, this, sent, false);
        }
        // Same target scan as ability 7, sent with ability 8.
        if (ability == 8) {
            byte range = 8;
            byte px = x;
            byte py = y;
            for (byte step = 1; step < range; step++) {
                px = BotBrain.moveXByDir(this.facing, px);
                py = BotBrain.moveYByDir(this.facing, py);
                if (!GameObject.isCellInMap(px, py))
                    break;
                PlayerStats[] targets;
                if (Device.floorGrid[px][py] != 0 &&
                  (targets = findUnitsAt(px, py, 2, this)) != null)
                    for (int i = 0; i < targets.length; i++) {
                        if (BotBrain.canTargetUnit(targets[i], this)) {
                            range = step;
                            break;
                        }
                    }
            }
            BattleUnit.create((byte) 8, x, y, this, new byte[] { (byte) (range + 1) }, false);
        }
        if (jumpAbility) {
            // A jump with power 40 and fall 8 climbs at 32, 24, 16 and 8 per tick and lands after
            // 10 ticks, peaking at altitude 80, which is 8 px, below the 20 px airborne threshold.
            jump(40, 8);
            BattleUnit[] here;
            // Battle units at the landing cell are told to wait: shooters only if they have not
            // yet acted, and static ones always.
            if ((here = BattleUnit.findUnits(x, y)) != null)
                for (int i = 0; i < here.length; i++) {
                    if (here[i] != null) {
                        if (here[i].isShooter) {
                            if (!here[i].acted)
                                here[i].waiting = true;
                        } else if (here[i].isStatic) {
                            here[i].waiting = true;
                        }
                    }
                }
        }
        // On the deciding side, triggers that react to abilities fire when their area covers the
        // target cell.
        if ((Device.isServer || Device.isLocalGame()) && Device.triggerList != null)
            for (int i = 0; i < Device.triggerList.size(); i++) {
                Trigger trigger;
                if ((trigger = (Trigger) Device.triggerList.elementAt(i)) != null && !trigger.triggered &&
                  trigger.spawnsItem && trigger.coversCell(x, y) && trigger.matchesTarget(this))
                    trigger.activate(this);
            }
        // The originator of a network game broadcasts the use, including any planned path.
        if (!remote && !Device.isLocalGame())
            Device.instance.sendAbility(this.id, x, y, ability, sent);
        return 0;
    }

    /**
     * Sets one ability's ammo and shows the change as floating text 25 px above the unit, such as
     * "+3" followed by the label. A gain scores 10. Passing -1 makes the ammo unlimited. Once it
     * is -1, later calls change nothing.
     */
    public final void setAmmo(byte ability, int value) {
        if (value == -1)
            this.ammo[ability] = -1;
        // Unchanged values return early with no text, sound or message.
        if (this.ammo[ability] == -1 || value == this.ammo[ability])
            return;
        int diff;
        if ((diff = value - this.ammo[ability]) != 0) {
            String sign;
            // A negative diff already prints its minus sign, so only gains get a "+".
            if (value > this.ammo[ability]) {
                Device.addScore(10, this.id);
                sign = "+";
            } else {
                sign = "";
            }
            new Actor(null, this.posX / 10, this.posY / 10 - 25, (byte) 8, true, 0)
                    .label = sign + diff + BattleUnit.toDisplayTag((int) ability);
        }
        this.ammo[ability] = value;
        // As setItemCount does for items: a weapon the local player has held counts as known
        // (GameConfig.unlockedLevels), so the armory offers it even when its ammo runs out.
        if (this == Device.player && this.ammo[ability] != 0)
            GameConfig.unlockedLevels[ability] = true;
        if (GameObject.isCellInArea(this.cellX, this.cellY)) {
            GameConfig.soundPlayer.onChanged(GameConfig.getSfx, 0);
        }
        // The server forwards the value to clients unless this unit is its own player.
        if (Device.isServer && Device.player != null && Device.player != this) {
            Device.instance.sendAmmo(this.id, ability, this.ammo[ability]);
        }
    }

    /**
     * Uses one of the item types and returns false only when none are left. Item 0 adds one ammo
     * of ability 10 and heals 45 + 5 × skill 8 without overheal. Item 1 charges, item 2 makes the
     * unit invisible and item 3 armors it, each for 30 seconds. Item 4 heals 30 + 5 × skill 10 and
     * may overheal.
     */
    public final boolean useItem(byte item, boolean remote) {
        // Counts are checked and reduced only by the originator or the server; -1 is unlimited.
        if (!remote || Device.isServer) {
            if (this.itemCounts[item] == 0)
                return false;
            if (this.itemCounts[item] != -1)
                this.itemCounts[item]--;
            // The effect itself is applied only on the deciding side; other peers learn of it
            // through status and health messages.
            if (Device.isServer || Device.isLocalGame()) {
                if (item == 1) {
                    setCharging((byte) 30, true);
                } else if (item == 2) {
                    setInvisible((byte) 30, true);
                } else if (item == 3) {
                    setArmored((byte) 30, true);
                } else if (item == 0) {
                    setAmmo((byte) 10, this.ammo[10] + 1);
                    setHealth(this.health + (45 + 5 * this.skillLevels[8]), -1, -1, true, false);
                } else if (item == 4) {
                    setHealth(this.health + (30 + 5 * this.skillLevels[10]), -1, -1, true, true);
                }
            }
        }
        // A network originator sends the use so the server can apply it.
        if (!remote && !Device.isLocalGame())
            Device.instance.sendItemUse(this.id, item);
        return true;
    }

    /**
     * Sets one item count, capped by itemLimits, with the same floating text and sound as setAmmo.
     * A gain scores 20. -1 makes the count unlimited, and once it is -1 the count no longer
     * changes.
     */
    public final void setItemCount(byte item, int value) {
        if (value == -1)
            this.itemCounts[item] = -1;
        if (this.itemCounts[item] == -1 || value == this.itemCounts[item])
            return;
        if (value > itemLimits[item] && itemLimits[item] != -1)
            value = itemLimits[item];
        int diff;
        if ((diff = value - this.itemCounts[item]) != 0) {
            String sign;
            if (value > this.itemCounts[item]) {
                sign = "+";
                Device.addScore(20, this.id);
            } else {
                sign = "";
            }
            new Actor(null, this.posX / 10, this.posY / 10 - 25, (byte) 8, true, 0)
                    .label = sign + diff + BattleUnit.toStatusTag((int) item);
        }
        this.itemCounts[item] = value;
        // Any non-zero count held by the local player marks that item as unlocked in
        // GameConfig.unlockedItems.
        if (this == Device.player && this.itemCounts[item] != 0)
            GameConfig.unlockedItems[item] = true;
        if (GameObject.isCellInArea(this.cellX, this.cellY)) {
            GameConfig.soundPlayer.onChanged(GameConfig.getSfx, 0);
        }
        if (Device.isServer && Device.player != null && Device.player != this) {
            Device.instance.sendItemCount(this.id, item, this.itemCounts[item]);
        }
    }

    /**
     * Starts a hop with power as the initial climb speed. A power of 0 or less leaves the current
     * flight as it is but still changes how fast it falls. Always returns true.
     */
    public final boolean jump(int power, int fall) {
        if (power > 0) {
            this.airborne = true;
            this.climbSpeed = power;
        }
        // A gravity below 1 is raised to 1, so the hop always comes down.
        this.gravity = fall;
        if (this.gravity <= 0)
            this.gravity = 1;
        return true;
    }

    /**
     * Airborne means at least 20 px up (altitude 200), not merely off the ground.
     */
    public final boolean isAirborne() {
        if (this.altitude / 10 >= 20)
            return true;
        return false;
    }

    /**
     * Applies a status received over the network. Status 0 is a stun, with data [seconds, x, y] or
     * [-1] to end it. Statuses 1, 2 and 5 are charging, invisibility and armor with data
     * [seconds], where -1 ends them. Status 3 is poison with data [0] for off, [1] for hidden and
     * [2] for visible. Status 4 and unknown statuses are ignored.
     */
    public final void applyStatus(byte status, byte[] data) {
        switch (status) {
            // A stun also snaps the unit to the cell where the sender froze it.
            case 0:
                stun(data[0]);
                if (data[0] != -1) {
                    stopMoving();
                    setCell(data[1], data[2]);
                    return;
                }
                break;
            case 1:
                setCharging(data[0], true);
                return;
            case 2:
                setInvisible(data[0], true);
                return;
            case 3:
                // Only the 0, 1 or 2 marker is passed on as the poison amount; poison damage is
                // only dealt on the deciding side.
                poison(data[0], 0, 0, (data[0] == 2), false, true);
                return;
            case 5:
                setArmored(data[0], true);
                break;
            default:
                break;
        }
    }

    /**
     * Stuns the unit for duration seconds, or ends the stun when duration is -1. Towers are
     * immune. Kind 2 can only be stunned with a brain whose sightRange is at most 1. Other units
     * cannot be stunned while charging or armored, and this check also applies to ending a stun.
     */
    public final void stun(byte duration) {
        if (this.kind == 4)
            return;
        if (this.kind == 2) {
            if (this.brain == null)
                return;
            if (this.brain.skill > 1)
                return;
        } else if (this.charging || this.armored) {
            return;
        }
        if (duration != -1) {
            if (this.stunIcon != null)
                this.stunIcon.finish();
            // Any earlier icon is removed, and the new one follows the unit at iconHeight above it
            // until the stun ends.
            this.stunIcon = new Actor(Device.stunIconSprite, 0, 0, (byte) 9, true, 0);
            this.stunIcon.attachTo(this, 0, -this.iconHeight);
            this.stunIcon.timer = -1;
            // Other peers freeze at once; the deciding side stores the duration and starts the
            // stun now if the unit stands still, or at its next cell boundary.
            if (!Device.isServer && !Device.isLocalGame()) {
                this.stunned = true;
                if (Device.player == this)
                    this.locked = true;
            } else {
                this.stunDuration = duration;
                // a moving unit is stunned once it stops
                if (!isMoving()) {
                    beginStun();
                }
            }
            // Shakes the screen when the local player is stunned.
            if (Device.player == this)
                Device.shakeScreen(10, 10);
            // After the stun the unit turns to face direction 0, and effect 1 then attaches the
            // exhaust actor.
            this.queuedFacing = 0;
            this.queuedEffect = 1;
            return;
        }
        // Ending a stun unlocks the unit; the deciding side also resets its AI, clears the pending
        // duration and the recovery flag, and on the server ends the sync wait.
        if (!Device.isServer && !Device.isLocalGame()) {
            this.stunned = false;
            if (Device.player == this)
                this.locked = false;
        } else {
            this.stunned = false;
            this.stunDuration = 0;
            this.recovered = false;
            if (this.brain != null)
                this.brain.initialize();
            if (this.brain != null || Device.player == this)
                this.locked = false;
            if (Device.isServer)
                this.awaitingSync = false;
        }
        // Setting lifetime to 0 lets the icon finish; the exhaust actor is removed outright.
        if (this.stunIcon != null) {
            this.stunIcon.timer = 0;
            this.stunIcon = null;
        }
        if (this.exhaustFx != null) {
            this.exhaustFx.finish();
            this.exhaustFx = null;
        }
    }

    /**
     * Turns the stored stunDuration into an active stun lasting duration × 25 ticks, for example 2
     * seconds gives 50 ticks. Does nothing while Platform.isSuspended() is true, and the stored
     * duration is kept for a later call.
     */
    private void beginStun() {
        if (Platform.isSuspended())
            return;
        if (Device.isServer || Device.isLocalGame()) {
            if (this.stunDuration > 0) {
                this.stunned = true;
                if (this.brain != null || Device.player == this)
                    this.locked = true;
                this.recovered = false;
                // The server sends the position before the status, so clients freeze the unit on
                // the right cell.
                if (Device.isServer) {
                    this.awaitingSync = true;
                    Device.instance.sendPosition(this.id, this.cellX, this.cellY);
                    Device.instance.sendStatus(this.id, (byte) 0, new byte[] { this.stunDuration, this.cellX, this.cellY });
                }
                this.stunEndTime = Device.tick + this.stunDuration * 25;
            }
            // The duration is consumed even when it was 0.
            this.stunDuration = 0;
        }
    }

    /**
     * Starts poison with amount as the total damage to deal, or ends it when amount is 0 or less.
     * Towers are immune. Any earlier aura is expired first, so repeated poisoning replaces the old
     * dose rather than adding to it.
     */
    public final void poison(int amount, int attacker, int source, boolean visible, boolean harmless, boolean broadcast) {
        if (this.kind == 4)
            return;
        if (this.poisonFx != null)
            this.poisonFx.expired = true;
        // A visible poison shows the poison icon, unless another status icon already occupies the
        // overlay.
        if (amount > 0) {
            this.poisoned = true;
            this.poisonAmount = amount;
            this.poisonAttacker = attacker;
            this.poisonSource = source;
            this.poisonHarmless = harmless;
            this.poisonVisible = visible;
            if (visible)
                updateStatusIcon((byte) 3, true);
            if (Device.poisonAuraSprite != null)
                this.poisonFx = new Launcher(this, 0, 0, 0, 0, 15, -1, new Projectile((byte) 0, Device.poisonAuraSprite, 15, 0, 0, 0, 0));
            if (GameObject.isCellInArea(this.cellX, this.cellY)) {
                GameConfig.soundPlayer.onChanged(GameConfig.infectSfx, 0);
            }
        } else {
            this.poisoned = false;
            this.poisonHarmless = false;
            this.poisonAmount = 0;
            this.poisonAttacker = 0;
            this.poisonSource = 0;
            if (this.poisonVisible)
                updateStatusIcon((byte) 3, false);
            this.poisonVisible = false;
        }
        // Broadcast as 0 for off, 1 for hidden and 2 for visible, the same encoding applyStatus
        // reads.
        if (Device.isServer && broadcast)
            Device.instance.sendStatus(this.id, (byte) 3, new byte[] { (amount != 0) ? (visible ? (byte) 2 : (byte) 1) : (byte) 0 });
    }

    /**
     * Charging lasts seconds × 25 ticks and is ended by move when the timer reaches 0; -1 ends it
     * at once. While charging, the unit halves incoming damage, rams units ahead, cannot be
     * stunned and cannot fire abilities.
     */
    public final void setCharging(byte seconds, boolean broadcast) {
        if (seconds != -1) {
            this.charging = true;
            // 30 seconds give 750 ticks.
            this.chargeTimer = seconds * 25;
            if (Device.chargeSprite != null) {
                Actor fx;
                (fx = new Actor(Device.chargeSprite, this.posX / 10, this.posY / 10, (byte) 2, false, 1)).attachTo(this, 0, 0);
                fx.sprite.running = false;
                fx.sprite.playFrames(Tower.offsetsA, false, false, (byte) 1);
            }
            updateStatusIcon((byte) 1, true);
        } else {
            this.charging = false;
            this.chargeTimer = 0;
            updateStatusIcon((byte) 1, false);
        }
        if (Device.isServer && broadcast)
            Device.instance.sendStatus(this.id, (byte) 1, new byte[] { seconds });
    }

    /**
     * Armor lasts seconds × 25 ticks, halves incoming damage above 1 and blocks stuns; -1 ends it.
     */
    public final void setArmored(byte seconds, boolean broadcast) {
        if (seconds != -1) {
            this.armored = true;
            this.armorTimer = seconds * 25;
            updateStatusIcon((byte) 5, true);
        } else {
            this.armored = false;
            this.armorTimer = 0;
            updateStatusIcon((byte) 5, false);
        }
        if (Device.isServer && broadcast)
            Device.instance.sendStatus(this.id, (byte) 5, new byte[] { seconds });
    }

    /**
     * Invisibility lasts seconds × 25 ticks; findUnitsAt filter 3 skips invisible units, and draw
     * hides them from everyone but their own player.
     */
    public final void setInvisible(byte seconds, boolean broadcast) {
        if (seconds != -1) {
            this.invisible = true;
            this.invisibleTimer = seconds * 25;
            if (Device.shimmerSprite != null) {
                Actor fx;
                (fx = new Actor(Device.shimmerSprite, this.posX / 10, this.posY / 10, (byte) 2, false, 1)).attachTo(this, 0, 0);
                fx.sprite.running = false;
                fx.sprite.playFrames(Tower.offsetsA, false, false, (byte) 1);
            }
            updateStatusIcon((byte) 2, true);
        } else {
            this.invisible = false;
            this.invisibleTimer = 0;
            updateStatusIcon((byte) 2, false);
        }
        if (Device.isServer && broadcast)
            Device.instance.sendStatus(this.id, (byte) 2, new byte[] { seconds });
    }

    /**
     * Advances the unit by one tick. In order it: integrates the jump; applies any queued health
     * change; while alive, runs effects, timers, the AI, flags and the phase machine; while
     * spawning, steps the spawn sequence; and always animates the health bar.
     */
    public final void move() {
        // Each tick climbSpeed drops by gravity and is added to altitude; touching 0 ends the
        // flight and resets the gravity.
        if (this.airborne) {
            if (this.gravity == 0) {
                this.climbSpeed -= Unit.dampingRate << 2;
            } else {
                this.climbSpeed -= this.gravity;
            }
            this.altitude += this.climbSpeed;
            if (this.altitude <= 0) {
                this.climbSpeed = 0;
                this.altitude = 0;
                this.gravity = 0;
                this.airborne = false;
            }
            this.altitudePx = this.altitude / 10;
        }
        // The queued change is applied exactly once, then cleared at the end of this block.
        if (this.healthChangePending) {
            // Units with health -1 (kind 2 and unknown kinds, whose base is -1) skip every health
            // change.
            if (this.health != -1) {
                // lost uses the unclamped new value, so overkill counts toward the wreck and splat
                // thresholds.
                int lost = this.health - this.newHealth;
                if (this.newHealth < 0)
                    this.newHealth = 0;
                // A heal with overheal allowed may pass maxHealth and marks the unit overhealed.
                // Without it, a heal past maxHealth is cut to maxHealth, or leaves health
                // unchanged if the unit is already overhealed. Example: maxHealth 90, overhealed
                // at 100, a plain heal to 145 stays at 100.
                if (this.newHealth - this.health > 0) {
                    if (this.allowOverheal) {
                        if (this.newHealth > this.maxHealth) {
                            this.overhealed = true;
                        } else {
                            this.overhealed = false;
                        }
                    } else if (this.newHealth > this.maxHealth) {
                        if (!this.overhealed) {
                            this.newHealth = this.maxHealth;
                        } else {
                            this.newHealth = this.health;
                        }
                    }
                }
                // Health never rises above twice maxHealth.
                if (this.newHealth > this.maxHealth << 1)
                    this.newHealth = this.maxHealth << 1;
                int change;
                // Losses of 10 or more vibrate the local player's device. If the unit is visible,
                // is not a tower and survives, a hurt sound plays. Losses of a quarter of
                // maxHealth or more also leave a splat and start footprints.
                if ((change = this.newHealth - this.health) < 0) {
                    if (Math.abs(change) >= 10) {
                        if (Device.player == this)
                            GameScreen2.vibrate(200, 0);
                        if (GameObject.isCellInArea(this.cellX, this.cellY) && isNotTower() &&
                          this.newHealth > 0) {
                            if (GameConfig.random.nextInt(2) == 0) {
                                GameConfig.soundPlayer.onChanged(GameConfig.pain1Sfx, 0);
                            } else {
                                GameConfig.soundPlayer.onChanged(GameConfig.pain2Sfx, 0);
                            }
                            // Footprints start at 8 pairs after the splat.
                            if (GameConfig.bloodOn && Device.splatSprite != null &&
                              lost >= this.maxHealth / 4) {
                                this.trackCount = 8;
                                Animation splat = new Animation(Device.splatSprite);
                                new MapObject(splat, this.posX / 10, this.posY / 10, GameConfig.lastY, true).anchor.playFrames(new byte[] { 0, 0, 1, 1, 2, 3 }, false, false, (byte) 2);
                            }
                        }
                    }
                    if (GameConfig.bloodOn && this.newHealth > 0 && Device.hitSparkSprite != null) {
                        Actor spark;
                        (spark = new Actor(Device.hitSparkSprite, this.posX / 10, this.posY / 10 - 8, (byte) 12, true, 1)).sprite.playFrames(new byte[] { 0, 1, 2, 3, 4, 5 }, false, false, (byte) 1);
                    }
                    // Self-damage gives no score. Otherwise the attacker's score gets the negative
                    // change, plus half the victim's maxHealth on a kill.
                    if (this.id != this.damageAttacker) {
                        Device.addScore(change, this.damageAttacker);
                        if (this.newHealth <= 0) {
                            // the local player gets ammo for the kill
                            if (Device.player != null &&
                              Device.killRewardMode == 0 && this.damageAttacker == Device.player.id) {
                                PlayerStats killer = Device.player;
                                int current = Device.player.ammo[0];
                                // Kill ammo for ability 0, drawn at random: 5 to 10 for kind 3, 3
                                // to 7 for kind 9, 15 to 25 for a tower and 9 to 16 for others. It
                                // needs the local player's ammo array.
                                killer.setAmmo((byte) 0, current + ((this.kind == 3) ? (GameConfig.random.nextInt(6) + 5)
                                        : ((this.kind == 9) ? (GameConfig.random.nextInt(5) + 3)
                                        : ((this.kind == 4) ? (GameConfig.random.nextInt(11) + 15) : (GameConfig.random.nextInt(8) + 9)))));
                            }
                            Device.addScore(this.maxHealth / 2, this.damageAttacker);
                        }
                    }
                    // Marks the unit as just hit for 4 ticks.
                    this.hitTimer = 4;
                } else if (change > 0) {
                    if (GameObject.isCellInArea(this.cellX, this.cellY)) {
                        GameConfig.soundPlayer.onChanged(GameConfig.healSfx, 0);
                    }
                    if (this.showHealEffect) {
                        new Actor(Device.healSprite, this.posX / 10, this.posY / 10, (byte) 10, true, 0).attachTo(this, 0, 0);
                        if (Device.shimmerSprite != null) {
                            Actor glow;
                            (glow = new Actor(Device.shimmerSprite, this.posX / 10, this.posY / 10, (byte) 2, false, 1)).attachTo(this, 0, 0);
                            glow.sprite.running = false;
                            glow.sprite.playFrames(Tower.offsetsB, false, false, (byte) 1);
                        }
                    }
                }
                // Health is updated before the death check below, so die sees the final value.
                this.health = this.newHealth;
                if (this.health <= this.maxHealth)
                    this.overhealed = false;
                // Survivors get the bar for 5 seconds, with the segment change animated once it
                // has opened. A death rebuilds the segments at once.
                if (this.health > 0) {
                    showHealthBar(5);
                    this.barRefresh = true;
                } else {
                    this.barRefresh = false;
                    layoutSlots(true);
                }
                // The server sends the new health; a death at 0 calls die, allowing a wreck when
                // at least half of maxHealth was lost in this hit. Example: maxHealth 90 and lost
                // 50 gives 50 ≥ 45.
                if (Device.isServer || Device.isLocalGame()) {
                    if (this.health > 0) {
                        if (Device.isServer)
                            Device.instance.sendHealth(this.id, this.health, this.showHealEffect, this.allowOverheal);
                    } else {
                        // The attacker and source ids are narrowed to bytes for die and its
                        // broadcast.
                        die((byte) this.damageAttacker, (byte) this.damageSource, lost >= this.maxHealth / 2, this.killFlag);
                    }
                }
            }
            this.healthChangePending = false;
        }
        // Modes 1 and 2 skip all of this and only run the spawn sequence in the branch further
        // down.
        if (this.mode != 1 && this.mode != 2) {
            if (this.mode == 0) {
                if (Device.player != null && Device.player.mode == 0 &&
                  isCellInArea(this.cellX, this.cellY))
                    this.alertedNearby = true;
                // Recoil fades by halving each tick.
                if (this.recoilPx > 0) {
                    this.recoilPx /= 2;
                    if (this.recoilPx < 2)
                        this.recoilPx = 0;
                }
                if (this.phase != 3) {
                    this.bounceCount = 0;
                    if (this.sparks)
                        this.sparks = false;
                }
                if (this.landing) {
                    this.landingTicks--;
                    if (this.landingTicks <= 0)
                        this.landing = false;
                }
                // The AI thinks only on the deciding side, never for the local player and never
                // while the unit is locked.
                if ((Device.isServer || Device.isLocalGame()) && this != Device.player &&
                  this.brain != null && !this.locked)
                    this.brain.updateAI();
                // In game mode 2, a grounded unit standing on a flag's cell picks it up if nobody
                // carries it.
                if ((Device.isServer || Device.isLocalGame()) && !isAirborne() &&
                  Device.gameMode() == 2 && Device.flagA != null && Device.flagB != null) {
                    if (Device.flagA.carrier == null &&
                      this.cellX == Device.flagA.cellX && this.cellY == Device.flagA.cellY)
                        Device.flagA.pickUp(this);
                    if (Device.flagB.carrier == null &&
                      this.cellX == Device.flagB.cellX && this.cellY == Device.flagB.cellY)
                        Device.flagB.pickUp(this);
                }
                if (this.stunIcon != null && this.stunIcon.done)
                    this.stunIcon = null;
                if (this.exhaustFx != null && this.exhaustFx.done)
                    this.exhaustFx = null;
                // Sparks from effect-1 knockbacks leave smoke puffs within 14 px every second
                // tick; the sparks flag is cleared once phase 3 ends.
                if (this.sparks && Device.tick % 2L == 0L) {
                    Actor smoke;
                    (smoke = new Actor(Device.smokeSprite, this.posX / 10 + (GameConfig.random.nextInt(15) - GameConfig.random.nextInt(15)),
                            this.posY / 10 + (GameConfig.random.nextInt(15) - GameConfig.random.nextInt(15)), (byte) 2, false, 0)).sprite.frame = (byte) (10 + GameConfig.random.nextInt(5));
                    smoke.height = this.altitude;
                }
                // Status timers run only on the deciding side; other peers follow the broadcast
                // status changes.
                if (Device.isServer || Device.isLocalGame()) {
                    if (this.stunned) {
                        // When the stun time has passed, the stun ends and is broadcast.
                        // stunEndTime is then pushed 100 ticks on, and recovered becomes true at
                        // that point.
                        if (Device.tick - this.stunEndTime >= 0L) {
                            applyStatus((byte) 0, new byte[] { -1 });
                            if (Device.isServer)
                                Device.instance.sendStatus(this.id, (byte) 0, new byte[] { -1 });
                            this.stunEndTime = Device.tick + 100L;
                        }
                    } else if (!this.recovered && Device.tick - this.stunEndTime >= 0L) {
                        this.recovered = true;
                        this.stunEndTime = 0L;
                    }
                    // Poison ticks once per 25 ticks: it deals poisonPerTick, or the whole rest if
                    // that is smaller, and stops once the rest is no more than the dose. Example
                    // with 12: 5 dealt leaving 7, then 5 dealt leaving 2, which stops it, for 10
                    // in total.
                    if (this.poisoned && Device.tick % 25L == 0L) {
                        int dose = this.poisonPerTick;
                        if (this.poisonAmount <= dose) {
                            dose = this.poisonAmount;
                        } else {
                            this.poisonAmount -= dose;
                        }
                        if (!this.poisonHarmless)
                            takeDamage(dose, this.poisonAttacker, this.poisonSource, false);
                        if (this.poisonAmount <= dose)
                            poison(0, 0, 0, false, false, true);
                    }
                    // The charge timer counts down to exactly 0; a negative start (see spawnAt)
                    // never gets there.
                    if (this.charging) {
                        this.chargeTimer--;
                        if (this.chargeTimer == 0) {
                            setCharging((byte) -1, true);
                        } else {
                            // a charging unit rams whoever stands in front of it
                            boolean pushing = this.phase == 2 || (this.kind == 2 && this.phase == 1);
                            // Ramming happens while walking, and also while turning for kind 2;
                            // only marked cells ahead are checked, using filter 2.
                            if (board != null && pushing) {
                                byte aheadX = BotBrain.moveXByDir(this.facing, this.cellX);
                                byte aheadY = BotBrain.moveYByDir(this.facing, this.cellY);
                                PlayerStats[] victims;
                                if (isCellInMap(aheadX, aheadY) && board[aheadX][aheadY] != 0 &&
                                  (victims = findUnitsAt(aheadX, aheadY, 2, this)) != null)
                                    for (byte v = 0; v < victims.length; v++) {
                                        // Kinds 2 and 4 are never rammed. A kind 2 rammer with a
                                        // non-hostile brain only rams team 0. Victims already
                                        // being knocked back are skipped.
                                        if (victims[v] != this && victims[v].kind != 2 && victims[v].kind != 4 && (
                                          this.kind != 2 || this.brain == null || this.brain.aggressive || victims[v].team == 0) && (
                                          victims[v].phase == 0 || victims[v].phase == 2 || victims[v].phase == 1)) {
                                            victims[v].knockBack(aheadX, aheadY, this.facing, (byte) 6, true, false, true, (byte) 0, this.id, (byte) 3, (byte) 1);
                                            if (victims[v].phase != 3)
                                                victims[v].knockBack(aheadX, aheadY, BotBrain.turnBack(this.facing), (byte) 6, true, false, true, (byte) 0, this.id, (byte) 3, (byte) 1);
                                            int damage;
                                            // Ram damage is half the victim's maxHealth plus
                                            // bonusDamage, at least 50: a victim with maxHealth 90
                                            // and a rammer with skill 9 at level 1 takes 45 + 15 =
                                            // 60.
                                            if ((damage = victims[v].maxHealth / 2 + bonusDamage()) < 50)
                                                damage = 50;
                                            // If the victim was thrown, the damage is held until
                                            // its slide ends.
                                            if (victims[v].phase == 3) {
                                                victims[v].knockDamage = damage;
                                            } else {
                                                victims[v].takeDamage(damage, this.id, -1, false);
                                            }
                                        }
                                    }
                            }
                        }
                    }
                    // Invisibility and armor run out when their timers reach 0 and are broadcast.
                    if (this.invisible) {
                        this.invisibleTimer--;
                        if (this.invisibleTimer <= 0)
                            setInvisible((byte) -1, true);
                    }
                    if (this.armored) {
                        this.armorTimer--;
                        if (this.armorTimer <= 0)
                            setArmored((byte) -1, true);
                    }
                }
                // An idle unit first carries out a queued turn, such as the one set by stun.
                if (this.phase == 0) {
                    if (this.queuedFacing != -1) {
                        this.phase = 1;
                        turnToward(this.queuedFacing);
                        this.facing = this.queuedFacing;
                        this.queuedFacing = -1;
                    }
                } else if (this.phase == 1) {
                    // When the turning animation ends, the unit becomes idle, and a queued effect
                    // replaces any existing exhaust actor.
                    if (!this.bodyAnim.running) {
                        this.phase = 0;
                        if (this.queuedEffect != 0) {
                            if (this.exhaustFx != null) {
                                this.exhaustFx.finish();
                                this.exhaustFx = null;
                            }
                            switch (this.queuedEffect) {
                                case 1:
                                    // The exhaust appears only for kind 0 and kind 1 facing
                                    // direction 0 and while visible; the actor is drawn by the
                                    // unit's own draw.
                                    if (this.facing == 0) {
                                        if (this.kind == 0) {
                                            if (Device.heroExhaustSprite != null && !this.invisible) {
                                                this.exhaustFx = new Actor(Device.heroExhaustSprite, 0, 0, (byte) 4, false, 2);
                                                this.exhaustFx.attachTo(this, 0, -4);
                                                this.exhaustFx.active = true;
                                            }
                                            break;
                                        }
                                        if (this.kind == 1 && Device.siegeExhaustSprite != null && !this.invisible) {
                                            this.exhaustFx = new Actor(Device.siegeExhaustSprite, 0, 0, (byte) 4, false, 2);
                                            this.exhaustFx.attachTo(this, 0, -1);
                                            this.exhaustFx.active = true;
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                            this.queuedEffect = 0;
                        }
                    }
                } else if (this.phase == 2 || this.phase == 3) {
                    // A new cycle starts whenever the previous one has stopped playing. Walking
                    // and sliding loop the walk frames. Non-sliding knockbacks hold the walk
                    // frames with delay 2. Spinning knockbacks loop random-direction frames 0 to
                    // 11. Kind 9 shows frames 6 to 9 by facing.
                    if (!this.bodyAnim.running) {
                        byte delay = this.frameDelay;
                        boolean hold = false;
                        // For a non-sliding knockback the walk branch below is used, with hold
                        // set.
                        if (this.phase == 3 && !this.steppedMove) {
                            hold = true;
                            delay = 2;
                        }
                        if (this.phase != 2 && !hold) {
                            if (this.phase == 3 && this.spinning) {
                                this.bodyAnim.play(null, (byte) 0, (byte) 0, (byte) 11, (byte) 11, true, GameConfig.random.nextInt(2) == 0, (byte) 0);
                            } else if (this.phase == 3 && this.kind == 9) {
                                switch (this.facing) {
                                    case 0:
                                        this.bodyAnim.play(null, (byte) 6, (byte) 0, (byte) 6, (byte) 1, true, false, (byte) 0);
                                        break;
                                    case 1:
                                        this.bodyAnim.play(null, (byte) 7, (byte) 0, (byte) 7, (byte) 1, true, false, (byte) 0);
                                        break;
                                    case 2:
                                        this.bodyAnim.play(null, (byte) 8, (byte) 0, (byte) 8, (byte) 1, true, false, (byte) 0);
                                        break;
                                    case 3:
                                        this.bodyAnim.play(null, (byte) 9, (byte) 0, (byte) 9, (byte) 1, true, false, (byte) 0);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        } else {
                            // The walk cycle is chosen by facing and by frameKind, the row set for
                            // the kind.
                            switch (this.facing) {
                                case 0:
                                    this.bodyAnim.playFrames(downFrames[this.frameKind], true, hold, delay);
                                    break;
                                case 1:
                                    this.bodyAnim.playFrames(leftFrames[this.frameKind], true, hold, delay);
                                    break;
                                case 2:
                                    this.bodyAnim.playFrames(upFrames[this.frameKind], true, hold, delay);
                                    break;
                                case 3:
                                    this.bodyAnim.playFrames(rightFrames[this.frameKind], true, hold, delay);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    // Runs when consumeChanged() reports true. Walking refreshes speed from the
                    // terrain and plays a step sound for the local player. Sliding starts the
                    // landing window. The brain is told the unit arrived, and a grounded player or
                    // AI unit probes buildings on its own cell.
                    if (consumeChanged()) {
                        if (this.phase == 2) {
                            setWalkSpeed(Device.terrainSpeed(this.cellX, this.cellY));
                            if (Device.player == this)
                                GameConfig.soundPlayer.onChanged(GameConfig.stepSfx, 0);
                        }
                        if (this.landing)
                            this.landing = false;
                        // The landing window is opened for 25 ticks on every completed cell of a
                        // sliding knockback.
                        if (this.phase == 3 && this.steppedMove) {
                            this.landing = true;
                            this.landingTicks = 25;
                        }
                        if (this.brain != null)
                            this.brain.turnPending = true;
                        // Only cells whose Building type is not 1 are probed here; type-1 cells
                        // are handled when walking into them and by the bounce below.
                        if ((Device.player == this || this.brain != null) && !isAirborne() && Building.typeGrid != null &&
                          Building.typeGrid[this.cellX][this.cellY] != 1)
                            interact(false, this.cellX, this.cellY, false, true);
                        if (this.phase != 3 && GameConfig.bloodOn) {
                            // Outside knockbacks with detailed effects, footprints start after the
                            // unit enters a cell holding a fixed decal (decal pixel / 30 gives its
                            // cell). After that they are left in pairs, 8 px either side, until
                            // trackCount runs out.
                            if (this.trackCount == 0) {
                                // start leaving tracks after crossing a fixed decal
                                boolean onMarkedCell;
                                search: {
                                    if (Device.objects != null) {
                                        for (int i = 0; i < Device.objects.size(); i++) {
                                            MapObject decal;
                                            if ((decal = (MapObject) Device.objects.elementAt(i)).fixed && decal.x / 30 == this.cellX
                                                    && decal.y / 30 == this.cellY) {
                                                onMarkedCell = true;
                                                break search;
                                            }
                                        }
                                    }
                                    onMarkedCell = false;
                                }
                                if (onMarkedCell)
                                    this.trackCount = 8;
                            } else if (Device.trackSprite != null) {
                                byte frame = -1;
                                if (this.facing == 2) {
                                    frame = 4;
                                } else if (this.facing == 0) {
                                    frame = 0;
                                } else if (this.facing == 1) {
                                    frame = 2;
                                } else if (this.facing == 3) {
                                    frame = 6;
                                }
                                if (frame >= 0) {
                                    // The last four pairs (trackCount below 5) use frames offset
                                    // by 8.
                                    if (this.trackCount < 5)
                                        frame += 8;
                                    this.trackCount--;
                                    new MapObject(new Animation(Device.trackSprite), this.posX / 10 - 1 + GameConfig.random.nextInt(3) - 8, this.posY / 10 + 10 + GameConfig.random.nextInt(5), GameConfig.lastX, false).anchor.playFrames(new byte[] { frame }, false, false, (byte) 1);
                                    byte nextFrame = (byte) (frame + 1);
                                    new MapObject(new Animation(Device.trackSprite), this.posX / 10 - 1 + GameConfig.random.nextInt(3) + 8, this.posY / 10 + 4 + GameConfig.random.nextInt(5), GameConfig.lastX, false).anchor.playFrames(new byte[] { nextFrame }, false, false, (byte) 1);
                                }
                            }
                        }
                    }
                    // While the landing window is open, touching down (at most 2 px up) on a
                    // type-1 building cell whose tile is type 2 bounces the unit along the tile's
                    // direction and length.
                    bounce: {
                        if ((Device.isServer || Device.isLocalGame()) && this.landing &&
                          this.altitude / 10 <= 2 && Building.typeGrid != null && isCellInMap(this.cellX, this.cellY) &&
                          Building.typeGrid[this.cellX][this.cellY] == 1) {
                            this.landing = false;
                            byte cx = this.cellX;
                            byte cy = this.cellY;
                            Tile tile = Tile.find(cx, cy);
                            if (tile != null) {
                                if (tile.category == 2) {
                                    Building building;
                                    if ((building = Building.findAt(cx, cy)) != null && building.type == 1) {
                                        building.animation.playRange(false, false, (byte) 2);
                                        if (Device.isLocalGame()) {
                                            this.bounceCount++;
                                            // In a local game, more than 7 bounces in one phase-3
                                            // chain set health to 0, ending the loop.
                                            if (this.bounceCount > 7) {
                                                setHealth(0, -1, -1, false, false);
                                                break bounce;
                                            }
                                        }
                                    }
                                    if (Device.isServer || Device.isLocalGame())
                                        knockBack(cx, cy, tile.rank, tile.slot, true, false, true, (byte) 0, (byte) -1, (byte) 1, (byte) 0);
                                }
                            }
                        }
                    }
                    // Walking speed ramps by a tenth of speed per tick both up and down: at speed
                    // 40 it goes 0, 4, 8 and so on, reaching 40 on the tenth tick. Knockbacks move
                    // at full speed at once.
                    if (this.phase == 2) {
                        if (this.currentSpeed < this.speed) {
                            this.currentSpeed += this.speed / 10;
                            if (this.currentSpeed >= this.speed)
                                this.currentSpeed = this.speed;
                        } else if (this.currentSpeed > this.speed) {
                            this.currentSpeed -= this.speed / 10;
                            if (this.currentSpeed <= this.speed)
                                this.currentSpeed = this.speed;
                        }
                    } else {
                        this.currentSpeed = this.speed;
                    }
                    // Velocity follows the facing, or travelDir while knocked back.
                    byte dir = this.facing;
                    if (this.phase == 3)
                        dir = this.travelDir;
                    switch (dir) {
                        case 0:
                            this.velX = 0;
                            this.velY = this.currentSpeed;
                            break;
                        case 1:
                            this.velX = -this.currentSpeed;
                            this.velY = 0;
                            break;
                        case 2:
                            this.velX = 0;
                            this.velY = -this.currentSpeed;
                            break;
                        case 3:
                            this.velX = this.currentSpeed;
                            this.velY = 0;
                            break;
                        default:
                            break;
                    }
                    // Progress passes a cell when it exceeds 300, then 300 is carried off, so
                    // leftover progress is kept for the next cell.
                    this.moveProgress += this.currentSpeed;
                    // one cell is 300 progress units
                    if (this.moveProgress > 300) {
                        if (this.freshSpawn)
                            this.freshSpawn = false;
                        // A knockback stops after its last step.
                        if (this.phase == 3) {
                            this.stepsLeft--;
                            if (this.stepsLeft <= 0) {
                                this.stopRequested = true;
                            } else {
                                this.stopRequested = false;
                            }
                        }
                        // If nothing has asked for a stop yet, the next cell is checked, and a
                        // blocked cell stops the unit here.
                        if (!this.stopRequested) {
                            this.stopRequested = !canMoveDir(this.cellX, this.cellY, dir);
                        }
                        if (this.phase == 3 && this.stepsLeft > 0) {
                            // Sliding knockbacks ignore obstacles until their steps run out.
                            if (this.steppedMove) {
                                this.stopRequested = false;
                            } else if (this.stopRequested) {
                                // A push facing a ramp keeps going. A push stopped by a cell with
                                // content stuns the unit for knockStun seconds on the deciding
                                // side, with 15 damage held until it stops.
                                byte nextX = BotBrain.moveXByDir(this.travelDir, this.cellX);
                                byte nextY = BotBrain.moveYByDir(this.travelDir, this.cellY);
                                Tile tile;
                                if ((tile = Tile.find(nextX, nextY)) != null && tile.category == 6)
                                    this.stopRequested = false;
                                if (this.stopRequested && (Device.isServer || Device.isLocalGame()) &&
                                  GameObject.isCellInMap(nextX, nextY) &&
                                  Device.cells[nextX][nextY].content != null &&
                                  this.knockStun != 0) {
                                    this.knockDamage = 15;
                                    stun(this.knockStun);
                                    this.knockStun = 0;
                                }
                            }
                        }
                        // When walking, or during a push, into a building cell of type 1, the unit
                        // enters it if allowed. Another peer lets only its unlocked local player
                        // enter, and sends its position first. The deciding side lets in unlocked
                        // player and AI units. A locked unit on the deciding side keeps enter
                        // true.
                        if ((this.phase == 2 || (this.phase == 3 && !this.steppedMove)) &&
                          Building.typeGrid != null) {
                            byte moveDir = (this.phase == 3) ? this.travelDir : this.facing;
                            byte aheadX = BotBrain.moveXByDir(moveDir, this.cellX);
                            byte aheadY = BotBrain.moveYByDir(moveDir, this.cellY);
                            if (isCellInMap(aheadX, aheadY) &&
                              Building.typeGrid[aheadX][aheadY] == 1) {
                                boolean enter = true;
                                if (!Device.isServer && !Device.isLocalGame()) {
                                    if (Device.player != this || this.locked)
                                        enter = false;
                                    if (enter)
                                        Device.instance.sendPosition(this.id, this.cellX, this.cellY);
                                } else if ((Device.isServer || Device.isLocalGame()) && !this.locked) {
                                    enter = false;
                                    if (Device.player == this || this.brain != null)
                                        enter = true;
                                }
                                // A walk that is about to stop does not enter the building.
                                if (this.phase == 2 && this.stopRequested)
                                    enter = false;
                                if (enter && Building.findAt(aheadX, aheadY) != null)
                                    interact(false, aheadX, aheadY, false, true);
                            }
                        }
                        // Reaching the stopAt cell clears it and stops the walk.
                        if (this.stopAtX != -1 && this.cellX == this.stopAtX &&
                          this.cellY == this.stopAtY) {
                            this.stopAtY = -1;
                            this.stopAtX = -1;
                            this.stopRequested = true;
                        }
                        // A unit locked mid-walk stops at this cell, and the local player's input
                        // is cleared.
                        if (this.phase == 2 && this.locked && !this.stopRequested) {
                            if (Device.player == this)
                                Device.instance.resetAll();
                            this.stopRequested = true;
                        }
                        // A stun waiting to begin stops the unit at this cell.
                        if ((Device.isServer || Device.isLocalGame()) && this.stunDuration > 0)
                            this.stopRequested = true;
                        if (this.moveActive && !this.stopRequested)
                            this.moveActive = false;
                        // Stopping snaps to the cell; a waiting stun begins now, and otherwise
                        // network player and AI units report their final cell.
                        if (this.stopRequested) {
                            stopMoving();
                            if (this.stunDuration > 0) {
                                beginStun();
                            } else if (!Device.isLocalGame() && (Device.player == this || this.brain != null)) {
                                Device.instance.sendPosition(this.id, this.cellX, this.cellY);
                            }
                        } else {
                            // Continuing moves the target on by one cell along facing (travelDir
                            // while knocked back) and keeps any excess progress.
                            this.moveTargetX += GameConfig.dirX[currentFacing()];
                            this.moveTargetY += GameConfig.dirY[currentFacing()];
                            this.moveProgress -= 300;
                            if (this.phase == 2 || (this.phase == 3 && !this.steppedMove))
                                updateBoardMark();
                        }
                    }
                }
                // Applies velocity and updates the body animation every tick that the unit is
                // alive.
                super.move();
                this.bodyAnim.tick();
            }
        } else if (this.spawnAnim != null) {
            // Spawn sequence: heroes wait until they have landed, then play frames 1, 1, 2 until
            // the last spawn frame is reached, shaking the local player's screen each time. At
            // that point they become alive, unlock and throw five debris pieces.
            this.spawnAnim.tick();
            if (this.kind == 0) {
                if (!this.airborne && !this.spawnAnim.running) {
                    if (this.spawnAnim.frame >= Device.heroSpawnSprite.frameCount - 1) {
                        this.mode = 0;
                        this.locked = false;
                        if (Device.spawnDebrisSprite != null) {
                            int kickX = -(3 + GameConfig.random.nextInt(7));
                            Unit piece;
                            (piece = new Unit(Device.spawnDebrisSprite, (byte) 0, (byte) -1, (byte) -1, this.posX / 10 - 5, this.posY / 10 + 5, 300, (byte) 70, (byte) 15, true, true, false)).respawnTimer = GameConfig.lastX;
                            piece.applyKick(kickX * 10, 0, GameConfig.random.nextInt(5) * 10);
                            Device.instance.addParticle(piece, false);
                            kickX = 3 + GameConfig.random.nextInt(7);
                            (piece = new Unit(Device.spawnDebrisSprite, (byte) 1, (byte) -1, (byte) -1, this.posX / 10 + 5, this.posY / 10 + 5, 300, (byte) 70, (byte) 15, true, true, false)).respawnTimer = GameConfig.lastX;
                            piece.applyKick(kickX * 10, 0, GameConfig.random.nextInt(5) * 10);
                            Device.instance.addParticle(piece, true);
                            kickX = -(10 + GameConfig.random.nextInt(15));
                            int kickY = GameConfig.random.nextInt(10) - GameConfig.random.nextInt(10);
                            (piece = new Unit(Device.spawnDebrisSprite, (byte) 2, (byte) -1, (byte) -1, this.posX / 10 - 5, this.posY / 10 - 7, 50, (byte) 70, (byte) 15, true, true, false)).respawnTimer = GameConfig.lastX;
                            piece.applyKick(kickX * 10, kickY * 10, GameConfig.random.nextInt(4) * 10);
                            Device.instance.addParticle(piece, false);
                            kickX = GameConfig.random.nextInt(20) - GameConfig.random.nextInt(20);
                            kickY = GameConfig.random.nextInt(10) - GameConfig.random.nextInt(10);
                            (piece = new Unit(Device.spawnDebrisSprite, (byte) 3, (byte) -1, (byte) -1, this.posX / 10, this.posY / 10 - 5, 50, (byte) 70, (byte) 15, true, true, false)).respawnTimer = GameConfig.lastX;
                            piece.applyKick(kickX * 10, kickY * 10, GameConfig.random.nextInt(4) * 10);
                            Device.instance.addParticle(piece, true);
                            kickX = 10 + GameConfig.random.nextInt(15);
                            kickY = GameConfig.random.nextInt(10) - GameConfig.random.nextInt(10);
                            (piece = new Unit(Device.spawnDebrisSprite, (byte) 4, (byte) -1, (byte) -1, this.posX / 10 + 5, this.posY / 10 - 7, 50, (byte) 70, (byte) 15, true, true, false)).respawnTimer = GameConfig.lastX;
                            piece.applyKick(kickX * 10, kickY * 10, GameConfig.random.nextInt(4) * 10);
                            Device.instance.addParticle(piece, true);
                        }
                        if (GameObject.isCellInArea(this.cellX, this.cellY))
                            GameConfig.soundPlayer.onChanged(GameConfig.eggSfx, 0);
                        // A client tells Device.instance when its own player has finished
                        // spawning.
                        if (!Device.isServer && !Device.isLocalGame() && Device.player == this)
                            Device.instance.onPlayerSpawned();
                    } else {
                        this.spawnAnim.playFrames(new byte[] { 1, 1, 2 }, false, false, (byte) 0);
                        if (Device.player == this)
                            Device.shakeScreen(20, 20);
                    }
                }
            } else if (isSiege() && !this.spawnAnim.running) {
                // Siege units: at the last spawn frame, a teleporting unit plays the reverse
                // animation, and any other unit becomes alive and leaves a decal. Before that, a
                // teleporting unit waits 20 ticks after despawnTime and respawns at the pending
                // cell without reset; otherwise the long or quick spawn animation starts.
                if (this.spawnAnim.frame >= Device.siegeSpawnSprite.frameCount - 1) {
                    if (this.mode == 2) {
                        this.spawnAnim.playFrames(reverseFrames, false, false, (byte) 1);
                    } else {
                        this.mode = 0;
                        this.locked = false;
                        if (Device.siegeSpawnDecal != null)
                            new MapObject(Device.siegeSpawnDecal, (byte) 0, this.posX / 10, this.posY / 10, GameConfig.lastX);
                        if (!Device.isServer && !Device.isLocalGame() && Device.player == this)
                            Device.instance.onPlayerSpawned();
                    }
                } else if (this.mode == 2) {
                    if (Device.tick - this.despawnTime >= 20L)
                        spawnAt(this.pendingX, this.pendingY, false);
                } else {
                    this.spawnAnim.playFrames(this.startPending ? quickSpawnFrames : spawnFrames, false, false, (byte) 1);
                    this.startPending = false;
                }
            }
        }
        // The bar runs in every mode so that a death can still animate it.
        this.barLeft.tick();
        this.barMid.tick();
        this.barRight.tick();
        // Every second tick each pip frame steps one toward its target; on arrival the target
        // becomes -1.
        if (Device.tick % 2L == 0L)
            for (int i = 0; i < this.barTarget.length; i++) {
                if (this.barTarget[i] != -1) {
                    if (this.barFrame[i] > this.barTarget[i])
                        this.barFrame[i]--;
                    if (this.barFrame[i] < this.barTarget[i])
                        this.barFrame[i]++;
                    if (this.barFrame[i] == this.barTarget[i])
                        this.barTarget[i] = -1;
                }
            }
        // The bar eases a third of the way toward 30 px above the unit, lifted by altitude, and
        // snaps once within 3 px. Example: 30 px away it moves 10.
        int dx = this.posX / 10 - this.barX;
        int dy = this.posY / 10 - this.barY - 30 - this.altitudePx;
        if (Math.abs(dx) < 3) {
            this.barX = this.posX / 10;
        } else {
            this.barX += dx / 3;
        }
        if (Math.abs(dy) < 3) {
            this.barY = this.posY / 10 - 30 - this.altitudePx;
        } else {
            this.barY += dy / 3;
        }
        // When the display time is up, the closed bar (pieces not at frame 0) is hidden.
        // Otherwise, if the pieces are no longer playing, they fold to frame 7 and the pips
        // animate out.
        if (this.barVisible) {
            if (Device.tick - this.barHideTime >= 0L) {
                if (!this.barLeft.running) {
                    if (this.barLeft.frame != 0) {
                        this.barVisible = false;
                        return;
                    }
                    this.barLeft.moveTo((byte) 7, (byte) 3);
                    this.barMid.moveTo((byte) 7, (byte) 3);
                    this.barRight.moveTo((byte) 7, (byte) 3);
                    for (int i = 0; i < this.barTarget.length; i++) {
                        if (this.segments[i] == 2) {
                            this.barTarget[i] = 7;
                        } else {
                            this.barTarget[i] = 15;
                        }
                    }
                }
            } else if (this.barLeft.frame == 0 && this.barRefresh) {
                // Once the bar is fully open, a pending layout change is applied with animation,
                // so the change is seen.
                this.barRefresh = false;
                layoutSlots(true);
            }
        }
    }

    /**
     * Draws the shadow, then for a living unit the body, charge glow, damage smoke and overlays. A
     * spawning or teleporting unit is drawn as its spawn animation instead. Positions are pixels
     * (pos / 10) minus the camera, with the body lifted by altitude.
     */
    public final void draw(Graphics graphics) {
        // An invisible unit is drawn only for its own player, and then only as its shadow and
        // overlays.
        if (!this.invisible || (this.invisible && Device.player == this)) {
            Sprite shadow = Device.shadowSprite;
            if (this.kind == 2)
                shadow = Device.slowUnitShadowSprite;
            if (this.kind == 3)
                shadow = Device.lightUnitShadowSprite;
            if (shadow != null) {
                byte frame;
                // The shadow frame is altitude in px / 20, capped at 3; 3 is always used when the
                // unit is invisible.
                if ((frame = (byte) (this.altitudePx / 20)) > 3)
                    frame = 3;
                if (this.invisible)
                    frame = 3;
                shadow.frameIndex = frame;
                shadow.setDrawPosition(this.posX / 10 - Device.cameraX - shadow.frameWidth / 2, this.posY / 10 + 7 - shadow.frameHeight / 2 - Device.cameraY);
                shadow.draw(graphics);
            }
        }
        if (this.mode == 0) {
            byte offsetX = 0;
            byte offsetY = 0;
            // Recoil shifts the body against the facing; facing 0 (moving +y) shifts it up.
            if (this.recoilPx != 0)
                switch (this.facing) {
                    case 0:
                        offsetY = (byte) -this.recoilPx;
                        break;
                    case 1:
                        offsetX = this.recoilPx;
                        break;
                    case 2:
                        offsetY = this.recoilPx;
                        break;
                    case 3:
                        offsetX = (byte) -this.recoilPx;
                        break;
                    default:
                        break;
                }
            // A charging hero shows the charge sprite under it while lower than 20 px.
            if (isHero() && this.charging && Device.chargeSprite != null && this.altitudePx < 20) {
                Device.chargeSprite.frameIndex = 0;
                Device.chargeSprite.setDrawPosition(this.posX / 10 - Device.cameraX - Device.chargeSprite.frameWidth / 2, this.posY / 10 - Device.chargeSprite.frameHeight / 2 + 5 - Device.cameraY);
                Device.chargeSprite.draw(graphics);
            }
            if (!this.invisible || (this.invisible && Device.player == this)) {
                if (!this.invisible)
                    this.bodyAnim.paintAt(graphics, this.posX / 10 - Device.cameraX + offsetX, this.posY / 10 - Device.cameraY - this.altitudePx + offsetY);
                if (isHero()) {
                    if (this.exhaustFx != null && this.exhaustFx.active)
                        this.exhaustFx.draw(graphics);
                    // Kind 0 smokes below two thirds of maxHealth and also burns below half.
                    if (this.kind == 0 && Device.damageSmoke != null && this.health < 2 * this.maxHealth / 3) {
                        Device.damageSmoke.paint(graphics, this);
                        if (this.health < this.maxHealth / 2)
                            Device.damageFire.paint(graphics, this);
                    }
                    if (!this.invisible && this.overlayBase != null)
                        this.overlayBase.paint(graphics, this);
                    if (this.overlay != null)
                        this.overlay.paint(graphics, this);
                }
            }
            return;
        }
        // Modes 1 and 2 draw the spawn animation instead of the body; dead units draw only the
        // shadow.
        if ((this.mode == 1 || this.mode == 2) && this.spawnAnim != null)
            this.spawnAnim.paintAt(graphics, this.posX / 10 - Device.cameraX, this.posY / 10 - Device.cameraY - this.altitudePx);
    }

    /**
     * Draws the health bar and, in debug mode, text with the unit's state. The bar's width follows
     * the number of shown segments: a left cap, count - 2 middle pieces and a right cap, centred
     * on barX. For three segments there is one middle piece.
     */
    public final void drawHud(Graphics graphics) {
        if (this.barVisible && this.mode == 0 &&
          this.segments != null) {
            byte count = 0;
            for (byte i = 0; i < this.segments.length && this.segments[i] != -1; i++)
                count++;
            int middleWidth = (count - 2) * this.barMid.width;
            this.barLeft.paintAt(graphics, this.barX - Device.cameraX + 1 - middleWidth / 2 - this.barLeft.width / 2 - 1, this.barY - Device.cameraY);
            for (byte i = 0; i < count - 2; i++) {
                this.barMid.paintAt(graphics, this.barX - Device.cameraX + 1 - middleWidth / 2 + this.barMid.width / 2 + i * this.barMid.width, this.barY - Device.cameraY);
            }
            this.barRight.paintAt(graphics, this.barX - Device.cameraX + 1 + middleWidth / 2 + this.barLeft.width / 2, this.barY - Device.cameraY);
            // Pips are drawn 6 px apart from the bar's left edge, and only for half or full
            // segments whose frame is not -1; bonus segments use the bonus sprite.
            if (count > 0)
                for (byte i = 0; i < this.segments.length; i++) {
                    if (this.barFrame[i] != -1 && (this.segments[i] == 1 || this.segments[i] == 2)) {
                        Sprite pip;
                        if (i >= 3) {
                            pip = Device.bonusSegmentSprite;
                        } else {
                            pip = Device.hpSegmentSprite;
                        }
                        pip.frameIndex = this.barFrame[i];
                        pip.setDrawPosition(this.barX + 1 - Device.cameraX - count * this.barMid.width / 2 + i * 6, this.barY - Device.cameraY - pip.frameHeight / 2);
                        pip.draw(graphics);
                    }
                }
        }
        // Debug text shows team and id, ammo and items, health and poison and stun flags, and cell
        // and phase, stacked 10 px apart above the unit.
        if (Device.instance.debugMode != 0) {
            graphics.setColor(16777215);
            String line = "team=" + this.team + "; id=" + this.id;
            graphics.drawString(line, this.posX / 10 - Device.cameraX, this.posY / 10 - Device.cameraY - 50, 17);
            line = ((this.ammo == null) ? "none" : GameConfig.intsToString(this.ammo)) + "; " + ((this.itemCounts == null) ? "none" : GameConfig.intsToString(this.itemCounts));
            graphics.drawString(line, this.posX / 10 - Device.cameraX, this.posY / 10 - Device.cameraY - 50 - 10, 17);
            line = "hp=" + this.health + "/" + this.maxHealth + "; p=" + (this.poisoned ? 1 : 0) + "; f=" + (this.stunned ? 1 : 0);
            graphics.drawString(line, this.posX / 10 - Device.cameraX, this.posY / 10 - Device.cameraY - 50 - 20, 17);
            line = "x=" + this.cellX + "; y=" + this.cellY + "; state=" + this.phase;
            graphics.drawString(line, this.posX / 10 - Device.cameraX, this.posY / 10 - Device.cameraY - 50 - 30, 17);
        }
    }

    /**
     * In team mode, team 0 gets colour 7 and other teams 2; otherwise team % 9.
     */
    public final int colorIndex() {
        if (GameConfig.canUseMusic()) {
            if (this.team == 0)
                return 7;
            return 2;
        }
        return this.team % 9;
    }

    /**
     * Keeps one status overlay. Siege kinds 5, 6 and 7 always show their fixed base icon and no
     * overlay. Icon 0 clears everything. Charging and invisibility each refuse to replace the
     * other, and armor refuses to replace either. Poison shows only when no other overlay is set.
     * When a status ends, a visible poison icon takes its place.
     */
    private void updateStatusIcon(byte icon, boolean on) {
        if (this.kind == 6) {
            this.overlay = null;
            this.overlayBase = Device.heavySiegeIcon;
            return;
        }
        if (this.kind == 7) {
            this.overlay = null;
            this.overlayBase = Device.mediumSiegeIcon;
            return;
        }
        if (this.kind == 5) {
            this.overlay = null;
            this.overlayBase = Device.lightSiegeIcon;
            return;
        }
        if (icon == 0) {
            this.overlay = null;
            this.overlayBase = null;
            return;
        }
        if (icon == 1) {
            if (on) {
                if (this.invisible)
                    return;
                this.overlay = Device.chargeIcon;
            } else {
                this.overlay = null;
                if (this.poisoned && this.poisonVisible) {
                    icon = 3;
                }
            }
        }
        if (icon == 2) {
            if (on) {
                if (this.charging)
                    return;
                this.overlay = Device.invisibleIcon;
            } else {
                this.overlay = null;
                if (this.poisoned && this.poisonVisible) {
                    icon = 3;
                }
            }
        }
        if (icon == 5) {
            if (on) {
                if (this.charging || this.invisible)
                    return;
                this.overlay = Device.armorIcon;
            } else {
                this.overlay = null;
                if (this.poisoned && this.poisonVisible) {
                    icon = 3;
                }
            }
        }
        if (icon == 3) {
            if (on) {
                if (this.overlay != null)
                    return;
                this.overlay = Device.poisonIcon;
                return;
            }
            // Ending poison clears the overlay only if it is the poison icon.
            if (this.overlay == Device.poisonIcon)
                this.overlay = null;
        }
    }

    /**
     * title is the sanitized text; subtitle is the same text wrapped to the screen width minus 80
     * px in GameConfig.fontSet.
     */
    public final void setText(String text) {
        this.title = GameConfig.transliterateCyrillic(text);
        this.subtitle = GameConfig.wrapText(text, GameConfig.displayWidth - 80, GameConfig.fontSet);
    }

    /**
     * Builds a "^n~ " tag from colorIndex, for example "^7~ " for team 0 in team mode.
     */
    public final String colorTag() {
        return "^" + this.colorIndex() + "~ ";
    }

    /**
     * Maximum number of simultaneously active creations per ability; -1 means no limit. Abilities
     * 0 and 1 share skill 1, 10 uses skill 8 and 11 uses skill 7, each on a base of 3; 12 and 13
     * are fixed at 3.
     */
    public final int activeLimit(int ability) {
        if (ability == 10)
            return 3 + this.skillLevels[8];
        if (ability == 0 || ability == 1)
            return 3 + this.skillLevels[1];
        if (ability == 11)
            return 3 + this.skillLevels[7];
        if (ability == 12)
            return 3;
        if (ability == 13)
            return 3;
        return -1;
    }

    /**
     * Ability 10 lays its kind-10 pad under the unit and hops onto it: on landing the pad throws
     * the unit forward (BattleUnit's waiting pad acts on its owner).
     */
    private static boolean isJumpAbility(byte ability) {
        return ability == 10;
    }

    /**
     * Base maxHealth per kind; kind 0 gets 90 + 15 × skill 0, so level 2 gives 120.
     */
    public final int baseMaxHealth() {
        if (this.kind == 0) {
            return 90 + 15 * this.skillLevels[0];
        }
        if (this.kind == 1)
            return 90;
        if (this.kind == 3)
            return 50;
        // Kind 2 and unknown kinds get -1, which makes health -1, so move ignores every queued
        // health change for them.
        if (this.kind == 2)
            return -1;
        if (this.kind == 4)
            return 240;
        if (this.kind == 5)
            return 60;
        if (this.kind == 6)
            return 120;
        if (this.kind == 7)
            return 90;
        if (this.kind == 8)
            return 90;
        if (this.kind == 9)
            return 30;
        return -1;
    }

    /**
     * Range of an ability for unit, or the base value when unit is null. Each pair shares a skill,
     * and the second ability of a pair gets 1.5 times the range: abilities 0 and 1 at skill 1
     * level 2 give 90 + 36 = 126 and 189.
     */
    public static int getRange(PlayerStats unit, int ability) {
        int range = 0;
        if (ability == 0 || ability == 1) {
            range = 90;
            if (unit != null) range += 18 * unit.skillLevels[1];
            if (ability == 1) range = range * 3 >> 1;
        } else if (ability == 3 || ability == 4) {
            range = 30;
            if (unit != null) range += 6 * unit.skillLevels[3];
            if (ability == 4) range = range * 3 >> 1;
        } else if (ability == 5 || ability == 6) {
            range = 60;
            if (unit != null) range += 12 * unit.skillLevels[4];
            if (ability == 6) range = range * 3 >> 1;
        } else if (ability == 2) {
            range = 15;
            if (unit != null)
                range += 5 * unit.skillLevels[2];
        } else if (ability == 11) {
            range = 60;
            if (unit != null) range += 12 * unit.skillLevels[7];
        } else if (ability == 9) {
            range = 90;
            if (unit != null) range += 18 * unit.skillLevels[6];
        } else if (ability == 7 || ability == 8) {
            range = 90;
            if (unit != null) range += 18 * unit.skillLevels[5];
            if (ability == 8) range = range * 3 >> 1;
        } else if (ability == 12) {
            range = 90;
        } else if (ability == 13) {
            range = 60;
        }
        return range;
    }

    /**
     * 3 plus skill 7, the same value activeLimit gives ability 11.
     */
    public static int getCapacity(PlayerStats unit) {
        int capacity = 3;
        if (unit != null)
            capacity += unit.skillLevels[7];
        return capacity;
    }

    /**
     * Only ability 2 has a bonus, 5 plus skill 2; others return 0.
     */
    public static int getBonus(PlayerStats unit, int ability) {
        if (ability == 2) {
            int bonus = 5;
            if (unit != null)
                bonus += unit.skillLevels[2];
            return bonus;
        }
        return 0;
    }

    /**
     * Extra ram damage of 15 per level of skill 9.
     */
    private int bonusDamage() {
        try {
            return 0 + 15 * this.skillLevels[9];
        } catch (Exception exception) {
            // Units without a skill array fail the lookup and get 0.
            return 0;
        }
    }
}
