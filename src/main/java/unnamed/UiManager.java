/*
 * Keeps the story-screen interface in static fields: up to four dialog or option panels held as
 * int arrays under integer handles, the cutscene black bars, and one flash or shake effect. Each
 * frame update() advances every panel's open or close step, slides the bars and counts down the
 * effect, moving Camera.posY while shaking. drawBoxes then paints the bars and each panel clipped
 * to its current height, and drawEffects puts the camera back and paints the white flash. boxReady
 * and checkFullRedraw tell callers when an animation is still running and the whole screen must be
 * repainted.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 剧情界面: 对话框/选项框(打开、关闭动画), 过场的上下黑边, 屏幕效果(闪白、震动)。
 * 框用整数句柄表示(boxes 的下标), 调用者存在 mainBox/optionBox 中。
 * 每帧顺序: update() -> 画场景 -> drawBoxes(g) -> drawEffects(g) (见 MainCanvas.drawBackground)。
 */
public final class UiManager {
    // 框的字段
    private static final int X = 0, Y = 1, W = 2, H = 3, SPEED = 4, STYLE = 5, BORDER = 6, STEP = 7, PHASE = 8;
    // 框的阶段
    private static final int OPENING = 0, OPEN = 1, CLOSING = 2;
    private static final int[] PANEL_COLORS = {0x102848, 0x000000}; // 按 boxStyle: 深蓝, 黑
    private static final int[] BORDER_COLORS = {0xD9E2E5, 0xC4CCCE, 0xADC1C7}; // 外到内, 同 MainCanvas.drawBars
    private static final int BAR_HEIGHT = 32; // 过场黑边高度
    private static final int FLASH = 0, SHAKE = 1; // effectKind

    /**
     * Four slots, each null or holding the nine fields indexed by X to PHASE; STEP counts from 0
     * up to SPEED while opening and back down to 0 while closing.
     */
    private static int[][] boxes = new int[4][];
    private static Image[] boxImages = new Image[4]; // 每个框画好的面板, 用时再画
    public static int mainBox = -1;
    public static int optionBox = -1;
    public static boolean boxReady = true;  // 没有正在打开的框
    public static int boxStyle;
    private static int barMode = 2;          // 黑边: 0 滑入, 1 显示, 2 隐藏, 3 滑出
    private static int barHeight;
    public static int effectKind;           // 0 闪白, 1 震动
    public static int effectTimer;          // 效果剩余帧数
    public static int effectFrame;          // 效果已进行的帧数
    private static int shakeY;              // 本帧画场景时镜头的震动偏移
    public static boolean slowScript;       // 过场按 1/3 速度播放(MainCanvas.stepClip)
    public static boolean fullRedraw;

    /** 新建一个框, speed 帧内从中间展开; 返回句柄 */
    public static final int createBox(int x, int y, int w, int h, int speed, int style, int border) {
        int i = 0;
        // Takes the first free slot; with all four slots held the scan runs past the array and
        // throws ArrayIndexOutOfBoundsException.
        while (boxes[i] != null) {
            i++;
        }
        // Speed is raised to at least 1 so the height division in drawBoxes never divides by zero;
        // STEP 0 means the panel starts with no visible height.
        boxes[i] = new int[]{x, y, w, h, Math.max(1, speed), style, border, 0, OPENING};
        boxImages[i] = null;
        boxReady = false;
        return i;
    }

    /** 框收起后消失 */
    public static final void closeBox(int box) {
        // STEP is not reset, so a box closed while half open shrinks from the height it had
        // reached.
        if (box >= 0 && boxes[box] != null) {
            boxes[box][PHASE] = CLOSING;
        }
    }

    /** 框立即消失 */
    public static final void releaseBox(int box) {
        // The -1 kept in mainBox or optionBox when no box exists is ignored, but readiness is
        // still recomputed.
        if (box >= 0) {
            boxes[box] = null;
            boxImages[box] = null;
        }
        boxReady = !anyOpening();
    }

    private static boolean anyOpening() {
        for (int i = 0; i < boxes.length; i++) {
            if (boxes[i] != null && boxes[i][PHASE] == OPENING) {
                return true;
            }
        }
        return false;
    }

    /** 过场黑边: 0 滑入, 3 滑出 */
    public static final void setMode(int mode) {
        barMode = mode;
    }

    /** 场景开始时: 框、黑边、效果都清掉 */
    public static final void reset() {
        for (int i = 0; i < boxes.length; i++) {
            releaseBox(i);
        }
        mainBox = -1;
        optionBox = -1;
        barMode = 2;
        barHeight = 0;
        effectTimer = 0;
        effectFrame = 0;
        shakeY = 0;
        slowScript = false;
    }

    /** 释放画好的面板(载入结束后调用), 下次画时重画 */
    public static final void releaseImages() {
        for (int i = 0; i < boxImages.length; i++) {
            boxImages[i] = null;
        }
    }

    /** 框在开关、黑边在滑动或效果在进行: 整屏都要重画 */
    public static final boolean checkFullRedraw() {
        // boxReady covers opening panels and anyClosing the closing ones; bar modes 0 and 3 are
        // the two sliding modes.
        return !boxReady || barMode == 0 || barMode == 3 || effectTimer > 0 || anyClosing();
    }

    private static boolean anyClosing() {
        for (int i = 0; i < boxes.length; i++) {
            if (boxes[i] != null && boxes[i][PHASE] == CLOSING) {
                return true;
            }
        }
        return false;
    }

    /** 每帧推进框的动画、黑边和效果; 震动时把镜头偏移到画完效果为止 */
    public static final void update() {
        for (int i = 0; i < boxes.length; i++) {
            int[] b = boxes[i];
            if (b == null) {
                continue;
            }
            // The increment runs only in the opening phase; with speed 4 the box turns OPEN on its
            // fourth update, and a closing box then takes four more updates to reach 0 and be
            // freed.
            if (b[PHASE] == OPENING && ++b[STEP] >= b[SPEED]) {
                b[PHASE] = OPEN;
            } else if (b[PHASE] == CLOSING && --b[STEP] <= 0) {
                releaseBox(i);
            }
        }
        boxReady = !anyOpening();

        if (barMode == 0) {
            // Four pixels a frame reach BAR_HEIGHT 32 in eight frames, after which mode 1 holds
            // them still.
            barHeight += 4;
            if (barHeight >= BAR_HEIGHT) {
                barHeight = BAR_HEIGHT;
                barMode = 1;
            }
        } else if (barMode == 3) {
            barHeight -= 4;
            if (barHeight <= 0) {
                barHeight = 0;
                barMode = 2;
            }
        }

        shakeY = 0;
        if (effectTimer > 0) {
            effectTimer--;
            effectFrame++;
            if (effectKind == SHAKE) {
                // Bit 1 of the frame count flips every two frames: frames 1 to 6 give +3, -3, -3,
                // +3, +3, -3.
                shakeY = (effectFrame & 2) == 0 ? 3 : -3;
                // The offset is taken off again in drawEffects, so drawEffects must follow every
                // update() or the camera drifts by 3 pixels a frame.
                Camera.posY += shakeY;
            }
        }
    }

    public static final void drawBoxes(Graphics g) {
        // Bars are painted before the panels, so a panel overlapping a bar covers it.
        if (barHeight > 0) {
            g.setClip(0, 0, 240, 320);
            g.setColor(0);
            g.fillRect(0, 0, 240, barHeight);
            g.fillRect(0, 320 - barHeight, 240, barHeight);
        }
        for (int i = 0; i < boxes.length; i++) {
            int[] b = boxes[i];
            if (b == null) {
                continue;
            }
            // Panels are painted once and cached; releaseImages clears the cache so the next frame
            // repaints them.
            if (boxImages[i] == null) {
                boxImages[i] = paintPanel(b);
            }
            // Worked example: H 60, SPEED 4, STEP 1 gives h 15, and the clip top lies (60 - 15) /
            // 2 = 22 pixels down, so the panel grows out from its middle.
            int h = b[H] * b[STEP] / b[SPEED];
            g.setClip(b[X], b[Y] + (b[H] - h) / 2, b[W], h);
            // Anchor 20 is TOP | LEFT; the corners below use 36 (BOTTOM | LEFT), 24 (TOP | RIGHT)
            // and 40 (BOTTOM | RIGHT) to sit inside each edge.
            g.drawImage(boxImages[i], b[X], b[Y], 20);
        }
        g.setClip(0, 0, 240, 320);
    }

    // 面板: 底色, border 道边线, 四角的 border 图(MainCanvas.borderImages: 左上, 左下, 右上, 右下)
    private static Image paintPanel(int[] b) {
        int w = b[W];
        int h = b[H];
        Image img = Image.createImage(w, h);
        Graphics g = img.getGraphics();
        // The style wraps modulo the two panel colours.
        g.setColor(PANEL_COLORS[b[STYLE] % PANEL_COLORS.length]);
        g.fillRect(0, 0, w, h);
        // Each line sits one pixel further in, and at most three lines are drawn whatever the
        // border count.
        for (int k = 0; k < b[BORDER] && k < BORDER_COLORS.length; k++) {
            g.setColor(BORDER_COLORS[k]);
            g.drawRect(k, k, w - 1 - 2 * k, h - 1 - 2 * k);
        }
        Image[] corners = MainCanvas.borderImages;
        if (corners != null && corners[0] != null) {
            g.drawImage(corners[0], 0, 0, 20);
            g.drawImage(corners[1], 0, h, 36);
            g.drawImage(corners[2], w, 0, 24);
            g.drawImage(corners[3], w, h, 40);
        }
        return img;
    }

    /** 屏幕效果: 闪白每 2 帧一闪; 震动在此把镜头还原 */
    public static final void drawEffects(Graphics g) {
        // Zeroing shakeY afterwards makes a second call in the same frame leave the camera
        // unchanged.
        Camera.posY -= shakeY;
        shakeY = 0;
        // The flash shows on frames 1, 4, 5, 8, 9 and so on, the same bit test as the shake.
        if (effectTimer > 0 && effectKind == FLASH && (effectFrame & 2) == 0) {
            g.setClip(0, 0, 240, 320);
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, 240, 320);
        }
    }
}
