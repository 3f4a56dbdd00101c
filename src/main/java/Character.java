import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// ---------------------------------------------------------------------------
// Character — one of the 30 figures GameView.initCharacters creates.
//
//   slots 0..7    heroes; kind = slot (the hero's row of the kind table)
//   slots 8..15   script NPCs (ops 17/49 place them, 50 moves them)
//   slots 16..29  map enemies, 16 + enemy index (Level.spawnEnemies)
//
// A character carries its battle statistics (hp, mp, level, exp, skills,
// four equipment slots), its map position in pixels, its direction and its
// walking state. Only active characters are drawn on the map (Level.paint).
//
// Static tables, one row per kind (loadBase) and one per skill (loadLevels),
// hold what does not change in play; xxxFor(kind, level) computes a statistic
// of a kind at a level as xxx0[kind] + xxxUp[kind] * level.
//
// Directions: 0 up, 1 right, 2 down, 3 left.
//
// Position: (getX(), getY()) is the character's ground point in map pixels;
// the scripts place it at a tile centre, tile * 16 + 8 (ScriptEngine.showHero),
// and the image stands on the bottom edge of that tile (8 px lower).
// Level sorts the figures by getY(). The rectangle (box, an ImageCache) is
// the 12x12 box around that point, kept in step with the position; Level
// uses it for walls, chests, the save point and events (canWalk,
// checkEvent) and for enemy contact (checkEnemyContact: |dx| + |dy| <= 32
// between two boxes).
//
// Images: every character is drawn from bank 'u' (GameView.sceneImages),
// record 68 - spriteIndex[kind], the same image on the map and in battle,
// anchored at its bottom centre.
// ---------------------------------------------------------------------------
public final class Character {

    // ---- per-kind table (loadBase) -------------------------------------------
    static byte[] baseLevel;        // start level of a hero, level offset of an enemy
    static byte[] spriteIndex;      // image: bank 'u' record 68 - spriteIndex
    static byte[] attackSkill;      // effect slot of a normal attack
    static byte[] attackRange;      // 0 one target, else all
    static byte[] critRate;         // base critical-hit percentage
    static byte[] dropItem;         // potion dropped after a won battle (> 0)
    static byte[] questItem;        // quest item dropped, relative to questItemStart
    private static short[] growth;  // 14 per kind: hp0, hpUp, mp0, mpUp, atk0, atkUp,
                                    // def0, defUp, mag0, magUp, exp0, expUp, silver0, silverUp
    static short[] slotMask;        // 8 masks of equippable item types (1 << type)

    // ---- per-skill table (loadLevels) ----------------------------------------
    static short[] skillPower;      // bonus to damage or healing; costs power / 2 MP
    static byte[] skillTarget;      // 0 one enemy, 1 all enemies, 2 one ally, 3 all allies
    static byte[] skillAction;      // battle action while casting (setAction)
    static byte[] skillEffect;      // effect slot 0..26 (GameView.imageCaches)

    private static final int GROWTH = 14;
    private static final int[] STEP_X = {0, 1, 0, -1};
    private static final int[] STEP_Y = {-1, 0, 1, 0};
    private static final int BOX = 12;              // side of the collision box
    private static final int ANCHOR = Graphics.HCENTER | Graphics.BOTTOM;

    // ---- instance ------------------------------------------------------------
    private GameView view;
    int index;                      // slot 0..29
    int kind;                       // row of the kind table
    boolean active;                 // on the map
    int hp;
    int mp;
    int level;
    int exp;
    byte[] skills;                  // 30 skill ids, -1 = empty
    int skillCount;
    short[] equipIds;               // slot 0 weapon, 1 clothes, 2 shoes, 3 accessory; -1 empty
    short[] equipTypes;
    short[] equipLevels;
    short[] equipGrades;            // grade 0..4
    int state;                      // 0 standing, 1 walking
    int status;                     // kept in the save, nothing else
    int stateId;                    // kind given by load/setKind, re-applied after a load
    int savedMaxHp;                 // snapshot of maxHp() (script ops 23, 42)
    int savedMaxMp;                 // snapshot of maxMp()
    int flag;                       // carried over when the leader changes
    int x;                          // spawn point of an enemy (pixels)
    int y;
    int mapId;                      // map the character was placed on
    ImageCache box;                 // collision box
    Anim sprite;                    // animation counter; never null here
    private int px;                 // ground point in map pixels
    private int py;
    private int dir;

    // A character's animation: a frame counter over the cycle of the current
    // battle action. advance() is true when the cycle ends.
    static final class Anim {
        int frame;
        int frames = 6;

        boolean advance() {
            if (++frame < frames) {
                return false;
            }
            frame = 0;
            return true;
        }

        void clearAnim() {
            frame = 0;
        }
    }

    public Character(GameView view) {
        this.view = view;
        skills = new byte[30];
        equipIds = new short[4];
        equipTypes = new short[4];
        equipLevels = new short[4];
        equipGrades = new short[4];
        box = new ImageCache(0, 0, BOX, BOX);
        sprite = new Anim();
    }

    // =========================================================================
    // Tables
    // =========================================================================

    // Kind table, bank 'r' record 5 (GameScreen.loadResources). Big-endian:
    //
    //   u8  K                                   number of kinds
    //   K x { s8  baseLevel, spriteIndex, attackSkill, attackRange,
    //             critRate, dropItem, questItem;
    //         s16 hp0, hpUp, mp0, mpUp, atk0, atkUp, def0, defUp,
    //             mag0, magUp, exp0, expUp, silver0, silverUp }      7 + 28 bytes
    //   8 x s16 slotMask
    //
    // Reads exactly 1 + 35 K + 16 bytes.
    static void loadBase(DataInputStream in) throws IOException {
        int count = in.readUnsignedByte();
        baseLevel = new byte[count];
        spriteIndex = new byte[count];
        attackSkill = new byte[count];
        attackRange = new byte[count];
        critRate = new byte[count];
        dropItem = new byte[count];
        questItem = new byte[count];
        growth = new short[count * GROWTH];
        for (int i = 0; i < count; i++) {
            baseLevel[i] = in.readByte();
            spriteIndex[i] = in.readByte();
            attackSkill[i] = in.readByte();
            attackRange[i] = in.readByte();
            critRate[i] = in.readByte();
            dropItem[i] = in.readByte();
            questItem[i] = in.readByte();
            for (int j = 0; j < GROWTH; j++) {
                growth[i * GROWTH + j] = in.readShort();
            }
        }
        slotMask = new short[8];
        for (int i = 0; i < 8; i++) {
            slotMask[i] = in.readShort();
        }
    }

    // Skill table, bank 'r' record 8 (GameScreen.loadResources). Big-endian:
    //
    //   u8  S                                   number of skills
    //   S x { s16 skillPower; s8 skillTarget, skillAction, skillEffect }   5 bytes
    //
    // Reads exactly 1 + 5 S bytes.
    static void loadLevels(DataInputStream in) throws IOException {
        int count = in.readUnsignedByte();
        skillPower = new short[count];
        skillTarget = new byte[count];
        skillAction = new byte[count];
        skillEffect = new byte[count];
        for (int i = 0; i < count; i++) {
            skillPower[i] = in.readShort();
            skillTarget[i] = in.readByte();
            skillAction[i] = in.readByte();
            skillEffect[i] = in.readByte();
        }
    }

    // Column col (start value) and col + 1 (gain per level) of a kind's row.
    private static int grow(int kind, int col, int level) {
        int i = kind * GROWTH + col;
        return growth[i] + growth[i + 1] * level;
    }

    static int hpFor(int kind, int level) {
        return grow(kind, 0, level);
    }

    static int mpFor(int kind, int level) {
        return grow(kind, 2, level);
    }

    static int attackFor(int kind, int level) {
        return grow(kind, 4, level);
    }

    static int defenseFor(int kind, int level) {
        return grow(kind, 6, level);
    }

    static int magicFor(int kind, int level) {
        return grow(kind, 8, level);
    }

    static int expFor(int kind, int level) {
        return grow(kind, 10, level);
    }

    static int silverFor(int kind, int level) {
        return grow(kind, 12, level);
    }

    // =========================================================================
    // Statistics: the kind's value at this level plus the four equipment
    // slots, through the item formulas GameCanvas uses for its item panels.
    // =========================================================================

    final int maxHp() {
        return hpFor(kind, level);
    }


    final int maxMp() {
        return mpFor(kind, level);
    }


    final int attack() {
        int value = attackFor(kind, level);
        for (int i = 0; i < 4; i++) {
            value += GameCanvas.getAttack(equipIds[i], equipLevels[i], equipGrades[i]);
        }
        return value;
    }


    final int defense() {
        int value = defenseFor(kind, level);
        for (int i = 0; i < 4; i++) {
            value += GameCanvas.getDefense(equipIds[i], equipLevels[i], equipGrades[i]);
        }
        return value;
    }


    // 根骨 (constitution): the magic statistic.
    final int magic() {
        int value = magicFor(kind, level);
        for (int i = 0; i < 4; i++) {
            value += GameCanvas.getMagicPower(equipIds[i], equipLevels[i], equipGrades[i]);
        }
        return value;
    }


    final int crit() {
        int value = critRate[kind];
        for (int i = 0; i < 4; i++) {
            value += GameCanvas.getCritChance(equipIds[i], equipGrades[i]);
        }
        return value;
    }


    // One level up. The experience rule and the level caps are GameCanvas's
    // (applyHeroResults), which re-reads level afterwards.
    final void levelUp() {
        level++;
    }

    // =========================================================================
    // Kind and images
    // =========================================================================

    // Hero role (initCharacters): its kind and start level.
    final void load(int role) {
        setKind(role);
        level = baseLevel[role];
    }

    // A kind: an enemy's (Level.spawnEnemies), an NPC's image
    // (ScriptEngine.showFriend), or after a load (GameCanvas.loadGame) the
    // saved kind of slots 8..29. It is kept in stateId for the save.
    final void setKind(int id) {
        kind = id;
        stateId = id;
        mapId = Level.mapId;
        state = 0;
        sprite.clearAnim();
    }

    // After a load, the leader: standing on the map just opened.
    final void refresh() {
        mapId = Level.mapId;
        state = 0;
        sprite.clearAnim();
    }

    private Image image() {
        return view.sceneImages.getImage(68 - spriteIndex[kind]);
    }

    // Battle action: 0 idle, 1 melee, 3 down, else a skill's cast action.
    // Restarts the animation; a melee cycle is longer (the hero stands at
    // the target until it ends).
    final void setAction(byte action) {
        sprite.clearAnim();
        sprite.frames = action == 1 ? 8 : 6;
    }

    // Battle figure, bottom centre at (x, y); lifted a pixel in the second
    // half of its animation cycle.
    final void draw(Graphics g, int x, int y) {
        g.drawImage(image(), x, y - (sprite.frame << 1) / sprite.frames, ANCHOR);
    }

    // Map figure at its position on screen (as Level draws its sprites), feet
    // at the bottom of the tile; facing left it is mirrored. NPCs and enemies
    // (slots 8..29) appear only on the map they were placed on.
    final void paint(Graphics g) {
        if (index >= 8 && mapId != Level.mapId) {
            return;
        }
        Image img = image();
        int sx = px + Level.viewPixelX - Level.viewTileX * MapConfig.tileWidth;
        int sy = py + Level.viewPixelY - Level.viewTileY * MapConfig.tileHeight + (MapConfig.tileHeight >> 1);
        if (dir == 3) {
            // 2 = Sprite.TRANS_MIRROR
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), 2, sx, sy, ANCHOR);
        } else {
            g.drawImage(img, sx, sy, ANCHOR);
        }
    }

    // =========================================================================
    // Position and direction
    // =========================================================================

    final int getX() {
        return px;
    }

    final int getY() {
        return py;
    }

    final void setX(int value) {
        px = value;
        box.x = px - (BOX >> 1);
    }

    final void setY(int value) {
        py = value;
        box.y = py - (BOX >> 1);
    }

    final int getDirection() {
        return dir;
    }

    final void setDirection(int value) {
        dir = value;
    }

    // =========================================================================
    // Walking
    // =========================================================================

    // Moves speed pixels towards d if Level.canWalk allows the box there
    // (tile of the new point, the box, and the direction: below 16 chests
    // and the save point react, 16 and above they are only obstacles).
    private boolean step(int d, int speed, int mode) {
        int nx = px + STEP_X[d] * speed;
        int ny = py + STEP_Y[d] * speed;
        box.x = nx - (BOX >> 1);
        box.y = ny - (BOX >> 1);
        if (!view.worldMap.canWalk(nx >> 4, ny >> 4, box, mode)) {
            setX(px);
            setY(py);
            return false;
        }
        px = nx;
        py = ny;
        return true;
    }

    // One walking step of speed pixels (GameView.setRoleState), called each
    // frame a direction key is held (speed 4, riding 8) and each frame of a
    // scripted move (mode 7, 4 pixels, 4 frames a tile).
    // The leader in world mode collides, opens chests and the save menu, and
    // fires the events and enemy contacts of the box it stepped into.
    // Scripted moves go where the script says, without events.
    final void setState(int d, int speed) {
        state = 1;
        dir = d;
        if (view.mode != 0) {
            setX(px + STEP_X[d] * speed);
            setY(py + STEP_Y[d] * speed);
            return;
        }
        if (step(d, speed, d)) {
            view.worldMap.checkEvent(px >> 4, py >> 4, box);
        }
    }

    // A wandering enemy's step (Level.updateEnemies); false if blocked.
    final boolean canStep(int d, int speed) {
        dir = d;
        return step(d, speed, d + 16);
    }

    final void setPose(byte pose) {
        state = pose;
    }

    final void stopMoving() {
        setPose((byte) 0);
    }

    // =========================================================================
    // Horse (key 9, script op 32)
    // =========================================================================

    // Key 9 on foot (GameView: !riding -> mount()) and script op 32 mode 0:
    // the leader rides.
    final void mount() {
        view.riding = true;
    }

    // Key 9 while riding (GameView: riding -> dismount()) and script op 32
    // other modes: the leader walks.
    final void dismount() {
        view.riding = false;
    }
}
