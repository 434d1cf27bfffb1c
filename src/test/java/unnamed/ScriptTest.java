/*
 * Tests scene 0's event scripts on the running game through the Phone helpers: an intro clip,
 * dialogs, a question and its branches, camera pans, a clip skipped during play, a task with its
 * rewards, the save crystal, a shop, exits between scenes and the script condition terms. The
 * tests run in name order over one session, and several continue what the previous one left open;
 * t03 reads the dialog t02 started, and t04 follows the pan that dialog leads to. As these tests
 * use the states, 4 is play, 15 a dialog, 17 a pan, 18 a question, 19 a clip and 20 a sub-screen;
 * talk, fire and readAll move between them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;
import static unnamed.PlayTest.place;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Scene 0's event scripts (ids of tools/gen/world.py VILLAGER_ID), dialogs, the question, pans, clips. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest {
    /**
     * Actor ids, used to index actorSlot and actorOffsets.
     */
    static final int ELDER = 2, WOMAN = 3, HUNTER = 4, GUIDE = 8;


    static int px(Object actor) {
        return ((Integer) member(actor, "posX")) >> 8;
    }

    static Object actor(int id) {
        // actorSlot maps an id to its slot in actors and is negative while that actor is not
        // present, which gives null; t01 relies on this for the guide who leaves.
        short slot = ((short[]) get("MainCanvas", "actorSlot"))[id];
        return slot < 0 ? null : ((Object[]) get("MainCanvas", "actors"))[slot];
    }

    /** Fire on the actor at (x, y): its script runs and shows its first dialog. */
    static void talk(int x, int y) {
        place(x, y);
        fire(15);
        waitFor("the box to open", 2000, () -> (Boolean) get("UiManager", "boxReady"));
    }

    /** Fire until play gives way to the state (under load a press can miss an actor: see the report). */
    static void fire(int next) {
        // Up to four presses, two frames apart, stopping as soon as play is left; if play was
        // already left, nothing is pressed.
        for (int i = 0; i < 4 && state() == 4; i++) {
            key(FIRE);
            frames(2);
        }
        waitState(next, 3000);
    }

    /** Turns the dialog's pages with fire until the dialog is over. */
    static void readAll() {
        // No bound: this loops for as long as a dialog stays open.
        while (state() == 15) {
            key(FIRE);
            frames(3);
        }
    }

    static String text() {
        return ((String[]) get("Battle", "dialogTexts"))[getInt("MainCanvas", "dialogSlot")];
    }

    static void waitText(String s) {
        // All three must hold at once: a dialog open, this text in its slot, and the box fully
        // shown.
        waitFor(s, 3000, () -> state() == 15 && text().equals(s) && (Boolean) get("UiManager", "boxReady"));
    }

    static int bars() {
        return getInt("UiManager", "barHeight");
    }

    static byte[] switches() {
        return (byte[]) get("Battle", "switches");
    }

    @Test
    public void t01_introCutSceneOnFirstEntry() {
        toMainMenu();
        set("MainCanvas", "menuIndex", 0);
        key(FIRE);
        // New game with no save yet reaches the intro clip, state 19, before play.
        waitState(19, 15000);
        assertEquals("clip 0", 0, getInt("MainCanvas", "curClip"));
        int hx = px(hero());
        waitFor("the letterbox", 2000, () -> bars() > 0);
        waitFor("the elder walking in along his track", 2000, () -> px(actor(ELDER)) > 200);
        waitState(16, 5000);
        assertEquals(-1, getInt("MainCanvas", "curClip"));
        // The hero moves more than 30 px with no test input, driven by the guide's simulated keys.
        assertTrue("the guide's simulated keys walk the hero", px(hero()) > hx + 30);
        waitState(4, 3000);
        assertEquals("the bars are gone", 0, bars());
        assertEquals("the guard switch", 1, switches()[30]);
        // The intro ends with the elder at 180, switch 30 set and the guide removed.
        assertEquals("the elder ends his track", 180, px(actor(ELDER)));
        assertEquals("the guide is gone", null, actor(GUIDE));
    }

    @Test
    public void t02_scriptStartsFromItsActor() {
        // x 180 is where the elder stands, so the hero touches him.
        place(180, 287);
        frames(4);
        assertEquals("touching without fire starts nothing", 4, state());
        fire(15);
        Object current = get("Battle", "current");
        assertNotNull(current);
        assertEquals(actor(ELDER), member(current, "actor"));
        // The current script's actor is the elder, and his collided flag records the touch.
        assertEquals(Boolean.TRUE, member(actor(ELDER), "collided"));
    }

    @Test
    public void t03_dialogWithItsSigns() {
        // Continues the dialog t02 opened.
        waitFor("the box to open", 2000, () -> (Boolean) get("UiManager", "boxReady"));
        frames(2);
        saveScreen("dialog");
        assertNotNull("the speaker's portrait", get("MainCanvas", "bubble"));
        assertEquals("sign 1: the speaker talks", 2, ((Number) member(actor(ELDER), "animIndex")).intValue());
        java.awt.image.BufferedImage img = screen();
        int red = 0;
        for (int y = 242; y < 306; y++) {
            for (int x = 10; x < 230; x++) {
                // Counts pixels that are strongly red: red of at least 160 and at least 120 above
                // both green and blue. For example 0xE01010 counts (224 vs 16), while 0xE0A0A0
                // does not.
                int c = img.getRGB(x, y), r = c >> 16 & 0xff;   // red as any font draws it, smoothed or not
                red += r >= 160 && r - (c >> 8 & 0xff) >= 120 && r - (c & 0xff) >= 120 ? 1 : 0;
            }
        }
        assertTrue("sign 2: style 1 is red", red > 20);
        String all = text();
        // The text runs past textEnd, so the first page shows only part of it.
        assertTrue("sign 0 and the box width make pages", getInt("MainCanvas", "textEnd") < all.length());
        key(FIRE);
        frames(2);
        assertTrue("fire turns the page", getInt("MainCanvas", "textStart") > 0);
        key(FIRE);
        waitText("东边是下山的路。");
        assertEquals("the middle box", 1, getInt("MainCanvas", "dialogState"));
        assertEquals(1, ((short[]) get("Battle", "variables"))[30]);
        key(FIRE);
    }

    @Test
    public void t04_cameraPansToTheExitAndBack() {
        waitState(17, 2000);
        waitState(15, 5000);
        // The exit is at 900, so a camera centred on it has posX 780; up to 24 px off is allowed.
        assertEquals("panned to the right, within a step", 900 - 120, getInt("Camera", "posX"), 24);
        assertEquals("box 2 turns by itself", 2, getInt("MainCanvas", "dialogState"));
        waitState(17, 4000);
        waitState(4, 5000);
        assertTrue("back at the hero", Math.abs(getInt("Camera", "posX")) < 100);
    }

    @Test
    public void t05_moreAnswersThanRowsScrollBack() {
        String[][] answers = (String[][]) get("ActorTypes", "answerTexts");
        String[] three = answers[0];
        // Five answers are swapped in to force scrolling; finally puts the original array back
        // even if an assert fails.
        answers[0] = new String[] {three[0], three[1], three[2], "四", "五"};
        try {
            askWoman();
            choose(4, DOWN);
            // With answer 4 chosen the top row is 2, so three rows (2 to 4) are visible.
            assertEquals("rows 2-4 shown", 2, getInt("MainCanvas", "optionTop"));
            choose(0, UP);
            assertEquals("back up to the first answer", 0, getInt("MainCanvas", "optionTop"));
            choose(2, DOWN);
            key(FIRE);
            waitState(15, 2000);
            readAll();
            waitState(4, 2000);
        } finally {
            answers[0] = three;
        }
    }

    @Test
    public void t06_questionBranches() {
        talkToWoman(1);
        assertEquals("answer 1", 1, ((int[]) get("ActorTypes", "answers"))[0]);
        assertEquals("那我不打扰你了。", text());
        readAll();
        waitFor("the slide", 2000, () -> (Integer) get("Battle", "slideTime") > 0);
        // While she slides the camera follows her, and when the script ends the target is null
        // again.
        assertEquals("the camera follows her", actor(WOMAN), get("Camera", "target"));
        waitFor("the script's end", 3000, () -> state() == 4 && get("Battle", "current") == null);
        assertEquals("FOLLOW -1: the hero again", null, get("Camera", "target"));
        // Her x goes from 370 to 346.
        assertEquals("slid 24 px", 370 - 24, px(actor(WOMAN)));

        talkToWoman(2);
        // The second talk first moves her back to 370 before answering.
        assertEquals("moved back first", 370, px(actor(WOMAN)));
        assertEquals("想好了再来找我。", text());
        readAll();
        waitState(4, 2000);
    }

    /** Moves the question's cursor with the key until the answer is chosen. */
    static void choose(int answer, int code) {
        // At most 12 presses, so a cursor that never reaches the answer fails the assert instead
        // of hanging.
        for (int k = 0; k < 12 && getInt("MainCanvas", "optionIndex") != answer; k++) {
            key(code);
        }
        assertEquals(answer, getInt("MainCanvas", "optionIndex"));
    }

    /** Fire on the woman: her question's boxes open. */
    static void askWoman() {
        // Standing at 370 first brings her in view so actor(WOMAN) is not null when her x is read.
        place(370, 287);
        place(px(actor(WOMAN)), 287);
        // FIRE on her opens the question, state 18.
        fire(18);
        waitFor("the boxes", 2000, () -> (Boolean) get("UiManager", "boxReady"));
        frames(2);
    }

    static void talkToWoman(int answer) {
        askWoman();
        if (answer == 1) {
            saveScreen("question");
            // The cursor starts at answer 0: DOWN gives 1 and UP gives 2, as the assert below
            // confirms.
            key(DOWN);
        } else if (answer == 2) {
            key(UP);
        }
        assertEquals(answer, getInt("MainCanvas", "optionIndex"));
        key(FIRE);
        waitState(15, 2000);
        waitFor("the box to open", 2000, () -> (Boolean) get("UiManager", "boxReady"));
    }

    @Test
    public void t07_clipInPlaySkippedBySoftKey() {
        talkToWoman(0);
        readAll();
        waitState(4, 2000);
        // Answer 0 leads to clip 1, which runs in play.
        assertEquals("clip 1 plays in play", 1, getInt("MainCanvas", "curClip"));
        waitFor("the letterbox", 1000, () -> bars() > 0);
        waitFor("her run", 2000, () -> px(actor(WOMAN)) > 380);
        // SOFT1 skips it at once; she is gone, and SOFT1 also opens state 7, which SOFT2 closes.
        key(SOFT1);
        assertEquals("skipped", -1, getInt("MainCanvas", "curClip"));
        assertEquals("she has gone ahead", null, actor(WOMAN));
        waitState(7, 2000);
        key(SOFT2);
        waitState(4, 2000);
    }

    @Test
    public void t08_elderShowsHerAgain() {
        talk(180, 287);
        readAll();
        waitFor("the elder's script to end", 15000, () -> state() == 4 && get("Battle", "current") == null);
        short[] data = (short[]) get("ActorTypes", "actorData");
        // Bit value 2 of the word at offset 2 in her record is the hidden flag, and the elder's
        // SHOW command clears it.
        assertEquals("SHOW clears her hidden flag", 0, data[((int[]) get("ActorTypes", "actorOffsets"))[WOMAN] + 2] & 2);
        place(370, 287);
        waitFor("her to be back in view", 3000, () -> actor(WOMAN) != null);
    }

    static String taskLine() {
        // SOFT2 opens state 20, LEFT and FIRE show the task list, and two SOFT2 presses return to
        // play. An empty list gives "".
        key(SOFT2);
        waitState(20, 2000);
        key(LEFT);
        key(FIRE);
        frames(2);
        String[][] items = (String[][]) get("ForgeScreen", "listItems");
        String line = items.length == 0 ? "" : items[0][0];
        key(SOFT2);
        key(SOFT2);
        waitState(4, 2000);
        return line;
    }

    @Test
    public void t09_taskMoneyItemsExpAndHiding() {
        Object hero = hero();
        // The hunter stands at 490 with feet at 255.
        talk(490, 255);
        readAll();
        waitState(4, 2000);
        assertEquals(1, ((byte[]) get("Battle", "taskStates"))[3]);
        assertEquals("收集狼牙(未完成)", taskLine());
        for (int i = 0; i < 3; i++) {
            // Three create(1, 1) items are the fangs; walking away and back lets the hunter see
            // them, and task 3 goes from 1 to 99.
            callOn(hero, "addStackItem", call("Equipment", "create", (short) 1, (short) 1));
        }
        place(400, 287);
        place(490, 255);
        waitFor("done: the hunter sees the fangs", 2000, () -> ((byte[]) get("Battle", "taskStates"))[3] == 99);
        assertEquals("收集狼牙(未提交)", taskLine());
        short[] s = (short[]) member(hero, "stats");
        int money = s[14], exp = s[35], level = s[19];
        talk(490, 255);
        readAll();
        waitState(4, 3000);
        assertEquals(100, ((byte[]) get("Battle", "taskStates"))[3]);
        assertEquals(money + 200, s[14]);
        // EXP can be spent on a level, so either a higher level or exactly 50 more EXP passes.
        assertTrue("EXP +50", s[19] > level || s[35] == exp + 50);
        // countItem uses its own numbering: 7 for the fangs, 6 for the potions.
        assertEquals("the fangs are taken", 0, callOn(hero, "countItem", 7));
        assertEquals("two potions", 2, callOn(hero, "countItem", 6));
        assertEquals("he leaves", null, actor(HUNTER));
        assertEquals("handed in leaves the list", "", taskLine());
    }

    @Test
    public void t10_savePointBlinksAndSaves() {
        place(840, 287);
        short[] s = (short[]) member(hero(), "stats");
        s[14] = 4321;
        // FIRE up to four times until a script becomes current.
        for (int i = 0; i < 4 && get("Battle", "current") == null; i++) {
            key(FIRE);
        }
        waitFor("the crystal's sequence", 2000, () -> (Integer) get("Battle", "sequencingActors") > 0);
        // The crystal's sequence plays while the state stays 4, and only then does its dialog
        // open.
        assertEquals("it plays in play", 4, state());
        waitState(15, 3000);
        assertEquals(0, get("Battle", "sequencingActors"));
        readAll();
        waitState(4, 2000);
        // Gold is reset in memory so the load shows that the save kept 4321.
        s[14] = 0;
        assertEquals(Boolean.TRUE, call("SaveStore", "load", "EVIL_HUNTER2_GAME", 1));
        assertEquals(4321, ((short[]) member(get("SaveStore", "savedHero"), "stats"))[14]);
    }

    @Test
    public void t11_shopAndBack() {
        talk(600, 287);
        key(FIRE);
        // FIRE in the shopkeeper's dialog opens state 20 on screen 11; SOFT2 leaves with his
        // parting text.
        waitState(20, 2000);
        assertEquals(11, getInt("ForgeScreen", "currentScreen"));
        key(SOFT2);
        waitState(15, 2000);
        assertEquals("欢迎再来！", text());
        readAll();
        waitState(4, 2000);
    }

    @Test
    public void t12_exitsBetweenScenes() {
        place(928, 287);
        // The exit at x 928 loads scene 1 with the hero at 48 facing right.
        fire(3);
        waitState(4, 15000);
        assertEquals(1, getInt("MainCanvas", "currentSceneId"));
        assertEquals(48, px(hero()));
        assertEquals(1, callOn(hero(), "getFacing"));
        place(30, 287);
        fire(3);
        // Waits until loading (3) ends, then requires play (4) rather than the intro clip.
        waitFor("back in scene 0", 15000, () -> state() != 3);
        assertEquals("no intro again", 4, state());
        assertEquals(0, getInt("MainCanvas", "currentSceneId"));
        assertEquals(928, px(hero()));
        assertEquals(-1, callOn(hero(), "getFacing"));
    }

    static boolean term(int kind, int op, int a, int b, Object actor) {
        // Six bytes: kind, op, then a and b as big-endian 16-bit values; a = 31 gives 0x00 0x1F,
        // and b = -3 gives 0xFF 0xFD.
        byte[] c = {(byte) kind, (byte) op, (byte) (a >> 8), (byte) a, (byte) (b >> 8), (byte) b};
        return (Boolean) call("Battle", "term", c, 0, actor);
    }

    @Test
    public void t13_conditionTerms() {
        switches()[31] = 5;
        ((short[]) get("Battle", "variables"))[31] = -3;
        ((byte[]) get("Battle", "taskStates"))[4] = 99;
        ((int[]) get("ActorTypes", "answers"))[0] = 2;
        ((short[]) member(hero(), "stats"))[14] = 150;
        // Rows are switch 31 (set to 5) compared with 5, 4 and 6, and columns are the ops. For
        // example, row 2 compares 5 with 6: only != and < hold.
        boolean[][] expect = {{true, false, true, false}, {false, true, true, false}, {false, true, false, true}};
        int[] v = {5, 4, 6};
        for (int k = 0; k < 3; k++) {
            for (int op = 0; op < 4; op++) { // ==, !=, >=, <
                assertEquals("5 op " + op + " " + v[k], expect[k][op], term(0, op, 31, v[k], null));
            }
        }
        // Kind 1 reads variables: -3 == -3 and -3 < 0. Kinds 2 to 5 read task states, answers,
        // money and items.
        assertTrue("negative values", term(1, 0, 31, -3, null) && term(1, 3, 31, 0, null));
        assertTrue(term(2, 2, 4, 99, null) && !term(2, 3, 4, 99, null));
        assertTrue(term(3, 0, 0, 2, null) && !term(3, 0, 0, 1, null));
        assertTrue("money", term(4, 2, 0, 150, null) && !term(4, 2, 0, 151, null));
        // Two potions from t09 make item 6 count 2.
        assertTrue("items (countItem numbering)", term(5, 0, 6, 2, null));
        place(190, 287);
        waitFor("the elder in view", 3000, () -> actor(ELDER) != null);
        Object elder = actor(ELDER);
        // The hero at 190 and the elder at 180 are 10 apart, so kind 8 is true with a distance of
        // 10 and false with 9.
        assertTrue("near: |dx| 10", term(8, 0, 10, 0, elder) && !term(8, 0, 9, 0, elder));
        assertTrue("touch", term(6, 0, 0, 0, elder));
        assertFalse("touch and fire, without fire", term(7, 0, 0, 0, elder));
        place(260, 287);
        // At 260 the hero no longer touches the elder.
        assertFalse("no touch", term(6, 0, 0, 0, elder));
    }
}
