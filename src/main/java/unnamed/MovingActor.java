/*
 * Drives a map actor that is built from a data stream and moves in pixel steps between 16-pixel
 * tiles. Each update call may expire a timed state, take a direction from key bits, run the head
 * of a task queue, slide toward the current target tile and then advance the animation. Key input
 * and tasks only set target or push cells onto path; moveTowardTarget, through computeNextStep,
 * pops path cells from the end and moves offsetX/offsetY by at most speed per axis. moveTo turns
 * the pixel position into the current tile and reports tile changes to the map, which also answers
 * every walkability check. Painting picks an orientation and mirror flag from state and facing.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class MovingActor extends AnimatedSprite {
   /**
    * Time of the last setState call; update uses it to drop state 2 back to 0 after 800 ms.
    */
   public long actionTime;
   public GameMap map;
   /**
    * Id read from the stream, copied into the sprite id and into initialId, which keeps this first
    * value if a subclass overwrites id2.
    */
   public int id2;
   /**
    * 1 by default; mode 2 allows diagonal random steps in task kind 20, and only mode 1 shows the
    * idle frame in paintEdge.
    */
   public byte mode;
   /**
    * 0 lets keys and movement run; 1, 2 and 3 stop movement and clear the path, and 3 is what
    * isBusy reports.
    */
   public byte state;
   public boolean active2;
   /**
    * One of eight directions as getFacingDelta lays them out; a value outside 0 to 7 gives a zero
    * delta and leaves the animation unchanged.
    */
   public byte facing;
   /**
    * Pixel position of the actor's center in map coordinates; moveTo derives tile from it.
    */
   public int offsetX;
   public int offsetY;
   /**
    * Home tile read from the stream; later moves change tile, not these fields.
    */
   public int tileX;
   public int tileY;
   /**
    * Largest pixel change per axis in one moveTowardTarget call.
    */
   public int speed;
   public String text;
   public int team;
   /**
    * Queue of Unit tasks; runTask only ever works on the first element.
    */
   public Vector tasks;
   /**
    * Cells still to visit, used as a stack: computeNextStep takes the last element first.
    */
   public Vector path;
   public Point tile;
   /**
    * Tile currently being walked to; clearPath resets it to the current tile so movement settles
    * on that tile's center.
    */
   public Point target;
   public Image label;
   /**
    * Half the measured label text width, used to center the label over offsetX.
    */
   public int labelHalfWidth;
   public boolean visible;
   public long startTime;
   public long timer;
   public byte phase;
   public int pendingCount;
   public int initialId;
   public boolean reportMoves;
   public boolean alive;
   /**
    * GameScreen.now when the actor last moved; paintEdge switches to the idle frame 300 ms after
    * it.
    */
   public long lastActionTick;

   /**
    * Reads six ints in this order: id, team, home column, home row, sprite sheet id and speed;
    * subclasses read their own fields right after, so this order is part of the stream format. map
    * stays null until attachToMap.
    */
   public MovingActor(DataInputStream stream) throws IOException {
      super(GameScreen.current, 0, 0, 0, 0, 0, 0, true);
      this.label = null;
      this.labelHalfWidth = 0;
      this.timer = 0L;
      this.phase = 0;
      this.pendingCount = 0;
      this.reportMoves = true;
      this.alive = true;
      this.lastActionTick = 0L;
      this.id2 = stream.readInt();
      this.initialId = this.id2;
      this.map = null;
      this.team = stream.readInt();
      this.mode = 1;
      this.state = 0;
      this.active2 = false;
      this.tileX = stream.readInt();
      this.tileY = stream.readInt();
      this.sheetId = stream.readInt();
      super.loadSheet(this.sheetId);
      super.id = this.id2;
      this.offsetX = 0;
      this.offsetY = 0;
      this.text = "";
      this.speed = stream.readInt();
      this.tasks = new Vector();
      this.path = new Vector();
      this.target = null;
      // tile already equals the home tile here while offsetX/offsetY are still 0; attachToMap
      // brings the pixel position in line.
      this.tile = new Point(this.tileX, this.tileY);
      this.startTime = 0L;
      this.refreshLabel();
      this.visible = true;
   }

   public int getId() {
      return this.id2;
   }

   public int getSpeed() {
      return this.speed;
   }

   public final boolean isBusy() {
      return this.state == 3;
   }

   /**
    * States 1, 2 and 3 drop any route and restart the animation at frame 0 so the actor stops on
    * its current tile; state 0 keeps the path.
    */
   public final void setState(byte newState, long time) {
      this.state = newState;
      this.actionTime = time;
      if(this.state == 2 || this.state == 3 || this.state == 1) {
         this.clearPath();
         this.setFrame(0, time);
      }

   }

   public final void setText(String value) {
      this.text = value;
      this.refreshLabel();
   }

   /**
    * moveTo only reports a tile change, and tile already equals the home tile, so the explicit
    * notifyMoved makes sure the new map learns this actor's cell.
    */
   public final void attachToMap(GameMap newMap) {
      this.map = newMap;
      this.setTilePos(this.tileX, this.tileY);
      this.notifyMoved(this.tileX, this.tileY);
   }

   public void setVisible(boolean value) {
      this.visible = value;
   }

   public final boolean hasTasks() {
      return this.tasks.size() > 0;
   }

   /**
    * True when any queued task is not isTeamB; purgeDoneTasks removes exactly the isTeamB ones.
    */
   public final boolean hasPendingTask() {
      int count = this.tasks.size();

      for(int index = 0; index < count; ++index) {
         Unit task;
         if(!(task = (Unit)this.tasks.elementAt(index)).isTeamB()) {
            return true;
         }
      }

      return false;
   }

   /**
    * Adding an isTeamA task first drops every isTeamB task, so fewer tasks sit ahead of it in the
    * queue.
    */
   public final void addTask(Unit task) {
      if(task.isTeamA()) {
         this.purgeDoneTasks();
      }

      this.tasks.addElement(task);
   }

   public final void removeTask(Unit task) {
      this.tasks.removeElement(task);
   }

   public final void purgeDoneTasks() {
      // walk backwards so removals do not shift elements not yet visited
      for(int index = this.tasks.size() - 1; index >= 0; --index) {
         Unit task;
         if((task = (Unit)this.tasks.elementAt(index)).isTeamB()) {
            this.tasks.removeElementAt(index);
         }
      }

      this.tasks.trimToSize();
   }

   /**
    * Order matters: key input and tasks set target or path before moveTowardTarget consumes them
    * in the same call. Example: after setState(2, 1000), the first update with now above 1800
    * returns to state 0.
    */
   public void update(long now, int keys, int typed, boolean first) {
      if(this.state == 2 && this.actionTime + (long)800 < now) {
         this.setState((byte)0, now);
      }

      this.chooseStep(now, keys, first);
      this.runTask(now);
      this.moveTowardTarget();
      super.updateAnimation(now);
   }

   /**
    * Sets target straight to a neighbouring tile only for the active, visible, idle actor on an
    * enabled map when the caller passes first; the pixel motion happens later in moveTowardTarget.
    */
   public void chooseStep(long now, int keys, boolean first) {
      if(this.map != null && this.map.enabled && this.active2 && this.visible && this.state == 0) {
         // With two or more queued tasks, direction bits are ignored. Only one bit is honoured per
         // call, checked in the order down, up, left, right.
         if(first && this.tasks.size() < 2) {
            if((keys & GameCanvas.DOWN_PRESSED) != 0) {
               if(this.canStepTo(this.tile.x, this.tile.y + 1)) {
                  this.clearPath();
                  this.target = new Point(this.tile.x, this.tile.y + 1);
                  this.facing = 6;
               }
            } else if((keys & GameCanvas.UP_PRESSED) != 0) {
               if(this.canStepTo(this.tile.x, this.tile.y - 1)) {
                  this.clearPath();
                  this.target = new Point(this.tile.x, this.tile.y - 1);
                  this.facing = 2;
               }
            } else if((keys & GameCanvas.LEFT_PRESSED) != 0) {
               if(this.canStepTo(this.tile.x - 1, this.tile.y)) {
                  this.clearPath();
                  this.target = new Point(this.tile.x - 1, this.tile.y);
                  this.facing = 0;
               }
            } else if((keys & GameCanvas.RIGHT_PRESSED) != 0 && this.canStepTo(this.tile.x + 1, this.tile.y)) {
               this.clearPath();
               this.target = new Point(this.tile.x + 1, this.tile.y);
               this.facing = 4;
            }
         }

      }
   }

   /**
    * Kinds 1 to 4 push one neighbouring cell and set facing, 12 plans a route, 19 steps or jumps
    * to the owner cell, and 20 swaps itself for a random one-step task. Any other kind stays at
    * the head untouched, which holds up every task behind it.
    */
   public void runTask(long now) {
      if(this.tasks.size() == 0) {
         return;
      }

      Unit task;
      if((task = (Unit)this.tasks.firstElement()) != null) {
         switch(task.kind) {
         // Kinds 1 to 4 share one pattern: the not-done pass calls finish and pushes the step if
         // the cell is open; in the isDone branch the task stays at the head until the actor
         // reaches target, then is removed.
         case 1:
            if(task.isDone()) {
               if(this.atTarget()) {
                  this.removeTask(task);
               }

               return;
            }

            // A blocked cell pushes nothing, but the actor still turns to face that way.
            task.finish();
            if(this.canStepTo(this.tile.x - 1, this.tile.y)) {
               this.clearPath();
               this.path.addElement(new Point(this.tile.x - 1, this.tile.y));
            }

            this.facing = 0;
            return;
         case 2:
            if(task.isDone()) {
               if(this.atTarget()) {
                  this.removeTask(task);
               }

               return;
            }

            task.finish();
            if(this.canStepTo(this.tile.x + 1, this.tile.y)) {
               this.clearPath();
               this.path.addElement(new Point(this.tile.x + 1, this.tile.y));
            }

            this.facing = 4;
            return;
         case 3:
            if(task.isDone()) {
               if(this.atTarget()) {
                  this.removeTask(task);
               }

               return;
            }

            task.finish();
            if(this.canStepTo(this.tile.x, this.tile.y - 1)) {
               this.clearPath();
               this.path.addElement(new Point(this.tile.x, this.tile.y - 1));
            }

            this.facing = 2;
            return;
         case 4:
            if(task.isDone()) {
               if(this.atTarget()) {
                  this.removeTask(task);
               }

               return;
            }

            task.finish();
            if(this.canStepTo(this.tile.x, this.tile.y + 1)) {
               this.clearPath();
               this.path.addElement(new Point(this.tile.x, this.tile.y + 1));
            }

            this.facing = 6;
            return;
         // findPath fills path for the route to the owner cell and a null result drops the task; a
         // missing or blocked owner cell also drops it.
         case 12:
            if(task.isDone()) {
               // Unlike the single steps, this waits until the whole path is used up, not just the
               // current target.
               if(this.atTarget() && this.path.size() == 0) {
                  this.removeTask(task);
               }
               break;
            }

            task.finish();
            if(task.owner != null && this.canStepTo(task.owner.x, task.owner.y)) {
               this.clearPath();
               if(this.map.findPath(this, this.tile, task.owner, 10, 0, 0, this.path) == null) {
                  this.removeTask(task);
               }

               return;
            }

            this.removeTask(task);
            return;
         case 19:
            if(task.isDone()) {
               if(this.atTarget()) {
                  this.removeTask(task);
               }

               return;
            }

            task.finish();
            // A nearby owner cell is walked to as one step; otherwise setTilePos jumps there and
            // the task ends at once.
            if(this.canStepTo(task.owner.x, task.owner.y)) {
               this.clearPath();
               if(task.owner.isNear(this.tile)) {
                  this.path.addElement(new Point(task.owner.x, task.owner.y));
               } else {
                  this.setTilePos(task.owner.x, task.owner.y);
                  this.clearPath();
                  this.removeTask(task);
               }
            }

            this.facing = 0;
            return;
         case 20:
            // random single step; diagonals only in mode 2
            Unit step;
            // The roll selects the case and a value with no matching case queues nothing; a queued
            // step goes to the back, and this task is removed below either way.
            switch(this.mode == 2?RandomUtil.randomInt(8):RandomUtil.randomInt(4)) {
            case 1:
               if(this.canStepTo(this.tile.x - 1, this.tile.y)) {
                  step = new Unit((byte)1, (byte)1, (byte)2, (Point)null);
                  this.addTask(step);
               }
               break;
            case 2:
               if(this.canStepTo(this.tile.x, this.tile.y - 1)) {
                  step = new Unit((byte)3, (byte)1, (byte)2, (Point)null);
                  this.addTask(step);
               }
               break;
            case 3:
               if(this.canStepTo(this.tile.x, this.tile.y + 1)) {
                  step = new Unit((byte)4, (byte)1, (byte)2, (Point)null);
                  this.addTask(step);
               }
               break;
            case 4:
               if(this.canStepTo(this.tile.x + 1, this.tile.y)) {
                  step = new Unit((byte)2, (byte)1, (byte)2, (Point)null);
                  this.addTask(step);
               }
               break;
            case 5:
               if(this.canStepTo(this.tile.x + 1, this.tile.y + 1)) {
                  step = new Unit((byte)16, (byte)1, (byte)2, (Point)null);
                  this.addTask(step);
               }
               break;
            case 6:
               if(this.canStepTo(this.tile.x - 1, this.tile.y + 1)) {
                  step = new Unit((byte)15, (byte)1, (byte)2, (Point)null);
                  this.addTask(step);
               }
               break;
            case 7:
               if(this.canStepTo(this.tile.x - 1, this.tile.y - 1)) {
                  step = new Unit((byte)13, (byte)1, (byte)2, (Point)null);
                  this.addTask(step);
               }
               break;
            case 8:
               if(this.canStepTo(this.tile.x + 1, this.tile.y - 1)) {
                  step = new Unit((byte)14, (byte)1, (byte)2, (Point)null);
                  this.addTask(step);
               }
            }

            this.removeTask(task);
            return;
         }
      }

   }

   /**
    * Moves at most speed pixels per axis toward target's center. Example: speed 3 with the center
    * 10 px right and 2 px up gives dx 3, dy -2. Speed 0 still creeps 1 px so target can be
    * reached. States 1 to 3 skip movement, keep the path empty and hold playMode 1.
    */
   public final void moveTowardTarget() {
      if(this.state != 2 && this.state != 3 && this.state != 1) {
         // After this call target is non-null: computeNextStep either returns because an existing
         // target is unreached, or sets one.
         this.computeNextStep();
         int dx = this.target.getCenterX() - this.offsetX;
         int dy = this.target.getCenterY() - this.offsetY;
         int step;
         if((step = this.getSpeed()) == 0 && (dx != 0 || dy != 0)) {
            step = 1;
         }

         // clamp the movement to at most one speed unit per axis
         if((dx = dx > step?step:dx) < -step) {
            dx = -step;
         }

         if((dy = dy > step?step:dy) < -step) {
            dy = -step;
         }

         // Because the clamp never overshoots, the position lands exactly on the center and
         // playMode drops to 0; any motion refreshes lastActionTick, which delays the idle frame.
         if(dx == 0 && dy == 0) {
            this.playMode = 0;
         } else {
            this.playMode = 1;
            this.lastActionTick = GameScreen.now;
         }

         this.moveTo(this.offsetX + dx, this.offsetY + dy);
      } else {
         this.clearPath();
         this.playMode = 1;
      }
   }

   /**
    * Chooses the animation from state, places the sprite relative to the map's scroll offset,
    * draws it and then draws the label on top.
    */
   public void paintEdge(byte layer, Graphics graphics) {
      if(this.state == 1) {
         this.setAnimation(6, false);
      } else if(this.state == 2) {
         this.playAnimation();
      } else if(this.state == 3) {
         this.playAnimation();
      } else {
         // Idle frame 1 only for mode 1 actors that have not moved for 300 ms and have no queued
         // tasks.
         if(this.mode == 1 && GameScreen.now > this.lastActionTick + 300L && this.tasks.size() == 0) {
            super.frame = 1;
         }

         // Facings that mirror each other left to right share an orientation and differ by the
         // flip flag, e.g. 0 and 4 both use orientation 0.
         switch(this.facing) {
         case 0:
            this.setAnimation(0, false);
            break;
         case 1:
            this.setAnimation(4, true);
            break;
         case 2:
            this.setAnimation(2, false);
            break;
         case 3:
            this.setAnimation(4, false);
            break;
         case 4:
            this.setAnimation(0, true);
            break;
         case 5:
            this.setAnimation(5, false);
            break;
         case 6:
            this.setAnimation(1, false);
            break;
         case 7:
            this.setAnimation(5, true);
         }
      }

      // The sprite is drawn 8 px up and left of the center point, half of a 16-px tile.
      super.setPosition(this.map.getOffsetX() + this.offsetX - 8, this.map.getOffsetY() + this.offsetY - 8);
      super.paintEdge(layer, graphics);
      this.drawLabel(graphics);
   }

   /**
    * Renders the text once into an image with font 0 and stores half its measured width so
    * drawLabel can center it.
    */
   public void refreshLabel() {
      this.label = null;
      this.label = BitmapFont.load(0).renderShaded(this.text, 16777215, 0, true);
      this.labelHalfWidth = BitmapFont.load(0).measure(this.text) / 2;
   }

   /**
    * Drawn only while the sprite flag active is set and this actor is not the active one; centered
    * on offsetX and raised above offsetY + 8 by the image height plus 16 px.
    */
   public void drawLabel(Graphics graphics) {
      if(this.label != null && this.active && !this.isActive()) {
         ImageDraw.drawImageClipped(graphics, this.label, 0, 0, this.label.getWidth(), this.label.getHeight(), this.map.getOffsetX() + this.offsetX - this.labelHalfWidth, this.map.getOffsetY() + this.offsetY + 8 - this.getImageHeight() - 16);
      }
   }

   /**
    * Orientation 3 for every facing; facings 2 to 5 use the mirrored image.
    */
   public final void playAnimation() {
      switch(this.facing) {
      case 0:
         this.setAnimation(3, false);
         break;
      case 1:
         this.setAnimation(3, false);
         break;
      case 2:
         this.setAnimation(3, true);
         break;
      case 3:
         this.setAnimation(3, true);
         break;
      case 4:
         this.setAnimation(3, true);
         break;
      case 5:
         this.setAnimation(3, true);
         break;
      case 6:
         this.setAnimation(3, false);
         break;
      case 7:
         this.setAnimation(3, false);
      }

   }

   /**
    * Same facing-to-orientation table as paintEdge, then places and draws one frame without the
    * label.
    */
   public final void paintFrame(Graphics graphics) {
      switch(this.facing) {
      case 0:
         this.setAnimation(0, false);
         break;
      case 1:
         this.setAnimation(4, true);
         break;
      case 2:
         this.setAnimation(2, false);
         break;
      case 3:
         this.setAnimation(4, false);
         break;
      case 4:
         this.setAnimation(0, true);
         break;
      case 5:
         this.setAnimation(5, false);
         break;
      case 6:
         this.setAnimation(1, false);
         break;
      case 7:
         this.setAnimation(5, true);
      }

      super.setPosition(this.map.getOffsetX() + this.offsetX - 8, this.map.getOffsetY() + this.offsetY - 8);
      super.paintFrame(graphics);
   }

   /**
    * The actor keeps sliding to its current tile's center, since that becomes the target.
    */
   public final void clearPath() {
      this.target = new Point(this.tile);
      if(this.path.size() > 0) {
         this.path.removeAllElements();
      }

   }

   /**
    * Jumps straight to the center pixel of the given tile, with no stepping.
    */
   public final void setTilePos(int col, int row) {
      this.moveTo(Point.tileToCenterX(col), Point.tileToCenterY(row));
   }

   /**
    * Does nothing when the position is unchanged. Keeps the map focused on the active actor and
    * reports only tile changes: x from 40 to 47 stays in column 2, x 48 enters column 3.
    */
   public final void moveTo(int x, int y) {
      if(this.offsetX != x || this.offsetY != y) {
         this.offsetX = x;
         this.offsetY = y;
         if(this.isActive() && this.map != null) {
            this.map.moveFocus(this.offsetX, this.offsetY);
         }

         // tiles are 16 pixels wide
         Point newTile = new Point(this.offsetX / 16, this.offsetY / 16);
         if(this.tile == null || !newTile.equalsPoint(this.tile)) {
            this.tile = newTile;
            this.notifyMoved(this.tile.x, this.tile.y);
         }

      }
   }

   /**
    * True when there is no target or the pixel position equals target's center exactly.
    */
   public final boolean atTarget() {
      if(this.target == null) {
         return true;
      } else {
         return this.target.getCenterX() == this.offsetX && this.target.getCenterY() == this.offsetY;
      }
   }

   public final boolean isReachable(Point other, int radius) {
      return this.tile.isWithinRadius(other, radius);
   }

   public final boolean isPathClear(Point from, Point to) {
      return this.tile.isWithinExtent(from, to);
   }

   public final boolean isFreeCell(Point other, int size) {
      return this.tile.isWithinBox(other, size);
   }

   /**
    * Acts only once target is reached: takes the last path cell as the new target and sets facing
    * from the sign of the difference, e.g. from (4,4) to (5,3) dx 1 and dy -1 give facing 3. A
    * blocked cell abandons the rest of the path; an empty path leaves target on the current tile.
    */
   public void computeNextStep() {
      if(!this.atTarget()) {
         return;
      }

      this.target = new Point(this.tile);
      Point next;
      if(this.path.size() > 0 && (next = (Point)this.path.lastElement()) != null) {
         this.path.removeElement(next);
         this.target = new Point(next);
         if(!this.canStepTo(this.target.x, this.target.y)) {
            this.clearPath();
            return;
         }

         int dx = this.target.x - this.tile.x;
         int dy = this.target.y - this.tile.y;
         if(dx != 0 || dy != 0) {
            if(dx > 0 && dy < 0) {
               this.facing = 3;
            }

            if(dx > 0 && dy == 0) {
               this.facing = 4;
            }

            if(dx > 0 && dy > 0) {
               this.facing = 5;
            }

            if(dx == 0 && dy > 0) {
               this.facing = 6;
            }

            if(dx < 0 && dy > 0) {
               this.facing = 7;
            }

            if(dx < 0 && dy == 0) {
               this.facing = 0;
            }

            if(dx < 0 && dy < 0) {
               this.facing = 1;
            }

            if(dx == 0 && dy < 0) {
               this.facing = 2;
            }
         }
      }
   }

   /**
    * Tile changes reach the map only when one is attached and reportMoves is set.
    */
   public void notifyMoved(int col, int row) {
      if(this.map != null && this.reportMoves) {
         this.map.onUnitMoved(this, col, row);
      }

   }

   /**
    * mirrored selects the flipped image for the given orientation.
    */
   public final void setAnimation(int orientation, boolean flip) {
      this.mirrored = flip;
      super.setOrientation(orientation);
   }

   public byte getMode() {
      return this.mode;
   }

   public final int getTileX() {
      return this.tile.x;
   }

   public final int getTileY() {
      return this.tile.y;
   }

   public final boolean isActive() {
      return this.active2;
   }

   /**
    * Becoming active moves the map focus to this actor at once; moveTo keeps it there afterwards.
    */
   public void setActive(boolean value) {
      this.active2 = value;
      if(value && this.map != null) {
         this.map.moveFocus(this.offsetX, this.offsetY);
      }

   }

   /**
    * Walkability comes from the map, so this needs an attached map.
    */
   public final boolean canStepTo(int col, int row) {
      return this.map.canMoveOn(this, col, row);
   }

   public final boolean isFree(int col, int row) {
      return this.map.canLandOn(this, col, row);
   }

   public final boolean canStepOnto(Point cell) {
      return this.canStepTo(cell.x, cell.y);
   }

   // facing 0 points left; each following value turns 45 degrees clockwise
   public final Point getFacingDelta() {
      int dx = 0;
      int dy = 0;
      switch(this.facing) {
      case 0:
         dx = -1;
         dy = 0;
         break;
      case 1:
         dx = -1;
         dy = -1;
         break;
      case 2:
         dx = 0;
         dy = -1;
         break;
      case 3:
         dx = 1;
         dy = -1;
         break;
      case 4:
         dx = 1;
         dy = 0;
         break;
      case 5:
         dx = 1;
         dy = 1;
         break;
      case 6:
         dx = 0;
         dy = 1;
         break;
      case 7:
         dx = -1;
         dy = 1;
      }

      return new Point(dx, dy);
   }

   /**
    * Returns the facing direction turned a quarter turn counter-clockwise on screen, where y grows
    * downward: facing 0 (left) gives (0,1), facing 2 (up) gives (-1,0).
    */
   public final Point getBehindDelta() {
      int dx = 0;
      int dy = 0;
      switch(this.facing) {
      case 0:
         dx = 0;
         dy = 1;
         break;
      case 1:
         dx = -1;
         dy = 1;
         break;
      case 2:
         dx = -1;
         dy = 0;
         break;
      case 3:
         dx = -1;
         dy = -1;
         break;
      case 4:
         dx = 0;
         dy = -1;
         break;
      case 5:
         dx = 1;
         dy = -1;
         break;
      case 6:
         dx = 1;
         dy = 0;
         break;
      case 7:
         dx = 1;
         dy = 1;
      }

      return new Point(dx, dy);
   }

   /**
    * Returns the facing direction turned a quarter turn clockwise: facing 0 (left) gives (0,-1),
    * facing 2 (up) gives (1,0).
    */
   public final Point getRightDelta() {
      int dx = 0;
      int dy = 0;
      switch(this.facing) {
      case 0:
         dx = 0;
         dy = -1;
         break;
      case 1:
         dx = 1;
         dy = -1;
         break;
      case 2:
         dx = 1;
         dy = 0;
         break;
      case 3:
         dx = 1;
         dy = 1;
         break;
      case 4:
         dx = 0;
         dy = 1;
         break;
      case 5:
         dx = -1;
         dy = 1;
         break;
      case 6:
         dx = -1;
         dy = 0;
         break;
      case 7:
         dx = -1;
         dy = -1;
      }

      return new Point(dx, dy);
   }

   public String getText() {
      return this.text;
   }
}
