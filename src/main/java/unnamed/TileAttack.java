/*
 * An area attack on the tile grid. create rejects positions off the map; the constructor then sets
 * up animations for the kind and registers the attack in Game.attacks. Each move either runs a
 * timed effect or fires a one-time burst. The timed effect re-applies a status on the host to
 * units in a diamond around a tile that can follow a target. The burst shakes the screen by
 * distance from the view, throws debris projectiles, and spreads damage along open tiles, pushing
 * map objects and piercing projectiles. Damage and status change only when hostAuthority or
 * isNetworkHost holds; other peers only show the visuals.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TileAttack extends Actor
{
   /**
    * Frame sequence played once by the shadow animation of kinds 1, 4, 5, 6, 7 and 8.
    */
   public static byte[] shakeOffsets = new byte[]{3,2,1,0,0,0,0,1,2,3,3};
   public static byte[] spreadTable = new byte[]{3,2,1,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,1,1,1,2,2,3,3};

   private Unit3 owner,target;
   /**
    * phase 0 makes the next move fire the burst, after which it is set to -1.
    */
   private byte kind,phase;

   public boolean  done;
   private Animation sprite4;
   private Animation shadowSprite;
   private int       offsetY,shadowOffsetY;
   /**
    * The damage argument of the constructor is stored in power, and the pushPower argument in
    * damage.
    */
   private int       damage;
   private byte      radius;
   private int       power;
   /**
    * Strongest screen shake of the burst, reached only at the center of the view.
    */
   private int       delay;
   /**
    * When nonzero, explode gives non-removable units a third of the damage and puts removable ones
    * into defending with this value.
    */
   public  byte      knockback;
   /**
    * timed and timer drive the lingering status mode set by kind 3 or by start; timer drops by one
    * per host move.
    */
   private boolean   timed;
   private long      timer;
   /**
    * Set from outside to stop further debris from being spawned in the burst.
    */
   public  boolean   cancelled;

   public static TileAttack create(byte kind, byte radius, int tileX, int tileY, int spriteLift, int damage, Unit3 owner, Unit3 target, int pushPower)
   {
      // Returns null and creates nothing when the pixel position divided by 30 pixels per tile is
      // not a valid tile; for example, X 95 falls in tile 3.
      if(isValidTile((byte)(tileX/30),(byte)(tileY/30)))
      {
         return new TileAttack(kind,radius,tileX,tileY,spriteLift,damage,owner,target,pushPower);
      }
      return null;
   }

   private TileAttack(byte kind, byte radius, int tileX, int tileY, int spriteLift, int damage, Unit3 owner, Unit3 target, int pushPower)
   {
      super((byte)-1,(byte)-1,tileX,tileY);

      this.kind    = kind;
      this.offsetY = spriteLift;

      switch(this.kind)
      {
         case 1:
            this.sprite4 = new Animation(Game.boltSprite);
            this.sprite4.playRange(false,false,(byte)0);
            if(Game.shadowImage != null)
            {
               this.shadowSprite = new Animation(Game.shadowImage);
               this.shadowSprite.playFrames(shakeOffsets,false,false,(byte)0);
            }

            this.phase = 0;

            // Attacks of 30 damage or more shake up to 20 instead of 10.
            if(damage<30)
            {
               delay = 10;
            }
            else
            {
               delay = 20;
            }

            break;
         case 2:
            if(Game.impactSprite != null)
            {
               this.sprite4 = new Animation(Game.impactSprite);
               this.sprite4.playRange(false,false,(byte)1);
            }
            if(Game.impactShadowImage != null)
            {
               this.shadowSprite = new Animation(Game.impactShadowImage);
               // The impact shadow plays only frame 2 and is painted 8 pixels lower than the
               // attack.
               this.shadowSprite.playFrames(new byte[]{2},false,false,(byte)3);
               this.shadowOffsetY = 8;
            }

            this.phase = 0;
            this.delay = 10;
            break;
         case 3:
            this.timed = true;
            break;
         case 4:
         case 6:
            this.sprite4 = new Animation(Game.blastSprite);
            this.sprite4.playRange(false,false,(byte)1);
            if(Game.blastShadowImage != null)
            {
               this.shadowSprite = new Animation(Game.blastShadowImage);
               this.shadowSprite.playFrames(shakeOffsets,false,false,(byte)0);
            }

            if(Game.spawnSprite != null)
            {
               // Kinds 4 and 6 also create an Enemy from spawnSprite 10 pixels above the center,
               // with height ten times the sprite lift.
               Enemy en = new Enemy(Game.spawnSprite,this.scaledX/10,this.scaledY/10 - 10,(byte)2,false,2);
               en.height = this.offsetY * 10;
            }

            this.phase = 0;

            if(damage<30)
            {
               delay = 10;
            }
            else
            {
               delay = 20;
            }
            break;
         case 5:
            this.sprite4 = new Animation(Game.iceSprite);
            this.sprite4.playRange(false,false,(byte)0);
            if(Game.shadowImage != null)
            {
               this.shadowSprite = new Animation(Game.shadowImage);
               this.shadowSprite.playFrames(shakeOffsets,false,false,(byte)0);
            }

            this.phase = 0;
            this.delay = 14;
            break;
         case 7:
            this.sprite4 = new Animation(Game.poisonSprite);
            this.sprite4.playRange(false,false,(byte)0);
            if(Game.shadowImage != null)
            {
               this.shadowSprite = new Animation(Game.shadowImage);
               this.shadowSprite.playFrames(shakeOffsets,false,false,(byte)0);
            }

            this.phase = 0;
            this.delay = 14;
            break;
         case 8:
            this.sprite4 = new Animation(Game.stunSprite);
            this.sprite4.playRange(false,false,(byte)0);
            if(Game.shadowImage != null)
            {
               this.shadowSprite = new Animation(Game.shadowImage);
               this.shadowSprite.playFrames(shakeOffsets,false,false,(byte)0);
            }

            this.phase = 0;
            if(damage<30)
            {
               delay = 10;
            }
            else
            {
               delay = 20;
            }
            break;
      }

      this.radius     = radius;
      // A zero or negative radius becomes 1, so the burst takes the single-tile path.
      if(this.radius <= 0)
      {
         this.radius = 1;
      }
      this.power  = damage;
      this.owner   = owner;
      this.target  = target;
      this.damage  = pushPower;

      if(Game.attacks != null)
      {
         Game.attacks.addElement(this);
      }
   }

   public final void move()
   {
      if(this.done)
      {
         return;
      }
      // Timed mode lasts one host move per timer unit: start(3) gives timer 2, 1 and 0 on three
      // moves and -1 on the fourth, which ends it. Non-host peers end at once.
      if(this.timed)
      {
         if(Game.hostAuthority || Game.isNetworkHost())
         {
            this.timer--;

            // The area follows the target's tile. An inactive target ends the effect, and a
            // knocked-out target pauses it while the timer still counts down.
            if(this.target != null)
            {
               if(this.target.isActive() == false)
               {
                  this.done = true;
                  return;
               }
               else
               {
                  this.setTile((byte)this.target.tileX,(byte)this.target.tileY);
                  if(this.target.isKnockedOut())
                  {
                     return;
                  }
               }
            }

            if(this.timer < 0)
            {
               this.done = true;
               return;
            }

            if(Unit3.occupancy != null)
            {
               // Offsets run from -(radius-1) to radius-1, skipping cells whose row plus column
               // distance exceeds radius. Radius 2 covers the full 3x3 square, and radius 3 the
               // 5x5 square without its four corners.
               for(byte i = (byte)-(this.radius-1); i<this.radius; ++i)
               {
                  for(byte j = (byte)-(this.radius-1); j<this.radius; ++j)
                  {
                     Unit3[] unitList;

                     if(((Math.abs(i) + Math.abs(j)) <= this.radius) && isValidTile((byte)(this.tileX + i),(byte)(this.tileY + j)))
                     {
                        if(Unit3.occupancy[this.tileX + i][this.tileY + j] != 0)
                        {
                           if((unitList = Unit3.findUnitsAt((byte)(this.tileX + i),(byte)(this.tileY + j),2,null)) != null)
                           {
                              for(byte u = 0; u < unitList.length; ++u)
                              {
                                 // Credit for the status: with isMusicAllowed, every unit is
                                 // credited to the owner; otherwise the target is credited to the
                                 // owner and every other unit to the target, or to the owner when
                                 // there is no target. The id stays 0 when the chosen unit is
                                 // absent.
                                 byte owner = 0;
                                 if(GameState.isMusicAllowed())
                                 {
                                    if(this.owner != null)
                                    {
                                       owner = this.owner.unitId;
                                    }
                                 }
                                 else
                                 {
                                    if(this.target == unitList[u])
                                    {
                                       if(this.owner != null)
                                       {
                                          owner = this.owner.unitId;
                                       }
                                    }
                                    else
                                    {
                                       if(this.target != null)
                                       {
                                          owner = this.target.unitId;
                                       }
                                       else if(this.owner != null)
                                       {
                                          owner = this.owner.unitId;
                                       }
                                    }
                                 }

                                 // Units with hasStatus set are skipped. The target is hit with
                                 // forced set; any other unit is skipped if it is the owner, and
                                 // flagged friendly if it shares the owner's side.
                                 if(unitList[u].hasStatus == false)
                                 {
                                    boolean okToCall = true;
                                    boolean forced   = false;
                                    boolean friendly = false;

                                    if(this.target == unitList[u])
                                    {
                                       forced = true;
                                    }
                                    else
                                    {
                                       if(this.owner != null && this.owner.side == unitList[u].side)
                                       {
                                          friendly = true;
                                       }

                                       if(this.owner == unitList[u])
                                       {
                                          okToCall = false;
                                       }
                                       else if(GameState.isMusicAllowed())
                                       {
                                          if(this.target != null)
                                          {
                                             if(unitList[u].side != this.target.side)
                                             {
                                                okToCall = false;
                                             }
                                          }
                                          else if(this.owner != null)
                                          {
                                             if(unitList[u].side == this.owner.side)
                                             {
                                                okToCall = false;
                                             }
                                          }
                                       }
                                    }

                                    if(okToCall)
                                    {
                                       // The third argument is this attack's damage field, which
                                       // holds the push power.
                                       unitList[u].applyStatus(this.power,owner,this.damage,forced,friendly,true);
                                    }
                                 }
                              }
                           }
                        }
                     }
                  }
               }
            }
         }
         else
         {
            this.done = true;
         }
         return;
      }

      // The burst fires on the first move, because phase starts at 0, or when the main sprite
      // reaches the frame stored in phase; setting phase to -1 keeps it from firing again.
      if(this.phase == 0 || (this.sprite4 != null && this.sprite4.frame == this.phase))
      {
         this.phase = -1;

         // Shake falls off linearly from delay at the view center, half of menuIndex and menuCount
         // past the camera, to nothing at distance2. For delay 20, distance2 200 and distance1 50,
         // it is 20*(100-25)/100 = 15.
         int distance1 = distance(Game.cameraX + GameState.menuIndex/2,Game.cameraY + GameState.menuCount/2,
                                 this.scaledX/10,this.scaledY/10);
         int distance2 = distance(0,0,GameState.menuIndex,GameState.menuCount);
         int maxShake  = delay;
         if(distance1 < distance2 && distance2 != 0)
         {
            maxShake = maxShake * (100 - (distance1 * 100)/distance2)/100;
            Game.shakeScreen(maxShake,maxShake);
         }

         if(this.kind == 1 || this.kind == 4
         || this.kind == 5 || this.kind == 7 || this.kind == 8)
         {
            byte lowFrames    = 0;
            byte quantity     = 0;
            Sprite workSprite = null;
            byte   baseFrame;
            if(this.kind == 1)
            {
               workSprite = Game.dustSprite;
            }
            if(this.kind == 8)
            {
               workSprite = Game.waterSprite;
            }
            if(this.kind == 4)
            {
               workSprite = Game.sparkSprite;
            }
            if(this.kind == 5)
            {
               workSprite = Game.rockSprite;
            }
            if(this.kind == 7)
            {
               workSprite = Game.gasSprite;
            }

            if(this.kind == 4)
            {
               // Piece count comes from GameState.frameDelay, halved for kind 4; with a count of 0
               // the loop body never runs.
               quantity = (byte)(GameState.frameDelay/2);
            }
            else
            {
               quantity = (byte)GameState.frameDelay;
            }

            boolean debrisThrown = false;
            if(workSprite != null)
            {
               for(int i = 0; i<quantity; ++i)
               {
                  // Debris stops once the attack is outside the region in fullscreen mode, or when
                  // it has been cancelled.
                  if(GameState.fullscreen && isInRegion() == false)
                  {
                     break;
                  }

                  if(this.cancelled)
                  {
                     break;
                  }

                  // By default a piece uses frame 5 plus a draw below frameCount-5, so it falls in
                  // frames 5 to frameCount-1.
                  baseFrame = (byte)(5 + GameState.random.nextInt(workSprite.frameCount-5));

                  // up to three pieces may use one of the first five frames
                  if(lowFrames < 3 && GameState.random.nextInt(2) == 0)
                  {
                     // Each of the up to three chances is a coin flip; a chosen piece takes one of
                     // frames 0 to 4 instead.
                     baseFrame = (byte)GameState.random.nextInt(5);
                     ++lowFrames;
                  }

                  if(baseFrame <= 1)
                  {
                     // For kinds 5 and 7, only the first piece drawn with frame 0 or 1 keeps it;
                     // later ones move to frames 2 to 6.
                     if(this.kind == 5
                     || this.kind == 7)
                     {
                        if(debrisThrown)
                        {
                           baseFrame = (byte)(GameState.random.nextInt(5) + 2);
                        }
                        else
                        {
                           debrisThrown = true;
                        }
                     }
                  }

                  // degrees to radians
                  double angle = 0.017444444444444446 * (360/quantity*i);
                  // The angle steps by 360/quantity whole degrees, so 8 pieces sit 45 degrees
                  // apart. Reseeding from angle, index and the clock sets the following draws,
                  // which place each piece 5 to 34 pixels from the center.
                  GameState.random.setSeed((long)angle + i + System.currentTimeMillis());
                  int posX = this.scaledX/10 + (int)(Math.cos(angle) * (5 + GameState.random.nextInt(30)));
                  int posY = this.scaledY/10 + (int)(Math.sin(angle) * (5 + GameState.random.nextInt(30)));
                  Projectile orig = new Projectile(workSprite,baseFrame,(byte)-1,(byte)-1,
                                                posX,posY,
                                                baseFrame<5?700:400,
                                                (byte)80,(byte)10,true,true);
                  // Four pieces in five get a cooldown of 250 plus a draw below GameState.scrollX;
                  // the rest get exactly scrollY. Pieces 0, 3, 6 and so on pass true to
                  // addProjectile.
                  if(GameState.random.nextInt(5) != 0)
                  {
                     orig.cooldown = 250 + GameState.random.nextInt(GameState.scrollX);
                  }
                  else
                  {
                     orig.cooldown = GameState.scrollY;
                  }
                  Game.effects.addProjectile(orig,i%3 == 0);
               }
            }
         }

         if(this.radius == 1)
         {
            // Radius 1 hits the center tile plus the edge neighbours in explode, with fatal damage
            // allowed.
            this.explode((byte)this.tileX,(byte)this.tileY,this.power,true,this.damage,true);
         }
         else
         {
            int working;
            boolean done[] = new boolean[4];
            // values is a 2r by 2r grid of damage per tile, offset by radius so that the center
            // sits at [radius][radius]. Straight offsets reach radius-1 and diagonal ones at most
            // 2, so every index written lies between 1 and 2r-1.
            int[][] values = new int[this.radius<<1][this.radius<<1];
            values[this.radius][this.radius] = this.power;
            // Spreads along four straight arms, toward +Y, -X, -Y and +X. An arm crosses open
            // tiles, those with no object in x, and stops after the first blocked or invalid tile,
            // which is still hit.
            for(int i = 1; i<this.radius; ++i)
            {
               for(int j = 0; j<4; ++j)
               {
                  if(done[j])
                  {
                     continue;
                  }
                  int tileX = this.tileX;
                  int tileY = this.tileY;

                  if(j == 0)
                  {
                     tileY += i;
                  }
                  if(j == 1)
                  {
                     tileX -= i;
                  }
                  if(j == 2)
                  {
                     tileY -= i;
                  }
                  if(j == 3)
                  {
                     tileX += i;
                  }

                  if(isValidTile((byte)tileX,(byte)tileY))
                  {
                     if(Game.tiles != null)
                     {
                        if(Game.tiles[tileX][tileY].x == null)
                        {
                           if(i == 1)
                           {
                              values[this.radius + tileX - this.tileX][this.radius + tileY - this.tileY] = this.power;
                           }
                           else
                           {
                              // Beyond the adjacent tile, damage drops by one step per tile. With
                              // radius 4 and power 100, the step is (100-25)/4 = 18, so tiles at
                              // distance 2 and 3 get 54 and 36, while the adjacent tile gets the
                              // full 100.
                              values[this.radius + tileX - this.tileX][this.radius + tileY - this.tileY] = (this.radius + 1-i) * ((this.power-(this.power*25/100))/this.radius);
                           }
                           // open tile: keep spreading in this direction
                           continue;
                        }
                        else
                        {
                           if(i == 1)
                           {
                              values[this.radius + tileX - this.tileX][this.radius + tileY - this.tileY] = this.power;
                           }
                           else
                           {
                              values[this.radius + tileX - this.tileX][this.radius + tileY - this.tileY] = (this.radius + 1-i) * ((this.power-(this.power*25/100))/this.radius);
                           }
                        }
                     }
                  }

                  // Reached for a blocked tile, an invalid tile or a missing Game.tiles, ending
                  // this arm for all later distances.
                  done[j] = true;
               }
            }

            boolean diagonals = false;
            if(this.radius > 5)
            {
               diagonals = true;
            }
            // Diagonal neighbours: an open one gets radius-1 steps. Above radius 5, the two tiles
            // next to it, one further in X or in Y, get radius-2 steps when open. Because i is
            // always -1 or 1, a blocked diagonal gets full power.
            for(int i = -1; i<=1; i+=2)
            {
               for(int j = -1; j<=1; j+=2)
               {
                  int tileX = this.tileX + i;
                  int tileY = this.tileY + j;

                  if(isValidTile((byte)tileX,(byte)tileY))
                  {
                     if(Game.tiles != null)
                     {
                        if(Game.tiles[tileX][tileY].x == null)
                        {
                           values[this.radius + tileX - this.tileX][this.radius + tileY - this.tileY] = (this.radius - 1) * ((this.power-(this.power*25/100))/this.radius);
                           if(diagonals)
                           {
                              tileX = this.tileX + (i << 1);
                              tileY = this.tileY + j;

                              if(isValidTile((byte)tileX,(byte)tileY))
                              {
                                 if(Game.tiles != null)
                                 {
                                    if(Game.tiles[tileX][tileY].x == null)
                                    {
                                       values[this.radius + tileX - this.tileX][this.radius + tileY - this.tileY] = (this.radius - 2) * ((this.power-(this.power*25/100))/this.radius);
                                    }
                                 }
                              }

                              tileX = this.tileX + i;
                              tileY = this.tileY + (j << 1);

                              if(isValidTile((byte)tileX,(byte)tileY))
                              {
                                 if(Game.tiles != null)
                                 {
                                    if(Game.tiles[tileX][tileY].x == null)
                                    {
                                       values[this.radius + tileX - this.tileX][this.radius + tileY - this.tileY] = (this.radius - 2) * ((this.power-(this.power*25/100))/this.radius);
                                    }
                                 }
                              }
                           }
                        }
                        else
                        {
                           if(Math.abs(i) == 1)
                           {
                              values[this.radius + tileX - this.tileX][this.radius + tileY - this.tileY] = this.power;
                           }
                           else
                           {
                              values[this.radius + tileX - this.tileX][this.radius + tileY - this.tileY] = (this.radius + 1-i) * ((this.power-(this.power*25/100))/this.radius);
                           }
                        }
                     }
                  }
               }
            }

            // Applies each positive cell, turning the index back into a tile. Only the center
            // passes fatal to explode, and no neighbour check is made here.
            for(int i = 0; i<(this.radius<<1); ++i)
            {
               for(int j = 0; j<(this.radius<<1); ++j)
               {
                  if(values[i][j] > 0)
                  {
                     int tileX = this.tileX + i - this.radius;
                     int tileY = this.tileY + j - this.radius;

                     if(isValidTile((byte)tileX,(byte)tileY))
                     {
                        this.explode((byte)tileX,(byte)tileY,values[i][j],false,this.damage,i == this.radius && j == this.radius);
                        if(Game.tiles[tileX][tileY].x != null)
                        {
                           // Objects with resourceType 0 or TYPE_WOOD are pushed away from the
                           // center, and on the host the wood ones also take the tile's damage.
                           // Any other object takes damage on the host without a push.
                           if(Game.tiles[tileX][tileY].x.resourceType == 0
                           || Game.tiles[tileX][tileY].x.resourceType == MapObject.TYPE_WOOD)
                           {
                              int push1 = tileX - this.tileX;
                              int push2 = tileY - this.tileY;

                              int push  = 200;
                              // Push falls by 200/radius per tile: radius 4 gives 50, so an object
                              // 2 tiles to the right in the same row is pushed (4-2)*50 = 100 in X
                              // and 0 in Y.
                              working = push / this.radius;

                              if(push1 != 0)
                              {
                                 push1 = (this.radius - Math.abs(push1)) * working * (Math.abs(push1)/push1);
                              }
                              if(push2 != 0)
                              {
                                 push2 = (this.radius - Math.abs(push2)) * working * (Math.abs(push2)/push2);
                              }
                              Game.tiles[tileX][tileY].x.push(push1,push2);
                              if(Game.hostAuthority || Game.isNetworkHost())
                              {
                                 if(Game.tiles[tileX][tileY].x.resourceType != 0)
                                 {
                                    Game.tiles[tileX][tileY].x.damage(values[i][j]);
                                 }
                              }
                           }
                           else if(Game.hostAuthority || Game.isNetworkHost())
                           {
                              Game.tiles[tileX][tileY].x.damage(values[i][j]);
                           }
                        }
                        if(Game.tiles[tileX][tileY].sprite != null)
                        {
                           int push1;
                           int push2;
                           for(int idx = 0; idx<Game.tiles[tileX][tileY].sprite.length; ++idx)
                           {
                              if(Game.tiles[tileX][tileY].sprite[idx] != null)
                              {
                                 if(Game.tiles[tileX][tileY].sprite[idx].isOnScreen())
               					   {
                                    Projectile pr = Game.tiles[tileX][tileY].sprite[idx];
                                    // Piercing projectiles on screen are launched away from the
                                    // center. Each axis takes (radius minus tile distance) times
                                    // 100/radius, times that axis's share of the offset in
                                    // percent, then times 1000 over the projectile's damage, which
                                    // must not be 0. Radius 4, one tile straight right, gives 75
                                    // in X.
                                    if(pr.piercing)
                                    {
                                       push1 = pr.scaledX - this.scaledX;
                                       push2 = pr.scaledY - this.scaledY;
                                       int max = Actor.distance(pr.scaledX,pr.scaledY,this.scaledX,this.scaledY);
                                       // A zero distance is replaced by 10 so the percentage
                                       // division has a divisor.
                                       if(max == 0)
                                       {
                                          max = 10;
                                       }

                                       int factor = 100/this.radius;
                                       int input  = this.radius - distance(this.tileX,this.tileY,tileX,tileY);
                                       int value1 = (input * factor) * ((push1*100)/max)/100;
                                       int value2 = (input * factor) * ((push2*100)/max)/100;
                                       pr.launch(value1 * 1000/pr.damage, value2 * 1000/pr.damage,0);
                                    }
                                 }
                              }
                           }
                        }
                        // Runs once per hit tile, so each kind 7 enemy within radius*30 pixels of
                        // the center gets speed 40 and picks a new target once for every tile.
                        if(Game.enemies != null && Game.enemies.size() > 0)
                        {
                           for(int idx = 0; idx<Game.enemies.size(); ++idx)
                           {
                              Enemy en = (Enemy)Game.enemies.elementAt(idx);
                              if(en.kind == 7)
                              {
                                 if(distance(en.posX/10,en.posY/10,this.scaledX/10,this.scaledY/10) < this.radius * 30)
                                 {
                                    en.speed = 10 * 4;
                                    en.pickNewTarget();
                                 }
                              }
                           }
                        }

                        // When the push power held in damage is 7 or 8, ready Unit2 units of type
                        // 13 on tiles within Actor.distance 1 of the center are finished.
                        if(this.damage == 7 || this.damage == 8)
                        {
                           if(Unit2.occupied != null && Unit2.occupied[tileX][tileY])
                           {
                              if(Actor.distance(this.tileX,this.tileY,tileX,tileY) <= 1)
                              {
                                 Unit2[] list = Unit2.findReadyAt((byte)tileX,(byte)tileY);
                                 if(list != null)
                                 {
                                    for(int idx = 0; idx<list.length; ++idx)
                                    {
                                       if(list[idx].type == 13)
                                       {
                                          list[idx].finish();
                                       }
                                    }
                                 }
                              }
                           }
                        }
                     }
                  }
               }
            }
         }
      }

      super.move();

      if(this.sprite4 != null)
      {
         // Both animations advance after the base move; the checks below then decide whether the
         // attack is done.
         this.sprite4.tick();
      }

      if(this.shadowSprite != null)
      {
         this.shadowSprite.tick();
      }

      // Ends once the main sprite is absent or stopped and the shadow is absent or stopped, or when
      // neither exists.
      if((this.sprite4 == null || this.sprite4.running == false)
      && (this.shadowSprite == null || this.shadowSprite.running == false))
      {
         this.done = true;
         return;
      }

      if(this.sprite4 == null && this.shadowSprite == null)
      {
         this.done = true;
         return;
      }
   }

   /**
    * Host-only hit on one tile. With showHPLoss, it also checks the four neighbours that
    * BotAi.stepColumn and stepRow give for z 0 to 3, skipping invalid ones. The added list keeps
    * any unit from being hit twice.
    */
   private void explode(byte tileX, byte tileY, int damage, boolean showHPLoss, int push, boolean fatal)
   {
      if(Game.hostAuthority || Game.isNetworkHost())
      {
         if(damage == 0)
         {
            return;
         }

         int  max = 0;
         Vector added = null;
         if(showHPLoss)
         {
            max   = 4;
            added = new Vector();
         }

         Unit3[] list;
         for(byte z = -1; z<max; ++z)
         {
            byte col;
            byte row;
            if(z != -1)
            {
               col = BotAi.stepColumn(z,tileX);
               row = BotAi.stepRow(z,tileY);

               if(isValidTile(col,row) == false)
               {
                  continue;
               }
            }
            else
            {
               col = tileX;
               row = tileY;
            }

            // The fourth argument is the target, or the owner when there is no target.
            if(((list = Unit3.findUnitsAt(col,row,2,(this.target != null)?this.target:this.owner)) != null))
            {
               for(int i = 0; i<list.length; ++i)
               {
                  Unit3 object = list[i];
                  if(object != null)
                  {
                     if(showHPLoss)
                     {
                        // neighbouring tiles only hit units standing near the shared edge
                        if((object.scaledY/10)%30 > 10)
                        {
                           // Position within a tile is the pixel coordinate mod 30. A unit is kept
                           // for z 0 only at 10 or less in Y, for z 1 at 20 or more in X, for z 2
                           // at 20 or more in Y, and for z 3 at 10 or less in X. Y 65 gives 5, so
                           // that unit is kept for z 0.
                           if(z == 0)
                           {
                              continue;
                           }
                        }
                        if((object.scaledX/10)%30 < 20)
                        {
                           if(z == 1)
                           {
                              continue;
                           }
                        }
                        if((object.scaledY/10)%30 < 20)
                        {
                           if(z == 2)
                           {
                              continue;
                           }
                        }
                        if((object.scaledX/10)%30 > 10)
                        {
                           if(z == 3)
                           {
                              continue;
                           }
                        }
                        if(added.indexOf(object) != -1)
                        {
                           continue;
                        }
                     }

                     // Source credit: hits on the target go to the owner, hits on other units go
                     // to the target, and with no target the source stays -1.
                     byte source = -1;
                     if(object != null && this.target != null)
                     {
                        if(object.unitId == this.target.unitId)
                        {
                           if(this.owner != null)
                           {
                              source = this.owner.unitId;
                           }
                        }
                        else
                        {
                           source = this.target.unitId;
                        }
                     }
                     // With knockback, non-removable units take a third of the damage, so 90
                     // becomes 30. Removable ones take all of it and, unless dying, defend with
                     // the knockback value. fatal is passed as false on this path.
                     if(this.knockback != 0)
                     {
                        if(object.removable == false)
                        {
                           object.takeDamage(damage/3,source,push,false);
                        }
                        else
                        {
                           object.takeDamage(damage,source,push,false);
                        }
                        if(object.dying == false)
                        {
                           if(object.removable)
                           {
                              object.setDefending(this.knockback);
                           }
                        }
                     }
                     else
                     {
                        object.takeDamage(damage,source,push,fatal);
                     }

                     if(showHPLoss)
                     {
                        added.addElement(object);
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * On the host, switches to timed mode for time moves around initiator, which also becomes the
    * target the area follows; on other peers the attack ends at once.
    */
   public final void start(int time, Unit3 initiator)
   {
      if(Game.hostAuthority || Game.isNetworkHost())
      {
         this.timed  = true;
         this.timer  = time;
         this.target = initiator;
      }
      else
      {
         this.done = true;
      }
   }

   /**
    * The shadow is painted first so the main sprite lies over it. scaledX/10 and scaledY/10 are
    * turned into screen pixels using the camera, with the shadow shadowOffsetY lower and the
    * sprite offsetY higher.
    */
   public final void paint(Graphics g)
   {
      if(this.shadowSprite != null)
      {
         if(this.shadowSprite.running)
         {
            this.shadowSprite.paintAt(g,this.scaledX/10 - Game.cameraX,this.scaledY/10 + this.shadowOffsetY - Game.cameraY);
         }
      }
      if(this.sprite4 != null)
      {
         if(this.sprite4.running)
         {
            this.sprite4.paintAt(g,this.scaledX/10 - Game.cameraX,this.scaledY/10 - this.offsetY - Game.cameraY);
         }
      }
   }
}
