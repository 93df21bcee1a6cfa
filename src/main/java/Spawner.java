
/**
 * Runs on each tick: a point that releases units of one kind at its cell until its remaining count
 * reaches zero. The constructor adds the object to Device.enemyList. While active, tick advances
 * the optional controller animation and counts the cooldown down. It tries a spawn only on frames
 * where Device.tick is a multiple of 10. A spawn needs the cooldown at zero and, when slots were
 * given, a free slot; a slot frees once its unit reports acted. Each spawn builds a PlayerStats
 * with a BotBrain, places it at posX/posY, records it in a slot and sets the cooldown to interval
 * * 25 frames.
 */
public final class Spawner {

	public boolean active;
	public byte posX;
	public byte posY;
	private PlayerStats[] spawned = null;
	private long cooldown; // frames
	private byte remaining;
	public boolean hidden;
	private byte kind; // unit type
	private byte count; // number of units
	private byte slotCount;
	private byte interval;
	private byte subtype; // unit subtype
	public byte variant;
	private byte param;
	public byte pending;
	public Animation controller;
	public int gridX;
	public int gridY;

	public Spawner(byte x, byte y, byte type, byte count, byte slotCount, byte interval, byte subtype, byte variant, boolean invisible, byte param) {
		this.pending = 0;
		this.posX = x;
		this.posY = y;
		this.kind = type;
		this.count = this.remaining = count;
		this.slotCount = slotCount;
		this.interval = interval;
		this.subtype = subtype;
		this.variant = variant;
		// The stored variant is remapped. Raw 0 keeps variant 0 and marks the spawner hidden. Raw
		// 1 becomes -1. Any other raw value is shifted down by two, so raw 5 becomes 3.
		if (this.variant == 0) {
			this.hidden = true;
		} else if (this.variant == 1) {
			this.variant = -1;
		} else {
			this.variant -= 2;
		}
		// With slotCount zero or below, spawned stays null and tick never limits spawning by
		// occupancy.
		if (this.slotCount > 0) {
			this.spawned = new PlayerStats[this.slotCount];
		}
		// The test uses the remapped variant. So raw variants 0 and 2 (both mapped to 0) leave
		// pending at zero, as does kind 2.
		if (this.variant != 0 && this.kind != 2) {
			this.pending = this.count;
		}
		this.active = !invisible;
		this.param = param;
		this.cooldown = 0L;
		Device.enemyList.addElement(this);
	}
	
	public final void tick() {
		if (this.active && this.controller != null) {
			this.controller.tick();
		}
		if (!this.active) {
			return;
		}
		if (this.remaining == 0) {
			return;
		}
		// The cooldown drops on every active tick, but spawns are checked only every tenth frame.
		// An interval of 4 sets 100, so the next spawn comes after about 100 ticks.
		if (this.cooldown > 0L) {
			--this.cooldown;
		}
		if (Device.tick % 10L != 0L) {
			return;
		}
		byte spawnIndex = 0;
		boolean canSpawn = true;
		if (this.spawned != null) {
			canSpawn = false;
			spawnIndex = 0;
			while (spawnIndex < this.spawned.length) {
				// A slot whose unit reports acted is freed. A spawn needs at least one free
				// slot.
				if (this.spawned[spawnIndex] != null && this.spawned[spawnIndex].acted) {
					this.spawned[spawnIndex] = null;
				}
				if (this.spawned[spawnIndex] == null) {
					canSpawn = true;
					break;
				}
				++spawnIndex;
			}
		}
		if (this.cooldown != 0L) {
			canSpawn = false;
		}
		if (canSpawn) {
			final PlayerStats unit3 = new PlayerStats(this.kind, this.variant);
			unit3.countsAsKill = true;
			unit3.brain = new BotBrain(unit3, this.param);
			unit3.brain.changeMode(this.subtype, this.posX, this.posY);
			unit3.spawnAt((byte)this.posX, (byte)this.posY, true);
			if (this.controller != null) {
				// The first spawn, while no unit has left yet, plays frames 1 to 5. The spawn that
				// uses the last remaining unit plays them back down to 0.
				if (this.count - this.remaining == 0) {
					this.controller.playFrames(new byte[] { 1, 2, 3, 4, 5 }, false, false, (byte)5);
				}
				else {
					if (this.remaining == 1) {
						this.controller.playFrames(new byte[] { 5, 4, 3, 2, 1, 0 }, false, false, (byte)5);
					}
				}
			}
			final PlayerStats unitCopy = unit3;
			final Spawner spawnerCopy = this;
			if (this.spawned != null) {
				spawnIndex = 0;
				while (spawnIndex < spawnerCopy.spawned.length) {
					if (spawnerCopy.spawned[spawnIndex] == null) {
						spawnerCopy.spawned[spawnIndex] = unitCopy;
						break;
					}
					++spawnIndex;
				}
			}
			this.cooldown = this.interval * 25;
			--this.remaining;
			// A specialist brain ends the spawner after this one unit.
			if (unit3.brain.isSpecialist()) {
				this.remaining = 0;
			}
			if (this.remaining < 0) {
				this.remaining = 0;
				return;
			}
		}
	}
}
