/*
 * Builds inventory objects from SkillTable definition rows and keeps their changing state in three
 * short arrays: data for identity and count, values for the seven stat bonuses, and levels for gem
 * settings and level. create copies the row's stats and gem parameters into the instance, so later
 * upgrades and loaded saves change the copy and not the row. params still points at the row for
 * icon, price, slot and skill limits. Stack items get ids tagged with 0x1000, so one id space
 * holds both kinds.
 */
package unnamed;

/**
 * 一件物品：装备(0)、堆叠物品(1)或技能(2)，由 SkillTable 的定义行创建。
 */
public final class Equipment {
    // 装备/堆叠物品定义行（SkillTable.defs[0], defs[1]）的字段
    private static final int P_ICON = 0;        // 图标（图标动画组的动作）
    private static final int P_KIND = 1;        // 种类：装备=套装种类，堆叠物品=背包分页(0 可用 2 宝石 3 任务)
    private static final int P_LEVEL = 2;       // 装备需要的主角等级（技能行：下一技能）
    private static final int P_SLOT = 3;        // 装备位置 0 武器 1 护甲 4 饰品（技能行：skillData 行）
    private static final int P_PICKUP = 4;      // 掉落物播放的动作（技能行：中毒伤害）
    private static final int P_PRICE = 5;       // 价格，0 不能出售
    private static final int P_GEM_SLOTS = 6;   // 宝石插槽数（技能行：最高等级）
    private static final int P_SUIT = 7;        // 武器外观：武器部件*1000+饰物部件
    private static final int P_GEM_ID = 8;      // 镶嵌用的宝石（堆叠物品编号）
    private static final int P_GEM_STAT = 9;    // 每颗宝石提高的属性
    private static final int P_GEM_GAIN = 10;   // 每颗宝石提高的数值
    private static final int P_GEM_STEP = 11;   // 第 n 颗宝石需要 n*此数 个宝石
    private static final int P_STATS = 12;      // 7 个属性加成：生命 生命上限 魔法 魔法上限 攻击 防御 暴击

    /** [0] 类别(0 装备 1 堆叠 2 技能) [1] 种类 [2] 数量 [3] 编号 [4] 定义行下标 */
    public short[] data = new short[5];
    /** 属性加成，下标同主角 stats[0..6]。 */
    public short[] values = new short[7];
    /** [0] 宝石加的属性 [1] 每颗加的值 [2] 宝石编号 [3] 宝石数步长 [4] 已镶嵌+1 / 技能等级 [5] 插槽+1 */
    public short[] levels = new short[6];
    /** 定义行（SkillTable 中的一行）。 */
    public short[] params;
    /** 技能的战斗数值（SkillTable.skillData 的一行）：[4] 伤害，[9] 魔法消耗。 */
    public short[] effect;

    public static final Equipment create(short type, short id) {
        // Masking keeps the low 12 bits. A tagged stack id such as 0x1005 resolves to row 5, and
        // -1 becomes 4095, which returns null for any table shorter than that.
        id &= 0xFFF;
        short[][] table = SkillTable.defs[type];
        if (id >= table.length) {
            return null;
        }
        Equipment et = new Equipment();
        et.params = table[id];
        et.data[0] = type;
        et.data[1] = et.params[P_KIND];
        // Stack ids carry 0x1000, so row 5 gets 4101. Equipment and skills keep the row number
        // here; SaveStore.load replaces it with the saved serial for equipment.
        et.data[3] = type == 1 ? (short) (0x1000 | id) : id;
        et.data[4] = id;
        if (type == 2) {
            // Skill rows reuse column 3 as the skillData row, so effect refers to that shared row
            // instead of copying it.
            et.effect = SkillTable.skillData[et.params[3]];
            et.levels[4] = 1;
        } else {
            System.arraycopy(et.params, P_STATS, et.values, 0, et.values.length);
            et.levels[0] = et.params[P_GEM_STAT];
            et.levels[1] = et.params[P_GEM_GAIN];
            et.levels[2] = et.params[P_GEM_ID];
            et.levels[3] = et.params[P_GEM_STEP];
            et.levels[4] = 1;
            // Slots are stored as count+1 to match levels[4], which starts at 1 when no gem is
            // set.
            et.levels[5] = (short) (et.params[P_GEM_SLOTS] + 1);
        }
        return et;
    }

    /** 同一种物品（堆叠时合并）。 */
    public static final boolean isSame(Equipment a, Equipment b) {
        // Only category and definition row are compared; id, count and gem level are ignored, so
        // two differently upgraded weapons of one row count as the same.
        return a.data[0] == b.data[0] && a.data[4] == b.data[4];
    }

    /** 镶嵌第 (level-1) 颗宝石的成功率(%)。 */
    public static final int getSuccessRate(int level) {
        // The rate drops 30 points per level and stops at 10: level 2 gives 100, 3 gives 70, 4
        // gives 40, and 5 or above gives 10.
        return Math.max(10, 100 - (level - 2) * 30);
    }

    public final short getId() {
        return data[3];
    }

    public final void setId(int id) {
        data[3] = (short) id;
    }

    /** 镶嵌用宝石的编号（堆叠物品）。 */
    public final int getItemId() {
        return levels[2];
    }

    public final String getName() {
        String name = SkillTable.names[data[0]][data[4]];
        // Only equipment shows its gem count, as level-1: levels[4] = 3 gives "name+2".
        if (data[0] == 0 && levels[4] > 1) {
            return name + "+" + (levels[4] - 1);
        }
        return name;
    }

    public final String getDescription() {
        return SkillTable.texts[data[0]][data[4]];
    }

    public final int getIconId() {
        return params[P_ICON];
    }

    public final int getPrice() {
        return params[P_PRICE];
    }

    public final int getCount() {
        return data[2];
    }

    /** 等级：装备为镶嵌等级，技能为技能等级，堆叠物品为数量（任务按数量计）。 */
    public final short getLevel() {
        // Stack items report their count, so a caller asking for a level gets the quantity.
        return data[0] == 1 ? data[2] : levels[4];
    }

    /** 装备位置（0 武器 1 护甲 4 饰品）；技能为 skillData 行。 */
    public final short getType() {
        return params[P_SLOT];
    }

    public final int getSlot() {
        return params[P_SLOT];
    }

    public final int getParam(int index) {
        return params[index];
    }

    public final short[] getStats() {
        return values;
    }

    public final short[] getDamageInfo() {
        return effect;
    }

    /** 武器外观 "武器部件*1000+饰物部件"，没有时为空串。 */
    public final String getSuitSpec() {
        return params[P_SUIT] > 0 ? String.valueOf(params[P_SUIT]) : "";
    }

    /** 掉落物显示本物品时播放的动作。 */
    public final String getAnimName() {
        return String.valueOf(params[P_PICKUP]);
    }

    /** 技能升级后的等级；-1 = 已到最高（再升一级会到最高等级而又没有下一技能）。 */
    public final int getNextLevel() {
        int next = levels[4] + 1;
        // params[6] and params[2] are read with their skill-row meanings, highest level and next
        // skill. Example: at level 2 with highest 3 and next skill -1, next is 3, which reaches
        // the top with no next skill, so the result is -1.
        if (next >= params[6] && params[2] < 0) {
            return -1;
        }
        return next;
    }

    /** 升到镶嵌等级 level 需要的宝石数。 */
    public final int getGemCost(int level) {
        // Example: with step 2, level 3 needs 4 gems; level 1 costs 0.
        return levels[3] * (level - 1);
    }

    /** 镶嵌一颗宝石，返回属性的增量。 */
    public final short[] upgrade() {
        // delta starts zeroed and only stat levels[0] gets the gain. With stat 4 and gain 5,
        // values[4] rises by 5 and delta holds 5 at index 4 and 0 elsewhere.
        short[] delta = new short[values.length];
        levels[4]++;
        delta[levels[0]] = levels[1];
        values[levels[0]] += levels[1];
        return delta;
    }
}
