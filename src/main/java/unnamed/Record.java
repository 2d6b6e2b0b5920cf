package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Record
{
	public int level;
	public String name;
	public String title;
	public StageData stats;
    public int count;
    public int kind;
    public int points;

	/**
	 * Fields are read in stream order: level, name, title, count, kind, points, then stats. The
	 * writer must emit the same order or every later field shifts.
	 */
	public Record(final DataInputStream in) throws IOException
	{
        this.level = in.readInt();
		this.name = in.readUTF();
        this.title = in.readUTF();
        this.count = in.readInt();
        this.kind = in.readInt();
        this.points = in.readInt();
		this.stats = new StageData(in);
	}

    public Record(final Record source)
    {
    	this.level = source.level;
		this.name = source.name;
        this.title = source.title;
        this.count = source.count;
        this.kind = source.kind;
        this.points = source.points;
		// stats gets its own StageData built from the source's. The name and title strings are
		// shared, which is harmless because String is immutable.
		this.stats = new StageData(source.stats);
    }

    public final int addPoints(final int value) { points += value; return points; }
    public final int setPoints(final int value) { points = value; return points; }
    //kinds 3 and 4 count as the same kind
    public final boolean isKindOf(final int k) { if ((kind == 3 || kind == 4) && (k == 3 || k == 4)) return true; else if (kind == k) return true; return false; }
}
