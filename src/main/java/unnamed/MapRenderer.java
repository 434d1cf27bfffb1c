/*
 * Draws the scene's tile map through a 256x336 off-screen buffer used as a ring. init allocates
 * the buffer once, and loadScene builds a 16x16 image per tile code from the scene's colours.
 * updateView redraws only the columns and rows that scrolled into view, or everything after a
 * large jump. paint copies the buffer to the 240x320 screen in up to four clipped pieces so the
 * wrap seam lands in place. viewCol, viewRow and drawn carry the last drawn view from one
 * updateView call to the next.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * 地图绘制: 视野里的图块画在一张环形缓冲图上(图块 (c, r) 在第 c mod 16 列、r mod 21 行),
 * 镜头移动时只补画新进入视野的列和行, paint 把缓冲图分四块贴到屏幕上。
 */
public final class MapRenderer {

    private static final int COLS = 16; // 240x320 的视野多一格
    private static final int ROWS = 21;
    private static Image buffer;
    private static Graphics bufferGraphics;
    static Image[] tileImages;          // 本场景各图块代码(0..63)的占位图, 空白和背景代码为 null
    public static boolean clipTiles = true; // true 只补画移入的行列, false(对话、施法时)每次整屏重画
    public Scene map;
    private int viewCol;
    private int viewRow;
    private boolean drawn;

    public static final void init() {
        buffer = Image.createImage(COLS << 4, ROWS << 4);
        bufferGraphics = buffer.getGraphics();
    }

    public MapRenderer(Scene map) {
        this.map = map;
    }

    /** 按场景地图的颜色画出各图块代码的 16x16 占位图 */
    public static final void loadScene(int scene) {
        Scene map = Scene.getInstance();
        int ground = map.groundColor;
        int light = shade(ground, 48);
        tileImages = new Image[64];
        // Codes 0-3, 13 and 18-63 stay null, and drawTiles fills them with the sky colour.
        for (int code = 4; code < 18; code++) {
            if (code == 13) {
                continue;
            }
            Image image = Image.createImage(16, 16);
            Graphics g = image.getGraphics();
            g.setColor(map.skyColor);
            g.fillRect(0, 0, 16, 16);
            switch (code) {
                case 4: case 5: case 6: case 8: case 9: case 12:
                    // 斜坡: 与 Actor.groundHeightAt 同样的高度(不翻转时左高右低)
                    g.setColor(light);
                    for (int x = 0; x < 16; x++) {
                        // Height of column x: code 12 is a full diagonal 16-x; codes 4-6 step in
                        // thirds (code 4 at x=0 gives 16, code 6 gives 5); codes 8-9 step in
                        // halves (code 8 at x=0 gives 16, code 9 gives 8).
                        int h = code == 12 ? 16 - x
                                : code < 7 ? ((6 - code << 4) + 16 - x) / 3 : ((9 - code << 4) + 16 - x) / 2;
                        g.fillRect(x, 16 - h, 1, h);
                    }
                    break;
                case 7: case 10: case 15: case 16:
                    g.setColor(ground);
                    g.fillRect(0, 0, 16, 16);
                    // Code 7 stays a plain block; codes 10, 15 and 16 get a darker border.
                    if (code != 7) {
                        g.setColor(shade(ground, -48));
                        g.drawRect(0, 0, 15, 15);
                    }
                    break;
                case 11:
                    g.setColor(ground);
                    g.fillRect(0, 0, 16, 16);
                    g.setColor(0x40c040);
                    g.fillRect(0, 0, 16, 4);
                    break;
                case 14:
                    g.setColor(0xff2020);
                    for (int x = 0; x < 16; x += 4) {
                        g.fillTriangle(x, 16, x + 2, 6, x + 4, 16);
                    }
                    break;
                case 17:
                    g.setColor(0xa06030);
                    g.fillRect(0, 0, 16, 5);
                    g.setColor(0x603010);
                    g.drawLine(0, 5, 15, 5);
                    break;
            }
            tileImages[code] = image;
        }
        System.out.println("MapRenderer >> tiles of scene " + scene);
    }

    /**
     * Adds delta to each of the three 8-bit channels and clamps each to 0..255, so 0x208040 with
     * 48 gives 0x50B070; bits above 24 are dropped.
     */
    private static int shade(int color, int delta) {
        int result = 0;
        for (int shift = 0; shift < 24; shift += 8) {
            int c = (color >> shift & 0xff) + delta;
            result |= (c < 0 ? 0 : c > 255 ? 255 : c) << shift;
        }
        return result;
    }

    private static int wrap(int value, int size) {
        // Non-negative remainder: wrap(-1, 16) is 15, whereas -1 % 16 alone is -1.
        return (value % size + size) % size;
    }

    /** 镜头左上角移到 (x, y): 画进入视野的图块; full 或 !clipTiles 时整屏重画 */
    public final void updateView(int x, int y, boolean full) {
        int col = x >> 4;
        int row = y >> 4;
        int dc = col - viewCol;
        int dr = row - viewRow;
        // A move of a full buffer width or height or more leaves no reusable tiles, so all are
        // redrawn; the first call also redraws everything because drawn is false.
        if (full || !clipTiles || !drawn || dc >= COLS || -dc >= COLS || dr >= ROWS || -dr >= ROWS) {
            drawTiles(col, row, COLS, ROWS);
        } else {
            if (dc > 0) {
                // Moving right by dc draws columns viewCol+COLS through col+COLS-1, which just
                // entered on the right; moving left draws col through viewCol-1.
                drawTiles(viewCol + COLS, row, dc, ROWS);
            } else if (dc < 0) {
                drawTiles(col, row, -dc, ROWS);
            }
            // Row strips use the new col so they span the new view's columns.
            if (dr > 0) {
                drawTiles(col, viewRow + ROWS, COLS, dr);
            } else if (dr < 0) {
                drawTiles(col, row, COLS, -dr);
            }
        }
        viewCol = col;
        viewRow = row;
        drawn = true;
    }

    private void drawTiles(int col0, int row0, int cols, int rows) {
        Graphics g = bufferGraphics;
        for (int col = col0; col < col0 + cols; col++) {
            for (int row = row0; row < row0 + rows; row++) {
                // A tile's buffer cell is its coordinate modulo the buffer size: tile (17, 22)
                // goes to cell (1, 1).
                int x = wrap(col, COLS) << 4;
                int y = wrap(row, ROWS) << 4;
                Image image = tileImages == null ? null : tileImages[map.tileAt(col, row)];
                if (image == null) {
                    g.setColor(map.skyColor);
                    g.fillRect(x, y, 16, 16);
                    continue;
                }
                int transform = Sprite.TRANS_NONE;
                // Only these exact flag values transform tiles; any other value draws them
                // unchanged.
                if (Scene.flags == 0xc0) {
                    transform = Sprite.TRANS_ROT180;
                } else if (Scene.flags == 0x80) {
                    transform = Sprite.TRANS_MIRROR;
                } else if (Scene.flags == 0x40) {
                    transform = Sprite.TRANS_MIRROR_ROT180;
                }
                g.drawRegion(image, 0, 0, 16, 16, transform, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /** 以 (x, y) 为屏幕左上角画地图 */
    public final void paint(Graphics g, int x, int y) {
        // bx and by give the buffer pixel at the screen's top-left; w and h are how far the buffer
        // reaches right and down before it wraps.
        int bx = wrap(x, COLS << 4);
        int by = wrap(y, ROWS << 4);
        int w = (COLS << 4) - bx;
        int h = (ROWS << 4) - by;
        // Pieces are top-left, top-right, bottom-left and bottom-right. With x=300, bx=44 and
        // w=212, so screen 0..211 shows buffer 44..255 and screen 212..239 shows buffer 0..27; a
        // piece with no width or height (h over 320) is skipped.
        drawPart(g, 0, 0, w, h, -bx, -by);
        drawPart(g, w, 0, 240 - w, h, w, -by);
        drawPart(g, 0, h, w, 320 - h, -bx, h);
        drawPart(g, w, h, 240 - w, 320 - h, w, h);
        // Restores the full clip so later drawing is not confined to the last piece.
        g.setClip(0, 0, 240, 320);
    }

    private static void drawPart(Graphics g, int x, int y, int w, int h, int imageX, int imageY) {
        if (w > 0 && h > 0) {
            g.setClip(x, y, w, h);
            g.drawImage(buffer, imageX, imageY, Graphics.TOP | Graphics.LEFT);
        }
    }
}
