/**
 * Runs one computer-controlled unit on a grid of cells. The constructor names the unit, sets a
 * per-kind delay for its special action and calls initialize; after that, updateAI is called once
 * per tick. Each tick it scans the four axes for a target, picks an ability slot or the kind's
 * special, and otherwise moves the unit by idle roaming, wandering, fleeing within a radius or
 * following a target. Directions are 0 (y+1), 1 (x-1), 2 (y-1) and 3 (x+1), and -1 means none. A
 * pending two-step seek move and the cooldown deadline carry over between ticks and take priority
 * over everything else. spawnWeights must be filled and made cumulative by buildCumulativeWeights
 * before assignRandomSpecial draws slots from it.
 */
public final class BotBrain {
    
    // ==================== Constants ====================
    
    // Bot mode constants
    private static final byte MODE_NONE    = -1;
    private static final byte MODE_IDLE    = 0;
    private static final byte MODE_FOLLOW  = 1;
    private static final byte MODE_ESCAPE  = 2;
    private static final byte MODE_WANDER  = 4;
    /**
     * changeMode enters this mode when it gets the request value 3, not 5.
     */
    private static final byte MODE_FLEE    = 5;
    
    // Bot action constants
    private static final byte ACTION_SEEK = 1;
    
    // Bot skill level
    public byte skill;
    
    // ==================== Static State ====================
    
    /** Weights used when picking a random slot for a bot. */
    public static int[] spawnWeights;
    
    /** True once any bot has been created. */
    public static boolean initialized;
    
    // Predefined bot names
    private static String[] botNames = {
        "Xxxnator", "Major", "DSS-b0t", "ProNoob", "HumanKiller",
        "SuppaBOT", "General", "Mr.Pip", "Baba-Jaga", "Botters",
        "Butthead", "Rookie", "XYZB0T", "Cpt.Death", "iddqd",
        "Ikillyou", "Catchme", "p10ner", "YellowButt", "YellowHead",
        "upyachka", "R.I.P.", "Brainless", "Bugman", "Mr.Head",
        "tmp", "c001b0t", "ONOTOLE", "Kruger", "headshot!"
    };
    
    // ==================== Static Utility Methods ====================
    
    public static byte moveXByDir(byte dir, byte x) {
        // Direction 1 gives x-1 and 3 gives x+1; 0, 2 and -1 leave x alone. Byte arithmetic wraps,
        // so callers check the map bounds themselves.
        switch (dir) {
        case 1:  return (byte) (x - 1);
        case 3:  return (byte) (x + 1);
        default: return x;
        }
    }
    
    /**
     * Direction 0 gives y+1 and 2 gives y-1; the other values leave y unchanged.
     */
    public static byte moveYByDir(byte dir, byte y) {
        switch (dir) {
        case 0:  return (byte) (y + 1);
        case 2:  return (byte) (y - 1);
        default: return y;
        }
    }
    
    /**
     * Inverse of moveXByDir: for example, dir 1 from x 5 gives 6.
     */
    public static byte moveXReverse(byte dir, byte x) {
        switch (dir) {
        case 1:  return (byte) (x + 1);
        case 3:  return (byte) (x - 1);
        default: return x;
        }
    }
    
    /**
     * Inverse of moveYByDir: for example, dir 0 from y 5 gives 4.
     */
    public static byte moveYReverse(byte dir, byte y) {
        switch (dir) {
        case 0:  return (byte) (y - 1);
        case 2:  return (byte) (y + 1);
        default: return y;
        }
    }
    
    /**
     * Moves step cells along dir, which is used for ray scans: dir 3, x 2, step 4 gives 6.
     */
    private static byte offsetX(byte dir, byte x, byte step) {
        switch (dir) {
        case 1:  return (byte) (x - step);
        case 3:  return (byte) (x + step);
        default: return x;
        }
    }
    
    /**
     * Same as offsetX on the y axis: dir 2, y 7, step 3 gives 4.
     */
    private static byte offsetY(byte dir, byte y, byte step) {
        switch (dir) {
        case 0:  return (byte) (y + step);
        case 2:  return (byte) (y - step);
        default: return y;
        }
    }
    
    /**
     * A difference in x is tested before a difference in y, so a diagonal target gets an x
     * direction. From (2,2) to (5,0) this gives 3. Equal cells give -1.
     */
    public static byte directionTowards(byte fromX, byte fromY, byte toX, byte toY) {
        if (fromX > toX) return 1;
        if (toX > fromX) return 3;
        if (fromY > toY) return 2;
        if (toY > fromY) return 0;
        return -1;
    }
    
    public static byte turnLeft(byte dir) {
        // Adding 4 keeps the operand non-negative for dir 0, so 0 gives 3 and 1 gives 0.
        return (byte) (Math.abs(dir - 1 + 4) % 4);
    }
    
    public static byte turnRight(byte dir) {
        // Wraps 3 to 0.
        return (byte) (Math.abs(dir + 1) % 4);
    }
    
    public static byte turnBack(byte dir) {
        // Maps 0 to 2 and 1 to 3, and back again.
        return (byte) (Math.abs(dir + 2) % 4);
    }
    
    public static boolean isWalkable(byte x, byte y) {
        // A cell is walkable only inside the map and with a nonzero floorGrid entry. The map test
        // is evaluated first, so floorGrid is never indexed for cells outside it.
        if (GameObject.isCellInMap(x, y) && Device.floorGrid[x][y] != 0) return true;
        return false;
    }
    
    /**
     * True if the cell is marked with type 1 on the board's type grid.
     */
    private static boolean isDangerous(byte x, byte y) {
        // Cells outside the map, and every cell when no type grid exists, count as not dangerous.
        if (!GameObject.isCellInMap(x, y)) return false;
        byte cell;
        if (Building.typeGrid != null && (cell = Building.typeGrid[x][y]) == 1) {
            return true;
        }
        return false;
    }
    
    // ==================== Static Initializer ====================
    
    static {
        // One weight per slot 0..13, starting at zero. buildCumulativeWeights turns them into
        // running totals, which assignSpecialSlot then searches.
        spawnWeights = new int[14];
    }
    
    // ==================== Instance Fields ====================
    
    private PlayerStats unit;
    
    /**
     * Game-time tick before which updateAI returns at once; setCooldown sets it relative to
     * Device.gameTime.
     */
    private long cooldownUntil;
    /**
     * Set by tryMove when moves fall within 300 ms of each other; it is passed on to turnAndMove
     * and playMove.
     */
    private boolean hurried;
    /**
     * Platform.now() of the last pause or hurried move. Setting it to 0 makes the next move count
     * as not hurried.
     */
    private long lastMoveTime;
    
    /**
     * Set by initialize and cleared at the end of every updateAI tick, including a seek tick.
     * Several choices run only on ticks where it is true.
     */
    public boolean turnPending;
    
    // Movement/AI state
    private byte action;
    /**
     * Direction of a seek move: the unit first steps opposite to it, then back along it.
     */
    private byte moveDir;
    /**
     * Direction chosen by pickMoveDirection or by following. It is reused on later ticks when no
     * new choice is made.
     */
    private byte targetDir;
    /**
     * 0 for the backward first step of a seek and 1 for the return step.
     */
    private byte moveStep;
    /**
     * Anchor cell of MODE_FLEE; moves that would end farther than threshold from it are refused.
     */
    private byte fleeX;
    private byte fleeY;
    /**
     * In MODE_FLEE this is the radius around the anchor. In MODE_FOLLOW it is the distance at
     * which the bot stops closing in.
     */
    private byte threshold;
    /**
     * Ticks until the next random turn in MODE_WANDER. It is reloaded with 25, 50, 75, 100 or 125.
     */
    private short wanderTimer;
    
    private byte mode;                    // MODE_* constant
    /**
     * Ticks left of the temporary aggression granted by resetAggression; -1 means no countdown is
     * running.
     */
    private int tempTimer;
    
    // Flags
    private boolean canMove;
    /**
     * When false, updateAI skips target scanning. A kind 2 combat unit starts with it false.
     */
    public boolean aggressive;
    private boolean canTarget;
    private boolean hasTarget;
    /**
     * Lets a combat unit switch into MODE_FOLLOW when it acquires a target.
     */
    private boolean canUpgrade;
    /**
     * Copy of hasTarget as it stood at the end of the previous tick.
     */
    private boolean hadTarget;
    /**
     * Set when no ability slot suits the target. While set, any target found is dropped, until a
     * tick with turnPending clears it.
     */
    private boolean blocked;
    /**
     * Lasting random wish to change direction. pickMoveDirection clears it once it takes a
     * different direction.
     */
    private boolean wantsTurn;
    /**
     * Chosen together with a primary slot; when true, tryAim may start a seek step away from the
     * target.
     */
    private boolean dodging;
    
    // Target state
    private PlayerStats targetUnit;
    /**
     * Distance to the scanned target, or 0 when a scan finds none.
     */
    private byte targetDist;
    /**
     * Direction from this unit to the target, from directionTowards.
     */
    private byte targetDirection;
    /**
     * The scan checks ranges 1 to sightRange-1. canReachCell with useRange accepts distances up to
     * sightRange.
     */
    private byte sightRange;
    /**
     * Cell a seek move must return to; -1 when no seek is running.
     */
    private byte targetX;
    private byte targetY;
    
    // Action timing
    private long nextActionTime;
    /**
     * Ticks performAction waits between specials, set per kind in the constructor. It stays 0 for
     * bots that are neither combat units nor in scripted mode.
     */
    private short actionDelay;
    
    // ==================== Constructor ====================
    
    /** Creates a bot controller bound to {@code u} with the given {@code difficulty}. */
    public BotBrain(PlayerStats u, byte difficulty) {
        unit = u;
        skill = difficulty;
        unit.title = "";
        unit.subtitle = "";
        // With a range of 8, the scan looks at cells 1 to 7 along each axis.
        sightRange = 8;
        
        // Outside scripted mode the bot gets a random name that no title already in Device.units
        // starts with.
        if (!Device.isScriptedMode()) {
            String name = botNames[GameConfig.random.nextInt(botNames.length)];
            
            // Ensure unique name
            int i;
            // Redraws a name until the candidate is no existing title's prefix. startsWith also
            // matches titles that already carry the marker appended below.
            for (i = 1; i == 1; ) {
                i = 0;
                for (int j = 0; j < Device.units.size(); j++) {
                    if (((PlayerStats) Device.units.elementAt(j)).title
                            .startsWith(name)) {
                        i = 1;
                    }
                }
                if (i != 0) {
                    name = botNames[GameConfig.random.nextInt(botNames.length)];
                }
            }
            
            unit.title = name;
            
            // Append difficulty marker
            StringBuffer buf = new StringBuffer();
            // The marker depends on skill: 4 to 6 gets ^25~, 7 and above gets ^26~, and anything
            // else, 3 or below, gets ^24~.
            unit.title = buf.append(unit.title)
                    .append(skill > 3 && skill < 7 ? "^25~"
                          : (skill > 6 ? "^26~" : "^24~")).toString();
            unit.setText(unit.title);
            // Clears both ability slots and all ammo entries before any type-specific setup.
            resetUnit(unit);
        }
        
        // Combat units, and every unit in scripted mode, get a default delay of 25 ticks, which
        // some kinds override below.
        if (isCombatUnit() || Device.isScriptedMode()) {
            actionDelay = 25;
            
            // Kind 1 is not a combat unit, so this runs only in scripted mode; it gets primary
            // slot 12 on cleared slots.
            if (unit.kind == 1) {
                resetUnit(unit);
                unit.extraCount = 12;
            }
            // Kind 3 waits 50 ticks between specials, kind 6 waits 100 and kind 9 waits 50.
            if (unit.kind == 3) {
                actionDelay = 50;
            }
            if (unit.kind == 4) {
                actionDelay = 25;
            }
            // Kind 7 also reaches this only in scripted mode; it gets secondary slot 13.
            if (unit.kind == 7) {
                resetUnit(unit);
                unit.lastSlot = 13;
            }
            if (unit.kind == 6) {
                actionDelay = 100;
            }
            if (unit.kind == 9) {
                actionDelay = 50;
            }
            
            // Recomputed after the type-specific setup above.
            unit.maxHealth = unit.baseMaxHealth();
        }
        
        // initialize() reads unit.kind and actionDelay is already set, so it must come after the
        // type setup.
        initialize();
        // Static flag shared by all bots; it stays true once any bot has been built.
        initialized = true;
    }
    
    // ==================== Private Helpers ====================
    
    public final void initialize() {
        // With AI disabled the flags keep their defaults, so canMove, aggressive and canTarget
        // stay false and turnPending is not set.
        if (Platform.isAiDisabled()) return;
        tempTimer = -1;
        canTarget = true;
        aggressive = true;
        canMove = true;
        
        // Scripted bots and combat bots may enter MODE_FOLLOW when they find a target.
        canUpgrade = Device.isScriptedMode() || isCombatUnit();
        
        if (isCombatUnit()) {
            // A kind 2 combat unit starts passive until resetAggression makes it aggressive for a
            // while.
            if (unit.kind == 2) {
                aggressive = false;
            }
            if (unit.kind == 4) {
                canUpgrade = false;
                canMove = false;
            }
        } else if (!Device.isScriptedMode()) {
            // Clears any target as well as setting MODE_IDLE.
            setIdleMode();
        }
        
        resetMoveState();
        // The bot does nothing for its first ten ticks.
        setCooldown(10);
        turnPending = true;
    }
    
    private void setCooldown(int ticks) {
        // Zero or negative ticks leave an existing cooldown unchanged; they do not clear it.
        if (ticks <= 0) return;
        cooldownUntil = Device.gameTime + ticks;
    }
    
    private boolean canMoveDir(byte dir) {
        // -1, meaning no direction, is never movable.
        if (dir == -1) return false;
        
        // While fleeing, stay within the allowed radius of the flee point
        if (mode == MODE_FLEE && GameObject.distance(
                moveXByDir(dir, unit.cellX), moveYByDir(dir, unit.cellY),
                fleeX, fleeY) > threshold) {
            return false;
        }
        
        // The final test is delegated to the unit's own check from its current cell.
        return unit.canMoveDir(unit.cellX, unit.cellY, dir);
    }
    
    private boolean moveInDir(byte dir) {
        // A bot with skill below 4 that turns to a new direction passes fast = true. The zeroed
        // lastMoveTime then keeps that turn from being marked hurried.
        boolean fast = (dir != unit.facing && skill < 4)
                     ? true : false;
        return tryMove(dir, fast);
    }
    
    private boolean tryMove(byte dir, boolean fast) {
        // A locked unit never moves or turns here.
        if (unit.locked) return false;
        
        // A turn always pauses first. Without fast, the fresh timestamp from pauseUnit makes the
        // 300 ms test below true, so the turn is hurried; with fast, the zeroed time makes it not
        // hurried. A move in the current facing also needs canMove, but a turn does not.
        if (unit.facing != dir) {
            pauseUnit();
            if (fast) lastMoveTime = 0;
        } else if (!canMove) {
            return false;
        }
        
        hurried = false;
        
        // Two calls less than 300 ms apart mark the move hurried and restart the window from now;
        // otherwise lastMoveTime is left as it was.
        if (Platform.now() - lastMoveTime < 300L) {
            lastMoveTime = Platform.now();
            hurried = true;
        }
        
        boolean result = unit.turnAndMove(dir, hurried);
        
        // On the server, a successful move is reported through Device.instance.playMove with the
        // unit's cell after the move.
        if (Device.isServer && result) {
            Device.instance.playMove(unit.id, unit.cellX, unit.cellY, dir, hurried);
        }
        
        return result;
    }
    
    private void pauseUnit() {
        if (unit == null || unit.locked) return;
        // The pause time feeds the hurried test in tryMove.
        lastMoveTime = Platform.now();
        unit.stopMoving();
    }
    
    private void turnTowards(byte dir) {
        // Does nothing when already facing dir, when locked, or in phase 1. The turn still happens
        // when canMove is false. Zeroing lastMoveTime afterwards keeps the next move from counting
        // as hurried.
        if (unit == null || unit.locked || unit.facing == dir
                || unit.phase == 1) return;
        tryMove(dir, true);
        lastMoveTime = 0;
    }
    
    private void resetMoveState() {
        // action 0 ends any seek, and -1 marks no target cell and no direction.
        action = 0;
        targetX = -1;
        targetY = -1;
        moveDir = -1;
        moveStep = 0;
    }
    
    private void setWanderMode() {
        if (Platform.isAiDisabled()) return;
        // canMove false makes tryMove refuse moves in the current facing, so a wandering bot only
        // turns.
        canMove = false;
        mode = MODE_WANDER;
    }
    
    private void setIdleMode() {
        clearTarget();
        mode = MODE_IDLE;
    }
    
    private static void resetUnit(PlayerStats u) {
        // -1 marks no primary slot (extraCount) and no secondary slot (lastSlot). The ammo entries
        // become -1, which hasUsefulAction treats as available because it rejects only 0.
        u.lastSlot = -1;
        u.extraCount = -1;
        for (int i = 0; i < 14; i++) {
            u.ammo[i] = (byte)-1;
        }
    }
    
    public static void assignRandomSpecial(PlayerStats u) {
        PlayerStats pl = u;
        boolean primary;
        // With no primary slot yet, the primary is filled. With a primary but no secondary, the
        // secondary is filled.
        if (u.extraCount == -1) {
            primary = true;
        } else if (u.lastSlot == -1) {
            primary = false;
        } else {
            // With both slots set, a coin flip picks which one to redraw: 0 means the primary.
            primary = GameConfig.random.nextInt(2) != 0 ? false : true;
        }
        assignSpecialSlot(pl, primary);
    }
    
    public static void buildCumulativeWeights() {
        // Replaces the weights in place with running totals, so {2,0,3,...} becomes {2,2,5,...}. A
        // second call would add the totals up again.
        for (int i = 1; i < 14; i++) {
            spawnWeights[i] += spawnWeights[i - 1];
        }
    }
    
    private static void assignSpecialSlot(PlayerStats u, boolean primary) {
        // A null unit is ignored.
        if (u == null) return;
        
        int slot = -1;
        int attempts = 0;
        
        // At most 100 draws are made. If none falls in the wanted group, the unit's slots stay
        // unchanged.
        while (++attempts <= 100) {
            // Draws from 0 up to the total, inclusive, and takes the first slot whose running
            // total reaches the draw. With totals {2,2,5}, the draws 0 to 2 give slot 0 and 3 to 5
            // give slot 2, so zero-weight slot 1 is skipped.
            int rand = GameConfig.random.nextInt(spawnWeights[13] + 1);
            for (int i = 0; i < 14; i++) {
                if (rand <= spawnWeights[i]) {
                    slot = i;
                    break;
                }
            }
            
            int s = slot;
            // Slots 0 to 8 and 12 form one set. A draw is kept only when its membership differs
            // from primary, so primary slots come from 9, 10, 11 and 13 and secondary slots from
            // the set.
            if ((slot == 0 || s == 8 || s == 6 || s == 1
                    || s == 4 || s == 2 || s == 5
                    || s == 3 || s == 12 || s == 7) != primary) {
                if (primary) {
                    u.extraCount = slot;
                } else {
                    u.lastSlot = slot;
                }
                return;
            }
        }
    }
    
    // ==================== Public API ====================
    
    /**
     * Fires the unit type's special attack once its delay has passed.
     */
    public final boolean performAction() {
        // Refuses until nextActionTime is reached and while the unit is in phase 1. A successful
        // call restarts the delay from the current game time.
        if (Device.gameTime - nextActionTime < 0L
                || unit.phase == 1) {
            return false;
        }
        
        // Kind 3 creates a battle unit of type -4 at its cell and then jumps.
        if (unit.kind == 3) {
            BattleUnit.create((byte)-4,
                unit.cellX, unit.cellY, unit, null, false);
            unit.jump(30, 8);
        }
        
        // Kind 4 creates a battle unit of type -5 and recoils by 10.
        if (unit.kind == 4) {
            BattleUnit.create((byte)-5,
                unit.cellX, unit.cellY, unit, null, false);
            unit.recoilPx = 10;
            
            if (Device.weaponSprite != null) {
                int x = 0;
                int y = 0;
                int offX = 0;
                int offY = 0;
                
                // Facing picks two offset pairs. The first shifts the start from posX/10 and
                // posY/10, for facing 3 by 20 to the right; facing 0 uses 15 instead of 20. The
                // second pair, half that length, is passed along too.
                switch (unit.facing) {
                case 0:
                    x = 0;
                    y = 15;
                    offX = 0;
                    offY = 10;
                    break;
                case 1:
                    x = -20;
                    y = 0;
                    offX = -10;
                    offY = 0;
                    break;
                case 2:
                    x = 0;
                    y = -20;
                    offX = 0;
                    offY = -10;
                    break;
                case 3:
                    x = 20;
                    y = 0;
                    offX = 10;
                    offY = 0;
                    break;
                default:
                    break;
                }
                
                Projectile proj = new Projectile(
                    (byte) 1,
                    Device.weaponSprite,
                    0,
                    x + unit.posX / 10,
                    y + unit.posY / 10, offX, offY);
                proj.lift = 50;
                
                // With facing 1 the projectile is marked landed from the start.
                if (unit.facing == 1) {
                    proj.landed = true;
                }
            }
        }
        
        // Kind 5 places five type 6 towers around the centre of its 30-pixel cell. Four sit 30
        // pixels off the centre along each axis with 40, and one sits on the centre with 60.
        if (unit.kind == 5) {
            Tower.create((byte)6, (byte)3,
                unit.cellX * 30 + 15, unit.cellY * 30 - 15,
                0, 40, unit, unit, -1);
            Tower.create((byte)6, (byte)3,
                (unit.cellX + 1) * 30 + 15, unit.cellY * 30 + 15,
                0, 40, unit, unit, -1);
            Tower.create((byte)6, (byte)3,
                unit.cellX * 30 + 15, (unit.cellY + 1) * 30 + 15,
                0, 40, unit, unit, -1);
            Tower.create((byte)6, (byte)3,
                unit.cellX * 30 - 15, unit.cellY * 30 + 15,
                0, 40, unit, unit, -1);
            Tower.create((byte)6, (byte)3,
                unit.cellX * 30 + 15, unit.cellY * 30 + 15,
                0, 60, unit, unit, -1);
            
            // The sound plays only when the cell lies in the area.
            if (GameObject.isCellInArea(unit.cellX, unit.cellY)) {
                GameConfig.soundPlayer.onChanged(
                    GameConfig.explosionSfx, 0);
            }
            
            if (Device.mapData != null) {
                // If the cell has no map object yet, one with a random frame of mapData is added.
                // The constructor takes cellY before cellX.
                if (MapObject.countInCell(unit.cellX, unit.cellY) == 0) {
                    new MapObject(Device.mapData,
                        (byte)GameConfig.random.nextInt(
                            Device.mapData.frameCount),
                        unit.cellY, unit.cellX,
                        GameConfig.lastY);
                }
            }
        }
        
        if (unit.kind == 6) {
            BattleUnit.create((byte)-6,
                unit.cellX, unit.cellY, unit, null, false);
        }
        
        // Kind 8 teleports toward the cell of Device.player, not toward its scanned target.
        if (unit.kind == 8) {
            unit.beginTeleport(
                Device.player.cellX,
                Device.player.cellY);
        }
        
        if (unit.kind == 9) {
            // Kind 9 knocks back along the direction and distance from the last scan.
            unit.knockBack(
                unit.cellX, unit.cellY, targetDirection, targetDist,
                true, true, false,
                (byte)3, (byte)-1, (byte)0, (byte)0);
        }
        
        nextActionTime = Device.gameTime + actionDelay;
        return true;
    }
    
    /** True for unit types 2, 3, 5, 6, 8 and 9. */
    public final boolean isCombatUnit() {
        if (unit.kind != 2 && unit.kind != 3
                && unit.kind != 6 && unit.kind != 5
                && unit.kind != 8 && unit.kind != 9) {
            return false;
        }
        return true;
    }
    
    /** True for unit type 4. */
    public final boolean isSpecialist() {
        if (unit.kind != 4) return false;
        return true;
    }

    public final boolean canAttackUnit(PlayerStats target) {
        // With AI disabled, nothing is attackable.
        if (Platform.isAiDisabled()) return false;
        return canTargetUnit(target, unit);
    }

    public static boolean canTargetUnit(PlayerStats target, PlayerStats self) {
        // When GameConfig.canUseMusic() is false, every unit is a valid target regardless of team.
        if (!GameConfig.canUseMusic()) return true;
        
        // For a unit on team -1: a kind 2 unit whose brain is aggressive is always targetable. A
        // kind 3 unit is targetable only by a unit that is on a team. Anything else is never
        // targetable.
        if (target.team == -1) {
            if (target.brain != null && target.kind == 2
                    && target.brain.aggressive) {
                return true;
            }
            if (target.kind == 3) {
                if (self.team != -1) return true;
                return false;
            }
            return false;
        }
        // Otherwise any team mismatch qualifies, including a team -1 attacker against a unit on a
        // team.
        if (self.team != target.team) return true;
        return false;
    }
    
    private boolean hasUsefulAction(byte action) {
        // -1, meaning no slot, is never useful.
        if (action < 0) return false;
        
        // An activeLimit of -1 means no cap. Otherwise the slot's active count must be below the
        // limit, so limit 2 with 2 active is rejected.
        int idx = unit.activeLimit(action);
        boolean usable = unit.activeCounts[action]
                      < idx;
        if (idx == -1) usable = true;
        
        // Ammo 0 blocks the slot; any other value counts as available.
        if (unit.ammo[action] != 0 && usable) {
            return true;
        }
        return false;
    }
    
    private boolean canReachCell(byte targetX, byte targetY,
                                 boolean useRange) {
        byte dist = (byte) GameObject.distance(
            targetX, targetY, unit.cellX, unit.cellY);
        
        // The unit's own cell and any cell at distance 1 count as reachable without further
        // checks.
        if (dist <= 1) return true;
        // With useRange, a target beyond sightRange fails even if the line to it is open.
        if (useRange && dist > sightRange) return false;
        
        // Otherwise the target must share a row or column with the unit, and every cell strictly
        // between them must be walkable. From (2,4) to (6,4), cells x=3, 4 and 5 are checked.
        if (unit.cellX != targetX && unit.cellY != targetY) {
            return false;
        }
        
        byte dir = directionTowards(
            unit.cellX, unit.cellY, targetX, targetY);
        
        for (byte i = 1; i < dist; i++) {
            byte x = offsetX(dir, unit.cellX, i);
            byte y = offsetY(dir, unit.cellY, i);
            if (!isWalkable(x, y)) return false;
        }
        
        return true;
    }
    
    private boolean canFleeTo(byte targetX, byte targetY,
                              byte fleeDir) {
        // Fails for an invalid direction or when the bot may not move.
        if (fleeDir < 0 || fleeDir > 3 || !canMove) return false;
        
        byte dist = (byte) GameObject.distance(
            targetX, targetY, unit.cellX, unit.cellY);
        
        // Only the bot's own cell or a neighbour qualifies. Both callers pass the bot's own cell,
        // so dist is 0 there.
        if (dist > 1) return false;
        
        if (dist == 0) {
            // For dist 0, the bot must be able to step opposite fleeDir: fleeDir 3 checks the cell
            // at x-1.
            byte x = moveXByDir(turnBack(fleeDir), unit.cellX);
            byte y = moveYByDir(turnBack(fleeDir), unit.cellY);
            
            if (unit.canMoveDir(unit.cellX, unit.cellY,
                    turnBack(fleeDir))) {
                // High skill: avoid dangerous terrain
                if (skill <= 2) return true;
                if (!isDangerous(x, y)) return true;
            }
            return false;
        }
        
        // A neighbouring cell passes without any check.
        return true;
    }
    
    private byte[] getMoveOptions(byte x, byte y) {
        // Returns null with no floor grid, for a cell outside the map, or when every direction is
        // blocked.
        if (Device.floorGrid == null) return null;
        if (!GameObject.isCellInMap(x, y)) return null;
        
        byte[] options = new byte[4];
        boolean allBlocked = true;
        
        for (byte dir = 0; dir < 4; dir++) {
            byte nx = moveXByDir(dir, x);
            byte ny = moveYByDir(dir, y);
            // Each entry is GameConfig.modeMid when that direction is passable and 0 otherwise;
            // callers only test it against 0.
            options[dir] = 0;
            
            if (!GameObject.isCellInMap(nx, ny)) continue;
            
            boolean passable = false;
            if (unit.canMoveDir(x, y, dir)) {
                // At skill 0 or 1 danger is ignored. Higher skill treats a dangerous neighbour as
                // blocked.
                passable = skill <= 1
                    || !isDangerous(nx, ny)
                    ? true : false;
            }
            
            // In MODE_FLEE, a neighbour farther than threshold from the flee anchor is also
            // blocked.
            if (mode == MODE_FLEE) {
                if (GameObject.distance(
                        nx, ny, fleeX, fleeY) > threshold) passable = false;
            }
            
            options[dir] = passable ? GameConfig.modeMid : (byte)0;
            if (options[dir] != 0) allBlocked = false;
        }
        
        if (allBlocked) return null;
        return options;
    }
    
    public final boolean tryAim(byte rangeDir, int slot) {
        // Slot -1 fails at once.
        if (slot == -1) return false;
        
        int err;
        // The ability is always attempted, and a result of 0 means success. A seek starts only
        // when a group-one ability succeeds with a dodge direction and a free step back; the bot
        // will then step opposite rangeDir and return to its current cell.
        if ((err = unit.useAbility(
                (byte)slot, false,
                unit.cellX, unit.cellY, null)) == 0
                && rangeDir != -1 && BattleUnit.isGroupOne((byte) slot)
                && canFleeTo(unit.cellX, unit.cellY, rangeDir)) {
            byte dir = rangeDir;
            action = ACTION_SEEK;
            targetX = unit.cellX;
            targetY = unit.cellY;
            moveDir = dir;
            moveStep = 0;
            
            // With skill below 4, the bot pauses and waits 5 - skill ticks before the seek begins,
            // for example 4 ticks at skill 1.
            if (skill < 4) {
                pauseUnit();
                setCooldown(5 - skill);
            }
        }
        
        if (err != 0) return false;
        return true;
    }
    
    public final void resetAggression() {
        // Ends wandering. A kind 2 combat unit becomes aggressive for 500 ticks, which updateAI
        // counts down.
        if (mode == MODE_WANDER) setIdleMode();
        if (isCombatUnit() && unit.kind == 2) {
            aggressive = true;
            tempTimer = 500;
        }
    }
    
    // ==================== Main AI Update ====================
    
    /** Advances one tick of the bot behavior. */
    public final void updateAI() {
        // Nothing runs while the cooldown is pending.
        if (Device.gameTime - cooldownUntil < 0L) return;
        
        // Manage temporary aggression timer
        if (tempTimer != -1) {
            // When the countdown reaches 0, the bot turns passive and the timer is disabled.
            tempTimer--;
            if (tempTimer <= 0) {
                tempTimer = -1;
                aggressive = false;
            }
        }
        
        // ---- Execute seek move ----
        if (action != 0) {
            // A pending seek takes the whole tick, so scanning and all other movement wait until
            // it ends.
            if (action == ACTION_SEEK) {
                // Step 0 moves away from moveDir. Once the cell has changed, it pauses and waits
                // 10/skill ticks before stepping back: 3 at skill 3 with integer division, and 10
                // at skill 0.
                if (moveStep == 0) {
                    if (skill < 4) {
                        tryMove(turnBack(moveDir), true);
                    } else {
                        moveInDir(turnBack(moveDir));
                    }
                    
                    if (unit.cellX != targetX
                            || unit.cellY != targetY) {
                        moveStep = 1;
                        pauseUnit();
                        
                        if (skill > 0) {
                            setCooldown(10 / skill);
                        } else {
                            setCooldown(10);
                        }
                    }
                } else if (moveStep == 1) {
                    // Step 1 moves back along moveDir. Arriving ends the seek. Being one cell away
                    // on the same row or column keeps trying, and anything else abandons the seek.
                    if (skill < 4) {
                        tryMove(moveDir, true);
                    } else {
                        moveInDir(moveDir);
                    }
                    
                    if (unit.cellX == targetX
                            && unit.cellY == targetY) {
                        pauseUnit();
                        resetMoveState();
                    } else if ((unit.cellX == targetX
                                || unit.cellY == targetY)
                            && Math.abs(unit.cellX - targetX) <= 1
                            && Math.abs(unit.cellY - targetY) <= 1) {
                        // Close-ish — keep state
                    } else {
                        resetMoveState();
                    }
                }
            }
            turnPending = false;
            return;
        }
        
        // ---- Combat unit idle behavior ----
        if (isCombatUnit()) {
            if (unit.kind == 2) {
                if (aggressive) {
                    // An aggressive kind 2 unit is set to walk speed 3 each tick.
                    unit.setWalkSpeed(3);
                }
            } else if (unit.kind == 9) {
                // Kind 9 explodes when a unit of another team shares its cell. It places a type 0
                // tower at the cell centre, dies, and plays the explosion sound if the cell is in
                // the area.
                for (int i = 0; i < Device.units.size(); i++) {
                    PlayerStats p = (PlayerStats)
                        Device.units.elementAt(i);
                    if (p != null && p.team != unit.team
                            && unit.cellX == p.cellX
                            && unit.cellY == p.cellY) {
                        Tower.create((byte)0, (byte)0,
                            unit.cellX * 30 + 15,
                            unit.cellY * 30 + 15,
                            0, 30, unit, unit, -1);
                        unit.die((byte)-1, (byte)-1,
                            false, false);
                        if (GameObject.isCellInArea(unit.cellX,
                                unit.cellY)) {
                            GameConfig.soundPlayer.onChanged(
                                GameConfig.explosionSfx, 0);
                        }
                    }
                }
            }
        }
        
        // Kind 4 is forced back into MODE_WANDER on every tick.
        if (isSpecialist() && mode != MODE_WANDER) {
            setWanderMode();
        }
        
        // ---- Target scanning (every 2 ticks) ----
        if (aggressive && Device.gameTime % 2L == 0
                && Device.gameTime >= 0L) {
            byte sx = unit.cellX;
            byte sy = unit.cellY;
            
            PlayerStats found;
            // The labelled block lets the nested loops leave as soon as found is set; falling
            // through sets found to null.
            search: {
                if (PlayerStats.board != null && Device.floorGrid != null) {
                    // Directions in which a unit of another side is in sight
                    boolean[] seen = new boolean[4];
                    // First pass: for each direction, record whether any board cell at range 1 to
                    // sightRange-1 holds an id other than this bot's, stopping at the first such
                    // cell.
                    for (byte dir = 0; dir < 4; dir++) {
                        for (byte range = 1; range < sightRange; range++) {
                            byte nx = offsetX(dir, sx, range);
                            byte ny = offsetY(dir, sy, range);
                            if (GameObject.isCellInMap(nx, ny)
                                    && PlayerStats.board[nx][ny] != 0
                                    && PlayerStats.board[nx][ny] != unit.id) {
                                seen[dir] = true;
                                break;
                            }
                        }
                    }
                    
                    // Second pass walks outward one range at a time across the marked directions,
                    // so the nearest qualifying unit wins. At equal range, direction 0 comes
                    // before 1, 2 and 3.
                    for (byte range = 1; range < sightRange; range++) {
                        for (byte dir = 0; dir < 4; dir++) {
                            if (seen[dir]) {
                                byte nx = offsetX(dir, sx, range);
                                byte ny = offsetY(dir, sy, range);
                                PlayerStats[] nearby;
                                if (GameObject.isCellInMap(nx, ny)
                                        && (nearby = PlayerStats.findUnitsAt(
                                            nx, ny, 3, unit)) != null) {
                                    for (byte i = 0; i < nearby.length; i++) {
                                        // A candidate must pass canAttackUnit, and a kind 2 bot
                                        // never picks a kind 4 unit.
                                        if (canAttackUnit(nearby[i])
                                                && (unit.kind != 2
                                                    || nearby[i].kind != 4)) {
                                            found = nearby[i];
                                            break search;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    found = null;
                } else {
                    found = null;
                }
            }
            targetUnit = found;
            
            // Distance and direction are recomputed from the current cells.
            if (targetUnit != null) {
                targetDist = (byte) GameObject.distance(
                    targetUnit.cellX, targetUnit.cellY,
                    unit.cellX, unit.cellY);
                targetDirection = directionTowards(
                    unit.cellX, unit.cellY,
                    targetUnit.cellX, targetUnit.cellY);
                
                if (canTarget) {
                    hasTarget = true;
                } else {
                    hasTarget = false;
                }
            } else {
                targetDist = 0;
                hasTarget = false;
            }
        }
        
        // After a blocked choice, targets are ignored until a tick with turnPending set, which
        // clears blocked.
        if (hasTarget && blocked) {
            if (turnPending) {
                blocked = false;
            } else {
                hasTarget = false;
            }
        }
        
        // ---- Process target ----
        if (hasTarget) {
            // Combat units take a special range by kind: 3 uses 5, 5 uses 1, 6 and 8 use 7, and 9
            // uses 3. Kind 2 has no special and only turns toward the target.
            if (isCombatUnit()) {
                boolean useSpecial = false;
                int range = 0;
                
                if (unit.kind == 3) {
                    useSpecial = true;
                    range = 5;
                }
                if (unit.kind == 5) {
                    useSpecial = true;
                    range = 1;
                }
                if (unit.kind == 6 || unit.kind == 8) {
                    useSpecial = true;
                    range = 7;
                }
                if (unit.kind == 9) {
                    useSpecial = true;
                    range = 3;
                }
                
                // The first target switches the bot into MODE_FOLLOW, with the range as its
                // stopping distance, if upgrades are allowed.
                if (mode != MODE_FOLLOW
                        && mode != MODE_ESCAPE) {
                    if (canUpgrade) {
                        threshold = (byte) range;
                        mode = MODE_FOLLOW;
                    }
                }
                
                // The special fires only when the bot already faces the target and is within
                // range; otherwise the tick is spent turning.
                if (unit.facing == targetDirection) {
                    if (useSpecial && targetDist <= range) {
                        performAction();
                    }
                } else {
                    turnTowards(targetDirection);
                }
            } else if (isSpecialist()) {
                // Kind 4 fires whenever it faces the target, with no range check.
                if (unit.facing == targetDirection) {
                    performAction();
                } else {
                    turnTowards(targetDirection);
                }
            } else if (targetUnit != null) {
                // Other bots drop a target that is off both their row and column, or on their own
                // cell.
                if (unit.cellX != targetUnit.cellX
                        && unit.cellY != targetUnit.cellY) {
                    clearTarget();
                } else if (targetDirection == -1) {
                    clearTarget();
                } else {
                    byte slot = -1;
                    if (targetUnit != null) {
                        // Manhattan distance; with the row or column check above, this equals the
                        // straight-line gap.
                        byte dist = (byte)(Math.abs(
                            targetUnit.cellX - unit.cellX)
                            + Math.abs(targetUnit.cellY - unit.cellY));
                        
                        byte dir = targetDirection;
                        boolean canFlee = canFleeTo(
                            unit.cellX, unit.cellY, dir);
                        boolean canReach = canReachCell(
                            targetUnit.cellX, targetUnit.cellY, false);
                        // A stunned target counts as blocked.
                        boolean isBlocked = targetUnit.stunned;
                        
                        int best = 0;
                        // The primary slot, extraCount, is tried first.
                        byte a = (byte) unit.extraCount;
                        
                        // With an open line to the target: group one fires on a stunned target
                        // within 3 cells without dodging, or at 2 or more cells with a dodge if a
                        // step back is free. Group three fires beyond 3 cells if it is also group
                        // four, otherwise at 2 or more cells.
                        if (hasUsefulAction(a)) {
                            if (canReach) {
                                if (BattleUnit.isGroupOne(a)) {
                                    if (isBlocked && dist <= 3) {
                                        best = 1;
                                        dodging = false;
                                    } else if (canFlee && dist >= 2) {
                                        best = 1;
                                        dodging = true;
                                    }
                                } else if (BattleUnit.isGroupThree(a)) {
                                    if (BattleUnit.isGroupFour(a)) {
                                        if (dist > 3) best = 1;
                                    } else if (dist >= 2) {
                                        best = 1;
                                    }
                                }
                                
                                // A bot with skill above 3 holds group five back when the target
                                // is closer than 3 cells and has at least 25 health.
                                if (BattleUnit.isGroupFive(a)
                                        && skill > 3) {
                                    if (dist < 3
                                            && targetUnit.health
                                               >= 25) {
                                        best = 0;
                                    }
                                }
                            } else {
                                // Without an open line, only group four fires.
                                if (BattleUnit.isGroupFour(a)) {
                                    best = 1;
                                }
                            }
                        }
                        
                        if (best == 0) {
                            // If the primary was not chosen, the secondary slot, lastSlot, is
                            // tried; it also needs an open line.
                            a = (byte) unit.lastSlot;
                            
                            if (hasUsefulAction(a)) {
                                if (canReach) {
                                    if (BattleUnit.isGroupThree(a)) {
                                        best = 1;
                                        
                                    } else if (BattleUnit.isGroupTwo(a)) {
                                        // Group two fires only when the target lies opposite the
                                        // unit's facing within 5 cells, with chance 1 in dist:
                                        // always at distance 1, 1 in 4 at distance 4.
                                        best = 0;
                                        
                                        if (dir == turnBack(unit.facing)
                                                && dist <= 5) {
                                            if (dist > 0) {
                                                if (GameConfig.random
                                                        .nextInt(dist) == 0) {
                                                    best = 1;
                                                }
                                            } else if (GameConfig.random
                                                    .nextInt(3) == 0) {
                                                best = 1;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        
                        if (best != 0) {
                            slot = a;
                        }
                    }
                    
                    if (slot == -1) {
                        // With no slot chosen, the bot marks blocked and drops the target, so
                        // later scans are ignored as described above.
                        blocked = true;
                        clearTarget();
                    } else {
                        // A slot outside group one needs the bot to face the target first. A
                        // group-one slot is used at once after a pause, without turning.
                        if (!BattleUnit.isGroupOne(slot)) {
                            if (unit.facing == targetDirection) {
                                tryAim(dodging
                                    ? targetDirection : (byte)-1, slot);
                            } else {
                                turnTowards(targetDirection);
                            }
                        } else {
                            pauseUnit();
                            tryAim(dodging
                                ? targetDirection : (byte)-1, slot);
                        }
                    }
                }
            }
        }
        
        // ---- Auto-special ----
        if (unit.lastSlot != -1 && turnPending
                && hasUsefulAction((byte)unit.lastSlot)) {
            // On turnPending ticks with a usable secondary slot: with chance 1 in 15 it is used
            // when neither side direction is open or there is no option data, plus an independent
            // 1 in 100 chance. useSpecialAbility acts only for group two.
            if (GameConfig.random.nextInt(15) == 0) {
                byte[] nb = getMoveOptions(unit.cellX, unit.cellY);
                if (nb == null || nb[turnLeft(unit.facing)] == 0
                        && nb[turnRight(unit.facing)] == 0) {
                    useSpecialAbility();
                }
            }
            
            if (GameConfig.random.nextInt(100) == 0) {
                useSpecialAbility();
            }
        }
        
        if (!hasTarget) {
            if (mode == MODE_IDLE) {
                // An idle bot roams, wishing for a turn with chance 1 in 20.
                pickMoveDirection(20);
            }
            
            if (mode == MODE_WANDER) {
                // The timer starts at 0, so the first wander tick turns at once. turnTowards only
                // turns, because canMove is false.
                wanderTimer--;
                if (wanderTimer <= 0) {
                    turnTowards((byte)
                        GameConfig.random.nextInt(4));
                    wanderTimer = (short)((1
                        + GameConfig.random.nextInt(5)) * 25);
                }
            }
            
            if (mode == MODE_FLEE) {
                // A fleeing bot roams inside its radius and turns more often, with chance 1 in 15.
                pickMoveDirection(15);
            }
        }
        
        // ---- Follow / escape ----
        if (mode == MODE_FOLLOW || mode == MODE_ESCAPE) {
            // Following continues only while the target is within sightRange on an open row or
            // column; otherwise the bot drops to MODE_IDLE. MODE_ESCAPE never keeps its mode here.
            boolean lost = true;
            boolean hasDir = false;
            
            if (mode == MODE_FOLLOW && targetUnit != null) {
                if (canReachCell(
                        targetUnit.cellX, targetUnit.cellY, true)) {
                    targetDir = targetDirection;
                    
                    // Beyond threshold the bot steps toward the target; at or within threshold it
                    // stops and faces it.
                    if (targetDist > threshold) {
                        hasDir = true;
                    }
                    lost = false;
                }
            }
            
            if (lost) {
                setIdleMode();
            }
            
            // Also runs on the tick the bot drops to idle, pausing and turning to the last
            // targetDir.
            if (hasDir) {
                moveInDir(targetDir);
            } else {
                pauseUnit();
                turnTowards(targetDir);
            }
        }
        
        turnPending = false;
        hadTarget   = hasTarget;
    }
    
    private void clearTarget() {
        // With AI disabled, the target is kept.
        if (Platform.isAiDisabled()) return;
        hasTarget = false;
        targetUnit = null;
    }
    
    private void useSpecialAbility() {
        byte slot   = (byte)unit.lastSlot;
        // Only a usable group two slot is fired, without a dodge direction.
        if (BattleUnit.isGroupTwo(slot) && hasUsefulAction(slot)) {
            tryAim((byte)-1, slot);
        }
    }
    
    private void pickMoveDirection(int freq) {
        // A new direction is considered on turnPending ticks or when the current facing is
        // blocked; otherwise the bot keeps moving toward the stored targetDir.
        if (turnPending || !canMoveDir(unit.facing)) {
            boolean shouldMove = false;
            
            if (!canMoveDir(unit.facing)) {
                shouldMove = true;
            } else {
                // While the way ahead is open, a turn is wished with chance 1 in freq, and the
                // wish lasts until a different direction is taken.
                if (!wantsTurn) {
                    wantsTurn = GameConfig.random.nextInt(freq) == 0;
                }
                if (wantsTurn) shouldMove = true;
            }
            
            if (shouldMove) {
                byte dir = -1;
                byte cx  = unit.cellX;
                byte cy  = unit.cellY;
                
                byte[] opts = getMoveOptions(cx, cy);
                if (opts != null) {
                    // Counts the open directions. The first test sets 3 instead of decrementing,
                    // with the same result.
                    byte count = 4;
                    if (opts[0] == 0) count = 3;
                    if (opts[1] == 0) --count;
                    if (opts[2] == 0) --count;
                    if (opts[3] == 0) --count;
                    
                    // With two exits, as in a corridor, the lowest-numbered open direction that is
                    // not straight back is taken.
                    if (count == 2) {
                        byte bd = turnBack(unit.facing);
                        
                        if (opts[0] != 0 && bd != 0) {
                            dir = 0;
                        } else if (opts[1] != 0 && 1 != bd) {
                            dir = 1;
                        } else if (opts[2] != 0 && 2 != bd) {
                            dir = 2;
                        } else if (opts[3] != 0 && 3 != bd) {
                            dir = 3;
                        }
                    } else if (count == 1) {
                        // At a dead end the only exit is taken, even if it goes back.
                        for (byte d = 0; d < 4; ++d) {
                            if (opts[d] != 0) { dir = d; break; }
                        }
                    } else if (count != 0) {
                        // With three or four exits, an index below count-1 is drawn among the open
                        // directions other than straight back. With four exits, this gives one of
                        // the three non-backward ones.
                        byte target = (byte) GameConfig.random
                            .nextInt((byte)(count - 1));
                        byte idx = 0;
                        for (byte d = 0; d < 4; ++d) {
                            if (opts[d] != 0
                                    && d != turnBack(unit.facing)) {
                                if (idx == target) { dir = d; break; }
                                ++idx;
                            }
                        }
                    }
                }
                
                targetDir = dir;
                
                // With no exit, the bot keeps its facing, pauses and waits 3 ticks.
                if (targetDir == -1) {
                    targetDir = unit.facing;
                    pauseUnit();
                    setCooldown(3);
                    return;
                }
                
                if (wantsTurn && targetDir != unit.facing) {
                    wantsTurn = false;
                }
            }
        }
        
        // Moves along targetDir even when no new choice was made this tick.
        moveInDir(targetDir);
    }
    
    public final void changeMode(byte newMode, byte p2, byte p3) {
        // Requests: 0 is idle. 1 clears the target, turns the bot passive and sets MODE_NONE. 2
        // enters wander. 3 enters flee within 3 cells of a point.
        if (newMode == MODE_IDLE) setIdleMode();
        if (newMode == MODE_FOLLOW) {
            clearTarget();
            aggressive = false;
            mode     = MODE_NONE;
        }
        if (newMode == MODE_ESCAPE) setWanderMode();
        if (newMode == 3) {
            int range = 3;
            // p2 and p3 are swapped twice, so fleeX ends up as p2 and fleeY as p3.
            byte tx = p3;
            byte ty = p2;
            mode  = MODE_FLEE;
            threshold = (byte) range;
            fleeX  = ty;
            fleeY  = tx;
        }
    }
}
