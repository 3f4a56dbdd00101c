import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// SaveTest — save at the save point, close, start again and load from the
// main menu: the game comes back from the RecordStore.
public class SaveTest {

    @Test
    public void aGameSavedAtTheSavePointLoadsAfterARestart() throws Exception {
        Rig.newGame();
        Rig.walkTo(3, 9);
        Rig.walkTo(2, 9);
        Rig.press(Rig.FIRE);                    // the chest
        Rig.walkTo(2, 2);                       // up into the save point
        assertEquals(18, Rig.view.mode);
        Rig.press(Rig.FIRE);                    // slot 1
        assertEquals("存储完成！", Rig.text());
        Rig.framesUntilMode(18);
        Rig.press(Rig.SOFT_R);
        assertTrue(Rig.inWorld());

        Rig.start(true);                        // closed and started again
        Rig.press(Rig.SOFT_R);
        Rig.press(Rig.FIRE);
        Rig.press(Rig.UP);
        Rig.press(Rig.FIRE);                    // "读取进度"
        assertEquals(22, Rig.screen());
        Rig.press(Rig.FIRE);
        assertTrue(Rig.inWorld());
        Character hero = Rig.hero();
        assertEquals(1, Level.mapId);
        assertEquals(2 * 16 + 8, hero.getX());
        assertEquals(3 * 16 + 8, hero.getY());
        assertEquals(110, Rig.party.silver);
        assertEquals("\2\5\1\0", Rig.party.itemRecords.toString());
        assertEquals(1, Level.chestOpened[1]);
        assertEquals(0, hero.skills[0]);
        assertEquals(1, hero.equipIds[0]);
        assertEquals(2, Rig.party.itemCounts[2]);
        assertTrue(Rig.view.characters[8].active);
    }
}
