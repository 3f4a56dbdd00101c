import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// ---------------------------------------------------------------------------
// Gamelet — the game's MIDlet.
//
// Start: startApp shows the publisher's splash (GameCanvas), once only: its
// constructor resets the splash clock the licence checks use. When the
// splash is done, GameCanvas.runGamelet calls initialize() (Device, the
// GameScreen, all resources) and launch() (the game's canvas, the sound
// prompt, the frame loop).
//
// Frame loop (run): every FRAME_MS, GameScreen.applyScreenChange() then a
// repaint of Device's canvas, whose paint runs GameScreen.paint and resets
// the frame's key. pauseApp / destroyApp stop the loop and the music; a later
// startApp shows the canvas again and resumes both. The main menu's exit
// entry (Device.exit) ends through exit().
// ---------------------------------------------------------------------------
public final class Gamelet extends MIDlet implements Runnable {

    private static final int FRAME_MS = 64;     // one frame, as the splash

    private GameCanvas splash;                  // the splash, made once
    private GameScreen game;                    // null until initialize()
    private boolean launched;                   // launch() has run
    private volatile Thread loop;               // the running frame loop
    private SpriteSheet pausedMusic;            // track to resume after a pause

    protected void startApp() {
        if (splash == null) {
            splash = new GameCanvas(this, 0);
            splash.startGame();
        } else if (launched) {
            Display.getDisplay(this).setCurrent(Device.canvas);
            Device.playMusic(pausedMusic);
            startLoop();
        } else {
            Display.getDisplay(this).setCurrent(splash);
        }
    }

    protected void pauseApp() {
        stop();
    }

    protected void destroyApp(boolean unconditional) {
        stop();
    }

    // Called by GameCanvas.runGamelet when the splash is done.
    void initialize() throws IOException {
        Device device = new Device();
        game = new GameScreen(device);
        Device.game = game;
        Device.midlet = this;
        game.loadResources();
        game.loadImages();
    }

    // Called by GameCanvas.runGamelet after initialize().
    void launch() {
        Display.getDisplay(this).setCurrent(Device.canvas);
        GameScreen.requestState(7);
        launched = true;
        startLoop();
    }

    // The exit entry of the main menu.
    void exit() {
        destroyApp(true);
        notifyDestroyed();
    }

    public void run() {
        while (loop == Thread.currentThread()) {
            long started = System.currentTimeMillis();
            game.applyScreenChange();
            Device.canvas.repaint();
            Device.canvas.serviceRepaints();
            long spent = System.currentTimeMillis() - started;
            if (spent < FRAME_MS) {
                try {
                    Thread.sleep(FRAME_MS - spent);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    private void startLoop() {
        loop = new Thread(this);
        loop.start();
    }

    // Stops the frame loop and the music, remembering the track.
    private void stop() {
        if (loop != null) {
            pausedMusic = Device.music;
        }
        loop = null;
        Device.playMusic(null);
    }
}
