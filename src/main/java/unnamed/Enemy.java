/*
 * Runs short-lived effect objects chosen by kind. The constructor builds either one Animation or
 * an array of part animations, then registers the object in Game.enemies. Each update advances
 * that kind's timer, sprite or part states, and sets finished when the effect is over. paint then
 * draws it relative to the camera. Positions are kept in tenths of a pixel, so posX 250 paints 25
 * pixels right of the world origin before the camera shift. Attaching an owner Actor makes update
 * and paint follow that actor instead of posX and posY.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Enemy {

	/**
	 * Set from the constructor argument; kind 7 rewrites it on every flight tick, true only while
	 * height is above 500.
	 */
	public boolean active;
	/**
	 * Makes the effect follow an Actor; y is added to the owner's screen row when painting.
	 */
	public void attachTo(Actor obj, int y) {
		this.owner = obj;
		this.ownerOffsetY = y;
	}
	
	/**
	 * Kind 7 destination in tenths of a pixel, chosen by pickNewTarget.
	 */
	private int targetX, targetY;
	/**
	 * Called once per game tick. After syncing to the owner it branches on kind, and the branches
	 * that end an effect do so by setting finished.
	 */
	public final void update() {
		// Kind 1 keeps the still frame chosen in the constructor, so its sprite is not advanced.
		if (this.kind != 1 && this.sprite != null) {
			this.sprite.tick();
		}
		
		if (this.owner != null) {
			// Dividing then multiplying drops the last digit, so 1237 becomes 1230.
			this.posX = (this.owner.scaledX / 10) * 10;
			this.posY = (this.owner.scaledY / 10) * 10;
			
			//detach once the owner is idle
			if ((this.owner instanceof Unit3) == true && ((Unit3)this.owner).isIdle() == true) {
				// Dropping the reference stops the follow logic on later ticks.
				this.owner = null;
				this.finished = true;
			}
		}
		
		// Kind 0 drifts up one pixel per tick. At tick 50 it moves the sprite on from frame 0 to 7
		// or from 8 to 15, then finishes once that move stops running.
		if (this.kind == 0) {
			this.posY -= 10;
			this.timer++;

			if (this.timer == 50) {
				if (this.sprite.frame == 0) {
					this.sprite.moveTo((byte)7, (byte)1);
				}
				if (this.sprite.frame == 8) {
					this.sprite.moveTo((byte)15, (byte)1);
				}
			}
			
			if (this.timer > 50 && this.sprite.running == false) {
				this.finished = true;
			}
		
		} else if (this.kind == 2) {
			//wait until playback is finished before clearing object
			if (this.sprite.running == false) {
				this.finished = true;
			}
		
		} else if (this.kind == 3 || this.kind == 5 || this.kind == 1) {
			// Kinds 1, 3 and 5 live only as long as the timer field, which the constructor does
			// not set for them.
			this.timer--;
			if (this.timer <= 0) {
				this.finished = true;
			}
		
		} else if (this.kind == 6) {
			// Kind 6 loops frames 4 to 14 until the timer reaches 5, then runs the last four
			// frames of the sheet and finishes at 0.
			this.timer--;
			if (this.timer == 5) {
				this.sprite.stop();
				this.sprite.frame = (byte)(this.sprite.sheet.frameCount - 4);
				this.sprite.moveTo((byte)(this.sprite.sheet.frameCount - 1), (byte)2);
			} else if (this.sprite.running == false) {
				//restart, then clear when timer elapses
				this.sprite.playFrames(new byte[] { 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14 }, true, false, (byte)2);
			}
			if (this.timer <= 0) {
				this.finished = true;
			}
		
		} else if (this.kind == 7) {
			//close to target
			if (Math.abs(this.targetX - this.posX) < 60 && Math.abs(this.targetY - this.posY) < 60) {
				// Within 60 units (6 pixels) on both axes the flyer stops. The first pass, with
				// chasing false, sinks 20 height per tick to the ground and then waits 20 to 169
				// ticks.
				if (this.chasing == false) {
					//hover at location
					this.velX = 0; this.velY = 0;
					if (this.height > 0) {
						this.height -= 20;
					} else {
						//pick random time to move
						this.chasing = true;
						this.sprite.stop();
						this.timer = 20 + GameState.random.nextInt(150);
					}
				} else {
					// While waiting, the timer counts down. At zero pickNewTarget is called, which
					// also resets the timer for the flight branch.
					this.timer--;
					
					//check only at intervals
					if (Game.tick % 8 == 0 && this.height <= 300 && Unit3.findNearestUnit(this.posX / 10, this.posY / 10, 60) != null) {
						//charge units
						this.timer = 0;
						// A charge sets top speed; the flight branch then lowers speed by 1 per
						// tick back to 15.
						this.speed = 35; //MAX
					}
					
					if (this.timer <= 0) {
						//pick new target and start chasing again
						this.pickNewTarget();
						this.chasing = false;
					}
				}
			} else {
				// Flight branch: speed decays toward 15, velocity signs point at the target,
				// height climbs or sinks, and the position moves by the velocity below.
				if (this.speed > 15) { //MIN
					this.speed--;
				}
				
				// A difference from -10 to 10 keeps the previous velocity on that axis.
				if (this.targetX - this.posX > 10) {
					this.velX = this.speed;
				} else if (this.targetX - this.posX < -10) {
					this.velX = -this.speed;
				}
				if (this.targetY - this.posY > 10) {
					this.velY = this.speed;
				} else if (this.targetY - this.posY < -10) {
					this.velY = -this.speed;
				}
				
				//scale the shorter axis to head straight at the target
				int diffX = Math.abs(this.targetX - this.posX);
				int diffY = Math.abs(this.targetY - this.posY);
				// Only whole ratios count. With diffX 300 and diffY 900 the ratio is 3, so velX 15
				// becomes 5; any diffY below twice diffX gives ratio 1 and no change.
				if (diffY > diffX && diffX > 0 && diffY / diffX > 0) {
					this.velX /= diffY / diffX;
				} else if (diffX > diffY && diffY > 0 && diffX / diffY > 0) {
					this.velY /= diffX / diffY;
				}
				
				//active only while high up
				if (this.height > 500) {
					this.active = true;
				} else {
					this.active = false;
				}
				
				//descend when near the target
				if (diffX < 100 && diffY < 100) {
					// Within 100 units of the target on both axes the flyer always descends.
					// Farther away, the timer makes a new climb or descend choice every 0 to 39
					// ticks.
					this.retreating = true;
					
				} else {
					this.timer--;
					if (this.timer <= 0) {
						//either descend or flip between climbing and descending
						this.retreating = (this.height > 900) ? true : !this.retreating;
						this.timer = GameState.random.nextInt(40);
					}
				}

				// Height stays between 50 and 1200 in steps of 10, and a value above 1200 is
				// walked back down.
				if (this.height <= 1200) {
					if (this.retreating == false) {
						if (this.height < 1200) {
							this.height += 10;
						}
					} else {
						if (this.height > 50) {
							this.height -= 10;
						}
					}
				} else {
					this.height -= 10;
				}
			}
			
			// Applied in both branches, so a hovering flyer with zero velocity stays put.
			this.posX += this.velX;
			this.posY += this.velY;

		} else if (this.kind == 8) {
			// Height rises 10 per tick, lifting the drawing one pixel, and the effect finishes
			// once the timer passes 75.
			this.height += 10;
			this.timer++;
			if (this.timer > 75) {
				this.finished = true;
			}
		
		} else if (this.kind == 9) {
			//clear if not initialized
			if (this.parts == null || this.offsetX == null || this.offsetY == null || this.partStates == null) {
				// Without the part arrays there is nothing to animate, so the effect ends at once.
				this.finished = true;
				return;
			}
			
			//rotate
			this.height += 5;
			if (this.height >= 360) {
				this.height = 0;
			}
			
			//finish when all parts have been cleared
			boolean allClear = true;

			//count down delay before removals
			if (this.timer > 0) {
				// The constructor sets 50, so removals begin after 50 ticks.
				this.timer--;
			}
			// Every fifth tick, one more part, searched from the highest index down, switches from
			// looping (state 0) to the flash frames (state 1).
			if (this.timer == 0 && Game.tick % 5 == 0) {
				//find last idle part and start its disintegration
				for (int i = this.parts.length - 1; i >= 0; i--) {
					if (this.parts[i] != null) {
						if (this.partStates[i] == 0) {
							this.partStates[i] = 1;
							this.parts[i].stop();
							this.parts[i].playFrames(Enemy.flashFrames, false, false, (byte)0);
							break;
						}
					}
				}
			}

			for (byte i = 0; i < this.parts.length; i++) {
				if (this.parts[i] == null) {
					continue;
				}
				
				//start sprite anim
				if (this.partStates[i] == -1) {
					// State -1 marks a fresh part: it is started via play with a random value from
					// 0 to 16 and becomes state 0.
					this.parts[i].play(null, (byte)GameState.random.nextInt(17), (byte)0, (byte)16, (byte)17, true, false, (byte)0);
					this.partStates[i] = 0;
				} else if (this.partStates[i] == 1) {
					//remove after disintegration anim
					if (this.parts[i].running == false) {
						// A finished flash removes the part; continue skips its offset update and
						// leaves allClear unchanged.
						this.parts[i] = null;
						continue;
					}
				}

				//get angle during playback
				double a = DEG_TO_RAD * (((360 / this.parts.length) * i + this.height) % 360);
				this.offsetX[i] = (int)(Math.cos(a) * (double)(30 - 10));
				this.offsetY[i] = (int)(Math.sin(a) * (double)(15 - 5));

				//still visible overlay, sprite might have finished
				if (this.parts != null) {
					allClear = false;
					this.parts[i].tick();
				}
			}
			
			if (allClear == true) {
				this.finished = true;
			}
		
		} else if (this.kind == 10) {
			if (this.parts == null || this.offsetX == null || this.offsetY == null || this.offsetZ == null || this.partStates == null) {
				this.finished = true;
				return;
			}
			
			//rotate and adjust offset
			this.height -= 10;
			if (this.height <= 0) {
				this.height = 360;
			}
		
			boolean allClear = true;
			
			for (byte i = 0; i < this.parts.length; i++) {
				if (this.parts[i] == null) {
					continue;
				}

				//get angle during playback
				int pInc = this.height + (60 * i);
				double a = (pInc % 360) != 0 ? DEG_TO_RAD * (pInc % 360) : 0;
				this.offsetX[i] = (int)(Math.cos(a) * (double)(30 - 10));
				this.offsetY[i] = (int)(Math.sin(a) * (double)(20 - 5));
			
				// offsetZ rises 2 per tick and paint hides a part while it is negative, so part 3,
				// starting at -12, appears after 6 ticks.
				this.offsetZ[i] += 2;
				
				//still descending
				if (this.partStates[i] == -1) {
					if (this.offsetZ[i] >= 0 && this.parts[i].running == false) {
						this.parts[i].playFrames(Enemy.flashFrames, false, true, (byte)0);
						this.partStates[i] = 0;
					}

				} else if (this.partStates[i] == 0) {
					//loop 1
					if (this.parts[i].running == false) {
						this.parts[i].play(null, (byte)0, (byte)0, (byte)16, (byte)17, true, false, (byte)0);
						this.parts[i].repeats = 1;
						this.partStates[i] = 1;
					}

				} else if (this.partStates[i] == 1) {
					//disintegrate
					if (this.parts[i].running == false) {
						this.parts[i].playFrames(Enemy.flashFrames, false, false, (byte)0);
						this.partStates[i] = 2;
					}
					
				} else {
					//remove after disintegration plays
					if (this.parts[i].running == false) {
						this.parts[i] = null;
						continue;
					}
				}

				//still visible overlay, sprite might have finished
				if (this.parts != null) {
					allClear = false;
					this.parts[i].tick();
				}
			}
			if (allClear == true) {
				this.finished = true;
			}
		
		} else if (this.kind == 11) {
			if (this.parts == null || this.offsetX == null || this.offsetY == null || this.offsetZ == null || this.partStates == null) {
				this.finished = true;
				return;
			}

			//finish when all parts have disappeared
			boolean allClear = true;
			
			this.chasing = true;
			
			for (byte i = 0; i < this.parts.length; i++) {
				if (this.parts[i] == null) {
					continue;
				}
				
				//velocity
				this.offsetX[i] += this.partStates[(i * 5) + 0];
				this.offsetY[i] += this.partStates[(i * 5) + 1];
				this.offsetZ[i] += this.partStates[(i * 5) + 2];
				
				//count down life
				this.partStates[(i * 5) + 3]--;
				if (this.partStates[(i * 5) + 4] == 0) {
					//disintegrate near the end of life
					if (this.partStates[(i * 5) + 3] <= 5) {
						this.partStates[(i * 5) + 4] = 1;
						this.parts[i].stop();
						this.parts[i].playFrames(Enemy.flashFrames, false, false, (byte)0);
					}
					
				} else if (this.partStates[(i * 5) + 3] <= 0) {
					//remove
					this.parts[i] = null;
				}

				//still visible overlay, sprite might have finished
				if (this.parts[i] != null) {
					allClear = false;
					this.parts[i].tick();
				}
			}

			if (allClear == true) {
				this.finished = true;
			}

		} else if (this.kind == 12) {
			// Kind 12 ends when its animation stops playing.
			if (this.sprite == null || this.sprite.running == false) {
				this.finished = true;
			}
		}
	}
	
	public final void finish() {
		this.finished = true;
	}
	
	public final void pickNewTarget() {
		//random target position
		this.targetX = GameState.random.nextInt(Game.worldWidth * 30) * 10;
		this.targetY = GameState.random.nextInt(Game.worldHeight * 30) * 10;
		
		//update velocity
		if (this.targetX - this.posX > 0) {
			this.velX = this.speed;
		} else if (this.targetX - this.posX < 0) {
			this.velX = -this.speed;
		}
		if (this.targetY - this.posY > 0) {
			this.velY = this.speed;
		} else if (this.targetY - this.posY < 0) {
			this.velY = -this.speed;
		}
		
		// Direction 7 is right and down, 6 right and not down, 4 not right and down, and 5
		// otherwise. Each picks a 9-frame block, from 0 to 9 for direction 4 up to 27 to 36 for
		// direction 7.
		int dir;
		if (this.velX > 0) {
			dir = this.velY > 0 ? 7 : 6;
		} else {
			dir = this.velY > 0 ? 4 : 5;
		}
		
		switch (dir) {
		case 4:
			this.sprite.running = false;
			this.sprite.play(null, (byte)0, (byte)-1, (byte)-1, (byte)9, true, false, (byte)0);
			break;
			
		case 5:
			this.sprite.running = false;
			this.sprite.play(null, (byte)9, (byte)-1, (byte)-1, (byte)18, true, false, (byte)0);
			break;
			
		case 6:
			this.sprite.running = false;
			this.sprite.play(null, (byte)18, (byte)-1, (byte)-1, (byte)27, true, false, (byte)0);
			break;
			
		case 7:
		default:
			this.sprite.running = false;
			this.sprite.play(null, (byte)27, (byte)-1, (byte)-1, (byte)36, true, false, (byte)0);
			break;
		}

		// This timer drives the climb or descend choice in the flight branch of update.
		this.timer = 5 + GameState.random.nextInt(20);
	}
	
	/**
	 * An owner supplies the position, raised by a Projectile's altitude and by a Unit3's
	 * knockback. height then lifts the sprite and label by height / 10 pixels.
	 */
	public final void paint(Graphics g) {
		int sx, sy;

		if (this.owner != null) {
			int offsetY = 0;
			if (this.owner instanceof Projectile) {
				offsetY = ((Projectile)this.owner).altitude;
			}
			
			sx = (this.owner.scaledX / 10) - Game.cameraX;
			sy = ((this.owner.scaledY / 10) - offsetY) - Game.cameraY + this.ownerOffsetY;
			
			//slide with owner on knockback
			if (this.owner instanceof Unit3) {
				sy -= ((Unit3)this.owner).knockback / 10;
			}

		} else {
			sx = (this.posX / 10) - Game.cameraX;
			sy = (this.posY / 10) - Game.cameraY;
		}

		if (this.sprite != null) {
			//object-specific sprite
			if (this.kind == 7) {
				// Kind 7 draws the shared shadow at ground level, 2 pixels low, while the sprite
				// above it is raised by height.
				if (Game.shadowSprite != null) {
					Game.shadowSprite.setDrawPosition(sx - (Game.shadowSprite.frameWidth / 2), (sy - (Game.shadowSprite.frameHeight / 2)) + 2);
					Game.shadowSprite.draw(g);
				}
			}

			this.sprite.paintAt(g, sx, sy - (this.height / 10));
		}
		
		//paint label
		if (this.label != null) {
			GameState.bitmapFont.drawText(g, this.label, sx, (sy - (this.height / 10)), 0xffffffff, 2);
		}

		//paint parts
		if (this.parts == null || this.offsetX == null || this.offsetY == null) {
			return;
		}
		for (byte i = 0; i < this.parts.length; i++) {
			if (this.parts[i] == null) {
				continue;
			}

			//dont paint until above plane
			if (this.offsetZ == null || this.offsetZ[i] >= 0) {
				// Kind 11 offsets are in fifths of a pixel, so offsetZ 35 lifts a part 7 pixels.
				if (this.kind == 11) {
					this.parts[i].paintAt(g, sx + (this.offsetX[i] / 5), (sy + (this.offsetY[i] / 5)) - (this.offsetZ[i] / 5));
				} else {
					this.parts[i].paintAt(g, sx + this.offsetX[i], (sy + this.offsetY[i]) - (this.offsetZ != null ? this.offsetZ[i] : 0));
				}
			}
		}
	}
	
	public Animation sprite;
	private Animation[] parts;
	private int[] offsetX, offsetY, offsetZ;
	private byte[] partStates;
	private int velX, velY;
	/**
	 * Sheet frames used for the flash played when parts appear or disintegrate.
	 */
	private static byte[] flashFrames = new byte[] {
		17, 18, 19, 20
	};

	private Actor owner;
	/**
	 * Added to the owner's screen y in paint.
	 */
	private int ownerOffsetY;
	
	public String label;
	public byte kind;
	public int posX;
	public int posY;
	/**
	 * Lift in tenths of a pixel when drawing; kinds 9 and 10 use it as a spin angle instead.
	 */
	public int height;
	public int speed;
	public int timer;
	public boolean finished;
	public boolean suspended;
	private boolean chasing, retreating;
	
	/**
	 * newX and newY are pixels, stored times 10. The timer argument is passed to the sprite for
	 * kinds 1 to 5 and is not copied into the timer field.
	 */
	public Enemy(Sprite objFrame, int newX, int newY, byte kind, boolean active, int timer) {
		this.posX = newX * 10; this.posY = newY * 10;
		this.kind = kind;
		
		switch (this.kind) {
		case 0:
			this.sprite = new Animation(objFrame);
			break;
			
		case 1:
			this.sprite = new Animation(objFrame);
			this.sprite.frame = (byte)timer;
			break;
			
		case 2:
			this.sprite = new Animation(objFrame);
			this.sprite.playRange(false, false, (byte)timer);
			break;
		case 3:
			this.sprite = new Animation(objFrame);
			this.sprite.playRange(false, false, (byte)timer);
			break;
			
		case 4:
			this.sprite = new Animation(objFrame);
			this.sprite.playRange(true, false, (byte)timer);
			break;
		case 5:
			this.sprite = new Animation(objFrame);
			this.sprite.playRange(true, false, (byte)timer);
			break;
			
		case 6:
			this.sprite = new Animation(objFrame);
			this.sprite.moveTo((byte)4, (byte)2);
			break;
			
		case 7:
			this.sprite = new Animation(objFrame);
			// Kind 7 starts at minimum speed; pickNewTarget needs the sprite created just above.
			this.speed = 15; //MIN
			
			//get random position
			this.pickNewTarget();
			break;

		case 9:
			this.parts = new Animation[6];
			this.offsetX = new int[6];
			this.offsetY = new int[6];
			this.partStates = new byte[6];
			for (byte i = 0; i < 6; i++) {
				this.parts[i] = new Animation(objFrame);
				this.partStates[i] = -1;
			}
			
			//trigger disintegration after delay
			this.timer = 50;
			break;
			
		case 10:
			this.parts = new Animation[12];
			this.offsetX = new int[12];
			this.offsetY = new int[12];
			this.offsetZ = new int[12];
			this.partStates = new byte[12];
			for (byte i = 0; i < 12; i++) {
				this.parts[i] = new Animation(objFrame);
				
				//staggered start
				this.offsetZ[i] = -(i << 2);
				this.partStates[i] = -1;
			}
			break;
		
		case 11:
			this.parts = new Animation[35];
			this.offsetX = new int[35];
			this.offsetY = new int[35];
			this.offsetZ = new int[35];
			this.partStates = new byte[(5 * this.parts.length)];
			for (byte i = 0; i < this.parts.length; i++) {
				this.parts[i] = new Animation(objFrame);
				
				//outward velocity around circle
				double a = DEG_TO_RAD * ((i * 36) % 360);
				int vx = (int)(Math.cos(a) * (double)(35 - i) / 2.0D);
				int vy = (int)(Math.sin(a) * (double)(35 - i) / 2.0D);

				//spawn higher and higher
				int vz = i / 3;
				this.partStates[(i * 5) + 0] = (byte)vx;
				this.partStates[(i * 5) + 1] = (byte)vy;
				this.partStates[(i * 5) + 2] = (byte)vz;
				// Life grows with index, from 15 ticks for part 0 to 26 for part 34.
				this.partStates[(i * 5) + 3] = (byte)(15 + (i / 3)); //lifetime
				
				if (i > 0) {
					// Part 0 keeps offsetZ 0, and the rest start at 35 / i, e.g. 35 for part 1 and
					// 5 for part 7.
					this.offsetZ[i] = 35 / i;
				}

				//looping animation with random start frame
				this.parts[i].play(null, (byte)0, (byte)0, (byte)16, (byte)17, true, false, (byte)0);
				this.parts[i].frame = (byte)GameState.random.nextInt(17);
				this.parts[i].frameIndex = (byte)GameState.random.nextInt(17);
			}
			break;
			
		case 12:
			this.sprite = new Animation(objFrame);
			break;
		}
		
		this.active = active;
		
		//add to pool
		Game.enemies.addElement(this);
	}

	static private final double DEG_TO_RAD = 0.017444444444444446;
}
