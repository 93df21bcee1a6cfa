/**
 * Holds an 11-entry counts array and a fixed step table; pickWeight returns 5 for kinds 0 and 8
 * and 3 for all others.
 */
public final class Tables {
	//
	public static final int[] levelCounts = new int [11];

	public static final byte[] stepTable = {
		24,
		5,
		7,
		8,
		10,
		7,
		10,
		12,
		14,
		16,
		19,
		20,
		23,
	};

	public static byte pickWeight(int kind) {
		if (kind == 0 || kind == 8) {
			return 5;
		} else {
			return 3;
		}
	}
}
