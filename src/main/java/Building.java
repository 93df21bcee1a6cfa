import javax.microedition.lcdui.Graphics;

/**
 * A map object on one tile that applies a per-type effect to a unit standing on it and is then
 * consumed; type 6 instead follows a target with a chain of segments.
 */
public final class Building extends GameObject {
    public boolean consumed;
    private boolean tick = true;
    public int posX;
    public int posY;
    public boolean animated;
    public Animation animation;
    private boolean bobDown;
    private byte stepDivisor;
    private int lift;
    public byte side;
    public PlayerStats target;
    private int[] segments;
    // Base effect time left on the tile, per building type
    private static int[] costs = new int[] { 0, 0, 60, 90, 90, 60, 0, 60, 60, 60, 90, 60, 60, 60, 60, 60 };
    public byte type;
    public boolean active;
    private boolean hidden;
    private boolean engaged;
    public static byte[][] typeGrid;
    private byte bobOffset;

    public Building(byte type, byte tileX, byte tileY, boolean active) {
        // Centre of a 30-pixel tile, e.g. tile 2 gives 75.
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
                byte pick2 = (byte) GameConfig.random.nextInt(4);
                // Chooses one of the first two or last two frames, e.g. with 8 frames the choices
                // are 0, 1, 7 or 6.
                animation.frame = (byte) (pick2 < 2 ? pick2 : animation.sprite.frameCount - 1 - (pick2 - 2));
                bobOffset = (byte) GameConfig.random.nextInt(10);
                animated = true;
                break;
            case 3:
                animation = new Animation(Device.spriteType3);
                pick2 = (byte) GameConfig.random.nextInt(4);
                animation.frame = (byte) (pick2 < 2 ? pick2 : animation.sprite.frameCount - 1 - (pick2 - 2));
                bobOffset = (byte) GameConfig.random.nextInt(10);
                animated = true;
                break;
            case 4:
                animation = new Animation(Device.spriteType4);
                animation.frame = (byte) GameConfig.random.nextInt(animation.sprite.frameCount);
                bobOffset = (byte) GameConfig.random.nextInt(10);
                animated = true;
                break;
            case 5:
                animation = new Animation(Device.spriteType5);
                animation.frame = (byte) GameConfig.random.nextInt(animation.sprite.frameCount);
                bobOffset = (byte) GameConfig.random.nextInt(10);
                animated = true;
                break;
            case 6:
                animation = new Animation(Device.spriteType6);
                gridSkip = 1;
                segments = new int[10];
                break;
            case 7:
                animation = new Animation(Device.spriteType7);
                animation.frame = (byte) GameConfig.random.nextInt(animation.sprite.frameCount);
                bobOffset = (byte) GameConfig.random.nextInt(10);
                animated = true;
                break;
            case 8:
                animation = new Animation(Device.spriteType8);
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
                animation.frame = (byte) GameConfig.random.nextInt(animation.sprite.frameCount);
                bobOffset = (byte) GameConfig.random.nextInt(10);
                animated = true;
                break;
            case 11:
                animation = new Animation(Device.spriteType11);
                animation.frame = (byte) (2 + GameConfig.random.nextInt(3));
                bobOffset = (byte) GameConfig.random.nextInt(10);
                animated = true;
                break;
            case 12:
                animation = new Animation(Device.spriteType12);
                byte pick3 = (byte) GameConfig.random.nextInt(4);
                animation.frame = (byte) (pick3 < 2 ? pick3 : animation.sprite.frameCount - 1 - (pick3 - 2));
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
        // Type 6 stays out of typeGrid and the building list, so findAt never returns it.
        if (Device.buildings != null && gridSkip == 0) {
            // The grid is created lazily on the first registered building, sized from the current
            // map dimensions.
            if (typeGrid == null)
                typeGrid = new byte[Device.mapWidth][Device.mapHeight];
            typeGrid[tileX][tileY] = this.type;
            Device.buildings.addElement(this);
        }
        // Types 4, 7 and 10 lower the level of the linked object on their tile by 2 while they
        // exist; consume restores it.
        if (this.type == 4) {
            adjustLinked(this.tileX, this.tileY, 3, 1);
        } else if (this.type == 7) {
            adjustLinked(this.tileX, this.tileY, 4, 1);
        } else if (this.type == 10) {
            adjustLinked(this.tileX, this.tileY, 5, 1);
        }
        PlayerStats[] neigh;
        // Apply the effect on update if a unit already stands here
        if ((neigh = PlayerStats.unitsNear(this.tileX, this.tileY, 1, null)) != null)
            if (neigh.length > 0)
                engaged = true;
    }

    // Whether an object of the linked type sits on this tile
    private boolean isBoosted() {
        if (type == 4) {
            if (Device.objectAt(tileX, tileY, 3) != null)
                return true;
            return false;
        } else if (type == 7) {
            if (Device.objectAt(tileX, tileY, 4) != null)
                return true;
            return false;
        } else if (type == 10) {
            if (Device.objectAt(tileX, tileY, 5) != null)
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
            if (delta == 0 && neighbor.level < 2) {
                neighbor.level += 2;
            } else if (delta > 0 && neighbor.level > 1) {
                neighbor.level -= 2;
            }
        }
    }

    // Affect units when they step on the building
    public final boolean applyEffect(PlayerStats targ) {
        if (targ == null) {
            return true;
        }
        // During a bot turn only the local player or a type 1 building reacts, so bots do not
        // trigger other effects here.
        if (Device.isBotTurn() && targ != Device.player && type != 1) {
            return false;
        }
        switch (type) {
            case 1:
                // Type 1 pushes the unit; the host or bot turn performs the full move and
                // consumes, while other clients only step their own player locally.
                byte facing = BotBrain.directionTowards(targ.tileX, targ.tileY, tileX, tileY);
                if (Device.isHost || Device.isBotTurn()) {
                    byte newFace = targ.getFacing();
                    boolean pivot = false;
                    if (newFace != facing) {
                        pivot = true;
                    }
                    targ.stepTowards(BotBrain.moveXReverse(facing, this.tileX), BotBrain.moveYReverse(facing, this.tileY));
                    targ.moveUnit(targ.tileX, targ.tileY, facing, (byte) 1, true, true, pivot, (byte) 1,
                            (byte) -1, (byte) 0, (byte) 0);
                    consume();
                } else {
                    if (Device.player == targ) {
                        targ.stepTowards(BotBrain.moveXReverse(facing, this.tileX), BotBrain.moveYReverse(facing, this.tileY));
                    }
                }
                return true;
            case 2:
                // Status effects do not stack: a unit already stunned, rooted or slowed refuses
                // types 2, 3 and 12 and leaves them unconsumed.
                if (targ.stunned || targ.rooted || targ.slowed) {
                    return false;
                }
                // Only the host or a bot turn applies changes and consumes, so each effect is
                // applied once in multiplayer.
                if (Device.isHost || Device.isBotTurn()) {
                    targ.applyStatus((byte) 30, true);
                    consume();
                }
                return true;
            case 3:
                if (targ.stunned || targ.rooted || targ.slowed) {
                    return false;
                }
                if (Device.isHost || Device.isBotTurn()) {
                    targ.applySlow((byte) 30, true);
                    consume();
                }
                return true;
            case 4:
                if (Device.isHost || Device.isBotTurn()) {
                    // Adds 1 to 3 to the boost, plus 2 when the linked object is on the tile, e.g.
                    // 0 + 1 + 2 + 2 = 5 at most.
                    targ.addBoost((byte) 0, targ.statTemp[0] + 1
                            + GameConfig.random.nextInt(3) + (isBoosted() ? 2 : 0));
                    consume();
                }
                return true;
            case 5:
                if (Device.isHost || Device.isBotTurn()) {
                    targ.addStat((byte) 9, targ.statBase[9]
                            + 1 + GameConfig.random.nextInt(5));
                    consume();
                }
                return true;
            case 6:
                // Type 6 is never consumed here and pays only while it has no target; the three
                // branches award 25, 500 or 25 gold depending on side and kind availability.
                if (target == null) {
                    if (targ.unitKind != side) {
                        if (Device.isHost || Device.isBotTurn()) {
                            Device.feed.post(side, (byte) 2, targ.slot, tileX, tileY, (byte) 1);
                        }
                        Device.addGold(25, targ.slot);
                        return true;
                    }
                    if (Device.slotOf(targ) != -1
                            && Device.isKindAvailable(targ.unitKind)) {
                        if (Device.isHost || Device.isBotTurn()) {
                            Device.feed.post(Device.slotOf(targ), (byte) 0, targ.slot, tileX, tileY,
                                    (byte) 2);
                        }
                        Device.addGold(500, targ.slot);
                        return true;
                    }
                    if (!Device.isKindAvailable(targ.unitKind)) {
                        if (Device.isHost || Device.isBotTurn()) {
                            Device.feed.post(targ.unitKind, (byte) 0, targ.slot, tileX, tileY, (byte) 3);
                        }
                        Device.addGold(25, targ.slot);
                        return true;
                    }
                }
                return false;
            case 7:
                if (Device.isHost || Device.isBotTurn()) {
                    targ.addStat((byte) 2, targ.statBase[2]
                            + (5 + GameConfig.random.nextInt(6)) * (isBoosted() ? 2 : 1));
                    consume();
                }
                return true;
            case 8:
                if (Device.isHost || Device.isBotTurn()) {
                    targ.addStat((byte) 5, targ.statBase[5]
                            + 5 + GameConfig.random.nextInt(11));
                    consume();
                }
                return true;
            case 9:
                if (Device.isHost || Device.isBotTurn()) {
                    targ.addStat((byte) 3, targ.statBase[3]
                            + 10 + GameConfig.random.nextInt(11));
                    consume();
                }
                return true;
            case 10:
                if (Device.isHost || Device.isBotTurn()) {
                    targ.addBoost((byte) 4, targ.statTemp[4] + 1
                            + GameConfig.random.nextInt(3) + (isBoosted() ? 2 : 0));
                    consume();
                }
                return true;
            case 11:
                if (Device.isHost || Device.isBotTurn()) {
                    targ.addStat((byte) 0, targ.statBase[0]
                            + 10 + GameConfig.random.nextInt(11));
                    consume();
                }
                return true;
            case 12:
                if (targ.stunned || targ.rooted || targ.slowed) {
                    return false;
                }
                if (Device.isHost || Device.isBotTurn()) {
                    targ.applyRoot((byte) 30, true);
                    consume();
                }
                return true;
            case 13:
                if (Device.isHost || Device.isBotTurn()) {
                    targ.addStat((byte) 7, targ.statBase[7]
                            + 5 + GameConfig.random.nextInt(11));
                    consume();
                }
                return true;
            case 14:
                if (Device.isHost || Device.isBotTurn()) {
                    targ.addStat((byte) 12, targ.statBase[12]
                            + 10 + GameConfig.random.nextInt(11));
                    consume();
                }
                return true;
            case 15:
                if (Device.isHost || Device.isBotTurn()) {
                    targ.addStat((byte) 13, targ.statBase[13]
                            + 5 + GameConfig.random.nextInt(11));
                    consume();
                }
                return true;
        }
        return false;
    }

    // Searches for a building tile on the map
    public static Building findAt(byte tileX, byte tileY) {
        if (Device.buildings != null && Device.buildings.size() > 0) {
            for (int i = 0; i < Device.buildings.size(); i++) {
                if (((Building) Device.buildings.elementAt(i)).tileX == tileX
                        && ((Building) Device.buildings.elementAt(i)).tileY == tileY) {
                    return (Building) Device.buildings.elementAt(i);
                }
            }
        }
        return null;
    }

    // Animates the building and moves it based on target location
    public final void update() {
        if (Device.tileGrid != null) {
            // Off-screen buildings return before super.update and the engaged check, so their
            // effect waits until they are visible.
            if (!isVisible()) {
                hidden = true;
                return;
            }
        }
        super.update();
        PlayerStats[] neigh;
        if (engaged) {
            if ((neigh = PlayerStats.unitsNear(tileX, tileY, 1, null)) != null) {
                if (neigh.length > 0) {
                    applyEffect(neigh[0]);
                }
            }
        }
        if (Device.tileGrid != null && isVisible()) {
            if (type == 6) {
                hidden = false;
            } else {
                hidden = false;
                // A building is hidden while its tile has an occupant; type 6 never is.
                if (Device.tileGrid[tileX][tileY].occupant != null) {
                    hidden = true;
                }
            }
            if (hidden) {
                return;
            }
        }
        if (animation != null) {
            animation.advance();
        }
        if (type != 6 && type != 1) {
            // Bobbing advances every second update and moves between 5 and 10.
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
            if (Device.isHost || Device.isBotTurn()) {
                if (target != null) {
                    if (target.isAttacking()) {
                        Device.feed.post(side, (byte) 1, target.slot, tileX, tileY, (byte) 0);
                    }
                }
            }
            if (target != null) {
                setAim(target.px / 10, target.py / 10);
                diffX = super.px / 10 - this.posX;
                diffY = super.py / 10 - posY;
                // Target lift follows distance, e.g. with distance 10, bodyWidth 20 and lift 0,
                // diffL is 40 - 10 + 20 + 5 = 55 and lift rises by 11.
                diffL = 40 - distanceTo(0, 0, diffX, diffY) + target.bodyWidth - lift + 5;
            } else {
                diffX = tileX * 30 + 15 - this.posX;
                diffY = tileY * 30 + 15 - posY;
                diffL = 30 - lift;
            }
            if (diffX != 0) {
                // Farther than 30 pixels, the head snaps to within 30 of the building; closer, it
                // eases by a tenth of the gap.
                if (Math.abs(diffX) > 30) {
                    this.posX = super.px / 10 - Math.abs(diffX) / diffX * 30;
                } else {
                    stepDivisor = 10;
                    // For gaps under 10 the divisor becomes the gap itself, so the step is ±1 and
                    // the head still arrives; diffX is nonzero here, so there is no division by
                    // zero.
                    if (diffX / stepDivisor == 0)
                        stepDivisor = (byte) Math.abs(diffX);
                    this.posX += diffX / stepDivisor;
                }
            }
            if (diffY != 0) {
                if (Math.abs(diffY) > 30) {
                    posY = super.py / 10 - Math.abs(diffY) / diffY * 30;
                } else {
                    stepDivisor = 10;
                    if (diffY / stepDivisor == 0)
                        stepDivisor = (byte) Math.abs(diffY);
                    posY += diffY / stepDivisor;
                }
            }
            if (diffL != 0) {
                lift += diffL / 5;
            }
            if (target == null || target != null && !target.isStuck()) {
                boolean flash = distanceTo(0, 0, diffX, diffY) > 30;
                // Bobbing runs every fifth tick, or every tick in twice-size steps while the head
                // is over 30 pixels away.
                if (Device.tickCount % 5 == 0 || flash) {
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
            // Spreads the segments evenly over seven parts of the gap, so with 10 entries five
            // segments cover i = 0..4.
            for (byte i = 0; i < segments.length / 2; i++) {
                // Smooth segment position
                segments[i * 2] = (rootX) * 10 + (diffX * 10) / ((segments.length / 2) + 2) * i;
                segments[i * 2 + 1] = (rootY) * 10
                        + ((diffY - (target == null ? 0 : target.bodyWidth)) * 10) / ((segments.length / 2) + 2) * i
                        + ((lift + bobOffset - 15) * 10) / ((segments.length / 2) + 2) * i;
            }
        }
    }

    // Displays the building
    public final void draw(Graphics g) {
        if (hidden) {
            return;
        }
        // Every consumable type draws a label marker under the building.
        if (type == 2 || type == 3 || type == 8 || type == 7 || type == 12 || type == 13 || type == 14 || type == 15
                || type == 11 || type == 9 || type == 4 || type == 10 || type == 5) {
            if (Device.labelSprite != null) {
                Device.labelSprite.frame = 2;
                Device.labelSprite.setPosition(super.px / 10 - Device.labelSprite.width / 2 - Device.cameraX,
                        super.py / 10 - Device.labelSprite.height / 2 + 8 - Device.cameraY);
                Device.labelSprite.draw(g);
            }
        } else if (type == 6) {
            // Type 6 shows the frame matching its side.
            animation.frame = side;
        }
        if (type != 6) {
            if (animation != null) {
                animation.draw(g, super.px / 10 - Device.cameraX + stepDivisor,
                        super.py / 10 - Device.cameraY - bobOffset);
            }
        } else {
            if (segments != null)
                for (byte i = 0; i < segments.length / 2; i++) {
                    g.drawImage(Device.beamImage, segments[i * 2] / 10 - Device.cameraX,
                            segments[i * 2 + 1] / 10 - Device.cameraY, 0);
                }
            animation.draw(g, posX - Device.cameraX, posY - Device.cameraY - bobOffset - lift);
        }
    }

    // Displays the building details
    public final void drawInfo(Graphics g) {
        if (hidden)
            return;
        if (Device.infoSprite != null) {
            Device.infoSprite.setPosition(super.px / 10 - Device.infoSprite.width / 2 - Device.cameraX,
                    super.py / 10 - Device.infoSprite.height / 2 + 8 - Device.cameraY);
            Device.infoSprite.draw(g);
        }
    }

    // Consumes the building when interacted with
    public final void consume() {
        // Type 6 only drops its target and frees its slot; it is never marked consumed.
        if (type == 6) {
            target = null;
            Device.releaseSlot(side);
            return;
        } else if (type == 4) {
            adjustLinked(tileX, tileY, 3, 0);
        } else if (type == 7) {
            adjustLinked(tileX, tileY, 4, 0);
        } else if (type == 10) {
            adjustLinked(tileX, tileY, 5, 0);
        }
        if (type != 1) {
            // The place sound plays only when the tile is blocked.
            if (GameObject.isBlocked(tileX, tileY)) {
                GameConfig.soundPlayer.play(GameConfig.SOUND_PLACE, 0);
            }
            Tile prev;
            if (Device.buildings != null) {
                if (Device.isHost || Device.isBotTurn()) {
                    if (active) {
                        if ((prev = Tile.tileAt(tileX, tileY)) != null) {
                            // Only tiles with terrain 3 take a lasting effect, and only from an
                            // active building with a positive cost.
                            if (prev.terrain == 3) {
                                int mag;
                                if ((mag = costs[type]) > 0) {
                                    if (isBoosted()) {
                                        // A linked object on the tile lengthens the effect
                                        mag = (mag << 2) / 3;
                                    }
                                    prev.effectType = type;
                                    prev.queued = true;
                                    prev.pendingTime = mag * 25;
                                }
                            }
                        }
                    }
                }
                // Clearing the grid cell and setting consumed apply on every client, not only on
                // the host.
                if (typeGrid != null)
                    typeGrid[tileX][tileY] = 0;
                consumed = true;
            }
        }
    }
}
