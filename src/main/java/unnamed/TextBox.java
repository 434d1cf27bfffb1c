/*
 * Draws outlined text inside a screen box through GameUtils, clipping to the box and restoring the
 * full 240x320 clip afterward. drawInRect and drawWrapped wrap lines to the box width and step
 * down by Fonts.lineHeight. scrollInRect draws one line, aligned when it fits and shifted by a
 * caller-held offset when it doesn't, and returns its width so the caller can bound the scroll.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/** 在界面框内绘制文字：折行、滚动 */
public final class TextBox {

    /** 按框宽折行，从框顶逐行绘制，裁剪在框内 */
    public static final void drawInRect(Graphics g, String text, Rect rect, int color, int outline) {
        String[] lines = GameUtils.splitLines(text, g.getFont(), rect.width);
        g.setClip(rect.x, rect.y, rect.width, rect.height);
        for (int i = 0; i < lines.length; i++) {
            // Anchor 20 is TOP|LEFT; lines below the box are still drawn but clipped away.
            GameUtils.drawOutlinedText(g, lines[i], rect.x, rect.y + i * Fonts.lineHeight, 20, color, outline);
        }
        g.setClip(0, 0, 240, 320);
    }

    /**
     * 单行文字放在框 (x, y, w, h) 内，裁剪在框内：放得下时按 anchor 的水平方式对齐，
     * 放不下时从框左边偏移 offset (<= 0 向左滚动) 处开始画。返回文字宽度。
     */
    public static final int scrollInRect(Graphics g, String text, int offset, int x, int y, int w, int h,
            int anchor, int color, int outline) {
        int textWidth = g.getFont().stringWidth(text);
        // Centres the font vertically: a 12-pixel font in a 20-pixel box starts 4 pixels down.
        int ty = y + ((h - g.getFont().getHeight()) >> 1);
        g.setClip(x, y, w, h);
        if (textWidth > w) {
            GameUtils.drawOutlinedText(g, text, x + offset, ty, 20, color, outline);
        } else if ((anchor & Graphics.HCENTER) != 0) {
            // Anchors 17 and 24 are TOP|HCENTER and TOP|RIGHT, so x is the box centre or right
            // edge.
            GameUtils.drawOutlinedText(g, text, x + (w >> 1), ty, 17, color, outline);
        } else if ((anchor & Graphics.RIGHT) != 0) {
            GameUtils.drawOutlinedText(g, text, x + w, ty, 24, color, outline);
        } else {
            GameUtils.drawOutlinedText(g, text, x, ty, 20, color, outline);
        }
        g.setClip(0, 0, 240, 320);
        return textWidth;
    }

    /**
     * 多行文字：按框宽折行，'&' 强制换行；从第 firstLine 行起画满框 (x, y, w, h) 为止，
     * 每行按 anchor 的水平方式对齐。
     */
    public static final void drawWrapped(Graphics g, String text, int firstLine, int x, int y, int w, int h,
            int anchor, int color, int outline) {
        String[] lines = GameUtils.wrap(text, g.getFont(), w, '&');
        int lx = x;
        int hAnchor = Graphics.LEFT;
        if ((anchor & Graphics.HCENTER) != 0) {
            lx = x + (w >> 1);
            hAnchor = Graphics.HCENTER;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            lx = x + w;
            hAnchor = Graphics.RIGHT;
        }
        g.setClip(x, y, w, h);
        // Stops at the first line whose top is at or below the box bottom, so a partly visible
        // last line is still drawn and clipped.
        for (int i = firstLine, ly = y; i < lines.length && ly < y + h; i++, ly += Fonts.lineHeight) {
            GameUtils.drawOutlinedText(g, lines[i], lx, ly, hAnchor | Graphics.TOP, color, outline);
        }
        g.setClip(0, 0, 240, 320);
    }
}
