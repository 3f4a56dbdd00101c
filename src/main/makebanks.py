#!/usr/bin/env python3
# makebanks.py - builds the game's resource files in src/main/resources:
#   the banks r p h m b u d s (ImageBank format: u8 count; count x s32 offsets
#   relative to the data area, the last one a sentinel; the records) and bgm0.mid.
# Run from the repository root:   python3 src/main/makebanks.py
# Standard library only. The art is placeholder: flat-coloured (or transparent)
# PNGs of the sizes the code reads, one colour per kind of thing. After writing,
# the script re-reads every 'r' record, map and effect by its format to its last
# byte and checks the cross references (self-check); it fails loudly otherwise.
# No '/_bb' file is made here, ever (the publisher's licence file).
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'resources')

# ---------------------------------------------------------------- byte helpers
def s8(*v): return b''.join(struct.pack('>b', x) for x in v)
def s16(*v): return b''.join(struct.pack('>h', x) for x in v)
def s32(*v): return b''.join(struct.pack('>i', x) for x in v)

def utf(s):
    b = s.encode('utf-8')          # = Java modified UTF-8 for BMP text without NUL
    return struct.pack('>H', len(b)) + b

def table(lines):                  # GameContext: u16 count; count x readUTF()
    return struct.pack('>H', len(lines)) + b''.join(utf(s) for s in lines)

def bank(records):
    """ImageBank file: records + a sentinel offset; count byte = number of offsets, modulo
    256 ('b': 281 offsets -> 25, which ImageBank reads as 25 + 256 since 25 < 280 expected)."""
    offs, pos = [], 0
    for r in records:
        offs.append(pos)
        pos += len(r)
    offs.append(pos)
    return bytes([len(offs) & 0xFF]) + s32(*offs) + b''.join(records)

def png(w, h, rgb, alpha=255, bands=None):
    """Flat RGBA PNG; bands = list of (height, rgb) stacked top to bottom."""
    rows = b''
    for bh, c in (bands or [(h, rgb)]):
        px = bytes([(c >> 16) & 255, (c >> 8) & 255, c & 255, alpha])
        rows += (b'\0' + px * w) * bh
    h = sum(b[0] for b in bands) if bands else h
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xFFFFFFFF)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))

CLEAR = -1                          # colour marker: fully transparent

def img(spec):
    if spec is None:
        return b''
    w, h, c = spec
    return png(w, h, 0, 0) if c == CLEAR else png(w, h, c)

# ---------------------------------------------------------------- colours
HERO, SLIME, BOSS, MERCHANT, ELDER = 0x2060FF, 0xE02020, 0x800080, 0xFFD700, 0xFF8C00
CHEST, DOOR, SAVE = 0xB8860B, 0x5C3317, 0x00E0E0
GRASS, WALL, EXIT, CAVE = 0x3C9A3C, 0x808080, 0xD2B48C, 0x404858
WHITE, RAIN, PANEL = 0xFFFFFF, 0x90C0FF, 0xE3D9B1

# ---------------------------------------------------------------- bank 'p' (96 records)
P = {0: (7, 7, WHITE), 1: (16, 8, WHITE), 2: (24, 10, WHITE),            # list arrow; weather 1
     14: (128, 160, 0x1E2850),                                           # title / main menu
     15: (14, 14, 0xE04040), 16: (14, 14, 0x4060E0), 17: (14, 14, 0x40C040), 18: (14, 14, 0xE0C040),
     19: (20, 20, 0x806040), 20: (20, 20, 0xFFE060), 21: (4, 4, 0x4E0606),  # battle cmds, frames, corner
     22: (24, 24, HERO), 23: (24, 24, 0x6080C0), 24: (24, 24, 0x6080C0),  # hero portraits 0-2
     25: (64, 20, 0xC02020), 26: (64, 20, 0x600000),                     # battle banner, game over
     27: (30, 20, 0x802020), 28: (30, 20, 0x208020), 29: (30, 20, 0x202080),  # menu icons
     31: (30, 20, 0xFF6060), 32: (30, 20, 0x60FF60), 33: (30, 20, 0x6060FF),  # highlighted
     37: (42, 5, 0xE02020), 49: (42, 5, 0x2040E0),                       # HP / MP bars
     38: (28, 14, 0xFFE060), 39: (28, 14, 0xFFE060), 40: (28, 14, 0xFFE060),  # village tabs on
     41: (28, 14, 0x806040), 42: (28, 14, 0x806040), 43: (28, 14, 0x806040),  # off
     44: (2, 8, RAIN), 45: (3, 10, RAIN), 47: (1, 1, CLEAR), 48: (1, 1, CLEAR),  # rain; decor
     50: (40, 40, CLEAR), 66: (8, 8, 0xC0C0C0), 67: (78, 10, WHITE),     # weather tile, silver, digits
     83: (8, 10, 0xFFFF00), 84: (8, 10, 0xFFA000), 85: (4, 4, WHITE), 86: (6, 6, WHITE),
     87: (8, 8, 0xFF0000), 88: (6, 10, 0x4E0606), 89: (6, 10, 0x4E0606),
     91: (120, 28, 0xF0E0B0), 93: (8, 10, 0x00C000), 94: (8, 10, 0xA0A0A0), 95: (16, 16, CHEST)}

def bank_p():
    recs = [img(P.get(i)) for i in range(96)]
    recs[90] = png(29, 90, 0, bands=[(15, c) for c in (0x303030, 0x505050, 0x707070, 0x909090, 0xB0B0B0, 0xFFFFFF)])
    return bank(recs)

def bank_h():                      # 0 picture of mapIds 2/3, 4 full-screen menu backdrop
    return bank([img({0: (128, 160, 0x203020), 4: (128, 160, PANEL)}.get(i)) for i in range(11)])

def bank_m():                      # 33 + tile type: one 16x16 tile each (frame 0)
    return bank([img({33: (16, 16, GRASS), 34: (16, 16, WALL), 35: (16, 16, EXIT),
                      36: (16, 16, CAVE)}.get(i)) for i in range(66)])

def bank_b():                      # map objects by id: 1 door, 175 save point; 280 records
    return bank([img({1: (16, 16, DOOR), 175: (16, 16, SAVE)}.get(i)) for i in range(280)])

def bank_u():                      # characters at 68 - spriteIndex[kind]
    return bank([img({68: (24, 24, HERO), 67: (24, 24, SLIME), 66: (24, 24, BOSS),
                      65: (24, 24, MERCHANT), 64: (24, 24, ELDER)}.get(i)) for i in range(110)])

EFFECT_COLOURS = [WHITE, 0x80E0FF, 0xFF8000, 0xC000C0, 0xFFFF80, 0x80FF80]

def bank_s():
    # 41..67: ImageCache records u8 n; n x (s8 dx, s8 dy, u16 len, PNG); dx, dy 0 = centred on the field
    recs = [b''] * 68
    for slot in range(27):
        c = EFFECT_COLOURS[slot % len(EFFECT_COLOURS)]
        frames = [png(16, 16, c), png(16, 16, c, 160)]
        recs[41 + slot] = bytes([len(frames)]) + b''.join(
            s8(0, 0) + struct.pack('>H', len(f)) + f for f in frames)
    return bank(recs)

# ---------------------------------------------------------------- tables for 'r'
# Kinds (rows of Character.loadBase): 0-7 heroes, 8 slime, 9 boss, 10 merchant, 11 elder.
K_SLIME, K_BOSS, K_MERCHANT, K_ELDER = 8, 9, 10, 11
# baseLevel sprite atkSkill range crit drop quest | hp0 hpUp mp0 mpUp atk0 atkUp def0 defUp mag0 magUp exp0 expUp sil0 silUp
HERO_ROW = (1, 0, 0, 0, 5, -1, -1, 40, 10, 10, 5, 8, 2, 3, 1, 2, 1, 0, 0, 0, 0)
KINDS = [HERO_ROW] * 8 + [
    (0, 1, 0, 0, 0, 4, -1, 20, 5, 0, 0, 6, 1, 2, 0, 0, 0, 30, 2, 10, 5),     # 8 slime: lv1 exp 32
    (2, 2, 3, 0, 0, -1, 0, 30, 10, 0, 0, 6, 1, 2, 1, 0, 0, 40, 10, 50, 10),  # 9 boss: lv3 hp 60, quest drop
    (0, 3, 0, 0, 0, -1, -1, 10, 0, 0, 0, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0),      # 10 merchant
    (0, 4, 0, 0, 0, -1, -1, 10, 0, 0, 0, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0)]      # 11 elder
SLOT_MASK = [0xFF] * 8             # every role may wear item types 0-7

def rec_base():
    return bytes([len(KINDS)]) + b''.join(s8(*k[:7]) + s16(*k[7:]) for k in KINDS) + s16(*SLOT_MASK)

SKILLS = [(10, 0, 2, 1), (20, 1, 2, 2)]   # power, target (0 one / 1 all), action, effect slot
SKILL_NAMES = ['剑气', '烈火斩']

def rec_levels():
    return bytes([len(SKILLS)]) + b''.join(s16(p) + s8(t, a, e) for p, t, a, e in SKILLS)

# Items: type, attack, defense, crit, magic (根骨), powerC, powerD, slot, level, bonus
ITEMS = [(0, 0, 0, 0, 0, 0, 0, 0, 0, 0),  # 0 none (never listed)
         (0, 4, 0, 0, 0, 0, 0, 0, 1, 0),  # 1 木剑 starting weapon
         (5, 0, 3, 0, 0, 0, 0, 1, 1, 0),  # 2 布衣 clothes (town chest)
         (1, 8, 0, 5, 0, 0, 0, 0, 1, 0),  # 3 铁剑 weapon (shop, boss reward)
         (6, 0, 2, 0, 0, 0, 0, 2, 1, 0),  # 4 皮靴 shoes (shop, quest reward)
         (7, 0, 0, 0, 3, 0, 0, 3, 1, 0),  # 5 护身符 accessory (shop)
         (8, 0, 0, 0, 0, 0, 0, 0, 0, 0)]  # 6 妖核 quest item (questItemStart = 6)
ITEM_NAMES = ['无', '木剑', '布衣', '铁剑', '皮靴', '护身符', '妖核']
# Potions: type, HP, MP, flag (0 one / 1 all), price (cost = price^2/2, min 8), extra
POTIONS = [(0, 30, 0, 0, 4, 0), (0, 60, 20, 0, 8, 0), (0, 0, 20, 0, 4, 0),
           (0, 20, 0, 1, 6, 0), (0, 50, 0, 0, 6, 0), (0, 100, 50, 0, 10, 0)]
POTION_NAMES = ['止血草', '灵芝', '回气丹', '清心散', '金创药', '大还丹']

def rec_items():
    out = s8(len(ITEMS))
    for t, a, b, w, v, c, d, sl, lv, bo in ITEMS:
        out += s8(t) + s16(a, b) + s8(w, v) + s16(c, d) + s8(sl, lv) + s16(bo)
    out += s8(len(POTIONS))
    for t, a, b, f, tier, c in POTIONS:
        out += s8(t) + s16(a, b) + s8(f, tier) + s16(c)
    return out

# Quest table: u8 Q; Q x { 4 x (goalFlags, goalA, goalItem, goalC, goalD); questRewardType;
# s16 questReward }.  Quest 0: bring item 6 (the boss's drop: questItem[9] + questItemStart
# = 0 + 6); questRewardType 4 = reward by script (continue).
QUESTS = [([(0, 0, 6, 1, 0), (-1, 0, 0, 0, 0), (-1, 0, 0, 0, 0), (-1, 0, 0, 0, 0)], 4, 0)]
QUEST_NAMES = ['除掉妖王']

def rec_quests():
    return bytes([len(QUESTS)]) + b''.join(
        b''.join(s8(*p) for p in parts) + s8(e) + s16(f) for parts, e, f in QUESTS)

HERO_NAMES = ['云飞', '灵儿', '月如', '阿奴', '石头', '小虎', '婉儿', '老道']
SPEAKERS = ['云飞', '商人', '长老', '妖王', '提示']
YUN, SHANG, ZHANG, YAO, TIP = range(5)

# Scenes: each a list of (speaker, line). Choices, titles and prompts use a scene's first line.
SCENES = [
    [(TIP, '第一章　山洞妖王')],                                                     # 0 title (op 19)
    [(ZHANG, '云飞，村子东南的山洞里住着一只妖王。'), (YUN, '长老放心，我这就去除掉它！'),
     (ZHANG, '先去商人那里准备些装备吧。')],                                           # 1 intro
    [(SHANG, '欢迎光临！客官要点什么？')],                                            # 2 merchant
    [(SHANG, '购买装备')], [(SHANG, '购买药品')], [(SHANG, '出售装备')],              # 3-5 choices
    [(ZHANG, '妖王盘踞在山洞深处，作恶多端。'), (ZHANG, '除掉它，把妖核带回来给我。')],  # 6 quest
    [(ZHANG, '你带回了妖核！这是村里的谢礼。')],                                      # 7 reward
    [(ZHANG, '多谢少侠，村子又太平了。')],                                            # 8 done
    [(YAO, '什么人敢闯我的洞府！'), (YUN, '妖怪，受死吧！')],                          # 9 boss
    [(YAO, '啊……饶命……'), (YUN, '石门打开了。')],                                    # 10 boss down
    [(YUN, '前面就是山洞的出口了。')],                                                # 11 gate
    [(YUN, '终于走出了山洞……')],                                                      # 12 ending
    [(TIP, '向商人买些装备，再去村子东南的山洞。')],                                  # 13 hint, variables[0] = 0
    [(TIP, '妖王已除，回村找长老吧。')]]                                              # 14 hint, variables[0] = 1
MAP_OFFSET = 13                    # key 1 replays scene variables[0] + MAP_OFFSET

def scene_lines():
    return [line for sc in SCENES for _, line in sc]

def rec_scenes():
    offs, n = [], 0
    for sc in SCENES:
        offs.append(n)
        n += len(sc)
    return (s8(0) + s16(len(SCENES), MAP_OFFSET, n) + s16(*offs) + s8(*[len(sc) for sc in SCENES])
            + b''.join(s8(spk, 0) for sc in SCENES for spk, _ in sc))

# ---------------------------------------------------------------- maps ('d') and events
# Event zones (touch-triggered type-2 triggers). Global event i runs script segment i.
# (mapId, event tile x, y) in global order, grouped by mapId.
EVENTS = [(1, 5, 3),     # 0 merchant
          (1, 8, 3),     # 1 elder (quest)
          (1, 9, 12),    # 2 town -> cave
          (4, 1, 14),    # 3 cave -> town
          (4, 4, 6),     # 4 boss
          (4, 2, 2)]     # 5 cave exit: purchase gate, then the ending
MAP_COUNT = 5            # mapIds 0..4 ('d' record i = mapId i + 1)

def rec_events():
    counts = [sum(1 for m, _, _ in EVENTS if m == i) for i in range(MAP_COUNT)]
    return s8(MAP_COUNT) + s8(*counts) + b''.join(s8(x, y) for _, x, y in EVENTS)

def border(w, h):                  # wall triggers on the outer ring of tiles
    W, H = w * 16, h * 16
    return [(1, 0, 0, W, 16), (1, 0, H - 16, W, 16), (1, 0, 16, 16, H - 32), (1, W - 16, 16, 16, H - 32)]

def tiles(w, h, floor, extra):
    """tileIndices all 0; tileTypes: 1 wall on the ring, floor inside, extra {(x,y): type}."""
    t = [[1 if x in (0, w - 1) or y in (0, h - 1) else floor for x in range(w)] for y in range(h)]
    for (x, y), v in extra.items():
        t[y][x] = v
    return bytes(w * h), bytes(v for row in t for v in row)

MAPS = {
    0: dict(name='town', w=12, h=14, floor=0,
            enemies=[], chests=[(0, 0, 2, 1, 0), (1, 1, 1, 0, 0)], doors=[], switches=[(0, 0)],
            extra={(9, 12): 2, (10, 12): 2},
            sprites=[(175, 32, 32, 0)],                            # save point at tile (2,2)
            triggers=[(2, 80, 48, 16, 32),                         # merchant zone (5,3)-(5,4)
                      (2, 128, 48, 16, 32),                        # elder zone (8,3)-(8,4)
                      (2, 144, 192, 32, 16),                       # exit zone (9,12)-(10,12)
                      (4, 32, 144, 16, 16),                        # chest at (2,9)
                      (4, 160, 64, 16, 16),                        # locked chest at (10,4): purchase 15
                      (6, 128, 32, 16, 16)]),                      # quest marker above the elder
    3: dict(name='cave', w=12, h=16, floor=3,
            enemies=[(K_SLIME, 1, 0, 0, 0, 0, 1)], chests=[(0, 1, 5, 0, 0)], doors=[(1, 0, 0)], switches=[],
            extra=dict([((x, 5), 1) for x in range(1, 11) if x != 6] + [((x, 14), 2) for x in (1, 2, 3)]
                       + [((2, 2), 2), ((3, 2), 2)]),
            sprites=[(1, 96, 80, 0)],                              # door at tile (6,5)
            triggers=[(2, 16, 224, 48, 16),                        # back to town (1..3,14)
                      (2, 64, 96, 80, 32),                         # boss zone (4..8, 6..7)
                      (2, 32, 32, 32, 16),                         # cave exit (2..3, 2)
                      (1, 16, 80, 80, 16), (1, 112, 80, 64, 16),   # inner wall row 5, gap at x 6
                      (3, 144, 192, 16, 16),                       # slime spawn (9,12)
                      (5, 96, 80, 16, 16),                         # door (6,5)
                      (4, 144, 32, 16, 16)])}                      # chest behind the door (9,2)
for _m in MAPS.values():
    _m['triggers'] += border(_m['w'], _m['h'])
D_RECORDS = 4                      # 'd' 0 town (mapId 1), 1-2 unused picture maps, 3 cave (mapId 4)

def rec_map(m):
    ti, tt = tiles(m['w'], m['h'], m['floor'], m['extra'])
    out = bytes([m['w'], m['h']])
    for name in ('enemies', 'chests', 'doors', 'switches'):
        out += s8(len(m[name])) + b''.join(s8(*r) for r in m[name])
    out += ti + tt + s16(len(m['sprites']))
    out += b''.join(s16(i, x, y) + s8(f) for i, x, y, f in m['sprites'])
    out += s16(len(m['triggers'])) + b''.join(s8(t) + s16(x, y, w, h) for t, x, y, w, h in m['triggers'])
    return out

SOLID_IDS = (1, 175)
def rec_solids():                  # s16 n; n x (objOffX, objOffY, solidOffX, solidOffY, solidW, solidH)
    return s16(176) + b''.join(s8(0, 0, 0, 0, 16, 16) if i in SOLID_IDS else bytes(6) for i in range(176))

def rec_tiles():                   # no animations, mask 0, no blend rules, 256 x -1 edge patterns
    return bytes([0]) + s32(0) + bytes([0]) + s16(*([-1] * 256))

# ---------------------------------------------------------------- scripts
# Each segment: list of (opcode, args). Segments 0-5 = map events 0-5 (touch zones).
# Event scripts first put the hero back outside their zone (op 39) so a step
# after the script (or after an aborted purchase) does not fire it again.
SEGMENTS = [
    [(39, [5, 6, 0]), (1, [2]), (54, [3, 4, 5]),                   # 0 merchant: talk, 3-way choice
     (35, [0, 1, 0]), (35, [1]), (35, [2])],                       #   buy equipment lv1 / potions / sell
    [(39, [8, 6, 0]), (58, [0, 0, 4]), (12, [8, 0]),               # 1 elder: quest done -> thanks
     (1, [6]), (56, [0]),                                          #   talk; give quest / reward
     (58, [0, 0, 2]), (12, [7, 0])],                               #   state 2 -> reward segment
    [(3, [3, 2, 12]), (39, [2, 12, 0]), (51, [0]), (51, [1]),      # 2 town -> cave
     (13, [0, 1, 0]), (49, [2, K_BOSS, 6, 6, 2]),                  #   boss shown while variables[0] == 0
     (48, [0]), (4, [1])],
    [(3, [0, 9, 10]), (39, [9, 10, 0]), (51, [2]),                 # 3 cave -> town
     (49, [0, K_MERCHANT, 5, 3, 2]), (49, [1, K_ELDER, 8, 3, 2]), (4, [1])],
    [(39, [6, 9, 0]), (1, [9]), (2, [K_BOSS, 1]), (1, [10]),       # 4 boss: talk, fight (level 2+1)
     (51, [2]), (15, [4]), (24, [0, 1]), (36, [6, 5, 1]),          #   hide boss, event off, door opens
     (27, [0, 3, 2, 1]), (38, [1, 0]), (21, [0, 1, 1])],           #   item, +100 silver, new skill
    [(39, [3, 4, 0]), (1, [11]), (46, [1]),                        # 5 cave exit: purchase gate 1
     (1, [12]), (29, [0, 0]), (22, [])],                           #   then the ending page and the end
    [(3, [0, 5, 9]), (39, [5, 9, 0]),                              # 6 new game (headerValue)
     (49, [0, K_MERCHANT, 5, 3, 2]), (49, [1, K_ELDER, 8, 3, 2]),
     (21, [0, 0, 0]), (48, [3]), (19, [0, 0]), (1, [1]), (38, [1, 0])],
    [(1, [7]), (38, [5, 0]), (27, [0, 4, 1, 1])],                  # 7 quest reward: +500, boots
    [(1, [8])]]                                                    # 8 quest finished: thanks
NEW_GAME = 6

def rec_scripts():
    entries = [e for seg in SEGMENTS for e in seg]
    starts, n = [], 0
    for seg in SEGMENTS:
        starts.append(n)
        n += len(seg)
    return (s16(len(entries), len(SEGMENTS), NEW_GAME) + s16(*starts)
            + bytes(len(a) for _, a in entries) + b''.join(bytes([op] + a) for op, a in entries))

# ---------------------------------------------------------------- text tables
PURCHASES = ['无', '开启第二章剧情', '开启第三章剧情', '获得三千两白银', '随时随地存档',
             '获得骏马（按9骑）', '全员提升一级', '战斗经验加倍', '掉落银两四倍', '宝物掉率四倍',
             '存档位置二', '存档位置三', '等级上限升至30级', '等级上限升至49级',
             '原地复活继续战斗', '开启上锁的宝箱']
MORE_GAMES = ['更多精彩游戏', '敬请期待！', '按返回键离开']
HELP = ['【操作】', '方向键：行走', '确定键：确认', '左软键：商城', '右软键：菜单',
        '按1键：任务提示', '按9键：骑马', '【存档】', '走到存档点上', '即可保存进度',
        '【战斗】', '上：普通攻击', '左：使用招式', '下：使用物品', '右：购买药品',
        '【商店】', '与商人交谈', '可买卖装备', '【宝箱】', '走到宝箱前打开']
MENU = ['读取进度', '新游戏', '设置', '帮助', '更多游戏', '退出',                # 0-5 main menu
        '系统菜单',                                                              # 6 (unused)
        '保存进度', '音量设置', '返回主菜单',                                    # 7-9 system menu
        '三千两白银', '随时存档', '骏马', '全员升级', '双倍经验', '四倍银两', '四倍掉宝',  # 10-16 ids 3-9
        '战斗开始', '请选择行动', '攻击', '招式', '物品', '购买药品',            # 17 start, 18 command, 19-22
        '选择攻击目标', '选择队友', '购买药品', '选择物品', '战斗胜利', '选择招式',  # 23-28
        '伤害', '暴击！伤害', '招式伤害', '招式暴击！伤害',                      # 29-32 + damage
        '恢复', '点生命', '点法力']                                              # 33-35 potion effect
DESC = ['妖王已除村子重归太平少侠之名传遍四方']                                   # op 29 page 0

def bank_r():
    return bank([
        table(PURCHASES + MORE_GAMES),  # 0 Overlay: purchase texts 0-15, then "more games"
        table(ITEM_NAMES),              # 1 equipNames
        rec_quests(),                   # 2 loadQuests
        table(POTION_NAMES),            # 3 itemNames
        table(HERO_NAMES),              # 4 heroNames
        rec_base(),                     # 5 Character.loadBase
        table([]),                      # 6 discarded
        table(SKILL_NAMES),             # 7 dialogTable
        rec_levels(),                   # 8 Character.loadLevels
        rec_events(),                   # 9 loadMap
        rec_items(),                    # 10 loadItems
        table(QUEST_NAMES),             # 11 labelTable
        table([]),                      # 12 discarded
        rec_solids(),                   # 13 loadSolids
        rec_tiles(),                    # 14 loadTiles
        rec_scripts(),                  # 15 ScriptEngine.load
        table(scene_lines()),           # 16 textTable
        table(SPEAKERS),                # 17 nameTable
        rec_scenes(),                   # 18 loadScene
        table(HELP),                    # 19 helpText
        table(MENU),                    # 20 menuLabels
        table([]),                      # 21 discarded
        table(DESC)])                   # 22 descTable

def bank_d():
    return bank([rec_map(MAPS[i]) if i in MAPS else b'' for i in range(D_RECORDS)])

def midi():                        # format 0, one track: a short arpeggio, 96 ticks a quarter
    ev = b'\x00\xff\x51\x03\x07\xa1\x20' + b'\x00\xc0\x00'
    for n in (60, 64, 67, 72, 67, 64):
        ev += bytes([0, 0x90, n, 80, 96, 0x80, n, 0])
    ev += b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(ev)) + ev

# ---------------------------------------------------------------- self-check
class In:
    def __init__(self, b): self.b, self.p = b, 0
    def take(self, n):
        assert self.p + n <= len(self.b), 'record too short'
        self.p += n
        return self.b[self.p - n:self.p]
    def u8(self): return self.take(1)[0]
    def s8(self): return struct.unpack('>b', self.take(1))[0]
    def s16(self): return struct.unpack('>h', self.take(2))[0]
    def u16(self): return struct.unpack('>H', self.take(2))[0]
    def s32(self): return struct.unpack('>i', self.take(4))[0]
    def utf(self): return self.take(self.u16()).decode('utf-8')
    def end(self, what): assert self.p == len(self.b), '%s: %d bytes left' % (what, len(self.b) - self.p)

def records(data, expected=0):
    """Split a bank the way ImageBank reads it."""
    c = data[0]
    n = c + 256 if c < expected else c
    offs = struct.unpack('>%di' % n, data[1:1 + 4 * n])
    base = 1 + 4 * n
    assert offs[-1] == len(data) - base, 'sentinel offset'
    if expected:
        assert n > expected, 'too few offsets'
    return [data[base + offs[i]:base + offs[i + 1]] for i in range(n - 1)]

def png_size(b):
    assert b[:8] == b'\x89PNG\r\n\x1a\n' and b[12:16] == b'IHDR'
    return struct.unpack('>II', b[16:24])

def read_table(r):
    return [r.utf() for _ in range(r.u16())]

def check_r(data):
    recs = records(data)
    assert len(recs) == 23
    out = {}
    def gc(i):
        r = In(recs[i]); t = read_table(r); r.end('r%d' % i); return t
    out['purchases'] = gc(0)
    for i in (1, 3, 4, 6, 7, 11, 12, 16, 17, 19, 20, 21, 22):
        out[i] = gc(i)
    r = In(recs[2]); q = r.u8()
    for _ in range(q):
        [r.s8() for _ in range(20)]; r.s8(); r.s16()
    r.end('r2 quests')
    r = In(recs[5]); k = r.u8()
    rows = [([r.s8() for _ in range(7)], [r.s16() for _ in range(14)]) for _ in range(k)]
    [r.s16() for _ in range(8)]; r.end('r5 loadBase')
    r = In(recs[8]); skills = [(r.s16(), r.s8(), r.s8(), r.s8()) for _ in range(r.u8())]; r.end('r8 loadLevels')
    r = In(recs[9]); mc = r.s8(); ev = [r.s8() for _ in range(mc)]
    pts = [(r.s8(), r.s8()) for _ in range(sum(ev))]; r.end('r9 loadMap')
    r = In(recs[10]); items = []
    for _ in range(r.s8()):
        t = r.s8(); r.s16(); r.s16(); r.s8(); r.s8(); r.s16(); r.s16(); r.s8(); lv = r.s8(); r.s16()
        items.append((t, lv))
    potions = [(r.s8(), r.s16(), r.s16(), r.s8(), r.s8(), r.s16()) for _ in range(r.s8())]; r.end('r10 loadItems')
    r = In(recs[13]); [r.s8() for _ in range(6 * r.s16())]; r.end('r13 loadSolids')
    r = In(recs[14]); [r.s8() for _ in range(5 * r.u8())]; r.s32()
    for _ in range(r.u8()):
        r.take(2); r.s32()
    edges = [r.s16() for _ in range(256)]; r.end('r14 loadTiles')
    assert edges[0] < 0
    r = In(recs[15]); sc, sg, hv = r.s16(), r.s16(), r.s16()
    starts = [r.s16() for _ in range(sg)]; lens = [r.s8() for _ in range(sc)]
    ents = [(r.u8(), list(r.take(n))) for n in lens]; r.end('r15 scripts')
    r = In(recs[18]); r.take(r.s8()); nsc, moff, nl = r.s16(), r.s16(), r.s16()
    soff = [r.s16() for _ in range(nsc)]; scnt = [r.s8() for _ in range(nsc)]
    spk = [(r.s8(), r.s8()) for _ in range(nl)]; r.end('r18 loadScene')
    # cross references
    assert len(out['purchases']) >= 16 and len(out[20]) == 36 and len(out[19]) == 20
    assert len(out[16]) == nl and all(0 <= s < len(out[17]) for s, _ in spk)
    assert all(o + c <= nl and c > 0 for o, c in zip(soff, scnt)) and moff + 1 < nsc
    assert len(out[1]) == len(items) and len(out[3]) == len(potions) >= 6 and len(out[4]) == 8
    assert len(out[7]) == len(skills) and len(rows) == len(KINDS)
    assert items[1][0] == 0 and all(0 <= b[1] <= 4 for b, _ in rows)
    assert 0 <= hv < sg and sg >= len(EVENTS) and starts == sorted(starts) and starts[0] == 0
    assert len(set(starts)) == sg, 'empty segment'
    qstart = [t for t, _ in items].index(8)
    assert rows[K_BOSS][0][6] + qstart == QUESTS[0][0][0][2]
    lv = rows[K_SLIME][0][0] + 1   # slime level on the cave map; hero starts at baseLevel
    assert rows[K_SLIME][1][10] + rows[K_SLIME][1][11] * lv >= rows[0][0][0] * 24 + 5, 'no level-up'
    for op, a in ents:             # opcode arguments against their tables
        if op == 1: assert a[0] < nsc
        if op in (19, 54): assert all(x < nsc for x in (a[:1] if op == 19 else a))
        if op == 12: assert a[0] < sg
        if op in (15, 20): assert a[0] < sum(ev)
        if op == 21: assert a[1] < len(skills)
        if op == 27: assert a[1] < (len(items) if a[0] == 0 else len(potions))
        if op == 3: assert a[0] in MAPS
        if op == 29: assert a[0] < len(out[22])
        if op in (49, 17) and len(a) == 5: assert a[1] < len(KINDS)
        if op in (56, 57): assert a[0] < len(QUESTS)
        if op == 58: assert a[1] < len(QUESTS)
    return ev, pts

def check_map(data, events_here):
    r = In(data); w, h = r.u8(), r.u8()
    counts = []
    for size in (7, 5, 3, 2):
        n = r.s8(); rows = [[r.s8() for _ in range(size)] for _ in range(n)]; counts.append(n)
        if size == 5:
            chests = rows
    r.take(w * h); types = r.take(w * h)
    sprites = [(r.s16(), r.s16(), r.s16(), r.s8()) for _ in range(r.s16())]
    trig = [(r.s8(), r.s16(), r.s16(), r.s16(), r.s16()) for _ in range(r.s16())]
    r.end('map')
    assert w >= 9 and h >= 11
    assert [sum(1 for t in trig if t[0] == k) for k in (3, 4, 5, 6)] == counts
    assert all(i < 176 and i in SOLID_IDS for i, _, _, _ in sprites)
    assert all(33 + t < 66 for t in types) and all(c[2] < len(ITEMS if c[1] == 0 else POTIONS) for c in chests)
    zones = [t for t in trig if t[0] == 2]
    for x, y in events_here:       # the tile point of each event lies in a zone
        assert any(zx <= x * 16 < zx + zw and zy <= y * 16 < zy + zh for _, zx, zy, zw, zh in zones), (x, y)

def check(files):
    ev, pts = check_r(files['r'])
    maps = records(files['d'])
    start = 0
    for mid, n in enumerate(ev):
        here = pts[start:start + n]; start += n
        if n:
            check_map(maps[mid - 1], here)
    for name, exp, sizes in (('p', 96, {14: (128, 160), 67: (78, 10), 90: (29, 90), 95: (16, 16), 50: (40, 40)}),
                             ('h', 11, {4: (128, 160)}), ('m', 66, {33: (16, 16)}),
                             ('b', 280, {1: (16, 16), 175: (16, 16)}), ('u', 110, {68: (24, 24), 67: (24, 24)})):
        recs = records(files[name], exp)
        for i, wh in sizes.items():
            assert png_size(recs[i]) == wh, (name, i)
        for rec in recs:
            if rec:
                png_size(rec)
    for k in KINDS:
        assert records(files['u'], 110)[68 - k[1]], 'no image for sprite %d' % k[1]
    srecs = records(files['s'])
    for i in range(41, 68):
        r = In(srecs[i])
        for _ in range(r.u8()):
            r.s8(); r.s8(); png_size(r.take(r.u16()))
        r.end('s%d' % i)
    assert files['bgm0.mid'][:4] == b'MThd'
    # where a script puts the hero (op 39): not on a wall, and the 3x3 tiles around clear of zones
    for seg, ops in enumerate(SEGMENTS):
        mid = EVENTS[seg][0] - 1 if seg < len(EVENTS) else None
        for op, a in ops:
            if op == 3:
                mid = a[0]
            if op == 39:
                for t, tx, ty, tw, th in MAPS[mid]['triggers']:
                    m = 16 if t == 2 else 0 if t == 1 else -99
                    x, y, e = a[0] * 16 - m, a[1] * 16 - m, 16 + 2 * m
                    assert m < 0 or not (x < tx + tw and tx < x + e and y < ty + th and ty < y + e), (seg, a)

def main():
    files = {'r': bank_r(), 'p': bank_p(), 'h': bank_h(), 'm': bank_m(),
             'b': bank_b(), 'u': bank_u(), 'd': bank_d(), 's': bank_s(), 'bgm0.mid': midi()}
    check(files)
    os.makedirs(OUT, exist_ok=True)
    for name, data in files.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
    print('self-check passed; wrote', ', '.join('%s (%d B)' % (n, len(d)) for n, d in files.items()))

if __name__ == '__main__':
    main()
