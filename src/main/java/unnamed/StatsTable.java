package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Table of StatsRecord entries keyed by int, loaded from a stream.
 */
public final class StatsTable
{
	public IntMap entries;

	public StatsTable( DataInputStream stream ) throws IOException
	{
		this.entries = new IntMap();
		// The leading int is read and discarded; a count of zero or less loads no records.
		stream.readInt();

		int count = stream.readInt();

		for( int i = 0; i < count; ++i )
		{
			StatsRecord record = new StatsRecord( stream );
			// Records loaded from the stream are keyed by their own kind.
			this.entries.put( record.kind, record );
		}

	}

	public final StatsRecord getEntry( int key )
	{
		return (StatsRecord)this.entries.get( key );
	}

	public final boolean hasEntry( int key )
	{
		return this.entries.containsKey( key );
	}

	/**
	 * A null record is ignored; the key need not equal record.kind.
	 */
	public final void putEntry( StatsRecord record, int key )
	{
		if( record != null )
		{
			this.entries.put( key, record );
		}

	}

	public final StatsRecord removeEntry( int key )
	{
		StatsRecord record = this.getEntry( key );
		this.entries.remove( key );
		return record;
	}

	/**
	 * Sums over all non-null entries; int overflow wraps without notice.
	 */
	public final int totalF()
	{
		int total = 0;
		Object[] values = this.entries.values;

		for( int i = 0; i < this.entries.size; ++i )
		{
			StatsRecord record;
			if( ( record = (StatsRecord)values[i] ) != null )
			{
				total += record.stats.valueF;
			}
		}

		return total;
	}

	public final int totalG()
	{
		int total = 0;
		Object[] values = this.entries.values;

		for( int i = 0; i < this.entries.size; ++i )
		{
			StatsRecord record;
			if( ( record = (StatsRecord)values[i] ) != null )
			{
				total += record.stats.valueG;
			}
		}

		return total;
	}

	public final int totalH()
	{
		int total = 0;
		Object[] values = this.entries.values;

		for( int i = 0; i < this.entries.size; ++i )
		{
			StatsRecord record;
			if( ( record = (StatsRecord)values[i] ) != null )
			{
				total += record.stats.valueH;
			}
		}

		return total;
	}

	public final int totalI()
	{
		int total = 0;
		Object[] values = this.entries.values;

		for( int i = 0; i < this.entries.size; ++i )
		{
			StatsRecord record;
			if( ( record = (StatsRecord)values[i] ) != null )
			{
				total += record.stats.valueI;
			}
		}

		return total;
	}
}
