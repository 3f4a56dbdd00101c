import org.junit.Test;

import static org.junit.Assert.assertEquals;

// ShopTest — the merchant's shops (buy equipment and potions, sell) and the
// village's forge.
public class ShopTest {

    @Test
    public void theMerchantSellsEquipmentAndPotionsAndBuysEquipmentBack() throws Exception {
        Rig.newGame();                          // 110 silver
        Rig.openShop(0);
        assertEquals("\1\2\3\4\5", Rig.party.craftList.toString());     // the level-1 equipment
        Rig.buy(2);                             // 铁剑 at level 5: 50
        assertEquals(60, Rig.party.silver);
        assertEquals("\3\1\5\0", Rig.party.itemRecords.toString());
        Rig.press(Rig.SOFT_R);
        Rig.openShop(1);
        Rig.buy(0);                             // 金创药: 18
        assertEquals(42, Rig.party.silver);
        assertEquals(1, Rig.party.itemCounts[4]);
        Rig.press(Rig.SOFT_R);
        Rig.openShop(2);
        Rig.buy(0);                             // sold for a quarter of 50
        assertEquals(54, Rig.party.silver);
        assertEquals(0, Rig.party.itemRecords.length());
    }

    @Test
    public void theForgeRaisesAGradeFor500Silver() throws Exception {
        Rig.newGame();
        Rig.walkTo(3, 9);
        Rig.walkTo(2, 9);
        Rig.press(Rig.FIRE);                    // 布衣 from the chest
        Rig.party.silver = 600;
        Rig.openMenu(1);                        // village
        assertEquals(10, Rig.view.mode);
        Rig.press(Rig.RIGHT);                   // the forge's tab
        Rig.press(Rig.FIRE);
        assertEquals(15, Rig.view.mode);        // "需要500两银子"
        Rig.press(Rig.FIRE);
        assertEquals("打造成功！", Rig.text());
        assertEquals(1, Rig.party.getItemField(0, 3));
        assertEquals(100, Rig.party.silver);
        Rig.framesUntilMode(10);
    }
}
