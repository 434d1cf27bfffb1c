/*
 * Turns raw key events into per-frame press, hold and double-tap bits. Event handlers call setKeys
 * with the whole held mask; update, run once at the start of each frame, turns latched new presses
 * into pressed and ages each key's tap counter. Queries then read pressed, keys and tapped, so a
 * key pressed and released between two frames still counts once. setKeys, update and clear are
 * synchronized with each other; the queries are not.
 */
package unnamed;

/**
 * 按键状态(位掩码)：1 上/2, 2 下/8, 4 左/4, 8 右/6, 16 键0, 32 键1, 64 键3, 256 键7, 1024 *, 2048 #,
 * 4096 左软键, 8192 右软键, 16384 确定/5。
 * 两帧之间按下又松开的键也在下一帧算"按下"一次；按住的键只在第一帧算"按下"，每帧都算"按住"。
 */
public final class InputState {
    /** 当前按住的键，由 MainCanvas.pressKey/releaseKey 改写 */
    public static int keys;
    /** 最近一次 setKeys 或 update 看到的 keys */
    private static int seen;
    /** 新按下、还没有被一帧看到的键 */
    private static int latched;
    /** 本帧新按下的键 */
    private static int pressed;
    /** 本帧新按下、且同一键上次按下不超过 TAP_FRAMES 帧的键(连按两下) */
    private static int tapped;
    /** 每个键位距上次按下的帧数 */
    private static final int[] pressAge = new int[15];
    /**
     * A press within this many frames of the same key's previous press counts as a double tap.
     */
    private static final int TAP_FRAMES = 6;

    static {
        // Ages every key past the tap window, so the first press of any key is never a tap.
        clear();
    }

    /** 按键事件之后记下新的 keys，新按下的键锁存到下一帧 */
    public static final synchronized void setKeys(int k) {
        // Only bits that were up at the last look are latched, so repeated setKeys calls with a
        // key still held latch nothing new.
        latched |= k & ~seen;
        seen = k;
        keys = k;
        if (GameFlags.traceKeys) {
            System.out.println(k);
        }
    }

    /** 每帧开始时调用：锁存的按键成为本帧的"按下" */
    public static final synchronized void update() {
        pressed = latched;
        latched = 0;
        seen = keys;
        tapped = 0;
        // Fifteen counters cover bits 0..14, the highest being 16384.
        for (int i = 0; i < pressAge.length; i++) {
            if ((pressed & (1 << i)) != 0) {
                // Age counts updates since the key's last press and stops at TAP_FRAMES+1: pressed
                // at frame 0 and again at frame 4, the age read is 3, so the second press is a
                // tap.
                if (pressAge[i] <= TAP_FRAMES) {
                    tapped |= 1 << i;
                }
                pressAge[i] = 0;
            } else if (pressAge[i] <= TAP_FRAMES) {
                pressAge[i]++;
            }
        }
    }

    /** MicroEmulator 键码(触屏代码用 1..7 代替 -1..-7)转成掩码 */
    public static final int toKeyMask(int keyCode) {
        // Arrow codes, digits 2/8/4/6 and codes 1..7 share bits; unknown codes map to 0, which no
        // query matches.
        switch (keyCode) {
            case -1:
            case 1:
            case 50:
                return 1;
            case -2:
            case 2:
            case 56:
                return 2;
            case -3:
            case 3:
            case 52:
                return 4;
            case -4:
            case 4:
            case 54:
                return 8;
            case 48:
                return 16;
            case 49:
                return 32;
            case 51:
                return 64;
            case 55:
                return 256;
            case 42:
                return 1024;
            case 35:
                return 2048;
            case -6:
            case 6:
                return 4096;
            case -7:
            case 7:
                return 8192;
            case -5:
            case 5:
            case 53:
                return 16384;
            default:
                return 0;
        }
    }

    /** mask 中任一键本帧新按下(含本帧直接写入 keys 的键) */
    public static final boolean isPressed(int mask) {
        // keys & ~seen catches bits written to keys after this frame's update without going
        // through setKeys.
        return ((pressed | (keys & ~seen)) & mask) != 0;
    }

    /** mask 中任一键按住(本帧按下又已松开的键也算) */
    public static final boolean isHeld(int mask) {
        return ((keys | pressed) & mask) != 0;
    }

    /** mask 中任一键本帧连按第二下 */
    public static final boolean isTapped(int mask) {
        return (tapped & mask) != 0;
    }

    public static final boolean anyKeyPressed() {
        return (pressed | (keys & ~seen)) != 0;
    }

    /** 忘掉所有按键 */
    public static final synchronized void clear() {
        keys = 0;
        seen = 0;
        latched = 0;
        pressed = 0;
        tapped = 0;
        for (int i = 0; i < pressAge.length; i++) {
            // Past the tap window, so a press right after clear is never a double tap.
            pressAge[i] = TAP_FRAMES + 1;
        }
    }
}
