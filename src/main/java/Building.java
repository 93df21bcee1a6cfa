/*
 * Map pickups and pads that act on a unit standing on their tile. The constructor picks a sprite
 * per type, registers the building in Device.buildings and the static typeGrid, and lowers linked
 * objects on the tile. update runs each game step: it hides the building, bobs it and, for type 6,
 * makes it trail a followed unit with a beam of segment points; draw and drawInfo then paint from
 * the values update left. applyEffect runs when a unit steps on the tile, and on a server or local
 * game it changes the unit and calls consume, which clears typeGrid, sets consumed and may stamp a
 * timed effect on the tile. Type 6 is never registered and never consumed, and type 1 is never
 * consumed.
 */
import javax.microedition.lcdui.Graphics;

public final class Building extends GameObject {
    /**
     * Set only by consume, and never for types 1 and 6; typeGrid is cleared for the tile at the
     * same moment.
     */
    public boolean consumed;
    /**
     * Flips on each update, so item types bob only on every second update.
     */
    private boolean tick = true;
    /**
     * Pixel position of the type 6 floating sprite. It shadows GameObject's posX, which this class
     * always divides by 10 before using it as pixels.
     */
    public int posX;
    public int posY;
    public boolean animated;
    public Animation animation;
    /**
     * Bob direction: false while bobOffset climbs, true while it falls.
     */
    private boolean bobDown;
    /**
     * Type 1 uses this as a fixed -2 x offset in draw, and type 6 reuses it as the divisor of its
     * per-update approach step. Other types leave it at 0, so draw adds nothing for them.
     */
    private byte stepDivisor;
    /**
     * Height of the type 6 float in pixels, eased toward a target height in update.
     */
    private int lift;
    /**
     * For type 6 this selects the sprite frame, is the first argument of its posts and is the slot
     * released in consume.
     */
    public byte side;
    /**
     * Unit followed by a type 6 building. While it is non-null, applyEffect ignores other units
     * and update chases it.
     */
    public PlayerStats target;
    /**
     * Five x,y pairs in tenths of a pixel for the type 6 beam. Only type 6 allocates it, so
     * update's type 6 path depends on a type 6 construction.
     */
    private int[] segments;
    // Base effect time left on the tile, per building type
    private static int[] costs = new int[] { 0, 0, 60, 90, 90, 60, 0, 60, 60, 60, 90, 60, 60, 60, 60, 60 };
    public byte type;
    /**
     * Only when true does consume stamp the timed effect on the tile.
     */
    public boolean active;
    /**
     * Written by update; draw and drawInfo paint nothing while it is true.
     */
    private boolean hidden;
    /**
     * Set only in the constructor, when a unit already stands on the tile. From then on, every
     * update feeds the first unit found there to applyEffect.
     */
    private boolean engaged;
    /**
     * Building type per tile, reset to 0 by consume. It is allocated once, on the first
     * registration, with the map size at that moment, and all instances share it.
     */
    public static byte[][] typeGrid;
    /**
     * Vertical bob in pixels, subtracted from the draw y. Item types move between 5 and 10, type 6
     * swings around 0, and type 1 stays at -7, so it is drawn 7 px lower.
     */
    private byte bobOffset;

    public Building(byte type, byte tileX, byte tileY, boolean active) {
        // Passes the tile centre at 30 pixels per tile; tile (2,3) gives 75 and 105.
        super((byte) -1, (byte) -1, tileX * 30 + 15,
                tileY * 30 + 15);
        this.type = type;
        int gridSkip = 0;
        this.active = active;
        // Picks the sprite and starting frame for each type
        switch (this.type) {
            case 1:
                animation = new Animation(Device.spriteType1);
                bobOffset = -7;
                stepDivisor = -2;
                break;
            case 2:
                animation = new Animation(Device.spriteType2);
                // Picks one of the first two or last two frames; with 8 frames, picks 0, 1, 2 and
                // 3 give frames 0, 1, 7 and 6.
                byte pick2 = (byte) GameConfig.random.nextInt(4);
                animation.frame = (byte) (pick2 < 2 ? pick2 : animation.sheet.frameCount - 1 - (pick2 - 2));
                bobOffset = (byte) GameConfig.random.nextInt(10);
                animated = true;
                break;
            case 3:
                animation = new Animation(Device.spriteType3);
                pick2 = (byte) GameConfig.random.nextInt(4);
                animation.frame = (byte) (pick2 < 2 ? pick2 : animation.sheet.frameCount - 1 - (pick2 - 2));
                bobOffset = (byte) GameConfig.random.nextInt(10);
                animated = true;
                break;
            case 4:
                animation = new Animation(Device.spriteType4);
                // Any frame of the sheet, so neighbouring pickups start out of step.
                animation.frame = (byte) GameConfig.random.nextInt(animation.sheet.frameCount);
                bobOffset = (byte) GameConfig.random.nextInt(10);
                animated = true;
                break;
            case 5:
                animation = new Animation(Device.spriteType5);
                animation.frame = (byte) GameConfig.random.nextInt(animation.sheet.frameCount);
                bobOffset = (byte) GameConfig.random.nextInt(10);
                animated = true;
                break;
            case 6:
                animation = new Animation(Device.spriteType6);
                // gridSkip keeps type 6 out of Device.buildings and typeGrid, so findAt never
                // returns it.
                gridSkip = 1;
                segments = new int[10];
                break;
            case 7:
                animation = new Animation(Device.spriteType7);
                animation.frame = (byte) GameConfig.random.nextInt(animation.sheet.frameCount);
                bobOffset = (byte) GameConfig.random.nextInt(10);
                animated = true;
                break;
            case 8:
                animation = new Animation(Device.spriteType8);
                // Only frames 0 to 2 are used as starting frames for this type.
                animation.frame = (byte) GameConfig.random.nextInt(3);
                bobOffset = (byte) GameConfig.random.nextInt(10);
                animated = true;
                break;
            case 9:
                animation = new Animation(Device.spriteType9);
                animation.frame = (byte) GameConfig.random.nextInt(3);
                bobOffset = (byte) GameConfig.random.nextInt(10);
                animated = true;
                break;
            case 10:
                animation = new Animation(Device.spriteType10);
                animation.frame = (byte) GameConfig.random.nextInt(animation.sheet.frameCount);
                bobOffset = (byte) GameConfig.random.nextInt(10);
                animated = true;
                break;
            case 11:
                animation = new Animation(Device.spriteType11);
                // Starting frame is one of 2, 3 or 4.
                animation.frame = (byte) (2 + GameConfig.random.nextInt(3));
                bobOffset = (byte) GameConfig.random.nextInt(10);
                animated = true;
                break;
            case 12:
                animation = new Animation(Device.spriteType12);
                byte pick3 = (byte) GameConfig.random.nextInt(4);
                animation.frame = (byte) (pick3 < 2 ? pick3 : animation.sheet.frameCount - 1 - (pick3 - 2));
                bobOffset = (byte) GameConfig.random.nextInt(10);
                animated = true;
                break;
            case 13:
                animation = new Animation(Device.spriteType13);
                animation.frame = 0;
                bobOffset = (byte) GameConfig.random.nextInt(10);
                animated = true;
                break;
            case 14:
                animation = new Animation(Device.spriteType14);
                animation.frame = 1;
                bobOffset = (byte) GameConfig.random.nextInt(10);
                animated = true;
                break;
            case 15:
                animation = new Animation(Device.spriteType15);
                bobOffset = (byte) GameConfig.random.nextInt(10);
                animated = true;
                break;
        }
        // Tile coordinates must lie inside the map size used to allocate typeGrid, or the store
        // below throws.
        if (Device.buildings != null && gridSkip == 0) {
            if (typeGrid == null)
                typeGrid = new byte[Device.mapWidth][Device.mapHeight];
            typeGrid[tileX][tileY] = this.type;
            Device.buildings.addElement(this);
        }
        // Placing a type 4, 7 or 10 lowers the variant of the object of type 3, 4 or 5 on the same
        // tile; consume raises it again.
        if (this.type == 4) {
            adjustLinked(this.cellX, this.cellY, 3, 1);
        } else if (this.type == 7) {
            adjustLinked(this.cellX, this.cellY, 4, 1);
        } else if (this.type == 10) {
            adjustLinked(this.cellX, this.cellY, 5, 1);
        }
        PlayerStats[] neigh;
        // Apply the effect on update if a unit already stands here
        if ((neigh = PlayerStats.findUnitsAt(this.cellX, this.cellY, 1, null)) != null)
            if (neigh.length > 0)
                engaged = true;
    }

    // Whether an object of the linked type sits on this tile
    private boolean isBoosted() {
        // Types other than 4, 7 and 10 are never boosted.
        if (type == 4) {
            if (Device.objectAt(cellX, cellY, 3) != null)
                return true;
            return false;
        } else if (type == 7) {
            if (Device.objectAt(cellX, cellY, 4) != null)
                return true;
            return false;
        } else if (type == 10) {
            if (Device.objectAt(cellX, cellY, 5) != null)
                return true;
            return false;
        } else {
            return false;
        }
    }

    // Raises (delta 0) or lowers (delta > 0) the level of the object of the given type at a tile by 2
    private static void adjustLinked(int x, int y, int type, int delta) {
        GameObject neighbor;
        if ((neighbor = Device.objectAt(x, y, type)) != null) {
            // With variants 0 to 3, placement maps 2 and 3 to 0 and 1 and consume maps them back,
            // so the low bit survives. A variant already in the target pair is left alone, so a
            // repeated call changes nothing.
            if (delta == 0 && neighbor.variant < 2) {
                neighbor.variant += 2;
            } else if (delta > 0 && neighbor.variant > 1) {
                neighbor.variant -= 2;
            }
        }
    }

    // Affect units when they step on the building
    public final boolean applyEffect(PlayerStats targ) {
        // A null unit counts as handled.
        if (targ == null) {
            return true;
        }
        // In a local game only the local player triggers buildings, except type 1, which pushes
        // any unit.
        if (Device.isLocalGame() && targ != Device.player && type != 1) {
            return false;
        }
        switch (type) {
            case 1:
                // Direction from the unit toward the building, used to decide where the unit is
                // sent back to.
                byte facing = BotBrain.directionTowards(targ.cellX, targ.cellY, cellX, cellY);
                // Only the server or a local game pushes the unit. consume does nothing for type
                // 1, so the pad stays in place.
                if (Device.isServer || Device.isLocalGame()) {
                    byte newFace = targ.frameIndex();
                    boolean pivot = false;
                    // pivot is passed to knockBack when the unit's current frame differs from the
                    // approach direction.
                    if (newFace != facing) {
                        pivot = true;
                    }
                    // Moves the unit to the cell that moveXReverse and moveYReverse give for that
                    // direction from the building's cell.
                    targ.setCell(BotBrain.moveXReverse(facing, this.cellX), BotBrain.moveYReverse(facing, this.cellY));
                    targ.knockBack(targ.cellX, targ.cellY, facing, (byte) 1, true, true, pivot, (byte) 1,
                            (byte) -1, (byte) 0, (byte) 0);
                    consume();
                } else {
                    // A client repositions only its own player and does not call knockBack or
                    // consume.
                    if (Device.player == targ) {
                        targ.setCell(BotBrain.moveXReverse(facing, this.cellX), BotBrain.moveYReverse(facing, this.cellY));
                    }
                }
                return true;
            case 2:
                // The three timed states exclude each other: a unit that already has one gets
                // nothing, and the building is not consumed.
                if (targ.charging || targ.invisible || targ.armored) {
                    return false;
                }
                // A client returns true without changing anything; the change and consume happen
                // only on the server or in a local game.
                if (Device.isServer || Device.isLocalGame()) {
                    targ.setCharging((byte) 30, true);
                    consume();
                }
                return true;
            case 3:
                if (targ.charging || targ.invisible || targ.armored) {
                    return false;
                }
                if (Device.isServer || Device.isLocalGame()) {
                    targ.setInvisible((byte) 30, true);
                    consume();
                }
                return true;
            case 4:
                // Item slot 0 grows by 1 to 3, or by 3 to 5 when boosted.
                if (Device.isServer || Device.isLocalGame()) {
                    targ.setItemCount((byte) 0, targ.itemCounts[0] + 1
                            + GameConfig.random.nextInt(3) + (isBoosted() ? 2 : 0));
                    consume();
                }
                return true;
            case 5:
                if (Device.isServer || Device.isLocalGame()) {
                    // Ammo slot 9 grows by 1 to 5.
                    targ.setAmmo((byte) 9, targ.ammo[9]
                            + 1 + GameConfig.random.nextInt(5));
                    consume();
                }
                return true;
            case 6:
                // A type 6 building that is already following a unit ignores others and returns
                // false.
                if (target == null) {
                    // For a unit not on this building's side, code 2 is posted under side. Gold 25
                    // is added on every peer, because addGold sits outside the server check.
                    if (targ.team != side) {
                        if (Device.isServer || Device.isLocalGame()) {
                            Device.instance.post(side, (byte) 2, targ.id, cellX, cellY, (byte) 1);
                        }
                        Device.addGold(25, targ.id);
                        return true;
                    }
                    // A same-team unit that holds a slot, while its kind is available, earns 500
                    // gold and a post under its slot.
                    if (Device.slotOf(targ) != -1
                            && Device.isKindAvailable(targ.team)) {
                        if (Device.isServer || Device.isLocalGame()) {
                            Device.instance.post(Device.slotOf(targ), (byte) 0, targ.id, cellX, cellY,
                                    (byte) 2);
                        }
                        Device.addGold(500, targ.id);
                        return true;
                    }
                    // When the kind is unavailable, the post goes under the unit's team and pays
                    // 25.
                    if (!Device.isKindAvailable(targ.team)) {
                        if (Device.isServer || Device.isLocalGame()) {
                            Device.instance.post(targ.team, (byte) 0, targ.id, cellX, cellY, (byte) 3);
                        }
                        Device.addGold(25, targ.id);
                        return true;
                    }
                }
                // Also reached by a same-team unit without a slot while its kind is available;
                // nothing happens then.
                return false;
            case 7:
                if (Device.isServer || Device.isLocalGame()) {
                    // Ammo slot 2 gets 5 to 10, doubled to 10 to 20 when boosted.
                    targ.setAmmo((byte) 2, targ.ammo[2]
                            + (5 + GameConfig.random.nextInt(6)) * (isBoosted() ? 2 : 1));
                    consume();
                }
                return true;
            case 8:
                if (Device.isServer || Device.isLocalGame()) {
                    // Ammo slot 5 grows by 5 to 15.
                    targ.setAmmo((byte) 5, targ.ammo[5]
                            + 5 + GameConfig.random.nextInt(11));
                    consume();
                }
                return true;
            case 9:
                if (Device.isServer || Device.isLocalGame()) {
                    // Ammo slot 3 grows by 10 to 20.
                    targ.setAmmo((byte) 3, targ.ammo[3]
                            + 10 + GameConfig.random.nextInt(11));
                    consume();
                }
                return true;
            case 10:
                if (Device.isServer || Device.isLocalGame()) {
                    // Item slot 4, with the same 1 to 3 range, or 3 to 5 when boosted, as type 4.
                    targ.setItemCount((byte) 4, targ.itemCounts[4] + 1
                            + GameConfig.random.nextInt(3) + (isBoosted() ? 2 : 0));
                    consume();
                }
                return true;
            case 11:
                if (Device.isServer || Device.isLocalGame()) {
                    // Ammo slot 0 grows by 10 to 20.
                    targ.setAmmo((byte) 0, targ.ammo[0]
                            + 10 + GameConfig.random.nextInt(11));
                    consume();
                }
                return true;
            case 12:
                if (targ.charging || targ.invisible || targ.armored) {
                    return false;
                }
                if (Device.isServer || Device.isLocalGame()) {
                    // Takes the same 30 argument as the other two timed states.
                    targ.setArmored((byte) 30, true);
                    consume();
                }
                return true;
            case 13:
                if (Device.isServer || Device.isLocalGame()) {
                    // Ammo slot 7 grows by 5 to 15.
                    targ.setAmmo((byte) 7, targ.ammo[7]
                            + 5 + GameConfig.random.nextInt(11));
                    consume();
                }
                return true;
            case 14:
                if (Device.isServer || Device.isLocalGame()) {
                    // Ammo slot 12 grows by 10 to 20.
                    targ.setAmmo((byte) 12, targ.ammo[12]
                            + 10 + GameConfig.random.nextInt(11));
                    consume();
                }
                return true;
            case 15:
                if (Device.isServer || Device.isLocalGame()) {
                    // Ammo slot 13 grows by 5 to 15.
                    targ.setAmmo((byte) 13, targ.ammo[13]
                            + 5 + GameConfig.random.nextInt(11));
                    consume();
                }
                return true;
        }
        // Unknown types have no effect.
        return false;
    }

    // Searches for a building tile on the map
    public static Building findAt(byte tileX, byte tileY) {
        // Linear scan that returns the first building on the tile. Every element is cast to
        // Building, so the list must hold only buildings.
        if (Device.buildings != null && Device.buildings.size() > 0) {
            for (int i = 0; i < Device.buildings.size(); i++) {
                if (((Building) Device.buildings.elementAt(i)).cellX == tileX
                        && ((Building) Device.buildings.elementAt(i)).cellY == tileY) {
                    return (Building) Device.buildings.elementAt(i);
                }
            }
        }
        return null;
    }

    // Animates the building and moves it based on target location
    public final void update() {
        if (Device.cells != null) {
            // Off the map, the building is hidden and returns before move, so nothing else runs.
            if (!isOnMap()) {
                hidden = true;
                return;
            }
        }
        super.move();
        PlayerStats[] neigh;
        if (engaged) {
            if ((neigh = PlayerStats.findUnitsAt(cellX, cellY, 1, null)) != null) {
                if (neigh.length > 0) {
                    // Only the first unit on the tile is passed on.
                    applyEffect(neigh[0]);
                }
            }
        }
        // Type 6 is always visible on the map. Other types hide whenever the cell's content is
        // non-null, and the early return then also stops animation and bobbing.
        if (Device.cells != null && isOnMap()) {
            if (type == 6) {
                hidden = false;
            } else {
                hidden = false;
                if (Device.cells[cellX][cellY].content != null) {
                    hidden = true;
                }
            }
            if (hidden) {
                return;
            }
        }
        if (animation != null) {
            animation.tick();
        }
        // Items bob every second update: from a start of 3 they climb to 10, fall to 5 and climb
        // again.
        if (type != 6 && type != 1) {
            tick = !tick;
            if (tick) {
                if (!bobDown) {
                    if (bobOffset < 10) {
                        bobOffset++;
                    } else {
                        bobDown = true;
                    }
                } else if (bobOffset > 5) {
                    bobOffset--;
                } else {
                    bobDown = false;
                }
            }
        }
        if (type == 6) {
            int diffX;
            int diffY;
            int diffL;
            // On the server or in a local game, a dead followed unit is posted on each update
            // while target is still set.
            if (Device.isServer || Device.isLocalGame()) {
                if (target != null) {
                    if (target.isDead()) {
                        Device.instance.post(side, (byte) 1, target.id, cellX, cellY, (byte) 0);
                    }
                }
            }
            if (target != null) {
                // Anchors the GameObject position on the followed unit, then measures how far the
                // floating sprite trails it.
                setTilePosition(target.posX / 10, target.posY / 10);
                diffX = super.posX / 10 - this.posX;
                diffY = super.posY / 10 - posY;
                // Height goal is 45 minus the distance plus the unit's altitude, so the float
                // rises as it closes in.
                diffL = 40 - distance(0, 0, diffX, diffY) + target.altitudePx - lift + 5;
            } else {
                // Without a target, the float returns to its tile centre and heads for a lift of
                // 30.
                diffX = cellX * 30 + 15 - this.posX;
                diffY = cellY * 30 + 15 - posY;
                diffL = 30 - lift;
            }
            if (diffX != 0) {
                // More than 30 px away, it snaps to 30 px from the anchor on the same side; anchor
                // 200 with posX 150 gives diffX 50 and posX 170.
                if (Math.abs(diffX) > 30) {
                    this.posX = super.posX / 10 - Math.abs(diffX) / diffX * 30;
                } else {
                    // Otherwise it moves a tenth of the gap, at least 1 px: diffX 25 steps 2, and
                    // diffX 7 sets the divisor to 7 and steps 1.
                    stepDivisor = 10;
                    if (diffX / stepDivisor == 0)
                        stepDivisor = (byte) Math.abs(diffX);
                    this.posX += diffX / stepDivisor;
                }
            }
            if (diffY != 0) {
                if (Math.abs(diffY) > 30) {
                    posY = super.posY / 10 - Math.abs(diffY) / diffY * 30;
                } else {
                    stepDivisor = 10;
                    if (diffY / stepDivisor == 0)
                        stepDivisor = (byte) Math.abs(diffY);
                    posY += diffY / stepDivisor;
                }
            }
            if (diffL != 0) {
                // Integer fifth of the gap. With no target, lift goes 0, 6, 10, 14 … and stops at
                // 26, where a gap of 4 divides to 0.
                lift += diffL / 5;
            }
            if (target == null || target != null && !target.isAirborne()) {
                // Near the anchor the float bobs 1 px every fifth Device.tick within about 5; more
                // than 30 px away it bobs 2 px on every update within about 4. An airborne target
                // freezes the bob.
                boolean flash = distance(0, 0, diffX, diffY) > 30;
                if (Device.tick % 5 == 0 || flash) {
                    if (!bobDown) {
                        if (bobOffset < (flash ? 4 : 5)) {
                            bobOffset += flash ? 2 : 1;
                        } else {
                            bobDown = true;
                        }
                    } else if (bobOffset > -(flash ? 4 : 5)) {
                        bobOffset -= flash ? 2 : 1;
                    } else {
                        bobDown = false;
                    }
                }
            }
            int rootX = this.posX;
            int rootY = posY - lift - bobOffset + 10;
            // Five points in tenths of a pixel. The divisor 7 (5 + 2) places point i at i/7 of the
            // way from the float toward the anchor, so the last point reaches 4/7. The y term also
            // climbs by the unit's altitude and by lift plus bob minus 15.
            for (byte i = 0; i < segments.length / 2; i++) {
                // Smooth segment position
                segments[i * 2] = (rootX) * 10 + (diffX * 10) / ((segments.length / 2) + 2) * i;
                segments[i * 2 + 1] = (rootY) * 10
                        + ((diffY - (target == null ? 0 : target.altitudePx)) * 10) / ((segments.length / 2) + 2) * i
                        + ((lift + bobOffset - 15) * 10) / ((segments.length / 2) + 2) * i;
            }
        }
    }

    // Displays the building
    public final void draw(Graphics g) {
        if (hidden) {
            return;
        }
        // Every type except 1 and 6 gets labelSprite frame 2 beneath it, centred on the anchor and
        // 8 px lower. frameIndex is set on each call because labelSprite is a single Device-wide
        // sprite.
        if (type == 2 || type == 3 || type == 8 || type == 7 || type == 12 || type == 13 || type == 14 || type == 15
                || type == 11 || type == 9 || type == 4 || type == 10 || type == 5) {
            if (Device.labelSprite != null) {
                Device.labelSprite.frameIndex = 2;
                Device.labelSprite.setDrawPosition(super.posX / 10 - Device.labelSprite.frameWidth / 2 - Device.cameraX,
                        super.posY / 10 - Device.labelSprite.frameHeight / 2 + 8 - Device.cameraY);
                Device.labelSprite.draw(g);
            }
        } else if (type == 6) {
            // side chooses which frame the type 6 sprite shows.
            animation.frame = side;
        }
        if (type != 6) {
            if (animation != null) {
                // stepDivisor is non-zero here only for type 1, which shifts the sprite 2 px left.
                animation.paintAt(g, super.posX / 10 - Device.cameraX + stepDivisor,
                        super.posY / 10 - Device.cameraY - bobOffset);
            }
        } else {
            // Beam images are drawn before the sprite, so the sprite sits on top of the trail.
            if (segments != null)
                for (byte i = 0; i < segments.length / 2; i++) {
                    g.drawImage(Device.beamImage, segments[i * 2] / 10 - Device.cameraX,
                            segments[i * 2 + 1] / 10 - Device.cameraY, 0);
                }
            // Type 6 paints at its own pixel position, raised by both bob and lift.
            animation.paintAt(g, posX - Device.cameraX, posY - Device.cameraY - bobOffset - lift);
        }
    }

    // Displays the building details
    public final void drawInfo(Graphics g) {
        if (hidden)
            return;
        if (Device.infoSprite != null) {
            // Centred on the anchor and 8 px lower, like the label under item types.
            Device.infoSprite.setDrawPosition(super.posX / 10 - Device.infoSprite.frameWidth / 2 - Device.cameraX,
                    super.posY / 10 - Device.infoSprite.frameHeight / 2 + 8 - Device.cameraY);
            Device.infoSprite.draw(g);
        }
    }

    // Consumes the building when interacted with
    public final void consume() {
        // Type 6 only drops its target and frees its slot. It returns before consumed is set, so
        // it stays on the map.
        if (type == 6) {
            target = null;
            Device.releaseSlot(side);
            return;
        } else if (type == 4) {
            // Restores the linked object's variant lowered at construction.
            adjustLinked(cellX, cellY, 3, 0);
        } else if (type == 7) {
            adjustLinked(cellX, cellY, 4, 0);
        } else if (type == 10) {
            adjustLinked(cellX, cellY, 5, 0);
        }
        // Type 1 skips all of this, so it is never marked consumed.
        if (type != 1) {
            if (GameObject.isCellInArea(cellX, cellY)) {
                // The sound plays only when the cell lies in the area GameObject.isCellInArea
                // checks.
                GameConfig.soundPlayer.onChanged(GameConfig.getSfx, 0);
            }
            Tile prev;
            if (Device.buildings != null) {
                if (Device.isServer || Device.isLocalGame()) {
                    if (active) {
                        if ((prev = Tile.find(cellX, cellY)) != null) {
                            if (prev.category == 3) {
                                int mag;
                                // Example: type 3 stamps value 2250 (90 × 25). A boosted type 4
                                // goes from 90 to 120 and stamps 3000, and a boosted type 7 goes
                                // from 60 to 80 and stamps 2000.
                                if ((mag = costs[type]) > 0) {
                                    if (isBoosted()) {
                                        // A linked object on the tile lengthens the effect
                                        mag = (mag << 2) / 3;
                                    }
                                    // The tile keeps the building type that made the effect; dirty
                                    // flags it as changed.
                                    prev.variant = type;
                                    prev.dirty = true;
                                    prev.value = mag * 25;
                                }
                            }
                        }
                    }
                }
                // consumed and the grid reset happen only while Device.buildings exists.
                if (typeGrid != null)
                    typeGrid[cellX][cellY] = 0;
                consumed = true;
            }
        }
    }
}
