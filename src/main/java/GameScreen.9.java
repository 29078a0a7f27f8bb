import com.hellomoto.fullscreen.FullCn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * Game canvas holding the global state as statics: key bit masks, stored settings, checkpoints,
 * keyframe tracks and wrapped tile-buffer drawing.
 */
public final class GameScreen extends FullCn
implements Runnable, PlayerListener
{

    public static Sprite mainSprite;
    public static Sprite auxSprite;
    public static Sprite selectedSprite;
    public static Sprite extraSprite;
    public static Sprite[] sprites;
    public static Actor currentActor = null;
    public static Sprite focusSprite = null;
    public static int tileSize;

    public static short cameraX;
    public static short cameraY;
    public static short maxCameraX;
    public static short maxCameraY;

    public static Vector activeSprites = new Vector(24);
    public static Vector eventQueue = new Vector(20);

    public static Sprite currentSprite;
    public static Sprite specialSprite;
    public static Sprite[][] spriteGrid;
    public static int stepCounter;
    public static boolean paused;

    public static Random random = new Random();

    public static byte screenMode = 8;
    public static Controller[] glyphSets;
    public static Controller activeController = null;

    public static int[] levelScores;

    public static byte unlockedLevel = 0;
    public static byte selectedLevel = 0;
    public static boolean fullRedraw;
    public static int levelCount;
    public static int bufferWidth;
    public static int bufferHeight;
    public static int originX;
    public static int originY;
    public static byte[] bufferBytes;
    public static boolean gameOver;
    public static int tickCount;
    public static byte difficulty;
    public static int bestScore;
    public static boolean firstRun;
    public static boolean recordsSaved;
    public static int frameCount;
    public static int frameDelay;
    public static int frameTime;
    public static int lastScore;
    public static int displayedIndex;
    public static boolean doubleMode;
    public static int linkedIndex;
    public static int rank;
    public static int sceneSubState;
    public static int selectedIndex;
    public static int savedCursor;
    public static int[] counters;
    public static int cachedX;
    public static int cachedY;
    public static int[] enemyScores;
    public static int[] effectSlotsB;
    public static int[] effectSlots;
    public static boolean offsetRight;
    public static Sprite[] effects;
    public static int effectCount;
    public static int animFrame;
    public static int keyState;
    public static int pressedKeys;
    public static int releasedKeys;
    public static final int[][] comboTables;
    public static int toggleFlags;
    public static int retryCount;
    public static short[] checkpoint;
    public static int[] checkpointStats;
    public static short[] checkpointSlots;
    public static boolean checkpointSaved;
    public static short[][] activeRoute;
    public static int lastTrackId;
    public static boolean trackFinished;
    public static int[] stats;
    public static boolean allLevelsUnlocked;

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

                for (int i = 0; i < effectCount; i++) {
                    effects[i].draw(graphics, destX, destY, bufX, bufY, bufferWidth - bufX, bufferHeight - bufY);
                }

                // The part past the right edge wraps to buffer column 0 and is drawn bufferWidth -
                // bufX pixels further right on screen.
                graphics.setClip(0, bufY, bufX + w - bufferWidth, bufferHeight - bufY);

                for (int i = 0; i < effectCount; i++) {
                    effects[i].draw(graphics, destX + bufferWidth - bufX, destY, 0, bufY, bufX + w - bufferWidth, bufferHeight - bufY);
                }

                graphics.setClip(bufX, 0, bufferWidth - bufX, bufY + h - bufferHeight);

                for (int i = 0; i < effectCount; i++) {
                    effects[i].draw(graphics, destX, destY + bufferHeight - bufY, bufX, 0, bufferWidth - bufX, bufY + h - bufferHeight);
                }

                graphics.setClip(0, 0, bufX + w - bufferWidth, bufY + h - bufferHeight);

                for (int i = 0; i < effectCount; i++) {
                    effects[i].draw(graphics, destX + bufferWidth - bufX, destY + bufferHeight - bufY, 0, 0, bufX + w - bufferWidth, bufY + h - bufferHeight);
                }
            } else {
                graphics.setClip(bufX, bufY, bufferWidth - bufX, h);

                for (int i = 0; i < effectCount; i++) {
                    effects[i].draw(graphics, destX, destY, bufX, bufY, bufferWidth - bufX, h);
                }

                int w2 = bufX + w - bufferWidth;

                int x3 = destX + (bufferWidth - bufX);

                graphics.setClip(0, bufY, w2, h);

                for (int i = 0; i < effectCount; i++) {
                    effects[i].draw(graphics, x3, destY, 0, bufY, w2, h);
                }
            }
        } else if (bufY + h > bufferHeight) {
            graphics.setClip(bufX, bufY, w, bufferHeight - bufY);

            for (int i = 0; i < effectCount; i++) {
                effects[i].draw(graphics, destX, destY, bufX, bufY, w, bufferHeight - bufY);
            }
            int h2 = bufY + h - bufferHeight;

            int y3 = destY + (bufferHeight - bufY);

            graphics.setClip(bufX, 0, w, h2);

            for (int j = 0; j < effectCount; j++) {
                effects[j].draw(graphics, destX, y3, bufX, 0, w, h2);
            }
        } else {
            graphics.setClip(bufX, bufY, w, h);
            for (int i = 0; i < effectCount; i++) {
                effects[i].draw(graphics, destX, destY, bufX, bufY, w, h);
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
            selectedLevel = dataInputStream.readByte();
            difficulty = dataInputStream.readByte();
            bestScore = dataInputStream.readInt();
            recordsSaved = dataInputStream.readBoolean();
            applyLoadedSettings();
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
        // unchanged, and bestScore is returned as it stands.
        return bestScore;
    }


    public static final void saveSettings() {
        // Set before writing, so the stored flag is always true and the next load clears firstRun.
        recordsSaved = true;
        if (levelScores != null) {
            try {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                DataOutputStream dataOutputStream;
                (dataOutputStream = new DataOutputStream(byteArrayOutputStream)).writeByte(unlockedLevel);
                dataOutputStream.writeByte(selectedLevel);
                dataOutputStream.writeByte(difficulty);
                dataOutputStream.writeInt(bestScore);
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
    public static final void updateDifficulty() {
        rank = 1;
        if (doubleMode) {
            if (retryCount == 0) {
                if (animFrame == 0) {
                    if (stats[3] >= 3) {
                        rank = 5;
                    } else {
                        rank = 4;
                    }
                } else {
                    rank = 3;
                }
            } else if (retryCount <= 3) {
                rank = 2;
            }
        } else if (animFrame == 0 && retryCount == 0) {
            rank = 4;
            if (stats[1] > 200) {
                rank--;
            } else if (stats[5] >= Actor.required && stats[2] >= 6) {
                rank++;
            }
        } else if (retryCount <= 3) {
            rank = 2;
        }
    }

    public static final void computeScore() {
        stats[5] = Actor.collected;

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
            // In double mode stats[4] keeps whatever value it already holds.
            stats[4] = Sprite.timeLimit - Sprite.timeUsed;
        }

        stats[6] = 0;
        // Example, single mode with default bases: stats[1..5] = 10, 3, 2, 5, 1 gives -10 + 150 +
        // 200 + 5000 + 1000 = 6340.
        stats[6] += doubleMode ? stats[1] * (base1 << 1) : 0 - stats[1];
        stats[6] += doubleMode ? stats[2] * (base2 << 1) : stats[2] * base1;
        stats[6] += doubleMode ? stats[3] * (base3 >> 1) : stats[3] * base2;
        stats[6] += doubleMode ? stats[4] * base3 : stats[4] * base3;
        stats[6] += doubleMode ? stats[5] * base4 : stats[5] * base3;

        stats[6] = Math.max(stats[6], 0);

        // Runs last so the rank sees the updated stats[5] and stats[6].
        updateDifficulty();
    }

    public final void KEYPRESSED(int i) {
        int mask = keyToMask(i);
        // Presses only collect here. updateInputState folds them into keyState once per frame.
        pressedKeys |= mask;
    }

    public final void KEYREPEATED(int i) {
        pressedKeys |= keyToMask(i);
    }

    public final void KEYRELEASED(int i) {
        int mask = keyToMask(i);
        releasedKeys |= mask;
    }

    public static final void updateInputState() {
        // keys pressed and released within the same frame stay down for one more frame
        int repeated = pressedKeys & releasedKeys;
        // A new press of any key in 0x6174f drops the held keys in 0x154f before the press is
        // added, so among those keys only the newly pressed one stays down.
        if ((pressedKeys & 0x6174f) != 0) {
            keyState &= ~0x154f;
        }
        keyState |= pressedKeys;
        keyState &= ~releasedKeys;
        keyState |= repeated;
        pressedKeys = 0;
        // Keys pressed and released in the same frame are fed back as releases, so they go up on
        // the next frame.
        releasedKeys = repeated;

        // While paused in screen mode 0 with bit 0x40 of counters[19] set, the 0x10 bit is masked
        // out. The 0x80 bit is also masked out whenever counters[19] is below 66.
        if (counters[19] != -1 && paused && screenMode == 0 && (counters[19] & 0x4f) >= 64) {
            if (counters[19] >= 66) {
                if (!paused) {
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

            case 48: // '0'
                j = 16;
                break;

            case 49: // '1'
                j = 32;
                break;

            case 50: // '2'
                j = 64;
                break;

            case 51: // '3'
                j = 128;
                break;

            case 52: // '4'
                j = 256;
                break;

            case 53: // '5'
                j = 512;
                break;

            case 54: // '6'
                j = 1024;
                break;

            case 55: // '7'
                j = 2048;
                break;

            case 56: // '8'
                j = 4096;
                break;

            case 57: // '9'
                j = 8192;
                break;

            case 42: // '*'
                j = 16384;
                break;

            case 35: // '#'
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
            toggleFlags &= ~(1 << bit);
        } else {
            if (bit == 7) {
                toggleFlags = bit;
            } else {
                toggleFlags |= 1 << bit;
            }
        }
    }

    public static final boolean isActionSet(int bit) {
        return (toggleFlags & 1 << bit) != 0;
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
                        allLevelsUnlocked = true;
                    } else if (j == 2) {
                        Actor.itemCounts[0] = 4;
                        Actor.itemCounts[1] = 4;
                        updateItem(2, 0, Actor.itemCounts[0]);
                        updateItem(2, 1, Actor.itemCounts[1]);
                    } else if (j == 4) {
                        cycleActor(Actor.head, 1);
                    } else if (j == 5) {
                        cycleActor(Actor.head, -1);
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
            linkedIndex = sprites[i].attributes[3];
            if (linkedIndex >= 0) {
                sprites[linkedIndex].flags |= 0x10;
                sprites[linkedIndex].flags |= 0x200;
                sprites[linkedIndex].refresh();
            }
        }
        checkpoint[11] = (short) animFrame;
        checkpoint[0] = (short) i;
        checkpoint[1] = (short) Actor.collected;
        checkpoint[2] = currentSprite.index;
        checkpoint[6] = (short) Sprite.globalCounter;
        checkpoint[7] = (short) Actor.itemCounts[0];
        checkpoint[8] = (short) Actor.itemCounts[1];
        checkpoint[9] = (short) Sprite.timeUsed;
        if (selectedSprite != null) {
            checkpoint[10] = selectedSprite.index;
        } else {
            checkpoint[10] = -1;
        }
        checkpoint[15] = (short) displayedIndex;
        checkpoint[16] = (short) savedCursor;
        // stats[1..9] go to checkpointStats[0..8].
        System.arraycopy(stats, 1, checkpointStats, 0, 9);
        System.arraycopy(Actor.slots, 0, checkpointSlots, 0, 4);
        checkpointSaved = true;
        // Each saveState call continues from this shared offset, so sprites are written in array
        // order.
        Sprite.stateOffset = 0;
        for (int j = 0; j < sprites.length; j++) {
            if (sprites[j] != null) {
                sprites[j].saveState();
            }
        }
    }

    public static final void restoreState() {
        if (!checkpointSaved) {
            return;
        }
        resetWorld();
        lastScore = 0;
        Actor.busy = false;
        Actor.pendingIndex = -1;
        Actor.targetIndex = -1;
        for (int i = 0; i < spriteGrid.length; i++) {
            for (int j = 0; j < spriteGrid[i].length; j++) {
                spriteGrid[i][j] = null;
            }
        }

        // State is read back sequentially from offset 0, so this loop must visit sprites in the
        // same array order, and skip the same null entries, as saveCheckpoint did.
        Sprite.stateOffset = 0;
        for (int k = 0; k < sprites.length; k++) {
            if (sprites[k] != null) {
                sprites[k].loadState();
            }
        }

        // Toggle flags are held at zero while the party is rebuilt, then put back.
        int savedToggles = toggleFlags;
        toggleFlags = 0;
        for (Actor actor = Actor.head; actor != null; actor = actor.next) {
            actor.detach();
        }
        Actor.head = null;
        for (int l = 0; l < checkpointSlots.length; l++) {
            short slot;
            // Negative slots are empty. Bit 0x800 is stripped off to get the sprite index.
            if ((slot = checkpointSlots[l]) < 0) {
                continue;
            }
            Actor actor;
            (actor = (Actor) sprites[slot & ~0x800]).detach();
            actor.flags |= 0x208;
            actor.flags &= ~0x8400;
            actor.setActive(true);
            actor.direction = 0;
        }
        for (int l = 0; l < checkpointSlots.length; l++) {
            short slot;
            // Second pass: only slots flagged with 0x800 lose their target and are taken out of
            // activeSprites.
            if ((slot = checkpointSlots[l]) <= 0 || (slot & 0x800) != 2048) {
                continue;
            }
            Actor actor = (Actor) sprites[slot & ~0x800];
            Sprite sprite = actor;
            actor.setTarget(null, 200);
            sprite.flags |= 0x1000000;
            activeSprites.removeElement(sprite);
        }
        // Actor.head must be non-null here, so at least one slot has to be nonnegative.
        if (Actor.head.characterId != 9) {
            Actor.refreshParty();
        }
        if (Actor.selected == null) {
            Actor.leaderKind = (byte) Actor.head.attributes[8];
        }
        toggleFlags = savedToggles;
        retryCount++;
        currentSprite = sprites[checkpoint[2]];
        stepCounter = 0;
        Sprite.timeUsed = checkpoint[9];
        animFrame = checkpoint[11];
        displayedIndex = checkpoint[15];
        savedCursor = checkpoint[16];
        Sprite.globalCounter = checkpoint[6];
        Actor.itemCounts[0] = checkpoint[7];
        Actor.itemCounts[1] = checkpoint[8];
        updateItem(2, 0, Actor.itemCounts[0]);
        updateItem(2, 1, Actor.itemCounts[1]);
        System.arraycopy(checkpointSlots, 0, Actor.slots, 0, 4);
        // retryCount was already increased, so this matches only the first restore.
        if (retryCount == 1) {
            // checkpointStats[5] holds the saved stats[6]. The first retry takes 2000 off it, and
            // every later retry restores that lowered value too. Example: 5000 at the checkpoint
            // becomes 3000 from the first retry on.
            checkpointStats[5] -= 2000;
        }
        // Only stats[2..9] come back, from checkpointStats[1..8], so stats[1] keeps its current
        // value through a restore.
        System.arraycopy(checkpointStats, 1, stats, 2, 8);
        if (!doubleMode && Actor.head != null && Actor.head.characterId == 9) {
            Actor.marker.posX = Actor.head.posX;
            Actor.marker.posY = (short) (Actor.head.posY + 48);
            if (offsetRight) {
                Actor.marker.posX += 30;
            }
            cameraX = (short) (Actor.marker.posX - LayoutConstants.centerX);
            cameraY = (short) (Actor.marker.posY - LayoutConstants.centerY);
            Actor.head.tick();
        } else {
            // The marker sits 48 pixels ahead of the head in its facing direction.
            Actor.marker.posX = (short) (Actor.head.posX + 48 * Sprite.directionX[Actor.head.direction]);
            Actor.marker.posY = (short) (Actor.head.posY + 48 * Sprite.directionY[Actor.head.direction]);
            cameraX = (short) (Actor.head.posX - LayoutConstants.centerX);
            cameraY = (short) (Actor.head.posY - LayoutConstants.centerY);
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
        setScreenState((byte) 0, 0);
        gameOver = false;
        for (int j1 = 0; j1 < 2; j1++) {
            bufferBytes[j1] = 0;
        }

        // If the checkpoint sprite is the special one, play resumes at its partner and
        // selectedSprite stays null.
        if (currentSprite == specialSprite) {
            currentSprite = specialSprite.partner;
        } else if (checkpoint[10] >= 0) {
            selectedSprite = sprites[checkpoint[10]];
        }
        rank = 0;
        sceneSubState = 1;

        counters[5] = currentSprite.attributes[7];
        selectedIndex = currentSprite.attributes[10];
        setScreenState((byte) 3, -30);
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

        selectedSprite = null;
        lastTrackId = -1;
        activeRoute = null;
        focusSprite = null;
        currentActor = null;
        Actor.required = 0;
        Actor.head = null;
        Actor.selected = null;
        Actor.locked = false;
        if (paused) {
            setPaused(false);
        }
        Actor.lastIndex = -1;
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
        cachedX = 0;
        cachedY = 0;
        Actor.path = null;
        for (int j = 0; j < 3; j++) {
            Actor.paths[j] = null;
        }
        Actor.pathCount = 0;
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
        Sprite sprite = sprites[track[0]];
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
        sprite.setState(track[prev + 3] & 0xff, time - track[prev + 0], x, y);
        sprite.update();
        // For type 22, passing the last keyframe sets trackFinished, and keyframes at most one
        // tick apart force a full redraw.
        if (sprite.typeId == 22) {
            if (next < 0) {
                trackFinished = true;
                return;
            }
            if (track[next + 0] - track[prev + 0] <= 1) {
                fullRedraw = true;
                return;
            }
        }
    }
}
