/*
 * Runs the game's main loop and full-screen canvas as a numbered state machine. run() drives a
 * frame at most every 80 ms, paint() dispatches on state to an update step and then a draw step,
 * and setState() runs the old state's cleanup hook before the new state's setup hook. A scene
 * change goes through state 3: a background thread walks loadStep from 0 to 100 through tickLoad
 * while the paint thread fills a progress bar, and loadSceneState then rebuilds the actor pool
 * according to mapMode. Actors live in 80 fixed slots linked into an active list and a free list
 * by actorNext/actorPrev; updateActorsPhase activates and deactivates them each frame by camera
 * overlap, and drawActors draws them in depth order. Dialogs, question menus, scripted clips and
 * camera pans are further states that share the static text-window, clip and camera fields.
 * Per-object state survives scene changes in savedStates under packed integer keys.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import game.CMIDlet;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extends the Nokia full-screen canvas so key, pointer and show/hide callbacks arrive here; the
 * Runnable side is the frame loop, whose thread the constructor starts.
 */
public final class MainCanvas extends FullCanvas implements Runnable {
    /**
     * The player actor; initActors creates it once and puts it in slot 0 on every scene reset, so
     * it carries over between scenes.
     */
    public static HeroPlayer hero;
    /**
     * Current state number; setState sets it after running the exit hook, and paint uses it to
     * pick the update and draw pair for each frame.
     */
    public static int state;
    /**
     * State that was current before the latest setState; help, credits, the sound submenu, the
     * quit prompt and clip playback use it to return to the screen they were opened from.
     */
    public static int prevState;
    /**
     * Graphics of the frame being painted, refreshed at the start of each paint; initDialog reads
     * its font, so at least one paint must have run before a question dialog opens.
     */
    public static Graphics graphics;
    public static DirectGraphics directGraphics;
    public static boolean paused = false;
    /**
     * Per-state frame count, zeroed by every setState; the logo counts it to 20 and the credits
     * advance it by two per frame.
     */
    public static int frameCounter;
    public static Engine engine = Engine.getInstance();
    public static ActorTypes gameData = ActorTypes.getInstance();
    public static MapRenderer mapManager;
    public static MainCanvas instance;
    private static Image logoImage;
    public static Animation mainSprite;
    /**
     * Baseline y of the single menu item drawn on the main menu.
     */
    public static int textY = 247;
    public static String[] mainMenuItems = {"\u65b0\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u5e2e\u52a9", "\u5173\u4e8e",
            "\u8bbe\u7f6e", "\u9000\u51fa"};
    public static final String[] settingsMenuItems = {"\u7ee7\u7eed\u6e38\u620f", "\u5e2e\u52a9", "\u8bbe\u7f6e",
            "\u8fd4\u56de\u4e3b\u83dc\u5355"};
    /**
     * Cursor shared by the main menu, the options overlay and the sound submenu; each of those
     * states sets its own start value, and touch handling may write it directly.
     */
    public static int menuIndex;
    /**
     * While set, the main menu shows the no-save message, and any key clears it before anything
     * else is handled.
     */
    public static boolean showingNoSave;
    public static String noSaveText = "\u6ca1 \u6709 \u5b58 \u6863\u3002";
    /**
     * While set, the main menu shows the overwrite prompt; mask 20480 starts a fresh game and mask
     * 8192 dismisses it.
     */
    public static boolean showingConfirm;
    public static String deleteWarning = "\u65b0\u6e38\u620f\u5c06\u5220\u9664\u5b58\u6863!";
    /**
     * Loader progress, advanced by tickLoad from 0 to 100 on the loader thread and read by the
     * paint thread in updateLoading.
     */
    private static int loadStep;
    /**
     * Progress-bar percent, advanced by one per loading frame and capped at 100, so the loading
     * screen lasts at least 100 frames even when loadStep finishes sooner.
     */
    private static int loadProgress;
    /**
     * Camera pan speed in 8.8 fixed point: 1280 is 5 pixels per step. updateCamera resets it to
     * 0x500 if it is zero or negative.
     */
    public static int cameraZoom = 1280;
    /**
     * Per-step pan vector in 8.8 fixed point: cameraZoom split along the angle to the target.
     */
    public static int stepX;
    public static int stepY;
    /**
     * Pan destination in the same 8.8 fixed point as cameraX/cameraY; updateCamera reads it when
     * state 17 is entered.
     */
    public static int targetX;
    public static int targetY;
    /**
     * Camera centre during a pan, in 8.8 fixed point; stepCamera shifts it back to pixels for
     * Camera.setOffset.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Steps left in the current pan; when it reaches zero, stepCamera switches to state 16.
     */
    public static int moveSteps;
    /**
     * Selects how loadSceneState builds the scene: 0 starts fresh and saves, 1 restores the hero
     * and object states from SaveStore, 2 places the hero at the entry point stored by enterScene.
     */
    public static byte mapMode;
    /**
     * Actor id that resetScene creates first; the free list starts at slot 0, so this actor lands
     * in the hero's slot.
     */
    private static int heroActorId = 0;
    /**
     * Random tip index and the centred position and size of the loading image, all set by
     * initLoading.
     */
    public static int loadTextIndex;
    public static int loadX;
    public static int loadY;
    public static int loadW;
    public static int loadH;
    public static Image loadingImage;
    public static Image loadingImage2;
    /**
     * Wrapped text lines shared by the help screen and the credits. Leaving the credits nulls
     * them, so the help text is wrapped again the next time it opens.
     */
    public static String[] aboutLines;
    /**
     * Number of 10-line help pages, recomputed on every draw.
     */
    private static int aboutPages;
    public static int aboutPage = 0;
    public static Image soundImage;
    /**
     * Picks the dialog box layout and behaviour: 0, 2 and 3 use the bottom box, 1 uses the centred
     * box, and 2 also advances pages by itself.
     */
    public static short dialogState;
    public static short dialogNpcId;
    /**
     * 0 or 1; 1 puts the speaker bubble on the right and makes it loop.
     */
    public static short dialogMode;
    public static short dialogId;
    public static short dialogSlot;
    public static Actor dialogScript;
    private static String dialogText;
    private static short[] dialogSigns;
    private static int dialogColor;
    private static int savedColor;
    /**
     * Character window of the page on screen. The draw routines pull textEnd back to the first
     * character that does not fit, and setting it to the text length marks the last page.
     */
    private static int textStart;
    private static int textEnd;
    /**
     * Box bounds as {unused, x, y, width, height}, matching the box created in UiManager.
     */
    private static int[] dialogBox;
    private static int[] optionBoxBounds;
    /**
     * Frames waited on an auto-advancing page; on the 19th frame it injects mask 16384.
     */
    private static int blinkCounter;
    public static int dialogTimer;
    /**
     * Selected answer, 0-based.
     */
    private static int optionIndex;
    private static String[] optionTexts;
    private static String questionText;
    /**
     * Question set index into the ActorTypes question, answer and stored-answer tables.
     */
    public static byte dialogSet;
    private static short[] questionSigns;
    /**
     * Number of option rows visible at once (2 or 3).
     */
    private static byte optionFrom;
    /**
     * Total number of answers.
     */
    private static byte optionTo;
    /**
     * First option row shown; it scrolls so that optionIndex stays in view.
     */
    private static byte optionTop;
    /**
     * Speaker animation shown beside the text; showBubble creates it once per dialog and
     * clearDialogBox releases it when state 15 ends.
     */
    public static Animation bubble;
    /**
     * Blocks hardware key events only; pressKey and releaseKey still work when called directly.
     */
    public static boolean inputLocked;
    /**
     * Cleared by the quit prompt; run() then leaves its loop and calls quit, and paint draws
     * nothing.
     */
    public static boolean running;
    /**
     * Animation indices needed by the scene being loaded; collected at load step 25 and used at
     * step 59.
     */
    private static int[] animData;
    private static int[] animLoaded;
    /**
     * Scene that was current before setScene; load step 1 frees its animations unless it is -1.
     */
    public static int prevSceneId;
    public static int currentSceneId;
    /**
     * Slot links. Each slot is on either the active list (actorHead) or the free list
     * (freeActorHead), and -1 ends a list.
     */
    public static int[] actorNext;
    public static int[] actorPrev;
    /**
     * First active slot, or -1 when none is active; createActor pushes new actors at the front.
     */
    public static int actorHead;
    public static int freeActorHead;
    /**
     * Depth-sorted links rebuilt by drawActors on each draw.
     */
    public static int[] drawNext;
    /**
     * Walk cursor that is read ahead of each actor call, so an actor leaving the list during its
     * own call does not break the walk. It is static, so every walk over the list shares it.
     */
    public static int nextActor;
    /**
     * Maps an actor id to its slot, or -1 when the actor is not active.
     */
    public static short[] actorSlot;
    /**
     * For each actor id, the bitmask of map cells its box covers, from actorMask; it is tested
     * against the camera's cells to decide activation.
     */
    public static long[] actorArea;
    /**
     * The 80 slot objects; after initActors, slot 0 holds the hero.
     */
    public static Actor[] actors;
    /**
     * Behaviour id used when an actor is created with a negative id; prepareActor clears it after
     * use.
     */
    public static int pendingClassId;
    /**
     * Frames of screen flash left; drawScene fills the screen with flashColor whenever the
     * decremented counter is a multiple of flashPeriod.
     */
    public static int flashTimer;
    public static int flashPeriod;
    public static int flashColor;
    /**
     * Scene title banner state; clearTitleState resets it on each scene load and drawTitle
     * advances it.
     */
    public static boolean scrollingTitle;
    public static int scrollY;
    public static int scrollPhase;
    public static int scrollTime;
    public static String[] titles;
    /**
     * Passed to the map view update on the first frame after a reset, then cleared.
     */
    public static boolean firstFrame;
    /**
     * Index of the scripted clip that is playing, or -1 when none is; curStep -1 means the clip
     * has not been entered yet.
     */
    public static int curClip;
    public static int curStep;
    /**
     * Clip time counter; it stays near three times curStep in both pacing modes.
     */
    public static int curStepTime;
    /**
     * Actor id and object of the clip controller; exitClip removes the controller and clears both.
     */
    public static int curActorIdx;
    public static Actor curActor;
    /**
     * Entry position, facing value and follow-up choice, stored by enterScene and used by mapMode
     * 2.
     */
    private static int pendX;
    private static int pendY;
    private static int pendZ;
    private static boolean pendFlag;
    /**
     * Saved per-object data keyed by the decimal text of packKey.
     */
    public static Hashtable savedStates;
    public static Image[] hudImages;
    public static Image[] borderImages;
    public static Image[] numberImages;
    public static Animation hud;
    /**
     * Touch rectangles. The first four values go to GameUtils.containsPoint; the fifth is the menu
     * index that a sound-submenu area selects.
     */
    private static final short[][] touchAreas;
    /**
     * Rows of the options overlay, passed to ForgeScreen.findHitRegion.
     */
    private static final short[][] menuAreas;
    public static final String[] skillTips;

    static {
        // running starts true so run() loops as soon as its thread starts; the actor pool arrays
        // are sized for 80 slots.
        running = true;
        prevSceneId = -1;
        currentSceneId = 0;
        actors = new Actor[80];
        actorNext = new int[80];
        actorPrev = new int[80];
        drawNext = new int[80];
        MapRenderer.init();
        pendingClassId = -1;
        flashPeriod = 2;
        flashColor = 16777215;
        // One title per scene id, indexed by currentSceneId in drawTitle; the last entry is a
        // single space.
        titles = new String[]{"\u6881 \u5c71 \u5c71 \u5be8", "\u6881 \u5c71 \u5c71 \u9053", "\u7384 \u6676 \u6d1e \u897f",
                "\u7384 \u6676 \u6d1e \u4e1c", "\u77f3  \u78a3  \u6751", "\u90ca      \u5916",
                "\u9ed1 \u98ce \u6797 \u897f", "\u9ed1 \u98ce \u6797 \u4e1c", "\u4e71 \u77f3 \u5c97 \u4e1c",
                "\u4e71 \u77f3 \u5c97 \u897f", "\u6e05  \u98ce  \u5be8", "\u9f99  \u51e4  \u7a74",
                "\u5c18 \u98ce \u8425 \u897f", "\u5c18 \u98ce \u8425 \u4e1c", "\u6458 \u661f \u5cad \u897f",
                "\u6458 \u661f \u5cad \u4e1c", "\u5343 \u5e7d \u6d1e \u897f", "\u5343 \u5e7d \u6d1e \u4e1c",
                "\u6218      \u573a", " "};
        firstFrame = true;
        savedStates = new Hashtable();
        // Soft keys, main-menu arrows, sound-submenu rows, help paging and prompt buttons, in the
        // order handlePointer indexes them.
        touchAreas = new short[][]{{0, 295, 40, 320, 0}, {200, 295, 240, 320, 0}, {35, 240, 85, 270, 0}, {80, 240, 158, 270, 0},
                {156, 240, 197, 270, 0}, {100, 106, 139, 123, 0}, {98, 130, 142, 143, 1}, {85, 296, 120, 311, 0},
                {123, 297, 150, 314, 1}, {11, 94, 42, 210, 0}, {196, 94, 230, 210, 0}};
        menuAreas = new short[][]{{80, 105, 150, 125, 0}, {80, 125, 150, 145, 1}, {80, 145, 150, 165, 2},
                {80, 165, 150, 185, 3}};
        // Loading-screen tips; initLoading picks one at random for each load.
        skillTips = new String[]{"\u6280\u80fd\u70b9\u53ef\u4ee5\u5347\u7ea7\u6280\u80fd",
                "\u53ef\u5728\u6253\u9020\u754c\u9762\u9576\u5d4c\u5b9d\u77f3",
                "\u9576\u5d4c\u5b9d\u77f3\u53ef\u4ee5\u5f3a\u5316\u88c5\u5907",
                "\u6bcf\u4ef6\u88c5\u5907\u6700\u591a\u9576\u5d4c2\u4e2a\u5b9d\u77f3",
                "\u6218\u573a\u662f\u5feb\u901f\u5347\u7ea7\u7684\u597d\u53bb\u5904",
                "\u5408\u7406\u4f7f\u7528\u6280\u80fd\u4f1a\u4e8b\u534a\u529f\u500d",
                "\u5207\u6362\u4e3b\u89d2\u5e94\u5bf9\u5404\u79cd\u5173\u5361\u6311\u6218"};
    }

    /**
     * When the canvas is hidden, music stops and a running game (state 4) drops into the options
     * overlay (state 7). showNotify does not restart music in state 7, so music stays off until
     * the player resumes from that menu.
     */
    public final void hideNotify() {
        if(MusicPlayer.enabled) {
            MusicPlayer.stop();
        }

        if(MainCanvas.state == 4) {
            MainCanvas.setState(7);
        }
    }

    /**
     * Loads the shared tables before the frame thread starts, and setState(0) loads the logo
     * before the first paint. instance is assigned before the thread starts because handlePointer
     * calls through it.
     */
    public MainCanvas() {
        gameData.loadActors();
        MainCanvas.setState(0);
        Battle.init();
        gameData.loadDialogs();
        gameData.loadStyles();
        new UiLayout();
        SkillTable.init();

        GameUtils.loadImage("touch1");
        GameUtils.loadImage("touch2");
        // Music stays off until the player answers the sound prompt in state 22.
        MusicPlayer.enabled = false;
        MusicPlayer.load("/bin/s.bin", ((byte) 4));

        instance = this;
        new Thread(this).start();
    }

    /**
     * Every switch runs the old state's cleanup, then the new state's setup, in that order, so
     * images and text can be handed from one state to the next. Calling it with the current state
     * runs both hooks. Example: going from 3 to 4 calls releaseLoading, then loadAnimations.
     * States with no case in either switch just change the number.
     */
    public static final void setState(int state) {
        prevState = MainCanvas.state;
        frameCounter = 0;

        switch(prevState) {
            default:
                break;

            case 0:
                clearLogo();
                break;

            case 2:
                clearMainMenu();
                break;

            case 10:
                clearText();
                break;

            case 3:
                releaseLoading();
                break;

            case 15:
                clearDialogBox();
                break;

            case 16:
                clearBattleFlags();
                break;

            case 18:
                closeDialogBoxes();
                break;

            case 20:
                runGc();
                break;
        }

        MainCanvas.state = state;

        switch(MainCanvas.state) {
            default:
                break;

            case 0:
                loadLogo();
                break;

            case 2:
                initMainMenu();
                break;

            case 3:
                initLoading();
                break;

            case 4:
                loadAnimations();
                break;

            case 18:
                initDialog();
                break;

            case 9:
                initAbout();
                break;

            case 10:
                loadCredits();
                break;

            case 15:
                initDialogBox();
                break;

            case 17:
                updateCamera();
                break;

            case 7:
                stopSound();
                break;

            case 21:
                initSubmenu();
                break;
        }

        // Makes the map renderer clip tiles on its next draw after any state change.
        MapRenderer.clipTiles = true;
    }

    private static void loadLogo() {
        logoImage = GameUtils.loadImage("logo");
    }

    private static void clearLogo() {
        logoImage = null;
    }

    /**
     * Shows the logo for 20 frames (at least 1.6 s at the 80 ms frame pace), then opens the sound
     * prompt.
     */
    private static void tickLogo() {
        frameCounter++;

        if(frameCounter >= 20) {
            MainCanvas.setState(22);
        }
    }

    private static void drawLogo(Graphics g) {
        clearScreen(g, 0xFFFFFF);

        if(logoImage != null) {
            // Anchor 3 is HCENTER|VCENTER, so the logo is centred on the 240x320 screen.
            g.drawImage(logoImage, 120, 160, 3);
        }
    }

    /**
     * The menu image reuses logoImage, and the cursor starts on item 1. When no save exists,
     * updateSoundPrompt sets it to 0 right after this runs.
     */
    private static void initMainMenu() {
        logoImage = GameUtils.loadImage("mainMenu");
        menuIndex = 1;
        MusicPlayer.play(SceneMusic.trackFor(-1), -1);
    }

    private static void clearMainMenu() {
        logoImage = null;
    }

    /**
     * Cursor movement is read first, so handleMenu sees the selection as already moved this frame.
     */
    private static void updateMainMenu() {
        moveMenuCursor(mainMenuItems.length);
        handleMenu(menuIndex);
    }

    /**
     * Only the selected item is drawn, centred at textY in a bold font that is restored
     * afterwards; the prompts are drawn over it.
     */
    private static void drawMainMenu(Graphics g) {
        clearScreen(g, 0);

        if(logoImage != null) {
            g.drawImage(logoImage, 0, 0, 20);
        }

        // The item text is hidden while mainSprite exists and is on action 0.
        if((mainSprite == null) || (mainSprite.action != 0)) {
            Font font = g.getFont();
            g.setFont(Font.getFont(0, 1, 0));
            GameUtils.drawOutlinedText(g, mainMenuItems[menuIndex], 120, textY, 17, 16764672, 9262607);
            g.setFont(font);

            if(showingNoSave) {
                GameUtils.drawDialog(g, noSaveText, null, null, 16764672, 9262607);
            }

            if(showingConfirm) {
                GameUtils.drawDialog(g, deleteWarning, "确定", "取消", 16764672, 9262607);
            }
        }
    }

    /**
     * Mask 5 moves back and mask 10 moves forward, wrapping at both ends: with count 6, back from
     * 0 gives 5 and forward from 5 gives 0. Only the backward move returns true.
     */
    public static final boolean moveMenuCursor(int count) {
        if(InputState.isPressed(5)) {
            menuIndex = ((menuIndex == 0) ? (count - 1) : --menuIndex);
            return true;
        }

        if(InputState.isPressed(10)) {
            menuIndex = ((menuIndex == count - 1) ? 0 : (++menuIndex));
        }

        return false;
    }

    /**
     * Open prompts take all input first. Otherwise nothing happens until mask 20480 is pressed,
     * and index then picks the action.
     */
    public static final void handleMenu(int index) {
        if(showingNoSave) {
            if(InputState.anyKeyPressed()) {
                showingNoSave = false;
            }

            return;
        }

        if(showingConfirm) {
            // Accepting the prompt wipes progress and starts scene 0 fresh (mapMode 0).
            if(InputState.isPressed(20480)) {
                resetSaves();
                mapMode = 0;
                setScene(0);
                showingConfirm = false;
                return;
            }

            if(InputState.isPressed(8192)) {
                showingConfirm = false;
            }

            return;
        }

        if(!InputState.isPressed(20480)) {
            return;
        }

        switch(index) {
            default:
                return;

            case 1:
                // Continue reads save record 1. On success, mapMode 1 restores the saved hero in
                // the saved scene; on failure, the no-save message opens.
                if(SaveStore.load("EVIL_HUNTER2_GAME", 1)) {
                    mapMode = 1;
                    setScene(currentSceneId);
                    return;
                }

                showingNoSave = true;
                return;

            case 2:
                setState(9);
                return;

            case 3:
                setState(10);
                return;

            case 4:
                setState(21);
                return;

            case 5:
                setState(8);
                return;

            case 0:
                // New game asks first when a save exists, because resetSaves plus the save made at
                // a fresh start replace it.
                if(SaveStore.hasSave()) {
                    showingConfirm = true;
                    return;
                }

                resetSaves();
                mapMode = 0;
                setScene(0);
        }
    }

    /**
     * Accepting frees the scene data when the prompt was opened from the options overlay, then
     * clears running so run() ends the app. Mask 8192 returns to the previous state.
     */
    private static void updateQuitConfirm() {
        if(InputState.isPressed(20480)) {
            if(prevState == 7) {
                MainCanvas.unloadScene(true);
            }

            running = false;
            return;
        }

        if(InputState.isPressed(8192)) {
            MainCanvas.setState(prevState);
        }
    }

    private static void drawQuitConfirm(Graphics g) {
        clearScreen(g, 0);
        GameUtils.drawOutlinedText(g, "是否退出游戏?", 120, 160, 33, 16764672, 9262607);
        drawBars(g, 20);
        drawSoftKeys(g, "确定", "返回", 16764672, 9262607);
    }

    /**
     * Draws the left label at the bottom-left (TOP|LEFT) and the right label flush right
     * (TOP|RIGHT at x 240), one line height above the bottom edge; a null label is skipped. The
     * clip is reset to the full screen first.
     */
    public static final void drawSoftKeys(Graphics g, String left, String right, int textColor, int shadowColor) {
        g.setClip(0, 0, 240, 320);

        if(left != null) {
            GameUtils.drawOutlinedText(g, left, 0, 320 - Fonts.lineHeight, 20, textColor, shadowColor);
        }

        if(right != null) {
            GameUtils.drawOutlinedText(g, right, 240, 320 - Fonts.lineHeight, 24, textColor, shadowColor);
        }
    }

    /**
     * Fills a full-width band, then restores the clip to the whole screen so later drawing is not
     * cut.
     */
    public static final void fillRect(Graphics g, int color, int y, int height) {
        g.setClip(0, y, 240, height);
        g.setColor(color);
        g.fillRect(0, y, 240, height);
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Draws black bands of the given height at the top and bottom, each edged by three one-pixel
     * lines of graded colour along its inner side.
     */
    public static final void drawBars(Graphics g, int height) {
        fillRect(g, 0, 0, height);
        g.setColor(11387335);
        g.drawLine(0, height + 2, 240, height + 2);
        g.setColor(12897486);
        g.drawLine(0, height + 1, 240, height + 1);
        g.setColor(14279397);
        g.drawLine(0, height, 240, height);
        fillRect(g, 0, 320 - height, height);
        g.setColor(11387335);
        g.drawLine(0, 320 - height, 240, 320 - height);
        g.setColor(12897486);
        g.drawLine(0, (320 - height) - 1, 240, (320 - height) - 1);
        g.setColor(14279397);
        g.drawLine(0, (320 - height) - 2, 240, (320 - height) - 2);
    }

    /**
     * Runs tickLoad in a loop on its own thread until loadStep reaches 100, keeping the heavy
     * loading off the paint thread. Most steps only count. An exception is printed and ends the
     * thread.
     */
    private static void startLoadThread() {
        new Thread() {
            public final void run() {
                try {
                    do {
                        if(MainCanvas.getLoadStep() >= 100) {
                            break;
                        }

                        MainCanvas.advanceLoad();
                    } while(true);
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Sets up a pan from the current camera centre to targetX/targetY. Shift binds more loosely
     * than +, so the centre is (posX + 120) << 8. Example: a target 200 pixels away at cameraZoom
     * 1280 (5 px per step) gives moveSteps 40.
     */
    private static void updateCamera() {
        cameraX = Camera.posX + 120 << 8;
        cameraY = Camera.posY + 160 << 8;

        int angle = GameUtils.angleOf(targetX - cameraX, targetY - cameraY);

        stepX = GameUtils.scaleByCos(cameraZoom, angle);
        stepY = GameUtils.scaleBySin(cameraZoom, angle);

        // The reset happens after stepX/stepY are computed, so it only guards the division below.
        if(cameraZoom <= 0) {
            cameraZoom = 0x500;
        }

        moveSteps = GameUtils.approxDistance(Math.abs(cameraX - targetX) >> 8, Math.abs(cameraY - targetY) >> 8) / (cameraZoom >> 8);
    }

    /**
     * Makes one pan step per frame. When the steps run out it switches to state 16, and paint then
     * skips drawing for this frame.
     */
    private void stepCamera() {
        if(moveSteps == 0) {
            MainCanvas.setState(16);
            return;
        } else {
            moveSteps--;
            cameraX += stepX;
            cameraY += stepY;
            Camera.setOffset(cameraX >> 8, cameraY >> 8);
        }

        // Actors and the map view keep updating during the pan; in state 17, updateWorldFrame
        // passes false to Camera.updateCamera.
        updateWorldFrame();
    }

    private void paintCameraStep(Graphics g) {
        drawBackground(g);
    }

    /**
     * Rebuilds the actor pool for the loaded scene, and the order matters. Actors are recreated
     * before the pool is linked. The cell masks need the mapManager created at load step 15. The
     * hero is created first so it takes free slot 0. The final updateActorsPhase activates the
     * objects in view of the new camera.
     */
    public static final void resetScene() {
        Camera.target = null;
        initActors();
        initActorPool();

        // Marks every scene object as inactive and caches which map cells its box covers.
        for(int i = 0; i < ActorTypes.actorCount; i++) {
            actorSlot[i] = -1;
            actorBox(i, Actor.tempBox);
            actorArea[i] = MainCanvas.actorMask(Actor.tempBox);
        }

        Actor.globalTimer = 0;
        Camera.clampToWorld = false;
        UiManager.reset();
        createActor(heroActorId, true);
        hero.reset();
        Battle.active = false;
        hero.updateCamera();
        Camera.updateCamera(false);
        Battle.sequenceTime = 0;
        Battle.slideTime = 0;
        firstFrame = true;
        UiManager.effectTimer = 0;
        UiManager.effectFrame = 0;
        InputState.clear();

        // firstFrame is still true here, so the map view is rebuilt in full.
        mapManager.updateView(Camera.posX, Camera.posY, firstFrame);

        System.gc();

        ForgeScreen.playerData = hero;
        // HUD animation 60 is created once per scene; drawHud picks its frame.
        hud = new Animation(ActorTypes.animations[60], 120, 319);

        updateActorsPhase();
    }

    /**
     * Called once loading has finished. Every mode resets the scene and then places the hero;
     * modes 1 and 2 also reapply the saved object state for currentSceneId.
     */
    public static final void loadSceneState() {
        clearTitleState();

        switch(mapMode) {
            default:
                break;

            case 0:
                resetScene();
                hero.resetState();

                // States 15, 16 and 18 are kept; any other state moves to play state 4.
                if((MainCanvas.state != 15) && (MainCanvas.state != 16) && (MainCanvas.state != 18)) {
                    setState(4);
                }

                // A new game writes a save straight away.
                SaveStore.save("EVIL_HUNTER2_GAME", 1);
                break;

            case 1:
                resetScene();
                // Hero data and position come from the save record that the menu loaded.
                hero.copyFrom(SaveStore.savedHero);
                hero.posX = SaveStore.savedHero.posX;
                hero.posY = SaveStore.savedHero.posY;
                hero.updateCamera();
                Camera.updateCamera(false);

                restoreState(currentSceneId);

                if((MainCanvas.state != 15) && (MainCanvas.state != 16) && (MainCanvas.state != 18)) {
                    setState(4);
                }

                // Flag 8 in the scene flags keeps the hero's current suit; otherwise the saved
                // character is applied.
                if(!hasFlag(((byte) 8))) {
                    hero.switchSuit(SaveStore.savedCharacter, false);
                }
                break;

            case 2:
                resetScene();
                // Entry position and facing come from enterScene. updateActorsPhase runs again so
                // that objects around the new position are active before their states are
                // restored.
                hero.setPosition(pendX, pendY);
                hero.setFacing(hero.toSign(pendZ));
                updateActorsPhase();

                restoreState(currentSceneId);

                hero.updateCamera();
                Camera.updateCamera(false);

                // pendFlag chooses state 16 instead of normal play after entering.
                if(pendFlag) {
                    setState(16);
                } else {
                    setState(4);
                }

                if(!hasFlag(((byte) 8))) {
                    hero.switchSuit(hero.stats[37], false);
                    hero.playAction(0, -1, true);
                }
        }

        // Switches of type 2 are cleared on every scene load, so their effect lasts only for one
        // visit.
        for(int i = 0; i < Battle.switches.length; i++) {
            if(Battle.switchTypes[i] == 2) {
                Battle.switches[i] = 0;
            }
        }

        InputState.clear();
        Camera.updateCamera(false);

        MusicPlayer.play(SceneMusic.trackFor(currentSceneId), -1);
    }

    /**
     * Stops music, loads the HUD images, centres the loading image, picks a tip and starts the
     * loader thread. loadStep is zeroed before the thread starts, so the loader begins at step 0.
     */
    private static void initLoading() {
        MusicPlayer.stop();
        loadImages();
        loadStep = 0;
        loadProgress = 0;
        loadingImage = GameUtils.loadImage("loading");
        loadW = loadingImage.getWidth();
        loadH = loadingImage.getHeight();
        loadX = (240 - loadW) / 2;
        loadY = (320 - loadH) / 2;
        loadTextIndex = GameUtils.randomInt(0, skillTips.length - 1);

        startLoadThread();
    }

    private static void releaseLoading() {
        UiManager.releaseImages();
        loadingImage = null;
    }

    /**
     * Finishes only when both counters reach 100. If the loader is done in 30 frames, the bar
     * still runs until frame 100; if the bar fills first, it waits at 100 for the loader.
     */
    private static void updateLoading() {
        loadProgress++;
        loadProgress = Math.min(100, loadProgress);

        if((loadProgress >= 100) && (loadStep >= 100)) {
            loadProgress = 0;
            loadSceneState();
        }
    }

    /**
     * An image that is null is loaded on this frame and drawn from the next one. The second image
     * is revealed left to right by the clip width: at 50 percent of a 200-pixel image, 100 pixels
     * show.
     */
    private static void drawLoading(Graphics g) {
        clearScreen(g, 0);

        if(loadingImage == null) {
            loadingImage = GameUtils.loadImage("loading");
        } else {
            g.drawImage(loadingImage, loadX, loadY, 0);
        }

        if(loadingImage2 == null) {
            loadingImage2 = GameUtils.loadImage("loading2");
        } else {
            g.setClip((240 - loadingImage2.getWidth()) / 2, 0, ((loadProgress * loadingImage2.getWidth()) / 100), 320);
            g.drawImage(loadingImage2, loadX, loadY, 0);
        }

        g.setClip(0, 0, 240, 320);
        GameUtils.drawOutlinedText(g, skillTips[loadTextIndex], 120, 290, 33, 16764672, 9262607);
    }

    private static void paintLoading(Graphics g) {
        drawLoading(g);
    }

    /**
     * Wraps the help text to 210 pixels once and reuses it; the page goes back to the first.
     */
    public static final void initAbout() {
        if(aboutLines == null) {
            aboutLines = GameUtils.splitLines("按键操作|方向键上(或2键):跳跃 空中时再次按上键：二段跳 方向键下(或8键)：蹲下 蹲下时按左右键：滑铲 方向键左或右(或 4,6键)：向左或向右移动  方向键中(或5键):攻击 特殊键1或3：斜方向跳跃 特殊键7：换人 特殊键*：技能1 特殊键0：技能2 特殊键#：技能3 菜单中左软键确定，右软键返回，游戏中左软键调出系统菜单，右软键调出属性菜单", Fonts.normal, 210);
        }

        aboutPage = 0;
    }

    /**
     * Mask 8192 returns to the screen that opened help. Masks 8 and 4 turn pages forward and back,
     * stopping at the ends.
     */
    public static final void updateAbout() {
        if(InputState.isPressed(8192)) {
            setState(prevState);
        }

        if(InputState.isPressed(8)) {
            if(aboutPage < (aboutPages - 1)) {
                aboutPage++;
            }

            return;
        }

        if(!InputState.isPressed(4)) {
            return;
        }

        if(aboutPage > 0) {
            aboutPage--;
        }
    }

    public static final void drawAbout(Graphics g) {
        clearScreen(g, 0);
        drawAboutText(g);
        drawSoftKeys(g, "", Fonts.softKeys[1], 16764672, 9262607);
    }

    private static void drawAboutText(Graphics g) {
        // Pages are the line count rounded up to tens: 23 lines give (22 / 10) + 1 = 3 pages. A
        // page number out of range is wrapped back into range.
        aboutPages = (aboutLines.length - 1) / 10 + 1;

        if(aboutPage >= aboutPages || aboutPage < 0) {
            aboutPage = (aboutPage + aboutPages) % aboutPages;
        }

        int start = aboutPage * 10;

        // Up to 10 lines per page, spaced lineHeight + 3 apart from y 60.
        for(int j = 0; (j < 10) && ((start + j) < aboutLines.length); j++) {
            GameUtils.drawOutlinedText(g, aboutLines[start + j], 120, 60 + (Fonts.lineHeight + 3) * j, 33, 16764672, -1);
        }

        // Arrow markers appear only where there is a page to move to.
        if(aboutPage != 0) {
            GameUtils.drawOutlinedText(g, "<<", 105, 295, 17, 16764672, -1);
        }

        if(aboutPage != aboutPages - 1) {
            GameUtils.drawOutlinedText(g, ">>", 135, 295, 17, 16764672, -1);
        }
    }

    /**
     * Wraps the credits text to 230 pixels in place of the help lines; clearText drops them when
     * state 10 ends.
     */
    public static final void loadCredits() {
        aboutLines = GameUtils.splitLines("关于||示例工作室|000-00000000|www.studio.example|service@studio.example||程  序|甲 乙 丙||策  划|丁  戊||美  工|己  庚|辛 壬 癸|子  丑|寅  卯|辰 巳 午||测试|未申|酉戌亥|甲乙丙|丁戊", Fonts.normal, 230);
    }

    public static final void clearText() {
        aboutLines = null;
    }

    /**
     * frameCounter grows by 2 per frame and drawCredits scrolls by twice that, so the text moves
     * up 4 pixels per frame.
     */
    public static final void scrollCredits() {
        frameCounter += 2;

        if(InputState.isPressed(8192)) {
            setState(prevState);
        }
    }

    public static final void drawCredits(Graphics g) {
        clearScreen(g, 0x0);

        if(aboutLines != null) {
            GameUtils.drawLines(aboutLines, 120, 320 - (frameCounter * 2), 16764672, -1, 33);
        }

        // The scroll restarts once the last line has passed: with 30 lines, that is when
        // frameCounter * 2 - 320 reaches 600, at frameCounter 460.
        if((frameCounter * 2 - 320) >= (aboutLines.length * 20)) {
            frameCounter = 0;
        }

        drawSoftKeys(g, "", Fonts.softKeys[1], 16764672, 9262607);
    }

    public static final void stopSound() {
        MusicPlayer.stop();
    }

    /**
     * Options overlay. Item 0 or mask 8192 resumes play and restarts the stored music track, which
     * state 7's setup stopped. Items 1 and 2 open help and the sound submenu, which both return
     * here through prevState. Item 3 unloads the scene and goes back to the main menu.
     */
    public static final void updateOptions() {
        moveMenuCursor(settingsMenuItems.length);

        if(InputState.isPressed(20480)) {
            switch(menuIndex) {
                case 0:
                    setState(4);
                    MusicPlayer.play(MusicPlayer.getTrack(), -1);
                    break;

                case 1:
                    setState(9);
                    break;

                case 2:
                    setState(21);
                    break;

                case 3:
                    unloadScene(true);
                    setState(2);
                    break;
            }

            return;
        }

        if(InputState.isPressed(8192)) {
            setState(4);
            MusicPlayer.play(MusicPlayer.getTrack(), -1);
        }
    }

    /**
     * Draws the frozen scene under a translucent fill, then every item, then the selected item
     * again in highlight colours on top.
     */
    public static final void drawOptions(Graphics g) {
        drawScene(g);
        g.setClip(0, 0, 240, 320);
        GameUtils.fillQuadTransparent(g, 0, 0, 240, 320, 1614823488);

        for(int i = 0; i < settingsMenuItems.length; i++) {
            GameUtils.drawOutlinedText(g, settingsMenuItems[i], 120, 106 + (Fonts.lineHeight + 5) * i, 17, 16764672, 9262607);
        }

        GameUtils.drawOutlinedText(g, settingsMenuItems[menuIndex], 120, 106 + (Fonts.lineHeight + 5) * menuIndex, 17, 16777215, 6626824);
    }

    /**
     * Reached from updateMapFrame when HeroPlayer.exitRequested is set; any key returns to the
     * main menu.
     */
    private static void updateDeath() {
        if(InputState.anyKeyPressed()) {
            MainCanvas.setState(2);
        }
    }

    private static void drawDeath(Graphics g) {
        clearScreen(g, 0);
        GameUtils.drawOutlinedText(g, "你已经死亡。", 120, 160, 33, 16764672, 9262607);
        GameUtils.drawOutlinedText(g, "按任意键返回菜单", 120, 190, 33, 16764672, 9262607);
    }

    /**
     * Puts the cursor on the current setting: row 0 when music is enabled, row 1 otherwise.
     */
    private static void initSubmenu() {
        if(MusicPlayer.enabled) {
            menuIndex = 0;
            return;
        }

        menuIndex = 1;
    }

    /**
     * Confirming row 0 enables music; any other row disables it and stops playback. Both confirm
     * and mask 8192 return to the screen that opened the submenu.
     */
    private static void updateSubmenu() {
        moveMenuCursor(UiStrings.labels.length);

        if(InputState.isPressed(20480)) {
            if(menuIndex == 0) {
                MusicPlayer.enabled = true;
            } else {
                MusicPlayer.enabled = false;
                MusicPlayer.stop();
            }

            MainCanvas.setState(prevState);
            return;
        }

        if(InputState.isPressed(8192)) {
            MainCanvas.setState(prevState);
        }
    }

    private static void drawSubmenu(Graphics g) {
        clearScreen(g, 0);

        for(int i = 0; i < UiStrings.labels.length; i++) {
            GameUtils.drawOutlinedText(g, UiStrings.labels[i], 120, 106 + (Fonts.lineHeight + 5) * i, 17, 16764672, -1);
        }

        GameUtils.drawOutlinedText(g, UiStrings.labels[menuIndex], 120, 106 + (Fonts.lineHeight + 5) * menuIndex, 17, 16777215, 6626824);
        drawSoftKeys(g, "确定", "取消", 16764672, 9262607);
    }

    /**
     * Either answer drops the prompt image, sets the music flag and opens the main menu. setState
     * runs initMainMenu first, so the reset to 0 for players without a save comes after it and
     * takes effect.
     */
    private static void updateSoundPrompt() {
        if(InputState.isPressed(20480)) {
            soundImage = null;
            MusicPlayer.enabled = true;
            MainCanvas.setState(2);

            if(!SaveStore.hasSave()) {
                menuIndex = 0;
            }

            return;
        }

        if(InputState.isPressed(8192)) {
            soundImage = null;
            MusicPlayer.enabled = false;
            MainCanvas.setState(2);

            if(!SaveStore.hasSave()) {
                menuIndex = 0;
            }
        }
    }

    private static void drawSoundPrompt(Graphics g) {
        clearScreen(g, 0);

        // Loaded lazily on the first draw and dropped when the prompt is answered.
        if(soundImage == null) {
            soundImage = GameUtils.loadImage("needSound");
        }

        g.drawImage(soundImage, 0, 0, 0);
    }

    /**
     * Entering state 4 registers the scene's animation parts with Animation2 again.
     */
    private static void loadAnimations() {
        Animation2.setParts(ActorTypes.animationParts);
    }

    private static void updateMapFrame() {
        // Whether a clip was running is captured before the frame runs, because the frame itself
        // may end the clip; checkClip then lets only a clip that was already playing be skipped.
        boolean wasActive = curClip >= 0;
        updateWorldFrame();

        // The scene is unloaded before the switch to state 23, and input is cleared so that the
        // next key press starts fresh.
        if(HeroPlayer.exitRequested) {
            MainCanvas.unloadScene(true);
            MainCanvas.setState(23);
            InputState.clear();
        }

        checkClip(wasActive);
    }

    /**
     * Mask 4096 opens the options overlay and mask 8192 the forge screen, both only while stats[0]
     * is above zero; the forge also needs flag 8 to be clear. The world frame still runs
     * afterwards, even on the frame a menu opens.
     */
    private static void updateSceneInput() {
        if(InputState.isPressed(4096) && (hero.stats[0] > 0)) {
            setState(7);
        } else if(InputState.isPressed(8192) && (hero.stats[0] > 0) && !hasFlag((byte) 8)) {
            setState(20);
            ForgeScreen.setScreen(0);
            ForgeScreen.selectedIndex = 0;
            InputState.clear();
        }

        updateMapFrame();
    }

    /**
     * Draws the game view with soft-key labels; the right label is left out when flag 8 blocks the
     * forge.
     */
    private static void drawSystemMenu(Graphics g) {
        drawBackground(g);
        GameUtils.drawOutlinedText(g, "系统", 0, 320 - Fonts.lineHeight, 20, 16764672, 9262607);

        if(!hasFlag((byte) 8)) {
            GameUtils.drawOutlinedText(g, "属性", 240, 320 - Fonts.lineHeight, 24, 16764672, 9262607);
        }
    }

    /**
     * UiManager is updated before drawing so that the boxes and effects drawn over the scene
     * belong to this frame.
     */
    public static final void drawBackground(Graphics g) {
        clearScreen(g, 0);
        UiManager.update();
        drawScene(g);
        UiManager.drawBoxes(g);
        UiManager.drawEffects(g);
    }

    /**
     * State 19 runs the actors and advances the clip without the camera handling in
     * updateWorldFrame; stepClip moves the camera itself.
     */
    private void updateWorld() {
        updateActorsPhase();
        stepClip();
        mapManager.updateView(Camera.posX, Camera.posY, firstFrame);
        firstFrame = false;
    }

    private void drawWorld(Graphics g) {
        drawBackground(g);
    }

    /**
     * Prepares a question whose text, markup signs and answers come from set dialogSet. Three or
     * more answers show three rows at a time; fewer show two. The option box is max(3 font heights
     * + 8, 64) tall and centred on y 160: a 16-pixel font gives 56, raised to 64, so boxY is 128.
     */
    private static void initDialog() {
        questionText = ActorTypes.questionTexts[dialogSet];
        questionSigns = ActorTypes.questionSigns[dialogSet];
        optionTexts = ActorTypes.answerTexts[dialogSet];
        textStart = 0;
        textEnd = questionText.length();

        if(optionTexts.length >= 3) {
            setOptionRange((byte) 3, (byte) optionTexts.length);
        } else {
            setOptionRange((byte) 2, (byte) optionTexts.length);
        }

        UiManager.mainBox = UiManager.createBox(10, 230, 220, 80, 6, UiManager.boxStyle, 3);
        dialogBox = new int[]{0, 10, 230, 220, 80};
        int boxHeight = Math.max(graphics.getFont().getHeight() * 3 + 8, 64);
        int boxY = 160 - boxHeight / 2;
        UiManager.optionBox = UiManager.createBox(50, boxY, 140, boxHeight, 6, UiManager.boxStyle, 3);
        optionBoxBounds = new int[]{
            0, 50, boxY, 140, boxHeight
        };
        // Clears input so that the key which opened the dialog does not also answer it.
        InputState.clear();
    }

    /**
     * Runs when state 18 ends and releases both boxes made by initDialog.
     */
    private static void closeDialogBoxes() {
        InputState.clear();
        UiManager.releaseBox(UiManager.mainBox);
        UiManager.releaseBox(UiManager.optionBox);
    }

    private static void setOptionRange(byte from, byte to) {
        optionFrom = from;
        optionTo = to;
        optionIndex = 0;
        optionTop = 0;
    }

    /**
     * Waits until the box has finished opening (boxReady). Masks 1 and 2 move the selection with
     * wrap, mask 8 pages the question, and mask 16384 stores the answer and switches to state 16.
     */
    private static void updateDialog() {
        tickActorAnims();

        if(!UiManager.boxReady) {
            return;
        }

        if(InputState.isPressed(1)) {
            optionIndex--;

            // Scrolling up keeps the selection on the top visible row.
            if(optionIndex < optionTop) {
                optionTop--;
            }

            // Wrapping to the last answer shows the final rows: with 5 answers and 3 rows, top
            // becomes 2, so rows 2 to 4 show.
            if(optionIndex == -1) {
                optionIndex = optionTexts.length - 1;
                optionTop = (byte)(optionTo - optionFrom);
            }

            InputState.clear();
        } else if(InputState.isPressed(2)) {
            optionIndex++;

            // Scrolls down once the selection moves past the visible rows: with 5 answers and 3
            // rows, moving from 2 to 3 lifts top from 0 to 1 (rows 1 to 3), and top stops at 2.
            if((optionIndex >= optionFrom) && (optionIndex <= optionTo) && (optionTop + optionFrom) < optionTo) {
                optionTop++;
            }

            if(optionIndex == optionTexts.length) {
                optionIndex = 0;
                optionTop = 0;
            }

            InputState.clear();
        }

        // When the last page is showing, paging returns to the start; otherwise the next page
        // begins where the last draw stopped.
        if(InputState.isPressed(8)) {
            if(textEnd == questionText.length()) {
                textStart = 0;
                textEnd = questionText.length();
            } else {
                textStart = textEnd;
                textEnd = questionText.length();
            }

            InputState.clear();
        }

        if(InputState.isPressed(16384)) {
            // The answer is stored by set, for the scripts that run in state 16.
            ActorTypes.answers[dialogSet] = optionIndex;
            setState(16);
            InputState.clear();
        }
    }

    private static void drawDialog(Graphics g) {
        drawBackground(g);

        if(UiManager.boxReady) {
            drawQuestionText(g, questionText, questionSigns, 4, dialogBox, 65535);
            drawOptionTexts(g, optionBoxBounds, 0xFFFFFF, 0);
        }
    }

    /**
     * Draws rows optionTop to optionTop + optionFrom - 1, one line height apart, starting 3 pixels
     * below the box top; the selected row uses colour 65535 instead of textColor.
     */
    private static void drawOptionTexts(Graphics g, int boxBounds[], int textColor, int outlineColor) {
        int x = boxBounds[1];
        int y = boxBounds[2] + 3;
        int width = boxBounds[3];
        int lineHeight = Fonts.lineHeight;

        for(int option = optionTop; option < optionFrom + optionTop; option++) {
            if(optionIndex == option) {
                GameUtils.drawTextInBox(g, optionTexts[option], x, y + lineHeight * (option - optionTop), width, Fonts.lineHeight, 65535, outlineColor);
            } else {
                GameUtils.drawTextInBox(g, optionTexts[option], x, y + lineHeight * (option - optionTop), width, Fonts.lineHeight, textColor, outlineColor);
            }
        }
    }

    /**
     * Draws the visible page one character at a time from textStart, applying markup signs,
     * wrapping at the box's right edge and cutting the page after maxLines line breaks. The cut
     * point is written back to textEnd. Reaching the text's last character sets textEnd to the
     * full length, which the update routines take as the last page.
     */
    private static void drawQuestionText(Graphics g, String text, short[] signs, int maxLines, int boxBounds[], int outlineColor) {
        int x = boxBounds[1];
        int y = boxBounds[2] + 3;
        int lines = 0;
        g.setColor(dialogColor);
        g.setFont(Fonts.normal);

        for(int pos = textStart; pos < textEnd; pos++) {
            boolean lineBreak = false;
            int signOffset = 0;

            // signs are triples of (char index, kind, argument)
            for(int sign = 0; sign < signs.length / 3; sign++) {
                // Only the first sign found for this character is applied; the break after the
                // switch stops the search.
                if(pos != signs[signOffset + 0]) {
                    signOffset += 3;
                } else {
                    // Kind 0 forces a line break, 1 does nothing here, 2 sets colour and font from
                    // the text style named by the third value, and 3 goes back to style 0.
                    switch(signs[signOffset + 1]) {
                    default:
                        System.out.println("matchDialogSign():no match the dialog text sign = " + signs[sign + 1]);
                        break;

                    case 0:
                        lineBreak = true;
                        break;

                    case 1:
                        break;

                    case 2:
                        short styleId = signs[signOffset + 2];
                        g.setColor(MainCanvas.colorFor(styleId));
                        g.setFont(MainCanvas.fontFor(styleId));
                        break;

                    case 3:
                        g.setColor(MainCanvas.colorFor(0));
                        g.setFont(MainCanvas.fontFor(0));
                        break;
                    }
                    break;
                }
            }

            char c = text.charAt(pos);

            // A new line starts on a forced break or when the next character would pass x + width.
            if(lineBreak || (x + g.getFont().charWidth(c)) > (boxBounds[1] + boxBounds[3])) {
                lines++;
                x = boxBounds[1];
                y += Fonts.lineHeight;

                // Setting textEnd to pos ends the loop, because pos is then past textEnd; this
                // character starts the next page.
                if(lines >= maxLines) {
                    textEnd = pos;
                    continue;
                }
            }

            // The current colour is saved so that the outline can be drawn first and the text
            // colour restored afterwards.
            savedColor = g.getColor();

            // A negative outlineColor skips the outline; otherwise the character is first stamped
            // at four one-pixel offsets.
            if(outlineColor >= 0) {
                g.setColor(outlineColor);
                g.drawChar(c, x + 1, y, 20);
                g.drawChar(c, x - 1, y, 20);
                g.drawChar(c, x, y + 1, 20);
                g.drawChar(c, x, y - 1, 20);
            }

            g.setColor(savedColor);
            g.drawChar(c, x, y, 20);
            x += g.getFont().charWidth(c);

            if(pos == text.length() - 1) {
                textEnd = text.length();
            }
        }
    }

    /**
     * Creates the speaker animation at y 242, at x 30, or x 200 when dialogMode is 1, starting
     * from animIdx. It is created only if none exists, and it stays until clearDialogBox.
     */
    public static final void showBubble(int animIdx) {
        if((animIdx == -1) || (ActorTypes.speakerAnimation < 0)) {
            return;
        }

        short animId = ActorTypes.speakerAnimation;
        int x = 30;

        if(dialogMode == 1) {
            x = 200;
        }

        if(bubble == null) {
            bubble = new Animation(ActorTypes.animations[animId], x, 242, animIdx);
        }
    }

    /**
     * Loads the line for dialogSlot and its speaker, resets the page window and colour, and builds
     * the box: dialogState 0, 2 or 3 gets a 220x64 box at y 242, and state 1 gets a 200x80 box at
     * y 120. Other values build no box.
     */
    private static void initDialogBox() {
        dialogScript = Battle.speakerOf(dialogNpcId);
        dialogText = Battle.dialogTexts[dialogSlot];
        dialogSigns = Battle.dialogSigns[dialogSlot];
        showBubble(dialogId);
        textStart = 0;
        textEnd = dialogText.length();
        dialogColor = 0xFFFFFF;

        switch(dialogState) {
            case 0:
            case 2:
            case 3:
                UiManager.mainBox = UiManager.createBox(10, 242, 220, 64, 6, UiManager.boxStyle, 3);
                dialogBox = new int[]{
                    0, 10, 242, 220, 64
                };
                return;

            case 1:
                UiManager.mainBox = UiManager.createBox(20, 120, 200, 80, 6, UiManager.boxStyle, 3);
                dialogBox = new int[]{
                    0, 20, 120, 200, 80
                };
                break;

            default:
                break;
        }
    }

    private static void clearDialogBox() {
        if(dialogScript != null) {
            dialogScript = null;
        }

        dialogText = null;
        dialogSigns = null;
        dialogBox = null;

        if(bubble != null) {
            bubble.release();
            bubble = null;
        }
    }

    /**
     * Advances the animations of every active actor; the next slot is read before each call so an
     * actor leaving the list does not cut the walk short.
     */
    public static final void tickActorAnims() {
        for(int ac = MainCanvas.actorHead; ac >= 0; ac = nextActor) {
            nextActor = MainCanvas.actorNext[ac];
            actors[ac].tickAnim();
        }
    }

    /**
     * Waits until the box has opened. In dialogState 2 pages advance by themselves by injecting
     * mask 16384. Mask 16384 then closes the box on the last page and switches to state 16, or
     * opens the next page in the colour the previous page ended with.
     */
    private static void updateDialogText() {
        tickActorAnims();

        if(!UiManager.boxReady) {
            return;
        }

        switch(dialogState) {
            case 2:
                if(InputState.isPressed(16384)) {
                    blinkCounter = 0;
                } else {
                    blinkCounter++;
                    // blinkCounter counts 1 to 19, and the 19th frame without the key adds the bit
                    // to InputState.keys.
                    if(blinkCounter > 18) {
                        blinkCounter = 0;
                        InputState.keys |= 16384;
                    }
                }
                break;

            default:
                break;
        }

        if(InputState.isPressed(16384)) {
            if(textEnd == dialogText.length()) {
                UiManager.closeBox(UiManager.mainBox);
                setState(16);
            } else {
                textStart = textEnd;
                textEnd = dialogText.length();
                dialogColor = savedColor;
            }

            InputState.clear();
        }
    }

    /**
     * States 0 and 3 draw the bubble and the text with outline 6626824 once the box is ready, and
     * mode 1 also makes the bubble loop. State 1 draws only the text, with a 0xFFFFFF outline.
     * State 2 shows the scene alone.
     */
    private static void drawDialogBox(Graphics g) {
        drawBackground(g);

        switch(dialogState) {
            case 0:
            case 3:
                if(dialogMode == 0) {
                    if(UiManager.boxReady) {
                        if(bubble != null) {
                            drawPanelFull(g, bubble);
                        }

                        drawDialogText(g, 2, -1, dialogBox, 6626824);
                    }
                } else
                if(UiManager.boxReady) {
                    if(bubble != null) {
                        bubble.loops = -1;
                        drawPanelFull(g, bubble);
                    }

                    drawDialogText(g, 2, -1, dialogBox, 6626824);
                }
                break;

            case 1:
                if(UiManager.boxReady) {
                    drawDialogText(g, 2, -1, dialogBox, 0xFFFFFF);
                }
                break;

            case 2:
            default:
                break;
        }
    }

    /**
     * Uses the same paging and sign handling as drawQuestionText, with a 4-pixel inset and a red
     * band behind highlightRow when it is above zero. Sign kind 1 plays animation value - 1 on the
     * speaker.
     */
    public static final void drawDialogText(Graphics g, int maxLines, int highlightRow, int boxBounds[], int outlineColor) {
        int x = boxBounds[1] + 4;
        int y = boxBounds[2] + 4;
        int lines = 0;

        if(highlightRow > 0) {
            g.setColor(0xFF0000);
            g.fillRect(x, y + (highlightRow * Fonts.lineHeight), boxBounds[3], Fonts.lineHeight);
        }

        g.setColor(dialogColor);
        g.setFont(Fonts.normal);

        for(int pos = textStart; pos < textEnd; pos++) {
            boolean lineBreak = false;
            int signOffset = 0;

            for(int sign = 0; sign < dialogSigns.length / 3; sign++) {
                if(pos != dialogSigns[signOffset + 0]) {
                    signOffset += 3;
                } else {
                    switch(dialogSigns[signOffset + 1]) {
                    default:
                        System.out.println("matchDialogSign():no match the dialog text sign = " + dialogSigns[sign + 1]);
                        break;

                    case 0:
                        lineBreak = true;
                        break;

                    case 1:
                        if(dialogScript != null) {
                            dialogScript.playAnim(dialogSigns[signOffset + 2] - 1);
                        }
                        break;

                    case 2:
                        short styleId = dialogSigns[signOffset + 2];
                        g.setColor(MainCanvas.colorFor(styleId));
                        g.setFont(MainCanvas.fontFor(styleId));
                        break;

                    case 3:
                        g.setColor(MainCanvas.colorFor(0));
                        g.setFont(MainCanvas.fontFor(0));
                        break;
                    }
                    break;
                }
            }

            char c = dialogText.charAt(pos);

            if(lineBreak || (x + g.getFont().charWidth(c)) > (boxBounds[1] + boxBounds[3])) {
                lines++;
                x = boxBounds[1] + 4;
                y += Fonts.lineHeight;

                if(lines >= maxLines) {
                    textEnd = pos;
                    continue;
                }
            }

            savedColor = g.getColor();

            if(outlineColor >= 0) {
                g.setColor(outlineColor);
                g.drawChar(c, x + 1, y, 20);
                g.drawChar(c, x - 1, y, 20);
                g.drawChar(c, x, y + 1, 20);
                g.drawChar(c, x, y - 1, 20);
            }

            g.setColor(savedColor);
            g.drawChar(c, x, y, 20);
            x += g.getFont().charWidth(c);

            if(pos == dialogText.length() - 1) {
                textEnd = dialogText.length();
            }
        }

        // Kept so that updateDialogText can start the next page in this colour.
        savedColor = g.getColor();
    }

    /**
     * Font from the style's second value: 0 normal, 1 bold, 2 large, anything else normal.
     */
    public static final Font fontFor(int signValue) {
        short fontType = ActorTypes.textStyles[signValue][1];

        switch(fontType) {
            case 0:
                return Fonts.normal;

            case 1:
                return Fonts.bold;

            case 2:
                return Fonts.large;
        }

        return Fonts.normal;
    }

    /**
     * Colour from the style's first value: 0 gives 0xFFFFFF, any other value indexes Fonts.colors.
     */
    public static final int colorFor(int signValue) {
        short arg = ActorTypes.textStyles[signValue][0];

        switch(arg) {
            case 0:
                return 0xFFFFFF;
        }

        return Fonts.colors[arg];
    }

    /**
     * 0 gives 20; any other value indexes Fonts.heights.
     */
    public static final int heightFor(int arg) {
        switch(arg) {
            case 0:
                return 20;
        }

        return Fonts.heights[arg];
    }

    /**
     * Advances the panel, then draws it; returns true when it has flag 4, and false for null.
     */
    public static final boolean drawPanel(Graphics g, Animation panel) {
        if(panel == null) {
            return false;
        }

        panel.update();
        panel.draw(g, null);

        if(panel.hasFlag(4)) {
            return true;
        }

        return false;
    }

    /**
     * Registers the animation parts first, even when panel is null; draws first and advances
     * afterwards, the reverse of drawPanel.
     */
    public static final void drawPanelFull(Graphics g, Animation panel) {
        Animation2.setParts(ActorTypes.animationParts);

        if(panel == null) {
            return;
        }

        panel.draw(g, null);
        panel.update();
    }

    /**
     * Runs when state 16 ends.
     */
    private static void clearBattleFlags() {
        Battle.active = false;
        InputState.clear();
    }

    /**
     * State 16 runs the script logic in Battle, which may change state itself.
     */
    private static void tickQuestFlags() {
        Battle.update();
    }

    private static void drawQuest(Graphics g) {
        drawBackground(g);
    }

    /**
     * Each frame runs the current state's update step, then its draw step only if the state did
     * not change during the update. After a change the frame is left undrawn, and the next paint
     * draws the new state with its setup already done. States with no case draw nothing.
     */
    public final void paint(Graphics g) {
        if(!running) {
            return;
        }

        MainCanvas.graphics = g;
        directGraphics = DirectUtils.getDirectGraphics(g);
        UiManager.fullRedraw = UiManager.checkFullRedraw();

        g.setFont(Fonts.normal);

        switch(MainCanvas.state) {
            case 17:
                stepCamera();
                if(state != 17) {
                    return;
                }

                paintCameraStep(g);
                break;

            case 18:
                updateDialog();
                if(state != 18) {
                    return;
                }

                drawDialog(g);
                break;

            case 15:
                updateDialogText();
                if(state != 15) {
                    return;
                }

                drawDialogBox(g);
                break;

            case 16:
                tickQuestFlags();
                if(state != 16) {
                    return;
                }

                drawQuest(g);
                break;

            case 19:
                updateWorld();
                if(state != 19) {
                    return;
                }

                drawWorld(g);
                break;

            case 20:
                updateForgeScreen();
                if(state != 20) {
                    return;
                }

                drawForgeScreen(g);
                break;

            case 9:
                updateAbout();
                if(state != 9) {
                    return;
                }

                drawAbout(g);
                break;

            case 10:
                scrollCredits();
                if(state != 10) {
                    return;
                }

                drawCredits(g);
                break;

            case 0:
                tickLogo();
                if(state != 0) {
                    return;
                }

                drawLogo(g);
                break;

            case 2:
                updateMainMenu();
                if(state != 2) {
                    return;
                }

                drawMainMenu(g);
                break;

            case 3:
                updateLoading();
                if(state != 3) {
                    return;
                }

                paintLoading(g);
                break;

            case 4:
                updateSceneInput();
                if(state != 4) {
                    return;
                }

                drawSystemMenu(g);
                break;

            case 7:
                updateOptions();
                if(state != 7) {
                    return;
                }

                drawOptions(g);
                break;

            case 8:
                updateQuitConfirm();
                if(state != 8) {
                    return;
                }

                drawQuitConfirm(g);
                break;

            case 21:
                updateSubmenu();
                if(state != 21) {
                    return;
                }

                drawSubmenu(g);
                break;

            case 22:
                updateSoundPrompt();
                if(state != 22) {
                    return;
                }

                drawSoundPrompt(g);
                break;

            case 23:
                updateDeath();
                if(state != 23) {
                    return;
                }

                drawDeath(g);
                break;

            // State 26 has neither an update nor a draw step.
            case 26:
                if(state != 26) {
                    return;
                }
                break;
        }
        return;
    }

    /**
     * Hardware key codes become bit masks through InputState.toKeyMask; they are ignored while
     * inputLocked is set.
     */
    public final void keyPressed(int keyCode) {
        if(inputLocked) {
            return;
        }

        int mask = InputState.toKeyMask(keyCode);
        pressKey(mask);
    }

    /**
     * ORs the mask into the held keys and republishes them; scripted input such as onHeroTrack
     * calls it directly.
     */
    public static final void pressKey(int mask) {
        InputState.keys |= mask;

        if(GameFlags.traceKeys) {
            System.out.print("press -----> ");
        }

        InputState.setKeys(InputState.keys);
    }

    public final void keyReleased(int keyCode) {
        if(inputLocked) {
            return;
        }

        int mask = InputState.toKeyMask(keyCode);
        releaseKey(mask);
    }

    /**
     * Clears the mask bits from the held keys and republishes them.
     */
    public static final void releaseKey(int mask) {
        InputState.keys &= ~mask;

        if(GameFlags.traceKeys) {
            System.out.print("release <----- ");
        }

        InputState.setKeys(InputState.keys);
    }

    /**
     * Each pass sets a deadline 80 ms ahead, polls input, repaints, waits for paint to finish
     * through serviceRepaints, then yields until the deadline, so frames are at least 80 ms apart
     * (at most 12.5 per second). When running is cleared the loop ends and the app is destroyed.
     */
    public final void run() {
        do {
            if(!running) {
                break;
            }

            long t0 = System.currentTimeMillis() + 80L;
            InputState.update();
            repaint();
            serviceRepaints();
            do {
                if(t0 <= System.currentTimeMillis()) {
                    break;
                }

                Thread.yield();
            } while(true);
        } while(true);

        if(!running) {
            MainCanvas.quit();
        }
    }

    public static final void quit() {
        CMIDlet.instance.destroyApp(true);
    }

    /**
     * Resets the clip to the whole 240x320 screen before filling, which also undoes any earlier
     * clip.
     */
    public static final void clearScreen(Graphics g, int color) {
        g.setColor(color);
        g.setClip(0, 0, 240, 320);
        g.fillRect(0, 0, 240, 320);
    }

    /**
     * Runs one loader step per call. Step 1 unloads the previous scene and frees its animations,
     * 15 loads the map and the scene's Battle data, 25 collects the needed animation indices, 59
     * loads those animations, and 80 loads the scene objects and script; every other step only
     * counts. The order is required, since step 59 reads what step 25 collected. Memory deltas are
     * printed divided by 1023.
     */
    private static int tickLoad() {
        long freeBefore = 0L;

        if(loadStep == 1) {
            if(loadStep == 1) {
                // false leaves the animation arrays in place for releaseUnused below, which works
                // from the previous scene's indices.
                unloadScene(false);

                if(MainCanvas.prevSceneId != -1) {
                    animLoaded = Animation2.getIndices(MainCanvas.prevSceneId);
                    Animation2.releaseUnused(animLoaded, ActorTypes.animations, ActorTypes.animationParts);
                }

                System.gc();
            }
        } else
        if(loadStep == 15) {
            freeBefore = Runtime.getRuntime().freeMemory();

            Scene map = Scene.getInstance();
            map.load(currentSceneId, "/bin/map.bin");
            mapManager = new MapRenderer(map);

            System.out.println("Map Mem  :" + (freeBefore - Runtime.getRuntime().freeMemory()) / 1023L + "k");
            Battle.load(currentSceneId);
        } else
        if(loadStep == 25) {
            animData = Animation2.collectIndices(currentSceneId);
        } else
        if(loadStep == 59) {
            freeBefore = Runtime.getRuntime().freeMemory();
            Animation2.loadAll("/bin/animation.bin", animData, ActorTypes.animations, ActorTypes.animationParts);
            Animation2.setParts(ActorTypes.animationParts);
            loadStep = 59;
            System.out.println("Animation Mem  :" + (freeBefore - Runtime.getRuntime().freeMemory()) / 1023L + "k");
        } else
        if(loadStep == 80) {
            freeBefore = Runtime.getRuntime().freeMemory();
            gameData.loadScene(currentSceneId);
            MapRenderer.loadScene(currentSceneId);
            System.out.println("Scenes+Script Mem  :" + (freeBefore - Runtime.getRuntime().freeMemory()) / 1023L + "k");
        }

        // Returns the new step; the loader thread stops once it reaches 100.
        loadStep++;
        return loadStep;
    }

    /**
     * True when any bit of flag is set in the scene flags; flag 8 hides the HUD, blocks the forge
     * and keeps the hero's suit.
     */
    public static final boolean hasFlag(byte flag) {
        if((ActorTypes.sceneFlags & flag) != 0) {
            return true;
        }

        return false;
    }

    /**
     * Drops the scene data: actor records and slot tables, the map, clip tables, Battle scripts
     * and the forge icon; the clip cursors go back to -1. With releaseAnims set it also frees
     * every animation, every part and the tile set.
     */
    public static final void unloadScene(boolean releaseAnims) {
        ActorTypes.actorData = null;
        ActorTypes.actorOffsets = null;
        actorSlot = null;
        actorArea = null;

        if(mapManager != null) {
            mapManager.map.release(releaseAnims);
        }

        releaseAnims(releaseAnims);
        ActorTypes.clipLengths = null;
        ActorTypes.clipActorCounts = null;
        ActorTypes.clipActors = null;
        ActorTypes.clipData = null;
        curClip = -1;
        curStep = -1;
        curActorIdx = -1;
        Battle.scripts = null;
        Battle.conditions = null;
        Battle.dialogTexts = null;

        if(ForgeScreen.iconSprite != null) {
            ForgeScreen.iconSprite.release();
            ForgeScreen.iconSprite = null;
        }

        System.gc();
    }

    public static final void releaseAnims(boolean releaseAnims) {
        if(releaseAnims) {
            for(int i = 0; i < ActorTypes.animationCount; i++) {
                if(ActorTypes.animations[i] == null) {
                    continue;
                }

                ActorTypes.animations[i].releaseArrays();
                ActorTypes.animations[i] = null;
                System.out.println("DEBUG >>\u3000realse animation[" + i + "].");
            }

            for(int i = 0; i < ActorTypes.animationParts.length; i++) {
                if(ActorTypes.animationParts[i] == null) {
                    continue;
                }

                ActorTypes.animationParts[i].release();
                ActorTypes.animationParts[i] = null;
            }

            Scene.tiles = null;
        }
    }

    /**
     * Class index from the first value of the actor's record, or -1 for a negative index.
     */
    public static final short actorClass(int index) {
        if(index < 0) {
            return -1;
        }

        return ActorTypes.actorData[0 + ActorTypes.actorOffsets[index]];
    }

    /**
     * Stores the behaviour id of the actor's class for the next createActor with a negative id.
     */
    public static final void setPendingClass(int index) {
        pendingClassId = ActorTypes.behaviors[actorClass(index)];
    }

    /**
     * Takes the first free slot and fills it through prepareActor. If the actor accepts the slot,
     * the slot moves from the free list to the front of the active list. Example: with free list
     * 3, 4, 5 and active list 0, slot 3 is used, the free list becomes 4, 5 and the active list 3,
     * 0. Negative ids create unnamed actors and leave actorSlot untouched.
     */
    public static final Actor createActor(int actorId, boolean forced) {
        GameFlags.check(freeActorHead >= 0, "No available actor shells!");
        // An id can be active in at most one slot.
        GameFlags.check(actorId < 0 || actorSlot[actorId] < 0, "actor #" + actorId + " has been already activated.");
        short slot = (short) freeActorHead;
        prepareActor(actorId, slot, forced);

        if(slot < 0) {
            return null;
        }

        if(actors[slot].attachToList(slot, actorId, forced)) {
            if(actorId >= 0) {
                actorSlot[actorId] = slot;
            }

            freeActorHead = MainCanvas.actorNext[slot];
            if(freeActorHead >= 0) {
                MainCanvas.actorPrev[freeActorHead] = -1;
            }

            MainCanvas.actorNext[slot] = MainCanvas.actorHead;
            if(MainCanvas.actorHead >= 0) {
                MainCanvas.actorPrev[MainCanvas.actorHead] = slot;
            }

            MainCanvas.actorHead = slot;
            GameFlags.onActorActivated();
            return actors[slot];
        }

        return null;
    }

    /**
     * Puts a new object of the right type in the slot, chosen by behaviour id: the listed ids get
     * TriggerEntity or EnemyBehavior and others a plain Actor, but the hero object is kept when it
     * already holds the slot. Unforced creation returns early for negative ids or records with bit
     * 2 set, leaving the slot as it was.
     */
    public static final void prepareActor(int actorId, int slot, boolean forced) {
        int cid = 0;

        if(actorId < 0 && !forced) {
            return;
        }

        if(actorId >= 0) {
            if((ActorTypes.actorData[2 + ActorTypes.actorOffsets[actorId]] & 2) != 0 && !forced) {
                return;
            }

            short classIdx = ActorTypes.actorData[0 + ActorTypes.actorOffsets[actorId]];
            cid = ActorTypes.behaviors[classIdx];
        } else {
            cid = MainCanvas.pendingClassId;
        }

        if(cid < 0) {
            GameFlags.log("ClassID 不存在 ");
            return;
        }

        switch(cid) {
            case 4:
            case 301:
            case 302:
            case 303:
            case 304:
            case 305:
            case 306:
            case 308:
            case 402:
            case 404:
            case 405:
            case 406:
            case 408:
            case 501:
            case 601:
                actors[slot] = new TriggerEntity();
                break;

            case 100:
            case 102:
            case 105:
            case 106:
            case 300:
            case 410:
            case 500:
                actors[slot] = new EnemyBehavior();
                break;

            default:
                if(actors[slot] != hero) {
                    actors[slot] = new Actor();
                }
                break;
        }

        actors[slot].listIndex = -1;

        // The pending class is used for one actor only.
        if(MainCanvas.pendingClassId >= 0) {
            MainCanvas.pendingClassId = -1;
        }
    }

    /**
     * If the actor agrees to release, its id mapping is cleared, its slot is unlinked from the
     * active list (actorHead moves when the slot was first) and pushed on the front of the free
     * list. Returns the actor, or null when release refuses.
     */
    public static final Actor deactivateActor(int slot) {
        int actorId = actors[slot].objectId;
        GameFlags.check(actorId < 0 || actorSlot[actorId] >= 0, "actor " + actorId + " has not been activated yet.");

        if(actors[slot].release()) {
            if(actorId >= 0) {
                actorSlot[actorId] = -1;
            }

            if(MainCanvas.actorPrev[slot] >= 0) {
                MainCanvas.actorNext[MainCanvas.actorPrev[slot]] = MainCanvas.actorNext[slot];
            } else {
                MainCanvas.actorHead = MainCanvas.actorNext[slot];
            }

            if(MainCanvas.actorNext[slot] >= 0) {
                MainCanvas.actorPrev[MainCanvas.actorNext[slot]] = MainCanvas.actorPrev[slot];
            }

            MainCanvas.actorPrev[slot] = -1;
            MainCanvas.actorNext[slot] = freeActorHead;
            if(freeActorHead >= 0) {
                MainCanvas.actorPrev[freeActorHead] = (short) slot;
            }

            freeActorHead = (short) slot;
            GameFlags.activeCount--;

            if(GameFlags.debug) {
                GameFlags.log(" -- _active_actors_count " + GameFlags.activeCount);
            }

            return actors[slot];
        }

        return null;
    }

    /**
     * Returns the live actor for an id, creating it (forced) and resetting it first when it is
     * inactive.
     */
    public static final Actor getActor(int actorId) {
        if(actorSlot[actorId] < 0) {
            Actor actor = MainCanvas.createActor(actorId, true);

            actor.reset();
        }

        return actors[actorSlot[actorId]];
    }

    public static final void drawScene(Graphics g) {
        mapManager.paint(g, Camera.posX, Camera.posY);

        // The counter drops on every draw: with period 2 and timer 6, the screen flashes on the
        // frames where the decremented value is 4, 2 and 0.
        if((flashTimer--) > 0 && (flashTimer % flashPeriod) == 0) {
            clearScreen(g, flashColor);
        }

        drawActors(g);
        drawHud(g);
        drawTitle(g, currentSceneId);
    }

    /**
     * Restarts the title banner for the scene being loaded.
     */
    public static final void clearTitleState() {
        scrollingTitle = true;
        scrollY = 0;
        scrollPhase = 0;
        scrollTime = 0;
    }

    /**
     * Animates the banner inside a band that starts at y 106 and is one old-font height plus 3
     * tall. Phase 0 slides it in 1 pixel per frame until fully shown, phase 1 holds it, and phase
     * 2 slides it out 3 pixels per frame before drawing stops.
     */
    public static final void drawTitle(Graphics g, int sceneId) {
        if(!scrollingTitle) {
            return;
        }

        g.setColor(0xFFFFFF);
        Font orgFont = g.getFont();
        g.setFont(Fonts.title);
        g.setClip(0, 106, 240, orgFont.getHeight() + 3);

        // the title slides in, waits, then slides out
        if(scrollPhase == 0) {
            scrollY++;
            if(scrollY >= orgFont.getHeight() + 3) {
                scrollPhase = 1;
            }
        } else
        if(scrollPhase == 1) {
            // The post-increment compares before counting, so the hold lasts 17 frames.
            if((scrollTime++) > 15) {
                scrollPhase = 2;
                scrollTime = 0;
            }
        } else
        if(scrollPhase == 2) {
            scrollY += 3;

            if(scrollY > 2 * (orgFont.getHeight() + 3)) {
                scrollingTitle = false;
            }
        }

        // y = 106 + band height - scrollY: at scrollY 0 the text sits just below the band, at band
        // height it fills the band, and past that it moves up and out.
        GameUtils.drawOutlinedText(g, titles[sceneId], 120, 106 + orgFont.getHeight() + 3 - scrollY, 17, 16764672, 9262607);
        g.setFont(orgFont);
    }

    /**
     * Inserts each visible actor (drawDepth not negative and hasFlag(0x80000008)) into the
     * drawNext chain ahead of the first one with equal or greater depth, then draws from the
     * smallest depth. Example: depths 5, 2, 8 in list order are drawn as 2, 5, 8; among equal
     * depths, the one inserted later is drawn first.
     */
    public static final void drawActors(Graphics g)     {
        int head = -1;
        // insertion sort of the visible actors by depth into the drawNext list
        for(int node = actorHead; node >= 0; node = actorNext[node]) {
            Actor a;
            int depth;
            if((depth = (a = actors[node]).drawDepth) < 0 || !a.hasFlag(0x80000008)) {
                continue;
            }
            int prev = head;
            int pos = -1;
            for(; prev >= 0 && actors[prev].drawDepth < depth; prev = drawNext[prev]) {
                pos = prev;
            }
            if(pos < 0) {
                head = node;
            } else {
                drawNext[pos] = node;
            }
            drawNext[node] = prev;
        }
        for(nextActor = head; nextActor >= 0; nextActor = drawNext[nextActor]) {
            actors[nextActor].draw(g);
        }
    }

    /**
     * Updates the actors, then either steps the running clip or moves the camera: with false
     * during pans (state 17), otherwise with true only while no slide is running. The map view is
     * updated last.
     */
    public static final void updateWorldFrame() {
        updateActorsPhase();

        if(curClip >= 0) {
            stepClip();
        } else if (MainCanvas.state == 17) {
            Camera.updateCamera(false);
        } else {
            Camera.updateCamera(Battle.slideTime <= 0);
        }

        mapManager.updateView(Camera.posX, Camera.posY, firstFrame);
        firstFrame = false;
    }

    /**
     * Gives every slot a new Actor, then puts the hero in slot 0 with its animation dropped; the
     * hero is created once and reused across scenes.
     */
    private static void initActors() {
        for(int i = 0; i < actors.length; i++) {
            actors[i] = new Actor();

            if(actors[i].animation == null) {
                continue;
            }

            actors[i].animation.release();
            actors[i].animation = null;
        }

        if(MainCanvas.hero == null) {
            MainCanvas.hero = new HeroPlayer();
        }

        MainCanvas.hero.animation = null;
        actors[0] = MainCanvas.hero;
    }

    /**
     * Links all 80 slots into one free list 0, 1, ..., 79 and empties the active list.
     */
    private static void initActorPool() {
        if(GameFlags.debug) {
            GameFlags.activeCount = 0;
        }

        for(int i = 0; i < 80; i++) {
            MainCanvas.actorNext[i] = (short)(i + 1);
            MainCanvas.actorPrev[i] = (short)(i - 1);
            actors[i].listIndex = -1;
        }

        MainCanvas.actorPrev[0] = -1;
        MainCanvas.actorNext[79] = -1;
        MainCanvas.actorHead = -1;
        freeActorHead = 0;
    }

    /**
     * The first pass goes from the last id down, activating objects that should run and
     * deactivating the rest; the second pass updates each active actor according to the mode it is
     * in.
     */
    private static void updateActorsPhase() {
        long currentMask = actorMask(Camera.viewBounds);

        for(int i = ActorTypes.actorCount - 1; i >= 0; i--) {
            short flags;
            // An object runs if its record has bit 4 set (always active), or if its cells overlap
            // the camera's cells and its box overlaps the view.
            boolean alwaysActive = ((flags = ActorTypes.actorData[2 + ActorTypes.actorOffsets[i]]) & 4) == 4;
            boolean inActiveCells = (MainCanvas.actorArea[i] & currentMask) != 0;
            boolean onScreen = GameUtils.rectsIntersect(Camera.viewBounds, actorBox(i, Actor.tempBox));
            boolean shouldBeActive;
            boolean shouldDeactivate = ((shouldBeActive = (alwaysActive || (inActiveCells && onScreen))) ? false : true);
            short slot = MainCanvas.actorSlot[i];

            if(shouldBeActive) {
                if(slot < 0) {
                    Actor actor;
                    if((actor = MainCanvas.createActor(i, false)) != null) {
                        actor.reset();
                    }
                    continue;
                }

                continue;
            }

            if(shouldDeactivate) {
                if(slot >= 0) {
                    Actor actor;
                    if((actor = MainCanvas.deactivateActor(slot)) != null) {
                        actor.unlink();
                    }
                }

                // When both 0x40 and 0x02 are set, bit 2 is cleared in the stored status as the
                // object goes inactive.
                if((flags & 0x42) == 66) {
                    Actor.writeStatusOf(i, ((short) 2), flags & ~2);
                }
            }
        }

        // Clip members follow their track, slide and sequence participants play those, and every
        // other actor gets a normal update.
        boolean clipPlaying = (curStep >= 0) && (curClip >= 0);

        for(int ac = MainCanvas.actorHead; ac >= 0; ac = MainCanvas.nextActor) {
            MainCanvas.nextActor = MainCanvas.actorNext[ac];
            Actor a = actors[ac];

            if(clipPlaying && (a.clipIndex >= 0)) {
                a.tickAnim();
                a.updateTrack();
            } else
            if((Battle.slideTime > 0) && a.sliding && MainCanvas.state != 19) {
                a.tickAnim();
                a.updateSlide();

                // A blocking slide or sequence that has ended hands control back to state 16 and
                // stops this pass.
                if(!Battle.updateSlide() && (Battle.current != null) && Battle.current.blocking) {
                    MainCanvas.setState(16);
                    return;
                }
            } else
            if((Battle.sequenceTime > 0) && a.active && MainCanvas.state != 19) {
                a.updateSequence();

                if(!Battle.updateSequence() && (Battle.current != null) && Battle.current.blocking) {
                    MainCanvas.setState(16);
                    return;
                }
            } else {
                // EnemyBehavior actors skip animation while EnemyBehavior.paused is set; the
                // hero's savedValue counts down once per normal update.
                if(!EnemyBehavior.paused || !(a instanceof EnemyBehavior)) {
                    if(a == MainCanvas.hero) {
                        MainCanvas.hero.savedValue--;
                    }

                    a.tickAnim();
                }

                // During a camera pan the hero stands still while other actors update.
                if(MainCanvas.state == 17) {
                    if(a != MainCanvas.hero) {
                        a.decayRecover();
                        a.doUpdate();
                    }
                    continue;
                }

                // While a sequence or slide is running, reaching the hero in normal mode ends the
                // pass, so the remaining actors are not updated.
                if(((Battle.sequenceTime > 0) || (Battle.slideTime > 0)) && (a == MainCanvas.hero)) {
                    return;
                }

                a.decayRecover();
                a.doUpdate();

                if(MainCanvas.state == 16) {
                    return;
                }

                // The camera follows Camera.target when it is set, otherwise the hero.
                if(Camera.target != null) {
                    Camera.target.updateCamera();
                } else if(MainCanvas.hero == a) {
                    MainCanvas.hero.updateCamera();
                }
            }
        }
    }

    // one bit per map cell (256 units) that the bounds cover
    public static final long actorMask(short[] bounds) {
        // Bounds are {left, top, right, bottom}; the cell range is clamped to the map, and bit y *
        // columns + x is set for each covered cell. Example: a map 1024 wide has 4 columns, and
        // bounds x 300 to 600, y 0 to 100 cover cells 1 and 2 of row 0, giving 6.
        long result = 0L;
        int xCount = MainCanvas.mapManager.map.width - 1 >> 8;
        int yCount = MainCanvas.mapManager.map.height - 1 >> 8;
        int xEnd = (xCount < (bounds[2] >> 8)) ? xCount : bounds[2] >> 8;
        int yEnd = (yCount < (bounds[3] >> 8)) ? yCount : bounds[3] >> 8;
        int yStart = (0 > (bounds[1] >> 8)) ? 0 : bounds[1] >> 8;
        int xStart = (0 > (bounds[0] >> 8)) ? 0 : bounds[0] >> 8;
        int stride = xCount + 1;
        // col holds the bit for column 0 of the current row.
        long col = 1L << yStart * stride;

        for(int y = yStart; y <= yEnd; y++)     {
            for(int x = xStart; x <= xEnd; x++) {
                result |= col << x;
            }

            col <<= stride;
        }
        return result;
    }

    /**
     * Copies the four box values stored at offset 10 of the actor's record into box and returns
     * it; callers pass a shared box, so they read it before the next call.
     */
    public static final short[] actorBox(int actorId, short[] box) {
        System.arraycopy(ActorTypes.actorData, ActorTypes.actorOffsets[actorId] + 10, box, 0, 4);
        return box;
    }

    /**
     * Returns the first clip whose member list contains the id, or -1.
     */
    public static final int findClipIndex(int actorId) {
        for(int i = 0; i < ActorTypes.clipCount; i++) {
            for(int j = 0; j < ActorTypes.clipActorCounts[i]; j++) {
                if(ActorTypes.clipActors[i][j] == actorId) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Starts curClip: every active actor loses its member index, then each listed member is
     * fetched (and activated if needed) and set to frame 0 of its track. curActor must be set
     * beforehand, since its attribute 16399 is read.
     */
    public static final void enterClip() {
        for(int ac = MainCanvas.actorHead; ac >= 0; ac = MainCanvas.actorNext[ac]) {
            actors[ac].clipIndex = -1;
        }

        curStep = 0;
        curStepTime = 0;

        for(int step = 0; step < ActorTypes.clipActorCounts[curClip]; step++) {
            short actorId = ActorTypes.clipActors[curClip][step];
            Actor actor = MainCanvas.getActor(actorId);
            actor.clipIndex = step;
            actor.frameIndex = 0;
            actor.updateTrack();
        }

        // Values 0 and 1 of this attribute switch the UI to mode 0 for the clip; exitClip sets
        // mode 3.
        if((curActor.getAttr(16399) == 0) || (curActor.getAttr(16399) == 1)) {
            UiManager.setMode(0);
        }
    }

    /**
     * Clears the clip cursors, removes the controller object if it is active and restores UI mode
     * 3. A participating hero is dropped to the ground in action 0, keeps only its flag bits
     * within 0x300000ff, and then gets the bits of 1077936128 added.
     */
    public static final void exitClip() {
        curClip = -1;
        curStep = -1;
        curStepTime = -1;
        short slot;
        if((slot = actorSlot[curActorIdx]) >= 0) {
            actors[slot].remove(false);
        }

        curActorIdx = -1;
        curActor = null;
        UiManager.setMode(3);

        if(MainCanvas.hero.clipIndex >= 0) {
            MainCanvas.hero.dropToGround();
            MainCanvas.hero.playAction(0, -1, true);
            MainCanvas.hero.flags &= 0x300000ff;
            MainCanvas.hero.addFlags(1077936128);
        }
    }

    // 主角轨迹(401)的走动帧: 用模拟方向键把主角带到轨迹对象的位置
    public static final void onHeroTrack() {
        // Only horizontal distance is used, in pixels. Releasing mask 12 first means at most one
        // of masks 4 and 8 is held, and within 4 pixels of the target neither is.
        for(int ac = actorHead; ac >= 0; ac = actorNext[ac]) {
            Actor track = actors[ac];

            if(track.clipIndex >= 0 && ActorTypes.behaviors[track.classId] == 401) {
                int dx = (track.posX - hero.posX) >> 8;
                releaseKey(12);

                if(dx < -4) {
                    pressKey(4);
                } else if(dx > 4) {
                    pressKey(8);
                }
            }
        }
    }

    /**
     * Runs whole world frames inside one call until the clip ends, so the clip is skipped without
     * drawing.
     */
    public static final void finishClip() {
        for(; curClip >= 0 && curStep >= 0; MainCanvas.updateWorldFrame()) {
        }
    }

    /**
     * A clip can be skipped only when its attribute 16399 is 0, it was already running at the
     * start of the frame, and mask 4096 is pressed.
     */
    public static final void checkClip(boolean wasActive) {
        if(curActor != null
                && curActor.getAttr(16399) == 0
                && wasActive
                && InputState.isPressed(4096)) {
            MainCanvas.finishClip();
        }
    }

    /**
     * Advances the clip by one frame; the first call only enters it. In slow mode the step
     * advances on every third frame, otherwise on every frame. Example: a 10-step clip lasts about
     * 30 frames in slow mode and 10 frames otherwise.
     */
    public static final void stepClip() {
        if(curStep < 0) {
            MainCanvas.enterClip();
            return;
        }

        if(UiManager.slowScript) {
            curStepTime++;

            if(curStepTime % 3 == 0) {
                curStep++;
            }
        } else {
            curStepTime += 3;
            curStep++;
        }

        // Past the last step the clip ends, and state 19 hands back to the state the clip was
        // started from.
        if(curStep >= ActorTypes.clipLengths[curClip]) {
            MainCanvas.exitClip();
            if(MainCanvas.state == 19) {
                MainCanvas.setState(prevState);
            }
            return;
        }

        // Attribute values 1 and 2 let the camera follow as usual (1 also updates the hero's
        // camera); other values centre the camera on the controller, snapping on its frame 0.
        if((curActor.getAttr(16399) == 2) || (curActor.getAttr(16399) == 1)) {
            Camera.updateCamera(true);

            if(curActor.getAttr(16399) == 1) {
                MainCanvas.hero.updateCamera();
            }
        } else {
            Camera.offsetX = curActor.posX >> 8;
            Camera.offsetY = curActor.posY >> 8;

            if(curActor.frameIndex == 0) {
                Camera.updateCamera(true);
            } else {
                Camera.updateCamera(false);
            }
        }
    }

    /**
     * Moves to another scene: stores the entry point, writes the status of active objects and the
     * saved state of persistent objects for the scene being left, then loads sceneId with mapMode
     * 2.
     */
    public static final void enterScene(int sceneId, int posX, int posY, int posZ, boolean flag) {
        MainCanvas.pendX = posX;
        MainCanvas.pendY = posY;
        MainCanvas.pendZ = posZ;
        MainCanvas.pendFlag = flag;
        saveActors();
        saveActorState(MainCanvas.currentSceneId);
        mapMode = 2;
        MainCanvas.setScene(sceneId);
    }

    /**
     * Remembers the previous scene for load step 1 and starts loading (state 3).
     */
    public static final void setScene(int sceneId) {
        prevSceneId = currentSceneId;
        currentSceneId = sceneId;
        MainCanvas.setState(3);
    }

    /**
     * For active actors with hasFlag(0x80000014), copies flags, pixel position, animation index
     * and state into status fields 2, 8, 9, 7 and 3; restoreState reads the same fields back.
     */
    private static final void saveActors() {
        for(int ac = MainCanvas.actorHead; ac >= 0; ac = MainCanvas.actorNext[ac]) {
            Actor actor;
            if((actor = MainCanvas.actors[ac]) != null && actor.hasFlag(0x80000014)) {
                Actor.writeStatusOf(actor.objectId, ((short) 2), actor.flags);
                Actor.writeStatusOf(actor.objectId, ((short) 8), actor.posX >> 8);
                Actor.writeStatusOf(actor.objectId, ((short) 9), actor.posY >> 8);
                Actor.writeStatusOf(actor.objectId, ((short) 7), actor.animIndex);
                Actor.writeStatusOf(actor.objectId, ((short) 3), actor.state);
            }
        }
    }

    /**
     * For each object whose record has both bit 4 and bit 0x10, packs the fields named by
     * Actor.getSaveFields into one array, record values first and then live stats if the actor is
     * active, and stores it as type 0 for mapId. The stats part is sized either way, so for an
     * inactive actor it holds zeros.
     */
    public static final void saveActorState(int mapId) {
        byte arrays[][];

        for(int i = ActorTypes.actorCount - 1; i >= 0; i--) {
            boolean persistent;
            short flags;
            if((persistent = ((flags = ActorTypes.actorData[2 + ActorTypes.actorOffsets[i]]) & 4) == 4 && (flags & 0x10) == 16)
                    && (arrays = Actor.getSaveFields()) != null) {
                if(arrays.length != 2) {
                    System.out.println("ERROR: , 获得保存信息出错！约定返回为2维数组");
                } else {
                    int len1 = arrays[0] == null ? 0 : arrays[0].length;
                    short data[] = new short[len1 + (arrays[1] == null ? 0 : arrays[1].length)];
                    int offset = 0;

                    if(arrays[0] != null) {
                        for(int k = 0; k < len1; k++) {
                            // arrays[0] holds offsets into the record, masked to 0..255.
                            data[offset++] = ActorTypes.actorData[(arrays[0][k] & 0xff) + ActorTypes.actorOffsets[i]];
                        }
                    }

                    if(arrays[1] != null && actorSlot[i] >= 0) {
                        for(int k = 0; k < arrays[1].length; k++) {
                            data[offset++] = actors[actorSlot[i]].stats[arrays[1][k]];
                        }
                    }

                    storeState(0, mapId, i, data);
                }
            }
        }
    }

    // 2 bits type, 6 bits map id, 24 bits object id
    public static final int packKey(int type, int mapId, int id) {
        // Example: type 0, map 5 and id 12 give (5 << 24) | 12 = 83886092. Types 2 and 3 make the
        // key negative, which restoreState still decodes with >> 30 & 3; map ids wrap at 64.
        return ((type & 3) << 30) | ((mapId & 0x3f) << 24) | (id & 0xffffff);
    }

    /**
     * The key is the decimal text of packKey, so a later store for the same type, map and id
     * replaces the earlier one.
     */
    public static final void storeState(int type, int mapId, int id, short[] state) {
        savedStates.put(String.valueOf(packKey(type, mapId, id)), state);
    }

    /**
     * Scans every saved key, keeps those for mapId and, for type 0, writes the values back in the
     * order saveActorState stored them: record fields into the status table and the live actor,
     * then stats. An object that is not active is only logged.
     */
    private static final void restoreState(int mapId) {
        for(Enumeration e = savedStates.keys(); e.hasMoreElements(); ) {
            String stateKey;
            int packedKey;
            if(mapId != ((packedKey = Integer.parseInt(stateKey = (String)e.nextElement())) >> 24 & 0x3f)) {
                continue;
            }

            int objectId = packedKey & 0xffffff;
            short state[] = (short[]) savedStates.get(stateKey);
            byte content[][];
            switch(packedKey >> 30 & 3) {
            default:
                break;

            case 0:
                if(actorSlot[objectId] < 0) {
                    System.out.println("永久性对象没有全局激活，actorId = " + objectId);
                    continue;
                }

                Actor actor;
                if((actor = actors[actorSlot[objectId]]) != null
                        && actor.hasFlag(0x80000014)
                        && ((content = Actor.getSaveFields()) != null)) {
                    int stateIdx = 0;

                    if(content[0] != null) {
                        int n = content[0].length;

                        for(int j = 0; j < n; j++) {
                            short value = state[stateIdx++];
                            Actor.writeStatusOf(actor.objectId, content[0][j], value);

                            // Fields 2, 8, 9, 7 and 3 also update the live flags, position (pixels
                            // back to 8.8 fixed point), animation and state.
                            if(content[0][j] == 2) {
                                actor.flags = value;
                            } else if(content[0][j] == 8) {
                                actor.posX = value << 8;
                            } else if(content[0][j] == 9) {
                                actor.posY = value << 8;
                            } else if(content[0][j] == 7) {
                                actor.animIndex = value;
                                actor.playAnim(actor.animIndex);
                            } else if(content[0][j] == 3) {
                                actor.state = value;
                                actor.setState(actor.state);
                            }
                        }

                    }

                    // Actors with hasFlag(0x80000080) are removed instead of getting their stats
                    // back.
                    if(!actor.hasFlag(0x80000080)) {
                        if(content[1] != null) {
                            int n = content[1].length;

                            for(int j = 0; j < n; j++) {
                                actor.stats[content[1][j]] = state[stateIdx++];
                            }
                        }

                        System.out.println("\u66f4\u6539\u5bf9\u8c61\uff0cactorID = " + actor.objectId);
                    } else {
                        actor.remove(false);
                    }
                }
                break;
            }
        }
    }

    /**
     * Loads the HUD, border and digit images; only images that are still null are loaded, so
     * repeated calls load nothing new.
     */
    public static final void loadImages() {
        if(hudImages == null) {
            hudImages = new Image[4];
        }
        if(hudImages[0] == null) {
            hudImages[0] = GameUtils.loadImage("001");
        }
        if(hudImages[1] == null) {
            hudImages[1] = GameUtils.loadImage("002");
        }
        if(hudImages[2] == null) {
            hudImages[2] = GameUtils.loadImage("003");
        }
        if(hudImages[3] == null) {
            hudImages[3] = GameUtils.loadImage("ui");
        }
        if(borderImages == null) {
            borderImages = new Image[4];
        }
        if(borderImages[0] == null) {
            borderImages[0] = GameUtils.loadImage("border");
            int width = borderImages[0].getWidth();
            int height = borderImages[0].getHeight();
            // The other three border images are copies of the first with transforms 6, 5 and 7.
            borderImages[1] = Image.createImage(borderImages[0], 0, 0, width, height, 6);
            borderImages[2] = Image.createImage(borderImages[0], 0, 0, width, height, 5);
            borderImages[3] = Image.createImage(borderImages[0], 0, 0, width, height, 7);
        }
        if(numberImages == null) {
            numberImages = new Image[2];
        }
        if(numberImages[0] == null) {
            numberImages[0] = GameUtils.loadImage("num1");
        }
        if(numberImages[1] == null) {
            numberImages[1] = GameUtils.loadImage("num2");
        }
    }

    /**
     * Skipped while flag 8 is set. The three bars are clipped to 54 * current / max pixels, so 30
     * of 120 gives 13; the third bar is capped at 54.
     */
    public static final void drawHud(Graphics g) {
        if(hasFlag((byte) 8)) {
            return;
        }

        Actor a = MainCanvas.hero;

        if(hudImages[3] != null) {
            hudImages[3].getHeight();
            g.drawImage(hudImages[3], 0, 0, 20);
            // The bars use the stat pairs 0/1, 2/3 and 35/11 as current/max.
            g.setClip(43, 8, 54 * a.stats[0] / a.stats[1], 3);
            g.drawImage(hudImages[0], 43, 8, 0);
            g.setClip(43, 13, 54 * a.stats[2] / a.stats[3], 3);
            g.drawImage(hudImages[1], 43, 13, 0);
            g.setClip(43, 18, Math.min(54, 54 * a.stats[35] / a.stats[11]), 3);
            g.drawImage(hudImages[2], 43, 18, 0);
            g.setClip(0, 0, 240, 320);
            GameUtils.drawOutlinedText(g, MainCanvas.hero.levelText, 130, 6, 0, 15921541, 11163418);
        }

        // Frame choice: switch 48 gives 3, otherwise switch 47 gives 2, otherwise switch 22 gives
        // 1, otherwise 0; stats[37] equal to 1 adds 4, so the frame runs from 0 to 7.
        int skillMode;
        if(Battle.switches[48] == 1) {
            skillMode = 3;
        } else if(Battle.switches[47] == 1) {
            skillMode = 2;
        } else if(Battle.switches[22] == 1) {
            skillMode = 1;
        } else {
            skillMode = 0;
        }

        if(MainCanvas.hero.stats[37] == 1) {
            skillMode += 4;
        }

        hud.play(skillMode);
        hud.draw(g, null);
        Input.drawGauge(g);
    }

    /**
     * Zeros switches, variables, task states, answers and all saved object states, then seeds the
     * three skill slots from entries 3, 5 and 7 of SkillTable.heroes[1].
     */
    public static final void resetSaves() {
        for(int i = 0; i < Battle.switches.length; i++) {
            Battle.switches[i] = 0;
        }

        for(int i = 0; i < Battle.variables.length; i++) {
            Battle.variables[i] = 0;
        }

        for(int i = 0; i < Battle.taskStates.length; i++) {
            Battle.taskStates[i] = 0;
        }

        for(int i = 0; i < ActorTypes.answers.length; i++) {
            ActorTypes.answers[i] = 0;
        }

        savedStates.clear();
        HeroStore.skillSlots[0] = Equipment.create((short) 2, SkillTable.heroes[1][3]);
        HeroStore.skillSlots[1] = Equipment.create((short) 2, SkillTable.heroes[1][5]);
        HeroStore.skillSlots[2] = Equipment.create((short) 2, SkillTable.heroes[1][7]);
    }

    /**
     * Runs when the forge screen (state 20) is left.
     */
    private static void runGc() {
        System.gc();
    }

    private static void drawForgeScreen(Graphics g) {
        ForgeScreen.paintScreen(g);
    }

    private static void updateForgeScreen() {
        ForgeScreen.updateCurrentState();
    }

    /**
     * Restarts the stored track when the canvas is shown again, unless the options overlay is
     * open.
     */
    public final void showNotify()
    {
        if(MainCanvas.state != 7)
        {
            MusicPlayer.play(MusicPlayer.getTrack(), -1);
        }
    }

    /**
     * The forge screen takes its own touches, gameplay and dialog states pass touches to the hero,
     * and other screens turn them into key presses through handlePointer.
     */
    public final void pointerPressed(int x, int y)
    {
        if(MainCanvas.state == 20)
        {
            ForgeScreen.handlePointerPress(x, y);
            return;
        }
        if(MainCanvas.state == 4 || MainCanvas.state == 16 || MainCanvas.state == 15 || MainCanvas.state == 18)
        {
            MainCanvas.hero.onTouch(x, y);
            return;
        } else
        {
            handlePointer(x, y);
            return;
        }
    }

    /**
     * Clears all held input, including keys pressed by handlePointer.
     */
    public final void pointerReleased(int x, int y)
    {
        InputState.clear();
    }

    /**
     * Passes only the rectangle, without the fifth value.
     */
    public static final boolean inArea(int x, int y, short[] area) {
        return GameUtils.containsPoint(x, y, new short[]{area[0], area[1], area[2], area[3]});
    }

    /**
     * Turns touches into key codes through keyPressed, so touch and keys share one input path.
     * Open prompts are checked first and take the touch.
     */
    public static final void handlePointer(int x, int y) {
        if(showingNoSave) {
            instance.keyPressed(5);
            return;
        }

        if(showingConfirm) {
            if(inArea(x, y, touchAreas[9])) {
                instance.keyPressed(6);
                return;
            }

            if(inArea(x, y, touchAreas[10])) {
                instance.keyPressed(7);
            }

            return;
        }

        // On these text screens the left and right soft-key areas send codes 6 and 7.
        if(state == 22 || state == 10 || state == 9 || state == 21 || state == 8) {
            if(inArea(x, y, touchAreas[0])) {
                instance.keyPressed(6);
            } else if(inArea(x, y, touchAreas[1])) {
                instance.keyPressed(7);
            }
        }

        if(state == 2) {
            if(inArea(x, y, touchAreas[2])) {
                instance.keyPressed(1);
            } else if(inArea(x, y, touchAreas[3])) {
                instance.keyPressed(5);
            } else if(inArea(x, y, touchAreas[4])) {
                instance.keyPressed(2);
            }
        }

        // The first tap on a sound option selects it; a second tap on the selected option sends
        // code 5.
        if(state == 21) {
            if(inArea(x, y, touchAreas[5])) {
                if(menuIndex == touchAreas[5][4]) {
                    instance.keyPressed(5);
                } else {
                    menuIndex = touchAreas[5][4];
                }
            } else if(inArea(x, y, touchAreas[6])) {
                if(menuIndex == touchAreas[6][4]) {
                    instance.keyPressed(5);
                } else {
                    menuIndex = touchAreas[6][4];
                }
            }
        }

        if(state == 9) {
            if(inArea(x, y, touchAreas[7])) {
                instance.keyPressed(3);
            } else if(inArea(x, y, touchAreas[8])) {
                instance.keyPressed(4);
            }
        }

        int hit;
        // Options rows work the same way: tapping the selected row sends code 5, and tapping
        // another row moves the cursor there.
        if(state == 7 && (hit = ForgeScreen.findHitRegion(x, y, menuAreas)) >= 0) {
            if(menuIndex == hit) {
                instance.keyPressed(5);
                return;
            }

            menuIndex = hit;
        }
    }

    /**
     * Read by the loader thread to know when to stop.
     */
    public static final int getLoadStep() {
        return loadStep;
    }

    /**
     * Runs one loader step for the loader thread.
     */
    public static final int advanceLoad() {
        return tickLoad();
    }
}
