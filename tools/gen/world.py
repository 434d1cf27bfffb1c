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
E = 0            # empty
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
    (4, ids.OBJECTS, 5, 0),               # 2 switch lamp
    (100, ids.ENEMY, 15, 1 | 8 | 128),    # 3 foot soldier
    (102, ids.SHOOTER, 15, 1 | 8 | 128),  # 4
    (105, ids.BOSS, 15, 1 | 8 | 128),     # 5
    (106, ids.CHARGER, 15, 1 | 8 | 128),  # 6
    (300, ids.TRAP, 5, 1),                # 7
    (301, ids.OBJECTS, 5, 32),            # 8 solid block
    (302, ids.OBJECTS, 5, 1 | 32),        # 9 door
    (303, ids.OBJECTS, 5, 1 | 32),        # 10 door (opened by the fire staff)
    (304, ids.OBJECTS, 5, 1),             # 11 lever
    (305, ids.OBJECTS, 5, 32),            # 12 block, solid on top
    (306, ids.ROCKS, 5, 1),               # 13 turret
    (307, ids.OBJECTS, -1, 0),            # 14 marker
    (308, ids.ROCKS, 12, 8),              # 15 falling rock
    (401, ids.HERO1, 20, 0),              # 16 the hero in a cut-scene
    (402, ids.OBJECTS, -1, 0),            # 17 fight zone
    (403, ids.OBJECTS, -1, 0),            # 18 marker
    (404, ids.PICKUPS, 8, 8),             # 19 item
    (405, ids.PICKUPS, 8, 8),             # 20 money
    (406, ids.BREAKABLE, 5, 1),           # 21 breakable
    (407, ids.OBJECTS, -1, 0),            # 22 marker
    (408, ids.ROCKS, -1, 0),              # 23 rock wave
    (409, ids.OBJECTS, -1, 0),            # 24 marker
    (410, ids.ENEMY, 15, 1 | 8),          # 25 spawner
    (500, ids.PROJECTILE, 16, 8),         # 26 projectile (arrows, fire, shots)
    (501, ids.ONESHOT, 16, 0),            # 27 plays once and goes
    (601, ids.OBJECTS, 5, 32),            # 28 solid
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
    (0x20), not drawn; its animation (4, which EnemyBehavior.chaseOrAttack leaves alone) goes to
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
        self.cells = [[E] * columns for _ in range(rows)]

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


def scene0():
    """梁山山寨, 60x22 tiles, ground from row 18 (y 288), from left to right: a hanging ceiling, a
    step wall, a slope up to a plateau and down, a one-way platform, a pit, a deadly patch."""
    g = plain(60, 22, 18, 0x6080c0, 0x806040)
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
    g.fill(45, 18, 50, 21, E)                     # pit, 96 px: falls out of the map
    g.cells[18][44] = g.cells[18][51] = EDGE
    g.fill(54, 18, 56, 18, DEADLY)                # deadly patch on the ground
    return g


def write(res_dir):
    bin_dir = os.path.join(res_dir, 'bin')
    count = 20                                    # MainCanvas.titles 0..19

    small = plain(16, 21, 18, 0x404060, 0x606060)   # scenes 2..19: one screen, shared
    maps = [scene0(), plain(40, 22, 18, 0x70a0d0, 0x708040)] + [small] * (count - 2)
    # per scene: sceneFlags, actor records, cut-scene clips (steps, [(actor id, track entries)])
    scenes = ([(1, hero(40, 287), []), (16, hero(40, 287), [])]
              + [(0, hero(64, 287, projectile=False), [])] * (count - 2))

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
