import com.hellomoto.fullscreen.FullCn;
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

// Game screen: level reset, phase update, camera, glide and touch trail handling,
// effect slots and hint bar drawing.
public final class GameScreen extends FullCn implements Runnable, PlayerListener {
    public static Sprite[] levelSprites;
    public static Sprite activeSprite;
    public static Sprite cursorSprite;
    public static Sprite bulletSprite;
    public static Sprite exitSprite;
    public static Sprite bannerSprite;
    public static Sprite overlaySprite;
    public static Sprite coinSprite;
    public static Sprite spareSprite;
    public static Sprite followTarget;
    public static Sprite extraSprite;
    public static int objectCount = 0;
    public static byte gameMode;
    public static int gameSubMode;
    public static boolean stateFlag = false;
    public static Sprite[] sprites2;
    public static Sprite focusSprite = null;
    public static byte lastKey = -1;
    public static int[] levelData;
    public static byte[][] mapRows;
    public static short[][] tileMap;
    public static byte[] tileData;
    public static byte[][] links;
    public static short[] linkA;
    public static short[] linkB;
    public static byte[] linkAGroup;
    public static byte[] linkBGroup;
    public static byte[][] mapCostTable;
    public static short cameraX;
    public static short cameraY;
    public static short maxCameraX;
    public static short maxCameraY;
    public static short[] clipBounds = new short[4];
    public static Vector spriteQueue = new Vector(20);
    public static Vector effectSprites = new Vector(8);
    public static Sprite currentSprite;
    public static Sprite focusWidget;
    public static short[] columnOffsets;
    public static short[] rowOffsets;
    public static Sprite[][] spriteGrid;
    public static Sprite[] activeSprites2;
    public static short[] activeSpriteKeys;
    public static short firstIndex = -1;
    public static boolean isPaused;
    public static int cameraMode;
    public static boolean paused2;
    public static byte screenMode = 8;
    public static int deviceVariant = 0;
    public static int[] levelScores;
    public static byte levelIndex;
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static byte fadeLevel = 0;
    public static byte fadeTarget = 0;
    public static byte difficulty2 = 2;
    public static boolean fullRedraw;
    public static Image bufferImage;
    public static Graphics bufferGraphics;
    public static int levelCount;
    public static short[] levelSizes;
    public static Image[] images;
    public static Controller[] frames;
    public static Controller[] slots = new Controller[2];
    public static short[] changedFlags;
    public static short[] frameIndexB;
    public static short[][] frameData;
    public static byte[][][] rawTileData;
    public static int spareCounter;
    public static int spareTimer;
    public static byte[][] cellFlags;
    public static int auxCount;
    public static int auxLimit;
    public static boolean dirtyFlag;
    public static short[] hudTable;
    public static int stateValue;
    public static int hudX;
    public static int frameTime;
    public static int cursorX;
    public static int cursorY;
    public static int stateLimit;
    public static int stateCode;
    public static Image clockImage;
    public static Graphics clockGraphics;
    private static Sprite cachedSprite;
    public static boolean doubleMode;
    public static boolean compactHud;
    public static boolean showClock;
    public static byte[][] frameMasks;
    public static byte[][] frameShapes;
    public static byte[] colorIndex;
    public static boolean[] enabledFlags;
    public static boolean[] clearedFlags;
    public static byte[] bfsQueue;
    public static int deltaX;
    public static int deltaY;
    public static int absDx;
    public static int absDy;
    public static int itemCount;
    public static int selectedIndex;
    public static int remainingBonus;
    public static boolean dirty;
    private static int pushX;
    private static int pushY;
    private static int deltaX2;
    private static int deltaY2;
    private static int stepX;
    private static int stepY;
    private static int glideSteps;
    public static boolean effectEnabled;
    public static int[] counters;
    public static int trailCount;
    public static int trailIndex;
    public static short[] touchXs;
    public static short[] touchYs;
    public static byte[] touchIds;
    public static int holdTimer;
    public static int[] enemyScores;
    public static int[] effectSlotsB;
    public static int[] effectSlots;
    public static int viewOffsetX;
    public static int viewOffsetY;
    public static int hudOffset;
    public static boolean bonusFlag;
    public static boolean pendingFlag;
    public static int[] resultData;
    public static int enemyIndex;
    public static Image overlayImage;
    public static Graphics overlayGraphics;
    public static boolean enemyVisible;

    // Clears level resources so a new level begins cleanly.
    public static final void resetState() {
        // resetWorld runs first, before the view layout and level references are cleared.
        resetWorld();
        GameState.ready = false;
        paused2 = false;
        counters[15] = 0;
        counters[22] = -1;
        counters[11] = 0;
        counters[9] = 0;
        lastKey = -1;
        GameState.pendingEvent = null;
        GameState.pauseFlag = false;
        GameState.lastKeyCode = -1;
        GameState.lastMode = -1;
        bonusFlag = false;
        LayoutConstants.viewTop = 14;
        LayoutConstants.viewLeft = 0;
        LayoutConstants.viewWidth = 240;
        // 320 - 14 - 21 - 1 gives a view of 240 by 284, with its centre at (120, 142).
        LayoutConstants.viewHeight = 320 - LayoutConstants.viewTop - 21 - 1;
        LayoutConstants.viewCenterX = LayoutConstants.viewWidth >> 1;
        LayoutConstants.viewCenterY = LayoutConstants.viewHeight >> 1;
        sprites2 = null;
        mapCostTable = null;
        mapRows = null;
        tileMap = null;
        tileData = null;
        links = null;
        linkA = null;
        linkB = null;
        linkAGroup = null;
        linkBGroup = null;
        effectSprites.removeAllElements();
        effectSprites.trimToSize();
        currentSprite = null;
        focusWidget = null;
        columnOffsets = null;
        rowOffsets = null;
        spriteGrid = null;
        activeSprites2 = null;
        activeSpriteKeys = null;
        frameMasks = null;
        frameShapes = null;
        colorIndex = null;
        enabledFlags = null;
        clearedFlags = null;
        bfsQueue = null;
        objectCount = 0;
        Sprite.nextId = 0;
        Sprite.spawnCount = 0;
        Sprite.spawnLimit = 0;
        GameState.columnOffsets = null;
        GameState.pendingTarget = null;
        GameState.heroSprite = null;
        FrameFlags.slotIds[2] = -1;
        FrameFlags.slotKeys[2] = -1;
        FrameFlags.pendingCount = 0;
        FrameFlags.pendingTotal = 0;
        for (int slot = 0; slot < 10; slot++) {
            FrameFlags.frameSlots[slot] = null;
            FrameFlags.frameMasks2[slot] = null;
        }
        GameState.heroSprite = null;
        GameState.overlay = null;
        activeSprite = null;
        cursorSprite = null;
        bulletSprite = null;
        exitSprite = null;
        overlaySprite = null;
        coinSprite = null;
        bannerSprite = null;
        levelSprites = null;
        Sprite.tileFrames = null;
        Sprite.tileFlags = null;
        Sprite.tileMasks = null;
        Sprite.tileShapes = null;
        bufferImage = null;
        bufferGraphics = null;
        rawTileData = null;
        cellFlags = null;
        slots[0] = null;
        slots[1] = null;
        // The mode is set to 1 before images are released. Four calls with 0 follow only if frames
        // was loaded.
        Controller.setMode(1);
        if (images != null) {
            for (int i = 0; i < images.length; i++) {
                images[i] = null;
            }
            images = null;
        }
        overlayImage = null;
        overlayGraphics = null;
        if (frames != null) {
            for (int i = 0; i < frames.length; i++) {
                if (frames[i] != null) {
                    frames[i] = null;
                }
            }
            frames = null;
            Controller.setMode(0);
            Controller.setMode(0);
            Controller.setMode(0);
            Controller.setMode(0);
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
                enterLevel(GameState.scoreTable, -1);

                return;
            }

            // cameraMode 3 lasts a single call: it switches to the isPaused check on the next
            // call.
            if (cameraMode == 3) {
                cameraMode = 0;
                isPaused = true;

                return;
            }

            if (cameraMode == 2) {
                currentSprite = currentSprite.next;

                if (currentSprite != null) {
                    // Entries with a negative attrs[6] are skipped; a non-negative one is expected
                    // further along the chain.
                    while (currentSprite.attrs[6] < 0) {
                        currentSprite = currentSprite.next;
                    }

                    if (currentSprite != focusWidget) {
                        counters[18] = focusWidget.attrs[3];
                    }

                    counters[4] = 0;

                    currentSprite.setState(4, currentSprite.timer);

                    if (selectedIndex != 0) {
                        Sprite p_fs;

                        // Finds the first sprite from here on with a non-zero attrs[10]; that
                        // value selects the sound, or 20 when it is negative.
                        for (p_fs = currentSprite; p_fs != null && p_fs.attrs[10] == 0; p_fs = p_fs.next) {
                        }

                        if (p_fs != null) {
                            effectEnabled = true;
                            counters[5] = p_fs.attrs[7];

                            short m = p_fs.attrs[10];

                            if (currentSprite != focusWidget && counters[5] != -1) {
                                playSound((byte) 3, (m < 0) ? 20 : (int) m);
                            }

                            itemCount = 0;
                        }
                    }

                    selectedIndex = currentSprite.attrs[10];
                    cameraMode = 0;

                    // A negative attrs[9] on focusWidget restarts the bonus from this sprite.
                    // Otherwise each new father's attrs[9] is added and counters[24] is set to 40.
                    if (focusWidget.attrs[9] < 0) {
                        remainingBonus = currentSprite.attrs[9];
                    } else if (currentSprite.father != focusWidget) {
                        remainingBonus += currentSprite.father.attrs[9];

                        counters[24] = 40;
                    }

                    // Outside doubleMode, each step loads the level given by the father's attrs[6]
                    // and ends this update.
                    if (!doubleMode) {
                        showClock = remainingBonus >= 0;

                        queueSound(92, (byte) 0, 0);
                        loadLevel(currentSprite.father.attrs[6]);

                        return;
                    }
                }
            } else if (isPaused) {
                isPaused = false;
                cameraMode = 2;

                short s0 = currentSprite.attrs[6];

                // Follows the attrs[6] indices through sprites2. Any result of -1 ends the level
                // as lost, and any result other than 1 keeps cameraMode at 0 so the chain is
                // checked again. The walk stops at a null entry or a negative or out-of-range
                // index.
                while (s0 >= 0 && sprites2[s0] != null) {
                    int t_ltmp = sprites2[s0].result;

                    if (t_ltmp == -1) {
                        enterLevel(sprites2[s0], -1);

                        break;
                    }

                    if (t_ltmp != 1) {
                        cameraMode = 0;
                    }

                    if (sprites2[s0].attrs.length < 6 ||
                            (s0 = sprites2[s0].attrs[6]) >= sprites2.length) {
                        break;
                    }
                }

                // All linked sprites reported 1, so the current sprite runs its states. If it is
                // the last one in the chain, the level is won.
                if (cameraMode == 2) {
                    if (currentSprite != focusWidget) {
                        currentSprite.setState(1, currentSprite.timer);
                        currentSprite.setState(2, currentSprite.timer);
                        currentSprite.setState(3, currentSprite.timer);
                        currentSprite.setState(5, currentSprite.timer);
                    }

                    if (currentSprite.next == null) {
                        if (bonusFlag) {
                            enterLevel(null, 1);

                            return;
                        }

                        enterLevel(GameState.scoreTable, 1);

                        return;
                    }
                }

                return;
            }
        }
    }

    /**
     * A non-null sprite clears the touch trail and glides toward that sprite over 4 frames.
     * cameraMode is still the old value when startGlide checks it. mode 1 ends the level as won
     * and -1 as lost; counters[15] becomes 1 for a win and 2 otherwise.
     */
    public static final void enterLevel(Sprite sprite, int mode) {

        if (sprite != null) {
            trailCount = 0;
            trailIndex = 0;
            startGlide(sprite.x, sprite.y, 4);
        }

        GameState.pendingTarget = null;
        GameState.active = false;
        counters[15] = (mode == 1) ? 1 : 2;
        cameraMode = mode;
        dirty = false;
        setMode(0);

        if (mode == 1) {
            computeScore();

            // Only a higher resultData[6] replaces the stored best for this level.
            if (levelScores[levelIndex] < resultData[6]) {
                levelScores[levelIndex] = resultData[6];
            }

            // difficulty2 is derived from fadeLevel before fadeLevel is raised below. It stays
            // unchanged from 4 upward.
            if (fadeLevel < 1) {
                difficulty2 = 0;
            } else if (fadeLevel < 4) {
                difficulty2 = 1;
            }

            // Unlocks the next level, capped at the last one and never lowered. For example,
            // levelIndex 3 with levelCount 10 gives at least 4.
            if (!compactHud) {
                fadeLevel = (byte) Math.max(fadeLevel,
                        Math.min(levelIndex + 1, levelCount - 1));
                fadeTarget = (byte) Math.min(levelIndex + 1,
                        levelCount - 1);
            }

            // Saved only after the score and unlock values above are updated.
            saveSettings();
            updateMusicFlags();
            playMusic(14);
            playSound((byte) 5, 20);
        } else if (mode == -1) {
            playMusic(13);
            playSound((byte) 5, 50);
        }

        counters[6] = 0;
        counters[10] = 0;
        counters[2] = 0;
    }


    public static final void loadTables() {

        // 打开流
        try {
            DataInputStream t_input;

            // Every device variant reads the same "/c" resource.
            if (deviceVariant == 1) {
                t_input = new DataInputStream(
                        "/c".getClass()
                            .getResourceAsStream("/c"));
            } else if (deviceVariant == 2) {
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

        // With no current sprite, or when it is focusWidget, resultData[7] gets 77.
        if ((currentSprite != null) && (currentSprite != focusWidget)) {
            resultData[7] = currentSprite.attrs[7];
        } else {
            resultData[7] = 77;
        }

        counters[6] = 0;

        enemyIndex = 0;

        setMode(0);
        setScene((byte) 30);
    }

    // Moves the camera: follows the target sprite, walks the touch trail or applies a
    // pending glide, then refreshes clipBounds.
    public static final void updateCamera() {

        if (followTarget != null) {
            cameraX = (short) (followTarget.x - LayoutConstants.viewCenterX);
            cameraY = (short) (followTarget.y - LayoutConstants.viewCenterY);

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

            GameState.heroSprite.x = (short) Math.max(cameraX,
                    GameState.heroSprite.x);
            GameState.heroSprite.x = (short) Math.min(GameState.heroSprite.x,
                    cameraX + LayoutConstants.viewWidth);
            GameState.heroSprite.y = (short) Math.max(cameraY,
                    GameState.heroSprite.y);
            GameState.heroSprite.y = (short) Math.min(GameState.heroSprite.y,
                    cameraY + LayoutConstants.viewHeight);
        } else if (trailIndex < trailCount) {
            // Either key jumps straight to the final point, which is the original view centre. The
            // view is fully redrawn, and the next frame's clamping keeps it inside the map.
            if (takeInput(131072, true) || takeInput(262656, true)) {
                trailIndex = trailCount - 1;
                cameraX = (short) (touchXs[trailIndex] - LayoutConstants.viewCenterX);
                cameraY = (short) (touchYs[trailIndex] - LayoutConstants.viewCenterY);
                holdTimer = -1;

                fullRedraw = true;
            }

            if (counters[5] == 0) {
                counters[16] = touchIds[trailIndex];
            }

            deltaX = touchXs[trailIndex] - LayoutConstants.viewCenterX - cameraX;
            deltaY = touchYs[trailIndex] - LayoutConstants.viewCenterY - cameraY;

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

            playSound((byte) 4, 0);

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
                            cameraX = (short) (touchXs[trailIndex] -
                                    LayoutConstants.viewCenterX);
                            cameraY = (short) (touchYs[trailIndex] -
                                    LayoutConstants.viewCenterY);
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

                deltaX2 -= stepX;
                deltaY2 -= stepY;
                glideSteps--;

                // After the planned frames, one more step carries the remainder, again rounded to
                // an even number. For the distance of 101: 4×24 = 96, the remainder 5 gives a
                // final step of 4, and 1 pixel is never applied.
                if (glideSteps == 0) {
                    stepX = (deltaX2 / 2) << 1;
                    stepY = (deltaY2 / 2) << 1;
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
        clipBounds[2] = (short) (cameraX + LayoutConstants.viewWidth);
        clipBounds[3] = (short) (cameraY + LayoutConstants.viewHeight);
    }

    public static final void advanceTrail() {

        if (++trailIndex >= trailCount) {
            playSound((byte) 0, 0);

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

        if ((cameraMode != -1) && (followTarget == null) && (time > 0)) {
            deltaX2 = tx - cameraX - LayoutConstants.viewCenterX;
            deltaY2 = ty - cameraY - LayoutConstants.viewCenterY;

            glideSteps = time;
            // Steps are rounded toward zero to an even number, so the camera moves in 2-pixel
            // units. For example, a distance of 101 over 4 frames gives 101/4/2<<1 = 24 per frame.
            stepX = (deltaX2 / glideSteps / 2) << 1;
            stepY = (deltaY2 / glideSteps / 2) << 1;
        }
    }

    public static final void clearCounters() {

        counters[3] = 0;
        counters[20] = 0;
    }

    // Inserts a waypoint before the last one of the camera trail (at most 7 points);
    // the first call also stores the current view centre as the starting point.
    public static final void addTouchPoint(int x, int y, int id) {

        // touchXs, touchYs and touchIds need at least 7 entries, because index trailCount reaches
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
                x = cameraX + LayoutConstants.viewCenterX;
                y = cameraY + LayoutConstants.viewCenterY;
                t_slot = 0;
            } else {
                // Moves the last entry up one slot so the new point goes just before it. For
                // example, [A, C] plus B gives [A, B, C].
                touchXs[trailCount] = touchXs[trailCount - 1];
                touchYs[trailCount] = touchYs[trailCount - 1];
                touchIds[trailCount] = touchIds[trailCount - 1];
                t_slot = trailCount - 1;
            }

            touchXs[t_slot] = (short) x;
            touchYs[t_slot] = (short) y;
            trailCount++;

            if (trailCount == 1) {
                touchIds[t_slot] = -1;
                addTouchPoint(deltaX, deltaY, id);

                return;
            }

            touchIds[t_slot] = (byte) id;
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

        if ((sprite.kind == 50) || (sprite.state == 2)) {
            return true;
        }

        int t_expand = 16;

        if (sprite.kind == 7) {
            t_expand = 120;
        } else if (sprite.kind == 39) {
            t_expand = 32;
        } else if ((sprite.kind == 57) ||
                    (sprite.kind == 60) ||
                    (sprite.kind == 59) ||
                    (sprite.kind == 83) ||
                    (sprite.kind == 55) ||
                    (sprite.kind == 64)) {
            return overlaps(clipBounds, sprite.getBounds());
        } else if (sprite.kind == 68) {
            // Kind 68 is tested as an 80 by 40 box centred on its position.
            short[] t_bounds = new short[4];
            t_bounds[0] = (short) (sprite.x - 40);
            t_bounds[1] = (short) (sprite.y - 20);
            t_bounds[2] = (short) (sprite.x + 40);
            t_bounds[3] = (short) (sprite.y + 20);

            return overlaps(clipBounds, t_bounds);
        }

        // The margin gets an extra 16 px on the left and bottom. For example, with cameraX 0 and
        // the default margin, x must lie strictly between -32 and 256.
        return (sprite.x > (cameraX - t_expand - 16)) &&
            (sprite.x < (cameraX + LayoutConstants.viewWidth + t_expand)) &&
            (sprite.y > (cameraY - t_expand)) &&
            (sprite.y < (cameraY + LayoutConstants.viewHeight + t_expand + 16));
    }

    public static final void paintScene(Graphics g) {

        // Subtracting these converts map coordinates to screen coordinates.
        viewOffsetX = cameraX - LayoutConstants.viewLeft;
        viewOffsetY = cameraY - LayoutConstants.viewTop;

        drawMap(g);

        if (screenMode == 30) {
            return;
        }

        // The clip is set only when camera clamping is in force; otherwise sprites may draw
        // outside the view.
        if (!enemyVisible) {
            g.setClip(LayoutConstants.viewLeft, LayoutConstants.viewTop,
                LayoutConstants.viewWidth, LayoutConstants.viewHeight);
        }

        GameState.showClock = true;

        // Walk the linked draw order and paint the sprites inside the view
        for (short t_sortableOrder = firstIndex; t_sortableOrder >= 0;
            t_sortableOrder = activeSpriteKeys[t_sortableOrder]) {
            // The walk starts at firstIndex and follows activeSpriteKeys as next links until a
            // negative key, so later entries paint on top.
            Sprite t_sprite = activeSprites2[t_sortableOrder];

            if (isOnScreen(t_sprite)) {
                t_sprite.draw(g);
            }
        }

        if (paused2 && (overlaySprite != null)) {
            paintOverlay(g);
        }

        paintLayer(g);

        if (GameState.active && (GameState.scoreTable != null) &&
                (GameState.scoreTable.category != 8) &&
                (GameState.scoreTable.category != 9)) {
            if ((GameState.overlay.flags & 512) != 0) {
                GameState.overlay.drawFrame(g, false);
            }

            GameState.heroSprite.drawFrame(g, false);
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

        if (paused2 || (counters[19] == 3)) {
            paintCursor(g);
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
                    p.setAnim(((frame & 65280) >> 8), (frame & 255), x, y);
                    p.drawFrame(g, shift);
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

        cursorX = left;
        cursorY = t_len + cursorX;
        hudX = 0;
        frameTime = 0;
    }

    public static final void paintHintBar(Graphics g) {

        // Device variants 1 and 2 draw the bar 10 px higher.
        if (deviceVariant == 1) {
            hudOffset = -10;
        } else if (deviceVariant == 2) {
            hudOffset = -10;
        } else {
            hudOffset = 0;
        }

        int t_screenY = LayoutConstants.viewTop + LayoutConstants.viewHeight - 12 +
            hudOffset;
        // Together with the increment below, hudX rises by 2 per frame. It stays even, so hudX % 6
        // hits 0 every third frame.
        hudX++;


        if (cursorX >= 0) {
            int t_count = 0;
            short[] t_lens;

            // If either bit of 33792 is set, the entry comes from frameIndexB, and only the low 10
            // bits of cursorX are kept as the index.
            if ((cursorX & 33792) != 0) {
                t_lens = frameIndexB;
                cursorX &= 1023;
            } else {
                t_lens = changedFlags;
            }

            if (t_lens != null) {
                // The tables hold start offsets, so an entry's length is the next offset minus
                // this one.
                t_count = t_lens[cursorX + 1] - t_lens[cursorX];
            }

            hudX++;

            if ((hudX % 6) == 0) {
                frameTime++;

                // One more character appears every third frame. Past the end, frameTime drops to
                // -10, and the full text stays for 10 more steps before the next entry starts.
                if (frameTime > t_count) {
                    frameTime = -10;
                } else if (0 == frameTime) {
                    cursorX++;

                    if (cursorX >= cursorY) {
                        setHint(-1, 0);
                    }
                }
            }

            // 文字闪烁效果
            if (cursorX >= 0) {
                int t_max = frameTime;

                if (frameTime < 0) {
                    // While frameTime is negative, the limit of 400 draws the whole entry.
                    t_max = 400;
                }

                // A shadow copy is drawn 1 px lower first. The second call returns the x where the
                // text ends, which places the cursor.
                drawSegment(g, cursorX, 0, t_max, 6,
                        t_screenY + 1, 20, 0, 3, -1);

                int t_screenX = drawSegment(g, cursorX, 0, t_max, 5,
                        t_screenY, 20, 0, 0, -1);

                // hudX is always even, so the white cursor block shows on two frames out of every
                // three.
                if ((hudX % 6) < 3) {
                    g.setColor(16777215);
                    g.fillRect(t_screenX, t_screenY, 10, 12);
                }
            }
        }
    }

}
