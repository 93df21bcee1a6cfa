/*
 * A thrown or fired Actor that adds a height axis. move applies gravity and ground bounces to
 * heightScaled, slows planar velocity by friction or by stepwise decay, lets Actor.move shift the
 * position, and then rebounds off obstacle tiles. launch or setAltitude set needsUpdate; without
 * it, move only counts down the cooldown. paint draws a ground icon chosen by iconKind, then
 * either the Actor frame or its own Animation raised by altitude.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Projectile extends Actor {
	
	public boolean showIcon = false;
	public boolean airborne;

	/**
	 * The hit box is tested at the drawn spot, raised by altitude.
	 */
	public final boolean isOnScreen() {
		return Actor.overlapsScreen(this.scaledX / 10, (this.scaledY / 10) - this.altitude, this.hitWidth, this.hitHeight);
	}
	
	public Animation sprite2;
	private int hitWidth, hitHeight;
	
	public int damage;
	private byte friction, bounce;
	public boolean piercing, collidesWithTiles;
	
	/**
	 * With tickInterval above 0, move reduces velocities by 1 per step rather than by a
	 * percentage, which is why they are divided by 10 here.
	 */
	public final void launch(int velX, int velY, int velZ) {
		this.velocityX  = velX;
		this.velocityY  = velY;
		
		if (velZ != 0) {
			this.hasVerticalSpeed = true;
			this.verticalVelocity = velZ;
		}
		
		if (this.tickInterval > 0) {
			this.velocityX /= 10; this.velocityY /= 10; this.verticalVelocity /= 10;
		}
		
		this.needsUpdate = true;
	}
	
	/**
	 * units are pixels; heightScaled keeps tenths.
	 */
	public final void setAltitude(int units) {
		this.hasVerticalSpeed = true;
		this.heightScaled = units * 10;
		this.needsUpdate = true;
	}
	
	public final boolean isMoving() {
		return super.isMoving() | this.hasVerticalSpeed;
	}
	
	public final void move() {
		//count down cooldown
		if (this.cooldown != -1) {
			this.cooldown--;
			if (this.cooldown < 0) {
				this.cooldown = 0;
			}
		}
		
		if (this.needsUpdate == false) {
			return;
		}
		
		if (this.hasHit == false && super.consumeMoved()) {
			this.hasHit = true;
		}
		
		if (this.collidesWithTiles) {
			this.prevTileX = this.tileX; this.prevTileY = this.tileY;
		}
		
		// Gravity removes 3 per tick. On reaching the ground the speed is reflected, reduced by
		// gravity and scaled by the bounce percent, so -30 with bounce 50 becomes (30 - 3) * 50 /
		// 100 = 13.
		if (this.hasVerticalSpeed) {
			this.verticalVelocity -= Projectile.gravity;
			this.heightScaled += this.verticalVelocity;
			if (this.heightScaled <= 0) {
				//bounce off the ground, losing speed
				this.verticalVelocity = (-this.verticalVelocity - Projectile.gravity) * this.bounce / 100;
				
				this.heightScaled = 0;
				this.landed = true;
				if (this.bounceOnLand) {
					this.piercing = true;
				}
				
				// A rebound that rounds to 0 ends vertical motion.
				if (this.verticalVelocity == 0) {
					this.hasVerticalSpeed = false;
				}
			}
			this.altitude = this.heightScaled / 10;
		}
		
		if (this.altitude >= 5) {
			this.airborne = true;
		} else {
			this.airborne = false;
		}
		
		// Stepwise mode: every tickInterval ticks each axis moves 1 toward 0, and a magnitude of 1
		// or less snaps to 0.
		if (this.tickInterval > 0) {
			if (Game.tick % this.tickInterval == 0) {
				if (this.velocityX != 0) {
					this.velocityX -= this.velocityX / Math.abs(this.velocityX);
					if (Math.abs(this.velocityX) <= 1) {
						this.velocityX = 0;
					}
				}
				if (this.velocityY != 0) {
					this.velocityY -= this.velocityY / Math.abs(this.velocityY);
					if (Math.abs(this.velocityY) <= 1) {
						this.velocityY = 0;
					}
				}
			}
		} else {
			// Percent mode: friction 20 turns 100 into 80, and magnitudes of 10 or less stop. With
			// dampedInAir set, this applies only below heightScaled 15.
			if (this.dampedInAir == false || (this.dampedInAir == true && this.heightScaled < 15)) {
				if (this.velocityX != 0) {
					this.velocityX -= this.velocityX * this.friction / 100;
					if (Math.abs(this.velocityX) <= 10) {
						this.velocityX = 0;
					}
				}
				if (this.velocityY != 0)  {
					this.velocityY -= this.velocityY * this.friction / 100;
					if (Math.abs(this.velocityY) <= 10) {
						this.velocityY = 0;
					}
				}
			}
		}
		
		if (this.sprite2 != null) {
			this.sprite2.tick();
		}

		//moves position
		super.move();
			
		// After Actor.move, a column change onto an obstacle, or onto flag 0 when breaksTiles is
		// set, gives hit 1. A row change gives hit 2, and an obstacle without a tile change gives
		// hit 3.
		if (this.collidesWithTiles) {
			//check projectile map position
			int tx = this.tileX, ty = this.tileY;
			int hit = 0;
			
			if (Projectile.isValidTile(tx, ty)) {
				//region tile or map flag collision
				if (this.prevTileX != tx && (Game.tiles[tx][ty].obstacle != null || (this.breaksTiles && Game.tileFlags != null && Game.tileFlags[tx][ty] == 0))) {
					hit = 1;
				} else if (this.prevTileY != ty && (Game.tiles[tx][ty].obstacle != null || (this.breaksTiles && Game.tileFlags != null && Game.tileFlags[tx][ty] == 0))) {
					hit = 2;
				} else if (Game.tiles[tx][ty].obstacle != null) {
					//special case
					hit = 3;
				}
			}
			
			if (hit != 0) {
				//undo move
				this.scaledX -= this.velocityX;
				this.scaledY -= this.velocityY;
				
				//reflect velocity
				if (hit == 1) {
					this.velocityX = -this.velocityX * this.bounce / 100;
				}
				if (hit == 2) {
					this.velocityY = -this.velocityY * this.bounce / 100;
				}
				
				this.lastBounceAxis = (byte)hit;
			}
		}
	}
	
	public final void paint(Graphics g) {
		// Icons are drawn first so the projectile appears on top of them.
		if (this.iconKind != 0) {
			if (this.iconKind == Projectile.kindShield) {
				if (Game.shadowSprite != null) {
					Game.shadowSprite.setDrawPosition((this.scaledX / 10) - (Game.shadowSprite.frameWidth / 2)  - Game.cameraX, ((this.scaledY / 10) - (Game.shadowSprite.frameHeight / 2)) + 5 - Game.cameraY);
					Game.shadowSprite.draw(g);
				}

			} else if (this.iconKind == Projectile.kindHeal) {
				if (Game.healIconSprite != null) {
					Game.healIconSprite.frameIndex = 2;
					Game.healIconSprite.setDrawPosition((this.scaledX / 10) - (Game.healIconSprite.frameWidth / 2)  - Game.cameraX, ((this.scaledY / 10) - (Game.healIconSprite.frameHeight / 2)) + 8 - Game.cameraY);
					Game.healIconSprite.draw(g);
				}

			} else if (this.iconKind == Projectile.kindBoost) {
				if (Game.boostIconSprite != null) {
					Game.boostIconSprite.frameIndex = 2;
					Game.boostIconSprite.setDrawPosition((this.scaledX / 10) - (Game.boostIconSprite.frameWidth / 2)  - Game.cameraX, ((this.scaledY / 10) - (Game.boostIconSprite.frameHeight / 2)) + 8 - Game.cameraY);
					Game.boostIconSprite.draw(g);
				}
			}
		}
		
		if (this.sprite2 == null) {
			super.paint(g);
		} else {
			//camera offset
			int sx = -Game.cameraX, sy = -Game.cameraY;
			
			this.sprite2.paintAt(g, (this.scaledX / 10) + sx, ((this.scaledY / 10) + sy) - this.altitude);
			// The hint icon cycles through 5 frames, one per game tick.
			if (this.showIcon && Game.hintSprite != null) {
				Game.hintSprite.frameIndex = (int)(Game.tick % 5);
				Game.hintSprite.setDrawPosition((this.scaledX / 10) + sx - 15, ((this.scaledY / 10) + sy - this.altitude) - 3 + (this.sprite2.height / 2));
				Game.hintSprite.draw(g);
			}
		}
	}
		
	/**
	 * Subtracted from verticalVelocity on each move and shared by every projectile as a static.
	 */
	public static byte gravity = 3;
	public int altitude; //pixels from ground
	public int heightScaled, verticalVelocity;
	public byte lastBounceAxis;
	public int cooldown;
	public byte tickInterval;
	public byte iconKind; public static byte kindShield = 1, kindHeal = 2, kindBoost = 3;
	public boolean needsUpdate, hasVerticalSpeed;
	private boolean hasHit;
	public boolean landed;
	public boolean bounceOnLand, breaksTiles, dampedInAir;
	private byte prevTileX, prevTileY;
	
	/**
	 * damage is at least 1, and bounce and friction are clamped to 1..100; noClip is stored as
	 * collidesWithTiles. With a pool, the Actor frame is disabled and the hit size comes from the
	 * new Animation; otherwise the hit size stays 0.
	 */
	public Projectile(Sprite pool, byte frame, byte objKind, byte objFrame, int originX, int originY, int damage, byte newBounce, byte newFriction, boolean pierces, boolean noClip) {
		super(objKind, objFrame, originX, originY);
		this.typeId = objKind;
		this.frame = objFrame;
		
		this.damage = damage;
		if (this.damage <= 0) {
			this.damage = 1;
		}
		
		this.bounce = newBounce;
		if (this.bounce <= 0) {
			this.bounce = 1;
		}
		if (this.bounce > 100) {
			this.bounce = 100;
		}
		
		this.friction = newFriction;
		if (this.friction <= 0) {
			this.friction = 1;
		}
		if (this.friction > 100) {
			this.friction = 100;
		}
		
		this.piercing = pierces;
		this.collidesWithTiles = noClip;
		
		if (pool != null) {
			//own animation replaces the actor frame
			this.typeId = -1; this.frame = -1;
			this.sprite2 = new Animation(pool);
			this.sprite2.frame = frame;
			
			this.hitWidth = this.sprite2.width;
			this.hitHeight = this.sprite2.height;
		}

		this.cooldown = -1;
	}
}
