/*
 * Runs the game's top-level screen state machine and loads its resources. Resources come either
 * all at once through loadResources and loadImages, or one slice per frame while screen 9 draws a
 * progress bar. paint draws whichever screen the static field screen holds and reads Device.key.
 * Handlers never switch screens directly: they store the target in nextScreen, and
 * applyScreenChange commits it, saving the old screen in lastScreen so the help, pause and volume
 * screens can return to it. onMenuKey and onOtherKey update counters kept through Device.readInt
 * and writeInt, then act on the game view and repaint.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class GameScreen {
    /**
     * The local arrays are not read again; the constructor only sets loadStep to 0, so screen 9
     * starts from its first step, and screen to -1, which matches no case in paint until a screen
     * change is applied.
     */
    public GameScreen(Device device) {
        int[] partX = {0, 11, 48, 71, 48, 75, 108, 95, 158, 130, 110, 115, 150, 105};
        int[] partY = {0, -4, 14, 18, 9, 40, 46, 74, 13, 58, 47, -8, 63, 171};
        int[] partFrame = {0, 1, 2, 3, 4, 1, 5, 6, 7, 8, 2, 9, 9, 10};
        int[] boxLeft = {82, 28, 0, -2};
        int[] boxTop = {256, 209, 179, 154};
        int[] boxRight = {67, 46, 30, 33};
        int[] boxBottom = {232, 197, 160, 90};
        int[] offsetX = {-13, -13, -13};
        int[] offsetY = {-15, -19, -20};
        loadStep = 0;
        screen = -1;
    }

    /**
     * Reads the 'r' bank's streams in a fixed sequence, the same one screen 9 spreads over steps 1
     * to 3, so a reorder here must be mirrored there or every later table reads a different
     * stream.
     */
    public final void loadResources() throws IOException {
	    new Loader().check("85 004 59428786 3");
        Device.init();
	    overlay = new Overlay(this);
        engine = new GameView(this);
        ImageBank loader = new ImageBank('r', 0, 0);
	    overlay.load(loader);
        engine.task = new ScriptEngine(engine);
	    engine.party = new GameCanvas(engine);
	    engine.party.equipNames = new GameContext(loader.nextStream());
        engine.party.loadQuests(loader.nextStream());
        engine.party.itemNames = new GameContext(loader.nextStream());
        engine.heroNames = new GameContext(loader.nextStream());
        Character.loadBase(loader.nextStream());
	    // The result is dropped, but the call still consumes a stream, which keeps the reads that
	    // follow in step with screen 9.
	    new GameContext(loader.nextStream());
	    engine.dialogTable = new GameContext(loader.nextStream());
        Character.loadLevels(loader.nextStream());
        engine.party.loadMap(loader.nextStream());
        engine.party.loadItems(loader.nextStream());
        engine.labelTable = new GameContext(loader.nextStream());
	    new GameContext(loader.nextStream());
        Level.loadSolids(loader.nextStream());
        Level.loadTiles(loader.nextStream());
        engine.task.load(loader.nextStream());
        engine.textTable = new GameContext(loader.nextStream());
	    engine.nameTable = new GameContext(loader.nextStream());
        engine.loadScene(loader.nextStream());
	    helpText = new GameContext(loader.nextStream());
	    // Pages hold 10 lines and the count is rounded up: 23 lines give 23 / 10 = 2 plus 1 for
	    // the remainder 3, so 3 pages; 20 lines give exactly 2.
	    lineCount = helpText.size;
	    pageCount = helpText.size / 10;
	    if (lineCount % 10 != 0) {
	    	pageCount++;
	    }
	
	    menuLabels = new GameContext(loader.nextStream());
	    new GameContext(loader.nextStream());
	    engine.descTable = new GameContext(loader.nextStream());
	    loader.close();
        background = new ImageBank('p', 96, 16);
	    background.close();
        icons = new ImageBank('h', 11, 1);
	    icons.close();
        // engine.images and background name the same bank object, so both see the same images.
        engine.images = background;
    }

    /**
     * Does nothing when GameCanvas.checkKey4() is true; otherwise it loads the remaining banks and
     * builds one ImageCache per effect.
     */
    public final void loadImages() throws IOException {
	    if (GameCanvas.checkKey4()) {
	    	return;
	    }
	
	    music = new SpriteSheet(0);
	    Level.imageBank = new ImageBank('m', 66, 10);
	    Level.imageBank.close();
	    engine.iconImages = new ImageBank('b', 280, 32);
	    engine.iconImages.close();
	    engine.fontImages = new ImageBank('d', 0, 0);
	    engine.fontImages.close();
	    engine.sceneImages = new ImageBank('u', 110, 16);
	    engine.sceneImages.close();
	    engine.uiImages = new ImageBank('s', 0, 0);
	    effectCount = 27;
	    engine.imageCaches = new ImageCache[effectCount];
	
	    for (int i = 0; i < effectCount; i++){
	    	// Cache i is built from uiImages entry i + 41, so the 27 caches cover entries 41 to
	    	// 67, and each cache is also given that entry number.
	    	engine.imageCaches[i] = new ImageCache(engine.uiImages.seek(i + 41), i + 41, engine);
	    }
	
	    // uiImages is closed only after the loop, so every seek call runs on the open bank.
	    engine.uiImages.close();
    }

    /**
     * A negative nextScreen means no request is pending. Otherwise the request is committed and
     * cleared, both timers restart so screen 0's key delay and blink start over, and
     * Device.resetKey is called before per-screen setup runs.
     */
    public final void applyScreenChange() {
        if (nextScreen < 0) {
            return;
        }

        lastScreen = screen;
	    screen = nextScreen;
	    nextScreen = -1;
	    gameTimer = 0;
	    stateTimer = 0;
	    Device.resetKey();
	    switch (screen) {
	        case 16:
	            Device.playMusic(music);
	            break;
	        case 5:
	        case 3:
	        default:
	            break;
	        case 0:
	            Device.playMusic(music);
	            break;
	        case 2:
	            // The main menu opens with its second entry highlighted.
	            menuIndex = 1;
	            break;
	        case 4:
	            pageIndex = 0;
	            break;
	        case 22:
	            engine.cursor = 0;
	            break;
	    }
    }

    /**
     * Draws the text four times in outlineColor, shifted one pixel right, left, down and up, then
     * once in color at the exact spot, so the fill lands on top of the outline. Anchors are MIDP
     * Graphics flags: 20 is TOP|LEFT, 17 TOP|HCENTER, 24 TOP|RIGHT, 36 BOTTOM|LEFT and 40
     * BOTTOM|RIGHT.
     */
    public static void drawOutlinedString(Graphics graphics, String text, int x, int y, int color, int outlineColor, int anchor) {
        graphics.setColor(outlineColor);
	    graphics.drawString(text, x + 1, y, anchor);
	    graphics.drawString(text, x - 1, y, anchor);
	    graphics.drawString(text, x, y + 1, anchor);
	    graphics.drawString(text, x, y - 1, anchor);
	    graphics.setColor(color);
	    graphics.drawString(text, x, y, anchor);
    }

    /**
     * Only records the request; it takes effect at the next applyScreenChange, and a second
     * request before then replaces the first.
     */
    public static void requestState(int s) {
        nextScreen = s;
    }

    /**
     * A color of -1 selects the outlined yellow-on-brown style, which sets its own colors; any
     * other value draws plain text at the same spot, anchored top-left at (6, 146).
     */
    public static void drawLeftKey(String text, int color) {
        Device.graphics.setColor(color);
	    if (color == -1) {
	        drawOutlinedString(Device.graphics, text, 6, 146, 0xFFFC00, 0x8A4700, 20);
	    } else {
	        Device.graphics.drawString(text, 6, 146, 20);
	    }
    }

    /**
     * Same rules as drawLeftKey, but anchor 24 puts the text's right edge at x = 122.
     */
    public static void drawRightKey(String text, int color) {
        Device.graphics.setColor(color);
	    if (color == -1) {
	        drawOutlinedString(Device.graphics, text, 122, 146, 0xFFFC00, 0x8A4700, 24);
	    } else {
	        Device.graphics.drawString(text, 122, 146, 24);
	    }
    }

    /**
     * While Overlay.timer is positive the overlay replaces the whole screen. Screen switches
     * requested here go through nextScreen, so the current frame still finishes drawing the old
     * screen.
     */
    public final void paint(Graphics graphics) {
        if (Overlay.timer > 0) {
            overlay.paint(graphics);
            return;
        }

        switch (screen) {
            case 16:
                engine.tick();
                engine.paintScene(graphics);
                break;
            case 0:
                // A key is honoured only once stateTimer has reached 2: after a change it is 0 on
                // the first frame and 1 on the second, so presses are ignored on the first two
                // frames.
                if (Device.key != Device.NONE && (screen != 2) && (stateTimer >= 2)) {
                    nextScreen = 2;
                }

                Device.fillBackground(0);
                stateTimer++;
                Device.fillBackground(0);
                graphics.drawImage(background.getImage(14), 0, 0, 20);
                // The low three bits of gameTimer give an eight-frame cycle: the prompt shows
                // while they are 0 to 3 and hides while they are 4 to 7.
                if (screen != 2 && (gameTimer & 7) < 4) {
                    drawOutlinedString(graphics, "按任意键开始", 64, 134, 0xFFFFFF, 0x000000, 17);
                }
                gameTimer++;
                break;
            case 2:
                stateTimer = 64;
                Device.fillBackground(0);
                graphics.drawImage(background.getImage(14), 0, 0, 20);
                gameTimer++;
                int listY = 50;

                for (int i = 0; i < 6; i++) {
                    if (i == menuIndex) {
                    	graphics.setColor(0xFFFF00);
                    } else {
                    	graphics.setColor(0xFFFFFF);
                    }

                    graphics.drawString(menuLabels.getLine(0 + i), 64, listY + 3, 17);
                    listY += 13;
                }

                int action = -1;
                // Codes 50, 56 and 53 are the character codes of the digits '2', '8' and '5'. Up
                // and down move menuIndex through the six entries, and the select keys copy it
                // into action.
                switch (Device.key) {
                    case 50:
                    case -1:
                        menuIndex = Device.prevIndex(menuIndex, 6, true);
                        break;
                    case -2:
                    case 56:
                        menuIndex = Device.nextIndex(menuIndex, 6, true);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        action = menuIndex;
                        break;
                }

                // Entries 0 to 3 request screens 22, 16, 8 and 4, with entry 1 also setting the
                // engine's mode to 17; entry 5 calls Device.exit. Entry 4 has no case here.
                switch (action) {
                    case 0:
                        nextScreen = 22;
                        break;
                    case 1:
                        nextScreen = 16;
                        engine.setMode(17);
                        break;
                    case 2:
                        nextScreen = 8;
                        break;
                    case 3:
                        nextScreen = 4;
                        break;
                    case 5:
                    	Device.exit();
                    	break;
                }

                // Entry 4 keeps the current screen; it sets Config.preempted and the overlay
                // phase, then shows overlay 0x4405, which paint then draws while Overlay.timer is
                // positive.
                switch (action) {
                    case 4:
                    	Config.preempted = 0;
                        overlay.phase = 6;
                        Overlay.show(0x4405);
                    	break;
                }
                break;
            case 3:
            	break;
            case 4:
                // Codes 52 and 54 are the digits '4' and '6' and turn pages without wrapping; -7
                // returns to whichever screen opened the help.
                switch (Device.key) {
                    case 52:
                    case -3:
                        pageIndex = Device.prevIndex(pageIndex, pageCount, false);
                        break;
                    case 54:
                    case -4:
                        pageIndex = Device.nextIndex(pageIndex, pageCount, false);
                        break;
                    case -7:
                        nextScreen = lastScreen;
                        break;
                }

                engine.drawPanel(graphics, 0, 0, 128, 160);
                graphics.setColor(0x4E0606);
                // The left arrow appears only after the first page, and the right arrow only
                // before the last.
                if (pageIndex > 0) {
                    graphics.drawLine(6, 80, 6, 74);
                    graphics.drawLine(5, 80, 2, 77);
                    graphics.drawLine(2, 77, 5, 74);
                }

                if (pageIndex < pageCount - 1) {
                    graphics.drawLine(121, 80, 121, 74);
                    graphics.drawLine(122, 80, 125, 77);
                    graphics.drawLine(125, 77, 122, 74);
                }

                int lineY = 7;
                int start = pageIndex * 10;
                for (int i = 0; i < 10 && start < lineCount; i++) {
                    graphics.drawString(helpText.getLine(start), 10, lineY, 20);
                    lineY += 13;
                    start++;
                }

                // Shows the page as "- 3/3 -" for the last of three pages.
                graphics.drawString("- " + (pageIndex + 1) + "/" + pageCount + " -", 64, 147, 17);
                drawRightKey("返回", 0x4E0606);
                break;
            case 5:
            	break;
            case 6:
                // Key -7 goes to the main menu, and the select keys return to the screen that was
                // paused.
                switch (Device.key) {
                    case -7:
                        nextScreen = 2;
                        break;
                    case -6:
                    case -5:
                    case 53:
                        nextScreen = lastScreen;
                        break;
                }

                graphics.setColor(0xE3D9B1);
                graphics.fillRect(0, 67, 128, 15);
                graphics.fillRect(0, 144, 128, 15);
                graphics.setColor(0x4E0606);
                graphics.drawString("暂        停", 64, 68, 17);
                drawLeftKey("继续", 0x4E0606);
                drawRightKey("退出", 0x4E0606);
            	break;
            case 7:
                Device.fillBackground(0);
                // Select keys turn sound fully on with volume 100, key -7 sets it to 0, and either
                // way the title screen is requested next.
                switch (Device.key) {
                    case -6:
                    case -5:
                    case 53:
                        Device.volume = 100;
                        nextScreen = 0;
                        break;
                    case -7:
                        Device.volume = 0;
                        nextScreen = 0;
                        break;
                }

                engine.party.drawPanel(graphics, 0, 67, 128, 33);
                graphics.setColor(0x4E0606);
                graphics.drawString("要打开音效吗?", 64, 77, 17);
                drawOutlinedString(graphics, "打开", 2, 157, 0xF6BF69, 0x8A4700, 36);
                drawOutlinedString(graphics, "关闭", 125, 157, 0xF6BF69, 0x8A4700, 40);
            	break;
            case 8:
                paintVolume(graphics);
            	break;
            case 9:
                Device.fillBackground(0);
                graphics.setColor(0x00FF00);
                graphics.drawString("载入中......", 64, 94, 17);
                // Resources are loaded one step per frame so the progress bar can be drawn
                try {
                    // Step 0 does no work but still increments, so one frame shows the empty bar
                    // before the first slice of loading.
                    switch (loadStep) {
                        case 0:
                            loadStep++;
                            break;
                        case 1:
                            new Loader().check("85 004 59428786 3");
                            Device.init();
                            overlay = new Overlay(this);
                            engine = new GameView(this);
                            loader = new ImageBank('r', 0, 0);
                            overlay.load(loader);
                            engine.task = new ScriptEngine(engine);
                            engine.party = new GameCanvas(engine);
                            engine.party.equipNames = new GameContext(loader.nextStream());
                            loadStep++;
                            break;
                        case 2:
                            engine.party.loadQuests(loader.nextStream());
                            engine.party.itemNames = new GameContext(loader.nextStream());
                            engine.heroNames = new GameContext(loader.nextStream());
                            Character.loadBase(loader.nextStream());
                            new GameContext(loader.nextStream());
                            engine.dialogTable = new GameContext(loader.nextStream());
                            Character.loadLevels(loader.nextStream());
                            loadStep++;
                            break;
                        case 3:
                            engine.party.loadMap(loader.nextStream());
                            engine.party.loadItems(loader.nextStream());
                            engine.labelTable = new GameContext(loader.nextStream());
                            new GameContext(loader.nextStream());
                            Level.loadSolids(loader.nextStream());
                            Level.loadTiles(loader.nextStream());
                            engine.task.load(loader.nextStream());
                            engine.textTable = new GameContext(loader.nextStream());
                            engine.nameTable = new GameContext(loader.nextStream());
                            engine.loadScene(loader.nextStream());
                            helpText = new GameContext(loader.nextStream());
                            lineCount = helpText.size;
                            pageCount = helpText.size / 10;
                            if (lineCount % 10 != 0) {
                                pageCount++;
                            }
                            menuLabels = new GameContext(loader.nextStream());
                            new GameContext(loader.nextStream());
                            engine.descTable = new GameContext(loader.nextStream());
                            loader.close();
                            // The bank is cleared once all of its streams have been read in steps
                            // 1 to 3.
                            loader = null;
                            loadStep++;
                            break;
                        case 4:
                            background = new ImageBank('p', 96, 16);
                            background.close();
                            icons = new ImageBank('h', 11, 1);
                            icons.close();
                            engine.images = background;
                            Level.imageBank = new ImageBank('m', 66, 10);
                            Level.imageBank.close();
                            engine.iconImages = new ImageBank('b', 280, 32);
                            engine.iconImages.close();
                            loadStep++;
                            break;
                        case 5:
                            engine.fontImages = new ImageBank('d', 0, 0);
                            engine.fontImages.close();
                            engine.sceneImages = new ImageBank('u', 110, 16);
                            engine.sceneImages.close();
                            engine.uiImages = new ImageBank('s', 0, 0);
                            effectCount = 27;
                            engine.uiImages.close();
                            engine.imageCaches = new ImageCache[effectCount];
                            for (int i = 0; i < effectCount; i++) {
                                engine.imageCaches[i] = new ImageCache(engine.uiImages.seek(i + 41), i + 41, engine);
                            }
                            loadStep++;
                            break;
                        case 6:
                            // Step 6 only moves loadStep to 7; at 7 no case matches, so later
                            // frames redraw the full bar and load nothing.
                            loadStep++;
                            break;
                    }
                } catch (Exception ignored) {
                    // a failed step is not retried; the bar stops advancing
                }
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(19, 119, 92, 9);
                graphics.setColor(0);
                // The bar width is 90 * loadStep / 7 in integer math: loadStep 3 gives 270 / 7 =
                // 38 pixels, and loadStep 7 gives the full 90.
                graphics.fillRect(20, 120, 90 * loadStep / 7, 7);
                break;
            case 17:
            	break;
            case 18:
            	break;
            case 19:
            	break;
            case 21:
            	break;
            case 22:
                // The save menu is drawn with false, and frameTicks advances once for each frame
                // painted here.
                engine.drawSaveMenu(graphics, false);
                engine.frameTicks++;
            	break;
        }
    }

    /**
     * Draws the volume panel and handles its keys. It serves screen 8 and is also called when
     * another screen is current, in which case the select keys set the engine's mode to 12 rather
     * than changing screens.
     */
    public final void paintVolume(Graphics graphics) {
        // When GameCanvas.checkKey4() is true, nothing is drawn and no keys are handled.
        if (GameCanvas.checkKey4()) {
            return;
        }

        // The background is cleared only on screen 8, so on other screens the panel is drawn over
        // what is already painted.
        if (screen == 8) {
            Device.fillBackground(0);
        }

        engine.party.drawPanel(graphics, 0, 49, 128, 61);
        // The source y of the volume image picks one of six 15-pixel rows: volume 60 gives 60 / 20
        // * 15 = 45, and volume 100 gives 75.
        Device.drawRegion(background.getImage(90), 49, 69, 0, (Device.volume / 20) * 15, 29, 15);
        graphics.drawImage(background.getImage(88), 41, 75, 24);
        graphics.drawImage(background.getImage(89), 86, 75, 20);
        drawOutlinedString(graphics, "确定", 2, 157, 0xF6BF69, 0x8A4700, 36);
        switch (Device.key) {
            case -6:
            case -5:
            case 53:
                if (screen == 8) {
                    nextScreen = lastScreen;
                } else {
                    engine.setMode(12);
                }
                break;
            case -4:
            case 54:
                // Volume moves in steps of 20 and is clamped to 0..100, so it always stays on one
                // of the six image rows.
                Device.volume += 20;
                if (Device.volume > 100) {
                    Device.volume = 100;
                }
                break;   
            case -3:
            case 52:
                Device.volume -= 20;
                if (Device.volume < 0) {
                    Device.volume = 0;
                }
                break;
        }
    }

    /**
     * Returns at once when GameCanvas.checkKey0() is true. Otherwise it increments the shared
     * counter at (0x28FC4, 0) and the per-code counter at (0x29044, i) before acting on i, then
     * repaints.
     */
    public final void onMenuKey(int i) {
        if (GameCanvas.checkKey0()) {
            return;
        }
        Device.writeInt(Device.readInt(0x28FC4, 0) + 1, 0x28FC4, 0);
        Device.writeInt(Device.readInt(0x29044, i) + 1, 0x29044, i);
        switch (i) {
            case 1:
            case 2:
                engine.task.step();
                break;
            case 3:
                engine.showMessage("得到三千两白银", 1);
                engine.party.silver += 3000;
                break;
            case 4:
                engine.setMode(18);
                break;
            case 5:
                engine.showMessage("现在按9能召唤马匹了!", 2);
                break;
            case 6:
                // Only the first eight characters are checked, and each one whose heroJoined entry
                // is 1 is levelled up once.
                for (int index = 0; index < 8; index++) {
                    if (engine.party.heroJoined[index] == 1) {
                        engine.characters[index].levelUp();
                    }
                }
                engine.showMessage("全员升级!", 2);
                break;
            case 7:
                engine.showMessage("击败敌人经验加倍!", 2);
                break;
            case 8:
                engine.showMessage("敌人掉落的金钱增加到4倍!", 2);
                break;
            case 9:
                engine.showMessage("宝物掉落几率增加到四倍!", 2);
                break;
            case 10:
                engine.party.saveGame(1);
                engine.showMessage("存储完成！", 2);
                break;
            case 11:
                engine.party.saveGame(2);
                engine.showMessage("存储完成！", 2);
                break;
            case 12:
                engine.task.step();
                break;
            case 13:
                engine.task.step();
                break;
            case 14:
                // The limit is checked before adding, so any count up to 98 still gains 3.
                if (engine.party.itemCounts[engine.party.itemCounts.length - 1] < 99) {
                    engine.party.itemCounts[engine.party.itemCounts.length - 1] += 3;
                }
                engine.party.effectActive = false;
                engine.party.setupHeroes();
                // Refills HP and MP to the character's maximum for each of the five slots that is
                // alive and holds a non-negative hero id; a negative id skips the slot, which
                // keeps it from indexing characters.
                for (int index = 0; index < 5; index++) {
                    byte member = engine.party.heroIds[index];
                    if ((engine.party.heroAlive[index] == 1) && (member >= 0)) {
                        engine.party.heroHp[index] = engine.characters[member].maxHp();
                        engine.party.heroMp[index] = engine.characters[member].maxMp();
                    }
                }
                engine.party.setMode(4);
                break;
            default:
                break;
        }

        Device.repaint();
    }

    /**
     * Unlike onMenuKey there is no early return: the counter at (0x29004, 0) is always incremented
     * and overlay 0 shown before the code-specific action runs, and the view is always repainted.
     */
    public final void onOtherKey(int i) {
        Device.writeInt(Device.readInt(0x29004, 0) + 1, 0x29004, 0);
        Overlay.show(0);
        switch (i) {
            case 1:
            case 2:
                engine.task.reset();
                break;
            case 12:
                engine.task.step();
                break;
            case 13:
                engine.task.step();
                break;
            case 14:
                engine.setMode(20);
                // Mode 20 is set first, then the title is passed null.
                Device.setTitle(null);
        }
        Device.repaint();
    }

    /**
     * Screen currently painted; -1 until the first applyScreenChange.
     */
    private static int screen;
    /**
     * Pending screen request; -1 means none is pending.
     */
    private static int nextScreen = -1;
    /**
     * Screen in use before the last change, used by the return keys on screens 4, 6 and 8.
     */
    private static int lastScreen = -1;
    /**
     * Frame counter for screens 0 and 2, reset on each screen change; screen 0 uses its low bits
     * for blinking.
     */
    private static int gameTimer = 0;
    static int stateTimer;
    private static SpriteSheet music;
    private int menuIndex;
    private int pageCount;
    private int pageIndex;
    private int lineCount;
    private GameView engine;
    private GameContext helpText;
    private int effectCount;
    /**
     * Holds the 'r' bank only between loading steps 1 and 3 of screen 9.
     */
    private ImageBank loader;
    private static int fontWidth;
    /**
     * The initializer also sets fontWidth to the width of one character, then computes seven
     * character widths plus 36: a width of 12 gives 84 + 36 = 120. It runs when the class is first
     * initialized, so Device.font must already be set by then.
     */
    private static int buttonWidth = (fontWidth = Device.font.stringWidth("菜")) * 6 + fontWidth + 26 + 10;
    public ImageBank background;
    public ImageBank icons;
    public Overlay overlay;
    public GameContext menuLabels;
    /**
     * Loading progress from 0 to 7 for screen 9; each frame runs the step it names and then moves
     * to the next one.
     */
    private int loadStep;
}
