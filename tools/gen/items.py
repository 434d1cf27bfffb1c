"""Items, skills and growth: writes /bin/item.bin, read by SkillTable.init().

Record layout (big-endian, java.io.DataInputStream):

    3 x item table, in the order equipment (type 0), stacked items (type 1), skills (type 2):
        short count
        count x { short n, n x short (the definition row), UTF name, UTF description }
    skill combat table:    short count, count x { short 2, short damage, short mp_cost }
                           (SkillTable.skillData[i][4] = damage, [9] = MP cost)
    heroes:                table (see below)
    start equipment:       table
    suit kinds:            table
    shop stock:            table, row 0 equipment ids, row 1 stacked item ids
    growth:                short roles, roles x table (12 rows of 4: RoleData.growth[role][stat])
  where a table is  short rows, rows x { short n, n x short }.

Equipment / stacked item row (the Equipment.P_ constants):
    0 icon (action of the icon set ids.ICONS)    1 kind (equipment: suit kind; item: bag tab 0 use, 2 gem, 3 task)
    2 hero level needed    3 slot (0 weapon, 1 armour, 4 accessory; items -1)
    4 action the loot pickup (ids.PICKUPS) plays    5 price (0 = cannot be sold)
    6 gem slots    7 weapon look: weapon part * 1000 + ring part (HeroPlayer.equipItem -> setSuitSlot)
    8 gem (stacked item id)    9 stat the gem raises    10 raise per gem    11 gems for the n-th gem = n * this
    12..18 stat bonus: HP, max HP, MP, max MP, attack, defence, critical %
Skill row (SkillTable.data):
    0 icon    1 hero    2 next skill (-1 none)    3 combat row (SkillTable.skillData)    4 poison damage per tick
    5 price    6 max level (at this level the skill becomes the next one)    7 freeze chance %    8 poison chance %
Hero row (SkillTable.heroes):
    0 suit (row of suit kinds)    1 animation set    2 growth role    3, 5, 7 the three start skills
    4, 6, 8 the Battle switch that opens that skill (-1 always open)
"""
import os

from .common import Bin, write as write_file
from . import ids

# stats of the bonus columns
HP, MAX_HP, MP, MAX_MP, ATK, DEF, CRIT = range(7)

# growth roles: the heroes, then the enemies (an enemy's attribute 16411 names its role)
ROLE_HERO1, ROLE_HERO2, ROLE_SOLDIER, ROLE_SHOOTER, ROLE_BOSS, ROLE_CHARGER = range(6)

# pickup actions (the item actor of set ids.PICKUPS)
PICK_EQUIP, PICK_POTION, PICK_GEM, PICK_TASK = range(4)

# stacked item ids
POTION, WOLF_FANG, GEM_ATK, GEM_DEF, GEM_CRIT = range(5)


def item(icon, kind, level, slot, pickup, price, bonus, name, text,
         gem_slots=0, look=0, gem=0, gem_stat=0, gem_gain=0, gem_step=0):
    stats = [0] * 7
    for stat, value in bonus.items():
        stats[stat] = value
    row = [icon, kind, level, slot, pickup, price, gem_slots, look, gem, gem_stat, gem_gain, gem_step] + stats
    return row, name, text


def weapon(icon, kind, level, price, look, bonus, name, text):
    return item(icon, kind, level, 0, PICK_EQUIP, price, bonus, name, text,
                gem_slots=2, look=look, gem=GEM_ATK, gem_stat=ATK, gem_gain=5, gem_step=1)


# suit kinds: 0 first hero's weapons, 1 second hero's weapons, 2 armour, 3 accessories
EQUIPMENT = [
    weapon(0, 0, 1, 100, 1001, {ATK: 5}, '青铜剑', '普通的青铜剑。攻击+5'),
    weapon(1, 0, 3, 600, 2000, {ATK: 12, CRIT: 3}, '寒冰弓', '射出寒冰之箭的长弓。攻击+12 暴击+3%'),
    weapon(2, 1, 1, 100, 1001, {ATK: 4, MAX_MP: 10}, '木棍', '结实的木棍。攻击+4 魔法+10'),
    weapon(3, 1, 3, 650, 2002, {ATK: 11, MAX_MP: 20}, '火焰棍', '燃着烈火的法棍，能烧开木门。攻击+11 魔法+20'),
    item(4, 2, 1, 1, PICK_EQUIP, 150, {DEF: 4, MAX_HP: 20}, '皮甲', '兽皮缝制的护甲。防御+4 生命+20',
         gem_slots=2, gem=GEM_DEF, gem_stat=DEF, gem_gain=4, gem_step=1),
    item(5, 3, 5, 4, PICK_EQUIP, 400, {CRIT: 5, MAX_MP: 10}, '玉佩', '温润的玉佩，5级可戴。暴击+5% 魔法+10',
         gem_slots=2, gem=GEM_CRIT, gem_stat=CRIT, gem_gain=3, gem_step=1),
]

ITEMS = [
    item(6, 0, 0, -1, PICK_POTION, 50, {HP: 100, MP: 30}, '回春丹', '恢复100生命和30魔法'),
    item(7, 3, 0, -1, PICK_TASK, 0, {}, '狼牙', '山中野狼的牙齿，猎户正在收集'),
    item(8, 2, 0, -1, PICK_GEM, 300, {}, '力量之石', '镶嵌在武器上，提高攻击'),
    item(9, 2, 0, -1, PICK_GEM, 300, {}, '防御之石', '镶嵌在护甲上，提高防御'),
    item(10, 2, 0, -1, PICK_GEM, 400, {}, '必杀之石', '镶嵌在饰品上，提高暴击'),
]

# skills: (row, name, text); each start skill becomes the next one at its max level
def skill(icon, hero, nxt, combat, max_level, name, text, poison=0, freeze_chance=0, poison_chance=0):
    return [icon, hero, nxt, combat, poison, 0, max_level, freeze_chance, poison_chance], name, text


SKILLS = [
    skill(11, 0, 1, 0, 3, '旋风斩', '挥剑旋身，斩击四周的敌人'),
    skill(12, 0, -1, 1, 5, '狂风斩', '旋风斩的进阶，威力更大'),
    skill(13, 0, 3, 2, 3, '冰霜陨', '召唤冰石从天而降，可冻住敌人', freeze_chance=30),
    skill(14, 0, -1, 3, 5, '寒冰陨', '冰霜陨的进阶，更易冻住敌人', freeze_chance=50),
    skill(15, 0, 5, 4, 3, '连珠箭', '连射数箭，等级越高箭越多'),
    skill(16, 0, -1, 5, 5, '流星箭', '连珠箭的进阶，箭如流星'),
    skill(17, 1, 7, 6, 3, '烈焰冲', '挟火焰向前冲撞'),
    skill(18, 1, -1, 7, 5, '炎龙冲', '烈焰冲的进阶，化身炎龙'),
    skill(19, 1, 9, 8, 3, '毒焰术', '毒火灼身，使敌人中毒', poison=5, poison_chance=40),
    skill(20, 1, -1, 9, 5, '蚀骨毒焰', '毒焰术的进阶，毒性更烈', poison=10, poison_chance=60),
    skill(21, 1, 11, 10, 3, '火雨术', '降下火雨焚烧一片敌人'),
    skill(22, 1, -1, 11, 5, '天火燎原', '火雨术的进阶，天火焚野'),
]

# combat rows (damage, MP cost), one per skill, same order
SKILL_COMBAT = [
    (30, 10), (60, 14),
    (40, 15), (80, 20),
    (20, 12), (35, 16),
    (35, 10), (70, 14),
    (30, 15), (60, 20),
    (45, 18), (90, 24),
]

HEROES = [
    [0, ids.HERO1, ROLE_HERO1, 0, -1, 2, 47, 4, 48],
    [1, ids.HERO2, ROLE_HERO2, 6, -1, 8, 47, 10, 48],
]
START_EQUIPS = [[0], [2]]           # 青铜剑, 木棍
SUIT_KINDS = [[0, 2, 3], [1, 2, 3]]
SHOP = [[0, 2, 4, 5], [POTION, GEM_ATK, GEM_DEF, GEM_CRIT]]


def growth(hp, mp, atk, dfn, crit, exp):
    """Each argument (per level, level 1): stat(level) = c*(level-1)/100 + d/100 with c = 100*per, d = 100*base."""
    rows = [[0, 0, 0, 0] for _ in range(12)]
    for stat, (per, base) in ((0, hp), (2, mp), (4, atk), (5, dfn), (6, crit), (11, exp)):
        rows[stat] = [0, 0, int(per * 100), int(base * 100)]
    return rows


GROWTH = [
    growth(hp=(20, 100), mp=(5, 30), atk=(3, 10), dfn=(2, 5), crit=(0.1, 5), exp=(30, 30)),    # 第一主角
    growth(hp=(15, 80), mp=(8, 50), atk=(2.5, 8), dfn=(1.5, 3), crit=(0.1, 3), exp=(30, 30)),  # 第二主角
    growth(hp=(15, 40), mp=(0, 0), atk=(2, 8), dfn=(1, 2), crit=(0, 0), exp=(0, 0)),            # 步兵
    growth(hp=(10, 30), mp=(0, 0), atk=(2, 10), dfn=(0.5, 1), crit=(0, 0), exp=(0, 0)),         # 弓手
    growth(hp=(60, 300), mp=(0, 0), atk=(4, 15), dfn=(2, 5), crit=(0, 0), exp=(0, 0)),          # 首领
    growth(hp=(20, 60), mp=(0, 0), atk=(3, 12), dfn=(1, 3), crit=(0, 0), exp=(0, 0)),           # 冲锋兵
]


def table(b, rows):
    b.short(len(rows))
    for row in rows:
        b.short(len(row)).shorts(row)


def write(res_dir):
    b = Bin()
    for defs in (EQUIPMENT, ITEMS, SKILLS):
        b.short(len(defs))
        for row, name, text in defs:
            b.short(len(row)).shorts(row).utf(name).utf(text)
    table(b, [list(c) for c in SKILL_COMBAT])
    table(b, HEROES)
    table(b, START_EQUIPS)
    table(b, SUIT_KINDS)
    table(b, SHOP)
    b.short(len(GROWTH))
    for rows in GROWTH:
        table(b, rows)
    write_file(os.path.join(res_dir, 'bin', 'item.bin'), b.data)
