/*
 * Drives the game's start-up, title screens and main menu inside MicroEmulator through the static
 * Phone helpers, pressing keys and touches and then reading or setting fields of the game's
 * classes by name. The tests run in name order and share one running game: t01 starts it and
 * leaves it on the menu (state 2), and each later test relies on the previous one having returned
 * there. Several tests preset menuIndex with set before pressing a key, so they do not depend on
 * the cursor left by the test before.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start, the title screens and the main menu, run in MicroEmulator. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartMenuTest {

    @Test
    public void t01_logoThenSoundPromptThenMenu() {
        start();
        frames(10);
        assertEquals("the logo shows for 20 frames", 0, state());
        // State 22 is the sound prompt: the left soft key turns music on, as the next asserts
        // show.
        waitState(22, 10000);
        key(SOFT1);
        waitState(2, 3000);
        assertEquals(Boolean.TRUE, get("MusicPlayer", "enabled"));
        waitFor("新游戏 first when there is no save (after the menu's music starts)", 5000,
                () -> getInt("MainCanvas", "menuIndex") == 0);

        // Going back to state 22 by hand lets the same prompt be answered the other way, with the
        // right soft key turning music off.
        call("MainCanvas", "setState", 22);
        key(SOFT2);
        waitState(2, 3000);
        assertEquals(Boolean.FALSE, get("MusicPlayer", "enabled"));
    }

    @Test
    public void t02_menuCyclesAndOpens() {
        assertEquals(2, state());
        set("MainCanvas", "menuIndex", 0);
        // The menu has six entries, 0 to 5, and wraps at both ends: UP from 0 gives 5 and RIGHT
        // from 5 gives 0.
        key(UP);
        assertEquals(5, getInt("MainCanvas", "menuIndex"));
        key(RIGHT);
        assertEquals(0, getInt("MainCanvas", "menuIndex"));
        // DOWN moves like RIGHT and LEFT like UP: 0, then three DOWNs give 3, then LEFT gives 2.
        key(DOWN);
        key(DOWN);
        key(DOWN);
        assertEquals(3, getInt("MainCanvas", "menuIndex"));
        key(LEFT);
        assertEquals(2, getInt("MainCanvas", "menuIndex"));
        key(FIRE);
        waitState(9, 2000);
        key(SOFT2);
        waitState(2, 2000);
    }

    @Test
    public void t03_helpPagesAndAbout() {
        set("MainCanvas", "menuIndex", 2);
        key(SOFT1);
        waitState(9, 2000);
        String[] lines = (String[]) get("MainCanvas", "aboutLines");
        assertEquals("按键操作", lines[0]);
        assertTrue(lines.length > 2 && String.join("", lines).endsWith("右软键调出属性菜单"));
        set("MainCanvas", "aboutLines", longText());
        frames(2);
        key(RIGHT);
        assertEquals(1, getInt("MainCanvas", "aboutPage"));
        key(RIGHT);
        key(RIGHT);
        assertEquals("stays on the last of 3 pages", 2, getInt("MainCanvas", "aboutPage"));
        key(LEFT);
        key(LEFT);
        key(LEFT);
        assertEquals(0, getInt("MainCanvas", "aboutPage"));
        key(SOFT2);
        waitState(2, 2000);

        set("MainCanvas", "menuIndex", 3);
        key(FIRE);
        waitState(10, 2000);
        int before = getInt("MainCanvas", "frameCounter");
        frames(5);
        assertTrue("the credits scroll", getInt("MainCanvas", "frameCounter") > before);
        assertEquals("关于", ((String[]) get("MainCanvas", "aboutLines"))[0]);
        key(SOFT2);
        waitState(2, 2000);
    }

    /**
     * Makes 25 copies of one short line, enough text to need several pages.
     */
    private static String[] longText() {
        String[] lines = new String[25];
        java.util.Arrays.fill(lines, "一行");
        return lines;
    }

    @Test
    public void t04_settingsSwitchMusic() {
        set("MainCanvas", "menuIndex", 4);
        key(FIRE);
        waitState(21, 2000);
        assertArrayEquals(new String[] {"音乐开", "ＧＡＭＥＳ.ＥＸＡＭＰＬＥ"}, (String[]) get("UiStrings", "labels"));
        assertEquals("music is off: its line is chosen", 1, getInt("MainCanvas", "menuIndex"));
        key(UP);
        key(FIRE);
        waitState(2, 2000);
        assertEquals(Boolean.TRUE, get("MusicPlayer", "enabled"));
        set("MainCanvas", "menuIndex", 4);
        key(FIRE);
        waitState(21, 2000);
        assertEquals(0, getInt("MainCanvas", "menuIndex"));
        key(DOWN);
        key(SOFT1);
        waitState(2, 2000);
        assertEquals(Boolean.FALSE, get("MusicPlayer", "enabled"));
    }

    @Test
    public void t05_continueWithoutSave() {
        set("MainCanvas", "menuIndex", 1);
        key(FIRE);
        frames(2);
        assertEquals(Boolean.TRUE, get("MainCanvas", "showingNoSave"));
        assertEquals(2, state());
        key(FIRE);
        assertEquals(Boolean.FALSE, get("MainCanvas", "showingNoSave"));
        assertEquals("the key only clears the message", 2, state());
    }

    @Test
    public void t06_touchActsAsKeys() {
        set("MainCanvas", "menuIndex", 0);
        // Touches act like keys: at y 255, x 50 moves the cursor like UP (0 to 5), x 170 like
        // RIGHT (5 to 0) and x 120 opens the selected entry.
        touch(50, 255);
        assertEquals(5, getInt("MainCanvas", "menuIndex"));
        touch(170, 255);
        assertEquals(0, getInt("MainCanvas", "menuIndex"));
        set("MainCanvas", "menuIndex", 2);
        touch(120, 255);
        waitState(9, 2000);
        set("MainCanvas", "aboutLines", longText());
        frames(2);
        // On a text page, a touch at (130, 300) turns the page and one at (220, 310) goes back to
        // the menu.
        touch(130, 300);
        assertEquals(1, getInt("MainCanvas", "aboutPage"));
        touch(220, 310);
        waitState(2, 2000);
    }

    @Test
    public void t07_menuMusicFromTheMidiTracks() {
        set("MusicPlayer", "enabled", Boolean.TRUE);
        call("MainCanvas", "setState", 2);
        // Scene -1 picks the menu track, and the player must be on that same track; the data must
        // begin with the standard MIDI header "MThd".
        int track = (Integer) call("SceneMusic", "trackFor", -1);
        assertEquals(track, (int) (Integer) call("MusicPlayer", "getTrack"));
        byte[] midi = ((byte[][]) get("Resources", "midiData"))[track];
        assertNotNull(midi);
        assertEquals("MThd", new String(midi, 0, 4));
        key(DOWN);
        assertEquals("the game goes on with or without a sound device", 2, state());
    }

    @Test
    public void t08_exitAsksThenEndsTheMidlet() {
        set("MainCanvas", "menuIndex", 5);
        key(FIRE);
        // Exit asks first in state 8: the right soft key cancels and the left one ends the MIDlet.
        waitState(8, 2000);
        key(SOFT2);
        waitState(2, 2000);
        set("MainCanvas", "menuIndex", 5);
        key(FIRE);
        waitState(8, 2000);
        key(SOFT1);
        // The game counts as ended once the emulator has no current MIDlet or a MIDlet of another
        // class.
        waitFor("CMIDlet.destroyApp to end the MIDlet", 3000, () -> {
            javax.microedition.midlet.MIDlet m = org.microemu.MIDletBridge.getCurrentMIDlet();
            return m == null || !m.getClass().getName().equals("game.CMIDlet");
        });
        assertFalse((Boolean) get("MainCanvas", "running"));
    }
}
