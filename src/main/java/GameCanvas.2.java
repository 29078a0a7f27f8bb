import com.hellomoto.fullscreen.FullCn;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Game canvas: loads graphics and sound resources, plays music and draws the HUD and the tile map.
 */
public final class GameCanvas extends FullCn implements Runnable, PlayerListener
{
    /**
     * Reads one image record: slot, kind, chunk size, then the body. Returns false at end marker
     * 255, on any exception, or when wasUpdated stops the scan. Returns true after a slot is
     * loaded or skipped.
     */
    public static final boolean loadImage(long slotMask, DataInputStream input, boolean wasUpdated)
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
            if (wasUpdated && slotFlag > slotMask)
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
                GameCanvas.frames[slot] = new SpriteSheet();
                GameCanvas.frames[slot].load(input);
                if (slot <= 3)
                {
                    if (slot == 1 || slot == 3)
                    {
                        GameCanvas.frames[slot].prepare(0);
                    } else
                    {
                        GameCanvas.frames[slot].prepare(0);
                    }
                } else
                if (slot == 8 || slot == 6)
                {
                    GameCanvas.frames[slot].prepare(0);
                } else
                if (slot == 10 || slot == 4)
                {
                    GameCanvas.frames[slot].prepare(0);
                } else
                if (slot == 26)
                {
                    if (doubleMode)
                    {
                        GameCanvas.frames[slot].prepare(0);
                    } else
                    {
                        GameCanvas.frames[slot].prepare(0);
                    }
                } else
                if (slot == 22 || slot == 16 || slot == 20 || slot == 24 || slot == 9 || slot == 15 || slot == 5 || slot == 7 || slot == 19)
                {
                    GameCanvas.frames[slot].prepare(0);
                } else
                {
                    GameCanvas.frames[slot].prepare(0);
                }
                // In double mode, slots 0 to 3 are still read so the stream stays aligned, then
                // dropped.
                if (doubleMode && slot <= 3)
                {
                    GameCanvas.frames[slot] = null;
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
                    rgb[i] = palette[pixels[i]];

                images[slot] = Image.createRGBImage(rgb, imgWidth, imgHeight, true);
                break;

            // Any other kind holds an encoded image of chunkSize bytes.
            default:
            {
                byte temp[] = new byte[chunkSize];
                input.read(temp);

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


    public static final boolean loadSpriteData(long slotMask, DataInputStream in, boolean keyDown)
    {
        try
        {
            int slot = readNumber(in, 3);
            if (slot == 255)
                return false;
            int chunkSize = readNumber(in, 4);
            long slotFlag = 1L << slot;
            // With the flag set, reading stops at the first slot whose bit exceeds the mask value.
            if(keyDown && slotFlag > slotMask)
                return false;
            // Slots outside the mask are skipped and their tables cleared, so data from an earlier
            // load does not remain.
            if ((slotFlag & slotMask) != 0L)
            {
                Entity.spriteKinds[slot] = readNumber(in, 1);
                int arraySize = readNumber(in, 4);
                // Raw sprite data is kept only when the sprite sheet of this kind is not loaded;
                // otherwise it is skipped and left null.
                if(frames[ Entity.spriteKinds[slot] ] == null)
                {
                    Entity.spriteData[slot] = readBytes(in, arraySize << 2);
                } else
                {
                    Entity.spriteData[slot] = null;
                    in.skipBytes(arraySize << 2);
                }
                arraySize = readNumber(in, 4);
                Entity.partOffsets[slot] = new short[arraySize + 1];
                int offset = 0;
                for(int i1 = 1; i1 <= arraySize; i1++)
                {
                    // Offsets accumulate in 4-byte units from 0. Counts 2 and 3 give offsets 0, 8
                    // and 20, and a 20-byte partData. Since they are stored as shorts, totals must
                    // stay at or below 32767.
                    offset += readNumber(in, 3) << 2;
                    Entity.partOffsets[slot][i1] = (short)offset;
                }

                Entity.partData[slot] = readBytes(in, offset);
                System.gc();
                arraySize = readNumber(in, 4);
                Entity.partIndices[slot] = new short[arraySize + 1];
                offset = 0;
                for(int idx1 = 1; idx1 <= arraySize; idx1++)
                {
                    // Same cumulative table, but counted in bytes.
                    offset += readNumber(in, 3);
                    Entity.partIndices[slot][idx1] = (short)offset;
                }

                Entity.indexData[slot] = readBytes(in, offset);
            } else
            {
                in.skipBytes(chunkSize);
                Entity.spriteData[slot] = null;
                Entity.partOffsets[slot] = null;
                Entity.partData[slot] = null;
                Entity.partIndices[slot] = null;
                Entity.indexData[slot] = null;
            }
            return true;
        }
        catch(Exception ex1)
        {
            return false;
        }
    }

    public static final Entity createEntity(int spriteId, DataInputStream in, int actorState)
    {
        Entity spr;
        int frameIdx = readNumber(in, 3);
        int flags = readNumber(in, 3);
        // actorState is a byte budget for this record. Each optional field subtracts its size, and
        // what is left, halved, is the override count. With 12 and no optional fields, 12 - 2 - 4
        // = 6, which gives 3 overrides.
        actorState -= 2;
        short effectJ2D;
        // Any flag bit from 7 up means the record carries its own flags field instead of the frame
        // default.
        if ((flags & 0xffffff80) != 0)
        {
            effectJ2D = (short)readNumber(in, 1);
            actorState -= 2;
        } else
        {
            // frameData rows hold flags, type, facing and four bounds in positions 0 to 6. The
            // part list follows from position 7.
            effectJ2D = frameData[frameIdx][0];
        }
        // Bit 0x1000 wins over 0x100 when both are set.
        if ((effectJ2D & 0x1000) != 0)
            spr = new GameState();
        else
            if ((effectJ2D & 0x100) != 0)
            {
                spr = new SecondaryEntity();
            }
            else
            {
                spr = new Entity();
            }
        spr.entityId = (short)spriteId;
        spr.flags = effectJ2D & 0xffff;
        spr.type = (byte)frameData[frameIdx][1];
        if ((flags & 0x40) != 0)
        {
            // The byte cast sign-extends, so 255 becomes -1.
            spr.facingDir = (short)(byte)readNumber(in, 3);
            actorState--;
        } else
        {
            spr.facingDir = (short)(byte)frameData[frameIdx][2];
        }
        spr.bounds = new short[4];
        if ((flags & 0x20) != 0)
        {
            spr.bounds[0] = (short)readNumber(in, 1);
            spr.bounds[1] = (short)readNumber(in, 1);
            spr.bounds[2] = (short)readNumber(in, 1);
            spr.bounds[3] = (short)readNumber(in, 1);
            actorState -= 8;
        } else
        {
            spr.bounds[0] = frameData[frameIdx][3];
            spr.bounds[1] = frameData[frameIdx][4];
            spr.bounds[2] = frameData[frameIdx][5];
            spr.bounds[3] = frameData[frameIdx][6];
        }
        spr.posX = (short)readNumber(in, 1);
        spr.posY = (short)readNumber(in, 1);
        actorState -= 4;
        spr.parts = new short[frameData[frameIdx].length - 7];
        System.arraycopy(frameData[frameIdx], 7, spr.parts, 0, frameData[frameIdx].length - 7);
        actorState >>= 1;
        // each override holds a part index in bits 11-14, a value in bits 0-10 and a sign in bit 15
        for(int idx1 = 0; idx1 < actorState; idx1++)
        {
            short partInfo = (short)readNumber(in, 1);
            int idx = (partInfo & 0x7800) >> 11;
            spr.parts[idx] = (short)(partInfo & 0x7ff);
            if((partInfo & 0xffff8000) != 0)
                spr.parts[idx] = (short)-spr.parts[idx];
        }

        // Needs a frameData row of at least 8 entries, otherwise parts[0] throws.
        spr.currentPart = spr.parts[0];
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
            exitSprite.setAnimation(5, 0, 113, 22);
            exitSprite.draw(backGraphics, flip);
            exitSprite.setAnimation(4, 0, 135, 22);
            exitSprite.draw(backGraphics, flip);
            exitSprite.setAnimation(6, 0, 76, 22);
            exitSprite.draw(backGraphics, flip);
            exitSprite.setAnimation(4, 0, 98, 22);
            exitSprite.draw(backGraphics, flip);
            break;

        default:
            break;

        case 2: // '\002'
            if (focusSprite != null)
                break;
            // The drawn value is capped by cursorSpeed: at most 8 when it is 8, at most 2 when it
            // is 2.
            if (cursorSpeed == 8 && value > 8)
                value = 8;
            else
                if (cursorSpeed == 2 && value > 2)
                    value = 2;
            if (subIdx == 0)
            {
                exitSprite.setAnimation(4, value, 135, 22);
            } else
            {
                exitSprite.setAnimation(4, value, 98, 22);
            }
            exitSprite.draw(backGraphics, flip);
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
                    exitSprite.setAnimation(1, 0, 150 + subIdx * 22, 22);
                } else
                if (value > 132)
                {
                    exitSprite.setAnimation(40, 0, 150 + subIdx * 22, 22);
                } else
                if (value > 66)
                {
                    exitSprite.setAnimation(41, 0, 150 + subIdx * 22, 22);
                } else
                {
                    exitSprite.setAnimation(42, 0, 150 + subIdx * 22, 22);
                }
                exitSprite.draw(backGraphics, flip);
            } else
            if (subIdx > -1)
            {
                exitSprite.setAnimation(3, 0, 150 + subIdx * 22, 22);
                exitSprite.draw(backGraphics, flip);
            }
            break;

        case 7: // '\007'
            // Resetting to -2 forces the next section 5 or 8 call to redraw, since those skip
            // unchanged values.
            lastHudValue = -2;
            updateHud(0, 0, 0);
            updateHud(9, 0, 0);
            updateHud(2, 0, GameState.hudValues[0]);
            updateHud(2, 1, GameState.hudValues[1]);
            for (int k = GameState.actorCount; --k >= 0;)
            {
                // Bit 0x800 is masked off to get the sprites2 index.
                GameState actor = (GameState)sprites2[GameState.actorFlags[k] & ~0x800];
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
                drawText(backGraphics, value, LayoutConstants.centerY, 2, 17, 0, 1);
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
                drawText(backGraphics, value, LayoutConstants.centerY, 2, 17, 0, 1);
                break;
            }

        case 9: // '\t'
            // For any other cameraMode no animation is set before the draw.
            if (GameState.cameraMode == 0)
                exitSprite.setAnimation(37, 0, 21, 22);
            else
                if (GameState.cameraMode == 8)
                {
                    exitSprite.setAnimation(38, 0, 21, 22);
                } else
                if (GameState.cameraMode == 1)
                    exitSprite.setAnimation(39, 0, 21, 22);
            exitSprite.draw(backGraphics, flip);
            break;

        case 6: // '\006'
            backGraphics.setClip(0, 0, 240, 21);
            backGraphics.setColor(value);
            backGraphics.fillRect(0, 0, 240, 21);
            return;
        }
        exitSprite.setAnimation(7, 0, 14, 21);
        exitSprite.draw(backGraphics, flip);
        counters[7] = 1;
    }

    public static final void registerKeyPress(int i, byte type, int pressTime)
    {
        if (paused2)
            return;
        if (type == 1)
        {
            // While counters[4] is set and this type's countdown is still positive, repeated
            // presses are ignored.
            if (counters[4] > 0 && bufferBytes[type] > 0)
                return;
            counters[4] = 1;
            setScene((byte)2, 20 + pressTime);
            switch (i)
            {
            case 49: // '1'
            case 50: // '2'
                if (GameState.actor != null && GameState.actor.currentPart == 7 && GameState.actorState < 0)
                    GameState.fireRequested = true;
                break;
            }
            playMusic(-1);
        } else
        {
            if (i == 46)
                playMusic(1);
            // gameOver latches, and later presses are ignored while the countdown runs.
            if (gameOver && bufferBytes[type] > 0)
                return;
            gameOver = true;
        }
        // The countdown starts at 20 plus pressTime, and the key code is kept per type.
        bufferBytes[type] = (byte)(20 + pressTime);
        bufferShorts[type] = (short)i;
    }

    /**
     * A non-negative index builds a player from the stored bytes of that sound. A negative one
     * reads all sounds from the resource /s.
     */
    public static final void loadMusic(int loopCount)
    {
        try
        {
            if(loopCount > -1)
            {
                ByteArrayInputStream dataArrayStream = new ByteArrayInputStream( GameCanvas.mapBytes[loopCount]);
                GameCanvas.musicPlayer = Manager.createPlayer(dataArrayStream, loopCount >= 0 ? "audio/midi" : "audio/x-wav");
                GameCanvas.musicPlayer.realize();
                GameCanvas.musicPlayer.addPlayerListener(GloftRSVE.canvas);
            } else
            {
                
                DataInputStream data = new DataInputStream("/s".getClass().getResourceAsStream("/s"));
                int arraySize;
                // Resource layout: a count byte, then for each sound an unsigned 16-bit length and
                // its bytes.
                GameCanvas.mapBytes = new byte[arraySize = data.readUnsignedByte()][];
                for(int i1 = 0; i1 < arraySize; i1++)
                {
                    int sampleLen = data.readUnsignedShort();
                    // bit set of the sounds that the current mode and level keep in memory
                    int flag = 24 != screenMode ? 98305 : doubleMode ? 90113 : levelIndex > 5 ? 221649 : levelIndex == 0 ? 221657 : 614865;
                    if((flag & 1 << i1) != 0)
                    {
                        GameCanvas.mapBytes[i1] = new byte[sampleLen];
                        data.read(GameCanvas.mapBytes[i1], 0, sampleLen);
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
     * Close errors are ignored. Dropping mapBytes means sounds must be read again before a new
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
        mapBytes = null;
        musicPlayer = null;
    }

    public static final void playMusic(int idx)
    {
        try {
		if (!GameCanvas.mapLoaded || idx < 0)
		    return;
		// A higher index always replaces the current track. A lower one does so only when the
		// player is not started (400 is Player.STARTED). The same index while playing is ignored.
		if (idx >= 0 && (GameCanvas.musicPlayer == null || idx > GameCanvas.currentMusicTrack || 
			    (idx < GameCanvas.currentMusicTrack && GameCanvas.musicPlayer.getState() != 400))) 
		{
		    stopMusic(0);
		    if (GameCanvas.musicPlayer != null) 
		    {
			GameCanvas.musicPlayer.close();
			GameCanvas.musicPlayer = null;
		    }
		    // Cleared before loading, so a failed load leaves no track recorded.
		    GameCanvas.currentMusicTrack = -1;
		    loadMusic(idx);
		    // A null player here throws and is caught, leaving the track at -1.
		    GameCanvas.musicPlayer.start();
		    GameCanvas.currentMusicTrack = idx;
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
		if (idx < 0 || GameCanvas.musicPlayer == null)
		    return;
		if (idx >= 0) 
		{
		    try 
		    {
                            
			// Only a started player is stopped.
			if (GameCanvas.musicPlayer.getState() == Player.STARTED)
			    GameCanvas.musicPlayer.stop();
			return;
		    } catch (MediaException mediaexception) {}
		} else {
		    GameCanvas.musicPlayer.deallocate();
			
		}
	} catch (Exception exception) {}    
    }

    public static int cachedX0;
    public static int cachedX1;
    public static int cachedY0;
    public static int cachedY1;

    public static final void drawMap(Graphics g)
    {
        int screenX = cameraX2 / tileSize;
        // Integer division truncates toward zero, so a negative position steps down one tile to
        // reach the floor. With 16-pixel tiles, cameraX2 of -5 gives column -1, not 0.
        if(cameraX2 < 0 && cameraX2 % tileSize != 0)
            screenX--;
        int col1 = screenX + LayoutConstants.screenHeight / tileSize;
        int screenY = cameraY2 / tileSize;
        if(cameraY2 < 0 && cameraY2 % tileSize != 0)
            screenY--;
        // The extra row covers a partially visible tile.
        int row1 = screenY + LayoutConstants.contentWidth / tileSize + 1;
        int dstX = LayoutConstants.baseOffset;
        int dstY = LayoutConstants.headerHeight;
        
        // Draws the whole visible window and records its bounds as the cached range.
        if(fullRedraw)
        {
            fullRedraw = false;
            int col0 = screenX;
            int row0 = screenY;
            col1 = col0 + LayoutConstants.screenHeight / tileSize;
            row1 = row0 + (LayoutConstants.contentWidth / tileSize + 1);
            drawTiles(backGraphics2, col0, row0, col1, row1);
            cachedX0 = screenX;
            cachedY0 = screenY;
            cachedX1 = col1;
            cachedY1 = row1;
        }
        // backBuffer2 keeps drawn tiles at wrapped positions, so a scroll draws only the newly
        // exposed columns. Moving right fills from one past the cached right edge; moving left
        // fills up to one before the cached left edge.
        if(cachedX0 != screenX)
        {
            if(cachedX0 < screenX)
            {
                int col0 = cachedX1 + 1;
                int col1d = screenX + LayoutConstants.screenHeight / tileSize;
                int row0 = screenY;
                int row1d = screenY + LayoutConstants.contentWidth / tileSize + 1;
                drawTiles(backGraphics2, col0, row0, col1d, row1d);
            } else
            {
                int col0 = screenX;
                int col1d = cachedX0 - 1;
                int row0 = screenY;
                int row1d = screenY + (LayoutConstants.contentWidth / tileSize + 1);
                drawTiles(backGraphics2, col0, row0, col1d, row1d);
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
                int col1d = screenX + LayoutConstants.screenHeight / tileSize;
                int row0 = cachedY1 + 1;
                int row1d = screenY + LayoutConstants.contentWidth / tileSize + 1;
                drawTiles(backGraphics2, col0, row0, col1d, row1d);
            } else
            {
                int col0 = screenX;
                int col1d = screenX + LayoutConstants.screenHeight / tileSize;
                int row0 = screenY;
                int row1d = cachedY0 - 1;
                drawTiles(backGraphics2, col0, row0, col1d, row1d);
            }
            cachedY0 = screenY;
            cachedY1 = row1;
        }
        // Adding the wrap size first keeps the remainder non-negative for camera positions down to
        // minus one wrap width.
        int bx0 = (cameraX2 + wrapWidth) % wrapWidth;
        int by0 = (cameraY2 + wrapHeight) % wrapHeight;
        // A view that crosses the wrap edge gives bx1 <= bx0. With wrapWidth 256, cameraX2 200 and
        // a screen width of 176, bx0 is 200 and bx1 is 120. So a 56-pixel strip comes from 200 to
        // 255 and the other 120 pixels come from column 0.
        int bx1 = (cameraX2 + LayoutConstants.screenHeight) % wrapWidth;
        int by1 = (cameraY2 + LayoutConstants.contentWidth) % wrapHeight;
        if(bx1 > bx0)
        {
            if(by1 > by0)
            {
                blitBuffer(g, bx0, by0, LayoutConstants.screenHeight, LayoutConstants.contentWidth, dstX, dstY);
                return;
            }
            blitBuffer(g, bx0, by0, LayoutConstants.screenHeight, LayoutConstants.contentWidth - by1, dstX, dstY);
            blitBuffer(g, bx0, 0, LayoutConstants.screenHeight, by1, dstX, dstY + LayoutConstants.contentWidth - by1);
            return;
        }
        if(by1 > by0)
        {
            blitBuffer(g, bx0, by0, LayoutConstants.screenHeight - bx1, LayoutConstants.contentWidth, dstX, dstY);
            blitBuffer(g, 0, by0, bx1, LayoutConstants.contentWidth, dstX + LayoutConstants.screenHeight - bx1, dstY);
            return;
        } else
        {
            blitBuffer(g, bx0, by0, LayoutConstants.screenHeight - bx1, LayoutConstants.contentWidth - by1, dstX, dstY);
            blitBuffer(g, bx0, 0, LayoutConstants.screenHeight - bx1, by1, dstX, dstY + LayoutConstants.contentWidth - by1);
            blitBuffer(g, 0, by0, bx1, LayoutConstants.contentWidth - by1, dstX + LayoutConstants.screenHeight - bx1, dstY);
            blitBuffer(g, 0, 0, bx1, by1, dstX + LayoutConstants.screenHeight - bx1, dstY + LayoutConstants.contentWidth - by1);
            return;
        }
    }

    /**
     * Draws tiles x0..x1 and y0..y1, both inclusive, into the wrap-around buffer.
     */
    public static final void drawTiles(Graphics g, int x0, int y0, int x1, int y1)
    {
        int tx = (x0 * tileSize + wrapWidth) % wrapWidth;
        int ty = (y0 * tileSize + wrapHeight) % wrapHeight;

        for(int y = y0; y <= y1; y++)
        {
            int px = tx;
            for(int x = x0; x <= x1; x++)
            {
                int index = -1;
                // Cells outside the level rectangle keep index -1 and are filled black. Inside,
                // the index is row-major, with digitBuffer[lastKey] as the row width.
                if(x >= scrollX && x < scrollY && y >= clipMinY && y < bottomY)
                    index = (y - originY[lastKey]) * digitBuffer[lastKey] + x - originX[lastKey];
                // When paused2 is set, only cells with bit 0x40 are drawn.
                if(paused2 && index != -1 && (mapRows[lastKey][index] & 0x40) == 0)
                    index = -1;
                g.setClip(px, ty, tileSize, tileSize);
                // Cells with bit 0x20 are hidden unless enemyVisible is set.
                if(index >= 0 && (enemyVisible || (mapRows[lastKey][index] & 0x20) == 0))
                {
                    // Two cells share one attribute byte, hence the halved index.
                    byte attr = layerData[lastKey][index >> 1];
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
                        if((tile = (animData[lastKey][layer][index] & 0xff)) != 255)
                        {
                            g.setClip(px, ty, tileSize, tileSize);
                            int t1 = 0;
                            // Each attribute byte packs two cells, four bits each, two bits per
                            // layer. For an even index, layer 1 tests bits 7 and 6 and layer 0
                            // tests bits 5 and 4. An odd index uses bits 3 and 2, or 1 and 0.
                            int k1 = 1 << 5 - ((index & 1) << 2) + (layer << 1);
                            if((attr & k1) != 0)
                                t1 = 1;
                            if((attr & k1 >> 1) != 0)
                                t1 |= 2;
                            effectPair[layer].drawFrame(g, tile, px, ty, t1);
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
                if((px += tileSize) >= wrapWidth)
                    px -= wrapWidth;
            }

            if((ty += tileSize) >= wrapHeight)
                ty -= wrapHeight;
        }

        // Objects are drawn after the tiles of the same range, so they sit on top.
        drawTileObjects(g, x0, y0, x1, y1);
    }

    public static final void blitBuffer(Graphics g, int sx, int sy, int w, int h, int dx, int dy)
    {
        g.setClip(dx, dy, w, h);
        // Anchor 20 is TOP | LEFT. Offsetting by the source point puts (sx, sy) at (dx, dy), and
        // the clip limits the draw to w by h.
        g.drawImage(backBuffer2, dx - sx, dy - sy, 20);
    }

    public static int lastHudValue;
    public static Image backBuffer2;
    public static Graphics backGraphics2;
    public static Image images[];
    public static SpriteSheet frames[];
    public static SpriteSheet effectPair[] = new SpriteSheet[2];
    public static short frameData[][];
    public static byte animData[][][];
    public static int wrapWidth;
    public static int wrapHeight;
    public static byte layerData[][];
    public static byte mapRows[][];
    public static int scrollX;
    public static int scrollY;
    public static int clipMinY;
    public static int bottomY;
    public static int tileSize;
    public static int digitBuffer[];
    public static int originX[];
    public static int originY[];
    public static short cameraX2;
    public static short cameraY2;
    public static int dataOffset;
    public static boolean doubleMode;
    public static boolean fullRedraw;
    public static byte bufferBytes[];
    public static short bufferShorts[];
    public static boolean gameOver;
    public static byte cursorSpeed;
    public static boolean paused2;
    public static Entity activeSprite;
    public static Entity exitSprite;
    public static Entity coinSprite;
    public static Entity bannerSprite;
    public static Entity cursorSprite2;
    public static int counters[];
    public static byte levelIndex;
    public static boolean mapLoaded;
    public static int currentMusicTrack;
    public static Player musicPlayer;
    public static byte mapBytes[][];
    public static byte screenMode = 8;
    public static byte lastKey = -1;
    public static Entity focusSprite = null;
    public static Entity iconSprite;
    public static boolean enemyVisible;
    public static Entity sprites2[];

    
    public static Image backBuffer;
    public static Graphics backGraphics;
}
