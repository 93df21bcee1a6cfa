/*
 * Short-lived missile or explosion effect, stepped by update. The constructor starts the first
 * animation and registers the projectile in Device.projectiles, and update drives a small state
 * machine until done is set. A missile plays its launch frames, loops flyFrames for travelTime
 * updates, then runs to the last frame. An explosion plays hitFrames for steps updates, then runs
 * to the last frame. lift grows by speed on every update, and draw raises the sprite by lift/10.
 */
import javax.microedition.lcdui.Graphics;

public final class Projectile extends GameObject {
    public int travelTime;
    /**
     * -1 while not counting; once counting, it is clamped at 0.
     */
    private int timer;
    public int lift;
    /**
     * Lift gain per update in tenths of a pixel: a missile rises 1 px per update, an explosion 1
     * px per ten updates.
     */
    private int speed;
    public Animation anim;
    public boolean done;
    public boolean landed;
    private byte state;
    private byte frameSpeed;
    public byte kind;
    /**
     * Increased on each registration in Device.projectiles.
     */
    public static int count = 0;

    /* projectile types */
    public static final byte PROJECTILE_MISSILE = 0;
    public static final byte PROJECTILE_EXPLOSION = 1;
    /* states */
    private static final byte STATE_FIRING = 0;
    private static final byte STATE_FLYING = 1;
    private static final byte STATE_ENDING = 2;
    private static byte[] flyFrames = new byte[] { 4, 5, 6, 7 };
    private static byte[] hitFrames = new byte[] { 0, 1, 2, 3, 4 };

    public Projectile(byte kind, Sprite sprite, int steps, int tileX, int tileY, int velX, int velY) {
        super((byte) -1, (byte) -1, tileX, tileY);
        this.kind = kind;
        this.velX = velX;
        this.velY = velY;
        speed = 0;
        timer = -1;
        switch (this.kind) {
            case PROJECTILE_MISSILE:
                anim = new Animation(sprite);
                anim.moveTo((byte) 4, (byte) 2);
                state = STATE_FIRING;
                // Each missile flies for steps plus 0 to 24 extra updates.
                travelTime = steps + GameConfig.random.nextInt(25);
                speed = 10;
                frameSpeed = 3;
                break;
            case PROJECTILE_EXPLOSION:
                anim = new Animation(sprite);
                anim.playFrames(hitFrames, true, false, (byte) 1);
                state = STATE_FIRING;
                travelTime = steps;
                // An explosion counts down from construction, with no flight phase.
                timer = steps;
                speed = 1;
                frameSpeed = 2;
                break;
        }
        if (Device.projectiles != null) {
            Device.projectiles.addElement(this);
            count++;
        }
    }

    // Advances the projectile
    public final void update() {
        super.move();
        anim.tick();
        boolean animComplete = false;
        if (timer != -1) {
            timer--;
            // Clamping holds timer at 0, so the zero checks below keep matching.
            if (timer < 0) {
                timer = 0;
            }
        }
        if (this.kind == PROJECTILE_MISSILE) {
            if (state == STATE_FIRING) {
                // The state switches happen on anim.running being false, so each step follows the
                // Animation's finished flag as it is set.
                if (!anim.running) {
                    anim.playFrames(flyFrames, true, false, frameSpeed);
                    state = STATE_FLYING;
                    timer = travelTime;
                }
            }
            // These are separate ifs rather than else-if, so a missile with travelTime 0 moves
            // from flying to ending in the same update.
            if (state == STATE_FLYING) {
                if (timer == 0) {
                    anim.stop();
                    anim.moveTo((byte) (anim.sheet.frameCount - 1), frameSpeed);
                    state = STATE_ENDING;
                }
            }
            if (state == STATE_ENDING) {
                if (!anim.running) {
                    animComplete = true;
                }
            }
        } else if (this.kind == PROJECTILE_EXPLOSION) {
            if (state == STATE_FIRING) {
                if (timer == 0) {
                    anim.stop();
                    anim.moveTo((byte) (anim.sheet.frameCount - 1), frameSpeed);
                    state = STATE_FLYING;
                }
            }
            if (state == STATE_FLYING) {
                if (!anim.running) {
                    animComplete = true;
                }
            }
        }
        // Grows on every update, whatever the state.
        lift += speed;
        if (animComplete) {
            // done is only ever set here, never cleared.
            done = true;
        }
    }

    // Draws the projectile at its current lift
    public final void draw(Graphics g) {
        anim.paintAt(g, super.posX / 10 - Device.cameraX, super.posY / 10 - lift / 10 - Device.cameraY);
    }
}
