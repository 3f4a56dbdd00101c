import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

import static org.junit.Assert.assertEquals;

// Rig — test harness: runs the game headless as Gamelet joins it, frame by
// frame, with its real resources. MicroEmulator's device is set up once per
// JVM as org.microemu.app.Headless does (with the system class loader, so the
// test and the game share classes). start() makes a new Gamelet behind the
// licence check (BehindCheck) and runs initialize(), then requests the sound
// prompt as launch() does, without its thread: each frame is
// applyScreenChange() and the canvas's paint on an offscreen 128x160 image;
// keys go through the canvas's keyPressed/keyReleased.
final class Rig {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_L = -6, SOFT_R = -7;

    static Gamelet midlet;
    static GameScreen game;
    static GameView view;                   // GameScreen's private engine
    static GameCanvas party;                // view.party: battle, items, silver
    private static Graphics screen;
    private static Method paint, keyPressed, keyReleased;

    private static void setUpDevice() throws Exception {
        Common emulator = (Common) get(new Headless(), "emulator");
        List args = new ArrayList();
        args.add("--usesystemclassloader");
        args.add("--rms");
        args.add("memory");
        emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        MIDletBridge.setMicroEmulator(emulator);
        screen = Image.createImage(128, 160).getGraphics();
        paint = Canvas.class.getDeclaredMethod("paint", new Class[] {Graphics.class});
        keyPressed = Canvas.class.getDeclaredMethod("keyPressed", new Class[] {int.class});
        keyReleased = Canvas.class.getDeclaredMethod("keyReleased", new Class[] {int.class});
        paint.setAccessible(true);
        keyPressed.setAccessible(true);
        keyReleased.setAccessible(true);
    }

    // A new game process at the sound prompt (screen 7). Without keepStore the
    // RecordStore is emptied first (a fresh install); with it, what an earlier
    // run saved is read back, as after closing and starting the game again.
    static void start(boolean keepStore) throws Exception {
        if (paint == null) {
            setUpDevice();
        }
        Billing.setPaid(false);
        Overlay.timer = 0;
        set(Device.class, null, "save", null);
        if (!keepStore) {
            try {
                RecordStore.deleteRecordStore("save");
            } catch (Exception e) {
                // nothing saved yet
            }
        }
        midlet = BehindCheck.newGamelet();
        midlet.initialize();
        game = Device.game;
        view = (GameView) get(game, "engine");
        party = view.party;
        Device.resetKey();
        GameScreen.requestState(7);
        frames(1);
        assertEquals(7, screen());
    }

    static void start() throws Exception {
        start(false);
    }

    // Sound off, title, main menu (screen 2, "新游戏" selected).
    static void toMenu() throws Exception {
        start();
        press(SOFT_R);
        press(FIRE);
        assertEquals(2, screen());
    }

    // Main menu "新游戏": the new-game script runs to its end (silver 110).
    static void newGame() throws Exception {
        toMenu();
        press(FIRE);
        fireUntilWorld();
        assertEquals(110, party.silver);
    }

    // New game, then walk into the cave (map 4); the hero arrives at (2,12).
    static void toCave() throws Exception {
        newGame();
        walkTo(9, 11);
        walkTo(9, 12);
        framesUntilWorld();
        assertEquals(4, Level.mapId);
    }

    // Walks from the cave's entrance into the boss's zone: the boss talks.
    static void toBoss() throws Exception {
        toCave();
        walkTo(2, 8);
        walkTo(4, 8);
        walkTo(4, 7);
        assertEquals(1, view.mode);
    }

    // ---- frames and keys ----

    static void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            game.applyScreenChange();
            paint.invoke(Device.canvas, new Object[] {screen});
        }
    }

    static void keyDown(int key) throws Exception {
        keyPressed.invoke(Device.canvas, new Object[] {new Integer(key)});
    }

    static void keyUp(int key) throws Exception {
        keyReleased.invoke(Device.canvas, new Object[] {new Integer(key)});
    }

    // One press: the key's frame, release, then three frames (menus take keys
    // only from their third frame on).
    static void press(int key) throws Exception {
        keyDown(key);
        frames(1);
        keyUp(key);
        frames(3);
    }

    static void press(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    // Fire until the world (mode 0, no script, no dialog) is back.
    static void fireUntilWorld() throws Exception {
        for (int i = 0; i < 400 && !inWorld(); i++) {
            press(FIRE);
        }
        assertEquals("back in the world", true, inWorld());
    }

    static void framesUntilWorld() throws Exception {
        for (int i = 0; i < 200 && !inWorld(); i++) {
            frames(1);
        }
        assertEquals("back in the world", true, inWorld());
    }

    static boolean inWorld() throws Exception {
        return screen() == 16 && view.mode == 0 && !view.task.running && Overlay.timer == 0;
    }

    // ---- purchase offers (Overlay) ----

    // Fire until the purchase dialog opens; the id on offer.
    static int fireUntilOffer() throws Exception {
        for (int i = 0; i < 400 && Overlay.timer == 0; i++) {
            press(FIRE);
        }
        return offer();
    }

    static int offer() throws Exception {
        assertEquals("a purchase offer", true, Overlay.timer > 0);
        return ((Integer) get(game.overlay, "id")).intValue();
    }

    // "确定" with the stand-in not paying: "payment failed", any key closes.
    static void notPaid() throws Exception {
        press(FIRE);
        assertEquals(1, game.overlay.phase);
        press(FIRE);
        assertEquals(0, Overlay.timer);
    }

    // ---- battles ----

    static int battleMode() throws Exception {
        return ((Integer) get(party, "mode")).intValue();
    }

    static int enemyHp(int slot) throws Exception {
        return ((int[]) get(party, "enemyHp"))[slot];
    }

    // Fire until the battle's results show (battle mode 8).
    static void fireUntilResults() throws Exception {
        for (int i = 0; i < 100 && (view.mode != 3 || battleMode() != 8); i++) {
            press(FIRE);
        }
        assertEquals(8, battleMode());
    }

    // Frames until the battle asks for a command (battle mode 0), and three more.
    static void framesUntilCommand() throws Exception {
        for (int i = 0; i < 300 && battleMode() != 0; i++) {
            frames(1);
        }
        assertEquals(0, battleMode());
        frames(3);
    }

    // Walks at character c (a wandering enemy) until it starts a battle.
    static void meet(Character c) throws Exception {
        int held = 0;
        for (int i = 0; i < 600 && view.mode == 0; i++) {
            Character h = hero();
            int dx = c.getX() - h.getX(), dy = c.getY() - h.getY();
            int key = Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? RIGHT : LEFT) : (dy > 0 ? DOWN : UP);
            if (key != held) {
                keyUp(held);
                keyDown(key);
                held = key;
            }
            frames(1);
        }
        keyUp(held);
        assertEquals("a battle", 3, view.mode);
    }

    // ---- walking (a held direction key, as the player walks) ----

    static Character hero() {
        return view.characters[view.activeIndex];
    }

    // Walks to the centre of tile (tx, ty), x first; stops when something
    // (an event, a chest, a battle, a wall) takes the hero out of the world,
    // three frames after.
    static void walkTo(int tx, int ty) throws Exception {
        int held = 0;
        for (int i = 0; i < 400 && view.mode == 0 && Overlay.timer == 0; i++) {
            Character h = hero();
            int cx = tx * 16 + 8, cy = ty * 16 + 8, key;
            if (h.getX() != cx) {
                key = h.getX() < cx ? RIGHT : LEFT;
            } else if (h.getY() != cy) {
                key = h.getY() < cy ? DOWN : UP;
            } else {
                break;
            }
            if (key != held) {
                keyUp(held);
                keyDown(key);
                held = key;
            }
            int x = h.getX(), y = h.getY();
            frames(1);
            if (x == h.getX() && y == h.getY()) {
                break;                      // blocked
            }
        }
        keyUp(held);
        frames(3);
    }

    // Holds a direction for n frames.
    static void hold(int key, int n) throws Exception {
        keyDown(key);
        frames(n);
        keyUp(key);
        frames(1);
    }

    // ---- the merchant and the menus ----

    // Talks to the merchant and takes choice c (0 equipment, 1 potions, 2 sell): the shop opens.
    static void openShop(int c) throws Exception {
        walkTo(5, 4);
        for (int i = 0; i < 20 && view.mode != 29; i++) {
            press(FIRE);
        }
        press(DOWN, c);
        press(FIRE);
        assertEquals(16, view.mode);
    }

    // Row `row` of the shop, bought after the confirm; the message passes.
    static void buy(int row) throws Exception {
        press(DOWN, row);
        press(FIRE);
        press(FIRE);
        framesUntilMode(16);
    }

    // The select menu's entry (0 equipment, 1 village, 2 system) from the world.
    static void openMenu(int entry) throws Exception {
        press(SOFT_R);
        press(RIGHT, entry);
        press(FIRE);
    }

    // Frames until the view is in mode, and three more (keys are taken from the third).
    static void framesUntilMode(int mode) throws Exception {
        for (int i = 0; i < 100 && view.mode != mode; i++) {
            frames(1);
        }
        assertEquals(mode, view.mode);
        frames(3);
    }

    // ---- state the game keeps private ----

    static int screen() throws Exception {
        return ((Integer) get(GameScreen.class, null, "screen")).intValue();
    }

    // The text of the dialog or message on show.
    static String text() throws Exception {
        return (String) get(view, "currentText");
    }

    static int purchases(int id) {
        return Device.readValue(0x29044, id);
    }

    static int failedPurchases() {
        return Device.readValue(0x29004, 0);
    }

    static Object get(Object o, String name) throws Exception {
        return get(o.getClass(), o, name);
    }

    static Object get(Class c, Object o, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void set(Class c, Object o, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    // ---- scripts made by a test, in ScriptEngine.load's format ----

    // segments[s] = entries {op, arg, ...}; the engine of the running game
    // is loaded with them from a stream in pieces, segment 0 being the
    // new-game segment.
    static void loadScript(int[][][] segments) throws Exception {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        ByteArrayOutputStream lengths = new ByteArrayOutputStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int count = 0;
        int[] starts = new int[segments.length];
        for (int s = 0; s < segments.length; s++) {
            starts[s] = count;
            for (int e = 0; e < segments[s].length; e++) {
                int[] entry = segments[s][e];
                lengths.write(entry.length - 1);
                for (int i = 0; i < entry.length; i++) {
                    data.write(entry[i]);
                }
                count++;
            }
        }
        short16(head, count);
        short16(head, segments.length);
        short16(head, 0);
        for (int s = 0; s < starts.length; s++) {
            short16(head, starts[s]);
        }
        head.write(lengths.toByteArray());
        head.write(data.toByteArray());
        view.task.load(chunked(new ByteArrayInputStream(head.toByteArray())));
    }

    // A stream that gives at most one byte a read, as a phone's resource
    // streams may deliver their data in pieces.
    static DataInputStream chunked(InputStream in) {
        return new DataInputStream(new FilterInputStream(in) {
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 1));
            }
        });
    }

    private static void short16(ByteArrayOutputStream out, int v) {
        out.write(v >> 8);
        out.write(v);
    }
}
