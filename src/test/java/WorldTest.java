import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// WorldTest — a new game and the town: walking, walls, the merchant's
// dialogue with its choice, a chest, the party and equipment screens.
public class WorldTest {

    @Test
    public void newGameRunsItsScriptAndPutsTheHeroOnTheTown() throws Exception {
        Rig.toMenu();
        Rig.press(Rig.FIRE);                    // "新游戏"
        assertEquals(16, Rig.screen());
        assertEquals("第一章　山洞妖王", Rig.text());
        Rig.fireUntilWorld();
        Character hero = Rig.hero();
        assertEquals(1, Level.mapId);
        assertEquals(5 * 16 + 8, hero.getX());
        assertEquals(9 * 16 + 8, hero.getY());
        assertEquals(0, hero.getDirection());
        assertEquals(110, Rig.party.silver);
        assertEquals(1, hero.equipIds[0]);      // 木剑
        assertEquals(0, hero.skills[0]);        // 剑气, learned by the script
        assertEquals(2, Rig.party.itemCounts[0]);
        assertEquals(3, Rig.party.weatherType);   // rain
        Character merchant = Rig.view.characters[8];
        assertTrue(merchant.active);
        assertEquals(10, merchant.kind);
        assertEquals(5 * 16 + 8, merchant.getX());
        assertEquals(11, Rig.view.characters[9].kind);
    }

    @Test
    public void theHeroWalksATileInFourFramesAndStopsAtTheWall() throws Exception {
        Rig.newGame();
        Rig.hold(Rig.RIGHT, 4);
        assertEquals(6 * 16 + 8, Rig.hero().getX());
        Rig.hold(Rig.DOWN, 30);                 // the wall ring's bottom row is 13
        assertEquals(12 * 16 + 8, Rig.hero().getY());
        assertEquals(0, Rig.hero().state);
        assertTrue(Rig.inWorld());
        assertEquals(1, Level.mapId);
    }

    @Test
    public void theMerchantsChoiceOpensTheChosenShop() throws Exception {
        Rig.newGame();
        Rig.walkTo(5, 4);
        assertEquals(1, Rig.view.mode);
        assertEquals("商人：欢迎光临！客官要点什么？", Rig.text());
        for (int i = 0; i < 10 && Rig.view.mode == 1; i++) {
            Rig.press(Rig.FIRE);
        }
        assertEquals(29, Rig.view.mode);
        Rig.press(Rig.DOWN);
        Rig.press(Rig.FIRE);                    // "购买药品"
        assertEquals(16, Rig.view.mode);
        assertEquals(1, Rig.view.shopMode);
        assertEquals("\4\5", Rig.party.craftList.toString());
        Rig.press(Rig.SOFT_R);
        assertTrue(Rig.inWorld());
        assertEquals(6 * 16 + 8, Rig.hero().getY());    // put back outside the zone
    }

    @Test
    public void aChestGivesItsItemOnce() throws Exception {
        Rig.newGame();
        Rig.walkTo(3, 9);
        Rig.walkTo(2, 9);
        assertEquals(19, Rig.view.mode);
        Rig.press(Rig.FIRE);
        assertTrue(Rig.inWorld());
        assertEquals("\2\5\1\0", Rig.party.itemRecords.toString());     // 布衣, level 1, grade 0
        assertEquals(1, Level.chestOpened[1]);
        Rig.walkTo(3, 9);
        Rig.walkTo(2, 9);
        assertTrue(Rig.inWorld());
        assertEquals(2 * 16 + 8, Rig.hero().getX());
        assertEquals(4, Rig.party.itemRecords.length());
    }

    @Test
    public void aRoleOfThePartyChangesItsWeaponAndTheOldOneGoesToTheBag() throws Exception {
        Rig.newGame();
        Rig.openShop(0);
        Rig.buy(2);                             // 铁剑
        Rig.press(Rig.SOFT_R);
        Rig.party.heroJoined[2] = 1;            // hero 2 has joined, as script op 42 does
        Rig.openMenu(0);                        // equipment
        assertEquals(9, Rig.view.mode);
        Rig.press(Rig.RIGHT);                   // the next role that joined
        assertEquals(2, Rig.view.selectedRole);
        Rig.press(Rig.LEFT);
        assertEquals(0, Rig.view.selectedRole);
        Rig.press(Rig.FIRE);                    // the weapon slot: weapons in the bag
        assertEquals(13, Rig.view.mode);
        Rig.press(Rig.FIRE);
        assertEquals(9, Rig.view.mode);
        Character hero = Rig.hero();
        assertEquals(3, hero.equipIds[0]);
        assertEquals(5, hero.equipLevels[0]);
        assertEquals("\1\0\1\0", Rig.party.itemRecords.toString());     // 木剑 back in the bag
        assertEquals(10 + 8 + 5 + 1, hero.attack());
    }

    @Test
    public void theEldersQuestIsTakenDoneByTheBossAndRewarded() throws Exception {
        Rig.newGame();
        Rig.walkTo(8, 4);                       // the elder gives the quest
        Rig.fireUntilWorld();
        assertEquals(1, Rig.party.questStates[0]);
        Rig.walkTo(9, 11);
        Rig.walkTo(9, 12);                      // into the cave
        Rig.framesUntilWorld();
        Rig.walkTo(2, 8);
        Rig.walkTo(4, 8);
        Rig.walkTo(4, 7);                       // the boss, who drops the quest item
        Rig.fireUntilResults();
        Rig.press(Rig.FIRE, 2);                 // the results: past the hero and the silver
        assertEquals(4, Rig.get(Rig.party, "scrollIndex"));    // the quest item's row
        Rig.fireUntilWorld();
        assertEquals(2, Rig.party.questStates[0]);
        assertEquals(110 + 80 + 100, Rig.party.silver);
        Rig.walkTo(2, 13);
        Rig.walkTo(2, 14);                      // back to the town
        Rig.framesUntilWorld();
        Rig.walkTo(8, 4);                       // the elder rewards it once
        Rig.fireUntilWorld();
        assertEquals(4, Rig.party.questStates[0]);
        assertEquals(110 + 80 + 100 + 500, Rig.party.silver);
        assertEquals(4, Rig.party.getItemField(Rig.party.itemRecords.length() / 4 - 1, 0));    // 皮靴
    }
}
