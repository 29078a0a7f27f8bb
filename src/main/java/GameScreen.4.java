import com.hellomoto.fullscreen.FullCn;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * A full-screen game canvas. All game state is static, so every instance shares it, and
 * updateFrame advances one tick of the world.
 */
public final class GameScreen extends FullCn implements Runnable, PlayerListener {
    public static Sprite[] sprites;
    public static Sprite cachedSprite;
    public static Sprite activeSprite;
    public static Sprite boundsSprite;
    public static Sprite extraBoundsSprite;
    public static Sprite controlledSprite;
    public static Sprite tempSprite;
    public static Sprite scriptSprite;
    public static Sprite spareSprite;
    public static int frameCount = 0;
    public static byte gameMode;
    public static int modeValue;
    public static boolean suspended = false;
    public static Sprite[] spriteTemplates;
    public static GameState mainActor = null;
    public static byte currentLayer = -1;
    public static int minTileX;
    public static int maxTileX;
    public static int minTileY;
    public static int maxTileY;
    public static int[] layerWidths;
    public static int[] layerOriginX;
    public static int[] layerOriginY;
    public static byte[][] layerTiles;
    public static int tileShift;
    public static short[][] tileGroups;
    public static short[] tileIndex;
    public static byte[] tileFlags;
    public static short viewX;
    public static short viewY;
    public static short[] viewBounds = new short[4];
    /**
     * These are the sprites updated each frame. A sprite stays listed until updateFrame finds it
     * inactive or flagged 0x8000.
     */
    public static Vector activeSprites = new Vector<>(24);
    public static Sprite mainSprite;
    public static Sprite rivalSprite;
    public static short[] pathX;
    public static short[] pathY;
    public static int levelResult;
    public static boolean directControl;
    public static byte gameType = 8;
    public static int fontMode = 0;
    public static byte stageIndex;
    public static int tickCounter = 0;
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static boolean bonusAvailable = false;
    public static byte bonusLevel = 2;
    public static boolean refreshNeeded;
    public static int stageCount;
    public static String[] texts;
    public static String[] extraTexts;
    public static int menuIndex;
    public static int menuTop;
    public static int menuSize;
    public static int menuSelection;
    public static String textBuffer;
    public static short[] eventIds;
    public static int eventCount;
    public static int eventIndex;
    public static boolean switchingControl;
    public static int hours;
    public static int minutes;
    public static int seconds;
    public static int clockTicks;
    public static int elapsedSeconds;
    public static Image clockImage;
    public static Graphics clockGraphics;
    public static boolean levelFinished;
    public static boolean successOnTimeout;
    public static boolean clockStopped;
    public static boolean showTimer;
    public static int statusValue;
    public static int statusMax;
    public static int tutorialStep;
    public static int tutorialState;
    public static int timeLimit;
    public static boolean allStagesDone;
    public static int[] counters;
    public static int[] collisionMask;
    public static boolean keepCamera;
    public static short[][] script;
    public static int scriptPos;
    public static boolean scriptDone;
    public static int[] resultInfo;
    public static boolean scriptLoop;

    public static final void updateFrame() {
        // non-zero while a modal game mode holds the world still
        int holdWorld = 0;
        if (gameMode != 0) {
            holdWorld = 1;
            GameState.inputEnabled = false;
            switch (gameMode) {
                case 1:
                    {
                        Sprite active = activeSprite;
                        // A requiredMove of -1 allows every move; any other value allows only the
                        // matching key. A special move also needs charges above 0.
                        short requiredMove = -1;
                        short charges = 1;
                        if (directControl && controlledSprite != null) {
                            requiredMove = controlledSprite.stats[14];
                            charges = controlledSprite.stats[15];
                        } else if (GameState.target != null && GameState.target.type == 7) {
                            requiredMove = GameState.target.stats[14];
                            charges = GameState.target.stats[15];
                        }
                        // modeValue -1 means the mode is still waiting for a move key. Any other
                        // value is the countdown set below.
                        if (modeValue == -1) {
                            int stateStep = 0;
                            if (isKeyDown(65, true) && (requiredMove == -1 || requiredMove == 0)) {
                                GameState.actionFlags = 8258;
                                stateStep = 1;
                            } else if (isKeyDown(260, true) && (requiredMove == -1 || requiredMove == 6) && active.state != 18 && active.state != 24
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
                            } else if (isKeyDown(1032, true) && (requiredMove == -1 || requiredMove == 2) && active.state != 11 && active.state != 24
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
                            } else if (isKeyDown(4098, true) && charges > 0 && (requiredMove == -1 || requiredMove == 4)) {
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
                                GameState.target.setAnimation(1, GameState.target.animation, false);
                                setPaused(!directControl);
                            } else if (isKeyDown(262656, true)) {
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
                            setSceneTimed((byte) 0, 0);
                        }
                        break;
                    }
                case 2:
                    // The mode ends on the confirm key or when the countdown goes below 0.
                    // Starting from 3, it ends on the fourth frame.
                    if (!isKeyDown(262656, true) && --modeValue >= 0) {
                        break;
                    }
                    setSceneTimed((byte) 0, 0);
                    if (eventIds[1] == 48 && !Sprite.muted) {
                        queueSound(57, (byte) 1, 0);
                    }
                    break;
                case 3:
                    if (!isKeyDown(131072, true) && !levelFinished) {
                        if (isKeyDown(262656, true)) {
                            // From tutorial step 7 on, with counters[5] positive, confirm sets
                            // tutorialState to -1 instead of advancing.
                            if (tutorialStep >= 7 && counters[5] > 0) {
                                tutorialState = -1;
                            } else {
                                advanceStep();
                            }
                        }
                    } else {
                        setSceneTimed((byte) 0, 0);
                    }
                    // A tutorialState of 0 advances one step and moves to 1, so this runs only
                    // once per reset.
                    if (tutorialState == 0) {
                        advanceStep();
                        tutorialState = 1;
                    }
                    break;
                case 4:
                    if (script != null) {
                        // the confirm key fast-forwards the script to its end
                        if (isKeyDown(262656, true) && (gameType != 0 || scriptPos > 12)) {
                            while (!scriptDone) {
                                // scriptPos is post-incremented, so each step runs the current row
                                // and then moves on.
                                runScript(script, scriptPos++);
                            }
                        } else {
                            runScript(script, scriptPos++);
                        }
                        if (scriptDone) {
                            if (scriptLoop) {
                                scriptPos = 0;
                                scriptDone = false;
                                break;
                            }
                            // scriptSprite is taken before it is cleared below, because the
                            // finished sprite is still used after the reset.
                            Sprite finished = scriptSprite;
                            scriptPos = -1;
                            setSceneTimed((byte) 0, -1);
                            scriptSprite = null;
                            script = (short[][]) null;
                            if (!levelFinished) {
                                if (gameType == 0) {
                                    GameState.actionFlags = 0;
                                    GameState.target = null;
                                    if (GameState.leader.status != 9) {
                                        GameState.regroup();
                                    }
                                    if (!keepCamera) {
                                        centerCamera(GameState.leader.posX, GameState.leader.posY);
                                    }
                                    GameState.selected.flags &= ~0x200;
                                    for (GameState member = GameState.leader; member != null; member = member.next) {
                                        member.setPosition(member.posX, member.posY);
                                    }
                                    refreshView();
                                    refreshNeeded = true;
                                } else {
                                    // Outside game type 0 the world is released for this frame as
                                    // soon as the script ends.
                                    holdWorld = 0;
                                }
                                finished.setReleased(true);
                            }
                            finished.playAnimation(3, finished.animation);
                            if (finished.stats[8] > 0) {
                                triggerEvent(-1);
                            }
                        }
                    }
                    break;
                case 5:
                    if (modeValue <= 0) {
                        if (levelResult == 1) {
                            if (isKeyDown(393728, true)) {
                                // Each bonus branch sets counters[15] and bonusLevel or
                                // bonusAvailable, so the same bonus is not offered again.
                                if (stageIndex == 0 && bonusLevel == 0 && counters[15] == 1) {
                                    modeValue = 0;
                                    counters[15] = 11;
                                    bonusLevel = 1;
                                } else if (stageIndex == 5 && bonusLevel < 2 && counters[15] == 1) {
                                    modeValue = 0;
                                    counters[15] = 12;
                                    bonusLevel = 2;
                                } else {
                                    if (stageIndex != 1 || !bonusAvailable || counters[15] != 1) {
                                        resultInfo[7] = rivalSprite.stats[10];
                                        resultInfo[9] = 27;
                                        stageIndex++;
                                        if (stageIndex == stageCount) {
                                            allStagesDone = true;
                                        }
                                        // The back buffer is dropped and images 0 and 1 are
                                        // released before the scene changes. The return skips the
                                        // rest of the frame.
                                        backBuffer = null;
                                        backGraphics = null;
                                        Images.release(0);
                                        Images.release(1);
                                        setScene((byte) 28);
                                        return;
                                    }
                                    modeValue = 0;
                                    counters[15] = 10;
                                    bonusAvailable = false;
                                }
                            }
                        } else if (2 != gameType) {
                            // With no reserves left, result 85 replaces the main sprite's stat 11.
                            if (GameState.reserveCount == 0 && GameState.reserveSprite == null) {
                                resultInfo[7] = 85;
                            } else {
                                resultInfo[7] = mainSprite.stats[11];
                            }
                            resultInfo[9] = 26;
                            backBuffer = null;
                            backGraphics = null;
                            Images.release(0);
                            Images.release(1);
                            setScene((byte) 29);
                            return;
                        }
                        counters[2] = 0;
                    } else if (isKeyDown(393728, true) && modeValue < 20 && modeValue > 0) {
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
                    if (isKeyDown(modeValue, false)) {
                        setSceneTimed((byte) 0, 0);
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
            Counters.updates = 0;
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
            for (GameState member = GameState.leader; member != null && member.lifetime > 0; member = member.next) {
                member.update();
            }
            if (mainActor != null) {
                mainActor.update();
            }
            updateAnimations();
        }
        if (directControl) {
            if (isKeyDown(16, true)) {
                GameState.setMode((byte) 3);
                setPaused(false);
                for (int slot = 0; slot < 3; slot++) {
                    GameState.slots[slot] = null;
                }
                GameState.slotCount = 0;
            }
            if (isKeyDown(128, true)) {
                // switchingControl is true only for the duration of the release call.
                switchingControl = true;
                controlledSprite.setReleased(true);
                GameState.actionFlags |= 0x2000;
                setPaused(false);
                switchingControl = false;
            }
            if (boundsSprite != null) {
                // keep the cursor inside the allowed area
                short[] area = new short[4];
                short[] bounds = boundsSprite.getBounds();
                area[0] = (short) (bounds[0] + 10);
                area[1] = (short) (bounds[1] + 10);
                area[2] = (short) (bounds[2] - 10);
                area[3] = (short) (bounds[3] - 10);
                if (extraBoundsSprite != null) {
                    short[] extra = extraBoundsSprite.getBounds();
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
                if (!contains(area, GameState.cursor.posX, GameState.cursor.posY)) {
                    GameState.cursor.posX = (short) Math.max(GameState.cursor.posX, area[0]);
                    GameState.cursor.posX = (short) Math.min(GameState.cursor.posX, area[2]);
                    GameState.cursor.posY = (short) Math.max(GameState.cursor.posY, area[1]);
                    GameState.cursor.posY = (short) Math.min(GameState.cursor.posY, area[3]);
                }
            }
            GameState.updateCursor();
        }
        refreshView();
        updateScroll();
        if (holdWorld == 0) {
            updateSound();
            frameCount++;
            // The vectors are trimmed once every 512 frames.
            if ((frameCount & 0x1ff) == 0) {
                activeSprites.trimToSize();
                Sprite.recycled.trimToSize();
            }
            // Even frames reset evenFrame and return; odd frames reset oddFrame.
            if ((frameCount & 1) == 0) {
                Counters.evenFrame = 0;
                return;
            }
            Counters.oddFrame = 0;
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
                    && (candidate.type == 57 || candidate.type == 72 || candidate.type == 80 || candidate.type == 81 || candidate.type == 75) && candidate.lifetime > 0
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
        int rowOffset = (row - layerOriginY[currentLayer]) * layerWidths[currentLayer] + startX - layerOriginX[currentLayer];
        int firstX = startX;
        for (; row <= endY; row++) {
            int offset = rowOffset;
            for (int column = firstX; column <= endX; column++) {
                // Only cells inside the min/max tile window are touched.
                if (column >= minTileX && column < maxTileX && row >= minTileY && row < maxTileY) {
                    // Tiles are signed bytes, so fromTile matches only values from -128 to 127.
                    if (layerTiles[currentLayer][offset] == fromTile) {
                        layerTiles[currentLayer][offset++] = (byte) toTile;
                    } else {
                        offset++;
                    }
                }
            }
            rowOffset += layerWidths[currentLayer];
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
            if ((sprite = (Sprite) activeSprites.elementAt(index)) != null && sprite.type == 0 && sprite.lifetime > 0 && (sprite.flags & 8) != 0 && isOnScreen(sprite)
                    && sprite.isReachableFrom(GameState.leader) && !isPathBlocked(originX, originY, sprite.posX, sprite.posY, 6, 55, collisionMask) && count < 4) {
                found[count++] = sprite;
            }
        }
        return found;
    }

    public static final boolean isOnScreen(Sprite sprite) {
        return intersects(viewBounds, sprite.getBounds());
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
        if (fontMode != 1 && fontMode != 2) {
            charWidth = 6;
        } else {
            charWidth = 18;
        }
        // Style bit 1 forces a line width of 16.
        if ((style & 1) != 0) {
            lineWidth = 16;
        }
        String text;
        // Ids with any bit of 0x8400 set read extraTexts, using the low 10 bits as the index.
        if ((textId & 0x8400) != 0) {
            text = extraTexts[textId & 0x3ff];
        } else {
            text = texts[textId];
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
        if (gameType == 0) {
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
                seconds++;
                if (seconds > 59) {
                    seconds = 0;
                    minutes++;
                }
                if (minutes > 59) {
                    minutes = 0;
                    hours++;
                }
                if (hours > 23) {
                    hours = 0;
                }
                textBuffer = "";
                // Fields below 10 get a leading zero.
                if (hours < 10) {
                    appendNumber(0);
                }
                appendNumber(hours);
                appendText(93);
                if (minutes < 10) {
                    appendNumber(0);
                }
                appendNumber(minutes);
                appendText(93);
                if (seconds < 10) {
                    appendNumber(0);
                }
                appendNumber(seconds);
                drawText(clockGraphics, -2, 19, 3, 20, 33, 0);
            }
            graphics.drawImage(clockImage, 120, 0, 20);
            if (showTimer && gameMode == 0) {
                short templateIndex = mainSprite.stats[6];
                // With timeLimit 60 and elapsedSeconds 1, remaining is 60. After a level finishes,
                // the rival's stat 9 replaces the limit.
                int remaining = (levelFinished ? (int) rivalSprite.stats[9] : timeLimit) - (elapsedSeconds - 1);
                // elapsedSeconds rises once per clock second, after remaining is computed for this
                // frame.
                if (!clockStopped && gameMode == 0 && clockTicks == 0) {
                    elapsedSeconds++;
                }
                // Time counts as low below 10 when success comes on timeout, otherwise below 30.
                int lowTime = remaining < (successOnTimeout ? 10 : 30) ? 1 : 0;
                int colorIndex = levelFinished && !successOnTimeout ? 0 : lowTime != 0 ? 2 : 1;
                if (!clockStopped && gameMode == 0) {
                    textBuffer = "";
                    appendNumber(remaining);
                    textBuffer = new StringBuffer().append(textBuffer).append(" ").toString();
                    textBuffer = new StringBuffer().append(textBuffer).append(".").toString();
                    // low time blinks in the warning color
                    if (lowTime == 0 || tickCounter % 4 != 0) {
                        colorIndex = levelFinished && !successOnTimeout ? 0 : 1;
                    }
                    int textX = drawText(graphics, -2, 120, 23, 17, 35, colorIndex);
                    textBuffer = "";
                    appendNumber(clockTicks);
                    drawText(graphics, -2, textX, 28, 20, 33, colorIndex);
                    if (counters[24] > 0) {
                        counters[24]--;
                        textBuffer = "";
                        appendText(23);
                        textBuffer = new StringBuffer().append(textBuffer).append(" ").toString();
                        appendNumber(mainSprite.owner.stats[9]);
                        // The notice shows on 6 of every 10 frames while counters[24] counts down.
                        if (counters[24] % 10 < 6) {
                            drawText(graphics, -2, 120, 40, 17, 33, 0);
                        }
                    }
                    // The timeout fires once, on the tick where both the remaining seconds and the
                    // ticks reach 0.
                    if (gameMode == 0 && remaining == 0 && clockTicks == 0) {
                        if (!levelFinished) {
                            // Nine sprites spawn around the screen center, 120,160 from the view
                            // origin, in a ring at offset 70 and a ring at offset 30.
                            spriteTemplates[templateIndex].spawn(0, (short) (viewX + 120), (short) (viewY + 160), (short) 5, (byte) 0, true);
                            spriteTemplates[templateIndex].spawn(0, (short) (viewX + 120 + 70), (short) (viewY + 160 + 70), (short) 5, (byte) 0, true);
                            spriteTemplates[templateIndex].spawn(0, (short) (viewX + 120 - 70), (short) (viewY + 160 - 70), (short) 5, (byte) 0, true);
                            spriteTemplates[templateIndex].spawn(0, (short) (viewX + 120 + 70), (short) (viewY + 160 - 70), (short) 5, (byte) 0, true);
                            spriteTemplates[templateIndex].spawn(0, (short) (viewX + 120 - 70), (short) (viewY + 160 + 70), (short) 5, (byte) 0, true);
                            spriteTemplates[templateIndex].spawn(0, (short) (viewX + 120 + 30), (short) (viewY + 160 + 30), (short) 5, (byte) 0, true);
                            spriteTemplates[templateIndex].spawn(0, (short) (viewX + 120 - 30), (short) (viewY + 160 - 30), (short) 5, (byte) 0, true);
                            spriteTemplates[templateIndex].spawn(0, (short) (viewX + 120 + 30), (short) (viewY + 160 - 30), (short) 5, (byte) 0, true);
                            spriteTemplates[templateIndex].spawn(0, (short) (viewX + 120 - 30), (short) (viewY + 160 + 30), (short) 5, (byte) 0, true);
                        }
                        // Timeout enters the level with result 1 when successOnTimeout is set,
                        // otherwise with -1.
                        if (successOnTimeout) {
                            enterLevel(GameState.leader, 1);
                            return;
                        }
                        enterLevel(GameState.leader, -1);
                    }
                }
            }
        }
    }
}
