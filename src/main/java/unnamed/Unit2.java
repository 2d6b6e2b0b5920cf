/*
 * Models a stack of identical units on the map: count stacks each hold up to maxStack life, and
 * profile.life is what is left of the top stack. Each update first marks an emptied stack with
 * state 1. Then decide() queues Unit tasks chosen from mode, phase2 and the current target, and
 * runTask handles the head of that queue one kind at a time. In mode 1 the stack chases its target
 * and strikes it with attackTarget. In mode 2 it is steered by keys through chooseStep, moves at
 * the pendingCount throttle and fires effects through showEffect.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class Unit2 extends MovingActor {
   /**
    * Candidate targets for selectTarget. Its values are read up to size and may contain nulls.
    */
   public IntMap roster;
   public Unit2 target2;
   /**
    * Stamp of the last decision that canAct allowed, which spaces decisions 200 time units apart.
    */
   private long lastActionTime;
   public byte phase2;
   /**
    * Stamp of the last attack or fired effect; both wait profile.cooldown from it.
    */
   private long lastTurnTime;
   private Image detailImage;
   /**
    * With 2, selectTarget picks the nearest non-empty unit from roster; with 1, it picks the first
    * selected non-empty one; any other value picks nothing.
    */
   public byte targetPolicy;
   public NetConnection listener;
   public boolean selected;
   /**
    * Life of one full stack, taken from profile.life as loaded. takeDamage and paintEdge divide by
    * it.
    */
   public int maxStack;
   public StageData profile;
   public StageData owner;
   /**
    * Added to attack (bonusX) and defense (bonusY) only while owner is set.
    */
   public int bonusX;
   public int bonusY;
   public int cost;
   public int count;
   public boolean friendly;

   /**
    * Fields are read in a fixed order (id, text, cost, count, mode, then the profile record), so
    * the stream must follow that layout. Any mode value other than 2 becomes 1.
    */
   public Unit2(DataInputStream stream) throws IOException {
      super(stream);
      super.id = stream.readInt();
      super.setText(stream.readUTF());
      this.cost = stream.readInt();
      this.count = stream.readInt();
      this.mode = stream.readInt() == 2?(byte)2:1;
      // In mode 2 a key command waits 500 time units before it is queued; see chooseStep.
      super.startTime = this.mode == 2?500L:0L;
      this.profile = new StageData(stream);
      super.alive = this.profile.isActive();
      this.phase2 = 1;
      this.roster = null;
      this.target2 = null;
      this.lastActionTime = 0L;
      this.lastTurnTime = 0L;
      this.friendly = true;
      // The loaded top-stack life becomes the per-stack capacity for all later damage and
      // health-bar widths.
      this.maxStack = this.profile.life;
      this.detailImage = null;
      this.listener = null;
      this.selected = false;
      this.targetPolicy = 2;
      this.owner = null;
      // Does nothing yet, because refreshLabel needs owner, which is still null here. Labels
      // appear on the first refresh after setOwner, such as one from setSelected, setFriendly or
      // takeDamage.
      this.refreshLabel();
   }

   public final void setActive(boolean value) {
      super.setActive(value);
      // Selection follows activation, and setSelected rebuilds the labels.
      this.setSelected(value);
   }

   public final void setOwner(StageData owner, int bonusX, int bonusY, int unusedX, int unusedY) {
      // Labels are not rebuilt here, so the attack and defense in the detail text change only on
      // the next refreshLabel.
      this.owner = owner;
      this.bonusX = bonusX;
      this.bonusY = bonusY;
   }

   public final void setSelected(boolean selected) {
      this.selected = selected;
      this.refreshLabel();
   }

   public final int getId() {
      return super.id;
   }

   public final void setFriendly(boolean friendly) {
      this.friendly = friendly;
      this.refreshLabel();
   }

   public final String getText() {
      return super.text;
   }

   public final void forgetTarget(Unit2 unit) {
      // Clears the target only when it is the given unit; any other target is kept.
      if(unit == this.target2) {
         this.target2 = null;
      }

   }

   public final void clearTarget() {
      this.target2 = null;
   }

   public final void clearOrders() {
      // Drops queued tasks and the current path together, so no queued step outlives the orders.
      super.tasks.removeAllElements();
      this.clearPath();
   }

   public final int getSpeed() {
      // Mode 1 in phase2 1, or any mode in phase2 2, moves at full speed. Every other case,
      // including mode 2 in phase2 1, uses pendingCount, which task kinds 10 and 11 keep within
      // 0..speed.
      return this.phase2 == 1 && this.mode == 1?super.speed:(this.phase2 == 2?super.speed:super.pendingCount);
   }

   public final void update(long time, int keys, int typed, boolean first) {
      // Switches an emptied stack to state 1 once; the guard stops the state from being reset
      // every tick.
      if(this.isEmpty() && super.state != 1) {
         this.setState((byte)1, time);
      }

      this.decide(time);
      super.update(time, keys, typed, first);
   }

   public final boolean isEmpty() {
      // takeDamage zeroes life and count together, so an emptied stack has both at 0.
      return this.profile.life == 0 && this.count == 0;
   }

   /**
    * Allows one decision per 200 time units, and only when no task is pending, the stack is not
    * empty and state is 0. The stamp is taken only on success, so a refused call does not push
    * back the next one. After a success at 1000, calls up to 1199 are refused and 1200 may pass.
    */
   private boolean canAct(long time) {
      if(this.lastActionTime + 200L > time) {
         return false;
      } else if(this.hasPendingTask()) {
         return false;
      } else if(this.isEmpty()) {
         return false;
      } else if(super.state != 0) {
         return false;
      } else {
         this.lastActionTime = time;
         return true;
      }
   }

   private void decide(long time) {
      // Runs on every tick, outside the canAct throttle. While pendingCount is above 0 in mode 2,
      // each time atTarget holds, a step task is queued in the facing direction: facing 0 steps
      // x-1, 2 steps y-1, 4 steps x+1, 6 steps y+1, and odd facings step diagonally between them.
      // The unit keeps moving until a blocked step zeroes pendingCount.
      if(this.phase2 == 1 && this.mode == 2 && this.atTarget() && super.pendingCount > 0) {
         switch(super.facing) {
         case 0:
            this.addTask(new Unit((byte)1, (byte)1, (byte)1, (Point)null));
            break;
         case 1:
            this.addTask(new Unit((byte)13, (byte)1, (byte)1, (Point)null));
            break;
         case 2:
            this.addTask(new Unit((byte)3, (byte)1, (byte)1, (Point)null));
            break;
         case 3:
            this.addTask(new Unit((byte)14, (byte)1, (byte)1, (Point)null));
            break;
         case 4:
            this.addTask(new Unit((byte)2, (byte)1, (byte)1, (Point)null));
            break;
         case 5:
            this.addTask(new Unit((byte)16, (byte)1, (byte)1, (Point)null));
            break;
         case 6:
            this.addTask(new Unit((byte)4, (byte)1, (byte)1, (Point)null));
            break;
         case 7:
            this.addTask(new Unit((byte)15, (byte)1, (byte)1, (Point)null));
         }
      }

      if(this.canAct(time)) {
         Unit chase;
         // Mode 1 picks a target if it has none, moves off a tile that canStepOnto rejects,
         // strikes when cooldown and range allow, and otherwise chases. Each branch queues one
         // task and returns.
         if(this.phase2 == 1 && this.mode == 1) {
            if(this.target2 == null) {
               this.selectTarget();
            }

            if(!this.hasTasks() && !this.canStepOnto(super.tile)) {
               this.addTask(new Unit((byte)20, (byte)2, (byte)2, (Point)null));
               return;
            }

            // profile.cooldown is the time between attacks, and the same stamp is used by
            // showEffect.
            if(this.target2 != null && this.lastTurnTime + (long)this.profile.cooldown < time && this.atTarget() && this.isFreeCell(this.target2.tile, this.profile.range)) {
               this.addTask(new Unit((byte)18, (byte)2, (byte)2, (Point)null));
               return;
            }

            if(!this.hasTasks() && this.target2 != null) {
               chase = new Unit((byte)17, (byte)2, (byte)2, (Point)null);
               // The chase task carries the profile range in both coordinates, and runTask passes
               // it to isPathClear to decide when the chase is over.
               chase.target = new Point(this.profile.range, this.profile.range);
               this.addTask(chase);
               return;
            }
         }

         // Mode 2 fires when the target lies near the side axis, turns with kind 7 when the target
         // is in range but off that axis, and otherwise chases. Nothing is queued while isActive()
         // holds.
         if(this.phase2 == 1 && this.mode == 2) {
            if(this.target2 == null) {
               this.selectTarget();
            }

            if(!this.isActive() && !this.hasTasks() && this.target2 != null && !this.isTargetOutOfSight() && this.target2.isFreeCell(super.tile, this.profile.range)) {
               this.addTask(new Unit((byte)7, (byte)2, (byte)2, (Point)null));
               return;
            }

            if(!this.isActive() && this.target2 != null && this.isTargetOutOfSight()) {
               this.addTask(new Unit((byte)21, (byte)2, (byte)2, (Point)null));
               return;
            }

            if(!this.isActive() && !this.hasTasks() && this.target2 != null) {
               chase = new Unit((byte)17, (byte)2, (byte)2, (Point)null);
               chase.target = new Point(this.profile.range, this.profile.range);
               this.addTask(chase);
               return;
            }
         }

      }
   }

   private void attackTarget(long time) {
      // Here the cooldown passes at exactly lastTurnTime + cooldown, while decide requires
      // strictly later. The kind-18 task that calls this stays queued, so the stack keeps striking
      // once per cooldown.
      if(this.lastTurnTime + (long)this.profile.cooldown <= time) {
         this.lastTurnTime = time;
         this.setState((byte)2, time);
         int dx = this.target2.offsetX - super.offsetX;
         int dy = this.target2.offsetY - super.offsetY;
         // Only two facings are used here: 4 when the target is to the right or straight along +y,
         // and 0 when it is to the left or straight along -y. Coinciding positions keep the old
         // facing.
         if(dx != 0 || dy != 0) {
            if(dx > 0 && dy < 0) {
               super.facing = 4;
            }

            if(dx > 0 && dy == 0) {
               super.facing = 4;
            }

            if(dx > 0 && dy > 0) {
               super.facing = 4;
            }

            if(dx == 0 && dy > 0) {
               super.facing = 4;
            }

            if(dx < 0 && dy > 0) {
               super.facing = 0;
            }

            if(dx < 0 && dy == 0) {
               super.facing = 0;
            }

            if(dx < 0 && dy < 0) {
               super.facing = 0;
            }

            if(dx == 0 && dy < 0) {
               super.facing = 0;
            }
         }

         int defense = this.target2.getDefense();
         int attack = this.getAttack();
         int baseDamage = this.profile.damage;
         int bonus;
         // Attack advantage adds 6% per point (max +300%), disadvantage removes 2% per point (max -100%)
         if(attack >= defense) {
            bonus = (attack - defense) * 6;
            if(bonus > 300) {
               bonus = 300;
            }
         } else {
            bonus = (attack - defense) * 2;
            if(bonus < -100) {
               bonus = -100;
            }
         }

         // Integer division comes before the multiplication by count. Attack 10 against defense 4
         // gives bonus 36; with damage 5 and count 3, that is 136 * 5 / 100 = 6, times 3 = 18. An
         // attack 50 or more below defense gives 0.
         int damage = (100 + bonus) * baseDamage / 100 * this.count;
         // Only positive damage is reported, but takeDamage still runs with 0.
         if(damage > 0 && this.listener != null) {
            SaveRecord record;
            (record = new SaveRecord((byte)18)).groupId = this.getId();
            record.index = damage;
            record.count = this.target2.getId();
            this.listener.send(record);
         }

         this.target2.takeDamage(damage, time);
      }
   }

   /**
    * Applies a fixed damage amount without the cooldown, the attack formula or a report to
    * listener, and turns the same two ways as attackTarget.
    */
   private void retaliate(long time, int damage) {
      this.setState((byte)2, time);
      int dx = this.target2.offsetX - super.offsetX;
      int dy = this.target2.offsetY - super.offsetY;
      if(dx != 0 || dy != 0) {
         if(dx > 0 && dy < 0) {
            super.facing = 4;
         }

         if(dx > 0 && dy == 0) {
            super.facing = 4;
         }

         if(dx > 0 && dy > 0) {
            super.facing = 4;
         }

         if(dx == 0 && dy > 0) {
            super.facing = 4;
         }

         if(dx < 0 && dy > 0) {
            super.facing = 0;
         }

         if(dx < 0 && dy == 0) {
            super.facing = 0;
         }

         if(dx < 0 && dy < 0) {
            super.facing = 0;
         }

         if(dx == 0 && dy < 0) {
            super.facing = 0;
         }
      }

      this.target2.takeDamage(damage, time);
   }

   private int getAttack() {
      // With an owner, the owner's attack and bonusX add to the profile value; getDefense adds the
      // owner's defense and bonusY in the same way.
      return this.owner == null?this.profile.attack:this.profile.attack + this.owner.attack + this.bonusX;
   }

   private int getDefense() {
      return this.owner == null?this.profile.defense:this.profile.defense + this.owner.defense + this.bonusY;
   }

   /**
    * Fires 16 pixels along the side direction when the target is outside the side cone, otherwise
    * straight at the target. Without a target nothing is fired.
    */
   private void showEffect(long time) {
      if(this.target2 != null && this.lastTurnTime + (long)this.profile.cooldown <= time) {
         this.lastTurnTime = time;
         int destX;
         int destY;
         if(!this.isTargetOutOfSight()) {
            Point behind = this.getBehindDelta();
            if(this.isTargetOnLeft()) {
               destX = super.offsetX + behind.x * 16;
               destY = super.offsetY + behind.y * 16;
            } else {
               Point right = this.getRightDelta();
               destX = super.offsetX + right.x * 16;
               destY = super.offsetY + right.y * 16;
            }
         } else {
            destX = this.target2.offsetX - 8;
            destY = this.target2.offsetY - 8;
         }

         // Projectile and flash both start 8 pixels up and left of the unit's offset.
         MovingSprite projectile = new MovingSprite(super.map, 81, super.offsetX - 8, super.offsetY - 8, destX, destY, 8);
         super.map.onMessage(projectile);
         TimedSprite flash = new TimedSprite(82, super.offsetX - 8, super.offsetY - 8, time, 600L);
         super.map.addObject(flash);
      }
   }

   public final void takeDamage(int damage, long time) {
      // Total health is spread over stacks of maxStack; the top stack holds profile.life
      int remaining = (this.count - 1) * this.maxStack + this.profile.life - damage;
      // A stack with count 0 only has its life zeroed, which leaves it empty.
      if(this.count == 0) {
         this.profile.life = 0;
      } else if(remaining <= 0) {
         this.profile.life = 0;
         this.count = 0;
      } else {
         int stacks = (remaining - 1) / this.maxStack + 1;
         this.profile.life = remaining - (stacks - 1) * this.maxStack;
         this.count = stacks;
      }

      this.refreshLabel();
   }

   private void selectTarget() {
      if(this.phase2 != 1 || this.roster == null) {
         return;
      }

      Unit2 best = null;
      // Nearest is judged by RandomUtil.distanceSquared. The strict comparison keeps the first of
      // equal candidates in roster order, and no candidate at 1000000 or beyond is picked.
      if(this.targetPolicy == 2) {
         int bestDistance = 1000000;
         Object[] units = this.roster.values;

         int distance;
         for(int index = 0; index < this.roster.size; ++index) {
            Unit2 candidate;
            if((candidate = (Unit2)units[index]) != null && !candidate.isEmpty() && (distance = RandomUtil.distanceSquared(this, candidate)) < bestDistance) {
               bestDistance = distance;
               best = candidate;
            }
         }
      }

      // Takes the first selected, non-empty unit in roster order. The two policies never both
      // apply.
      if(this.targetPolicy == 1) {
         Object[] units = this.roster.values;

         for(int index = 0; index < this.roster.size; ++index) {
            Unit2 candidate;
            if((candidate = (Unit2)units[index]) != null && candidate.selected && !candidate.isEmpty()) {
               best = candidate;
               break;
            }
         }
      }

      // The current target is kept when no candidate qualifies.
      if(best != null) {
         this.target2 = best;
      }
   }

   public final void paintEdge(byte layer, Graphics graphics) {
      // A blue rounded marker under a friendly, active unit, on layer 4 only.
      if(this.friendly && layer == 4 && this.isActive()) {
         graphics.setColor(255);
         graphics.drawRoundRect(super.x - 2, super.y + 16 - 3, 20, 5, 10, 10);
      }

      super.paintEdge(layer, graphics);
      if(layer == 1) {
         int barWidth;
         // The bar is 16 pixels for a full stack and scales with top-stack life. Below 8 pixels,
         // under half, it is red; otherwise it is green. Life 3 of 10 gives a 4-pixel red bar.
         if((barWidth = 16 * this.profile.life / this.maxStack) < 8) {
            graphics.setColor(16711680);
         } else {
            graphics.setColor('\uff00');
         }

         graphics.fillRect(super.map.getOffsetX() + super.offsetX - 8, super.map.getOffsetY() + super.offsetY + 8 - super.getImageHeight() - 3, barWidth, 2);
      }
   }

   public final void refreshLabel() {
      // Rebuilds the id label and the detail line only once owner is set. The id is drawn blue for
      // friendly units and red otherwise, and labelHalfWidth lets drawLabel centre it.
      if(this.profile != null && this.owner != null) {
         super.label = null;
         String idText = "" + super.id;
         if(this.friendly) {
            super.label = BitmapFont.load(0).renderShaded(idText, 255, 0, true);
         } else {
            super.label = BitmapFont.load(0).renderShaded(idText, 16711680, 0, true);
         }

         super.labelHalfWidth = BitmapFont.load(0).measure(idText) / 2;
         this.detailImage = null;
         int attack = this.getAttack();
         int defense = this.getDefense();
         // The detail line reads id: text(attack,defense) count/life. It is white when selected,
         // otherwise blue or red as for the label.
         String detailText = super.id + ": " + super.text + "(" + attack + "," + defense + ") " + this.count + "/" + this.profile.life;
         if(this.selected) {
            this.detailImage = BitmapFont.load(0).renderShaded(detailText, 16777215, 0, false);
         } else if(this.friendly) {
            this.detailImage = BitmapFont.load(0).renderShaded(detailText, 255, 0, false);
         } else {
            this.detailImage = BitmapFont.load(0).renderShaded(detailText, 16711680, 0, false);
         }

         BitmapFont.load(0).measure(detailText);
      }
   }

   public final void drawLabel(Graphics graphics) {
      if(super.label != null && super.active) {
         // Centred on the unit's offset plus the map offset, 16 pixels above the image top.
         ImageDraw.drawImageClipped(graphics, super.label, 0, 0, super.label.getWidth(), super.label.getHeight(), super.map.getOffsetX() + super.offsetX - super.labelHalfWidth, super.map.getOffsetY() + super.offsetY + 8 - super.getImageHeight() - 16);
      }
   }

   public final void paintDetail(Graphics graphics, int x, int y) {
      // Nothing is drawn until refreshLabel has built the detail image.
      if(this.detailImage != null) {
         ImageDraw.drawImageClipped(graphics, this.detailImage, 0, 0, this.detailImage.getWidth(), this.detailImage.getHeight(), x, y);
      }

   }

   /**
    * Adds whole stacks only; profile.life is unchanged and the new count is returned.
    */
   public final int addStock(int amount) {
      // Labels are not rebuilt here.
      this.count += amount;
      return this.count;
   }

   public final void chooseStep(long time, int keys, boolean first) {
      if(this.mode == 2) {
         // Key steering applies only in mode 2, and only while the map and unit are active,
         // visible and in state 0.
         if(super.map == null || !super.map.active || !super.active2 || !super.visible || super.state != 0) {
            return;
         }

         // A stored key command is queued once more than startTime has passed since its press;
         // phase then clears for the next command.
         if(this.timer + super.startTime < time && super.phase > 0) {
            this.addTask(new Unit(super.phase, (byte)1, (byte)1, (Point)null));
            super.phase = 0;
         }

         // Only one command waits at a time. Keys are checked in the order down, up, left, right,
         // fire, and the first held one wins. Down and up store kinds 11 and 10 (throttle), left
         // and right store 7 and 8 (turn), and fire queues kind 21 at once.
         if(first && super.phase == 0) {
            if((keys & GameCanvas.DOWN_PRESSED) != 0) {
               this.timer = time;
               super.phase = 11;
               return;
            }

            if((keys & GameCanvas.UP_PRESSED) != 0) {
               this.timer = time;
               super.phase = 10;
               return;
            }

            if((keys & GameCanvas.LEFT_PRESSED) != 0) {
               this.timer = time;
               super.phase = 7;
               return;
            }

            if((keys & GameCanvas.RIGHT_PRESSED) != 0) {
               this.timer = time;
               super.phase = 8;
               return;
            }

            if((keys & GameCanvas.FIRE_PRESSED) != 0) {
               this.addTask(new Unit((byte)21, (byte)1, (byte)1, (Point)null));
               return;
            }
         }
      }

   }

   public final void runTask(long time) {
      if(super.tasks.size() == 0) {
         return;
      } else {
         // Only the head task is handled per call. Moves and turns remove it at once, while chase
         // (17) and attack (18) stay queued until their end condition.
         Unit task = (Unit)super.tasks.firstElement();
         switch(task.kind) {
         case 1:
            task.finish();
            // Each step kind replaces the path with the one neighbouring tile, or zeroes
            // pendingCount when that tile is blocked. It then sets the facing that decide maps
            // back to the same kind.
            if(this.canStepTo(super.tile.x - 1, super.tile.y)) {
               this.clearPath();
               super.path.addElement(new Point(super.tile.x - 1, super.tile.y));
            } else {
               super.pendingCount = 0;
            }

            super.facing = 0;
            this.removeTask(task);
            return;
         case 2:
            task.finish();
            if(this.canStepTo(super.tile.x + 1, super.tile.y)) {
               this.clearPath();
               super.path.addElement(new Point(super.tile.x + 1, super.tile.y));
            } else {
               super.pendingCount = 0;
            }

            super.facing = 4;
            this.removeTask(task);
            return;
         case 3:
            task.finish();
            if(this.canStepTo(super.tile.x, super.tile.y - 1)) {
               this.clearPath();
               super.path.addElement(new Point(super.tile.x, super.tile.y - 1));
            } else {
               super.pendingCount = 0;
            }

            super.facing = 2;
            this.removeTask(task);
            return;
         case 4:
            task.finish();
            if(this.canStepTo(super.tile.x, super.tile.y + 1)) {
               this.clearPath();
               super.path.addElement(new Point(super.tile.x, super.tile.y + 1));
            } else {
               super.pendingCount = 0;
            }

            super.facing = 6;
            this.removeTask(task);
            return;
         case 7:
            // Decrements facing, wrapping 0 to 7. Kind 8 increments it, wrapping 7 to 0: from
            // facing 0, kind 7 gives 7 and kind 8 gives 1.
            if(super.facing == 3) {
               super.facing = 2;
            } else if(super.facing == 4) {
               super.facing = 3;
            } else if(super.facing == 5) {
               super.facing = 4;
            } else if(super.facing == 6) {
               super.facing = 5;
            } else if(super.facing == 7) {
               super.facing = 6;
            } else if(super.facing == 0) {
               super.facing = 7;
            } else if(super.facing == 1) {
               super.facing = 0;
            } else if(super.facing == 2) {
               super.facing = 1;
            }

            this.removeTask(task);
            return;
         case 8:
            if(super.facing == 3) {
               super.facing = 4;
            } else if(super.facing == 4) {
               super.facing = 5;
            } else if(super.facing == 5) {
               super.facing = 6;
            } else if(super.facing == 6) {
               super.facing = 7;
            } else if(super.facing == 7) {
               super.facing = 0;
            } else if(super.facing == 0) {
               super.facing = 1;
            } else if(super.facing == 1) {
               super.facing = 2;
            } else if(super.facing == 2) {
               super.facing = 3;
            }

            this.removeTask(task);
            return;
         case 10:
            // Raises the throttle by one, capped at speed. Kind 11 lowers it, floored at 0.
            ++super.pendingCount;
            if(super.pendingCount > super.speed) {
               super.pendingCount = super.speed;
            }

            this.removeTask(task);
            return;
         case 11:
            --super.pendingCount;
            if(super.pendingCount < 0) {
               super.pendingCount = 0;
            }

            this.removeTask(task);
            return;
         case 13:
            task.finish();
            if(this.canStepTo(super.tile.x - 1, super.tile.y - 1)) {
               this.clearPath();
               super.path.addElement(new Point(super.tile.x - 1, super.tile.y - 1));
            } else {
               super.pendingCount = 0;
            }

            super.facing = 1;
            this.removeTask(task);
            return;
         case 14:
            task.finish();
            if(this.canStepTo(super.tile.x + 1, super.tile.y - 1)) {
               this.clearPath();
               super.path.addElement(new Point(super.tile.x + 1, super.tile.y - 1));
            } else {
               super.pendingCount = 0;
            }

            super.facing = 3;
            this.removeTask(task);
            return;
         case 15:
            task.finish();
            if(this.canStepTo(super.tile.x - 1, super.tile.y + 1)) {
               this.clearPath();
               super.path.addElement(new Point(super.tile.x - 1, super.tile.y + 1));
            } else {
               super.pendingCount = 0;
            }

            super.facing = 7;
            this.removeTask(task);
            return;
         case 16:
            task.finish();
            if(this.canStepTo(super.tile.x + 1, super.tile.y + 1)) {
               this.clearPath();
               super.path.addElement(new Point(super.tile.x + 1, super.tile.y + 1));
            } else {
               super.pendingCount = 0;
            }

            super.facing = 5;
            this.removeTask(task);
            return;
         case 17:
            Point step;
            // On its first run, the chase clears the path and is marked done. For a friendly unit
            // with a listener, it also reports record 19 with both ids. Later runs check for
            // arrival and otherwise replan.
            if(task.isDone()) {
               if(this.target2 == null) {
                  this.removeTask(task);
                  super.alive = true;
                  return;
               } else {
                  // Without a carried point, arrival is tested with isReachable and 3; with one,
                  // it is tested with isPathClear and that point. Each arrival restores alive.
                  if(task.target == null && this.target2.isReachable(super.tile, 3)) {
                     this.removeTask(task);
                     super.alive = true;
                     return;
                  }

                  if(task.target != null && this.target2.isPathClear(super.tile, task.target)) {
                     this.removeTask(task);
                     super.alive = true;
                     return;
                  }

                  if(this.atTarget()) {
                     this.clearPath();
                     // Only the single point that findPath returns (called with 20, 3 and 0) is
                     // queued, so the route is planned again each time atTarget holds.
                     if((step = super.map.findPath(this, super.tile, this.target2.tile, 20, 3, 0, (Vector)null)) != null) {
                        super.path.addElement(step);
                     }

                     // Counts retries. After 10 on team 1, alive is cleared while the task
                     // stays queued.
                     ++task.state;
                     if(task.state > 10 && task.team == 1) {
                        super.alive = false;
                     }

                     return;
                  }
               }
            } else {
               this.clearPath();
               if(this.target2 == null) {
                  this.removeTask(task);
                  return;
               }

               task.finish();
               if(this.listener != null && this.friendly) {
                  SaveRecord record;
                  (record = new SaveRecord((byte)19)).groupId = this.getId();
                  record.count = this.target2.getId();
                  this.listener.send(record);
                  return;
               }
            }

            return;
         case 18:
            if(task.isDone()) {
               if(this.target2 == null) {
                  this.removeTask(task);
                  return;
               } else if(this.target2.isEmpty()) {
                  this.removeTask(task);
                  return;
               } else if(this.isFreeCell(this.target2.tile, this.profile.range) && this.atTarget()) {
                  // A level-3 task applies its timer value as fixed damage once and is removed.
                  // Any other level keeps attacking each cooldown until the target is gone or
                  // emptied, or range or atTarget fails.
                  if(task.level == 3) {
                     this.retaliate(time, task.timer);
                     this.removeTask(task);
                     return;
                  }

                  this.attackTarget(time);
                  return;
               } else {
                  this.removeTask(task);
                  return;
               }
            } else {
               this.clearPath();
               if(this.target2 == null) {
                  this.removeTask(task);
                  return;
               }

               task.finish();
               return;
            }
         case 21:
            // The task is removed even when the cooldown blocked the shot.
            this.showEffect(time);
            this.removeTask(task);
            return;
         default:
            super.runTask(time);
         }
      }
   }

   /**
    * True only when the target is in range and within 45 degrees of the side axis either way,
    * meaning ratio is below 50. The side axis comes from getBehindDelta when the target is on the
    * left and from getRightDelta otherwise. Side (1,0) with offset (10,5) gives 100 * 25 / 125 =
    * 20, which is true; offset (5,10) gives 80, which is false.
    */
   private boolean isTargetOutOfSight() {
      if(this.target2 == null) {
         return false;
      } else if(!this.target2.isFreeCell(super.tile, this.profile.range)) {
         return false;
      } else {
         // Compares the squared sine of the angle between the side direction and the target, in percent
         if(this.isTargetOnLeft()) {
            Point side;
            int dirX = (side = this.getBehindDelta()).x;
            int dirY = side.y;
            int dx = this.target2.offsetX - super.offsetX;
            int dy = this.target2.offsetY - super.offsetY;
            int ratio;
            if((ratio = 100 * (dirX * dy - dx * dirY) * (dirX * dy - dx * dirY) / ((dirX * dirX + dirY * dirY) * (dx * dx + dy * dy))) < 50) {
               return true;
            }
         } else {
            Point side;
            int dirX = (side = this.getRightDelta()).x;
            int dirY = side.y;
            int dx = this.target2.offsetX - super.offsetX;
            int dy = this.target2.offsetY - super.offsetY;
            int ratio;
            if((ratio = 100 * (dirX * dy - dx * dirY) * (dirX * dy - dx * dirY) / ((dirX * dirX + dirY * dirY) * (dx * dx + dy * dy))) < 50) {
               return true;
            }
         }

         return false;
      }
   }

   /**
    * Tests the sign of the cross product of the facing delta and the target offset. With y growing
    * downward, facing (1,0) and a target at (0,-1) give -1, which counts as left. Needs a non-null
    * target2.
    */
   private boolean isTargetOnLeft() {
      Point facing;
      int dirX = (facing = this.getFacingDelta()).x;
      int dirY = facing.y;
      int dx = this.target2.offsetX - super.offsetX;
      int dy = this.target2.offsetY - super.offsetY;
      return dirX * dy - dx * dirY < 0;
   }
}
