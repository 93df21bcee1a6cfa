
/**
 * Keeps a tile position scaled by 100 alongside the inherited sprite; applyTile divides each
 * coordinate by 100 to set the draw position, so a tileX of 250 draws at 2.
 */
public class Sprite2 extends Sprite {
	private int tileX = 0;
	private int tileY = 0;

	public Sprite2(Sprite spriteFrame) {
		super(spriteFrame);
	}

	public int getTileX() {
		return tileX;
	}

	public void setTileX(int tileX) {
		this.tileX = tileX;
	}

	public int getTileY() {
		return tileY;
	}

	public void setTileY(int tileY) {
		this.tileY = tileY;
	}
	
	public void setTile(int x, int y) {
		tileX = x;
		tileY = y;
	}
	
	public void applyTile() {
		setDrawPosition(tileX / 100, tileY / 100);
	}
}
