/*
 * Runs the per-frame behaviour of trigger-style actors: camera and arena locks, money and item
 * pickups, one-shot triggers, linked levers and gates, directional projectile spawners, and
 * falling-rock waves. doUpdate picks one handler from the behaviour number of the actor's class.
 * Many handlers load their settings from getAttr into counters on the first frame that flag
 * 1074266112 is set, then clear that flag. Flag 1074790400 works as an activation signal that most
 * handlers clear once they react to it. Several handlers write shared static state in Actor and
 * Camera (lastFlags, cameraLockX/Y, clampToWorld, worldBounds).
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TriggerEntity extends Actor {
    /**
     * Indices into counters used by updateSpawner; because they are static and not final, every
     * instance shares any reassignment.
     */
    public static int shotDelaySlot = 0;
    public static int volleyDelaySlot = 1;
    public static int volleySizeSlot = 2;
    public static int counterSlot = 3;
    public static int shotSpeedSlot = 4;
    public static int resumeAnimSlot = 5;
    /**
     * Indices used by rock actors in spawnWave and updateRockfall; they reuse counters 0 and 1,
     * which is only sound because a spawner and a rock never share one actor's counters.
     */
    public static int hangTimeSlot = 0;
    public static int markerSlot = 1;

    @Override
    public void reset() {
        // Actors with type flag 8 get their movement reset and bits 0x1000001 set in moveFlags
        // before the base reset runs.
        if (hasTypeFlag(8)) {
            resetMovement();
            this.moveFlags |= 0x1000001;
        }
        super.reset();
    }

    public boolean doUpdate() {
        // When the base update declines the frame, no behaviour runs; behaviour numbers not listed
        // below do nothing but still report true.
        if (!super.doUpdate()) return false;
        // dispatch on the behaviour type of this actor's class
        switch (ActorTypes.behaviors[classId]) {
            case 4:
                checkSwitch();
                break;
            case 301:
                updateTrigger();
                break;
            case 302:
                linkTarget();
                break;
            case 303:
                startLink();
                break;
            case 304:
                toggleState();
                break;
            case 305:
                advanceStep();
                break;
            case 306:
                updateSpawner();
                break;
            case 308:
                updateRockfall();
                break;
            case 402:
                updateAttack();
                break;
            case 404:
                useItem();
                break;
            case 405:
                collectMoney();
                break;
            case 406:
                updateTimed();
                break;
            case 408:
                spawnWave();
                break;
            case 501:
                waitThenFinish();
                break;
            case 601:
                updateIdle();
                break;
        }
        return true;
    }

    public void updateAttack() {
        // Loads ten settings from attributes 16399..16408 into counters 0..9, in order, so each
        // counter index matches the attribute number minus 16399.
        if (hasFlag(1074266112)) {
            this.counters[0] = getAttr(16399);
            this.counters[1] = getAttr(16400);
            this.counters[2] = getAttr(16401);
            this.counters[3] = getAttr(16402);
            this.counters[4] = getAttr(16403);
            this.counters[5] = getAttr(16404);
            this.counters[6] = getAttr(16405);
            this.counters[7] = getAttr(16406);
            this.counters[8] = getAttr(16407);
            this.counters[9] = getAttr(16408);
            clearFlags(1074266112);
        }
        // With counters[5] set, the lock lasts only while one of the linked actors in
        // counters[6..9] has stats[0] > 0 or flag 1075838976; negative ids are skipped, so if all
        // four are negative the lock removes itself on its first check.
        if ((this.counters[5] != 0)) {
            boolean allDead = true;
            for (int i = 0; i < 4; i++) {
                if ((this.counters[6 + i] >= 0)) {
                    Actor target = spawnLinked(this.counters[6 + i], false);
                    if ((target != null) && ((target.stats[0] > 0) || (target.hasFlag(1075838976)))) {
                        allDead = false;
                        break;
                    }
                }
            }
            if (allDead) {
                // Releasing the world clamp and zeroing counters 0 and 1 undoes both lock kinds
                // before removal.
                Camera.clampToWorld = false;
                remove(false);
                Actor.lastFlags = 0;
                this.counters[0] = 0;
                this.counters[1] = 0;
                return;
            }
        }
        if ((this.counters[4] != 0)) {
            // View-triggered mode: once this actor's box meets the camera view, the camera is
            // clamped to a copy of that box, with element 0 lowered by 240 and element 2 raised by
            // 240. The copy is taken only while the clamp is off, so later frames keep the first
            // bounds.
            if (GameUtils.rectsIntersect(Camera.viewBounds, Actor.copyBoxOf(objectId, Actor.boxA))) {
                if (!Camera.clampToWorld) {
                    System.arraycopy(Actor.boxA, 0, Camera.worldBounds, 0, 4);
                    Camera.worldBounds[0] -= 240;
                    Camera.worldBounds[2] += 240;
                }
                Camera.clampToWorld = true;
                // Returning here skips the animIndex bits at the end, so those bits are written
                // only when the hero overlaps in hero-triggered mode, or when the box is out of
                // view in view-triggered mode.
                return;
            }
        } else {
            Actor.copyBoxOf(objectId, Actor.boxA);
            MainCanvas.hero.getBoxWorld(1, Actor.boxB);
            // Leaving the zone clears lastFlags only for an axis-lock zone that is not tied to
            // linked actors; an enemy-tied zone keeps its lock after the hero steps out.
            if (!GameUtils.rectsIntersect(Actor.boxA, Actor.boxB)) {
                if (((this.counters[5] == 0)) && (((this.counters[0] != 0) || (this.counters[1] != 0)))) {
                    Actor.lastFlags = 0;
                }
                return;
            }
            if (((this.counters[0] == 0) && (this.counters[1] == 0))) {
                // No axis lock: the low four bits of counters[2] go to bits 8-11 and those of
                // counters[3] to bits 0-3; for example 3 and 5 give 0x305.
                Actor.lastFlags |= (this.counters[2] & 0xF) << 8;
                Actor.lastFlags |= this.counters[3] & 0xF;
            } else
            if (((this.counters[0] != 0) && (this.counters[1] != 0))) {
                // Positions carry 8 fractional bits, so shifting right by 8 gives whole units for
                // the camera lock.
                Actor.cameraLockX = (this.posX >> 8);
                Actor.cameraLockY = (this.posY >> 8);
                Actor.lastFlags |= 134217728;
            } else if ((this.counters[0] != 0)) {
                Actor.lastFlags |= 33554432;
                Actor.cameraLockX = (this.posX >> 8);
            } else if ((this.counters[1] != 0)) {
                Actor.lastFlags |= 67108864;
                Actor.cameraLockY = (this.posY >> 8);
            }
        }
        // The animation index is ORed in from bit 24 upward, beside the lock bits set above.
        Actor.lastFlags |= (this.animIndex << 24);
    }

    public void collectMoney() {
        // First frame: only the amount is read from attribute 16399; pickup tests start on the
        // next frame.
        if (hasFlag(1074266112)) {
            clearFlags(1074266112);
            setState(0);
            this.counters[0] = getAttr(16399);
            return;
        }

        HeroPlayer target = MainCanvas.hero;
        move();
        // Landing on the floor zeroes both speeds and accelerations, so the coin stops where it
        // lands.
        if (floorBlocked) {
            this.accY = 0;
            this.velY = 0;
            this.accX = 0;
            this.velX = 0;
        }
        if (overlapsWith(target)) {
            MainCanvas.hero.addFloatText(this.counters[0], "金钱+" + this.counters[0], (byte) 1);
            MainCanvas.hero.addEnergy(this.counters[0]);
            remove(false);
            // The flag set here is the same one the expiry test checks, so a collected coin is not
            // removed a second time.
            addFlags(-2147483520);
            return;
        }
        // Only actors with a negative objectId expire; the timer advances only for them, and
        // because it compares the old value, removal happens on the 132nd frame counted from zero.
        if ((this.objectId < 0) &&
                (this.actionTimer++ > 130) && (!hasFlag(-2147483520))) {
            remove(false);
        }
    }

    private void useItem() {
        // Attribute 16399 picks the item kind (0 equipment, 1 stackable) and 16400 gives the id
        // passed to Equipment.create.
        if (hasFlag(1074266112)) {
            clearFlags(1074266112);
            this.counters[0] = getAttr(16399);
            this.counters[1] = getAttr(16400);
            return;
        }

        move();
        if (floorBlocked) {
            this.velX = 0;
        }
        // The pickup is removed on contact whether or not the hero accepts the item; the name is
        // shown only when the add succeeds, and any other kind grants nothing.
        if (overlapsWith(MainCanvas.hero)) {
            Equipment eq = null;
            if (this.counters[0] == 0) {
                eq = Equipment.create((short) this.counters[0],
                        (short) this.counters[1]);
                if (MainCanvas.hero.addEquip(eq)) {
                    MainCanvas.hero.addFloatText(0, eq.getName(), (byte) 0);
                }
            } else if (this.counters[0] == 1) {
                eq = Equipment.create((short) this.counters[0],
                        (short) this.counters[1]);
                if (MainCanvas.hero.addStackItem(eq)) {
                    MainCanvas.hero.addFloatText(0, eq.getName(), (byte) 0);
                }
            }
            remove(false);
        }
        // Same expiry rule as collectMoney but with a longer limit, on the 232nd counted frame.
        if ((this.objectId < 0) &&
                (this.actionTimer++ > 230) && (!hasFlag(-2147483520))) {
            remove(false);
        }
    }

    private void updateTrigger() {
        // The hero is told of this actor every frame, whatever animation is playing.
        MainCanvas.hero.onContact(this);
        switch (animIndex) {
            case 0:
                // The activation flag is not cleared here; it only moves animation 0 to the
                // closing animation 1.
                if (hasFlag(1074790400)) {
                    playAnim(1);
                }
                break;
            case 1:
                // Animations 1 and 5 remove the actor once the animation reports flag 4; animation
                // 4 first chains into 5.
                if (this.animation.hasFlag(4)) {
                    remove(false);
                }
                break;
            case 4:
                if (this.animation.hasFlag(4)) {
                    playAnim(5);
                }
                break;
            case 5:
                if (this.animation.hasFlag(4)) {
                    remove(false);
                }
                break;
        }

    }

    private void updateIdle() {
        MainCanvas.hero.onContact(this);
    }

    public void linkTarget() {
        // While the hero overlaps, looks up the actor named by attribute 16399 and starts it only
        // if it is waiting in animation 3, so repeated overlap frames do nothing once it has moved
        // on.
        if (overlapsWith(MainCanvas.hero)) {
            Actor target = spawnLinked(getAttr(16399),
                    false);
            if ((target != null) && (target.animIndex == 3)) {
                target.playAnim(4);
                playAnim(1);
            }
        }
    }

    public void startLink() {
        // Works only while this actor is in animation 0; the activation flag is cleared even when
        // the target is missing or not in animation 3.
        if (animIndex != 0) {
            return;
        }
        if (hasFlag(1074790400)) {
            clearFlags(1074790400);
            Actor target = spawnLinked(getAttr(16399),
                    false);
            if ((target != null) && (target.animIndex == 3)) {
                target.playAnim(4);
                playAnim(1);
            }
        }
    }

    public void updateTimed() {
        // Activation puts the actor in state 4 with animation 2 and sets flags; it is removed once
        // animation 2 reports flag 4.
        if (hasFlag(1074790400)) {
            setState(4);
            playAnim(2);
            addFlags(-2147483392);
            clearFlags(1074790400);
        } else if (this.animIndex == 2) {
            if (this.animation.hasFlag(4)) {
                remove(false);
            }
        }
    }

    public void draw(Graphics g) {
        super.draw(g);
    }

    public void waitThenFinish() {
        if (this.animation.hasFlag(4)) {
            remove(false);
        }
    }

    public void toggleState() {
        if (!hasFlag(1074790400)) {
            return;
        }
        clearFlags(1074790400);
        // Animations come in even/odd pairs, so the lever flips within its pair: 2 becomes 3 and 3
        // becomes 2. The flip happens before the linked actors are checked, so it occurs even when
        // they are missing.
        if (this.animIndex % 2 == 0) {
            playAnim(this.animIndex + 1);
        } else {
            playAnim(this.animIndex - 1);
        }
        Actor otherLever = activateLinked(getAttr(16400));
        Actor gate = activateLinked(getAttr(16399));
        if ((otherLever == null) || (gate == null)) {
            return;
        }
        // When both levers rest on even animations, the gate is set to the first animation of its
        // current half (0 or 4); otherwise a gate in 0/1 moves to 2 and one in 4/5 moves to 6, and
        // other gate animations are left alone.
        if (((otherLever.animIndex % 2 == 0)) && ((this.animIndex % 2 == 0))) {
            if (gate.animIndex >= 4)
                gate.playAnim(4);
            else
                gate.playAnim(0);
        } else if ((gate.animIndex == 4) || (gate.animIndex == 5)) {
            gate.playAnim(6);
        } else if ((gate.animIndex == 0) || (gate.animIndex == 1)) {
            gate.playAnim(2);
        }
    }

    public void advanceStep() {
        MainCanvas.hero.onContact(this);
        // Steps forward only from animations 0, 2, 4 or 6 once the current animation reports flag
        // 4, giving 0→1, 2→3, 4→5, 6→7; odd animations hold.
        if (((this.animIndex != 0) && (this.animIndex != 4) &&
                (this.animIndex != 2) && (this.animIndex != 6)) ||
                (!this.animation.hasFlag(4))) {
            return;
        }

        playAnim(this.animIndex + 1);
    }

    public void updateSpawner() {
        if (hasFlag(1074266112)) {
            // stats[4] is copied to each projectile; attribute 16403, the projectile type, is read
            // fresh at every shot.
            this.stats[4] = getAttr(16402);
            this.counters[volleyDelaySlot] = getAttr(16401);
            this.counters[volleySizeSlot] = getAttr(16400);
            this.counters[shotDelaySlot] = getAttr(16399);
            this.counters[shotSpeedSlot] = getAttr(16404);
            setState(0);
            clearFlags(1074266112);
        }
        if (hasFlag(1074790400)) {
            if (this.animIndex != 16) {
                // Stores the even animation of the next of eight directions to resume after
                // animation 16: animIndex 5 gives (2+1)%8*2 = 6, and 14 gives (7+1)%8*2 = 0.
                this.counters[resumeAnimSlot] = ((this.animIndex / 2 + 1) % 8 * 2);
                setState(9);
                playAnim(16);
            }
            clearFlags(1074790400);
        }
        // The timer counts every frame in every state and is zeroed only when a shot cycle starts
        // or ends.
        this.actionTimer += 1;
        switch (this.state) {
            case 0:
                // After volleyDelay frames the spawner enters the firing state with the next
                // animation, the odd firing animation of its direction.
                if (this.actionTimer >= this.counters[volleyDelaySlot]) {
                    setState(3);
                    playAnim(this.animIndex + 1);
                    this.actionTimer = 0;
                }
                break;
            case 3:
                if (this.animIndex % 2 == 0) {
                    if (this.actionTimer >= this.counters[shotDelaySlot]) {
                        playAnim(this.animIndex + 1);
                    }
                } else {
                    if (isHitFrame()) {
                        getBoxWorld(2, Actor.boxA);
                        // Odd animation 2k+1 aims at angle k*32; animation 5, for example, aims at
                        // 64.
                        int angle = ((this.animIndex - 1) / 2 * 32);
                        Actor projectile = Actor.spawnActor(getAttr(16403),
                                Actor.boxA[0] << 8, Actor.boxA[1] << 8, false);
                        if (projectile != null) {
                            projectile.stats[4] = this.stats[4];
                            // Speed is split by cosine and sine of the angle and shifted left 8
                            // into fixed point, as is the spawn point from box 2.
                            projectile.velX = (GameUtils.scaleByCos(this.counters[shotSpeedSlot], angle) << 8);
                            projectile.velY = (GameUtils.scaleBySin(this.counters[shotSpeedSlot], angle) << 8);
                            // Each projectile stores this spawner's list index in its target slot.
                            projectile.counters[EnemyBehavior.targetSlot] = this.listIndex;
                        }
                        this.counters[counterSlot] += 1;
                    }
                    if (this.animation.hasFlag(4)) {
                        playAnim(this.animIndex - 1);
                        this.actionTimer = 0;
                        // Returning to the even animation restarts the shot delay; once
                        // counterSlot reaches volleySize the spawner goes back to state 0 to wait
                        // out the volley delay.
                        if (this.counters[counterSlot] >= this.counters[volleySizeSlot]) {
                            setState(0);
                            this.counters[counterSlot] = 0;
                        }
                    }
                }
                break;
            case 9:
                if (this.animation.hasFlag(4)) {
                    setState(0);
                    playAnim(this.counters[resumeAnimSlot]);
                }
                break;
        }
    }

    public void spawnWave() {
        if (hasFlag(1074266112)) {
            clearFlags(1074266112);
            return;
        }
        this.actionTimer += 1;
        if (this.actionTimer >= getAttr(16400)) {
            this.actionTimer = 0;
            int x = MainCanvas.hero.posX;

            // The hero's x is clamped into fixed point: 100<<6 equals 25<<8, and the upper limit
            // parses as (width - 25) << 8 because subtraction binds tighter than shift; a width of
            // 200 gives 44800.
            if (x < (100 << 6)) {
                x = (100 << 6);
            } else if (x >= MainCanvas.mapManager.map.width - 25 << 8) {
                x = MainCanvas.mapManager.map.width - 25 << 8;
            }

            // Rocks start at the camera's top edge, never above 10<<8.
            int y = Math.max(Camera.posY << 8, 10 << 8);

            Actor rock = Actor.spawnActor(getAttr(16399),
                    x, y, false);
            if (rock != null) {
                rock.playAnim(0);
                rock.stats[4] = getAttr(16402);
                // The rock gets its damage from 16402 and its hang time from 16401; the marker,
                // spawned from the same type in animation 5, is dropped to the ground and its list
                // index stored so the rock can remove it on impact.
                rock.counters[hangTimeSlot] = getAttr(16401);

                Actor marker = Actor.spawnActor(getAttr(16399),
                        x, y, false);
                if (marker != null) {
                    marker.playAnim(5);
                    marker.dropToGround();
                    marker.dropToGround();
                    marker.dropToGround();
                    marker.dropToGround();
                    rock.counters[markerSlot] = marker.listIndex;
                }
            }
        }
    }

    public void updateRockfall() {
        if (hasFlag(1074266112)) {
            clearFlags(1074266112);
            return;
        }
        actionTimer++;
        // Animation 5 marks a ground marker, which only counts time and waits to be removed by its
        // rock.
        if (this.animIndex == 5) {
            return;
        }
        switch (animIndex) {
            case 0:
                if (this.actionTimer >= this.counters[hangTimeSlot])
                    playAnim(1);
                break;
            case 1:
                if (floorBlocked) {
                    playAnim(2);
                    // A stored marker index of 0 is skipped, so a marker at list index 0 would not
                    // be removed.
                    if (this.counters[markerSlot] > 0)
                        MainCanvas.actors[this.counters[markerSlot]].remove(false);
                    Input.vibrate(3, 200);
                }
                break;
            case 2:
                if (this.animation.hasFlag(4))
                    playAnim(3);
                break;
            case 3:
                if (this.animation.hasFlag(4))
                    playAnim(4);
                break;
            case 4:
                if (this.animation.hasFlag(4)) {
                    remove(false);
                    return;
                }
                break;
        }
        // Rocks neither move nor hurt while hanging in animation 0; from the fall onward they move
        // each frame and, when a hit on the hero succeeds, set the hero to animation 0.
        if (this.animIndex != 0) {
            if (overlapsWith(MainCanvas.hero) &&
                    (MainCanvas.hero.hurt(this.stats[4])))
                MainCanvas.hero.playAnim(0);
            move();
        }
    }

    public void checkSwitch() {
        if (hasFlag(1074266112)) {
            clearFlags(1074266112);
            return;
        }
        // Switch value 0 forces the odd animation of the current pair and 1 forces the even one;
        // other values leave it as is.
        if (Battle.switches[38 + getAttr(16401)] == 0) {
            if (this.animIndex % 2 == 0)
                playAnim(this.animIndex + 1);
        } else if ((Battle.switches[38 + getAttr(16401)] == 1) &&
                (this.animIndex % 2 != 0)) {
            playAnim(this.animIndex - 1);
        }
    }

    public TriggerEntity findNext(boolean dir) {
        // Follows the chain forward through attribute 16399 or backward through 16400, returning
        // the first linked actor whose switch value is 1, or null when the chain ends; each link
        // must be a TriggerEntity or the cast throws.
        TriggerEntity other = (TriggerEntity) activateLinked(dir ? getAttr(16399)
                : getAttr(16400));
        if (other != null) {
            if (Battle.switches[38 + other.getAttr(16401)] == 1) {
                return other;
            }
            return other.findNext(dir);
        }
        return null;
    }
}
