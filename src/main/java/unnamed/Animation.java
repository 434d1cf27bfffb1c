package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * 播放一个动画集 (Animation2) 的一个动作: 在某位置、某朝向上逐帧推进并绘制.
 *
 * <p>动画集的数据 (Animation2 各数组的含义, 由 tools/gen/anim.py 写出; 坐标都相对于播放位置,
 * 向右为正, 朝右时的值; 朝左时 x 取反):</p>
 * <pre>
 * 部件槽 (slot)   frameCount = 槽数; ids[slot] = 槽的默认部件号 (Animation2.parts 的下标);
 *                 partIndices[slot][k] = 外观号 (装备给出的号, HeroPlayer.setSuitSlot 写入
 *                 suit[slot] 的高字节), partLinks[slot][k] = 该外观用的部件号;
 *                 currentIds[slot] = 本次绘制用的部件号 (draw 按 suit 选定, getPart 取用).
 * 动作            indices[a] = 首帧号 &lt;&lt; 16 | 重复次数 &lt;&lt; 8 | 帧数 (重复次数 255 = 无限循环,
 *                 0 = 播放一次后停在末帧); indices[indexCount - 1] = 动画集标志 (1 = 世界坐标,
 *                 绘制时减去镜头位置; 0 = 屏幕坐标: HUD, 头像, 图标, 界面).
 * 帧 (全集统一编号 k, keyCount = pointCount = rectCount = 帧总数)
 *   keyframes[5k..5k+4]   时长 (tick), vx, vy, ax, ay (像素/tick, 播放动作时作为角色的初速度
 *                         和加速度, Actor.applyFrameOffsets)
 *   quadsA[8k..8k+7]      身体框 x1,y1,x2,y2 与攻击框 x1,y1,x2,y2 (无攻击框时全 0); quadCountA = 2 * 帧数
 *   pointData[2k], [2k+1] 效果点 x, y
 *   pointFlags[k]         1 = 攻击帧 (isHitFrame)
 *   rectOffsets[k]        攻击数据: 受击者动作 &lt;&lt; 24 | 定帧 tick &lt;&lt; 16 | 推动像素 (有符号) &lt;&lt; 8 | 伤害加值
 *   pointStart[k] .. pointStart[k + 1] - 1   本帧的图块 (pointStart[帧总数] = 图块总数)
 * 图块            quadsB[4p..4p+3] = 部件号 (所在槽的默认部件号), x, y (图片左上角), 标志 (1 = 水平翻转)
 * lineA/lineB/lineStart, polyData  不用 (写为空)
 * </pre>
 *
 * <p>状态标志: 4 = 动作已播完 (每播完一遍置位; 停在末帧时每次 update 都置位);
 * 8 = 停止: 播完后停在末帧不再重复 (播放一次的动作播完时自动置位, 也可由调用者设置).</p>
 */
public final class Animation {

    public Animation2 sprite;
    public int posX, posY;
    public int action = -1;
    public int frame; // 动作内的帧号
    public int timer; // 当前帧已经过的 tick
    public int holdTicks; // 当前帧再定住的 tick (受击/击中时的停顿)
    public int loops; // 剩余重复次数, -1 为无限
    public int drawMode; // 0 屏幕坐标, 1 世界坐标
    public int facing = 1;
    // 0-3 身体框, 4-7 攻击框, 8-9 效果点 (相对位置, 已按朝向翻转)
    public short[] boxes = new short[10];

    private int status;
    private int first; // 当前动作的首帧 (全集编号)
    private int count; // 当前动作的帧数
    private final byte[] offsets = new byte[4];

    public Animation(Animation2 sprite, int x, int y) {
        this(sprite, x, y, 0);
    }

    public Animation(Animation2 sprite, int x, int y, int action) {
        this.sprite = sprite;
        posX = x;
        posY = y;
        if (sprite != null) {
            // The flags entry after the last action decides whether draw subtracts the camera
            // position.
            drawMode = sprite.indices[sprite.indexCount - 1] & 1;
            play(action);
        }
    }

    public final boolean hasFlag(int flag) {
        return (status & flag) == flag;
    }

    public final void setFlag(int flag) {
        status |= flag;
    }

    public final void clearFlag(int flag) {
        status &= ~flag;
    }

    /** 清除标志; 清除已停在末帧的动作的 4 时, 动作从首帧重新播放 */
    public final void setStatus(int flags) {
        // Only a stopped action is rewound. 8 stays set unless flags includes it, so the replay
        // stops at its last frame again.
        if ((flags & 4) != 0 && (status & 8) != 0 && count > 0) {
            enterFrame(0);
        }
        status &= ~flags;
    }

    /** 从首帧播放动作 a (动画集里没有的动作抛出 ArrayIndexOutOfBoundsException) */
    public final void play(int a) {
        // The last entry of indices holds the set's flags, not an action.
        if (a >= sprite.indexCount - 1) {
            throw new ArrayIndexOutOfBoundsException(a);
        }
        int info = sprite.indices[a];
        action = a;
        first = info >>> 16;
        // indices[a] = 0x00120305 gives first frame 18, 3 repeats and 5 frames. A repeat byte of
        // 255 becomes -1, endless.
        loops = (info >> 8 & 0xFF) == 255 ? -1 : info >> 8 & 0xFF;
        count = info & 0xFF;
        // Clears 4 and 8 alike, so a stop set for the previous action does not carry over.
        status = 0;
        holdTicks = 0;
        enterFrame(0);
    }

    /** 推进一个 tick */
    public final void update() {
        if (count == 0 || sprite == null || sprite.keyframes == null) {
            return;
        }
        timer++;
        // timer keeps counting during a hold. The frame ends at the later of its own duration and
        // the end of the hold, not their sum.
        if (holdTicks > 0) {
            holdTicks--;
        } else if (timer >= (sprite.keyframes[(first + frame) * 5] & 0xFF)) {
            if (frame < count - 1) {
                enterFrame(frame + 1);
            } else {
                // A stopped action never resets timer, so every later update sets 4 again.
                status |= 4;
                if ((status & 8) == 0 && loops != 0) {
                    if (loops > 0) {
                        loops--;
                    }
                    enterFrame(0);
                } else {
                    status |= 8;
                }
            }
        }
        // Boxes are rebuilt every tick, so a change of facing shows at the next update.
        loadBoxes();
    }

    public final void draw(Graphics g, short[] suit) {
        Animation2 s = sprite;
        if (count == 0 || s == null || s.keyframes == null) {
            return;
        }
        for (int i = 0; i < s.frameCount; i++) {
            s.currentIds[i] = s.ids[i];
            // The appearance is the high byte of suit[i]; 0 keeps the slot's default part. If
            // several entries match, the last wins. suit needs at least frameCount entries.
            int look = suit == null ? 0 : suit[i] >> 8;
            for (int j = 0; look != 0 && j < s.partIndices[i].length; j++) {
                if (s.partIndices[i][j] == look) {
                    s.currentIds[i] = s.partLinks[i][j];
                }
            }
        }
        int x0 = posX;
        int y0 = posY;
        if (drawMode == 1) {
            x0 -= Camera.posX;
            y0 -= Camera.posY;
        }
        int k = first + frame;
        for (int p = s.pointStart[k]; p < s.pointStart[k + 1]; p++) {
            int q = p << 2;
            Part part = s.getPart(s.quadsB[q]);
            if (part == null) {
                continue;
            }
            part.prepare(true);
            Image img = part.image;
            if (img == null) {
                continue;
            }
            int w = img.getWidth();
            int h = img.getHeight();
            // Facing left inverts each tile's own mirror flag.
            boolean mirror = ((s.quadsB[q + 3] & 1) != 0) != (facing < 0);
            // Facing left reflects the tile about posX: a tile at x 4 and 10 px wide covers x0-14
            // .. x0-4.
            int x = facing < 0 ? x0 - s.quadsB[q + 1] - w : x0 + s.quadsB[q + 1];
            g.drawRegion(img, 0, 0, w, h, mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE,
                    x, y0 + s.quadsB[q + 2], Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void release() {
        // count 0 turns update and draw into no-ops.
        sprite = null;
        count = 0;
    }

    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    /** 跳到当前动作的第 f 帧 */
    public final void setFrame(int f) {
        enterFrame(f);
    }

    /** 显示动作 a 的第 f 帧; stop 非 0 时停在该帧 */
    public final void setFrame(int a, int f, int stop) {
        if (a != action) {
            play(a);
        }
        enterFrame(f);
        if (stop != 0) {
            status |= 8;
            loops = 0;
            // count = f + 1 makes f the last frame, so update holds it. keyOf and getFrameCount
            // still read the whole action from indices.
            count = f + 1;
        }
    }

    public final int getFrameCount(int a) {
        return sprite.indices[a] & 0xFF;
    }

    /** 当前帧的 vx, vy, ax, ay */
    public final byte[] getFrameOffsets() {
        if (count > 0) {
            // Returns the shared buffer; with no action it keeps its previous values.
            System.arraycopy(sprite.keyframes, (first + frame) * 5 + 1, offsets, 0, 4);
        }
        return offsets;
    }

    public final void setBox(int index, int value) {
        boxes[index] = (short) value;
    }

    public final boolean isHitFrame(int a, int f) {
        int k = keyOf(a, f);
        return k >= 0 && (sprite.pointFlags[k] & 1) != 0;
    }

    /** 受击者要播放的动作 */
    public final int hitAnimAt(int a, int f) {
        int k = keyOf(a, f);
        return k < 0 ? 0 : sprite.rectOffsets[k] >> 24 & 0xFF;
    }

    /** 击中后双方定住的 tick */
    public final int hitHoldAt(int a, int f) {
        int k = keyOf(a, f);
        return k < 0 ? 0 : sprite.rectOffsets[k] >> 16 & 0xFF;
    }

    /** 击中时推动的像素 (沿攻击者朝向) */
    public final int pushAt(int a, int f) {
        int k = keyOf(a, f);
        // The byte cast sign-extends: 0xFE reads as -2, a push against the facing.
        return k < 0 ? 0 : (byte) (sprite.rectOffsets[k] >> 8);
    }

    /** 伤害加值 (11 = 攻击者自身后退, Actor.applyOwnPush) */
    public final int hitValueAt(int a, int f) {
        int k = keyOf(a, f);
        return k < 0 ? 0 : sprite.rectOffsets[k] & 0xFF;
    }

    // 动作 a 第 f 帧的全集帧号, 没有则 -1
    private int keyOf(int a, int f) {
        if (sprite == null || sprite.indices == null || a < 0 || a >= sprite.indexCount - 1) {
            return -1;
        }
        int info = sprite.indices[a];
        // Frames past the action's length give -1, so the hit queries return false or 0.
        return f < (info & 0xFF) ? (info >>> 16) + f : -1;
    }

    private void enterFrame(int f) {
        frame = f;
        timer = 0;
        loadBoxes();
    }

    // 由当前帧和朝向算出 boxes
    private void loadBoxes() {
        int k = first + frame;
        short[] q = sprite.quadsA;
        int b = k << 3;
        int ex = sprite.pointData[k << 1];
        if (facing < 0) {
            // Mirroring also swaps x1 and x2 so x1 stays the smaller: 2..10 becomes -10..-2.
            boxes[0] = (short) -q[b + 2];
            boxes[2] = (short) -q[b];
            boxes[4] = (short) -q[b + 6];
            boxes[6] = (short) -q[b + 4];
            boxes[8] = (short) -ex;
        } else {
            boxes[0] = q[b];
            boxes[2] = q[b + 2];
            boxes[4] = q[b + 4];
            boxes[6] = q[b + 6];
            boxes[8] = (short) ex;
        }
        boxes[1] = q[b + 1];
        boxes[3] = q[b + 3];
        boxes[5] = q[b + 5];
        boxes[7] = q[b + 7];
        boxes[9] = sprite.pointData[(k << 1) + 1];
    }
}
