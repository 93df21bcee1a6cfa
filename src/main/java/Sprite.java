
/*
 * Cuts one image into frames of equal width laid side by side, then draws the chosen frame at a
 * set position with a set transform. Each constructor sets the frame size and then calls
 * computeFrames, which fills the x offset of every frame; callers set frameIndex and the draw
 * position before each draw.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
    public int frameIndex = 0;
    public int transform = 0;
    public int frameWidth;
    public int frameHeight;
    public int drawX;
    public int drawY;
    public int frameCount;
    private int[] frameOffsets;
    private Image image;

    public final void draw(Graphics g) {
        g.drawRegion(this.image, this.frameOffsets[this.frameIndex], 0, this.frameWidth, this.frameHeight, this.transform, this.drawX, this.drawY, 0);
    }

    public final void setDrawPosition(int x, int y) {
        this.drawX = x;
        this.drawY = y;
    }

    public Sprite(Image img, int frameWidth, int frameHeight) {
        this.image = img;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.computeFrames();
    }

    private void computeFrames() {
        // Integer division drops leftover columns: a 100-pixel-wide image with 30-pixel frames
        // gives 3 frames at offsets 0, 30 and 60.
        this.frameCount = this.image.getWidth() / this.frameWidth;
        this.frameOffsets = new int[this.frameCount];

        for(int i = 0; i < this.frameCount; ++i) {
            this.frameOffsets[i] = i * this.frameWidth;
        }

    }

    public Sprite(Image img) {
        this.image = img;
        this.frameWidth =  this.image.getWidth();
        this.frameHeight = this.image.getHeight();
        this.computeFrames();
    }

    public Sprite(Sprite src) {
        this.image = src.image;
        this.frameWidth = src.frameWidth;
        this.frameHeight = src.frameHeight;
        this.computeFrames();
    }
}
