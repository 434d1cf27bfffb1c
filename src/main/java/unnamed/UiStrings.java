/*
 * Holds fixed label strings in one shared static array.
 */
package unnamed;

public final class UiStrings {
    public static final String[] labels = {"音乐开", "ＧＡＭＥＳ.ＥＸＡＭＰＬＥ"};
}
