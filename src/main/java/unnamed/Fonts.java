/*
 * Creates the shared fonts, text colours, line heights and soft-key labels once, when the class
 * loads; drawing code reads them directly.
 */
package unnamed;

import javax.microedition.lcdui.Font;

/** 游戏用的字体、文字颜色和行高 */
public final class Fonts {
    /**
     * MIDP picks the actual font, so pixel sizes vary by device; heights adds 4 pixels to the bold
     * and large fonts and keeps each height at least lineHeight.
     */
    public static final Font normal = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static final Font bold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static final Font large = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    /** 场景标题 */
    public static final Font title = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    /** 文字行高(对话框、菜单、软键) */
    public static final int lineHeight = 20;
    /** 文字样式的颜色(样式 0 为白色，由 MainCanvas.colorFor 处理)：1 蓝, 2 绿, 3 红, 4 白 */
    public static final int[] colors = {0xFFFFFF, 0x0000FF, 0x00FF00, 0xFF0000, 0xFFFFFF};
    /** 各字体(normal, bold, large)的行高 */
    public static final int[] heights = {lineHeight, Math.max(lineHeight, bold.getHeight() + 4),
            Math.max(lineHeight, large.getHeight() + 4)};
    /** 软键文字：[0] 确定, [1] 返回 */
    public static final String[] softKeys = {"确定", "返回"};
}
