import com.hellomoto.fullscreen.FullCn;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends FullCn implements Runnable, PlayerListener
{
    /**
     * Draws an arrow toward each qualifying out-of-view type 0 sprite. It skips even animTick
     * values, so the arrows blink.
     */
    public static final void drawNearbyMarkers(Graphics g)
    {
        if(GameState.heroSprite == null) return;
        if(animTick % 2 == 0) return;
        short heroX = GameState.heroSprite.x;
        short heroY = GameState.heroSprite.y;

        for(int i = 0; i < activeSprites.size(); ++i)
        {
            Sprite sprite;
            if((sprite = (Sprite)activeSprites.elementAt(i)).type == 0 && (sprite.flags & 8) != 0 && getMaskBits(sprite.x, sprite.y, true, 96) == 0 && (((FrameFlags)sprite).mode == 1 || ((FrameFlags)sprite).mode == 2) && !isInView(sprite))
            {
                byte dir = directionCode(8, sprite.x - heroX, sprite.y - heroY);
                currentSprite.setFrame(18 + dir);
                // The arrow sits 75 from the screen center along the direction's offset; an offset
                // of (1, 0) puts it 75 to the right.
                currentSprite.x = (short)(cameraX2 + LayoutConstants.centerY + Sprite.spriteOffsetX[dir] * 75);
                currentSprite.y = (short)(cameraY2 + LayoutConstants.centerX + Sprite.spriteOffsetY[dir] * 75);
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
        int startRow = (clipBounds[1] - LayoutConstants.topMargin) / LayoutConstants.tileHeight;
        int firstColumn;
        if(startRow < 0) startRow = 0;

        if((firstColumn = (clipBounds[0] - LayoutConstants.leftMargin) / LayoutConstants.tileWidth) < 0)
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
        effectCount = 0;
        // A grab carried over from the last frame survives only for a live type 0 sprite with flag
        // 8 that is still under the cursor. Everything else is released and may be grabbed again
        // below.
        if(GameState.grabbed != null && GameState.grabbed.type == 0)
        {
            if(!overlaps(GameState.grabbed.bounds(), GameState.cursor.x, GameState.cursor.y) || GameState.grabbed.energy <= 0 || (GameState.grabbed.flags & 8) == 0)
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

        for(; row < gridLeft.length && gridLeft[row] <= clipBounds[3] + LayoutConstants.topMargin; ++row)
        {
            for(int column = firstColumn; column < columnOffsets.length && columnOffsets[column] <= clipBounds[2] + LayoutConstants.leftMargin; ++column)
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
                            if((sprite.flags & 16) == 16 && GameState.heroSprite != null && overlaps(sprite.bounds(), GameState.heroSprite.x, GameState.heroSprite.y))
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
                                // sprites2, abandons its remaining steps for this frame while the
                                // scan goes on.
                                try
                                {
                                    if(0 == gameMode && GameState.heroSprite != null && (sprite.flags & 16) == 16)
                                    {
                                        int touched = 0;

                                        // Any party member, walked from the hero through
                                        // nextMember, can set this off, not only the hero.
                                        for(GameState member = GameState.heroSprite; member != null; member = member.nextMember)
                                        {
                                            if(overlaps(sprite.bounds(), member.x, member.y))
                                            {
                                                touched = 1;
                                                break;
                                            }
                                        }

                                        if(touched != 0)
                                        {
                                            // A negative param means no linked sprite; it is
                                            // checked before sprites2 is indexed.
                                            if(sprite.params[1] > -1 && sprites2[sprite.params[1]].type == 40)
                                            {
                                                GameState.flagBits |= 8192;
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
                                if(0 == gameMode && GameState.heroSprite != null && (sprite.flags & 16) == 16 && overlaps(sprite.bounds(), GameState.heroSprite.x, GameState.heroSprite.y))
                                {
                                    // params 3 to 6 are optional links switched to animation 3,
                                    // and params[1] to animation 1; negative entries are skipped.
                                    for(int i = 3; i < 7; ++i)
                                    {
                                        if(sprite.params[i] >= 0)
                                        {
                                            sprites2[sprite.params[i]].setAnimation(3, sprite.anchor, sprite.anchor);
                                        }
                                    }

                                    if(sprite.params[1] > -1)
                                    {
                                        sprites2[sprite.params[1]].setAnimation(1, sprite.anchor, sprite.anchor);
                                    }
                                }
                            }
                            else if(sprite.type == 70)
                            {
                                if(0 == gameMode && GameState.heroSprite != null && (sprite.flags & 16) == 16 && overlaps(sprite.bounds(), GameState.heroSprite.x, GameState.heroSprite.y))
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
                                            if(sprites2[sprite.params[i]].type == 5)
                                            {
                                                if(sprites2[sprite.params[i]].flag != 1)
                                                {
                                                    allSet = 0;
                                                }
                                            }
                                            else if(sprites2[sprite.params[i]].type == 58)
                                            {
                                                if(sprites2[sprite.params[i]].flag != 1)
                                                {
                                                    switchesSet = false;
                                                }

                                                if(sprites2[sprite.params[i]].energy <= 0)
                                                {
                                                    switchBroken = 1;
                                                }
                                            }
                                            else if(((FrameFlags)sprites2[sprite.params[i]]).mode != 18)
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
                                        sprites2[sprite.params[3]].setAnimation(3, sprite.anchor, sprite.anchor);
                                    }
                                }
                            }
                            else if(sprite.type != 75 && sprite.type != 40)
                            {
                                if(sprite.type == 65)
                                {
                                    GameState member = GameState.heroSprite;
                                    while(member != null)
                                    {
                                        short[] feet;
                                        (feet = member.bounds())[0] += 10;
                                        feet[2] -= 25;
                                        feet[1] += 16;
                                        if(overlapsRect(sprite.bounds(), feet))
                                        {
                                            // Once any member touches it, the whole party from the
                                            // hero on is put into phase 2. After this loop member
                                            // is null, so the outer while stops and the trigger is
                                            // handled once per scan.
                                            if(member != GameState.heroSprite)
                                            {
                                                member = GameState.heroSprite;
                                            }

                                            for(; member != null; member = member.nextMember)
                                            {
                                                member.setPhase(2);
                                                if(cameraMode != -1)
                                                {
                                                    enterLevel(member, -1);
                                                    playCue((byte)5, 35);
                                                }

                                                if(member.stepIndex == 25 && member.phase != 3)
                                                {
                                                    member.setFrame(3);
                                                    member.y += 4;
                                                }
                                            }
                                        }

                                        if(member != null)
                                        {
                                            member = member.nextMember;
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
                                        if(sprite.phase != 2 && sprite.phase != 3 && GameState.heroSprite != null && overlaps(sprite.bounds(), GameState.heroSprite.x, GameState.heroSprite.y))
                                        {
                                            sprite.phase = 2;
                                        }
                                    }
                                    else if(sprite.type == 68)
                                    {
                                        if((sprite.flags & 16) == 16 && sprite.phase != 2 && sprite.phase != 3 && GameState.heroSprite != null && overlaps(sprite.bounds(), GameState.heroSprite.x, GameState.heroSprite.y))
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

                                    if(GameState.heroSprite != null && selectable != 0 && sprite.type != 2 && getMaskBits(GameState.cursor.x, GameState.cursor.y, true, 32) == 0)
                                    {
                                        // Live type 0 and 1 sprites with flag 8 take the else
                                        // branch, which steers the cursor. Dead type 0 and 1
                                        // sprites land here but are excluded from grabbing.
                                        if(sprite.type != 0 && sprite.type != 1 || (sprite.flags & 8) == 0 || sprite.energy <= 0)
                                        {
                                            if(!doubleMode && !paused2 && GameState.grabbed == null && sprite.type != 0 && sprite.type != 1)
                                            {
                                                short[] box = sprite.bounds();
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
                                                    if(!paused2 && overlaps(box, GameState.cursor.x, GameState.cursor.y) && (animTick % 3 == 0 || GameState.cursorDx == 0 && GameState.cursorDy == 0))
                                                    {
                                                        byte dir = directionCode(8, centerX - GameState.cursor.x, centerY - GameState.cursor.y);
                                                        // A dead zone of ±2 in x and ±3 in y keeps the
                                                        // 3-unit steps from oscillating across the center.
                                                        // With center x 120, a cursor at 110 moves to 113,
                                                        // and one at 119 stays put.
                                                        if(GameState.cursor.x < centerX - 2 || GameState.cursor.x > centerX + 2)
                                                        {
                                                            GameState.cursor.x += 3 * Sprite.spriteOffsetX[dir];
                                                        }

                                                        if(GameState.cursor.y < centerY - 3 || GameState.cursor.y > centerY + 3)
                                                        {
                                                            GameState.cursor.y += 3 * Sprite.spriteOffsetY[dir];
                                                        }
                                                    }
                                                }

                                                // Grabbing uses freshly computed bounds, not the
                                                // enlarged hover box, so the pull can act before the
                                                // cursor grabs.
                                                if(overlaps(sprite.bounds(), GameState.cursor.x, GameState.cursor.y))
                                                {
                                                    GameState.grabbed = sprite;
                                                }
                                            }
                                        }
                                        else
                                        {
                                            FrameFlags target = (FrameFlags)sprite;
                                            short[] box;
                                            if(overlaps(box = sprite.bounds(), GameState.cursor.x, GameState.cursor.y) && GameState.grabbed == null)
                                            {
                                                GameState.grabbed = sprite;
                                            }

                                            // The steering zone is 5 wider on each side than the
                                            // grab box.
                                            box[0] -= 5;
                                            box[2] += 5;
                                            if((GameState.grabbed == null || GameState.grabbed == sprite) && !paused2 && overlaps(box, GameState.cursor.x, GameState.cursor.y))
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
                                                    if(GameState.cursor.y < target.y - 26)
                                                    {
                                                        dir = directionCode(8, target.x - GameState.cursor.x, target.y - 29 - GameState.cursor.y);
                                                    }
                                                    else
                                                    {
                                                        dir = directionCode(8, target.x - GameState.cursor.x, target.y - 8 - GameState.cursor.y);
                                                    }

                                                    stepX = Sprite.spriteOffsetX[dir];
                                                    stepY = Sprite.spriteOffsetY[dir];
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

                                                        GameState.cursor.x = (short)snapX;
                                                        GameState.cursor.y = (short)snapY;
                                                    }
                                                }
                                                else if(animTick % interval == 0)
                                                {
                                                    GameState.cursor.x += stepX;
                                                    GameState.cursor.y += stepY;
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
                                        if(overlaps(sprite.bounds(), GameState.cursor.x, GameState.cursor.y))
                                        {
                                            GameState.grabbed = sprite;
                                        }
                                    }
                                    else if(sprite.type == 2 && sprite.energy > 0 && (sprite.flags & 1024) != 0 && (sprite.flags & 8) == 0 && getMaskBits(GameState.cursor.x, GameState.cursor.y, true, 32) == 0 && overlaps(sprite.bounds(), GameState.cursor.x, GameState.cursor.y))
                                    {
                                        GameState.grabbed = sprite;
                                    }

                                    // Sprites without flag 4 go to effects in scan order and are
                                    // not part of the draw list.
                                    if((sprite.flags & 4) == 0)
                                    {
                                        effects[effectCount] = sprite;
                                        ++effectCount;
                                    }
                                    else
                                    {
                                        // activeSprites2[count] holds the sprite and
                                        // activeSpriteKeys[count] holds the index of the next one,
                                        // with -1 ending a list. Bit 64 selects the back list, 128
                                        // the front, 0x1000000 the under list, and anything else
                                        // goes to the y-sorted list; the first matching bit wins.
                                        activeSprites2[count] = sprite;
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
                                            int sortY = sprite.y;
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
                                                if(sortY < activeSprites2[index].y)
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
        if(getMaskBits(GameState.cursor.x, GameState.cursor.y, true, 32) != 0)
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

        // jumpTable is reused as the scan box, ±150 around the source. Cells outside it are not
        // visited even when the radius is 200. Unlike updateSprites, no margin is subtracted here.
        jumpTable[0] = (short)(source.x - 150);
        jumpTable[2] = (short)(source.x + 150);
        jumpTable[1] = (short)(source.y - 150);
        jumpTable[3] = (short)(source.y + 150);
        int startRow = jumpTable[1] / LayoutConstants.tileHeight;
        int firstColumn;
        if(startRow < 0) startRow = 0;

        if((firstColumn = jumpTable[0] / LayoutConstants.tileWidth) < 0)
        {
            firstColumn = 0;
        }

        int row = startRow;

        for(; row < gridLeft.length && gridLeft[row] <= jumpTable[3]; ++row)
        {
            for(int column = firstColumn; column < columnOffsets.length && columnOffsets[column] <= jumpTable[2]; ++column)
            {
                Sprite cell = spriteGrid[row][column];

                while(cell != null)
                {
                    Sprite target = cell;
                    cell = cell.next;
                    if((target.flags & 8) != 0 && target.energy > 0)
                    {
                        int distance;
                        int dx = target.x - source.x;
                        int dy = target.y - source.y;
                        // Types 0 and 2 are measured to a point 8 above their y.
                        if(target.type == 2 || target.type == 0)
                        {
                            dy -= 8;
                        }

                        if((distance = approxDistance(dx, dy)) < radius)
                        {
                            if(!lineBlocked(source.x, source.y, target.x, target.y, 6, 55, blockedAreas))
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
                                            target.applyDirection(directionCode(8, dx, dy), 32);
                                        }
                                    }

                                    target.onHit(source, hitKind);
                                }
                            }
                        }

                        // This is checked after onHit, so a target whose energy the hit dropped to
                        // 0 does not get animation 9. The 150 reaction distance reaches type 0 and
                        // 1 sprites beyond the hit radius of 50, but only those in visited cells.
                        if(distance < 150 && target.energy > 0 && (target.type == 0 || target.type == 1) && (target.flags & 8) == 8 && !lineBlocked(source.x, source.y, target.x, target.y, 6, 55, blockedAreas))
                        {
                            target.setAnimation(9, target.anchor, target.anchor);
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

        jumpTable[0] = (short)(source.x - 150);
        jumpTable[2] = (short)(source.x + 150);
        jumpTable[1] = (short)(source.y - 150);
        jumpTable[3] = (short)(source.y + 150);
        int startRow = jumpTable[1] / LayoutConstants.tileHeight;
        int firstColumn;
        if(startRow < 0) startRow = 0;

        if((firstColumn = jumpTable[0] / LayoutConstants.tileWidth) < 0)
        {
            firstColumn = 0;
        }

        int row = startRow;

        for(; row < gridLeft.length && gridLeft[row] <= jumpTable[3]; ++row)
        {
            for(int column = firstColumn; column < columnOffsets.length && columnOffsets[column] <= jumpTable[2]; ++column)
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
                            source.bounds();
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
                            if(overlaps(Sprite.clipBox, target.x, target.y))
                            {
                                target.onHit(source, hitKind);
                            }
                        }
                    }
                }
            }
        }

    }

    public static Sprite activeSprite;
    public static Sprite coinSprite;
    public static Sprite bannerSprite;
    public static Sprite cursorSprite2;
    public static Sprite coinUnit;
    public static int frameCounter;
    public static byte gameMode;
    public static int loadStage;
    public static Sprite[] sprites2;
    public static byte lastKey;
    public static int scrollX;
    public static int mapWidthTiles;
    public static int[] digitBuffer;
    public static int[] originX;
    public static int[] originY;
    public static byte[] tileData;
    public static byte[] linkAGroup;
    public static byte[][] animFrames;
    public static short cameraX2;
    public static short cameraY2;
    public static short[] clipBounds;
    public static Vector activeSprites;
    public static Sprite backWidget;
    public static Sprite focusWidget;
    public static short[] columnOffsets;
    public static short[] gridLeft;
    public static Sprite[][] spriteGrid;
    public static Sprite[] activeSprites2;
    public static short[] activeSpriteKeys;
    /**
     * Head of the draw chain in activeSpriteKeys, -1 when empty; updateSprites rebuilds it every
     * scan.
     */
    public static short firstIndex;
    public static int cameraMode;
    public static boolean paused2;
    public static Controller currentDialog;
    public static int animTick;
    public static boolean fullRedraw;
    public static short[] changedFlags;
    public static int dropCount;
    public static int dataOffset;
    public static int frameCounter2;
    public static int hintLength;
    public static int lastScore;
    private static Sprite currentSprite;
    public static boolean doubleMode;
    /**
     * Scratch box of left, top, right, bottom, overwritten by each area scan.
     */
    public static short[] jumpTable;
    public static int actorKind;
    public static int deltaX;
    public static int deltaY;
    public static int[] blockedAreas;
    public static Sprite[] effects;
    public static int effectCount;

    static
    {
        lastKey = -1;
        frameCounter = 0;
        clipBounds = new short[4];
        activeSprites = new Vector(24);
        firstIndex = -1;
        currentDialog = null;
        animTick = 0;
    }
}
