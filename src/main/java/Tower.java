/*
 * Models a short-lived area effect on the cell grid that runs in one of two modes. In blast mode,
 * the constructor builds the sprites for the effect's type. The first move() call then awards
 * score by distance from the camera, sprays particle units and builds a radius-sized damage map
 * that hitArea applies cell by cell, together with pushes and kicks. After that the effect lives
 * until its animations stop. In timed mode (type 3, or after setTimedTarget) each move() damages
 * units in a diamond around the cell until the timer runs out. Damage only happens on the
 * authoritative side or the host.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

//-------------------------------------------------------------------------
// Area effect: plays its animations, sprays particles and damages the
// cells around it
//-------------------------------------------------------------------------

public final class Tower extends GameObject {
    /**
     * Passed as the first configure argument of every overlay built from effectSprite or
     * effectSprite4, that is for types 1, 4, 5, 6, 7 and 8.
     */
    public static byte[] offsetsA = new byte[] { 3, 2, 1, 0, 0, 0, 0, 1, 2, 3, 3 };
    public static byte[] offsetsB = new byte[] { 3, 2, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 2, 2, 3, 3 };

    // set once the effect is over
    public boolean finished;
    // source of the damage
    private PlayerStats owner;
    // unit followed in timed mode; passed to unitsAt in place of the owner when set
    private PlayerStats target;

    // effect kind, picks the sprites and particles (3 = timed area damage)
    private byte type;
    // animation sequence that triggers the blast; -1 once the blast is done
    private byte state;
    // main and overlay animations
    private Animation mainSprite;
    /**
     * Either animation may be null: type 3 and unknown types build none, and type 2 builds one
     * only when its sprite is loaded. move() ends the effect when both are null.
     */
    private Animation overlaySprite;
    // vertical sprite anchor offset and overlay anchor offset (screen pixels)
    private int spriteYOffset;
    /**
     * Only type 2 sets this (to 8); every other type draws the overlay at the anchor.
     */
    private int overlayYOffset;

    // passed on with every hit
    private int power;

    // blast radius in cells; 1 means a single cell
    private byte radius;
    // damage at the centre; falls off towards the edge
    private int strength;

    // base value for Device.addScore, scaled by the distance from the view centre
    private int reloadTime;
    // when non-zero, unarmored units take a third of the damage and armored ones begin a turn with it
    public byte effectLevel;
    // damages the area on every tick for a while instead of a single blast
    private boolean timed;
    // remaining ticks in timed mode
    private long timer;
    // stops the particle spray when set
    public boolean stopped;

    /**
     * Private so that creation goes through create(), which checks the map bounds first. Every
     * case sets state to 0, so move() blasts on its first untimed tick. The reload value is 10 or
     * 20 depending on whether strength is below 30, fixed at 14 for types 5 and 7, and 10 for type
     * 2.
     */
    private Tower(byte p_type, byte p_radius, int pX, int pY, int p_spriteYOffset, int p_strength, PlayerStats p_owner, PlayerStats p_target, int p_power) {
        super((byte)-1, (byte)-1, pX, pY);

        type = p_type;

        spriteYOffset = p_spriteYOffset;

        // Unknown types build no sprites, so they blast once on their first move() and end on that
        // same tick.
        switch (type) {
            default:
            break;

            case 1: {
                mainSprite = new Animation(Device.towerSprite1);
                mainSprite.playRange(false, false, (byte)0);

                // The overlay is optional; when the shared effect sprite is not loaded, only the
                // main animation plays and decides when the effect ends.
                if(Device.effectSprite != null) {
                    overlaySprite = new Animation(Device.effectSprite);
                    overlaySprite.playFrames(offsetsA, false, false, (byte)0);
                }

                state = 0;

                // Example: strength 25 gives a reload value of 10, and strength 30 or more gives
                // 20.
                if(p_strength < 30) {
                    reloadTime = 10;
                } else {
                    reloadTime = 20;
                }
            } break;
            case 8: {
                mainSprite = new Animation(Device.towerSprite8);
                mainSprite.playRange(false, false, (byte)0);

                if(Device.effectSprite != null) {
                    overlaySprite = new Animation(Device.effectSprite);
                    overlaySprite.playFrames(offsetsA, false, false, (byte)0);
                }

                state = 0;

                if(p_strength < 30) {
                    reloadTime = 10;
                } else {
                    reloadTime = 20;
                }
            } break;
            case 7: {
                mainSprite = new Animation(Device.towerSprite7);
                mainSprite.playRange(false, false, (byte)0);

                if(Device.effectSprite != null) {
                    overlaySprite = new Animation(Device.effectSprite);
                    overlaySprite.playFrames(offsetsA, false, false, (byte)0);
                }

                state = 0;

                reloadTime = 14;
            } break;
            case 5: {
                mainSprite = new Animation(Device.towerSprite5);
                mainSprite.playRange(false, false, (byte)0);

                if(Device.effectSprite != null) {
                    overlaySprite = new Animation(Device.effectSprite);
                    overlaySprite.playFrames(offsetsA, false, false, (byte)0);
                }

                state = 0;

                reloadTime = 14;
            } break;
            case 4:
            case 6: {
                mainSprite = new Animation(Device.towerSprite4);
                mainSprite.playRange(false, false, (byte)1);

                if(Device.effectSprite4 != null) {
                    overlaySprite = new Animation(Device.effectSprite4);
                    overlaySprite.playFrames(offsetsA, false, false, (byte)0);
                }

                if(Device.actorSprite != null) {
                    // The extra actor starts 10 pixels above the effect and gets the sprite offset
                    // times 10 as its height; the reference is not kept here.
                    new Actor(Device.actorSprite, posX / 10, posY / 10 - 10, (byte)2, false, 2).height = spriteYOffset * 10;
                }

                state = 0;

                if(p_strength < 30) {
                    reloadTime = 10;
                } else {
                    reloadTime = 20;
                }
            } break;

            case 2: {
                // Type 2 checks its own sprites too, so with neither loaded it has no animation
                // and ends right after its blast.
                if(Device.towerSprite2 != null) {
                    mainSprite = new Animation(Device.towerSprite2);
                    mainSprite.playRange(false, false, (byte)1);
                }

                if(Device.overlaySprite2 != null) {
                    overlaySprite = new Animation(Device.overlaySprite2);
                    overlaySprite.playFrames(new byte[] { 2 }, false, false, (byte)3);

                    overlayYOffset = 8;
                }

                state = 0;

                reloadTime = 10;
            } break;

            case 3: {
                // The timer stays 0 until setTimedTarget sets it, so without that call the first
                // move() ends the effect without dealing damage.
                timed = true;
            } break;
        }

        radius = p_radius;

        // A radius of zero or less is raised to 1, the single-cell case. This also keeps the later
        // divisions by radius from dividing by zero.
        if(radius <= 0) {
            radius = 1;
        }

        strength = p_strength;
        owner = p_owner;
        target = p_target;

        power = p_power;

        // Registration happens only when the shared list exists; this class never removes itself
        // from it.
        if(Device.towers != null) {
            Device.towers.addElement(this);
        }
    }

    /**
     * Returns null and builds nothing when the cell from pX / 30 and pY / 30 lies outside the map,
     * so callers must check the result.
     */
    public static Tower create(byte p_type, byte p_radius, int pX, int pY, int p_spriteYOffset, int p_strength, PlayerStats p_owner, PlayerStats p_target, int p_power) {
        if(GameObject.isCellInMap((byte)(pX / 30), (byte)(pY / 30))) {
            return new Tower(p_type, p_radius, pX, pY, p_spriteYOffset, p_strength, p_owner, p_target, p_power);
        }

        return null;
    }

    /**
     * Timed effects return from inside the timed branch and never reach the animation code. Blast
     * effects fire once and then play their animations until both stop.
     */
    public final void move() {
        if(finished) {
            return;
        }

        if(timed) {
            // Only the authoritative side or the host runs timed damage; anywhere else the effect
            // simply ends.
            if(!Device.isServer && !Device.isLocalGame()) {
                finished = true;
                return;
            }

            // The timer is decremented before the check, so a timer of N allows N damaging ticks.
            timer--;

            // While following a target, the effect moves to the target's cell as long as it is
            // idle and ends as soon as it is not. An exhausted target skips damage for the tick
            // but still uses up timer.
            if(target != null) {
                if(target.isAlive()) {
                    setCell(target.cellX, target.cellY);
                    if(target.isAirborne()) {
                        return;
                    }
                } else {
                    finished = true;
                    return;
                }
            }

            if(timer < 0L) {
                finished = true;
                return;
            }

            // Without a board there is nothing to look up, but the timer keeps counting down.
            if(PlayerStats.board == null) {
                return;
            }

            // Local damage
            PlayerStats[] cellUnits;

            // Scans offsets from -(radius-1) to radius-1 and skips those whose Manhattan distance
            // exceeds radius. Example: radius 3 covers -2..2 on both axes and drops only the four
            // corners such as (2,2), whose sum is 4; radius 1 covers just the centre.
            for(byte zx = (byte)-(radius - 1); zx < radius; zx++) {
                for(byte zy = (byte)-(radius - 1); zy < radius; zy++) {
                    if(Math.abs(zx) + Math.abs(zy) > radius) {
                        continue;
                    }

                    if(!GameObject.isCellInMap((byte)(cellX + zx), (byte)(cellY + zy))) {
                        continue;
                    }

                    // A zero board entry skips the unit lookup for that cell.
                    if(PlayerStats.board[cellX + zx][cellY + zy]     != 0) {
                        cellUnits = PlayerStats.findUnitsAt((byte)(cellX + zx),(byte)(cellY + zy), 2, null);
                    } else {
                        cellUnits = null;
                    }

                    if(cellUnits != null) {
                        for(byte l1 = 0; l1 < cellUnits.length; l1++) {
                            // Credit for the hit goes to the owner under canUseMusic. Otherwise it
                            // goes to the owner when the struck unit is the target, to the target
                            // when one exists, and to the owner as a last resort; it stays 0 when
                            // none of these applies.
                            byte sourceId = 0;

                            if(GameConfig.canUseMusic()) {
                                if(owner != null) {
                                    sourceId = owner.id;
                                }
                            } else if(target == cellUnits[l1]) {
                                if(owner != null) {
                                    sourceId = owner.id;
                                }
                            } else if(target != null) {
                                sourceId = target.id;
                            } else {
                                if(owner != null) {
                                    sourceId = owner.id;
                                }
                            }

                            // Units with hasTarget set are never struck here.
                            if(!cellUnits[l1].poisoned) {
                                boolean allow = true;
                                boolean precise = false;
                                boolean direct = false;

                                // The target is always struck and flagged precise. For any other
                                // unit, sharing the owner's team marks the hit direct, and the
                                // owner itself is spared. Under canUseMusic only units on the
                                // target's team are struck, or, without a target, only units off
                                // the owner's team.
                                if(target == cellUnits[l1]) {
                                    precise = true;
                                } else {
                                    if(owner != null && owner.team == cellUnits[l1].team) {
                                        direct = true;
                                    }

                                    if(owner == cellUnits[l1]) {
                                        allow = false;
                                    } else if(GameConfig.canUseMusic()) {
                                        if(target != null) {
                                            if(cellUnits[l1].team != target.team) {
                                                allow = false;
                                            }
                                        } else if(owner != null && cellUnits[l1].team == owner.team) {
                                            allow = false;
                                        }
                                    }
                                }

                                if(allow) {
                                    cellUnits[l1].poison(strength, sourceId, power, precise, direct, true);
                                }
                            }
                        }
                    }
                }
            }

            return;
        }

        // Blast once, as soon as the main animation reaches the trigger sequence
        if(state == 0 || mainSprite != null && mainSprite.frame == state) {
            state = (byte)-1;

            int zrunningMetre =0;
            int zmetre =0;

            // Camera feedback, weaker the farther the blast is from the view centre
            int zcenterX = Device.cameraX + GameConfig.displayWidth  / 2;
            int zcenterY = Device.cameraY + GameConfig.displayHeight / 2;

            // zmetre is the distance between the view centre and the effect; zrunningMetre is the
            // reference distance derived from the view size.
            zmetre = distance(zcenterX, zcenterY, posX / 10, posY / 10);
            zrunningMetre = distance(0, 0, GameConfig.displayWidth, GameConfig.displayHeight);

            int reloadBonus = reloadTime;

            // The reward shrinks linearly with distance and is skipped at or beyond the reference.
            // Example: reload value 20, zmetre 50 and zrunningMetre 200 give 20 * (100 - 25) / 100
            // = 15.
            if(zmetre < zrunningMetre && zrunningMetre != 0) {
                int amount = reloadBonus * (100 - (zmetre * 100 / zrunningMetre)) / 100;
                Device.shakeScreen(amount, amount);
            }

            // Particle effects
            if(type == 1 || type == 4 || type == 5 || type == 7 || type == 8) {
                byte r_retries = 0;
                Sprite fs = null;

                if(type == 1) {
                    fs = Device.ammoSprite1;
                }

                if(type == 8) {
                    fs = Device.ammoSprite8;
                }

                if(type == 4) {
                    fs = Device.ammoSprite4;
                }

                if(type == 5) {
                    fs = Device.ammoSprite5;
                }

                if(type == 7) {
                    fs = Device.ammoSprite7;
                }

                byte spawn;

                // Type 4 sprays half as many particles; the count is truncated to a byte.
                if(type == 4) {
                    spawn = (byte)(GameConfig.stateValue / 2);
                } else {
                    spawn = (byte)(GameConfig.stateValue);
                }

                boolean zero = false;

                if(fs != null) {
                    // The spray stops early once stopped is set, or when zones are restricted and
                    // the effect's cell is outside its zone.
                    for(int i = 0; i < spawn && (!GameConfig.lowGfx || isCellInZone()) && !stopped; i++) {
                        int dy;
                        int dx;
                        double angle;

                        // Frames 5 and up are the default; up to three times, a coin flip picks
                        // one of frames 0 to 4 instead.
                        byte dir = (byte)(5 + GameConfig.random.nextInt(fs.frameCount - 5));

                        if(r_retries < 3) {
                            if(GameConfig.random.nextInt(2) == 0) {
                                dir = (byte)(GameConfig.random.nextInt(5));
                                r_retries++;
                            }
                        }

                        // For types 5 and 7 only the first frame 0 or 1 survives; later ones are
                        // re-rolled into the range 2 to 6.
                        if(dir <= 1 && (type == 5 || type == 7)) {
                            if(zero == true) {
                                dir = (byte)(GameConfig.random.nextInt(5) + 2);
                            } else {
                                zero = true;
                            }
                        }

                        // Particles are spaced evenly: the step is 360 / spawn in whole numbers,
                        // so spawn 12 gives multiples of 30 before scaling by the constant.
                        angle = 0.017444444444444446D * (360 / spawn * i);

                        // Reseeding the shared generator per particle makes the following radius
                        // draws depend on the angle, the index and Device.nextSeedSalt(). It also
                        // changes the sequence that every later user of GameConfig.random sees.
                        GameConfig.random.setSeed((long)angle + i + Platform.nextSeedSalt());

                        dx = posX / 10;
                        // Each particle lands 5 to 34 units out along its angle.
                        dx += (int)(Math.cos(angle) * (5 + GameConfig.random.nextInt(30)));

                        dy = posY / 10;
                        dy += (int)(Math.sin(angle) * (5 + GameConfig.random.nextInt(30)));

                        // Frames below 5 get 700 and the rest get 400 as the seventh constructor
                        // argument.
                        Unit shard = new Unit(fs, dir, (byte)-1, (byte)-1, dx, dy, dir < 5 ? 700 : 400, (byte)80, (byte)10, true, true, false);

                        // Four draws in five give a random respawn time of 250 plus up to
                        // randomRespawnRange; the fifth uses the fixed value.
                        if(GameConfig.random.nextInt(5) != 0) {
                            shard.respawnTimer = 250 + GameConfig.random.nextInt(GameConfig.lastX);
                        } else {
                            shard.respawnTimer = GameConfig.lastY;
                        }

                        // Every third particle (index 0, 3, 6 and so on) is spawned with the flag
                        // set.
                        Device.instance.addParticle(shard, i % 3 == 0);
                    }
                }
            }

            // A single-cell blast hits the centre with spread, so units near the matching edges of
            // the four neighbouring cells are hit too.
            if(radius == 1) {
                hitArea(cellX, cellY, strength, true, power, true);
            } else {
                byte hitX;
                byte hitY;

                // the four straight rays stop at the first occupied cell
                boolean[] blocked = new boolean[4];

                // The damage map is indexed as [radius + dx][radius + dy]. Offsets reach at most
                // radius-1 either way, so index 0 stays unused. Entries left at 0 mean no hit.
                int [][] blastMap = new int[radius << 1][radius << 1];

                blastMap[radius][radius] = strength;

                // Four straight rays walk outward ring by ring. Ring 1 gets full strength; ring r
                // gets (radius + 1 - r) times a step of strength less a quarter, divided by
                // radius. Example: strength 100 and radius 4 give a step of 75 / 4 = 18, so ring 2
                // gets 54 and ring 3 gets 36.
                for(int ring = 1; ring < radius; ring++) {
                    for(int side = 0; side < 4; side++) {
                        if(blocked[side]) {
                            continue;
                        }

                        int cx = cellX;
                        int cy = cellY;

                        if(side == 0) {
                            cy += ring;
                        }

                        if(side == 1) {
                            cx -= ring;
                        }

                        if(side == 2) {
                            cy -= ring;
                        }

                        if(side == 3) {
                            cx += ring;
                        }

                        // An occupied cell still receives its value before its ray is blocked.
                        // Leaving the map or having no cell grid also blocks the ray.
                        if(isCellInMap((byte)cx, (byte)cy) && Device.cells != null) {
                            if(ring == 1) {
                                blastMap[radius + cx - cellX][radius + cy - cellY] = strength;
                            } else {
                                blastMap[radius + cx - cellX][radius + cy - cellY] = ((radius + 1 - ring) * ((strength - strength * 25 / 100) / radius));
                            }

                            // a free cell lets the ray go on
                            if(Device.cells[cx][cy].content == null) {
                                continue;
                            }
                        }

                        blocked[side] = true;
                    }
                }

                // Radii above 5 extend the diagonal fill one step further.
                boolean large = radius > 5;

                // Fills the four diagonal neighbours. A free one gets (radius - 1) steps, for
                // example 3 * 18 = 54 in the example above. For large radii, the free cells two
                // away along either axis get (radius - 2) steps.
                for(int diagX = -1; diagX <= 1; diagX +=2 ) {
                    for(int diagY = -1; diagY <= 1; diagY +=2) {
                        hitX = (byte)(cellX + diagX);
                        hitY = (byte)(cellY + diagY);

                        if(GameObject.isCellInMap(hitX, hitY) == false || Device.cells == null) {
                            continue;
                        } else
                        if(Device.cells[hitX][hitY].content == null) {
                            blastMap[radius + hitX - cellX][radius + hitY - cellY] = ((radius - 1) * ((strength - strength * 25 / 100) / radius));

                            if(large) {
                                hitY = (byte)(cellY + (diagY << 1));

                                if(GameObject.isCellInMap(hitX, hitY) && Device.cells != null) {
                                    if(Device.cells[hitX][hitY].content == null) {
                                        blastMap[radius + hitX - cellX][radius + hitY - cellY] = ((radius - 2) * ((strength - strength * 25 / 100) / radius));
                                    }
                                }

                                hitX = (byte)(cellX + (diagX << 1));
                                hitY = (byte)(cellY + diagY);

                                if(GameObject.isCellInMap(hitX, hitY) && Device.cells != null) {
                                    if(Device.cells[hitX][hitY].content == null) {
                                        blastMap[radius + hitX - cellX][radius + hitY - cellY] = ((radius - 2) * ((strength - strength * 25 / 100) / radius));
                                    }
                                }
                            }
                        } else {
                            if(Math.abs(diagX) == 1) {
                                blastMap[radius + hitX - cellX][radius + hitY - cellY] = strength;
                            } else {
                                blastMap[radius + hitX - cellX][radius + hitY - cellY] = ((radius + 1 - diagX) * ((strength - strength * 25 / 100) / radius));
                            }
                        }
                    }
                }

                // Applies the map: every in-map cell with a positive value is hit without spread,
                // and only the centre passes excludePrime as true.
                for(int col = 0; col < (radius << 1); col++) {
                    for(int row = 0; row < (radius << 1); row++) {
                        if(blastMap[col][row] <= 0) {
                            continue;
                        }

                        hitX = (byte)(cellX + (col - radius));
                        hitY = (byte)(cellY + (row - radius));

                        if(!isCellInMap(hitX, hitY)) {
                            continue;
                        }

                        hitArea(hitX, hitY, blastMap[col][row], false, power, ((col == radius) && (row == radius)));

                        // Occupants with deathType 0 or DEATH_BURST are pushed away from the
                        // centre, and burst ones also take the cell's damage on the host.
                        // Occupants with any other death type only take damage.
                        if(Device.cells[hitX][hitY].content != null) {
                            if(Device.cells[hitX][hitY].content.deathType == 0 || Device.cells[hitX][hitY].content.deathType == MapObject2.DEATH_BURST) {

                                int offsetX = hitX - cellX;
                                int offsetY = hitY - cellY;
                                // The push falls with distance: zj = 200 / radius, then (radius -
                                // |offset|) * zj in the offset's direction. Example: with radius
                                // 4, a cell one to the right gives (4 - 1) * 50 = 150 on x and 0
                                // on y.
                                int zj = (200 / radius);

                                if(offsetX != 0) {
                                    offsetX = (radius - Math.abs(offsetX)) * zj * (Math.abs(offsetX) / offsetX);
                                }

                                if(offsetY != 0) {
                                    offsetY = (radius - Math.abs(offsetY)) * zj * (Math.abs(offsetY) / offsetY);
                                }

                                Device.cells[hitX][hitY].content.pushAway(offsetX, offsetY);

                                if(Device.isServer || Device.isLocalGame()) {
                                    if(Device.cells[hitX][hitY].content.deathType != 0) {
                                        Device.cells[hitX][hitY].content.applyDamage(blastMap[col][row]);
                                    }
                                }
                            } else if(Device.isServer || Device.isLocalGame()) {
                                Device.cells[hitX][hitY].content.applyDamage(blastMap[col][row]);
                            }
                        }

                        if(Device.cells[hitX][hitY].units != null) {
                            // Only non-null units that fit inside and have exploded are kicked.
                            for(int i = 0; i < Device.cells[hitX][hitY].units.length; i++) {
                                if(Device.cells[hitX][hitY].units[i] != null) {
                                    if(!Device.cells[hitX][hitY].units[i].fitsInside()) {
                                        continue;
                                    }
                                } else {
                                    continue;
                                }

                                Unit unit = Device.cells[hitX][hitY].units[i];

                                if(unit.exploded) {
                                    int dx = unit.posX - posX;
                                    int dy = unit.posY - posY;

                                    int distance = GameObject.distance(unit.posX, unit.posY, posX, posY);

                                    // A zero distance is replaced by 10 so that the direction
                                    // division below cannot divide by zero.
                                    if(distance == 0) {
                                        distance = 10;
                                    }

                                    // stren is 100 / radius for each cell of distance remaining.
                                    // The offset is normalised to hundredths of the unit's
                                    // distance, so dx and dy end up about stren times the
                                    // direction.
                                    int stren = (100 / radius) * (radius - GameObject.distance(cellX, cellY, hitX, hitY));

                                    dx = stren * (dx * 100 / distance) / 100;
                                    dy = stren * (dy * 100 / distance) / 100;

                                    // Units with a larger maxEnergy are kicked less.
                                    unit.applyKick(dx * 1000 / unit.maxEnergy, dy * 1000 / unit.maxEnergy, 0);
                                }
                            }
                        }

                        // This runs inside the per-cell loop, so every kind-7 actor within radius
                        // * 30 of the effect gets speed 40 and a new target once per hit cell.
                        if(Device.actors != null && Device.actors.size() > 0) {
                            for(int i = 0; i < Device.actors.size(); i++) {
                                Actor zE = (Actor)Device.actors.elementAt(i);

                                if(zE.kind == (byte)7 && distance(zE.worldX / 10, zE.worldY / 10, posX / 10, posY / 10) < radius * 30) {
                                    zE.speed = 40;
                                    zE.pickTarget();
                                }
                            }
                        }
                    }
                }
            }
        }

        // The blast above runs before the base move and the frame advance, so damage lands on the
        // same tick the trigger is seen.
        super.move();

        if(mainSprite != null) {
            mainSprite.tick();
        }

        if(overlaySprite != null) {
            overlaySprite.tick();
        }

        // done when no animation is playing any more
        if((mainSprite == null || !mainSprite.running) && (overlaySprite == null || !overlaySprite.running)) {
            finished = true;
            return;
        }

        // Effects that built no animation at all end right after their blast.
        if(mainSprite == null && overlaySprite == null) {
            finished = true;
        }
    }

    // Blast damage at a single cell
    private void hitArea(byte p_cellX, byte p_cellY, int damage, boolean spread, int power, boolean excludePrime) {
        // Damage is only dealt on the authoritative side or the host, and a damage of 0 is
        // skipped.
        if(!Device.isServer && !Device.isLocalGame()) {
            return;
        }

        if(damage == 0) {
            return;
        }

        // with spread, the four neighbouring cells are hit as well, each unit only once
        int maxD = 0;
        byte dir;
        byte cx;
        byte cy;

        Vector exclude = null;

        if(spread) {
            maxD = 4;
            exclude = new Vector();
        }

        // dir -1 stands for the centre cell. Without spread maxD is 0, so only the centre runs.
        // With spread, directions 0 to 3 follow through BotBrain, skipping neighbours outside the
        // map.
        for(dir = (byte)-1; dir < maxD; dir++) {
            if(dir != -1) {
                cx = BotBrain.moveXByDir(dir, p_cellX);
                cy = BotBrain.moveYByDir(dir, p_cellY);

                if(!GameObject.isCellInMap(cx, cy)) {
                    continue;
                }
            } else {
                cx = p_cellX;
                cy = p_cellY;
            }

            byte sourceId;

            PlayerStats[] cellUnits;

            // The target, or the owner when there is no target, is passed to unitsAt as its last
            // argument.
            if((cellUnits = PlayerStats.findUnitsAt(cx, cy, 2, target != null ? target : owner)) != null) {
                for(int l1 = 0; l1 < cellUnits.length; l1++) {
                    PlayerStats hitUnit;

                    if((hitUnit = cellUnits[l1]) == null) {
                        continue;
                    }

                    // In a neighbouring cell only units within 10 pixels of one edge of their
                    // 30-pixel cell count, with the edge picked by the direction. The exclude list
                    // stops a unit from being hit twice across the five cells.
                    if(spread) {
                        switch(dir) {
                            case 0: if((hitUnit.posY / 10 % 30) > 10) continue; break;
                            case 1: if((hitUnit.posX / 10 % 30) < 20) continue; break;
                            case 2: if((hitUnit.posY / 10 % 30) < 20) continue; break;
                            case 3: if((hitUnit.posX / 10 % 30) > 10) continue; break;
                        }

                        if(exclude.indexOf(hitUnit) != -1) {
                            continue;
                        }
                    }

                    // The source is -1 unless a target is set. A hit on the target is credited to
                    // the owner, and any other hit to the target.
                    sourceId = (byte)-1;

                    if(hitUnit != null && target != null) {
                        if(hitUnit.id == target.id) {
                            if(owner != null) {
                                sourceId = owner.id;
                            }
                        } else {
                            sourceId = target.id;
                        }
                    }

                    // Example: damage 90 gives 30 to an unarmored unit. An armored unit takes 90
                    // and starts a turn with effectLevel if it has not started one yet.
                    // excludePrime is only passed on when effectLevel is 0.
                    if(effectLevel != 0) {
                        if(!hitUnit.armored) {
                            hitUnit.takeDamage(damage / 3, sourceId, power, false);
                        } else {
                            hitUnit.takeDamage(damage, sourceId, power, false);
                        }

                        if(!hitUnit.stunned && hitUnit.armored) {
                            hitUnit.stun(effectLevel);
                        }
                    } else {
                        hitUnit.takeDamage(damage, sourceId, power, excludePrime);
                    }

                    if(spread) {
                        exclude.addElement(hitUnit);
                    }
                }
            }
        }
    }

    // Switch to timed mode, following the given target
    public final void setTimedTarget(int p_timer, PlayerStats p_target) {
        // On any side other than the authoritative one or the host, the effect ends instead of
        // switching.
        if(!Device.isServer && !Device.isLocalGame()) {
            finished  = true; return;
        }

        // This overrides the type: a blast effect switched before its first move() never blasts or
        // animates and only deals damage each tick, for p_timer ticks.
        timed = true;

        timer = p_timer;

        target = p_target;
    }

    /**
     * Only playing animations are drawn, the overlay first so the main sprite lands on top. Both
     * are placed at the effect's position minus the camera, with the overlay lowered by
     * overlayYOffset and the main sprite raised by spriteYOffset.
     */
    public final void draw(Graphics g) {
        if(overlaySprite != null && overlaySprite.running) {
            overlaySprite.paintAt(g, posX / 10 - Device.cameraX, posY / 10 + overlayYOffset - Device.cameraY);
        }

        if(mainSprite != null && mainSprite.running) {
            mainSprite.paintAt(g, posX / 10 - Device.cameraX, posY / 10 - spriteYOffset - Device.cameraY);
        }
    }
}
