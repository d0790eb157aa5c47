import java.util.Vector;

public class Tally {

    public byte tier;
    public String name;
    public short x;
    public short y;
    public boolean refreshed = true;
    public short development;
    public short money;
    public byte owner;
    public byte id;
    byte heroCount;
    Vector[] queues = new Vector[4];
    int soldiers;
    byte[] neighbours;

    public Tally() {
        for (int i = 0; i < this.queues.length; i++) {
            this.queues[i] = new Vector();
        }
    }

    /**
     * Adds the troops, element [1], of every hero record in both queues, plus base; each record
     * needs at least two bytes.
     */
    public static int sumTroops(Vector active, Vector worked, int base) {
        int total = 0;
        for (int i = 0; i < active.size(); i++) {
            total += ((byte[]) active.elementAt(i))[1];
        }
        for (int i = 0; i < worked.size(); i++) {
            total += ((byte[]) worked.elementAt(i))[1];
        }
        return total + base;
    }

    /**
     * True unless the integer average troops are 100; troops 100, 100, 101 average to 100 and
     * give false. Two empty queues divide by zero.
     */
    public static boolean needsTroops(Vector active, Vector worked) {
        int sum = sumTroops(active, worked, 0);
        return (sum / countHeroes(active, worked)) != 100;
    }

    public static byte countHeroes(Vector active, Vector worked) {
        int total = 0;

        total += active.size();
        total += worked.size();
        // Wraps above 127, e.g. 200 items gives -56.
        return (byte) total;
    }
}
