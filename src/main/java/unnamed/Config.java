package unnamed;

/** 运行时的全局开关 */
public final class Config {
    /** 慢动作：剧情轨迹的速度变为 1/3 (Actor.scaleTime)，计时相应放大 */
    public static boolean slowMotion;
    /** 首领死亡时的屏幕闪烁正在进行 */
    public static boolean deathFlash;

    /** 计时倍数：慢动作时 3，否则 1 */
    public static final int frameScale() {
        return slowMotion ? 3 : 1;
    }
}
