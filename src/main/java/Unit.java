/*
 * Moves and draws a game object with fixed-point physics: positions and velocities are in tenths
 * of a pixel, and a separate lift value simulates bouncing off the ground. update runs the respawn
 * countdown, bounce and velocity decay, calls the parent move, and then, for colliding units,
 * tests the cell just entered and steps back with a reflected velocity on a hit. draw places an
 * optional kind marker and then either the parent's drawing or the unit's own animation, shifted
 * by the camera and raised by liftPx. applyKick and addHeat set dirty, and until then update only
 * runs the respawn countdown.
 */
import javax.microedition.lcdui.Graphics;

public final class Unit extends GameObject {

	public boolean showLabel = false;

	public static byte dampingRate = 3;

	public static byte KIND_LIGHT = 1;
	public static byte KIND_MEDIUM = 2;
	public static byte KIND_HEAVY = 3;

	public boolean overheated;

	public Animation sprite;

	//  Physical behavior
	private int bodyWidth;
	private int bodyHeight;

	public int maxEnergy;
	private byte friction;
	private byte restitution;

	public boolean exploded;
	public boolean collides;
	public byte lastHitSide;
	private boolean flying;
	public boolean landed;

	//  Return into last cell
	private byte prevCellX;
	private byte prevCellY;

	public int respawnTimer;
	public byte wobbleInterval;
	public boolean explodeOnStop;
	public boolean breakable;
	public boolean dampenWhenCool;

	public boolean recoiling;
	public int liftPx;		//  px
	public int liftAccum;	//  0.1 multiplied
	public int liftVelocity;

	public byte kind;

	public boolean dirty;
	private boolean arrived;


	/**
	 * maxEnergy is clamped to at least 1, and restitution and friction to 1..100 because both are
	 * used as percentages. A given sprite replaces the shape: the parent's kind and variant become
	 * -1 and the body size comes from the sprite; without one the body size stays 0. respawnTimer
	 * -1 means no countdown.
	 */
	public Unit( Sprite baseSprite, byte animMode, byte shape, byte shapeVariant, int x, int y, int maxEnergy,
				byte restitution, byte friction, boolean exploded, boolean collides, boolean flying ) {
		super(shape, shapeVariant, x, y);
		super.kind = shape;
		super.variant = shapeVariant;

		this.maxEnergy = maxEnergy;

		if (this.maxEnergy <= 0) {
			this.maxEnergy = 1;
		}

		this.restitution = restitution;

		if (this.restitution <= 0) {
			this.restitution = 1;
		}
		if (this.restitution > 100) {
			this.restitution = 100;
		}

		this.friction = friction;

		if (this.friction <= 0) {
			this.friction = 1;
		}
		if (this.friction > 100) {
			this.friction = 100;
		}
		//
		this.exploded = exploded;
		//
		this.collides = collides;
		//
		this.flying = flying;

		//  Was sprite specified?
		if ( baseSprite != null ) {
			super.kind = -1;
			super.variant = -1;

			//  Set default parameters from sprite
			sprite = new Animation(baseSprite);
			sprite.frame = animMode;

			bodyWidth = sprite.width;
			bodyHeight = sprite.height;
		}

		respawnTimer = (-1);
	}


	/**
	 * Sets the velocity directly, and a nonzero lift starts a bounce. With wobbleInterval set, all
	 * three values are cut to a tenth, so a velocity of 45 becomes 4.
	 */
	public final void applyKick(final int velocityX, final int velocityY, final int lift) {
		this.velX = velocityX;
		this.velY = velocityY;

		if (lift != 0) {
			recoiling = true;
			liftVelocity = lift;
		}

		//  Slow down
		if (wobbleInterval > 0) {
			this.velX /= 10;
			this.velY /= 10;
			liftVelocity /= 10;
		}
		dirty = true;
	}


	public final void addHeat(final int hPower) {
		recoiling = true;
		// Sets the lift height directly in tenths, so power 3 puts liftAccum at 30, which is 3 px;
		// liftVelocity is left as it was.
		liftAccum = hPower * 10;

		dirty = true;
	}

	public final boolean isMoving() {
		return (super.isMoving() | recoiling);
	}


	public final boolean fitsInside() {
		//  World coordinates
		return GameObject.collidesWithBounds(posX / 10, posY / 10 - liftPx, bodyWidth, bodyHeight);
	}


	public final void update() {

		// Counts down to 0 and stays there; -1 switches the countdown off.
		if (respawnTimer != -1) {
			respawnTimer--;
			if (respawnTimer < 0) {
				respawnTimer = 0;
			}
		}

		//  Nothing to do until set in motion
		if (!dirty) {
			return;
		}

		//  Reached?
		if (!arrived && consumeChanged()) {
			arrived = true;
		}

		if (collides) {
			prevCellX = cellX;
			prevCellY = cellY;
		}

		//  Lift with gravity and bounce on the ground
		if (recoiling) {
			// Gravity removes dampingRate from the lift velocity each update. Landing at -19 with
			// restitution 50 rebounds at (19-3)*50/100 = 8, and the bounce ends once that result
			// is 0 or less.
			liftVelocity -= dampingRate;
			liftAccum += liftVelocity;
			if (liftAccum <= 0) {
				liftVelocity = (-liftVelocity - dampingRate) * restitution / 100;
				liftAccum = 0;
				landed = true;
				if (explodeOnStop) {
					exploded = true;
				}
				// Recoil ends when a bounce yields no upward velocity.
				if (liftVelocity <= 0) {
					liftVelocity = 0;
					recoiling = false;
				}
			}
			liftPx = liftAccum / 10;
		}

		// True while the unit is at least 5 px up.
		if (liftPx >= 5) {
			overheated = true;
		} else {
			overheated = false;
		}

		//  Slow down velocities
		if (wobbleInterval > 0) {
			if (Device.tick % wobbleInterval == 0L) {
				if (velX != 0) {
					velX -= velX / Math.abs(velX);
					if (Math.abs(velX) <= 1) {
						velX = 0;
					}
				}
				if (velY != 0) {
					velY -= velY / Math.abs(velY);
					if (Math.abs(velY) <= 1) {
						velY = 0;
					}
				}
			}
		} else if (!dampenWhenCool || dampenWhenCool && liftAccum < 15) {
			if (velX != 0) {
				velX -= velX * friction / 100;
				if (Math.abs(velX) <= 10) {
					velX = 0;
				}
			}
			if (velY != 0) {
				velY -= velY * friction / 100;
				if (Math.abs(velY) <= 10) {
					velY = 0;
				}
			}
		}

		if (sprite != null) {
			sprite.tick();
		}

		///  Call parent routine
		super.move();
		if (collides) {
			//  Next cell
			byte nx = cellX;
			byte ny = cellY;

			//  Colliding side
			int collSide = 0;

			if (isCellInMap(nx, ny)) {
				if (nx != prevCellX) {
					if ( Device.cells[nx][ny].content != null )
						collSide = 1;
					else
						if (breakable && Device.floorGrid != null && Device.floorGrid[nx][ny] == 0)
							collSide = 1;
				}

				//  Top && Bottom side
				if (collSide == 0) {
					if (ny != prevCellY) {
						if ( Device.cells[nx][ny].content != null )
							collSide = 2;
						else
							if (breakable && Device.floorGrid != null && Device.floorGrid[nx][ny] == 0)
								collSide = 2;
					}
				}

				//  Both side
				if (collSide == 0) {
					if ( Device.cells[nx][ny].content != null )
						collSide = 3;
				}
			}
			//  Rewind back!
			if (collSide != 0) {
				//  -Back 1 frame back
				posX -= velX;
				posY -= velY;
				//  -Mirroring bounce law
				if (collSide == 1) {
					velX = -velX * restitution / 100;
				}
				if (collSide == 2) {
					velY = -velY * restitution / 100;
				}
				//  - recorded hit side -
				lastHitSide = (byte)collSide;
			}
		}
	}


	public final void draw(Graphics graphics) {

		//  Draw kind marker:
		if ( kind != 0 ) {
			if (kind == KIND_LIGHT) {
				if (Device.icons != null) {
					Device.icons.setDrawPosition(posX / 10
						- Device.icons.frameWidth / 2
						- Device.cameraX,
						posY / 10
						- Device.icons.frameHeight / 2
						+ 5
						- Device.cameraY);	//  label offset
					Device.icons.draw(graphics);
				}
			} else
			if (kind == KIND_MEDIUM) {
				if (Device.icons_med != null) {
					Device.icons_med.frameIndex = 2;
					Device.icons_med.setDrawPosition(posX / 10
						- Device.icons_med.frameWidth / 2
						- Device.cameraX,
						posY / 10
						- Device.icons_med.frameHeight / 2
						+ 8
						- Device.cameraY);	//  label offset
					Device.icons_med.draw(graphics);
				}
			} else
			if (kind == KIND_HEAVY && Device.icons_heavy != null) {
				Device.icons_heavy.frameIndex = 2;

				Device.icons_heavy.setDrawPosition(posX / 10
					- Device.icons_heavy.frameWidth / 2
					- Device.cameraX,
					posY / 10
					- Device.icons_heavy.frameHeight / 2
					+ 8
					- Device.cameraY);	//  label offset
				Device.icons_heavy.draw(graphics);
			}
		}


		// Without its own animation, the parent draws the unit.
		if (this.sprite == null)
		{
			super.draw(graphics);
			return;
		}

		final int SCREEN_SHIFT_Y = - Device.cameraY;
		final int SCREEN_SHIFT_X = - Device.cameraX;

		this.sprite.paintAt(
			graphics,
			posX / 10 + SCREEN_SHIFT_X,
			posY / 10 + SCREEN_SHIFT_Y - liftPx
		);

		//  Debug label
		if (showLabel && Device.hintSprite != null) {
			Device.hintSprite.frameIndex = (int)(Device.tick % 5L);

			Device.hintSprite.setDrawPosition(posX / 10
				+ SCREEN_SHIFT_X
				- 15,
				posY / 10
				+ SCREEN_SHIFT_Y
				- liftPx
				- 3
				+ sprite.height / 2);
			Device.hintSprite.draw(graphics);
		}
	}
}
