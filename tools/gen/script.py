"""/bin/script.bin: the event scripts read by Battle (global tables, then one block per scene).

File layout (big-endian, DataInputStream):
    short sceneCount; int offset[sceneCount]      byte position of each scene block
    short switchCount; byte switchType[switchCount]   0 kept, 2 cleared on entering a scene
    short variableCount
    short taskCount; taskCount x (UTF name, UTF description)
    scene block:
        short scriptCount
            per script: byte pageCount; per page: short n, byte condition[n]; short n, byte code[n]
        short textCount
            per text: UTF text; short n; short sign[n]   (triples: char index, kind, argument)

A scene actor's record field 5 is its script number.  Battle.startScript runs the LAST page whose
condition holds (an empty page then does nothing).  A condition is a list of 6-byte terms, all of
which must hold (no term: the script starts as soon as the actor is active):
    byte kind, byte op (0 ==, 1 !=, 2 >=, 3 <), short a, short b
    0 switches[a] op b        1 variables[a] op b        2 taskStates[a] op b
    3 ActorTypes.answers[a] op b   4 money op b          5 HeroPlayer.countItem(a) op b
    6 the hero touches the actor   7 touches it and presses fire   8 |dx| <= a and |dy| <= b

Commands (b byte, s short; actor numbers: -1 none, -2 the script's own actor, 0 the hero;
jump targets are byte positions in the page's code):
     0 END                       end; the actor can start its script again
     1 END_ONCE                  end; not again until the actor is activated anew
     2 JUMP s:target
     3 IF term(6) s:target       jump when the term does NOT hold
     4 DIALOG s:speaker b:box(dialogState 0/3 bottom, 1 middle, 2 hidden, turns by itself) b:side b:portrait s:text
     5 QUESTION b:set            answer in ActorTypes.answers[set]
     6 SWITCH s:index b:value
     7 VAR s:index b:mode(0 set, 1 add) s:value
     8 TASK s:task b:state       0 none, 1..98 given, 99 done not handed in, 100 handed in
     9 MONEY s:delta            10 EXP s:amount
    11 GIVE b:kind(0 equipment, 1 item) s:id b:count
    12 TAKE s:item b:count
    13 SHOW s:actor b:visible
    14 MOVE s:actor s:x s:y b:facing(1 right, -1 left, 0 keep)
    15 SEQUENCE s:actor b:anim(>0) b:delay b:loops b:resume b:wait
    16 SLIDE s:actor s:dx s:dy b:pixels-per-frame b:wait   (15/16: the actor must stay active)
    17 PAN s:x s:y b:pixels-per-frame       18 PAN_ACTOR s:actor b:pixels-per-frame
    19 FOLLOW s:actor (-1 the hero)
    20 CLIP s:actor b:slow b:wait           the clip that holds the actor; wait: state 19 (slow
                                           allowed), else it plays during play
    21 SCENE b:scene s:x s:y b:facing(1 right, 0 left) b:continue
    22 SCREEN b:screen (11 the shop)        23 SAVE
    24 WAIT b:frames             25 EFFECT b:kind(0 flash, 1 shake) b:frames
    26 LOCK b:on                 Battle.scriptsLocked

Dialog text markup (stripped here, turned into signs): '|' line break, '{aN}' the speaker plays
animation N, '{sN}' text style N (ActorTypes.textStyles), '{/s}' back to the plain style.
"""
import os
import struct

from gen.common import Bin, write as write_file

SCENES = 20
SWITCHES = 64
VARIABLES = 32

OPS = dict(END=0, END_ONCE=1, JUMP=2, IF=3, DIALOG=4, QUESTION=5, SWITCH=6, VAR=7, TASK=8, MONEY=9,
           EXP=10, GIVE=11, TAKE=12, SHOW=13, MOVE=14, SEQUENCE=15, SLIDE=16, PAN=17, PAN_ACTOR=18,
           FOLLOW=19, CLIP=20, SCENE=21, SCREEN=22, SAVE=23, WAIT=24, EFFECT=25, LOCK=26)
SELF, NOBODY, HERO = -2, -1, 0
EQ, NE, GE, LT = 0, 1, 2, 3


# ---- condition terms ----
def term(kind, op=EQ, a=0, b=0):
    return struct.pack('>bbhh', kind, op, a, b)


def switch(i, v=1, op=EQ):
    return term(0, op, i, v)


def var(i, v, op=EQ):
    return term(1, op, i, v)


def task(t, v, op=EQ):
    return term(2, op, t, v)


def answer(q, v, op=EQ):
    return term(3, op, q, v)


def money(v, op=GE):
    return term(4, op, 0, v)


def item(i, v, op=GE):
    return term(5, op, i, v)


TOUCH = term(6)
TALK = term(7)


def near(dx, dy):
    return term(8, EQ, dx, dy)


# ---- texts ----
def parse_text(markup):
    """'|', '{aN}', '{sN}', '{/s}' -> (plain text, [index, kind, argument, ...])."""
    out, signs, i = '', [], 0
    while i < len(markup):
        ch = markup[i]
        if ch == '|':
            signs.append((len(out), 0, 0))
            i += 1
        elif ch == '{':
            j = markup.index('}', i)
            tag = markup[i + 1:j]
            if tag == '/s':
                signs.append((len(out), 3, 0))
            elif tag[0] == 's':
                signs.append((len(out), 2, int(tag[1:])))
            elif tag[0] == 'a':
                signs.append((len(out), 1, int(tag[1:]) + 1))  # MainCanvas plays argument - 1
            else:
                raise ValueError('unknown sign {%s} in %r' % (tag, markup))
            i = j + 1
        else:
            out += ch
            i += 1
    at = [s[0] for s in signs]
    # MainCanvas.drawDialogText honours one sign per character, on a character that exists
    assert len(set(at)) == len(at) and all(k < len(out) for k in at), markup
    return out, [v for s in signs for v in s]


# ---- scripts ----
class Code:
    """The commands of one page; jump targets are labels resolved in build()."""

    def __init__(self, scene):
        self.owner = scene   # (not self.scene: that would hide the method scene())
        self.parts = []

    def op(self, name, fmt='', *args):
        self.parts.append(struct.pack('>b' + fmt, OPS[name], *args))
        return self

    def label(self, name):
        self.parts.append(('label', name))
        return self

    def jump(self, target):
        self.op('JUMP').parts.append(('ref', target))
        return self

    def if_not(self, cond, target):
        """Runs on when cond holds, else jumps to target."""
        self.op('IF').parts += [cond, ('ref', target)]
        return self

    def end(self):
        return self.op('END')

    def end_once(self):
        return self.op('END_ONCE')

    def dialog(self, text, speaker=SELF, box=0, side=0, portrait=-1):
        return self.op('DIALOG', 'hbbbh', speaker, box, side, portrait, self.owner.text(text))

    def question(self, group):
        return self.op('QUESTION', 'b', group)

    def switch(self, i, v=1):
        return self.op('SWITCH', 'hb', i, v)

    def var(self, i, v, add=False):
        return self.op('VAR', 'hbh', i, 1 if add else 0, v)

    def task(self, t, state):
        return self.op('TASK', 'hb', t, state)

    def money(self, delta):
        return self.op('MONEY', 'h', delta)

    def exp(self, amount):
        return self.op('EXP', 'h', amount)

    def give(self, kind, i, count=1):
        return self.op('GIVE', 'bhb', kind, i, count)

    def take(self, i, count=1):
        return self.op('TAKE', 'hb', i, count)

    def show(self, actor, visible=True):
        return self.op('SHOW', 'hb', actor, 1 if visible else 0)

    def move(self, actor, x, y, facing=0):
        return self.op('MOVE', 'hhhb', actor, x, y, facing)

    def sequence(self, actor, anim, delay=0, loops=1, resume=True, wait=True):
        return self.op('SEQUENCE', 'hbbbbb', actor, anim, delay, loops, int(resume), int(wait))

    def slide(self, actor, dx, dy, speed=4, wait=True):
        return self.op('SLIDE', 'hhhbb', actor, dx, dy, speed, int(wait))

    def pan(self, x, y, speed=5):
        return self.op('PAN', 'hhb', x, y, speed)

    def pan_actor(self, actor, speed=5):
        return self.op('PAN_ACTOR', 'hb', actor, speed)

    def follow(self, actor):
        return self.op('FOLLOW', 'h', actor)

    def clip(self, actor, slow=False, wait=True):
        return self.op('CLIP', 'hbb', actor, int(slow), int(wait))

    def scene(self, scene, x, y, facing=1, carry=False):
        return self.op('SCENE', 'bhhbb', scene, x, y, facing, int(carry))

    def screen(self, screen=11):
        return self.op('SCREEN', 'b', screen)

    def save(self):
        return self.op('SAVE')

    def wait(self, frames):
        return self.op('WAIT', 'B', frames)

    def effect(self, kind, frames):
        return self.op('EFFECT', 'bB', kind, frames)

    def lock(self, on=True):
        return self.op('LOCK', 'b', int(on))

    def build(self):
        labels, pos = {}, 0
        for p in self.parts:
            if isinstance(p, tuple):
                if p[0] == 'label':
                    labels[p[1]] = pos
                else:
                    pos += 2
            else:
                pos += len(p)
        out = bytearray()
        for p in self.parts:
            if not isinstance(p, tuple):
                out += p
            elif p[0] == 'ref':
                out += struct.pack('>h', labels[p[1]])
        return bytes(out)


class Scene:
    def __init__(self):
        self.scripts = []   # [[(condition bytes, Code), ...], ...]
        self.texts = []     # markup strings

    def code(self):
        return Code(self)

    def text(self, markup):
        if markup not in self.texts:
            self.texts.append(markup)
        return self.texts.index(markup)

    def add(self, *pages):
        """pages: (condition terms (bytes), Code); returns the script number (record field 5)."""
        self.scripts.append(list(pages))
        return len(self.scripts) - 1

    def block(self):
        b = Bin().short(len(self.scripts))
        for pages in self.scripts:
            b.byte(len(pages))
            for cond, code in pages:
                data = code.build()
                b.short(len(cond)).raw(cond).short(len(data)).raw(data)
        b.short(len(self.texts))
        for markup in self.texts:
            plain, signs = parse_text(markup)
            b.utf(plain).short(len(signs)).shorts(signs)
        return b


# ---- global tables ----
# switches 22 (second hero allowed), 47/48 (skills 2 and 3) are kept; 38..46 (the lamps and lock
# targets of TriggerEntity, 38 + attribute 2) and 56..63 (scratch) are cleared on entering a scene.
SCENE_SWITCHES = list(range(38, 47)) + list(range(56, 64))

# (name, description); HeroPlayer.updateRating drives task 15 from the cooking level
TASKS = [('寻找药草', '山寨的村民需要三株药草。'),
         ('山道的强盗', '赶走梁山山道上的强盗。'),
         ('送信', '把信交给石碣村的村长。'),
         ('收集狼牙', '山寨的猎户需要三颗狼牙。')] + [('', '')] * 11 + [('磨练厨艺', '把厨艺提升到10级后回去找厨师。')]


def scene0():
    s = Scene()
    scene0_villagers(s)
    scene0_guide(s)
    return s


# scene 0's villagers: switch 30 = the intro has run, variable 30 = talks with the elder, task 3 = the hunter's
INTRO_SWITCH, ELDER_VAR, HUNTER_TASK = 30, 30, 3


def scene0_villagers(s):
    """Scene 0's villager scripts (MainCanvas state 16: dialogs, the question, pans, clips, tasks, the
    shop and the save point), numbered as world.VILLAGER_SCRIPT (the records of world.scene0_villagers)."""
    from gen.world import VILLAGER_ID, VILLAGER_SCRIPT
    from gen.items import EQUIPMENT, POTION, WOLF_FANG
    fang = len(EQUIPMENT) + WOLF_FANG             # HeroPlayer.countItem numbers stacked items after equipment
    talk_task = lambda v: TALK + task(HUNTER_TASK, v)
    scripts = dict(
        elder=[(TALK, s.code()
                .dialog('{a2}勇士，欢迎来到{s1}梁山山寨{/s}！|寨里的人都很和善，有事尽管找他们。|出门在外，千万小心。', portrait=9)
                .var(ELDER_VAR, 1, add=True)
                .dialog('{s3}东边{/s}是下山的路。', box=1)
                .pan(900, 200, 24)
                .dialog('从那里可以去梁山山道。', box=2)
                .pan_actor(HERO, 24)
                .show(VILLAGER_ID['woman'])
                .end())],
        woman=[(TALK, s.code()
                .move(SELF, 370, 287, -1)
                .question(0)
                .if_not(answer(0, 0), 'no')
                .dialog('太好了！我先去山道上等你。', portrait=4)
                .clip(SELF, wait=False)
                .end()
                .label('no').if_not(answer(0, 1), 'later')
                .dialog('那我不打扰你了。', portrait=4)
                .follow(SELF).slide(SELF, -24, 0, 2).follow(NOBODY)
                .end()
                .label('later').dialog('想好了再来找我。', box=1)
                .end())],
        hunter=[(TALK, s.code()
                 .dialog('{a2}我是山里的猎户。|能帮我收集三颗{s2}狼牙{/s}吗？', portrait=6)
                 .task(HUNTER_TASK, 1).end()),
                (talk_task(1), s.code().dialog('狼牙还不够三颗。', portrait=6).end()),
                (task(HUNTER_TASK, 1) + item(fang, 3), s.code().task(HUNTER_TASK, 99).end()),
                (talk_task(99), s.code()
                 .dialog('太好了，正是三颗狼牙！这些是你的酬劳。', portrait=6)
                 .take(WOLF_FANG, 3).money(200).exp(50).give(1, POTION, 2)
                 .task(HUNTER_TASK, 100)
                 .dialog('我再去山里看看。', box=1)
                 .show(SELF, False)
                 .end()),
                (talk_task(100), s.code().dialog('多谢你了，勇士。', portrait=6).end())],
        shop=[(TALK, s.code()
               .dialog('欢迎光临！看看有什么需要的。', portrait=5)
               .screen(11)
               .dialog('欢迎再来！', box=1)
               .end())],
        save=[(TALK, s.code()
               .sequence(SELF, 6, loops=2)
               .save()
               .dialog('{s2}进度已保存{/s}。', box=1)
               .end())],
        exit=[(TALK, s.code().scene(1, 48, 287, 1))],
        guide=[(b'', s.code()),
               (switch(INTRO_SWITCH, 0), s.code().switch(INTRO_SWITCH, 1).clip(SELF).wait(9).end_once())])
    for name in VILLAGER_SCRIPT:
        assert s.add(*scripts[name]) == VILLAGER_SCRIPT[name], name


def scene1_exit():
    """Scene 1: script 0, the exit back to scene 0 (world.scene1_exit)."""
    s = Scene()
    s.add((TALK, s.code().scene(0, 928, 287, 0)))
    return s


OBJECT_SCRIPTS = {}     # script numbers of scene 0's map objects (world.scene0_objects reads them)


def scene0_guide(s):
    """The guide: touch + fire opens the selection mode (scene 17) at its first target; the script
    goes on there (carry) and enables targets 0 and 2 (switches 38 and 40, cleared on entering)."""
    OBJECT_SCRIPTS['guide'] = s.add((TALK, s.code().scene(17, 40, 160, carry=True).switch(38).switch(40).end()))


def scene17_scripts():
    """Scene 17 (selection mode): fire on lock target 0 goes to scene 0 at x 1000, on target 2 to its start."""
    s = Scene()
    s.add((TALK, s.code().scene(0, 1000, 287).end()))
    s.add((TALK, s.code().scene(0, 40, 287).end()))
    return s


def write(res_dir):
    scenes = [scene0(), scene1_exit()] + [Scene() for _ in range(SCENES - 2)]
    scenes[17] = scene17_scripts()

    g = Bin().short(SWITCHES)
    for i in range(SWITCHES):
        g.byte(2 if i in SCENE_SWITCHES else 0)
    g.short(VARIABLES).short(len(TASKS))
    for name, text in TASKS:
        g.utf(name).utf(text)

    blocks = [s.block() for s in scenes]
    out = Bin().short(len(blocks))
    pos = 2 + 4 * len(blocks) + len(g)
    for b in blocks:
        out.int(pos)
        pos += len(b)
    out.raw(g.data)
    for b in blocks:
        out.raw(b.data)
    write_file(os.path.join(res_dir, 'bin', 'script.bin'), out.data)
