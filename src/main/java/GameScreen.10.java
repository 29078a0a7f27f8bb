import com.hellomoto.fullscreen.FullCn;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends FullCn implements Runnable, PlayerListener {
    public static Sprite cursorSprite, bulletSprite, coinSprite, bannerSprite, cursorSprite2, iconSprite, exitMarker;
    public static int frameCounter = 0, loadStage, scrollX, scrollY, cameraMode, cursorPos, cursorX, cursorY, cursorZ;
    public static int dataOffset, effectType, animOffset, bombCount, clipY, effectY, bossPhase;
    public static int enemyCount, enemyIndex, enemyState, bossIndex, gameMode3 = 0;
    public static short cameraX2;
    public static byte gameMode, levelIndex;
    public static byte screenMode = 8;
    public static byte gameMode2 = 0;
    public static byte fadeLevel = 0;
    public static byte continueLevel = 0;
    public static boolean paused = false;
    public static boolean doubleMode, mapLoaded, bossHit;
    public static Hero currentHero = null;
    public static Sprite focusSprite = null;
    public static Sprite backWidget, focusWidget;
    public static Sprite[] enemies;
    public static Sprite[][] spriteGrid;
    public static Graphics bufferGraphics;
    public static Image bufferImage;
    public static Image backImage;
    public static Image[] images;
    public static Frame[] frames;
    public static String[] labels;
    public static String[] extraStrings;
    public static short[] frameIndexB;
    public static int[] enemyTypes;
    public static boolean isPaused, bossAlive, enemyVisible, bossVisible;
    public static byte bossType;

    public static final void updateMenu() {
        enemyCount++;
        // System.gc runs whenever cursorPos is a multiple of 30, including 0, so it runs on every
        // call while cursorPos stays at such a value.
        if (cursorPos % 30 == 0) {
            System.gc();
        }
        if (bossPhase == 0) {
            processCombos(effectY);
            if (takeInput(5130, true)) {
                enemyIndex++;
            } else if (takeInput(325, true)) {
                enemyIndex--;
            }
        }
        // f ends as the highest valid row index. With bossAlive, bossVisible and bossHit all true
        // it is 9 - 1 = 8, giving nine rows 0..8. This count must match the one in drawMainMenu.
        int f = bossAlive ? 9 : 8;
        if (!bossVisible) {
            f--;
        }
        if (!bossHit) {
            f--;
        }
        f--;
        // Selection wraps around: moving up from row 0 goes to row f, and moving past f goes back
        // to 0.
        if (enemyIndex < 0) {
            enemyIndex = f;
        } else if (enemyIndex > f) {
            enemyIndex = 0;
        }
        if (takeInput(393728, true)) {
            // maps the selected row to its menu label id (1025 and up)
            int item;
            if (enemyIndex == 0) {
                if (bossVisible) {
                    item = 5 + 1020 + 1;
                } else {
                    item = 5 + 1020;
                }
            } else if (enemyIndex == 1) {
                if (bossVisible) {
                    item = 5 + 1020 + 2;
                } else {
                    item = 5 + 1020 + 4;
                }
            } else if (enemyIndex == 2) {
                if (bossVisible) {
                    if (bossHit) {
                        item = 5 + 1020 + 3;
                    } else {
                        item = 5 + 1020 + 4;
                    }
                } else if (bossAlive) {
                    item = 5 + 1020 + 5;
                } else {
                    item = 5 + 1020 + 6;
                }
            } else {
                // Rows from 3 on are numbered relative to row 3. With bossHit and no bossAlive,
                // row 3 gives 1029 - 1 + 1 = 1029 and row 4 gives 1029 + 1 + 1 = 1031. So 1030 is
                // skipped in that case.
                if (bossHit) {
                    item = 5 + 1020 + 4;
                    if (enemyIndex == 3 && !bossAlive) {
                        item--;
                    }
                } else if (bossVisible) {
                    item = 5 + 1020 + 5;
                } else {
                    item = 5 + 1020 + 6;
                }
                if (!bossAlive) {
                    item++;
                }
                item += enemyIndex - 3;
            }
            switch (item) {
                case 1025:
                    levelIndex = 0;
                    dataOffset = 0;
                    setScene((byte) 24);
                    break;
                case 1026: {
                    levelIndex = continueLevel;
                    dataOffset = 0;
                    setScene((byte) 24);
                    break;
                }

                case 1027: {

                    setScene((byte) 18);
                    enemyIndex = 0;
                    break;
                }

                case 1028: {
                    levelIndex = 10;
                    dataOffset = 0;
                    setScene((byte) 24);
                    break;
                }

                case 1029: {

                    setScene((byte) 34);
                    enemyIndex = 0;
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
                    enemyIndex = 0;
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
        effectY = 0;
    }


    public static final void setScene(byte screen) {

        System.gc();
        // The selected row is kept in bossIndex before the new screen resets the selection state.
        bossIndex = enemyIndex;
        bossPhase = 0;
        effectY = 0;
        // The previous screen is kept in gameMode2. The paused flag below is chosen from that
        // previous screen, not from the new one.
        gameMode2 = screenMode;
        screenMode = screen;
        Hero.active = false;
        switch (gameMode2) {
            default:
                paused = true;
                break;
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 30:
            case 34:
                paused = false;
                break;
        }
        // 999 marks the scroll position as not yet initialised
        enemyState = 999;
        animOffset = 0;
        // -1 makes the menu draw methods clear the whole screen once on their first frame, then
        // count up from 0.
        enemyCount = -1;
        enemyVisible = false;
        bombCount = 0;
        clipY = 0;

    }

    private static void drawGradientRect(Graphics graphics, int x, int y, int width, int height, int fromColor, int toColor, int step, int vertical) {
        if ((enemyVisible) && (enemyCount % 1 != 0)) {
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
            enemyState = 0;
        } else {
            // On the first frame after setScene the offset starts at height + speed * step. It
            // then drops by speed every frame and restarts from that value once drawScrollFrame
            // reports the text has passed.
            if (enemyState == 999) {
                enemyState = height + speed * step;
            }
            enemyState -= speed;
        }
        boolean finished = drawScrollFrame(graphics, textId, enemyState, x, y, width, height, padding, lineHeight, style, flag, -1);
        if (finished) {
            enemyState = height + speed * step;
        }
    }

    private static void drawScrollRight(Graphics graphics, int textId, int x, int y, int width, int height, int padding, int lineHeight, int speed, int step, int style, int flag) {
        if (textId == -1) {
            return;
        }
        if (0 == speed) {
            enemyState = 0;
        } else if (enemyState == 999) {
            enemyState = 0;
        }
        int advanced = drawScrollStep(graphics, textId, enemyState, x, y, width, height, padding, lineHeight, style, flag, 1);
        if (advanced >= 1) {
            enemyState += step;
        }
    }

    private static void drawStripes(Graphics graphics, int x, int y, int width, int height, int color, int mode) {
        // After renderToBuffer has set enemyVisible, stripes are drawn only on even enemyCount
        // frames.
        if ((enemyVisible) && (enemyCount % 2 != 0)) {
            return;
        }
        for (int lineY = y; lineY < y + height; lineY += 2) {
            graphics.setColor(color);
            graphics.drawLine(x, lineY, x + width, lineY);
        }
    }

    public static final void drawButton(Graphics graphics, int x, int y, int spriteIndex, int animation, int palette) {
        // With enemyVisible set, animation 1 is drawn only on even enemyCount frames.
        if ((enemyVisible) && (enemyCount % 2 != 0) && (animation == 1)) {
            return;
        }
        Sprite sprite = null;
        // An index of -1 selects exitMarker instead of an entry of enemies.
        if (spriteIndex == -1) {
            sprite = exitMarker;
        } else {
            sprite = enemies[spriteIndex];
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
            bufferGraphics.translate(-(Screen.originX + (Screen.width - width) / 2), -(Screen.originY + (Screen.height - height) / 2));
            if (doubleMode) {
                updateGame();
                paintScene(bufferGraphics);
            }
        }
        if ((cameraMode == 1) || (cameraMode == -1)) {
            gameMode = 4;
        }
        enemyVisible = true;
        updateGame();
        // With direct set, the scene is painted straight onto graphics and the buffer is left
        // untouched.
        if (!direct) {
            paintScene(bufferGraphics);
            graphics.drawImage(bufferImage, x, y, 20);
        } else {
            paintScene(graphics);
        }
    }

    public static final void drawMainMenu(Graphics graphics) {
        if (enemyCount < 0) {
            enemyCount++;
            clearArea(graphics, 0, 0, 240, 320);
        }
        Sprite background = null;
        if (gameMode3 == 1) {
            background = enemies[5];
        } else if (gameMode3 == 2) {
            background = enemies[6];
        } else {
            background = enemies[1];
        }
        background.layer = 1;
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
        int count = bossAlive ? 9 : 8;
        if (!bossVisible) {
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
                if (bossVisible) {
                    label = 5 + 1020 + 1;
                } else {
                    label = 5 + 1020;
                }
            } else if (row == 1) {
                if (bossVisible) {
                    label = 5 + 1020 + 2;
                } else {
                    label = 5 + 1020 + 4;
                }
            } else if (row == 2) {
                if (bossVisible) {
                    if (bossHit) {
                        label = 5 + 1020 + 3;
                    } else {
                        label = 5 + 1020 + 4;
                    }
                } else if (bossAlive) {
                    label = 5 + 1020 + 5;
                } else {
                    label = 5 + 1020 + 6;
                }
            } else {
                if (bossHit) {
                    label = 5 + 1020 + 4;
                    if (row == 3) {
                        if (!bossAlive) {
                            label--;
                        }
                    }
                } else if (bossVisible) {
                    label = 5 + 1020 + 5;
                } else {
                    label = 5 + 1020 + 6;
                }
                if (!bossAlive) {
                    label++;
                }
                label += row - 3;
            }
            int style;
            int selected;
            if (enemyIndex != row) {
                style = 16;
                selected = 0;
                if ((gameMode3 == 1) || (gameMode3 == 2)) {
                    drawButton(graphics, 117 - 34, buttonY + row * 24 - 3, 3, 1, 0);
                } else {
                    drawButton(graphics, 117 - 34, buttonY + row * 24, 3, 1, 0);
                }
            } else {
                style = 17;
                selected = 1;
                graphics.setColor(2171169);
                graphics.setClip(0, 0, 240, 320);
                if ((gameMode3 == 1) || (gameMode3 == 2)) {
                    graphics.fillRect(84, rowY + row * 24 - 3, 240 - 83, 24 - 1);
                    drawButton(graphics, 117 - 34, buttonY + row * 24 - 3, 3, 0, 0);
                } else {
                    graphics.fillRect(84, rowY + row * 24, 240 - 83, 24 - 1);
                    drawButton(graphics, 117 - 34, buttonY + row * 24, 3, 0, 0);
                }
            }
            graphics.setClip(0, 0, 240, 320);
            drawMenuItem(graphics, label, 117 - 20, rowY + row * 24 - 1, 20, style, selected);
        }
    }

    public static final void drawSubMenu(Graphics graphics) {
        if (enemyCount < 0) {
            enemyCount++;
            clearArea(graphics, 0, 0, 240, 320);
        }
        Sprite background = null;
        if (gameMode3 == 1) {
            background = enemies[5];
        } else if (gameMode3 == 2) {
            background = enemies[6];
        } else {
            background = enemies[1];
        }
        background.layer = 1;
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
        // Rows run from 0 to fadeLevel inclusive, with labels 104 + row.
        for (int row = 0; row <= fadeLevel; row++) {
            label = 5 + 99;
            label += row;
            int style;
            int selected;
            if (enemyIndex != row) {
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
            drawMenuItem(graphics, label, 117 - 20, 37 + row * 24 - 1, 20, style, selected);
        }
        drawFooterBar(graphics, 15, 16);
    }

    public static final void drawOptionsMenu(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        for (int row = 0; row < 6; row++) {
            int label = 5 + 3;
            label += row;
            // Without a loaded map, row 4 shows label 14 instead of 12.
            if (!mapLoaded) {
                if (row == 4) {
                    label += 2;
                }
            }
            int selected;
            if (enemyIndex != row) {
                selected = 0;
            } else {
                selected = 1;
            }
            drawMenuItem(graphics, label, 120, 80 + row * 24, 17, 16, selected);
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
            if (gameMode3 == 1) {
                stream = new DataInputStream("/tsc".getClass().getResourceAsStream("/tsc"));
            } else if (gameMode3 == 2) {
                stream = new DataInputStream("/tdc".getClass().getResourceAsStream("/tdc"));
            } else {
                stream = new DataInputStream("/t".getClass().getResourceAsStream("/t"));
            }
            // Both reads take consecutive UTF strings from the same stream, so the primary labels
            // must come first.
            readStrings(stream, true);
            readStrings(stream, false);
            stream.close();
            ((MIDlet) GloftRSVE.instance).getAppProperty("MIDlet-Version");
            SpritePool.front = new Sprite[10];
            SpritePool.back = new Sprite[10];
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
            enemies = new Sprite[count];
            for (index = 0; index < count; index++) {
                int size = readNumber(stream, 3);
                enemies[index] = readSprite(index, stream, size);
            }
            stream.close();

            stream = new DataInputStream("/o".getClass().getResourceAsStream("/o"));
            count = readNumber(stream, 1);
            // images and frames are sized from the first count. The module tables are sized from a
            // second count read after the frame entries.
            images = new Image[count];
            frames = new Frame[count];
            // reads entries until the loader reports the end
            while (loadFrames(frameHeader, stream, false)) {

            }
            Sprite.moduleOffsets = new int[count = readNumber(stream, 1)];
            Sprite.frameModules = new byte[count][];
            Sprite.moduleFlags = new byte[count][];
            Sprite.frameFlags = new byte[count][];
            Sprite.moduleX = new short[count][];
            Sprite.moduleY = new short[count][];
            while (loadSprites(spriteHeader, stream, true)) {

            }
            stream.close();

            Frame.setTiming(0, 90);
            // The second call replaces the first, so the timing is 120 in doubleMode and 90
            // otherwise.
            Frame.setTiming(0, doubleMode ? 120 : 90);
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
        
        if ((gameMode3 == 1) || (gameMode3 == 2)) {
            drawMenuItem(graphics, enemyTypes[9], 21, 190 + 2, 20, 32, 0);
        } else {
            drawMenuItem(graphics, enemyTypes[9], 21, 190, 20, 32, 0);
        }
        drawMenuItem(graphics, enemyTypes[8], 21, 29, 20, 32, 0);

        drawMenuItem(graphics, 17 + 72, 75 + 76, 192, 17, 32, 0);

        drawMenuItem(graphics, 17 + 73, 75 + 122, 192, 17, 32, 0);

        if (gameMode3 == 1) {
            drawMenuItem(graphics, 17 + 70, 75 + 40, 302, 17, 32, 0);
        } else if (gameMode3 == 2) {
            drawMenuItem(graphics, 17 + 70, 75 + 40, 302, 17, 32, 0);
        } else {
            drawMenuItem(graphics, 17 + 70, 75 + 45, 304, 17, 32, 0);
        }
        int textId = 0;
        textId = enemyTypes[7];
        // An id of 0 becomes -1, which makes the scroller draw nothing.
        if (textId == 0) {
            textId = -1;
        }
        if (gameMode3 == 1) {
            drawScrollRight(graphics, textId, 4, 214, 192, 85, 25, 2 + 18, 2, 24, 32, 0);
        } else if (gameMode3 == 2) {
            drawScrollRight(graphics, textId, 4, 214, 192, 85, 25, 2 + 18, 2, 24, 32, 0);
        } else {
            drawScrollRight(graphics, textId, 4, 214, 232, 85, 12, 2 + 18, 2, 24, 32, 0);
        }
    }
    public static final void updateMusicFlags() {
        bossVisible = false;
        bossHit = false;
        bossType = 0;
        // fadeLevel above 0 shows the extra menu row. Above 3 it also sets bossType 2. bossHit is
        // always cleared here.
        if (fadeLevel > 0) {
            bossType = 1;
            bossVisible = true;
        }
        if (fadeLevel > 3) {
            bossType = 2;
        }
    }
}
