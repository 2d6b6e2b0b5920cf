/*
 * Overlays the base tile map with fleets, towns and npcs that handleMessage adds and removes as
 * messages arrive. It also keeps cached facts about what lies next to the player's PathFinder
 * sprite. onUnitMoved and the add and remove helpers recompute those facts, and update reads them
 * each frame to set the ActionPanel's middle and left modes. canMoveOn and canPass let towns block
 * their tiles before the base map's rule applies. paint draws each layer pass in town, npc,
 * player, sprite-edge order over the terrain.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Board layer holding three id-keyed maps on top of GameMap: players (Fleet), towns (Level, read
 * as MovingActor for tile checks) and npcs (WanderingActor). Map slots may be null and are
 * skipped everywhere.
 */
public final class BoardView extends GameMap
{
	public GameScreen game;
	public NetConnection handler;
	public PathFinder sprite;
	public IntMap players;
	public IntMap towns;
	public IntMap npcs;
	/**
	 * Id of the adjacent town that has a menu action; 0 means none, and getNearbyTown and update
	 * both treat 0 as empty.
	 */
	private int nearbyTownId;
	/**
	 * Cached results of the last proximity checks; update only reads them, so the menu follows the
	 * most recent move or fleet change rather than being recomputed every frame.
	 */
	private boolean playerNearby;
	private boolean shipNearby;
	private boolean canLand;

	public BoardView( GameScreen game, NetConnection handler, PathFinder sprite, int id, int x, int y, int width, int height )
	{
		// The base constructor reads sprite.team, so sprite must be non-null here even though
		// later methods test it.
		super( sprite.team, id, x, y, width, height );
		this.handler = handler;
		this.game = game;
		this.players = new IntMap();
		this.towns = new IntMap();
		this.npcs = new IntMap();
		this.sprite = sprite;
		// attachTo receives this.handler, so handler has to be assigned before this call.
		this.sprite.attachTo( this, this.handler );
		this.nearbyTownId = 0;
		this.playerNearby = false;
		// shipNearby and canLand are only recomputed in onUnitMoved when the player's sprite moves.
		this.shipNearby = this.sprite.isNextToShip();
		this.canLand = this.sprite.canLand();
	}

	/**
	 * Any town on the tile blocks every actor; only when no town is there does the map's own rule
	 * decide.
	 */
	public final boolean canMoveOn( MovingActor actor, int tileX, int tileY )
	{
		// Linear scan over the town slots on every call, so the cost grows with the number of
		// towns; null slots up to size are skipped.
		Object[] values = this.towns.values;

		for( int i = 0; i < this.towns.size; ++i )
		{
			MovingActor other;

			if( ( other = (MovingActor)values[i] ) != null && other.getTileX() == tileX && other.getTileY() == tileY )
			{
				return false;
			}
		}

		return super.canMoveOn( actor, tileX, tileY );
	}

	/**
	 * Same town-blocking rule as canMoveOn, for the kind-based passability check.
	 */
	public final boolean canPass( byte kind, int tileX, int tileY )
	{
		// Same scan as canMoveOn; the two loops must stay in step if the blocking rule changes.
		Object[] values = this.towns.values;

		for( int i = 0; i < this.towns.size; ++i )
		{
			MovingActor other;

			if( ( other = (MovingActor)values[i] ) != null && other.getTileX() == tileX && other.getTileY() == tileY )
			{
				return false;
			}
		}

		return super.canPass( kind, tileX, tileY );
	}

	/**
	 * Nothing is drawn while disabled. Within each layer, towns go under npcs, npcs under
	 * players, and the sprite edge is on top; base objects and units are drawn after all layers.
	 */
	public final void paint( Graphics g )
	{
		if( !this.enabled )
		{
			return;
		}
		else
		{
			// Any Throwable raised while drawing is caught, so a failed frame never reaches the
			// caller; its message goes to GameScreen.debugText with an "EM" prefix and the stack
			// trace is printed.
			try
			{
				// beginClip and endClip bracket all drawing, and terrain goes first so every layer
				// is painted over it.
				this.beginClip( g );
				super.paintTerrain( g );
				// layers are drawn in the order 4, 2, 1, 3
				this.paintLayer( g, this.towns, (byte)4 );
				this.paintLayer( g, this.npcs, (byte)4 );
				this.paintLayer( g, this.players, (byte)4 );
				if( this.sprite != null )
				{
					this.sprite.paintEdge( (byte)4, g );
				}

				this.paintLayer( g, this.towns, (byte)2 );
				this.paintLayer( g, this.npcs, (byte)2 );
				this.paintLayer( g, this.players, (byte)2 );
				if( this.sprite != null )
				{
					this.sprite.paintEdge( (byte)2, g );
				}

				this.paintLayer( g, this.towns, (byte)1 );
				this.paintLayer( g, this.npcs, (byte)1 );
				this.paintLayer( g, this.players, (byte)1 );
				if( this.sprite != null )
				{
					this.sprite.paintEdge( (byte)1, g );
				}

				this.paintLayer( g, this.towns, (byte)3 );
				this.paintLayer( g, this.npcs, (byte)3 );
				this.paintLayer( g, this.players, (byte)3 );
				if( this.sprite != null )
				{
					this.sprite.paintEdge( (byte)3, g );
				}

				// Objects and units come after all four layer passes, so they appear above every
				// layer.
				super.paintObjects( g );
				super.paintUnits( g );
				this.endClip( g );
			}
			catch( Throwable e )
			{
				GameScreen.debugText = new StringBuffer().append( "EM" ).append( e.getMessage() ).toString();
				e.printStackTrace();
			}
		}
	}

	public final void onSignal( byte signal )
	{
		// The board adds no handling of its own and passes the signal on unchanged.
		this.game.onEventEnd( signal );
	}

	public final void update( long time, int keys, int typed, boolean first )
	{
		// The player's sprite updates before any other actor, and only while the board is enabled.
		if( this.enabled && this.sprite != null )
		{
			this.sprite.update( time, keys, typed, first );
		}

		Object[] values = this.players.values;

		Fleet fleet;
		int i;

		// Fleets keep updating while the board is disabled; towns and npcs do not.
		for( i = 0; i < this.players.size; ++i )
		{
			if( ( fleet = (Fleet)values[i] ) != null )
			{
				fleet.update( time, keys, typed, first );
			}
		}

		if( this.enabled )
		{
			values = this.towns.values;

			for( i = 0; i < this.towns.size; ++i )
			{
				MovingActor town;

				if( ( town = (MovingActor)values[i] ) != null )
				{
					town.update( time, keys, typed, first );
				}
			}
		}

		if( this.enabled )
		{
			values = this.npcs.values;

			for( i = 0; i < this.npcs.size; ++i )
			{
				MovingActor unit;

				if( ( unit = (MovingActor)values[i] ) != null )
				{
					unit.update( time, keys, typed, first );
				}
			}
		}

		// Menu modes are rebuilt every frame: each slot is reset to (0, 1), then overridden by the
		// cached conditions, so a condition that clears simply stops being applied.
		ActionPanel menu = this.game.getMenu();

		if( this.enabled && menu != null && this.sprite != null && this.sprite.visible )
		{
			if( menu != null )
			{
				menu.setMidModes( (byte)0, (byte)1 );
			}

			// Priority is ship next to the sprite, then a landing option, then a nearby town; only
			// one of the three sets the middle mode.
			if( this.shipNearby )
			{
				menu.setMidModes( (byte)9, (byte)48 );
			}
			else if( this.canLand )
			{
				menu.setMidModes( (byte)10, (byte)49 );
			}
			else
			{
				Level town;

				// The town must still be in the map, and its stageIndex picks the action:
				// stageIndex 4 gives actionId 41 and mid modes (8, 41), while stageIndex 3 or any
				// unlisted value leaves actionId 0 and the reset (0, 1) in place.
				if( this.nearbyTownId > 0 && ( town = this.getTown( this.nearbyTownId ) ) != null )
				{
					int actionId = 0;
					switch( town.stageIndex )
					{
						case 1:
							actionId = 15;
							break;
						case 2:
							actionId = 22;
							break;
						case 3:
						default:
							break;
						case 4:
							actionId = 41;
							break;
						case 5:
							actionId = 55;
					}

					if( actionId > 0 )
					{
						menu.setMidModes( (byte)8, (byte)actionId );
					}
				}
			}

			if( menu != null )
			{
				menu.setLeftModes( (byte)0, (byte)1 );
				if( this.playerNearby )
				{
					menu.setLeftModes( (byte)14, (byte)36 );
				}
			}
		}

		// The base update runs last, after all actors and the menu.
		super.update( time, keys, typed, first );
	}

	public final void onKey( int keys, int typed, boolean first )
	{
		// Key input is dropped entirely while disabled; otherwise the base map handles it.
		if( !this.enabled )
		{
			return;
		}
		else
		{
			super.onKey( keys, typed, first );
		}
	}

	public final void onUnitMoved( MovingActor actor, int tileX, int tileY )
	{
		// Only a move of the player's own sprite retargets npcs, notifies the server and
		// refreshes the menu flags; any other move only rechecks playerNearby.
		if( this.sprite != null && actor.initialId == this.sprite.id )
		{
			// Every npc is retargeted on the sprite at each of its moves, so they follow its
			// latest position.
			Object[] values = this.npcs.values;

			int i;
			WanderingActor unit;

			for( i = 0; i < this.npcs.size; ++i )
			{
				if( ( unit = (WanderingActor)values[i] ) != null )
				{
					unit.setTarget( this.sprite );
				}
			}

			SaveRecord record;

			( record = new SaveRecord( (byte)5 ) ).minValue = tileX;
			record.maxValue = tileY;
			this.handler.send( record );
			// Reset before the scan, so a town that is no longer adjacent, or whose stageIndex
			// maps to no action, clears the earlier choice.
			this.nearbyTownId = 0;
			values = this.towns.values;

			Level town;

			// If several towns qualify, the last one in map order becomes the nearby town.
			for( i = 0; i < this.towns.size; ++i )
			{
				if( ( town = (Level)values[i] ) != null && town.tile.isNear( this.sprite.tile ) && this.sprite.getMode() == town.getMode() )
				{
					int actionId = 0;
					switch( town.stageIndex )
					{
						case 1:
							actionId = 15;
							break;
						case 2:
							actionId = 22;
							break;
						case 3:
						default:
							break;
						case 4:
							actionId = 41;
							break;
						case 5:
							actionId = 55;
					}

					if( actionId > 0 )
					{
						this.nearbyTownId = town.getId();
					}
				}
			}

			// Recomputed from scratch; the loop stops at the first fleet that is adjacent and
			// shares the sprite's mode.
			this.playerNearby = false;
			values = this.players.values;

			Fleet fleet;

			for( i = 0; i < this.players.size; ++i )
			{
				if( ( fleet = (Fleet)values[i] ) != null && fleet.tile.isNear( this.sprite.tile ) && this.sprite.getMode() == fleet.getMode() )
				{
					this.playerNearby = true;
					break;
				}
			}

			this.shipNearby = this.sprite.isNextToShip();
			this.canLand = this.sprite.canLand();
		}
		else
		{
			this.playerNearby = false;
			Object[] values = this.players.values;

			for( int i = 0; i < this.players.size; ++i )
			{
				Fleet fleet;

				if( ( fleet = (Fleet)values[i] ) != null && fleet.tile.isNear( this.sprite.tile ) && this.sprite.getMode() == fleet.getMode() )
				{
					this.playerNearby = true;
					break;
				}
			}
		}

		// The base handler runs after the flags above are refreshed, for the sprite's moves and
		// for other actors' moves alike.
		super.onUnitMoved( actor, tileX, tileY );
	}

	public final Level getNearbyTown()
	{
		// Gives null when no town is near or the nearby town is no longer in the map.
		return this.nearbyTownId == 0 ? null : this.getTown( this.nearbyTownId );
	}

	private void addPlayer( Fleet fleet )
	{
		// Null fleets are ignored, and the fleet's units are bound to this board before the
		// proximity check.
		if( fleet != null )
		{
			this.players.put( fleet.getId(), fleet );
			fleet.updateUnits( this );
			// This only sets playerNearby; clearing it is left to removePlayer and onUnitMoved.
			if( fleet.tile.isNear( this.sprite.tile ) && this.sprite.getMode() == fleet.getMode() )
			{
				this.playerNearby = true;
			}
		}
	}

	private void removePlayer( int id )
	{
		this.players.remove( id );
		// The flag is cleared and rebuilt from the remaining fleets, because the removed fleet may
		// have been the only adjacent one.
		this.playerNearby = false;
		Object[] values = this.players.values;

		for( int i = 0; i < this.players.size; ++i )
		{
			Fleet fleet;

			if( ( fleet = (Fleet)values[i] ) != null && fleet.tile.isNear( this.sprite.tile ) && this.sprite.getMode() == fleet.getMode() )
			{
				this.playerNearby = true;
				break;
			}
		}
	}

	private void addTown( Level town )
	{
		// Null towns are ignored; once stored, the town's tile blocks canMoveOn and canPass.
		if( town != null )
		{
			this.towns.put( town.getId(), town );
			town.attachToMap( this );
			ActionPanel menu;

			// The nearby town changes only while enabled, with a menu present, and for a town
			// matching the sprite's kind and team.
			if( ( menu = this.game.getMenu() ) != null && this.enabled && town.tile.isNear( this.sprite.tile ) && this.sprite.getMode() == town.getMode() )
			{
				// Same stageIndex-to-action mapping as in update and onUnitMoved; a town whose
				// stage maps to 0 is stored but never becomes the nearby town.
				int actionId = 0;
				switch( town.stageIndex )
				{
					case 1:
						actionId = 15;
						break;
					case 2:
						actionId = 22;
						break;
					case 3:
					default:
						break;
					case 4:
						actionId = 41;
						break;
					case 5:
						actionId = 55;
				}

				if( actionId > 0 )
				{
					this.nearbyTownId = town.getId();
				}
			}
		}
	}

	private void removeTown( int id )
	{
		this.towns.remove( id );
		// Clearing the id keeps getNearbyTown and the menu from using a removed town.
		if( this.nearbyTownId == id )
		{
			this.nearbyTownId = 0;
		}

	}

	private void addNpc( WanderingActor npc )
	{
		// Null npcs are ignored; the npc is attached to this map right after it is stored.
		if( npc != null )
		{
			this.npcs.put( npc.getId(), npc );
			npc.attachToMap( this );
		}
	}

	public final void removeNpc( int id )
	{
		this.npcs.remove( id );
	}

	public final Fleet getPlayer( int id )
	{
		// containsKey is checked first, so an absent id yields null whatever get returns for a
		// missing key; getNpc and getTown work the same way.
		return this.players.containsKey( id ) ? (Fleet)this.players.get( id ) : null;
	}

	public final WanderingActor getNpc( int id )
	{
		return this.npcs.containsKey( id ) ? (WanderingActor)this.npcs.get( id ) : null;
	}

	private Level getTown( int id )
	{
		return this.towns.containsKey( id ) ? (Level)this.towns.get( id ) : null;
	}

	// dispatches a received message by its type
	public final void handleMessage( Message message )
	{
		// Types not handled below, and those listed under default, are ignored; handlers that look
		// up a fleet by id do nothing when that id is absent.
		switch( message.type )
		{
		case 5:
			this.addPlayer( message.player );
			return;
		case 6:
			this.removePlayer( message.playerId );
			return;
		case 7:
			Fleet fleet;
			if( ( fleet = this.getPlayer( message.playerId ) ) != null )
			{
				fleet.sendMoveOrder( message.posX, message.posY );
				return;
			}

			return;
		case 8:
			this.addTown( message.town );
			return;
		case 9:
			this.removeTown( message.value );
			return;
		case 10:
			this.addNpc( message.npc );
			return;
		case 11:
			this.removeNpc( message.index );
			return;
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
		case 27:
		case 32:
		case 33:
		case 34:
		case 36:
		case 37:
		case 38:
		case 39:
		case 40:
		case 41:
		case 43:
		case 51:
		default:
			return;
		// Types 28, 29, 35 and 54 all replace the sprite's troops and recentre the view on the
		// centre of the sprite's tile; 28 first removes the npc at message.index.
		case 28:
			this.removeNpc( message.index );
			if( this.sprite != null )
			{
				this.sprite.setTroops( message.troops );
				this.moveFocus( this.sprite.tile.getCenterX(), this.sprite.tile.getCenterY() );
			}
			return;
		case 29:
			if( this.sprite != null )
			{
				this.sprite.setTroops( message.troops );
				this.moveFocus( this.sprite.tile.getCenterX(), this.sprite.tile.getCenterY() );
				return;
			}

			return;
		case 30:
			// Removes the npc, then resets the named player's state to 0 stamped with
			// GameScreen.now; type 31 resets both the npc and the player without removing
			// anything.
			this.removeNpc( message.index );
			MovingActor actor;
			if( ( actor = this.getPlayer( message.playerId ) ) != null )
			{
				actor.setState( (byte)0, GameScreen.now );
				return;
			}

			return;
		case 31:
			if( ( actor = this.getNpc( message.index ) ) != null )
			{
				actor.setState( (byte)0, GameScreen.now );
			}

			if( ( actor = this.getPlayer( message.playerId ) ) != null )
			{
				actor.setState( (byte)0, GameScreen.now );
				return;
			}

			return;
		case 35:
			if( this.sprite != null )
			{
				this.sprite.setTroops( message.troops );
				this.moveFocus( this.sprite.tile.getCenterX(), this.sprite.tile.getCenterY() );
				return;
			}

			return;
		case 42:
			return;
		case 44:
			return;
		case 45:
			if( ( fleet = this.getPlayer( message.playerId ) ) != null )
			{
				fleet.addUnit( this, message.ship, message.delay );
				return;
			}

			return;
		case 46:
			if( ( fleet = this.getPlayer( message.playerId ) ) != null )
			{
				fleet.transferUnit( message.ship.level, message.ship.count, message.delay );
				return;
			}

			return;
		case 47:
			if( ( fleet = this.getPlayer( message.playerId ) ) != null )
			{
				fleet.selectUnit( message.duration );
				return;
			}

			return;
		case 48:
			if( ( fleet = this.getPlayer( message.playerId ) ) != null )
			{
				fleet.clearSelection();
				return;
			}

			return;
		case 49:
			// Relocates the sprite, then runs onUnitMoved with the sprite as actor, so npcs are
			// retargeted, a SaveRecord is sent and the nearby flags are recomputed just as for an
			// ordinary move.
			this.sprite.relocate( message.posX, message.posY, message.endX, message.endY );
			this.onUnitMoved( this.sprite, message.posX, message.posY );
			return;
		case 50:
			if( ( fleet = this.getPlayer( message.playerId ) ) != null )
			{
				fleet.applyOrder( message.posX, message.posY, message.endX, message.endY );
				return;
			}

			return;
		case 52:
			this.sprite.experience = message.maxHp;
			return;
		case 53:
			this.sprite.data.level = message.mode;
			return;
		case 54:
			if( this.sprite != null )
			{
				this.sprite.setTroops( message.troops );
				this.moveFocus( this.sprite.tile.getCenterX(), this.sprite.tile.getCenterY() );
				return;
			}

			return;
		case 57:
			// This case finds the fleet by message.extra rather than playerId, then copies load,
			// level, area and stats from the message.
			if( ( fleet = this.getPlayer( message.extra ) ) != null )
			{
				fleet.load = message.delay;
				fleet.level = message.maxHp;
				fleet.setArea( message.speedA, message.speedB, message.rangeA, message.rangeB );
				fleet.stats = message.stats;
				return;
			}
		}
	}
}
