"""The animation sets: /bin/animation.bin (every actor, effect, HUD, portrait and icon) and
/bin/uires.bin (the menu frames), both read by Animation2.loadAll, and /bin/uiform.bin (the menu
layout, UiLayout.loadData).  All numbers are big-endian (java.io.DataInputStream).

/bin/animation.bin, /bin/uires.bin
    short setCount, short partCount
    int setOffset[setCount + 1]       byte offset of each set record (the last = end of the sets)
    set records (below)
    int partOffset[partCount + 1]     byte offset of each part record
    part records: int length, byte png[length]           (Part.load)

set record (Animation2.load; the meaning of each array is also written at the top of Animation.java).
All coordinates are pixels relative to the position the animation is played at, for facing right
(facing left mirrors x); the hero stands with his feet at y 0.
    short slotCount                    part slots
    short ids[slotCount]               the slot's default part (an index into the part table)
    per slot: short n, short look[n]   look numbers (the high byte HeroPlayer.setSuitSlot writes)
    per slot: byte n, short part[n]    the part each look shows instead of the default
    short actionCount + 1, int info[actionCount + 1]
                                       action a: first frame << 16 | repeats << 8 | frame count
                                       (repeats 255 = loops, 0 = plays once and stays on its last
                                       frame); the last int: set flags (1 = world coordinates,
                                       0 = screen coordinates)
    short frameCount                   all frames of the set, numbered k
      byte point[2 * frameCount]       effect point x, y of frame k
      byte flags[frameCount]           1 = hit frame (Animation.isHitFrame)
      short pieceStart[frameCount + 1] frame k draws pieces pieceStart[k] .. pieceStart[k + 1] - 1
    short frameCount
      int hit[frameCount]              victim's action << 24 | hold ticks << 16 | push px << 8 | damage bonus
    short 0, short lineStart[1] = 0    (lines: not used)
    short 0                            (polygons: not used)
    short 2 * frameCount, short pieceCount
      short box[8 * frameCount]        per frame: body box x1, y1, x2, y2, attack box x1, y1, x2, y2
      short piece[4 * pieceCount]      part (its slot's default part), x, y (image's top-left), flags (1 mirrored)
    short frameCount
      byte key[5 * frameCount]         per frame: duration (ticks), vx, vy, ax, ay (px per tick; the
                                       first frame's values start an actor's motion, Actor.applyFrameOffsets)

/bin/uiform.bin (UiLayout.loadData)
    short groupCount, per group: short n, short textRegions[n], UTF name       (labels)
    short groupCount, per group: short n, n records of 18 shorts:
      0 index, 1 0, 2 drawn (0) / hidden (-1), 3 frame (action of uires set 0), 4 focus frame (-1 none),
      5 focus colour (-1), 6 text anchor, 7 saved frame (-1), 8 colour override (-1),
      9-12 rectangle x, y, width, height (screen position + (-32, -56): UiLayout.offsetX/Y),
      13 height id (0 = 20 px), 14 text type (0 wrapped, 1 scrolled, 2 one line), 15 layer,
      16 cursor action drawn by drawAnimAt (-1 none), 17 0
"""
import math
import os
import struct

from . import ids
from .common import Bin, write as write_file, png, box_png

TURRET_SHOT = 49   # EnemyBehavior.updateProjectile: a projectile of set 49 hits turrets (class 306)

LOOP = 255
ONCE = 0


# ---------------------------------------------------------------- parts and sets

class Parts:
    """The part table of one file: PNG images, equal ones stored once."""

    def __init__(self):
        self.images = []
        self.index = {}

    def add(self, key, make):
        if key not in self.index:
            self.index[key] = len(self.images)
            self.images.append(make())
        return self.index[key]

    def size(self, part):
        """width, height from the PNG's header"""
        return struct.unpack('>II', self.images[part][16:24])

    def box(self, w, h, fill, border=None):
        return self.add(('box', w, h, fill, border), lambda: box_png(w, h, fill, border))

    def frame(self, w, h, colour):
        """A one-pixel outline, transparent inside (cursors)."""
        def pixel(x, y):
            return colour if x in (0, 1, w - 2, w - 1) or y in (0, 1, h - 2, h - 1) else 0
        return self.add(('frame', w, h, colour), lambda: png(w, h, pixel))

    def strip(self, w, h, colours):
        """Equal squares side by side, 2 px apart (the menu icons)."""
        n = len(colours)

        def pixel(x, y):
            c = colours[min(n - 1, x * n // w)]
            cell = w // n
            cx = x % cell
            if cx < 2 or cx >= cell - 2 or y < 2 or y >= h - 2:
                return 0
            return 0xFF000000 if cx in (2, cell - 3) or y in (2, h - 3) else c
        return self.add(('strip', w, h, tuple(colours)), lambda: png(w, h, pixel))


def frame(dur, pieces, body=(0, 0, 0, 0), atk=None, point=(0, 0), motion=(0, 0, 0, 0), hit=None):
    """One frame: duration in ticks, pieces [(part, x, y[, flags])], body box, attack box, effect
    point, motion (vx, vy, ax, ay) and, for a hit frame, (victim's action, hold, push, damage bonus)."""
    return dict(dur=dur, pieces=pieces, body=body, atk=atk or (0, 0, 0, 0), point=point,
                motion=motion, hit=hit)


class AnimSet:
    def __init__(self, world=True):
        self.world = world
        self.slots = []          # [default part, [(look, part)]]
        self.slot_of = {}        # default part -> slot
        self.actions = {}        # number -> (frames, repeats)

    def slot(self, default, looks=()):
        self.slot_of[default] = len(self.slots)
        self.slots.append((default, list(looks)))
        return default

    def action(self, number, frames, repeats=ONCE):
        self.actions[number] = (frames, repeats)

    def data(self):
        count = max(self.actions) + 1
        for a in range(count):                    # unused numbers repeat action 0
            self.actions.setdefault(a, self.actions[0])
        frames, infos = [], []
        for a in range(count):
            fs, repeats = self.actions[a]
            infos.append(len(frames) << 16 | repeats << 8 | len(fs))
            frames += fs
        for f in frames:                          # parts drawn without a declared slot get one
            for piece in f['pieces']:
                if piece[0] not in self.slot_of:
                    self.slot(piece[0])
        b = Bin().short(len(self.slots))
        b.shorts([s[0] for s in self.slots])
        for _, looks in self.slots:
            b.short(len(looks)).shorts([look for look, _ in looks])
        for _, looks in self.slots:
            b.byte(len(looks)).shorts([part for _, part in looks])
        b.short(count + 1)
        for info in infos:
            b.int(info)
        b.int(1 if self.world else 0)
        n = len(frames)
        b.short(n)
        for f in frames:
            b.byte(f['point'][0]).byte(f['point'][1])
        for f in frames:
            b.byte(1 if f['hit'] else 0)
        start = 0
        for f in frames:
            b.short(start)
            start += len(f['pieces'])
        b.short(start)
        b.short(n)
        for f in frames:
            victim, hold, push, bonus = f['hit'] or (0, 0, 0, 0)
            b.int(victim << 24 | hold << 16 | (push & 0xFF) << 8 | bonus)
        b.short(0).short(0)                       # lines: none, lineStart[0] = 0
        b.short(0)                                # polygons: none
        b.short(2 * n).short(start)
        for f in frames:
            b.shorts(f['body']).shorts(f['atk'])
        for f in frames:
            for piece in f['pieces']:
                part, x, y = piece[:3]
                b.short(part).short(x).short(y).short(piece[3] if len(piece) > 3 else 0)
        b.short(n)
        for f in frames:
            b.ubyte(f['dur'])
            for v in f['motion']:
                b.byte(v)
        return b.data


def pack(sets, parts):
    """The file: the set table, the sets, the part table, the parts."""
    blobs = [s.data() for s in sets]
    b = Bin().short(len(blobs)).short(len(parts.images))
    offset = 0
    for blob in blobs + [b'']:
        b.int(offset)
        offset += len(blob)
    for blob in blobs:
        b.raw(blob)
    offset = 0
    for image in parts.images + [b'']:
        b.int(offset)
        offset += 4 + len(image) if image else 0
    for image in parts.images:
        b.int(len(image)).raw(image)
    return b.data


def darker(c):
    return c & 0xFF000000 | ((c >> 16 & 255) // 2) << 16 | ((c >> 8 & 255) // 2) << 8 | (c & 255) // 2


def hue(i, n, alpha=0xFF):
    """n distinct plain colours."""
    h = i * 6.0 / n
    k = int(h) % 6
    f = h - int(h)
    v = [(1, f, 0), (1 - f, 1, 0), (0, 1, f), (0, 1 - f, 1), (f, 0, 1), (1, 0, 1 - f)][k]
    r, g, b = (int(40 + 200 * x) for x in v)
    return alpha << 24 | r << 16 | g << 8 | b


def sparks(s, P, first=0):
    """Hit sparks: actions first+0..6 small, 7 a ring, 8 and 9 large (critical hits); centred."""
    colours = [0xFFFFFFA0, 0xFFFFFF60, 0xFFFFE040, 0xFFFFFFFF, 0xFFFFC080, 0xFFE0FFFF, 0xFFFFF0C0]
    for i, c in enumerate(colours):
        s.action(first + i, [frame(1, [(P.box(6, 6, c), -3, -3)]),
                             frame(1, [(P.box(12, 12, c, 0xFFFFFFFF), -6, -6)]),
                             frame(1, [(P.box(18, 4, c), -9, -2), (P.box(4, 18, c), -2, -9)])])
    s.action(first + 7, [frame(1, [(P.frame(16, 16, 0xFFFFFFFF), -8, -8)]),
                         frame(1, [(P.frame(24, 24, 0xFFFFFFA0), -12, -12)])])
    for i, c in ((8, 0xFFFF4020), (9, 0xFFFF8000)):
        s.action(first + i, [frame(1, [(P.box(10, 10, c), -5, -5)]),
                             frame(2, [(P.box(22, 22, c, 0xFFFFFF00), -11, -11)]),
                             frame(1, [(P.box(30, 6, c), -15, -3), (P.box(6, 30, c), -3, -15)])])


# ---------------------------------------------------------------- the heroes

# The hero's actions (GameData.anims names them for HeroPlayer; both heroes use the same numbers).
HERO_ACTIONS = """
 0 hurt (also what enemies' hits play on him)   1 hurt in the air (falls)   2 hurt while crouching
 3 stand                    4 stand (Actor.endEffect)     5 walk (vx 5)          6 stop after walking
 7 before a jump            8 jump up (vy -11, ay 2)      9 second jump          10 fall (ay 2)
11 jump forward            12 second jump forward (hero 1)  13 fall after 11/9/12  14, 15 fall
16 land                    17 land from high
18-20 combo 1, 2, 3 (sword)  21 shot (bow, fire staff: hero 1 shoots on the hit frame)
22-23 staff combo 2, 3     24-26 combo (third key set)
27 air attack              28 air shot                   29 air attack 2
30 crouch                  31 crouch attack              32 crouch shot          33 crouch attack 2
34 slide attack (vx 8)     35 crouch down                36 stand up
37 leave (switching hero)  38 leave (other)              39 dash attack (hero 2, vx 9)
40 death                   41 skill * (spin)             42 skill 0 (hero 1: calls a shard from the sky)
43 arrive (hero 2)         44 stand                      45 skill # (hero 1: a fan of arrows)
"""

STAND_BOX = (-10, -48, 10, 0)
CROUCH_BOX = (-10, -30, 10, 0)


def hero_set(P, colour, slots):
    """slots: which slot holds the weapon (HeroPlayer.setSuitSlot: hero 1 weapon 2, ring 3, bow 4;
    hero 2 weapon 3, ring 4)."""
    s = AnimSet()
    dark = darker(colour)
    parts = {
        'body': P.box(20, 36, colour, dark),
        'crouch': P.box(22, 20, colour, dark),
        'head': P.box(14, 12, 0xFFF0C090, dark),
        'lying': P.box(40, 12, colour, dark),
        'weapon': P.box(26, 4, 0xFFC0C0C0, 0xFF606060),
        'ring': P.box(1, 1, 0),
        'bow': P.box(6, 28, 0xFF905020, 0xFF402000),
    }
    # looks (Equipment look = weapon * 1000 + ring): 1 bronze / wood, 2 fire, 3 ice, 4 steel
    weapon_looks = [(1, P.box(26, 4, 0xFFD09040, 0xFF604010)), (2, P.box(30, 5, 0xFFFF6020, 0xFF801000)),
                    (3, P.box(30, 5, 0xFF80FFFF, 0xFF208080)), (4, P.box(28, 5, 0xFF80A0FF, 0xFF203080))]
    ring_looks = [(1, P.box(8, 8, 0xC0FFFF40)), (2, P.box(8, 8, 0xC0FF4020)),
                  (3, P.box(8, 8, 0xC040FFFF)), (4, P.box(8, 8, 0xC040FF40))]
    bow_looks = [(1, P.box(6, 30, 0xFFC08040, 0xFF604010)), (2, P.box(6, 30, 0xFF80FFFF, 0xFF208080)),
                 (3, P.box(6, 30, 0xFFFF6020, 0xFF801000)), (4, P.box(6, 30, 0xFF80A0FF, 0xFF203080))]
    looks = {'weapon': weapon_looks, 'ring': ring_looks, 'bow': bow_looks}
    order = sorted(slots, key=lambda name: slots[name])
    for name in order:
        s.slot(parts[name], looks.get(name, ()))
    if 'bow' not in slots:
        parts['bow'] = parts['weapon']            # hero 2 holds his weapon where hero 1 holds the bow
        s.slot(P.box(1, 1, 1))                    # and has as many slots: scene 17 draws set 0 with his suit

    def pose(kind='stand', dx=0, dy=0, wpn=(4, -22), ring=False, bow=None, wflip=0):
        if kind == 'stand':
            p = [(parts['body'], -10 + dx, -36 + dy), (parts['head'], -7 + dx, -48 + dy)]
        elif kind == 'crouch':
            p = [(parts['crouch'], -11 + dx, -20 + dy), (parts['head'], -7 + dx, -30 + dy)]
        else:
            p = [(parts['lying'], -20 + dx, -12 + dy), (parts['head'], 20 + dx, -12 + dy)]
        if bow:
            p.append((parts['bow'], bow[0], bow[1]))
        elif wpn:
            p.append((parts['weapon'], wpn[0], wpn[1], wflip))
            if ring:
                p.append((parts['ring'], wpn[0] + 22, wpn[1] - 2))
        return p

    def still(kind='stand', dur=6, box=STAND_BOX, motion=(0, 0, 0, 0), **kw):
        return frame(dur, pose(kind, **kw), box, motion=motion, point=(0, -24))

    def attack(kind, windup, strike, recover, atk, hit, motion=(0, 0, 0, 0), box=STAND_BOX, extra=()):
        """windup/strike/recover: (duration, weapon position); the strike frame hits."""
        fs = [frame(windup[0], pose(kind, wpn=windup[1]), box, motion=motion),
              frame(strike[0], pose(kind, wpn=strike[1], ring=True), box, atk=atk, hit=hit, motion=motion,
                    point=(strike[1][0] + 26, strike[1][1]))]
        fs += list(extra)
        fs.append(frame(recover[0], pose(kind, wpn=recover[1]), box, motion=motion))
        return fs

    def shot(kind, dur, box, hit, dy=0):
        bow = (8, -40 + dy)
        tip = (12, -30 + dy, 16, -26 + dy) if 'bow' in slots else (8, -40 + dy, 34, -8 + dy)   # hero 2's staff reaches
        return [frame(dur[0], pose(kind, bow=(4, -40 + dy)), box),
                frame(dur[1], pose(kind, bow=bow), box, atk=tip, hit=hit,
                      point=(14, -28 + dy)),
                frame(dur[2], pose(kind, bow=bow), box)]

    fall = [still(dur=3, wpn=(2, -30), motion=(0, 0, 0, 2))]
    s.action(0, [still(dur=2, dx=-3, wpn=(-2, -20)), still(dur=3, dx=-1)])
    s.action(1, [still(dur=3, dx=-3, wpn=(-2, -20), motion=(0, 0, 0, 2))], LOOP)
    s.action(2, [still('crouch', 2, CROUCH_BOX, dx=-3, wpn=(-2, -10)), still('crouch', 3, CROUCH_BOX, wpn=(4, -10))])
    s.action(3, [still(dur=6), still(dur=6, dy=1)], LOOP)
    s.action(4, [still(dur=6), still(dur=6, dy=1)], LOOP)
    s.action(5, [still(dur=2, dy=dy, dx=dx, wpn=(4 + dx, -22 + dy), motion=(5, 0, 0, 0))
                 for dx, dy in ((0, 0), (1, -1), (0, 0), (-1, -1))], LOOP)
    s.action(6, [still(dur=2, dx=-2, wpn=(2, -20), motion=(3, 0, -1, 0)), still(dur=2)])
    s.action(7, [still('crouch', 2, CROUCH_BOX, wpn=(4, -12))])
    s.action(8, [still(dur=2, dy=-2, wpn=(2, -34), motion=(0, -11, 0, 2)),
                 still(dur=4, dy=-2, wpn=(2, -34), motion=(0, -11, 0, 2))])
    s.action(9, [still('crouch', 2, CROUCH_BOX, dy=-16, wpn=(2, -28), motion=(0, -10, 0, 2)),
                 still(dur=4, wpn=(2, -34), motion=(0, -10, 0, 2))])
    s.action(10, fall, LOOP)
    s.action(11, [still(dur=2, dx=2, wpn=(6, -32), motion=(5, -10, 0, 2)),
                  still(dur=4, dx=2, wpn=(6, -32), motion=(5, -10, 0, 2))])
    s.action(12, [still('crouch', 2, CROUCH_BOX, dy=-16, dx=2, wpn=(6, -30), motion=(6, -8, 0, 2)),
                  still('crouch', 2, CROUCH_BOX, dy=-16, dx=-2, wpn=(-30, -30), motion=(6, -8, 0, 2)),
                  still(dur=3, wpn=(6, -32), motion=(6, -8, 0, 2))])
    s.action(13, fall, LOOP)
    s.action(14, fall, LOOP)
    s.action(15, fall, LOOP)
    s.action(16, [still('crouch', 2, CROUCH_BOX, wpn=(4, -12))])
    s.action(17, [still('crouch', 3, CROUCH_BOX, dy=2, wpn=(4, -10)), still('crouch', 3, CROUCH_BOX, wpn=(4, -12))])
    # combo: windup behind, strike forward (hits), recover
    combo = [attack('stand', (2, (-30, -40)), (2, (8, -30)), (3, (6, -20)), (8, -42, 40, -10), (0, 2, 4, 0)),
             attack('stand', (1, (-28, -24)), (2, (10, -26)), (3, (6, -20)), (8, -40, 42, -12), (1, 2, 5, 2)),
             attack('stand', (2, (-13, -54)), (2, (10, -34)), (4, (6, -14)), (6, -50, 46, -4), (2, 3, 8, 5),
                    extra=[frame(2, pose(wpn=(12, -14)), STAND_BOX, atk=(6, -30, 46, 0))])]
    for i, a in enumerate((18, 19, 20)):
        s.action(a, combo[i])
    s.action(21, shot('stand', (2, 2, 3), STAND_BOX, (0, 2, 3, 1)))
    s.action(22, combo[1])
    s.action(23, combo[2])
    for i, a in enumerate((24, 25, 26)):
        s.action(a, combo[i])
    s.action(27, attack('stand', (1, (-28, -40)), (2, (8, -30)), (2, (6, -20)), (8, -44, 40, -8), (0, 2, 3, 1)))
    s.action(28, shot('stand', (1, 2, 2), STAND_BOX, (0, 1, 2, 0)))
    s.action(29, attack('stand', (1, (-13, -54)), (2, (10, -20)), (2, (6, -14)), (6, -40, 44, 4), (1, 2, 4, 2)))
    s.action(30, [still('crouch', 8, CROUCH_BOX, wpn=(4, -12))], LOOP)
    s.action(31, attack('crouch', (1, (-28, -18)), (2, (8, -14)), (2, (6, -10)), (8, -24, 38, -4), (0, 2, 3, 0),
                        box=CROUCH_BOX))
    s.action(32, shot('crouch', (1, 2, 2), CROUCH_BOX, (0, 1, 2, 0), dy=16))
    s.action(33, attack('crouch', (1, (-13, -34)), (2, (10, -12)), (2, (6, -10)), (6, -30, 42, 0), (1, 2, 4, 2),
                        box=CROUCH_BOX))
    slide = (8, 0, -1, 0)
    s.action(34, [frame(3, pose('lying', wpn=(14, -8)), (-14, -16, 14, 0), atk=(4, -16, 34, 0),
                        hit=(2, 2, 6, 2), motion=slide, point=(34, -8)),
                  frame(3, pose('lying', wpn=(14, -8)), (-14, -16, 14, 0), motion=slide),
                  frame(2, pose('crouch', wpn=(4, -12)), CROUCH_BOX, motion=slide)])
    s.action(35, [still('crouch', 2, CROUCH_BOX, dy=-6, wpn=(4, -16))])
    s.action(36, [still('crouch', 2, CROUCH_BOX, dy=-6, wpn=(4, -16))])
    leave = [still(dur=2), still(dur=2, dy=-8, wpn=None), still(dur=2, dy=-20, wpn=None)]
    s.action(37, leave)
    s.action(38, leave)
    dash = (9, 0, -1, 0)
    s.action(39, [frame(3, pose(dx=4, wpn=(10, -28)), STAND_BOX, atk=(6, -40, 38, -8), hit=(2, 3, 10, 4),
                        motion=dash, point=(36, -28)),
                  still(dur=3, dx=4, wpn=(10, -28), motion=dash), still(dur=3, motion=dash)])
    s.action(40, [still(dur=3, dx=-3, wpn=(-2, -20)), still('crouch', 3, CROUCH_BOX, wpn=(4, -10)),
                  frame(8, pose('lying', wpn=None), (-20, -12, 20, 0))])
    spin = [frame(2, pose(wpn=(8, -30)), STAND_BOX),
            frame(2, pose(wpn=(-34, -30), wflip=1) + [(parts['weapon'], 8, -30)], STAND_BOX,
                  atk=(-42, -48, 42, 0), hit=(1, 3, 6, 8), point=(34, -30)),
            frame(2, pose(wpn=(8, -24)), STAND_BOX),
            frame(2, pose(wpn=(-34, -24), wflip=1), STAND_BOX)]
    s.action(41, spin)
    s.action(42, [frame(3, pose(wpn=(-13, -56)), STAND_BOX),
                  frame(2, pose(wpn=(-13, -56), ring=True), STAND_BOX, atk=(30, -60, 60, -30), hit=(2, 3, 0, 10),
                        point=(30, -60)),
                  frame(4, pose(wpn=(-13, -56)), STAND_BOX)])
    s.action(43, [still('crouch', 2, CROUCH_BOX, wpn=(4, -12)), still(dur=2)])
    s.action(44, [still(dur=6), still(dur=6, dy=1)], LOOP)
    s.action(45, [frame(3, pose(bow=(4, -40)), STAND_BOX),
                  frame(2, pose(bow=(8, -40)), STAND_BOX, atk=(12, -56, 24, -8), hit=(1, 2, 4, 6), point=(14, -32)),
                  frame(4, pose(bow=(8, -40)), STAND_BOX)])
    return s


# ---------------------------------------------------------------- enemies and objects

def walker(P, colour, height=44):
    """Parts of a standing figure and a pose builder."""
    dark = darker(colour)
    body = P.box(20, height - 12, colour, dark)
    head = P.box(14, 12, dark, 0xFF000000)
    blade = P.box(22, 4, 0xFFA0A0A0, 0xFF404040)
    lying = P.box(36, 12, colour, dark)

    def pose(dx=0, dy=0, wpn=(4, -20), down=False):
        if down:
            return [(lying, -18 + dx, -12), (head, 18 + dx, -12)]
        p = [(body, -10 + dx, -(height - 12) + dy), (head, -7 + dx, -height + dy)]
        if wpn:
            p.append((blade, wpn[0], wpn[1]))
        return p
    return pose


def enemy_set(P):
    """Class 100 (EnemyBehavior.frameTable): hurt 0/1, knocked down 2 -> lying 20 -> getting up 18,
    idle 4/5, walk 6 (vx 2; walking back: the code turns its speed), run 7 (vx 4), attacks 8/9/10,
    guard 14, frozen 19, die 21 -> corpse 23."""
    s = AnimSet()
    pose = walker(P, 0xFFC03030)
    box = (-10, -44, 10, 0)
    shield = P.box(6, 24, 0xFF808080, 0xFF303030)
    idle = [frame(8, pose(), box, point=(0, -22)), frame(8, pose(dy=1), box, point=(0, -22))]
    s.action(0, [frame(2, pose(dx=-3, wpn=(-4, -18)), box), frame(3, pose(), box)])
    s.action(1, [frame(3, pose(dx=-5, wpn=(-6, -16)), box), frame(3, pose(dx=-2), box)])
    s.action(2, [frame(3, pose(dx=-6, dy=4, wpn=None), box), frame(4, pose(down=True), (-18, -12, 18, 0))])
    for a in (3, 4, 5, 11, 12, 13, 15, 16, 17, 22):
        s.action(a, idle, LOOP)
    s.action(6, [frame(3, pose(dy=d, wpn=(4, -20 + d)), box, motion=(2, 0, 0, 0)) for d in (0, -1, 0, -1)], LOOP)
    s.action(7, [frame(2, pose(dx=2, dy=d, wpn=(6, -22 + d)), box, motion=(4, 0, 0, 0)) for d in (0, -2, 0, -2)],
             LOOP)
    s.action(8, [frame(3, pose(wpn=(-26, -38)), box),
                 frame(2, pose(wpn=(8, -30)), box, atk=(8, -38, 34, -12), hit=(0, 2, 6, 0), point=(30, -28)),
                 frame(3, pose(wpn=(6, -18)), box)])
    s.action(9, [frame(4, pose(dx=-2, wpn=(-10, -24)), box),
                 frame(2, pose(dx=2, wpn=(12, -24)), box, atk=(10, -30, 40, -18), hit=(0, 3, 8, 2), point=(34, -24)),
                 frame(3, pose(wpn=(6, -20)), box)])
    s.action(10, [frame(4, pose(wpn=(0, -30)), box),
                  frame(1, pose(wpn=(10, -30)), box, atk=(14, -30, 18, -26), hit=(0, 2, 4, 1), point=(16, -28)),
                  frame(4, pose(wpn=(6, -20)), box)])
    s.action(14, [frame(6, pose(wpn=None) + [(shield, 8, -36)], box)])
    s.action(18, [frame(3, pose(dy=10, wpn=None), box), frame(3, pose(), box)])
    s.action(19, [frame(10, pose(), box)], LOOP)
    s.action(20, [frame(10, pose(down=True), (-18, -12, 18, 0))])
    s.action(21, [frame(3, pose(dx=-4, dy=4, wpn=None), box), frame(6, pose(down=True), (-18, -12, 18, 0))])
    s.action(23, [frame(6, pose(down=True), (0, 0, 0, 0)), frame(6, [(P.box(36, 6, 0xFF602020), -18, -6)])])
    return s


def shooter_set(P):
    """Class 102 (updateHoverShooter): hurt 0-2, hover 3, attack 4 (one tick with an attack box: the shot
    starts at its corner), die 5, its shot 6."""
    s = AnimSet()
    c = 0xFFFF9020
    body = P.box(24, 20, c, darker(c))
    wing = P.box(10, 4, 0xFFFFD080)
    box = (-12, -24, 12, 0)

    def hover(dy=0, x=0):
        return [(body, -12 + x, -22 + dy), (wing, -18 + x, -20 + dy), (wing, 8 + x, -20 + dy)]
    for a in (0, 1, 2):
        s.action(a, [frame(2, hover(x=-3), box), frame(3, hover(), box)], LOOP)
    s.action(3, [frame(3, hover(), box), frame(3, hover(-2), box)], LOOP)
    s.action(4, [frame(3, hover(-2), box), frame(1, hover(), box, atk=(10, -14, 14, -10), hit=(0, 1, 2, 0)),
                 frame(3, hover(), box)])
    s.action(5, [frame(3, hover(4), box), frame(4, [(P.box(24, 6, darker(c)), -12, -6)], (0, 0, 0, 0))])
    s.action(6, [frame(2, [(P.box(8, 8, 0xFFFFFF40, c), -4, -4)], (-4, -4, 4, 4), atk=(-4, -4, 4, 4))], LOOP)
    return s


def boss_set(P):
    """Class 105 (updateBoss): hurt 0/1, knocked down 2 -> 20, idle 4, dash 6 (vx 8), aimed shot 8,
    die 21 -> corpse 34, 25 gather -> 26 leap (vy -6, up to the boss room's ceiling) -> 27 move
    along it -> 28 drop shot, 29 -> 30 rise (vy -5, until the ceiling) -> 31 come down (falls to
    the floor); its shots 32 (aimed) and 33 (dropped) are class-105 actors too."""
    s = AnimSet()
    pose = walker(P, 0xFF801010, 60)
    box = (-12, -60, 12, 0)
    idle = [frame(6, pose(), box), frame(6, pose(dy=1), box)]
    s.action(0, [frame(2, pose(dx=-3), box), frame(3, pose(), box)])
    s.action(1, [frame(3, pose(dx=-5), box), frame(3, pose(), box)])
    s.action(2, [frame(3, pose(dx=-6, wpn=None), box), frame(4, pose(down=True), (-18, -12, 18, 0))])
    for a in list(range(3, 6)) + [7] + list(range(9, 20)) + [22, 23, 24]:
        s.action(a, idle, LOOP)
    s.action(6, [frame(2, pose(dx=4, wpn=(10, -30)), box, motion=(8, 0, 0, 0))], LOOP)
    s.action(8, [frame(4, pose(wpn=(0, -50)), box),
                 frame(1, pose(wpn=(14, -50)), box, atk=(20, -50, 24, -46), hit=(0, 2, 4, 2)),
                 frame(4, pose(), box)])
    s.action(20, [frame(10, pose(down=True), (-18, -12, 18, 0))])
    s.action(21, [frame(4, pose(dx=-4, wpn=None), box), frame(8, pose(down=True), (-18, -12, 18, 0))])
    s.action(25, [frame(3, pose(dy=4), box), frame(3, pose(dy=8, wpn=(-4, -40)), box)])
    s.action(26, [frame(2, pose(wpn=(-4, -40)), box, motion=(0, -6, 0, 0)),
                  frame(2, pose(dy=-2, wpn=(-4, -40)), box, motion=(0, -6, 0, 0))], LOOP)
    s.action(27, [frame(2, pose(wpn=(-4, -12)), box)], LOOP)
    s.action(28, [frame(2, pose(wpn=(-4, -12)), box),
                  frame(1, pose(wpn=(-11, 0)), box, atk=(-2, -4, 2, 0), hit=(0, 2, 2, 2)),
                  frame(3, pose(wpn=(-4, -12)), box)])
    s.action(29, [frame(4, pose(dy=10), box)])
    s.action(30, [frame(2, pose(dy=-2), box, motion=(0, -5, 0, 0))], LOOP)
    s.action(31, [frame(16, pose(), box, motion=(0, 5, 0, 1))])
    orb = P.box(12, 12, 0xFFFF40FF, 0xFF800080)
    s.action(32, [frame(2, [(orb, -6, -6)], (-6, -6, 6, 6), atk=(-6, -6, 6, 6))], LOOP)
    s.action(33, [frame(2, [(P.box(8, 16, 0xFFFF4040, 0xFF800000), -4, -8)], (-4, -8, 4, 8), atk=(-4, -8, 4, 8))],
             LOOP)
    s.action(34, [frame(8, pose(down=True), (0, 0, 0, 0)), frame(8, [(P.box(36, 6, 0xFF400808), -18, -6)])])
    return s


def charger_set(P):
    """Class 106 (updateHomingFlyer): hurt 0-2, appear 3, fly 4 (the code steers it), die 5."""
    s = AnimSet()
    c = 0xFFA040C0
    box = (-10, -20, 10, 0)
    small = [(P.box(10, 10, c), -5, -15)]
    big = [(P.box(20, 20, c, darker(c)), -10, -20)]
    for a in (0, 1, 2):
        s.action(a, [frame(2, [(P.box(20, 20, 0xFFFFFFFF, c), -10, -20)], box), frame(3, big, box)])
    s.action(3, [frame(3, small, box), frame(3, big, box)])
    s.action(4, [frame(2, big, box), frame(2, [(P.box(22, 18, c, darker(c)), -11, -19)], box)], LOOP)
    s.action(5, [frame(3, small, box), frame(3, [(P.box(4, 4, c), -2, -12)], (0, 0, 0, 0))])
    return s


def trap_set(P):
    """Class 300 (updateSpikes): 0 spikes down, then 1 spikes up (hurts on touch), again."""
    s = AnimSet()
    base = P.box(28, 4, 0xFF606060)
    spikes = P.box(28, 16, 0xFFD0D0D0, 0xFF404040)
    s.action(0, [frame(15, [(base, -14, -4)], (-14, -4, 14, 0))])
    s.action(1, [frame(2, [(base, -14, -4), (P.box(28, 8, 0xFFD0D0D0, 0xFF404040), -14, -12)], (-14, -12, 14, 0)),
                 frame(6, [(base, -14, -4), (spikes, -14, -20)], (-14, -20, 14, 0))])
    return s


def projectile_set(P):
    """Class 500 (updateProjectile): 0-3 shots (vx 8; the fan skill sets its own speed), 4 impact,
    5-8 enemy shots (vx 6), 9 and 10 the hero's arrows (vx 12); these fly with vy 1 (a falling
    arc: with vy 0 Actor.move's ground probe would drop them to the floor at once), 11-14 shards falling from the sky
    (vy 10, they freeze), 15 skill impact, 32/33 boss shots (the code gives their speed)."""
    s = AnimSet()
    arrow = P.box(14, 3, 0xFFFFFFC0, 0xFF806020)
    box = (-7, -2, 7, 2)
    for a in range(4):
        s.action(a, [frame(2, [(P.box(10, 6, hue(a, 4), 0xFFFFFFFF), -5, -3)], (-5, -3, 5, 3), atk=(-5, -3, 5, 3),
                           motion=(8, 0, 0, 0))], LOOP)
    s.action(4, [frame(1, [(P.box(10, 10, 0xFFFFFFA0), -5, -5)]), frame(2, [(P.frame(16, 16, 0xFFFFFFA0), -8, -8)])])
    for a in range(5, 9):
        s.action(a, [frame(2, [(P.box(8, 8, 0xFFFF6040, 0xFF800000), -4, -4)], (-4, -4, 4, 4), atk=(-4, -4, 4, 4),
                           motion=(6, 1, 0, 0))], LOOP)
    for a in (9, 10):
        s.action(a, [frame(2, [(arrow, -7, -2)], box, atk=box, motion=(12, 1, 0, 0))], LOOP)
    shard = P.box(6, 16, 0xFFC0FFFF, 0xFF4080C0)
    for a in range(11, 15):
        s.action(a, [frame(2, [(shard, -3, -8)], (-3, -8, 3, 8), atk=(-3, -8, 3, 8), motion=(0, 10, 0, 0))], LOOP)
    s.action(15, [frame(1, [(P.box(16, 16, 0xFFC0FFFF), -8, -8)]), frame(2, [(P.frame(24, 24, 0xFFC0FFFF), -12, -12)])])
    orb = P.box(12, 12, 0xFFFF40FF, 0xFF800080)
    s.action(32, [frame(2, [(orb, -6, -6)], (-6, -6, 6, 6), atk=(-6, -6, 6, 6))], LOOP)
    s.action(33, [frame(2, [(P.box(8, 16, 0xFFFF4040, 0xFF800000), -4, -8)], (-4, -8, 4, 8), atk=(-4, -8, 4, 8))],
             LOOP)
    return s


def objects_set(P):
    """Blocks and gates (classes 301, 305, 601; TriggerEntity, HeroPlayer.onContact):
    0 block 32x32 (301 intact, 601), 1 flat slab (305: solid on top only; a struck 301 shows it,
    then goes), 2 gate coming down -> 3 down (a wall), 4 gate rising -> 5 up (open: the hero passes
    under), 6 gate coming down -> 7 down.  A 305 moves on from an even action to the next odd one when
    it ends (TriggerEntity.advanceStep): at rest it shows 1, 3, 5 or 7."""
    s = AnimSet()
    block = P.box(32, 32, 0xFF907050, 0xFF403020)
    gate = P.box(16, 48, 0xFF707080, 0xFF303040)
    flat = P.box(32, 8, 0xFF707080, 0xFF303040)
    s.action(0, [frame(10, [(block, -16, -32)], (-16, -32, 16, 0))])
    s.action(1, [frame(4, [(flat, -16, -8)], (-16, -8, 16, 0))])
    s.action(2, [frame(2, [(gate, -8, -80)], (-8, -80, 8, -32)), frame(2, [(gate, -8, -60)], (-8, -60, 8, -12))])
    s.action(3, [frame(10, [(gate, -8, -48)], (-8, -48, 8, 0))])
    s.action(4, [frame(2, [(gate, -8, -60)], (-8, -60, 8, -12)), frame(2, [(gate, -8, -80)], (-8, -80, 8, -32))])
    s.action(5, [frame(10, [(gate, -8, -100)], (-8, -100, 8, -52))])
    s.action(6, [frame(2, [(gate, -8, -80)], (-8, -80, 8, -32)), frame(2, [(gate, -8, -60)], (-8, -60, 8, -12))])
    s.action(7, [frame(10, [(gate, -8, -48)], (-8, -48, 8, 0))])
    return s


def lever_set(P):
    """Lever 304 (TriggerEntity.toggleState: an arrow flips it, 0 <-> 1) and the door handles 302
    (touched) and 303 (struck with the fire staff): 0 down / ready, 1 up / used."""
    s = AnimSet()
    post = P.box(8, 40, 0xFF806040, 0xFF402000)
    knob = P.box(12, 12, 0xFFFF4040, 0xFF800000)
    box = (-8, -40, 8, 0)
    s.action(0, [frame(10, [(post, -4, -40), (knob, 4, -20)], box)])
    s.action(1, [frame(10, [(post, -4, -40), (knob, -16, -48)], box)])
    return s


def lamp_set(P):
    """Switch lamp 4 and the lock targets of the selection mode (TriggerEntity.checkSwitch:
    Battle.switches[38 + attribute 2] == 1 shows an even action): 0 lit, 1 dark."""
    s = AnimSet()
    base = P.box(16, 8, 0xFF606060)
    box = (-12, -32, 12, 0)
    s.action(0, [frame(4, [(base, -8, -8), (P.box(24, 24, 0xFFFFFF60, 0xFFFF8000), -12, -32)], box),
                 frame(4, [(base, -8, -8), (P.box(24, 24, 0xFFFFFFC0, 0xFFFF8000), -12, -32)], box)], LOOP)
    s.action(1, [frame(10, [(base, -8, -8), (P.box(24, 24, 0xFF404040, 0xFF202020), -12, -32)], box)])
    return s


def rocks_set(P):
    """Turret (306, TriggerEntity.updateSpawner): even n = waiting, odd n = firing (hit frame; the
    shot starts at the attack box corner, angle (n - 1) / 2 * 45 degrees), 16 hit.
    Falling rock (308/408, updateRockfall): 0 waiting, 1 falling (vy 4, ay 1), 2-4 breaking, 5 lying."""
    s = AnimSet()
    rock = P.box(24, 24, 0xFF808080, 0xFF303030)
    box = (-12, -24, 12, 0)
    for n in range(8):
        angle = n * math.pi / 4
        mx, my = int(14 * math.cos(angle)), int(14 * math.sin(angle)) - 12
        fire = [frame(2, [(rock, -12, -24), (P.box(6, 6, 0xFFFFC040), mx - 3, my - 3)], box),
                frame(1, [(rock, -12, -24)], box, atk=(mx, my, mx + 2, my + 2), hit=(0, 1, 0, 0)),
                frame(3, [(rock, -12, -24)], box)]
        s.action(2 * n, [frame(6, [(rock, -12, -24)], box)])
        s.action(2 * n + 1, fire)
    # the falling rock shares 0-5: 0 waits, 1 falls (and fires at 0 degrees for a turret), 2 hits
    # the ground, 3 breaks (a turret's 45 degree shot), 4 dust, 5 lies (a turret's 90 degree shot)
    s.action(0, [frame(6, [(rock, -12, -24)], box)], LOOP)
    falling = (0, 4, 0, 1)
    s.action(1, [frame(2, [(rock, -12, -24)], box, motion=falling),
                 frame(1, [(rock, -12, -24)], box, atk=(14, -12, 16, -10), hit=(0, 1, 0, 0), motion=falling)], LOOP)
    s.action(2, [frame(2, [(P.box(28, 20, 0xFF808080, 0xFF303030), -14, -20)], box)])
    s.action(4, [frame(3, [(P.box(30, 6, 0x80A0A0A0), -15, -6)], (0, 0, 0, 0))])
    s.action(16, [frame(2, [(P.box(24, 24, 0xFFFFFFFF, 0xFF303030), -12, -24)], box), frame(2, [(rock, -12, -24)], box)])
    return s


def pickups_set(P):
    """Items (404) and money (405), lying still: 0 bag, 1 coin, 2 gem, 3 potion."""
    s = AnimSet()
    box = (-8, -16, 8, 0)
    for a, c in enumerate((0xFFC08040, 0xFFFFD020, 0xFF40FFC0, 0xFFFF4080)):
        look = P.box(14, 14, c, darker(c))
        s.action(a, [frame(6, [(look, -7, -14)], box), frame(3, [(look, -7, -15), (P.box(4, 4, 0xFFFFFFFF), 3, -16)], box)],
                 LOOP)
    return s


def breakable_set(P):
    """Class 406: 0 standing (hit it), 1 the same, 2 breaking (then it goes)."""
    s = AnimSet()
    jar = P.box(20, 24, 0xFFD0A060, 0xFF604020)
    box = (-10, -24, 10, 0)
    s.action(0, [frame(10, [(jar, -10, -24)], box)], LOOP)
    s.action(1, [frame(10, [(jar, -10, -24)], box)], LOOP)
    s.action(2, [frame(2, [(P.box(20, 16, 0xFFD0A060, 0xFF604020), -10, -16)], box),
                 frame(2, [(P.box(8, 8, 0xFFD0A060), -12, -8), (P.box(8, 8, 0xFFD0A060), 4, -8)], (0, 0, 0, 0))])
    return s


def npc_set(P):
    """Villagers, shopkeeper, save point: 0 villager, 1 villager walking (vx 2), 2 villager talking,
    3 woman, 4 woman walking, 5 shopkeeper, 6 save point (a glowing crystal), 7 elder."""
    s = AnimSet()
    box = (-9, -44, 9, 0)

    def figure(c):
        return walker(P, c)
    v, w, k, e = figure(0xFF8B6B40), figure(0xFFE080A0), figure(0xFFFF9000), figure(0xFF909090)
    s.action(0, [frame(8, v(wpn=None), box), frame(8, v(dy=1, wpn=None), box)], LOOP)
    s.action(1, [frame(3, v(dy=d, wpn=None), box, motion=(2, 0, 0, 0)) for d in (0, -1)], LOOP)
    s.action(2, [frame(3, v(wpn=None), box), frame(3, v(wpn=None) + [(P.box(4, 2, 0xFF400000), 0, -38)], box)], LOOP)
    s.action(3, [frame(8, w(wpn=None), box), frame(8, w(dy=1, wpn=None), box)], LOOP)
    s.action(4, [frame(3, w(dy=d, wpn=None), box, motion=(2, 0, 0, 0)) for d in (0, -1)], LOOP)
    s.action(5, [frame(8, k(wpn=None), box), frame(8, k(dy=1, wpn=None), box)], LOOP)
    crystal = P.box(14, 24, 0xFF60E0FF, 0xFFFFFFFF)
    s.action(6, [frame(4, [(crystal, -7, -32)], (-7, -32, 7, 0)),
                 frame(4, [(crystal, -7, -34), (P.frame(20, 30, 0x8060E0FF), -10, -37)], (-7, -32, 7, 0))], LOOP)
    s.action(7, [frame(8, e(wpn=None), box), frame(8, e(dy=1, wpn=None), box)], LOOP)
    return s


def oneshot_set(P):
    """Class 501 (plays once and goes): 0-9 hit sparks, as EFFECTS 0-9."""
    s = AnimSet()
    sparks(s, P)
    return s


def tiny_set(P):
    """An unused set number: one small box."""
    s = AnimSet()
    s.action(0, [frame(10, [(P.box(8, 8, 0xFFFF00FF), -4, -8)], (-4, -8, 4, 0))], LOOP)
    return s


def turret_shot_set(P):
    """Set 49: the turret's shot (class 500 with this set hits other turrets): 0 flying, 4 impact."""
    s = AnimSet()
    s.action(0, [frame(2, [(P.box(8, 8, 0xFFFFC040, 0xFF804000), -4, -4)], (-4, -4, 4, 4), atk=(-4, -4, 4, 4))],
             LOOP)
    s.action(4, [frame(1, [(P.box(10, 10, 0xFFFFFFA0), -5, -5)]), frame(2, [(P.frame(16, 16, 0xFFFFFFA0), -8, -8)])])
    return s


# ---------------------------------------------------------------- public animations

def emote_set(P, colours, rising=True):
    """Shown over an actor's head (Actor.publicAnim, bottom-centred), plays once: a bubble with a mark."""
    s = AnimSet()
    bubble = P.box(20, 18, 0xFFFFFFFF, 0xFF000000)
    for a, c in enumerate(colours):
        mark = P.box(6, 10, c)
        fs = []
        for i in range(4):
            dy = -2 * i if rising else 0
            fs.append(frame(3, [(bubble, -10, -18 + dy), (mark, -3, -14 + dy)]))
        s.action(a, fs)
    return s


def explosion_set(P):
    """ActorTypes.explosionAnim: 0 small, 1 large, 2 smoke; centred on the point, plays once."""
    s = AnimSet()
    for a, size in enumerate((16, 32)):
        s.action(a, [frame(1, [(P.box(size // 2, size // 2, 0xFFFFFF80), -size // 4, -size // 4)]),
                     frame(2, [(P.box(size, size, 0xFFFF8020, 0xFFFFFF80), -size // 2, -size // 2)]),
                     frame(2, [(P.frame(size + 8, size + 8, 0xFFFF4000), -size // 2 - 4, -size // 2 - 4)])])
    s.action(2, [frame(3, [(P.box(16, 16, 0x80808080), -8, -8)]), frame(3, [(P.box(24, 24, 0x60808080), -12, -16)])])
    return s


def effects_set(P):
    """EFFECTS (54): 0-9 hit sparks; 10 the glow when the hero's stats change (HeroPlayer.renderAura,
    drawn from the top of his body box); 11 frozen (ice block at the feet) -> 12 thawing; 13 poisoned
    -> 14 poison ends (Actor.applyEffect/updateEffects); 15 skill flash (HeroPlayer.renderCastEffect, at
    the attack box's corner).  10 and 15 loop: the hero clears flag 4 and plays them again."""
    s = AnimSet()
    sparks(s, P)
    glow = P.box(28, 4, 0xC080FFFF)
    s.action(10, [frame(2, [(glow, -14, 4 + 12 * i)]) for i in range(4)], LOOP)
    ice = P.box(30, 44, 0x8080E0FF, 0xFFFFFFFF)
    s.action(11, [frame(4, [(ice, -15, -34)]), frame(4, [(ice, -15, -34), (P.box(4, 4, 0xFFFFFFFF), 6, -30)])], LOOP)
    s.action(12, [frame(2, [(P.box(30, 30, 0x8080E0FF), -15, -20)]), frame(2, [(P.box(30, 14, 0x8080E0FF), -15, -4)])])
    bubble = P.box(5, 5, 0xC040FF40)
    s.action(13, [frame(3, [(bubble, -8, -4 - 6 * i), (bubble, 4, -10 - 6 * i)]) for i in range(4)], LOOP)
    s.action(14, [frame(3, [(bubble, -2, -20)])])
    s.action(15, [frame(1, [(P.box(12, 12, 0xFFFFFFFF), -6, -6)]), frame(2, [(P.box(24, 24, 0xC0FFFFA0), -12, -12)]),
                  frame(2, [(P.frame(32, 32, 0xFFFFFF80), -16, -16)])], LOOP)
    return s


def speaker_set(P):
    """SPEAKER (55, screen): dialog portraits, bottom-centred at (30 or 200, 242) over the dialog box:
    0 hero 1, 1 hero 2, 2-15 other speakers; two frames (mouth shut/open), looping."""
    s = AnimSet(world=False)
    mouth = P.box(10, 3, 0xFF600000)
    for a in range(16):
        c = (0xFF3060D0, 0xFF30A040)[a] if a < 2 else hue(a - 2, 14)
        face = P.box(44, 52, c, 0xFFFFFFFF)
        s.action(a, [frame(4, [(face, -22, -52)]), frame(3, [(face, -22, -52), (mouth, -5, -18)])], LOOP)
    return s


def icons_set(P):
    """ICONS (56, screen): item and skill icons 0-31 (Equipment.getIconId), 16x16, centred."""
    s = AnimSet(world=False)
    for a in range(32):
        s.action(a, [frame(10, [(P.box(16, 16, hue(a, 32), 0xFF000000), -8, -8)])], LOOP)
    return s


def hud_set(P):
    """HUD (60, screen): the skill row, drawn at (120, 319) bottom-centred (MainCanvas.drawHud):
    action = skillMode: 0-3 hero 1, 4-7 hero 2; the keys * 0 # 7 at x 78, 98, 120, 140
    (HeroPlayer.onTouch); * is always lit, 7 from mode 1, 0 from mode 2, # from mode 3."""
    s = AnimSet(world=False)
    back = P.box(84, 30, 0xC0202020, 0xFF808080)
    dim = P.box(18, 24, 0xFF505050, 0xFF202020)
    lit = [P.box(18, 24, 0xFF3060D0, 0xFFFFFFFF), P.box(18, 24, 0xFF30A040, 0xFFFFFFFF)]
    for hero in (0, 1):
        for mode in range(4):
            on = [True, mode >= 2, mode >= 3, mode >= 1]      # * 0 # 7
            pieces = [(back, -42, -30)]
            for i, x in enumerate((-41, -21, 1, 21)):
                pieces.append((lit[hero] if on[i] else dim, x, -27))
            s.action(hero * 4 + mode, [frame(10, pieces)], LOOP)
    return s


# ---------------------------------------------------------------- the menus

UI_FRAMES = """uires set 0 (screen, centred on the region; at most 20 parts, UiLayout.animationParts):
0 panel 200x240 with the soft key buttons at screen (30, 245) and (172, 245) (ForgeScreen.buttonRegions[19]),
1 title bar 200x24, 2 root menu strip: six 26x26 icons 30 apart, 3 root menu cursor 34x34, 4 label 80x15,
5 row 180x18, 6 row cursor 182x20, 7 icon slot 18x18, 8 tab 26x22, 9 tab lit, 10 button 38x16,
11 button lit, 12 popup 160x84, 13 hero 1 portrait 40x48, 14 hero 2 portrait, 15 text box 180x44,
16 arrow left, 17 arrow right, 18 text box 180x64, 19 bottom bar 200x40"""


def ui_set(P):
    s = AnimSet(world=False)
    gold, blue, edge, lit = 0xFFFFD060, 0xE0182848, 0xFF6080B0, 0xFFFFFF00
    button = P.box(38, 16, 0xFF304060, edge)
    looks = [P.box(200, 240, blue, gold), P.box(200, 24, 0xFF304878, gold),
             P.strip(180, 30, [hue(i, 6) for i in range(6)]), P.frame(34, 34, lit),
             P.box(80, 15, 0xFF203050, edge), P.box(180, 18, 0x60304060, edge),
             P.frame(182, 20, lit), P.box(18, 18, 0xFF101820, edge),
             P.box(26, 22, 0xFF304060, edge), P.box(26, 22, 0xFF6080C0, lit),
             button, P.box(38, 16, 0xFF6080C0, lit),
             P.box(160, 84, 0xF0102038, gold), P.box(40, 48, 0xFF3060D0, 0xFFFFFFFF),
             P.box(40, 48, 0xFF30A040, 0xFFFFFFFF), P.box(180, 44, 0x80101820, edge),
             P.box(16, 16, 0xFFFFD060, 0xFF604000), P.box(16, 16, 0xFFFFB030, 0xFF604000),
             P.box(180, 64, 0x80101820, edge), P.box(200, 40, blue, gold)]
    for a, part in enumerate(looks):              # drawn centred on the region
        w, h = P.size(part)
        pieces = [(part, -(w // 2), -(h // 2))]
        if a == 0:                                # the soft keys 确定 / 返回 of the touch screen
            pieces += [(button, -90, 95), (button, 52, 95)]
        s.action(a, [frame(10, pieces)], LOOP)
    return s


def region(i, x, y, w, h, look=-1, cursor=-1, text=2, anchor=20, focus=-1, focus_colour=-1):
    """A uiform record at screen position (x, y); look -1 = not drawn by drawItem."""
    return [i, 0, 0 if look >= 0 else -1, max(look, 0), focus, focus_colour, anchor, -1, -1,
            x - 32, y - 56, w, h, 0, text, 0, cursor, 0]


def layout():
    """The records ForgeScreen reads (group: its records), inside a 240x320 screen; the rows and
    buttons sit where ForgeScreen.buttonRegions has them."""
    groups = {}

    def group(g, n):
        groups[g] = [region(i, 0, 0, 0, 0) for i in range(n)]
        return groups[g]

    def panel(recs):
        recs[0] = region(0, 20, 30, 200, 240, look=0)
        recs[1] = region(1, 20, 30, 200, 24, look=1)

    r = group(0, 9)                                   # root menu: 1 bar, 2-7 buttons, 8 icons
    r[1] = region(1, 20, 235, 200, 40, look=19)
    for i in range(6):
        r[2 + i] = region(2 + i, 28 + 30 * i, 240, 30, 30, cursor=3)
    r[8] = region(8, 28, 240, 180, 30, look=2)

    r = group(1, 26)                                  # overview: labels 2-9, values 18-25
    panel(r)
    for row, i in enumerate((24, 22, 21, 23, 20, 19, 25, 18)):   # level hp mp exp attack defence crit money
        r[2 + row] = region(2 + row, 34, 108 + 17 * row, 80, 16, look=4)
        r[i] = region(i, 120, 108 + 17 * row, 90, 16)

    r = group(2, 40)                                  # equipment: stats 2-6 / 13-16, 38 and 33-36, 39
    panel(r)
    for i, (value, mark) in enumerate(((16, 36), (15, 35), (14, 34), (13, 33), (38, 39))):  # max HP MP, atk, def, crit
        r[2 + i] = region(2 + i, 34, 58 + 16 * i, 80, 16, look=4)
        r[value] = region(value, 120, 58 + 16 * i, 50, 16)
        r[mark] = region(mark, 172, 58 + 16 * i, 30, 16)
    for i in range(3):                                # slot rows 19-21: slot 22, icon 23, item 24 (+3 a row)
        y = 140 + 20 * i
        r[19 + i] = region(19 + i, 40, y, 160, 20, look=5, cursor=6)
        r[22 + 3 * i] = region(22 + 3 * i, 44, y + 1, 34, 18)
        r[23 + 3 * i] = region(23 + 3 * i, 178, y + 1, 18, 18, look=7)
        r[24 + 3 * i] = region(24 + 3 * i, 80, y + 1, 94, 18)
    r[31] = region(31, 204, 140, 4, 60)
    r[18] = region(18, 30, 202, 180, 40, look=15, text=0)

    r = group(3, 43)                                  # bag: tabs 5-8, rows 25-28, description 21
    panel(r)
    for i, (x, w) in enumerate(((54, 25), (88, 26), (124, 26), (160, 25))):
        r[5 + i] = region(5 + i, x, 72, w, 24, look=8, focus=9, focus_colour=0x7FFF)
    for i, (y, h) in enumerate(((116, 19), (135, 19), (154, 19), (173, 17))):
        r[25 + i] = region(25 + i, 40, y, 160, h, look=5, cursor=6)
        r[29 + 3 * i] = region(29 + 3 * i, 44, y, 18, h, look=7)
        r[30 + 3 * i] = region(30 + 3 * i, 66, y, 100, h)
        r[31 + 3 * i] = region(31 + 3 * i, 168, y, 30, h)
    r[21] = region(21, 30, 198, 180, 44, look=15, text=0)
    r[42] = region(42, 204, 116, 4, 74)

    r = group(4, 20)                                  # forging: icon 14, name 13, bonus 15, info 19
    panel(r)
    r[2] = region(2, 82, 70, 25, 21, look=16)
    r[3] = region(3, 133, 70, 20, 21, look=17)
    r[14] = region(14, 108, 68, 24, 24, look=7)
    r[13] = region(13, 30, 100, 180, 18)
    r[15] = region(15, 30, 122, 180, 18)
    r[19] = region(19, 30, 148, 180, 64, look=18, text=0)

    r = group(5, 18)                                  # skills: points 2 / 17, rows 10-12 / 13-16, description 7
    panel(r)
    r[2] = region(2, 34, 108, 80, 16, look=4)
    r[17] = region(17, 120, 108, 60, 16)
    for i in range(4):
        y = 131 + 22 * i
        if i < 3:
            r[10 + i] = region(10 + i, 40, y, 160, 20, look=5, cursor=6)
        r[13 + i] = region(13 + i, 48, y + 1, 144, 18)
    r[7] = region(7, 30, 200, 180, 44, look=15, text=0)

    r = group(6, 22)                                  # tasks: rows 14-17 / 18-21, description 12
    panel(r)
    for i in range(4):
        r[14 + i] = region(14 + i, 40, 82 + 20 * i, 160, 20, look=5, cursor=6)
        r[18 + i] = region(18 + i, 44, 83 + 20 * i, 152, 18)
    r[12] = region(12, 30, 172, 180, 64, look=18, text=0)

    group(7, 0)
    group(8, 0)
    r = group(9, 4)                                   # use / sell
    r[0] = region(0, 40, 100, 160, 84, look=12)
    r[2] = region(2, 102, 122, 38, 19, look=10, focus=11, focus_colour=0x7FFF)
    r[3] = region(3, 102, 141, 38, 18, look=10, focus=11, focus_colour=0x7FFF)
    group(10, 0)

    r = group(11, 45)                                 # shop: tabs 10-11, rows 23-27, icons/names 30-39, prices 40-44
    panel(r)
    r[10] = region(10, 45, 73, 38, 17, look=10, cursor=11)
    r[11] = region(11, 83, 73, 39, 17, look=10, cursor=11)
    r[14] = region(14, 128, 73, 18, 18, look=7)
    r[16] = region(16, 128, 73, 18, 18)
    r[28] = region(28, 150, 74, 58, 16)
    for i in range(5):
        y = 96 + 20 * i
        r[23 + i] = region(23 + i, 40, y, 160, 20, look=5, cursor=6)
        r[30 + 2 * i] = region(30 + 2 * i, 44, y + 1, 18, 18, look=7)
        r[31 + 2 * i] = region(31 + 2 * i, 66, y, 90, 20)
        r[40 + i] = region(40 + i, 158, y, 40, 20)
    r[29] = region(29, 204, 96, 4, 100)
    r[19] = region(19, 30, 200, 180, 44, look=15, text=0)

    r = group(12, 9)                                  # quantity: name 7, label 5, amount 4, price 6, buttons 3, 8
    r[0] = region(0, 40, 126, 160, 84, look=12)
    r[7] = region(7, 48, 130, 144, 16)
    r[5] = region(5, 48, 156, 38, 14)
    r[1] = region(1, 87, 155, 19, 16, look=16)
    r[4] = region(4, 108, 156, 24, 14)
    r[2] = region(2, 133, 155, 19, 16, look=17)
    r[6] = region(6, 48, 172, 144, 16)
    r[3] = region(3, 62, 190, 38, 16, look=10)
    r[8] = region(8, 143, 190, 38, 16, look=10)
    group(13, 0)
    r = group(14, 1)                                  # hero 1 portrait (overview, skills)
    r[0] = region(0, 100, 56, 40, 48, look=13)
    r = group(15, 1)                                  # hero 2 portrait
    r[0] = region(0, 100, 56, 40, 48, look=14)
    return [groups[g] for g in range(16)]


GROUP_NAMES = ['主菜单', '属性', '装备', '物品', '镶嵌', '技能', '任务', '', '', '使用出售', '', '商店',
               '数量', '', '主角一', '主角二']


def uiform():
    groups = layout()
    b = Bin().short(len(groups))
    for name, recs in zip(GROUP_NAMES, groups):
        texts = [r[0] for r in recs if r[2] < 0 and r[11] > 0]
        b.short(len(texts)).shorts(texts).utf(name)
    b.short(len(groups))
    for recs in groups:
        b.short(len(recs))
        for r in recs:
            b.shorts(r)
    return b.data


# ---------------------------------------------------------------- files

def write(res_dir):
    bin_dir = os.path.join(res_dir, 'bin')

    P = Parts()
    sets = [None] * ids.SET_COUNT
    sets[ids.HERO1] = hero_set(P, 0xFF3060D0, dict(body=0, crouch=1, weapon=2, ring=3, bow=4, head=5, lying=6))
    sets[ids.HERO2] = hero_set(P, 0xFF30A040, dict(body=0, crouch=1, head=2, weapon=3, ring=4, lying=5))
    sets[ids.NPC] = npc_set(P)
    sets[ids.ENEMY] = enemy_set(P)
    sets[ids.SHOOTER] = shooter_set(P)
    sets[ids.BOSS] = boss_set(P)
    sets[ids.CHARGER] = charger_set(P)
    sets[ids.TRAP] = trap_set(P)
    sets[ids.PROJECTILE] = projectile_set(P)
    sets[ids.OBJECTS] = objects_set(P)
    sets[ids.ROCKS] = rocks_set(P)
    sets[ids.PICKUPS] = pickups_set(P)
    sets[ids.BREAKABLE] = breakable_set(P)
    sets[ids.ONESHOT] = oneshot_set(P)
    sets[ids.LEVER] = lever_set(P)
    sets[ids.LAMP] = lamp_set(P)
    sets[TURRET_SHOT] = turret_shot_set(P)
    sets[ids.LEVEL_UP] = emote_set(P, [0xFFFF2020, 0xFF2060FF, 0xFF404040, 0xFFFF60A0,
                                       0xFFC00000, 0xFF60C0FF, 0xFF8080FF, 0xFFFFD000])
    sets[ids.STATUS] = emote_set(P, [0xFF40FF40, 0xFFFF4040, 0xFF4040FF, 0xFFFFFF40], rising=False)
    sets[ids.EXPLOSION] = explosion_set(P)
    sets[ids.NOTE] = emote_set(P, [0xFF000000, 0xFF800080, 0xFF008080, 0xFF804000])
    sets[ids.EFFECTS] = effects_set(P)
    sets[ids.SPEAKER] = speaker_set(P)
    sets[ids.ICONS] = icons_set(P)
    sets[ids.HUD] = hud_set(P)
    for i in range(ids.SET_COUNT):
        if sets[i] is None:
            sets[i] = tiny_set(P)
    write_file(os.path.join(bin_dir, 'animation.bin'), pack(sets, P))

    U = Parts()
    write_file(os.path.join(bin_dir, 'uires.bin'), pack([ui_set(U)], U))
    write_file(os.path.join(bin_dir, 'uiform.bin'), uiform())
