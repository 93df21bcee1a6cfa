/*
 * Controls one computer-run Unit3 through repeated calls to update. Each call waits out any delay
 * set by setDelay, finishes a pending step-back sequence, and every other tick scans the four
 * straight lines from the owner for the nearest attackable unit. It then picks an item or a
 * kind-specific action against that unit, or moves according to the behaviour code: 0 wanders, 4
 * holds, 5 stays near a point, 1 and 2 face and approach the target, and 6 follows a distance map.
 * Moves go through moveTo and moveInDirection, which stop and turn the owner before passing the
 * direction to owner.tryStep. Static code builds two distance maps from two spawn markers in
 * initDistMaps, and setModeGoto reads those maps and markers. Directions are 0 to 3: 0 increases
 * the row, 1 decreases the column, 2 decreases the row and 3 increases the column.
 */
package unnamed;

public final class BotAi
{

    /**
     * Sets up a bot for unit u at difficulty i. In single-player it gives the owner an unused
     * nickname plus a suffix chosen by difficulty band, and clears its items. Special kinds, and
     * every multiplayer bot, get kind-specific cooldowns and preset items. The constructor
     * finishes by running initTurn and setting the shared botReady flag.
     */
    public BotAi(Unit3 u, byte i)
    {
        reverse = false;
        pathTimer = -1;
        owner = u;
        difficulty = i;
        owner.label = "";
        owner.tooltip = "";
        maxRange = 8;
        if(!Game.isMultiplayer())
        {
            String s = NICKNAMES[GameState.random.nextInt(NICKNAMES.length)];
            boolean flag;
            // Pick a nickname that no other unit is already using
            do
            {
                // A name is rejected if any unit's label merely starts with it, because labels
                // carry a suffix after the name.
                flag = true;
                for(int j = 0; j < Game.units.size(); j++)
                    if(((Unit3)Game.units.elementAt(j)).label.startsWith(s))
                        flag = false;

                if(!flag)
                    s = NICKNAMES[GameState.random.nextInt(NICKNAMES.length)];
            } while(!flag);
            owner.label = s;
            // Difficulty 4 to 6 takes the first suffix, 7 and above the second, and anything lower
            // the third; difficulty 5 therefore appends "^25~".
            owner.label = (new StringBuffer()).append(owner.label).append(difficulty > 3 && difficulty < 7 ? "^25~" : difficulty > 6 ? "^26~" : "^24~").toString();
            owner.setText(owner.label);
            resetItems(owner);
        }
        if(isSpecialType() || Game.isMultiplayer())
        {
            // Cooldown defaults to 25 ticks and is raised to 50 for kinds 3 and 9 and to 100 for
            // kind 6.
            cooldownTicks = 25;
            if(owner.kind == 1)
            {
                resetItems(owner);
                // Kind 1 starts with item index 12 in turnsTaken, which update reads as the first
                // item to try against a target.
                owner.turnsTaken = 12;
            }
            if(owner.kind == 3)
                cooldownTicks = 50;
            if(owner.kind == 4)
                cooldownTicks = 25;
            if(owner.kind == 7)
            {
                resetItems(owner);
                // Kind 7 starts with item index 13 in lastTarget, the fallback item in update.
                owner.lastTarget = 13;
            }
            if(owner.kind == 6)
                cooldownTicks = 100;
            if(owner.kind == 9)
                cooldownTicks = 50;
            // Resets maxHp from the unit's base value so that the overrides above start from a
            // known maximum.
            owner.maxHp = owner.getBaseMaxHp();
        }
        // initTurn needs canSwitch and the kind checks, and it sets the first delay, so it runs
        // after the kind setup.
        initTurn();
        botReady = true;
    }

    /**
     * Moves a column one tile along a direction: 1 decrements it, 3 increments it, and 0 and 2
     * leave it unchanged; stepColumn(3, 5) is 6. Bounds are not checked, so callers test the
     * result with Actor.isValidTile.
     */
    public static byte stepColumn(byte byte0, byte byte1)
    {
        switch(byte0)
        {
        case 1:
            byte1--;
            break;

        case 3:
            byte1++;
            break;
        }
        return byte1;
    }

    /**
     * Moves a row one tile along a direction: 2 decrements it, 0 increments it, and 1 and 3 leave
     * it unchanged; stepRow(0, 4) is 5.
     */
    public static byte stepRow(byte byte0, byte byte1)
    {
        switch(byte0)
        {
        case 2:
            byte1--;
            break;

        case 0:
            byte1++;
            break;
        }
        return byte1;
    }

    /**
     * Inverse of stepColumn, giving the column one tile behind the direction; stepColumnBack(1, 5)
     * is 6.
     */
    public static byte stepColumnBack(byte byte0, byte byte1)
    {
        switch(byte0)
        {
        case 1:
            byte1++;
            break;

        case 3:
            byte1--;
            break;
        }
        return byte1;
    }

    /**
     * Inverse of stepRow; stepRowBack(0, 4) is 3.
     */
    public static byte stepRowBack(byte byte0, byte byte1)
    {
        switch(byte0)
        {
        case 2:
            byte1++;
            break;

        case 0:
            byte1--;
            break;
        }
        return byte1;
    }

    /**
     * Moves a column byte2 tiles along a direction, using the same axis mapping as stepColumn;
     * offsetX(3, 4, 2) is 6.
     */
    private static byte offsetX(byte byte0, byte byte1, byte byte2)
    {
        switch(byte0)
        {
        case 1:
            byte1 -= byte2;
            break;

        case 3:
            byte1 += byte2;
            break;
        }
        return byte1;
    }

    /**
     * Moves a row byte2 tiles along a direction; offsetY(2, 7, 3) is 4.
     */
    private static byte offsetY(byte byte0, byte byte1, byte byte2)
    {
        switch(byte0)
        {
        case 2:
            byte1 -= byte2;
            break;

        case 0:
            byte1 += byte2;
            break;
        }
        return byte1;
    }

    /**
     * Gives the direction from (byte0, byte1) toward (byte2, byte3), and returns -1 when both
     * tiles are the same. The column difference is tested first, so a diagonal target yields 1 or
     * 3: from (5,5) to (2,9) the result is 1.
     */
    public static byte directionTo(byte byte0, byte byte1, byte byte2, byte byte3)
    {
        if(byte0 > byte2)
            return 1;
        if(byte2 > byte0)
            return 3;
        if(byte1 > byte3)
            return 2;
        if(byte3 > byte1)
            return 0;
        else
            return -1;
    }

    /**
     * Rotates a direction one step down the 0-3 cycle, wrapping around: turnLeft(0) is 3 and
     * turnLeft(2) is 1.
     */
    public static byte turnLeft(byte byte0)
    {
        return (byte)(Math.abs(byte0 - 1 + 4) % 4);
    }

    /**
     * Rotates one step up the cycle: turnRight(3) is 0.
     */
    public static byte turnRight(byte byte0)
    {
        return (byte)(Math.abs(byte0 + 1) % 4);
    }

    /**
     * Gives the opposite direction: 0 and 2 swap, as do 1 and 3.
     */
    public static byte reverseDir(byte byte0)
    {
        return (byte)(Math.abs(byte0 + 2) % 4);
    }

    /**
     * A tile counts as open when it lies on the grid and its terrain value is non-zero; the
     * distance flood and line checks depend on this.
     */
    public static boolean isOpenCell(int i, int j)
    {
        return Actor.isValidTile((byte)i, (byte)j) && Game.terrainMap[i][j] != 0;
    }

    /**
     * True only for an on-grid tile whose Unit.map entry is 1, and false when that map is absent.
     * getFreeDirs and canDropItem treat these tiles as ones to avoid at higher difficulty.
     */
    private static boolean isSafeCell(byte byte0, byte byte1)
    {
        if(!Actor.isValidTile(byte0, byte1))
            return false;
        return Unit.map != null && Unit.map[byte0][byte1] == 1;
    }

    /**
     * Ends the step-back sequence: moveState 0 tells update to resume normal processing, and the
     * saved tile and direction are cleared.
     */
    private void resetState()
    {
        moveState = 0;
        lastCol = -1;
        lastRow = -1;
        lastDir = -1;
        stepPhase = 0;
    }

    /**
     * Resets the per-turn flags and picks a starting behaviour. Kind 2 starts non-aggressive, kind
     * 4 can neither move nor switch modes, and ordinary single-player bots start wandering. In
     * game mode 2 single-player, the bot also drops its trap flag and heads to the far exit.
     */
    public final void initTurn()
    {
        alertTimer = -1;
        seesEnemy = true;
        aggressive = true;
        canMove = true;
        // canSwitch decides whether chasing may put the bot into approach mode 1.
        canSwitch = Game.isMultiplayer() || isSpecialType();
        active = true;
        if(isSpecialType())
        {
            if(owner.kind == 2)
                aggressive = false;
            if(owner.kind == 4)
            {
                canSwitch = false;
                canMove = false;
            }
        } else
        if(!Game.isMultiplayer())
            setModeNormal();
        resetState();
        // The first action waits 10 ticks.
        setDelay(10);
        // Set so that the first update gets to make a movement decision.
        moveRequested = true;
        if(active && GameState.gameMode == 2 && !Game.isMultiplayer())
        {
            owner.hasTrap = false;
            setModeGoto(true);
        }
    }

    /**
     * Pushes the next allowed update to gameTime + i, so that gameTime 100 with setDelay(3) gives
     * 103; a value of zero or less keeps the existing deadline.
     */
    private void setDelay(int i)
    {
        if(i <= 0)
        {
            return;
        } else
        {
            actionDelayUntil = Game.gameTime + i;
            return;
        }
    }

    /**
     * Checks, without moving, whether the owner could step in a direction. In avoid mode 5 it also
     * refuses steps landing farther than threshold from the anchor tile. With threshold 10, a step
     * that lands 11 away is only refused, while one that lands 12 away also drops the bot back to
     * wandering.
     */
    private boolean tryStep(byte byte0)
    {
        if(byte0 == -1)
            return false;
        if(behavior == 5)
        {
            int i = Actor.distance(stepColumn(byte0, owner.tileX), stepRow(byte0, owner.tileY), targetCol, targetRow);
            if(i > threshold)
            {
                if(i - threshold > 1)
                    setModeNormal();
                return false;
            }
        }
        return owner.canMoveDir(owner.tileX, owner.tileY, byte0);
    }

    /**
     * Below difficulty 4, a step that changes direction passes flag true. moveInDirection then
     * zeroes lastClickTime after turning, so the step is not marked as a double click. Higher
     * difficulties keep the time stamp, and their turn-then-step counts as one.
     */
    private boolean moveTo(byte byte0)
    {
        boolean flag = false;
        if(byte0 != owner.facing && difficulty < 4)
            flag = true;
        return moveInDirection(byte0, flag);
    }

    /**
     * Acts only while owner.canAct is false. A change of facing first stops the owner and stamps
     * lastClickTime through prepareMove. If the owner already faces the direction and canMove is
     * off, it returns false without trying. It returns owner.tryStep's result.
     */
    private boolean moveInDirection(byte byte0, boolean flag)
    {
        if(!owner.canAct)
        {
            if(owner.facing != byte0)
            {
                prepareMove();
                if(flag)
                    lastClickTime = 0L;
            } else
            if(!canMove)
                return false;
            doubleClick = false;
            // Two requests within 300 ms count as a double click
            if(System.currentTimeMillis() - lastClickTime < 300L)
            {
                lastClickTime = System.currentTimeMillis();
                doubleClick = true;
            }
            boolean flag1 = owner.tryStep(byte0, doubleClick);
            // Only successful steps are recorded, with the tile held before the move is resolved
            // by the owner.
            if(Game.recordEnabled && flag1)
                Game.recorder.record(owner.unitId, owner.tileX, owner.tileY, byte0, doubleClick);
            return flag1;
        } else
        {
            return false;
        }
    }

    /**
     * Stamps the click time and halts the owner's current motion, but only when an owner exists
     * and canAct is false.
     */
    private void prepareMove()
    {
        if(owner != null && !owner.canAct)
        {
            lastClickTime = System.currentTimeMillis();
            owner.stopMoving();
        }
    }

    /**
     * Turns toward a direction unless the owner already faces it or its mode is 1. moveInDirection
     * also passes the direction to owner.tryStep. The stamp is then zeroed so that the next
     * request is not treated as a double click.
     */
    private void ensureDirection(byte byte0)
    {
        if(owner != null && !owner.canAct && owner.facing != byte0 && owner.mode != 1)
        {
            moveInDirection(byte0, true);
            lastClickTime = 0L;
        }
    }

    /**
     * Uses item i from the owner's tile and returns true exactly when useSkill returned 0. If it
     * returned 0, the item is a ground type, a direction is given and canDropItem allows stepping
     * back, the step-back sequence is armed with the current tile and direction. Below difficulty
     * 4 the bot also stops and waits 5 - difficulty ticks, which is 3 ticks at difficulty 2.
     */
    public final boolean beginRoute(byte byte0, int i)
    {
        // -1 means update chose no item.
        if(i == -1)
            return false;
        int j;
        if((j = owner.useSkill((byte)i, false, owner.tileX, owner.tileY, null)) == 0 && byte0 != -1 && Unit2.isGroundType((byte)i) && canDropItem(owner.tileX, owner.tileY, byte0))
        {
            byte byte1 = byte0;
            moveState = 1;
            lastCol = owner.tileX;
            lastRow = owner.tileY;
            lastDir = byte1;
            stepPhase = 0;
            if(difficulty < 4)
            {
                prepareMove();
                setDelay(5 - difficulty);
            }
        }
        if(j == 0)
            return true;
        else
            return false;
    }

    public final boolean performAction()
    {
        // Fires only after the cooldown has passed and while owner.mode is not 1. Comparing the
        // difference with 0 works for any stored deadline.
        if(Game.gameTime - cooldownUntil >= 0L && owner.mode != 1)
        {
            if(owner.kind == 3)
            {
                Unit2.create((byte)-4, owner.tileX, owner.tileY, owner, null, false);
                owner.setKnockback(30, 8);
            }
            if(owner.kind == 4)
            {
                Unit2.create((byte)-5, owner.tileX, owner.tileY, owner, null, false);
                owner.bleedLevel = 10;
                if(Game.shotSprite != null)
                {
                    // The shot starts offset from the owner along its facing, 15 or 20 units away.
                    // The last two constructor arguments form a second pair of size 10 along the
                    // same axis. For facing 3, the start is 20 to the right and the pair is (10,
                    // 0).
                    int j = 0;
                    int k = 0;
                    int l = 0;
                    int i1 = 0;
                    switch(owner.facing)
                    {
                    case 0:
                        j = 0;
                        k = 15;
                        l = 0;
                        i1 = 10;
                        break;

                    case 1:
                        j = -20;
                        k = 0;
                        l = -10;
                        i1 = 0;
                        break;

                    case 2:
                        j = 0;
                        k = -20;
                        l = 0;
                        i1 = -10;
                        break;

                    case 3:
                        j = 20;
                        k = 0;
                        l = 10;
                        i1 = 0;
                        break;
                    }
                    Shot shot;
                    (shot = new Shot((byte)1, Game.shotSprite, 0, (owner.scaledX / 10 + j), owner.scaledY / 10 + k, l, i1)).lifetime = 50;
                    if(owner.facing == 1)
                        shot.homing = true;
                }
            }
            if(owner.kind == 5)
            {
                // Five tile attacks hit the owner's tile and its four neighbours, each aimed at a
                // tile centre (tile * 30 + 15). tileY * 30 - 15 is therefore the centre of the row
                // above. The centre hit uses 60 where the others use 40. At tile (2,3), the centre
                // is (75,105) and the one above is (75,75).
                TileAttack.create((byte)6, (byte)3, (owner.tileX * 30 + 15), (owner.tileY * 30 - 15), 0, 40, owner, owner, -1);
                TileAttack.create((byte)6, (byte)3, ((owner.tileX + 1) * 30 + 15), owner.tileY * 30 + 15, 0, 40, owner, owner, -1);
                TileAttack.create((byte)6, (byte)3, (owner.tileX * 30 + 15), ((owner.tileY + 1) * 30 + 15), 0, 40, owner, owner, -1);
                TileAttack.create((byte)6, (byte)3, (owner.tileX * 30 - 15), owner.tileY * 30 + 15, 0, 40, owner, owner, -1);
                TileAttack.create((byte)6, (byte)3, (owner.tileX * 30 + 15), owner.tileY * 30 + 15, 0, 60, owner, owner, -1);
                if(Actor.isInsideRegion(owner.tileX, owner.tileY))
                    GameState.soundManager.playSfx(GameState.explosionSoundId, 0);
                // Leaves one map entity with a random frame, only if the tile holds none yet.
                if(Game.itemSprite != null && MapEntity.countAt(owner.tileX, owner.tileY) == 0)
                    new MapEntity(Game.itemSprite, (byte)GameState.random.nextInt(Game.itemSprite.frameCount), owner.tileY, owner.tileX, GameState.scrollY);
            }
            if(owner.kind == 6)
                Unit2.create((byte)-6, owner.tileX, owner.tileY, owner, null, false);
            // Kind 8 moves toward the cursor's tile rather than the target.
            if(owner.kind == 8)
                owner.beginMove(Game.cursor.tileX, Game.cursor.tileY);
            // Kind 9 attacks along the target direction, reaching targetDist as computed by the
            // last scan.
            if(owner.kind == 9)
                owner.launchAttack(owner.tileX, owner.tileY, targetDirection, targetDist, true, true, false, (byte)3, (byte)-1, (byte)0, (byte)0);
            // Example: at gameTime 400 with a cooldown of 50, the next action is possible at 450.
            cooldownUntil = Game.gameTime + cooldownTicks;
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Kinds 2, 3, 5, 6, 8 and 9 get scripted handling in update and performAction. Kind 4 has its
     * own check, isTypeFour, and every other kind follows the item-using path.
     */
    public final boolean isSpecialType()
    {
        if(owner.kind != 2 && owner.kind != 3 && owner.kind != 6 && owner.kind != 5 && owner.kind != 8 && owner.kind != 9)
            return false;
        return true;
    }

    public final boolean isTypeFour()
    {
        if(owner.kind == 4)
            return true;
        else
            return false;
    }

    /**
     * Applies the shared target rule with this bot's owner as the attacker.
     */
    public final boolean canAttackUnit(Unit3 unit3)
    {
        return isAllowedTarget(unit3, owner);
    }

    /**
     * A null attacker may target anything, and so may every attacker when
     * GameState.isMusicAllowed() is false. Otherwise a side -1 unit is a target only if it is kind
     * 2 and its targetUnit is aggressive, or if it is kind 3 and the attacker is not on side -1.
     * Any other unit is a target only when it is on a different side from the attacker.
     */
    public static boolean isAllowedTarget(Unit3 unit3, Unit3 unit3_1)
    {
        if(unit3_1 == null)
            return true;
        if(GameState.isMusicAllowed())
        {
            if(unit3.side == -1)
            {
                if(unit3.targetUnit != null && unit3.kind == 2 && unit3.targetUnit.aggressive)
                    return true;
                if(unit3.kind == 3)
                {
                    if(unit3_1.side != -1)
                        return true;
                    else
                        return false;
                }
            } else
            if(unit3_1.side != unit3.side)
                return true;
            return false;
        } else
        {
            return true;
        }
    }

    /**
     * An item index can be used when it is non-negative, its stats entry is non-zero and its use
     * count is below the limit from getRange. A limit of -1 means unlimited. With a limit of 3 and
     * 3 uses already made, it returns false.
     */
    private boolean hasAmmo(byte byte0)
    {
        if(byte0 < 0)
            return false;
        int i = owner.getRange(byte0);
        boolean flag = owner.statUses[byte0] < i;
        if(i == -1)
            flag = true;
        if(owner.stats[byte0] != 0 && flag)
            return true;
        else
            return false;
    }

    /**
     * True when the tile shares a row or column with the owner and every tile strictly between
     * them is open. Adjacent or identical tiles pass at once. With flag set, distances beyond
     * maxRange fail. For an owner at (3,4) and a tile at (3,8) at distance 4, it checks rows 5, 6
     * and 7.
     */
    private boolean isSafePath(byte byte0, byte byte1, boolean flag)
    {
        if(owner.tileX != byte0 && owner.tileY != byte1)
            return false;
        byte byte2;
        if((byte2 = (byte)Actor.distance(byte0, byte1, owner.tileX, owner.tileY)) <= 1)
            return true;
        if(flag && byte2 > maxRange)
            return false;
        byte byte3 = directionTo(owner.tileX, owner.tileY, byte0, byte1);
        for(byte byte4 = 1; byte4 < byte2; byte4++)
        {
            int i = offsetX(byte3, owner.tileX, byte4);
            int j = offsetY(byte3, owner.tileY, byte4);
            if(!isOpenCell(i, j))
                return false;
        }

        return true;
    }

    /**
     * Needs a direction from 0 to 3 and canMove. A tile more than one away fails and an adjacent
     * one passes. For the owner's own tile, the only case update uses, the owner must be able to
     * step opposite to byte2. At difficulty 3 or higher, the tile behind must also not be marked
     * in Unit.map.
     */
    private boolean canDropItem(byte byte0, byte byte1, byte byte2)
    {
        if(byte2 >= 0 && byte2 <= 3 && canMove)
        {
            byte byte3;
            if((byte3 = (byte)Actor.distance(byte0, byte1, owner.tileX, owner.tileY)) > 1)
                return false;
            if(byte3 == 0)
            {
                byte byte4 = stepColumn(reverseDir(byte2), owner.tileX);
                byte byte5 = stepRow(reverseDir(byte2), owner.tileY);
                if(owner.canMoveDir(owner.tileX, owner.tileY, reverseDir(byte2)))
                {
                    if(difficulty <= 2)
                        return true;
                    if(!isSafeCell(byte4, byte5))
                        return true;
                }
            } else
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a 4-entry array holding GameState.defaultSpeed for each enterable neighbour and 0
     * for the rest. It returns null when there is no terrain map, the tile is off-grid, or no
     * direction is open. Difficulty 0 or 1 ignores Unit.map marks, and avoid mode drops neighbours
     * beyond threshold from the anchor.
     */
    private byte[] getFreeDirs(byte byte0, byte byte1)
    {
        if(Game.terrainMap == null)
            return null;
        if(!Actor.isValidTile(byte0, byte1))
            return null;
        byte abyte0[] = new byte[4];
        boolean flag = true;
        for(byte byte2 = 0; byte2 < 4; byte2++)
        {
            byte byte3 = stepColumn(byte2, byte0);
            byte byte4 = stepRow(byte2, byte1);
            abyte0[byte2] = 0;
            if(Actor.isValidTile(byte3, byte4))
            {
                boolean flag1 = false;
                if(owner.canMoveDir(byte0, byte1, byte2))
                    flag1 = difficulty <= 1 || !isSafeCell(byte3, byte4);
                if(behavior == 5 && Actor.distance(byte3, byte4, targetCol, targetRow) > threshold)
                    flag1 = false;
                abyte0[byte2] = flag1 ? GameState.defaultSpeed : 0;
                if(abyte0[byte2] != 0)
                    flag = false;
            }
        }

        if(flag)
            return null;
        else
            return abyte0;
    }

    /**
     * Ends hold mode. Kind 2 also turns aggressive for 500 updates, counted down in update.
     */
    public final void onAlert()
    {
        if(behavior == 4)
            setModeNormal();
        if(isSpecialType())
            if(owner.kind == 2)
            {
                aggressive = true;
                alertTimer = 500;
            }
    }

    /**
     * One AI tick, run in this order: delay gate, alert countdown, step-back sequence (which ends
     * the tick), kind upkeep, target scan, chase handling, random fallback-item use, exit seeking,
     * behaviour movement and path timers. It finishes by promoting the queued move request. Some
     * branches return early and skip the later steps.
     */
    public final void update()
    {
        // While the delay set by setDelay is running, nothing else in the tick runs.
        if(Game.gameTime - actionDelayUntil < 0L)
            return;
        Unit3 unit = null;
        // The alert started by onAlert counts down once per update that passes the delay. When it
        // reaches 0, the bot stops being aggressive.
        if(alertTimer != -1)
        {
            alertTimer--;
            if(alertTimer <= 0)
            {
                alertTimer = -1;
                aggressive = false;
            }
        }
        // A pending step-back uses up the whole tick and clears moveRequested.
        if(moveState != 0)
        {
            // Step back off the dropped item, then return to the original tile
            if(moveState == 1)
                if(stepPhase == 0)
                {
                    // Phase 0 steps away from the saved tile, opposite to the saved direction.
                    // Once the owner has left the tile, phase 1 starts after a pause of 10 /
                    // difficulty ticks: 3 ticks at difficulty 3, or 10 at difficulty 0.
                    if(difficulty < 4)
                        moveInDirection(reverseDir(lastDir), true);
                    else
                        moveTo(reverseDir(lastDir));
                    if(owner.tileX != lastCol || owner.tileY != lastRow)
                    {
                        stepPhase = 1;
                        prepareMove();
                        if(difficulty > 0)
                            setDelay(10 / difficulty);
                        else
                            setDelay(10);
                    }
                } else
                if(stepPhase == 1)
                {
                    // Phase 1 steps back along the saved direction. While the owner is still off
                    // the tile but in line and within one tile, it retries next tick. Being more
                    // than one tile away in line, or off both the row and the column, abandons the
                    // sequence. Arriving back stops the owner and ends the sequence.
                    if(difficulty < 4)
                        moveInDirection(lastDir, true);
                    else
                        moveTo(lastDir);
                    if(owner.tileX != lastCol || owner.tileY != lastRow)
                        if(owner.tileX == lastCol || owner.tileY == lastRow)
                        {
                            if(Math.abs(owner.tileX - lastCol) > 1 || Math.abs(owner.tileY - lastRow) > 1)
                                resetState();
                        } else
                        {
                            resetState();
                        }
                    else
                    {
                        prepareMove();
                        resetState();
                    }
                }
            moveRequested = false;
            return;
        }
        if(isSpecialType())
            if(owner.kind == 2)
            {
                // An aggressive kind 2 keeps its attack delay at 3 on every tick.
                if(aggressive)
                    owner.setAttackDelay(3);
            } else
            if(owner.kind == 9)
            {
                for(int i = 0; i < Game.units.size(); i++)
                {
                    Unit3 unit1;
                    // Kind 9 destroys itself, with a tile attack and a sound if on screen, when
                    // any unit of another side stands on its tile.
                    if((unit1 = (Unit3)Game.units.elementAt(i)) != null && unit1.side != owner.side && owner.tileX == unit1.tileX && owner.tileY == unit1.tileY)
                    {
                        TileAttack.create((byte)0, (byte)0, owner.tileX * 30 + 15, owner.tileY * 30 + 15, 0, 30, owner, owner, -1);
                        owner.onKilled((byte)-1, (byte)-1, false, false);
                        if(Actor.isInsideRegion(owner.tileX, owner.tileY))
                            GameState.soundManager.playSfx(GameState.explosionSoundId, 0);
                    }
                }

            }
        // Kind 4 is put back into hold mode whenever it has left it, which also turns movement
        // off.
        if(isTypeFour() && behavior != 4)
            setModeHold();
        // Targets are rescanned only on even, non-negative game times, so half the ticks reuse the
        // last result.
        if(aggressive && Game.gameTime % 2L == 0L && Game.gameTime >= 0L)
        {
            byte byte0 = owner.tileX;
            byte byte1 = owner.tileY;
            byte byte2 = byte0;
            if(Unit3.occupancy != null && Game.terrainMap != null)
            {
                // Mark the directions in which some other unit occupies a tile within range
                boolean aflag[] = new boolean[4];
                // Steps 1 to maxRange - 1 are checked, so with maxRange 8 each direction covers 7
                // tiles. The bot's own unit id in the occupancy grid does not count.
                for(byte byte3 = 0; byte3 < 4; byte3++)
                {
                    for(byte byte5 = 1; byte5 < maxRange; byte5++)
                    {
                        byte byte7 = offsetX(byte3, byte2, byte5);
                        byte byte9 = offsetY(byte3, byte1, byte5);
                        if(!Actor.isValidTile(byte7, byte9))
                            continue;
                        if(Unit3.occupancy[byte7][byte9] != 0 && Unit3.occupancy[byte7][byte9] != owner.unitId)
                        {
                            aflag[byte3] = true;
                            break;
                        }
                    }

                }

                // Take the nearest attackable unit in the marked directions
search:
                for(byte byte4 = 1; byte4 < maxRange; byte4++)
                {
                    for(byte byte6 = 0; byte6 < 4; byte6++)
                    {
                        if(!aflag[byte6]) continue;
                        byte byte8 = offsetX(byte6, byte2, byte4);
                        byte byte10 = offsetY(byte6, byte1, byte4);
                        Unit3[] aunit3;
                        if(Actor.isValidTile(byte8, byte10) && (aunit3 = Unit3.findUnitsAt(byte8, byte10, 3, owner)) != null)
                        {
                            for(byte byte11 = 0; byte11 < aunit3.length; byte11++)
                                if(canAttackUnit(aunit3[byte11]) && (owner.kind != 2 || aunit3[byte11].kind != 4))
                                {
                                    unit = aunit3[byte11];
                                    break search;
                                }

                        }
                    }
                }

            }
            // Each scan replaces the target, leaving it null when nothing qualifies. Distance and
            // direction are recomputed from the target's current tile.
            target = unit;
            if(target != null)
            {
                targetDist = (byte)Actor.distance(target.tileX, target.tileY, owner.tileX, owner.tileY);
                targetDirection = directionTo(owner.tileX, owner.tileY, target.tileX, target.tileY);
                if(seesEnemy)
                    chasing = true;
                else
                    chasing = false;
            } else
            {
                targetDist = 0;
                chasing = false;
            }
        }
        // retryMove is set after a chase in which no item could be chosen. On the next chase, a
        // tick without moveRequested drops chasing, while a tick with a request just clears the
        // flag.
        if(chasing && retryMove)
            if(moveRequested)
                retryMove = false;
            else
                chasing = false;
        if(chasing)
            if(isSpecialType())
            {
                // Kinds 6 and 8 act without a clear line. The other special kinds need the target
                // in an open straight line within maxRange, or else they drop it.
                if(target == null || owner.kind == 8 || owner.kind == 6 || isSafePath(target.tileX, target.tileY, true))
                {
                    boolean flag = false;
                    int j = 0;
                    if(behavior == 4)
                        setModeNormal();
                    // j is the reach within which the kind acts: 5 for kind 3, 1 for kind 5, 7 for
                    // kinds 6 and 8, and 3 for kind 9. Kind 2 has no action, so flag stays false.
                    if(owner.kind == 3)
                    {
                        flag = true;
                        j = 5;
                    }
                    if(owner.kind == 5)
                    {
                        flag = true;
                        j = 1;
                    }
                    if(owner.kind == 6 || owner.kind == 8)
                    {
                        flag = true;
                        j = 7;
                    }
                    if(owner.kind == 9)
                    {
                        flag = true;
                        j = 3;
                    }
                    // Switches to approach mode 1 with threshold equal to the reach, unless the
                    // owner is kind 8, is already in mode 1 or 2, or canSwitch is off.
                    if(owner.kind != 8 && behavior != 1 && behavior != 2 && canSwitch)
                    {
                        threshold = (byte)j;
                        behavior = 1;
                    }
                    // The owner must face the target before acting; kind 3 at distance 6 faces it
                    // but does not fire, since its reach is 5.
                    if(owner.facing != targetDirection)
                        ensureDirection(targetDirection);
                    else
                    if(flag && targetDist <= j)
                        performAction();
                } else
                {
                    clearTarget();
                }
            } else
            if(isTypeFour())
            {
                // Kind 4 fires whenever it faces a target in clear line. Otherwise it stops
                // chasing but keeps the target.
                if(target == null || isSafePath(target.tileX, target.tileY, true))
                {
                    if(owner.facing != targetDirection)
                        ensureDirection(targetDirection);
                    else
                        performAction();
                } else
                {
                    chasing = false;
                }
            } else
            if(target != null)
            {
                // Ordinary bots only engage a target on their own row or column. Direction -1
                // means the same tile.
                if(owner.tileX != target.tileX && owner.tileY != target.tileY)
                {
                    clearTarget();
                } else
                if(targetDirection == -1)
                {
                    clearTarget();
                } else
                if(Game.isMultiplayer() && behavior == 4)
                {
                    // A multiplayer bot in hold mode only leaves hold once the line to the target
                    // is clear, and does not attack on that tick.
                    if(isSafePath(target.tileX, target.tileY, true))
                    {
                        setModeNormal();
                        retryMove = false;
                    }
                } else
                {
                    // Choose which item to use against the target, or -1 for none
                    byte byte1;
                    if(target != null)
                    {
                        // This distance is the sum of the row and column gaps. Since the target is
                        // aligned, it is the number of tiles along the line.
                        byte byte2 = (byte)(Math.abs(target.tileX - owner.tileX) + Math.abs(target.tileY - owner.tileY));
                        byte byte3 = targetDirection;
                        boolean flag1 = canDropItem(owner.tileX, owner.tileY, byte3);
                        boolean flag2 = isSafePath(target.tileX, target.tileY, false);
                        boolean flag3 = target.dying;
                        boolean flag4 = false;
                        byte byte4 = (byte)owner.turnsTaken;
                        // Tries the item in turnsTaken first. With a clear line, a ground type is
                        // used on a dying target within 3 tiles, heading elsewhere, or from 2 or
                        // more tiles away when a step-back exists, heading at the target. Special
                        // building types need a gap above 3 and other building types a gap of at
                        // least 2. Without a clear line, only special types are used.
                        if(hasAmmo(byte4))
                        {
                            if(flag2)
                            {
                                if(Unit2.isGroundType(byte4))
                                {
                                    if(flag3 && byte2 <= 3)
                                    {
                                        flag4 = true;
                                        preferTarget = false;
                                    } else
                                    if(flag1 && byte2 >= 2)
                                    {
                                        flag4 = true;
                                        preferTarget = true;
                                    }
                                } else
                                if(Unit2.isBuildingType(byte4))
                                {
                                    if(Unit2.isSpecialType(byte4))
                                    {
                                        if(byte2 > 3)
                                            flag4 = true;
                                    } else
                                    if(byte2 >= 2)
                                    {
                                        flag4 = true;
                                    }
                                }
                                // Above difficulty 3, a water-type item is held back when the
                                // target is within 2 tiles and has at least 25 hp.
                                if(Unit2.isWaterType(byte4) && difficulty > 3 && byte2 < 3 && target.hp >= 25)
                                    flag4 = false;
                            } else
                            if(Unit2.isSpecialType(byte4))
                            {
                                flag4 = true;
                            }
                        }
                        if(!flag4)
                        {
                            // Falls back to the item in lastTarget, which needs ammo and a clear
                            // line. Building types are always used. Naval types are used only when
                            // the target is behind the owner within 5 tiles, with a 1-in-distance
                            // chance, which is 1 in 4 at distance 4.
                            byte4 = (byte)owner.lastTarget;
                            if(hasAmmo(byte4) && flag2)
                            {
                                if(Unit2.isBuildingType(byte4))
                                {
                                    flag4 = true;
                                } else
                                if(Unit2.isNavalType(byte4))
                                {
                                    flag4 = false;
                                    if(byte3 == reverseDir(owner.facing) && byte2 <= 5)
                                    {
                                        if(byte2 <= 0 && GameState.random.nextInt(3) == 0)
                                            flag4 = true;
                                        else
                                        if(GameState.random.nextInt(byte2) == 0)
                                            flag4 = true;
                                    }
                                }
                            }
                        }
                        if(flag4)
                            byte1 = byte4;
                        else
                            byte1 = -1;
                    } else
                    {
                        byte1 = -1;
                    }
                    byte byte5 = byte1;
                    // No usable item: drop the target and mark retryMove so that the next chase
                    // can give up.
                    if(byte1 == -1)
                    {
                        retryMove = true;
                        clearTarget();
                    } else
                    if(!Unit2.isGroundType(byte5))
                    {
                        // Non-ground items are used only while facing the target. The route heads
                        // at the target only when the last ground choice set preferTarget.
                        if(owner.facing != targetDirection)
                            ensureDirection(targetDirection);
                        else
                            beginRoute(preferTarget ? targetDirection : -1, byte5);
                    } else
                    {
                        // Ground items are used at once from a standing start, whichever way the
                        // owner faces.
                        prepareMove();
                        beginRoute(preferTarget ? targetDirection : -1, byte5);
                    }
                }
            }
        // Uses the fallback item by chance on ticks with a move request. There is a 1-in-15 chance
        // when the owner is boxed in or has no open side turn, plus a flat 1-in-100 chance.
        // tryUseItem only acts for naval types.
        if(owner.lastTarget != -1 && moveRequested && hasAmmo((byte)owner.lastTarget))
        {
            if(GameState.random.nextInt(15) == 0)
            {
                byte abyte0[];
                if((abyte0 = getFreeDirs(owner.tileX, owner.tileY)) == null || abyte0[turnLeft(owner.facing)] == 0 && abyte0[turnRight(owner.facing)] == 0)
                    tryUseItem();
            }
            if(GameState.random.nextInt(100) == 0)
                tryUseItem();
        }
        if(GameState.gameMode == 2 && !Game.isMultiplayer())
        {
            // Game mode 2 single-player: when base1 has no target, side 1 is disabled and exit 1
            // lies in clear line within range, the bot walks straight to it. While walking, the
            // tick ends early. On arrival, a side 0 bot starts pathing along the forward map.
            if(Game.base1.target == null && !Game.isSideEnabled((byte)1) && isSafePath(exit1Col, exit1Row, true))
            {
                if(owner.tileX != exit1Col || owner.tileY != exit1Row)
                {
                    byte byte4 = directionTo(owner.tileX, owner.tileY, exit1Col, exit1Row);
                    moveTo(byte4);
                    return;
                }
                if(owner.side == 0)
                    setModeGoto(false);
            }
            // The same check for exit 2, tied to base0 and side 0; on arrival, a side 1 bot starts
            // pathing along the forward map.
            if(Game.base0.target == null && !Game.isSideEnabled((byte)0) && isSafePath(exit2Col, exit2Row, true))
            {
                if(owner.tileX != exit2Col || owner.tileY != exit2Row)
                {
                    byte byte5 = directionTo(owner.tileX, owner.tileY, exit2Col, exit2Row);
                    moveTo(byte5);
                    return;
                }
                if(owner.side == 1)
                    setModeGoto(false);
            }
        }
        if(!chasing)
        {
            // Wander mode turns off its course with a 1-in-20 chance per move decision, while
            // avoid mode turns with a 1-in-15 chance.
            if(behavior == 0)
                wander(20);
            // Hold mode faces a random direction after a wait of 25 to 125 ticks: (1 + 0..4) * 25.
            if(behavior == 4)
                if(--wanderTimer <= 0)
                {
                    ensureDirection((byte)GameState.random.nextInt(4));
                    wanderTimer = (short)((1 + GameState.random.nextInt(5)) * 25);
                }
            if(behavior == 5)
                wander(15);
        }
        if(behavior == 1 || behavior == 2)
        {
            boolean flag2 = true;
            boolean flag4 = false;
            // Approach only continues while the target is in clear line within range. The owner
            // walks at it while farther than threshold, and otherwise stops and faces it. In any
            // other case the bot reverts to wandering, but still faces moveDir on this tick.
            if(behavior == 1 && target != null && isSafePath(target.tileX, target.tileY, true))
            {
                moveDir = targetDirection;
                if(targetDist > threshold)
                    flag4 = true;
                flag2 = false;
            }
            if(flag2)
                setModeNormal();
            if(flag4)
            {
                moveTo(moveDir);
            } else
            {
                prepareMove();
                ensureDirection(moveDir);
            }
        }
        // Goto mode makes a new choice only on ticks with a move request; on other ticks it keeps
        // stepping along moveDir.
        if(behavior == 6)
            if(moveRequested)
            {
                if(distMap == null)
                    setModeNormal();
                else
                {
                    // Follow the distance map downhill towards the goal
                    short word0 = distMap[owner.tileX][owner.tileY];
                    byte byte6 = -1;
                    for(byte byte8 = 0; byte8 < 4; byte8++)
                    {
                        byte byte11 = stepColumn(byte8, owner.tileX);
                        byte byte12 = stepRow(byte8, owner.tileY);
                        if(!Actor.isValidTile(byte11, byte12))
                            continue;
                        if(distMap[byte11][byte12] != 0 && distMap[byte11][byte12] < word0)
                        {
                            word0 = distMap[byte11][byte12];
                            byte6 = byte8;
                        }
                    }

                    if(byte6 != -1)
                    {
                        moveDir = byte6;
                        moveTo(moveDir);
                    } else
                    if(owner.tileX == goalCol && owner.tileY == goalRow)
                    {
                        // At the goal in reverse mode: if the other side is enabled, turn around
                        // along the forward map. Otherwise stay aggressive within 10 tiles of the
                        // goal for 50 ticks. In forward mode, an enabled own side reverses the
                        // trip, and otherwise the bot roams within 20 tiles for 125 ticks.
                        byte byte9 = owner.side;
                        if(reverse)
                        {
                            if(Game.isSideEnabled(((byte)(owner.side == 0 ? 1 : 0))))
                                setModeGoto(false);
                            else
                            {
                                aggressive = true;
                                pathTimer = 50;
                                setModeAvoid((byte)10, (byte)goalCol, (byte)goalRow);
                            }
                        } else
                        if(Game.isSideEnabled(byte9))
                            setModeGoto(true);
                        else
                        {
                            aggressive = true;
                            pathTimer = 125;
                            setModeAvoid((byte)20, (byte)goalCol, (byte)goalRow);
                        }
                        // Queues a move request for the next tick so that the new mode acts at
                        // once.
                        nextMoveRequested = true;
                    } else
                    {
                        // With no lower neighbour away from the goal, the bot keeps going in its
                        // last direction.
                        moveTo(moveDir);
                    }
                }
            } else
            {
                moveTo(moveDir);
            }
        // Runs in game mode 2 single-player while the bot is active, when either a path timer is
        // running or the bot is wandering. A wandering bot is sent straight back to goto mode, and
        // the tick ends early.
        if(!(GameState.gameMode != 2 || !active || Game.isMultiplayer() || pathTimer == -1 && behavior != 0))
            if(behavior == 0)
            {
                setModeGoto(reverse);
                return;
            } else
            {
                if(pathTimer > 0)
                    pathTimer--;
                // When the timer reaches 0 it is switched off. The bot then resumes goto if the
                // relevant exit is free, and otherwise roams around the goal again with a new
                // timer.
                if(pathTimer <= 0)
                {
                    pathTimer = -1;
                    byte byte7 = owner.side;
                    if(reverse)
                    {
                        if(isExitFree(((byte)(owner.side == 0 ? 1 : 0))))
                            setModeGoto(true);
                        else
                        {
                            pathTimer = 125;
                            // enterIdle clears the target and aggression here; the -1 behaviour it
                            // sets is replaced at once by setModeAvoid.
                            enterIdle();
                            setModeAvoid((byte)20, (byte)goalCol, (byte)goalRow);
                        }
                    } else
                    if(isExitFree(byte7))
                        setModeGoto(false);
                    else
                    {
                        pathTimer = 50;
                        setModeAvoid((byte)10, (byte)goalCol, (byte)goalRow);
                    }
                }
            }
        // A request queued during this tick becomes moveRequested for exactly the next tick.
        moveRequested = nextMoveRequested;
        nextMoveRequested = false;
    }

    /**
     * Drops both the chase flag and the target reference, so that later checks on target see null.
     */
    private void clearTarget()
    {
        chasing = false;
        target = null;
    }

    /**
     * Uses the fallback item without a heading, and only when it is a naval type with ammo left.
     */
    private void tryUseItem()
    {
        byte byte0;
        if(Unit2.isNavalType(byte0 = (byte)owner.lastTarget) && hasAmmo(byte0))
            beginRoute((byte)-1, byte0);
    }

    /**
     * Keeps walking forward and only reconsiders on a move request or when the way ahead is
     * blocked. A blocked path forces a choice. Otherwise a 1-in-i roll decides, and it stays set
     * until the bot actually turns.
     */
    private void wander(int i)
    {
        if(moveRequested || !tryStep(owner.facing))
        {
            boolean flag = false;
            if(!tryStep(owner.facing))
            {
                flag = true;
            } else
            {
                if(!randomRoll)
                    randomRoll = GameState.random.nextInt(i) == 0;
                if(randomRoll)
                    flag = true;
            }
            if(flag)
            {
                byte byte0 = owner.tileX;
                byte byte1 = owner.tileY;
                byte byte2 = byte0;
                byte byte3;
                Label0:
                {
                    byte abyte0[];
                    if((abyte0 = getFreeDirs(byte2, byte1)) != null)
                    {
                        // Counts the open directions; setting 3 when direction 0 is closed has the
                        // same effect as decrementing from 4.
                        byte byte4 = 4;
                        if(abyte0[0] == 0)
                            byte4 = 3;
                        if(abyte0[1] == 0)
                            byte4--;
                        if(abyte0[2] == 0)
                            byte4--;
                        if(abyte0[3] == 0)
                            byte4--;
                        // With exactly two exits, as in a corridor, the bot takes the first open
                        // one that is not straight back.
                        if(byte4 == 2)
                        {
                            byte byte5 = reverseDir(owner.facing);
                            if(abyte0[0] != 0 && 0 != byte5)
                                byte3 = 0;
                            else
                            if(abyte0[1] != 0 && 1 != byte5)
                                byte3 = 1;
                            else
                            if(abyte0[2] != 0 && 2 != byte5)
                                byte3 = 2;
                            else
                            if(abyte0[3] != 0 && 3 != byte5)
                                byte3 = 3;
                            else
                                byte3 = -1;
                        } else
                        if(byte4 == 1)
                        {
                            for(byte byte6 = 0; byte6 < 4; byte6++)
                            {
                                if(abyte0[byte6] == 0)
                                    continue;
                                byte3 = byte6;
                                break Label0;
                            }

                            byte3 = -1;
                        } else
                        if(byte4 == 0)
                            byte3 = -1;
                        else
                        {
                            // Random free direction other than straight back
                            byte byte7 = (byte)GameState.random.nextInt((byte)(byte4 - 1));
                            byte byte8 = 0;
                            for(byte byte9 = 0; byte9 < 4; byte9++)
                            {
                                if(abyte0[byte9] == 0 || byte9 == reverseDir(owner.facing))
                                    continue;
                                if(byte8 == byte7)
                                {
                                    byte3 = byte9;
                                    break Label0;
                                }
                                byte8++;
                            }

                            byte3 = -1;
                        }
                    } else
                    {
                        byte3 = -1;
                    }
                }
                moveDir = byte3;
                // With no direction found, the bot keeps its facing, stops, and waits 3 ticks
                // before trying again.
                if(moveDir == -1)
                {
                    moveDir = owner.facing;
                    prepareMove();
                    setDelay(3);
                    return;
                }
                // The pending random turn counts as used only once a different direction has been
                // chosen.
                if(randomRoll && moveDir != owner.facing)
                    randomRoll = false;
            }
        }
        // Without a new choice, the previously chosen moveDir is kept.
        moveTo(moveDir);
    }

    /**
     * Stops chasing and aggression and sets behaviour -1, which matches none of the movement
     * branches in update.
     */
    private void enterIdle()
    {
        clearTarget();
        aggressive = false;
        behavior = -1;
    }

    /**
     * Wander mode, with any target cleared.
     */
    private void setModeNormal()
    {
        clearTarget();
        behavior = 0;
    }

    /**
     * Hold mode. canMove stays off until initTurn restores it.
     */
    private void setModeHold()
    {
        canMove = false;
        behavior = 4;
    }

    /**
     * Avoid mode: the bot stays within byte0 tiles of (byte1, byte2), which tryStep and
     * getFreeDirs enforce.
     */
    private void setModeAvoid(byte byte0, byte byte1, byte byte2)
    {
        behavior = 5;
        threshold = byte0;
        targetCol = byte1;
        targetRow = byte2;
    }

    /**
     * Chooses the exit marker and its distance map: side 1 going forward uses exitA, other sides
     * going forward use exitB, and reverse swaps them. The goal is the marker's typeA/typeB tile.
     * Reverse trips are aggressive half the time. A move request is queued for the next tick.
     */
    private void setModeGoto(boolean flag)
    {
        reverse = flag;
        ItemType itemtype;
        if(owner.side == 1)
            if(!flag)
                itemtype = exitA;
            else
                itemtype = exitB;
        else
        if(flag)
            itemtype = exitA;
        else
            itemtype = exitB;
        ItemType itemtype1 = itemtype;
        if(itemtype == exitA)
        {
            distMap = distMapA;
        } else
        {
            if(itemtype1 != exitB)
                return;
            distMap = distMapB;
        }
        goalCol = itemtype1.typeA;
        goalRow = itemtype1.typeB;
        if(reverse)
            aggressive = GameState.random.nextInt(2) == 0;
        else
            aggressive = false;
        pathTimer = -1;
        behavior = 6;
        nextMoveRequested = true;
    }

    /**
     * Allocates both maps once at map size, then clears them and takes exitA from the last spawn
     * marker of category 5 and exitB from the last of category 4. Each found exit gets four
     * alternating sweeps.
     */
    public static void initDistMaps()
    {
        if(distMapA == null)
            distMapA = new short[Game.mapWidth][Game.mapHeight];
        if(distMapB == null)
            distMapB = new short[Game.mapWidth][Game.mapHeight];
        for(int i = 0; i < distMapA.length; i++)
        {
            for(int j = 0; j < distMapA[0].length; j++)
            {
                distMapA[i][j] = 0;
                distMapB[i][j] = 0;
            }

        }

        if(Game.spawnMarkers != null)
        {
            for(int k = 0; k < Game.spawnMarkers.size(); k++)
            {
                ItemType itemtype;
                if((itemtype = (ItemType)Game.spawnMarkers.elementAt(k)).category == 5)
                    exitA = itemtype;
                if(itemtype.category == 4)
                    exitB = itemtype;
            }

        }
        if(exitA != null)
        {
            // Resetting the parity gives both maps the same sweep order: backward, forward,
            // backward, forward.
            expandParity = false;
            floodDistances(distMapA, exitA.typeA, exitA.typeB);
            floodDistances(distMapA, exitA.typeA, exitA.typeB);
            floodDistances(distMapA, exitA.typeA, exitA.typeB);
            floodDistances(distMapA, exitA.typeA, exitA.typeB);
        }
        if(exitB != null)
        {
            expandParity = false;
            floodDistances(distMapB, exitB.typeA, exitB.typeB);
            floodDistances(distMapB, exitB.typeA, exitB.typeB);
            floodDistances(distMapB, exitB.typeA, exitB.typeB);
            floodDistances(distMapB, exitB.typeA, exitB.typeB);
        }
    }

    // One relaxation sweep of the distance map; successive calls alternate between
    // a forward and a backward sweep
    private static void floodDistances(short aword0[][], int i, int j)
    {
        expandParity = !expandParity;
        // The goal is seeded with 1, so a value is 1 plus the steps to the goal and 0 stays free
        // to mean unreached.
        aword0[i][j] = 1;
        byte byte0 = Game.mapWidth;
        byte byte1 = Game.mapHeight;
        if(!expandParity)
        {
            // The forward sweep runs in increasing order and pushes values right and down, so it
            // can carry a value across the whole map in those directions in one pass. Example:
            // from a goal at (2,2), (3,2) gets 2 and (4,2) gets 3.
            for(byte byte2 = 0; byte2 < byte0; byte2++)
            {
                for(byte byte3 = 0; byte3 < byte1; byte3++)
                    if(aword0[byte2][byte3] > 0)
                    {
                        short word0 = aword0[byte2][byte3];
                        if(byte2 + 1 < byte0)
                        {
                            int k = 0;
                            // A closed neighbour gets a candidate of 0. That candidate only
                            // replaces another 0, so blocked tiles stay 0.
                            if(isOpenCell(byte2 + 1, byte3))
                                k = word0 + 1;
                            if(aword0[byte2 + 1][byte3] == 0 || k < aword0[byte2 + 1][byte3])
                                aword0[byte2 + 1][byte3] = (short)k;
                        }
                        if(byte3 + 1 < byte1)
                        {
                            int l = 0;
                            if(isOpenCell(byte2, byte3 + 1))
                                l = word0 + 1;
                            if(aword0[byte2][byte3 + 1] == 0 || l < aword0[byte2][byte3 + 1])
                                aword0[byte2][byte3 + 1] = (short)l;
                        }
                    }

            }

        } else
        {
            // The backward sweep mirrors the forward one, running in decreasing order and pushing
            // values left and up.
            for(int i1 = byte0 - 1; i1 >= 0; i1--)
            {
                for(int l1 = byte1 - 1; l1 >= 0; l1--)
                    if(aword0[i1][l1] > 0)
                    {
                        short word1 = aword0[i1][l1];
                        if(i1 - 1 >= 0)
                        {
                            int i2 = 0;
                            if(isOpenCell(i1 - 1, l1))
                                i2 = word1 + 1;
                            if(aword0[i1 - 1][l1] == 0 || i2 < aword0[i1 - 1][l1])
                                aword0[i1 - 1][l1] = (short)i2;
                        }
                        if(l1 - 1 >= 0)
                        {
                            int j2 = 0;
                            if(isOpenCell(i1, l1 - 1))
                                j2 = word1 + 1;
                            if(aword0[i1][l1 - 1] == 0 || j2 < aword0[i1][l1 - 1])
                                aword0[i1][l1 - 1] = (short)j2;
                        }
                    }

            }

        }
    }

    /**
     * True when the side is enabled and its base exists with no target; side 1 uses base1 and any
     * other value uses base0.
     */
    private static boolean isExitFree(byte byte0)
    {
        if(Game.isSideEnabled(byte0))
        {
            Unit unit1;
            if((unit1 = byte0 == 1 ? Game.base1 : Game.base0) != null && unit1.target == null)
                return true;
        }
        return false;
    }

    /**
     * Maps external codes to modes: 0 wander, 1 idle, 2 hold, 3 stay within 3 tiles of (byte1,
     * byte2). Other values are ignored.
     */
    public final void setMode(byte byte0, byte byte1, byte byte2)
    {
        if(byte0 == 0)
            setModeNormal();
        if(byte0 == 1)
            enterIdle();
        if(byte0 == 2)
            setModeHold();
        if(byte0 == 3)
            setModeAvoid((byte)3, byte1, byte2);
    }

    /**
     * Clears both item slots to -1 and sets all 14 stats entries to -1.
     */
    private static void resetItems(Unit3 u)
    {
        u.turnsTaken = -1;
        u.lastTarget = -1;
        for(int i = 0; i < 14; i++)
            u.stats[i] = -1;

    }

    /**
     * Fills the first item slot if it is empty, otherwise the fallback slot if empty, otherwise
     * one of the two at random. The item index is redrawn until Unit2.unitPower is non-zero for
     * it.
     */
    public static void assignItem(Unit3 u)
    {
        Unit3 unit;
        byte byte0;
        if(u.turnsTaken == -1)
        {
            unit = u;
            byte0 = 1;
        } else
        if(u.lastTarget == -1)
        {
            unit = u;
            byte0 = 0;
        } else
        {
            unit = u;
            if(GameState.random.nextInt(2) == 0)
                byte0 = 1;
            else
                byte0 = 0;
        }
        byte byte1 = byte0;
        if(unit == null)
            return;
        byte byte2;
        do
        {
            byte2 = (byte)GameState.random.nextInt(14);
            // These extra draws use the shared generator, which shifts every later random result.
            if(byte2 == 2 || byte2 == 7 || byte2 == 8)
                GameState.random.nextInt(3);
            else
            if(byte2 == 9 || byte2 == 10 || byte2 == 11 || byte2 == 13)
                GameState.random.nextInt(6);
        } while(Unit2.unitPower[byte2] == 0);
        if(byte1 != 0)
            unit.turnsTaken = byte2;
        else
            unit.lastTarget = byte2;
    }

    /**
     * Turns the weights into running totals in place, so {2, 3, 1} becomes {2, 5, 6}. A second
     * call would add the totals again.
     */
    public static void accumulateWeights()
    {
        for(int i = 1; i < 14; i++)
            cumulativeWeights[i] += cumulativeWeights[i - 1];

    }

    /**
     * Set once any bot has finished construction.
     */
    public static boolean botReady = false;
    /**
     * The pool of single-player names. Duplicates are avoided by checking the prefixes of existing
     * labels.
     */
    private static String NICKNAMES[] = {
        "Xxxnator", "Major", "DSS-b0t", "ProNoob", "HumanKiller", "SuppaBOT", "General",
        "Mr.Pip", "Baba-Jaga", "Botters", "Butthead", "Rookie", "XYZB0T", "Cpt.Death", "iddqd", "Ikillyou",
        "Catchme", "p10ner", "YellowButt", "YellowHead", "upyachka", "R.I.P.", "Brainless", "Bugman", "Mr.Head",
        "tmp", "c001b0t", "ONOTOLE", "Kruger", "headshot!"
    };
    /**
     * The unit this bot drives. Every method reads or moves it.
     */
    private Unit3 owner;
    /**
     * Game time before which update does nothing.
     */
    private long actionDelayUntil;
    private boolean doubleClick;
    /**
     * Time of the last stop or turn, in milliseconds. It decides whether the next step counts as a
     * double click.
     */
    private long lastClickTime;
    /**
     * True for the single tick after a request was queued; wander and goto mode only make new
     * choices on such ticks.
     */
    public boolean moveRequested;
    private boolean nextMoveRequested;
    /**
     * Direction the bot keeps stepping in between decisions.
     */
    private byte moveDir;
    /**
     * Skill level. Lower values pause more, and difficulty 0 or 1 ignores Unit.map marks when
     * choosing directions.
     */
    public byte difficulty;
    /**
     * Reach of the target scan and of range-limited line checks, in tiles.
     */
    private byte maxRange;
    /**
     * Pending random turn for wander mode, kept until the bot actually changes direction.
     */
    private boolean randomRoll;
    /**
     * Tile limit used by approach mode (stop distance) and avoid mode (radius).
     */
    private byte threshold;
    private short wanderTimer;
    private byte targetCol;
    private byte targetRow;
    /**
     * Non-zero while a step-back after using an item is in progress.
     */
    private byte moveState;
    private static byte MODE_PATH = 1;
    private byte lastCol;
    private byte lastRow;
    private byte lastDir;
    private byte stepPhase;
    /**
     * Current movement mode: -1 idle, 0 wander, 1 or 2 approach, 4 hold, 5 avoid, 6 goto.
     */
    private byte behavior;
    private static byte MODE_OFF = -1;
    private static byte MODE_CHASE = 1;
    private static byte MODE_EVADE = 2;
    private static byte MODE_HOLD = 4;
    private static byte MODE_AVOID = 5;
    private static byte MODE_GOTO = 6;
    /**
     * Ticks left of alert aggression, or -1 when no alert is running.
     */
    private int alertTimer;
    private boolean canMove;
    public boolean aggressive;
    private boolean seesEnemy;
    private boolean canSwitch;
    private boolean active;
    /**
     * True while the last scan found a target and the bot is engaging it.
     */
    private boolean chasing;
    /**
     * Marks a chase that could not use an item, so that the next chase can give up.
     */
    private boolean retryMove;
    private Unit3 target;
    private byte targetDist;
    private byte targetDirection;
    private boolean preferTarget;
    /**
     * Game time from which performAction may fire again.
     */
    private long cooldownUntil;
    private short cooldownTicks;
    /**
     * Per-index weights for the 14 item indexes; accumulateWeights turns them into running totals.
     */
    public static int cumulativeWeights[] = new int[14];
    /**
     * Flood distances to exitA; 0 means unreached or blocked and the goal holds 1.
     */
    public static short distMapA[][];
    /**
     * Flood distances to exitB, with the same encoding.
     */
    public static short distMapB[][];
    private static ItemType exitA;
    private static ItemType exitB;
    /**
     * Exit tiles that update walks to in game mode 2 when the matching base is free.
     */
    public static byte exit1Col;
    public static byte exit1Row;
    public static byte exit2Col;
    public static byte exit2Row;
    private int goalCol;
    private int goalRow;
    /**
     * The map currently followed in goto mode, either distMapA or distMapB.
     */
    private short distMap[][];
    /**
     * True when the current goto trip uses the reverse exit assignment.
     */
    public boolean reverse;
    /**
     * Ticks left before a roaming bot re-checks its exit, or -1 when no timer is running.
     */
    private int pathTimer;
    /**
     * Flipped by each flood call to alternate the sweep direction.
     */
    private static boolean expandParity = false;

}
