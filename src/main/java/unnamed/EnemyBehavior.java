/*
 * Runs the per-update behavior of several enemy and hazard kinds, chosen in doUpdate from the
 * ActorTypes.behaviors entry for the actor's classId. Soldiers load their tuning attributes once
 * while the setup mask 1074266112 is set. After that, each update handles pending hits, runs the
 * handler for the current state and moves. Soldier decisions flow from chooseNextState through
 * pickAction to performAction, which also starts the animation listed in frameTable. The boss,
 * hover shooter, homing flyer, spikes, spawner and projectile routines each step their own state
 * and animation sequence, and they share actionTimer, the counters slots and MainCanvas.hero. Hits
 * pass between actors when the hitting actor adds mask 1074790400 to the target, and the target's
 * own routine handles it on its next update.
 */
package unnamed;

/**
 * Enemy AI behavior state machine.
 *
 * <p>States: idle (0), flank (1), approach (2), attack (3), die (4), chase (5),
 * state 6 (no animation), guard (7), countdown (8), engage (9), AI-controlled (10),
 * straight-line move (11) and wait (12). Behavior is driven by per-enemy attribute stats
 * (chance values, limits, flags) loaded from the attribute table on activation.</p>
 */
public final class EnemyBehavior extends Actor {
    // ------------------------------------------------------------------ //
    //  Constants                                                           //
    // ------------------------------------------------------------------ //

    // States
    private static final int STATE_IDLE = 0;
    private static final int STATE_FLANK = 1;
    private static final int STATE_APPROACH = 2;
    private static final int STATE_ATTACK = 3;
    private static final int STATE_DIE = 4;
    /**
     * Value 5 is dispatched to engageTarget, which plays the frameTable[5] hit-reaction chain.
     * Value 6 has no constant and is written as a literal in pickAction, performAction and
     * chooseNextState.
     */
    private static final int STATE_HURT = 5;
    private static final int STATE_GUARD = 7;
    private static final int STATE_COUNTDOWN = 8;
    private static final int STATE_ENGAGE = 9;
    /**
     * dispatchState has no soldier handler for 10; updateBoss uses it as its wind-up phase with
     * animations 25 and 26.
     */
    private static final int STATE_AI_CONTROLLED = 10;
    /**
     * Soldiers enter 11 from engageTarget and afterwards only wait to leave the view; updateBoss
     * uses the same value for its run-and-fire phase.
     */
    private static final int STATE_STRAIGHT_MOVE = 11;
    /**
     * Only updateBoss uses 12, for its recovery sequence of animations 29, 30 and 31; frameTable
     * has no row for it.
     */
    private static final int STATE_WAIT = 12;

    // When set, enemies skip their behavior update.
    public static boolean paused;

    // Animation indices used by each state, indexed by state
    public static final int[][] frameTable = new int[][]{
            {4, 5},       // [0] idle
            {6},          // [1] flank
            {7},          // [2] approach
            {8, 9, 10},   // [3] attack (3 variants)
            {21, 23},     // [4] die, then final frame
            {0, 1, 2, 18, 20}, // [5] chase
            new int[0],   // [6] no animation
            {14},         // [7] guard
            {19},         // [8] countdown
            {6},          // [9] engage (same as flank)
            {-1}          // [10] AI-controlled
    };

    // ------------------------------------------------------------------ //
    //  Instance fields                                                     //
    // ------------------------------------------------------------------ //

    private short attackChanceA;
    /**
     * The three attack thresholds, the three move thresholds, idleChance and guardChance are
     * compared in this order against a single roll in pickAction. Each one therefore acts as an
     * upper bound on the roll rather than as an independent chance.
     */
    private short attackChanceB;
    private short attackChanceC;
    private short moveChanceA;
    private short moveChanceB;
    private short moveChanceC;
    private short idleChance;
    /**
     * When the roll falls under this threshold, pickAction returns the unnamed state 6, which
     * plays no animation.
     */
    private short guardChance;
    /**
     * Rolled in engageTarget at the end of the hit-reaction chain; success enters STATE_COUNTDOWN.
     */
    private short strikeChance;

    // Default attribute values are overwritten by updateSoldier() on activation.
    private short alertRange = 40;
    /**
     * Rolled in engageTarget together with the stats[0] <= flankDistance test; both must pass
     * before the soldier enters STATE_STRAIGHT_MOVE.
     */
    private short flankChance;
    /**
     * Compared against stats[0] in engageTarget. With flankDistance 40, a soldier whose stats[0]
     * is 30 qualifies and one at 50 does not.
     */
    private short flankDistance;
    /**
     * Threshold for the single tryEngage roll allowed per hit reaction.
     */
    private short engageChance;
    /**
     * Each tick limit is multiplied by Config.frameScale() and compared with actionTimer, which
     * grows by the same amount per update. approachLimit ends STATE_FLANK, retreatLimit ends
     * STATE_APPROACH, chaseLimit ends STATE_ENGAGE and waitLimit ends STATE_IDLE.
     */
    private short approachLimit;
    private short chaseLimit;
    private short retreatLimit;
    private short waitLimit;
    /**
     * Unlike the other limits, this one is compared in countdownIdle with an actionTimer that
     * rises by one per update, with no frameScale.
     */
    private short idleLimit;
    /**
     * Set to 0, 1 or 2 by pickAction and kept afterwards, so a counter-attack from engageTarget
     * replays whichever variant was chosen last.
     */
    private short attackVariant;
    /**
     * Copied by selectAttackVariant from attackTargetA, B or C, and passed to canSeeHero before an
     * attack is allowed.
     */
    private short attackTarget;
    private short attackTargetA;
    private short attackTargetB;
    private short attackTargetC;
    /**
     * Passed as the first argument of canSeeHero for the facing and approach checks. hearFlag is
     * passed the same way to decide on STATE_ENGAGE.
     */
    private short sightFlag;
    private short hearFlag;

    // True at start; cleared after one engagement roll to ensure only one attempt per state entry.
    private boolean engageChanceUsed = true;

    // ------------------------------------------------------------------ //
    //  Indices into the counters array                                     //
    // ------------------------------------------------------------------ //
    public static short heroShotSlot = 0;
    /**
     * Slot in counters holding a listIndex that type-49 shots skip when they strike behavior-306
     * actors.
     */
    public static short targetSlot = 1;
    /**
     * Boss slots: phaseSlotA selects a hero-chasing run (0) or a camera-relative run (1),
     * phaseSlotB counts drop shots, and countSlot counts hurt reactions. Each behavior uses these
     * indices only in its own actor's counters array.
     */
    public static int phaseSlotA = 0;
    public static int phaseSlotB = 1;
    public static int countSlot = 2;

    // ------------------------------------------------------------------ //
    //  Public API                                                          //
    // ------------------------------------------------------------------ //

    public final void reset() {
        // Initialize per-actor runtime fields before the first tick runs.
        if (hasTypeFlag(8)) {
            // Only actors whose type carries flag 8 get their movement and collision state cleared
            // and bits 0x1000001 set in moveFlags; other actors keep theirs.
            resetMovement();
            clearCollisionFlags();
            moveFlags |= 0x1000001;
        }

        // Clear state
        for (int i = 0; i < this.stats.length; i++) {
            // Every stats slot is zeroed before super.reset() runs, so any value the base reset
            // writes into stats is kept.
            this.stats[i] = 0;
        }

        super.reset();
    }

    @Override
    public final boolean setState(int newState) {
        // Delegates to Actor.setState without starting an animation, and reports false every time,
        // unlike performAction. Callers in this class ignore the result and pair the call with
        // playAnim where they need an animation.
        super.setState(newState);
        return false;
    }

    public final boolean doUpdate() {
        // Stops and returns false when the base update declines or the static paused flag is set.
        if (!super.doUpdate()) {
            return false;
        }
        if (paused) {
            return false;
        }

        // Behavior ids that are not listed fall to default and do nothing, but they still clear
        // ready and return true.
        switch (ActorTypes.behaviors[this.classId]) {
            case 100:
                updateSoldier();
                break;

            case 102:
                updateHoverShooter();
                break;

            case 105:
                updateBoss();
                break;

            case 106:
                updateHomingFlyer();
                break;

            case 300:
                updateSpikes();
                break;

            case 410:
                spawnMinions();
                break;

            case 500:
                updateProjectile();
                break;
            default:
                break;
        }
        ready = false;
        return true;
    }


    private int pickAction() {
        // The thresholds are walked in a fixed order against this one roll. Example: with
        // attackChanceA 10, attackChanceB 20, attackChanceC 30 and moveChanceA 60, a roll of 45
        // passes the three attack checks and returns STATE_FLANK. A threshold lower than an
        // earlier one can never win, because every roll under it was already taken by the earlier
        // check.
        int r = GameUtils.randomInt(0, 100);

        // The first threshold that r does not exceed decides the action.
        if (isAtMost(r, this.attackChanceA)) {
            this.attackVariant = 0;
            // Attack results also record the variant and load the line-of-sight target that
            // chooseNextState checks.
            selectAttackVariant(this.attackVariant);
            return STATE_ATTACK;
        }
        if (isAtMost(r, this.attackChanceB)) {
            this.attackVariant = 1;
            selectAttackVariant(this.attackVariant);
            return STATE_ATTACK;
        }
        if (isAtMost(r, this.attackChanceC)) {
            this.attackVariant = 2;
            selectAttackVariant(this.attackVariant);
            return STATE_ATTACK;
        }
        if (isAtMost(r, this.moveChanceA)) {
            return STATE_FLANK;
        }
        if (isAtMost(r, this.moveChanceB)) {
            return STATE_APPROACH;
        }
        if (isAtMost(r, this.moveChanceC)) {
            return STATE_ENGAGE;
        }
        if (isAtMost(r, this.idleChance)) {
            return STATE_IDLE;
        }
        if (isAtMost(r, this.guardChance)) {
            // 6 is the unnamed state whose frameTable row is empty.
            return 6;
        }
        // No match found — no action is taken
        return -1;
    }

    /**
     * Apply an action transition.
     *
     * @param newState the target action state
     * @param needAnim whether to start the corresponding animation
     * @return true always
     */
    public final boolean performAction(int newState, boolean needAnim) {
        // The state changes through Actor.setState before the switch below reads this.state, so
        // the animation matches the new state.
        super.setState(newState);

        // With needAnim false only the state changes, and the current animation keeps playing.
        if (!needAnim) {
        } else {
            switch (this.state) {
                case STATE_IDLE:
                    this.playAnim(frameTable[0][0]);
                    break;
                case STATE_FLANK:
                    this.playAnim(frameTable[1][0]);
                    break;
                case STATE_APPROACH:
                    this.playAnim(frameTable[2][0]);
                    break;
                case STATE_ATTACK:
                    // The attack animation is one of three, chosen by attackVariant in
                    // playAttackAnim.
                    this.playAttackAnim(this.attackVariant);
                    break;
                case STATE_DIE:
                    this.playAnim(frameTable[4][0]);
                    break;
                case 6:
                default:
                    break;
                case STATE_GUARD:
                    this.playAnim(frameTable[7][0]);
                    break;
                case STATE_COUNTDOWN:
                    this.playAnim(frameTable[8][0]);
                    break;
                case STATE_ENGAGE:
                    this.playAnim(frameTable[9][0]);
                    // Entering STATE_ENGAGE also reverses horizontal velocity; for example, velX
                    // 512 becomes -512.
                    this.velX = -this.velX;
                    break;
                case STATE_AI_CONTROLLED:
                    // frameTable[10][0] is -1, and that is the value passed to playAnim.
                    this.playAnim(frameTable[10][0]);
            }
        }

        return true;
    }

    /**
     * Choose the next action state based on a random roll and line-of-sight checks.
     */
    private void chooseNextState() {
        // When a precondition fails, the method calls itself for a fresh roll, so one call can use
        // several rolls before it settles. A result of -1 from pickAction leaves the state and
        // animation unchanged.
        int action = this.pickAction();
        switch (action) {
            case STATE_IDLE:
                // The soldier turns only when the hero is behind it and also visible under
                // sightFlag.
                if (!this.isFacing(MainCanvas.hero) && this.canSeeHero(this.sightFlag, false)) {
                    this.flip();
                }

                this.performAction(STATE_IDLE, true);
                return;

            case STATE_FLANK:
                if (!this.isFacing(MainCanvas.hero) && this.canSeeHero(this.sightFlag, false)) {
                    this.flip();
                }

                // hearing takes priority over visual LOS
                if (this.canSeeHero(this.hearFlag, false)) {
                    this.performAction(STATE_ENGAGE, true);
                    return;
                }


                {
                    this.performAction(STATE_FLANK, true);
                    return;
                }

            case STATE_APPROACH:
                // Approach: LOS + alert range check then chase
                if (!this.isFacing(MainCanvas.hero) && this.canSeeHero(this.sightFlag, false)) {
                    this.flip();
                }

                // hearing takes priority over visual LOS
                if (this.canSeeHero(this.hearFlag, false)) {
                    this.performAction(STATE_ENGAGE, true);
                    return;
                }


                if (this.canSeeHero(this.sightFlag, false)) {
                    this.performAction(STATE_APPROACH, true);
                    return;
                } else {
                    // When it cannot see the hero, the soldier turns and flanks if an alertRange
                    // roll succeeds; otherwise it rolls again.
                    if (this.rollChance(this.alertRange)) {
                        this.flip();
                        this.performAction(STATE_FLANK, true);
                        return;
                    }

                    this.chooseNextState();
                }
                return;

            case STATE_ATTACK:
                // Attack only with the target in line of sight, otherwise pick again
                if (this.canSeeHero(this.attackTarget, true)) {
                    this.performAction(STATE_ATTACK, true);
                    return;
                }

                this.chooseNextState();
                return;

            case 6:
                // State 6 is entered with no check and, having an empty animation row, plays
                // nothing.
                this.performAction(6, true);
                break;

            case STATE_ENGAGE:
                // Engage: check LOS and alert range, then approach player
                if (this.canSeeHero(this.sightFlag, false)) {
                    this.performAction(STATE_ENGAGE, true);
                    return;
                } else {
                    if (this.rollChance(this.alertRange)) {
                        this.flip();
                        this.performAction(STATE_FLANK, true);
                        return;
                    }

                    this.chooseNextState();
                }
                return;

            default:
                break;
        }
    }

    /**
     * Load attributes from the attribute table on activation and run the enemy's behavior.
     */
    public final void updateSoldier() {
        // Set actor to initial state — full reset from the attribute table.
        if (hasFlag(1074266112)) {
            // Clearing the mask first means the attribute load runs once, until something sets the
            // mask again.
            clearFlags(1074266112);
            dropToGround();
            short level;
            // When MainCanvas flag 16 is set, the soldier takes the hero's stats[19] as its level;
            // otherwise attribute 16410 supplies it.
            if (MainCanvas.hasFlag((byte) 16)) {
                level = MainCanvas.hero.stats[19];
            } else {
                level = this.getAttr(16410);
            }

            // stats[37] is filled before levelUp runs.
            this.stats[37] = this.getAttr(16411);

            this.levelUp(level);
            this.attackChanceA = this.getAttr(16412);
            this.attackChanceB = this.getAttr(16413);
            this.attackChanceC = this.getAttr(16414);
            this.moveChanceA = this.getAttr(16415);
            this.moveChanceB = this.getAttr(16416);
            this.moveChanceC = this.getAttr(16417);
            this.idleChance = this.getAttr(16418);
            this.guardChance = this.getAttr(16419);
            this.dodgeChance = this.getAttr(16420);
            this.engageChance = this.getAttr(16421);
            this.strikeChance = this.getAttr(16422);
            this.flankChance = this.getAttr(16423);
            this.alertRange = this.getAttr(16424);
            this.flankDistance = this.getAttr(16425);
            this.approachLimit = this.getAttr(16426);
            this.chaseLimit = this.getAttr(16427);
            this.retreatLimit = this.getAttr(16428);
            this.waitLimit = this.getAttr(16429);
            this.idleLimit = this.getAttr(16439);
            this.sightFlag = this.getAttr(16430);
            this.attackTargetA = this.getAttr(16431);
            this.attackTargetB = this.getAttr(16432);
            this.attackTargetC = this.getAttr(16433);
            this.hearFlag = this.getAttr(16434);
            this.lowHpSpawns[0] = this.getAttr(16436);
            // lowHpThreshold is a static of Actor, so each soldier activation overwrites the one
            // value that all actors share.
            Actor.lowHpThreshold = this.getAttr(16435);
            // The first action is chosen as soon as the attributes are loaded, in this same
            // update.
            this.chooseNextState();
            // Types 12, 13, 15, 16 and -1 drive the on-screen gauge: it begins here with stats[1],
            // updates each frame with stats[0] and ends when the death sequence finishes.
            if (this.typeId == 12 || this.typeId == 13
                    || this.typeId == 15 || this.typeId == 16
                    || this.typeId == -1) {
                Input.beginGauge(this.stats[1]);
            }

            // The setup update returns early, so no hit handling, state handler or movement runs
            // on it.
            return;
        }
        // Hits are handled before dispatchState, so a damage reaction replaces the current state
        // within the same update.
        this.handleCollision();
        if (this.typeId == 12 || this.typeId == 13
                || this.typeId == 15 || this.typeId == 16
                || this.typeId == -1) {
            Input.updateGauge(this.stats[0]);
        }

        this.checkLowHpSpawn(0);
        this.dispatchState();
        // Movement is skipped while any bit of mask -2147483520 is set, and the same test guards
        // the clamp below.
        if (!this.hasFlag(-2147483520)) {
            move();
        }

        // Positions are clamped to Camera.worldBounds only when the camera enables clamping.
        if (Camera.clampToWorld && !this.hasFlag(-2147483520)) {
            clampToBounds(Camera.worldBounds);
        }
    }

    private void dispatchState() {
        // Maps the current state to its per-update handler, with the death case written inline.
        // States 6, 10 and 12 have no handler, so a soldier in one of them stays there until
        // handleCollision changes its state.
        switch (this.state) {
            case STATE_IDLE:
                this.waitForPlayer();
                break;

            case STATE_FLANK:
                this.approachTarget();
                break;

            case STATE_APPROACH:
                this.approachTargetAlt();
                break;

            case STATE_ATTACK:
                this.updateAttack();
                break;

            case STATE_DIE:
                if (this.animation.hasFlag(4)) {
                    // Death uses two animations. When frameTable[4][0] finishes, the final
                    // animation plays and flags 1075838976 are added; when that second animation
                    // finishes, the actor is removed.
                    if (this.animIndex != frameTable[4][0]) {
                        this.remove(false);
                    } else {
                        this.playAnim(frameTable[4][1]);
                        this.addFlags(1075838976);
                        if (this.typeId == 12 || this.typeId == 13
                                || this.typeId == 15 || this.typeId == 16
                                || this.typeId == -1) {
                            Input.endGauge(0, 14);
                        }

                        // A positive attribute 16437 marks soldiers whose death set
                        // Config.deathFlash in handleCollision, and the flag is cleared here once
                        // the first death animation ends.
                        if (this.getAttr(16437) > 0) {
                            Config.deathFlash = false;
                        }
                    }
                }
                break;

            case STATE_HURT:
                this.engageTarget();
                break;

            case STATE_GUARD:
                this.guardIdle();
                return;

            case STATE_COUNTDOWN:
                this.countdownIdle();
                return;

            case STATE_ENGAGE:
                this.chaseTarget();
                break;

            case STATE_STRAIGHT_MOVE:
                this.removeWhenOffscreen();
        }

    }

    private void waitForPlayer() {
        // actionTimer advances by Config.frameScale() and the limit is scaled the same way, so
        // waitLimit counts updates. With waitLimit 30 and frameScale 2, the timer reaches 60 after
        // 30 updates.
        this.actionTimer += Config.frameScale();
        if (!this.isFacing(MainCanvas.hero) && this.canSeeHero(this.sightFlag, false)) {
            this.flip();
        }

        if (this.actionTimer >= this.waitLimit * Config.frameScale()) {
            this.chooseNextState();
        }

    }

    private void approachTarget() {
        this.actionTimer += Config.frameScale();
        // The soldier reverses whenever canMoveForward returns true, and control returns to
        // chooseNextState after approachLimit scaled updates.
        if (this.canMoveForward()) {
            this.flip();
        }

        if (this.actionTimer >= this.approachLimit * Config.frameScale()) {
            this.chooseNextState();
        }

    }

    private void approachTargetAlt() {
        // Works like approachTarget but is bounded by retreatLimit; it serves STATE_APPROACH.
        this.actionTimer += Config.frameScale();
        if (this.canMoveForward()) {
            this.flip();
        }

        if (this.actionTimer >= this.retreatLimit * Config.frameScale()) {
            this.chooseNextState();
        }

    }

    private void chaseTarget() {
        this.actionTimer += Config.frameScale();
        // Ends early when isPathClear returns true, otherwise after chaseLimit scaled updates.
        // Unlike the patrol handlers, it never flips the soldier itself.
        if (this.actionTimer >= this.chaseLimit * Config.frameScale() || this.isPathClear()) {
            this.chooseNextState();
        }

    }

    private void updateAttack() {
        // A finished animation triggers the next choice, but the hit check below still runs in
        // that same update.
        if (this.animation.hasFlag(4)) {
            this.chooseNextState();
        }

        // A negative attribute 16438 means contact damage is checked every update. Otherwise
        // damage happens only on hit frames, and kind 5 fires an actor of type 16438 from hotspot
        // box 2 instead of checking contact.
        if (this.getAttr(16438) < 0) {
            this.checkHeroHit();
        } else if (this.isHitFrame()) {
            if (this.getKind() != 5) {
                this.checkHeroHit();
            } else {
                this.getBoxWorld(2, boxA);
                Actor projectile;
                // Box coordinates are shifted left by 8 to match the fixed-point positions, and
                // the last argument is true when getFacing() returns -1.
                if ((projectile = Actor.spawnActor(this.getAttr(16438), boxA[0] << 8, boxA[1] << 8,
                        this.getFacing() == -1)) != null) {
                    // The shot gets a copy of this actor's stats, including stats[4], which the
                    // shot later passes to hurt; slots 6 and 0 are then zeroed. arraycopy needs
                    // the shot's stats array to be at least as long as this one.
                    System.arraycopy(this.stats, 0, projectile.stats, 0, this.stats.length);
                    projectile.stats[6] = 0;
                    projectile.stats[0] = 0;
                }

            }
        }
    }

    private void engageTarget() {
        // While animation 0 or 1 of the hurt row plays, a single tryEngage roll may turn the
        // reaction into a counter-attack using the last attackVariant.
        if ((this.animIndex == frameTable[5][0] || this.animIndex == frameTable[5][1]) && this.tryEngage()) {
            this.performAction(STATE_ATTACK, true);
        } else {
            if (this.animation.hasFlag(4)) {
                // Re-arming engageChanceUsed here allows one counter-attack roll per reaction.
                this.engageChanceUsed = true;
                if (this.animIndex == frameTable[5][0] || this.animIndex == frameTable[5][1]) {
                    this.performAction(STATE_IDLE, true);
                    // Clears animation flag 8, which handleCollision sets when it registers the
                    // hit.
                    this.animation.clearFlag(8);
                } else if (this.animIndex == frameTable[5][2]) {
                    // The longer reaction chains animation 2 to 20 and then 20 to 18 before a
                    // decision is made.
                    this.playAnim(frameTable[5][4]);
                } else if (this.animIndex == frameTable[5][4]) {
                    this.playAnim(frameTable[5][3]);
                } else if (this.animIndex == frameTable[5][3]) {
                    // Both conditions must hold. flankChance is rolled first, and a failed roll or
                    // a failed stats[0] check falls through to the strikeChance roll.
                    if (this.rollChance(this.flankChance) && this.stats[0] <= this.flankDistance) {
                        this.performAction(STATE_STRAIGHT_MOVE, true);
                    } else if (this.rollChance(this.strikeChance)) {
                        this.performAction(STATE_COUNTDOWN, true);
                    } else {
                        this.performAction(STATE_IDLE, true);
                    }
                }
            }

        }
    }

    private void guardIdle() {
        // Guard, entered on a dodge, lasts for one play of its animation.
        if (this.animation.hasFlag(4)) {
            this.chooseNextState();
        }

    }

    private void countdownIdle() {
        // Counts raw updates, not frameScale units; with idleLimit 45, the next choice comes once
        // actionTimer reaches 45.
        ++this.actionTimer;
        if (this.actionTimer >= this.idleLimit) {
            this.chooseNextState();
        }

    }

    private void removeWhenOffscreen() {
        // The actor is removed on the first update in which the box copied for objectId no longer
        // intersects Camera.viewBounds.
        if (!GameUtils.rectsIntersect(Camera.viewBounds,
                Actor.copyBoxOf(this.objectId, Actor.boxA))) {
            this.remove(false);
        }

    }

    /**
     * Roll a random percentage and compare to a threshold.
     *
     * @param chance the probability threshold (0-100)
     * @return true if the rolled value is at or below the threshold
     */
    private boolean rollChance(int chance) {
        // A tie counts as success, so a chance of 0 still succeeds when randomInt returns 0.
        if (GameUtils.randomInt(0, 100) <= chance) {
            return true;
        }

        return false;
    }

    private boolean isAtMost(int value, int limit) {
        // The comparison is inclusive, so in pickAction a threshold equal to the roll wins.
        if (value <= limit) {
            return true;
        }

        return false;
    }

    private boolean canMoveForward() {
        // The fixed-point position is converted to a tile: posX 51200 >> 8 is 200, and 200 / 16 is
        // column 12. The method returns true, which callers take as a cue to turn, when a wall is
        // ahead, or when floorFrontEdge is false and the tile is not a slope.
        int tile = MainCanvas.mapManager.map.tileAt((this.posX >> 8) / 16, (this.posY >> 8) / 16);
        return this.wallFront || !this.floorFrontEdge && !Actor.isSlopeTile(tile);
    }

    private boolean isPathClear() {
        // The same test without the slope exception, used only to end STATE_ENGAGE early.
        return this.wallFront || !this.floorFrontEdge;
    }

    private void selectAttackVariant(int variant) {
        // A variant outside 0 to 2 leaves attackTarget unchanged.
        if (variant == 0) {
            this.attackTarget = this.attackTargetA;
        } else if (variant == 1) {
            this.attackTarget = this.attackTargetB;
        } else if (variant == 2) {
            this.attackTarget = this.attackTargetC;
        }

    }

    private boolean tryEngage() {
        // Only the first call after engageChanceUsed is re-armed rolls; later calls return false
        // without rolling. On success, recoverTimer set to 10 also makes updateProjectile's damage
        // branch skip this actor, since that branch needs recoverTimer at or below zero.
        if (this.engageChanceUsed) {
            this.engageChanceUsed = false;
            if (GameUtils.randomInt(0, 100) <= this.engageChance) {
                // Short recovery window
                this.recoverTimer = 10;
                return true;
            }
        }

        return false;
    }

    /**
     * Start the attack animation matching the attack variant.
     */
    private void playAttackAnim(int variant) {
        // Variant values outside 0 to 2 start no animation.
        if (variant == 0) {
            this.playAnim(frameTable[3][0]);
        } else if (variant == 1) {
            this.playAnim(frameTable[3][1]);
        } else if (variant == 2) {
            this.playAnim(frameTable[3][2]);
        }

    }

    private void handleCollision() {
        // Handles mask 1074790400, which hitting code such as updateProjectile adds to the struck
        // actor. A stats[0] of zero or less means death, a pending dodged flag means guard, and
        // any other hit means the hurt state, set without starting an animation here.
        if (this.hasFlag(1074790400)) {
            if (this.stats[0] <= 0) {
                this.performAction(STATE_DIE, true);
                if (this.getAttr(16437) > 0) {
                    // A death with a positive attribute 16437 starts a screen flash with
                    // flashTimer 16, flashPeriod 3 and colour 16711680 (0xFF0000).
                    MainCanvas.flashTimer = 16;
                    MainCanvas.flashPeriod = 3;
                    MainCanvas.flashColor = 16711680;
                    Config.deathFlash = true;
                }
            } else if (this.dodged) {
                this.dodged = false;
                this.performAction(STATE_GUARD, true);
            } else {
                this.setState(STATE_HURT);
            }

            // Clearing the mask means one hit is handled once. Clearing animation flag 4 keeps the
            // reaction from being read as finished, and flag 8 is set until engageTarget clears it
            // on the return to idle.
            this.clearFlags(1074790400);
            this.animation.clearFlag(4);
            this.animation.setFlag(8);
            // After any hit, the actor turns toward the hero if it was not already facing it.
            if (!this.isFacing(MainCanvas.hero)) {
                this.flip();
            }

        }
    }

    /**
     * Projectile behavior: hits the hero or other actors and is removed on impact.
     */
    public final void updateProjectile() {
        // The update that clears the setup mask does nothing else, so a new shot first moves on
        // the following update.
        if (this.hasFlag(1074266112)) {
            this.clearFlags(1074266112);
        } else if (this.animIndex != 4 && this.animIndex != 15) {
            int index;
            // When counters[heroShotSlot] is zero, the shot targets the hero, and touching the
            // hero removes it whether or not hurt succeeds.
            if (this.counters[heroShotSlot] == 0) {
                if (this.overlapsWith(MainCanvas.hero)) {
                    if (MainCanvas.hero.hurt(this.stats[4])) {
                        MainCanvas.hero.playAnim(0);
                    }

                    this.remove(false);
                    return;
                }

                index = MainCanvas.actorHead;
                // Type-49 shots also strike behavior-306 actors, except the one whose listIndex is
                // stored in counters[targetSlot], and are stopped by behavior-305 actors. They
                // move with move() and vanish on contact with a wall, ceiling or floor.
                if (this.typeId == 49) {
                    for (index = MainCanvas.actorHead; index != -1; index = MainCanvas.actorNext[index]) {
                        Actor other;
                        if (ActorTypes.behaviors[(other = MainCanvas.actors[index]).classId] == 306
                                && other.listIndex != this.counters[targetSlot] && this.overlapsWith(other)) {
                            other.addFlags(1074790400);
                            this.remove(false);
                            return;
                        }

                        if (ActorTypes.behaviors[other.classId] == 305 && this.overlapsWith(other)) {
                            this.remove(false);
                            return;
                        }
                    }

                    this.move();
                    if (this.wallFront || this.ceilingBlocked || this.floorBlocked) {
                        this.remove(false);
                        return;
                    }
                } else {
                    // Other hero-seeking shots are stopped only by behavior-305 or behavior-301
                    // actors and by walls.
                    while (index != -1) {
                        Actor other;
                        if ((ActorTypes.behaviors[(other = MainCanvas.actors[index]).classId] == 305
                                || ActorTypes.behaviors[other.classId] == 301) && this.overlapsWith(other)) {
                            this.remove(false);
                            return;
                        }

                        index = MainCanvas.actorNext[index];
                    }

                    this.move();
                    if (this.wallFront) {
                        this.remove(false);
                    }
                }
            } else {
                // With a nonzero counters[heroShotSlot], the shot scans every listed actor and
                // stops at the first one that makes it switch to an impact animation.
                for (index = MainCanvas.actorHead; index != -1; index = MainCanvas.actorNext[index]) {
                    Actor other;
                    if (ActorTypes.behaviors[(other = MainCanvas.actors[index]).classId] == 406
                            && other.animIndex == 0 && this.overlapsWith(other) && this.animIndex < 11) {
                        other.addFlags(1074790400);
                        this.playAnim(4);
                        return;
                    }

                    if (ActorTypes.behaviors[other.classId] == 305 || ActorTypes.behaviors[other.classId] == 301) {
                        if ((this.animIndex == 9 || this.animIndex == 10) && this.overlapsWith(other)) {
                            this.playAnim(4);
                            return;
                        }
                    } else if (ActorTypes.behaviors[other.classId] == 304) {
                        if ((this.animIndex == 9 || this.animIndex == 10) && this.overlapsWith(other)) {
                            other.addFlags(1074790400);
                            this.playAnim(4);
                            return;
                        }
                    } else if (ActorTypes.behaviors[other.classId] == 306 && this.hitBoxOverlaps(other)
                            && this.animIndex < 11) {
                        other.addFlags(1074790400);
                        this.playAnim(4);
                        return;
                    }

                    // Generic damage needs type flag 1, a positive stats[0], a recoverTimer at or
                    // below zero, a set bit of mask -2147483640, and overlap.
                    if ((ActorTypes.typeFlags[other.classId] & 1) != 0
                            && other.stats[0] > 0 && other.recoverTimer <= 0 && other.hasFlag(-2147483640) && this.overlapsWith(other)) {
                        if (other.hurt(this.stats[4])) {
                            // Animations 11 to 14 try effect 0 and fall back to a hit animation
                            // when it neither applies nor is active; animations 9 and 10 end
                            // effect 0 instead.
                            if (this.animIndex >= 11 && this.animIndex <= 14) {
                                if (!this.tryInflictEffect(other, 0) && !other.effectActive[0]) {
                                    other.playAnim(0);
                                }
                            }

                            if (this.animIndex == 9 || this.animIndex == 10) {
                                other.endEffect(0);
                                other.playAnim(0);
                            }
                        }

                        // Animations below 4, and 9 or 10, burst into animation 4, while 11 to 14
                        // burst into 15. Any other animation keeps flying and may hit more actors
                        // in the same loop.
                        if (this.animIndex < 4 || this.animIndex == 9 || this.animIndex == 10) {
                            this.playAnim(4);
                            break;
                        }

                        if (this.animIndex >= 11 && this.animIndex <= 14) {
                            this.playAnim(15);
                            break;
                        }
                    }
                }
            }

            // Free flight adds acceleration to velocity and velocity to position each update,
            // ignoring terrain. Animations 9 and 10 use move() instead and burst on a wall or
            // slope block.
            if (this.animIndex != 9 && this.animIndex != 10) {
                this.velX += this.accX;
                this.velY += this.accY;
                this.posX += this.velX;
                this.posY += this.velY;
            } else {
                this.move();
                if (this.wallFront || this.slopeBlocked) {
                    this.playAnim(4);
                    return;
                }
            }

            // A shot more than the margin of 15 given to isOffscreen outside the view is removed.
            if (this.isOffscreen(15, 15)) {
                this.remove(false);
            }

        } else {
            if (this.animation.hasFlag(4)) {
                this.remove(false);
            }

        }
    }

    /**
     * Two-phase hazard that hurts the hero during its second animation.
     */
    public final void updateSpikes() {
        // Animation 0 plays once, then animation 1. During animation 1, the hero takes attribute
        // 16399 as damage on every update of overlap in which hurt succeeds, and the cycle then
        // returns to 0.
        if (this.animIndex == 0) {
            if (this.animation.hasFlag(4)) {
                this.playAnim(1);
            }
        } else if (this.animIndex == 1) {
            if (this.overlapsWith(MainCanvas.hero) && MainCanvas.hero.hurt(this.getAttr(16399))) {
                MainCanvas.hero.playAnim(0);
            }

            if (this.animation.hasFlag(4)) {
                this.playAnim(0);
            }
        }

    }

    /**
     * Multi-phase fight controller.
     */
    public final void updateBoss() {
        // Three kinds of actor share this method: animations 33 and 32 are the ones the boss gives
        // the shots it spawns below, and every other animation is the boss itself.
        HeroPlayer hero = MainCanvas.hero;
        // The dropped shot falls through move(), hurting the hero on contact, until it lands on
        // the floor.
        if (this.animIndex == 33) {
            if (this.hasFlag(1074266112)) {
                this.clearFlags(1074266112);
            } else {
                if (this.overlapsWith(hero) && hero.hurt(this.stats[4])) {
                    hero.playAnim(0);
                }

                this.move();
                if (this.floorBlocked) {
                    this.remove(false);
                }

            }
        } else if (this.animIndex == 32) {
            if (this.hasFlag(1074266112)) {
                this.clearFlags(1074266112);
            } else {
                if (this.overlapsWith(hero) && hero.hurt(this.stats[4])) {
                    hero.playAnim(0);
                }

                this.move();
                this.getBoxWorld(1, boxA);
                if (this.ceilingBlocked || this.wallFront) {
                    this.remove(false);
                }

            }
        } else {
            if (this.hasFlag(1074266112)) {
                // Boss setup takes its level from attribute 16410 with no hero-level option,
                // clears the lowest bit of moveFlags, enters idle and starts the gauge from
                // stats[1].
                short level = this.getAttr(16410);
                this.stats[37] = this.getAttr(16411);
                this.levelUp(level);
                this.clearFlags(1074266112);
                this.setState(STATE_IDLE);
                this.moveFlags &= ~1;
                this.dropToGround();
                Input.beginGauge(this.stats[1]);
            } else {
                // Hits become die or hurt before the state switch, with the same death flash as
                // soldiers; unlike handleCollision, there is no dodge and no turn toward the hero.
                if (this.hasFlag(1074790400)) {
                    if (this.stats[0] <= 0) {
                        this.setState(STATE_DIE);
                        this.playAnim(21);
                        if (this.getAttr(16437) > 0) {
                            MainCanvas.flashTimer = 16;
                            MainCanvas.flashPeriod = 3;
                            MainCanvas.flashColor = 16711680;
                            Config.deathFlash = true;
                        }
                    } else {
                        this.setState(STATE_HURT);
                    }

                    this.clearFlags(1074790400);
                }

                // animDone is read once, so every branch below sees the same value in this update.
                boolean animDone = this.animation.hasFlag(4);
                ++this.actionTimer;
                Input.updateGauge(this.stats[0]);
                switch (this.state) {
                    case STATE_IDLE:
                        if (animDone) {
                            if (!this.isFacing(hero)) {
                                this.flip();
                            }

                            int roll;
                            // One roll decides the next move: below 35 starts a charge (state 1,
                            // animation 6), 35 to 79 starts the wind-up, and 80 or more clears the
                            // finished flag, so the boss idles until the animation reports done
                            // again.
                            if ((roll = GameUtils.randomInt(0, 100)) < 35) {
                                this.setState(STATE_FLANK);
                                this.playAnim(6);
                            } else if (roll < 80) {
                                this.setState(STATE_AI_CONTROLLED);
                                this.stopAllEffects();
                                this.turnToward(hero);
                                this.playAnim(25);
                                // Each wind-up resets the hurt count and picks a run mode with a
                                // roughly even split. Mode 0 also resets the drop-shot count; mode
                                // 1 keeps it.
                                this.counters[countSlot] = 0;
                                if (GameUtils.randomInt(0, 100) > 50) {
                                    this.counters[phaseSlotA] = 0;
                                    this.counters[phaseSlotB] = 0;
                                } else {
                                    this.counters[phaseSlotA] = 1;
                                }
                            } else {
                                this.animation.clearFlag(4);
                            }
                        }
                        break;

                    case STATE_FLANK:
                        // recoverTimer is held at 1 during the charge, wind-up, run and recovery
                        // states, so updateProjectile's damage branch, which needs recoverTimer <=
                        // 0, skips the boss while the value stays there.
                        this.recoverTimer = 1;
                        if (this.overlapsWith(hero) && hero.hurt(this.stats[4])) {
                            hero.playAnim(0);
                        }

                        // Once the boss has passed the hero, it slides in STATE_ENGAGE while
                        // decelerating by one fifteenth of its speed: velX 3840 gives accX -256.
                        if (!this.isFacing(hero)) {
                            this.setState(STATE_ENGAGE);
                            this.accX = -this.velX / 15;
                        }
                        break;

                    case STATE_DIE:
                        if (animDone) {

                            // In death, animation 21 leads to 34 with the flags added and the
                            // gauge ended; when 34 finishes, the boss is removed.
                            if (this.animIndex == 21) {
                                this.playAnim(34);
                                this.addFlags(1075838976);
                                Input.endGauge(0, 14);
                                if (this.getAttr(16437) > 0) {
                                    Config.deathFlash = false;
                                }
                            } else {
                                this.remove(false);
                            }
                        }
                        break;

                    case STATE_HURT:
                        if (animDone) {

                            // Hurt animation 2 chains to 20. Any other finished hurt animation
                            // returns to idle while fewer than 3 have been counted, and a finished
                            // 20 or a fourth counted reaction starts the wind-up.
                            if (this.animIndex == 2) {
                                this.playAnim(20);
                            } else if (this.animIndex != 20 && this.counters[countSlot] < 3) {
                                this.setState(STATE_IDLE);
                                this.playAnim(4);
                                this.counters[countSlot]++;
                            } else {
                                this.setState(STATE_AI_CONTROLLED);
                                this.stopAllEffects();
                                this.playAnim(25);
                                this.counters[countSlot] = 0;
                                if (GameUtils.randomInt(0, 100) > 50) {
                                    this.counters[phaseSlotA] = 0;
                                    this.counters[phaseSlotB] = 0;
                                } else {
                                    this.counters[phaseSlotA] = 1;
                                }
                            }
                        }
                        break;

                    case STATE_ENGAGE:
                        // The slide ends when speed drops to 300 or below, or when a wall is hit.
                        if (Math.abs(this.velX) > 300 && !this.wallFront) {
                            break;
                        }

                        this.setState(STATE_IDLE);
                        this.playAnim(4);
                        break;

                    case STATE_AI_CONTROLLED:
                        this.recoverTimer = 1;
                        // The wind-up plays animation 25, then 26 with actionTimer reset; after 23
                        // updates of 26, the run starts in STATE_STRAIGHT_MOVE with animation 27.
                        if (this.animIndex == 25) {
                            if (animDone) {
                                this.playAnim(26);
                                this.actionTimer = 0;
                            }
                        } else if (this.animIndex == 26 && this.actionTimer >= 23) {
                            this.setState(STATE_STRAIGHT_MOVE);
                            this.playAnim(27);
                            int dx;
                            if (this.counters[phaseSlotA] == 0) {
                                // Mode 0 runs toward the hero at 7 << 8 = 1792 per update and
                                // switches to the drop attack (28) once the gap is no larger than
                                // the current speed. Mode 1 heads for Camera.offsetX, compared in
                                // whole units, and starts the aimed attack (8) within 15 units.
                                if (Math.abs(dx = hero.posX - this.posX) <= Math.abs(this.velX)) {
                                    this.playAnim(28);
                                } else {
                                    this.velX = (dx > 0 ? 7 : -7) << 8;
                                }
                            } else if (Math.abs(dx = Camera.offsetX - (this.posX >> 8)) < 15) {
                                this.playAnim(8);
                            } else {
                                this.velX = (dx > 0 ? 7 : -7) << 8;
                            }
                        }
                        break;

                    case STATE_STRAIGHT_MOVE:
                        this.recoverTimer = 1;
                        if (this.animIndex == 27) {
                            int dx;
                            if (this.counters[phaseSlotA] == 0) {
                                // In mode 0 the run re-aims at the hero on every update of
                                // animation 27.
                                if (Math.abs(dx = hero.posX - this.posX) <= Math.abs(this.velX)) {
                                    this.playAnim(28);
                                } else {
                                    this.velX = (dx > 0 ? 7 : -7) << 8;
                                }
                            } else if ((Math.abs(dx = Camera.offsetX - (this.posX >> 8)) < 20
                                    || this.actionTimer > 60)
                            ) {
                                // In mode 1 the aimed attack starts within 20 units of
                                // Camera.offsetX or once actionTimer passes 60. Because the timer
                                // is zeroed at the start of animation 26 and the run begins at 23,
                                // that allows about 38 updates of running.
                                this.playAnim(8);
                            }
                        } else if (this.animIndex == 28) {
                            Actor shot;
                            // Each hit frame of animation 28 drops a shot with animation 33 and
                            // velY 4352 (17 << 8).
                            if (this.isHitFrame()) {
                                this.getBoxWorld(2, boxA);
                                if ((
                                        shot = Actor.spawnActor(this.getAttr(16438),
                                                boxA[0] << 8, boxA[1] << 8, false)) != null) {
                                    shot.playAnim(33);
                                    shot.velY = 4352;
                                    System.arraycopy(this.stats, 0, shot.stats, 0, this.stats.length);
                                    shot.stats[6] = 0;
                                    shot.stats[0] = 0;
                                }
                            }

                            if (animDone) {
                                // Four finished drop animations end the run in STATE_WAIT; with
                                // fewer, animation 27 restarts to chase again.
                                this.counters[phaseSlotB]++;
                                if (this.counters[phaseSlotB] >= 4) {
                                    this.setState(STATE_WAIT);
                                    this.turnToward(hero);
                                    this.playAnim(29);
                                } else {
                                    this.playAnim(27);
                                }
                            }
                        } else if (this.animIndex == 8) {
                            if (this.isHitFrame()) {
                                this.getBoxWorld(2, boxA);
                                Actor aimedShot;
                                if ((
                                        aimedShot = Actor.spawnActor(this.getAttr(16438),
                                                boxA[0] << 8, boxA[1] << 8, false)) != null) {
                                    aimedShot.playAnim(32);
                                    // Aims at a point 7680 (30 << 8) above the hero's position and
                                    // gives the shot a speed of 18 along that angle, shifted back
                                    // into fixed point.
                                    int angle = GameUtils.angleOf(hero.posX - this.posX, hero.posY - 7680 - this.posY);
                                    aimedShot.velX = GameUtils.scaleByCos(18, angle) << 8;
                                    aimedShot.velY = GameUtils.scaleBySin(18, angle) << 8;
                                    System.arraycopy(this.stats, 0, aimedShot.stats, 0, this.stats.length);
                                    aimedShot.stats[6] = 0;
                                    aimedShot.stats[0] = 0;
                                }
                            }

                            if (animDone) {
                                this.setState(STATE_WAIT);
                                this.turnToward(hero);
                                this.playAnim(30);
                            }
                        }
                        break;

                    case STATE_WAIT:
                        this.recoverTimer = 1;
                        // Recovery plays 29, then 30, which holds until ceilingBlocked is set;
                        // animation 31 then returns the boss to idle.
                        if (this.animIndex == 29) {
                            if (animDone) {
                                this.playAnim(30);
                            }
                        } else if (this.animIndex == 30) {
                            if (this.ceilingBlocked) {
                                this.playAnim(31);
                            }
                        } else if (this.animIndex == 31 && animDone) {
                            this.setState(STATE_IDLE);
                            this.playAnim(4);
                        }
                }

                // Movement uses move() unless mask -2147483520 is set, as it does for soldiers.
                if (!this.hasFlag(-2147483520)) {
                    this.move();
                }

            }
        }
    }


    /**
     * Hovering enemy that keeps near the hero and fires projectiles.
     */
    public final void updateHoverShooter() {
        // An actor in animation 6 flies freely, is removed when it touches the hero and is removed
        // once it is 15 units outside the view.
        if (this.animIndex == 6) {
            if (this.hasFlag(1074266112)) {
                this.clearFlags(1074266112);
                return;
            }

            this.velX += this.accX;
            this.velY += this.accY;
            this.posX += this.velX;
            this.posY += this.velY;
            if (this.overlapsWith(MainCanvas.hero)) {
                if (MainCanvas.hero.hurt(this.stats[4])) {
                    MainCanvas.hero.playAnim(0);
                }

                this.remove(false);
                return;
            }
            if (this.isOffscreen(15, 15)) {
                this.remove(false);
            }
        } else {
            if (this.hasFlag(1074266112)) {
                // Setup takes the hero's stats[19] as the level when MainCanvas flag 16 is set,
                // otherwise attribute 16410, and picks fresh hover offsets.
                short level = 0;
                if (MainCanvas.hasFlag((byte) 16)) {
                    level = MainCanvas.hero.stats[19];
                } else {
                    level = this.getAttr(16410);
                }

                this.stats[37] = this.getAttr(16411);
                this.levelUp(level);
                this.clearFlags(1074266112);
                this.setState(STATE_IDLE);
                this.rerollOffsets();
                return;
            }

            // Only lethal hits change state here; other hits just clear the mask.
            if (this.hasFlag(1074790400)) {
                if (this.stats[0] <= 0) {
                    this.setState(STATE_DIE);
                    this.playAnim(5);
                }

                this.clearFlags(1074790400);
            }

            Actor hero = MainCanvas.hero;
            hero.getBoxWorld(1, boxA);
            // The hover target lies counters[2] to the left or right of the hero's center, on
            // whichever side the shooter already is, and counters[3] above the bottom of the
            // hero's box 1. Example: a hero box from x 100 to 120 gives centerX 110 << 8, so a
            // shooter on the left with counters[2] 70 aims at x 40.
            int centerX = (boxA[0] + boxA[2]) / 2 << 8;
            int centerY = (boxA[1] + boxA[3]) / 2 << 8;
            int angle = 0;
            int bottom = boxA[3] << 8;
            int targetX = centerX + ((
                    this.posX <= centerX ? -this.counters[2] : this.counters[2]) << 8);
            int targetY = bottom - (this.counters[3] << 8);
            this.addFlags(-2147483392);
            if (this.stats[0] > 0) {
                this.turnToward(hero);
            }

            ++this.actionTimer;
            // More than 80 units outside the view, the shooter freezes, with no state logic and no
            // movement.
            if (this.isOffscreen(80, 80)) {
                return;
            }

            switch (this.state) {
                case STATE_IDLE:
                    // The shooter keeps steering at speed 4 until the target is within its current
                    // speed plus 256. While the hero is below it and rising, it stops dead
                    // instead.
                    if (GameUtils.approxDistance(targetX - this.posX, targetY - this.posY) > GameUtils.approxDistance(this.velX, this.velY) + 256) {
                        if (hero.posY > this.posY && hero.velY < 0) {
                            this.accY = this.accX = this.velY = this.velX = 0;
                        } else {
                            angle = GameUtils.angleOf(targetX - this.posX, targetY - this.posY);
                            this.velX = GameUtils.scaleByCos(4, angle) << 8;
                            this.velY = GameUtils.scaleBySin(4, angle) << 8;
                        }
                        break;
                    }

                    // Once in place, after 20 updates and only while the hero's stats[0] is
                    // positive, the shooter halts and enters the engage pause.
                    if (hero.stats[0] > 0 && this.actionTimer >= 20) {
                        this.setState(STATE_ENGAGE);
                        this.velY = this.velX = 0;
                        this.accY = this.accX = 0;
                    }
                    break;

                case STATE_ATTACK:
                    this.getBoxWorld(2, boxA);
                    // A box 2 with zero width or zero height means no shot this update; otherwise
                    // one shot spawns in each update where the box is non-empty.
                    if (boxA[0] != boxA[2] && boxA[1] != boxA[3]) {
                        angle = GameUtils.angleOf(centerX - (boxA[0] << 8), centerY - (boxA[1] << 8));
                        Actor projectile;
                        if ((projectile = Actor.spawnActor(
                                this.getAttr(16438), boxA[0] << 8, boxA[1] << 8,
                                this.getFacing() == -1)) != null) {
                            projectile.velX = GameUtils.scaleByCos(17, angle) << 8;
                            // The shot uses 17 as the horizontal scale and 27 as the vertical
                            // scale of the same angle, and draws at depth 100.
                            projectile.velY = GameUtils.scaleBySin(27, angle) << 8;
                            projectile.drawDepth = 100;
                            System.arraycopy(this.stats, 0, projectile.stats, 0, this.stats.length);
                            projectile.stats[6] = 0;
                            projectile.stats[0] = 0;
                        }
                    }

                    // After the attack animation, the shooter returns to idle with animation 3 and
                    // new offsets, so it repositions around the hero.
                    if (this.animation.hasFlag(4)) {
                        this.setState(STATE_IDLE);
                        this.playAnim(3);
                        this.rerollOffsets();
                    }
                    break;

                case STATE_DIE:
                    if (this.animation.hasFlag(4)) {
                        this.remove(false);
                    }

                    // A dying shooter is also removed as soon as it is 10 units outside the view.
                    if (this.isOffscreen(10, 10)) {
                        this.remove(false);
                        return;
                    }
                    break;

                case STATE_ENGAGE:
                    // Engage moves on to attack animation 4 once actionTimer reaches 15.
                    if (this.actionTimer >= 15) {
                        this.setState(STATE_ATTACK);
                        this.playAnim(4);
                    }
            }

            // Every state moves by free-flight integration, with no terrain collision.
            this.velX += this.accX;
            this.velY += this.accY;
            this.posX += this.velX;
            this.posY += this.velY;
        }
    }

    /**
     * Object that spawns minion enemies at configurable intervals.
     */
    public final void spawnMinions() {
        if (this.hasFlag(1074266112)) {
            // The setup update only clears the mask.
            this.clearFlags(1074266112);
        } else {
            ++this.actionTimer;
            // Spawning waits for attribute 16400 updates and stops once counters[0], which counts
            // successful spawns, reaches attribute 16401.
            if (this.actionTimer >= this.getAttr(16400) && this.counters[0] < this.getAttr(16401)) {
                Actor spawned = null;
                if (this.getAttr(16402) > 0) {
                    // The left spawn point is 30 units beyond the view's left edge; the
                    // subtraction happens before << 8 because - binds tighter than <<. The right
                    // spawn below uses 30 beyond viewBounds[2].
                    spawned = Actor.spawnActor(this.getAttr(16399), Camera.viewBounds[0] - 30 << 8, this.posY, this.getFacing() == -1);
                    // The timer restarts even when spawnActor returns null, so a failed spawn
                    // waits a full interval.
                    this.actionTimer = 0;
                    if (spawned != null) {
                        this.counters[0]++;
                    }
                }

                // With both sides enabled, one update spawns on both sides, and the cap is checked
                // only before the first spawn.
                if (this.getAttr(16403) > 0) {
                    spawned = Actor.spawnActor(this.getAttr(16399), Camera.viewBounds[2] + 30 << 8, this.posY, this.getFacing() == -1);
                    this.actionTimer = 0;
                    if (spawned != null) {
                        this.counters[0]++;
                    }
                }
            }

        }
    }

    public final void rerollOffsets() {
        // The horizontal offset lies near 70 and the vertical offset near 110, each shifted by
        // randomInt(-20, 20); updateHoverShooter reads them as counters[2] and counters[3].
        this.counters[2] = 70 + GameUtils.randomInt(-20, 20);
        this.counters[3] = 110 + GameUtils.randomInt(-20, 20);
    }

    public final void onTick() {
        // For each other actor with type flag 32, pendingX is added to velX before collidesWith
        // and taken back out when there is no contact. It stays applied once for each actor in
        // contact, and each contact also calls checkTargetContact.
        for (int index = MainCanvas.actorHead; index != -1; index = MainCanvas.actorNext[index]) {
            Actor other;
            if ((other = MainCanvas.actors[index]) != this && other.hasTypeFlag(32)) {
                if (this.pendingX != 0) {
                    this.velX += this.pendingX;
                }

                if (other != this && this.collidesWith(other)) {
                    this.checkTargetContact();
                } else if (this.pendingX != 0) {
                    this.velX -= this.pendingX;
                }
            }
        }

    }

    public final boolean collidesWith(Actor other) {
        // Latches one actor as target. For behaviors 301 and 601, a side mask from
        // collisionSides(other, 15) that shares a bit with 12 is stored in blockMask and makes
        // other the target; behavior 305 tests mask 2 while its animIndex is 1 and 12 otherwise.
        switch (ActorTypes.behaviors[other.classId]) {
            case 301:
            case 601:
                if (this.target != other || this.target == null) {
                    int sides;
                    if (((sides = this.collisionSides(other, 15)) & 12) != 0) {
                        this.blockMask = sides;
                        this.target = other;
                        return true;
                    }
                    break;
                }

                // Once latched, the target is kept until the two box-1 rectangles stop
                // intersecting, which clears both blockMask and target.
                this.target.getBoxWorld(1, boxA);
                this.getBoxWorld(1, boxB);
                if (this.target == other && !GameUtils.rectsIntersect(boxA, boxB)) {
                    this.blockMask = 0;
                    this.target = null;
                    return false;
                }
                break;
            case 305:
                if (this.target != other || this.target == null) {
                    int sides;
                    if (((sides = this.collisionSides(other, other.animIndex == 1 ? 2 : 12)) & (other.animIndex == 1 ? 2 : 12)) != 0) {
                        this.blockMask = sides;
                        this.target = other;
                        return true;
                    }
                    break;
                }

                this.target.getBoxWorld(1, boxA);
                this.getBoxWorld(1, boxB);
                if (this.target == other && !GameUtils.rectsIntersect(boxA, boxB)) {
                    this.blockMask = 0;
                    this.target = null;
                    return false;
                }
                break;
            default:
                break;
        }

        // Reports whether other is the current target, so any other behavior returns true only for
        // an actor that is already latched.
        return this.target == other;
    }

    /**
     * Homing enemy that charges the hero and bounces back on contact.
     */
    public final void updateHomingFlyer() {
        if (this.hasFlag(1074266112)) {
            // Setup takes its level from the hero's stats[19] when MainCanvas flag 16 is set,
            // otherwise from attribute 16408, and takes stats[37] from 16409.
            short level = 0;
            if (MainCanvas.hasFlag((byte) 16)) {
                level = MainCanvas.hero.stats[19];
            } else {
                level = this.getAttr(16408);
            }

            this.stats[37] = this.getAttr(16409);
            this.levelUp(level);
            this.clearFlags(1074266112);
            this.setState(STATE_IDLE);
            this.clearFlags(1074266112);
            this.playAnim(3);
            // Actors with an objectId of 0 or more start dormant with the bits of -2147483640
            // cleared; idle then waits for the hero to overlap the stored box.
            if (this.objectId >= 0) {
                this.clearFlags(-2147483640);
            }

        } else {
            if (this.hasFlag(1074790400)) {
                if (this.stats[0] <= 0) {
                    this.setState(STATE_DIE);
                    this.playAnim(5);
                } else {
                    this.setState(STATE_HURT);
                }

                this.clearFlags(1074790400);
            }

            this.addFlags(-2147483392);
            HeroPlayer hero = MainCanvas.hero;
            ++this.actionTimer;
            this.turnToward(hero);
            switch (this.state) {
                case STATE_IDLE:
                    // An active flyer plays animation 3 once and then homes on the center of the
                    // hero's box at speed 3 on every update.
                    if (this.hasFlag(-2147483640) || this.objectId < 0) {
                        if (this.animIndex == 3) {
                            if (this.animation.hasFlag(4)) {
                                this.playAnim(4);
                            }
                        } else {
                            hero.getBoxWorld(1, boxA);
                            int centerX = (boxA[0] + boxA[2]) / 2 << 8;
                            int centerY = (boxA[1] + boxA[3]) / 2 << 8;
                            int angle = GameUtils.angleOf(centerX - this.posX, centerY - this.posY);
                            this.velX = GameUtils.scaleByCos(3, angle) << 8;
                            this.velY = GameUtils.scaleBySin(3, angle) << 8;
                            if (this.overlapsWith(hero)) {
                                if (hero.hurt(this.stats[4])) {
                                    hero.playAnim(0);
                                }

                                this.setState(STATE_ENGAGE);
                                // On contact, the velocity is reversed and tripled, and a
                                // deceleration of one fifteenth brings it back: velX 768 becomes
                                // -2304 with accX 153.
                                this.velX = -this.velX * 3;
                                this.velY = -this.velY * 3;
                                this.accX = -this.velX / 15;
                                this.accY = -this.velY / 15;
                            }
                        }
                    } else if (this.overlapsStoredBox(hero)) {
                        this.addFlags(-2147483640);
                        this.playAnim(3);
                    }
                    break;

                case STATE_DIE:
                    if (this.animation.hasFlag(4)) {
                        this.remove(false);
                    }
                    break;

                // Hurt lasts one animation and returns to idle with animation 4, skipping the
                // animation-3 start.
                case STATE_HURT:
                    if (this.animation.hasFlag(4)) {
                        this.playAnim(4);
                        this.setState(STATE_IDLE);
                    }
                    break;

                case STATE_ENGAGE:
                    // Engage ends once any axis has velocity and acceleration pointing the same
                    // way. In the example, velX climbs by 153 per update from -2304, reaches -9
                    // after 15 updates and 144 after 16, and the next check then returns the flyer
                    // to idle.
                    if (this.velY < 0 && this.accY <= 0 || this.velY > 0 && this.accY >= 0 || this.velX < 0 && this.accX <= 0 || this.velX > 0 && this.accX >= 0) {
                        this.setState(STATE_IDLE);
                        // Acceleration is zeroed so that homing in idle sets the velocity directly
                        // again.
                        this.accX = this.accY = 0;
                    }
            }

            this.velX += this.accX;
            this.velY += this.accY;
            this.posX += this.velX;
            this.posY += this.velY;
        }
    }
}
