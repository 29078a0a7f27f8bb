/*
 * Base object for everything placed in a level or a menu. Each sprite sits in a cell list of
 * GameScreen.spriteGrid, linked through next, and active sprites (flags bit 8) sit on
 * GameScreen.activeSprites to be updated each frame. init puts them in both places, and refresh
 * moves them to a new cell after they move. paint reads the static bank tables to draw the current
 * animation frame. saveState and loadState use 18 shorts per sprite at the shared stateOffset, so
 * both must visit the sprites in the same order.
 */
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
   /**
    * Direction 3, for example, steps (1, 1), down and to the right, since y grows downward on
    * screen.
    */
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
   /**
    * cellRow is -1 while the sprite is in no grid cell; otherwise cellRow and cellColumn name the
    * cell whose list holds it.
    */
   private int cellRow = -1;
   private int cellColumn;

   public Sprite() {
   }

   /**
    * Per frame: an armed area trigger reports once the leader stands in it, and an exit trigger
    * then takes the squad into the area it leads to.
    */
   public void update() {
      // Bit 16 is cleared before reporting, so the next frame does not report again while the
      // leader still stands in the area.
      if (type == 21 && flag == 1 && (flags & 16) != 0) {
         flags &= ~16;
         report(1);
         // A negative params[1] means there is no exit; otherwise params[1] names the stage,
         // params[2] and params[3] give the arrival point, and scene 9 loads it.
         if (params[1] >= 0) {
            GameScreen.targetStage = (byte) params[1];
            GameScreen.arrivalX = params[2];
            GameScreen.arrivalY = params[3];
            GameScreen.loadProgress = 0;
            GameScreen.setScene((byte) 9);
         }
      }
   }

   /** Sets the result an objective reads, and has the objective chain checked again. */
   public void report(int value) {
      result = value;
      // The chain is not checked here; the flag asks GameScreen to check it.
      GameScreen.chainCheckPending = true;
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
      // Wraps frame into 0 to length - 1, negative frames included; frame -1 with length 4 gives
      // 3.
      int at = ((frame % length) + length) % length;
      // bankShortsB[bank][animation] is where the animation's frame list starts in bankBytesC, and
      // each entry of that list names a bank frame.
      int shown = bankBytesC[bank][bankShortsB[bank][animation] + at] & 0xFF;
      // Both shown and shown + 1 index bankShortsA, whose consecutive entries bound the frame's
      // items in bankBytesB.
      if (shown + 1 >= bankShortsA[bank].length) {
         return;
      }
      int x = screen ? posX : posX - GameScreen.viewOffsetX;
      int y = screen ? posY : posY - GameScreen.viewOffsetY;
      int mirror = flags & 1;
      Controller sheet = GameScreen.frames[bankSheet[bank]];
      Image image = GameScreen.images[bankSheet[bank]];
      byte[] items = bankBytesB[bank];
      for (int i = bankShortsA[bank][shown]; i < bankShortsA[bank][shown + 1]; i += 4) {
         int module = items[i] & 0xFF;
         // XOR with the facing bit flips the item's own mirror bit, so a mirrored item on a
         // left-facing sprite draws unmirrored.
         int transform = (items[i + 3] ^ mirror) & 3;
         int dx = mirror != 0 ? -items[i + 1] : items[i + 1];
         if (sheet != null) {
            sheet.setPalette(palette);
            // When mirrored, the item's offset is negated and its width subtracted, so the item
            // lands reflected about x; dx 4 and width 10 cover x+4 to x+14 facing right and x-14
            // to x-4 facing left.
            sheet.drawFrame(g, module, mirror != 0 ? x + dx - sheet.charWidth(module, 0) : x + dx, y + items[i + 2], transform);
         } else if (image != null) {
            // For a plain image, bankBytesA holds four bytes per module, read unsigned, so each
            // rectangle value lies within 0 to 255.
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
      // The frame count is the gap between consecutive start entries; starts of 6 and 10 give 4
      // frames.
      return bankShortsB[bank][animation + 1] - bankShortsB[bank][animation];
   }

   public void paint(Graphics g) {
      paint(g, false);
   }

   /**
    * Draws the sprite into the wrap-around tile buffer: the world pixel (destX, destY) is the
    * buffer pixel (bufX, bufY); the caller has set the clip to the region.
    */
   public void draw(Graphics g, int destX, int destY, int bufX, int bufY, int width, int height) {
      short x = posX;
      short y = posY;
      // Shifts the position into buffer space and paints with screen set to true, so the view
      // offset is not subtracted; world x 300 with destX 288 and bufX 16 paints at 28.
      posX = (short) (x - destX + bufX);
      posY = (short) (y - destY + bufY);
      paint(g, true);
      posX = x;
      posY = y;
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
      // finished is set at each wrap, and nothing in this class clears it again.
      if (++frame >= animLength()) {
         frame = 0;
         finished = true;
      }
   }

   /**
    * The box {left, top, right, bottom} in the world: filled into the shared clipBox, and
    * returned as an array of the caller's own, which callers may change.
    */
   public short[] getBounds() {
      if (bounds == null) {
         return null;
      }
      // Each call overwrites clipBox, so a caller that needs two boxes at once keeps the returned
      // copies.
      clipBox[0] = (short) (posX + bounds[0]);
      clipBox[1] = (short) (posY + bounds[1]);
      clipBox[2] = (short) (posX + bounds[2]);
      clipBox[3] = (short) (posY + bounds[3]);
      return new short[]{clipBox[0], clipBox[1], clipBox[2], clipBox[3]};
   }

   public void setState(byte s) {
      lastState = state;
      state = s;
   }

   /** An objective node that the chain sets to state 5 is met: stats[3] counts it. */
   public void setState(int s, int time) {
      setState((byte) s);
      anchor = time;
      // Type 42 is an objective node, and each entry into state 5 adds one to resultData[3], so
      // setting 5 twice counts twice.
      if (type == 42 && s == 5) {
         GameScreen.resultData[3]++;
      }
   }

   /**
    * An event for the sprite; event 1 starts a camera pan (type 73) to the sprite, with its
    * caption, and the pan reports done. Event 1 on a script sprite (type 22) that has not started
    * (state 0) starts script params[1] of the level in scene mode 4, with the camera on the
    * sprite; finishScript ends it in state 3.
    */
   public void trigger(int event, int a, int b) {
      if (type == 73 && event == 1) {
         GameScreen.addTrailPoint(posX, posY, params[7]);
         report(1);
         return;
      }
      if (type == 22 && event == 1) {
         if (state == 0) {
            // Moving to state 1 makes a second event 1 do nothing, since the script starts only
            // from state 0.
            setState(event, a);
            GameScreen.cameraTarget = this;
            GameState.selected = this;
            // params[1] indexes GameScreen.scripts, and the script plays from its start.
            GameScreen.scriptTracks = GameScreen.scripts[params[1]];
            GameScreen.scriptPos = 0;
            GameScreen.scriptDone = false;
            GameScreen.setScene((byte) 4, 0);
         }
         return;
      }
      setState(event, a);
   }

   public void setParam(int index, int value) {
      params[index] = (short) value;
   }

   /** A fired trigger or a switched switch is set; its objective result follows it. */
   public void setFlag(boolean on) {
      flag = on ? 1 : 0;
      report(flag);
   }

   /** Disarms a fired trigger, so it fires once. */
   public void reset() {
      flags &= ~16;
   }

   /** A released sprite is active again. */
   public void setReleased(boolean released) {
      if (released) {
         flags |= 8;
      } else {
         flags &= ~8;
      }
   }

   /** Leaves the list of sprites updated each frame. */
   public void detach() {
      GameScreen.activeSprites.removeElement(this);
   }

   /** Leaves the level: the update list and the grid. */
   public void destroy() {
      detach();
      unlink();
   }

   /** Moves the sprite to the grid cell of its position. */
   public void refresh() {
      unlink();
      link();
   }

   /** Applies a change marked pending (0x2000): the sprite is put in its cell again. */
   public void applyPending() {
      flags &= ~0x2000;
      refresh();
   }

   /**
    * After the level is read: objective nodes join the objective chain, a checkpoint at one
    * resuming there; the others take their grid cell, and active ones the update list.
    */
   public void init(boolean restored) {
      if (type == 42) {
         // A node starts as its own partner and is never put in the grid or on the update list.
         partner = this;
         GameScreen.objectiveNodes.addElement(this);
         return;
      }
      link();
      // Only active sprites (flags bit 8) join the update list, and the contains check keeps a
      // sprite from being added twice.
      if ((flags & 8) != 0 && !GameScreen.activeSprites.contains(this)) {
         GameScreen.activeSprites.addElement(this);
      }
   }

   /** Writes the state that play changes to the checkpoint, after the sprites before it. */
   public void saveState() {
      int at = stateOffset;
      short[] data = renderData;
      data[at] = posX;
      data[at + 1] = posY;
      data[at + 2] = (short) flags;
      // flags is split into two shorts, the low half first.
      data[at + 3] = (short) (flags >>> 16);
      data[at + 4] = (short) hp;
      data[at + 5] = state;
      data[at + 6] = (short) flag;
      data[at + 7] = (short) result;
      data[at + 8] = direction;
      // Each sprite takes 18 shorts; the base uses the first nine, and a subclass may write from
      // stateOffset + 9 upward before calling super.
      stateOffset += 18;
   }

   /** Reads back what saveState wrote, in the same sprite order. */
   public void loadState() {
      int at = stateOffset;
      short[] data = renderData;
      posX = data[at];
      posY = data[at + 1];
      // The low half is masked because a stored short is sign extended; flags 0x18008 are saved as
      // 0x8008 and 0x0001 and rebuilt as 0x8008 | 0x10000.
      flags = (data[at + 2] & 0xFFFF) | data[at + 3] << 16;
      hp = data[at + 4];
      state = (byte) data[at + 5];
      flag = data[at + 6];
      result = data[at + 7];
      direction = data[at + 8];
      stateOffset += 18;
      // Zones are cleared so that walkTo locates the sprite again from the restored position.
      zoneA = -1;
      zoneB = -1;
      refresh();
      // Types 2 and 42 are not put back on the update list, even when active.
      if ((flags & 8) != 0 && type != 2 && type != 42 && !GameScreen.activeSprites.contains(this)) {
         GameScreen.activeSprites.addElement(this);
      }
   }

   /** A hit costs one point of energy; at none left the sprite is done for. */
   public void onHit(Sprite source, int kind) {
      if (hp <= 0) {
         return;
      }
      if (--hp <= 0) {
         // The sprite loses the update bit (8) and bit 0x400, shows animation 1 and reports 1 to
         // its objective.
         flags &= ~(8 | 0x400);
         setAnimation(1);
         report(1);
      }
   }

   /** A push: the sprite moves strength pixels in the direction where the floor is free. */
   public void applyDirection(int dir, int strength) {
      int x = posX + dirX[dir] * strength;
      int y = posY + dirY[dir] * strength;
      // A collision value above 4 with mask 55 blocks the push, and then nothing changes.
      if (GameScreen.getCollision(x, y, true, 55) <= 4) {
         posX = (short) x;
         posY = (short) y;
         refresh();
      }
   }

   /** Puts an active copy of this template at (x, y), facing dir. */
   public void spawn(int frame, short x, short y, short dir, byte kind, boolean active) {
      Sprite copy = new Sprite();
      copy.type = type;
      copy.flags = flags | (active ? 8 : 0);
      // The copy shares this sprite's params and bounds arrays, so setParam on one changes both.
      copy.params = params;
      copy.bounds = bounds;
      copy.currentPart = currentPart;
      copy.entityId = -1;
      copy.hp = 1;
      copy.direction = dir;
      copy.setAnimation(kind, frame, x, y);
      // init links the copy into the grid and, when active, onto the update list; the copy is
      // referenced only from there.
      copy.init(false);
   }

   /** A marker drawn from this sprite's bank at (x, y), on the given frame and animation. */
   public Sprite findNearby(int x, int y, int frame, int anim) {
      // The marker is returned without being linked to the grid or any list, so only the caller
      // holds it.
      Sprite marker = new Sprite();
      marker.currentPart = currentPart;
      marker.setAnimation(anim, frame, x, y);
      return marker;
   }

   /**
    * Takes one step of speed pixels toward (x, y), along the route through the zones, unless
    * already within near of it. Returns whether it moved.
    */
   public boolean walkTo(int x, int y, int near, int speed) {
      // Within near, stepCount restarts and no step is taken; near 4 stops a walker that is 4 px
      // or less from the goal.
      if (GameScreen.approxDistance(x - posX, y - posY) <= near) {
         stepCount = 0;
         return false;
      }
      byte[] zones = GameScreen.locateZones(posX, posY, new byte[]{zoneA, zoneB});
      zoneA = zones[0];
      zoneB = zones[1];
      zones = GameScreen.locateZones(x, y, null);
      int dir = GameScreen.findPathDirection(this, x, y, new byte[]{zones[0], zones[1]});
      // A negative direction means there is no route, and the sprite stays put.
      if (dir < 0) {
         return false;
      }
      int nx = posX + dirX[dir] * speed;
      int ny = posY + dirY[dir] * speed;
      // direction turns toward the step even when the step is then blocked.
      direction = (short) dir;
      // Type 2 sprites test with mask 55 and all others with 31; a value above 4 blocks the step.
      if (GameScreen.getCollision(nx, ny, true, type == 2 ? 55 : 31) > 4) {
         return false;
      }
      posX = (short) nx;
      posY = (short) ny;
      stepCount++;
      refresh();
      return true;
   }

   private void link() {
      Sprite[][] grid = GameScreen.spriteGrid;
      // An already linked sprite returns here, so refresh must unlink first; objective nodes never
      // enter the grid.
      if (grid == null || type == 42 || cellRow >= 0) {
         return;
      }
      // The cell is clamped to the grid, so a position off the map lands in an edge cell.
      cellRow = Math.max(0, Math.min(grid.length - 1, posY / LayoutConstants.tileHeight));
      cellColumn = Math.max(0, Math.min(grid[0].length - 1, posX / LayoutConstants.tileWidth));
      // The sprite is pushed onto the front of the cell's list.
      next = grid[cellRow][cellColumn];
      grid[cellRow][cellColumn] = this;
   }

   private void unlink() {
      Sprite[][] grid = GameScreen.spriteGrid;
      if (grid == null || cellRow < 0 || cellRow >= grid.length) {
         cellRow = -1;
         return;
      }
      Sprite cell = grid[cellRow][cellColumn];
      if (cell == this) {
         grid[cellRow][cellColumn] = next;
      } else {
         // The list is singly linked, so the predecessor is found by walking from the head.
         while (cell != null && cell.next != this) {
            cell = cell.next;
         }
         if (cell != null) {
            cell.next = next;
         }
      }
      next = null;
      cellRow = -1;
   }

   /** Whether the leader has a route to this sprite through the zones. */
   public boolean isReachableFrom(GameState leader) {
      byte[] zones = GameScreen.locateZones(posX, posY, null);
      // Asks the leader's route search for a first direction toward this sprite's zones; any
      // direction of 0 or more means a route exists.
      return GameScreen.findPathDirection(leader, posX, posY, new byte[]{zones[0], zones[1]}) >= 0;
   }
}
