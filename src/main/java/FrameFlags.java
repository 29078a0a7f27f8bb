/**
 * An enemy (object types 0 and 1), and the shared enemy and effect-slot state.
 */
public class FrameFlags extends Sprite {
   public static Sprite[] frameSlots = new Sprite[10];
   public static Sprite[] frameMasks2 = new Sprite[10];
   public static int[] slotIds = new int[3];
   public static int[] slotKeys = new int[3];
   public static int pendingCount;
   public static int pendingTotal;
   public static int scrollX;
   public static int scrollY;
   public static int updates;
   public static int evenFrame;
   public static int oddFrame;
   public static Sprite marker;

   public int mode;

   public FrameFlags() {
   }

   public void init(boolean restored) {
      super.init(restored);
      // Energy comes from params[8] of the level data.
      hp = params[8];
   }

   /**
    * Per frame: a guard on watch (mode 0) is alerted by a unit within 150 px in its line of
    * sight; alerted (mode 1) it goes for the nearest unit and strikes every 20 frames.
    */
   public void update() {
      if (hp <= 0) {
         return;
      }
      GameState foe = null;
      int distance = Integer.MAX_VALUE;
      // Picks the nearest standing unit of the squad chain by approxDistance, passing over fallen
      // units.
      for (GameState unit = GameState.leader; unit != null; unit = unit.next) {
         int d = GameScreen.approxDistance(unit.posX - posX, unit.posY - posY);
         if (unit.hp > 0 && d < distance) {
            foe = unit;
            distance = d;
         }
      }
      if (foe == null) {
         return;
      }
      if (mode == 0) {
         // The line of sight is swept from 8 px above both feet, and a blocked line leaves the
         // guard on watch.
         if (distance < 150 && !GameScreen.sweepLine(posX, posY - 8, foe.posX, foe.posY - 8, 6, 55, GameScreen.blockedAreas)) {
            trigger(9, 0, 0);
         }
      } else if (!walkTo(foe.posX, foe.posY, 18, 2) && distance <= 18 && ++anchor % 20 == 0) {
         foe.onHit(this, 0);
      }
   }

   /** The checkpoint keeps whether the guard is alerted, with the rest of the sprite's state. */
   public void saveState() {
      // Written at slot 9 before super.saveState advances stateOffset by 18, so it lands in this
      // sprite's own block.
      renderData[stateOffset + 9] = (short) mode;
      super.saveState();
   }

   public void loadState() {
      // Read before super.loadState advances stateOffset, in step with saveState.
      mode = renderData[stateOffset + 9];
      super.loadState();
   }

   /** Event 9 alerts the guard. */
   public void trigger(int event, int a, int b) {
      if (event == 9 && hp > 0 && mode == 0) {
         mode = 1;
         setAnimation(9);
      } else {
         super.trigger(event, a, b);
      }
   }

   /** A hit alerts the guard; the one that takes its last energy counts as a kill. */
   public void onHit(Sprite source, int kind) {
      trigger(9, 0, 0);
      // alive is taken before super.onHit removes the energy, so only the hit that ends the guard
      // adds to the kill counts.
      boolean alive = hp > 0;
      super.onHit(source, kind);
      if (alive && hp <= 0) {
         killedCount++;
         GameScreen.resultData[2]++;
      }
   }
}
