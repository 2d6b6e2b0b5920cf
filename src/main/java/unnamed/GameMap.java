/*
 * Shows a scrolling tile map inside the actor's rectangle and finds paths over its cells. loadMap
 * fetches a room and its images from ResourceManager, then rebuildBuffer renders the tiles around
 * the focus point into an off-screen buffer, reusing the part the old buffer held. moveFocus
 * shifts the focus and either rebuilds or only recomputes the clip that paintTerrain uses to blit
 * the buffer; paintObjects, paintUnits and paintLayer draw sprites, item tiles and the frame on
 * top. update forwards keys, advances objects and removes those in state 2. findPath runs an
 * A*-style search through openNodes and closedNodes, emptying both before it returns.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameMap extends Actor {
	/**
	 * Open search nodes, sorted by descending estimate so the cheapest is always the last element;
	 * findPath takes from the end.
	 */
	private Vector openNodes = new Vector();
	/**
	 * Expanded nodes; a cell found here with a cost no greater than a new one blocks re-adding
	 * that cell.
	 */
	private Vector closedNodes = new Vector();
	private boolean loaded;
	private Frame frame;
	/**
	 * Inclusive tile range the buffer currently holds; -1 in all four means no tiles are held, so
	 * the next rebuild draws every tile.
	 */
	private int minTileX, minTileY, maxTileX, maxTileY;
	/**
	 * Tiles from the focus tile to the buffer edge, set on the first build to size / 32 + 3; width
	 * 176 gives 8, so the buffer is 17 tiles (272 pixels) wide.
	 */
	private int tileRadiusX, tileRadiusY;
	/**
	 * Focus in map pixels, shown at the centre of the rectangle; moveFocus keeps it at least 8
	 * pixels from every map edge.
	 */
	private int focusX, focusY;
	private TileLayer tileMap;
	/**
	 * buffer and spareBuffer are the same size and swap roles on each rebuild, so the old image
	 * can still be read while the new one is drawn.
	 */
	private Image buffer, spareBuffer, terrainImage, unitImage;
	private int centerX, centerY;
	/**
	 * Visible part of the buffer in buffer pixels, where right and bottom are end offsets rather
	 * than widths; set by computeClip.
	 */
	private int clipLeft, clipTop, clipRight, clipBottom;
	/**
	 * Screen position where the clip's top-left corner is drawn.
	 */
	private int screenX, screenY;
	/**
	 * Caller's clip, saved by beginClip for endClip to restore.
	 */
	private int savedClipLeft, savedClipTop, savedClipWidth, savedClipHeight;
	private Vector objects;
	public int mapId;
	public boolean enabled;
	/**
	 * Objects collected during update and removed after the pass over objects.
	 */
	public Vector pendingRemoval;
    /**
     * TileInfo entries collected from the room for the current tile range; paintUnits redraws them
     * on every paint.
     */
    private Vector dirtyTiles;

	public GameMap(int id, int ownerId, int x, int y, int width, int height) {
        super(ownerId, x, y, width, height, true);
		this.objects = new Vector();
		// Screen centre of the rectangle, where the focus point is drawn.
		this.centerX = x + (width / 2);
		this.centerY = y + (height / 2);
		this.dirtyTiles = new Vector();
		this.frame = new Frame(x, y, width, height);
		this.enabled = true;
		this.pendingRemoval = new Vector();

		// Loaded last because rebuildBuffer reads width, height and dirtyTiles, which are set
		// above.
		this.loadMap(id);
	}

	public final String describeTile(int x, int y) {
		// Returns an empty string while no room is loaded.
		if (this.tileMap == null)
			return "";

		return this.tileMap.getCellName(x, y);
	}

	public final void addObject(TimedSprite object) {
		if (object == null )
			return;

		this.objects.addElement(object);
	}

	public void onSignal(byte event) {
	}

	public void onMessage(Object message) {
	}

	/**
	 * Saves the current clip and limits drawing to this rectangle; it must be paired with endClip,
	 * and a second beginClip before endClip overwrites the saved clip.
	 */
	public final void beginClip(Graphics graphics) {
		this.savedClipLeft = graphics.getClipX();
		this.savedClipTop = graphics.getClipY();
		this.savedClipWidth = graphics.getClipWidth();
		this.savedClipHeight = graphics.getClipHeight();

		graphics.setClip(this.x, this.y, this.width, this.height);
	}

	public final void endClip(Graphics graphics) {
		graphics.setClip(this.savedClipLeft, this.savedClipTop, this.savedClipWidth, this.savedClipHeight);
	}

	public final void paintTerrain(Graphics graphics) {
		// Nothing is painted while disabled or inactive, or until a room is loaded and the buffer
		// exists.
		if (!this.enabled || !this.loaded || !this.active || this.buffer == null)
			return;

		// Clears to black first, so any part of the view beyond the buffer, as near a map edge,
		// shows black.
		graphics.setColor(0);
		graphics.fillRect(this.x, this.y, this.width, this.height);

		// Blits only the clip part of the buffer: with focus 200, width 176 and buffer tiles
		// 4..20, source x runs from 48 to 224 and lands at x.
		ImageDraw.drawImageClipped(graphics, this.buffer
		, this.clipLeft, this.clipTop
		, this.clipRight - this.clipLeft, this.clipBottom - this.clipTop
		, this.screenX, this.screenY);

		this.paintTiles(graphics, true);
	}

	public final void paintObjects(Graphics graphics) {
		if (!this.enabled || !this.loaded || !this.active || this.buffer == null)
			return;

		int i = 0, limit = this.objects.size();

		while (i < limit) {
			TimedSprite object;

			if ((object = (TimedSprite)this.objects.elementAt(i)) != null) {
				// Each object's x2/y2 is in map pixels; adding the offsets maps it to the screen.
				object.setPosition(this.getOffsetX() + object.x2, this.getOffsetY() + object.y2);
				object.paintFrame(graphics);
			}

			i++;
		}
	}

	public final void paintUnits(Graphics graphics) {
		if (!this.enabled || !this.loaded || !this.active || this.buffer == null)
			return;

		// Item tiles are drawn first, then the frame over them.
		this.paintTiles(graphics, false);

		this.frame.drawFrame(graphics);
	}

	private void paintTiles(final Graphics graphics, final boolean terrain) {
		if (!this.enabled || !this.loaded || !this.active || this.buffer == null)
			return;

		// Terrain pass: overlays every cell in the buffered range whose attribute is positive,
		// taking a 16x16 cell of unitImage at the column and row the room gives for that
		// attribute; cells whose sheet position lies outside the image are skipped.
		if (terrain) {
			int x = this.minTileX, y;
			int tileId;

			byte renderFlags;

			int fixWidth;
			int fixHeight;

			while (x <= this.maxTileX) { // columns
				y = this.minTileY;

				while (y <= this.maxTileY) { // rows
					if ((renderFlags = this.tileMap.getTileAttr(x, y)) > 0) {
						fixWidth = this.tileMap.getFrameWidth(renderFlags);
						fixHeight = this.tileMap.getFrameHeight(renderFlags);

						if ((fixWidth >= 0) && (fixWidth * 16) <= this.unitImage.getWidth()) if ((fixHeight >= 0) && (fixHeight * 16) <= this.unitImage.getHeight()) {
							try {
								tileId = this.tileMap.getSpriteId(x, y);

								int rotation = AnimatedSprite.invertOrientation(tileId);

								// screenX - clipLeft plus the tile's buffer position gives the
								// same screen spot the buffer blit gave that tile; drawFlipped
								// gets true when the inverted orientation is 2.
								ImageDraw.drawFlipped(graphics
								, this.unitImage
								, fixWidth * 16, fixHeight * 16, 16, 16
								, this.screenX - this.clipLeft + ((x - this.minTileX) * 16), this.screenY - this.clipTop + ((y - this.minTileY) * 16)
								, rotation == 2);
							} catch (Throwable t) {
								// A failing tile only records its message in debugText with an M
								// prefix, and the loop goes on with the next cell.
								GameScreen.debugText = "M" + t.getMessage();

								t.printStackTrace();
							}
						}
					}

					y++;
				}

				x++;
			}

			return;
		}

		// Item pass: draws each collected TileInfo the same way, using its own id and rotation
		// instead of reading the room.
		int i = 0, limit = this.dirtyTiles.size();

		while (i < limit) {
			int fixWidth;
			int fixHeight;
			int rotation;
			int tileX;
			int tileY;

			TileInfo info;

			info = (TileInfo)this.dirtyTiles.elementAt(i++);

			fixWidth = this.tileMap.getFrameWidth(info.id);
			fixHeight = this.tileMap.getFrameHeight(info.id);
			tileX = info.x;
			tileY = info.y;

			try {
				rotation = AnimatedSprite.invertOrientation(info.rotation);

				ImageDraw.drawFlipped(graphics
				, this.unitImage
				, fixWidth * 16, fixHeight * 16, 16, 16
				, this.screenX - this.clipLeft + ((tileX - this.minTileX) * 16), this.screenY - this.clipTop + ((tileY - this.minTileY) * 16)
				, rotation == 2);
			} catch (Throwable t) {
				GameScreen.debugText = "M" + t.getMessage();

				t.printStackTrace();
			}
		}
	}

	public final int getOffsetX() {
		// Adding this to a map x gives the screen x: with centerX 88 and focusX 200, map x 200
		// lands at 88.
		return this.centerX - this.focusX;
	}

	public final int getOffsetY() {
		return this.centerY - this.focusY;
	}

	public void update(long time, int keys, int typed, boolean first) {
		TimedSprite object;

		int i = 0, limit;

		// Subclasses get the keys before objects advance.
		this.onKey(keys, typed, first);

		i = 0;
		limit = this.objects.size();

		while (i < limit) {
			if ((object = (TimedSprite)this.objects.elementAt(i)) != null) {
				// Objects in state 2 are queued rather than removed here, so removal does not
				// shift the indices of this loop.
				if (object.isState((byte)2))
					this.pendingRemoval.addElement(object);

				else
					object.update(time);
			}

			i++;
		}

		i = 0;
		limit = this.pendingRemoval.size();

		while (i < limit) {
			if ((object = (TimedSprite)this.pendingRemoval.elementAt(i)) != null)
				this.objects.removeElement(object);

			i++;
		}

		// limit now holds the queue size, so the queue is cleared only when something was queued.
		if (limit > 0)
			this.pendingRemoval.removeAllElements();

		this.frame.animate(time);
	}

	public void onKey(int keys, int typed, boolean first) {

	}

	public final boolean loadMap(int id) {
		// loaded goes false first, so a failed load leaves the map unpainted with tileMap null.
		this.loaded = false;
		this.terrainImage = null;
		this.tileMap = null;

		this.loaded = ResourceManager.loadRoom(id);

		if (this.loaded) {
			this.mapId = id;
			this.tileMap = ResourceManager.getRoom(id);
			this.terrainImage = ResourceManager.getImage(this.tileMap.getCellTableWidth());
			this.unitImage = ResourceManager.getImage(this.tileMap.getTileSetWidth());
			// Focus resets to (8, 8), the lowest point moveFocus allows.
			this.focusX = 8;
			this.focusY = 8;
			// No tile of a buffer drawn before this load is kept.
			this.minTileX = this.minTileY = this.maxTileX = this.maxTileY = -1;

			this.rebuildBuffer();
		}

		return this.loaded;
	}

	public final void unloadMap() {
		this.loaded = false;

		this.terrainImage = null;
		this.tileMap = null;
		// Dropping both buffers makes the next rebuildBuffer recreate them and recompute the tile
		// radii from the current size.
		this.buffer = null;
		this.spareBuffer = null;
		this.terrainImage = null;
		this.unitImage = null;
	}

	public final boolean moveFocus(int x, int y) {
		if (!this.enabled)
			return false;

		// Rejects a focus nearer than 8 pixels to any map edge; a 40-tile-wide map allows x from 8
		// to 632. The focus is left unchanged on false.
		if (x < 8 || x > this.tileMap.getWidth() * 16 - 8 || y < 8 || y > this.tileMap.getHeight() * 16 - 8)
			return false;

		this.focusX = x;
		this.focusY = y;

		// Rebuilds only when the focus nears the buffer edge; otherwise the same buffer is just
		// clipped differently.
		if (this.isFocusOutsideBuffer())
			this.rebuildBuffer();

		else
			this.computeClip();

		return true;
	}

	private boolean isFocusOutsideBuffer() {
		// Each test uses the range a rebuild would give, pulled 3 tiles inward; if that reaches or
		// passes the current buffer edge, a rebuild is due. With radius 8 and buffer tiles 4..20,
		// focus tile 9 gives 9 - 5 = 4 and triggers it. When the buffer already starts at tile 0,
		// the clamped value equals it and the test is true.
		int newMinTileX = (this.focusX / 16) - this.tileRadiusX + 3;

		if (newMinTileX < 0)
			newMinTileX = 0;

		if (newMinTileX <= this.minTileX)
			return true;

		int newMinTileY = (this.focusY / 16) - this.tileRadiusY + 3;

		if (newMinTileY < 0)
			newMinTileY = 0;

		if (newMinTileY <= this.minTileY)
			return true;

		int newMaxTileX = (this.focusX / 16) + this.tileRadiusX - 3;

		if (newMaxTileX > this.tileMap.getWidth() - 1)
			newMaxTileX = this.tileMap.getWidth() - 1;

		if (newMaxTileX >= this.maxTileX)
			return true;

		int newMaxTileY = (this.focusY / 16) + this.tileRadiusY - 3;

		if (newMaxTileY > this.tileMap.getHeight() - 1)
			newMaxTileY = this.tileMap.getHeight() - 1;

		if (newMaxTileY >= this.maxTileY)
			return true;

		return false;
	}

	// Copies the part still visible from the previous buffer and draws only the newly exposed tiles.
	private void rebuildBuffer() {
		// Sized once, at the first build: the radius is half the view in tiles plus 3 spare tiles,
		// so the buffer spans 2 * radius + 1 tiles each way.
		if (this.buffer == null) {
			this.tileRadiusX = (this.width / 32) + 3;
			this.tileRadiusY = (this.height / 32) + 3;

			this.buffer = Image.createImage((1 + (2 * this.tileRadiusX)) * 16, (1 + (2 * this.tileRadiusY)) * 16);
			this.spareBuffer = Image.createImage(this.buffer.getWidth(), this.buffer.getHeight());

			this.minTileX = -1;
			this.minTileY = -1;
			this.maxTileX = -1;
			this.maxTileY = -1;
		}

		int oldMinTileX = this.minTileX;
		int oldMinTileY = this.minTileY;
		int oldMaxTileX = this.maxTileX;
		int oldMaxTileY = this.maxTileY;

		// New range centred on the focus tile and clamped to the map; the old range saved above is
		// used to find the overlap.
		this.minTileX = (this.focusX / 16) - this.tileRadiusX;
		this.minTileY = (this.focusY / 16) - this.tileRadiusY;
		this.maxTileX = (this.focusX / 16) + this.tileRadiusX;
		this.maxTileY = (this.focusY / 16) + this.tileRadiusY;

		if (this.minTileX < 0) this.minTileX = 0;
		if (this.minTileY < 0) this.minTileY = 0;

		if (this.maxTileX > this.tileMap.getWidth() - 1)
			this.maxTileX = this.tileMap.getWidth() - 1;

		if (this.maxTileY > this.tileMap.getHeight() - 1)
			this.maxTileY = this.tileMap.getHeight() - 1;

		this.computeClip();

		// Without a terrain image the range and clip are updated, but the buffer contents stay as
		// they were.
		if (this.terrainImage == null)
			return;

		// Swap: the old image becomes spareBuffer, the copy source, and the former spare is
		// cleared and becomes the new buffer.
		Image tempBuffer = this.spareBuffer;

		this.spareBuffer = this.buffer;
		this.buffer = tempBuffer;

		Graphics graphics;

		graphics = this.buffer.getGraphics();
		graphics.setColor(0);
		graphics.fillRect(0, 0, this.buffer.getWidth(), this.buffer.getHeight());

		// Overlap of the old and new ranges; it is empty when they don't intersect, as after a
		// load when the old range is -1.
		int loopStartX = (oldMinTileX >= this.minTileX)? oldMinTileX: this.minTileX;
		int loopStartY = (oldMinTileY >= this.minTileY)? oldMinTileY: this.minTileY;
		int loopEndX = (oldMaxTileX <= this.maxTileX)? oldMaxTileX: this.maxTileX;
		int loopEndY = (oldMaxTileY <= this.maxTileY)? oldMaxTileY: this.maxTileY;
		int sourceX = 0, sourceY = 0, bufferX = 0, bufferY = 0;

		if (loopEndX >= loopStartX && loopEndY >= loopStartY) {
			// When moving right or down, the copy starts inside the old buffer; when moving left
			// or up, it lands further into the new one. Old 4..20 and new 6..22 give source 32,
			// destination 0 and a width of 240 pixels.
			sourceX = (oldMinTileX >= this.minTileX)? 0: (this.minTileX - oldMinTileX) * 16;
			sourceY = (oldMinTileY >= this.minTileY)? 0: (this.minTileY - oldMinTileY) * 16;

			bufferX = (oldMinTileX >= this.minTileX)? -(this.minTileX - oldMinTileX) * 16: 0;
			bufferY = (oldMinTileY >= this.minTileY)? -(this.minTileY - oldMinTileY) * 16: 0;

			ImageDraw.drawImageClipped(graphics, this.spareBuffer
			, sourceX, sourceY
			, ((loopEndX - loopStartX) + 1) * 16, ((loopEndY - loopStartY) + 1) * 16
			, bufferX, bufferY);
		}

		int tileX = this.minTileX, tileY; 
		int frame;

		while (tileX <= this.maxTileX) {
			tileY = this.minTileY;

			while (tileY <= this.maxTileY) {
				// Only tiles outside the old range are drawn, since the overlap was copied.
				if (tileX < oldMinTileX || tileY < oldMinTileY || tileX > oldMaxTileX || tileY > oldMaxTileY) {
					try {
						frame = this.tileMap.getSpriteFrame(tileX, tileY);										
						frame = AnimatedSprite.invertOrientation(frame);		
						this.tileMap.getTile(tileX, tileY);
	
						ImageDraw.drawRegionSafe(graphics, this.terrainImage
						, this.tileMap.getCellWidthAt(tileX, tileY) * 16, this.tileMap.getCellHeightAt(tileX, tileY) * 16, 16, 16
						, frame, (tileX - this.minTileX) * 16, (tileY - this.minTileY) * 16);	
					} catch (Throwable t) {
						GameScreen.debugText = "M" + t.getMessage();
						
						t.printStackTrace();
					}
				}

				tileY++;
			}

			tileX++;
		}

		// Item tiles are collected again for the new range, replacing the previous list.
		this.dirtyTiles.removeAllElements();
		this.tileMap.collectItems(this.dirtyTiles, this.minTileX, this.minTileY, this.maxTileX, this.maxTileY);
	}

	/**
	 * Works out which part of the buffer falls inside the view and where it goes on screen. If the
	 * buffer starts before the view, the clip begins inside it and lands at x; otherwise the clip
	 * starts at 0 and lands further in. Focus 8 with width 176 gives a view of -80..96 and a
	 * buffer of 0..144, so the clip is 0..96, drawn at x + 80.
	 */
	private void computeClip() {
		int bufferStartX = this.minTileX * 16;
		int bufferStartY = this.minTileY * 16;
		int viewStartX = this.focusX - (this.width / 2);
		int viewStartY = this.focusY - (this.height / 2);
		int bufferEndX = (this.maxTileX + 1) * 16;
		int bufferEndY = (this.maxTileY + 1) * 16;
		int viewEndX = this.focusX + this.width / 2;
		int viewEndY = this.focusY + this.height / 2;

		this.clipLeft = 0;
		this.clipTop = 0;
		this.clipRight = 0;
		this.clipBottom = 0;
		this.screenX = this.x;
		this.screenY = this.y;

		if (bufferStartX < viewStartX) {
			this.clipLeft = viewStartX - bufferStartX;
			this.screenX = this.x;
		}

		else {
			this.clipLeft = 0;
			this.screenX = this.x + (bufferStartX - viewStartX);
		}

		if (bufferStartY < viewStartY) {
			this.clipTop = viewStartY - bufferStartY;
			this.screenY = this.y;
		}

		else {
			this.clipTop = 0;
			this.screenY = this.y + (bufferStartY - viewStartY);
		}

		// The right end is the nearer of the buffer end and the view end, in buffer pixels.
		if (bufferEndX < viewEndX)
			this.clipRight = bufferEndX - bufferStartX;

		else
			this.clipRight = viewEndX - bufferStartX;

		if (bufferEndY < viewEndY)
			this.clipBottom = bufferEndY - bufferStartY;

		else
			this.clipBottom = viewEndY - bufferStartY;
	}

	/**
	 * Cells outside the map are never passable. Mode 1 may enter cells flagged 0 or 1; mode 2 may
	 * enter only cells flagged 2.
	 */
	public boolean canMoveOn(MovingActor entity, int x, int y) {
		if (x < 0)
			return false;

		if (y < 0)
			return false;

		if (x > this.tileMap.getWidth() - 1)
			return false;

		if (y > this.tileMap.getHeight() - 1)
			return false;

		byte flags = this.tileMap.getFlags(x, y);

		if (entity.getMode() == 1 && (flags == 1 || flags == 0))
			return true;

		if (entity.getMode() == 2 && flags == 2)
			return true;

		return false;
	}

	/**
	 * Mode 2 may land only on cells flagged 0 or 1; any other mode never can.
	 */
	public final boolean canLandOn(MovingActor entity, int x, int y) {
		if (x < 0)
			return false;

		if (y < 0)
			return false;

		if (x > this.tileMap.getWidth() - 1)
			return false;

		if (y > this.tileMap.getHeight() - 1)
			return false;

		byte flags = this.tileMap.getFlags(x, y);

		if (entity.getMode() == 2 && (flags == 1 || flags == 0))
			return true;

		return false;
	}

	/**
	 * Same rule as canMoveOn, keyed by a kind byte instead of an entity's mode.
	 */
	public boolean canPass(byte unitKind, int x, int y) {
		if (x < 0)
			return false;

		if (y < 0)
			return false;

		if (x > this.tileMap.getWidth() - 1)
			return false;

		if (y > this.tileMap.getHeight() - 1)
			return false;

		byte flags = this.tileMap.getFlags(x, y);

		if (unitKind == 1 && (flags == 1 || flags == 0))
			return true;

		if (unitKind == 2 && flags == 2)
			return true;

		return false;
	}

	/**
	 * Adds or improves the node for cell (x, y). It is dropped when cost has reached limit, when
	 * the cell can't be entered, or when an open or closed node for it has a cost no greater; a
	 * costlier existing node is removed first.
	 */
	private final void expandNode(MovingActor entity, int x, int y, int cost, int targetX, int targetY, int limit, PathNode parent) {
		if (cost >= limit)
			return;

		if (!this.canMoveOn(entity, x, y))
			return;

		int i = 0, size = this.openNodes.size();
		PathNode node;
		PathNode other;

		while (i < size) {
			if (!(node = (PathNode)this.openNodes.elementAt(i)).isAt(x, y))
				i++;

			else {
				if (node.cost <= cost)
					return;

				this.openNodes.removeElementAt(i);

				break;
			}
		}

		i = 0;
		size = this.closedNodes.size();

		while (i < size) {
			if (!(node = (PathNode)this.closedNodes.elementAt(i)).isAt(x, y))
				i++;

			else {
				if (node.cost <= cost)
					return;

				this.closedNodes.removeElementAt(i);

				break;
			}
		}

		node = new PathNode(this, x, y);
		node.parent = parent;
		node.cost = cost;
		// The estimate is cost plus Manhattan distance to the target: cost 3 at (2, 5) toward (6,
		// 1) gives 3 + 4 + 4 = 11.
		node.estimate = cost + (((targetX > x)? (targetX - x): (x - targetX)) + ((targetY > y)? (targetY - y): (y - targetY)));

		size = this.openNodes.size();

		i = 0;

		// open list is kept sorted so that the lowest estimate is the last element
		while (i < size) {
			// Inserted before the first smaller estimate, so among equal estimates the newest sits
			// nearest the end and is taken first.
			if ((other = (PathNode)this.openNodes.elementAt(i)).estimate < node.estimate) {
				this.openNodes.insertElementAt(node, i);

				break;
			}

			i++;
		}

		if (i >= size)
			this.openNodes.addElement(node);
	}

	// Returns the first step from source towards destination, or null when no path is found.
	public final Point findPath(MovingActor entity, Point source, Point destination, int limit, int targetRadius, int areaRadius, Vector nodes) {
		PathNode node;

		Point next;

		int index, size;

		// The start node has cost 0 and is not checked with canMoveOn.
		this.openNodes.addElement(new PathNode(this, source));

		while (this.openNodes.size() > 0) {
			size  = this.openNodes.size();
			index = size - 1;
			node  = (PathNode)this.openNodes.lastElement();

			this.openNodes.removeElementAt(index);

			// Done once the node is within targetRadius of the destination.
			if (destination.isWithinRadiusAt(node.x, node.y, targetRadius)) {
				next = null;

				// Walks parents back to the source; next ends as the cell adjacent to the source,
				// and nodes receives the path from the goal back to that first step. If the source
				// itself is accepted, nothing is walked and null comes back, the same as for no
				// path.
				while (!node.isAt(source.x, source.y)) {
					next = new Point(node.x, node.y);

					if (nodes != null)
						nodes.addElement(next);

					node = node.parent;
				}

				this.openNodes.removeAllElements();
				this.closedNodes.removeAllElements();

				return next;
			}

			// Mode 2 also tries the four diagonals, before the straight moves; every step costs 1.
			if (entity.getMode() == 2) {
				// areaRadius 0 leaves the search unbounded, a positive value keeps it within that
				// radius of the source, and a negative value blocks every neighbour.
				if (areaRadius == 0 || (areaRadius > 0 && source.isWithinRadiusAt(node.x + 1, node.y + 1, areaRadius)))
					this.expandNode(entity, node.x + 1, node.y + 1, node.cost + 1, destination.x, destination.y, limit, node);

				if (areaRadius == 0 || (areaRadius > 0 && source.isWithinRadiusAt(node.x + 1, node.y - 1, areaRadius)))
					this.expandNode(entity, node.x + 1, node.y - 1, node.cost + 1, destination.x, destination.y, limit, node);

				if (areaRadius == 0 || (areaRadius > 0 && source.isWithinRadiusAt(node.x - 1, node.y + 1, areaRadius)))
					this.expandNode(entity, node.x - 1, node.y + 1, node.cost + 1, destination.x, destination.y, limit, node);

				if (areaRadius == 0 || (areaRadius > 0 && source.isWithinRadiusAt(node.x - 1, node.y - 1, areaRadius)))
					this.expandNode(entity, node.x - 1, node.y - 1, node.cost + 1, destination.x, destination.y, limit, node);
			}

			if (areaRadius == 0 || (areaRadius > 0 && source.isWithinRadiusAt(node.x + 1, node.y, areaRadius)))
				this.expandNode(entity, node.x + 1, node.y, node.cost + 1, destination.x, destination.y, limit, node);

			if (areaRadius == 0 || (areaRadius > 0 && source.isWithinRadiusAt(node.x, node.y + 1, areaRadius)))
				this.expandNode(entity, node.x, node.y + 1, node.cost + 1, destination.x, destination.y, limit, node);

			if (areaRadius == 0 || (areaRadius > 0 && source.isWithinRadiusAt(node.x - 1, node.y, areaRadius)))
				this.expandNode(entity, node.x - 1, node.y, node.cost + 1, destination.x, destination.y, limit, node);

			if (areaRadius == 0 || (areaRadius > 0 && source.isWithinRadiusAt(node.x, node.y - 1, areaRadius)))
				this.expandNode(entity, node.x, node.y - 1, node.cost + 1, destination.x, destination.y, limit, node);

			// Closing the node after expansion lets a later, cheaper route to it replace it in
			// expandNode.
			this.closedNodes.addElement(node);
		}

		// The search ran out: there is no route, or every frontier reached limit.
		this.openNodes.removeAllElements();
		this.closedNodes.removeAllElements();

		return null;
	}

	public void onUnitMoved(MovingActor entity, int cost, int nextCell) {
	}

	public final void paintLayer(Graphics graphics, IntMap sprites, byte phase) {
		if (!this.enabled || !this.loaded || !this.active || this.buffer == null)
			return;

		if (sprites == null)
			return;

		// Walks the map's value array up to its size; null slots are skipped, and each actor
		// paints its part for the given phase.
		int iterator = 0, size = sprites.size;
		MovingActor actor;

		Object keys[] = sprites.values;

		while (iterator < size) {
			if ((actor = (MovingActor)keys[iterator]) != null)
				actor.paintEdge(phase, graphics);

			iterator++;
		}
	}

	/**
	 * Turning on reloads the last mapId, which rebuilds the buffers; turning off frees them.
	 */
	public final void setActive(boolean active) {
		this.enabled = active;

		if (this.enabled)
			this.loadMap(this.mapId);

		else
			this.unloadMap();
	}
}
