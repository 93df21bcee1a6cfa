/*
 * Timer task that moves every particle in the shared list along a common wind whose direction and
 * speed wander at random. Each run may adjust the wind, moves particles while the game is not
 * paused, wraps them around the map edges, and then refreshes their screen positions. The
 * constructor creates the shared list, so it must run before particles are added. run needs that
 * list to be non-null, so it must not run after clearParticles.
 */
import java.util.TimerTask;
import java.util.Vector;

public final class ParticleAnimator extends TimerTask implements Runnable {
    
    /**
     * Wind direction in degrees, kept within 0 to 360 by wrapping.
     */
    private int angle = 45;
    private int spin = 0;
    private int speed = 50;
    private int drift = 1;
    
    public final void setSpeed(int speed1) { 
        speed = speed1; 
    }
    
    public static void clearParticles() {
        if(Particle.particles != null) {
            for (int i = 0; i < Particle.particles.size(); i++)
                ((Particle)Particle.particles.elementAt(i)).removeFromList(); 

            Particle.particles.removeAllElements(); 
        }
        Particle.particles = null;
    }
    
    public ParticleAnimator(Sprite2 sprite) {
        Particle.particles = new Vector();
    }
    
    public final void run() {
        int wx = Device.mapWidth * 30;
        int wy = Device.mapHeight * 30;
        
        // The wind changes only on every third tick. The angle steps by spin and wraps, and speed
        // steps by drift and is clamped to 30..80. Spin and drift each switch rarely to a new
        // random value, and back to zero.
        if ((Device.tick % 3L == 0L))
        {
          this.angle += this.spin;
          if (this.angle < 0) { 
              this.angle = 360; 
          } else if (this.angle > 360) {
            this.angle = 0;
          }
          if ((this.spin == 0) && (GameConfig.randomBelow(0, 140) == 0)) {
               this.spin = (GameConfig.randomBelow(0, 3) - 1);
          } else if ((this.spin != 0) && (GameConfig.randomBelow(0, 100) == 0)) {
            this.spin = 0;
          }
          this.speed += this.drift;
          if (this.speed <= 30) {
            this.speed = 30;
          } else if (this.speed > 80) {
            this.speed = 80;
          }
          if ((this.drift == 0) && (GameConfig.randomBelow(0, 80) == 0)) {
            this.drift = (GameConfig.randomBelow(0, 4) - 2);
          } else if ((this.drift != 0) && (GameConfig.randomBelow(0, 20) == 0)) {
            this.drift = 0;
          }
        }
        for (int i = 0; i < Particle.particles.size(); i++)
        {
          Sprite2 sprite = (Sprite2)Particle.particles.elementAt(i);
          if (sprite != null)
          {
            if (!Device.instance.isPaused())
            {
              // Wrapping is checked only on every fifth tick. A particle past the right edge of
              // the mapWidth * 30 pixel world reappears one frame width left of zero, and one
              // further left than that reappears at the right edge.
              if (Device.tick % 5L == 0L)
              {
                if (sprite.getTileX() > wx * 100) {
                  sprite.setTileX(-sprite.frameWidth * 100);
                }
                if (sprite.getTileY() > wy * 100) {
                  sprite.setTileY(-sprite.frameHeight * 100);
                }
                if (sprite.getTileX() < -sprite.frameWidth * 100){
                    sprite.setTileX(wx * 100);
                }
                if (sprite.getTileY() < -sprite.frameHeight * 100){
                  sprite.setTileY(wy * 100);
                }
              }
              // The step is in hundredths of a pixel, and the angle is scaled by 6/360 before sin
              // and cos. With speed 50 and angle 0 this gives dx = 0 and dy = 50, half a pixel per
              // tick.
              Double dSX = new Double(this.speed / 100.0D * Math.sin(angle / 360.0D * 6.0D) * 100.0D);
              Double dSY = new Double(this.speed / 100.0D * Math.cos(angle / 360.0D * 6.0D) * 100.0D);
              sprite.setTile(sprite.getTileX() + dSX.intValue(), sprite.getTileY() + dSY.intValue());
            }
            // Runs even while paused, so screen positions still follow the camera.
            sprite.applyTile();
          }
        }
      }
}
