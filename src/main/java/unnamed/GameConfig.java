/*
 * Builds the item rows the property menu shows for one of eleven lists and keeps a cursor over a
 * scrolling window of them. setList saves the outgoing list's cursor and scroll in per-list slots,
 * restores or zeroes the incoming one's, and calls refresh. refresh rebuilds the rows from
 * MainCanvas.hero (worn pieces, wearable pieces, bag stacks, shop stock or skill slots) and clamps
 * the view. update and select then move the cursor, and getSelected and getItem read the rows,
 * with shop rows handed back as newly created items.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * 属性菜单（ForgeScreen）的物品列表与光标。
 * 列表：0 身上的武器/护甲/饰品；1-3 可换上的武器/护甲/饰品（第 0 行为"返回"）；
 * 4-7 背包分页（可用物品、装备、宝石、任务物品）；8-9 商店（装备、物品）；10 技能。
 */
public final class GameConfig {
    public static final GameConfig instance = new GameConfig();
    /** 列表 0-3 的装备位置与它在主角 stats 中的下标。 */
    private static final int[] slots = {0, 1, 4};
    /**
     * Parallel to slots: entry i is the hero stats index holding the id of the piece worn in slot
     * slots[i], and list 0 looks that id up in equipMap as a string key.
     */
    private static final int[] slotStats = {20, 21, 24};
    /** 背包分页 4-7 列出的堆叠物品种类（-1 = 未穿戴的装备）。 */
    private static final int[] bagKinds = {0, -1, 2, 3};

    public int cursor;      // 光标在可见行中的位置
    public int scroll;      // 第一可见行的下标
    /**
     * Starts at -1, so the first setList has no outgoing list to save.
     */
    private int list = -1;
    private Equipment[] items = new Equipment[0];
    /**
     * One saved cursor and scroll per list number 0..10.
     */
    private final int[] savedCursors = new int[11];
    private final int[] savedScrolls = new int[11];

    /** 换到列表 list；reset 为 false 时回到该列表上次的光标。 */
    public final void setList(int list, boolean reset) {
        if (this.list >= 0) {
            savedCursors[this.list] = cursor;
            savedScrolls[this.list] = scroll;
        }
        this.list = list;
        // reset starts at the top; otherwise the saved values are restored, which are 0 for a list
        // never visited.
        cursor = reset ? 0 : savedCursors[list];
        scroll = reset ? 0 : savedScrolls[list];
        refresh();
    }

    /** 按主角当前的装备、背包、技能重新生成列表，光标保持在范围内。 */
    public final void refresh() {
        HeroPlayer hero = MainCanvas.hero;
        Vector found = new Vector();
        int first = 0;
        if (list == 0) {
            items = new Equipment[slotStats.length];
            for (int i = 0; i < items.length; i++) {
                // A stat id with no matching key leaves that row null, and getItem returns it as
                // null.
                items[i] = (Equipment) hero.equipMap.get(String.valueOf(hero.stats[slotStats[i]]));
            }
        } else if (list <= 3) {
            first = 1; // 第 0 行"返回"
            for (Enumeration e = hero.equipMap.elements(); e.hasMoreElements(); ) {
                Equipment et = (Equipment) e.nextElement();
                // Keeps only pieces for this list's slot that the hero's suit can wear and that
                // are not worn now; list 1 uses slot 0 and list 3 uses slot 4.
                if (et.getSlot() == slots[list - 1] && hero.isSuitItem(et) && !hero.isEquippedItem(et)) {
                    found.addElement(et);
                }
            }
        } else if (list <= 7) {
            int kind = bagKinds[list - 4];
            Hashtable map = kind < 0 ? hero.equipMap : hero.stackMap;
            for (Enumeration e = map.elements(); e.hasMoreElements(); ) {
                Equipment et = (Equipment) e.nextElement();
                // Bag page 5 (kind -1) lists unworn equipment; the other pages keep stacks whose
                // data[1] equals the kind, so page 6 keeps kind 2.
                if (kind < 0 ? !hero.isEquippedItem(et) : et.data[1] == kind) {
                    found.addElement(et);
                }
            }
        } else if (list <= 9) {
            short[] stock = SkillTable.shop[list - 8];
            for (int i = 0; i < stock.length; i++) {
                // Shop rows are built from the stock ids with type list-8: 0 for equipment, 1 for
                // stacked items.
                found.addElement(Equipment.create((short) (list - 8), stock[i]));
            }
        } else {
            for (int i = 0; i < hero.skillSlots.length; i++) {
                if (hero.skillSlots[i] != null) {
                    found.addElement(hero.skillSlots[i]);
                }
            }
        }
        // List 0 already filled its fixed slots; the others copy found after the first leading
        // rows, so the Back row of lists 1-3 stays null.
        if (list != 0) {
            items = new Equipment[first + found.size()];
            for (int i = 0; i < found.size(); i++) {
                Equipment et = (Equipment) found.elementAt(i);
                int j = first + i;
                if (list <= 7) { // 背包按编号排序
                    // Insertion sort by id, used for lists 1-7 only: found ids 7 then 3 end as 3,
                    // 7. The j > first bound keeps the null Back row out of the comparison.
                    for (; j > first && items[j - 1].getId() > et.getId(); j--) {
                        items[j] = items[j - 1];
                    }
                }
                items[j] = et;
            }
        }
        // The absolute index is taken before scroll is clamped, so moveTo can return to the same
        // row, or to the last row if the list shrank.
        int index = scroll + cursor;
        // Stops the window running past the end: 10 rows with 4 visible allow a scroll of at most
        // 6, and fewer rows than visible give 0.
        scroll = Math.max(0, Math.min(scroll, items.length - getVisibleRows()));
        moveTo(index);
    }

    public final void clear() {
        items = new Equipment[0];
        cursor = 0;
        scroll = 0;
    }

    /** 上下键移动光标（到头时绕回），返回选中项是否改变。 */
    public final boolean update() {
        int count = items.length;
        int old = getSelectedIndex();
        if (count == 0) {
            return false;
        }
        if (InputState.isPressed(1)) {
            // Key 1 moves up and wraps from row 0 to the last row; key 2 moves down and wraps from
            // the last row to 0.
            moveTo(old > 0 ? old - 1 : count - 1);
        } else if (InputState.isPressed(2)) {
            moveTo(old < count - 1 ? old + 1 : 0);
        }
        return getSelectedIndex() != old;
    }

    /** 触屏选中第 row 个可见行。 */
    public final void select(int row) {
        // Rows outside the window and blank rows past the end of a short list are ignored; scroll
        // never changes here.
        if (row >= 0 && row < getVisibleRows() && scroll + row < items.length) {
            cursor = row;
        }
    }

    public final int getCount() {
        return items.length;
    }

    public final int getVisibleRows() {
        // Window height per list: 3 rows for lists 0-3 and skills, 4 for bag pages, 5 for shops.
        if (list <= 3) {
            return 3;
        } else if (list <= 7) {
            return 4;
        } else if (list <= 9) {
            return 5;
        }
        return 3;
    }

    public final int getSelectedIndex() {
        return scroll + cursor;
    }

    /** 选中的物品；商店列表每次给出一件新物品（买几件就是几件）。 */
    public final Equipment getSelected() {
        Equipment et = getItem(getSelectedIndex());
        if (et != null && (list == 8 || list == 9)) {
            // Builds a new item from the shelf row's type and id fields, so each purchase gets its
            // own object instead of the shelf row.
            return Equipment.create(et.data[0], et.data[4]);
        }
        return et;
    }

    public final Equipment getItem(int index) {
        if (index < 0 || index >= items.length) {
            return null;
        }
        return items[index];
    }

    private void moveTo(int index) {
        int visible = getVisibleRows();
        // An empty list clamps to index 0.
        index = Math.max(0, Math.min(index, items.length - 1));
        // Scrolls only as far as needed to show index: with 4 visible rows, scroll 0 and index 5,
        // scroll becomes 2 and cursor 3.
        if (index < scroll) {
            scroll = index;
        } else if (index >= scroll + visible) {
            scroll = index - visible + 1;
        }
        cursor = index - scroll;
    }
}
