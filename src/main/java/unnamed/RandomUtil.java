/*
 * Static helpers built on one shared Random subclass instance: a bounded random integer, the
 * squared offset distance between two actors, an integer square root, and direction and point
 * transforms over directions numbered 1 to 8. In rotateDirection, direction 1 acts as the
 * identity. rotatePoint and mirrorPoint leave the new Point as constructed from p for any
 * direction outside 2 to 8.
 */
package unnamed;

import java.util.Random;

public final class RandomUtil extends Random {
	/**
	 * Subclassing Random gives access to the protected next(bits), which randomInt calls directly.
	 */
	private static RandomUtil rand= new RandomUtil();

	public RandomUtil() {
	}
	

	/**
	 * Returns a value in 0..n-1, spread evenly, and returns 0 for n <= 0.
	 */
	public static int randomInt(int n) {
		if (n <= 0)
			return 0;
		// n is a power of 2
		if ((n & -n) == n)
			return (int)((n * (long)rand.next(31)) >> 31);
		int bits;
		int val;
		do {
			bits= rand.next(31);
			val= bits % n;
		} while (bits - val + (n - 1) < 0);
		return val;
	}

	public static int distanceSquared(MovingActor actor1, MovingActor actor2) {
		if (actor1 == null || actor2 == null) {
			return -1;
		}
		// -1 marks a missing actor and cannot be confused with a real squared distance, which is
		// never below 0.
		return (actor1.offsetX - actor2.offsetX)
				* (actor1.offsetX - actor2.offsetX)
				+ (actor1.offsetY - actor2.offsetY)
				* (actor1.offsetY - actor2.offsetY);
	}

	// counts how many successive odd numbers (1, 3, 5, ...) fit into the value
	public static int squareRoot(int value) {
		// The result is the floor of the square root, because 1 + 3 + ... + (2k-1) equals k
		// squared. Example: 10 loses 1, 3 and 5, leaving 1 with counter at 3. Subtracting 7 then
		// goes negative, so 3 is returned.
		if (value <= 0)
			return 0;

		int odd = 1;
		int counter = 0;
		while (value > 0) {
			value -= odd;
			odd += 2;
			if (value < 0) {
				break;
			} else {
				counter += 1;
			}
		}
		return counter;
	}

	/**
	 * Combines two directions. Direction values outside 2..8 act as 1, and rotation values outside
	 * 2..8 return the direction unchanged. Each rotation from 2 to 8 sends 1..8 to a permutation
	 * of 1..8; for example, rotation 2 turns 2 into 1 and 3 into 4.
	 */
	public static int rotateDirection(int rotation, int direction) {
		switch (rotation) {
		case 2:
			switch (direction) {
			case 2:
				return 1;
			case 3:
				return 4;
			case 4:
				return 3;
			case 5:
				return 8;
			case 6:
				return 7;
			case 7:
				return 6;
			case 8:
				return 5;
			default:
				return 2;
			}
		case 3:
			switch (direction) {
			case 2:
				return 4;
			case 3:
				return 1;
			case 4:
				return 2;
			case 5:
				return 6;
			case 6:
				return 5;
			case 7:
				return 8;
			case 8:
				return 7;
			default:
				return 3;
			}
		case 4:
			switch (direction) {
			case 2:
				return 3;
			case 3:
				return 2;
			case 4:
				return 1;
			case 5:
				return 7;
			case 6:
				return 8;
			case 7:
				return 5;
			case 8:
				return 6;
			default:
				return 4;
			}
		case 5:
			switch (direction) {
			case 2:
				return 8;
			case 3:
				return 7;
			case 4:
				return 6;
			case 5:
				return 2;
			case 6:
				return 3;
			case 7:
				return 4;
			case 8:
				return 1;
			default:
				return 5;
			}
		case 6:
			switch (direction) {
			case 2:
				return 7;
			case 3:
				return 8;
			case 4:
				return 5;
			case 5:
				return 4;
			case 6:
				return 1;
			case 7:
				return 2;
			case 8:
				return 3;
			default:
				return 6;
			}
		case 7:
			switch (direction) {
			case 2:
				return 6;
			case 3:
				return 5;
			case 4:
				return 8;
			case 5:
				return 3;
			case 6:
				return 2;
			case 7:
				return 1;
			case 8:
				return 4;
			default:
				return 7;
			}
		case 8:
			switch (direction) {
			case 2:
				return 5;
			case 3:
				return 6;
			case 4:
				return 7;
			case 5:
				return 1;
			case 6:
				return 4;
			case 7:
				return 3;
			case 8:
				return 2;
			default:
				return 8;
			}
		default:
			switch (direction) {
			case 2:
				return 2;
			case 3:
				return 3;
			case 4:
				return 4;
			case 5:
				return 5;
			case 6:
				return 6;
			case 7:
				return 7;
			case 8:
				return 8;
			default:
				return 1;
			}
		}
	}

	/**
	 * Example: direction 2 with mapHeight 10, center (0,0) and p (2,3) gives (8,7). In case 3 the
	 * center terms cancel, so y stays p.y.
	 */
	public static Point mirrorPoint(Point p, int direction, int mapHeight,
			Point center) {
		Point itemp = new Point(p);
		switch (direction) {
		case 2:
			itemp.x = mapHeight - p.x - center.x - center.x;
			itemp.y = mapHeight - p.y - center.y - center.y;
			break;
		case 3:
			itemp.x = mapHeight - p.x - center.x - center.x;
			itemp.y = p.y - center.y + center.y;
			break;
		case 4:
			itemp.x = p.x - center.x + center.x;
			itemp.y = mapHeight - p.y - center.y - center.y;
			break;
		case 5:
			itemp.x = mapHeight - p.y - center.x - center.y;
			itemp.y = p.x - center.y + center.x;
			break;
		case 6:
			itemp.x = mapHeight - p.y - center.x - center.y;
			itemp.y = mapHeight - p.x - center.y - center.x;
			break;
		case 7:
			itemp.x = p.y - center.x + center.y;
			itemp.y = p.x - center.y + center.x;
			break;
		case 8:
			itemp.x = p.y - center.x + center.y;
			itemp.y = mapHeight - p.x - center.y - center.x;
			break;
		}
		return itemp;
	}

	/**
	 * Each case reflects coordinates against mapHeight, swaps them, or both. Example: direction 5
	 * with mapHeight 10 sends (2,3) to (3,8).
	 */
	public static Point rotatePoint(Point p, int direction, int mapHeight) {
		Point itemp = new Point(p);
		switch (direction) {
		case 2:
			itemp.x = mapHeight - p.x;
			itemp.y = mapHeight - p.y;
			break;
		case 3:
			itemp.x = mapHeight - p.x;
			itemp.y = p.y;
			break;
		case 4:
			itemp.x = p.x;
			itemp.y = mapHeight - p.y;
			break;
		case 5:
			itemp.y = mapHeight - p.x;
			itemp.x = p.y;
			break;
		case 6:
			itemp.x = mapHeight - p.y;
			itemp.y = mapHeight - p.x;
			break;
		case 7:
			itemp.x = p.y;
			itemp.y = p.x;
			break;
		case 8:
			itemp.x = mapHeight - p.y;
			itemp.y = p.x;
			break;
		}
		return itemp;
	}

}
