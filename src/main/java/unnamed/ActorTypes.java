/*
 * Loads the game's static tables from bundled binary resources into public static arrays that
 * other classes read directly. loadActors fills the per-type tables and the shared animation group
 * numbers, and allocates the animation and part arrays. loadDialogs and loadStyles read the
 * question and answer texts and the text style pairs. loadScene is called per scene: it seeks to
 * that scene's block and replaces the current actor records, scene flags and clip tracks, then
 * re-creates MainCanvas's per-actor slot and area arrays for the new actor count. Each loader
 * prints and swallows exceptions, so a failed read leaves fields partly filled.
 */
package unnamed;

import java.io.DataInputStream;

/**
 * 角色类型表与场景数据(tools/gen/world.py 生成):
 * /bin/actor.bin 类型表, /bin/scene.bin 各场景的角色记录、剧情轨迹和场景标志,
 * /bin/text.bin 问答, /bin/style.bin 文字样式。
 * 角色记录(short): 0 类型, 2 标志, 3 状态, 5 脚本号, 7 动画, 8-9 坐标, 10-13 激活框, 15 起为属性。
 */
public final class ActorTypes {

    /**
     * Created lazily by getInstance; all data lives in static fields, so the instance carries no
     * state of its own.
     */
    private static ActorTypes instance;

    // 类型表(下标为角色记录的字段 0)
    public static short[] behaviors;   // 行为代码: 1 主角, 2 NPC, 4, 100..106, 300..308, 401..410, 500, 501, 601
    /**
     * All four type arrays share one length, the type count read in loadActors, and are indexed by
     * field 0 of an actor record.
     */
    public static short[] typeIds;     // 动画组
    public static short[] drawDepths; // 绘制深度, -1 不绘制
    public static short[] typeFlags;   // 1 可被击中, 8 地图碰撞, 32 实体, 128 掉落物品

    // 公共动画组
    public static short levelAnim;
    public static short statusAnim;
    public static short explosionAnim;
    public static short noteAnim;
    public static short iconSetIndex;
    public static short speakerAnimation;
    public static int animationCount;
    /**
     * loadActors only allocates this array with animationCount entries; no entry is set in this
     * class.
     */
    public static Animation2[] animations;
    /**
     * Sized from the second short of the animation.bin header; entries are not filled here.
     */
    public static Part[] animationParts;

    // 当前场景
    public static short[] actorData;
    /**
     * actorOffsets[i] is the index in actorData where record i starts, and the record runs up to
     * the next offset. For example, lengths 16 and 20 give offsets 0 and 16.
     */
    public static int[] actorOffsets;
    public static int actorCount;
    public static short sceneFlags; // 1 可切换主角, 8 选择模式(无 HUD), 16 敌人与主角同级
    public static int clipCount;
    public static short[] clipLengths;     // 各剧情的步数
    public static short[] clipActorCounts; // 各剧情的角色数
    public static short[][] clipActors;    // 各剧情的角色号
    public static byte[][][] clipData;     // 各剧情各角色的轨迹(每项 9 字节: 步数, 动画, 0, X, Y, 标志)

    // 问答与文字样式
    public static String[] questionTexts;
    public static short[][] questionSigns; // 每个记号 3 个数: 字序号, 种类, 参数
    public static String[][] answerTexts;
    public static int[] answers;           // 每组问题所选的答案
    public static short[][] textStyles;    // {颜色(Fonts.colors 下标), 字体 0 普通/1 粗体/2 大字}

    public static final ActorTypes getInstance() {
        if (instance == null) {
            instance = new ActorTypes();
        }
        return instance;
    }

    private static DataInputStream open(String name) {
        // The name is resolved from the classpath root. A missing resource makes the first read
        // throw, and the callers' catch blocks absorb that.
        return new DataInputStream("".getClass().getResourceAsStream(name));
    }

    /**
     * Reads count big-endian shorts in order; a count of 0 gives an empty array.
     */
    private static short[] readShorts(DataInputStream in, int count) throws Exception {
        short[] values = new short[count];
        for (int i = 0; i < count; i++) {
            values[i] = in.readShort();
        }
        return values;
    }

    /** 跳到文件头偏移表(short 个数, int 偏移)中第 index 项所指的位置 */
    static void seek(DataInputStream in, int index) throws Exception {
        // The whole offset table is read even after the wanted entry is found, so the stream ends
        // up just past the table.
        int count = in.readShort();
        int offset = 0;
        for (int i = 0; i < count; i++) {
            int value = in.readInt();
            if (i == index) {
                offset = value;
            }
        }
        // Offsets count from the file start, so the bytes already consumed (2 for the count, plus
        // 4 per entry) are subtracted. With 3 entries and offset 40, 14 bytes are consumed and 26
        // are skipped. An index outside the table keeps offset 0, the distance is negative, and
        // reading continues right after the table.
        for (long left = offset - 2 - 4 * count; left > 0; ) {
            // skip may return fewer bytes than asked, so the loop repeats until the whole distance
            // is consumed.
            left -= in.skip(left);
        }
    }

    public final void loadActors() {
        try {
            DataInputStream in = open("/bin/actor.bin");
            levelAnim = in.readShort();
            statusAnim = in.readShort();
            explosionAnim = in.readShort();
            noteAnim = in.readShort();
            iconSetIndex = in.readShort();
            animationCount = in.readShort();
            animations = new Animation2[animationCount];
            int count = in.readShort();
            behaviors = new short[count];
            typeIds = new short[count];
            drawDepths = new short[count];
            typeFlags = new short[count];
            for (int i = 0; i < count; i++) {
                behaviors[i] = in.readShort();
                typeIds[i] = in.readShort();
                drawDepths[i] = in.readShort();
                typeFlags[i] = in.readShort();
            }
            in.close();
            // 部件数取自 animation.bin 文件头的第二个 short
            in = open("/bin/animation.bin");
            // The first header short is read only to reach the part count and is discarded.
            in.readShort();
            animationParts = new Part[in.readShort()];
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void loadDialogs() {
        try {
            DataInputStream in = open("/bin/text.bin");
            int count = in.readShort();
            questionTexts = new String[count];
            questionSigns = new short[count][];
            answerTexts = new String[count][];
            answers = new int[count];
            for (int i = 0; i < count; i++) {
                questionTexts[i] = in.readUTF();
                // The sign array's length comes from a short prefix; the signs are stored flat as
                // triples.
                questionSigns[i] = readShorts(in, in.readShort());
                answerTexts[i] = new String[in.readShort()];
                for (int j = 0; j < answerTexts[i].length; j++) {
                    answerTexts[i][j] = in.readUTF();
                }
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void loadStyles() {
        try {
            DataInputStream in = open("/bin/style.bin");
            speakerAnimation = in.readShort();
            textStyles = new short[in.readShort()][];
            for (int i = 0; i < textStyles.length; i++) {
                // Each style is exactly two shorts, so the file holds no per-style length.
                textStyles[i] = readShorts(in, 2);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void loadScene(int scene) {
        try {
            DataInputStream in = open("/bin/scene.bin");
            seek(in, scene);
            sceneFlags = in.readShort();
            actorCount = in.readShort();
            // The total short count of all records comes first as an int, so actorData is
            // allocated once and the records are packed into it back to back.
            actorData = new short[in.readInt()];
            actorOffsets = new int[actorCount];
            int offset = 0;
            for (int i = 0; i < actorCount; i++) {
                // Each record has its own length prefix, so records may differ in size.
                int length = in.readShort();
                actorOffsets[i] = offset;
                for (int j = 0; j < length; j++) {
                    actorData[offset++] = in.readShort();
                }
            }
            clipCount = in.readShort();
            clipLengths = new short[clipCount];
            clipActorCounts = new short[clipCount];
            clipActors = new short[clipCount][];
            clipData = new byte[clipCount][][];
            for (int i = 0; i < clipCount; i++) {
                clipLengths[i] = in.readShort();
                clipActorCounts[i] = in.readShort();
                clipActors[i] = new short[clipActorCounts[i]];
                clipData[i] = new byte[clipActorCounts[i]][];
                for (int j = 0; j < clipActorCounts[i]; j++) {
                    clipActors[i][j] = in.readShort();
                    // Each actor's track has a byte-length prefix and is read whole with
                    // readFully.
                    clipData[i][j] = new byte[in.readShort()];
                    in.readFully(clipData[i][j]);
                }
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This runs outside the try, so MainCanvas's per-actor arrays are always re-created with
        // actorCount entries, and the previous scene's entries are dropped.
        MainCanvas.actorSlot = new short[actorCount];
        MainCanvas.actorArea = new long[actorCount];
    }
}
