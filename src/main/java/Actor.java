/*
 * Represents one short-lived world effect whose behaviour is chosen by kind. The constructor
 * builds either a single Animation or an array of part animations for that kind and registers the
 * actor in Device.actors. update advances it once per frame, and draw renders it relative to
 * the camera. Positions and height are kept at ten times drawing units and divided by 10 when
 * drawn. An actor either moves freely or follows a GameObject set by attachTo, copying that
 * object's position each update. Most kinds end by setting done, which finish also sets from
 * outside.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor
{
  public boolean active;
  public Animation sprite;
  public String label;
  public int worldX;
  public int worldY;
  /**
   * Vertical lift for kinds 7 and 8, drawn as height / 10; kinds 9 and 10 reuse it as a rotating
   * angle in degrees.
   */
  public int height;
  public int speed;
  /**
   * Selects both the construction branch and the update branch; a kind with no constructor branch,
   * such as 8, gets no sprite.
   */
  public byte kind;
  /**
   * Reused per kind: a countdown for kinds 1, 3, 5 and 6, a count-up for 0 and 8, a start delay
   * for kind 9, and the wait or climb-flip countdown for kind 7.
   */
  public int timer;
  public boolean aggressive;
  /**
   * Set once the effect has run its course; nothing in this class clears it again.
   */
  public boolean done;

  private int offsetX;
  private int offsetY;
  private GameObject target;

  /**
   * Sub-animations for kinds 9, 10 and 11; a slot becomes null when its part is dropped, and the
   * kind ends when every slot is null.
   */
  private Animation[] parts;
  private int[] partOffsetX;
  private int[] partOffsetY;
  /**
   * Per-part value subtracted from the drawn y; a negative value hides the part.
   */
  private int[] partPhase;
  /**
   * Per-part state for kinds 9 and 10; for kind 11 it holds five bytes per part: x step, y step,
   * phase step, remaining life, and a flag set once the palette sequence starts.
   */
  private byte[] partStates;
  private int velocityX;
  private int velocityY;
  private boolean waiting;
  private int targetX;
  private int targetY;
  private int stepCount;
  private int dampX;
  private int dampY;
  /**
   * For kind 7, true makes height fall toward 50 and false makes it climb toward 1200.
   */
  private boolean clockwise;
  /**
   * Frame sequence shared by every part when it plays its closing animation.
   */
  private static byte[] palette = {17,18,19,20};


  public Actor(Sprite s,int gx,int gy,byte agent,boolean flag,int seq)
  {
    // Grid coordinates are scaled by 10 into the world units that draw divides back down.
    this.worldX = gx * 10;
    this.worldY = gy * 10;
    this.kind = agent;
    switch (this.kind)
    {
      case 0:
        this.sprite = new Animation(s);
        break;
      case 1:
        this.sprite = new Animation(s);
        this.sprite.frame = (byte) seq;
        break;
      case 2:
        this.sprite = new Animation(s);
        this.sprite.playRange(false,false,(byte) seq);
        break;
      case 3:
        this.sprite = new Animation(s);
        this.sprite.playRange(false,false,(byte) seq);
        break;
      case 4:
        this.sprite = new Animation(s);
        this.sprite.playRange(true,false,(byte) seq);
        break;
      case 5:
        this.sprite = new Animation(s);
        this.sprite.playRange(true,false,(byte) seq);
        break;
      case 6:
        this.sprite = new Animation(s);
        this.sprite.moveTo((byte) 4,(byte) 2);
        break;
      case 7:
        this.sprite = new Animation(s);
        this.speed = 15;
        // speed must be set before pickTarget, which copies it into the velocity.
        this.pickTarget();
        break;
      case 12:
        this.sprite = new Animation(s);
        break;
      case 9:
        this.parts = new Animation[6];
        this.partOffsetX = new int[this.parts.length];
        this.partOffsetY = new int[this.parts.length];
        this.partStates = new byte[this.parts.length];
        for (byte i = 0; i < this.parts.length; i++)
        {
          this.parts[i] = new Animation(s);
          this.partStates[i] = -1;
        }
        this.timer = 50;
        break;
      case 10:
        this.parts = new Animation[12];
        this.partOffsetX = new int[this.parts.length];
        this.partOffsetY = new int[this.parts.length];
        this.partPhase = new int[this.parts.length];
        this.partStates = new byte[this.parts.length];
        for (byte i = 0; i < this.parts.length; i++)
        {
          this.parts[i] = new Animation(s);
          // Part i starts at phase -4i and gains 2 per update, so it stays hidden for 2i updates;
          // part 3, for example, appears after 6.
          this.partPhase[i] = -(i << 2);
          this.partStates[i] = -1;
        }
        break;
      case 11:
        this.parts = new Animation[35];
        this.partOffsetX = new int[this.parts.length];
        this.partOffsetY = new int[this.parts.length];
        this.partPhase = new int[this.parts.length];
        this.partStates = new byte[this.parts.length * 5];
        for (byte i = 0; i < this.parts.length; i++)
        {
          this.parts[i] = new Animation(s);
          // Parts are spaced 36 degrees apart, and later parts move slower: part 0 gets x step
          // (int)(35 / 2) = 17 and y step 0, while part 10 at 0 degrees gets 12.
          double angle = 0.017444444444444446 * (i * 36 % 360);
          int vx = (int) (Math.cos(angle) * (35 - i) / 2);
          int vy = (int) (Math.sin(angle) * (35 - i) / 2);
          int phase = i / 3;
          this.partStates[i * 5] = (byte) vx;
          this.partStates[i * 5 + 1] = (byte) vy;
          this.partStates[i * 5 + 2] = (byte) phase;
          // Life is 15 + i / 3 updates, so part 0 lives 15 and part 34 lives 26.
          this.partStates[i * 5 + 3] = (byte) (15 + i / 3);
          if (i > 0)
          {
            // A starting phase of 35 / i lifts early parts higher; part 0 keeps 0, which also
            // avoids dividing by zero.
            this.partPhase[i] = 35 / i;
          }
          this.parts[i].play((byte[]) null,(byte) 0,(byte) 0,(byte) 16,(byte) 17,true,false,(byte) 0);
          this.parts[i].frame = (byte) GameConfig.random.nextInt(17); 
          this.parts[i].frameIndex= (byte) GameConfig.random.nextInt(17);
         }
         break;
    }
    this.aggressive = flag;
    // Every actor is registered as soon as it is built, before the caller sets label or timer.
    Device.actors.addElement(this);
  }

  /**
   * Picks a random destination and heads toward it at full speed on each axis. An axis already
   * exactly on target keeps its previous velocity. The resulting quadrant selects the sprite's
   * frame block, and timer is reset to 5 to 24.
   */
  public final void pickTarget()
  {
    // Targets fall in [0, cellsWide * 30) times 10, so they are always multiples of 10.
    this.targetX = GameConfig.random.nextInt(Device.mapWidth * 30) * 10;
    this.targetY = GameConfig.random.nextInt(Device.mapHeight * 30) * 10;
    if (this.targetX - this.worldX > 0)
    {
      this.velocityX = this.speed;
    }
    else if (this.targetX - this.worldX < 0)
    {
      this.velocityX = - this.speed;
    }
    if (this.targetY - this.worldY > 0)
    {
      this.velocityY = this.speed;
    }
    else if (this.targetY - this.worldY < 0)
    {
      this.velocityY = - this.speed;
    }
    // A zero x velocity counts as leftward and a zero y velocity as upward, so dir always ends as
    // 4 to 7.
    int dir = 0;
    if (this.velocityX > 0)
    {
      if (this.velocityY > 0)
      {
        dir = 7;
      }
      else
      {
        dir = 6;
      }
    }
    else
    {
      if (this.velocityY > 0)
      {
        dir = 4;
      }
      else
      {
        dir = 5;
      }
    }
    // Each direction passes a different bound pair to setSequence: 0–9, 9–18, 18–27 or 27–36.
    switch (dir)
    {
      case 4:
        this.sprite.running = false;
        this.sprite.play((byte[]) null,(byte) 0,(byte) - 1,(byte) - 1,(byte) 9,true,false,(byte) 0);
        break;
      case 5:
        this.sprite.running = false;
        this.sprite.play((byte[]) null,(byte) 9,(byte) - 1,(byte) - 1,(byte) 18,true,false,(byte) 0);
        break;
      case 6:
        this.sprite.running = false;
        this.sprite.play((byte[]) null,(byte) 18,(byte) - 1,(byte) - 1,(byte) 27,true,false,(byte) 0);
        break;
      default:
        this.sprite.running = false;
        this.sprite.play((byte[]) null,(byte) 27,(byte) - 1,(byte) - 1,(byte) 36,true,false,(byte) 0);
        break;
    }
    this.timer = 5 + GameConfig.random.nextInt(20);
  }

  /**
   * Makes the actor follow unit from now on. The second argument is ignored and the horizontal
   * offset is always zero; only dy shifts the drawn position.
   */
  public final void attachTo(GameObject unit,int reserved,int dy)
  {
    this.target = unit;
    this.offsetX = 0;
    this.offsetY = dy;
  }

  public final void update()
  {
    // Kind 1 shows a fixed frame, so its sprite is never advanced.
    if (this.kind != 1 && this.sprite != null)
    {
      this.sprite.tick();
    }
    if (this.target != null)
    {
      // The copied position is rounded down to a multiple of 10; posX 1237, for example, gives
      // worldX 1230.
      this.worldX = this.target.posX / 10 * 10;
      this.worldY = this.target.posY / 10 * 10;
      // A defeated PlayerStats target detaches the actor and ends it in the same frame.
      if (this.target instanceof PlayerStats && ((PlayerStats) this.target).isDead())
      {
        this.target = null;
        this.done = true;
      }
    }
    switch (this.kind)
    {
      case 0:
        // Kind 0 drifts up one drawn unit per update. At update 50 it plays a closing range chosen
        // by its current frame, and it ends once the sprite's finished flag reads false.
        this.worldY -= 10;
        this.timer++;
        if (this.timer == 50)
        {
          if (this.sprite.frame == 0)
          {
            this.sprite.moveTo((byte) 7,(byte) 1);
          }
          if (this.sprite.frame == 8)
          {
            this.sprite.moveTo((byte) 15,(byte) 1);
          }
        }
        if (this.timer > 50 && ! this.sprite.running)
        {
          this.done = true;
        }
        break;
      case 6:
        this.timer --;
        if (this.timer == 5)
        {
          // With five updates left, the sprite jumps to a frame derived from its owner's posY;
          // before that, the fixed sequence restarts whenever finished reads false.
          this.sprite.stop();
          this.sprite.frame = (byte) (this.sprite.sheet.frameCount - 4);
          this.sprite.moveTo((byte) (this.sprite.sheet.frameCount - 1),(byte) 2);
        }
        else if (! this.sprite.running)
        {
          this.sprite.playFrames(new byte[]{4,5,6,7,8,9,10,11,12,13,14},true,false,(byte) 2);
        }
        if (this.timer <= 0)
        {
          this.done = true;
        }
        break;

      case 2:
        // Kind 2 ends on the first update where its sprite's finished flag is false.
        if (! this.sprite.running)
        {
          this.done = true;
        }
        break;

      case 3:
        // Kinds 3, 5 and 1 are plain countdowns; a timer left at 0 ends them on their first
        // update.
        this.timer --;
        if (this.timer <= 0)
        {
          this.done = true;
        }
        break;

      case 5:
        this.timer--;
        if (this.timer <= 0)
        {
          this.done = true;
        }
        break;

      // Kind 4 never ends by itself; only finish sets done.
      case 4:
        // nothing to update for this kind
        break;

      case 1:
        this.timer--;
        if (this.timer <= 0)
        {
          this.done = true;
        }
        break;

      case 7:
        // Within 60 world units of the target on both axes, the actor lands: velocity stops,
        // height falls 20 per update, and at 0 it waits 20 to 169 updates.
        if (Math.abs(this.targetX - this.worldX) < 60 && Math.abs(this.targetY - this.worldY) < 60)
        {
          if (! this.waiting)
          {
            this.velocityY = this.velocityX = 0;
            this.dampY = this.dampX = 0;
            if (this.height > 0)
            {
              this.height -= 20;
            }
            else
            {
              this.waiting = true;
              this.sprite.stop();
              this.timer = 20 + GameConfig.random.nextInt(150);
            }
          }
          else
          {
            this.timer --;
            // Every eighth frame tick, a unit found at the actor's cell while height is at most
            // 300 cuts the wait short, and the next flight starts at speed 35.
            if (Device.tick % 8L == 0)
            {
              if (this.height <= 300 && PlayerStats.findNearest(this.worldX / 10,this.worldY / 10,null,-1,60) != null)
              {
                this.timer = 0;
                this.speed = 35;
              }
            }
            if (this.timer <= 0)
            {
              this.pickTarget();
              this.waiting = false;
            }
          }
        }
        else
        {
          // A boosted speed decays by 1 per update back to the cruising 15.
          if (this.speed > 15)
          {
            this.speed --;
          }
          if (this.targetX - this.worldX > 10)
          {
            this.velocityX = this.speed;
          }
          else if (this.targetX - this.worldX < -10)
          {
            this.velocityX = - this.speed;
          }
          if (this.targetY - this.worldY > 10)
          {
            this.velocityY = this.speed;
          }
          else if (this.targetY - this.worldY < -10)
          {
            this.velocityY = - this.speed;
          }
          int distX = Math.abs(this.targetX - this.worldX);
          int distY;
          // The slower axis is divided by the integer ratio of the distances so the path heads
          // roughly at the target; distX 200 and distY 50, for example, give velocityY 15 / 4 = 3.
          if ((distY = Math.abs(this.targetY - this.worldY)) > distX && distX > 0 && distY / distX > 0)
          {
            this.velocityX /= distY / distX;
          }
          else if (distX > distY && distY > 0 && distX / distY > 0)
          {
            this.velocityY /= distX / distY;
          }
          this.stepCount = 0;
          // aggressive is recomputed from height on every flying update, overriding the
          // constructor flag.
          if (this.height > 500)
          {
            this.aggressive = true;
          }
          else
          {
            this.aggressive = false;
          }
          // Near the target the actor always descends. Otherwise timer flips the climb direction
          // every 0 to 39 updates, except that above 900 it keeps descending.
          if (distX < 100 && distY < 100)
          {
            this.clockwise = true;
          }
          else
          {
            this.timer --;
            if (this.timer <= 0)
            {
              this.clockwise = this.height > 900 ? true : ! this.clockwise;
              this.timer = GameConfig.random.nextInt(40);
            }
          }
          // Height moves 10 per update, climbing to 1200 or falling to 50, and any value above
          // 1200 is brought back down.
          if (this.height <= 1200)
          {
            if (! this.clockwise)
            {
              if (this.height < 1200)
              {
                this.height += 10;
              }
            }
            else if (this.height > 50)
            {
              this.height -= 10;
            }
          }
          else
          {
            this.height -= 10;
          }
        }
        // Velocity is applied in both branches; after landing it stays zero until pickTarget sets
        // it again.
        this.worldX += this.velocityX;
        this.worldY += this.velocityY;
        break;

      case 8:
        // Kind 8 rises one drawn unit per update and ends after 76 updates.
        this.height += 10;
        this.timer ++;
        if (this.timer > 75)
        {
          this.done = true;
        }
        break;

      case 9:
        if (this.parts == null || this.partOffsetX == null || this.partOffsetY == null || this.partStates == null)
        {
          this.done = true;
          break;
        }
        // Height serves as the ring rotation, advancing 5 degrees and wrapping at 360.
        this.height += 5;
        if (this.height >= 360)
        {
          this.height = 0;
        }
        if (this.timer > 0)
        {
          this.timer --;
        }
        // After the initial 50-update delay, every fifth frame tick releases one waiting part,
        // scanning from the last slot, into its palette sequence.
        if (this.timer == 0 && Device.tick % 5L == 0)
        {
          for (int i = this.parts.length - 1; i >= 0; i--)
          {
            if (this.parts[i] != null && this.partStates[i] == 0)
            {
              this.partStates[i] = 1;
              this.parts[i].stop();
              this.parts[i].playFrames(Actor.palette,false,false,(byte) 0);
              break;
            }
          }
        }
        boolean idle = true;
        for (byte i = 0; i < this.parts.length; i++)
        {
          if (this.parts[i] != null)
          {
            // A part in state -1 is started on a random frame and marked waiting; a released part
            // is dropped once its finished flag reads false.
            if (this.partStates[i] == -1)
            {
              this.parts[i].play((byte[]) null,(byte) GameConfig.random.nextInt(17),(byte) 0,(byte) 16,
                                        (byte) 17,true,false,(byte) 0);
              this.partStates[i] = 0;
            }
            else if (this.partStates[i] == 1 && ! this.parts[i].running)
            {
              this.parts[i] = null;
              continue;
            }
            // Parts sit 360 / 6 = 60 degrees apart on an ellipse 20 wide and 10 high around the
            // actor.
            double angle = 0.017444444444444446 * ((360 / this.parts.length * i + this.height) % 360);
            this.partOffsetX[i] = (int) (Math.cos(angle) * 20);
            this.partOffsetY[i] = (int) (Math.sin(angle) * 10);
            if (this.parts != null)
            {
              idle = false;
              this.parts[i].tick();
            }
          }
        }
        if (idle)
        {
          this.done = true;
        }
        break;

      case 10:
        if (this.parts == null || this.partOffsetX == null || this.partOffsetY == null || this.partPhase == null || this.partStates == null)
        {
          this.done = true;
          break;
        }
        // Rotation runs backward 10 degrees per update and resets to 360 on reaching 0.
        this.height = this.height - 10;
        if (this.height <= 0)
        {
          this.height = 360;
        }
        boolean total = true;
        for (byte i = 0; i < this.parts.length; i++)
        {
          if (this.parts[i] != null)
          {
            // Angles step 60 degrees per index, so with 12 parts, slots i and i + 6 share a
            // position and differ only in phase.
            int angleDeg = (i * 60 + this.height) % 360;
            double angleRad = 0.0D;
            if (angleDeg != 0)
            {
              angleRad = 0.017444444444444446 * angleDeg;
            }
            this.partOffsetX[i] = (int) (Math.cos(angleRad) * 20);
            this.partOffsetY[i] = (int) (Math.sin(angleRad) * 15);
            // Phase is subtracted from the drawn y, so visible parts climb 2 units per update.
            this.partPhase[i] += 2;
            // Each part steps through states -1, 0, 1 and 2, moving on only when finished reads
            // false, and is removed after state 2.
            if (this.partStates[i] == -1)
            {
              if (this.partPhase[i] >= 0 && ! this.parts[i].running)
              {
                this.parts[i].playFrames(Actor.palette,false,true,(byte) 0);
                this.partStates[i] = 0;
              }
            }
            else if (this.partStates[i] == 0)
            {
              if (! this.parts[i].running)
              {
                this.parts[i].play((byte[])null,(byte) 0,(byte) 0,(byte) 16,(byte) 17,true,false,(byte) 0);
                this.parts[i].repeats = 1;
                this.partStates[i] = 1;
              }
            }
            else if (this.partStates[i] == 1)
            {
              if (! this.parts[i].running)
              {
                this.parts[i].playFrames(Actor.palette,false,false,(byte) 0);
                this.partStates[i] = 2;
              }
            }
            else if (! this.parts[i].running)
            {
              this.parts[i] = null;
            }
            if (this.parts[i] != null)
            {
              total = false;
              this.parts[i].tick();
            }
          }
        }
        if (total)
        {
          this.done = true;
        }
        break;

      case 11:
        if (this.parts == null || this.partOffsetX == null || this.partOffsetY == null || this.partPhase == null || this.partStates == null)
        {
          this.done = true;
          break;
        }
        boolean done = true;
        this.waiting = true;
        for (byte i = 0; i < this.parts.length; i++)
        {
          if (this.parts[i] != null)
          {
            // Each part moves by its stored steps; offsets and phase are kept at five times
            // drawing scale, because draw divides them by 5.
            this.partOffsetX[i] += this.partStates[i * 5];
            this.partOffsetY[i] += this.partStates[i * 5 + 1];
            this.partPhase[i] += this.partStates[i * 5 + 2];
            this.partStates[i * 5 + 3]--;
            // The palette sequence starts when life falls to 5, and the part is removed at 0; part
            // 0, for example, starts it on update 10 and disappears on update 15.
            if (this.partStates[i * 5 + 4] == 0)
            {
              if (this.partStates[i * 5 + 3] <= 5)
              {
                this.partStates[i * 5 + 4] = 1;
                this.parts[i].stop();
                this.parts[i].playFrames(Actor.palette,false,false,(byte) 0);
              }
            }
            else if (this.partStates[i * 5 + 3] <= 0)
            {
              this.parts[i] = null;
            }
            if (this.parts[i] != null)
            {
              done = false;
              this.parts[i].tick();
            }
          }
        }
        if (done)
        {
          this.done = true;
        }
        break;

      case 12:
        // Kind 12 ends when it has no sprite or its finished flag is false.
        if (this.sprite == null || ! this.sprite.running)
        {
          this.done = true;
        }
        break;
    }
  }

  /**
   * Renders at camera-relative coordinates. The sprite and label are lifted by height / 10, and
   * parts are offset from the same base point.
   */
  public final void draw(Graphics g)
  {
    int drawX;
    int drawY;
    // An attached actor draws from the target's current position rather than worldX, lifted by a
    // Unit's liftPx or by a PlayerStats's energy / 10.
    if (this.target != null)
    {
      int heightOffset = 0;
      if (this.target instanceof Unit)
      {
        heightOffset = ((Unit)this.target).liftPx;
      }
      drawX = this.target.posX / 10 - Device.cameraX + this.offsetX;
      drawY = this.target.posY / 10 - heightOffset - Device.cameraY + this.offsetY;
      if (this.target instanceof PlayerStats)
      {
        drawY -= ((PlayerStats)this.target).altitude / 10;
      }
    }
    else
    {
      drawX = this.worldX / 10 - Device.cameraX;
      drawY = this.worldY / 10 - Device.cameraY;
    }
    if (this.sprite != null)
    {
      // The shadow stays at ground level while the sprite is lifted, so the gap between them shows
      // how high kind 7 flies.
      if (this.kind == 7 && Device.shadow != null)
      {
        Device.shadow.setDrawPosition(drawX - Device.shadow.frameWidth / 2,drawY - Device.shadow.frameHeight / 2 + 2);
        Device.shadow.draw(g);
      }
      this.sprite.paintAt(g,drawX,drawY - this.height / 10);
    }
    if (this.label != null)
    {
      GameConfig.fontSet.drawText(g,this.label,drawX,drawY - this.height / 10,-1,2);
    }
    if (this.parts != null && this.partOffsetX != null && this.partOffsetY != null)
    {
      for (byte i = 0; i < this.parts.length; i++)
      {
        if (this.parts[i] != null)
        {
          // A part with negative phase is skipped, which keeps kind 10 parts hidden until their
          // staggered start.
          if (this.partPhase != null && this.partPhase[i] < 0)
          {
            continue;
          }
          if (this.kind == 11)
          {
            this.parts[i].paintAt(g,drawX + this.partOffsetX[i] / 5,drawY + this.partOffsetY[i] / 5 - this.partPhase[i] / 5);
          }
          else
          {
            this.parts[i].paintAt(g,drawX + this.partOffsetX[i],drawY + this.partOffsetY[i] - (this.partPhase != null ? this.partPhase[i] : 0));
          }
        }
      }
    }
  }

  /**
   * Lets outside code end any kind, including kind 4, which never ends by itself.
   */
  public final void finish()
  {
    this.done = true;
  }
}
