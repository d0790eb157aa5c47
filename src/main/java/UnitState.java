import java.util.Vector;

public class UnitState {

	boolean active;
	byte result;
	byte owner;
	byte toCity;
	byte fromCity;
	byte pickedLeader = -1;
	byte leaderIndex = 0;
	Vector heroes;
	Vector captives;
	short money;
	byte controller = 0;
	byte fallbackCity;

	/**
	 * Keeps the caller's Vector itself as heroes; captives start empty.
	 */
	public UnitState(Vector pile) {
		heroes = pile;
		captives = new Vector();
		active = true;
	}
}
