import com.hellomoto.fullscreen.FullCn;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends FullCn implements Runnable, PlayerListener {

    public static Sprite activeSprite;
    public static Sprite targetSprite;
    public static Sprite pendingSprite;
    public static Sprite cachedSprite;
    public static boolean resumed = false;
    public static Sprite[] sprites;
    public static byte currentLayer = -1;
    // Bounds of the collision map, in tiles
    public static int minTileX;
    public static int maxTileX;
    public static int minTileY;
    public static int maxTileY;
    public static int mapTilesWide;
    public static int mapTilesHigh;
    // Row stride and origin of each collision layer
    public static int[] layerStrides;
    public static int[] layerOffsetX;
    public static int[] layerOffsetY;
    public static byte[][] collisionLayers;
    public static int tileSize;
    public static int tileShift;
    // Zones and the links that join them
    public static short[][] zoneBounds;
    public static byte[] zoneLinkCounts;
    public static byte[][] zoneLinks;
    public static short[] linkX;
    public static short[] linkY;
    public static byte[] linkZoneA;
    public static byte[] linkZoneB;
    public static short cameraX;
    public static short cameraY;
    public static short maxCameraY;
    public static Vector stageNodes = new Vector<>(8);
    public static Sprite activeStage;
    public static Sprite stageCursor;
    public static short[] gridColumnX;
    public static short[] gridRowY;
    public static Sprite[][] gridSprites;
    public static Sprite[] drawList;
    public static short[] drawOrder;
    public static int stageMode;
    public static byte gameState = 8;
    public static boolean paused = false;
    public static boolean running = true;
    public static Image backBuffer;
    public static Graphics backBufferGraphics;
    public static int[] bufferTileOrigin;
    public static int bufferWidth;
    public static int bufferHeight;
    public static int frameCount;
    public static int stateTimer;
    public static int animationTick;
    private static Sprite nearestSprite;
    public static boolean keepSpriteMarks;
    public static int pendingMusic;
    public static int resumeDelay;
    public static long lastFrameTime;
    // Per zone pair: first link to take and number of zones to cross
    public static byte[][] routeNextLink;
    public static byte[][] routeDistance;
    public static int routeQueueLength;
    public static int routeQueueIndex;
    public static byte[] routeQueue;
    public static boolean[] routeQueued;
    public static boolean[] routeVisited;
    public static byte[] searchQueue;
    public static byte[] turnOrderLeft;
    public static byte[] turnOrderRight;
    public static byte[] offsetTurnOrderLeft;
    public static byte[] offsetTurnOrderRight;
    public static short startTileY;
    public static short startTileX;
    public static short probeTileY;
    public static short probeTileX;
    public static byte pathDirection;
    public static int pathDeltaX;
    public static int pathDeltaY;
    public static int searchHead;
    public static int searchTail;
    public static byte[][] searchTree;
    public static byte[] zonePair;
    public static int pendingEvent;
    public static int stageLimit;
    public static int[] stats;
    public static int currentMusic;
    public static int pressedKeys;
    public static int triggerCount;
    public static boolean triggerActive;
    public static int[] stageParams;
    public static int resumeSound;
    public static int pauseTimer;
    public static boolean keyHeld;

    @Override
    public final void hideNotify()
    {
        Thread.yield();
        paused = true;
        resumeDelay = 3;
        pressedKeys = 0;
        if (gameState == 0)
        {
            pendingMusic = -1;
            resetState();
        } else if (gameState == 30) {
            pauseTimer = 0;
        } else if (currentMusic >= 0) {
            // The track is remembered so it can be restarted when the screen is shown again.
            pendingMusic = currentMusic;
            // In states 17 and 2, the music is dropped and stateTimer restarts.
            if (gameState == 17 || gameState == 2) {
                currentMusic = -1;
                stateTimer = 0;
            }
            stopMusic(0);
        }
    }

    @Override
    public final void showNotify()
    {
        Thread.yield();
        resumed = true;
        if (gameState != 26)
            resumeSound = -1;
        else if (gameState == 30)
            pauseTimer = 0;
        paused = false;
        keyHeld = false;
        pressedKeys = 0;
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
                // While paused, the loop only yields and never ticks.
                if (paused)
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
        if (routeQueueIndex < routeQueueLength)
        {
            byte origin = routeQueue[routeQueueIndex];
            for (byte zone = 0; zone < zoneBounds.length; zone++)
            {
                routeVisited[zone] = false;
                // 127 marks an unreachable zone. findPathDirection treats a best distance of 127
                // as having no route.
                routeNextLink[origin][zone] = -1;
                if (origin == zone)
                    routeDistance[origin][zone] = 0;
                else
                    routeDistance[origin][zone] = 127;
            }

            searchHead = 0;
            searchTail = 0;
            routeVisited[origin] = true;
            routeQueued[origin] = true;
            // Direct neighbours get distance 1, and their first link is the link itself. Zones
            // found later copy the first link of the zone they were reached through (line 235), so
            // every entry names the first link to take from origin.
            for (byte k = 0; k < zoneLinkCounts[origin]; k++)
            {
                byte link = zoneLinks[origin][k];
                byte neighbour;
                if (linkZoneA[link] != origin)
                    neighbour = linkZoneA[link];
                else
                    neighbour = linkZoneB[link];
                searchQueue[searchTail++] = neighbour;
                routeVisited[neighbour] = true;
                routeDistance[origin][neighbour] = 1;
                routeNextLink[origin][neighbour] = link;
                // routeQueued keeps a zone from being appended twice, which keeps routeQueue
                // within its zoneCount slots.
                if (!routeQueued[neighbour])
                {
                    routeQueue[routeQueueLength++] = neighbour;
                    routeQueued[neighbour] = true;
                }
            }

            while (searchHead < searchTail)
            {
                byte zone = searchQueue[searchHead++];
                for (byte k = 0; k < zoneLinkCounts[zone]; k++)
                {
                    byte link = zoneLinks[zone][k];
                    byte neighbour;
                    if (linkZoneA[link] != zone)
                        neighbour = linkZoneA[link];
                    else
                        neighbour = linkZoneB[link];
                    if (!routeVisited[neighbour])
                    {
                        searchQueue[searchTail++] = neighbour;
                        routeVisited[neighbour] = true;
                        // Distances are bytes, and 127 already means unreachable, so a chain of
                        // 127 or more crossings cannot be told apart from no route.
                        routeDistance[origin][neighbour] = (byte)(routeDistance[origin][zone] + 1);
                        routeNextLink[origin][neighbour] = routeNextLink[origin][zone];
                    }
                }
            }
            routeQueueIndex++;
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
            if (zoneFirst >= 0 && (distance = (short)routeDistance[spriteZones[k]][zoneFirst]) < bestDistance)
            {
                bestDistance = distance;
                bestLink = (short)routeNextLink[spriteZones[k]][zoneFirst];
                fromZone = spriteZones[k];
                toZone = zoneFirst;
            }
            if (zoneSecond >= 0 && (distance = (short)routeDistance[spriteZones[k]][zoneSecond]) < bestDistance)
            {
                bestDistance = distance;
                bestLink = (short)routeNextLink[spriteZones[k]][zoneSecond];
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
            targetX = linkX[bestLink];
            targetY = linkY[bestLink];
        }
        pathDeltaX = targetX - startX;
        pathDeltaY = targetY - startY;
        pathDirection = directionTo(8, pathDeltaX, pathDeltaY);
        // With tileShift 4, pixel 37 falls in tile 2.
        probeTileX = (short)(targetX >> tileShift);
        probeTileY = (short)(targetY >> tileShift);
        if (probeTileX < minTileX)
            return -1;
        if (probeTileX >= maxTileX)
            return -1;
        if (probeTileY < minTileY)
            return -1;
        if (probeTileY >= maxTileY)
            return -1;
        startTileX = (short)(startX >> tileShift);
        startTileY = (short)(startY >> tileShift);
        // When the target is in the sprite's own tile, the raw direction is returned with no
        // obstacle probing.
        if (probeTileX == startTileX && probeTileY == startTileY)
            return pathDirection;
        boolean blocked = false;
        short tileX = probeTileX;
        short tileY = probeTileY;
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
            if (linkZoneA[link] == zone)
                zone = linkZoneB[link];
            else
                zone = linkZoneA[link];
            if (zone == toZone)
                break;
            link = routeNextLink[zone][toZone];
            tileX = (short)(linkX[link] >> tileShift);
            tileY = (short)(linkY[link] >> tileShift);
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
                for (k = 0; k < zoneLinkCounts[searchZone]; k++)
                {
                    byte linkId = zoneLinks[searchZone][k];
                    short linkPosX = linkX[linkId];
                    short linkPosY = linkY[linkId];
                    probeTileX = (short)(linkPosX >> tileShift);
                    probeTileY = (short)(linkPosY >> tileShift);
                    if (getCollision(probeTileX, probeTileY, false, 23) <= 4)
                    {
                        byte neighbour;
                        if (linkZoneA[linkId] == searchZone)
                            neighbour = linkZoneB[linkId];
                        else
                            neighbour = linkZoneA[linkId];
                        // slot / 16 is the grandparent's slot two levels up. A neighbour equal to
                        // it is stored as -1 so the search does not step straight back.
                        if (depth > 1 && searchTree[depth - 2][slot / 16] == neighbour)
                            neighbour = -1;
                        searchTree[depth][slot] = neighbour;
                        if (searchTree[depth][slot] == toZone)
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

                    byte firstLink = routeNextLink[fromZone][searchTree[depth][slot]];
                    short linkPosX = linkX[firstLink];
                    short linkPosY = linkY[firstLink];
                    pathDeltaX = linkPosX - startX;
                    pathDeltaY = linkPosY - startY;
                    pathDirection = directionTo(8, pathDeltaX, pathDeltaY);
                    break;
                }
                // Slots this parent left unused are set to -1. A value of -2 marks where a level
                // ends.
                for (; k < 4; k++)
                    searchTree[depth][(parent << 2) + k] = -1;

                while (depth > 0)
                {
                    parent++;
                    if (parent >= searchTree[depth - 1].length || searchTree[depth - 1][parent] != -1)
                        break;
                    for (int j = 0; j < 4; j++)
                        searchTree[depth][(parent << 2) + j] = -1;
                }
                if (depth == 0 || parent >= searchTree[depth - 1].length || searchTree[depth - 1][parent] == -2)
                {
                    if (slot < searchTree[depth].length)
                        searchTree[depth][slot] = -2;
                    // The search gives up after five levels and returns -1.
                    if (++depth >= 5)
                        return -1;
                    parent = 0;
                    while (searchTree[depth - 1][parent] == -1)
                    {
                        parent++;
                        for (int j = 0; j < 4; j++)
                            searchTree[depth][(parent << 2) + j] = -1;
                    }
                }
            } while ((searchZone = searchTree[depth - 1][parent]) >= 0);
        }
        // For kind 2 the linked sprite's state is read. Off the path, the current direction is
        // kept until stepCount reaches 5, unless flag 0x2000000 is set. That flag is cleared at
        // line 426, so it works once.
        if (sprite.kind == 2 ? !((Player)sprite).linked.onPath : !sprite.onPath)
        {
            if ((sprite.flags & 0x2000000) == 0)
            {
                if (sprite.kind == 2)
                {
                    if (((Player)sprite).linked.stepCount < 5)
                        return ((Player)sprite).linked.direction;
                } else if ((sprite.kind == 0 || sprite.kind == 1) && sprite.stepCount < 5)
                {
                    return sprite.direction;
                }
            } else
            {
                sprite.flags &= 0xfdffffff;
            }
        }
        // This is true only for an even direction when start and probe tiles differ on both axes.
        // It selects the turn tables that try one step fewer to the side (line 486).
        boolean offsetDiagonal = startTileX != probeTileX && startTileY != probeTileY && (pathDirection & 1) == 0;
        byte[] turnOrder;
        // The direction is turned by two of the eight steps before prefersLeftTurn decides which
        // side is tried first.
        if (prefersLeftTurn(pathDirection + 2 & 7, pathDeltaX, pathDeltaY))
            turnOrder = offsetDiagonal ? offsetTurnOrderLeft : turnOrderLeft;
        else
            turnOrder = offsetDiagonal ? offsetTurnOrderRight : turnOrderRight;
        int collisionMask;
        // Kind 2 uses mask 55 and the others use 31, so different cell bits block them.
        if (sprite.kind == 2)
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
                // Cells are stored row-major from the layer origin: (y - offsetY) * stride + (x -
                // offsetX).
                int cell = (trapY - layerOffsetY[currentLayer]) * layerStrides[currentLayer] + trapX - layerOffsetX[currentLayer];
                collisionLayers[currentLayer][cell] |= 0xffffff80;
                return -1;
            }
            // & 7 wraps round the eight directions, so 7 + 2 gives 1.
            int dir = pathDirection + turnOrder[k] & 7;
            probeTileX = (short)(startTileX + Sprite.dirX[dir]);
            probeTileY = (short)(startTileY + Sprite.dirY[dir]);
            if (k == 0)
            {
                byte cellFlags;
                firstBlocked = (cellFlags = getCollision(probeTileX, probeTileY, false, collisionMask)) > 4;
                if ((sprite.kind == 0 || sprite.kind == 1) && 0 != (cellFlags & 8))
                {
                    trapped = true;
                    trapX = probeTileX;
                    trapY = probeTileY;
                }
            }
            // The direction the sprite recorded as blocked is never returned.
            if (sprite.blockedDirection == -1 || sprite.blockedDirection != dir)
            {
                if (k == 0)
                {
                    // The first entry is taken directly only if it is an even direction and its
                    // tile is free. An odd direction falls through to the later entries.
                    if ((pathDirection & 1) == 0 && !firstBlocked)
                        return pathDirection;
                } else
                {
                    byte cellFlags;
                    if ((cellFlags = getCollision(probeTileX, probeTileY, false, collisionMask)) <= 4)
                    {
                        // From the fourth candidate on, any free tile is taken.
                        if (k >= 3)
                            return (byte)dir;
                        // If the straight tile was free, pathDirection wins unless it is the
                        // sprite's blocked direction.
                        if (!firstBlocked)
                        {
                            if (pathDirection == sprite.blockedDirection)
                                return dir;
                            return pathDirection;
                        }
                        // An odd direction is accepted only if the side tile next to it reads
                        // below 4. turnOrder must hold at least k + 2 entries here.
                        short sideX = (short)(startTileX + Sprite.dirX[pathDirection + turnOrder[k + (offsetDiagonal ? 1 : 2)] & 7]);
                        short sideY = (short)(startTileY + Sprite.dirY[pathDirection + turnOrder[k + (offsetDiagonal ? 1 : 2)] & 7]);
                        if ((dir & 1) == 0 || getCollision(sideX, sideY, false, collisionMask) < 4)
                            return (byte)dir;
                    } else if ((sprite.kind == 0 || sprite.kind == 1) && 0 != (cellFlags & 8))
                    {
                        trapped = true;
                        trapX = probeTileX;
                        trapY = probeTileY;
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
        int rowStart = (tileY - layerOffsetY[currentLayer]) * layerStrides[currentLayer] + tileLeft - layerOffsetX[currentLayer];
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
                if (tileX >= minTileX && tileX < maxTileX && tileY >= minTileY && tileY < maxTileY)
                {
                    if (clear)
                        collisionLayers[currentLayer][cell] &= mask;
                    else
                        collisionLayers[currentLayer][cell] |= mask;
                }
                cell++;
            }
            rowStart += layerStrides[currentLayer];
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
        if (x >= minTileX && x < maxTileX && y >= minTileY && y < maxTileY)
        {
            int cell = (y - layerOffsetY[currentLayer]) * layerStrides[currentLayer] + x - layerOffsetX[currentLayer];
            // The mask picks which bits count. The value 7 returned off the map is not masked.
            return (byte)(collisionLayers[currentLayer][cell] & mask);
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
        zonePair[0] = first;
        zonePair[1] = second;
        // With two known zones, the second is dropped if it no longer holds the point. If the
        // first has lost the point instead, the second takes its place.
        if (second >= 0)
        {
            if (!containsPoint(zoneBounds[second], x, y))
            {
                zonePair[1] = -1;
            } else if (!containsPoint(zoneBounds[first], x, y))
            {
                zonePair[0] = second;
                zonePair[1] = -1;
            }
        } else
        {
            // With one known zone, only its linked neighbours are tried, and the first hit wins.
            // If none holds the point, the old zone is kept.
            if (first >= 0)
            {
                for (short k = 0; k < zoneLinkCounts[first]; k++)
                {
                    byte neighbour;
                    if (first != linkZoneA[zoneLinks[first][k]])
                        neighbour = linkZoneA[zoneLinks[first][k]];
                    else
                        neighbour = linkZoneB[zoneLinks[first][k]];
                    if (containsPoint(zoneBounds[neighbour], x, y))
                    {
                        if (containsPoint(zoneBounds[first], x, y))
                        {
                            zonePair[1] = neighbour;
                            return zonePair;
                        }
                        zonePair[0] = neighbour;
                        return zonePair;
                    }
                }
                return zonePair;
            }
            // With no known zones, every zone is scanned and at most two are kept.
            int found = 0;
            for (byte zone = 0; zone < zoneBounds.length; zone++)
            {
                if (containsPoint(zoneBounds[zone], x, y))
                {
                    zonePair[found++] = zone;
                    if (found >= 2)
                        break;
                }
            }
        }
        return zonePair;
    }

    public static final void initLevel()
    {
        // This rounds up to a multiple of tileSize, which must be a power of two. Width 176 with
        // tileSize 16 gives 192. Height gets two extra tiles.
        bufferWidth = LayoutConstants.screenWidth + tileSize & ~(tileSize - 1);
        bufferHeight = LayoutConstants.screenHeight + 2 * tileSize & ~(tileSize - 1);
        System.gc();
        // Each sprite gets 18 shorts of render data.
        Sprite.renderData = new short[18 * sprites.length];
        if (keepSpriteMarks)
            Sprite.marks = new int[sprites.length];
        backBuffer = Image.createImage(bufferWidth, bufferHeight);
        backBufferGraphics = backBuffer.getGraphics();
        bufferTileOrigin[0] = 8;
        bufferTileOrigin[1] = 8;
        cameraX = 0;
        cameraY = 0;
        setSceneAt((byte)0, 0);
        pendingEvent = -1;
        for (int k = 1; k <= 6; k++)
            stageParams[k] = 0;
        // This is ceiling division. For example, 50 tiles of 16 pixels is 800, and a cell 128 wide
        // gives 7 columns.
        short columns = (short)((mapTilesWide * tileSize - 1) / LayoutConstants.gridCellWidth + 1);
        short rows = (short)((mapTilesHigh * tileSize - 1) / LayoutConstants.gridCellHeight + 1);
        gridColumnX = new short[columns];
        gridRowY = new short[rows];
        gridSprites = new Sprite[rows][columns];
        for (int k = 0; k < gridColumnX.length; k++)
            gridColumnX[k] = (short)(k * LayoutConstants.gridCellWidth);
        for (int k = 0; k < gridRowY.length; k++)
            gridRowY[k] = (short)(k * LayoutConstants.gridCellHeight);
        drawList = new Sprite[150];
        drawOrder = new short[150];
        for (int k = 0; k < sprites.length; k++)
        {
            if (sprites[k] == null)
                continue;
            // An init failure is swallowed, and the sprite stays in the array.
            try
            {
                sprites[k].init(false);
            }
            catch (Exception e1) { }
            if (sprites[k].type == 20 && Player.markerSprite == null)
                Player.markerSprite = sprites[k];
        }

        // Chain the stage nodes; the one without a parent starts the chain
        for (int k = 0; k < stageNodes.size(); k++)
        {
            Sprite node;
            short parentIndex;
            // params[8] is the parent sprite index, and a negative value marks the root. If
            // several roots exist, the last one becomes the cursor.
            if ((parentIndex = (node = (Sprite)stageNodes.elementAt(k)).params[8]) >= 0)
            {
                sprites[parentIndex].next = node;
                node.previous = sprites[parentIndex];
            } else
            {
                stageCursor = node;
            }
        }

        stageNodes.removeAllElements();
        stageNodes.trimToSize();
        // The active stage is the tail of the chain.
        while (stageCursor.next != null)
            stageCursor = stageCursor.next;
        activeStage = stageCursor;
        stageMode = 3;
        if (stageCursor != null)
            setSceneAt((byte)stageCursor.params[11], 3);
        pathDeltaX = stageCursor.params[14];
        // A negative value is stored as 0.
        if (pathDeltaX > 0)
            stats[13] = pathDeltaX;
        else
            stats[13] = 0;
        stats[18] = 0;
        int zoneCount = zoneBounds.length;
        routeNextLink = new byte[zoneCount][zoneCount];
        routeDistance = new byte[zoneCount][zoneCount];
        searchQueue = new byte[zoneCount];
        routeVisited = new boolean[zoneCount];
        routeQueue = new byte[zoneCount];
        routeQueued = new boolean[zoneCount];
        // Every zone starts queued, so routeQueued is already true for all of them and line 214
        // cannot add more. Rows are filled one origin per expandRouteTable call. Until then a row
        // keeps the zeros of the new array, so it reads as distance 0 and link 0.
        routeQueueLength = zoneCount;
        routeQueueIndex = 0;
        for (byte zone = 0; zone < zoneCount; zone++)
        {
            routeQueue[zone] = zone;
            routeQueued[zone] = true;
        }

        triggerCount = 0;
        triggerActive = false;
        setCameraPosition(Player.heroState.posX, Player.heroState.posY);
        Player.hudValues[0] = stageCursor.params[2];
        Player.hudValues[1] = stageCursor.params[4];
        drawHud(2, 0, Player.hudValues[0]);
        drawHud(2, 1, Player.hudValues[1]);
        if (stageCursor.params[6] >= 0)
            sprites[stageCursor.params[6]].trigger(1, 0, 0);
        // Only a positive value replaces stageLimit. Otherwise the previous limit stays.
        if (stageCursor.params[9] > 0)
            stageLimit = stageCursor.params[9];
        stageParams[7] = activeStage.params[7];
        stageParams[8] = activeStage.params[11];
        stageParams[9] = activeStage.params[12];
        if (Player.heroMode != 6)
            Player.heroMode = (byte)Player.heroState.params[8];

        nearestSprite = Player.cameraFocus.findNearby(Player.heroState.posX, Player.heroState.posY, 0, 18);
    }

    public static final void setCameraPosition(short x, short y)
    {
        Player.heroState.posX = x;
        Player.heroState.posY = y;
        // The focus leads the hero by 16 pixels horizontally and 48 vertically in the facing
        // direction.
        Player.cameraFocus.posX = (short)(Player.heroState.posX + 16 * Sprite.dirX[Player.heroState.direction]);
        Player.cameraFocus.posY = (short)(Player.heroState.posY + 48 * Sprite.dirY[Player.heroState.direction]);
        cameraX = (short)(Player.cameraFocus.posX - LayoutConstants.centerX);
        cameraY = (short)(Player.cameraFocus.posY - LayoutConstants.centerY);
        // cameraY is clamped only from above.
        if (cameraY > maxCameraY)
            cameraY = maxCameraY;
        Player.heroState.updatePosition();
    }
}
