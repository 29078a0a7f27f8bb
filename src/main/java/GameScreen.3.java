import com.hellomoto.fullscreen.FullCn;
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends FullCn implements Runnable, PlayerListener {
    public static Sprite mainSprite;
    public static Sprite firstHighlight;
    public static Sprite secondHighlight;
    public static Sprite focusSprite;
    public static Sprite followSprite;
    public static Sprite extraSprite;
    public static byte sceneMode;
    public static int sceneArg;
    public static boolean musicPending = false;
    public static Sprite activeSprite = null;
    public static int[] digitBuffer;
    public static short cameraX;
    public static short cameraY;
    public static Vector spriteList = new Vector(20);
    public static Sprite spareSprite;
    public static Sprite auxSprite;
    public static short[] xTable;
    public static short[] yTable;
    public static int startMode;
    public static boolean selecting;
    public static byte screenMode = 8;
    public static byte splashStep = 0;
    public static byte previousScreen = 0;
    public static int textSize = 0;
    public static Controller[] glyphSets;
    public static Controller introAnimation = null;
    public static int[] levelProgress;
    public static byte selectedLevel;
    public static int tickCount = 0;
    public static boolean running = true;
    public static byte unlockedLevels = 0;
    public static boolean fullRedraw;
    public static int loadProgress;
    public static int spareCounter;
    public static int framesThisSecond;
    public static long secondStart;
    public static boolean refreshHud;
    public static byte[] roundFlags;
    public static boolean levelFinished;
    public static int musicRetries;
    public static long splashDeadline;
    public static Image firstSplash;
    public static Image secondSplash;
    public static byte controlScheme;
    public static int appliedTextSize;
    public static int storedValue;
    public static int storedX;
    public static int storedY;
    public static int storedZ;
    public static int storedCount;
    public static int pendingSound;
    public static int inputBlockFrames;
    public static boolean noticePending;
    public static boolean pastFirstLevel;
    public static int[] counters;
    public static int scanLineY;
    public static int introFrame;
    public static byte pendingAction;
    public static short actionX;
    public static short actionY;
    public static boolean soundEnabled;
    public static int keysPressed;
    public static int keysHeld;
    public static int keysReleased;
    public static short[][] script;
    public static int scriptPos;
    public static boolean scriptDone;
    public static int[] stats;
    public static int menuTicks;
    public static int menuCursor;
    public static Image bufferImage;
    public static Graphics bufferGraphics;
    public static boolean bufferReady;
    public static int confirmReturnCursor;
    public static int menuReturnCursor;
    public static byte controlOptions;

    public static final void tick() {
        int answered = 0;
        // tickCount stays in 0..10000.
        if (++tickCount > 10000) {
            tickCount = 0;
        }
        // input is ignored while frames are blocked
        if (inputBlockFrames > 0) {
            keysPressed = 0;
            keysHeld = 0;
            keysReleased = 0;
            inputBlockFrames--;
        }
        // Any exception aborts the rest of this tick, including the queued sound at the end, and
        // is dropped without a trace.
        try {
            pollInput();
            switch (screenMode) {
                // Falls through into -3 so the 1.5 s deadline is checked on the same tick.
                case -4:
                    setScreen((byte) -3);
                    splashDeadline = System.currentTimeMillis() + 1500L;
                case -3:
                    try {
                        if (splashDeadline < System.currentTimeMillis()) {
                            setScreen((byte) -2);
                            firstSplash = null;
                        }
                    } catch (Exception ignored) {}
                    splashDeadline += 1L;
                    break;
                // Falls through into -1 like the first splash.
                case -2:
                    setScreen((byte) -1);
                    splashDeadline = System.currentTimeMillis() + 1500L;
                case -1:
                    try {
                        if (splashDeadline < System.currentTimeMillis()) {
                            setScreen((byte) 8);
                            secondSplash = null;
                        }
                    } catch (Exception ignored) {}
                    splashDeadline += 1L;
                    break;
                case 0:
                    // Pausing is blocked while sceneMode is 3.
                    if (sceneMode != 3 && takeInput(131072, true)) {
                        pauseGame();
                        break;
                    }
                    if (musicPending && sceneMode == 4 && script != null) {
                        musicPending = false;
                        // Levels 0, 3 and 4 play sound 17, levels 1 and 2 play 19, and any other
                        // level plays nothing.
                        switch (selectedLevel) {
                            case 0:
                                playSound(17);
                                break;
                            case 1:
                            case 2:
                                playSound(19);
                                break;
                            case 3:
                            case 4:
                                playSound(17);
                                break;
                            default:
                                break;
                        }
                    }
                    stepGame();
                    updateClock();
                    break;
                case 1:
                    if (noticePending) {
                        setScreen((byte) 27);
                        break;
                    }
                    // loadProgress must be 0 so screen 24 stops sounds on its first load step.
                    loadProgress = 0;
                    setScreen((byte) 24);
                    break;
                case 2:
                    // For the first 10 ticks counted by musicRetries, sound 15 is started every
                    // tick. After that it is started only when musicPending is set. Clearing
                    // pendingSound stops a queued sound from replacing it at the end of the tick.
                    if (musicRetries < 10) {
                        musicRetries++;
                        playSound(15);
                        pendingSound = -1;
                    } else if (musicPending) {
                        musicPending = false;
                        playSound(15);
                    }
                    updateTitle();
                    break;
                case 3:
                    // Assigned directly rather than through setScreen, so the switch goes to
                    // screen 1 on the next tick.
                    screenMode = 1;
                    break;
                case 5:
                    stopSounds();
                    initMenu();
                    if (startMode == 1) {
                        setScreen((byte) 26);
                        break;
                    }
                    setScreen((byte) 2);
                    playSound(15);
                    menuCursor = 0;
                    break;
                case 6:
                    musicPending = false;
                    if (script != null) {
                        // All remaining script steps run within this one tick; scriptPos ends one
                        // past the step that finished the script.
                        while (!scriptDone) {
                            runScriptStep(script, scriptPos++);
                        }
                        if (scriptDone) {
                            stepGame();
                            finishScript();
                        }
                    }
                    updateCutscene();
                    stepGame();
                    break;
                case 7:
                    stopSounds();
                    running = false;
                    break;
                case 8:
                    // intro animation: load on the first frame, release after 43 frames
                    if (introFrame == -1) {
                        // First frame only: introFrame is -1 here, so the intro data is read from
                        // resource "/g".
                        DataInputStream stream = new DataInputStream("/g".getClass().getResourceAsStream("/g"));
                        introAnimation = new Controller();
                        introAnimation.load(stream);
                        introAnimation.setAnimation(0);
                        Controller.configure(0, 90);
                        stream.close();
                    } else if (introFrame == 43) {
                        introAnimation = null;
                        Controller.release(0);
                        loadResources();
                        initMenu();
                    } else if (introFrame > 43) {
                        setScreen((byte) 15);
                    }
                    introFrame++;
                    break;
                case 9:
                    performAction(pendingAction, actionX, actionY);
                    break;
                case 15:
                    // Every 61 ticks splashStep advances. Both text-size branches then move to the
                    // sound prompt.
                    if (menuTicks > 60) {
                        splashStep++;
                        menuTicks = 0;
                        if (textSize != 1 && textSize != 2) {
                            if (splashStep > 0) {
                                setScreen((byte) 16);
                            }
                        } else if (splashStep > 0) {
                            setScreen((byte) 16);
                        }
                    }
                    menuTicks++;
                    break;
                case 16:
                    // sound prompt: confirm turns sound on, back turns it off
                    if (takeInput(393728, true)) {
                        soundEnabled = true;
                        answered = 1;
                    } else if (takeInput(65536, true)) {
                        soundEnabled = false;
                        answered = 1;
                    }
                    if (answered != 0) {
                        setScreen((byte) 17);
                    }
                    break;
                case 17:
                    if (musicRetries < 10) {
                        musicRetries++;
                        playSound(15);
                        pendingSound = -1;
                    } else if (musicPending) {
                        musicPending = false;
                        playSound(15);
                    }
                    if (handleTitleInput()) {
                        setScreen((byte) 2);
                        menuCursor = 0;
                        break;
                    }
                    menuTicks++;
                    break;
                case 18:
                    if (takeInput(5130, true)) {
                        menuCursor++;
                        // The level cursor wraps within 0..unlockedLevels inclusive.
                        if (menuCursor > unlockedLevels) {
                            menuCursor = 0;
                        }
                        break;
                    }
                    if (takeInput(325, true)) {
                        menuCursor--;
                        if (menuCursor < 0) {
                            menuCursor = unlockedLevels;
                        }
                        break;
                    }
                    if (takeInput(393728, true)) {
                        selectedLevel = (byte) menuCursor;
                        loadProgress = 0;
                        setScreen((byte) 24);
                        // The selection is saved before the level starts loading.
                        saveData(0);
                        playSound(0);
                        break;
                    }
                    if (takeInput(65536, true)) {
                        menuCursor = menuReturnCursor;
                        setScreen((byte) 2);
                    }
                    break;
                case 19:
                case 21:
                    if (takeInput(65536, true)) {
                        if (previousScreen == 27) {
                            playSound(15);
                        }
                        setScreen((byte) 2);
                    }
                    break;
                case 20:
                    // This check has no break, so a move pressed on the same tick still changes
                    // the cursor after returning.
                    if (takeInput(65536, true)) {
                        menuCursor = menuReturnCursor;
                        setScreen(previousScreen);
                    }
                    if (takeInput(1032, true)) {
                        menuCursor++;
                        // Both text-size branches keep the cursor in 0..1.
                        if (textSize != 1 && textSize != 2) {
                            if (menuCursor > 1) {
                                menuCursor = 0;
                            }
                            break;
                        }
                        if (menuCursor > 1) {
                            menuCursor = 0;
                        }
                        break;
                    }
                    if (takeInput(260, true)) {
                        menuCursor--;
                        if (textSize != 1 && textSize != 2) {
                            if (menuCursor < 0) {
                                menuCursor = 1;
                            }
                            break;
                        }
                        if (menuCursor < 0) {
                            menuCursor = 1;
                        }
                    }
                    break;
                case 22:
                    // confirm resetting all progress
                    if (takeInput(393728, true)) {
                        unlockedLevels = 0;
                        for (int i = 0; i < levelProgress.length; i++) {
                            levelProgress[i] = 0;
                        }
                        controlScheme = 4;
                        applySettings();
                        saveProgress();
                        setScreen((byte) 34);
                        // After a reset the options menu reopens with cursor 1; on cancel it
                        // reopens with the cursor saved when this prompt was entered.
                        menuReturnCursor = 1;
                        playSound(0);
                        break;
                    }
                    if (takeInput(65536, true)) {
                        setScreen((byte) 34);
                        menuReturnCursor = confirmReturnCursor;
                    }
                    break;
                case 23:
                    if (takeInput(393728, true)) {
                        setScreen((byte) 7);
                        playSound(0);
                        break;
                    }
                    if (takeInput(65536, true)) {
                        setScreen(previousScreen);
                        menuTicks = 0;
                    }
                    break;
                case 24:
                    if (loadProgress == 0) {
                        stopSounds();
                    }
                    // loadLevel runs once per tick until loadProgress reaches exactly 100.
                    loadLevel(selectedLevel);
                    if (loadProgress == 100) {
                        loadProgress = 0;
                        stepGame();
                        fullRedraw = true;
                        levelFinished = false;
                        // Only the first two round flags are cleared, so roundFlags needs at least
                        // 2 entries.
                        for (int i = 0; i < 2; i++) {
                            roundFlags[i] = 0;
                        }
                        setScreen((byte) 25);
                    }
                    break;
                case 25:
                    if (musicPending) {
                        musicPending = false;
                        playSound(16);
                    }
                    if (takeInput(393728, true)) {
                        bufferReady = false;
                        bufferImage = null;
                        bufferGraphics = null;
                        // Start mode 3 sets bits 0x40200 in keysPressed, runs three game steps,
                        // then saves before play begins.
                        if (startMode == 3) {
                            keysPressed |= 0x40200;
                            stepGame();
                            stepGame();
                            stepGame();
                            saveData(0);
                        }
                        fullRedraw = true;
                        counters[7] = 1;
                        counters[8] = 1;
                        // pastFirstLevel is true for every level except 0.
                        if (selectedLevel == 0) {
                            pastFirstLevel = false;
                        } else {
                            pastFirstLevel = true;
                        }
                        setScreen((byte) 0);
                    }
                    menuTicks++;
                    break;
                case 26:
                    if (takeInput(393728, true)) {
                        // The first press before menuTicks reaches 25 only jumps menuTicks to 100.
                        // For example, at 12 ticks 12 / 5 + 1 = 3 < 6, while at 25 ticks 25 / 5 +
                        // 1 = 6 and the screen advances.
                        if (menuTicks / 5 + 1 < 6) {
                            menuTicks = 100;
                        } else {
                            setScreen((byte) 3);
                            playSound(0);
                        }
                    } else if (takeInput(65536, true)) {
                        setScreen((byte) 31);
                    }
                    menuTicks++;
                    break;
                case 27:
                    if (takeInput(393728, true)) {
                        setScreen((byte) 21);
                        playSound(0);
                    }
                    break;
                case 28:
                    if (takeInput(393728, true)) {
                        bufferReady = false;
                        bufferImage = null;
                        bufferGraphics = null;
                        setScreen((byte) 5);
                    }
                    menuTicks++;
                    break;
                case 29:
                    if (takeInput(393728, true)) {
                        bufferReady = false;
                        bufferImage = null;
                        bufferGraphics = null;
                        setScreen((byte) 33);
                    }
                    menuTicks++;
                    break;
                case 30:
                    // pause menu
                    if (takeInput(5130, true)) {
                        menuCursor++;
                        // The pause menu has six items, 0..5, and the cursor wraps both ways.
                        if (menuCursor >= 6) {
                            menuCursor = 0;
                        }
                        break;
                    }
                    if (takeInput(325, true)) {
                        menuCursor--;
                        if (menuCursor < 0) {
                            menuCursor = 5;
                        }
                        break;
                    }
                    if (takeInput(393728, true)) {
                        switch (menuCursor) {
                            case 0:
                                refreshHud = true;
                                setScreen((byte) 0);
                                break;
                            case 1:
                                setScreen((byte) 32);
                                break;
                            case 2:
                                setScreen((byte) 31);
                                break;
                            case 3:
                                setScreen((byte) 20);
                                menuCursor = 0;
                                break;
                            case 4:
                                // Toggles sound without saving; the options menu toggle saves.
                                soundEnabled = !soundEnabled;
                                break;
                            case 5:
                                setScreen((byte) 23);
                                break;
                            default:
                                break;
                        }
                        // The click plays for every item, including resume.
                        playSound(0);
                    }
                    break;
                case 31:
                case 32:
                    if (takeInput(393728, true)) {
                        // Screen 31 resets startMode and returns to screen 5; screen 32 goes to
                        // screen 6.
                        if (31 == screenMode) {
                            startMode = 0;
                            setScreen((byte) 5);
                            break;
                        }
                        if (screenMode == 32) {
                            setScreen((byte) 6);
                            playSound(0);
                        }
                        break;
                    }
                    if (takeInput(65536, true)) {
                        setScreen(previousScreen);
                    }
                    break;
                case 33:
                    if (takeInput(393728, true)) {
                        setScreen((byte) 6);
                        saveData(0);
                        playSound(0);
                        break;
                    }
                    if (takeInput(65536, true)) {
                        setScreen((byte) 5);
                    }
                    break;
                case 34:
                    // options menu
                    if (takeInput(325, true)) {
                        // The options cursor wraps within 0..3.
                        if (--menuCursor < 0) {
                            menuCursor = 3;
                        }
                        break;
                    }
                    if (takeInput(5130, true)) {
                        if (++menuCursor > 3) {
                            menuCursor = 0;
                        }
                        break;
                    }
                    if (takeInput(393728, true)) {
                        if (menuCursor == 0) {
                            textSize++;
                            // Text size cycles 0 → 1 → 2 → 0 and is applied at once.
                            if (textSize > 2) {
                                textSize = 0;
                            }
                            appliedTextSize = textSize;
                            applySettings();
                            break;
                        }
                        if (menuCursor == 1) {
                            soundEnabled = !soundEnabled;
                            saveData(0);
                            playSound(0);
                            break;
                        }
                        if (menuCursor == 2) {
                            if (controlOptions == 0) {
                                controlScheme = 4;
                                break;
                            }
                            if (controlOptions == 1) {
                                // XOR with 0xc swaps 4 and 8 (4 ^ 12 = 8, 8 ^ 12 = 4), so this
                                // option toggles between those two schemes only.
                                controlScheme ^= 0xc;
                                break;
                            }
                            // With any other controlOptions value the scheme cycles 4 → 2 → 8 → 4.
                            // A scheme outside these three is left unchanged.
                            switch (controlScheme) {
                                case 2:
                                    controlScheme = 8;
                                    break;
                                case 4:
                                    controlScheme = 2;
                                    break;
                                case 8:
                                    controlScheme = 4;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        // Any item past 2 opens the reset prompt, remembering where to return if
                        // it is cancelled.
                        confirmReturnCursor = menuReturnCursor;
                        setScreen((byte) 22);
                        playSound(0);
                        break;
                    }
                    if (takeInput(65536, true)) {
                        menuCursor = menuReturnCursor;
                        setScreen((byte) 2);
                    }
                    break;
                default:
                    break;
            }
            // A sound queued elsewhere plays once here; -1 means none is queued.
            if (pendingSound >= 0) {
                playSound(pendingSound);
                pendingSound = -1;
            }
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    public static final void updateClock() {
        framesThisSecond++;
        // Once more than 1000 ms have passed, the frame count restarts and a new second begins.
        if (System.currentTimeMillis() - secondStart > 1000L) {
            framesThisSecond = 0;
            secondStart = System.currentTimeMillis();
            // play time in seconds, capped at 999
            if (sceneMode <= 0 && stats[1] < 999) {
                stats[1]++;
            }
        }
    }

    public static final void setScene(byte mode, int arg) {
        // A nonzero mode lower than the current one is ignored. Mode 0 is always accepted and
        // resets the scene counters.
        if (mode >= sceneMode || mode == 0) {
            if (mode == 0) {
                counters[4] = 0;
                counters[16] = -1;
                counters[5] = -1;
                counters[21] = -1;
                counters[21] = -1;
                counters[3] = 0;
                clearType40Flags(7, 0, 0);
            }
            // Mode 1 keeps counters[12]; every other accepted mode clears it.
            if (mode != 1) {
                counters[12] = 0;
            }
            sceneMode = mode;
            sceneArg = arg;
            // Every accepted scene change sets counters[7] and [8] to 1, the same values the level
            // start sets.
            counters[7] = 1;
            counters[8] = 1;
        }
    }

    public static final void setSelecting(boolean enable) {
        if (!enable) {
            counters[19] = 0;
            selecting = enable;
            GameState.target = null;
            // Mark both highlights with 0x2000 here, before they are nulled at the end, so the
            // loop below applies their pending change.
            if (firstHighlight != null) {
                firstHighlight.flags |= 0x2000;
            }
            if (secondHighlight != null) {
                secondHighlight.flags |= 0x2000;
            }
            if (focusSprite != null) {
                // move the cursor to the centre of the focused sprite
                short[] bounds = focusSprite.getBounds();
                // Centre the cursor on the focused sprite's bounds {left, top, right, bottom}. The
                // shift binds looser than the minus, so bounds 10,20,50,60 give x = 10 + (40 >> 1)
                // = 30 and y = 20 + 20 = 40.
                GameState.cursor.x = (short) (bounds[0] + (bounds[2] - bounds[0] >> 1));
                GameState.cursor.y = (short) (bounds[1] + (bounds[3] - bounds[1] >> 1));
                centerCamera();
                focusSprite = null;
            }
            followSprite = null;
            if (GameState.currentUnit != null) {
                // Restore the cursor speed from the current unit; enabling sets it to 0.
                GameState.cursorSpeed = (byte) GameState.currentUnit.data[8];
            }
        } else if (firstHighlight != null) {
            playSound(4);
            selecting = enable;
            GameState.target = null;
            followSprite = GameState.cursor;
            GameState.cursorSpeed = 0;
            if (focusSprite != null) {
                short direction = focusSprite.data[7];
                // Step the cursor 40 px against the focus sprite's direction, so a direction with
                // dirX 1 moves it 40 px left.
                GameState.cursor.x = (short) (GameState.cursor.x - Sprite.dirX[direction] * 40);
                GameState.cursor.y = (short) (GameState.cursor.y - Sprite.dirY[direction] * 40);
            }
        }
        counters[12] = 0;
        fullRedraw = true;
        refreshHud = true;
        // Pass over every sprite: when bit 0x8000 is clear and bit 8 is set, a sprite marked with
        // 0x2000 gets its pending change applied and the mark cleared. Every other sprite is
        // refreshed.
        for (int i = 0; i < spriteList.size(); i++) {
            Sprite sprite;
            if (((sprite = (Sprite) spriteList.elementAt(i)).flags & 0x8000) == 0 && (sprite.flags & 8) != 0) {
                if ((sprite.flags & 0x2000) != 0) {
                    sprite.applyPending();
                    sprite.flags &= ~0x2000;
                }
            } else {
                sprite.refresh();
            }
        }
        if (!enable) {
            firstHighlight = null;
            secondHighlight = null;
        }
    }

    public static final void drawHighlights(Graphics graphics) {
        graphics.setClip(LayoutConstants.clipX, LayoutConstants.clipY, LayoutConstants.clipWidth, LayoutConstants.clipHeight);
        int minTop = 0;
        int maxHeight = 0;
        graphics.setStrokeStyle(1);
        short[] bounds;
        if (firstHighlight != null && (bounds = firstHighlight.getBounds()) != null) {
            // Clamp the left and top to the screen's top-left; top includes the clipY offset.
            int left = bounds[0] - cameraX > 0 ? bounds[0] - cameraX : 0;
            int top = bounds[1] - cameraY + LayoutConstants.clipY > 0 ? bounds[1] - cameraY + LayoutConstants.clipY : 0;
            int width = bounds[2] - cameraX - left;
            int height = bounds[3] - cameraY + LayoutConstants.clipY - top;
            int lineX = left;
            int evenTop;
            // Stripes always start on an even row. For example, a top of 47 becomes 46, and with a
            // height of 10 the lines land on rows 46, 48, 50, 52 and 54.
            int lineY = evenTop = top % 2 != 0 ? top - 1 : top;
            graphics.setColor(136);
            for (; lineY < height + evenTop; lineY += 2) {
                graphics.drawLine(lineX, lineY, width + left, lineY);
            }
            // A 2 px bright line is drawn only while the scan row lies strictly inside the
            // stripes.
            if (scanLineY > evenTop && scanLineY < height + evenTop) {
                graphics.setColor(255);
                graphics.drawLine(lineX, scanLineY, lineX + width, scanLineY);
                graphics.drawLine(lineX, scanLineY + 1, lineX + width, scanLineY + 1);
            }
            minTop = evenTop;
            maxHeight = height;
        }
        short[] secondBounds;
        if (secondHighlight != null && (secondBounds = secondHighlight.getBounds()) != null) {
            int left = secondBounds[0] - cameraX > 0 ? secondBounds[0] - cameraX : 0;
            int top = secondBounds[1] - cameraY + LayoutConstants.clipY > 0 ? secondBounds[1] - cameraY + LayoutConstants.clipY : 0;
            int width = secondBounds[2] - cameraX - left;
            int height = secondBounds[3] - cameraY + LayoutConstants.clipY - top;
            int lineX = left;
            int evenTop;
            int lineY = evenTop = top % 2 != 0 ? top - 1 : top;
            // keep the stripes in step with the first highlight
            if ((evenTop - minTop) % 2 != 0) {
                evenTop++;
                lineY = evenTop;
            }
            graphics.setColor(136);
            for (; lineY < height + evenTop; lineY += 2) {
                graphics.drawLine(lineX + 1, lineY, width + left, lineY);
            }
            if (scanLineY > evenTop && scanLineY < height + evenTop) {
                graphics.setColor(255);
                graphics.drawLine(lineX + 1, scanLineY, lineX + width, scanLineY);
                graphics.drawLine(lineX, scanLineY + 1, lineX + width, scanLineY + 1);
            }
            // Track the highest top and largest height over both highlights to bound the scan
            // line.
            minTop = minTop > evenTop ? evenTop : minTop;
            maxHeight = maxHeight < height ? height : maxHeight;
        }
        // The bright scan line moves 4 px per frame and wraps to the highest top once it passes
        // minTop + maxHeight. With no highlight both are 0, so it resets to 0 every frame.
        scanLineY += 4;
        if (scanLineY > minTop + maxHeight) {
            scanLineY = minTop;
        }
        graphics.setStrokeStyle(0);
    }

    public static final void drawMarkers(Graphics graphics) {
        if (Overlay.marker != null) {
            // A single marker is reused for up to three units and placed 40 px above each one.
            for (int i = 0; i < 3; i++) {
                if (GameState.units[i] != null) {
                    Overlay.marker.x = GameState.units[i].x;
                    Overlay.marker.y = (short) (GameState.units[i].y - 40);
                    // The marker is drawn only where getMaskBits returns 0 for that spot.
                    if (getMaskBits(Overlay.marker.x, Overlay.marker.y, true, 32) == 0) {
                        Overlay.marker.animate();
                        Overlay.marker.paint(graphics);
                    }
                } else {
                    // An empty unit slot parks the marker at 0,0.
                    Overlay.marker.x = 0;
                    Overlay.marker.y = 0;
                }
            }
        }
    }

    public static final void drawHint(Graphics graphics) {
        int textId = -1;
        // A value of -1 turns hints off entirely. Otherwise bit 0x40 picks the text by the low
        // nibble and bit 0x80 shows a fixed text.
        if (counters[19] != -1) {
            if ((counters[19] & 0x40) > 0) {
                switch (counters[19] & 0xf) {
                    case 0:
                        if (GameState.selectionStep == 1) {
                            // Setting bit 2 makes the low nibble 2, so later frames take case 2,
                            // which shows the same text while selectionStep is 1.
                            counters[19] |= 2;
                            textId = 130;
                            break;
                        }
                        textId = 126;
                        break;
                    case 1:
                        textId = 127;
                        break;
                    case 2:
                        if (GameState.selectionStep == 1) {
                            textId = 130;
                            break;
                        }
                        textId = 128;
                        break;
                    default:
                        break;
                }
            } else if ((counters[19] & 0x80) > 0) {
                textId = 129;
            }
        }
        // Value 3 shows text 39 once, after selection ends, then clears itself.
        if (counters[19] == 3 && !selecting) {
            textId = 39;
            counters[19] = 0;
        }
        int barHeight = 21;
        if (textId != -1) {
            int lines = getTextLineCount(textId, 0, LayoutConstants.clipWidth - 2);
            // Bar height is lines * 16 + 5, or lines * 24 + 9 for text sizes 1 and 2. Two lines
            // give 37 or 57; with no text it stays 21.
            if (textSize != 1 && textSize != 2) {
                barHeight = lines * 16 + 5;
            } else {
                barHeight = lines * 24 + 5 + 4;
            }
            graphics.setClip(0, 0, 240, barHeight);
            graphics.setColor(3364198);
            graphics.fillRect(0, 0, 240, barHeight);
            graphics.setColor(13496568);
            graphics.drawLine(0, barHeight - 2, 240, barHeight - 2);
            if (textSize != 1 && textSize != 2) {
                drawText(graphics, textId, 0, 0, 1, LayoutConstants.clipWidth, barHeight - 3, 12, 3, 0, 0, 4);
            } else {
                drawText(graphics, textId, 0, 0, 1, LayoutConstants.clipWidth, barHeight - 3, 24, 3, 0, 0, 4);
            }
        }
        if (selecting) {
            // Push the frame's top corners and arrow below the hint bar.
            drawFrame(graphics, barHeight - (LayoutConstants.clipY + 3));
        }
    }

    public static final void drawFrame(Graphics graphics, int topOffset) {
        graphics.setClip(LayoutConstants.clipX, LayoutConstants.clipY, LayoutConstants.clipWidth, LayoutConstants.clipHeight);
        graphics.setColor(2351661);
        // topOffset lowers only the top corners and the top arrow; the bottom ones stay on the
        // clip edge.
        drawCorner(graphics, LayoutConstants.clipX + 1, LayoutConstants.clipY + 3 + topOffset, 20, 0);
        drawCorner(graphics, LayoutConstants.clipX + 1, LayoutConstants.clipY + LayoutConstants.clipHeight - 3, 20, 1);
        drawCorner(graphics, LayoutConstants.clipX + LayoutConstants.clipWidth - 3, LayoutConstants.clipY + 3 + topOffset, 20, 2);
        drawCorner(graphics, LayoutConstants.clipX + LayoutConstants.clipWidth - 3, LayoutConstants.clipY + LayoutConstants.clipHeight - 3, 20, 3);
        int left = LayoutConstants.clipX + 1;
        int midX = LayoutConstants.clipX + LayoutConstants.centerX;
        int right = LayoutConstants.clipX + LayoutConstants.clipWidth - 1;
        int top = LayoutConstants.clipY + 1;
        int midY = LayoutConstants.clipY + LayoutConstants.centerY;
        int bottom = LayoutConstants.clipY + LayoutConstants.clipHeight - 1;
        // arrows at the middle of each edge
        graphics.fillTriangle(left, midY, left + 5, midY + 6, left + 5, midY - 6);
        graphics.fillTriangle(right, midY, right - 5, midY + 6, right - 5, midY - 6);
        graphics.fillTriangle(midX, top + topOffset, midX - 6, top + 5 + topOffset, midX + 6, top + 5 + topOffset);
        graphics.fillTriangle(midX, bottom, midX - 6, bottom - 5, midX + 6, bottom - 5);
    }

    public static final void drawCorner(Graphics graphics, int x, int y, int length, int corner) {
        // corner: 0 top-left, 1 bottom-left, 2 top-right, 3 bottom-right
        switch (corner) {
            case 0:
                graphics.fillRect(x, y, length, 2);
                graphics.fillRect(x, y, 2, length);
                return;
            case 1:
                graphics.fillRect(x, y, length, 2);
                // The bottom corners' vertical bar runs from y - length to y + 2, so it meets the
                // horizontal bar. Corner 0's bar is just length tall.
                graphics.fillRect(x, y - length, 2, length + 2);
                return;
            case 2:
                // Right corners end their horizontal bar at x and put the 2 px vertical bar at
                // x..x+2. An unknown corner value draws nothing.
                graphics.fillRect(x - length, y, length, 2);
                graphics.fillRect(x, y, 2, length + 2);
                return;
            case 3:
                graphics.fillRect(x - length, y, length, 2);
                graphics.fillRect(x, y - length, 2, length + 2);
                break;
            default:
                break;
        }
    }
}
