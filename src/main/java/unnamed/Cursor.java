package unnamed;

public final class Cursor {

	public String text;
	public int offset;

	public Cursor(String s) {
		text = s;
		offset = 0;
	}
}
