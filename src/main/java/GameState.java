/**
 * A squad unit (a hero), and the squad's shared state: the leader of the party chain, the
 * cursor the leader walks to, the selected target and the item counters.
 */
public class GameState extends Sprite {
   /**
    * leader heads the chain of units linked through GameState.next; while leader is null, the next
    * unit to init starts a new squad.
    */
   public static GameState leader;
   public static Sprite cursor;
   public static Sprite target;
   public static Sprite selected;
   public static Sprite grabbed;
   public static Sprite currentUnit;
   public static Sprite pendingTarget;
   public static Sprite reserveSprite;
   public static Sprite markerSprite;
   public static Sprite overlay;
   public static Sprite actor;
   public static Sprite[] units = new Sprite[3];
   public static int unitCount;
   public static int[] itemCounts = new int[2];
   public static short[] partySlots = new short[4];
   public static int partyCount;
   public static byte leaderKind;
   public static int actionFlags;
   public static int cameraMode;
   public static int currentHealth;
   public static int maxHealth;
   public static boolean active;
   public static boolean inputEnabled;
   public static int reserveCount;
   public static int selectionStep;
   public static boolean gliding;
   public static int required;
   public static int collected;
   public static boolean busy;
   public static int pendingIndex;
   public static int targetIndex;
   public static int lastIndex;
   public static boolean locked;
   public static Object path;
   public static int hintTimer;
   public static int hintLevel;
   public static boolean frozen;
   public static int cursorDx;
   public static int cursorDy;
   public static boolean dirty;
   public static int actorState;
   public static boolean fireRequested;
   public static boolean ready;
   public static Object pendingEvent;
   public static boolean pauseFlag;
   public static int lastKeyCode;
   public static int lastMode;
   public static short[] columnOffsets;
   public static int inputMode;
   public static boolean showClock;

   /**
    * This field hides Sprite.next, so the squad chain and the grid cell lists use separate links.
    */
   public GameState next;
   public int status;
   public boolean sleeping;
   public int stepIndex;
   public int speed;
   public int actorX;
   public int actorY;
   public Sprite linked;

   public GameState() {
      linked = this;
      onPath = true;
   }

   /** Sends the followers on their way to the unit ahead again. */
   public static void regroup() {
      for (GameState unit = leader; unit != null; unit = unit.next) {
         // These are the same values that reset gives a single unit.
         unit.blockedDirection = -1;
         unit.stepCount = 0;
      }
   }

   public static void setMode(byte mode) {
      lastMode = mode;
   }

   /** Keeps the cursor inside the view. */
   public static void updateCursor() {
      // Clamps the cursor to the camera rectangle; with cameraX 100 and a SCREEN_W of 240, x would
      // stay within 100 to 340.
      cursor.posX = (short) Math.max(GameScreen.cameraX, Math.min(cursor.posX, GameScreen.cameraX + LayoutConstants.SCREEN_W));
      cursor.posY = (short) Math.max(GameScreen.cameraY, Math.min(cursor.posY, GameScreen.cameraY + LayoutConstants.CONTENT_H));
   }

   /** A unit joins the end of the squad's chain, the first one leading it, and gets its HUD slot. */
   public void init(boolean restored) {
      super.init(restored);
      // super.init put an active unit on activeSprites, and the unit is taken off that list again.
      GameScreen.activeSprites.removeElement(this);
      // The first unit of a squad clears the party slots, the switch count and the target left
      // from a previous squad.
      if (leader == null) {
         partyCount = 0;
         collected = 0;
         target = null;
         for (int i = 0; i < partySlots.length; i++) {
            partySlots[i] = -1;
         }
      }
      // hp is set before join, which counts only standing units.
      hp = 200;
      join();
      actorY = hp;
      // actorX is the unit's HUD slot and actorY its shown energy; partySlots has four entries, so
      // a squad holds at most four units.
      actorX = partyCount;
      partySlots[partyCount++] = entityId;
      if (overlay == null) {
         overlay = new Sprite();
      }
   }

   /**
    * Per frame: the leader takes the direction keys for the cursor and 5 for the target under
    * it, and walks to the target or the cursor; each other unit follows the one ahead of it.
    */
   public void update() {
      if (hp <= 0) {
         return;
      }
      if (this != leader) {
         step();
         return;
      }
      active = true;
      if (inputEnabled) {
         steer();
      }
      // A target is dropped once it is a fallen enemy (type 0 or 1) or a switch (type 5) already
      // thrown (flag 1).
      if (target != null && (target.hp <= 0 && target.type <= 1 || target.flag == 1 && target.type == 5)) {
         target = null;
      }
      if (target == null) {
         walkTo(cursor.posX, cursor.posY, 4, 4);
      } else if (!walkTo(target.posX, target.posY, 24, 4)) {
         act();
      }
   }

   private void steer() {
      // Each axis takes the first mask that is pressed, so with both directions held the negative
      // one wins.
      cursorDx = GameScreen.takeInput(260, false) ? -1 : GameScreen.takeInput(1032, false) ? 1 : 0;
      cursorDy = GameScreen.takeInput(65, false) ? -1 : GameScreen.takeInput(4098, false) ? 1 : 0;
      int left = GameScreen.stageLeft << GameScreen.tileShift;
      int top = GameScreen.stageTop << GameScreen.tileShift;
      // The cursor moves 4 px a frame and stays inside the stage's tiles; with stageRight 20 and
      // tileShift 4, x stays at most 319.
      cursor.posX = (short) Math.max(left, Math.min(cursor.posX + 4 * cursorDx, (GameScreen.stageRight << GameScreen.tileShift) - 1));
      cursor.posY = (short) Math.max(top, Math.min(cursor.posY + 4 * cursorDy, (GameScreen.stageBottom << GameScreen.tileShift) - 1));
      // The target switches to the grabbed sprite only while one is grabbed and that key mask is
      // taken.
      if (grabbed != null && GameScreen.takeInput(262656, true)) {
         target = grabbed;
      }
      // The view stays on the map, and glides after the cursor once it nears an edge of the view.
      GameScreen.cameraX = (short) Math.max(0, Math.min(GameScreen.cameraX, GameScreen.maxCameraX));
      GameScreen.cameraY = (short) Math.max(0, Math.min(GameScreen.cameraY, GameScreen.maxCameraY));
      // A cursor within 48 px of any view edge starts a glide of the camera toward it.
      if (cursor.posX < GameScreen.cameraX + 48 || cursor.posX > GameScreen.cameraX + LayoutConstants.SCREEN_W - 48
            || cursor.posY < GameScreen.cameraY + 48 || cursor.posY > GameScreen.cameraY + LayoutConstants.CONTENT_H - 48) {
         GameScreen.startGlide(cursor.posX, cursor.posY, 4);
      }
   }

   /**
    * At the target: a blow every 8 frames to an enemy, which alerts it; a switch is thrown and
    * counts as found.
    */
   private void act() {
      if (target.type <= 1) {
         // One blow lands every 8 frames of the shared frameCounter, and trigger(9) comes first so
         // the enemy is alerted before the hit.
         if (GameScreen.frameCounter % 8 == 0) {
            target.trigger(9, 0, 0);
            target.onHit(this, 0);
         }
      } else if (target.type == 5) {
         target.setFlag(true);
         // collected counts thrown switches, and clearing the target sends the leader back to the
         // cursor.
         collected++;
         target = null;
      }
   }

   /** An enemy's blow costs 20 of the unit's 200; a unit down leaves the squad's count. */
   public void onHit(Sprite source, int kind) {
      if (hp <= 0) {
         return;
      }
      // Ten blows take a unit from 200 to 0.
      hp -= 20;
      actorY = hp;
      // updateHud receives the unit's slot and its new energy.
      GameScreen.updateHud(3, actorX, hp);
      if (hp <= 0) {
         // A fallen unit loses the active bit and leaves the count of standing units; it stays in
         // the chain, where update skips it.
         flags &= ~8;
         inputMode--;
      }
   }

   public void setPhase(int phase) {
      // The phase is set on every unit of the chain, not only on this one.
      for (GameState unit = leader; unit != null; unit = unit.next) {
         unit.phase = phase;
      }
   }

   /** Places the unit; its zones are found anew from there. */
   public void setPosition(short x, short y) {
      posX = x;
      posY = y;
      // Clearing the cached zones makes walkTo look them up again from the new spot.
      zoneA = -1;
      zoneB = -1;
      refresh();
   }

   /** One step toward the unit ahead, or for the leader toward the cursor. */
   public void step() {
      GameState ahead = leader;
      // The unit ahead is found by walking the chain from the leader to this unit's predecessor;
      // the leader has none and walks to the cursor.
      while (ahead != null && ahead.next != this) {
         ahead = ahead.next;
      }
      Sprite goal = ahead != null ? ahead : cursor;
      walkTo(goal.posX, goal.posY, 20, 4);
   }

   /** Stops what the unit was doing. */
   public void reset(int a, int b) {
      stepCount = 0;
      blockedDirection = -1;
   }

   public void updatePosition() {
      refresh();
   }

   /** An active unit is back in the squad, at the end of its chain. */
   public void setActive(boolean on) {
      if (on) {
         flags |= 8;
         join();
      } else {
         flags &= ~8;
      }
   }

   /** Joins the end of the chain; inputMode counts the units standing in it. */
   private void join() {
      // next is cleared first, so a unit joins as the chain's end.
      next = null;
      if (leader == null) {
         leader = this;
         inputMode = 0;
      } else {
         GameState last = leader;
         // The walk stops at the end of the chain or at this unit; a unit found already in the
         // chain is neither added again nor counted twice.
         while (last.next != null && last != this) {
            last = last.next;
         }
         if (last == this) {
            return;
         }
         last.next = this;
      }
      // A unit that joins with no energy is in the chain but is not counted.
      if (hp > 0) {
         inputMode++;
      }
   }

   public void setTarget(Sprite sprite, int time) {
      target = sprite;
   }
}
