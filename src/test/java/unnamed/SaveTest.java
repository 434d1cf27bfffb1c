/*
 * Tests the game's save and continue paths by driving the emulated phone through the Phone
 * helpers, in name order over one shared session. t01 needs an empty record store; t02 starts a
 * new game, changes the hero, items, skills and story state, then saves at the crystal; t03 leaves
 * to the menu, wipes memory and checks that continuing restores it all. The static fields carry
 * values from t02 into t03 and t05. t04 runs main in two fresh JVMs sharing one file-backed store,
 * and the rest cover the new-game confirm, the system menu, music, and pausing when another screen
 * is shown.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Saving, continuing (also after restarting MicroEmulator), new game over a save, system menu, music. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    /**
     * Record store name used for loading and, in t04, as the name of the .rs file on disk.
     */
    static final String STORE = "EVIL_HUNTER2_GAME";
    /**
     * Key of the kept state stored in t02; t03 reads it back from savedStates after continuing.
     */
    static String keptKey;
    /**
     * savedX is the hero's x when the crystal saved; startX is the start x from actor 0's record,
     * which t05 compares with a new game's save.
     */
    static int savedX, startX;

    static short[] stats() { return (short[]) member(hero(), "stats"); }
    static int x() { return ((Integer) member(hero(), "posX")) >> 8; }
    static short[] data(Object item) { return (short[]) member(item, "data"); }
    /**
     * The hero's item maps are keyed by the string form of the id, so both numbers and strings
     * work as ids.
     */
    static Object item(String map, Object id) { return callOn(member(hero(), map), "get", String.valueOf(id)); }
    static byte[] switches() { return (byte[]) get("Battle", "switches"); }
    static short[] variables() { return (short[]) get("Battle", "variables"); }
    static byte[] tasks() { return (byte[]) get("Battle", "taskStates"); }
    static int[] answers() { return (int[]) get("ActorTypes", "answers"); }
    static Hashtable<?, ?> kept() { return (Hashtable<?, ?>) get("MainCanvas", "savedStates"); }
    static boolean hasSave() { return (Boolean) call("SaveStore", "hasSave"); }
    /**
     * Loads slot 1 of the store into SaveStore's saved hero and returns whether a save was found;
     * t05 reads the result through savedStats.
     */
    static boolean load() { return (Boolean) call("SaveStore", "load", STORE, 1); }
    static short[] savedStats() { return (short[]) member(get("SaveStore", "savedHero"), "stats"); }

    /** The MMAPI player of the music is started (Player.STARTED = 400). */
    static boolean musicOn() {
        Object p = get("MusicPlayer", "player");
        // A null player counts as silent.
        return p != null && (Integer) callOn(p, "getState") == 400;
    }

    static void to(int code, int state) {
        key(code);
        waitState(state, 15000);
    }

    static void waitMusic() { waitFor("the music", 2000, SaveTest::musicOn); }

    /** Play -> system menu -> "返回主菜单". */
    static void toMenuFromPlay() {
        // SOFT1 opens the system menu (state 7); UP from the first item selects the entry named
        // above, and FIRE on it reaches the main menu, state 2.
        to(SOFT1, 7);
        set("MainCanvas", "menuIndex", 0);
        key(UP);
        to(FIRE, 2);
    }

    @Test
    public void t01_continueWithoutSaveSaysSo() {
        toMainMenu();
        // Needs an empty store, so this has to run first against fresh emulator storage.
        assertFalse(hasSave());
        assertFalse(load());
        set("MainCanvas", "menuIndex", 1);
        // menuIndex 1 continues; with no save a notice shows, and FIRE clears it while staying in
        // the menu.
        key(FIRE);
        assertEquals(Boolean.TRUE, get("MainCanvas", "showingNoSave"));
        key(FIRE);
        assertEquals(Boolean.FALSE, get("MainCanvas", "showingNoSave"));
        assertEquals(2, state());
    }

    @Test
    public void t02_newGameSavesAndTheSavePointSaves() throws Exception {
        set("MainCanvas", "menuIndex", 0);
        key(FIRE);
        // The confirm dialog only appears when a save already exists.
        assertEquals("no save: no warning", Boolean.FALSE, get("MainCanvas", "showingConfirm"));
        waitState(4, 15000);
        assertTrue("a new game saves", hasSave());
        short[] data = (short[]) get("ActorTypes", "actorData");
        int[] at = (int[]) get("ActorTypes", "actorOffsets");
        // actorOffsets[0] points at actor 0's record in actorData, and +8 is its x.
        startX = data[at[0] + 8];

        // play changes the game: the other hero (key 7), level, gold, items, skills, story, kept states
        waitFor("the hero to stand", 3000, () -> ((Number) member(hero(), "state")).intValue() == 0);
        // Switch 22 allows the hero switch with KEY_NUM7, so the save must hold the second hero
        // and the first hero's stored gear.
        switches()[22] = 1;
        key(55);
        waitFor("the hero switch", 3000, () -> stats()[37] == 1);
        frames(10);
        callOn(hero(), "levelUp", 3);
        stats()[14] = 1234;
        Object ring = call("Equipment", "create", (short) 0, (short) 5);
        callOn(hero(), "addEquip", ring);
        callOn(ring, "upgrade");
        for (int i = 0; i < 2; i++) {
            callOn(hero(), "addStackItem", call("Equipment", "create", (short) 1, (short) 2));
        }
        ((short[]) member(((Object[]) member(hero(), "skillSlots"))[1], "levels"))[4] = 3;
        switches()[5] = 1;
        variables()[3] = 77;
        tasks()[2] = 99;
        answers()[0] = 2;
        call("MainCanvas", "storeState", 0, 5, 3, new short[] {24, 0, 1, 100, 287});
        keptKey = String.valueOf(call("MainCanvas", "packKey", 0, 5, 3));

        // the save point (the crystal: an NPC in action 6): touch it and press fire
        int id = 0;
        // Scans records from 1 up for type 1 with action 6 at offset 7; the empty body is
        // intended, since all the work is in the pre-increment.
        while (!(data[at[++id]] == 1 && data[at[id] + 7] == 6)) { }
        callOn(hero(), "setPosition", (int) data[at[id] + 8], 287);
        callOn(hero(), "playAction", 0, -1, true);
        int crystal = id;
        // The crystal gets a non-negative slot only once it has been made an actor; crystal is a
        // separate local so the lambda can capture it.
        waitFor("the camera at the crystal", 10000, () -> ((short[]) get("MainCanvas", "actorSlot"))[crystal] >= 0);
        frames(4);
        // FIRE at the crystal opens its dialog, state 15, and the save holds the x recorded before
        // the dialog is paged through.
        to(FIRE, 15);
        waitFor("the dialog box", 3000, () -> (Boolean) get("UiManager", "boxReady"));
        frames(5);
        saveScreen("save-point");
        savedX = x();
        while (state() == 15) {
            key(FIRE);
        }
        waitState(4, 3000);
    }

    @Test
    public void t03_continueRestoresAll() {
        toMenuFromPlay();
        assertNull("the scene is unloaded", get("ActorTypes", "actorData"));
        // These values are wiped so the following checks can pass only if continuing reloads them
        // from the store.
        switches()[5] = 0;           // what is in memory now must not matter
        variables()[3] = 0;
        tasks()[2] = 0;
        answers()[0] = 0;
        kept().clear();
        set("HeroStore", "weaponId", (short) -1);
        // After a save exists, returning to the menu preselects continue.
        assertEquals("继续游戏 is chosen", 1, getInt("MainCanvas", "menuIndex"));
        to(FIRE, 4);
        assertEquals(0, getInt("MainCanvas", "currentSceneId"));
        assertEquals(savedX, x());
        short[] s = stats();
        assertTrue("gold, level, the second hero", s[14] == 1234 && s[19] == 3 && s[37] == 1);
        assertEquals(1, member(hero(), "typeId"));
        assertEquals("his weapon is worn", 2, data(item("equipMap", s[20]))[4]);
        Object ring = item("equipMap", 2);
        // The ring made with create(0, 5) keeps 5 in data[4] and sits under id 2, and one upgrade
        // leaves levels[4] at 2.
        assertEquals(5, data(ring)[4]);
        assertEquals("inlaid once", 2, ((short[]) member(ring, "levels"))[4]);
        assertEquals("two gems", 2, data(item("stackMap", 0x1002))[2]);
        Object[] skills = (Object[]) member(hero(), "skillSlots");
        assertEquals("his skill", 8, data(skills[1])[4]);
        assertEquals(3, ((short[]) member(skills[1], "levels"))[4]);
        // HeroStore holds the first hero's weapon and skills while the second is active, and both
        // must come back too.
        assertEquals("the first hero's weapon", 0, data(item("equipMap", get("HeroStore", "weaponId")))[4]);
        assertEquals("the first hero's skill", 0, data(((Object[]) get("HeroStore", "skillSlots"))[0])[4]);
        assertTrue(switches()[5] == 1 && variables()[3] == 77 && tasks()[2] == 99 && answers()[0] == 2);
        assertArrayEquals(new short[] {24, 0, 1, 100, 287}, (short[]) kept().get(keptKey));
    }

    @Test
    public void t04_continueAfterRestartingMicroEmulator() throws Exception {
        File home = Files.createTempDirectory("save-home").toFile();
        // Each runPhone call is a separate JVM with user.home at the temp folder, so the save must
        // survive a full process exit.
        String first = runPhone(home, "save");
        // The group captures scene, x and gold, and the second run must print the same text after
        // continuing.
        java.util.regex.Matcher saved = java.util.regex.Pattern.compile("SAVED (SCENE 1 X \\d+ GOLD 4321)").matcher(first);
        assertTrue(first, saved.find());
        // MicroEmulator's file store puts one suite- folder under .microemulator holding STORE.rs.
        File[] suites = new File(home, ".microemulator").listFiles((d, n) -> n.startsWith("suite-"));
        assertTrue("the file record store", suites.length == 1 && new File(suites[0], STORE + ".rs").isFile());
        String second = runPhone(home, "continue");
        assertTrue(second, second.contains("MENU 1") && second.contains("CONTINUED " + saved.group(1)));
        // Reverse order lists children before their folders, so each folder is empty when deleted.
        Files.walk(home.toPath()).sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
    }

    @Test
    public void t05_newGameOverASaveAsksFirst() throws Exception {
        toMenuFromPlay();
        // UP moves from continue to new game; with a save, FIRE asks first.
        key(UP);
        key(FIRE);
        assertEquals(Boolean.TRUE, get("MainCanvas", "showingConfirm"));
        saveScreen("confirm");
        // SOFT2 cancels; FIRE then a touch at x 210 also cancels, leaving the save untouched.
        key(SOFT2);
        assertEquals(Boolean.FALSE, get("MainCanvas", "showingConfirm"));
        key(FIRE);
        touch(210, 150);
        assertEquals(Boolean.FALSE, get("MainCanvas", "showingConfirm"));
        assertEquals(2, state());
        assertTrue("the save is kept", load());
        assertEquals(1234, savedStats()[14]);

        key(FIRE);
        // The first FIRE reopens the confirm, and FIRE on it accepts and plays.
        to(FIRE, 4);
        short[] s = stats();
        assertTrue("gold, level, hero", s[14] == 0 && s[19] == 1 && s[37] == 0);
        assertTrue(switches()[5] + switches()[22] + variables()[3] + tasks()[2] + answers()[0] == 0);
        assertTrue(kept().isEmpty());
        // After a fresh start the first hero is active, so HeroStore holds the second hero's start
        // skill.
        assertEquals("the second hero's start skill", 6, data(((Object[]) get("HeroStore", "skillSlots"))[0])[4]);
        Object sprite = member(member(hero(), "animation"), "sprite");
        // suitInfo must have one entry per sprite frame; the message notes he is otherwise not
        // drawn.
        assertEquals("the first hero's suit table (else he is not drawn)",
                ((Number) member(sprite, "frameCount")).intValue(), ((short[]) member(hero(), "suitInfo")).length);

        toMenuFromPlay();
        assertTrue(load());
        s = savedStats();
        assertTrue("the new game is saved", s[14] == 0 && s[19] == 1 && s[37] == 0);
        // The new game's save must place him at actor 0's start x.
        assertEquals("at the hero's start", startX, ((Integer) member(get("SaveStore", "savedHero"), "posX")) >> 8);
        key(UP);
        key(FIRE);
        // A touch at x 25 on the confirm accepts, leading through loading (3) into play (4).
        touch(25, 150);
        waitState(3, 2000);
        waitState(4, 15000);
    }

    @Test
    public void t06_systemMenu() throws Exception {
        to(SOFT1, 7);
        saveScreen("system-menu");
        set("MainCanvas", "menuIndex", 2);
        // Item 2 opens state 21. UP then FIRE returns to 7 with music enabled, but nothing plays
        // while the menu is open.
        to(FIRE, 21);
        key(UP);
        to(FIRE, 7);
        assertEquals("设置: music on", Boolean.TRUE, get("MusicPlayer", "enabled"));
        assertFalse(musicOn());
        key(DOWN);
        // DOWN then FIRE opens state 9, and SOFT2 comes back to the menu.
        to(FIRE, 9);
        to(SOFT2, 7);
        key(UP);
        to(FIRE, 4);
        waitMusic();
        // Back in play the music restarts with scene 0's track; opening the menu stops it again.
        assertEquals(call("SceneMusic", "trackFor", 0), call("MusicPlayer", "getTrack"));
        to(SOFT1, 7);
        assertFalse(musicOn());
        to(SOFT2, 4);
        waitMusic();

        to(SOFT1, 7);
        // The first touch on a row only moves the cursor to it (index 1); the second opens it.
        touch(100, 135);
        assertEquals(1, getInt("MainCanvas", "menuIndex"));
        assertEquals(7, state());
        touch(100, 135);
        waitState(9, 2000);
        to(SOFT2, 7);
        // Two touches on the lower row return to the main menu, which unloads the scene and plays
        // track -1, the menu's music.
        touch(100, 175);
        touch(100, 175);
        waitState(2, 3000);
        assertNull("返回主菜单 unloads the scene", get("ActorTypes", "actorData"));
        waitMusic();
        assertEquals("the menu's music", call("SceneMusic", "trackFor", -1), call("MusicPlayer", "getTrack"));
    }

    @Test
    public void t07_leavingTheScreenPausesPlayAndStopsTheMusic() {
        to(FIRE, 4);
        waitMusic();
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        Displayable canvas = (Displayable) get("MainCanvas", "instance"), call = new Form("来电");
        // Showing another Displayable hides the canvas; during play this pauses into the system
        // menu (7) and stops the music.
        display.setCurrent(call);
        waitState(7, 2000);
        assertFalse(musicOn());
        display.setCurrent(canvas);
        frames(3);
        // Coming back leaves the game in state 7 with no music until SOFT2 resumes play.
        assertEquals(7, state());
        assertFalse("back in the system menu: still quiet", musicOn());
        to(SOFT2, 4);
        waitMusic();

        to(SOFT2, 20);
        // In state 20 hiding the canvas stops the music but keeps the state, and the music
        // restarts on return.
        display.setCurrent(call);
        frames(3);
        assertFalse(musicOn());
        assertEquals("only play is paused", 20, state());
        display.setCurrent(canvas);
        waitMusic();
        to(SOFT2, 4);

        // Entering scene 1 must switch to its own track, which differs from scene 0's.
        call("MainCanvas", "enterScene", 1, 100, 287, 1, false);
        waitState(4, 15000);
        waitMusic();
        assertEquals(call("SceneMusic", "trackFor", 1), call("MusicPlayer", "getTrack"));
        assertNotEquals(call("SceneMusic", "trackFor", 1), call("SceneMusic", "trackFor", 0));
    }

    static String where() {
        // Both JVM runs print this same format, so their lines can be compared as text.
        return "SCENE " + getInt("MainCanvas", "currentSceneId") + " X " + x() + " GOLD " + stats()[14];
    }

    /** Runs the game in a new JVM: MicroEmulator with its file record store under home (user.home). */
    static String runPhone(File home, String step) throws Exception {
        // Same java binary and classpath, with main of this class as the entry point. The temp
        // home keeps MicroEmulator's store out of the real home folder, and merged stderr puts any
        // failure into the returned text.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                "-Dsun.reflect.inflationThreshold=2147483647", "-Duser.home=" + home, "-cp",
                System.getProperty("java.class.path"), SaveTest.class.getName(), step).redirectErrorStream(true).start();
        // readAllBytes returns only once the child closes its output, so this waits for the run to
        // end.
        return new String(p.getInputStream().readAllBytes(), "UTF-8");
    }

    /** One phone run for the restart test: "save" plays a new game into scene 1 and saves; "continue" continues. */
    public static void main(String[] args) throws Exception {
        // Headless runs on its own thread so this thread can wait and then drive the game; --rms
        // file selects the file-backed record store.
        new Thread(() -> Headless.main(new String[] {"--rms", "file", "--resizableDevice", "240", "320",
                "game.CMIDlet"})).start();
        waitFor("the MIDlet", 20000, () -> MIDletBridge.getCurrentMIDlet() != null
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("game.CMIDlet"));
        // Phone's private loader is pointed at the MIDlet's class loader so its reflective calls
        // resolve the game's classes.
        java.lang.reflect.Field loader = Phone.class.getDeclaredField("loader");
        loader.setAccessible(true);
        loader.set(null, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
        waitFor("the canvas", 20000, () -> get("MainCanvas", "instance") != null);
        // From state 22, SOFT2 reaches the main menu, state 2.
        waitState(22, 15000);
        to(SOFT2, 2);
        if (args[0].equals("save")) {
            set("MainCanvas", "menuIndex", 0);
            to(FIRE, 4);
            call("MainCanvas", "enterScene", 1, 200, 287, 1, false);
            waitState(4, 20000);
            stats()[14] = 4321;
            call("SaveStore", "save", STORE, 1);
            System.out.println("SAVED " + where());
        } else {
            // The second run prints the menu index to show continue is preselected.
            System.out.println("MENU " + getInt("MainCanvas", "menuIndex"));
            to(FIRE, 4);
            frames(3);
            System.out.println("CONTINUED " + where());
            saveScreen("continue-after-restart");
        }
        // Exits the JVM even while emulator threads are still running, which ends the parent's
        // readAllBytes.
        System.exit(0);
    }
}
