/*
 * Interprets per-scene event scripts. init reads the global switch types, variable count and task
 * texts once. load reads one scene's script pages, page conditions and dialog texts. startScript
 * picks the last page whose conditions hold, makes it current and switches to state 16. In that
 * state update calls run repeatedly, one command per call, until a command ends the script,
 * changes state, sets a wait or blocks. Each command advances pc before handing control elsewhere,
 * so execution resumes after it when state 16 returns. Conditions read, and commands write, the
 * shared static switches, variables and task states, and SEQUENCE and SLIDE keep actor counters
 * that updateSequence and updateSlide poll.
 */
package unnamed;

import java.io.DataInputStream;

/**
 * 事件脚本。数据在 /bin/script.bin (tools/gen/script.py 生成):
 *
 * <pre>
 * short sceneCount; int offset[sceneCount]   各场景块在文件中的位置
 * short switchCount; byte switchTypes[switchCount]   0 一直保留, 2 进入场景时清零
 * short variableCount
 * short taskCount; taskCount x {UTF 名称, UTF 说明}
 * 场景块: short scriptCount; 每个脚本: byte pageCount; 每页: short n, byte 条件[n]; short n, byte 命令[n]
 *         short textCount; 每段对话: UTF 文字; short n; short[n] 记号, 每个 3 项: 字序号, 种类, 参数
 *         (种类 0 换行, 1 说话者播放动画 参数-1, 2 ActorTypes.textStyles[参数] 的颜色字体, 3 恢复)
 * </pre>
 *
 * 角色记录第 5 项是脚本号。脚本有若干页, 从最后一页往前找第一页条件成立的执行(该页命令为空则什么也不做)。
 * 条件是若干 6 字节的项(全部成立才算成立, 没有项 = 角色一激活就开始):
 * byte 种类, byte 比较(0 ==, 1 !=, 2 >=, 3 <), short a, short b
 * <pre>
 * 0 switches[a] ? b    1 variables[a] ? b    2 taskStates[a] ? b    3 ActorTypes.answers[a] ? b
 * 4 金钱 ? b           5 物品 a 的数量(HeroPlayer.countItem) ? b
 * 6 主角碰到角色       7 主角碰到角色并按确定键     8 主角与角色相距 |dx| <= a, |dy| <= b
 * </pre>
 * 命令(s = short, b = byte; 角色号: -1 无, -2 脚本所属角色, 0 主角; 跳转目标是命令数组中的位置):
 * <pre>
 *  0 END                          结束, 角色以后可再次触发
 *  1 END_ONCE                     结束, 角色重新激活前不再触发
 *  2 JUMP s:目标
 *  3 IF 条件项(6) s:目标          条件不成立时跳转
 *  4 DIALOG s:说话者 b:框 b:左右 b:头像 s:对话号   -> 状态 15 (dialogState 框: 0/3 下方, 1 中间,
 *                                2 不显示自动翻页; dialogMode 头像 0 左/1 右; dialogId 头像动作, -1 无)
 *  5 QUESTION b:问题组            -> 状态 18, 答案在 ActorTypes.answers[组]
 *  6 SWITCH s:号 b:值
 *  7 VAR s:号 b:方式(0 设为, 1 加上) s:值
 *  8 TASK s:任务 b:状态           0 无, 1..98 进行中, 99 完成未提交, 100 已提交
 *  9 MONEY s:增减
 * 10 EXP s:经验
 * 11 GIVE b:种类(0 装备, 1 物品) s:编号 b:个数
 * 12 TAKE s:物品编号 b:个数
 * 13 SHOW s:角色 b:显示(1)/隐藏(0)
 * 14 MOVE s:角色 s:x s:y b:朝向(1 右, -1 左, 0 不变)
 * 15 SEQUENCE s:角色 b:动画(>0) b:延时 b:次数 b:播完恢复原动画 b:等待
 * 16 SLIDE s:角色 s:dx s:dy b:每帧像素 b:等待
 * 17 PAN s:x s:y b:每帧像素      镜头中心移到(x, y)            -> 状态 17
 * 18 PAN_ACTOR s:角色 b:每帧像素                                 -> 状态 17
 * 19 FOLLOW s:角色               镜头跟随角色(-1 主角)
 * 20 CLIP s:控制角色 b:慢放 b:等待   播放该角色所在的剧情轨迹; 等待: 状态 19(可慢放), 否则在游戏中播放
 * 21 SCENE b:场景 s:x s:y b:朝向(1 右, 0 左) b:继续    换场景; 继续 = 载入后在新场景接着执行
 * 22 SCREEN b:界面               ForgeScreen 界面(11 商店), 离开后回到脚本 -> 状态 20
 * 23 SAVE                        存档
 * 24 WAIT b:帧数
 * 25 EFFECT b:种类(0 闪白, 1 震动) b:帧数
 * 26 LOCK b:开关                 scriptsLocked: 为 1 时角色不触发脚本
 * </pre>
 * 等待的命令把游戏交给对应状态, 回到状态 16 时接着执行; SEQUENCE/SLIDE 等待时回到游戏(状态 4),
 * 动作结束时 MainCanvas.updateActorsPhase 切回 16 (current.blocking); 这些角色须一直在场(在镜头内或标志 4)。
 */
public final class Battle {
    /**
     * The execution context of one running script page. pc indexes into code, blocking is set by
     * waitInPlay, and keep marks a script that survives a scene change.
     */
    public static final class Script {
        public boolean blocking;    // 在等待角色的动作/推动结束
        byte[] code;
        int pc;
        Actor actor;                // 触发的角色(换场景后为 null)
        int actorId;
        int wait;                   // WAIT 剩余帧数
        boolean keep;               // 换场景后继续
    }

    /**
     * Has the same length as switchTypes. The values are not reset by load, so they persist across
     * scenes.
     */
    public static byte[] switches;
    public static byte[] switchTypes;
    public static short[] variables;
    public static byte[] taskStates;
    public static String[] taskTexts;   // 每个任务两项: 名称, 说明
    /**
     * Parallel to conditions: scripts[i][p] is the command array run when conditions[i][p] holds.
     */
    public static byte[][][] scripts;   // [脚本][页] 命令
    public static byte[][][] conditions; // [脚本][页] 条件
    public static String[] dialogTexts;
    public static short[][] dialogSigns;
    public static Script current;
    /**
     * While this is false, update's next call resets blocking and keep on the current script and
     * then sets it true.
     */
    public static boolean active;       // 本次进入状态 16 后已接手
    public static boolean scriptsLocked;
    public static int sequenceTime;       // 非 0: 有角色在播放 SEQUENCE
    public static int slideTime;        // 非 0: 有角色在被推动
    public static int sequencingActors;
    public static int pushingActors;
    /**
     * Holds at most 8 actors. A SLIDE beyond that still counts in pushingActors, but updateSlide
     * does not zero that actor's velocity.
     */
    private static Actor[] pushed = new Actor[8];
    private static int pushedCount;

    private static DataInputStream open() {
        return new DataInputStream("".getClass().getResourceAsStream("/bin/script.bin"));
    }

    /** 读全局表, 建开关/变量/任务状态 */
    public static final void init() {
        try {
            DataInputStream in = open();
            // Skips the scene offset table (4 bytes per int offset), because only the global
            // tables that follow it are needed here.
            in.skipBytes(in.readShort() * 4);
            switchTypes = new byte[in.readShort()];
            in.readFully(switchTypes);
            switches = new byte[switchTypes.length];
            variables = new short[in.readShort()];
            int n = in.readShort();
            taskStates = new byte[n];
            // Two strings per task, so task t's name is at 2t and its description at 2t+1.
            taskTexts = new String[n * 2];
            for (int i = 0; i < n * 2; i++) {
                taskTexts[i] = in.readUTF();
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 读一个场景的脚本、条件和对话 */
    public static final void load(int scene) {
        // Only a script flagged to continue after a scene change survives the load.
        if (current != null && !current.keep) {
            current = null;
        }
        // The counters, the pushed list and the lock are reset so that waits from the previous
        // scene do not carry over.
        sequencingActors = 0;
        pushingActors = 0;
        pushedCount = 0;
        scriptsLocked = false;
        try {
            DataInputStream in = open();
            int count = in.readShort();
            int offset = 0;
            for (int i = 0; i < count; i++) {
                int v = in.readInt();
                if (i == scene) {
                    offset = v;
                }
            }
            // Offsets count from the file start, so the already-read count short and 4 bytes per
            // offset are subtracted. With 3 scenes and offset 40, 26 bytes are skipped.
            in.skipBytes(offset - 2 - 4 * count);
            int n = in.readShort();
            scripts = new byte[n][][];
            conditions = new byte[n][][];
            for (int i = 0; i < n; i++) {
                // The page count is a signed byte.
                int pages = in.readByte();
                scripts[i] = new byte[pages][];
                conditions[i] = new byte[pages][];
                for (int p = 0; p < pages; p++) {
                    conditions[i][p] = new byte[in.readShort()];
                    in.readFully(conditions[i][p]);
                    scripts[i][p] = new byte[in.readShort()];
                    in.readFully(scripts[i][p]);
                }
            }
            n = in.readShort();
            dialogTexts = new String[n];
            dialogSigns = new short[n][];
            for (int i = 0; i < n; i++) {
                dialogTexts[i] = in.readUTF();
                dialogSigns[i] = new short[in.readShort()];
                for (int k = 0; k < dialogSigns[i].length; k++) {
                    dialogSigns[i][k] = in.readShort();
                }
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 角色激活时: 可重新触发; 本场景没有的脚本号作废 */
    public static final void initScript(Actor actor) {
        // Clearing collided lets an actor whose script ended with END_ONCE trigger again after it
        // is reactivated.
        actor.collided = false;
        // skillId holds the actor's script number. A number past this scene's script table becomes
        // -1.
        if (scripts == null || actor.skillId >= scripts.length) {
            actor.skillId = -1;
        }
    }

    /** 角色的脚本: 最后一页条件成立的开始执行(状态 16), 并设 actor.collided */
    public static final void startScript(Actor actor) {
        // Precondition: skillId is a valid index into scripts; initScript turns out-of-range
        // values into -1.
        byte[][] pages = scripts[actor.skillId];
        // Pages are scanned from last to first, and the first page whose conditions hold wins. If
        // that page has no commands, the method returns without starting anything and does not try
        // earlier pages. If no page matches, nothing happens.
        for (int p = pages.length - 1; p >= 0; p--) {
            if (test(conditions[actor.skillId][p], actor)) {
                if (pages[p].length > 0) {
                    Script s = new Script();
                    s.code = pages[p];
                    s.actor = actor;
                    s.actorId = actor.objectId;
                    current = s;
                    actor.collided = true;
                    MainCanvas.setState(16);
                }
                return;
            }
        }
    }

    private static boolean test(byte[] c, Actor actor) {
        // Each term is 6 bytes, and all must hold. An empty condition array holds at once.
        for (int i = 0; i < c.length; i += 6) {
            if (!term(c, i, actor)) {
                return false;
            }
        }
        return true;
    }

    private static boolean term(byte[] c, int i, Actor actor) {
        // a and b are signed 16-bit values.
        int a = shortAt(c, i + 2);
        int b = shortAt(c, i + 4);
        int v;
        HeroPlayer hero = MainCanvas.hero;
        switch (c[i]) {
            case 0: v = switches[a]; break;
            case 1: v = variables[a]; break;
            case 2: v = taskStates[a]; break;
            case 3: v = ActorTypes.answers[a]; break;
            case 4: v = hero.stats[14]; break;
            case 5: v = hero.countItem(a); break;
            case 6: return actor != null && touches(actor);
            case 7: return actor != null && touches(actor) && InputState.isPressed(16384);
            // Any kind of 8 or above is the distance test. Positions are fixed point with 8
            // fraction bits, so >> 8 gives pixels: a dx of 0x0A00 is 10 pixels, which is compared
            // with a.
            default:
                return actor != null && Math.abs((hero.posX - actor.posX) >> 8) <= a
                        && Math.abs((hero.posY - actor.posY) >> 8) <= b;
        }
        switch (c[i + 1]) {
            case 0: return v == b;
            case 1: return v != b;
            case 2: return v >= b;
            // Any comparison code of 3 or above acts as <.
            default: return v < b;
        }
    }

    // 主角身体框与角色身体框(没有动画的角色用记录里的激活框)相交
    private static boolean touches(Actor actor) {
        if (actor.animation != null) {
            return actor.overlapsWith(MainCanvas.hero);
        }
        MainCanvas.hero.getBoxWorld(1, Actor.boxA);
        return GameUtils.rectsIntersect(Actor.boxA, Actor.copyBoxOf(actor.objectId, Actor.boxB));
    }

    private static int shortAt(byte[] c, int i) {
        // Big-endian signed short: the high byte keeps its sign and the low byte is masked. Bytes
        // 0xFF, 0xFE give -2.
        return (c[i] << 8) | (c[i + 1] & 0xff);
    }

    /** 说话的角色(没有或不在场为 null) */
    public static final Actor speakerOf(short npc) {
        // A negative slot means the actor record is not currently active.
        if (npc < 0 || MainCanvas.actorSlot[npc] < 0) {
            return null;
        }
        return MainCanvas.actors[MainCanvas.actorSlot[npc]];
    }

    /** 进行中的任务(状态 1..99) */
    public static final int[] getActiveTaskIds() {
        // The first pass counts and the second fills, so the returned array has the exact size.
        // State 99 (completed but not submitted) is included.
        int n = 0;
        for (int i = 0; i < taskStates.length; i++) {
            if (taskStates[i] > 0 && taskStates[i] < 100) {
                n++;
            }
        }
        int[] ids = new int[n];
        n = 0;
        for (int i = 0; i < taskStates.length; i++) {
            if (taskStates[i] > 0 && taskStates[i] < 100) {
                ids[n++] = i;
            }
        }
        return ids;
    }

    /** 推动还在进行; 全部结束时停下被推的角色 */
    public static final boolean updateSlide() {
        if (pushingActors > 0) {
            return true;
        }
        // Once no actor is being pushed, the recorded actors get zero velocity and the list is
        // emptied.
        slideTime = 0;
        while (pushedCount > 0) {
            Actor a = pushed[--pushedCount];
            a.velX = 0;
            a.velY = 0;
        }
        return false;
    }

    /** 角色的 SEQUENCE 还在播放 */
    public static final boolean updateSequence() {
        if (sequencingActors > 0) {
            return true;
        }
        sequenceTime = 0;
        return false;
    }

    /** 状态 16: 执行当前脚本直到某条命令等待; 没有脚本时回到游戏 */
    public static final void update() {
        Script s = current;
        if (s == null) {
            // With no script, control returns to play (state 4).
            MainCanvas.setState(4);
            return;
        }
        if (!active) {
            active = true;
            s.blocking = false;
            s.keep = false;
            // Runs only on the first call after entering state 16.
            if (UiManager.slowScript) { // 慢放的过场已结束
                UiManager.slowScript = false;
                Config.slowMotion = false;
            }
        }
        // WAIT uses up one frame per call while actor animations keep ticking. Commands resume on
        // the call after the counter reaches 0.
        if (s.wait > 0) {
            s.wait--;
            MainCanvas.tickActorAnims();
            return;
        }
        // Commands that neither change state, wait nor block (jumps, switches, variables, items)
        // run back to back within the same frame.
        while (current == s && MainCanvas.state == 16 && s.wait == 0 && !s.blocking) {
            run(s);
        }
    }

    private static int actorId(Script s, int id) {
        return id == -2 ? s.actorId : id;
    }

    private static void run(Script s) {
        byte[] c = s.code;
        int pc = s.pc;
        HeroPlayer hero = MainCanvas.hero;
        int op = c[pc];
        // The id is computed for DIALOG and ops 13 to 20, where -2 maps to the triggering actor.
        // PAN (17) does not use it.
        int id = op >= 13 && op <= 20 || op == 4 ? actorId(s, shortAt(c, pc + 1)) : -1; // 命令里的角色号
        Actor a;
        switch (op) {
            case 0:
            case 1:
                current = null;
                // END clears collided so the actor can trigger again; END_ONCE leaves it set.
                if (op == 0 && s.actor != null) {
                    s.actor.collided = false;
                }
                MainCanvas.setState(4);
                return;
            case 2:
                s.pc = shortAt(c, pc + 1);
                return;
            case 3:
                // The IF term occupies pc+1 to pc+6 and the jump target pc+7 and pc+8. When the
                // term holds, execution falls through to pc+9.
                s.pc = term(c, pc + 1, s.actor) ? pc + 9 : shortAt(c, pc + 7);
                return;
            case 4:
                s.pc = pc + 8;
                MainCanvas.dialogNpcId = (short) id;
                MainCanvas.dialogState = c[pc + 3];
                MainCanvas.dialogMode = c[pc + 4];
                MainCanvas.dialogId = c[pc + 5];
                MainCanvas.dialogSlot = (short) shortAt(c, pc + 6);
                MainCanvas.setState(15);
                return;
            case 5:
                s.pc = pc + 2;
                MainCanvas.dialogSet = c[pc + 1];
                MainCanvas.setState(18);
                return;
            case 6:
                s.pc = pc + 4;
                switches[shortAt(c, pc + 1)] = c[pc + 3];
                return;
            case 7:
                s.pc = pc + 6;
                // Mode 1 adds to the current value; any other mode sets it. The result is
                // truncated to a short, so 30000 plus 5000 wraps to -30536.
                variables[shortAt(c, pc + 1)] = (short) ((c[pc + 3] == 1 ? variables[shortAt(c, pc + 1)] : 0) + shortAt(c, pc + 4));
                return;
            case 8:
                s.pc = pc + 4;
                taskStates[shortAt(c, pc + 1)] = c[pc + 3];
                return;
            case 9:
                s.pc = pc + 3;
                hero.addEnergy(shortAt(c, pc + 1));
                return;
            case 10:
                s.pc = pc + 3;
                hero.addExp(shortAt(c, pc + 1));
                return;
            case 11:
                s.pc = pc + 5;
                // The count byte is signed, so 0 or a negative count gives nothing. The float text
                // is shown only for the first item.
                for (int k = 0; k < c[pc + 4]; k++) {
                    Equipment e = Equipment.create(c[pc + 1], (short) shortAt(c, pc + 2));
                    if (c[pc + 1] == 0) {
                        hero.addEquip(e);
                    } else {
                        hero.addStackItem(e);
                    }
                    if (k == 0) {
                        hero.addFloatText(0, e.getName(), (byte) 0);
                    }
                }
                return;
            case 12:
                s.pc = pc + 4;
                // The item number is combined with 0x1000 before the call.
                hero.discardStackItem(0x1000 | shortAt(c, pc + 1), c[pc + 3]);
                return;
            case 13:
                s.pc = pc + 4;
                show(id, c[pc + 3] != 0);
                return;
            case 14: {
                s.pc = pc + 8;
                int x = shortAt(c, pc + 3);
                int y = shortAt(c, pc + 5);
                int f = c[pc + 7];
                // Writes the new coordinates into record fields 8 and 9, so they hold even while
                // the actor is inactive. A present actor is also moved directly.
                Actor.writeStatusOf(id, (short) 8, x);
                Actor.writeStatusOf(id, (short) 9, y);
                if (f != 0) {
                    int flags = ActorTypes.actorData[ActorTypes.actorOffsets[id] + 2];
                    // Bit 1 of the record flags is set for left (f < 0) and cleared for right (f >
                    // 0).
                    Actor.writeStatusOf(id, (short) 2, f < 0 ? flags | 1 : flags & ~1);
                }
                if (MainCanvas.actorSlot[id] >= 0) {
                    a = MainCanvas.actors[MainCanvas.actorSlot[id]];
                    a.setPosition(x, y);
                    a.setFacing(f);
                }
                return;
            }
            case 15:
                s.pc = pc + 8;
                a = MainCanvas.getActor(id);
                a.nextAnim = c[pc + 3];
                a.animDelay = c[pc + 4];
                a.loopCount = c[pc + 5];
                a.resumeOnEnd = c[pc + 6] != 0;
                // Saves the current animation so resumeOnEnd can restore it.
                a.resumeAnim = a.animIndex;
                // The counter grows only when an actor goes from inactive to active, so it counts
                // actors rather than commands.
                if (!a.active) {
                    sequencingActors++;
                }
                a.active = true;
                sequenceTime = 1;
                waitInPlay(s, c[pc + 7] != 0);
                return;
            case 16: {
                s.pc = pc + 9;
                int dx = shortAt(c, pc + 3);
                int dy = shortAt(c, pc + 5);
                // The speed byte becomes fixed point, and each axis moves at full speed in dx's or
                // dy's direction. For dx -20 and speed 2, velX is -512 and slideX is 20*256+512 =
                // 5632.
                int speed = c[pc + 7] << 8;
                a = MainCanvas.getActor(id);
                a.velX = dx > 0 ? speed : dx < 0 ? -speed : 0;
                a.velY = dy > 0 ? speed : dy < 0 ? -speed : 0;
                a.accX = 0;
                a.accY = 0;
                a.slideX = (Math.abs(dx) << 8) + speed; // Actor.updateSlide 在剩余量减到 0 的那一帧不再移动
                a.slideY = (Math.abs(dy) << 8) + speed;
                // Counted once per actor, as with sequencingActors.
                if (!a.sliding) {
                    pushingActors++;
                }
                a.sliding = true;
                slideTime = 1;
                if (pushedCount < pushed.length) {
                    pushed[pushedCount++] = a;
                }
                waitInPlay(s, c[pc + 8] != 0);
                return;
            }
            case 17:
                s.pc = pc + 6;
                // Target coordinates are converted to fixed point, and the per-frame speed is
                // stored in cameraZoom scaled by 256.
                MainCanvas.targetX = shortAt(c, pc + 1) << 8;
                MainCanvas.targetY = shortAt(c, pc + 3) << 8;
                MainCanvas.cameraZoom = c[pc + 5] << 8;
                MainCanvas.setState(17);
                return;
            case 18:
                s.pc = pc + 4;
                a = MainCanvas.getActor(id);
                MainCanvas.targetX = a.posX;
                MainCanvas.targetY = a.posY;
                MainCanvas.cameraZoom = c[pc + 3] << 8;
                MainCanvas.setState(17);
                return;
            case 19:
                s.pc = pc + 3;
                Camera.target = id < 0 ? null : MainCanvas.getActor(id);
                if (Camera.target != null && Camera.target.fallbackFlags == 0) { // 镜头标志: 同主角的取景
                    Camera.target.fallbackFlags = MainCanvas.hero.fallbackFlags;
                }
                return;
            case 20:
                s.pc = pc + 5;
                MainCanvas.getActor(id).selectAsTarget();
                // State 19 is entered only when a clip is selected (curClip >= 0) and the wait
                // byte is set; otherwise the clip plays during normal play.
                if (MainCanvas.curClip >= 0 && c[pc + 4] != 0) {
                    UiManager.slowScript = c[pc + 3] != 0;
                    Config.slowMotion = UiManager.slowScript;
                    MainCanvas.setState(19);
                }
                return;
            case 21:
                s.pc = pc + 8;
                // A continuing script drops its link to the triggering actor, which does not exist
                // in the next scene; otherwise the script ends here.
                if (c[pc + 7] != 0) {
                    s.keep = true;
                    s.actor = null;
                    s.actorId = -1;
                } else {
                    current = null;
                }
                MainCanvas.enterScene(c[pc + 1], shortAt(c, pc + 2), shortAt(c, pc + 4), c[pc + 6], s.keep);
                return;
            case 22:
                s.pc = pc + 2;
                MainCanvas.setState(20);
                ForgeScreen.setScreen(c[pc + 1]);
                return;
            case 23:
                s.pc = pc + 1;
                SaveStore.save("EVIL_HUNTER2_GAME", 1);
                return;
            case 24:
                s.pc = pc + 2;
                // The frame count is read unsigned, from 0 to 255.
                s.wait = c[pc + 1] & 0xff;
                return;
            case 25:
                s.pc = pc + 3;
                UiManager.effectKind = c[pc + 1];
                UiManager.effectTimer = c[pc + 2] & 0xff;
                UiManager.effectFrame = 0;
                return;
            default: // 26
                s.pc = pc + 2;
                // Reached for op 26 and for any other unknown op, which reads one argument byte.
                scriptsLocked = c[pc + 1] != 0;
        }
    }

    // SEQUENCE/SLIDE: 等待时回到游戏, 动作结束后 MainCanvas 切回状态 16
    private static void waitInPlay(Script s, boolean wait) {
        // Without wait, the script goes on to its next command in the same frame.
        if (wait) {
            s.blocking = true;
            MainCanvas.setState(4);
        }
    }

    // 显示: 清记录的隐藏标志(2), 立即建出角色; 隐藏: 移除在场的角色或在记录上设隐藏标志
    private static void show(int id, boolean visible) {
        // Bit 2 of record field 2 marks the record as hidden.
        int flags = ActorTypes.actorData[ActorTypes.actorOffsets[id] + 2];
        short slot = MainCanvas.actorSlot[id];
        if (visible) {
            Actor.writeStatusOf(id, (short) 2, flags & ~2);
            // A present actor with these flags is deactivated and unlinked, so that getActor below
            // builds a fresh one.
            if (slot >= 0 && MainCanvas.actors[slot].hasFlag(0x80000080)) {
                Actor gone = MainCanvas.deactivateActor(slot);
                if (gone != null) {
                    gone.unlink();
                }
            }
            if (MainCanvas.actorSlot[id] < 0) {
                // Called only to create and activate the actor; the returned instance is not
                // needed.
                MainCanvas.getActor(id);
            }
        } else if (slot >= 0) {
            // A present actor is removed through remove(false); only an absent actor gets the
            // hidden bit written to its record.
            MainCanvas.actors[slot].remove(false);
        } else {
            Actor.writeStatusOf(id, (short) 2, flags | 2);
        }
    }
}
