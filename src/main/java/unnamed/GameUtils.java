/*
 * Collects stateless helpers shared by the game: random numbers, tests on boxes stored as {left,
 * top, right, bottom} short arrays, a quarter-wave sine table behind sin, cos and angle lookup,
 * tile sampling for sight lines, text wrapping and outlined drawing, and translucent fills. The
 * only changing state is the random generator and the cache of colour strips keyed by ARGB value.
 * Drawing helpers that narrow the clip save and restore it; drawDialog instead resets the clip to
 * the full 240x320 screen.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 通用工具：随机数、矩形(盒子 {左, 上, 右, 下})、整数三角函数、图片载入和文字绘制。
 * 角度单位：一圈 256 (0 向右, 64 向下, 128 向左, 192 向上，屏幕坐标 y 向下)。
 */
public final class GameUtils {
    private static final Random rng = new Random();

    /** sin(i * 2π / 256) * 1024, i = 0..64 (四分之一圈) */
    private static final short[] SIN = {0, 25, 50, 75, 100, 125, 150, 175, 200, 224, 249, 273, 297, 321, 345, 369,
            392, 415, 438, 460, 483, 505, 526, 548, 569, 590, 610, 630, 650, 669, 688, 706, 724, 742, 759, 775, 792,
            807, 822, 837, 851, 865, 878, 891, 903, 915, 926, 936, 946, 955, 964, 972, 980, 987, 993, 999, 1004,
            1009, 1013, 1016, 1019, 1021, 1023, 1024, 1024};

    /** 半透明填充用的 240x16 色条图片，按颜色缓存 */
    private static final Hashtable quadStrips = new Hashtable();
    private static final int STRIP_HEIGHT = 16;

    /** 行高：drawLines 逐行绘制的间距 */
    private static final int LINE_SPACING = 20;

    /** [a, b] 之间的随机整数(含两端) */
    public static final int randomInt(int a, int b) {
        // The >>> 1 clears the sign bit, so the modulo is never negative: randomInt(3, 5) takes a
        // value mod 3 and adds 3. b - a + 1 must be positive.
        return a + (rng.nextInt() >>> 1) % (b - a + 1);
    }

    /** 两个盒子 {左, 上, 右, 下} 是否相交, 边相接也算(HeroPlayer.onContact: 站在实体上); 空盒子不与任何盒子相交 */
    public static final boolean rectsIntersect(short[] a, short[] b) {
        // The first four tests reject empty or inverted boxes. The overlap tests use <=, so
        // {0,0,10,10} and {10,0,20,10}, which share only an edge, count as intersecting.
        return a[0] < a[2] && a[1] < a[3] && b[0] < b[2] && b[1] < b[3]
                && Math.max(a[0], b[0]) <= Math.min(a[2], b[2]) && Math.max(a[1], b[1]) <= Math.min(a[3], b[3]);
    }

    /** 点 (x, y) 是否在盒子 {左, 上, 右, 下} 内(含左上，不含右下) */
    public static final boolean containsPoint(int x, int y, short[] box) {
        return x >= box[0] && x < box[2] && y >= box[1] && y < box[3];
    }

    /** 盒子平移 (dx, dy) */
    public static final void offsetBox(short[] box, int dx, int dy) {
        box[0] += dx;
        box[1] += dy;
        box[2] += dx;
        box[3] += dy;
    }

    /** 把盒子 a 扩成 a 与 b 的并集：被关联激活的对象在激活者的范围内也保持激活 */
    public static final void unionBox(short[] a, short[] b) {
        // The casts are needed because Math.min and Math.max return int.
        a[0] = (short) Math.min(a[0], b[0]);
        a[1] = (short) Math.min(a[1], b[1]);
        a[2] = (short) Math.max(a[2], b[2]);
        a[3] = (short) Math.max(a[3], b[3]);
    }

    /** 两个字节(高位在前)拼成有符号 short */
    public static final short readShort(byte hi, byte lo) {
        // Masking lo stops sign extension. hi 0x01 with lo (byte)0xF0 gives 496; without the mask
        // the OR would give -16.
        return (short) ((hi << 8) | (lo & 0xff));
    }

    /** 载入 "/" + name + ".png"；载入失败返回 null */
    public static final Image loadImage(String name) {
        try {
            // The path is taken from the jar root. Only IOException is caught.
            return Image.createImage("/" + name + ".png");
        } catch (IOException e) {
            GameFlags.log("图片载入失败: " + name);
            return null;
        }
    }

    private static int sin(int angle) {
        // The quadrant comes from bits 6-7 and the position within it from the low 6 bits; the
        // table is mirrored and negated per quadrant. Example 70: quadrant 1, i 6, SIN[58] = 1013.
        // Negative angles wrap through the mask: -64 gives quadrant 3, i 0, result -1024.
        int i = angle & 63;
        switch ((angle & 255) >> 6) {
            case 0:
                return SIN[i];
            case 1:
                return SIN[64 - i];
            case 2:
                return -SIN[i];
            default:
                return -SIN[64 - i];
        }
    }

    /** 向量 (dx, dy) 的方向角 0..255 */
    public static final int angleOf(int dx, int dy) {
        // The values are long so that SIN times a large |dx| cannot overflow int.
        long ax = Math.abs(dx);
        long ay = Math.abs(dy);
        int lo = 0;
        int hi = 64;
        // 第一象限内找 tan(a) <= ay / ax 的最大 a
        while (lo < hi) {
            // The rounded-up midpoint makes lo = mid always move, so the search ends. Comparing
            // sin(mid)*ax with cos(mid)*ay avoids a division. Example (10, -10): the largest
            // passing mid is 32, where both table values are 724.
            int mid = (lo + hi + 1) >> 1;
            if (SIN[mid] * ax <= SIN[64 - mid] * ay) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }
        // The first-quadrant angle is mirrored by the signs: (10, -10) gives 256-32 = 224, up and
        // right. The & 255 turns 256 into 0 when lo is 0. (0, 0) ends with lo 64 and returns 64.
        if (dx >= 0) {
            return dy >= 0 ? lo : (256 - lo) & 255;
        }
        return dy >= 0 ? 128 - lo : 128 + lo;
    }

    /** len * cos(angle) */
    public static final int scaleByCos(int len, int angle) {
        // cos is sin shifted a quarter turn. Integer division truncates, e.g. len 100 at angle 0
        // gives 100.
        return len * sin(angle + 64) / 1024;
    }

    /** len * sin(angle) */
    public static final int scaleBySin(int len, int angle) {
        return len * sin(angle) / 1024;
    }

    /** 近似距离 max + 3/8 min (轴向精确，误差不超过 7%) */
    public static final int approxDistance(int dx, int dy) {
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        int max = Math.max(ax, ay);
        int min = Math.min(ax, ay);
        // Example (30, 40): 40 + (90 >> 3) = 51, where the true distance is 50.
        return max + (min * 3 >> 3);
    }

    /** 两点(像素)之间每隔 8 像素取一点，都不落在实心图块(10，16x16)上则可见 */
    public static final boolean hasLineOfSight(int x0, int y0, int x1, int y1) {
        // steps keeps samples at most 8 pixels apart, and the loop runs to i == steps so both
        // endpoints are tested. Example: 40 pixels apart horizontally gives 6 steps, with samples
        // every 6 or 7 pixels.
        int steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0)) / 8 + 1;
        for (int i = 0; i <= steps; i++) {
            int x = x0 + (x1 - x0) * i / steps;
            int y = y0 + (y1 - y0) * i / steps;
            // The >> 4 shifts convert pixels to 16-pixel tile coordinates.
            if (MainCanvas.mapManager.map.tileAt(x >> 4, y >> 4) == 10) {
                return false;
            }
        }
        return true;
    }

    /** 按宽度折行，'|' 强制换行 */
    public static final String[] splitLines(String text, Font font, int width) {
        return wrap(text, font, width, '|');
    }

    /** 按宽度折行，breakChar 强制换行；折行处的行首空格略去 */
    static String[] wrap(String text, Font font, int width, char breakChar) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int w = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A forced break always emits the current line, so "a||b" gives an empty middle line.
            if (c == breakChar) {
                lines.addElement(line.toString());
                line.setLength(0);
                w = 0;
                continue;
            }
            int cw = font.charWidth(c);
            // A line is cut only when it already has text, so one character wider than width still
            // gets a line of its own. A space that causes the cut is dropped.
            if (w + cw > width && line.length() > 0) {
                lines.addElement(line.toString());
                line.setLength(0);
                w = 0;
                if (c == ' ') {
                    continue;
                }
            }
            line.append(c);
            w += cw;
        }
        // Any remaining text is flushed; empty text yields an empty array.
        if (line.length() > 0) {
            lines.addElement(line.toString());
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** 在 MainCanvas.graphics 上逐行(行距 20)绘制描边文字，只画屏幕内的行 */
    public static final void drawLines(String[] lines, int x, int y, int color, int outline, int anchor) {
        Graphics g = MainCanvas.graphics;
        for (int i = 0; i < lines.length; i++) {
            int ly = y + i * LINE_SPACING;
            // Rows more than one line above 0 or below 320 are skipped. The parameter order
            // differs from drawOutlinedText, which takes anchor before color and outline.
            if (ly > -LINE_SPACING && ly < 320 + LINE_SPACING) {
                drawOutlinedText(g, lines[i], x, ly, anchor, color, outline);
            }
        }
    }

    /** 描边文字：outline 为 -1 时不描边 */
    public static final void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int color, int outline) {
        if (outline >= 0) {
            // Four one-pixel offsets draw the outline before the main text, so the fill colour
            // lies on top; the graphics colour is left at color.
            g.setColor(outline);
            g.drawString(text, x + 1, y, anchor);
            g.drawString(text, x - 1, y, anchor);
            g.drawString(text, x, y + 1, anchor);
            g.drawString(text, x, y - 1, anchor);
        }
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /** 文字在框 (x, y, w, h) 内水平居中、垂直居中 */
    public static final void drawTextInBox(Graphics g, String text, int x, int y, int w, int h, int color, int outline) {
        // Anchor 17 is TOP|HCENTER. Vertical centring uses the current font of g, so set the font
        // before calling.
        drawOutlinedText(g, text, x + (w >> 1), y + ((h - g.getFont().getHeight()) >> 1), 17, color, outline);
    }

    /**
     * 半透明填充 (argb 带 alpha)。用 240x16 的 ARGB 色条图片平铺：MicroEmulator 的 drawRGB 不做
     * alpha 混合，drawImage 才混合。
     */
    public static final void fillQuadTransparent(Graphics g, int x, int y, int w, int h, int argb) {
        Integer key = new Integer(argb);
        Image strip = (Image) quadStrips.get(key);
        // One strip is built per distinct ARGB value and stays in the cache for the life of the
        // program.
        if (strip == null) {
            int[] pixels = new int[240 * STRIP_HEIGHT];
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = argb;
            }
            strip = Image.createRGBImage(pixels, 240, STRIP_HEIGHT, true);
            quadStrips.put(key, strip);
        }
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        // clipRect intersects with the saved clip, so the fill never leaves it, and the last
        // strips in each row and column are cut to the box. Anchor 20 is TOP|LEFT.
        g.clipRect(x, y, w, h);
        for (int sy = y; sy < y + h; sy += STRIP_HEIGHT) {
            for (int sx = x; sx < x + w; sx += 240) {
                g.drawImage(strip, sx, sy, 20);
            }
        }
        g.setClip(cx, cy, cw, ch);
    }

    /** 屏幕中央的提示框；left/right 不为 null 时在屏幕底部画软键文字 */
    public static final void drawDialog(Graphics g, String text, String left, String right, int color, int outline) {
        // The clip is reset to the full screen and is not restored afterwards.
        g.setClip(0, 0, 240, 320);
        g.setFont(Fonts.normal);
        String[] lines = splitLines(text, Fonts.normal, 180);
        // The box grows 20 pixels per line plus 8 of padding above and below, and is centred on y
        // 160: two lines give h 56 and y 132.
        int h = lines.length * Fonts.lineHeight + 16;
        int y = 160 - (h >> 1);
        fillQuadTransparent(g, 20, y, 200, h, 0xC0000000);
        g.setColor(color);
        // Width 199 and h-1 keep the border inside the 200 by h fill.
        g.drawRect(20, y, 199, h - 1);
        for (int i = 0; i < lines.length; i++) {
            drawOutlinedText(g, lines[i], 120, y + 8 + i * Fonts.lineHeight, 17, color, outline);
        }
        if (left != null || right != null) {
            MainCanvas.drawSoftKeys(g, left, right, color, outline);
        }
    }

    /**
     * 用数字图片条(0-9 十格横排，格宽 = 图宽 / 10)绘制数字串，rect = {0, x, y, w, h} 给出左上角。
     * '-' 取数字 8 的中间横段(格高 2/5 到 3/5 的行)。
     */
    public static final void drawDigits(Graphics g, Image digits, String text, int[] rect) {
        int cw = digits.getWidth() / 10;
        int ch = digits.getHeight();
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cWidth = g.getClipWidth();
        int cHeight = g.getClipHeight();
        int x = rect[1];
        int y = rect[2];
        for (int i = 0; i < text.length(); i++, x += cw) {
            char c = text.charAt(i);
            // Restoring the clip first stops each character's clipRect from narrowing the next
            // one.
            g.setClip(cx, cy, cWidth, cHeight);
            if (c == '-') {
                // Example with digit height 20: rows 8 to 12 of the cell for 8 show, a 4-pixel
                // bar.
                g.clipRect(x, y + ch * 2 / 5, cw, ch * 3 / 5 - ch * 2 / 5);
                g.drawImage(digits, x - 8 * cw, y, 20);
            } else if (c >= '0' && c <= '9') {
                g.clipRect(x, y, cw, ch);
                // The whole strip is shifted left so the cell for digit c lands at x. Other
                // characters draw nothing but still advance x.
                g.drawImage(digits, x - (c - '0') * cw, y, 20);
            }
        }
        g.setClip(cx, cy, cWidth, cHeight);
    }
}
