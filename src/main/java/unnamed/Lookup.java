/*
 * Holds a fixed byte table; widthFor gives 5 for 0 or 8, otherwise 3.
 */
package unnamed;

public final class Lookup {

	public static final byte table[] = { 24, 5, 7, 8, 10, 12, 14, 16, 19, 20, 23 };

	public static byte widthFor(int value) {
		return (byte) (value == 0 || value == 8 ? 5 : 3);
	}
}
