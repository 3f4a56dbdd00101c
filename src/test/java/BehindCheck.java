import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;

// BehindCheck — test helper that starts the game where a passed licence
// splash leaves it, without the publisher's /_bb (which this project neither
// has nor makes): it sets GameCanvas's private statics as the splash would
// (startCount >= 1, checkKey0/4/9 passing), then creates Gamelet in its own
// MIDlet context and runs initialize() and launch() as GameCanvas.runGamelet does.
// main() does that inside MicroEmulator's window, for trying the game by hand.
public final class BehindCheck {

    static void passSplash() throws Exception {
        Method hash = GameCanvas.class.getDeclaredMethod("hashString", new Class[] {String.class});
        hash.setAccessible(true);
        int h = ((Integer) hash.invoke(null, new Object[] {"0"})).intValue();
        String[] strings = new String[20];
        java.util.Arrays.fill(strings, "0");
        set("strings", strings);
        set("startTime", new Long(0));
        set("key4", new Integer(h));
        set("key16", new Integer(h));
        set("key9", new Long(h));
        set("startCount", new Integer(1));
    }

    private static void set(String name, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    // A Gamelet in a MIDlet context of its own, past the splash.
    static Gamelet newGamelet() throws Exception {
        MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        emulator.getRecordStoreManager().init(emulator);       // as a started MIDlet's store
        MIDletContext context = new MIDletContext();
        MIDletBridge.setThreadMIDletContext(context);
        Gamelet gamelet = new Gamelet();
        MIDletBridge.registerMIDletContext(context);
        MIDletBridge.setCurrentMIDlet(gamelet);
        set("midlet", gamelet);
        passSplash();
        return gamelet;
    }

    public static void main(String[] args) throws Exception {
        new Thread() {
            public void run() {
                org.microemu.app.Main.main(new String[] {"--usesystemclassloader", "--rms", "file", "--resizableDevice", "128", "160"});
            }
        }.start();
        Thread.sleep(3000);
        Gamelet gamelet = newGamelet();
        gamelet.initialize();
        gamelet.launch();
    }
}
