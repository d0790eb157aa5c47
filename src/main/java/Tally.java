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
     * Adds element [1] of every byte[] in both vectors, plus base; each element needs at least two
     * bytes.
     */
    public static int sumWeights(Vector a, Vector b, int base) {
        int total = 0;
        for (int i = 0; i < a.size(); i++) {
            total += ((byte[]) a.elementAt(i))[1];
        }
        for (int i = 0; i < b.size(); i++) {
            total += ((byte[]) b.elementAt(i))[1];
        }
        return total + base;
    }

    /**
     * True unless the integer average weight is 100; weights 100, 100, 101 average to 100 and give
     * false. Two empty vectors divide by zero.
     */
    public static boolean isValid(Vector bonus, Vector cities) {
        int sum = sumWeights(bonus, cities, 0);
        return (sum / totalCount(bonus, cities)) != 100;
    }

    public static byte totalCount(Vector bonus, Vector cities) {
        int total = 0;

        total += bonus.size();
        total += cities.size();
        // Wraps above 127, e.g. 200 items gives -56.
        return (byte) total;
    }
}
