/*
 * Checks scene 0's map objects in the running game, driving it through Phone's reflection helpers.
 * A record in ActorTypes.actorData is found by class index and x. Its live actor is reached
 * through MainCanvas.actorSlot and actors, and free shells through the freeActorHead/actorNext
 * list. The tests run in name order and share one game session. t01 enters the game from the main
 * menu, and later tests rely on the stats, equipment, switches, levers and broken jar left by
 * earlier ones. t09 checks what survives t08's trip to scene 17 and back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Scene 0's map objects (x 960 on), actor activation, persistence and the selection mode (scene 17). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ObjectsTest {


    static int num(Object o, String field) {
        // Any numeric field is narrowed to int; member throws IllegalStateException when no class
        // in the object's hierarchy declares the field.
        return ((Number) member(o, field)).intValue();
    }

    static int x(Object a) {
        // Positions keep 8 low fraction bits, so shifting gives whole pixels: 256000 >> 8 = 1000.
        return num(a, "posX") >> 8;
    }

    static int y(Object a) {
        return num(a, "posY") >> 8;
    }

    /** The scene's record of the class index at x (ActorTypes.actorData). */
    static int rec(int cls, int px) {
        short[] data = (short[]) get("ActorTypes", "actorData");
        int[] offsets = (int[]) get("ActorTypes", "actorOffsets");
        // A record matches when slot 0 of its data holds the class and slot 8 holds the x. The
        // first match's index is the id that slot, actor and anim take.
        for (int i = 0; i < offsets.length; i++) {
            if (data[offsets[i]] == cls && data[offsets[i] + 8] == px) {
                return i;
            }
        }
        // Failing here, rather than returning -1, stops a test at once when the map lacks the
        // expected object.
        throw new AssertionError("no actor of class " + cls + " at x " + px);
    }

    static int slot(int id) {
        // A negative entry means the record has no live actor, for example while it is out of
        // view.
        return ((short[]) get("MainCanvas", "actorSlot"))[id];
    }

    /** The live actor of the record, or null. */
    static Object actor(int id) {
        int s = slot(id);
        return s < 0 ? null : ((Object[]) get("MainCanvas", "actors"))[s];
    }

    static int anim(int id) {
        return num(actor(id), "animIndex");
    }

    static boolean isFree(int shell) {
        int[] next = (int[]) get("MainCanvas", "actorNext");
        // Follows the free list from its head along actorNext until a negative index ends it.
        for (int s = getInt("MainCanvas", "freeActorHead"); s >= 0; s = next[s]) {
            if (s == shell) {
                return true;
            }
        }
        return false;
    }

    static void place(int px, int py) {
        // All five changes run between two frames, so the game never draws the hero moved but the
        // camera not yet updated.
        onGame(() -> {
            callOn(hero(), "setPosition", px, py);
            callOn(hero(), "setFacing", 1);
            callOn(hero(), "playAction", 0, -1, true);
            callOn(hero(), "updateCamera");
            call("Camera", "updateCamera", false);
        });
        // last[0] is the previous camera x and last[1] the run of unchanged readings.
        int[] last = {-1, 0};
        // With readings 500, 520, 520, 520, 520 the run counts 0, 0, 1, 2, 3 and the loop stops.
        // Otherwise it gives up after 80 frames.
        for (int i = 0; i < 80 && last[1] < 3; i++) {           // the camera settles (or is held by a zone)
            int cx = getInt("Camera", "posX");
            last[1] = cx == last[0] ? last[1] + 1 : 0;
            last[0] = cx;
            frames(1);
        }
    }

    static short[] stats() {
        return (short[]) member(hero(), "stats");
    }

    static void wear(int id) {
        // The item is added and equipped on the game thread. The test fails unless equipItemObject
        // reports true.
        Object eq = call("Equipment", "create", (short) 0, (short) id);
        Object[] worn = {null};
        onGame(() -> {
            callOn(hero(), "addEquip", eq);
            worn[0] = callOn(hero(), "equipItemObject", eq);
        });
        assertEquals(Boolean.TRUE, worn[0]);
    }


    /** The active spawned copies (no record of their own) of the class index. */
    static List<Object> copies(int cls) {
        List<Object> r = new ArrayList<>();
        for (Object a : live()) {
            // A negative objectId marks a copy spawned at run time rather than loaded from a
            // record.
            if (num(a, "classId") == cls && num(a, "objectId") < 0) {
                r.add(a);
            }
        }
        return r;
    }

    static int spawned(int cls) {
        return copies(cls).size();
    }

    /** Fire until the game shows the effect (a press can be missed on a loaded machine). */
    static void fireUntil(String what, Phone.Check done) {
        // Up to 12 presses, each followed by up to 20 frames of polling. The final waitFor gives 3
        // more seconds and names what failed.
        for (int i = 0; i < 12 && !done.ok(); i++) {
            key(FIRE);
            for (int t = 0; t < 20 && !done.ok(); t++) {       // the blow or the arrow lands before the next press
                frames(1);
            }
        }
        waitFor(what, 3000, done);
    }

    @Test
    public void t01_activationByViewAndShells() {
        toMainMenu();
        set("MainCanvas", "menuIndex", 0);
        key(FIRE);
        waitState(4, 15000);
        // Slots 0 and 1 both get 5000 so the hero survives the traps. Later tests refill slot 0
        // from slot 1.
        stats()[1] = stats()[0] = 5000;
        int block = rec(28, 1060);
        // The block's record has no live actor until the hero comes near it.
        assertEquals("out of view: not active", -1, slot(block));
        assertTrue("always active (flag 4)", slot(rec(11, 1620)) >= 0);
        place(1000, 287);
        waitFor("the block to come to life", 2000, () -> slot(block) >= 0);
        // The shell is remembered so that, after the block leaves, the test can see the same shell
        // return to the free list.
        int shell = slot(block);
        assertFalse(isFree(shell));
        place(100, 287);
        waitFor("the block to leave", 3000, () -> slot(block) < 0);
        assertTrue("its shell is free again", isFree(shell));

        place(2480, 287);                                 // the turret's shots: spawned into free shells
        waitFor("a shot", 5000, () -> spawned(29) > 0);
        Object shot = copies(29).get(0);
        int s0 = num(shot, "listIndex");
        // Once the shot ends, its shell may already be reused by another spawn, so finding a
        // different actor there also passes.
        waitFor("the shot ends and gives its shell back", 8000, () -> num(shot, "listIndex") < 0
                && (isFree(s0) || ((Object[]) get("MainCanvas", "actors"))[s0] != shot));
    }

    @Test
    public void t02_solidObjects() {
        set("Camera", "clampToWorld", false);
        place(1000, 287);
        hold(RIGHT, 1200);
        // He must stop short of the object's left edge less his width, yet have moved past his
        // start.
        assertTrue("601 stops him", x(hero()) < 1060 - 16 && x(hero()) > 1010);
        place(1010, 287);
        jump(51, 251);
        // Zero vertical speed separates standing on the top from passing through it mid-jump.
        waitFor("stands on 601 (top y 255)", 3000, () -> y(hero()) == 255 && num(hero(), "velY") == 0);
        place(1100, 287);
        hold(RIGHT, 1200);
        assertTrue("301 stops him", x(hero()) < 1160 - 16 && x(hero()) > 1110);
        place(1200, 287);
        hold(RIGHT, 1200);
        assertTrue("305 as a wall stops him", x(hero()) < 1260 - 8 && x(hero()) > 1210);
        place(1340, 287);
        jump(UP, 247);
        waitFor("jumps up through 305's top-only form and stands on it", 3000, () -> y(hero()) == 254 && num(hero(), "velY") == 0);
    }

    @Test
    public void t03_leversDoorsAndLamp() {
        stats()[19] = 3;
        wear(1);                                          // 寒冰弓: arrows flip levers
        int l1 = rec(11, 1620), l2 = rec(11, 1700), gate = rec(12, 1800);
        place(1570, 287);
        // anim 0 is the flipped pose the tests wait for, and t09 expects the levers still to show
        // it.
        fireUntil("lever 1 flipped", () -> anim(l1) == 0);
        // anim 7 is the shut gate. It opens to anim 5 only once both levers are flipped.
        assertEquals("one lever down: the gate stays", 7, anim(gate));
        place(1650, 287);
        fireUntil("lever 2 flipped", () -> anim(l2) == 0);
        waitFor("the gate up", 3000, () -> anim(gate) == 5);
        place(1760, 287);
        hold(RIGHT, 1500);
        assertTrue("walks under the open gate", x(hero()) > 1820);

        int gate2 = rec(12, 2080);
        place(1990, 287);
        hold(RIGHT, 1500);
        waitFor("touching 302 opens its gate", 2000, () -> anim(gate2) == 5);
        hold(RIGHT, 1200);
        assertTrue("walks under it", x(hero()) > 2100);

        int gate3 = rec(12, 2240);
        place(2150, 287);
        key(FIRE);
        frames(10);
        assertEquals("303 ignores the bow", 3, anim(gate3));
        place(1990, 287);                                  // the arrow held by the shut gate goes off screen, or it
        waitFor("the arrow gone", 3000, () -> spawned(26) == 0);   // flies on when the gate opens (to the jar)
        ((byte[]) get("Battle", "switches"))[22] = 1;
        key(55);
        waitFor("the second hero", 5000, () -> stats()[37] == 1);
        frames(20);
        wear(3);                                          // 火焰棍
        place(2150, 287);
        fireUntil("the fire staff opens 303's gate", () -> anim(gate3) >= 4);
        waitFor("the gate up", 3000, () -> anim(gate3) == 5);

        int lamp = rec(2, 2300);
        place(2280, 287);
        byte[] sw = (byte[]) get("Battle", "switches");
        sw[38] = 1;
        // Three frames give the lamp time to read the switch again.
        frames(3);
        assertEquals("switch 38 on: lit", 0, anim(lamp));
        sw[38] = 0;
        frames(3);
        assertEquals("switch 38 off: dark", 1, anim(lamp));
    }

    @Test
    public void t04_traps() throws Exception {
        int turret = rec(13, 2600);
        place(2480, 287);
        waitFor("a volley", 5000, () -> spawned(29) > 0);
        place(2570, 287);
        // The counters array is held by reference, so the check sees the game's own writes as they
        // happen.
        int[] turn = (int[]) member(actor(turret), "counters");    // [5]: where a turn heads, set when struck
        fireUntil("the struck turret turning", () -> turn[5] != 0);
        // Moving away ends the attack, so only one hit can turn the turret.
        place(2480, 287);                                  // out of reach, attack ended: one hit
        waitFor("the turn's end", 3000, () -> anim(turret) != 16);
        assertEquals("its turn heads one step on (anim 8/9 to 10/11)", 10, turn[5]);
        // Halving folds the paired frames: anim 10 or 11 both give 5.
        assertEquals("it turned one step (anim 8/9 to 10/11)", 5, anim(turret) / 2);

        org.microemu.device.Device real = org.microemu.device.DeviceFactory.getDevice();
        AtomicInteger shakes = new AtomicInteger();
        // A proxy stands in for the device. It counts vibrate calls and forwards every call to the
        // real device.
        org.microemu.device.DeviceFactory.setDevice((org.microemu.device.Device) java.lang.reflect.Proxy.newProxyInstance(
                real.getClass().getClassLoader(), new Class<?>[] {org.microemu.device.Device.class}, (p, m, args) -> {
                    if (m.getName().equals("vibrate")) {
                        shakes.incrementAndGet();
                    }
                    return m.invoke(real, args);
                }));
        try {
            place(2820, 287);
            int hp = stats()[0];
            waitFor("a rock from the wave hits", 8000, () -> stats()[0] < hp);
            waitFor("the phone shakes", 5000, () -> shakes.get() > 0);
        } finally {
            // The real device is restored even when a wait times out, so later tests see the
            // normal device.
            org.microemu.device.DeviceFactory.setDevice(real);
        }
        // Hit points are refilled to the maximum in slot 1 for the tests that follow.
        stats()[0] = stats()[1];

    }

    /** The record's saved flags (its data's slot 2); 0x80 once it has gone for good. */
    static int savedFlags(int id) {
        // The 0x80 bit stays set in the record's data, which is how a one-shot object stays gone
        // after it plays.
        return ((short[]) get("ActorTypes", "actorData"))[((int[]) get("ActorTypes", "actorOffsets"))[id] + 2];
    }

    static int coinsX() {
        int sum = 0;
        // Summing the x of all coin copies makes one number that stops changing once every coin
        // has landed.
        for (Object coin : copies(20)) {
            sum += x(coin);
        }
        return sum;
    }

    @Test
    public void t05_breakablesAndOneShots() {
        int jar = rec(21, 3060), spark = rec(27, 3140), gold = stats()[14];
        short[] data = (short[]) get("ActorTypes", "actorData");
        int off = ((int[]) get("ActorTypes", "actorOffsets"))[jar];
        data[off + 15] = data[off + 17] = 101;            // sure loot: Actor.applyPickups rolls 0..100 below them
        Object potion = call("Equipment", "create", (short) 1, (short) 0);
        int pots = (Integer) callOn(hero(), "getItemCount", potion);
        // All three must hold before the hero arrives, so the later checks show changes the visit
        // caused.
        assertTrue("the one-shot not met yet, the jar whole", slot(spark) < 0 && (savedFlags(spark) & 0x80) == 0 && slot(jar) >= 0);
        place(3030, 287);
        waitFor("501 played once and gone", 5000, () -> slot(spark) < 0 && (savedFlags(spark) & 0x80) != 0);
        fireUntil("the struck jar breaking", () -> slot(jar) < 0 || anim(jar) == 2);
        place(2880, 287);
        waitFor("the jar gone after its animation", 3000, () -> slot(jar) < 0);
        int money = stats()[14], taken = (Integer) callOn(hero(), "getItemCount", potion) - pots;
        // Coins left on the ground plus gold gained divided by 10 must come to 2. For example, one
        // coin left and 10 gold taken gives 1 + 1.
        assertEquals("its loot: two coins of 10 (left or taken)", 2, spawned(20) + (money - gold) / 10);
        assertEquals("and the potion", 1, spawned(19) + taken);
        frames(40);
        int rest = coinsX();
        frames(20);
        assertEquals("the coins lie where they fell", rest, coinsX());
        // Up to a minute is allowed for spawned loot to expire on its own.
        waitFor("the loot gone after its time", 60000, () -> spawned(20) == 0 && spawned(19) == 0);
        // Gold unchanged while the loot expired shows nothing was collected from a distance.
        assertEquals("none taken from afar", money, stats()[14]);
        frames(5);
        assertTrue("501 stays gone", slot(spark) < 0);
    }

    @Test
    public void t06_pickups() {
        Object potion = call("Equipment", "create", (short) 1, (short) 0);
        int pots = (Integer) callOn(hero(), "getItemCount", potion), gold = stats()[14];
        place(1390, 287);
        hold(RIGHT, 1200);
        // The potion count and the gold are checked separately, since the hero walks over the two
        // pickups one after the other.
        waitFor("404 taken", 2000, () -> (Integer) callOn(hero(), "getItemCount", potion) == pots + 1);
        waitFor("405 taken", 2000, () -> stats()[14] == gold + 25);
        assertTrue("both gone", slot(rec(19, 1420)) < 0 && slot(rec(20, 1470)) < 0);
    }

    @Test
    public void t07_fightZones() {
        int zone = rec(17, 3300);
        stats()[0] = stats()[1];
        place(3200, 287);
        // The zone must be live and the camera clamp back on. t02 turned the clamp off.
        waitFor("the zone locks the camera to its box", 3000, () -> slot(zone) >= 0 && (Boolean) get("Camera", "clampToWorld"));
        short[] wb = (short[]) get("Camera", "worldBounds");
        // The zone's box is widened by 240 on each side: 3300 - 240 = 3060 and 3320 + 240 = 3560.
        assertEquals("its box less 240", 3300 - 240, wb[0]);
        assertEquals("its box plus 240", 3320 + 240, wb[2]);
        hold(RIGHT, 3000);
        // The camera x may be at most 3560 - 240 = 3320, the right bound less the 240-pixel screen
        // width.
        assertTrue("the camera stays in the zone's bounds", getInt("Camera", "posX") <= 3320 + 240 - 240);
        saveScreen("fightZoneLocked");
        beat(rec(3, 3420));
        assertTrue("one enemy left: still locked", (Boolean) get("Camera", "clampToWorld"));
        beat(rec(3, 3480));
        waitFor("beaten: the camera free", 5000, () -> !(Boolean) get("Camera", "clampToWorld") && slot(zone) < 0);

        int zone2 = rec(17, 3700);
        place(3600, 287);
        hold(RIGHT, 1200);
        // This second zone sets bit 0x2000000 of Actor.lastFlags instead of clamping the camera
        // bounds.
        waitFor("the lock flag: camera x held at the zone", 3000, () -> (getInt("Actor", "lastFlags") & 0x2000000) != 0);
        assertEquals(3700, getInt("Actor", "cameraLockX"));
        hold(RIGHT, 1500);
        assertEquals("the view stays", 3700, getInt("Camera", "offsetX"));
        beat(rec(3, 3800));
        // Both the flags going to 0 and the zone's actor leaving show the fight has ended.
        waitFor("beaten: the flags cleared", 5000, () -> getInt("Actor", "lastFlags") == 0 && slot(zone2) < 0);
        hold(RIGHT, 1500);
        assertTrue("the view follows again", getInt("Camera", "offsetX") > 3700);
    }

    /** A jump held until he rises to y top: it rises higher while the key is held (HeroPlayer.updateJumpHeight). */
    static void jump(int code, int top) {
        // Pressing and releasing directly, rather than through key, keeps the key down for exactly
        // as long as the rise takes.
        canvasCall("keyPressed", code);
        waitFor("the rise to y " + top, 3000, () -> y(hero()) <= top);
        canvasCall("keyReleased", code);
    }

    /** A blow between frames, again while the enemy dodges or recovers (Actor.hurt refuses it then). */
    static void beat(int id) {
        waitFor("enemy " + id + " in play", 3000, () -> slot(id) >= 0);
        // Each poll, about every 20 ms, strikes again on the game thread until the record has no
        // live actor.
        waitFor("enemy " + id + " beaten", 8000, () -> {
            onGame(() -> {
                Object enemy = actor(id);
                // The enemy can vanish between the outer poll and this frame, so a null actor is
                // skipped.
                if (enemy != null) {
                    callOn(enemy, "hurt", 30000);
                }
            });
            return slot(id) < 0;
        });
    }

    @Test
    public void t08_selectionMode() {
        place(1530, 287);
        fireUntil("the guide opens scene 17", () -> getInt("MainCanvas", "currentSceneId") == 17);
        waitState(4, 8000);
        // Bit 8 of sceneFlags marks the selection mode.
        assertEquals("selection mode", 8, getInt("ActorTypes", "sceneFlags") & 8);
        assertEquals("on the first enabled target", 40, x(hero()));
        // Each pair is a key and the cursor x expected after it. For example, RIGHT moves the
        // cursor from 40 to 200.
        int[][] moves = {{RIGHT, 200}, {LEFT, 40}, {DOWN, 200}, {UP, 40}};
        for (int[] m : moves) {
            key(m[0]);
            waitFor("the cursor to x " + m[1] + " (target 2 at 120 off)", 2000, () -> x(hero()) == m[1]);
        }
        // FIRE on target 1 returns to scene 0, which t09 then checks.
        fireUntil("target 1 leads back", () -> getInt("MainCanvas", "currentSceneId") == 0);
        waitState(4, 8000);
    }

    @Test
    public void t09_persistentActorsKept() {
        // The hero's x after t08's return is expected to be 1000.
        assertEquals("back at x 1000", 1000, x(hero()));
        assertEquals("lever 1 as left", 0, anim(rec(11, 1620)));
        assertEquals("lever 2 as left", 0, anim(rec(11, 1700)));
        assertEquals("the gate as left", 5, anim(rec(12, 1800)));
        int jar = rec(21, 3060);
        place(3030, 287);
        // The jar, broken in t05, must not come back when its spot is in view again.
        assertTrue("the jar stays broken", slot(jar) < 0);
    }
}
