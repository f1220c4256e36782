import javax.microedition.lcdui.Image;

/**
 * A game entity: the player, a pedestrian, a vehicle, a police unit or a pickup. Actors come
 * from GameEngine's pool (allocUnit/releaseUnit) and sit in the doubly linked lists headed by
 * GameEngine.objectLists. Positions, velocities and box sizes are 8.8 fixed point.
 */
final class Actor {
	static Image shadowImage;
	static short[][] frameTable;
	/** Per-type motion rows; column 6 is the top speed, 7 the thrust. Row typeIndex is the player's type. */
	static short[][] motionTable;
	static int typeIndex;
	/** x, y of each of the 16 headings, 256 long; heading 0 is east, 4 is up (negative y). */
	static short[] directionVectors;
	/** x, y steps of each of the 16 headings, -1, 0 or 1. */
	static short[] moveTable;
	static short[] shortDataA;
	static short[] shortDataB;
	static int[] intData;
	static byte[] byteData;
	static boolean accelerating;
	static boolean reversing;
	static boolean braking;
	static boolean drifting;
	static int targetDirection = -1;
	static int cameraMode;
	static boolean cameraLocked;
	static int activeCount;
	static boolean allFrozen;
	static boolean flipPhase;

	/** computeFrameRect writes left, top, right and bottom here. */
	private static final int[] rect = new int[4];

	int posX;
	int posY;
	int velX;
	int velY;
	int moveSpeed;
	int timer;
	int rotation;
	int steerProgress;
	int turning;
	int flags;
	/**
	 * [0] kind, [1] heading 0..15, [2] AI script (-1 none), [3] weapon slot, [12] model (the
	 * frame given to init), [14] type index, [15] initial heading.
	 */
	byte[] attributes;
	/**
	 * [0] hit points, [1] their maximum, [2] [3] box offset from the position, [4] [5] box width
	 * and height, [6] [7] motion limits ([7] caps the thrust), [9] price.
	 */
	short[] stats;
	int hitPoints;
	Actor next;
	Actor prev;
	int spawnKey;
	int scriptId;
	int variant;
	int status;

	private SpriteSheet sheet;
	/** Sequence and frame in it that the box is taken from. */
	private int animation;
	private int animFrame;
	private int currentState;
	private byte behavior;
	private Actor behaviorTarget;
	/** The last event code and value, and who sent it. */
	private int event;
	private int eventValue;
	private Actor eventSource;
	/** Road node and the direction the actor leaves it in, -1 for none. */
	private int routeCell;
	private int routeNode;
	private int routeDir;
	/** Spawn point the pedestrian walks from, -1 for none. */
	private int pathCell;
	private int pathPoint;
	private int level;

	Actor() {
		attributes = new byte[19];
		stats = new short[10];
		reset();
	}

	/**
	 * x and y are in pixels. thrust goes to stats[7], maxSpeed to stats[6], hp to stats[0] and
	 * stats[1], script to attributes[2]. attributes[14] is kept, as callers may set it first.
	 * bucket is the draw bucket the actor joins (0 objects under the movers, 1 movers, -1 none):
	 * attributes[10] keeps it and attributes[9] the slot, as the bucket code reads them.
	 */
	void init(byte kind, int x, int y, SpriteSheet sheet, int frame, byte bucket, int flags, int thrust, int maxSpeed, int hp, int script) {
		attributes[0] = kind;
		attributes[2] = (byte) script;
		attributes[12] = (byte) frame;
		posX = x << 8;
		posY = y << 8;
		this.sheet = sheet;
		this.flags = flags;
		stats[0] = (short) hp;
		stats[1] = (short) hp;
		stats[6] = (short) maxSpeed;
		stats[7] = (short) thrust;
		if (kind == 4 && maxSpeed < 0) {
			// The player's own car (spawnPlayer passes -1, -1) drives by the player's row of
			// motionTable: top speed at [6], as drawPowerMeter reads it, and thrust at [7].
			stats[6] = motionTable[typeIndex][6];
			stats[7] = motionTable[typeIndex][7];
		}
		animation = frame;
		animFrame = 0;
		// the crosshair is made without a sheet and has no box
		if (sheet != null) {
			updateBounds();
		}
		attributes[10] = bucket;
		if (bucket >= 0) {
			attributes[9] = GameEngine.insertBucket(bucket, this);
		}
	}

	void init(byte kind, int x, int y, SpriteSheet sheet, int frame, byte bucket, int flags) {
		init(kind, x, y, sheet, frame, bucket, flags, 0, 0, 0, -1);
	}

	/**
	 * Back to the state of a new actor, out of its draw bucket; releaseUnit calls it before the
	 * actor returns to the pool.
	 */
	void reset() {
		GameEngine.removeFromBucket(attributes[10], attributes[9]);
		resetMotion();
		timer = 0;
		turning = 0;
		flags = 0;
		for (int i = 0; i < attributes.length; i++) {
			attributes[i] = 0;
		}
		attributes[2] = -1;
		// No drop: item 0 (ammo for weapon 1) is a drop of its own.
		attributes[8] = -1;
		for (int i = 0; i < stats.length; i++) {
			stats[i] = 0;
		}
		next = null;
		prev = null;
		spawnKey = -1;
		scriptId = -1;
		variant = 0;
		status = 0;
		sheet = null;
		animation = 0;
		animFrame = 0;
		currentState = 0;
		behavior = 0;
		behaviorTarget = null;
		event = 0;
		eventValue = 0;
		eventSource = null;
		routeCell = -1;
		routeNode = -1;
		routeDir = -1;
		pathCell = -1;
		pathPoint = -1;
		level = 0;
	}

	/** For an actor whose attributes[1] was set directly: takes that heading and its box. */
	void activate() {
		setDirection(attributes[1]);
		updateBounds();
	}

	/**
	 * Box from the current frame. A vehicle (kind 4, 6 or 7) has 16 sequences per model, one per
	 * heading, so its sequence follows attributes[1].
	 */
	void updateBounds() {
		if (attributes[0] == 4 || attributes[0] == 6 || attributes[0] == 7) {
			animation = (attributes[12] << 4) + attributes[1];
			animFrame = 0;
		}
		sheet.computeFrameRect(rect, animation, animFrame, posX, posY, 0, 0, 0);
		stats[2] = (short) (posX - rect[0]);
		stats[3] = (short) (posY - rect[1]);
		stats[4] = (short) (rect[2] - rect[0]);
		stats[5] = (short) (rect[3] - rect[1]);
	}

	void setState(int state) {
		currentState = state;
	}

	int getState() {
		return currentState;
	}

	/**
	 * event is a code in the low byte and a value above it. Codes 6 (shot) and 10 (blast) take the
	 * value off the hit points; every event is kept for update.
	 */
	void handleEvent(int event, Actor other) {
		this.event = event & 0xff;
		eventValue = event >> 8;
		eventSource = other;
		if (this.event == 6 || this.event == 10) {
			stats[0] -= eventValue;
		}
	}

	void setBehavior(byte mode, Actor other) {
		behavior = mode;
		behaviorTarget = other;
	}

	void setTimer(int time) {
		timer = time;
	}

	void applyStatus(int status) {
		// 27 marks a locked vehicle (an event's variant 1), which drive offers as the services shop.
		this.status = status;
	}

	/** Clears what revertMove saves: position, motion, steerProgress, heading and hitPoints. */
	void resetMotion() {
		posX = 0;
		posY = 0;
		velX = 0;
		velY = 0;
		moveSpeed = 0;
		steerProgress = 0;
		rotation = 0;
		attributes[1] = 0;
		hitPoints = 0;
	}

	/** mask is 16 bits wide: it clears low flag bits only. */
	void maskFlags(int mask) {
		flags &= mask | 0xffff0000;
	}

	int getCenterX() {
		return posX - stats[2] + stats[4] / 2;
	}

	int getCenterY() {
		return posY - stats[3] + stats[5] / 2;
	}

	/** Squared distance in whole pixels. */
	int distanceTo(Actor other) {
		int dx = other.posX - posX >> 8;
		int dy = other.posY - posY >> 8;
		return dx * dx + dy * dy;
	}

	/** Squared distance in whole pixels to an 8.8 point. */
	int distanceSqTo(int x, int y) {
		int dx = x - posX >> 8;
		int dy = y - posY >> 8;
		return dx * dx + dy * dy;
	}

	/** Whether the box meets the 8.8 rectangle. */
	boolean intersects(int left, int top, int right, int bottom) {
		int boxLeft = posX - stats[2];
		int boxTop = posY - stats[3];
		return left <= boxLeft + stats[4] && right >= boxLeft && top <= boxTop + stats[5] && bottom >= boxTop;
	}

	boolean overlaps(Actor other) {
		int left = other.posX - other.stats[2];
		int top = other.posY - other.stats[3];
		return intersects(left, top, left + other.stats[4], top + other.stats[5]);
	}

	/** The nearest of the 4 directions: 0 east, 1 up, 2 west, 3 down. */
	int getDirection() {
		return (attributes[1] + 2 & 15) >> 2;
	}

	int getMotion() {
		return Math.abs(velX) + Math.abs(velY);
	}

	/** direction is one of 16 headings; rotation is its 8.8 angle of 256 steps. */
	void setDirection(int direction) {
		attributes[1] = (byte) direction;
		rotation = 256 - (direction << 4) << 8;
	}

	/** Turns to the heading closest to the 8.8 point, seen from the box centre. */
	void faceTowards(int x, int y) {
		int dx = x - getCenterX() >> 8;
		int dy = y - getCenterY() >> 8;
		int best = 0;
		int bestDot = Integer.MIN_VALUE;
		for (int d = 0; d < 16; d++) {
			int dot = dx * directionVectors[d << 1] + dy * directionVectors[(d << 1) + 1];
			if (dot > bestDot) {
				bestDot = dot;
				best = d;
			}
		}
		setDirection(best);
	}

	/** Puts the actor on road node point of cell; a negative cell or point leaves it where it is. */
	void placeInCell(int cell, int point) {
		if (cell >= 0 && point >= 0) {
			posX = roadNodeX(cell, point);
			posY = roadNodeY(cell, point);
		}
	}

	/** Puts the actor on lane 0 of direction dir at the road node. */
	void placeOnRoad(int cell, int node, int dir) {
		posX = laneX(cell, node, dir, 0);
		posY = laneY(cell, node, dir, 0);
	}

	void setRoute(int cell, int node, int dir) {
		routeCell = cell;
		routeNode = node;
		routeDir = dir;
	}

	void attachToPath(int cell, int point) {
		pathCell = cell;
		pathPoint = point;
	}

	void setLevel(int level) {
		this.level = level;
	}

	/** Builds the heading tables from the sine table; load step 94. */
	static void initShared() {
		directionVectors = new short[32];
		moveTable = new short[32];
		for (int d = 0; d < 16; d++) {
			directionVectors[d << 1] = (short) GameEngine.cosLookup(d << 4);
			directionVectors[(d << 1) + 1] = (short) -GameEngine.sinLookup(d << 4);
			moveTable[d << 1] = (short) (directionVectors[d << 1] > 0 ? 1 : directionVectors[d << 1] < 0 ? -1 : 0);
			moveTable[(d << 1) + 1] = (short) (directionVectors[(d << 1) + 1] > 0 ? 1 : directionVectors[(d << 1) + 1] < 0 ? -1 : 0);
		}
	}

	static void releaseShared() {
		directionVectors = null;
		moveTable = null;
	}

	/** Spawn points take 5 shorts; the result is 8.8 inside the cell, cell being a room type. */
	static int spawnPointX(int cell, int point) {
		return GameEngine.pedestrianSpawns[cell][point * 5] << 8;
	}

	static int spawnPointY(int cell, int point) {
		return GameEngine.pedestrianSpawns[cell][point * 5 + 1] << 8;
	}

	/** Road nodes take 7 ints and hold world pixels; the result is 8.8. */
	static int roadNodeX(int cell, int node) {
		return GameEngine.pathNodes[cell][node * 7] << 8;
	}

	static int roadNodeY(int cell, int node) {
		return GameEngine.pathNodes[cell][node * 7 + 1] << 8;
	}

	/**
	 * The node that direction dir (0 east, 1 up, 2 west, 3 down) leads to, as cell << 8 | node,
	 * or -1. Load step 93 keeps east << 16 | up in int 5 of the node and west << 16 | down in
	 * int 6.
	 */
	static short roadLink(int cell, int node, int dir) {
		int links = GameEngine.pathNodes[cell][node * 7 + 5 + (dir >> 1)];
		if ((dir & 1) == 0) {
			return (short) (links >> 16);
		}
		return (short) links;
	}

	/**
	 * Lane k (0 or 1) of direction dir at the node, 8.8. Ints 3 and 4 of the node hold one byte per
	 * lane, biased by 128, laid out like the links: east and up in int 3, west and down in int 4.
	 * The offset is across the road: in y for east and west, in x for up and down.
	 */
	static int laneX(int cell, int node, int dir, int k) {
		int x = GameEngine.pathNodes[cell][node * 7];
		if ((dir & 1) != 0) {
			x += laneOffset(cell, node, dir, k);
		}
		return x << 8;
	}

	static int laneY(int cell, int node, int dir, int k) {
		int y = GameEngine.pathNodes[cell][node * 7 + 1];
		if ((dir & 1) == 0) {
			y += laneOffset(cell, node, dir, k);
		}
		return y << 8;
	}

	private static int laneOffset(int cell, int node, int dir, int k) {
		int lanes = GameEngine.pathNodes[cell][node * 7 + 3 + (dir >> 1)];
		if ((dir & 1) == 0) {
			lanes >>= 16;
		}
		return (lanes >> (k << 3) & 0xff) - 128;
	}

	// update runs once per frame however often it is called (updatePlayer and the frame loop
	// both step the player; updateUnits and updateAll both step the others).
	private long stepFrame = -1;
	// Position at the start of this frame's step; commitMove and collide fall back to it.
	private int lastX;
	private int lastY;
	private int fireDelay;
	// Set once the actor's death has been handled; cleared again when it has hit points.
	private boolean down;

	/**
	 * One step of movement and behaviour. Kinds 1, 2 and 11 (decorations, crates, pickups) only
	 * animate, and the player picks up a pickup it touches; 4, 6 and 7 drive; the rest walk. A
	 * dead actor stops, leaves its drop (attributes[8], an item id, -1 for none) as a pickup and,
	 * unless it is the player, reports event 8 once and is released after 4 seconds.
	 */
	void update() {
		if (stepFrame == GameEngine.frameCounter) {
			return;
		}
		stepFrame = GameEngine.frameCounter;
		timer += 100;
		byte kind = attributes[0];
		if (kind == 1 || kind == 2 || kind == 11) {
			animate();
			if (kind == 11 && overlaps(GameEngine.player)) {
				// The pickup's sequence (the frame given to init) is its item id.
				GameEngine.useItem(attributes[12], 1);
				release();
			}
			return;
		}
		lastX = posX;
		lastY = posY;
		if (stats[0] > 0) {
			down = false;
		} else {
			if (!down) {
				down = true;
				stop();
				timer = 0;
				if (kind == 4 || kind == 6 || kind == 7) {
					GameEngine.addEffect(posX, posY, 0);
				}
				if (this == GameEngine.player && kind == 5) {
					// Wasted: updatePlayer respawns at the level's death point.
					GameEngine.playerWasted = true;
					GameEngine.countA = 0;
				}
				if (attributes[8] >= 0 && this != GameEngine.player) {
					GameEngine.allocUnit(2).init((byte) 11, posX >> 8, posY >> 8, GameEngine.spriteSheets[2], attributes[8], (byte) 1, 0, -1, -1, 35, -1);
				}
				GameEngine.handleActorEvent(this, 8);
			}
			if (this != GameEngine.player && timer > 4000 && (flags & 0x800000) == 0) {
				release();
			}
			return;
		}
		takeEvent();
		if ((flags & 0x400) != 0) {
			// Knocked down: lies still until the action is over.
			animate();
			if (!isActionActive(false) && this != GameEngine.player) {
				flags &= ~0x400;
			}
		} else if (kind == 4 || kind == 6 || kind == 7) {
			drive();
		} else {
			walk();
		}
		velX = posX - lastX;
		velY = posY - lastY;
	}

	/** Takes the actor out of the list that holds it and back to the pool. */
	private void release() {
		for (int i = 0; i < 5; i++) {
			for (Actor a = GameEngine.objectLists[i]; a != null; a = a.next) {
				if (a == this) {
					GameEngine.releaseUnit(i, this);
					return;
				}
			}
		}
	}

	/**
	 * The event handleEvent kept: 1 the player reaches the vehicle it walks to and takes it over,
	 * 4 attack the given actor, 6 and 10 (hit by a shot or a blast) raise the wanted level when
	 * the player did it and turn the actor against its attacker (civilians flee).
	 */
	private void takeEvent() {
		int code = event;
		Actor source = eventSource;
		event = 0;
		eventSource = null;
		if (code == 1 && source != null && this == GameEngine.player && distanceTo(source) <= 900) {
			GameEngine.savedPlayer = this;
			GameEngine.removeFromBucket(attributes[10], attributes[9]);
			stop();
			source.attributes[0] = 4;
			source.setBehavior((byte) 0, null);
			source.updateBounds();
			GameEngine.player = source;
			GameEngine.cameraTarget = source;
			GameEngine.nearbyVehicle = null;
			GameEngine.onFoot = false;
			GameEngine.controllable = true;
		} else if (code == 4 && --fireDelay <= 0) {
			if (this == GameEngine.player && attributes[3] > 0) {
				// Rounds are the low 16 bits of the weapon's ammo word.
				if ((GameEngine.weaponAmmo[attributes[3]] & 0xffff) == 0) {
					return;
				}
				GameEngine.weaponAmmo[attributes[3]]--;
			}
			fireAt(source);
			fireDelay = 3;
		} else if ((code == 6 || code == 10) && source != null && source != this) {
			// A shot by the player counts here; the blast loop counts its own event 10.
			if (code == 6 && source == GameEngine.player) {
				GameEngine.raiseWanted(1);
			}
			if (this != GameEngine.player && attributes[0] == 9) {
				setBehavior((byte) (attributes[3] > 0 ? 3 : 9), source);
			}
		}
	}

	private void walk() {
		int speed = Math.min(stats[6], stats[7] >> 3);
		boolean go = false;
		Actor player = GameEngine.player;
		if (attributes[0] == 5) {
			Actor to = behavior == 1 ? behaviorTarget : (flags & 0x2000000) != 0 ? GameEngine.boardTarget : null;
			if (to != null) {
				setDirection(dirTo(to.posX - posX, to.posY - posY));
				go = true;
			} else {
				go = GameEngine.controllable && GameEngine.heldKeyDirection() >= 0;
			}
		} else {
			boolean police = (flags & 0x20) != 0 && GameEngine.wantedLevel > 0;
			Actor foe = police ? player : behavior == 3 || behavior == 7 ? behaviorTarget : null;
			// An arrested player is left alone until the respawn.
			if (foe != null && foe.stats[0] > 0 && (foe != player || !GameEngine.playerBusted)) {
				int distance = distanceTo(foe);
				setDirection(dirTo(foe.posX - posX, foe.posY - posY));
				go = distance > 400;
				// Police shoot from wanted level 2; at level 1 they only come to arrest.
				if (--fireDelay <= 0 && (attributes[3] > 0 && distance < 18150 && (!police || GameEngine.wantedLevel >= 2) || attributes[3] == 0 && distance <= 400)) {
					fireAt(foe);
					fireDelay = 15;
				}
				if (police && distance <= 400 && player.attributes[0] == 5 && !GameEngine.playerBusted && !GameEngine.playerWasted) {
					// Busted: updatePlayer respawns at the level's arrest point.
					GameEngine.playerBusted = true;
					GameEngine.countA = 0;
					player.stop();
				}
			} else if (behavior == 2 && behaviorTarget != null) {
				if (distanceTo(behaviorTarget) > 1600) {
					setDirection(dirTo(behaviorTarget.posX - posX, behaviorTarget.posY - posY));
					go = true;
				}
			} else if (behavior == 9 && behaviorTarget != null) {
				setDirection(dirTo(posX - behaviorTarget.posX, posY - behaviorTarget.posY));
				go = true;
			} else {
				if (GameEngine.randomRange(0, 40) == 0) {
					setDirection(GameEngine.randomRange(0, 4) << 2);
				}
				go = true;
			}
		}
		if (go) {
			posX += along(attributes[1], speed << 2, 0);
			posY += along(attributes[1], speed << 2, 1);
			if (!commitMove(true) && attributes[0] == 9) {
				setDirection(attributes[1] + 4 & 15);
			}
			animate();
		} else {
			animFrame = 0;
		}
	}

	private void drive() {
		Actor player = GameEngine.player;
		// A locked vehicle within findNearestUnit's reach of the player on foot registers itself.
		if (status == 27 && player.attributes[0] == 5 && distanceTo(player) < 7776) {
			GameEngine.lockedVehicle = this;
		}
		if (attributes[0] == 4) {
			// Without a pedal the car rolls out.
			if (!accelerating && !reversing && !braking) {
				int drag = Math.min(Math.abs(moveSpeed), stats[7] / 200 + 1);
				moveSpeed -= moveSpeed > 0 ? drag : -drag;
			}
		} else if (behavior == 1) {
			moveSpeed = 0;
		} else if ((flags & 0x20) != 0 && GameEngine.wantedLevel > 0) {
			setDirection(dirTo(player.posX - posX, player.posY - posY));
			moveSpeed = distanceTo(player) > 1600 ? stats[6] : 0;
		} else if (attributes[2] >= 0) {
			followTrack();
		} else if (routeCell >= 0) {
			followRoad();
		}
		if (moveSpeed == 0) {
			return;
		}
		int stepX = along(attributes[1], moveSpeed << 2, 0);
		int stepY = along(attributes[1], moveSpeed << 2, 1);
		if (drifting && this == player) {
			// A drifting car keeps most of its old course.
			stepX = velX * 3 + stepX >> 2;
			stepY = velY * 3 + stepY >> 2;
		}
		posX += stepX;
		posY += stepY;
		if (!commitMove(true)) {
			if (this == player) {
				moveSpeed = -moveSpeed / 2;
			} else if (routeCell >= 0) {
				// Blocked on the road (a car met head-on): it turns back to the node it came from,
				// as a blocked walker turns round, so the two don't stand in each other's way.
				short back = roadLink(routeCell, routeNode, routeDir);
				if (back != -1) {
					setRoute(back >> 8 & 0xff, back & 0xff, routeDir ^ 2);
				}
			}
			return;
		}
		if (this == player || (flags & 0x20) != 0) {
			// Running people over.
			for (Actor a = GameEngine.objectLists[2]; a != null; a = a.next) {
				if (a.stats[0] > 0 && a.attributes[0] == 9 && overlaps(a) && Math.abs(moveSpeed) > 50) {
					a.handleEvent(6 | Math.min(255, Math.abs(moveSpeed) >> 1) << 8, this);
				}
			}
		}
		animate();
	}

	// Drives toward the route's node; at the node it takes another exit (not the one it came
	// from unless that is the only one) and drives on to the linked node.
	private void followRoad() {
		int dx = roadNodeX(routeCell, routeNode) - posX;
		int dy = roadNodeY(routeCell, routeNode) - posY;
		if (Math.abs(dx) + Math.abs(dy) <= 2048) {
			int links = GameEngine.pathNodes[routeCell][routeNode * 7 + 2];
			int exit = routeDir;
			int first = GameEngine.randomRange(0, 4);
			for (int k = 0; k < 4; k++) {
				int dir = first + k & 3;
				if (dir != routeDir && (links & 2 << (dir << 1)) != 0) {
					exit = dir;
					break;
				}
			}
			short link = roadLink(routeCell, routeNode, exit);
			if (link == -1) {
				moveSpeed = 0;
				return;
			}
			routeCell = link >> 8 & 0xff;
			routeNode = link & 0xff;
			routeDir = exit ^ 2;
			dx = roadNodeX(routeCell, routeNode) - posX;
			dy = roadNodeY(routeCell, routeNode) - posY;
		}
		setDirection(dirTo(dx, dy));
	}

	// A race car drives through the points of its track, byte row attributes[2] of records [2,
	// node, cell] read from attributes[16], speeding up by its thrust to its top speed; each point
	// passed (within the 96 px box the player's points have) goes into its ranking slot. Past the
	// last point it drives on.
	private void followTrack() {
		byte[] track = GameEngine.tracks[attributes[2]];
		int pos = attributes[16];
		if (pos >= track.length) {
			return;
		}
		int x = roadNodeX(track[pos + 2], track[pos + 1]);
		int y = roadNodeY(track[pos + 2], track[pos + 1]);
		if (intersects(x - 12288, y - 12288, x + 12288, y + 12288)) {
			attributes[16] += track[pos] + 1;
			for (int slot = 0; slot < 4; slot++) {
				if (GameEngine.raceCars[slot] == this) {
					GameEngine.raceProgress[slot] = attributes[16];
					GameEngine.updateRaceRanking(this);
					break;
				}
			}
			return;
		}
		setDirection(dirTo(x - posX, y - posY));
		moveSpeed = Math.min(moveSpeed + stats[7] / 100, stats[6]);
	}

	// Component axis (0 x, 1 y) of amount along heading dir, whatever the scale of
	// directionVectors (its east entry is taken as the unit length).
	private static int along(int dir, int amount, int axis) {
		return amount * directionVectors[(dir << 1) + axis] / Math.abs(directionVectors[0]);
	}

	// The heading (0..15) closest to the vector.
	private static int dirTo(int dx, int dy) {
		int best = 0;
		long bestDot = Long.MIN_VALUE;
		for (int dir = 0; dir < 16; dir++) {
			long dot = (long) dx * directionVectors[dir << 1] + (long) dy * directionVectors[(dir << 1) + 1];
			if (dot > bestDot) {
				bestDot = dot;
				best = dir;
			}
		}
		return best;
	}

	/** Draws the actor: its shadow, then its frame. */
	void drawActor() {
		if (sheet == null) {
			return;
		}
		int x = (posX >> 8) + GameEngine.offsetX;
		int y = (posY >> 8) + GameEngine.offsetY;
		byte kind = attributes[0];
		if (shadowImage != null && kind != 1 && kind != 2 && kind != 11) {
			GameEngine.graphics.drawImage(shadowImage, x, y, 3);
		}
		int sequence;
		int flip = 0;
		if (kind == 4 || kind == 6 || kind == 7) {
			// Vehicles: 16 sequences per model, one per heading.
			sequence = (attributes[12] << 4) + attributes[1];
		} else {
			sequence = animation;
			// Characters facing west are mirrored.
			if (attributes[1] > 4 && attributes[1] < 12) {
				flip = 1;
			}
		}
		sheet.drawFrame(GameEngine.graphics, sequence, sheet.pickFrame(sequence, animFrame), x, y, flip, 0, 0);
	}

	void animate() {
		animFrame++;
	}

	/** The player drawn while flag 0x100 keeps it out of the buckets: flashing. */
	void drawFlashing() {
		if ((GameEngine.frameCounter & 2) == 0) {
			drawActor();
		}
	}

	/** A bouncing yellow arrow above the actor. */
	void drawMarker() {
		int x = (posX >> 8) + GameEngine.offsetX;
		int y = (posY - stats[3] >> 8) + GameEngine.offsetY - 3 - (int) (GameEngine.frameCounter >> 1 & 3);
		GameEngine.graphics.setColor(0xffff00);
		GameEngine.graphics.fillTriangle(x - 4, y - 6, x + 4, y - 6, x, y);
	}

	/**
	 * Corner brackets round the aimed-at actor, closing in as counter grows; color -1 is the
	 * usual red.
	 */
	void drawTargetBrackets(int color, int width, int counter) {
		int x = (getCenterX() >> 8) + GameEngine.offsetX;
		int y = (getCenterY() >> 8) + GameEngine.offsetY;
		int radius = width + Math.max(0, 8 - counter) * 2;
		int arm = radius >> 1;
		javax.microedition.lcdui.Graphics g = GameEngine.graphics;
		g.setColor(color == -1 ? 0xff0000 : color);
		for (int sx = -1; sx <= 1; sx += 2) {
			for (int sy = -1; sy <= 1; sy += 2) {
				g.drawLine(x + sx * radius, y + sy * radius, x + sx * (radius - arm), y + sy * radius);
				g.drawLine(x + sx * radius, y + sy * radius, x + sx * radius, y + sy * (radius - arm));
			}
		}
	}

	/** The sniper sight: a blinking red cross with arms of length pixels. */
	void drawLaser(int length, int counter) {
		if ((counter & 2) != 0) {
			return;
		}
		int x = (getCenterX() >> 8) + GameEngine.offsetX;
		int y = (getCenterY() >> 8) + GameEngine.offsetY;
		javax.microedition.lcdui.Graphics g = GameEngine.graphics;
		g.setColor(0xff0000);
		g.drawLine(x - length, y, x - 3, y);
		g.drawLine(x + 3, y, x + length, y);
		g.drawLine(x, y - length, x, y - 3);
		g.drawLine(x, y + 3, x, y + length);
	}

	/** Whether a living actor's box holds a point of the segment (steps are at most 8 px). */
	boolean blocked(int x0, int y0, int x1, int y1) {
		if (stats[0] <= 0) {
			return false;
		}
		int left = posX - stats[2];
		int top = posY - stats[3];
		for (int k = 0; k <= 4; k++) {
			int x = x0 + (x1 - x0) * k / 4;
			int y = y0 + (y1 - y0) * k / 4;
			if (x >= left && x <= left + stats[4] && y >= top && y <= top + stats[5]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether the actor may stand where it is: no solid tile and no vehicle in the way (the one it
	 * walks to excepted). When it may not and back is set, it returns to where its step began.
	 */
	boolean commitMove(boolean back) {
		boolean free = !GameEngine.isSolid(posX, posY);
		for (Actor a = GameEngine.objectLists[3]; free && a != null; a = a.next) {
			if (a != this && a != behaviorTarget && overlaps(a)) {
				free = false;
			}
		}
		if (!free && back) {
			posX = lastX;
			posY = lastY;
		}
		return free;
	}

	/**
	 * Tests this frame's step against every actor of the list headed by first: solid ones stop it
	 * (back to where it began), and with push the other actor is moved by the same step.
	 */
	void collide(Actor first, boolean solid, boolean push) {
		for (Actor a = first; a != null; a = a.next) {
			if (a == this || !overlaps(a)) {
				continue;
			}
			if (push) {
				a.posX += posX - lastX;
				a.posY += posY - lastY;
			}
			if (solid) {
				posX = lastX;
				posY = lastY;
				velX = 0;
				velY = 0;
				moveSpeed = 0;
			}
		}
	}

	/**
	 * Starts walking to the vehicle, which waits (its behavior 1, which updatePlayer clears when
	 * the walk is cancelled); updatePlayer then reports the approach as event 1.
	 */
	void enter(Actor vehicle) {
		behavior = 1;
		behaviorTarget = vehicle;
		vehicle.setBehavior((byte) 1, this);
	}

	/**
	 * Shoots at the target, or straight ahead without one, or hits the target with the fist
	 * (weapon 0) when it is within 20 pixels.
	 */
	void fireAt(Actor target) {
		int dx = along(attributes[1], 100, 0);
		int dy = along(attributes[1], 100, 1);
		if (target != null) {
			dx = target.getCenterX() - getCenterX() >> 8;
			dy = target.getCenterY() - getCenterY() >> 8;
			faceTowards(target.getCenterX(), target.getCenterY());
		}
		attributes[5] = 6;
		if (attributes[3] == 0) {
			if (target != null && distanceTo(target) <= 400) {
				target.handleEvent(6 | 10 << 8, this);
			}
			return;
		}
		// About 48 pixels a frame: addShot's step is moved 100 times per update.
		int length = Math.max(Math.abs(dx), Math.abs(dy)) + Math.min(Math.abs(dx), Math.abs(dy)) / 2 + 1;
		GameEngine.addShot(getCenterX(), getCenterY(), dx * 123 / length, dy * 123 / length, this);
	}

	/** -1 goes back to the model's own sequence (the frame given to init). */
	void setAnimation(int animation) {
		this.animation = animation < 0 ? attributes[12] : animation;
		animFrame = 0;
	}

	void setFrame(int frame) {
		animFrame = frame;
	}

	/** Stands still showing frame pose of its sequence. */
	void setPose(int pose) {
		stop();
		animFrame = pose;
	}

	/**
	 * Stops moving. The walk to a vehicle (behavior 1) ends only once the player has control back:
	 * updatePlayer stops the player in the very frame that starts that walk.
	 */
	void stop() {
		velX = 0;
		velY = 0;
		moveSpeed = 0;
		steerProgress = 0;
		animFrame = 0;
		if (behavior == 1 && GameEngine.controllable) {
			behavior = 0;
			behaviorTarget = null;
		}
	}

	void setThrottle(int throttle) {
		moveSpeed = throttle;
	}

	/** Pedal: dir 1 speeds up to stats[6], -1 slows down and reverses to half of it. */
	void accelerate(int dir) {
		int step = stats[7] / 100;
		if (braking) {
			step <<= 1;
		}
		moveSpeed += dir * step;
		moveSpeed = Math.max(-stats[6] / 2, Math.min(moveSpeed, stats[6]));
	}

	/**
	 * Steering: 1 right, -1 left, 0 lets go. A held turn moves the heading one step every second
	 * frame while the car moves; steerProgress keeps the part of a step turned so far.
	 */
	void steer(int dir) {
		if (dir == 0) {
			steerProgress = 0;
			return;
		}
		if (moveSpeed == 0) {
			return;
		}
		steerProgress += dir * 64;
		if (Math.abs(steerProgress) >= 128) {
			int step = steerProgress > 0 ? 1 : -1;
			if (moveSpeed < 0) {
				step = -step;
			}
			setDirection(attributes[1] - step & 15);
			steerProgress = 0;
		}
	}

	/** Turns toward targetDirection: all the way when snap is set, else one heading step. */
	void setAutoSteer(boolean snap) {
		int diff = targetDirection - attributes[1] & 15;
		if (snap || diff == 0) {
			setDirection(targetDirection);
		} else {
			setDirection(attributes[1] + (diff < 8 ? 1 : -1) & 15);
		}
	}

	/** Faces the aimed point (the crosshair) and holds the aiming pose; 0 when nothing is aimed at. */
	void updateAim() {
		Actor target = GameEngine.target;
		if (target == null) {
			attributes[5] = 0;
			return;
		}
		faceTowards(target.getCenterX(), target.getCenterY());
		attributes[5] = 6;
	}

	/** Cruising speed, speed being a share of GameEngine.scale: scale gives half of stats[6]. */
	void setSpeed(int speed) {
		moveSpeed = stats[6] * speed / (GameEngine.scale << 1);
	}

	/** Steps every actor but the player (updatePlayer steps it) and flips the shared phase. */
	static void updateAll() {
		if (allFrozen) {
			return;
		}
		if ((GameEngine.frameCounter & 3) == 0) {
			flipPhase = !flipPhase;
		}
		activeCount = 0;
		for (int i = 0; i < 5; i++) {
			Actor next;
			for (Actor a = GameEngine.objectLists[i]; a != null; a = next) {
				// Read first: update may release the actor.
				next = a.next;
				if (a != GameEngine.player) {
					a.update();
					activeCount++;
				}
			}
		}
	}

	/** Markers over the living actors a mission is about (flag 0x800). */
	static void drawAll() {
		for (int i = 1; i < 5; i++) {
			for (Actor a = GameEngine.objectLists[i]; a != null; a = a.next) {
				if ((a.flags & 0x800) != 0 && a.stats[0] > 0 && a != GameEngine.player) {
					a.drawMarker();
				}
			}
		}
	}

	/** Starts the actor's script (byte table attributes[2]) from its first entry. */
	void startAi() {
		attributes[16] = 0;
	}

	/** Whether the walk to a vehicle (enter) is over. */
	boolean hasArrived() {
		return behavior != 1 || distanceTo(behaviorTarget) <= 900;
	}

	/** Whether a knock-down (flag 0x400) still runs: it lasts 15 frames. */
	boolean isActionActive(boolean b) {
		return (flags & 0x400) != 0 && animFrame < 15;
	}
}
