
/*
 * Draws an extra sprite centred on a player's body sprite, following the player's screen position
 * and altitude. The constructor fixes a type and, for type 0, reads pixel offsets and a hidden
 * flag from a row such as one of offsetTable. paint then picks the frame. Type 0 maps the body
 * animation's facing to a fixed frame and nudges the offsets on some body frames. Type 1 reuses
 * the body's own frame index unchanged.
 */
import javax.microedition.lcdui.Graphics;

/** Overlay sprite drawn over a player's body sprite */
public final class Overlay
{
    /**
     * The constructor reads x and y from the first two bytes of a row and a hidden flag (1) from the fourth.
     */
    public static byte[][] offsetTable = {
        {0, -13, 0, 1}, {0, -19, 0, 1}, {0, -9, 0, 1},
        {0, -10, 0, 1}, {0, -12, 0, 1}, {0, -2, 0, 1},
        {0, -10, 0, 1}, {0, -2, 0, 1}, {0, -2, 0, 1},
        {0, 0, 0, 1}, {0, -2, 0, 1}, {0, 0, 0, 0},
        {0, -6, 0, 1}, {0, 0, 0, 0}, {0, 0, 0, 0},
        {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}
    };

    /**
     * Selects the paint branch; values other than 0 and 1 make paint draw nothing.
     */
    private byte type;
    private Sprite sprite;
    private byte offsetX, offsetY;
    /**
     * Only skips the facing-based frame choice in paint; a hidden type 0 overlay is still drawn,
     * using the body's current frame and the unadjusted offsets.
     */
    private boolean hidden;

    /**
     * Only type 0 reads offsets and needs at least four entries. Other types keep zero offsets
     * and hidden false.
     */
    public Overlay(byte type, Sprite sprite, byte[] offsets)
    {
        this.type = type;
        this.sprite = sprite;
        switch (this.type)
        {
            case 0:
                this.offsetX = offsets[0];
                this.offsetY = offsets[1];
                this.hidden = offsets[3] == 1;
                break;
        }
    }

    public final void paint(Graphics g, PlayerStats player)
    {
        switch (type)
        {
            case 0:
            {
                // Player positions are stored multiplied by 10. altitudePx lifts the overlay
                // together with the body.
                int px = player.posX / 10 - Device.cameraX;
                // Example: posY 1234 and cameraY 100 give 123 - 100 = 23, then altitudePx is
                // subtracted.
                int py = player.posY / 10 - Device.cameraY - player.altitudePx;
                Animation bs = player.bodyAnim;
                int by = py, bx = px;
                Graphics bg = g;
                Overlay spr = this;

                byte frame = bs.frame;
                byte ox = spr.offsetX, oy = spr.offsetY;

                if (!spr.hidden)
                {
                    // The frames arrays are compared by reference, so a branch applies only while
                    // bodyAnim plays that exact array. The offsets are adjusted in local copies,
                    // so the fields keep their constructed values.
                    if (bs.frames == PlayerStats.downFrames[0])
                    {
                        frame = PlayerStats.facingSteps[0];
                        // Moves one pixel left when the body frame is two or three past 12; the
                        // other facings run the same test against their own base.
                        if (bs.frame - 12 == 2) ox--;
                        if (bs.frame - 12 == 3) ox--;
                    }
                    else if (bs.frames == PlayerStats.leftFrames[0])
                    {
                        frame = PlayerStats.facingSteps[1];
                        if (bs.frame - 17 == 2) oy--;
                        if (bs.frame - 17 == 3) oy--;
                        ox += 2;
                    }
                    else if (bs.frames == PlayerStats.upFrames[0])
                    {
                        frame = PlayerStats.facingSteps[2];
                        if (bs.frame - 22 == 2) ox--;
                        if (bs.frame - 22 == 3) ox--;
                        oy += 2;
                    }
                    else if (bs.frames == PlayerStats.rightFrames[0])
                    {
                        frame = PlayerStats.facingSteps[3];
                        if (bs.frame - 27 == 0) oy--;
                        if (bs.frame - 27 == 1) oy--;
                        ox -= 2;
                    }
                }

                spr.sprite.frameIndex = frame;
                // Centres the frame on the player point, then adds the offsets: frameWidth 16, bx
                // 50 and ox 2 give x = 50 - 8 + 2 = 44.
                spr.sprite.setDrawPosition(bx - spr.sprite.frameWidth / 2 + ox, by - spr.sprite.frameHeight / 2 + oy);
                spr.sprite.draw(bg);
                break;
            }
            case 1:
            {
                int px = player.posX / 10 - Device.cameraX;
                int py = player.posY / 10 - Device.cameraY - player.altitudePx;
                Animation bs = player.bodyAnim;
                int by = py, bx = px;
                Graphics bg = g;
                Overlay spr = this;

                // The body's frame index is copied as is and no offsets apply, so the overlay sits
                // exactly centred over the body.
                byte frame = bs.frame;
                spr.sprite.frameIndex = frame;
                spr.sprite.setDrawPosition(bx - spr.sprite.frameWidth / 2, by - spr.sprite.frameHeight / 2);
                spr.sprite.draw(bg);
                break;
            }
        }
    }
}
