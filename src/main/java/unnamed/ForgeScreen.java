/*
 * Runs the menu screens drawn over the game scene: a root menu, a stats overview, equipment
 * swapping with stat previews, a bag with use and sell, gem inlay on worn items, skill upgrades, a
 * task list and a shop. setScreen keeps a small history stack of screen numbers and runs the
 * screen's enter routine. updateCurrentState dispatches each frame to the screen's update routine,
 * and paintScreen draws the scene, a mask and the screen on top of the stack. All state is static
 * and shared between update and paint routines. Flags such as forgeSucceeded hold a dialog up
 * until a key arrives. handlePointerPress turns taps into key presses on the canvas; setScreen
 * must run once before paintScreen because stateDepth starts at -1.
 */
package unnamed;

import game.CMIDlet;

import javax.microedition.lcdui.Graphics;

/**
 * 屏幕UI管理类
 */
public final class ForgeScreen {

    /**
     * Shared list controller used by most screens; each enter routine loads a list number with
     * setList before update, getSelected or getItem are called, so the lists of different screens
     * never coexist.
     */
    public static GameConfig config = GameConfig.instance;
    /**
     * Screen number whose update routine runs each frame; after setScreen it always equals
     * stateHistory[stateDepth], which is what paintScreen draws.
     */
    private static int currentState;
    /**
     * History of screen numbers, up to 15 entries; setScreen never stores the same number twice,
     * so the depth grows only with distinct screens.
     */
    private static int[] stateHistory = new int[15];
    /**
     * Index of the top history entry; -1 means the stack is empty and paintScreen cannot yet pick
     * a screen.
     */
    private static int stateDepth = -1;
    public static HeroPlayer playerData;          // 数据管理
    public static Animation iconSprite;         // 图标动画
    public static MainCanvas canvas;              // 画布引用
    /**
     * Wraps within 0..5 in updateForgeMenu; confirming opens screen selectedIndex + 1, so the root
     * menu reaches screens 1 to 6.
     */
    public static int selectedIndex = 0;          // 当前选中的根菜单项
    /**
     * Each row holds the task name with a status suffix at [0] and its description at [1]; rebuilt
     * on every entry to screen 6.
     */
    public static String[][] listItems;           // 任务列表项（名称, 描述）
    /**
     * listScroll + listCursor is the absolute task index; the cursor stays within the four visible
     * rows and the scroll carries the rest.
     */
    public static int listScroll;                 // 列表滚动偏移
    public static int listCursor;                 // 列表当前光标
    /**
     * Labels for the three slot rows of the equipment screen, indexed by absolute row (i +
     * config.scroll), so that sum must stay below 3.
     */
    private static final String[] equipTypeNames = new String[]{"武器", "护甲", "饰品"};
    /**
     * Five projected differences between a candidate item and the worn item, matching getStats and
     * hero.stats indices 1, 3, 4, 5 and 6 in that order; all zero outside the preview.
     */
    public static short[] statDeltas = new short[5];
    /**
     * False shows the slot list (list 0); true shows the candidate list for one slot (lists 1 to
     * 3) with stat previews.
     */
    private static boolean inPreview = false;
    /**
     * Worn item id copied from stats[20], [21] or [24] when a preview opens; only its sign is read
     * when painting the back row.
     */
    private static int previewValue;
    /**
     * Raised when equipItemObject refuses an item; while set, updateForgeSelect swallows input
     * until any key and paintForgeSelect draws notEnoughLevelMsg.
     */
    public static boolean hintActive;
    public static String notEnoughLevelMsg = "等级不够，无法装备";
    /**
     * Items returned by getEquippedItems on entry to screen 4; null leaves the screen showing only
     * its frame and ignoring confirm and cycling.
     */
    public static Equipment[] forgeItems;
    /**
     * Index into forgeItems, wrapped at both ends by codes 4 and 8.
     */
    public static int forgeIndex;
    public static String itemName;
    public static String forgeInfo;
    public static String forgeBonusText;
    /**
     * Set by refreshForgeInfo when the current and maximum inlay levels are equal; checked on
     * confirm before any roll is made.
     */
    public static boolean forgeFull;
    /**
     * Set by refreshForgeInfo when the gem cost for the next level exceeds the stones owned;
     * blocks the confirm roll.
     */
    public static boolean stoneShortage;
    /**
     * Success and failure flags each hold a dialog; on dismissal refreshForgeInfo runs again
     * because levels and stone counts changed.
     */
    public static boolean forgeSucceeded;
    public static String forgeSuccessMsg = "恭喜，镶嵌成功！";
    public static boolean slotFullShown;
    public static String slotFullMsg = "装备插槽已满";
    public static boolean gemShortageShown;
    public static String gemShortageMsg = "宝石不够";
    public static boolean forgeFailed;
    public static String forgeFailedMsg = "很遗憾，打造失败";
    /**
     * Bag tab 0..3, each loading list 4 + menuIndex; only tab 0 offers the use/sell choice, the
     * others go straight to selling.
     */
    private static int menuIndex = 0;
    private static boolean choiceActive = false; // "使用/出售" 选择是否激活
    private static int choiceIndex; // 当前高亮的选项（0:使用, 1:出售）
    private static boolean quantityActive = false; // 数量选择是否激活
    /**
     * Ranges from 1 to the selected item's count and wraps at both ends.
     */
    private static int quantity = 1; // 当前数量
    private static String sellLabel = "出售";
    private static boolean sellFailedShown;
    private static String sellFailedMsg = "无法出售！";
    private static boolean skillUpgraded;
    private static String skillUpgradedMsg = "恭喜，技能已升级！";
    private static boolean noSkillPoints;
    private static String noSkillPointsMsg = "没有技能点了";
    private static boolean skillMaxed;
    private static String skillMaxedMsg = "技能已达最高等级";
    /**
     * Only stored and returned through setSortMode and getSortMode; nothing else in this class
     * reads it.
     */
    private static byte sortMode = 0;
    /**
     * Shop tab 0 or 1: tab 0 shows list 8 and buys through addEquip, tab 1 shows list 9 and buys
     * through addStackItem.
     */
    private static int buyMode = 0;
    private static boolean buyActive = false;        // 是否正在选择购买数量
    private static int buyCount = 0;                 // 当前选择数量
    private static boolean buySucceeded = false;     // 是否购买成功
    private static boolean buyFailed = false;        // 是否购买失败（金币不足）
    private static String buySuccessMsg = "购买成功"; // 成功提示
    private static String goldShortageMsg = "金钱不足"; // 失败提示
    /**
     * 点击区域表，每个屏幕一个二维数组，每行结构 {x1, y1, x2, y2, 命中返回值}
     */
    private static final short[][][] buttonRegions = new short[][][]{{{28, 240, 58, 270, 100}, {58, 240, 88, 270, 101}, {88, 240, 118, 270, 102}, {118, 240, 148, 270, 103}, {148, 240, 178, 270, 104}, {178, 240, 208, 270, 105}}, new short[0][], {{50, 140, 182, 160, 0}, {50, 160, 182, 180, 1}, {50, 180, 182, 200, 2}}, {{54, 72, 79, 96, 100}, {88, 72, 114, 96, 101}, {124, 72, 150, 96, 102}, {160, 72, 185, 96, 103}, {49, 116, 180, 135, 0}, {49, 134, 180, 154, 1}, {49, 154, 180, 173, 2}, {49, 173, 180, 190, 3}}, {{82,  70,  107, 91, 0},
    {133, 70,  153, 91, 0}}, {{48, 70, 179, 153, 0}, {48, 153, 179, 173, 1}}, {{48, 82, 179, 102, 0}, {48, 102, 179, 122, 1}, {48, 122, 179, 142, 2}, {48, 142, 179, 162, 3}}, {{72, 138, 168, 158, 0}, {72, 178, 168, 198, 1}}, new short[0][], {{102, 122, 140, 141, 0}, {102, 140, 140, 158, 1}}, new short[0][], {{45, 73, 83, 90, 100}, {83, 73, 122, 90, 101}, {50, 96, 180, 116, 0}, {50, 116, 180, 136, 1}, {50, 136, 180, 156, 2}, {50, 156, 180, 176, 3}, {50, 176, 180, 196, 4}}, {{87,  156, 106, 170, 0}, {133, 156, 152, 170, 0}, {67,  191, 94,  204, 0}, {148, 191, 175, 204, 0}},
    new short[0][], new short[0][], new short[0][], new short[0][], {{73, 150, 168, 171, 0}}, {{11, 94, 42, 210, 0}, {196, 94, 230, 210, 0}}, {{34, 245, 65, 261, 0}, {174, 245, 208, 261, 0}}};
    /**
     * Index into buttonRegions that selects the touch table; it equals the screen number except
     * while the bag or shop shows an overlay (9 for use/sell, 12 for quantity). buttonRegions rows
     * are {x1, y1, x2, y2, value}; values from 100 up mark menu entries or tabs, smaller values
     * are list rows, and table 19 holds two regions checked on most screens.
     */
    public static int currentScreen;

    /**
     * 绘制列表滚动条
     * 仅当总数 total 大于可见行数 visible 时绘制
     */
    public static final void drawClippedBar(Graphics g, int regionIndex, int rowIndex, int total, int visible, int selected, int color) {
        // Nothing to draw when every row fits; past this check total is greater than visible.
        if (total <= visible) {
            return;
        }
        // The rect is x, y, width, height in layout coordinates; subtracting the layout offset
        // gives screen coordinates.
        short[] rect = UiLayout.getRect(regionIndex, rowIndex);
        int x = rect[0] - UiLayout.offsetX;
        int y = rect[1] - UiLayout.offsetY;
        short w = rect[2];
        short totalH = rect[3];
        int barH;
        int barY;
        if (total <= visible) {
            barY = y;
            barH = totalH;
        } else {
            // Bar length is proportional to the visible share and its top moves with the
            // selection; e.g. total 10, visible 4, height 100 gives barH 40, and selected 9 gives
            // barY = y + 9 * 60 / 9 = y + 60, so the bar ends at the track's bottom.
            barH = visible * totalH / total;
            barY = y + selected * (totalH - barH) / (total - 1);
        }
        // The clip is narrowed to the bar itself and left that way; later drawing in the same
        // frame must set its own clip.
        g.setClip(x, barY, w, barH);
        g.setColor(color);
        g.fillRect(x, barY, w, barH);
    }

    /**
     * 刷新预览属性加成（新装备 - 当前穿戴装备的属性差值）
     */
    public static final void refreshStatDeltas(Equipment newEquip) {
        // A null argument clears every delta, which is how leaving the preview resets the
        // comparison column.
        if (newEquip == null) {
            for (int i = 0; i < statDeltas.length; ++i) {
                statDeltas[i] = 0;
            }
            return;
        }
        short[] newStats = newEquip.getStats();
        short[] oldStats = null;
        int slot = -1;
        // The item type picks the hero stat slot that stores the id of the worn item of that kind:
        // type 0 uses stats[20], type 1 uses stats[21], type 4 uses stats[24].
        switch (newEquip.getType()) {
            case 0: {
                slot = 20;
                break;
            }
            case 1: {
                slot = 21;
                break;
            }
            case 4: {
                slot = 24;
            }
        }
        // A negative stored id means nothing is worn; otherwise the worn item is looked up in
        // equipMap by its id written as a decimal string.
        if (playerData.stats[slot] >= 0) {
            Equipment worn;
            if ((worn = (Equipment) playerData.equipMap.get(String.valueOf(playerData.stats[slot]))) != null) {
                oldStats = worn.getStats();
            } else {
                System.out.println("------------------当前武器为空");
            }
        }
        // Each delta is candidate minus worn value, or the full candidate value when nothing is
        // worn; e.g. candidate stats[1] 30 against worn 22 gives 8, cast to short.
        statDeltas[0] = (short) (newStats[1] - (oldStats != null ? oldStats[1] : 0));
        statDeltas[1] = (short) (newStats[3] - (oldStats != null ? oldStats[3] : 0));
        statDeltas[2] = (short) (newStats[4] - (oldStats != null ? oldStats[4] : 0));
        statDeltas[3] = (short) (newStats[5] - (oldStats != null ? oldStats[5] : 0));
        statDeltas[4] = (short) (newStats[6] - (oldStats != null ? oldStats[6] : 0));
    }

    /**
     * 在指定单元格中心显示图标动画
     *
     * @param regionIndex 区域索引（对应 UI 区域表）
     * @param rowIndex    行索引（定位目标单元格位置）
     * @param action      动画动作，-1 表示不显示
     */
    public static final void showIcon(int regionIndex, int rowIndex, int action) {
        // Action -1 draws nothing and leaves the shared sprite as it was.
        if (action == -1) {
            return;
        }
        short[] cellRegion = UiLayout.getRect(regionIndex, rowIndex);
        // The icon is centred on the cell; e.g. x 40, width 30 and offsetX 0 give centerX 55.
        int centerX = cellRegion[0] + cellRegion[2] / 2 - UiLayout.offsetX;
        int centerY = cellRegion[1] + cellRegion[3] / 2 - UiLayout.offsetY;
        short setIndex = ActorTypes.iconSetIndex;
        // One sprite is shared by every icon and created on first use, later calls only move it
        // and change its action, so each caller must draw it with drawPanelFull before the next
        // showIcon.
        if (iconSprite == null) {
            iconSprite = new Animation(ActorTypes.animations[setIndex], centerX, centerY, action);
            Animation2.setParts(ActorTypes.animationParts);
        }
        iconSprite.posX = centerX; // 设置x坐标
        iconSprite.posY = centerY; // 设置y坐标
        iconSprite.play(action); // 设置动作
    }

    /**
     * 更新当前屏幕
     */
    public static final void updateCurrentState() {
        // Called once per frame; routes to the update routine of currentState through updateState.
        updateState(currentState);
    }

    /**
     * 绘制当前屏幕
     */
    public static final void paintScreen(Graphics g) {
        // Order matters: clear, draw the scene, reset the clip to the full 240x320 area so the
        // mask covers everything, mask, font, then the screen's own paint on top.
        MainCanvas.clearScreen(g, 0);
        Animation2.setParts(ActorTypes.animationParts);
        MainCanvas.drawScene(g);
        g.setClip(0, 0, 240, 320);
        GameUtils.fillQuadTransparent(g, 0, 0, 240, 320, 1610612736); // 半透明遮罩
        g.setFont(Fonts.normal);
        // Paints the top history entry; this requires at least one earlier setScreen call so
        // stateDepth is not -1.
        paintState(g, stateHistory[stateDepth]); // 绘制当前状态
    }

    /**
     * 设置当前屏幕并管理导航栈
     */
    public static final void setScreen(int index) {
        // The canvas is refreshed on every call so handlePointerPress can forward key presses to
        // it.
        canvas = CMIDlet.canvas; // 获取画布
        // Resets the touch table to the screen itself, which also drops any overlay index 9 or 12.
        currentScreen = index; // 记录当前屏幕
        boolean exists = false; // 历史栈中是否存在该屏幕
        int i = 0;
        // A screen already in the history truncates the stack back to it, e.g. history [0, 3] and
        // setScreen(0) leaves [0] at depth 0; a new screen is pushed, e.g. [0] and setScreen(3)
        // gives [0, 3].
        while (i <= stateDepth) {
            if (stateHistory[i] == index) {
                exists = true;
                stateDepth = i;
                currentState = stateHistory[stateDepth];
                if (stateDepth > 0) {
                }
                break;
            }
            ++i;
        }
        if (!exists) {
            currentState = index;
            stateHistory[++stateDepth] = currentState;
        }
        // The enter routine runs whether the screen was found or pushed, so returning to a screen
        // resets its state, e.g. the bag goes back to tab 0.
        enterState(currentState); // 调用进入当前状态的逻辑
    }

    /**
     * Maps screen numbers to their enter routines; screen 1 needs no setup, and numbers with no
     * case, such as 7 to 10 and 12, do nothing.
     */
    private static void enterState(int code) {
        switch (code) {
            case 0: {
                enterMainMenu();
                return;
            }
            case 1: {
                return;
            }
            case 2: {
                enterForgeSelect();
                return;
            }
            case 3: {
                enterBag();
                return;
            }
            case 4: {
                enterForgeSlots();
                return;
            }
            case 5: {
                enterSkillUpgrade();
                return;
            }
            case 6: {
                enterTaskList();
                return;
            }
            case 11: {
                enterBuyMode();
            }
        }
    }

    /**
     * Same mapping as enterState for per-frame updates; only screens 0 to 6 and 11 have an update
     * routine.
     */
    private static void updateState(int code) {
        switch (code) {
            case 0: {
                updateForgeMenu();
                return;
            }
            case 1: {
                updateOverview();
                return;
            }
            case 2: {
                updateForgeSelect();
                return;
            }
            case 3: {
                updateBag();
                return;
            }
            case 4: {
                updateForgeSlots();
                return;
            }
            case 5: {
                updateSkillUpgrade();
                return;
            }
            case 6: {
                updateTaskList();
                return;
            }
            case 11: {
                updateBuyMode();
            }
        }
    }

    /**
     * Same mapping for painting; an unmapped number draws only the scene and mask from
     * paintScreen.
     */
    private static void paintState(Graphics g, int code) {
        switch (code) {
            case 0: {
                paintForgeMenu(g);
                return;
            }
            case 1: {
                paintOverview(g);
                return;
            }
            case 2: {
                paintForgeSelect(g);
                return;
            }
            case 3: {
                paintBag(g);
                return;
            }
            case 4: {
                paintForgeSlots(g);
                return;
            }
            case 5: {
                paintSkillUpgrade(g);
                return;
            }
            case 6: {
                paintTaskList(g);
                return;
            }
            case 11: {
                paintBuyMode(g);
            }
        }
    }

    /**
     * Draws every layout item of a frame in index order, the count coming from
     * UiLayout.frameData[screen].length.
     */
    public static final void paintRegions(Graphics g, int screen) {
        for (int i = 0; i < UiLayout.frameData[screen].length; ++i) {
            UiLayout.drawItem(g, screen, i);
        }
    }

    /**
     * In this class playerData is assigned only here, so screens that read playerData rely on the
     * root menu having been entered at least once.
     */
    private static void enterMainMenu() {
        playerData = MainCanvas.hero;
    }

    private static void updateForgeMenu() {
        // Code 4 moves up the six entries and code 8 moves down, both wrapping between 0 and 5.
        if (InputState.isPressed(4)) {
            if (selectedIndex > 0) {
                --selectedIndex;
            } else {
                selectedIndex = 5;
            }
        }
        if (InputState.isPressed(8)) {
            if (selectedIndex < 5) {
                ++selectedIndex;
            } else {
                selectedIndex = 0;
            }
        }
        // Code 20480 opens screen selectedIndex + 1, e.g. index 2 opens screen 3, the bag.
        if (InputState.isPressed(20480)) {
            ForgeScreen.setScreen(selectedIndex + 1);
        }
        // Code 8192 hands control back to canvas state 4 and restarts the current music track.
        if (InputState.isPressed(8192)) {
            MainCanvas.setState(4);
            MusicPlayer.play(MusicPlayer.getTrack(), -1);
        }
    }

    private static void paintForgeMenu(Graphics g) {
        // Draws layout items 1 and 8 and the cursor animation over item 2 + selectedIndex, so
        // entries occupy items 2 to 7.
        UiLayout.drawItem(g, 0, 1);
        UiLayout.drawAnimAt(g, 0, 2 + selectedIndex, new short[]{0, 0});
        UiLayout.drawItem(g, 0, 8);
    }

    private static void updateOverview() {
        // Either code returns to the root menu; the overview has no other input.
        if (InputState.isPressed(8192) || InputState.isPressed(20480)) {
            ForgeScreen.setScreen(0);
        }
    }

    private static void paintOverview(Graphics g) {
        ForgeScreen.paintRegions(g, 1);
        // Hero stats are written into layout items 18 to 25 of frame 1; pairs such as stats[2] and
        // stats[3] appear as "a/b" and stats[6] gets a percent sign.
        UiLayout.drawScrollText(g, MainCanvas.hero.stats[5] + "", 1, 19, 0, 240895, -1, 19);
        UiLayout.drawScrollText(g, MainCanvas.hero.stats[4] + "", 1, 20, 0, 240895, -1, 20);
        UiLayout.drawScrollText(g, MainCanvas.hero.stats[6] + "%", 1, 25, 0, 240895, -1, 25);
        UiLayout.drawScrollText(g, MainCanvas.hero.stats[2] + "/" + MainCanvas.hero.stats[3], 1, 21, 0, 240895, -1, 21);
        UiLayout.drawScrollText(g, MainCanvas.hero.stats[0] + "/" + MainCanvas.hero.stats[1], 1, 22, 0, 240895, -1, 22);
        UiLayout.drawScrollText(g, MainCanvas.hero.stats[35] + "/" + MainCanvas.hero.stats[11], 1, 23, 0, 240895, -1, 23);
        UiLayout.drawScrollText(g, MainCanvas.hero.stats[19] + "", 1, 24, 0, 240895, -1, -1);
        UiLayout.drawScrollText(g, MainCanvas.hero.stats[14] + "", 1, 18, 0, 240895, -1, -1);
        // Frame 14 or 15 is added depending on whether stats[37] is zero.
        if (MainCanvas.hero.stats[37] == 0) {
            ForgeScreen.paintRegions(g, 14);
        } else {
            ForgeScreen.paintRegions(g, 15);
        }
    }

    private static void enterTaskList() {
        int[] taskIds;
        // taskTexts holds two strings per task, so task id 3 reads its name from index 6 and its
        // description from index 7.
        listItems = new String[(taskIds = Battle.getActiveTaskIds()).length][2];
        for (int i = 0; i < taskIds.length; ++i) {
            ForgeScreen.listItems[i][0] = Battle.taskTexts[taskIds[i] * 2];
            // A task state of 99 appends the "未提交" suffix; every other state appends "未完成".
            if (Battle.taskStates[taskIds[i]] == 99) {
                ForgeScreen.listItems[i][0] = ForgeScreen.listItems[i][0] + "(未提交)";
            } else {
                ForgeScreen.listItems[i][0] = ForgeScreen.listItems[i][0] + "(未完成)";
            }
            ForgeScreen.listItems[i][1] = Battle.taskTexts[taskIds[i] * 2 + 1];
        }
        // Entering always starts at the top of the list and resets the scrolling-text key so old
        // text does not keep its scroll position.
        listScroll = 0;
        listCursor = 0;
        UiLayout.scrollKey = -1;
        UiLayout.setHighlight(0);
    }

    private static void updateTaskList() {
        // Both codes leave to the root menu before any movement is handled.
        if (InputState.isPressed(8192) || InputState.isPressed(20480)) {
            ForgeScreen.setScreen(0);
            return;
        }
        // Code 1 moves the cursor up inside the visible rows and scrolls only when the cursor is
        // already at row 0.
        if (InputState.isPressed(1)) {
            if (listCursor > 0) {
                --listCursor;
            } else if (listScroll > 0) {
                --listScroll;
            }
            UiLayout.setHighlight(listCursor + listScroll);
            return;
        }
        if (InputState.isPressed(2)) {
            // Code 2 moves down within min(4, n) rows, then scrolls up to n - 4; e.g. 6 tasks let
            // the cursor reach row 3 and the scroll reach 2, so the last index is 5, and with
            // fewer than 4 tasks the scroll limit is negative and never reached.
            int maxVisible = Math.min(4, listItems.length);
            if (listCursor < maxVisible - 1) {
                ++listCursor;
            } else if (listScroll < listItems.length - 4) {
                ++listScroll;
            }
            UiLayout.setHighlight(listCursor + listScroll);
        }
    }

    private static void paintTaskList(Graphics g) {
        ForgeScreen.paintRegions(g, 6);
        if (listItems.length > 0) {
            // The cursor animation is skipped for an empty list, since no row exists to point at.
            UiLayout.drawAnimAt(g, 6, 14 + listCursor, null); // 绘制光标
        }
        int maxRows = Math.min(4, listItems.length);
        int row = 0;
        while (row < maxRows) {
            short[] layout = UiLayout.getRect(6, 18 + row);
            Rect textRect = new Rect(layout[0] - UiLayout.offsetX, layout[1] - UiLayout.offsetY, layout[2], layout[3]);
            // Up to four names are drawn starting at listScroll, row r taking layout item 18 + r.
            UiLayout.drawClippedText(g, listItems[listScroll + row][0], textRect, 240895, -1, row + listScroll);
            ++row;
        }
        // The description of the highlighted task is drawn only when the absolute index is inside
        // the list, which also covers the empty list.
        if (listCursor + listScroll < listItems.length) {
            UiLayout.drawScrollText(g, listItems[listCursor + listScroll][1], 6, 12, UiLayout.getAnchor(6, 12), 240895, -1, listCursor + listScroll);
        }
    }

    private static void enterForgeSelect() {
        inPreview = false;
        // Entry always starts on the slot list with no preview and cleared deltas.
        ForgeScreen.refreshStatDeltas(null);
        config.setList(0, true);
    }

    private static void updateForgeSelect() {
        // While the level hint is up, a key only dismisses it and nothing else runs this frame.
        if (hintActive) {
            if (InputState.anyKeyPressed()) {
                hintActive = false;
            }
            return;
        }
        // A true result from update while previewing recomputes the deltas for the newly selected
        // candidate.
        boolean hasItem = config.update();
        Equipment currentItem = config.getSelected();
        if (hasItem && inPreview) {
            ForgeScreen.refreshStatDeltas(currentItem);
        }
        if (inPreview) {
            // Code 8192 in the preview returns to the slot list and clears the comparison.
            if (InputState.isPressed(8192)) {
                inPreview = false;
                ForgeScreen.refreshStatDeltas(null);
                config.setList(0, false);
            }
            if (InputState.isPressed(20480)) {
                // Absolute row 0 of a candidate list is the back row, so confirming it only closes
                // the preview; any other row tries equipItemObject and a false result raises the
                // hint and keeps the preview open.
                if (config.getSelectedIndex() != 0 && !playerData.equipItemObject(currentItem)) {
                    hintActive = true;
                    return;
                }
                inPreview = false;
                ForgeScreen.refreshStatDeltas(null);
                config.setList(0, false);
            }
            return;
        }
        if (InputState.isPressed(8192)) {
            // Leaving the slot list returns to canvas state 16 when the canvas's previous state is
            // 15, 16 or 18, otherwise to the root menu; screens 4 and 5 repeat this rule.
            if (MainCanvas.prevState != 15 && MainCanvas.prevState != 16 && MainCanvas.prevState != 18) {
                ForgeScreen.setScreen(0);
            } else {
                MainCanvas.setState(16);
            }
            return;
        }
        if (InputState.isPressed(20480)) {
            // Confirming slot row k opens candidate list k + 1 and records the worn id from the
            // same stat slots refreshStatDeltas uses (20, 21, 24).
            inPreview = true;
            switch (config.getSelectedIndex()) {
                case 0: {
                    config.setList(1, true);
                    previewValue = playerData.stats[20];
                    return;
                }
                case 1: {
                    config.setList(2, true);
                    previewValue = playerData.stats[21];
                    return;
                }
                case 2: {
                    config.setList(3, true);
                    previewValue = playerData.stats[24];
                }
            }
        }
    }

    private static void paintForgeSelect(Graphics g) {
        ForgeScreen.paintRegions(g, 2);
        // Each delta is shown next to hero.stats at the matching index 1, 3, 4, 5 or 6, coloured
        // and marked by its sign: "升" for positive, "降" for negative, blank for zero.
        for (int i = 0; i < ForgeScreen.statDeltas.length; ++i) {
            int attrIndex = 0;
            switch (i) {
                case 0: {
                    attrIndex = 1;
                    break;
                }
                case 1: {
                    attrIndex = 3;
                    break;
                }
                case 2: {
                    attrIndex = 4;
                    break;
                }
                case 3: {
                    attrIndex = 5;
                    break;
                }
                case 4: {
                    attrIndex = 6;
                }
            }
            String compareText = null;
            int color;
            if (ForgeScreen.statDeltas[i] > 0) {
                color = 65280;
                compareText = "升";
            } else if (ForgeScreen.statDeltas[i] < 0) {
                color = 16711680;
                compareText = "降";
            } else {
                color = 240895;
                compareText = " ";
            }
            if (i == 4) {
                // The two numbers add before the string joins, so stat 50 with delta 8 prints
                // "58%"; the fifth value uses layout items 38 and 39, while the others use 16 - i
                // and 36 - i, e.g. i = 1 writes items 15 and 35.
                UiLayout.drawScrollText(g, MainCanvas.hero.stats[attrIndex] + ForgeScreen.statDeltas[i] + "%", 2, 38, 0, color, -1, 16 - i);
                UiLayout.drawScrollText(g, compareText, 2, 39, 0, color, -1, 36 - i);
            } else {
                UiLayout.drawScrollText(g, MainCanvas.hero.stats[attrIndex] + ForgeScreen.statDeltas[i] + "", 2, 16 - i, 0, color, -1, 16 - i);
                UiLayout.drawScrollText(g, compareText, 2, 36 - i, 0, color, -1, 36 - i);
            }
        }
        if (inPreview) {
            int count = Math.min(config.getVisibleRows(), config.getCount());
            UiLayout.drawAnimAt(g, 2, 19 + config.cursor, null);
            for (int i = 0; i < count; ++i) {
                // Absolute row 0 is the back row; every other row prefixes "装备" to the item name.
                if (i + config.scroll == 0) {
                    UiLayout.drawScrollText(g, previewValue < 0 ? "返回" : "返回", 2, 19, 0, 240895, -1, 19);
                    continue;
                }
                Equipment equip = config.getItem(i + config.scroll);
                UiLayout.drawScrollText(g, "装备" + equip.getName(), 2, 19 + i, 0, 240895, -1, 19);
            }
        } else {
            UiLayout.drawAnimAt(g, 2, 19 + config.cursor, null);
            Equipment equip = null;
            int i = 0;
            while (i < config.getVisibleRows()) {
                // Each slot row uses three layout items, label at 22 + 3i, icon at 23 + 3i and
                // name at 24 + 3i, so row 1 uses 25, 26 and 27.
                UiLayout.drawScrollText(g, equipTypeNames[i + config.scroll], 2, 22 + i * 3, 0, 240895, -1, 22);
                if ((equip = config.getItem(i + config.scroll)) != null) {
                    UiLayout.drawScrollText(g, equip.getName(), 2, 24 + i * 3, 0, 240895, -1, 24);
                    // The icon is drawn right after showIcon because the next row would move the
                    // shared sprite.
                    ForgeScreen.showIcon(2, 23 + i * 3, equip.getIconId());
                    MainCanvas.drawPanelFull(g, ForgeScreen.iconSprite);
                } else {
                    UiLayout.drawScrollText(g, "未装备", 2, 24 + i * 3, 0, 240895, -1, 24);
                }
                ++i;
            }
        }
        if (config.getCount() > 0) {
            // The scroll bar is drawn in layout item 31 and tracks the absolute selected index.
            ForgeScreen.drawClippedBar(g, 2, 31, config.getCount(), config.getVisibleRows(), config.getSelectedIndex(), 16711680);
        }
        if (config.getSelected() != null) {
            UiLayout.drawScrollText(g, config.getSelected().getDescription(), 2, 18, 17, 240895, -1, 19 + config.getSelectedIndex());
        }
        if (hintActive) {
            // The hint dialog is painted last so it sits over the list and stats.
            GameUtils.drawDialog(g, notEnoughLevelMsg, null, null, 16764672, 9262607);
        }
    }

    private static void enterForgeSlots() {
        // getEquippedItems decides the list; when it returns null the flags and index keep their
        // old values and every routine of this screen stops at its null check.
        forgeItems = MainCanvas.hero.getEquippedItems();
        if (forgeItems == null) {
            return;
        }
        forgeIndex = 0;
        stoneShortage = false;
        forgeFull = false;
        // Flags are reset before refreshForgeInfo so they reflect the first item.
        ForgeScreen.refreshForgeInfo();
    }

    private static void updateForgeSlots() {
        // Dialog flags are checked one at a time and each swallows the frame; the success and
        // failure paths also recompute the info because the item level and stone count changed.
        if (forgeSucceeded) {
            if (InputState.anyKeyPressed()) {
                ForgeScreen.refreshForgeInfo();
                forgeSucceeded = false;
            }
            return;
        }
        if (gemShortageShown) {
            if (InputState.anyKeyPressed()) {
                gemShortageShown = false;
            }
            return;
        }
        if (slotFullShown) {
            if (InputState.anyKeyPressed()) {
                slotFullShown = false;
            }
            return;
        }
        if (forgeFailed) {
            if (InputState.anyKeyPressed()) {
                ForgeScreen.refreshForgeInfo();
                forgeFailed = false;
            }
            return;
        }
        if (InputState.isPressed(8192)) {
            if (MainCanvas.prevState != 15 && MainCanvas.prevState != 16 && MainCanvas.prevState != 18) {
                ForgeScreen.setScreen(0);
            } else {
                MainCanvas.setState(16);
            }
        }
        if (forgeItems == null) {
            return;
        }
        // Confirm is refused with a dialog when the slots are full or stones are short, using the
        // flags from the last refreshForgeInfo.
        if (InputState.isPressed(20480)) {
            if (forgeFull) {
                slotFullShown = true;
                return;
            }
            if (stoneShortage) {
                gemShortageShown = true;
                return;
            }
            // The roll is compared with the success rate for the next level levels[4] + 1; e.g. a
            // rate of 60 succeeds on any roll up to 60.
            int roll = GameUtils.randomInt(1, 100);
            int nextlv = forgeItems[forgeIndex].levels[4] + 1;
            int probability = Equipment.getSuccessRate(nextlv);
            if (roll <= probability) {
                // upgrade returns gains indexed like hero.stats, and each is added to the hero
                // stat at the same index.
                short[] gains = forgeItems[forgeIndex].upgrade();
                for (int i = 0; i < gains.length; ++i) {
                    MainCanvas.hero.stats[i] += gains[i];
                }
                // Stones are consumed on success and on failure alike; the stack id is 0x1000 OR
                // the item id, e.g. item id 5 gives 0x1005, and the count is the gem cost of the
                // next level.
                MainCanvas.hero.discardStackItem(0x1000 | forgeItems[forgeIndex].getItemId(), forgeItems[forgeIndex].getGemCost(nextlv));
                forgeSucceeded = true;
            } else {
                MainCanvas.hero.discardStackItem(0x1000 | forgeItems[forgeIndex].getItemId(), forgeItems[forgeIndex].getGemCost(nextlv));
                forgeFailed = true;
            }
            return;
        }
        // With fewer than two items there is nothing to cycle through.
        if (forgeItems.length < 2) {
            return;
        }
        // Code 4 steps back and code 8 steps forward, both wrapping, and the info is recomputed
        // for the new item.
        if (InputState.isPressed(4)) {
            --forgeIndex;
            if (forgeIndex < 0) {
                forgeIndex = forgeItems.length - 1;
            }
            ForgeScreen.refreshForgeInfo();
            return;
        }
        if (InputState.isPressed(8)) {
            ++forgeIndex;
            if (forgeIndex >= forgeItems.length) {
                forgeIndex = 0;
            }
            ForgeScreen.refreshForgeInfo();
        }
    }

    private static void paintForgeSlots(Graphics g) {
        ForgeScreen.paintRegions(g, 4);
        if (forgeItems == null) {
            return;
        }
        Animation2.setParts(ActorTypes.animationParts);
        // The item icon goes in layout item 14, then name, wrapped info text in the rect of item
        // 19 and the bonus line in item 15.
        ForgeScreen.showIcon(4, 14, forgeItems[forgeIndex].getIconId());
        MainCanvas.drawPanelFull(g, ForgeScreen.iconSprite);
        UiLayout.drawScrollText(g, itemName, 4, 13, 17, 240895, -1, 13);
        short[] infoRect = UiLayout.getRect(4, 19);
        TextBox.drawWrapped(g, forgeInfo, 0, infoRect[0] - UiLayout.offsetX, infoRect[1] - UiLayout.offsetY, infoRect[2], infoRect[3], 17, 240895, -1);
        UiLayout.drawScrollText(g, forgeBonusText, 4, 15, 17, 240895, -1, 15);
        // At most one of these flags is set at a time because each is raised only from an
        // unblocked update.
        if (forgeSucceeded) {
            GameUtils.drawDialog(g, forgeSuccessMsg, null, null, 16764672, 9262607);
        }
        if (gemShortageShown) {
            GameUtils.drawDialog(g, gemShortageMsg, null, null, 16764672, 9262607);
        }
        if (slotFullShown) {
            GameUtils.drawDialog(g, slotFullMsg, null, null, 16764672, 9262607);
        }
        if (forgeFailed) {
            GameUtils.drawDialog(g, forgeFailedMsg, null, null, 16764672, 9262607);
        }
    }

    /**
     * 刷新当前选中装备的镶嵌信息
     */
    public static final void refreshForgeInfo() {
        // Recomputes name, info text, bonus preview and both blocking flags for
        // forgeItems[forgeIndex]; called on entry, on item change and after each roll.
        if (forgeItems == null) {
            return;
        }
        // Resetting the scrolling-text key restarts text scrolling for the new item.
        UiLayout.scrollKey = -1;
        Equipment eq;
        itemName = (eq = forgeItems[forgeIndex]).getName();
        // levels[4] is the current inlay level and levels[5] the maximum; equal values mean no
        // slot is left.
        if (eq.levels[4] == eq.levels[5]) {
            forgeInfo = "装备插槽已满！";
            forgeBonusText = " ";
            forgeFull = true;
        } else {
            int nextlv = eq.levels[4] + 1;
            String stoneName;
            short type = eq.getType();
            // The stone name follows the item type: 0, 1, or anything else.
            stoneName = type == 0 ? "力量之石" : (type == 1 ? "防御之石" : "必杀之石");
            int need = eq.getGemCost(nextlv);
            int owned = MainCanvas.hero.getItemCount(eq);
            // Compares the gem cost of the next level with the hero's count for this item;
            // stoneShortage is set either way so it never keeps a stale value.
            if (need > owned) {
                stoneShortage = true;
            } else {
                stoneShortage = false;
            }
            // Inlaid counts are shown one below the stored levels, e.g. levels 3 and 6 print
            // "2/5", and the parts are joined with "&" markers passed to drawWrapped.
            forgeInfo = "有" + stoneName + owned + "&" + "已镶嵌宝石" + (eq.levels[4] - 1) + "/" + (eq.levels[5] - 1) + "&成功率：" + Equipment.getSuccessRate(nextlv) + "%";
            // The preview upgrades a copy built from the item's arrays, so the real item keeps its
            // level until a roll succeeds.
            Equipment tempEq = new Equipment();
            System.arraycopy(eq.values, 0, tempEq.values, 0, eq.values.length); // 复制数据
            System.arraycopy(eq.levels, 0, tempEq.levels, 0, eq.levels.length);
            tempEq.upgrade();
            // Gains are read at value indices 4, 5 and 6; e.g. values[4] going from 40 to 48 shows
            // "攻击 + 8" for a type 0 item.
            int atkDelta = tempEq.values[4] - eq.values[4];
            int defDelta = tempEq.values[5] - eq.values[5];
            int critDelta = tempEq.values[6] - eq.values[6];
            if (type == 0) {
                forgeBonusText = "攻击 + " + atkDelta;
            } else if (type == 1) {
                forgeBonusText = "防御 + " + defDelta;
            } else {
                forgeBonusText = "暴击 + " + critDelta + "%";
            }
            forgeFull = false;
        }
    }

    /**
     * Entry closes both overlays and starts on tab 0, list 4.
     */
    private static void enterBag() {
        quantityActive = false;
        choiceActive = false;
        menuIndex = 0;
        config.setList(4, true);
    }

    private static void updateBag() {
        // The sell-failed dialog swallows input until any key.
        if (sellFailedShown) {
            if (InputState.anyKeyPressed()) {
                sellFailedShown = false;
            }
            return;
        }
        if (quantityActive) {
            // Left and right wrap the quantity between 1 and the item count, e.g. with count 5
            // pressing left at 1 jumps to 5.
            if (InputState.isPressed(4)) {
                if (quantity > 1) {
                    --quantity;
                } else {
                    quantity = config.getSelected().getCount();
                }
                return;
            }
            if (InputState.isPressed(8)) {
                if (quantity < config.getSelected().getCount()) {
                    ++quantity;
                } else {
                    quantity = 1;
                }
                return;
            }
            if (InputState.isPressed(20480)) {
                // Tab 1 removes through discardEquipItem, every other tab through
                // discardStackItemObject.
                switch (menuIndex) {
                    case 1: {
                        playerData.discardEquipItem(config.getSelected(), quantity);
                        break;
                    }
                    default: {
                        playerData.discardStackItemObject(config.getSelected(), quantity);
                    }
                }
                // Proceeds are half the price per unit with integer division, e.g. 3 items at
                // price 15 give 45 / 2 = 22 added to stats[14]; the paint routine shows the same
                // figure.
                playerData.stats[14] += quantity * config.getSelected().getPrice() / 2;
                quantityActive = false;
                // The touch table returns to the bag and the list is rebuilt to reflect the
                // removed items.
                currentScreen = 3;
                config.refresh();
                return;
            }
            if (InputState.isPressed(8192)) {
                quantityActive = false;
                currentScreen = 3;
            }
            return;
        }
        if (choiceActive) {
            // Codes 1 and 2 both toggle between the two options.
            if (InputState.isPressed(1) || InputState.isPressed(2)) {
                choiceIndex = choiceIndex == 0 ? 1 : 0;
            }
            if (InputState.isPressed(20480)) {
                switch (choiceIndex) {
                    case 0: {
                        choiceActive = false;
                        // Using an item closes the choice and rebuilds the list; choosing sell
                        // opens the quantity overlay at 1 with touch table 12.
                        MainCanvas.hero.useStackItemObject(config.getSelected());
                        config.refresh();
                        currentScreen = 3;
                        break;
                    }
                    case 1: {
                        choiceActive = false;
                        quantityActive = true;
                        currentScreen = 12;
                        quantity = 1;
                    }
                }
            }
            if (InputState.isPressed(8192)) {
                choiceActive = false;
                currentScreen = 3;
            }
            return;
        }
        // With no overlay up the list handles its own movement first, then codes 4 and 8 switch
        // tabs with wraparound.
        config.update();
        int preMenuIndex = menuIndex;
        if (InputState.isPressed(4)) {
            if (menuIndex > 0) {
                --menuIndex;
            } else {
                menuIndex = 3;
            }
        }
        if (InputState.isPressed(8)) {
            if (menuIndex < 3) {
                ++menuIndex;
            } else {
                menuIndex = 0;
            }
        }
        // A tab change resets the scrolling-text key and loads list 4 + menuIndex.
        if (preMenuIndex != menuIndex) {
            UiLayout.scrollKey = -1;
            switch (menuIndex) {
                case 0: {
                    config.setList(4, true);
                    break;
                }
                case 1: {
                    config.setList(5, true);
                    break;
                }
                case 2: {
                    config.setList(6, true);
                    break;
                }
                case 3: {
                    config.setList(7, true);
                }
            }
        }
        if (InputState.isPressed(20480)) {
            // Confirm does nothing on an empty list.
            if (config.getCount() <= 0) {
                return;
            }
            Equipment eq = config.getSelected();
            switch (menuIndex) {
                case 0: {
                    choiceActive = true;
                    choiceIndex = 0;
                    currentScreen = 9;
                    break;
                }
                case 1:
                case 2:
                case 3: {
                    // Items with no positive price cannot be sold, and the sell-failed dialog is
                    // raised instead of the quantity overlay.
                    if (eq.getPrice() > 0) {
                        quantityActive = true;
                        currentScreen = 12;
                        quantity = 1;
                        break;
                    }
                    sellFailedShown = true;
                    return;
                }
            }
        }
        // Code 8192 leaves to the root menu from the base list only; overlays handle their own
        // code 8192 above.
        if (InputState.isPressed(8192)) {
            ForgeScreen.setScreen(0);
        }
    }

    private static void paintBag(Graphics g) {
        // 临时高亮当前分类标签，绘制后恢复
        int tab = 5 + menuIndex;
        UiLayout.setFrameOverride(3, tab, UiLayout.getFocusFrame(3, tab));
        UiLayout.setColorOverride(3, tab, UiLayout.getFocusColor(3, tab));
        ForgeScreen.paintRegions(g, 3);
        UiLayout.setFrameOverride(3, tab, (short) -1);
        UiLayout.setColorOverride(3, tab, (short) -1);
        // Rows use three layout items each: icon 29 + 3i, name 30 + 3i and count 31 + 3i, with the
        // cursor at 25 + cursor.
        int count = Math.min(config.getCount(), config.getVisibleRows());
        Equipment eq = null;
        UiLayout.drawAnimAt(g, 3, 25 + config.cursor, null);
        int i = 0;
        while (i < count) {
            eq = config.getItem(i + config.scroll);
            UiLayout.drawScrollText(g, eq.getName(), 3, 30 + i * 3, 0, 240895, -1, 30);
            UiLayout.drawScrollText(g, eq.getCount() + "", 3, 31 + i * 3, 0, 240895, -1, 31);
            ForgeScreen.showIcon(3, 29 + i * 3, eq.getIconId());
            MainCanvas.drawPanelFull(g, ForgeScreen.iconSprite);
            ++i;
        }
        if (config.getSelected() != null) {
            UiLayout.drawScrollText(g, config.getSelected().getDescription(), 3, 21, 17, 240895, -1, config.getSelectedIndex());
        }
        if (config.getCount() > 0) {
            // The scroll bar lives in layout item 42 of frame 3.
            ForgeScreen.drawClippedBar(g, 3, 42, config.getCount(), config.getVisibleRows(), config.getSelectedIndex(), 16711680);
        }
        if (choiceActive) {
            // The highlighted option 2 + choiceIndex is given its focus look only while frame 9 is
            // drawn, then set back to -1, the same pattern as the tabs.
            UiLayout.setFrameOverride(9, 2 + choiceIndex, UiLayout.getFocusFrame(9, 2 + choiceIndex));
            UiLayout.setColorOverride(9, 2 + choiceIndex, UiLayout.getFocusColor(9, 2 + choiceIndex));
            ForgeScreen.paintRegions(g, 9);
            UiLayout.setFrameOverride(9, 2 + choiceIndex, (short) -1);
            UiLayout.setColorOverride(9, 2 + choiceIndex, (short) -1);
        } else if (quantityActive) {
            // The quantity overlay shows the label, item name, quantity and the halved proceeds
            // that confirm will add.
            ForgeScreen.paintRegions(g, 12);
            UiLayout.drawScrollText(g, sellLabel, 12, 5, 17, 240895, -1, 5);
            UiLayout.drawScrollText(g, config.getSelected().getName(), 12, 7, 17, 240895, -1, 7);
            UiLayout.drawScrollText(g, quantity + "", 12, 4, 17, 240895, -1, 4);
            UiLayout.drawScrollText(g, quantity * config.getSelected().getPrice() / 2 + "", 12, 6, 17, 240895, -1, 6);
        }
        if (sellFailedShown) {
            GameUtils.drawDialog(g, sellFailedMsg, null, null, 16764672, 9262607);
        }
    }

    private static void enterSkillUpgrade() {
        // Loads list 10 and clears pending input before the first update runs.
        config.setList(10, true);
        InputState.clear();
    }

    private static void updateSkillUpgrade() {
        HeroPlayer mc = MainCanvas.hero;
        // The no-points and maxed dialogs swallow the frame until any key clears all three flags.
        if (noSkillPoints || skillMaxed) {
            if (InputState.anyKeyPressed()) {
                skillMaxed = false;
                noSkillPoints = false;
                skillUpgraded = false;
                InputState.clear();
            }
            return;
        }
        // The upgraded dialog is cleared without returning, and the list is rebuilt because a slot
        // may hold a replaced skill.
        if (skillUpgraded && InputState.anyKeyPressed()) {
            skillMaxed = false;
            noSkillPoints = false;
            skillUpgraded = false;
            InputState.clear();
            config.refresh();
        }
        // A true result from update moves the highlight to the new absolute selection.
        if (config.update()) {
            UiLayout.setHighlight(config.getSelectedIndex());
        }
        if (InputState.isPressed(8192)) {
            if (MainCanvas.prevState != 15 && MainCanvas.prevState != 16 && MainCanvas.prevState != 18) {
                ForgeScreen.setScreen(0);
            } else {
                MainCanvas.setState(16);
            }
            return;
        }
        // A held key counts too, so while no dialog flag is set the hero keeps spending stats[36]
        // points each frame.
        if (InputState.isPressed(20480) || InputState.isHeld(20480)) {
            if (mc.stats[36] <= 0) {
                noSkillPoints = true;
                return;
            }
            // A negative next level raises the maxed dialog and spends no point.
            if (config.getSelected().getNextLevel() < 0) {
                skillMaxed = true;
                return;
            }
            // Column 6 of the skill's SkillTable row is its maximum level.
            short maxlv = SkillTable.data[config.getSelected().getId()][6];
            --mc.stats[36];
            Equipment eq = config.getSelected();
            ++eq.levels[4];
            // On reaching the maximum, a new type 2 entry built from column 2 of the same row
            // replaces the old object in every skill slot that held it, compared by identity; e.g.
            // maximum 5 reached from level 4 swaps the skill and raises the dialog.
            if (eq.levels[4] >= maxlv) {
                eq = Equipment.create((short) 2, SkillTable.data[eq.getId()][2]);
                for (int i = 0; i < mc.skillSlots.length; ++i) {
                    if (mc.skillSlots[i] == config.getSelected()) {
                        mc.skillSlots[i] = eq;
                    }
                }
                skillUpgraded = true;
                InputState.clear();
            }
        }
    }

    private static void paintSkillUpgrade(Graphics g) {
        int i = 0;
        ForgeScreen.paintRegions(g, 5);
        UiLayout.drawScrollText(g, playerData.stats[36] + "", 5, 17, 17, 240895, -1, 17);
        // The cursor animation sits at layout item 10 + cursor and row i is drawn in item 13 + i.
        UiLayout.drawAnimAt(g, 5, 10 + config.cursor, new short[]{0, 0});
        while (i < Math.min(config.getVisibleRows(), config.getCount())) {
            short[] rowRect = UiLayout.getRect(5, 13 + i);
            Rect textRect = new Rect(rowRect[0] - UiLayout.offsetX, rowRect[1] - UiLayout.offsetY, rowRect[2], rowRect[3]);
            short mlv = SkillTable.data[config.getItem(i + config.scroll).getId()][6];
            short nlv = config.getItem(i + config.scroll).levels[4];
            // The progress fill is width * level / maximum, e.g. width 120 at 2 of 5 gives 48; the
            // check skips skills with no positive maximum so no division by zero occurs.
            if (mlv > 0) {
                int w = rowRect[2] * nlv / mlv;
                // The clip is reset first so the fill is not cut by a clip left from earlier
                // drawing.
                g.setClip(0, 0, 240, 320);
                g.setColor(16763648);
                g.fillRoundRect(rowRect[0] - UiLayout.offsetX, rowRect[1] - UiLayout.offsetY + 1, w, rowRect[3] - 2, 3, 3);
            }
            UiLayout.drawClippedText(g, config.getItem(i + config.scroll).getName() + " " + nlv + "/" + mlv, textRect, 240895, -1, i);
            ++i;
        }
        UiLayout.drawScrollText(g, config.getSelected().getDescription(), 5, 7, 17, 240895, -1, config.getSelectedIndex());
        if (MainCanvas.hero.stats[37] == 0) {
            ForgeScreen.paintRegions(g, 14);
        } else {
            ForgeScreen.paintRegions(g, 15);
        }
        // Only one dialog shows, in the order upgraded, no points, maxed.
        if (skillUpgraded) {
            GameUtils.drawDialog(g, skillUpgradedMsg, null, null, 16764672, 9262607);
        } else if (noSkillPoints) {
            GameUtils.drawDialog(g, noSkillPointsMsg, null, null, 16764672, 9262607);
        } else if (skillMaxed) {
            GameUtils.drawDialog(g, skillMaxedMsg, null, null, 16764672, 9262607);
        }
    }

    public static final void setSortMode(byte mode) {
        sortMode = mode;
    }

    public static final byte getSortMode() {
        return sortMode;
    }

    /**
     * Entry clears both dialogs and the quantity overlay and starts on tab 0, list 8.
     */
    public static final void enterBuyMode() {
        buyFailed = false;
        buySucceeded = false;
        buyCount = 0;
        buyActive = false;
        buyMode = 0;
        config.setList(8, true);
    }

    /**
     * Empties the shared list; the shop's back path calls it before leaving.
     */
    public static final void closeCurrentMenu() {
        config.clear();
    }

    public static final void updateBuyMode() {
        int total;
        if (buySucceeded) {
            if (InputState.anyKeyPressed()) {
                buySucceeded = false;
            }
            return;
        }
        if (buyFailed) {
            if (InputState.anyKeyPressed()) {
                buyFailed = false;
            }
            return;
        }
        if (buyActive) {
            // The count cannot go below 1 but has no upper bound here; affordability is only
            // checked on confirm.
            if (InputState.isPressed(4) && buyCount > 1) {
                --buyCount;
            }
            if (InputState.isPressed(8)) {
                ++buyCount;
            }
            // The total is recomputed every frame, e.g. price 120 and count 3 give 360, which
            // fails when stats[14] holds 300 and leaves the overlay open.
            total = config.getSelected().getPrice() * buyCount;
            if (InputState.isPressed(20480)) {
                if (total > playerData.stats[14]) {
                    buyFailed = true;
                    return;
                } else {
                    buyActive = false;
                    buySucceeded = true;
                    // Gold is deducted once, then the selected item is added buyCount times
                    // through the routine matching the tab.
                    playerData.stats[14] -= total;
                    int i;
                    switch (buyMode) {
                        case 0: {
                            for (i = 0; i < buyCount; ++i) {
                                playerData.addEquip(config.getSelected());
                            }
                            break;
                        }
                        case 1: {
                            for (i = 0; i < buyCount; ++i) {
                                playerData.addStackItem(config.getSelected());
                            }
                        }
                    }
                    currentScreen = 11;
                }
            }
            // Cancelling closes the overlay, restores touch table 11 and resets the count.
            if (InputState.isPressed(8192)) {
                buyActive = false;
                currentScreen = 11;
                buyCount = 0;
            }
            return;
        }
        // Codes 4 and 8 toggle the tab and reload list 8 or 9; the list itself only updates on
        // frames without a tab change.
        if (InputState.isPressed(4) || InputState.isPressed(8)) {
            buyMode = buyMode == 0 ? 1 : 0;
            config.setList(buyMode == 0 ? 8 : 9, true);
        } else {
            config.update();
        }
        // Leaving clears the list, rewinds the history to screen 0, which runs enterMainMenu, and
        // then hands control to canvas state 16.
        if (InputState.isPressed(8192)) {
            ForgeScreen.closeCurrentMenu();
            setScreen(0);
            MainCanvas.setState(16);
            return;
        }
        if (InputState.isPressed(20480)) {
            // Confirm opens the quantity overlay at 1 and switches touches to table 12.
            buyCount = 1;
            buyActive = true;
            currentScreen = 12;
        }
    }

    public static final void paintBuyMode(Graphics g) {
        ForgeScreen.paintRegions(g, 11);
        // Tab cursor at item 10 + buyMode; rows use icon 30 + 2i, name 31 + 2i and price 40 + i,
        // and the hero's gold goes in item 28.
        UiLayout.drawAnimAt(g, 11, 10 + buyMode, new short[]{0, 0});
        UiLayout.drawItem(g, 11, 14);
        UiLayout.drawItem(g, 11, 16);
        UiLayout.drawScrollText(g, playerData.stats[14] + "", 11, 28, 17, 240895, -1, 28);
        int count = Math.min(config.getVisibleRows(), config.getCount());
        UiLayout.drawAnimAt(g, 11, 23 + config.cursor, new short[]{0, 0});
        Equipment eq = null;
        int i = 0;
        while (i < count) {
            eq = config.getItem(i + config.scroll);
            UiLayout.drawScrollText(g, eq.getName(), 11, 31 + i * 2, 0, 240895, -1, 37);
            ForgeScreen.showIcon(11, 30 + i * 2, eq.getIconId());
            MainCanvas.drawPanelFull(g, ForgeScreen.iconSprite);
            UiLayout.drawScrollText(g, eq.getPrice() + "", 11, 40 + i, 0, 240895, -1, 40);
            ++i;
        }
        if (config.getCount() > 0) {
            ForgeScreen.drawClippedBar(g, 11, 29, config.getCount(), config.getVisibleRows(), config.getSelectedIndex(), 16711680);
        }
        if (config.getSelected() != null) {
            UiLayout.drawScrollText(g, config.getSelected().getDescription(), 11, 19, 17, 240895, -1, config.getSelectedIndex());
        }
        // The buy overlay reuses frame 12 from the bag but shows the full price times the count.
        if (buyActive) {
            ForgeScreen.paintRegions(g, 12);
            UiLayout.drawScrollText(g, "购买", 12, 5, 17, 240895, -1, 5);
            UiLayout.drawScrollText(g, config.getSelected().getName(), 12, 7, 17, 240895, -1, 7);
            UiLayout.drawScrollText(g, buyCount + "", 12, 4, 17, 240895, -1, 4);
            UiLayout.drawScrollText(g, config.getSelected().getPrice() * buyCount + "", 12, 6, 17, 240895, -1, 6);
        }
        // A success dialog is preferred over a failure one if both flags were set.
        if (buySucceeded) {
            GameUtils.drawDialog(g, buySuccessMsg, null, null, 16764672, 9262607);
        } else if (buyFailed) {
            GameUtils.drawDialog(g, goldShortageMsg, null, null, 16764672, 9262607);
        }
    }

    /**
     * Maps a tap to the key presses the update routines already handle, so touch and keypad share
     * one path.
     */
    public static final void handlePointerPress(int x, int y) {
        // 有提示框显示时，任意点击都视为确认
        if (sellFailedShown || slotFullShown || forgeSucceeded || buySucceeded || noSkillPoints || skillUpgraded || skillMaxed || hintActive || forgeFailed || gemShortageShown || buyFailed) {
            // Any open dialog is dismissed by forwarding key 5, since every dialog closes on any
            // key.
            canvas.keyPressed(5);
            return;
        }
        // Outside screens 0 and 12, the two regions of table 19 forward keys 6 and 7, and hit
        // testing then continues on the screen's own table.
        if (currentScreen != 12 && currentScreen != 0) {
            if (MainCanvas.inArea(x, y, buttonRegions[19][0])) {
                canvas.keyPressed(6);
            } else if (MainCanvas.inArea(x, y, buttonRegions[19][1])) {
                canvas.keyPressed(7);
            }
        }
        int hit;
        // A miss on the root menu forwards key 7; a miss elsewhere does nothing more.
        if ((hit = ForgeScreen.findHitRegion(x, y, buttonRegions[currentScreen])) < 0) {
            if (currentScreen == 0) {
                canvas.keyPressed(7);
            }
            return;
        }
        switch (currentScreen) {
            case 0: {
                // Root entries return 100 to 105; tapping the highlighted entry forwards key 5,
                // any other tap only moves the highlight, e.g. region 101 selects entry 1.
                if (hit - 100 == selectedIndex) {
                    canvas.keyPressed(5);
                    break;
                }
                selectedIndex = hit - 100;
                break;
            }
            case 1: {
                break;
            }
            case 2: {
                // Rows 0 to 2 compare with the cursor; a repeat tap confirms, a new one selects,
                // and the deltas are then recomputed from the current selection.
                if (hit == config.cursor) {
                    canvas.keyPressed(5);
                } else {
                    config.select(hit);
                }
                ForgeScreen.refreshStatDeltas(config.getSelected());
                break;
            }
            case 3: {
                // Values 100 to 103 are tabs that load list 4 + tab; smaller values are rows that
                // select or, on the cursor row, confirm.
                if (hit >= 100) {
                    menuIndex = hit - 100;
                    switch (menuIndex) {
                        case 0: {
                            config.setList(4, true);
                            break;
                        }
                        case 1: {
                            config.setList(5, true);
                            break;
                        }
                        case 2: {
                            config.setList(6, true);
                            break;
                        }
                        case 3: {
                            config.setList(7, true);
                        }
                    }
                    break;
                }
                if (hit == config.cursor) {
                    canvas.keyPressed(5);
                } else {
                    config.select(hit);
                }
                break;
            }
            case 4: {
                // Both regions of table 4 return 0, so the point is tested again to tell them
                // apart, forwarding key 3 or key 4.
                if (MainCanvas.inArea(x, y, buttonRegions[4][0])) {
                    canvas.keyPressed(3);
                    break;
                }
                if (MainCanvas.inArea(x, y, buttonRegions[4][1])) {
                    canvas.keyPressed(4);
                    break;
                }
                break;
            }
            case 5: {
                // Here the hit row is compared with the absolute selected index rather than the
                // cursor, then the highlight follows the selection.
                if (config.getSelectedIndex() == hit) {
                    canvas.keyPressed(5);
                } else {
                    config.select(hit);
                }
                UiLayout.setHighlight(config.getSelectedIndex());
                break;
            }
            case 6: {
                // Taps on the cursor row or on a row past the end of the list are ignored.
                if (listCursor == hit || hit >= listItems.length) {
                    break;
                }
                listCursor = hit;
                UiLayout.setHighlight(listCursor + listScroll);
                break;
            }
            case 9: {
                // Rows 0 and 1 pick use or sell; tapping the highlighted one confirms.
                if (choiceIndex == hit) {
                    canvas.keyPressed(5);
                    break;
                }
                choiceIndex = hit;
                break;
            }
            case 11: {
                // Values 100 and 101 pick the shop tab and reload list 8 or 9, like codes 4 and 8.
                if (hit >= 100) {
                    buyMode = hit - 100;
                    config.setList(buyMode == 0 ? 8 : 9, true);
                    break;
                }
                if (hit == config.cursor) {
                    canvas.keyPressed(5);
                } else {
                    config.select(hit);
                }
                break;
            }
            case 12: {
                // All four regions of table 12 return 0, so regions 2 and 3 are tested directly to
                // forward keys 6 and 7; taps on the first two regions do nothing here.
                if (MainCanvas.inArea(x, y, buttonRegions[12][2])) {
                    canvas.keyPressed(6);
                    break;
                }
                if (MainCanvas.inArea(x, y, buttonRegions[12][3])) {
                    canvas.keyPressed(7);
                    break;
                }
            }
        }
    }

    /**
     * Returns the fifth element of the first region containing the point, or -1 for a null or
     * empty table or no match; region order settles overlaps.
     */
    public static final int findHitRegion(int x, int y, short[][] arrays) {
        int ret = -1;
        if (arrays == null || arrays.length <= 0) {
            return -1;
        }
        for (int i = 0; i < arrays.length; ++i) {
            if (!MainCanvas.inArea(x, y, arrays[i])) {
                continue;
            }
            ret = arrays[i][4];
            break;
        }
        return ret;
    }
}
