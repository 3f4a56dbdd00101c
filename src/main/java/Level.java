/*
 * Loads one map from a DataInputStream (tile grid, enemy, chest, door and switch records, sprites
 * and trigger rectangles), then draws it and answers movement and encounter queries against it.
 * Tables shared by every map (tile animations, blend rules, edge patterns, object offsets and
 * solid boxes) are read once by loadTiles and loadSolids and kept in static fields. The
 * constructor reads the per-map records in a fixed order, then ties the k-th trigger of each type
 * to the k-th chest, door, switch or enemy. setView fills a wrapping tile buffer, the scroll
 * methods repaint one entering row or column, and paint tiles that buffer onto the screen before
 * drawing chests, sprites, Y-sorted characters and switch markers. Opened chests and toggled doors
 * persist across reloads in static per-map bitsets indexed by mapId.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final public class Level {
    /**
     * Used as a wrapping ring: drawTile puts map tile (x, y) in slot (x mod viewTilesX, y mod
     * viewTilesY), so scrolling repaints only the row or column that enters view.
     */
    public static Image screenBuffer;        // 地图缓冲图像
    private static Graphics bufferGraphics;  // 缓冲图像的画笔
    /**
     * Indexed by mapId; spawnEnemies places no enemies on a map whose entry is 0.
     */
    public static byte enemiesEnabled[] = {1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,
        1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,0,0,0,0,0,0,0,0,0,0,0,0,0,0};

    /**
     * Bit i refers to chest i in this map's load order; openChest sets it, isChestClosed reads it,
     * and nothing here clears it, so opened chests stay open when the map is rebuilt.
     */
    public static short chestOpened[] = new short[64]; // 每张地图已打开宝箱的位标志

    /**
     * Changed only through setDoorToggled and read through isDoorToggled, so the state survives a
     * new Level for the same mapId.
     */
    public static short doorsToggled[] = new short[64]; // per map, bit i set: door i stands in its toggled state

    public static byte stateTable[];

    /**
     * Bit t set lets a neighbour of tile type t produce an edge overlay in buildEdges; types whose
     * bit is clear never do.
     */
    private static int blendTileMask;
    private static int blendRuleCount;
    /**
     * Each key packs a neighbour type in the low byte and the tile's own type in the high byte,
     * matching the key built in buildEdges.
     */
    private static int[] blendRuleKeys;
    /**
     * For the matching key, bit (tileIndex - 1) set means that tile index blends with the
     * neighbour and gets no edge.
     */
    private static int[] blendRuleMasks;
    /**
     * Indexed by an 8-bit neighbour mask (0 to 255), so MapConfig.maxItems must cover that range;
     * each value lists edge-image columns in 4-bit groups, and a negative value means draw
     * nothing.
     */
    private static short edgePatterns[];

    /**
     * drawTile takes base tiles from entry (type + MapConfig.mapSize) and drawEdge takes edge
     * tiles from entry (type), so both kinds share one bank.
     */
    public static ImageBank imageBank;
    private static int animCount;
    /**
     * In paint, whenever animFrame % animPeriod[i] == animPhase[i], every tile or edge type equal
     * to animFrom[i] is replaced by animTo[i].
     */
    private static byte animFrom[];
    private static byte animPeriod[];
    private static byte animPhase[];
    private static byte animTo[];
    /**
     * High nibble nonzero requests a redraw when a base tile changes; low nibble nonzero requests
     * one when an edge tile changes.
     */
    private static byte animFlags[];

    private static int objectTypeCount;
    /**
     * Draw offsets added to a sprite's position, indexed by sprite id.
     */
    private static byte objectOffsetX[];
    private static byte objectOffsetY[];
    /**
     * Solid box relative to the sprite position; canWalk ignores object types whose solidWidth is
     * 0.
     */
    private static byte solidOffsetX[];
    private static byte solidOffsetY[];
    private static byte solidWidth[];
    private static byte solidHeight[];

    private GameView view;           // 游戏视图引用
    /**
     * Low bits (masked by MapConfig.spriteLayer) give the source column and the bits above
     * MapConfig.shadowLevel give the source row inside the tile image; in buildEdges a value of 0
     * neither casts an edge onto neighbours nor allows blending.
     */
    private byte tileIndices[];
    /**
     * Row-major like tileIndices, and rewritten in place by the animation step in paint.
     */
    private byte tileTypes[];
    public static int viewTileX; // 视图左上角X坐标（瓦片单位）
    public static int viewTileY; // 视图左上角Y坐标（瓦片单位）
    /**
     * The scroll methods keep it between 128 - viewPixelW and 0 horizontally, and the same holds
     * for viewPixelY with 160 and viewPixelH.
     */
    public static int viewPixelX; // 视图像素偏移量X
    public static int viewPixelY; // 视图像素偏移量Y
    private static int mapWidth; // 主地图宽度（瓦片数）
    private static int mapHeight; // 主地图高度（瓦片数）
    private int pixelWidth;
    private int pixelHeight;
    private int tileCount; // 瓦片总数
    /**
     * The constructor sets it to LevelNum + 1; it indexes every 64-entry per-map static table.
     */
    public static int mapId; // 当前地图ID
    /**
     * Enemy i is driven by character slot npcBase + i.
     */
    private int npcBase;
    /**
     * First read from the stream to size the enemy arrays, then replaced by spawnEnemies with the
     * number of enemies actually placed.
     */
    private int enemyCount;
    private byte enemyType[];
    private byte enemyDirection[];
    private byte enemySpeed[];
    private byte enemyBehavior[];
    private byte enemyPassive[];
    private byte enemyFixed[];
    /**
     * Passed with type, direction, speed and behaviour to party.startBattle on contact.
     */
    private byte enemyBattleId[];
    /**
     * Trigger index where each enemy was spawned, filled by spawnEnemies.
     */
    private byte enemyRect[];

    private short chestCount;  // 宝箱数量
    /**
     * Lock type 1 blocks opening while Device.getFlag(168004, 15) is 0; lock type 2 is never drawn
     * by paint.
     */
    private byte chestLockType[];
    /**
     * 0 adds an item entry with id, value and extra; any other value only increments
     * itemCounts[itemId].
     */
    private byte chestRewardType[];
    private byte chestItemId[];
    private byte chestItemValue[];
    private byte chestItemExtra[];
    private byte chestRect[]; // 宝箱矩形ID数组

    private short doorCount;
    /**
     * updateDoors uses this visibility (0 hides, otherwise shows) for sprites inside the door
     * rectangle while the door's bit in doorsToggled is clear.
     */
    private byte doorInitial[];
    /**
     * Visibility used instead of doorInitial once the door's bit is set.
     */
    private byte doorToggled[];
    private byte doorExtra[];
    private byte doorRect[];

    private byte switchCount;
    /**
     * Index into view.party.questStates, whose value 0, 1 or 2 picks the marker paint draws.
     */
    private byte switchId[];
    /**
     * Mode 2 suppresses the state-0 marker and mode 1 suppresses the state-1 and state-2 markers.
     */
    private byte switchMode[];
    private byte switchRect[];
    /**
     * Indexed by dx + 4 + dy * 3 for dx, dy in -1..1 (the centre, index 4, is skipped), giving one
     * bit per neighbour clockwise from top-left: 1 top-left, 2 top, 4 top-right, 8 right, 16
     * bottom-right, 32 bottom, 64 bottom-left, 128 left.
     */
    private int neighbourBits[] = {1, 2, 4, 128, 1, 8, 64, 32, 16};

    /**
     * Two edge layers per tile, each with a neighbour mask and a tile type; a type of -1 means
     * that layer is empty.
     */
    private byte upperEdgeMask[];
    private byte lowerEdgeMask[];
    private byte upperEdgeTile[];
    private byte lowerEdgeTile[];
    private int animFrame;                // 动画帧计数器

    /**
     * Static, so it always describes the most recently constructed Level.
     */
    public static int triggerCount;    // 触发区域总数
    /**
     * Types used here: 1 blocks walking, 2 event area, 3 enemy spawn point, 4 chest, 5 door, 6
     * switch.
     */
    public byte triggerType[];        // 触发区域类型数组
    /**
     * Trigger rectangles are in map pixels; canWalk and toggleDoor compare them with tile
     * coordinates shifted left by 4.
     */
    public short triggerX[];       // 触发区域X坐标数组
    public short triggerY[];       // 触发区域Y坐标数组
    public short triggerW[];       // 触发区域宽度数组
    public short triggerH[];       // 触发区域高度数组

    private static int spriteCount;         // 精灵数量
    private short spriteId[];
    private short spriteX[];
    private short spriteY[];
    private byte spriteFlags[];
    /**
     * Set by updateDoors; hidden sprites are neither drawn nor solid.
     */
    private boolean spriteHidden[];

    /**
     * Chest index recorded by canWalk when the player walks into a closed chest, read later by
     * openChest.
     */
    private int currentChest = 0;

    static {
        byte passModes[] = {1,1,1,1,1,0,3,2,5,5,0,5,5,5,2,2,4,0,0,3,0,0,4,3,1,2,0,0,4,4,5,5,4,
            1,1,0,0,0,0,0,3,3,3,5,5,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
        stateTable = new byte[]{1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,
            1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,0,0,0,0};
    }

    /**
     * Must run before any Level is built with MapConfig.visible set, because buildEdges reads the
     * blend rules, and before drawing, because it also creates screenBuffer and its Graphics.
     */
    static void loadTiles(DataInputStream dis){
        try {
            // Each animation record is five bytes: from, period, phase, to, flags.
            animFrom = new byte[animCount = dis.readUnsignedByte()];
            animPeriod = new byte[animCount];
            animPhase = new byte[animCount];
            animTo = new byte[animCount];
            animFlags = new byte[animCount];
            for (int i = 0; i < animCount; i++) {
                animFrom[i] = dis.readByte();
                animPeriod[i] = dis.readByte();
                animPhase[i] = dis.readByte();
                animTo[i] = dis.readByte();
                animFlags[i] = dis.readByte();
            }

            blendTileMask = dis.readInt();
            blendRuleKeys = new int[blendRuleCount = dis.readUnsignedByte()];
            blendRuleMasks = new int[blendRuleCount];

            for (int i = 0; i < blendRuleCount; i++) {
                // Two single bytes, the first being the low byte, giving the same layout as the
                // key built in buildEdges.
                blendRuleKeys[i] = (dis.readByte() & 0xff) | ((dis.readByte() & 0xff) << 8);
                blendRuleMasks[i] = dis.readInt();
            }

            // One signed short per neighbour-mask value, read as big-endian by readShort.
            edgePatterns = new short[MapConfig.maxItems];
            for (int i = 0; i < MapConfig.maxItems; i++) {
                edgePatterns[i] = dis.readShort();
            }

            screenBuffer = Image.createImage(MapConfig.viewPixelW, MapConfig.viewPixelH);
            bufferGraphics = screenBuffer.getGraphics();
        } catch (Throwable exception) {
            // rethrow throws by itself; the outer throw only lets the compiler accept that the
            // method ends here.
            throw rethrow(exception);
        }
    }

    /**
     * Must run before paint or canWalk, since both index these arrays by sprite id; each object
     * type is six signed bytes.
     */
    public static void loadSolids(DataInputStream dis)throws IOException{
        objectTypeCount = dis.readShort();
        objectOffsetX = new byte[objectTypeCount];
        objectOffsetY = new byte[objectTypeCount];
        solidOffsetX = new byte[objectTypeCount];
        solidOffsetY = new byte[objectTypeCount];
        solidWidth = new byte[objectTypeCount];
        solidHeight = new byte[objectTypeCount];

        for (int i = 0; i < objectTypeCount; i++) {
            objectOffsetX[i] = dis.readByte();
            objectOffsetY[i] = dis.readByte();
            solidOffsetX[i] = dis.readByte();
            solidOffsetY[i] = dis.readByte();
            solidWidth[i] = dis.readByte();
            solidHeight[i] = dis.readByte();
        }
    }

    /**
     * Clears the tile, enemy, chest, trigger, edge and sprite arrays while leaving door and switch
     * arrays in place, so the instance must not be painted or queried afterwards.
     */
    public final void releaseArrays(){
        tileIndices = null;
        tileTypes = null;
        enemyType = null;
        enemyDirection = null;
        enemySpeed = null;
        enemyBehavior = null;
        enemyPassive = null;
        enemyFixed = null;
        enemyBattleId = null;
        enemyRect = null;
        chestLockType = null;
        chestRewardType = null;
        chestItemId = null;
        chestItemValue = null;
        chestItemExtra = null;
        chestRect = null;
        triggerType = null;
        triggerX = null;
        triggerY = null;
        triggerW = null;
        triggerH = null;
        if (MapConfig.visible){
            upperEdgeMask = null;
            upperEdgeTile = null;
            lowerEdgeMask = null;
            lowerEdgeTile = null;
        }
        spriteId = null;
        spriteHidden = null;
        spriteX = null;
        spriteY = null;
        spriteFlags = null;
    }

    /**
     * Stream layout, in order: width, height, enemy records (7 bytes), chest records (5), door
     * records (3), switch records (2), both tile grids, sprites, triggers; each count is a signed
     * byte except sprites and triggers, which are shorts.
     */
    public Level(GameView gameview, DataInputStream dis, int LevelNum)throws IOException{
        this.view = gameview;
        // Empties the shared text buffer so nothing from the previous map carries over.
        this.view.textBuffer.delete(0, this.view.textBuffer.length());
        mapId = LevelNum + 1;
        mapWidth = dis.readUnsignedByte();
        mapHeight = dis.readUnsignedByte();
        pixelWidth = mapWidth * MapConfig.tileWidth;
        pixelHeight = mapHeight * MapConfig.tileHeight;
        tileCount = mapWidth * mapHeight;
        tileIndices = new byte[tileCount];
        tileTypes = new byte[tileCount];
        // A zero or negative count leaves the enemy arrays unallocated; enemyRect is allocated
        // here but filled only by spawnEnemies.
        enemyCount = dis.readByte();

        if (enemyCount > 0) {
            enemyType = new byte[enemyCount];
            enemyDirection = new byte[enemyCount];
            enemySpeed = new byte[enemyCount];
            enemyBehavior = new byte[enemyCount];
            enemyPassive = new byte[enemyCount];
            enemyFixed = new byte[enemyCount];
            enemyBattleId = new byte[enemyCount];
            enemyRect = new byte[enemyCount];
            for (short s0 = 0; s0 < enemyCount; s0++) {
                enemyType[s0] = dis.readByte();
                enemyDirection[s0] = dis.readByte();
                enemySpeed[s0] = dis.readByte();
                enemyBehavior[s0] = dis.readByte();
                enemyPassive[s0] = dis.readByte();
                enemyFixed[s0] = dis.readByte();
                enemyBattleId[s0] = dis.readByte();
            }
        }

        chestCount = dis.readByte();
        if (chestCount > 0) {
            chestLockType = new byte[chestCount];
            chestRewardType = new byte[chestCount];
            chestItemId = new byte[chestCount];
            chestItemValue = new byte[chestCount];
            chestItemExtra = new byte[chestCount];
            chestRect = new byte[chestCount];
            for (short s1 = 0; s1 < chestCount; s1++) {
                chestLockType[s1] = dis.readByte();
                chestRewardType[s1] = dis.readByte();
                chestItemId[s1] = dis.readByte();
                chestItemValue[s1] = dis.readByte();
                chestItemExtra[s1] = dis.readByte();
            }
        }

        doorCount = dis.readByte();
        if (doorCount > 0) {
            doorInitial = new byte[doorCount];
            doorExtra = new byte[doorCount];
            doorToggled = new byte[doorCount];
            doorRect = new byte[doorCount];
            for (short s2 = 0; s2 < doorCount; s2++) {
                doorInitial[s2] = dis.readByte();
                doorToggled[s2] = dis.readByte();
                doorExtra[s2] = dis.readByte();
            }
        }

        switchCount = dis.readByte();
        if (switchCount > 0) {
            switchId = new byte[switchCount];
            switchMode = new byte[switchCount];
            switchRect = new byte[switchCount];
            for (short s3 = 0; s3 < switchCount; s3++) {
                switchId[s3] = dis.readByte();
                switchMode[s3] = dis.readByte();
            }
        }

        // Each grid is width * height bytes in row-major order; both must be read before
        // buildEdges runs.
        dis.readFully(tileIndices);
        dis.readFully(tileTypes);

        // Pixel offsets restart at 0, the left and top limit the scroll methods allow.
        viewTileX = 0;
        viewTileY = 0;
        viewPixelX = 0;
        viewPixelY = 0;

        if (MapConfig.visible){
            buildEdges();
        }

        spriteCount = dis.readShort();
        this.spriteId = new short[spriteCount];
        this.spriteX = new short[spriteCount];
        this.spriteY = new short[spriteCount];
        this.spriteHidden = new boolean[spriteCount];
        this.spriteFlags = new byte[spriteCount];
        for (int s4 = 0; s4 < spriteCount; s4++){
            this.spriteId[s4] = dis.readShort();
            this.spriteX[s4] = dis.readShort();
            this.spriteY[s4] = dis.readShort();
            this.spriteFlags[s4] = dis.readByte();
            // Every sprite starts visible; updateDoors may hide some after the triggers are read.
            this.spriteHidden[s4] = false;
        }

        triggerCount = dis.readShort();
        triggerType = new byte[triggerCount];
        triggerX = new short[triggerCount];
        triggerY = new short[triggerCount];
        triggerW = new short[triggerCount];
        triggerH = new short[triggerCount];
        for (int s5 = 0; s5 < triggerCount; s5++){
            triggerType[s5] = dis.readByte();
            triggerX[s5] = dis.readShort();
            triggerY[s5] = dis.readShort();
            triggerW[s5] = dis.readShort();
            triggerH[s5] = dis.readShort();
        }

        // Runs only after the triggers are read, because every linker pairs the k-th trigger of
        // its type with record k; updateDoors also fills doorRect, which toggleDoor needs.
        spawnEnemies();
        linkChests();
        updateDoors();
        linkSwitches();
    }

    /**
     * The number of type-4 triggers must not exceed chestCount. Example: trigger types [1, 4, 3,
     * 4] give chestRect = {1, 3}.
     */
    private void linkChests(){
        if (chestCount == 0) {
            return;
        }

        int s0 = 0;
        for (int s1 = 0; s1 < triggerCount; s1++){
            if (triggerType[s1] == 4){
                chestRect[s0] = (byte)s1;
                s0++;
            }
        }
    }

    /**
     * Same pairing as linkChests for type-6 triggers; their number must not exceed switchCount.
     */
    private void linkSwitches(){
        if (switchCount == 0) {
            return;
        }

        int s0 = 0;
        for (int s1 = 0; s1 < triggerCount; s1++) {
            if (triggerType[s1] == 6) {
                switchRect[s0] = (byte)s1;
                s0++;
            }
        }
    }

    // 根据门的状态隐藏或显示门区域内的精灵
    private void updateDoors(){
        // Changes no state except sprite visibility, so toggleDoor can call it again for every
        // door after any change.
        if (doorCount == 0) {
            return;
        }

        int s0 = 0;
        for (int s1 = 0; s1 < triggerCount; s1++){
            if (triggerType[s1] == 5){
                doorRect[s0] = (byte)s1;
                for (int s2 = 0; s2 < spriteCount; s2++){
                    // Each sprite counts as a 16x16 box at its stored position when tested against
                    // the door rectangle.
                    if (Device.rectOverlap(this.spriteX[s2], this.spriteY[s2], 16, 16, triggerX[s1], triggerY[s1], triggerW[s1], triggerH[s1])){
                        if (doorInitial[s0] == 0){
                            this.spriteHidden[s2] = true;
                        } else {
                            this.spriteHidden[s2] = false;
                        }
                        // A set bit overrides the initial state. Example: doorInitial 0 and
                        // doorToggled 1 with the bit set leaves the sprite shown.
                        if (isDoorToggled(s0)) {
                            if (doorToggled[s0] == 0){
                                this.spriteHidden[s2] = true;
                            } else {
                                this.spriteHidden[s2] = false;
                            }
                        }
                    }
                }
                s0++;
            }
        }
    }

    /**
     * doorX and doorY are tile coordinates converted to pixels by the shift; only the first door
     * whose rectangle matches is changed.
     */
    public final void toggleDoor(int doorX, int doorY, boolean open){
        if (doorCount == 0) {
            return;
        }

        for (int s0 = 0; s0 < doorCount; s0++) {
            int s1 = doorRect[s0];
            if (Device.rectOverlap(doorX << 4, doorY << 4, 16, 16, triggerX[s1], triggerY[s1], triggerW[s1], triggerH[s1])){
                setDoorToggled(s0, open);
                updateDoors();
                return;
            }
        }
    }

    /**
     * Indices outside 0..doorCount-1 are ignored.
     */
    private void setDoorToggled(int door, boolean toggled){
        if (door >= 0 && door < doorCount){
            if (toggled){
                doorsToggled[mapId] = (short)(doorsToggled[mapId] | (1 << door));
            } else if ((doorsToggled[mapId] & (1 << door)) != 0){
                // Runs only when the bit is set, so the subtraction has the same effect as
                // clearing it.
                doorsToggled[mapId] = (short)(doorsToggled[mapId] - (1 << door));
            }
        }
    }

    /**
     * Returns false for any index outside 0..doorCount-1.
     */
    private boolean isDoorToggled(int s1){
        if (s1 >= 0 && s1 < doorCount){
            if ((doorsToggled[mapId] & (1 << s1)) != 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Character slots 16 to 29 belong to enemies; all are deactivated first, so a map with
     * spawning disabled has none left over.
     */
    public final void spawnEnemies(){
        enemyCount = 0;
        for (int i0 = 16; i0 < 30; i0++) {
            view.characters[i0].active = false;
        }

        if (enemiesEnabled[mapId] == 0) {
            return;
        }

        for (int i0 = 0; i0 < triggerCount; i0++) {
            if (triggerType[i0] == 3) {
                try {
                    // Enemy k uses character slot 16 + k, in the order its type-3 trigger appears.
                    int i1 = 16 + enemyCount;
                    view.characters[i1].setKind(enemyType[enemyCount]);
                    view.characters[i1].mapId = mapId;
                    view.characters[i1].active = true;
                    // Spawns half a tile right and down from the trigger's top-left corner; the
                    // public x and y fields then hold that spawn point, which updateEnemies treats
                    // as home.
                    int x = triggerX[i0] + (MapConfig.tileWidth >> 1);
                    Character local = view.characters[i1];
                    local.x = x;
                    local.setX(x);
                    int y = triggerY[i0] + (MapConfig.tileHeight >> 1);
                    Character local2 = view.characters[i1];
                    local2.y = y;
                    local2.setY(y);
                    view.characters[i1].setDirection(Device.random(0, 3));
                    // If any step above throws, enemyCount is not advanced and the next trigger
                    // reuses the same slot and record.
                    enemyRect[enemyCount] = (byte)i0;
                    enemyCount++;
                } catch (Exception exception) {
                }
            }
        }
    }

    /**
     * Runs only while view.mode is 0 and never moves characters itself; it only chooses new
     * directions.
     */
    public final void updateEnemies(){
        if (view.mode != 0) {
            return;
        }

        npcBase = 16;
        for (int i0 = 0; i0 < enemyCount; i0++) {
            if ((enemyFixed[i0] == 1) || (!view.characters[i0 + npcBase].active)) {
                continue;
            }
            int i1 = i0 + npcBase;
            int i2 = view.characters[i0 + npcBase].getDirection();
            // Maps direction to a code whose bits give a 4-pixel probe step. Traced through the
            // formula below: 0 gives dy -4, 1 gives dx +4, 2 gives dy +4, 3 gives dx -4.
            switch (i2)  {
                case 0:
                default:
                    i2 = 2;
                    break;

                case 2:
                    i2 = 8;
                    break;

                case 3:
                    i2 = 4;
                    break;

                case 1:
                    i2 = 6;
                    break;
            }

            // 离出生点太远时随机换方向
            if (Math.abs(view.characters[i1].getX() + ((i2 & 4) >> 2 << 2) * ((i2 & 2) - 1) - view.characters[i1].x) + Math.abs(view.characters[i1].getY() + (4 - (i2 & 4) >> 2 << 2) * (1 - (i2 & 2)) - view.characters[i1].y) >= 48){
                view.characters[i0 + npcBase].setDirection(Device.random(0, 3));
            } else {
                // Otherwise a direction is rechosen only when canStep refuses a 4-pixel step.
                if (!view.characters[i0 + npcBase].canStep(view.characters[i0 + npcBase].getDirection(), 4)) {
                    view.characters[i0 + npcBase].setDirection(Device.random(0, 3));
                }
            }
        }
    }

    // 计算每个瓦片与相邻不同类型瓦片的过渡边
    private void buildEdges(){
        // For each tile, the first neighbour of another edge-casting type fills the lower layer; a
        // neighbour of a different type fills the upper layer, and any further type replaces the
        // upper type while its bit is still ORed into the upper mask.
        upperEdgeMask = new byte[tileCount];
        upperEdgeTile = new byte[tileCount];
        lowerEdgeMask = new byte[tileCount];
        lowerEdgeTile = new byte[tileCount];
        int i0 = 0;
        for (int i1 = 0; i1 < mapHeight; i1++){
            for (int i2 = 0; i2 < mapWidth; i2++){
                lowerEdgeTile[i0] = -1;
                upperEdgeTile[i0] = -1;
                int i3 = tileTypes[i0];
                int i8;
                for (i8 = -1; i8 <= 1; i8++){
                    int i9;
                    for (i9 = -1; i9 <= 1; i9++){
                        // Skips neighbours outside the map and the tile itself.
                        if ((i9 + i2 < 0) || (i9 + i2 >= mapWidth) || (i8 + i1 < 0) || (i8 + i1 >= mapHeight) || ((i9 == 0) && (i8 == 0))){
                            continue;
                        }
                        int i10 = i2 + i9 + (i1 + i8) * mapWidth;
                        int i11 = tileIndices[i10];
                        int i12;
                        // A neighbour casts an edge only if its index is nonzero, its type differs
                        // from this tile's, and its type's bit is set in blendTileMask.
                        if ((i11 != 0) && (i12 = tileTypes[i10]) != i3 && (blendTileMask & 1 << i12) != 0){
                            byte i13 = tileIndices[i0];
                            // Example: own type 3 next to type 5 gives key 5 | (3 << 8) = 0x0305.
                            int i14 = (i12 & 255) | ((i3 & 255) << 8);
                            boolean z = i13 != 0?(isBlendAllowed(i13, i14)):false;
                            if (!z) {
                                // Example: own type 3 with a type-5 tile on the left and a type-7
                                // tile below gives lower tile 5, mask 128 and upper tile 7, mask
                                // 32.
                                if ((lowerEdgeTile[i0] >= 0) && (i12 != lowerEdgeTile[i0])) {
                                    upperEdgeTile[i0] = (byte)i12;
                                    upperEdgeMask[i0] |= neighbourBits[i9 + 4 + i8 * 3];
                                } else {
                                    lowerEdgeTile[i0] = (byte)i12;
                                    lowerEdgeMask[i0] |= neighbourBits[i9 + 4 + i8 * 3];
                                }
                            }
                         }
                    }
                }
                i0++;
            }
        }
    }

    /**
     * z is the tile's index and x the packed type key; the first rule with that key decides, and
     * an index of 0 or a key with no rule both give false.
     */
    private boolean isBlendAllowed(int z, int x){
        if (z == 0) {
            return false;
        }

        for (int y = 0; y < blendRuleCount; y++){
            if (blendRuleKeys[y] == x) {
                return (blendRuleMasks[y] & (1 << (z - 1))) != 0;
            }
        }
        return false;
    }

    public final void paint(Graphics g){
        // On maps 2 and 3 one full image replaces the tile buffer, chests, sprites and switches;
        // only characters are drawn over it.
        if ((mapId == 3) || (mapId == 2)) {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            g.drawImage(view.canvas.icons.getImage(0), viewPixelX - viewTileX * MapConfig.tileWidth, viewPixelY -viewTileY * MapConfig.tileHeight, 20);
            sortCharacters();
            for (int i = 0; i < 30; i++){
                byte byte0 = view.drawOrder[i];
                if (!view.drawn[byte0]){
                    view.characters[byte0].paint(g);
                    view.drawn[byte0] = true;
                }
            }

            return;
        }

        // Every tile in the map is stepped each frame, but only tiles inside the current view are
        // redrawn into the buffer.
        if (MapConfig.loaded){
            animFrame++;
            int sx = viewTileX;
            int sy = viewTileY;
            if (viewTileX < 0){
                sx = 0;
            }
            if (viewTileY < 0){
                sy = 0;
            }

            for (int y= 0; y < mapHeight; y++){
                for (int x = 0; x < mapWidth; x++){
                    int tileIndex = x + y * mapWidth;
                    int tile0 = tileTypes[tileIndex];
                    boolean needRedraw = false;
                    for (int i = 0; i < animCount; i++){
                        // animPeriod entries must be nonzero or the modulus throws.
                        if (animFrame % animPeriod[i] == animPhase[i]){
                            if (animFrom[i] == tile0){
                                tileTypes[tileIndex] = animTo[i];
                                // When several rules match one tile, the last matching rule
                                // decides needRedraw.
                                needRedraw = (animFlags[i] & 240) > 0;
                            }

                            if (animFrom[i] == lowerEdgeTile[tileIndex]){
                                lowerEdgeTile[tileIndex] = animTo[i];
                                needRedraw = (animFlags[i] & 15) > 0;
                            }
                            if (animFrom[i] == upperEdgeTile[tileIndex]){
                                upperEdgeTile[tileIndex] = animTo[i];
                                needRedraw = (animFlags[i] & 15) > 0;
                            }
                        }
                    }
                    if (needRedraw && Device.inRect(x, y, sx, sy, MapConfig.viewTilesX, MapConfig.viewTilesY))
                        drawTile(bufferGraphics, x, y);
                    }
                }
        }

        g.setClip(0, 0, 128, 160);
        int col = viewTileX;
        int row = viewTileY;

        // col and row become the non-negative buffer slot that holds the view's top-left tile.
        while (col < 0) {
            col += MapConfig.viewTilesX;
        }
        col %= MapConfig.viewTilesX;
        while (row < 0){
            row += MapConfig.viewTilesY;
        }

        row %= MapConfig.viewTilesY;

        // Four copies of the buffer cover the wrap seam. Example: viewTilesX 9, tileWidth 16,
        // viewPixelW 144, viewTileX 11 gives col 2; with viewPixelX -5, drawX is 107 and the
        // second copy sits at -37, so buffer column 2 lands at screen x -5.
        int drawX = 0 + MapConfig.viewPixelW - col * MapConfig.tileWidth + viewPixelX;
        int drawY = 0 + MapConfig.viewPixelH - row * MapConfig.tileHeight + viewPixelY;

        g.drawImage(screenBuffer, drawX, drawY, 20);
        g.drawImage(screenBuffer, drawX - MapConfig.viewPixelW, drawY, 20);
        g.drawImage(screenBuffer, drawX, drawY - MapConfig.viewPixelH, 20);
        g.drawImage(screenBuffer, drawX - MapConfig.viewPixelW, drawY - MapConfig.viewPixelH, 20);

        g.setClip(0, 0, 128, 160);
        // i0 and i1 convert map pixels to screen pixels: screen = map + i0 (or i1).
        int i0 = 0 + viewPixelX - viewTileX * MapConfig.tileWidth;
        int i1 = 0 + viewPixelY - viewTileY * MapConfig.tileHeight;

        //画宝箱
        for (int i2 = 0; i2 < chestCount; i2++) {
            // Chests are drawn before sprites and characters, so everything else covers them.
            int i3 = chestRect[i2];
            if ((chestLockType[i2] != 2) && (isChestClosed(i2))) {
                g.drawImage(view.images.getImage(95), triggerX[i3] + i0, triggerY[i3] + i1, 20);
            }
        }

        i0 = 0 + viewPixelX - viewTileX * MapConfig.tileWidth;
        i1 = 0 + viewPixelY - viewTileY * MapConfig.tileHeight;
        // Resets the drawn flags consumed by the loops below; without it, characters already drawn
        // in an earlier frame would be skipped.
        sortCharacters();
        // Sprites go in load order; before each one, every undrawn character whose Y is not below
        // the sprite's Y is drawn, so the sprite covers them.
        for (int i0_ = 0; i0_ < spriteCount; i0_++){
            if (spriteHidden[i0_]) {
                continue;
            }
            int i1_ = spriteId[i0_];
            int i2 = spriteX[i0_] + objectOffsetX[i1_];
            int i3 = spriteY[i0_] + objectOffsetY[i1_];
            // 先画位于该精灵上方的角色
            int i4 = 0;
            // drawOrder ascends by Y, so the first undrawn character below the sprite ends the
            // scan.
            while (i4 < 30) {
                byte byte0 = view.drawOrder[i4];
                if (!view.drawn[byte0]){
                    if (view.characters[byte0].getY() > spriteY[i0_]){
                        break;
                    }
                    view.characters[byte0].paint(g);
                    view.drawn[byte0] = true;
                }
                i4++;
            }

            // Culls sprites whose box, sized from the icon record, does not overlap the 128x160
            // screen expressed in map pixels.
            if (Device.rectOverlap(i2, i3, view.iconImages.getRecordByte19(i1_),
                    view.iconImages.getRecordByte23(i1_), -i0, -i1, 128, 160)){
                // Flag 4 draws the sprite mirrored, moving it left by the record offset and by
                // twice its draw offset.
                if (spriteFlags[i0_] == 4){
                    int offset = view.iconImages.getRecordInt16(i1_);
                    Device.drawMirrored(view.iconImages.getImage(i1_), i2 - offset + i0 - 2 * objectOffsetX[i1_], i3 + i1, 20);
                } else {
                g.drawImage(view.iconImages.getImage(i1_), i2 + i0, i3 + i1, 20);
                }
            }
        }

        // Characters below every sprite are drawn last, so they appear in front.
        for (int i0_ = 0; i0_ < 30; i0_++) {
            byte byte0 = view.drawOrder[i0_];
            if (!view.drawn[byte0]) {
                view.characters[byte0].paint(g);
                view.drawn[byte0] = true;
            }
        }

        if (switchCount != 0){
            i0 = 0 + viewPixelX - viewTileX * MapConfig.tileWidth;
            i1 = 0 + viewPixelY - viewTileY * MapConfig.tileHeight;
            // frameCount % 8 gives phase 0 for frames 0-3 and 1 for frames 4-7; phase 1 uses image
            // 84 instead of 83 and lifts every marker by 2 pixels.
            int i1_ = view.frameCount % 8;
            int i2;
            if (i1_ < 4) {
                i2 = 0;
            } else {
                i2 = 1;
            }
            for (int i2_ = 0; i2_ < switchCount; i2_++) {
                int i3 = switchRect[i2_];
                int i4 = switchId[i2_];
                int i5 = switchMode[i2_];
                if ((view.party.questStates[i4] == 0) && (i5 != 2)){
                    // Anchor 33 is Graphics.HCENTER | Graphics.BOTTOM, so each marker sits centred
                    // 8 pixels right of the trigger with its base 16 pixels down.
                    g.drawImage(view.images.getImage(i2 + 83), triggerX[i3] + i0 + 8, triggerY[i3] + i1 + 16 - (i2 << 1), 33);
                }
                if ((view.party.questStates[i4] == 1) && (i5 != 1)){
                    g.drawImage(view.images.getImage(94), triggerX[i3] + i0 + 8, triggerY[i3] + i1 + 16 - (i2 << 1), 33);
                }
                if ((view.party.questStates[i4] == 2) && (i5 != 1)) {
                    g.drawImage(view.images.getImage(93), triggerX[i3] + i0 + 8, triggerY[i3] + i1 + 16 - (i2 << 1), 33);
                }
            }
        }
    }

    /**
     * A chest is closed until its bit in chestOpened[mapId] is set.
     */
    private boolean isChestClosed(int i) {
        if ((chestOpened[mapId] & (1 << i)) != 0) {
            return false;
        }
        return true;
    }

    // 按Y坐标排序角色的绘制顺序
    private void sortCharacters() {
        // Inactive slots are marked drawn so every paint loop skips them; then an exchange sort
        // over all 30 slots orders drawOrder by ascending getY.
        for (int ip = 0; ip < 30; ip++) {
            if (view.characters[ip].active){
                view.drawn[ip] = false;
            } else {
                view.drawn[ip] = true;
            }

            view.drawOrder[ip] = (byte)ip;
        }

        for (int ip = 0; ip < 29; ip++) {
            for (int iq = ip + 1; iq < 30; iq++) {
                if (view.characters[view.drawOrder[ip]].getY() > view.characters[view.drawOrder[iq]].getY()){
                    byte byte0 = view.drawOrder[iq];
                    view.drawOrder[iq] = view.drawOrder[ip];
                    view.drawOrder[ip] = byte0;
                }
            }
        }
    }

    /**
     * x and y are tile coordinates and rect is the mover's box in map pixels; returns false at the
     * first blocking cause. Only when dir is below 16 can a chest or object 175 start an
     * interaction.
     */
    public final boolean canWalk(int x, int y, ImageCache rect, int dir) {
        if ((x >= mapWidth) || (y >= mapHeight) || (x < 0) || (y < 0)) {
            return false;
        }

        // The box's x must be at least 9 and its y at least 31; it must not pass the map's far
        // edges, taken as width and height shifted left by 4.
        if (rect.x < 9) {
            return false;
        }

        if (rect.y < 31) {
            return false;
        }

        if (rect.x > mapWidth << 4) {
            return false;
        }

        if (rect.y > mapHeight << 4) {
            return false;
        }

        for (int i0 = 0; i0 < triggerCount; i0++){
            if (triggerType[i0] == 1) {
                if (rect.intersects(triggerX[i0], triggerY[i0], triggerW[i0], triggerH[i0])){ //判断碰撞成功了！
                    return false;
                }
            } else if ((triggerType[i0] == 4) && (dir < 16) && (rect.intersects(triggerX[i0], triggerY[i0], triggerW[i0], triggerH[i0]))){
                for (int i1 = 0; i1 < chestCount; i1++) {
                    if (chestRect[i1] == i0){
                        if (isChestClosed(i1)){
                            if ((chestLockType[i1] == 1) && (Device.getFlag(168004, 15) == 0)){
                                view.canvas.overlay.show(15, false, false);
                                return false;
                            }
                            currentChest = i1;
                            view.setMode(19);
                            // Clears the pending key so the press that walked into the chest is
                            // not read again by openChest.
                            Device.resetKey();
                            return false;
                        }
                    }
                }
            }
        }

        // Hidden sprites and object types with a zero solid width are skipped; any other
        // overlapping solid box blocks.
        for (int i0 = 0; i0 < spriteCount; i0++){
            if (spriteHidden[i0]) {
                continue;
            }

            short s1 = this.spriteId[i0];
            if (solidWidth[s1] == 0) {
                continue;
            }

            if (rect.intersects(spriteX[i0] + solidOffsetX[s1], spriteY[i0] + solidOffsetY[s1], solidWidth[s1], solidHeight[s1])){
                // Object 175 also sets fromSavePoint and switches to mode 18 before blocking.
                if ((s1 == 175) && (dir < 16)) {
                    view.fromSavePoint = true;
                    view.setMode(18);
                }

                return false;
            }
        }

        return true;
    }

    /**
     * Keeps showing the chest contents until a key is pressed after the first two frames; then it
     * grants the reward and returns the view to mode 0.
     */
    public final void openChest(Graphics g){
        if (GameCanvas.checkKey0()) {
            return;
        }
        byte byte0 = chestRewardType[currentChest];
        byte byte1 = chestItemId[currentChest];
        byte byte2 = chestItemValue[currentChest];
        byte byte3 = chestItemExtra[currentChest];
        if ((view.frameCount <= 2) || (Device.keyMask == Device.NONE)){
            view.drawChestContents(g, byte0, byte1, byte2, byte3);
            return;
        }
        if (byte0 == 0){
            // The chest is marked opened right after the item is added, so an early return below
            // leaves it opened.
            view.party.addItemEntry(byte1, byte2, byte3);
            chestOpened[mapId] = (short)(chestOpened[mapId] | (1 << currentChest));
            if (byte1 >= 80) {
                // Item ids of 80 or more count into task variable 29; when it reaches 8, 10000
                // silver is added and a message is shown.
                view.task.variables[29]++;
            }
            if ((view.task.variables[29] == 8) && (byte1 >= 80)){
                view.party.silver += 10000;
                view.setMode(0);
                view.showMessage("\u7ecf\u4e66\u96c6\u9f50\uff0c\u62fc\u51fa\u4e07\u4e24\u94f6\u7968\u4e00\u5f20", 1);
                return;
            }
        } else {
            // Counted rewards are capped at 99.
            view.party.itemCounts[byte1]++;
            if (view.party.itemCounts[byte1] > 99) {
                view.party.itemCounts[byte1] = 99;
            }
            chestOpened[mapId] = (short)(chestOpened[mapId] | (1 << currentChest));
        }

        view.setMode(0);
    }

    /**
     * Reads trigger rectangles from view.worldMap while bounding the loop with the static
     * triggerCount; only type-2 rectangles that intersect rect are considered.
     */
    public final boolean checkEvent(int x, int y, ImageCache rect){
        int i = -1;
        for (int i0 = 0; i0 < triggerCount; i0++){
            if (view.worldMap.triggerType[i0] != 2){
                continue;
            }

            int i1 = view.worldMap.triggerX[i0];
            int i2 = view.worldMap.triggerY[i0];
            int i3 = view.worldMap.triggerW[i0];
            int i4 = view.worldMap.triggerH[i0];
            if (!rect.intersects(i1, i2, i3, i4)){
                continue;
            }

            // Events for the current map occupy indices mapOffsets[mapId] up to mapOffsets[mapId]
            // + mapTypes[mapId]; eventData holds each event's tile x and y as a pair at 2i and
            // 2i+1.
            for (int i5 = view.party.mapOffsets[mapId]; i5 < (view.party.mapOffsets[mapId] + view.party.mapTypes[mapId]); i5++){
                // An event matches when its tile, converted to a 1x1 pixel point, lies in the
                // rectangle and its eventFlags entry is 1; the first match wins.
                if (Device.rectOverlap(i1, i2, i3, i4, view.party.eventData[i5 << 1] * MapConfig.tileWidth, view.party.eventData[(i5 << 1) + 1] * MapConfig.tileHeight,1,1) && (view.party.eventFlags[i5] == 1)){
                    i = i5;
                    break;
                }
            }

            if (i >= 0) {
                break;
            }
        }

        if (i >= 0){
            // The active character stops before the task segment starts.
            view.characters[view.activeIndex].stopMoving();
            view.task.startSegment(i);
            return true;
        }
        // With no event, contact with an enemy can still report that something happened.
        if (checkEnemyContact(rect)){
            return true;
        }
        return false;
    }

    /**
     * Returns false while riding, outside mode 0, or with no box; otherwise the first non-passive
     * active enemy whose box origin is within Manhattan distance 32 starts a battle.
     */
    public final boolean checkEnemyContact(ImageCache rect){
        if (view.riding) {
            return false;
        }

        if (view.mode != 0) {
            return false;
        }

        if (rect == null) {
            return false;
        }
        for (int i = 0; i < enemyCount; i++)
        {
            if ((enemyPassive[i] == 1) || (!view.characters[i + 16].active)){
                continue;
            }

            if ((rect == null) || (view.characters[i + 16].box == null)) {
                continue;
            }

            int i0 = Math.abs(rect.x - view.characters[i + 16].box.x) + Math.abs(rect.y - view.characters[i + 16].box.y);
            if (i0 > 32){
                continue;
            }

            view.party.startBattle(enemyType[i], enemyDirection[i], enemySpeed[i], enemyBehavior[i], enemyBattleId[i]);

            // Records which enemy slot started the battle.
            view.party.heroIndex = i;
            return true;
        }

        return false;
    }

    /**
     * i is in pixels and must be smaller than one tile, because only one column is shifted per
     * call. Example: viewPixelW 144, tileWidth 16 keeps viewPixelX in -16..0; moving 3 from -14
     * reaches -17, which shifts one column and gives -1.
     */
    public final void scrollRight(int i){
        viewPixelX -= i;
        if (viewPixelX <= 128 - MapConfig.viewPixelW){
            if (viewTileX + MapConfig.viewTilesX < mapWidth){
                shiftColumns(1);
                viewPixelX += MapConfig.tileWidth;
            } else {
                // At the map's right edge the offset is clamped so the buffer's last column stays
                // flush with the screen edge.
                viewPixelX = 128 - MapConfig.viewPixelW;
            }
        }
    }

    /**
     * Mirror of scrollRight: a positive offset exposes a gap on the left, filled by shifting one
     * column back, or clamped to 0 at the map's left edge.
     */
    public final void scrollLeft(int i){
        viewPixelX += i;
        if (viewPixelX > 0) {
            if (viewTileX > 0){
                shiftColumns(-1);
                viewPixelX -= MapConfig.tileWidth;
            } else {
                viewPixelX = 0;
            }
        }
    }

    /**
     * Vertical counterpart of scrollRight, using the 160-pixel screen height and one row per call.
     */
    public final void scrollDown(int i){
        viewPixelY -= i;
        if (viewPixelY <= 160 - MapConfig.viewPixelH){
            if (viewTileY + MapConfig.viewTilesY < mapHeight){
                shiftRows(1);
                viewPixelY += MapConfig.tileHeight;
            } else {
                viewPixelY = 160 - MapConfig.viewPixelH;
            }
        }
    }

    /**
     * Vertical counterpart of scrollLeft; viewPixelY is clamped to 0 at the top row.
     */
    public final void scrollUp(int i){
        viewPixelY += i;
        if (viewPixelY > 0) {
            if (viewTileY > 0){
                shiftRows(-1);
                viewPixelY -= MapConfig.tileHeight;
            } else {
                viewPixelY = 0;
            }
        }
    }

    /**
     * step is 1 or -1; the column entering view is repainted into the buffer slot it shares,
     * modulo viewTilesX, with the column leaving view.
     */
    private void shiftColumns(int step)
    {
        viewTileX += step;
        int i0 = viewTileY + MapConfig.viewTilesY;
        if (i0 > mapHeight) {
            i0 = mapHeight;
        }

        int i1 = viewTileY;
        if (viewTileY < 0) {
            i1 = 0;
        }

        int i2;
        int i3;
        int i4;
        if (step == 1) {
            // Moving right, the new column is the view's right edge; moving left, it is the new
            // viewTileX.
            i2 = viewTileX + MapConfig.viewTilesX - 1;
        } else {
            i2 = viewTileX;
        }

        i3 = i2;
        while (i3 < 0){
            i3 += MapConfig.viewTilesX;
        }
        i4 = i3 % MapConfig.viewTilesX;

        int i5 = i4 * MapConfig.tileWidth;

        // The slot is cleared to black before the bounds checks, so columns outside the map stay
        // black instead of keeping old tiles.
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(i5, 0, MapConfig.tileWidth, MapConfig.viewPixelH);

        if (i2 < 0) {
            return;
        }

        if (i2 >= mapWidth) {
            return;
        }

        // Only rows inside both the view and the map are drawn.
        for (int i6 = i1; i6 < i0; i6++) {
            drawTile(bufferGraphics, i2, i6);
        }
    }

    /**
     * Row counterpart of shiftColumns: the entering row replaces, in the buffer, the row that
     * leaves view.
     */
    private void shiftRows(int step)
    {
        viewTileY += step;

        int i0 = viewTileX + MapConfig.viewTilesX;

        if (i0 > mapWidth) {
            i0 = mapWidth;
        }

        int i1 = viewTileX;

        if (viewTileX < 0) {
            i1 = 0;
        }

        int i2;
        int i3;
        int i4;
        if (step == 1) {
            i2 = viewTileY + MapConfig.viewTilesY - 1;
        } else {
            i2 = viewTileY;
        }

        i3 = i2;
        while (i3 < 0) {
            i3 += MapConfig.viewTilesY;
        }
        i4 = i3 % MapConfig.viewTilesY;

        int i5 = i4 * MapConfig.tileHeight;

        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, i5, MapConfig.viewPixelW, MapConfig.tileHeight);

        if (i2 < 0) {
            return;
        }

        if (i2 >= mapHeight) {
            return;
        }

        for (int i6 = i1; i6 < i0; i6++) {
            drawTile(bufferGraphics, i6, i2);
        }
    }

    /**
     * Takes the map pixel meant for the screen centre (64, 80 on the 128x160 screen) and converts
     * the top-left corner to tiles with truncating division.
     */
    public final void centerOn(int i, int j){
        setView((i - 64) / MapConfig.tileWidth, (j - 80) / MapConfig.tileHeight);
    }

    /**
     * Clamps so the view stays inside the map, resets the pixel offsets, then repaints the whole
     * buffer; drawTile's modulo placement fills every slot.
     */
    public final void setView(int tileX, int tileY)
    {
        if (screenBuffer == null)
        {
            screenBuffer = Image.createImage(MapConfig.viewPixelW, MapConfig.viewPixelH);
            bufferGraphics = screenBuffer.getGraphics();
        }
        viewTileX = Device.clamp(tileX, 0, mapWidth - MapConfig.viewTilesX);
        viewTileY = Device.clamp(tileY, 0, mapHeight - MapConfig.viewTilesY);
        viewPixelX = 0;
        viewPixelY = 0;
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, MapConfig.viewPixelW, MapConfig.viewPixelH);
        int k = viewTileX + MapConfig.viewTilesX;
        int i1 = viewTileY + MapConfig.viewTilesY;
        int j1 = viewTileX;
        int k1 = viewTileY;
        for (int i2 = k1; i2 < i1; i2++)
        {
            for (int j2 = j1; j2 < k; j2++) {
                drawTile(bufferGraphics, j2, i2);
            }
        }
    }

    /**
     * Tiles outside the map are ignored. The source cell comes from tileIndices and the image from
     * tileTypes; the lower edge is drawn before the upper, so the upper edge appears on top.
     */
    private void drawTile(Graphics g, int i, int j)
    {
        if (!Device.inRect(i, j, 0, 0, mapWidth, mapHeight)) {
            return;
        }
        int k = i % MapConfig.viewTilesX * MapConfig.tileWidth;
        int l = j % MapConfig.viewTilesY * MapConfig.tileHeight;
        int i1 = i + j * mapWidth;
        int j1 = 0xff & tileIndices[i1];
        int k1 = 0xff & tileTypes[i1];

        g.drawRegion(imageBank.getImage(k1 + MapConfig.mapSize),
                (j1 & MapConfig.spriteLayer) * MapConfig.tileWidth,
                (j1 >> MapConfig.shadowLevel) * MapConfig.tileHeight,
                MapConfig.tileWidth, MapConfig.tileHeight, 0, k, l, 20);

        if (MapConfig.visible){
            drawEdge(g, k, l, lowerEdgeMask[i1] & 0xff, lowerEdgeTile[i1]);
            drawEdge(g, k, l, upperEdgeMask[i1] & 0xff, upperEdgeTile[i1]);
        }
    }

    // 图案每4位为一个边缘帧的列号
    private static void drawEdge(Graphics g, int j, int k, int l, int i1)
    {
        short word0;
        // Example: pattern 0x0321 draws edge columns 1, 2 and 3 in that order; the loop stops once
        // the remaining bits are 0.
        if ((word0 = edgePatterns[l]) < 0) {
           return;
        }

        // A pattern of exactly 0 still draws column 0 once.
        if (word0 == 0){
            g.drawRegion(imageBank.getImage(i1),
                    0, 0, MapConfig.tileWidth, MapConfig.tileHeight, 0, j, k, 20);
        } else {
            while (word0 > 0) {
                g.drawRegion(imageBank.getImage(i1),
                        (word0 & 15) * MapConfig.tileWidth, 0,
                        MapConfig.tileWidth, MapConfig.tileHeight, 0, j, k, 20);
                word0 >>= 4;
            }
        }
    }

    /**
     * Casting to the inferred unchecked type T lets a checked exception such as IOException leave
     * loadTiles without a throws clause; the method never returns normally.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
