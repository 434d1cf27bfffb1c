"""The world: the tile maps, the actor classes, each scene's actors and cut-scenes, the question
texts and the text styles.  All numbers are big-endian (java.io.DataInputStream).

/bin/actor.bin   (ActorTypes.loadActors)
    short levelAnim, statusAnim, explosionAnim, noteAnim, iconSetIndex   animation sets (ids.py)
    short animationCount                                                 ids.SET_COUNT
    short classCount, per class: short behaviour, animation set, depth (-1 not drawn), typeFlags
/bin/scene.bin   (ActorTypes.loadScene)
    short sceneCount, int offset[sceneCount] (from the file's start), then per scene:
    short sceneFlags (1 hero switch, 8 selection mode, 16 enemies at the hero's level)
    short actorCount, int shortCount (all records), per actor: short fieldCount, short field[fieldCount]
    short clipCount, per clip: short steps, short trackCount,
        per track: short actorId, short byteCount, byte[byteCount] (9-byte entries, see track())
/bin/map.bin     (Scene.load)
    short sceneCount, int offset[sceneCount] (from the file's start), then per map:
    short columns, short rows, int skyColour, int groundColour, byte tile[rows][columns]
    tile byte: code | 0x80 mirrored | 0x40 upside down
/bin/text.bin    (ActorTypes.loadDialogs)
    short setCount, per question set: UTF question, short signCount, short sign[signCount]
    (triples: char index, kind 0 line break / 1 talk animation / 2 style / 3 plain, argument),
    short answerCount, UTF answer[answerCount]
/bin/style.bin   (ActorTypes.loadStyles)
    short speakerAnimation, short styleCount,
    per style: short colour (Fonts.colors index, 0 white), short font (0 normal, 1 bold, 2 large)
"""
import os

from . import ids
from .common import Bin, write as write_file

# tile codes (Actor.checkTiles, tileBlockFlags, groundHeightAt)
EMPTY = 0        # empty
SOLID = 10       # wall and floor
EDGE = 11        # the top corner of a ledge or a step
FILL = 7         # floor under a slope (not a wall, so the slope can be walked)
SLOPE_HI = 8     # 1:2 slope, upper half (unmirrored: high on the left)
SLOPE_LO = 9     # 1:2 slope, lower half
DEADLY = 14
ONE_WAY = 17
MIRROR = 0x80

# actor classes: (behaviour, animation set, depth, typeFlags); the index is the class index in
# field 0 of a record.  typeFlags: 1 can be hit, 8 map collision, 32 solid, 128 gives loot.
CLASSES = [
    (1, ids.HERO1, 20, 8),                # 0 the hero (HeroPlayer; hit by checkHeroHit, not as a target)
    (2, ids.NPC, 10, 0),                  # 1 villager, shopkeeper, save point
    (4, ids.LAMP, 5, 0),                  # 2 switch lamp, lock target
    (100, ids.ENEMY, 15, 1 | 8 | 128),    # 3 foot soldier
    (102, ids.SHOOTER, 15, 1 | 8 | 128),  # 4
    (105, ids.BOSS, 15, 1 | 8 | 128),     # 5
    (106, ids.CHARGER, 15, 1 | 8 | 128),  # 6
    (300, ids.TRAP, 5, 1),                # 7
    (301, ids.OBJECTS, 5, 32),            # 8 solid block
    (302, ids.LEVER, 5, 1 | 32),          # 9 door handle (touched)
    (303, ids.LEVER, 5, 1 | 32),          # 10 door handle (struck with the fire staff)
    (304, ids.LEVER, 5, 1),               # 11 lever
    (305, ids.OBJECTS, 5, 32),            # 12 block, solid on top
    (306, ids.ROCKS, 5, 1),               # 13 turret
    (307, ids.OBJECTS, -1, 0),            # 14 marker
    (308, ids.ROCKS, 12, 8),              # 15 falling rock
    (401, ids.ENEMY, -1, 0),              # 16 the hero's guide in a cut-scene (Actor.updateTrack steers
                                          #    the hero toward a 401 of set 3; not drawn)
    (402, ids.OBJECTS, -1, 0),            # 17 fight zone
    (403, ids.OBJECTS, -1, 0),            # 18 marker
    (404, ids.PICKUPS, 8, 8),             # 19 item
    (405, ids.PICKUPS, 8, 8),             # 20 money
    (406, ids.BREAKABLE, 5, 1 | 128),     # 21 breakable (gives loot)
    (407, ids.OBJECTS, -1, 0),            # 22 marker
    (408, ids.ROCKS, -1, 0),              # 23 rock wave
    (409, ids.OBJECTS, -1, 0),            # 24 marker
    (410, ids.ENEMY, -1, 1 | 8),          # 25 spawner (not drawn)
    (500, ids.PROJECTILE, 16, 8),         # 26 projectile (arrows, fire, shots)
    (501, ids.ONESHOT, 16, 0),            # 27 plays once and goes
    (601, ids.OBJECTS, 5, 32),            # 28 solid
    (500, 49, 16, 8),                     # 29 turret shot (anim.TURRET_SHOT: it hits other turrets)
]
HERO, PROJECTILE = 0, 26


def record(cls, x, y, flags=8, state=0, script=-1, anim=0, box=None, attrs=()):
    """One actor record.  Fields: 0 class, 1 -, 2 flags (1 faces left, 2 disabled, 4 always active,
    8 visible, 16 persistent, 0x20 not updated, 0x40 revives), 3 state, 4 -, 5 script id (-1 none),
    6 -, 7 animation, 8-9 x, y (pixels, the feet), 10-13 activation box (left, top, right, bottom,
    pixels), 14 -, 15+n attribute n (getAttr(16399 + n))."""
    box = box or (x - 16, y - 48, x + 16, y)
    return [cls, 0, flags, state, 0, script, 0, anim, x, y] + list(box) + [0] + list(attrs)


def hero(x, y, projectile=True):
    """Actor 0, the hero.  Attribute 0: the actor copied for his projectiles (actor 1, -1 none),
    1: his hit spark (-1 none).  Actor 1: the projectile template, always active (4), not updated
    (0x20), not drawn; its animation (4, which EnemyBehavior.updateProjectile leaves alone) goes to
    each new projectile.  The template needs ids.PROJECTILE among the scene's GameData.partIds."""
    if not projectile:
        return [record(HERO, x, y, flags=4 | 8, attrs=(-1, -1))]
    return [record(HERO, x, y, flags=4 | 8, attrs=(1, -1)),
            record(PROJECTILE, x, y, flags=4 | 0x20, anim=4, box=(0, 0, 0, 0))]


def track(entries):
    """Cut-scene track: per entry short step, byte animation, byte 0, short x, short y, byte flags
    (1 faces left, 2 hidden, 4 removed at the end, 8 ends the clip)."""
    b = Bin()
    for step, anim, x, y, flags in entries:
        b.short(step).ubyte(anim).ubyte(0).short(x).short(y).ubyte(flags)
    return b.data


class Grid:
    def __init__(self, columns, rows, sky, ground):
        self.columns, self.rows, self.sky, self.ground = columns, rows, sky, ground
        self.cells = [[EMPTY] * columns for _ in range(rows)]

    def fill(self, c0, r0, c1, r1, code):
        """Sets the tiles of columns c0..c1 and rows r0..r1 (inclusive)."""
        for r in range(r0, r1 + 1):
            for c in range(c0, c1 + 1):
                self.cells[r][c] = code

    def data(self):
        b = Bin().short(self.columns).short(self.rows).int(self.sky).int(self.ground)
        for row in self.cells:
            b.raw(row)
        return b.data


def plain(columns, rows, ground_row, sky, ground):
    g = Grid(columns, rows, sky, ground)
    g.fill(0, ground_row, columns - 1, rows - 1, SOLID)
    g.fill(0, 0, 0, rows - 1, SOLID)
    g.fill(columns - 1, 0, columns - 1, rows - 1, SOLID)
    return g


def scene0_map():
    """梁山山寨, 250x22 tiles (x 960 on: the map objects of scene0_objects, flat ground), ground from row 18 (y 288),
    from left to right: a hanging ceiling, a
    step wall, a slope up to a plateau and down, a one-way platform, a pit, a deadly patch."""
    g = plain(250, 22, 18, 0x6080c0, 0x806040)
    g.fill(9, 11, 14, 13, SOLID)                  # ceiling, its underside at y 224
    g.fill(19, 16, 20, 17, SOLID)                 # wall of two tiles (jump over it)
    g.fill(19, 16, 20, 16, EDGE)
    g.cells[17][25:27] = [SLOPE_LO | MIRROR, SLOPE_HI | MIRROR]   # up, one row
    g.cells[16][27:29] = [SLOPE_LO | MIRROR, SLOPE_HI | MIRROR]   # up, second row
    g.fill(27, 17, 28, 17, FILL)
    g.fill(29, 16, 32, 17, SOLID)                 # plateau at y 256
    g.cells[16][29] = g.cells[16][32] = FILL
    g.cells[16][33:35] = [SLOPE_HI, SLOPE_LO]     # down
    g.fill(33, 17, 34, 17, FILL)
    g.cells[17][35:37] = [SLOPE_HI, SLOPE_LO]
    g.fill(39, 15, 43, 15, ONE_WAY)               # one-way platform at y 240 (a double jump up)
    g.fill(45, 18, 50, 21, EMPTY)                 # pit, 96 px: falls out of the map
    g.cells[18][44] = g.cells[18][51] = EDGE
    g.fill(54, 18, 56, 18, DEADLY)                # deadly patch on the ground
    return g


def scene1_map():
    """梁山山道 (scene 1), 100x22 tiles, ground from row 18 (y 288), from left to right: a step wall
    (x 192-224, two tiles), a plateau (x 352-496, top y 272) whose ends are cliffs, open ground, and
    the boss room under a ceiling (x 1216 on, underside y 160: the boss leaps up to it, action 30)."""
    g = plain(100, 22, 18, 0x70a0d0, 0x708040)
    g.fill(12, 16, 13, 17, SOLID)                 # step wall
    g.fill(12, 16, 13, 16, EDGE)
    g.fill(22, 17, 30, 17, SOLID)                 # plateau, low enough for the archer to see the hero below
    g.cells[17][22] = g.cells[17][30] = EDGE
    g.fill(76, 0, 98, 9, SOLID)                   # the boss room's ceiling
    return g


def scene1_enemies(actors):
    """Scene 1's enemies (EnemyBehavior and the fight rules), appended to the hero and his projectile template; sets the
    hero's hit spark (attribute 1).  Attributes n = getAttr(16399 + n):
      loot (typeFlags 128, Actor.applyPickups): 0 money chance %, 1 coins dropped, 2 item chance %,
      3 item type, 4 item id, 5 EXP, 6 reward (skill points, hero.stats[36]), 7 money template,
      8 item template;
      9, 10 level and growth role of class 106; 11, 12 level and growth role (items.py roles) of
      100/102/105 (sceneFlags 16: the hero's level instead);
      class 100 (EnemyBehavior.updateSoldier): 13-15 attack chances (cumulative thresholds of a roll
      0..100: attack 8, 9, 10), 16 walk, 17 run at the hero, 18 back off, 19 wait, 20 state 6
      (= 19: never), 21 dodge %, 22 counter-attack % after a hit, 23 stand-still % after
      getting up, 24 flee %, 25 chance % to turn round when the hero is out of sight, 26 flee below
      this HP, 27 walk ticks, 28 back-off ticks, 29 run ticks, 30 wait ticks, 31 sight range px,
      32-34 reach of attacks 8/9/10 px, 35 back-off range px, 36 low HP (calls its helper),
      37 the helper (an actor id, -1 none); 38 red flash on death; 39 the shot template (-1 none);
      40 stand-still ticks.
      Class 300: 0 damage.  Class 410: 0 what it spawns, 1 ticks between, 2 how many, 3 from the
      left edge, 4 from the right edge."""
    from .items import ROLE_SOLDIER, ROLE_SHOOTER, ROLE_BOSS, ROLE_CHARGER, POTION
    first = len(actors)
    SPARK, MONEY, ITEM, ESHOT, FLYSHOT, BOSSSHOT, SOLDIER_T, CALL = range(first, first + 8)
    hidden = 4 | 0x20                             # templates: always active, not updated, not drawn
    actors[0][15 + 1] = SPARK

    def attrs(*parts):
        a = [0] * 41
        for part in parts:
            for n, v in part.items():
                a[n] = v
        return a

    def loot(exp, reward, money=60, coins=2, item=30):
        return {0: money, 1: coins, 2: item, 3: 1, 4: POTION, 5: exp, 6: reward, 7: MONEY, 8: ITEM}

    def soldier(more):
        return attrs(loot(12, 1), {11: 1, 12: ROLE_SOLDIER, 13: 20, 14: 35, 15: 40, 16: 60, 17: 80, 18: 85,
                                   19: 100, 20: 100, 21: 10, 22: 30, 25: 50, 27: 30, 28: 12, 29: 20, 30: 15,
                                   31: 160, 32: 40, 33: 45, 34: 30, 35: 24, 36: 15, 37: -1, 39: -1, 40: 20}, more)

    archer = record(3, 430, 271, box=(352, 216, 496, 272), attrs=soldier({13: -1, 14: -1, 15: 35, 34: 200, 39: ESHOT}))
    archer[1] = 5                                 # field 1 (Actor.getKind) 5: its attacks shoot
    return actors + [
        record(27, 0, 0, flags=hidden, box=(0, 0, 0, 0)),                          # hit spark (501)
        record(20, 0, 0, flags=hidden, anim=1, box=(0, 0, 0, 0), attrs=(15,)),     # coins, 15 each
        record(19, 0, 0, flags=hidden, box=(0, 0, 0, 0), attrs=(1, POTION)),       # item
        record(PROJECTILE, 0, 0, flags=hidden, anim=5, box=(0, 0, 0, 0)),          # enemy shot (500)
        record(4, 0, 0, flags=hidden, anim=6, box=(0, 0, 0, 0)),                   # the shooter's shot
        record(5, 0, 0, flags=hidden, anim=32, box=(0, 0, 0, 0)),                  # the boss's shots
        record(3, 0, 0, flags=hidden, box=(0, 0, 0, 0), attrs=soldier({})),        # spawned soldiers
        record(25, 0, 0, flags=hidden, box=(0, 0, 0, 0), attrs=(SOLDIER_T, 10, 2, 1, 1)),  # the helpers' call
        record(3, 300, 287, box=(224, 240, 352, 288), attrs=soldier({37: CALL})),  # foot soldier
        archer,                                                                    # archer on the plateau
        record(7, 560, 287, attrs=(8,)),                                           # spikes
        record(4, 690, 170, box=(670, 120, 710, 200),
               attrs=attrs(loot(10, 1), {11: 1, 12: ROLE_SHOOTER, 39: FLYSHOT})),
        record(6, 820, 250, box=(700, 150, 840, 288), attrs=attrs(loot(10, 1), {9: 1, 10: ROLE_CHARGER})),
        record(25, 960, 287, attrs=(SOLDIER_T, 60, 3, 1, 1)),                      # spawner
        record(5, 1440, 287, box=(1260, 160, 1580, 288),                           # the boss
               attrs=attrs(loot(100, 3, money=100, coins=5, item=100), {11: 3, 12: ROLE_BOSS, 38: 1, 39: BOSSSHOT})),
    ]


def scene0_objects(actors):
    """Scene 0's map objects (TriggerEntity, actor activation, persistence), appended to the actors before them, right of x 960.
    Attributes n = getAttr(16399 + n) (TriggerEntity):
      304 lever: 0 the gate it moves, 1 the other lever (both down: the gate rises, else it falls);
      302/303 door handle: 0 its gate (a 305 in action 3: it rises to 5); 4 lamp / lock target:
      2 n of Battle.switches[38 + n], 0/1 the next/previous target (selection mode);
      306 turret: 0 ticks between shots, 1 shots a volley, 2 ticks between volleys, 3 damage,
      4 the shot template, 5 shot speed; 408 rock wave: 0 the rock template, 1 ticks between rocks,
      2 ticks a rock hangs, 3 damage; 402 fight zone: 0/1 lock the camera's x/y at the zone,
      2/3 camera offsets, 4 lock the camera to the zone's box, 5 has enemies, 6-9 the enemies
      (-1 none); 404 item: 0 kind, 1 id; 405 money: 0 amount; loot of 406 as Actor.applyPickups.
    Data flags 4 | 16: persistent (MainCanvas.saveActors)."""
    from .items import ROLE_SOLDIER, POTION
    from . import script
    script.scene0()
    guide = script.OBJECT_SCRIPTS['guide']
    names, recs = {}, []
    hidden = 4 | 0x20                             # templates: always active, not updated, not drawn
    kept = 4 | 8 | 16

    def put(name, rec):
        names[name] = len(actors) + len(recs)
        recs.append(rec)

    def soldier(x):
        a = [0] * 41
        for n, v in {0: 100, 1: 1, 5: 10, 7: 'money', 11: 1, 12: ROLE_SOLDIER, 13: 10, 14: 15, 15: 20,
                     16: 40, 17: 60, 18: 70, 19: 100, 20: 100, 21: 0, 22: 20, 25: 50, 27: 30, 28: 12,
                     29: 20, 30: 15, 31: 160, 32: 40, 33: 45, 34: 30, 35: 24, 36: 0, 37: -1, 39: -1, 40: 20}.items():
            a[n] = v
        return record(3, x, 287, attrs=a)

    put('s601', record(28, 1060, 287))                                   # solid
    put('s301', record(8, 1160, 287))                                    # solid, hero 2's dash breaks it
    put('s305', record(12, 1260, 287, anim=3))                           # 305 as a wall
    put('top305', record(12, 1340, 262, anim=1))                         # 305 solid on top only
    put('item', record(19, 1420, 287, anim=3, attrs=(1, POTION)))        # potion on the map
    put('coin', record(20, 1470, 287, anim=1, attrs=(25,)))              # 25 gold on the map
    put('guide', record(1, 1540, 287, anim=7, script=guide))             # to the selection scene 17
    put('lever1', record(11, 1620, 287, flags=kept, anim=1, attrs=('gate1', 'lever2')))
    put('lever2', record(11, 1700, 287, flags=kept, anim=1, attrs=('gate1', 'lever1')))
    put('gate1', record(12, 1800, 287, flags=kept, anim=7))
    put('handle302', record(9, 2020, 287, attrs=('gate2',)))
    put('gate2', record(12, 2080, 287, anim=3))
    put('handle303', record(10, 2180, 287, attrs=('gate3',)))
    put('gate3', record(12, 2240, 287, anim=3))
    put('lamp', record(2, 2300, 287, attrs=(0, 0, 0)))                   # switch 38
    put('shot', record(29, 0, 0, flags=hidden, box=(0, 0, 0, 0)))
    put('turret', record(13, 2600, 275, anim=8, attrs=(8, 3, 30, 5, 'shot', 6)))
    put('rock', record(15, 0, 0, flags=hidden, box=(0, 0, 0, 0)))
    put('rock308', record(15, 2700, 120, box=(2680, 0, 2720, 288)))      # falls when seen
    put('wave', record(23, 2800, 287, box=(2760, 0, 2880, 288), attrs=('rock', 30, 8, 10)))
    put('money', record(20, 0, 0, flags=hidden, anim=1, box=(0, 0, 0, 0), attrs=(10,)))
    put('potion', record(19, 0, 0, flags=hidden, box=(0, 0, 0, 0), attrs=(1, POTION)))
    put('jar', record(21, 3060, 287, flags=kept, attrs=(100, 2, 100, 1, POTION, 0, 0, 'money', 'potion')))
    put('spark', record(27, 3140, 240, anim=7))                          # plays once
    put('zone1', record(17, 3300, 287, box=(3300, 0, 3320, 352), attrs=(0, 0, 0, 0, 1, 1, 'e1', 'e2', -1, -1)))
    put('e1', soldier(3420))
    put('e2', soldier(3480))
    put('zone2', record(17, 3700, 287, box=(3660, 200, 3740, 288), attrs=(1, 0, 0, 0, 0, 1, 'e3', -1, -1, -1)))
    put('e3', soldier(3800))
    put('hitSpark', record(27, 0, 0, flags=hidden, box=(0, 0, 0, 0)))   # the hero's hit spark (501)
    actors[0][15 + 1] = names['hitSpark']         # the soldiers' blows show it (Actor.checkHeroHit)
    return actors + [[names[v] if isinstance(v, str) else v for v in r] for r in recs]


def scene17_actors():
    """The selection mode (sceneFlags 8): the hero is a cursor on three lock targets (lamps, class 4),
    linked in a ring; Battle.switches[38 + n] enables target n (the script that enters the scene
    sets 38 and 40); fire on a target runs its script (script.py scene17_scripts)."""
    return [record(HERO, 40, 160, flags=4 | 8, anim=3, attrs=(1, -1)),
            record(2, 40, 160, flags=4 | 8, script=0, attrs=(2, 3, 0)),
            record(2, 120, 240, flags=4 | 8, attrs=(3, 1, 1)),
            record(2, 200, 160, flags=4 | 8, script=1, attrs=(1, 2, 2))]


# ---- scene 0's villagers, shop, save point, exit and intro; scene 1's exit back ----
# their actor ids in scene 0 (right after the hero and his projectile template) and the script numbers
# (record field 5) that tools/gen/script.py gives them, in this order
VILLAGER_NAMES = ['elder', 'woman', 'hunter', 'shop', 'save', 'exit', 'guide']
VILLAGER_ID = dict((n, len(hero(0, 0)) + i) for i, n in enumerate(VILLAGER_NAMES))
VILLAGER_SCRIPT = dict((n, i) for i, n in enumerate(VILLAGER_NAMES))


def scene0_villagers(actors):
    """Scene 0 (NPC set actions, anim.py npc_set): the elder (0) who talks and pans to the exit, the
    woman (3) with the question, who runs off in clip 1, the hunter (0) on the plateau with task 3,
    the shopkeeper (5), the save crystal (6), the exit to scene 1 (an NPC not drawn: flags 0) and
    the intro's guide (class 401, always active).  Attribute 0 of a clip's control actor
    (MainCanvas.enterClip/stepClip/checkClip): 0 letterbox, camera on it, the left soft key skips it;
    1 letterbox, camera on the hero."""
    assert len(actors) == VILLAGER_ID['elder']
    npc, guide, s = CLASSES.index((2, ids.NPC, 10, 0)), CLASSES.index((401, ids.ENEMY, -1, 0)), VILLAGER_SCRIPT
    return actors + [
        record(npc, 180, 287, flags=8 | 1, script=s['elder']),
        record(npc, 370, 287, flags=8 | 1, script=s['woman'], anim=3, attrs=(0,)),
        record(npc, 490, 255, flags=8 | 1, script=s['hunter']),
        record(npc, 600, 287, flags=8 | 1, script=s['shop'], anim=5),
        record(npc, 840, 287, flags=8, script=s['save'], anim=6),
        record(npc, 928, 287, flags=0, script=s['exit']),
        record(guide, 40, 287, flags=4, script=s['guide'], attrs=(1,)),
    ]


def scene0_clips():
    """Scene 0's clips: 0 the intro (the guide leads the hero right, the elder walks in), 1 the
    woman runs up the slope (skippable, played in play)."""
    g, e, w = VILLAGER_ID['guide'], VILLAGER_ID['elder'], VILLAGER_ID['woman']
    return [(16, [(g, [(t, 0, 40 + 5 * t, 287, 0) for t in range(0, 16, 2)]),
                  (e, [(0, 0, 300, 287, 1), (14, 0, 180, 287, 1)])]),
            (20, [(w, [(0, 3, 370, 287, 0), (6, 3, 400, 287, 0), (14, 3, 464, 255, 0), (19, 3, 510, 255, 0)])])]


def scene1_exit(actors):
    """Scene 1's exit back to scene 0 at the left wall (script 0 of scene 1, touch and fire)."""
    return actors + [record(CLASSES.index((2, ids.NPC, 10, 0)), 20, 287, flags=0, script=0)]


def write(res_dir):
    bin_dir = os.path.join(res_dir, 'bin')
    count = 20                                    # MainCanvas.titles 0..19

    small = plain(16, 21, 18, 0x404060, 0x606060)   # scenes 2..19: one screen, shared
    maps = [scene0_map(), scene1_map()] + [small] * (count - 2)
    # per scene: sceneFlags, actor records, cut-scene clips (steps, [(actor id, track entries)])
    scenes = ([(1, scene0_villagers(hero(40, 287)), scene0_clips()),
               (16, scene1_exit(scene1_enemies(hero(40, 287))), [])]
              + [(0, hero(64, 287, projectile=False), [])] * (count - 2))
    scenes[0] = (scenes[0][0], scene0_objects(scenes[0][1]), scenes[0][2])   # scene 0's map objects
    scenes[17] = (8, scene17_actors(), [])                                     # the selection mode

    write_file(os.path.join(bin_dir, 'map.bin'), table([m.data() for m in maps]))

    blocks = []
    for flags, actors, clips in scenes:
        b = Bin().short(flags).short(len(actors)).int(sum(len(a) for a in actors))
        for a in actors:
            b.short(len(a)).shorts(a)
        b.short(len(clips))
        for steps, tracks in clips:
            b.short(steps).short(len(tracks))
            for actor_id, entries in tracks:
                data = track(entries)
                b.short(actor_id).short(len(data)).raw(data)
        blocks.append(b.data)
    write_file(os.path.join(bin_dir, 'scene.bin'), table(blocks))

    b = Bin().short(ids.LEVEL_UP).short(ids.STATUS).short(ids.EXPLOSION).short(ids.NOTE).short(ids.ICONS)
    b.short(ids.SET_COUNT).short(len(CLASSES))
    for c in CLASSES:
        b.shorts(c)
    write_file(os.path.join(bin_dir, 'actor.bin'), b.data)

    questions = [
        # 问题, 记号(字序号, 种类, 参数), 答案
        ('你愿意上梁山入伙吗？', [4, 2, 1, 6, 3, 0], ['愿意', '不愿意', '再想想']),
    ]
    b = Bin().short(len(questions))
    for text, signs, answers in questions:
        b.utf(text).short(len(signs)).shorts(signs).short(len(answers))
        for a in answers:
            b.utf(a)
    write_file(os.path.join(bin_dir, 'text.bin'), b.data)

    # styles: {colour index into Fonts.colors (0 white, 1 blue, 2 green, 3 red), font 0 normal/1 bold/2 large}
    styles = [(0, 0), (3, 1), (2, 0), (1, 1), (0, 2)]
    b = Bin().short(ids.SPEAKER).short(len(styles))
    for s in styles:
        b.shorts(s)
    write_file(os.path.join(bin_dir, 'style.bin'), b.data)


def table(blocks):
    """short count, int offset of each block from the file's start (equal blocks stored once), blocks."""
    b = Bin().short(len(blocks))
    start = 2 + 4 * len(blocks)
    stored, body = {}, bytearray()
    for block in blocks:
        key = bytes(block)
        if key not in stored:
            stored[key] = start + len(body)
            body += key
        b.int(stored[key])
    return b.raw(body).data
