/*
 * Drives the running game through the Phone helpers, pressing keys, stepping frames and reading
 * the hero's fields by reflection, to check a new game's start, movement against scene 0's
 * terrain, attacks, skills, hero switching, the camera, touch input, deadly ground and animation
 * loading. The tests run in name order and share one game session: t01 starts a new game from the
 * main menu and each later test continues from wherever the one before left the game, so running
 * one alone or reordering them breaks them. Positions are pixels with y at the hero's feet, and
 * 287 is the ground where most tests stand him.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new game, scene 0, the hero's moves, attacks and skills, the camera and the HUD. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {


    static int x() {
        // posX keeps 8 fraction bits, so the arithmetic shift gives whole pixels, for example
        // 15488 >> 8 = 60; negative values round down.
        return ((Integer) member(hero(), "posX")) >> 8;
    }

    static int y() {
        return ((Integer) member(hero(), "posY")) >> 8;
    }

    static short[] stats() {
        // Field reads return the array itself, so tests that write through it, such as stats()[19]
        // = 3, change the live hero.
        return (short[]) member(hero(), "stats");
    }

    static int anim() {
        return ((Number) member(hero(), "animIndex")).intValue();
    }

    /** Puts the hero standing at (x, feet y), facing right, and lets him settle. */
    static void place(int px, int py) {
        // playAction(0, -1, true) cancels any running attack or jump so each test starts from
        // action 0, and the four frames let him land before positions are read.
        callOn(hero(), "setPosition", px, py);
        callOn(hero(), "setFacing", 1);
        callOn(hero(), "playAction", 0, -1, true);
        frames(4);
    }

    /** The highest point (smallest y) the hero's feet reach while the key is held for the frames. */
    static int peakWhileHeld(int code, int heldFrames) {
        // The key stays down for heldFrames and is then released, but tracking goes on for 20 more
        // frames because he keeps rising after release; a longer hold gives a higher peak.
        canvasCall("keyPressed", code);
        int top = y();
        for (int i = 0; i < heldFrames; i++) {
            frames(1);
            top = Math.min(top, y());
        }
        canvasCall("keyReleased", code);
        for (int i = 0; i < 20; i++) {
            frames(1);
            top = Math.min(top, y());
        }
        return top;
    }

    @Test
    public void t01_newGameLoadsSceneZero() {
        // menuIndex 0 is the new-game entry. State 3 is where the loading bar image exists, and 4
        // is play in scene 0.
        toMainMenu();
        set("MainCanvas", "menuIndex", 0);
        key(FIRE);
        waitState(3, 3000);
        assertNotNull("the loading bar image", get("MainCanvas", "loadingImage"));
        waitState(4, 15000);
        assertEquals(0, getInt("MainCanvas", "currentSceneId"));
        short[] s = stats();
        // From the asserts: slot 19 is the level, 0 and 1 are HP and its maximum, and 20 is the
        // worn weapon's id, used as a string key into equipMap.
        assertEquals("level 1", 1, s[19]);
        assertTrue("HP from the growth table", s[0] > 0 && s[0] == s[1]);
        Object weapon = callOn(member(hero(), "equipMap"), "get", String.valueOf(s[20]));
        assertNotNull("the start weapon is worn", weapon);
        Object[] skills = (Object[]) member(hero(), "skillSlots");
        assertTrue(skills[0] != null && skills[1] != null && skills[2] != null);
        // Starting a new game already writes a save, which t11 later continues from.
        assertEquals(Boolean.TRUE, call("SaveStore", "hasSave"));
    }

    @Test
    public void t02_sceneShowsTilesTitleAndHud() {
        assertEquals(Boolean.TRUE, get("MainCanvas", "scrollingTitle"));
        saveScreen("scene0");
        java.awt.image.BufferedImage img = screen();
        // Two captures must agree at this ground point, and the next assert requires the pixel not
        // to be black.
        assertEquals("the ground tiles are drawn", img.getRGB(120, 300), screen().getRGB(120, 300));
        assertTrue("something is drawn at the ground", (img.getRGB(120, 300) & 0xffffff) != 0);
        waitFor("the title to slide out", 5000, () -> !(Boolean) get("MainCanvas", "scrollingTitle"));
        Object hud = get("MainCanvas", "hud");
        // The HUD's action follows battle switches: 0 with neither set, 1 once switch 22 is set,
        // and 2 once 47 is also set. Both are cleared after the check.
        assertEquals(0, member(hud, "action"));
        ((byte[]) get("Battle", "switches"))[22] = 1;
        frames(2);
        assertEquals(1, member(hud, "action"));
        ((byte[]) get("Battle", "switches"))[47] = 1;
        frames(2);
        assertEquals(2, member(hud, "action"));
        ((byte[]) get("Battle", "switches"))[22] = 0;
        ((byte[]) get("Battle", "switches"))[47] = 0;
    }

    @Test
    public void t03_walkJumpCrouchSlide() {
        place(60, 287);
        int x0 = x();
        hold(RIGHT, 600);
        assertTrue("walks right", x() > x0 + 20);
        // A short tap of UP: the screenshot is taken mid-jump, and the 20 frames let him land
        // before the measured jump.
        canvasCall("keyPressed", UP);
        frames(4);
        saveScreen("jump");
        canvasCall("keyReleased", UP);
        frames(20);
        int open = peakWhileHeld(UP, 3);
        assertTrue("jumps", open < 287 - 30);
        frames(10);
        assertEquals("lands on the ground", 287, y());

        // UP pressed, released, then pressed again in the air: the second jump must peak higher
        // than the single one stored in open.
        canvasCall("keyPressed", UP);
        frames(6);
        canvasCall("keyReleased", UP);
        frames(1);
        int twice = peakWhileHeld(UP, 3);
        assertTrue("the second jump goes higher", twice < open);
        frames(20);

        x0 = x();
        // 51 is Canvas.KEY_NUM3. It must both lift him more than 20 px and carry him over 10 px
        // forward.
        int diag = peakWhileHeld(51, 3);
        assertTrue("key 3 jumps forward", diag < 287 - 20 && x() > x0 + 10);
        frames(10);

        // Holding DOWN gives state 9. RIGHT pressed while crouched must move him more than 15 px
        // in six frames.
        canvasCall("keyPressed", DOWN);
        frames(3);
        assertEquals("crouches", 9, ((Number) member(hero(), "state")).intValue());
        x0 = x();
        canvasCall("keyPressed", RIGHT);
        frames(6);
        canvasCall("keyReleased", RIGHT);
        canvasCall("keyReleased", DOWN);
        assertTrue("slides", x() > x0 + 15);
        frames(10);
    }

    @Test
    public void t04_wallCeilingSlopeAndOneWay() {
        // Starting 44 px left of the wall, he must stop past x 270 but short of 304.
        place(260, 287);
        hold(RIGHT, 1500);
        assertTrue("the wall at x 304 stops him", x() < 304 && x() > 270);

        place(190, 287);
        // His feet must stay at or below y 264, 40 px under the ceiling's underside, so the jump
        // is cut short.
        assertTrue("the ceiling (underside y 224) stops the jump", peakWhileHeld(UP, 3) >= 224 + 40);

        place(380, 287);
        hold(RIGHT, 1600);
        assertTrue("walks up the slope onto the plateau (y 256)", y() <= 257 && x() > 460);

        place(660, 239);
        frames(3);
        assertEquals("stands on the one-way platform", 239, y());
        // The first DOWN only crouches him on the platform; the second drops him through, and the
        // 20 frames let him fall back to 287.
        key(DOWN);
        assertEquals("crouches on it", 9, ((Number) member(hero(), "state")).intValue());
        key(DOWN);
        frames(20);
        assertEquals("dropped through to the ground", 287, y());
    }

    static int countClass(int behaviour) {
        // Each live actor's classId indexes the behaviour table, and the count is of actors whose
        // entry equals the given value; with no live actors it is 0. t05 uses 500 to spot a new
        // arrow.
        short[] behaviours = (short[]) get("ActorTypes", "behaviors");
        int n = 0;
        for (Object a : live()) {
            if (behaviours[((Number) member(a, "classId")).intValue()] == behaviour) {
                n++;
            }
        }
        return n;
    }

    static boolean saidText(String text) {
        // Vector.toArray copies under the Vector's lock, so the game thread adding float texts
        // cannot break this loop. Each entry is an Object array, and any element equal to the text
        // counts.
        for (Object entry : ((java.util.Vector<?>) member(hero(), "floatTexts")).toArray()) {
            if (java.util.Arrays.asList((Object[]) entry).contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void t05_comboAndTheBow() {
        place(100, 287);
        key(FIRE);
        saveScreen("attack");
        int first = anim();
        assertEquals("the combo starts", 18, first);
        // The flags mark the first attack as having hit, which lets the next FIRE go on to
        // animation 19. The later two presses without a hit end at animation 3.
        callOn(hero(), "addFlags", 0x40010000);
        key(FIRE);
        waitFor("the combo's second attack after a hit", 2000, () -> anim() == 19);
        frames(20);
        key(FIRE);
        key(FIRE);
        frames(12);
        assertEquals("without a hit the combo ends", 3, anim());

        // The level is raised to 3 before the bow is made, and equipItemObject must return true.
        stats()[19] = 3;
        Object bow = call("Equipment", "create", (short) 0, (short) 1);
        assertEquals("寒冰弓", callOn(bow, "getName"));
        callOn(hero(), "addEquip", bow);
        assertEquals(Boolean.TRUE, callOn(hero(), "equipItemObject", bow));
        place(100, 287);
        // before is a separate local so the lambda below can capture it.
        int before = countClass(500);
        key(FIRE);
        waitFor("an arrow", 2000, () -> countClass(500) > before);
        frames(20);
    }

    @Test
    public void t06_skillsCostMagic() {
        place(100, 287);
        short[] s = stats();
        // MP (slot 2) is filled to its maximum (slot 3) so the skill cannot be refused for lack of
        // MP.
        s[2] = s[3];
        int mp = s[2];
        // 42 is Canvas.KEY_STAR and fires skill 1; 48 is KEY_NUM0 and fires skill 2.
        key(42);
        assertTrue("skill 1 costs MP", stats()[2] < mp);
        frames(30);
        mp = stats()[2];
        key(48);
        frames(2);
        assertEquals("skill 2 needs switch 47", mp, stats()[2]);
        ((byte[]) get("Battle", "switches"))[47] = 1;
        // Now that switch 47 is set, the same key spends MP; the switch is reset after 30 frames.
        key(48);
        assertTrue("skill 2 with switch 47", stats()[2] < mp);
        frames(30);
        ((byte[]) get("Battle", "switches"))[47] = 0;
        // With MP at 0, skill 1 is refused and the hero shows a float text instead.
        stats()[2] = 0;
        key(42);
        assertTrue(saidText("魔法不足"));
        frames(20);
    }

    @Test
    public void t07_switchHero() {
        place(100, 287);
        ((byte[]) get("Battle", "switches"))[22] = 1;
        // 55 is Canvas.KEY_NUM7. With switch 22 set, the hero changes to type 1 and stats slot 37
        // becomes 1.
        key(55);
        waitFor("the second hero", 5000, () -> stats()[37] == 1);
        assertEquals(1, ((Number) member(hero(), "typeId")).intValue());
        frames(20);
        set("ActorTypes", "sceneFlags", (short) 16);
        // With sceneFlags 16 the key is refused with a float text; the flags are then set back to
        // 1.
        place(100, 287);
        key(55);
        assertTrue(saidText("不能在此切换主角"));
        set("ActorTypes", "sceneFlags", (short) 1);
    }

    @Test
    public void t08_cameraFollowsAndStopsAtEdges() {
        place(40, 287);
        frames(10);
        // Near the left end the camera is held at 0 rather than centring the hero.
        assertEquals("the left edge", 0, getInt("Camera", "posX"));
        place(500, 287);
        // The screen is 240 px wide, so a centred camera has posX + 120 near the hero's x; within
        // 40 px counts as following.
        waitFor("the camera to follow", 3000, () -> Math.abs(getInt("Camera", "posX") + 120 - 500) < 40);
        int w = ((Number) member(member(get("MainCanvas", "mapManager"), "map"), "width")).intValue();
        place(w - 20, 287);
        callOn(hero(), "updateCamera");                   // straight there: the fight zones on the way hold a passing camera
        call("Camera", "updateCamera", false);
        // The camera's right limit is map width - 240 - 1; a 960 px map would stop it at 719.
        waitFor("the right edge", 3000, () -> getInt("Camera", "posX") == w - 240 - 1);
    }

    @Test
    public void t09_touchMovesAndUsesKeys() {
        place(300 - 40, 287);
        int x0 = x();
        int cx = getInt("Camera", "posX");
        // Touch takes screen coordinates, so the camera position is subtracted: 60 px right of the
        // hero and 20 above his feet.
        touch(x0 - cx + 60, 287 - 20 - getInt("Camera", "posY"));
        assertTrue("walks toward the touch", x() > x0);
        frames(10);
        // A touch near the bottom-left corner opens state 7, and SOFT2 returns to play.
        touch(10, 310);
        waitState(7, 2000);
        key(SOFT2);
        waitState(4, 2000);
    }

    @Test
    public void t10_deadlyTileEndsInTheDeathScreen() {
        place(880, 287);
        // At x 880 the hero reaches state 23 with no input; FIRE then leads to state 2.
        waitState(23, 3000);
        key(FIRE);
        waitState(2, 2000);
    }

    @Test
    public void t11_fallingIntoThePit() {
        set("MainCanvas", "menuIndex", 1);
        // menuIndex 1 continues from the save the new game wrote, and x 760 reaches state 23 by
        // falling.
        key(FIRE);
        waitState(4, 15000);
        place(760, 287);
        waitState(23, 5000);
    }

    /** An animation set read from a stream that gives a byte a read, as compressed streams may; a frame held by setFrame. */
    @Test
    public void t12_animationReadInShortReadsAndAHeldFrame() throws Exception {
        java.io.ByteArrayOutputStream all = new java.io.ByteArrayOutputStream();
        try (java.io.InputStream in = PlayTest.class.getResourceAsStream("/bin/animation.bin")) {
            // The resource is copied one byte at a time into a buffer so both loads below read
            // identical bytes.
            for (int b; (b = in.read()) >= 0; ) {
                all.write(b);
            }
        }
        Object anim = member(hero(), "animation"), sprite = member(anim, "sprite");
        // Two empty sets of the hero sprite's class: set 0 is loaded once from a plain stream and
        // once through a stream that returns at most one byte per bulk read.
        Object[] sets = {sprite.getClass().newInstance(), sprite.getClass().newInstance()};
        for (int k = 0; k < 2; k++) {
            java.io.InputStream bytes = new java.io.ByteArrayInputStream(all.toByteArray());
            java.io.DataInputStream in = new java.io.DataInputStream(k == 0 ? bytes : new java.io.FilterInputStream(bytes) {
                @Override
                public int read(byte[] b, int off, int len) throws java.io.IOException {
                    return super.read(b, off, Math.min(len, 1));
                }
            });
            in.skipBytes(4 * (in.readShort() + 1) + 2);   // set count, part count, offsets: set 0 follows
            callOn(sets[k], "load", in);
        }
        for (String f : new String[] {"pointData", "pointStart", "quadsA", "keyframes"}) {
            // The loaded arrays must be deeply equal, so a loader that accepted a short read as
            // complete would fail here.
            assertTrue(f, java.util.Objects.deepEquals(member(sets[0], f), member(sets[1], f)));
        }

        // A new animation on the loaded set. The loop finds the first action whose index entry has
        // a low byte of at least 3.
        Object held = anim.getClass().getConstructor(sprite.getClass(), int.class, int.class).newInstance(sets[0], 0, 0);
        int[] actions = (int[]) member(sets[0], "indices");
        int a = 0;
        while ((actions[a] & 0xFF) < 3) {
            a++;
        }
        callOn(held, "setFrame", a, 1, 1);
        // Up to 1000 updates, stopping early once flag 4 is set; after setFrame the frame must
        // still be 1.
        for (int t = 0; t < 1000 && !(Boolean) callOn(held, "hasFlag", 4); t++) {
            callOn(held, "update");
        }
        assertEquals("stop: frame 1 of action " + a + " stays", 1, member(held, "frame"));
    }
}
