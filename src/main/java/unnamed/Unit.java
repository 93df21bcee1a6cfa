/*
 * Places an object on a map tile, with its behaviour picked by a numeric type from 1 to 16. The
 * constructor chooses the sprite sheet and randomizes the frame and bob. Except for type 6, it
 * also records the type in the shared static map grid and adds the object to World.units. When a
 * Unit3 reaches the object, interact applies the type's effect, changing state only when
 * World.authoritative or World.isNetworkTurn() holds, and onUse then consumes it. move runs the
 * per-update animation, including type 6 chasing its target with a trail, and paint and
 * paintOverlay draw the result.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Unit extends Actor {
    /**
     * Built from a per-type sheet in the constructor; a type outside 1 to 16 leaves it null.
     */
    public Animation sprite3;
    public boolean owned;
    public boolean canAct;
    /**
     * Set by onUse; once true, interact returns true at once without applying anything.
     */
    public boolean hasActed;
    public byte type;
    /**
     * Horizontal draw offset in paint for types other than 6 (type 1 uses -2); for type 6, move
     * reuses it as the easing divisor.
     */
    private byte stepX;
    /**
     * Vertical bob in pixels. For most types move swings it between 5 and 10; for type 6 it swings
     * around zero, up to about plus or minus 5.
     */
    private byte bobOffset;
    private boolean bobPhase = true;

    /**
     * Direction of the bob: false while rising, true while falling.
     */
    private boolean fading;
    /**
     * pixelX, pixelY and pixelZ are the eased draw position and height of a type 6 object; they
     * lag behind its logical position.
     */
    public int pixelX;
    public int pixelY;
    private int pixelZ;
    public byte targetType;
    /**
     * The Unit3 that a type 6 object follows; onUse clears it.
     */
    public Unit3 target;
    /**
     * Allocated only for type 6, as five x,y pairs in tenths of a pixel.
     */
    private int[] trailPoints;
    /**
     * While true, paint and paintOverlay draw nothing.
     */
    private boolean blocked;
    /**
     * Only when a Unit3 stood on the tile at construction does move keep checking the tile and
     * call interact with it.
     */
    private boolean hasTargetAtStart;
    /**
     * Shared by every instance and created lazily by the first registered constructor, sized from
     * World.mapWidth and World.mapHeight at that moment. A cell holds the type placed there, and
     * onUse resets it to 0.
     */
    public static byte[][] map;
    /**
     * attackType and attackBonus are read only by type 16 in interact: the stat index to change
     * and the amount to add.
     */
    public int attackType = 0;
    public int attackBonus = 0;

    // Base reward per type, indexed by type
    private static int[] unitValues = {0, 0, 60, 90, 90, 60, 0, 60, 60, 60, 90, 60, 60, 60, 60, 60, 0};

    /**
     * The position passed up is the tile centre in pixels: tile (2,3) gives (75,105).
     */
    public Unit(byte _type, byte _tileX, byte _tileY, boolean _owned) {
        super((byte) -1, (byte) -1, ((int) _tileX) * 30 + 15, ((int) _tileY) * 30 + 15);
        type = _type;
        boolean isFixed = false;
        owned = _owned;

        int variant;
        switch (type) {
            case 1:
                sprite3 = new Animation(World.unitSheet1);
                bobOffset = -7;
                stepX = -2;
                break;
            case 2:
                sprite3 = new Animation(World.unitSheet2);
                variant = GameState.random.nextInt(4);
                // Variants 0 and 1 pick the first two frames, while 2 and 3 pick the last and
                // second-to-last: with 6 frames, variant 3 gives frame 6-1-1 = 4.
                sprite3.frame = variant < 2 ? (byte) variant : (byte) (sprite3.sheet.frameCount - 1 - (variant - 2));
                bobOffset = (byte) GameState.random.nextInt(10);
                canAct = true;
                break;
            case 3:
                sprite3 = new Animation(World.unitSheet3);
                variant = GameState.random.nextInt(4);
                sprite3.frame = variant < 2 ? (byte) variant : (byte) (sprite3.sheet.frameCount - 1 - (variant - 2));
                bobOffset = (byte) GameState.random.nextInt(10);
                canAct = true;
                break;
            case 4:
                sprite3 = new Animation(World.unitSheet4);
                sprite3.frame = (byte) GameState.random.nextInt(sprite3.sheet.frameCount);
                bobOffset = (byte) GameState.random.nextInt(10);
                canAct = true;
                break;
            case 5:
                sprite3 = new Animation(World.unitSheet5);
                sprite3.frame = (byte) GameState.random.nextInt(sprite3.sheet.frameCount);
                bobOffset = (byte) GameState.random.nextInt(10);
                canAct = true;
                break;
            case 6:
                sprite3 = new Animation(World.unitSheet6);
                // Type 6 is kept out of World.units and the map grid and is the only type given a
                // trail.
                isFixed = true;
                trailPoints = new int[10];
                break;
            case 7:
                sprite3 = new Animation(World.unitSheet7);
                sprite3.frame = (byte) GameState.random.nextInt(sprite3.sheet.frameCount);
                bobOffset = (byte) GameState.random.nextInt(10);
                canAct = true;
                break;
            case 8:
                sprite3 = new Animation(World.unitSheet8);
                sprite3.frame = (byte) GameState.random.nextInt(3);
                bobOffset = (byte) GameState.random.nextInt(10);
                canAct = true;
                break;
            case 9:
                sprite3 = new Animation(World.unitSheet9);
                sprite3.frame = (byte) GameState.random.nextInt(3);
                bobOffset = (byte) GameState.random.nextInt(10);
                canAct = true;
                break;
            case 10:
                sprite3 = new Animation(World.unitSheet10);
                sprite3.frame = (byte) GameState.random.nextInt(sprite3.sheet.frameCount);
                bobOffset = (byte) GameState.random.nextInt(10);
                canAct = true;
                break;
            case 11:
                sprite3 = new Animation(World.unitSheet11);
                sprite3.frame = (byte) (2 + GameState.random.nextInt(3));
                bobOffset = (byte) GameState.random.nextInt(10);
                canAct = true;
                break;
            case 12:
                sprite3 = new Animation(World.unitSheet12);
                variant = GameState.random.nextInt(4);
                sprite3.frame = variant < 2 ? (byte) variant : (byte) (sprite3.sheet.frameCount - 1 - (variant - 2));
                bobOffset = (byte) GameState.random.nextInt(10);
                canAct = true;
                break;
            case 13:
                sprite3 = new Animation(World.unitSheet13);
                sprite3.frame = 0;
                bobOffset = (byte) GameState.random.nextInt(10);
                canAct = true;
                break;
            case 14:
                sprite3 = new Animation(World.unitSheet14);
                sprite3.frame = 1;
                bobOffset = (byte) GameState.random.nextInt(10);
                canAct = true;
                break;
            case 15:
                sprite3 = new Animation(World.unitSheet15);
                bobOffset = (byte) GameState.random.nextInt(10);
                canAct = true;
                break;
            case 16:
                sprite3 = new Animation(World.unitSheet16);
                sprite3.frame = (byte) GameState.random.nextInt(sprite3.sheet.frameCount);
                bobOffset = 0;
                break;
        }
        // Registration happens only once World.units exists; otherwise the object is neither
        // listed nor recorded in the grid.
        if (World.units != null && !isFixed) {
            if (map == null)
                map = new byte[World.mapWidth][World.mapHeight];
            map[_tileX][_tileY] = type;
            World.units.addElement(this);
        }
        // Types 4, 7 and 10 pair with an actor of subtype 3, 4 or 5 on the same tile: mode 1
        // lowers that actor's frame while this object exists, and onUse raises it again with mode
        // 0.
        if (type == 4)
            adjustBonus(tileX, tileY, 3, 1);
        else if (type == 7)
            adjustBonus(tileX, tileY, 4, 1);
        else if (type == 10)
            adjustBonus(tileX, tileY, 5, 1);
        Unit3[] targets;
        if ((targets = Unit3.findUnitsAt(tileX, tileY, 1, null)) != null && targets.length > 0)
            hasTargetAtStart = true;
    }

    /**
     * True only for types 4, 7 and 10 when their paired actor is on this tile; interact and onUse
     * then give larger rewards.
     */
    private boolean isMounted() {
        if (type == 4) {
            if (World.findActor((int) tileX, (int) tileY, 3) != null) {
                return true;
            }
        } else if (type == 7) {
            if (World.findActor((int) tileX, (int) tileY, 4) != null) {
                return true;
            }
        } else if (type == 10) {
            if (World.findActor((int) tileX, (int) tileY, 5) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves the found actor's frame between the lower pair (0–1) and the upper pair (2–3). Mode 0
     * raises it only from the lower pair, and a positive mode lowers it only from the upper pair,
     * so repeated calls do not stack: frame 3 with mode 1 becomes 1, and a second call leaves it
     * at 1.
     */
    private static void adjustBonus(int _tileX, int _tileY, int subType, int mode) {
        Actor found;
        if ((found = World.findActor(_tileX, _tileY, subType)) != null) {
            if ((mode == 0) && found.frame < 2) {
                found.frame += 2;
            } else if (mode > 0 && found.frame > 1) {
                found.frame -= 2;
            }
        }
    }

    /**
     * Returns false when the effect cannot apply to sub, and true when it applied or there is
     * nothing to do. Peers that are neither authoritative nor on a network turn return the same
     * verdict without changing state.
     */
    public final boolean interact(Unit3 sub) {
        if (sub == null || hasActed)
            return true;
        // During a network turn, only the current player can trigger objects, except for type 1.
        if (World.isNetworkTurn() && sub != World.currentPlayer && type != 1)
            return false;
        switch (type) {
            case 1:
                // Puts sub on the tile one step back from this one along the approach direction
                // and starts a move from there. changedDir tells startMove whether that direction
                // differs from sub's current frame step. On other peers only the current player is
                // repositioned.
                byte dir = BotAi.directionTo(sub.tileX, sub.tileY, tileX, tileY);
                if (World.authoritative || World.isNetworkTurn()) {
                    byte prevDir = sub.getFrameStep();
                    boolean changedDir = false;
                    if (prevDir != dir)
                        changedDir = true;
                    sub.setTile(BotAi.stepColumnBack(dir, tileX), BotAi.stepRowBack(dir, tileY));
                    sub.startMove(sub.tileX, sub.tileY, dir, (byte) 1, true, true, changedDir, (byte) 1, (byte) -1, (byte) 0, (byte) 0);
                    onUse();
                } else if (World.currentPlayer == sub)
                    sub.setTile(BotAi.stepColumnBack(dir, tileX), BotAi.stepRowBack(dir, tileY));
                return true;
            case 2:
                // Types 2, 3 and 12 refuse while sub is buffed, shielded or slowed, so at most one
                // of these three states is applied by these objects at a time.
                if (sub.buffed || sub.shielded || sub.slowed)
                    return false;
                else {
                    if (World.authoritative || World.isNetworkTurn()) {
                        sub.setBuff((byte) 30, true);
                        onUse();
                    }
                    return true;
                }
            case 3:
                if (sub.buffed || sub.shielded || sub.slowed)
                    return false;
                else {
                    if (World.authoritative || World.isNetworkTurn()) {
                        sub.setShield((byte) 30, true);
                        onUse();
                    }
                    return true;
                }
            case 4:
                if (World.authoritative || World.isNetworkTurn()) {
                    // Adds 1 to resource 0, or 3 when isMounted is true.
                    sub.setResource((byte) 0, sub.resourceCounts[0] + 1 + ((isMounted() ? 2 : 0)), true);
                    onUse();
                }
                return true;
            case 5:
                if (World.authoritative || World.isNetworkTurn()) {
                    // nextInt(5) yields 0 to 4, so stat 9 rises by 1 to 5.
                    sub.changeStat((byte) 9, sub.stats[9] + 1 + GameState.random.nextInt(5), true);
                    onUse();
                }
                return true;
            case 6:
                // Acts only while no target is set. Each branch sends a netSync message and awards
                // gold: 25, 500 or 25. If none of the branches matches, it returns false.
                if (target == null) {
                    if (sub.side != targetType) {
                        if (World.authoritative || World.isNetworkTurn())
                            World.netSync.send(targetType, (byte) 2, sub.unitId, tileX, tileY, (byte) 1);
                        World.awardGold(25, sub.unitId);
                    } else if (World.indexOf(sub) != -1 && World.isSideActive(sub.side)) {
                        if (World.authoritative || World.isNetworkTurn()) {
                            World.netSync.send(World.indexOf(sub), (byte) 0, sub.unitId, tileX, tileY, (byte) 2);
                        }
                        World.awardGold(500, sub.unitId);
                    } else if (!World.isSideActive(sub.side)) {
                        if (World.authoritative || World.isNetworkTurn()) {
                            World.netSync.send(sub.side, (byte) 0, sub.unitId, tileX, tileY, (byte) 3);
                        }
                        World.awardGold(25, sub.unitId);
                    } else
                        return false;

                    return true;
                } else
                    return false;
            case 7:
                if (World.authoritative || World.isNetworkTurn()) {
                    // Adds 5 to 10, doubled to 10 to 20 when isMounted is true.
                    sub.changeStat((byte) 2, sub.stats[2] + (5 + GameState.random.nextInt(6)) * (isMounted() ? 2 : 1), true);
                    onUse();
                }
                return true;
            case 8:
                if (World.authoritative || World.isNetworkTurn()) {
                    // Adds 5 to 15 to stat 5; types 9, 13, 14 and 15 below follow the same pattern
                    // with their own stat and range.
                    sub.changeStat((byte) 5, sub.stats[5] + (5 + GameState.random.nextInt(11)), true);
                    onUse();
                }
                return true;
            case 9:
                if (World.authoritative || World.isNetworkTurn()) {
                    sub.changeStat((byte) 3, sub.stats[3] + (10 + GameState.random.nextInt(11)), true);
                    onUse();
                }
                return true;
            case 10:
                if (World.authoritative || World.isNetworkTurn()) {
                    sub.setResource((byte) 4,
                            sub.resourceCounts[4] + (1 + GameState.random.nextInt(3)) + (isMounted() ? 2 : 0), true);
                    onUse();
                }
                return true;
            case 11:
                if (World.authoritative || World.isNetworkTurn()) {
                    // Adds 8 to 14 to stat 0 and, unlike the other branches, passes false as the
                    // last argument.
                    int loss = 8 + GameState.random.nextInt(7);
                    sub.changeStat((byte) 0, sub.stats[0] + loss, false);
                    onUse();
                }
                return true;
            case 12:
                if (sub.buffed || sub.shielded || sub.slowed)
                    return false;
                else {
                    if (World.authoritative || World.isNetworkTurn()) {
                        sub.setSlow((byte) 30, true);
                        onUse();
                    }
                    return true;
                }
            case 13:
                if (World.authoritative || World.isNetworkTurn()) {
                    sub.changeStat((byte) 7, sub.stats[7] + (5 + GameState.random.nextInt(11)), true);
                    onUse();
                }
                return true;
            case 14:
                if (World.authoritative || World.isNetworkTurn()) {
                    sub.changeStat((byte) 12, sub.stats[12] + (10 + GameState.random.nextInt(11)), true);
                    onUse();
                }
                return true;
            case 15:
                if (World.authoritative || World.isNetworkTurn()) {
                    sub.changeStat((byte) 13, sub.stats[13] + (5 + GameState.random.nextInt(11)), true);
                    onUse();
                }
                return true;
            case 16:
                if (World.authoritative || World.isNetworkTurn()) {
                    // The stat and amount come from attackType and attackBonus rather than from
                    // the type.
                    int bonus = this.attackBonus;
                    byte targetStat = (byte) this.attackType;
                    int newVal = sub.stats[targetStat] + bonus;
                    sub.changeStat(targetStat, newVal, true);
                    onUse();
                }
                return true;
        }
        // Types outside 1 to 16 refuse every interaction.
        return false;
    }

    /**
     * Linear scan of World.units that returns the first entry on the tile. It casts every element
     * to Unit and returns null when the list is missing or empty.
     */
    public static Unit findAt(byte tileX, byte tileY) {
        if (!(World.units == null || World.units.size() <= 0)) {
            for (int i = 0; i < World.units.size(); i++) {
                if (((Unit) World.units.elementAt(i)).tileX == tileX && ((Unit) World.units.elementAt(i)).tileY == tileY)
                    return (Unit) World.units.elementAt(i);
            }
        }
        return null;
    }

    /**
     * Order matters: the tile check, the Actor move, a possible interaction, the occupancy check,
     * and then animation. A blocked object neither animates nor bobs.
     */
    public final void move() {
        // An invalid tile hides the object and skips even the Actor movement.
        if (World.cells != null && !hasValidTile()) {
            blocked = true;
            return;
        }
        super.move();
        Unit3[] targets;
        // Runs on each call while a Unit3 is on the tile; after onUse, hasActed makes these calls
        // return at once.
        if (hasTargetAtStart && (targets = Unit3.findUnitsAt(tileX, tileY, 1, null)) != null && targets.length > 0)
            interact(targets[0]);
        if (World.cells != null && hasValidTile()) {
            if (type == 6)
                blocked = false;
            else {
                blocked = false;
                // An occupant on the cell hides and freezes every type except 6.
                if (World.cells[tileX][tileY].occupant != null)
                    blocked = true;
            }
            if (blocked) {
                return;
            }
        }
        if (sprite3 != null)
            sprite3.tick();
        // Flipping bobPhase makes the bob change on every second call. It climbs to 10, then falls
        // back to 5, and repeats.
        if (type != 6 && type != 1 && type != 16) {
            bobPhase = !bobPhase;
            if (bobPhase) {
                if (!fading) {
                    if (bobOffset < 10) {
                        bobOffset++;
                    } else
                        fading = true;
                } else if (bobOffset > 5) {
                    bobOffset--;
                } else
                    fading = false;
            }
        }
        int deltaX;
        int deltaY;
        int deltaZ;
        if (type == 6) {
            // Sends a message on each update while the target is idle.
            if ((World.authoritative || World.isNetworkTurn())
                    && target != null && target.isIdle())
                World.netSync.send(targetType, (byte) 1, target.unitId, tileX, tileY, (byte) 0);
            if (target != null) {
                // Snaps the logical position to the target; scaledX and scaledY are in tenths of a
                // pixel, hence the division by 10. The height goal is 45 minus the planar distance
                // plus the target's knockback, so the object rides higher when it is close.
                setPosition(target.scaledX / 10, target.scaledY / 10);
                deltaX = scaledX / 10 - pixelX;
                deltaY = scaledY / 10 - pixelY;
                deltaZ = 40 - distance(0, 0, deltaX, deltaY) + target.knockbackOffset - pixelZ + 5;

            } else {
                // Without a target, the object drifts back to its tile centre at a height of 30.
                deltaX = (((int) tileX) * 30 + 15) - pixelX;
                deltaY = (((int) tileY) * 30 + 15) - pixelY;
                deltaZ = 30 - pixelZ;
            }
            if (deltaX != 0) {
                // A gap above 30 pixels snaps the object to 30 pixels short of its goal on the
                // same side: a deltaX of -50 puts pixelX at the goal plus 30.
                if (Math.abs(deltaX) > 30) {
                    pixelX = scaledX / 10 - (Math.abs(deltaX) / deltaX) * 30;
                } else {
                    // Otherwise it moves a tenth of the gap, at least one pixel: a deltaX of 25
                    // moves 2, and a deltaX of 7 sets the divisor to 7 and moves 1.
                    stepX = 10;
                    if (deltaX / stepX == 0)
                        stepX = (byte) Math.abs(deltaX);
                    pixelX += deltaX / stepX;
                }
            }
            if (deltaY != 0) {
                if (Math.abs(deltaY) > 30) {
                    pixelY = scaledY / 10 - (Math.abs(deltaY) / deltaY) * 30;
                } else {
                    stepX = 10;
                    if (deltaY / stepX == 0)
                        stepX = (byte) Math.abs(deltaY);
                    pixelY += deltaY / stepX;
                }
            }
            if (deltaZ != 0)
                pixelZ += deltaZ / 5;

            if (target == null || (target != null && !target.isKnockedOut())) {
                // A gap over 30 pixels makes the bob run every update with steps of 2 inside about
                // ±4; otherwise it steps by 1 every fifth frame inside about ±5.
                boolean teleported = distance(0, 0, deltaX, deltaY) > 30;
                if ((World.frameCounter % 5L) == 0L || teleported) {
                    if (!fading) {
                        if (bobOffset < (!teleported ? 5 : 4)) {
                            bobOffset += !teleported ? 1 : 2;
                        } else
                            fading = true;
                    } else if (bobOffset > -(!teleported ? 5 : 4)) {
                        bobOffset -= !teleported ? 1 : 2;
                    } else
                        fading = false;
                }
            }
            int baseX = pixelX;
            // The vertical base is lifted by height and bob, then shifted down 10 pixels.
            int baseY = pixelY - pixelZ - bobOffset + 10;

            // Trail points spaced evenly from the hovering sprite towards its destination (fixed point x10)
            for (byte i = 0; i < trailPoints.length / 2; i++) {
                // With 10 slots there are five points and a divisor of 7, so point i lies i/7 of
                // the way along the gap: a deltaX of 70 gives x offsets of 0, 10, 20, 30 and 40
                // pixels.
                trailPoints[i << 1] = (baseX * 10 + (deltaX * 10) / (trailPoints.length / 2 + 2) * i);
                // The y spacing excludes the target's knockback and adds a share of the height and
                // bob, so the trail bends down toward the goal.
                trailPoints[(i << 1) + 1] = (baseY * 10 + (deltaY - ((target == null ? 0 : target.knockbackOffset))) * 10 / (trailPoints.length / 2 + 2) * i + ((pixelZ + bobOffset - 15) * 10) / (trailPoints.length / 2 + 2) * i);
            }
        }
    }

    /**
     * Nothing is drawn while blocked.
     */
    public final void paint(Graphics g) {
        if (blocked)
            return;
        // The listed types draw World.hoverSprite frame 2 beneath them, centred and 8 pixels
        // lower.
        if (type == 2 || type == 3 || type == 8 || type == 7 || type == 12 || type == 13 || type == 14 || type == 15 || type == 11 || type == 9 || type == 4 || type == 10 || type == 5) {
            if (World.hoverSprite != null) {
                World.hoverSprite.frameNo = 2;
                World.hoverSprite.place((scaledX / 10) - World.hoverSprite.widthPx / 2 - World.cameraX, (scaledY / 10) - World.hoverSprite.heightPx / 2 + 8 - World.cameraY);
                World.hoverSprite.render(g);
            }
        } else if (type == 6)
            sprite3.frame = targetType;
        if (type != 6) {
            if (sprite3 != null)
                sprite3.paintAt(g, (scaledX / 10) - World.cameraX + stepX, (scaledY / 10) - World.cameraY - bobOffset);
        } else {
            if (trailPoints != null) {
                for (byte i = 0; i < trailPoints.length / 2; i++) {
                    g.drawImage(World.trailImage, trailPoints[i << 1] / 10 - World.cameraX, trailPoints[(i << 1) + 1] / 10 - World.cameraY, 0);
                }
            }
            // Type 6 draws its trail first, then its sprite at the eased position, lifted by
            // height and bob.
            sprite3.paintAt(g, pixelX - World.cameraX, pixelY - World.cameraY - bobOffset - pixelZ);
        }
    }

    /**
     * Draws World.overlaySprite centred on the object, 8 pixels lower, for any type unless
     * blocked.
     */
    public final void paintOverlay(Graphics g) {
        if (blocked)
            return;
        if (World.overlaySprite != null) {
            World.overlaySprite.place((scaledX / 10) - World.overlaySprite.widthPx / 2 - World.cameraX, (scaledY / 10) - World.overlaySprite.heightPx / 2 + 8 - World.cameraY);
            World.overlaySprite.render(g);
        }
    }

    /**
     * Type 6 only drops its target and releases targetType, never setting hasActed, so it can act
     * again. Other types restore the paired actor's frame and, except for type 1, play a sound and
     * may set a reward. They then clear the map cell and set hasActed, but only when World.units
     * exists.
     */
    public final void onUse() {
        if (type == 6) {
            target = null;
            World.releaseType(targetType);
            return;
        }
        if (type == 4)
            adjustBonus(tileX, tileY, 3, 0);
        else if (type == 7)
            adjustBonus(tileX, tileY, 4, 0);
        else if (type == 10)
            adjustBonus(tileX, tileY, 5, 0);

        if (type != 1) {
            if (Actor.isInsideRegion(tileX, tileY))
                GameState.soundManager.play(GameState.getSoundId, 0);
            if (World.units != null) {
                if (World.authoritative || World.isNetworkTurn()) {
                    if (owned) {
                        ItemType iType;
                        if ((iType = ItemType.find(tileX, tileY)) != null && iType.category == 3) {
                            // Example: type 3 is worth 90, so the value is 25 × 90 = 2250. When
                            // isMounted is true, 90 × 4 / 3 = 120 gives 3000. Zero entries set no
                            // reward.
                            int amount = unitValues[type];
                            if (amount > 0) {
                                if (isMounted()) {
                                    amount = (amount << 2) / 3;
                                }
                                iType.variant = type;
                                iType.dirty = true;
                                iType.value = 25 * amount;
                            }
                        }
                    }
                }
                if (map != null)
                    map[tileX][tileY] = 0;
                hasActed = true;
            }
        }
    }

}
