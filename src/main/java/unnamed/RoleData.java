package unnamed;

/**
 * 角色成长表 growth[角色][属性][4]：第 level 级的属性 =
 * a*a*a*n/100 + b*b*n/100 + c*n/100 + d/100，n = level-1（Actor.levelStatsFor），由 SkillTable.init 从 /bin/item.bin 读入。
 * 角色 0、1 为两个主角，其余为敌人（敌人的属性 16411 选行）；属性 0 生命 2 魔法 4 攻击 5 防御 6 暴击 11 升级经验。
 */
public final class RoleData {
    public static short[][][] growth;
}
