import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// PurchaseTest — the purchase points: each offer's dialog with the billing
// stand-in not paying, and the story gate paid by the test's own call.
// (Purchase 14 is in BattleTest, 12 with the level cap in RulesTest.)
public class PurchaseTest {

    @Test
    public void theShopsOffersAreNotPaidAndGiveNothing() throws Exception {
        Rig.newGame();
        Rig.press(Rig.SOFT_L);                  // "商城"
        assertEquals(23, Rig.view.mode);
        int[] ids = {3, 4, 5, 6, 7, 8, 9};      // row 3 offers a level for all below level 15
        for (int row = 0; row < ids.length; row++) {
            Rig.press(Rig.FIRE);
            assertEquals(ids[row], Rig.offer());
            Rig.notPaid();
            assertEquals(0, Rig.purchases(ids[row]));
            assertEquals(23, Rig.view.mode);
            Rig.press(Rig.DOWN);
        }
        assertEquals(7, Rig.failedPurchases());
        assertEquals(110, Rig.party.silver);
        assertEquals(1, Rig.hero().level);
    }

    @Test
    public void theHorseAndTheMenuSaveAreOfferedAndDeclined() throws Exception {
        Rig.newGame();
        Rig.press(57);                          // key 9: ride
        assertEquals(5, Rig.offer());
        Rig.press(Rig.SOFT_R);                  // "返回"
        assertEquals(0, Overlay.timer);
        assertFalse(Rig.view.riding);
        assertTrue(Rig.inWorld());
        Rig.openMenu(2);                        // system menu
        assertEquals(12, Rig.view.mode);
        Rig.press(Rig.FIRE);                    // "保存进度"
        assertEquals(4, Rig.offer());
        Rig.press(Rig.SOFT_R);
        assertEquals(12, Rig.view.mode);        // no save menu
        assertEquals(2, Rig.failedPurchases());
    }

    @Test
    public void theLockedChestIsOfferedAndStaysShutUnpaid() throws Exception {
        Rig.newGame();
        Rig.walkTo(10, 6);
        Rig.walkTo(10, 4);                      // the chest there is locked
        assertEquals(15, Rig.offer());          // "开启上锁的宝箱"
        Rig.notPaid();
        assertTrue(Rig.inWorld());
        assertEquals(0, Level.chestOpened[1]);
        assertEquals(0, Rig.party.itemCounts[1]);
    }

    @Test
    public void theGateAbortsItsScriptUnpaidAndLeadsToTheEndingPaid() throws Exception {
        Rig.toBoss();
        Rig.fireUntilWorld();                   // the boss falls, the door opens
        Rig.walkTo(6, 4);
        Rig.walkTo(3, 4);
        Rig.walkTo(3, 2);
        assertEquals(1, Rig.fireUntilOffer());  // "开启第二章剧情"
        Rig.notPaid();
        assertTrue(Rig.inWorld());              // the script was aborted
        assertEquals(4 * 16 + 8, Rig.hero().getY());
        assertEquals(0, Rig.purchases(1));
        Billing.setPaid(true);
        try {
            Rig.walkTo(3, 2);
            assertEquals(1, Rig.fireUntilOffer());
            Rig.press(Rig.FIRE);
            assertEquals(0, Overlay.timer);
            assertEquals(1, Rig.purchases(1));
            assertTrue(Rig.view.task.running); // the script goes on
        } finally {
            Billing.setPaid(false);
        }
        for (int i = 0; i < 40 && Rig.view.mode != 22; i++) {
            Rig.press(Rig.FIRE);
        }
        assertEquals(22, Rig.view.mode);        // "全剧终"
        Rig.press(Rig.SOFT_R);
        assertEquals(0, Rig.screen());
    }
}
