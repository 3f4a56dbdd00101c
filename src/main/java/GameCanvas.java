import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

    public GameCanvas(MIDlet dlet, int unused) {
        frameDelay = 64;
        totalTime = 0x800;
        startTime = 0L;
        midlet = dlet;
        loadAssets();
        Display.getDisplay(midlet).setCurrent(this);
    }

    public void run() {
        while (startTime < totalTime) {
            if (!isShown()) {
                continue;
            }
            long started = System.currentTimeMillis();
            tick();
            repaint();
            serviceRepaints();
            int spent = (int) (System.currentTimeMillis() - started);
            if (spent < frameDelay) {
                try {
                    Thread.sleep(frameDelay - spent);
                } catch (Exception ex) {
                }
                startTime += frameDelay;
            } else {
                startTime += frameDelay;
            }
        }
        incrementStarted();
        try {
            runGamelet();
        } catch (Exception ex) {
        }
    }

    public void startGame() {
        new Thread(this).start();
    }

    public void paint(Graphics graphics) {
        if (startCount < 1) {
            if (logoPaintCount < 20) {
                strings[logoPaintCount] = decodeString(strings[logoPaintCount]);
                logoPaintCount++;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            graphics.setColor(0xffffff);
            if (logoImage != null) {
                graphics.drawImage(logoImage, getWidth() / 2, getHeight() / 2, 3);
            }
            return;
        }
    }

    GameView view;

    public final void loadMap(DataInputStream stream) {
        try {
            mapCount = stream.readByte();
            mapTypes = new byte[mapCount];
            mapOffsets = new short[mapCount];
            for (int i = 0; i < mapCount; i++) {
                mapTypes[i] = stream.readByte();
                mapOffsets[i] = eventDataLen;
                eventDataLen += mapTypes[i];
            }

            resetEvents();
            eventData = new byte[eventDataLen << 1];
            stream.readFully(eventData);
            return;
        } catch (Exception ex) {
            return;
        }
    }

    public final void resetEvents() {
        eventFlags = null;
        eventFlags = new byte[eventDataLen];
        for (int i = 0; i < eventDataLen; i++) {
            eventFlags[i] = 1;
        }
    }

    // Quest table, 'r' record 2:
    //   u8 questCount; questCount x { 4 x (s8 goalFlags, goalA, goalItem, goalC, goalD); s8 questRewardType; s16 questReward }
    // Every quest starts in state 0 (offered).
    public final void loadQuests(DataInputStream stream) {
        try {
            questCount = stream.readUnsignedByte();
            goalFlags = new byte[questCount << 2];
            goalA = new byte[questCount << 2];
            goalItem = new byte[questCount << 2];
            goalC = new byte[questCount << 2];
            goalD = new byte[questCount << 2];
            questStates = new int[questCount];
            questRewardType = new byte[questCount];
            questReward = new short[questCount];
            for (int i = 0; i < questCount; i++) {
                for (int j = 0; j < 4; j++) {
                    int idx = (i << 2) + j;
                    goalFlags[idx] = stream.readByte();
                    goalA[idx] = stream.readByte();
                    goalItem[idx] = stream.readByte();
                    goalC[idx] = stream.readByte();
                    goalD[idx] = stream.readByte();
                }
                questRewardType[i] = stream.readByte();
                questReward[i] = stream.readShort();
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    private int mapCount;
    public byte[] mapTypes;
    public short[] mapOffsets;
    public byte[] eventData;
    public byte[] eventFlags;
    public int silver;

    public final void giveReward(int index) {
        short amount = questReward[index];
        switch (questRewardType[index]) {
            case 0:
                view.showMessage(new StringBuffer().append("\u5956\u52B1\u94F6\u5B50").append(amount).append("\u4E24").toString(), 1);
                break;

            case 1:
                view.showMessage(new StringBuffer().append("\u5956\u52B1\u94F6\u5B50").append(amount).append("\u4E24").toString(), 1);
                break;

            case 2:
                view.showMessage(new StringBuffer().append("\u5956\u52B1\u7ECF\u9A8C").append(amount).toString(), 1);
                break;

            case 4:
                view.task.step();
                break;

            default:
                break;
        }
        questStates[index] = 4;
    }

    private short eventDataLen;
    public int questCount;
    public byte[] goalA;
    public byte[] goalItem;
    public byte[] goalC;
    public byte[] goalD;
    public byte[] goalFlags;
    public int[] questStates;
    public byte[] questRewardType;
    public short[] questReward;
    private StringBuffer[] logBuffers;

    public GameContext equipNames;
    public GameContext itemNames;

    private int itemCount;
    public int potionCount;

    public static short[] itemAttack;
    public static short[] itemDefense;
    public static short[] itemPowerC;
    public static short[] itemPowerD;
    private static short[] itemBonus;
    public static byte[] itemCrit;
    public static byte[] itemMagic;
    private static byte[] itemType;
    public static byte[] itemLevel;
    private static byte[] itemSlot;
    private static short[] potionHp;
    private static short[] potionMp;
    private static short[] potionExtra;
    private static byte[] potionType;
    public static byte[] potionPrice;
    private static byte[] potionFlag; // 0=single, 1=all
    private int questItemStart;

    private boolean battlePending;

    private byte[] enemyIds;
    private int[] enemyHp;
    private byte[] enemyLevels;
    private byte[] enemyState;
    private boolean[] enemyActed;
    public byte[] heroJoined;
    public byte[] heroInTeam;
    public byte[] heroItems;
    public byte[] heroIds;
    public int[] heroHp;
    public int[] heroMp;
    private byte[] heroState;
    public byte[] heroAlive;
    private boolean[] heroActed;
    public int heroIndex;
    private int[] expGain;
    private byte[] oldLevels;
    private byte[] newLevels;
    private int rewardSilver;
    private int rewardSkillId;
    private int rewardLevel;
    private int rewardRank;
    private int rewardItemId;
    private int questDropId;
    private int battleKind;
    private int levelUpFlag;
    public boolean menuOpen;
    private StringBuffer eventLog;
    private StringBuffer battleLog;
    private StringBuffer actionLog;
    boolean messageShowing;
    private int selHero;
    private int enemyTarget;
    private int casterIndex;
    private int actionHero;
    private byte[] heroMarks;
    private int actionChoice;
    private int mode;
    public int animFrame;
    private int attackPhase;
    private int hitEffectTimer;
    private int hitEffectTimer2;
    private int[] damageShown;
    private int[] hitPending;
    private int[] heroDamageShown;
    private int[] hitValues;
    private int[] hitPending2;
    private int[] hitValues2;
    private int selTarget;
    private int selEnemy;
    private boolean autoAttack;
    private int prevMode;
    private short[] heroX;
    private short[] heroY;
    private short[] heroMidX;
    private short[] heroMidY;
    private StringBuffer messageBuffer;
    private int scrollIndex;
    private boolean scrollDone;
    private int[] barWidths;
    private int[] barWidths2;
    private int[] barHeights;
    public boolean effectActive;
    private int effectIndex;
    private int effectSlot;
    public int craftCursor;
    public StringBuffer craftList;
    public int[] numberList;
    public int numberCursor;
    public int chosenItem;
    public StringBuffer itemRecords;
    int selectedCraft;
    private int potionCursor;
    public byte[] itemCounts;
    private int potionId;
    private int logCursor;

    int weatherType;
    int particleCount;
    int[] particleX;
    int[] particleY;
    int[] particleSize;
    private static String[] strings;
    private static byte[] dataBlob;
    private int logoPaintCount = 0;
    private int frameDelay;
    private long totalTime;
    private static long startTime;
    private static MIDlet midlet;
    private Image logoImage;

    public GameCanvas(GameView view) {
        eventDataLen = 0;
        questItemStart = -1;
        heroIndex = -1;
        battleKind = 0;
        levelUpFlag = 0;
        menuOpen = false;
        eventLog = new StringBuffer();
        battleLog = new StringBuffer();
        messageShowing = false;
        selHero = 0;
        enemyTarget = 0;
        casterIndex = 0;
        actionHero = 0;
        actionChoice = 0;
        mode = 0;
        animFrame = 0;
        attackPhase = 0;
        hitEffectTimer = 0;
        hitEffectTimer2 = 0;
        selTarget = 0;
        selEnemy = 0;
        autoAttack = false;
        heroX = (new short[] {
            38, 48, 48, 28, 28
        });
        heroY = (new short[] {
            93, 78, 108, 78, 108
        });
        heroMidX = (new short[] {
            96, 106, 106, 86, 86
        });
        heroMidY = (new short[] {
            93, 78, 108, 78, 108
        });
        barWidths = (new int[] {
            38, 55, 75, 135, 120, 120, 120, 120, 106, 74,
            47, 0
        });
        barWidths2 = (new int[] {
            60, 102, 152, 128
        });
        barHeights = (new int[] {
            32, 24, 16, 8
        });
        effectActive = false;
        effectIndex = -1;
        effectSlot = 0;
        craftCursor = 0;
        craftList = new StringBuffer();
        numberList = (new int[] {
            31, 32, 64, 128
        });
        selectedCraft = 0;
        potionCursor = 0;
        potionId = 0;
        weatherType = 0;
        this.view = view;
        actionLog = new StringBuffer();
        enemyIds = new byte[5];
        enemyHp = new int[5];
        enemyLevels = new byte[5];
        enemyState = new byte[5];
        damageShown = new int[5];
        hitPending = new int[5];
        hitPending2 = new int[5];
        enemyActed = new boolean[5];
        heroIds = new byte[5];
        heroHp = new int[5];
        heroMp = new int[5];
        heroState = new byte[5];
        heroAlive = new byte[5];
        heroDamageShown = new int[5];
        hitValues = new int[5];
        hitValues2 = new int[5];
        heroActed = new boolean[5];
        heroMarks = new byte[5];
        heroJoined = new byte[8];
        heroInTeam = new byte[8];
        heroItems = new byte[4];
        messageBuffer = new StringBuffer();
        craftList = new StringBuffer();
        logBuffers = new StringBuffer[4];
        for (int i = 0; i < 4; i++) {
            logBuffers[i] = new StringBuffer();
        }
    }

    public final void loadItems(DataInputStream stream) {
        try {
            itemCount = stream.readByte();
            itemAttack = new short[itemCount];
            itemDefense = new short[itemCount];
            itemPowerC = new short[itemCount];
            itemPowerD = new short[itemCount];
            itemBonus = new short[itemCount];
            itemCrit = new byte[itemCount];
            itemMagic = new byte[itemCount];
            itemType = new byte[itemCount];
            itemSlot = new byte[itemCount];
            itemLevel = new byte[itemCount];
            itemRecords = new StringBuffer();
            for (int i = 0; i < itemCount; i++) {
                itemType[i] = stream.readByte();
                if (itemType[i] == 8 && questItemStart < 0) {
                    questItemStart = i;
                }
                itemAttack[i] = stream.readShort();
                itemDefense[i] = stream.readShort();
                itemCrit[i] = stream.readByte();
                itemMagic[i] = stream.readByte();
                itemPowerC[i] = stream.readShort();
                itemPowerD[i] = stream.readShort();
                itemSlot[i] = stream.readByte();
                itemLevel[i] = stream.readByte();
                itemBonus[i] = stream.readShort();
            }

            potionCount = stream.readByte();
            potionHp = new short[potionCount];
            potionMp = new short[potionCount];
            potionExtra = new short[potionCount];
            potionType = new byte[potionCount];
            potionPrice = new byte[potionCount];
            potionFlag = new byte[potionCount];
            itemCounts = new byte[potionCount];
            for (int i = 0; i < potionCount; i++) {
                potionType[i] = stream.readByte();
                potionHp[i] = stream.readShort();
                potionMp[i] = stream.readShort();
                potionFlag[i] = stream.readByte();
                potionPrice[i] = stream.readByte();
                potionExtra[i] = stream.readShort();
                itemCounts[i] = -1;
            }

            return;
        } catch (Exception ex) {
            return;
        }
    }

    public final void addItemEntry(int itemId, int first, int second) {
        itemRecords.append((char) itemId);
        itemRecords.append((char) itemType[itemId]);
        itemRecords.append((char) first);
        itemRecords.append((char) second);
    }

    public final void removeItemEntry(int index) {
        itemRecords.delete(index << 2, (index << 2) + 4);
    }

    public final int getItemField(int index, int offset) {
        return itemRecords.charAt((index << 2) + offset);
    }

    public final void startBattle(int kind, int count, int kind2, int count2, int level) {
        view.freeResources();
        if (level == 0) {
            level = 1;
        }
        battleKind = kind;
        for (int i = 0; i < 5; i++) {
            enemyIds[i] = -1;
            enemyState[i] = 0;
        }

        for (int i = 0; i < count; i++) {
            enemyIds[i] = (byte) kind;
            enemyLevels[i] = (byte) (Character.baseLevel[kind] + (byte) level);
            enemyHp[i] = Character.hpFor(kind, enemyLevels[i]);
        }

        if (count2 > 0) {
            for (int i = 0; i < count2; i++) {
                if (i + count < 5) {
                    enemyIds[i + count] = (byte) kind2;
                    enemyLevels[i + count] = (byte) (Character.baseLevel[kind2] + (byte) level);
                    enemyHp[i + count] = Character.hpFor(kind2, enemyLevels[i + count]);
                }
            }
        }
        setupHeroes();
        expGain = null;
        expGain = new int[5];
        rewardSilver = 0;
        rewardSkillId = -1;
        rewardItemId = -1;
        int heroCount = 0;
        for (int i = 0; i < 5; i++) {
            if (heroAlive[i] == 1 && heroIds[i] >= 0) {
                heroCount++;
            }
        }

        byte maxLevel = 0;
        int levelSum = 0;
        questDropId = -1;
        for (int i = 0; i < questCount; i++) {
            if (questStates[i] == 1) {
                for (int j = 0; j < 4; j++) {
                    int idx = (i << 2) + j;
                    if (goalFlags[idx] == 0 && goalA[idx] == 0) {
                        byte itemId = goalItem[idx];
                        if (Character.questItem[battleKind] + questItemStart == itemId) {
                            questDropId = itemId;
                        }
                    }
                }
            }
        }

        for (int i = 0; i < 5; i++) {
            byte enemyId;
            if ((enemyId = enemyIds[i]) < 0) {
                continue;
            }
            levelSum += Character.expFor(enemyId, enemyLevels[i]);
            rewardSilver += Character.silverFor(enemyId, enemyLevels[i]);
            if (maxLevel < enemyLevels[i]) {
                maxLevel = enemyLevels[i];
            }
            if (rewardItemId < 0 && Device.random(0, 99) < 50) {
                rewardItemId = Character.dropItem[enemyId];
            }
        }

        if (Device.readValue(168004, 7) > 0) {
            levelSum <<= 1;
        }
        int share = levelSum / heroCount;
        for (int i = 0; i < 5; i++) {
            if (heroAlive[i] != 1 || heroIds[i] < 0) {
                continue;
            }
            expGain[i] = share;
        }

        if (Device.readValue(168004, 8) > 0) {
            rewardSilver <<= 1;
        }
        fillItemsByRange(maxLevel - maxLevel % 5, 0, 7);
        int logLength;
        if ((logLength = eventLog.length()) > 0) {
            rewardSkillId = eventLog.charAt(Device.random(0, logLength - 1));
            rewardLevel = maxLevel % 5;
            int roll = Device.random(0, 1000);
            if (Device.readValue(168004, 9) > 0) {
                roll <<= 2;
            }
            rewardRank = 0;
            if (roll < 5) {
                rewardRank = 4;
            } else if (roll < 20) {
                rewardRank = 3;
            } else if (roll < 50) {
                rewardRank = 2;
            } else if (roll < 100) {
                rewardRank = 1;
            }
        } else {
            rewardSkillId = -1;
        }
        effectActive = false;
        autoAttack = false;
        view.setMode(3);
        setMode(10);
        Device.clearKeys(null);
    }

    public final void setupHeroes() {
        int count = 0;
        for (int i = 0; i < 5; i++) {
            heroIds[i] = -1;
            heroMarks[i] = 0;
            heroAlive[i] = 0;
        }

        for (int i = 0; i < 8; i++) {
            if (heroInTeam[i] > 0 && count < 5) {
                heroIds[count] = (byte) i;
                heroState[count] = 0;
                view.characters[heroIds[count]].setAction((byte) 0);
                heroAlive[count] = 1;
                heroActed[count] = false;
                heroHp[count] = view.characters[i].hp;
                heroMp[count] = view.characters[i].mp;
                count++;
            }
        }

        for (int i = 0; i < 4; i++) {
            if (heroItems[i] > 0 && count < 5) {
                heroIds[count] = heroItems[i];
                heroState[count] = 0;
                heroAlive[count] = 0;
                heroActed[count] = false;
                heroHp[count] = Character.hpFor(heroItems[i], 0);
                heroMp[count] = -1;
                count++;
            }
        }

        battlePending = true;
    }

    private boolean nextActor() {
        effectActive = false;
        if (battlePending) {
            for (int i = 0; i < heroActed.length; i++) {
                if (isActiveHero(i) && !heroActed[i]) {
                    selHero = i;
                    actionHero = i;
                    return true;
                }
            }
            battlePending = false;
            for (int i = 0; i < enemyActed.length; i++) {
                if (enemyIds[i] >= 0) {
                    enemyActed[i] = false;
                }
            }

            for (int i = 0; i < enemyActed.length; i++) {
                if (enemyIds[i] >= 0) {
                    selEnemy = i;
                }
            }
            return false;
        } else {
            for (int i = 0; i < enemyActed.length; i++) {
                if (enemyIds[i] >= 0 && !enemyActed[i]) {
                    selEnemy = i;
                    enemyState[i] = 2;
                    animFrame = 0;
                    enemyActed[i] = true;
                    return true;
                }
            }

            battlePending = true;
            for (int i = 0; i < heroActed.length; i++) {
                if (isActiveHero(i)) {
                    heroActed[i] = false;
                }
            }
            return false;
        }
    }

    private boolean checkBattleEnd() {
        if (battlePending) {
            for (int i = 0; i < 5; i++) {
                if (enemyIds[i] >= 0 && enemyHp[i] > 0) {
                    return false;
                }
            }
            finishBattle(true);
            return true;
        }
        for (int i = 0; i < 5; i++) {
            if (isActiveHero(i)) {
                return false;
            }
        }
        finishBattle(false);
        return true;
    }

    private void finishBattle(boolean won) {
        if (won) {
            oldLevels = new byte[5];
            newLevels = new byte[5];
            battleLog.delete(0, battleLog.length());
            levelUpFlag = 0;
            applyHeroResults(won);
            if (rewardSkillId > 0) {
                addItemEntry(rewardSkillId, rewardLevel, rewardRank);
            }
            if (rewardSilver > 0) {
                silver += rewardSilver;
            }
            if (rewardItemId > 0) {
                itemCounts[rewardItemId]++;
                if (itemCounts[rewardItemId] > 99) {
                    itemCounts[rewardItemId] = 99;
                }
            }
            if (heroIndex >= 0) {
                view.characters[16 + heroIndex].active = false;
            }
            for (int i = 0; questDropId >= 0 && i < questCount << 2; i++) {
                if (questStates[i >> 2] == 1 && goalItem[i] == questDropId) {
                    questStates[i >> 2] = 2;
                }
            }
            setMode(8);
            Device.clearKeys(null);
        } else if (menuOpen) {
            applyHeroResults(won);
            view.freeResources();
            view.task.step();
        } else {
            view.canvas.overlay.show(14, false, false);
        }
        menuOpen = false;
    }

    private void applyHeroResults(boolean won) {
        for (int i = 0; i < 5; i++) {
            if (heroIds[i] < 0 || heroAlive[i] <= 0) {
                continue;
            }
            byte heroId = heroIds[i];
            view.characters[heroId].hp = heroHp[i];
            view.characters[heroId].mp = heroMp[i];
            if (view.characters[heroId].hp == 0) {
                view.characters[heroIds[i]].hp = 1;
            }
            view.characters[heroId].mp += view.characters[heroId].maxMp() / 5;
            if (view.characters[heroId].mp >= view.characters[heroId].maxMp()) {
                view.characters[heroId].mp = view.characters[heroId].maxMp();
            }
            if (won && heroState[i] != 3) {
                oldLevels[i] = (byte) view.characters[heroId].level;
                Character hero = view.characters[heroId];
                int gain = expGain[i];
                hero.exp += gain;
                int level = hero.level;
                // each level needs level * 24 + 5 experience
                while (true) {
                    int needed = level * 24 + 5;
                    if (hero.exp < needed) {
                        break;
                    }
                    level++;
                    hero.exp -= needed;
                    hero.levelUp();
                }
                if (level > hero.level && level < 50) {
                }
                newLevels[i] = (byte) view.characters[heroId].level;
                if (Device.readValue(168004, 12) == 0 && newLevels[i] > 15) {
                    view.characters[heroId].level = 15;
                    newLevels[i] = 15;
                    view.characters[heroId].exp = 0;
                    levelUpFlag = 1;
                }
                if (Device.readValue(168004, 13) == 0 && newLevels[i] > 30) {
                    view.characters[heroId].level = 30;
                    newLevels[i] = 30;
                    view.characters[heroId].exp = 0;
                    levelUpFlag = 2;
                }
            }
        }
    }

    private void fillItemsByRange(int level, int min, int max) {
        eventLog.delete(0, eventLog.length());
        for (int i = 1; i < itemCount; i++) {
            if (itemType[i] >= min && itemType[i] <= max && itemLevel[i] == level) {
                eventLog.append((char) i);
            }
        }
    }

    private boolean isActiveHero(int index) {
        if (index < 0 || index >= 5) {
            return false;
        }

        if (heroIds[index] < 0) {
            return false;
        }
        if (heroHp[index] <= 0) {
            return false;
        }
        return true;
    }

    public final void paintBattle(Graphics graphics) {
        if (messageShowing) {
            view.drawMessageBox(graphics);
            if (view.typeCounter > view.messageLength) {
                messageShowing = false;
            }
            return;
        }
        animFrame++;
        Device.fillBackground(0);
        view.drawPanel(graphics, 0, 112, 128, 48);
        actionLog.delete(0, actionLog.length());
        // each draw entry is three chars: kind, slot, sort key (y position)
        for (int i = 0; i < 5; i++) {
            byte enemyId;
            if ((enemyId = enemyIds[i]) >= 0) {
                actionLog.append('\0');
                actionLog.append((char) i);
                actionLog.append((char) heroY[i]);
            }
        }

        for (int i = 0; i < 5; i++) {
            if (heroIds[i] >= 0) {
                if (heroAlive[i] == 0) {
                    actionLog.append('\u0002');
                    actionLog.append((char) i);
                    actionLog.append((char) (heroMidY[i] + 4));
                } else {
                    actionLog.append('\u0001');
                    actionLog.append((char) i);
                    actionLog.append((char) heroMidY[i]);
                }
            }
        }

        int entries;
        if ((entries = actionLog.length() / 3) >= 2) {
            for (int i = entries - 1; i >= 1; i--) {
                for (int j = 0; j < i; j++) {
                    if (actionLog.charAt(j * 3 + 2) > actionLog.charAt((j + 1) * 3 + 2)) {
                        char kind = actionLog.charAt(j * 3);
                        char first = actionLog.charAt(j * 3 + 1);
                        char last = actionLog.charAt(j * 3 + 2);
                        actionLog.delete(j * 3, j * 3 + 3);
                        actionLog.insert(j * 3 + 3, kind);
                        actionLog.insert(j * 3 + 4, first);
                        actionLog.insert(j * 3 + 5, last);
                    }
                }
            }
        }
        int count = actionLog.length() / 3;
        for (int i = 0; i < count; i++) {
            char kind = actionLog.charAt(i * 3);
            char slot = actionLog.charAt(i * 3 + 1);
            switch (kind) {
                case 1: {
                    byte heroId;
                    if ((heroId = heroIds[slot]) >= 0) {
                        switch (heroState[slot]) {
                            case 0:
                                if (slot == selHero && animFrame % 3 == 0) {
                                    view.characters[heroId].sprite.advance();
                                }
                                view.characters[heroId].draw(Device.screen, heroMidX[slot] - 6, heroMidY[slot]);
                                break;

                            case 1: {
                                byte targetId = enemyIds[selTarget];
                                int imgW = view.sceneImages.getRecordInt16(68 - Character.spriteIndex[targetId]);
                                view.characters[heroId].draw(Device.screen, heroX[selTarget] + (imgW >> 1), heroY[selTarget]);
                                if (attackPhase == 0 && view.characters[heroId].sprite.advance()) {
                                    attackPhase = 1;
                                    playerAttackOn(selHero);
                                    heroState[slot] = 0;
                                    view.characters[heroId].setAction((byte) 0);
                                }
                                break;
                            }

                            case 2:
                                view.characters[heroId].draw(Device.screen, heroMidX[slot] - 6, heroMidY[slot]);
                                if (attackPhase == 0) {
                                    if (!effectActive) {
                                        if (view.characters[heroId].sprite.advance()) {
                                            startEffect(true);
                                        }
                                        break;
                                    }
                                    if (view.imageCaches[0 + effectSlot].nextFrame()) {
                                        attackPhase = 1;
                                        int attacker = selHero;
                                        int skill = effectIndex;
                                        Device.clearKeys(null);
                                        if (Character.skillTarget[skill] == 0) {
                                            damageShown[selTarget] = calcDamage(attacker, skill, selTarget);
                                        } else {
                                            for (int k = 0; k < damageShown.length; k++) {
                                                if (enemyIds[k] >= 0) {
                                                    damageShown[k] = calcDamage(attacker, skill, k);
                                                }
                                            }
                                        }
                                        heroActed[attacker] = true;
                                        heroState[slot] = 0;
                                        view.characters[heroId].setAction((byte) 0);
                                    }
                                }
                                break;

                            case 3:
                                view.characters[heroId].draw(Device.screen, heroMidX[slot] - 6, heroMidY[slot]);
                                break;

                            case 5:
                                if (heroDamageShown[slot] > 0) {
                                    view.characters[heroId].draw(Device.screen, heroMidX[slot] - 6 + 4, heroMidY[slot]);
                                }
                                break;

                            default:
                                break;
                        }
                    }
                    break;
                }

                case 2: {
                    byte summonId = heroIds[slot];
                    if (isActiveHero(slot)) {
                        view.sceneImages.getImage(68 - Character.spriteIndex[summonId]);
                        switch (heroState[slot]) {
                            case 0:
                                Device.drawMirrored(view.sceneImages.current, heroMidX[slot], heroMidY[slot] + 4, 33);
                                break;

                            case 1: {
                                int shift = 0;
                                if (animFrame < 4 && selHero == slot) {
                                    shift = 4;
                                }
                                Device.drawMirrored(view.sceneImages.current, heroMidX[slot] - shift, heroMidY[slot] + 4, 33);
                                break;
                            }

                            case 5:
                                Device.drawMirrored(view.sceneImages.current, heroMidX[slot] + 4, heroMidY[slot] + 4, 33);
                                break;

                            default:
                                break;
                        }
                        int height = view.sceneImages.current.getHeight();
                        drawGauge(Device.screen, heroMidX[slot] - 5, heroY[slot] - height - 4, 10, 4, Character.hpFor(summonId, 0), heroHp[slot],
                                15649843, 15619396);
                    }
                    break;
                }

                case 0: {
                    byte enemyId;
                    if (slot >= 0 && slot < 5 && (enemyId = enemyIds[slot]) > 0) {
                        view.sceneImages.getImage(68 - Character.spriteIndex[enemyId]);
                        if (enemyId >= 0) {
                            switch (enemyState[slot]) {
                                case 0:
                                    graphics.drawImage(view.sceneImages.current, heroX[slot], heroY[slot], 33);
                                    break;

                                case 1: {
                                    int shift = 0;
                                    if (damageShown[slot] > 0) {
                                        shift = (animFrame & 1) * 3;
                                    }
                                    graphics.drawImage(view.sceneImages.current, heroX[slot] - shift, heroY[slot], 33);
                                    break;
                                }

                                case 2: {
                                    int shift = 0;
                                    if (animFrame < 4 && selEnemy == slot) {
                                        shift = 4;
                                    }
                                    graphics.drawImage(view.sceneImages.current, heroX[slot] + shift, heroY[slot], 33);
                                    break;
                                }

                                case 3: {
                                    // defeated enemy splits into two halves drifting apart
                                    int imgW = view.sceneImages.getRecordInt16(68 - Character.spriteIndex[enemyId]);
                                    int imgH = view.sceneImages.getRecordInt20(68 - Character.spriteIndex[enemyId]);
                                    Device.drawRegion(view.sceneImages.current, heroX[slot] - (attackPhase << 1) - (imgW >> 1), heroY[slot] - imgH, 0, 0,
                                            imgW, imgH >> 1);
                                    Device.drawRegion(view.sceneImages.current, heroX[slot] + (attackPhase << 2) - (imgW >> 1), heroY[slot] + (imgH >> 1)
                                            - imgH, 0, imgH >> 1, imgW, imgH >> 1);
                                    break;
                                }

                                default:
                                    break;
                            }
                        }
                        int imgH = view.sceneImages.getRecordInt20(68 - Character.spriteIndex[enemyId]);
                        drawGauge(graphics, heroX[slot] - 5, heroY[slot] - imgH - 4, 10, 4, Character.hpFor(enemyId, enemyLevels[slot]),
                                enemyHp[slot], 15649843, 15619396);
                    }
                    break;
                }

                default:
                    break;
            }
        }

        drawHeroStats(graphics);
        drawMode(graphics);
    }

    public final void setMode(int newMode) {
        prevMode = mode;
        mode = newMode;
        animFrame = 0;
        switch (mode) {
            case 10:
            default:
                return;

            case 8:
                setMessage(view.canvas.menuLabels.get(27));
                scrollIndex = 0;
                scrollDone = false;
                return;

            case 0:
                actionChoice = 0;
                setMessage(view.canvas.menuLabels.get(18));
                return;

            case 7:
                setMessage(view.canvas.menuLabels.get(28));
                craftCursor = 0;
                return;

            case 13:
                setMessage(view.canvas.menuLabels.get(25));
                craftList.delete(0, craftList.length());
                for (int i = 4; i < itemCounts.length; i++) {
                    craftList.append((char) i);
                }

                logCursor = 0;
                return;

            case 5:
                setMessage(view.canvas.menuLabels.get(17));
                return;

            case 3:
                attackPhase = 0;
                for (int i = 0; i < 5; i++) {
                    heroDamageShown[i] = -1;
                }

                return;

            case 2:
            case 6:
                attackPhase = 0;
                for (int i = 0; i < 5; i++) {
                    damageShown[i] = -1;
                }

                return;

            case 15:
                setMessage(view.canvas.menuLabels.get(24));
                countIdleEnemies();
                return;

            case 12:
            case 16:
                checkHitEffect();
                return;

            case 4: {
                setMessage(view.canvas.menuLabels.get(24));
                int idle = countIdleEnemies();
                for (int i = 0; i < heroActed.length; i++) {
                    if (isActiveHero(i) && !heroActed[i]) {
                        selHero = i;
                        actionHero = i;
                        if (idle == 1) {
                            if (prevMode != 11 && prevMode != 7) {
                                setMode(0);
                            }
                            return;
                        }
                        return;
                    }
                }

                return;
            }

            case 1:
                setMessage(view.canvas.menuLabels.get(23));
                for (int i = 0; i < enemyIds.length; i++) {
                    if (enemyIds[i] >= 0) {
                        selTarget = i;
                    }
                }

                return;

            case 11:
                setMessage(view.canvas.menuLabels.get(26));
                hitEffectTimer = 0;
                hitEffectTimer2 = 0;
                for (int i = 0; i < 5; i++) {
                    hitPending[i] = -1;
                    hitPending2[i] = -1;
                }

                for (int i = 0; i < 5; i++) {
                    hitValues[i] = -1;
                    hitValues2[i] = -1;
                }

                potionCursor = 0;
                fillCraftList(itemCounts);
                return;
        }
    }

    private int countIdleEnemies() {
        int count = 0;
        for (int i = 0; i < heroActed.length; i++) {
            if (isActiveHero(i) && !heroActed[i]) {
                count++;
            }
        }
        for (int i = 0; i < heroActed.length; i++) {
            heroMarks[i] = 0;
            if (isActiveHero(i) && autoAttack) {
                heroMarks[i] = 1;
            }
        }
        return count;
    }

    private void checkHitEffect() {
        if (mode == 12) {
            for (int i = 0; i < 5; i++) {
                if (potionHp[potionId] > 0 && hitValues[i] >= 0) {
                    hitEffectTimer = 8;
                }
                if (potionMp[potionId] > 0 && hitValues2[i] >= 0) {
                    hitEffectTimer2 = 8;
                }
            }

            return;
        }
        for (int i = 0; i < 5; i++) {
            if (hitValues[i] >= 0) {
                hitEffectTimer = 8;
            }
            if (hitValues2[i] >= 0) {
                hitEffectTimer2 = 8;
            }
        }
    }

    private void drawMode(Graphics graphics) {
        menu:
        switch (mode) {
            case 10:
                graphics.setColor(0);
                graphics.setColor(0);
                for (int i = 0; i < 3; i++) {
                    graphics.fillArc(-32, -40, 192, 240, 90 + i * 120 + animFrame * 20, (12 - animFrame) * 10);
                }

                if (animFrame > 11) {
                    setMode(5);
                }
                return;

            case 5: {
                int flag = 0;
                int frame;
                if ((frame = animFrame) > 11) {
                    setMode(4);
                    break;
                }
                int tier = frame <= 3 ? 0 : 3;
                int bandH = frame < 8 ? 32 : barHeights[frame - 8];
                int bandY = 54 + (32 - bandH >> 1);
                graphics.setColor(16777215);
                graphics.fillRect(0, bandY, barWidths2[tier], bandH);
                graphics.setColor(12545703);
                graphics.fillRect(0, bandY, barWidths2[tier], 2);
                graphics.fillRect(0, (bandY + bandH) - 2, barWidths2[tier], 2);
                graphics.setColor(16103655);
                graphics.fillRect(0, bandY + 2, barWidths2[tier], 2);
                graphics.fillRect(0, (bandY + bandH) - 4, barWidths2[tier], 2);
                graphics.drawImage(view.images.getImage(25), (barWidths[frame] << 7) / 240, 58, 17);
                return;
            }

            case 3:
                updateEnemyAction();
                return;

            case 13: {
                int length = craftList.length();
                if (animFrame > 2) {
                    switch (Device.keyCode) {
                        default:
                            break;

                        case -7:
                            setMode(0);
                            break menu;

                        case -6:
                        case -5:
                        case 53: {
                            char charAt;
                            int price = GameView.calcPotionPrice(charAt = craftList.charAt(logCursor));
                            if (silver >= price) {
                                itemCounts[charAt]++;
                                if (itemCounts[charAt] > 99) {
                                    itemCounts[charAt] = 99;
                                }
                                silver -= price;
                                view.showMessage("\u8d2d\u4e70\u6210\u529f", 3);
                                return;
                            }
                            view.showMessage("\u4f60\u7684\u94f6\u5b50\u4e0d\u591f", 3);
                            break menu;
                        }

                        case -2:
                        case 56:
                            if (length > 0) {
                                logCursor = Device.nextIndex(logCursor, length, false);
                            }
                            break;

                        case -1:
                        case 50:
                            if (length > 0) {
                                logCursor = Device.prevIndex(logCursor, length, false);
                            }
                            break;
                    }
                }
                int height = length < 3 ? 20 + (length * 13) : 72;
                if (length == 0) {
                    height = 33;
                }
                int top = ((160 - height) >> 1);
                view.drawPanel(graphics, 0, top, 128, height);
                int first = 0;
                if (logCursor >= 4) {
                    first = (logCursor - 4) + 1;
                }
                int shown = length - first <= 4 ? length - first : 4;
                for (int i = 0; i < shown; i++) {
                    char charAt = craftList.charAt(i + first);
                    graphics.setColor(5113350);
                    if ((i + first) == logCursor) {
                        graphics.setColor(255);
                    }
                    graphics.drawString(itemNames.getName(charAt), 5, (top + 10) + (i * 13), 20);
                    graphics.drawImage(view.images.getImage(66), 118, top + (i * 13) + 13, 40);
                    graphics.drawString(new StringBuffer().append(GameView.calcPotionPrice(charAt)).append("").toString(), 100, (top + 10) + (i * 13), 24);
                }

                if (logCursor > 0) {
                    Device.drawFlipped(view.images.getImage(0), 64, top + 4, 17);
                }
                if (logCursor < length - 1) {
                    Device.screen.drawImage(view.images.getImage(0), 64, (top + height) - 4, 33);
                }
                drawItemInfo(graphics, top + height, craftList.charAt(logCursor));
                return;
            }

            case 7:
                drawSpellMenu(graphics);
                return;

            case 1:
                drawTargetSelect(graphics);
                return;

            case 4:
                drawTargetAction(graphics);
                return;

            case 8:
                drawResult(graphics);
                return;

            case 11:
                drawItemList(graphics);
                return;

            case 12:
                drawHitEffects(graphics);
                return;

            case 16: {
                if (hitEffectTimer > 0) {
                    if (effectActive && hitEffectTimer % 2 == 0) {
                        if (view.imageCaches[0 + effectSlot].nextFrame()) {
                            effectActive = false;
                        }
                    }
                    hitEffectTimer--;
                }
                drawHitEffects(graphics);
                return;
            }

            case 0: {
                for (int i = 0; i < 4; i++) {
                    if (heroAlive[selHero] == 0 && i == 1) {
                        continue;
                    }
                    int x = heroMidX[selHero] - 24;
                    int y = heroMidY[selHero] - 11;
                    switch (i) {
                        case 0:
                            y -= 22;
                            break;

                        case 1:
                            x -= 22;
                            break;

                        case 2:
                            y += 22;
                            break;

                        case 3:
                            x += 22;
                            break;
                    }
                    if (actionChoice == i) {
                        graphics.drawImage(view.images.getImage(20), x, y, 3);
                    } else {
                        graphics.drawImage(view.images.getImage(19), x, y, 3);
                    }
                    graphics.drawImage(view.images.getImage(i + 15), x, y, 3);
                }

                if (animFrame > 2) {
                    switch (Device.keyCode) {
                        default:
                            break;

                        case -5:
                        case -6:
                        case 53:
                            Device.clearKeys(null);
                            switch (actionChoice) {
                                default:
                                    break;

                                case 0:
                                    setMode(1);
                                    break;

                                case 1:
                                    setMode(7);
                                    break;

                                case 2:
                                    setMode(11);
                                    break;

                                case 3:
                                    setMode(13);
                                    break;
                            }
                            break menu;

                        case -1:
                        case 50:
                            actionChoice = 0;
                            setMessage(view.canvas.menuLabels.get(19));
                            break menu;

                        case -3:
                        case 52:
                            if (heroAlive[selHero] != 0) {
                                Device.clearKeys(null);
                                actionChoice = 1;
                                setMessage(view.canvas.menuLabels.get(20));
                            }
                            break menu;

                        case -2:
                        case 56:
                            actionChoice = 2;
                            Device.clearKeys(null);
                            setMessage(view.canvas.menuLabels.get(21));
                            break menu;

                        case -4:
                        case 54:
                            Device.clearKeys(null);
                            actionChoice = 3;
                            setMessage(view.canvas.menuLabels.get(22));
                            break menu;

                        case -7:
                            setMode(4);
                            break menu;

                        case 57:
                            break menu;
                    }
                }
                return;
            }

            case 2:
            case 6: {
                if (heroAlive[selHero] == 0) {
                    if (animFrame >= 4 && attackPhase == 0) {
                        effectIndex = 0 + Character.attackSkill[heroIds[selHero]];
                        startEffect(false);
                        attackPhase = 1;
                        playerAttackOn(selHero);
                        heroState[selHero] = 0;
                    }
                }
                int hitCount = 0;
                for (int i = 0; i < 5; i++) {
                    byte enemyId;
                    if ((enemyId = enemyIds[i]) >= 0 && damageShown[i] >= 0) {
                        int e = view.sceneImages.getRecordInt20(68 - Character.spriteIndex[enemyId]);
                        drawOutlinedNumber(graphics, damageShown[i], attackPhase, heroX[i], heroY[i] - e, 16711680, 16777215);
                        if (hitCount == 0) {
                            attackPhase++;
                            hitCount = 1;
                        }
                        if (heroAlive[selHero] == 0 && attackPhase < view.imageCaches[0 + effectSlot].frameCount() + 2) {
                            view.imageCaches[0 + effectSlot].nextFrame();
                        }
                    }
                }

                int doneFrames;
                if ((doneFrames = view.imageCaches[0 + effectSlot].frameCount()) < 8) {
                    doneFrames = 8;
                }
                if (attackPhase == doneFrames) {
                    for (int i = 0; i < 5; i++) {
                        if (enemyState[i] == 1) {
                            enemyState[i] = 0;
                        }
                        if (enemyState[i] == 3) {
                            enemyIds[i] = -1;
                        }
                        damageShown[i] = -1;
                    }

                    if (checkBattleEnd()) {
                        return;
                    }
                    if (nextActor()) {
                        setMode(4);
                    } else {
                        setMode(3);
                    }
                }
                return;
            }

            default:
                break;
        }
    }

    public final void drawPanel(Graphics graphics, int x, int y, int w, int h) {
        graphics.setColor(13810578);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(9547985);
        graphics.drawRect(x, y, w, h);
        graphics.setColor(2294278);
        graphics.drawRect(x + 1, y + 1, w - 2, h - 2);
        graphics.setColor(0);
        graphics.drawRect(x + 2, y + 2, w - 4, h - 4);
        view.images.getImage(21);
        int width = view.images.current.getWidth();
        int height = view.images.current.getHeight();
        graphics.drawImage(view.images.current, x, y, 20);
        Device.drawMirrored(view.images.current, (x + w) - width, y, 20);
        Device.drawFlipped(view.images.current, x, (y + h) - height, 20);
        Device.drawRotated(view.images.current, (x + w) - width, (y + h) - height, 3);
    }

    private void setMessage(String text) {
        if (messageBuffer.length() > 0) {
            messageBuffer.delete(0, messageBuffer.length());
        }
        messageBuffer.append(text);
    }

    private void drawHeroStats(Graphics graphics) {
        int slot = 0;
        for (int i = 0; i < heroIds.length; i++) {
            if (heroAlive[i] == 1) {
                byte heroId = heroIds[i];
                int x = slot * 40;
                int xText = x + 4;
                graphics.drawImage(view.images.getImage(heroId + 22), x + 4, 115, 20);
                graphics.drawImage(view.images.getImage(37), xText, 128, 20);
                setMessage(new StringBuffer().append(heroHp[i]).append("/").append(view.characters[heroId].maxHp()).toString(), xText, 133);
                int barHpW;
                if ((barHpW = scaledValue(view.characters[heroId].maxHp(), heroHp[i], 38)) < 38 && barHpW >= 0) {
                    graphics.setColor(0);
                    graphics.fillRect(xText + 2 + barHpW, 129, 38 - barHpW, 3);
                }
                graphics.drawImage(view.images.getImage(49), 4 + (slot * 40), 143, 20);
                setMessage(new StringBuffer().append(heroMp[i]).append("/").append(view.characters[heroId].maxMp()).toString(), 4 + (slot * 40), 148);
                int barMpW;
                if ((barMpW = scaledValue(view.characters[heroId].maxMp(), heroMp[i], 38)) < 38 && barMpW >= 0) {
                    graphics.setColor(0);
                    graphics.fillRect(barMpW + 6 + (slot * 40), 144, 38 - barMpW, 3);
                }
                slot++;
            }
        }
    }

    private static int scaledValue(int total, int value, int scale) {
        if (total == 0) {
            return 0;
        }
        return value * scale / total;
    }

    private void setMessage(String text, int x, int y) {
        int length = text.length();
        int pen = x;
        for (int i = 0; i < length; i++) {
            char ch;
            switch (ch = text.charAt(i)) {
                case '-':
                    Device.drawRegion(view.images.getImage(67), pen, y, 72, 0, 6, 10);
                    pen += 5;
                    break;

                case '+':
                    Device.drawRegion(view.images.getImage(67), pen, y, 66, 0, 6, 10);
                    pen += 5;
                    break;

                case '/':
                    Device.drawRegion(view.images.getImage(67), pen, y, 60, 0, 6, 10);
                    pen += 5;
                    break;

                default:
                    Device.drawRegion(view.images.getImage(67), pen, y, (ch - 48) * 6, 0, 6, 10);
                    pen += 5;
                    break;
            }
        }
    }

    private void drawResult(Graphics graphics) {
        switch (Device.keyCode) {
            case -7:
            case -6:
            case -5:
            case 53:
                if (scrollDone) {
                    if (levelUpFlag == 1) {
                        view.canvas.overlay.show(12, false, false);
                        return;
                    }
                    if (levelUpFlag == 2) {
                        view.canvas.overlay.show(13, false, false);
                        return;
                    }
                    view.task.step();
                    return;
                }
                scrollIndex++;
                if (scrollIndex > 12) {
                    scrollDone = true;
                }
                return;

            default:
                break;
        }

        int y = 62;
        view.drawPanel(graphics, 0, 62, 128, 36);
        int row = 0;
        graphics.setColor(5113350);
        for (int i = 0; i < 5; i++) {
            if (heroAlive[i] != 1 || heroIds[i] < 0) {
                continue;
            }
            if (row == scrollIndex) {
                if (newLevels[i] > oldLevels[i]) {
                    y += 5;
                } else {
                    y += 11;
                }
                graphics.setColor(5113350);
                graphics.drawString(new StringBuffer().append(view.heroNames.get(heroIds[i])).append("\u83B7\u5F97").append(expGain[i])
                        .append("\u7ECF\u9A8C").toString(), 64, y, 17);
                y += 13;
                if (newLevels[i] > oldLevels[i]) {
                    graphics.drawString(new StringBuffer().append(oldLevels[i]).append("\u7EA7-->").append(newLevels[i]).append("\u7EA7").toString(), 64, y, 17);
                }
                return;
            }
            row++;
        }

        if (row == scrollIndex) {
            graphics.setColor(5113350);
            graphics.drawString(new StringBuffer().append("\u83B7\u5F97\u94F6\u4E24:").append(rewardSilver).toString(), 64, 68, 17);
            if (rewardSkillId < 0 && rewardItemId < 0 && questDropId < 0) {
                scrollDone = true;
            }
        }
        row++;
        if (rewardSkillId >= 0) {
            if (row == scrollIndex) {
                graphics.setColor(5113350);
                graphics.drawString("\u83B7\u5F97:", 12, 68, 20);
                view.drawItemText(rewardSkillId, rewardLevel, rewardRank, 116, 68, 24);
                if (rewardItemId < 0 && questDropId < 0) {
                    scrollDone = true;
                }
            }
        } else if (row == scrollIndex) {
            scrollIndex++;
        }
        row++;
        if (rewardItemId < 0 && row == scrollIndex) {
            scrollIndex++;
        }
        if (rewardItemId >= 0 && row == scrollIndex) {
            graphics.drawString(new StringBuffer().append("\u83B7\u5F97:").append(itemNames.getName(rewardItemId)).toString(), 64, 68, 17);
            if (questDropId < 0) {
                scrollDone = true;
            }
        }
        row++;
        if (questDropId >= 0 && row == scrollIndex) {
            graphics.drawString(new StringBuffer().append("\u83B7\u5F97:").append(equipNames.getName(questDropId)).toString(), 64, 68, 17);
            scrollDone = true;
        }
        if (scrollIndex > row) {
            scrollDone = true;
        }
    }

    private void drawTargetSelect(Graphics graphics) {
        byte enemyId = enemyIds[selTarget];
        int y = 30;
        if (enemyId >= 0) {
            y = view.sceneImages.getRecordInt20(68 - Character.spriteIndex[enemyId]);
        }
        int bob = 0;
        if (animFrame % 4 < 2) {
            bob = 2;
        }
        if (autoAttack) {
            for (int i = 0; i < damageShown.length; i++) {
                byte id;
                if ((id = enemyIds[i]) >= 0) {
                    int e = view.sceneImages.getRecordInt20(68 - Character.spriteIndex[id]);
                    graphics.drawImage(view.images.getImage(87), heroX[i], (heroY[i] - e) - 4 + bob, 33);
                }
            }

            graphics.drawImage(view.images.getImage(87), heroX[selTarget], (heroY[selTarget] - y) - 4 + bob, 33);
        } else {
            graphics.drawImage(view.images.getImage(87), heroX[selTarget], (heroY[selTarget] - y) - 4 + bob, 33);
        }
        switch (Device.keyCode) {
            case -7:
                setMode(prevMode);
                break;

            case -6:
            case -5:
            case 53:
                if (actionChoice == 0) {
                    setMode(2);
                    if (heroAlive[selHero] == 1) {
                        view.characters[heroIds[selHero]].setAction((byte) 1);
                    }
                    heroState[selHero] = 1;
                }
                if (actionChoice == 1) {
                    setMode(6);
                    view.characters[heroIds[selHero]].setAction(Character.skillAction[effectIndex]);
                    heroState[selHero] = 2;
                    heroMp[selHero] -= Character.skillPower[effectIndex] / 2;
                    if (heroMp[selHero] <= 0) {
                        heroMp[selHero] = 0;
                    }
                }
                break;

            case -4:
            case 54: {
                int count = 0;
                for (int i = 0; i < enemyIds.length; i++) {
                    if (enemyIds[i] >= 0) {
                        count++;
                    }
                }

                if (count > 1) {
                    selTarget = findNextIndex(selTarget, enemyIds, 0, 127);
                }
                return;
            }

            case -2:
            case 56: {
                int count = 0;
                for (int i = 0; i < enemyIds.length; i++) {
                    if (enemyIds[i] >= 0) {
                        count++;
                    }
                }

                if (count > 1) {
                    selTarget = findNextIndex(selTarget, enemyIds, 0, 127);
                }
                return;
            }

            case -1:
            case 50: {
                int count = 0;
                for (int i = 0; i < enemyIds.length; i++) {
                    if (enemyIds[i] >= 0) {
                        count++;
                    }
                }

                if (count > 1) {
                    selTarget = findPrevIndex(selTarget, enemyIds, 0, 127);
                }
                return;
            }

            case -3:
            case 52: {
                int count = 0;
                for (int i = 0; i < enemyIds.length; i++) {
                    if (enemyIds[i] >= 0) {
                        count++;
                    }
                }

                if (count > 1) {
                    selTarget = findPrevIndex(selTarget, enemyIds, 0, 127);
                }
                return;
            }

            default:
                return;
        }
        autoAttack = false;
    }

    private void startEffect(boolean flag) {
        effectActive = true;
        if (effectIndex < 0) {
            return;
        }
        if (flag) {
            effectSlot = Character.skillEffect[effectIndex];
        } else {
            effectSlot = effectIndex;
        }
        view.imageCaches[0 + effectSlot].frame = 0;
    }

    private void drawTargetAction(Graphics graphics) {
        int bob = 0;
        if (animFrame % 4 < 2) {
            bob = 2;
        }
        if (autoAttack) {
            for (int i = 0; i < 5; i++) {
                if (heroMarks[i] > 0) {
                    graphics.drawImage(view.images.getImage(87), heroMidX[i] - 7, (heroMidY[i] - 22) - 14 + bob, 33);
                }
            }
        } else {
            graphics.drawImage(view.images.getImage(87), heroMidX[actionHero] - 7, (heroMidY[actionHero] - 22) - 14 + bob, 33);
        }
        switch (Device.keyCode) {
            default:
                break;

            case -7:
                if (prevMode == 11) {
                    setMode(11);
                } else if (prevMode == 7) {
                    setMode(7);
                }
                clearMarks();
                return;

            case -6:
            case -5:
            case 53:
                if (prevMode == 11) {
                    if (!autoAttack) {
                        heroMarks[actionHero] = 1;
                    }
                    for (int i = 0; i < heroMarks.length; i++) {
                        byte heroId = heroIds[i];
                        if (heroMarks[i] > 0 && isActiveHero(i)) {
                            int oldHp = heroHp[i];
                            int oldMp = heroMp[i];
                            int maxHp;
                            int maxMp;
                            if (heroAlive[i] == 1) {
                                maxHp = view.characters[heroId].maxHp();
                                maxMp = view.characters[heroId].maxMp();
                            } else {
                                maxHp = Character.hpFor(heroId, 1);
                                maxMp = Character.mpFor(heroId, 1);
                            }
                            heroHp[i] += potionHp[potionId];
                            heroMp[i] += potionMp[potionId];
                            if (potionHp[potionId] > 0 && potionMp[potionId] > 0) {
                                setMessage(new StringBuffer().append(view.canvas.menuLabels.get(33)).append(potionHp[potionId])
                                        .append(view.canvas.menuLabels.get(34)).append(potionMp[potionId]).append(view.canvas.menuLabels.get(35))
                                        .toString());
                            } else {
                                if (potionHp[potionId] > 0) {
                                    setMessage(new StringBuffer().append(view.canvas.menuLabels.get(33)).append(potionHp[potionId])
                                            .append(view.canvas.menuLabels.get(34)).toString());
                                }
                                if (potionMp[potionId] > 0) {
                                    setMessage(new StringBuffer().append(view.canvas.menuLabels.get(33)).append(potionMp[potionId])
                                            .append(view.canvas.menuLabels.get(35)).toString());
                                }
                            }
                            if (heroHp[i] >= maxHp) {
                                heroHp[i] = maxHp;
                            }
                            if (heroMp[i] >= maxMp) {
                                heroMp[i] = maxMp;
                            }
                            hitValues[i] = heroHp[i] - oldHp;
                            hitValues2[i] = heroMp[i] - oldMp;
                        }
                    }

                    itemCounts[potionId]--;
                    clearMarks();
                    setMode(12);
                    return;
                }
                if (prevMode == 7) {
                    applySkill();
                    return;
                }
                setMode(0);
                break;

            case -4:
            case -2:
            case 54:
            case 56:
                if (prevMode != 11 && prevMode != 7) {
                    if (!autoAttack) {
                        int nextIdx = findNextIndex(selHero, heroIds, 0, 127);
                        while (nextIdx != selHero) {
                            if (isActiveHero(nextIdx) && !heroActed[nextIdx]) {
                                selHero = nextIdx;
                            } else {
                                nextIdx = findNextIndex(nextIdx, heroIds, 0, 127);
                            }
                            actionHero = selHero;
                        }
                    }
                    break;
                }
                if (!autoAttack) {
                    int nextIdx = findNextIndex(selHero, heroIds, 0, 127);
                    while (nextIdx != selHero) {
                        if (isActiveHero(nextIdx)) {
                            selHero = nextIdx;
                        } else {
                            nextIdx = findNextIndex(nextIdx, heroIds, 0, 127);
                        }
                        actionHero = selHero;
                    }
                }
                break;

            case -3:
            case -1:
            case 50:
            case 52: {
                Device.clearKeys(null);
                if (prevMode != 11 && prevMode != 7) {
                    if (!autoAttack) {
                        int prevIdx = findPrevIndex(selHero, heroIds, 0, 127);
                        while (prevIdx != selHero) {
                            if (isActiveHero(prevIdx) && !heroActed[prevIdx]) {
                                selHero = prevIdx;
                            } else {
                                prevIdx = findPrevIndex(prevIdx, heroIds, 0, 127);
                            }
                            actionHero = selHero;
                        }
                    }
                    break;
                }
                if (!autoAttack) {
                    int prevIdx = findPrevIndex(selHero, heroIds, 0, 127);
                    while (prevIdx != selHero) {
                        if (isActiveHero(prevIdx)) {
                            selHero = prevIdx;
                        } else {
                            prevIdx = findPrevIndex(prevIdx, heroIds, 0, 127);
                        }
                        actionHero = selHero;
                    }
                }
                break;
            }
        }
    }

    private void clearMarks() {
        autoAttack = false;
        for (int i = 0; i < 5; i++) {
            heroMarks[i] = 0;
        }
    }

    private void applySkill() {
        for (int i = 0; i < 5; i++) {
            hitValues[i] = -1;
            hitValues2[i] = -1;
        }

        if (!autoAttack) {
            heroMarks[actionHero] = 1;
        }
        for (int i = 0; i < heroMarks.length; i++) {
            byte heroId = heroIds[i];
            if (heroMarks[i] > 0 && isActiveHero(i)) {
                int oldHp = heroHp[i];
                int maxHp;
                if (heroAlive[i] == 1) {
                    maxHp = view.characters[heroId].maxHp();
                } else {
                    maxHp = Character.hpFor(heroId, 1);
                }
                int magic = getMagicStat(casterIndex);
                int bonusSum = getAttackStat(casterIndex) + Character.skillPower[effectIndex] + magic;
                int critRoll = getCritStat(casterIndex);
                if (Device.random(0, 99) < critRoll) {
                    bonusSum <<= 1;
                }
                heroHp[i] += bonusSum;
                if (heroHp[i] >= maxHp) {
                    heroHp[i] = maxHp;
                }
                hitValues[i] = heroHp[i] - oldHp;
            }
        }

        heroMp[casterIndex] -= Character.skillPower[effectIndex] / 2;
        clearMarks();
        setMode(16);
        startEffect(true);
    }

    private void drawHitEffects(Graphics graphics) {
        if (hitEffectTimer > 0) {
            for (int i = 0; i < 5; i++) {
                if (hitValues[i] >= 0) {
                    drawOutlinedNumber(graphics, hitValues[i], 8 - hitEffectTimer, heroMidX[i], heroMidY[i] - 31, 65280, 16777215);
                }
            }

            hitEffectTimer--;
            return;
        }
        if (hitEffectTimer2 > 0) {
            for (int i = 0; i < 5; i++) {
                if (hitValues2[i] >= 0) {
                    drawOutlinedNumber(graphics, hitValues2[i], 8 - hitEffectTimer2, heroMidX[i], heroMidY[i] - 31, 255, 16777215);
                }
            }

            hitEffectTimer2--;
            return;
        }
        if (mode == 16) {
            heroActed[casterIndex] = true;
        }
        if (nextActor()) {
            setMode(4);
            return;
        }
        setMode(3);
    }

    private void playerAttackOn(int heroIndexArg) {
        Device.clearKeys(null);
        byte heroId = heroIds[heroIndexArg];
        if (Character.attackRange[heroId] == 0) {
            damageShown[selTarget] = calcDamage(heroIndexArg, selTarget);
        } else {
            for (int i = 0; i < damageShown.length; i++) {
                if (enemyIds[i] >= 0) {
                    damageShown[i] = calcDamage(heroIndexArg, i);
                }
            }
        }
        heroActed[heroIndexArg] = true;
    }

    private void updateEnemyAction() {
        byte enemyId = enemyIds[selEnemy];
        if (animFrame >= 4 && attackPhase == 0) {
            if (!effectActive) {
                effectIndex = Character.attackSkill[enemyId];
                startEffect(false);
                // last active hero, replaced by later ones at random
                int target = 0;
                for (int i = 0; i < heroIds.length; i++) {
                    if (isActiveHero(i)) {
                        target = i;
                    }
                }

                for (int i = 0; i < heroIds.length; i++) {
                    if (isActiveHero(i) && Device.random(0, 3) < 2) {
                        target = i;
                    }
                }

                enemyTarget = target;
            } else {
                if (attackPhase % 2 == 0 && view.imageCaches[0 + effectSlot].nextFrame()) {
                    attackPhase = 1;
                    Device.clearKeys(null);
                    if (Character.attackRange[enemyIds[selEnemy]] == 0) {
                        heroDamageShown[enemyTarget] = calcEnemyDamage(selEnemy, enemyTarget);
                    } else {
                        for (int i = 0; i < heroDamageShown.length; i++) {
                            if (isActiveHero(i)) {
                                heroDamageShown[i] = calcEnemyDamage(selEnemy, i);
                            }
                        }
                    }
                    enemyActed[selEnemy] = true;
                    enemyState[selEnemy] = 0;
                }
            }
        }
        if (attackPhase > 0) {
            for (int i = 0; i < 5; i++) {
                if (isActiveHero(i) && heroDamageShown[i] >= 0) {
                    drawOutlinedNumber(Device.screen, heroDamageShown[i], attackPhase, heroMidX[i], heroMidY[i] - 22 - (attackPhase << 1), 16711680, 16777215);
                }
            }

            attackPhase++;
            if (attackPhase == 8) {
                for (int i = 0; i < 5; i++) {
                    if (heroIds[i] >= 0) {
                        if (heroState[i] == 5) {
                            heroState[i] = 0;
                        }
                        if (heroState[i] == 3 && heroAlive[i] == 1) {
                            view.characters[heroIds[i]].setAction((byte) 3);
                        }
                        heroDamageShown[i] = -1;
                    }
                }

                if (checkBattleEnd()) {
                    return;
                }
                if (nextActor()) {
                    setMode(3);
                    return;
                }
                setMode(4);
            }
        }
    }

    private int calcDamage(int heroIdx, int targetIdx) {
        int atk = getAttackStat(heroIdx);
        int def = Character.defenseFor(enemyIds[targetIdx], enemyLevels[targetIdx]);
        int dmg = atk > def ? atk - def : 1;
        int critRoll = getCritStat(heroIdx);
        if (Device.random(0, 99) < critRoll) {
            dmg <<= 1;
            setMessage(new StringBuffer().append(view.canvas.menuLabels.get(30)).append(dmg).toString());
        } else {
            setMessage(new StringBuffer().append(view.canvas.menuLabels.get(29)).append(dmg).toString());
        }
        enemyHp[targetIdx] -= dmg;
        if (enemyHp[targetIdx] <= 0) {
            enemyHp[targetIdx] = 0;
            enemyState[targetIdx] = 3;
        } else {
            enemyState[targetIdx] = 1;
        }
        return dmg;
    }

    private int calcDamage(int heroIdx, int skillIdx, int targetIdx) {
        int magic = getMagicStat(heroIdx);
        int dmg = getAttackStat(heroIdx) + Character.skillPower[skillIdx] + magic;
        int critRoll = getCritStat(heroIdx);
        if (Device.random(0, 99) < critRoll) {
            dmg <<= 1;
            setMessage(new StringBuffer().append(view.canvas.menuLabels.get(32)).append(dmg).toString());
        } else {
            setMessage(new StringBuffer().append(view.canvas.menuLabels.get(31)).append(dmg).toString());
        }
        enemyHp[targetIdx] -= dmg;
        if (enemyHp[targetIdx] <= 0) {
            enemyHp[targetIdx] = 0;
            enemyState[targetIdx] = 3;
        } else {
            enemyState[targetIdx] = 1;
        }
        return dmg;
    }

    private int getAttackStat(int heroIdx) {
        byte heroId = heroIds[heroIdx];
        int stat;
        if (heroAlive[heroIdx] == 1) {
            stat = view.characters[heroId].attack();
        } else {
            stat = Character.attackFor(heroId, 1);
        }
        return stat;
    }

    private int getCritStat(int heroIdx) {
        byte heroId = heroIds[heroIdx];
        int crit;
        if (heroAlive[heroIdx] == 1) {
            crit = view.characters[heroId].crit();
        } else {
            crit = Character.critRate[heroId];
        }
        return crit;
    }

    private int getMagicStat(int heroIdx) {
        byte heroId = heroIds[heroIdx];
        int magic;
        if (heroAlive[heroIdx] == 1) {
            magic = view.characters[heroId].magic();
        } else {
            magic = Character.magicFor(heroId, 1);
        }
        return magic;
    }

    private int calcEnemyDamage(int enemyIdx, int heroIdx) {
        int enemyAtk = Character.attackFor(enemyIds[enemyIdx], enemyLevels[enemyIdx]);
        byte heroId = heroIds[heroIdx];
        int heroDef;
        if (heroAlive[heroIdx] == 1) {
            heroDef = view.characters[heroId].defense();
        } else {
            heroDef = Character.defenseFor(heroId, 1);
        }
        int dmg = enemyAtk > heroDef ? enemyAtk - heroDef : 1;
        if (Device.random(0, 99) < 5) {
            dmg <<= 1;
            setMessage(new StringBuffer().append(view.canvas.menuLabels.get(30)).append(dmg).toString());
        } else {
            setMessage(new StringBuffer().append(view.canvas.menuLabels.get(29)).append(dmg).toString());
        }
        heroHp[heroIdx] -= dmg;
        if (heroHp[heroIdx] <= 0) {
            heroHp[heroIdx] = 0;
            heroState[heroIdx] = 3;
            if (heroAlive[heroIdx] == 1) {
                view.characters[heroIds[heroIdx]].setAction((byte) 3);
            }
        } else {
            heroState[heroIdx] = 5;
        }
        return dmg;
    }

    private static void drawOutlinedNumber(Graphics graphics, int value, int offset, int x, int y, int shadowColor, int color) {
        graphics.setColor(color);
        graphics.drawString(new StringBuffer().append(value).append("").toString(), x - 1, y - (offset << 2), 17);
        graphics.drawString(new StringBuffer().append(value).append("").toString(), x + 1, y - (offset << 2), 17);
        graphics.drawString(new StringBuffer().append(value).append("").toString(), x, (y - 1) - (offset << 2), 17);
        graphics.drawString(new StringBuffer().append(value).append("").toString(), x, (y + 1) - (offset << 2), 17);
        graphics.setColor(shadowColor);
        graphics.drawString(new StringBuffer().append(value).append("").toString(), x, y - (offset << 2), 17);
    }

    private void drawGauge(Graphics graphics, int x, int y, int w, int h, int maxVal, int val, int borderColor, int fillColor) {
        if (maxVal <= 0) {
            return;
        }
        if (val < 0) {
            return;
        }
        int filled = scaledValue(maxVal, val, 10);
        graphics.setColor(0);
        graphics.fillRect(x, y, 10, 4);
        graphics.setColor(fillColor);
        graphics.fillRect(x, y, filled, 4);
        graphics.setColor(borderColor);
        graphics.drawRect(x, y, 10, 4);
    }

    public static int findNextIndex(int start, byte[] arr, int min, int max) {
        if (arr.length == 0) {
            return 0;
        }
        int origin = start;
        for (int idx = (start + 1) % arr.length; idx != origin; idx = (idx + 1) % arr.length) {
            if (arr[idx] >= min && arr[idx] <= 127) {
                return idx;
            }
        }
        return 0;
    }

    public static int findPrevIndex(int start, byte[] arr, int min, int max) {
        if (arr.length == 0) {
            return 0;
        }
        int origin = start;
        if (--start < 0) {
            start += arr.length;
        }
        while (start != origin) {
            if (arr[start] >= min && arr[start] <= 127) {
                return start;
            }
            if (--start < 0) {
                start += arr.length;
            }
        }
        return 0;
    }

    private void drawSpellMenu(Graphics graphics) {
        byte charId = heroIds[selHero];
        int skillCount = view.characters[charId].skillCount;
        if (animFrame > 2) {
            switch (Device.keyCode) {
                default:
                    break;

                case -7:
                    setMode(0);
                    break;

                case -2:
                case 56:
                    craftCursor = Device.nextIndex(craftCursor, skillCount, true);
                    break;

                case -1:
                case 50:
                    craftCursor = Device.prevIndex(craftCursor, skillCount, true);
                    break;

                case -5:
                case -6:
                case 53:
                    if (skillCount > 0) {
                        effectIndex = view.characters[charId].skills[craftCursor];
                        if (heroMp[selHero] >= Character.skillPower[effectIndex] / 2) {
                            byte kindE;
                            if ((kindE = Character.skillTarget[effectIndex]) >= 2) {
                                if (kindE == 3) {
                                    autoAttack = true;
                                } else if (kindE == 2) {
                                    autoAttack = false;
                                }
                                casterIndex = selHero;
                                setMode(4);
                                return;
                            }
                            if (kindE == 0) {
                                autoAttack = false;
                            } else {
                                autoAttack = true;
                            }
                            setMode(1);
                        } else {
                            view.showMessage("\u6CD5\u529B\u4E0D\u8DB3", 3);
                        }
                    }
                    return;
            }
        }
        int height = skillCount < 3 ? 20 + (skillCount * 13) : 72;
        if (skillCount == 0) {
            height = 33;
        }
        int top = ((160 - height) >> 1);
        view.drawPanel(graphics, 0, top, 128, height);
        if (skillCount == 0) {
            graphics.setColor(5113350);
            graphics.drawString("\u4E0D\u4F1A\u4EFB\u4F55\u62DB\u6570", 64, top + 10, 17);
            return;
        }
        int first = 0;
        if (craftCursor >= 4) {
            first = (craftCursor - 4) + 1;
        }
        int shown = skillCount - first <= 4 ? skillCount - first : 4;
        for (int i = 0; i < shown; i++) {
            byte skillId = view.characters[charId].skills[i + first];
            graphics.setColor(5113350);
            if (heroMp[selHero] < Character.skillPower[skillId] / 2) {
                graphics.setColor(8947848);
            }
            if ((i + first) == craftCursor) {
                graphics.setColor(255);
            }
            graphics.drawString(view.dialogTable.get(skillId), 5, (top + 10) + (i * 13), 20);
            graphics.drawString(new StringBuffer().append("\u6D88\u8017").append(Character.skillPower[skillId] / 2).toString(), 123, (top + 10) + (i * 13), 24);
        }

        if (craftCursor > 0) {
            Device.drawFlipped(view.images.getImage(0), 64, top, 33);
        }
        if (craftCursor < skillCount - 1) {
            Device.screen.drawImage(view.images.getImage(0), 64, top + height, 17);
        }
    }

    public final void fillListByType(int type, int arg) {
        craftList.delete(0, craftList.length());
        switch (type) {
            case 1:
                for (int i = 4; i < itemCounts.length; i++) {
                    craftList.append((char) i);
                }

                return;

            case 0:
                fillItemsByRange(arg, 0, 7);
                for (int i = 0; i < eventLog.length(); i++) {
                    craftList.append(eventLog.charAt(i));
                }

                return;

            case 2:
                fillListByFlag(-1, 255);
                return;

            case 3:
                fillItemsByRange(arg, 0, 4);
                for (int i = 0; i < eventLog.length(); i++) {
                    craftList.append(eventLog.charAt(i));
                }

                return;

            case 4:
                fillItemsByRange(arg, 5, 7);
                for (int i = 0; i < eventLog.length(); i++) {
                    craftList.append(eventLog.charAt(i));
                }

                break;

            default:
                break;
        }
    }

    public final void fillCraftList(byte arr[]) {
        craftList.delete(0, craftList.length());
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] > 0) {
                craftList.append((char) i);
            }
        }
    }

    public final void fillListByFlag(int type, int flags) {
        craftList.delete(0, craftList.length());
        int mask;
        if (type >= 0) {
            mask = Character.slotMask[type];
        } else {
            mask = 65535;
        }
        if (flags >= 0) {
            mask &= flags;
        }
        for (int i = 0; i < itemRecords.length() / 4; i++) {
            char first = itemRecords.charAt(i << 2);
            char second = itemRecords.charAt((i << 2) + 1);
            if (first > 0 && (mask & 1 << second) > 0) {
                craftList.append((char) i);
            }
        }
    }

    public final void drawCraftList(int y, Graphics graphics, int cursor) {
        switch (Device.keyCode) {
            default:
                break;

            case -6:
            case -5:
            case 53:
                if (view.menuSelection == 1 && view.mode == 10 && craftList.length() > 0) {
                    selectedCraft = craftList.charAt(cursor);
                    if (getItemField(selectedCraft, 3) == 4) {
                        view.showMessage("\u5DF2\u7ECF\u662F\u6700\u597D\u54C1\u8D28", 2);
                    } else if (silver >= 500) {
                        view.menuType = 8;
                        view.setMode(15);
                    } else {
                        view.showMessage("\u6253\u9020\u9700\u8981\uFF15\uFF10\uFF10\u4E24\u94F6\u5B50\uFF0C\u60A8\u7684\u94B1\u4E0D\u591F", 2);
                    }
                }
                break;
        }
        int length;
        if ((length = craftList.length()) == 0) {
            graphics.setColor(5113350);
            graphics.drawString("\u6CA1\u6709\u6B64\u7C7B\u578B\u88C5\u5907", 64, 67, 17);
        } else {
            int first = 0;
            if (cursor >= 2) {
                first = (cursor - 2) + 1;
            }
            int shown = length - first <= 2 ? length - first : 2;
            graphics.setColor(15049564);
            graphics.fillRect(0, y + (cursor - first) * 13, 128, 13);
            graphics.setColor(8937785);
            graphics.drawRect(0, y + (cursor - first) * 13, 128, 13);
            for (int i = 0; i < shown; i++) {
                char ch = craftList.charAt(i + first);
                graphics.setColor(5113350);
                if ((i + first) == numberCursor) {
                    graphics.setColor(255);
                }
                short s2 = (short) getItemField(ch, 0);
                short s3 = (short) getItemField(ch, 2);
                short s4 = (short) getItemField(ch, 3);
                view.drawItemText(s2, s3, s4, 5, y + (i * 13), 20);
                if (view.mode == 16) {
                    graphics.drawImage(view.images.getImage(66), 118, y + (i * 13) + 13, 40);
                    graphics.drawString(new StringBuffer().append(GameView.calcEquipPrice(s2, s3, s4) / 4).append("").toString(), 100, y + (i * 13), 24);
                }
            }

            if (cursor > 0) {
                Device.drawFlipped(view.images.getImage(0), 64, y, 33);
            }
            if (cursor < length - 1) {
                Device.screen.drawImage(view.images.getImage(0), 64, y + (13 * shown), 17);
            }
            char ch = craftList.charAt(cursor);
            short s2 = (short) getItemField(ch, 0);
            short s3 = (short) getItemField(ch, 2);
            short s4 = (short) getItemField(ch, 3);
            int dy;
            if ((dy = y + (cursor - first) * 13 + 13) > 108) {
                dy = 108;
            }
            drawItemStats(graphics, dy, s2, s3, s4);
        }
        if (view.menuSelection == 1 && length != 0 && view.mode == 10) {
            GameScreen.drawLeftKey("\u6253\u9020", -1);
        }
    }

    public final void drawPotionList(Graphics graphics, int cursor) {
        animFrame++;
        int length = craftList.length();
        if (animFrame > 2) {
            switch (Device.keyCode) {
                default:
                    break;

                case -6:
                case -5:
                case 53:
                    if (length > 0) {
                        potionId = craftList.charAt(potionCursor);
                        if (potionFlag[potionId] == 1) {
                            autoAttack = true;
                            break;
                        }
                        autoAttack = false;
                    }
                    break;
            }
        }
        if (length == 0) {
            graphics.setColor(5113350);
            graphics.drawString("\u6CA1\u6709\u4EFB\u4F55\u836F\u54C1", 64, 80, 17);
        } else {
            int first = 0;
            if (cursor >= 2) {
                first = (cursor - 2) + 1;
            }
            int shown = length - first <= 2 ? length - first : 2;
            graphics.setColor(15049564);
            graphics.fillRect(0, 70 + (cursor - first) * 13, 128, 13);
            graphics.setColor(8937785);
            graphics.drawRect(0, 70 + (cursor - first) * 13, 128, 13);
            for (int i = 0; i < shown; i++) {
                char ch = craftList.charAt(i + first);
                graphics.setColor(5113350);
                graphics.drawString(itemNames.getName(ch), 5, 70 + (i * 13), 20);
                if (view.mode == 16 || view.mode == 15) {
                    graphics.drawImage(view.images.getImage(66), 118, 70 + (i * 13) + 13, 40);
                    graphics.drawString(new StringBuffer().append(GameView.calcPotionPrice(ch)).append("").toString(), 100, 70 + (i * 13), 24);
                } else {
                    graphics.drawString(new StringBuffer().append("\u6570\u91CF").append(itemCounts[ch]).toString(), 123, 70 + (i * 13), 24);
                }
            }
            if (cursor > 0) {
                Device.drawFlipped(view.images.getImage(0), 64, 70, 33);
            }
            if (cursor < length - 1) {
                Device.screen.drawImage(view.images.getImage(0), 64, 70 + (shown * 13), 17);
            }
            drawItemInfo(graphics, 70 + (cursor - first) * 13 + 13, craftList.charAt(cursor));
        }
    }

    private void drawItemList(Graphics graphics) {
        int length = craftList.length();
        if (animFrame > 2) {
            switch (Device.keyCode) {
                default:
                    break;

                case -7:
                    setMode(0);
                    return;

                case -1:
                case 50:
                    if (length > 0) {
                        potionCursor = Device.prevIndex(potionCursor, length, false);
                    }
                    break;

                case -2:
                case 56:
                    if (length > 0) {
                        potionCursor = Device.nextIndex(potionCursor, length, false);
                    }
                    break;

                case -5:
                case -6:
                case 53:
                    if (length > 0) {
                        potionId = craftList.charAt(potionCursor);
                        if (potionFlag[potionId] == 1) {
                            autoAttack = true;
                        } else {
                            autoAttack = false;
                        }
                        setMode(4);
                    }
                    return;
            }
        }
        int height = length < 3 ? 20 + (length * 13) : 72;
        if (length == 0) {
            height = 33;
        }
        int top = ((160 - height) >> 1);
        view.drawPanel(graphics, 0, top, 128, height);
        if (length == 0) {
            graphics.setColor(5113350);
            graphics.drawString("\u6CA1\u6709\u4EFB\u4F55\u836F\u54C1", 64, top + 10, 17);
            return;
        }
        int first = 0;
        if (potionCursor >= 4) {
            first = (potionCursor - 4) + 1;
        }
        int shown = length - first <= 4 ? length - first : 4;
        for (int i = 0; i < shown; i++) {
            char ch = craftList.charAt(i + first);
            graphics.setColor(5113350);
            if ((i + first) == potionCursor) {
                graphics.setColor(255);
            }
            graphics.drawString(itemNames.getName(ch), 5, (top + 10) + (i * 13), 20);
            graphics.drawString(new StringBuffer().append("\u6570\u91CF").append(itemCounts[ch]).toString(), 123, (top + 10) + (i * 13), 24);
        }

        if (potionCursor > 0) {
            Device.drawFlipped(view.images.getImage(0), 64, top, 33);
        }
        if (potionCursor < length - 1) {
            Device.screen.drawImage(view.images.getImage(0), 64, top + height, 17);
        }
        drawItemInfo(graphics, top + height, craftList.charAt(potionCursor));
    }

    static int getAttack(int itemId, int a, int b) {
        if (itemId < 0) {
            return 0;
        }
        int result;
        if ((result = itemAttack[itemId]) > 0) {
            result += a + (b << 1) + itemLevel[itemId];
        }
        return result;
    }

    static int getDefense(int itemId, int a, int b) {
        if (itemId < 0) {
            return 0;
        }
        int result;
        if ((result = itemDefense[itemId]) > 0) {
            result += a + (b << 1) + itemLevel[itemId];
        }
        return result;
    }

    static int getCritChance(int itemId, int a) {
        if (itemId < 0) {
            return 0;
        }
        int result;
        if ((result = itemCrit[itemId]) > 0 && (result += a + itemLevel[itemId] / 2) > 80) {
            result = 80;
        }
        return result;
    }

    static int getMagicPower(int itemId, int a, int b) {
        if (itemId < 0) {
            return 0;
        }
        int result;
        if ((result = itemMagic[itemId]) > 0) {
            result += a + (b << 1) + itemLevel[itemId];
        }
        return result;
    }

    private void drawChangeLabel(Graphics graphics, int value, boolean negative, int x, int y, int unusedColor) {
        if (view.mode != 13) {
            return;
        }
        if (negative) {
            GameScreen.drawOutlinedString(graphics, new StringBuffer().append("-").append(value).toString(), x, y, 16711680, 5113350, 24);
            return;
        }
        GameScreen.drawOutlinedString(graphics, new StringBuffer().append("+").append(value).toString(), x, y, 65280, 5113350, 24);
    }

    public final void drawItemStats(Graphics graphics, int y, int itemId, int lv1, int lv2) {
        if (itemId < 0) {
            return;
        }
        if (itemType[itemId] == 8) {
            return;
        }
        graphics.drawImage(view.images.getImage(91), 64, y, 17);
        graphics.setColor(0);
        short eqA = view.characters[view.selectedRole].equipIds[view.selectedSlot];
        short eqB = view.characters[view.selectedRole].equipLevels[view.selectedSlot];
        short eqC = view.characters[view.selectedRole].equipGrades[view.selectedSlot];
        int atk;
        if ((atk = getAttack(itemId, lv1, lv2)) > 0) {
            GameScreen.drawOutlinedString(graphics, new StringBuffer().append("\u653B\u51FB+").append(atk).toString(), 10, y + 5, 16645980, 5113350, 20);
            int atkEq = getAttack(eqA, eqB, eqC);
            drawChangeLabel(graphics, Math.abs(atk - atkEq), atkEq >= atk, 60, y + 5, 24);
        }
        int def;
        if ((def = getDefense(itemId, lv1, lv2)) > 0) {
            GameScreen.drawOutlinedString(graphics, new StringBuffer().append("\u9632\u5FA1+").append(def).toString(), 74, y + 5, 16645980, 5113350, 20);
            int defEq = getDefense(eqA, eqB, eqC);
            drawChangeLabel(graphics, Math.abs(def - defEq), defEq >= def, 123, y + 5, 24);
        }
        int magic;
        if ((magic = getMagicPower(itemId, lv1, lv2)) > 0) {
            GameScreen.drawOutlinedString(graphics, new StringBuffer().append("\u6839\u9AA8+").append(magic).toString(), 10, y + 5 + 13, 16645980, 5113350, 20);
            int magicEq = getMagicPower(eqA, eqB, eqC);
            drawChangeLabel(graphics, Math.abs(magic - magicEq), magicEq >= magic, 60, y + 5 + 13, 24);
        }
        int crit;
        if ((crit = getCritChance(itemId, lv2)) > 0) {
            GameScreen.drawOutlinedString(graphics, new StringBuffer().append("\u66B4\u51FB+").append(crit).append("%").toString(), 74, y + 5 + 13, 16645980, 5113350, 20);
            int critEq = getCritChance(eqA, eqC);
            drawChangeLabel(graphics, Math.abs(crit - critEq), critEq >= crit, 123, y + 5 + 13, 24);
        }
    }

    private void drawItemInfo(Graphics graphics, int y, int slot) {
        graphics.drawImage(view.images.getImage(91), 64, y, 17);
        graphics.setColor(0);
        short hpBonus = potionHp[slot];
        short mpBonus = potionMp[slot];
        byte all = potionFlag[slot];
        String label = "";
        String detail = "";
        String title;
        if (all == 0) {
            title = new StringBuffer().append(label).append("\u5355\u4F53+").toString();
        } else {
            title = new StringBuffer().append(label).append("\u5168\u4F53+").toString();
        }
        if (hpBonus > 0) {
            detail = new StringBuffer().append(detail).append(hpBonus).append("\u751F\u547D").toString();
        }
        if (mpBonus > 0) {
            detail = new StringBuffer().append(detail).append(mpBonus).append("\u6CD5\u529B").toString();
        }
        GameScreen.drawOutlinedString(graphics, title, 64, y + 5, 16645980, 5113350, 17);
        GameScreen.drawOutlinedString(graphics, detail, 64, y + 5 + 13, 16645980, 5113350, 17);
    }

    public final void setWeather(int type) {
        weatherType = type;
        switch (weatherType) {
            case 2:
            case 3:
                particleCount = 20;
                particleX = new int[particleCount];
                particleY = new int[particleCount];
                particleSize = new int[particleCount];
                for (int i = 0; i < particleCount; i++) {
                    particleX[i] = Device.random(0, 85);
                    particleY[i] = Device.random(0, 106);
                    particleSize[i] = Device.random(0, 1);
                }

                break;

            case 1:
                particleCount = 1;
                particleX = new int[particleCount];
                particleY = new int[particleCount];
                particleSize = new int[particleCount];
                for (int i = 0; i < particleCount; i++) {
                    particleX[i] = 128;
                    particleY[i] = Device.random(53, 106);
                    particleSize[i] = Device.random(0, 1);
                }

                return;

            default:
                break;
        }
    }

    public final void saveGame(int slot) {
        Device.writeValue(1, 1, slot);
        Device.writeValue(silver, 50, slot);
        Device.writeValue(Level.mapId, 145, slot);
        Device.writeValue(view.activeIndex, 118481, slot);
        for (int i = 0; i < 8; i++) {
            Device.writeValue(view.characters[i].hp, 1634, i + (slot << 3));
        }

        for (int i = 0; i < 8; i++) {
            Device.writeValue(heroJoined[i], 25153, i + (slot << 3));
        }

        for (int i = 0; i < 8; i++) {
            Device.writeValue(heroInTeam[i], 25537, i + (slot << 3));
        }

        for (int i = 0; i < 8; i++) {
            Device.writeValue(view.characters[i].skillCount, 32449, i + (slot << 3));
        }

        for (int i = 0; i < 8; i++) {
            Device.writeValue(view.characters[i].mp, 2402, i + (slot << 3));
        }

        for (int i = 0; i < 8; i++) {
            Device.writeValue(view.characters[i].level, 3169, i + (slot << 3));
        }

        for (int i = 0; i < 30; i++) {
            Device.writeValue(view.characters[i].status, 3553, i + slot * 30);
        }

        for (int i = 0; i < 30; i++) {
            if (view.characters[i].active) {
                Device.writeValue(1, 193, i + slot * 30);
            } else {
                Device.writeValue(0, 193, i + slot * 30);
            }
        }

        for (int i = 0; i < 30; i++) {
            Device.writeValue(view.characters[i].stateId, 4993, i + slot * 30);
        }

        for (int i = 0; i < Level.chestOpened.length; i++) {
            Device.writeValue(Level.chestOpened[i], 161730, i + (slot << 6));
        }

        for (int i = 0; i < 30; i++) {
            Device.writeValue(view.characters[i].getX(), 6434, i + slot * 30);
        }

        for (int i = 0; i < 30; i++) {
            Device.writeValue(view.characters[i].getY(), 9314, i + slot * 30);
        }

        for (int i = 0; i < 30; i++) {
            Device.writeValue(view.characters[i].getDirection(), 12193, i + slot * 30);
        }

        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 30; j++) {
                Device.writeValue(view.characters[i].skills[j], 13633, i * 30 + j + slot * 240);
            }
        }

        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 4; j++) {
                Device.writeValue(view.characters[i].equipIds[j], 25921, (i << 2 << 2) + (j << 2) + (slot << 7));
                Device.writeValue(view.characters[i].equipTypes[j], 25921, (i << 2 << 2) + (j << 2) + 1 + (slot << 7));
                Device.writeValue(view.characters[i].equipLevels[j], 25921, (i << 2 << 2) + (j << 2) + 2 + (slot << 7));
                Device.writeValue(view.characters[i].equipGrades[j], 25921, (i << 2 << 2) + (j << 2) + 3 + (slot << 7));
            }
        }

        for (int i = 0; i < 4; i++) {
            Device.writeValue(heroItems[i], 32065, i + (slot << 3));
        }

        for (int i = 0; i < itemCounts.length; i++) {
            Device.writeValue(itemCounts[i], 32833, i + slot * 30);
        }

        Device.writeValue(itemRecords.length() / 4, 34274, slot);
        for (int i = 0; i < itemRecords.length(); i++) {
            if (i < 1200) {
                Device.writeValue((byte) itemRecords.charAt(i), 34369, i + slot * 1200);
            }
        }

        for (int i = 0; i < view.task.variables.length; i++) {
            Device.writeValue(view.task.variables[i], 91969, i + slot * 100);
        }

        for (int i = 0; i < eventFlags.length; i++) {
            Device.writeValue(eventFlags[i], 96769, i + (slot << 8));
        }

        for (int i = 0; i < Level.doorsToggled.length; i++) {
            Device.writeValue(Level.doorsToggled[i], 109058, i + slot * 65);
        }

        for (int i = 0; i < Level.enemiesEnabled.length; i++) {
            Device.writeValue(Level.enemiesEnabled[i], 115297, i + slot * 65);
        }

        Device.writeValue(weatherType, 118417, slot);
        int cap = 3;
        for (int i = 0; i < 3; i++) {
            cap += view.characters[i].level;
        }

        if (cap > 150) {
            cap = 150;
        }
        if (Device.readValue(169892, 0) < cap) {
            Device.writeValue(cap, 169892, 0);
            int pct;
            if ((pct = cap * 100 / 150) > 100) {
                pct = 100;
            }
            Device.writeByte((byte) pct, 169873);
        }
        Device.commit();
        Device.clearKeys(null);
    }

    public final void loadGame(int slot) {
        if (Device.readValue(1, slot) == 0) {
            return;
        }
        view.initCharacters();
        silver = Device.readValue(50, slot);
        weatherType = Device.readValue(118417, slot);
        Level.mapId = Device.readValue(145, slot);
        view.activeIndex = Device.readValue(118481, slot);
        for (int i = 0; i < 8; i++) {
            view.characters[i].hp = Device.readValue(1634, i + (slot << 3));
        }

        for (int i = 0; i < 8; i++) {
            view.characters[i].mp = Device.readValue(2402, i + (slot << 3));
        }

        for (int i = 0; i < 8; i++) {
            view.characters[i].level = Device.readValue(3169, i + (slot << 3));
        }

        for (int i = 0; i < 30; i++) {
            view.characters[i].status = Device.readValue(3553, i + slot * 30);
        }

        for (int i = 0; i < 8; i++) {
            heroJoined[i] = (byte) Device.readValue(25153, i + (slot << 3));
        }

        for (int i = 0; i < 8; i++) {
            heroInTeam[i] = (byte) Device.readValue(25537, i + (slot << 3));
        }

        for (int i = 0; i < 8; i++) {
            view.characters[i].skillCount = Device.readValue(32449, i + (slot << 3));
        }

        for (int i = 0; i < 30; i++) {
            if (Device.readValue(193, i + slot * 30) == 1) {
                view.characters[i].active = true;
            } else {
                view.characters[i].active = false;
            }
        }

        for (int i = 0; i < 30; i++) {
            view.characters[i].stateId = Device.readValue(4993, i + slot * 30);
        }

        try {
            for (int i = 8; i < 30; i++) {
                view.characters[i].setKind(view.characters[i].stateId);
            }
        } catch (Exception ex) {
        }
        for (int i = 0; i < 30; i++) {
            view.characters[i].setX(Device.readValue(6434, i + slot * 30));
        }

        for (int i = 0; i < 30; i++) {
            view.characters[i].setY(Device.readValue(9314, i + slot * 30));
        }

        for (int i = 0; i < 30; i++) {
            view.characters[i].setDirection(Device.readValue(12193, i + slot * 30));
        }

        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 30; j++) {
                view.characters[i].skills[j] = (byte) Device.readValue(13633, i * 30 + j + slot * 240);
                Device.writeValue(view.characters[i].skills[j], 13633, i * 30 + j + slot * 240);
            }
        }

        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 4; j++) {
                view.characters[i].equipIds[j] = (byte) Device.readValue(25921, (i << 2 << 2) + (j << 2) + (slot << 7));
                view.characters[i].equipTypes[j] = (byte) Device.readValue(25921, (i << 2 << 2) + (j << 2) + 1 + (slot << 7));
                view.characters[i].equipLevels[j] = (byte) Device.readValue(25921, (i << 2 << 2) + (j << 2) + 2 + (slot << 7));
                view.characters[i].equipGrades[j] = (byte) Device.readValue(25921, (i << 2 << 2) + (j << 2) + 3 + (slot << 7));
            }
        }

        for (int i = 0; i < 4; i++) {
            heroItems[i] = (byte) Device.readValue(32065, i + (slot << 3));
        }

        for (int i = 0; i < itemCounts.length; i++) {
            itemCounts[i] = (byte) Device.readValue(32833, i + slot * 30);
        }

        for (int i = 0; i < Level.chestOpened.length; i++) {
            Level.chestOpened[i] = (short) Device.readValue(161730, i + (slot << 6));
        }

        int records = Device.readValue(34274, slot);
        for (int i = 0; i < records << 2; i++) {
            char ch = (char) Device.readValue(34369, i + slot * 1200);
            itemRecords.append(ch);
        }

        for (int i = 0; i < view.task.variables.length; i++) {
            view.task.variables[i] = (byte) Device.readValue(91969, i + slot * 100);
        }

        for (int i = 0; i < eventFlags.length; i++) {
            eventFlags[i] = (byte) Device.readValue(96769, i + (slot << 8));
        }

        for (int i = 0; i < Level.doorsToggled.length; i++) {
            Level.doorsToggled[i] = (short) Device.readValue(109058, i + slot * 65);
        }

        for (int i = 0; i < Level.enemiesEnabled.length; i++) {
            Level.enemiesEnabled[i] = (byte) Device.readValue(115297, i + slot * 65);
        }

        view.freeResources();
        GameScreen.requestState(16);
        new StringBuffer().append("Map.mapid").append(Level.mapId).toString();
        view.openMap(Level.mapId - 1, view.characters[view.activeIndex].getX() >> 4, view.characters[view.activeIndex].getY() >> 4);
        view.setMode(0);
        view.paused = false;
        view.characters[view.activeIndex].refresh();
        Device.clearKeys(null);
        setWeather(weatherType);
        view.task.reset();
    }

    private final byte[] rc4Box = new byte[256];
    private int rc4I;
    private int rc4J;
    private byte version = 2;

    // RC4 key schedule
    private void initCipher(byte[] key) {
        for (int i = 0; i < 256; i++) {
            rc4Box[i] = (byte) i;
        }
        int j = 0;
        for (int i = 0; i < 256; i++) {
            j = j + rc4Box[i] + key[i % key.length] & 0xff;
            byte tmp = rc4Box[i];
            rc4Box[i] = rc4Box[j];
            rc4Box[j] = tmp;
        }
        rc4I = 0;
        rc4J = 0;
    }

    private static final int hashString(String text) {
        byte[] bytes = text.getBytes();
        int hash = 147;
        try {
            int length = bytes.length;
            while (length > 0) {
                length--;
                hash = hash * 147 ^ bytes[length];
            }
            return hash;
        } catch (Exception ex) {
            return hash;
        }
    }

    public static long currentTimeOrZero() {
        if (startCount >= 1) {
            return System.currentTimeMillis();
        }
        return 0L;
    }

    public static InputStream openResource(Class cls, String name) {
        if (startCount >= 1) {
            if (cls != null) {
                return cls.getResourceAsStream(name);
            }
            if (!name.startsWith("/")) {
                name = new StringBuffer().append("/").append(name).toString();
            }
            return "".getClass().getResourceAsStream(name);
        }
        return null;
    }

    private String decodeString(String text) {
        char[] chars = new char[text.length()];
        text.getChars(0, text.length(), chars, 0);
        int pos = 0;
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] - 1 ^ pos++);
        }
        return new String(chars);
    }

    // RC4 keystream applied to src into dst
    private void applyCipher(byte[] src, int srcOff, byte[] dst, int dstOff, int len) {
        int i = rc4I;
        int j = rc4J;
        for (int k = 0; k < len; k++) {
            i = i + 1 & 0xff;
            j = j + rc4Box[i] & 0xff;
            byte tmp = rc4Box[i];
            rc4Box[i] = rc4Box[j];
            rc4Box[j] = tmp;
            dst[dstOff + k] = (byte) (src[srcOff + k] ^ rc4Box[rc4Box[i] + rc4Box[j] & 0xff]);
        }

        rc4I = i;
        rc4J = j;
    }

    // SHA-1 state
    private int h0;
    private int h1;
    private int h2;
    private int h3;
    private int h4;
    private long byteCount;
    private int bufferLen;
    private byte[] block;
    private int[] words;

    private final void resetDigest() {
        h0 = 0x67452301;
        h1 = 0xefcdab89;
        h2 = 0x98badcfe;
        h3 = 0x10325476;
        h4 = 0;
        byteCount = 0L;
        bufferLen = 0;
        h4 = -1009589776;
        block = new byte[64];
        words = new int[80];
    }

    private static void writeInt(byte[] dst, int off, int value) {
        dst[off] = (byte) (value >>> 24);
        dst[off + 1] = (byte) (value >>> 16);
        dst[off + 2] = (byte) (value >>> 8);
        dst[off + 3] = (byte) value;
    }

    private void digestBlock(byte[] src, int off) {
        int[] w = words;
        int n = 0;
        while (n < 16) {
            w[n] = (src[off] << 24) | ((src[off + 1] & 255) << 16) | ((src[off + 2] & 255) << 8) | (src[off + 3] & 255);
            n++;
            off += 4;
        }

        for (int t = 16; t < 80; t++) {
            int x = (w[t - 3] ^ w[t - 8] ^ w[t - 14] ^ w[t - 16]);
            w[t] = (x << 1) | (x >>> 31);
        }

        int a = h0;
        int b = h1;
        int c = h2;
        int d = h3;
        int e = h4;
        int r;
        for (r = 0; r < 20; r++) {
            int tmp = ((a << 5) | (a >>> 27)) + ((b & c) | (~b & d)) + e + w[r] + 1518500249;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = tmp;
        }

        for (; r < 40; r++) {
            int tmp = ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + e + w[r] + 1859775393;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = tmp;
        }

        for (; r < 60; r++) {
            int tmp = ((a << 5) | (a >>> 27)) + ((b & c) | (b & d) | (c & d)) + e + w[r] - 1894007588;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = tmp;
        }

        for (; r < 80; r++) {
            int tmp = ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + e + w[r] - 899497514;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = tmp;
        }

        h0 += a;
        h1 += b;
        h2 += c;
        h3 += d;
        h4 += e;
        byteCount += 512L;
    }

    private final void finishDigest(byte[] out, int off) {
        byte[] buf = block;
        if (buf != null) {
            int pos = bufferLen;
            long bits = byteCount + (pos << 3);
            buf[pos++] = (byte) 0x80;
            if (pos > 56) {
                while (pos < 64) {
                    buf[pos++] = 0;
                }

                digestBlock(buf, 0);
                pos = 0;
            }
            while (pos < 56) {
                buf[pos++] = 0;
            }

            writeInt(buf, 56, (int) (bits >> 32));
            writeInt(buf, 60, (int) bits);
            digestBlock(buf, 0);
            block = null;
            words = null;
        }
        writeInt(out, off, h0);
        writeInt(out, off + 4, h1);
        writeInt(out, off + 8, h2);
        writeInt(out, off + 12, h3);
        writeInt(out, off + 16, h4);
    }

    private final byte[] digestValue() {
        byte[] out = new byte[20];
        finishDigest(out, 0);
        return out;
    }

    private final void digestUpdate(byte[] src, int off, int len) {
        if (bufferLen > 0) {
            int fill = 64 - bufferLen;
            if (len >= fill) {
                System.arraycopy(src, off, block, bufferLen, fill);
                digestBlock(block, 0);
                bufferLen = 0;
                off += fill;
                len -= fill;
            }
        }
        for (; len >= 64; len -= 64) {
            digestBlock(src, off);
            off += 64;
        }

        System.arraycopy(src, off, block, bufferLen, len);
        bufferLen += len;
    }

    public static Displayable currentDisplayable() {
        return Display.getDisplay(midlet).getCurrent() == null ? null : startCount < 1 ? null
                : Display.getDisplay(midlet).getCurrent();
    }

    private void incrementStarted() {
        startCount++;
    }

    private static int readInt(byte[] src, int off) {
        return ((src[off] & 255) << 24) | ((src[off + 1] & 255) << 16) | ((src[off + 2] & 255) << 8) | (src[off + 3] & 255);
    }

    // Decrypts the packed resource and checks its SHA-1 trailer.
    private byte[] unpackData(byte[] key, byte[] packed) {
        int length = packed.length;
        if (length >= 36 && packed[0] == version) {
            resetDigest();
            digestUpdate(packed, 1, 7);
            digestUpdate(key, 0, key.length);
            initCipher(digestValue());
            byte[] plain = new byte[length - 8];
            applyCipher(packed, 8, plain, 0, length - 8);
            resetDigest();
            digestUpdate(packed, 0, 8);
            digestUpdate(plain, 0, length - 28);
            byte[] check = digestValue();
            for (int i = 0; i < 20; i++) {
                if (check[i] != plain[length - 28 + i]) {
                    throw new IllegalArgumentException();
                }
            }

            int size = readInt(plain, 0);
            int marker = readInt(plain, 4);
            byte[] result = new byte[size];
            if (marker == -1) {
                System.arraycopy(plain, 8, result, 0, length - 36);
                return result;
            }
            throw new IllegalArgumentException();
        }
        throw new IllegalArgumentException();
    }

    private byte[] loadDataBlob() {
        try {
            byte[] key = new byte[16];
            System.arraycopy(decodeString("f811854d").getBytes(), 0, key, 0, 8);
            System.arraycopy(decodeString("b94f25?6").getBytes(), 0, key, 8, 8);
            return unpackData(key, dataBlob);
        } catch (Exception ex) {
            return null;
        }
    }

    private void loadAssets() {
        try {
            dataBlob = loadDataBlob();
            int offset = 0;
            for (int i = 0; i < strings.length; i++) {
                strings[i] = new StringBuffer().append("").append(((dataBlob[offset] & 0xff) << 24) | ((dataBlob[offset + 1] & 0xff) << 16)
                        | ((dataBlob[offset + 2] & 0xff) << 8) | dataBlob[offset + 3] & 0xff).toString();
                offset += 4;
            }

            logoImage = Image.createImage(dataBlob, 80, dataBlob.length - 80);
            dataBlob = null;
            if (logoImage == null) {
                midlet.notifyDestroyed();
            }
        } catch (Exception ex) {
            dataBlob = null;
            midlet.notifyDestroyed();
        }
    }

    public static boolean checkKey0() {
        return key16 != hashString(strings[16]) - startTime;
    }

    public static boolean checkKey4() {
        return key4 != hashString(strings[4]) - startTime;
    }

    public static boolean checkKey9() {
        return key9 != hashString(strings[9]) - startTime;
    }

    private static final void DrawEffect(Graphics graphics, String text, int x, int y) {
        graphics.setColor(0);
        graphics.drawString(text, x, y - 1, 20);
        graphics.drawString(text, x - 1, y, 20);
        graphics.drawString(text, x + 1, y, 20);
        graphics.drawString(text, x, y + 1, 20);
        graphics.setColor(0xffffff);
        graphics.drawString(text, x, y, 20);
    }

    private static int startCount;
    private static int key0 = 526362820;
    private static long key1 = 19537L;
    private static int key2 = -1269604273;
    private static long key3 = 1064818462L;
    private static int key4 = 339317656;
    private static long key5 = -113980183L;
    private static int key6 = 2079371780;
    private static long key7 = -126577053L;
    private static int key8 = 418192297;
    private static long key9 = 466668252L;
    private static int key10 = 637866720;
    private static long key11 = -113980183L;
    private static int key12 = -1484669029;
    private static long key13 = 1518368538L;
    private static int key14 = -1882539868;
    private static long key15 = 1402502940L;
    private static int key16 = 1402502940;
    private static long key17 = 38223238L;
    private static int key18 = -779149751;
    private static long key19 = -1484669029L;

    public void runGamelet() throws Exception {
        ((Gamelet) midlet).initialize();
        ((Gamelet) midlet).launch();
    }

    private void tick() {
    }

    static {
        strings = new String[20];
        dataBlob = new byte[6013];
        startCount = 0;
        Object unusedRef = null;
        byte[] scratch = new byte[6013];
        try {
            InputStream resourceAsStream = "".getClass().getResourceAsStream("/_bb");
            resourceAsStream.read(dataBlob);
            resourceAsStream.close();
        } catch (Exception ex) {
        }
    }
}
