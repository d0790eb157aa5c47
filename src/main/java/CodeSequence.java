import java.util.Vector;

public class CodeSequence {
	Vector codes;
	boolean ready = false;
	byte mode = 0;

	/**
	 * Each id indexes WarMapScreen.cities; ids must be 0..127, since a byte holds larger values as
	 * negatives.
	 */
	public CodeSequence(byte[] cityIds) {
		codes = new Vector();
		for (int i = 0; i < cityIds.length; i++) {
			codes.addElement(WarMapScreen.cities[((int) cityIds[i])]);
		}
	}
}
