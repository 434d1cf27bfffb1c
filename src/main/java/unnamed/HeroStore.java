package unnamed;

/**
 * 未出场主角的武器与技能，切换主角时（HeroPlayer.switchSuit）与出场主角互换。
 */
public final class HeroStore {
    /** 未出场主角的武器（装备编号，-1 无）。 */
    public static short weaponId = -1;
    /** 未出场主角的三个技能。 */
    public static Equipment[] skillSlots = new Equipment[3];
}
