/*
 * Runs the grid-placed battle units: each one is built for a byte kind on a 30-pixel cell grid,
 * and a constructor switch gives it a sprite (a Unit) or an Animation, its timers, and the values
 * it later hands to Tower.create. A unit built while Device.battleUnits is non-null adds itself to
 * that list. Static kinds also mark their cell in the shared blocked grid. Each frame updateUnit
 * picks a branch by kind group, keeps row and col in step with the sprite, and finds a target
 * through findTarget. When a unit triggers, moveToCell/tryMoveToCell may spawn a projectile, sound
 * and ground marks, and finishTurn then releases the unit's count and cell and sets finished. The
 * static tables filled by initTables are indexed by kind (0..13) or by a slot (0..4).
 */
import javax.microedition.lcdui.Graphics;

public final class BattleUnit {

    /**
     * Each kind-indexed table is built with 14 entries by initTables and read by kind 0..13;
     * entries that initTables does not set stay 0.
     */
    public static int[] costs;
    public static int[] prices;
    /**
     * counts, levels and sizes are built with 5 entries by initTables, so their index is a slot
     * 0..4, not a kind.
     */
    public static int[] counts;
    public static int[] levels;
    /**
     * Holds each kind from 0 to 13 exactly once.
     */
    public static final int[] slotOrder = new int[]{1, 4, 3, 6, 5, 8, 7, 2, 9, 12, 0, 13, 11, 10};
    public static int[] times;
    public static int[] sizes;

    /**
     * Tuning values that the constructor and update code use by value, whatever their names say.
     * For example HEAVY_ATTACK_RANGE (200) becomes the kick size `damage` for kinds 0 and 1, and
     * HEAVY_ATTACK_DAMAGE (75) seeds attackTimer and timer for kinds 0, 1 and 12.
     */
    private static int ATTACK_RANGE_MEDIUM = 150;
    private static byte ATTACK_DAMAGE_MEDIUM = 50;
    private static byte ATTACK_SPEED_MEDIUM = 5;
    private static int HEAVY_ATTACK_RANGE = 200;
    private static int HEAVY_ATTACK_DAMAGE = 75;
    private static byte HEAVY_ATTACK_SPEED = 5;

    /**
     * Becomes effectType for kinds 0, 1 and 12 when they trigger after they have already been
     * launched.
     */
    private static byte TMR_ATTACKRECOVERY = 3;
    private static int LONG_SHOTTIMER = 150;
    /**
     * A pixel distance of 20, used throughout updateUnit as the "close enough" test for arming,
     * engaging and triggering.
     */
    private static int TMR_TELEPORT = 20;
    /**
     * When the local player is within this many pixels of a kind 11 unit, its animation moves
     * toward frame 4; otherwise it moves back to frame 0.
     */
    private static int TMR_FIRETRANSITION = 37;
    /**
     * Kind 9 uses this as its fuse length in frames, as the setTimedTarget argument and as the
     * delay of the blast Launcher.
     */
    private static int TMR_DESPLOYTIME = 250;
    /**
     * Played when a kind 11 unit triggers. Its frames are 10 and above, which the rearm check in
     * updateUnit tests for.
     */
    private static byte[] ANIMSEQ_ACTIVATE = new byte[]{10, 13};
    /**
     * Played when a kind 11 unit rearms after its cell has emptied.
     */
    private static byte[] TMRS_BUILDFRAME = new byte[]{12, 11, 10, 9, 8, 7, 6, 5, 4, 6, 6, 6, 5, 4};
    private static int RANGE_FIRETRANSITION = 100;
    private static int RANGE_DEPLOY = 300;
    private static byte ANIM_SPEED_DROWN = 1;
    /**
     * Played as the landing bounce animation for kinds 5 and 6.
     */
    private static byte[] ANIMSEQ_MELTDOWN = new byte[]{8, 8, 9, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 0, 0, 1, 1, 2, 7};
    private static int LIFESTEAL_HP = 50;
    private static int PLAYGROUND_HP = 50;
    private static byte PLAYGROUND_RATE = 5;
    private static int ATTACK_RANGE_TIMEDBOMB = 1000;
    private static byte ANIM_DELAY_BEAR_MOVE = 100;
    private static byte BEAR_SHIELD_DAMAGE_MITIGATION = 0;
    private static int BEAR_RANGE_STATIONARY = 100;

    /**
     * Turns a kind -5 trail entry's age (2..4) into the frame index drawn for it.
     */
    private static byte[] ANIMID_BEARROAR = new byte[]{0, 9, 10};
    public byte kind;
    public boolean finished;
    /**
     * row and col are the unit's cell. For kinds with a sprite, updateUnit copies them from the
     * sprite's cell each frame.
     */
    public byte row;
    public byte col;
    /**
     * The cell the unit was built in. Kind -5 compares against it to know when to turn its
     * collision back on.
     */
    private byte startRow;
    private byte startCol;

    /**
     * Set at build time for kinds -6, 7 and 8. Group-three kinds copy it from sprite.overheated
     * each frame, and kind 11 toggles it while it triggers and rearms. isDiveType reads it.
     */
    private boolean onHome;
    /**
     * Mobile kinds get a Unit sprite, and kinds 10, 11 and 13 get an Animation instead. Kinds -3
     * and -1 get neither, so code that reaches sprite must only run for kinds that have one.
     */
    private Unit sprite;
    private Animation animation;

    public PlayerStats owner;
    /**
     * The player passed to target searches and to Tower.create. It starts as owner and is replaced
     * with the player given to each moveTowardTarget call. Kind 9 clears it at build time, which
     * later leads tryMoveToCell to drop the trap object.
     */
    private PlayerStats backup;

    /**
     * The current target that findTarget chooses, or that is assigned directly (for example owner
     * while waiting). It can be null.
     */
    public PlayerStats focus;
    /**
     * Lets the projectile-and-effects part of tryMoveToCell run only once per unit. Kind 11 resets
     * it each time so it can trigger again.
     */
    private boolean attacked;
    /**
     * For groups one and two, this flips from false to true once the owner has moved away. From
     * then on the unit hunts for targets instead of waiting for launch.
     */
    private boolean retreat;
    private boolean engaged;
    private int timer;
    /**
     * Set when moveTowardTarget launches the unit; a second launch is refused while it is set.
     * Kind 11 uses it instead to mark "triggered, waiting to rearm".
     */
    public boolean acted;
    /**
     * While set, the unit holds back until its owner is at or below 5 px altitude with climbSpeed
     * not positive. It then launches (group one) or triggers at once on the owner (group two).
     */
    public boolean waiting;

    /**
     * Only set through create. finishTurn uses it to decide whether a static unit leaves a tile
     * record behind.
     */
    public boolean persistent;
    /**
     * For kinds 5 and 6 this is the list of bounce directions used one after another after each
     * wall hit. For kinds 7 and 8, element 0 scales the launch kick.
     */
    private byte[] script;
    private byte scriptIndex;
    private boolean scrolling;
    private boolean fixedTarget;
    /**
     * Used as the kick size in moveTowardTarget, not as hit points.
     */
    private int damage;
    private int attackTimer;

    /**
     * Starts from PlayerStats.getRange. It is then used as the amount given to Tower.create and to
     * takeDamage, as the knockback distance for kind 10, and it grows by 30 on each bounce of
     * kinds 5 and 6. When it is zero, no projectile is created.
     */
    private int stepLength;
    private byte effectType;
    private byte projectileType;

    /**
     * Kind -5's original sprite.collides value, put back once the unit leaves its start cell.
     */
    private boolean savedHidden;

    /**
     * One cell per map tile, true where a static unit stands. It is allocated only once, on the
     * first unit built, sized from Device.mapWidth/mapHeight.
     */
    public static boolean[][] blocked;
    /**
     * True only for kinds 0, 1 and 12. hasShooter reports such units that have not yet launched.
     */
    public boolean isShooter;
    public boolean isStatic;
    private boolean autoAttack;

    /**
     * Particle Launcher that follows a kind -6 unit: sparks while it climbs, then a trail while it
     * falls.
     */
    private Launcher effect;

    /**
     * The number of recorded kind -5 trail entries, up to 30. offsetX/offsetY hold each entry's
     * top-left pixel and ticks holds its age in frames.
     */
    private byte mode;
    private int[] offsetX;
    private int[] offsetY;
    private int[] ticks;

    private BattleUnit(byte kind, byte row, byte col, PlayerStats owner, byte[] script) {
        this.kind = kind;
        this.row = row;
        this.startRow = row;
        this.col = col;
        this.startCol = col;
        // centre of the cell in pixels
        int pixelX = row * 30 + 15;
        int pixelY = col * 30 + 15;

        // The shared grid is created lazily here, so the map dimensions must be set before the
        // first unit is built.
        if (blocked == null) {
            blocked = new boolean[Device.mapWidth][Device.mapHeight];
        }
        this.owner = owner;
        backup = this.owner;
        this.script = script;
        attackTimer = -1;
        timer = -1;
        // The per-kind cases below may overwrite this default. Kind -6, for instance, forces 45.
        stepLength = PlayerStats.getRange(this.owner, this.kind);
        switch (this.kind) {
            // Kind -6 launches straight away, but moveTowardTarget gives it no kick. Its rise and
            // fall are then driven by the last branch of updateUnit.
            case -6:
                sprite = new Unit(Device.deviceSprite, (byte) 0, (byte) -1, (byte) -1, pixelX, pixelY, 1, (byte) 1, (byte) 1, false, false, false);
                sprite.dampenWhenCool = true;
                retreat = false;
                engaged = false;
                sprite.kind = Unit.KIND_LIGHT;
                projectileType = 6;
                stepLength = 45;
                effectType = 3;
                onHome = true;
                attackTimer = -1;
                timer = -1;
                if (this.owner != null) {
                    moveTowardTarget(this.owner.currentFacing(), this.owner);
                }
                break;
            case -5:
                sprite = new Unit(Device.droneSprite, (byte) 0, (byte) -1, (byte) -1, pixelX, pixelY, 500, (byte) 0, (byte) 100, false, true, false);
                sprite.kind = Unit.KIND_MEDIUM;
                sprite.dampenWhenCool = true;
                damage = 100;
                attackTimer = -1;
                timer = -1;
                stepLength = 30;
                effectType = 2;
                projectileType = 4;
                // Trail buffers with 30 entries each, matching the cap that updateUnit checks
                // before recording a new entry.
                offsetX = new int[30];
                offsetY = new int[30];
                ticks = new int[30];
                if (this.owner != null) {
                    moveTowardTarget(this.owner.currentFacing(), this.owner);
                }
                // Kinds with autoAttack launch in the owner's facing as they are built. The
                // `owner` passed in is also the player, so the group-one special case in
                // moveTowardTarget is skipped.
                autoAttack = true;
                break;
            case -4:
                sprite = new Unit(Device.workerSprite, (byte) 0, (byte) -1, (byte) -1, pixelX, pixelY, 20, (byte) 0, (byte) 5, false, true, true);
                damage = 150;
                stepLength = 5;
                effectType = 0;
                if (this.owner != null) {
                    moveTowardTarget(this.owner.currentFacing(), this.owner);
                }
                autoAttack = true;
                // Only kind -4 sets this. When it reaches a target it calls handleTarget (direct
                // damage) instead of firing a projectile.
                fixedTarget = true;
                break;
            case -3:
                // Kinds -3 and -1 are invisible static triggers with no sprite or animation.
                // Setting retreat here arms them at once.
                isStatic = true;
                retreat = true;
                break;
            case -1:
                isStatic = true;
                retreat = true;
                effectType = -1;
                break;
            case 0:
                sprite = new Unit(Device.zombieSprite, (byte) 2, (byte) -1, (byte) -1, pixelX, pixelY, ATTACK_RANGE_MEDIUM, ATTACK_DAMAGE_MEDIUM, ATTACK_SPEED_MEDIUM, false, true, false);
                sprite.kind = Unit.KIND_MEDIUM;
                // Kinds 0, 1 and 12 are not launched here. They wait for waiting or retreat in
                // updateUnit, with a 75-frame timer that counts down only once they are armed.
                damage = HEAVY_ATTACK_RANGE;
                attackTimer = HEAVY_ATTACK_DAMAGE;
                timer = HEAVY_ATTACK_DAMAGE;
                effectType = HEAVY_ATTACK_SPEED;
                projectileType = 1;
                isShooter = true;
                break;
            case 1:
                sprite = new Unit(Device.tankSprite, (byte) 2, (byte) -1, (byte) -1, pixelX, pixelY, ATTACK_RANGE_MEDIUM, ATTACK_DAMAGE_MEDIUM, ATTACK_SPEED_MEDIUM, false, true, false);
                sprite.kind = Unit.KIND_MEDIUM;
                damage = HEAVY_ATTACK_RANGE;
                attackTimer = HEAVY_ATTACK_DAMAGE;
                timer = HEAVY_ATTACK_DAMAGE;
                effectType = HEAVY_ATTACK_SPEED;
                projectileType = 8;
                isShooter = true;
                break;
            case 2:
                sprite = new Unit(Device.helicopterSprite, (byte) 0, (byte) -1, (byte) -1, pixelX, pixelY, RANGE_DEPLOY, (byte) 0, ANIM_SPEED_DROWN, false, true, false);
                sprite.kind = Unit.KIND_MEDIUM;
                // Each unit starts on a random frame so that several of the same kind do not
                // animate in step.
                sprite.sprite.frame = (byte) GameConfig.random.nextInt(sprite.sprite.sheet.frameCount);
                damage = RANGE_FIRETRANSITION;
                effectType = 1;
                projectileType = 2;
                if (this.owner != null) {
                    moveTowardTarget(this.owner.currentFacing(), this.owner);
                }
                autoAttack = true;
                break;
            case 3:
                sprite = new Unit(Device.footsoldierSprite, (byte) 2, (byte) -1, (byte) -1, pixelX, pixelY, ATTACK_RANGE_MEDIUM, (byte) 0, ANIM_SPEED_DROWN, false, true, false);
                sprite.kind = Unit.KIND_MEDIUM;
                damage = LONG_SHOTTIMER;
                attackTimer = -1;
                timer = -1;
                effectType = 2;
                projectileType = 1;
                if (this.owner != null) {
                    moveTowardTarget(this.owner.currentFacing(), this.owner);
                }
                autoAttack = true;
                break;
            case 4:
                sprite = new Unit(Device.chopperSprite, (byte) 2, (byte) -1, (byte) -1, pixelX, pixelY, ATTACK_RANGE_MEDIUM, (byte) 0, ANIM_SPEED_DROWN, false, true, false);
                sprite.kind = Unit.KIND_MEDIUM;
                damage = LONG_SHOTTIMER;
                attackTimer = -1;
                timer = -1;
                effectType = 2;
                projectileType = 8;
                if (this.owner != null) {
                    moveTowardTarget(this.owner.currentFacing(), this.owner);
                }
                autoAttack = true;
                break;
            case 5:
                sprite = new Unit(Device.missileSprite, (byte) 2, (byte) -1, (byte) -1, pixelX, pixelY, ATTACK_RANGE_MEDIUM, (byte) 100, (byte) 0, false, true, false);
                sprite.kind = Unit.KIND_MEDIUM;
                sprite.breakable = true;
                damage = LIFESTEAL_HP;
                effectType = HEAVY_ATTACK_SPEED;
                projectileType = 1;
                if (this.owner != null) {
                    moveTowardTarget(this.owner.currentFacing(), this.owner);
                }
                autoAttack = true;
                break;
            case 6:
                sprite = new Unit(Device.mineSprite, (byte) 2, (byte) -1, (byte) -1, pixelX, pixelY, ATTACK_RANGE_MEDIUM, (byte) 100, (byte) 0, false, true, false);
                sprite.kind = Unit.KIND_MEDIUM;
                sprite.breakable = true;
                damage = LIFESTEAL_HP;
                effectType = HEAVY_ATTACK_SPEED;
                projectileType = 8;
                if (this.owner != null) {
                    moveTowardTarget(this.owner.currentFacing(), this.owner);
                }
                autoAttack = true;
                break;
            case 7:
                sprite = new Unit(Device.heavyTankSprite, (byte) 0, (byte) -1, (byte) -1, pixelX, pixelY, ATTACK_RANGE_MEDIUM, (byte) 0, ANIM_DELAY_BEAR_MOVE, false, false, false);
                sprite.kind = Unit.KIND_MEDIUM;
                // The launch kick is script[0] * 6. A script starting with 10 gives 60, the same
                // as the default when no script is given.
                if (this.script != null) {
                    damage = this.script[0] * 6;
                } else {
                    damage = 60;
                }
                attackTimer = -1;
                timer = -1;
                effectType = HEAVY_ATTACK_SPEED;
                projectileType = 5;
                if (this.owner != null) {
                    moveTowardTarget(this.owner.currentFacing(), this.owner);
                }
                sprite.dampenWhenCool = true;
                autoAttack = true;
                onHome = true;
                break;
            case 8:
                sprite = new Unit(Device.artillerySprite, (byte) 0, (byte) -1, (byte) -1, pixelX, pixelY, ATTACK_RANGE_MEDIUM, (byte) 0, ANIM_DELAY_BEAR_MOVE, false, false, false);
                sprite.kind = Unit.KIND_MEDIUM;
                if (this.script != null) {
                    damage = this.script[0] * 6;
                } else {
                    damage = 60;
                }
                attackTimer = -1;
                timer = -1;
                effectType = HEAVY_ATTACK_SPEED;
                projectileType = 7;
                if (this.owner != null) {
                    moveTowardTarget(this.owner.currentFacing(), this.owner);
                }
                sprite.dampenWhenCool = true;
                autoAttack = true;
                onHome = true;
                break;
            case 9:
                sprite = new Unit(Device.bearSprite, (byte) 0, (byte) -1, (byte) -1, pixelX, pixelY, PLAYGROUND_HP, (byte) 0, PLAYGROUND_RATE, false, true, false);
                sprite.kind = Unit.KIND_LIGHT;
                sprite.sprite.frame = (byte) GameConfig.random.nextInt(sprite.sprite.sheet.frameCount);
                damage = 100;
                attackTimer = TMR_DESPLOYTIME;
                timer = TMR_DESPLOYTIME;
                effectType = 2;
                projectileType = 3;
                // backup is cleared after the launch so that, unless a target is recorded later,
                // tryMoveToCell drops the trap object.
                if (this.owner != null) {
                    moveTowardTarget(this.owner.currentFacing(), this.owner);
                    backup = null;
                }
                autoAttack = true;
                break;
            case 10:
                animation = new Animation(Device.treeSprite);
                animation.frame = (byte) GameConfig.random.nextInt(animation.sheet.frameCount);
                stepLength = 6;
                effectType = 0;
                // With no owner, retreat starts true, so the unit is armed at once instead of
                // waiting for an owner to step away.
                if (owner == null) {
                    retreat = true;
                }
                engaged = true;
                isStatic = true;
                break;
            case 11:
                animation = new Animation(Device.beaconSprite);
                projectileType = 0;
                // The trigger count. Each trigger decrements timer, and finishTurn runs when it
                // reaches 0. With capacity 3, the unit finishes on its third trigger.
                attackTimer = PlayerStats.getCapacity(this.owner);
                timer = attackTimer;
                effectType = 0;
                if (owner == null) {
                    retreat = true;
                }
                acted = false;
                engaged = true;
                isStatic = true;
                break;
            case 12:
                sprite = new Unit(Device.flagSprite, (byte) GameConfig.random.nextInt(Device.flagSprite.frameCount), (byte) -1, (byte) -1, pixelX, pixelY, ATTACK_RANGE_TIMEDBOMB, (byte) 0, ANIM_DELAY_BEAR_MOVE, false, true, false);
                sprite.kind = Unit.KIND_MEDIUM;
                sprite.dampenWhenCool = true;
                damage = BEAR_RANGE_STATIONARY;
                attackTimer = HEAVY_ATTACK_DAMAGE;
                timer = HEAVY_ATTACK_DAMAGE;
                effectType = HEAVY_ATTACK_SPEED;
                projectileType = 4;
                isShooter = true;
                break;
            case 13:
                animation = new Animation(Device.antiArmorSprite);
                projectileType = 6;
                effectType = 2;
                if (owner == null) {
                    retreat = true;
                }
                acted = false;
                engaged = true;
                isStatic = true;
                break;
        }
        // Only kind -5 reaches this (it sets autoAttack). Its collision is turned off until it
        // leaves its start cell, so it does not hit whatever stands there first.
        if ((this.sprite != null) && (this.autoAttack) && (this.kind == -5)) {
            this.savedHidden = this.sprite.collides;
            this.sprite.collides = false;
        }
        // Marks the cell occupied. finishTurn clears it again.
        if (this.isStatic) {
            updateBlocked(row, col, false);
        }
        // A unit is only tracked if the list exists. findUnits and the per-frame code walk this
        // list.
        if (Device.battleUnits != null) {
            Device.battleUnits.addElement(this);
        }
    }

    /**
     * This is the only public way to build a unit. The constructor already registers the unit in
     * Device.battleUnits.
     */
    public static BattleUnit create(byte kind, byte row, byte col, PlayerStats owner, byte[] tmr, boolean persistent) {
        BattleUnit unit = new BattleUnit(kind, row, col, owner, tmr);
        unit.persistent = persistent;
        return unit;
    }

    /**
     * Sets the cell to !value, and only when it currently equals value: false marks the cell
     * occupied and true frees it. Cells outside the map, or a null grid, are ignored.
     */
    private static void updateBlocked(byte x, byte y, boolean value) {
        if ((blocked != null) && (GameObject.isCellInMap(x, y)) && (blocked[x][y] == value)) {
            blocked[x][y] = !value;
        }
    }

    /**
     * Kinds handled by the first branch of updateUnit: launched shooters that detonate on
     * proximity or when their timer runs out.
     */
    public static boolean isGroupOne(byte kind) {
        return (kind == 0) || (kind == 12) || (kind == 1);
    }

    /**
     * Static kinds (traps and buildings) handled by the second branch of updateUnit.
     */
    public static boolean isGroupTwo(byte kind) {
        return (kind == 10) || (kind == 11) || (kind == -1) || (kind == -3) || (kind == 13);
    }

    /**
     * Mobile kinds handled by the third branch of updateUnit. Kind -6 is not in any group and
     * falls to the last branch.
     */
    public static boolean isGroupThree(byte kind) {
        return (kind == 2) || (kind == 9) || (kind == 5) || (kind == 3) || (kind == 7) || (kind == 4) || (kind == 6) || (kind == 8) || (kind == -4) || (kind == -5);
    }

    public static boolean isGroupFour(byte kind) {
        return (kind == 7) || (kind == 8);
    }

    public static boolean isGroupFive(byte kind) {
        return (kind == 0) || (kind == 5) || (kind == 12) || (kind == 7) || (kind == 1) || (kind == 6) || (kind == 8);
    }

    /**
     * True only for kinds 7 and 8 while onHome is set. For those kinds updateUnit copies onHome
     * from sprite.overheated.
     */
    public final boolean isDiveType() {
        return (this.onHome) && ((this.kind == 7) || (this.kind == 8));
    }

    /**
     * Two passes over Device.battleUnits: the first counts matches so the array can be sized
     * exactly, the second fills it. It returns an empty array, not null, when nothing is in the
     * cell. The list must be non-null, and units that have finished are still matched while they
     * remain in it.
     */
    public static BattleUnit[] findUnits(byte row, byte col) {
        int amount = 0;
        for (int i = 0; i < Device.battleUnits.size(); i++) {
            BattleUnit unit = (BattleUnit) Device.battleUnits.elementAt(i);
            if ((unit != null) && (unit.row == row) && (unit.col == col)) {
                amount++;
            }
        }
        BattleUnit[] units = new BattleUnit[amount];
        amount = 0;
        for (int i = 0; i < Device.battleUnits.size(); i++) {
            BattleUnit unit = (BattleUnit) Device.battleUnits.elementAt(i);
            if ((unit != null) && (unit.row == row) && (unit.col == col)) {
                units[(amount++)] = unit;
            }
        }
        return units;
    }

    /**
     * Keeps only the static units that are engaged, which means armed trap-type units. It returns
     * null when none qualify, so callers must check for null.
     */
    public static BattleUnit[] findActiveUnits(byte row, byte col) {
        BattleUnit[] units2 = findUnits(row, col);
        if (units2 == null) {
            return null;
        }
        BattleUnit[] units = null;
        // first pass counts, second pass fills
        for (byte by = 0; by < 2; by = (byte) (by + 1)) {
            int amount = 0;
            for (byte j = 0; j < units2.length; j = (byte) (j + 1)) {
                if ((units2[j].isStatic) && (units2[j].engaged)) {
                    if (by == 0) {
                        amount++;
                    } else {
                        units[(amount++)] = units2[j];
                    }
                }
            }
            if (by == 0) {
                if (amount == 0) {
                    return null;
                }
                units = new BattleUnit[amount];
            }
        }
        return units;
    }

    /**
     * True when the cell holds a shooter (kind 0, 1 or 12) that has not yet been launched.
     */
    public static boolean hasShooter(byte row, byte col) {
        BattleUnit[] units = findUnits(row, col);
        if (units != null) {
            for (byte by = 0; by < units.length; by = (byte) (by + 1)) {
                if ((units[by].isShooter) && (!units[by].acted)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when any static unit stands in the cell.
     */
    public static boolean hasBuilding(byte row, byte col) {
        BattleUnit[] units = findUnits(row, col);
        if (units != null) {
            for (byte by = 0; by < units.length; by = (byte) (by + 1)) {
                if (units[by].isStatic) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Launches the unit in a direction (0..3) on behalf of `player`, recording that player as
     * backup and setting acted; it does nothing if acted is already set. Directions outside 0..3
     * give a zero kick.
     */
    private void moveTowardTarget(byte direction, PlayerStats player) {
        if (this.acted) {
            return;
        }
        // When a group-one unit is pushed by another player whose brain matches the test, it does
        // not launch. Its effect and amount are changed (stepLength divided by 3, e.g. 90 becomes
        // 30) and it triggers in place with deflected set.
        if ((isGroupOne(this.kind)) && (player != null) && (this.owner != player)) {
            boolean flag = false;
            if ((player.brain != null) && (((player.kind == 3) && (player.brain.skill == 1)) || (player.kind == 9))) {
                this.effectType = 1;
                this.stepLength /= 3;
                flag = true;
            }
            if (flag) {
                tryMoveToCell(this.row, this.col, false, true);
                return;
            }
        }
        // Start delay for applyKick, per kind. Kinds 0 and 1 draw a random delay of 0, 10, 20, 30
        // or 40.
        int delay = 0;
        if (this.kind == -4) {
            delay = 20;
        }
        if (this.kind == -5) {
            delay = 30;
        }
        if (this.kind == -6) {
            delay = 60;
        }
        if (this.kind == 0) {
            delay = 10 * GameConfig.random.nextInt(5);
        }
        if ((this.kind == 3) || (this.kind == 4)) {
            delay = 30;
        }
        if (this.kind == 2) {
            delay = 30;
        }
        if ((this.kind == 5) || (this.kind == 6)) {
            delay = 40;
        }
        if (this.kind == 9) {
            delay = 30;
        }
        if (this.kind == 12) {
            delay = 30;
        }
        if ((this.kind == 7) || (this.kind == 8)) {
            delay = 60;
        }
        if (this.kind == 1) {
            delay = 10 * GameConfig.random.nextInt(5);
        }
        // A recoiling sprite is kicked again at once, with no delay.
        if (this.sprite.recoiling) {
            delay = 0;
        }
        int dx = 0;
        int dy = 0;
        // The kick is `damage` along one axis: 0 = +y, 1 = -x, 2 = -y, 3 = +x. For example, kind 2
        // (damage 100) facing 1 gets applyKick(-100, 0, 30).
        switch (direction) {
            case 0:
                dy = damage;
                break;
            case 1:
                dx = -damage;
                break;
            case 2:
                dy = -damage;
                break;
            case 3:
                dx = damage;
                break;
            default:
                break;
        }
        // Kind -6 only gets the delay; its vertical motion is handled in updateUnit.
        if (this.kind == -6) {
            dy = 0;
            dx = 0;
        }
        this.sprite.applyKick(dx, dy, delay);
        this.backup = player;
        if ((this.kind == 0) || (this.kind == 3) || (this.kind == 1) || (this.kind == 4)) {
            // The animation is mirrored when the unit moves down (velY > 1) or to the left (velX <
            // 0).
            boolean dir = false;
            if (this.sprite.velY > 1) {
                dir = true;
            } else if (this.sprite.velX < 0) {
                dir = true;
            }
            this.sprite.sprite.play(null, (byte) 0, (byte) 2, (byte) -1, (byte) this.sprite.sprite.sheet.frameCount, true, dir, (byte) 10);
        }
        if ((this.kind == 2) || (this.kind == 9) || (this.kind == 12)) {
            this.sprite.sprite.playRange(true, false, (byte) 1);
        }
        this.acted = true;
    }

    /**
     * The public entry point to trigger or detonate the unit at a cell. flag lets a static unit
     * skip the network-role check at the top of tryMoveToCell.
     */
    public final void moveToCell(byte row, byte col, boolean flag) {
        tryMoveToCell(row, col, flag, false);
    }

    /**
     * Triggers the unit at (row, col). Static kinds first notify their focus and may stop there;
     * trap kinds then act on focus and return. Every other path fires at most one projectile
     * (guarded by attacked), adds sound and ground marks, and ends the unit, except kind 11.
     */
    private void tryMoveToCell(byte row, byte col, boolean flag, boolean deflected) {
        // A static unit not forced by flag tells its focus to interact. On the server this is
        // skipped for remote players, and on a networked client only the local player's focus is
        // handled, and the client goes no further.
        if ((this.isStatic) && (!flag)) {
            if ((Device.isServer) && (this.focus != null)) {
                if (Device.instance.isRemotePlayer(this.focus.id)) {
                    return;
                }
                this.focus.interact(false, row, col, true, false);
            }
            if ((!Device.isServer) && (!Device.isLocalGame())) {
                if (Device.player == this.focus) {
                    this.focus.interact(false, row, col, true, false);
                }
                return;
            }
        }
        if (this.focus != null) {
            // Instant-kill traps. Health is only changed on the server or in a local game, and the
            // unit itself is not finished here.
            if ((this.kind == -1) || (this.kind == -2)) {
                if ((Device.isServer) || (Device.isLocalGame())) {
                    this.focus.setHealth(0, 0, 0, false, false);
                }
                return;
            }
            // Same as above, but a focus with moveActive set is spared.
            if (this.kind == -3) {
                if (((Device.isServer) || (Device.isLocalGame())) &&
                        (!this.focus.moveActive)) {
                    this.focus.setHealth(0, 0, 0, false, false);
                }
                return;
            }
            // Kind 11 triggers only while engaged and never on a freshly spawned focus. Focus kind
            // 2 or a landing focus empties the timer, so the next decrement ends the unit. For
            // example, timer 0 becomes -1 and finishTurn runs.
            if (this.kind == 11) {
                if (!this.engaged) {
                    return;
                }
                if (this.focus.freshSpawn) {
                    return;
                }
                if (this.focus.kind == 2) {
                    this.timer = 0;
                }
                if (this.focus.landing) {
                    // A landing focus sets the amount to its own health.
                    this.stepLength = this.focus.health;
                    this.timer = 0;
                } else {
                    this.onHome = true;
                    this.animation.running = false;
                    this.animation.playFrames(ANIMSEQ_ACTIVATE, false, false, (byte) 0);
                }
                this.timer -= 1;
                if (this.timer <= 0) {
                    finishTurn();
                }
                // The unit is disarmed until updateUnit sees its cell empty and rearms it.
                this.engaged = false;
                this.acted = true;
                if (GameObject.isCellInArea(row, col)) {
                    GameConfig.soundPlayer.onChanged(GameConfig.rakeSfx, 0);
                }
            } else if (this.kind == 10) {
                // Kind 10 knocks its focus back by stepLength from this cell, on the server or in
                // a local game, and passes along the terrain under it and the owner id (-1 when
                // there is no owner). Focus kind 2 is left alone. The unit is finished either way.
                if ((Device.isServer) || (Device.isLocalGame())) {
                    if (this.focus.kind == 2) {
                        return;
                    }
                    byte ownerId = -1;
                    if (this.owner != null) {
                        ownerId = this.owner.id;
                    }
                    byte slot = Device.getTerrain(this.row, this.col);
                    this.focus.knockBack(this.row, this.col, this.focus.facing, (byte) this.stepLength, false, false, false, slot, ownerId, (byte) 2, (byte) 2);
                }
                finishTurn();
                return;
            }
        }
        if (this.attacked) {
            return;
        }
        this.attacked = true;
        if (this.kind == 11) {
            this.attacked = false;
        }
        // A group-one unit that was already launched triggers with half the amount (e.g. 200
        // becomes 100) and effect type 3.
        if (((this.kind == 0) || (this.kind == 12) || (this.kind == 1)) && (this.acted)) {
            this.stepLength /= 2;
            this.effectType = TMR_ATTACKRECOVERY;
        }
        int x = row * 30 + 15;
        int y = col * 30 + 15;
        int lift = 0;
        if (this.sprite != null) {
            // Sprite positions are stored at ten times pixel scale, so dividing by 10 gives pixels
            // comparable with the cell-centre values above.
            x = this.sprite.posX / 10;
            y = this.sprite.posY / 10;
            lift = this.sprite.liftPx;
            if (this.kind == 2) {
                lift -= 5;
            }
        }
        Tower proj;
        // A projectile only comes into being when the amount is non-zero and Tower.create returns
        // one. deflected marks it as stopped.
        if ((this.stepLength != 0) && ((proj = Tower.create(this.projectileType, this.effectType, x, y, lift, this.stepLength, this.owner, this.backup, this.kind)) != null)) {
            proj.stopped = deflected;
            if (this.kind == 2) {
                if (GameObject.isCellInArea(row, col)) {
                    GameConfig.soundPlayer.onChanged(GameConfig.rakeSfx, 0);
                }
                // Kind 2's effect level comes from the owner's bonus and is doubled in a local
                // game; for example, bonus 3 gives 6.
                proj.effectLevel = (byte) PlayerStats.getBonus(this.owner, this.kind);
                if (Device.isLocalGame()) {
                    proj.effectLevel <<= 1;
                }
            }
            if (this.kind == 9) {
                proj.setTimedTarget(TMR_DESPLOYTIME, this.backup);
            }
        }
        if (GameObject.isCellInMap(row, col)) {
            // Explosion sound for these kinds. Ground marks are only left on a cell that has no
            // map object yet and is not a blocked tile. Kinds 0, 1, 3, 4, 5 and 6 leave a crater;
            // kinds 12, 7, 8 and -6 leave a scorch mark.
            if ((this.kind == 0) || (this.kind == 5) || (this.kind == 3) || (this.kind == 12) || (this.kind == 7) || (this.kind == -6) || (this.kind == 1) || (this.kind == 4) || (this.kind == 6) || (this.kind == 8)) {
                if (GameObject.isCellInArea(row, col)) {
                    GameConfig.soundPlayer.onChanged(GameConfig.explosionSfx, 0);
                }
                if ((this.kind != 12) && (this.kind != 7) && (this.kind != -6) && (this.kind != -5) && (this.kind != 8)) {
                    if ((Device.craterSprite != null) && (MapObject.countInCell(this.sprite.cellX, this.sprite.cellY) == 0) && (!MapObject2.isTileBlocked(this.sprite.cellX, this.sprite.cellY))) {
                        new MapObject(Device.craterSprite, (byte) GameConfig.random.nextInt(Device.craterSprite.frameCount), this.sprite.posX / 10, this.sprite.posY / 10, GameConfig.lastZ);
                    }
                } else if ((Device.scorchSprite != null) && (MapObject.countInCell(this.sprite.cellX, this.sprite.cellY) == 0) && (!MapObject2.isTileBlocked(this.sprite.cellX, this.sprite.cellY))) {
                    new MapObject(Device.scorchSprite, (byte) GameConfig.random.nextInt(Device.scorchSprite.frameCount), this.sprite.posX / 10, this.sprite.posY / 10, GameConfig.lastZ);
                }
            }
            // A kind 9 unit with no recorded target stops where it is, emits a blast, and leaves a
            // trap object. The trap receives attackTimer (250) as its last argument.
            if ((this.kind == 9) && (this.backup == null)) {
                this.sprite.sprite.stop();
                this.sprite.applyKick(0, 0, 0);
                new Launcher(null, this.sprite.posX / 10, this.sprite.posY / 10, 0, 0, 20, TMR_DESPLOYTIME, new Projectile((byte) 0, Device.blastImage, 15, 0, 0, 0, 0));
                new MapObject(Device.bearTrapSprite, (byte) GameConfig.random.nextInt(Device.bearTrapSprite.frameCount), this.sprite.posX / 10, this.sprite.posY / 10, this.attackTimer);
            }
        }
        // Kind 11 stays alive after triggering; only its timer running out ends it. It shakes the
        // screen if the local player stepped on it.
        if (this.kind == 11) {
            if (this.focus == Device.player) {
                Device.shakeScreen(20, 10);
            }
            return;
        }
        finishTurn();
    }

    /**
     * Used only by kind -4 (fixedTarget). It damages the player it reached by stepLength on the
     * server or in a local game and shows a gain image, or leaves debris when player is null (a
     * wall hit or landing). The unit then ends.
     */
    private void handleTarget(PlayerStats player) {
        if (player != null) {
            if ((Device.isServer) || (Device.isLocalGame())) {
                player.takeDamage(this.stepLength, -1, this.kind, false);
            }
            if ((this.kind == -4) && (Device.workerGainImage != null)) {
                int x = this.sprite.posX / 10;
                int y = this.sprite.posY / 10 - 10;
                new Actor(Device.workerGainImage, x, y, (byte) 2, false, 1);
            }
        }
        if ((player == null) && (this.kind == -4) && (Device.workerDebrisSprite != null)) {
            new MapObject(Device.workerDebrisSprite, (byte) GameConfig.random.nextInt(Device.workerDebrisSprite.frameCount), this.sprite.posX / 10, this.sprite.posY / 10, GameConfig.lastX);
        }
        finishTurn();
    }

    /**
     * Sets focus. A negative radius means x, y are pixels and the nearest player is looked up.
     * Radius 0 checks only cell (x, y). A positive radius scans cells around row/col within
     * Manhattan distance radius, clipped to a square of half-width radius-1. If the board is
     * missing or the cell is off the map, it falls back to a nearest search from that cell's
     * centre.
     */
    private void findTarget(byte radius, int x, int y) {
        boolean flag = false;
        if ((radius >= 0) && (radius <= 127)) {
            byte cx = (byte) x;
            byte cy = (byte) y;
            if ((PlayerStats.board != null) && (GameObject.isCellInMap(cx, cy))) {
                // On an occupied cell, focus is the first player findUnitsAt returns, or null. An
                // empty cell with radius 0 skips the loop below and clears focus.
                if ((radius == 0) && (PlayerStats.board[cx][cy] != 0)) {
                    PlayerStats[] players = PlayerStats.findUnitsAt(cx, cy, 2, this.backup != null ? this.backup : this.owner);
                    this.focus = (players != null ? players[0] : null);
                    return;
                }
                for (byte dx = (byte) -(radius - 1); dx < radius; dx = (byte) (dx + 1)) {
                    for (byte dy = (byte) -(radius - 1); dy < radius; dy = (byte) (dy + 1)) {
                        byte distance = (byte) (Math.abs(dx) + Math.abs(dy));
                        if (Math.abs(dx) + Math.abs(dy) <= radius) {
                            if (GameObject.isCellInMap((byte) (this.row + dx), (byte) (this.col + dy))) {
                                if (PlayerStats.board[(this.row + dx)][(this.col + dy)] != 0) {
                                    PlayerStats[] players = PlayerStats.findUnitsAt((byte) (this.row + dx), (byte) (this.col + dy), 2, this.backup != null ? this.backup : this.owner);
                                    if ((players != null) &&
                                            (distance < 127)) {
                                        flag = true;
                                        // A match only replaces focus when lockFirstTarget is on.
                                        // Otherwise focus keeps whatever value it had, and the
                                        // method ends.
                                        if (GameConfig.lockFirstTarget) {
                                            this.focus = players[0];
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                if (!flag) {
                    this.focus = null;
                    return;
                }
            }
        }
        if (!flag) {
            // Cell coordinates become centre pixels, e.g. (2, 3) becomes (75, 105). Negative radii
            // already pass pixels.
            if (radius >= 0) {
                x = x * 30 + 15;
                y = y * 30 + 15;
            }
            // nearest-target search only runs on every other tick
            if (Device.tick % 2L == 0L) {
                this.focus = PlayerStats.findNearest(x, y, null, -1, -1);
            }
            return;
        }
    }

    /**
     * Per-frame update, chosen by kind group. The labelled block lets a branch skip its remaining
     * work after it triggers, while the off-map check at the end still runs.
     */
    public final void updateUnit() {
        update:
        {
            if (isGroupOne(this.kind)) {
                this.sprite.update();
                int x = this.sprite.posX / 10;
                int y = this.sprite.posY / 10;
                this.row = this.sprite.cellX;
                this.col = this.sprite.cellY;
                // Before arming, a waiting unit launches once its owner is grounded. The unit arms
                // once the owner is at least 20 px away and in another cell.
                if (!this.retreat) {
                    if ((this.waiting) && (this.owner != null) && (this.owner.altitudePx <= 5) && (this.owner.climbSpeed <= 0)) {
                        this.waiting = false;
                        moveTowardTarget(this.owner.currentFacing(), this.owner);
                    }
                    if ((this.owner != null) && (GameObject.distance(this.owner.posX / 10, this.owner.posY / 10, x, y) >= TMR_TELEPORT)
                            && ((this.owner.cellX != this.sprite.cellX) || (this.owner.cellY != this.sprite.cellY))) {
                        this.retreat = true;
                    }
                }
                if (this.retreat) {
                    findTarget((byte) -1, x, y);
                    // Armed but not engaged: an unlaunched unit within 20 px of the target is
                    // launched in the target's facing on the target's behalf. A launched unit
                    // whose target is more than 20 px away becomes engaged.
                    if ((!this.engaged) && (this.focus != null) && ((this.kind == 0) || (this.kind == 12) || (this.kind == 1))) {
                        if (!this.acted) {
                            if (GameObject.distance(this.focus.posX / 10, this.focus.posY / 10, x, y) < TMR_TELEPORT) {
                                moveTowardTarget(this.focus.currentFacing(), this.focus);
                                break update;
                            }
                        } else if (GameObject.distance(this.focus.posX / 10, this.focus.posY / 10, x, y) > TMR_TELEPORT) {
                            this.engaged = true;
                        }
                    }
                    // An engaged unit detonates on the target's cell as soon as the target comes
                    // within 20 px.
                    if ((this.engaged) && (this.focus != null)
                            && (GameObject.distance(this.focus.posX / 10, this.focus.posY / 10, x, y) < TMR_TELEPORT)) {
                        moveToCell(this.focus.cellX, this.focus.cellY, false);
                    }
                    updateAttackState();
                    // Once armed, kinds 0, 1 and 12 detonate on their own after `timer` frames (75
                    // from the constructor). timer -1 means no countdown.
                    if (this.timer != -1) {
                        this.timer -= 1;
                        if (this.timer <= 0) {
                            moveToCell(this.row, this.col, false);
                        }
                    }
                }
            } else if (isGroupTwo(this.kind)) {
                if (this.animation != null) {
                    this.animation.tick();
                }
                if (!this.retreat) {
                    // A waiting trap triggers on its owner as soon as the owner is grounded.
                    if ((this.waiting) && (this.owner != null) && (this.owner.altitudePx <= 5) && (this.owner.climbSpeed <= 0)) {
                        this.waiting = false;
                        this.focus = this.owner;
                        moveToCell(this.row, this.col, false);
                        break update;
                    }
                    if ((this.owner != null) && ((this.owner.cellX != this.row) || (this.owner.cellY != this.col))) {
                        this.retreat = true;
                    }
                }
                if (this.retreat) {
                    // An effectType of 0 or above gives radius 0, a lookup of the trap's own cell.
                    // A negative effectType is passed through unchanged as the radius.
                    findTarget(this.effectType > 0 ? (byte) 0 : this.effectType, this.row, this.col);
                    if (this.focus != null) {
                        // Kind -1 triggers within 20 px of its cell centre. Every trap triggers
                        // when its focus stands in its cell.
                        if ((this.kind == -1) && (GameObject.distance(this.focus.posX / 10, this.focus.posY / 10, this.row * 30 + 15, this.col * 30 + 15) < TMR_TELEPORT)) {
                            moveToCell(this.row, this.col, false);
                            break update;
                        }
                        if ((this.focus.cellX == this.row) && (this.focus.cellY == this.col)) {
                            moveToCell(this.row, this.col, false);
                            break update;
                        }
                    }
                    // A triggered kind 11 rearms once no player is found in its cell. The build
                    // sequence only replays if the activate animation (frames 10 and above) is
                    // showing.
                    if ((this.kind == 11) && (this.acted) && (PlayerStats.findUnitsAt(this.row, this.col, 2, this.backup != null ? this.backup : this.owner) == null)) {
                        if (this.animation.frame >= 10) {
                            this.onHome = false;
                            this.animation.running = false;
                            this.animation.playFrames(TMRS_BUILDFRAME, false, false, (byte) 0);
                        }
                        this.acted = false;
                        this.engaged = true;
                    }
                }
                // For kind 11, the local player's distance drives its animation: toward frame 4
                // within 37 px, back to frame 0 otherwise or when there is no local player.
                if (this.kind == 11) {
                    if (Device.player != null) {
                        this.onHome = false;
                        int k2 = this.row * 30 + 15;
                        int m2 = this.col * 30 + 15;
                        if (GameObject.distance(Device.player.posX / 10, Device.player.posY / 10, k2, m2) < TMR_FIRETRANSITION) {
                            if (this.animation.frame == 0) {
                                this.animation.moveTo((byte) 4, (byte) 1);
                            }
                        } else if (this.animation.frame != 0) {
                            this.animation.moveTo((byte) 0, (byte) 1);
                        }
                    } else if (this.animation.frame != 0) {
                        this.animation.moveTo((byte) 0, (byte) 1);
                    }
                }
            } else if (isGroupThree(this.kind)) {
                this.sprite.update();
                int x = this.sprite.posX / 10;
                int y = this.sprite.posY / 10;
                this.row = this.sprite.cellX;
                this.col = this.sprite.cellY;
                this.onHome = this.sprite.overheated;
                // Kind -5 turns collision back on once it leaves its start cell.
                if ((this.kind == -5) && ((this.row != this.startRow) || (this.col != this.startCol))) {
                    this.sprite.collides = this.savedHidden;
                }
                // Ages every kind -5 trail entry by one frame and records the current position as
                // a new entry of age 1. Once 30 entries exist, none are added.
                if ((this.kind == -5) && (Device.trailImage != null)) {
                    for (int j = 0; j < this.mode; j++) {
                        this.ticks[j] += 1;
                    }
                    if (this.mode < 30) {
                        this.ticks[this.mode] = 1;
                        this.offsetX[this.mode] = (x - Device.trailImage.frameWidth / 2);
                        this.offsetY[this.mode] = (y - this.sprite.liftPx - Device.trailImage.frameHeight / 2);
                        this.mode += 1;
                    }
                }
                // A mobile unit becomes engaged once its owner is at least 20 px away and in
                // another cell, or at once when it has no owner.
                if (!this.engaged) {
                    if (this.owner != null) {
                        if ((GameObject.distance(this.owner.posX / 10, this.owner.posY / 10, x, y) >= TMR_TELEPORT)
                                && ((this.owner.cellX != this.row) || (this.owner.cellY != this.col))) {
                            this.engaged = true;
                        }
                    } else {
                        this.engaged = true;
                    }
                }
                // An engaged mobile unit (other than kinds 7 and 8) that comes within 20 px of its
                // focus strikes it: kind -4 through handleTarget, the others by detonating on the
                // focus's cell. Kind 9 first records a non-owner focus as backup, which later
                // stops the trap object from being dropped.
                if ((this.engaged) && (this.kind != 7) && (this.kind != 8)) {
                    findTarget((byte) -1, x, y);
                    if ((this.focus != null) && (GameObject.distance(this.focus.posX / 10, this.focus.posY / 10, this.sprite.posX / 10, this.sprite.posY / 10) < TMR_TELEPORT)) {
                        if ((this.kind == 9) && (this.focus != this.owner)) {
                            this.backup = this.focus;
                        }
                        if (this.fixedTarget) {
                            handleTarget(this.focus);
                        } else {
                            moveToCell(this.focus.cellX, this.focus.cellY, false);
                        }
                    }
                }
                // A launched unit that hits a wall or lands detonates in place. Kinds 5 and 6
                // bounce instead (below), and kind -5 only does this once engaged.
                if ((this.kind != 5) && (this.kind != 6) && ((this.engaged) || (this.kind != -5)) && (this.acted) && ((this.sprite.lastHitSide != 0) || (this.sprite.landed))) {
                    if (this.fixedTarget) {
                        handleTarget(null);
                    } else {
                        moveToCell(this.row, this.col, false);
                    }
                    this.sprite.lastHitSide = 0;
                    this.sprite.landed = false;
                }
                if ((this.kind == 3) || (this.kind == 4)) {
                    updateAttackState();
                }
                if (((this.kind == 5) || (this.kind == 6)) && (this.acted)) {
                    if ((this.sprite.lastHitSide != 0) || (this.sprite.landed)) {
                        // Each wall hit or landing adds 30 to the amount, so a 50 start becomes 80
                        // after the first bounce.
                        this.stepLength += 30;
                    }
                    if (this.sprite.lastHitSide != 0) {
                        // Side 1 pushes the sprite on by a third of velX, and side 2 does the same
                        // with velY.
                        if (this.sprite.lastHitSide == 1) {
                            this.sprite.posX += this.sprite.velX / 3;
                        }
                        if (this.sprite.lastHitSide == 2) {
                            this.sprite.posY += this.sprite.velY / 3;
                        }
                        boolean flag = false;
                        // Each wall hit consumes the next scripted direction: acted is cleared so
                        // moveTowardTarget can relaunch the unit. With no script left, or while
                        // not engaged, the unit detonates instead.
                        if ((this.script != null) && (this.scriptIndex < this.script.length)) {
                            this.acted = false;
                            moveTowardTarget(this.script[this.scriptIndex], this.owner);
                            this.scriptIndex = ((byte) (this.scriptIndex + 1));
                            this.scrolling = true;
                        } else {
                            flag = true;
                        }
                        if (!this.engaged) {
                            flag = true;
                        }
                        if (flag) {
                            moveToCell(this.row, this.col, false);
                        } else if (GameObject.isCellInArea(this.row, this.col)) {
                            GameConfig.soundPlayer.onChanged(GameConfig.boinkSfx, 0);
                        }
                        this.sprite.lastHitSide = 0;
                    }
                    // pull back toward the centre line of the current cell
                    if (this.scrolling) {
                        // Moves 5 units (half a pixel) per frame toward the cell's centre line on
                        // the axis across the main direction of motion, so the unit travels along
                        // the grid row or column.
                        if (Math.abs(this.sprite.velY) > Math.abs(this.sprite.velX)) {
                            if (this.sprite.posX / 10 > this.sprite.cellX * 30 + 15) {
                                this.sprite.posX -= 5;
                            } else if (this.sprite.posX / 10 < this.sprite.cellX * 30 + 15) {
                                this.sprite.posX += 5;
                            }
                        } else if (this.sprite.posY / 10 > this.sprite.cellY * 30 + 15) {
                            this.sprite.posY -= 5;
                        } else if (this.sprite.posY / 10 < this.sprite.cellY * 30 + 15) {
                            this.sprite.posY += 5;
                        }
                    }
                    if (this.sprite.landed) {
                        // A landing becomes a hop: lift velocity is set back to 35 and the bounce
                        // animation starts if none is running.
                        this.sprite.liftVelocity = 35;
                        this.sprite.landed = false;
                        if (!this.sprite.sprite.running) {
                            boolean dir = false;
                            if (this.sprite.velY > 1) {
                                dir = true;
                            } else if (this.sprite.velX < 0) {
                                dir = true;
                            }
                            this.sprite.sprite.playFrames(ANIMSEQ_MELTDOWN, true, dir, (byte) 0);
                        }
                    }
                }
                if ((this.kind == 9) && (this.acted)) {
                    // Kind 9's fuse only counts down after its projectile has been fired. For
                    // example, 250 frames later the unit ends and timer is set to -1.
                    if ((this.attacked) && (this.timer > 0)) {
                        this.timer -= 1;
                        if (this.timer <= 0) {
                            this.timer = -1;
                            finishTurn();
                        }
                    }
                    if (this.sprite.lastHitSide != 0) {
                        if (this.sprite.lastHitSide == 1) {
                            this.sprite.posX += this.sprite.velX / 3;
                        }
                        if (this.sprite.lastHitSide == 2) {
                            this.sprite.posY += this.sprite.velY / 3;
                        }
                        // A wall hit stops kind 9 dead after the nudge.
                        this.sprite.applyKick(0, 0, 0);
                        this.sprite.lastHitSide = 0;
                    }
                    // Landing triggers kind 9 at its cell. The attacked guard keeps later landings
                    // from firing again.
                    if (this.sprite.landed) {
                        moveToCell(this.row, this.col, false);
                        this.sprite.landed = false;
                    }
                }
            } else {
                if (this.sprite != null) {
                    this.sprite.update();
                }
                // Kind -6 goes through three phases. It rises until its lift velocity drops to 10
                // or less, then shows its label and sparks. It then climbs faster (+10 per frame)
                // until the sprite no longer fits inside the view. At that point it is moved over
                // the local player's cell, raised by the screen height plus 30, and kicked down.
                // When it reaches the ground it detonates there. Device.player must be non-null
                // when the move happens.
                if ((this.kind == -6) && (this.sprite != null) && (this.acted)) {
                    if (!this.engaged) {
                        if (!this.retreat) {
                            if (this.sprite.liftVelocity <= 10) {
                                this.retreat = true;
                                this.sprite.showLabel = true;
                                if (Device.sparkImage != null) {
                                    this.effect = new Launcher(this.sprite, 0, 0, 0, 10, 3, -1, new Projectile((byte) 0, Device.sparkImage, 0, 0, 0, 0, 30));
                                }
                            }
                        } else {
                            this.sprite.liftVelocity += 10;
                            this.sprite.applyKick(0, 0, this.sprite.liftVelocity);
                            if (!this.sprite.fitsInside()) {
                                this.sprite.showLabel = false;
                                if (this.effect != null) {
                                    this.effect.expired = true;
                                }
                                if (Device.trailImage != null) {
                                    this.effect = new Launcher(this.sprite, 0, 0, 0, -30, 2, -1, new Projectile((byte) 0, Device.trailImage, 5, 0, 0, 0, -10));
                                }
                                this.engaged = true;
                                this.sprite.sprite.frame = 1;
                                this.sprite.setCell(Device.player.cellX, Device.player.cellY);
                                this.sprite.addHeat(GameConfig.displayHeight + 30);
                                this.sprite.applyKick(0, 0, -20);
                            }
                        }
                    } else if (this.sprite.liftPx <= 0) {
                        this.effect.expired = true;
                        this.effect = null;
                        moveToCell(this.sprite.cellX, this.sprite.cellY, false);
                    }
                }
            }
        }
        // A unit whose cell has left the map is ended.
        if (!GameObject.isCellInMap(this.row, this.col)) {
            finishTurn();
        }
    }

    /**
     * For launched kinds 0, 1, 3 and 4 this adjusts animation speed and handles wall impacts. Kind
     * 12 gets sparks when it lands or hits something.
     */
    private void updateAttackState() {
        if (((this.kind == 0) || (this.kind == 3) || (this.kind == 1) || (this.kind == 4)) && (this.acted)) {
            if (this.sprite.sprite.frame > 1) {
                if (this.sprite.recoiling) {
                    if (this.sprite.landed) {
                        this.sprite.landed = false;
                        // Each landing while recoiling slows the animation by 2 more.
                        this.sprite.sprite.delay = ((byte) (this.sprite.sprite.delay + 2));
                    }
                } else if (this.sprite.speed > 0) {
                    // Faster sprites animate faster. Speed 300 gives delay 4 / (3 + 1) = 1, and
                    // speed 50 gives 4 / (0 + 1) = 4.
                    this.sprite.sprite.delay = ((byte) (4 / (this.sprite.speed / 100 + 1)));
                } else {
                    this.sprite.sprite.delay = -1;
                }
            }
            if (this.sprite.lastHitSide != 0) {
                // A wall hit keeps the sign of each velocity but sets its size to 10, starts
                // recoiling, gives a small hop (lift velocity 30) if the current one is under 20,
                // and engages the unit.
                this.sprite.wobbleInterval = 2;
                if (this.sprite.velX != 0) {
                    this.sprite.velX = (Math.abs(this.sprite.velX) / this.sprite.velX * 10);
                }
                if (this.sprite.velY != 0) {
                    this.sprite.velY = (Math.abs(this.sprite.velY) / this.sprite.velY * 10);
                }
                this.sprite.recoiling = true;
                if (Math.abs(this.sprite.liftVelocity) < 20) {
                    this.sprite.liftVelocity = 30;
                }
                this.sprite.sprite.delay = 1;
                this.engaged = true;
                this.sprite.lastHitSide = 0;
            }
        }
        if ((this.kind == 12) && (this.acted) && (this.sprite.sprite.running) && ((this.sprite.landed) || (this.sprite.lastHitSide != 0))) {
            this.sprite.sprite.delay = 1;
            this.sprite.sprite.stop();
            if (Device.sparkImage != null) {
                new Projectile((byte) 1, Device.sparkImage, 3, this.sprite.posX / 10 - 2, this.sprite.posY / 10 - this.sprite.liftPx + 10, -3, 0);
                new Projectile((byte) 1, Device.sparkImage, 3, this.sprite.posX / 10 + 2, this.sprite.posY / 10 - this.sprite.liftPx + 13, 5, 2);
            }
        }
    }

    public final void draw(Graphics graphics) {
        if (this.sprite != null) {
            if (this.kind == -5) {
                // Trail entries are drawn newest first, and only while their age is 2 to 4 frames.
                // Each age picks its frame from ANIMID_BEARROAR.
                for (int i = this.mode - 1; i >= 0; i--) {
                    if ((Device.trailImage != null) && (this.ticks[i] < 5) && (this.ticks[i] > 1)) {
                        Device.trailImage.frameIndex = ANIMID_BEARROAR[(this.ticks[i] - 2)];
                        Device.trailImage.setDrawPosition(this.offsetX[i] - Device.cameraX, this.offsetY[i] - Device.cameraY);
                        Device.trailImage.draw(graphics);
                    }
                }
            }
            this.sprite.draw(graphics);
            if (this.kind == 12) {
                // The flag's cloth and pole are drawn 15 px above the sprite and raised by its
                // lift, with the cloth under the pole. Device.flagPoleImage must be non-null for
                // kind 12.
                Device.flagPoleImage.setDrawPosition(this.sprite.posX / 10 + 1 - Device.cameraX - Device.flagPoleImage.frameWidth / 2, this.sprite.posY / 10 - 15 - Device.cameraY - Device.flagPoleImage.frameHeight / 2 - this.sprite.liftPx);
                if (Device.flagClothImage != null) {
                    Device.flagClothImage.setDrawPosition(this.sprite.posX / 10 + 1 - Device.cameraX - Device.flagClothImage.frameWidth / 2, this.sprite.posY / 10 - 15 - Device.cameraY - Device.flagClothImage.frameHeight / 2 - this.sprite.liftPx);
                    Device.flagClothImage.draw(graphics);
                }
                Device.flagPoleImage.draw(graphics);
            }
        }
        if (this.animation != null) {
            int dx = 0;
            int dy = 0;
            if (this.kind == 11) {
                dx = 10;
                dy = 5;
            }
            // Animations are drawn at the cell centre relative to the camera. Kind 11 is shifted
            // by (10, 5).
            this.animation.paintAt(graphics, this.row * 30 + 15 - Device.cameraX + dx, this.col * 30 + 15 - Device.cameraY + dy);
        }
    }

    /**
     * Ends the unit by setting finished. It first releases the owner's active count for this kind,
     * unless that count holds the -1 sentinel or the kind falls outside the array. A static unit
     * also frees its blocked cell.
     */
    public final void finishTurn() {
        if ((this.owner != null) && (this.owner.activeCounts != null) && (this.kind >= 0) && (this.kind < this.owner.activeCounts.length) && (this.owner.activeCounts[this.kind] != -1)) {
            this.owner.activeCounts[this.kind]--;
        }
        if (this.isStatic) {
            updateBlocked(this.row, this.col, true);
            Tile tile;
            // A persistent static unit on a category-1 tile leaves a record, on the server or in a
            // local game: the tile variant becomes its kind and value = 25 * dur plus a random
            // amount below dur * 25 / 3. Kind 11 (dur 60) gives 1500..1999, kind 10 (dur 30) gives
            // 750..999, and other kinds give 0.
            if (((Device.isServer) || (Device.isLocalGame())) && (this.persistent) && ((tile = Tile.find(this.row, this.col)) != null) && (tile.category == 1)) {
                int dur = 0;
                if (this.kind == 11) {
                    dur = 60;
                }
                if (this.kind == 10) {
                    dur = 30;
                }
                int rnd = dur * 25 / 3;
                tile.variant = this.kind;
                tile.dirty = true;
                tile.value = (25 * dur + (rnd != 0 ? GameConfig.random.nextInt(rnd) : 0));
            }
        }
        this.finished = true;
    }

    /**
     * Maps a kind to its display tag. Kinds not listed here, including negative ones, get the
     * fallback tag.
     */
    public static String toDisplayTag(int kind) {
        if (kind == 0) {
            return "^10~";
        }
        if (kind == 11) {
            return "^11~";
        }
        if (kind == 2) {
            return "^12~";
        }
        if (kind == 5) {
            return "^13~";
        }
        if (kind == 10) {
            return "^14~";
        }
        if (kind == 9) {
            return "^15~";
        }
        if (kind == 3) {
            return "^21~";
        }
        if (kind == 12) {
            return "^32~";
        }
        if (kind == 7) {
            return "^34~";
        }
        if (kind == 1) {
            return "^36~";
        }
        if (kind == 6) {
            return "^37~";
        }
        if (kind == 4) {
            return "^38~";
        }
        if (kind == 8) {
            return "^30~";
        }
        if (kind == 13) {
            return "^35~";
        }
        return "^9~";
    }

    /**
     * Maps a status 0..4 to a tag; any other status gives an empty string.
     */
    public static String toStatusTag(int status) {
        if (status == 2) {
            return "^28~";
        }
        if (status == 1) {
            return "^29~";
        }
        if (status == 0) {
            return "^22~";
        }
        if (status == 4) {
            return "^23~";
        }
        if (status == 3) {
            return "^31~";
        }
        return "";
    }

    /**
     * Must run before any of the tables are read. Kind 0 is given no cost or price here, so those
     * entries stay 0. The 5-entry tables are filled for slots 0..4.
     */
    public static void initTables() {
        costs = new int[14];
        prices = new int[14];
        counts = new int[5];
        levels = new int[5];
        costs[11] = 10;
        costs[2] = 20;
        costs[5] = 10;
        costs[10] = 10;
        costs[9] = 10;
        costs[3] = 20;
        costs[12] = 20;
        costs[7] = 10;
        costs[13] = 10;
        costs[1] = 10;
        costs[6] = 5;
        costs[4] = 10;
        costs[8] = 5;
        prices[11] = 100;
        prices[2] = 100;
        prices[5] = 125;
        prices[10] = 50;
        prices[9] = 150;
        prices[3] = 125;
        prices[12] = 50;
        prices[7] = 150;
        prices[13] = 125;
        prices[1] = 125;
        prices[6] = 100;
        prices[4] = 100;
        prices[8] = 125;
        counts[2] = 3;
        counts[1] = 3;
        counts[0] = 10;
        counts[4] = 10;
        counts[3] = 3;
        levels[2] = 100;
        levels[1] = 125;
        levels[0] = 125;
        levels[4] = 150;
        levels[3] = 100;
        times = new int[14];
        sizes = new int[5];
        times[0] = 50;
        times[11] = 5;
        times[2] = 15;
        times[5] = 15;
        times[10] = 5;
        times[9] = 5;
        times[3] = 15;
        times[12] = 15;
        times[7] = 15;
        times[13] = 15;
        times[1] = 10;
        times[6] = 5;
        times[4] = 10;
        times[8] = 5;
        sizes[2] = 1;
        sizes[1] = 1;
        sizes[0] = 5;
        sizes[4] = 5;
        sizes[3] = 1;
    }
}
