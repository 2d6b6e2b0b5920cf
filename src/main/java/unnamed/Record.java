package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Record
{
	public int level;
	public String name;
	public String description;
	public StageData stats;
    public int price;
    public int kind;
    public int quantity;

	/**
	 * Fields are read in stream order: level, name, description, price, kind, quantity, then stats. The
	 * writer must emit the same order or every later field shifts.
	 */
	public Record(final DataInputStream in) throws IOException
	{
        this.level = in.readInt();
		this.name = in.readUTF();
        this.description = in.readUTF();
        this.price = in.readInt();
        this.kind = in.readInt();
        this.quantity = in.readInt();
		this.stats = new StageData(in);
	}

    public Record(final Record source)
    {
    	this.level = source.level;
		this.name = source.name;
        this.description = source.description;
        this.price = source.price;
        this.kind = source.kind;
        this.quantity = source.quantity;
		// stats gets its own StageData built from the source's. The name and description strings are
		// shared, which is harmless because String is immutable.
		this.stats = new StageData(source.stats);
    }

    public final int addQuantity(final int value) { quantity += value; return quantity; }
    public final int setQuantity(final int value) { quantity = value; return quantity; }
    //kinds 3 and 4 count as the same kind
    public final boolean isKindOf(final int k) { if ((kind == 3 || kind == 4) && (k == 3 || k == 4)) return true; else if (kind == k) return true; return false; }
}
