import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

// MenusTest — the screens around the game: sound prompt, loading, title,
// main menu, help, volume, pause and exit.
public class MenusTest {

    private static int menuIndex() throws Exception {
        return ((Integer) Rig.get(Rig.game, "menuIndex")).intValue();
    }

    @Test
    public void startGoesFromTheSoundPromptThroughTheTitleToTheMenu() throws Exception {
        Rig.start();
        Rig.press(Rig.FIRE);                    // "打开": sound on
        assertEquals(100, Device.volume);
        assertEquals(0, Rig.screen());
        Rig.press(48);                          // any key
        assertEquals(2, Rig.screen());
        assertEquals(1, menuIndex());           // "新游戏"
        Rig.press(Rig.UP, 2);                   // past "读取进度" round to "退出"
        assertEquals(5, menuIndex());
    }

    @Test
    public void theLoadingScreenLoadsEveryTableAStepAFrame() throws Exception {
        Rig.start();
        GameScreen.requestState(9);
        Rig.frames(8);
        assertEquals(7, Rig.get(Rig.game, "loadStep"));
        GameView engine = (GameView) Rig.get(Rig.game, "engine");
        assertEquals(Rig.view.labelTable.size, engine.labelTable.size);
        assertEquals(Rig.view.descTable.size, engine.descTable.size);
    }

    @Test
    public void helpPagesForwardAndBackAndReturns() throws Exception {
        Rig.toMenu();
        Rig.press(Rig.DOWN, 2);
        Rig.press(Rig.FIRE);                    // "帮助": 20 lines, two pages
        assertEquals(4, Rig.screen());
        Rig.press(Rig.RIGHT, 2);
        assertEquals(1, Rig.get(Rig.game, "pageIndex"));
        Rig.press(Rig.LEFT, 2);
        assertEquals(0, Rig.get(Rig.game, "pageIndex"));
        Rig.press(Rig.SOFT_R);
        assertEquals(2, Rig.screen());
    }

    @Test
    public void volumeStepsByTwentyWithinItsRangeAndTheMusicFollows() throws Exception {
        Rig.toMenu();                           // sound off: volume 0
        Rig.press(Rig.DOWN);
        Rig.press(Rig.FIRE);                    // "设置"
        assertEquals(8, Rig.screen());
        Rig.press(Rig.RIGHT, 6);
        assertEquals(100, Device.volume);
        Rig.press(Rig.LEFT);
        assertEquals(80, Device.volume);
        assertEquals(80, Rig.get(Device.class, null, "musicVolume"));
        Rig.press(Rig.FIRE);
        assertEquals(2, Rig.screen());
    }

    @Test
    public void pauseResumesTheGameOrLeavesToTheMenuAndExitEndsTheMidlet() throws Exception {
        Rig.newGame();
        Method hide = Canvas.class.getDeclaredMethod("hideNotify", new Class[0]);
        hide.setAccessible(true);
        hide.invoke(Device.canvas, new Object[0]);  // a call takes the screen
        Rig.frames(1);
        assertEquals(6, Rig.screen());
        Rig.press(Rig.FIRE);                    // "继续"
        assertTrue(Rig.inWorld());
        assertEquals(152, Rig.hero().getY());
        Rig.midlet.pauseApp();
        assertNull(Device.music);
        hide.invoke(Device.canvas, new Object[0]);
        Rig.frames(1);
        Rig.press(Rig.SOFT_R);                  // "退出" to the main menu
        assertEquals(2, Rig.screen());
        Rig.press(Rig.UP, 2);
        Rig.press(Rig.FIRE);                    // "退出"
        assertEquals(Boolean.TRUE, Rig.get(MIDlet.class, Rig.midlet, "destroyed"));
    }
}
