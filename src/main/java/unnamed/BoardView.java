package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Board layer holding three id-keyed maps on top of GameMap: effects (Fleet), items (Level, read
 * as MovingActor for tile checks) and units (WanderingActor). Map slots may be null and are
 * skipped everywhere.
 */
public final class BoardView extends GameMap
{
	public GameScreen game;
	public NetConnection handler;
	public PathFinder sprite;
	public IntMap effects;
	public IntMap items;
	public IntMap units;
	private int activeSkillId;
	private boolean hasTarget;
	private boolean canAct;
	private boolean isBlocked;

	public BoardView( GameScreen game, NetConnection handler, PathFinder sprite, int x, int y, int width, int height, int style )
	{
		// The base constructor reads sprite.team, so sprite must be non-null here even though
		// later methods test it.
		super( sprite.team, x, y, width, height, style );
		this.handler = handler;
		this.game = game;
		this.effects = new IntMap();
		this.items = new IntMap();
		this.units = new IntMap();
		this.sprite = sprite;
		this.sprite.attachTo( this, this.handler );
		this.activeSkillId = 0;
		this.hasTarget = false;
		// canAct and isBlocked are only recomputed in onUnitMoved when the player's sprite moves.
		this.canAct = this.sprite.hasAdjacentTarget();
		this.isBlocked = this.sprite.canReachAdjacent();
	}

	/**
	 * Any item on the tile blocks every actor; only when no item is there does the map's own rule
	 * decide.
	 */
	public final boolean canMoveOn( MovingActor actor, int tileX, int tileY )
	{
		Object[] values = this.items.values;

		for( int i = 0; i < this.items.size; ++i )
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
	 * Same item-blocking rule as canMoveOn, for the kind-based passability check.
	 */
	public final boolean canPass( byte kind, int tileX, int tileY )
	{
		Object[] values = this.items.values;

		for( int i = 0; i < this.items.size; ++i )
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
	 * Nothing is drawn while disabled. Within each layer, items go under units, units under
	 * effects, and the sprite edge is on top; base objects and units are drawn after all layers.
	 */
	public final void paint( Graphics g )
	{
		if( !this.enabled )
		{
			return;
		}
		else
		{
			try
			{
				this.beginClip( g );
				super.paintTerrain( g );
				// layers are drawn in the order 4, 2, 1, 3
				this.paintLayer( g, this.items, (byte)4 );
				this.paintLayer( g, this.units, (byte)4 );
				this.paintLayer( g, this.effects, (byte)4 );
				if( this.sprite != null )
				{
					this.sprite.paintEdge( (byte)4, g );
				}

				this.paintLayer( g, this.items, (byte)2 );
				this.paintLayer( g, this.units, (byte)2 );
				this.paintLayer( g, this.effects, (byte)2 );
				if( this.sprite != null )
				{
					this.sprite.paintEdge( (byte)2, g );
				}

				this.paintLayer( g, this.items, (byte)1 );
				this.paintLayer( g, this.units, (byte)1 );
				this.paintLayer( g, this.effects, (byte)1 );
				if( this.sprite != null )
				{
					this.sprite.paintEdge( (byte)1, g );
				}

				this.paintLayer( g, this.items, (byte)3 );
				this.paintLayer( g, this.units, (byte)3 );
				this.paintLayer( g, this.effects, (byte)3 );
				if( this.sprite != null )
				{
					this.sprite.paintEdge( (byte)3, g );
				}

				super.paintObjects( g );
				super.paintUnits( g );
				this.endClip( g );
			}
			catch( Throwable e )
			{
				// Any failure during drawing is reported in debugText with the "EM" prefix instead
				// of stopping the frame loop.
				GameScreen.debugText = new StringBuffer().append( "EM" ).append( e.getMessage() ).toString();
				e.printStackTrace();
			}
		}
	}

	public final void onSignal( byte signal )
	{
		this.game.onEventEnd( signal );
	}

	public final void update( long time, int keys, int typed, boolean first )
	{
		if( this.enabled && this.sprite != null )
		{
			this.sprite.update( time, keys, typed, first );
		}

		Object[] values = this.effects.values;

		Fleet fleet;
		int i;

		// Fleets keep updating while the board is disabled; items and units do not.
		for( i = 0; i < this.effects.size; ++i )
		{
			if( ( fleet = (Fleet)values[i] ) != null )
			{
				fleet.update( time, keys, typed, first );
			}
		}

		if( this.enabled )
		{
			values = this.items.values;

			for( i = 0; i < this.items.size; ++i )
			{
				MovingActor item;

				if( ( item = (MovingActor)values[i] ) != null )
				{
					item.update( time, keys, typed, first );
				}
			}
		}

		if( this.enabled )
		{
			values = this.units.values;

			for( i = 0; i < this.units.size; ++i )
			{
				MovingActor unit;

				if( ( unit = (MovingActor)values[i] ) != null )
				{
					unit.update( time, keys, typed, first );
				}
			}
		}

		ActionPanel menu = this.game.getMenu();

		if( this.enabled && menu != null && this.sprite != null && this.sprite.visible )
		{
			if( menu != null )
			{
				// The (0, 1) pair is set every frame first, then at most one of (9, 48), (10, 49)
				// or (8, stage action) follows, in that priority.
				menu.setMidModes( (byte)0, (byte)1 );
			}

			if( this.canAct )
			{
				menu.setMidModes( (byte)9, (byte)48 );
			}
			else if( this.isBlocked )
			{
				menu.setMidModes( (byte)10, (byte)49 );
			}
			else
			{
				Level skill;

				// Stage to action: 1 gives 15, 2 gives 22, 4 gives 41, 5 gives 55. Stage 3 and
				// unknown stages give 0 and set nothing.
				if( this.activeSkillId > 0 && ( skill = this.getItem( this.activeSkillId ) ) != null )
				{
					int actionId = 0;
					switch( skill.stageIndex )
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
				// Reset to (0, 1) each frame; (14, 36) follows only while a matching fleet exists.
				menu.setLeftModes( (byte)0, (byte)1 );
				if( this.hasTarget )
				{
					menu.setLeftModes( (byte)14, (byte)36 );
				}
			}
		}

		// The base update runs last, after this view's actors and menu are updated.
		super.update( time, keys, typed, first );
	}

	public final void onKey( int keys, int typed, boolean first )
	{
		// Pointer input is ignored while disabled.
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
		// Only a move of the player's own sprite retargets units, notifies the server and
		// refreshes the menu flags; any other move only rechecks hasTarget.
		if( this.sprite != null && actor.initialId == this.sprite.id )
		{
			Object[] values = this.units.values;

			int i;
			WanderingActor unit;

			for( i = 0; i < this.units.size; ++i )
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
			this.activeSkillId = 0;
			values = this.items.values;

			Level item;

			// If several items qualify, the last one in map order becomes the active skill.
			for( i = 0; i < this.items.size; ++i )
			{
				if( ( item = (Level)values[i] ) != null && item.tile.isNear( this.sprite.tile ) && this.sprite.getMode() == item.getMode() )
				{
					int actionId = 0;
					switch( item.stageIndex )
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
						this.activeSkillId = item.getId();
					}
				}
			}

			this.hasTarget = false;
			values = this.effects.values;

			Fleet fleet;

			for( i = 0; i < this.effects.size; ++i )
			{
				if( ( fleet = (Fleet)values[i] ) != null && fleet.tile.isNear( this.sprite.tile ) && this.sprite.getMode() == fleet.getMode() )
				{
					this.hasTarget = true;
					break;
				}
			}

			this.canAct = this.sprite.hasAdjacentTarget();
			this.isBlocked = this.sprite.canReachAdjacent();
		}
		else
		{
			this.hasTarget = false;
			Object[] values = this.effects.values;

			for( int i = 0; i < this.effects.size; ++i )
			{
				Fleet fleet;

				if( ( fleet = (Fleet)values[i] ) != null && fleet.tile.isNear( this.sprite.tile ) && this.sprite.getMode() == fleet.getMode() )
				{
					this.hasTarget = true;
					break;
				}
			}
		}

		super.onUnitMoved( actor, tileX, tileY );
	}

	public final Level isFocusOutsideBuffer()
	{
		// Gives null when no skill is active or the active item is no longer in the map.
		return this.activeSkillId == 0 ? null : this.getItem( this.activeSkillId );
	}

	private void addEffect( Fleet fleet )
	{
		if( fleet != null )
		{
			this.effects.put( fleet.getId(), fleet );
			fleet.updateUnits( this );
			// This only sets hasTarget; clearing it is left to removeEffect and onUnitMoved.
			if( fleet.tile.isNear( this.sprite.tile ) && this.sprite.getMode() == fleet.getMode() )
			{
				this.hasTarget = true;
			}
		}
	}

	private void removeEffect( int id )
	{
		this.effects.remove( id );
		this.hasTarget = false;
		Object[] values = this.effects.values;

		for( int i = 0; i < this.effects.size; ++i )
		{
			Fleet fleet;

			if( ( fleet = (Fleet)values[i] ) != null && fleet.tile.isNear( this.sprite.tile ) && this.sprite.getMode() == fleet.getMode() )
			{
				this.hasTarget = true;
				break;
			}
		}
	}

	private void addItem( Level item )
	{
		if( item != null )
		{
			this.items.put( item.getId(), item );
			item.attachToMap( this );
			ActionPanel menu;

			// The active skill changes only while enabled, with a menu present, and for an item
			// matching the sprite's kind and team.
			if( ( menu = this.game.getMenu() ) != null && this.enabled && item.tile.isNear( this.sprite.tile ) && this.sprite.getMode() == item.getMode() )
			{
				int actionId = 0;
				switch( item.stageIndex )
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
					this.activeSkillId = item.getId();
				}
			}
		}
	}

	private void removeItem( int id )
	{
		this.items.remove( id );
		// Clearing the id keeps isFocusOutsideBuffer and the menu from using a removed item.
		if( this.activeSkillId == id )
		{
			this.activeSkillId = 0;
		}

	}

	private void addUnit( WanderingActor unit )
	{
		if( unit != null )
		{
			this.units.put( unit.getId(), unit );
			unit.attachToMap( this );
		}
	}

	public final void removeUnit( int id )
	{
		this.units.remove( id );
	}

	public final Fleet getEffect( int id )
	{
		// The containsKey check makes an absent id give null.
		return this.effects.containsKey( id ) ? (Fleet)this.effects.get( id ) : null;
	}

	public final WanderingActor getUnit( int id )
	{
		return this.units.containsKey( id ) ? (WanderingActor)this.units.get( id ) : null;
	}

	private Level getItem( int id )
	{
		return this.items.containsKey( id ) ? (Level)this.items.get( id ) : null;
	}

	// dispatches a received message by its type
	public final void handleMessage( Message message )
	{
		switch( message.type )
		{
		case 5:
			this.addEffect( message.warriorData );
			return;
		case 6:
			this.removeEffect( message.playerId );
			return;
		case 7:
			Fleet fleet;
			// Messages for unknown fleet ids are dropped silently.
			if( ( fleet = this.getEffect( message.playerId ) ) != null )
			{
				fleet.sendMoveOrder( message.posX, message.posY );
				return;
			}

			return;
		case 8:
			this.addItem( message.spawnInfo );
			return;
		case 9:
			this.removeItem( message.value );
			return;
		case 10:
			this.addUnit( message.skillInfo );
			return;
		case 11:
			this.removeUnit( message.index );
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
		case 28:
			this.removeUnit( message.index );
			if( this.sprite != null )
			{
				this.sprite.setInventory( message.effect );
				this.moveFocus( this.sprite.tile.getCenterX(), this.sprite.tile.getCenterY() );
			}
			return;
		case 29:
			if( this.sprite != null )
			{
				this.sprite.setInventory( message.effect );
				this.moveFocus( this.sprite.tile.getCenterX(), this.sprite.tile.getCenterY() );
				return;
			}

			return;
		case 30:
			this.removeUnit( message.index );
			MovingActor actor;
			// A Fleet is taken here as a MovingActor so the same setState call serves both cases.
			if( ( actor = this.getEffect( message.playerId ) ) != null )
			{
				actor.setState( (byte)0, GameScreen.now );
				return;
			}

			return;
		case 31:
			if( ( actor = this.getUnit( message.index ) ) != null )
			{
				actor.setState( (byte)0, GameScreen.now );
			}

			if( ( actor = this.getEffect( message.playerId ) ) != null )
			{
				actor.setState( (byte)0, GameScreen.now );
				return;
			}

			return;
		case 35:
			if( this.sprite != null )
			{
				this.sprite.setInventory( message.effect );
				this.moveFocus( this.sprite.tile.getCenterX(), this.sprite.tile.getCenterY() );
				return;
			}

			return;
		case 42:
			return;
		case 44:
			return;
		case 45:
			if( ( fleet = this.getEffect( message.playerId ) ) != null )
			{
				fleet.addUnit( this, message.trigger, message.delay );
				return;
			}

			return;
		case 46:
			if( ( fleet = this.getEffect( message.playerId ) ) != null )
			{
				fleet.transferUnit( message.trigger.level, message.trigger.moves, message.delay );
				return;
			}

			return;
		case 47:
			if( ( fleet = this.getEffect( message.playerId ) ) != null )
			{
				fleet.selectUnit( message.duration );
				return;
			}

			return;
		case 48:
			if( ( fleet = this.getEffect( message.playerId ) ) != null )
			{
				fleet.clearSelection();
				return;
			}

			return;
		case 49:
			// Runs onUnitMoved with the sprite at its new area, so the same refresh and server
			// notification happen as for a move.
			this.sprite.relocate( message.posX, message.posY, message.endX, message.endY );
			this.onUnitMoved( this.sprite, message.posX, message.posY );
			return;
		case 50:
			if( ( fleet = this.getEffect( message.playerId ) ) != null )
			{
				fleet.applyOrder( message.posX, message.posY, message.endX, message.endY );
				return;
			}

			return;
		case 52:
			this.sprite.experience = message.maxHp;
			return;
		case 53:
			this.sprite.data.x = message.mode;
			return;
		case 54:
			if( this.sprite != null )
			{
				this.sprite.setInventory( message.effect );
				this.moveFocus( this.sprite.tile.getCenterX(), this.sprite.tile.getCenterY() );
				return;
			}

			return;
		case 57:
			// This type looks the fleet up by extra, not playerId.
			if( ( fleet = this.getEffect( message.extra ) ) != null )
			{
				fleet.load = message.delay;
				fleet.level = message.maxHp;
				fleet.setArea( message.speedA, message.speedB, message.rangeA, message.rangeB );
				fleet.stats = message.aiData;
				return;
			}
		}
	}
}
