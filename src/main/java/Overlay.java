import java.io.IOException;

import javax.microedition.lcdui.Graphics;

// Overlay — the game's purchase dialog (GameScreen.overlay). While timer > 0
// GameScreen paints only the overlay, so the game stands still; paint() also
// reads the keys.
//
//   phase 0  the offer: what purchase id buys; left "确定" asks the billing
//            service (stubs/Billing stand-in) to pay, right "返回" declines.
//            Paid → close, GameScreen.onMenuKey(id); back → onOtherKey(id).
//   phase 1  "payment failed" notice; any key → onOtherKey(id) (it closes).
//   phase 6  the "more games" page of the main menu; "返回" (-7) closes.
// ---------------------------------------------------------------------------
public final class Overlay {

    static int timer;                       // > 0: open, frames shown
    int phase;
    private GameScreen owner;
    private GameContext texts;              // 0..15 offers, 16.. "more games" lines
    private int id;                         // purchase on offer

    public Overlay(GameScreen owner) {
        this.owner = owner;
    }

    /**
     * Record 0 of 'r', read before the other tables, as one GameContext:
     *   entries 0..15  the text of what purchase id N buys
     *   entries 16..   the lines of the "more games" page
     */
    public final void load(ImageBank loader) throws IOException {
        texts = new GameContext(loader.nextStream());
    }

    // 0 closes; any other value opens the overlay in the phase already set
    // (GameScreen sets phase 6 and calls show(0x4405)).
    public static void show(int v) {
        timer = v == 0 ? 0 : 1;
    }

    // Open the dialog for purchase id (the booleans are always false).
    public final void show(int id, boolean unused1, boolean unused2) {
        this.id = id;
        phase = 0;
        timer = 1;
        Device.clearKeys(null);             // the key that opened it is used
    }

    public final void request(int id, boolean unused1, boolean unused2) {
        show(id, unused1, unused2);
    }

    public final void showOverlay(int id, boolean unused1, boolean unused2) {
        show(id, unused1, unused2);
    }

    public final void paint(Graphics g) {
        timer++;
        int key = Device.keyCode;
        g.setColor(0);
        g.fillRect(0, 0, 128, 160);
        g.setColor(0xE3D9B1);
        if (phase == 6) {
            g.fillRect(0, 0, 128, 160);
            g.setColor(0x4E0606);
            for (int i = 16; i < texts.size; i++) {
                g.drawString(texts.get(i), 10, 7 + (i - 16) * 13, 20);
            }
            GameScreen.drawRightKey("返回", 0x4E0606);
            if (key == -7) {
                Device.clearKeys(null);
                show(0);
            }
            return;
        }

        String text = phase == 0 ? texts.get(id) : "支付失败";
        byte[] lines = GameContext.wrapText(text, 108, 7);
        int height = lines[0] * 13 + 14;
        int top = (144 - height) >> 1;
        g.fillRect(4, top, 120, height);
        g.fillRect(0, 144, 128, 15);
        g.setColor(0x4E0606);
        g.drawRect(4, top, 119, height - 1);
        int offset = 0;
        for (int k = 0; k < lines[0]; k++) {
            g.drawSubstring(text, offset, lines[k + 1], 10, top + 7 + k * 13, 20);
            offset += lines[k + 1];
        }
        GameScreen.drawRightKey("返回", 0x4E0606);
        if (phase != 0) {
            if (key != 0x0FFFFFFF) {
                Device.clearKeys(null);
                owner.onOtherKey(id);
            }
            return;
        }
        GameScreen.drawLeftKey("确定", 0x4E0606);
        switch (key) {
            case -6:
            case -5:
            case 53:
                Device.clearKeys(null);
                if (Billing.pay(id)) {
                    show(0);
                    owner.onMenuKey(id);
                } else {
                    phase = 1;
                }
                break;
            case -7:
                Device.clearKeys(null);
                owner.onOtherKey(id);
                break;
        }
    }
}
