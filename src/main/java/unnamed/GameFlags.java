/*
 * Holds global debug switches and a live-object counter; check logs a failed condition and throws
 * IllegalStateException only when debug is set, so otherwise execution continues past the failure.
 */
package unnamed;

/** 调试开关、断言和日志 */
public final class GameFlags {
    /** 调试模式：断言失败时抛出异常，打印对象计数 */
    public static boolean debug;
    /** 打印每次按键/松键后的按键掩码 */
    public static boolean traceKeys;
    /** 激活中的对象数 */
    public static int activeCount;

    /** 断言：条件不成立时记日志，调试模式下抛出异常 */
    public static final void check(boolean condition, String message) {
        if (!condition) {
            log(message);
            if (debug) {
                throw new IllegalStateException(message);
            }
        }
    }

    public static final void log(String message) {
        System.out.println(message);
    }

    /** MainCanvas.createActor 激活了一个对象 */
    public static final void onActorActivated() {
        // The running count is printed only in debug mode.
        activeCount++;
        if (debug) {
            log(" ++ _active_actors_count " + activeCount);
        }
    }
}
