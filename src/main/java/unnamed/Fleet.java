/*
 * A moving map actor that carries a list of units and can hand control to one of them. It is
 * restored from a stream, attached to a board with updateUnits, and then ticked and painted
 * together with every non-null unit it holds. selectedIndex is the shared switch between two
 * modes. At 0, orders and movement go to the fleet itself. A positive value names a mounted unit
 * that takes the orders while the fleet stays inactive. selectUnit, clearSelection and applyOrder
 * move between the two modes.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Fleet extends MovingActor
{
  public int         kind;

  public int       load;

  public int       level;

  public StageData stats;

  public UnitList  units;

  public int       selectedIndex;

  public int areaX;

  public int areaY;

  public int areaWidth;

  public int areaHeight;

  /**
   * Reads fields in a fixed order that must match the stream's writer; StageData and UnitList then
   * consume their own parts of the same stream. A saved positive selectedIndex is restored only if
   * that mounted unit exists, and then the fleet starts inactive.
   */
  public Fleet(DataInputStream in)
    throws IOException
  {
    super(in);
    id2 = in.readInt();
    setText(in.readUTF());
    kind = in.readInt();
    load = in.readInt();
    level = in.readInt();
    selectedIndex = in.readInt();
    areaX = in.readInt();
    areaY = in.readInt();
    areaWidth = in.readInt();
    areaHeight = in.readInt();
    stats = new StageData(in);
    units = new UnitList(in);

    if (selectedIndex > 0)
    {
      Player p = units.getMountedUnit(selectedIndex);
      if (p != null)
      {
        p.reset();
        active = false;
      }
    }
  }



  public final void setArea(int areaX, int areaY, int areaWidth, int areaHeight)
  {
    this.areaX = areaX;
    this.areaY = areaY;
    this.areaWidth = areaWidth;
    this.areaHeight = areaHeight;
  }



  /**
   * Kinds 1 to 4 map to strings 35 to 38, the same strings the login screen's nation menu shows
   * for its entries with ids 1 to 4; any other kind gives an empty name.
   */
  public final String getKindName()
  {
    switch (kind) {
    case 1:
      return ResourceManager.getString(35);
    case 2:
      return ResourceManager.getString(36);
    case 3:
      return ResourceManager.getString(37);
    case 4:
      return ResourceManager.getString(38);
    }
    return "";
  }



  public final void updateUnits(BoardView map)
  {
    attachToMap(map);

    int count = units.size();
    for (int i = 0; i < count; i++)
    {
      Player p = units.getUnit(i);
      if (p != null) {
        p.reset();
        p.attachToMap(map);
      }
    }
  }



  public final void update(long time, int keys, int typed, boolean first)
  {
    super.update(time, keys, typed, first);
    int count = units.size();
    for (int i = 0; i < count; i++)
    {
      Player p = units.getUnit(i);
      if (p != null)
        p.update(time, keys, typed, first);
    }
  }



  public final void paintEdge(byte layer, Graphics g)
  {
    super.paintEdge(layer, g);
    int count = units.size();
    for (int i = 0; i < count; i++)
    {
      // Units are painted after the fleet, so they are drawn over it on the same layer.
      MovingActor u = units.getUnit(i);
      if (u != null)
        u.paintEdge(layer, g);
    }
  }



  /**
   * load is a remaining capacity: with load 10, adding a unit of cost 3 leaves 7, and transferUnit
   * adds its cost back.
   */
  public final void addUnit(BoardView map, Player p, int cost)
  {
    p.attachToMap(map);
    units.addUnit(p);
    load -= cost;
  }



  public final void transferUnit(int a, int b, int cost)
  {
    units.moveUnit(a, b);
    load += cost;
  }



  public final void selectUnit(int idx)
  {
    Player p = units.getMountedUnit(idx);
    if (p != null)
    {
      active = false;
      selectedIndex = idx;
      p.reset();
      // Snaps the fleet's own tile onto the selected unit's tile and drops any path the fleet was
      // following.
      setTilePos(p.tile.x, p.tile.y);
      clearPath();
    }
  }



  public final void clearSelection()
  {
    active = true;
    selectedIndex = 0;
  }



  /**
   * With a selected unit, the fleet's own tile jumps straight to the target and the unit gets the
   * move task; otherwise the fleet itself gets it.
   */
  public final void sendMoveOrder(int tx, int ty)
  {
    if (selectedIndex > 0)
    {
      MovingActor u = units.getMountedUnit(selectedIndex);
      if (u != null)
      {
        setTilePos(tx, ty);
        clearPath();
        u.addTask(new Unit((byte) 19, (byte) 1, (byte) 3, new Point(tx, ty)));
      }

    }
    else
    {
      addTask(new Unit((byte) 19, (byte) 1, (byte) 3, new Point(tx, ty)));
    }
  }



  /**
   * Returns 2 while a unit is selected and 1 while the fleet itself is in control.
   */
  public final byte getMode()
  {
    if (selectedIndex > 0)
      return 2;
    return 1;
  }



  /**
   * Places the fleet at (ax, ay). A selected unit goes to (bx, by) and the selection ends;
   * otherwise every unit goes to (bx, by).
   */
  public final void applyOrder(int ax, int ay, int bx, int by)
  {
    setTilePos(ax, ay);
    clearPath();
    if (selectedIndex > 0)
    {
      MovingActor u = units.getMountedUnit(selectedIndex);
      active = true;
      selectedIndex = 0;
      if (u != null) {
        u.setTilePos(bx, by);
        u.clearPath();
      }
    }
    else
    {
      int count = units.size();
      for (int i = 0; i < count; i++)
      {
        MovingActor u = units.getUnit(i);
        if (u != null) {
          u.setTilePos(bx, by);
          u.clearPath();
        }
      }
    }
  }
}
