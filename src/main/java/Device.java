import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

import java.util.Random;

// ---------------------------------------------------------------------------
// Device — static facade between the game and the phone: the screen and the
// keys, drawing and number helpers, background music and the save store.
//
// The screen the player sees is the inner full-screen Canvas `canvas` (the
// facade itself cannot be a Canvas: the game calls a static Device.repaint()
// and Device.setTitle(null)). Gamelet creates `new Device()`, sets `game` and
// `midlet`, shows `canvas` and drives the frames. Each frame the canvas's
// paint sets `screen`/`graphics` to the frame's Graphics and runs
// GameScreen.paint, which does all the game logic; then this frame's key
// (keyCode, key, keyMask) is reset, so one press is one key event.
// lastKey is the key held down (a held direction keeps walking).
// Key codes: -1 up, -2 down, -3 left, -4 right, -5 fire, -6 left soft,
// -7 right soft, 48..57 digits; NONE (0x0FFFFFFF) = no key.
//
// Save store: one flat byte buffer (SAVE_SIZE bytes) kept in record 1 of the
// RecordStore "save" (see init). A key names a field:
//   key = (byteOffset << 4) | width,  width 1, 2 or 4 bytes;
//   element i at byteOffset + i * width, big-endian;
//   widths 1 and 2 read unsigned, width 4 signed.
// Data never written reads 0. The last fields are the purchase counters
// 0x28FC4 (10492), 0x29004 (10496) and 0x29044 (10500 + 4 * id) and the
// progress byte 169873 / best cap 169892, ending at byte 10622.
// ---------------------------------------------------------------------------
public final class Device {

    static final int NONE = 0x0FFFFFFF;         // no key
    static final int SAVE_SIZE = 10622;         // bytes of the save store

    public static Graphics screen;              // Graphics of the frame being painted
    public static Graphics graphics;            // same as screen
    public static Font font;                    // the game's text font
    public static int keyCode = NONE;           // this frame's key
    public static int key = NONE;               // same as keyCode
    public static int keyMask = NONE;           // same as keyCode
    public static int lastKey = NONE;           // key held down
    public static int volume;                   // music volume 0..100
    public static SpriteSheet music;            // track playing, or null

    public static Canvas canvas;                // the screen the player sees
    public static GameScreen game;              // set by Gamelet
    public static Gamelet midlet;               // set by Gamelet

    private static int musicVolume;             // volume the track plays at
    private static byte[] save;                 // the save store, null until init()
    private static final Random rng = new Random();

    static {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    public Device() {
        canvas = new Surface();
    }

    // The full-screen Canvas: forwards painting and keys to the facade.
    private static final class Surface extends Canvas {

        Surface() {
            setFullScreenMode(true);
        }

        protected void paint(Graphics g) {
            screen = graphics = g;
            g.setFont(font);
            game.paint(g);
            keyCode = key = keyMask = NONE;
            if (music != null && musicVolume != volume) {
                musicVolume = volume;
                music.setVolume(volume);
            }
        }

        protected void keyPressed(int k) {
            keyCode = key = keyMask = lastKey = k;
        }

        protected void keyReleased(int k) {
            lastKey = NONE;
        }

        // Losing the screen (a call, another application) pauses the game.
        protected void hideNotify() {
            if (game != null) {
                GameScreen.requestState(6);
            }
        }
    }

    // ---- keys ----

    public static void resetKey() {
        keyCode = key = keyMask = lastKey = NONE;
    }

    public static void clearKeys(Object unused) { resetKey(); }

    public static void consumeKey(Object unused) { resetKey(); }

    public static void setTitle(Object unused) { resetKey(); }

    // ---- numbers ----

    // A random number in [lo, hi], both ends included.
    public static int random(int lo, int hi) {
        return lo + (rng.nextInt() >>> 1) % (hi - lo + 1);
    }

    // v limited to [lo, hi]; lo wins when hi < lo (a map smaller than the view).
    public static int clamp(int v, int lo, int hi) {
        if (v > hi) {
            v = hi;
        }
        if (v < lo) {
            v = lo;
        }
        return v;
    }

    // Point (px, py) inside the rectangle; right and bottom edges excluded.
    public static boolean inRect(int px, int py, int rx, int ry, int rw, int rh) {
        return px >= rx && px < rx + rw && py >= ry && py < ry + rh;
    }

    public static boolean rectOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    // The index after cur in a list of count; at the end wrap to 0 or stay.
    public static int nextIndex(int cur, int count, boolean wrap) {
        if (cur + 1 < count) {
            return cur + 1;
        }
        return (wrap || count <= 0) ? 0 : count - 1;
    }

    // The index before cur; at 0 wrap to the last or stay.
    public static int prevIndex(int cur, int count, boolean wrap) {
        if (cur > 0) {
            return cur - 1;
        }
        return (wrap && count > 0) ? count - 1 : 0;
    }

    public static int wrapNext(int cur, int count, boolean wrap) { return nextIndex(cur, count, wrap); }

    public static int wrapPrev(int cur, int count, boolean wrap) { return prevIndex(cur, count, wrap); }

    // ---- drawing (on the frame's Graphics) ----

    // The whole image drawn with a Sprite transform.
    public static void drawFrame(Image img, int x, int y, int anchor, int transform) {
        screen.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    public static void drawFlipped(Image img, int x, int y, int anchor) {
        drawFrame(img, x, y, anchor, Sprite.TRANS_MIRROR_ROT180);
    }

    public static void drawMirrored(Image img, int x, int y, int anchor) {
        drawFrame(img, x, y, anchor, Sprite.TRANS_MIRROR);
    }

    public static void drawRotated(Image img, int x, int y, int transform) {
        drawFrame(img, x, y, Graphics.TOP | Graphics.LEFT, transform);
    }

    // The part (sx, sy, w, h) of the image drawn at (dx, dy).
    public static void drawRegion(Image img, int dx, int dy, int sx, int sy, int w, int h) {
        screen.drawRegion(img, sx, sy, w, h, Sprite.TRANS_NONE, dx, dy, Graphics.TOP | Graphics.LEFT);
    }

    // Fills the game's 128x160 screen.
    public static void fillBackground(int rgb) {
        screen.setColor(rgb);
        screen.fillRect(0, 0, 128, 160);
    }

    // ---- music ----

    // Plays track s looping at the current volume, stopping the one before;
    // the same track keeps playing; null stops the music.
    public static void playMusic(SpriteSheet s) {
        if (s == music) {
            return;
        }
        if (music != null) {
            music.stop();
        }
        music = s;
        if (s != null) {
            musicVolume = volume;
            s.play(volume);
        }
    }

    // Main menu entry 6: leave the game.
    public static void exit() {
        midlet.exit();
    }

    // ---- save store ----

    // Loads the save store from record 1 of RecordStore "save" (raw bytes,
    // the layout in the header above). A missing store reads as all zeros.
    // Calling it again keeps what is in memory.
    public static void init() {
        if (save != null) {
            return;
        }
        save = new byte[SAVE_SIZE];
        try {
            RecordStore rs = RecordStore.openRecordStore("save", true);
            if (rs.getNumRecords() > 0) {
                byte[] data = rs.getRecord(1);
                System.arraycopy(data, 0, save, 0, Math.min(data.length, SAVE_SIZE));
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            // no store: everything reads 0
        }
    }

    // Writes the save store back to its record; the store is closed even
    // when the write fails.
    public static void commit() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("save", true);
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, save, 0, SAVE_SIZE);
            } else {
                rs.addRecord(save, 0, SAVE_SIZE);
            }
        } catch (Exception e) {
            // the save is lost; the game goes on
        }
        try {
            rs.closeRecordStore();
        } catch (Exception e) {
            // the store did not open
        }
    }

    // Called after the purchase counters change: they are written through at
    // once (the frame loop repaints the canvas every frame anyway).
    public static void repaint() {
        commit();
    }

    // Element index of the field key.
    public static int readValue(int key, int index) {
        int width = key & 15;
        int at = (key >>> 4) + index * width;
        int v = 0;
        for (int i = 0; i < width; i++) {
            v = (v << 8) | (save[at + i] & 0xFF);
        }
        return v;
    }

    public static void writeValue(int value, int key, int index) {
        int width = key & 15;
        int at = (key >>> 4) + index * width;
        for (int i = width - 1; i >= 0; i--) {
            save[at + i] = (byte) value;
            value >>= 8;
        }
    }

    public static int readSave(int key, int index) { return readValue(key, index); }

    public static int getValue(int key, int index) { return readValue(key, index); }

    public static int getFlag(int key, int index) { return readValue(key, index); }

    public static int readInt(int key, int index) { return readValue(key, index); }

    public static void writeInt(int value, int key, int index) { writeValue(value, key, index); }

    public static void writeByte(int value, int key) { writeValue(value, key, 0); }
}
