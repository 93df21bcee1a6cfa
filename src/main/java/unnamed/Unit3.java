/*
 * Models one unit on the tile map: spawning onto spawn points, turning and stepping, being pushed
 * or launched across several cells, health with a pip-style bar, timed buff, shield, slow and
 * damage-over-time effects, ability and item use, and death with its effects and stat drop. move
 * is the per-frame driver: it applies the one queued health change, runs host-side timers,
 * advances the standing, turning, walking and pushed modes, lets Actor apply velocity, and
 * animates the bar that drawHpBar renders after paint. The static occupancy grid holds, per cell,
 * the unitId that claims it, and setTile, updateOccupancy and clearOccupancy keep each unit's
 * claim to at most one cell. Host or offline instances decide outcomes and report them through
 * Game.session, while clients mirror them through calls such as handleNetCommand. A unit is
 * constructed, which registers it in Game.units under the lowest free id, and is then placed with
 * issueOrder before it takes part.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// Controllable party/enemy unit.
public final class Unit3 extends Actor {

    /**
     * Set to 4 in move whenever an applied health change lowers health; no other code in this
     * class reads or writes it.
     */
    public byte moveState = 0;
    /**
     * Set by beginMove; in the spawn animation it makes the next wobble use idleFrames instead of
     * deathFrames once, then move clears it.
     */
    private boolean walkSwitch = false;
    /**
     * Counts consecutive pad bounces in offline play; move resets it whenever the unit is active
     * and not in mode 3, and more than 7 bounces queue a health of 0.
     */
    private int stuckCount;
    /**
     * Footprint countdown used by move: soft ground or a hit of at least a quarter of maxHp sets
     * it to 8, each printed footprint pair lowers it by one, and prints made while it is below 5
     * use frames offset by 8.
     */
    private int cooldown = 0;
    /**
     * Set to the tile by setTile and tryStep, then advanced by one dxTable/dyTable step each time
     * move completes a cell.
     */
    private int targetCol;
    private int targetRow;
    /**
     * Shared by all units: one byte per map cell, 0 for free or the unitId of the unit claiming
     * it. Created by the first constructor from the map size at that moment and not re-created
     * here.
     */
    public static byte[][] occupancy;
    /**
     * Ranges from 1 to 126 because 0 marks a free occupancy cell. If ids 1 to 126 are all taken,
     * the constructor leaves it at 0 and does not add the unit to Game.units.
     */
    public byte unitId;
    /**
     * Team number; placeUnit matches it against spawner.variant, saveUnits stores it, and
     * findUnitsAt and getDisplayNumber compare or map it.
     */
    public byte side;
    public String label;
    public String tooltip;
    public int savedCol;
    /**
     * Copied from unitId right after loadUnits or saveUnits creates and places the unit.
     */
    public int savedId;
    /**
     * Selects sprites, health, speeds and death effects; kind 0 and the isCavalry kinds 1, 5, 6, 7
     * and 8 get stat arrays, kind 4 cannot move.
     */
    public byte kind;
    /**
     * Base speed for kinds 0, 1, 5 to 9. move adds the current speed to moveProgress each frame
     * and a cell completes past 300, so 40 per frame crosses after 8 frames (320).
     */
    private static int idleDelay = 40;
    /**
     * Base speed for kind 2; at 20 per frame a cell takes 16 frames (320 > 300).
     */
    private static int rangedDelay = 20;
    /**
     * Base speed for kinds 3 and 9 at spawn; at 30 a cell takes 11 frames (330).
     */
    private static int siegeDelay = 30;
    /**
     * Starting speed for a push in startMove before jump or bonus adjustments; 80 per frame
     * crosses a cell in 4 frames.
     */
    private static int moveDelay = 80;
    /**
     * Body frames per facing; startTurn plays stepSize frames per quarter turn inside the 4 *
     * stepSize frame range.
     */
    private static int stepSize = 3;
    /**
     * Standing frame per facing 0 to 3, the same values resetMove writes directly.
     */
    public static byte[] directionFrames = {0,3,6,9};
    /**
     * Walk or push frames for facing 0; the row is chosen by attackPhase (0, 1 or 2) as set per
     * kind in issueOrder. The other three tables follow the same layout for facings 1 to 3.
     */
    public static byte[][] northFrames = {{12,13,14,15,16},{12,13,14,15},{0,1,2,3,4,5}};
    public static byte[][] eastFrames = {{17,18,19,20,21},{16,17,18,19},{0,1,2,3,4,5}};
    public static byte[][] southFrames = {{22,23,24,25,26},{20,21,22,23},{0,1,2,3,4,5}};
    public static byte[][] westFrames = {{27,28,29,30,31},{24,25,26,27},{0,1,2,3,4,5}};
    /**
     * Row index into the four facing frame tables, 0 for kinds 0, 1, 2, 4, 5 to 8, 1 for kind 3
     * and 2 for kind 9.
     */
    private byte attackPhase = 0;
    /**
     * Play mode handed to playFrames for walking; mode 3 pushes that are not jumps override it
     * with 2.
     */
    private byte frameMode;
    /**
     * Last argument to bodySprite.play in startTurn; issueOrder sets 1, with 2 for kind 4 and 0
     * for kind 9.
     */
    private byte movePhase;
    /**
     * Spawn wobble: ten repeats of frame 0 act as a pause before frames 1 to 8.
     */
    private static byte[] deathFrames = {0,0,0,0,0,0,0,0,0,0,0,1,2,3,4,5,6,7,8};
    private static byte[] idleFrames = {0,1,2,3,4,5,6,7,8};
    /**
     * Plays the spawn shell backwards; move uses it when a beginMove relocation closes the shell
     * before issueOrder reopens it elsewhere.
     */
    private static byte[] reverseFrames = {8,7,6,5,4,3,2,1,0};
    public boolean active = true;
    /**
     * Set in onKilled when an offline networked unit dies, in place of counting turnCount.
     */
    public boolean updated;
    /**
     * Shared count of offline deaths of networked units whose side is not 0 and whose kind is not
     * 2.
     */
    public static int moveCount = 0;
    public int turnCount = 0;
    /**
     * The status fields below describe one damage-over-time effect; applyStatus sets or clears
     * them all and move ticks them on the host or offline.
     */
    public boolean hasStatus;
    /**
     * Remaining status amount; every 25 ticks move removes statusRate of it, and the effect ends
     * once what is left is no more than one step.
     */
    private int statusTurns;
    /**
     * Amount applied per 25-tick status step.
     */
    private byte statusRate = 5;
    /**
     * Passed through as the attack row of each status damage tick.
     */
    private int statusPower;
    /**
     * Passed through as the attacker id of each status damage tick, so score from the ticks goes
     * to that id.
     */
    private int statusDuration;
    /**
     * When set, status ticks still count down but deal no damage.
     */
    private boolean statusOnTop;
    /**
     * Marks a status that shows statusOverlay; applyStatus adds or removes the overlay only when
     * this is set.
     */
    private boolean statusFlag;
    public boolean buffed;
    /**
     * Remaining buff duration in ticks (turns times 25); move lowers it by one per frame and ends
     * the buff when it reaches exactly 0.
     */
    private int buffTimer;
    /**
     * Set by startMove with followUp 1; while set and active, move spawns a spark every even tick.
     * Cleared once the unit is active and no longer in mode 3.
     */
    private boolean hurtFlash;
    public boolean shielded;
    private int shieldTimer;
    public boolean slowed;
    private int slowTimer;
    /**
     * -1 idle or dead, 0 active on the map, 1 spawning after issueOrder, 2 relocating after
     * beginMove; move and paint branch on it.
     */
    public byte state;
    /**
     * Destination stored by beginMove; move passes it to issueOrder once 20 ticks have passed
     * since orderTime.
     */
    private byte moveTargetCol;
    private byte moveTargetRow;
    private long orderTime;
    /**
     * 0 standing, 1 turning, 2 walking one cell at a time, 3 pushed or jumping via startMove;
     * tryStep only acts from 0.
     */
    public byte mode;
    /**
     * Body animation; its frame indexes the facing frame layout described by directionFrames and
     * getFrameStep.
     */
    public Animation bodySprite;
    /**
     * Spawn shell animation for kinds 0 and the isCavalry kinds; null for other kinds, which move
     * and paint check.
     */
    private Animation effectSprite;
    /**
     * Left cap of the health bar; its frame 0 means open, and startHpBar and move drive all three
     * bar pieces together.
     */
    private Animation barCapLeft;
    private Animation barMiddle;
    private Animation barCapRight;
    /**
     * Icon painted over a combatant, chosen by updateOverlay from buff, shield, slow and status.
     */
    public Ornament overlay;
    private Ornament secondaryOverlay;
    /**
     * When true at a cell boundary, move stops the unit with resetMove instead of carrying on into
     * the next cell.
     */
    private boolean moveBlocked;
    /**
     * When the unit completes a cell on this column and reservedRow, move stops it and resets both
     * to -1.
     */
    private byte reservedCol;
    private byte reservedRow;
    public byte facing;
    /**
     * Speed added to moveProgress each frame; when walking it eases toward baseSpeed by a tenth of
     * baseSpeed per frame.
     */
    private int currentSpeed;
    private int baseSpeed;
    /**
     * Distance into the current cell; 300 units make one cell and the excess carries over.
     */
    private int moveProgress;
    private byte moveDirection;
    /**
     * baseSpeed from before a push, restored by resetMove when mode 3 ends; setTerrainSpeed writes
     * here during a push.
     */
    private int savedSpeed;
    /**
     * Cells left in the current push; at 0 the push stops at the next boundary.
     */
    private byte stepsLeft;
    public boolean isJump;
    /**
     * Damage held while the unit is in mode 3; resetMove applies it through takeDamage when the
     * push ends on the host or offline.
     */
    private int pendingDelay;
    /**
     * Attacker id for pendingDelay, taken from startMove's argument.
     */
    private int pendingArg;
    private boolean useAltFrames;
    /**
     * Set to 2 by startMove with followUp 2; if that push is then blocked by a structure, move
     * passes it to setDefending as the stun time.
     */
    private byte pendingAction;
    /**
     * Height in tenths of a pixel; knockbackOffset is its tenth and lifts the sprite, and
     * isKnockedOut treats 200 or more as airborne.
     */
    public int knockback;
    public int knockbackVel;
    public int knockbackOffset;
    private boolean knockedBack;
    /**
     * Set by issueOrder and cleared when the first cell boundary is crossed afterwards.
     */
    public boolean freshMove;
    public boolean jumping;
    /**
     * Frames after a jump lands during which jumping stays true, counted down in move.
     */
    private byte jumpTimer;
    /**
     * True for a walk begun by a direct tryStep call, false for a queued one, cleared once a cell
     * is completed without stopping.
     */
    public boolean pathPending;
    /**
     * Per-frame loss of knockbackVel; 0 only before any setKnockback or after landing, in which
     * case move uses Projectile.gravity shifted left by 2 instead.
     */
    private int knockbackDecay;
    /**
     * Facing to turn to once standing; -1 means none. setDefending queues 0 so a stunned unit
     * turns to facing 0.
     */
    private byte queuedDir;
    private byte queuedEffect;
    public boolean dying;
    /**
     * Stun length given to setDefending on the host; beginDeathTimer turns it into nextDeathTick,
     * times 25 ticks.
     */
    private byte deathTimer;
    /**
     * Tick at which the stun ends while dying, then the tick after which removable becomes true.
     */
    private long nextDeathTick;
    public boolean removable;
    /**
     * Bot controller; when non-null the unit is AI-driven, and move updates it every frame the
     * unit is active on the host or offline.
     */
    public BotAi targetUnit;
    private boolean blocksMovement;
    /**
     * When true, cells claimed by other units block canMoveDir; issueOrder sets it for AI-driven
     * units placed with crusade.
     */
    public boolean hasTrap;
    /**
     * Fourteen per-ability counts, indexed by ability type; 0 refuses use and -1 means unlimited.
     * Null for kinds that are not combatants.
     */
    public int[] stats;
    /**
     * Uses made per ability type, compared with getRange; nothing in this class lowers it.
     */
    public int[] statUses;
    /**
     * Tick of the last use per ability type, for the cooldowns in useAbility.
     */
    private long[] lastUseTime;
    /**
     * Eleven upgrade levels that lengthen limits and shorten cooldowns; index 0 adds health.
     */
    public int[] statLevels;
    public int turnsTaken = 0;
    public int lastTarget = -1;
    /**
     * Five item counts used by useItem; 0 refuses and -1 is unlimited.
     */
    public int[] resourceCounts;
    /**
     * Per-item cap for setResourceCount, -1 meaning no cap; all entries are -1 here, so no item is
     * capped.
     */
    private static int[] resourceCaps = {-1,-1,-1,-1,-1,-1};
    /**
     * Remembers the side the last rolling-path turn took (1 right, -1 left, 0 none) so the next
     * random turn favours the other side.
     */
    private byte turnBias = 0;
    public boolean hasEffect;
    /**
     * While true, tryStep refuses and move stops a walk at the next boundary; it is set during
     * pushes, stuns, spawning and after death, and cleared when the unit becomes free.
     */
    public boolean canAct;
    public long nextActionTime;
    /**
     * Start of the online spawn protection for kind 0: for restInterval ticks after it, takeDamage
     * ignores hits and drawHpBar keeps the bar shown.
     */
    private long lastRestTick;
    private long restInterval = 125L;
    public boolean networked;
    public int maxHp;
    public int currentHp;
    /**
     * Allows health above maxHp to persist: a heal with damageFlag above maxHp sets it, later
     * ordinary heals then keep the current value instead of dropping to maxHp.
     */
    private boolean pushedBack;
    /**
     * Per-kind value set in issueOrder; setDefending uses its negative as the attach offset of the
     * stun effect.
     */
    private int attackDelay;
    /**
     * Sideways shake in pixels painted against the facing; move halves it each frame and drops it
     * to 0 below 2, so 9 goes 4, 2, 0.
     */
    public byte bleedLevel;
    /**
     * Health bar anchor in pixels; move eases drawX and drawY toward the unit by a third of the
     * gap per frame.
     */
    private int drawX;
    private int drawY;
    private boolean hpBarVisible;
    private boolean wasHurt;
    /**
     * Tick after which move starts closing the health bar.
     */
    private long hpBarUntil;
    /**
     * Frame each pip animates toward, or -1 when no animation is running; move steps barCurrent
     * one frame toward it every other tick.
     */
    private byte[] barTarget = {0,0,0,0,0,0};
    private byte[] barCurrent = {0,0,0,0,0,0};
    /**
     * Per-pip state: -1 absent, 0 empty, 1 half, 2 full; the first three are the normal bar and
     * indices 3 to 5 hold overheal.
     */
    private byte[] barSegments = {2,2,2,-1,-1,-1};
    /**
     * Health value to set, not an amount: takeDamage stores currentHp minus the damage, and move
     * applies it on its next call.
     */
    private int pendingDamage;
    private int pendingAttackerId;
    private int pendingAttackRow;
    private boolean damagePending;
    private boolean damageRanged;
    private boolean damageFlag;
    private boolean damageFinal;
    private Enemy dustEffect;
    private Enemy secondaryEffect;
    private Pawn auraEffect;
    /**
     * Set while the unit and the player are both active and the unit's tile passes
     * Actor.isInsideRegion; this class does not clear it.
     */
    public boolean pendingFlee = false;

    /**
     * Builds a unit of the given kind and side off the map at tile -1,-1 in state -1; issueOrder
     * must place it before it becomes active.
     */
    public Unit3(byte kind, byte side){
        super((byte)-1, (byte)-1, 0, 0);
        this.kind = kind;
        this.side = side;
        label = "";
        tooltip = "";
        // Created once from the current map size and reused by every later unit.
        if(occupancy == null){
            occupancy = new byte[Game.mapWidth][Game.mapHeight];
        }
        // Kinds 2, 3, 4 and 9 get no effectSprite, so they skip the shell animation and become
        // active directly in issueOrder.
        switch(this.kind){
        case 0:
            bodySprite = new Animation(Game.heroSprite);
            effectSprite = new Animation(Game.heroHatchSprite);
            break;
        case 1:
        case 5:
        case 6:
        case 7:
        case 8:
            bodySprite = new Animation(Game.creatureSprite);
            effectSprite = new Animation(Game.creatureHatchSprite);
            break;
        case 2:
            bodySprite = new Animation(Game.type2Sprite);
            break;
        case 3:
            bodySprite = new Animation(Game.type3Sprite);
            break;
        case 4:
            bodySprite = new Animation(Game.type4Sprite);
            break;
        case 9:
            bodySprite = new Animation(Game.type9Sprite);
            break;
        default:
            break;
        }
        // Structures stop this unit in canMoveDir.
        blocksMovement = true;
        hasTrap = false;
        state = -1;
        canAct = true;
        nextActionTime = 0;
        lastRestTick = 0;
        // Takes the lowest id from 1 to 126 not held by a unit in Game.units and registers the
        // unit at the same time. For example, with ids 1 and 3 in use the new unit gets 2.
        for(byte id = 1; id < 127; ++id){
            if(Unit3.findUnitById(id) == null){
                Game.units.addElement(this);
                unitId = id;
                break;
            }
        }
        barCapLeft = new Animation(Game.hpBarLeft);
        barMiddle = new Animation(Game.hpBarMiddle);
        barCapRight = new Animation(Game.hpBarRight);
        // Only kind 0 and the isCavalry kinds get stat, use, cooldown, level and item arrays; code
        // that indexes them needs such a unit.
        if(isCombatant()){
            stats = new int[14];
            statUses = new int[14];
            lastUseTime = new long[14];
            statLevels = new int[11];
            resourceCounts = new int[5];
        }
        // For kind 0 this reads statLevels[0], which is still 0 here, so a new hero starts at 90.
        maxHp = getBaseMaxHp();
        currentHp = maxHp;
    }

    /**
     * True for kind 0 and the isCavalry kinds, which are the kinds that own stat arrays.
     */
    private boolean isCombatant(){
        return kind == 0 || isCavalry();
    }

    /**
     * Kinds 1, 5, 6, 7 and 8 share the creature sprites, spawn pushing and death effects.
     */
    private boolean isCavalry(){
        return kind == 1 || kind == 7 || kind == 5 || kind == 6 || kind == 8;
    }

    /**
     * Copies 14 stats, 11 levels and 5 item counts into the existing arrays and recomputes maxHp
     * from the new level 0; currentHp is left as it was.
     */
    public final void setStats(int[] newStats, int[] newLevels, int[] newCounts){
        for(int i = 0; i < 14; ++i){
            stats[i] = newStats[i];
        }
        for(int i = 0; i < 11; ++i){
            statLevels[i] = newLevels[i];
        }
        for(int i = 0; i < 5; ++i){
            resourceCounts[i] = newCounts[i];
        }
        maxHp = getBaseMaxHp();
    }

    /**
     * Starts a relocation to an open valid cell: state 2 makes move close the shell and, 20 ticks
     * after orderTime, call issueOrder to reappear at the target. Invalid or closed cells are
     * ignored.
     */
    public final void beginMove(byte col, byte row){
        if(!Actor.isValidTile(col, row) || !BotAi.isOpenCell(col, row)){
            return;
        }
        state = 2;
        moveTargetCol = col;
        moveTargetRow = row;
        movePhase = 1;
        queuedDir = -1;
        facing = 0;
        frameMode = 0;
        baseSpeed = idleDelay;
        attackPhase = 0;
        attackDelay = 25;
        effectSprite.frame = 8;
        walkSwitch = true;
        orderTime = Game.tick;
    }

    /**
     * Places the unit on a tile and starts its spawn, with negative coordinates ignored. With
     * crusade set it also clears stun, buff, shield, status and slow, refills health and resets
     * the health bar, as for a fresh spawn.
     */
    public final void issueOrder(byte col, byte row, boolean crusade){
        if(col < 0 || row < 0){
            return;
        }
        state = 1;
        movePhase = 1;
        queuedDir = -1;
        moveBlocked = false;
        freshMove = true;
        if(crusade){
            // -1 cancels any stun before the unit is moved.
            setDefending((byte)-1);
            // The buff started by kind 2 in this method is not cleared here when buffTimer holds
            // -2.
            if(buffed && buffTimer != -2){
                setBuff((byte)-1, false);
            }
            if(shielded){
                setShield((byte)-1, false);
            }
            if(hasStatus){
                applyStatus(0, 0, 0, false, false, false);
            }
            if(slowed){
                setSlow((byte)-1, false);
            }
            updateOverlay((byte)0, false, true);
        }
        facing = 0;
        // setTile claims the new cell first, then resetMove ends any turn, walk or push and snaps
        // the body to its facing frame.
        setTile(col, row);
        resetMove();
        if(crusade){
            currentHp = maxHp;
            // Snaps the bar anchor to the new position so the bar does not slide over from the old
            // one.
            drawX = scaledX / 10;
            drawY = scaledY / 10;
            hpBarVisible = false;
            updateHpSegments(false);
        }
        // Kind 0 drops in from above: knockback 3200 lifts it 320 pixels, move lets it fall, and
        // the shell opens only after knockedBack clears.
        if(kind == 0){
            frameMode = 0;
            baseSpeed = idleDelay;
            attackPhase = 0;
            attackDelay = 25;
            effectSprite.frame = 0;
            knockedBack = true;
            knockback = 3200;
            knockbackOffset = 320;
            // Starts online spawn protection; takeDamage ignores hits for restInterval ticks after
            // this.
            if(!Game.isOffline()){
                lastRestTick = Game.tick;
            }
        } else if(isCavalry()){
            frameMode = 0;
            baseSpeed = idleDelay;
            attackPhase = 0;
            attackDelay = 25;
            effectSprite.frame = 0;
            // A creature landing on occupied ground pushes the units already there, only on the
            // host or offline and when Game.walkable exists.
            byte spawnCol = tileX;
            byte spawnRow = tileY;
            Unit3[] others;
            if((Game.isHost || Game.isOffline()) && Game.walkable != null && (others = Unit3.findUnitsAt(tileX, tileY, 0, null)) != null && others.length != 0){
                // One random direction 0 to 3 is shared by every displaced unit.
                byte spread = (byte)GameState.random.nextInt(4);
                for(int i = 0; i < others.length; ++i){
                    if(others[i] == this){
                        continue;
                    }
                    others[i].startMove(spawnCol, spawnRow, spread, (byte)6, true, false, true, (byte)0, unitId, (byte)3, (byte)1);
                    // A unit not in mode 3 after the first startMove could not be pushed that way,
                    // so the opposite direction is tried.
                    if(others[i].mode != 3){
                        others[i].startMove(spawnCol, spawnRow, BotAi.reverseDir(spread), (byte)6, true, false, true, (byte)0, unitId, (byte)3, (byte)1);
                    }
                    // A unit in flight gets its 30 damage deferred through pendingDelay, applied
                    // when it lands; a unit that could not be moved takes it at once.
                    if(others[i].mode == 3){
                        others[i].pendingDelay = 30;
                    } else {
                        others[i].takeDamage(30, unitId, -1, false);
                    }
                }
            }
        } else if(kind == 2){
            frameMode = 2;
            baseSpeed = rangedDelay;
            attackPhase = 0;
            attackDelay = 50;
            // Kinds 2, 3, 4 and 9 have no shell, so they become active at once with canAct false.
            state = 0;
            canAct = false;
            // -2 starts a buff whose timer is negative, so the per-frame countdown in move does
            // not end it by reaching zero.
            setBuff((byte)-2, false);
        } else if(kind == 3){
            frameMode = 2;
            baseSpeed = siegeDelay;
            attackPhase = 1;
            attackDelay = 15;
            state = 0;
            canAct = false;
        } else if(kind == 4){
            movePhase = 2;
            frameMode = 2;
            baseSpeed = 0;
            attackPhase = 0;
            attackDelay = 25;
            state = 0;
            canAct = false;
        } else if(kind == 9){
            movePhase = 0;
            frameMode = 0;
            baseSpeed = siegeDelay;
            attackPhase = 2;
            attackDelay = 15;
            state = 0;
            canAct = false;
        }
        // An AI-driven unit placed with crusade starts blocking on other units' claims and resets
        // its controller.
        if(targetUnit != null && crusade){
            hasTrap = true;
            targetUnit.initTurn();
        }
    }

    /**
     * Reads three bytes per unit (column, row, side), creates a kind 0 unit for each and places
     * it; trailing bytes beyond a multiple of three are ignored. A stored -1 position leaves the
     * unit unplaced because issueOrder returns early.
     */
    public static void loadUnits(byte[] data){
        for(int i = 0; i < data.length / 3; ++i){
            Unit3 unit = new Unit3((byte)0, data[i*3+2]);
            unit.issueOrder(data[i*3], data[i*3+1], true);
            unit.savedId = unit.unitId;
        }
    }

    /**
     * Creates count kind 0 units, chooses each side from the game setup, places each with
     * placeUnit and returns three bytes per unit in the layout loadUnits reads.
     */
    public static byte[] saveUnits(int count){
        byte[] data = new byte[count * 3];
        byte id = -1;
        for(int i = 0; i < count; ++i){
            // When GameState.isMusicAllowed is true, GameState.language selects how sides are
            // assigned: 0 alternates 0 and 1, 1 uses lobby teams for session players, 2 puts
            // session players on side 0 and others on 1. Otherwise sides count up from 0.
            if(GameState.isMusicAllowed()){
                if(GameState.language == 0){
                    id = (byte)(i % 2);
                }
                if(GameState.language == 1){
                    if(Game.session.isPlayer((byte)(i + 1))){
                        id = (i == 0 ? GameState.mapSelected : Game.session.lobby.teamOf((byte)(i + 1)));
                    } else {
                        id = (byte)(i % 2);
                    }
                }
                if(GameState.language == 2){
                    if(Game.session.isPlayer((byte)(i + 1))){
                        id = 0;
                    } else {
                        id = 1;
                    }
                }
            } else {
                // id starts at -1, so the first unit gets side 0, the next 1, and so on.
                id++;
            }
            Unit3 unit = new Unit3((byte)0, id);
            // A unit that found no spawn point is recorded as -1,-1 and stays off the map.
            byte[] position = placeUnit(unit);
            if(position != null){
                data[i*3] = position[0];
                data[i*3+1] = position[1];
            } else {
                data[i*3] = -1;
                data[i*3+1] = -1;
            }
            data[i*3+2] = unit.side;
            unit.savedId = unit.unitId;
        }
        return data;
    }

    /**
     * Picks a spawn point for the unit and places it there, returning its column and row, or null
     * if none works. Pass 0 counts matching spawners and free ones and draws a random index among
     * the free; pass 1 walks them again and places the unit on the chosen one. If every matching
     * spawner is occupied, a forced pass pushes the occupants of one away and spawns there.
     */
    public static byte[] placeUnit(Unit3 unit){
        boolean musicAllowed = GameState.isMusicAllowed();
        if(unit != null){
            int forcePass = 0;
            int chosen = 0;
            // The loop runs passes 0 and 1, and keeps running while forcePass is set.
            for(int pass = 0; pass < 2 || forcePass != 0; ++pass){
                // Forces the pass number to 3 so the pass == 3 check after the scan ends the
                // forced pass with null if no spawner could be cleared.
                if(forcePass != 0){
                    pass = 3;
                }
                int free = 0;
                int total = 0;
                for(int index = 0; index < Game.spawnPoints.size(); ++index){
                    Spawner spawner = (Spawner)Game.spawnPoints.elementAt(index);
                    // With music allowed a spawner must share the unit's side, and offline the
                    // player's own unit only takes hidden ones; otherwise any spawner whose
                    // variant is not -1 qualifies, or all of them for side -1.
                    if(musicAllowed ? spawner.variant == unit.side && (!Game.isOffline() || unit != Game.player || spawner.hidden) : spawner.variant != -1 || unit.side == -1){
                        ++total;
                        // A spawner counts as free when no unit stands on its cell; occupied ones
                        // are only used by the forced pass.
                        if(Unit3.findUnitsAt(spawner.posX, spawner.posY, 0, null) == null){
                            ++free;
                            // free counts from 1, so chosen 1 to free selects one free spawner;
                            // with chosen 0 nothing is picked.
                            if(pass == 1 && free == chosen){
                                unit.issueOrder(spawner.posX, spawner.posY, true);
                                return new byte[]{spawner.posX, spawner.posY};
                            }
                        } else if(forcePass != 0){
                            byte col = spawner.posX;
                            byte row = spawner.posY;
                            boolean displaced = false;
                            // Breaking out of this labelled block leaves displaced false and moves
                            // on to the next spawner.
                            displace:
                            if((Game.isHost || Game.isOffline()) && Game.walkable != null){
                                Unit3[] occupants;
                                if((occupants = Unit3.findUnitsAt(col, row, 0, null)) != null){
                                    byte openSides = 0;
                                    for(byte dir = 0; dir < 4; ++dir){
                                        if(BotAi.isOpenCell(BotAi.stepColumn(dir, col), BotAi.stepRow(dir, row))){
                                            ++openSides;
                                        }
                                    }
                                    // No open neighbour means nothing can be pushed out of this
                                    // spawner.
                                    if(openSides == 0){
                                        break displace;
                                    }
                                    for(byte index2 = 0; index2 < occupants.length; ++index2){
                                        // An occupant still spawning (state 1) cannot be moved, so
                                        // this spawner is given up.
                                        if(occupants[index2].state == 1){
                                            break displace;
                                        }
                                        // Chooses the pick-th open side, counting only open cells,
                                        // and pushes the occupant 5 cells that way. For example,
                                        // with sides 1 and 3 open and pick 1, the push goes toward
                                        // side 3.
                                        byte pick = (byte)GameState.random.nextInt(openSides);
                                        byte seen = 0;
                                        for(byte dir = 0; dir < 4; ++dir){
                                            if(BotAi.isOpenCell(BotAi.stepColumn(dir, col), BotAi.stepRow(dir, row))){
                                                if(seen == pick){
                                                    occupants[index2].startMove(col, row, dir, (byte)5, false, false, false, (byte)0, (byte)-1, (byte)0, (byte)0);
                                                    break;
                                                }
                                                ++seen;
                                            }
                                        }
                                    }
                                }
                                // Reached only on the host or offline with Game.walkable present
                                // and every occupant pushed.
                                displaced = true;
                            }
                            if(displaced){
                                unit.issueOrder(spawner.posX, spawner.posY, true);
                                return new byte[]{spawner.posX, spawner.posY};
                            }
                            // Delays the unit's next action by 50 ticks when this spawner could
                            // not be cleared.
                            unit.nextActionTime = Game.tick + 50L;
                        }
                    }
                }
                // After pass 0: with no free spawner but some matching, the forced pass starts;
                // otherwise a random free spawner is drawn. For example, free 3 gives chosen 1, 2
                // or 3.
                if(pass == 0){
                    if(free == 0){
                        if(total != 0){
                            pass = 3;
                            forcePass = 1;
                            chosen = 0;
                        }
                    } else {
                        chosen = 1 + GameState.random.nextInt(free);
                    }
                } else if(pass == 3){
                    return null;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Scans the whole grid and frees every cell holding this unit's id.
     */
    private void clearOccupancy(){
        if(Unit3.occupancy == null){
            return;
        }
        for(byte col = 0; col < occupancy.length; ++col){
            for(byte row = 0; row < occupancy[0].length; ++row){
                if(occupancy[col][row] == unitId){
                    occupancy[col][row] = 0;
                }
            }
        }
    }

    /**
     * Moves this unit's claim to the tile ahead in its direction of travel, so a move reserves its destination. If another
     * unit already holds that cell, it is left alone and this unit holds none.
     */
    private void updateOccupancy(){
        if(Unit3.occupancy == null){
            return;
        }
        // Tile -1,-1 is the off-map position used after death, so the unit only releases its
        // claims.
        if(tileX == -1 && tileY == -1){
            clearOccupancy();
            return;
        }
        // getDirection follows moveDirection during a push, so the claim leads the unit along its
        // travel rather than its facing.
        byte col = BotAi.stepColumn(getDirection(), tileX);
        byte row = BotAi.stepRow(getDirection(), tileY);
        clearOccupancy();
        // The unit's current cell is released by the clearOccupancy above; the cell ahead is
        // claimed only when free.
        if(Actor.isValidTile(col, row) && Unit3.occupancy[col][row] == 0){
            Unit3.occupancy[col][row] = unitId;
        }
    }

    /**
     * Turns a damage amount into a queued health value that move applies next frame, and sets
     * whether it counts as the final hit. A kind 0 unit within its online spawn protection ignores
     * the hit.
     */
    public final void takeDamage(int damage, int attackerId, int attackRow, boolean finalHit){
        if(!Game.isOffline() && kind == 0 && Game.tick - lastRestTick <= restInterval){
            return;
        }
        // Buffed or slowed units take half, rounded down: 7 becomes 3, while a damage of 1 stays
        // 1.
        if((buffed || slowed) && damage > 1){
            damage /= 2;
        }
        if(damage <= 0){
            return;
        }
        // Passes the resulting health, not the amount; for example 90 health and 25 damage queue
        // 65.
        queueDamage(currentHp - damage, attackerId, attackRow, true, false);
        // Set after queueDamage, which resets this flag.
        damageFinal = finalHit;
        if(targetUnit != null){
            targetUnit.onAlert();
        }
    }

    /**
     * Stores the health value to set and where the change came from; move applies it on its next
     * call. A later call before then replaces the stored values, so each frame applies the last
     * one.
     */
    public final void queueDamage(int damage, int attackerId, int attackRow, boolean ranged, boolean flag){
        pendingDamage = damage;
        pendingAttackerId = attackerId;
        pendingAttackRow = attackRow;
        damageRanged = ranged;
        damageFlag = flag;
        damageFinal = false;
        damagePending = true;
    }

    /**
     * Runs the death of an active unit: zero health, drop loot and report on the host, then spawn
     * effects and leave the map. move calls it with the attacker id in col, the attack row in row,
     * fromPlayer true when the last hit took at least half of maxHp, and bonusDrop carrying the
     * final-hit flag.
     */
    public final void onKilled(byte col, byte row, boolean fromPlayer, boolean bonusDrop){
        if(!isActive()){
            return;
        }
        currentHp = 0;
        pendingDamage = 0;
        damagePending = false;
        updateHpSegments(true);
        // Only the host reports the death and handles the stat drop.
        if((Game.isOffline() || Game.isHost) && Game.isHost){
            Game.session.sendDeath(unitId, scaledX / 10, scaledY / 10, col, row, fromPlayer, bonusDrop);
            // Drops loot only when a session player other than this unit made the kill and the
            // victim is not AI-driven.
            if(targetUnit == null && col != -1 && col != unitId && Game.session.isPlayer(col)){
                int[] drop = new int[2];
                int statIndex = -1;
                int statValue = -1;
                int seen = 0;
                int pick = 0;
                scan:
                for(int pass = 0; pass < 2; ++pass){
                    for(int index = 0; index < stats.length; ++index){
                        if(stats[index] <= 0 || index == 0){
                            continue;
                        }
                        ++seen;
                        if(pass == 1 && pick == seen){
                            statIndex = index;
                            statValue = stats[index];
                            break scan;
                        }
                    }
                    if(pass == 0){
                        if(seen == 0){
                            break;
                        }
                        pick = 1;
                        seen = 0;
                    }
                }
                int amount = -1;
                if(statIndex != -1 && statValue != -1){
                    // The drop is half that stat: 10 gives 5, 1 gives 0.
                    amount = statValue / 2;
                    // Caps the drop so amount * unitDelay / unitCost stays at or below about 100
                    // for that type; the cap is also limited to the stat itself.
                    if(amount * Unit2.unitDelay[statIndex] / Unit2.unitCost[statIndex] > 100){
                        amount = 100 * Unit2.unitCost[statIndex] / Unit2.unitDelay[statIndex];
                    }
                    if(amount > statValue){
                        amount = statValue;
                    }
                    // Removes the dropped amount from this unit without reporting it as spent.
                    changeStat((byte)statIndex, stats[statIndex] - amount, false);
                }
                drop[0] = statIndex;
                drop[1] = amount;
                // Spawns a type 16 pickup carrying the stat index and amount, tells the session
                // and adjusts the shared spend total by the negative amount.
                if(drop[0] != -1 && drop[1] > 0){
                    Unit pickup = new Unit((byte)16, tileX, tileY, false);
                    pickup.attackType = drop[0];
                    pickup.attackBonus = drop[1];
                    Game.session.sendPickup((byte)16, tileX, tileY);
                    GameState.spendGoldOnUnit(drop[0], -drop[1]);
                }
            }
        }
        // A dead unit cannot step and a dead player loses control and camera focus.
        canAct = true;
        if(Game.player == this){
            Game.session.resetControls();
        }
        if(Game.player == this){
            Game.setCameraTarget(null, Game.isOffline());
        }
        // state -1 makes isActive false, so a second call returns at the first check.
        bodySprite.stop();
        state = -1;
        // A corpse decal needs both flags; placing one suppresses the spirit and blood effects
        // further down.
        boolean spawnGold = bonusDrop;
        boolean spawnItem = fromPlayer;
        int effectSpawned = 0;
        int showPickup = 1;
        // Hero death: effect, flying pieces unless fullscreen, then either a corpse decal or a
        // debris piece.
        if(kind == 0){
            new Enemy(Game.heroDeathEffect, scaledX / 10, scaledY / 10, (byte)2, false, 2);
            if(!GameState.fullscreen){
                int useBlood = 0;
                // When blood gibs exist during a running game, each piece picks blood or hero gibs
                // with even odds.
                if(GameState.running && Game.bloodGibs != null){
                    useBlood = (GameState.random.nextInt() % 2 == 0 ? 1 : 0);
                }
                Projectile gib;
                if(useBlood != 0){
                    gib = new Projectile(Game.bloodGibs, (byte)(2 + GameState.random.nextInt(3)), (byte)-1, (byte)-1, scaledX / 10 - 8, scaledY / 10 + 4, 500, (byte)50, (byte)15, true, true);
                } else {
                    gib = new Projectile(Game.heroGibs, (byte)(2 + GameState.random.nextInt(3)), (byte)-1, (byte)-1, scaledX / 10 - 8, scaledY / 10 + 4, 500, (byte)50, (byte)15, true, true);
                }
                gib.cooldown = GameState.scrollX;
                gib.launch(-50, 0, 0);
                Game.session.addParticle(gib, true);
                if(GameState.running && Game.bloodGibs != null){
                    useBlood = (GameState.random.nextInt() % 2 == 0 ? 1 : 0);
                }
                if(useBlood != 0){
                    new Projectile(Game.bloodGibs, (byte)(2 + GameState.random.nextInt(3)), (byte)-1, (byte)-1, scaledX / 10 - 8, scaledY / 10 + 4, 500, (byte)50, (byte)15, true, true);
                } else {
                    new Projectile(Game.heroGibs, (byte)(2 + GameState.random.nextInt(3)), (byte)-1, (byte)-1, scaledX / 10 - 8, scaledY / 10 + 4, 500, (byte)50, (byte)15, true, true);
                }
                Projectile gib2 = new Projectile(Game.heroGibs, (byte)(2 + GameState.random.nextInt(3)), (byte)-1, (byte)-1, scaledX / 10 + 7, scaledY / 10 + 4, 500, (byte)50, (byte)15, true, true);
                gib2.cooldown = GameState.scrollX;
                gib2.launch(50, 0, 0);
                Game.session.addParticle(gib2, true);
            }
            int cx = scaledX / 10;
            int cy = scaledY / 10;
            // A corpse decal is not placed where its box would overlap an existing decal. For
            // example, a decal at x 100 of width 20 overlaps a corpse at cx 110.
            if(bonusDrop && fromPlayer && Game.corpseDecal != null && Game.decals != null){
                for(int index = 0; index < Game.decals.size(); ++index){
                    MapEntity decal = (MapEntity)Game.decals.elementAt(index);
                    if(!(decal.x >= Game.corpseDecal.frameWidth + cx || decal.width + decal.x <= cx || Game.corpseDecal.frameHeight + cy <= decal.y || cy >= decal.height + decal.y)){
                        spawnGold = false;
                        break;
                    }
                }
            }
            // The corpse decal replaces the debris piece and hides the spirit and blood splash
            // below.
            if(spawnGold && spawnItem && Game.corpseDecal != null){
                new MapEntity(Game.corpseDecal, (byte)0, cx, cy, GameState.zoom);
                showPickup = 0;
            } else if(Game.heroDebris != null){
                Projectile debris = new Projectile(Game.heroDebris, (byte)GameState.random.nextInt(Game.heroDebris.frameCount), (byte)-1, (byte)-1, cx, cy, 1000, (byte)50, (byte)15, true, true);
                debris.cooldown = GameState.zoom;
                Game.session.addParticle(debris, true);
            }
            effectSpawned = 1;
        }
        // Creature death: effect, two gibs launched left and right, and debris when those sprites
        // exist.
        if(isCavalry()){
            new Enemy(Game.creatureDeathEffect, scaledX / 10, scaledY / 10, (byte)2, false, 2);
            if(Game.creatureGibs != null){
                Projectile gib = new Projectile(Game.creatureGibs, (byte)GameState.random.nextInt(Game.creatureGibs.frameCount), (byte)-1, (byte)-1, scaledX / 10 - 8, scaledY / 10 + 4, 500, (byte)50, (byte)15, true, true);
                gib.cooldown = GameState.scrollX;
                gib.launch(-50, 0, 0);
                Game.session.addParticle(gib, true);
                gib = new Projectile(Game.creatureGibs, (byte)GameState.random.nextInt(Game.creatureGibs.frameCount), (byte)-1, (byte)-1, scaledX / 10 + 7, scaledY / 10 + 4, 500, (byte)50, (byte)15, true, true);
                gib.cooldown = GameState.scrollX;
                gib.launch(50, 0, 0);
                Game.session.addParticle(gib, true);
            }
            if(Game.creatureDebris != null){
                Projectile debris = new Projectile(Game.creatureDebris, (byte)GameState.random.nextInt(Game.creatureDebris.frameCount), (byte)-1, (byte)-1, scaledX / 10, scaledY / 10, 1000, (byte)50, (byte)15, true, true);
                debris.cooldown = GameState.zoom;
                Game.session.addParticle(debris, true);
            }
        }
        // Kind 3 leaves one bouncing piece launched at a random angle and, when the game is not
        // running, a splat decal.
        if(kind == 3){
            Projectile piece = new Projectile(Game.type3Gibs, (byte)GameState.random.nextInt(Game.type3Gibs.frameCount), (byte)-1, (byte)-1, scaledX / 10, scaledY / 10, 5000, (byte)60, (byte)20, true, true);
            piece.bounceOnLand = true;
            piece.dampedInAir = true;
            piece.tickInterval = 2;
            piece.iconKind = Projectile.kindBoost;
            piece.cooldown = GameState.scrollX;
            piece.setAltitude(20);
            piece.launch((GameState.random.nextInt(5) - GameState.random.nextInt(5)) * 50, (GameState.random.nextInt(5) - GameState.random.nextInt(5)) * 50, (4 + GameState.random.nextInt(3)) * 20);
            Game.session.addParticle(piece, true);
            if(!GameState.running && Game.type3Splat != null){
                new MapEntity(new Animation(Game.type3Splat), scaledX / 10, scaledY / 10 + 10, GameState.scrollY, false).tile.playFrames(new byte[]{0,0,1,2,3,4,5}, false, false, (byte)1);
            }
            effectSpawned = 1;
        }
        // Kind 4 bursts: explosion, smoke, crater, up to six wreck pieces placed around it and a
        // fire.
        if(kind == 4){
            if(Game.explosionEffect != null){
                new Enemy(Game.explosionEffect, scaledX / 10, scaledY / 10, (byte)2, false, 1);
            }
            if(Game.smokeEffect != null){
                new Enemy(Game.smokeEffect, scaledX / 10, scaledY / 10 - 10, (byte)2, false, 2);
            }
            if(Game.craterSprite != null){
                new MapEntity(Game.craterSprite, (byte)GameState.random.nextInt(Game.craterSprite.frameCount), scaledX / 10, scaledY / 10, GameState.scrollY);
            }
            Sprite wreck = Game.wreckGibs;
            if(wreck != null){
                // The loop stops early when fullscreen is on and isInRegion is false.
                for(int index = 0; index <= 5 && (!GameState.fullscreen || isInRegion()); ++index){
                    byte frame = (byte)GameState.random.nextInt(wreck.frameCount);
                    // Each piece gets an angle of index times 72 for Math.cos and Math.sin, at a
                    // random distance of 5 to 34 pixels.
                    double angle = 0.017444444444444446 * (index * 72);
                    // Reseeds the shared GameState.random from the angle, index and current time,
                    // which affects every later draw from it.
                    GameState.random.setSeed((long)angle + index + System.currentTimeMillis());
                    int px = scaledX / 10 + (int)(Math.cos(angle) * (5 + GameState.random.nextInt(30)));
                    int py = scaledY / 10 + (int)(Math.sin(angle) * (5 + GameState.random.nextInt(30)));
                    Projectile piece = new Projectile(wreck, frame, (byte)-1, (byte)-1, px, py, 500, (byte)15, (byte)70, true, true);
                    piece.cooldown = GameState.random.nextInt(GameState.scrollX);
                    piece.dampedInAir = true;
                    piece.iconKind = Projectile.kindShield;
                    piece.launch((GameState.random.nextInt(10) - GameState.random.nextInt(10)) * 10, (GameState.random.nextInt(10) - GameState.random.nextInt(10)) * 10, GameState.random.nextInt(10) * 10);
                    // Only every third piece (index 0 and 3) is added to the session with true.
                    Game.session.addParticle(piece, (index % 3 == 0));
                }
            }
            if(Game.fireSprite != null){
                new Pawn(null, scaledX / 10, scaledY / 10 - 10, 0, 0, 10, 50, new Shot((byte)0, Game.fireSprite, 5, 0, 0, 4, 0));
            }
        }
        if(kind == 9 && Game.type9DeathEffect != null){
            new Enemy(Game.type9DeathEffect, scaledX / 10, scaledY / 10, (byte)2, false, 2);
        }
        // Units that spawned a death effect also throw two pieces of heroGibs frames 0 and 1 in
        // opposite directions, unless fullscreen.
        if(!GameState.fullscreen){
            if(effectSpawned != 0){
                int spreadY = -1 + GameState.random.nextInt(3);
                int height = 2 + GameState.random.nextInt(5);
                Projectile piece = new Projectile(Game.heroGibs, (byte)0, (byte)-1, (byte)-1, scaledX / 10 - 4, scaledY / 10 + 10, 150, (byte)50, (byte)70, true, true);
                piece.castsShadow = false;
                piece.bounceOnLand = true;
                piece.iconKind = Projectile.kindShield;
                piece.cooldown = GameState.scrollX;
                piece.tickInterval = 2;
                piece.setAltitude(20);
                piece.launch(-100, spreadY * 10 * 10, height * 10 * 10);
                Game.session.addParticle(piece, true);
                int spreadY2 = -1 + GameState.random.nextInt(3);
                int height2;
                // Redraws until the second height differs from the first, so the two pieces rise
                // differently.
                while((height2 = 2 + GameState.random.nextInt(5)) == height){
                }
                piece = new Projectile(Game.heroGibs, (byte)1, (byte)-1, (byte)-1, scaledX / 10 + 3, scaledY / 10 + 10, 150, (byte)50, (byte)30, true, true);
                piece.castsShadow = false;
                piece.bounceOnLand = true;
                piece.iconKind = Projectile.kindShield;
                piece.cooldown = GameState.scrollX;
                piece.tickInterval = 2;
                piece.setAltitude(20);
                piece.launch(100, spreadY2 * 10 * 10, height2 * 10 * 10);
                Game.session.addParticle(piece, false);
            }
            // Mobile units without a corpse decal get a spirit effect (only with fromPlayer) and a
            // blood splash while the game runs.
            if(GameState.running && isMobile() && showPickup != 0){
                if(Game.spiritEffect != null && spawnItem){
                    new Enemy(Game.spiritEffect, scaledX / 10, scaledY / 10 - Game.spiritEffect.frameHeight / 2, (byte)12, true, 2).sprite.playFrames(new byte[]{0,1,2,3,4,5,6,4,5,6,4,5,6,4,5,6,4,5,6,4,5,6,4,5,6,7,8,9}, false, false, (byte)2);
                }
                if(Game.bloodSplash != null){
                    new MapEntity(new Animation(Game.bloodSplash), scaledX / 10, scaledY / 10, GameState.scrollY, true).tile.playFrames(new byte[]{0,0,1,2,3,4,5}, false, false, (byte)2);
                }
            }
        }
        // Leaves the map at -1,-1 and frees any occupancy claim.
        resetPosition();
        nextActionTime = Game.tick;
        if(Actor.isInsideRegion(tileX, tileY) && isMobile()){
            if(GameState.random.nextInt(2) == 0){
                GameState.soundManager.playSound(GameState.death1SoundId, 0);
            } else {
                GameState.soundManager.playSound(GameState.death2SoundId, 0);
            }
        }
        // Offline networked deaths count into moveCount and mark the unit updated; other deaths
        // add to turnCount.
        if(Game.isOffline() && networked){
            if(side != 0 && kind != 2){
                ++moveCount;
            }
            updated = true;
            return;
        }
        ++turnCount;
    }

    /**
     * Every kind except 4 counts as mobile for sounds and blood.
     */
    private boolean isMobile(){
        return kind != 4;
    }

    /**
     * Moves the unit off the map and frees its occupancy cells.
     */
    public final void resetPosition(){
        setTile((byte)-1, (byte)-1);
        clearOccupancy();
    }

    /**
     * Shows the health bar until duration ticks from now, opens the three bar pieces and animates
     * full pips from frame 7 to 0 and half pips from 15 to 8.
     */
    private void startHpBar(int duration){
        hpBarUntil = Game.tick + duration;
        hpBarVisible = true;
        barCapLeft.moveTo((byte)0, (byte)1);
        barMiddle.moveTo((byte)0, (byte)1);
        barCapRight.moveTo((byte)0, (byte)1);
        for(byte index = 0; index < barTarget.length; ++index){
            // Pips that are empty or absent keep their frames.
            if(barSegments[index] == 2){
                barCurrent[index] = 7;
                barTarget[index] = 0;
            } else if(barSegments[index] == 1){
                barCurrent[index] = 15;
                barTarget[index] = 8;
            }
        }
    }

    /**
     * Rebuilds barSegments from currentHp, each pip being two halves of maxHp / 6. For maxHp 90
     * and 50 health the result is full, half, empty, giving 3 halves (45). With animate, pips that
     * changed also start their frame animations.
     */
    private void updateHpSegments(boolean animate){
        int overheal = 0;
        if(currentHp > maxHp){
            overheal = 1;
        }
        int hp = currentHp;
        int halfSegments = 6;
        // Integer division: maxHp 90 gives 15 per half pip, so the three normal pips cover 90.
        int segmentHp = maxHp / 6;
        // Overheal adds halves rounded up to an even count; 120 health with maxHp 90 needs 8
        // halves, so four pips.
        if(overheal != 0){
            halfSegments = hp / segmentHp;
            if(hp % segmentHp != 0){
                ++halfSegments;
            }
            if(halfSegments % 2 != 0){
                ++halfSegments;
            }
        }
        byte[] previous = null;
        if(animate){
            previous = new byte[barSegments.length];
        }
        for(int index = 0; index < barSegments.length; ++index){
            if(animate){
                previous[index] = barSegments[index];
            }
            // Pips within the count start empty and the rest are marked absent.
            if(index < halfSegments / 2){
                barSegments[index] = 0;
            } else {
                barSegments[index] = -1;
            }
        }
        // Fills halves from the left while at least one half remains. Below or at one half,
        // including 0 health, the first pip shows half.
        if(hp > segmentHp){
            int index = 0;
            do {
                if(hp < segmentHp || hp == 0){
                    break;
                }
                hp -= segmentHp;
                if(barSegments[index] == 0){
                    barSegments[index] = 1;
                } else if(barSegments[index] == 1){
                    barSegments[index] = 2;
                    ++index;
                }
            } while(index < barSegments.length);
        } else {
            barSegments[0] = 1;
        }
        // Compares old and new states per pip; delta is old minus new, so positive means loss.
        if(animate && previous != null){
            for(int index = 0; index < previous.length; ++index){
                byte delta = (byte)(previous[index] - barSegments[index]);
                // A pip appearing from absent counts one less toward gain, and one disappearing
                // counts one less toward loss, so absent is treated like empty.
                if(previous[index] == -1 && previous[index] != barSegments[index]){
                    if(delta == -2){
                        delta = -1;
                    }
                    if(delta == -3){
                        delta = -2;
                    }
                }
                if(barSegments[index] == -1 && previous[index] != barSegments[index]){
                    if(delta == 2){
                        delta = 1;
                    }
                    if(delta == 3){
                        delta = 2;
                    }
                }
                // Lost a whole pip: a dim falling pip is spawned and the slot stops animating.
                if(delta == 2){
                    addHpSegment(index, false);
                    barCurrent[index] = -1;
                    barTarget[index] = -1;
                }
                // Lost half: a bright falling pip is spawned; a now-empty pip stops drawing, a
                // now-half pip holds frame 8.
                if(delta == 1){
                    addHpSegment(index, true);
                    if(barSegments[index] == 0){
                        barCurrent[index] = -1;
                    } else {
                        barCurrent[index] = 8;
                    }
                    barTarget[index] = -1;
                }
                // Gained half: ending full counts as a full gain, otherwise the half animates from
                // 15 to 8.
                if(delta == -1){
                    if(barSegments[index] == 2){
                        delta = -2;
                    } else {
                        barCurrent[index] = 15;
                        barTarget[index] = 8;
                    }
                }
                if(delta == -2){
                    barCurrent[index] = 7;
                    barTarget[index] = 0;
                }
                // Overheal pips that stopped drawing are removed from the bar.
                if(index >= 3 && barCurrent[index] == -1){
                    barSegments[index] = -1;
                }
            }
        }
    }

    /**
     * Spawns a falling pip effect at the pip's place above the bar. With 3 pips shown, index 0
     * lands 7 pixels left of drawX and index 2 7 pixels right.
     */
    private void addHpSegment(int index, boolean bright){
        byte count = 0;
        for(int i = 0; i < barSegments.length && barSegments[i] != -1; ++i){
            ++count;
        }
        int x = drawX + (index - count / 2) * 7;
        Enemy pip = new Enemy(index >= 3 ? Game.bonusHpPipEffect : Game.hpPipEffect, x, drawY, (byte)0, true, 1);
        if(bright){
            pip.sprite.frame = 8;
        }
    }

    /**
     * Whether the unit may enter the cell one step from col,row in dir; any other dir, such as -1,
     * tests col,row itself. Kind 4 never moves, and the outermost ring of the map is never
     * enterable.
     */
    public final boolean canMoveDir(byte col, byte row, byte dir){
        if(kind == 4){
            return false;
        }
        // Direction 0 adds a row, 1 removes a column, 2 removes a row, 3 adds a column, matching
        // the velocities set in move.
        switch(dir){
        case 0:
            row++;
            break;
        case 1:
            col--;
            break;
        case 2:
            row--;
            break;
        case 3:
            col++;
            break;
        default:
            break;
        }
        // Interior cells only; structures block when blocksMovement is set.
        if(col > 0 && row > 0 && col < Game.mapWidth - 1 && row < Game.mapHeight - 1){
            if(blocksMovement && Game.tiles != null && Game.tiles[col][row].structure != null){
                return false;
            }
            // Units with hasTrap are stopped by other units' claims, except kind 9, which may pass
            // when its controller allows the occupant.
            if(hasTrap && occupancy != null && occupancy[col][row] != 0 && occupancy[col][row] != unitId){
                if(kind != 9){
                    return false;
                }
                Unit3 other;
                if(targetUnit != null && (other = findUnitById(occupancy[col][row])) != null && !targetUnit.canPassThrough(other)){
                    return false;
                }
            }
            Unit3 other;
            // A cell claimed by a kind 4 unit blocks every unit.
            if(occupancy != null && occupancy[col][row] != 0 && occupancy[col][row] != unitId && (other = findUnitById(occupancy[col][row])) != null && other.kind == 4){
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Starts a turn or a one-cell walk from standing. An unqueued call that needs to turn only
     * turns (mode 1); a queued call turns and walks at once, starting at full speed instead of
     * zero. Returns true when a turn or walk began, and false when refused or when the player
     * stepped into a tile that triggerTile handled.
     */
    public final boolean tryStep(byte dir, boolean queued){
        if(canAct){
            return false;
        }
        if(dir < 0 || dir > 3){
            return false;
        }
        if(mode != 0){
            return false;
        }
        boolean turned = false;
        // A queued step starts at full speed; a direct step accelerates from 0 in move.
        if(queued){
            currentSpeed = baseSpeed;
        } else {
            currentSpeed = 0;
        }
        // facing changes immediately while the turn animation plays.
        if(dir != facing){
            startTurn(dir);
            facing = dir;
            if(!queued){
                mode = 1;
                return true;
            }
            turned = true;
        }
        // Blocked after turning returns true so the caller sees the turn happened.
        if(!canMoveDir(tileX, tileY, facing)){
            return turned;
        }
        targetCol = tileX + GameState.dxTable[dir];
        targetRow = tileY + GameState.dyTable[dir];
        // A direct step clears a pending stop; a queued one keeps it.
        if(!queued){
            moveBlocked = false;
        }
        mode = 2;
        if(!queued){
            pathPending = true;
        } else {
            pathPending = false;
        }
        // Claims the cell ahead in the shared grid so other units treat it as taken during the
        // walk.
        updateOccupancy();
        // For the player, a tile ahead marked 1 in Unit.map with a Unit on it is triggered
        // immediately; if that is handled, false is returned although mode is already 2.
        if(Game.player == this && Unit.map != null){
            byte col = BotAi.stepColumn(facing, tileX);
            byte row = BotAi.stepRow(facing, tileY);
            if(Actor.isValidTile(col, row) && Unit.map[col][row] == 1 && Unit.findAt(col, row) != null && triggerTile(false, col, row, false, true)){
                return false;
            }
        }
        return true;
    }

    /**
     * Plays the body animation from its current frame toward the new facing, the shorter way
     * round. Kind 9 switches facing without animating.
     */
    private void startTurn(byte newDir){
        if(facing == newDir || kind == 9){
            return;
        }
        byte span = (byte)(4 * stepSize);
        // reverse is true when the new facing index is lower. For example, turning from 2 to 0
        // goes back 6 frames.
        boolean reverse = (Math.abs(newDir - facing) / (newDir - facing) == -1);
        byte turnAmount = (byte)(Math.abs(newDir - facing) * stepSize);
        // A three-quarter turn becomes one quarter in the opposite direction: from 0 to 3 goes
        // back 3 frames instead of forward 9.
        if(turnAmount == stepSize * 3){
            turnAmount = (byte)stepSize;
            reverse = !reverse;
        }
        bodySprite.play(null, bodySprite.frame, (byte)0, (byte)(span - 1), turnAmount, false, reverse, movePhase);
    }

    /**
     * Takes effect at the next cell boundary in move, not at once.
     */
    public final void stopMoving(){
        moveBlocked = true;
    }

    /**
     * Ends any turn, walk or push, puts the unit on its current cell and shows its standing frame
     * for the facing.
     */
    public final void resetMove(){
        moveProgress = 0;
        // Re-registers occupancy on the current cell, releasing the cell ahead claimed during a
        // walk.
        setTile(tileX, tileY);
        // Ending a push restores the speed from before it, frees the unit unless it is dying and,
        // on the host or offline, applies any damage held while airborne.
        if(mode == 3){
            baseSpeed = savedSpeed;
            if(!dying){
                canAct = false;
            }
            if(Game.isHost || Game.isOffline()){
                hasEffect = false;
                if(pendingDelay != 0){
                    takeDamage(pendingDelay, pendingArg, -1, false);
                    pendingDelay = 0;
                }
            }
        }
        velocityY = 0;
        velocityX = 0;
        currentSpeed = 0;
        mode = 0;
        bodySprite.stop();
        // Same standing frames as directionFrames.
        switch(facing){
        case 0:
            bodySprite.frame = 0;
            break;
        case 1:
            bodySprite.frame = 3;
            break;
        case 2:
            bodySprite.frame = 6;
            break;
        case 3:
            bodySprite.frame = 9;
            break;
        default:
            break;
        }
        moveBlocked = false;
    }

    /**
     * Records the tile, moves this unit's claim to it if the cell is free, and updates Actor. If
     * another unit holds the cell, this unit holds none.
     */
    public final void setTile(byte col, byte row){
        targetCol = col;
        targetRow = row;
        if(occupancy != null){
            clearOccupancy();
            // First come keeps the cell, so two units on one tile leave the claim with the earlier
            // one.
            if(Actor.isValidTile(col, row) && occupancy[col][row] == 0){
                occupancy[col][row] = unitId;
            }
        }
        super.setTile(col, row);
    }

    /**
     * Only updates the body frame when animate is true and the unit is active.
     */
    public final void setFacing(byte dir, boolean animate){
        facing = dir;
        if(animate && isActive() && bodySprite != null){
            bodySprite.frame = directionFrames[dir];
        }
    }

    /**
     * During a push the travel direction can differ from facing.
     */
    public final byte getDirection(){
        if(mode == 3){
            return moveDirection;
        }
        return facing;
    }

    /**
     * Maps a body frame back to a facing: frames 0 to 11 in threes, then 12 to 31 in fives
     * following the frame tables for attackPhase 0. Frame 19 gives 1; frames from 32 up give 0.
     */
    public final byte getFrameStep(){
        if(bodySprite.frame < 3){
            return 0;
        }
        if(bodySprite.frame < 6){
            return 1;
        }
        if(bodySprite.frame < 9){
            return 2;
        }
        if(bodySprite.frame < 12){
            return 3;
        }
        if(bodySprite.frame < 17){
            return 0;
        }
        if(bodySprite.frame < 22){
            return 1;
        }
        if(bodySprite.frame < 27){
            return 2;
        }
        if(bodySprite.frame < 32){
            return 3;
        }
        return 0;
    }

    /**
     * Nearest active unit that is not airborne, by Actor.distance from x,y in pixels; null when
     * none is closer than maxDist.
     */
    public static Unit3 findNearestUnit(int x, int y, int maxDist){
        Unit3 best = null;
        if(Game.units == null){
            return best;
        }
        if(Game.units.size() == 0){
            return best;
        }
        // -1 means no limit; otherwise only units strictly closer than maxDist count.
        int bestDist = (maxDist == -1 ? 999999999 : maxDist);
        for(int index = 0; index < Game.units.size(); ++index){
            Unit3 unit = (Unit3)Game.units.elementAt(index);
            if(unit == null || !unit.isActive() || unit.isKnockedOut()){
                continue;
            }
            int dist = Actor.distance(x, y, unit.scaledX / 10, unit.scaledY / 10);
            // Strict comparison keeps the earlier unit on ties.
            if(dist < bestDist){
                best = unit;
                bestDist = dist;
            }
        }
        return best;
    }

    /**
     * First unit in Game.units with the id, or null.
     */
    public static Unit3 findUnitById(byte id){
        if(Game.units == null){
            return null;
        }
        for(int i = 0; i < Game.units.size(); ++i){
            Unit3 unit = (Unit3)Game.units.elementAt(i);
            if(unit.unitId == id){
                return unit;
            }
        }
        return null;
    }

    /**
     * Units standing on col,row, or null when none pass the filter; a non-null result has at least
     * one entry. Filter 0 takes all, 1 only active units, 2 active units on the ground that differ
     * in side from exclude, 3 also drops shielded ones.
     */
    public static Unit3[] findUnitsAt(byte col, byte row, int filter, Unit3 exclude){
        if(Game.units == null){
            return null;
        }
        Unit3[] result = null;
        // Pass 0 counts matches and sizes the array, pass 1 fills it with the same test.
        for(byte pass = 0; pass < 2; ++pass){
            byte count = 0;
            for(byte index = 0; index < Game.units.size(); ++index){
                Unit3 unit = (Unit3)Game.units.elementAt(index);
                if(unit == null || unit.tileX != col || unit.tileY != row){
                    continue;
                }
                switch(filter){
                case 1:
                    if(!unit.isActive()){
                        continue;
                    }
                    break;
                case 2:
                case 3:
                    // Filter 2 and 3 keep every active grounded unit when exclude is null or the
                    // unit itself, and all sides when GameState.soundEnabled is set online.
                    if(unit.isActive() && !unit.isKnockedOut() && (exclude == null || exclude == unit || GameState.soundEnabled && !Game.isOffline() || unit.side != exclude.side && (!unit.shielded || filter != 3))){
                        break;
                    }
                    continue;
                default:
                    break;
                }
                if(pass == 1){
                    result[count] = unit;
                }
                ++count;
            }
            // No matches returns null instead of an empty array.
            if(pass == 0){
                if(count == 0){
                    return null;
                }
                result = new Unit3[count];
            }
        }
        return result;
    }

    /**
     * Pushes or launches the unit from col,row in dir for up to steps cells and enters mode 3. The
     * host or offline checks the path first, then reports the move; clients trust it. notify picks
     * a sound and followUp 1 or 2 sets sparks or a stun on impact.
     */
    public final void startMove(byte col, byte row, byte dir, byte steps, boolean jump, boolean fastStart, boolean altFrames, byte speedBonus, byte argument, byte notify, byte followUp){
        if(steps <= 0){
            return;
        }
        // Clients skip the checks because the host already chose a valid move.
        if(Game.isHost || Game.isOffline()){
            if(jump){
                // A jump shortens until the landing cell is open or holds a category 6 item; for
                // example 6 steps with the 6-cell landing blocked try 5, then 4. If none works,
                // steps reaches 0 and the move is dropped below.
                for(; steps > 0; --steps){
                    boolean pad = false;
                    byte[] landing;
                    if((landing = Game.landingTile(col, row, dir, steps)) == null){
                        return;
                    }
                    ItemType item;
                    if((item = ItemType.find(landing[0], landing[1])) != null && item.category == 6){
                        pad = true;
                    }
                    if(pad || canMoveDir(landing[0], landing[1], (byte)-1)){
                        break;
                    }
                }
            } else if(!canMoveDir(tileX, tileY, dir)){
                return;
            }
        }
        if(steps <= 0){
            return;
        }
        // Ends any previous move first; a previous push still delivers its held damage there.
        resetMove();
        knockback = 0;
        knockbackVel = 0;
        knockbackOffset = 0;
        // The push starts from col,row, which setTile also claims.
        setTile(col, row);
        // resetMove restores this speed when the push ends.
        savedSpeed = baseSpeed;
        moveDirection = dir;
        // Kind 9 does not use the alternative tumbling frames.
        useAltFrames = kind == 9 ? false : altFrames;
        baseSpeed = moveDelay;
        if(jump){
            // Short jumps fly slower: baseSpeed is 5 per cell plus 5 (9 with fastStart), so a
            // 6-cell jump moves 35 per frame, about 9 frames per cell. Jumps of 17 or more keep
            // 80.
            if(steps < 17){
                int factor = 5;
                if(fastStart){
                    factor = 9;
                }
                baseSpeed = factor * (steps + 1);
            }
        } else {
            // Slides start at 80 plus 10 per speedBonus.
            baseSpeed += speedBonus * 10;
        }
        if(jump){
            setFacing(dir, false);
        }
        isJump = jump;
        stepsLeft = steps;
        pendingArg = argument;
        knockback = 0;
        // Matches the arc to the flight time: 6 cells at 35 gives 51 frames, so velocity 76 with
        // decay 3 rises about 25 frames and lands about 51 frames later.
        if(jump){
            int airTime;
            if((airTime = steps * 10 * 30 / baseSpeed) <= 0){
                airTime = 1;
            }
            setKnockback(airTime * 3 / 2, 3);
        }
        mode = 3;
        // On a client the player is held while pushed and a pad on the origin tile plays its
        // animation.
        if(!Game.isHost && !Game.isOffline()){
            if(Game.player == this){
                canAct = true;
            }
            Unit landed;
            if((landed = Unit.findAt(col, row)) != null && landed.type == 1){
                landed.sprite3.playRange(false, false, (byte)2);
            }
        } else {
            // On the host or offline, units with no controller that are not the player get
            // hasEffect; the player and AI units get canAct.
            if(targetUnit == null && Game.player != this){
                hasEffect = true;
            } else {
                canAct = true;
            }
            if(Game.isHost){
                Game.session.sendMove(unitId, col, row, dir, steps, jump, fastStart, altFrames, speedBonus, argument, notify, followUp);
            }
        }
        // Plays the sound only when Actor.isInsideRegion accepts the unit's tile.
        if(Actor.isInsideRegion(tileX, tileY)){
            if(notify == 1){
                GameState.soundManager.playSound(GameState.jumpSoundId, 0);
            } else if(notify == 2){
                GameState.soundManager.playSound(GameState.boinkSoundId, 0);
            } else if(notify == 2){
                GameState.soundManager.playSound(GameState.boinkSoundId, 0);
            }
        }
        // followUp 1 shows sparks during the flight; 2 arms a stun if a structure stops the push.
        if(followUp == 1){
            hurtFlash = true;
            return;
        }
        if(followUp == 2){
            pendingAction = 2;
        }
    }

    /**
     * state -1: before placement or after death.
     */
    public final boolean isIdle(){
        return state == -1;
    }

    /**
     * state 0: on the map and playing.
     */
    public final boolean isActive(){
        return state == 0;
    }

    // Returns whether something usable stands on the tile ahead.
    public final boolean isBlockedAhead(){
        // Also sets GameCanvas.altMode when the target is a ready chest, and clears it otherwise.
        GameCanvas.altMode = false;
        byte col = BotAi.stepColumn(facing, tileX);
        byte row = BotAi.stepRow(facing, tileY);
        if(!Actor.isValidTile(col, row)){
            return false;
        }
        boolean blocked = false;
        if(Game.tiles == null){
            return false;
        }
        if(Game.tiles[col][row].structure != null){
            // A well counts while its ready flag is set.
            if(Game.tiles[col][row].structure.isWell){
                blocked = Game.tiles[col][row].structure.ready;
            }
            // A chest covers two columns, so one anchored at the column to the left also counts.
            if(Actor.isValidTile((byte)(col - 1), row) && Game.tiles[col - 1][row].structure != null && Game.tiles[col - 1][row].structure.isChest){
                blocked = Game.tiles[col - 1][row].structure.ready;
                GameCanvas.altMode = true;
            } else if(Game.tiles[col][row].structure.isChest){
                blocked = Game.tiles[col][row].structure.ready;
                GameCanvas.altMode = true;
            } else {
                GameCanvas.altMode = false;
            }
        }
        // Tents are anchored one row up and one or two columns left, so both anchors are checked.
        if(!blocked && Actor.isValidTile((byte)(col - 1), (byte)(row - 1)) && Actor.isValidTile((byte)(col - 2), (byte)(row - 1))){
            if(Game.tiles[col - 1][row - 1].structure != null && Game.tiles[col - 1][row - 1].structure.isTent){
                blocked = Game.tiles[col - 1][row - 1].structure.ready;
            } else if(Game.tiles[col - 2][row - 1].structure != null && Game.tiles[col - 2][row - 1].structure.isTent){
                blocked = Game.tiles[col - 2][row - 1].structure.ready;
            }
        }
        // Any pickup on the cell counts, as does an item of type 11.
        if(!blocked && Unit.findAt(col, row) != null){
            blocked = true;
        }
        Unit2[] units;
        // Only Unit2 type 11 counts among items.
        if(!blocked && (units = Unit2.findAt(col, row)) != null){
            for(int i = 0; i < units.length; ++i){
                if(units[i].type == 11){
                    return true;
                }
            }
            return blocked;
        }
        return blocked;
    }

    // Interacts with whatever is on the given tile; returns whether anything reacted.
    public final boolean triggerTile(boolean apply, byte col, byte row, boolean trapsOnly, boolean unitsOnly){
        // With no apply and -1,-1 the tile ahead of the facing is used.
        if(!apply && col == -1 && row == -1){
            col = BotAi.stepColumn(facing, tileX);
            row = BotAi.stepRow(facing, tileY);
        }
        if(!Actor.isValidTile(col, row)){
            return false;
        }
        int authoritative = 0;
        // The host or offline always applies, and fires every enabled step trigger covering the
        // tile that accepts this unit.
        if(Game.isHost || Game.isOffline()){
            authoritative = 1;
            apply = true;
            if(Game.triggers != null){
                for(int index = 0; index < Game.triggers.size(); ++index){
                    Trigger trigger;
                    if((trigger = (Trigger)Game.triggers.elementAt(index)) != null && !trigger.disabled && trigger.onStep && trigger.covers(col, row) && trigger.accepts(this)){
                        trigger.fire(this);
                    }
                }
            }
        }
        boolean handled = false;
        // trapsOnly fires every trap on the tile, marked in Unit2.trapMap, with this unit as
        // owner; the host first moves the unit onto the tile.
        if(trapsOnly){
            if(Unit2.trapMap != null){
                if(!Unit2.trapMap[col][row]){
                    return false;
                }
                Unit2[] traps;
                if((traps = Unit2.findTrapsAt(col, row)) != null){
                    if(apply){
                        if(Game.isHost && (col != tileX || row != tileY)){
                            setTile(col, row);
                        }
                        for(byte index = 0; index < traps.length; ++index){
                            traps[index].owner = this;
                            traps[index].activate(col, row, true);
                        }
                    }
                    handled = true;
                }
            }
        } else {
            if(Game.tiles == null){
                return false;
            }
            // unitsOnly skips structures and items and only checks a pickup on the tile.
            int checkStructures = 1;
            int checkItems = 1;
            if(unitsOnly){
                checkStructures = 0;
                checkItems = 0;
            }
            if(checkStructures != 0){
                if(Game.tiles[col][row].structure != null){
                    if(Game.tiles[col][row].structure.isWell){
                        // interact receives whether this is only a check, and true as the third
                        // argument only for a client applying locally.
                        handled = Game.tiles[col][row].structure.interact(this, !apply, apply ? authoritative == 0 : false);
                        // A ready well that did not react still flashes the player's health bar
                        // for 50 ticks.
                        if((!apply || Game.isOffline() || Game.isHost) && Game.player == this && !handled && Game.tiles[col][row].structure.ready && !hpBarVisible){
                            startHpBar(50);
                        }
                    }
                    // Chests are looked up as in isBlockedAhead, left column first.
                    if(Actor.isValidTile((byte)(col - 1), row) && Game.tiles[col - 1][row].structure != null && Game.tiles[col - 1][row].structure.isChest){
                        handled = Game.tiles[col - 1][row].structure.interact(this, !apply, apply ? authoritative == 0 : false);
                    } else if(Game.tiles[col][row].structure.isChest){
                        handled = Game.tiles[col][row].structure.interact(this, !apply, apply ? authoritative == 0 : false);
                    }
                }
                // Tents are tried only if nothing reacted so far.
                if(!handled && Actor.isValidTile((byte)(col - 1), (byte)(row - 1)) && Actor.isValidTile((byte)(col - 2), (byte)(row - 1))){
                    if(Game.tiles[col - 1][row - 1].structure != null && Game.tiles[col - 1][row - 1].structure.isTent){
                        handled = Game.tiles[col - 1][row - 1].structure.interact(this, !apply, apply ? authoritative == 0 : false);
                    } else if(Game.tiles[col - 2][row - 1].structure != null && Game.tiles[col - 2][row - 1].structure.isTent){
                        handled = Game.tiles[col - 2][row - 1].structure.interact(this, !apply, apply ? authoritative == 0 : false);
                    }
                }
            }
            Unit pickup;
            // A client applying also consumes the pickup it collected.
            if(!handled && (pickup = Unit.findAt(col, row)) != null){
                handled = pickup.collect(this);
                if(!Game.isHost && !Game.isOffline() && apply){
                    pickup.consume();
                }
            }
            Unit2[] items;
            // Items of type 11 raise the stat of the same index by one on the host or offline,
            // which the host reports for units other than its own player; a client applying only
            // removes the item.
            if(checkItems != 0 && !handled && (items = Unit2.findAt(col, row)) != null){
                for(int index = 0; index < items.length; ++index){
                    if(items[index].type == 11){
                        if(!Game.isHost && !Game.isOffline()){
                            if(apply){
                                items[index].remove();
                            }
                        } else {
                            // The item's type doubles as its stats index.
                            changeStat(items[index].type, stats[items[index].type] + 1, true);
                            if(Game.isHost && Game.player != null && Game.player != this){
                                Game.session.sendStat(unitId, items[index].type, stats[items[index].type]);
                            }
                            items[index].remove();
                        }
                        handled = true;
                        break;
                    }
                }
            }
        }
        // Online, a client reports a handled check and the host reports an applied result.
        if((!apply || apply && authoritative != 0) && !Game.isOffline() && handled){
            Game.session.sendTrigger(unitId, col, row, trapsOnly, unitsOnly);
        }
        return handled;
    }

    /**
     * Sets walking speed from kind plus 10 per terrain cost, capped at 120. For example, a buffed
     * kind 0 on cost 3 gets 40 + 20 + 30 = 90. Kinds other than 0 to 3, 5 to 9 start from 0.
     */
    public final void setTerrainSpeed(int terrainCost){
        int speed = 0;
        if(isCombatant()){
            speed = idleDelay;
            if(buffed){
                speed += 20;
            }
        } else {
            switch(kind){
            case 2:
                speed = rangedDelay;
                break;
            case 3:
                speed = siegeDelay;
                break;
            case 9:
                speed = idleDelay;
                break;
            default:
                break;
            }
        }
        int adjusted;
        // A sum above 120 is lowered to 120.
        if((adjusted = speed + terrainCost * 10) > 120){
            adjusted = 120;
        }
        // During a push the new speed waits in savedSpeed until resetMove restores it.
        if(mode == 3){
            savedSpeed = adjusted;
            return;
        }
        baseSpeed = adjusted;
    }

    // Uses an ability; returns 0 on success, 1 when refused and 2 when the use limit is reached.
    public final int useAbility(byte type, boolean remote, byte col, byte row, byte[] path){
        // Buffed or turning units cannot use abilities.
        if(buffed){
            return 1;
        }
        if(mode == 1){
            return 1;
        }
        // Cooldowns apply to the local player's own uses and to AI units on the host or offline.
        if(this == Game.player && !remote || (Game.isHost || Game.isOffline()) && targetUnit != null){
            int delay;
            // Each cooldown shrinks with its level; type 2 at level 2 waits 30 - 10 = 20 ticks,
            // and at level 6 or more has none.
            if(type == 2){
                delay = 30 - 5 * statLevels[2];
            } else if(type == 5 || type == 6){
                delay = 80 - 10 * statLevels[4];
            } else if(type == 3 || type == 4){
                delay = 30 - 5 * statLevels[3];
            } else if(type == 9){
                delay = 80 - 10 * statLevels[6];
            } else if(type == 7 || type == 8){
                delay = 60 - 5 * statLevels[5];
            } else {
                delay = 0;
            }
            // A use within the cooldown is refused; Game.tick is compared with the last recorded
            // use.
            if(delay > 0 && Game.tick - lastUseTime[type] < delay){
                return 1;
            }
            // The time is recorded before the remaining checks, so a use refused below still
            // restarts the cooldown.
            lastUseTime[type] = Game.tick;
        }
        byte[] sentPath = path;
        // Local uses and any use on the host check costs and limits; clients accept remote uses as
        // sent.
        if(!remote || Game.isHost){
            // Self-cast types need the unit on the ground; the rest need a target cell that is
            // neither occupied nor blocked.
            if(Unit2.isSelfCast(type)){
                if(knockedBack){
                    return 1;
                }
            } else if(Unit2.isOccupied(col, row) || Unit2.isBlocked(col, row)){
                return 1;
            }
            int limit;
            // At the limit from getRange, types 0, 1, 7, 8, 10, 11 and 12 return 2 and the rest
            // return 1.
            if((limit = getRange(type)) != -1 && statUses[type] >= limit){
                if(type != 0 && type != 11 && type != 10 && type != 12 && type != 7 && type != 1 && type != 8){
                    return 1;
                }
                return 2;
            }
            // A zero stat means none left.
            if(stats[type] == 0){
                return 1;
            }
            // Each use counts toward the limit and, unless the stat is -1 for unlimited, costs one
            // of the stat.
            if(limit != -1){
                statUses[type]++;
            }
            // A local use also lowers the shared spend total by one.
            if(stats[type] != -1){
                stats[type]--;
                if(!remote){
                    GameState.spendGoldOnUnit(type, -1);
                }
            }
        }
        // Captured before spawning so the after-effects below still follow the type.
        boolean selfCast = Unit2.isSelfCast(type);
        if(Actor.isInsideRegion(tileX, tileY)){
            if(Unit2.isSelfCast(type)){
                GameState.soundManager.playSound(GameState.castSoundId, 0);
            } else {
                GameState.soundManager.playSound(GameState.attackSoundId, 0);
            }
        }
        if(type == 0){
            Unit2.spawn((byte)0, col, row, this, null, false);
        }
        if(type == 12){
            Unit2.spawn((byte)12, col, row, this, null, false);
        }
        // Type 7 scans up to seven cells along facing from col,row for a hostile grounded unit on
        // walkable ground and gives the spawn a length one past it. A hostile 3 cells away gives
        // 4; none gives 9.
        if(type == 7){
            byte reach = 8;
            byte scanCol = col;
            byte scanRow = row;
            for(byte step = 1; step < reach; ++step){
                scanCol = BotAi.stepColumn(facing, scanCol);
                scanRow = BotAi.stepRow(facing, scanRow);
                if(!Actor.isValidTile(scanCol, scanRow)){
                    break;
                }
                Unit3[] targets;
                if(Game.walkable[scanCol][scanRow] != 0 && (targets = findUnitsAt(scanCol, scanRow, 2, this)) != null){
                    for(int i = 0; i < targets.length; ++i){
                        if(BotAi.isHostile(targets[i], this)){
                            reach = step;
                            break;
                        }
                    }
                }
            }
            Unit2.spawn((byte)7, col, row, this, new byte[]{(byte)(reach + 1)}, false);
        }
        if(type == 11){
            Unit2.spawn((byte)11, col, row, this, null, false);
        }
        if(type == 2){
            Unit2.spawn((byte)2, col, row, this, null, false);
        }
        if(type == 3){
            Unit2.spawn((byte)3, col, row, this, null, false);
        }
        // Type 5 computes a bouncing path locally; remote uses spawn with the path they received.
        if(type == 5){
            // Walks forward from the unit until a wall, then chooses a turn; up to 5 turns are
            // recorded, and the walk ends when it leaves the map.
            if(!remote && Game.walkable != null){
                byte[] turns = {-1, -1, -1, -1, -1};
                byte count = 0;
                byte dir = facing;
                byte pathCol = tileX;
                byte pathRow = tileY;
                // Each iteration advances one cell along the current direction.
                while(true){
                    pathCol = BotAi.stepColumn(dir, pathCol);
                    pathRow = BotAi.stepRow(dir, pathRow);
                    if(Actor.isValidTile(pathCol, pathRow)){
                        // At a wall, step back and see whether left and right are walkable.
                        if(Game.walkable[pathCol][pathRow] == 0){
                            pathCol = BotAi.stepBackColumn(dir, pathCol);
                            pathRow = BotAi.stepBackRow(dir, pathRow);
                            int rightOpen = 0;
                            int leftOpen = 0;
                            byte leftCol = BotAi.stepColumn(BotAi.turnLeft(dir), pathCol);
                            byte leftRow = BotAi.stepRow(BotAi.turnLeft(dir), pathRow);
                            if(Actor.isValidTile(leftCol, leftRow) && Game.walkable[leftCol][leftRow] != 0){
                                leftOpen = 1;
                            }
                            byte rightCol = BotAi.stepColumn(BotAi.turnRight(dir), pathCol);
                            byte rightRow = BotAi.stepRow(BotAi.turnRight(dir), pathRow);
                            if(Actor.isValidTile(rightCol, rightRow) && Game.walkable[rightCol][rightRow] != 0){
                                rightOpen = 1;
                            }
                            int found = 0;
                            // With both sides open, each side is scanned to its end for a hostile
                            // unit, and the path turns toward the first side where one appears.
                            if(leftOpen != 0 && rightOpen != 0){
                                byte attempt = 0;
                                sides:
                                while(attempt <= 2 && Game.walkable != null && occupancy != null){
                                    byte turnDir;
                                    if(attempt == 0){
                                        turnDir = BotAi.turnLeft(dir);
                                    } else {
                                        turnDir = BotAi.turnRight(dir);
                                    }
                                    byte scanCol = pathCol;
                                    byte scanRow = pathRow;
                                    while(true){
                                        scanCol = BotAi.stepColumn(turnDir, scanCol);
                                        scanRow = BotAi.stepRow(turnDir, scanRow);
                                        if(Actor.isValidTile(scanCol, scanRow)){
                                            Unit3[] targets;
                                            if(occupancy[scanCol][scanRow] != 0 && (targets = findUnitsAt(scanCol, scanRow, 2, this)) != null){
                                                for(byte t = 0; t < targets.length; ++t){
                                                    if(BotAi.isHostile(targets[t], this)){
                                                        dir = turnDir;
                                                        found = 1;
                                                        break;
                                                    }
                                                }
                                            }
                                            if(Game.walkable[scanCol][scanRow] != 0){
                                                continue;
                                            }
                                        }
                                        if(found == 0){
                                            ++attempt;
                                            continue sides;
                                        }
                                        break;
                                    }
                                    break;
                                }
                                // With no target, the side is random: with no history it is even,
                                // otherwise the side not taken last time wins 5 times in 6.
                                if(found == 0){
                                    // turnBias 1 means the last random turn went right, so right
                                    // is closed here 5 times in 6.
                                    if(turnBias != 0){
                                        if(turnBias == 1){
                                            if(GameState.random.nextInt(6) != 0){
                                                rightOpen = 0;
                                            } else {
                                                leftOpen = 0;
                                            }
                                        } else if(GameState.random.nextInt(6) == 0){
                                            rightOpen = 0;
                                        } else {
                                            leftOpen = 0;
                                        }
                                    } else if(GameState.random.nextInt(2) != 0){
                                        rightOpen = 0;
                                    } else {
                                        leftOpen = 0;
                                    }
                                    if(rightOpen != 0){
                                        turnBias = 1;
                                    } else {
                                        turnBias = -1;
                                    }
                                }
                            } else {
                                turnBias = 0;
                            }
                            // Left is preferred if open, then right, and a dead end reverses.
                            if(found == 0){
                                if(leftOpen != 0){
                                    dir = BotAi.turnLeft(dir);
                                } else if(rightOpen != 0){
                                    dir = BotAi.turnRight(dir);
                                } else {
                                    dir = BotAi.reverseDir(dir);
                                }
                            }
                            turns[count++] = dir;
                        }
                        // The walk goes on until five turns are recorded.
                        if(count < turns.length){
                            continue;
                        }
                    }
                    if(count > 0){
                        sentPath = turns;
                    }
                    break;
                }
            }
            Unit2.spawn((byte)5, col, row, this, sentPath, false);
        }
        if(type == 10){
            Unit2.spawn((byte)10, col, row, this, null, false);
        }
        if(type == 9){
            Unit2.spawn((byte)9, col, row, this, null, false);
        }
        if(type == 13){
            Unit2.spawn((byte)13, col, row, this, null, false);
        }
        if(type == 1){
            Unit2.spawn((byte)1, col, row, this, null, false);
        }
        if(type == 4){
            Unit2.spawn((byte)4, col, row, this, null, false);
        }
        // Type 6 builds its path the same way as type 5.
        if(type == 6){
            if(!remote && Game.walkable != null){
                byte[] turns = {-1, -1, -1, -1, -1};
                byte count = 0;
                byte dir = facing;
                byte pathCol = tileX;
                byte pathRow = tileY;
                while(true){
                    pathCol = BotAi.stepColumn(dir, pathCol);
                    pathRow = BotAi.stepRow(dir, pathRow);
                    if(Actor.isValidTile(pathCol, pathRow)){
                        if(Game.walkable[pathCol][pathRow] == 0){
                            pathCol = BotAi.stepBackColumn(dir, pathCol);
                            pathRow = BotAi.stepBackRow(dir, pathRow);
                            int rightOpen = 0;
                            int leftOpen = 0;
                            byte leftCol = BotAi.stepColumn(BotAi.turnLeft(dir), pathCol);
                            byte leftRow = BotAi.stepRow(BotAi.turnLeft(dir), pathRow);
                            if(Actor.isValidTile(leftCol, leftRow) && Game.walkable[leftCol][leftRow] != 0){
                                leftOpen = 1;
                            }
                            byte rightCol = BotAi.stepColumn(BotAi.turnRight(dir), pathCol);
                            byte rightRow = BotAi.stepRow(BotAi.turnRight(dir), pathRow);
                            if(Actor.isValidTile(rightCol, rightRow) && Game.walkable[rightCol][rightRow] != 0){
                                rightOpen = 1;
                            }
                            int found = 0;
                            if(leftOpen != 0 && rightOpen != 0){
                                byte attempt = 0;
                                sides:
                                while(attempt <= 2 && Game.walkable != null && occupancy != null){
                                    byte turnDir;
                                    if(attempt == 0){
                                        turnDir = BotAi.turnLeft(dir);
                                    } else {
                                        turnDir = BotAi.turnRight(dir);
                                    }
                                    byte scanCol = pathCol;
                                    byte scanRow = pathRow;
                                    while(true){
                                        scanCol = BotAi.stepColumn(turnDir, scanCol);
                                        scanRow = BotAi.stepRow(turnDir, scanRow);
                                        if(Actor.isValidTile(scanCol, scanRow)){
                                            Unit3[] targets;
                                            if(occupancy[scanCol][scanRow] != 0 && (targets = findUnitsAt(scanCol, scanRow, 2, this)) != null){
                                                for(byte t = 0; t < targets.length; ++t){
                                                    if(BotAi.isHostile(targets[t], this)){
                                                        dir = turnDir;
                                                        found = 1;
                                                        break;
                                                    }
                                                }
                                            }
                                            if(Game.walkable[scanCol][scanRow] != 0){
                                                continue;
                                            }
                                        }
                                        if(found == 0){
                                            ++attempt;
                                            continue sides;
                                        }
                                        break;
                                    }
                                    break;
                                }
                                if(found == 0){
                                    if(turnBias != 0){
                                        if(turnBias == 1){
                                            if(GameState.random.nextInt(6) != 0){
                                                rightOpen = 0;
                                            } else {
                                                leftOpen = 0;
                                            }
                                        } else if(GameState.random.nextInt(6) == 0){
                                            rightOpen = 0;
                                        } else {
                                            leftOpen = 0;
                                        }
                                    } else if(GameState.random.nextInt(2) != 0){
                                        rightOpen = 0;
                                    } else {
                                        leftOpen = 0;
                                    }
                                    if(rightOpen != 0){
                                        turnBias = 1;
                                    } else {
                                        turnBias = -1;
                                    }
                                }
                            } else {
                                turnBias = 0;
                            }
                            if(found == 0){
                                if(leftOpen != 0){
                                    dir = BotAi.turnLeft(dir);
                                } else if(rightOpen != 0){
                                    dir = BotAi.turnRight(dir);
                                } else {
                                    dir = BotAi.reverseDir(dir);
                                }
                            }
                            turns[count++] = dir;
                        }
                        if(count < turns.length){
                            continue;
                        }
                    }
                    if(count > 0){
                        sentPath = turns;
                    }
                    break;
                }
            }
            Unit2.spawn((byte)6, col, row, this, sentPath, false);
        }
        // Type 8 measures its length the same way as type 7.
        if(type == 8){
            byte reach = 8;
            byte scanCol = col;
            byte scanRow = row;
            for(byte step = 1; step < reach; ++step){
                scanCol = BotAi.stepColumn(facing, scanCol);
                scanRow = BotAi.stepRow(facing, scanRow);
                if(!Actor.isValidTile(scanCol, scanRow)){
                    break;
                }
                Unit3[] targets;
                if(Game.walkable[scanCol][scanRow] != 0 && (targets = findUnitsAt(scanCol, scanRow, 2, this)) != null){
                    for(int i = 0; i < targets.length; ++i){
                        if(BotAi.isHostile(targets[i], this)){
                            reach = step;
                            break;
                        }
                    }
                }
            }
            Unit2.spawn((byte)8, col, row, this, new byte[]{(byte)(reach + 1)}, false);
        }
        // Self-cast uses hop the unit (velocity 40, decay 8) and set off armed, unspent or fragile
        // items on the target cell.
        if(selfCast){
            setKnockback(40, 8);
            Unit2[] placed;
            // Armed items detonate only if not spent; unarmed ones only if fragile.
            if((placed = Unit2.findAt(col, row)) != null){
                for(int i = 0; i < placed.length; ++i){
                    if(placed[i] != null){
                        if(placed[i].armed){
                            if(!placed[i].spent){
                                placed[i].detonate = true;
                            }
                        } else if(placed[i].fragile){
                            placed[i].detonate = true;
                        }
                    }
                }
            }
        }
        // The host or offline fires action triggers covering the target cell.
        if((Game.isHost || Game.isOffline()) && Game.triggers != null){
            for(int i = 0; i < Game.triggers.size(); ++i){
                Trigger trigger;
                if((trigger = (Trigger)Game.triggers.elementAt(i)) != null && !trigger.disabled && trigger.onAction && trigger.covers(col, row) && trigger.accepts(this)){
                    trigger.fire(this);
                }
            }
        }
        // Online, a local use is sent with the path actually used.
        if(!remote && !Game.isOffline()){
            Game.session.sendAbility(unitId, col, row, type, sentPath);
        }
        return 0;
    }

    /**
     * Sets a stat, ignoring unlimited (-1) stats and unchanged values. A rise shows floating text
     * such as +3 with the stat suffix and adds 10 score; the host reports changes for units other
     * than its own player.
     */
    public final void changeStat(byte type, int value, boolean report){
        if(stats[type] != -1 && value != stats[type]){
            int delta;
            // Only gains show text and score; losses just store the new value.
            if((delta = value - stats[type]) > 0){
                String sign;
                if(value > stats[type]){
                    Game.addScore(10, unitId);
                    sign = "+";
                } else {
                    sign = "";
                }
                new Enemy(null, scaledX / 10, scaledY / 10 - 25, (byte)8, true, 0).text = new StringBuffer().append(sign).append(delta).append(Unit2.statSuffix(type)).toString();
            }
            stats[type] = value;
            if(Actor.isInsideRegion(tileX, tileY)){
                GameState.soundManager.playSound(GameState.pickupSoundId, 0);
            }
            // The host keeps other units' stats in sync over the session.
            if(Game.isHost && Game.player != null && Game.player != this){
                Game.session.sendStat(unitId, type, stats[type]);
            }
            // report adjusts the shared spend total by the change.
            if(report){
                GameState.spendGoldOnUnit(type, delta);
            }
        }
    }

    /**
     * Uses one item of the given type; returns false only when a local or host check finds none
     * left. The effect runs on the host or offline, and local online uses are reported.
     */
    public final boolean useItem(byte item, boolean remote){
        if(!remote || Game.isHost){
            // 0 means none left; -1 is unlimited and not counted down.
            if(resourceCounts[item] == 0){
                return false;
            }
            if(resourceCounts[item] != -1){
                resourceCounts[item]--;
                if(!remote){
                    GameState.spendItem(item, -1);
                }
            }
            // Items 1, 2 and 3 start a 30-turn buff, shield or slow (750 ticks).
            if(Game.isHost || Game.isOffline()){
                if(item == 1){
                    setBuff((byte)30, true);
                } else if(item == 2){
                    setShield((byte)30, true);
                } else if(item == 3){
                    setSlow((byte)30, true);
                } else if(item == 0){
                    changeStat((byte)10, stats[10] + 1, true);
                    queueDamage(currentHp + (45 + 6 * statLevels[8]), -1, -1, true, false);
                } else if(item == 4){
                    queueDamage(currentHp + (30 + 6 * statLevels[10]), -1, -1, true, true);
                }
            }
        }
        // Online, a local use is sent even if this instance could not check the count.
        if(!remote && !Game.isOffline()){
            Game.session.sendItemUse(unitId, item);
        }
        return true;
    }

    /**
     * Sets an item count, showing a floating change and adding 20 score on a rise. -1 makes the
     * item unlimited, after which later calls leave it alone.
     */
    public final void setResourceCount(byte item, int value, boolean report){
        // After this, the count is -1 and the check below skips the rest.
        if(value == -1){
            resourceCounts[item] = -1;
        }
        if(resourceCounts[item] != -1 && value != resourceCounts[item]){
            // Caps the value when the item has a cap.
            if(value > resourceCaps[item] && resourceCaps[item] != -1){
                value = resourceCaps[item];
            }
            int delta;
            if((delta = value - resourceCounts[item]) != 0){
                String sign;
                if(value > resourceCounts[item]){
                    sign = "+";
                    Game.addScore(20, unitId);
                } else {
                    sign = "";
                }
                new Enemy(null, scaledX / 10, scaledY / 10 - 25, (byte)8, true, 0).text = new StringBuffer().append(sign).append(delta).append(Unit2.itemSuffix(item)).toString();
            }
            resourceCounts[item] = value;
            // Offline, the player's first non-zero count of an item marks it unlocked.
            if(this == Game.player && resourceCounts[item] != 0 && Game.isOffline()){
                GameState.itemUnlocked[item] = true;
            }
            if(Actor.isInsideRegion(tileX, tileY)){
                GameState.soundManager.playSound(GameState.pickupSoundId, 0);
            }
            if(Game.isHost && Game.player != null && Game.player != this){
                Game.session.sendResource(unitId, item, resourceCounts[item]);
            }
            if(report){
                GameState.spendItem(item, delta);
            }
        }
    }

    /**
     * Starts or continues a vertical hop; move adds knockbackVel to the height and lowers it by
     * decay each frame until landing. A decay of 0 or less is raised to 1. Returns true.
     */
    public final boolean setKnockback(int velocity, int decay){
        if(velocity > 0){
            knockedBack = true;
            knockbackVel = velocity;
        }
        knockbackDecay = decay;
        if(knockbackDecay <= 0){
            knockbackDecay = 1;
        }
        return true;
    }

    /**
     * Airborne at 20 pixels or more (knockback 200); such units are skipped by searches and
     * triggers.
     */
    public final boolean isKnockedOut(){
        return knockback / 10 >= 20;
    }

    /**
     * Applies a state message from the host; the command numbers match the second argument given
     * to sendState in this class.
     */
    public final void handleNetCommand(byte command, byte[] args){
        switch(command){
        // Command 0 carries a stun time with the unit's column and row, or just -1 to end the
        // stun.
        case 0:
            setDefending(args[0]);
            if(args[0] != -1){
                resetMove();
                setTile(args[1], args[2]);
                return;
            }
            break;
        case 1:
            setBuff(args[0], true);
            return;
        case 2:
            setShield(args[0], true);
            return;
        // Command 3 carries 0, 1 or 2 from applyStatus; 2 marks the overlay status. Clients only
        // need the flags and overlay, as status damage runs on the host or offline.
        case 3:
            applyStatus(args[0], 0, 0, (args[0] == 2), false, true);
            return;
        case 5:
            setSlow(args[0], true);
            break;
        default:
            break;
        }
    }

    // Toggles the defending state; -1 cancels, any other value starts the death timer.
    public final void setDefending(byte value){
        // Kind 4 is never stunned, kind 2 only when AI-driven with difficulty 1 or less, other
        // kinds not while buffed or slowed.
        if(kind == 4){
            return;
        }
        // This check applies to both starting and ending a stun.
        if(kind == 2){
            if(targetUnit == null){
                return;
            }
            if(targetUnit.difficulty > 1){
                return;
            }
        } else if(buffed || slowed){
            return;
        }
        // Starting a stun replaces any stun effect and attaches a new one above the unit.
        if(value != -1){
            if(dustEffect != null){
                dustEffect.finish();
            }
            dustEffect = new Enemy(Game.stunEffect, 0, 0, (byte)9, true, 0);
            // Uses the kind's attackDelay from issueOrder as the offset.
            dustEffect.attachTo(this, -attackDelay);
            dustEffect.timer = -1;
            // Clients only mirror the dying flag and hold their own player.
            if(!Game.isHost && !Game.isOffline()){
                dying = true;
                if(Game.player == this){
                    canAct = true;
                }
            } else {
                // The host starts the timer now if the unit is standing, otherwise when its
                // current move ends.
                deathTimer = value;
                if(!isMoving()){
                    beginDeathTimer();
                }
            }
            if(Game.player == this){
                Game.shakeScreen(10, 10);
            }
            // Turns the unit to facing 0 and queues the stun overlay for when that turn ends.
            queuedDir = 0;
            queuedEffect = 1;
            return;
        }
        // Ending a stun frees the unit; on the host or offline it also resets the timers and the
        // AI controller.
        if(!Game.isHost && !Game.isOffline()){
            dying = false;
            if(Game.player == this){
                canAct = false;
            }
        } else {
            dying = false;
            deathTimer = 0;
            removable = false;
            if(targetUnit != null){
                targetUnit.initTurn();
            }
            if(targetUnit != null || Game.player == this){
                canAct = false;
            }
            if(Game.isHost){
                hasEffect = false;
            }
        }
        // Releases the stun effect and the overlay queued by the turn.
        if(dustEffect != null){
            dustEffect.timer = 0;
            dustEffect = null;
        }
        if(secondaryEffect != null){
            secondaryEffect.finish();
            secondaryEffect = null;
        }
    }

    /**
     * Converts a pending stun into a running one on the host or offline: the unit is held, and the
     * host sends its position and the stun state. The pending value is cleared either way.
     */
    private void beginDeathTimer(){
        if(Game.isHost || Game.isOffline()){
            if(deathTimer > 0){
                dying = true;
                if(targetUnit != null || Game.player == this){
                    canAct = true;
                }
                removable = false;
                if(Game.isHost){
                    hasEffect = true;
                    Game.session.sendPosition(unitId, tileX, tileY);
                    Game.session.sendState(unitId, (byte)0, new byte[]{deathTimer, tileX, tileY});
                }
                // 25 ticks per unit of deathTimer: a value of 2 ends the stun 50 ticks later.
                nextDeathTick = Game.tick + deathTimer * 25;
            }
            deathTimer = 0;
        }
    }

    // Applies a damage-over-time effect.
    public final void applyStatus(int turns, int duration, int power, boolean flag, boolean onTop, boolean sync){
        // Kind 4 takes no status effects.
        if(kind == 4){
            return;
        }
        // Expires the previous aura so only one is shown.
        if(auraEffect != null){
            auraEffect.expired = true;
        }
        // A positive amount starts the effect; zero or less clears it.
        if(turns > 0){
            hasStatus = true;
            statusTurns = turns;
            statusDuration = duration;
            statusPower = power;
            statusOnTop = onTop;
            statusFlag = flag;
            if(flag){
                updateOverlay((byte)3, true, true);
            }
            if(Game.poisonAura != null){
                auraEffect = new Pawn(this, 0, 0, 0, 0, 15, -1, new Shot((byte)0, Game.poisonAura, 15, 0, 0, 0, 0));
            }
            if(Actor.isInsideRegion(tileX, tileY)){
                GameState.soundManager.playSound(GameState.infectSoundId, 0);
            }
        } else {
            hasStatus = false;
            statusOnTop = false;
            statusTurns = 0;
            statusDuration = 0;
            statusPower = 0;
            if(statusFlag){
                updateOverlay((byte)3, false, true);
            }
            statusFlag = false;
        }
        // The host sends 0 for cleared, 1 for active, 2 for an active overlay status.
        if(Game.isHost && sync){
            Game.session.sendState(unitId, (byte)3, new byte[]{(turns != 0 ? (flag ? (byte)2 : (byte)1) : (byte)0)});
        }
    }

    // Applies or removes the defense buff.
    public final void setBuff(byte turns, boolean sync){
        // -1 ends the buff; any other value starts it for that many turns of 25 ticks, 30 giving
        // 750.
        if(turns != -1){
            buffed = true;
            // A negative value gives a negative timer, which the countdown in move does not bring
            // to zero.
            buffTimer = turns * 25;
            if(Game.buffEffect != null){
                Enemy glow = new Enemy(Game.buffEffect, scaledX / 10, scaledY / 10, (byte)2, false, 1);
                glow.attachTo(this, 0);
                glow.sprite.running = false;
                glow.sprite.playFrames(TileAttack.shakeOffsets, false, false, (byte)1);
            }
            updateOverlay((byte)1, true, true);
        } else {
            buffed = false;
            buffTimer = 0;
            updateOverlay((byte)1, false, sync);
        }
        if(Game.isHost && sync){
            Game.session.sendState(unitId, (byte)1, new byte[]{turns});
        }
    }

    /**
     * Same timer rules as setBuff; while slowed, incoming damage is halved and stuns are refused.
     */
    public final void setSlow(byte turns, boolean sync){
        if(turns != -1){
            slowed = true;
            slowTimer = turns * 25;
            updateOverlay((byte)5, true, true);
        } else {
            slowed = false;
            slowTimer = 0;
            updateOverlay((byte)5, false, sync);
        }
        if(Game.isHost && sync){
            Game.session.sendState(unitId, (byte)5, new byte[]{turns});
        }
    }

    /**
     * Same timer rules as setBuff; while shielded the unit is hidden from others in paint, and
     * filter 3 in findUnitsAt skips it.
     */
    public final void setShield(byte turns, boolean sync){
        if(turns != -1){
            shielded = true;
            shieldTimer = turns * 25;
            if(Game.shieldEffect != null){
                Enemy glow = new Enemy(Game.shieldEffect, scaledX / 10, scaledY / 10, (byte)2, false, 1);
                glow.attachTo(this, 0);
                glow.sprite.running = false;
                glow.sprite.playFrames(TileAttack.shakeOffsets, false, false, (byte)1);
            }
            updateOverlay((byte)2, true, true);
        } else {
            shielded = false;
            shieldTimer = 0;
            updateOverlay((byte)2, false, sync);
        }
        if(Game.isHost && sync){
            Game.session.sendState(unitId, (byte)2, new byte[]{turns});
        }
    }

    // Handles per-frame logic for movement, damage and status effects.
    public final void move(){
        // Hop physics: with velocity 40 and decay 8 the height goes 32, 56, 72, 80, 80, 72, 56, 32
        // and then lands on the ninth frame.
        if(knockedBack){
            if(knockbackDecay == 0){
                knockbackVel -= Projectile.gravity << 2;
            } else {
                knockbackVel -= knockbackDecay;
            }
            knockback += knockbackVel;
            if(knockback <= 0){
                knockbackVel = 0;
                knockback = 0;
                knockbackDecay = 0;
                knockedBack = false;
            }
            knockbackOffset = knockback / 10;
        }
        // Applies the queued health value once.
        if(damagePending){
            // A unit whose health is -1, such as kind 2, ignores health changes.
            if(currentHp != -1){
                int hit = currentHp - pendingDamage;
                // Health cannot be set below 0.
                if(pendingDamage < 0){
                    pendingDamage = 0;
                }
                // For heals: with damageFlag, going above maxHp sets pushedBack; without it, a
                // result above maxHp becomes maxHp, or stays at current health when overheal is
                // already held.
                if(pendingDamage - currentHp > 0){
                    if(damageFlag){
                        if(pendingDamage > maxHp){
                            pushedBack = true;
                        } else {
                            pushedBack = false;
                        }
                    } else if(pendingDamage > maxHp){
                        if(!pushedBack){
                            pendingDamage = maxHp;
                        } else {
                            pendingDamage = currentHp;
                        }
                    }
                }
                // Health never goes above twice maxHp.
                if(pendingDamage > maxHp << 1){
                    pendingDamage = maxHp << 1;
                }
                int change;
                // A loss of 10 or more vibrates for the player and plays a pain sound; a hit of at
                // least a quarter of maxHp also splashes blood.
                if((change = pendingDamage - currentHp) < 0){
                    if(Math.abs(change) >= 10){
                        if(Game.player == this){
                            GameCanvas.vibrate(200, 0);
                        }
                        if(Actor.isInsideRegion(tileX, tileY) && isMobile() && pendingDamage > 0){
                            if(GameState.random.nextInt(2) == 0){
                                GameState.soundManager.playSound(GameState.pain1SoundId, 0);
                            } else {
                                GameState.soundManager.playSound(GameState.pain2SoundId, 0);
                            }
                            if(GameState.running && Game.bloodSplash != null && hit >= maxHp / 4){
                                cooldown = 8;
                                new MapEntity(new Animation(Game.bloodSplash), scaledX / 10, scaledY / 10, GameState.scrollY, true).tile.playFrames(new byte[]{0,0,1,1,2,3}, false, false, (byte)2);
                            }
                        }
                    }
                    if(GameState.running && pendingDamage > 0 && Game.hitEffect != null){
                        new Enemy(Game.hitEffect, scaledX / 10, scaledY / 10 - 8, (byte)12, true, 1).sprite.playFrames(new byte[]{0,1,2,3,4,5}, false, false, (byte)1);
                    }
                    // Score changes go to the attacker; self-inflicted changes give no score.
                    if(unitId != pendingAttackerId){
                        Game.addScore(change, pendingAttackerId);
                        // A kill by the player in reward mode 0 gives gold in stats[0]: 3 to 7 for
                        // kind 3, 2 to 4 for kind 9, 12 to 19 for kind 4, 7 to 12 otherwise, plus
                        // half of maxHp in score.
                        if(pendingDamage <= 0){
                            if(Game.player != null && Game.rewardMode == 0 && pendingAttackerId == Game.player.unitId){
                                Unit3 player = Game.player;
                                int gold = Game.player.stats[0];
                                player.changeStat((byte)0, gold + (kind == 3 ? GameState.random.nextInt(5) + 3 : (kind == 9 ? GameState.random.nextInt(3) + 2 : (kind == 4 ? GameState.random.nextInt(8) + 12 : GameState.random.nextInt(6) + 7))), false);
                            }
                            Game.addScore(maxHp / 2, pendingAttackerId);
                        }
                    }
                    moveState = 4;
                } else if(change > 0){
                    if(Actor.isInsideRegion(tileX, tileY)){
                        GameState.soundManager.playSound(GameState.healSoundId, 0);
                    }
                    if(damageRanged){
                        new Enemy(Game.healEffect, scaledX / 10, scaledY / 10, (byte)10, true, 0).attachTo(this, 0);
                        if(Game.shieldEffect != null){
                            Enemy glow = new Enemy(Game.shieldEffect, scaledX / 10, scaledY / 10, (byte)2, false, 1);
                            glow.attachTo(this, 0);
                            glow.sprite.running = false;
                            glow.sprite.playFrames(TileAttack.spreadTable, false, false, (byte)1);
                        }
                    }
                }
                // The new health is stored; overheal ends once health is back at or below maxHp.
                currentHp = pendingDamage;
                if(currentHp <= maxHp){
                    pushedBack = false;
                }
                // Alive units show the bar for 125 ticks; a unit at 0 updates its pips at once.
                if(currentHp > 0){
                    startHpBar(125);
                    wasHurt = true;
                } else {
                    wasHurt = false;
                    updateHpSegments(true);
                }
                // The host reports surviving health; the host or offline runs the death.
                if(Game.isHost || Game.isOffline()){
                    if(currentHp > 0){
                        if(Game.isHost){
                            Game.session.sendHealth(unitId, currentHp, damageRanged, damageFlag);
                        }
                    } else {
                        onKilled((byte)pendingAttackerId, (byte)pendingAttackRow, hit >= maxHp / 2, damageFinal);
                    }
                }
            }
            damagePending = false;
        }
        // States 0 and -1 run here, and only active units do the per-frame logic; spawning states
        // animate their shell below.
        if(state != 1 && state != 2){
            if(state == 0){
                // Marks units visible on screen while the player is active.
                if(Game.player != null && Game.player.state == 0 && Actor.isInsideRegion(tileX, tileY)){
                    pendingFlee = true;
                }
                // Halving drops small values to 0, so 9 goes 4, 2, 0.
                if(bleedLevel > 0){
                    bleedLevel /= 2;
                    if(bleedLevel < 2){
                        bleedLevel = 0;
                    }
                }
                // Once not pushed, the bounce count resets and sparks stop.
                if(mode != 3){
                    stuckCount = 0;
                    if(hurtFlash){
                        hurtFlash = false;
                    }
                }
                if(jumping){
                    --jumpTimer;
                    if(jumpTimer <= 0){
                        jumping = false;
                    }
                }
                // The AI thinks only on the host or offline, for non-player units that canAct does
                // not hold.
                if((Game.isHost || Game.isOffline()) && this != Game.player && targetUnit != null && !canAct){
                    targetUnit.update();
                }
                // In game type 2, grounded units standing on an uncarried flag's tile pick it up.
                if((Game.isHost || Game.isOffline()) && !isKnockedOut() && Game.getGameType() == 2 && Game.flagA != null && Game.flagB != null){
                    if(Game.flagA.carrier == null && tileX == Game.flagA.tileX && tileY == Game.flagA.tileY){
                        Game.flagA.pickUp(this);
                    }
                    if(Game.flagB.carrier == null && tileX == Game.flagB.tileX && tileY == Game.flagB.tileY){
                        Game.flagB.pickUp(this);
                    }
                }
                if(dustEffect != null && dustEffect.finished){
                    dustEffect = null;
                }
                if(secondaryEffect != null && secondaryEffect.finished){
                    secondaryEffect = null;
                }
                if(hurtFlash && Game.tick % 2L == 0L){
                    Enemy spark = new Enemy(Game.sparkEffect, scaledX / 10 + (GameState.random.nextInt(15) - GameState.random.nextInt(15)), scaledY / 10 + (GameState.random.nextInt(15) - GameState.random.nextInt(15)), (byte)2, false, 0);
                    spark.sprite.frame = (byte)(10 + GameState.random.nextInt(5));
                    spark.height = knockback;
                }
                // Timers below run only on the host or offline and are sent to clients.
                if(Game.isHost || Game.isOffline()){
                    // A stun ends when its tick passes; the unit becomes removable 100 ticks after
                    // that.
                    if(dying){
                        if(Game.tick - nextDeathTick >= 0L){
                            handleNetCommand((byte)0, new byte[]{-1});
                            if(Game.isHost){
                                Game.session.sendState(unitId, (byte)0, new byte[]{-1});
                            }
                            nextDeathTick = Game.tick + 100L;
                        }
                    } else if(!removable && Game.tick - nextDeathTick >= 0L){
                        removable = true;
                        nextDeathTick = 0L;
                    }
                    // Every 25 ticks a step of up to 5 is taken. With 12 left: 5 damage leaves 7,
                    // then 5 damage leaves 2, and since 2 is within a step the effect ends.
                    if(hasStatus && Game.tick % 25L == 0L){
                        int step = statusRate;
                        if(statusTurns <= step){
                            step = statusTurns;
                        } else {
                            statusTurns -= step;
                        }
                        if(!statusOnTop){
                            takeDamage(step, statusDuration, statusPower, false);
                        }
                        if(statusTurns <= step){
                            applyStatus(0, 0, 0, false, false, true);
                        }
                    }
                    // While buffed, a walking unit (or a turning kind 2) rams units in the cell
                    // ahead.
                    if(buffed){
                        --buffTimer;
                        if(buffTimer == 0){
                            setBuff((byte)-1, true);
                        } else {
                            // Only walks and kind 2 turns ram; standing and pushed units do not.
                            boolean charging = (mode == 2 || (kind == 2 && mode == 1));
                            if(occupancy != null && charging){
                                byte col = BotAi.stepColumn(facing, tileX);
                                byte row = BotAi.stepRow(facing, tileY);
                                Unit3[] victims;
                                if(Actor.isValidTile(col, row) && occupancy[col][row] != 0 && (victims = Unit3.findUnitsAt(col, row, 2, this)) != null){
                                    for(byte index = 0; index < victims.length; ++index){
                                        // Victims are other units of kinds other than 2 and 4 that
                                        // are standing, turning or walking. A non-aggressive
                                        // AI-driven kind 2 only hits side 0.
                                        if(victims[index] != this && victims[index].kind != 2 && victims[index].kind != 4 && (kind != 2 || targetUnit == null || targetUnit.aggressive || victims[index].side == 0) && (victims[index].mode == 0 || victims[index].mode == 2 || victims[index].mode == 1)){
                                            victims[index].startMove(col, row, facing, (byte)6, true, false, true, (byte)0, unitId, (byte)3, (byte)1);
                                            if(victims[index].mode != 3){
                                                victims[index].startMove(col, row, BotAi.reverseDir(facing), (byte)6, true, false, true, (byte)0, unitId, (byte)3, (byte)1);
                                            }
                                            int damage;
                                            // Damage is half the victim's maxHp plus getHeal, at
                                            // least 50; for maxHp 90 and level 9 at 1 that is 45 +
                                            // 15 = 60.
                                            if((damage = victims[index].maxHp / 2 + getHeal()) < 50){
                                                damage = 50;
                                            }
                                            // A victim now flying takes it on landing, one that
                                            // could not be moved takes it now.
                                            if(victims[index].mode == 3){
                                                victims[index].pendingDelay = damage;
                                            } else {
                                                victims[index].takeDamage(damage, unitId, -1, false);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Shield and slow end when their timers reach 0 or below.
                    if(shielded){
                        --shieldTimer;
                        if(shieldTimer <= 0){
                            setShield((byte)-1, true);
                        }
                    }
                    if(slowed){
                        --slowTimer;
                        if(slowTimer <= 0){
                            setSlow((byte)-1, true);
                        }
                    }
                }
                // A standing unit with a queued facing starts turning to it.
                if(mode == 0){
                    if(queuedDir != -1){
                        mode = 1;
                        startTurn(queuedDir);
                        facing = queuedDir;
                        queuedDir = -1;
                    }
                } else if(mode == 1){
                    if(!bodySprite.running){
                        mode = 0;
                        // Effect 1 attaches the stun overlay for kind 0 or 1 facing 0, unless
                        // shielded.
                        if(queuedEffect != 0){
                            if(secondaryEffect != null){
                                secondaryEffect.finish();
                                secondaryEffect = null;
                            }
                            switch(queuedEffect){
                            case 1:
                                if(facing == 0){
                                    if(kind == 0){
                                        if(Game.heroStunOverlay != null && !shielded){
                                            secondaryEffect = new Enemy(Game.heroStunOverlay, 0, 0, (byte)4, false, 2);
                                            secondaryEffect.attachTo(this, -4);
                                            secondaryEffect.suspended = true;
                                        }
                                        break;
                                    }
                                    if(kind == 1 && Game.creatureStunOverlay != null && !shielded){
                                        secondaryEffect = new Enemy(Game.creatureStunOverlay, 0, 0, (byte)4, false, 2);
                                        secondaryEffect.attachTo(this, -1);
                                        secondaryEffect.suspended = true;
                                    }
                                }
                                break;
                            default:
                                break;
                            }
                            queuedEffect = 0;
                        }
                    }
                } else if(mode == 2 || mode == 3){
                    if(!bodySprite.running){
                        byte playMode = frameMode;
                        boolean reverse = false;
                        // Slides that are not jumps play the walk frames backwards in mode 2.
                        if(mode == 3 && !isJump){
                            reverse = true;
                            playMode = 2;
                        }
                        // Jumps either tumble through frames 0 to 11 in a random direction or, for
                        // kind 9, hold one frame per facing; other jumps leave the animation as it
                        // is.
                        if(mode != 2 && !reverse){
                            if(mode == 3 && useAltFrames){
                                bodySprite.play(null, (byte)0, (byte)0, (byte)11, (byte)11, true, (GameState.random.nextInt(2) == 0), (byte)0);
                            } else if(mode == 3 && kind == 9){
                                switch(facing){
                                case 0:
                                    bodySprite.play(null, (byte)6, (byte)0, (byte)6, (byte)1, true, false, (byte)0);
                                    break;
                                case 1:
                                    bodySprite.play(null, (byte)7, (byte)0, (byte)7, (byte)1, true, false, (byte)0);
                                    break;
                                case 2:
                                    bodySprite.play(null, (byte)8, (byte)0, (byte)8, (byte)1, true, false, (byte)0);
                                    break;
                                case 3:
                                    bodySprite.play(null, (byte)9, (byte)0, (byte)9, (byte)1, true, false, (byte)0);
                                    break;
                                default:
                                    break;
                                }
                            }
                        } else {
                            switch(facing){
                            case 0:
                                bodySprite.playFrames(northFrames[attackPhase], true, reverse, playMode);
                                break;
                            case 1:
                                bodySprite.playFrames(eastFrames[attackPhase], true, reverse, playMode);
                                break;
                            case 2:
                                bodySprite.playFrames(southFrames[attackPhase], true, reverse, playMode);
                                break;
                            case 3:
                                bodySprite.playFrames(westFrames[attackPhase], true, reverse, playMode);
                                break;
                            default:
                                break;
                            }
                        }
                    }
                    // When consumeMoved returns true, the arrival on a new tile is handled:
                    // terrain speed, step sound, jump landing window, AI notice, tile triggers and
                    // footprints.
                    if(consumeMoved()){
                        if(mode == 2){
                            // Terrain cost is read at each new tile while walking.
                            setTerrainSpeed(Game.terrainCost(tileX, tileY));
                            if(Game.player == this){
                                GameState.soundManager.playSound(GameState.stepSoundId, 0);
                            }
                        }
                        if(jumping){
                            jumping = false;
                        }
                        // A jump passing a tile starts the 25-frame landing window checked below.
                        if(mode == 3 && isJump){
                            jumping = true;
                            jumpTimer = 25;
                        }
                        if(targetUnit != null){
                            targetUnit.moveRequested = true;
                        }
                        // Grounded player or AI units trigger pickups on tiles not marked 1 in
                        // Unit.map when they arrive; tiles marked 1 are handled before entering,
                        // below.
                        if((Game.player == this || targetUnit != null) && !isKnockedOut() && Unit.map != null && Unit.map[tileX][tileY] != 1){
                            triggerTile(false, tileX, tileY, false, true);
                        }
                        // Footprints: with cooldown 0 a flipped decal on this 30-pixel tile sets
                        // it to 8; otherwise each step prints two prints and lowers it.
                        if(mode != 3 && GameState.running){
                            // Decals are matched by dividing their position by 30.
                            if(cooldown == 0){
                                byte col = tileX;
                                byte row = tileY;
                                boolean onSoftGround = false;
                                if(Game.decals != null){
                                    for(int index = 0; index < Game.decals.size(); ++index){
                                        MapEntity decal;
                                        if((decal = (MapEntity)Game.decals.elementAt(index)).flipped && decal.x / 30 == col && decal.y / 30 == row){
                                            onSoftGround = true;
                                            break;
                                        }
                                    }
                                }
                                if(onSoftGround){
                                    cooldown = 8;
                                }
                            } else if(Game.footprintSprite != null){
                                byte frame = -1;
                                if(facing == 2){
                                    frame = 4;
                                } else if(facing == 0){
                                    frame = 0;
                                } else if(facing == 1){
                                    frame = 2;
                                } else if(facing == 3){
                                    frame = 6;
                                }
                                if(frame >= 0){
                                    // Prints from cooldown 4 down to 1 use the second frame set.
                                    if(cooldown < 5){
                                        frame += 8;
                                    }
                                    cooldown--;
                                    new MapEntity(new Animation(Game.footprintSprite), scaledX / 10 - 1 + GameState.random.nextInt(3) - 8, scaledY / 10 + 10 + GameState.random.nextInt(5), GameState.scrollX, false).tile.playFrames(new byte[]{frame}, false, false, (byte)1);
                                    new MapEntity(new Animation(Game.footprintSprite), scaledX / 10 - 1 + GameState.random.nextInt(3) + 8, scaledY / 10 + 4 + GameState.random.nextInt(5), GameState.scrollX, false).tile.playFrames(new byte[]{(byte)(frame + 1)}, false, false, (byte)1);
                                }
                            }
                        }
                    }
                    // A jumping unit that comes down (2 pixels or lower) on a pad tile, category 2
                    // in ItemType, bounces again in the pad's direction for its number of cells.
                    landing:
                    if((Game.isHost || Game.isOffline()) && jumping && knockback / 10 <= 2 && Unit.map != null && Actor.isValidTile(tileX, tileY) && Unit.map[tileX][tileY] == 1){
                        jumping = false;
                        byte col = tileX;
                        byte row = tileY;
                        ItemType pad;
                        if((pad = ItemType.find(col, row)) != null && pad.category == 2){
                            Unit padUnit;
                            if((padUnit = Unit.findAt(col, row)) != null && padUnit.type == 1){
                                padUnit.sprite3.playRange(false, false, (byte)2);
                                if(Game.isOffline()){
                                    stuckCount++;
                                    // Offline, an eighth bounce in a row without leaving mode 3
                                    // queues health 0 instead.
                                    if(stuckCount > 7){
                                        queueDamage(0, -1, -1, false, false);
                                        break landing;
                                    }
                                }
                            }
                            if(Game.isHost || Game.isOffline()){
                                // Bouncing from the pad replaces the current push with a new one.
                                startMove(col, row, pad.rank, pad.slot, true, false, true, (byte)0, (byte)-1, (byte)1, (byte)0);
                            }
                        }
                    }
                    // Walking eases speed by a tenth of baseSpeed per frame: from 0 to 40 takes 10
                    // frames of 4 each. Pushes move at baseSpeed at once.
                    if(mode == 2){
                        if(currentSpeed < baseSpeed){
                            currentSpeed += baseSpeed / 10;
                            if(currentSpeed >= baseSpeed){
                                currentSpeed = baseSpeed;
                            }
                        } else if(currentSpeed > baseSpeed){
                            currentSpeed -= baseSpeed / 10;
                            if(currentSpeed <= baseSpeed){
                                currentSpeed = baseSpeed;
                            }
                        }
                    } else {
                        currentSpeed = baseSpeed;
                    }
                    // Pushes travel along moveDirection, everything else along facing.
                    byte dir = facing;
                    if(mode == 3){
                        dir = moveDirection;
                    }
                    switch(dir){
                    case 0:
                        velocityX = 0;
                        velocityY = currentSpeed;
                        break;
                    case 1:
                        velocityX = -currentSpeed;
                        velocityY = 0;
                        break;
                    case 2:
                        velocityX = 0;
                        velocityY = -currentSpeed;
                        break;
                    case 3:
                        velocityX = currentSpeed;
                        velocityY = 0;
                        break;
                    default:
                        break;
                    }
                    // Crossing 300 completes one cell and decides whether to continue.
                    moveProgress += currentSpeed;
                    if(moveProgress > 300){
                        if(freshMove){
                            freshMove = false;
                        }
                        // Each cell of a push uses up one step; at 0 the push stops.
                        if(mode == 3){
                            stepsLeft--;
                            if(stepsLeft <= 0){
                                moveBlocked = true;
                            } else {
                                moveBlocked = false;
                            }
                        }
                        // Stops if the next cell cannot be entered.
                        if(!moveBlocked){
                            moveBlocked = !canMoveDir(tileX, tileY, dir);
                        }
                        // Jumps fly over blocked cells until their steps run out; slides pass
                        // category 6 items, and a slide stopped by a structure with a queued stun
                        // stuns the unit and holds 15 damage for resetMove to apply.
                        if(mode == 3 && stepsLeft > 0){
                            if(isJump){
                                moveBlocked = false;
                            } else if(moveBlocked){
                                byte col = BotAi.stepColumn(moveDirection, tileX);
                                byte row = BotAi.stepRow(moveDirection, tileY);
                                ItemType item;
                                if((item = ItemType.find(col, row)) != null && item.category == 6){
                                    moveBlocked = false;
                                }
                                // pendingAction is cleared once used, so the stun fires once per
                                // push.
                                if(moveBlocked && (Game.isHost || Game.isOffline()) && Actor.isValidTile(col, row) && Game.tiles[col][row].structure != null && pendingAction != 0){
                                    pendingDelay = 15;
                                    setDefending(pendingAction);
                                    pendingAction = 0;
                                }
                            }
                        }
                        // Before walking or sliding into a tile marked 1 in Unit.map, the pickup
                        // there is triggered.
                        if((mode == 2 || mode == 3 && !isJump) && Unit.map != null){
                            byte aheadDir = mode == 3 ? moveDirection : facing;
                            byte col = BotAi.stepColumn(aheadDir, tileX);
                            byte row = BotAi.stepRow(aheadDir, tileY);
                            if(Actor.isValidTile(col, row) && Unit.map[col][row] == 1){
                                boolean trigger = true;
                                // A client triggers only for its own player while canAct is false,
                                // and tells the host its position first.
                                if(!Game.isHost && !Game.isOffline()){
                                    if(Game.player != this || canAct){
                                        trigger = false;
                                    }
                                    if(trigger){
                                        Game.session.sendPosition(unitId, tileX, tileY);
                                    }
                                } else if((Game.isHost || Game.isOffline()) && !canAct){
                                    trigger = false;
                                    if(Game.player == this || targetUnit != null){
                                        trigger = true;
                                    }
                                }
                                if(mode == 2 && moveBlocked){
                                    trigger = false;
                                }
                                if(trigger && Unit.findAt(col, row) != null){
                                    triggerTile(false, col, row, false, true);
                                }
                            }
                        }
                        // Reaching the reserved cell stops the unit and clears the reservation.
                        if(reservedCol != -1 && tileX == reservedCol && tileY == reservedRow){
                            reservedRow = -1;
                            reservedCol = -1;
                            moveBlocked = true;
                        }
                        // A walk ends at the next cell once canAct is set; the player's controls
                        // are reset.
                        if(mode == 2 && canAct && !moveBlocked){
                            if(Game.player == this){
                                Game.session.resetControls();
                            }
                            moveBlocked = true;
                        }
                        // A pending stun stops the unit so the stun can start.
                        if((Game.isHost || Game.isOffline()) && deathTimer > 0){
                            moveBlocked = true;
                        }
                        if(pathPending && !moveBlocked){
                            pathPending = false;
                        }
                        // Stopping ends the move, then starts a pending stun or, online, reports
                        // the final tile of player and AI units.
                        if(moveBlocked){
                            resetMove();
                            // This is where a stun received while moving starts.
                            if(deathTimer > 0){
                                beginDeathTimer();
                            } else if(!Game.isOffline() && (Game.player == this || targetUnit != null)){
                                Game.session.sendPosition(unitId, tileX, tileY);
                            }
                        } else {
                            targetCol += GameState.dxTable[dir];
                            targetRow += GameState.dyTable[dir];
                            // Keeps the overshoot: 320 continues the next cell at 20.
                            moveProgress -= 300;
                            // Walks and slides claim the next cell; jumps do not.
                            if(mode == 2 || mode == 3 && !isJump){
                                updateOccupancy();
                            }
                        }
                    }
                }
                // Actor applies the velocity set above, then the body animation advances.
                super.move();
                bodySprite.tick();
            }
        } else if(effectSprite != null){
            effectSprite.tick();
            if(kind == 0){
                // Kind 0 waits for the drop from issueOrder to land and the animation to stop.
                if(!knockedBack && !effectSprite.running){
                    // The last shell frame makes the unit active and throws five shell pieces;
                    // otherwise frames 1, 1, 2 play and the player's screen shakes.
                    if(effectSprite.frame >= Game.heroHatchSprite.frameCount - 1){
                        state = 0;
                        canAct = false;
                        if(Game.shellPieces != null){
                            int speedX = -(3 + GameState.random.nextInt(7));
                            Projectile shell = new Projectile(Game.shellPieces, (byte)0, (byte)-1, (byte)-1, scaledX / 10 - 5, scaledY / 10 + 5, 300, (byte)70, (byte)15, true, true);
                            shell.cooldown = GameState.scrollX;
                            shell.launch(speedX * 10, 0, GameState.random.nextInt(5) * 10);
                            Game.session.addParticle(shell, false);
                            int speedX2 = 3 + GameState.random.nextInt(7);
                            shell = new Projectile(Game.shellPieces, (byte)1, (byte)-1, (byte)-1, scaledX / 10 + 5, scaledY / 10 + 5, 300, (byte)70, (byte)15, true, true);
                            shell.cooldown = GameState.scrollX;
                            shell.launch(speedX2 * 10, 0, GameState.random.nextInt(5) * 10);
                            Game.session.addParticle(shell, true);
                            int speedX3 = -(10 + GameState.random.nextInt(15));
                            int speedY3 = GameState.random.nextInt(10) - GameState.random.nextInt(10);
                            shell = new Projectile(Game.shellPieces, (byte)2, (byte)-1, (byte)-1, scaledX / 10 - 5, scaledY / 10 - 7, 50, (byte)70, (byte)15, true, true);
                            shell.cooldown = GameState.scrollX;
                            shell.launch(speedX3 * 10, speedY3 * 10, GameState.random.nextInt(4) * 10);
                            Game.session.addParticle(shell, false);
                            int speedX4 = GameState.random.nextInt(20) - GameState.random.nextInt(20);
                            int speedY4 = GameState.random.nextInt(10) - GameState.random.nextInt(10);
                            shell = new Projectile(Game.shellPieces, (byte)3, (byte)-1, (byte)-1, scaledX / 10, scaledY / 10 - 5, 50, (byte)70, (byte)15, true, true);
                            shell.cooldown = GameState.scrollX;
                            shell.launch(speedX4 * 10, speedY4 * 10, GameState.random.nextInt(4) * 10);
                            Game.session.addParticle(shell, true);
                            int speedX5 = 10 + GameState.random.nextInt(15);
                            int speedY5 = GameState.random.nextInt(10) - GameState.random.nextInt(10);
                            shell = new Projectile(Game.shellPieces, (byte)4, (byte)-1, (byte)-1, scaledX / 10 + 5, scaledY / 10 - 7, 50, (byte)70, (byte)15, true, true);
                            shell.cooldown = GameState.scrollX;
                            shell.launch(speedX5 * 10, speedY5 * 10, GameState.random.nextInt(4) * 10);
                            Game.session.addParticle(shell, true);
                        }
                        if(Actor.isInsideRegion(tileX, tileY)){
                            GameState.soundManager.playSound(GameState.eggSoundId, 0);
                        }
                        if(!Game.isHost && !Game.isOffline() && Game.player == this){
                            Game.session.notifySpawned();
                        }
                    } else {
                        effectSprite.playFrames(new byte[]{1,1,2}, false, false, (byte)0);
                        if(Game.player == this){
                            Game.shakeScreen(20, 20);
                        }
                    }
                }
            } else if(isCavalry() && !effectSprite.running){
                if(effectSprite.frame >= Game.creatureHatchSprite.frameCount - 1){
                    // At the last frame a relocating unit closes the shell; otherwise it becomes
                    // active, leaves remains and, as a client player, tells the session.
                    if(state == 2){
                        effectSprite.playFrames(reverseFrames, false, false, (byte)1);
                    } else {
                        state = 0;
                        canAct = false;
                        if(Game.creatureHatchRemains != null){
                            new MapEntity(Game.creatureHatchRemains, (byte)0, scaledX / 10, scaledY / 10, GameState.scrollX);
                        }
                        if(!Game.isHost && !Game.isOffline() && Game.player == this){
                            Game.session.notifySpawned();
                        }
                    }
                } else if(state == 2){
                    if(Game.tick - orderTime >= 20L){
                        issueOrder(moveTargetCol, moveTargetRow, false);
                    }
                } else {
                    // Otherwise the shell wobbles, using idleFrames once after beginMove and
                    // deathFrames after that.
                    effectSprite.playFrames(walkSwitch ? idleFrames : deathFrames, false, false, (byte)1);
                    walkSwitch = false;
                }
            }
        }
        barCapLeft.tick();
        barMiddle.tick();
        barCapRight.tick();
        // Every other tick each animating pip moves one frame toward its target, so 7 to 0 takes
        // 14 ticks; at the target the animation stops.
        if(Game.tick % 2L == 0L){
            for(int i = 0; i < barTarget.length; ++i){
                if(barTarget[i] != -1){
                    if(barCurrent[i] > barTarget[i]){
                        barCurrent[i]--;
                    }
                    if(barCurrent[i] < barTarget[i]){
                        barCurrent[i]++;
                    }
                    if(barCurrent[i] == barTarget[i]){
                        barTarget[i] = -1;
                    }
                }
            }
        }
        // The bar anchor sits 30 pixels above the unit plus its height and closes a third of the
        // gap per frame: a 30-pixel gap shrinks to 20, then 14. Gaps under 3 snap.
        int dx = scaledX / 10 - drawX;
        int dy = scaledY / 10 - drawY - 30 - knockbackOffset;
        if(Math.abs(dx) < 3){
            drawX = scaledX / 10;
        } else {
            drawX += dx / 3;
        }
        if(Math.abs(dy) < 3){
            drawY = scaledY / 10 - 30 - knockbackOffset;
        } else {
            drawY += dy / 3;
        }
        // After hpBarUntil the bar closes: the caps animate to frame 7 and pips back to 7 or 15,
        // and once the closed caps stop the bar is hidden.
        if(hpBarVisible){
            // The first stop at frame 0 starts closing; the next stop, at frame 7, hides the bar.
            if(Game.tick - hpBarUntil >= 0L){
                if(!barCapLeft.running){
                    if(barCapLeft.frame != 0){
                        hpBarVisible = false;
                        return;
                    }
                    barCapLeft.moveTo((byte)7, (byte)3);
                    barMiddle.moveTo((byte)7, (byte)3);
                    barCapRight.moveTo((byte)7, (byte)3);
                    for(int i = 0; i < barTarget.length; ++i){
                        if(barSegments[i] == 2){
                            barTarget[i] = 7;
                        } else {
                            barTarget[i] = 15;
                        }
                    }
                }
            } else if(barCapLeft.frame == 0 && wasHurt){
                wasHurt = false;
                updateHpSegments(true);
            }
        }
    }

    /**
     * Draws the shadow, then the body and overlays for active units, or the shell for spawning
     * ones.
     */
    public final void paint(Graphics graphics){
        // Shielded units are hidden from everyone except their own player.
        if(!shielded || shielded && Game.player == this){
            Sprite shadow = Game.shadowSprite;
            if(kind == 2){
                shadow = Game.type2Shadow;
            }
            if(kind == 3){
                shadow = Game.type3Shadow;
            }
            if(shadow != null){
                byte shadowFrame;
                // Higher units use smaller shadow frames: offset 45 gives frame 2, with 3 as the
                // highest; shielded units always use 3.
                if((shadowFrame = (byte)(knockbackOffset / 20)) > 3){
                    shadowFrame = 3;
                }
                if(shielded){
                    shadowFrame = 3;
                }
                shadow.frameIndex = shadowFrame;
                shadow.setDrawPosition(scaledX / 10 - Game.cameraX - shadow.frameWidth / 2, scaledY / 10 + 7 - shadow.frameHeight / 2 - Game.cameraY);
                shadow.draw(graphics);
            }
        }
        // Active units draw the buff glow, body and overlays, then return.
        if(state == 0){
            byte offX = 0;
            byte offY = 0;
            // The shake is drawn against the facing: facing 0 moves the body up.
            if(bleedLevel != 0){
                switch(facing){
                case 0:
                    offY = (byte)-bleedLevel;
                    break;
                case 1:
                    offX = bleedLevel;
                    break;
                case 2:
                    offY = bleedLevel;
                    break;
                case 3:
                    offX = (byte)-bleedLevel;
                    break;
                default:
                    break;
                }
            }
            // The ground buff glow is drawn only for combatants below 20 pixels.
            if(isCombatant() && buffed && Game.buffEffect != null && knockbackOffset < 20){
                Game.buffEffect.frameIndex = 0;
                Game.buffEffect.setDrawPosition(scaledX / 10 - Game.cameraX - Game.buffEffect.frameWidth / 2, scaledY / 10 - Game.buffEffect.frameHeight / 2 + 5 - Game.cameraY);
                Game.buffEffect.draw(graphics);
            }
            // A shielded player sees only its overlays, not its body.
            if(!shielded || shielded && Game.player == this){
                if(!shielded){
                    bodySprite.paintAt(graphics, scaledX / 10 - Game.cameraX + offX, scaledY / 10 - Game.cameraY - knockbackOffset + offY);
                }
                if(isCombatant()){
                    if(secondaryEffect != null && secondaryEffect.suspended){
                        secondaryEffect.paint(graphics);
                    }
                    // The hero shows a wound overlay below two thirds of maxHp and a heavier one
                    // below half; for maxHp 90 that is below 60 and below 45.
                    if(kind == 0 && Game.woundOverlay != null && currentHp < 2 * maxHp / 3){
                        Game.woundOverlay.paint(graphics, this);
                        if(currentHp < maxHp / 2){
                            Game.heavyWoundOverlay.paint(graphics, this);
                        }
                    }
                    if(!shielded && secondaryOverlay != null){
                        secondaryOverlay.paint(graphics, this);
                    }
                    if(overlay != null){
                        overlay.paint(graphics, this);
                    }
                }
            }
            return;
        }
        // Spawning states draw only the shell at the body position.
        if((state == 1 || state == 2) && effectSprite != null){
            effectSprite.paintAt(graphics, scaledX / 10 - Game.cameraX, scaledY / 10 - Game.cameraY - knockbackOffset);
        }
    }

    /**
     * Draws the health bar of an active unit centred on drawX, with one middle piece per pip
     * beyond two and pips 6 pixels apart. Draws debug text when the session's debug level is not
     * 0.
     */
    public final void drawHpBar(Graphics graphics){
        // During online spawn protection the bar is reopened each frame for one tick, keeping it
        // shown.
        if(!Game.isOffline() && kind == 0 && state == 0 && Game.tick - lastRestTick <= restInterval && !hpBarVisible){
            startHpBar(1);
        }
        // Counts pips up to the first absent one.
        if(hpBarVisible && state == 0 && barSegments != null){
            byte count = 0;
            for(byte k = 0; k < barSegments.length && barSegments[k] != -1; ++k){
                count++;
            }
            // Three pips give one middle piece; the caps sit on either side of the middle span.
            int span = (count - 2) * barMiddle.width;
            barCapLeft.paintAt(graphics, drawX - Game.cameraX + 1 - span / 2 - barCapLeft.width / 2 - 1, drawY - Game.cameraY);
            for(byte k = 0; k < count - 2; ++k){
                barMiddle.paintAt(graphics, drawX - Game.cameraX + 1 - span / 2 + barMiddle.width / 2 + k * barMiddle.width, drawY - Game.cameraY);
            }
            barCapRight.paintAt(graphics, drawX - Game.cameraX + 1 + span / 2 + barCapLeft.width / 2, drawY - Game.cameraY);
            if(count > 0){
                for(byte k = 0; k < barSegments.length; ++k){
                    if(barCurrent[k] != -1 && (barSegments[k] == 1 || barSegments[k] == 2)){
                        Sprite pip;
                        if(k >= 3){
                            pip = Game.bonusHpPip;
                        } else {
                            pip = Game.hpPip;
                        }
                        pip.frameIndex = barCurrent[k];
                        // Overheal pips, index 3 and up, use the bonus pip sprite.
                        pip.setDrawPosition(drawX + 1 - Game.cameraX - count * barMiddle.width / 2 + k * 6, drawY - Game.cameraY - pip.frameHeight / 2);
                        pip.draw(graphics);
                    }
                }
            }
        }
        // Debug text above the unit shows its controller's reverse value or a dash.
        if(Game.session.debugLevel != 0){
            graphics.setColor(16777215);
            graphics.drawString(new StringBuffer("take=").append(targetUnit == null ? "-" : (new StringBuffer()).append(targetUnit.reverse).toString()).toString(), scaledX / 10 - Game.cameraX, scaledY / 10 - Game.cameraY - 50, 17);
        }
    }

    /**
     * With music allowed, side 0 shows 7 and other sides 2; otherwise the side modulo 9, which is
     * -1 for side -1.
     */
    public final int getDisplayNumber(){
        if(GameState.isMusicAllowed()){
            if(side == 0){
                return 7;
            }
            return 2;
        }
        return side % 9;
    }

    // Updates the overlay icon shown above the unit.
    private void updateOverlay(byte type, boolean flag1, boolean flag2){
        // Kinds 5, 6 and 7 always show their own overlay, ignoring the request.
        if(kind == 6){
            overlay = null;
            secondaryOverlay = Game.type6Overlay;
            return;
        }
        if(kind == 7){
            overlay = null;
            secondaryOverlay = Game.type7Overlay;
            return;
        }
        if(kind == 5){
            overlay = null;
            secondaryOverlay = Game.type5Overlay;
            return;
        }
        // Type 0 removes both overlays.
        if(type == 0){
            overlay = null;
            secondaryOverlay = null;
            return;
        }
        // Buff: shown only if not shielded; removing it with flag2 falls back to the shield, then
        // the overlay status.
        if(type == 1){
            if(flag1){
                if(shielded){
                    return;
                }
                overlay = Game.buffOverlay;
            } else {
                if(flag2){
                    overlay = null;
                }
                if(shielded){
                    type = 2;
                    flag1 = true;
                }
                if(hasStatus && statusFlag){
                    type = 3;
                    flag1 = true;
                }
            }
        }
        // Shield: shown only if not buffed; removing it falls back to the overlay status.
        if(type == 2){
            if(flag1){
                if(buffed){
                    return;
                }
                overlay = Game.shieldOverlay;
            } else {
                if(flag2){
                    overlay = null;
                }
                if(hasStatus && statusFlag){
                    type = 3;
                    flag1 = true;
                }
            }
        }
        // Slow: shown only without buff or shield; removing it falls back to the overlay status.
        if(type == 5){
            if(flag1){
                if(buffed || shielded){
                    return;
                }
                overlay = Game.slowOverlay;
            } else {
                if(flag2){
                    overlay = null;
                }
                if(hasStatus && statusFlag){
                    type = 3;
                    flag1 = true;
                }
            }
        }
        // Status shows only when no other overlay is present, and its removal clears only its own
        // overlay.
        if(type == 3){
            if(flag1){
                if(overlay != null){
                    return;
                }
                overlay = Game.statusOverlay;
                return;
            }
            if(overlay == Game.statusOverlay){
                overlay = null;
            }
        }
    }

    /**
     * Stores a transliterated label and a tooltip truncated to the menu width minus 80.
     */
    public final void setText(String text){
        label = GameState.transliterate(text);
        tooltip = GameState.truncateText(text, GameState.menuIndex - 80, GameState.bitmapFont);
    }

    /**
     * Builds "^", the display number and "~ " for text rendering.
     */
    public final String getTagText(){
        return new StringBuffer("^").append(getDisplayNumber()).append("~ ").toString();
    }

    /**
     * Use limit for ability types 0, 1, 10, 11, 12 and 13, or -1 for no limit. Types 0 and 1 at
     * level 2 allow 5 uses.
     */
    public final int getRange(int type){
        if(type == 10){
            return 3 + statLevels[8];
        }
        if(type == 0 || type == 1){
            return 3 + statLevels[1];
        }
        if(type == 11){
            return 3 + statLevels[7];
        }
        if(type == 12){
            return 3;
        }
        if(type == 13){
            return 3;
        }
        return -1;
    }

    /**
     * Kind 0 gains 15 per level 0, so level 2 gives 120. Kind 2 and unlisted kinds return -1,
     * which move treats as immune to damage.
     */
    public final int getBaseMaxHp(){
        if(kind == 0){
            return 90 + 15 * statLevels[0];
        }
        if(kind == 1){
            return 90;
        }
        if(kind == 3){
            return 50;
        }
        if(kind == 2){
            return -1;
        }
        if(kind == 4){
            return 240;
        }
        if(kind == 5){
            return 60;
        }
        if(kind == 6){
            return 120;
        }
        if(kind == 7){
            return 90;
        }
        if(kind == 8){
            return 90;
        }
        if(kind == 9){
            return 30;
        }
        return -1;
    }

    /**
     * Static so it can be shown without a unit; null gives the level 0 value. Types 1, 4, 6 and 8
     * take 1.5 times their pair: type 1 at level 2 is 90 + 36 = 126, then 189.
     */
    public static int getCooldown(Unit3 unit, int type){
        int result = 0;
        if(type == 0 || type == 1){
            result = 90;
            if(unit != null){
                result = 90 + 18 * unit.statLevels[1];
            }
            // Multiplies by 3 and shifts right by 1, for 1.5 times rounded down.
            if(type == 1){
                result = (result * 3) >> 1;
            }
        } else if(type == 3 || type == 4){
            result = 30;
            if(unit != null){
                result = 30 + 6 * unit.statLevels[3];
            }
            if(type == 4){
                result = (result * 3) >> 1;
            }
        } else if(type == 5 || type == 6){
            result = 60;
            if(unit != null){
                result = 60 + 12 * unit.statLevels[4];
            }
            if(type == 6){
                result = (result * 3) >> 1;
            }
        } else if(type == 2){
            result = 15;
            if(unit != null){
                result = 15 + 5 * unit.statLevels[2];
            }
        } else if(type == 11){
            result = 60;
            if(unit != null){
                result = 60 + 12 * unit.statLevels[7];
            }
        } else if(type == 9){
            result = 90;
            if(unit != null){
                result = 90 + 18 * unit.statLevels[6];
            }
        } else if(type == 7 || type == 8){
            result = 90;
            if(unit != null){
                result = 90 + 18 * unit.statLevels[5];
            }
            if(type == 8){
                result = (result * 3) >> 1;
            }
        } else if(type == 12){
            result = 90;
        } else if(type == 13){
            result = 60;
        }
        return result;
    }

    /**
     * 3 plus level 7, or 3 without a unit; the same value getRange gives type 11.
     */
    public static int getMoveCost(Unit3 unit){
        int cost = 3;
        if(unit != null){
            cost = 3 + unit.statLevels[7];
        }
        return cost;
    }

    /**
     * Type 2 gives 5 plus level 2, or 5 without a unit; other types give 0.
     */
    public static int getBonus(Unit3 unit, int type){
        if(type == 2){
            int bonus = 5;
            if(unit != null){
                bonus = 5 + unit.statLevels[2];
            }
            return bonus;
        }
        return 0;
    }

    /**
     * 15 per level 9, used in ram damage; kinds without stat arrays have null statLevels, and the
     * caught exception makes that 0.
     */
    private int getHeal(){
        try {
            return 0 + 15 * statLevels[9];
        } catch(Exception e){
            return 0;
        }
    }
}
