import com.hellomoto.fullscreen.FullCn;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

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
   public static Sprite hudIcons;
   public static Sprite firstHighlight;
   public static Sprite secondHighlight;
   public static Sprite cursorSprite2;
   public static Sprite coinUnit;
   public static Sprite cameraTarget;
   public static Sprite titleMarker;
   public static int frameCounter = 0;
   public static byte gameMode;
   public static int modeValue;
   public static boolean musicPending = false;
   public static Sprite[] levelSprites;
   public static GameState currentHero = null;
   public static Sprite focusSprite = null;
   public static byte currentStage = -1;
   public static int stageLeft;
   public static int stageRight;
   public static int stageTop;
   public static int stageBottom;
   public static int mapWidthTiles;
   public static int mapHeightTiles;
   public static int[] tileWidths;
   public static int[] tileHeights;
   public static int[] originX;
   public static int[] originY;
   public static byte[][] mapRows;
   public static int tileSize;
   public static int tileShift;
   public static short[][] zoneRects;
   public static byte[] linkCounts;
   public static byte[][] links;
   public static short[] linkA;
   public static short[] linkB;
   public static byte[] linkAGroup;
   public static byte[] linkBGroup;
   public static byte[][] animFrames;
   public static byte[] paletteData;
   public static short cameraX;
   public static short cameraY;
   public static short maxCameraX;
   public static short maxCameraY;
   public static short[] clipBounds = new short[4];
   /**
    * These capacities are only starting sizes; a Vector grows when more elements are added.
    */
   public static Vector activeSprites = new Vector(24);
   public static Vector eventQueue = new Vector(20);
   public static Vector objectiveNodes = new Vector(8);
   public static Sprite currentNode;
   public static Sprite rootNode;
   public static short[] columnOffsets;
   public static short[] rowOffsets;
   public static Sprite[][] spriteGrid;
   public static Sprite[] drawSlots;
   public static short[] activeSpriteKeys;
   public static short firstIndex = -1;
   public static boolean chainCheckPending;
   public static int cameraMode;
   public static boolean selecting;
   public static Random random = new Random();
   public static byte screenMode = 8;
   public static byte splashStep = 0;
   public static byte previousScene = 0;
   public static int language = 0;
   public static Controller[] glyphSets;
   public static Controller currentDialog = null;
   public static int[] levelScores;
   public static byte levelIndex;
   public static int tickCount = 0;
   public static Image backBuffer;
   public static Graphics backGraphics;
   public static boolean hidden = false;
   public static boolean running = true;
   public static byte unlockedLevel = 0;
   public static byte continueLevel = 0;
   public static boolean specialFlag = false;
   public static byte difficultyNotice = 2;
   public static byte difficultyChoices;
   public static boolean fullRedraw;
   public static Image tileBuffer;
   public static Graphics tileGraphics;
   public static int levelCount;
   public static short[] levelSizes;
   public static Image[] images;
   public static Controller[] frames;
   public static Controller[] tileSheets = new Controller[2];
   public static String[] labels;
   public static String[] extraStrings;
   public static short[] changedFlags;
   public static short[] frameIndexB;
   public static short[][] frameData;
   public static int[] statsArray;
   public static byte[][][] animData;
   public static int bufferWidth;
   public static int bufferHeight;
   public static int loadProgress;
   public static byte[][] layerData;
   public static Font font2;
   public static Font font;
   public static InputStream resourceStream;
   public static DataInputStream dataStream;
   public static long imageSlotMask;
   public static long bankSlotMask;
   public static int imagesLoaded;
   public static int framesThisSecond;
   public static long secondStart;
   public static byte blinkPhase;
   public static boolean dirtyFlag;
   public static String textBuffer;
   public static byte[] messageTimers;
   public static short[] messageIds;
   public static boolean bottomMessageShown;
   public static int musicRetries;
   public static long splashDeadline;
   public static Image mobileLogo;
   public static Image logoImage;
   public static byte difficulty;
   public static int savedLanguage;
   public static boolean firstRun;
   public static boolean recordsSaved;
   public static boolean playing;
   public static int hintTicks;
   public static int hintChars;
   public static int hintIndex;
   public static int hintEnd;
   public static int clockHours;
   public static int clockMinutes;
   public static int clockSeconds;
   public static int clockTicks;
   public static byte[][] levelTable;
   public static int elapsedSeconds;
   public static Image clockImage;
   public static Graphics clockGraphics;
   private static Sprite currentSprite;
   public static boolean doubleMode;
   public static boolean compactHud;
   public static boolean showOptions;
   public static boolean showClock;
   public static short[] scanBox;
   public static int pendingSound;
   public static int hideDelay;
   public static long lastFrameTime;
   public static byte[][] firstLinks;
   public static byte[][] zoneDistances;
   public static int routeQueueLength;
   public static int expandedCount;
   public static byte[] routeQueue;
   public static boolean[] routeQueued;
   public static boolean[] visitedZones;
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
   public static int levelTimeLimit;
   public static boolean gameFinished;
   private static int pushX;
   private static int pushY;
   private static int glideDistanceX;
   private static int glideDistanceY;
   private static int stepX;
   private static int stepY;
   private static int glideSteps;
   public static int effectId;
   public static int effectType;
   public static boolean effectEnabled;
   public static int[] counters;
   public static boolean active;
   public static int trailCount;
   public static int trailIndex;
   public static short[] trailXs;
   public static short[] trailYs;
   public static byte[] trailIds;
   public static int holdTimer;
   public static int[] enemyScores;
   public static int[] effectSlotsB;
   public static int[] effectSlots;
   public static int viewOffsetX;
   public static int viewOffsetY;
   public static int scanLineY;
   public static int hudOffset;
   public static final short[] pathCodes;
   public static int revealWordEnd;
   public static int revealPos;
   public static int revealLineStart;
   private static boolean fontReady;
   public static int introPhase;
   public static int[] palette;
   public static int[] paletteAlt;
   public static int[] blockedAreas;
   public static byte targetStage;
   public static short arrivalX;
   public static short arrivalY;
   public static boolean bonusFlag;
   public static int activeWidget;
   public static int[][][] frameIndices;
   public static String[][][] frameResourceNames;
   public static short[][][] frameOffsets;
   public static int lastHudValue;
   public static boolean soundOn;
   public static int currentMusicTrack;
   public static byte[][] soundData;
   public static Player musicPlayer;
   public static int cachedX0;
   public static int cachedX1;
   public static int cachedY0;
   public static int cachedY1;
   public static Sprite[] bufferSprites;
   public static int bufferSpriteCount;
   public static int animFrame;
   public static int animCounter;
   public static int keyState;
   public static int keysPressed;
   public static int keysReleased;
   public static final int[][] comboTables;
   public static int actionFlags;
   public static int retryCount;
   public static short[] checkpointState;
   public static int[] checkpointStats;
   public static short[] checkpointParty;
   public static boolean checkpointSaved;
   public static short[][][] scripts;
   public static short[][] scriptTracks;
   public static int scriptPos;
   public static boolean scriptDone;
   public static Sprite[] menuSprites;
   public static int[] resultData;
   public static int menuFrame;
   public static int menuCursor;
   public static int scrollOffset;
   public static Image bufferImage;
   public static Graphics bufferGraphics;
   public static boolean enemyVisible;
   public static int bossPhase;
   public static int bossTimer;
   public static int savedMenuCursor;
   public static boolean moreGamesRow;
   public static boolean continueRow;
   public static boolean bossHit;
   public static boolean allLevelsUnlocked;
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
            glyphSets[0].load(stream);
            glyphSets[0].setGroup(2);
            glyphSets[1].load(stream);
            glyphSets[1].setGroup(2);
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
         language = loadSettings();
         // On first run the language follows the device locale.
         if (firstRun) {
            String locale = System.getProperty("microedition.locale");
            // compareTo needs an exact match, so "en-US" or "zh-TW" fall through to 0. A null
            // locale throws here. That skips the clearing of firstRun below and leaves language
            // at the loaded value.
            if (locale.compareTo("en") == 0) {
               language = 0;
            } else if (locale.compareTo("zh-CN") == 0) {
               language = 1;
            } else if (locale.compareTo("zh-HK") == 0) {
               language = 2;
            } else {
               language = 0;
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
      loadProgress = 0;
      // font2 below requests the same font.
      font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
      Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
      imagesLoaded = 0;
      framesThisSecond = 0;
      // secondStart is taken when the class loads, before any constructor runs.
      secondStart = System.currentTimeMillis();
      textBuffer = "";
      messageTimers = new byte[2];
      messageIds = new short[2];
      int[] colors = new int[]{16711680, 16777215, 65280, 16776960};
      bottomMessageShown = false;
      musicRetries = 10;
      splashDeadline = 0L;
      mobileLogo = null;
      logoImage = null;
      difficulty = 4;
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
      elapsedSeconds = 0;
      currentSprite = null;
      doubleMode = false;
      compactHud = false;
      showOptions = false;
      showClock = false;
      scanBox = new short[4];
      pendingSound = -1;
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
      levelTimeLimit = -1;
      gameFinished = false;
      effectId = -1;
      effectType = -1;
      effectEnabled = false;
      counters = new int[26];
      active = true;
      trailCount = 0;
      trailIndex = 0;
      // trailXs, trailYs and trailIds are parallel arrays with eight slots each, so their lengths
      // need to stay equal.
      trailXs = new short[8];
      trailYs = new short[8];
      trailIds = new byte[8];
      holdTimer = -1;
      // enemyScores, effectSlotsB and effectSlots all have 31 slots.
      enemyScores = new int[31];
      effectSlotsB = new int[31];
      effectSlots = new int[31];
      scanLineY = 0;
      hudOffset = 0;
      // There are fifty values. The sequence starts and ends with 37, 67, and the same pair also
      // sits at 0-based positions 42 and 43.
      pathCodes = new short[]{
         37, 67, 2, 30, 54, 39, 50, 1, 86, 26, 118, 34, 100, 0, 118, 0, 118, 34, 175, 8, 133, 60, 175, 81, 143, 94, 172, 126, 124, 122, 124, 174, 93, 135, 71, 173, 61, 127, 4, 153, 40, 100, 37, 67, 0, 93, 0, 81, 37, 67
      };
      revealWordEnd = 0;
      revealPos = 0;
      revealLineStart = 0;
      font2 = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      font2.getHeight();
      fontReady = false;
      introPhase = -1;
      // As 0xRRGGBB these are 0x333300, 0x663300, 0xCC6600 and 0xFF6633, followed by four entries
      // of white, 0xFFFFFF.
      palette = new int[]{3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215};
      blockedAreas = new int[2];
      targetStage = -1;
      bonusFlag = false;
      activeWidget = -1;
      lastHudValue = -2;
      soundOn = false;
      currentMusicTrack = -1;
      bufferSprites = new Sprite[10];
      animFrame = 0;
      animCounter = 0;
      keyState = 0;
      keysPressed = 0;
      keysReleased = 0;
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
      retryCount = 0;
      checkpointState = new short[17];
      checkpointStats = new int[9];
      checkpointParty = new short[4];
      checkpointSaved = false;
      scriptPos = -1;
      scriptDone = true;
      int[] values = new int[]{0, 4, 4, 4, 6, 6, 6, 6, 4, 4, 4, 4, 4, 4, 5, 1, 6, 2, 5, 1, 1, 1, 1, 9, 4, 8, 6, 4, 4, 9, 6, 11, 4, 5, 4, 9};
      resultData = new int[11];
      menuCursor = -1;
      bossPhase = 0;
      bossTimer = 0;
      savedMenuCursor = -1;
      moreGamesRow = false;
      continueRow = false;
      bossHit = false;
      pendingMode = 0;
   }

	/**
	 * Each case either returns or breaks straight away. An unknown screenMode paints nothing and
	 * leaves the previous frame on screen.
	 */
	public final void paint(final Graphics graphics) {
		switch (screenMode) {
			case -3: {
				graphics.setClip(0, 0, 240, 320);
				graphics.setColor(16777215);
				graphics.fillRect(0, 0, 240, 320);
				// The logo is loaded on the first paint and kept in a static field. If loading
				// fails, the field stays null and the next paint tries again.
				if (mobileLogo == null) {
					try {
						mobileLogo = Image.createImage("/mobile.png");
					}
					catch (IOException e) {
						e.printStackTrace();
					}
				}
				// Anchor 3 is HCENTER|VCENTER, so the image is centred on the middle of the
				// 240x320 screen.
				graphics.drawImage(mobileLogo, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
				return;
			}
			case -1: {
				graphics.setClip(0, 0, 240, 320);
				graphics.setColor(16777215);
				graphics.fillRect(0, 0, 240, 320);
				if (logoImage == null) {
					try {
						logoImage = Image.createImage("/sina.png");
					}
					catch (IOException e) {
						e.printStackTrace();
					}
				}
				graphics.drawImage(logoImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
				return;
			}
			case 0: {
				paintScene(graphics);
				break;
			}
			case 6: {
				clearArea(graphics, 0, 0, 240, 320);
				return;
			}
			case 8: {
				if (paintIntro(graphics)) {
					break;
				}
				fillScreen(graphics, 0, false);
				if (currentDialog != null) {
					currentDialog.drawFrame(graphics, 0, 15, 133, 0);
					return;
				}
				break;
			}
			case 2: {
				drawMainMenu(graphics);
				return;
			}
			case 9: {
				// bonusFlag is cleared only while this scene is painted and then put back. Its
				// value is the same before and after the call.
				final boolean bonusFlag = GameScreen.bonusFlag;
				GameScreen.bonusFlag = false;
				paintScene(graphics);
				drawLetterbox(graphics);
				GameScreen.bonusFlag = bonusFlag;
				return;
			}
			case 34: {
				// The string resource is read again on every paint of this screen, and language
				// picks the file. Any read error is swallowed, so the menu still draws with
				// whatever strings were loaded before.
				try {
					DataInputStream stream;
					if (language == 1) {
						stream = new DataInputStream("/tsc".getClass().getResourceAsStream("/tsc"));
					}
					else if (language == 2) {
						stream = new DataInputStream("/tdc".getClass().getResourceAsStream("/tdc"));
					}
					else {
						stream = new DataInputStream("/t".getClass().getResourceAsStream("/t"));
					}
					readStrings(stream, true);
					readStrings(stream, false);
					stream.close();
				}
				catch (Exception ex) {}
				// While menuFrame is negative, each paint moves it one step toward zero and
				// blanks the whole screen.
				if (menuFrame < 0) {
					++menuFrame;
					clearArea(graphics, 0, 0, 240, 320);
				}
				Sprite sprite;
				if (language == 1) {
					sprite = menuSprites[5];
				}
				else if (language == 2) {
					sprite = menuSprites[6];
				}
				else {
					sprite = menuSprites[1];
				}
				sprite.direction = 1;
				sprite.setAnimation(0, 0, 52, 80);
				sprite.paint(graphics, true);
				sprite.setAnimation(0, 1, 52, 240);
				sprite.paint(graphics, true);
				// clearArea leaves the clip on the cleared region, so the clip must be reset
				// before drawing the divider line.
				clearArea(graphics, 83, 0, 157, 320);
				graphics.setClip(0, 0, 240, 320);
				graphics.setColor(1927317);
				graphics.drawLine(83, 0, 83, 320);
				drawFooterBar(graphics, 15, 16);
				drawButton(graphics, 120, 316, 4, 0, 0);
				int textId = 0;
				// Rows are 24 px apart from y 112, and language 1 and 2 shift them up by 3 px. If
				// difficulty is not 2, 4 or 8, row 2 keeps the text id set for row 1.
				for (int i = 0; i < 4; ++i) {
					if (i == 0) {
						textId = 1035;
					}
					else if (i == 1) {
						textId = 1036 + (soundOn ? 0 : 2);
					}
					else if (i == 2) {
						if (difficulty == 2) {
							textId = 1043;
						}
						else if (difficulty == 4) {
							textId = 1042;
						}
						else if (difficulty == 8) {
							textId = 1041;
						}
					}
					else {
						textId = 1037;
					}
					final int textStyle = (menuCursor == i) ? 17 : 16;
					final int textHighlight = (menuCursor == i) ? 1 : 0;
					if (menuCursor == i) {
						graphics.setColor(2171169);
						graphics.setClip(0, 0, 240, 320);
						if (language == 1 || language == 2) {
							graphics.fillRect(84, -2 + (112 + i * 24) - 3, 157, 23);
							drawButton(graphics, 83, 122 + i * 24 - 3, 3, 0, 0);
						}
						else {
							graphics.fillRect(84, -2 + (112 + i * 24), 157, 23);
							drawButton(graphics, 83, 122 + i * 24, 3, 0, 0);
						}
					}
					else if (language == 1 || language == 2) {
						drawButton(graphics, 83, 122 + i * 24 - 3, 3, 1, 0);
					}
					else {
						drawButton(graphics, 83, 122 + i * 24, 3, 1, 0);
					}
					graphics.setClip(0, 0, 240, 320);
					drawTextAt(graphics, textId, 97, (112 + i * 24 - 2) - 1, 20, textStyle, textHighlight);
				}
				break;
			}
			case 18: {
				drawSubMenu(graphics);
				return;
			}
			case 15: {
				clearArea(graphics, 0, 0, 240, 320);
				if (splashStep == 0) {
					drawButton(graphics, 120, 125, 0, 0, 0);
					if (language == 1) {
						drawWrapped(graphics, 1052, 0, 25, 163, 191, 157, 16, 17, 32, 0, -1);
						return;
					}
					if (language == 2) {
						drawWrapped(graphics, 1052, 0, 25, 163, 191, 157, 16, 17, 32, 0, -1);
						return;
					}
					drawWrapped(graphics, 1052, 0, 25, 149, 191, 157, 16, 17, 32, 0, -1);
					return;
				}
				else {
					// Splash step 1 shows text 1049, step 2 shows 1050, and so on.
					drawWrapped(graphics, 1049 + splashStep - 1, 0, 35, 80, 180, 300, 16, 17, 32, 0, -1);
					return;
				}
			}
			case 31: {
				clearArea(graphics, 0, 0, 240, 320);
				drawTextAt(graphics, 21, 120, 150, 17, 16, 0);
				drawFooterBar(graphics, 24, 25);
				return;
			}
			case 32: {
				clearArea(graphics, 0, 0, 240, 320);
				drawTextAt(graphics, 22, 120, 150, 17, 16, 0);
				drawFooterBar(graphics, 24, 25);
				return;
			}
			case 30: {
				paintScene(graphics);
				clearArea(graphics, 0, 0, 240, 44);
				clearArea(graphics, 0, 276, 240, 46);
				graphics.setClip(0, 0, 240, 320);
				graphics.setColor(103, 129, 154);
				graphics.drawLine(0, 276 + 2, 240, 276 + 2);
				graphics.setColor(103, 129, 154);
				graphics.drawLine(0, 42, 240, 42);
				drawStripes(graphics, 0, 44, 240, 234, 10066329, 0);
				int imageId;
				if ((imageId = resultData[7]) == 0) {
					imageId = -1;
				}
				if (language != 1 && language != 2) {
					drawWrapped(graphics, imageId, 0, 1, 282, 238, 36, 12, 17, 32, 0, -1);
				}
				drawOptionsMenu(graphics);
				drawFooterBar(graphics, 15, -1);
				return;
			}
			case 33: {
				clearArea(graphics, 0, 0, 240, 320);
				drawTextAt(graphics, 26, 120, 11, 17, 16, 0);
				drawTextAt(graphics, 40, 120, 160, 3, 16, 0);
				drawFooterBar(graphics, 24, 25);
				return;
			}
			case 26: {
				// Setting menuFrame to 100 makes every row show at once, since 100 / 5 + 1 is
				// above the cap of 6.
				if (previousScene == 31) {
					menuFrame = 100;
				}
				clearArea(graphics, 0, 0, 240, 320);
				drawTextAt(graphics, 62, 120, 11, 17, 16, 0);
				graphics.setColor(16777215);
				graphics.drawLine(10, 190, 230, 190);
				drawFooterBar(graphics, (levelIndex == 11) ? 77 : 76, 16);
				final int labelBase = doubleMode ? 69 : 63;
				for (int j = 0; j < 6; ++j) {
					// The sixth label always uses base 63 (id 68), whatever doubleMode is. It sits
					// at y 198, below the divider drawn at y 190.
					drawTextAt(graphics, ((j == 5) ? 63 : labelBase) + j, 6, (j == 5) ? 198 : (66 + 25 * j), 20, 16, 0);
				}
				// rows are revealed one by one as menuFrame advances
				int rowCount;
				// One more row appears for every 5 steps of menuFrame. For example, menuFrame 12
				// shows 3 rows, and anything from 25 up shows all 6.
				if ((rowCount = menuFrame / 5 + 1) > 6) {
					rowCount = 6;
				}
				// point values per row, scaled by difficulty
				int firstRate = 50;
				int secondRate = 100;
				int thirdRate = 1000;
				int penaltyRate = -500;
				// difficulty 8 halves every rate and difficulty 2 doubles them. Any other value
				// keeps the defaults 50, 100, 1000 and -500.
				if (difficulty == 8) {
					firstRate = 25;
					secondRate = 50;
					thirdRate = 500;
					penaltyRate = -250;
				}
				else if (difficulty == 2) {
					firstRate = 100;
					secondRate = 200;
					thirdRate = 2000;
					penaltyRate = -1000;
				}
				for (int k = 0; k < rowCount; ++k) {
					// textBuffer is emptied before each number is built, and id -2 then draws that
					// buffer. The count and the points of a row each go through this sequence
					// separately.
					textBuffer = "";
					appendInt(resultData[1 + k]);
					drawTextAt(graphics, -2, (k == 5) ? 234 : 174, (k == 5) ? 198 : (66 + 25 * k), 24, 16, 1);
					int points = 0;
					// Only rows 1 to 5 get a points column. Row 6 (k == 5) shows its count alone,
					// at x 234 and y 198.
					switch (k + 1) {
						case 1: {
							if (doubleMode) {
								// With default rates, doubleMode gives 100 points per count here
								// (50 << 1). Row 3 below gives 500 per count (1000 >> 1).
								points = resultData[1] * (firstRate << 1);
							}
							else {
								points = 0 - resultData[1];
							}
							if (k + 1 != 6) {
								textBuffer = "";
								appendInt(points);
								drawTextAt(graphics, -2, 234, 66 + 25 * k, 24, 16, 1);
								break;
							}
							break;
						}
						case 2: {
							if (doubleMode) {
								points = resultData[2] * (secondRate << 1);
							}
							else {
								points = resultData[2] * firstRate;
							}
							if (k + 1 != 6) {
								textBuffer = "";
								appendInt(points);
								drawTextAt(graphics, -2, 234, 66 + 25 * k, 24, 16, 1);
								break;
							}
							break;
						}
						case 3: {
							if (doubleMode) {
								points = resultData[3] * (thirdRate >> 1);
							}
							else {
								points = resultData[3] * secondRate;
							}
							if (k + 1 != 6) {
								textBuffer = "";
								appendInt(points);
								drawTextAt(graphics, -2, 234, 66 + 25 * k, 24, 16, 1);
								break;
							}
							break;
						}
						case 4: {
							if (doubleMode) {
								points = resultData[4] * thirdRate;
							}
							else {
								points = resultData[k + 1] * thirdRate;
							}
							if (k + 1 != 6) {
								textBuffer = "";
								appendInt(points);
								drawTextAt(graphics, -2, 234, 66 + 25 * k, 24, 16, 1);
								break;
							}
							break;
						}
						case 5: {
							if (doubleMode) {
								points = resultData[5] * penaltyRate;
							}
							else {
								points = resultData[k + 1] * thirdRate;
							}
							if (k + 1 != 6) {
								textBuffer = "";
								appendInt(points);
								drawTextAt(graphics, -2, 234, 66 + 25 * k, 24, 16, 1);
								break;
							}
							break;
						}
					}
				}
				break;
			}
			case 17: {
				Sprite sprite;
				if (language == 1) {
					sprite = menuSprites[5];
				}
				else if (language == 2) {
					sprite = menuSprites[6];
				}
				else {
					sprite = menuSprites[1];
				}
				sprite.direction = 0;
				sprite.setAnimation(0, 0, 120, 80);
				sprite.paint(graphics, true);
				sprite.setAnimation(0, 1, 120, 240);
				sprite.paint(graphics, true);
				// The prompt is drawn on 6 of every 10 values of menuFrame, so it blinks as the
				// counter advances.
				if (menuFrame % 10 < 6) {
					drawTextAt(graphics, 1024, 120, 282, 17, 16, 0);
					return;
				}
				break;
			}
			case 20: {
				clearArea(graphics, 0, 0, 240, 320);
				drawTextAt(graphics, 11, 120, 11, 17, 16, 0);
				if (language == 1 || language == 2) {
					drawWrapped(graphics, 100 + menuCursor, 0, 18, 50, 204, 240, 26, 17, 16, 0, -1);
				}
				else {
					drawWrapped(graphics, 98 + menuCursor, 0, 18, 50, 204, 240, 26, 17, 16, 0, -1);
				}
				graphics.setClip(0, 0, 240, 320);
				graphics.setColor(9290478);
				graphics.fillTriangle(9, 160, 12, 157, 12, 163);
				graphics.fillTriangle(229, 160, 226, 157, 226, 163);
				drawFooterBar(graphics, -1, 16);
				return;
			}
			case 27: {
				clearArea(graphics, 0, 0, 240, 320);
				drawTextAt(graphics, 1047, 120, 31, 17, 16, 0);
				drawWrapped(graphics, 1066, 0, 38, 134, 160, 100, 20, 17, 16, 0, -1);
				graphics.setClip(0, 0, 240, 320);
				drawFooterBar(graphics, 76, -1);
				return;
			}
			case 21: {
				clearArea(graphics, 0, 0, 240, 320);
				drawTextAt(graphics, 1033, 120, 11, 17, 16, 0);
				if (language == 1 || language == 2) {
					drawScrollLeft(graphics, 1048, 15, 50, 210, 226, 26, 17, 3, 0, 16, 0);
				}
				else {
					drawScrollLeft(graphics, 1048, 15, 50, 210, 226, 26, 17, 2, 0, 16, 0);
				}
				graphics.setClip(0, 0, 240, 320);
				drawFooterBar(graphics, -1, 16);
				return;
			}
			case 19: {
				clearArea(graphics, 0, 0, 240, 320);
				drawTextAt(graphics, 1031, 120, 11, 17, 16, 0);
				int y = 45;
				// There is one row per entry of levelScores, 22 px apart from y 45, and the labels
				// start at id 104. A long array runs past the footer at y 298.
				for (int i = 0; i < levelScores.length; ++i) {
					drawTextAt(graphics, 104 + i, 24, y, 20, 16, 0);
					textBuffer = "";
					appendInt(levelScores[i]);
					drawTextAt(graphics, -2, 212, y, 24, 16, 0);
					y += 22;
				}
				drawFooterBar(graphics, -1, 16);
				return;
			}
			case 16: {
				clearArea(graphics, 0, 0, 240, 320);
				drawTextAt(graphics, 1044, 120, 148, 17, 16, 0);
				drawFooterBar(graphics, 24, 25);
				return;
			}
			case 22: {
				clearArea(graphics, 0, 0, 240, 320);
				drawTextAt(graphics, 19, 120, 150, 17, 16, 0);
				drawFooterBar(graphics, 24, 25);
				return;
			}
			case 23: {
				clearArea(graphics, 0, 0, 240, 320);
				drawTextAt(graphics, 20, 120, 150, 17, 16, 0);
				drawFooterBar(graphics, 24, 25);
				return;
			}
			case 28:
			case 29:
			case 25: {
				if (menuFrame < 0) {
					clearArea(graphics, 0, 0, 240, 320);
				}
				drawTitle(graphics);
				return;
			}
			case 24: {
				clearArea(graphics, 0, 0, 240, 320);
				drawWrapped(graphics, 115 + levelIndex, 0, 0, 106, 236, 60, 26, 17, 16, 0, -1);
				graphics.setClip(0, 0, 240, 320);
				drawTextAt(graphics, 104 + levelIndex, 120, 81, 17, 16, 0);
				drawTextAt(graphics, 17, 120, 240, 17, 16, 0);
				// loadProgress is treated as a percentage here. See drawProgressBar.
				drawProgressBar(graphics, 38, 280, 160, 10, loadProgress, 3431020, 9290478);
				return;
			}
		}
	}

	/**
	 * The clip is left set to the cleared rectangle. Callers that draw outside it must call
	 * setClip again first.
	 */
	public static final void clearArea(final Graphics graphics, final int x, final int y, final int width, final int height) {
		graphics.setClip(x, y, width, height);
		graphics.setColor(0);
		graphics.fillRect(x, y, width, height);
	}

	/**
	 * In language 1 and 2, the right label is placed at x 238 instead of the screen edge at 240.
	 */
	public static final void drawFooterBar(final Graphics graphics, final int leftLabel, final int rightLabel) {
		drawTextAt(graphics, leftLabel, 0, 298, 20, 16, 0);
		if (language == 1) {
			drawTextAt(graphics, rightLabel, 238, 298, 24, 16, 0);
			return;
		}
		if (language == 2) {
			drawTextAt(graphics, rightLabel, 238, 298, 24, 16, 0);
			return;
		}
		drawTextAt(graphics, rightLabel, 240, 298, 24, 16, 0);
	}

	// percent runs from 0 to 100 of the bar width
	public static final void drawProgressBar(final Graphics graphics, final int x, final int y, final int width, final int height, final int percent, final int fillColor, final int borderColor) {
		// For example, percent 50 with width 160 fills 80 px. Values outside 0..100 are not
		// clamped, so they draw past the border or give a negative width.
		final int fillWidth = percent * width / 100;
		graphics.setColor(borderColor);
		// The border sits 2 px outside the fill on every side. For a 160x10 bar it spans 163x13
		// starting at (x - 2, y - 2).
		graphics.drawRect(x - 2, y - 2, width + 3, height + 3);
		graphics.setColor(fillColor);
		graphics.fillRect(x, y, fillWidth, height);
	}

    public static final void tick() {
        int answered = 0;
        // tickCount stays in 0..10000.
        if (++tickCount > 10000) {
            tickCount = 0;
        }
        // input is ignored while frames are blocked
        if (hideDelay > 0) {
            keyState = 0;
            keysPressed = 0;
            keysReleased = 0;
            hideDelay--;
        }
        // Any exception aborts the rest of this tick, including the queued sound at the end, and
        // is dropped without a trace.
        try {
            updateInputState();
            switch (screenMode) {
                // Falls through into -3 so the 1.5 s deadline is checked on the same tick.
                case -4:
                    setScene((byte) -3);
                    splashDeadline = System.currentTimeMillis() + 1500L;
                case -3:
                    try {
                        if (splashDeadline < System.currentTimeMillis()) {
                            setScene((byte) -2);
                            mobileLogo = null;
                        }
                    } catch (Exception ignored) {}
                    splashDeadline += 1L;
                    break;
                // Falls through into -1 like the first splash.
                case -2:
                    setScene((byte) -1);
                    splashDeadline = System.currentTimeMillis() + 1500L;
                case -1:
                    try {
                        if (splashDeadline < System.currentTimeMillis()) {
                            setScene((byte) 8);
                            logoImage = null;
                        }
                    } catch (Exception ignored) {}
                    splashDeadline += 1L;
                    break;
                case 0:
                    // Pausing is blocked while gameMode is 3.
                    if (gameMode != 3 && takeInput(131072, true)) {
                        prepareScene();
                        break;
                    }
                    if (musicPending && gameMode == 4 && scriptTracks != null) {
                        musicPending = false;
                        // Levels 0, 3 and 4 play sound 17, levels 1 and 2 play 19, and any other
                        // level plays nothing.
                        switch (levelIndex) {
                            case 0:
                                playMusic(17);
                                break;
                            case 1:
                            case 2:
                                playMusic(19);
                                break;
                            case 3:
                            case 4:
                                playMusic(17);
                                break;
                            default:
                                break;
                        }
                    }
                    updateFrame();
                    updateClock();
                    break;
                case 1:
                    if (gameFinished) {
                        setScene((byte) 27);
                        break;
                    }
                    // loadProgress must be 0 so screen 24 stops sounds on its first load step.
                    loadProgress = 0;
                    setScene((byte) 24);
                    break;
                case 2:
                    // For the first 10 ticks counted by musicRetries, sound 15 is started every
                    // tick. After that it is started only when musicPending is set. Clearing
                    // pendingSound stops a queued sound from replacing it at the end of the tick.
                    if (musicRetries < 10) {
                        musicRetries++;
                        playMusic(15);
                        pendingSound = -1;
                    } else if (musicPending) {
                        musicPending = false;
                        playMusic(15);
                    }
                    updateMenu();
                    break;
                case 3:
                    // Assigned directly rather than through setScene, so the switch goes to
                    // screen 1 on the next tick.
                    screenMode = 1;
                    break;
                case 5:
                    releaseMusic();
                    loadGame();
                    if (cameraMode == 1) {
                        setScene((byte) 26);
                        break;
                    }
                    setScene((byte) 2);
                    playMusic(15);
                    menuCursor = 0;
                    break;
                case 6:
                    musicPending = false;
                    if (scriptTracks != null) {
                        // All remaining script steps run within this one tick; scriptPos ends one
                        // past the step that finished the script.
                        while (!scriptDone) {
                            updateTracks(scriptTracks, scriptPos++);
                        }
                        if (scriptDone) {
                            updateFrame();
                            finishScript();
                        }
                    }
                    restoreState();
                    updateFrame();
                    break;
                case 7:
                    releaseMusic();
                    running = false;
                    break;
                case 8:
                    // intro animation: load on the first frame, release after 43 frames
                    if (introPhase == -1) {
                        // First frame only: introPhase is -1 here, so the intro data is read from
                        // resource "/g".
                        DataInputStream stream = new DataInputStream("/g".getClass().getResourceAsStream("/g"));
                        currentDialog = new Controller();
                        currentDialog.load(stream);
                        currentDialog.setGroup(0);
                        Controller.setStageFlags(0, 90);
                        stream.close();
                    } else if (introPhase == 43) {
                        currentDialog = null;
                        Controller.clearStage(0);
                        loadResources();
                        loadGame();
                    } else if (introPhase > 43) {
                        setScene((byte) 15);
                    }
                    introPhase++;
                    break;
                case 9:
                    runStep(targetStage, arrivalX, arrivalY);
                    break;
                case 15:
                    // Every 61 ticks splashStep advances. Both language branches then move to the
                    // sound prompt.
                    if (menuFrame > 60) {
                        splashStep++;
                        menuFrame = 0;
                        if (language != 1 && language != 2) {
                            if (splashStep > 0) {
                                setScene((byte) 16);
                            }
                        } else if (splashStep > 0) {
                            setScene((byte) 16);
                        }
                    }
                    menuFrame++;
                    break;
                case 16:
                    // sound prompt: confirm turns sound on, back turns it off
                    if (takeInput(393728, true)) {
                        soundOn = true;
                        answered = 1;
                    } else if (takeInput(65536, true)) {
                        soundOn = false;
                        answered = 1;
                    }
                    if (answered != 0) {
                        setScene((byte) 17);
                    }
                    break;
                case 17:
                    if (musicRetries < 10) {
                        musicRetries++;
                        playMusic(15);
                        pendingSound = -1;
                    } else if (musicPending) {
                        musicPending = false;
                        playMusic(15);
                    }
                    if (clearInputFlags()) {
                        setScene((byte) 2);
                        menuCursor = 0;
                        break;
                    }
                    menuFrame++;
                    break;
                case 18:
                    if (takeInput(5130, true)) {
                        menuCursor++;
                        // The level cursor wraps within 0..unlockedLevel inclusive.
                        if (menuCursor > unlockedLevel) {
                            menuCursor = 0;
                        }
                        break;
                    }
                    if (takeInput(325, true)) {
                        menuCursor--;
                        if (menuCursor < 0) {
                            menuCursor = unlockedLevel;
                        }
                        break;
                    }
                    if (takeInput(393728, true)) {
                        levelIndex = (byte) menuCursor;
                        loadProgress = 0;
                        setScene((byte) 24);
                        // The selection is saved before the level starts loading.
                        stopMusic(0);
                        playMusic(0);
                        break;
                    }
                    if (takeInput(65536, true)) {
                        menuCursor = savedMenuCursor;
                        setScene((byte) 2);
                    }
                    break;
                case 19:
                case 21:
                    if (takeInput(65536, true)) {
                        if (previousScene == 27) {
                            playMusic(15);
                        }
                        setScene((byte) 2);
                    }
                    break;
                case 20:
                    // This check has no break, so a move pressed on the same tick still changes
                    // the cursor after returning.
                    if (takeInput(65536, true)) {
                        menuCursor = savedMenuCursor;
                        setScene(previousScene);
                    }
                    if (takeInput(1032, true)) {
                        menuCursor++;
                        // Both language branches keep the cursor in 0..1.
                        if (language != 1 && language != 2) {
                            if (menuCursor > 1) {
                                menuCursor = 0;
                            }
                            break;
                        }
                        if (menuCursor > 1) {
                            menuCursor = 0;
                        }
                        break;
                    }
                    if (takeInput(260, true)) {
                        menuCursor--;
                        if (language != 1 && language != 2) {
                            if (menuCursor < 0) {
                                menuCursor = 1;
                            }
                            break;
                        }
                        if (menuCursor < 0) {
                            menuCursor = 1;
                        }
                    }
                    break;
                case 22:
                    // confirm resetting all progress
                    if (takeInput(393728, true)) {
                        unlockedLevel = 0;
                        for (int i = 0; i < levelScores.length; i++) {
                            levelScores[i] = 0;
                        }
                        difficulty = 4;
                        updateMenuRows();
                        saveSettings();
                        setScene((byte) 34);
                        // After a reset the options menu reopens with cursor 1; on cancel it
                        // reopens with the cursor saved when this prompt was entered.
                        savedMenuCursor = 1;
                        playMusic(0);
                        break;
                    }
                    if (takeInput(65536, true)) {
                        setScene((byte) 34);
                        savedMenuCursor = bossTimer;
                    }
                    break;
                case 23:
                    if (takeInput(393728, true)) {
                        setScene((byte) 7);
                        playMusic(0);
                        break;
                    }
                    if (takeInput(65536, true)) {
                        setScene(previousScene);
                        menuFrame = 0;
                    }
                    break;
                case 24:
                    if (loadProgress == 0) {
                        releaseMusic();
                    }
                    // advanceLoad runs once per tick until loadProgress reaches exactly 100.
                    advanceLoad(levelIndex);
                    if (loadProgress == 100) {
                        loadProgress = 0;
                        updateFrame();
                        fullRedraw = true;
                        bottomMessageShown = false;
                        // Only the first two message timers are cleared, so messageTimers needs at least
                        // 2 entries.
                        for (int i = 0; i < 2; i++) {
                            messageTimers[i] = 0;
                        }
                        setScene((byte) 25);
                    }
                    break;
                case 25:
                    if (musicPending) {
                        musicPending = false;
                        playMusic(16);
                    }
                    if (takeInput(393728, true)) {
                        enemyVisible = false;
                        bufferImage = null;
                        bufferGraphics = null;
                        // Start mode 3 sets bits 0x40200 in keysPressed, runs three game steps,
                        // then saves before play begins.
                        if (cameraMode == 3) {
                            keyState |= 0x40200;
                            updateFrame();
                            updateFrame();
                            updateFrame();
                            stopMusic(0);
                        }
                        fullRedraw = true;
                        counters[7] = 1;
                        counters[8] = 1;
                        // effectEnabled is true for every level except 0.
                        if (levelIndex == 0) {
                            effectEnabled = false;
                        } else {
                            effectEnabled = true;
                        }
                        setScene((byte) 0);
                    }
                    menuFrame++;
                    break;
                case 26:
                    if (takeInput(393728, true)) {
                        // The first press before menuFrame reaches 25 only jumps menuFrame to 100.
                        // For example, at 12 ticks 12 / 5 + 1 = 3 < 6, while at 25 ticks 25 / 5 +
                        // 1 = 6 and the screen advances.
                        if (menuFrame / 5 + 1 < 6) {
                            menuFrame = 100;
                        } else {
                            setScene((byte) 3);
                            playMusic(0);
                        }
                    } else if (takeInput(65536, true)) {
                        setScene((byte) 31);
                    }
                    menuFrame++;
                    break;
                case 27:
                    if (takeInput(393728, true)) {
                        setScene((byte) 21);
                        playMusic(0);
                    }
                    break;
                case 28:
                    if (takeInput(393728, true)) {
                        enemyVisible = false;
                        bufferImage = null;
                        bufferGraphics = null;
                        setScene((byte) 5);
                    }
                    menuFrame++;
                    break;
                case 29:
                    if (takeInput(393728, true)) {
                        enemyVisible = false;
                        bufferImage = null;
                        bufferGraphics = null;
                        setScene((byte) 33);
                    }
                    menuFrame++;
                    break;
                case 30:
                    // pause menu
                    if (takeInput(5130, true)) {
                        menuCursor++;
                        // The pause menu has six items, 0..5, and the cursor wraps both ways.
                        if (menuCursor >= 6) {
                            menuCursor = 0;
                        }
                        break;
                    }
                    if (takeInput(325, true)) {
                        menuCursor--;
                        if (menuCursor < 0) {
                            menuCursor = 5;
                        }
                        break;
                    }
                    if (takeInput(393728, true)) {
                        switch (menuCursor) {
                            case 0:
                                dirtyFlag = true;
                                setScene((byte) 0);
                                break;
                            case 1:
                                setScene((byte) 32);
                                break;
                            case 2:
                                setScene((byte) 31);
                                break;
                            case 3:
                                setScene((byte) 20);
                                menuCursor = 0;
                                break;
                            case 4:
                                // Toggles sound without saving; the options menu toggle saves.
                                soundOn = !soundOn;
                                break;
                            case 5:
                                setScene((byte) 23);
                                break;
                            default:
                                break;
                        }
                        // The click plays for every item, including resume.
                        playMusic(0);
                    }
                    break;
                case 31:
                case 32:
                    if (takeInput(393728, true)) {
                        // Screen 31 resets cameraMode and returns to screen 5; screen 32 goes to
                        // screen 6.
                        if (31 == screenMode) {
                            cameraMode = 0;
                            setScene((byte) 5);
                            break;
                        }
                        if (screenMode == 32) {
                            setScene((byte) 6);
                            playMusic(0);
                        }
                        break;
                    }
                    if (takeInput(65536, true)) {
                        setScene(previousScene);
                    }
                    break;
                case 33:
                    if (takeInput(393728, true)) {
                        setScene((byte) 6);
                        stopMusic(0);
                        playMusic(0);
                        break;
                    }
                    if (takeInput(65536, true)) {
                        setScene((byte) 5);
                    }
                    break;
                case 34:
                    // options menu
                    if (takeInput(325, true)) {
                        // The options cursor wraps within 0..3.
                        if (--menuCursor < 0) {
                            menuCursor = 3;
                        }
                        break;
                    }
                    if (takeInput(5130, true)) {
                        if (++menuCursor > 3) {
                            menuCursor = 0;
                        }
                        break;
                    }
                    if (takeInput(393728, true)) {
                        if (menuCursor == 0) {
                            language++;
                            // The language cycles 0 → 1 → 2 → 0 and is applied at once.
                            if (language > 2) {
                                language = 0;
                            }
                            savedLanguage = language;
                            updateMenuRows();
                            break;
                        }
                        if (menuCursor == 1) {
                            soundOn = !soundOn;
                            stopMusic(0);
                            playMusic(0);
                            // Sound turned on starts the menu music again at the end of the tick.
                            if (soundOn) {
                                pendingSound = 15;
                            }
                            break;
                        }
                        if (menuCursor == 2) {
                            if (difficultyChoices == 0) {
                                difficulty = 4;
                                break;
                            }
                            if (difficultyChoices == 1) {
                                // XOR with 0xc swaps 4 and 8 (4 ^ 12 = 8, 8 ^ 12 = 4), so this
                                // option toggles between those two schemes only.
                                difficulty ^= 0xc;
                                break;
                            }
                            // With any other difficultyChoices value the scheme cycles 4 → 2 → 8 → 4.
                            // A scheme outside these three is left unchanged.
                            switch (difficulty) {
                                case 2:
                                    difficulty = 8;
                                    break;
                                case 4:
                                    difficulty = 2;
                                    break;
                                case 8:
                                    difficulty = 4;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        // Any item past 2 opens the reset prompt, remembering where to return if
                        // it is cancelled.
                        bossTimer = savedMenuCursor;
                        setScene((byte) 22);
                        playMusic(0);
                        break;
                    }
                    if (takeInput(65536, true)) {
                        menuCursor = savedMenuCursor;
                        setScene((byte) 2);
                    }
                    break;
                default:
                    break;
            }
            // A sound queued elsewhere plays once here; -1 means none is queued.
            if (pendingSound >= 0) {
                playMusic(pendingSound);
                pendingSound = -1;
            }
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    public static final void updateClock() {
        framesThisSecond++;
        // Once more than 1000 ms have passed, the frame count restarts and a new second begins.
        if (System.currentTimeMillis() - secondStart > 1000L) {
            framesThisSecond = 0;
            secondStart = System.currentTimeMillis();
            // play time in seconds, capped at 999
            if (gameMode <= 0 && resultData[1] < 999) {
                resultData[1]++;
            }
        }
    }

    public static final void setScene(byte mode, int arg) {
        // A nonzero mode lower than the current one is ignored. Mode 0 is always accepted and
        // resets the scene counters.
        if (mode >= gameMode || mode == 0) {
            if (mode == 0) {
                counters[4] = 0;
                counters[16] = -1;
                counters[5] = -1;
                counters[21] = -1;
                counters[21] = -1;
                counters[3] = 0;
                updateHud(7, 0, 0);
            }
            // Mode 1 keeps counters[12]; every other accepted mode clears it.
            if (mode != 1) {
                counters[12] = 0;
            }
            gameMode = mode;
            modeValue = arg;
            // Every accepted scene change sets counters[7] and [8] to 1, the same values the level
            // start sets.
            counters[7] = 1;
            counters[8] = 1;
        }
    }

    public static final void setSelecting(boolean enable) {
        if (!enable) {
            counters[19] = 0;
            selecting = enable;
            GameState.target = null;
            // Mark both highlights with 0x2000 here, before they are nulled at the end, so the
            // loop below applies their pending change.
            if (firstHighlight != null) {
                firstHighlight.flags |= 0x2000;
            }
            if (secondHighlight != null) {
                secondHighlight.flags |= 0x2000;
            }
            if (cursorSprite2 != null) {
                // move the cursor to the centre of the focused sprite
                short[] bounds = cursorSprite2.getBounds();
                // Centre the cursor on the focused sprite's bounds {left, top, right, bottom}. The
                // shift binds looser than the minus, so bounds 10,20,50,60 give x = 10 + (40 >> 1)
                // = 30 and y = 20 + 20 = 40.
                GameState.cursor.posX = (short) (bounds[0] + (bounds[2] - bounds[0] >> 1));
                GameState.cursor.posY = (short) (bounds[1] + (bounds[3] - bounds[1] >> 1));
                updateCamera();
                cursorSprite2 = null;
            }
            cameraTarget = null;
            if (GameState.currentUnit != null) {
                // Restore the cursor speed from the current unit; enabling sets it to 0.
                GameState.leaderKind = (byte) GameState.currentUnit.params[8];
            }
        } else if (firstHighlight != null) {
            playMusic(4);
            selecting = enable;
            GameState.target = null;
            cameraTarget = GameState.cursor;
            GameState.leaderKind = 0;
            if (cursorSprite2 != null) {
                short direction = cursorSprite2.params[7];
                // Step the cursor 40 px against the focus sprite's direction, so a direction with
                // dirX 1 moves it 40 px left.
                GameState.cursor.posX = (short) (GameState.cursor.posX - Sprite.dirX[direction] * 40);
                GameState.cursor.posY = (short) (GameState.cursor.posY - Sprite.dirY[direction] * 40);
            }
        }
        counters[12] = 0;
        fullRedraw = true;
        dirtyFlag = true;
        // Pass over every sprite: when bit 0x8000 is clear and bit 8 is set, a sprite marked with
        // 0x2000 gets its pending change applied and the mark cleared. Every other sprite is
        // refreshed.
        for (int i = 0; i < eventQueue.size(); i++) {
            Sprite sprite;
            if (((sprite = (Sprite) eventQueue.elementAt(i)).flags & 0x8000) == 0 && (sprite.flags & 8) != 0) {
                if ((sprite.flags & 0x2000) != 0) {
                    sprite.applyPending();
                    sprite.flags &= ~0x2000;
                }
            } else {
                sprite.refresh();
            }
        }
        if (!enable) {
            firstHighlight = null;
            secondHighlight = null;
        }
    }

    public static final void drawHighlights(Graphics graphics) {
        graphics.setClip(LayoutConstants.headerOffset, LayoutConstants.headerHeight, LayoutConstants.SCREEN_W, LayoutConstants.CONTENT_H);
        int minTop = 0;
        int maxHeight = 0;
        graphics.setStrokeStyle(Graphics.DOTTED);
        short[] bounds;
        if (firstHighlight != null && (bounds = firstHighlight.getBounds()) != null) {
            // Clamp the left and top to the screen's top-left; top includes the headerHeight offset.
            int left = bounds[0] - cameraX > 0 ? bounds[0] - cameraX : 0;
            int top = bounds[1] - cameraY + LayoutConstants.headerHeight > 0 ? bounds[1] - cameraY + LayoutConstants.headerHeight : 0;
            int width = bounds[2] - cameraX - left;
            int height = bounds[3] - cameraY + LayoutConstants.headerHeight - top;
            int lineX = left;
            int evenTop;
            // Stripes always start on an even row. For example, a top of 47 becomes 46, and with a
            // height of 10 the lines land on rows 46, 48, 50, 52 and 54.
            int lineY = evenTop = top % 2 != 0 ? top - 1 : top;
            graphics.setColor(136);
            for (; lineY < height + evenTop; lineY += 2) {
                graphics.drawLine(lineX, lineY, width + left, lineY);
            }
            // A 2 px bright line is drawn only while the scan row lies strictly inside the
            // stripes.
            if (scanLineY > evenTop && scanLineY < height + evenTop) {
                graphics.setColor(255);
                graphics.drawLine(lineX, scanLineY, lineX + width, scanLineY);
                graphics.drawLine(lineX, scanLineY + 1, lineX + width, scanLineY + 1);
            }
            minTop = evenTop;
            maxHeight = height;
        }
        short[] secondBounds;
        if (secondHighlight != null && (secondBounds = secondHighlight.getBounds()) != null) {
            int left = secondBounds[0] - cameraX > 0 ? secondBounds[0] - cameraX : 0;
            int top = secondBounds[1] - cameraY + LayoutConstants.headerHeight > 0 ? secondBounds[1] - cameraY + LayoutConstants.headerHeight : 0;
            int width = secondBounds[2] - cameraX - left;
            int height = secondBounds[3] - cameraY + LayoutConstants.headerHeight - top;
            int lineX = left;
            int evenTop;
            int lineY = evenTop = top % 2 != 0 ? top - 1 : top;
            // keep the stripes in step with the first highlight
            if ((evenTop - minTop) % 2 != 0) {
                evenTop++;
                lineY = evenTop;
            }
            graphics.setColor(136);
            for (; lineY < height + evenTop; lineY += 2) {
                graphics.drawLine(lineX + 1, lineY, width + left, lineY);
            }
            if (scanLineY > evenTop && scanLineY < height + evenTop) {
                graphics.setColor(255);
                graphics.drawLine(lineX + 1, scanLineY, lineX + width, scanLineY);
                graphics.drawLine(lineX, scanLineY + 1, lineX + width, scanLineY + 1);
            }
            // Track the highest top and largest height over both highlights to bound the scan
            // line.
            minTop = minTop > evenTop ? evenTop : minTop;
            maxHeight = maxHeight < height ? height : maxHeight;
        }
        // The bright scan line moves 4 px per frame and wraps to the highest top once it passes
        // minTop + maxHeight. With no highlight both are 0, so it resets to 0 every frame.
        scanLineY += 4;
        if (scanLineY > minTop + maxHeight) {
            scanLineY = minTop;
        }
        graphics.setStrokeStyle(Graphics.SOLID);
    }

    public static final void drawMarkers(Graphics graphics) {
        if (FrameFlags.marker != null) {
            // A single marker is reused for up to three units and placed 40 px above each one.
            for (int i = 0; i < 3; i++) {
                if (GameState.units[i] != null) {
                    FrameFlags.marker.posX = GameState.units[i].posX;
                    FrameFlags.marker.posY = (short) (GameState.units[i].posY - 40);
                    // The marker is drawn only where getCollision returns 0 for that spot.
                    if (getCollision(FrameFlags.marker.posX, FrameFlags.marker.posY, true, 32) == 0) {
                        FrameFlags.marker.advance();
                        FrameFlags.marker.paint(graphics);
                    }
                } else {
                    // An empty unit slot parks the marker at 0,0.
                    FrameFlags.marker.posX = 0;
                    FrameFlags.marker.posY = 0;
                }
            }
        }
    }

    public static final void drawHint(Graphics graphics) {
        int textId = -1;
        // A value of -1 turns hints off entirely. Otherwise bit 0x40 picks the text by the low
        // nibble and bit 0x80 shows a fixed text.
        if (counters[19] != -1) {
            if ((counters[19] & 0x40) > 0) {
                switch (counters[19] & 0xf) {
                    case 0:
                        if (GameState.selectionStep == 1) {
                            // Setting bit 2 makes the low nibble 2, so later frames take case 2,
                            // which shows the same text while selectionStep is 1.
                            counters[19] |= 2;
                            textId = 130;
                            break;
                        }
                        textId = 126;
                        break;
                    case 1:
                        textId = 127;
                        break;
                    case 2:
                        if (GameState.selectionStep == 1) {
                            textId = 130;
                            break;
                        }
                        textId = 128;
                        break;
                    default:
                        break;
                }
            } else if ((counters[19] & 0x80) > 0) {
                textId = 129;
            }
        }
        // Value 3 shows text 39 once, after selection ends, then clears itself.
        if (counters[19] == 3 && !selecting) {
            textId = 39;
            counters[19] = 0;
        }
        int barHeight = 21;
        if (textId != -1) {
            int lines = countTextLines(textId, 0, LayoutConstants.SCREEN_W - 2);
            // Bar height is lines * 16 + 5, or lines * 24 + 9 for languages 1 and 2. Two lines
            // give 37 or 57; with no text it stays 21.
            if (language != 1 && language != 2) {
                barHeight = lines * 16 + 5;
            } else {
                barHeight = lines * 24 + 5 + 4;
            }
            graphics.setClip(0, 0, 240, barHeight);
            graphics.setColor(3364198);
            graphics.fillRect(0, 0, 240, barHeight);
            graphics.setColor(13496568);
            graphics.drawLine(0, barHeight - 2, 240, barHeight - 2);
            if (language != 1 && language != 2) {
                drawWrapped(graphics, textId, 0, 0, 1, LayoutConstants.SCREEN_W, barHeight - 3, 12, 3, 0, 0, 4);
            } else {
                drawWrapped(graphics, textId, 0, 0, 1, LayoutConstants.SCREEN_W, barHeight - 3, 24, 3, 0, 0, 4);
            }
        }
        if (selecting) {
            // Push the frame's top corners and arrow below the hint bar.
            drawFrame(graphics, barHeight - (LayoutConstants.headerHeight + 3));
        }
    }

    public static final void drawFrame(Graphics graphics, int topOffset) {
        graphics.setClip(LayoutConstants.headerOffset, LayoutConstants.headerHeight, LayoutConstants.SCREEN_W, LayoutConstants.CONTENT_H);
        graphics.setColor(2351661);
        // topOffset lowers only the top corners and the top arrow; the bottom ones stay on the
        // clip edge.
        drawCorner(graphics, LayoutConstants.headerOffset + 1, LayoutConstants.headerHeight + 3 + topOffset, 20, 0);
        drawCorner(graphics, LayoutConstants.headerOffset + 1, LayoutConstants.headerHeight + LayoutConstants.CONTENT_H - 3, 20, 1);
        drawCorner(graphics, LayoutConstants.headerOffset + LayoutConstants.SCREEN_W - 3, LayoutConstants.headerHeight + 3 + topOffset, 20, 2);
        drawCorner(graphics, LayoutConstants.headerOffset + LayoutConstants.SCREEN_W - 3, LayoutConstants.headerHeight + LayoutConstants.CONTENT_H - 3, 20, 3);
        int left = LayoutConstants.headerOffset + 1;
        int midX = LayoutConstants.headerOffset + LayoutConstants.centerX;
        int right = LayoutConstants.headerOffset + LayoutConstants.SCREEN_W - 1;
        int top = LayoutConstants.headerHeight + 1;
        int midY = LayoutConstants.headerHeight + LayoutConstants.centerY;
        int bottom = LayoutConstants.headerHeight + LayoutConstants.CONTENT_H - 1;
        // arrows at the middle of each edge
        graphics.fillTriangle(left, midY, left + 5, midY + 6, left + 5, midY - 6);
        graphics.fillTriangle(right, midY, right - 5, midY + 6, right - 5, midY - 6);
        graphics.fillTriangle(midX, top + topOffset, midX - 6, top + 5 + topOffset, midX + 6, top + 5 + topOffset);
        graphics.fillTriangle(midX, bottom, midX - 6, bottom - 5, midX + 6, bottom - 5);
    }

    public static final void drawCorner(Graphics graphics, int x, int y, int length, int corner) {
        // corner: 0 top-left, 1 bottom-left, 2 top-right, 3 bottom-right
        switch (corner) {
            case 0:
                graphics.fillRect(x, y, length, 2);
                graphics.fillRect(x, y, 2, length);
                return;
            case 1:
                graphics.fillRect(x, y, length, 2);
                // The bottom corners' vertical bar runs from y - length to y + 2, so it meets the
                // horizontal bar. Corner 0's bar is just length tall.
                graphics.fillRect(x, y - length, 2, length + 2);
                return;
            case 2:
                // Right corners end their horizontal bar at x and put the 2 px vertical bar at
                // x..x+2. An unknown corner value draws nothing.
                graphics.fillRect(x - length, y, length, 2);
                graphics.fillRect(x, y, 2, length + 2);
                return;
            case 3:
                graphics.fillRect(x - length, y, length, 2);
                graphics.fillRect(x, y - length, 2, length + 2);
                break;
            default:
                break;
        }
    }

    public static final void updateFrame() {
        // non-zero while a modal game mode holds the world still
        int holdWorld = 0;
        if (gameMode != 0) {
            holdWorld = 1;
            GameState.inputEnabled = false;
            switch (gameMode) {
                case 1:
                    {
                        Sprite active = enemySprite;
                        // A requiredMove of -1 allows every move; any other value allows only the
                        // matching key. A special move also needs charges above 0.
                        short requiredMove = -1;
                        short charges = 1;
                        if (selecting && cursorSprite2 != null) {
                            requiredMove = cursorSprite2.params[14];
                            charges = cursorSprite2.params[15];
                        } else if (GameState.target != null && GameState.target.type == 7) {
                            requiredMove = GameState.target.params[14];
                            charges = GameState.target.params[15];
                        }
                        // modeValue -1 means the mode is still waiting for a move key. Any other
                        // value is the countdown set below.
                        if (modeValue == -1) {
                            int stateStep = 0;
                            if (takeInput(65, true) && (requiredMove == -1 || requiredMove == 0)) {
                                GameState.actionFlags = 8258;
                                stateStep = 1;
                            } else if (takeInput(260, true) && (requiredMove == -1 || requiredMove == 6) && active.state != 18 && active.state != 24
                                    && active.state != 45 && active.state != 36) {
                                GameState.actionFlags = 8270;
                                if (active.state == 1) {
                                    stateStep = 5;
                                } else if (active.state == 9) {
                                    stateStep = 4;
                                } else if (active.state == 28) {
                                    stateStep = 4;
                                } else if (active.state == 40) {
                                    stateStep = 3;
                                } else {
                                    stateStep = 2;
                                }
                            } else if (takeInput(1032, true) && (requiredMove == -1 || requiredMove == 2) && active.state != 11 && active.state != 24
                                    && active.state != 45) {
                                GameState.actionFlags = 8262;
                                if (active.state == 1) {
                                    stateStep = 7;
                                } else if (active.state == 2) {
                                    stateStep = 5;
                                } else if (active.state == 16) {
                                    stateStep = 4;
                                } else if (active.state == 3) {
                                    stateStep = 4;
                                } else if (active.state == 29) {
                                    stateStep = 4;
                                } else if (active.state == 35) {
                                    stateStep = 3;
                                } else {
                                    stateStep = 2;
                                }
                            } else if (takeInput(4098, true) && charges > 0 && (requiredMove == -1 || requiredMove == 4)) {
                                if (active.state == 1) {
                                    stateStep = 6;
                                } else if (active.state == 16) {
                                    stateStep = 5;
                                } else if (active.state == 9) {
                                    stateStep = 5;
                                } else if (active.state == 23) {
                                    stateStep = 3;
                                } else if (active.state == 3) {
                                    stateStep = 4;
                                } else if (active.state == 24) {
                                    stateStep = 2;
                                } else {
                                    stateStep = 3;
                                }
                                GameState.target.setAnimation(1, GameState.target.anchor, false);
                                setSelecting(!selecting);
                            } else if (takeInput(262656, true)) {
                                GameState.target = null;
                                GameState.actionFlags = 0;
                                GameState.setMode((byte) 1);
                                if (active.state == 1) {
                                    stateStep = 8;
                                } else if (active.state == 0) {
                                    stateStep = 7;
                                } else if (active.state == 2) {
                                    stateStep = 6;
                                } else if (active.state == 16) {
                                    stateStep = 6;
                                } else if (active.state == 17) {
                                    stateStep = 5;
                                } else if (active.state == 9) {
                                    stateStep = 6;
                                } else if (active.state == 10) {
                                    stateStep = 5;
                                } else if (active.state == 23) {
                                    stateStep = 4;
                                } else if (active.state == 3) {
                                    stateStep = 5;
                                } else if (active.state == 24) {
                                    stateStep = 3;
                                } else if (active.state == 28) {
                                    stateStep = 6;
                                } else if (active.state == 29) {
                                    stateStep = 5;
                                } else if (active.state == 30) {
                                    stateStep = 4;
                                } else if (active.state == 35) {
                                    stateStep = 4;
                                } else if (active.state == 36) {
                                    stateStep = 3;
                                } else if (active.state == 40) {
                                    stateStep = 4;
                                } else if (active.state == 41) {
                                    stateStep = 3;
                                } else if (active.state == 45) {
                                    stateStep = 2;
                                } else {
                                    stateStep = 4;
                                }
                            }
                            if (stateStep != 0) {
                                // stateStep is added to the current state. For example, state 9
                                // with key 260 goes to 13.
                                active.setState((byte) (active.state + stateStep));
                            }
                            if (active.state != active.lastState) {
                                // A state change starts a five-frame countdown. The frame when it
                                // reaches 0 leaves the mode.
                                modeValue = 5;
                            }
                            break;
                        }
                        if (--modeValue == 0) {
                            setScene((byte) 0, 0);
                        }
                        break;
                    }
                case 2:
                    // The mode ends on the confirm key or when the countdown goes below 0.
                    // Starting from 3, it ends on the fourth frame.
                    if (!takeInput(262656, true) && --modeValue >= 0) {
                        break;
                    }
                    setScene((byte) 0, 0);
                    if (messageIds[1] == 48 && !Sprite.muted) {
                        showMessage(57, (byte) 1, 0);
                    }
                    break;
                case 3:
                    if (!takeInput(131072, true) && !doubleMode) {
                        if (takeInput(262656, true)) {
                            // From tutorial step 7 on, with counters[5] positive, confirm sets
                            // sceneSubState to -1 instead of advancing.
                            if (itemCount >= 7 && counters[5] > 0) {
                                sceneSubState = -1;
                            } else {
                                advanceStep();
                            }
                        }
                    } else {
                        setScene((byte) 0, 0);
                    }
                    // A sceneSubState of 0 advances one step and moves to 1, so this runs only
                    // once per reset.
                    if (sceneSubState == 0) {
                        advanceStep();
                        sceneSubState = 1;
                    }
                    break;
                case 4:
                    if (scriptTracks != null) {
                        // the confirm key fast-forwards the script to its end
                        if (takeInput(262656, true) && (screenMode != 0 || scriptPos > 12)) {
                            while (!scriptDone) {
                                // scriptPos is post-incremented, so each step runs the current row
                                // and then moves on.
                                updateTracks(scriptTracks, scriptPos++);
                            }
                        } else {
                            updateTracks(scriptTracks, scriptPos++);
                        }
                        if (scriptDone) {
                            if (bossHit) {
                                scriptPos = 0;
                                scriptDone = false;
                                break;
                            }
                            if (finishScript()) {
                                holdWorld = 0;
                            }
                        }
                    }
                    break;
                case 5:
                    if (modeValue <= 0) {
                        if (cameraMode == 1) {
                            if (takeInput(393728, true)) {
                                // Each bonus branch sets counters[15] and difficultyNotice or
                                // specialFlag, so the same bonus is not offered again.
                                if (levelIndex == 0 && difficultyNotice == 0 && counters[15] == 1) {
                                    modeValue = 0;
                                    counters[15] = 11;
                                    difficultyNotice = 1;
                                } else if (levelIndex == 5 && difficultyNotice < 2 && counters[15] == 1) {
                                    modeValue = 0;
                                    counters[15] = 12;
                                    difficultyNotice = 2;
                                } else {
                                    if (levelIndex != 1 || !specialFlag || counters[15] != 1) {
                                        resultData[7] = rootNode.params[10];
                                        resultData[9] = 27;
                                        levelIndex++;
                                        if (levelIndex == levelCount) {
                                            gameFinished = true;
                                        }
                                        // The back buffer is dropped and images 0 and 1 are
                                        // released before the scene changes. The return skips the
                                        // rest of the frame.
                                        backBuffer = null;
                                        backGraphics = null;
                                        Controller.clearStage(0);
                                        Controller.clearStage(1);
                                        setScene((byte) 28);
                                        return;
                                    }
                                    modeValue = 0;
                                    counters[15] = 10;
                                    specialFlag = false;
                                }
                            }
                        } else if (2 != screenMode) {
                            // With no reserves left, result 85 replaces the main sprite's stat 11.
                            if (GameState.reserveCount == 0 && GameState.reserveSprite == null) {
                                resultData[7] = 85;
                            } else {
                                resultData[7] = currentNode.params[11];
                            }
                            resultData[9] = 26;
                            backBuffer = null;
                            backGraphics = null;
                            Controller.clearStage(0);
                            Controller.clearStage(1);
                            setScene((byte) 29);
                            return;
                        }
                        counters[2] = 0;
                    } else if (takeInput(393728, true) && modeValue < 20 && modeValue > 0) {
                        modeValue = 2;
                    }
                    // The countdown runs two per frame. While it is above 20 the world is released
                    // on every fifth frame, when the value mod 5 is 1. For example, 31 and 21
                    // release it, and so do 36 and 26.
                    modeValue -= 2;
                    if (modeValue > 20 && modeValue % 5 == 1) {
                        holdWorld = 0;
                    }
                    break;
                case 6:
                    // here modeValue holds the key mask to wait for
                    if (takeInput(modeValue, false)) {
                        setScene((byte) 0, 0);
                        holdWorld = 0;
                    }
                    break;
                default:
                    break;
            }
        } else {
            GameState.inputEnabled = true;
        }
        if (holdWorld == 0) {
            FrameFlags.updates = 0;
            for (int index = 0; index < activeSprites.size(); index++) {
                Sprite sprite;
                // flag 0x8000 marks a removed sprite, flag 8 an active one
                if (((sprite = (Sprite) activeSprites.elementAt(index)).flags & 0x8000) == 0 && (sprite.flags & 8) != 0) {
                    try {
                        sprite.update();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    sprite.detach();
                    if (sprite.type != 6 && sprite.type != 10) {
                        // Stepping the index back makes the loop read this slot again, which keeps
                        // the next sprite from being skipped if detach shrank the list. Sprites of
                        // type 6 and 10 do not step back.
                        index--;
                    }
                    if ((sprite.flags & 0x8000) != 0) {
                        sprite.destroy();
                    }
                }
            }
            // The walk stops at the first member whose lifetime is not positive, so members after
            // it are not updated either.
            for (GameState member = GameState.leader; member != null && member.hp > 0; member = member.next) {
                member.update();
            }
            if (currentHero != null) {
                currentHero.update();
            }
            expandRouteTable();
        }
        if (selecting) {
            if (takeInput(16, true)) {
                GameState.setMode((byte) 3);
                setSelecting(false);
                for (int slot = 0; slot < 3; slot++) {
                    GameState.units[slot] = null;
                }
                GameState.unitCount = 0;
            }
            if (takeInput(128, true)) {
                // playing is true only for the duration of the release call.
                playing = true;
                cursorSprite2.setReleased(true);
                GameState.actionFlags |= 0x2000;
                setSelecting(false);
                playing = false;
            }
            if (firstHighlight != null) {
                // keep the cursor inside the allowed area
                short[] area = new short[4];
                short[] bounds = firstHighlight.getBounds();
                area[0] = (short) (bounds[0] + 10);
                area[1] = (short) (bounds[1] + 10);
                area[2] = (short) (bounds[2] - 10);
                area[3] = (short) (bounds[3] - 10);
                if (secondHighlight != null) {
                    short[] extra = secondHighlight.getBounds();
                    if (area[0] > extra[0]) {
                        area[0] = extra[0];
                    }
                    if (area[1] > extra[1]) {
                        area[1] = extra[1];
                    }
                    if (area[2] < extra[2]) {
                        area[2] = extra[2];
                    }
                    if (area[3] < extra[3]) {
                        area[3] = extra[3];
                    }
                }
                if (!containsPoint(area, GameState.cursor.posX, GameState.cursor.posY)) {
                    GameState.cursor.posX = (short) Math.max(GameState.cursor.posX, area[0]);
                    GameState.cursor.posX = (short) Math.min(GameState.cursor.posX, area[2]);
                    GameState.cursor.posY = (short) Math.max(GameState.cursor.posY, area[1]);
                    GameState.cursor.posY = (short) Math.min(GameState.cursor.posY, area[3]);
                }
            }
            GameState.updateCursor();
        }
        updateSprites();
        updateCamera();
        if (holdWorld == 0) {
            updatePhase();
            frameCounter++;
            // The vectors are trimmed once every 512 frames.
            if ((frameCounter & 0x1ff) == 0) {
                activeSprites.trimToSize();
                Sprite.recycled.trimToSize();
            }
            // Even frames reset evenFrame and return; odd frames reset oddFrame.
            if ((frameCounter & 1) == 0) {
                FrameFlags.evenFrame = 0;
                return;
            }
            FrameFlags.oddFrame = 0;
        }
    }

    /**
     * Returns the first listed object of types 57, 72, 75, 80 or 81 that is alive, active and
     * closer than 60 by approxDistance.
     */
    public static final Sprite findNearbyObject(Sprite origin) {
        for (int index = 0; index < activeSprites.size(); index++) {
            Sprite candidate;
            if ((candidate = (Sprite) activeSprites.elementAt(index)) != null
                    && (candidate.type == 57 || candidate.type == 72 || candidate.type == 80 || candidate.type == 81 || candidate.type == 75) && candidate.hp > 0
                    && (candidate.flags & 8) != 0 && approxDistance(origin.posX - candidate.posX, origin.posY - candidate.posY) < 60) {
                return candidate;
            }
        }
        // When nothing matches, origin itself is returned, never null, so callers must compare
        // against origin.
        return origin;
    }

    public static final void replaceTiles(int left, int top, int right, int bottom, int fromTile, int toTile) {
        // Pixel coordinates become tile coordinates; with tileShift 4, x 40 is column 2.
        int startX = left >> tileShift;
        int row = top >> tileShift;
        int endX = right >> tileShift;
        int endY = bottom >> tileShift;
        // This is the index of the first tile in the layer's row-major array, measured from the
        // layer's origin.
        int rowOffset = (row - originY[currentStage]) * tileWidths[currentStage] + startX - originX[currentStage];
        int firstX = startX;
        for (; row <= endY; row++) {
            int offset = rowOffset;
            for (int column = firstX; column <= endX; column++) {
                // Only cells inside the min/max tile window are touched.
                if (column >= stageLeft && column < stageRight && row >= stageTop && row < stageBottom) {
                    // Tiles are signed bytes, so fromTile matches only values from -128 to 127.
                    if (mapRows[currentStage][offset] == fromTile) {
                        mapRows[currentStage][offset++] = (byte) toTile;
                    } else {
                        offset++;
                    }
                }
            }
            rowOffset += tileWidths[currentStage];
        }
    }

    /**
     * Returns up to 4 living, active, on-screen type-0 sprites that the leader can reach. Unused
     * slots stay null.
     */
    public static final Sprite[] findTargets() {
        Sprite[] found = new Sprite[4];
        int count = 0;
        Sprite follower;
        short originX;
        short originY;
        // Path checks start from the leader's first follower when there is one.
        if ((follower = GameState.leader.next) != null) {
            originX = follower.posX;
            originY = follower.posY;
        } else {
            originX = GameState.leader.posX;
            originY = GameState.leader.posY;
        }
        for (int index = 0; index < activeSprites.size(); index++) {
            Sprite sprite;
            if ((sprite = (Sprite) activeSprites.elementAt(index)) != null && sprite.type == 0 && sprite.hp > 0 && (sprite.flags & 8) != 0 && isOnScreen(sprite)
                    && sprite.isReachableFrom(GameState.leader) && !sweepLine(originX, originY, sprite.posX, sprite.posY, 6, 55, blockedAreas) && count < 4) {
                found[count++] = sprite;
            }
        }
        return found;
    }

    /**
     * Collects type-40 sprites in list order; unused slots stay null.
     */
    public static final Sprite[] findMarkers() {
        Sprite[] found = new Sprite[4];
        int count = 0;
        for (int index = 0; index < activeSprites.size(); index++) {
            Sprite sprite;
            if ((sprite = (Sprite) activeSprites.elementAt(index)) != null && sprite.type == 40) {
                found[count++] = sprite;
            }
        }
        return found;
    }

    /**
     * This only flags markers for removal. They leave the list when updateFrame next meets them.
     */
    public static final void removeMarkers() {
        for (int index = 0; index < activeSprites.size(); index++) {
            Sprite sprite;
            if ((sprite = (Sprite) activeSprites.elementAt(index)) != null && sprite.type == 40) {
                sprite.flags &= ~8;
                sprite.flags &= ~0x200;
                sprite.flags |= 0x8000;
            }
        }
    }

    /**
     * Returns the line count rounded up. Ten characters at width 6 over 16 give 60/16, which is 3
     * lines plus a remainder, so 4.
     */
    public static final int countTextLines(int textId, int style, int lineWidth) {
        // Text id -1 has no lines.
        if (textId == -1) {
            return 0;
        }
        int charWidth;
        if (language != 1 && language != 2) {
            charWidth = 6;
        } else {
            charWidth = 18;
        }
        // Style bit 1 forces a line width of 16.
        if ((style & 1) != 0) {
            lineWidth = 16;
        }
        String text;
        // Ids with any bit of 0x8400 set read extraStrings, using the low 10 bits as the index.
        if ((textId & 0x8400) != 0) {
            text = extraStrings[textId & 0x3ff];
        } else {
            text = labels[textId];
        }
        int length;
        int lines = (length = text.length()) * charWidth / lineWidth;
        if (length * charWidth % lineWidth > 0) {
            lines++;
        }
        return lines;
    }

    public static final void drawClock(Graphics graphics) {
        // The 120x19 clock image is created on first use and kept.
        if (clockImage == null) {
            clockImage = Image.createImage(120, 19);
            clockGraphics = clockImage.getGraphics();
        }
        if (screenMode == 0) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(3431020);
            graphics.fillRect(0, 0, 120, 19);
            graphics.setColor(9290478);
            graphics.drawLine(0, 19, 240, 19);
            // The clock ticks only while no game mode is active.
            if (gameMode == 0) {
                clockTicks--;
            }
            // the clock image is redrawn once every ten frames
            if (clockTicks < 0) {
                clockTicks = 9;
                clockGraphics.setColor(3431020);
                clockGraphics.fillRect(0, 0, 12, 19);
                clockGraphics.setColor(1781817);
                clockGraphics.fillTriangle(0, 0, 11, 0, 11, 11);
                clockGraphics.fillRect(11, 0, 109, 19);
                clockGraphics.setColor(3431020);
                clockGraphics.fillTriangle(109, 0, 120, 0, 120, 11);
                // One clock second passes every ten ticks. Seconds and minutes wrap at 60, and
                // hours wrap at 24.
                clockSeconds++;
                if (clockSeconds > 59) {
                    clockSeconds = 0;
                    clockMinutes++;
                }
                if (clockMinutes > 59) {
                    clockMinutes = 0;
                    clockHours++;
                }
                if (clockHours > 23) {
                    clockHours = 0;
                }
                textBuffer = "";
                // Fields below 10 get a leading zero.
                if (clockHours < 10) {
                    appendInt(0);
                }
                appendInt(clockHours);
                appendString(93);
                if (clockMinutes < 10) {
                    appendInt(0);
                }
                appendInt(clockMinutes);
                appendString(93);
                if (clockSeconds < 10) {
                    appendInt(0);
                }
                appendInt(clockSeconds);
                drawTextAt(clockGraphics, -2, 19, 3, 20, 33, 0);
            }
            graphics.drawImage(clockImage, 120, 0, Graphics.TOP | Graphics.LEFT);
            if (showClock && gameMode == 0) {
                short templateIndex = currentNode.params[6];
                // With timeLimit 60 and elapsedSeconds 1, remaining is 60. After a level finishes,
                // the rival's stat 9 replaces the limit.
                Sprite.timeLimit = doubleMode ? (int) rootNode.params[9] : levelTimeLimit;
                Sprite.timeUsed = elapsedSeconds - 1;
                int remaining = Sprite.timeLimit - Sprite.timeUsed;
                // elapsedSeconds rises once per clock second, after remaining is computed for this
                // frame.
                if (!showOptions && gameMode == 0 && clockTicks == 0) {
                    elapsedSeconds++;
                }
                // Time counts as low below 10 when success comes on timeout, otherwise below 30.
                int lowTime = remaining < (compactHud ? 10 : 30) ? 1 : 0;
                int colorIndex = doubleMode && !compactHud ? 0 : lowTime != 0 ? 2 : 1;
                if (!showOptions && gameMode == 0) {
                    textBuffer = "";
                    appendInt(remaining);
                    textBuffer = new StringBuffer().append(textBuffer).append(" ").toString();
                    textBuffer = new StringBuffer().append(textBuffer).append(".").toString();
                    // low time blinks in the warning color
                    if (lowTime == 0 || tickCount % 4 != 0) {
                        colorIndex = doubleMode && !compactHud ? 0 : 1;
                    }
                    int textX = drawTextAt(graphics, -2, 120, 23, 17, 35, colorIndex);
                    textBuffer = "";
                    appendInt(clockTicks);
                    drawTextAt(graphics, -2, textX, 28, 20, 33, colorIndex);
                    if (counters[24] > 0) {
                        counters[24]--;
                        textBuffer = "";
                        appendString(23);
                        textBuffer = new StringBuffer().append(textBuffer).append(" ").toString();
                        appendInt(currentNode.previous.params[9]);
                        // The notice shows on 6 of every 10 frames while counters[24] counts down.
                        if (counters[24] % 10 < 6) {
                            drawTextAt(graphics, -2, 120, 40, 17, 33, 0);
                        }
                    }
                    // The timeout fires once, on the tick where both the remaining seconds and the
                    // ticks reach 0.
                    if (gameMode == 0 && remaining == 0 && clockTicks == 0) {
                        if (!doubleMode) {
                            // Nine sprites spawn around the screen center, 120,160 from the view
                            // origin, in a ring at offset 70 and a ring at offset 30.
                            levelSprites[templateIndex].spawn(0, (short) (cameraX + 120), (short) (cameraY + 160), (short) 5, (byte) 0, true);
                            levelSprites[templateIndex].spawn(0, (short) (cameraX + 120 + 70), (short) (cameraY + 160 + 70), (short) 5, (byte) 0, true);
                            levelSprites[templateIndex].spawn(0, (short) (cameraX + 120 - 70), (short) (cameraY + 160 - 70), (short) 5, (byte) 0, true);
                            levelSprites[templateIndex].spawn(0, (short) (cameraX + 120 + 70), (short) (cameraY + 160 - 70), (short) 5, (byte) 0, true);
                            levelSprites[templateIndex].spawn(0, (short) (cameraX + 120 - 70), (short) (cameraY + 160 + 70), (short) 5, (byte) 0, true);
                            levelSprites[templateIndex].spawn(0, (short) (cameraX + 120 + 30), (short) (cameraY + 160 + 30), (short) 5, (byte) 0, true);
                            levelSprites[templateIndex].spawn(0, (short) (cameraX + 120 - 30), (short) (cameraY + 160 - 30), (short) 5, (byte) 0, true);
                            levelSprites[templateIndex].spawn(0, (short) (cameraX + 120 + 30), (short) (cameraY + 160 - 30), (short) 5, (byte) 0, true);
                            levelSprites[templateIndex].spawn(0, (short) (cameraX + 120 - 30), (short) (cameraY + 160 + 30), (short) 5, (byte) 0, true);
                        }
                        // Timeout enters the level with result 1 when compactHud is set,
                        // otherwise with -1.
                        if (compactHud) {
                            enterLevel(GameState.leader, 1);
                            return;
                        }
                        enterLevel(GameState.leader, -1);
                    }
                }
            }
        }
    }
    /**
     * Draws an arrow toward each qualifying out-of-view type 0 sprite. It skips even tickCount
     * values, so the arrows blink.
     */
    public static final void drawNearbyMarkers(Graphics g)
    {
        if(GameState.leader == null) return;
        if(tickCount % 2 == 0) return;
        short heroX = GameState.leader.posX;
        short heroY = GameState.leader.posY;

        for(int i = 0; i < activeSprites.size(); ++i)
        {
            Sprite sprite;
            if((sprite = (Sprite)activeSprites.elementAt(i)).type == 0 && (sprite.flags & 8) != 0 && getCollision(sprite.posX, sprite.posY, true, 96) == 0 && (((FrameFlags)sprite).mode == 1 || ((FrameFlags)sprite).mode == 2) && !isOnScreen(sprite))
            {
                byte dir = directionIndex(8, sprite.posX - heroX, sprite.posY - heroY);
                currentSprite.setAnimation(18 + dir);
                // The arrow sits 75 from the screen center along the direction's offset; an offset
                // of (1, 0) puts it 75 to the right.
                currentSprite.posX = (short)(cameraX + LayoutConstants.centerX + Sprite.dirX[dir] * 75);
                currentSprite.posY = (short)(cameraY + LayoutConstants.centerY + Sprite.dirY[dir] * 75);
                currentSprite.paint(g, false);
            }
        }
    }

    /**
     * Per-frame scan of grid cells inside clipBounds plus margins. It runs proximity triggers,
     * steers the cursor, sets GameState.grabbed, and rebuilds the draw order as a chain through
     * activeSpriteKeys starting at firstIndex.
     */
    public static final void updateSprites()
    {
        // Integer division rounds toward zero, so a clip just above the top margin already gives
        // 0. The clamp catches anything further out, keeping grid indexes non-negative.
        int startRow = (clipBounds[1] - LayoutConstants.verticalMargin) / LayoutConstants.tileHeight;
        int firstColumn;
        if(startRow < 0) startRow = 0;

        if((firstColumn = (clipBounds[0] - LayoutConstants.horizontalMargin) / LayoutConstants.tileWidth) < 0)
        {
            firstColumn = 0;
        }

        short count = 0;
        short sortedHead = -1;
        short frontHead = -1;
        short frontTail = -1;
        short backHead = -1;
        short backTail = -1;
        short sortedTail = -1;
        short underHead = -1;
        short underTail = -1;
        bufferSpriteCount = 0;
        // A grab carried over from the last frame survives only for a live type 0 sprite with flag
        // 8 that is still under the cursor. Everything else is released and may be grabbed again
        // below.
        if(GameState.grabbed != null && GameState.grabbed.type == 0)
        {
            if(!containsPoint(GameState.grabbed.getBounds(), GameState.cursor.posX, GameState.cursor.posY) || GameState.grabbed.hp <= 0 || (GameState.grabbed.flags & 8) == 0)
            {
                GameState.grabbed = null;
            }
        }
        else
        {
            GameState.grabbed = null;
        }

        GameState.hintTimer = 27;
        GameState.hintLevel = 1;
        int row = startRow;

        for(; row < rowOffsets.length && rowOffsets[row] <= clipBounds[3] + LayoutConstants.verticalMargin; ++row)
        {
            for(int column = firstColumn; column < columnOffsets.length && columnOffsets[column] <= clipBounds[2] + LayoutConstants.horizontalMargin; ++column)
            {
                Sprite cell = spriteGrid[row][column];

                while(cell != null)
                {
                    Sprite sprite = cell;
                    // Move to the next cell before handling this one. Several branches below use
                    // `continue`, and without this step the while loop would spin on the same
                    // sprite forever.
                    cell = cell.next;
                    // Types 22, 21, 73, 74, 86, 87 and 42 never reach the draw lists. Neither do
                    // 11, 69, 70, 75 and 40, since their branches end the if-else chain.
                    if(sprite.type != 22)
                    {
                        if(sprite.type == 21)
                        {
                            if((sprite.flags & 16) == 16 && GameState.leader != null && containsPoint(sprite.getBounds(), GameState.leader.posX, GameState.leader.posY))
                            {
                                sprite.setFlag(true);
                            }

                            continue;
                        }

                        if(sprite.type != 74 && sprite.type != 73)
                        {
                            if(sprite.type == 11)
                            {
                                // Any exception in this trigger, such as a params[1] index outside
                                // levelSprites, abandons its remaining steps for this frame while the
                                // scan goes on.
                                try
                                {
                                    if(0 == gameMode && GameState.leader != null && (sprite.flags & 16) == 16)
                                    {
                                        int touched = 0;

                                        // Any party member, walked from the hero through
                                        // next, can set this off, not only the hero.
                                        for(GameState member = GameState.leader; member != null; member = member.next)
                                        {
                                            if(containsPoint(sprite.getBounds(), member.posX, member.posY))
                                            {
                                                touched = 1;
                                                break;
                                            }
                                        }

                                        if(touched != 0)
                                        {
                                            // A negative param means no linked sprite; it is
                                            // checked before levelSprites is indexed.
                                            if(sprite.params[1] > -1 && levelSprites[sprite.params[1]].type == 40)
                                            {
                                                GameState.actionFlags |= 8192;
                                            }

                                            sprite.setParam(5, sprite.anchor);
                                            sprite.setParam(1, sprite.anchor);
                                            sprite.setParam(3, sprite.anchor);
                                            sprite.setParam(2, sprite.anchor);
                                            sprite.setParam(9, sprite.anchor);
                                            sprite.setParam(4, sprite.anchor);
                                            sprite.setFlag(true);
                                            sprite.reset();
                                        }
                                    }
                                }
                                catch(Exception ignored)
                                {
                                }
                            }
                            else if(sprite.type == 69)
                            {
                                if(0 == gameMode && GameState.leader != null && (sprite.flags & 16) == 16 && containsPoint(sprite.getBounds(), GameState.leader.posX, GameState.leader.posY))
                                {
                                    // params 3 to 6 are optional links switched to animation 3,
                                    // and params[1] to animation 1; negative entries are skipped.
                                    for(int i = 3; i < 7; ++i)
                                    {
                                        if(sprite.params[i] >= 0)
                                        {
                                            levelSprites[sprite.params[i]].trigger(3, sprite.anchor, sprite.anchor);
                                        }
                                    }

                                    if(sprite.params[1] > -1)
                                    {
                                        levelSprites[sprite.params[1]].trigger(1, sprite.anchor, sprite.anchor);
                                    }
                                }
                            }
                            else if(sprite.type == 70)
                            {
                                if(0 == gameMode && GameState.leader != null && (sprite.flags & 16) == 16 && containsPoint(sprite.getBounds(), GameState.leader.posX, GameState.leader.posY))
                                {
                                    int allSet = 1;
                                    boolean switchesSet = true;
                                    int switchBroken = 0;

                                    // Links in params 4 to 11: type 5 needs flag 1, type 58 needs
                                    // flag 1, and any other type needs FrameFlags mode 18.
                                    for(int i = 4; i < 12; ++i)
                                    {
                                        if(sprite.params[i] >= 0)
                                        {
                                            if(levelSprites[sprite.params[i]].type == 5)
                                            {
                                                if(levelSprites[sprite.params[i]].flag != 1)
                                                {
                                                    allSet = 0;
                                                }
                                            }
                                            else if(levelSprites[sprite.params[i]].type == 58)
                                            {
                                                if(levelSprites[sprite.params[i]].flag != 1)
                                                {
                                                    switchesSet = false;
                                                }

                                                if(levelSprites[sprite.params[i]].hp <= 0)
                                                {
                                                    switchBroken = 1;
                                                }
                                            }
                                            else if(((FrameFlags)levelSprites[sprite.params[i]]).mode != 18)
                                            {
                                                allSet = 0;
                                            }
                                        }
                                    }

                                    // params[3] fires only when every non-switch link is set. The
                                    // type 58 switches must all be set, unless at least one has no
                                    // energy left, which is enough on its own. Having no switches
                                    // counts as set.
                                    if(allSet != 0 && (switchesSet || switchBroken != 0))
                                    {
                                        levelSprites[sprite.params[3]].trigger(3, sprite.anchor, sprite.anchor);
                                    }
                                }
                            }
                            else if(sprite.type != 75 && sprite.type != 40)
                            {
                                if(sprite.type == 65)
                                {
                                    GameState member = GameState.leader;
                                    while(member != null)
                                    {
                                        short[] feet;
                                        (feet = member.getBounds())[0] += 10;
                                        feet[2] -= 25;
                                        feet[1] += 16;
                                        if(rectsOverlap(sprite.getBounds(), feet))
                                        {
                                            // Once any member touches it, the whole party from the
                                            // hero on is put into phase 2. After this loop member
                                            // is null, so the outer while stops and the trigger is
                                            // handled once per scan.
                                            if(member != GameState.leader)
                                            {
                                                member = GameState.leader;
                                            }

                                            for(; member != null; member = member.next)
                                            {
                                                member.setPhase(2);
                                                if(cameraMode != -1)
                                                {
                                                    enterLevel(member, -1);
                                                    setScene((byte)5, 35);
                                                }

                                                if(member.stepIndex == 25 && member.phase != 3)
                                                {
                                                    member.setAnimation(3);
                                                    member.posY += 4;
                                                }
                                            }
                                        }

                                        if(member != null)
                                        {
                                            member = member.next;
                                        }
                                    }
                                }
                                else
                                {
                                    if(sprite.type == 86 || sprite.type == 87)
                                    {
                                        continue;
                                    }

                                    if(sprite.type == 66)
                                    {
                                        // Phases 2 and 3 are left alone, so an already started
                                        // sprite is not restarted. Type 68 does the same but only
                                        // while flag 16 is set.
                                        if(sprite.phase != 2 && sprite.phase != 3 && GameState.leader != null && containsPoint(sprite.getBounds(), GameState.leader.posX, GameState.leader.posY))
                                        {
                                            sprite.phase = 2;
                                        }
                                    }
                                    else if(sprite.type == 68)
                                    {
                                        if((sprite.flags & 16) == 16 && sprite.phase != 2 && sprite.phase != 3 && GameState.leader != null && containsPoint(sprite.getBounds(), GameState.leader.posX, GameState.leader.posY))
                                        {
                                            sprite.phase = 2;
                                        }
                                    }
                                    else if(sprite.type == 42)
                                    {
                                        continue;
                                    }
                                }

                                if((sprite.flags & 512) != 0)
                                {
                                    int selectable = 0;
                                    // A sprite is selectable only with flag equal to 0, bit 1024
                                    // set and the game not frozen. The cursor must also be off
                                    // mask bit 32.
                                    if(sprite.flag == 0 && (sprite.flags & 1024) == 1024 && !GameState.frozen)
                                    {
                                        selectable = 1;
                                    }

                                    if(GameState.leader != null && selectable != 0 && sprite.type != 2 && getCollision(GameState.cursor.posX, GameState.cursor.posY, true, 32) == 0)
                                    {
                                        // Live type 0 and 1 sprites with flag 8 take the else
                                        // branch, which steers the cursor. Dead type 0 and 1
                                        // sprites land here but are excluded from grabbing.
                                        if(sprite.type != 0 && sprite.type != 1 || (sprite.flags & 8) == 0 || sprite.hp <= 0)
                                        {
                                            if(!doubleMode && !selecting && GameState.grabbed == null && sprite.type != 0 && sprite.type != 1)
                                            {
                                                short[] box = sprite.getBounds();
                                                if(sprite.type == 17 || sprite.type == 7 || sprite.type == 58 && (sprite.phase == 10 || sprite.phase == 11) || sprite.type == 20 || sprite.type == 19 || sprite.type == 61 || sprite.type == 5)
                                                {
                                                    if(sprite.type == 7)
                                                    {
                                                        // In phases 2, 3, 7, 8 and 9 the type 7 hover box
                                                        // reaches 25 above the top and is shifted right.
                                                        if(sprite.phase != 2 && sprite.phase != 3 && sprite.phase != 7 && sprite.phase != 8 && sprite.phase != 9)
                                                        {
                                                            box[0] -= 10;
                                                            box[1] -= 5;
                                                            box[2] += 10;
                                                            box[3] += 5;
                                                        }
                                                        else
                                                        {
                                                            box[0] -= 7;
                                                            box[1] -= 25;
                                                            box[2] += 13;
                                                            box[3] += 0;
                                                        }
                                                    }

                                                    int centerX = (box[2] - box[0]) / 2 + box[0];
                                                    int centerY = (box[3] - box[1]) / 2 + box[1] + 5;
                                                    // pull the cursor towards the center of the object it hovers over
                                                    if(!selecting && containsPoint(box, GameState.cursor.posX, GameState.cursor.posY) && (tickCount % 3 == 0 || GameState.cursorDx == 0 && GameState.cursorDy == 0))
                                                    {
                                                        byte dir = directionIndex(8, centerX - GameState.cursor.posX, centerY - GameState.cursor.posY);
                                                        // A dead zone of ±2 in x and ±3 in y keeps the
                                                        // 3-unit steps from oscillating across the center.
                                                        // With center x 120, a cursor at 110 moves to 113,
                                                        // and one at 119 stays put.
                                                        if(GameState.cursor.posX < centerX - 2 || GameState.cursor.posX > centerX + 2)
                                                        {
                                                            GameState.cursor.posX += 3 * Sprite.dirX[dir];
                                                        }

                                                        if(GameState.cursor.posY < centerY - 3 || GameState.cursor.posY > centerY + 3)
                                                        {
                                                            GameState.cursor.posY += 3 * Sprite.dirY[dir];
                                                        }
                                                    }
                                                }

                                                // Grabbing uses freshly computed bounds, not the
                                                // enlarged hover box, so the pull can act before the
                                                // cursor grabs.
                                                if(containsPoint(sprite.getBounds(), GameState.cursor.posX, GameState.cursor.posY))
                                                {
                                                    GameState.grabbed = sprite;
                                                }
                                            }
                                        }
                                        else
                                        {
                                            FrameFlags target = (FrameFlags)sprite;
                                            short[] box;
                                            if(containsPoint(box = sprite.getBounds(), GameState.cursor.posX, GameState.cursor.posY) && GameState.grabbed == null)
                                            {
                                                GameState.grabbed = sprite;
                                            }

                                            // The steering zone is 5 wider on each side than the
                                            // grab box.
                                            box[0] -= 5;
                                            box[2] += 5;
                                            if((GameState.grabbed == null || GameState.grabbed == sprite) && !selecting && containsPoint(box, GameState.cursor.posX, GameState.cursor.posY))
                                            {
                                                // Snap point: 5 right of the widened box's center
                                                // and 2 below its top. A box from 95 to 145 with top
                                                // 40 gives (125, 42).
                                                int snapX = box[0] + (box[2] - box[0]) / 2 + 5;
                                                int snapY = box[1] + 2;
                                                int stepX = 0;
                                                int stepY = 0;
                                                if(GameState.cursor.actorKind != 1)
                                                {
                                                    byte dir;
                                                    // A cursor above target.y - 26 is aimed at target.y
                                                    // - 29, otherwise at target.y - 8. When actorKind is
                                                    // 1 there is no step.
                                                    if(GameState.cursor.posY < target.posY - 26)
                                                    {
                                                        dir = directionIndex(8, target.posX - GameState.cursor.posX, target.posY - 29 - GameState.cursor.posY);
                                                    }
                                                    else
                                                    {
                                                        dir = directionIndex(8, target.posX - GameState.cursor.posX, target.posY - 8 - GameState.cursor.posY);
                                                    }

                                                    stepX = Sprite.dirX[dir];
                                                    stepY = Sprite.dirY[dir];
                                                }

                                                // the cursor moves faster while the hold has just started
                                                int interval = 2;
                                                // hold sets the pace. At 0 to 3 the cursor moves
                                                // every frame with the step doubled, at 4 to 7 every
                                                // frame, and from 8 every other frame. A unit offset
                                                // of 1 therefore gives 2, then 1, then 1 per two
                                                // frames.
                                                if(sprite.hold < 4)
                                                {
                                                    interval = 1;
                                                    stepX <<= 1;
                                                    stepY <<= 1;
                                                }
                                                else if(sprite.hold < 8)
                                                {
                                                    interval = 1;
                                                }

                                                // hold counts up to 12 while hovering. Input 65
                                                // lifts it to 13, and from there it rises by one on
                                                // each scan where takeInput reports that input.
                                                if(sprite.hold < 12)
                                                {
                                                    ++sprite.hold;
                                                }

                                                if(GameState.cameraMode != 1 && takeInput(65, false))
                                                {
                                                    if(GameState.grabbed == sprite)
                                                    {
                                                        if(sprite.hold < 13)
                                                        {
                                                            sprite.hold = 13;
                                                        }
                                                        else
                                                        {
                                                            ++sprite.hold;
                                                        }

                                                        GameState.cursor.posX = (short)snapX;
                                                        GameState.cursor.posY = (short)snapY;
                                                    }
                                                }
                                                else if(tickCount % interval == 0)
                                                {
                                                    GameState.cursor.posX += stepX;
                                                    GameState.cursor.posY += stepY;
                                                }

                                                GameState.dirty = true;
                                            }
                                            else
                                            {
                                                // Leaving the zone resets hold, so the next approach
                                                // starts fast again.
                                                sprite.hold = 0;
                                            }

                                            target.refresh();
                                        }
                                    }
                                    else if(sprite.type == 58 && sprite.flag == 1 && (sprite.flags & 1024) == 1024)
                                    {
                                        if(containsPoint(sprite.getBounds(), GameState.cursor.posX, GameState.cursor.posY))
                                        {
                                            GameState.grabbed = sprite;
                                        }
                                    }
                                    else if(sprite.type == 2 && sprite.hp > 0 && (sprite.flags & 1024) != 0 && (sprite.flags & 8) == 0 && getCollision(GameState.cursor.posX, GameState.cursor.posY, true, 32) == 0 && containsPoint(sprite.getBounds(), GameState.cursor.posX, GameState.cursor.posY))
                                    {
                                        GameState.grabbed = sprite;
                                    }

                                    // Sprites without flag 4 go to bufferSprites in scan order and are
                                    // not part of the draw list.
                                    if((sprite.flags & 4) == 0)
                                    {
                                        bufferSprites[bufferSpriteCount] = sprite;
                                        ++bufferSpriteCount;
                                    }
                                    else
                                    {
                                        // drawSlots[count] holds the sprite and
                                        // activeSpriteKeys[count] holds the index of the next one,
                                        // with -1 ending a list. Bit 64 selects the back list, 128
                                        // the front, 0x1000000 the under list, and anything else
                                        // goes to the y-sorted list; the first matching bit wins.
                                        drawSlots[count] = sprite;
                                        if((sprite.flags & 64) != 0)
                                        {
                                            if(backTail < 0)
                                            {
                                                activeSpriteKeys[count] = -1;
                                                backHead = count;
                                                backTail = count;
                                            }
                                            else
                                            {
                                                // The back list is built by prepending, so back
                                                // sprites are drawn in reverse scan order and
                                                // backTail stays the first one found.
                                                activeSpriteKeys[count] = backHead;
                                                backHead = count;
                                            }
                                        }
                                        else if((sprite.flags & 128) != 0)
                                        {
                                            // The front list appends, so it keeps scan order; the
                                            // under list does the same.
                                            if(frontTail < 0)
                                            {
                                                activeSpriteKeys[count] = -1;
                                                frontHead = count;
                                                frontTail = count;
                                            }
                                            else
                                            {
                                                activeSpriteKeys[count] = -1;
                                                activeSpriteKeys[frontTail] = count;
                                                frontTail = count;
                                            }
                                        }
                                        else if((sprite.flags & 0x1000000) != 0)
                                        {
                                            if(underTail < 0)
                                            {
                                                activeSpriteKeys[count] = -1;
                                                underHead = count;
                                                underTail = count;
                                            }
                                            else
                                            {
                                                activeSpriteKeys[count] = -1;
                                                activeSpriteKeys[underTail] = count;
                                                underTail = count;
                                            }
                                        }
                                        else if(sortedHead < 0)
                                        {
                                            activeSpriteKeys[count] = -1;
                                            sortedHead = count;
                                            sortedTail = count;
                                        }
                                        else
                                        {
                                            // insert sorted by y so lower sprites are drawn later
                                            int previous = -1;
                                            int sortY = sprite.posY;
                                            // Types 2 and 7 sort with a key 2 less than their y,
                                            // while existing entries are compared by their raw y.
                                            // A type 2 at y 50 has key 48, so it goes before a
                                            // sprite at y 49 or 50, which it would otherwise
                                            // follow.
                                            if(sprite.type == 2 || sprite.type == 7)
                                            {
                                                sortY -= 2;
                                            }

                                            short index;
                                            for(index = sortedHead; index >= 0; index = activeSpriteKeys[index])
                                            {
                                                // The comparison is strict, so a key equal to an
                                                // existing y goes after that entry and ties keep
                                                // scan order. Each insertion walks the list, so the
                                                // cost grows with the square of the visible count.
                                                if(sortY < drawSlots[index].posY)
                                                {
                                                    break;
                                                }

                                                previous = index;
                                            }

                                            activeSpriteKeys[count] = index;
                                            if(previous < 0)
                                            {
                                                sortedHead = count;
                                            }
                                            else
                                            {
                                                activeSpriteKeys[previous] = count;
                                            }

                                            if(index < 0)
                                            {
                                                sortedTail = count;
                                            }
                                        }

                                        ++count;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // chain the lists for drawing: back, under, sorted, front
        firstIndex = -1;
        short linkTail = -1;
        // Lists are joined back, under, sorted, front. Each present list's tail first points at
        // the next list's head. When that next list is empty, the link is overwritten by a later
        // step, so empty lists are skipped. firstIndex stays -1 when nothing is drawable.
        if(backHead != -1)
        {
            firstIndex = backHead;
            linkTail = backTail;
            activeSpriteKeys[linkTail] = underHead;
        }

        if(underHead != -1)
        {
            if(firstIndex == -1)
            {
                firstIndex = underHead;
            }

            linkTail = underTail;
            activeSpriteKeys[linkTail] = sortedHead;
        }
        else if(firstIndex != -1)
        {
            activeSpriteKeys[linkTail] = sortedHead;
        }

        if(sortedHead != -1)
        {
            if(firstIndex == -1)
            {
                firstIndex = sortedHead;
            }

            // sortedTail links straight to the front list; linkTail is only used when the sorted
            // list is empty.
            activeSpriteKeys[sortedTail] = frontHead;
        }
        else if(firstIndex != -1)
        {
            activeSpriteKeys[linkTail] = frontHead;
        }

        if(frontHead != -1 && firstIndex == -1)
        {
            firstIndex = frontHead;
        }

        // Clears bit 0x400000 of the cursor flags on every scan; it is set again only when the
        // cursor is over mask bit 32. This runs after the scan, so it overrides any grab made
        // above.
        GameState.cursor.flags &= -4194305;
        if(getCollision(GameState.cursor.posX, GameState.cursor.posY, true, 32) != 0)
        {
            GameState.cursor.actorKind = 1;
            GameState.cursor.flags |= 4194304;
            GameState.cursor.setState(1, 0);
            GameState.grabbed = null;
        }
    }

    /**
     * Hits sprites with flag 8 and energy left, within the radius and with line of sight.
     * params[1] equal to 1 gives kind 1024 at radius 200; otherwise kind 2303 at radius 50. Flag
     * 128 puts the source in the front draw list.
     */
    public static final void alertNearby(Sprite source)
    {
        source.flags |= 128;
        int hitKind;
        int radius;
        if(source.params[1] == 1)
        {
            hitKind = 1024;
            radius = 200;
        }
        else
        {
            hitKind = 2303;
            radius = 50;
        }

        // scanBox is set to ±150 around the source. Cells outside it are not
        // visited even when the radius is 200. Unlike updateSprites, no margin is subtracted here.
        scanBox[0] = (short)(source.posX - 150);
        scanBox[2] = (short)(source.posX + 150);
        scanBox[1] = (short)(source.posY - 150);
        scanBox[3] = (short)(source.posY + 150);
        int startRow = scanBox[1] / LayoutConstants.tileHeight;
        int firstColumn;
        if(startRow < 0) startRow = 0;

        if((firstColumn = scanBox[0] / LayoutConstants.tileWidth) < 0)
        {
            firstColumn = 0;
        }

        int row = startRow;

        for(; row < rowOffsets.length && rowOffsets[row] <= scanBox[3]; ++row)
        {
            for(int column = firstColumn; column < columnOffsets.length && columnOffsets[column] <= scanBox[2]; ++column)
            {
                Sprite cell = spriteGrid[row][column];

                while(cell != null)
                {
                    Sprite target = cell;
                    cell = cell.next;
                    if((target.flags & 8) != 0 && target.hp > 0)
                    {
                        int distance;
                        int dx = target.posX - source.posX;
                        int dy = target.posY - source.posY;
                        // Types 0 and 2 are measured to a point 8 above their y.
                        if(target.type == 2 || target.type == 0)
                        {
                            dy -= 8;
                        }

                        if((distance = approxDistance(dx, dy)) < radius)
                        {
                            if(!sweepLine(source.posX, source.posY, target.posX, target.posY, 6, 55, blockedAreas))
                            {
                                // Under kind 2303, a type 14 is not hit; its params[5] is set to
                                // -1 instead.
                                if(target.type == 14 && hitKind != 1024)
                                {
                                    target.params[5] = -1;
                                }
                                else
                                {
                                    if(source.params[1] == 0)
                                    {
                                        // Only the radius-50 kind pushes, with strength 32 from
                                        // the source toward the target. A sleeping type 2 is not
                                        // pushed, nor is any type 2 while action 0 is set.
                                        int push = 1;
                                        if(target.type == 2 && ((GameState)target).sleeping)
                                        {
                                            push = 0;
                                        }

                                        if(push != 0 && (!isActionSet(0) || target.type != 2))
                                        {
                                            target.applyDirection(directionIndex(8, dx, dy), 32);
                                        }
                                    }

                                    target.onHit(source, hitKind);
                                }
                            }
                        }

                        // This is checked after onHit, so a target whose energy the hit dropped to
                        // 0 does not get animation 9. The 150 reaction distance reaches type 0 and
                        // 1 sprites beyond the hit radius of 50, but only those in visited cells.
                        if(distance < 150 && target.hp > 0 && (target.type == 0 || target.type == 1) && (target.flags & 8) == 8 && !sweepLine(source.posX, source.posY, target.posX, target.posY, 6, 55, blockedAreas))
                        {
                            target.trigger(9, target.anchor, target.anchor);
                        }
                    }
                }
            }
        }

    }

    /**
     * Hits type 0, 1 and 2 sprites with flag 8 whose position lies in the source's bounds
     * stretched 100 toward its facing and 10 downward. There is no energy or line-of-sight check.
     * Type 61 sources keep their draw list.
     */
    public static final void applyEffectAround(Sprite source, int hitKind)
    {
        if(source.type != 61)
        {
            source.flags |= 128;
        }

        scanBox[0] = (short)(source.posX - 150);
        scanBox[2] = (short)(source.posX + 150);
        scanBox[1] = (short)(source.posY - 150);
        scanBox[3] = (short)(source.posY + 150);
        int startRow = scanBox[1] / LayoutConstants.tileHeight;
        int firstColumn;
        if(startRow < 0) startRow = 0;

        if((firstColumn = scanBox[0] / LayoutConstants.tileWidth) < 0)
        {
            firstColumn = 0;
        }

        int row = startRow;

        for(; row < rowOffsets.length && rowOffsets[row] <= scanBox[3]; ++row)
        {
            for(int column = firstColumn; column < columnOffsets.length && columnOffsets[column] <= scanBox[2]; ++column)
            {
                Sprite cell = spriteGrid[row][column];

                while(cell != null)
                {
                    Sprite target = cell;
                    cell = cell.next;
                    if(target.type == 2 || target.type == 0 || target.type == 1)
                    {
                        if((target.flags & 8) != 0)
                        {
                            // bounds() fills Sprite.clipBox, which is then widened in the facing direction
                            source.getBounds();
                            // Bit 1 clear widens to the right and set widens to the left; bounds
                            // 40 to 60 become 40 to 160 or -60 to 60.
                            if((source.flags & 1) == 0)
                            {
                                Sprite.clipBox[2] += 100;
                            }
                            else
                            {
                                Sprite.clipBox[0] -= 100;
                            }

                            Sprite.clipBox[3] += 10;
                            if(containsPoint(Sprite.clipBox, target.posX, target.posY))
                            {
                                target.onHit(source, hitKind);
                            }
                        }
                    }
                }
            }
        }

    }

    @Override
    public final void hideNotify()
    {
        Thread.yield();
        hidden = true;
        hideDelay = 3;
        keyState = 0;
        if (screenMode == 0)
        {
            pendingSound = -1;
            prepareScene();
        } else if (screenMode == 30) {
            bossPhase = 0;
        } else if (currentMusicTrack >= 0) {
            // The track is remembered so it can be restarted when the screen is shown again.
            pendingSound = currentMusicTrack;
            // In states 17 and 2, the music is dropped and musicRetries restarts.
            if (screenMode == 17 || screenMode == 2) {
                currentMusicTrack = -1;
                musicRetries = 0;
            }
            stopMusic(0);
        }
    }

    @Override
    public final void showNotify()
    {
        Thread.yield();
        musicPending = true;
        if (screenMode != 26)
            menuFrame = -1;
        else if (screenMode == 30)
            bossPhase = 0;
        hidden = false;
        bossHit = false;
        keyState = 0;
    }

    public final void startLoop()
    {
        System.gc();
        Display.getDisplay(GloftRSVE.instance).setCurrent(this);
        new Thread(this).start();
    }

    public static final void exitGame()
    {
        // Settings are saved before the app is destroyed.
        saveSettings();
        GloftRSVE.instance.destroyApp(true);
    }

    public final void run()
    {
        try
        {
            while (running)
            {
                // While hidden, the loop only yields and never ticks.
                if (hidden)
                {
                    Thread.yield();
                    continue;
                }
                tick();
                repaint();
                serviceRepaints();
                long elapsed;
                // Frames are paced to 58 ms. A negative elapsed time, from a clock moved back,
                // skips the sleep.
                if ((elapsed = System.currentTimeMillis() - lastFrameTime) < 58L && elapsed >= 0L)
                    Thread.sleep(58L - elapsed);
                lastFrameTime = System.currentTimeMillis();
            }

            // This is reached only once running is false. An exception ends the loop without
            // saving.
            exitGame();
        }
        catch (Exception exception) { }
    }

    // Breadth-first search from the next queued zone, filling its rows of the route tables
    private static void expandRouteTable()
    {
        // Each call handles only one origin, so the tables fill over several calls. Once the queue
        // is drained the call does nothing.
        if (expandedCount < routeQueueLength)
        {
            byte origin = routeQueue[expandedCount];
            for (byte zone = 0; zone < zoneRects.length; zone++)
            {
                visitedZones[zone] = false;
                // 127 marks an unreachable zone. findPathDirection treats a best distance of 127
                // as having no route.
                firstLinks[origin][zone] = -1;
                if (origin == zone)
                    zoneDistances[origin][zone] = 0;
                else
                    zoneDistances[origin][zone] = 127;
            }

            bfsHead = 0;
            bfsTail = 0;
            visitedZones[origin] = true;
            routeQueued[origin] = true;
            // Direct neighbours get distance 1, and their first link is the link itself. Zones
            // found later copy the first link of the zone they were reached through (in the loop below), so
            // every entry names the first link to take from origin.
            for (byte k = 0; k < linkCounts[origin]; k++)
            {
                byte link = links[origin][k];
                byte neighbour;
                if (linkAGroup[link] != origin)
                    neighbour = linkAGroup[link];
                else
                    neighbour = linkBGroup[link];
                bfsQueue[bfsTail++] = neighbour;
                visitedZones[neighbour] = true;
                zoneDistances[origin][neighbour] = 1;
                firstLinks[origin][neighbour] = link;
                // routeQueued keeps a zone from being appended twice, which keeps routeQueue
                // within its zoneCount slots.
                if (!routeQueued[neighbour])
                {
                    routeQueue[routeQueueLength++] = neighbour;
                    routeQueued[neighbour] = true;
                }
            }

            while (bfsHead < bfsTail)
            {
                byte zone = bfsQueue[bfsHead++];
                for (byte k = 0; k < linkCounts[zone]; k++)
                {
                    byte link = links[zone][k];
                    byte neighbour;
                    if (linkAGroup[link] != zone)
                        neighbour = linkAGroup[link];
                    else
                        neighbour = linkBGroup[link];
                    if (!visitedZones[neighbour])
                    {
                        bfsQueue[bfsTail++] = neighbour;
                        visitedZones[neighbour] = true;
                        // Distances are bytes, and 127 already means unreachable, so a chain of
                        // 127 or more crossings cannot be told apart from no route.
                        zoneDistances[origin][neighbour] = (byte)(zoneDistances[origin][zone] + 1);
                        firstLinks[origin][neighbour] = firstLinks[origin][zone];
                    }
                }
            }
            expandedCount++;
        }
    }

    // Picks the direction a sprite should step in to reach the target, or -1
    public static final int findPathDirection(Sprite sprite, int targetX, int targetY, byte[] targetZones)
    {
        byte zoneFirst;
        byte zoneSecond;
        if (targetZones == null)
        {
            zoneFirst = -1;
            zoneSecond = -1;
        } else
        {
            zoneFirst = targetZones[0];
            zoneSecond = targetZones[1];
        }
        // Under mask 23 a value above 4 counts as blocked. Tiles outside the map read 7, so an
        // off-map target also returns -1.
        if (getCollision(targetX, targetY, true, 23) > 4)
            return -1;
        short bestDistance = 127;
        short bestLink = -1;
        byte fromZone = -1;
        byte toZone = -1;
        byte[] spriteZones;
        (spriteZones = new byte[2])[0] = sprite.zoneA;
        spriteZones[1] = sprite.zoneB;
        // A sprite can lie in two zones at once. Whichever zone pair needs the fewest crossings
        // wins.
        for (int k = 0; k < spriteZones.length; k++)
        {
            if (spriteZones[k] < 0)
                continue;
            short distance;
            if (zoneFirst >= 0 && (distance = (short)zoneDistances[spriteZones[k]][zoneFirst]) < bestDistance)
            {
                bestDistance = distance;
                bestLink = (short)firstLinks[spriteZones[k]][zoneFirst];
                fromZone = spriteZones[k];
                toZone = zoneFirst;
            }
            if (zoneSecond >= 0 && (distance = (short)zoneDistances[spriteZones[k]][zoneSecond]) < bestDistance)
            {
                bestDistance = distance;
                bestLink = (short)firstLinks[spriteZones[k]][zoneSecond];
                fromZone = spriteZones[k];
                toZone = zoneFirst;
            }
        }

        if (bestDistance == 127)
            return -1;
        short startX = sprite.posX;
        short startY = sprite.posY;
        // Distance 0 means the sprite shares a zone with the target, so it heads straight there.
        // Otherwise it heads for the first link's point.
        if (bestDistance > 0)
        {
            targetX = linkA[bestLink];
            targetY = linkB[bestLink];
        }
        deltaX = targetX - startX;
        deltaY = targetY - startY;
        moveDirection = directionIndex(8, deltaX, deltaY);
        // With tileShift 4, pixel 37 falls in tile 2.
        boundsY = (short)(targetX >> tileShift);
        boundsX = (short)(targetY >> tileShift);
        if (boundsY < stageLeft)
            return -1;
        if (boundsY >= stageRight)
            return -1;
        if (boundsX < stageTop)
            return -1;
        if (boundsX >= stageBottom)
            return -1;
        marginY = (short)(startX >> tileShift);
        marginX = (short)(startY >> tileShift);
        // When the target is in the sprite's own tile, the raw direction is returned with no
        // obstacle probing.
        if (boundsY == marginY && boundsX == marginX)
            return moveDirection;
        boolean blocked = false;
        short tileX = boundsY;
        short tileY = boundsX;
        short link = bestLink;
        byte zone = fromZone;
        // This walks the rest of the route one link at a time. It stops at the first link tile
        // that is blocked, or on reaching toZone.
        while (bestDistance > 0)
        {
            if (getCollision(tileX, tileY, false, 23) > 4)
            {
                blocked = true;
                break;
            }
            if (linkAGroup[link] == zone)
                zone = linkBGroup[link];
            else
                zone = linkAGroup[link];
            if (zone == toZone)
                break;
            link = firstLinks[zone][toZone];
            tileX = (short)(linkA[link] >> tileShift);
            tileY = (short)(linkB[link] >> tileShift);
        }
        if (blocked)
        {
            // The usual route is blocked: search the zone tree, four slots per parent, up to five levels deep
            byte searchZone = fromZone;
            int parent = 0;
            int depth = 0;
            do
            {
                // Each parent owns four child slots, so parent p's children sit at 4p to 4p+3 on
                // the next level.
                int slot = parent << 2;
                boolean found = false;
                int k;
                for (k = 0; k < linkCounts[searchZone]; k++)
                {
                    byte linkId = links[searchZone][k];
                    short linkPosX = linkA[linkId];
                    short linkPosY = linkB[linkId];
                    boundsY = (short)(linkPosX >> tileShift);
                    boundsX = (short)(linkPosY >> tileShift);
                    if (getCollision(boundsY, boundsX, false, 23) <= 4)
                    {
                        byte neighbour;
                        if (linkAGroup[linkId] == searchZone)
                            neighbour = linkBGroup[linkId];
                        else
                            neighbour = linkAGroup[linkId];
                        // slot / 16 is the grandparent's slot two levels up. A neighbour equal to
                        // it is stored as -1 so the search does not step straight back.
                        if (depth > 1 && rowBuffers[depth - 2][slot / 16] == neighbour)
                            neighbour = -1;
                        rowBuffers[depth][slot] = neighbour;
                        if (rowBuffers[depth][slot] == toZone)
                        {
                            found = true;
                            break;
                        }
                        slot++;
                    }
                }

                if (found)
                {
                    // Dividing by 4 once per level climbs to the depth-0 ancestor. That ancestor
                    // is a zone next to fromZone, and its first link gives the direction.
                    for (; depth > 0; depth--)
                        slot /= 4;

                    byte firstLink = firstLinks[fromZone][rowBuffers[depth][slot]];
                    short linkPosX = linkA[firstLink];
                    short linkPosY = linkB[firstLink];
                    deltaX = linkPosX - startX;
                    deltaY = linkPosY - startY;
                    moveDirection = directionIndex(8, deltaX, deltaY);
                    break;
                }
                // Slots this parent left unused are set to -1. A value of -2 marks where a level
                // ends.
                for (; k < 4; k++)
                    rowBuffers[depth][(parent << 2) + k] = -1;

                while (depth > 0)
                {
                    parent++;
                    if (parent >= rowBuffers[depth - 1].length || rowBuffers[depth - 1][parent] != -1)
                        break;
                    for (int j = 0; j < 4; j++)
                        rowBuffers[depth][(parent << 2) + j] = -1;
                }
                if (depth == 0 || parent >= rowBuffers[depth - 1].length || rowBuffers[depth - 1][parent] == -2)
                {
                    if (slot < rowBuffers[depth].length)
                        rowBuffers[depth][slot] = -2;
                    // The search gives up after five levels and returns -1.
                    if (++depth >= 5)
                        return -1;
                    parent = 0;
                    while (rowBuffers[depth - 1][parent] == -1)
                    {
                        parent++;
                        for (int j = 0; j < 4; j++)
                            rowBuffers[depth][(parent << 2) + j] = -1;
                    }
                }
            } while ((searchZone = rowBuffers[depth - 1][parent]) >= 0);
        }
        // For kind 2 the linked sprite's state is read. Off the path, the current direction is
        // kept until stepCount reaches 5, unless flag 0x2000000 is set. That flag is cleared
        // below, so it works once.
        if (sprite.type == 2 ? !((GameState)sprite).linked.onPath : !sprite.onPath)
        {
            if ((sprite.flags & 0x2000000) == 0)
            {
                if (sprite.type == 2)
                {
                    if (((GameState)sprite).linked.stepCount < 5)
                        return ((GameState)sprite).linked.direction;
                } else if ((sprite.type == 0 || sprite.type == 1) && sprite.stepCount < 5)
                {
                    return sprite.direction;
                }
            } else
            {
                sprite.flags &= 0xfdffffff;
            }
        }
        // This is true only for an even direction when start and probe tiles differ on both axes.
        // It selects the turn tables that try one step fewer to the side.
        boolean offsetDiagonal = marginY != boundsY && marginX != boundsX && (moveDirection & 1) == 0;
        byte[] turnOrder;
        // The direction is turned by two of the eight steps before isAdvancing decides which
        // side is tried first.
        if (isAdvancing(moveDirection + 2 & 7, deltaX, deltaY))
            turnOrder = offsetDiagonal ? rightOrder : diagonalOffsetsA;
        else
            turnOrder = offsetDiagonal ? diagonalOffsetsB : leftOrder;
        int collisionMask;
        // Kind 2 uses mask 55 and the others use 31, so different cell bits block them.
        if (sprite.type == 2)
            collisionMask = 55;
        else
            collisionMask = 31;
        boolean firstBlocked = false;
        int count = turnOrder.length;
        boolean trapped = false;
        short trapX = -1;
        short trapY = -1;
        for (int k = 0; k < count; k++)
        {
            // Bit 8 on a candidate tile of kind 0 or 1 flags a trap. From the fourth candidate on,
            // that cell gets bit 0x80 on the current layer and the search returns -1.
            if (k > 2 && trapped)
            {
                // Cells are stored row-major from the layer origin: (y - originY) * tileWidths + (x -
                // originX).
                int cell = (trapY - originY[currentStage]) * tileWidths[currentStage] + trapX - originX[currentStage];
                mapRows[currentStage][cell] |= 0xffffff80;
                return -1;
            }
            // & 7 wraps round the eight directions, so 7 + 2 gives 1.
            int dir = moveDirection + turnOrder[k] & 7;
            boundsY = (short)(marginY + Sprite.dirX[dir]);
            boundsX = (short)(marginX + Sprite.dirY[dir]);
            if (k == 0)
            {
                byte cellFlags;
                firstBlocked = (cellFlags = getCollision(boundsY, boundsX, false, collisionMask)) > 4;
                if ((sprite.type == 0 || sprite.type == 1) && 0 != (cellFlags & 8))
                {
                    trapped = true;
                    trapX = boundsY;
                    trapY = boundsX;
                }
            }
            // The direction the sprite recorded as blocked is never returned.
            if (sprite.blockedDirection == -1 || sprite.blockedDirection != dir)
            {
                if (k == 0)
                {
                    // The first entry is taken directly only if it is an even direction and its
                    // tile is free. An odd direction falls through to the later entries.
                    if ((moveDirection & 1) == 0 && !firstBlocked)
                        return moveDirection;
                } else
                {
                    byte cellFlags;
                    if ((cellFlags = getCollision(boundsY, boundsX, false, collisionMask)) <= 4)
                    {
                        // From the fourth candidate on, any free tile is taken.
                        if (k >= 3)
                            return (byte)dir;
                        // If the straight tile was free, moveDirection wins unless it is the
                        // sprite's blocked direction.
                        if (!firstBlocked)
                        {
                            if (moveDirection == sprite.blockedDirection)
                                return dir;
                            return moveDirection;
                        }
                        // An odd direction is accepted only if the side tile next to it reads
                        // below 4. turnOrder must hold at least k + 2 entries here.
                        short sideX = (short)(marginY + Sprite.dirX[moveDirection + turnOrder[k + (offsetDiagonal ? 1 : 2)] & 7]);
                        short sideY = (short)(marginX + Sprite.dirY[moveDirection + turnOrder[k + (offsetDiagonal ? 1 : 2)] & 7]);
                        if ((dir & 1) == 0 || getCollision(sideX, sideY, false, collisionMask) < 4)
                            return (byte)dir;
                    } else if ((sprite.type == 0 || sprite.type == 1) && 0 != (cellFlags & 8))
                    {
                        trapped = true;
                        trapX = boundsY;
                        trapY = boundsX;
                    }
                }
            }
        }

        return -1;
    }

    public static final void markRect(short[] rect, int mask, boolean clear)
    {
        // Rect holds left, top, right, bottom. It is shrunk by 4 pixels on each side so a rect
        // edge lying on a tile border does not mark the neighbouring tile.
        markArea(rect[0] + 4, rect[1] + 4, rect[2] - 4, rect[3] - 4, mask, clear);
    }

    // Sets or clears mask bits on every collision cell the area covers
    public static final void markArea(int left, int top, int right, int bottom, int mask, boolean clear)
    {
        int tileLeft = left >> tileShift;
        int tileY = top >> tileShift;
        int tileRight = right >> tileShift;
        int tileBottom = bottom >> tileShift;
        int rowStart = (tileY - originY[currentStage]) * tileWidths[currentStage] + tileLeft - originX[currentStage];
        int firstColumn = tileLeft;
        // Clearing ANDs with the inverted mask, so mask 8 becomes 0xfffffff7 and only that bit is
        // cleared.
        if (clear)
            mask ^= 0xffffffff;
        for (; tileY <= tileBottom; tileY++)
        {
            int cell = rowStart;
            for (int tileX = firstColumn; tileX <= tileRight; tileX++)
            {
                // Off-map cells are skipped, but cell still advances so the row stays aligned. The
                // bounds are inclusive.
                if (tileX >= stageLeft && tileX < stageRight && tileY >= stageTop && tileY < stageBottom)
                {
                    if (clear)
                        mapRows[currentStage][cell] &= mask;
                    else
                        mapRows[currentStage][cell] |= mask;
                }
                cell++;
            }
            rowStart += tileWidths[currentStage];
        }
    }

    // Collision bits of a tile; 7 outside the map
    public static final byte getCollision(int x, int y, boolean inPixels, int mask)
    {
        if (inPixels)
        {
            x >>= tileShift;
            y >>= tileShift;
        }
        if (x >= stageLeft && x < stageRight && y >= stageTop && y < stageBottom)
        {
            int cell = (y - originY[currentStage]) * tileWidths[currentStage] + x - originX[currentStage];
            // The mask picks which bits count. The value 7 returned off the map is not masked.
            return (byte)(mapRows[currentStage][cell] & mask);
        }
        return 7;
    }

    // Finds up to two zones holding the point, starting from the zones known before
    public static final byte[] locateZones(int x, int y, byte[] knownZones)
    {
        byte first;
        byte second;
        if (knownZones == null)
        {
            first = -1;
            second = -1;
        } else
        {
            first = knownZones[0];
            second = knownZones[1];
        }
        resultNodes[0] = first;
        resultNodes[1] = second;
        // With two known zones, the second is dropped if it no longer holds the point. If the
        // first has lost the point instead, the second takes its place.
        if (second >= 0)
        {
            if (!containsPoint(zoneRects[second], x, y))
            {
                resultNodes[1] = -1;
            } else if (!containsPoint(zoneRects[first], x, y))
            {
                resultNodes[0] = second;
                resultNodes[1] = -1;
            }
        } else
        {
            // With one known zone, only its linked neighbours are tried, and the first hit wins.
            // If none holds the point, the old zone is kept.
            if (first >= 0)
            {
                for (short k = 0; k < linkCounts[first]; k++)
                {
                    byte neighbour;
                    if (first != linkAGroup[links[first][k]])
                        neighbour = linkAGroup[links[first][k]];
                    else
                        neighbour = linkBGroup[links[first][k]];
                    if (containsPoint(zoneRects[neighbour], x, y))
                    {
                        if (containsPoint(zoneRects[first], x, y))
                        {
                            resultNodes[1] = neighbour;
                            return resultNodes;
                        }
                        resultNodes[0] = neighbour;
                        return resultNodes;
                    }
                }
                return resultNodes;
            }
            // With no known zones, every zone is scanned and at most two are kept.
            int found = 0;
            for (byte zone = 0; zone < zoneRects.length; zone++)
            {
                if (containsPoint(zoneRects[zone], x, y))
                {
                    resultNodes[found++] = zone;
                    if (found >= 2)
                        break;
                }
            }
        }
        return resultNodes;
    }

    public static final void initLevel()
    {
        // This rounds up to a multiple of tileSize, which must be a power of two. Width 176 with
        // tileSize 16 gives 192. Height gets two extra tiles.
        bufferWidth = LayoutConstants.SCREEN_W + tileSize & ~(tileSize - 1);
        bufferHeight = LayoutConstants.CONTENT_H + 2 * tileSize & ~(tileSize - 1);
        System.gc();
        // Each sprite gets 18 shorts of render data.
        Sprite.renderData = new short[18 * levelSprites.length];
        if (showOptions)
            Sprite.marks = new int[levelSprites.length];
        tileBuffer = Image.createImage(bufferWidth, bufferHeight);
        tileGraphics = tileBuffer.getGraphics();
        statsArray[0] = 8;
        statsArray[1] = 8;
        cameraX = 0;
        cameraY = 0;
        setScene((byte)0, 0);
        selectedIndex = -1;
        for (int k = 1; k <= 6; k++)
            resultData[k] = 0;
        // This is ceiling division. For example, 50 tiles of 16 pixels is 800, and a cell 128 wide
        // gives 7 columns.
        short columns = (short)((mapWidthTiles * tileSize - 1) / LayoutConstants.tileWidth + 1);
        short rows = (short)((mapHeightTiles * tileSize - 1) / LayoutConstants.tileHeight + 1);
        columnOffsets = new short[columns];
        rowOffsets = new short[rows];
        spriteGrid = new Sprite[rows][columns];
        for (int k = 0; k < columnOffsets.length; k++)
            columnOffsets[k] = (short)(k * LayoutConstants.tileWidth);
        for (int k = 0; k < rowOffsets.length; k++)
            rowOffsets[k] = (short)(k * LayoutConstants.tileHeight);
        drawSlots = new Sprite[150];
        activeSpriteKeys = new short[150];
        for (int k = 0; k < levelSprites.length; k++)
        {
            if (levelSprites[k] == null)
                continue;
            // An init failure is swallowed, and the sprite stays in the array.
            try
            {
                levelSprites[k].init(false);
            }
            catch (Exception e1) { }
            if (levelSprites[k].type == 20 && GameState.markerSprite == null)
                GameState.markerSprite = levelSprites[k];
        }

        // Chain the stage nodes; the one without a parent starts the chain
        for (int k = 0; k < objectiveNodes.size(); k++)
        {
            Sprite node;
            short parentIndex;
            // params[8] is the parent sprite index, and a negative value marks the root. If
            // several roots exist, the last one becomes the cursor.
            if ((parentIndex = (node = (Sprite)objectiveNodes.elementAt(k)).params[8]) >= 0)
            {
                levelSprites[parentIndex].next = node;
                node.previous = levelSprites[parentIndex];
            } else
            {
                rootNode = node;
            }
        }

        objectiveNodes.removeAllElements();
        objectiveNodes.trimToSize();
        // Play starts at the head of the chain, the level's own node; updatePhase moves on along
        // next.
        currentNode = rootNode;
        cameraMode = 3;
        if (rootNode != null)
            setScene((byte)rootNode.params[11], 3);
        deltaX = rootNode.params[14];
        // A negative value is stored as 0.
        if (deltaX > 0)
            counters[13] = deltaX;
        else
            counters[13] = 0;
        counters[18] = 0;
        int zoneCount = zoneRects.length;
        firstLinks = new byte[zoneCount][zoneCount];
        zoneDistances = new byte[zoneCount][zoneCount];
        bfsQueue = new byte[zoneCount];
        visitedZones = new boolean[zoneCount];
        routeQueue = new byte[zoneCount];
        routeQueued = new boolean[zoneCount];
        // Every zone starts queued, so routeQueued is already true for all of them and
        // expandRouteTable cannot add more. Rows are filled one origin per expandRouteTable call. Until then a row
        // keeps the zeros of the new array, so it reads as distance 0 and link 0.
        routeQueueLength = zoneCount;
        expandedCount = 0;
        for (byte zone = 0; zone < zoneCount; zone++)
        {
            routeQueue[zone] = zone;
            routeQueued[zone] = true;
        }

        retryCount = 0;
        checkpointSaved = false;
        setCameraPosition(GameState.leader.posX, GameState.leader.posY);
        GameState.itemCounts[0] = rootNode.params[2];
        GameState.itemCounts[1] = rootNode.params[4];
        updateHud(2, 0, GameState.itemCounts[0]);
        updateHud(2, 1, GameState.itemCounts[1]);
        if (rootNode.params[6] >= 0)
            levelSprites[rootNode.params[6]].trigger(1, 0, 0);
        // Only a positive value replaces levelTimeLimit. Otherwise the previous limit stays.
        if (rootNode.params[9] > 0)
            levelTimeLimit = rootNode.params[9];
        resultData[7] = currentNode.params[7];
        resultData[8] = currentNode.params[11];
        resultData[9] = currentNode.params[12];
        if (GameState.leaderKind != 6)
            GameState.leaderKind = (byte)GameState.leader.params[8];

        currentSprite = GameState.cursor.findNearby(GameState.leader.posX, GameState.leader.posY, 0, 18);
    }

    public static final void setCameraPosition(short x, short y)
    {
        GameState.leader.posX = x;
        GameState.leader.posY = y;
        // The focus leads the hero by 16 pixels horizontally and 48 vertically in the facing
        // direction.
        GameState.cursor.posX = (short)(GameState.leader.posX + 16 * Sprite.dirX[GameState.leader.direction]);
        GameState.cursor.posY = (short)(GameState.leader.posY + 48 * Sprite.dirY[GameState.leader.direction]);
        cameraX = (short)(GameState.cursor.posX - LayoutConstants.centerX);
        cameraY = (short)(GameState.cursor.posY - LayoutConstants.centerY);
        // cameraY is clamped only from above.
        if (cameraY > maxCameraY)
            cameraY = maxCameraY;
        GameState.leader.updatePosition();
    }

    /**
     * Paints every HUD layer over the game view and also advances its state (blink phase, effect
     * slots, message timer, panel animation, several counters), so it should run exactly once per
     * frame.
     */
    public static final void drawHud(Graphics g) {
        paintSlots(enemyScores, activeSprite, 10, g, false);
        if (counters[13] > 0) {
            g.setClip(LayoutConstants.headerOffset, LayoutConstants.headerHeight, LayoutConstants.SCREEN_W, LayoutConstants.CONTENT_H);
        }

        // Screen modes 28 and 29 get only the slot layer drawn above; every other HUD layer is
        // skipped.
        if (screenMode != 28 && screenMode != 29) {
            g.setClip(LayoutConstants.headerOffset, LayoutConstants.headerHeight, LayoutConstants.SCREEN_W, LayoutConstants.CONTENT_H);
            if (gameMode == 0 && levelIndex == 0) {
                paintHintBar(g);
            }

            g.setClip(LayoutConstants.headerOffset, LayoutConstants.headerHeight, LayoutConstants.SCREEN_W, LayoutConstants.CONTENT_H);
            g.setColor(-5583668);
            // blinkPhase alternates between 2 and 5 on every call and is used below as a
            // multiplier for how far along its direction each effect segment is drawn.
            if (blinkPhase == 2) {
                blinkPhase = 5;
            } else {
                blinkPhase = 2;
            }

            // effectSlotsB[0] counts the live slots. Slot n uses indices 3n+1 to 3n+3, so ten
            // slots need at least 31 entries. Index 3n+3 holds the packed origin (x in bits 16 and
            // up, y in the low 16 bits, top bit a flag), and -1 marks the slot as empty.
            if (effectSlotsB[0] > 0) {
                for (int slot = 0; slot < 10; ++slot) {
                    int base = slot * 3;
                    if (effectSlotsB[base + 3] != -1) {
                        int dx = effectSlotsB[base + 1];
                        int dy = effectSlotsB[base + 2];
                        int absX = Math.abs(dx);
                        int absY = Math.abs(dy);
                        int minAbs = Math.min(absX, absY);
                        // Example: dx = dy = 10 gives 20 - 5 - 2 + 1 = 14, close to the true
                        // 14.14. A zero vector gives 0 and skips drawing, but the slot is still
                        // released.
                        int length;
                        // approximate length of (dx, dy) without a square root
                        if ((length = absX + absY - (minAbs >> 1) - (minAbs >> 2) + (minAbs >> 3)) != 0) {
                            int x1;
                            int y1;
                            int x2;
                            int y2;
                            // When the top bit is set, and only on phase-2 frames, the segment is
                            // the raw delta starting one delta past the origin. The 0x7FFF0000
                            // mask keeps the flag bit out of x.
                            if ((effectSlotsB[base + 3] & -2147483648) != 0 && 2 == blinkPhase) {
                                x1 = ((effectSlotsB[base + 3] & 2147418112) >> 16) - viewOffsetX + dx;
                                y1 = (effectSlotsB[base + 3] & '\uffff') - viewOffsetY + dy;
                                x2 = x1 + dx;
                                y2 = y1 + dy;
                            } else {
                                // Draws a segment about 20 pixels long along the unit direction,
                                // offset by 20 * blinkPhase. Example: dx = 10, dy = 0, phase 2
                                // gives x1 = origin + 40 and x2 = x1 + 20.
                                int scaledX = dx * 20;
                                int scaledY = dy * 20;
                                x2 = (x1 = ((effectSlotsB[base + 3] & 2147418112) >> 16) + scaledX * blinkPhase / length - viewOffsetX) + scaledX / length;
                                y2 = (y1 = (effectSlotsB[base + 3] & '\uffff') + scaledY * blinkPhase / length - viewOffsetY) + scaledY / length;
                            }
                            g.drawLine(x1, y1, x2, y2);
                        }

                        // Each queued effect is shown for a single frame, then its slot is freed.
                        --effectSlotsB[0];
                        effectSlotsB[base + 3] = -1;
                    }
                }
            }

            int iconX = LayoutConstants.SCREEN_W - 25;
            int countX = LayoutConstants.SCREEN_W - 18;
            if (counters[18] > 0) {
                textBuffer = "";
                appendString(88);
                textBuffer += " ";
                appendInt(Sprite.killedCount);
                drawTextAt(g, -2, LayoutConstants.centerX, LayoutConstants.headerHeight + 4, 17, 0, 2);
                hudIcons.setAnimation(15, 0, iconX, LayoutConstants.headerHeight + 2 + 16 + 10);
                hudIcons.paint(g, true);
                textBuffer = "";
                appendInt(Sprite.totalCount - Sprite.killedCount);
                drawTextAt(g, -2, countX, 24, 17, 0, 0);
            } else {
                int size;
                if ((size = Sprite.actorList.size()) > 0 && gameMode != 4 && gameMode != 3 && gameMode != 5) {
                    // More than three actors shows a count banner instead of one bar per actor.
                    if (size > 3) {
                        textBuffer = "";
                        appendString(53);
                        textBuffer += " ";
                        appendInt(size);
                        drawTextAt(g, -2, LayoutConstants.centerX, LayoutConstants.headerHeight + 4, 17, 0, 0);
                    } else {
                        int barX = LayoutConstants.SCREEN_W - 20;

                        for (int index = 0; index < size; ++index) {
                            if (!selecting && counters[19] != 3) {
                                hudIcons.setAnimation(15, 0, barX, LayoutConstants.headerHeight + 32);
                            }

                            hudIcons.paint(g, true);
                            Sprite actor = (Sprite) Sprite.actorList.elementAt(index);
                            g.setClip(LayoutConstants.headerOffset, LayoutConstants.headerHeight, LayoutConstants.SCREEN_W, LayoutConstants.CONTENT_H);
                            g.setColor(-67426304);
                            // params[8] must be non-zero. Example: hp 15 of 30 gives a 12-pixel
                            // fill in the 24-pixel frame. Each further bar sits 28 pixels to the
                            // left.
                            int barHeight = 24 * actor.hp / actor.params[8];
                            g.fillRect(barX + 16 - 7 + 2, LayoutConstants.headerHeight + 2 + 24 - barHeight + 6 + 10, 4, barHeight);
                            g.setColor(-7829368);
                            g.drawRect(barX + 16 - 7 + 2, LayoutConstants.headerHeight + 2 + 6 + 10, 4, 24);
                            barX -= 28;
                        }
                    }
                }
            }

            if (counters[10] > 0) {
                // The counter is switched off once the target is gone, so it is not checked again.
                if (GameState.pendingTarget == null) {
                    counters[10] = 0;
                } else {
                    if (GameState.pendingTarget.type == 58) {
                        active = false;
                    } else {
                        active = true;
                    }

                    // The bar is 30 pixels at full health, and maxHealth must be non-zero.
                    drawBarWithFrame(g, GameState.pendingTarget.posX - viewOffsetX - 20, GameState.pendingTarget.posY - viewOffsetY - 35, 30,
                            30 * GameState.currentHealth / GameState.maxHealth, -67426304);
                }
            }

            if (counters[20] > 0) {
                textBuffer = "";
                appendInt(counters[20]);
                drawTextAt(g, -2, 110, LayoutConstants.headerHeight + 10, 20, 1, 0);
            }

            if (counters[12] > 0) {
                cursorSprite.posX = (short) (LayoutConstants.centerX + LayoutConstants.headerOffset);
                cursorSprite.posY = (short) (LayoutConstants.centerY + LayoutConstants.headerHeight);
                cursorSprite.update();
                cursorSprite.paint(g, true);
            }

            if (counters[3] > 0) {
                fillScreen(g, 16711680, true);
            }

            if (counters[4] > 0 && gameMode != 4 && gameMode != 3 && gameMode != 5) {
                g.setClip(0, 120, 240, 40);
                g.setColor(17, 51, 51);
                g.fillRect(0, 121, 240, 39);
                g.setColor(9290478);
                g.drawLine(0, 120, 240, 120);
                g.drawLine(0, 159, 320, 159);
                textBuffer = "";
                if (messageIds[1] == 58) {
                    appendString(58);
                    textBuffer += " ";
                    if (!doubleMode) {
                        appendInt(Sprite.remainingCount);
                    }
                } else if (messageIds[1] == 57) {
                    appendInt(Sprite.foundCount);
                    textBuffer += " ";
                    if (Sprite.foundCount > 1) {
                        appendString(52);
                    } else {
                        appendString(57);
                    }
                } else {
                    appendString(messageIds[1]);
                }

                if (messageIds[1] != 58 && messageIds[1] != 57) {
                    if (language == 1) {
                        drawWrapped(g, messageIds[1], 0, 0, 120, 240, 40, 23, 3, 32, 0, -1);
                    } else if (language == 2) {
                        drawWrapped(g, messageIds[1], 0, 0, 120, 240, 40, 23, 3, 32, 0, -1);
                    } else {
                        drawWrapped(g, messageIds[1], 0, 0, 120, 240, 40, 13, 3, 32, 0, -1);
                    }
                } else {
                    if (messageIds[1] == 58 && doubleMode) {
                        textBuffer = "";
                        appendString(59);
                    }

                    drawTextAt(g, -2, 120, 94, 17, 32, doubleMode ? 2 : 1);
                    drawTextAt(g, -2, 120, 134, 17, 32, doubleMode ? 2 : 1);
                }
            }

            // The timer counts down only when gameMode is not 1. The message appears only once the
            // decremented value is below 20. Drawing it requests a redraw of the bottom strip
            // through counters[7].
            if (messageTimers[0] > 0 && gameMode != 1 && (--messageTimers[0] < 20 && GameState.leader != null)) {
                String message = lookupString(messageIds[0]);
                font.stringWidth(message);
                font.getHeight();
                g.setColor(16777215);
                g.setColor(0);
                if (language == 1) {
                    g.fillRect(0, 273, 240, 30);
                    drawTextAt(g, messageIds[0], 2, 275, 20, 0, 1);
                } else if (language == 2) {
                    g.fillRect(0, 273, 240, 30);
                    drawTextAt(g, messageIds[0], 2, 275, 20, 0, 1);
                } else {
                    g.fillRect(0, 278, 240, 21);
                    drawTextAt(g, messageIds[0], 2, 280, 20, 0, 1);
                }

                counters[7] = 1;
            }

            if (counters[2] > 0) {
                g.setClip(0, 0, LayoutConstants.SCREEN_W, LayoutConstants.CONTENT_H);
                if (counters[2] > 1) {
                    fillScreen(g, 16777215, false);
                } else {
                    g.setColor(16777215);
                    g.fillArc(34, 27, 110, 110, 0, 360);

                    // consecutive triangles share two points with the previous one
                    int point = 2;
                    while (point < pathCodes.length) {
                        point -= 2;
                        g.fillTriangle(pathCodes[point++], pathCodes[point++], pathCodes[point++], pathCodes[point++], pathCodes[point++], pathCodes[point++]);
                    }
                }

                // Value 1 draws the shape. Every later frame draws the white overlay while the
                // counter keeps growing.
                ++counters[2];
            }

            if (counters[15] == 1) {
                // Example: levelIndex 0 gives message 28.
                int titleId = 27 + levelIndex + 1;
                int panelHeight;
                if (language == 1) {
                    panelHeight = 75;
                } else if (language == 2) {
                    panelHeight = 75;
                } else {
                    panelHeight = 55;
                }

                if (modeValue <= 0) {
                    g.setClip(0, 0, 240, 320);
                    g.setColor(2039606);
                    g.fillRect(0, 134, 240, panelHeight);
                    drawTextAt(g, 27, 120, 140, 17, 0, 0);
                    if (language == 1) {
                        drawTextAt(g, titleId, 120, 164, 17, 0, 0);
                    } else if (language == 2) {
                        drawTextAt(g, titleId, 120, 164, 17, 0, 0);
                    } else {
                        drawTextAt(g, titleId, 120, 156, 17, 0, 0);
                    }

                    if (language == 1 || language == 2) {
                        g.setColor(0);
                    }

                    g.fillRect(0, 0, 240, 56);
                    g.setColor(-9993830);
                    g.drawLine(0, 54, 240, 54);
                    drawTextAt(g, 60, 120, 15, 17, 0, 1);
                    if (levelIndex != 10) {
                        // The score is computed only on the frame when countdown is exactly 0.
                        if (modeValue == 0) {
                            computeScore();
                        }

                        // Once countdown is negative, one more icon appears per step until
                        // itemCount icons are shown.
                        int shown = itemCount;
                        if (itemCount > Math.abs(modeValue)) {
                            shown = Math.abs(modeValue);
                        }

                        // Shift binds looser than minus, so this is (240 - 15 * shown) / 2.
                        // Example: 4 icons start at x 90.
                        int startX = 240 - 15 * shown >> 1;

                        for (int index = 0; index < shown; ++index) {
                            if (language != 1 && language != 2) {
                                hudIcons.setAnimation(43, 0, startX + index * 16, 170);
                            } else {
                                hudIcons.setAnimation(43, 0, startX + index * 16, 188);
                            }

                            hudIcons.paint(g, true);
                        }
                    }
                } else if (modeValue < 20) {
                    g.setClip(0, 0, 240, 320);
                    // The stripes sweep in from both sides, 15 pixels per step. Example: countdown
                    // 19 gives 15, countdown 1 gives 285.
                    int sweep = (20 - modeValue) * 15;

                    for (int row = 0; row < panelHeight; row += 2) {
                        g.setColor(55, 52, 73);
                        g.drawLine(0, 134 + row, sweep + row, 134 + row);
                        g.setColor(31, 31, 54);
                        g.drawLine(240 - sweep - 18 + row, 134 + row + 1, 240, 134 + row + 1);
                    }

                    // The two banners slide toward their resting rows. At countdown 20 the first
                    // sits at y 0. At countdown 0 it would reach 134, and the second would move
                    // from 286 to 152.
                    drawTextAt(g, 27, 120, 134 - modeValue * 134 / 20, 17, 0, 0);
                    drawTextAt(g, titleId, 120, 152 + modeValue * 134 / 20, 17, 0, 0);
                }
            } else if (counters[15] >= 10 && counters[15] <= 12) {
                g.setClip(0, 0, 240, 320);
                g.setColor(2039606);
                g.fillRect(0, 134, 240, 50);
                g.fillRect(0, 0, 240, 56);
                g.setColor(-9993830);
                g.drawLine(0, 54, 240, 54);
                drawTextAt(g, 60, 120, 15, 17, 0, 1);
                int textId = 0;
                if (counters[15] == 11) {
                    textId = 1033;
                } else if (counters[15] == 12) {
                    textId = 1037;
                }

                // Java's remainder takes the sign of countdown, so for negative values the text
                // blinks (shown at -5 to -9 of every ten). After -40 it stays on.
                if (modeValue % 10 < -4 || modeValue < -40) {
                    drawWrapped(g, textId, 0, 1, 134, 238, 49, 16, 3, 1, 2, -1);
                }
            }

            if (gameMode != 4 && gameMode != 3) {
                if (counters[7] > 0) {
                    // The bottom strip below the viewport is restored only when flagged, and the
                    // flag is cleared here.
                    g.setClip(LayoutConstants.headerOffset, LayoutConstants.headerHeight + LayoutConstants.CONTENT_H, 240, 22);
                    if (!doubleMode) {
                        g.drawImage(backBuffer, LayoutConstants.headerOffset, LayoutConstants.headerHeight + LayoutConstants.CONTENT_H, Graphics.TOP | Graphics.LEFT);
                        g.setColor(0);
                        g.drawLine(0, 319, 240, 319);
                    }

                    counters[7] = 0;
                }
            } else {
                if (counters[5] > 0) {
                    g.setClip(0, 0, 240, 320);
                    g.setColor(0);
                    if (itemCount > 1) {
                        // The box height grows with itemCount, 8 pixels per item beyond the first.
                        g.fillRect(17, 130, 206, 8 * (itemCount - 1));
                        g.setColor(-9993830);
                        int bottom = 130 + 8 * (itemCount - 1);
                        g.drawLine(17, 130, 17, bottom);
                        g.drawLine(222, 130, 222, bottom);
                        g.drawLine(17, bottom, 222, bottom);
                    }

                    g.setColor(17, 51, 51);
                    g.fillRect(17, 105, 206, 26);
                    g.setColor(132, 206, 238);
                    g.drawRect(17, 105, 205, 26);
                    drawTextAt(g, 38, 120, 109, 17, 0, 1);
                }

                g.setClip(0, 0, 240, 320);
                g.setColor(0);
                if (counters[21] > 0 || counters[16] > 0) {
                    g.fillRect(0, 0, 240, 56);
                    g.setColor(-9993830);
                    g.drawLine(0, 54, 240, 54);
                } else {
                    g.fillRect(0, 0, 240, 28);
                    g.setColor(-9993830);
                    g.drawLine(0, 28, 240, 28);
                }

                int menuText = -1;
                if (counters[16] > 0) {
                    menuText = counters[16];
                    drawTextAt(g, 60, 120, 15, 17, 0, 1);
                } else if (counters[5] > 0) {
                    drawTextAt(g, 60, 120, 5, 17, 0, 1);
                    // Reaching 7 caps itemCount at 6 and starts drawing the text. A negative value
                    // stops the growth by zeroing sceneSubState.
                    if (itemCount >= 7) {
                        itemCount = 6;
                        int lines = measureLines(counters[5], 0, 194, 4);
                        if (language == 1) {
                            drawWrapped(g, counters[5], 0, 19, 132, 210, 54, 19, 1 | (lines > 2 ? 16 : 2), 0, 0, -1);
                        } else if (language == 2) {
                            drawWrapped(g, counters[5], 0, 19, 132, 210, 54, 19, 1 | (lines > 2 ? 16 : 2), 0, 0, -1);
                        } else {
                            drawWrapped(g, counters[5], 0, 28, 132, 194, 54, 12, 1 | (lines > 3 ? 16 : 2), 0, 0, -1);
                        }
                    } else if (itemCount < 0) {
                        sceneSubState = 0;
                    }

                    // itemCount changes by twice sceneSubState per frame, which animates the box
                    // height.
                    itemCount += sceneSubState << 1;
                } else if (counters[21] > 0) {
                    menuText = counters[21];
                    drawTextAt(g, 60, 120, 15, 17, 0, 1);
                } else if (scriptTracks == null || scriptPos > 12) {
                    drawTextAt(g, 60, 120, 5, 17, 0, 1);
                }

                // menuText stays -1 unless counters[16] or counters[21] supplied a message.
                updateHud(8, 0, menuText);
                g.setClip(0, 0, 240, 320);
                if (!doubleMode) {
                    if (counters[21] <= 0 && counters[16] <= 0) {
                        if (counters[5] > 0) {
                            g.setColor(0);
                            g.fillRect(0, 299, 240, 21);
                            g.setColor(-9993830);
                            g.drawLine(0, 299, 240, 299);
                        } else {
                            g.drawImage(backBuffer, 0, LayoutConstants.CONTENT_H + LayoutConstants.headerHeight, Graphics.TOP | Graphics.LEFT);
                            g.setColor(0);
                            g.drawLine(0, 319, 240, 319);
                        }
                    } else {
                        int barTop = LayoutConstants.headerHeight + LayoutConstants.CONTENT_H - 21;
                        g.setColor(0);
                        g.fillRect(0, barTop, 240, 42);
                        g.setColor(-9993830);
                        g.drawLine(0, barTop, 240, barTop);
                        drawWrapped(g, menuText, 0, 4, barTop, LayoutConstants.SCREEN_W - 8, 42, 10, 3, 0, 1, -1);
                    }
                }

                hudIcons.setAnimation(7, 0, 14, 318);
                hudIcons.paint(g, true);
            }

            if (gameMode != 4 && gameMode != 3 && counters[8] > 0 && (gameMode != 5 || modeValue >= 0) && (counters[19] <= 0 || !selecting)) {
                drawClock(g);
            }

            if (gameMode != 4 && gameMode != 3 && !selecting && counters[23] > 0 && effectEnabled) {
                int animId = 0;
                int iconWidth = 0;
                int iconOffset = 0;
                int iconHeight = 0;
                switch (effectType) {
                    case 0:
                        animId = 5;
                        iconWidth = 25;
                        iconOffset = 12;
                        iconHeight = 15;
                        break;
                    case 7:
                        animId = 11;
                        iconWidth = 18;
                        iconOffset = 6;
                        iconHeight = 13;
                        break;
                    case 9:
                        animId = 10;
                        iconWidth = 18;
                        iconOffset = 6;
                        iconHeight = 13;
                        break;
                    default:
                        break;
                }

                int lines;
                // The panel shows at most four text lines.
                if ((lines = measureLines(effectId, 0, LayoutConstants.SCREEN_W - iconWidth - 2, 4)) > 4) {
                    lines = 4;
                }

                // The panel is drawn only while the hero is below its bottom edge, so it never
                // covers the hero.
                if (GameState.cursor.posY > clipBounds[1] + 13 * lines + 10) {
                    g.setClip(0, 0, 240, 320);
                    g.setColor(3364198);
                    if (language != 1 && language != 2) {
                        if (lines <= 1) {
                            g.fillRect(LayoutConstants.headerOffset, 0, LayoutConstants.SCREEN_W, 25);
                            g.setColor(13496568);
                            g.drawRect(LayoutConstants.headerOffset, 0, LayoutConstants.SCREEN_W - 1, 25);
                            drawWrapped(g, effectId, 0, LayoutConstants.headerOffset + 2 + iconWidth + 10, lines == 4 ? 5 : 1, LayoutConstants.SCREEN_W - 2 - iconWidth - 20, 25, 12, 1 | (lines == 4 ? 16 : 2), 0, 0, 4);
                        } else {
                            g.fillRect(LayoutConstants.headerOffset, 0, LayoutConstants.SCREEN_W, 16 * lines + 3);
                            g.setColor(13496568);
                            g.drawRect(LayoutConstants.headerOffset, 0, LayoutConstants.SCREEN_W - 1, 16 * lines + 3);
                            drawWrapped(g, effectId, 0, LayoutConstants.headerOffset + 2 + iconWidth + 10, lines == 4 ? 5 : 1, LayoutConstants.SCREEN_W - 2 - iconWidth - 20, 16 * lines + 3, 12, 1 | (lines == 4 ? 16 : 2), 0, 0, 4);
                        }
                    } else if (lines <= 1) {
                        g.fillRect(LayoutConstants.headerOffset, 0, LayoutConstants.SCREEN_W, 25);
                        g.setColor(13496568);
                        g.drawRect(LayoutConstants.headerOffset, 0, LayoutConstants.SCREEN_W - 1, 25);
                        drawWrapped(g, effectId, 0, LayoutConstants.headerOffset + 2 + iconWidth + 10, lines == 4 ? 5 : 3, LayoutConstants.SCREEN_W - 2 - iconWidth - 20, 28, 24, 1 | (lines == 4 ? 16 : 2), 0, 0, 4);
                    } else {
                        g.fillRect(LayoutConstants.headerOffset, 0, LayoutConstants.SCREEN_W, 25 * lines + 3);
                        g.setColor(13496568);
                        g.drawRect(LayoutConstants.headerOffset, 0, LayoutConstants.SCREEN_W - 1, 25 * lines + 3);
                        drawWrapped(g, effectId, 0, LayoutConstants.headerOffset + 2 + iconWidth + 10, lines == 4 ? 5 : 1, LayoutConstants.SCREEN_W - 2 - iconWidth - 20, 25 * lines + 3 + 3, 24, 1 | (lines == 4 ? 16 : 2), 0, 0, 4);
                    }

                    if (effectType != -1) {
                        currentSprite.setAnimation(animId);
                        // The one-line icon for effect type 0 is nudged 2 pixels left and pinned
                        // at y 22. Other icons are centred vertically in the panel.
                        if (lines == 1 && animId == 5) {
                            currentSprite.posX = (short) ((iconWidth + iconOffset >> 1) - 2 + 5);
                            currentSprite.posY = 22;
                        } else {
                            currentSprite.posX = (short) ((iconWidth + iconOffset >> 1) + 5);
                            currentSprite.posY = (short) (effectType != 0 ? (16 * lines + 3 + iconHeight >> 1) - 3 : (16 * lines + 3 >> 1) + 8);
                        }

                        currentSprite.paint(g, true);
                    }
                }
            }
        }
    }

    // Maps an offset to one of 8 (directionCount == 8) or 12 directions
    public static final byte directionIndex(int directionCount, int dx, int dy) {
        byte direction;
        // A zero offset returns 8 whatever directionCount is. Axis-aligned offsets use fractions
        // of directionCount, so 0 is dy < 0 and indices rise clockwise: for 8 directions right is
        // 2, down 4, left 6; for 12 they are 3, 6, 9.
        if (dx == 0) {
            if (dy == 0) {
                direction = 8;
            } else if (dy > 0) {
                direction = (byte) (directionCount >> 1);
            } else {
                direction = 0;
            }
        } else if (dy == 0) {
            if (dx > 0) {
                direction = (byte) (directionCount >> 2);
            } else {
                direction = (byte) ((directionCount >> 1) + (directionCount >> 2));
            }
        } else {
            // This is |dy|/|dx| scaled by 2^directionCount, so the thresholds are tangents times
            // 256 or 4096. Example with 8: dx=10, dy=-5 gives 5*256/10 = 128, between 106 and 618,
            // so the result is 1. |dy| must stay below 2^23 (2^19 for 12) or the shift overflows.
            int slope = (Math.abs(dy) << directionCount) / Math.abs(dx);
            // Any directionCount other than 8 takes the 12-direction thresholds.
            if (directionCount == 8) {
                if (slope < 106) {
                    if (dx > 0) {
                        direction = 2;
                    } else {
                        direction = 6;
                    }
                } else if (slope < 618) {
                    if (dx > 0) {
                        if (dy > 0) {
                            direction = 3;
                        } else {
                            direction = 1;
                        }
                    } else if (dy < 0) {
                        direction = 7;
                    } else {
                        direction = 5;
                    }
                } else if (dy > 0) {
                    direction = 4;
                } else {
                    direction = 0;
                }
            } else if (slope < 1098) {
                if (dx > 0) {
                    direction = 3;
                } else {
                    direction = 9;
                }
            } else if (slope < 4095) {
                if (dx > 0) {
                    if (dy > 0) {
                        direction = 4;
                    } else {
                        direction = 2;
                    }
                } else if (dy < 0) {
                    direction = 10;
                } else {
                    direction = 8;
                }
            } else if (slope < 15286) {
                if (dx > 0) {
                    if (dy > 0) {
                        direction = 5;
                    } else {
                        direction = 1;
                    }
                } else if (dy < 0) {
                    direction = 11;
                } else {
                    direction = 7;
                }
            } else if (dy > 0) {
                direction = 6;
            } else {
                direction = 0;
            }
        }
        return direction;
    }

    /**
     * True when the offset has a positive component along the direction. Only the signs in
     * Sprite.dirX/dirY matter, not their sizes. Example: a direction with positive x and
     * negative y, with dx=3, dy=5, gives 3 - 5 = -2, so false. A zero offset is never advancing.
     */
    public static final boolean isAdvancing(final int dir, final int dx, final int dy) {
        // Apply the signs of the direction's axes to the offset
        final int offX = Sprite.dirX[dir] < 0 ? -dx : (Sprite.dirX[dir] == 0 ? 0 : dx);
        final int offY = Sprite.dirY[dir] < 0 ? -dy : (Sprite.dirY[dir] == 0 ? 0 : dy);

        return (offX + offY) > 0;
    }

    // Octagonal approximation of the length of (dx, dy)
    public static final int approxDistance(int dx, int dy) {
        int absX = Math.abs(dx);
        int absY = Math.abs(dy);
        int min = Math.min(absX, absY);
        // This subtracts 1/2 + 1/4 - 1/8 = 5/8 of the smaller axis, each part truncated. Example:
        // (30, 40) gives 70 - 15 - 7 + 3 = 51 against an exact 50.
        return absX + absY - (min >> 1) - (min >> 2) + (min >> 3);
    }

    // kind: 0 byte, 1 short, 2 int, 3 unsigned byte, otherwise unsigned short
    public static final int readNumber(DataInputStream stream, int kind) {
        // Read failures, end of stream included, go to rethrow$ instead of returning a value.
        try {
            // Kinds 0 and 1 sign-extend, so a 0xFF byte is -1 with kind 0 but 255 with kind 3.
            if (kind == 0) {
                return stream.readByte();
            }
            if (kind == 1) {
                return stream.readShort();
            }
            if (kind == 2) {
                return stream.readInt();
            }
            if (kind == 3) {
                return stream.readUnsignedByte();
            }
            return stream.readUnsignedShort();
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }

    public static final byte[] readByteArray(DataInputStream stream, int lengthKind) {
        return readBytes(stream, readNumber(stream, lengthKind));
    }

    public static final byte[] readBytes(DataInputStream stream, int length) {
        try {
            byte[] bytes = new byte[length];
            stream.readFully(bytes);
            return bytes;
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }

    public static final void selectStage(final int stage) {
        // Only the previous stage's per-stage arrays are released, so a single stage stays
        // resident. currentStage starts at -1, meaning nothing to release. Re-selecting the current
        // stage clears its own entries too.
        if (currentStage >= 0) {
            frameIndices[currentStage] = null;
            frameResourceNames[currentStage] = null;
            frameOffsets[currentStage] = null;
            animData[currentStage] = null;
            layerData[currentStage] = null;
            mapRows[currentStage] = null;
        }

        currentStage = (byte) stage;

        // stageLeft to stageRight is the stage's column range and stageTop to stageBottom its row range, in
        // tiles.
        stageLeft = originX[currentStage];
        stageRight = stageLeft + tileWidths[currentStage];
        stageTop = originY[currentStage];
        stageBottom = stageTop + tileHeights[currentStage];

        // Tile counts become pixels through tileShift, less the visible area. Example: originX 2,
        // width 10, tileShift 4 gives stageRight 12 and 192 pixels minus LayoutConstants.SCREEN_W.
        maxCameraX = (short) ((stageRight << tileShift) - LayoutConstants.SCREEN_W);
        maxCameraY = (short) ((stageBottom << tileShift) - LayoutConstants.CONTENT_H);
    }

    public static final void createPanel(final int panel) {
        // selectStage must run first. panel must be 0 or 1, and only entry 0 of that side's frame
        // lists is used.
        tileSheets[panel] = new Controller();
        tileSheets[panel].setResource(frameResourceNames[currentStage][panel][0]);
        tileSheets[panel].setFrame(frameIndices[currentStage][panel][0]);
        tileSheets[panel].setGroup(1);
    }

    public static final void runStep(final int stage, final short baseX, final short baseY) {
        try {
            // The counter goes up before any work, so a step that throws is skipped, not retried.
            // Calls 2, 3, 6, 7 and 10 only collect garbage.
            ++loadProgress;
            if (loadProgress == 1) {
                tileSheets[0] = null;
                tileSheets[1] = null;

                loadResources();

                Controller.clearStage(1);
                Controller.clearStage(0);
                Controller.clearStage(0);
                Controller.clearStage(0);
                Controller.clearStage(0);
                for (int i = 0; i < frames.length; ++i) {
                    // This runs before selectStage at call 4, so currentStage here is still the stage
                    // being left.
                    if (frames[i] != null && currentStage == 0 && (i == 15 || i == 5)) {
                        frames[i] = null;
                    }
                }
            } else if (loadProgress == 4) {
                // selectStage releases the old stage's arrays before the panels are rebuilt from
                // the new ones.
                selectStage(stage);
                createPanel(1);
            } else if (loadProgress == 5) {
                createPanel(0);
                Controller.setStageFlags(1, levelIndex == 5 ? 50 : 100);
            } else if ((loadProgress == 6) || (loadProgress == 7)) {
                // nothing to do but the collection below
            } else if (loadProgress == 8) {
                setCameraPosition(baseX, baseY);
                int i = 0;
                // The loop stops at the first player with no remaining count, so players listed
                // after it are not placed. i counts the placed ones.
                for (GameState player = GameState.leader; player != null && player.hp > 0; ++i, player = player.next) {
                    if (bonusFlag) {
                        player.hold = 25;
                        player.reset(0, 0);
                        player.status = 9;
                        GameState.cursor.posY = (short) (GameState.leader.posY + 48);
                        GameState.gliding = false;
                    } else {
                        player.hold = 2;
                        GameState.setMode((byte) 3);
                        player.reset(0, 0);
                        player.speed = 0;
                        GameState.gliding = true;
                        GameState.cursor.posX = (short) (GameState.leader.posX + 30 + 16 * Sprite.dirX[GameState.leader.direction]);
                        GameState.cursor.posY = (short) (GameState.leader.posY + 30 + 48 * Sprite.dirY[GameState.leader.direction]);
                        cameraX = (short) (GameState.cursor.posX - LayoutConstants.centerX);
                        cameraY = (short) (GameState.cursor.posY - LayoutConstants.centerY);
                        startGlide(GameState.leader.posX, GameState.leader.posY, 1);
                    }
                    if (bonusFlag) {
                        // Revived players sit 40 pixels apart and step once. Otherwise they sit 20
                        // apart and step 15 times each.
                        player.setPosition((short) (baseX + i * 40), baseY);
                        player.step();
                    } else {
                        player.setPosition((short) (baseX + i * 20), baseY);
                        for (int j = 0; j < 15; ++j) {
                            player.step();
                        }
                    }
                }
                if (bonusFlag) {
                    GameState.cursor.posX = (short) (GameState.cursor.posX + 30);
                    cameraX = (short) (GameState.cursor.posX - LayoutConstants.centerX);
                    cameraY = (short) (GameState.cursor.posY - LayoutConstants.centerY);
                    GameState.leader.refresh();
                } else {
                    startGlide(baseX, baseY, 1);
                }
                updateCamera();
                counters[3] = 0;
                counters[15] = 0;
                for (int j = 0; j < 2; ++j) {
                    messageTimers[j] = 0;
                }
            } else if (loadProgress == 9) {
                for (int i = 0; i < levelSprites.length; ++i) {
                    if (levelSprites[i] != null) {
                        levelSprites[i].update();
                    }
                }
            } else if (loadProgress == 11) {
                // Last step: loadProgress returns to 0 and the method returns before System.gc.
                loadProgress = 0;
                screenMode = 0;
                fullRedraw = true;
                // The letterbox covered the HUD strip, so it is drawn again.
                counters[7] = 1;
                bottomMessageShown = false;
                targetStage = -1;
                if (activeWidget > -1) {
                    levelSprites[activeWidget].trigger(1, 0, 0);
                }
                saveCheckpoint(-1);
                return;
            }
            System.gc();
        } catch (Exception ex) {
        }
    }

    public static final void drawLetterbox(final Graphics graphics) {
        // The fixed 320 clip bounds the 160-pixel bottom fill.
        graphics.setClip(LayoutConstants.headerOffset, 0, LayoutConstants.SCREEN_W, 320);
        graphics.setColor(0);
        graphics.fillRect(LayoutConstants.headerOffset, 0, LayoutConstants.SCREEN_W, LayoutConstants.headerHeight);
        // The play-area height is split into 20 bands, and loadProgress closes the bars from both
        // sides. Example: CONTENT_H 284 gives bands of 14. At loadProgress 5 the top bar is 75
        // pixels and the bottom bar starts 224 below headerHeight.
        final int bandHeight = LayoutConstants.CONTENT_H / 20;
        graphics.fillRect(LayoutConstants.headerOffset, LayoutConstants.headerHeight, LayoutConstants.SCREEN_W, (bandHeight + 1) * loadProgress);
        graphics.fillRect(LayoutConstants.headerOffset, LayoutConstants.headerHeight + bandHeight * (20 - loadProgress + 1), LayoutConstants.SCREEN_W, 160);
    }

    // Loads a level one step per call; loadProgress holds the progress up to 100
    public static final void advanceLoad(final int newState) {
        // loadProgress is set only after a step succeeds, so a step that throws is repeated on the
        // next call. The calls that only increment it (1 to 8, 41 to 45) load nothing.
        try {
            if (loadProgress < 1) {
                resetState();
                animFrame = 0;
                retryCount = 0;
                currentDialog = null;
                Controller.clearStage(0);
                Controller.clearStage(0);
                Controller.clearStage(1);
                Controller.clearStage(0);
                Controller.clearStage(0);
                // The first three bytes of the level's row set clockHours, clockMinutes and
                // clockSeconds.
                clockHours = levelTable[newState][0];
                clockMinutes = levelTable[newState][1];
                clockSeconds = levelTable[newState][2];
                clockTicks = 0;
                elapsedSeconds = 0;
                Sprite.timeLimit = 0;
                Sprite.timeUsed = 0;
                // Images of the previous level are dropped before loadResources so they can be
                // collected.
                backBuffer = null;
                backGraphics = null;
                clockImage = null;
                clockGraphics = null;
                System.gc();
                loadResources();
                if (!compactHud) {
                    continueLevel = (byte) newState;
                    saveSettings();
                }
                loadProgress = 1;
            } else if (loadProgress < 8) {
                ++loadProgress;
            } else if (loadProgress < 9) {
                releaseMusic();
                loadMusic(-1);
                loadProgress = 9;
            } else if (loadProgress < 10) {
                if (doubleMode) {
                    // In doubleMode the stage header comes from "/ms", and the level file is
                    // opened afresh at step 12 for the rest.
                    resourceStream = "/ms".getClass().getResourceAsStream("/ms");
                } else if (language == 1) {
                    // Level files are numbered from 1: level 0 reads "/l1", "/lSC1" or "/lTC1".
                    resourceStream = "/lSC".getClass().getResourceAsStream("/lSC" + (newState + 1));
                } else if (language == 2) {
                    resourceStream = "/lTC".getClass().getResourceAsStream("/lTC" + (newState + 1));
                } else {
                    resourceStream = "/l".getClass().getResourceAsStream("/l" + (newState + 1));
                }
                dataStream = new DataInputStream(resourceStream);
                loadProgress = 10;
            } else if (loadProgress < 12) {
                imageSlotMask = dataStream.readLong();
                bankSlotMask = dataStream.readLong();
                final int stageCount = readNumber(dataStream, 2);
                animData = new byte[stageCount][][];
                layerData = new byte[stageCount][];
                mapRows = new byte[stageCount][];
                tileWidths = new int[stageCount];
                tileHeights = new int[stageCount];
                originX = new int[stageCount];
                originY = new int[stageCount];
                frameIndices = new int[stageCount][2][];
                frameResourceNames = new String[stageCount][2][];
                frameOffsets = new short[stageCount][2][];
                int stagesToRead = stageCount;
                // With bossPhase -1 all arrays are sized for stageCount but only stage 0 is read.
                // The other entries stay null or 0.
                if (bossPhase == -1) {
                    stagesToRead = 1;
                }
                for (int j = 0; j < stagesToRead; ++j) {
                    originX[j] = readNumber(dataStream, 1);
                    originY[j] = readNumber(dataStream, 1);
                    tileWidths[j] = readNumber(dataStream, 1);
                    tileHeights[j] = readNumber(dataStream, 1);

                    final int tileSizeValue = readNumber(dataStream, 1);
                    readNumber(dataStream, 1);
                    // Every stage overwrites tileSize and tileShift, so the last stage read wins.
                    tileSize = tileSizeValue;
                    tileShift = 0;
                    // tileShift is log2 of tileSize, e.g. 16 gives 4. A positive tileSize that is
                    // not a power of two never ends this loop.
                    for (int bit = 1; bit != tileSize; bit <<= 1) {
                        tileShift++;
                    }
                    animData[j] = new byte[2][];
                    final int cellCount = tileWidths[j] * tileHeights[j];
                    animData[j][1] = readBytes(dataStream, cellCount);
                    animData[j][0] = readBytes(dataStream, cellCount);
                    // Two cells per byte, rounded up: 15 cells take 8 bytes.
                    layerData[j] = readBytes(dataStream, (cellCount >> 1) + cellCount % 2);

                    readNumber(dataStream, 0);
                    mapRows[j] = readBytes(dataStream, cellCount);
                    // mapWidthTiles and mapHeightTiles only grow here, to the far edge of the
                    // widest and tallest stage.
                    if (mapWidthTiles < originX[j] + tileWidths[j]) {
                        mapWidthTiles = originX[j] + tileWidths[j];
                    }
                    if (mapHeightTiles < originY[j] + tileHeights[j]) {
                        mapHeightTiles = originY[j] + tileHeights[j];
                    }
                    readNumber(dataStream, 0);
                    final boolean hasFrames = readNumber(dataStream, 0) == 1;
                    if (hasFrames) {
                        // Side 1 is stored before side 0 in the file.
                        for (int side = 1; side >= 0; --side) {
                            final int entryCount = readNumber(dataStream, 0);
                            frameIndices[j][side] = new int[entryCount];
                            frameResourceNames[j][side] = new String[entryCount];
                            for (int k = 0; k < entryCount; ++k) {
                                frameIndices[j][side][k] = readNumber(dataStream, 0);
                                frameResourceNames[j][side][k] = "/" + dataStream.readUTF() + ".gli";
                            }
                            // The stored value is a byte count, so 10 gives 5 shorts.
                            final int offsetCount = readNumber(dataStream, 1) >> 1;
                            frameOffsets[j][side] = new short[offsetCount];
                            for (int l = 0; l < offsetCount; ++l) {
                                frameOffsets[j][side][l] = dataStream.readShort();
                            }
                        }
                    } else {
                        // Without frame lists, each side gets one resource at frame 0.
                        for (int side = 1; side >= 0; --side) {
                            frameIndices[j][side] = new int[1];
                            frameIndices[j][side][0] = 0;
                            frameResourceNames[j][side] = new String[1];
                            frameResourceNames[j][side][0] = "/" + dataStream.readUTF() + ".gli";
                        }
                    }
                }
                System.gc();
                loadProgress = 12;
            } else if (loadProgress < 15) {
                if (doubleMode) {
                    if (resourceStream != null) {
                        resourceStream.close();
                        resourceStream = null;
                    }
                    if (language == 1) {
                        resourceStream = "/lSC".getClass().getResourceAsStream("/lSC" + (newState + 1));
                    } else if (language == 2) {
                        resourceStream = "/lTC".getClass().getResourceAsStream("/lTC" + (newState + 1));
                    } else {
                        resourceStream = "/l".getClass().getResourceAsStream("/l" + (newState + 1));
                    }
                    dataStream = new DataInputStream(resourceStream);
                }
                Runtime.getRuntime().freeMemory();

                levelSprites = new Sprite[readNumber(dataStream, 1)];
                for (int i = 0; i < levelSprites.length; ++i) {
                    final int kind = readNumber(dataStream, 3);
                    levelSprites[i] = createEntity(i, dataStream, kind);
                }
                System.gc();

                zoneRects = new short[readNumber(dataStream, 1)][4];
                linkCounts = new byte[zoneRects.length];
                links = new byte[zoneRects.length][];
                for (int i2 = 0; i2 < zoneRects.length; ++i2) {
                    final int linkCount = readNumber(dataStream, 3);
                    links[i2] = new byte[linkCount];
                    zoneRects[i2][0] = (short) readNumber(dataStream, 1);
                    zoneRects[i2][1] = (short) readNumber(dataStream, 1);
                    zoneRects[i2][2] = (short) readNumber(dataStream, 1);
                    zoneRects[i2][3] = (short) readNumber(dataStream, 1);
                }

                // Links between two groups; each group collects the links it takes part in
                linkA = new short[readNumber(dataStream, 1)];
                linkB = new short[linkA.length];
                linkAGroup = new byte[linkA.length];
                linkBGroup = new byte[linkA.length];
                for (int i3 = 0; i3 < linkA.length; ++i3) {
                    readNumber(dataStream, 3);
                    linkA[i3] = (short) readNumber(dataStream, 1);
                    linkB[i3] = (short) readNumber(dataStream, 1);
                    linkAGroup[i3] = (byte) readNumber(dataStream, 3);
                    linkBGroup[i3] = (byte) readNumber(dataStream, 3);
                }
                // linkCounts counts the slots already filled in each group's links row. link is a
                // byte, so this loop relies on fewer than 128 links.
                byte link = 0;
                while (link < linkA.length) {
                    try {
                        final byte groupA = linkAGroup[link];
                        // A slot past the group's count throws and is ignored, which also drops
                        // the second group's entry for that link.
                        links[groupA][linkCounts[groupA]] = link;
                        ++linkCounts[groupA];
                        final byte groupB = linkBGroup[link];
                        links[groupB][linkCounts[groupB]] = link;
                        ++linkCounts[groupB];
                    } catch (Exception ignored) {
                    }
                    ++link;
                }
                loadProgress = 15;
            } else if (loadProgress < 20) {
                readNumber(dataStream, 1);
                animFrames = new byte[readNumber(dataStream, 1)][];
                for (int i = 0; i < animFrames.length; ++i) {
                    animFrames[i] = readByteArray(dataStream, 1);
                }
                paletteData = readByteArray(dataStream, 1);
                scripts = new short[readNumber(dataStream, 3)][][];
                for (int l = 0; l < scripts.length; ++l) {
                    final int partCount = readNumber(dataStream, 3);
                    scripts[l] = new short[partCount][];
                    for (int j = 0; j < partCount; ++j) {
                        final int valueCount = readNumber(dataStream, 3) >> 1;
                        scripts[l][j] = new short[valueCount];
                        for (int k = 0; k < valueCount; ++k) {
                            scripts[l][j][k] = dataStream.readShort();
                        }
                    }
                }
                readStrings(dataStream, false);
                // Progress values 20 to 24 are skipped.
                loadProgress = 25;
            } else if (loadProgress < 30) {
                selectStage(0);
                createPanel(0);
                loadProgress = 30;
            } else if (loadProgress < 35) {
                createPanel(1);
                Controller.setStageFlags(1, levelIndex == 5 ? 50 : 100);
                loadProgress = 35;
            } else if (loadProgress < 36) {
                loadProgress = 36;
            } else if (loadProgress < 41) {
                if (resourceStream != null) {
                    resourceStream.close();
                }
                if (language == 1) {
                    resourceStream = "/isc".getClass().getResourceAsStream("/isc");
                } else if (language == 2) {
                    resourceStream = "/itc".getClass().getResourceAsStream("/itc");
                } else {
                    resourceStream = "/i".getClass().getResourceAsStream("/i");
                }
                dataStream = new DataInputStream(resourceStream);
                loadProgress = 41;
            } else if (loadProgress < 45) {
                ++loadProgress;
            } else if (loadProgress < 46) {
                images = new Image[readNumber(dataStream, 1)];
                frames = new Controller[images.length];
                loadProgress = 46;
            } else if (loadProgress < 70) {
                imagesLoaded++;
                // Progress spreads over 46 to 70 in proportion to calls made; e.g. 6 calls with 12
                // images give 58. Loading ends when loadImage returns false, not when the count
                // runs out. An empty image table makes the division throw, and the step repeats.
                loadProgress = 46 + 24 * imagesLoaded / images.length;
                if (!loadImage(imageSlotMask, dataStream, true)) {
                    if (resourceStream != null) {
                        resourceStream.close();
                        resourceStream = null;
                    }
                    dataStream = null;
                    System.gc();

                    imagesLoaded = 0;
                    loadProgress = 70;
                    // The back buffers are created only after the image stream is closed.
                    backBuffer = Image.createImage(240, 21);
                    backGraphics = backBuffer.getGraphics();
                    clockImage = Image.createImage(120, 19);
                    clockGraphics = clockImage.getGraphics();
                    Controller.setStageFlags(0, levelIndex == 5 ? 45 : 90);
                    Controller.setStageFlags(0, levelIndex == 5 ? 45 : 90);
                    Controller.setStageFlags(0, levelIndex == 5 ? 45 : 90);
                    Controller.setStageFlags(0, doubleMode ? 120 : 90);
                }
            } else if (loadProgress < 71) {
                if (language == 1) {
                    resourceStream = "/bsc".getClass().getResourceAsStream("/bsc");
                } else if (language == 2) {
                    resourceStream = "/btc".getClass().getResourceAsStream("/btc");
                } else {
                    resourceStream = "/b".getClass().getResourceAsStream("/b");
                }
                dataStream = new DataInputStream(resourceStream);
                final int bankCount = readNumber(dataStream, 1);
                Sprite.bankSheet = new int[bankCount];
                Sprite.bankBytesA = new byte[bankCount][];
                Sprite.bankBytesB = new byte[bankCount][];
                Sprite.bankBytesC = new byte[bankCount][];
                Sprite.bankShortsA = new short[bankCount][];
                Sprite.bankShortsB = new short[bankCount][];
                imagesLoaded = 0;
                loadProgress = 71;
            } else if (loadProgress < 95) {
                imagesLoaded++;
                // Same progress scheme over 71 to 95, counted per sprite bank.
                loadProgress = 71 + 24 * imagesLoaded / Sprite.bankSheet.length;
                if (!loadSpriteData(bankSlotMask, dataStream, false)) {
                    imagesLoaded = 0;
                    loadProgress = 95;
                }
            } else if (loadProgress < 96) {
                sprites = new Sprite[3];
                final int spriteCount = readNumber(dataStream, 1);
                for (int m = 0; m < spriteCount; ++m) {
                    System.gc();
                    final int kind = readNumber(dataStream, 3);
                    final Sprite sprite = createEntity(-1, dataStream, kind);
                    final short type = sprite.type;
                    // Sprites of other types are read and dropped. A later sprite of a listed type
                    // replaces an earlier one.
                    if (type == 13) {
                        activeSprite = sprite;
                    } else if (type == 15) {
                        GameState.cursor = sprite;
                    } else if (type == 8) {
                        enemySprite = sprite;
                    } else if (type == 23) {
                        cursorSprite = sprite;
                    } else if (type == 18) {
                        bulletSprite = sprite;
                    } else if (type == 14) {
                        short slot;
                        // Type 14 uses args[1] as its slot, and slots of 3 or more are ignored.
                        if ((slot = sprite.params[1]) < 3) {
                            sprites[slot] = sprite;
                        }
                    } else if (type == 24) {
                        hudIcons = sprite;
                    } else if (type == 4) {
                        coinUnit = sprite;
                    } else if (type == 31) {
                        titleMarker = sprite;
                    }
                }
                if (resourceStream != null) {
                    resourceStream.close();
                    resourceStream = null;
                }
                loadProgress = 96;
            } else {
                initLevel();
                saveCheckpoint(-1);
                // 100 marks the load as complete.
                loadProgress = 100;
            }
        } catch (Exception ignored) {
        }
        System.gc();
    }

    // The buffer wraps around, so the region may be split into up to four clipped parts.
    public static final void drawTiled(Graphics graphics, int left, int top, int right, int bottom) {
        int destX = left * tileSize;
        int destY = top * tileSize;

        // Adding bufferWidth before the modulo keeps a start up to one buffer width below zero in
        // range. Example: tileSize 16, bufferWidth 176, left 12 gives (192 + 176) % 176 = 16.
        int bufX = (left * tileSize + bufferWidth) % bufferWidth;
        int bufY = (top * tileSize + bufferHeight) % bufferHeight;

        // right and bottom are inclusive tile indices, hence the +1.
        int w = (right - left + 1) * tileSize;
        int h = (bottom - top + 1) * tileSize;

        if (bufX + w > bufferWidth) {
            if (bufY + h > bufferHeight) {
                graphics.setClip(bufX, bufY, bufferWidth - bufX, bufferHeight - bufY);

                for (int i = 0; i < bufferSpriteCount; i++) {
                    bufferSprites[i].draw(graphics, destX, destY, bufX, bufY, bufferWidth - bufX, bufferHeight - bufY);
                }

                // The part past the right edge wraps to buffer column 0 and is drawn bufferWidth -
                // bufX pixels further right on screen.
                graphics.setClip(0, bufY, bufX + w - bufferWidth, bufferHeight - bufY);

                for (int i = 0; i < bufferSpriteCount; i++) {
                    bufferSprites[i].draw(graphics, destX + bufferWidth - bufX, destY, 0, bufY, bufX + w - bufferWidth, bufferHeight - bufY);
                }

                graphics.setClip(bufX, 0, bufferWidth - bufX, bufY + h - bufferHeight);

                for (int i = 0; i < bufferSpriteCount; i++) {
                    bufferSprites[i].draw(graphics, destX, destY + bufferHeight - bufY, bufX, 0, bufferWidth - bufX, bufY + h - bufferHeight);
                }

                graphics.setClip(0, 0, bufX + w - bufferWidth, bufY + h - bufferHeight);

                for (int i = 0; i < bufferSpriteCount; i++) {
                    bufferSprites[i].draw(graphics, destX + bufferWidth - bufX, destY + bufferHeight - bufY, 0, 0, bufX + w - bufferWidth, bufY + h - bufferHeight);
                }
            } else {
                graphics.setClip(bufX, bufY, bufferWidth - bufX, h);

                for (int i = 0; i < bufferSpriteCount; i++) {
                    bufferSprites[i].draw(graphics, destX, destY, bufX, bufY, bufferWidth - bufX, h);
                }

                int w2 = bufX + w - bufferWidth;

                int x3 = destX + (bufferWidth - bufX);

                graphics.setClip(0, bufY, w2, h);

                for (int i = 0; i < bufferSpriteCount; i++) {
                    bufferSprites[i].draw(graphics, x3, destY, 0, bufY, w2, h);
                }
            }
        } else if (bufY + h > bufferHeight) {
            graphics.setClip(bufX, bufY, w, bufferHeight - bufY);

            for (int i = 0; i < bufferSpriteCount; i++) {
                bufferSprites[i].draw(graphics, destX, destY, bufX, bufY, w, bufferHeight - bufY);
            }
            int h2 = bufY + h - bufferHeight;

            int y3 = destY + (bufferHeight - bufY);

            graphics.setClip(bufX, 0, w, h2);

            for (int j = 0; j < bufferSpriteCount; j++) {
                bufferSprites[j].draw(graphics, destX, y3, bufX, 0, w, h2);
            }
        } else {
            graphics.setClip(bufX, bufY, w, h);
            for (int i = 0; i < bufferSpriteCount; i++) {
                bufferSprites[i].draw(graphics, destX, destY, bufX, bufY, w, h);
            }
        }
    }

    public static final int loadSettings() {
        // Scores start at zero, so a missing store or a short record leaves the unread levels at
        // zero.
        levelScores = new int[levelCount];

        String[] recordStoreNames;
        if ((recordStoreNames = RecordStore.listRecordStores()) == null) {
            return -1;
        }

        boolean flag = false;
        for (int j = 0; j < recordStoreNames.length; j++) {
            if (recordStoreNames[j].compareTo("RECORD") == 0) {
                flag = true;
                break;
            }
        }
        if (!flag) {
            return -1;
        }
        try {
            RecordStore recordStore;

            // Settings always live in record 1 of the "RECORD" store.
            byte[] record = (recordStore = RecordStore.openRecordStore("RECORD", false)).getRecord(1);
            recordStore.closeRecordStore();
            DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(record));

            // This read order must match the write order in saveSettings exactly.
            unlockedLevel = dataInputStream.readByte();
            continueLevel = dataInputStream.readByte();
            difficulty = dataInputStream.readByte();
            savedLanguage = dataInputStream.readInt();
            recordsSaved = dataInputStream.readBoolean();
            updateMenuRows();
            for (int i = 0; i < levelScores.length; i++) {
                levelScores[i] = dataInputStream.readInt();
            }
            if (recordsSaved) {
                firstRun = false;
            } else {
                firstRun = true;
            }
            dataInputStream.close();

        } catch (Exception ex) {
        }

        // After a read failure, fields read before it keep their new values, firstRun is left
        // unchanged, and savedLanguage is returned as it stands.
        return savedLanguage;
    }


    public static final void saveSettings() {
        // Set before writing, so the stored flag is always true and the next load clears firstRun.
        recordsSaved = true;
        if (levelScores != null) {
            try {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                DataOutputStream dataOutputStream;
                (dataOutputStream = new DataOutputStream(byteArrayOutputStream)).writeByte(unlockedLevel);
                dataOutputStream.writeByte(continueLevel);
                dataOutputStream.writeByte(difficulty);
                dataOutputStream.writeInt(savedLanguage);
                dataOutputStream.writeBoolean(recordsSaved);

                for (int i = 0; i < levelScores.length; i++) {
                    dataOutputStream.writeInt(levelScores[i]);
                }

                byte[] data = byteArrayOutputStream.toByteArray();

                RecordStore recordStore;

                // A fresh store gets its first record through addRecord, which takes id 1, the id
                // loadSettings reads.
                if ((recordStore = RecordStore.openRecordStore("RECORD", true)).getNumRecords() < 1) {
                    recordStore.addRecord(data, 0, data.length);
                } else {
                    recordStore.setRecord(1, data, 0, data.length);
                }
                byteArrayOutputStream.close();
                dataOutputStream.close();
                recordStore.closeRecordStore();

            } catch (Exception ex) {
            }
        }
    }

    /**
     * rank ends between 1 and 5. More than three retries always gives 1.
     */
    public static final void computeRank() {
        itemCount = 1;
        if (doubleMode) {
            if (retryCount == 0) {
                if (animFrame == 0) {
                    if (resultData[3] >= 3) {
                        itemCount = 5;
                    } else {
                        itemCount = 4;
                    }
                } else {
                    itemCount = 3;
                }
            } else if (retryCount <= 3) {
                itemCount = 2;
            }
        } else if (animFrame == 0 && retryCount == 0) {
            itemCount = 4;
            if (resultData[1] > 200) {
                itemCount--;
            } else if (resultData[5] >= GameState.required && resultData[2] >= 6) {
                itemCount++;
            }
        } else if (retryCount <= 3) {
            itemCount = 2;
        }
    }

    public static final void computeScore() {
        resultData[5] = GameState.collected;

        int base1 = 50;
        int base2 = 100;
        int base3 = 1000;
        int base4 = -500;

        // Difficulty 8 halves every base value and difficulty 2 doubles it. Other values keep the
        // defaults.
        if (difficulty == 8) {
            base1 = 25;
            base2 = 50;
            base3 = 500;
            base4 = -250;
        } else if (difficulty == 2) {
            base1 = 100;
            base2 = 200;
            base3 = 2000;
            base4 = -1000;
        }

        if (!doubleMode) {
            // In double mode resultData[4] keeps whatever value it already holds.
            resultData[4] = Sprite.timeLimit - Sprite.timeUsed;
        }

        resultData[6] = 0;
        // Example, single mode with default bases: resultData[1..5] = 10, 3, 2, 5, 1 gives -10 + 150 +
        // 200 + 5000 + 1000 = 6340.
        resultData[6] += doubleMode ? resultData[1] * (base1 << 1) : 0 - resultData[1];
        resultData[6] += doubleMode ? resultData[2] * (base2 << 1) : resultData[2] * base1;
        resultData[6] += doubleMode ? resultData[3] * (base3 >> 1) : resultData[3] * base2;
        resultData[6] += doubleMode ? resultData[4] * base3 : resultData[4] * base3;
        resultData[6] += doubleMode ? resultData[5] * base4 : resultData[5] * base3;

        resultData[6] = Math.max(resultData[6], 0);

        // Runs last so the rank sees the updated resultData[5] and resultData[6].
        computeRank();
    }

    public final void KEYPRESSED(int i) {
        // Presses only collect here. updateInputState folds them into keyState once per frame.
        keysPressed |= keyToMask(i);
    }

    public final void KEYREPEATED(int i) {
        keysPressed |= keyToMask(i);
    }

    public final void KEYRELEASED(int i) {
        keysReleased |= keyToMask(i);
    }

    public static final void updateInputState() {
        // keys pressed and released within the same frame stay down for one more frame
        int repeated = keysPressed & keysReleased;
        // A new press of any key in 0x6174f drops the held keys in 0x154f before the press is
        // added, so among those keys only the newly pressed one stays down.
        if ((keysPressed & 0x6174f) != 0) {
            keyState &= ~0x154f;
        }
        keyState |= keysPressed;
        keyState &= ~keysReleased;
        keyState |= repeated;
        keysPressed = 0;
        // Keys pressed and released in the same frame are fed back as releases, so they go up on
        // the next frame.
        keysReleased = repeated;

        // While selecting in screen mode 0 with bit 0x40 of counters[19] set, the 0x10 bit is masked
        // out. The 0x80 bit is also masked out whenever counters[19] is below 66.
        if (counters[19] != -1 && selecting && screenMode == 0 && (counters[19] & 0x4f) >= 64) {
            if (counters[19] >= 66) {
                if (!selecting) {
                    keyState &= ~0x200;
                }
            } else if (counters[19] >= 65) {
                keyState &= ~0x80;
            } else {
                keyState &= ~0x80;
            }
            keyState &= ~0x10;
        }
    }

    public static final int keyToMask(int i) {
        int j = 0;
        switch (i) {
            // Each listed code maps to one bit. Unlisted codes return 0 and are ignored.
            case -2200:
            case -7:
                j = 65536;
                break;

            case -2100:
            case -6:
                j = 131072;
                break;

            case -2000:
            case -5:
                j = 262144;
                break;

            case -600:
            case -2:
                j = 2;
                break;

            case -500:
            case -4:
                j = 8;
                break;

            case -200:
            case -3:
                j = 4;
                break;

            case -100:
            case -1:
                j = 1;
                break;

            case KEY_NUM0:
                j = 16;
                break;

            case KEY_NUM1:
                j = 32;
                break;

            case KEY_NUM2:
                j = 64;
                break;

            case KEY_NUM3:
                j = 128;
                break;

            case KEY_NUM4:
                j = 256;
                break;

            case KEY_NUM5:
                j = 512;
                break;

            case KEY_NUM6:
                j = 1024;
                break;

            case KEY_NUM7:
                j = 2048;
                break;

            case KEY_NUM8:
                j = 4096;
                break;

            case KEY_NUM9:
                j = 8192;
                break;

            case KEY_STAR:
                j = 16384;
                break;

            case KEY_POUND:
                j = 32768;
                break;
        }
        return j;
    }

    public static final boolean takeInput(int mask, boolean consume) {
        boolean pressed;
        if (pressed = (keyState & mask) != 0) {
            if (consume) {
                // With consume set, the keys count once. Later calls in the same frame see them as
                // up.
                keyState &= ~mask;
            }
        }
        return pressed;
    }

    public static final boolean clearInputFlags() {
        // Returns whether any key was held, so the caller knows if input was swallowed.
        if (keyState != 0) {
            keyState = 0;
            return true;
        } else {
            return false;
        }
    }

    public static final void toggleAction(int bit) {
        if (isActionSet(bit)) {
            actionFlags &= ~(1 << bit);
        } else {
            if (bit == 7) {
                actionFlags = bit;
            } else {
                actionFlags |= 1 << bit;
            }
        }
    }

    public static final boolean isActionSet(int bit) {
        return (actionFlags & 1 << bit) != 0;
    }

    // Each table holds the current step at index 0 followed by the key masks of its sequence.
    public static final void processCombos(int keys) {
        // Frames with no new key return early, so gaps between presses keep combo progress.
        if (keys == 0) {
            return;
        }
        for (int j = 0; j < comboTables.length; j++) {
            int k = comboTables[j][0];
            // The step index starts at 1. A frame with any bit of the current step's mask advances
            // it. Any other key restarts at step 1, and that key does not count as step 1.
            if ((keys & comboTables[j][k]) != 0) {
                k++;
                if (k == comboTables[j].length) {
                    if (j == 3) {
                        unlockedLevel = (byte) (levelCount - 1);
                        // The menu rows follow the unlocked level, as after every other unlock.
                        updateMenuRows();
                        allLevelsUnlocked = true;
                    } else if (j == 2) {
                        GameState.itemCounts[0] = 4;
                        GameState.itemCounts[1] = 4;
                        updateHud(2, 0, GameState.itemCounts[0]);
                        updateHud(2, 1, GameState.itemCounts[1]);
                    } else if (j == 4) {
                        enterLevel(GameState.leader, 1);
                    } else if (j == 5) {
                        enterLevel(GameState.leader, -1);
                    }
                    // The first three combos also flip the action bit of the same number. Table 2
                    // flips its bit after refilling both item counts.
                    if (j < 3) {
                        toggleAction(j);
                    }
                    k = 1;
                }
            } else {
                k = 1;
            }
            comboTables[j][0] = k;
        }
    }

    public static final void saveCheckpoint(int i) {
        // A negative index saves without a linked sprite and is stored as is in checkpoint[0].
        if (i >= 0) {
            bfsTail = levelSprites[i].params[3];
            if (bfsTail >= 0) {
                levelSprites[bfsTail].flags |= 0x10;
                levelSprites[bfsTail].flags |= 0x200;
                levelSprites[bfsTail].refresh();
            }
        }
        checkpointState[11] = (short) animFrame;
        checkpointState[0] = (short) i;
        checkpointState[1] = (short) GameState.collected;
        checkpointState[2] = currentNode.entityId;
        checkpointState[6] = (short) Sprite.globalCounter;
        checkpointState[7] = (short) GameState.itemCounts[0];
        checkpointState[8] = (short) GameState.itemCounts[1];
        checkpointState[9] = (short) Sprite.timeUsed;
        if (cameraTarget != null) {
            checkpointState[10] = cameraTarget.entityId;
        } else {
            checkpointState[10] = -1;
        }
        checkpointState[15] = (short) elapsedSeconds;
        checkpointState[16] = (short) effectType;
        // resultData[1..9] go to checkpointStats[0..8].
        System.arraycopy(resultData, 1, checkpointStats, 0, 9);
        System.arraycopy(GameState.partySlots, 0, checkpointParty, 0, 4);
        checkpointSaved = true;
        // Each saveState call continues from this shared offset, so sprites are written in array
        // order.
        Sprite.stateOffset = 0;
        for (int j = 0; j < levelSprites.length; j++) {
            if (levelSprites[j] != null) {
                levelSprites[j].saveState();
            }
        }
    }

    public static final void restoreState() {
        if (!checkpointSaved) {
            return;
        }
        resetWorld();
        clockTicks = 0;
        GameState.busy = false;
        GameState.pendingIndex = -1;
        GameState.targetIndex = -1;
        for (int i = 0; i < spriteGrid.length; i++) {
            for (int j = 0; j < spriteGrid[i].length; j++) {
                spriteGrid[i][j] = null;
            }
        }

        // State is read back sequentially from offset 0, so this loop must visit sprites in the
        // same array order, and skip the same null entries, as saveCheckpoint did.
        Sprite.stateOffset = 0;
        for (int k = 0; k < levelSprites.length; k++) {
            if (levelSprites[k] != null) {
                levelSprites[k].loadState();
            }
        }

        // Toggle flags are held at zero while the party is rebuilt, then put back.
        int savedToggles = actionFlags;
        actionFlags = 0;
        for (GameState actor = GameState.leader; actor != null; actor = actor.next) {
            actor.detach();
        }
        GameState.leader = null;
        for (int l = 0; l < checkpointParty.length; l++) {
            short slot;
            // Negative slots are empty. Bit 0x800 is stripped off to get the sprite index.
            if ((slot = checkpointParty[l]) < 0) {
                continue;
            }
            GameState actor;
            (actor = (GameState) levelSprites[slot & ~0x800]).detach();
            actor.flags |= 0x208;
            actor.flags &= ~0x8400;
            actor.setActive(true);
            actor.direction = 0;
        }
        for (int l = 0; l < checkpointParty.length; l++) {
            short slot;
            // Second pass: only slots flagged with 0x800 lose their target and are taken out of
            // activeSprites.
            if ((slot = checkpointParty[l]) <= 0 || (slot & 0x800) != 2048) {
                continue;
            }
            GameState actor = (GameState) levelSprites[slot & ~0x800];
            Sprite sprite = actor;
            actor.setTarget(null, 200);
            sprite.flags |= 0x1000000;
            activeSprites.removeElement(sprite);
        }
        // GameState.leader must be non-null here, so at least one slot has to be nonnegative.
        if (GameState.leader.status != 9) {
            GameState.regroup();
        }
        if (GameState.selected == null) {
            GameState.leaderKind = (byte) GameState.leader.params[8];
        }
        actionFlags = savedToggles;
        retryCount++;
        currentNode = levelSprites[checkpointState[2]];
        cameraMode = 0;
        Sprite.timeUsed = checkpointState[9];
        animFrame = checkpointState[11];
        elapsedSeconds = checkpointState[15];
        effectType = checkpointState[16];
        Sprite.globalCounter = checkpointState[6];
        GameState.itemCounts[0] = checkpointState[7];
        GameState.itemCounts[1] = checkpointState[8];
        updateHud(2, 0, GameState.itemCounts[0]);
        updateHud(2, 1, GameState.itemCounts[1]);
        System.arraycopy(checkpointParty, 0, GameState.partySlots, 0, 4);
        // retryCount was already increased, so this matches only the first restore.
        if (retryCount == 1) {
            // checkpointStats[5] holds the saved resultData[6]. The first retry takes 2000 off it, and
            // every later retry restores that lowered value too. Example: 5000 at the checkpoint
            // becomes 3000 from the first retry on.
            checkpointStats[5] -= 2000;
        }
        // Only resultData[2..9] come back, from checkpointStats[1..8], so resultData[1] keeps its current
        // value through a restore.
        System.arraycopy(checkpointStats, 1, resultData, 2, 8);
        if (!doubleMode && GameState.leader != null && GameState.leader.status == 9) {
            GameState.cursor.posX = GameState.leader.posX;
            GameState.cursor.posY = (short) (GameState.leader.posY + 48);
            if (bonusFlag) {
                GameState.cursor.posX += 30;
            }
            cameraX = (short) (GameState.cursor.posX - LayoutConstants.centerX);
            cameraY = (short) (GameState.cursor.posY - LayoutConstants.centerY);
            GameState.leader.step();
        } else {
            // The marker sits 48 pixels ahead of the head in its facing direction.
            GameState.cursor.posX = (short) (GameState.leader.posX + 48 * Sprite.dirX[GameState.leader.direction]);
            GameState.cursor.posY = (short) (GameState.leader.posY + 48 * Sprite.dirY[GameState.leader.direction]);
            cameraX = (short) (GameState.leader.posX - LayoutConstants.centerX);
            cameraY = (short) (GameState.leader.posY - LayoutConstants.centerY);
        }
        // The camera is clamped to 0..maxCamera on each axis after centring.
        if (cameraX < 0) {
            cameraX = 0;
        } else if (cameraX > maxCameraX) {
            cameraX = maxCameraX;
        }
        if (cameraY < 0) {
            cameraY = 0;
        } else if (cameraY > maxCameraY) {
            cameraY = maxCameraY;
        }
        counters[3] = 0;
        counters[15] = 0;
        counters[4] = 0;
        counters[16] = -1;
        counters[5] = -1;
        counters[21] = -1;
        counters[11] = 0;
        counters[9] = 0;
        fullRedraw = true;
        screenMode = 0;
        setScene((byte) 0, 0);
        bottomMessageShown = false;
        for (int j1 = 0; j1 < 2; j1++) {
            messageTimers[j1] = 0;
        }

        // If the checkpoint sprite is the special one, play resumes at its partner and
        // cameraTarget stays null.
        if (currentNode == rootNode) {
            currentNode = rootNode.partner;
        } else if (checkpointState[10] >= 0) {
            cameraTarget = levelSprites[checkpointState[10]];
        }
        itemCount = 0;
        sceneSubState = 1;

        counters[5] = currentNode.params[7];
        selectedIndex = currentNode.params[10];
        setScene((byte) 3, -30);
        FrameFlags.scrollX = 0;
        FrameFlags.scrollY = 0;
    }

    public static final void resetWorld() {
        Sprite.activeCount = 0;
        Sprite.visibleCount = 0;
        counters[2] = 0;
        enemyScores[0] = 0;
        effectSlotsB[0] = 0;
        effectSlots[0] = 0;
        // Index 0 of each array is reset, and ten entries at stride 3 starting at 3 are set to -1,
        // so each array needs at least 31 elements.
        for (int i = 0; i < 10; i++) {
            enemyScores[i * 3 + 3] = -1;
            effectSlotsB[i * 3 + 3] = -1;
            effectSlots[i * 3 + 3] = -1;
        }

        cameraTarget = null;
        scriptPos = -1;
        scriptTracks = null;
        focusSprite = null;
        currentHero = null;
        GameState.required = 0;
        GameState.leader = null;
        GameState.selected = null;
        GameState.locked = false;
        if (selecting) {
            setSelecting(false);
        }
        GameState.lastIndex = -1;
        activeSprites.removeAllElements();
        eventQueue.removeAllElements();
        Sprite.drawList.removeAllElements();
        Sprite.updateList.removeAllElements();
        // The lists are emptied, then trimmed after collection so their backing arrays shrink.
        System.gc();
        activeSprites.trimToSize();
        eventQueue.trimToSize();
        Sprite.drawList.trimToSize();
        Sprite.updateList.trimToSize();
        trailCount = 0;
        trailIndex = 0;
        GameState.path = null;
        for (int j = 0; j < 3; j++) {
            GameState.units[j] = null;
        }
        GameState.unitCount = 0;
        counters[23] = -1;
    }


    public static final void updateTracks(short[][] tracks, int time) {
        for (int j = 0; j < tracks.length; j++) {
            updateTrack(tracks[j], time);
        }
    }

    // A track is a sprite index followed by keyframes of four values: time, x, y and flags.
    private static void updateTrack(short[] track, int time) {
        // A set high bit, meaning a negative index, marks the track as disabled.
        if ((track[0] & 0x8000) != 0) {
            return;
        }
        Sprite sprite = levelSprites[track[0]];
        int prev = -1;
        int next = -1;
        int idx = 1;
        // Finds the last keyframe at or before time (prev) and the first one after it (next, -1
        // when none). time must not be before the first keyframe, or prev stays -1.
        do {
            if (idx >= track.length) {
                break;
            }
            if (time < track[idx + 0]) {
                next = idx;
                break;
            }
            prev = idx;
            idx += 4;
        } while (true);
        short keyFlags;
        // Flag 0x4000 detaches the sprite and skips the rest of this keyframe.
        if (((keyFlags = track[prev + 3]) & 0x4000) != 0) {
            sprite.detach();
            return;
        }
        if ((keyFlags & 0x8000) != 0) {
            sprite.flags &= ~0x200;
        } else {
            sprite.flags |= 0x200;
            if ((sprite.flags & 0x8000) != 0) {
                sprite.refresh();
            }
        }
        if ((keyFlags & 0x2000) != 0) {
            sprite.flags |= 1;
        } else {
            sprite.flags &= ~1;
        }
        int x = sprite.posX;
        int y = sprite.posY;
        // Interpolation only runs for sprites with flag 0x20, and it stops after the last
        // keyframe.
        if ((sprite.flags & 0x20) != 0 && next > 0) {
            // Each call covers 1/(ticks left) of the remaining distance, truncated toward zero, so
            // the sprite reaches the key position on the call just before that key's time.
            // Example: x 0, key x 100 at time 10, now 6 gives x = 0 + 100 / 4 = 25. The divisor is
            // always positive, because next is only found where time is below its key time.
            x += (track[next + 1] - x) / (track[next + 0] - time);
            y += (track[next + 2] - y) / (track[next + 0] - time);
        }

        // The low byte of the keyframe flags is the state, passed with the time since that
        // keyframe.
        sprite.setAnimation(track[prev + 3] & 0xff, time - track[prev + 0], x, y);
        sprite.update();
        // For type 22, passing the last keyframe sets scriptDone, and keyframes at most one
        // tick apart force a full redraw.
        if (sprite.type == 22) {
            if (next < 0) {
                scriptDone = true;
                return;
            }
            if (track[next + 0] - track[prev + 0] <= 1) {
                fullRedraw = true;
                return;
            }
        }
    }

    public static final void updateMenu() {
        menuFrame++;
        // System.gc runs whenever framesThisSecond is a multiple of 30, including 0, so it runs on every
        // call while framesThisSecond stays at such a value.
        if (framesThisSecond % 30 == 0) {
            System.gc();
        }
        if (bossPhase == 0) {
            processCombos(keyState);
            if (takeInput(5130, true)) {
                menuCursor++;
            } else if (takeInput(325, true)) {
                menuCursor--;
            }
        }
        // f ends as the highest valid row index. With moreGamesRow, continueRow and bossHit all true
        // it is 9 - 1 = 8, giving nine rows 0..8. This count must match the one in drawMainMenu.
        int f = moreGamesRow ? 9 : 8;
        if (!continueRow) {
            f--;
        }
        if (!bossHit) {
            f--;
        }
        f--;
        // Selection wraps around: moving up from row 0 goes to row f, and moving past f goes back
        // to 0.
        if (menuCursor < 0) {
            menuCursor = f;
        } else if (menuCursor > f) {
            menuCursor = 0;
        }
        if (takeInput(393728, true)) {
            // maps the selected row to its menu label id (1025 and up)
            int item;
            if (menuCursor == 0) {
                if (continueRow) {
                    item = 5 + 1020 + 1;
                } else {
                    item = 5 + 1020;
                }
            } else if (menuCursor == 1) {
                if (continueRow) {
                    item = 5 + 1020 + 2;
                } else {
                    item = 5 + 1020 + 4;
                }
            } else if (menuCursor == 2) {
                if (continueRow) {
                    if (bossHit) {
                        item = 5 + 1020 + 3;
                    } else {
                        item = 5 + 1020 + 4;
                    }
                } else if (moreGamesRow) {
                    item = 5 + 1020 + 5;
                } else {
                    item = 5 + 1020 + 6;
                }
            } else {
                // Rows from 3 on are numbered relative to row 3. With bossHit and no moreGamesRow,
                // row 3 gives 1029 - 1 + 1 = 1029 and row 4 gives 1029 + 1 + 1 = 1031. So 1030 is
                // skipped in that case.
                if (bossHit) {
                    item = 5 + 1020 + 4;
                    if (menuCursor == 3 && !moreGamesRow) {
                        item--;
                    }
                } else if (continueRow) {
                    item = 5 + 1020 + 5;
                } else {
                    item = 5 + 1020 + 6;
                }
                if (!moreGamesRow) {
                    item++;
                }
                item += menuCursor - 3;
            }
            switch (item) {
                case 1025:
                    levelIndex = 0;
                    loadProgress = 0;
                    setScene((byte) 24);
                    break;
                case 1026: {
                    levelIndex = continueLevel;
                    loadProgress = 0;
                    setScene((byte) 24);
                    break;
                }

                case 1027: {

                    setScene((byte) 18);
                    menuCursor = 0;
                    break;
                }

                case 1028: {
                    levelIndex = 10;
                    loadProgress = 0;
                    setScene((byte) 24);
                    break;
                }

                case 1029: {

                    setScene((byte) 34);
                    menuCursor = 0;
                    break;
                }

                case 1030: {

                    setScene((byte) 10);
                    break;
                }

                case 1031:
                    setScene((byte) 19);
                    break;
                case 1032:
                    setScene((byte) 20);
                    menuCursor = 0;
                    break;
                case 1033:
                    setScene((byte) 21);
                    break;
                case 1034:
                    setScene((byte) 23);
                    break;
                default:
                    break;
            }
            // Music is stopped only for items up to 1026, 1028 and 1030. playMusic(0) is still
            // called for every confirmed item.
            if (item < 1027 || item == 1030 || item == 1028) {
                stopMusic(0);
            }
            playMusic(0);
        }
        keyState = 0;
    }


    public static final void setScene(byte screen) {

        System.gc();
        // The selected row is kept in savedMenuCursor before the new screen resets the selection state.
        savedMenuCursor = menuCursor;
        bossPhase = 0;
        keyState = 0;
        // The previous screen is kept in previousScene. The musicPending flag below is chosen from that
        // previous screen, not from the new one.
        previousScene = screenMode;
        screenMode = screen;
        GameState.active = false;
        switch (previousScene) {
            default:
                musicPending = true;
                break;
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 30:
            case 34:
                musicPending = false;
                break;
        }
        // 999 marks the scroll position as not yet initialised
        scrollOffset = 999;
        revealWordEnd = 0;
        // -1 makes the menu draw methods clear the whole screen once on their first frame, then
        // count up from 0.
        menuFrame = -1;
        enemyVisible = false;
        revealPos = 0;
        revealLineStart = 0;

    }

    private static void drawGradientRect(Graphics graphics, int x, int y, int width, int height, int fromColor, int toColor, int step, int vertical) {
        if ((enemyVisible) && (menuFrame % 1 != 0)) {
            return;
        }
        // A step of 0 or less would never advance the loop, so it is raised to 1.
        if (step <= 0) {
            step = 1;
        }
        // channels are kept in 16.16 fixed point
        int red = fromColor & 0xFF0000;
        int green = (fromColor & 0xFF00) << 8;
        int blue = (fromColor & 0xFF) << 16;
        int redEnd = toColor & 0xFF0000;
        int greenEnd = (toColor & 0xFF00) << 8;
        int blueEnd = (toColor & 0xFF) << 16;
        int right = x + width;
        int bottom = y + height;
        int redStep;
        int greenStep;
        int blueStep;
        int pos;
        if (vertical == 1) {
            // The vertical gradient first fills the whole rectangle with fromColor, so any lines
            // skipped by a step above 1 show that colour.
            graphics.setColor(fromColor);
            graphics.fillRect(x, y, width, height);
            // height must not be 0 here, and width must not be 0 in the horizontal branch, or the
            // integer division throws ArithmeticException.
            redStep = (redEnd - red) / height;
            greenStep = (greenEnd - green) / height;
            blueStep = (blueEnd - blue) / height;
            for (pos = y; pos < bottom; pos += step) {
                graphics.setColor(red >> 16, green >> 16, blue >> 16);
                graphics.drawLine(x, pos, right, pos);
                red += redStep * step;
                green += greenStep * step;
                blue += blueStep * step;
            }
        } else {
            redStep = (redEnd - red) / width;
            greenStep = (greenEnd - green) / width;
            blueStep = (blueEnd - blue) / width;
            for (pos = x; pos < right; pos += step) {
                graphics.setColor(red >> 16, green >> 16, blue >> 16);
                graphics.drawLine(pos, y, pos, bottom);
                red += redStep * step;
                green += greenStep * step;
                blue += blueStep * step;
            }
        }
    }

    private static void drawScrollLeft(Graphics graphics, int textId, int x, int y, int width, int height, int padding, int lineHeight, int speed, int step, int style, int flag) {
        if (textId == -1) {
            return;
        }
        // A speed of 0 pins the text at offset 0.
        if (0 == speed) {
            scrollOffset = 0;
        } else {
            // On the first frame after setScene the offset starts at height + speed * step. It
            // then drops by speed every frame and restarts from that value once drawWrapped
            // reports the text has passed.
            if (scrollOffset == 999) {
                scrollOffset = height + speed * step;
            }
            scrollOffset -= speed;
        }
        boolean finished = drawWrapped(graphics, textId, scrollOffset, x, y, width, height, padding, lineHeight, style, flag, -1);
        if (finished) {
            scrollOffset = height + speed * step;
        }
    }

    private static void drawScrollRight(Graphics graphics, int textId, int x, int y, int width, int height, int padding, int lineHeight, int speed, int step, int style, int flag) {
        if (textId == -1) {
            return;
        }
        if (0 == speed) {
            scrollOffset = 0;
        } else if (scrollOffset == 999) {
            scrollOffset = 0;
        }
        int advanced = drawScrollingText(graphics, textId, scrollOffset, x, y, width, height, padding, lineHeight, style, flag, 1);
        if (advanced >= 1) {
            scrollOffset += step;
        }
    }

    private static void drawStripes(Graphics graphics, int x, int y, int width, int height, int color, int mode) {
        // After renderToBuffer has set enemyVisible, stripes are drawn only on even menuFrame
        // frames.
        if ((enemyVisible) && (menuFrame % 2 != 0)) {
            return;
        }
        for (int lineY = y; lineY < y + height; lineY += 2) {
            graphics.setColor(color);
            graphics.drawLine(x, lineY, x + width, lineY);
        }
    }

    public static final void drawButton(Graphics graphics, int x, int y, int spriteIndex, int animation, int palette) {
        // With enemyVisible set, animation 1 is drawn only on even menuFrame frames.
        if ((enemyVisible) && (menuFrame % 2 != 0) && (animation == 1)) {
            return;
        }
        Sprite sprite = null;
        // An index of -1 selects titleMarker instead of an entry of menuSprites.
        if (spriteIndex == -1) {
            sprite = titleMarker;
        } else {
            sprite = menuSprites[spriteIndex];
        }
        sprite.palette = palette;
        // A type-16 sprite on animation 0 first wipes the whole 240x320 screen to opaque black.
        if ((sprite.type == 16) && (animation == 0)) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(-16777216);
            graphics.fillRect(0, 0, 240, 320);
        }
        // tick advances on every drawn call, so drawing the same sprite twice in a frame advances
        // it twice.
        sprite.setAnimation(animation, ++sprite.tick, x, y);
        sprite.paint(graphics, true);
    }

    public static final void renderToBuffer(Graphics graphics, int x, int y, int width, int height, boolean direct) {
        // The buffer is created once, sized by the first call. Later calls with other sizes reuse
        // it unchanged.
        if (bufferImage == null) {
            bufferImage = Image.createImage(width, height);
            bufferGraphics = bufferImage.getGraphics();
            // This translation centres the buffer on the screen area. For example, with
            // Screen.width 240 and width 107, the x shift is -(originX + 66).
            bufferGraphics.translate(-(LayoutConstants.headerOffset + (LayoutConstants.SCREEN_W - width) / 2), -(LayoutConstants.headerHeight + (LayoutConstants.CONTENT_H - height) / 2));
            if (doubleMode) {
                updateFrame();
                paintScene(bufferGraphics);
            }
        }
        if ((cameraMode == 1) || (cameraMode == -1)) {
            gameMode = 4;
        }
        enemyVisible = true;
        updateFrame();
        // With direct set, the scene is painted straight onto graphics and the buffer is left
        // untouched.
        if (!direct) {
            paintScene(bufferGraphics);
            graphics.drawImage(bufferImage, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            paintScene(graphics);
        }
    }

    public static final void drawMainMenu(Graphics graphics) {
        if (menuFrame < 0) {
            menuFrame++;
            clearArea(graphics, 0, 0, 240, 320);
        }
        Sprite background = null;
        if (language == 1) {
            background = menuSprites[5];
        } else if (language == 2) {
            background = menuSprites[6];
        } else {
            background = menuSprites[1];
        }
        background.direction = 1;
        background.setAnimation(0, 0, 52, 80);
        background.paint(graphics, true);
        background.setAnimation(0, 1, 52, 240);
        background.paint(graphics, true);
        clearArea(graphics, 83, 0, 240 - 83, 320);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(1927317);
        graphics.drawLine(83, 0, 83, 320);
        drawFooterBar(graphics, 15, -1);
        drawButton(graphics, 240 >> 1, 320 - 4, 4, 0, 0);
        int count = moreGamesRow ? 9 : 8;
        if (!continueRow) {
            count--;
        }
        if (!bossHit) {
            count--;
        }
        // ">>" binds looser than "-", so this halves 320 - 24 * count. With 9 rows, (320 - 216) >>
        // 1 = 52, so buttonY is 62 and rowY is 50.
        int buttonY = (320 - 24 * count >> 1) + 10;
        int rowY = (320 - 24 * count >> 1) - 2;
        for (int row = 0; row < count; row++) {
            // label id of this row, same mapping as in updateMenu
            int label;
            if (row == 0) {
                if (continueRow) {
                    label = 5 + 1020 + 1;
                } else {
                    label = 5 + 1020;
                }
            } else if (row == 1) {
                if (continueRow) {
                    label = 5 + 1020 + 2;
                } else {
                    label = 5 + 1020 + 4;
                }
            } else if (row == 2) {
                if (continueRow) {
                    if (bossHit) {
                        label = 5 + 1020 + 3;
                    } else {
                        label = 5 + 1020 + 4;
                    }
                } else if (moreGamesRow) {
                    label = 5 + 1020 + 5;
                } else {
                    label = 5 + 1020 + 6;
                }
            } else {
                if (bossHit) {
                    label = 5 + 1020 + 4;
                    if (row == 3) {
                        if (!moreGamesRow) {
                            label--;
                        }
                    }
                } else if (continueRow) {
                    label = 5 + 1020 + 5;
                } else {
                    label = 5 + 1020 + 6;
                }
                if (!moreGamesRow) {
                    label++;
                }
                label += row - 3;
            }
            int style;
            int selected;
            if (menuCursor != row) {
                style = 16;
                selected = 0;
                if ((language == 1) || (language == 2)) {
                    drawButton(graphics, 117 - 34, buttonY + row * 24 - 3, 3, 1, 0);
                } else {
                    drawButton(graphics, 117 - 34, buttonY + row * 24, 3, 1, 0);
                }
            } else {
                style = 17;
                selected = 1;
                graphics.setColor(2171169);
                graphics.setClip(0, 0, 240, 320);
                if ((language == 1) || (language == 2)) {
                    graphics.fillRect(84, rowY + row * 24 - 3, 240 - 83, 24 - 1);
                    drawButton(graphics, 117 - 34, buttonY + row * 24 - 3, 3, 0, 0);
                } else {
                    graphics.fillRect(84, rowY + row * 24, 240 - 83, 24 - 1);
                    drawButton(graphics, 117 - 34, buttonY + row * 24, 3, 0, 0);
                }
            }
            graphics.setClip(0, 0, 240, 320);
            drawTextAt(graphics, label, 117 - 20, rowY + row * 24 - 1, 20, style, selected);
        }
    }

    public static final void drawSubMenu(Graphics graphics) {
        if (menuFrame < 0) {
            menuFrame++;
            clearArea(graphics, 0, 0, 240, 320);
        }
        Sprite background = null;
        if (language == 1) {
            background = menuSprites[5];
        } else if (language == 2) {
            background = menuSprites[6];
        } else {
            background = menuSprites[1];
        }
        background.direction = 1;
        background.setAnimation(0, 0, 52, 80);
        background.paint(graphics, true);
        background.setAnimation(0, 1, 52, 240);
        background.paint(graphics, true);
        clearArea(graphics, 83, 0, 240 - 83, 320);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(1927317);
        graphics.drawLine(83, 0, 83, 320);
        drawButton(graphics, 240 >> 1, 320 - 4, 4, 0, 0);
        int label = 0;
        // Rows run from 0 to unlockedLevel inclusive, with labels 104 + row.
        for (int row = 0; row <= unlockedLevel; row++) {
            label = 5 + 99;
            label += row;
            int style;
            int selected;
            if (menuCursor != row) {
                style = 16;
                selected = 0;
                drawButton(graphics, 83, 46 + row * 24, 3, 1, 0);
            } else {
                style = 17;
                selected = 1;
                graphics.setColor(2171169);
                graphics.setClip(0, 0, 240, 320);
                graphics.fillRect(84, 37 + row * 24, 240 - 83, 24 - 1);
                drawButton(graphics, 83, 46 + row * 24, 3, 0, 0);
            }
            graphics.setClip(0, 0, 240, 320);
            drawTextAt(graphics, label, 117 - 20, 37 + row * 24 - 1, 20, style, selected);
        }
        drawFooterBar(graphics, 15, 16);
    }

    public static final void drawOptionsMenu(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        for (int row = 0; row < 6; row++) {
            int label = 5 + 3;
            label += row;
            // Without a loaded map, row 4 shows label 14 instead of 12.
            if (!soundOn) {
                if (row == 4) {
                    label += 2;
                }
            }
            int selected;
            if (menuCursor != row) {
                selected = 0;
            } else {
                selected = 1;
            }
            drawTextAt(graphics, label, 120, 80 + row * 24, 17, 16, selected);
        }
    }

    public static final String[] splitString(String text, int separator) {
        // The first pass counts separators plus one, so "a~b" gives 2 parts.
        int count = 0;
        int length = text.length();
        for (int start = 0; length >= start; ) {
            int index = text.indexOf(separator, start);
            count++;
            if (index == -1) {
                break;
            }
            start = index + 1;
        }
        String[] parts = new String[count];
        int end = 0;
        int pos = 0;
        count = 0;
        // Parts are filled only while text remains. Empty text, or a trailing separator, leaves
        // the last array entry null.
        while (pos < length) {
            end = text.indexOf(separator, pos);
            if (end < pos) {
                end = length;
            }
            parts[count] = text.substring(pos, end);
            pos = end + 1;
            count++;
        }
        return parts;
    }

    public static final void readStrings(DataInputStream stream, boolean primary) {
        // Extra strings are cleared before reading, so a failed read leaves them null. A failed
        // primary read leaves labels as they were.
        if (!primary) {
            extraStrings = null;
            frameIndexB = null;
        }
        try {
            String text = stream.readUTF();
            if (!primary) {
                // 126 is '~', the separator between entries of one UTF string.
                extraStrings = splitString(text, 126);
            } else {
                labels = splitString(text, 126);
            }
        } catch (Exception ex) {
        }
    }

    public static final void loadGame() {
        try {
            loadResources();
        
            DataInputStream stream = null;
            if (language == 1) {
                stream = new DataInputStream("/tsc".getClass().getResourceAsStream("/tsc"));
            } else if (language == 2) {
                stream = new DataInputStream("/tdc".getClass().getResourceAsStream("/tdc"));
            } else {
                stream = new DataInputStream("/t".getClass().getResourceAsStream("/t"));
            }
            // Both reads take consecutive UTF strings from the same stream, so the primary labels
            // must come first.
            readStrings(stream, true);
            readStrings(stream, false);
            stream.close();
            GloftRSVE.instance.getAppProperty("MIDlet-Version");
            FrameFlags.frameSlots = new Sprite[10];
            FrameFlags.frameMasks2 = new Sprite[10];
            loadMusic(-1);
            loadSettings();
            int count = 0;
            int index = 0;
            stream = new DataInputStream("/m".getClass().getResourceAsStream("/m"));
            // Both header values are read before the sprite count, and they are passed to the
            // frame and sprite loaders below.
            long frameHeader = stream.readLong();
            long spriteHeader = stream.readLong();
            count = readNumber(stream, 1);
            menuSprites = new Sprite[count];
            for (index = 0; index < count; index++) {
                int size = readNumber(stream, 3);
                menuSprites[index] = createEntity(index, stream, size);
            }
            stream.close();

            stream = new DataInputStream("/o".getClass().getResourceAsStream("/o"));
            count = readNumber(stream, 1);
            // images and frames are sized from the first count. The module tables are sized from a
            // second count read after the frame entries.
            images = new Image[count];
            frames = new Controller[count];
            // reads entries until the loader reports the end
            while (loadImage(frameHeader, stream, false)) {

            }
            Sprite.bankSheet = new int[count = readNumber(stream, 1)];
            Sprite.bankBytesA = new byte[count][];
            Sprite.bankBytesB = new byte[count][];
            Sprite.bankBytesC = new byte[count][];
            Sprite.bankShortsA = new short[count][];
            Sprite.bankShortsB = new short[count][];
            while (loadSpriteData(spriteHeader, stream, true)) {

            }
            stream.close();

            Controller.setStageFlags(0, 90);
            // The second call replaces the first, so the timing is 120 in doubleMode and 90
            // otherwise.
            Controller.setStageFlags(0, doubleMode ? 120 : 90);
            System.gc();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static final void drawTitle(Graphics graphics) {
        drawButton(graphics, 120, 150, -1, 0, 0);
        drawButton(graphics, 120, 150, -1, 1, 0);
        drawGradientRect(graphics, 0, 25, 125, 18, 6292822, 12846083, 1, 0);
        drawGradientRect(graphics, -3, 187, 240 + 3, 24, 12846083, 1639573, 1, 0);
        drawGradientRect(graphics, 0, 211, 240, 90, 1511244, 1639573, 1, 1);
        graphics.setColor(16724736);
        graphics.fillTriangle(172, 204, 164, 194, 180, 194);
        graphics.setColor(16777215);
        graphics.drawLine(0, 25, 125, 25);
        graphics.drawLine(0, 25 + 18, 125, 25 + 18);
        graphics.drawLine(-3, 187, 243, 187);
        graphics.drawLine(-3, 211, 243, 211);
        graphics.drawLine(127, 187, 127, 211);
        // The preview is painted into a 107x110 area and outlined afterwards, so the white frame
        // stays on top.
        renderToBuffer(graphics, 125, 25, 107, 110, false);
        graphics.drawRect(125, 25, 107, 110);
        // The black bars are drawn last and cover anything above y 10 or below y 297.
        graphics.setColor(0);
        graphics.fillRect(0, 297, 240, 23);
        graphics.fillRect(0, 0, 240, 10);
        
        if ((language == 1) || (language == 2)) {
            drawTextAt(graphics, resultData[9], 21, 190 + 2, 20, 32, 0);
        } else {
            drawTextAt(graphics, resultData[9], 21, 190, 20, 32, 0);
        }
        drawTextAt(graphics, resultData[8], 21, 29, 20, 32, 0);

        drawTextAt(graphics, 17 + 72, 75 + 76, 192, 17, 32, 0);

        drawTextAt(graphics, 17 + 73, 75 + 122, 192, 17, 32, 0);

        if (language == 1) {
            drawTextAt(graphics, 17 + 70, 75 + 40, 302, 17, 32, 0);
        } else if (language == 2) {
            drawTextAt(graphics, 17 + 70, 75 + 40, 302, 17, 32, 0);
        } else {
            drawTextAt(graphics, 17 + 70, 75 + 45, 304, 17, 32, 0);
        }
        int textId = 0;
        textId = resultData[7];
        // An id of 0 becomes -1, which makes the scroller draw nothing.
        if (textId == 0) {
            textId = -1;
        }
        if (language == 1) {
            drawScrollRight(graphics, textId, 4, 214, 192, 85, 25, 2 + 18, 2, 24, 32, 0);
        } else if (language == 2) {
            drawScrollRight(graphics, textId, 4, 214, 192, 85, 25, 2 + 18, 2, 24, 32, 0);
        } else {
            drawScrollRight(graphics, textId, 4, 214, 232, 85, 12, 2 + 18, 2, 24, 32, 0);
        }
    }
    public static final void updateMenuRows() {
        continueRow = false;
        bossHit = false;
        difficultyChoices = 0;
        // unlockedLevel above 0 shows the extra menu row. Above 3 it also sets difficultyChoices 2. bossHit is
        // always cleared here.
        if (unlockedLevel > 0) {
            difficultyChoices = 1;
            continueRow = true;
        }
        if (unlockedLevel > 3) {
            difficultyChoices = 2;
        }
    }

    // Clears level resources so a new level begins cleanly.
    public static final void resetState() {
        // resetWorld runs first, before the view layout and level references are cleared.
        resetWorld();
        GameState.ready = false;
        selecting = false;
        counters[15] = 0;
        counters[22] = -1;
        counters[11] = 0;
        counters[9] = 0;
        currentStage = -1;
        GameState.pendingEvent = null;
        GameState.pauseFlag = false;
        GameState.lastKeyCode = -1;
        GameState.lastMode = -1;
        bonusFlag = false;
        LayoutConstants.headerHeight = 14;
        LayoutConstants.headerOffset = 0;
        LayoutConstants.SCREEN_W = 240;
        // 320 - 14 - 21 - 1 gives a view of 240 by 284, with its centre at (120, 142).
        LayoutConstants.CONTENT_H = 320 - LayoutConstants.headerHeight - 21 - 1;
        LayoutConstants.centerX = LayoutConstants.SCREEN_W >> 1;
        LayoutConstants.centerY = LayoutConstants.CONTENT_H >> 1;
        levelSprites = null;
        animFrames = null;
        mapRows = null;
        zoneRects = null;
        linkCounts = null;
        links = null;
        linkA = null;
        linkB = null;
        linkAGroup = null;
        linkBGroup = null;
        objectiveNodes.removeAllElements();
        objectiveNodes.trimToSize();
        currentNode = null;
        rootNode = null;
        columnOffsets = null;
        rowOffsets = null;
        spriteGrid = null;
        drawSlots = null;
        activeSpriteKeys = null;
        firstLinks = null;
        zoneDistances = null;
        routeQueue = null;
        routeQueued = null;
        visitedZones = null;
        bfsQueue = null;
        frameCounter = 0;
        Sprite.nextId = 0;
        Sprite.spawnCount = 0;
        Sprite.spawnLimit = 0;
        GameState.columnOffsets = null;
        GameState.pendingTarget = null;
        GameState.cursor = null;
        FrameFlags.slotIds[2] = -1;
        FrameFlags.slotKeys[2] = -1;
        FrameFlags.pendingCount = 0;
        FrameFlags.pendingTotal = 0;
        for (int slot = 0; slot < 10; slot++) {
            FrameFlags.frameSlots[slot] = null;
            FrameFlags.frameMasks2[slot] = null;
        }
        GameState.cursor = null;
        GameState.overlay = null;
        activeSprite = null;
        cursorSprite = null;
        bulletSprite = null;
        hudIcons = null;
        secondHighlight = null;
        cursorSprite2 = null;
        firstHighlight = null;
        sprites = null;
        Sprite.tileFrames = null;
        Sprite.tileFlags = null;
        Sprite.tileMasks = null;
        Sprite.tileShapes = null;
        tileBuffer = null;
        tileGraphics = null;
        animData = null;
        layerData = null;
        tileSheets[0] = null;
        tileSheets[1] = null;
        // The mode is set to 1 before images are released. Four calls with 0 follow only if frames
        // was loaded.
        Controller.clearStage(1);
        if (images != null) {
            for (int i = 0; i < images.length; i++) {
                images[i] = null;
            }
            images = null;
        }
        bufferImage = null;
        bufferGraphics = null;
        if (frames != null) {
            for (int i = 0; i < frames.length; i++) {
                if (frames[i] != null) {
                    frames[i] = null;
                }
            }
            frames = null;
            Controller.clearStage(0);
            Controller.clearStage(0);
            Controller.clearStage(0);
            Controller.clearStage(0);
        }
        backBuffer = null;
        backGraphics = null;
        clockImage = null;
        clockGraphics = null;
        // Runs after every level reference is dropped, so the collector can reclaim them together.
        System.gc();
    }

    // Advances along the chain of path sprites and ends the level on loss or when the chain is done.
    public static final void updatePhase() {

        // Nothing advances while gameMode is 5. No input left (inputMode <= 0) ends the level as
        // lost.
        if (gameMode != 5) {
            if (GameState.inputMode <= 0) {
                enterLevel(GameState.leader, -1);

                return;
            }

            // cameraMode 3 lasts a single call: it switches to the chainCheckPending check on the next
            // call.
            if (cameraMode == 3) {
                cameraMode = 0;
                chainCheckPending = true;

                return;
            }

            if (cameraMode == 2) {
                currentNode = currentNode.next;

                if (currentNode != null) {
                    // Entries with a negative params[6] are skipped; a non-negative one is expected
                    // further along the chain.
                    while (currentNode.params[6] < 0) {
                        currentNode = currentNode.next;
                    }

                    if (currentNode != rootNode) {
                        counters[18] = rootNode.params[3];
                    }

                    counters[4] = 0;

                    currentNode.setState(4, currentNode.anchor);

                    if (selectedIndex != 0) {
                        Sprite p_fs;

                        // Finds the first sprite from here on with a non-zero params[10]; that
                        // value selects the sound, or 20 when it is negative.
                        for (p_fs = currentNode; p_fs != null && p_fs.params[10] == 0; p_fs = p_fs.next) {
                        }

                        if (p_fs != null) {
                            effectEnabled = true;
                            counters[5] = p_fs.params[7];

                            short m = p_fs.params[10];

                            if (currentNode != rootNode && counters[5] != -1) {
                                setScene((byte) 3, (m < 0) ? 20 : (int) m);
                            }

                            itemCount = 0;
                        }
                    }

                    selectedIndex = currentNode.params[10];
                    cameraMode = 0;

                    // A negative params[9] on rootNode restarts the time limit from this sprite.
                    // Otherwise the previous node's params[9] is added and counters[24] is set to 40.
                    if (rootNode.params[9] < 0) {
                        levelTimeLimit = currentNode.params[9];
                    } else if (currentNode.previous != rootNode) {
                        levelTimeLimit += currentNode.previous.params[9];

                        counters[24] = 40;
                    }

                    // Outside doubleMode, each step saves a checkpoint at the previous node's params[6]
                    // and ends this update.
                    if (!doubleMode) {
                        showClock = levelTimeLimit >= 0;

                        showMessage(92, (byte) 0, 0);
                        saveCheckpoint(currentNode.previous.params[6]);

                        return;
                    }
                }
            } else if (chainCheckPending) {
                chainCheckPending = false;
                cameraMode = 2;

                short linkedIndex = currentNode.params[6];

                // Follows the params[6] indices through levelSprites. Any result of -1 ends the level
                // as lost, and any result other than 1 keeps cameraMode at 0 so the chain is
                // checked again. The walk stops at a null entry or a negative or out-of-range
                // index.
                while (linkedIndex >= 0 && levelSprites[linkedIndex] != null) {
                    int linkedResult = levelSprites[linkedIndex].result;

                    if (linkedResult == -1) {
                        enterLevel(levelSprites[linkedIndex], -1);

                        break;
                    }

                    if (linkedResult != 1) {
                        cameraMode = 0;
                    }

                    if (levelSprites[linkedIndex].params.length < 7 ||
                            (linkedIndex = levelSprites[linkedIndex].params[6]) >= levelSprites.length) {
                        break;
                    }
                }

                // All linked sprites reported 1, so the current sprite runs its states. If it is
                // the last one in the chain, the level is won.
                if (cameraMode == 2) {
                    if (currentNode != rootNode) {
                        currentNode.setState(1, currentNode.anchor);
                        currentNode.setState(2, currentNode.anchor);
                        currentNode.setState(3, currentNode.anchor);
                        currentNode.setState(5, currentNode.anchor);
                    }

                    if (currentNode.next == null) {
                        if (bonusFlag) {
                            enterLevel(null, 1);

                            return;
                        }

                        enterLevel(GameState.leader, 1);

                        return;
                    }
                }

                return;
            }
        }
    }

    /**
     * A non-null sprite clears the camera trail and glides toward that sprite over 4 frames.
     * cameraMode is still the old value when startGlide checks it. mode 1 ends the level as won
     * and -1 as lost; counters[15] becomes 1 for a win and 2 otherwise.
     */
    public static final void enterLevel(Sprite sprite, int mode) {

        if (sprite != null) {
            trailCount = 0;
            trailIndex = 0;
            startGlide(sprite.posX, sprite.posY, 4);
        }

        GameState.pendingTarget = null;
        GameState.active = false;
        counters[15] = (mode == 1) ? 1 : 2;
        cameraMode = mode;
        gameFinished = false;
        stopMusic(0);

        if (mode == 1) {
            computeScore();

            // Only a higher resultData[6] replaces the stored best for this level.
            if (levelScores[levelIndex] < resultData[6]) {
                levelScores[levelIndex] = resultData[6];
            }

            // difficultyNotice is derived from unlockedLevel before unlockedLevel is raised below. It stays
            // unchanged from 4 upward.
            if (unlockedLevel < 1) {
                difficultyNotice = 0;
            } else if (unlockedLevel < 4) {
                difficultyNotice = 1;
            }

            // Unlocks the next level, capped at the last one and never lowered. For example,
            // levelIndex 3 with levelCount 10 gives at least 4.
            if (!compactHud) {
                unlockedLevel = (byte) Math.max(unlockedLevel,
                        Math.min(levelIndex + 1, levelCount - 1));
                continueLevel = (byte) Math.min(levelIndex + 1,
                        levelCount - 1);
            }

            // Saved only after the score and unlock values above are updated.
            saveSettings();
            updateMenuRows();
            playMusic(14);
            setScene((byte) 5, 20);
        } else if (mode == -1) {
            playMusic(13);
            setScene((byte) 5, 50);
        }

        counters[6] = 0;
        counters[10] = 0;
        counters[2] = 0;
    }


    public static final void loadTables() {

        // 打开流
        try {
            DataInputStream t_input;

            // Every language reads the same "/c" resource.
            if (language == 1) {
                t_input = new DataInputStream(
                        "/c".getClass()
                            .getResourceAsStream("/c"));
            } else if (language == 2) {
                t_input = new DataInputStream(
                        "/c".getClass()
                            .getResourceAsStream("/c"));
            } else {
                t_input = new DataInputStream(
                        "/c".getClass()
                            .getResourceAsStream("/c"));
            }

            // The stream holds the level count, one size per level, then the frame table count,
            // and each table's length followed by its entries. Any read failure ends loading
            // silently and leaves whatever was filled so far.
            levelCount = readNumber(t_input, 1);
            levelSizes = new short[levelCount];
            for (int t_count = 0; t_count < levelCount; t_count++) {
                levelSizes[t_count] = (short) readNumber(t_input, 1);
            }

            // 读地图数据
            int t_max = readNumber(t_input, 3);
            frameData = new short[t_max][];
            for (int t_count = 0; t_count < t_max; t_count++) {
                // 先回收下资源
                System.gc();

                // 读入这个地图的大小
                int t_sideTableNum = readNumber(t_input, 3);

                // 读入数据
                frameData[t_count] = new short[t_sideTableNum];
                for (int t_count2 = 0; t_count2 < t_sideTableNum;
                        t_count2++) {
                    frameData[t_count][t_count2] = (short) readNumber(
                                t_input, 1);
                }
            }

            // 关闭流
            t_input.close();
        } catch (Exception t_e) {
        }
    }

    public static final void prepareScene() {

        // With no current sprite, or when it is rootNode, resultData[7] gets 77.
        if ((currentNode != null) && (currentNode != rootNode)) {
            resultData[7] = currentNode.params[7];
        } else {
            resultData[7] = 77;
        }

        counters[6] = 0;

        menuCursor = 0;

        stopMusic(0);
        setScene((byte) 30);
    }

    // Moves the camera: follows the target sprite, walks the camera trail or applies a
    // pending glide, then refreshes clipBounds.
    public static final void updateCamera() {

        if (cameraTarget != null) {
            cameraX = (short) (cameraTarget.posX - LayoutConstants.centerX);
            cameraY = (short) (cameraTarget.posY - LayoutConstants.centerY);

            if (!enemyVisible) {
                if (cameraX < 0) {
                    cameraX = 0;
                } else if (cameraX > maxCameraX) {
                    cameraX = maxCameraX;
                }

                if (cameraY < 0) {
                    cameraY = 0;
                } else if (cameraY > maxCameraY) {
                    cameraY = maxCameraY;
                }
            }

            GameState.cursor.posX = (short) Math.max(cameraX,
                    GameState.cursor.posX);
            GameState.cursor.posX = (short) Math.min(GameState.cursor.posX,
                    cameraX + LayoutConstants.SCREEN_W);
            GameState.cursor.posY = (short) Math.max(cameraY,
                    GameState.cursor.posY);
            GameState.cursor.posY = (short) Math.min(GameState.cursor.posY,
                    cameraY + LayoutConstants.CONTENT_H);
        } else if (trailIndex < trailCount) {
            // Either key jumps straight to the final point, which is the original view centre. The
            // view is fully redrawn, and the next frame's clamping keeps it inside the map.
            if (takeInput(131072, true) || takeInput(262656, true)) {
                trailIndex = trailCount - 1;
                cameraX = (short) (trailXs[trailIndex] - LayoutConstants.centerX);
                cameraY = (short) (trailYs[trailIndex] - LayoutConstants.centerY);
                holdTimer = -1;

                fullRedraw = true;
            }

            if (counters[5] == 0) {
                counters[16] = trailIds[trailIndex];
            }

            deltaX = trailXs[trailIndex] - LayoutConstants.centerX - cameraX;
            deltaY = trailYs[trailIndex] - LayoutConstants.centerY - cameraY;

            absDx = Math.abs(deltaX);
            absDy = Math.abs(deltaY);

            // Each frame covers half the remaining distance, and the longer axis is capped at 20
            // with the shorter one scaled to match. For example, dx 100 and dy 30 become 50 and
            // 15, then 20 and 6.
            if (absDx > 1) {
                absDx >>= 1;
            }

            if (absDy > 1) {
                absDy >>= 1;
            }

            if (absDx >= absDy) {
                if (absDx > 20) {
                    absDy = 20 * absDy / absDx;
                    absDx = 20;
                }
            } else if (absDy > 20) {
                absDx = 20 * absDx / absDy;
                absDy = 20;
            }

            if (deltaX < 0) {
                deltaX = -absDx;
            } else {
                deltaX = absDx;
            }

            if (deltaY < 0) {
                deltaY = -absDy;
            } else {
                deltaY = absDy;
            }

            setScene((byte) 4, 0);

            cameraX += deltaX;
            cameraY += deltaY;

            // An axis stopped at the map edge zeroes its delta, so a point beyond the edge still
            // counts as reached.
            if (cameraX < 0) {
                cameraX = 0;
                deltaX = 0;
            } else if (cameraX > maxCameraX) {
                cameraX = maxCameraX;
                deltaX = 0;
            }

            if (cameraY < 0) {
                cameraY = 0;
                deltaY = 0;
            } else if (cameraY > maxCameraY) {
                cameraY = maxCameraY;
                deltaY = 0;
            }

            // On reaching a point, the camera waits 15 frames at intermediate points and moves on
            // at once at the last one. holdTimer is -1 while moving, so this only arms on arrival.
            if ((deltaX == 0) && (deltaY == 0)) {
                if (holdTimer < 0) {
                    if (trailIndex == (trailCount - 1)) {
                        holdTimer = 0;
                    } else {
                        holdTimer = 15;
                    }
                }

                if (holdTimer >= 0) {
                    if (holdTimer == 0) {
                        // After the wait at the last real waypoint, the camera snaps back to the
                        // starting view instead of scrolling there.
                        if (trailIndex == (trailCount - 2)) {
                            trailIndex = trailCount - 1;
                            cameraX = (short) (trailXs[trailIndex] -
                                    LayoutConstants.centerX);
                            cameraY = (short) (trailYs[trailIndex] -
                                    LayoutConstants.centerY);
                            holdTimer = -1;

                            fullRedraw = true;
                        }

                        advanceTrail();
                    }

                    // Drops to -1 right after advancing, so the next arrival rearms the wait.
                    holdTimer--;
                }
            }
        } else {
            trailIndex = 0;
            trailCount = 0;

            if (glideSteps >= 0) {
                pushX += stepX;
                pushY += stepY;

                glideDistanceX -= stepX;
                glideDistanceY -= stepY;
                glideSteps--;

                // After the planned frames, one more step carries the remainder, again rounded to
                // an even number. For the distance of 101: 4×24 = 96, the remainder 5 gives a
                // final step of 4, and 1 pixel is never applied.
                if (glideSteps == 0) {
                    stepX = (glideDistanceX / 2) << 1;
                    stepY = (glideDistanceY / 2) << 1;
                }
            }

            if (pushX != 0) {
                pushX += cameraX;

                // The glide is clamped to the map unless GameState.cameraMode is 2. A step of 0
                // leaves the camera untouched.
                if (GameState.cameraMode != 2) {
                    pushX = Math.min(maxCameraX, pushX);
                    pushX = Math.max(pushX, 0);
                }

                cameraX = (short) pushX;
                pushX = 0;
            }

            if (pushY != 0) {
                pushY += cameraY;

                if (GameState.cameraMode != 2) {
                    pushY = Math.min(maxCameraY, pushY);
                    pushY = Math.max(pushY, 0);
                }

                cameraY = (short) pushY;
                pushY = 0;
            }
        }

        clipBounds[0] = cameraX;
        clipBounds[1] = cameraY;
        clipBounds[2] = (short) (cameraX + LayoutConstants.SCREEN_W);
        clipBounds[3] = (short) (cameraY + LayoutConstants.CONTENT_H);
    }

    public static final void advanceTrail() {

        if (++trailIndex >= trailCount) {
            setScene((byte) 0, 0);

            trailIndex = 0;
            trailCount = 0;
        }
    }

    /**
     * Plans a camera glide that centres (tx, ty) over `time` frames. It does nothing while a
     * sprite is followed, when cameraMode is -1, or when time is not positive; the last case also
     * avoids dividing by zero.
     */
    public static final void startGlide(int tx, int ty, int time) {

        if ((cameraMode != -1) && (cameraTarget == null) && (time > 0)) {
            glideDistanceX = tx - cameraX - LayoutConstants.centerX;
            glideDistanceY = ty - cameraY - LayoutConstants.centerY;

            glideSteps = time;
            // Steps are rounded toward zero to an even number, so the camera moves in 2-pixel
            // units. For example, a distance of 101 over 4 frames gives 101/4/2<<1 = 24 per frame.
            stepX = (glideDistanceX / glideSteps / 2) << 1;
            stepY = (glideDistanceY / glideSteps / 2) << 1;
        }
    }

    public static final void clearCounters() {

        counters[3] = 0;
        counters[20] = 0;
    }

    // Inserts a waypoint before the last one of the camera trail (at most 7 points);
    // the first call also stores the current view centre as the starting point.
    public static final void addTrailPoint(int x, int y, int id) {

        // trailXs, trailYs and trailIds need at least 7 entries, because index trailCount reaches
        // 6. Points beyond that are ignored, as are all points while gameMode is 5.
        if (gameMode != 5 && trailCount < 7) {
            int t_slot;

            // The first call puts the current view centre in slot 0 and then recurses to insert
            // the real point in front of it. The view centre therefore always stays the last
            // entry, and the camera returns there when the trail ends. deltaX and deltaY only
            // carry the caller's point across the recursion; updateCamera recomputes them every
            // frame.
            if (trailCount == 0) {
                deltaX = x;
                deltaY = y;
                x = cameraX + LayoutConstants.centerX;
                y = cameraY + LayoutConstants.centerY;
                t_slot = 0;
            } else {
                // Moves the last entry up one slot so the new point goes just before it. For
                // example, [A, C] plus B gives [A, B, C].
                trailXs[trailCount] = trailXs[trailCount - 1];
                trailYs[trailCount] = trailYs[trailCount - 1];
                trailIds[trailCount] = trailIds[trailCount - 1];
                t_slot = trailCount - 1;
            }

            trailXs[t_slot] = (short) x;
            trailYs[t_slot] = (short) y;
            trailCount++;

            if (trailCount == 1) {
                trailIds[t_slot] = -1;
                addTrailPoint(deltaX, deltaY, id);

                return;
            }

            trailIds[t_slot] = (byte) id;
        }
    }

    /**
     * Each table holds a count followed by 10 slots of three ints, so it needs 31 ints. Type 3 is
     * ignored while focusSprite is set. When all 10 slots are taken, the effect is dropped.
     */
    public static final void addEffectSlot(int type, short x, short y,
        int frame) {

        int[] t_slots;

        if (type == 0) {
            t_slots = enemyScores;
        } else if (type == 3) {
            if (focusSprite != null) {
                return;
            }

            t_slots = effectSlots;
        } else {
            t_slots = effectSlotsB;
        }

        for (int i = 0; i < 10; i++) {
            int t_base = i * 3;

            if (t_slots[t_base + 3] == -1) {
                t_slots[t_base + 1] = x;
                t_slots[t_base + 2] = y;
                t_slots[t_base + 3] = frame;

                t_slots[0]++;

                return;
            }
        }
    }

    /**
     * Culls sprites against the camera. Kind 50 and sprites in state 2 are always drawn. The
     * margin is 16 px by default, 120 for kind 7 and 32 for kind 39.
     */
    public static final boolean isOnScreen(Sprite sprite) {

        if ((sprite.type == 50) || (sprite.state == 2)) {
            return true;
        }

        int t_expand = 16;

        if (sprite.type == 7) {
            t_expand = 120;
        } else if (sprite.type == 39) {
            t_expand = 32;
        } else if ((sprite.type == 57) ||
                    (sprite.type == 60) ||
                    (sprite.type == 59) ||
                    (sprite.type == 83) ||
                    (sprite.type == 55) ||
                    (sprite.type == 64)) {
            return rectsOverlap(clipBounds, sprite.getBounds());
        } else if (sprite.type == 68) {
            // Kind 68 is tested as an 80 by 40 box centred on its position.
            short[] t_bounds = new short[4];
            t_bounds[0] = (short) (sprite.posX - 40);
            t_bounds[1] = (short) (sprite.posY - 20);
            t_bounds[2] = (short) (sprite.posX + 40);
            t_bounds[3] = (short) (sprite.posY + 20);

            return rectsOverlap(clipBounds, t_bounds);
        }

        // The margin gets an extra 16 px on the left and bottom. For example, with cameraX 0 and
        // the default margin, x must lie strictly between -32 and 256.
        return (sprite.posX > (cameraX - t_expand - 16)) &&
            (sprite.posX < (cameraX + LayoutConstants.SCREEN_W + t_expand)) &&
            (sprite.posY > (cameraY - t_expand)) &&
            (sprite.posY < (cameraY + LayoutConstants.CONTENT_H + t_expand + 16));
    }

    public static final void paintScene(Graphics g) {

        // Subtracting these converts map coordinates to screen coordinates.
        viewOffsetX = cameraX - LayoutConstants.headerOffset;
        viewOffsetY = cameraY - LayoutConstants.headerHeight;

        drawMap(g);

        if (screenMode == 30) {
            return;
        }

        // The clip is set only when camera clamping is in force; otherwise sprites may draw
        // outside the view.
        if (!enemyVisible) {
            g.setClip(LayoutConstants.headerOffset, LayoutConstants.headerHeight,
                LayoutConstants.SCREEN_W, LayoutConstants.CONTENT_H);
        }

        GameState.showClock = true;

        // Walk the linked draw order and paint the sprites inside the view
        for (short t_sortableOrder = firstIndex; t_sortableOrder >= 0;
            t_sortableOrder = activeSpriteKeys[t_sortableOrder]) {
            // The walk starts at firstIndex and follows activeSpriteKeys as next links until a
            // negative key, so later entries paint on top.
            Sprite t_sprite = drawSlots[t_sortableOrder];

            if (isOnScreen(t_sprite)) {
                t_sprite.paint(g);
            }
        }

        if (selecting && (secondHighlight != null)) {
            drawHighlights(g);
        }

        drawMarkers(g);

        if (GameState.active && (GameState.leader != null) &&
                (GameState.leader.status != 8) &&
                (GameState.leader.status != 9)) {
            if ((GameState.overlay.flags & 512) != 0) {
                GameState.overlay.paint(g, false);
            }

            GameState.cursor.paint(g, false);
        }

        System.currentTimeMillis();

        if (!doubleMode) {
            drawNearbyMarkers(g);
        }

        drawHud(g);

        clearCounters();

        // Set by paintSlots when an effectSlots entry finishes; counters[7] is raised once for it
        // here.
        if (dirtyFlag) {
            counters[7] = 1;
            dirtyFlag = false;
        }

        if (selecting || (counters[19] == 3)) {
            drawHint(g);
        }
    }

    // Each slot takes three ints after the count in slots[0]: x, y and a frame word
    // (animation in the high byte, frame in the low byte), or -1 when free.
    public static final void paintSlots(int[] slots, Sprite p, int type,
        Graphics g, boolean shift) {

        // slots needs 1 + 3×type ints. For example, a frame word of 515 draws animation 2, frame
        // 3.
        if (slots[0] > 0) {
            int x;
            int y;
            int frame;

            for (int i = 0; i < type; ++i) {
                int slot = i * 3;
                x = slots[slot + 1];
                y = slots[slot + 2];

                frame = slots[slot + 3];

                if (frame != -1) {
                    p.setAnimation(((frame & 65280) >> 8), (frame & 255), x, y);
                    p.paint(g, shift);
                    p.advance();
                    // Advancing the frame word moves to the next frame. A finished animation frees
                    // the slot and lowers the count.
                    slots[slot + 3]++;

                    if (p.finished) {
                        slots[slot + 3] = -1;
                        p.finished = false;
                        --slots[0];

                        if (slots == effectSlots) {
                            dirtyFlag = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows hint entries from left up to, but not including, left + t_len. setHint(-1, 0) hides
     * the bar.
     */
    public static final void setHint(int left, int t_len) {

        hintIndex = left;
        hintEnd = t_len + hintIndex;
        hintTicks = 0;
        hintChars = 0;
    }

    public static final void paintHintBar(Graphics g) {

        // Languages 1 and 2 draw the bar 10 px higher.
        if (language == 1) {
            hudOffset = -10;
        } else if (language == 2) {
            hudOffset = -10;
        } else {
            hudOffset = 0;
        }

        int t_screenY = LayoutConstants.headerHeight + LayoutConstants.CONTENT_H - 12 +
            hudOffset;
        // Together with the increment below, hintTicks rises by 2 per frame. It stays even, so hintTicks % 6
        // hits 0 every third frame.
        hintTicks++;


        if (hintIndex >= 0) {
            int t_count = 0;
            int t_index = hintIndex;
            short[] t_lens;

            // If either bit of 33792 is set, the entry comes from frameIndexB, and only the low 10
            // bits of hintIndex are used as the index.
            if ((hintIndex & 33792) != 0) {
                t_lens = frameIndexB;
                t_index &= 1023;
            } else {
                t_lens = changedFlags;
            }

            if (t_lens != null) {
                // The tables hold start offsets, so an entry's length is the next offset minus
                // this one.
                t_count = t_lens[t_index + 1] - t_lens[t_index];
            }

            hintTicks++;

            if ((hintTicks % 6) == 0) {
                hintChars++;

                // One more character appears every third frame. Past the end, hintChars drops to
                // -10, and the full text stays for 10 more steps before the next entry starts.
                if (hintChars > t_count) {
                    hintChars = -10;
                } else if (0 == hintChars) {
                    hintIndex++;

                    if (hintIndex >= hintEnd) {
                        setHint(-1, 0);
                    }
                }
            }

            // 文字闪烁效果
            if (hintIndex >= 0) {
                int t_max = hintChars;

                if (hintChars < 0) {
                    // While hintChars is negative, the limit of 400 draws the whole entry.
                    t_max = 400;
                }

                // A shadow copy is drawn 1 px lower first. The second call returns the x where the
                // text ends, which places the cursor.
                drawTextStyled(g, hintIndex, 0, t_max, 6,
                        t_screenY + 1, 20, 0, 3, -1);

                int t_screenX = drawTextStyled(g, hintIndex, 0, t_max, 5,
                        t_screenY, 20, 0, 0, -1);

                // hintTicks is always even, so the white cursor block shows on two frames out of every
                // three.
                if ((hintTicks % 6) < 3) {
                    g.setColor(16777215);
                    g.fillRect(t_screenX, t_screenY, 10, 12);
                }
            }
        }
    }

    /**
     * Word-wraps a text id into the box, and '#' forces a break without being drawn. Returns true
     * for id -1 or when the last line lies above y. Returns false while any line is inside or
     * below the box.
     */
    public static final boolean drawWrapped(Graphics gr, int textId, int scrollY, int x,
            int y, int width, int height, int line_space, int anchor, int font,
            int glyph_set, int text_width)
    {
    	// In modes 1 and 2 the wrap width is 20 px narrower, while the clip below is 240 px wide.
    	if(language == 1)
    		width -= 20;
    	else if(language == 2){
    		width -= 20;
    	} else {
    		width += 0;
    	}
        if(textId == -1)
            return true;
        String text;
        int idx = textId;
        // Either bit 0x8000 or 0x0400 selects extraStrings by the low 10 bits. For example, 0x8005
        // gives extraStrings[5] and 0x0005 gives labels[5].
        if((textId & 0x8400) != 0)
            text = extraStrings[textId & 0x3ff];
        else
            text = labels[idx];
        if(language == 1 || language == 2)
        gr.setClip(x, y - 1, 240, height);
        else
        	gr.setClip(x, y, width, height);
        int len = text.length();
        int firstInLine_idx = 0;
        int maxWidth = 0;
        int lastWordEnd = 0;
        int lineIdx = 0;
        int xShift = 0;
        int yShift = 0;
        int firstInPrev_idx = -1;
        int lastWordInPrev_idx = -1;
        if((anchor & 1) != 0)
            xShift = width >> 1;
        else
        if((anchor & 8) != 0)
            xShift = width;
        if((anchor & 2) != 0 || (anchor & 0x40) != 0)
            yShift = height >> 1;
        int curY = 0;
        int i = 0;
        do
        {
            if(i >= len)
                break;
            char c = text.charAt(i);
            boolean newLine = false;
            boolean oneWord = false;
            if(c == ' ')
                lastWordEnd = i;
            if(c == '#')
            {
                newLine = true;
                lastWordEnd = i;
            } else
            {
                maxWidth += measureChar(c, font, text_width);
            }
            // In modes 1 and 2 an overflow breaks at the current character instead of the last
            // space.
            if(maxWidth >= width)
            	if(language == 1 || language == 2){
            		newLine = true;
            		oneWord = true;
            		lastWordEnd = i;
            	}
            	else
            		newLine = true;
            // The last character ends the final line with lastWordEnd = len, so the tail is
            // included.
            if(!newLine && i == len - 1){
                newLine = true;
                lastWordEnd = i + 1;
            }
            if(newLine)
            {
                // If this line has no space yet, break at the current character so a long word
                // still ends the line.
                if(lastWordEnd < firstInLine_idx)
                    lastWordEnd = i;
                curY = y + scrollY + yShift + lineIdx * line_space;
                // When vertically centered, each further line moves the block up half a line.
                // Lines are therefore drawn one step late, at their final position. The current
                // line is drawn directly only if it is the last one or no centering applies.
                if(((anchor & 2) != 0 || (anchor & 0x40) != 0) && yShift != 0)
                {
                    curY -= line_space >> 1;
                    yShift -= line_space >> 1;
                }
                if(yShift != 0 && firstInPrev_idx != -1)
                {
                    int prevLineY = curY - line_space;
                    if(lastWordEnd < len)
                    if((anchor & 2) != 0 || (anchor & 0x40) != 0)
                        prevLineY -= line_space >> 1;
                    if(prevLineY >= y)
                    {
						drawTextStyled(gr, textId, firstInPrev_idx, lastWordInPrev_idx, x + xShift, prevLineY, anchor, font, glyph_set, text_width);
                    }
                }
                // Once a line starts below the box, no later line can be visible.
                if(curY > y + height)
                    return false;
                firstInPrev_idx = firstInLine_idx;
                lastWordInPrev_idx = lastWordEnd;
                if(curY + line_space >= y && (lastWordEnd >= len || yShift == 0))
                	drawTextStyled(gr, textId, firstInLine_idx, lastWordEnd, x + xShift, curY, anchor, font, glyph_set, text_width);
                // Japanese only
                if(oneWord){
                	// Here the character at the break starts the next line instead of being
                	// skipped.
                	firstInLine_idx = lastWordEnd;
                	i = lastWordEnd;
                }
                else{
                	firstInLine_idx = lastWordEnd + 1;
                	// Rewinding to the break makes the carried-over word get measured again on the
                	// next line. firstInLine_idx skips the space or '#'.
                	i = lastWordEnd;
                }
                maxWidth = 0;
                lineIdx++;
            }
            i++;
        } while(true);
        if(curY + line_space < y)
            return true;
        else
            return false;
    }
    
	/**
	 * Counts lines by the same '#', space and overflow rules, but uses width as passed. An empty
	 * text gives 1. With enough width, "ab#cd" gives 2: the '#' adds one, and the forced break at
	 * the last character nets zero.
	 */
	public static final int measureLines(int textId, int font, int width, int text_width) {
		int result = 0;
		if(textId == -1)
			return 0;
		String text;
		int idx = textId;
		if((textId & 0x8400) != 0)
			text = extraStrings[textId & 0x3ff];
		else
			text = labels[idx];
		int maxWidth = 0;
		int lastWordEnd = 0;
		int lineStart = 0;
		int nextLineSpace = 1;
		int len = text.length();
		char c;
		for (int i = 0; i < len; i++) {
			c = text.charAt(i);
			boolean newLine = false;
			if(c == ' ')
			  lastWordEnd = i;
			if(c == '#')
			{
			    newLine = true;
			    lastWordEnd = i;
			} else
			{
			    maxWidth += measureChar(c, font, text_width);
			}
			if(maxWidth >= width)
			{
				newLine = true;
				if((language == 1 || language == 2) && c != '#'){
					lastWordEnd = i + 1;
				}
			}
			if(!newLine && i == len - 1){
			    newLine = true;
			    lastWordEnd = i + 1;
			    nextLineSpace--;
			}
			if(newLine){
				// As in drawing, a line with no space yet breaks at the current character.
				if(lastWordEnd < lineStart)
					lastWordEnd = i;
				lineStart = lastWordEnd + 1;
				maxWidth = 0;
				nextLineSpace++;
				i = lastWordEnd;
			}
		}
		result = nextLineSpace;
		return result;
	}

// Draws the text with a typewriter effect that advances every revealDelay frames
public static final int drawScrollingText(Graphics gr, int textId, int scrollY, int x,
            int y, int width, int height, int line_space, int anchor, int font,
            int glyph_set, int revealDelay){
	// Returns 1 for id -1, when the next word would not fit in the box, or when the typed line is
	// above y. Returns 0 once the last line is reached, and -1 otherwise.
	if(textId == -1)
		return 1;
	int result = 0;
	String text;
	int idx = textId;
	if((textId & 0x8400) != 0)
		text = extraStrings[textId & 0x3ff];
	else
		text = labels[idx];
	int len = text.length();
	if(language == 1 || language == 2)
		gr.setClip(x, y - 3, 240, height);
	else
		gr.setClip(x, y, width, height);
	int firstInLine_idx = 0;
	int maxWidth = 0;
	int lastWordEnd = 0;
	int lineIdx = 0;
	int xShift = 0;
	int yShift = 0;
	int firstInPrev_idx = -1;
	int lastWordInPrev_idx = -1;
	if((anchor & 1) != 0)
	    xShift = width >> 1;
	else
	if((anchor & 8) != 0)
	    xShift = width;
	if((anchor & 2) != 0 || (anchor & 0x40) != 0)
	    yShift = height >> 1;
	int curY = 0;
	boolean revealing = false;
	int i = 0;
	// i runs up to len inclusive, so the end of the text acts as a final word end. '.' is used at
	// i == len so charAt stays in range.
	while(i <= len) {
	    char c = '.';
	    if(i < len)
	        c = text.charAt(i);
	    boolean newLine = false;
	    if(language != 1 && language != 2)
	    {
		    if(c == ' ' || i == len)
		    {
		        lastWordEnd = i;
		        if(i > revealWordEnd)
		        {
		            curY = y + yShift + lineIdx * line_space - scrollY;
		            if(curY + line_space > y + height)
		                return 1;
		            // Reveal progress lives in statics across calls and only advances when
		            // frameCounter is a multiple of revealDelay. A zero revealDelay throws
		            // ArithmeticException.
		            if(menuFrame % revealDelay == 0)
		            {
		                if(revealPos < revealLineStart)
		                    revealPos = revealLineStart;
		                else
		                    revealPos = revealWordEnd;
		                revealWordEnd = i;
		            }
		            revealing = true;
		        } else if(i > revealPos && revealPos < revealWordEnd)
		        {
		            revealing = true;
		        }
		    }
		    if(c == '#')
		    {
		        newLine = true;
		        lastWordEnd = i;
		    } else
		    {
		        maxWidth += measureChar(c, font, -1);
		    }
		    // While a word is being revealed the line does not break; the loop falls through and
		    // draws the partial line instead.
		    if(!revealing && (maxWidth >= width || i == len))
		        newLine = true;
	    } else
	    {
		    if(c == '#')
		    {
		        newLine = true;
		        lastWordEnd = i;
		    } else
		    {
		        maxWidth += measureChar(c, font, -1);
		    }
		    // Modes 1 and 2 count every character past width + 1 as a word end, so lines break
		    // between any characters and keep the current one.
		    if(c == ' ' || i == len || maxWidth > width + 1)
		    {
		        lastWordEnd = i + 1;
		        if(i > revealWordEnd)
		        {
		            curY = y + yShift + lineIdx * line_space - scrollY;
		            if(curY + line_space > y + height)
		                return 1;
		            if(menuFrame % revealDelay == 0)
		            {
		                if(revealPos < revealLineStart)
		                    revealPos = revealLineStart;
		                else
		                    revealPos = revealWordEnd;
		                revealWordEnd = i;
		            }
		            revealing = true;
		        } else if(i > revealPos && revealPos < revealWordEnd)
		        {
		            revealing = true;
		        }
		    }
		    if(!revealing && (maxWidth >= width + 1 || i == len))
		        newLine = true;
	    }
	    if(newLine)
	    {
	        revealing = false;
	        if(lastWordEnd < firstInLine_idx)
	            lastWordEnd = i;
	        curY = y + yShift + lineIdx * line_space - scrollY;
	        if(yShift != 0)
	        {
	            curY -= line_space >> 1;
	            yShift -= line_space >> 1;
	        }
	        if(yShift != 0 && firstInPrev_idx != -1)
	        {
	            int prevLineY = curY - line_space;
	            if(lastWordEnd < len)
	                prevLineY -= line_space >> 1;
	            if(prevLineY >= y)
	                result = drawTextStyled(gr, textId, firstInPrev_idx, lastWordInPrev_idx, x + xShift, prevLineY, anchor, font, glyph_set, -1);
	        }
	        if(curY > y + height)
	            return -1;
	        firstInPrev_idx = firstInLine_idx;
	        lastWordInPrev_idx = lastWordEnd;
	        if(curY + line_space >= y && (lastWordEnd >= len || yShift == 0))
	            result = drawTextStyled(gr, textId, firstInLine_idx, lastWordEnd, x + xShift, curY, anchor, font, glyph_set, -1);
	        if(language != 1 && language != 2)
	            firstInLine_idx = lastWordEnd + 1;
	        else
	            firstInLine_idx = lastWordEnd;
	        // revealLineStart follows each line reached. Once it reaches len, the whole text is
	        // shown.
	        revealLineStart = firstInLine_idx;
	        i = lastWordEnd;
	        maxWidth = 0;
	        lineIdx++;
	    }
	    if(!revealing || newLine)
	    {
	        i++;
	        continue;
	    }
	    // A reveal target left over from an earlier line is pulled up to the current position.
	    if(revealWordEnd < firstInLine_idx)
	        revealWordEnd = i;
	    curY = y + yShift + lineIdx * line_space - scrollY;
	    if(yShift != 0)
	        curY -= line_space >> 1;
	    if(language != 1 && language != 2)
	    {
	        // The default modes reveal two characters per call. Modes 1 and 2 reveal one, then
	        // block the calling thread for 100 ms.
	        revealPos += 2;
	        result = drawTextStyled(gr, textId, revealLineStart, revealPos, x + xShift, curY, anchor, font, glyph_set, -1);
	    } else
	    {
	        revealPos++;
	        result = drawTextStyled(gr, textId, revealLineStart, revealPos, x + xShift, curY, anchor, font, glyph_set, -1);
	        try
	        {
	            Thread.sleep(100L);
	        } catch(Exception ex)
	        {
	            System.out.println("fuck japanese");
	        }
	    }
	    // Only the line being typed is drawn this call; lines after it are skipped.
	    break;
	}
	// Cursor block after the last drawn character
	if(revealLineStart < len)
	{
	    gr.setColor(0xffffff);
	    // While text remains, a solid block sits at result, the x after the last drawn character.
	    gr.fillRect(result, curY, 6, 11);
	    if(curY + line_space < y)
	        return 1;
	    return -1;
	}
	if(menuFrame % 10 < 6)
	{
	    gr.setColor(0xffffff);
	    // The cursor blinks on for 6 of every 10 frames. Past x 234, a 6 px block would cross the
	    // 240 px edge, so it moves to the next line's start.
	    if(result > 234)
	        gr.fillRect(x, curY + line_space, 6, 11);
	    else
	        gr.fillRect(result, curY, 6, 11);
	}
	return 0;
}    

    /**
     * Returns the pixel width including spacing. Spaces are 4 px, or 5 px in modes 1 and 2, where
     * characters above 0x7F use font2. Font bit 0x10 selects glyphSets[1], and adding bit 1 makes
     * the spacing 2 px instead of 1.
     */
    private static int measureChar(int rawChar, int font, int text_width)
    {
        char ch = (char)rawChar;
        Controller set = null;
        int adj = 1;
        if((font & 0x10) != 0)
        {
            set = glyphSets[1];
            if((font & 1) != 0)
                adj = 2;
        } else
        {
            set = glyphSets[0];
        }
        if(language == 1 || language == 2){
            if(rawChar == 32)
                return 5;
            else
            if(ch > '\177')
                return font2.charWidth(ch);
            else
                return set.charWidth(glyphIndex(rawChar, font), text_width) + adj;
        }
        else{
            if(rawChar == 32)
                return 4;
            else
        	    return set.charWidth(glyphIndex(rawChar, font), text_width) + adj;
        }
    }
    
    private static int glyphIndex(int raw, int font)
    {
        if(raw == 94)
            return 141;
        if(raw == 96)
            return 139;
        if(raw == 36)
            return 140;
        if(raw == 43 && (font & 1) != 0)
            return 163;
        // Printable ASCII 33-126 maps near raw - 33. Space and anything unlisted return -1, which
        // drawTextStyled advances past as a 4 px gap.
        if(raw < 127 && raw >= 33)
        {
            if(raw <= 57 && raw >= 48)
            {
                // Digits can use a separate range. With font bits 1 and 0x20, '0' becomes 152 if
                // both low bits are set and 142 otherwise. With bit 0x10 instead, the case below
                // also gives 48 - 33 + 127 = 142.
                if((font & 1) != 0 && (font & 0x20) != 0)
                    if((font & 3) == 3)
                        return (raw + 152) - 48;
                    else
                        return (raw + 142) - 48;
            }
            if(raw == 46)
            {
                if((font & 3) == 3)
                    return 162;
            }
            if((font & 1) != 0)
            {
                if(raw <= 57 && raw >= 48 && (font & 0x10) != 0)
                    return raw - 33 + 127;
                else
                    return raw - 33;
            }
            // Without font bit 1, A-Z land on the same indices as a-z: 'A' gives 65 - 33 + 32 =
            // 64, the same as 'a' at 97 - 33.
            if(raw <= 90 && raw >= 65)
                return raw - 33 + 32;
            else
                return raw - 33;
        }
        // Accented Latin characters follow the ASCII glyphs
        int j = "\u00a1\u00bf\u00df\u00c0\u00c1\u00c2\u00c3\u00c4\u00c7\u00c8\u00c9\u00ca\u00cd\u00cf\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc".indexOf(raw);
        if(j >= 0)
        {
        	// The list continues after the last ASCII glyph, so its first entry maps to 126 - 33 +
        	// 1 = 94. With font bit 1, every entry except the first three moves up by 21.
        	int idx = j + 126 - 33 + 1;
            if((font & 1) != 0 && j > 2)
                idx += 21;
            return idx;
        }
        return -1;
    }

	public static final String lookupString(int textId)
	{
	    String text;
	    if((textId & 0x8400) != 0)
	        text = extraStrings[textId & 0x3ff];
	    else
	        text = labels[textId];
	    return text;
	}

    public static final void appendInt(int n)
    {
		textBuffer = (new StringBuffer()).append(textBuffer).append(n).toString();
    }

    public static final void appendString(int i)
    {
        String text;
        if((i & 0x8400) != 0)
            text = extraStrings[i & 0x3ff];
        else
            text = labels[i];
		textBuffer = (new StringBuffer()).append(textBuffer).append(text).toString();
    }

    public static final int drawTextAt(Graphics g, int textId, int x, int y, int anchorXY,
            int font, int glyph_set)
    {
        return drawTextStyled(g, textId, 0, 400, x, y, anchorXY, font, glyph_set, -1);
    }

    public static final int drawTextStyled(Graphics g, int textId, int startIdx, int endIdx,
            int x, int y, int anchorXY, int style, int color, int scale)
    {
        if(textId == -1)
            return x;
        String text;
        // Id -2 draws textBuffer, which appendInt and appendString build up.
        if(textId == -2)
        {
            text = textBuffer;
        } else
        {
            if((textId & 0x8400) != 0)
                text = extraStrings[textId & 0x3ff];
            else
                text = labels[textId];
        }
        if(text == null)
            return x;
        int len = text.length();
        Controller set = null;
        int adj = 1;
        if((style & 0x10) != 0)
        {
            set = glyphSets[1];
            if((style & 1) != 0)
                adj = 2;
        } else
        {
            set = glyphSets[0];
        }
        int _x = x;
        if((style & 0x10) == 0 && (style & 1) == 0)
            y -= 2;
        // Width is measured over the same startIdx..endIdx range that is drawn, so anchoring
        // applies to the substring.
        if((anchorXY & (1 | 8)) != 0)
        {
            int _w = 0;
            for(int i = startIdx; i < Math.min(endIdx, len); i++)
            {
                char c = text.charAt(i);
                int width = measureChar(c, style, scale);
                _w += width;
            }

            if((anchorXY & 1) != 0)
                _w = _w + 1 >> 1;
            _x -= _w;
        }
        set.setPalette(color);
        for(int i = startIdx; i < Math.min(endIdx, len); i++)
        {
			int glyph_id = glyphIndex(text.charAt(i), style);
			int baseGlyph = glyph_id;
	    	char c = text.charAt(i);

			// Digit glyphs switch to the scale palette and its own glyph range
			if (scale > -1) {
				// With font bit 1, '0'-'9' map to 15-24 (48 - 33 = 15). Adding 137 moves them to
				// 152-161, the alternate digit range, drawn with the scale palette.
				if (glyph_id <= 24 && glyph_id >= 15) {
					set.setPalette(scale);
					glyph_id += 137;
				}else
					set.setPalette(color);	
			}

		    // Characters above 0x7F bypass the glyph sets and are drawn with the current Graphics
		    // font. Spacing follows font2's widths.
		    if(c > '\177') {
                if(color == 0){
                       	if((screenMode == 30) || (screenMode == 25) || (screenMode == 28) || (screenMode == 29))
                       	g.setColor(0xffffff);
                       	else
                        g.setColor(0x2288bb);
                }else if(color == 3)
                    g.setColor(0xff0000);
                else{
					if(screenMode == 30)
						g.setColor(0xffff00);
					else
						g.setColor(0xffffff);
				}
				if(c == 29256 || c == 26412)
				g.drawChar(c, _x, y+2, 0);
		    	else
				g.drawChar(c, _x, y, 0);
		    	_x += font2.charWidth(c);
            } else
            if(glyph_id >= 0 && glyph_id < set.glyphCount)
            {
                if((language == 1 || language == 2) && 
                       screenMode != 15 && screenMode != 21 &&
                	   screenMode != 25 && screenMode != 0 &&
             	   	   screenMode != 28 && screenMode != 29
                		){
                	if(c >= '0' && c <= '9' || c == '-'){
							set.drawFrame(g, glyph_id, _x, y-4, 0);
					}else{	
                set.drawFrame(g, glyph_id, _x, y, 0);
                	}
                } else{		
							set.drawFrame(g, glyph_id, _x, y, 0);
				}
                // The advance uses the unshifted glyph, so switched digits keep the width that
                // measureChar reported for them.
                _x += set.charWidth(baseGlyph, scale) + adj;
            } else
            {
                _x += 4;
            }
        }

        // The result is the x just past the text plus one spacing step.
        _x += adj;
        return _x;
    }

    public static final void fillScreen(Graphics g, int color, boolean clip)
    {
        g.setColor(color);
        if(clip)
        {
            g.setClip(LayoutConstants.headerOffset, LayoutConstants.headerHeight, LayoutConstants.SCREEN_W, LayoutConstants.CONTENT_H);
            g.fillRect(LayoutConstants.headerOffset, LayoutConstants.headerHeight, LayoutConstants.SCREEN_W, LayoutConstants.CONTENT_H);
        } else
        {
            g.setClip(0, 0, 240, 320);
            g.fillRect(0, 0, 240, 320);
        }
    }

    public static final void drawDoubleBar(Graphics g, int x, int y, int length, int length2, int color, int color2)
    {
        g.setClip(LayoutConstants.headerOffset, LayoutConstants.headerHeight, LayoutConstants.SCREEN_W, LayoutConstants.CONTENT_H);
        // The color2 bar at full length goes first, and the color bar at length2 covers its start.
        g.setColor(color2);
        g.fillRect(x, y, length, 2);
        g.setColor(color);
        g.fillRect(x, y, length2, 2);
    }

    public static final void drawBarWithFrame(Graphics g, int x, int y, int length, int length2, int color)
    {
        g.setClip(LayoutConstants.headerOffset, LayoutConstants.headerHeight, LayoutConstants.SCREEN_W, LayoutConstants.CONTENT_H);
        g.setColor(color);
        g.fillRect(x, y, length2, 4);
        g.setColor(0xff888888);
        // drawRect spans one pixel more than its size, so the frame covers length + 1 by 5 pixels
        // around the 4 px fill.
        g.drawRect(x, y, length, 4);
    }

    private static void fillPaletteAlt()
    {
        // 8 bands of 20 rows, each row holding a left and a right inset: 8 * 20 * 2 = 320. Each
        // inset is random 0-49, plus 20 per band, plus (i - 10)^2, so row 0 sits 100 px further in
        // than row 10.
        paletteAlt = new int[320];
        int idx = 0;
        for(int j = 0; j < 8; j++)
            for(int i = 0; i < 20; i++)
            {
                int alt_j = i - 10;
                if(alt_j < 0)
                    alt_j = -alt_j;
                alt_j *= alt_j;
                paletteAlt[idx++] = Math.abs(random.nextInt() % 50) + j * 20 + alt_j;
                paletteAlt[idx++] = Math.abs(random.nextInt() % 50) + j * 20 + alt_j;
            }

    }

    /**
     * Draws the first j bands on rows 150-169, each over the previous one, and alt_j * 10 widens
     * every row on both sides. j must not exceed 8, and palette needs j colors. Rows whose insets
     * cross are skipped.
     */
    private static void drawPaletteBands(Graphics g, int j, int alt_j)
    {
        int idx = 0;
        for(int k = 0; k < j; k++)
        {
            g.setColor(palette[k]);
            for(int i = 0; i < 20; i++)
            {
                int x = paletteAlt[idx++] - alt_j * 10;
                int x1 = (240 - paletteAlt[idx++]) + alt_j * 10;
                if(x1 >= x)
                    g.drawLine(x, 150 + i, x1, 150 + i);
            }

        }

    }

    private static boolean paintIntro(Graphics g)
    {
        if(introPhase == 2)
        {
            fillScreen(g, 0, false);
            fillPaletteAlt();
        }
        if(introPhase >= 3 && introPhase <= 11)
            fillScreen(g, 0, false);
        // Phases 3-6 show 2, 4, 6 and 8 bands while the spread shrinks from 14 to 2, i.e. 140 to
        // 20 px. Phases 7-10 repeat those counts with the spread growing from 2 to 8.
        if(introPhase >= 3 && introPhase <= 6)
        {
            int j1 = (introPhase - 2) << 1;
            drawPaletteBands(g, j1, 2 * (9 - j1));
        }
        if(introPhase >= 7 && introPhase <= 10)
        {
            int k = (introPhase - 6) << 1;
            drawPaletteBands(g, k, k);
        }
        // Past phase 11 the inset table is dropped and false is returned.
        if(introPhase > 11)
        {
            paletteAlt = null;
            fillScreen(g, 0, false);
            return false;
        } else
        {
            return true;
        }
    }

    // Steps along the segment in 12-bit fixed point until a tile value exceeds hitParam
    public static final boolean sweepLine(int x1, int y1, int x2, int y2, int hitParam, int hitType, int outHit[])
    {
        deltaX = x2 - x1;
        deltaY = y2 - y1;
        // Two samples per tile along the longer axis, plus one so the last step lands on the end
        // point. With tileShift 4, deltaX 40 and deltaY -10: 40 >> 4 = 2, count = 5, and adv_x =
        // (40 << 12) / 5 = 32768, which is 8 px per step.
        int count = Math.max(Math.abs(deltaX) >> tileShift, Math.abs(deltaY) >> tileShift) << 1;
        count++;
        // Coordinates and deltas are shifted left by 12, so they must stay within ±524287 to avoid
        // int overflow.
        int adj_x = x1 << 12;
        int adj_y = y1 << 12;
        outHit[0] = adj_x;
        outHit[1] = adj_y;
        int adv_x = (deltaX << 12) / count;
        int adv_y = (deltaY << 12) / count;
        // The probe runs one step ahead of outHit, so on a hit outHit holds the last sample before
        // the blocking one, returned in whole pixels.
        adj_x += adv_x;
        adj_y += adv_y;
        for(int i = 0; i < count - 1; i++)
        {
            adj_x += adv_x;
            adj_y += adv_y;
            outHit[0] += adv_x;
            outHit[1] += adv_y;
            if(getCollision(adj_x >> 12, adj_y >> 12, true, hitType) > hitParam)
            {
                outHit[0] >>= 12;
                outHit[1] >>= 12;
                return true;
            }
        }

        // With no hit the exact end point is reported, so rounding in adv_x and adv_y never shows
        // up in the result.
        outHit[0] = x2;
        outHit[1] = y2;
        return false;
    }

    /**
     * rect is {left, top, right, bottom}, and every edge is inclusive.
     */
    public static final boolean containsPoint(short rect[], int x, int y)
    {
        if(x < rect[0])
            return false;
        if(x > rect[2])
            return false;
        if(y < rect[1])
            return false;
        return y <= rect[3];
    }

    /**
     * Edges are inclusive, so rectangles that only touch still count as overlapping.
     */
    public static final boolean rectsOverlap(short rect1[], short rect2[])
    {
        if(rect1[2] < rect2[0])
            return false;
        if(rect1[0] > rect2[2])
            return false;
        if(rect1[3] < rect2[1])
            return false;
        return rect1[1] <= rect2[3];
    }
    /**
     * Reads one image record: slot, kind, chunk size, then the body. Returns false at end marker
     * 255, on any exception, or when stopPastMask stops the scan. Returns true after a slot is
     * loaded or skipped.
     */
    public static final boolean loadImage(long slotMask, DataInputStream input, boolean stopPastMask)
    {
        try
        {
            System.gc();
            int slot = readNumber(input, 3);
            if (slot == 255)
                return false;
            int frameCount = readNumber(input, 3);
            int chunkSize = readNumber(input, 4);
            long slotFlag = 1L << slot;
            if (stopPastMask && slotFlag > slotMask)
                return false;
            // Unwanted slots are skipped by chunk size, and both arrays are cleared.
            if ((slotFlag & slotMask) == 0L)
            {
                input.skipBytes(chunkSize);
                frames[slot] = null;
                images[slot] = null;
                return true;
            }
            switch (frameCount)
            {
            case 1: // '\001'
                frames[slot] = new Controller();
                frames[slot].load(input);
                if (slot <= 3)
                {
                    if (slot == 1 || slot == 3)
                    {
                        frames[slot].setGroup(0);
                    } else
                    {
                        frames[slot].setGroup(0);
                    }
                } else
                if (slot == 8 || slot == 6)
                {
                    frames[slot].setGroup(0);
                } else
                if (slot == 10 || slot == 4)
                {
                    frames[slot].setGroup(0);
                } else
                if (slot == 26)
                {
                    if (doubleMode)
                    {
                        frames[slot].setGroup(0);
                    } else
                    {
                        frames[slot].setGroup(0);
                    }
                } else
                if (slot == 22 || slot == 16 || slot == 20 || slot == 24 || slot == 9 || slot == 15 || slot == 5 || slot == 7 || slot == 19)
                {
                    frames[slot].setGroup(0);
                } else
                {
                    frames[slot].setGroup(0);
                }
                // In double mode, slots 0 to 3 are still read so the stream stays aligned, then
                // dropped.
                if (doubleMode && slot <= 3)
                {
                    frames[slot] = null;
                }
                break;

            // Kind 5 is a palettized image: width, height and palette entries, then one byte per
            // pixel as the palette index. A 16 by 8 image reads 128 pixel bytes.
            case 5: // '\005'
                int imgWidth = readNumber(input, 4);
                int imgHeight = readNumber(input, 4);
                int paletteSize = readNumber(input, 3);
                int palette[] = new int[paletteSize];
                for (int i = 0; i < paletteSize; i++)
                    palette[i] = readNumber(input, 2);

                int rgb[] = new int[imgWidth * imgHeight];
                byte pixels[] = readBytes(input, rgb.length);
                for (int i = 0; i < rgb.length; i++)
                    rgb[i] = palette[pixels[i] & 0xff];

                images[slot] = Image.createRGBImage(rgb, imgWidth, imgHeight, true);
                break;

            // Any other kind holds an encoded image of chunkSize bytes.
            default:
            {
                byte temp[] = new byte[chunkSize];
                input.readFully(temp);

                images[slot] = Image.createImage(temp, 0, temp.length);
                break;
            }
            }
            return true;
        }
        catch(Exception ex)
        {
            return false;
        }
    }


    public static final boolean loadSpriteData(long slotMask, DataInputStream in, boolean stopPastMask)
    {
        try
        {
            int slot = readNumber(in, 3);
            if (slot == 255)
                return false;
            int chunkSize = readNumber(in, 4);
            long slotFlag = 1L << slot;
            // With the flag set, reading stops at the first slot whose bit exceeds the mask value.
            if(stopPastMask && slotFlag > slotMask)
                return false;
            // Slots outside the mask are skipped and their tables cleared, so data from an earlier
            // load does not remain.
            if ((slotFlag & slotMask) != 0L)
            {
                Sprite.bankSheet[slot] = readNumber(in, 1);
                int arraySize = readNumber(in, 4);
                // Raw sprite data is kept only when the sprite sheet of this kind is not loaded;
                // otherwise it is skipped and left null.
                if(frames[ Sprite.bankSheet[slot] ] == null)
                {
                    Sprite.bankBytesA[slot] = readBytes(in, arraySize << 2);
                } else
                {
                    Sprite.bankBytesA[slot] = null;
                    in.skipBytes(arraySize << 2);
                }
                arraySize = readNumber(in, 4);
                Sprite.bankShortsA[slot] = new short[arraySize + 1];
                int offset = 0;
                for(int i1 = 1; i1 <= arraySize; i1++)
                {
                    // Offsets accumulate in 4-byte units from 0. Counts 2 and 3 give offsets 0, 8
                    // and 20, and a 20-byte bankBytesB entry. Since they are stored as shorts, totals must
                    // stay at or below 32767.
                    offset += readNumber(in, 3) << 2;
                    Sprite.bankShortsA[slot][i1] = (short)offset;
                }

                Sprite.bankBytesB[slot] = readBytes(in, offset);
                System.gc();
                arraySize = readNumber(in, 4);
                Sprite.bankShortsB[slot] = new short[arraySize + 1];
                offset = 0;
                for(int idx1 = 1; idx1 <= arraySize; idx1++)
                {
                    // Same cumulative table, but counted in bytes.
                    offset += readNumber(in, 3);
                    Sprite.bankShortsB[slot][idx1] = (short)offset;
                }

                Sprite.bankBytesC[slot] = readBytes(in, offset);
            } else
            {
                in.skipBytes(chunkSize);
                Sprite.bankBytesA[slot] = null;
                Sprite.bankShortsA[slot] = null;
                Sprite.bankBytesB[slot] = null;
                Sprite.bankShortsB[slot] = null;
                Sprite.bankBytesC[slot] = null;
            }
            return true;
        }
        catch(Exception ex1)
        {
            return false;
        }
    }

    public static final Sprite createEntity(int spriteId, DataInputStream in, int recordSize)
    {
        Sprite spr;
        int frameIdx = readNumber(in, 3);
        int flags = readNumber(in, 3);
        // recordSize is a byte budget for this record. Each optional field subtracts its size, and
        // what is left, halved, is the override count. With 12 and no optional fields, 12 - 2 - 4
        // = 6, which gives 3 overrides.
        recordSize -= 2;
        short entityFlags;
        // Any flag bit from 7 up means the record carries its own flags field instead of the frame
        // default.
        if ((flags & 0xffffff80) != 0)
        {
            entityFlags = (short)readNumber(in, 1);
            recordSize -= 2;
        } else
        {
            // frameData rows hold flags, type, facing and four bounds in positions 0 to 6. The
            // part list follows from position 7.
            entityFlags = frameData[frameIdx][0];
        }
        // Bit 0x1000 wins over 0x100 when both are set.
        if ((entityFlags & 0x1000) != 0)
            spr = new GameState();
        else
            if ((entityFlags & 0x100) != 0)
            {
                spr = new FrameFlags();
            }
            else
            {
                spr = new Sprite();
            }
        spr.entityId = (short)spriteId;
        spr.flags = entityFlags & 0xffff;
        spr.type = (byte)frameData[frameIdx][1];
        if ((flags & 0x40) != 0)
        {
            // The byte cast sign-extends, so 255 becomes -1.
            spr.direction = (short)(byte)readNumber(in, 3);
            recordSize--;
        } else
        {
            spr.direction = (short)(byte)frameData[frameIdx][2];
        }
        spr.bounds = new short[4];
        if ((flags & 0x20) != 0)
        {
            spr.bounds[0] = (short)readNumber(in, 1);
            spr.bounds[1] = (short)readNumber(in, 1);
            spr.bounds[2] = (short)readNumber(in, 1);
            spr.bounds[3] = (short)readNumber(in, 1);
            recordSize -= 8;
        } else
        {
            spr.bounds[0] = frameData[frameIdx][3];
            spr.bounds[1] = frameData[frameIdx][4];
            spr.bounds[2] = frameData[frameIdx][5];
            spr.bounds[3] = frameData[frameIdx][6];
        }
        spr.posX = (short)readNumber(in, 1);
        spr.posY = (short)readNumber(in, 1);
        recordSize -= 4;
        spr.params = new short[frameData[frameIdx].length - 7];
        System.arraycopy(frameData[frameIdx], 7, spr.params, 0, frameData[frameIdx].length - 7);
        recordSize >>= 1;
        // each override holds a part index in bits 11-14, a value in bits 0-10 and a sign in bit 15
        for(int idx1 = 0; idx1 < recordSize; idx1++)
        {
            short partInfo = (short)readNumber(in, 1);
            int idx = (partInfo & 0x7800) >> 11;
            spr.params[idx] = (short)(partInfo & 0x7ff);
            if((partInfo & 0xffff8000) != 0)
                spr.params[idx] = (short)-spr.params[idx];
        }

        // Needs a frameData row of at least 8 entries, otherwise parts[0] throws.
        spr.currentPart = spr.params[0];
        return spr;
    }

    
    /**
     * Draws one section of the 240 by 21 HUD into backBuffer, and nothing in double mode. Each
     * section that reaches the end also redraws icon 7 and sets counters[7] to 1. Section 6 and
     * unchanged values return before that.
     */
    public static final void updateHud(int section, int subIdx, int value)
    {
        if (doubleMode)
            return;
        boolean flip = true;
        if (backBuffer == null)
        {
            backBuffer = Image.createImage(240, 21);
            backGraphics = backBuffer.getGraphics();
        }
        switch (section)
        {
        case 0: // '\0'
            backGraphics.setColor(0x8dc2ee);
            backGraphics.drawLine(0, 0, 240, 0);
            backGraphics.setColor(0x345a6c);
            backGraphics.fillRect(0, 1, 240, 20);
            hudIcons.setAnimation(5, 0, 113, 22);
            hudIcons.paint(backGraphics, flip);
            hudIcons.setAnimation(4, 0, 135, 22);
            hudIcons.paint(backGraphics, flip);
            hudIcons.setAnimation(6, 0, 76, 22);
            hudIcons.paint(backGraphics, flip);
            hudIcons.setAnimation(4, 0, 98, 22);
            hudIcons.paint(backGraphics, flip);
            break;

        default:
            break;

        case 2: // '\002'
            if (focusSprite != null)
                break;
            // The drawn value is capped by difficulty: at most 8 when it is 8, at most 2 when it
            // is 2.
            if (difficulty == 8 && value > 8)
                value = 8;
            else
                if (difficulty == 2 && value > 2)
                    value = 2;
            if (subIdx == 0)
            {
                hudIcons.setAnimation(4, value, 135, 22);
            } else
            {
                hudIcons.setAnimation(4, value, 98, 22);
            }
            hudIcons.paint(backGraphics, flip);
            break;

        case 3: // '\003'
            if (focusSprite != null)
                break;
            // Values above 180, 132 and 66 pick animations 1, 40 and 41; anything lower picks 42.
            // Entries sit 22 pixels apart from x 150, so subIdx 2 lands at 194.
            if (value > 0)
            {
                if (value > 180)
                {
                    hudIcons.setAnimation(1, 0, 150 + subIdx * 22, 22);
                } else
                if (value > 132)
                {
                    hudIcons.setAnimation(40, 0, 150 + subIdx * 22, 22);
                } else
                if (value > 66)
                {
                    hudIcons.setAnimation(41, 0, 150 + subIdx * 22, 22);
                } else
                {
                    hudIcons.setAnimation(42, 0, 150 + subIdx * 22, 22);
                }
                hudIcons.paint(backGraphics, flip);
            } else
            if (subIdx > -1)
            {
                hudIcons.setAnimation(3, 0, 150 + subIdx * 22, 22);
                hudIcons.paint(backGraphics, flip);
            }
            break;

        case 7: // '\007'
            // Resetting to -2 forces the next section 5 or 8 call to redraw, since those skip
            // unchanged values.
            lastHudValue = -2;
            updateHud(0, 0, 0);
            updateHud(9, 0, 0);
            updateHud(2, 0, GameState.itemCounts[0]);
            updateHud(2, 1, GameState.itemCounts[1]);
            for (int k = GameState.partyCount; --k >= 0;)
            {
                // Bit 0x800 is masked off to get the levelSprites index.
                GameState actor = (GameState)levelSprites[GameState.partySlots[k] & ~0x800];
                updateHud(3, actor.actorX, actor.actorY);
            }

            break;

        case 5: // '\005'
            if (value == lastHudValue)
            {
                return;
            } else
            {
                lastHudValue = value;
                // Clearing through section 6 first also resets the clip to the whole buffer.
                updateHud(6, 0, 0);
                backGraphics.setColor(0xff67819a);
                backGraphics.drawLine(0, 1, 240, 1);
                drawTextAt(backGraphics, value, LayoutConstants.centerX, 2, 17, 0, 1);
                break;
            }

        case 8: // '\b'
            if (value == lastHudValue)
            {
                return;
            } else
            {
                updateHud(6, 0, 0);
                backGraphics.setColor(0xff67819a);
                backGraphics.drawLine(0, 1, 240, 1);
                lastHudValue = value;
                drawTextAt(backGraphics, value, LayoutConstants.centerX, 2, 17, 0, 1);
                break;
            }

        case 9: // '\t'
            // For any other cameraMode no animation is set before the draw.
            if (GameState.cameraMode == 0)
                hudIcons.setAnimation(37, 0, 21, 22);
            else
                if (GameState.cameraMode == 8)
                {
                    hudIcons.setAnimation(38, 0, 21, 22);
                } else
                if (GameState.cameraMode == 1)
                    hudIcons.setAnimation(39, 0, 21, 22);
            hudIcons.paint(backGraphics, flip);
            break;

        case 6: // '\006'
            backGraphics.setClip(0, 0, 240, 21);
            backGraphics.setColor(value);
            backGraphics.fillRect(0, 0, 240, 21);
            return;
        }
        hudIcons.setAnimation(7, 0, 14, 21);
        hudIcons.paint(backGraphics, flip);
        counters[7] = 1;
    }

    public static final void showMessage(int textId, byte channel, int extraTime)
    {
        if (selecting)
            return;
        if (channel == 1)
        {
            // While counters[4] is set and this channel's countdown is still positive, a new
            // message is ignored.
            if (counters[4] > 0 && messageTimers[channel] > 0)
                return;
            counters[4] = 1;
            setScene((byte)2, 20 + extraTime);
            switch (textId)
            {
            case 49:
            case 50:
                if (GameState.actor != null && GameState.actor.currentPart == 7 && GameState.actorState < 0)
                    GameState.fireRequested = true;
                break;
            }
            playMusic(-1);
        } else
        {
            if (textId == 46)
                playMusic(1);
            // bottomMessageShown latches, and a later message is ignored while the countdown runs.
            if (bottomMessageShown && messageTimers[channel] > 0)
                return;
            bottomMessageShown = true;
        }
        // The countdown starts at 20 plus extraTime, and the text id is kept per channel.
        messageTimers[channel] = (byte)(20 + extraTime);
        messageIds[channel] = (short)textId;
    }

    /**
     * A non-negative index builds a player from the stored bytes of that sound. A negative one
     * reads all sounds from the resource /s.
     */
    public static final void loadMusic(int soundIndex)
    {
        try
        {
            if(soundIndex > -1)
            {
                ByteArrayInputStream dataArrayStream = new ByteArrayInputStream( soundData[soundIndex]);
                musicPlayer = Manager.createPlayer(dataArrayStream, soundIndex >= 0 ? "audio/midi" : "audio/x-wav");
                musicPlayer.realize();
                musicPlayer.addPlayerListener(GloftRSVE.canvas);
            } else
            {
                
                DataInputStream data = new DataInputStream("/s".getClass().getResourceAsStream("/s"));
                int arraySize;
                // Resource layout: a count byte, then for each sound an unsigned 16-bit length and
                // its bytes.
                soundData = new byte[arraySize = data.readUnsignedByte()][];
                for(int i1 = 0; i1 < arraySize; i1++)
                {
                    int sampleLen = data.readUnsignedShort();
                    // bit set of the sounds that the current mode and level keep in memory
                    int flag = 24 != screenMode ? 98305 : doubleMode ? 90113 : levelIndex > 5 ? 221649 : levelIndex == 0 ? 221657 : 614865;
                    if((flag & 1 << i1) != 0)
                    {
                        soundData[i1] = new byte[sampleLen];
                        data.readFully(soundData[i1], 0, sampleLen);
                        continue;
                    }
                    // Sounds outside the mask stay null. Asking loadMusic for one fails inside the
                    // try and leaves musicPlayer null.
                    data.skipBytes(sampleLen);
                }

                data.close();
                currentMusicTrack = -1;
            }
        }
        catch(Exception exception)
        {
            // Errors are swallowed, so callers see only a missing player.
            return;
        }
    }

   
    /**
     * Close errors are ignored. Dropping soundData means sounds must be read again before a new
     * player can be built.
     */
    public static final void releaseMusic()
    {
        if(musicPlayer != null)
            try
            {
                musicPlayer.close();
            }
            catch(Exception ex) { }
        soundData = null;
        musicPlayer = null;
    }

    public static final void playMusic(int idx)
    {
        try {
		if (!soundOn || idx < 0)
		    return;
		// A higher index always replaces the current track. A lower one does so only when the
		// player is not started. The same index while playing is ignored.
		if (idx >= 0 && (musicPlayer == null || idx > currentMusicTrack || 
			    (idx < currentMusicTrack && musicPlayer.getState() != Player.STARTED))) 
		{
		    stopMusic(0);
		    if (musicPlayer != null) 
		    {
			musicPlayer.close();
			musicPlayer = null;
		    }
		    // Cleared before loading, so a failed load leaves no track recorded.
		    currentMusicTrack = -1;
		    loadMusic(idx);
		    // A null player here throws and is caught, leaving the track at -1.
		    musicPlayer.start();
		    currentMusicTrack = idx;
		}
	} catch (Exception exception) {
		return;
	}    
    }

    public final void playerUpdate(Player nowPlaying, String what, Object howMuch)
    {
        try
	{
		// Marking no track lets the next playMusic start any index.
		if (what == "endOfMedia" || what == "stopped")
		    currentMusicTrack = -1;
	    } catch (Exception exception) {
		return;
	    }        
    }
    
    public static final void stopMusic(int idx)
    {
        try {
		if (idx < 0 || musicPlayer == null)
		    return;
		if (idx >= 0) 
		{
		    try 
		    {
                            
			// Only a started player is stopped.
			if (musicPlayer.getState() == Player.STARTED)
			    musicPlayer.stop();
			return;
		    } catch (MediaException mediaexception) {}
		} else {
		    musicPlayer.deallocate();
			
		}
	} catch (Exception exception) {}    
    }

    public static final void drawMap(Graphics g)
    {
        int screenX = cameraX / tileSize;
        // Integer division truncates toward zero, so a negative position steps down one tile to
        // reach the floor. With 16-pixel tiles, cameraX of -5 gives column -1, not 0.
        if(cameraX < 0 && cameraX % tileSize != 0)
            screenX--;
        int col1 = screenX + LayoutConstants.SCREEN_W / tileSize;
        int screenY = cameraY / tileSize;
        if(cameraY < 0 && cameraY % tileSize != 0)
            screenY--;
        // The extra row covers a partially visible tile.
        int row1 = screenY + LayoutConstants.CONTENT_H / tileSize + 1;
        int dstX = LayoutConstants.headerOffset;
        int dstY = LayoutConstants.headerHeight;
        
        // Draws the whole visible window and records its bounds as the cached range.
        if(fullRedraw)
        {
            fullRedraw = false;
            int col0 = screenX;
            int row0 = screenY;
            col1 = col0 + LayoutConstants.SCREEN_W / tileSize;
            row1 = row0 + (LayoutConstants.CONTENT_H / tileSize + 1);
            drawTiles(tileGraphics, col0, row0, col1, row1);
            cachedX0 = screenX;
            cachedY0 = screenY;
            cachedX1 = col1;
            cachedY1 = row1;
        }
        // tileBuffer keeps drawn tiles at wrapped positions, so a scroll draws only the newly
        // exposed columns. Moving right fills from one past the cached right edge; moving left
        // fills up to one before the cached left edge.
        if(cachedX0 != screenX)
        {
            if(cachedX0 < screenX)
            {
                int col0 = cachedX1 + 1;
                int col1d = screenX + LayoutConstants.SCREEN_W / tileSize;
                int row0 = screenY;
                int row1d = screenY + LayoutConstants.CONTENT_H / tileSize + 1;
                drawTiles(tileGraphics, col0, row0, col1d, row1d);
            } else
            {
                int col0 = screenX;
                int col1d = cachedX0 - 1;
                int row0 = screenY;
                int row1d = screenY + (LayoutConstants.CONTENT_H / tileSize + 1);
                drawTiles(tileGraphics, col0, row0, col1d, row1d);
            }
            cachedX0 = screenX;
            cachedX1 = col1;
        }
        // Rows are handled after columns and use the new column range, so a diagonal move also
        // covers the new corner.
        if(cachedY0 != screenY)
        {
            if(cachedY0 < screenY)
            {
                int col0 = screenX;
                int col1d = screenX + LayoutConstants.SCREEN_W / tileSize;
                int row0 = cachedY1 + 1;
                int row1d = screenY + LayoutConstants.CONTENT_H / tileSize + 1;
                drawTiles(tileGraphics, col0, row0, col1d, row1d);
            } else
            {
                int col0 = screenX;
                int col1d = screenX + LayoutConstants.SCREEN_W / tileSize;
                int row0 = screenY;
                int row1d = cachedY0 - 1;
                drawTiles(tileGraphics, col0, row0, col1d, row1d);
            }
            cachedY0 = screenY;
            cachedY1 = row1;
        }
        // Adding the wrap size first keeps the remainder non-negative for camera positions down to
        // minus one wrap width.
        int bx0 = (cameraX + bufferWidth) % bufferWidth;
        int by0 = (cameraY + bufferHeight) % bufferHeight;
        // A view that crosses the wrap edge gives bx1 <= bx0. With bufferWidth 256, cameraX 200 and
        // a screen width of 176, bx0 is 200 and bx1 is 120. So a 56-pixel strip comes from 200 to
        // 255 and the other 120 pixels come from column 0.
        int bx1 = (cameraX + LayoutConstants.SCREEN_W) % bufferWidth;
        int by1 = (cameraY + LayoutConstants.CONTENT_H) % bufferHeight;
        if(bx1 > bx0)
        {
            if(by1 > by0)
            {
                blitBuffer(g, bx0, by0, LayoutConstants.SCREEN_W, LayoutConstants.CONTENT_H, dstX, dstY);
                return;
            }
            blitBuffer(g, bx0, by0, LayoutConstants.SCREEN_W, LayoutConstants.CONTENT_H - by1, dstX, dstY);
            blitBuffer(g, bx0, 0, LayoutConstants.SCREEN_W, by1, dstX, dstY + LayoutConstants.CONTENT_H - by1);
            return;
        }
        if(by1 > by0)
        {
            blitBuffer(g, bx0, by0, LayoutConstants.SCREEN_W - bx1, LayoutConstants.CONTENT_H, dstX, dstY);
            blitBuffer(g, 0, by0, bx1, LayoutConstants.CONTENT_H, dstX + LayoutConstants.SCREEN_W - bx1, dstY);
            return;
        } else
        {
            blitBuffer(g, bx0, by0, LayoutConstants.SCREEN_W - bx1, LayoutConstants.CONTENT_H - by1, dstX, dstY);
            blitBuffer(g, bx0, 0, LayoutConstants.SCREEN_W - bx1, by1, dstX, dstY + LayoutConstants.CONTENT_H - by1);
            blitBuffer(g, 0, by0, bx1, LayoutConstants.CONTENT_H - by1, dstX + LayoutConstants.SCREEN_W - bx1, dstY);
            blitBuffer(g, 0, 0, bx1, by1, dstX + LayoutConstants.SCREEN_W - bx1, dstY + LayoutConstants.CONTENT_H - by1);
            return;
        }
    }

    /**
     * Draws tiles x0..x1 and y0..y1, both inclusive, into the wrap-around buffer.
     */
    public static final void drawTiles(Graphics g, int x0, int y0, int x1, int y1)
    {
        int tx = (x0 * tileSize + bufferWidth) % bufferWidth;
        int ty = (y0 * tileSize + bufferHeight) % bufferHeight;

        for(int y = y0; y <= y1; y++)
        {
            int px = tx;
            for(int x = x0; x <= x1; x++)
            {
                int index = -1;
                // Cells outside the level rectangle keep index -1 and are filled black. Inside,
                // the index is row-major, with tileWidths[currentStage] as the row width.
                if(x >= stageLeft && x < stageRight && y >= stageTop && y < stageBottom)
                    index = (y - originY[currentStage]) * tileWidths[currentStage] + x - originX[currentStage];
                // When selecting is set, only cells with bit 0x40 are drawn.
                if(selecting && index != -1 && (mapRows[currentStage][index] & 0x40) == 0)
                    index = -1;
                g.setClip(px, ty, tileSize, tileSize);
                // Cells with bit 0x20 are hidden unless enemyVisible is set.
                if(index >= 0 && (enemyVisible || (mapRows[currentStage][index] & 0x20) == 0))
                {
                    // Two cells share one attribute byte, hence the halved index.
                    byte attr = layerData[currentStage][index >> 1];
                    int j1 = 1;
                    if(doubleMode)
                        j1 = 2;
                    // Layer 1 is drawn first and layer 0 over it. In double mode the step of 2
                    // draws only layer 1.
                    for(int layer = 1; layer >= 0; layer -= j1)
                    {
                        int tile;
                        // 255 marks an empty tile. An empty layer 1 is filled black so old buffer
                        // contents do not show.
                        if((tile = (animData[currentStage][layer][index] & 0xff)) != 255)
                        {
                            g.setClip(px, ty, tileSize, tileSize);
                            int transform = 0;
                            // Each attribute byte packs two cells, four bits each, two bits per
                            // layer. For an even index, layer 1 tests bits 7 and 6 and layer 0
                            // tests bits 5 and 4. An odd index uses bits 3 and 2, or 1 and 0.
                            int bitMask = 1 << 5 - ((index & 1) << 2) + (layer << 1);
                            if((attr & bitMask) != 0)
                                transform = 1;
                            if((attr & bitMask >> 1) != 0)
                                transform |= 2;
                            tileSheets[layer].drawFrame(g, tile, px, ty, transform);
                        } else
                        if(layer > 0)
                        {
                            g.setColor(0);
                            g.fillRect(px, ty, tileSize, tileSize);
                        }
                    }

                } else
                {
                    g.setColor(0);
                    g.fillRect(px, ty, tileSize, tileSize);
                }
                // Positions wrap at the buffer size, matching the modulo in drawMap.
                if((px += tileSize) >= bufferWidth)
                    px -= bufferWidth;
            }

            if((ty += tileSize) >= bufferHeight)
                ty -= bufferHeight;
        }

        // Objects are drawn after the tiles of the same range, so they sit on top.
        drawTiled(g, x0, y0, x1, y1);
    }

    public static final void blitBuffer(Graphics g, int sx, int sy, int w, int h, int dx, int dy)
    {
        g.setClip(dx, dy, w, h);
        // Anchor 20 is TOP | LEFT. Offsetting by the source point puts (sx, sy) at (dx, dy), and
        // the clip limits the draw to w by h.
        g.drawImage(tileBuffer, dx - sx, dy - sy, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Turns a checked exception from a stream read into an unchecked one, so the read methods
     * need not declare it.
     */
    private static RuntimeException rethrow$(Throwable thrown) {
        if (thrown instanceof RuntimeException) {
            return (RuntimeException) thrown;
        }
        if (thrown instanceof Error) {
            throw (Error) thrown;
        }
        return new RuntimeException(thrown.toString());
    }

    /**
     * Ends a finished script: leaves scene mode 4 and hands control back. Returns true where the
     * world is to be released for this frame.
     */
    public static final boolean finishScript() {
        boolean release = false;
        // cameraTarget is taken before it is cleared below, because the
        // finished sprite is still used after the reset.
        Sprite finished = cameraTarget;
        scriptPos = -1;
        setScene((byte) 0, -1);
        cameraTarget = null;
        scriptTracks = null;
        if (!doubleMode) {
            if (screenMode == 0) {
                GameState.actionFlags = 0;
                GameState.target = null;
                if (GameState.leader.status != 9) {
                    GameState.regroup();
                }
                if (!checkpointSaved) {
                    setCameraPosition(GameState.leader.posX, GameState.leader.posY);
                }
                GameState.selected.flags &= ~0x200;
                for (GameState member = GameState.leader; member != null; member = member.next) {
                    member.setPosition(member.posX, member.posY);
                }
                updateSprites();
                fullRedraw = true;
            } else {
                // Outside game type 0 the world is released for this frame as
                // soon as the script ends.
                release = true;
            }
            finished.setReleased(true);
        }
        finished.setState(3, finished.anchor);
        if (finished.params[8] > 0) {
            saveCheckpoint(-1);
        }
        return release;
    }

    /**
     * Ends the message box of scene mode 3: the message is done, and play goes on.
     */
    public static final void advanceStep() {
        itemCount = 0;
        setScene((byte) 0, 0);
    }
}
