/**
 * Plain holder for item values: public byte fields and one label string.
 */
public class ItemStats {
   public byte level;
   public byte slot;
   public byte cost;
   public byte weight;
   public byte rank;
   public byte typeCode;
   public byte power;
   public String label;
   public byte symbol;
   public byte range;
}
