import java.util.Vector;

public class UnitState {

	boolean active;
	byte level;
	byte attack;
	byte speed;
	byte rank;
	byte target = -1;
	byte state = 0;
	Vector items;
	Vector buffer;
	short score;
	byte slot = 0;
	byte fallbackCity;

	/**
	 * Keeps the caller's Vector itself as items; buffer starts empty.
	 */
	public UnitState(Vector pile) {
		items = pile;
		buffer = new Vector();
		active = true;
	}
}
