import com.hellomoto.fullscreen.FullCn;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * Full-screen canvas whose paint output is chosen entirely by the static screenMode. All layouts
 * assume a 240x320 screen, and most screens start by blacking out the whole area.
 */
public final class GameScreen extends FullCn implements Runnable, PlayerListener {
	public static Sprite focusSprite = null;
	public static int[] digitBuffer;
	public static short[][] tileMap;
	public static Sprite backWidget;
	public static Sprite focusWidget;
	public static byte screenMode = 8;
	public static byte difficulty = 0;
	public static byte gameMode2 = 0;
	public static int gameMode3 = 0;
	public static Controller currentDialog = null;
	public static int[] levelScores;
	public static byte levelIndex;
	public static Image backBuffer;
	public static int dataOffset;
	public static String textBuffer;
	public static Image mobileLogo;
	public static Image logoImage;
	public static byte cursorSpeed;
	public static boolean doubleMode;
	public static boolean bonusFlag;
	public static boolean mapLoaded;
	public static Sprite coinSprite;
	public static Sprite coinUnit;
	public static Sprite exitMarker;
	public static Sprite[] sprites2;
	public static Sprite[] enemies;
	public static int[] enemyTypes;
	public static int enemyCount;
	public static int enemyIndex;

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
				if (GameScreen.mobileLogo == null) {
					try {
						GameScreen.mobileLogo = Image.createImage("/mobile.png");
					}
					catch (IOException e) {
						e.printStackTrace();
					}
				}
				// Anchor 3 is HCENTER|VCENTER, so the image is centred on the middle of the
				// 240x320 screen.
				graphics.drawImage(GameScreen.mobileLogo, 120, 160, 3);
				return;
			}
			case -1: {
				graphics.setClip(0, 0, 240, 320);
				graphics.setColor(16777215);
				graphics.fillRect(0, 0, 240, 320);
				if (GameScreen.logoImage == null) {
					try {
						GameScreen.logoImage = Image.createImage("/sina.png");
					}
					catch (IOException e) {
						e.printStackTrace();
					}
				}
				graphics.drawImage(GameScreen.logoImage, 120, 160, 3);
				return;
			}
			case 0: {
				this.paintScene(graphics);
				break;
			}
			case 6: {
				clearArea(graphics, 0, 0, 240, 320);
				return;
			}
			case 8: {
				if (paintDialogIfActive(graphics)) {
					break;
				}
				this.paintLayer(graphics, 0, false);
				if (GameScreen.currentDialog != null) {
					GameScreen.currentDialog.draw(graphics, 0, 15, 133, 0);
					return;
				}
				break;
			}
			case 2: {
				this.drawMainMenu(graphics);
				return;
			}
			case 9: {
				// bonusFlag is cleared only while this scene is painted and then put back. Its
				// value is the same before and after the call.
				final boolean bonusFlag = GameScreen.bonusFlag;
				GameScreen.bonusFlag = false;
				this.paintScene(graphics);
				this.drawLetterbox(graphics);
				GameScreen.bonusFlag = bonusFlag;
				return;
			}
			case 34: {
				// The string resource is read again on every paint of this screen, and gameMode3
				// picks the file. Any read error is swallowed, so the menu still draws with
				// whatever strings were loaded before.
				try {
					DataInputStream stream;
					if (GameScreen.gameMode3 == 1) {
						stream = new DataInputStream("/tsc".getClass().getResourceAsStream("/tsc"));
					}
					else if (GameScreen.gameMode3 == 2) {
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
				// While enemyCount is negative, each paint moves it one step toward zero and
				// blanks the whole screen.
				if (GameScreen.enemyCount < 0) {
					++GameScreen.enemyCount;
					clearArea(graphics, 0, 0, 240, 320);
				}
				Sprite sprite;
				if (GameScreen.gameMode3 == 1) {
					sprite = GameScreen.enemies[5];
				}
				else if (GameScreen.gameMode3 == 2) {
					sprite = GameScreen.enemies[6];
				}
				else {
					sprite = GameScreen.enemies[1];
				}
				sprite.direction = 1;
				sprite.setAction(0, 0, 52, 80);
				sprite.draw(graphics, true);
				sprite.setAction(0, 1, 52, 240);
				sprite.draw(graphics, true);
				// clearArea leaves the clip on the cleared region, so the clip must be reset
				// before drawing the divider line.
				clearArea(graphics, 83, 0, 157, 320);
				graphics.setClip(0, 0, 240, 320);
				graphics.setColor(1927317);
				graphics.drawLine(83, 0, 83, 320);
				drawFooterBar(graphics, 15, 16);
				drawButton(graphics, 120, 316, 4, 0, 0);
				int textId = 0;
				// Rows are 24 px apart from y 112, and gameMode3 1 and 2 shift them up by 3 px. If
				// cursorSpeed is not 2, 4 or 8, row 2 keeps the text id set for row 1.
				for (int i = 0; i < 4; ++i) {
					if (i == 0) {
						textId = 1035;
					}
					else if (i == 1) {
						textId = 1036 + (GameScreen.mapLoaded ? 0 : 2);
					}
					else if (i == 2) {
						if (GameScreen.cursorSpeed == 2) {
							textId = 1043;
						}
						else if (GameScreen.cursorSpeed == 4) {
							textId = 1042;
						}
						else if (GameScreen.cursorSpeed == 8) {
							textId = 1041;
						}
					}
					else {
						textId = 1037;
					}
					final int textStyle = (GameScreen.enemyIndex == i) ? 17 : 16;
					final int textHighlight = (GameScreen.enemyIndex == i) ? 1 : 0;
					if (GameScreen.enemyIndex == i) {
						graphics.setColor(2171169);
						graphics.setClip(0, 0, 240, 320);
						if (GameScreen.gameMode3 == 1 || GameScreen.gameMode3 == 2) {
							graphics.fillRect(84, -2 + (112 + i * 24) - 3, 157, 23);
							drawButton(graphics, 83, 122 + i * 24 - 3, 3, 0, 0);
						}
						else {
							graphics.fillRect(84, -2 + (112 + i * 24), 157, 23);
							drawButton(graphics, 83, 122 + i * 24, 3, 0, 0);
						}
					}
					else if (GameScreen.gameMode3 == 1 || GameScreen.gameMode3 == 2) {
						drawButton(graphics, 83, 122 + i * 24 - 3, 3, 1, 0);
					}
					else {
						drawButton(graphics, 83, 122 + i * 24, 3, 1, 0);
					}
					graphics.setClip(0, 0, 240, 320);
					drawTileImage(graphics, textId, 97, (112 + i * 24 - 2) - 1, 20, textStyle, textHighlight);
				}
				break;
			}
			case 18: {
				drawSubMenu(graphics);
				return;
			}
			case 15: {
				clearArea(graphics, 0, 0, 240, 320);
				if (GameScreen.difficulty == 0) {
					drawButton(graphics, 120, 125, 0, 0, 0);
					if (GameScreen.gameMode3 == 1) {
						drawScrollRight(graphics, 1052, 0, 25, 163, 191, 157, 16, 17, 32, 0, -1);
						return;
					}
					if (GameScreen.gameMode3 == 2) {
						drawScrollRight(graphics, 1052, 0, 25, 163, 191, 157, 16, 17, 32, 0, -1);
						return;
					}
					drawScrollRight(graphics, 1052, 0, 25, 149, 191, 157, 16, 17, 32, 0, -1);
					return;
				}
				else {
					// Difficulty 1 shows text 1049, difficulty 2 shows 1050, and so on.
					drawScrollRight(graphics, 1049 + GameScreen.difficulty - 1, 0, 35, 80, 180, 300, 16, 17, 32, 0, -1);
					return;
				}
			}
			case 31: {
				clearArea(graphics, 0, 0, 240, 320);
				drawTileImage(graphics, 21, 120, 150, 17, 16, 0);
				drawFooterBar(graphics, 24, 25);
				return;
			}
			case 32: {
				clearArea(graphics, 0, 0, 240, 320);
				drawTileImage(graphics, 22, 120, 150, 17, 16, 0);
				drawFooterBar(graphics, 24, 25);
				return;
			}
			case 30: {
				this.paintScene(graphics);
				clearArea(graphics, 0, 0, 240, 44);
				clearArea(graphics, 0, 276, 240, 46);
				graphics.setClip(0, 0, 240, 320);
				graphics.setColor(103, 129, 154);
				graphics.drawLine(0, 276 + 2, 240, 276 + 2);
				graphics.setColor(103, 129, 154);
				graphics.drawLine(0, 42, 240, 42);
				drawStripes(graphics, 0, 44, 240, 234, 10066329, 0);
				int imageId;
				if ((imageId = GameScreen.enemyTypes[7]) == 0) {
					imageId = -1;
				}
				if (GameScreen.gameMode3 != 1 && GameScreen.gameMode3 != 2) {
					drawScrollRight(graphics, imageId, 0, 1, 282, 238, 36, 12, 17, 32, 0, -1);
				}
				this.drawOptionsMenu(graphics);
				drawFooterBar(graphics, 15, -1);
				return;
			}
			case 33: {
				clearArea(graphics, 0, 0, 240, 320);
				drawTileImage(graphics, 26, 120, 11, 17, 16, 0);
				drawTileImage(graphics, 40, 120, 160, 3, 16, 0);
				drawFooterBar(graphics, 24, 25);
				return;
			}
			case 26: {
				// Setting enemyCount to 100 makes every row show at once, since 100 / 5 + 1 is
				// above the cap of 6.
				if (GameScreen.gameMode2 == 31) {
					GameScreen.enemyCount = 100;
				}
				clearArea(graphics, 0, 0, 240, 320);
				drawTileImage(graphics, 62, 120, 11, 17, 16, 0);
				graphics.setColor(16777215);
				graphics.drawLine(10, 190, 230, 190);
				drawFooterBar(graphics, (GameScreen.levelIndex == 11) ? 77 : 76, 16);
				final int labelBase = GameScreen.doubleMode ? 69 : 63;
				for (int j = 0; j < 6; ++j) {
					// The sixth label always uses base 63 (id 68), whatever doubleMode is. It sits
					// at y 198, below the divider drawn at y 190.
					drawTileImage(graphics, ((j == 5) ? 63 : labelBase) + j, 6, (j == 5) ? 198 : (66 + 25 * j), 20, 16, 0);
				}
				// rows are revealed one by one as enemyCount advances
				int rowCount;
				// One more row appears for every 5 steps of enemyCount. For example, enemyCount 12
				// shows 3 rows, and anything from 25 up shows all 6.
				if ((rowCount = GameScreen.enemyCount / 5 + 1) > 6) {
					rowCount = 6;
				}
				// point values per row, scaled by cursorSpeed
				int firstRate = 50;
				int secondRate = 100;
				int thirdRate = 1000;
				int penaltyRate = -500;
				// cursorSpeed 8 halves every rate and cursorSpeed 2 doubles them. Any other value
				// keeps the defaults 50, 100, 1000 and -500.
				if (GameScreen.cursorSpeed == 8) {
					firstRate = 25;
					secondRate = 50;
					thirdRate = 500;
					penaltyRate = -250;
				}
				else if (GameScreen.cursorSpeed == 2) {
					firstRate = 100;
					secondRate = 200;
					thirdRate = 2000;
					penaltyRate = -1000;
				}
				for (int k = 0; k < rowCount; ++k) {
					// textBuffer is emptied before each number is built, and id -2 then draws that
					// buffer. The count and the points of a row each go through this sequence
					// separately.
					GameScreen.textBuffer = "";
					drawDigits(GameScreen.enemyTypes[1 + k]);
					drawTileImage(graphics, -2, (k == 5) ? 234 : 174, (k == 5) ? 198 : (66 + 25 * k), 24, 16, 1);
					int points = 0;
					// Only rows 1 to 5 get a points column. Row 6 (k == 5) shows its count alone,
					// at x 234 and y 198.
					switch (k + 1) {
						case 1: {
							if (GameScreen.doubleMode) {
								// With default rates, doubleMode gives 100 points per count here
								// (50 << 1). Row 3 below gives 500 per count (1000 >> 1).
								points = GameScreen.enemyTypes[1] * (firstRate << 1);
							}
							else {
								points = 0 - GameScreen.enemyTypes[1];
							}
							if (k + 1 != 6) {
								GameScreen.textBuffer = "";
								drawDigits(points);
								drawTileImage(graphics, -2, 234, 66 + 25 * k, 24, 16, 1);
								break;
							}
							break;
						}
						case 2: {
							if (GameScreen.doubleMode) {
								points = GameScreen.enemyTypes[2] * (secondRate << 1);
							}
							else {
								points = GameScreen.enemyTypes[2] * firstRate;
							}
							if (k + 1 != 6) {
								GameScreen.textBuffer = "";
								drawDigits(points);
								drawTileImage(graphics, -2, 234, 66 + 25 * k, 24, 16, 1);
								break;
							}
							break;
						}
						case 3: {
							if (GameScreen.doubleMode) {
								points = GameScreen.enemyTypes[3] * (thirdRate >> 1);
							}
							else {
								points = GameScreen.enemyTypes[3] * secondRate;
							}
							if (k + 1 != 6) {
								GameScreen.textBuffer = "";
								drawDigits(points);
								drawTileImage(graphics, -2, 234, 66 + 25 * k, 24, 16, 1);
								break;
							}
							break;
						}
						case 4: {
							if (GameScreen.doubleMode) {
								points = GameScreen.enemyTypes[4] * thirdRate;
							}
							else {
								points = GameScreen.enemyTypes[k + 1] * thirdRate;
							}
							if (k + 1 != 6) {
								GameScreen.textBuffer = "";
								drawDigits(points);
								drawTileImage(graphics, -2, 234, 66 + 25 * k, 24, 16, 1);
								break;
							}
							break;
						}
						case 5: {
							if (GameScreen.doubleMode) {
								points = GameScreen.enemyTypes[5] * penaltyRate;
							}
							else {
								points = GameScreen.enemyTypes[k + 1] * thirdRate;
							}
							if (k + 1 != 6) {
								GameScreen.textBuffer = "";
								drawDigits(points);
								drawTileImage(graphics, -2, 234, 66 + 25 * k, 24, 16, 1);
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
				if (GameScreen.gameMode3 == 1) {
					sprite = GameScreen.enemies[5];
				}
				else if (GameScreen.gameMode3 == 2) {
					sprite = GameScreen.enemies[6];
				}
				else {
					sprite = GameScreen.enemies[1];
				}
				sprite.direction = 0;
				sprite.setAction(0, 0, 120, 80);
				sprite.draw(graphics, true);
				sprite.setAction(0, 1, 120, 240);
				sprite.draw(graphics, true);
				// The prompt is drawn on 6 of every 10 values of enemyCount, so it blinks as the
				// counter advances.
				if (GameScreen.enemyCount % 10 < 6) {
					drawTileImage(graphics, 1024, 120, 282, 17, 16, 0);
					return;
				}
				break;
			}
			case 20: {
				clearArea(graphics, 0, 0, 240, 320);
				drawTileImage(graphics, 11, 120, 11, 17, 16, 0);
				if (GameScreen.gameMode3 == 1 || GameScreen.gameMode3 == 2) {
					drawScrollRight(graphics, 100 + GameScreen.enemyIndex, 0, 18, 50, 204, 240, 26, 17, 16, 0, -1);
				}
				else {
					drawScrollRight(graphics, 98 + GameScreen.enemyIndex, 0, 18, 50, 204, 240, 26, 17, 16, 0, -1);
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
				drawTileImage(graphics, 1047, 120, 31, 17, 16, 0);
				drawScrollRight(graphics, 1066, 0, 38, 134, 160, 100, 20, 17, 16, 0, -1);
				graphics.setClip(0, 0, 240, 320);
				drawFooterBar(graphics, 76, -1);
				return;
			}
			case 21: {
				clearArea(graphics, 0, 0, 240, 320);
				drawTileImage(graphics, 1033, 120, 11, 17, 16, 0);
				if (GameScreen.gameMode3 == 1 || GameScreen.gameMode3 == 2) {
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
				drawTileImage(graphics, 1031, 120, 11, 17, 16, 0);
				int y = 45;
				// There is one row per entry of levelScores, 22 px apart from y 45, and the labels
				// start at id 104. A long array runs past the footer at y 298.
				for (int i = 0; i < GameScreen.levelScores.length; ++i) {
					drawTileImage(graphics, 104 + i, 24, y, 20, 16, 0);
					GameScreen.textBuffer = "";
					drawDigits(GameScreen.levelScores[i]);
					drawTileImage(graphics, -2, 212, y, 24, 16, 0);
					y += 22;
				}
				drawFooterBar(graphics, -1, 16);
				return;
			}
			case 16: {
				clearArea(graphics, 0, 0, 240, 320);
				drawTileImage(graphics, 1044, 120, 148, 17, 16, 0);
				drawFooterBar(graphics, 24, 25);
				return;
			}
			case 22: {
				clearArea(graphics, 0, 0, 240, 320);
				drawTileImage(graphics, 19, 120, 150, 17, 16, 0);
				drawFooterBar(graphics, 24, 25);
				return;
			}
			case 23: {
				clearArea(graphics, 0, 0, 240, 320);
				drawTileImage(graphics, 20, 120, 150, 17, 16, 0);
				drawFooterBar(graphics, 24, 25);
				return;
			}
			case 28:
			case 29:
			case 25: {
				if (GameScreen.enemyCount < 0) {
					clearArea(graphics, 0, 0, 240, 320);
				}
				drawTitle(graphics);
				return;
			}
			case 24: {
				clearArea(graphics, 0, 0, 240, 320);
				drawScrollRight(graphics, 115 + GameScreen.levelIndex, 0, 0, 106, 236, 60, 26, 17, 16, 0, -1);
				graphics.setClip(0, 0, 240, 320);
				drawTileImage(graphics, 104 + GameScreen.levelIndex, 120, 81, 17, 16, 0);
				drawTileImage(graphics, 17, 120, 240, 17, 16, 0);
				// dataOffset is treated as a percentage here. See drawProgressBar.
				drawProgressBar(graphics, 38, 280, 160, 10, GameScreen.dataOffset, 3431020, 9290478);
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
	 * In gameMode3 1 and 2, the right label is placed at x 238 instead of the screen edge at 240.
	 */
	public static final void drawFooterBar(final Graphics graphics, final int leftLabel, final int rightLabel) {
		drawTileImage(graphics, leftLabel, 0, 298, 20, 16, 0);
		if (GameScreen.gameMode3 == 1) {
			drawTileImage(graphics, rightLabel, 238, 298, 24, 16, 0);
			return;
		}
		if (GameScreen.gameMode3 == 2) {
			drawTileImage(graphics, rightLabel, 238, 298, 24, 16, 0);
			return;
		}
		drawTileImage(graphics, rightLabel, 240, 298, 24, 16, 0);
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
}
