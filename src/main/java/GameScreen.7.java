import com.hellomoto.fullscreen.FullCn;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends FullCn implements Runnable, PlayerListener {
    public static Actor activeSprite;
    public static Actor cursorSprite;
    public static Actor exitSprite;
    public static Actor menuSprite;
    public static Actor iconSprite;
    public static Actor effectSprite;
    public static byte gameMode;
    public static int countdown;
    public static int[] valueTable;
    public static short[] clipBounds = new short[4];
    public static boolean paused2;
    public static byte screenMode = 8;
    public static int gameMode3 = 0;
    public static byte levelIndex;
    public static Image backBuffer;
    public static Font font;
    public static byte blinkPhase;
    public static String textBuffer;
    public static byte[] bufferBytes;
    public static short[] bufferShorts;
    public static int frameTick;
    private static Actor currentSprite;
    public static boolean doubleMode;
    public static int itemCount;
    public static int sceneSubState;
    public static int effectId;
    public static int effectType;
    public static boolean effectEnabled;
    public static int[] counters;
    public static boolean active;
    public static int[] enemyScores;
    public static int[] effectSlotsB;
    public static int cameraX;
    public static int cameraY;
    public static final short[] pathPoints;
    public static short[][] activeRoute;
    public static int lastTrackId;

    /**
     * Paints every HUD layer over the game view and also advances its state (blink phase, effect
     * slots, message timer, panel animation, several counters), so it should run exactly once per
     * frame.
     */
    public static final void drawHud(Graphics g) {
        paintSlots(enemyScores, activeSprite, 10, g, false);
        if (counters[13] > 0) {
            g.setClip(Viewport.clipX, Viewport.clipY, Viewport.clipWidth, Viewport.clipHeight);
        }

        // Screen modes 28 and 29 get only the slot layer drawn above; every other HUD layer is
        // skipped.
        if (screenMode != 28 && screenMode != 29) {
            g.setClip(Viewport.clipX, Viewport.clipY, Viewport.clipWidth, Viewport.clipHeight);
            if (gameMode == 0 && levelIndex == 0) {
                paintHintBar(g);
            }

            g.setClip(Viewport.clipX, Viewport.clipY, Viewport.clipWidth, Viewport.clipHeight);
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
                                x1 = ((effectSlotsB[base + 3] & 2147418112) >> 16) - cameraX + dx;
                                y1 = (effectSlotsB[base + 3] & '\uffff') - cameraY + dy;
                                x2 = x1 + dx;
                                y2 = y1 + dy;
                            } else {
                                // Draws a segment about 20 pixels long along the unit direction,
                                // offset by 20 * blinkPhase. Example: dx = 10, dy = 0, phase 2
                                // gives x1 = origin + 40 and x2 = x1 + 20.
                                int scaledX = dx * 20;
                                int scaledY = dy * 20;
                                x2 = (x1 = ((effectSlotsB[base + 3] & -65536) >> 16) + scaledX * blinkPhase / length - cameraX) + scaledX / length;
                                y2 = (y1 = (effectSlotsB[base + 3] & '\uffff') + scaledY * blinkPhase / length - cameraY) + scaledY / length;
                            }
                            g.drawLine(x1, y1, x2, y2);
                        }

                        // Each queued effect is shown for a single frame, then its slot is freed.
                        --effectSlotsB[0];
                        effectSlotsB[base + 3] = -1;
                    }
                }
            }

            int iconX = Viewport.clipWidth - 25;
            int countX = Viewport.clipWidth - 18;
            if (counters[18] > 0) {
                textBuffer = "";
                appendMessage(88);
                textBuffer += " ";
                appendNumber(Actor.killedCount);
                drawBanner(g, -2, Viewport.centerX, Viewport.clipY + 4, 17, 0, 2);
                exitSprite.setFrameAt(15, 0, iconX, Viewport.clipY + 2 + 16 + 10);
                exitSprite.paint(g, true);
                textBuffer += 23;
                appendNumber(Actor.totalCount - Actor.killedCount);
                drawBanner(g, -2, countX, 24, 17, 0, 0);
            } else {
                int size;
                if ((size = Actor.actorList.size()) > 0 && gameMode != 4 && gameMode != 3 && gameMode != 5) {
                    // More than three actors shows a count banner instead of one bar per actor.
                    if (size > 3) {
                        textBuffer = "";
                        appendMessage(53);
                        textBuffer += " ";
                        appendNumber(size);
                        drawBanner(g, -2, Viewport.centerX, Viewport.clipY + 4, 17, 0, 0);
                    } else {
                        int barX = Viewport.clipWidth - 20;

                        for (int index = 0; index < size; ++index) {
                            if (!paused2 && counters[19] != 3) {
                                exitSprite.setFrameAt(15, 0, barX, Viewport.clipY + 32);
                            }

                            exitSprite.paint(g, true);
                            Actor actor = (Actor) Actor.actorList.elementAt(index);
                            g.setClip(Viewport.clipX, Viewport.clipY, Viewport.clipWidth, Viewport.clipHeight);
                            g.setColor(-67426304);
                            // stats[8] must be non-zero. Example: hp 15 of 30 gives a 12-pixel
                            // fill in the 24-pixel frame. Each further bar sits 28 pixels to the
                            // left.
                            int barHeight = 24 * actor.hp / actor.stats[8];
                            g.fillRect(barX + 16 - 7 + 2, Viewport.clipY + 2 + 24 - barHeight + 6 + 10, 4, barHeight);
                            g.setColor(-7829368);
                            g.drawRect(barX + 16 - 7 + 2, Viewport.clipY + 2 + 6 + 10, 4, 24);
                            barX -= 28;
                        }
                    }
                }
            }

            if (counters[10] > 0) {
                // The counter is switched off once the target is gone, so it is not checked again.
                if (GameWorld.pendingTarget == null) {
                    counters[10] = 0;
                } else {
                    if (GameWorld.pendingTarget.type == 58) {
                        active = false;
                    } else {
                        active = true;
                    }

                    // The bar is 30 pixels at full health, and maxHealth must be non-zero.
                    drawButton(g, GameWorld.pendingTarget.posX - cameraX - 20, GameWorld.pendingTarget.posY - cameraY - 35, 30,
                            30 * GameWorld.currentHealth / GameWorld.maxHealth, -67426304);
                }
            }

            if (counters[20] > 0) {
                textBuffer = "";
                appendNumber(counters[20]);
                drawBanner(g, -2, 110, Viewport.clipY + 10, 20, 1, 0);
            }

            if (counters[12] > 0) {
                cursorSprite.posX = (short) (Viewport.centerX + Viewport.clipX);
                cursorSprite.posY = (short) (Viewport.centerY + Viewport.clipY);
                cursorSprite.update();
                cursorSprite.paint(g, true);
            }

            if (counters[3] > 0) {
                drawOverlay(g, 16711680, true);
            }

            if (counters[4] > 0 && gameMode != 4 && gameMode != 3 && gameMode != 5) {
                g.setClip(0, 120, 240, 40);
                g.setColor(17, 51, 51);
                g.fillRect(0, 121, 240, 39);
                g.setColor(9290478);
                g.drawLine(0, 120, 240, 120);
                g.drawLine(0, 159, 320, 159);
                textBuffer = "";
                if (bufferShorts[1] == 58) {
                    appendMessage(58);
                    textBuffer += " ";
                    if (!doubleMode) {
                        appendNumber(Actor.remainingCount);
                    }
                } else if (bufferShorts[1] == 57) {
                    appendNumber(Actor.foundCount);
                    textBuffer += " ";
                    if (Actor.foundCount > 1) {
                        appendMessage(52);
                    } else {
                        appendMessage(57);
                    }
                } else {
                    appendMessage(bufferShorts[1]);
                }

                if (bufferShorts[1] != 58 && bufferShorts[1] != 57) {
                    if (gameMode3 == 1) {
                        drawScrollLeft(g, bufferShorts[1], 0, 0, 120, 240, 40, 23, 3, 32, 0, -1);
                    } else if (gameMode3 == 2) {
                        drawScrollLeft(g, bufferShorts[1], 0, 0, 120, 240, 40, 23, 3, 32, 0, -1);
                    } else {
                        drawScrollLeft(g, bufferShorts[1], 0, 0, 120, 240, 40, 13, 3, 32, 0, -1);
                    }
                } else {
                    if (bufferShorts[1] == 58 && doubleMode) {
                        textBuffer = "";
                        appendMessage(59);
                    }

                    drawBanner(g, -2, 120, 94, 17, 32, doubleMode ? 2 : 1);
                    drawBanner(g, -2, 120, 134, 17, 32, doubleMode ? 2 : 1);
                }
            }

            // The timer counts down only when gameMode is not 1. The message appears only once the
            // decremented value is below 20. Drawing it requests a redraw of the bottom strip
            // through counters[7].
            if (bufferBytes[0] > 0 && gameMode != 1 && (--bufferBytes[0] < 20 && GameWorld.scoreTable != null)) {
                String message = getMessageText(bufferShorts[0]);
                font.stringWidth(message);
                font.getHeight();
                g.setColor(16777215);
                g.setColor(0);
                if (gameMode3 == 1) {
                    g.fillRect(0, 273, 240, 30);
                    drawBanner(g, bufferShorts[0], 2, 275, 20, 0, 1);
                } else if (gameMode3 == 2) {
                    g.fillRect(0, 273, 240, 30);
                    drawBanner(g, bufferShorts[0], 2, 275, 20, 0, 1);
                } else {
                    g.fillRect(0, 278, 240, 21);
                    drawBanner(g, bufferShorts[0], 2, 280, 20, 0, 1);
                }

                counters[7] = 1;
            }

            if (counters[2] > 0) {
                g.setClip(0, 0, Viewport.clipWidth, Viewport.clipHeight);
                if (counters[2] > 1) {
                    drawOverlay(g, 16777215, false);
                } else {
                    g.setColor(16777215);
                    g.fillArc(34, 27, 110, 110, 0, 360);

                    // consecutive triangles share two points with the previous one
                    int point = 2;
                    while (point < pathPoints.length) {
                        point -= 2;
                        g.fillTriangle(pathPoints[point++], pathPoints[point++], pathPoints[point++], pathPoints[point++], pathPoints[point++], pathPoints[point++]);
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
                if (gameMode3 == 1) {
                    panelHeight = 75;
                } else if (gameMode3 == 2) {
                    panelHeight = 75;
                } else {
                    panelHeight = 55;
                }

                if (countdown <= 0) {
                    g.setClip(0, 0, 240, 320);
                    g.setColor(2039606);
                    g.fillRect(0, 134, 240, panelHeight);
                    drawBanner(g, 27, 120, 140, 17, 0, 0);
                    if (gameMode3 == 1) {
                        drawBanner(g, titleId, 120, 164, 17, 0, 0);
                    } else if (gameMode3 == 2) {
                        drawBanner(g, titleId, 120, 164, 17, 0, 0);
                    } else {
                        drawBanner(g, titleId, 120, 156, 17, 0, 0);
                    }

                    if (gameMode3 == 1 || gameMode3 == 2) {
                        g.setColor(0);
                    }

                    g.fillRect(0, 0, 240, 56);
                    g.setColor(-9993830);
                    g.drawLine(0, 54, 240, 54);
                    drawBanner(g, 60, 120, 15, 17, 0, 1);
                    if (levelIndex != 10) {
                        // The score is computed only on the frame when countdown is exactly 0.
                        if (countdown == 0) {
                            computeScore();
                        }

                        // Once countdown is negative, one more icon appears per step until
                        // itemCount icons are shown.
                        int shown = itemCount;
                        if (itemCount > Math.abs(countdown)) {
                            shown = Math.abs(countdown);
                        }

                        // Shift binds looser than minus, so this is (240 - 15 * shown) / 2.
                        // Example: 4 icons start at x 90.
                        int startX = 240 - 15 * shown >> 1;

                        for (int index = 0; index < shown; ++index) {
                            if (gameMode3 != 1 && gameMode3 != 2) {
                                exitSprite.setFrameAt(43, 0, startX + index * 16, 170);
                            } else {
                                exitSprite.setFrameAt(43, 0, startX + index * 16, 188);
                            }

                            exitSprite.paint(g, true);
                        }
                    }
                } else if (countdown < 20) {
                    g.setClip(0, 0, 240, 320);
                    // The stripes sweep in from both sides, 15 pixels per step. Example: countdown
                    // 19 gives 15, countdown 1 gives 285.
                    int sweep = (20 - countdown) * 15;

                    for (int row = 0; row < panelHeight; row += 2) {
                        g.setColor(55, 52, 73);
                        g.drawLine(0, 134 + row, sweep + row, 134 + row);
                        g.setColor(31, 31, 54);
                        g.drawLine(240 - sweep - 18 + row, 134 + row + 1, 240, 134 + row + 1);
                    }

                    // The two banners slide toward their resting rows. At countdown 20 the first
                    // sits at y 0. At countdown 0 it would reach 134, and the second would move
                    // from 286 to 152.
                    drawBanner(g, 27, 120, 134 - countdown * 134 / 20, 17, 0, 0);
                    drawBanner(g, titleId, 120, 152 + countdown * 134 / 20, 17, 0, 0);
                }
            } else if (counters[15] >= 10 && counters[15] <= 12) {
                g.setClip(0, 0, 240, 320);
                g.setColor(2039606);
                g.fillRect(0, 134, 240, 50);
                g.fillRect(0, 0, 240, 56);
                g.setColor(-9993830);
                g.drawLine(0, 54, 240, 54);
                drawBanner(g, 60, 120, 15, 17, 0, 1);
                int textId = 0;
                if (counters[15] == 11) {
                    textId = 1033;
                } else if (counters[15] == 12) {
                    textId = 1037;
                }

                // Java's remainder takes the sign of countdown, so for negative values the text
                // blinks (shown at -5 to -9 of every ten). After -40 it stays on.
                if (countdown % 10 < -4 || countdown < -40) {
                    drawScrollLeft(g, textId, 0, 1, 134, 238, 49, 16, 3, 1, 2, -1);
                }
            }

            if (gameMode != 4 && gameMode != 3) {
                if (counters[7] > 0) {
                    // The bottom strip below the viewport is restored only when flagged, and the
                    // flag is cleared here.
                    g.setClip(Viewport.clipX, Viewport.clipY + Viewport.clipHeight, 240, 22);
                    if (!doubleMode) {
                        g.drawImage(backBuffer, Viewport.clipX, Viewport.clipY + Viewport.clipHeight, 20);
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
                    drawBanner(g, 38, 120, 109, 17, 0, 1);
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
                    drawBanner(g, 60, 120, 15, 17, 0, 1);
                } else if (counters[5] > 0) {
                    drawBanner(g, 60, 120, 5, 17, 0, 1);
                    // Reaching 7 caps itemCount at 6 and starts drawing the text. A negative value
                    // stops the growth by zeroing sceneSubState.
                    if (itemCount >= 7) {
                        itemCount = 6;
                        int lines = countTiles(counters[5], 0, 194, 4);
                        if (gameMode3 == 1) {
                            drawScrollLeft(g, counters[5], 0, 19, 132, 210, 54, 19, 1 | (lines > 2 ? 16 : 2), 0, 0, -1);
                        } else if (gameMode3 == 2) {
                            drawScrollLeft(g, counters[5], 0, 19, 132, 210, 54, 19, 1 | (lines > 2 ? 16 : 2), 0, 0, -1);
                        } else {
                            drawScrollLeft(g, counters[5], 0, 28, 132, 194, 54, 12, 1 | (lines > 3 ? 16 : 2), 0, 0, -1);
                        }
                    } else if (itemCount < 0) {
                        sceneSubState = 0;
                    }

                    // itemCount changes by twice sceneSubState per frame, which animates the box
                    // height.
                    itemCount += sceneSubState << 1;
                } else if (counters[21] > 0) {
                    menuText = counters[21];
                    drawBanner(g, 60, 120, 15, 17, 0, 1);
                } else if (activeRoute == null || lastTrackId > 12) {
                    drawBanner(g, 60, 120, 5, 17, 0, 1);
                }

                // menuText stays -1 unless counters[16] or counters[21] supplied a message.
                setMenuState(8, 0, menuText);
                g.setClip(0, 0, 240, 320);
                if (!doubleMode) {
                    if (counters[21] <= 0 && counters[16] <= 0) {
                        if (counters[5] > 0) {
                            g.setColor(0);
                            g.fillRect(0, 299, 240, 21);
                            g.setColor(-9993830);
                            g.drawLine(0, 299, 240, 299);
                        } else {
                            g.drawImage(backBuffer, 0, Viewport.clipHeight + Viewport.clipY, 20);
                            g.setColor(0);
                            g.drawLine(0, 319, 240, 319);
                        }
                    } else {
                        int barTop = Viewport.clipY + Viewport.clipHeight - 21;
                        g.setColor(0);
                        g.fillRect(0, barTop, 240, 42);
                        g.setColor(-9993830);
                        g.drawLine(0, barTop, 240, barTop);
                        drawScrollLeft(g, menuText, 0, 4, barTop, Viewport.clipWidth - 8, 42, 10, 3, 0, 1, -1);
                    }
                }

                exitSprite.setFrameAt(7, 0, 14, 318);
                exitSprite.paint(g, true);
            }

            if (gameMode != 4 && gameMode != 3 && counters[8] > 0 && (gameMode != 5 || countdown >= 0) && (counters[19] <= 0 || !paused2)) {
                paintClockHud(g);
            }

            if (gameMode != 4 && gameMode != 3 && !paused2 && counters[23] > 0 && effectEnabled) {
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
                if ((lines = countTiles(effectId, 0, Viewport.clipWidth - iconWidth - 2, 4)) > 4) {
                    lines = 4;
                }

                // The panel is drawn only while the hero is below its bottom edge, so it never
                // covers the hero.
                if (GameWorld.heroSprite.posY > clipBounds[1] + 13 * lines + 10) {
                    g.setClip(0, 0, 240, 320);
                    g.setColor(3364198);
                    if (gameMode3 != 1 && gameMode3 != 2) {
                        if (lines <= 1) {
                            g.fillRect(Viewport.clipX, 0, Viewport.clipWidth, 25);
                            g.setColor(13496568);
                            g.drawRect(Viewport.clipX, 0, Viewport.clipWidth - 1, 25);
                            drawScrollLeft(g, effectId, 0, Viewport.clipX + 2 + iconWidth + 10, lines == 4 ? 5 : 1, Viewport.clipWidth - 2 - iconWidth - 20, 25, 12, 1 | (lines == 4 ? 16 : 2), 0, 0, 4);
                        } else {
                            g.fillRect(Viewport.clipX, 0, Viewport.clipWidth, 16 * lines + 3);
                            g.setColor(13496568);
                            g.drawRect(Viewport.clipX, 0, Viewport.clipWidth - 1, 16 * lines + 3);
                            drawScrollLeft(g, effectId, 0, Viewport.clipX + 2 + iconWidth + 10, lines == 4 ? 5 : 1, Viewport.clipWidth - 2 - iconWidth - 20, 16 * lines + 3, 12, 1 | (lines == 4 ? 16 : 2), 0, 0, 4);
                        }
                    } else if (lines <= 1) {
                        g.fillRect(Viewport.clipX, 0, Viewport.clipWidth, 25);
                        g.setColor(13496568);
                        g.drawRect(Viewport.clipX, 0, Viewport.clipWidth - 1, 25);
                        drawScrollLeft(g, effectId, 0, Viewport.clipX + 2 + iconWidth + 10, lines == 4 ? 5 : 3, Viewport.clipWidth - 2 - iconWidth - 20, 28, 24, 1 | (lines == 4 ? 16 : 2), 0, 0, 4);
                    } else {
                        g.fillRect(Viewport.clipX, 0, Viewport.clipWidth, 25 * lines + 3);
                        g.setColor(13496568);
                        g.drawRect(Viewport.clipX, 0, Viewport.clipWidth - 1, 25 * lines + 3);
                        drawScrollLeft(g, effectId, 0, Viewport.clipX + 2 + iconWidth + 10, lines == 4 ? 5 : 1, Viewport.clipWidth - 2 - iconWidth - 20, 25 * lines + 3 + 3, 24, 1 | (lines == 4 ? 16 : 2), 0, 0, 4);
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
}
