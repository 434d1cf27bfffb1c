/*
 * Saves and restores the whole game state as one RMS record. save serializes the hero, inventory,
 * skills, story flags and saved states into a byte stream and writes it to the given record. load
 * reads the record, closes the store, then parses in the same order. Reads must mirror writes
 * field for field, so an added field needs both sides changed together. load writes static game
 * fields directly and leaves the rebuilt hero in savedHero.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

/**
 * 存档：整个游戏存在 RMS 记录库 "EVIL_HUNTER2_GAME" 的一条记录里。
 * 记录内容（DataOutputStream 顺序）：场景号；主角位置 posX posY；stats；装备序号 itemSerial；
 * 装备(数目，每件：编号 定义行 数量 镶嵌等级 7个属性)；堆叠物品(数目，每种：定义行 数量)；
 * 出场主角的 3 个技能与未出场主角的 3 个技能（定义行 等级，-1 空）；未出场主角的武器；
 * Battle.switches（长度 + byte）、Battle.variables（长度 + short）、Battle.taskStates（长度 + byte）、
 * ActorTypes.answers（长度 + int）；
 * MainCanvas.savedStates（数目，每条：键 长度 short...）。
 */
public final class SaveStore {
    /**
     * Only hasSave uses this name; save and load take the store name as a parameter.
     */
    private static final String STORE = "EVIL_HUNTER2_GAME";
    /** 读档得到的主角（位置、属性、装备、背包、技能）。 */
    public static HeroPlayer savedHero;
    /** 读档时出场的主角（stats[37]）。 */
    public static short savedCharacter;

    public static final boolean hasSave() {
        try {
            // Passing false opens without creating, so a missing store throws and the method
            // returns false.
            RecordStore rs = RecordStore.openRecordStore(STORE, false);
            boolean has = rs.getNumRecords() > 0;
            rs.closeRecordStore();
            return has;
        } catch (Exception e) {
            return false;
        }
    }

    /** 存档；写不成时返回 false。 */
    public static final boolean save(String name, int slot) {
        RecordStore rs = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            HeroPlayer hero = MainCanvas.hero;
            out.writeShort(MainCanvas.currentSceneId);
            out.writeInt(hero.posX);
            out.writeInt(hero.posY);
            writeShorts(out, hero.stats);
            out.writeInt(HeroPlayer.itemSerial);
            // Each equipment entry stores its serial id, definition row, count, gem level and
            // current stats, so stats raised by gems survive. Gem settings are rebuilt from the
            // row on load.
            out.writeShort(hero.equipMap.size());
            for (Enumeration e = hero.equipMap.elements(); e.hasMoreElements(); ) {
                Equipment et = (Equipment) e.nextElement();
                out.writeShort(et.getId());
                out.writeShort(et.data[4]);
                out.writeShort(et.data[2]);
                out.writeShort(et.levels[4]);
                writeShorts(out, et.values);
            }
            out.writeShort(hero.stackMap.size());
            for (Enumeration e = hero.stackMap.elements(); e.hasMoreElements(); ) {
                Equipment et = (Equipment) e.nextElement();
                out.writeShort(et.data[4]);
                out.writeShort(et.data[2]);
            }
            // The active hero's skills come first, then the stored hero's; load reads them in this
            // order.
            writeSkills(out, hero.skillSlots);
            writeSkills(out, HeroStore.skillSlots);
            out.writeShort(HeroStore.weaponId);
            out.writeShort(Battle.switches.length);
            out.write(Battle.switches);
            writeShorts(out, Battle.variables);
            out.writeShort(Battle.taskStates.length);
            out.write(Battle.taskStates);
            out.writeShort(ActorTypes.answers.length);
            for (int i = 0; i < ActorTypes.answers.length; i++) {
                out.writeInt(ActorTypes.answers[i]);
            }
            out.writeShort(MainCanvas.savedStates.size());
            for (Enumeration e = MainCanvas.savedStates.keys(); e.hasMoreElements(); ) {
                String key = (String) e.nextElement();
                out.writeUTF(key);
                writeShorts(out, (short[]) MainCanvas.savedStates.get(key));
            }
            byte[] record = bytes.toByteArray();
            rs = RecordStore.openRecordStore(name, true);
            // RMS record ids start at 1. With an empty store and slot 1, 0 < 1 appends and the new
            // record becomes id 1; otherwise record slot is overwritten.
            if (rs.getNumRecords() < slot) {
                rs.addRecord(record, 0, record.length);
            } else {
                rs.setRecord(slot, record, 0, record.length);
            }
            return true;
        } catch (Exception e) {
            // Any exception, including a full store, gives false, and the finally block closes the
            // store either way.
            e.printStackTrace();
            return false;
        } finally {
            close(rs);
        }
    }

    /** 读档：恢复场景号、剧情状态和 savedHero；没有存档时返回 false。 */
    public static final boolean load(String name, int slot) {
        byte[] record;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, false);
            // The store is closed in finally before parsing begins. A missing store or record id
            // returns false.
            record = rs.getRecord(slot);
        } catch (Exception e) {
            return false;
        } finally {
            close(rs);
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            HeroPlayer hero = new HeroPlayer();
            MainCanvas.currentSceneId = in.readShort();
            hero.posX = in.readInt();
            hero.posY = in.readInt();
            hero.stats = readShorts(in);
            HeroPlayer.itemSerial = in.readInt();
            for (int n = in.readShort(); n > 0; n--) {
                short id = in.readShort();
                // The item is rebuilt from its definition row, then the saved serial, count, level
                // and stats replace the fresh values. The map key is the serial as text.
                Equipment et = Equipment.create((short) 0, in.readShort());
                et.setId(id);
                et.data[2] = in.readShort();
                et.levels[4] = in.readShort();
                et.values = readShorts(in);
                hero.equipMap.put(String.valueOf(id), et);
            }
            for (int n = in.readShort(); n > 0; n--) {
                Equipment et = Equipment.create((short) 1, in.readShort());
                et.data[2] = in.readShort();
                // The key is the tagged id, so row 5 gives "4101".
                hero.stackMap.put(String.valueOf(et.getId()), et);
            }
            readSkills(in, hero.skillSlots);
            readSkills(in, HeroStore.skillSlots);
            HeroStore.weaponId = in.readShort();
            // The stored lengths are read and skipped. readFully fills the existing switches and
            // taskStates arrays, and the answers loop uses the current length, so those arrays
            // must already be the saved size. variables is replaced by a new array.
            in.readShort();
            in.readFully(Battle.switches);
            Battle.variables = readShorts(in);
            in.readShort();
            in.readFully(Battle.taskStates);
            in.readShort();
            for (int i = 0; i < ActorTypes.answers.length; i++) {
                ActorTypes.answers[i] = in.readInt();
            }
            // The map is emptied first so states from the current session do not mix with the
            // loaded ones.
            MainCanvas.savedStates.clear();
            for (int n = in.readShort(); n > 0; n--) {
                String key = in.readUTF();
                MainCanvas.savedStates.put(key, readShorts(in));
            }
            savedHero = hero;
            // Stat 37 holds the active hero.
            savedCharacter = hero.stats[37];
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static void close(RecordStore rs) {
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void writeShorts(DataOutputStream out, short[] values) throws IOException {
        // A short length prefix comes first, then each value; readShorts reads the same shape
        // back.
        out.writeShort(values.length);
        for (int i = 0; i < values.length; i++) {
            out.writeShort(values[i]);
        }
    }

    private static short[] readShorts(DataInputStream in) throws IOException {
        short[] values = new short[in.readShort()];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readShort();
        }
        return values;
    }

    private static void writeSkills(DataOutputStream out, Equipment[] skills) throws IOException {
        for (int i = 0; i < skills.length; i++) {
            // Empty slots are written as id -1, level 0.
            out.writeShort(skills[i] == null ? -1 : skills[i].getId());
            out.writeShort(skills[i] == null ? 0 : skills[i].levels[4]);
        }
    }

    private static void readSkills(DataInputStream in, Equipment[] skills) throws IOException {
        for (int i = 0; i < skills.length; i++) {
            // -1 masks to 4095 in create, which gives null for a skills table shorter than that.
            // The level is read anyway to keep the stream aligned.
            skills[i] = Equipment.create((short) 2, in.readShort());
            short level = in.readShort();
            if (skills[i] != null) {
                skills[i].levels[4] = level;
            }
        }
    }
}
