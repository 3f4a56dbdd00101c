import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// SpriteSheet — a background music track (GameScreen.music), played by
// Device.playMusic(sheet) looping at Device.volume and stopped by
// Device.playMusic(null).
//
// Resource "/bgm<track>.mid", a standard MIDI file, read whole by the
// constructor; the player is made on the first play. Where the machine has
// no sound device play/setVolume fail quietly and the game stays silent.
// ---------------------------------------------------------------------------
public final class SpriteSheet {

    private byte[] midi;                    // the MIDI file
    private Player player;                  // made on first play
    private boolean on;                     // between play() and stop()

    public SpriteSheet(int track) throws IOException {
        InputStream in = GameCanvas.openResource("".getClass(), "/bgm" + track + ".mid");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        midi = out.toByteArray();
    }

    // Loop the track at volume 0..100; 0 = silent.
    public final void play(int volume) {
        on = true;
        setVolume(volume);
    }

    public final void stop() {
        on = false;
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Throwable e) {
        }
    }

    // 0 silences the track; a later non-zero volume resumes it if playing.
    public final void setVolume(int volume) {
        if (!on) {
            return;
        }
        try {
            if (volume == 0) {
                if (player != null) {
                    player.stop();
                }
                return;
            }
            if (player == null) {
                Player created = Manager.createPlayer(new ByteArrayInputStream(midi), "audio/midi");
                created.realize();
                created.setLoopCount(-1);
                player = created;
            }
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume);
            }
            player.start();
        } catch (Throwable e) {
            on = false;                     // no sound here: stay silent
        }
    }
}
