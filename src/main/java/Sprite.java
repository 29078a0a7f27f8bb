import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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

   /**
    * Draws the current frame of the animation at posX, posY: on the screen, or in the world less
    * the view offset. The sprite's bank is its first part; each bank frame is a list of 4-byte
    * items (module, dx, dy, flags), a module being a frame of the bank's sheet or, for a plain
    * image, a 4-byte rectangle (x, y, width, height). Flag bit 1 mirrors an item, as does facing
    * left (flags bit 1).
    */
   public void paint(Graphics g, boolean screen) {
      int length = animLength();
      if (length <= 0) {
         return;
      }
      int bank = currentPart;
      int at = ((frame % length) + length) % length;
      int shown = bankBytesC[bank][bankShortsB[bank][animation] + at] & 0xFF;
      if (shown + 1 >= bankShortsA[bank].length) {
         return;
      }
      int x = screen ? posX : posX - GameScreen.cameraX;
      int y = screen ? posY : posY - GameScreen.cameraY;
      int mirror = flags & 1;
      Controller sheet = GameScreen.frames[bankSheet[bank]];
      Image image = GameScreen.images[bankSheet[bank]];
      byte[] items = bankBytesB[bank];
      for (int i = bankShortsA[bank][shown]; i < bankShortsA[bank][shown + 1]; i += 4) {
         int module = items[i] & 0xFF;
         int transform = (items[i + 3] ^ mirror) & 3;
         int dx = mirror != 0 ? -items[i + 1] : items[i + 1];
         if (sheet != null) {
            sheet.setPalette(palette);
            sheet.drawFrame(g, module, mirror != 0 ? x + dx - sheet.charWidth(module, 0) : x + dx, y + items[i + 2], transform);
         } else if (image != null) {
            byte[] rect = bankBytesA[bank];
            int width = rect[module * 4 + 2] & 0xFF;
            int mode = (transform & 1) != 0 ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : 0;
            g.drawRegion(image, rect[module * 4] & 0xFF, rect[module * 4 + 1] & 0xFF, width, rect[module * 4 + 3] & 0xFF,
                  mode, mirror != 0 ? x + dx - width : x + dx, y + items[i + 2], Graphics.TOP | Graphics.LEFT);
         }
      }
   }

   /** The number of frames of the current animation, 0 where the bank does not hold it. */
   private int animLength() {
      int bank = currentPart;
      if (bankShortsB == null || bank < 0 || bank >= bankShortsB.length || bankShortsB[bank] == null
            || animation < 0 || animation + 1 >= bankShortsB[bank].length) {
         return 0;
      }
      return bankShortsB[bank][animation + 1] - bankShortsB[bank][animation];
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

   /** Steps to the next frame; past the last one the animation starts over and is finished. */
   public void advance() {
      if (++frame >= animLength()) {
         frame = 0;
         finished = true;
      }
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
