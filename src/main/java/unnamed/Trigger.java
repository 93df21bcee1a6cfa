/*
 * Map regions that each register themselves in Game.triggers when built and run an action chosen
 * by actionType. update, while the trigger is armed, holds one unit that passes the filter and is
 * inside the region, or facing into it. For a plain region, picking up that unit calls activate.
 * activate may defer through timer, then runs the action and can arm or activate the trigger whose
 * origin matches linkX and linkY, or the target cell for actions 1, 2, 8 and 10. Triggers reach
 * one another only through Game.triggers, Game.cursor and the static stateFlag, and the first
 * match in list order wins.
 */
package unnamed;

/**
 * Rectangular map region that watches for units inside it and, when
 * triggered, performs its action. A trigger can arm or fire the trigger
 * it links to, so triggers can be chained.
 */
public final class Trigger {

    private byte originX, originY; // Top-left corner of the region
    /**
     * Selects the branch in activate: 1 arms, 2 activates and 8 resets then activates the trigger
     * at the target cell; 3 and 4 set the game flag; 5 and 6 drive the cursor; 7 damages; 9 wakes
     * spawners; 10 waits for balanced counts; 11 hides pawns.
     */
    private byte actionType;
    private byte filterMode; // Which units can set the trigger off
    /**
     * Extent in cells; with originX 2 and width 3, containsPoint accepts x values 2, 3 and 4.
     */
    private byte width, height;
    private byte targetX, targetY; // Cell the action works on
    private byte linkX, linkY; // Origin of the linked trigger
    /**
     * The constructor reads bit indexes 0 to 3 from GameState.bitIndices as armed,
     * hasSpawnTypeOne, hasSpawnTypeTwo and hasSpawnTypeThree; other indexes are ignored.
     */
    private byte flagBits;
    private byte count; // Remaining activations; 0 means unlimited
    /**
     * Multiplied by 25 to give timer, so a delay of 4 gives 100.
     */
    private byte delay;
    /**
     * Unit currently holding the region; while set, update does not scan for another unit or
     * activate again.
     */
    private Unit3 current;
    /**
     * When set, the linked trigger is activated with the same unit instead of only being armed.
     */
    private boolean hasSpawnTypeOne;
    public boolean hasSpawnTypeTwo;
    /**
     * Makes update test the cell a unit faces rather than the unit's own cell.
     */
    public boolean hasSpawnTypeThree;
    /**
     * While false, activate still runs the action but skips chaining, counting and timer reset.
     */
    private boolean enabled = true;
    public boolean done;
    /**
     * Game.currentTime at the last call where the action 10 counts were unbalanced.
     */
    private long lastTick;
    public boolean waiting;
    /**
     * While positive, activate only stores the unit in pending and sets waiting; this class never
     * lowers it.
     */
    public long timer;
    private boolean hasLink;
    private boolean infinite;
    /**
     * update does nothing until this is set by flag bit 0 or by another trigger's action or link.
     */
    private boolean armed;
    /**
     * Shared by every trigger: raised by constructing any action 10 trigger, cleared when any of
     * them balances.
     */
    public static boolean stateFlag = false;
    public Unit3 pending;

    public Trigger(byte originX, byte originY, byte actionType, byte filterMode, byte width, byte height, byte targetX, byte targetY, byte linkX, byte linkY, byte flagBits, byte count, byte delay) {
        this.originX = originX;
        this.originY = originY;
        this.actionType = actionType;
        this.filterMode = filterMode;
        // Without the feature, mode 0 (the selected unit) becomes mode 3 (units with side at least
        // 0).
        if ((!Game.hasFeature() && this.filterMode == 0)) {
            this.filterMode = 3;
        }
        if (this.filterMode == 1) {
            armed = false;
        }
        this.width = width;
        this.height = height;
        this.targetX = targetX;
        this.targetY = targetY;
        // These actions work on the target cell, which must be on the map
        if (!Actor.isValidTile(this.targetX, this.targetY) && (this.actionType == 1 || this.actionType == 2
            || this.actionType == 5 || this.actionType == 6)) {
            done = true;
        }
        this.linkX = linkX;
        this.linkY = linkY;
        // Off-map links leave hasLink false, so activate never chains.
        if (Actor.isValidTile(this.linkX, this.linkY)) {
            hasLink = true;
        }
        this.flagBits = flagBits;
        // Initialize flags from the bitmask
        int[] selBits = null;
        if ((selBits = GameState.bitIndices(this.flagBits)) != null) {
            armed = false;
            hasSpawnTypeOne = false;
            hasSpawnTypeTwo = false;
            hasSpawnTypeThree = false;
            for (int i = 0; i < selBits.length; i++) {
                switch (selBits[i]) {
                    case 0:
                        armed = true;
                        break;
                    case 1:
                        hasSpawnTypeOne = true;
                        break;
                    case 2:
                        hasSpawnTypeTwo = true;
                        break;
                    case 3:
                        hasSpawnTypeThree = true;
                        break;
                }
            }
        }
        // Action 10 triggers start disabled and raise the shared flag until their counts balance.
        if (this.actionType == 10) {
            enabled = false;
            stateFlag = true;
        }
        this.count = count;
        // A count of 0 means the trigger never finishes; a count of 3 allows three enabled
        // activations.
        if (this.count == 0) {
            infinite = true;
        }
        this.delay = delay;
        // Even the first activation is deferred when delay is positive; delay 2 gives a timer of
        // 50.
        timer = this.delay * 25;
        waiting = false;
        current = null;
        // Order in this list decides which trigger wins when several share the origin another
        // trigger looks up.
        Game.triggers.addElement(this);
    }

    /**
     * Polls once per call: keeps or drops the held unit, picks a new one in Game.units order, and
     * marks the cursor dirty.
     */
    public final void update() {
        if (!armed || Game.units == null) {
            return;
        }
        // Action 10 calls activate on every update while armed, whether or not any unit is
        // present.
        if (actionType == 10) {
            activate(null);
        }
        // Dropping a unit that left the region lets the scan below pick a unit again, so a unit
        // that stays inside activates only once.
        if (current != null) {
            if (hasSpawnTypeThree) {
                if (!canMoveToward(current)) {
                    current = null;
                }
            } else {
                if (!containsPoint(current.tileX, current.tileY)) {
                    current = null;
                }
            }
        }
        // Only plain regions activate here; with hasSpawnTypeTwo or hasSpawnTypeThree set, the
        // unit is only recorded, and action 5 reads those flags instead.
        if (current == null) {
            for (int i = 0; i < Game.units.size(); i++) {
                Unit3 u = null;
                if ((u = (Unit3) Game.units.elementAt(i)) != null) {
                    if (passesFilter(u)) {
                        if (hasSpawnTypeThree) {
                            if (canMoveToward(u)) {
                                current = u;
                                if (!hasSpawnTypeThree && !hasSpawnTypeTwo) {
                                    activate(current);
                                }
                                break;
                            }
                        } else {
                            if (containsPoint(u.tileX, u.tileY)) {
                                current = u;
                                if (!hasSpawnTypeThree && !hasSpawnTypeTwo) {
                                    activate(current);
                                }
                                break;
                            }
                        }
                    }
                }
            }
        }
        // Flag the cursor when it is over this region while a unit is inside
        if (containsPoint(Game.cursor.cursorX, Game.cursor.cursorY)) {
            if (current != null) {
                Game.cursor.dirty = true;
            }
        }
    }

    /**
     * Runs this trigger's action with newUnit, which may be null, then, when enabled, follows the
     * link, uses up one count and restarts the timer.
     */
    public final void activate(Unit3 newUnit) {
        if (timer > 0) {
            pending = newUnit;
            waiting = true;
            return;
        }
        boolean broadcast = false;
        boolean reset = false;
        // The cases fall through: 8 sets reset and broadcast, 2 sets broadcast, and both then
        // share case 1's search for the first trigger whose origin is the target cell.
        switch (actionType) {
            case 8: // Falls through
                reset = true;
            case 2: // Falls through
                broadcast = true;
            case 1:
                if (Game.triggers == null) {
                    break;
                }
                for (int i = 0; i < Game.triggers.size(); i++) {
                    Trigger t = null;
                    if ((t = (Trigger) Game.triggers.elementAt(i)) != null) {
                        if (t.originX == targetX && t.originY == targetY) {
                            if (broadcast) {
                                if (reset) {
                                    // A zero timer lets the target's own activate run at once
                                    // instead of storing the unit and waiting.
                                    if (t.timer != 0) {
                                        t.timer = 0;
                                    }
                                }
                                t.activate(newUnit);
                            } else {
                                t.armed = true;
                            }
                            break;
                        }
                    }
                }
                break;
            case 3:
                Game.setFlag(true);
                break;
            case 4:
                Game.setFlag(false);
                break;
            // Moves the cursor to the target cell and picks reservedCol from the first live
            // trigger covering it: 1 or 2 for a hasSpawnTypeTwo or hasSpawnTypeThree trigger that
            // is armed or is this trigger's link, 3 for this trigger's plain link with a positive
            // delay, otherwise 0.
            case 5:
                byte tempX = targetX;
                byte tempY = targetY;
                Game.cursor.reservedCol = 0;
                Game.cursor.cursorX = tempX;
                Game.cursor.cursorY = tempY;
                Game.cursor.reservedRow = 0;
                // Count triggers covering the target cell in the 1st pass,
                // collect them in the 2nd pass
                Trigger[] ct = null;
                if (Game.triggers != null) {
                    // The first pass counts matches so the array can be sized exactly; the second
                    // pass fills it in the same order.
                    for (int j = 0; j < 2; j++) {
                        int rr = 0;
                        for (int i = 0; i < Game.triggers.size(); i++) {
                            Trigger t = null;
                            if ((t = (Trigger) Game.triggers.elementAt(i)) != null) {
                                if (!t.done) {
                                    if (t.containsPoint(tempX, tempY)) {
                                        if (j == 1) {
                                            ct[rr] = t;
                                        }
                                        rr++;
                                    }
                                }
                            }
                        }
                        if (j == 0) {
                            if (rr > 0) {
                                ct = new Trigger[rr];
                            } else {
                                ct = null;
                            }
                        }
                    }
                }
                if (ct != null) {
                    for (int i = 0; i < ct.length; i++) {
                        if (ct[i] != null) {
                            if (ct[i].hasSpawnTypeTwo || ct[i].hasSpawnTypeThree) {
                                if (ct[i].armed || (!ct[i].armed && hasLink && ct[i].originX == linkX && ct[i].originY == linkY)) {
                                    if (ct[i].hasSpawnTypeTwo) {
                                        Game.cursor.reservedCol = 1;
                                        break;
                                    } else if (ct[i].hasSpawnTypeThree) {
                                        Game.cursor.reservedCol = 2;
                                        break;
                                    }
                                }
                            } else if (hasLink && ct[i].originX == linkX && ct[i].originY == linkY && ct[i].delay > 0) {
                                Game.cursor.reservedCol = 3;
                                break;
                            }
                        }
                    }
                }
                break;
            case 6:
                // Clears the cursor column to -1 without moving the cursor.
                Game.cursor.reservedCol = -1;
                break;
            case 7: {
                // Half the unit's current hp, rounded down, but at least 1: hp 7 gives 3, hp 1
                // gives 1.
                if (newUnit != null) {
                    int rDmg;
                    if ((rDmg = (newUnit.currentHp / 2)) == 0) {
                        rDmg = 1;
                    }
                    newUnit.queueDamage(rDmg, -1, -1, true, false);
                }
                break;
            }
            // Marks every spawner standing on the target cell as active, collected with the same
            // two-pass count.
            case 9: {
                byte tempx = targetX;
                byte tempy = targetY;
                // Two-pass counting loop
                Spawner[] cs = null;
                if (Game.triggers == null) {
                    break;
                }
                for (int j = 0; j < 2; j++) {
                    int rn = 0;
                    for (int i = 0; i < Game.spawners.size(); i++) {
                        Spawner s = null;
                        if ((s = (Spawner) Game.spawners.elementAt(i)) != null) {
                            if (s.posX == tempx && s.posY == tempy) {
                                if (j == 1) {
                                    cs[rn] = s;
                                }
                                rn++;
                            }
                        }
                    }
                    if (j == 0) {
                        if (rn > 0) {
                            cs = new Spawner[rn];
                        } else {
                            cs = null;
                            // With no spawner on the target cell this leaves the pass loop early,
                            // so the second pass never runs.
                            break;
                        }
                    }
                }
                if (cs != null) {
                    for (int i = 0; i < cs.length; i++) {
                        if (cs[i] != null) {
                            cs[i].active = true;
                        }
                    }
                }
                break;
            }
            // Sums pending over all spawners and compares it with Unit3.moveCount. With lastTick
            // 100, a balanced call at currentTime 150 arms the target and enables this trigger;
            // any unbalanced call resets lastTick and restarts the wait.
            case 10:
                int esl = 0;
                for (int i = 0; i < Game.spawners.size(); i++) {
                    esl += ((Spawner) Game.spawners.elementAt(i)).pending;
                }
                // Arm the target trigger once the counts have stayed balanced for 50 ticks
                if ((esl - Unit3.moveCount) == 0) {
                    if ((Game.currentTime - lastTick) >= 50) {
                        stateFlag = false;
                        enabled = true;
                        if (Game.triggers == null) {
                            break;
                        }
                        for (int i = 0; i < Game.triggers.size(); i++) {
                            Trigger t = null;
                            if ((t = (Trigger) Game.triggers.elementAt(i)) != null) {
                                if (t.originX == targetX && t.originY == targetY) {
                                    t.armed = true;
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    lastTick = Game.currentTime;
                }
                break;
            // Hides every unfinished pawn in Game.effects at the target cell; with none, the array
            // has length 0.
            case 11: {
                byte tempx = targetX;
                byte tempy = targetY;
                Pawn[] cp = null;
                for (int j = 0; j < 2; j++) {
                    int rn = 0;
                    for (int i = 0; i < Game.effects.size(); i++) {
                        Pawn p = null;
                        if ((p = (Pawn) Game.effects.elementAt(i)) != null) {
                            if (!p.done) {
                                if (p.tileX == tempx && p.tileY == tempy) {
                                    if (j == 1) {
                                        cp[rn] = p;
                                    }
                                    rn++;
                                }
                            }
                        }
                    }
                    if (j == 0) {
                        cp = new Pawn[rn];
                    }
                }
                if (cp != null) {
                    for (int i = 0; i < cp.length; i++) {
                        if (cp[i] != null) {
                            cp[i].visible = false;
                        }
                    }
                }
                break;
            }
        }
        // An action 10 trigger reaches this only on the call that balanced, since enabled is set
        // just above.
        if (enabled) {
            // Only the first trigger in list order whose origin equals the link cell is activated
            // or armed.
            if (hasLink && Game.triggers != null) {
                for (int i = 0; i < Game.triggers.size(); i++) {
                    Trigger l = null;
                    if ((l = (Trigger) Game.triggers.elementAt(i)) != null) {
                        if (l.originX == linkX && l.originY == linkY) {
                            if (hasSpawnTypeOne) {
                                l.activate(newUnit);
                            } else {
                                l.armed = true;
                            }
                            break;
                        }
                    }
                }
            }
            // With a count of 2, the first enabled call leaves 1 and the second reaches 0 and sets
            // done, which also removes the trigger from action 5's covering scan.
            if (!infinite) {
                count--;
                if (count == 0) {
                    done = true;
                }
            }
            // A finished trigger keeps its current timer and waiting state because this reset is
            // skipped.
            if (!done) {
                waiting = false;
                timer = delay * 25;
            }
        }
    }

    /**
     * Tests the cell next to the unit on its facing: 0 checks y plus 1, 2 checks y minus 1, 1
     * checks x minus 1, 3 checks x plus 1; any other facing gives false.
     */
    private boolean canMoveToward(Unit3 u) {
        if (u.facing == 0) {
            if (containsPoint(u.tileX, u.tileY + 1)) {
                return true;
            }
        } else if (u.facing == 2) {
            if (containsPoint(u.tileX, u.tileY - 1)) {
                return true;
            }
        } else if (u.facing == 1) {
            if (containsPoint(u.tileX - 1, u.tileY)) {
                return true;
            }
        } else if (u.facing == 3) {
            if (containsPoint(u.tileX + 1, u.tileY)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only units in state 0 can pass. Mode 0 takes the selected unit, 2 any unit, 3 side at least
     * 0, 4 negative side, 5 side 0 and 6 side 1; mode 1 and any other value reject every unit, so
     * update's scan never picks up a unit for them.
     */
    public final boolean passesFilter(Unit3 u) {
        if (u == null) {
            return false;
        }
        if (u.state != 0) {
            return false;
        }
        switch (filterMode) {
            case 0:
                if (u == Game.selectedUnit) {
                    return true;
                }
                break;
            case 2: // No check
                if (u != null) {
                    return true;
                }
                break;
            case 3:
                if (u.side >= 0) {
                    return true;
                }
                break;
            case 4:
                if (u.side < 0) {
                    return true;
                }
                break;
            case 5:
                if (u.side == 0) {
                    return true;
                }
                break;
            case 6:
                if (u.side == 1) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Half-open bounds: the origin cell is inside, while origin plus width or height is outside.
     */
    public final boolean containsPoint(int tx, int ty) {
        if (tx >= originX && ty >= originY) {
            if (tx < (originX + width) && ty < (originY + height)) {
                return true;
            }
        }
        return false;
    }
}
