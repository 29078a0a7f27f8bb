import com.hellomoto.fullscreen.FullCn;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * All game state lives in static fields, so every instance shares it, and constructing a new
 * instance overwrites the shared settings.
 */
public final class GameScreen extends FullCn implements Runnable, PlayerListener {
   public static Sprite[] sprites;
   public static Sprite activeSprite;
   public static Sprite enemySprite;
   public static Sprite cursorSprite;
   public static Sprite bulletSprite;
   public static Sprite exitSprite;
   public static Sprite coinSprite;
   public static Sprite bannerSprite;
   public static Sprite cursorSprite2;
   public static Sprite coinUnit;
   public static Sprite iconSprite;
   public static Sprite exitMarker;
   public static int frameCounter = 0;
   public static byte gameMode;
   public static int loadStage;
   public static boolean paused = false;
   public static Sprite[] sprites2;
   public static GameState currentHero = null;
   public static Sprite focusSprite = null;
   public static byte lastKey = -1;
   public static int scrollX;
   public static int scrollY;
   public static int clipMinY;
   public static int bottomY;
   public static int mapWidthTiles;
   public static int lives;
   public static int[] digitBuffer;
   public static int[] tileHeights;
   public static int[] originX;
   public static int[] originY;
   public static byte[][] mapRows;
   public static int tileSize;
   public static int tileShift;
   public static short[][] tileMap;
   public static byte[] tileData;
   public static byte[][] links;
   public static short[] linkA;
   public static short[] linkB;
   public static byte[] linkAGroup;
   public static byte[] linkBGroup;
   public static byte[][] animFrames;
   public static byte[] paletteData;
   public static short cameraX2;
   public static short cameraY2;
   public static short maxCameraX;
   public static short maxCameraY;
   public static short[] clipBounds = new short[4];
   /**
    * These capacities are only starting sizes; a Vector grows when more elements are added.
    */
   public static Vector activeSprites = new Vector(24);
   public static Vector eventQueue = new Vector(20);
   public static Vector effectSprites = new Vector(8);
   public static Sprite backWidget;
   public static Sprite focusWidget;
   public static short[] columnOffsets;
   public static short[] gridLeft;
   public static Sprite[][] spriteGrid;
   public static Sprite[] activeSprites2;
   public static short[] activeSpriteKeys;
   public static short firstIndex = -1;
   public static boolean isPaused;
   public static int cameraMode;
   public static boolean paused2;
   public static Random random = new Random();
   public static byte screenMode = 8;
   public static byte difficulty = 0;
   public static byte gameMode2 = 0;
   public static int gameMode3 = 0;
   public static Controller[] glyphSets;
   public static Controller currentDialog = null;
   public static int[] levelScores;
   public static byte levelIndex;
   public static int animTick = 0;
   public static Image backBuffer;
   public static Graphics backGraphics;
   public static boolean debugMode = false;
   public static boolean musicOn = true;
   public static byte fadeLevel = 0;
   public static byte fadeTarget = 0;
   public static boolean specialFlag = false;
   public static byte difficulty2 = 2;
   public static boolean fullRedraw;
   public static Image backBuffer2;
   public static Graphics backGraphics2;
   public static int frameTime;
   public static short[] levelSizes;
   public static Image[] images;
   public static Controller[] frames;
   public static Controller[] effectPair = new Controller[2];
   public static String[] labels;
   public static String[] extraStrings;
   public static short[] changedFlags;
   public static short[] frameIndexB;
   public static short[][] frameData;
   public static int[] statsArray;
   public static byte[][][] animData;
   public static int advanceTouch;
   public static int bufferHeight;
   public static int dataOffset;
   public static byte[][] layerData;
   public static Font font2;
   public static Font font;
   public static InputStream resourceStream;
   public static DataInputStream dataStream;
   public static long headerStampA;
   public static long headerStampB;
   public static int frameCounter2;
   public static int cursorPos;
   public static long startTime;
   public static byte blinkPhase;
   public static boolean dirtyFlag;
   public static String textBuffer;
   public static byte[] bufferBytes;
   public static short[] bufferShorts;
   public static boolean gameOver;
   public static int cursorTicks;
   public static long elapsedTime;
   public static Image mobileLogo;
   public static Image logoImage;
   public static byte cursorSpeed;
   public static int bestScore;
   public static boolean firstRun;
   public static boolean recordsSaved;
   public static boolean playing;
   public static int hudX;
   public static int frameLimit;
   public static int cursorX;
   public static int cursorY;
   public static int hintLength;
   public static int comboCount;
   public static int comboTimer;
   public static int lastScore;
   public static byte[][] levelTable;
   public static int displayedIndex;
   public static Image clockImage;
   public static Graphics clockGraphics;
   private static Sprite currentSprite;
   public static boolean doubleMode;
   public static boolean compactHud;
   public static boolean showOptions;
   public static boolean showClock;
   public static short[] jumpTable;
   public static int lastDirection;
   public static int hideDelay;
   public static long lastFrameTime;
   public static byte[][] frameMasks;
   public static byte[][] frameShapes;
   public static int actorKind;
   public static int expandedCount;
   public static byte[] colorIndex;
   public static boolean[] enabledFlags;
   public static boolean[] clearedFlags;
   public static byte[] bfsQueue;
   public static byte[] leftOrder;
   public static byte[] rightOrder;
   public static byte[] diagonalOffsetsA;
   public static byte[] diagonalOffsetsB;
   public static short marginX;
   public static short marginY;
   public static short boundsX;
   public static short boundsY;
   public static byte moveDirection;
   public static int deltaX;
   public static int deltaY;
   public static int absDx;
   public static int absDy;
   public static int bfsHead;
   public static int bfsTail;
   public static byte[][] rowBuffers;
   public static byte[] resultNodes;
   public static int itemCount;
   public static int sceneSubState;
   public static int selectedIndex;
   public static int hoverIndex;
   public static boolean dirty;
   private static int pushX;
   private static int pushY;
   private static int deltaX2;
   private static int deltaY2;
   private static int stepX;
   private static int stepY;
   private static int glideSteps;
   public static int effectId;
   public static int effectType;
   public static boolean effectEnabled;
   public static int[] counters;
   public static boolean active;
   public static int cachedX;
   public static int cachedY;
   public static short[] touchXs;
   public static short[] touchYs;
   public static byte[] touchIds;
   public static int holdTimer;
   public static int[] enemyScores;
   public static int[] effectSlotsB;
   public static int[] effectSlots;
   public static int cameraX;
   public static int cameraY;
   public static int spawnCounter;
   public static int hudOffset;
   public static final short[] pathCodes;
   public static int animOffset;
   public static int bombCount;
   public static int clipY;
   private static boolean fontReady;
   public static int introPhase;
   public static int[] palette;
   public static int[] paletteAlt;
   public static int[] blockedAreas;
   public static byte lastDirection2;
   public static short moveX;
   public static short moveY;
   public static boolean bonusFlag;
   public static int activeWidget;
   public static int[][][] frameIndices;
   public static String[][][] frameResourceNames;
   public static short[][][] frameOffsets;
   public static int lastHudValue;
   public static boolean mapLoaded;
   public static int currentMusicTrack;
   public static byte[][] mapBytes;
   public static Player musicPlayer;
   public static int cachedX0;
   public static int cachedX1;
   public static int cachedY0;
   public static int cachedY1;
   public static Sprite[] effects;
   public static int effectCount;
   public static int animFrame;
   public static int animCounter;
   public static int effectY;
   public static int effectFrame;
   public static int effectType2;
   public static final int[][] comboTables;
   public static int actionFlags;
   public static int explosionTimer;
   public static short[] explosionX;
   public static int[] explosionY;
   public static short[] explosionFrames;
   public static boolean exploding;
   public static short[][][] shortBlocks;
   public static short[][] shortRows;
   public static int lastTrackId;
   public static boolean keyDown;
   public static Sprite[] enemies;
   public static int[] enemyTypes;
   public static int enemyCount;
   public static int enemyIndex;
   public static int enemyState;
   public static Image bufferImage;
   public static Graphics bufferGraphics;
   public static boolean enemyVisible;
   public static int bossPhase;
   public static int bossTimer;
   public static int bossIndex;
   public static boolean bossAlive;
   public static boolean bossVisible;
   public static boolean bossHit;
   public static byte pendingMode;

   public static final void loadResources() {
      try {
         // glyphSets is assigned before the stream is read. After the first call has run, every
         // later call takes this branch and only clears stage 2, even if the reading threw.
         if (glyphSets != null) {
            Controller.clearStage(2);
            System.gc();
         } else {
            glyphSets = new Controller[2];
            glyphSets[0] = new Controller();
            glyphSets[1] = new Controller();
            // The path is absolute, so it resolves from the resource root whatever class loads it.
            // Both glyph sets are read one after the other from this single stream, so
            // glyphSets[0] has to be read before glyphSets[1].
            DataInputStream stream = new DataInputStream("/f".getClass().getResourceAsStream("/f"));
            glyphSets[0].readFrom(stream);
            glyphSets[0].setup(2);
            glyphSets[1].readFrom(stream);
            glyphSets[1].setup(2);
            stream.close();
            Controller.setStageFlags(2, 60);
         }
      } catch (Exception e) {
      }
   }

   public GameScreen() {
      try {
         // The locale mapping below uses 0 for "en", 1 for "zh-CN" and 2 for "zh-HK"; any other
         // locale gets 0.
         gameMode3 = loadSettings();
         // On first run the language follows the device locale.
         if (firstRun) {
            String locale = System.getProperty("microedition.locale");
            // compareTo needs an exact match, so "en-US" or "zh-TW" fall through to 0. A null
            // locale throws here. That skips the clearing of firstRun below and leaves gameMode3
            // at the loaded value.
            if (locale.compareTo("en") == 0) {
               gameMode3 = 0;
            } else if (locale.compareTo("zh-CN") == 0) {
               gameMode3 = 1;
            } else if (locale.compareTo("zh-HK") == 0) {
               gameMode3 = 2;
            } else {
               gameMode3 = 0;
            }
         }

         firstRun = false;
      } catch (Exception e) {
      }

      this.setFullScreenMode(true);
      // Buffers of 4, 16, 64, 256 and 1024 bytes.
      rowBuffers = new byte[5][];
      int size = 4;

      for (int index = 0; index < 5; index++) {
         rowBuffers[index] = new byte[size];
         size <<= 2;
      }
   }

   static {
      new StringBuffer(64);
      statsArray = new int[2];
      dataOffset = 0;
      // Font.getFont(0, 0, 8) asks for the system face, plain style, small size; font2 below
      // requests the same font.
      font = Font.getFont(0, 0, 8);
      Font.getFont(0, 1, 16);
      Font.getFont(0, 1, 0);
      frameCounter2 = 0;
      cursorPos = 0;
      // startTime is taken when the class loads, before any constructor runs.
      startTime = System.currentTimeMillis();
      textBuffer = "";
      bufferBytes = new byte[2];
      bufferShorts = new short[2];
      int[] colors = new int[]{16711680, 16777215, 65280, 16776960};
      gameOver = false;
      cursorTicks = 10;
      elapsedTime = 0L;
      mobileLogo = null;
      logoImage = null;
      cursorSpeed = 4;
      firstRun = true;
      playing = false;
      // There are eleven rows of three values each. Rows 7 to 10 are identical, so any index from
      // 7 upward reads the same values.
      levelTable = new byte[][]{
         new byte[]{22, 30, 0},
         new byte[]{22, 40, 30},
         new byte[]{22, 50, 30},
         new byte[]{23, 10, 30},
         new byte[]{23, 20, 30},
         new byte[]{23, 30, 30},
         new byte[]{23, 40, 30},
         new byte[]{23, 50, 30},
         new byte[]{23, 50, 30},
         new byte[]{23, 50, 30},
         new byte[]{23, 50, 30}
      };
      displayedIndex = 0;
      currentSprite = null;
      doubleMode = false;
      compactHud = false;
      showOptions = false;
      showClock = false;
      jumpTable = new short[4];
      lastDirection = -1;
      hideDelay = -1;
      // Each of these four tables is a permutation of seven values from 0 to 7, always starting at
      // 0 and never containing 4. leftOrder mirrors diagonalOffsetsA, and diagonalOffsetsB mirrors
      // rightOrder, under x -> (8 - x) mod 8; for example 1 becomes 7 and 2 becomes 6. When one
      // table of a mirrored pair is edited, the other has to change with it.
      diagonalOffsetsA = new byte[]{0, 1, 7, 2, 6, 3, 5};
      // Starting from 0, this steps -1, +1, -2, +2, -3, +3 modulo 8, so values nearer 0 come
      // first.
      leftOrder = new byte[]{0, 7, 1, 6, 2, 5, 3};
      rightOrder = new byte[]{0, 1, 2, 7, 6, 3, 5};
      diagonalOffsetsB = new byte[]{0, 7, 6, 1, 2, 5, 3};
      resultNodes = new byte[2];
      itemCount = 0;
      sceneSubState = 1;
      selectedIndex = -1;
      hoverIndex = -1;
      dirty = false;
      effectId = -1;
      effectType = -1;
      effectEnabled = false;
      counters = new int[26];
      active = true;
      cachedX = 0;
      cachedY = 0;
      // touchXs, touchYs and touchIds are parallel arrays with eight slots each, so their lengths
      // need to stay equal.
      touchXs = new short[8];
      touchYs = new short[8];
      touchIds = new byte[8];
      holdTimer = -1;
      // enemyScores, effectSlotsB and effectSlots all have 31 slots.
      enemyScores = new int[31];
      effectSlotsB = new int[31];
      effectSlots = new int[31];
      spawnCounter = 0;
      hudOffset = 0;
      // There are fifty values. The sequence starts and ends with 37, 67, and the same pair also
      // sits at 0-based positions 42 and 43.
      pathCodes = new short[]{
         37, 67, 2, 30, 54, 39, 50, 1, 86, 26, 118, 34, 100, 0, 118, 0, 118, 34, 175, 8, 133, 60, 175, 81, 143, 94, 172, 126, 124, 122, 124, 174, 93, 135, 71, 173, 61, 127, 4, 153, 40, 100, 37, 67, 0, 93, 0, 81, 37, 67
      };
      animOffset = 0;
      bombCount = 0;
      clipY = 0;
      font2 = Font.getFont(0, 0, 8);
      font2.getHeight();
      fontReady = false;
      introPhase = -1;
      // As 0xRRGGBB these are 0x333300, 0x663300, 0xCC6600 and 0xFF6633, followed by four entries
      // of white, 0xFFFFFF.
      palette = new int[]{3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215};
      blockedAreas = new int[2];
      lastDirection2 = -1;
      bonusFlag = false;
      activeWidget = -1;
      lastHudValue = -2;
      mapLoaded = false;
      currentMusicTrack = -1;
      effects = new Sprite[10];
      animFrame = 0;
      animCounter = 0;
      effectY = 0;
      effectFrame = 0;
      effectType2 = 0;
      // Every entry is a power of two or a sum of them (65 = 64 + 1, 4098 = 4096 + 2, 260 = 256 +
      // 4), and every row starts with 1. Rows differ in length, from six to eight entries.
      comboTables = new int[][]{
         new int[]{1, 256, 1024, 128, 1024, 1024, 128},
         new int[]{1, 2048, 2048, 1024, 4096, 128, 64},
         new int[]{1, 64, 64, 256, 2048, 2048, 1024},
         new int[]{1, 65, 65, 4098, 4098, 260},
         new int[]{1, 1024, 256, 64, 4096, 4096, 256, 1024},
         new int[]{1, 64, 64, 64, 16, 16, 1024, 256}
      };
      explosionTimer = 0;
      explosionX = new short[17];
      explosionY = new int[9];
      explosionFrames = new short[4];
      exploding = false;
      lastTrackId = -1;
      keyDown = true;
      int[] values = new int[]{0, 4, 4, 4, 6, 6, 6, 6, 4, 4, 4, 4, 4, 4, 5, 1, 6, 2, 5, 1, 1, 1, 1, 9, 4, 8, 6, 4, 4, 9, 6, 11, 4, 5, 4, 9};
      enemyTypes = new int[11];
      enemyIndex = -1;
      bossPhase = 0;
      bossTimer = 0;
      bossIndex = -1;
      bossAlive = false;
      bossVisible = false;
      bossHit = false;
      pendingMode = 0;
   }

}
