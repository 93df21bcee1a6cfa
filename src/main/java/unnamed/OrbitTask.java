/*
 * Moves every sprite in the shared Marker.activeMarkers list along a slowly wandering orbit, as a
 * repeating timer task. Constructing an OrbitTask installs a fresh list. Each run drifts one
 * shared angle and radius and shifts every sprite by the resulting offset. paintEffects draws the
 * same list, and clearEffects detaches each entry and sets the list to null.
 */
package unnamed;

import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class OrbitTask extends TimerTask implements Runnable
{
   /**
    * Angle in degrees, wrapped to stay within 0 to 360; angleSpeed is added to it on every third
    * tick.
    */
   private int angle = 45;
   private int angleSpeed = 0;
   /**
    * Orbit radius is clamped to 30 to 80 after each change; orbitRadiusSpeed is added on every
    * third tick.
    */
   private int orbitRadius = 50;
   private int orbitRadiusSpeed = 1;

   public final void resetRadius()
   {
      this.orbitRadius = 50;
   }

   /**
    * Calls removeFromList on each entry before emptying the list, then nulls the shared field, so
    * it stays null until an OrbitTask is constructed again.
    */
   public static void clearEffects()
   {
      if(Marker.activeMarkers != null)
      {
         Marker m;
         for(int i = 0; i<Marker.activeMarkers.size(); ++i)
         {
            m = (Marker)Marker.activeMarkers.elementAt(i);
            m.removeFromList();
         }
         Marker.activeMarkers.removeAllElements();
      }
      Marker.activeMarkers = null;
   }

   public static void paintEffects(Graphics g)
   {
      if(Marker.activeMarkers != null)
      {
         Marker m;
         for(int i = 0; i<Marker.activeMarkers.size(); ++i)
         {
            m = (Marker)Marker.activeMarkers.elementAt(i);
            m.draw2(g);
         }
      }
   }

   public OrbitTask()
   {
      Marker.activeMarkers = new Vector();
   }

   public final void run()
   {
      TileSprite barrier;
      int mapWidth  = Game.mapWidth  * 30;
      int mapHeight = Game.mapHeight * 30;

      if(Game.tick%3 == 0)
      {
         this.angle += this.angleSpeed;

         if(this.angle < 0)
         {
            this.angle = 360;
         }
         else if(this.angle > 360)
         {
            this.angle = 0;
         }

         // A still orbit starts turning only when nextRandom(140) gives 0, and a turning one stops
         // when nextRandom(100) gives 0; the new speed is one less than the nextRandom(3) draw.
         if(this.angleSpeed == 0 && GameState.nextRandom(140) == 0)
         {
            this.angleSpeed = GameState.nextRandom(3) - 1;
         }
         else if(this.angleSpeed != 0 && GameState.nextRandom(100) == 0)
         {
            this.angleSpeed = 0;
         }

         this.orbitRadius += this.orbitRadiusSpeed;

         if(this.orbitRadius <= 30)
         {
            this.orbitRadius = 30;
         }
         else if(this.orbitRadius > 80)
         {
            this.orbitRadius = 80;
         }

         if(this.orbitRadiusSpeed == 0 && GameState.nextRandom(80) == 0)
         {
            this.orbitRadiusSpeed = GameState.nextRandom(4) - 2;
         }
         else if(this.orbitRadiusSpeed != 0 && GameState.nextRandom(20) == 0)
         {
            this.orbitRadiusSpeed = 0;
         }
      }

      for(int i = 0; i<Marker.activeMarkers.size(); ++i)
      {
         barrier = (TileSprite)Marker.activeMarkers.elementAt(i);
         if(barrier != null)
         {
            if(Game.effects.isBusy() == false)
            {
               if(Game.tick%5 == 0)
               {
                  // Every fifth tick, a sprite past the right or bottom edge reappears a full
                  // frame beyond the opposite edge, and the reverse; positions are compared with
                  // the map's pixel size times 100, so a 10-tile-wide map of 300 pixels wraps
                  // above 30000.
                  if(barrier.getTileX() > mapWidth * 100)
                  {
                     barrier.setTileX(-barrier.frameWidth * 100);
                  }
                  if(barrier.getTileY() > mapHeight * 100)
                  {
                     barrier.setTileY(-barrier.frameHeight * 100);
                  }

                  if(barrier.getTileX() < -barrier.frameWidth * 100)
                  {
                     barrier.setTileX(mapWidth * 100);
                  }
                  if(barrier.getTileY() < -barrier.frameHeight * 100)
                  {
                     barrier.setTileY(mapHeight * 100);
                  }
               }

               // The offset is orbitRadius times the sine or cosine of angle*6/360, added on every
               // run; at angle 90 and radius 50, sin(1.5) is about 0.997, so X grows by 49 after
               // truncation.
               Double changeX = new Double(this.orbitRadius / 100.0 * Math.sin(this.angle / 360.0 * 6.0) * 100.0);
               Double changeY = new Double(this.orbitRadius / 100.0 * Math.cos(this.angle / 360.0 * 6.0) * 100.0);
               barrier.setTile(barrier.getTileX() + changeX.intValue(),barrier.getTileY() + changeY.intValue());
            }
            // Applied even while effects are busy, so a sprite keeps its last position instead of
            // moving.
            barrier.applyTile();
         }
      }
   }
}
