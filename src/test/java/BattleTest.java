import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// BattleTest — a battle won on the map and a battle lost in a script.
public class BattleTest {

    @Test
    public void aSlimeBeatenGivesExperienceALevelAndSilver() throws Exception {
        Rig.toCave();
        Character slime = Rig.view.characters[16];
        Rig.meet(slime);
        Rig.fireUntilResults();                 // attack until it falls
        Rig.press(Rig.FIRE);                    // the results: past the hero's row
        Rig.frames(10);
        assertEquals(1, Rig.get(Rig.party, "scrollIndex"));    // the silver row stays
        Rig.fireUntilWorld();
        Character hero = Rig.hero();
        assertEquals(2, hero.level);            // 32 experience, 29 needed at level 1
        assertEquals(3, hero.exp);
        assertEquals(110 + 15, Rig.party.silver);
        assertFalse(slime.active);
    }

    @Test
    public void aBattleLostWithoutPayingEndsTheGame() throws Exception {
        Rig.toBoss();
        Rig.hero().hp = 1;                      // a hero near death meets the boss
        assertEquals(14, Rig.fireUntilOffer()); // "原地复活继续战斗"
        Rig.notPaid();
        assertEquals(20, Rig.view.mode);        // game over
        assertEquals(1, Rig.failedPurchases());
        assertEquals(0, Rig.purchases(14));
        Rig.press(Rig.SOFT_R);                  // "重新来过"
        assertEquals(2, Rig.screen());
        assertTrue(Rig.view.task.running);      // the boss's script never went on
    }
}
