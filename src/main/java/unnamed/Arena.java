/*
 * Runs a two-lane battle map: each frame it updates, paints and removes units in leftLane and
 * rightLane, moves projectiles and turns impacts into area damage. When a lane is empty it asks
 * for a respawn through listener. Units arrive only through onCommand, and each unit's roster
 * points at the opposing lane. Key presses cycle the active left unit and the selected right unit,
 * wrapping at the ends. The menu's mid action is offered only in controller mode 2 on maps other
 * than 8, and only when the two front units have a clear path.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Arena extends GameMap
{
	/**
	 * Receives the spawn request records that update sends.
	 */
	public NetConnection listener;
	public GameScreen game;
	/**
	 * Its mode gates the attack menu in update, and its data becomes the owner of right-lane
	 * units.
	 */
	public WanderingActor controller;
	/**
	 * Supplies owner data and stats to left-lane units, and its listener to right-lane units.
	 */
	public PathFinder spawnSource;

	public IntMap leftLane, rightLane;
    public boolean hasFocus;
    /**
     * Filled by onMessage. update removes each projectile once it reaches phase 2.
     */
    public Vector projectiles;
    /**
     * Set in the constructor, so the first spawn request waits a full interval.
     */
    public long lastSpawn;
	
	public Arena(final GameScreen game, final NetConnection listener, final int mapId, final PathFinder creature, final WanderingActor actor,
			final int id, final int x, final int y, final int width, final int height)
	{
		super(mapId, id, x, y, width, height);

		this.projectiles = null;
		this.lastSpawn = 0;

		this.listener = listener;
		this.game = game;
		this.spawnSource = creature;
		this.controller = actor;
		this.leftLane = new IntMap();
		this.rightLane = new IntMap();
		this.hasFocus = false;
		this.projectiles = new Vector();
		this.lastSpawn = GameScreen.now;
	}

    final public void onSignal(final byte event)
    {
    	this.game.onEventEnd(event);
    }

	/**
	 * For a living actor, a tile held by any other unit in either lane blocks the move. The actor
	 * never blocks itself. A dead actor skips this check, and only the terrain rule from canPass
	 * applies.
	 */
	public final boolean canMoveOn(final MovingActor actor, final int x, final int y)
	{
		if (actor.alive)
		{
			for (int i = 0; i < leftLane.size; i++)
			{
				final MovingActor unit = (MovingActor)leftLane.values[i];
				if (unit != null && unit != actor && unit.getTileX() == x && unit.getTileY() == y) return false;
			}
			for (int i = 0; i < rightLane.size; i++)
			{
				final MovingActor unit = (MovingActor)rightLane.values[i];
				if (unit != null && unit != actor && unit.getTileX() == x && unit.getTileY() == y) return false;
			}
		}
		
		return super.canPass(actor.getMode(), x, y);
	}

	/**
	 * Calls forgetTarget with the removed unit on every unit in both lanes, its own lane included.
	 */
	private void broadcast(Unit2 dead)
	{
		for (int i = 0; i < leftLane.size; i++)
		{
			final Unit2 unit = (Unit2)leftLane.values[i];
			if (unit != null) unit.forgetTarget(dead);
		}
		for (int i = 0; i < rightLane.size; i++)
		{
			final Unit2 unit = (Unit2)rightLane.values[i];
			if (unit != null) unit.forgetTarget(dead);
		}
	}

	public final void paint(final Graphics g)
	{
		// Layers are drawn from both lanes in the order 4, 2, 1, 3, left before right at each
		// step. Then come objects, units, unit details and projectiles, all between beginClip and
		// endClip.
		if (!this.enabled) return;
		{
    		super.beginClip(g);
    		super.paintTerrain(g);
    		super.paintLayer(g, this.leftLane, (byte)4);
    		super.paintLayer(g, this.rightLane, (byte)4);
    		super.paintLayer(g, this.leftLane, (byte)2);
    		super.paintLayer(g, this.rightLane, (byte)2);
    		super.paintLayer(g, this.leftLane, (byte)1);
    		super.paintLayer(g, this.rightLane, (byte)1);
    		super.paintLayer(g, this.leftLane, (byte)3);
    		super.paintLayer(g, this.rightLane, (byte)3);
    		super.paintObjects(g);
    		super.paintUnits(g);
            // Left-lane details stack downward from 15 pixels below the top, 12 apart, and null
            // entries take no row. Three units draw at y+15, y+27 and y+39.
            for (int i = 0, y = 15, drawY = 0; i < this.leftLane.size; i++)
            {
           		final Unit2 unit = (Unit2)this.leftLane.values[i];
           		if (unit != null)
           		{
                    drawY = y;
                    unit.paintDetail(g, this.x + 20, this.y + drawY);
	                y += 12;
           		}
            }
            // Right-lane details stack upward from 28 pixels above the bottom. A height of 200
            // gives rows at 172, 160 and 148.
            for (int i = 0, y = this.height - 28, drawY = 0; i < this.rightLane.size; i++)
            {
           		final Unit2 unit = (Unit2)this.rightLane.values[i];
           		if (unit != null)
           		{
                    drawY = y;
                    unit.paintDetail(g, this.x + 20, this.y + drawY);
	                y -= 12;
           		}
            }
			for (int i = 0, count = this.projectiles.size(); i < count; i++)
			{
				final MovingSprite projectile = (MovingSprite)this.projectiles.elementAt(i);
				if (projectile != null) projectile.paintFrame(g);
			}
    		super.endClip(g);
		}
	}

	public final void update(final long now, final int keys, final int typed, final boolean first)
	{
		// Dead units and spent projectiles are collected here and removed only after each scan, so
		// nothing is removed while the lanes or the projectile Vector are being walked.
		Vector left = new Vector(), right = new Vector(), projectileList = new Vector();
		final Object[] values1 = this.leftLane.values;
		final Object[] values = this.rightLane.values;
		{
    		for (int i = 0; i < this.leftLane.size; i++)
    		{
    			final Unit2 unit = (Unit2)values1[i];
    			if (unit != null)
    			{
    				unit.update(now, keys, typed, first);
    				// An empty unit is queued for removal and broadcast at once, so units later in
    				// the same scan no longer target it.
    				if (unit.isEmpty())
    				{
    					left.addElement(unit);
    					this.broadcast(unit);
    				}
    			}
    		}
			for (int i = 0; i < left.size(); i++)
			{
				final Unit2 unit = (Unit2)left.elementAt(i);
				if (unit != null)
				{
					this.removeLeftUnit(unit.getId());
					// Leaves a timed sprite lasting 600 at the removed unit's tile.
					final TimedSprite plume = new TimedSprite(121, unit.tile.getPixelX(), unit.tile.getPixelY(), now, (long)600);
					this.addObject(plume);
				}
			}
		}
		{
    		for (int i = 0; i < this.rightLane.size; i++)
    		{
    			final Unit2 unit = (Unit2)values[i];
    			if (unit != null)
    			{
    				unit.update(now, keys, typed, first);
    				if (unit.isEmpty())
    				{
    					right.addElement(unit);
    					this.broadcast(unit);
    				}
    			}
    		}
			for (int i = 0; i < right.size(); i++)
			{
				final Unit2 unit = (Unit2)right.elementAt(i);
				if (unit != null)
				{
					this.removeRightUnit(unit.getId());
					final TimedSprite plume = new TimedSprite(121, unit.tile.getPixelX(), unit.tile.getPixelY(), now, (long)600);
					this.addObject(plume);
				}
			}
		}
	    //request a respawn for an empty lane
	    if (this.lastSpawn + 5000 < now)
	    {
	    	// Only one request goes out per interval. The right lane is checked first, so when
	    	// both lanes are empty record 14 is sent and the left request waits for the next
	    	// interval.
	    	if (this.rightLane.size == 0)
	    	{
                SaveRecord spawn = new SaveRecord((byte)14);
                this.listener.send(spawn);
                this.lastSpawn = now;
            }
        	else if (this.leftLane.size == 0)
        	{
                SaveRecord spawn = new SaveRecord((byte)15);
                this.listener.send(spawn);
                this.lastSpawn = now;
            }
	    }
 	    //update projectiles
	   	for (int i = 0, count = this.projectiles.size(); i < count; i++)
		{
			final MovingSprite projectile = (MovingSprite)this.projectiles.elementAt(i);
			if (projectile != null)
			{
 				boolean hit = false;
	    		// A phase-2 projectile is resolved this frame instead of updated: it is queued for
	    		// removal and damage is applied.
	    		if (projectile.isPhase((byte)2))
	    		{
	    			projectileList.addElement(projectile);
	    			//apply damage to units close to the impact
	    			for (int j = 0; j < this.rightLane.size; j++)
			        {
	           			final Unit2 unit = (Unit2)values[j];
	           			if (unit != null)
	           			{
	           				// The squared pixel distance is scaled by 10/256, so a hit needs a
	           				// squared distance under 256. Example: dx 12 and dy 9 give 225, which
	           				// scales to 8. Each unit hit adds its own impact sprite.
	           				final int distance = 10 * ((unit.offsetX - projectile.currentX) * (unit.offsetX - projectile.currentX) +
	           						(unit.offsetY - projectile.currentY) * (unit.offsetY - projectile.currentY)) / 256;
	    	    			if (distance < 10)
	    	    			{
	    	    				final TimedSprite plume = new TimedSprite(84, projectile.targetX, projectile.targetY, now, (long)800);
	    						this.addObject(plume);
	    						hit = true;
	    						// Right-lane units take 10 times what the scaled distance leaves of
	    						// 10; with dx 8, dy 8 that is 50, and a unit at the centre takes 100.
	    						unit.takeDamage(10 * (10 - distance), now);
	    	    			}
	           			}
			        }
	    			for (int j = 0; j < this.leftLane.size; j++)
			        {
	           			final Unit2 unit = (Unit2)values1[j];
	           			if (unit != null)
	           			{
	           				final int distance = 10 * ((unit.offsetX - projectile.currentX) * (unit.offsetX - projectile.currentX) + 
	           						(unit.offsetY - projectile.currentY) * (unit.offsetY - projectile.currentY)) / 256;
	    	    			if (distance < 10)
	    	    			{
	    	    				final TimedSprite plume = new TimedSprite(84, projectile.targetX, projectile.targetY, now, (long)800);
	    						this.addObject(plume);
	    						hit = true;
	    						// Left-lane units take what the scaled distance leaves of 10; with
	    						// dx 8, dy 8 that is 5.
	    						unit.takeDamage(10 - distance, now);
	    	    			}
	           			}
			        }
					// The miss sprite appears only when the projectile hit no unit in either lane.
					if (!hit) this.addObject(new TimedSprite(83, projectile.targetX, projectile.targetY, now, (long)600));
	    		}
	    		else
	    		{
	    			// A projectile that reaches phase 2 here is resolved on the next frame.
	    			projectile.update(now);
	    		}
			}
		}
	   	// Each frame the mid key is reset to label 0 with event 1. It becomes label 11 with event
	   	// 51 only when the path between the front units is clear. ActionPanel fires only events
	   	// above 1, so event 1 leaves FIRE inert.
	   	if (this.controller.getMode() == 2 && super.mapId != 8)
	   	{
	       	//process menu
	       	final ActionPanel menu = this.game.getMenu();
	       	if (menu != null) menu.setMidModes((byte)0, (byte)1);
			//attack if available
			final MovingActor front1 = (Unit2)values1[0];
			final MovingActor front2 = (Unit2)values[0];
			if (front1 != null && front2 != null && front1.isPathClear(front2.tile, new Point(1, 1)))
				if (menu != null) menu.setMidModes((byte)11, (byte)51);
	   	}
	   	//dereference expired projectiles
		for (int i = 0; i < projectileList.size(); i++)
		{
			// Spent projectiles are removed by identity after the scan. The base map update then
			// runs last.
			final MovingSprite projectile = (MovingSprite)projectileList.elementAt(i);
			if (projectile != null) this.projectiles.removeElement(projectile);
		}
		//call super for base object updates
		super.update(now, keys, typed, first);
	}

	/**
	 * Left-unit cycling needs focus and at least two units, while right-unit cycling needs only
	 * two units. Each press moves the flag from the first flagged unit to its neighbour, wrapping
	 * around. For example, with three left units and the last one active, typed bit 0x20 makes
	 * index 0 active.
	 */
	public final void onKey(final int keys, final int typed, final boolean first)
	{
		super.onKey(keys, typed, first);
			if (first == true && this.hasFocus && this.leftLane.size > 1)
			{
				if ((typed & 0x20) != 0)
				{
					for (int i = 0; i < this.leftLane.size; i++)
					{
						final MovingActor current = (MovingActor)this.leftLane.values[i];
						if (current != null && current.isActive())
						{
							current.setActive(false);
							{
								//circular
								if (i == this.leftLane.size - 1) ((MovingActor)this.leftLane.values[0]).setActive(true);
								else ((MovingActor)this.leftLane.values[i + 1]).setActive(true);
							}
							break;
						}
					}
	        	}
				if ((typed & 8) != 0)
				{
					for (int i = this.leftLane.size - 1; i >= 0 ; i--)
					{
						final MovingActor current = (MovingActor)this.leftLane.values[i];
						if (current != null && current.isActive())
						{
							current.setActive(false);
							{
								//circular
								if (i == 0) ((MovingActor)this.leftLane.values[this.leftLane.size - 1]).setActive(true);
								else ((MovingActor)this.leftLane.values[i - 1]).setActive(true);
							}
							break;
						}
					}
	        	}
			}
		if (first == true && this.rightLane.size > 1)
		{
			if ((typed & 0x800) != 0)
			{
				for (int i = 0; i < this.rightLane.size; i++)
				{
					final Unit2 current = (Unit2)this.rightLane.values[i];
					if (current != null && current.selected)
					{
						current.setSelected(false);
						{
							//circular
							if (i == this.rightLane.size - 1) ((Unit2)this.rightLane.values[0]).setSelected(true);
							else ((Unit2)this.rightLane.values[i + 1]).setSelected(true);
						}
						break;
					}
				}
	        }
			if ((typed & 0x200) != 0)
			{
				for (int i = this.rightLane.size - 1; i >= 0; i--)
				{
					final Unit2 current = (Unit2)this.rightLane.values[i];
					if (current != null && current.selected)
					{
						current.setSelected(false);
						{
							//circular
							if (i == 0) ((Unit2)this.rightLane.values[this.rightLane.size - 1]).setSelected(true);
							else ((Unit2)this.rightLane.values[i - 1]).setSelected(true);
						}
						break;
					}
				}
	        }
		}
    }

	public final void orderAttackSelected()
	{
		// Only the first selected left unit changes. It drops its target and gets policy 1;
		// orderAttackNearest does the same with policy 2.
		for (int i = 0; i < this.leftLane.size; i++)
		{
			final Unit2 current = (Unit2)this.leftLane.values[i];
			if (current != null && current.selected)
			{
				current.clearTarget();
				current.targetPolicy = 1;
				break;
			}
		}
	}

	public final void orderAttackNearest()
	{
		for (int i = 0; i < this.leftLane.size; i++)
		{
			final Unit2 current = (Unit2)this.leftLane.values[i];
			if (current != null && current.selected)
			{
				current.clearTarget();
				current.targetPolicy = 2;
				break;
			}
		}
	}

	/**
	 * Unlike orderAttackSelected, this resets every left unit, selected or not.
	 */
	public final void orderAllAttackSelected()
	{
		for (int i = 0; i < this.leftLane.size; i++)
		{
			final Unit2 current = (Unit2)this.leftLane.values[i];
			if (current != null)
			{
				current.clearTarget();
				current.targetPolicy = 1;
			}
		}
	}

	public final void orderAllAttackNearest()
	{
		for (int i = 0; i < this.leftLane.size; i++)
		{
			final Unit2 current = (Unit2)this.leftLane.values[i];
			if (current != null)
			{
				current.clearTarget();
				current.targetPolicy = 2;
			}
		}
	}

	/**
	 * A unit whose id is already in the lane is ignored. The first unit into an empty lane becomes
	 * active. Its owner and stats come from spawnSource, and refreshLabel runs after the owner is
	 * set.
	 */
	private void addLeftUnit(final Unit2 unit) 
	{
		if (unit != null)
		{
			if (!this.leftLane.containsKey(unit.getId()))
			{
				boolean active = false; //first loaded unit becomes active
				if (this.leftLane.size == 0) active = true;
				this.leftLane.put(unit.getId(), unit);
				if (active) unit.setActive(true);
				unit.attachToMap(this);
			    unit.roster = this.rightLane;
	    	    unit.setOwner(this.spawnSource.data, this.spawnSource.getAttack(), this.spawnSource.getDefense(), 
	    	    							this.spawnSource.getNavigation(), this.spawnSource.getArtillery());
			    unit.refreshLabel();
			}
		}
	}

	/**
	 * If the removed unit was selected, the first remaining non-null unit is made active.
	 */
	private void removeLeftUnit(final int id)
	{
		final Unit2 member = (Unit2)this.leftLane.get(id);
		if (member != null)
		{
			this.leftLane.remove(id);
			if (member.selected) //shift focus
			{
	    		final Object[] values1 = this.leftLane.values;
	    		for (int i = 0; i < this.leftLane.size; i++)
	    		{
	    			final Unit2 unit = (Unit2)values1[i];
	    			if (unit != null)
	    			{
	    				unit.setActive(true);
	    				break;
	    			}
	    		}
    		}
		}
	}

	/**
	 * Right units are marked unfriendly, take spawnSource's listener and are owned by controller
	 * with zero stats. A unit that is alone in the lane becomes selected.
	 */
	private void addRightUnit(final Unit2 unit)
    {
		if (unit != null)
		{
			if (!this.rightLane.containsKey(unit.getId()))
			{
				this.rightLane.put(unit.getId(), unit);
				unit.attachToMap(this);
			    unit.roster = this.leftLane;
				unit.setFriendly(false);
				unit.listener = this.spawnSource.listener;
				unit.setOwner(this.controller.data, 0, 0, 0, 0);
				unit.refreshLabel();
				//select the sole unit
				if (this.rightLane.size == 1) unit.setSelected(true);
			}
		}
    }

	/**
	 * If the removed unit was selected, the first remaining non-null unit becomes selected, so the
	 * lane keeps a selection while it has units.
	 */
	private void removeRightUnit(final int id)
	{
		final Unit2 member = (Unit2)this.rightLane.get(id);
		if (member != null)
		{
			this.rightLane.remove(id);
			if (member.selected) //shift focus
			{
	    		final Object[] values2 = this.rightLane.values;
	    		for (int j = 0; j < this.rightLane.size; j++)
	    		{
	    			final Unit2 unit = (Unit2)values2[j];
	    			if (unit != null)
	    			{
	    				unit.setSelected(true);
	    				break; //first one in row
	    			}
	    		}
    		}
		}
	}

	/**
	 * Type 26 adds a unit to the left lane and type 27 to the right lane; any other type is
	 * ignored.
	 */
	final public void onCommand(final Message message)
    {
		switch (message.type)
		{
        case 26: 
            this.addLeftUnit(message.warrior);
            return;
        case 27:
    	   	this.addRightUnit(message.warrior); 
    	   	break;
	   	default:
	   		break;
		}
    }

	/**
	 * A null is ignored, and an object that is not a MovingSprite fails the cast, which is caught
	 * and dropped.
	 */
	public final void onMessage(final Object obj)
	{
		try
		{
			//add to projectile queue
			final MovingSprite projectile = (MovingSprite)obj;
			if (projectile == null) return;
			this.projectiles.addElement(projectile);
        }
		catch (final Throwable t) 
		{
        }
	}
}
