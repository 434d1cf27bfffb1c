/*
 * Runs JUnit tests in name order through the Phone helpers on the attribute menu and the shop,
 * each test starting from the bag, gold and page the previous one left. Keys, taps and touches
 * drive ForgeScreen, whose root icon n opens page n + 1, while the tests read its static fields
 * and call its list config by reflection. Results are checked through the hero's stats, item
 * counts, shown message flags and screen pixels; forge rolls are made predictable by seeding the
 * game's random generator.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.awt.image.BufferedImage;
import java.util.Random;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The attribute menu (ForgeScreen, MainCanvas state 20), its pages, the shop and touch. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    static final int KEY1 = 49; // no page uses it: it only closes a message


    static short[] stats() {
        return (short[]) member(hero(), "stats");
    }

    static Object fs(String field) {
        return get("ForgeScreen", field);
    }

    static int page() {
        return (Integer) fs("currentScreen");
    }

    static boolean shown(String message) {
        return (Boolean) fs(message);
    }

    static String name(Object item) {
        return (String) callOn(item, "getName");
    }

    static Object list(String method, Object... args) {
        return callOn(fs("config"), method, args);
    }

    /** Items into the bag (type 0 equipment, 1 stacked) as pickups and scripts put them. */
    static Object give(int type, int id, int times) {
        Object item = null;
        for (int i = 0; i < times; i++) {
            // Each call creates a separate item, so stacked items add one to the count per loop.
            item = call("Equipment", "create", (short) type, (short) id);
            callOn(hero(), type == 0 ? "addEquip" : "addStackItem", item);
        }
        return item;
    }

    static int count(int stackId) {
        // Stacked item ids are counted after all equipment definitions, hence the offset by the
        // definition count.
        return (Integer) callOn(hero(), "countItem", ((Object[]) get("SkillTable", "equipDefs")).length + stackId);
    }

    static void keys(int... codes) {
        for (int code : codes) {
            key(code);
        }
    }

    /** Pressed and released between two frames: the skill page acts on every frame a key is held. */
    static void tap(int code) {
        canvasCall("keyPressed", code);
        canvasCall("keyReleased", code);
        frames(3);
    }

    /** To the root page, then with the keys into the page of root icon n. */
    static void openPage(int n) {
        call("ForgeScreen", "setScreen", 0);
        frames(2);
        // Steps right until the cursor reaches icon n; the root cursor wraps, so every icon is
        // reached.
        while ((Integer) fs("selectedIndex") != n) {
            key(RIGHT);
        }
        key(FIRE);
        assertEquals(n + 1, page());
    }

    /** Seeds GameUtils' random numbers so that the next randomInt(1, 100) is above the rate or not. */
    static void nextRollAbove(int rate, boolean above) {
        long seed = 0;
        // Mirrors the roll as 1 + (nextInt() >>> 1) % 100, a number from 1 to 100; for a rate of
        // 70, a roll of 71 or more counts as above.
        while ((1 + (new Random(seed).nextInt() >>> 1) % 100 > rate) != above) {
            seed++;
        }
        callOn(get("GameUtils", "rng"), "setSeed", seed);
    }

    /** Columns of a box of the screen with pixels near the menu's (smoothed) text colour #03ACFF. */
    static int ink(int x, int y, int w, int h) {
        BufferedImage s = screen();
        int n = 0;
        for (int i = x; i < x + w; i++) {
            for (int j = y, c; j < y + h; j++) {
                c = s.getRGB(i, j);
                // Manhattan distance to (3, 172, 255) below 100 counts as ink; each column counts
                // once, hence the break.
                if (Math.abs((c >> 16 & 255) - 3) + Math.abs((c >> 8 & 255) - 172) + 255 - (c & 255) < 100) {
                    n++;
                    break;
                }
            }
        }
        return n;
    }

    static boolean soundDevice() {
        // try-with-resources closes the sequencer; any failure to get or open it counts as no
        // sound device.
        try (javax.sound.midi.Sequencer s = javax.sound.midi.MidiSystem.getSequencer()) {
            s.open();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void t01_rootPageOpensPagesAndReturnsToPlay() {
        toMainMenu();
        set("MainCanvas", "menuIndex", 0);
        key(FIRE);
        waitState(4, 15000);
        key(SOFT2);
        // State 20 is the attribute menu, opened from play by SOFT2.
        waitState(20, 2000);
        assertEquals(0, page());
        key(LEFT);
        // LEFT from icon 0 wraps to 5, and two RIGHTs go on through 0 to 1.
        assertEquals(5, fs("selectedIndex"));
        keys(RIGHT, RIGHT);
        assertEquals(1, fs("selectedIndex"));
        saveScreen("menu-0-root");
        key(FIRE);
        assertEquals("装备", 2, page());
        key(SOFT2);
        assertEquals(0, page());
        set("MusicPlayer", "enabled", Boolean.TRUE);
        call("MusicPlayer", "stop");
        key(SOFT2);
        waitState(4, 2000);
        Object p = get("MusicPlayer", "player");
        // 400 is the MMAPI Player STARTED state; without a sound device the check is skipped.
        assertTrue("its music plays again", !soundDevice() || p != null && (Integer) callOn(p, "getState") == 400);
        assertEquals(call("SceneMusic", "trackFor", 0), call("MusicPlayer", "getTrack"));
        set("MusicPlayer", "enabled", Boolean.FALSE);
        call("MusicPlayer", "stop");
    }

    @Test
    public void t02_attributes() {
        key(SOFT2);
        waitState(20, 2000);
        stats()[14] = 0;
        openPage(0);
        waitFor("the 8 values: level, HP, MP, EXP, attack, defence, critical, gold", 2000, () -> {
            for (int row = 0; row < 8; row++) {
                // Eight rows 17 pixels apart from y 108; each value must put some ink in its box.
                if (ink(120, 108 + 17 * row, 90, 16) == 0) {
                    return false;
                }
            }
            return true;
        });
        // Gold 0 is a one-digit baseline; five digits of 12345 must cover more than three times
        // its columns.
        int oneDigit = ink(120, 227, 90, 16);
        stats()[14] = 12345;
        waitFor("the gold", 2000, () -> ink(120, 227, 90, 16) > 3 * oneDigit);
        assertEquals("hero 1's portrait", 0x3060D0, screen().getRGB(120, 80) & 0xFFFFFF);
        saveScreen("menu-1-attributes");
        key(FIRE);
        assertEquals(0, page());
    }

    @Test
    public void t03_equipmentPreviewLevelAndWear() {
        Object bow = give(0, 1, 1);
        Object armour = give(0, 4, 1);
        openPage(1);
        assertEquals("青铜剑", name(list("getItem", 0)));
        assertNull("未装备", list("getItem", 1));
        saveScreen("menu-2-equipment");
        key(FIRE);
        // The choice list holds 返回 and the unworn bow, the only weapon given.
        assertEquals("返回 and the bow", 2, list("getCount"));
        key(DOWN);
        short[] d = (short[]) fs("statDeltas");
        // Index 2 of the deltas is the attack change: the bow's 12 minus the worn sword's 5.
        assertEquals("attack 升 12 - 5", 7, d[2]);
        assertEquals(3, d[4]);
        saveScreen("menu-2-equipment-preview");
        key(FIRE);
        assertTrue("等级不够，无法装备 at level 1 < 3", shown("hintActive"));
        saveScreen("menu-2-equipment-level");
        // KEY1 closes the level hint; no page acts on it otherwise.
        tap(KEY1);
        callOn(hero(), "levelUp", 3);
        int attack = stats()[4];
        key(FIRE); // at level 3 it is worn
        // Index 20 of the stats holds the worn weapon's id, index 21 the worn armour's.
        assertEquals(callOn(bow, "getId"), stats()[20]);
        assertEquals(attack + 7, stats()[4]);
        assertEquals("the bow's look", 2 << 8, ((short[]) member(hero(), "suitInfo"))[4]);
        int defence = stats()[5];
        // Down to the armour slot, open it, move to the armour and wear it.
        keys(DOWN, FIRE, DOWN, FIRE);
        assertEquals(callOn(armour, "getId"), stats()[21]);
        assertEquals(defence + 4, stats()[5]);
    }

    @Test
    public void t04_bagUseSellAndNoPrice() {
        give(1, 0, 3);
        give(1, 1, 1);
        stats()[0] = 20;
        openPage(2);
        assertEquals("回春丹", name(list("getSelected")));
        key(FIRE);
        assertEquals("使用/出售", 9, page());
        saveScreen("menu-3-bag-choice");
        key(FIRE);
        // HP 20 plus a potion's 100.
        assertEquals("+100 HP", 120, stats()[0]);
        assertEquals(2, count(0));
        // Open the second potion, move to 出售, open it, and raise the quantity to 2 with RIGHT.
        keys(FIRE, DOWN, FIRE, RIGHT);
        assertEquals("quantity 2", 12, page());
        saveScreen("menu-3-bag-sell");
        int gold = stats()[14];
        key(FIRE);
        // Each potion sells at 25, half its price of 50.
        assertEquals("two at half of 50", gold + 50, stats()[14]);
        assertEquals(0, count(0));
        key(LEFT);
        assertEquals("狼牙", name(list("getSelected")));
        key(FIRE);
        assertTrue("无法出售！", shown("sellFailedShown"));
        saveScreen("menu-3-bag-nosale");
        tap(KEY1);
    }

    @Test
    public void t05_forgeSucceedsOrLacksGems() {
        give(1, 2, 3);
        openPage(3);
        // Three strength gems, no gem set in the sword's two sockets yet, and a 100% rate.
        assertEquals("有力量之石3&已镶嵌宝石0/2&成功率：100%", fs("forgeInfo"));
        int attack = stats()[4];
        key(FIRE);
        assertTrue("恭喜，镶嵌成功！", shown("forgeSucceeded"));
        assertEquals(attack + 5, stats()[4]);
        // One gem of the three is spent.
        assertEquals(2, count(2));
        saveScreen("menu-4-forge-ok");
        tap(KEY1);
        key(RIGHT);
        assertTrue(((String) fs("forgeInfo")).startsWith("有防御之石0"));
        key(FIRE);
        assertTrue("宝石不够", shown("gemShortageShown"));
        saveScreen("menu-4-forge-gems");
        tap(KEY1);
        key(LEFT);
    }

    @Test
    public void t06_skillsPointsUpgradeAndTop() {
        Object[] skills = (Object[]) member(hero(), "skillSlots");
        stats()[36] = 0;
        openPage(4);
        // tap() rather than key(): the skill page acts on every frame a key is held.
        tap(FIRE);
        assertTrue("没有技能点了", shown("noSkillPoints"));
        tap(KEY1);
        stats()[36] = 6;
        tap(FIRE);
        // One point takes the skill from level 1 to 2, leaving 5 of 6 points.
        assertEquals(2, ((short[]) member(skills[0], "levels"))[4]);
        assertEquals(5, stats()[36]);
        tap(FIRE);
        assertTrue("恭喜，技能已升级！", shown("skillUpgraded"));
        assertEquals("旋风斩 at 3 -> its next skill", "狂风斩", name(skills[0]));
        saveScreen("menu-5-skills-up");
        tap(KEY1);
        tap(FIRE);
        tap(FIRE);
        tap(FIRE);
        assertEquals(4, ((short[]) member(skills[0], "levels"))[4]);
        tap(FIRE);
        assertTrue("技能已达最高等级", shown("skillMaxed"));
        // The skill tops out with one point left unspent.
        assertEquals(1, stats()[36]);
        saveScreen("menu-5-skills-top");
        tap(KEY1);
    }

    @Test
    public void t07_tasksListAndScroll() {
        byte[] tasks = (byte[]) get("Battle", "taskStates");
        // Four tasks at state 1 and one at 99 give the five rows; task 1's state 99 shows as 未提交.
        tasks[0] = tasks[2] = tasks[3] = tasks[15] = 1;
        tasks[1] = 99;
        openPage(5);
        String[][] rows = (String[][]) fs("listItems");
        assertEquals(5, rows.length);
        assertEquals("寻找药草(未完成)", rows[0][0]);
        assertEquals("山道的强盗(未提交)", rows[1][0]);
        keys(DOWN, DOWN, DOWN, DOWN);
        // Four moves down reach the fifth row, shown as cursor 3 in a view scrolled by one.
        assertEquals(3, fs("listCursor"));
        assertEquals(1, fs("listScroll"));
        saveScreen("menu-6-tasks");
        key(FIRE);
        assertEquals(0, page());
    }

    @Test
    public void t08_shopBuysOrLacksGold() {
        // Opens the shop directly as page 11 of the menu state.
        call("MainCanvas", "setState", 20); // as the shopkeeper's script opens it
        call("ForgeScreen", "setScreen", 11);
        frames(2);
        // 50 gold is less than one sword, so buying fails.
        stats()[14] = 50;
        keys(FIRE, FIRE);
        assertTrue("金钱不足", shown("buyFailed"));
        saveScreen("menu-11-shop-nogold");
        tap(KEY1);
        key(SOFT2);
        stats()[14] = 1000;
        int swords = (Integer) callOn(hero(), "countItem", 0);
        keys(FIRE, RIGHT);
        saveScreen("menu-11-shop-quantity");
        key(FIRE);
        assertTrue("购买成功", shown("buySucceeded"));
        // Two swords at 100 each take 1000 down to 800.
        assertEquals(800, stats()[14]);
        assertEquals(swords + 2, callOn(hero(), "countItem", 0));
        tap(KEY1);
        keys(RIGHT, FIRE, FIRE);
        // One potion at 50 takes 800 down to 750.
        assertEquals(750, stats()[14]);
        assertEquals(1, count(0));
        saveScreen("menu-11-shop-items");
        tap(KEY1);
        key(SOFT2);
        waitState(4, 2000);
    }

    @Test
    public void t09_touchDoesWhatTheKeysDo() {
        key(SOFT2);
        waitState(20, 2000);
        touch(103, 255);
        // The first touch on an icon selects it; a second on the same icon opens its page.
        assertEquals("root: the touched icon", 2, fs("selectedIndex"));
        touch(103, 255);
        assertEquals("touched again: 物品", 3, page());
        touch(137, 84);
        assertEquals("tab 宝石", "力量之石", name(list("getSelected")));
        touch(100, 125);
        // Touching the already selected row opens the sell page.
        assertEquals("the selected row again: sell", 12, page());
        int gold = stats()[14];
        touch(80, 197);
        assertEquals("确定", gold + 150, stats()[14]);
        touch(66, 84);
        touch(100, 125);
        touch(120, 150);
        touch(120, 150);
        assertEquals("使用/出售: 出售", 12, page());
        touch(160, 197);
        assertEquals("取消", 3, page());
        touch(190, 253);
        assertEquals("返回", 0, page());
        int[][] pages = {{73, 100, 170}, {133, 143, 80}, {163, 100, 163}, {193, 100, 112}}; // icon x, row 2 or ->
        for (int i = 0; i < 4; i++) {
            touch(pages[i][0], 255);
            touch(pages[i][0], 255);
            touch(pages[i][1], pages[i][2]);
            // Pages at i 0 and 2 keep their cursor in the list config, i 1 in forgeIndex and i 3
            // in listCursor; each touch must move it to 1.
            assertEquals("page " + page(), 1, i % 2 == 0 ? member(fs("config"), "cursor")
                    : fs(i == 1 ? "forgeIndex" : "listCursor"));
            touch(190, 253);
        }
        call("ForgeScreen", "setScreen", 11);
        touch(100, 80);
        assertEquals("shop tab 物品", "回春丹", name(list("getSelected")));
        touch(190, 253);
        waitState(4, 2000);
    }

    @Test
    public void t10_forgeSucceedsByRate() {
        // Four more gems; with one socket already filled in t05 the rate shown drops to 70%.
        give(1, 2, 4);
        key(SOFT2);
        waitState(20, 2000);
        openPage(3);
        short[] bow = (short[]) member(((Object[]) fs("forgeItems"))[0], "levels");
        assertTrue(((String) fs("forgeInfo")).endsWith("成功率：70%"));
        // A seeded roll above 70 makes the forge fail.
        nextRollAbove(70, true);
        key(FIRE);
        assertTrue("很遗憾，打造失败", shown("forgeFailed"));
        // The failed attempt still spends one of the four gems.
        assertEquals("the gems are spent", 3, count(2));
        assertEquals(2, bow[4]);
        saveScreen("menu-4-forge-failed");
        tap(KEY1);
        nextRollAbove(70, false);
        key(FIRE);
        assertTrue(shown("forgeSucceeded"));
        assertEquals(3, bow[4]);
        tap(KEY1);
        key(FIRE);
        // With two of the sword's two sockets filled, a third gem is refused.
        assertTrue("装备插槽已满", shown("slotFullShown"));
        saveScreen("menu-4-forge-full");
        tap(KEY1);
    }

    @Test
    public void t11_sellPaysHalfThePrice() {
        openPage(2);
        key(RIGHT);
        assertEquals("装备 tab: an unworn 青铜剑", "青铜剑", name(list("getSelected")));
        int swords = (Integer) callOn(hero(), "countItem", 0);
        int gold = stats()[14];
        keys(FIRE, FIRE);
        // The sword's price is 100, and selling pays half.
        assertEquals("half of 100", gold + 50, stats()[14]);
        assertEquals(swords - 1, callOn(hero(), "countItem", 0));
    }

    /** A region whose frame is -1 is left out; a clipped text's shadow lies around the text. */
    @Test
    public void t12_layoutSkipsNoFrameAndShadowsAroundText() throws Exception {
        javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(240, 40);
        javax.microedition.lcdui.Graphics g = img.getGraphics();
        short[] region = ((short[][][]) get("UiLayout", "frameData"))[0][1];
        onGame(() -> {
            short frame = region[3];
            // The region's frame is set to -1 and put back in finally even if drawing throws; the
            // draw must just complete without error.
            region[3] = -1;
            try {
                call("UiLayout", "drawItem", g, 0, 1);
            } finally {
                region[3] = frame;
            }
        });
        // Clears the image so only the clipped text and its shadow are measured.
        g.setColor(0);
        g.fillRect(0, 0, 240, 40);
        Object rect = Class.forName("unnamed.Rect", true, hero().getClass().getClassLoader())
                .getConstructor(int.class, int.class, int.class, int.class).newInstance(10, 5, 200, 30);
        call("UiLayout", "drawClippedText", g, "MENU", rect, 0xFFFFFF, 0xFF0000, 99);
        int[] px = new int[240 * 40];
        img.getRGB(px, 0, 240, 0, 0, 240, 40);
        int[] white = {40, -1}, red = {40, -1};
        for (int i = 0; i < px.length; i++) {
            int r = px[i] >> 16 & 255, gr = px[i] >> 8 & 255, b = px[i] & 255;
            // Near-white pixels are counted as text and strong red ones as shadow, each keeping
            // its first and last row.
            int[] rows = r > 200 && gr > 200 && b > 200 ? white : r > 160 && gr < 100 && b < 100 ? red : null;
            if (rows != null) {
                rows[0] = Math.min(rows[0], i / 240);
                rows[1] = Math.max(rows[1], i / 240);
            }
        }
        assertTrue("the text", white[1] >= 0);
        // The shadow's top and bottom must lie within one row of a pixel above and below the text.
        assertEquals("the shadow's top, a pixel above the text's", white[0] - 1, red[0], 1);
        assertEquals("its bottom, a pixel below", white[1] + 1, red[1], 1);
    }
}
