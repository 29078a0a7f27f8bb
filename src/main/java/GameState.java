/**
 * A squad unit (a hero), and the squad's shared state: the leader of the party chain, the
 * cursor the leader walks to, the selected target and the item counters.
 */
public class GameState extends Sprite {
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

   public GameState next;
   public int status;
   public boolean sleeping;
   public int stepIndex;
   public int speed;
   public int actorX;
   public int actorY;
   public Sprite linked;

   public GameState() {
   }

   public static void regroup() {
   }

   public static void setMode(byte mode) {
   }

   public static void updateCursor() {
   }

   public void setPhase(int phase) {
      for (GameState unit = leader; unit != null; unit = unit.next) {
         unit.phase = phase;
      }
   }

   public void setPosition(short x, short y) {
      posX = x;
      posY = y;
   }

   public void step() {
   }

   public void reset(int a, int b) {
   }

   public void updatePosition() {
   }

   public void setActive(boolean on) {
   }

   public void setTarget(Sprite sprite, int time) {
   }
}
