import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MapObject2 {
    public byte frame;
    public Sprite sprite;
    public int posX;
    public int posY;
    private int spriteOffsetX;
    private int spriteOffsetY;
    private byte jitterX;
    private byte jitterY;
    private int moveAccX;
    private int moveAccY;
    private int velX;
    private int velY;
    private int dirX;
    private int dirY;
    private boolean movingX;
    private boolean movingY;
    private int shiftX;
    private int shiftY;
    private boolean moving;
    public byte progress;
    private byte cooldownUnits;
    private boolean isGeneric;
    public boolean isGates;
    public boolean isHouse;
    public boolean isWell;
    public boolean isTree;
    public boolean isTent;
    public boolean isRidge;
    private byte frameBase;
    private byte dropAmount;
    private int maxHealth;
    public int health;
    public byte deathType;

    private static byte DEATH_SMOKE = 1;
    public static byte DEATH_BURST = 2;

    public long nextEventTime;
    public boolean hasPendingWork;
    private Animation animation;

	// constructor
	public MapObject2(byte spriteType, byte frameIndex, byte gridX, byte gridY, byte progressVal, byte cooldownVal)
	{
		// DEATH_NONE; only types 0 and 1 with matching tags set a death type, and applyDamage
		// ignores objects left at 0.
		this.deathType = 0;
		// store sprite type and frame index
		this.type = spriteType;
		this.frame = frameIndex;
		// A type of -1 marks an empty slot: no sprite, flags or position are set, and update,
		// render and isTouchable skip it.
		if(spriteType == -1)
		{
			this.type = -1;
			this.frame = -1;
		}
		else
		{
			if(this.type == 0)
			{
				this.sprite = Device.firstObjectSprite;
			}
			if(this.type == 1)
			{
				this.sprite = Device.secondObjectSprite;
			}
			if(this.type == 2)
			{
				this.sprite = Device.thirdObjectSprite;
			}
			if(this.type == 3)
			{
				this.sprite = Device.fourthObjectSprite;
			}
			if(this.type == 4)
			{
				this.sprite = Device.fifthObjectSprite;
			}
			if(this.type == 5)
			{
				this.sprite = Device.sixthObjectSprite;
			}
			// Grid cells are 30 pixels square, so grid (2, 3) is placed at pixel (60, 90).
			this.posX = gridX * 30;
			this.posY = gridY * 30;
			this.spriteOffsetX = ((int[])((Vector)GameConfig.objectDefs.elementAt(0)).elementAt(this.type))[0];
			this.spriteOffsetY = ((int[])((Vector)GameConfig.objectDefs.elementAt(0)).elementAt(this.type))[1];
			this.progress = progressVal;
			this.cooldownUnits = cooldownVal;
			// set type flags based on tag
			String tag = (String)((Vector)GameConfig.objectDefs.elementAt(1)).elementAt(this.type);
			if(tag.equals("gates"))
			{
				this.isGates = true;
			}
			else if(tag.equals("house"))
			{
				this.isHouse = true;
			}
			else if(tag.equals("well"))
			{
				this.isWell = true;
			}
			else if(tag.equals("tree"))
			{
				this.isTree = true;
			}
			else if(tag.equals("tent"))
			{
				this.isTent = true;
			}
			else if(tag.equals("ridge"))
			{
				this.isRidge = true;
			}
			else
			{
				this.isGeneric = true;
				// regular objects need damage model; small random position jitter
                this.jitterX += (byte)(GameConfig.random.nextInt(2) - 1);
                this.jitterY += (byte)(GameConfig.random.nextInt(2) - 1);
                // type 0: health scales with the damage frame
                if(this.type == 0)
                {
                    this.maxHealth = 240;
                    // first set of damage frames
                    if(this.frame >= 5 && this.frame <= 8)
                    {
                        this.frameBase = 5;
                        this.dropAmount = (byte)GameConfig.random.nextInt(3);
                        // overwrite the default death type
                        this.deathType = MapObject2.DEATH_SMOKE;
                        // Health follows the damage frame: frame 5 gives 60 * 4 = 240 (full),
                        // frame 8 gives 60 * 1 = 60. setHealth maps these values back to the same
                        // frames.
                        this.health = this.maxHealth / 4 * (9 - this.frame);
                    }
                    // second set of damage frames
                    else if(this.frame >= 9 && this.frame <= 12)
                    {
                        this.frameBase = 9;
                        this.dropAmount = (byte)GameConfig.random.nextInt(3);
                        this.deathType = MapObject2.DEATH_SMOKE;
                        this.health = this.maxHealth / 4 * (13 - this.frame);
                    }
                }
                // type 1: bursts on death
                else if(this.type == 1)
                {
                    // no damage frames
                    this.frameBase = -1;
                    this.maxHealth = 30;
                    this.health = 30;
                    this.dropAmount = (byte)GameConfig.random.nextInt(3);
                    this.deathType = MapObject2.DEATH_BURST;
                }
			}
			// trees add extra jitter
			if(this.isTree)
			{
                // The cast binds before the subtraction, so this adds -5..4 on top of any earlier
                // jitter.
                this.jitterX += (byte) GameConfig.random.nextInt(10) - 5;
                this.jitterY += (byte) GameConfig.random.nextInt(10) - 5;
			}
            // well setup
            if (this.isWell) {
                // For wells hasPendingWork means ready to use; a well with progress 0 is never
                // ready.
                this.hasPendingWork = this.progress > 0;
                this.animation = new Animation(Device.wellSprite);
                if (this.hasPendingWork) {
					// start on the last frame when progress is set
					this.animation.frame = (byte)(Device.wellSprite.frameCount - 1);
				}
                else {
					this.animation.frame = 0;
				}
			}
            if (this.isTent) {
				// Tents always stay ready so interact reaches the tip code instead of returning
				// early.
				this.hasPendingWork = true;
				// the figure at the door that update turns toward a unit passing below (sprite loaded with the tent)
				this.animation = new Animation(Device.tentSprite);
			}
		}
	}
	
	// update
	public final void update()
	{
		// if type != null
		if(this.frame != -1)
		{
			// if well
			if(this.isWell)
			{
				// update animation frame
				this.animation.tick();
				// if the cooldown has elapsed
				if(!this.hasPendingWork && Device.tick - this.nextEventTime >= 0L)
				{
					// if progress > 0
					if(this.progress > 0)
					{
						// if animation not playing
						if(!this.animation.running)
						{
							// at first frame: play the animation
							if(this.animation.frame == 0)
							{
								// Plays forward from frame 0; when it stops on a later frame the
								// next pass marks the well ready.
								this.animation.playRange(false, false, (byte)2);
							}
							// animation finished: ready again
							else
							{
								this.hasPendingWork = true;
							}
						}
					}
					// if progress = 0
					else
					{
						// set to first frame
						this.animation.frame = 0;
					}
				}
			}
			// if tent
			else if(this.isTent)
			{
				// every 17 ticks look for a unit near the tent
				if(Device.tick % 17L == 0L)
				{
					int ammoCheckX = this.posX + 58;
					int ammoCheckY = this.posY + 48;
					GameObject ammoBox;
					// The point checked is the tent's animation anchor, the same offset used in
					// render.
					if(GameObject.collidesWithBounds(ammoCheckX, ammoCheckY, 30, 20) && (ammoBox = PlayerStats.findNearest(ammoCheckX, ammoCheckY, null, -1, 90)) != null)
					{
						// if the unit is below the check point
						if(((PlayerStats)ammoBox).posY / 10 > ammoCheckY)
						{
							// pick the frame from the unit's horizontal offset
							int ammoIndex;
							// Unit coordinates are fixed point times 10. Each 30 pixels left of
							// the anchor moves one frame up from the middle frame 2; a unit 60
							// pixels to the right gives 2 - 2 = 0. The result is clamped to frames
							// 0..4.
							if((ammoIndex = 2 - (((PlayerStats)ammoBox).posX / 10 - ammoCheckX) / 30) < 0)
							{
								ammoIndex = 0;
							}
							if(ammoIndex > 4)
							{
								ammoIndex = 4;
							}
							// set animation frame
							this.animation.stop();
							this.animation.frame = (byte)ammoIndex;
						}
					}
				}
				// update animation frame
				this.animation.tick();
			}
			// if object can be moved physically
			// if object is being pushed
			if(this.isGeneric && this.moving)
			{
				// move object
				if(this.movingX)
				{
					// Velocity builds up opposite to the push (dirX is -force/magnitude), pulling
					// the offset back toward zero.
					this.velX += this.dirX / 15 != 0 ? this.dirX / 15 : (this.dirX > 0 ? 1 : -1);
				}
				if(this.movingY)
				{
					this.velY += this.dirY / 15 != 0 ? this.dirY / 15 : (this.dirY > 0 ? 1 : -1);
				}
				// if object is moving on x plane
				if(this.movingX)
				{
					// deplete force by speed
					this.moveAccX += this.velX;
					// once the offset crosses zero
					if(this.velX > 0 && this.moveAccX > 0 || this.velX < 0 && this.moveAccX < 0)
					{
						// kill force and direction
						this.moveAccX = (this.velX = 0);
						this.movingX = false;
					}
				}
				// if object is moving on y plane
				if(this.movingY)
				{
					// deplete force by speed
					this.moveAccY += this.velY;
					// once the offset crosses zero
					if(this.velY > 0 && this.moveAccY > 0 || this.velY < 0 && this.moveAccY < 0)
					{
						// kill force and direction
						this.moveAccY = (this.velY = 0);
						this.movingY = false;
					}
				}
				// if moving has stopped
				if(!this.movingX && !this.movingY)
				{
					// kill moving flag
					this.moving = false;
				}
				// update movement delta
				this.shiftX = this.moveAccX / 10;
				this.shiftY = this.moveAccY / 10;
			}
		}
	}
	
	// render
	public final void render(Graphics g)
	{
		// if type != null
		if(this.type != -1)
		{
			// get screen offset
			int scrollX = -Device.cameraX;
			int scrollY = -Device.cameraY;
			// draw tent
			if(this.isTent)
			{
				this.animation.paintAt(g, this.posX + scrollX + 58, this.posY + scrollY + 48);
           	}
			// set frame
			this.sprite.frameIndex = this.frame;
			// move sprite to compensate for map position
			this.sprite.setDrawPosition(this.posX + this.jitterX + scrollX + this.spriteOffsetX + this.shiftX, this.posY + this.jitterY + scrollY + this.spriteOffsetY + this.shiftY);
			// draw sprite
			this.sprite.draw(g);
			// draw well
			if(this.isWell)
			{
				this.animation.paintAt(g, this.posX + scrollX + 5, this.posY + scrollY + 15);
			}
		}
	}
	
	// push method
	public final void pushAway(int forceX, int forceY)
	{
		// Y-axis chains are walked in this loop and X-axis chains by recursion. Objects that are
		// already moving end the walk, so a chain cannot loop.
		MapObject2 obj = this;
		// while pushable object exists to be pushed
		while(obj.isGeneric && !obj.moving)
		{
			obj.moving = true;
			int magnitude = 1;
			// A diagonal push over 10 on both axes is cut to a third per axis; smaller components
			// leave that axis still.
			if(Math.abs(forceX) > 10 && Math.abs(forceY) > 10)
			{
				magnitude = 3;
			}
			obj.velX = (obj.velY = 0);
			obj.dirX = -forceX / magnitude;
			obj.dirY = -forceY / magnitude;
			obj.moveAccX = forceX / magnitude;
			obj.moveAccY = forceY / magnitude;
			if(Math.abs(forceX) > 10)
			{
				obj.movingX = true;
			}
			if(Math.abs(forceY) > 10)
			{
				obj.movingY = true;
			}
			int offsetX;
			// check to propagate force shock x plane
			if(forceX != 0 && ((offsetX = obj.posX / 30 + Math.abs(forceX) / forceX)) >= 0 && offsetX < Device.mapWidth)
			{
				// if there is an object behind obj
                if (Device.cells != null && Device.cells[offsetX][obj.posY / 30].content != null) {
                    Device.cells[offsetX][obj.posY / 30].content.pushAway(forceX / 2, 0);
				}
			}
			// if there is an object behind obj
            {
				// tile in the push direction on the y plane
                int offsetY;
                // Continues with the cell behind on the Y axis at half force and no X force; it
                // stops at the map edge or at an empty cell.
                if(forceY == 0 || (offsetY = obj.posY / 30 + Math.abs(forceY) / forceY) < 0 || offsetY >= Device.mapHeight || Device.cells == null || Device.cells[obj.posX / 30][offsetY].content == null) {
					break;
				}
                obj = Device.cells[obj.posX / 30][offsetY].content;
				forceY /= 2;
				forceX = 0;
			}
		}
	}
	
	// accessors
	public final int getCenterX()
	{
		// Center of the 30-pixel cell, plus the same jitter used for drawing.
		return this.posX + 15 + this.jitterX;
	}
	public final int getCenterY()
	{
		return this.posY + 15 + this.jitterY;
	}
	public final boolean isTouchable()
	{
		if(this.type == -1)
		{
			return false;
		}
		// The test uses the sprite's center and full size, including the offset from a push in
		// progress.
		return GameObject.collidesWithBounds(this.posX + this.spriteOffsetX + this.shiftX + this.sprite.frameWidth / 2, this.posY + this.spriteOffsetY + this.shiftY + this.sprite.frameHeight / 2, this.sprite.frameWidth, this.sprite.frameHeight);
	}

	// render shadow
	public static void renderShadow(Graphics g, MapObject2 obj)
	{
		int scrollX = -Device.cameraX;
		int scrollY = -Device.cameraY;
		// The shadow frame is chosen by progress, not by the object's frame.
		Device.baseSprite.frameIndex = obj.progress;
		Device.baseSprite.setDrawPosition(obj.posX + obj.spriteOffsetX + scrollX, obj.posY + obj.spriteOffsetY + scrollY);
		Device.baseSprite.draw(g);
	}

	// damage
	public final void applyDamage(int damage) {
        if (this.deathType != 0) {
			this.setHealth(this.health - damage);
		}
	}
	
	// set health
	public final void setHealth(int health)
	{
		this.health = health;
		// if alive
		if(this.health > 0)
		{
			// health as percent
			int healthPercent;
			// Avoids dividing by zero for objects with no health model; 99 maps to the undamaged
			// frame.
			if(this.maxHealth == 0)
			{
				healthPercent = 99;
			}
			else
			{
				healthPercent = 100 * this.health / this.maxHealth - 1;
			}
			// calculate damage frame
			if(this.frameBase != -1)
			{
				// Quarter bands of health pick frames: 240 of 240 gives 99, so frameBase + 0; 60
				// gives 24, so frameBase + 3.
				this.frame = (byte)(this.frameBase + (3 - healthPercent / 25));
				// if particle can be created
				if(Device.particleSprite != null)
				{
					// create particles
					for(int pi = 0; pi <= 2; ++pi)
					{
						new Projectile((byte)1, Device.particleSprite, 5, this.getCenterX() + (GameConfig.random.nextInt(10) << 1) - (GameConfig.random.nextInt(10) << 1), this.getCenterY() + (GameConfig.random.nextInt(10) << 1) - (GameConfig.random.nextInt(10) << 1), 0, 1);
					}
				}
			}
		}
		else
		{
			// smoke death: drop an item
			if(this.deathType == DEATH_SMOKE)
			{
				// if the drop sprite is loaded
				if(Device.smokeDropSprite != null)
				{
					new MapObject(Device.smokeDropSprite, this.dropAmount, this.getCenterX(), this.getCenterY(), GameConfig.pickups);
				}
			}
			// burst death
			else if(this.deathType == DEATH_BURST)
			{
				// drop an item
				if(Device.burstDropSprite != null)
				{
					new MapObject(Device.burstDropSprite, this.dropAmount, this.getCenterX(), this.getCenterY(), GameConfig.pickups);
				}
				// if particle can be created
				if(Device.particleSprite != null)
				{
					// create particles
					for(int pi = 0; pi <= 3; ++pi)
					{
						new Projectile((byte)1, Device.particleSprite, 5, this.getCenterX() + (GameConfig.random.nextInt(10) << 1) - (GameConfig.random.nextInt(10) << 1), this.getCenterY() + (GameConfig.random.nextInt(10) << 1) - (GameConfig.random.nextInt(10) << 1), 0, 1);
					}
				}
			}
			// delete object
			this.clearTile();
			// kill health
			this.health = 0;
		}
		// if host, sync the health
		if(Device.isServer)
		{
			// Cell coordinates are sent cast to byte, so the peer locates the object by grid cell.
			Device.instance.sendObjectHealth((byte)(this.posX / 30), (byte)(this.posY / 30), this.health);
		}
	}

	public boolean selected;
    private byte type;
	// clear tile
	public final void clearTile()
	{
		// clear tile
		if(Device.cells != null)
		{
            // The tiles are refreshed only when a cell actually changes.
            if (Device.cells[this.posX / 30][this.posY / 30].content != null) {
                Device.cells[this.posX / 30][this.posY / 30].content = null;
                Device.refreshTiles();
            }
		}
	}
	
	// interact
	public final boolean interact(PlayerStats playerStats, boolean check, boolean force)
	{
        if (Platform.isInputLocked()) return false;
        
		Actor tip = null;
        // force skips the ready check; check asks whether an action is possible without performing
        // it.
        if (!hasPendingWork && !force) {
            return false;
        }
		// if well
		if(this.isWell)
		{
            if (force) {
                this.startCooldown();
                return true;
            }
            // if hero
            if (playerStats.kind == 0) {
                // if player is already at full health
                if (playerStats.health >= playerStats.maxHealth) {
                    return false;
                }
                if (check) {
					return true;
				}
				// heal player
				int healAmount;
                // Heals progress percent of max health, capped: max 100, health 50, progress 30
                // gives 80.
                if ((healAmount = playerStats.health + playerStats.maxHealth * this.progress / 100) > playerStats.maxHealth) {
                    healAmount = playerStats.maxHealth;
                }
                // if host/single player
                if (Device.isServer || Device.isLocalGame()) {
                    playerStats.setHealth(healAmount, -1, -1, true, false);
                }
				// start cooldown
                this.startCooldown();
                return true;
            }
		}
		// if tent
		if(this.isTent)
		{
			// show tip
			(tip = new Actor(null, this.posX + 45, this.posY + 30, (byte) 8, true, 0)).label = "Use the Force, Pipyaka! :)";
		}
		// object has no interaction for player
		return false;
	}

	// start cooldown
	private void startCooldown()
	{
		if(this.isWell)
		{
			// reset time
			this.nextEventTime = Device.tick + this.cooldownUnits * 25;
			// restart the animation
            this.animation.playRange(false, true, (byte) 1);
            this.hasPendingWork = false;
		}
	}
	
	// tiles outside the map count as blocked
	public static boolean isTileBlocked(int gridX, int gridY) {
		// if tile is inside map
		if(gridX >= 0 && gridX < Device.mapWidth && gridY >= 0 && gridY < Device.mapHeight)
		{
			// occupied if the tile holds an object
            return Device.cells[gridX][gridY].content != null;
		}
		return true;
	}
	public static byte DEATH_NONE = 0;
	
}
