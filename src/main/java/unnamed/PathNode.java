/*
 * Search node for GameMap.findPath: a cell with its path cost, its cost-plus-distance estimate and
 * the node it was reached from.
 */
package unnamed;

public final class PathNode {

	public int x, y, cost, estimate;
	public PathNode parent;

	public PathNode(GameMap map, int x, int y) {
		this.x = x;
		this.y = y;
	}

	public PathNode(GameMap map, Point origin) {
		this.x = origin.x;
		this.y = origin.y;
	}

	public final boolean isAt(int x, int y) {
		if (x == this.x && y == this.y)
			return true;

		return false;
	}
}
