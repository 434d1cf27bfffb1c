package unnamed;

/** 场景的背景音乐 */
public final class SceneMusic {
    /**
     * 各场景(MainCanvas.titles 的顺序)的乐曲：0 主题(菜单), 1 山寨村落, 2 野外山林, 3 洞穴营地战场。
     */
    private static final byte[] tracks = {
        1, 2, 3, 3, 1, 2, 2, 2, 2, 2,
        1, 3, 3, 3, 2, 2, 3, 3, 3, 0
    };

    /** 场景 scene 的乐曲号；-1 为菜单 */
    public static final int trackFor(int scene) {
        if (scene < 0) {
            return 0;
        }
        return tracks[scene];
    }
}
