import com.hellomoto.fullscreen.FullCn;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * All level data lives in static fields. advanceLoad and runStep both step through dataOffset, and
 * drawLetterbox reads it, so only one loader may run at a time. runStep leaves it at 0, which
 * advanceLoad takes as its first step.
 */
public final class GameScreen extends FullCn implements Runnable, PlayerListener {
    public static Sprite[] sprites;
    public static Sprite activeSprite;
    public static Sprite activeSprite2;
    public static Sprite coinSprite;
    public static Sprite bulletSprite;
    public static Sprite exitSprite;
    public static Sprite focusSprite;
    public static Sprite markerSprite;
    public static Sprite coinUnit;
    public static Sprite exitMarker;
    public static int frameCounter = 0;
    public static byte levelState;
    public static int stateCounter;
    public static boolean paused = false;
    public static Sprite[] sprites2;
    public static byte lastKey = -1;
    public static int scrollX;
    public static int scrollY;
    public static int clipMinY;
    public static int bottomY;
    public static int mapWidthTiles;
    public static int mapHeightTiles;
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
    public static Vector objectQueue = new Vector<>(24);
    public static Sprite cursorSprite;
    public static byte screenMode = 8;
    public static int gameMode3 = 0;
    public static Controller currentDialog = null;
    public static byte levelIndex;
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static byte fadeTarget = 0;
    public static boolean fullRedraw;
    public static Image[] images;
    public static Controller[] frames;
    public static Controller[] effectPair = new Controller[2];
    public static byte[][][] animData;
    public static byte[][] layerData;
    public static int dataOffset;
    public static InputStream resourceStream;
    public static DataInputStream dataStream;
    public static long headerStampA;
    public static long headerStampB;
    public static int frameCounter2;
    public static byte[] bufferBytes;
    public static boolean gameOver;
    public static int hintLength;
    public static int comboCount;
    public static int comboTimer;
    public static int lastScore;
    public static byte[][] levelTable;
    public static int displayedIndex;
    public static Image clockImage;
    public static Graphics clockGraphics;
    public static boolean doubleMode;
    public static boolean lowDetail;
    public static int[] counters;
    public static byte lastDirection2;
    public static boolean reviveStart;
    public static int activeWidget;
    public static int[][][] frameIndices;
    public static String[][][] frameResourceNames;
    public static short[][][] frameOffsets;
    public static int clickFrame;
    public static int clickState;
    public static short[][][] shapeData;
    public static int bossPhase;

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
            } else if (slope < 800) {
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
     * Sprite.spriteOffsetX/Y matter, not their sizes. Example: a direction with positive x and
     * negative y, with dx=3, dy=5, gives 3 - 5 = -2, so false. A zero offset is never advancing.
     */
    public static final boolean isAdvancing(final int dir, final int dx, final int dy) {
        // Apply the signs of the direction's axes to the offset
        final int offX = Sprite.spriteOffsetX[dir] < 0 ? -dx : (Sprite.spriteOffsetX[dir] == 0 ? 0 : dx);
        final int offY = Sprite.spriteOffsetY[dir] < 0 ? -dy : (Sprite.spriteOffsetY[dir] == 0 ? 0 : dy);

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
            stream.read(bytes);
            return bytes;
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }

    public static final void selectStage(final int stage) {
        // Only the previous stage's per-stage arrays are released, so a single stage stays
        // resident. lastKey starts at -1, meaning nothing to release. Re-selecting the current
        // stage clears its own entries too.
        if (lastKey >= 0) {
            frameIndices[lastKey] = null;
            frameResourceNames[lastKey] = null;
            frameOffsets[lastKey] = null;
            animData[lastKey] = null;
            layerData[lastKey] = null;
            mapRows[lastKey] = null;
        }

        lastKey = (byte) stage;

        // scrollX to scrollY is the stage's column range and clipMinY to bottomY its row range, in
        // tiles.
        scrollX = originX[lastKey];
        scrollY = scrollX + digitBuffer[lastKey];
        clipMinY = originY[lastKey];
        bottomY = clipMinY + tileHeights[lastKey];

        // Tile counts become pixels through tileShift, less the visible area. Example: originX 2,
        // width 10, tileShift 4 gives scrollY 12 and 192 pixels minus Theme.contentWidth.
        maxCameraX = (short) ((scrollY << tileShift) - Theme.contentWidth);
        maxCameraY = (short) ((bottomY << tileShift) - Theme.screenHeight);
    }

    public static final void createPanel(final int panel) {
        // selectStage must run first. panel must be 0 or 1, and only entry 0 of that side's frame
        // lists is used.
        effectPair[panel] = new Controller();
        effectPair[panel].setResource(frameResourceNames[lastKey][panel][0]);
        effectPair[panel].setFrame(frameIndices[lastKey][panel][0]);
        effectPair[panel].setMode(1);
    }

    public static final void runStep(final int step, final short baseX, final short baseY) {
        try {
            // The counter goes up before any work, so a step that throws is skipped, not retried.
            // Calls 2, 3, 6, 7 and 10 only collect garbage.
            ++dataOffset;
            if (dataOffset == 1) {
                effectPair[0] = null;
                effectPair[1] = null;

                loadResources();

                Controller.resetFlags(1);
                Controller.clearChannel(0);
                Controller.clearChannel(0);
                Controller.clearChannel(0);
                Controller.clearChannel(0);
                for (int i = 0; i < frames.length; ++i) {
                    // This runs before selectStage at call 4, so lastKey here is still the stage
                    // being left.
                    if (frames[i] != null && lastKey == 0 && (i == 15 || i == 5)) {
                        frames[i] = null;
                    }
                }
            } else if (dataOffset == 4) {
                // selectStage releases the old stage's arrays before the panels are rebuilt from
                // the new ones.
                selectStage(step);
                createPanel(1);
            } else if (dataOffset == 5) {
                createPanel(0);
                Controller.setStageFlags(1, levelIndex == 5 ? 50 : 100);
            } else if ((dataOffset == 6) || (dataOffset == 7)) {
                // nothing to do but the collection below
            } else if (dataOffset == 8) {
                setCameraPosition(baseX, baseY);
                int i = 0;
                // The loop stops at the first player with no remaining count, so players listed
                // after it are not placed. i counts the placed ones.
                for (GameState player = GameState.scoreTable; player != null && player.remaining > 0; ++i, player = player.next) {
                    if (reviveStart) {
                        player.hold = 25;
                        player.reset(0, 0);
                        player.state = 9;
                        GameState.heroSprite.posY = (short) (GameState.scoreTable.posY + 48);
                        GameState.gliding = false;
                    } else {
                        player.hold = 2;
                        GameState.setScene((byte) 3);
                        player.reset(0, 0);
                        player.speed = 0;
                        GameState.gliding = true;
                        GameState.heroSprite.posX = (short) (GameState.scoreTable.posX + 30 + 16 * Sprite.spriteOffsetX[GameState.scoreTable.facing]);
                        GameState.heroSprite.posY = (short) (GameState.scoreTable.posY + 30 + 48 * Sprite.spriteOffsetY[GameState.scoreTable.facing]);
                        cameraX2 = (short) (GameState.heroSprite.posX - Theme.centerY);
                        cameraY2 = (short) (GameState.heroSprite.posY - Theme.centerX);
                        startGlide(GameState.scoreTable.posX, GameState.scoreTable.posY, 1);
                    }
                    if (reviveStart) {
                        // Revived players sit 40 pixels apart and step once. Otherwise they sit 20
                        // apart and step 15 times each.
                        player.placeAt((short) (baseX + i * 40), baseY);
                        player.step();
                    } else {
                        player.placeAt((short) (baseX + i * 20), baseY);
                        for (int j = 0; j < 15; ++j) {
                            player.step();
                        }
                    }
                }
                if (reviveStart) {
                    GameState.heroSprite.posX = (short) (GameState.heroSprite.posX + 30);
                    cameraX2 = (short) (GameState.heroSprite.posX - Theme.centerY);
                    cameraY2 = (short) (GameState.heroSprite.posY - Theme.centerX);
                    GameState.scoreTable.refresh();
                } else {
                    startGlide(baseX, baseY, 1);
                }
                syncView();
                counters[3] = 0;
                counters[15] = 0;
                for (int j = 0; j < 2; ++j) {
                    bufferBytes[j] = 0;
                }
            } else if (dataOffset == 9) {
                for (int i = 0; i < sprites2.length; ++i) {
                    if (sprites2[i] != null) {
                        sprites2[i].update();
                    }
                }
            } else if (dataOffset == 11) {
                // Last step: dataOffset returns to 0 and the method returns before System.gc.
                dataOffset = 0;
                screenMode = 0;
                fullRedraw = true;
                gameOver = false;
                lastDirection2 = -1;
                if (activeWidget > -1) {
                    sprites2[activeWidget].setState(1, 0, 0);
                }
                loadLevel(-1);
                return;
            }
            System.gc();
        } catch (Exception ex) {
        }
    }

    public static final void drawLetterbox(final Graphics graphics) {
        // The fixed 320 clip bounds the 160-pixel bottom fill.
        graphics.setClip(Theme.baseOffset, 0, Theme.contentWidth, 320);
        graphics.setColor(0);
        graphics.fillRect(Theme.baseOffset, 0, Theme.contentWidth, Theme.headerHeight);
        // The screen height is split into 20 bands, and dataOffset closes the bars from both
        // sides. Example: screenHeight 320 gives bands of 16. At dataOffset 5 the top bar is 85
        // pixels and the bottom bar starts 256 below headerHeight.
        final int bandHeight = Theme.screenHeight / 20;
        graphics.fillRect(Theme.baseOffset, Theme.headerHeight, Theme.contentWidth, (bandHeight + 1) * dataOffset);
        graphics.fillRect(Theme.baseOffset, Theme.headerHeight + bandHeight * (20 - dataOffset + 1), Theme.contentWidth, 160);
    }

    // Loads a level one step per call; dataOffset holds the progress up to 100
    public static final void advanceLoad(final int newState) {
        // dataOffset is set only after a step succeeds, so a step that throws is repeated on the
        // next call. The calls that only increment it (1 to 8, 41 to 45) load nothing.
        try {
            if (dataOffset < 1) {
                clickFrame = 0;
                clickState = 0;
                currentDialog = null;
                Controller.resetFlags(0);
                Controller.resetFlags(0);
                Controller.resetFlags(1);
                Controller.resetFlags(0);
                Controller.resetFlags(0);
                // The first three bytes of the level's row set hintLength, comboCount and
                // comboTimer.
                hintLength = levelTable[newState][0];
                comboCount = levelTable[newState][1];
                comboTimer = levelTable[newState][2];
                lastScore = 0;
                displayedIndex = 0;
                // Images of the previous level are dropped before loadResources so they can be
                // collected.
                backBuffer = null;
                backGraphics = null;
                clockImage = null;
                clockGraphics = null;
                System.gc();
                loadResources();
                if (!lowDetail) {
                    fadeTarget = (byte) newState;
                    startFade();
                }
                dataOffset = 1;
            } else if (dataOffset < 8) {
                ++dataOffset;
            } else if (dataOffset < 9) {
                releaseMusic();
                loadMusic(-1);
                dataOffset = 9;
            } else if (dataOffset < 10) {
                if (doubleMode) {
                    // In doubleMode the stage header comes from "/ms", and the level file is
                    // opened afresh at step 12 for the rest.
                    resourceStream = "/ms".getClass().getResourceAsStream("/ms");
                } else if (gameMode3 == 1) {
                    // Level files are numbered from 1: level 0 reads "/l1", "/lSC1" or "/lTC1".
                    resourceStream = "/lSC".getClass().getResourceAsStream("/lSC" + (newState + 1));
                } else if (gameMode3 == 2) {
                    resourceStream = "/lTC".getClass().getResourceAsStream("/lTC" + (newState + 1));
                } else {
                    resourceStream = "/l".getClass().getResourceAsStream("/l" + (newState + 1));
                }
                dataStream = new DataInputStream(resourceStream);
                dataOffset = 10;
            } else if (dataOffset < 12) {
                headerStampA = dataStream.readLong();
                headerStampB = dataStream.readLong();
                final int stageCount = readNumber(dataStream, 2);
                animData = new byte[stageCount][][];
                layerData = new byte[stageCount][];
                mapRows = new byte[stageCount][];
                digitBuffer = new int[stageCount];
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
                    digitBuffer[j] = readNumber(dataStream, 1);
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
                    final int cellCount = digitBuffer[j] * tileHeights[j];
                    animData[j][1] = readBytes(dataStream, cellCount);
                    animData[j][0] = readBytes(dataStream, cellCount);
                    // Two cells per byte, rounded up: 15 cells take 8 bytes.
                    layerData[j] = readBytes(dataStream, (cellCount >> 1) + cellCount % 2);

                    readNumber(dataStream, 0);
                    mapRows[j] = readBytes(dataStream, cellCount);
                    // mapWidthTiles and mapHeightTiles only grow here, to the far edge of the
                    // widest and tallest stage.
                    if (mapWidthTiles < originX[j] + digitBuffer[j]) {
                        mapWidthTiles = originX[j] + digitBuffer[j];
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
                dataOffset = 12;
            } else if (dataOffset < 15) {
                if (doubleMode) {
                    if (resourceStream != null) {
                        resourceStream.close();
                        resourceStream = null;
                    }
                    if (gameMode3 == 1) {
                        resourceStream = "/lSC".getClass().getResourceAsStream("/lSC" + (newState + 1));
                    } else if (gameMode3 == 2) {
                        resourceStream = "/lTC".getClass().getResourceAsStream("/lTC" + (newState + 1));
                    } else {
                        resourceStream = "/l".getClass().getResourceAsStream("/l" + (newState + 1));
                    }
                    dataStream = new DataInputStream(resourceStream);
                }
                Runtime.getRuntime().freeMemory();

                sprites2 = new Sprite[readNumber(dataStream, 1)];
                for (int i = 0; i < sprites2.length; ++i) {
                    final int kind = readNumber(dataStream, 3);
                    sprites2[i] = readSprite(i, dataStream, kind);
                }
                System.gc();

                tileMap = new short[readNumber(dataStream, 1)][4];
                tileData = new byte[tileMap.length];
                links = new byte[tileMap.length][];
                for (int i2 = 0; i2 < tileMap.length; ++i2) {
                    final int linkCount = readNumber(dataStream, 3);
                    links[i2] = new byte[linkCount];
                    tileMap[i2][0] = (short) readNumber(dataStream, 1);
                    tileMap[i2][1] = (short) readNumber(dataStream, 1);
                    tileMap[i2][2] = (short) readNumber(dataStream, 1);
                    tileMap[i2][3] = (short) readNumber(dataStream, 1);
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
                // tileData counts the slots already filled in each group's links row. link is a
                // byte, so this loop relies on fewer than 128 links.
                byte link = 0;
                while (link < linkA.length) {
                    try {
                        final byte groupA = linkAGroup[link];
                        // A slot past the group's count throws and is ignored, which also drops
                        // the second group's entry for that link.
                        links[groupA][tileData[groupA]] = link;
                        ++tileData[groupA];
                        final byte groupB = linkBGroup[link];
                        links[groupB][tileData[groupB]] = link;
                        ++tileData[groupB];
                    } catch (Exception ignored) {
                    }
                    ++link;
                }
                dataOffset = 15;
            } else if (dataOffset < 20) {
                readNumber(dataStream, 1);
                animFrames = new byte[readNumber(dataStream, 1)][];
                for (int i = 0; i < animFrames.length; ++i) {
                    animFrames[i] = readByteArray(dataStream, 1);
                }
                paletteData = readByteArray(dataStream, 1);
                shapeData = new short[readNumber(dataStream, 3)][][];
                for (int l = 0; l < shapeData.length; ++l) {
                    final int partCount = readNumber(dataStream, 3);
                    shapeData[l] = new short[partCount][];
                    for (int j = 0; j < partCount; ++j) {
                        final int valueCount = readNumber(dataStream, 3) >> 1;
                        shapeData[l][j] = new short[valueCount];
                        for (int k = 0; k < valueCount; ++k) {
                            shapeData[l][j][k] = dataStream.readShort();
                        }
                    }
                }
                readStrings(dataStream, false);
                // Progress values 20 to 24 are skipped.
                dataOffset = 25;
            } else if (dataOffset < 30) {
                selectStage(0);
                createPanel(0);
                dataOffset = 30;
            } else if (dataOffset < 35) {
                createPanel(1);
                Controller.setStageFlags(1, levelIndex == 5 ? 50 : 100);
                dataOffset = 35;
            } else if (dataOffset < 36) {
                dataOffset = 36;
            } else if (dataOffset < 41) {
                if (gameMode3 == 1) {
                    resourceStream = "/isc".getClass().getResourceAsStream("/isc");
                } else if (gameMode3 == 2) {
                    resourceStream = "/itc".getClass().getResourceAsStream("/itc");
                } else {
                    resourceStream = "/i".getClass().getResourceAsStream("/i");
                }
                dataStream = new DataInputStream(resourceStream);
                dataOffset = 41;
            } else if (dataOffset < 45) {
                ++dataOffset;
            } else if (dataOffset < 46) {
                images = new Image[readNumber(dataStream, 1)];
                frames = new Controller[images.length];
                dataOffset = 46;
            } else if (dataOffset < 70) {
                frameCounter2++;
                // Progress spreads over 46 to 70 in proportion to calls made; e.g. 6 calls with 12
                // images give 58. Loading ends when loadFrames returns false, not when the count
                // runs out. An empty image table makes the division throw, and the step repeats.
                dataOffset = 46 + 24 * frameCounter2 / images.length;
                if (!loadFrames(headerStampA, dataStream, true)) {
                    if (resourceStream != null) {
                        resourceStream.close();
                        resourceStream = null;
                    }
                    dataStream = null;
                    System.gc();

                    frameCounter2 = 0;
                    dataOffset = 70;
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
            } else if (dataOffset < 71) {
                if (gameMode3 == 1) {
                    resourceStream = "/bsc".getClass().getResourceAsStream("/bsc");
                } else if (gameMode3 == 2) {
                    resourceStream = "/btc".getClass().getResourceAsStream("/btc");
                } else {
                    resourceStream = "/b".getClass().getResourceAsStream("/b");
                }
                dataStream = new DataInputStream(resourceStream);
                final int bankCount = readNumber(dataStream, 1);
                Sprite.frameCount = new int[bankCount];
                Sprite.frameBytes = new byte[bankCount][];
                Sprite.frameAux = new byte[bankCount][];
                Sprite.frameExtra = new byte[bankCount][];
                Sprite.frameShortsA = new short[bankCount][];
                Sprite.frameShortsB = new short[bankCount][];
                frameCounter2 = 0;
                dataOffset = 71;
            } else if (dataOffset < 95) {
                frameCounter2++;
                // Same progress scheme over 71 to 95, counted per sprite bank.
                dataOffset = 71 + 24 * frameCounter2 / Sprite.frameCount.length;
                if (!loadSprites(headerStampB, dataStream, false)) {
                    frameCounter2 = 0;
                    dataOffset = 95;
                }
            } else if (dataOffset < 96) {
                sprites = new Sprite[3];
                final int spriteCount = readNumber(dataStream, 1);
                for (int m = 0; m < spriteCount; ++m) {
                    System.gc();
                    final int kind = readNumber(dataStream, 3);
                    final Sprite sprite = readSprite(-1, dataStream, kind);
                    final short type = sprite.type;
                    // Sprites of other types are read and dropped. A later sprite of a listed type
                    // replaces an earlier one.
                    if (type == 13) {
                        activeSprite = sprite;
                    } else if (type == 15) {
                        GameState.heroSprite = sprite;
                    } else if (type == 8) {
                        activeSprite2 = sprite;
                    } else if (type == 23) {
                        coinSprite = sprite;
                    } else if (type == 18) {
                        bulletSprite = sprite;
                    } else if (type == 14) {
                        short slot;
                        // Type 14 uses args[1] as its slot, and slots of 3 or more are ignored.
                        if ((slot = sprite.args[1]) < 3) {
                            sprites[slot] = sprite;
                        }
                    } else if (type == 24) {
                        exitSprite = sprite;
                    } else if (type == 4) {
                        coinUnit = sprite;
                    } else if (type == 31) {
                        exitMarker = sprite;
                    }
                }
                if (resourceStream != null) {
                    resourceStream.close();
                    resourceStream = null;
                }
                dataOffset = 96;
            } else {
                initLevel();
                loadLevel(-1);
                // 100 marks the load as complete.
                dataOffset = 100;
            }
        } catch (Exception ignored) {
        }
        System.gc();
    }
}
