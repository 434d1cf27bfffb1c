/*
 * Runs JUnit tests in name order against the running game through the Phone helpers, each test
 * starting from the scene, hero and enemies the previous one left. The first test starts a game
 * and jumps to scene 1; the others cover soldier decisions, the charger and shooter, traps and
 * spawners, arrows, the boss, damage and critical rules, freeze and poison, loot and levelling,
 * and the hero's death. Private fields are read and written by reflection, actor positions are
 * fixed point with 8 fractional bits, and an enemy's next choice is forced by setting its chance
 * thresholds before it decides.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import java.util.*;
import org.junit.*;
import org.junit.runners.MethodSorters;

/** The enemies of scene 1 (梁山山道) and the fight rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatTest {
    static int i(Object o, String f) { return ((Number) member(o, f)).intValue(); }
    static short[] st(Object a) { return (short[]) member(a, "stats"); }
    static int x(Object a) { return i(a, "posX") >> 8; }
    static int y(Object a) { return i(a, "posY") >> 8; }
    /**
     * Index 0 is current HP and index 1 its maximum, as the healing cap in t10 shows.
     */
    static void god() { st(hero())[0] = st(hero())[1] = 999; }

    static void put(Object o, String f, Object v) {
        // Walks up the class chain to the first class declaring the field; if none declares it, k
        // becomes null and the lookup throws NullPointerException, which the catch does not take.
        for (Class<?> k = o.getClass(); ; k = k.getSuperclass()) {
            try {
                java.lang.reflect.Field fl = k.getDeclaredField(f);
                fl.setAccessible(true);
                fl.set(o, v);
                return;
            } catch (ReflectiveOperationException e) { }
        }
    }

    /** Active actors of a behaviour: the scene's (no templates) or the spawned copies. */
    static List<Object> all(int beh, boolean copies) {
        List<Object> r = new ArrayList<>();
        for (Object a : live()) {
            // The behaviour comes from the type table by classId, a negative objectId marks a
            // spawned copy, and actors with flag 0x20 set are left out.
            if (((short[]) get("ActorTypes", "behaviors"))[i(a, "classId")] == beh
                    && (i(a, "objectId") < 0) == copies && (i(a, "flags") & 0x20) == 0) r.add(a);
        }
        return r;
    }

    /** The scene's enemy of a behaviour and kind (Actor.getKind, 5 = the archer). */
    static Object find(int beh, int kind) {
        // Enemies may appear a few frames after the scene loads, so the lookup first waits up to
        // three seconds for one.
        waitFor("enemy " + beh, 3000, () -> all(beh, false).stream().anyMatch(a -> kind(a) == kind));
        return all(beh, false).stream().filter(a -> kind(a) == kind).findFirst().get();
    }

    static void at(Object a, int px, int py, int f) {
        callOn(a, "setPosition", px, py);
        callOn(a, "setFacing", f);
    }

    static int kind(Object a) { return ((Number) callOn(a, "getKind")).intValue(); }

    static void place(int px, int facing) {
        at(hero(), px, 287, facing);
        callOn(hero(), "playAction", 0, -1, true);
        // Steps two frames at a time until the camera's x stops changing, giving up after 30 tries
        // (60 frames).
        for (int k = 0, c = -1; k < 30 && c != getInt("Camera", "posX"); k++) {
            c = getInt("Camera", "posX");
            frames(2);
        }
    }

    static boolean said(Object a, String text) {
        // Each entry in floatTexts is an Object array whose first element is the shown text.
        return java.util.Arrays.stream(((Vector<?>) member(a, "floatTexts")).toArray()).anyMatch(e -> ((Object[]) e)[0].equals(text));
    }

    /** Sets a soldier's thresholds (attack 8, 9, 10, walk, run, back off, wait) and lets it decide now. */
    static int decide(Object s, int... t) {
        String[] f = {"attackChanceA", "attackChanceB", "attackChanceC", "moveChanceA", "moveChanceB", "moveChanceC", "idleChance"};
        // With -1 for the three attack thresholds and 100 for the rest (WALK) t01 reads state 1;
        // with only the wait threshold at 100 (WAIT) it reads state 0.
        for (int k = 0; k < f.length; k++) put(s, f[k], (short) t[k]);
        callOn(s, "performAction", 0, true);
        // A zero waitLimit lets the soldier make its choice within the two frames; the high limit
        // set afterwards keeps that choice while the caller reads the state.
        put(s, "waitLimit", (short) 0);
        frames(2);
        put(s, "waitLimit", (short) 1000);
        return i(s, "state");
    }

    static int[] WAIT = {-1, -1, -1, -1, -1, -1, 100}, WALK = {-1, -1, -1, 100, 100, 100, 100};

    /** Sends the spawned soldiers (and their callers) and the loot left lying away before a fight. */
    static void calm() {
        for (int beh : new int[] {410, 100, 405, 404}) for (Object a : all(beh, true)) callOn(a, "remove", false);
    }

    static void equip(int id) {
        Object e = call("Equipment", "create", (short) 0, (short) id);
        callOn(hero(), "addEquip", e);
        callOn(hero(), "equipItemObject", e);
    }

    static int loss(int d, int def) {
        // Worked example from t10: d 50, def 10 gives -5 - (45 - 10) = -40, a loss of 40; def 100
        // gives a loss of 5; d 5 rounds both parts to 0, and the minimum loss of 1 applies.
        int a = -d * 10 / 100 - Math.max(0, d * 90 / 100 - def);
        return a == 0 ? 1 : -a;
    }

    /** The enemy waits in front of the hero (x 250), who strikes; returns its HP loss. */
    static int strike(Object e) {
        int hp = st(e)[0];
        // Up to four tries, each resetting both positions, since a blow can miss while the enemy
        // is still turning or moving.
        for (int k = 0; k < 4 && st(e)[0] == hp; k++) {
            place(250, 1);
            callOn(e, "setPosition", 280, 287);
            // Dodging and engaging are switched off so the hero's blow lands instead of being
            // dodged.
            decide(e, WAIT); put(e, "dodgeChance", (short) -1);
            put(e, "engageChance", (short) -1);
            key(FIRE);
            for (int t = 0; t < 8 && st(e)[0] == hp; t++) frames(1);
        }
        return hp - st(e)[0];
    }

    static short[] skill2() { return (short[]) member(((Object[]) member(hero(), "skillSlots"))[1], "params"); }

    @Test
    public void t01_soldierDecidesTurnsAndGuards() {
        toMainMenu();
        set("MainCanvas", "menuIndex", 0);
        key(FIRE);
        waitState(4, 15000);
        call("MainCanvas", "setScene", 1); // the way there is scene 0's exit (ScriptTest)
        waitState(4, 15000);
        place(250, 1);
        Object s = find(100, 0);
        // Soldier attributes as read from the scene's type data.
        assertEquals("its attributes", Arrays.asList(20, 15, 160, 40, 10, 20), Arrays.asList(i(s, "attackChanceA"),
                i(s, "waitLimit"), i(s, "sightFlag"), i(s, "attackTargetA"), i(s, "dodgeChance"), i(s, "idleLimit")));
        assertEquals(15, getInt("Actor", "lowHpThreshold"));
        god();
        at(s, 280, 287, -1);
        // With every threshold at 100 and the hero 30 pixels away, it attacks (state 3) with
        // animation 8.
        assertEquals("attacks the hero in reach", 3, decide(s, 100, 100, 100, 100, 100, 100, 100));
        assertEquals(8, i(s, "animIndex"));
        frames(10);
        assertEquals("walks", 1, decide(s, WALK));
        assertEquals("runs at the hero it sees", 2, decide(s, -1, -1, -1, -1, 100, 100, 100));
        assertEquals(7, i(s, "animIndex"));
        assertEquals("waits", 0, decide(s, WAIT));
        callOn(s, "setFacing", 1);
        frames(2);
        // The hero at x 250 stands left of the soldier at 280, so it turns back to facing -1.
        assertEquals("turns toward the hero", -1, callOn(s, "getFacing"));
        assertEquals("no contact with an actor it does not stand against", false, callOn(s, "collidesWith", hero()));
        // onGame runs the call on the game thread, between frames.
        onGame(() -> callOn(s, "performAction", 8, true));
        waitFor("it stands still for its ticks (attribute 40)", 3000, () -> i(s, "state") == 8 && i(s, "actionTimer") >= 10);
        waitFor("then decides again", 3000, () -> i(s, "state") != 8);

        place(175, 1);
        at(s, 238, 287, -1);
        // Walking left from x 238 toward the hero at 175 brings it to the wall, where it must turn
        // to face right.
        decide(s, WALK);
        waitFor("a turn at the wall", 1000, () -> (Integer) callOn(s, "getFacing") == 1);
        place(330, 1);
        Object archer = find(100, 5);
        // The archer stands on ground at y 271; it must turn at the cliff edge and keep that
        // height.
        at(archer, 366, 271, -1);
        decide(archer, WALK);
        waitFor("a turn at the cliff", 1000, () -> (Integer) callOn(archer, "getFacing") == 1);
        assertEquals(271, y(archer));

        place(250, 1);
        callOn(s, "setPosition", 280, 287);
        decide(s, WAIT);
        // A dodge chance of 100 makes the soldier dodge the strike and then guard, so its HP stays
        // the same.
        put(s, "dodgeChance", (short) 100);
        int hp = st(s)[0];
        key(FIRE);
        waitFor("a guard after the dodge", 2000, () -> i(s, "state") == 7 && i(s, "animIndex") == 14);
        assertEquals(hp, st(s)[0]);
    }

    @Test
    public void t02_chargerAndShooter() {
        place(700, 1);
        Object charger = find(106, 0);
        find(102, 0);
        // Flag bit 8 of the charger becomes set once the hero walks into its trigger box.
        waitFor("the charger shows as the hero enters its box", 2000, () -> (i(charger, "flags") & 8) != 0);
        god();
        waitFor("it hits and bounces off", 8000, () -> i(charger, "state") == 9);
        // The dot product of its velocity with the offset from the hero, whose y is shifted by 24,
        // is positive only when it moves away from the hero.
        assertTrue("away from the hero", i(charger, "velX") * (x(charger) - x(hero()))
                + i(charger, "velY") * (y(charger) - y(hero()) + 24) > 0);
        assertTrue(st(hero())[0] < 999);
        waitFor("the shooter's shot", 8000, () -> all(102, true).size() > 0);
        Object shot = all(102, true).get(0);
        assertEquals(6, i(shot, "animIndex"));
        // listIndex below 0 is read throughout these tests as the actor having left the active
        // list.
        waitFor("it hits the hero or leaves the view, and goes", 4000, () -> i(shot, "listIndex") < 0);
    }

    @Test
    public void t03_trapAndSpawner() {
        place(560, 1);
        god();
        Object trap = find(300, 0);
        waitFor("the spikes come up and hurt", 4000, () -> i(trap, "animIndex") == 1 && st(hero())[0] < 999);
        place(960, 1);
        Object spawner = find(410, 0);
        int before = all(100, true).size();
        for (int k = 0; k < 3; k++) {
            // A timer of 1000 makes the spawner act on the next frame instead of waiting for its
            // own count.
            put(spawner, "actionTimer", 1000);
            frames(2);
            short[] v = (short[]) get("Camera", "viewBounds");
            // Only the first spawn is checked: it must put at least one soldier beyond the left
            // and one beyond the right view bound.
            assertTrue("at each edge", k > 0 || all(100, true).stream().anyMatch(a -> x(a) < v[0])
                    && all(100, true).stream().anyMatch(a -> x(a) > v[2]));
        }
        // Three triggers add four soldiers, the spawner's limit.
        assertEquals("up to its count", before + 4, all(100, true).size());
    }

    @Test
    public void t04_projectiles() {
        place(270, -1);
        god();
        Object archer = find(100, 5);
        at(archer, 380, 271, -1);
        decide(archer, -1, -1, 100, 100, 100, 100, 100);
        waitFor("the archer's shot", 3000, () -> all(500, true).size() > 0);
        Object shot = all(500, true).get(0);
        assertEquals(5, i(shot, "animIndex"));
        waitFor("it hits the hero", 2000, () -> st(hero())[0] < 999 && i(shot, "listIndex") < 0);
        decide(archer, WAIT);
        waitFor("the archer's shots gone", 8000, () -> all(500, true).isEmpty());
        // Level 3, which equipment 1, the bow, needs in MenuTest.
        st(hero())[19] = 3;
        equip(1);
        place(100, -1);
        key(FIRE);
        waitFor("an arrow", 2000, () -> all(500, true).size() > 0);
        Object arrow = all(500, true).get(0);
        int[] owner = new int[1]; // read between frames: the frame that spawns it marks it right after
        onGame(() -> owner[0] = ((int[]) member(arrow, "counters"))[0]);
        assertEquals("the hero's arrow", 1, owner[0]);
        // The hero faces left from x 100, so the arrow must stop with animation 4 before x 40.
        waitFor("it stops at the wall", 2000, () -> i(arrow, "animIndex") == 4 && x(arrow) < 40);
        waitFor("and goes", 2000, () -> i(arrow, "listIndex") < 0);
        equip(0);
    }

    @Test
    public void t05_bossPhasesBarAndRedFlash() throws Exception {
        place(1300, 1);
        Object boss = find(105, 0);
        assertEquals(Boolean.TRUE, get("Input", "gaugeOn"));
        assertEquals(st(boss)[1], getInt("Input", "gaugeMax"));
        boolean[] seen = new boolean[4]; // charge, leap, volley, aimed shot
        waitFor("charge, leap, volleys and aimed shots (its choices are random)", 120000, () -> {
            god();
            // On animation 25 counter 0 is set to 0 until a volley has been seen and to 1
            // afterwards, steering the boss toward both kinds of shot.
            if (i(boss, "animIndex") == 25) ((int[]) member(boss, "counters"))[0] = seen[2] ? 1 : 0;
            // A charge is state 1 with a speed of 8 pixels a frame (8 << 8 in fixed point).
            seen[0] |= i(boss, "state") == 1 && Math.abs(i(boss, "velX")) == 8 << 8;
            // A leap counts when the boss is at least 40 pixels above the ground line y 287.
            seen[1] |= i(boss, "animIndex") == 27 && y(boss) < 287 - 40;
            for (Object shot : all(105, true)) {
                seen[2] |= i(shot, "animIndex") == 33;
                seen[3] |= i(shot, "animIndex") == 32;
            }
            return seen[0] && seen[1] && seen[2] && seen[3];
        });
        saveScreen("boss-bar");
        // HP 1 makes the next landed blow the last.
        st(boss)[0] = 1;
        waitFor("the last blow", 60000, () -> {
            // The hero is set 30 pixels left of the boss, facing it, only while the boss stands
            // idle on the ground, and strikes each time.
            if (i(boss, "state") == 0 && y(boss) == 287) {
                at(hero(), x(boss) - 30, 287, 1);
                callOn(hero(), "playAction", 0, -1, true);
                key(FIRE);
            }
            return i(boss, "state") == 4;
        });
        waitFor("the red flash (set in the frame that reads the death)", 1000,
                () -> getInt("MainCanvas", "flashColor") == 0xFF0000 && get("Config", "deathFlash").equals(Boolean.TRUE));
        waitFor("the corpse", 3000, () -> i(boss, "animIndex") == 34);
        // The death flash flag is set for a single frame: by the time the corpse shows it is false
        // again.
        assertEquals(Boolean.FALSE, get("Config", "deathFlash"));
        waitFor("the bar goes", 3000, () -> get("Input", "gaugeOn").equals(Boolean.FALSE));
        waitFor("the boss goes", 3000, () -> i(boss, "listIndex") < 0);
    }

    @Test
    public void t06_heroHitsCriticalsAndDeath() throws Exception {
        calm();
        place(250, 1);
        god();
        Object s = find(100, 0);
        // A critical chance of -1 rules out critical hits; 100 later forces one.
        st(hero())[6] = -1;
        int atk = st(hero())[4], def = st(s)[5];
        boolean[] stop = new boolean[3];
        // A separate thread polls every 5 ms so that the hit-stop, spark and hurt states, which
        // last only a few frames, are caught while strike() runs.
        Thread watch = new Thread(() -> { while (!(stop[0] && stop[1] && stop[2])) {
            stop[0] |= i(member(hero(), "animation"), "holdTicks") > 0;
            stop[1] |= all(501, true).size() > 0;
            stop[2] |= i(s, "state") == 5 && i(s, "animIndex") == 0;
            sleep(5); } });
        watch.setDaemon(true);
        watch.start();
        int lost = strike(s);
        assertEquals("defence", loss(atk, def), lost);
        assertTrue(said(s, "-" + lost));
        frames(1);
        // Soldier x in screen coordinates, used to centre the search for the damage digits.
        int sx = x(s) - getInt("Camera", "posX");
        java.awt.image.BufferedImage img = screen();
        boolean digits = false;
        // Searches 60 columns around the soldier over rows 150 to 259 for the digit colour
        // 0xFFE040.
        for (int yy = 150; yy < 260; yy++) for (int xx = Math.max(0, sx - 30); xx < Math.min(240, sx + 30); xx++)
            digits |= (img.getRGB(xx, yy) & 0xFFFFFF) == 0xFFE040;
        assertTrue("num1 drawn over the soldier", digits);
        saveScreen("fight");
        waitFor("hit-stop, spark and the hurt reaction", 1000, () -> stop[0] && stop[1] && stop[2]);
        frames(15);
        st(hero())[6] = 100;
        // Refills the soldier's HP so the critical strike is measured from full health.
        st(s)[0] = st(s)[1];
        assertEquals("a critical hit doubles the attack", loss(2 * atk, def), strike(s));
        st(hero())[6] = -1;
        frames(15);
        Object archer = find(100, 5);
        st(archer)[0] = 1;
        strike(archer);
        waitFor("dies", 2000, () -> i(archer, "animIndex") == 21 && i(archer, "state") == 4);
        waitFor("lies", 2000, () -> i(archer, "animIndex") == 23);
        waitFor("goes", 3000, () -> i(archer, "listIndex") < 0);
    }

    @Test
    public void t07_enemiesHitTheHero() {
        calm();
        place(250, 1);
        Object s = find(100, 0);
        st(hero())[0] = st(hero())[1] = 200;
        short[] data = (short[]) get("ActorTypes", "actorData");
        // The soldier's data row starts at its offset; entry 16 is set to -1 and restored
        // afterwards.
        int coins = ((int[]) get("ActorTypes", "actorOffsets"))[i(s, "objectId")] + 16;
        short kept = data[coins];
        data[coins] = -1;                                  // drops no coins: its blows still show the hero's spark
        waitFor("no spark left", 2000, () -> all(501, true).isEmpty());
        boolean[] spark = {false};
        at(s, 275, 287, -1);
        decide(s, 100, 100, 100, 100, 100, 100, 100);
        // The spark can vanish before HP is read, so spark[0] keeps it once seen.
        waitFor("the soldier's blow and the hero's spark", 3000, () -> (spark[0] |= all(501, true).size() > 0) && st(hero())[0] < 200);
        data[coins] = kept;
        assertEquals("hurt", 0, i(hero(), "animIndex"));
        int r = i(hero(), "recoverTimer");
        // The recovery timer must be between 1 and 12 frames right after the hit.
        assertTrue("blinks while it lasts", r > 0 && r <= 12);
        decide(s, WAIT);
    }

    @Test
    public void t08_freezeAndPoison() {
        calm();
        place(250, 1);
        god();
        Object s = find(100, 0);
        callOn(s, "setPosition", 285, 287);
        decide(s, WAIT); put(s, "dodgeChance", (short) -1);
        ((byte[]) get("Battle", "switches"))[47] = 1;
        skill2()[7] = 100;
        st(hero())[2] = st(hero())[3] = 999;
        key(48);
        boolean[] fx = (boolean[]) member(s, "effectActive");
        // effectActive[0] is the freeze flag and effectActive[1] the poison flag, as the two
        // halves of this test read them.
        waitFor("frozen by the shard", 3000, () -> fx[0]);
        assertEquals(19, i(s, "animIndex"));
        assertEquals(11, i(member(s, "hitEffect"), "action"));
        ((int[]) member(s, "effectDuration"))[0] = 2;
        // Cutting the remaining duration to 2 lets the freeze end within the wait.
        waitFor("thawed", 3000, () -> !fx[0]);
        assertEquals(4, i(s, "animIndex"));
        callOn(hero(), "switchSuit", 1, false);
        skill2()[8] = 100;
        place(250, 1);
        callOn(s, "setPosition", 290, 287);
        decide(s, WAIT);
        key(48);
        waitFor("poisoned", 3000, () -> fx[1]);
        // HP is read after the poison starts, so any later drop comes from the poison.
        int hp = st(s)[0];
        waitFor("the poison bites", 3000, () -> st(s)[0] < hp);
        ((int[]) member(s, "effectDuration"))[1] = 2;
        waitFor("the poison ends", 3000, () -> !fx[1]);
        callOn(hero(), "switchSuit", 0, false);
        ((byte[]) get("Battle", "switches"))[47] = 0;
    }

    @Test
    public void t09_lootGrowthHelpersAndLevel() {
        calm();
        place(700, 1);
        place(250, 1);
        god();
        Object s = find(100, 0);
        short[] data = (short[]) get("ActorTypes", "actorData");
        int off = ((int[]) get("ActorTypes", "actorOffsets"))[i(s, "objectId")];
        data[off + 15] = data[off + 17] = 101;              // sure loot: Actor.applyPickups rolls 0..100 below them
        calm();
        short[] h = st(hero());
        h[19] = 6;
        int level = h[19], maxHp = h[1], money = h[14], points = h[36];
        // EXP (index 35) set 12 below the amount in index 11, the rule t10 checks through
        // canLevelUp.
        h[35] = (short) (h[11] - 12);
        int helpers = all(100, true).size();
        ((int[]) member(s, "lowHpSpawns"))[0] = (Short) callOn(s, "getAttr", 16436);
        h[6] = -1;
        // HP set to one strike's loss plus 10, so the first strike leaves 10 HP, below the low-HP
        // threshold 15 read in t01, and calls the helpers.
        st(s)[0] = (short) (loss(h[4], st(s)[5]) + 10);
        strike(s);
        waitFor("its helpers come", 3000, () -> all(100, true).size() >= helpers + 2);
        // A helper's level (index 19) matches the hero's level 6.
        assertEquals("sceneFlags 16: at the hero's level", 6, st(all(100, true).get(0))[19]);
        st(s)[0] = 1;
        strike(s);
        waitFor("level up", 2000, () -> h[19] == level + 1);
        assertTrue(said(hero(), "升级"));
        frames(1);
        assertNotNull("the aura", member(hero(), "effectAnim"));
        assertTrue("stats grow", h[1] > maxHp && h[35] == 0);
        assertEquals("reward", points + 1, h[36]);
        boolean[] coinText = {false};                      // a coin may land on the hero: its text is read as it shows
        for (int f = 0; f < 20; f++, frames(1)) {
            coinText[0] |= said(hero(), "金钱+15");
        }
        // The hero is moved onto each coin and potion so it picks them up.
        for (int beh : new int[] {405, 404}) for (Object loot : all(beh, true)) {
            callOn(hero(), "setPosition", x(loot), y(loot));
            frames(3);
            coinText[0] |= said(hero(), "金钱+15");
        }
        // Two coins of 15 make 30; the single & still evaluates the latch on the left when the
        // money check is false.
        waitFor("the coins and the potion picked up", 4000, () -> (coinText[0] |= said(hero(), "金钱+15")) & h[14] == money + 30 && said(hero(), "回春丹"));
        assertTrue(coinText[0]);
    }

    @Test
    public void t10_defenceDodgeAndLevelRules() {
        // The actor held in actor slot 8 is used directly, without any scene action.
        Object t = ((Object[]) get("MainCanvas", "actors"))[((short[]) get("MainCanvas", "actorSlot"))[8]];
        short[] a = st(t);
        a[0] = a[1] = 100;
        a[5] = 10; put(t, "dodgeChance", (short) -1);
        callOn(t, "applyHpChange", -50);
        // Damage 50 against defence 10: 5 plus (45 - 10) = 40, leaving 60.
        assertEquals("10% plus what passes 90% of the defence", 100 - 5 - 35, a[0]);
        a[5] = 100;
        callOn(t, "applyHpChange", -50);
        // Defence 100 blocks the 45 part, so only the 5 is lost: 60 - 5 = 55.
        assertEquals(55, a[0]);
        callOn(t, "applyHpChange", -5);
        assertEquals("at least 1", 54, a[0]);
        put(t, "recoverTimer", 3);
        // While recoverTimer is above 0 the hit does nothing and returns false.
        assertEquals(false, callOn(t, "applyHpChange", -50));
        put(t, "recoverTimer", 0);
        put(t, "dodgeChance", (short) 100);
        callOn(t, "applyHpChange", -50);
        assertTrue(54 == a[0] && (Boolean) member(t, "dodged"));
        callOn(t, "applyHpChange", 80);
        assertEquals("heals up to the maximum", 100, a[0]);
        a[19] = 98;
        a[11] = 50;
        a[35] = 49;
        // 49 of 50 EXP is one short; adding 1 meets the need.
        assertEquals(false, callOn(t, "canLevelUp"));
        callOn(t, "addExp", 1);
        assertEquals(true, callOn(t, "canLevelUp"));
        a[19] = 99;
        // At level 99 no level up is possible, and added EXP stays at 50.
        assertEquals(false, callOn(t, "canLevelUp"));
        callOn(t, "addExp", 10);
        assertEquals(50, a[35]);
    }

    @Test
    public void t11_heroDiesToTheDeathScreen() {
        place(250, 1);
        // A spawned soldier left from earlier tests is used.
        Object s = all(100, true).get(0);
        st(hero())[0] = 1;
        at(s, 275, 287, -1);
        decide(s, 100, 100, 100, 100, 100, 100, 100);
        waitFor("the death animation", 3000, () -> i(hero(), "animIndex") == 40);
        // State 23 shows the death screen, and FIRE leaves it for state 2.
        waitState(23, 5000);
        key(FIRE);
        waitState(2, 2000);
    }
}
