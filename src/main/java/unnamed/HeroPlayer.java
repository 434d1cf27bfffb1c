/*
 * Drives the player's hero each frame: doUpdate runs the base actor update, onDamaged applies
 * pending hits, and dispatchState hands control to one per-state handler that reads InputState,
 * picks animations from GameData.anims and changes state through playAction. Melee attacks chain
 * through a static combo machine in which fireCombo plays the next step only after applyAreaHit
 * has marked a landed hit. stats[37] selects one of two heroes, and switchSuit trades weapon id
 * and skill slots with HeroStore. Gear and stackable items live in two Hashtables keyed by decimal
 * id strings, and equipItem and unequipItem add and remove gear bonuses in stats.
 */
package unnamed;

import game.CMIDlet;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class HeroPlayer extends Actor implements GameData {
    /**
     * Canvas taken from CMIDlet.canvas at construction; onTouch forwards its synthetic key codes
     * to it.
     */
    public MainCanvas owner;
    /**
     * Set by tryMagic when a skill starts; renderCastEffect plays the cast animation while it is
     * true and clears it when that animation ends.
     */
    public boolean showCastEffect;
    /**
     * Frames in which advanceCombo still polls for the next combo press. fireCombo sets it to 12
     * and advanceCombo counts it down. Once a chain is chosen, advanceCombo sets it to -1, which
     * stops polling until the next fire.
     */
    public int comboTimer;
    public int savedValue;
    private static Animation effectAnim2;
    public Animation castEffect;
    /**
     * Fall height threshold in 16-pixel tiles. playAction(10) picks the heavier landing animation
     * when posY is more than 16 * 7 = 112 pixels below baseY, that is 112 << 8 = 28672 fixed-point
     * units.
     */
    public static byte moveRange = 7;
    public int baseY;
    /**
     * Latch for the single mid-air extra jump: tryDoubleJump sets it and tryLand clears it, so the
     * extra jump fires once per stay in the air. It is static, so every HeroPlayer shares it.
     */
    private static boolean actionLatched;

    /**
     * Gear owned by the hero, keyed by String.valueOf(id). The slot entries stats[20] to stats[24]
     * and HeroStore.weaponId hold these ids, and lookups build the key the same way, for example
     * stats[20] + "".
     */
    public Hashtable equipMap = new Hashtable();
    /**
     * Stackable items keyed by the decimal string of their id. countItem and getItemCount build
     * keys as (1 << 12) | itemId, so item 1 has the key "4097".
     */
    public Hashtable stackMap = new Hashtable();
    /**
     * Skill equipment for the three magic keys read in tryMagic: index 0 answers 1024, index 1
     * answers 16 and index 2 answers 2048. switchSuit swaps the whole array with
     * HeroStore.skillSlots.
     */
    public Equipment[] skillSlots = new Equipment[3];
    /**
     * Key mask needed at each combo step, one row per chain, read as keyMasks[chain][comboStep].
     * Every entry is 16384, the mask tryAttack polls, so the same key continues every step.
     */
    public static final int[][] keyMasks = {
        {16384, 16384, 16384},
        {16384, 16384, 16384},
        {16384, 16384, 16384},
    };
    /**
     * Animation ids that fireCombo plays, indexed like keyMasks: chain 0 plays 18, 19, 20 and
     * chain 1 plays 21, 22, 23. The length of a row sets how many steps its chain has.
     */
    public static final int[][] actionIds = {
        {18, 19, 20},
        {21, 22, 23},
        {24, 25, 26},
    };
    /**
     * Number of chains, 3, taken from the row count of keyMasks. It also bounds the bit positions
     * advanceCombo tests in pendingMask.
     */
    public static final int slotCount = keyMasks.length;
    /**
     * Bit i set means chain i may still continue. startCombo(1) enables chain 0, startCombo(2)
     * enables chain 1 and startCombo(-1) enables all of them.
     */
    public static int pendingMask;
    /**
     * Index of the next step to play. All chains share it, and startCombo resets it to 0.
     */
    public static byte comboStep;
    /**
     * Chain that advanceCombo selected and fireCombo has yet to play, or -1 when none is waiting.
     */
    public static int activeSlot;
    /**
     * Cleared at the start of every doUpdate and set when the death animation has ended or the
     * hero touches a hazard, so it only describes the current frame.
     */
    public static boolean exitRequested;
    /**
     * Running counter from which addEquip hands out ids. Taking it modulo 32767 keeps each id
     * within short range, so a counter of 32767 yields id 0 again.
     */
    public static int itemSerial;
    /**
     * Per-sprite appearance slots captured from the animation's sprite and passed to
     * Animation.draw; setSuitSlot writes packed look values into it.
     */
    public short[] suitInfo;

    public HeroPlayer() {
        owner = CMIDlet.canvas;
    }

    /**
     * When MainCanvas flag 0x08 is set, the same flag that sends doUpdate into target selection,
     * only the base reset runs. Otherwise the hero gets move flags 0x1000001, is passed to
     * dropToGround, enters idle with its default animation and loses both effect animations, so
     * they are rebuilt on next use.
     */
    public final void reset() {
        super.reset();
        if (MainCanvas.hasFlag((byte) 0x08)) {
            return;
        }
        moveFlags |= 0x1000001;
        dropToGround();
        this.playAction(0, -1, true);
        this.effectAnim = null;
        this.castEffect = null;
    }

    /**
     * Returns the hero to a new-game state. It clears both item maps and all stats, writes -1 into
     * stats 20, 21, 22, 24 and 27, and sets level 1 through levelUp. It selects hero 0 through
     * stats[37] and typeId, then grants the starting gear and skills listed in SkillTable.
     */
    public final void resetState() {
        this.equipMap.clear();
        this.stackMap.clear();
        this.skillSlots = new Equipment[3];
        for (int i = 0; i < this.stats.length; i++) {
            this.stats[i] = 0;
        }
        this.stats[21] = -1;
        this.stats[22] = -1;
        this.stats[20] = -1;
        this.stats[24] = -1;
        this.stats[27] = -1;
        this.stats[31] = 1;
        this.stats[33] = 1;
        this.stats[34] = 0;
        this.levelUp(1);
        // statsDirty drives the aura in renderAura. It is cleared after levelUp so that a reset
        // starts with no aura pending.
        this.statsDirty = false;
        this.floatTexts.removeAllElements();
        this.stats[37] = 0;
        this.typeId = 0;
        this.suitInfo = null;
        Equipment ct;
        //初始装备
        if (SkillTable.startEquips[0][0] >= 0) {
            // The first starting entry is added and worn at once.
            ct = Equipment.create((short) 0, SkillTable.startEquips[0][0]);
            addEquip(ct);
            equipItemObject(ct);
        }
        // The second starting entry is only added to equipMap. Its id goes to HeroStore.weaponId,
        // which is the weapon switchSuit hands over when the hero changes.
        if (SkillTable.startEquips[1][0] >= 0) {
            ct = Equipment.create((short) 0, SkillTable.startEquips[1][0]);
            this.addEquip(ct);
            if (ct != null) {
                HeroStore.weaponId = ct.getId();
            } else {
                HeroStore.weaponId = -1;
            }
        }
        // The three skill ids come from columns 3, 5 and 7 of the first hero's row in
        // SkillTable.heroes.
        ct = Equipment.create((short) 2, SkillTable.heroes[0][3]);
        this.skillSlots[0] = ct;
        ct = Equipment.create((short) 2, SkillTable.heroes[0][5]);
        this.skillSlots[1] = ct;
        ct = Equipment.create((short) 2, SkillTable.heroes[0][7]);
        this.skillSlots[2] = ct;
    }

    /**
     * Rebuilds the animation for suit 0, or for suit 1 on any other value. When the suit really
     * changes, it also trades weapon and skill sets with HeroStore. The order matters: the old
     * weapon comes off first so its bonuses leave stats, then the stored weapon goes on, then the
     * ids swap so HeroStore.weaponId keeps the old one for the next switch.
     */
    public final void switchSuit(int suit, boolean playAnim) {
        short tmp;
        if (suit == 0) {
            this.typeId = 0;
        } else {
            this.typeId = 1;
        }
        // posX and posY carry 8 fraction bits, so >> 8 gives pixels. The new Animation loses any
        // look set on the old one, which is why suitInfo is captured again and the weapon is put
        // on again at the end.
        this.animation = new Animation(ActorTypes.animations[this.typeId], this.posX >> 8, this.posY >> 8);
        this.suitInfo = this.animation.sprite.saveState();
        if (playAnim) {
            // The hero stays in state 14, and switchHeroState follows the suit's entrance
            // animation to its end.
            this.playAction(14, -1, false);
            if (suit == 0) {
                this.playAnim(GameData.anims[9][0]);
            } else {
                this.playAnim(GameData.anims[15][0]);
            }
        } else {
            this.playAction(0, -1, true);
        }
        if (this.stats[37] != suit) {
            this.stats[37] = (short) suit;
            tmp = this.stats[20];
            this.unequipItemObject((Equipment) this.equipMap.get(tmp + ""));//这里是取武器
            //切换装备
            this.equipItemObject((Equipment) this.equipMap.get(HeroStore.weaponId + ""));
            this.stats[20] = HeroStore.weaponId;//把暂存的装备取出来
            HeroStore.weaponId = tmp;
            Equipment[] switchTmp;
            switchTmp = this.skillSlots;
            this.skillSlots = HeroStore.skillSlots;
            HeroStore.skillSlots = switchTmp;

            // A hero standing against a wall is pushed 20 pixels away from it, 20 << 8 = 5120
            // fixed-point units. getFacing decides which direction counts as away for the front
            // wall and for the back wall.
            if (this.wallFront) {
                if (this.getFacing() == -1) {
                    this.posX += 20 << 8;
                } else {
                    this.posX -= 20 << 8;
                }
            } else {
                if (this.wallBack) {
                    if (this.getFacing() == -1) {
                        this.posX -= 20 << 8;
                    } else {
                        this.posX += 20 << 8;
                    }
                }
            }
        }
        // Runs even when the suit did not change. equipItem first takes off the id already in slot
        // 20, so wearing the same id again removes and re-adds its bonuses for a net zero. It also
        // redraws the weapon look onto the freshly captured suitInfo.
        this.equipItemObject((Equipment) this.equipMap.get(this.stats[20] + ""));
    }

    /**
     * Shares rather than duplicates. Afterwards both objects refer to the same Hashtables, skill
     * array and stats array, so a change made through either one shows in both.
     */
    public final void copyFrom(HeroPlayer other) {
        this.equipMap = other.equipMap;
        this.stackMap = other.stackMap;
        this.skillSlots = other.skillSlots;
        this.stats = other.stats;
        // stats[19] is the level that levelUp advances and that equipItem checks against;
        // levelText keeps it as a string.
        this.levelText = this.stats[19] + "";
    }

    /**
     * Turns on bit 1 of moveFlags only for states 0, 1 and 2 while no contact target is latched.
     * Every state change resets fallbackFlags to 1548, and the method always reports success.
     */
    public final boolean setState(int state) {
        super.setState(state);
        if ((state == 0 || state == 1 || state == 2)
                && this.target == null) {
            this.moveFlags |= 1;
        } else {
            this.moveFlags &= ~1;
        }
        this.fallbackFlags = 1548;
        return true;
    }

    /**
     * Enters a state and, when playDefault is true, starts that state's default animation at the
     * given frame, where -1 keeps the current frame. Action numbers are the states dispatchState
     * switches on. States with no case here, such as 3 and 4, keep their current animation. moving
     * is cleared; tryFall and jumpState set it again for airborne play.
     */
    public final boolean playAction(int action, int frame, boolean playDefault) {
        this.setState(action);
        this.moving = false;
        if (playDefault) {
            if (frame != -1) {
                this.animation.setFrame(frame);
            }
            switch (action) {
                case 0:
                    this.playAnim(GameData.anims[0][0]);
                    break;
                case 2:
                    this.playAnim(GameData.anims[2][0]);
                    break;
                case 5:
                    this.playAnim(GameData.anims[5][0]);
                    break;
                case 6:
                    this.playAnim(GameData.anims[6][1]);
                    break;
                // The crouch starts through anims[9][2], which crouchState turns into the held
                // crouch pose once it ends.
                case 9:
                    this.playAnim(GameData.anims[9][2]);
                    break;
                case 10:
                    // Shift binds looser than multiplication, so the threshold is (16 * 7) << 8 =
                    // 28672. A fall of more than 112 pixels below baseY plays the heavy landing.
                    if (posY - this.baseY > 16 * moveRange << 8) {
                        this.playAnim(GameData.anims[10][1]);
                    } else {
                        this.playAnim(GameData.anims[10][0]);
                    }
                    break;
                case 11:
                    this.playAnim(GameData.anims[11][0]);
                    break;
                case 12:
                    this.playAnim(GameData.anims[12][0]);
                    break;
                case 13:
                    this.playAnim(GameData.anims[13][0]);
                    break;
                case 14:
                    this.playAnim(GameData.anims[14][0]);
                    break;
            }
        }
        return true;
    }

    /**
     * Returns key mask 8 or 4 relative to the hero's orientation, asking for forward when the
     * argument is true. The XOR with hasFlag(-2147483647) swaps the answer: forward is 8 when that
     * flag is clear and 4 when it is set. castSkillEffect pairs 4 with negative velX and 8 with
     * positive velX.
     */
    public final int facingBits(boolean forward) {
        if (forward ^ this.hasFlag(-2147483647)) {
            return 8;
        }
        return 4;
    }

    /**
     * Same mapping for the second key pair: forward is 64 when hasFlag(-2147483647) is false and
     * 32 when it is true. tryJump and tryDoubleJump use it for angled jumps.
     */
    public final int altFacingBits(boolean forward) {
        if (forward != this.hasFlag(-2147483647)) {
            return 64;
        }
        return 32;
    }

    /**
     * A hit that the base class accepts starts 12 frames of recoverTimer. draw skips the odd
     * frames of it, and applyAreaHit passes over actors whose timer is running.
     */
    public final boolean hurt(int damage) {
        if (super.hurt(damage)) {
            this.recoverTimer = 12;
            return true;
        }
        return false;
    }

    /**
     * advanceCombo runs before the state handler on every frame, so a combo press made during an
     * attack animation is recorded before attackState asks fireCombo for the next step.
     */
    private void dispatchState() {
        advanceCombo();
        switch (this.state) {
            case 0:
                idleState();
                return;
            case 1:
                return;
            case 2:
                walkState();
                return;
            case 3:
                attackState();
                return;
            case 4:
                deathState();
                break;
            case 5:
                recoverState();
                return;
            case 6:
                jumpState();
                return;
            case 9:
                crouchState();
                return;
            case 10:
                landState();
                return;
            case 11:
                return;
            case 12:
                // States 12 and 13 reset recoverTimer to 2 on every frame. Because 2 is even, draw
                // keeps the sprite visible while the timer still counts as running.
                this.recoverTimer = 2;
                endAction();
                return;
            case 13:
                this.recoverTimer = 2;
                castSkillEffect();
                return;
            case 14:
                switchHeroState();
                return;
            default:
                return;
        }
    }

    /**
     * Death ends when the death animation sets animation flag 4, the end flag the other handlers
     * also test. doUpdate clears exitRequested each frame, so this sets it again on every later
     * frame.
     */
    private void deathState() {
        if (this.animIndex == GameData.anims[4][0]) {
            if (this.animation.hasFlag(4)) {
                exitRequested = true;
            }
        }
    }

    /**
     * Starts walking while the forward key is held or pressed.
     */
    private boolean tryWalk() {
        if (InputState.isHeld(this.facingBits(true)) || InputState.isPressed(this.facingBits(true))) {
            this.playAction(2, -1, true);
            return true;
        }
        return false;
    }

    /**
     * Turns the hero around while the backward key is held or pressed. It only flips and leaves
     * the state unchanged.
     */
    private boolean tryTurn() {
        if (InputState.isHeld(this.facingBits(false)) || InputState.isPressed(this.facingBits(false))) {
            this.flip();
            return true;
        }
        return false;
    }

    /**
     * Key 1 gives a straight jump with its default animation. The forward angled key gives a
     * sideways jump with anims[6][3], and the backward angled key flips first so the same sideways
     * jump heads the other way.
     */
    private void tryJump() {
        if (InputState.isPressed(1) || InputState.isHeld(1)) {
            this.playAction(6, -1, true);
        } else if (InputState.isPressed(this.altFacingBits(true)) || InputState.isHeld(this.altFacingBits(true))) {
            this.playAction(6, -1, false);
            this.playAnim(GameData.anims[6][3]);
        } else if (InputState.isPressed(this.altFacingBits(false)) || InputState.isHeld(this.altFacingBits(false))) {
            this.flip();
            this.playAction(6, -1, false);
            this.playAnim(GameData.anims[6][3]);
        }
    }

    /**
     * Key 2 starts a crouch through action 9.
     */
    private boolean tryCrouch() {
        if (InputState.isPressed(2) || InputState.isHeld(2)) {
            this.playAction(9, -1, true);
            return true;
        }
        return false;
    }

    // 技能3一次射出的箭数: 随技能等级增加
    public final int projectileCount() {
        return this.skillSlots[2].getLevel();
    }

    /**
     * Most handlers check this first. With no floor beneath, the hero becomes airborne in state 6
     * with the falling animation. A crouching hero standing on map tile 17 just below the feet
     * also drops when pressing key 2: posY moves down 4096 units (16 << 8, one 16-pixel tile) and
     * the fall starts.
     */
    private boolean tryFall() {
        if (!this.floorBlocked) {
            this.moving = true;
            this.setState(6);
            this.playAnim(GameData.anims[6][2]);
            return true;
        }
        // Tiles are 16 pixels, and ty looks one pixel below posY. Example: posX = 200 << 8 and
        // posY = 95 << 8 give tile (12, 6).
        int tx = (this.posX >> 8) / 16;
        int ty = ((this.posY >> 8) + 1) / 16;
        if (this.state == 9
                && MainCanvas.mapManager.map.tileAt(tx, ty) == 17) {
            if (InputState.isPressed(2)) {
                this.floorBlocked = false;
                this.posY += 4096;
                this.moving = true;
                this.setState(6);
                this.playAnim(GameData.anims[6][2]);
                return true;
            }
        }
        return false;
    }

    private void drawEffect2(Graphics g) {
        if (effectAnim2 != null) {
            effectAnim2.setPosition(this.posX >> 8, this.posY >> 8);
            effectAnim2.drawMode = 1;
            effectAnim2.draw(g, null);
            effectAnim2.update();
            if (effectAnim2.hasFlag(4)) {
                effectAnim2.release();
                effectAnim2 = null;
            }
        }
    }

    private boolean noAction() {
        return false;
    }

    /**
     * Each magic key belongs to a skill slot: 1024 to slot 0, 16 to slot 1 and 2048 to slot 2. The
     * cost is column 9 of that slot's SkillTable.skillData row and is compared with stats[2].
     * Slots 1 and 2 also need Battle.switches[47] and [48] set to 1. The cost is spent only when a
     * skill starts; the hero then enters state 13 and castSkillEffect runs it.
     */
    private boolean tryMagic() {
        if (InputState.isPressed(2048)
                || InputState.isPressed(1024)
                || InputState.isPressed(16)) {
            short cost = 0;
            if (InputState.isPressed(1024)) {
                cost = SkillTable.skillData[this.skillSlots[0].getType()][9];
            } else if (InputState.isPressed(16)) {
                cost = SkillTable.skillData[this.skillSlots[1].getType()][9];
            } else if (InputState.isPressed(2048)) {
                cost = SkillTable.skillData[this.skillSlots[2].getType()][9];
            }

            if (this.stats[2] >= cost) {
                boolean valid = false;
                if (InputState.isPressed(1024)) {
                    this.playAnim(GameData.anims[12][0]);
                    valid = true;
                } else if (InputState.isPressed(16) && Battle.switches[47] == 1) {
                    this.playAnim(GameData.anims[13][0]);
                    valid = true;
                } else if (InputState.isPressed(2048) && Battle.switches[48] == 1) {
                    this.playAnim(GameData.anims[13][1]);
                    valid = true;
                }
                if (valid) {
                    this.stats[2] -= cost;
                    this.playAction(13, -1, false);
                    this.showCastEffect = true;
                }
                return valid;
            } else {
                // The floating text reads "not enough magic" and appears when stats[2] is below
                // the cost.
                this.addFloatText(0, "魔法不足", (byte) 1);
                return false;
            }
        }
        return false;
    }

    /**
     * The order of checks sets priority: falling beats magic, and magic beats attack. Turning,
     * crouching, jumping and walking are tried only while the plain standing animation shows, so
     * they never cut into other idle animations.
     */
    private void idleState() {
        int idleStand = GameData.anims[0][0];

        if (this.tryFall()) {//状态切换检测一概返回
            return;
        } else if (this.tryMagic()) {
            return;
        } else if (this.tryAttack()) {
            return;
        } else if (this.noAction()) {
            return;
        } else {
            if (this.animIndex == idleStand) {
                if (this.tryTurn()) {
                } else if (this.tryCrouch()) {
                } else {
                    this.tryJump();
                    this.tryWalk();
                }
            }
        }

        // Changing hero needs Battle.switches[22] set to 1 and key 256. MainCanvas flag 1 decides
        // whether the current place allows it; otherwise a floating text refuses ("cannot switch
        // hero here"). Action 14 then passes control to switchHeroState.
        if (Battle.switches[22] == 1) {
            if (InputState.isPressed(256)
                || InputState.isPressed(256)) {
                if (MainCanvas.hasFlag((byte) 1)) {
                    playAction(14, -1, true);
                } else {
                    addFloatText(0, "不能在此切换主角", (byte) 1);
                }
            }
        }
    }

    /**
     * Walks the switch sequence from one animation end to the next. anims[14][0] leads to
     * switchSuit toward (stats[37] + 1) % 2, so hero 1 becomes 0 and hero 0 becomes 1. Suit 1
     * enters with anims[15][0]; suit 0 enters with anims[9][0] and then anims[9][1]. Each path
     * ends in idle. Tile clipping and enemy behaviour are suspended on each of these frames, and
     * doUpdate restores both at the start of the next.
     */
    private void switchHeroState() {
        boolean animEnd;
        MapRenderer.clipTiles = false;
        EnemyBehavior.paused = true;
        animEnd = this.animation.hasFlag(4);
        if (this.animIndex == GameData.anims[14][0]) {
            if (animEnd) {
                this.switchSuit((this.stats[37] + 1) % 2, true);
            }
        } else if (this.animIndex == GameData.anims[15][0]) {
            if (animEnd) {
                this.playAction(0, -1, true);
            }
        } else if (this.animIndex == GameData.anims[9][0]) {
            //switch hero
            if (animEnd) {
                this.playAnim(GameData.anims[9][1]);
            }
        } else if (this.animIndex == GameData.anims[9][1]) {
            if (animEnd) {
                this.playAction(0, -1, true);
            }
        }
    }

    /**
     * actionTimer counts walking frames. When forward is released, a walk of more than 8 frames
     * plays the stop animation and resets the counter, while a shorter one returns straight to
     * idle. Example: with actionTimer at 10, 10 > 8, so stopWalk plays.
     */
    private void walkState() {
        this.actionTimer++;
        int walk = GameData.anims[2][0];
        int stopWalk = GameData.anims[2][1];
        if (this.tryFall()) {
        } else if (this.tryMagic()) {
        } else if (this.tryAttack()) {
        } else if (this.tryCrouch()) {
        } else if (this.noAction()) {
        } else {
            if (this.animIndex == walk) {
                if (!InputState.isHeld(this.facingBits(true))) {
                    if (this.actionTimer > 8) {
                        this.actionTimer = 0;
                        this.playAnim(stopWalk);
                    } else {
                        this.playAction(0, -1, true);
                    }

                } else {
                    this.tryJump();
                }
            } else if (this.animIndex == stopWalk) {
                // During the stop animation, a backward press flips the hero and ends the stop at
                // once.
                if (!tryTurn()) {
                    if (this.animation.hasFlag(4)) {
                        this.playAction(0, -1, true);
                    }
                } else {
                    this.playAction(0, -1, true);
                }
            }
        }
    }

    /**
     * In a crouch, key 1 means stand up. InputState.clear drops the press so later checks no
     * longer see it.
     */
    private boolean tryStandUp() {
        if (InputState.isPressed(1)) {
            this.playAnim(GameData.anims[9][1]);
            InputState.clear();
            return true;
        }
        return false;
    }

    /**
     * The crouch has sub-states told apart by animIndex: an entry buffer, the held pose, the
     * stand-up release, a forward follow move, the hurt flap that onDamaged starts, and crouch
     * attacks from rsc to rsc + 2. Each returns to the held pose, except the release, which ends
     * in idle.
     */
    private void crouchState() {
        int idle = GameData.anims[9][0];
        int release = GameData.anims[9][1];
        int buffer = GameData.anims[9][2];
        int follow = GameData.anims[9][3];
        int flap = GameData.anims[9][4];
        int rsc = GameData.anims[9][5];
        Equipment et;
        if (this.tryFall()) {
        } else if (this.animIndex == buffer) {
            if (this.animation.hasFlag(4)) {
                this.playAnim(idle);
            }
        } else if (this.animIndex == release) {
            if (this.animation.hasFlag(4)) {
                this.playAction(0, -1, true);
            }
        } else if (this.animIndex == idle) {
            if (!tryStandUp()) {
                if (InputState.isPressed(16384)) {
                    et = (Equipment) this.equipMap.get(this.stats[20] + "");
                    // A weapon whose name starts with 寒冰弓 (ice bow) or 火焰棍 (fire staff) uses the
                    // second crouch attack, rsc + 1, which hero 0 turns into a projectile below.
                    if (et != null && (et.getName().startsWith("寒冰弓") || et.getName().startsWith("火焰棍"))) {
                        this.playAnim(rsc + 1);
                    } else {
                        this.playAnim(rsc);
                    }
                } else if (InputState.isPressed(this.facingBits(false))) {
                    this.flip();
                } else {
                    // Only hero 0 has the forward follow move out of the crouch.
                    if (!this.isFirstHero()) {
                    } else {
                        if (InputState.isPressed(this.facingBits(true)) || InputState.isHeld(this.facingBits(true))) {
                            this.playAnim(follow);
                        }
                    }
                }
            }
        } else if (this.animIndex == follow) {
            if (this.animation.hasFlag(4)) {
                this.playAnim(idle);
            }
            this.applyAreaHit();
        } else if (this.animIndex == flap) {
            if (this.animation.hasFlag(4)) {
                this.playAnim(idle);
            }
        } else if (this.animIndex == rsc
                || this.animIndex == rsc + 1
                || this.animIndex == rsc + 2) {
            if (this.animation.hasFlag(4)) {
                this.playAnim(idle);
            }
            // For hero 0, the rsc + 1 attack spawns a projectile on its hit frame. Every other
            // crouch attack hits by area.
            if (this.stats[37] == 0 && this.animIndex == rsc + 1) {
                this.spawnProjectile();
            } else {
                this.applyAreaHit();
            }
        }
    }

    public final boolean isFirstHero() {
        if (this.stats[37] == 0) {
            return true;
        }
        return false;
    }

    /**
     * Key 16384, held or pressed, enters state 3. A 寒冰弓 weapon shoots with anims[3][4], a 火焰棍
     * starts combo chain 1, and any other weapon, or none, starts chain 0. The advanceCombo and
     * fireCombo pair then plays the first step at once. Hero 1 also has a forward tap move,
     * anims[16][0], which applyAreaHit uses to strike behaviour-301 objects.
     */
    private boolean tryAttack() {
        if (InputState.isPressed(16384) || InputState.isHeld(16384)) {
            this.setState(3);
            Equipment et = (Equipment) this.equipMap.get(this.stats[20] + "");
            if (et != null && et.getName().startsWith("寒冰弓")) {
                this.playAnim(GameData.anims[3][4]);
            } else if (et != null && et.getName().startsWith("火焰棍")) {
                this.startCombo(2);
                this.advanceCombo();
                this.fireCombo();
            } else {
                this.startCombo(1);
                this.advanceCombo();
                this.fireCombo();
            }
            return true;
        } else if (this.stats[37] == 1) {
            if (InputState.isTapped(this.facingBits(true))) {
                this.setState(3);
                this.playAnim(GameData.anims[16][0]);
                return true;
            }
        }
        return false;
    }

    /**
     * The shot animation spawns projectiles only for hero 0. Every other attack waits for its
     * animation to end, asks fireCombo for the next step and returns to idle when none fires. The
     * hit mark 1073807360 that applyAreaHit set is cleared at that moment, so each step must land
     * its own hit to allow the next one.
     */
    private void attackState() {
        int shot = GameData.anims[3][4];
        if (this.tryFall()) {
        } else {
            this.equipMap.get(this.stats[20] + "");
            if (this.stats[37] == 0 && this.animIndex == shot) {
                this.spawnProjectile();
                if (this.animation.hasFlag(4)) {
                    this.playAction(0, -1, true);
                }
            } else {
                if (this.animation.hasFlag(4)) {
                    if (!fireCombo()) {
                        this.playAction(0, -1, true);
                    }
                    this.clearFlags(1073807360);
                }
                this.applyAreaHit();
            }
        }
    }

    /**
     * On hit frames only, fires one projectile of actor type getAttr(16399) from the top-left
     * corner of box 2, facing the hero's way. The whole stats array is copied into it, so the shot
     * carries the hero's values, and its counter EnemyBehavior.heroShotSlot is set to 1.
     */
    public final void spawnProjectile() {
        Actor projectile;
        if (!this.isHitFrame()) {
            return;
        } else {
            this.getBoxWorld(2, Actor.boxA);
            if ((projectile = Actor.spawnActor(this.getAttr(16399),
                    Actor.boxA[0] << 8,
                    Actor.boxA[1] << 8,
                    this.getFacing() == -1)) != null) {
                System.arraycopy(this.stats, 0, projectile.stats, 0, this.stats.length);
                projectile.playAnim(9);
                projectile.counters[EnemyBehavior.heroShotSlot] = 1;
            }
        }
    }

    /**
     * Resolves an active skill in state 13. For hero 0, anims[13][1] fans out projectileCount
     * shots and anims[13][0] drops one shot from the top of the view; other animations hit by
     * area. Hero 1 hits by area and may steer the anims[12][0] skill left or right. The skill ends
     * with its animation, which also zeroes recoverTimer.
     */
    private void castSkillEffect() {
        int count;
        Actor[] spawned;
        int unitX;
        int angleStep;
        int angle;
        MapRenderer.clipTiles = false;
        Actor projectile;
        if (this.tryFall()) {
            return;
        }
        if (this.stats[37] == 0) {
            if (this.isHitFrame()) {
                this.getBoxWorld(2, Actor.boxA);
                if (this.animIndex == GameData.anims[13][0x01]) {
                    count = this.projectileCount();
                    // Shots are spaced evenly down box 2, and their angles spread over 60 units in
                    // total. With one shot both steps are 0, which also avoids a division by zero.
                    // Example: 3 shots and a box 30 pixels tall give spacing 15 and angle step 30,
                    // so y offsets are 0, 15 and 30 and angles are 226, 0 and 30 after % 256.
                    unitX = count > 1 ? (Actor.boxA[3] - Actor.boxA[1]) / (count - 1) : 0;
                    angleStep = count > 1 ? 60 / (count - 1) : 0;
                    spawned = new Actor[count];
                    for (int i = 0; i < spawned.length; i++) {
                        projectile = Actor.spawnActor(this.getAttr(16399),
                                Actor.boxA[0] << 8,
                                (Actor.boxA[1] + unitX * i) << 8,
                                this.getFacing() == -1);
                        spawned[i] = projectile;
                        if (projectile != null) {
                            projectile.playAnim(GameUtils.randomInt(0, 3));
                            System.arraycopy(this.stats, 0, projectile.stats, 0, this.stats.length);
                            projectile.stats[4] = this.skillSlots[2].effect[4];
                            projectile.counters[EnemyBehavior.heroShotSlot] = 1;
                            projectile.drawDepth = 100;
                            // Velocity and the white flash are set only for a fan of more than one
                            // shot; a single shot keeps the velocity it spawned with.
                            if (spawned.length > 1) {
                                angle = (226 + angleStep * i) % 256;
                                // The scaleByCos result is shifted into fixed point and multiplied
                                // by getFacing, so the fan mirrors when the hero faces the other
                                // way.
                                projectile.velX = (GameUtils.scaleByCos(17, angle) << 8) * this.getFacing();
                                projectile.velY = GameUtils.scaleBySin(17, angle) << 8;
                                MainCanvas.flashTimer = 1;
                                MainCanvas.flashPeriod = 2;//屏幕闪一下
                                MainCanvas.flashColor = 0xffffff;
                            }
                        }
                    }
                } else {
                    if (this.animIndex == GameData.anims[13][0x00]) {
                        if ((projectile = Actor.spawnActor(this.getAttr(16399),
                                Camera.offsetX << 8,
                                Camera.offsetY << 8,
                                false)) != null) {
                            projectile.playAnim(GameUtils.randomInt(11, 14));
                            this.getBoxWorld(2, Actor.boxA);
                            projectile.posX = Actor.boxA[0] << 8;
                            // The shot starts at box 2's x and at the top of the camera view, but
                            // never above y = 10 pixels. x is held between 25 pixels and the map
                            // width minus 25. Shift binds looser than subtraction, so the upper
                            // bound is (width - 25) << 8.
                            projectile.posY = Math.max(Camera.posY << 8, 10 << 8);
                            if (projectile.posX < 25 << 8) {
                                projectile.posX = 25 << 8;
                            } else if (projectile.posX >= MainCanvas.mapManager.map.width - 25 << 8) {
                                projectile.posX = MainCanvas.mapManager.map.width - 25 << 8;
                            }
                            System.arraycopy(this.stats, 0, projectile.stats, 0, this.stats.length);
                            projectile.stats[4] = this.skillSlots[1].effect[4];
                            projectile.counters[EnemyBehavior.heroShotSlot] = 1;
                            projectile.drawDepth = 100;
                        }
                    } else {
                        this.applyAreaHit();
                    }
                }
            }
        } else {
            // Only while anims[12][0] plays can keys 4 and 8 set velX to -1280 or 1280, which is 5
            // << 8.
            if (this.animIndex == GameData.anims[12][0x00]) {
                if (InputState.isPressed(4) || InputState.isHeld(4)) {
                    velX = -1280;
                } else if (InputState.isPressed(8) || InputState.isHeld(8)) {
                    velX = 1280;
                }
            }
            this.applyAreaHit();
        }
        if (this.animation.hasFlag(4)) {
            this.playAction(0, -1, true);
            this.recoverTimer = 0;
        }
    }

    private void recoverState() {
        if (this.animation.hasFlag(4)) {
            this.playAction(0, -1, true);
        }
    }

    /**
     * Reacts to mark 1074790400, the same mark applyAreaHit puts on actors it strikes. If stats[0]
     * is at or below 0, the hero dies. Airborne and crouching heroes play their own hurt
     * animations and keep their state. Any other state becomes recovery, skipping the animation
     * when hitReacted is already set. Both the mark and hitReacted are cleared, so each hit is
     * handled once.
     */
    public final void onDamaged() {
        if (this.hasFlag(1074790400)) {
            if (this.stats[0] <= 0) {
                this.setState(4);
                this.playAnim(GameData.anims[4][0]);
            } else if (this.state == 6) {
                this.playAnim(GameData.anims[6][9]);
            } else if (this.state == 9) {
                this.playAnim(GameData.anims[9][4]);
            } else {
                this.setState(5);
                if (!this.hitReacted) {
                    this.playAnim(GameData.anims[5][0]);
                }
            }
            this.clearFlags(1074790400);
            this.hitReacted = false;
        }
    }

    /**
     * Gives a variable jump height. While falling, accY steps up by 256 until it equals 768. While
     * still rising within the first 4 * Config.frameScale() frames of actionTimer, the matching
     * keys push velY up by 256: the jump key for the straight jump, or the angled key or forward
     * plus jump for the side jump. Without them, half of accY is added instead, cutting the rise
     * short.
     */
    private void updateJumpHeight() {
        if (velY > 0) {
            accY = accY == 768 ? 768 : accY + 256;
        }
        if (velY <= 0 && this.actionTimer < 4 * Config.frameScale()) {
            if (this.animIndex == GameData.anims[6][0x01]) {
                if (InputState.isHeld(1)) {
                    velY -= 256;
                    return;
                }
                velY += accY >> 1;
                return;
            }
            if (this.animIndex == GameData.anims[6][0x03]) {
                if (InputState.isHeld(this.altFacingBits(true))
                        || InputState.isHeld(this.facingBits(true)) && InputState.isHeld(1)) {
                    velY -= 256;
                    return;
                }
                velY += accY >> 1;
            }
        }
    }

    /**
     * Starts an air attack only when none of anims[3][3], [3][7] or [3][11] is already playing.
     * Key 16384 then starts anims[3][7] for a 寒冰弓 or 火焰棍 and anims[3][3] otherwise, after clearing
     * flag set 1077936128.
     */
    private boolean tryAirAttack() {
        int second = GameData.anims[3][3];
        int third = GameData.anims[3][7];
        int fourth = GameData.anims[3][11];
        if (this.animIndex != second
                && this.animIndex != third
                && this.animIndex != fourth) {
            if (InputState.isPressed(16384)) {
                this.clearFlags(1077936128);
                Equipment et = (Equipment) this.equipMap.get(this.stats[20] + "");
                if (et != null && (et.getName().startsWith("寒冰弓") || et.getName().startsWith("火焰棍"))) {
                    this.playAnim(third);
                } else {
                    this.playAnim(second);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * The extra jump belongs to hero 0 only and works once per stay in the air through
     * actionLatched. Key 1 gives the high jump anims[6][6] at any point. The angled keys give the
     * flip jump anims[6][5] only while already moving; the backward one flips after the animation
     * starts.
     */
    private void tryDoubleJump() {
        if (InputState.isPressed(1) && this.isFirstHero() && !actionLatched) {
            actionLatched = true;
            this.playAction(6, -1, false);
            this.playAnim(GameData.anims[6][6]);
            return;
        }
        if (!actionLatched && this.moving) {
            if (InputState.isPressed(this.altFacingBits(true)) && this.isFirstHero()) {
                actionLatched = true;
                this.playAction(6, -1, false);
                this.playAnim(GameData.anims[6][5]);
                return;
            } else if (InputState.isPressed(this.altFacingBits(false)) && this.isFirstHero()) {
                actionLatched = true;
                this.playAction(6, -1, false);
                this.playAnim(GameData.anims[6][5]);
                this.flip();
                return;
            }
        }
    }

    /**
     * A backward press flips the hero in the air, except during anims[3][3]. Holding forward sets
     * velX to getFacing() * 2048, which is 8 << 8 in the same fixed-point scale as posX.
     */
    private void updateFacing() {
        int first = GameData.anims[3][0x03];
        if (InputState.isPressed(this.facingBits(false))) {
            if (this.animIndex != first) {
                this.flip();
            }
        }

        if (InputState.isPressed(this.facingBits(true))
                || InputState.isHeld(this.facingBits(true))) {
            this.velX = this.getFacing() * 2048;
        }
    }

    /**
     * Runs the airborne sub-states; updateAirborne handles landing and air controls first. The
     * rising animations switch to their falling ones once velY stops being negative. The air
     * attack returns to falling when it ends, and the air hurt animation from onDamaged only waits
     * for landing.
     */
    private void jumpState() {
        int jumpUp = GameData.anims[6][1];
        int jumpFall = GameData.anims[6][2];
        int airAttack = GameData.anims[3][3];
        int jumpSide = GameData.anims[6][3];
        int jumpHigh = GameData.anims[6][6];
        int jumpLand = GameData.anims[6][4];
        int jumpFlip = GameData.anims[6][5];
        int airHurt = GameData.anims[6][9];
        if (this.updateAirborne()) {
        } else if (this.animIndex == jumpUp) {
            if (this.animIndex != GameData.anims[6][0]) {
                this.moving = true;
            }
            if (this.velY >= 0) {
                this.clearFlags(1077936128);
                this.playAnim(jumpFall);
            }
        } else if (this.animIndex == jumpSide
                || this.animIndex == jumpHigh
                || this.animIndex == jumpFlip) {
            if (this.animIndex != GameData.anims[6][0]) {
                this.moving = true;
            }
            if (this.velY >= 0) {
                this.clearFlags(1077936128);
                this.animation.clearFlag(8);
                this.playAnim(jumpLand);
            }
        } else if (this.animIndex == airAttack
                || this.animIndex == airAttack + 1
                || this.animIndex == airAttack + 2) {
            if (this.stats[37] == 0 && this.animIndex == airAttack + 1) {
                this.spawnProjectile();
            } else {
                this.applyAreaHit();
            }
            if (this.animation.hasFlag(4)) {
                this.clearFlags(1077936128);
                this.playAnim(jumpFall);
            }
        } else if (this.animIndex == airHurt) {
            this.tryLand();
        }
    }

    /**
     * Landing clears the extra-jump latch and enters state 10, where playAction picks the landing
     * animation from the fall height.
     */
    private boolean tryLand() {
        if (this.floorBlocked) {
            actionLatched = false;
            this.moving = false;
            this.playAction(10, -1, true);
            return true;
        }
        return false;
    }

    /**
     * Returns true only when the hero landed this frame, telling jumpState to skip its animation
     * checks. While airborne and not starting an air attack, the extra jump, facing and
     * jump-height controls run, in that order.
     */
    private boolean updateAirborne() {
        if (this.moving) {
            if (this.tryLand()) {
                return true;
            }
            if (!this.tryAirAttack()) {
                this.tryDoubleJump();
                this.updateFacing();
                this.updateJumpHeight();
            }
            if (velY > 0 || !this.floorBlocked) {
            } else {
                velY = 0;
            }
        }
        return false;
    }

    /**
     * An attack can cancel the landing. Otherwise, when the landing ends, backward turns the hero,
     * forward walks, and anything else leads to idle.
     */
    private void landState() {
        if (tryAttack()) {
            return;
        }
        if (this.animation.hasFlag(4)) {
            this.tryTurn();
            if (!this.tryWalk()) {
                this.playAction(0, -1, true);
            }
        }
    }

    private void endAction() {
        if (this.animation.hasFlag(4)) {
            this.playAction(0, -1, true);
        }
    }

    /**
     * Begins a new combo with the chains in the slot bit mask (-1 means all), at step 0 with 12
     * frames of polling. It plays nothing itself: advanceCombo must choose a chain and fireCombo
     * must play it.
     */
    public final void startCombo(int slot) {
        this.comboTimer = 12;
        activeSlot = -1;
        pendingMask = 0;
        if (slot == -1) {
            pendingMask = -1;
        } else {
            pendingMask |= slot;
        }
        comboStep = 0;
    }

    /**
     * On each polling frame, picks the first enabled chain whose key for comboStep is pressed.
     * Other enabled chains are dropped if their key is not also pressed or if they are on their
     * last step. Setting comboTimer to -1 then ends polling. Example: pendingMask 1, comboStep 1
     * and 16384 pressed select chain 0.
     */
    public final void advanceCombo() {
        if (this.comboTimer <= 0) {
            return;
        }
        this.comboTimer--;
        for (int i = 0; i < slotCount; i++) {
            if ((pendingMask & 1 << i) != 0
                    && InputState.isPressed(keyMasks[i][comboStep])) {
                activeSlot = i;
                for (int j = 0; j < slotCount; j++) {
                    if (i != j
                            && (pendingMask & 1 << j) != 0
                            && (!InputState.isPressed(keyMasks[j][comboStep])
                                || comboStep >= keyMasks[j].length - 1)) {
                        pendingMask &= ~(1 << j);
                    }
                }
                this.comboTimer = -1;
                break;
            }
        }
    }

    /**
     * Plays the chosen chain's animation for comboStep when this is the first step or the last
     * step landed a hit (mark 1073807360). It then restarts 12 frames of polling and moves to the
     * next step. When the row is used up, the chain's bit is cleared, so advanceCombo no longer
     * reads that row beyond its end. Example: chain 0 at step 2 plays 20, comboStep becomes 3 and
     * bit 0 is cleared.
     */
    public final boolean fireCombo() {
        if (activeSlot < 0) {
            return false;
        }
        if (this.hasFlag(1073807360) || comboStep == 0) {
            this.playAnim(actionIds[activeSlot][comboStep]);
            this.comboTimer = 12;
            comboStep++;
            if (comboStep >= actionIds[activeSlot].length) {
                pendingMask &= ~(1 << activeSlot);
            }
            activeSlot = -1;
            return true;
        }
        return false;
    }

    /**
     * Strikes by area on hit frames, but only when box 2 has both width and height; actors are
     * walked through the MainCanvas linked list. Objects get 1074790400 by behaviour id: 301 only
     * from hero 1's anims[16][0] and while their animIndex is 0, 406 while animIndex is 0, 303
     * only with a 火焰棍 weapon, and 306 on any overlap. Actors with type flag bit 0 that are alive,
     * not recovering and carrying -2147483640 then take a hit.
     */
    private void applyAreaHit() {
        this.getBoxWorld(2, Actor.boxA);
        if (Actor.boxA[0] == Actor.boxA[2] || Actor.boxA[1] == Actor.boxA[3]) {
            return;
        }
        if (!this.isHitFrame()) {
            return;
        }
        Actor other = null;
        for (int candidate = MainCanvas.actorHead; candidate != -1; candidate = MainCanvas.actorNext[candidate]) {
            other = MainCanvas.actors[candidate];
            if (ActorTypes.behaviors[other.classId] == 301) {
                if (other.animIndex == 0 && this.hitBoxOverlaps(other)) {
                    if (this.stats[37] == 1 && this.animIndex == GameData.anims[16][0x00]) {
                        other.addFlags(1074790400);
                    }
                }
            } else if (ActorTypes.behaviors[other.classId] == 406) {
                if (other.animIndex == 0) {
                    if (this.hitBoxOverlaps(other)) {
                        other.addFlags(1074790400);
                    }
                }
            } else if (ActorTypes.behaviors[other.classId] == 303) {
                Equipment et = (Equipment) this.equipMap.get(this.stats[20] + "");
                if (et != null && et.getName().startsWith("火焰棍")) {
                    if (this.hitBoxOverlaps(other)) {
                        other.addFlags(1074790400);
                    }
                }
            } else if (ActorTypes.behaviors[other.classId] == 306) {
                if (this.hitBoxOverlaps(other)) {
                    other.addFlags(1074790400);
                }
            }
            if ((ActorTypes.typeFlags[other.classId] & 0x01) != 0
                    && !(other.stats[0] <= 0 || other.recoverTimer > 0)) {
                if (other.hasFlag(-2147483640)) {
                    if (this.hitBoxOverlaps(other)) {
                        // Marking the hero lets fireCombo play the next combo step. The struck
                        // actor receives 1082130432, and hero 1's anims[13][0] also applies effect
                        // 1 through tryInflictEffect.
                        this.addFlags(1073807360);
                        holdOwnHit();
                        other.addFlags(1082130432);
                        if (this.stats[37] == 1
                                && this.animIndex == GameData.anims[13][0]) {
                            tryInflictEffect(other, 1);
                        }
                        // The result of captureHit picks the spark animation: randomInt(0, 6) when
                        // false and randomInt(8, 9) when true.
                        boolean hit = other.captureHit(this);
                        other.getBoxWorld(1, Actor.boxA);
                        Actor spark = null;
                        if (this.getAttr(16400) >= 0) {
                            // The spark is spawned only when getAttr(16400) is not negative. (a +
                            // b) << 7 equals ((a + b) / 2) << 8 without losing the half pixel, so
                            // the spark is centred on the struck actor's box 1. Example: x from
                            // 100 to 120 gives 220 << 7 = 110 << 8.
                            spark = Actor.spawnActor(this.getAttr(16400),
                                    Actor.boxA[0] + Actor.boxA[2] << 7,
                                    Actor.boxA[3] + Actor.boxA[1] << 7,
                                    this.getFacing() == -1);
                        }
                        if (spark != null) {
                            spark.drawDepth = 100;
                            if (!hit) {
                                spark.playAnim(GameUtils.randomInt(0, 6));
                            } else {
                                spark.playAnim(GameUtils.randomInt(8, 9));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs the contact pass against every actor with type flag 32. pendingX is added to velX
     * before each test and subtracted again, after checkTargetContact, when onContact reports
     * contact.
     */
    public final void onTick() {
        for (int candidate = MainCanvas.actorHead; candidate != -1; candidate = MainCanvas.actorNext[candidate]) {
            Actor other;
            if ((other = MainCanvas.actors[candidate]).hasTypeFlag(32)) {
                if (this.pendingX != 0) {
                    this.velX += this.pendingX;
                }

                if (other != this && this.onContact(other)) {
                    this.checkTargetContact();
                    if (this.pendingX != 0) {
                        this.velX -= this.pendingX;
                    }
                }
            }
        }
    }

    /**
     * Latches a contact target for behaviours 301, 601 and 305. An existing target is kept while
     * both box 1 rectangles intersect; once they separate it is released and blockMask is cleared.
     * A new target is taken when collisionSides reports a side in the mask: 0xC for 301 and 601,
     * and for 305 the value 2 when its animIndex is 1, else 12. Other behaviours report contact
     * only when they are already the target.
     */
    public final boolean onContact(Actor other) {
        switch (ActorTypes.behaviors[other.classId]) {
            case 301:
            case 601:
                if (this.target == other
                            && this.target != null) {
                        this.target.getBoxWorld(1, Actor.boxA);
                        this.getBoxWorld(1, Actor.boxB);
                        if (this.target != other
                                || GameUtils.rectsIntersect(Actor.boxA, Actor.boxB)) {
                            break;
                        }
                        this.blockMask = 0;
                        this.target = null;
                        return false;
                    }
                int sides = this.collisionSides(other, 15);
                if ((sides & 0xC) != 0) {
                    this.blockMask = sides;
                    this.target = other;
                    return true;
                }
                break;
            case 305:
                if (this.target == other
                            && this.target != null){
                        this.target.getBoxWorld(1, Actor.boxA);
                        this.getBoxWorld(1, Actor.boxB);
                        if (this.target != other
                                || GameUtils.rectsIntersect(Actor.boxA, Actor.boxB)) {
                            break;
                        }
                        this.blockMask = 0;
                        this.target = null;
                        return false;
                    }
                int mask = other.animIndex == 1 ? 2 : 12;
                if (((sides = this.collisionSides(other, mask)) & mask) != 0) {
                    this.blockMask = sides;
                    this.target = other;
                    return true;
                }
                break;
        }
        return this.target == other;
    }

    private boolean noExtra() {
        return false;
    }

    /**
     * Per-frame entry point. It first resets the per-frame statics. While MainCanvas flag 0x08 is
     * set it only runs target selection. Otherwise, when the base update allows, it handles
     * hazards, one level-up, damage, the state handler and movement. Movement is skipped while
     * MainCanvas.state is 2 or 23, and updateRating runs even when the base update returns false.
     */
    public final boolean doUpdate() {
        exitRequested = false;
        MapRenderer.clipTiles = true;
        EnemyBehavior.paused = false;
        if (MainCanvas.hasFlag((byte) 0x08)) {
            this.handleSelection();
            return true;
        }
        if (noExtra()) {
            return true;
        }
        if (super.doUpdate()) {
            if (this.hazard) {
                exitRequested = true;
                return false;
            }
            // Only one level is gained per frame; a further level waits for the next frame while
            // canLevelUp still holds.
            if (this.canLevelUp()) {
                this.levelUp(this.stats[19] + 1);
            }
            // Damage is handled before dispatchState, so a hurt or death animation replaces the
            // current one before the state logic reads animIndex.
            onDamaged();
            dispatchState();
            if (MainCanvas.state == 2
                    || MainCanvas.state == 23) {
                return false;
            }
            move();
            if (Camera.clampToWorld) {
                this.clampToBounds(Camera.viewBounds);
            }
        }
        updateRating();
        return true;
    }

    /**
     * Float texts and the public animation are drawn on every frame. Unless the hero is blinking,
     * the aura, the body with suitInfo and the effect overlays follow, in that order, so the
     * overlays sit in front.
     */
    public final void draw(Graphics g) {
        if (this.animation == null) {
            return;
        }

        drawFloatTexts(g, (this.posX >> 8) - Camera.posX, (this.posY >> 8) - Camera.posY);
        drawPublicAnim(g);
        // 受伤无敌时隔帧不绘制，形成闪烁
        if (this.recoverTimer > 0 && this.recoverTimer % 2 != 0) {
        } else {
            renderAura(g);
            this.animation.setPosition(this.posX >> 8, this.posY >> 8);
            this.animation.draw(g, this.suitInfo);
            drawEffect2(g);
            renderCastEffect(g);
        }
    }

    /**
     * Plays ActorTypes.animations[54] once while statsDirty is set, centred on the hero's x at the
     * top of box 1. The Animation is kept for reuse, and its end flag 4 is cleared for the next
     * play when statsDirty goes false.
     */
    public final void renderAura(Graphics g) {
        if (this.statsDirty) {
            if (effectAnim == null
                    || effectAnim.sprite == null) {
                effectAnim = new Animation(ActorTypes.animations[54], 0, 0, 10);
            }
            this.getBoxWorld(1, Actor.boxA);
            this.effectAnim.setPosition(this.posX >> 8, Actor.boxA[1]);
            this.effectAnim.drawMode = 1;
            this.effectAnim.draw(g, null);
            this.effectAnim.update();
            if (this.effectAnim.hasFlag(4)) {
                this.effectAnim.clearFlag(4);
                this.statsDirty = false;
            }
        }
    }

    /**
     * Plays the cast flash the same way at box 2's top-left, setting EnemyBehavior.paused on every
     * frame it draws. It stops when showCastEffect is cleared at the animation end.
     */
    public final void renderCastEffect(Graphics g) {
        if (this.showCastEffect) {
            EnemyBehavior.paused = true;
            if (this.castEffect == null
                    || this.castEffect.sprite == null) {
                this.castEffect = new Animation(ActorTypes.animations[54], 0, 0, 15);
            }
            this.getBoxWorld(2, Actor.boxA);
            this.castEffect.setPosition(Actor.boxA[0], Actor.boxA[1]);
            this.castEffect.drawMode = 1;
            this.castEffect.draw(g, null);
            this.castEffect.update();
            if (this.castEffect.hasFlag(4)) {
                this.castEffect.clearFlag(4);
                this.showCastEffect = false;
            }
        }
    }

    /**
     * Adds to stats[14] and clamps the result to 0..30000. The check is done in int, so the short
     * cannot overflow first. Example: 29990 + 50 stores 30000, and 20 - 50 stores 0. It always
     * returns true.
     */
    public final boolean addEnergy(int delta) {
        short curEnergy = this.stats[14];
        if (delta + curEnergy > 30000)
        {
            this.stats[14] = 30000;
        } else if (delta + curEnergy < 0) {
            this.stats[14] = 0;
        } else {
            this.stats[14] += delta;
        }
        return true;
    }

    /**
     * Counts one more of et in data[2], gives it the next id from itemSerial and stores it under
     * that id's string.
     */
    public final boolean addEquip(Equipment et) {
        et.data[2]++;
        et.setId(itemSerial++ % 32767);
        equipMap.put(String.valueOf(et.getId()), et);
        System.out.println("增加装备： " + et.getName());
        return true;
    }

    /**
     * Removes quantity from data[2], and at zero or below the entry leaves equipMap. A negative id
     * or an id not in the map returns false.
     */
    public final boolean discardEquip(int id, int quantity) {
        Equipment et;
        int rest;
        if (id < 0) {
            System.out.println("error: 丢弃物品不存在");
            return false;
        } else if ((et = (Equipment) this.equipMap.get(String.valueOf(id))) != null) {
            if ((rest = et.data[2] - quantity) > 0) {
                et.data[2] = (short) rest;
            } else {
                this.equipMap.remove(String.valueOf(id));
            }
            return true;
        }
        return false;
    }

    public final boolean discardEquipItem(Equipment et, int quantity) {
        if (et == null) {
            System.out.println("error: 丢弃物品不存在,id =  ");
            return false;
        } else {
            return discardEquip(et.getId(), quantity);
        }
    }

    /**
     * Puts on an item from equipMap by id, provided the level in stats[19] reaches the item's
     * getParam(2). Slots 0..4 map to stats 20..24. An item already in the slot is taken off first,
     * so its bonuses leave before the new ones arrive. Non-zero entries of getStats are added to
     * stats index by index, and clampStats keeps the results in range.
     */
    public final boolean equipItem(int equipID) {
        Equipment et = (Equipment) this.equipMap.get(String.valueOf(equipID));
        int itemPos = -1;
        if (this.stats[19] < et.getParam(2)) {
            System.out.println("putOnEquip()->equipID=" + equipID + ", heroLevel=" + this.stats[19] + ", equipLevel=" + et.getParam(2) + ",等级不够！无法穿");
            return false;
        }
        switch (et.getSlot()) {//检查一下装备位置
            case 0:
                itemPos = 20;
                break;
            case 1:
                itemPos = 21;
                break;
            case 2:
                itemPos = 22;
                break;
            case 3:
                itemPos = 23;
                break;
            case 4:
                itemPos = 24;
                break;
        }
        // For the weapon slot, item types 0, 1 and 2 are stored in stats[34] as 0, 2 and 1; any
        // other type leaves it unchanged.
        if (itemPos == 20) {
            short type = et.getType();
            if (type == 0) {
                this.stats[34] = 0;
            } else {
                if (type == 1) {
                    this.stats[34] = 2;
                } else {
                    if (type == 2) {
                        this.stats[34] = 1;
                    }
                }
            }
        }
        if (this.stats[itemPos] != -1) {
            unequipItem(this.stats[itemPos]);
        }
        this.stats[itemPos] = (short) equipID;
        short[] tmp = et.getStats();
        for (int i = 0; i < tmp.length; i++) {
            if (tmp[i] == 0) {
            } else {
                this.stats[i] += tmp[i];
            }
        }
        this.clampStats();
        String anim = null;
        // The suit spec is a number whose thousands part is the weapon look and whose remainder is
        // the second look; example: "12034" gives 12 and 34. Hero 0 draws a 寒冰弓 in suit slot 4 and
        // other weapons in slots 2 and 3, while hero 1 uses slots 3 and 4.
        if (itemPos == 20 &&
                (anim = et.getSuitSpec()) != null && anim.length() > 0) {
            int look = Integer.parseInt(anim);//武器动画定义
            int weapon = look / 1000;
            int ring = look - weapon * 1000;
            if (this.stats[37] == 0) {
                if (et.getName().startsWith("寒冰弓")) {
                    this.setSuitSlot(0x04, weapon, 0x00);
                } else {
                    this.setSuitSlot(0x02, weapon, 0x00);
                    this.setSuitSlot(0x03, ring, 0x00);
                }
            } else {
                this.setSuitSlot(0x03, weapon, 0x00);
                this.setSuitSlot(0x04, ring, 0x00);
            }
        }
        return true;
    }

    public final boolean equipItemObject(Equipment et) {
        if (et == null) {
            return false;
        } else {
            return equipItem(et.getId());
        }
    }

    /**
     * True when the item's kind, data[1], is listed in SkillTable.suitKinds for the active hero's
     * suit id, which is column 0 of its SkillTable.heroes row.
     */
    public final boolean isSuitItem(Equipment et) {
        short etKind = et.data[1];
        short suitId = SkillTable.heroes[this.stats[37]][0];
        for (int i = 0; i < SkillTable.suitKinds[suitId].length; i++) {
            if (etKind == SkillTable.suitKinds[suitId][i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * An item counts as worn when its id is in slot 20, 21 or 24, or is the weapon kept for the
     * other hero in HeroStore.weaponId.
     */
    public final boolean isEquippedItem(Equipment et) {
        if ((et.getId() == this.stats[20]
                || et.getId() == this.stats[21]
                || et.getId() == this.stats[24]
                || et.getId() == HeroStore.weaponId))
        {
            return true;
        }
        return false;
    }

    /**
     * Reverses equipItem: it empties the slot, subtracts the bonuses and clamps. For the weapon
     * slot it also sets the suit slots equipItem writes back to look 0. An id not in equipMap
     * returns false.
     */
    public final boolean unequipItem(int equipID) {
        Equipment et;
        if ((et = (Equipment) this.equipMap.get(String.valueOf(equipID))) == null) {
            return false;
        } else {
            int itemPos = -1;
            switch (et.getSlot()) {
                case 0:
                    itemPos = 20;
                    break;
                case 1:
                    itemPos = 21;
                    break;
                case 2:
                    itemPos = 22;
                    break;
                case 3:
                    itemPos = 23;
                    break;
                case 4:
                    itemPos = 24;
                    break;
            }

            this.stats[itemPos] = -1;
            short[] tmp = et.getStats();
            for (int i = 0; i < tmp.length; i++) {
                if (tmp[i] == 0) {
                } else {
                    this.stats[i] -= tmp[i];
                }
            }

            this.clampStats();

            if (itemPos == 20) {
                if (this.stats[37] == 0)
                {
                    this.setSuitSlot(0x04, 0, 0x00);
                    this.setSuitSlot(0x02, 0, 0x00);
                    this.setSuitSlot(0x03, 0, 0x00);
                } else {
                    this.setSuitSlot(0x03, 0, 0x00);
                    this.setSuitSlot(0x04, 0, 0x00);
                }
            }
            return true;
        }
    }

    public final boolean unequipItemObject(Equipment et) {
        if (et == null) {
            return false;
        } else {
            return unequipItem(et.getId());
        }
    }

    /**
     * Counts owned copies of a definition index. An index past SkillTable.equipDefs.length is a
     * stack item: the length is subtracted and bit 12 added to form the stackMap key, and the
     * count is that stack's data[2]. Gear counts one per equipMap entry whose name matches a fresh
     * Equipment for the index. Example: with 50 definitions, index 53 looks up key "4099".
     */
    public final int countItem(int itemID) {
        int count = 0;
        int stack = 0;
        Equipment et = null;
        if (itemID >= SkillTable.equipDefs.length) {
            stack = 1;
            itemID -= SkillTable.equipDefs.length;
        }

        itemID = (short) ((stack << 12) | itemID);
        if (stack == 0) {
            et = Equipment.create((short) 0, (short) itemID);
            if (et == null) {
                count = 0;
            } else {
                String name = et.getName();
                Enumeration keys = equipMap.keys();
                while (keys.hasMoreElements()) {
                    et = (Equipment) equipMap.get(keys.nextElement());
                    if (et.getName().equals(name)) {
                        count += 1;
                    }
                }
            }
        } else {
            et = (Equipment) this.stackMap.get(itemID + "");
            if (et == null) {
                count = 0;
            } else {
                count = et.data[2];
            }
        }
        return count;
    }

    /**
     * Collects the items in slots 20, 21 and 24, in that order. It returns null, not an empty
     * array, when none are worn.
     */
    public final Equipment[] getEquippedItems() {
        Vector temp = new Vector();
        Equipment[] esps = null;
        Equipment et = null;
        if ((et = (Equipment) this.equipMap.get(this.stats[20] + "")) != null) {
            temp.addElement(et);
            et = null;
        }

        if ((et = (Equipment) this.equipMap.get(this.stats[21] + "")) != null) {
            temp.addElement(et);
            et = null;
        }

        if ((et = (Equipment) this.equipMap.get(this.stats[24] + "")) != null) {
            temp.addElement(et);
            et = null;
        }

        if (temp.size() > 0) {
            esps = new Equipment[temp.size()];
            for (int i = 0; i < esps.length; i++) {
                esps[i] = (Equipment) temp.elementAt(i);
            }
        }

        return esps;
    }

    /**
     * Gives the stack size for et's item id, using the same (1 << 12) | id key as countItem, or 0
     * when there is no such stack.
     */
    public final int getItemCount(Equipment et) {
        int count = 0;
        int i = 0;
        i = (1 << 12) | et.getItemId();
        if ((et = (Equipment) this.stackMap.get(i + "")) == null) {
            count = 0;
        } else {
            count = et.data[2];
        }
        return count;
    }

    /**
     * Merges et into an existing stack that Equipment.isSame matches, adding one up to a cap of
     * 999. Otherwise et becomes a new stack keyed by its own id, with its count raised by one.
     */
    public final boolean addStackItem(Equipment et) {
        Enumeration keys = this.stackMap.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            Equipment etTemp = (Equipment) this.stackMap.get(key);
            if (Equipment.isSame(etTemp, et)) {
                etTemp.data[2]++;
                if (etTemp.data[2] > 999) {
                    etTemp.data[2] = 999;
                }
                return true;
            }
        }
        et.data[2]++;
        stackMap.put(String.valueOf(et.getId()), et);
        System.out.println("增加物品： " + et.getName());
        return true;
    }

    /**
     * Consumes one item from a stack and adds its non-zero stat entries to stats, then clamps. The
     * entry is removed once its count reaches 0, and a stack already at 0 returns false.
     */
    public final boolean useStackItem(int itemID) {
        Equipment et;
        if ((et = (Equipment) stackMap.get(String.valueOf(itemID))).data[2] > 0) {
            et.data[2]--;
            short[] tmp = et.getStats();
            for (int i = 0; i < tmp.length; i++) {
                if (tmp[i] == 0) {
                } else {
                    this.stats[i] += tmp[i];
                }
            }
            this.clampStats();

            if (et.data[2] <= 0) {
                this.stackMap.remove(String.valueOf(itemID));
            }
        } else {
            return false;
        }
        return true;
    }

    public final boolean useStackItemObject(Equipment et) {
        return useStackItem(et.getId());
    }

    /**
     * Subtracts quantity and removes the entry at zero or below. The message prints id & 0xFFF,
     * which is the id without the stack bit 12.
     */
    public final boolean discardStackItem(int itemID, int quantity) {
        Equipment et;
        int rest;
        if ((et = (Equipment) this.stackMap.get(String.valueOf(itemID))) == null) {
            System.out.println("丢弃的物品不存在，id =  " + (itemID & 0xFFF));
            return false;
        }
        if ((rest = et.data[2] - quantity) > 0) {
            et.data[2] = (short) rest;
        } else {
            et.data[2] = (short) rest;
            this.stackMap.remove(String.valueOf(itemID));
        }
        return true;
    }

    public final boolean discardStackItemObject(Equipment et, int quantity) {
        return discardStackItem(et.getId(), quantity);
    }

    /**
     * Turns a touch into canvas key codes. In MainCanvas.state 4, fixed screen rectangles along
     * the bottom, given as left, top, right and bottom like boxA, send their codes first.
     * Otherwise the point is moved into world coordinates and compared with box 1: on the hero
     * sends 5, level with it sends 4 or 3 by side, above or below within 10 pixels sends 1 or 2,
     * and the upper diagonals send 51 or 49. World x of 20 or less is ignored. Other states send
     * 5, except state 18.
     */
    public final void onTouch(int x, int y) {
        if (MainCanvas.state == 4) {
            if (GameUtils.containsPoint(x, y, new short[]{0, 300, 25, 320})) {
                owner.keyPressed(6);
                return;
            } else if (GameUtils.containsPoint(x, y, new short[]{210, 300, 240, 320})) {
                owner.keyPressed(7);
                return;
            } else if (GameUtils.containsPoint(x, y, new short[]{78, 290, 98, 320})) {
                owner.keyPressed(42);
                return;
            } else if (GameUtils.containsPoint(x, y, new short[]{98, 290, 120, 320})) {
                owner.keyPressed(48);
                return;
            } else if (GameUtils.containsPoint(x, y, new short[]{120, 290, 140, 320})) {
                owner.keyPressed(35);
                return;
            } else if (GameUtils.containsPoint(x, y, new short[]{140, 290, 160, 320})) {
                owner.keyPressed(55);
                return;
            }

            x += Camera.posX;
            y += Camera.posY;

            this.getBoxWorld(1, Actor.boxA);
            int midX = (Actor.boxA[0] + Actor.boxA[2]) / 2;
            int midY = (Actor.boxA[1] + Actor.boxA[3]) / 2;
            if (GameUtils.containsPoint(x, y, Actor.boxA)) {
                owner.keyPressed(5);
            } else if (y > Actor.boxA[1] && y < Actor.boxA[3] && x > 20) {//左右上下触摸
                owner.keyPressed(x > midX ? 4 : 3);
            } else if (x > Actor.boxA[0] - 10 && x < Actor.boxA[2] + 10 && x > 20) {
                owner.keyPressed(y < midY ? 1 : 2);
            } else if (x > midX && x > 20 && y < midY) {
                owner.keyPressed(51);
            } else if (x < midX && x > 20 && y < midY) {
                owner.keyPressed(49);
            }
        } else {
            if (MainCanvas.state == 18) {
                return;
            }
            owner.keyPressed(5);
        }
    }

    /**
     * Writes one appearance slot as look << 8, with the low byte taken from fake. suitInfo is
     * captured from the sprite on first use unless typeId is -1; without it nothing is written.
     * Example: look 12 with fake 0 stores 3072.
     */
    public final void setSuitSlot(int slot, int look, int fake) {
        if (this.suitInfo == null && this.typeId != -1) {
            this.suitInfo = this.animation.sprite.saveState();
        }
        if (this.suitInfo == null) {
            if (GameFlags.debug) {
                System.out.println("setSuit() -> suitInfo = null!!");
            }
            return;
        } else {
            this.suitInfo[slot] = (short) (look << 8 | fake & 0xFF);
        }
    }

    /**
     * Keeps task 15 in step with the level of the stack item under key "4097", which is (1 << 12)
     * | 1, while the task state lies between 1 and 99. A level of 10 or more lifts the state to
     * 99. Falling below 10 while at 99 sets it back to 98.
     */
    public final void updateRating() {
        if (Battle.taskStates[15] > 0 && Battle.taskStates[15] < 100) {
            short cookLv = 0;
            Equipment et = null;
            if ((et = (Equipment) this.stackMap.get("4097")) != null) {
                cookLv = et.getLevel();
            }
            if (cookLv >= 10 && Battle.taskStates[15] < 99) {
                Battle.taskStates[15] = 99;
            } else if (cookLv < 10 && Battle.taskStates[15] == 99) {
                Battle.taskStates[15] = 98;
            }
        }
    }
    /**
     * TriggerEntity the hero is currently placed on during selection mode.
     */
    public TriggerEntity lockTarget;

    /**
     * Handles input in selection mode. Flag set 1074266112 requests a fresh search once and is
     * then cleared. Keys 5 and 10 step the target through findNext(false) and findNext(true).
     */
    private void handleSelection() {
        if (this.hasFlag(1074266112)) {
            this.fallbackFlags = 1548;
            this.lockTarget = null;
            this.findTarget();
            this.clearFlags(1074266112);
            return;
        }
        if (InputState.isPressed(5)) {
            if (this.lockTarget != null) {
                setLockTarget(this.lockTarget.findNext(false));
            }
        } else if (InputState.isPressed(10)) {
            if (this.lockTarget != null) {
                setLockTarget(this.lockTarget.findNext(true));
            }
        }
    }

    /**
     * Picks the first TriggerEntity in the actor list whose switch 38 + getAttr(16401) is on and
     * whose stored box overlaps the hero. If none qualifies, it uses the entity returned by
     * activateLinked(getAttr(16399)).
     */
    public final void findTarget() {
        Actor candidateActor = null;
        for (int candidate = MainCanvas.actorHead; candidate != -1; candidate = MainCanvas.actorNext[candidate]) {
            if ((candidateActor = MainCanvas.actors[candidate]) instanceof TriggerEntity) {
                if (Battle.switches[38 + candidateActor.getAttr(16401)] == 1) {
                    if (candidateActor.overlapsStoredBox(this)) {
                        setLockTarget((TriggerEntity) candidateActor);
                        break;
                    }
                }
            }
        }

        if (this.lockTarget == null) {
            setLockTarget((TriggerEntity) this.activateLinked(this.getAttr(16399)));
        }
    }

    /**
     * Ignores null and keeps the previous target. Otherwise the hero moves onto the target's
     * position, and the camera follows at once.
     */
    private void setLockTarget(TriggerEntity skillActor) {
        if (skillActor == null) {
            return;
        }
        this.lockTarget = skillActor;
        this.posX = skillActor.posX;
        this.posY = skillActor.posY;
        this.updateCamera();
        Camera.updateCamera(true);
    }
}
