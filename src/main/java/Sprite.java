import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * A game object of a level or a menu: position, type, flags, the per-object parameters from the
 * level data and the animation it shows. GameState (squad units) and FrameFlags (enemies) extend it.
 */
public class Sprite {
   /** Unit steps of the direction codes: 0 = up, clockwise, 8 = no direction. */
   public static final byte[] dirX = new byte[]{0, 1, 1, 1, 0, -1, -1, -1, 0};
   public static final byte[] dirY = new byte[]{-1, -1, 0, 1, 1, 1, 0, -1, 0};
   /** The box that getBounds fills. */
   public static short[] clipBox = new short[4];
   public static Vector recycled = new Vector();
   public static Vector drawList = new Vector();
   public static Vector updateList = new Vector();
   public static Vector actorList = new Vector();
   public static boolean muted;
   public static short[] renderData;
   public static int[] marks;
   public static int stateOffset;
   public static int globalCounter;
   public static int timeUsed;
   public static int timeLimit;
   public static int activeCount;
   public static int visibleCount;
   public static int nextId;
   public static int spawnCount;
   public static int spawnLimit;
   public static int killedCount;
   public static int totalCount;
   public static int remainingCount;
   public static int foundCount;
   public static byte[][] tileFrames;
   public static byte[][] tileFlags;
   public static byte[][] tileMasks;
   public static byte[][] tileShapes;
   /** Sprite banks: the sheet of each bank and its frame tables, filled by loadSpriteData. */
   public static int[] bankSheet;
   public static byte[][] bankBytesA;
   public static short[][] bankShortsA;
   public static byte[][] bankBytesB;
   public static short[][] bankShortsB;
   public static byte[][] bankBytesC;

   public byte type;
   public int flags;
   public short posX;
   public short posY;
   public short direction;
   public short[] params;
   public short[] bounds;
   public short entityId;
   public short currentPart;
   public int hp;
   public byte state;
   public byte lastState;
   public int phase;
   public Sprite next;
   public Sprite previous;
   public Sprite partner;
   public Sprite owner;
   public int result;
   public boolean finished;
   public int tick;
   public int palette;
   public byte zoneA = -1;
   public byte zoneB = -1;
   public boolean onPath;
   public int stepCount;
   public int blockedDirection = -1;
   public int flag;
   public int actorKind;
   public int hold;
   public int anchor;
   public int animation;
   public int frame;

   public Sprite() {
   }

   public void update() {
   }

   public void paint(Graphics g, boolean screen) {
   }

   public void paint(Graphics g) {
      paint(g, false);
   }

   public void draw(Graphics g, int destX, int destY, int bufX, int bufY, int width, int height) {
   }

   public void setAnimation(int anim, int frame, int x, int y) {
      animation = anim;
      this.frame = frame;
      posX = (short) x;
      posY = (short) y;
   }

   public void setAnimation(int anim) {
      animation = anim;
      frame = 0;
   }

   public void setAnimation(int anim, int time, boolean restart) {
      animation = anim;
      anchor = time;
   }

   public void advance() {
      frame++;
   }

   public short[] getBounds() {
      if (bounds == null) {
         return null;
      }
      clipBox[0] = (short) (posX + bounds[0]);
      clipBox[1] = (short) (posY + bounds[1]);
      clipBox[2] = (short) (posX + bounds[2]);
      clipBox[3] = (short) (posY + bounds[3]);
      return clipBox;
   }

   public void setState(byte s) {
      lastState = state;
      state = s;
   }

   public void setState(int s, int time) {
      setState((byte) s);
      anchor = time;
   }

   public void trigger(int event, int a, int b) {
      setState(event, a);
   }

   public void setParam(int index, int value) {
      params[index] = (short) value;
   }

   public void setFlag(boolean on) {
      flag = on ? 1 : 0;
   }

   public void reset() {
      flag = 0;
   }

   public void setReleased(boolean released) {
   }

   public void detach() {
      GameScreen.activeSprites.removeElement(this);
   }

   public void destroy() {
      detach();
   }

   public void refresh() {
   }

   public void applyPending() {
   }

   public void init(boolean first) {
   }

   public void saveState() {
   }

   public void loadState() {
   }

   public void onHit(Sprite source, int kind) {
   }

   public void applyDirection(int dir, int strength) {
   }

   public void spawn(int template, short x, short y, short dir, byte kind, boolean active) {
   }

   public Sprite findNearby(int x, int y, int kind, int radius) {
      return null;
   }

   public boolean isReachableFrom(GameState leader) {
      return true;
   }
}
