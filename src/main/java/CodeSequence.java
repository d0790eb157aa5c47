/*
 * Builds an ordered Vector of city objects by looking up each given id in WarMapScreen.cities.
 */
import java.util.Vector;

public class CodeSequence {
	Vector cities;
	boolean playerControlled = false;
	byte eliminated = 0;

	public CodeSequence(byte[] cityIds) {
		cities = new Vector();
		for (int i = 0; i < cityIds.length; i++) {
			cities.addElement(WarMapScreen.cities[cityIds[i]]);
		}
	}
}
