/*
 * Loads every item, skill, hero, shop and growth table from /bin/item.bin in one pass, and init
 * must run before anything reads these arrays. The stream is read strictly in order: three typed
 * definition blocks with a name and text per row, then the combat table, the hero,
 * start-equipment, suit and shop tables, and last one growth table per role. readRow and readTable
 * decode the length-prefixed short arrays used throughout.
 */
package unnamed;

import java.io.DataInputStream;

/**
 * 物品、技能与成长数据表，由 /bin/item.bin 读入（tools/gen/items.py 生成，记录格式见该文件）。
 */
public final class SkillTable {
    /** 三类物品的定义行：[0] 装备 = equipDefs，[1] 堆叠物品，[2] 技能 = data。 */
    static final short[][][] defs = new short[3][][];
    /** 三类物品的名称与说明，与 defs 同下标。 */
    static final String[][] names = new String[3][];
    static final String[][] texts = new String[3][];
    /** 商店货架：[0] 装备编号，[1] 堆叠物品编号。 */
    static short[][] shop;

    /** 装备定义行（布局见 Equipment 的 P_ 常量）。 */
    public static short[][] equipDefs;
    /** 技能定义行：[0] 图标 [1] 主角 [2] 下一技能(-1 无) [3] skillData 行 [4] 中毒伤害 [5] 价格 [6] 最高等级 [7] 冰冻几率 [8] 中毒几率。 */
    public static short[][] data;
    /** 技能战斗数值：[4] 伤害，[9] 魔法消耗。 */
    public static short[][] skillData;
    /** 每个主角：[0] 套装(suitKinds 行) [1] 动画组 [2] 成长行(RoleData) [3][5][7] 三个初始技能 [4][6][8] 开启该技能的开关(-1 总是可用)。 */
    public static short[][] heroes;
    /** 每个主角的初始武器（装备编号）。 */
    public static short[][] startEquips;
    /** 每套装可穿戴的装备种类（Equipment.data[1]）。 */
    public static short[][] suitKinds;

    public static final void init() {
        try {
            DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/bin/item.bin"));
            // Each type block is a short count, then per row a length-prefixed short array and two
            // UTF strings.
            for (int type = 0; type < 3; type++) {
                int count = in.readShort();
                defs[type] = new short[count][];
                names[type] = new String[count];
                texts[type] = new String[count];
                for (int i = 0; i < count; i++) {
                    defs[type][i] = readRow(in);
                    names[type][i] = in.readUTF();
                    texts[type][i] = in.readUTF();
                }
            }
            equipDefs = defs[0];
            data = defs[2];
            // Combat rows carry only damage and mana cost; they are spread into 10-wide rows at
            // indices 4 and 9, and the other entries stay 0.
            short[][] combat = readTable(in);
            skillData = new short[combat.length][10];
            for (int i = 0; i < combat.length; i++) {
                skillData[i][4] = combat[i][0];
                skillData[i][9] = combat[i][1];
            }
            heroes = readTable(in);
            startEquips = readTable(in);
            suitKinds = readTable(in);
            shop = readTable(in);
            // The role count comes first, then one growth table per role.
            RoleData.growth = new short[in.readShort()][][];
            for (int role = 0; role < RoleData.growth.length; role++) {
                RoleData.growth[role] = readTable(in);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A row is a short length followed by that many shorts; a length of 0 gives an empty array.
     */
    private static short[] readRow(DataInputStream in) throws java.io.IOException {
        short[] row = new short[in.readShort()];
        for (int i = 0; i < row.length; i++) {
            row[i] = in.readShort();
        }
        return row;
    }

    private static short[][] readTable(DataInputStream in) throws java.io.IOException {
        short[][] table = new short[in.readShort()][];
        for (int i = 0; i < table.length; i++) {
            table[i] = readRow(in);
        }
        return table;
    }
}
