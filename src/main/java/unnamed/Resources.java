package unnamed;

/** 载入的资源数据 */
public final class Resources {
    /** 各首乐曲的 MIDI 文件(MusicPlayer.load 从 /bin/s.bin 读入) */
    public static byte[][] midiData;

    public static final void log(String message) {
        System.out.println(message);
    }
}
