package unnamed;

import java.io.DataInputStream;

/**
 * 场景地图(/bin/map.bin, tools/gen/world.py 生成): 16x16 的图块, 每格一个字节,
 * 低 6 位是图块代码(10 实心, 11 边缘, 4-9 斜坡, 7 斜坡下的地面, 14 致命, 17 单向平台), 0x80 水平翻转, 0x40 垂直翻转。
 */
public final class Scene {

    private static Scene instance;
    public static byte[] tiles;    // 图块(行优先)
    public static int flags;       // tileAt 最后读到的图块的翻转位
    public int columns;
    public int rows;
    public int width;              // 像素
    public int height;
    public int skyColor;           // 占位图块的天空色和地面色
    public int groundColor;

    public static final Scene getInstance() {
        if (instance == null) {
            instance = new Scene();
        }
        return instance;
    }

    public final void load(int scene, String path) {
        try {
            // The path is resolved from the String class, so it should be absolute. On failure the
            // error is printed and the fields keep whatever was read.
            DataInputStream in = new DataInputStream("".getClass().getResourceAsStream(path));
            ActorTypes.seek(in, scene);
            columns = in.readShort();
            rows = in.readShort();
            skyColor = in.readInt();
            groundColor = in.readInt();
            // Tiles are 16 px: 20 columns give 320 px.
            width = columns << 4;
            height = rows << 4;
            tiles = new byte[columns * rows];
            in.readFully(tiles);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 第 col 列第 row 行的图块代码, 翻转位存入 flags; 地图左右以外算实心, 上下以外算空 */
    public final int tileAt(int col, int row) {
        flags = 0;
        // flags is cleared first, so tiles outside the map report no flip.
        if (col < 0 || col >= columns) {
            return 10;
        }
        if (row < 0 || row >= rows) {
            return 0;
        }
        // The byte is signed, but both masks drop the sign bits: 0x8A gives flags 0x80 and code
        // 10.
        int tile = tiles[row * columns + col];
        flags = tile & 0xc0;
        return tile & 0x3f;
    }

    /** 释放地图; all 时连同图块图片 */
    public final void release(boolean all) {
        tiles = null;
        if (all) {
            MapRenderer.tileImages = null;
        }
    }
}
