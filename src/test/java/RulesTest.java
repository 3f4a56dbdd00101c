import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// RulesTest — the rules the jobs rest on: the save store's keys, text
// wrapping, damage, healing, experience and levels, script branching, loading
// from streams in pieces, and the error paths (too little silver, a full
// party, empty lists).
public class RulesTest {

    @Test
    public void saveStoreKeysNameBigEndianFieldsThatMeetExactly() throws Exception {
        Rig.start();                            // an empty store
        Device.writeValue(0x1234, 50, 0);       // silver of slot 1: bytes 3 and 4
        assertEquals(0x12, Device.readValue(3 << 4 | 1, 0));
        assertEquals(0x34, Device.readValue(4 << 4 | 1, 0));
        Device.writeValue(0xFFFF, 50, 2);       // silver of slot 3: bytes 7 and 8, unsigned
        assertEquals(65535, Device.readValue(50, 2));
        assertEquals(0, Device.readValue(1, 2));        // byte 2
        assertEquals(0, Device.readValue(145, 0));      // byte 9
        Device.writeValue(-3, 0x29044, 14);     // a purchase count: 4 bytes, signed
        assertEquals(-3, Device.readValue(0x29044, 14));
        assertEquals(0, Device.readValue(0x29044, 13));
        assertEquals(0, Device.readValue(0x29044, 15));
        Device.writeValue(150, 169892, 0);      // the last field ends the store
        assertEquals(150, Device.readValue(169892, 0));
    }

    private static int width(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 'A' || c > 'D') {
                w += Device.font.charWidth(c);
            }
        }
        return w;
    }

    @Test
    public void wrapTextFillsEachLineToTheWidthAndKeepsEveryCharacter() throws Exception {
        Rig.start();
        String text = "长老：云飞，村子东南的山洞里住着一只A妖王B，作恶多端。除掉它，把妖核带回来给我。"
                + "先去商人那里准备些装备吧，再去村子东南的山洞。妖王已除，回村找长老吧。终于走出了山洞……前面就是山洞的出口了。";
        byte[] lines = GameContext.wrapText(text, 108, 7);
        assertTrue(lines[0] > 7);               // more lines than expected: the table grows
        int at = 0;
        for (int k = 1; k <= lines[0]; k++) {
            String line = text.substring(at, at + lines[k]);
            at += lines[k];
            assertTrue(line, width(line) <= 108);           // colour marks have no width
            if (at < text.length()) {
                assertTrue(line, width(line + text.charAt(at)) > 108);
            }
        }
        assertEquals(text.length(), at);
        assertEquals(0, GameContext.wrapText("", 108, 7)[0]);
    }

    private static void assertHit(int plain, int hit) {
        assertTrue(hit + " for " + plain, hit == plain || hit == 2 * plain);   // twice on a critical hit
    }

    @Test
    public void damageIsAttackLessDefenceAtLeastOneAndSkillsIgnoreDefence() throws Exception {
        Rig.newGame();
        Rig.hero().hp = 500;                    // to outlast two blows
        Rig.party.startBattle(9, 1, 0, 0, 30);  // as script op 2: the boss at level 32
        Rig.framesUntilCommand();
        int hp = Rig.enemyHp(0);
        Rig.press(Rig.FIRE);                    // attack
        Rig.press(Rig.FIRE);                    // the boss
        Rig.framesUntilCommand();
        assertHit(1, hp - Rig.enemyHp(0));      // attack 16 below defence 34
        assertHit(38 - 4, 500 - Rig.party.heroHp[0]);   // the boss's blow on defence 4
        hp = Rig.enemyHp(0);
        Rig.press(Rig.LEFT);                    // skills
        Rig.press(Rig.FIRE);
        Rig.press(Rig.FIRE);                    // 剑气: power 10, 5 MP
        Rig.press(Rig.FIRE);
        Rig.framesUntilCommand();
        assertHit(16 + 10 + 3, hp - Rig.enemyHp(0));    // attack + power + magic
        assertEquals(15 - 5, Rig.party.heroMp[0]);
    }

    @Test
    public void experienceIsSharedAndEachLevelNeedsLevelTimes24Plus5UpTo15Unpaid() throws Exception {
        Rig.newGame();
        Character first = Rig.hero();
        Character second = Rig.view.characters[1];
        first.exp = 80;
        Rig.party.heroJoined[1] = Rig.party.heroInTeam[1] = 1;     // hero 1 fights along
        Rig.party.startBattle(8, 1, 0, 0, 1);   // a slime worth 32
        Rig.fireUntilWorld();
        assertEquals(3, first.level);           // 80 + 16: 29 for level 2, 53 for level 3
        assertEquals(14, first.exp);
        assertEquals(1, second.level);
        assertEquals(16, second.exp);

        Rig.party.heroInTeam[1] = 0;
        first.level = 15;
        first.exp = 380;                        // 365 needed for level 16
        Rig.party.startBattle(8, 1, 0, 0, 1);
        assertEquals(12, Rig.fireUntilOffer()); // "等级上限升至30级"
        assertEquals(15, first.level);
        assertEquals(0, first.exp);
        Rig.notPaid();
        assertTrue(Rig.inWorld());
        assertEquals(15, first.level);
    }

    @Test
    public void scriptsBranchOnConditionsJumpTablesAndCalls() throws Exception {
        Rig.start();
        Rig.loadScript(new int[][][] {
            {{24, 0, 1},                                            // v0 = 1
             {13, 0, 1, 1}, {24, 1, 5}, {14}, {24, 1, 50},         // v0 == 1: then, no else
             {13, 0, 0, 5}, {24, 2, 5}, {14}, {24, 2, 7},          // v0 > 5: else only
             {12, 1}, {24, 4, 1},                                  // call segment 1 and come back
             {44, 0, 3}, {24, 5, 10}, {24, 5, 20}, {24, 5, 30}, {45},  // entry v0 of three
             {44, 3, 2}, {24, 6, 1}, {24, 6, 2}, {45},             // v3 past a table of two
             {24, 7, 1}},
            {{24, 3, 9}},
            {{12, 1, 0}, {24, 8, 1}},                               // jump: no coming back
            {{12, 1}},                                              // a call ends its segment
            {{24, 8, 2}}});
        ScriptEngine task = Rig.view.task;
        task.startSegment(0);
        assertEquals("[1, 5, 7, 9, 1, 20, 0, 1, 0]", Arrays.toString(Arrays.copyOf(task.variables, 9)));
        assertFalse(task.running);
        task.startSegment(2);
        assertEquals(18, task.variables[3]);
        assertEquals(0, task.variables[8]);
        assertFalse(task.running);
        task.startSegment(3);
        assertEquals(27, task.variables[3]);
        assertEquals(0, task.variables[8]);     // the next segment does not run
        assertFalse(task.running);
    }

    @Test
    public void loadersReadStreamsThatArriveInPieces() throws Exception {
        Rig.newGame();
        ImageBank bank = new ImageBank('p', 96, 16);
        byte[] whole = (byte[]) Rig.get(bank, "rawData");
        Rig.set(ImageBank.class, bank, "stream", Rig.chunked(GameCanvas.openResource(String.class, "/p")));
        Method readIndex = ImageBank.class.getDeclaredMethod("readIndex", new Class[0]);
        readIndex.setAccessible(true);
        readIndex.invoke(bank, new Object[0]);
        assertArrayEquals(whole, (byte[]) Rig.get(bank, "rawData"));
        Level town = Rig.view.worldMap;
        Level again = new Level(Rig.view, Rig.chunked(Rig.view.fontImages.seek(0)), 0);
        Rig.view.fontImages.close();
        assertArrayEquals((byte[]) Rig.get(town, "tileTypes"), (byte[]) Rig.get(again, "tileTypes"));
        assertArrayEquals(town.triggerX, again.triggerX);
        assertArrayEquals(town.triggerH, again.triggerH);
    }

    @Test
    public void aHealingSkillHealsTheChosenAllyByTheCastersStats() throws Exception {
        Rig.newGame();
        Character caster = Rig.hero();
        Rig.view.characters[1].level = 10;      // hero 1 fights along, stronger
        Rig.party.heroJoined[1] = Rig.party.heroInTeam[1] = 1;
        Character.skillTarget[0] = 2;           // 剑气 heals one ally
        Rig.party.startBattle(8, 1, 0, 0, 1);
        for (int i = 0; i < 300 && Rig.battleMode() != 4; i++) {
            Rig.frames(1);
        }
        Rig.frames(3);
        Rig.press(Rig.FIRE);                    // hero 0 acts
        assertEquals(0, Rig.battleMode());
        Rig.party.heroHp[1] = 1;
        Rig.press(Rig.LEFT);                    // skills
        Rig.press(Rig.FIRE);
        Rig.press(Rig.FIRE);                    // 剑气
        Rig.press(Rig.RIGHT);                   // on hero 1
        Rig.press(Rig.FIRE);
        assertHit(caster.attack() + 10 + caster.magic(), ((int[]) Rig.get(Rig.party, "hitValues"))[1]);
    }

    @Test
    public void withTooLittleSilverTheShopAndTheForgeRefuse() throws Exception {
        Rig.newGame();
        Rig.party.silver = 10;
        Rig.openShop(0);
        Rig.press(Rig.FIRE);
        Rig.press(Rig.FIRE);                    // 木剑 for 50
        assertEquals("你的银子不够", Rig.text());
        assertEquals(0, Rig.party.itemRecords.length());
        Rig.framesUntilMode(16);
        Rig.press(Rig.SOFT_R);
        Rig.walkTo(3, 9);
        Rig.walkTo(2, 9);
        Rig.press(Rig.FIRE);                    // 布衣 from the chest
        Rig.openMenu(1);
        Rig.press(Rig.RIGHT);                   // the forge
        Rig.press(Rig.FIRE);
        assertEquals("打造需要５００两银子，您的钱不够", Rig.text());
        assertEquals(0, Rig.party.getItemField(0, 3));
        assertEquals(10, Rig.party.silver);
    }

    @Test
    public void aFourthHeroJoinsButTheFullBattlePartyStaysAtThree() throws Exception {
        Rig.newGame();
        Rig.loadScript(new int[][][] {{{42, 1, 1}, {42, 2, 1}, {42, 3, 1}}});
        Rig.view.task.startSegment(0);
        assertEquals("[1, 1, 1, 1, 0, 0, 0, 0]", Arrays.toString(Rig.party.heroJoined));
        assertEquals("[1, 1, 1, 0, 0, 0, 0, 0]", Arrays.toString(Rig.party.heroInTeam));
    }

    @Test
    public void emptyListsTakeNoChoice() throws Exception {
        Rig.newGame();                          // no equipment in the bag
        Rig.openShop(2);
        Rig.press(Rig.FIRE);
        assertEquals(16, Rig.view.mode);        // nothing to sell: no confirm
        Rig.press(Rig.SOFT_R);
        Rig.openMenu(0);
        Rig.press(Rig.FIRE);                    // weapons in the bag: none
        assertEquals(13, Rig.view.mode);
        Rig.press(Rig.FIRE);
        assertEquals(13, Rig.view.mode);
        assertEquals(1, Rig.hero().equipIds[0]);
    }

    @Test
    public void theForgeWithNothingToForgeTakesNoChoice() throws Exception {
        Rig.newGame();
        Rig.openMenu(1);
        Rig.press(Rig.RIGHT);
        Rig.press(Rig.FIRE);
        assertEquals(10, Rig.view.mode);
    }
}
