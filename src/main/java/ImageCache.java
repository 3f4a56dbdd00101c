import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

// ImageCache — one name, two roles:
//
//   1. A battle effect animation (GameScreen.loadImages: 's' records 41-67,
//      GameView.imageCaches[slot]). GameCanvas starts it with frame = 0 and
//      calls nextFrame() once per shown frame; nextFrame() draws the frame on
//      Device.screen where the effect data places it and advances.
//   2. A rectangle in map pixels (Level.canWalk/checkEvent/checkEnemyContact,
//      Character.target/pathStep): x, y, w, h and intersects().
// ---------------------------------------------------------------------------
public final class ImageCache {

    public int x;                           // rectangle (role 2)
    public int y;
    public int w;
    public int h;

    public int frame;                       // next frame to draw (role 1)
    private Image[] images;
    private byte[] dx;
    private byte[] dy;

    public ImageCache(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    /**
     * Read a whole effect record (the next seek on the bank closes the stream).
     *
     *   u8 frames
     *   frames x { s8 dx, s8 dy, u16 len, len bytes PNG }
     *
     * Frame k is drawn centred at (64 + dx, 80 + dy).
     */
    public ImageCache(DataInputStream in, int recordId, GameView view) throws IOException {
        int frames = in.readUnsignedByte();
        images = new Image[frames];
        dx = new byte[frames];
        dy = new byte[frames];
        for (int i = 0; i < frames; i++) {
            dx[i] = in.readByte();
            dy[i] = in.readByte();
            byte[] png = new byte[in.readUnsignedShort()];
            in.readFully(png);
            images[i] = Image.createImage(png, 0, png.length);
        }
    }

    public final boolean intersects(int x, int y, int w, int h) {
        return x < this.x + this.w && this.x < x + w && y < this.y + this.h && this.y < y + h;
    }

    public final int frameCount() {
        return images.length;
    }

    /**
     * Draw the current frame and advance. Returns true once the last frame
     * has been drawn; the animation is then back at frame 0 for its next use.
     * A frame is centred on the battle field's centre (64, 80) moved by its (dx, dy).
     */
    public final boolean nextFrame() {
        if (frame < images.length) {
            Device.screen.drawImage(images[frame], 64 + dx[frame], 80 + dy[frame], 3);
        }
        if (++frame < images.length) {
            return false;
        }
        frame = 0;
        return true;
    }
}
