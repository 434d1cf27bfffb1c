/*
 * Models one game object on a tile map. It keeps position, velocity and acceleration in 8-bit
 * fixed point, mirrors chosen fields into the object's record in ActorTypes.actorData, and drives
 * its Animation, tile collision, hit exchange, damage, status effects, floating numbers and the
 * camera. attachToList copies the record into fields, and reset then builds the animation, picks
 * the AI script and ends with doUpdate. From then on doUpdate decides whether the actor may act
 * this tick, move integrates motion against the map, and draw renders the actor. remove and unlink
 * undo the listing and clear references to the actor. Many methods overwrite the static scratch
 * boxes boxA and boxB, so a box read from them must be used before the next such call.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Actor {

	public Animation animation; //动画对象
	public int listIndex; // 激活链表中的序号
	public int objectId; // 在Map中的序号
	public int classId;
	public int skillId;
	public int linkId = -1; // 关联对象的编号

	/**
	 * 256 units are one pixel, so posX = 25600 is pixel 100; every pixel-space use shifts right by
	 * 8.
	 */
	public int posX, posY; // 当前坐标(8位定点)
	public int velX, velY; // 速度
	public int accX, accY; // 加速度
	public int drawDepth; // 绘制深度, -1 不绘制
	public int state; // 状态
	public int typeId;
	public int animIndex;
	public int recoverTimer; // 无敌间隔时间

	public boolean moving; // 移动中

	/**
	 * Shared by every actor as scratch space; overlapsWith, hitBoxOverlaps, collisionSides,
	 * checkHeroHit, move and others overwrite them on each call.
	 */
	public static short[] boxA = new short[4];
	public static short[] boxB = new short[4];
	public static short[] tempBox = new short[4]; // 场景对象激活框
	public static int globalTimer; // 场景计时
	/**
	 * Returned as is by getSaveFields; the second entry is null.
	 */
	private static final byte[][] SAVE_FIELDS = {{2, 3, 7, 8, 9}, null}; // 跨场景保存的状态号, 属性

	public int flags; // 成员标志
	public int actionTimer;

	public boolean sliding; // 被推动中
	public int slideX;
	public int slideY;

	public boolean active; // 动画序列播放中
	public int resumeAnim;
	public int nextAnim; // 下个动画ID
	public int animDelay; // 动画间隔
	public int loopCount;
	public boolean resumeOnEnd;

	public boolean movingDown;

	/**
	 * Indices used here: 0/1 current and max HP, 2/3 a second clamped current/max pair, 4 damage
	 * bonus, 5 defense, 6 critical chance, 11 experience needed, 19 level, 25/26 current/previous
	 * state, 35 experience, 36 money on the hero, 37 growth-table row.
	 */
	public short[] stats = new short[38];
	/**
	 * All zeroed by reset; dropped items and spawned drops keep their payload in slots 0 and 1.
	 */
	public int[] counters = new int[23];
	public boolean ready; // 准备完毕

	private static short[] zeroArr = {0, 0, 0, 0};

	public int prevState;
	public int clipIndex;
	public int frameIndex = 0;
	public byte[][] frames;
	public byte[][] framesAlt;
	public short mode;
	public short subMode = 0;
	public byte[] bufferData;
	public boolean collided;

	public static int lastFlags; // 镜头标志
	public int fallbackFlags;
	public static int cameraLockX;
	public static int cameraLockY;
	public int cameraY;

	public int pendingX, pendingY; // 修正值
	public short[] curBox; // X1,Y1,X2,Y2(包围盒坐标)
	public short[] limitBox; // 移动限制
	public boolean hasLimit;

	public int moveFlags;
	public int moveX, moveY; // 移动值
	public boolean gravityUp;
	public int collisionFlags;

	private int[] newBox; // 新box
	private int[] oldBox; // 旧box
	private short[] scratchBox;

	public boolean hazard;
	public boolean wallFront;
	public boolean wallFrontSolid;
	public boolean wallBack;
	public boolean wallBackSolid;
	public boolean ceilingBlocked; // 天面阻碍
	public boolean floorBlocked; // 地面阻碍
	public boolean floorSolid;
	public boolean floorFrontEdge;
	public boolean floorBackEdge;
	public boolean sideBlocked;
	public boolean slopeBlocked;

	public int slopeDir;

	/**
	 * tileBlockFlags shifts 1 left by a tile code and tests the result against these masks, so a
	 * tile code blocks in a given way when its bit is set in the matching mask.
	 */
	public static int maskSolid = 131072;
	public static int maskFloor = 101504;
	public static int maskWall = 101376;

	/**
	 * Indexed by box side (0 left, 1 top, 2 right, 3 bottom). Sides 0/1 snap to (cell+1)*16 and
	 * sides 2/3 to cell*16-1. A rightward hit at column 5 stops the edge at 79; a leftward hit at
	 * column 5 stops it at 96.
	 */
	private static final short[] edgeBias = {1, 1, 0, 0};
	private static final short[] edgeOffset = {0, 0, -1, -1};

	public int[] hitData; // 受击数据保存
	public int knockDir;
	public boolean hitReacted;

	public byte collideFront; // 前方碰撞
	public byte collideTop; // 顶端碰撞
	public byte collideBack; // 尾端碰撞
	public byte collideBottom; // 底端碰撞
	public int blockMask;
	public Actor target;

	public Animation effectAnim; // 特效动画
	public boolean statsDirty; // 数据变化

	public static final byte[] tagBytes = {2};

	public Vector floatTexts; // 飘字数据
	public int publicAnimId; // 公共动画对象编号
	public Animation publicAnim; // 公共动画对象

	public boolean dodged; // 闪避状态
	public short dodgeChance;
	public boolean bonusApplied; // 已拾取
	public String levelText;

	public boolean[] effectActive; // 效果标志
	public int[] effectDuration; // 效果持续时间
	public int[] effectValue; // 作用值
	public Animation hitEffect; // 效果动画

	public static byte lowHpSpawnCount = 5;
	public int[] lowHpSpawns;
	public static short lowHpThreshold;

	/**
	 * Allocates only the per-instance arrays. Record-driven fields are filled later by
	 * attachToList and reset.
	 */
	public Actor() {
		new Vector();
		curBox = new short[4];
		limitBox = new short[4];
		newBox = new int[4];
		oldBox = new int[4];
		scratchBox = new short[4];
		hitData = new int[5];
		floatTexts = new Vector();
		publicAnimId = -1;
		levelText = "";
		effectActive = new boolean[2];
		effectDuration = new int[2];
		effectValue = new int[2];
		lowHpSpawns = new int[lowHpSpawnCount];
	}

	//按类型初始化
	public void reset() {
		velX = 0;
		velY = 0;
		accX = 0;
		accY = 0;
		recoverTimer = 0;
		// drawDepths is indexed by classId, so attachToList (or spawnActor) must have set classId
		// before this call.
		drawDepth = ActorTypes.drawDepths[classId];
		actionTimer = 0;
		// Sets this flag before playAnim so that playAnim takes the first frame's velocity and
		// acceleration through applyFrameOffsets.
		addFlags(0x40400000);
		moving = false;
		sliding = false;
		active = false;
		movingDown = false;
		bonusApplied = false;
		hitReacted = false;
		// Built only once and at the pixel position. With typeId -1 there is no animation, so
		// playAnim below only prints a message.
		if (this.animation == null && typeId != -1) {
			this.animation = new Animation(ActorTypes.animations[typeId], posX >> 8, posY >> 8);
		}
		for (int i = 0; i < counters.length; i++) {
			counters[i] = 0;
		}
		clipIndex = -1;
		target = null;
		floatTexts.removeAllElements();
		// Plays the animation first, then installs the script, then marks the actor ready, because
		// doUpdate at the end may run the script at once.
		playAnim(animIndex); //切换动画
		Battle.initScript(this); //切换AI
		addFlags(0x40080000);
		ready = true;
		stopAllEffects();
		doUpdate();
	}

	/**
	 * 释放此Actor对象,只将链表序号设为-1
	 */
	public final boolean release() {
		// Refuses while the actor is unlisted, while a clip plays with this actor in it, or while
		// flag 0x100 is set; only the list index changes, and the animation stays in place.
		if (listIndex < 0) {
			return false;
		}
		if (MainCanvas.curClip >= 0 && clipIndex >= 0) {
			return false;
		}
		if (hasFlag(0x80000100)) {
			return false;
		}
		listIndex = -1;
		return true;
	}

	/**
	 * 将角色加入激活链表中
	 *
	 * @param listIndex 激活链表中的序号
	 * @param objectId 在Map中的序号
	 * @param recursed 递归调用
	 */
	public final boolean attachToList(int listIndex, int objectId, boolean recursed) {
		//角色序号不为-1,不能将此角色插链
		if (this.listIndex >= 0) {
			return false;
		}
		this.objectId = objectId;
		if (this.objectId >= 0) {
			flags = getAttr(2);
			// remove sets flag 0x2 and writes it back to attribute 2, so a removed record is not
			// listed again unless the caller passes recursed = true.
			if (!recursed && hasFlag(0x80000002)) {
				return false;
			}
			classId = getAttr(0);
			// Record coordinates are whole pixels; shifting by 8 turns them into the fixed-point
			// fields.
			posX = getAttr(8) << 8;
			posY = getAttr(9) << 8;
			skillId = getAttr(5);
			typeId = ActorTypes.typeIds[classId];
			if (GameFlags.debug && hasFlag(0x80000008) && typeId > 0 && ActorTypes.animations[typeId] == null) {
				System.out.println("you are a foolish pig");
				System.out.println("m_classID>>=" + classId + "   Animationsi's flag is not seleceted");
			}
			animIndex = getAttr(7);
			state = getAttr(3);
		} else {
			// An actor with no record (objectId < 0) gets fixed flags; getAttr then reads the
			// record of linkId instead.
			flags = 0x8000000C;
		}
		this.listIndex = listIndex;
		return true;
	}

	/**
	 * 解除其他对象对此对象的引用并释放动画
	 */
	public final void unlink() {
		if (target != null) {
			target = null;
		}
		// Every target reference to this actor is cleared, on the hero and on each actor in the
		// active list, so none keeps aiming at a released object.
		if (MainCanvas.hero.target == this) {
			MainCanvas.hero.target = null;
		}
		for (int slot = MainCanvas.actorHead; slot != -1; slot = MainCanvas.actorNext[slot]) {
			Actor other = MainCanvas.actors[slot];
			if (other.target == this) {
				other.target = null;
			}
		}
		if (animation != null) {
			animation.release();
			animation = null;
		}
	}

	public final void remove(boolean recursive) {
		//对象已经释放，返回
		if (listIndex < 0) {
			return;
		}
		// Clears 0x100, which would block release, and sets 0x2, which stops attachToList from
		// relisting the record.
		addFlags(0x80000080);
		clearFlags(0x80000100);
		addFlags(0x80000002);
		if (recursive) {
			addFlags(0x80000040);
		}
		velX = 0;
		if (objectId >= 0) {
			setStatus((short) 2, flags & 0x300000ff);
		}
		// The slot and its successor are read before deactivateActor. If the list walk's cursor
		// MainCanvas.nextActor points at this slot, it moves on to the successor.
		int listNo = listIndex;
		int nextNo = MainCanvas.actorNext[listNo];
		if (MainCanvas.deactivateActor(listIndex) != null) {
			unlink();
			//如果此对象是下一个要处理的对象,改为处理其后继
			if (MainCanvas.nextActor == listNo) {
				MainCanvas.nextActor = nextNo;
			}
		}
		setStatus((short) 2, flags & 0x300000ff);
	}

	public final void setStatus(short nStatusNO, int nStatusData) {
		if (objectId < 0) return;

		if (objectId >= 0) {
			// actorOffsets[id] is the start of the object's record in the flat actorData array,
			// and the low 8 bits of the field number select the field within it.
			ActorTypes.actorData[(nStatusNO & 0xff) + ActorTypes.actorOffsets[objectId]] = (short) nStatusData;
		}
	}

	public static final void writeStatusOf(int actorId, short nStatusNO, int nStatusData) {
		if (actorId < 0) return;

		ActorTypes.actorData[(nStatusNO & 0xff) + ActorTypes.actorOffsets[actorId]] = (short) nStatusData;
	}

	// 是否含有全部标志(最高两位忽略)
	public final boolean hasFlag(int nFlagNO) {
		// The top two bits of the argument are masked off, so hasFlag(0x80000001) and
		// hasFlag(0x40000001) both test bit 0x1, and every remaining bit must be set. addFlags and
		// clearFlags mask the same way.
		int nFlag = nFlagNO & 0x3fffffff;
		if ((flags & nFlag) == nFlag) {
			return true;
		}
		return false;
	}

	public final void setFacing(int d) {
		if (d < 0) {
			addFlags(0x80000001);
			if (this.animation != null) {
				this.animation.facing = -1;
			}
		} else if (d > 0) {
			clearFlags(0x80000001);
			if (this.animation != null) {
				this.animation.facing = 1;
			}
		}
	}

	/**
	 * 转向对象obj
	 */
	public final void turnToward(Actor object) {
		// Passes the horizontal distance; setFacing ignores zero, so an object at the same x
		// leaves the facing unchanged.
		setFacing(object.posX - posX);
	}

	public final int getFacing() {
		if (hasFlag(0x80000001)) {
			return -1;
		}
		return 1;
	}

	/**
	 * Only 1 maps to 1; 0 and every other value give -1.
	 */
	public final int toSign(int i) {
		if (i == 1) {
			return 1;
		}
		return -1;
	}

	public final void setPosition(int x, int y) {
		posX = x << 8;
		posY = y << 8;
	}

	/**
	 * 是否面向obj对象
	 */
	public final boolean isFacing(Actor obj) {
		// The XOR is negative when the sign of (posX - obj.posX) differs from the facing. At x 100
		// facing 1 with obj at 200, -100 ^ 1 is negative, so the result is true. With equal x the
		// result is true only when facing -1.
		if ((posX - obj.posX ^ getFacing()) < 0) {
			return true;
		}
		return false;
	}

	public final void addFlags(int nFlagNO) {
		flags |= nFlagNO & 0x3fffffff;
	}

	public final void clearFlags(int nFlagNO) {
		flags &= ~(nFlagNO & 0x3fffffff);
	}

	public final boolean hasTypeFlag(int flag) {
		if ((ActorTypes.typeFlags[classId] & flag) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * 角色碰撞检测：AABB方式
	 */
	public final boolean overlapsWith(Actor obj) {
		getBoxWorld(1, boxA);
		obj.getBoxWorld(1, boxB);
		return GameUtils.rectsIntersect(boxA, boxB);
	}

	public static final short[] copyBoxOf(int actorId, short[] box) {
		if (actorId < 0) {
			// A negative id returns the shared zeroArr and not the caller's array, so callers must
			// use the return value.
			return zeroArr;
		}
		// Record fields 10 to 13 hold the box that recordBox stores.
		System.arraycopy(ActorTypes.actorData, ActorTypes.actorOffsets[actorId] + 10, box, 0, 4);
		return box;
	}

	public final short getAttr(int index) {
		if (objectId < 0) {
			// An actor without a record reads the linked object's record; with linkId -1 every
			// field reads as 0.
			return getAttrOf(index, linkId);
		}
		return ActorTypes.actorData[(index & 0xff) + ActorTypes.actorOffsets[objectId]];
	}

	/**
	 * 对象种类(数据第1项), 5为远程射击
	 */
	public final short getKind() {
		// Only the low byte counts, so 16385 reads field 1; the same holds for the 164xx numbers
		// used below, such as 16400 for field 16.
		return getAttr(16385);
	}

	/**
	 * 跨场景保存的数据: {状态号, 属性号}
	 */
	public static final byte[][] getSaveFields() {
		return SAVE_FIELDS;
	}

	public final short getAttrOf(int index, int actorId) {
		if (actorId < 0) {
			return 0;
		}
		return ActorTypes.actorData[(index & 0xff) + ActorTypes.actorOffsets[actorId]];
	}

	/**
	 * 复制矩形1/2在当前世界位置
	 * @param usage 1为身体框, 其他为攻击框
	 * @param box 结果保存box
	 */
	public final void getBoxWorld(int usage, short[] box) {
		// animation.boxes keeps the body box at 0 to 3 and the attack box at 4 to 7, relative to
		// the actor's position. The copy is passed to GameUtils.offsetBox together with the pixel
		// position.
		int offset = usage == 1 ? 0 : 4;
		System.arraycopy(animation.boxes, offset, box, 0, 4);
		GameUtils.offsetBox(box, posX >> 8, posY >> 8);
	}

	/**
	 * 复制相对矩形1/2
	 */
	public final void getBoxLocal(int usage, short[] box) {
		int offset = usage == 1 ? 0 : 4;
		System.arraycopy(animation.boxes, offset, box, 0, 4);
	}

	/**
	 * 从当前帧读取初速度和加速度
	 */
	public final void applyFrameOffsets() {
		byte[] data = animation.getFrameOffsets();
		// The frame bytes are whole pixels, shifted into fixed point: a byte of 3 gives 768, which
		// becomes -768 when facing left.
		velX = data[0] << 8;
		velY = data[1] << 8;
		accX = data[2] << 8;
		accY = data[3] << 8;
		if (hasFlag(0x80000001)) {
			velX = -velX;
			accX = -accX;
		}
	}

	public boolean setState(int nState) {
		if (nState == -1) {
			return false;
		}
		// The new state goes into record field 3, and stats 25/26 keep the current and previous
		// state; actionTimer restarts at 0.
		setStatus((short) 3, nState);
		prevState = this.state;
		this.state = nState;
		animation.setStatus(15);
		setSupport((short) prevState, (short) this.state);
		actionTimer = 0;
		//状态为4,对象获取掉落物
		if (nState == 4) {
			applyPickups();
		}
		return true;
	}

	public final void playAnim(int nAniID) { //播放动画
		animIndex = nAniID;
		if (animation != null && animation.sprite != null) {
			// While 0x1000000 is set, animIndex changes but the animation is not restarted or
			// moved.
			if (hasFlag(0x41000000)) {
				return;
			}
			animation.facing = getFacing();
			animation.setPosition(posX >> 8, posY >> 8);
			try {
				animation.play(nAniID);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The frame's motion is taken only if this flag was already set; reset sets it before
			// its first playAnim, and every successful play sets it again.
			if (hasFlag(0x40400000)) {
				applyFrameOffsets();
			}
			addFlags(0x40400000);
			knockDir = 0;
			if (this == MainCanvas.hero) {
				MainCanvas.hero.savedValue = 5;
			}
			return;
		}
		System.out.println("actorID>>>" + objectId + " , aiID>>>" + ActorTypes.behaviors[classId] + ">>>>的动画数据为null");
	}

	public final void tickAnim() {
		if (animation == null) {
			return;
		}
		// The effect animation keeps updating even while flag 0x1000000 holds the main animation
		// still.
		if (hitEffect != null) {
			hitEffect.update();
		}
		if (hasFlag(0x41000000)) {
			return;
		}
		animation.update();
	}

	/**
	 * 将此对象设为当前剧情控制对象
	 */
	public final void selectAsTarget() {
		// Works only while the hero is alive. The previous controlled actor leaves its clip and is
		// removed, and the clip for this object's id becomes current from step -1.
		if (MainCanvas.hero.stats[0] > 0) {
			//还原之前的当前对象
			if (MainCanvas.curActor != null && MainCanvas.curActor != this) {
				MainCanvas.curActor.clipIndex = -1;
				MainCanvas.curActor.remove(false);
			}
			addFlags(0x80000002);
			if (objectId >= 0) {
				setStatus((short) 2, flags & 0x300000ff);
			}
			MainCanvas.curClip = MainCanvas.findClipIndex(objectId);
			MainCanvas.curActorIdx = objectId;
			MainCanvas.curActor = this;
			MainCanvas.curStep = -1;
		}
	}

	/**
	 * 播放剧情轨迹(每项9字节: 步数,动画,X,Y,标志)
	 */
	public final void updateTrack() {
		// The records are 9 bytes each: bytes 0-1 step, 2 animation, 4-5 x, 6-7 y, 8 flags. The
		// loop walks frameIndex back or forward until it finds the record for MainCanvas.curStep.
		byte[] data = ActorTypes.clipData[MainCanvas.curClip][clipIndex];
		int frameCount = data.length / 9;
		int curIndex;
		while (true) {
			curIndex = frameIndex * 9;
			byte stepFlags = data[curIndex + 8];
			if (MainCanvas.curStep == GameUtils.readShort(data[curIndex], data[curIndex + 1])) {
				// Records apply only on ticks where curStepTime is a multiple of 3; the
				// interpolation below also counts 3 time units per step.
				if (MainCanvas.curStepTime % 3 == 0) {
					if ((stepFlags & 2) == 2) {
						clearFlags(0x80000008);
					} else {
						addFlags(0x80000008);
					}
					//面向标志位
					if ((stepFlags & 1) == 1) {
						addFlags(0x80000001);
					} else {
						clearFlags(0x80000001);
					}
					// Flag 8 ends the clip for this actor, and flag 4 also removes it unless it is
					// the controlled actor.
					if ((stepFlags & 8) == 8) { //结束剧情
						clipIndex = -1;
						return;
					}
					if ((stepFlags & 4) == 4 && objectId != MainCanvas.curActorIdx) {
						//结束轨迹，删除Actor对象
						clipIndex = -1;
						remove(false);
						return;
					}
					int animID = data[curIndex + 2] & 0xff;
					posX = GameUtils.readShort(data[curIndex + 4], data[curIndex + 5]) << 8;
					posY = GameUtils.readShort(data[curIndex + 6], data[curIndex + 7]) << 8;
					// For behavior 401, animation ids 1, 2, 9, 10 and 11 are turned into simulated
					// attack and jump input, and the animation is still played.
					if (ActorTypes.behaviors[classId] == 401) {
						if (animID == 1) {
							Input.setAttackKey(true);
						} else if (animID == 2) {
							Input.setAttackKey(false);
						}
						if (animID == 9) {
							Input.setJump(1);
						} else if (animID == 10) {
							Input.setJump(2);
						} else if (animID == 11) {
							Input.setJump(0);
						} else if (animID != 12 && animID != 13 && typeId == 3) {
							MainCanvas.onHeroTrack();
						}
					}
					playAnim(animID);
				}
				break;
			}
			// The search stops when curStep is past the last record's step (compared unsigned) or
			// lies strictly between this record and the next.
			if (MainCanvas.curStep > (GameUtils.readShort(data[data.length - 9], data[data.length - 8]) & 0xffff)
					|| MainCanvas.curStep > GameUtils.readShort(data[curIndex], data[curIndex + 1])
					&& MainCanvas.curStep < GameUtils.readShort(data[curIndex + 9], data[curIndex + 10])) {
				break;
			}
			// If the step is earlier, the walk moves back. Falling off the first record clears
			// flag 0x8 and leaves without placing the actor.
			if (MainCanvas.curStep < GameUtils.readShort(data[curIndex], data[curIndex + 1])) {
				frameIndex--;
				if (frameIndex < 0) {
					clearFlags(0x80000008);
					frameIndex = 0;
					return;
				}
				continue;
			}
			if (MainCanvas.curStep >= GameUtils.readShort(data[curIndex + 9], data[curIndex + 10])) {
				frameIndex++;
			}
		}

		//没有速度和加速度时,向下一帧线性内插位置
		if (velX == 0 && velY == 0 && accX == 0 && accY == 0) {
			if (frameIndex < frameCount - 1) {
				short x0 = GameUtils.readShort(data[curIndex + 4], data[curIndex + 5]);
				short y0 = GameUtils.readShort(data[curIndex + 6], data[curIndex + 7]);
				short x1 = GameUtils.readShort(data[curIndex + 13], data[curIndex + 14]);
				short y1 = GameUtils.readShort(data[curIndex + 15], data[curIndex + 16]);
				int span = (GameUtils.readShort(data[curIndex + 9], data[curIndex + 10])
						- GameUtils.readShort(data[curIndex], data[curIndex + 1])) * 3;
				int elapsed = MainCanvas.curStepTime - GameUtils.readShort(data[curIndex], data[curIndex + 1]) * 3;
				posX = x0 + (x1 - x0) * elapsed / span << 8;
				posY = y0 + (y1 - y0) * elapsed / span << 8;
			}
			return;
		}
		// With motion set, the actor flies freely and the track position acts only at record
		// steps.
		velX += scaleTime(accX);
		velY += scaleTime(accY);
		posX += scaleTime(velX);
		posY += scaleTime(velY);
	}

	public final int scaleTime(int v) {
		// Integer division truncates, so 768 becomes 256, and any magnitude below 3 becomes 0.
		if (Config.slowMotion) {
			return v / 3;
		}
		return v;
	}

	public final boolean tryHit() {
		// skillId -1 means no script. startScript may set collided, and a true return makes
		// doUpdate stop early.
		if (skillId > -1 && !collided && !Battle.scriptsLocked) {
			Battle.startScript(this);
			clearSupport();
			if (collided) {
				return true;
			}
		}
		return false;
	}

	public final void setSupport(short prev, short cur) {
		stats[25] = cur;
		stats[26] = prev;
	}

	public final void clearSupport() {
		stats[25] = -1;
		stats[26] = -1;
	}

	public final void updateCamera() {
		// The top byte comes from lastFlags. Bytes 0 and 1 each come from lastFlags when nonzero,
		// otherwise from fallbackFlags.
		int camFlags = lastFlags & ~0xffffff | ((lastFlags & 0xff) != 0 ? lastFlags : fallbackFlags) & 0xff
				| ((lastFlags & 0xff00) != 0 ? lastFlags : fallbackFlags) & 0xff00;
		if ((camFlags & 0x10000000) == 0 && (camFlags & 0x40000000) == 0) {
			// Byte 0 sets the vertical offset around 8: a value of 10 puts the camera 40 pixels
			// above the actor.
			cameraY = (posY >> 8) - ((camFlags & 0xff) - 8) * 20;
		} else if ((camFlags & 0x20000000) != 0) {
			cameraY = Camera.offsetY;
		}
		// Byte 1 sets the horizontal lead as (value - 8) * 15: a value of 10 gives 30. It is
		// mirrored when facing left, but only when the lead came from fallbackFlags.
		int lead = ((camFlags & 0xff00) - 2048 >> 8) * 15;
		if (getFacing() == -1 && (lastFlags & 0xff00) == 0) {
			lead = -lead;
		}
		int camX = (posX >> 8) - lead;
		if ((camFlags & 0x2000000) != 0) {
			camX = cameraLockX;
			clampToView();
		} else if ((camFlags & 0x4000000) != 0) {
			cameraY = cameraLockY;
		} else if ((camFlags & 0x8000000) != 0) {
			camX = cameraLockX;
			cameraY = cameraLockY;
			clampToView();
		}
		if ((camFlags & 0x40000000) != 0) {
			camX = Camera.offsetX;
			cameraY = Camera.offsetY;
		}
		Camera.setOffset(camX, cameraY);
		// With no lock bit set, lastFlags is cleared, so the next call falls back to
		// fallbackFlags; lock bits keep lastFlags from frame to frame.
		if ((camFlags & 0x2000000) == 0 && (camFlags & 0x4000000) == 0 && (camFlags & 0x8000000) == 0 && (camFlags & 0x10000000) == 0
				&& (camFlags & 0x40000000) == 0 && (camFlags & 0x20000000) == 0) {
			lastFlags = 0; // 清除范围
		}
	}

	//把角色限制在镜头的左右范围内
	public final void clampToView() {
		// The limit is 120 pixels either side of Camera.offsetX, pulled in by the size of the body
		// box edge. With offsetX 500 and edge -10, the left limit is 390. The stop applies only
		// while velocity points outward.
		short edge = getFacing() == 1 ? animation.boxes[0] : animation.boxes[2];
		//靠左
		if (posX <= Camera.offsetX - 120 + Math.abs(edge) << 8 && velX <= 0) {
			posX = Camera.offsetX - 120 + Math.abs(edge) << 8;
			accX = 0;
			velX = 0;
			return;
		}
		//靠右
		if (posX >= Camera.offsetX + 120 - Math.abs(edge) << 8 && velX >= 0) {
			posX = Camera.offsetX + 120 - Math.abs(edge) << 8;
			accX = 0;
			velX = 0;
		}
	}

	public final void clampToBounds(short[] box) {
		// Same rule as clampToView, with the box's x1/x2 as limits.
		short edge = getFacing() == 1 ? animation.boxes[0] : animation.boxes[2];
		//靠左
		if (posX <= box[0] + Math.abs(edge) << 8 && velX <= 0) {
			posX = box[0] + Math.abs(edge) << 8;
			accX = 0;
			velX = 0;
			return;
		}
		//靠右
		if (posX >= box[2] - Math.abs(edge) << 8 && velX >= 0) {
			posX = box[2] - Math.abs(edge) << 8;
			accX = 0;
			velX = 0;
		}
	}

	/**
	 * Counts down once per call and never goes below 0; hurt, applyHpChange and applyEffect do
	 * nothing while it is above 0.
	 */
	public final void decayRecover() {
		recoverTimer--;
		if (recoverTimer <= 0) {
			recoverTimer = 0;
		}
	}

	public final void resetMovement() {
		moveFlags = 0;
		moveX = 0;
		moveY = 0;
		collisionFlags = 0;
		setLimitBox(null);
	}

	public final void setLimitBox(short[] box) {
		if (box == null) {
			// ±32767 means no limit; sweepBox checks hasLimit before it uses the box.
			limitBox[0] = -32767;
			limitBox[1] = -32767;
			limitBox[2] = 32767;
			limitBox[3] = 32767;
			hasLimit = false;
			return;
		}
		System.arraycopy(box, 0, limitBox, 0, 4);
		hasLimit = true;
	}

	public final void move() {
		// Move flag 0x1000000 runs the tile collision: resolveCollision trims the displacement
		// into pendingX/Y, then checkTiles fills the contact flags for the predicted box. Without
		// it the raw velocity is used and no contact flags change.
		if ((moveFlags & 0x1000000) != 0) {
			resolveCollision();
			getBoxWorld(1, boxA);
			if (pendingX != 0) {
				boxA[0] += scaleTime(pendingX) >> 8;
				boxA[2] += scaleTime(pendingX) >> 8;
			}
			if (pendingY != 0) {
				boxA[1] += scaleTime(pendingY) >> 8;
				boxA[3] += scaleTime(pendingY) >> 8;
			}
			checkTiles(boxA, getFacing(), 0);
		} else {
			collisionFlags = 0;
			pendingX = scaleTime(velX);
			pendingY = scaleTime(velY);
		}
		applyMovement();
		onTick();
		// moveX/moveY hold extra displacement for one frame only, so they are cleared once it is
		// used.
		moveX = 0;
		moveY = 0;
	}

	public final void applyMovement() {
		//主角开始下落时记录起始高度
		if (this == MainCanvas.hero && velY <= 0 && velY + scaleTime(accY) > 0) {
			MainCanvas.hero.baseY = posY;
		}
		int oldY = posY;
		// Move flag 0x20 freezes both position and velocity, but pending values are still dropped.
		// The position uses the velocity from before this tick's acceleration.
		if ((moveFlags & 0x20) == 0) {
			posX += scaleTime(pendingX);
			posY += scaleTime(pendingY);
			velX += scaleTime(accX);
			velY += scaleTime(accY);
		}
		pendingY = 0;
		pendingX = 0;
		if (this == MainCanvas.hero && posY != oldY) {
			MainCanvas.hero.savedValue = 5;
		}
	}

	public final void dropToGround() {
		if (MainCanvas.hasFlag((byte) 8)) {
			return;
		}
		// 25600 is 100 pixels, moved in a single tick so that collision stops the actor on the
		// ground below.
		velY = 25600;
		move();
		velY = 0;
	}

	// 水平翻转包围盒及朝向
	public final void flip() {
		short left = animation.boxes[0];
		short right = animation.boxes[2];
		// Mirrors the body box about the origin and shifts posX by left + right, so the box stays
		// in the same place in the world. Box -4..12 at x 100 (world 96..112) becomes box -12..4
		// at x 108, still 96..112.
		posX += left + right << 8;
		animation.setBox(0, -right);
		animation.setBox(2, -left);
		short ex = animation.boxes[8];
		short ey = animation.boxes[9];
		animation.setBox(8, -ex);
		animation.setBox(9, -ey);
		short ax1 = animation.boxes[4];
		short ax2 = animation.boxes[6];
		animation.setBox(4, -ax2);
		animation.setBox(6, -ax1);
		setFacing(-getFacing());
		animation.facing = getFacing();
		velX = -velX;
		accX = -accX;
	}

	public final void clearCollisionFlags() {
		hazard = false;
		wallFront = false;
		wallBack = false;
		ceilingBlocked = false;
		floorBlocked = false;
		floorSolid = false;
		floorFrontEdge = false;
		floorBackEdge = false;
		slopeBlocked = false;
		sideBlocked = false;
		wallBackSolid = false;
		wallFrontSolid = false;
	}

	/**
	 * 检测包围盒周围的地图块(16x16)
	 */
	public final void checkTiles(short[] box, int dir, int unused) {
		clearCollisionFlags();
		// Coordinates are pixels and tiles are 16 pixels. A box bottom outside [1, height-1) only
		// sets hazard, at the end.
		if (box[3] < MainCanvas.mapManager.map.height - 1 && box[3] >= 1) {
			if (box[1] < 1) {
				box[1] = 1;
			}
			// The map edges count as solid walls, front or back depending on dir.
			if (box[0] <= 1) {
				if (dir > 0) {
					wallBack = true;
					wallBackSolid = true;
				} else {
					wallFront = true;
					wallFrontSolid = true;
				}
			}
			if (box[2] >= MainCanvas.mapManager.map.width - 1) {
				if (dir < 0) {
					wallBack = true;
					wallBackSolid = true;
				} else {
					wallFront = true;
					wallFrontSolid = true;
				}
			}
			int leftCol = box[0] / 16;
			int rightCol = box[2] / 16;
			int topRow = box[1] / 16;
			int bottomRow = box[3] / 16;
			int midCol = (box[0] + box[2]) / 32;
			int midRow = (box[1] + box[3]) / 32;
			// The *Out values are the cells one pixel outside each edge, so walls and floors are
			// found just before they are touched.
			int leftOut = (box[0] - 1) / 16;
			int rightOut = (box[2] + 1) / 16;
			int topOut = (box[1] - 1) / 16;
			int bottomOut = (box[3] + 1) / 16;
			int frontCol;
			int backCol;
			int frontOut;
			int backOut;
			if (dir > 0) {
				frontCol = rightCol;
				backCol = leftCol;
				frontOut = rightOut;
				backOut = leftOut;
			} else {
				frontCol = leftCol;
				backCol = rightCol;
				frontOut = leftOut;
				backOut = rightOut;
			}
			int topBase = topRow * MainCanvas.mapManager.map.columns;
			int bottomBase = bottomRow * MainCanvas.mapManager.map.columns;
			int centerIdx = bottomBase + midCol;
			byte tile = 0;
			try {
				tile = MainCanvas.mapManager.map.tiles[centerIdx];
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The tile code sits in the low 6 or 7 bits: ≥ 10 blocks, 10 is solid, 11 drives the
			// slope checks, 14 sets hazard, and 17 counts as floor only while movingDown.
			if ((tile & 0x3f) == 14) {
				hazard = true;
				return;
			}
			// 前方墙壁
			int frontIdx = topBase + frontOut;
			int row = topRow - 1;
			while (row != bottomRow) {
				row++;
				byte t;
				if (((t = MainCanvas.mapManager.map.tiles[frontIdx]) & 0x7f) >= 10) {
					wallFront = true;
					if ((t & 0x7f) == 10) {
						wallFrontSolid = true;
					}
				}
				frontIdx += MainCanvas.mapManager.map.columns;
			}
			// A code-11 tile in the front column, from the top row to the middle row, with a
			// non-blocking tile above it sets slopeBlocked.
			int slopeIdx = topBase + frontOut;
			int slopeRow = topRow - 1;
			while (slopeRow != midRow) {
				slopeRow++;
				byte t;
				if (((t = MainCanvas.mapManager.map.tiles[slopeIdx]) & 0x3f) == 11
						&& (MainCanvas.mapManager.map.tiles[slopeIdx - MainCanvas.mapManager.map.columns] & 0x7f) < 10) {
					slopeBlocked = true;
				}
				slopeIdx += MainCanvas.mapManager.map.columns;
			}
			// 脚下
			int floorIdx = bottomBase + frontCol;
			if (bottomOut > bottomRow) {
				floorIdx += MainCanvas.mapManager.map.columns;
			}
			// Starts one step ahead of frontCol and steps before each test, so the columns
			// front..back are each visited once; with dir 1, front 5 and back 3 it visits 5, 4, 3.
			int floorCol = frontCol + dir;
			while (floorCol != backCol) {
				floorCol -= dir;
				byte t;
				if (((t = MainCanvas.mapManager.map.tiles[floorIdx]) & 0x3f) == 11) {
					// slopeDir is -dir when the next tile in the dir direction is non-blocking,
					// and dir otherwise.
					slopeDir = (MainCanvas.mapManager.map.tiles[floorIdx + dir] & 0x3f) < 10 ? -dir : dir;
				}
				if ((t & 0x7f) >= 10 && (t & 0x7f) != 17 || isSlopeTile(t) || movingDown && (t & 0x7f) == 17) {
					floorBlocked = true;
					if ((t & 0x7f) == 10) {
						floorSolid = true;
					}
					if (floorCol == frontCol) {
						floorFrontEdge = true;
					}
					if (floorCol == backCol) {
						floorBackEdge = true;
					}
					if ((t & 0x3f) == 14) {
						hazard = true;
					}
				}
				floorIdx -= dir;
			}
			// 后方墙壁
			int backIdx = topBase + backOut;
			int backRow = topRow - 1;
			while (backRow != bottomRow) {
				backRow++;
				byte t;
				if (((t = MainCanvas.mapManager.map.tiles[backIdx]) & 0x7f) >= 10) {
					wallBack = true;
				}
				if ((t & 0x7f) == 10) {
					wallBackSolid = true;
				}
				backIdx += MainCanvas.mapManager.map.columns;
			}
			// 头顶
			int ceilIdx = topBase + frontCol;
			if (topOut < topRow) {
				ceilIdx -= MainCanvas.mapManager.map.columns;
			}
			int ceilCol = frontCol + dir;
			while (ceilCol != backCol) {
				ceilCol -= dir;
				byte t = MainCanvas.mapManager.map.tiles[ceilIdx];
				if ((t & 0x3f) == 11 && (MainCanvas.mapManager.map.tiles[ceilIdx + dir] & 0x3f) >= 10 && ceilCol != backCol) {
					slopeBlocked = true;
				}
				if ((t & 0x7f) >= 10 && (t & 0x7f) != 17) {
					ceilingBlocked = true;
				}
				ceilIdx -= dir;
			}
			// When the ceiling is blocked and the tile past the back column blocks too,
			// slopeBlocked is cleared.
			if (ceilingBlocked && slopeBlocked && (MainCanvas.mapManager.map.tiles[ceilIdx + dir] & 0x7f) >= 10) {
				slopeBlocked = false;
			}
			return;
		}
		hazard = true;
	}

	public static final boolean isSlopeTile(int tile) {
		// Codes 4 to 9 in the low 6 bits count as slopes, so the floor scan treats them as floor
		// even below 10.
		if ((tile & 0x3f) >= 4 && (tile & 0x3f) <= 9) {
			return true;
		}
		return false;
	}

	/**
	 * 根据地图计算本帧的修正位移
	 */
	public final void resolveCollision() {
		collisionFlags = 0;
		getBoxWorld(1, curBox);
		// A zero-size body box skips the whole computation and leaves pendingX/Y as they were.
		if (curBox[0] != curBox[2] && curBox[1] != curBox[3]) {
			int dx = velX + moveX;
			int dy = velY + moveY;
			// A standing actor with move flag 1 probes 20 pixels (5120) down, or up when
			// gravityUp, to find the ground.
			if (velY == 0 && (moveFlags & 1) != 0) {
				collisionFlags |= 1;
				dy = gravityUp ? -5120 : 5120;
			}
			int xSide = dx >= 0 ? 2 : 0;
			int ySide = dy >= 0 ? 3 : 1;
			// Only the leading edges move, by whole pixels; sweepBox then trims them back at the
			// first blocking tile.
			System.arraycopy(curBox, 0, scratchBox, 0, 4);
			scratchBox[xSide] += dx >> 8;
			scratchBox[ySide] += dy >> 8;
			int hit = sweepBox(curBox, scratchBox, xSide, ySide);
			collisionFlags |= hit;
			newBox[0] = scratchBox[0];
			newBox[1] = scratchBox[1];
			newBox[2] = scratchBox[2];
			newBox[3] = scratchBox[3];
			if ((moveFlags & 4) != 0) {
				collisionFlags |= hit;
			}
			oldBox[0] = curBox[0];
			oldBox[1] = curBox[1];
			oldBox[2] = curBox[2];
			oldBox[3] = curBox[3];
			newBox[0] = scratchBox[0];
			newBox[1] = scratchBox[1];
			newBox[2] = scratchBox[2];
			newBox[3] = scratchBox[3];
			int stepX = newBox[xSide] - oldBox[xSide];
			int stepY = newBox[ySide] - oldBox[ySide];
			// Move flag 0x10 keeps the direction on a hit. ratio = dx/step is the fixed-point
			// travel per pixel. With dx 2560, stepX 5 (ratio 512), dy 2560 and stepY 2 (ratio
			// 1280), stepX becomes 2560/1280 = 2. If either ratio is ≤ 256, both steps become 0.
			if ((moveFlags & 0x10) != 0 && (collisionFlags & 0xc) != 0) {
				if (stepX == 0) {
					stepY = 0;
				} else if (stepY == 0) {
					stepX = 0;
				} else {
					int ratioX = dx / stepX;
					int ratioY = dy / stepY;
					if (ratioX > 256 && ratioY > 256) {
						if (ratioX < ratioY) {
							stepX = dx / ratioY;
						} else if (ratioX > ratioY) {
							stepY = dy / ratioX;
						}
					} else {
						stepX = 0;
						stepY = 0;
					}
				}
			}
			boolean grounded = (collisionFlags & 1) != 0;
			// The probe bit stays only when the probe went its full length and move flag 8 is
			// clear. With flag 8 that case stops the actor and reports bit 2 instead, and a
			// shortened probe clears the bit.
			if (grounded) {
				if (stepY == dy >> 8) {
					if ((moveFlags & 8) != 0) {
						stepX = 0;
						stepY = 0;
						collisionFlags &= ~1;
						collisionFlags |= 2;
					}
				} else {
					collisionFlags &= ~1;
				}
			}
			// When falling or standing, the foot is placed one pixel above any slope ground: foot
			// y 100 over ground 96 adds -5 to stepY and sets bit 8.
			if (velY >= 0) {
				int footX = (posX >> 8) + stepX;
				int footY = (posY >> 8) + stepY;
				int ground;
				if ((ground = groundHeightAt(footX, footY)) >= 0) {
					stepY += ground - footY - 1;
					collisionFlags |= 8;
				}
			}
			// An untrimmed axis keeps the full fixed-point displacement, and a trimmed one keeps
			// only whole pixels.
			if (dx >> 8 == stepX) {
				pendingX = dx;
			} else {
				pendingX = stepX << 8;
			}
			if (dy >> 8 == stepY) {
				pendingY = dy;
				return;
			}
			pendingY = stepY << 8;
			return;
		}
	}

	/**
	 * 沿移动方向逐格扫描,返回碰撞标志(4水平,8垂直)
	 */
	public final int sweepBox(short[] from, short[] to, int xSide, int ySide) {
		int result = 0;
		if (to[xSide] == from[xSide] && to[ySide] == from[ySide]) {
			return 0;
		}
		// An edge outside the limit snaps to the limit's coordinate for the same side index, and
		// the limit is cleared after this one use.
		if (hasLimit) {
			if (to[xSide] < limitBox[0] || to[xSide] > limitBox[2]) {
				to[xSide] = limitBox[xSide];
				result = 4;
			}
			if (to[ySide] < limitBox[1] || to[ySide] > limitBox[3]) {
				to[ySide] = limitBox[ySide];
				result |= 8;
			}
			setLimitBox(null);
		}
		// For a downward sweep (ySide 3) the start row is taken one pixel below the bottom edge.
		int yBias = ySide >> 1;
		short fromX = from[xSide];
		int fromY = from[ySide] + yBias;
		short backX = from[2 - xSide];
		short backY = from[4 - ySide];
		short toX = to[xSide];
		short toY = to[ySide];
		int fromCol = fromX >> 4;
		int backCol = backX >> 4;
		int toCol = toX >> 4;
		int fromRow = fromY >> 4;
		int backRow = backY >> 4;
		int toRow = toY >> 4;
		// The steps are -1 toward the left or top and +1 toward the right or bottom; movingDown is
		// set here and read by checkTiles for code 17.
		int stepX = xSide - 1;
		int stepY = ySide - 2;
		boolean scanX = fromRow == toRow;
		int col = scanX ? fromCol : backCol;
		int endCol = toCol + stepX;
		int endRow = toRow + stepY;
		movingDown = stepY == 1;
		// A cell is tested for vertical blocking once the row reaches the start row, and for
		// horizontal blocking once the column reaches the leading column. A vertical hit trims y
		// and shortens the rows left for later columns, and a horizontal hit trims x and returns
		// at once.
		for (; col != endCol; col += stepX) {
			if (!scanX) {
				scanX = col == fromCol;
			}
			boolean scanY = !scanX;
			for (int row = scanX ? backRow : fromRow; row != endRow; row += stepY) {
				if (!scanY) {
					scanY = row == fromRow;
				}
				int blocks = tileBlockFlags(col, row, moveFlags);
				// Flag 0x200 blocks only a downward move.
				if (scanY && ((blocks & 8) != 0 || (blocks & 0x200) != 0 && stepY == 1)) {
					result |= 8;
					to[ySide] = (short) ((row + edgeBias[ySide] << 4) + edgeOffset[ySide]);
					endRow = row + stepY;
					break;
				}
				if (scanX && (blocks & 4) != 0) {
					to[xSide] = (short) ((col + edgeBias[xSide] << 4) + edgeOffset[xSide]);
					return result | 4;
				}
			}
		}
		return result;
	}

	public final int tileBlockFlags(int col, int row, int mask) {
		int bit = 1 << MainCanvas.mapManager.map.tileAt(col, row);
		int result = 0;
		if ((bit & maskWall) != 0) {
			result = 4;
		}
		if ((bit & maskFloor) != 0) {
			result |= 8;
		}
		if ((bit & maskSolid) != 0) {
			result |= 0x200;
		}
		return result;
	}

	/**
	 * 计算坐标处斜坡/地面的高度,没有则返回-1
	 */
	public final int groundHeightAt(int x, int y) {
		int col = x >> 4;
		int row = y >> 4;
		int tile = MainCanvas.mapManager.map.tileAt(col, row);
		int bit;
		// Mask 0x13f0 accepts codes 4 to 9 and 12. If the tile at the point is none of these, the
		// tile one pixel lower is tried; for code 7 the row above is preferred.
		if (((bit = 1 << tile) & 0x13f0) == 0) {
			row = y + 1 >> 4;
			tile = MainCanvas.mapManager.map.tileAt(col, row);
			if (((bit = 1 << tile) & 0x13f0) == 0) {
				return -1;
			}
		} else if ((bit & 0x80) != 0) {
			tile = MainCanvas.mapManager.map.tileAt(col, --row);
			if (((bit = 1 << tile) & 0x13f0) == 0) {
				row++;
				tile = MainCanvas.mapManager.map.tileAt(col, row);
				bit = 1 << tile;
			}
		}
		int groundY;
		if ((bit & 0x1370) != 0) {
			// The in-tile x runs forward, or mirrored when Scene flag 0x80 is clear; bits
			// 0x40/0x80 record which one was used.
			int offset = x & 0xf;
			if ((Scene.flags & 0x80) == 0) {
				offset = 16 - offset;
				collisionFlags |= 0x40;
			} else {
				collisionFlags |= 0x80;
			}
			// Codes 4 to 6 rise a third of a pixel per pixel: code 5 with offset 6 gives (16+6)/3
			// = 7 above the tile bottom. Codes 8 and 9 rise by halves and set 0x100, and code 12
			// rises one pixel per pixel. Code 7 is flat at the tile top.
			if ((bit & 0x70) != 0) {
				groundY = (row + 1 << 4) - ((6 - tile << 4) + offset) / 3;
			} else if ((bit & 0x300) != 0) {
				groundY = (row + 1 << 4) - ((9 - tile << 4) + offset) / 2;
				collisionFlags |= 0x100;
			} else {
				groundY = (row + 1 << 4) - offset;
			}
		} else {
			groundY = row << 4;
		}
		return groundY;
	}

	// 攻击框是否碰到obj的身体框
	public final boolean hitBoxOverlaps(Actor obj) {
		if (obj != null) {
			getBoxWorld(2, boxA);
			obj.getBoxWorld(1, boxB);
			return GameUtils.rectsIntersect(boxA, boxB);
		}
		return false;
	}

	/**
	 * 保存攻击者当前帧的受击数据,返回是否暴击
	 */
	public final boolean captureHit(Actor attacker) {
		boolean critical = false;
		// 255 fills every slot first; all five are then overwritten.
		for (int i = 0; i < hitData.length; i++) {
			hitData[i] = 255;
		}
		hitData[0] = attacker.getHitAnim();
		hitData[1] = attacker.getHitHold();
		// The push is stored with the attacker's facing, so applyKnockback needs no direction.
		hitData[2] = attacker.getPushDistance() * attacker.getFacing();
		int damage;
		if (attacker == MainCanvas.hero) {
			if (attacker.state == 13) {
				short[] params;
				// For the hero in state 13, damage comes from the skill slot whose animation
				// matches: slot 0 or 1, otherwise slot 2, reading params[4].
				if (attacker.animIndex == GameData.anims[12][0]) {
					params = MainCanvas.hero.skillSlots[0].getDamageInfo();
				} else if (attacker.animIndex == GameData.anims[13][0]) {
					params = MainCanvas.hero.skillSlots[1].getDamageInfo();
				} else {
					params = MainCanvas.hero.skillSlots[2].getDamageInfo();
				}
				damage = params[4];
			} else {
				critical = attacker.rollCritical();
				// A critical hit doubles only the stat bonus: hit value 5 with stats[4] 10 gives
				// 25 instead of 15. Other actors never score a critical.
				damage = attacker.getHitValue() + attacker.stats[4] * (critical ? 2 : 1);
			}
		} else {
			damage = attacker.getHitValue() + attacker.stats[4];
		}
		hitData[3] = damage;
		hitData[4] = attacker.getFacing();
		return critical;
	}

	public final int getHitAnim() {
		return animation.hitAnimAt(animIndex, animation.frame);
	}

	public final int getHitHold() {
		return animation.hitHoldAt(animIndex, animation.frame);
	}

	public final int getPushDistance() {
		return animation.pushAt(animIndex, animation.frame);
	}

	public final int getHitValue() {
		return animation.hitValueAt(animIndex, animation.frame);
	}

	public final boolean hasPush() {
		if (getPushDistance() != 0) {
			return true;
		}
		return false;
	}

	public final void holdOwnHit() {
		animation.holdTicks = getHitHold();
	}

	// 攻击帧带有位移时移动自身
	public final void applyOwnPush() {
		// Hit value 11 moves the attacker backward. Type flag 8 sends the push through moveX, so
		// tile collision applies; others jump posX directly.
		if (getHitValue() == 11) {
			if (hasTypeFlag(8)) {
				moveX = (getPushDistance() << 8) * -getFacing();
				return;
			}
			posX += (getPushDistance() << 8) * -getFacing();
			return;
		}
		// A direction left by a received hit (knockDir) overrides the facing until playAnim clears
		// it.
		int dir = knockDir == 0 ? getFacing() : knockDir;
		if (hasTypeFlag(8)) {
			moveX = (getPushDistance() << 8) * dir;
			return;
		}
		posX += (getPushDistance() << 8) * dir;
	}

	public final void applyHitHold() {
		animation.holdTicks = hitData[1];
	}

	public final void applyKnockback() {
		if (hasTypeFlag(8)) {
			moveX = hitData[2] << 8;
			return;
		}
		posX += hitData[2] << 8;
	}

	// 处理保存的受击数据
	public final void reactToHit() {
		// Flag 0x800000 marks a hit stored by captureHit. It is cleared first so the hit is
		// handled once, and any freeze effect ends before damage is applied.
		if (hasFlag(0x40800000)) {
			clearFlags(0x40800000);
			endEffect(0);
			// The reaction plays only if damage was taken and the actor is not held by flag
			// 0x1000000.
			if (hurt(hitData[3]) && !hasFlag(0x41000000)) {
				playAnim(hitData[0]);
				knockDir = hitData[4];
				applyHitHold();
				applyKnockback();
				hitReacted = true;
			}
		}
	}

	public final boolean isHitFrame() {
		if (animation == null) {
			return false;
		}
		// Only the first tick of a hit frame counts, so a held frame hits just once.
		if (animation.isHitFrame(animIndex, animation.frame) && animation.timer == 0) {
			return true;
		}
		return false;
	}

	public void onTick() {}

	public final boolean overlapsStoredBox(Actor obj) {
		obj.getBoxWorld(1, boxA);
		// Compares against this object's stored record box (fields 10 to 13), not its current
		// animation box.
		copyBoxOf(objectId, boxB);
		return GameUtils.rectsIntersect(boxA, boxB);
	}

	/**
	 * 计算与obj的碰撞方向(4前,8后,1上,2下),0x10为不考虑速度也检测
	 */
	public final int collisionSides(Actor obj, int mask) {
		int result = 0;
		// Bits 4/8 test front/back relative to this actor's facing, and 1/2 test top/bottom. Bit
		// 0x10 runs a test even when the two are not closing, without widening the boxes.
		if ((mask & 15) == 0) {
			return 0;
		}
		obj.getBoxWorld(1, boxA);
		getBoxWorld(1, boxB);
		boolean always = (mask & 0x10) != 0;
		if ((mask & 4) == 4) {
			boolean closing;
			int otherSide;
			int ownSide;
			if (!hasFlag(0x80000001)) {
				closing = !(obj.velX >= 0 && velX <= 0 || obj.posX < posX);
				otherSide = 0;
				ownSide = 2;
			} else {
				closing = !(obj.velX <= 0 && velX >= 0 || obj.posX > posX);
				otherSide = 2;
				ownSide = 0;
			}
			// While closing, each box is widened by one tick of its own velocity and restored
			// after the test, because boxA and boxB are shared scratch.
			if (always || closing) {
				if (closing) {
					boxA[otherSide] += obj.velX >> 8;
					boxB[ownSide] += velX >> 8;
				}
				if (GameUtils.rectsIntersect(boxA, boxB)) {
					result = 4;
				}
				if (closing) {
					boxA[otherSide] -= obj.velX >> 8;
					boxB[ownSide] -= velX >> 8;
				}
			}
		}
		if ((mask & 8) == 8) {
			boolean closing;
			int otherSide;
			int ownSide;
			if (!hasFlag(0x80000001)) {
				closing = !(obj.velX <= 0 && velX >= 0 || obj.posX > posX);
				otherSide = 2;
				ownSide = 0;
			} else {
				closing = !(obj.velX >= 0 && velX <= 0 || obj.posX < posX);
				otherSide = 0;
				ownSide = 2;
			}
			if (always || closing) {
				if (closing) {
					boxA[otherSide] += obj.velX >> 8;
					boxB[ownSide] += velX >> 8;
				}
				if (GameUtils.rectsIntersect(boxA, boxB)) {
					result |= 8;
				}
				if (closing) {
					boxA[otherSide] -= obj.velX >> 8;
					boxB[ownSide] -= velX >> 8;
				}
			}
		}
		if ((mask & 1) == 1) {
			boolean closing = !(obj.velY <= 0 && velY >= 0
					|| (posY >> 8) + (animation.boxes[1] + animation.boxes[3]) / 2 < (obj.posY >> 8) + obj.animation.boxes[3]);
			if (always || closing) {
				if (closing) {
					boxA[3] += obj.velY >> 8;
					boxB[1] += velY >> 8;
				}
				if (GameUtils.rectsIntersect(boxA, boxB)) {
					result |= 1;
				}
				if (closing) {
					boxA[3] -= obj.velY >> 8;
					boxB[1] -= velY >> 8;
				}
			}
		}
		if ((mask & 2) == 2) {
			boolean closing = !(obj.velY >= 0 && velY <= 0
					|| (posY >> 8) + (animation.boxes[3] + animation.boxes[1]) / 2 > (obj.posY >> 8) + obj.animation.boxes[1]);
			if (always || closing) {
				if (closing) {
					boxA[1] += obj.velY >> 8;
					boxB[3] += velY >> 8;
				}
				if (GameUtils.rectsIntersect(boxA, boxB)) {
					result |= 2;
				}
				if (closing) {
					boxA[1] -= obj.velY >> 8;
					boxB[3] -= velY >> 8;
				}
			}
		}
		return result;
	}

	/**
	 * 把自身停靠到obj的包围盒边上
	 */
	public final boolean resolveContact(Actor obj) {
		if (obj == null) {
			return false;
		}
		// -1 means no contact and 10 means contact. The result is true for any non-null obj, so
		// callers must read these fields.
		collideFront = -1;
		collideBack = -1;
		collideTop = -1;
		collideBottom = -1;
		int dy = posY - obj.posY >> 8;
		obj.getBoxLocal(1, boxA);
		short[] box = boxA;
		// Falling onto obj with blockMask 2 places this origin on obj's top edge and stops all
		// motion. Rising into it with blockMask 1 places it at the bottom edge and turns the
		// vertical velocity around.
		if (velY > 0) {
			if ((blockMask & 2) != 0) {
				posY = obj.posY + (box[1] << 8);
				collideBottom = 10;
				pendingX = 0;
				velX = 0;
				pendingY = 0;
				velY = 0;
				accY = 0;
				return true;
			}
		} else if (velY < 0) {
			if ((blockMask & 1) != 0) {
				posY = obj.posY + (box[3] << 8);
				velY = pendingY = -velY;
				collideTop = 10;
				return true;
			}
		} else {
			// At rest, only exact edge contact counts, measured in pixels.
			if (dy + animation.boxes[3] == box[1]) {
				collideBottom = 10;
				return true;
			}
			if (dy + animation.boxes[1] == box[3]) {
				collideTop = 10;
				return true;
			}
		}
		// Horizontal contact puts this box one pixel outside obj's side, chosen by facing and
		// blockMask.
		if ((blockMask & 4) != 0) {
			if (hasFlag(0x80000001)) {
				collideFront = 10;
			} else {
				collideBack = 10;
			}
			if (collideFront == 10) {
				posX = obj.posX + (obj.animation.boxes[2] - animation.boxes[0] << 8);
				posX += 256;
			} else if (collideBack == 10) {
				posX = obj.posX + (obj.animation.boxes[0] - animation.boxes[2] << 8);
				posX -= 256;
			}
		} else if ((blockMask & 8) != 0) {
			if (!hasFlag(0x80000001)) {
				collideFront = 10;
			} else {
				collideBack = 10;
			}
			if (collideFront == 10) {
				posX = obj.posX + (obj.animation.boxes[2] - animation.boxes[0] << 8);
				posX += 256;
			} else if (collideBack == 10) {
				posX = obj.posX + (obj.animation.boxes[0] - animation.boxes[2] << 8);
				posX -= 256;
			}
		}
		return true;
	}

	/**
	 * Turns contact with the target into the tile contact flags, so the movement code treats the
	 * target as terrain.
	 */
	public final void checkTargetContact() {
		if (target != null && resolveContact(target)) {
			if (collideTop == 10) {
				ceilingBlocked = true;
			}
			if (collideBottom == 10) {
				floorBlocked = true;
			}
			if (collideFront == 10 && getFacing() == -1 || collideBack == 10 && getFacing() == 1) {
				sideBlocked = true;
			}
		}
	}

	public final Actor activateLinked(int id) {
		// An inactive object is activated with its stored box widened to cover this object's box,
		// and its area mask is recomputed.
		if (MainCanvas.actorSlot[id] < 0) {
			Actor linked = MainCanvas.getActor(id);
			copyBoxOf(id, boxA);
			copyBoxOf(objectId, boxB);
			GameUtils.unionBox(boxA, boxB);
			linked.recordBox(boxA);
			MainCanvas.actorArea[linked.objectId] = MainCanvas.actorMask(boxA);
		}
		return MainCanvas.actors[MainCanvas.actorSlot[id]];
	}

	public final Actor spawnLinked(int id, boolean forced) {
		// createActor may fail, and null is returned when it does; an already active object is
		// returned without reset.
		if (MainCanvas.actorSlot[id] < 0) {
			Actor created;
			if ((created = MainCanvas.createActor(id, forced)) == null) {
				return null;
			}
			created.reset();
		}
		return MainCanvas.actors[MainCanvas.actorSlot[id]];
	}

	public final void recordBox(short[] box) {
		setStatus((short) 10, box[0]);
		setStatus((short) 11, box[1]);
		setStatus((short) 12, box[2]);
		setStatus((short) 13, box[3]);
	}

	public boolean doUpdate() {
		// Returns true only when the actor may act this tick. The order matters: a triggered
		// script, flag 0x20, effect ticks and pending hits are all handled before own-push
		// movement.
		if (MainCanvas.state == 2) {
			return false;
		}
		if (MainCanvas.state != 16 && MainCanvas.state != 19 && MainCanvas.state != 15 && MainCanvas.state != 17
				&& MainCanvas.state != 18 && Battle.sequencingActors == 0 && Battle.pushingActors == 0 && tryHit()) {
			return false;
		}
		if (hasFlag(0x80000020)) {
			return false;
		}
		updateEffects();
		reactToHit();
		if (isFrozen() && !ready) {
			return false;
		}
		// Flag 0x2000000 is set by the freeze effect in applyEffect, so a frozen actor runs no
		// push here.
		if (!hasFlag(0x41000000) && !hasFlag(0x42000000)) {
			try {
				if (isHitFrame() && hasPush()) {
					applyOwnPush();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}
		return false;
	}

	public final boolean isFrozen() {
		return false;
	}

	/**
	 * 攻击帧检测是否击中主角
	 */
	public final void checkHeroHit() {
		getBoxWorld(2, boxA);
		// A zero-size attack box means the frame cannot hit.
		if (boxA[0] != boxA[2] && boxA[1] != boxA[3]) {
			if (!isHitFrame()) {
				return;
			}
			if (hitBoxOverlaps(MainCanvas.hero)) {
				Actor hero = MainCanvas.hero;
				holdOwnHit();
				// Marks the hero's pending hit; the hero's own reactToHit applies it on its next
				// doUpdate.
				hero.addFlags(0x40800000);
				hero.captureHit(this);
				// An invincible hero is not turned to face the attacker.
				if (!hero.isFacing(this) && hero.recoverTimer <= 0) {
					hero.flip();
				}
				hero.getBoxWorld(1, boxA);
				Actor spark = null;
				if (hero.getAttr(16400) >= 0) {
					// Shifting the box sum left by 7 equals the midpoint shifted by 8: body x
					// 90..110 gives 25600, pixel 100.
					spark = spawnActor(hero.getAttr(16400), boxA[0] + boxA[2] << 7, boxA[3] + boxA[1] << 7, getFacing() == -1);
				}
				if (spark != null) {
					spark.drawDepth = 100;
					spark.playAnim(GameUtils.randomInt(0, 6));
				}
			}
			return;
		}
	}

	public void draw(Graphics g) {
		if (animation == null) {
			return;
		}
		// typeId 38 is drawn only while MainCanvas.state is 4.
		if (typeId == 38 && MainCanvas.state != 4) {
			return;
		}
		//绘制于中心点
		animation.setPosition(posX >> 8, posY >> 8);
		animation.draw(g, null);
		// Float texts are drawn in screen space, relative to the camera.
		drawFloatTexts(g, (posX >> 8) - Camera.posX, (posY >> 8) - Camera.posY);
		drawPublicAnim(g);
		drawHitEffect(g);
	}

	public static final byte[][] emptyFrames() {
		return new byte[][]{tagBytes, new byte[0]};
	}

	public final void addFloatText(int value, String text, byte style) {
		if (text == null) {
			text = String.valueOf(value);
		}
		// Each entry is {text, age, style} stored as strings; age starts at 0.
		floatTexts.addElement(new String[]{text, String.valueOf(0), String.valueOf(style)});
	}

	/**
	 * 绘制飘字,每项为{文字,计时,样式}
	 */
	public final void drawFloatTexts(Graphics g, int x, int y) {
		if (floatTexts.size() == 0) {
			return;
		}
		int smallW = 0;
		int smallH = 0;
		int bigH = 0;
		int bigW = 0;
		if (MainCanvas.numberImages[0] != null) {
			// The digit images hold 10 cells, so each cell is a tenth of the image size.
			smallW = MainCanvas.numberImages[0].getWidth() / 10;
			smallH = MainCanvas.numberImages[0].getHeight() / 10;
		}
		if (MainCanvas.numberImages[1] != null) {
			bigW = MainCanvas.numberImages[1].getWidth() / 10;
			bigH = MainCanvas.numberImages[1].getHeight() / 10;
		}
		for (int i = 0; i < floatTexts.size(); i++) {
			String[] entry = (String[]) floatTexts.elementAt(i);
			int age = Integer.parseInt(entry[1]);
			int style = Integer.parseInt(entry[2]);
			// Text starting with "-" is drawn with digit images rising 2 pixels per frame. Other
			// text uses outlined text rising 3 pixels per frame.
			if (entry[0].startsWith("-")) {
				age++;
				if (style == 0) {
					int halfW = entry[0].length() * smallW >> 1;
					GameUtils.drawDigits(g, MainCanvas.numberImages[0], entry[0],
							new int[]{0, x - halfW, y - 55 - 2 * age - smallH, halfW << 1, smallH});
				} else {
					int halfW = entry[0].length() * bigW >> 1;
					GameUtils.drawDigits(g, MainCanvas.numberImages[1], entry[0],
							new int[]{0, x - halfW, y - 55 - 2 * age - bigH, halfW << 1, 10});
				}
			} else if (++age > 0) {
				GameUtils.drawOutlinedText(g, entry[0], x, y - 55 - age * 3, 33, 16764672, 9262607);
			}
			// The entry is taken out and put back with its new age. From age 20 it is dropped, and
			// i-- keeps the loop on the element that moved into this index.
			floatTexts.removeElementAt(i);
			if (age < 20) {
				entry[1] = String.valueOf(age);
				entry[2] = String.valueOf(style);
				floatTexts.insertElementAt(entry, i);
			} else {
				i--;
			}
		}
	}

	public void clampStats() {
		if (stats[2] < 0) {
			stats[2] = 0;
		} else if (stats[2] > stats[3]) {
			stats[2] = stats[3];
		}
		if (stats[0] < 0) {
			stats[0] = 0;
		} else if (stats[0] > stats[1]) {
			stats[0] = stats[1];
		}
	}

	/**
	 * 设置公共动画的ID
	 * @param id
	 */
	public final void setPublicAnim(int id) {
		// Only a change of id spawns a new public animation, always of kind 0.
		if (publicAnimId != id) {
			publicAnimId = id;
			spawnPublicAnim(0);
		}
	}

	/**
	 * 创建公共动画对象
	 */
	public final void spawnPublicAnim(int kind) {
		int fAniID = -1;
		switch (kind) {
			case 0:
				fAniID = ActorTypes.levelAnim;
				break;
			case 1:
				fAniID = ActorTypes.statusAnim;
				break;
			case 2:
				fAniID = ActorTypes.explosionAnim;
				break;
			case 3:
				fAniID = ActorTypes.noteAnim;
				break;
			case 4:
				fAniID = -1;
				break;
			case 5:
				fAniID = -1;
				break;
		}

		if (publicAnimId != -1) {
			if (fAniID < 0 || fAniID > ActorTypes.animations.length) {
				System.out.println(">>公共动画绘制(): Public AnimationID=" + fAniID + ", 请检测公共动画的设置是否正确！！！！！");
			}
			// A public animation is spawned only when none is showing; it sits horizontally
			// centred on the body box, 20 pixels above its top.
			if (publicAnim == null) {
				int ax = (posX >> 8) + (animation.boxes[0] + animation.boxes[2]) / 2;
				int ay = (posY >> 8) + animation.boxes[1] - 20;
				publicAnim = new Animation(ActorTypes.animations[fAniID], ax, ay, publicAnimId);
			}
		}
	}

	/**
	 * 绘制公共动画,播放完毕后清除
	 * @param g Graphics
	 */
	public final void drawPublicAnim(Graphics g) {
		if (publicAnim == null) return;
		// drawPanel returning true ends the animation, which frees the slot for the next
		// setPublicAnim.
		if (MainCanvas.drawPanel(g, publicAnim)) {
			publicAnim = null;
			publicAnimId = -1;
		}
	}

	// 被推动时的位移处理
	public final void updateSlide() {
		// slideX/Y are the distances left to travel and shrink by the speed each tick: 1024 at
		// speed 512 lasts two ticks.
		if (velX == 0) {
			slideX = 0;
		} else {
			slideX -= Math.abs(velX);
		}
		if (slideX <= 0) {
			slideX = 0;
		}
		if (velY == 0) {
			slideY = 0;
		} else {
			slideY -= Math.abs(velY);
		}
		if (slideY <= 0) {
			slideY = 0;
		}
		// Battle.pushingActors falls once, when both distances reach 0. doUpdate waits on that
		// counter before it runs scripts.
		if (slideX <= 0 && slideY <= 0) {
			sliding = false;
			Battle.pushingActors--;
		}
		if (!sliding) {
			return;
		}
		if (Camera.target != null) {
			Camera.target.updateCamera();
		} else {
			MainCanvas.hero.updateCamera();
		}
		move();
	}

	// 播放延时动画序列
	public final void updateSequence() {
		if (!active) {
			return;
		}
		// The first call after animDelay reaches 0 plays nextAnim once; -1 stops it from
		// replaying.
		if (animDelay > 0) {
			animDelay--;
			return;
		}
		if (nextAnim > 0 && animDelay == 0) {
			animDelay = -1;
			animation.setStatus(15);
			playAnim(nextAnim);
		}
		tickAnim();
		// Each time the animation reports flag 4 one loop is used up, and the animation is
		// restarted while loops remain.
		if (loopCount > 0 && animation.hasFlag(4)) {
			loopCount--;
			if (loopCount > 0) {
				animation.setStatus(4);
			}
		}
		// At zero loops the sequence ends, Battle.sequencingActors drops, and the actor either
		// resumes resumeAnim or holds the last frame.
		if (loopCount == 0) {
			active = false;
			Battle.sequencingActors--;
			if (resumeOnEnd) {
				playAnim(resumeAnim);
			} else {
				int last = animation.getFrameCount(animIndex) - 1;
				animation.setFrame(animIndex, last, 1);
			}
		}
		if (Camera.target != null) {
			Camera.target.updateCamera();
			return;
		}
		MainCanvas.hero.updateCamera();
	}

	public final int getTargetLevel() {
		// Returns 1 or 3: mode 1 always gives 1, mode 2 gives 1 for classId other than 0, and mode
		// 0 gives 1 for classId 0; otherwise Input.allTargets decides.
		if (Input.targetMode == 1) {
			return 1;
		}
		if (Input.targetMode == 2) {
			if (classId != 0) {
				return 1;
			}
		} else if (Input.targetMode == 0 && classId == 0) {
			return 1;
		}
		if (Input.allTargets) {
			return 1;
		}
		return 3;
	}

	/**
	 * 按关联对象创建新对象
	 */
	public static final Actor spawnActor(int linkID, int posx, int posy, boolean faceLeft) {
		MainCanvas.setPendingClass(linkID);
		Actor newBullet;
		// The new actor has no record (id -1); linkId makes its getAttr read the linked object's
		// record.
		if ((newBullet = MainCanvas.createActor(-1, true)) == null) {
			System.out.println("****创建对象为null******");
			return null;
		}
		// The linked object must already be active, because its class and animation are copied. If
		// it is not, the new actor is removed again.
		if (MainCanvas.actorSlot[linkID] != -1) {
			Actor oldBullet = MainCanvas.actors[MainCanvas.actorSlot[linkID]];
			newBullet.posX = posx;
			newBullet.posY = posy;
			newBullet.classId = oldBullet.classId;
			newBullet.animIndex = oldBullet.animIndex;
			newBullet.skillId = -1;
			newBullet.typeId = newBullet.classId < 0 ? -1 : ActorTypes.typeIds[newBullet.classId];
			newBullet.setFacing(faceLeft ? -1 : 1);
			newBullet.linkId = linkID;
			newBullet.reset();
			if (newBullet.animIndex != -1) {
				newBullet.playAnim(newBullet.animIndex);
			}
			newBullet.addFlags(0x80000008);
			newBullet.addFlags(0x80000004);
			return newBullet;
		}
		System.out.println("******关联对象的LinkID为null 或者 未被激活*******");
		newBullet.remove(false);
		return null;
	}

	/**受到伤害处理*/
	public boolean hurt(int num) {
		// Returns true even when applyHpChange lets the hit be dodged, so the hit reaction still
		// plays.
		if (recoverTimer <= 0 && stats[0] > 0) {
			applyHpChange(-num);
			addFlags(0x40100000);
			return true;
		}
		return false;
	}

	public final boolean applyHpChange(int amount) {
		// amount>0:为生命剂
		if (amount < 0) {
			if (stats[0] > 0 && recoverTimer <= 0) {
				//判断是否回避
				if (GameUtils.randomInt(0, 100) <= dodgeChance) {
					dodged = true;
					return true;
				}
				//防御减免
				if (stats[5] > 0) {
					// With amount -100 and defense 30, reduced = 90 - 30 = 60 and amount = -10 -
					// 60 = -70. With amount -5 and defense 10, reduced = 0 and amount = 0, which
					// is forced to -1.
					int reduced;
					if ((reduced = Math.abs(amount) * 90 / 100 - stats[5]) < 0) {
						reduced = 0;
					}
					if ((amount = amount * 10 / 100 - reduced) == 0) {
						amount = -1;
					}
				}
				// Losses of 50 or more use the large digit style.
				if (Math.abs(amount) >= 50) {
					addFloatText(amount, null, (byte) 1);
				} else if (amount != 0) {
					addFloatText(amount, null, (byte) 0);
				}
				stats[0] += amount;
				if (stats[0] <= 0) {
					//角色死亡，停止效果变化
					stopAllEffects();
					addFlags(0x40100000);
				}
				clampHp();
				return true;
			}
			return false;
		}
		// A positive amount heals without the invincibility check; an amount of 0 returns true and
		// changes nothing.
		if (amount > 0) {
			addFloatText(amount, "生命+" + amount, (byte) 1);
			stats[0] += amount;
			clampHp();
			return true;
		}
		return true;
	}

	public final void clampHp() {
		if (stats[0] < 0) { // 生命
			stats[0] = 0;
		} else if (stats[0] > stats[1]) {
			stats[0] = stats[1];
		}
	}

	/**
	 * 增加当前的经验值
	 */
	public final void addExp(int value) {
		if (stats[19] >= 99) {
			return;
		}
		stats[35] += value * 1;
	}

	/**
	 * 拾取物品:加金钱、经验并按几率生成掉落物
	 */
	public final void applyPickups() {
		// Pays out once per reset and only for type flag 128. Record fields 21 and 20 give money
		// and experience.
		if (hasTypeFlag(128) && !bonusApplied) {
			bonusApplied = true;
			short money;
			if ((money = getAttr(16405)) > 0) {
				MainCanvas.hero.stats[36] += money;
			}
			short expValue;
			if ((expValue = getAttr(16404)) > 0) {
				MainCanvas.hero.addExp(expValue);
			}
			// One roll is compared with field 15 for drops and with field 17 for the item.
			int roll = GameUtils.randomInt(0, 100);
			if (roll < getAttr(16399)) {
				short dropLink = getAttr(16406);
				short dropCount = getAttr(16400);
				if (dropLink >= 0 && dropCount > 0) {
					Actor template;
					if ((template = spawnLinked(dropLink, true)) == null) {
						return;
					}
					// The drop value comes from the linked template's own field 15 and is copied
					// to every drop.
					template.counters[0] = template.getAttr(16399);
					for (int i = 0; i < dropCount; i++) {
						Actor drop;
						if ((drop = spawnActor(dropLink, this.posX, posY, getFacing() == -1)) != null) {
							drop.counters[0] = template.counters[0];
							// Drops are thrown with a random sideways speed and an upward speed,
							// and accY 512 (2 pixels per tick squared) pulls them back down.
							drop.velX = GameUtils.randomInt(-5, 5) << 8;
							drop.velY = GameUtils.randomInt(-16, -9) << 8;
							drop.accY = 512;
						}
					}
				}
			}
			if (roll < getAttr(16401)) {
				short itemLink = getAttr(16407);
				short itemId = getAttr(16403);
				short itemType = getAttr(16402);
				Actor item = null;
				if (itemLink >= 0) {
					item = spawnActor(itemLink, this.posX, posY, getFacing() == -1);
				}
				if (item != null) {
					item.counters[0] = itemType;
					item.counters[1] = itemId;
					Equipment def;
					// The item's animation id is the equipment animation name parsed as an
					// integer.
					if ((def = Equipment.create(itemType, itemId)) != null) {
						item.playAnim(Integer.parseInt(def.getAnimName()));
					}
				}
			}
			return;
		}
	}

	public final boolean canLevelUp() {
		if (stats[19] >= 99) {
			return false;
		}
		// A positive experience total must also reach the level's requirement in stats[11].
		if (stats[35] >= stats[11] && stats[35] > 0) {
			return true;
		}
		return false;
	}

	public final void levelUp(int level) {
		short[] next = levelStatsFor(level);
		short[] cur = levelStatsFor(stats[19]);
		// Only the difference between table rows is added, so bonuses from elsewhere stay. Max HP
		// goes from 120 to 150 with a 30-point gain, and current HP refills to the new max.
		stats[0] = stats[1] += next[0] - cur[0];
		stats[2] = stats[3] += next[2] - cur[2];
		stats[4] += next[4] - cur[4];
		stats[5] += next[5] - cur[5];
		stats[11] = next[11];
		stats[6] += next[6] - cur[6];
		stats[35] = 0;
		stats[19] = (short) level;
		if (this == MainCanvas.hero) {
			if (stats[19] >= 99) {
				stats[19] = 99;
				addFloatText(0, "已升至最高等级", (byte) 0);
			} else {
				addFloatText(0, "升级", (byte) 0);
			}
		}
		statsDirty = true;
		levelText = stats[19] + "";
	}

	/**
	 * 按成长表计算等级属性
	 */
	public final short[] levelStatsFor(int level) {
		short[] result = new short[12];
		// Level 1 uses L = 0, so only d/100 remains. A stats[37] below 0 gives all zeros.
		if (--level >= 0 && stats[37] >= 0) {
			for (int i = 0; i < result.length; i++) {
				short a = RoleData.growth[stats[37]][i][0];
				short b = RoleData.growth[stats[37]][i][1];
				short c = RoleData.growth[stats[37]][i][2];
				short d = RoleData.growth[stats[37]][i][3];
				int value;
				// Each term is divided separately: a=1, b=2, c=30, d=500 at level 11 (L 10) gives
				// 0 + 0 + 3 + 5 = 8. Values above 32767 are only reported and still cast to short.
				if ((value = a * a * a * level / 100 + b * b * level / 100 + c * level / 100 + d / 100) > 32767) {
					System.out.println("属性值大于short型范围，roleId = " + stats[37] + " ,propertyId = " + i + " , level = " + level);
				}
				result[i] = (short) value;
			}
			return result;
		}
		return result;
	}

	public final boolean isOffscreen(int marginX, int marginY) {
		int x = posX >> 8;
		int y = posY >> 8;
		// The view bounds are widened by the margins, in pixels.
		if (x >= Camera.viewBounds[0] - marginX && x <= Camera.viewBounds[2] + marginX
				&& y >= Camera.viewBounds[1] - marginY && y <= Camera.viewBounds[3] + marginY) {
			return false;
		}
		return true;
	}

	public final boolean noEffectActive() {
		for (int i = effectActive.length - 1; i >= 0; i--) {
			if (effectActive[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 附加状态效果:0定身,1持续掉血
	 */
	public final boolean applyEffect(int type, int duration, int value) {
		if (stats[0] > 0 && recoverTimer <= 0) {
			// Only one effect can be active at a time; any active effect blocks a new one.
			if (!noEffectActive()) {
				return false;
			}
			effectActive[type] = true;
			// The duration becomes ticks through division by 70: 10000 gives 142.
			effectDuration[type] = duration / 70;
			effectValue[type] = value;
			int effectAnimId = 0;
			if (type == 0) {
				effectAnimId = 11;
				// Type 0 plays animation 19 and sets 0x2000000, which makes doUpdate return false
				// until endEffect.
				playAnim(19);
				addFlags(0x42000000);
			} else if (type == 1) {
				effectAnimId = 13;
			}
			if (hitEffect == null || hitEffect.sprite == null) {
				hitEffect = new Animation(ActorTypes.animations[54], posX >> 8, posY >> 8);
			}
			hitEffect.play(effectAnimId);
			return true;
		}
		return false;
	}

	public final void updateEffects() {
		if (stats[0] <= 0) {
			stopAllEffects();
			return;
		}
		for (byte b = 0; b < effectActive.length; b++) {
			if (effectActive[b]) {
				// On expiry the effect animation switches from its start action to its end action
				// (11 to 12, 13 to 14). The effect ends once that animation reports flag 4.
				if (--effectDuration[b] <= 0) {
					if (b == 1) {
						if (hitEffect.action == 13) {
							hitEffect.play(14);
						} else if (hitEffect.hasFlag(4)) {
							endEffect(b);
						}
					} else if (b == 0) {
						if (hitEffect.action == 11) {
							hitEffect.play(12);
						} else if (hitEffect.hasFlag(4)) {
							endEffect(b);
						}
					}
				}
				if (!effectActive[b]) {
					return;
				}
				switch (b) {
					case 1:
						// Damage over time strikes whenever the remaining ticks are a multiple of
						// 14.
						if (effectDuration[b] % 14 != 0) {
							break;
						}
						applyHpChange(-effectValue[b]);
						break;
					default:
						break;
				}
			}
		}
	}

	public final void drawHitEffect(Graphics g) {
		if (hitEffect == null) {
			return;
		}
		// Draws only the first active effect, checking index 1 before index 0, 10 pixels above the
		// body box bottom.
		for (byte b = 1; b >= 0; b--) {
			if (effectActive[b]) {
				if (hitEffect != null) {
					hitEffect.posX = posX >> 8;
					getBoxWorld(1, boxA);
					if (b == 1) {
						hitEffect.posY = boxA[3] - 10;
					} else {
						hitEffect.posY = boxA[3] - 10;
					}
					hitEffect.draw(g, null);
				}
				return;
			}
		}
	}

	public final void endEffect(int type) {
		if (!effectActive[type]) {
			return;
		}
		// Ending a freeze clears its flag and extra motion and returns the actor to state 0 with
		// animation 4.
		if (type == 0) {
			clearFlags(0x42000000);
			moveY = 0;
			moveX = 0;
			setState(0);
			playAnim(4);
		}
		effectActive[type] = false;
		effectDuration[type] = 0;
		effectValue[type] = 0;
	}

	public final void stopAllEffects() {
		for (int i = 0; i < 2; i++) {
			if (effectActive[i]) {
				endEffect(i);
			}
		}
	}

	public final boolean isLowHp(int kind) {
		switch (kind) {
			case 0:
				if (stats[0] <= lowHpThreshold) {
					return true;
				}
				break;
			default:
				break;
		}
		return false;
	}

	public final void checkLowHpSpawn(int slot) {
		// Fires once per slot: the linked actor is spawned at or below the HP threshold, and the
		// slot is then set to -1.
		if (lowHpSpawns[slot] < 0) {
			return;
		}
		if (isLowHp(0)) {
			spawnActor(lowHpSpawns[slot], -1, -1, false);
			lowHpSpawns[slot] = -1;
		}
	}

	/**
	 * 主角是否在水平范围range内且可见
	 */
	public final boolean canSeeHero(int range, boolean checkFacing) {
		Actor hero = MainCanvas.hero;
		int x = posX >> 8;
		int y = posY >> 8;
		int heroX = hero.posX >> 8;
		int heroY = hero.posY >> 8;
		int top = y + animation.boxes[1];
		// With checkFacing, a hero behind this actor fails; the facing-left flag must match
		// whether the hero is to the left.
		if (checkFacing && x > heroX != hasFlag(0x80000001)) {
			return false;
		}
		// The vertical distance is measured from the top of this body box and must be under 63
		// pixels.
		if (Math.abs(heroY - top) >= 63) {
			return false;
		}
		// Line of sight must reach the hero's y plus record field 3 or plus field 1.
		if (!GameUtils.hasLineOfSight(x, top, heroX, heroY + hero.getAttr(3))
				&& !GameUtils.hasLineOfSight(x, top, heroX, heroY + hero.getAttr(1))) {
			return false;
		}
		if (Math.abs(x - heroX) <= range) {
			return true;
		}
		return false;
	}

	/**
	 * 按主角技能几率给目标附加状态效果
	 */
	public final boolean tryInflictEffect(Actor obj, int kind) {
		// Actors with typeId 11, 61 or 17 never receive effects.
		if (obj.typeId != 11 && obj.typeId != 61 && obj.typeId != 17) {
			HeroPlayer hero = MainCanvas.hero;
			short chance;
			short value;
			int effectType;
			int duration;
			if (kind == 0) {
				// Kind 0 freezes with duration 10000 and chance params[7]. Kind 1 deals params[4]
				// over time with duration 5000 and chance params[8]; other kinds return false.
				chance = hero.skillSlots[1].params[7];
				value = 0;
				effectType = 0;
				duration = 10000;
			} else {
				if (kind != 1) {
					return false;
				}
				chance = hero.skillSlots[1].params[8];
				value = hero.skillSlots[1].params[4];
				effectType = 1;
				duration = 5000;
			}
			if (GameUtils.randomInt(1, 100) > chance) {
				return false;
			}
			if (!obj.applyEffect(effectType, duration, value)) {
				return false;
			}
			return true;
		}
		return false;
	}

	public final boolean rollCritical() {
		// The range runs 0 to 100, so stats[6] acts as a percentage.
		if (GameUtils.randomInt(0, 100) <= stats[6]) {
			return true;
		}
		return false;
	}
}
