package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * 动画部件: 一张图片. 记录 (Animation2.loadAll 在部件表中逐个读取): int 长度, 该长度的 PNG 字节.
 * 图片在第一次绘制时 (或载入时, 见 Animation2.loadAll) 由 prepare 生成.
 */
public final class Part {

    public byte[] data; // PNG 字节, 生成图片前保存
    public Image image;

    public static final Part load(DataInputStream in) throws IOException {
        Part part = new Part();
        part.data = new byte[in.readInt()];
        in.readFully(part.data);
        return part;
    }

    /**
     * 由 PNG 字节生成图片(只生成一次)
     * @param dropData 生成后释放 PNG 字节
     */
    public final void prepare(boolean dropData) {
        if (image == null && data != null) {
            image = Image.createImage(data, 0, data.length);
        }
        if (dropData) {
            data = null;
        }
    }

    /** 释放图片和字节, 部件要由 Animation2.loadAll 重新载入 */
    public final void release() {
        image = null;
        data = null;
    }
}
