/*
 * Actor that roams near its home tile and chases one target actor kept only while it is within
 * range. Its constructor continues the stream after the inherited fields. update runs think before
 * the inherited update, so a task queued there is acted on in the same call; think, on a throttle,
 * queues a route either to the target's tile or to a random open cell around home.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class WanderingActor extends MovingActor {
   public int range;
   public int kind;
   public StageData data;
   private long lastCheck;
   private PathFinder targetActor;

   /**
    * Replaces id2 (initialId keeps the first value), sets the label text, skips one int, and reads
    * the stage, item and entity records to advance the stream. Kind 2 switches to mode 2, allowing
    * diagonal random steps.
    */
   public WanderingActor(DataInputStream stream) throws IOException {
      super(stream);
      this.id2 = stream.readInt();
      super.setText(stream.readUTF());
      this.range = stream.readInt();
      stream.readInt();
      this.kind = stream.readInt();
      if(this.kind == 2) {
         this.mode = 2;
      }

      this.data = new StageData(stream);
      new ItemList(stream);
      new EntityList(stream);
   }

   public final void setTarget(PathFinder actor) {
      // The actor counts as a target only while its tile lies in a box of size range around the
      // home tile; accepting it drops done tasks.
      if(actor.tile.isWithinBoxAt(this.tileX, this.tileY, this.range)) {
         this.targetActor = actor;
         this.purgeDoneTasks();
      } else {
         this.targetActor = null;
      }

   }

   public final void update(long now, int keys, int typed, boolean first) {
      this.think(now);
      super.update(now, keys, typed, first);
   }

   // at most once per second, and only when no pending task is queued
   private final boolean isThinkDue(long now) {
      if(this.lastCheck + 1000L > now) {
         return false;
      } else if(this.hasPendingTask()) {
         return false;
      } else {
         this.lastCheck = now;
         return true;
      }
   }

   private final void think(long now) {
      if(this.isThinkDue(now)) {
         if(super.state == 0) {
            if(this.targetActor != null && !this.targetActor.isBusy()) {
               int targetX = this.targetActor.offsetX;
               int targetY = this.targetActor.offsetY;
               // Fires when the target's center is under 4 px away on both axes: sends a kind-8
               // record with id, team and current tile, then signals the map.
               if(targetX > this.offsetX - 4L && targetX < this.offsetX + 4L && targetY > this.offsetY - 4L && targetY < this.offsetY + 4L) {
                  SaveRecord event;
                  (event = new SaveRecord((byte)8)).level = this.id2;
                  event.width = this.team;
                  event.minValue = this.tile.x;
                  event.maxValue = this.tile.y;
                  this.targetActor.send(event);
                  super.map.onSignal((byte)70);
               }
            }

            if(!this.hasTasks()) {
               if(this.targetActor != null && !this.targetActor.isBusy()) {
                  this.addTask(new Unit((byte)12, (byte)2, (byte)1, this.targetActor.tile));
               } else {
                  // pick a random reachable cell around the home tile
                  int x = 0;
                  int y = 0;
                  int tries = 0;

                  // Example: range 3 gives an offset of randomInt(6) - 3 on each axis. After 10
                  // failed tries the last pair is checked again and dropped if blocked.
                  while(tries < 10) {
                     ++tries;
                     x = this.tileX + RandomUtil.randomInt(2 * this.range) - this.range;
                     y = this.tileY + RandomUtil.randomInt(2 * this.range) - this.range;
                     if(this.canStepTo(x, y)) {
                        break;
                     }
                  }

                  if(this.canStepTo(x, y)) {
                     this.addTask(new Unit((byte)12, (byte)2, (byte)1, new Point(x, y)));
                  }

               }
            }
         }
      }
   }
}
