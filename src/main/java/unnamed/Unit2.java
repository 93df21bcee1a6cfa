/*
 * Models a short-lived battlefield object of one of the numbered types, from its placement on a
 * map cell until finish marks it done. The constructor picks a sprite or crew animation and tuning
 * values for the type. Some types launch at once through assignTarget. The constructor then adds
 * the object to Game.unitList and, for fighting types, to the static occupied grid. Each tick,
 * update moves the object, looks for a nearby Unit3 target and eventually calls order or onHit,
 * which lead through issueOrder into a TileAttack, sounds, decals and finish. Static helpers
 * classify types, search Game.unitList by cell and fill the cost, delay and power tables in
 * initTables.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Unit2 {
	/**
	 * Map cells are 30 px square, and a cell's centre pixel is cell * TILE_SIZE + HALF_TILE, so
	 * cell 4 centres at 135.
	 */
	public static final int TILE_SIZE = 30;
	public static final int HALF_TILE = 15;
	/**
	 * Sprite positions (scaledX, scaledY) are kept at ten times pixel resolution; dividing by
	 * SCALE gives the pixel coordinate that is compared against cell centres.
	 */
	public static final int SCALE = 10;
	/**
	 * Counts type codes 0 to 13 and sizes unitCost, unitDelay and unitPower; the negative type
	 * codes have no slot in those tables.
	 */
	public static final byte NUM_UNIT_TYPES = 13 + 1;
	public static final int TYPE_DAGGER = 0;
	public static final int TYPE_PIKE = 1;
	public static final int TYPE_ARCHER = 2;
	public static final int TYPE_CAVALRY = 3;
	public static final int TYPE_LANCER = 4;
	public static final int TYPE_CATAPULT = 5;
	public static final int TYPE_CATAPULT_PIER = 6;
	public static final int TYPE_BANDIT = 7;
	public static final int TYPE_BANDIT_PIER = 8;
	public static final int TYPE_BOMBARD = 9;
	public static final int TYPE_CATAPULT_ALLY = 10;
	public static final int TYPE_MEDIC = 11;
	public static final int TYPE_BALLISTA = 12;
	public static final int TYPE_COBRA = 13;
	/**
	 * Negative codes have no table entries. In update, TYPE_CREEP and TYPE_REVIVE take the naval
	 * branch, TYPE_BARRIER and TYPE_HEALING the building branch, and TYPE_INVULN and TYPE_CASTLE
	 * the final branch.
	 */
	public static final int TYPE_CASTLE = -2;
	public static final int TYPE_CREEP = -1;
	public static final int TYPE_BARRIER = -4;
	public static final int TYPE_HEALING = -5;
	public static final int TYPE_INVULN = -6;
	public static final int TYPE_REVIVE = -3;
	/**
	 * Group indexes 0 to 4 address groupCost, groupDelay and groupPower, which initTables
	 * allocates with five slots each.
	 */
	public static final int GROUP_BUILDING = 2;
	public static final int GROUP_UNIT = 1;
	public static final int GROUP_ALLY = 0;
	public static final int GROUP_REVIVE = 4;
	public static final int GROUP_PIER = 3;
	/**
	 * Fourteen entries, one per type code 0 to 13; the values are a rearrangement of 0 to 13, with
	 * each value appearing once.
	 */
	public static final int[] TYPE_MANA = {
		1,
		4,
		3,
		6,
		5,
		8,
		7,
		2,
		9,
		12,
		0,
		13,
		11,
		10
	};
	/**
	 * These per-type and per-group tables stay null until initTables allocates and fills them.
	 */
	public static int[] unitCost;
	public static int[] groupCost;
	public static int[] unitDelay;
	public static int[] groupDelay;
	public static int[] unitPower;
	public static int[] groupPower;
	/**
	 * Point buffers used only by TYPE_HEALING, holding pixel positions and ages in ticks;
	 * trailCount only grows, up to 30, and is never reset here.
	 */
	private int[] trailX, trailY, trailAge;
	private byte trailCount;
	public byte cellX, cellY;
	public byte type;
	/**
	 * Set once the unit has been launched or has struck; assignTarget returns at once while it is
	 * true, so a catapult clears it before each relaunch.
	 */
	public boolean acted;
	/**
	 * For buildings, this becomes true once the sprite has left the owner's tile. For melee ground
	 * types, it becomes true after acting once the target is beyond engageRadius, or on a bounce.
	 * For crew types, it gates the next strike.
	 */
	private boolean ready;
	/**
	 * Set when the unit has left its owner's tile, or from the start when there is no owner; until
	 * then update only watches the owner. TYPE_INVULN reuses it as a phase flag.
	 */
	private boolean engaged;
	public boolean done;
	public boolean queued;
	/**
	 * Never set true in this class. While it is true and the owner's moveStep is at most 5 with a
	 * moveDelay that is not positive, update relaunches the unit or strikes, then clears the flag.
	 */
	public boolean returning;
	public Unit3 owner;
	public Unit3 target;
	/**
	 * Marks the cell-bound types (catapult ally, medic, cobra, creep, revive). Such a unit holds
	 * its cell in occupied from construction until finish, and findReadyAt and hasActiveAt count
	 * only these units.
	 */
	public boolean fighting;
	private Projectile sprite;
	private Animation crew;
	private Unit3 lastTarget;
	private byte attackType;
	public boolean armed;
	/**
	 * A value of -1 means no countdown. Ground types start timer at 75 and strike at their own
	 * cell when it runs out. TYPE_BOMBARD starts at 250 and finishes itself after it has struck.
	 * TYPE_MEDIC uses timer as its remaining strikes.
	 */
	private int cooldown, timer;
	/**
	 * Guards the attack half of issueOrder so that it runs once; TYPE_MEDIC resets it immediately
	 * so it can strike repeatedly.
	 */
	private boolean busy;
	private byte animState;
	/**
	 * For buildings, this mirrors sprite.airborne on every tick; isHoming reads it for the bandit
	 * types.
	 */
	private boolean retreating;
	/**
	 * Optional per-unit bytes. Bandits read data[0] as their range divided by 6, and catapults
	 * read each entry in turn as the facing for their next bounce.
	 */
	private byte[] data;
	private byte dataIndex;
	private boolean dataPending;
	/**
	 * Shared per-cell grid, sized from Game.mapWidth and Game.mapHeight on first construction; a
	 * cell is true while a fighting unit holds it.
	 */
	public static boolean[][] occupied;
	private boolean ranged;
	private int range;
	private byte homeX, homeY;
	private boolean hasSprite;
	private Pawn effect;
	/**
	 * The original collidesWithTiles value of a TYPE_HEALING sprite, restored once the sprite
	 * leaves its home cell.
	 */
	private boolean savedFlag;
	/**
	 * Frame indexes for trail points of age 2, 3 and 4, used in render.
	 */
	private static byte[] trailSteps = {
		0,
		9,
		10
	};
	/**
	 * Tuning values shared by the per-type setup in the constructor; they are static and not
	 * final, but nothing in this class changes them.
	 */
	private static int baseRange = 150;
	private static byte baseSpeed = 50;
	private static byte baseStep = 5;
	private static int rangeLong = 200;
	private static int cooldownShort = 75;
	private static byte stepMedium = 5;
	private static byte stepSmall = 3;
	private static byte stepBig = 5;
	private static int rangeMid = 150;
	/**
	 * Pixel radius within which a TYPE_MEDIC crew animation reacts to the player unit.
	 */
	private static int guardRadius = 37;
	/**
	 * Pixel distance used both for leaving the owner and for reaching a target; at 20 px it is
	 * less than one 30 px cell.
	 */
	private static int engageRadius = 20;
	/**
	 * Frame sequences: stopSignal plays when a medic strikes a target that is not jumping,
	 * retreatPath when a medic resets, and spawnPath when a catapult lands.
	 */
	private static byte[] stopSignal = {
		10,
		13
	};
	private static byte[] retreatPath = {
		12, 11, 10, 9, 8, 7, 6, 5,
		4, 6, 6, 6, 5, 4
	};
	private static int archerRange = 100;
	private static int archerSpeed = 300;
	private static byte stepTiny = 1;
	private static byte[] spawnPath = {
		8, 8, 9, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4,
		5, 5, 6, 6, 0, 0, 1, 1, 2, 7
	};
	private static int rangeShort = 50;
	private static int spawnRange = 50;
	private static int powerHigh = 250;
	private static int powerMax = 1000;
	private static byte powerLow = 100;
	private static int delayMax = 100;
	/**
	 * Strength passed to TileAttack, takeDamage or attackAt. It starts from Unit3.getCooldown and
	 * is then overridden, cut or raised by type and by events.
	 */
	private int power;

	/**
	 * Copies the placement into cellX/cellY and into the home cell, derives the centre pixel for
	 * the sprite, then configures the unit by type. Types that fly away from the owner call
	 * assignTarget at once when an owner exists; the rest wait for update. Example: a TYPE_ARCHER
	 * at cell (2,3) starts its sprite at pixel (75,105).
	 */
	private Unit2(byte type, byte cellX, byte cellY, Unit3 owner, byte[] data) {
		this.type = type;
		this.cellX = cellX;
		homeX = cellX;
		this.cellY = cellY;
		homeY = cellY;
		int screenX = cellX * TILE_SIZE + HALF_TILE;
		int screenY = cellY * TILE_SIZE + HALF_TILE;
		// The grid is created only on the first construction, using the map size at that moment.
		if (occupied == null)
			occupied = new boolean[Game.mapWidth][Game.mapHeight];
		this.owner = owner;
		lastTarget = owner;
		this.data = data;
		cooldown = -1;
		timer = -1;
		// Default strength, which many of the cases below replace.
		power = Unit3.getCooldown(this.owner, this.type);

		switch (this.type) {

		// Launched with no direction; update later waits on its verticalVelocity, sends it off
		// screen and drops it onto the player's cell.
		case TYPE_INVULN:
			sprite = new Projectile(Game.shieldSheet, (byte) 0, (byte) -1,
					(byte) -1, screenX, screenY, 1, (byte) 1, (byte) 1, false,
					false);
			sprite.dampedInAir = true;
			engaged = false;
			ready = false;
			sprite.iconKind = Projectile.kindShield;
			animState = 6;
			power = 45;
			attackType = 3;
			retreating = true;
			cooldown = -1;
			timer = -1;
			if (this.owner != null) {
				assignTarget(this.owner.getDirection(), this.owner);
			}
			break;

		case TYPE_HEALING:
			sprite = new Projectile(Game.healSheet, (byte) 0, (byte) -1,
					(byte) -1, screenX, screenY, 500, (byte) 0,
					(byte) 100, false, true);
			sprite.iconKind = Projectile.kindHeal;
			sprite.dampedInAir = true;
			range = 100;
			cooldown = -1;
			timer = -1;
			power = 30;
			attackType = 2;
			animState = 4;
			// Buffers for the trail of up to 30 points that render draws.
			trailX = new int[30];
			trailY = new int[30];
			trailAge = new int[30];
			if (this.owner != null)
				assignTarget(this.owner.getDirection(), this.owner);
			hasSprite = true;
			break;

		case TYPE_BARRIER:
			sprite = new Projectile(Game.barrierSheet, (byte) 0, (byte) -1,
					(byte) -1, screenX, screenY, 20, (byte) 0, (byte) 5, false,
					true);
			range = 150;
			power = 5;
			attackType = 0;
			if (this.owner != null) {
				assignTarget(this.owner.getDirection(), this.owner);
			}
			hasSprite = true;
			ranged = true;
			break;

		// Revive and creep have no sprite or crew; they only hold their cell and react in the
		// naval branch of update.
		case TYPE_REVIVE:
			fighting = true;
			engaged = true;
			break;

		case TYPE_CREEP:
			fighting = true;
			engaged = true;
			attackType = (byte) -1;
			break;

		case TYPE_DAGGER:
			sprite = new Projectile(Game.unitSheetA, (byte) 2, (byte) -1,
					(byte) -1, screenX, screenY, baseRange, baseSpeed, baseStep,
					false, true);
			sprite.iconKind = Projectile.kindHeal;
			range = rangeLong;
			// Melee types count down 75 ticks and then strike at their own cell if nothing has
			// triggered them first; they launch only when update finds a target within reach.
			timer = cooldown = cooldownShort;
			attackType = stepMedium;
			animState = 1;
			armed = true;
			break;

		case TYPE_PIKE:
			sprite = new Projectile(Game.unitSheetB, (byte) 2, (byte) -1,
					(byte) -1, screenX, screenY, baseRange, baseSpeed, baseStep,
					false, true);
			sprite.iconKind = Projectile.kindHeal;
			range = rangeLong;
			timer = cooldown = cooldownShort;
			attackType = stepMedium;
			animState = 8;
			armed = true;
			break;

		case TYPE_ARCHER:
			sprite = new Projectile(Game.archerSheet, (byte) 0, (byte) -1,
					(byte) -1, screenX, screenY, archerSpeed, (byte) 0,
					stepTiny, false, true);
			sprite.iconKind = Projectile.kindHeal;
			// Starts the sprite on a random frame among the sheet's variants.
			sprite.sprite2.frame = (byte) GameState.random.nextInt(
					sprite.sprite2.sheet.variantCount);
			range = archerRange;
			attackType = 1;
			animState = 2;
			if (this.owner != null) {
				assignTarget(this.owner.getDirection(), this.owner);
			}
			hasSprite = true;
			break;

		case TYPE_CAVALRY:
			sprite = new Projectile(Game.cavalrySheet, (byte) 2, (byte) -1,
					(byte) -1, screenX, screenY, baseRange, (byte) 0, stepTiny,
					false, true);
			sprite.iconKind = Projectile.kindHeal;
			range = rangeMid;
			cooldown = -1;
			timer = -1;
			attackType = 2;
			animState = 1;
			if (this.owner != null) {
				assignTarget(this.owner.getDirection(), this.owner);
			}
			hasSprite = true;
			break;

		case TYPE_LANCER:
			sprite = new Projectile(Game.lancerSheet, (byte) 2, (byte) -1,
					(byte) -1, screenX, screenY, baseRange, (byte) 0, stepTiny,
					false, true);
			sprite.iconKind = Projectile.kindHeal;
			range = rangeMid;
			cooldown = -1;
			timer = -1;
			attackType = 2;
			animState = 8;
			if (this.owner != null) {
				assignTarget(this.owner.getDirection(), this.owner);
			}
			hasSprite = true;
			break;

		case TYPE_CATAPULT:
			sprite = new Projectile(Game.catapultSheet, (byte) 2, (byte) -1,
					(byte) -1, screenX, screenY, baseRange, (byte) 100,
					(byte) 0, false, true);
			sprite.iconKind = Projectile.kindHeal;
			// Catapult sprites break tiles, and update relaunches them along the data directions
			// on each bounce.
			sprite.breaksTiles = true;
			range = rangeShort;
			attackType = stepMedium;
			animState = 1;
			if (this.owner != null) {
				assignTarget(this.owner.getDirection(), this.owner);
			}
			hasSprite = true;
			break;

		case TYPE_CATAPULT_PIER:
			sprite = new Projectile(Game.catapultSheet2, (byte) 2, (byte) -1,
					(byte) -1, screenX, screenY, baseRange, (byte) 100,
					(byte) 0, false, true);
			sprite.iconKind = Projectile.kindHeal;
			sprite.breaksTiles = true;
			range = rangeShort;
			attackType = stepMedium;
			animState = 8;
			if (this.owner != null) {
				assignTarget(this.owner.getDirection(), this.owner);
			}
			hasSprite = true;
			break;

		case TYPE_BANDIT:
			sprite = new Projectile(Game.wallSheet, (byte) 0, (byte) -1,
					(byte) -1, screenX, screenY, baseRange, (byte) 0, powerLow,
					false, false);
			sprite.iconKind = Projectile.kindHeal;
			// Range scales with data[0]: a value of 10 gives 60 px, the same as the default used
			// when there is no data.
			if (this.data != null)
				range = this.data[0] * 6;
			else
				range = 60;
			cooldown = -1;
			timer = -1;
			attackType = stepMedium;
			animState = 5;
			if (this.owner != null) {
				assignTarget(this.owner.getDirection(), this.owner);
			}
			sprite.dampedInAir = true;
			hasSprite = true;
			retreating = true;
			break;

		case TYPE_BANDIT_PIER:
			sprite = new Projectile(Game.wallSheet2, (byte) 0, (byte) -1,
					(byte) -1, screenX, screenY, baseRange, (byte) 0, powerLow,
					false, false);
			sprite.iconKind = Projectile.kindHeal;
			if (this.data != null)
				range = this.data[0] * 6;
			else
				range = 60;
			cooldown = -1;
			timer = -1;
			attackType = stepMedium;
			animState = 7;
			if (this.owner != null) {
				assignTarget(this.owner.getDirection(), this.owner);
			}
			sprite.dampedInAir = true;
			hasSprite = true;
			retreating = true;
			break;

		case TYPE_BOMBARD:
			sprite = new Projectile(Game.bombardSheet, (byte) 0, (byte) -1,
					(byte) -1, screenX, screenY, spawnRange, (byte) 0, stepBig,
					false, true);
			sprite.iconKind = Projectile.kindShield;
			sprite.sprite2.frame = (byte) GameState.random.nextInt(
					sprite.sprite2.sheet.variantCount);
			range = 100;
			// update counts this 250-tick timer down only after issueOrder has set busy.
			timer = cooldown = powerHigh;
			attackType = 2;
			animState = 3;
			if (this.owner != null) {
				assignTarget(this.owner.getDirection(), this.owner);
				// With lastTarget null, issueOrder takes the stop-and-smoke path unless update
				// records a target first.
				lastTarget = null;
			}
			hasSprite = true;
			break;

		case TYPE_CATAPULT_ALLY:
			crew = new Animation(Game.fxSheet);
			crew.frame = (byte) GameState.random.nextInt(crew.sheet.variantCount);
			power = 6;
			attackType = 0;
			// Crew types without an owner start engaged, so update begins checking their cell
			// immediately.
			if (this.owner == null) {
				engaged = true;
			}
			ready = true;
			fighting = true;
			break;

		case TYPE_MEDIC:
			crew = new Animation(Game.flagSheet);
			animState = 0;
			// The medic's timer counts strikes: issueOrder decrements it on each strike and
			// finishes the medic at zero.
			timer = cooldown = Unit3.getMoveCost(this.owner);
			attackType = 0;
			if (this.owner == null) {
				engaged = true;
			}
			acted = false;
			ready = true;
			fighting = true;
			break;

		case TYPE_BALLISTA:
			sprite = new Projectile(Game.ballistaSheet,
					(byte) GameState.random.nextInt(Game.ballistaSheet.variantCount),
					(byte) -1, (byte) -1, screenX, screenY, powerMax, (byte) 0,
					powerLow, false, true);
			sprite.iconKind = Projectile.kindHeal;
			sprite.dampedInAir = true;
			range = delayMax;
			timer = cooldown = cooldownShort;
			attackType = stepMedium;
			animState = 4;
			armed = true;
			break;

		case TYPE_COBRA:
			crew = new Animation(Game.cobraSheet);
			animState = 6;
			attackType = 2;
			if (this.owner == null) {
				engaged = true;
			}
			acted = false;
			ready = true;
			fighting = true;
			break;

		default:
			break;
		}

		// A healing sprite ignores tile collision until it leaves its home cell, where update
		// restores the saved setting.
		if (this.sprite != null) {
			if (this.hasSprite && this.type == TYPE_HEALING) {
				savedFlag = this.sprite.collidesWithTiles;
				this.sprite.collidesWithTiles = false;
			}
		}
		// Fighting units claim their cell; called with false, setOccupied only flips a cell from
		// false to true.
		if (this.fighting)
			setOccupied(this.cellX, this.cellY, false);
		// When Game.unitList is null, the unit is not registered, so findAt will not see it.
		if (Game.unitList != null)
			Game.unitList.addElement(this);
	}

	/**
	 * Builds a unit and sets queued, which finish reads to decide whether to write a value into
	 * the ItemType at the cell.
	 */
	public static Unit2 create(byte type, byte cellX, byte cellY,
			Unit3 owner, byte[] data, boolean autoStart) {
		Unit2 unit2;
		unit2 = new Unit2(type, cellX, cellY, owner, data);
		unit2.queued = autoStart;
		return unit2;
	}

	/**
	 * Flips a cell only when it currently equals flag, so passing false marks the cell held and
	 * passing true releases it; invalid tiles and a missing grid are ignored.
	 */
	private static void setOccupied(byte x, byte y, boolean flag) {
		if (occupied == null)
			return;
		if (Actor.isValidTile(x, y) && occupied[x][y] == flag)
			occupied[x][y] = !flag;
	}

	/**
	 * These type families pick update's branch. isWaterType overlaps them, and TYPE_INVULN and
	 * TYPE_CASTLE belong to none of the ground, naval or building families.
	 */
	public static boolean isGroundType(byte type) {
		if (type == TYPE_DAGGER || type == TYPE_BALLISTA
				|| type == TYPE_PIKE)
			return true;
		return false;
	}

	public static boolean isNavalType(byte type) {
		if (type == TYPE_CATAPULT_ALLY || type == TYPE_MEDIC || type == TYPE_CREEP
				|| type == TYPE_REVIVE || type == TYPE_COBRA)
			return true;
		return false;
	}

	public static boolean isBuildingType(byte type) {
		if (type == TYPE_ARCHER || type == TYPE_BOMBARD
				|| type == TYPE_CATAPULT || type == TYPE_CAVALRY
				|| type == TYPE_BANDIT || type == TYPE_LANCER
				|| type == TYPE_CATAPULT_PIER || type == TYPE_BANDIT_PIER
				|| type == TYPE_BARRIER
				|| type == TYPE_HEALING)
			return true;
		return false;
	}

	public static boolean isSpecialType(byte type) {
		if (type == TYPE_BANDIT || type == TYPE_BANDIT_PIER)
			return true;
		return false;
	}

	/**
	 * Overlaps the other families: every ground type plus the catapult and bandit types count
	 * here.
	 */
	public static boolean isWaterType(byte type) {
		if (type == TYPE_DAGGER || type == TYPE_CATAPULT
				|| type == TYPE_BALLISTA || type == TYPE_PIKE
				|| type == TYPE_CATAPULT_PIER
				|| type == TYPE_BANDIT_PIER
				|| type == TYPE_BANDIT)
			return true;
		return false;
	}

	/**
	 * True only for the bandit types while retreating, which the constructor sets and the building
	 * branch of update then follows from sprite.airborne.
	 */
	public final boolean isHoming() {
		if (!retreating)
			return false;
		if (type == TYPE_BANDIT
				|| type == TYPE_BANDIT_PIER)
			return true;
		return false;
	}

	/**
	 * Makes two passes over Game.unitList: one counts the matches, the next fills an array of
	 * exactly that size. It returns an empty array, not null, when nothing is at the cell.
	 */
	public static Unit2[] findAt(byte x, byte y) {
		Unit2 e;
		int cnt = 0;
		int j;
		for (j = 0; j < Game.unitList.size(); ++j) {
			e = (Unit2)(Game.unitList.elementAt(j));
			if (e != null && e.cellX == x && e.cellY == y) {
				cnt++;
			}
		}
		Unit2[] g = new Unit2[cnt];
		cnt = 0;
		for (j = 0; j < Game.unitList.size(); ++j) {
			e = (Unit2)(Game.unitList.elementAt(j));
			if (e != null && e.cellX == x && e.cellY == y) {
				g[cnt++] = e;
			}
		}
		return g;
	}

	/**
	 * Keeps only fighting and ready units at the cell, using the same count-then-fill pattern with
	 * k as the pass number; returns null when none qualify.
	 */
	public static Unit2[] findReadyAt(byte x, byte y) {
		Unit2[] g = findAt(x, y);
		Unit2[] h = null;
		int cnt;
		if (g != null) {
			for (byte k = 0; k < 2; ++k) {
				cnt = 0;
				for (byte j = 0; j < g.length; ++j) {
					if (g[j].fighting && g[j].ready) {
						if (k == 0) {
							cnt++;
						} else {
							h[cnt++] = g[j];
						}
					}
				}
				if (k == 0) {
					if (cnt == 0)
						return null;
					h = new Unit2[cnt];
				}
			}
			g = h;
		}
		return g;
	}

	/**
	 * True if any unit at the cell is armed and has not acted yet; in this class armed is set only
	 * for dagger, pike and ballista.
	 */
	public static boolean hasPendingAt(byte x, byte y) {
		Unit2[] g = findAt(x, y);
		if (g != null) {
			for (byte j = 0; j < g.length; ++j) {
				if (g[j].armed && !g[j].acted)
					return true;
			}
		}
		return false;
	}

	public static boolean hasActiveAt(byte x, byte y) {
		Unit2[] g = findAt(x, y);
		if (g != null) {
			for (byte j = 0; j < g.length; ++j) {
				if (g[j].fighting)
					return true;
			}
		}
		return false;
	}

	/**
	 * Launches the sprite range pixels in the facing direction after a per-type delay, sets
	 * lastTarget and marks the unit acted; it needs a sprite. Facing 0 gives +range on y, 1 gives
	 * -range on x, 2 gives -range on y and 3 gives +range on x; other values add no direction.
	 * Example: an archer (range 100) facing 1 calls launch(-100, 0, 30).
	 */
	private void assignTarget(byte facing, Unit3 tar) {
		if (acted) {
			return;
		}
		// A ground type aimed at a non-owner target of kind 9, or of kind 3 whose targetUnit has
		// difficulty 1, does not launch. It strikes on the spot through the hurt path with a third
		// of its power, leaving acted false.
		if (isGroundType(type)) {
			if (tar != null && owner != tar) {
				boolean flag = false;
				if (tar.targetUnit != null) {
					if (tar.kind == 3
							&& tar.targetUnit.difficulty == 1) {
						flag = true;
					}
					if (tar.kind == 9) {
						flag = true;
					}
				}
				if (flag) {
					attackType = 1;
					power /= 3;
					issueOrder(cellX, cellY, false,
							true);
					return;
				}
			}
		}
		int delay = 0;
		if (type == TYPE_BARRIER)
			delay = 20;
		if (type == TYPE_HEALING)
			delay = 30;
		if (type == TYPE_INVULN)
			delay = 60;
		// Dagger and pike delays are random multiples of 10 from 0 to 40.
		if (type == TYPE_DAGGER)
			delay = GameState.random.nextInt(5)
			* 10;
		if (type == TYPE_CAVALRY || type == TYPE_LANCER)
			delay = 30;
		if (type == TYPE_ARCHER)
			delay = 30;
		if (type == TYPE_CATAPULT || type == TYPE_CATAPULT_PIER)
			delay = 40;
		if (type == TYPE_BOMBARD)
			delay = 30;
		if (type == TYPE_BALLISTA)
			delay = 30;
		if (type == TYPE_BANDIT || type == TYPE_BANDIT_PIER)
			delay = 60;
		if (type == TYPE_PIKE)
			delay = GameState.random.nextInt(5)
			* 10;
		// A sprite that already has vertical speed launches without delay.
		if (sprite.hasVerticalSpeed) {
			delay = 0;
		}
		int dirX = 0;
		int dirY = 0;
		switch (facing) {
		case 0:
			dirY = range;
			break;
		case 1:
			dirX = -range;
			break;
		case 2:
			dirY = -range;
			break;
		case 3:
			dirX = range;
			break;
		default:
			break;
		}
		if (type == TYPE_INVULN) {
			dirX = dirY = 0;
		}
		sprite.launch(dirX, dirY, delay);
		lastTarget = tar;
		// Melee types play frames from 2 onward of their sheet, mirrored when moving with
		// velocityY above 1 or with negative velocityX.
		if (this.type == TYPE_DAGGER
				|| this.type == TYPE_CAVALRY
				|| this.type == TYPE_PIKE
				|| this.type == TYPE_LANCER) {
			boolean invert = false;
			if (this.sprite.velocityY > 1)
				invert = true;
			else if (this.sprite.velocityX < 0)
				invert = true;
			this.sprite.sprite2.play(null, (byte) 0,
					(byte) 2, (byte) -1,
					(byte) this.sprite.sprite2.sheet.variantCount, true,
					invert, (byte) 10);
		}
		if (type == TYPE_ARCHER || type == TYPE_BOMBARD
				|| type == TYPE_BALLISTA) {
			sprite.sprite2.playRange(true, false, (byte) 1);
		}

		acted = true;
	}

	/**
	 * Public entry for a strike at a cell; echo skips the turn and network checks at the start of
	 * issueOrder.
	 */
	public final void order(byte x, byte y, boolean echo) {
		issueOrder(x, y, echo, false);
	}

	/**
	 * Resolves a strike in two halves. The first half handles cell-bound types against target:
	 * creep, castle and revive only queue damage and return without finishing, the catapult ally
	 * attacks and finishes, and the medic and cobra may fall through. The second half, guarded by
	 * busy, builds a TileAttack at the sprite or cell centre, plays sounds and drops a decal. It
	 * then calls finish for every type except the medic.
	 */
	private void issueOrder(byte pathX, byte pathY, boolean echo,
			boolean hurt) {
		// Unless echoing, a fighting unit forwards the tile trigger to its target in network mode.
		// When it is neither in network mode nor on the local turn, it stops early and triggers
		// only if the target is the player unit.
		if (fighting && !echo) {
			if (Game.networkMode && target != null) {
				// If the target is listed in Game.blockers, the whole order does nothing.
				if (Game.blockers.contains(target.unitId))
					return;
				target.triggerTile(false, pathX, pathY, true, false);
			}
			if (!(Game.networkMode || Game.isMyTurn())) {
				if (Game.playerUnit == target) {
					target.triggerTile(false, pathX, pathY, true, false);
				}
				return;
			}
		}
		if (target != null) {
			// These types never reach finish through this path; they queue damage only in network
			// mode or on the local turn.
			if (type == TYPE_CREEP || type == TYPE_CASTLE) {
				if (Game.networkMode || Game.isMyTurn()) {
					target.queueDamage(0, 0, 0, false, false);
				}
				return;
			}
			if (type == TYPE_REVIVE) {
				if (Game.networkMode || Game.isMyTurn()) {
					if (!target.pathPending) {
						target.queueDamage(0, 0, 0, false, false);
					}
				}
				return;
			}

			// A medic strike needs ready to be set and a target that is not freshMove. A kind 2 or
			// jumping target ends the medic after this strike by zeroing timer, and a jumping
			// target also sets power to its currentHp. Otherwise the stop animation plays.
			if (type == TYPE_MEDIC) {
				if (!ready) {
					return;
				}
				if (target.freshMove) {
					return;
				}
				if (target.kind == 2)
					timer = 0;
				if (target.jumping) {
					power = target.currentHp;
					timer = 0;
				} else {
					retreating = true;
					crew.running = false;
					crew.playFrames(stopSignal, false, false, (byte) 0);
				}
				// Strikes made off the local turn against targets that BotAi does not allow are
				// halved.
				if (!Game.isMyTurn() && !BotAi.isAllowedTarget(target, owner)) {
					power /= 2;
				}
				// Example: a medic whose timer starts at 3 finishes on its third strike, or at
				// once when timer was zeroed above.
				--timer;
				if (timer <= 0) {
					finish();
				}
				// The medic goes on into the busy-guarded half below, so it also creates a
				// TileAttack.
				ready = false;
				acted = true;
				if (Actor.isInsideRegion(pathX, pathY)) {
					GameState.soundManager.playSound(
							GameState.rakeSoundId, 0);
				}
			} else {
				// Kind 2 targets are skipped without finishing. act drops from 2 to 0 off the
				// local turn when sound is disabled and BotAi disallows the target. The owner's
				// unitId, or -1, is passed along with the terrain at the cell.
				if (type == TYPE_CATAPULT_ALLY) {
					if (Game.networkMode || Game.isMyTurn()) {
						if (target.kind == 2) {
							return;
						}
						int act = 2;
						byte mana;
						mana = -1;
						if (this.owner != null) {
							mana = this.owner.unitId;
						}
						byte snd = Game.terrainAt(this.cellX, this.cellY);
						if (!Game.isMyTurn() && !GameState.soundEnabled && !BotAi.isAllowedTarget(target, this.owner)) {
							act = 0;
						}
						target.attackAt(this.cellX, this.cellY, target.facing, (byte) this.power, false, false, false, snd, mana, (byte) 2, (byte) act);
					}
					// finish runs even when no attack was sent on this turn.
					finish();
					return;
				}
				if (type == TYPE_COBRA && !Game.isMyTurn() && !GameState.soundEnabled && !BotAi.isAllowedTarget(target, owner)) {
					return;
				}
			}
		}
		if (busy)
			return;
		busy = true;
		if (this.type == TYPE_MEDIC) {
			busy = false;
		}
		// Ground types that have already launched strike at half power with attackType 3.
		if (type == TYPE_DAGGER || type == TYPE_BALLISTA
				|| type == TYPE_PIKE) {
			if (acted) {
				power /= 2;
				attackType = stepSmall;
			}
		}
		// The strike position defaults to the cell centre, but units with a sprite use the
		// sprite's pixel position and altitude; archers aim 5 px lower.
		int targetX = pathX * TILE_SIZE + HALF_TILE;
		int targetY = pathY * TILE_SIZE + HALF_TILE;
		int height = 0;
		if (sprite != null) {
			targetX = sprite.scaledX / SCALE;
			targetY = sprite.scaledY / SCALE;
			height = sprite.altitude;
			if (type == TYPE_ARCHER)
				height -= 5;
		}

		TileAttack a;
		// Zero power creates no TileAttack, but the sounds, decals and finish below still happen.
		if (power != 0) {
			a = TileAttack.create(animState, attackType,
					targetX, targetY, height,
					power, owner,
					lastTarget, type);
			if (a != null) {
				// hurt marks strikes issued from assignTarget's close-range path.
				a.cancelled = hurt;
				if (type == TYPE_ARCHER) {
					if (Actor.isInsideRegion(pathX, pathY)) {
						GameState.soundManager.playSound(
								GameState.rakeSoundId, 0);
					}
					// Archer knockback comes from Unit3.getBonus and is doubled on the local turn.
					a.knockback = (byte) Unit3.getBonus(owner, type);
					if (Game.isMyTurn())
						a.knockback <<= 1;
				}
				if (type == TYPE_BOMBARD) {
					a.setTracking(powerHigh, lastTarget);
				}
			}
		}
		// Exploding types play the explosion sound when on screen and leave one decal on the
		// sprite's tile if that tile has no MapEntity and is not blocked. Dagger, catapult,
		// cavalry, pike, lancer and catapult pier leave a coin; ballista, bandit, invuln and
		// bandit pier leave a chest.
		if (Actor.isValidTile(pathX, pathY)) {
			if (type == TYPE_DAGGER || type == TYPE_CATAPULT
					|| type == TYPE_CAVALRY
					|| type == TYPE_BALLISTA
					|| type == TYPE_BANDIT
					|| type == TYPE_INVULN
					|| type == TYPE_PIKE
					|| type == TYPE_LANCER
					|| type == TYPE_CATAPULT_PIER
					|| type == TYPE_BANDIT_PIER) {
				if (Actor.isInsideRegion(pathX, pathY))
					GameState.soundManager.playSound(
							GameState.explosionSoundId, 0);
				if (type != TYPE_BALLISTA
						&& type != TYPE_BANDIT
						&& type != TYPE_INVULN
						&& type != TYPE_HEALING
						&& type != TYPE_BANDIT_PIER) {
					if (Game.coinSheet != null) {
						if (MapEntity.countAt(sprite.tileX, sprite.tileY) == 0) {
							if (!MapObject.isBlocked(sprite.tileX,
									sprite.tileY)) {
								new MapEntity(Game.coinSheet,
										(byte) GameState.random.nextInt(Game.coinSheet.variantCount),
										sprite.scaledX / SCALE, sprite.scaledY
										/ SCALE, GameState.decalTime);
							}
						}
					}
				} else {
					if (Game.chestSheet != null) {
						if (MapEntity.countAt(sprite.tileX, sprite.tileY) == 0) {
							if (!MapObject.isBlocked(sprite.tileX,
									sprite.tileY)) {
								new MapEntity(Game.chestSheet,
										(byte) GameState.random.nextInt(Game.chestSheet.variantCount),
										sprite.scaledX / SCALE,
										sprite.scaledY / SCALE,
										GameState.decalTime);
							}
						}
					}
				}
			}
			// A bombard with no recorded target stops in place and leaves a flash plus a smoke
			// decal lasting cooldown ticks (250).
			if (type == TYPE_BOMBARD && lastTarget == null) {
				sprite.sprite2.stop();
				sprite.launch(0, 0, 0);
				if (Game.flashSheet != null) {
					new Pawn(null, sprite.scaledX
							/ SCALE, sprite.scaledY / SCALE, 0, 0, 20,
							powerHigh, new Shot((byte) 0,
									Game.flashSheet, 15, 0, 0, 0, 0));
				}
				new MapEntity(Game.smokeSheet,
						(byte) GameState.random.nextInt(Game.smokeSheet.variantCount),
						sprite.scaledX / SCALE, sprite.scaledY
						/ SCALE, cooldown);
			}
		}
		// The medic is never finished here; it ends through its timer above. A medic strike on the
		// player unit shakes the screen.
		if (this.type != TYPE_MEDIC) {
			finish();
		} else if (target == Game.playerUnit) {
			Game.shake(20, 10);
		}
	}

	/**
	 * Used only by TYPE_BARRIER, the one type with ranged set. In network mode or on the local
	 * turn it damages u by power. It spawns an enemy 10 px above the sprite on a hit, or dust on a
	 * miss, and always finishes.
	 */
	private void onHit(Unit3 u) {
		if (u != null) {
			if (Game.networkMode || Game.isMyTurn())
				u.takeDamage(power, -1, type, false);
			if (type == TYPE_BARRIER && Game.enemySheet != null) {
				new Enemy(Game.enemySheet, sprite.scaledX
						/ SCALE, sprite.scaledY / SCALE
						- 10, (byte) 2, false, 1);
			}
		}
		if (u == null && type == TYPE_BARRIER && Game.dustSheet != null) {
			new MapEntity(Game.dustSheet,
					(byte) GameState.random.nextInt(Game.dustSheet.variantCount),
					sprite.scaledX / SCALE, sprite.scaledY
					/ SCALE, GameState.dustTime);
		}
		finish();
	}

	// Only searches on every second tick.
	private void findTargetAt(int x, int y) {
		// On odd ticks target keeps its previous value, which may be null or a unit that has since
		// moved away.
		if (Game.tickCount % 2L == 0L) {
			target = Unit3.findNearestUnit(x, y, -1);
		}
	}

	/**
	 * Advances one tick, choosing a branch by type family. Inside the labelled block, break step
	 * ends the branch once a strike has been issued. The off-map check at the end still runs and
	 * finishes any unit whose cell is no longer valid.
	 */
	public final void update() {
		step: {
			// Cell coordinates follow the sprite's tile, so findAt and finish see where the sprite
			// is now.
			if (isGroundType(type)) {
				sprite.move();
				int x = this.sprite.scaledX / SCALE;
				int y = this.sprite.scaledY / SCALE;
				this.cellX = this.sprite.tileX;
				this.cellY = this.sprite.tileY;
				// Before engaging, a returning unit relaunches in the owner's direction once the
				// owner has nearly stopped. The unit engages when it is at least 20 px from the
				// owner and on another tile.
				if (!this.engaged) {
					if (this.returning && this.owner != null) {
						if (this.owner.moveStep <= 5 && this.owner.moveDelay <= 0) {
							this.returning = false;
							assignTarget(this.owner.getDirection(), this.owner);
						}
					}
					if (this.owner != null) {
						if (Actor.distance(this.owner.scaledX / SCALE, this.owner.scaledY / SCALE, x, y) >= engageRadius) {
							if (this.owner.tileX != this.sprite.tileX || this.owner.tileY != this.sprite.tileY) {
								this.engaged = true;
							}
						}
					}
				}
				if (this.engaged) {
					this.findTargetAt(x, y);
					// A melee type that is not yet ready launches toward a target within 20 px,
					// using the target's facing. After launching, it becomes ready once the target
					// is more than 20 px away, and it strikes when the target comes back within 20
					// px.
					if (!this.ready && this.target != null && (this.type == TYPE_DAGGER || this.type == TYPE_BALLISTA || this.type == TYPE_PIKE)) {
						if (!this.acted) {
							if (Actor.distance(this.target.scaledX / SCALE, this.target.scaledY / SCALE, x, y) < engageRadius) {
								assignTarget(this.target.getDirection(), this.target);
								break step;
							}
						} else if (Actor.distance(this.target.scaledX / SCALE, this.target.scaledY / SCALE, x, y) > engageRadius) {
							this.ready = true;
						}
					}
					if (this.ready && this.target != null) {
						if (Actor.distance(this.target.scaledX / SCALE, this.target.scaledY / SCALE, x, y) < engageRadius)
							this.order(this.target.tileX, this.target.tileY, false);
					}
					this.applyWork();
					// Example: a dagger's timer starts at 75, so if nothing triggers it first, it
					// strikes at its own cell after 75 engaged ticks.
					if (this.timer != -1) {
						--this.timer;
						if (this.timer <= 0)
							this.order(this.cellX, this.cellY, false);
					}
				}
			} else if (isNavalType(type)) {
				// Crew types stay on their cell. They engage once the owner is on another tile,
				// then take the first unit found at the cell as their target.
				if (this.crew != null)
					this.crew.tick();
				if (!this.engaged) {
					// A returning crew unit strikes its owner at its own cell once the owner has
					// nearly stopped.
					if (this.returning && this.owner != null) {
						if (this.owner.moveStep <= 5 && this.owner.moveDelay <= 0) {
							this.returning = false;
							this.target = this.owner;
							order(this.cellX, this.cellY, false);
							break step;
						}
					}
					if (this.owner != null) {
						if (this.owner.tileX != this.cellX || this.owner.tileY != this.cellY) {
							this.engaged = true;
						}
					}
				}
				if (this.engaged) {
					Unit3[] ws = Unit3.findUnitsAt(this.cellX, this.cellY, 2, null);
					if (ws != null) {
						this.target = ws[0];
					}
					if (this.target != null) {
						// A creep strikes when the target's pixel position is within 20 px of the
						// cell centre; any type strikes when the target's tile is its own cell.
						if (this.type == TYPE_CREEP && Actor.distance(this.target.scaledX / SCALE, this.target.scaledY / SCALE, this.cellX * TILE_SIZE + HALF_TILE, this.cellY * TILE_SIZE + HALF_TILE) < engageRadius) {
							order(this.cellX, this.cellY, false);
							break step;
						}
						if (this.target.tileX == this.cellX && this.target.tileY == this.cellY) {
							order(this.cellX, this.cellY, false);
							break step;
						}
					}
					// After a medic strike, when the cell holds no units of that kind, the medic
					// becomes ready again, playing retreatPath if the crew frame had reached 10.
					if (this.type == TYPE_MEDIC) {
						if (this.acted) {
							byte found = 0;
							if (Unit3.findUnitsAt(this.cellX, this.cellY, 2, null) == null)
								found = 1;
							if (found != 0) {
								if (this.crew.frame >= 10) {
									this.retreating = false;
									this.crew.running = false;
									this.crew.playFrames(retreatPath, false, false, (byte) 0);
								}
								this.acted = false;
								this.ready = true;
							}
						}
					}
				}
				// The medic's crew animation moves toward frame 4 while the player unit is within
				// 37 px of the cell centre. It moves back to frame 0 otherwise or when there is no
				// player unit, and retreating is cleared whenever a player unit exists.
				if (this.type == TYPE_MEDIC) {
					if (Game.playerUnit != null) {
						this.retreating = false;
						int x = this.cellX * TILE_SIZE + HALF_TILE;
						int y = this.cellY * TILE_SIZE + HALF_TILE;
						if (Actor.distance(Game.playerUnit.scaledX / SCALE, Game.playerUnit.scaledY / SCALE, x, y) < guardRadius) {
							if (this.crew.frame == 0) {
								this.crew.moveTo((byte) 4, (byte) 1);
							}
						} else {
							if (this.crew.frame != 0) {
								this.crew.moveTo((byte) 0, (byte) 1);
							}
						}
					} else {
						if (!(this.crew.frame == 0)) {
							this.crew.moveTo((byte) 0, (byte) 1);
						}
					}
				}
			} else if (isBuildingType(this.type)) {
				sprite.move();
				int x = this.sprite.scaledX / SCALE;
				int y = this.sprite.scaledY / SCALE;
				this.cellX = this.sprite.tileX;
				this.cellY = this.sprite.tileY;
				this.retreating = sprite.airborne;
				if (this.type == TYPE_HEALING &&
						(this.cellX != this.homeX || this.cellY != this.homeY)) {
					this.sprite.collidesWithTiles = savedFlag;
				}
				// Each tick ages every trail point and appends the current position, centred on
				// the numberSheet frame and raised by altitude, until 30 points exist.
				if (this.type == TYPE_HEALING && Game.numberSheet != null) {
					int i;
					for (i = 0; i < this.trailCount; ++i)
						trailAge[i]++;
					if (this.trailCount < trailAge.length) {
						trailAge[this.trailCount] = 1;
						int shiftX = Game.numberSheet.width;
						int shiftY = Game.numberSheet.height;
						trailX[this.trailCount] = x - shiftX / 2;
						trailY[this.trailCount] = y - sprite.altitude - shiftY / 2;
						++this.trailCount;
					}
				}
				if (!this.ready) {
					if (this.owner != null) {
						if (Actor.distance(this.owner.scaledX / SCALE,
								this.owner.scaledY / SCALE, x, y) >= engageRadius) {
							if (this.owner.tileX != this.cellX || this.owner.tileY != this.cellY) {
								this.ready = true;
							}
						}
					} else {
						this.ready = true;
					}
				}
				// Bandits never look for targets. Other buildings strike the first target within
				// 20 px, a barrier through onHit and the rest through order. A bombard records the
				// target as lastTarget unless it is the owner, which keeps it off the smoke path
				// in issueOrder.
				if ((this.ready) && (this.type != TYPE_BANDIT) && (this.type != TYPE_BANDIT_PIER)) {
					this.findTargetAt(x, y);
					if (this.target != null && Actor.distance(this.target.scaledX / SCALE, this.target.scaledY / SCALE, this.sprite.scaledX / SCALE, this.sprite.scaledY / SCALE) < engageRadius) {
						if (this.type == TYPE_BOMBARD) {
							if ((this.target != this.owner)) {
								this.lastTarget = this.target;
							}
						}
						if (this.ranged) {
							this.onHit(this.target);
						} else {
							this.order(this.target.tileX, this.target.tileY, false);
						}
					}
				}
				// Non-catapult buildings that have launched resolve on their first bounce or
				// landing, and a healing sprite also needs ready. The sprite flags are cleared
				// afterwards so the same event is not handled twice.
				if ((this.type != TYPE_CATAPULT) && (this.type != TYPE_CATAPULT_PIER)) {
					if ((ready) || (this.type != TYPE_HEALING)) {
						if ((this.acted) && ((this.sprite.lastBounceAxis != 0) || (this.sprite.landed))) {
							if (this.ranged) {
								this.onHit(null);
							} else {
								this.order(this.cellX, this.cellY, false);
							}
							this.sprite.lastBounceAxis = 0;
							this.sprite.landed = false;
						}
					}
				}
				if ((this.type == TYPE_CAVALRY) || (this.type == TYPE_LANCER)) {
					this.applyWork();
				}
				// Each bounce or landing adds 30 power. On a bounce, the sprite is pushed a third
				// of its velocity along the bounce axis (1 is x, 2 is y) and relaunched in the
				// next data direction. With no directions left, or when not ready, it strikes
				// instead. Example: data {1, 3} relaunches facing 1, then facing 3, and strikes on
				// the third bounce.
				if ((this.type == TYPE_CATAPULT) || (this.type == TYPE_CATAPULT_PIER)) {
					if (this.acted) {
						if ((this.sprite.lastBounceAxis != 0) || (this.sprite.landed)) {
							this.power += 30;
						}
						if (this.sprite.lastBounceAxis != 0) {
							if (this.sprite.lastBounceAxis == 1) {
								this.sprite.scaledX += this.sprite.velocityX / 3;
							}
							if (this.sprite.lastBounceAxis == 2) {
								this.sprite.scaledY += this.sprite.velocityY / 3;
							}
							boolean f = false;
							if ((this.data != null) && (this.dataIndex < this.data.length)) {
								// acted is cleared because assignTarget returns at once while it
								// is true.
								this.acted = false;
								this.assignTarget(this.data[this.dataIndex], this.owner);
								this.dataIndex = ((byte)(this.dataIndex + 1));
								this.dataPending = true;
							} else {
								f = true;
							}
							if (!this.ready) {
								f = true;
							}
							if (f) {
								this.order(this.cellX, this.cellY, false);
							} else {
								if (Actor.isInsideRegion(this.cellX, this.cellY)) {
									GameState.soundManager.playSound(GameState.boinkSoundId, 0);
								}
							}
							this.sprite.lastBounceAxis = 0;
						}
						// While a data relaunch is under way, the coordinate across the travel
						// direction is nudged 5 scaled units per tick toward the tile centre.
						if (this.dataPending) {
							if (Math.abs(this.sprite.velocityY) > Math.abs(this.sprite.velocityX)) {
								if (this.sprite.scaledX / SCALE > this.sprite.tileX * TILE_SIZE + HALF_TILE) {
									this.sprite.scaledX -= 5;
								} else if (this.sprite.scaledX / SCALE < this.sprite.tileX * TILE_SIZE + HALF_TILE) {
									this.sprite.scaledX += 5;
								}
							} else {
								if (this.sprite.scaledY / SCALE > this.sprite.tileY * TILE_SIZE + HALF_TILE) {
									this.sprite.scaledY -= 5;
								} else if (this.sprite.scaledY / SCALE < this.sprite.tileY * TILE_SIZE + HALF_TILE) {
									this.sprite.scaledY += 5;
								}
							}
						}
						// A landing bounces the sprite again with verticalVelocity 35 and plays
						// spawnPath if no sprite animation is running.
						if (this.sprite.landed) {
							this.sprite.verticalVelocity = 35;
							this.sprite.landed = false;
							if (!this.sprite.sprite2.running) {
								boolean invert = false;
								if (this.sprite.velocityY > 1) {
									invert = true;
								} else if (this.sprite.velocityX < 0) {
									invert = true;
								}
								this.sprite.sprite2.playFrames(spawnPath, true, invert, (byte) 0);
							}
						}
					}
				}
				// After issueOrder sets busy, the 250-tick timer runs down and then finishes the
				// bombard. A bounce pushes the sprite a third of its velocity and stops it, and a
				// landing strikes at the current cell.
				if ((this.type == TYPE_BOMBARD) && (this.acted)) {
					if ((this.busy) && (this.timer > 0)) {
						this.timer -= 1;
						if (this.timer <= 0) {
							this.timer = -1;
							this.finish();
						}
					}
					if (this.sprite.lastBounceAxis != 0) {
						if (this.sprite.lastBounceAxis == 1) {
							this.sprite.scaledX += this.sprite.velocityX / 3;
						}
						if (this.sprite.lastBounceAxis == 2) {
							this.sprite.scaledY += this.sprite.velocityY / 3;
						}
						this.sprite.launch(0, 0, 0);
						this.sprite.lastBounceAxis = 0;
					}
					if (this.sprite.landed) {
						this.order(this.cellX, this.cellY, false);
						this.sprite.landed = false;
					}
				}
			} else {
				// Only TYPE_INVULN has behaviour here, in phases that follow its initial launch.
				// It first waits until verticalVelocity is at most 10, then adds 10 per tick until
				// the sprite is off screen. It then reappears on the player's tile at altitude
				// GameState.menuCount + 30, is launched with -20 and strikes when its altitude
				// reaches 0.
				if (this.sprite != null) {
					this.sprite.move();
				}
				if (this.type == TYPE_INVULN) {
					if (this.sprite != null) {
						if (this.acted) {
							if (!this.ready) {
								if (!this.engaged) {
									if (this.sprite.verticalVelocity <= 10) {
										this.engaged = true;
										this.sprite.showIcon = true;
										if (Game.sparkSheet != null) {
											this.effect = new Pawn(this.sprite,
													0, 0, 0, 10, 3, -1, new Shot((byte)0,
															Game.sparkSheet, 0, 0, 0, 0, 30));
										}
									}
								} else {
									this.sprite.verticalVelocity += 10;
									this.sprite.launch(0, 0, this.sprite.verticalVelocity);
									if (!this.sprite.isOnScreen()) {
										this.sprite.showIcon = false;
										if (this.effect != null) {
											this.effect.expired = true;
										}
										if (Game.numberSheet != null) {
											this.effect = new Pawn(this.sprite,
													0, 0, 0, -30, 2, -1, new Shot((byte)0,
															Game.numberSheet, 5, 0, 0, 0, -10));
										}
										this.ready = true;
										this.sprite.sprite2.frame = 1;
										this.sprite.setTile(Game.playerUnit.tileX, Game.playerUnit.tileY);
										this.sprite.setAltitude(GameState.menuCount + 30);
										this.sprite.launch(0, 0, -20);
									}
								}
							} else {
								if (this.sprite.altitude <= 0) {
									if (this.effect != null) {
										this.effect.expired = true;
										this.effect = null;
									}
									this.order(this.sprite.tileX, this.sprite.tileY, false);
								}
							}
						}
					}
				}
			}
		}
		// A unit whose cell has left the map is finished.
		if (!Actor.isValidTile(this.cellX, this.cellY)) {
			this.finish();
		}
	}

	/**
	 * Tunes the sprite after a melee launch and handles the ballista's impact; update calls it for
	 * the ground types and for cavalry and lancer.
	 */
	private void applyWork() {
		if ((this.type == TYPE_DAGGER) || (this.type == TYPE_CAVALRY) || (this.type == TYPE_PIKE) || (this.type == TYPE_LANCER)) {
			if (this.acted) {
				if (this.sprite.sprite2.frame > 1) {
					// The animation delay follows speed as 4 / (speed / 100 + 1), so speed 150
					// gives 2 and speed 300 gives 1, while zero speed sets -1. While the sprite
					// moves vertically, each landing adds 2 to the delay instead.
					if (this.sprite.hasVerticalSpeed) {
						if (this.sprite.landed) {
							this.sprite.landed = false;
							this.sprite.sprite2.delay = ((byte)(this.sprite.sprite2.delay + 2));
						}
					} else if (this.sprite.speed > 0) {
						this.sprite.sprite2.delay = ((byte)(4 / (this.sprite.speed / 100 + 1)));
					} else {
						this.sprite.sprite2.delay = -1;
					}
				}
				// On a bounce the sprite switches to hopping. Its velocities become ±10 with their
				// original signs, vertical motion turns on with a verticalVelocity of at least 30
				// when its size is below 20, and the unit becomes ready.
				if (this.sprite.lastBounceAxis != 0) {
					this.sprite.tickInterval = 2;
					if (this.sprite.velocityX != 0) {
						this.sprite.velocityX = (Math.abs(this.sprite.velocityX) / this.sprite.velocityX * 10);
					}
					if (this.sprite.velocityY != 0) {
						this.sprite.velocityY = (Math.abs(this.sprite.velocityY) / this.sprite.velocityY * 10);
					}
					this.sprite.hasVerticalSpeed = true;
					if (Math.abs(this.sprite.verticalVelocity) < 20) {
						this.sprite.verticalVelocity = 30;
					}
					this.sprite.sprite2.delay = 1;
					this.ready = true;
					this.sprite.lastBounceAxis = 0;
				}
			}
		}
		// A ballista whose animation is still running stops it on landing or bounce and emits two
		// sparks from just above its sprite.
		if (this.type == TYPE_BALLISTA &&
				(this.acted) && (this.sprite.sprite2.running)) {
			if ((this.sprite.landed) || (this.sprite.lastBounceAxis != 0)) {
				this.sprite.sprite2.delay = 1;
				this.sprite.sprite2.stop();
				if (Game.sparkSheet != null) {
					new Shot((byte)1,
							Game.sparkSheet, 3,
							this.sprite.scaledX / SCALE - 2, this.sprite.scaledY
							/ SCALE - this.sprite.altitude + 10, -3, 0);
					new Shot((byte)1,
							Game.sparkSheet, 3,
							this.sprite.scaledX / SCALE + 2, this.sprite.scaledY
							/ SCALE - this.sprite.altitude + 13, 5, 2);
				}
			}
		}
	}

	/**
	 * Draws the healing trail, then the sprite with the ballista's icon and label, then any crew
	 * animation, all shifted by the Game scroll offset.
	 */
	public final void render(Graphics graphics) {
		if (this.sprite != null) {
			if (this.type == TYPE_HEALING) {
				// Trail points are drawn only at ages 2 to 4, newest first, with frames taken from
				// trailSteps; older points stay in the buffer but are not drawn.
				for (int k = this.trailCount - 1; k >= 0; --k) {
					if (Game.numberSheet != null && this.trailAge[k] < 5 && this.trailAge[k] > 1) {
						Game.numberSheet.frameIndex = trailSteps[this.trailAge[k] - 2];
						Game.numberSheet.setPosition(this.trailX[k] - Game.scrollX, this.trailY[k] - Game.scrollY);
						Game.numberSheet.paint(graphics);
					}
				}
			}
			this.sprite.paint(graphics);
			// The icon and label are centred 1 px right of and 15 px above the sprite, raised by
			// altitude; the label is painted after the icon so it sits on top.
			if (this.type == TYPE_BALLISTA) {
				Game.labelSheet.setPosition(this.sprite.scaledX / SCALE + 1 - Game.scrollX
						- Game.labelSheet.width / 2, this.sprite.scaledY / SCALE
						- 15 - Game.scrollY - Game.labelSheet.height / 2
						- this.sprite.altitude);
				if (Game.iconSheet != null) {
					int width = Game.iconSheet.width;
					Game.iconSheet.setPosition(this.sprite.scaledX / SCALE + 1
							- Game.scrollX - width / 2, this.sprite.scaledY
							/ SCALE - 15 - Game.scrollY - Game.iconSheet.height
							/ 2 - this.sprite.altitude);
					Game.iconSheet.paint(graphics);
				}
				Game.labelSheet.paint(graphics);
			}
		}
		if (this.crew != null) {
			int shiftX = 0;
			int shiftY = 0;
			// The medic's crew is drawn 10 px right and 5 px below the cell centre.
			if (this.type == TYPE_MEDIC) {
				shiftX = 10;
				shiftY = 5;
			}
			this.crew.paintAt(graphics, this.cellX * TILE_SIZE + HALF_TILE - Game.scrollX + shiftX,
					this.cellY * TILE_SIZE + HALF_TILE - Game.scrollY + shiftY);
		}
	}

	/**
	 * Marks the unit done without removing it from Game.unitList. The owner's statUses count for
	 * this type is decremented unless it is -1 or the type has no slot. Fighting units also
	 * release their cell.
	 */
	public final void finish() {
		if (this.owner != null && this.owner.statUses != null && this.type >= 0 && this.type < this.owner.statUses.length && this.owner.statUses[this.type] != -1) {
			owner.statUses[type]--;
		}

		if (fighting) {
			setOccupied(cellX, cellY, true);
			if (Game.networkMode || Game.isMyTurn()) {
				// For queued units in network mode or on the local turn, a category 1 ItemType at
				// the cell gets this type as its variant. Its value becomes ticks * 25 plus a
				// random part below a third of that. Example: a medic gives 1500 plus 0 to 499,
				// and a catapult ally gives 750 plus 0 to 249. Other types get 0, and the zero
				// check keeps nextInt from receiving 0.
				if (queued) {
					ItemType itm = ItemType.find(cellX, cellY);
					if (itm != null && itm.category == 1) {
						int ticks = 0;
						switch (type) {
						case TYPE_CATAPULT_ALLY:
							ticks = 30;
							break;
						case TYPE_MEDIC:
							ticks = 60;
							break;
						}
						int variance = ticks * 25 / 3;
						itm.variant = type;
						itm.dirty = true;
						itm.value = ticks * 25 +
								(variance != 0 ? GameState.random.nextInt(variance) : 0);
					}
				}
			}
		}

		done = true;
	}

	/**
	 * Maps each type from 0 to 13 to its code string; every other value, including the negative
	 * types, gets the fallback.
	 */
	public static String getSoundCode(int t) {
		if (t == TYPE_DAGGER)
			return "^10~";
		if (t == TYPE_MEDIC)
			return "^11~";
		if (t == TYPE_ARCHER)
			return "^12~";
		if (t == TYPE_CATAPULT)
			return "^13~";
		if (t == TYPE_CATAPULT_ALLY)
			return "^14~";
		if (t == TYPE_BOMBARD)
			return "^15~";
		if (t == TYPE_CAVALRY)
			return "^21~";
		if (t == TYPE_BALLISTA)
			return "^32~";
		if (t == TYPE_BANDIT)
			return "^34~";
		if (t == TYPE_PIKE)
			return "^36~";
		if (t == TYPE_CATAPULT_PIER)
			return "^37~";
		if (t == TYPE_LANCER)
			return "^38~";
		if (t == TYPE_BANDIT_PIER)
			return "^30~";
		if (t == TYPE_COBRA)
			return "^35~";
		return "^9~";
	}

	/**
	 * Only five types have an alternate code; all others get an empty string.
	 */
	public static String getAltCode(int t) {
		if (t == TYPE_ARCHER)
			return "^28~";
		if (t == TYPE_PIKE)
			return "^29~";
		if (t == TYPE_DAGGER)
			return "^22~";
		if (t == TYPE_LANCER)
			return "^23~";
		if (t == TYPE_CAVALRY)
			return "^31~";
		return "";
	}

	/**
	 * Allocates and fills the cost, delay and power tables, indexed by type code 0 to 13 and by
	 * group 0 to 4. It must run before any of these tables is read, and each call replaces the
	 * arrays.
	 */
	public static void initTables() {
		unitCost = new int[NUM_UNIT_TYPES];
		unitDelay = new int[NUM_UNIT_TYPES];
		groupCost = new int[5];
		groupDelay = new int[5];
		unitCost[TYPE_DAGGER] = 1;
		unitCost[TYPE_MEDIC] = 5;
		unitCost[TYPE_ARCHER] = 5;
		unitCost[TYPE_CATAPULT] = 5;
		unitCost[TYPE_CATAPULT_ALLY] = 5;
		unitCost[TYPE_BOMBARD] = 5;
		unitCost[TYPE_CAVALRY] = 5;
		unitCost[TYPE_BALLISTA] = 5;
		unitCost[TYPE_BANDIT] = 5;
		unitCost[TYPE_COBRA] = 5;
		unitCost[TYPE_PIKE] = 5;
		unitCost[TYPE_CATAPULT_PIER] = 5;
		unitCost[TYPE_LANCER] = 5;
		unitCost[TYPE_BANDIT_PIER] = 5;
		unitDelay[TYPE_DAGGER] = 1;
		unitDelay[TYPE_MEDIC] = 40;
		unitDelay[TYPE_ARCHER] = 25;
		unitDelay[TYPE_CATAPULT] = 35;
		unitDelay[TYPE_CATAPULT_ALLY] = 25;
		unitDelay[TYPE_BOMBARD] = 50;
		unitDelay[TYPE_CAVALRY] = 20;
		unitDelay[TYPE_BALLISTA] = 10;
		unitDelay[TYPE_BANDIT] = 40;
		unitDelay[TYPE_COBRA] = 30;
		unitDelay[TYPE_PIKE] = 15;
		unitDelay[TYPE_CATAPULT_PIER] = 50;
		unitDelay[TYPE_LANCER] = 30;
		unitDelay[TYPE_BANDIT_PIER] = 60;
		groupCost[GROUP_BUILDING] = 1;
		groupCost[GROUP_UNIT] = 1;
		groupCost[GROUP_ALLY] = 1;
		groupCost[GROUP_REVIVE] = 1;
		groupCost[GROUP_PIER] = 1;
		groupDelay[GROUP_BUILDING] = 40;
		groupDelay[GROUP_UNIT] = 30;
		groupDelay[GROUP_ALLY] = 15;
		groupDelay[GROUP_REVIVE] = 15;
		groupDelay[GROUP_PIER] = 25;
		unitPower = new int[NUM_UNIT_TYPES];
		groupPower = new int[5];
		unitPower[TYPE_DAGGER] = 200;
		unitPower[TYPE_MEDIC] = 3;
		unitPower[TYPE_ARCHER] = 20;
		unitPower[TYPE_CATAPULT] = 15;
		unitPower[TYPE_CATAPULT_ALLY] = 3;
		unitPower[TYPE_BOMBARD] = 2;
		unitPower[TYPE_CAVALRY] = 20;
		unitPower[TYPE_BALLISTA] = 0;
		unitPower[TYPE_BANDIT] = 10;
		unitPower[TYPE_COBRA] = 2;
		unitPower[TYPE_PIKE] = 0;
		unitPower[TYPE_CATAPULT_PIER] = 0;
		unitPower[TYPE_LANCER] = 0;
		unitPower[TYPE_BANDIT_PIER] = 0;
		groupPower[GROUP_BUILDING] = 0;
		groupPower[GROUP_UNIT] = 1;
		groupPower[GROUP_ALLY] = 5;
		groupPower[GROUP_REVIVE] = 0;
		groupPower[GROUP_PIER] = 0;
	}
}
