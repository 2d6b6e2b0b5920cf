/*
 * The constructor skips one leading int, reads a count and then that many Records, storing each
 * under its kind. putEntry, removeEntry and the lookups change or read the map afterwards. The
 * four total methods each sum one stats field over the non-null slots, giving 0 for an empty
 * table.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Table of Record entries keyed by int, loaded from a stream.
 */
public final class StatsTable
{
	public IntMap entries;

	public StatsTable( DataInputStream stream ) throws IOException
	{
		this.entries = new IntMap();
		// The first int is read and discarded.
		stream.readInt();

		int count = stream.readInt();

		for( int i = 0; i < count; ++i )
		{
			Record record = new Record( stream );
			// Records that share a kind are stored under the same key, and a count of 0 or less
			// leaves the table empty.
			this.entries.put( record.kind, record );
		}

	}

	public final Record getEntry( int key )
	{
		return (Record)this.entries.get( key );
	}

	public final boolean hasEntry( int key )
	{
		return this.entries.containsKey( key );
	}

	public final void putEntry( Record record, int key )
	{
		// The caller chooses the key, which need not match record.kind; a null record is ignored.
		if( record != null )
		{
			this.entries.put( key, record );
		}

	}

	public final Record removeEntry( int key )
	{
		// The stored record is fetched before removal so it can be returned.
		Record record = this.getEntry( key );
		this.entries.remove( key );
		return record;
	}

	public final int totalAttack()
	{
		int total = 0;
		Object[] values = this.entries.values;

		for( int i = 0; i < this.entries.size; ++i )
		{
			Record record;
			if( ( record = (Record)values[i] ) != null )
			{
				total += record.stats.attack;
			}
		}

		return total;
	}

	public final int totalDefense()
	{
		int total = 0;
		Object[] values = this.entries.values;

		for( int i = 0; i < this.entries.size; ++i )
		{
			Record record;
			if( ( record = (Record)values[i] ) != null )
			{
				total += record.stats.defense;
			}
		}

		return total;
	}

	public final int totalNavigation()
	{
		int total = 0;
		Object[] values = this.entries.values;

		for( int i = 0; i < this.entries.size; ++i )
		{
			Record record;
			if( ( record = (Record)values[i] ) != null )
			{
				total += record.stats.navigation;
			}
		}

		return total;
	}

	public final int totalArtillery()
	{
		int total = 0;
		Object[] values = this.entries.values;

		for( int i = 0; i < this.entries.size; ++i )
		{
			Record record;
			if( ( record = (Record)values[i] ) != null )
			{
				total += record.stats.artillery;
			}
		}

		return total;
	}
}
