/*
 * Models a fixed object on a 30-pixel map tile: its type picks a Game sprite, and entries of
 * GameState.messageLog give its sprite offset and a name that sets one role flag or marks it as
 * decor. update runs a well's animation and refill timer, turns a tent's animation when it has
 * one, and springs decor back after push knocks it. Stone and wood decor carry health; damage
 * lowers it through setHealth, which swaps the frame, spawns particles and pickups, and clears the
 * tile in Game.tiles at zero.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MapObject {
   private byte type;
   public byte level;
   public Sprite sprite;
   public int worldX;
   public int worldY;
   private int spriteOffsetX;
   private int spriteOffsetY;
   private byte jitterX;
   private byte jitterY;
   private int slideX;
   private int slideY;
   private int velocityX;
   private int velocityY;
   private int decayX;
   private int decayY;
   private boolean slidingX;
   private boolean slidingY;
   private int drawOffsetX;
   private int drawOffsetY;
   private boolean sliding;
   public byte kind;
   private byte respawnBase;
   public boolean isGates;
   public boolean isHouse;
   public boolean isWell;
   public boolean isTree;
   public boolean isTent;
   public boolean isRidge;
   public boolean isChest;
   private byte baseFrame;
   private byte variant;
   private int maxHealth;
   public int health;
   public boolean selected;
   public byte resourceType;
   private static byte TYPE_STONE = 1;
   public static byte TYPE_WOOD = 2;
   public long respawnTimer;
   public boolean ready;
   private Animation subObject;
   private boolean isDecor;

   /**
    * x and y are tile indices stored as world pixels (x * 30). With type -1 no sprite is chosen
    * and level becomes -1, which makes update and paint do nothing.
    */
   public MapObject(byte type, byte level, byte x, byte y, byte kind, byte respawn) {
      this.type = type;
      this.level = level;
      this.resourceType = 0;
      if(type != -1) {
          if(this.type == 0) {
              this.sprite = Game.stoneSprite;
          }

          if(this.type == 1) {
              this.sprite = Game.woodSprite;
          }

          if(this.type == 2) {
              this.sprite = Game.objectSprite2;
          }

          if(this.type == 3) {
              this.sprite = Game.objectSprite3;
              if(kind == 1) {
                  this.sprite = Game.objectSprite3Alt;
              }
          }

          if(this.type == 4) {
              this.sprite = Game.objectSprite4;
          }

          if(this.type == 5) {
              this.sprite = Game.objectSprite5;
          }

          if(this.type == 7) {
              this.sprite = Game.objectSprite7;
          }

          this.worldX = x * 30;
          this.worldY = y * 30;
          // messageLog entry 0 is a Vector of int pairs indexed by type, read as the sprite's
          // pixel offset from the tile corner.
          this.spriteOffsetX = ((int[])((Vector)GameState.messageLog.elementAt(0)).elementAt(this.type))[0];
          this.spriteOffsetY = ((int[])((Vector)GameState.messageLog.elementAt(0)).elementAt(this.type))[1];
          this.kind = kind;
          this.respawnBase = respawn;
          String thing;
          // messageLog entry 1 holds a name per type; any name not matched below makes the object
          // decor, which is the only kind that can slide or hold a resource.
          if((thing = (String)((Vector)GameState.messageLog.elementAt(1)).elementAt(this.type)).equals("gates")) {
              this.isGates = true;
          } else if(thing.equals("house")) {
              this.isHouse = true;
          } else if(thing.equals("well")) {
              this.isWell = true;
          } else if(thing.equals("tree")) {
              this.isTree = true;
          } else if(thing.equals("tent")) {
              this.isTent = true;
          } else if(thing.equals("ridge")) {
              this.isRidge = true;
          } else if(thing.equals("chest")) {
              this.isChest = true;
          } else {
              this.isDecor = true;
              // nextInt(2) - 1 is -1 or 0, so decor is shifted up or left by at most one pixel.
              this.jitterX += GameState.random.nextInt(2) - 1;
              this.jitterY += GameState.random.nextInt(2) - 1;
              if(this.type == 0) {
                  this.maxHealth = 240;
                  if(this.level >= 5 && this.level <= 8) {
                      this.baseFrame = 5;
                      this.variant = (byte)GameState.random.nextInt(3);
                      this.resourceType = TYPE_STONE;
                      // Each stone level band maps to frames from its baseFrame: level 5 gives 240
                      // / 4 * 4 = 240 health, level 8 gives 60. Stone outside levels 5 to 12 keeps
                      // health 0 and resourceType 0.
                      this.health = this.maxHealth / 4 * (9 - this.level);
                  } else if(this.level >= 9 && this.level <= 12) {
                      this.baseFrame = 9;
                      this.variant = (byte)GameState.random.nextInt(3);
                      this.resourceType = TYPE_STONE;
                      this.health = this.maxHealth / 4 * (13 - this.level);
                  }
              } else if(this.type == 1) {
                  // baseFrame -1 keeps setHealth from changing the frame of wood.
                  this.baseFrame = -1;
                  this.maxHealth = 30;
                  this.health = 30;
                  this.variant = (byte)GameState.random.nextInt(3);
                  this.resourceType = TYPE_WOOD;
              }
          }

          if(this.isTree) {
              // Trees get an extra shift of -5 to 4 pixels on each axis.
              this.jitterX += GameState.random.nextInt(10) - 5;
              this.jitterY += GameState.random.nextInt(10) - 5;
          }

          if(this.isWell) {
              // A well with kind above 0 starts full on the last animation frame; otherwise it
              // starts empty on frame 0.
              this.ready = this.kind > 0;
              this.subObject = new Animation(Game.wellAnimationSprite);
              if(this.ready) {
                  this.subObject.frame = (byte)(Game.wellAnimationSprite.frameCount - 1);
              } else {
                  this.subObject.frame = 0;
              }
          }

          if(this.isTent) {
              this.ready = true;
          }

          if(this.isChest) {
              this.ready = true;
          }

      } else {
          this.type = -1;
          this.level = -1;
      }
   }

   public final void update() {
      if(this.level != -1) {
         if(this.isWell) {
            this.subObject.tick();
            // respawnTimer counts update calls; startRespawn sets it to respawnBase * 25.
            if(this.respawnTimer > 0L) {
               --this.respawnTimer;
            }

            // Once the timer runs out, a well with kind above 0 starts playRange with argument 2
            // while stopped on frame 0, and turns ready once the animation is stopped on another
            // frame; a well with kind 0 is held on frame 0.
            if(!this.ready && this.respawnTimer <= 0L) {
               if(this.kind > 0) {
                  if(!this.subObject.running) {
                     if(this.subObject.frame == 0) {
                        this.subObject.playRange(false, false, (byte)2);
                     } else {
                        this.ready = true;
                     }
                  }
               } else {
                  this.subObject.frame = 0;
               }
            }
         } else {
            int tentX;
            if(this.isTent && this.subObject != null) {
               // Every 17th frame, if the tent's area is on screen and findNearestUnit returns a
               // unit standing lower on screen, the frame becomes 2 minus the unit's horizontal
               // offset in whole tiles, clamped to 0..4: a unit 45 pixels to the right gives 2 - 1
               // = 1.
               if(Game.frameCounter % 17L == 0L) {
                  tentX = this.worldX + 58;
                  int tentY;
                  tentY = this.worldY + 48;
                  Actor nearest;
                  if(Actor.overlapsScreen(tentX, tentY, 30, 20) && (nearest = Unit3.findNearestUnit(tentX, tentY, 90)) != null && nearest.scaledY / 10 > tentY) {
                	  // the variable now holds the frame to show
                	  if ((tentY = 2 - (nearest.scaledX / 10 - tentX) / 30) < 0) {
                		  tentY = 0;
                	  }
                     if(tentY > 4) {
                        tentY = 4;
                     }

                     this.subObject.stop();
                     this.subObject.frame = (byte)tentY;
                  }
               }

               this.subObject.tick();
            }
         }

         // slide starts at the push amount and decay at its negative, so each call adds decay / 15
         // to velocity and pulls slide toward zero; the axis stops once slide passes zero. With
         // xamt 30: velocity -2, -4, -6, -8, -10, -12 gives slide 28, 24, 18, 10, 0, -12, then
         // both reset to 0.
         if(this.isDecor && this.sliding) {
            if(this.slidingX) {
               this.velocityX += this.decayX / 15;
            }

            if(this.slidingY) {
               this.velocityY += this.decayY / 15;
            }

            if(this.slidingX) {
               this.slideX += this.velocityX;
               if(this.velocityX > 0 && this.slideX > 0 || this.velocityX < 0 && this.slideX < 0) {
                  this.velocityX = 0;
                  this.slideX = 0;
                  this.slidingX = false;
               }
            }

            if(this.slidingY) {
               this.slideY += this.velocityY;
               if(this.velocityY > 0 && this.slideY > 0 || this.velocityY < 0 && this.slideY < 0) {
                  this.velocityY = 0;
                  this.slideY = 0;
                  this.slidingY = false;
               }
            }

            if(!this.slidingX && !this.slidingY) {
               this.sliding = false;
            }

            // slide values are tenths of a pixel, so drawOffsetX for slide 28 is 2.
            this.drawOffsetX = this.slideX / 10;
            this.drawOffsetY = this.slideY / 10;
         }
      }
   }

   public final void paint(Graphics g) {
      if(this.type != -1) {
          int xx = -Game.cameraX;
          int yy = -Game.cameraY;
          // The tent animation is drawn before the object so it sits beneath it.
          if(this.isTent && this.subObject != null) {
              int baseX = this.worldX;
              int baseY = this.worldY;
              this.subObject.paintAt(g, baseX + xx + 58, baseY + yy + 48);
          }

          // level doubles as the frame index, so the level set by setHealth changes the drawn
          // frame.
          this.sprite.frameIndex = this.level;
          this.sprite.setDrawPosition(this.worldX + this.jitterX + xx + this.spriteOffsetX + this.drawOffsetX, this.worldY + this.jitterY + yy + this.spriteOffsetY + this.drawOffsetY);
          this.sprite.draw(g);
          // The well animation is drawn after the object so it sits on top.
          if(this.isWell) {
              this.subObject.paintAt(g, this.worldX + xx + 5, this.worldY + yy + 15);
          }

      }
   }

   /**
    * Starts a slide on this decor object and passes it on: a nonzero x push recurses into the
    * neighbour in its direction at half strength, and a nonzero y push continues the loop on the
    * neighbour above or below at half strength with x cleared. Objects that are not decor or
    * already sliding end the chain, so each object starts at most once per slide.
    */
   public final void push(int xamt, int yamt) {
      MapObject current;
      // the push propagates to neighbouring decor objects with half the strength
      for(current = this; current.isDecor && current.sliding == false; xamt /= 2) {
    	 current.sliding = true;
         int divisor = 1;
         // A push over 10 on both axes is divided by 3: push (30, 30) gives slide and decay of 10
         // and -10 on each axis.
         if(Math.abs(xamt) > 10 && Math.abs(yamt) > 10) {
            divisor = 3;
         }

         current.velocityX = 0;
         current.velocityY = 0;
         current.decayX = -xamt / divisor;
         current.decayY = -yamt / divisor;
         current.slideX = xamt / divisor;
         current.slideY = yamt / divisor;
         // Only an axis pushed by more than 10 moves; a smaller push sets sliding with neither
         // axis moving, and update clears sliding on its next call.
         if(Math.abs(xamt) > 10) {
        	 current.slidingX = true;
         }

         if(Math.abs(yamt) > 10) {
        	 current.slidingY = true;
         }

         int tileX;
         int tileY;
         if(xamt != 0) {
            // Math.abs(xamt) / xamt is the sign of xamt, choosing the right or left neighbour.
            tileX = current.worldX / 30 + Math.abs(xamt) / xamt;
            int rowY = current.worldY / 30;
            if(tileX >= 0 && tileX < Game.mapWidth && Game.tiles != null && Game.tiles[tileX][rowY].mapObject != null) {
               Game.tiles[tileX][rowY].mapObject.push(xamt / 2, 0);
            }
         }

         if(yamt == 0) {
            break;
         }

         // The y step moves current to the tile above or below; the loop ends when that tile is
         // off the map or empty.
         tileX = current.worldX / 30;
         tileY = current.worldY / 30 + Math.abs(yamt) / yamt;
         if(tileY >= 0 && tileY < Game.mapHeight && Game.tiles != null) {
            if(Game.tiles[tileX][tileY].mapObject == null) {
               break;
            }

            current = Game.tiles[tileX][tileY].mapObject;
         } else {
            break;
         }

         yamt /= 2;
         xamt = 0;
      }

   }

   public final int getCenterX() {
      return this.worldX + 15 + this.jitterX;
   }

   public final int getCenterY() {
      return this.worldY + 15 + this.jitterY;
   }

   public final boolean isInView() {
      // Passes the sprite's center in world pixels, since overlapsScreen takes a center and a
      // size.
      return this.type == -1?false:Actor.overlapsScreen(this.worldX + this.spriteOffsetX + this.drawOffsetX + this.sprite.frameWidth / 2, this.worldY + this.spriteOffsetY + this.drawOffsetY + this.sprite.frameHeight / 2, this.sprite.frameWidth, this.sprite.frameHeight);
   }

   public static void drawBase(Graphics g, MapObject obj) {
      int offsetX = -Game.cameraX;
      int offsetY = -Game.cameraY;
      // kind 0 and kind 1 choose between the two base sprites, drawn at the object's sprite
      // offset; any other kind draws nothing.
      if(obj.kind == 0) {
         Game.baseSprite.frameIndex = 0;
         Game.baseSprite.setDrawPosition(obj.worldX + obj.spriteOffsetX + offsetX, obj.worldY + obj.spriteOffsetY + offsetY);
         Game.baseSprite.draw(g);
      } else {
         if(obj.kind == 1) {
            Game.baseSpriteAlt.frameIndex = 0;
            Game.baseSpriteAlt.setDrawPosition(obj.worldX + obj.spriteOffsetX + offsetX, obj.worldY + obj.spriteOffsetY + offsetY);
            Game.baseSpriteAlt.draw(g);
         }

      }
   }

   public final void damage(int amt) {
      // Only objects given a resource type in the constructor take damage.
      if(this.resourceType != 0) {
         this.setHealth(this.health - amt);
      }

   }

   public final void setHealth(int amt) {
      int percent;
      this.health = amt;
      if(this.health > 0) {
         // percent runs 0..99 while health is positive: health 120 of 240 gives 49, so level is
         // baseFrame + 3 - 1; full health gives 99 and baseFrame + 0; maxHealth 0 counts as 99.
         percent = this.maxHealth == 0?99:100 * this.health / this.maxHealth - 1;
         if(this.baseFrame != -1) {
            this.level = (byte)(this.baseFrame + (3 - percent / 25));
            if(Game.particleSprite != null) {
               for(int i = 0; i <= 2; i++) {
                  // Each offset is the difference of two even numbers from 0 to 18, so the three
                  // particles land within 18 pixels of the center.
                  new Particle((byte)1, Game.particleSprite, 5, this.getCenterX() + ((GameState.random.nextInt(10) << 1) - (GameState.random.nextInt(10) << 1)),
                        this.getCenterY() + ((GameState.random.nextInt(10) << 1) - (GameState.random.nextInt(10) << 1)), 0, 1);
               }
            }
         }
      } else {
         // At zero or below, stone drops a stone pickup and wood drops a wood pickup plus four
         // particles; then the tile is cleared and health pinned to 0.
         if(this.resourceType == TYPE_STONE) {
            if(Game.stoneDropSprite != null) {
               new Pickup(Game.stoneDropSprite, this.variant, this.getCenterX(), this.getCenterY(), GameState.pickups);
            }
         } else if(this.resourceType == TYPE_WOOD) {
            if(Game.woodDropSprite != null) {
               new Pickup(Game.woodDropSprite, this.variant, this.getCenterX(), this.getCenterY(), GameState.pickups);
            }
            if(Game.particleSprite != null) {
               for(int i = 0; i <= 3; i++) {
                  new Particle((byte)1, Game.particleSprite, 5, this.getCenterX() + ((GameState.random.nextInt(10) << 1) - (GameState.random.nextInt(10) << 1)),
                        this.getCenterY() + ((GameState.random.nextInt(10) << 1) - (GameState.random.nextInt(10) << 1)), 0, 1);
               }
            }
         }

         this.removeFromMap();
         this.health = 0;
      }

      // With sync on, the new health goes out with the tile coordinates, including 0 after
      // removal.
      if(Game.syncEnabled) {
    	  Game.sync.sendObjectHealth((byte)(this.worldX / 30), (byte)(this.worldY / 30), this.health);
      }

   }

   public final void removeFromMap() {
      // Clears the tile only while it is occupied, so Game.onMapChanged runs at most once per
      // occupied tile.
      if(Game.tiles != null && Game.tiles[this.worldX / 30][this.worldY / 30].mapObject != null) {
    	  Game.tiles[this.worldX / 30][this.worldY / 30].mapObject = null;
    	  Game.onMapChanged();
      }

   }

   public final boolean interact(Unit3 unit, boolean checkOnly, boolean force) {
      // Returns true only for a well: when force is set, or when a unit of kind 0 below full hp
      // uses it, with checkOnly reporting that without acting. Tents spawn an Enemy and chests
      // hand out Game.chestItems, both returning false; objects not ready are refused unless force
      // is set.
      if(!this.ready && !force) {
         return false;
      } else if(this.isWell) {
         if(force) {
            this.startRespawn();
            return true;
         } else if(unit.kind == 0) {
            if(unit.currentHp >= unit.maxHp) {
               return false;
            } else if(checkOnly) {
               return true;
            } else {
               // The unit is only changed with sync on or on the host, but the well empties either
               // way.
               if(Game.syncEnabled || Game.isHost()) {
                  unit.queueDamage(unit.maxHp, -1, -1, true, false);
               }

               this.startRespawn();
               return true;
            }
         } else {
            return false;
         }
      } else {
         if(this.isTent) {
            new Enemy(null, this.worldX + 45, this.worldY + 30, (byte)8, true, 0).label = "Use the Force, Pipyaka! :)";
         }

         if(this.isChest && Game.chestItems != null) {
            GameState.progress.giveItems(Game.chestItems, false, !Game.isHost(), true, -1);
         }

         return false;
      }
   }

   private void startRespawn() {
      if(this.isWell) {
         // respawnBase 4 gives 100 update calls before refilling can start.
         this.respawnTimer = this.respawnBase * 25;
         this.subObject.playRange(false, true, (byte)1);
         this.ready = false;
      }

   }

   public static boolean isBlocked(int gx, int gy) {
      // Tiles outside the map count as blocked.
      if(gx >= 0 && gx < Game.mapWidth && gy >= 0 && gy < Game.mapHeight) {
    	 return Game.tiles[gx][gy].mapObject != null;
      }
      return true;
   }
}
