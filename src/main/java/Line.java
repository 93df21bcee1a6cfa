
/**
 * Pairs a string with an int offset that the constructor sets to zero.
 */
public final class Line {

	public String text;
	public int offset;

	public Line(String s) {
		text = s;
		offset = 0;
	}
}
