import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/*
 * Canvas that also runs as a Runnable. All game state is static, so there is only one engine state
 * per process. Positions are in 1/256-pixel units unless shifted right by 8. The frame is 240x320
 * with an 18-pixel HUD strip on top, the play area at 18..287 (269 high) and a 33-pixel panel at
 * the bottom.
 */
public final class GameEngine extends Canvas implements Runnable {
	static int scale = 100;
	/**
	 * Computed once at class load with scale 100: 196608 / 200 = 983 in integer division. A later
	 * change to scale leaves it unchanged.
	 */
	static final int maxSpeedScale = 196608 / (scale << 1);
	/**
	 * Computed once at class load from the starting scale: 65536 / (100 << 1) = 327 after integer
	 * division. Later changes to scale do not update it.
	 */
	static final int unitScale = 65536 / (scale << 1);
	private static int[] pedestrianThrust;

	private static final int SCREEN_W = 240;
	private static final int SCREEN_H = 320;
	private static final int CLIENT_H = 287;
	private static final int TARGET_FRAME_MS = 66;
	/** Wanted points gained, 5 entries (one per wanted level) for each kind of crime. */
	private static byte[] wantedGains;
	/** Wanted points needed to reach the next wanted level, indexed by wanted level. */
	private static int[] wantedThresholds;
	private static byte[] weaponOdds;
	private static byte[] attackChances;
	/** Share of police among spawned pedestrians and vehicles, in percent, for each wanted level. */
	private static byte[] policeShares;
	private static byte[] policeWaveTimes;
	private static int[] despawnDistances;
	static byte[] bytesD;
	/** Rounds per clip for each weapon slot. */
	private static byte[] clipSizes;
	static short[] playerShotSpread;
	private static short[] reloadTimes;
	static short[] tileIds;
	static short[] frameDataC;
	private static short[] racketIncomes;
	static short[] frameDataD;
	static short[] extraShorts;
	/**
	 * racketSpecs holds 3 shorts per slot. Index 1 is the unit price and index 2 is the tier
	 * compared with budgetTier.
	 */
	private static short[] racketSpecs;
	private static short[] objectTable;
	private static short[] npcShotSpread;
	private static byte[] rankThresholds;
	private static int[] racketLevelCosts;
	private static byte[] rollTable;
	private static short[] businessLimits;
	private static short[] tierIncomeRates;
	private static byte[] tierPriceFactors;
	private static byte[] tierStaffCosts;
	private static short[] serviceOffers;

	/**
	 * Last release point. consumePointerInside sets it to -1000 once a release has been claimed.
	 */
	private static int pointerReleasedX = 0;

	private static int pointerReleasedY = 0;

	/**
	 * Current press or drag point. -1000 means no contact and lies outside any on-screen hit box.
	 */
	private static int pointerX = 0;

	private static int pointerY = 0;

	private static int[] pointerFlags = {
			0, 0, 0, 0, 0, 0, 0, 0, 0
	};

	private static InputStream resourceStream;
	private static String resourceName;

	private static int resourceCount;

	private static int[] resourceIndex;

	private static int streamEntry;

	private static Random rng;

	// 256-int table
	private static int[] sineTable;

	private static short textEntryCount;

	private static byte[] textBuffer;

	private static short[] textOffsetTable;

	private static int loadedTextBank = -1;

	private static int musicMode;

	private static byte[][] songData;

	private static int currentSong;

	/**
	 * Indexed by track; a smaller value outranks a larger one, so track 0 is the most important.
	 */
	private static byte[] songPriority = {
			0, 2, 1, 1, 1, 3, 3
	};

	private static String[] mimeTypes = {
			"audio/x-tone-seq",
			"audio/x-wav",
			"audio/midi",
			"audio/amr"
	};

	private static Player musicPlayer;
	/** Cleared by the purchase screens together with stopMusic. */
	static boolean soundPlaying;

	/**
	 * -1 means no request is waiting.
	 */
	private static int pendingSong = -1;
	private static int queuedTrack = -1;

	static int gameState;
	static int focusIndex;
	private static int nextState;
	private static byte subState;
	private static int menuCursor;
	private static boolean gameOver = false;
	private static String statusText;
	static boolean bloodEnabled = true;
	static boolean copsEnabled = true;
	private static String titleText;
	private static SpriteSheet introSprites;
	private static AnimationPlayer introScreen;
	private static SpriteSheet titleSprites;
	private static Image backgroundImage;
	private static Graphics backgroundGraphics;
	private static boolean canContinue;
	private static int optionBase;
	private static int optionCount;
	private static int sceneTicks;
	// /bu.png
	private static Image keyButtonImage;
	// ARGB pixels of keyButtonImage
	private static int[] keyButtonPixels;
	private static int[] keyButtonIdleRgb;
	private static int[] keyButtonPressedRgb;
	private static int keyButtonWidth;
	private static int keyButtonHeight;
	private static int introCounter = 0;
	private static Image splashImage = null;
	private static int cursorRow = 0;
	private static int firstVisibleRow = 0;
	private static int visibleRowEnd = 3;
	private static int pageIndex;
	private static int mapPreviewX;
	private static int mapOffsetY;
	private static byte vibrationSetting = 1;
	private static String debugMessage;
	// The main graphics object used for drawing to the screen buffer.
	static Graphics graphics = null;
	/**
	 * Snapshot of keyHeld taken each frame and on each press, one slot per key index (15 slots). A
	 * positive entry counts the frames the key has been held and also scales the thrust in scope
	 * mode. A negative entry is a release, seen for one frame, which the code reads as a fresh
	 * press.
	 */
	static byte[] keyStates;
	/**
	 * Per-key counter: positive while held, negative after a release that no snapshot has seen
	 * yet, zero when idle.
	 */
	private static byte[] keyHeld;
	/**
	 * Slot whose counter was 1 at the last snapshot, or -1 if none.
	 */
	private static int justPressedKey;
	private static boolean repaintPaused = false;
	private static boolean hidden = false;
	private static boolean painting = false;
	private boolean isRunning = false;
	private static long clockMillis;
	static long frameCounter = 0;
	static long frameStart = 0;

	private static long clockValue = 0;
	private static long sessionMillis = 0;
	private static boolean autoAdvance = true;

	private static int scrollOffset = 0;
	private static int animTick = 0;

	/**
	 * Each area is a flat list of 7 ints per node: x at +0, y at +1 and direction bits at +2.
	 */
	static int[][] pathNodes;

	/** Trigger rectangles (doors and hit boxes) per room type, 5 ints per rectangle. */
	static int[][] triggerRects;

	private static short[][] playerSpawns;
	private static short[][] tileDecorations;

	static short[][] propSlots;
	private static short[][] crateSlots;
	private static short[][] parkedVehicleSlots;
	private static short[][] pickupSlots;
	static short[][] markedPickupSlots;

	/** Spawn point (x, y, level) per map cell. */
	static short[][] pedestrianSpawns;
	private static short[][] areaRects;
	private static short[][] flipDecorations;
	static byte[][] tracks;
	static byte[][] scriptTableAlt;
	private static byte[] levelData;
	private static int[] layerCounts = {
			18, 18
	};
	private static String[] packPaths = {
			"/d", "/i", "/j", "/k", "/l", "/m", "/p"
	};
	private static byte[] spriteResourceIds;
	private static byte[][] levelSpriteMasks;
	// one flag per levelSpriteMasks[0] entry
	private static boolean[] spriteNeeded;
	private static byte[][] raceSpriteMasks;
	static int vehicleTypeSet;
	static short[][] vehicleTypeSets;
	private static int packOffset;
	static byte[] modulePaletteMask;
	private static int loadingHintOffset = -1;
	/**
	 * Set by updateUnits while an actor with flag 0x20, other than types 4 and 6, is on screen. The
	 * wanted level decays only while it is false, and most progress gains need it true.
	 */
	static boolean policeInView;
	static SpriteSheet[] spriteSheets = new SpriteSheet[27];
	static int countA;
	static int actionTimer;
	private static int boardTimer;
	static int inputDelay;
	private static int aimCounter;
	static boolean flashAim;
	/** Screen-space camera offset. */
	static int offsetX;
	static int offsetY;
	private static int shakeTimer;
	private static int fadeCounter = 0;
	private static int hintFrames;
	private static long demoStartTime = 0;
	private static boolean waitingForContinue = false;

	public static boolean soundOn = false;

	private static boolean pausePending = false;

	public static boolean scriptPaused = false;

	private static Graphics savedGraphics;
	private static boolean pauseButtonVisible = false;
	private static int shakeX;
	private static int shakeY;
	private static int cheatIndex;
	private static boolean[] cheatFlags;

	private static int[] cheatCode = {
			11, 4, 10, 8
	};

	private static int[] cheatKeys = {
			1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 12
	};
	/** Player actor. */
	static Actor player = null;
	static Actor savedPlayer = null;
	static byte worldIndex;
	static byte returnState;
	static byte spawnIndex;
	/** Map entrance the level is entered by; -1 picks the map at random. */
	static byte entranceIndex;
	static byte spawnArea;
	static byte vehicleIndex;
	static byte vehicleVariant;
	static short vehicleHealth;
	/** Ammo per weapon slot: clips in the high 16 bits, rounds in the low 16 bits. */
	static final int[] weaponAmmo = new int[6];
	static short cash;
	static int healthValue;

	static Actor target;
	static Actor nearbyVehicle;

	static Actor boardTarget;

	static Actor lockedVehicle;

	private static Actor crosshair = new Actor();

	static int touchedTrigger;
	static int shopMode;
	static int doorSlot;
	/** Current wanted level (0..5). */
	static int wantedLevel;
	private static int wantedPoints;
	private static int wantedTimer;
	static int cashAmount;
	static int battleStateUnused;
	private static byte budgetTier;
	private static byte aggression;
	static boolean onFoot;
	static boolean playerWasted;
	static boolean reloading;
	static boolean controllable;
	static boolean playerBusted;
	static boolean alertShown;
	static boolean bossAlive;
	private static byte difficulty = 1;
	/** Room type of the map cell the player is in. */
	static int currentRoomType;
	private static int currentRegion = -1;
	private static long lastInputTime;
	private static int[] sampleOffsets = {
			0, 0, 240, 0, 0, 269, 240, 269
	};
	static final int[] sampleZones = new int[4];
	private static int[] previousCells = new int[4];
	static final int[] sampleCells = new int[4];
	private static int roomOriginX;
	private static int roomOriginY;
	private static byte[] keyDirections = new byte[15];
	private static int speakerId = -1;
	private static int slideOffset;
	private static AnimationPlayer hudIcon;
	private static AnimationPlayer hudWidget;
	private static AnimationPlayer particleSprite;
	static SpriteSheet scoreFont;
	static SpriteSheet menuFont;
	static SpriteSheet font;
	static SpriteSheet buttonSprites;
	private static SpriteSheet extraSprites;
	private static String[] messageQueue = new String[5];
	private static int[] messageTypes = new int[5];
	private static int messageCount = 0;
	private static int messageTimer = 0;
	/**
	 * Bits mark HUD parts to repaint: 0x10 score, 1 message and credits, 4 weapon and ammo, 2 and
	 * 0x100 the middle panel. 255 repaints everything. In the shop dialog, bits 0x10000, 0x20000,
	 * 0x40000 and 0x80000 mark the title bar, message box, table and cash line for repaint. 983040
	 * is all four together.
	 */
	public static int dirtyFlags;
	private static boolean flashEnabled;
	private static short[] flagsA;
	private static int[] topPalette;
	private static short[] flagsB;
	private static int[] bottomPalette;
	public static int statusY = 320;

	public static boolean missionIntroActive = false;
	private static long introTime;

	private static int introStep;
	private static int actionType;
	private static int introBarHeight;
	private static int shopScroll = 0;
	private static boolean scrollable = false;

	private static int shopRow;
	private static int shopAmount;
	private static int focusPane;
	/**
	 * Despite its name, shopStep is the step of the shop dialog. -1 rebuilds the screen next
	 * frame, 0 to 4 are the bucket dialogs, 5 is the slot list, 6 the item list, 7 the pane
	 * choice, 8 the amount entry, 9 the value adjust, 10 the slot sale confirm, and 11 and 12 the
	 * purchase confirms.
	 */
	private static int shopStep;
	private static int slotRowCount;
	private static int shopSlot;
	private static int actionResult;
	private static String popupText = "";
	private static long messageStart;
	static short[] shopModeSpecs;
	private static short columnLayout[][];
	private static short[] leftValues;
	private static short[] rightValues;
	private static boolean shopClosing;
	private static short[] businessSpecs;
	static final short[] businessData = new short[70];
	private static byte[] marketRanges;

	private static short marketGoods[][] =
			new short[8][14];
	private static short heldGoods[] = new short[14];
	private static int stampOffset = 0;
	private static int levelOffset = 1;
	private static int cycleOffset = 2;
	private static int incomeOffset = 3;
	private static int lastIncomeOffset = 4;
	private static int totalIncomeOffset = 5;
	private static int racketStride = 6;
	private static boolean insurancePaid;
	private static boolean buyingRacket;

	/**
	 * Seven records of racketStride shorts each, 7 * 6 = 42, with fields at stampOffset through totalIncomeOffset.
	 */
	private static short racketData[] = new short[7 * racketStride];

	private static int rowHeight = 26;
	private static int buttonSpacing = 63;
	private static int buttonWidth = 62;
	/**
	 * 120 - 63 - 1 = 56.
	 */
	private static int leftButtonX = 120 - buttonSpacing - 1;
	private static int buttonHeight = 14;
	private static int buttonRise = 14 + 4;
	private static int buttonLabelY = 320 - buttonHeight + 4;
	private static short[][] missionScripts;
	private static short[][] eventScripts;
	private static short[][] exitScripts;
	private static short[][] cameraScripts;
	/** Active trigger, or -1 if none. */
	static int activeMission = -1;
	private static int stepOffset;

	private static int stepOp;
	private static int goalX;
	private static int goalY;
	private static int goalW;
	private static int goalH;
	private static int goalDirection;
	private static int titleOffsetY;
	private static short stepConditions;
	private static int prevGoalX;
	private static int prevGoalY;
	private static int prevGoalW;
	private static int prevGoalH;
	static boolean cutsceneActive;
	static boolean racing;
	static boolean scopeMode;
	private static int trackIndex;
	private static byte trackPos;
	private static byte rivalTrackPos;
	private static byte racePosition;
	static final byte raceProgress[] = new byte[4];

	static final Actor raceCars[] = new Actor[4];
	static int countdown;
	private static int progressValue;
	private static String progressLabel;
	private static int progressMax;
	private static boolean progressVisible = true;
	private static int markerTicks;
	private static Actor activeNpc;
	private static int nextScriptId;
	static int unitCount;

	static final Actor actors[] = new Actor[1];
	private static byte firstUnitHealth[] = new byte[1];
	// ── Dialog system ───────────────────────────────────
	static String message;
	/** A text the outlined font draws with line spacing 4 instead of 5. */
	static String compactText;
	private static String lastMessage;
	private static int dialogIndex;
	private static int hintRoom = -1;
	private static int hintPoint = -1;
	private static String hintText = "";
	private static String choicePrompt = "";
	private static String choiceFirst = "";
	private static String choiceSecond = "";
	private static int choiceTarget;
	private static boolean firstChoiceSelected = true;
	private static int buttonIndex;
	private static int missionResult;
	private static int missionPage;
	/**
	 * Two status bits per mission, four missions per byte; mission 9 uses byte 2, bits 2..3.
	 */
	private static final byte unlockBits[] = new byte[15];
	private static final byte doorMask[] = new byte[4];
	private static int lastMission = -1;
	static int scopeX;
	static int scopeY;
	private static int scopeWidth;
	private static int scopeHeight;
	private static int scopeBounceSpeed;
	private static int scopeBounce;
	private static int scopePosX;
	private static int scopePosY;
	private static int viewWidth;
	private static int viewHeight;
	private static int scopeVelX;
	private static int scopeVelY;
	private static byte scopeRounds;
	private static byte scopeRoundsPerClip;
	private static byte scopeClips;
	private static short scopeReloadTime;
	private static short scopeShotDelay;
	private static boolean markScopeTargets;
	private static Image scopeMask;
	private static Actor pointedUnit;

	private static int[] pixelSample = new int[1];

	private static final Actor actorPool[] = new Actor[48];
	private static int poolSize;
	/**
	 * Heads of actor lists chained by next: 0 gets type 2, 1 gets type 1, 2 pedestrians and type
	 * 11, 3 vehicles and type 6.
	 */
	static final Actor objectLists[] = new Actor[5];
	private static int listSizes[] = new int[5];

	private static int policeCounts[] = new int[2];

	private static int pedestrianTimer;
	private static int vehicleTimer = 0;
	private static int policeWaveTimer = 0;

	private static int cullTimer = 0;
	private static int pedestrianCap;
	public static int vehicleCap;

	private static int policeShare;

	private static int vehicleTypeCount;
	/**
	 * Triples of shorts; the first two of a triple are a sheet index and a frame.
	 */
	private static short vehicleTypes[];
	private static int rareVehicleCounter = 0;
	private static int rankThreeCounter = 0;
	/**
	 * Six ints per projectile, one projectile for each of the 8 * 2 = 16 shotShooters entries, 96 in
	 * all: x, y, step x, step y, type, age.
	 */
	private static final int shotSlots[] = new int[6 * 8 * 2];
	private static final Actor shotShooters[] = new Actor[8 * 2];
	// four ints per effect: x, y, kind, age
	private static final int effectSlots[] = new int[4 * 4 * 4];
	private static SpriteSheet tileSprites;
	private static byte[] tileFlags;
	private static byte[] roomTiles;
	private static byte[] tileAttributes;
	private static int roomTileCols;
	private static int roomTileRows;
	private static int roomTileCount;
	static int blockPixelWidth;
	static int blockPixelHeight;
	static byte[] roomMap;

	static int mapColumns;
	private static int mapRows;

	static int roomCount;
	private static int roomTypeCount;
	private static int mapWidth;
	private static int mapHeight;
	// bucket lists: each link holds previous slot << 8 | next slot
	private static int bucketHeads[];

	private static int freeSlot;
	private static int bucketLinks[];
	private static Actor bucketActors[];
	private static Image tileImage;
	static Graphics offscreen;
	private static int lastTileX;
	private static int lastTileY;
	private static int lastScrollX;
	private static int lastScrollY;

	private static int tileImageMode = 1;
	private static int builtImageMode = 1;
	private static int mapColors[];

	private static int clipLeft = 0x00;
	private static int clipTop = 0x12;

	private static int clipWidth = 0x00f0;
	private static int clipHeight = 0x010d;
	private static int mapTileWidth;
	private static int mapTileHeight;

	private static int frameBounds[] = new int[4];
	static int originX;
	static int originY;
	static int cameraPosX;
	static int cameraPosY;
	private static int cameraGoalX;
	private static int cameraGoalY;
	private static int cameraDx;
	private static int cameraDy;
	private static byte cameraPhase;

	public static byte cameraHold = -1;
	private static int cameraScriptIndex = -1;
	private static int cameraScriptPos = -1;
	private static int scriptTimer;
	static Actor cameraTarget;

	/**
	 * 226 bytes come first, then (7 * 6) << 1 = 84 bytes, two per racketData short, so the
	 * tutorial byte sits at 310.
	 */
	private static int insuranceOffset = 226 + ((7 * racketStride) << 1);
	/**
	 * Play time takes the four bytes 311 to 314, so the bonus byte is at 315.
	 */
	private static int playTimeOffset = insuranceOffset + 1;
	private static int flashOffset = playTimeOffset + 4;
	/**
	 * 316 bytes in all, and saveBuffer is sized from this.
	 */
	private static int recordLength = flashOffset + 1;
	private static byte saveBuffer[] = new byte[recordLength];

	static {
		boolean[] defaultFlags = {false, false, true, false, false, false, false, false, true, true, true, true, true, true,
				false, true, true, true, false, false, false, false, false, false, false};
		int[] overlayColors = {1342177480, 1644167368, 1560281288, 2130706632};
	}

	private static void resetPointer() {
		// -1000 keeps both the held and the released point outside every hit box until a real
		// touch arrives.
		pointerY = pointerX = pointerReleasedY = pointerReleasedX = -1000;
		for (int i = 0; i < pointerFlags.length; i++) {
			pointerFlags[i] = 0;
		}
	}

	protected final void pointerDragged(int x, int y) {
		pointerX = x;
		pointerY = y;
	}

	protected final void pointerPressed(int x, int y) {
		pointerX = x;
		pointerY = y;
	}

	protected final void pointerReleased(int x, int y) {
		pointerY = pointerX = -1000;
		pointerReleasedX = x;
		pointerReleasedY = y;
	}

	public static boolean isPointerInside(int x1, int y1, int x2, int y2) {
		// Strict comparisons, so a point exactly on an edge does not count.
		if (pointerX > x1 && pointerX < x2 && pointerY > y1 && pointerY < y2) {
			return true;
		}
		return false;
	}

	public static boolean consumePointerInside(int x1, int y1, int x2, int y2) {
		int reserved = 0;
		boolean result = pointerReleasedX > x1 && pointerReleasedX < x2 && pointerReleasedY > y1
				&& pointerReleasedY < y2;
		// Clearing the release lets only the first widget tested claim a tap.
		if (result) {
			pointerReleasedX = -1000;
			pointerReleasedY = -1000;
		}
		return result;
	}

	public static void pressKey(int keyCode) {
		byte slot = keyToIndex(keyCode);
		// Repeats of an already held key are ignored.
		if (keyHeld[slot] > 0) {
			return;
		}
		// A release not yet snapshotted is dropped so the new press starts again from 1.
		if (keyHeld[slot] < 0) {
			keyHeld[slot] = 0;
		}
		// The cap at 126 keeps the counter inside byte range.
		if (keyHeld[slot] < 126) {
			keyHeld[slot]++;
		}
		justPressedKey = -1;
		// Every key's counter is copied into keyStates and aged here, on each new press. A
		// negative value is seen once and then cleared.
		for (byte i = 0; i < 15; i++) {
			keyStates[i] = keyHeld[i];
			if (keyHeld[i] != 0) {
				if (keyHeld[i] < 0) {
					keyHeld[i] = 0;
				} else if (keyHeld[i] < 126) {
					if (keyHeld[i] == 1) {
						justPressedKey = i;
					}
					keyHeld[i]++;
					// Slots 13 and 14 are negated right after counting, so they read as released
					// on the next snapshot.
					if (i >= 13) {
						keyHeld[i] = (byte) -keyHeld[i];
					}
				}
			}
		}
	}

	public static void releaseKey(int keyCode) {
		byte slot = keyToIndex(keyCode);
		// Negating keeps the held count while marking the release for the next snapshot.
		if (keyHeld[slot] > 0) {
			keyHeld[slot] = (byte) -keyHeld[slot];
		}
	}

	private static boolean isPointerWithin(int x, int y, int width, int height) {
		// Inclusive edges, unlike isPointerInside, with the box given by size instead of corners.
		if (pointerX < x || pointerX > x + width || pointerY < y || pointerY > y + height) {
			return false;
		}
		return true;
	}

	// Pack layout: entry count, then one offset per entry.
	private static boolean openResource(String name) {
		try {
			// Only the same String reference skips reopening. closeResource clears the name to
			// force a fresh open.
			if (name == resourceName) {
				return true;
			}
			if (resourceStream != null) {
				resourceStream.close();
				resourceStream = null;
				System.gc();
			}
			System.gc();
			resourceName = name;
			resourceStream = name.getClass().getResourceAsStream(name);
			streamEntry = 0;
			// Entry count is a little-endian 16-bit value.
			resourceCount = readUnsignedShort();
			if (resourceIndex != null) {
				resourceIndex = null;
			}
			resourceIndex = new int[resourceCount];
			for (int i = 0; i < resourceCount; i++) {
				// Stored offsets count from the end of the header, which is 2 + 4 * count bytes.
				// With 3 entries, offset 0 becomes 14.
				resourceIndex[i] = readInt() + 2 + (resourceCount << 2);
			}
		} catch (Exception e) {
		}
		return true;
	}

	private static void seekEntry(int entry) {
		// streamEntry is the entry the stream sits at the start of. The fast path assumes the
		// previous entry was read to its exact end.
		try {
			if (streamEntry == entry) {
				streamEntry = entry + 1;
				return;
			}
			// A stream cannot go backwards, so it is reopened and positioned at the first entry's
			// data.
			if (streamEntry > entry) {
				resourceStream.close();
				resourceStream = resourceName.getClass().getResourceAsStream(resourceName);
				streamEntry = 0;
				// skip may move fewer bytes than asked, hence the loop.
				for (int remaining = resourceIndex[0]; remaining > 0; remaining -= resourceStream.skip(remaining)) {
				}
			}
			int delta = resourceIndex[entry] - resourceIndex[streamEntry];
			if (delta > 0) {
				// Skips from the current entry's start to the wanted one.
				for (int remaining = delta; remaining > 0; remaining -= resourceStream.skip(remaining)) {
				}
			}
			streamEntry = entry + 1;
		} catch (Exception e) {
		}
	}

	private static void closeResource() {
		// Drops the stream, the index and the name, so the next openResource rereads the header.
		try {
			if (resourceName != null) {
				if (resourceStream != null) {
					resourceStream.close();
					resourceStream = null;
				}
				resourceIndex = null;
				resourceName = null;
			}
		} catch (Exception e) {
		}
		System.gc();
	}

	private static int readByte() {
		try {
			// An IO error reads as 0.
			return resourceStream.read();
		} catch (Exception e) {
			return 0;
		}
	}

	private static int readFully(byte[] buffer, int offset, int length) {
		int position = offset;
		int remaining = length;
		int read = 0;
		try {
			// read may return fewer bytes than asked, so it is repeated until length bytes are in.
			for (; remaining > 0; remaining -= read) {
				read = resourceStream.read(buffer, position, remaining);
				position += read;
			}
		} catch (Exception e) {
		}
		return length;
	}

	private static byte[] readEntryBytes(int entry) {
		if (entry >= 0 && entry < resourceCount - 1) {
			byte[] buffer = null;
			seekEntry(entry);
			byte[] result = buffer =
					new byte[resourceIndex[entry + 1] - resourceIndex[entry]];
			readFully(buffer, 0, buffer.length);
			return result;
		}
		return null;
	}

	private static int readUnsignedShort() {
		// Little-endian: bytes 0x34, 0x12 give 0x1234.
		return readByte() & 0xff | (readByte() & 0xff) << 8;
	}

	private static int readInt() {
		// Little-endian, lowest byte first.
		return (readByte() & 0xff | (readByte() & 0xff) << 8)
				| ((readByte() & 0xff) << 16 | (readByte() & 0xff) << 24);
	}

	private static byte[] readByteArray(int entry) {
		byte[] result = null;
		seekEntry(entry);
		// 16-bit length prefix, so 0 to 65535 bytes.
		byte[] array = result =
				new byte[readUnsignedShort() & 0xffff];
		int length = array.length;
		int offset = 0;
		array = result;
		readFully(result, 0, length);
		return result;
	}

	private static short[] readShortArray(int entry) {
		short[] result = null;
		seekEntry(entry);
		short[] array = result =
				new short[readUnsignedShort() & 0xffff];
		for (int i = 0; i < array.length; i++) {
			result[i] = (short) readUnsignedShort();
		}
		return result;
	}

	private static byte[][] readByteMatrix(int entry) {
		byte[][] result = null;
		seekEntry(entry);
		// One byte of row count (up to 255 rows), then each row has a 16-bit length and its bytes.
		byte[][] matrix = result = new byte[readByte() & 0xff][];
		for (int i = 0; i < matrix.length; i++) {
			int rowLen = readUnsignedShort() & 0xffff;
			if (result[i] != null) {
				result[i] = null;
			}
			result[i] = new byte[rowLen];
			for (int j = 0; j < result[i].length; j++) {
				result[i][j] = (byte) readByte();
			}
		}
		return result;
	}

	private static short[][] readShortMatrix(int entry) {
		short[][] result = null;
		seekEntry(entry);
		// Same layout as readByteMatrix, with 16-bit elements.
		short[][] matrix = result = new short[readByte() & 0xff][];
		for (int i = 0; i < matrix.length; i++) {
			int rowLen = readUnsignedShort() & 0xffff;
			if (result[i] != null) {
				result[i] = null;
			}
			result[i] = new short[rowLen];
			for (int j = 0; j < result[i].length; j++) {
				result[i][j] = (short) readUnsignedShort();
			}
		}
		return result;
	}

	private static int[][] readIntMatrix(int entry) {
		int[][] result = null;
		seekEntry(entry);
		// One byte of row count, then each row has a 16-bit length and 32-bit little-endian
		// values.
		int[][] matrix = result = new int[readByte() & 0xff][];
		for (int i = 0; i < matrix.length; i++) {
			int rowLen = readUnsignedShort() & 0xffff;
			if (result[i] != null) {
				result[i] = null;
			}
			result[i] = new int[rowLen];
			for (int j = 0; j < result[i].length; j++) {
				result[i][j] = readInt();
			}
		}
		return result;
	}

	static int randomRange(int min, int max) {
		if (max != min) {
			int v;
			if ((v = rng.nextInt()) < 0) {
				v = -v;
			}
			// The negated int is reduced modulo the span, so (3, 7) yields 3, 4, 5 or 6. Equal
			// bounds return that bound.
			return min + v % (max - min);
		}
		return max;
	}

	static int cosLookup(int angle) {
		// A quarter turn is 64 steps, so cosLookup(0) reads the same slot as sinLookup(64).
		return sinLookup(64 - angle);
	}

	// 256 steps per full turn.
	static int sinLookup(int angle) {
		// The mask wraps any angle, including negative ones, into 0 to 255.
		return sineTable[angle & 0xff];
	}

	/**
	 * Gives one of 12 sectors: 0 is +x, 3 is -y, 6 is -x and 9 is +y, counting 1, 2, 4, 5 and so
	 * on between them. An axis sector is taken while the minor/major ratio stays within 7/25. A
	 * zero vector gives 4.
	 */
	static int directionOf(int dx, int dy) {
		if (Math.abs(dx) * 7 > Math.abs(dy) * 25) {
			if (dx > 0) {
				return 0;
			}
			return 6;
		}
		if (Math.abs(dy) * 7 > Math.abs(dx) * 25) {
			if (dy > 0) {
				return 9;
			}
			return 3;
		}
		if (Math.abs(dx) > Math.abs(dy)) {
			if (dx > 0) {
				if (dy > 0) {
					return 11;
				}
				return 1;
			}
			if (dy > 0) {
				return 7;
			}
			return 5;
		}
		if (dx > 0) {
			if (dy > 0) {
				return 10;
			}
			return 2;
		}
		if (dy > 0) {
			return 8;
		}
		return 4;
	}

	// Bitwise integer square root.
	static int isqrt(int x) {
		// Floors the result, so 10 gives 3 and 65536 gives 256. Negative input gives 0.
		long r = 0;
		long bit = 0x8000;
		long shift = 15;
		do {
			long t = ((r << 1) + bit) << (int) shift--;
			if (x >= t) {
				r += bit;
				x = (int) (x - t);
			}
		} while ((bit >>= 1) > 0);
		return (int) r;
	}

	private static void loadTextBank(int bank) {
		// Strings in a bank are NUL-separated UTF-8. The pack is closed after loading, so the bank
		// stays in memory alone.
		if (bank == loadedTextBank) {
			return;
		}
		textEntryCount = 0;
		textOffsetTable = null;
		textBuffer = null;
		openResource("/o");
		textBuffer = readEntryBytes(bank);
		loadedTextBank = bank;
		// The string count is the number of NULs plus one.
		textEntryCount = 1;
		for (int i = 0; i < textBuffer.length; i++) {
			if (textBuffer[i] == 0) {
				textEntryCount++;
			}
		}
		if (textOffsetTable != null) {
			textOffsetTable = null;
		}
		textOffsetTable = new short[textEntryCount + 2];
		int tableIdx = 0;
		// Slot 0 stays 0, and slot k holds the position of the k-th NUL.
		for (short position = 0; position < textBuffer.length; position++) {
			if (textBuffer[position] == 0) {
				textOffsetTable[++tableIdx] = position;
			}
		}
		// The slot after the last NUL marks the buffer end.
		textOffsetTable[textEntryCount] = (short) textBuffer.length;
		closeResource();
	}

	static String getText(int index) {
		if (textBuffer == null) {
			return "";
		}
		if (index < 0 || index >= textOffsetTable.length) {
			return "";
		}
		int startPos = textOffsetTable[index] & 0xffff;
		// Every string but the first starts one past the NUL that ends the one before. For
		// "ab\0cd\0", string 0 is "ab" and string 1 is "cd".
		if (startPos != 0) {
			startPos++;
		}
		int sLen = (textOffsetTable[index + 1] & 0xffff) - startPos;
		if (sLen == 0) {
			return "";
		}
		String text = null;
		try {
			text = new String(textBuffer, startPos, sLen, "utf-8");
		} catch (Exception e) {
			text = "123";
		}
		return text;
	}

	private static String intToString(int value) {
		return new String(new StringBuffer().append("").append(value).toString());
	}

	private static String intToDollarString(int value) {
		// 250 becomes "$250".
		return new String(new StringBuffer().append("$").append(intToString(value)).toString());
	}

	private static void loadSoundClip(int clip) {
		// Seven slots are created on first use, matching songPriority's length.
		if (songData != null) {
		} else {
			songData = new byte[7][];
			currentSong = -1;
		}

		// The pack is left open, so loading further clips reuses its index.
		openResource("/n");
		songData[clip] = readEntryBytes(clip);
	}

	private static void unloadSoundClip(int clip) {
		if (songData != null) {
			// Only the clip's bytes are dropped. currentSong is left as is.
			songData[clip] = null;
		}
	}

    /**
     * Tracks 2, 3 and 4 all play as track 4. A request only records pendingSong, and
     * resumePendingMusic starts it later. While musicMode is 0 every request is dropped, so
     * callers must set musicMode before requesting. A track outside 0..6 throws inside the try and
     * is ignored.
     */
    static void requestMusic(int track) {
        if (track == 2 || track == 3 || track == 4) {
            track = 4;
        }

        if (musicMode != 0) {
            try {
                // A smaller songPriority value outranks a larger one. A request is ignored while a
                // more important one is pending, and a request of equal rank replaces it. Example:
                // with track 0 (priority 0) pending, a request for track 5 (priority 3) is
                // dropped.
                byte priority = songPriority[track];

                // A lower-priority request does not replace a pending one
                if (pendingSong != -1 && priority > songPriority[pendingSong]) {
                    return;
                }

                // Keep the current song if it is still playing and outranks or equals the request
                if (currentSong >= 0 && isMusicPlaying()
                        && (priority > songPriority[currentSong] || track == currentSong)) {
                    return;
                }

                pendingSong = track;
            } catch (Exception ex) {
            }
        }
    }

    /**
     * pendingSong is cleared before the attempt, so a track that fails to load is not retried on
     * every call. On failure currentSong becomes -1, so the next request for that track builds a
     * new player. A repeat of the current track reuses its player and is only restarted, not
     * realized again.
     */
    private static void resumePendingMusic() {
        if (pendingSong == -1) {
            return;
        }

        int trackId = pendingSong;
        pendingSong = -1;
        try {
            if (currentSong != trackId) {
                stopMusic();
                // Every song is opened with mimeTypes[2], "audio/midi".
                musicPlayer = Manager.createPlayer(new ByteArrayInputStream(songData[trackId]), mimeTypes[2]);
            }
            if (musicPlayer == null) {
                return;
            }

            if (currentSong != trackId) {
                currentSong = trackId;
                musicPlayer.realize();
                musicPlayer.prefetch();
            }

            // Tracks 0 and 1 loop and all others play once. When a one-shot track ends,
            // isMusicPlaying turns false, which lets lower-ranked requests through again.
            if (trackId <= 1) {
                musicPlayer.setLoopCount(-1);  // loop forever
            }
            else {
                musicPlayer.setLoopCount(1); // play once
            }

            musicPlayer.start();
        } catch (Exception ex) {
            currentSong = -1;
        }
    }

    /**
     * The song indices are reset only when a player exists, so a pending request survives a stop
     * with no player open.
     */
    static void stopMusic() {
        try {
            if (musicPlayer != null) {
                currentSong = -1;
                pendingSong = -1;
                musicPlayer.stop();
                musicPlayer.deallocate();
                musicPlayer.close();
                musicPlayer = null;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Polls whether the current player is still playing
     */
    private static boolean isMusicPlaying() {
        if (musicPlayer != null) {
            if (musicPlayer.getState() == 400) // STARTED state
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Any nonzero mode becomes 0, and 0 becomes 3; the % 4 leaves the result unchanged. stopMusic
     * also clears pendingSong, so only the request made below remains.
     */
    private static void toggleMusicMode() {
        int mode = musicMode;
        mode = (mode == 0) ? 3 : 0;
        mode %= 4;
        musicMode = mode;

        // if closing music, stop playing immediately
        stopMusic();

        // if music is switched on, request the track for the current scene
        if (mode != 0) {
            if (gameState == 5) requestMusic(0);
            if (gameState == 9) requestMusic(5);
        }
    }

    /**
     * Stores the scene being left in focusIndex and zeroes subState, menuCursor and sceneTicks.
     * loadStage uses menuCursor as its step counter and focusIndex to tell a start-up load from a
     * later one, so any other value for either must be set after this call.
     */
    static void setScene(int state) {
        resetPointer();
        focusIndex = gameState;
        gameState = state;

        subState = 0;

        menuCursor = 0;
        sceneTicks = 0;

        if (graphics != null) {
            resetHud();
        }
    }

    /**
     * Unlike setScene, leaves focusIndex and the per-scene counters unchanged.
     */
    private static void enterScene(int state) {
        resetPointer();

        gameState = state;

        if (graphics != null) {
            resetHud();
        }
    }

    /**
     * Runs one frame of the current scene. soundOn is read before the switch and cleared
     * afterwards only if it was already set then and no ending is pending, so a flag raised during
     * this frame lasts until the next one.
     */
    private static void updateScene() {
        boolean soundOnAtStart = soundOn;

        switch (gameState) {
            default: {
                setScene(-1);
            } break;

            case -1: {
                saveOrLoadRecord(true);

                releaseStage();

                bucketHeads = null;

                sineTable = null;
                rng = null;

                titleSprites = null;
                backgroundGraphics = null;
                backgroundImage = null;

            } break;

            case 0: {

                SpriteSheet.initCache(4);

                for (int i = 0; i < 4; i++) {
                    SpriteSheet.initCacheSlot(i, Config.cacheSlotParams[i]);
                }

                byte[] data;
                openResource("/c");
                SpriteSheet.loadHashTable(readShortArray(5));
                menuFont = new SpriteSheet();
                data = readByteArray(1);
                menuFont.loadData(data, 0);
                data = null;
                System.gc();
                for (int i = 0; i < menuFont.paletteCount; i++) {
                    menuFont.buildImages(i, 0, -1, -1);
                }
                menuFont.release();
                menuFont.setLineSpacing(4);
                menuFont.resetCharSpacing(0);

                closeResource();

                // Bitmap font: header, char codes, then one row entry per glyph line
                InputStream fontStream = null;
                try {
                    try {
                        fontStream = "".getClass().getResourceAsStream("/FL12");
                        BitmapFont bitmapFont = SpriteSheet.bitmapFont = new BitmapFont();

                        byte[] fontBytes = new byte[fontStream.available()];
                        fontStream.read(fontBytes);

                        ByteReader reader = null;
                        try {
                            reader = new ByteReader(fontBytes);

                            // Header: glyphHeight byte, a flags byte whose bit 0 marks
                            // anti-aliasing, glyphSize int, one skipped byte, then charCount int.
                            // Fonts without anti-aliasing then carry one extra byte per character.
                            bitmapFont.glyphHeight = (byte) reader.readUnsignedByte();
                            bitmapFont.antiAliased = (0x1 & reader.readUnsignedByte()) != 0;

                            bitmapFont.glyphSize = reader.readInt();
                            // Each glyph line is one value, so glyph sizes up to 16 fit in a short
                            // and larger ones need an int.
                            bitmapFont.use16Bit = bitmapFont.glyphSize <= 16;

                            reader.readUnsignedByte();
                            int charCount = reader.readInt();

                            if (!bitmapFont.antiAliased) {
                                bitmapFont.glyphBytes = new byte[charCount];
                                for (int i = 0; i < charCount; i++) {
                                    bitmapFont.glyphBytes[i] = (byte) reader.readUnsignedByte();
                                }
                            }

                            System.out.println("" + "version=0x" + Integer.toHexString(bitmapFont.glyphHeight) + "," + "fontSize=" + bitmapFont.glyphSize + "," + "charCount=" + charCount);

                            bitmapFont.charCodes = new char[charCount];
                            for (int i = 0; i < charCount; i++) {
                                bitmapFont.charCodes[i] = reader.readChar();
                            }

                            // One row entry per glyph line; for example, 100 characters at
                            // glyphSize 12 give 1200 entries.
                            int len = charCount * bitmapFont.glyphSize;
                            if (bitmapFont.use16Bit) {
                                bitmapFont.glyphRows16 = new short[len];
                            } else {
                                bitmapFont.glyphRows32 = new int[len];
                            }

                            for (int i = 0; i < len; i++) {
                                if (bitmapFont.use16Bit) {
                                    bitmapFont.glyphRows16[i] = (short) reader.readChar();
                                } else {
                                    bitmapFont.glyphRows32[i] = reader.readInt();
                                }
                            }

                            bitmapFont.pixelBuffer = new int[(bitmapFont.glyphSize * bitmapFont.glyphSize)];
                            bitmapFont.loaded = true;

                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            reader.data = null;
                        }

                        fontStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } finally {
                    try {
                        fontStream.close();
                    } catch (Exception e) {
                    }
                }

                // load bu.png data
                try {
                    keyButtonImage = Image.createImage("/bu.png");
                } catch (IOException ex) {
                    ex.printStackTrace();
                }

                keyButtonWidth = keyButtonImage.getWidth();
                keyButtonHeight = keyButtonImage.getHeight();

                keyButtonPixels = new int[(keyButtonWidth * keyButtonHeight)];
                keyButtonImage.getRGB(keyButtonPixels, 0, keyButtonWidth, 0, 0, keyButtonWidth, keyButtonHeight);

                keyButtonIdleRgb = new int[keyButtonPixels.length];
                keyButtonPressedRgb = new int[keyButtonPixels.length];

                System.arraycopy(keyButtonPixels, 0, keyButtonIdleRgb, 0, keyButtonIdleRgb.length);
                System.arraycopy(keyButtonPixels, 0, keyButtonPressedRgb, 0, keyButtonPressedRgb.length);

                // Both copies had their alpha cleared just above, so idleAlpha and pressedAlpha are
                // always 0 here.
                // Every pixel that is not fully transparent therefore gets alpha 120 in keyButtonIdleRgb
                // and 220 in the pressed copy, and fully transparent pixels stay at 0. Example:
                // 0xFF336699 becomes 0x78336699 dim and 0xDC336699 pressed.
                for (int i = 0; i < keyButtonIdleRgb.length; i++) {
                    keyButtonIdleRgb[i] = keyButtonIdleRgb[i] & 0x00FFFFFF;
                    keyButtonPressedRgb[i] = keyButtonPressedRgb[i] & 0x00FFFFFF;

                    int idleAlpha = (keyButtonIdleRgb[i] & 0xFF000000) >>> 24;
                    int pressedAlpha = (keyButtonPressedRgb[i] & 0xFF000000) >>> 24;

                    int sourceAlpha = (keyButtonPixels[i] & 0xFF000000) >>> 24;

                    if (idleAlpha < sourceAlpha) keyButtonIdleRgb[i] = (120 + idleAlpha) << 24 | keyButtonIdleRgb[i] & 0x00FFFFFF;
                    if (pressedAlpha < sourceAlpha) keyButtonPressedRgb[i] = (idleAlpha + 220) << 24 | keyButtonPressedRgb[i] & 0x00FFFFFF;
                }

                setScene(1);

            } break;

            case 1: {
                // setScene does not reset introCounter. Scene 20 leaves it at 35, so after the
                // splash this scene runs about 15 frames before scene 2; entered directly, it runs
                // 50.
                introCounter++;
                // Step 0 spends one frame dropping the splash image. Step 1 loads the intro sheet;
                // on failure subState stays at 1, so the load is tried again next frame.
                if (subState == 0) {
                    if (splashImage != null) {
                        splashImage = null;
                    }
                    ++subState;
                    break;

                } else if (subState == 1) {
                    try {
                        SmsPurchase.init();
                        byte[] data = null;
                        openResource("/t");

                        data = readByteArray(1);
                        introSprites = new SpriteSheet();
                        introSprites.loadData(data, 0);

                        introSprites.buildImages(0, 0, -1, -1);
                        introSprites.release();
                        introScreen = new AnimationPlayer(introSprites, 120, 160);
                        closeResource();
                        ++subState;
                    } catch (Exception e) {
                        break;
                    }
                }
                ++subState;

                graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
                graphics.setColor(0xF8F8F8);
                graphics.fillRect(0, 0, SCREEN_W, SCREEN_H);
                introScreen.advance();
                introScreen.paint(graphics);

                if (introCounter >= 50) {
                    setScene(2);
                    introSprites = null;
                    introScreen = null;
                    System.gc();
                }
            }
            break;

            case 2: {
                loadStage();
            } break;

            case 3: {
                graphics.setColor(0);
                graphics.setClip(0, 0, SCREEN_W, SCREEN_H);

                graphics.setColor(0);
                graphics.fillRect(0, 0, SCREEN_W, SCREEN_H);

                menuFont.setPaletteIndex(0);
                menuFont.drawStringById(graphics, 2, 120, 110, 33);

                // The 8 bit of the frame counter flips every 8 frames, so the selected label blinks
                // 8 frames on and 8 off.
                boolean flashOn = menuCursor == 0 && (frameCounter & 8) == 0L;

                menuFont.setPaletteIndex(flashOn ? 1 : 0);
                // The label id follows the cursor: 14 with the top option selected and 12
                // otherwise. The bottom label below uses 13 and 15.
                menuFont.drawStringById(graphics, 14 - (menuCursor << 1), 120, 150, 3);
                int count = buttonSprites.getSequenceLength(0);

                if (isPointerInside(82, 130, 158, 170)) {
                    menuCursor = 0;
                    buttonSprites.drawFrame(graphics, 0, (int) frameCounter % count, 120, 150, 0, 0, 0);
                } else {
                    buttonSprites.drawGroup(graphics, 0, 120, 150, 0, 0, 0);
                }

                flashOn = menuCursor == 1 && (frameCounter & 8) == 0L;

                menuFont.setPaletteIndex(flashOn ? 1 : 0);
                menuFont.drawStringById(graphics, 13 + (menuCursor << 1), 120, 195, 3);

                if (isPointerInside(82, 175, 158, 215)) {
                    menuCursor = 1;
                    buttonSprites.drawFrame(graphics, 0, (int) frameCounter % count, 120, 195, 0, 0, 0);
                } else {
                    buttonSprites.drawGroup(graphics, 0, 120, 195, 0, 0, 0);
                }

                menuFont.setPaletteIndex(0);

                // A negative key state marks a pressed key. Keys 3 and 9 both toggle
                // between the two options.
                if (keyStates[3] < 0 || keyStates[9] < 0) // keydown
                    menuCursor ^= 1;

                // The top button turns music on but keeps a nonzero mode already chosen; the
                // bottom one turns it off. musicMode is set before requestMusic, which drops
                // requests while it is 0.
                if (consumePointerInside(82, 130, 158, 170)) {
                    if (musicMode == 0) musicMode = 1;
                    saveOrLoadRecord(true);
                    requestMusic(0);
                    setScene(4);
                } else if (consumePointerInside(82, 175, 158, 215)) {
                    musicMode = 0;
                    saveOrLoadRecord(true);
                    requestMusic(0);
                    setScene(4);
                }

                // Without key 6 or 14 the prompt stays. Either key confirms the option under the
                // cursor.
                if (keyStates[6] >= 0 && keyStates[14] >= 0) {
                    break;
                }

                if (menuCursor == 0) {
                    if (musicMode == 0) {
                        musicMode = 1;
                    }
                } else {
                    musicMode = 0;
                }

                saveOrLoadRecord(true);
                requestMusic(0);
                setScene(4);

            } break;

            case 4: {
                graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
                int sw = SCREEN_W;
                int sh = SCREEN_H;
                // Anchor 17 is HCENTER|TOP, so the 240-wide image fills the screen from x 0.
                graphics.drawImage(backgroundImage, 120, 0, 17);

                menuFont.setPaletteIndex(0);

                if ((frameCounter & 8) == 0L) {
                    menuFont.drawStringById(graphics, 3, 120, 280, 17);
                }
                // Before titleSprites is dropped, its group is drawn once more into backgroundImage
                // with palette 1, so later scenes that draw this image show that palette.
                if (keyStates[6] < 0 || consumePointerInside(0, 0, sw, sh)) {
                    nextState = -1;
                    setScene(5);
                    titleSprites.setPaletteIndex(1);
                    titleSprites.drawGroup(backgroundGraphics, 0, sw >> 1, 152, 0, 0, 0);
                    titleSprites = null;
                }
                // Called every frame; once track 0 is playing, the repeated request is ignored.
                requestMusic(0);

            } break;

            case 5: {
                updateMenu();
            } break;

            case 6: {
                updateLoadScreen();
            } break;

            case 7: {
                updateAndPaint();
            } break;

            case 8: {
                updateFrame();
            } break;

            case 9: {
                renderMenu();
            } break;

            case 10: {
                renderMapPreview();
            } break;

            case 11: {
                renderHelpPage();
            } break;

            case 12:
            case 13: {
                drawMenu();
            } break;

            case 16: {

                graphics.setColor(0);
                graphics.fillRect(0, 0, SCREEN_W, SCREEN_H);

                gameOver = false;

                // With autoAdvance set, this scene shows only a black frame and goes straight to
                // the menu.
                if (autoAdvance) {
                    setScene(5);
                    if (!isMusicPlaying()) {
                        requestMusic(0);
                    }
                    break;
                }

                if (menuFont != null) {
                    menuFont.setPaletteIndex(1);
                    menuFont.drawStringWithId(graphics, 212, 120, 160, 3, 240, false);

                    menuFont.setPaletteIndex(0);

                    menuFont.drawText(graphics, getText(220), 0, 317, 36);
                }

                if (keyStates[14] < 0) {
                    setScene(14);
                }
            } break;

            case 17: {
                shopMode = 1;
                actionType = 1;
                shopStep = -1;
                setScene(8);

            } break;

            case 20: { // splash images
                // Frames 0-14 show /mo.png, frames 15-34 show /sp.png, and at 35 the intro scene
                // starts. Each image is loaded once, when its phase begins.
                if (introCounter < 15) {
                    introCounter++;
                    if (splashImage == null) {
                        try {
                            splashImage = Image.createImage("/mo.png");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    graphics.setColor(0xffffff);
                    graphics.fillRect(0, 0, SCREEN_W, SCREEN_H);
                    graphics.drawImage(splashImage, 120, 160, 3);
                } else if (introCounter < 35) {
                    if (introCounter == 15) {
                        try {
                            splashImage = Image.createImage("/sp.png");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    graphics.setColor(0xffffff);
                    graphics.fillRect(0, 0, SCREEN_W, SCREEN_H);
                    graphics.drawImage(splashImage, 120, 160, 3);
                    introCounter++;
                } else if (introCounter <= 35) {
                    setScene(1);
                }
            } break;

            case 2008: {
                // Purchase screens swallow paint errors so that one failed frame does not stop the
                // game loop.
                try { SmsPurchase.paintSending(graphics); } catch (Exception e) {}
            } break;

            case 2010: {
                try { SmsPurchase.paintProgress(graphics); } catch (Exception e) {}
            } break;

            case 2013: {
                try { SmsPurchase.paintPayment(graphics); } catch (Exception e) {}
            } break;

            case 2014: {
                try {
                    SmsPurchase.paintConfirm(graphics);
                } catch (Exception e) {
                }
            } break;

            case 2015: {
                try {
                    SmsPurchase.paintStatus(graphics);
                } catch (Exception e) {
                }
            } break;

            case 2016: {
                try {
                    SmsPurchase.paintPurchase(graphics);
                } catch (Exception e) {}
            } break;

        }

        // Checked after the scene has run, so it overrides any scene change made this frame.
        if (pausePending) {
            pausePending = false;
            setScene(9);
        }

        if (soundOnAtStart && !missionIntroActive) {
            soundOn = false;
        }

        sceneTicks += 2;
    }

    /**
     * Does one loading step per frame, using menuCursor as the step number 0..6; steps 3 and 5
     * only advance the bar. Data already loaded is kept, so a later pass mostly redraws the bar.
     */
    private static void loadStage() {
        byte[] data;
        if (menuCursor == 0) {
            font = null;
            System.gc();

            // The 256-entry table from entry 0 of "/a" is read only once, and rng is seeded from
            // the clock at the same time.
            if (sineTable == null) {
                openResource("/a");

                seekEntry(0);

                if (sineTable != null) {
                    sineTable = null;
                }
                sineTable = new int[256];

                for (int i = 0; i < 256; i++) {
                    sineTable[i] = readInt();
                }

                closeResource();
                rng = new Random(System.currentTimeMillis());
                System.gc();
            }

            tileImageMode = 1;
            buildTileImage();

            // focusIndex below 2 means the load began from start-up scenes 0 or 1, so only then is
            // the offscreen buffer cleared.
            if (focusIndex < 2) {
                offscreen.setColor(0);
                offscreen.setClip(0, 0, SCREEN_W, SCREEN_H);
                offscreen.fillRect(0, 0, SCREEN_W, SCREEN_H);
            }

        } else if (menuCursor == 1) {

            // Actor.shortDataA doubles as the loaded flag for all these tables. "/e" must hold at
            // least 29 short, 8 int and 17 byte tables, in this fixed order.
            if (Actor.shortDataA == null) {
                openResource("/e");

                byte[][] byteTables = readByteMatrix(0);
                short[][] shortTables = readShortMatrix(1);
                int[][] intTables = readIntMatrix(2);

                closeResource();
                Actor.shortDataA = shortTables[0];
                Actor.shortDataB = shortTables[1];
                racketIncomes = shortTables[2];
                frameDataD = shortTables[3];
                extraShorts = shortTables[4];
                racketSpecs = shortTables[5];
                playerShotSpread = shortTables[6];
                reloadTimes = shortTables[7];
                tileIds = shortTables[8];
                frameDataC = shortTables[9];
                flagsA = shortTables[10];
                flagsB = shortTables[11];
                vehicleTypeSets = new short[5][];

                for (int i = 0; i < 5; i++) {
                    vehicleTypeSets[i] = shortTables[i + 12];
                }

                businessLimits = shortTables[17];
                objectTable = shortTables[18];
                npcShotSpread = shortTables[19];
                shopModeSpecs = shortTables[20];
                columnLayout = new short[6][];

                for (int i = 0; i < 6; i++) {
                    columnLayout[i] = shortTables[i + 21];
                }

                serviceOffers = shortTables[27];
                tierIncomeRates = shortTables[28];

                pedestrianThrust = intTables[0];
                wantedThresholds = intTables[1];
                despawnDistances = intTables[2];
                racketLevelCosts = intTables[3];
                mapColors = intTables[4];
                topPalette = intTables[5];
                bottomPalette = intTables[6];
                Actor.intData = intTables[7];

                weaponOdds = byteTables[0];
                attackChances = byteTables[1];
                bytesD = byteTables[2];
                clipSizes = byteTables[3];
                tierPriceFactors = byteTables[4];
                tierStaffCosts = byteTables[5];
                rollTable = byteTables[6];
                rankThresholds = byteTables[7];

                spriteResourceIds = byteTables[8];
                levelSpriteMasks = new byte[2][];
                levelSpriteMasks[0] = byteTables[9];
                levelSpriteMasks[1] = byteTables[10];
                spriteNeeded = new boolean[levelSpriteMasks[0].length];
                raceSpriteMasks = new byte[2][];
                raceSpriteMasks[0] = byteTables[11];
                raceSpriteMasks[1] = byteTables[12];

                Actor.byteData = byteTables[13];
                wantedGains = byteTables[14];
                policeWaveTimes = byteTables[15];
                policeShares = byteTables[16];

                System.gc();

            }
            // The text bank is reloaded on every pass, unlike the tables above.
            loadTextBank(2);

        } else if (menuCursor == 2) {
            // Sheets come from "/c": entry 1 holds building sprites, 3 buttons and 4 extras, with
            // the hash table in entry 5. Each sheet loads only while its field is null, and the
            // resource is reopened for each one.
            if (menuFont == null) {
                short[] resData = null;
                openResource("/c");

                resData = readShortArray(5);
                SpriteSheet.loadHashTable(resData);
                data = readByteArray(1);
                menuFont = new SpriteSheet();
                menuFont.loadData(data, 0);

                data = null;
                System.gc();
                for (int i = 0; i < menuFont.paletteCount; i++) {
                    menuFont.buildImages(i, 0, -1, -1);
                }
                menuFont.release();

                menuFont.setLineSpacing(4);
                menuFont.resetCharSpacing(0);
                closeResource();
            }

            if (buttonSprites == null) {
                openResource("/c");

                data = readByteArray(3);
                buttonSprites = new SpriteSheet();
                buttonSprites.loadData(data, 0);
                data = null;
                System.gc();
                buttonSprites.buildImages(0, 0, -1, -1);
                buttonSprites.release();
                closeResource();
            }

            if (extraSprites == null) {
                openResource("/c");

                data = readByteArray(4);
                extraSprites = new SpriteSheet();
                extraSprites.loadData(data, 0);
                data = null;
                System.gc();
                extraSprites.buildImages(0, 0, -1, -1);
                extraSprites.release();
                closeResource();
            }

        } else if (menuCursor == 6) {
            loadSoundClip(0);
            closeResource();
        } else if (menuCursor == 4) {
            byte[] titleData = null;
            openResource("/b");

            openResource("/t");

            titleData = readByteArray(0);
            titleSprites = new SpriteSheet();
            titleSprites.loadData(titleData, 0);

            backgroundImage = Image.createImage(SCREEN_W, SCREEN_H);
            backgroundGraphics = backgroundImage.getGraphics();

            // At start-up (focusIndex 1) palette 0 is used and titleSprites is kept, so the title
            // scene can redraw it with palette 1 when left. Other loads draw with palette 1 and
            // drop the sheet.
            if (focusIndex == 1) {
                titleSprites.setPaletteIndex(0);
            } else {
                titleSprites.setPaletteIndex(1);
            }
            titleSprites.drawGroup(backgroundGraphics, 0, 240 >> 1, 152, 0, 0, 0);

            if (focusIndex != 1) {
                titleSprites = null;
            }

            closeResource();
        }

        int progress;

        // At start-up the bar spans all steps: step 0 gives 0, step 3 gives 120 and step 6 gives
        // 240. Other loads begin near the end: step 0 gives 205 and step 6 gives 246.
        if (focusIndex == 1) {
            progress = menuCursor * 240 / 6;
        } else {
            progress = (30 + menuCursor) * 240 / 35;
        }

        drawLoadingBar(progress);

        ++menuCursor;

        System.gc();

        // Reached after step 6. At start-up the saved record is read and the sound prompt follows.
        // menuCursor is set to 1 after setScene, which would otherwise zero it, so the prompt
        // opens on the bottom option.
        if (menuCursor >= 7) {
            if (focusIndex < 2) {

                saveOrLoadRecord(false);
                if (!SmsPurchase.isFromMenu) {
                    resetGameData();
                }

                setScene(3);

                menuCursor = 1;
                return;
            }
            // A later load saves the record and returns to the menu, or to scene 13 after a game
            // over. Music restarts only if none is playing.
            saveOrLoadRecord(true);

            if (gameOver) {
                setScene(13);
                return;
            }

            setScene(5);

            missionResult = 0;
            activeMission = -1;

            if (!isMusicPlaying()) {
                requestMusic(0);
            }
        }
    }

    /**
     * Shows frame 1 while the pointer is over the 50x40 box in the bottom-right corner, otherwise
     * frame 0.
     */
    static void drawButton(Graphics graphics) {
        if (isPointerInside(190, 280, SCREEN_W, SCREEN_H)) {
            buttonSprites.drawFrame(graphics, 1, 1, 190, 280, 0, 0, 0);
            return;
        }
        buttonSprites.drawFrame(graphics, 1, 0, 190, 280, 0, 0, 0);
    }

    /**
     * subState selects the menu page: 0 is a transition, 1 the main list, 2 options, 5 acts on
     * the chosen row, and 6 is a two-button confirmation.
     */
    private static void renderMenu() {
        // soundOn asks for one darkening pass of alternating black lines over the last frame, and
        // is then cleared.
        if (soundOn) {
            prepareFullRedraw();
            graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
            graphics.setColor(0);

            // Scanline overlay over the whole screen
            for (int y = 0; y < SCREEN_H; y += 2) {
                graphics.drawLine(0, y, SCREEN_W, y);
            }

            soundOn = false;
        }

        // The main list starts lower, at 120; the other pages start at 102.
        int btnY = GameEngine.subState == 1 ? 120 : 102;
        int hasHeader = 1;

        if ((GameEngine.subState != 0) && (GameEngine.subState != 5)) {
            int item = 0;

            if (GameEngine.subState == 6) {
                item++;
            } else {
                if (GameEngine.subState == 1) {
                    hasHeader = 0;
                }

                if (GameEngine.subState == 2) {
                    item++;
                }
            }

            // Offsets use integer halves of a 45-pixel row. For subState 2, item 1 moves btnY
            // from 102 to 124 and ends the panel at 277 - 22 = 255, a height of 153.
            btnY += item * 45 / 2;
            int btnY2 = 277 - item * 45 / 2;
            int panelHeight = btnY2 - 102;
            int hudBaseY = 0;

            // Without a header the panel reaches further up
            if (hasHeader == 0) {
                // The main list has no header, so its panel grows 90 pixels upwards: top at 12,
                // height 175 + 90 = 265.
                panelHeight += 90;
                hudBaseY -= 90;
            }

            graphics.setColor(82, 39, 117);
            graphics.fillRect(38, hudBaseY + 102, 202 - 38, panelHeight);
            graphics.setColor(16751382);
            graphics.fillRect(38, hudBaseY + 102, 202 - 38, 45);
            graphics.setColor(16777215);
            graphics.drawRect(38, hudBaseY + 102, 202 - 38, panelHeight);
            hudBaseY += 45;
            graphics.drawLine(38, hudBaseY + 102, 202, hudBaseY + 102);
            btnY++;
            graphics.setColor(0);
            // Blanks the 33-pixel strip below CLIENT_H (287 + 33 = 320) for the soft keys.
            graphics.fillRect(0, CLIENT_H, SCREEN_W, 33);
            drawSoftKeys(43, -1, -1);
        }

        int highlightColor = 10382535;

        switch (GameEngine.subState) {
            case 0:
                GameEngine.menuCursor = 0;

                // nextState 2 routes the transition to the options page; anything else goes to the
                // main list.
                if (GameEngine.nextState == 2) {
                    GameEngine.subState = 2;
                } else {
                    GameEngine.subState = 1;
                }

                // The clip stops at CLIENT_H so the soft-key strip is not darkened.
                graphics.setClip(0, 0, SCREEN_W, CLIENT_H);
                graphics.setColor(0);

                for (int y = 0; y < SCREEN_H; y += 2) {
                    graphics.drawLine(0, y, SCREEN_W, y);
                }

                stopMusic();
                return;

            case 1: {
                font.drawStringById(graphics, 46, SCREEN_W / 2, 35, 3);

                int drawnRows = 0;

                if (isPointerInside(98, 69, 138, 90)) {
                    buttonSprites.drawFrame(graphics, 7, 1, 120, btnY - 30, 0, 0, 0);
                } else {
                    buttonSprites.drawFrame(graphics, 7, 0, 120, btnY - 30, 0, 0, 0);
                }

                if (isPointerInside(98, 242, 138, 263)) {
                    buttonSprites.drawFrame(graphics, 9, 1, 120, btnY + 90 + 30, 0, 0, 0);
                } else {
                    buttonSprites.drawFrame(graphics, 9, 0, 120, btnY + 90 + 30, 0, 0, 0);
                }

                // Rows firstVisibleRow up to visibleRowEnd-1 are shown, normally three of the eight
                // entries. drawnRows counts only drawn rows, so a skipped row leaves no gap.
                for (int k = GameEngine.firstVisibleRow; k < GameEngine.visibleRowEnd; k++) {
                    if (k == GameEngine.menuCursor) {
                        GameEngine.cursorRow = k - GameEngine.firstVisibleRow;
                        font.setPaletteIndex(0);
                        int highlightY = btnY + drawnRows * 45 - 20;
                        graphics.setColor(highlightColor);
                        graphics.fillRect(82, highlightY, 76, 40);
                    } else {
                        font.setPaletteIndex(1);
                    }

                    // Row 3 is left out while lastMessage is the same object as the literal ""; the
                    // comparison is by reference.
                    if ((k != 3) || (lastMessage != "")) {
                        int i = buttonSprites.getSequenceLength(0);

                        // Hovering a row selects it and holds key 53, and lifting the pointer
                        // inside it releases 53. A tap therefore acts like the select key.
                        if (isPointerInside(82, btnY + drawnRows * 45 - 20, 158, btnY + drawnRows * 45 + 20)) {
                            buttonSprites.drawFrame(graphics, 0, (int) frameCounter % i, 120, btnY + drawnRows * 45, 0, 0, 0);
                            GameEngine.menuCursor = k;
                            pressKey(53);
                        } else {
                            buttonSprites.drawGroup(graphics, 0, 120, btnY + drawnRows * 45, 0, 0, 0);
                        }

                        if (consumePointerInside(82, btnY + drawnRows * 45 - 20, 158, btnY + drawnRows * 45 + 20)) {
                            releaseKey(53);
                        }

                        if (k == 7) {
                            font.drawText(graphics, getText(454), 120, btnY + drawnRows * 45, 3);
                        } else {
                            font.drawText(graphics, getText(k + 14), 120, btnY + drawnRows * 45, 3);
                        }

                        drawnRows++;
                    }
                }

                if (GameEngine.menuCursor == 0) {
                    GameEngine.firstVisibleRow = 0;
                    GameEngine.visibleRowEnd = 3;
                    GameEngine.cursorRow = 0;
                }

                if ((keyStates[3] < 0) || consumePointerInside(98, 69, 138, 90)) {
                    // Moving up from row 0 wraps to row 7 and shows the last window, rows 5 to 7.
                    if ((--GameEngine.menuCursor) < 0) {
                        GameEngine.menuCursor = 7;
                    }

                    if ((GameEngine.menuCursor == 3) && (lastMessage == "")) {
                        if (GameEngine.cursorRow == 0) {
                            GameEngine.firstVisibleRow--;
                        } else if (GameEngine.cursorRow >= 2) {
                            GameEngine.menuCursor--;
                        }
                    }

                    if ((GameEngine.cursorRow == 0) && (GameEngine.visibleRowEnd > 0)) {
                        GameEngine.firstVisibleRow--;
                        GameEngine.visibleRowEnd--;
                    }

                    if (GameEngine.menuCursor == 7) {
                        GameEngine.firstVisibleRow = 5;
                        GameEngine.visibleRowEnd = 8;
                        GameEngine.cursorRow = 0;
                    }
                }

                if ((keyStates[9] < 0) || consumePointerInside(98, 242, 138, 263)) {
                    // Pre-increment then modulo, so row 7 wraps to 0 and the window resets.
                    GameEngine.menuCursor = (++GameEngine.menuCursor) % 8;

                    if ((GameEngine.menuCursor == 3) && (lastMessage == "")) {
                        if (GameEngine.cursorRow != 0) {
                            GameEngine.visibleRowEnd++;
                        } else if (GameEngine.cursorRow < 2) {
                            GameEngine.menuCursor++;
                        }
                    }

                    if ((GameEngine.menuCursor == 6) && (lastMessage == "")) {
                        GameEngine.firstVisibleRow++;
                    }

                    if ((GameEngine.cursorRow >= 2) && (GameEngine.visibleRowEnd < 8)) {
                        GameEngine.firstVisibleRow++;
                        GameEngine.visibleRowEnd++;
                    }

                    if (GameEngine.menuCursor == 0) {
                        GameEngine.firstVisibleRow = 0;
                        GameEngine.visibleRowEnd = 3;
                        GameEngine.cursorRow = 0;
                    }
                }

                // Key slot 13 or a tap in the lower-right soft-key area leaves the menu by acting
                // on row 0.
                if ((keyStates[13] < 0) || consumePointerInside(190, 280, SCREEN_W, SCREEN_H)) {
                    GameEngine.menuCursor = 0;
                    GameEngine.subState = 5;
                }

                // The select keys hand the current row to subState 5.
                if ((keyStates[6] < 0) || (keyStates[14] < 0)) {
                    GameEngine.subState = 5;
                }
                return;
            }

            case 2: {
                font.drawText(graphics, getText(16), SCREEN_W / 2, btnY, 3);

                int drawnRows = 0;
                for (int k = 0; k < 3; k++) {
                    int lineY = btnY + (drawnRows + 1) * 45 + 5;

                    // The row with k == 2 is never drawn and the cursor keys step over it, so only
                    // rows 0 and 1 can be chosen.
                    if (k != 2) {
                        if (k == GameEngine.menuCursor) {
                            font.setPaletteIndex(0);
                            graphics.setColor(highlightColor);
                            graphics.fillRect(82, lineY - 20, 76, 40);
                        } else {
                            font.setPaletteIndex(1);
                        }

                        String optionStr = "";

                        switch (k) {
                            case 0:
                                optionStr = getText(GameEngine.musicMode == 0 ? 37 : 9);
                                break;

                            case 1:
                                optionStr = getText(100 - vibrationSetting);
                                break;

                            case 2:
                                optionStr = getText(42 - difficulty);
                                break;
                        }

                        int i = buttonSprites.getSequenceLength(0);

                        if (isPointerInside(82, lineY - 20, 158, lineY + 20)) {
                            GameEngine.menuCursor = k;
                            pressKey(53);
                            buttonSprites.drawFrame(graphics, 0, (int) frameCounter % i, 120, lineY, 0, 0, 0);
                        } else {
                            buttonSprites.drawGroup(graphics, 0, 120, lineY, 0, 0, 0);
                        }

                        if (consumePointerInside(82, lineY - 20, 158, lineY + 20)) {
                            releaseKey(53);
                        }

                        font.drawText(graphics, new StringBuffer().append(getText(k + 34)).append(optionStr).toString(), SCREEN_W / 2,
                                lineY, 3);
                        drawnRows++;
                    }
                }

                if (keyStates[3] < 0) {
                    if ((--GameEngine.menuCursor) < 0) {
                        GameEngine.menuCursor = 2;
                    }

                    if (GameEngine.menuCursor == 2) {
                        GameEngine.menuCursor--;
                    }
                }

                if (keyStates[9] < 0) {
                    GameEngine.menuCursor = (++GameEngine.menuCursor) % 3;

                    if (GameEngine.menuCursor == 2) {
                        GameEngine.menuCursor = (++GameEngine.menuCursor) % 3;
                    }
                }

                if ((keyStates[6] < 0) || (keyStates[14] < 0)) {
                    switch (GameEngine.menuCursor) {
                        case 0:
                            toggleMusicMode();
                            break;

                        case 1:
                            // Both settings flip between 0 and 1.
                            vibrationSetting = (byte) (1 - vibrationSetting);
                            vibrateIfEnabled(200);
                            break;

                        case 2:
                            difficulty = (byte) (1 - difficulty);
                            break;
                    }
                }

                // Back returns to the main list through a fresh overlay pass.
                if ((keyStates[13] < 0) || consumePointerInside(190, 280, SCREEN_W, SCREEN_H)) {
                    GameEngine.subState = 1;
                    GameEngine.menuCursor = 0;
                    GameEngine.nextState = -1;
                    GameEngine.soundOn = true;
                    stopMusic();
                }
                return;
            }

            case 5: {
                // Row 0 resumes the scene in focusIndex and row 1 shows the loading screen and
                // enters scene 10. Row 2 opens options, row 3 the help page, and rows 5 and 6 the
                // confirmation, with nextState 6 or -1.
                switch (GameEngine.menuCursor) {
                    case 0:
                        dirtyFlags |= 255;
                        setCameraPosition(GameEngine.cameraPosX, GameEngine.cameraPosY);
                        setScene(GameEngine.focusIndex);
                        font.setPaletteIndex(1);

                        if (racing && (missionResult == 0) && (countdown > 0) && (countdown < 4000)) {
                            soundOn = true;
                        }

                        if (queuedTrack != -1) {
                            requestMusic(queuedTrack);
                            queuedTrack = -1;
                        }
                        return;

                    case 1:
                        graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, SCREEN_W, SCREEN_H);
                        drawSkyGradient(152, 168);
                        font.drawStringById(graphics, 0, SCREEN_W / 2, SCREEN_H / 2, 3);
                        enterScene(10);
                        GameEngine.subState = 0;
                        GameEngine.menuCursor = 0;
                        return;

                    case 2:
                        GameEngine.subState = 0;
                        GameEngine.nextState = 2;
                        GameEngine.soundOn = true;
                        return;

                    case 3:
                        enterScene(11);
                        GameEngine.pageIndex = 0;
                        return;

                    case 4:
                        enterScene(12);
                        GameEngine.subState = 0;
                        return;

                    case 5:
                        GameEngine.subState = 6;
                        GameEngine.nextState = 6;
                        GameEngine.menuCursor = 1;
                        GameEngine.soundOn = true;
                        return;

                    case 6:
                        GameEngine.subState = 6;
                        GameEngine.nextState = -1;
                        GameEngine.menuCursor = 1;
                        GameEngine.soundOn = true;
                        return;

                    case 7:
                        enterScene(17);
                        GameEngine.subState = 0;
                        GameEngine.soundOn = true;
                        return;
                }
                return;
            }

            case 6: {
                int promptY = btnY - 10;

                if (GameEngine.nextState == -1) {
                    font.setPaletteIndex(1);
                    font.drawStringById(graphics, 20, SCREEN_W / 2, promptY, 3);
                } else {
                    font.setPaletteIndex(1);
                    font.drawStringById(graphics, 21, SCREEN_W / 2, promptY, 3);
                }

                font.setPaletteIndex(1);
                font.drawStringById(graphics, 48, SCREEN_W / 2, promptY + 20, 3);
                int i = buttonSprites.getSequenceLength(0);

                if (isPointerInside(82, promptY + 67 - 20, 158, promptY + 67 + 20)) {
                    GameEngine.menuCursor = 0;
                    buttonSprites.drawFrame(graphics, 0, (int) frameCounter % i, 120, promptY + 67, 0, 0, 0);
                } else {
                    buttonSprites.drawGroup(graphics, 0, 120, promptY + 67, 0, 0, 0);
                }

                if (consumePointerInside(82, promptY + 67 - 20, 158, promptY + 67 + 20)) {
                    pressKey(53);
                    releaseKey(53);
                }

                font.setPaletteIndex(GameEngine.menuCursor);
                // Text ids swap with the cursor: cursor 0 shows 101 above and 100 below, cursor 1
                // shows 99 above and 102 below. The button under the cursor uses palette 0.
                font.drawStringById(graphics, 101 - (GameEngine.menuCursor << 1), 120, promptY + 67, 3);

                if (isPointerInside(82, promptY + 112 - 20, 158, promptY + 112 + 20)) {
                    GameEngine.menuCursor = 1;
                    buttonSprites.drawFrame(graphics, 0, (int) frameCounter % i, 120, promptY + 112, 0, 0, 0);
                } else {
                    buttonSprites.drawGroup(graphics, 0, 120, promptY + 112, 0, 0, 0);
                }

                if (consumePointerInside(82, promptY + 112 - 20, 158, promptY + 112 + 20)) {
                    pressKey(53);
                    releaseKey(53);
                }

                font.setPaletteIndex(GameEngine.menuCursor ^ 1);
                font.drawStringById(graphics, 100 + (GameEngine.menuCursor << 1), 120, promptY + 112, 3);

                if ((keyStates[3] < 0) || (keyStates[9] < 0)) {
                    GameEngine.menuCursor ^= 1;
                }

                if ((keyStates[6] < 0) || (keyStates[14] < 0)) {
                    // Confirming with nextState -1 calls saveOrLoadRecord(true) first. Either way,
                    // setScene gets the stored nextState, which is then set to 2.
                    if (GameEngine.menuCursor == 0) {
                        if (GameEngine.nextState == -1) {
                            saveOrLoadRecord(true);
                        }

                        setScene(GameEngine.nextState);
                        GameEngine.nextState = 2;
                        queuedTrack = -1;
                    } else {
                        GameEngine.subState = 0;
                        GameEngine.nextState = -1;
                        GameEngine.soundOn = true;
                    }
                }

                if ((keyStates[13] < 0) || consumePointerInside(190, 280, SCREEN_W, SCREEN_H)) {
                    GameEngine.subState = 0;
                    GameEngine.nextState = -1;
                }
                return;
            }
        }
    }

    private static void renderHelpPage() {
        graphics.setColor(0);
        graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
        graphics.fillRect(0, 0, SCREEN_W, SCREEN_H);
        font.setPaletteIndex(3);
        font.drawText(graphics, getText(17), SCREEN_W / 2, 10, 3);

        // Help text shows 12 wrapped lines per page, starting at line pageIndex*12.
        if (activeMission >= 0) {
            font.drawStringById(graphics, 264 + activeMission, SCREEN_W / 2, 30, 3);
        }

        font.setPaletteIndex(1);
        font.drawTextLines(graphics, lastMessage, SCREEN_W / 2, 160, 3, 240, pageIndex * 12,
                (pageIndex + 1) * 12, false);

        // Find the last non-empty line of the wrapped text. The scan starts at entry 49 and stops
        // at line 0, as an empty text (wiped by resetMissions) has no line of non-zero width.
        int i = 50;
        while (i > 1 && SpriteSheet.lineWidths[i - 1] == 0) {
            i--;
        }

        // If the last non-empty line is at index 30, i is 31 and (31 - 1) / 12 = 2, so pages run 0
        // to 2.
        boolean hasMorePages = (pageIndex < ((i - 1) / 12));

        if (hasMorePages) {
            drawSoftKeys(43, 44, -1);
        } else {
            drawSoftKeys(43, -1, -1);
        }

        if ((keyStates[13] < 0) || consumePointerInside(190, 280, SCREEN_W, SCREEN_H)) {
            dirtyFlags |= 49;
            soundOn = true;
            enterScene(9);
            menuCursor = 0;
            subState = 1;
        }

        if ((keyStates[6] < 0) && (pageIndex < ((i - 1) / 12))) {
            pageIndex++;
        }
    }

    private static void renderMapPreview() {
        if (subState == 1) {
            if (dirtyFlags != 0) {
                graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
                graphics.setColor(8701183);
                graphics.fillRect(0, 0, SCREEN_W, SCREEN_H);
                // Centres the scaled map horizontally; a map 200 pixels wide gives mapPreviewX = 20 + 2
                // = 22.
                mapPreviewX = (SCREEN_W - (mapColumns * roomTileCols * mapTileWidth >> 8)) / 2 + 2;
                mapOffsetY = 0;
                graphics.setColor(8701183);
                graphics.fillRect(mapPreviewX, 0, SCREEN_W - (mapPreviewX << 1), SCREEN_H);
                Graphics g = graphics;
                int tilesPerRow = 270 / roomTileCols;
                int tileW = mapTileWidth * roomTileCols >> 8;
                int tileH = mapTileHeight * roomTileRows >> 8;

                for (int x = 0; x < mapColumns; x++) {
                    for (int y = 0; y < mapRows; y++) {
                        // Only the low five bits of a map cell pick a tile, so tile indices run
                        // 0..31.
                        int t = roomMap[x + (y * mapColumns)] & 31;
                        g.drawRegion(tileImage, (t % tilesPerRow) * tileW, (t / tilesPerRow) * tileH,
                                tileW, tileH, 0, mapPreviewX + x * tileW, 0 + y * tileH, 20);
                    }
                }

                drawMapMarkers();
                drawMissionPointers();
                graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
                font.setPaletteIndex(3);
                font.drawText(graphics, getText(237), 111, 258, 36);
                graphics.setColor(16744448);
                graphics.fillRect(100, 264, 8, 8);
                graphics.setColor(0);
                graphics.drawRect(99, 263, 9, 9);
                font.drawText(graphics, getText(239), 111, 272, 36);
                graphics.setColor(41215);
                graphics.fillRect(100, 278, 8, 8);
                graphics.setColor(0);
                graphics.drawRect(99, 277, 9, 9);
                font.drawText(graphics, getText(238), 111, 286, 36);
                graphics.setColor(16711935);
                graphics.fillRect(100, 292, 8, 8);
                graphics.setColor(0);
                graphics.drawRect(99, 291, 9, 9);
                font.drawText(graphics, getText(241), 111, 300, 36);
                graphics.setColor(16776960);
                graphics.fillRect(100, 306, 8, 8);
                graphics.setColor(0);
                graphics.drawRect(99, 305, 9, 9);
                font.drawText(graphics, getText(240), 111, 314, 36);
                // -65281 is ~0xFF00, so this clears bits 8 to 15 and keeps every other bit.
                dirtyFlags &= -65281;
            }

            graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
            // Player position split into 18-unit tiles and the remainder inside the tile
            int tx = ((player.posX >> 8) >> 8) / 18;
            int pixX = (player.posX >> 8) - (tx * 18 << 8);
            int ty = ((player.posY >> 8) >> 8) / 18;
            int pixY = (player.posY >> 8) - (ty * 18 << 8);

            int dotX = mapPreviewX + tx * mapTileWidth + ((pixX * mapTileWidth / 18) >> 8) - 2;
            int dotY = 0 + ty * mapTileHeight + ((pixY * mapTileHeight / 18) >> 8) - 2;

            // A triangle wave on the frame counter pulses the red dot between 126 and 254; frame 0
            // gives 127 + 126 = 253.
            int v = Math.abs(((int) frameCounter * 6 & 0xFF) - 127) + 126;
            graphics.setColor(v, 0, 0);
            graphics.fillRect(dotX, dotY, 5, 5);
            graphics.fillRect(100, 250, 8, 8);
            graphics.setColor(0);
            graphics.drawRect(99, 249, 9, 9);
            drawSoftKeys(43, -1, -1);
            font.setPaletteIndex(3);
            font.drawText(graphics, getText(15), 10, 252, 3);

            // Stays on the map until key slot 13 is down or the lower-right soft-key area is
            // tapped.
            if ((keyStates[13] >= 0) && !consumePointerInside(190, 280, SCREEN_W, SCREEN_H)) {
                return;
            }

            tileImageMode = 1;
            lastTileX = -1;
            lastTileY = -1;
            updateCameraTarget();
            dirtyFlags = 49;
            soundOn = true;
            enterScene(9);
            menuCursor = 0;
            subState = 1;
        } else {
            tileImageMode = 22;
            graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
            graphics.setColor(0);
            graphics.fillRect(0, 0, SCREEN_W, SCREEN_H);
            drawSkyGradient(152, 168);
            font.drawStringById(graphics, 0, SCREEN_W / 2, SCREEN_H / 2, 3);

            // While subState is not 1, menuCursor counts build steps, one per frame. Step 0 sizes
            // the cells, step N draws tile N-1, and the step after the last tile switches to the
            // finished map.
            if (menuCursor == 0) {
                // Cell sizes are 8.8 fixed point, capped at 256 (1:1). For example,
                // 480 tile columns across the map give 240*256/480 = 128, which is half size.
                mapTileWidth = 240 * 256 / (mapColumns * roomTileCols);
                mapTileHeight = SCREEN_H * 196 / (mapRows * roomTileRows);

                if (mapTileWidth > 256) {
                    mapTileWidth = 256;
                }

                if (mapTileHeight > 256) {
                    mapTileHeight = 256;
                }
                lastTileX = -1;
                lastTileY = -1;
            } else if (menuCursor <= (roomTiles.length / roomTileCount)) {
                // Render one tile image per frame from 2-bit packed pixels
                int i = menuCursor - 1;
                // Tiles sit 270/roomTileCols to a row. The finished-map draw uses the same layout to
                // find each tile, so both must change together.
                int cellsPerRow = 270 / roomTileCols;
                int startX = (i % cellsPerRow) * (roomTileCols * mapTileWidth >> 8);
                int startY = (i / cellsPerRow) * (roomTileRows * mapTileHeight >> 8);

                for (int pixelCol = 0; pixelCol < roomTileCols; pixelCol++) {
                    int ty = startY;
                    for (int pixelRow = 0; pixelRow < roomTileRows; pixelRow++) {
                        int id = (i * roomTileCount + pixelCol + (pixelRow * roomTileCols));
                        // Four 2-bit pixels are packed per byte, the first in the top bits: id&3
                        // of 0 shifts by 6 and of 3 by 0. The 2-bit value picks one of four
                        // colours from mapColors.
                        int r = 3 - (id & 3) << 1;
                        int v = (tileFlags[id / 4] >> r) & 3;
                        offscreen.setColor(mapColors[v]);
                        offscreen.fillRect(startX + pixelCol * mapTileWidth / 256, ty
                                + (pixelRow * mapTileHeight / 256), 1, 1);
                    }
                }
            } else {
                builtImageMode = tileImageMode;
                subState = 1;
                dirtyFlags = 255;
            }

            menuCursor++;
        }
    }

    private static void vibrateIfEnabled(int ms) {
        // Vibration works only while vibrationSetting is 1. The options page flips it between 0 and 1
        // and vibrates on the change, so the buzz is felt only when it is switched on.
        if (vibrationSetting != 1) {
            return;
        }

        if ((gameState == 7) && (playerWasted || playerBusted)) {
            return;
        }

        // A failing vibrate call is caught, and only a note is kept in debugMessage.
        try {
            Display.getDisplay(GloftGAN2.instance).vibrate(200);
        } catch (Exception ex) {
            String msg = "vib error";

            debugMessage = msg;
        }
    }

    GameEngine() {
        keyStates = new byte[15];
        keyHeld = new byte[15];

        // keyDirections must already exist with at least 11 entries; every slot not assigned below stays
        // -1.
        for (int i = 0; i < keyDirections.length; i++) {
            keyDirections[i] = -1;
        }

        keyDirections[7] = 0;
        keyDirections[5] = 8;
        keyDirections[3] = 4;
        keyDirections[9] = 12;
        keyDirections[4] = 2;
        keyDirections[2] = 6;
        keyDirections[8] = 10;
        keyDirections[10] = 14;
        setScene(0);
        focusIndex = -1;
        nextState = -1;
        SpriteSheet.scratchPixels = new int[4100];

        Display.getDisplay(GloftGAN2.instance).setCurrent(this);

        // The game thread starts last, after the key tables and scene are set and the canvas is
        // current.
        new Thread(this).start();
    }

    public final void refreshDisplay() {
        // After suspend, the canvas is made current again before repainting.
        if (repaintPaused) {
            repaintPaused = false;

            Display.getDisplay(GloftGAN2.instance).setCurrent(this);
        }

        repaint();
    }

    public static void suspend() {
        repaintPaused = true;
    }

    public static void exitGame() {
        gameState = -1;
        // Ending the run loop this way leads to destroyApp once the current frame finishes.
        Display.getDisplay(GloftGAN2.instance).setCurrent(null);
    }

    public final void hideNotify() {
        clearKeys();
        hidden = true;
        stopMusic();

        // In gameState 3, or with the confirmation page (subState 6) open outside state 14, the
        // cursor is put on option 1.
        if ((gameState != 3) && ((gameState == 14) || (subState != 6))) {
            if (racing && (missionResult < 0)) {
                menuCursor = 0;
            }
        } else {
            menuCursor = 1;
        }

        if (!racing || (countdown > 0) || (countA <= 80) || (missionResult >= 0)) {
            if ((racing && (missionResult == 0) && (countdown > 0) && (countdown < 4000))) {
                soundOn = true;
                pausePending = true;
            } else if ((gameState == 7) && !cutsceneActive && !waitingForContinue && !bossAlive) {
                soundOn = true;

                if (!alertShown && !playerWasted && !playerBusted && (missionResult == 0)
                        && (((message == "") && (choicePrompt == "")) || (missionResult != 0) || (countA <= 1))) {
                    pausePending = true;
                }
            } else if (gameState == 9) {
                soundOn = true;
            } else if (gameState == 8) {
                // 983040 is 0xF0000 (bits 16 to 19) and 65280 is 0xFF00 (bits 8 to 15). These
                // assignments replace the dirty bits rather than adding to them.
                dirtyFlags = 983040;
                focusPane = 1;
            } else if (gameState == 10) {
                dirtyFlags = 65280;
            } else if ((gameState == 5) || (gameState == 14)) {
                dirtyFlags = 1;
            }
        }

        if (bossAlive) {
            soundOn = true;

            if (((shopMode == 2) && (businessData[doorSlot * 10 + 5] == -1)) || ((shopMode == 3) && !insurancePaid)) {
                menuCursor = 1;
            }
        }

        if ((gameState == 8) && (shopStep == 11)) {
            focusPane = 1;
        }

        // Any case that set soundOn forces the low eight dirty bits, 255.
        if (soundOn) {
            dirtyFlags = 255;
        }
    }

    public final void showNotify() {
        hidden = false;
    }

    public final void run() {
        try {
            setCommandListener(null);
            setFullScreenMode(true);

            isRunning = true;

            // The loop ends once gameState drops below 0, set by exitGame or by any exception; the
            // MIDlet is then destroyed.
            while (gameState >= 0) {
                Thread.yield();

                if (!hidden) {
                    clockMillis = System.currentTimeMillis();

                    repaint();
                    Thread.yield();

                    serviceRepaints();

                    // Frame pacing, skipped while gameState is 2
                    if (gameState != 2) {
                        // Busy-waits with yields until TARGET_FRAME_MS (66 ms, about 15 frames a
                        // second) has passed since the frame began. In gameState 2, frames run
                        // unthrottled.
                        long waitedMs;

                        do {
                            long tickDeltaMs = System.currentTimeMillis() - clockMillis;

                            Thread.yield();

                            // A negative delta means the system clock went back; leaving the wait
                            // avoids stalling until it catches up.
                            if (tickDeltaMs < 0L) {
                                break;
                            }

                            waitedMs = tickDeltaMs;
                        } while (waitedMs < TARGET_FRAME_MS);
                    }
                }
            }
        } catch (Exception ex) {
            gameState = -1;
        }

        GloftGAN2.instance.destroyApp(true);
    }

    /**
     * Runs one frame. It draws the scene, starts any queued music, overlays the debug line, and
     * then advances the key counters, so the next frame sees this frame's presses and releases.
     */
    public final void paint(Graphics g) {
        // Guards against re-entry. Every early return clears painting again, so the next call is
        // not blocked.
        if (painting) {
            return;
        }
        painting=true;
        if (!isRunning) {
            painting=false;
            return;
        }
        // While hidden or not running, neither the frame counter nor the key counters advance.
        if (hidden) {
            painting=false;
            return;
        }
        frameCounter++;
        try{
            graphics=g;
            updateScene();
            // Music queued in queuedTrack waits while an exit is pending or gameState is 9 to
            // 12. It stays queued and is retried on a later frame.
            if (queuedTrack != -1 && !pausePending && gameState != 9 && gameState != 10 && gameState != 11 && gameState != 12) {
                requestMusic(queuedTrack);
                queuedTrack=-1;
            }
            resumePendingMusic();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        if (debugMessage != null && debugMessage.length() > 0) {
            g.setClip(0, 0, getWidth(), getHeight());
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, getWidth(), g.getFont().getHeight());
            g.setColor(255, 255, 255);
            // Anchor 20 is TOP|LEFT, so the text sits inside the strip filled above.
            g.drawString(debugMessage, 1, 0, 20);
        }

        // A positive count means the key is held; a negative count marks a release seen once.
        justPressedKey=-1;
        // keyStates gets each value before it advances: 1 on the first frame of a hold, then 2, 3
        // and so on up to 126. After a release it holds the negative count for exactly one frame.
        for (int i=0;i<15;i++) {
            keyStates[i]=keyHeld[i];
            if (keyHeld[i] != 0) {
                if (keyHeld[i] < 0) {
                    keyHeld[i]=0;
                    continue;
                }
                // Capped at 126 so both the count and its negation fit in a byte.
                if (keyHeld[i] >= 126) continue;
                if (keyHeld[i] == 1) {
                    justPressedKey=i;
                }
                keyHeld[i]=(byte)(keyHeld[i] + 1);
                // Slots 13 and 14 (key codes -22 and -21) become a release after their first
                // frame, so holding them counts as a single tap.
                if (i < 13) continue;
                keyHeld[i]=(byte)(-keyHeld[i]);
            }
        }
        painting=false;
    }

    /**
     * Draws up to three soft-key buttons in the bottom 40 pixels of the 240x320 screen; -1 leaves
     * a button out. A tap on an area is fed in as the key code that keyToIndex maps to slot 14, 6
     * or 13.
     */
    private static void drawSoftKeys(int rightKey, int centerKey, int leftKey) {
        graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
        font.setPaletteIndex(1);
        font.setLineSpacing(5);
        if (leftKey != -1) {
            if (isPointerInside(0, 280, 50, SCREEN_H)) {
                buttonSprites.drawFrame(graphics, 12, 1, 0, 280, 0, 0, 0);
                // The label moves one pixel right and down while the area is touched.
                font.drawStringById(graphics, leftKey, 26, 301, 3);
            } else {
                buttonSprites.drawFrame(graphics, 12, 0, 0, 280, 0, 0, 0);
                font.drawStringById(graphics, leftKey, 25, 300, 3);
            }
            if (consumePointerInside(0, 280, 50, SCREEN_H)) {
                pressKey(-21);
                releaseKey(-21);
            }
        }
        // The centre button is never shown in gameState 8.
        if (gameState != 8 && centerKey != -1) {
            if (isPointerInside(95, 280, 145, SCREEN_H)) {
                buttonSprites.drawFrame(graphics, 12, 1, 95, 280, 0, 0, 0);
                font.drawStringById(graphics, centerKey, 120, 301, 3);
            } else {
                buttonSprites.drawFrame(graphics, 12, 0, 95, 280, 0, 0, 0);
                font.drawStringById(graphics, centerKey, 120, 300, 3);
            }
            if (consumePointerInside(95, 280, 145, SCREEN_H)) {
                pressKey(53);
                releaseKey(53);
            }
        }
        if (rightKey != -1) {
            // Label 43 is drawn by drawButton instead of the plain frame.
            if (rightKey == 43) {
                drawButton(graphics);
            } else if (isPointerInside(190, 280, SCREEN_W, SCREEN_H)) {
                buttonSprites.drawFrame(graphics, 12, 1, 190, 280, 0, 0, 0);
                font.drawStringById(graphics, rightKey, 216, 301, 3);
            } else {
                buttonSprites.drawFrame(graphics, 12, 0, 190, 280, 0, 0, 0);
                font.drawStringById(graphics, rightKey, 215, 300, 3);
            }
            if (consumePointerInside(190, 280, SCREEN_W, SCREEN_H)) {
                pressKey(-22);
                releaseKey(-22);
            }
        }
    }

    /**
     * A press while the slot is already held is ignored. A release that paint has not yet reported
     * is dropped, and the slot restarts at 1.
     */
    protected final void keyPressed(int key) {
        int idx=keyToIndex(key);
        if (keyHeld[idx] > 0) {
            return;
        }
        if (keyHeld[idx] < 0) {
            keyHeld[idx]=0;
        }
        if (keyHeld[idx] < 126) {
            keyHeld[idx]=(byte)(keyHeld[idx] + 1);
        }
    }

    protected final void keyRepeated(int key) {
    }

    /**
     * Negating keeps the hold length; paint reports it for one frame and then clears the slot.
     */
    protected final void keyReleased(int key) {
        int idx=keyToIndex(key);
        if (keyHeld[idx] > 0) {
            keyHeld[idx]=(byte)(-keyHeld[idx]);
        }
    }

    /**
     * Codes -1 to -5 share slots with the digits 2, 8, 4, 6 and 5, so one slot covers both. Every
     * unlisted code lands in slot 0.
     */
    private static byte keyToIndex(int key) {
        if (key == -1) {
            return 3;
        }
        if (key == -2) {
            return 9;
        }
        if (key == -3) {
            return 5;
        }
        if (key == -4) {
            return 7;
        }
        if (key == -5) {
            return 6;
        }
        if (key == 35) {
            return 12;
        }
        if (key == 42) {
            return 11;
        }
        if (key == 48) {
            return 1;
        }
        if (key == 49) {
            return 2;
        }
        if (key == 50) {
            return 3;
        }
        if (key == 51) {
            return 4;
        }
        if (key == 52) {
            return 5;
        }
        if (key == 53) {
            return 6;
        }
        if (key == 54) {
            return 7;
        }
        if (key == 55) {
            return 8;
        }
        if (key == 56) {
            return 9;
        }
        if (key == 57) {
            return 10;
        }
        if (key == -22) {
            return 13;
        }
        if (key == -21) {
            return 14;
        }
        return 0;
    }

    private static void clearKeys() {
        for (int idx=0;idx<15;idx++) {
            keyStates[idx]=0;
            keyHeld[idx]=0;
        }
        resetPointer();
    }

    /**
     * The sub-state is kept in subState: 0 sets up the main menu, 1 is the main menu, 2 is
     * options, 5 leaves for the game and 6 is the yes/no dialog. Actions fire on a release
     * (negative keyStates) of slot 6 or slot 14.
     */
    private static void updateMenu() {
        switch (subState) {
            case 0:
                dirtyFlags=1;
                // nextState carries the item the cursor returns to. -1 means the default: item 1
                // when canContinue, else item 0.
                if (nextState == -1) {
                    menuCursor=canContinue?1:0;
                } else {
                    menuCursor=nextState;
                    nextState=-1;
                }
                subState=1;
                optionBase=4;
                optionCount=7;
                titleText=getText(11);
                cheatFlags=new boolean[11];
                for (int idx=0;idx < 11;idx++) {
                    cheatFlags[idx]=false;
                }
                cheatIndex=0;
                break;
            case 1:
                if (keyStates[6] < 0 || keyStates[14] < 0) {
                    switch (menuCursor) {
                        case 0:
                            if (!canContinue) {
                                subState=5;
                                resetGameData();
                                return;
                            }
                            // -2 marks that the dialog came from item 0, so "yes" starts a new
                            // game. With -1 (from item 6), "yes" leaves through setScene(-1).
                            nextState=-2;
                            titleText=getText(4);
                            subState=6;
                            dirtyFlags=1;
                            menuCursor=1;
                            optionBase=12;
                            optionCount=2;
                            statusText=getText(17);
                            return;
                        case 2:
                            setScene(-1);
                            return;
                        case 4:
                            setScene(12);
                            return;
                        case 5:
                            setScene(13);
                            return;
                        case 6:
                            nextState=-1;
                            titleText=getText(10);
                            subState=6;
                            menuCursor=1;
                            dirtyFlags=1;
                            optionBase=12;
                            optionCount=2;
                            statusText=getText(16);
                            return;
                        case 1:
                            // Item 1 is hidden and skipped unless canContinue, so selecting it
                            // otherwise does nothing.
                            if (!canContinue) break;
                            subState=5;
                            return;
                        case 3:
                            toggleMusicMode();
                    }
                    break;
                }
                break;
            case 2:
                if (keyStates[6] < 0 || keyStates[14] < 0) {
                    switch (menuCursor) {
                        case 0:
                            toggleMusicMode();
                            break;
                        case 1:
                            // Flips between 1 and 0. The label below shows text 13-vibrationSetting, so
                            // text 12 or 13.
                            vibrationSetting=(byte)(1-vibrationSetting);
                            vibrateIfEnabled(200);
                    }
                }
                // Leaving options needs a release of slot 13 or a tap on the right area. nextState
                // 3 puts the cursor back on the options item.
                if (keyStates[13] >= 0 && !consumePointerInside(190, 280, SCREEN_W, SCREEN_H)) break;
                System.gc();
                saveGameRecord();
                nextState=3;
                subState=0;
                return;
            case 4:
                break;
            case 5:
                // Only items 0 and 1 continue here. Sprites, images and music are dropped and
                // collected before the font is read from "/c".
                if (menuCursor != 0 && menuCursor != 1) break;
                vehicleTypeSet=0;
                returnState=-1;
                entranceIndex=-1;
                menuFont=null;
                titleSprites=null;
                backgroundGraphics=null;
                backgroundImage=null;
                stopMusic();
                unloadSoundClip(0);
                System.gc();
                setScene(6);
                openResource("/c");
                // The font is kept across visits. Only sequence 1 gets images, and the raw data is
                // released afterwards.
                if (font == null) {
                    byte[] data=readEntryBytes(0);
                    font=new SpriteSheet();
                    font.loadData(data, 0);
                    System.gc();
                    for (int idx=0;idx < font.paletteCount;idx++) {
                        if (idx == 1) {
                            font.buildImages(idx, 0, -1, -1);
                        }
                    }
                    font.release();
                }
                font.setLineSpacing(5);
                font.resetCharSpacing(0);
                closeResource();
                return;
            case 6:
                if (keyStates[6] < 0 || keyStates[14] < 0) {
                    if (menuCursor == 0) {
                        if (nextState == -1) {
                            setScene(-1);
                            return;
                        }
                        racing=false;
                        resetGameData();
                        subState=5;
                        menuCursor=0;
                        dirtyFlags=1;
                        statusText="";
                        return;
                    }
                    // "No" returns the cursor to the item that opened the dialog: 0 for a new
                    // game, 6 for exit.
                    nextState=(nextState != -1)?0:6;
                    subState=0;
                    statusText="";
                    return;
                }
                if (keyStates[13] < 0) {
                    // A release of slot 13 answers like "no".
                    nextState=nextState==-1?6:0;
                    subState=0;
                    statusText="";
                    return;
                }
                break;
            default:
                subState=1;
                titleText=getText(11);
                dirtyFlags=1;
        }
        int spare=0;
        graphics.drawImage(backgroundImage,120,0,17);
        int dialogShown=0;
        if (subState == 6) {
            dialogShown=1;
        }
        if (titleText != "") {
            menuFont.setPaletteIndex(2);
            menuFont.drawText(graphics,titleText,10,3,20);
        }
        if (!(statusText == null || statusText.length() == 0 || statusText.trim() == "")) {
            menuFont.setPaletteIndex(3);
            menuFont.drawText(graphics,statusText,120,140,33);
        }
        if (subState == 1) {
            if (isPointerInside(23,83,63,108)) {
                buttonSprites.drawFrame(graphics,7,1,43,108,0,0,0);
            } else {
                buttonSprites.drawFrame(graphics,7,0,43,108,0,0,0);
            }
            if (isPointerInside(23,255,63,280)) {
                buttonSprites.drawFrame(graphics,9,1,43,255,0,0,0);
            } else {
                buttonSprites.drawFrame(graphics,9,0,43,255,0,0,0);
            }
        }
        // In the main menu, item 2 is hidden while autoAdvance is set, and item 1 while
        // canContinue is not. Later items move up one row per hidden item; with both hidden,
        // item 3 draws on row 1.
        for (int idx=0;idx < optionCount;idx++) {
            int row=idx;
            if (autoAdvance && subState == 1) {
                if (row == 2) {
                    continue;
                }
                if (row > 2) {
                    row--;
                }
            }
            if (!canContinue && subState == 1) {
                if (row == 1) {
                    continue;
                }
                if (row > 1) {
                    row--;
                }
            }
            if (idx == menuCursor) {
                int n=0;
                n=0;
                menuFont.setPaletteIndex(2);
            } else if (!autoAdvance && subState == 1 && idx == 2) {
                menuFont.setPaletteIndex(1);
            } else {
                menuFont.setPaletteIndex(3);
            }
            if (subState == 2) {
                String suffix="";
                if (idx == 0) {
                    suffix=getText(musicMode==0?22:18);
                } else if (idx == 1) {
                    suffix=getText(13-vibrationSetting);
                }
                int rowY=138+row*45;
                int sequenceLength=buttonSprites.getSequenceLength(0);
                graphics.setColor(5384053);
                graphics.fillRect(5,rowY-20,76,40);
                // Touching a button moves the cursor to it and presses key 53, which maps to slot
                // 6. Lifting inside releases it, so a tap selects like the fire key.
                if (isPointerInside(5,rowY-20,81,rowY+20)) {
                    pressKey(53);
                    menuCursor=idx;
                    // The touched button animates, showing one frame of sequence 0 per painted
                    // frame.
                    buttonSprites.drawFrame(graphics,0,(int)frameCounter%sequenceLength,43,rowY,0,0,0);
                } else {
                    buttonSprites.drawGroup(graphics,0,43,rowY,0,0,0);
                }
                if (consumePointerInside(5,rowY-20,81,rowY+20)) {
                    releaseKey(53);
                }
                menuFont.drawText(graphics,new StringBuffer().append(getText(optionBase+idx)).append(suffix).toString(),43,rowY,3);
                continue;
            }
            if (dialogShown==0) {
                int rowY;
                // Main-menu rows are 45 pixels apart, and only offsets 0 to 134 show. That gives
                // three rows, at y 138, 183 and 228.
                if ((rowY=row*45-scrollOffset) < 0 || rowY >= 135) continue;
                int sequenceLength=buttonSprites.getSequenceLength(0);
                graphics.setColor(5384053);
                graphics.fillRect(5,rowY+138-20,76,40);
                if (isPointerInside(5,rowY+138-20,81,rowY+138+20)) {
                    pressKey(53);
                    menuCursor=idx;
                    buttonSprites.drawFrame(graphics,0,(int)frameCounter%sequenceLength,43,rowY+138,0,0,0);
                } else {
                    buttonSprites.drawGroup(graphics,0,43,rowY+138,0,0,0);
                }
                if (consumePointerInside(5,rowY+138-20,81,rowY+138+20)) {
                    releaseKey(53);
                }
                if (idx == 3) {
                    String muteToggle=null;
                    String toggleValue=getText(musicMode==0?22:18);
                    menuFont.drawText(graphics,new StringBuffer().append(getText(19)).append(toggleValue).toString(),43,rowY+138,3);
                    continue;
                }
                menuFont.drawStringById(graphics,optionBase+idx,43,rowY+138,3);
                continue;
            }
            // Dialog rows are centred: row 0 at y 187, row 1 at y 232.
            int rowY=142+(row+1)*45;
            int sequenceLength=buttonSprites.getSequenceLength(0);
            graphics.setColor(5384053);
            graphics.fillRect(82,rowY-20,76,40);
            if (isPointerInside(82,rowY-20,158,rowY+20)) {
                pressKey(53);
                menuCursor=idx;
                buttonSprites.drawFrame(graphics,0,(int)frameCounter%sequenceLength,120,rowY,0,0,0);
            } else {
                buttonSprites.drawGroup(graphics,0,120,rowY,0,0,0);
            }
            if (consumePointerInside(82,rowY-20,158,rowY+20)) {
                releaseKey(53);
            }
            menuFont.drawStringById(graphics,optionBase+idx,120,rowY,3);
        }
        if (subState == 2) {
            drawButton(graphics);
        }
        menuFont.setPaletteIndex(3);
        dirtyFlags=2;
        // Up is a release of slot 3 or a tap on the upper arrow; otherwise down is slot 9 or the
        // lower arrow. The skip checks run in opposite orders so the cursor lands on neither
        // hidden item. With both hidden, down from 0 reaches 3 and up from 3 reaches 0.
        if (keyStates[3] >= 0 && !consumePointerInside(23,83,63,108)) {
            if (keyStates[9] < 0 || consumePointerInside(23,255,63,280)) {
                // Wraps around: with 7 items, down from 6 goes to 0.
                menuCursor=++menuCursor%optionCount;
                if (subState == 1 && menuCursor == 1 && !canContinue) {
                    menuCursor++;
                }
                if (autoAdvance && subState == 1 && menuCursor == 2) {
                    menuCursor++;
                }
                dirtyFlags=4;
                updateScroll();
            }
        } else {
            if (--menuCursor < 0) {
                menuCursor=optionCount-1;
            }
            if (autoAdvance && subState == 1 && menuCursor == 2) {
                menuCursor--;
            }
            if (subState == 1 && menuCursor == 1 && !canContinue) {
                menuCursor--;
            }
            dirtyFlags=4;
            updateScroll();
        }
    }

    /**
     * Keeps the cursor on the middle of the three visible rows. The first row gives offset 0 and
     * the last gives (count-3)*45. Past item 1, hidden items are first subtracted to get the
     * visible row. Example: with 7 items and both hidden, cursor 6 is visible row 4 of 5, giving
     * offset 90.
     */
    private static void updateScroll() {
        // The dialog does not scroll and keeps the current offset.
        if (subState == 6) {
            return;
        }
        if (optionCount > 3) {
            int cursor=menuCursor;
            int count=optionCount;
            if (cursor > 1) {
                if (autoAdvance && subState == 1) {
                    cursor--;
                    count--;
                }
                if (!canContinue && subState == 1) {
                    cursor--;
                    count--;
                }
            }
            if (cursor > 0 && cursor < count - 1) {
                scrollOffset=(cursor-1)*45;
            }
            if (cursor != 0) {
                if (cursor == count - 1) {
                    scrollOffset=(cursor-2)*45;
                }
                return;
            }
        }
        scrollOffset=0;
    }

    /**
     * Draws the text pages opened from the main menu, with menuCursor as the page. The page runs 0
     * to 16 in gameState 13 and 0 to 5 in gameState 12.
     */
    private static void drawMenu() {
        graphics.setClip(0,0,SCREEN_W,SCREEN_H);
        graphics.setColor(0);
        graphics.fillRect(0,0,SCREEN_W,SCREEN_H);
        // focusIndex 5 requests music 0 on every frame this runs.
        if (focusIndex == 5) {
            requestMusic(0);
        }
        switch (subState) {
            case 0:
                int yPos;
                menuCursor=0;
                subState=1;
                titleText=getText(11);
                for (yPos=0;yPos < SCREEN_H;yPos+=16) {
                    graphics.fillRect(0,yPos,SCREEN_W,16);
                }
                break;
            case 1: {
                MIDlet midlet=GloftGAN2.instance;
                String versionText=midlet.getAppProperty("MIDlet-Version");
                if(gameState ==13){
                    menuFont.setPaletteIndex(1);
                    menuFont.drawText(graphics,getText(9),120,10,3);
                    // Each page shows ten consecutive text ids starting at 31+menuCursor*10,
                    // always stopping before id 200. Page 16 therefore shows ids 191 to 199.
                    int firstId=31+(menuCursor)*10;
                    int i=firstId;
                    int endId=Math.min(firstId+10,200);
                    menuFont.setPaletteIndex(0);
                    while(i<endId){
                        menuFont.setPaletteIndex(0);
                        // Text 34 gets the MIDlet-Version property appended.
                        if(i==34){
                            menuFont.drawText(graphics,new StringBuffer().append(
                                            getText(34)).append(" ").append(versionText).toString(),
                                    120,(i-firstId+5)*15,17);
                        }else{
                            menuFont.drawStringById(graphics,i,120,(i-firstId+5)*15,17);
                        }
                        i=i+1;
                    }
                    menuFont.setPaletteIndex(1);
                    if(gameOver){
                        if(isPointerInside(0,280,50,SCREEN_H)){
                            buttonSprites.drawFrame(graphics,12,1,0,280,0,0,0);
                            menuFont.drawStringById(graphics,30,26,301,3);
                        }else{
                            buttonSprites.drawFrame(graphics,12,0,0,280,0,0,0);
                            menuFont.drawStringById(graphics,30,25,300,3);
                        }
                        if(consumePointerInside(0,280,50,SCREEN_H)){
                            pressKey(-21);
                            releaseKey(-21);
                        }
                    }else{
                        drawButton(graphics);
                    }
                }else if(focusIndex ==7){
                    font.setPaletteIndex(3);
                    font.drawText(graphics,getText(18),120,10,3);
                    // Each page has two texts: id 22+menuCursor*2 as the heading and the next id
                    // as the body.
                    int firstId=22+(menuCursor<<1);
                    font.setPaletteIndex(3);
                    font.drawStringById(graphics,firstId,120,90,3);
                    font.setPaletteIndex(1);
                    font.drawStringById(graphics,firstId+1,120,180,3);
                    font.setPaletteIndex(1);
                    drawButton(graphics);
                }else{
                    menuFont.setPaletteIndex(1);
                    menuFont.drawText(graphics,getText(8),120,10,3);
                    int firstId=200+(menuCursor<<1);
                    menuFont.setPaletteIndex(1);
                    menuFont.drawStringById(graphics,firstId,120,90,3);
                    menuFont.setPaletteIndex(0);
                    menuFont.drawStringById(graphics,firstId+1,120,180,3);
                    drawButton(graphics);
                }
                // Up (slot 3 or the top arrow) goes back a page, and down (slot 9 or the bottom
                // arrow) goes forward, clamped at the last page. With neither, the exit key ends
                // the view: slot 14 after gameOver, else slot 13 or the right area.
                if(keyStates[3]>=0 && !consumePointerInside(100,25,140,50)){
                    if(keyStates[9]>=0 && !consumePointerInside(100,270,140,295)){
                        if(gameOver && keyStates[14] < 0 || !gameOver && keyStates[13]<0
                                || consumePointerInside(190,280,SCREEN_W,SCREEN_H)){
                            subState=5;
                        }
                    } else if(gameState == 13 && menuCursor+1<17 || gameState == 12 && menuCursor+1<6){
                        menuCursor++;
                    } else{
                        if(gameState == 13){
                            menuCursor=16;
                        }
                        if(gameState ==12){
                            menuCursor=5;
                        }
                    }
                }else if(--menuCursor<0){
                    menuCursor=0;
                }
                // Each arrow is drawn only where a further page exists in that direction.
                if(menuCursor != 0){
                    if(isPointerInside(100,25,140,50)){
                        buttonSprites.drawFrame(graphics,7,1,120,50,0,0,0);
                    }else{
                        buttonSprites.drawFrame(graphics,7,0,120,50,0,0,0);
                    }
                }
                if(gameState == 13 && menuCursor <16 || gameState == 12 && menuCursor <5){
                    if(isPointerInside(100,270,140,295)){
                        buttonSprites.drawFrame(graphics,9,1,120,270,0,0,0);
                    }else{
                        buttonSprites.drawFrame(graphics,9,0,120,270,0,0,0);
                    }
                }
                ++animTick;
                return;
            }
            case 5: {
                // With focusIndex 7, leaving turns sound on and enters scene 9 instead of
                // returning to the main menu.
                if (focusIndex == 7) {
                    dirtyFlags |= 0x31;
                    soundOn=true;
                    enterScene(9);
                    menuCursor=0;
                    subState=1;
                    titleText=getText(11);
                    return;
                }
                // After gameOver, music stops and the view leads to scene 16.
                if (gameOver) {
                    stopMusic();
                    System.gc();
                    setScene(16);
                    return;
                }
                // nextState is the main-menu item restored on return: 5 in gameState 13, 4
                // otherwise. Those are the items that call setScene(13) and setScene(12).
                if (gameState == 13) {
                    nextState=5;
                } else {
                    nextState=4;
                }
                setScene(5);
                break;
            }
            default:
                break;
        }
    }

    // Runs one step of the loading sequence per call and draws the loading screen.
    private static void updateLoadScreen() {
        if (menuCursor == 0) {
            for (int slot = 0; slot < 4; slot++) {
                SpriteSheet.clearCacheSlot(slot);
                SpriteSheet.initCacheSlot(slot, Config.cacheSlotParams[slot]);
            }
            // The old back buffer is dropped and collected before the new one is allocated. This
            // keeps the two images from being held at once.
            offscreen = null;
            tileImage = null;
            System.gc();
            try {
                Thread.sleep(50L);
            } catch (Exception ignored) {}
            offscreen = (tileImage = Image.createImage(SCREEN_W, SCREEN_H)).getGraphics();
            if (racing) {
                vehicleTypeSet = 0;
            } else if (returnState != -1) {
                flashEnabled = false;
            }
            waitingForContinue = !racing && returnState == -1 && !canContinue;
            // A fresh level load skips the teardown in steps 1 to 29 and runs step 30 in this same
            // call. A return from state 2, a bonus level or a set returnState start from step 0
            // instead.
            if (nextState != 2 && !racing && returnState == -1) {
                menuCursor = 30;
            } else {
                if (racing && returnState == -1) {
                    racing = false;
                    for (int i = 0; i < raceCars.length; i++) {
                        raceCars[i] = null;
                    }
                }
                // Marks every sheet that is currently loaded. Steps 2 to 28 use this to choose
                // what to drop when returnState is set.
                for (int i = 0; i < spriteNeeded.length; i++) {
                    spriteNeeded[i] = spriteSheets[i] != null;
                }
                stopMusic();
                menuCursor = 0;
            }
        }
        int progress;
        // The bar spans the steps each path runs. A fresh load covers 30 to 95, so step 62 gives
        // (62 - 30) * 240 / 65 = 118 of 240 pixels.
        if (nextState == 2) {
            progress = menuCursor * 240 / 35;
        } else if (!racing && returnState == -1) {
            progress = (menuCursor - 30) * 240 / 65;
        } else {
            progress = menuCursor * 240 / 95;
        }
        drawLoadingBar(progress);
        setColorScheme(2);
        offscreen.setClip(0, 0, SCREEN_W, SCREEN_H);
        offscreen.setColor(16777215);
        offscreen.fillRect(0, 0, SCREEN_W, SCREEN_H);
        Graphics target = offscreen;
        int steps = 24;
        int endBlue = 5;
        int endGreen = 135;
        int endRed = 245;
        int startRed = 255;
        int startGreen = 255;
        int startBlue = 255;
        int height = SCREEN_H;
        int width = SCREEN_W;
        int left = 0;
        int top = 0;
        Graphics graphics = target;
        target.setClip(0, 0, SCREEN_W, SCREEN_H);
        // Vertical gradient from white to orange
        for (int step = 0; step <= 24; step++) {
            int red = 255 + step * -10 / 24;
            int green = 255 + step * -120 / 24;
            int blue = 255 + step * -250 / 24;
            int bandY = 0 + step * 320 / 24;
            graphics.setColor(red, green, blue);
            graphics.fillRect(0, bandY, SCREEN_W, 14);
        }
        graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
        if (font != null) {
            // The first call only picks the random icon offset and draws nothing. Step 95 resets
            // it to -1.
            if (loadingHintOffset == -1) {
                loadingHintOffset = randomRange(0, 3);
            } else {
                font.setPaletteIndex(2);
                font.drawStringById(offscreen, 215, 5, 29, 20);
                font.drawStringWithId(offscreen, 216 + loadingHintOffset, 12, 51, 20, 216, false);
            }
        }
        if (menuCursor == 0) {
            clearMessages();
            clearMenus();
            player = null;
            savedPlayer = null;
            GameEngine.target = null;
            nearbyVehicle = null;
            lockedVehicle = null;
            cameraTarget = null;
        } else if (menuCursor == 1) {
            releaseSounds();
            for (int i = 0; i < 48; i++) {
                actorPool[i] = null;
            }
            for (int i = 0; i < 5; i++) {
                objectLists[i] = null;
            }
            bucketHeads = null;
            vehicleTypes = null;
            marketRanges = null;
            businessSpecs = null;
            roomMap = null;
            releaseImageBytes();
            releaseAnimData();
            Actor.releaseShared();
            releaseLinks();
        } else if (menuCursor >= 2 && menuCursor < 29) {
            subState = (byte) (menuCursor - 2);
            if ((returnState == -1 || spriteNeeded[subState]) && subState != 26) {
                spriteSheets[subState] = null;
            }
        } else if (menuCursor == 29) {
            hudIcon = null;
            hudWidget = null;
            particleSprite = null;
            scoreFont = null;
            Actor.shadowImage = null;
            tracks = null;
            scriptTableAlt = null;
            pathNodes = null;
            triggerRects = null;
            playerSpawns = null;
            tileDecorations = null;
            propSlots = null;
            crateSlots = null;
            parkedVehicleSlots = null;
            pickupSlots = null;
            markedPickupSlots = null;
            pedestrianSpawns = null;
            areaRects = null;
            flipDecorations = null;
            missionScripts = null;
            eventScripts = null;
            exitScripts = null;
            cameraScripts = null;
            Actor.frameTable = null;
            Actor.motionTable = null;
            System.gc();
            levelData = null;
            stopMusic();
            for (int buffer = 1; buffer < 7; buffer++) {
                unloadSoundClip(buffer);
            }
            // For state 2 the sequence ends after teardown. It resets the step to 0 and returns
            // before the final increment.
            if (nextState == 2) {
                System.gc();
                menuCursor = 0;
                returnState = -1;
                setScene(nextState);
                nextState = -1;
                return;
            }
        } else if (menuCursor == 30) {
            System.gc();
            lastTileX = -1;
            lastTileY = -1;
            if (bucketHeads == null) {
                bucketHeads = new int[3];
            }
            for (int i = 0; i < 3; i++) {
                bucketHeads[i] = 0;
            }
            // Entries 1 to 253 each point to the next, and 254 ends the chain with 0. Index 0 is
            // the end marker, so 254 of the 255 entries can be handed out.
            if (bucketLinks == null) {
                bucketLinks = new int[255];
                bucketActors = new Actor[255];
            }
            freeSlot = 1;
            for (int i = 1; i < 254; i++) {
                bucketLinks[i] = i + 1;
            }
            bucketLinks[254] = 0;
            // Projectile slots are 6 ints each, and the shooter table is indexed by slot number.
            for (int i = 0; i < shotSlots.length; i += 6) {
                shotSlots[i] = -1;
                shotSlots[i + 1] = -1;
                shotSlots[i + 2] = 0;
                shotSlots[i + 3] = 0;
                shotSlots[i + 4] = -1;
                shotSlots[i + 5] = 0;
                shotShooters[i / 6] = null;
            }
            // Effect slots are 4 ints, and only the first of each is reset to -1.
            for (int i = 0; i < effectSlots.length; i += 4) {
                effectSlots[i] = -1;
            }
            Actor.activeCount = 0;
            Actor.allFrozen = false;
            // Application properties control censored content
            String bloodCensor;
            if ((bloodCensor = ((MIDlet) GloftGAN2.instance).getAppProperty("Blood-Censor")) != null) {
                bloodCensor.compareTo("1");
            }
            bloodEnabled = false;
            // The property value "1" turns cops off. A missing property or any other value turns
            // them on.
            String copCensor;
            if ((copCensor = ((MIDlet) GloftGAN2.instance).getAppProperty("Cop-Censor")) != null
                    && copCensor.compareTo("1") == 0) {
                copsEnabled = false;
            } else {
                copsEnabled = true;
            }
        } else if (menuCursor == 31) {
            openResource("/e");
            levelData = readByteArray(10);
            closeResource();
        } else if (menuCursor == 32) {
            if (worldIndex == 0) {
                openResource("/g");
            } else {
                openResource("/r");
            }
            // The level data holds 11 bytes per world: +0 room map entry, +1 tile layer entry, +2
            // tile sheet entry, +3 object data entry, +4 path set. World 1's tile sheet entry is
            // byte 13.
            byte entry = levelData[worldIndex * 11 + 2];
            if (tileSprites == null) {
                try {
                    byte[] data = readEntryBytes(entry);
                    (tileSprites = new SpriteSheet()).loadData(data, 0);
                    tileSprites.buildImages(0, 0, -1, -1);
                    tileSprites.release();
                    // Tile flags sit in the entry right after the tile sheet.
                    tileFlags = readEntryBytes(entry + 1);
                } catch (Exception ignored) {
                    releaseAnimData();
                }
            }
            closeResource();
        } else if (menuCursor == 33) {
            if (worldIndex == 0) {
                openResource("/h");
            } else {
                openResource("/s");
            }
            // The resource opened here stays open, because step 34 reads its entry from the same
            // file and closes it.
            byte entry = levelData[worldIndex * 11];
            if (roomMap == null) {
                try {
                    seekEntry(entry);
                    // Header: columns, rows, one further byte, then the room type count. After it
                    // come columns * rows bytes, so 4 by 3 rooms read 12 bytes.
                    mapColumns = readByte() & 0xff;
                    mapRows = readByte() & 0xff;
                    int reserved = readByte() & 0xff;
                    roomCount = mapColumns * mapRows;
                    roomTypeCount = readByte() & 0xff;
                    byte[] data = new byte[roomCount];
                    roomMap = data;
                    int length = roomCount;
                    int offset = 0;
                    byte[] buffer = data;
                    readFully(data, 0, length);
                } catch (Exception ignored) {
                    roomMap = null;
                }
            }
        } else if (menuCursor == 34) {
            byte entry = levelData[worldIndex * 11 + 1];
            if (roomTiles == null) {
                try {
                    seekEntry(entry);
                    // Blocks are 18 pixels square, so 10 columns make 180 pixels.
                    int layers = layerCounts[worldIndex];
                    roomTileCols = readByte() & 0xff;
                    roomTileRows = readByte() & 0xff;
                    blockPixelWidth = roomTileCols * 18;
                    blockPixelHeight = roomTileRows * 18;
                    roomTileCount = roomTileCols * roomTileRows;
                    roomTiles = new byte[layers * roomTileCount];
                    // Attributes pack four cells per byte, rounded up, so 10 cells need 3 bytes.
                    int packedSize = (roomTileCount + 3) / 4;
                    tileAttributes = new byte[layers * packedSize];
                    byte[] layerData = roomTiles;
                    int layerLength = layers * roomTileCount;
                    int layerOffset = 0;
                    byte[] layerBuffer = layerData;
                    readFully(layerData, 0, layerLength);
                    byte[] attributes = tileAttributes;
                    int attributeLength = layers * packedSize;
                    int attributeOffset = 0;
                    byte[] attributeBuffer = attributes;
                    readFully(attributes, 0, attributeLength);
                } catch (Exception ignored) {
                    releaseImageBytes();
                }
                // This uses the room counts read in step 33, and runs even if the tile read
                // failed.
                mapWidth = blockPixelWidth * mapColumns;
                mapHeight = blockPixelHeight * mapRows;
            }
            closeResource();
        } else if (menuCursor == 35) {
            openResource("/e");
            marketRanges = readByteArray(15 + worldIndex);
            businessSpecs = readShortArray(17);
            closeResource();
            // Must be zero before step 36 starts counting pack separators.
            packOffset = 0;
            if (racing) {
                vehicleTypeSet = 4;
            } else if (entranceIndex == -1) {
                vehicleTypeSet = randomRange(worldIndex, vehicleTypeSets.length - 1);
            } else {
                // Move to the next map that has a matching entrance
                int previousMap = vehicleTypeSet;
                int found = 0;
                while (found == 0) {
                    // Indices wrap at vehicleTypeSets.length - 1, so this search never lands on the last
                    // row. With 6 rows it goes from 4 to 0.
                    vehicleTypeSet = ++vehicleTypeSet % (vehicleTypeSets.length - 1);
                    for (int link = 0; link < vehicleTypeSets[vehicleTypeSet].length; link += 3) {
                        if (vehicleTypeSets[vehicleTypeSet][link] == vehicleTypeSets[previousMap][entranceIndex * 3]
                                && vehicleTypeSets[vehicleTypeSet][link + 1] == vehicleTypeSets[previousMap][entranceIndex * 3 + 1]
                                && (entranceIndex != 0 || link == 0)
                                && (entranceIndex == 0 || link != 0)) {
                            found = 1;
                            entranceIndex = (byte) (link / 3);
                            break;
                        }
                    }
                }
            }
            // Map links are triples.
            vehicleTypeCount = vehicleTypeSets[vehicleTypeSet].length / 3;
            vehicleTypes = vehicleTypeSets[vehicleTypeSet];
            int packIndex = 0;
            if (racing) {
                bonusLoop: for (int entry = 0; entry < spriteResourceIds.length; entry++) {
                    if (spriteResourceIds[entry] == -1) {
                        packIndex++;
                    } else {
                        // The sheet index is the entry index minus the separators seen so far.
                        int sprite = entry - packIndex;
                        // A "/k" sheet is needed only if its index is the first value of a link on
                        // the current map and it is not already loaded.
                        if (packPaths[packIndex] == "/k") {
                            spriteNeeded[sprite] = false;
                            int link = 0;
                            while (true) {
                                if (link >= vehicleTypeCount * 3) {
                                    continue bonusLoop;
                                }
                                if (vehicleTypes[link] == sprite) {
                                    spriteNeeded[sprite] = spriteSheets[sprite] == null;
                                    continue bonusLoop;
                                }
                                link += 3;
                            }
                        }
                        // Other sheets follow the world's mask and are skipped if already loaded.
                        spriteNeeded[sprite] = raceSpriteMasks[worldIndex][sprite] == 1 && spriteSheets[sprite] == null;
                    }
                }
            } else {
                normalLoop: for (int entry = 0; entry < spriteResourceIds.length; entry++) {
                    if (spriteResourceIds[entry] == -1) {
                        packIndex++;
                    } else {
                        int sprite = entry - packIndex;
                        if (packPaths[packIndex] == "/k") {
                            spriteNeeded[sprite] = false;
                            int link = 0;
                            while (true) {
                                if (link >= vehicleTypeCount * 3) {
                                    continue normalLoop;
                                }
                                if (vehicleTypes[link] == sprite) {
                                    spriteNeeded[sprite] = spriteSheets[sprite] == null;
                                    continue normalLoop;
                                }
                                link += 3;
                            }
                        }
                        spriteNeeded[sprite] = levelSpriteMasks[worldIndex][sprite] == 1 && spriteSheets[sprite] == null;
                    }
                }
            }
        } else if (menuCursor >= 36 && menuCursor < 63) {
            // A -1 entry in the resource list marks the start of the next pack
            subState = (byte) (menuCursor + packOffset - 36);
            int switchPack = 0;
            // Entry 0 opens the first pack, since nothing is open yet at step 36.
            if (subState == 0) {
                switchPack = 1;
            }
            if (spriteResourceIds[subState] == -1) {
                subState++;
                packOffset++;
                switchPack = 1;
            }
            if (switchPack != 0) {
                closeResource();
                openResource(packPaths[packOffset]);
            }
            if (spriteNeeded[subState - packOffset]) {
                byte[] data = readEntryBytes(spriteResourceIds[subState]);
                spriteSheets[subState - packOffset] = new SpriteSheet();
                spriteSheets[subState - packOffset].loadData(data, 0);
                if (packPaths[packOffset] == "/i") {
                    spriteSheets[subState - packOffset].selectCacheSlot(1);
                } else {
                    spriteSheets[subState - packOffset].selectCacheSlot(0);
                }
            }
        } else if (menuCursor >= 63 && menuCursor < 90) {
            subState = (byte) (menuCursor - 63);
            if (spriteNeeded[subState]) {
                SpriteSheet sheet = spriteSheets[subState];
                // Sheets 3 to 10, and cached sheets that are not single images, get no images built
                // here.
                if (subState >= 3 && subState <= 10 || sheet.cacheSlot >= 0 && !sheet.isSingleImage()) {
                    // A skipped sheet advances its own step and returns before the increment at
                    // the end, so it still moves exactly one step.
                    menuCursor++;
                    System.gc();
                    return;
                }
                if (sheet.packed) {
                    // Collect the palettes each module is drawn with
                    int length = sheet.cellData.length;
                    // Each record of the cell data is 5 bytes. Byte 0 is the module, byte 3 is the
                    // palette and byte 4 holds flags, and records with flag 0x10 are not counted.
                    // Each palette sets one bit, so palettes must be below 8 to fit a byte.
                    // Example: module 7 drawn with palettes 0 and 2 gets mask 5.
                    modulePaletteMask = new byte[sheet.frameCount];
                    for (int i = 0; i < length; i += 5) {
                        if ((sheet.cellData[i + 4] & 0x10) == 0) {
                            int module = sheet.cellData[i] & 0xff;
                            byte palette = sheet.cellData[i + 3];
                            modulePaletteMask[module] |= 1 << palette;
                        }
                    }
                    sheet.buildImages(0, 0, -1, -1);
                    // The mask lives in a static field only for the duration of buildImages.
                    modulePaletteMask = null;
                    sheet.release();
                } else {
                    sheet.buildImages(0, 0, -1, -1);
                    sheet.release();
                }
                System.gc();
            }
        } else if (menuCursor == 90) {
            // Draws the actor shadow and makes its white background transparent
            Graphics shadowGraphics;
            (shadowGraphics = (Actor.shadowImage = Image.createImage(16, 5)).getGraphics()).setColor(16777215);
            shadowGraphics.fillRect(0, 0, 16, 5);
            shadowGraphics.setColor(7500402);
            shadowGraphics.drawLine(6, 0, 10, 0);
            shadowGraphics.drawLine(2, 1, 13, 1);
            shadowGraphics.drawLine(0, 2, 15, 2);
            shadowGraphics.drawLine(2, 3, 13, 3);
            shadowGraphics.drawLine(6, 4, 10, 4);
            int[] pixels = new int[80];
            Actor.shadowImage.getRGB(pixels, 0, 16, 0, 0, 16, 5);
            for (int i = 0; i < pixels.length; i++) {
                if ((pixels[i] & 0xffffff) == shadowGraphics.getDisplayColor(16777215)) {
                    pixels[i] = 0;
                }
            }
            Actor.shadowImage = Image.createRGBImage(pixels, 16, 5, true);
            System.gc();
            // Buffer 0 is dropped, and buffers 1 and 4 to 6 are reloaded. Buffers 2 and 3 are not
            // reloaded here.
            songData[0] = null;
            loadSoundClip(1);
            for (int buffer = 4; buffer < 7; buffer++) {
                loadSoundClip(buffer);
            }
            closeResource();
        } else if (menuCursor == 91) {
            lastTileX = -1;
            lastTileY = -1;
            openResource("/c");
            byte[] data = readEntryBytes(2);
            (scoreFont = new SpriteSheet()).loadData(data, 0);
            font.setPaletteIndex(1);
            // Sheets 0, 17 and 1 must be loaded by this step.
            hudIcon = new AnimationPlayer(spriteSheets[0], 0, 0);
            hudWidget = new AnimationPlayer(spriteSheets[17], 0, 0);
            (particleSprite = new AnimationPlayer(spriteSheets[1], 0, 0)).setSequence(1);
        } else if (menuCursor == 92) {
            openResource("/e");
            // A negative path set leaves the enemy tables null.
            if ((missionPage = levelData[worldIndex * 11 + 4]) >= 0) {
                missionScripts = readShortMatrix(3 + missionPage);
                eventScripts = readShortMatrix(5 + missionPage);
                exitScripts = readShortMatrix(7 + missionPage);
            }
            cameraScripts = readShortMatrix(9);
            tracks = readByteMatrix(11);
            scriptTableAlt = readByteMatrix(12);
            Actor.frameTable = readShortMatrix(13);
            Actor.motionTable = readShortMatrix(14);
            closeResource();
            for (int i = 0; i < 48; i++) {
                actorPool[i] = new Actor();
            }
            for (int i = 0; i < 5; i++) {
                listSizes[i] = 0;
            }
            // All 48 new actors start free.
            poolSize = 48;
            System.gc();
            byte entry = levelData[worldIndex * 11 + 3];
            short[][][] layers = new short[12][][];
            // Record length in shorts, indexed by kind. Kinds 0 and 1 go to pathNodes and
            // triggerRects instead.
            int[] recordSizes = {-1, -1, 3, 5, 5, 4, 3, 6, 6, 5, 4, 3};
            // Holds at most 11 fields, so a field count above 11 cannot be read.
            short[] values = new short[11];
            short[] record = null;
            // Object data: per room type, groups of (kind, count, field count) followed by 16-bit fields
            parse: {
                byte[] data;
                int pos;
                int roomType;
                try {
                    if (worldIndex == 0) {
                        openResource("/f");
                    } else {
                        openResource("/u");
                    }
                    data = readEntryBytes(entry);
                    closeResource();
                    pos = 0;
                    roomType = 0;
                } catch (Exception ignored) {
                    // If the data cannot be read, every objectType table stays null and the
                    // template actor is still initialised.
                    break parse;
                }
                while (pos < data.length) {
                    byte groupTotal = data[pos++];
                    short count;
                    for (int read = 0; read < groupTotal; read += count) {
                        short kind = (short) (data[pos++] & 0xff);
                        count = (short) (data[pos++] & 0xff);
                        short fieldCount = (short) (data[pos++] & 0xff);
                        if (kind == 0) {
                            if (pathNodes == null) {
                                pathNodes = new int[roomCount][];
                            }
                        } else if (kind == 1) {
                            if (triggerRects == null) {
                                triggerRects = new int[roomTypeCount][];
                            }
                            triggerRects[roomType] = new int[count * 5];
                        } else {
                            if (layers[kind] == null) {
                                layers[kind] = new short[roomTypeCount][];
                            }
                            layers[kind][roomType] = new short[count * recordSizes[kind]];
                            record = layers[kind][roomType];
                        }
                        for (short index = 0; index < count; index++) {
                            for (short field = 0; field < fieldCount; field++) {
                                // Little-endian: bytes 0x34 then 0x12 give 0x1234.
                                values[field] = (short) (data[pos++] & 0xff | (data[pos++] & 0xff) << 8);
                            }
                            // Path nodes are stored per room type but copied into every room whose
                            // map byte's low 5 bits equal that type. Each copy is shifted to that
                            // room's origin.
                            if (kind == 0) {
                                for (int room = 0; room < roomCount; room++) {
                                    if ((roomMap[room] & 0x1f) == roomType) {
                                        if (pathNodes[room] == null) {
                                            pathNodes[room] = new int[count * 7];
                                        }
                                        // A slot whose x is still 0 counts as unfilled, so the
                                        // first room type to fill a node wins.
                                        if (pathNodes[room][index * 7] == 0) {
                                            pathNodes[room][index * 7] = values[0] + cellX(room);
                                            pathNodes[room][index * 7 + 1] = values[1] + cellY(room);
                                            // Each value is biased by +128 and kept as one byte,
                                            // so -3 is stored as 125.
                                            pathNodes[room][index * 7 + 3] = (values[3] + 128 & 0xff) << 24
                                                    | (values[2] + 128 & 0xff) << 16 | (values[5] + 128 & 0xff) << 8
                                                    | values[4] + 128 & 0xff;
                                            pathNodes[room][index * 7 + 4] = (values[6] + 128 & 0xff) << 24
                                                    | (values[7] + 128 & 0xff) << 16 | (values[8] + 128 & 0xff) << 8
                                                    | values[9] + 128 & 0xff;
                                            pathNodes[room][index * 7 + 2] = values[10] & 0xff;
                                            // -1 marks both link words as not yet linked until
                                            // step 93.
                                            pathNodes[room][index * 7 + 5] = -1;
                                            pathNodes[room][index * 7 + 6] = -1;
                                        }
                                    }
                                }
                            } else if (kind == 1) {
                                // values[5] names the room whose origin offsets this spawn point.
                                triggerRects[roomType][index * 5] = values[0] + cellX(values[5]);
                                triggerRects[roomType][index * 5 + 1] = values[1] + cellY(values[5]);
                                triggerRects[roomType][index * 5 + 2] = values[2] & 0xff | values[3] << 8 | values[4] << 16;
                                triggerRects[roomType][index * 5 + 3] = 0;
                                triggerRects[roomType][index * 5 + 4] = values[6] & 0xffff | values[7] << 16;
                            } else {
                                record[index * recordSizes[kind]] = values[0];
                                record[index * recordSizes[kind] + 1] = values[1];
                                switch (kind) {
                                    case 2:
                                    case 3:
                                    case 5:
                                    case 9:
                                    case 11:
                                        for (short field = 2; field < fieldCount; field++) {
                                            record[index * recordSizes[kind] + field] = values[field];
                                        }
                                        break;
                                    case 4:
                                        record[index * 5 + 2] = values[2];
                                        record[index * 5 + 3] = values[3];
                                        record[index * 5 + 4] = values[4];
                                        break;
                                    case 6:
                                        record[index * 3 + 2] = (short) (values[2] & 0xff | values[3] << 8);
                                        break;
                                    case 7:
                                        record[index * 6 + 2] = values[2];
                                        record[index * 6 + 3] = -1;
                                        break;
                                    case 8:
                                        record[index * 6 + 2] = values[2];
                                        record[index * 6 + 3] = (short) (values[3] | values[4] << 8);
                                        record[index * 6 + 4] = (short) (values[5] & 0xff | values[6] << 8);
                                        record[index * 6 + 5] = (short) (values[7] | values[8] << 8);
                                        break;
                                    case 10:
                                        record[(index << 2) + 2] = (short) (values[2] | values[3] << 8);
                                        record[(index << 2) + 3] = values[4];
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                    // Each outer record is the next room type in order.
                    roomType++;
                }
                playerSpawns = layers[2];
                tileDecorations = layers[3];
                propSlots = layers[4];
                crateSlots = layers[5];
                parkedVehicleSlots = layers[6];
                pickupSlots = layers[7];
                markedPickupSlots = layers[8];
                pedestrianSpawns = layers[9];
                areaRects = layers[10];
                flipDecorations = layers[11];
                System.gc();
            }
            crosshair.init((byte) 1, -1, -1, null, -1, (byte) -1, 0);
        } else if (menuCursor == 93) {
            // Link each path node to its neighbours in the four directions
            if (pathNodes != null) {
                // First pass: word +5 gets right << 16 | up and word +6 gets left << 16 | down,
                // found within the same room.
                for (int room = 0; room < pathNodes.length; room++) {
                    if (pathNodes[room] != null) {
                        for (int node = 0; node < pathNodes[room].length; node += 7) {
                            short right = findNeighbourNode(room, node, 0);
                            short up = findNeighbourNode(room, node, 1);
                            pathNodes[room][node + 5] = (right & 0xffff) << 16 | up & 0xffff;
                            short leftNode = findNeighbourNode(room, node, 2);
                            short down = findNeighbourNode(room, node, 3);
                            pathNodes[room][node + 6] = (leftNode & 0xffff) << 16 | down & 0xffff;
                        }
                    }
                }
                for (int room = 0; room < pathNodes.length; room++) {
                    if (pathNodes[room] != null) {
                        for (int node = 0; node < pathNodes[room].length; node += 7) {
                            int nodeOffset = node;
                            int roomIndex = room;
                            if (pathNodes[roomIndex] != null) {
                                // Room steps per direction: right +1, up one row of rooms back,
                                // left -1, down one row on.
                                int[] roomSteps = {1, -mapColumns, -1, mapColumns};
                                for (int dir = 0; dir < 4; dir++) {
                                    // Flag byte +2 holds two bits per direction at shift dir*2.
                                    // The low bit marks an exit that way. Only exits still
                                    // unlinked (a negative reference from the first pass) search
                                    // the adjacent room.
                                    if ((pathNodes[roomIndex][nodeOffset + 2] & 1 << (dir << 1)) != 0) {
                                        switch (dir) {
                                            case 0:
                                                if (pathNodes[roomIndex][nodeOffset + 5] >> 16 >= 0) {
                                                    continue;
                                                }
                                                break;
                                            case 1:
                                                if ((short) pathNodes[roomIndex][nodeOffset + 5] >= 0) {
                                                    continue;
                                                }
                                                break;
                                            case 2:
                                                if (pathNodes[roomIndex][nodeOffset + 6] >> 16 >= 0) {
                                                    continue;
                                                }
                                                break;
                                            case 3:
                                                if ((short) pathNodes[roomIndex][nodeOffset + 6] < 0) {
                                                    break;
                                                }
                                                continue;
                                            default:
                                                break;
                                        }
                                        int neighbour;
                                        if ((neighbour = roomIndex + roomSteps[dir]) >= 0 && neighbour < roomCount
                                                && pathNodes[neighbour] != null) {
                                            // Moving right from the last column, or left from the
                                            // first, would wrap to the next row, so those exits
                                            // are closed by clearing both bits.
                                            if (dir == 0 && roomIndex % mapColumns == mapColumns - 1
                                                    || dir == 2 && roomIndex % mapColumns == 0) {
                                                pathNodes[roomIndex][nodeOffset + 2] &= ~(3 << (dir << 1));
                                            } else {
                                                int nodeX = pathNodes[roomIndex][nodeOffset];
                                                int nodeY = pathNodes[roomIndex][nodeOffset + 1];
                                                // Node references are 16 bits: node number in the
                                                // low byte, room in the high byte. Rooms and
                                                // per-room node counts above 255 do not fit.
                                                short selfRef = (short) (nodeOffset / 7 & 0xff | (roomIndex & 0xff) << 8);
                                                int linked = 0;
                                                // The first node in array order that lies on the
                                                // same row or column and on the far side is taken,
                                                // not the nearest one.
                                                for (int other = 0; linked == 0 && other < pathNodes[neighbour].length; other += 7) {
                                                    switch (dir) {
                                                        case 0:
                                                            if (pathNodes[neighbour][other + 1] == nodeY
                                                                    && pathNodes[neighbour][other] >= nodeX) {
                                                                break;
                                                            }
                                                            continue;
                                                        case 1:
                                                            if (pathNodes[neighbour][other] == nodeX
                                                                    && pathNodes[neighbour][other + 1] <= nodeY) {
                                                                break;
                                                            }
                                                            continue;
                                                        case 2:
                                                            if (pathNodes[neighbour][other + 1] == nodeY
                                                                    && pathNodes[neighbour][other] <= nodeX) {
                                                                break;
                                                            }
                                                            continue;
                                                        case 3:
                                                            if (pathNodes[neighbour][other] == nodeX
                                                                    && pathNodes[neighbour][other + 1] >= nodeY) {
                                                                break;
                                                            }
                                                            continue;
                                                        default:
                                                            break;
                                                    }
                                                    // The candidate must have the high bit set for the
                                                    // opposite direction (dir ^ 2). Otherwise the search
                                                    // goes on.
                                                    if ((pathNodes[neighbour][other + 2] & 2 << ((dir ^ 2) << 1)) != 0) {
                                                        short otherRef = (short) (other / 7 & 0xff | (neighbour & 0xff) << 8);
                                                        // Links are written both ways: this node's exit and
                                                        // the candidate's opposite exit.
                                                        switch (dir) {
                                                            case 0:
                                                                pathNodes[roomIndex][nodeOffset + 5] = otherRef << 16
                                                                        | pathNodes[roomIndex][nodeOffset + 5] & 0xffff;
                                                                pathNodes[neighbour][other + 6] = selfRef << 16
                                                                        | pathNodes[neighbour][other + 6] & 0xffff;
                                                                break;
                                                            case 1:
                                                                pathNodes[roomIndex][nodeOffset + 5] = pathNodes[roomIndex][nodeOffset + 5]
                                                                        & ~0xffff | otherRef;
                                                                pathNodes[neighbour][other + 6] = pathNodes[neighbour][other + 6]
                                                                        & ~0xffff | selfRef;
                                                                break;
                                                            case 2:
                                                                pathNodes[roomIndex][nodeOffset + 6] = otherRef << 16
                                                                        | pathNodes[roomIndex][nodeOffset + 6] & 0xffff;
                                                                pathNodes[neighbour][other + 5] = selfRef << 16
                                                                        | pathNodes[neighbour][other + 5] & 0xffff;
                                                                break;
                                                            case 3:
                                                                pathNodes[roomIndex][nodeOffset + 6] = pathNodes[roomIndex][nodeOffset + 6]
                                                                        & ~0xffff | otherRef;
                                                                pathNodes[neighbour][other + 5] = pathNodes[neighbour][other + 5]
                                                                        & ~0xffff | selfRef;
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                        linked = 1;
                                                    }
                                                }
                                                // An exit with no adjacent room, or no matching
                                                // node, loses both of its bits.
                                                if (linked == 0) {
                                                    pathNodes[roomIndex][nodeOffset + 2] &= ~(3 << (dir << 1));
                                                }
                                            }
                                        } else {
                                            pathNodes[roomIndex][nodeOffset + 2] &= ~(3 << (dir << 1));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else if (menuCursor == 94) {
            Actor.initShared();
        } else if (menuCursor == 95) {
            // A touch anywhere on screen is passed on as key 53.
            if (consumePointerInside(0, 0, SCREEN_W, SCREEN_H)) {
                pressKey(53);
            }
            // While key slot 6 is 0, this returns before the increment. The loader stays on step
            // 95 and redraws the prompt on each call.
            if (keyStates[6] == 0) {
                font.setPaletteIndex(2);
                font.drawStringById(offscreen, 219, 120, 308, 33);
                return;
            }
            loadingHintOffset = -1;
            // Gameplay draws into a 270 by 288 buffer instead of the 240 by 320 loading one.
            offscreen = (tileImage = Image.createImage(270, 288)).getGraphics();
            if (worldIndex == 0) {
                setColorScheme(0);
            } else {
                setColorScheme(1);
            }
            startLevel(!racing && returnState == -1);
            // Sheet 26, kept through teardown, is dropped only after startLevel.
            spriteSheets[26] = null;
            if (businessData[0] == 0) {
                // Triggers events 0, 10, ... 60.
                for (int i = 0; i < 7; i++) {
                    int eventId;
                    initSlot(eventId = i * 10);
                }
            }
            // A new game's table is all 0. An owned bucket's stamp is 0 too after a cycle end, but
            // not its level.
            if (racketData[0] == 0 && racketData[levelOffset] == 0) {
                resetRackets();
            }
            resetView();
            boardTimer = 0;
            clearKeys();
            setScene(7);
            dirtyFlags = 255;
            if (nextState != 2) {
                demoStartTime = System.currentTimeMillis();
            }
            stopMusic();
        }
        menuCursor++;
        System.gc();
    }

  private static void drawLoadingBar(int progress) {
    // The bar is 232 pixels wide (x 4..236), so progress is clamped to that width.
    graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
    graphics.drawImage(tileImage, 0, 0, 20);
    if (progress > 232) {
      progress = 232;
    }
    graphics.setColor(15512319);
    graphics.fillRect(4, 311, 232, 2);
    graphics.setColor(15538979);
    graphics.fillRect(4, 311, progress, 2);
  }

  // Finds the nearest node of the area lying in the given direction (0..3) from the node at nodeOffset;
  // returns node index in the low byte and area in the high byte, or -1.
  private static short findNeighbourNode(int area, int nodeOffset, int direction) {
    // Each direction has its own enable bit at 1 << (direction * 2), which is bit 0, 2, 4 or 6.
    if ((pathNodes[area][nodeOffset + 2] & 1 << (direction << 1)) == 0) {
      return -1;
    }
    int originX = pathNodes[area][nodeOffset];
    int originY = pathNodes[area][nodeOffset + 1];
    // Distances are squared, so this start value is larger than any real candidate. With strict
    // '<', ties keep the node found first.
    int bestDistance = 268435455;
    byte bestNode = -1;
    byte areaByte = (byte) area;
    // Only nodes on the same row (directions 0 and 2) or the same column (1 and 3), on the
    // requested side, are candidates. A node at the origin's own position qualifies in every
    // direction.
    for (int offset = 0; offset < pathNodes[area].length; offset += 7) {
      if (offset != nodeOffset) {
        switch (direction) {
          case 0:
            if (pathNodes[area][offset + 1] == originY && pathNodes[area][offset] >= originX) {
              break;
            }
            continue;
          case 1:
            if (pathNodes[area][offset] == originX && pathNodes[area][offset + 1] <= originY) {
              break;
            }
            continue;
          case 2:
            if (pathNodes[area][offset + 1] == originY && pathNodes[area][offset] <= originX) {
              break;
            }
            continue;
          case 3:
            if (pathNodes[area][offset] == originX && pathNodes[area][offset + 1] >= originY) {
              break;
            }
            continue;
          default:
            break;
        }
        int dx = pathNodes[area][offset] - originX;
        int dy = pathNodes[area][offset + 1] - originY;
        int distance = dx * dx + dy * dy;
        if (distance < bestDistance) {
          bestDistance = distance;
          bestNode = (byte) (offset / 7);
        }
      }
    }
    if (bestNode == -1) {
      return -1;
    }
    // The index is stored as a byte, so callers must read it back with & 0xff.
    return (short) (bestNode & 0xff | (areaByte & 0xff) << 8);
  }

  /**
   * Runs one frame of play: input, cheats, camera or scope, mission rules, world and HUD drawing,
   * and touch buttons.
   */
  private static void updateAndPaint() {
    pauseButtonVisible = true;
    if (waitingForContinue) {
      // Any tap is sent as Canvas KEY_NUM5 (53), the same as pressing 5.
      if (consumePointerInside(0, 0, SCREEN_W, SCREEN_H)) {
        pressKey(53);
        releaseKey(53);
      }
      if (keyStates[6] >= 0) {
        graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
        graphics.setColor(0);
        graphics.fillRect(0, 0, SCREEN_W, SCREEN_H);
        font.setStyle(3);
        font.setPaletteIndex(1);
        font.drawStringById(graphics, 236, 120, 160, 3);
        // Blinks with 8 frames on and 8 frames off.
        if ((frameCounter & 8L) == 0L) {
          font.setPaletteIndex(0);
          font.drawStringById(graphics, 64, 120, 280, 17);
        }
        return;
      }
      waitingForContinue = false;
      demoStartTime = 0L;
      return;
    }
    if (gameOver && missionResult == 0) {
      // A fadeCounter of 0 means the demo fade has finished. Moving it to -1 starts the end-screen
      // timer exactly once.
      if (fadeCounter == 0) {
        fadeCounter--;
        demoStartTime = System.currentTimeMillis();
      } else if (fadeCounter == -1) {
        // If the clock jumps backwards, the timer restarts instead of running for a negative time.
        if (clockMillis < demoStartTime) {
          demoStartTime = clockMillis;
        }
        // Demo end screen stays up for ten seconds
        if (clockMillis - demoStartTime < 10000L) {
          graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
          graphics.setColor(0);
          graphics.fillRect(0, 0, SCREEN_W, SCREEN_H);
          spriteSheets[17].drawGroup(graphics, 5, 90, 20, 0, 0, 0);
          spriteSheets[17].drawGroup(graphics, 5, 120, 20, 0, 0, 0);
          spriteSheets[17].drawGroup(graphics, 5, 150, 20, 0, 0, 0);
          int style = font.getStyle();
          font.setStyle(4);
          font.drawStringById(graphics, 242, 120, 160, 3);
          font.setStyle(style);
          graphics.drawImage(Actor.shadowImage, 72, 310, 20);
          spriteSheets[2].drawFrame(graphics, 0, 0, 80, 310, 0, 0, 0);
          // Index of the last triple in vehicleTypes; for 12 entries this is 9.
          int last = (vehicleTypes.length / 3 - 1) * 3;
          short sheet = vehicleTypes[last];
          short frame = vehicleTypes[last + 1];
          spriteSheets[sheet].drawFrame(graphics, frame << 4, 0, 160, 290, 0, 0, 0);
          return;
        }
        // Zeroing demoStartTime makes the state change happen only once.
        if (demoStartTime > 0L) {
          gameOver = true;
          setScene(6);
          nextState = 2;
          demoStartTime = 0L;
        }
        return;
      }
    }
    if (!soundOn) {
      countA++;
      inputDelay++;
      actionTimer++;
      if (cheatFlags[0]) {
        graphics.setColor(0);
        graphics.fillRect(0, 80, SCREEN_W, 160);
        graphics.setColor(16777215);
        graphics.drawString("Mission unlocking", 120, 80, 17);
        // Missions are numbered 0..59, 30 per campaign; the cursor counts within the current
        // campaign.
        graphics.drawString(new StringBuffer().append("Unlock #").append(cheatIndex + worldIndex * 30).toString(), 120, 150, 17);
        graphics.drawString(getText(264 + cheatIndex), 120, 170, 17);
        if (keyStates[5] < 0) {
          if (--cheatIndex < 0) {
            cheatIndex = 29;
          }
        } else if (keyStates[7] < 0) {
          cheatIndex = (cheatIndex + 1) % 30;
        } else if (keyStates[6] < 0) {
          // Missions before the chosen one become completed, the chosen one open, the rest locked
          for (int mission = 0; mission < 60; mission++) {
            int status;
            if (mission < cheatIndex + worldIndex * 30) {
              status = 2;
            } else if (mission == cheatIndex + worldIndex * 30) {
              status = 1;
            } else {
              status = 0;
            }
            // Clears the mission's two bits before writing the new status; without the clear, old
            // bits would be ORed in.
            unlockBits[mission / 4] &= (byte) ~(3 << (mission % 4 << 1));
            unlockBits[mission / 4] |= (byte) (status << (mission % 4 << 1));
          }
          cheatFlags[0] = false;
          cheatIndex = 0;
          saveOrLoadRecord(true);
        } else if (keyStates[1] < 0) {
          cheatFlags[0] = false;
          cheatIndex = 0;
        }
      } else {
        keyLoop:
        for (int key = 0; key < 15; key++) {
          if (keyStates[key] < 0) {
            // cheatIndex counts keys of cheatCode matched so far. Once the whole code has been
            // entered, the next key chooses a cheat from cheatKeys. A key with no cheat keeps the
            // code armed.
            if (cheatIndex >= cheatCode.length) {
              for (int cheat = 0; cheat < 11; cheat++) {
                if (key == cheatKeys[cheat]) {
                  switch (cheat) {
                    case 0: {
                      cheatFlags[cheat] = true;
                      cheatIndex = 0;
                      // Places the cursor on the first mission from this campaign on whose status
                      // has bit 0 set. cheatIndex then stays as the cursor, so this case leaves
                      // keyLoop without resetting it.
                      for (int mission = worldIndex * 30; mission < 60; mission++) {
                        int status = (unlockBits[mission / 4] & 0xff) >> (mission % 4 << 1) & 3;
                        if ((status & 1) == 1) {
                          cheatIndex = mission - worldIndex * 30;
                          break;
                        }
                      }
                      break keyLoop;
                    }
                    case 1:
                    case 2:
                    case 3:
                    case 9:
                      cheatFlags[cheat] = !cheatFlags[cheat];
                      if (cheat == 3) {
                        wantedPoints = 0;
                        wantedLevel = 0;
                      }
                      break;
                    case 4:
                      for (int weapon = 1; weapon < 6; weapon++) {
                        // 262144 is 4 << 16: adds 4 to the upper field, then replaces the lower
                        // field with the weapon's base value. Weapon 1 ends with its upper field
                        // cleared.
                        weaponAmmo[weapon] += 262144;
                        weaponAmmo[weapon] &= ~0xffff;
                        weaponAmmo[weapon] += clipSizes[weapon];
                      }
                      weaponAmmo[1] &= 0xffff;
                      break;
                    case 5:
                      addMoney(100000);
                      break;
                    case 6: {
                      Actor spawned = allocUnit(3);
                      // Positions are in 8.8 fixed point, so >> 8 gives pixels. The spawn uses the
                      // last vehicleTypes triple, and state[14] records that triple's index.
                      spawned.init((byte) 6, (player.posX >> 8) + randomRange(-10, 11), (player.posY >> 8) + randomRange(10, 20),
                          spriteSheets[vehicleTypes[vehicleTypes.length - 3]], vehicleTypes[vehicleTypes.length - 2], (byte) 1, 3, 3300, 500,
                          40, -1);
                      spawned.attributes[1] = (byte) (randomRange(0, 4) << 2);
                      spawned.flags |= 0x100000;
                      spawned.attributes[14] = (byte) ((vehicleTypes.length - 3) / 3);
                      spawned.activate();
                      break;
                    }
                    case 7:
                      if (activeMission >= 0) {
                        endScript();
                      }
                      break;
                    case 8:
                      if (activeMission >= 0) {
                        abortScript();
                      }
                      break;
                    default:
                      break;
                  }
                  cheatIndex = 0;
                  continue keyLoop;
                }
                dirtyFlags = 255;
              }
              continue;
            }
            // A wrong key restarts the code from the beginning.
            if (key == cheatCode[cheatIndex]) {
              cheatIndex++;
            } else {
              cheatIndex = 0;
            }
          }
        }
      }
    }
    // While paused (soundOn) the frame is still drawn, for the pause screen; otherwise the cheat
    // menu and an open dialog suppress it.
    if (!cheatFlags[0] && !updateDialogs() || soundOn) {
      updateCameraTarget();
      // shakeTimer counts down to -1. While it is still running, the screen is cleared so that
      // translated drawing leaves no stale edges.
      if (!soundOn && shakeTimer >= 0) {
        shakeTimer--;
        graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
        graphics.setColor(0);
        graphics.fillRect(0, 0, SCREEN_W, SCREEN_H);
        if (shakeTimer > 0 && !playerWasted && !playerBusted) {
          // The magnitude is 0..6 pixels, and bits 0 and 1 of the timer flip the signs. For
          // example, 9 gives 9/2%7 = 4, so x = -4 and y = 4.
          int offsetX = shakeTimer / 2 % 7;
          int offsetY = shakeTimer / 2 % 7;
          if ((shakeTimer & 1) == 1) {
            offsetX = -offsetX;
          }
          if ((shakeTimer & 2) == 2) {
            offsetY = -offsetY;
          }
          shakeX = offsetX;
          shakeY = offsetY;
        } else {
          stopScreenShake();
        }
        dirtyFlags = 255;
      }
      if (!cutsceneActive && activeMission >= 0 && !racing && (progressValue >= 0 || missionResult == 0 && countdown > 0)) {
        if (scopeMode) {
          graphics.setClip(0, 12, SCREEN_W, 275);
        } else {
          graphics.setClip(0, 30, SCREEN_W, 257);
        }
      }
      if (scopeMode && message != "" && missionResult == 0) {
        graphics.setClip(0, 18, SCREEN_W, 264 + slideOffset - SpriteSheet.textHeight - 4);
      } else {
        graphics.setClip(0, 18, SCREEN_W, 269);
      }
      savedGraphics = null;
      if (!controllable) {
        Actor.cameraLocked = false;
      }
      if (!scopeMode) {
        if (!soundOn && !Actor.cameraLocked) {
          // 768 is 3 pixels in 8.8 fixed point. Within that distance the camera stops, and a
          // mode-2 pan is marked finished by switching to mode 3.
          if (Math.abs(cameraPosX - cameraGoalX) < 768 && Math.abs(cameraPosY - cameraGoalY) < 768) {
            cameraDx = 0;
            cameraDy = 0;
            redrawView();
            if (cameraPhase == 2) {
              cameraPhase = 3;
            }
          } else if (--cameraHold >= 0 || cameraPhase != 0 || (player.flags & 8) != 0 || player.velX != 0 || player.velY != 0 || lastTileX == -1 || lastTileY == -1) {
            int previousX = cameraPosX;
            int previousY = cameraPosY;
            cameraPosX += cameraDx * 100;
            cameraPosY += cameraDy * 100;
            if (cameraPhase == 2) {
              if (Math.abs(cameraPosX - cameraGoalX) <= Math.abs(cameraDx * 100)) {
                // When the next step would overshoot, speed is cut so that one step (speed*100)
                // covers half the remaining distance.
                cameraDx = (cameraGoalX - cameraPosX) / 200;
              }
              if (Math.abs(cameraPosY - cameraGoalY) <= Math.abs(cameraDy * 100)) {
                cameraDy = (cameraGoalY - cameraPosY) / 200;
              }
            } else {
              // Eases 1/9 of the remaining distance per frame; 900 units away moves 100.
              cameraPosX += (cameraGoalX - cameraPosX) * 100 / 900;
              cameraPosY += (cameraGoalY - cameraPosY) * 100 / 900;
            }
            cameraPosX = Math.max(0, cameraPosX);
            cameraPosY = Math.max(0, cameraPosY);
            // Shift binds looser than minus, so this is (mapWidth - 241) << 8; a 1000-pixel map
            // caps at 759 << 8.
            cameraPosX = Math.min(cameraPosX, mapWidth - 240 - 1 << 8);
            cameraPosY = Math.min(cameraPosY, mapHeight - 269 - 1 << 8);
            // Keep the player on screen while driving
            if (cameraPhase == 0 && onFoot && (Math.abs(cameraPosX - player.getCenterX() + 30720) > 30720 && player.getCenterX() > 0 && player.getCenterX() < mapWidth << 8
                || Math.abs(cameraPosY - player.getCenterY() + 34432) > 34432 && player.getCenterY() > 0 && player.getCenterY() < mapHeight << 8)) {
              // Undoes this frame's move rather than letting the player leave the view. 30720 is
              // 120 << 8 (half of 240) and 34432 is 134.5 << 8 (half of 269).
              cameraDx = 0;
              cameraDy = 0;
              cameraPosX = previousX;
              cameraPosY = previousY;
            }
            originX = cameraPosX >> 8;
            originY = cameraPosY >> 8;
            redrawView();
          }
        }
        GameEngine.offsetX = -originX;
        // The +18 skips the top HUD strip.
        GameEngine.offsetY = -originY + 18;
      } else {
        dirtyFlags |= 0xff;
        drawOffscreenMarkers(true, 0);
        pointedUnit = null;
        if (!soundOn) {
          // Scope position is 8.8 fixed point over twice the screen size. 122880 is 480 << 8 and
          // 137728 is 538 << 8 (2 * 269). It is drawn at half scale.
          scopePosX += scopeVelX * 100;
          scopePosY += scopeVelY * 100;
          if (scopePosX < 0) {
            scopePosX = 0;
          } else if (scopePosX + (viewWidth << 1) >= 122880) {
            scopePosX = 122880 - (viewWidth << 1) - 1;
          }
          if (scopePosY < 0) {
            scopePosY = 0;
          } else if (scopePosY + (viewHeight << 1) >= 137728) {
            scopePosY = 137728 - (viewHeight << 1) - 1;
          }
          if (scopeBounceSpeed <= 0 && scopeBounce <= 0) {
            if (scopeBounce < 0) {
              scopeBounce = 0;
              scopeBounceSpeed = 0;
            }
          } else {
            // The bounce falls by 7 per frame. Below 6912 (27 << 8), speed also loses 2/5 each
            // frame until both reach zero.
            scopeBounce += scopeBounceSpeed * 100;
            scopeBounceSpeed -= 7;
            if (scopeBounce < 6912) {
              scopeBounceSpeed -= (scopeBounceSpeed << 1) / 5;
            }
          }
          // Sway of the scope, halved while it is being moved
          int swayX = sinLookup((int) (frameCounter & 0xffffL) * 10) / 2;
          int swayY = sinLookup(64 - (int) (frameCounter & 0xffffL) * 15) / 2;
          if (scopeVelX != 0 || scopeVelY != 0) {
            swayX /= 2;
            swayY /= 2;
          }
          scopePosX += swayX;
          scopePosY += swayY;
          scopeX = scopePosX >> 8;
          scopeY = scopePosY - scopeBounce >> 8;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 12, SCREEN_W, 275);
        GameEngine.offsetX = -(originX + scopeX);
        GameEngine.offsetY = -(originY + scopeY);
        redrawView();
        // The world is drawn into the offscreen buffer while in scope mode. The scope branch after
        // drawing restores graphics from savedGraphics, so these two must stay paired.
        savedGraphics = graphics;
        graphics = offscreen;
      }
      if (!soundOn) {
        updateSpawns();
        Actor.updateAll();
        missionCheck: {
          if (activeMission >= 0 && missionResult == 0) {
            if (countdown > 0) {
              if (!scopeMode || message == "") {
                // Timer runs in 100 per frame and is frozen while a scope dialog is up.
                countdown -= 100;
              }
              // For type 72 the timer running out is success; for every other type it is failure.
              if (stepOp == 72) {
                if (countdown <= 0) {
                  stepScript();
                  progressVisible = true;
                }
                break missionCheck;
              }
              if (countdown <= 0) {
                abortScript();
                break missionCheck;
              }
            }
            switch (stepOp) {
              case 1:
              case 16:
              case 32:
                setGoalToNpc();
                break;
              case 3:
                if (activeNpc == null) {
                  progressValue = -1;
                  break;
                }
                setGoalToNpc();
                // Bar shows the target's stats[0] out of stats[1] only while it does not exceed
                // stats[1].
                if (activeNpc.stats[0] <= activeNpc.stats[1]) {
                  progressValue = activeNpc.stats[0];
                  progressMax = activeNpc.stats[1];
                  progressLabel = getText(79);
                  dirtyFlags |= 0x20;
                }
                break;
              case 4:
                if (!onFoot) {
                  progressValue = activeNpc.stats[0];
                  progressMax = activeNpc.stats[1];
                  progressLabel = getText(79);
                  dirtyFlags |= 0x20;
                  break;
                }
                // In a vehicle the bar counts down 100 per frame. At zero the target explodes, and
                // the mission fails if the player is dead and is completed otherwise.
                if (progressValue > 0 && (progressValue -= 100) <= 0) {
                  applyBlast(activeNpc.posX, activeNpc.posY, 100, 60000, null);
                  if (activeNpc != null) {
                    activeNpc.handleEvent(8, null);
                  }
                  if (player.stats[0] <= 0) {
                    abortScript();
                    break;
                  }
                  progressValue = -1;
                  stepScript();
                }
                break;
              case 48: {
                int distance = player.distanceTo(activeNpc);
                dirtyFlags |= 0x20;
                // Close range drains the bar by 100. Mid range drifts it by 50 toward half of
                // progressMax. Far range refills it by 25, up to the maximum, unless the label is
                // text 77.
                if (distance < 5400) {
                  progressValue -= 100;
                  progressLabel = getText(75);
                } else if (distance < 33750) {
                  if (progressValue - 50 > progressMax / 2) {
                    progressValue -= 50;
                  } else if (progressValue + 50 < progressMax / 2) {
                    progressValue += 50;
                  }
                  progressLabel = getText(74);
                } else if (progressLabel != null && progressLabel.compareTo(getText(77)) != 0) {
                  progressValue = Math.min(progressValue + 25, progressMax);
                  progressLabel = getText(76);
                }
                // Ends when the bar hits 0 or the maximum, or when either actor lacks flag
                // 0x200000.
                if (progressValue > 0 && progressValue != progressMax && ((player.flags & 0x200000) == 0 || (activeNpc.flags & 0x200000) == 0)) {
                  break;
                }
                abortScript();
                break;
              }
              default:
                break;
            }
          }
        }
        if (scopeMode) {
          // In timed runs the timer always advances; otherwise it stops at its cap.
          if (reloading || player.timer < scopeShotDelay) {
            player.timer += 100;
          }
          int direction = -1;
          byte pressure = 0;
          // The first held key in this order wins. The direction codes step by 2 (0..14).
          if (keyStates[7] > 0) {
            direction = 0;
            pressure = keyStates[7];
          } else if (keyStates[5] > 0) {
            direction = 8;
            pressure = keyStates[5];
          } else if (keyStates[3] > 0) {
            direction = 4;
            pressure = keyStates[3];
          } else if (keyStates[9] > 0) {
            direction = 12;
            pressure = keyStates[9];
          } else if (keyStates[4] > 0) {
            direction = 2;
            pressure = keyStates[4];
          } else if (keyStates[2] > 0) {
            direction = 6;
            pressure = keyStates[2];
          } else if (keyStates[8] > 0) {
            direction = 10;
            pressure = keyStates[8];
          } else if (keyStates[10] > 0) {
            direction = 14;
            pressure = keyStates[10];
          }
          // The thrust is stats[7] * pressure / 5, capped at stats[7]. For example, stats[7] = 300
          // and pressure 3 gives 180.
          int thrust = 2 * player.stats[7] * pressure * 100 / 1000;
          if (thrust > player.stats[7]) {
            thrust = player.stats[7];
          }
          if (direction >= 0) {
            player.setDirection(direction);
            player.moveSpeed = thrust;
            player.velX += Actor.directionVectors[player.attributes[1] << 1] * (player.moveSpeed / scale) / 3;
            player.velY += Actor.directionVectors[(player.attributes[1] << 1) + 1] * (player.moveSpeed / scale) / 3;
          }
          // Keeps 3/4 of the velocity each frame.
          player.velX *= 3;
          player.velY *= 3;
          player.velX /= 4;
          player.velY /= 4;
          // Velocity in pixels times 1.5 becomes the scope speed.
          scopeVelX = (player.velX >> 8) * 18 / 12;
          scopeVelY = (player.velY >> 8) * 18 / 12;
          if (reloading && player.timer > scopeReloadTime) {
            reloading = false;
            // An empty clip count ends the mission, a positive one reloads, and a negative count
            // leaves the rounds unchanged.
            if (scopeClips == 0) {
              abortScript();
            } else if (scopeClips > 0) {
              scopeClips--;
              scopeRounds = scopeRoundsPerClip;
            }
            dirtyFlags |= 4;
          }
          updateMission();
        } else if (!alertShown) {
          updatePlayer();
          player.update();
          player.collide(objectLists[0], true, false);
        }
        // If anything in this frame changed gameState, stop before drawing.
        if (gameState != 7) {
          return;
        }
        updateEffects();
      }
      if (!scopeMode) {
        if (!soundOn) {
          graphics.translate(shakeX, shakeY);
        }
        graphics.setClip(0, 18, SCREEN_W, 269);
        Graphics screen = graphics;
        // The background buffer wraps around, so it is drawn in four blocks
        int tileX = originX % 270;
        int tileY = originY % 288;
        int leftWidth = 270 - tileX;
        int rightWidth = 270 - leftWidth;
        int topHeight = 288 - tileY;
        int bottomHeight = 288 - topHeight;
        drawClipped(0, 18, leftWidth, topHeight, 0 - tileX, 18 - tileY);
        drawClipped(leftWidth + 0, 18, rightWidth, topHeight, leftWidth + 0, 18 - tileY);
        drawClipped(0, topHeight + 18, leftWidth, bottomHeight, 0 - tileX, topHeight + 18);
        drawClipped(leftWidth + 0, topHeight + 18, rightWidth, bottomHeight, leftWidth + 0, topHeight + 18);
        screen.setClip(0, 18, SCREEN_W, 269);
        graphics.setClip(0, 18, SCREEN_W, 269);
        drawMissionMarkers();
        drawDebugRects();
      }
      for (int layer = 0; layer < 4; layer++) {
        boolean duplicate = false;
        // A cell sampled by several corners is drawn only once, at its first index.
        for (int earlier = 0; earlier < layer; earlier++) {
          if (sampleCells[earlier] == sampleCells[layer]) {
            duplicate = true;
            break;
          }
        }
        if (!duplicate) {
          int offsetX = cellX(sampleCells[layer]);
          int offsetY = cellY(sampleCells[layer]);
          drawVisibleTiles(sampleZones[layer], sampleCells[layer], offsetX, offsetY);
        }
      }
      updateBucket(0);
      updateBucket(1);
      if ((player.flags & 0x100) != 0) {
        player.drawFlashing();
      }
      if (controllable && !cutsceneActive && !scriptPaused && stepOp == 8 && (unlockBits[0] & 3) != 2 && player.attributes[0] != 4 && clockValue < 10000L && hintFrames < 20) {
        // Arrows form a 3x3 grid around the player, skipping the centre cell. Cell n shows
        // keyStates[n + 2] and turns red while that key is held.
        for (int cell = 0; cell < 9; cell++) {
          if (cell != 4) {
            int color = keyStates[cell + 2] > 0 ? 16711680 : 65280;
            drawArrow((cell % 3 - 1) * 13, (cell / 3 - 1) * 13, (player.getCenterX() >> 8) + GameEngine.offsetX, (player.getCenterY() >> 8) + GameEngine.offsetY, color, 22, 22, 11,
                cell + 1, false);
          }
        }
        hintFrames++;
      }
      if (!soundOn) {
        updateUnits();
        updateProjectiles();
      }
      Actor.drawAll();
      updateBucket(2);
      // The top parts of the layers are drawn after the actors so they overlap them.
      for (int layer = 0; layer < 4; layer++) {
        boolean duplicate = false;
        for (int earlier = 0; earlier < layer; earlier++) {
          if (sampleCells[earlier] == sampleCells[layer]) {
            duplicate = true;
            break;
          }
        }
        if (!duplicate) {
          int offsetX = cellX(sampleCells[layer]);
          int offsetY = cellY(sampleCells[layer]);
          drawTileLayer(sampleZones[layer], offsetX, offsetY);
        }
      }
      if (!scopeMode) {
        if (target != null && (player.flags & 8) != 0) {
          aimCounter++;
          byte weapon = player.attributes[3];
          // State 0 == 4 forces weapon 3. Weapon 0 draws its beam without checking ammo.
          if (player.attributes[0] == 4) {
            weapon = 3;
          }
          if (player.attributes[3] == 5) {
            target.drawLaser(18, aimCounter);
          } else if (weapon == 0 || weaponAmmo[weapon] > 0) {
            if (flashAim) {
              // A flash caps the aim counter at 8 and draws a white beam for one frame only.
              aimCounter = Math.min(8, aimCounter);
              target.drawTargetBrackets(16777215, 6, aimCounter);
              flashAim = false;
            } else {
              target.drawTargetBrackets(-1, 6, aimCounter);
            }
          }
        } else {
          aimCounter = 0;
        }
        if (nearbyVehicle != null && (activeNpc == null || nearbyVehicle != activeNpc) && (activeNpc != null || (nearbyVehicle.flags & 0x800) == 0)) {
          nearbyVehicle.drawMarker();
        }
      } else if (savedGraphics != null) {
        drawOffscreenMarkers(false, 0);
        graphics = savedGraphics;
        graphics.drawRegion(tileImage, 0, 0, scopeWidth, scopeHeight, 0, scopeX / 2, scopeY / 2 + 12, 20);
        graphics.drawImage(scopeMask, scopeX / 2, scopeY / 2 + 12, 20);
        drawOffscreenMarkers(true, 11189247);
        int left = scopeX / 2;
        int top = scopeY / 2 + 12;
        int crossX = left;
        if (consumePointerInside(left - scopeWidth / 2, top - scopeHeight / 2, crossX + scopeWidth / 2, crossX + scopeHeight / 2)) {
          pressKey(53);
          releaseKey(53);
        }
        // Crosshair lines
        graphics.setColor(0);
        // Each line runs from a quarter of the scope to 9 pixels short of the centre. A 120-wide
        // scope gives x 30..51 and 69..90.
        graphics.drawLine(crossX + scopeWidth / 4, top + scopeHeight / 2, crossX + (scopeWidth - 18) / 2, top + scopeHeight / 2);
        graphics.drawLine(crossX + scopeWidth * 3 / 4, top + scopeHeight / 2, crossX + (scopeWidth + 18) / 2, top + scopeHeight / 2);
        graphics.drawLine(crossX + scopeWidth / 2, top + scopeHeight / 4, crossX + scopeWidth / 2, top + (scopeHeight - 18) / 2);
        graphics.drawLine(crossX + scopeWidth / 2, top + scopeHeight * 3 / 4, crossX + scopeWidth / 2, top + (scopeHeight + 18) / 2);
      }
      if (!cutsceneActive && !scriptPaused) {
        if (playerWasted) {
          drawTransition();
        } else if (playerBusted) {
          drawMap();
        } else if (missionResult != 0) {
          drawScoreResult();
          countdown -= 100;
          // When the demo's sequence ends, a 10-frame fade starts. When the fade reaches 0, the
          // demo end screen above takes over.
          if (gameOver && missionResult == 0) {
            fadeCounter = 10;
          }
        } else {
          graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
          messageTimer++;
          if (messageCount > 0) {
            // Each queued message stays for 30 frames. Type 1 messages keep the credits area
            // dirty.
            if (messageTimer > 30) {
              dropOldestMessage();
              messageTimer = 0;
            } else if (messageTypes[0] == 1) {
              dirtyFlags |= 1;
            }
          }
          if (!scopeMode) {
            // While wantedTimer is negative at a wanted level above 0, the score is redrawn on even
            // frames.
            boolean blinkScore = wantedLevel > 0 && wantedTimer < 0 && frameCounter % 2L == 0L;
            if ((dirtyFlags & 0x10) == 16 || blinkScore) {
              graphics.setClip(0, 0, 96, 18);
              drawGradient(true);
              drawLevelMarkers(12, 8, wantedLevel, blinkScore);
            }
            if ((dirtyFlags & 1) == 1) {
              if (missionResult == 0) {
                if (messageCount > 0) {
                  if (messageTypes[0] == 0) {
                    graphics.setClip(96, 0, 144, 18);
                    drawGradient(true);
                    font.setPaletteIndex(1);
                    font.drawText(graphics, messageQueue[0], 168, 3, 17);
                  } else {
                    graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
                    font.setPaletteIndex(1);
                    font.drawText(graphics, messageQueue[0], 120, 80, 17);
                  }
                }
                if (messageCount <= 0 || messageTypes[0] == 1) {
                  graphics.setClip(96, 0, 144, 18);
                  drawGradient(true);
                  font.drawText(graphics, intToDollarString(cashAmount), 238, 1, 24);
                }
              }
              if (playerWasted || playerBusted || racing && missionResult < 0) {
                graphics.setClip(96, 0, 144, 18);
                drawGradient(true);
                font.drawText(graphics, intToDollarString(cashAmount), 238, 1, 24);
              }
            }
            if (hintText != "") {
              graphics.setClip(0, 18, SCREEN_W, 269);
              int markerLeft = areaX(hintRoom, hintPoint);
              int markerTop = areaY(hintRoom, hintPoint);
              int markerW = areaWidth(hintRoom, hintPoint) << 8;
              int markerH = areaHeight(hintRoom, hintPoint) << 8;
              int labelX = (markerLeft + markerW / 2 >> 8) + GameEngine.offsetX;
              int labelY = (markerTop + markerH / 2 >> 8) + GameEngine.offsetY;
              font.drawTextLayout(graphics, hintText, labelX, labelY, 33, 240, 0, 50, false, true);
              spriteSheets[1].drawFrame(graphics, 10, (int) (frameCounter >> 1 & 1L), labelX, labelY, 0, 0, 0);
            }
          }
          if (racing) {
            if ((dirtyFlags & 0xff) == 255) {
              graphics.setClip(0, CLIENT_H, SCREEN_W, 33);
              drawGradient(false);
            } else if ((dirtyFlags & 4) == 4) {
              graphics.setClip(128, CLIENT_H, 112, 33);
              drawGradient(false);
              drawLabelWithCount(212, 308, racePosition + 1, 12, 4);
            }
          } else {
            if ((dirtyFlags & 0xff) == 255) {
              graphics.setClip(0, CLIENT_H, SCREEN_W, 33);
              drawGradient(false);
            } else if ((dirtyFlags & 4) != 0) {
              graphics.setClip(133, CLIENT_H, 107, 33);
              drawGradient(false);
            }
            if ((dirtyFlags & 4) != 0) {
              if (scopeMode) {
                graphics.setClip(0, CLIENT_H, SCREEN_W, 33);
                spriteSheets[1].drawFrame(graphics, 3, 0, 143, 315, 0, 0, 0);
                drawLabelWithCount(212, 307, scopeRounds, 11, scopeClips);
              } else {
                graphics.setClip(133, CLIENT_H, 107, 33);
                if (player.attributes[0] != 4 || weaponAmmo[3] != 0) {
                  byte weapon;
                  if (player.attributes[0] == 4) {
                    weapon = 3;
                  } else {
                    weapon = player.attributes[3];
                  }
                  if (weapon == 1) {
                    drawAmmoCell(180, 317, 212, 308, weapon);
                  } else {
                    drawAmmoCell(171, 317, 215, 308, weapon);
                  }
                }
              }
            }
          }
          if ((dirtyFlags & 0x102) != 0) {
            graphics.setClip(60, CLIENT_H, 68, 33);
            drawGradient(false);
            if (onFoot) {
              drawPanelWithCount(86, 305, 115, 300);
            } else {
              drawPowerMeter();
            }
          }
          if (!scopeMode && !soundOn) {
            drawMapMarkers();
          }
          if (!racing && activeMission >= 0 && progressVisible && (progressValue >= 0 || missionResult == 0 && countdown > 0) && (!scopeMode || message == "")) {
            int shift = 0;
            if (scopeMode) {
              shift = 18;
            }
            graphics.setClip(0, 18 - shift, SCREEN_W, 12);
            graphics.setColor(0);
            graphics.fillRect(0, 18 - shift, SCREEN_W, 12);
            if (progressLabel != null) {
              font.drawText(graphics, progressLabel, 62, 24 - shift, 6);
            }
            graphics.setColor(16777215);
            graphics.fillRect(4, 20 - shift, 56, 8);
            graphics.setColor(16711680);
            int barWidth;
            if (progressValue < 0) {
              // The 54-pixel bar shows the timer when progressValue is negative; 30 of 120 gives
              // 13 pixels.
              barWidth = 54 * countdown / progressMax;
            } else if (progressValue * 5 < progressMax && frameCounter % (30 * progressValue / progressMax + 1) == 0L) {
              barWidth = 0;
            } else {
              barWidth = 54 * progressValue / progressMax;
            }
            graphics.fillRect(5, 21 - shift, barWidth, 6);
            // Red frame while the bar is low
            if (progressValue >= 0 && progressValue * 5 < progressMax || progressValue == 0) {
              graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
              graphics.setColor(16711680);
              graphics.drawRect(0, 0, 239, 319);
              dirtyFlags |= 0x200;
            }
          }
          graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
          if (!soundOn) {
            drawMissionPointers();
          }
          if (nearbyVehicle != null && (player.flags & 0x200) != 0 && !controllable) {
            drawHealthBar(nearbyVehicle);
          }
          if (!onFoot && (player.flags & 4) != 0) {
            drawHealthBar(player);
          }
          if (pauseButtonVisible && !cutsceneActive && missionResult == 0 && message == "" && !playerWasted && !playerBusted && !soundOn) {
            graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
            if (isPointerInside(10, 35, 46, 75)) {
              buttonSprites.drawFrame(graphics, 2, 1, 10, 35, 0, 0, 0);
            } else {
              buttonSprites.drawFrame(graphics, 2, 0, 10, 35, 0, 0, 0);
            }
          }
          // Bit 0x100 survives one frame as bit 2 so the middle panel is redrawn next frame;
          // otherwise bits 0..9 are cleared.
          if ((dirtyFlags & 0x100) != 0) {
            dirtyFlags = (dirtyFlags & ~0x100) | 2;
          } else {
            dirtyFlags &= ~0x3ff;
          }
          // At low vehicle health this sets 0x100 on every other frame, making the panel flicker.
          if (onFoot && player.stats[0] < 20 && (frameCounter & 1L) == 0L) {
            dirtyFlags |= 0x100;
          }
          // With no info panel shown, statusY is reset and the score and message HUD are
          // repainted.
          if ((nearbyVehicle == null || (player.flags & 0x200) == 0 || controllable) && (onFoot || (player.flags & 4) == 0) && statusY < 18) {
            statusY = 320;
            dirtyFlags |= 0x31;
          }
          graphics.setClip(0, 18, SCREEN_W, 269);
          Graphics screen = graphics;
          if (!scopeMode) {
            // Touch areas map to Canvas keys: 35 is KEY_POUND, 48 is KEY_NUM0 (A) and 42 is
            // KEY_STAR (B).
            if (consumePointerInside(140, CLIENT_H, SCREEN_W, SCREEN_H)) {
              pressKey(35);
              releaseKey(35);
            }
            if (consumePointerInside(155, 245, 195, 285)) {
              pressKey(48);
              releaseKey(48);
            }
            if (isPointerInside(155, 245, 195, 285)) {
              extraSprites.drawFrame(screen, 4, 1, 155, 245, 0, 0, 0);
              font.drawText(screen, "A", 171, 261, 0);
            } else {
              extraSprites.drawFrame(screen, 4, 0, 155, 245, 0, 0, 0);
              font.drawText(screen, "A", 171, 260, 0);
            }
            // B sends its key for as long as the pointer is over it, not just on a tap.
            if (isPointerInside(200, 245, SCREEN_W, 285)) {
              pressKey(42);
              releaseKey(42);
              extraSprites.drawFrame(screen, 4, 1, 200, 245, 0, 0, 0);
              font.drawText(screen, "B", 216, 261, 0);
            } else {
              extraSprites.drawFrame(screen, 4, 0, 200, 245, 0, 0, 0);
              font.drawText(screen, "B", 216, 260, 0);
            }
          }
          // On-screen keypad 1..9
          if (isPointerWithin(40 - keyButtonWidth + 1, 210 - keyButtonHeight + 1, keyButtonWidth - 2, keyButtonHeight - 2)) {
            graphics.drawRGB(keyButtonPressedRgb, 0, keyButtonWidth, 40 - keyButtonWidth, 210 - keyButtonHeight, keyButtonWidth, keyButtonHeight, true);
          } else {
            graphics.drawRGB(keyButtonIdleRgb, 0, keyButtonWidth, 40 - keyButtonWidth, 210 - keyButtonHeight, keyButtonWidth, keyButtonHeight, true);
          }
          if (isPointerWithin(40 - keyButtonWidth + 1, 210 - keyButtonHeight + 1, keyButtonWidth - 2, keyButtonHeight - 2)) {
            pressKey(49);
            releaseKey(49);
          }
          font.drawText(graphics, "1", 40 - keyButtonWidth + keyButtonWidth / 3, 210 - keyButtonHeight + keyButtonHeight / 4, 17);
          if (isPointerWithin(keyButtonWidth + (40 - keyButtonWidth) + 1, 210 - keyButtonHeight + 1, keyButtonWidth - 2, keyButtonHeight - 2)) {
            graphics.drawRGB(keyButtonPressedRgb, 0, keyButtonWidth, keyButtonWidth + (40 - keyButtonWidth), 210 - keyButtonHeight, keyButtonWidth, keyButtonHeight, true);
          } else {
            graphics.drawRGB(keyButtonIdleRgb, 0, keyButtonWidth, keyButtonWidth + (40 - keyButtonWidth), 210 - keyButtonHeight, keyButtonWidth, keyButtonHeight, true);
          }
          if (isPointerWithin(keyButtonWidth + (40 - keyButtonWidth) + 1, 210 - keyButtonHeight + 1, keyButtonWidth - 2, keyButtonHeight - 2)) {
            pressKey(50);
            releaseKey(50);
          }
          font.drawText(graphics, "2", keyButtonWidth + (40 - keyButtonWidth) + keyButtonWidth / 3, 210 - keyButtonHeight + keyButtonHeight / 4, 17);
          if (isPointerWithin(2 * keyButtonWidth + (40 - keyButtonWidth) + 1, 210 - keyButtonHeight + 1, keyButtonWidth - 2, keyButtonHeight - 2)) {
            graphics.drawRGB(keyButtonPressedRgb, 0, keyButtonWidth, 2 * keyButtonWidth + (40 - keyButtonWidth), 210 - keyButtonHeight, keyButtonWidth, keyButtonHeight, true);
          } else {
            graphics.drawRGB(keyButtonIdleRgb, 0, keyButtonWidth, 2 * keyButtonWidth + (40 - keyButtonWidth), 210 - keyButtonHeight, keyButtonWidth, keyButtonHeight, true);
          }
          if (isPointerWithin(2 * keyButtonWidth + (40 - keyButtonWidth) + 1, 210 - keyButtonHeight + 1, keyButtonWidth - 2, keyButtonHeight - 2)) {
            pressKey(51);
            releaseKey(51);
          }
          font.drawText(graphics, "3", 2 * keyButtonWidth + (40 - keyButtonWidth) + keyButtonWidth / 3, 210 - keyButtonHeight + keyButtonHeight / 4, 17);
          if (isPointerWithin(40 - keyButtonWidth + 1, 211, keyButtonWidth - 2, keyButtonHeight - 2)) {
            graphics.drawRGB(keyButtonPressedRgb, 0, keyButtonWidth, 40 - keyButtonWidth, 210, keyButtonWidth, keyButtonHeight, true);
          } else {
            graphics.drawRGB(keyButtonIdleRgb, 0, keyButtonWidth, 40 - keyButtonWidth, 210, keyButtonWidth, keyButtonHeight, true);
          }
          if (isPointerWithin(40 - keyButtonWidth + 1, 211, keyButtonWidth - 2, keyButtonHeight - 2)) {
            pressKey(52);
            releaseKey(52);
          }
          font.drawText(graphics, "4", 40 - keyButtonWidth + keyButtonWidth / 3, 210 + keyButtonHeight / 4, 17);
          if (isPointerWithin(keyButtonWidth + (40 - keyButtonWidth) + 1, 211, keyButtonWidth - 2, keyButtonHeight - 2)) {
            graphics.drawRGB(keyButtonPressedRgb, 0, keyButtonWidth, keyButtonWidth + (40 - keyButtonWidth), 210, keyButtonWidth, keyButtonHeight, true);
          } else {
            graphics.drawRGB(keyButtonIdleRgb, 0, keyButtonWidth, keyButtonWidth + (40 - keyButtonWidth), 210, keyButtonWidth, keyButtonHeight, true);
          }
          if (isPointerWithin(keyButtonWidth + (40 - keyButtonWidth) + 1, 211, keyButtonWidth - 2, keyButtonHeight - 2)) {
            pressKey(53);
            releaseKey(53);
          }
          font.drawText(graphics, "5", keyButtonWidth + (40 - keyButtonWidth) + keyButtonWidth / 3, 210 + keyButtonHeight / 4, 17);
          if (isPointerWithin(2 * keyButtonWidth + (40 - keyButtonWidth) + 1, 211, keyButtonWidth - 2, keyButtonHeight - 2)) {
            graphics.drawRGB(keyButtonPressedRgb, 0, keyButtonWidth, 2 * keyButtonWidth + (40 - keyButtonWidth), 210, keyButtonWidth, keyButtonHeight, true);
          } else {
            graphics.drawRGB(keyButtonIdleRgb, 0, keyButtonWidth, 2 * keyButtonWidth + (40 - keyButtonWidth), 210, keyButtonWidth, keyButtonHeight, true);
          }
          if (isPointerWithin(2 * keyButtonWidth + (40 - keyButtonWidth) + 1, 211, keyButtonWidth - 2, keyButtonHeight - 2)) {
            pressKey(54);
            releaseKey(54);
          }
          font.drawText(graphics, "6", 2 * keyButtonWidth + (40 - keyButtonWidth) + keyButtonWidth / 3, 210 + keyButtonHeight / 4, 17);
          if (isPointerWithin(40 - keyButtonWidth + 1, 210 + keyButtonHeight + 1, keyButtonWidth - 2, keyButtonHeight - 2)) {
            graphics.drawRGB(keyButtonPressedRgb, 0, keyButtonWidth, 40 - keyButtonWidth, 210 + keyButtonHeight, keyButtonWidth, keyButtonHeight, true);
          } else {
            graphics.drawRGB(keyButtonIdleRgb, 0, keyButtonWidth, 40 - keyButtonWidth, 210 + keyButtonHeight, keyButtonWidth, keyButtonHeight, true);
          }
          if (isPointerWithin(40 - keyButtonWidth + 1, 210 + keyButtonHeight + 1, keyButtonWidth - 2, keyButtonHeight - 2)) {
            pressKey(55);
            releaseKey(55);
          }
          font.drawText(graphics, "7", 40 - keyButtonWidth + keyButtonWidth / 3, 210 + keyButtonHeight + keyButtonHeight / 4, 17);
          if (isPointerWithin(keyButtonWidth + (40 - keyButtonWidth) + 1, 210 + keyButtonHeight + 1, keyButtonWidth - 2, keyButtonHeight - 2)) {
            graphics.drawRGB(keyButtonPressedRgb, 0, keyButtonWidth, keyButtonWidth + (40 - keyButtonWidth), 210 + keyButtonHeight, keyButtonWidth, keyButtonHeight, true);
          } else {
            graphics.drawRGB(keyButtonIdleRgb, 0, keyButtonWidth, keyButtonWidth + (40 - keyButtonWidth), 210 + keyButtonHeight, keyButtonWidth, keyButtonHeight, true);
          }
          if (isPointerWithin(keyButtonWidth + (40 - keyButtonWidth) + 1, 210 + keyButtonHeight + 1, keyButtonWidth - 2, keyButtonHeight - 2)) {
            pressKey(56);
            releaseKey(56);
          }
          font.drawText(graphics, "8", keyButtonWidth + (40 - keyButtonWidth) + keyButtonWidth / 3, 210 + keyButtonHeight + keyButtonHeight / 4, 17);
          if (isPointerWithin(2 * keyButtonWidth + (40 - keyButtonWidth) + 1, 210 + keyButtonHeight + 1, keyButtonWidth - 2, keyButtonHeight - 2)) {
            graphics.drawRGB(keyButtonPressedRgb, 0, keyButtonWidth, 2 * keyButtonWidth + (40 - keyButtonWidth), 210 + keyButtonHeight, keyButtonWidth, keyButtonHeight, true);
          } else {
            graphics.drawRGB(keyButtonIdleRgb, 0, keyButtonWidth, 2 * keyButtonWidth + (40 - keyButtonWidth), 210 + keyButtonHeight, keyButtonWidth, keyButtonHeight, true);
          }
          if (isPointerWithin(2 * keyButtonWidth + (40 - keyButtonWidth) + 1, 210 + keyButtonHeight + 1, keyButtonWidth - 2, keyButtonHeight - 2)) {
            pressKey(57);
            releaseKey(57);
          }
          font.drawText(graphics, "9", 2 * keyButtonWidth + (40 - keyButtonWidth) + keyButtonWidth / 3, 210 + keyButtonHeight + keyButtonHeight / 4, 17);
        }
      } else {
        drawHudBars();
      }
      if (!scopeMode && !cutsceneActive && gameState == 7) {
        updateSoftKeys();
        // canAct() is checked again before the right soft key, so the left handler can block it.
        if (canAct()) {
          handleLeftSoftKey(true);
        }
        if (canAct()) {
          handleRightSoftKey(true);
        }
        if (activeMission < 0) {
          updateEconomy();
          clockValue += 100L;
        }
        sessionMillis += 100L;
        if (fadeCounter > 0) {
          fadeCounter--;
          graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
          graphics.setColor(0);
          int step;
          if (gameOver && missionResult == 0) {
            step = fadeCounter + 1;
            graphics.fillRect(0, 0, SCREEN_W, 37);
            graphics.fillRect(0, 279, SCREEN_W, 41);
          } else {
            step = 10 - fadeCounter;
          }
          for (int lineY = 0; lineY < SCREEN_H; lineY += step) {
            graphics.drawLine(0, lineY, SCREEN_W, lineY);
          }
          dirtyFlags = 255;
        }
      }
      // Must mirror the shake translate above; both are skipped while paused.
      if (!scopeMode && !soundOn) {
        graphics.translate(-shakeX, -shakeY);
      }
      // Key 14 pauses only when the pause button is visible and nothing else is open. A tap on the
      // button pauses regardless of those checks.
      if (!soundOn && (keyStates[14] < 0 && pauseButtonVisible && !cutsceneActive && missionResult == 0 && message == "" && !playerWasted && !playerBusted || consumePointerInside(10, 35, 46, 75))) {
        setScene(9);
        soundOn = true;
        return;
      }
      if (missionIntroActive) {
        if (introStep == 3) {
          soundOn = false;
          missionIntroActive = false;
        } else {
          // Intro steps advance every 2 seconds. Step 1 shows the title, step 2 closes the bars,
          // and step 3 ends the intro.
          if (System.currentTimeMillis() - introTime >= 2000L) {
            introStep++;
            introTime = System.currentTimeMillis();
          }
          graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
          switch (introStep) {
            case 1:
              introBarHeight = 160;
              drawIntroTitle();
              break;
            case 2:
              if (introBarHeight <= 18 || introBarHeight >= 287) {
                dirtyFlags = 255;
              }
              // The bars start at 160 each, covering the full 320-pixel screen, and shrink by 8
              // pixels per frame.
              if ((introBarHeight -= 8) <= 0) {
                introBarHeight = 0;
              }
              graphics.setColor(0);
              graphics.fillRect(0, 0, SCREEN_W, introBarHeight);
              graphics.fillRect(0, SCREEN_H - introBarHeight, SCREEN_W, introBarHeight);
              break;
            default:
              break;
          }
        }
        // Keeps the world frozen while the intro runs.
        soundOn = true;
      }
    }
  }

    static void startScreenShake() {
        shakeTimer = 14;
        vibrateIfEnabled(200);
    }

    private static void stopScreenShake() {
        shakeX = 0;
        shakeY = 0;
    }

    public static boolean getCheatFlag(int index) {
        return cheatFlags[index];
    }

    /**
     * fullReset also clears the wanted state and resets missions; a plain spawn keeps them.
     */
    private static void spawnPlayer(boolean fullReset) {
        onFoot = true;
        playerWasted = false;
        reloading = false;
        controllable = true;
        scriptPaused = false;
        playerBusted = false;
        actionTimer = 0;
        savedPlayer = null;
        cutsceneActive = false;
        if (fullReset) {
            wantedLevel = 0;
            wantedPoints = 0;
            wantedTimer = 0;
        }
        // A running mission is cleared on spawn except in cutscene mode, which advances it
        // instead.
        if (activeMission >= 0 && !racing) {
            abortScript();
        }
        countA = 0;
        shopMode = -1;
        byte area = spawnArea;
        int areaType = roomMap[area] & 0x1f;
        // Each row of spawn points holds (x, y, direction) triples per spawn index, and the row is
        // chosen by the low 5 bits of the area's flags.
        short spawnX = playerSpawns[areaType][spawnIndex * 3];
        short spawnY = playerSpawns[areaType][spawnIndex * 3 + 1];
        short spawnDirection = playerSpawns[areaType][spawnIndex * 3 + 2];
        int x = spawnX + cellX(area);
        int y = spawnY + cellY(area);
        int areaChanged = 0;
        // The spawn position was already read from the old spawnIndex/spawnArea above. Only
        // afterwards is the stored point reset to the level's default (bytes 5 and 6 of its
        // 11-byte levelData record), and a change forces reloadArea.
        if (spawnIndex != levelData[worldIndex * 11 + 6] || spawnArea != levelData[worldIndex * 11 + 5]) {
            spawnIndex = levelData[worldIndex * 11 + 6];
            spawnArea = levelData[worldIndex * 11 + 5];
            areaChanged = 1;
        }
        if (racing) {
            stepScript();
            Actor actor = objectLists[3];
            int highest = -1;
            Actor source = null;
            // pick the flagged actor with the highest order value
            for (; actor != null; actor = actor.next) {
                if ((actor.flags & 0x800) != 0 && actor.scriptId > highest) {
                    source = actor;
                    highest = actor.scriptId;
                }
            }
            player = allocUnit(3);
            byte direction = source.attributes[1];
            int min = Math.min(source.stats[4], source.stats[5]);
            int max;
            // max << 3 then / 4 is max * 2. For example, a max of 40 gives an offset of 80.
            int offset = ((max = Math.max(source.stats[4], source.stats[5])) << 3) / 4;
            int signX = Actor.directionVectors[direction << 1] > 0 ? 1 : Actor.directionVectors[direction << 1] == 0 ? 0 : -1;
            int signY = Actor.directionVectors[(direction << 1) + 1] > 0 ? 1 : Actor.directionVectors[(direction << 1) + 1] == 0 ? 0 : -1;
            // The whole sum is shifted, so this parses as (source.x + signX * offset) >> 8 and
            // yields a whole-pixel coordinate.
            int posX = source.posX + signX * offset >> 8;
            int posY = source.posY + signY * offset >> 8;
            // Parsed as ((highest + 1) & 1), so this is true when the highest order is even. The
            // sideways shift crosses the axes: x takes signY and y takes signX, giving a step
            // perpendicular to the source's heading.
            if ((highest + 1 & 1) != 0) {
                posX += signY * (min * 3) / 2 >> 8;
                posY += signX * (min * 3) / 2 >> 8;
            }
            player.init((byte) 4, posX, posY, spriteSheets[14], 1, (byte) 1, 3, -1, -1, 40, -1);
            player.setDirection(direction);
            // The spawn table holds triples (sheet index, frame, …). This finds the entry matching
            // the sheet 14/frame 1 vehicle created above; if none matches, state[14] is left as
            // is.
            for (int k = 0; k < vehicleTypes.length / 3; k++) {
                if (vehicleTypes[k * 3] == 14 && vehicleTypes[k * 3 + 1] == 1) {
                    player.attributes[14] = (byte) k;
                    break;
                }
            }
            onFoot = false;
            for (int k = 0; k < 4; k++) {
                raceProgress[k] = 0;
            }
            racePosition = 3;
            raceCars[racePosition] = player;
            Actor.cameraMode = 5;
        } else {
            if (player == null) {
                player = new Actor();
            } else {
                player.reset();
            }
            // The starting health here, 300 or 100, matches the one set on respawn for the same
            // SmsPurchase.buyAfterTimeout state.
            if (SmsPurchase.buyAfterTimeout) {
                player.init((byte) 5, x, y, spriteSheets[2], 0, (byte) 1, 2, 1536, 32767, 300, -1);
            } else {
                player.init((byte) 5, x, y, spriteSheets[2], 0, (byte) 1, 2, 1536, 32767, 100, -1);
            }
            player.setDirection(spawnDirection);
            player.stats[0] = cash;
            // This drops aim bits 0x8 and 0x10 so the new player starts without a target.
            player.flags &= ~0x18;
            player.attributes[3] = 0;
            normalizeTimers();
            // The loop runs once, so only the first entry is ever given.
            for (int k = 0; k < 1; k++) {
                if (firstUnitHealth[k] > 0) {
                    spawnUnit(firstUnitHealth[k]);
                }
            }
            if (vehicleIndex >= 0) {
                // spawn inside the stored vehicle, keeping the figure on foot aside
                removeFromBucket((savedPlayer = player).attributes[10], savedPlayer.attributes[9]);
                (player = allocUnit(3)).init((byte) 4, x, y, spriteSheets[vehicleTypes[vehicleIndex * 3]], vehicleTypes[vehicleIndex * 3 + 1], (byte) 1, 3, -1, -1, 40, -1);
                player.variant = vehicleVariant;
                player.setDirection(spawnDirection);
                player.attributes[14] = vehicleIndex;
                player.stats[0] = vehicleHealth;
                player.setFrame(0);
                if (vehicleIndex == 0) {
                    player.flags |= 0x20;
                }
                onFoot = false;
                handleActorEvent(player, 1);
            }
            // The stored vehicle is consumed, so only the next spawn starts inside it.
            vehicleIndex = -1;
        }
        rebuildLevel();
        if (areaChanged != 0) {
            reloadArea(true);
        }
        cameraTarget = player;
        // Offsets are 120 and 134.5 pixels in 1/256 units (30720 = 120 << 8, 34432 = 134.5 * 256),
        // placing the player at that point of the view. The camera must be set before updateZones,
        // which samples relative to the view.
        setCameraPosition(player.posX - 30720, player.posY - 34432);
        // With both arrays at -1, every cell sampled in updateZones counts as newly entered, so
        // each distinct cell around the spawn is populated.
        for (int k = 0; k < 4; k++) {
            sampleCells[k] = -1;
            previousCells[k] = -1;
        }
        updateZones();
        setCameraPosition(player.posX - 30720, player.posY - 34432);
        pedestrianCap = 6;
        vehicleCap = 4;
        policeShare = policeShares[0];
        if (racing) {
            pedestrianCap = 0;
            vehicleCap = 0;
            policeShare = 0;
        } else {
            refreshHud();
            refreshMap();
        }
        // 255 marks all eight low dirty bits, so the whole HUD is redrawn after a spawn.
        dirtyFlags = 255;
        if (fullReset) {
            // Mission texts are wiped only when no mission phase is active; resetMissions runs on
            // every full reset.
            if (missionResult == 0) {
                activeMission = -1;
                progressValue = -1;
                message = "";
                lastMessage = "";
                hintText = "";
                choicePrompt = "";
                dialogIndex = 0;
            }
            resetMissions();
        }
    }

    public static void addMoney(int amount) {
        cashAmount += amount;
        budgetTier = 0;
        // Thresholds are stored in units of 10000. The loop counts how many are exceeded, and the
        // decrement below makes the rank -1 under the first. For example, thresholds {1, 5} with
        // 60000 in money count 2 and give rank 1.
        while (budgetTier < rankThresholds.length && cashAmount > rankThresholds[budgetTier] * 10000) {
            budgetTier++;
        }
        budgetTier--;
        // The balance is capped at nine digits.
        if (cashAmount > 999999999) {
            cashAmount = 999999999;
        } else if (cashAmount < 0) {
            int refunded = 0;
            // refund owned entries at 90% of their value until the balance is positive
            for (int k = 0; k < 7; k++) {
                if (businessData[k * 10 + 5] >= 0) {
                    int value;
                    // The entry is sold before its refund, so the recursive call, while the
                    // balance is still negative, goes on to the next owned entry.
                    businessData[k * 10 + 5] = -1;
                    businessData[k * 10 + 6] = 0;
                    businessData[k * 10 + 7] = 0;
                    // The value computed here is refunded at 90%. For example, factors 3 and 40
                    // give 6000 and a refund of 5400. The recursive call
                    // redoes the rank and caps.
                    addMoney((value = 100 * businessData[k * 10] * businessSpecs[k * 5 + 2] / 2) * 90 / 100);
                    refunded = 1;
                    if (cashAmount > 0) {
                        break;
                    }
                }
            }
            // Insurance pays 25000 once and is then cleared, so it covers only one overdraft.
            if (insurancePaid) {
                useInsurance();
                addMoney(25000);
                insurancePaid = false;
                refunded = 1;
            }
            if (refunded == 1) {
                message = getText(201);
                speakerId = -1;
                dialogIndex = 0;
            }
        }
        // Whatever the refunds achieved, the balance never stays below zero.
        if (cashAmount < 0) {
            cashAmount = 0;
        }
    }

    private static void updateZones() {
        currentRoomType = cellType(player.posX, player.posY);
        // This snaps to the top-left pixel of the grid cell. For example, x = 42 px with a block
        // width of 16 gives 32.
        roomOriginX = (player.posX >> 8) / blockPixelWidth * blockPixelWidth;
        roomOriginY = (player.posY >> 8) / blockPixelHeight * blockPixelHeight;
        for (int k = 0; k < 4; k++) {
            // sampleOffsets holds (x, y) pixel pairs relative to the view. The addition happens
            // before the shift, converting the sum to 1/256 units.
            sampleZones[k] = cellType(originX + sampleOffsets[k << 1] << 8, originY + sampleOffsets[(k << 1) + 1] << 8);
            previousCells[k] = sampleCells[k];
            sampleCells[k] = cellIndex(originX + sampleOffsets[k << 1] << 8, originY + sampleOffsets[(k << 1) + 1] << 8);
            if (previousCells[k] != sampleCells[k]) {
                // only report a cell that no sample point covered before or covers now
                int seen = 0;
                for (int other = 0; seen == 0 && other < 4; other++) {
                    // A cell is reported only if no sample held it last update and no other sample
                    // holds it now, so one cell is populated at most once.
                    if (previousCells[other] == sampleCells[k] || other != k && sampleCells[other] == sampleCells[k]) {
                        seen = 1;
                    }
                }
                if (seen == 0) {
                    populateCell(sampleZones[k], sampleCells[k]);
                }
            }
        }
    }

    private static void updatePlayer() {
        player.posX = Math.max(1, player.posX);
        player.posX = Math.min(player.posX, mapWidth - 1 << 8);
        // 11264 is 44 << 8, a 44-pixel top margin; the other bounds keep the position one pixel
        // inside the map.
        player.posY = Math.max(11264, player.posY);
        player.posY = Math.min(player.posY, mapHeight - 1 << 8);
        updateZones();
        if (updateMission()) {
            return;
        }
        if (wantedLevel > 0) {
            // A negative timer within one tick (100) of zero marks the wanted display dirty just
            // before it crosses.
            if (wantedTimer < 0 && 100 >= -wantedTimer) {
                dirtyFlags |= 0x10;
            }
            if (!policeInView) {
                wantedTimer += 100;
                // wanted points decay over time, lowering the level past each threshold
                while (wantedTimer >= 400) {
                    int step = 1;
                    wantedPoints--;
                    int previousLevel = wantedLevel;
                    while (wantedLevel >= 1 && wantedPoints < wantedThresholds[wantedLevel - 1]) {
                        wantedLevel--;
                    }
                    if (wantedLevel <= 0) {
                        wantedPoints = 0;
                        wantedLevel = 0;
                    }
                    if (previousLevel != wantedLevel) {
                        dirtyFlags |= 0x10;
                        if (wantedLevel != 0) {
                            showMessage(new StringBuffer().append(getText(61)).append(wantedLevel).toString(), 0, true);
                        }
                    }
                    // The mask table needs an entry for every level from 0 up to the highest.
                    policeShare = policeShares[wantedLevel];
                    wantedTimer -= 400;
                }
            }
        }
        handled: {
            if (!playerWasted && !playerBusted) {
                if (!scriptPaused) {
                    if (onFoot) {
                        if (controllable) {
                            byte weapon = player.attributes[3];
                            if (reloading && player.timer > reloadTimes[weapon]) {
                                normalizeTimers();
                                reloading = false;
                                dirtyFlags |= 4;
                                player.timer = 0;
                            }
                            if ((player.flags & 8) != 0 && weapon == 5) {
                                int direction;
                                if ((direction = heldKeyDirection()) >= 0) {
                                    int index = direction << 1;
                                    // At scale 100, a moveTable entry of 1 gives (1 << 11) *
                                    // 100 / 100 >> 8 = 8. A larger scale shrinks the step.
                                    int stepX = (Actor.moveTable[index] << 11) * 100 / scale >> 8;
                                    int stepY = (Actor.moveTable[index + 1] << 11) * 100 / scale >> 8;
                                    crosshair.posX += stepX;
                                    crosshair.posY += stepY;
                                    // 51968 is 203 << 8. The crosshair stays within 203 pixels of
                                    // the player on each axis, and only the axis that overstepped
                                    // is undone.
                                    if (Math.abs(crosshair.posX - player.posX) > 51968) {
                                        crosshair.posX -= stepX;
                                    }
                                    if (Math.abs(crosshair.posY - player.posY) > 51968) {
                                        crosshair.posY -= stepY;
                                    }
                                    // 4608 is 18 << 8, matching the mapWidth - 18 and mapHeight -
                                    // 18 limits: an 18-pixel margin on every edge.
                                    if (crosshair.posX < 4608) {
                                        crosshair.posX = 4608;
                                    }
                                    if (crosshair.posX > mapWidth - 18 << 8) {
                                        crosshair.posX = mapWidth - 18 << 8;
                                    }
                                    if (crosshair.posY < 4608) {
                                        crosshair.posY = 4608;
                                    }
                                    if (crosshair.posY > mapHeight - 18 << 8) {
                                        crosshair.posY = mapHeight - 18 << 8;
                                    }
                                }
                                player.flags &= ~0x18;
                                player.flags |= 8;
                                if (keyStates[6] == 1) {
                                    // Starting at -30 keeps the aim alive longer before the check
                                    // that drops it once actionTimer passes 30.
                                    actionTimer = -30;
                                    // The event receives the previous target before target is
                                    // switched to the crosshair.
                                    player.handleEvent(4, target);
                                    target = crosshair;
                                } else {
                                    if (keyStates[1] < 0) {
                                        player.flags &= ~0x18;
                                        aimAt(player);
                                        break handled;
                                    }
                                    if (keyStates[12] < 0) {
                                        if (!reloading) {
                                            cycleSlot(1);
                                            target = null;
                                            break handled;
                                        }
                                    } else if (keyStates[11] < 0 && !reloading) {
                                        cycleSlot(5);
                                        target = null;
                                        break handled;
                                    }
                                }
                                player.setThrottle(0);
                                player.updateAim();
                                player.setAnimation(-1);
                                player.update();
                                aimAt(crosshair);
                            } else {
                                if ((touchedTrigger = findTrigger()) != -1) {
                                    alertShown = true;
                                    countA = 0;
                                } else if (shopMode != -1) {
                                    showMessage(getText(62), 0, true);
                                } else if (lockedVehicle != null) {
                                    showMessage(getText(63), 0, true);
                                }
                                if (activeMission == -1 && (activeMission = findMissionAtPlayer()) != -1) {
                                    lastMessage = "";
                                    stepOffset = 0;
                                    missionResult = 0;
                                    countdown = 0;
                                    nextScriptId = 0;
                                    stepOp = missionScripts[activeMission][1];
                                    int missionId;
                                    // Two status bits per mission across episodes of 30 missions.
                                    // For example, missionId 6 gives byte 1, shift 4, mask 0x30.
                                    int flagIndex = (missionId = activeMission + missionPage * 30) / 4;
                                    if (missionId == 1) {
                                        difficulty = 1;
                                    }
                                    // two status bits per mission, four missions to a byte
                                    unlockBits[flagIndex] &= ~(3 << (missionId % 4 << 1));
                                    unlockBits[flagIndex] |= 3 << (missionId % 4 << 1);
                                    goalDirection = -240;
                                    titleOffsetY = -320;
                                    setPedestrianCap(3);
                                    setVehicleCap(2);
                                    requestMusic(4);
                                    stepScript();
                                }
                                nearbyVehicle = findNearestUnit(3, 7776);
                                // A locked vehicle less than twice as far away as the nearest free
                                // one suppresses the free one, so the locked-vehicle prompt and
                                // menu apply instead.
                                if (lockedVehicle != null && nearbyVehicle != null && lockedVehicle.distanceTo(player) < 2 * nearbyVehicle.distanceTo(player)) {
                                    nearbyVehicle = null;
                                }
                                if (nearbyVehicle != null) {
                                    player.faceTowards(nearbyVehicle.getCenterX(), nearbyVehicle.getCenterY());
                                }
                                // Short-circuit order matters: the weapon switch runs only for a
                                // negative key state with no active effect, key 12 (forward)
                                // before key 11 (back). A switch that fires skips the rest of
                                // this update.
                                if ((keyStates[12] >= 0 || reloading || !cycleSlot(1)) && (keyStates[11] >= 0 || reloading || !cycleSlot(5))) {
                                    if ((player.flags & 8) != 0) {
                                        player.flags &= ~0x18;
                                        player.flags |= 8;
                                        // Unarmed reach is 1350 against 18150 for weapons.
                                        if (weapon == 0) {
                                            target = findTarget(player, 0, 1350);
                                        } else {
                                            target = findTarget(player, 0, 18150);
                                        }
                                        if (keyStates[6] != 0) {
                                            if (weapon == 0) {
                                                // An unarmed press on a state-9 target out of range
                                                // starts boarding: control is released and flag
                                                // 0x2000000 is set until boarding ends.
                                                if (target != null && target.attributes[0] == 9 && !actorsOverlap(player, target, 30, 8)) {
                                                    boardTarget = target;
                                                    target = null;
                                                    controllable = false;
                                                    boardTimer = 0;
                                                    player.flags |= 0x2000000;
                                                } else {
                                                    player.handleEvent(4, target);
                                                }
                                            } else {
                                                player.handleEvent(4, target);
                                                if (target != null) {
                                                    actionTimer = -30;
                                                }
                                            }
                                        }
                                    } else if (keyStates[6] != 0) {
                                        player.flags &= ~0x18;
                                        player.flags |= 8;
                                        player.stop();
                                        actionTimer = -30;
                                        applyBlast(player.posX, player.posY, 0, 13824, player);
                                        if (player.attributes[3] == 5) {
                                            showMessage(getText(94), 0, true);
                                            clearWeapon();
                                            // The fire press is consumed so it does not repeat
                                            // after the weapon is cleared.
                                            keyStates[6] = 0;
                                            break handled;
                                        }
                                    }
                                    if ((target != null || (player.flags & 8) != 0) && actionTimer > 30) {
                                        clearAim();
                                        player.flags &= ~0x18;
                                        target = null;
                                        player.stop();
                                    }
                                    if (keyStates[1] < 0) {
                                        if (shopMode >= 0 && missionResult == 0) {
                                            shopStep = -1;
                                            bossAlive = true;
                                            countA = 0;
                                            queuedTrack = 1;
                                            // 983295 is 0xF00FF: all eight low dirty bits plus
                                            // bits 16 to 19.
                                            dirtyFlags = 983295;
                                            break handled;
                                        }
                                        if (nearbyVehicle != null) {
                                            controllable = false;
                                            player.enter(nearbyVehicle);
                                            target = null;
                                        } else if (lockedVehicle != null) {
                                            shopMode = 1;
                                            shopStep = -1;
                                            setScene(8);
                                            dirtyFlags = 983295;
                                            break handled;
                                        }
                                    }
                                    // Cleared every on-foot update, so the exit prompt only lasts
                                    // while findTrigger sets it again; kept while the door's offer
                                    // (bossAlive), which reads it, is open.
                                    if (!bossAlive) {
                                        shopMode = -1;
                                    }
                                    int direction;
                                    if ((direction = heldKeyDirection()) >= 0) {
                                        if (direction != player.attributes[1]) {
                                            lastInputTime = clockMillis;
                                        }
                                        if (target != null && !isInDirection(player, target, direction)) {
                                            target = null;
                                        }
                                        player.flags &= ~0x18;
                                        player.setDirection(direction);
                                        // 61439 is 0xEFFF, every low 16-bit value except 0x1000.
                                        player.maskFlags(61439);
                                    } else if (player.getMotion() != 0) {
                                        clearAim();
                                        player.setThrottle(0);
                                        player.stop();
                                        if (actionTimer < 0) {
                                            player.flags &= ~0x18;
                                            player.flags |= 8;
                                        }
                                    } else {
                                        player.stop();
                                    }
                                    if (target != null && player.velX == 0 && player.velY == 0) {
                                        aimAt(target);
                                    }
                                    player.update();
                                    resortBucket(player.attributes[10], player.attributes[9]);
                                }
                            }
                        } else if ((player.flags & 0x400) != 0) {
                            player.update();
                            resortBucket(player.attributes[10], player.attributes[9]);
                            clearAim();
                        } else if (boardTarget != null) {
                            if (actorsOverlap(player, boardTarget, 30, 8)) {
                                controllable = true;
                                player.timer += playerShotSpread[0];
                                player.handleEvent(4, boardTarget);
                                actionTimer = -30;
                                boardTarget = null;
                                player.flags &= 0xfdffffff;
                            } else if (player.distanceTo(boardTarget) > 2500 || boardTimer >= 3000 || (player.flags & 0x2000000) != 33554432) {
                                controllable = true;
                                boardTarget = null;
                                player.flags &= 0xfdffffff;
                            }
                            boardTimer += 100;
                            player.update();
                        } else {
                            if (nearbyVehicle == null) {
                                int arrived = 0;
                                if (player.hasArrived()) {
                                    arrived = 1;
                                }
                                if (arrived != 0) {
                                    controllable = true;
                                    // This assignment replaces every flag bit with 2, not just the
                                    // entering state.
                                    player.flags = 2;
                                    player.stop();
                                    break handled;
                                }
                            }
                            // While walking to a vehicle, any negative key state on keys 1 to 10
                            // cancels entering and frees the vehicle's driver slot.
                            if (nearbyVehicle != null && (keyStates[1] < 0 || keyStates[2] < 0 || keyStates[3] < 0 || keyStates[4] < 0 || keyStates[5] < 0 || keyStates[6] < 0
                                    || keyStates[7] < 0 || keyStates[8] < 0 || keyStates[9] < 0 || keyStates[10] < 0)) {
                                controllable = true;
                                nearbyVehicle.setBehavior((byte) 0, null);
                                player.flags = 2;
                                player.stop();
                            } else {
                                player.update();
                                resortBucket(player.attributes[10], player.attributes[9]);
                                if (nearbyVehicle != null) {
                                    player.handleEvent(1, nearbyVehicle);
                                    if (!onFoot) {
                                        requestMusic(1);
                                    }
                                }
                            }
                        }
                    } else {
                        if (controllable) {
                            // The goal box is given in pixels for width and height, shifted to
                            // 1/256 units to match the goal's position. Reaching a goal that equals
                            // the map marker also clears the marker.
                            if (stepOp == 40 && (player.flags & 0x800) != 0 && player.intersects(goalX, goalY, goalX + (goalW << 8), goalY + (goalH << 8)) && stepConditionsMet()) {
                                if (hintRoom != -1 && hintPoint != -1 && goalX == areaX(hintRoom, hintPoint) && goalY == areaY(hintRoom, hintPoint)) {
                                    hintText = "";
                                    hintPoint = -1;
                                    hintRoom = -1;
                                }
                                player.flags |= 4;
                                stepScript();
                            }
                            if (stepOp == 32 && (player.flags & 0x800) != 0 && stepConditionsMet()) {
                                activeNpc = null;
                                stepScript();
                            }
                            nearbyVehicle = null;
                            // Effects in a vehicle use reloadTimes[3] regardless of the held
                            // weapon.
                            if (reloading && player.timer > reloadTimes[3]) {
                                normalizeTimers();
                                reloading = false;
                                dirtyFlags |= 4;
                                player.timer = 0;
                            }
                            if ((touchedTrigger = findTrigger()) != -1) {
                                alertShown = true;
                                countA = 0;
                                Actor.targetDirection = -1;
                                inputDelay = 0;
                            }
                            if (player.stats[0] > 0) {
                                requestMusic(1);
                            }
                            if (!racing && keyStates[1] < 0) {
                                player.handleEvent(2, null);
                                exitVehicle();
                            }
                            // Auto-steering takes over only after inputDelay reaches 5 and stops
                            // once the heading matches.
                            if (Actor.targetDirection >= 0 && inputDelay >= 5) {
                                if (player.attributes[1] != Actor.targetDirection) {
                                    player.setAutoSteer(false);
                                } else {
                                    Actor.targetDirection = -1;
                                    player.attributes[17] = 0;
                                }
                            } else if (difficulty == 1) {
                                Actor.accelerating = false;
                                Actor.reversing = false;
                                Actor.braking = false;
                                Actor.drifting = false;
                                if (keyStates[3] == 0 && keyStates[3] == 0) {
                                    if (keyStates[9] == 0 && keyStates[9] == 0) {
                                        // Accelerate takes priority over reverse, and reverse over
                                        // brake. Braking clamps speed at zero instead of
                                        // reversing.
                                        if (keyStates[11] != 0) {
                                            Actor.braking = true;
                                            player.accelerate(-1);
                                            if (player.moveSpeed <= 0) {
                                                player.attributes[17] = 0;
                                                player.moveSpeed = 0;
                                            }
                                        }
                                    } else {
                                        Actor.reversing = true;
                                        player.accelerate(-1);
                                    }
                                } else {
                                    Actor.accelerating = true;
                                    player.accelerate(1);
                                }
                                // at speed a fresh turn press snaps one direction step instead of steering
                                if (keyStates[7] > 0 && keyStates[5] == 0 || isPointerWithin(2 * keyButtonWidth + (40 - keyButtonWidth) + 1, 211, keyButtonWidth - 2, keyButtonHeight - 2)) {
                                    if (justPressedKey != 7 && !isPointerWithin(2 * keyButtonWidth + (40 - keyButtonWidth) + 1, 211, keyButtonWidth - 2, keyButtonHeight - 2) || player.moveSpeed <= 0
                                            || Math.abs(player.velX) + Math.abs(player.velY) < 512) {
                                        player.steer(1);
                                    } else {
                                        Actor.drifting = true;
                                        // Sixteen headings: adding 15 and masking with 0xf steps
                                        // one heading back. Angle is (256 - heading * 16) << 8, so
                                        // heading 4 gives 49152.
                                        player.attributes[1] += 15;
                                        player.attributes[1] &= 0xf;
                                        player.rotation = 256 - (player.attributes[1] << 4) << 8;
                                        player.turning = 1;
                                    }
                                } else if (keyStates[5] > 0 && keyStates[7] == 0 || isPointerWithin(40 - keyButtonWidth + 1, 211, keyButtonWidth - 2, keyButtonHeight - 2)) {
                                    if (justPressedKey != 5 && !isPointerWithin(40 - keyButtonWidth + 1, 211, keyButtonWidth - 2, keyButtonHeight - 2) || player.moveSpeed <= 0
                                            || Math.abs(player.velX) + Math.abs(player.velY) < 512) {
                                        player.steer(-1);
                                    } else {
                                        Actor.drifting = true;
                                        // One heading forward, wrapping 15 to 0.
                                        player.attributes[1]++;
                                        player.attributes[1] &= 0xf;
                                        player.rotation = 256 - (player.attributes[1] << 4) << 8;
                                        player.turning = 1;
                                    }
                                } else if (keyStates[5] < 0 || keyStates[7] < 0) {
                                    player.steer(0);
                                }
                            }
                            if (!racing && keyStates[6] != 0 && (player.flags & 0x400) == 0) {
                                target = findTarget(player, 0, 18150);
                                player.handleEvent(4, target);
                                player.flags |= 8;
                                actionTimer = 0;
                            } else if ((player.flags & 8) != 0) {
                                if (actionTimer < 30) {
                                    target = findTarget(player, 0, 18150);
                                } else {
                                    player.flags &= ~8;
                                    player.attributes[5] = 0;
                                }
                            } else {
                                target = null;
                                player.attributes[5] = 0;
                            }
                        }
                        shopMode = -1;
                    }
                }
            } else {
                target = null;
                nearbyVehicle = null;
                player.setThrottle(0);
                clearAim();
                // Respawn happens after 80 ticks, or on a key-6 press after the first tick.
                // Mission 0 always respawns at area 49, index 0.
                if (countA > 80 || countA > 1 && keyStates[6] < 0) {
                    if (activeMission == 0) {
                        spawnIndex = 0;
                        spawnArea = 49;
                    } else if (playerWasted) {
                        // Bytes 9 and 10 of the level record are the wasted respawn point; bytes 7
                        // and 8 are the busted one.
                        spawnIndex = levelData[worldIndex * 11 + 10];
                        spawnArea = levelData[worldIndex * 11 + 9];
                    } else if (playerBusted) {
                        spawnIndex = levelData[worldIndex * 11 + 8];
                        spawnArea = levelData[worldIndex * 11 + 7];
                    }
                    if (SmsPurchase.buyAfterTimeout) {
                        cash = 300;
                    } else {
                        cash = 100;
                    }
                    prepareRespawn();
                    rebuildLevel();
                    spawnPlayer(true);
                    return;
                }
            }
        }
        // Aiming at a flag-0x20 actor not in state 6 applies the penalty every update.
        if (target != null && (target.flags & 0x20) == 32 && target.attributes[0] != 6) {
            raiseWanted(10);
        }
        if (target == null || player.velX != 0 || player.velY != 0) {
            clearAim();
        }
        // The region check runs every 32 frames. Region names are text entries starting at 115.
        if ((frameCounter & 0x1fL) == 0L) {
            int region = cellClass(player.posX, player.posY);
            if (currentRegion != region) {
                showMessage(getText(region + 115), 0, false);
                currentRegion = region;
            }
        }
        lockedVehicle = null;
        // Death is triggered only on foot; damage to a vehicle is not handled here.
        if (!playerWasted && player.stats[0] <= 0 && onFoot) {
            player.handleEvent(8, null);
        }
    }

    /**
     * Whether the two actors lie within 16 pixels vertically and 30 pixels horizontally. The last
     * two arguments are not used.
     */
    private static boolean actorsOverlap(Actor a, Actor b, int sMin, int sMax) {
        if (a == null || b == null) {
            return false;
        }

        // Compare Y coordinate
        int aMin = (a.posY >> 8) - 8;
        int aMax = (a.posY >> 8) + 8;
        int bMin = (b.posY >> 8) - 8;
        int bMax = (b.posY >> 8) + 8;
        if (aMax < bMin) {
            return false;
        }
        if (aMin > bMax) {
            return false;
        }

        // Compare X coordinate
        if (((a.posX - b.posX) >> 8) < -30) {
            return false;
        }
        if (((a.posX - b.posX) >> 8) > 30) {
            return false;
        }

        return true;
    }

    /** Fire one shot at a point ahead of the player in its facing direction. */
    public static void fireShot() {
        crosshair.posX = player.posX;
        crosshair.posY = player.posY;
        // The offset is 92 fixed-point units (92/256 of a pixel) per direction unit. The direction
        // table holds x, y pairs indexed by the facing in attrs[1].
        crosshair.posX += Actor.directionVectors[player.attributes[1] << 1] * 92;
        crosshair.posY += Actor.directionVectors[(player.attributes[1] << 1) + 1] * 92;
        target = crosshair;
        player.fireAt(crosshair);
    }

    /**
     * Add wanted points for the given crime and raise the wanted level when its threshold is reached.
     * @param stage action index; 9 and above are special pickups, 12 raises the level directly.
     */
    static void raiseWanted(int stage) {
        if (cheatFlags[3]) {
            return;
        }
        // Parses as (not onFoot and flag 0x8000 set) or scope mode, so scope mode alone blocks
        // every gain.
        if (!onFoot && (player.flags & 0x8000) != 0 || scopeMode) {
            return;
        }
        // Stage 3 still counts with no flag-0x20 actor on screen; every other stage needs one.
        if (stage != 3 && !policeInView) {
            return;
        }
        // A positive timer is cleared by any gain attempt that gets this far, even one that then
        // changes nothing.
        if (wantedTimer > 0) {
            wantedTimer = 0;
        }
        if (wantedLevel == 5) {
            return;
        }
        // Stages 9 to 11 only act at level 0. At any higher level they change nothing except the
        // timer reset above.
        if (stage >= 9) {
            if (stage == 12) {
                wantedLevel++;
                wantedTimer = -2000;
                // Stage 12 never goes past level 4, while ordinary gains can reach 5.
                wantedLevel = Math.min(wantedLevel, 4);
                dirtyFlags |= 0x10;
                wantedPoints = wantedThresholds[wantedLevel];
                policeShare = policeShares[wantedLevel];
                return;
            }
            if (wantedLevel == 0) {
                // First pickup from an empty level.
                wantedLevel = 1;
                wantedTimer = -2000;
                dirtyFlags |= 0x10;
                wantedPoints = 140;
                showMessage(getText(61) + wantedLevel, 0, true);
                policeShare = policeShares[wantedLevel];
                return;
            }
        } else if ((wantedPoints += wantedGains[stage * 5 + wantedLevel]) >= wantedThresholds[wantedLevel]) {
            wantedLevel++;
            wantedTimer = -2000;
            dirtyFlags |= 0x10;
            showMessage(getText(61) + wantedLevel, 0, true);
            policeShare = policeShares[wantedLevel];
        }
    }

    /** Apply an item's effect with its pickup sound. */
    static void useItem(int id, int amount) {
        applyEffect(id, amount, true);
    }

    /**
     * Perform the pickup effect and show its message.
     */
    private static void applyEffect(int id, int amount, boolean animate) {
        // Read before the switch. Ammo, the random item, the power drop and health all show this
        // text at the end, while score shows its own message and returns.
        String message = getText(id + 50);
        if (animate) {
            requestMusic(6);
        }
        switch (id) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4: {
                // Weapon ammo: add clips to the matching slot.
                int count = id + 1;
                int total = weaponAmmo[count];
                int added = amount;
                int updated;
                if (total == 0) {
                    // An empty slot loads one clip at once: amount 3 with a clip size of 30 gives
                    // 2 spare clips and 30 rounds.
                    updated = ((added - 1) << 16) | clipSizes[count];
                    if (count == player.attributes[3]) {
                        reloading = true;
                    }
                } else {
                    int rounds = total & 0xffff;
                    int clips = total >> 16;
                    // Spare clips are capped at 4095, and the rounds already in the slot are kept.
                    updated = rounds + (Math.min(clips + added, 4095) << 16);
                }
                weaponAmmo[count] = updated;
                // Only switches up to a higher slot, and only while on foot.
                if (onFoot && player.attributes[3] < count && count <= 5) {
                    player.attributes[3] = (byte) count;
                }
                dirtyFlags |= 4;
                break;
            }
            case 6:
                addMoney(amount);
                showMessage(intToDollarString(amount) + " " + getText(56), 0, false);
                return;
            case 7: {
                int type = randomRange(0, 7);
                int delta = randomRange(1, 16);
                // Only the second value of each pair is raised.
                heldGoods[(type << 1) + 1] += delta;
                break;
            }
            case 8:
                // Drop one wanted level.
                wantedLevel--;
                dirtyFlags |= 0x10;
                // Dropping from level 0 or 1 empties progress. Otherwise progress starts at the
                // new level's threshold.
                if (wantedLevel <= 0) {
                    wantedPoints = 0;
                    wantedLevel = 0;
                } else {
                    wantedPoints = wantedThresholds[wantedLevel];
                    showMessage(getText(61) + wantedLevel, 0, true);
                }
                policeShare = policeShares[wantedLevel];
                break;
            case 9:
                // Restore health, capped at 300 or at the player's maximum.
                player.stats[0] += 30;
                // Healing is capped at 300 while SmsPurchase.buyAfterTimeout is set, otherwise at
                // stats[1].
                if (SmsPurchase.buyAfterTimeout) {
                    if (player.stats[0] > 300) {
                        player.stats[0] = 300;
                    }
                } else if (player.stats[0] > player.stats[1]) {
                    player.stats[0] = player.stats[1];
                }
                cash = player.stats[0];
                dirtyFlags |= 2;
                break;
            default:
                break;
        }
        showMessage(message, 0, false);
    }

    /**
     * The hit rectangle the player touches. A door (low byte of the rectangle's third int 0 to 3,
     * the scene-8 mode; the next byte the business) sets shopMode and doorSlot for the exit prompt
     * and key 0, and counts as no trigger.
     * @return The index of any other rectangle touched; -1 otherwise.
     */
    private static int findTrigger() {
        int hit = findHitIndex();
        if (hit != -1) {
            int door = triggerRects[currentRoomType][hit * 5 + 2];
            if ((door & 0xff) <= 3) {
                shopMode = door & 0xff;
                doorSlot = door >> 8 & 0xff;
                return -1;
            }
        }
        return hit;
    }

    /**
     * Find the hit rectangle of the current cell that the player touches.
     * @return The rectangle's index if found; -1 otherwise.
     */
    private static int findHitIndex() {
        // No hits are reported during a race.
        if (racing) {
            return -1;
        }
        if (triggerRects == null) {
            return -1;
        }
        int[] rects = triggerRects[currentRoomType];
        if (rects == null) {
            return -1;
        }
        for (int offset = 0; offset < rects.length; offset += 5) {
            if (player.intersects(rects[offset] << 8,
                    rects[offset + 1] << 8,
                    (rects[offset] + (rects[offset + 4] & 0xffff)) << 8,
                    (rects[offset + 1] + (rects[offset + 4] >>> 16)) << 8)) {
                // Returns the rectangle index, not the int offset.
                return offset / 5;
            }
        }
        return -1;
    }

    /**
     * Put the player back at its start position.
     */
    static void resetPosition() {
        placeAtSpawn();
    }

    /**
     * Place the player at the spawn location and move the camera to it.
     */
    private static void placeAtSpawn() {
        if (touchedTrigger != -1) {
            int map = currentRoomType;
            short x = pedestrianSpawns[map][0];
            short y = pedestrianSpawns[map][1];
            short level = pedestrianSpawns[map][2];
            int spawnX = x + roomOriginX;
            int spawnY = y + roomOriginY;
            player.posX = spawnX << 8;
            player.posY = spawnY << 8;
            player.setState(0);
            player.attributes[17] = 0;
            player.setLevel(level);
        } else {
            abortScript();
            activeMission = -1;
            missionResult = 0;
            countdown = 0;
            // Without a spawn point the player is pushed 54 pixels (13824 / 256) to the right.
            player.posX += 13824;
        }

        // Position camera to target the player.
        setCameraPosition(player.posX - 30720, player.posY - 34432);

        dirtyFlags |= 0xff;
        removeCollidingUnits(player);
    }

    /** Find the action of the first pressed key, or -1 if none. */
    static int heldKeyDirection() {
        for (int slot = 0; slot < keyStates.length; slot++) {
            // Negative key map entries are unbound keys. The first pressed bound key in array
            // order wins.
            if (keyDirections[slot] >= 0 && keyStates[slot] != 0) {
                // Flag 0x400 is cleared whenever a key is found and no action is active.
                if (!player.isActionActive(false)) {
                    player.flags &= ~0x400;
                }
                return keyDirections[slot];
            }
        }
        return -1;
    }

    /** Check the active trigger and advance the script when it completes. Return true while a script runs. */
    private static boolean updateMission() {
        if (activeMission >= 0) {
            // While a delay is pending no completion check runs, but a running script still
            // reports true.
            if (missionResult == 0) {
                boolean done = false;
                switch (stepOp) {
                    case 1:
                    case 3:
                    case 4:
                    case 16:
                    case 32:
                        done = stepConditionsMet() && activeNpc == null;
                        break;
                    case 2:
                        // Done once no object in list 2 still has flag 0x800.
                        if (stepConditionsMet()) {
                            done = true;
                            for (Actor npc = objectLists[2]; npc != null; npc = npc.next) {
                                if ((npc.flags & 0x800) != 0) {
                                    done = false;
                                    break;
                                }
                            }
                        }
                        break;
                    case 8:
                        done = stepConditionsMet() && player.intersects(goalX, goalY,
                                goalX + (goalW << 8), goalY + (goalH << 8));
                        break;
                    case 24:
                        // Done once no type-2 object in list 0 still has flag 0x800.
                        if (stepConditionsMet()) {
                            done = true;
                            for (Actor npc = objectLists[0]; npc != null; npc = npc.next) {
                                if (npc.attributes[0] == 2 && (npc.flags & 0x800) != 0) {
                                    done = false;
                                    break;
                                }
                            }
                        }
                        break;
                    case 48:
                        // Dialog ends once the NPC's read position reaches the end of its
                        // sequence.
                        if (activeNpc.attributes[16] >= tracks[activeNpc.attributes[2]].length && stepConditionsMet()) {
                            progressValue = -1;
                            progressLabel = "";
                            done = true;
                        }
                        break;
                    case 88:
                        if (player.intersects(goalX, goalY,
                                goalX + (goalW << 8), goalY + (goalH << 8))) {
                            // Each sequence entry starts with a length byte, so this skips the
                            // length byte and its data. With [2, a, b, 1, c], position 0 becomes
                            // 3, then 5, and 5 ends the sequence.
                            trackPos += tracks[trackIndex][trackPos] + 1;
                            int slot;
                            // Find the player's slot among the slot actors.
                            for (slot = 0; raceCars[slot] != player; slot++) {
                            }
                            raceProgress[slot] = trackPos;
                            if (trackPos >= tracks[trackIndex].length) {
                                done = true;
                                break;
                            }
                            sortRaceRanking();
                            showMessage(getText(105), 1, true);
                            // Keeps the rectangle just reached before the next track segment
                            // begins.
                            prevGoalX = goalX;
                            prevGoalY = goalY;
                            prevGoalW = goalW;
                            prevGoalH = goalH;
                            beginTrackSegment();
                        }
                        break;
                    case 112: {
                        // Cutscene script.
                        if ((player.flags & 0x100) == 0) {
                            player.setState(0);
                        }
                        player.update();
                        // A negative action timer forces flag 8 on and flag 0x10 off for the player
                        // during the cutscene.
                        if (actionTimer < 0) {
                            player.flags &= ~0x18;
                            player.flags |= 8;
                        }
                        short[] cmds = cameraScripts[cameraScriptIndex];
                        boolean finished;
                        // A negative state on key 14 skips the rest of the script and snaps the
                        // camera onto the player.
                        if (keyStates[14] < 0) {
                            // Skip the script.
                            cameraPhase = 0;
                            cameraTarget = player;
                            cameraGoalX = cameraTarget.getCenterX() - 30720;
                            cameraGoalY = cameraTarget.getCenterY() - 34432;
                            cameraDx = 0;
                            cameraDy = 0;
                            setCameraPosition(cameraGoalX, cameraGoalY);
                            cameraScriptPos = cmds.length;
                            finished = true;
                        } else if (cameraScriptPos >= cmds.length) {
                            cameraPhase = 0;
                            cameraTarget = player;
                            finished = true;
                        } else if (cameraPhase == 2) {
                            finished = false;
                        } else {
                            switch (cmds[cameraScriptPos + 1]) {
                                case 0:
                                case 1:
                                case 2:
                                    setCameraPosition(cameraGoalX, cameraGoalY);
                                    cameraPhase = 3;
                                    finished = stepCameraScript();
                                    break;
                                case 6:
                                    if (cameraTarget == null) {
                                        finished = true;
                                        break;
                                    }
                                    updateCameraTarget();
                                    // A non-positive argument waits for the target's animation to
                                    // end instead of counting down.
                                    if (cmds[cameraScriptPos + 2] <= 0) {
                                        // Wait until the target's animation ends.
                                        if (cameraTarget.attributes[2] != -1) {
                                            finished = false;
                                        } else {
                                            finished = stepCameraScript();
                                        }
                                        break;
                                    }
                                    // Each update takes 100 off the timer, and the step ends once
                                    // it reaches 0 or below.
                                    scriptTimer -= 100;
                                    if (scriptTimer > 0) {
                                        finished = false;
                                    } else {
                                        finished = stepCameraScript();
                                    }
                                    break;
                                case 7:
                                    scriptTimer -= 100;
                                    if (scriptTimer > 0) {
                                        finished = false;
                                    } else {
                                        finished = stepCameraScript();
                                    }
                                    break;
                                case 8:
                                    // Shrink the visible area towards the center.
                                    scriptTimer++;
                                    // Runs while scriptTimer * 3 < 80, that is for timer values up
                                    // to 26, then takes the next step. At timer 10 the clip is
                                    // 150x160 at (45, 80) inside the 240x256 area that starts at y
                                    // 32.
                                    if (scriptTimer * 3 < 80) {
                                        int clipWidth = 240 - 240 * scriptTimer * 3 / 80;
                                        int clipHeight = 256 - 256 * scriptTimer * 3 / 80;
                                        int clipX = 0 + (240 - clipWidth) / 2;
                                        int clipY = 32 + (256 - clipHeight) / 2;
                                        // The whole area is blackened each frame before clipping,
                                        // so later drawing only reaches the shrinking centre.
                                        graphics.setClip(0, 32, SCREEN_W, 256);
                                        graphics.setColor(0);
                                        graphics.fillRect(0, 32, SCREEN_W, 256);
                                        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                                        finished = false;
                                    } else {
                                        finished = stepCameraScript();
                                    }
                                    break;
                                case 9:
                                    finished = false;
                                    break;
                                default:
                                    finished = stepCameraScript();
                                    break;
                            }
                        }
                        if (finished) {
                            cutsceneActive = false;
                            pauseButtonVisible = false;
                            // The whole HUD is redrawn once the cutscene ends.
                            dirtyFlags = 255;
                            done = true;
                        }
                        break;
                    }
                    case 168:
                        // Done once no object in list 2 has flag 0x800 without flag 0x1000.
                        done = true;
                        for (Actor npc = objectLists[2]; npc != null; npc = npc.next) {
                            if ((npc.flags & 0x800) != 0 && (npc.flags & 0x1000) == 0) {
                                done = false;
                                break;
                            }
                        }
                        break;
                    default:
                        break;
                }
                if (done) {
                    // Only the area trigger shows text 105 on completion. The sequence trigger
                    // shows it on each step instead.
                    if (stepOp == 8) {
                        showMessage(getText(105), 1, true);
                    }
                    stepScript();
                }
            }
            if (cutsceneActive) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reload empty slots: a slot with no rounds left but spare clips uses one clip.
     */
    public static void normalizeTimers() {
        // Slot 0 holds no ammo and is never reloaded. Slots with rounds left or no spare clips are
        // skipped below.
        for (int slot = 1; slot < 6; slot++) {
            int ammo = weaponAmmo[slot];
            if ((ammo & 0xffff) != 0) {
                continue;
            }
            if ((ammo & ~0xffff) == 0) {
                continue;
            }
            // Example: 3 spare clips and 0 rounds (0x00030000) with a clip size of 30 becomes 2
            // clips and 30 rounds (0x0002001E).
            ammo = ammo - (1 << 16);
            ammo = ammo & ~0xffff;
            ammo += clipSizes[slot];
            weaponAmmo[slot] = ammo;
        }
    }

    /**
     * Switch to the next slot with ammo in the given direction.
     * @param step step added to the slot index.
     * @return true when the new slot is 5, which fires a shot at once.
     */
    private static boolean cycleSlot(int step) {
        if ((player.flags & 8) == 8) {
            player.flags &= ~8;
        }
        byte startSlot = player.attributes[3];
        do {
            player.attributes[3] = (byte) (player.attributes[3] + step);
            player.attributes[3] = (byte) (player.attributes[3] % 6);
        } while (player.attributes[3] != 0 && weaponAmmo[player.attributes[3]] <= 0 && startSlot != player.attributes[3]);
        dirtyFlags |= 4;
        // No other slot found: fall back to slot 0.
        if (player.attributes[3] == startSlot) {
            player.attributes[3] = 0;
        }

        // Selecting slot 5 fires straight away and reports it to the caller.
        if (player.attributes[3] == 5) {
            fireShot();
            return true;
        }
        return false;
    }

    /**
     * Dialogs, choices, result screens and prompts shown over the field. Returns true while one of
     * them holds the frame.
     */
    private static boolean updateDialogs() {
        if (missionIntroActive) return false;
        if (racing && missionResult == 0 && countdown > 0) {
            if (countdown < 4000) {
                spriteSheets[23].drawGroup(graphics, countdown / 1000, 120, 160, 0, 0, 0);
                countdown -= 100;
                return true;
            }
            countdown -= 100;
        }

        // The dialog checks below compare strings by reference, not content. Only the literal ""
        // (as assigned when a message is cleared) counts as "no message"; an empty string built at
        // runtime would still be treated as a message.
        graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
        // Dialog display (overlay on top of field)
        if (message != ""
                && missionResult == 0) {
            if (scopeMode) {
                // Scope mode uses speakerId as a frame counter. Frames 0–19 slide the text in
                // (offset 60 - speakerId*3, so frame 10 gives 30). Frames 20–100 hold still. Past
                // 100 it either slides out or restarts at 20 for the next page.
                slideOffset = 0;
                if (speakerId < 20)
                    slideOffset = 60 - speakerId * 3;
                else if (speakerId > 100) {
                    // With peekOnly, advanceText moves to the next page and returns false if lines
                    // remain, and returns true only when the text is finished. So the slide-out
                    // offset (speakerId 110 gives 30) is used only on the last page.
                    if (advanceText(false, true))
                        slideOffset = (speakerId - 100) * 3;
                    else
                        speakerId = 20;
                }
                // After 20 frames of slide-out the message is cleared and the counter reset, so
                // the script is stepped again on the next message's first frame.
                if (speakerId > 120) {
                    message = "";
                    dialogIndex = 0;
                    speakerId = 0;
                }
                graphics.setClip(0, 0, SCREEN_W, CLIENT_H);
                font.drawTextLines(graphics, message, 2, 283 + slideOffset, 36,
                        236, dialogIndex, dialogIndex + 4, true);
                if (speakerId == 0)
                    stepScript();
                speakerId++;
                return false;
            }

            // countA values 2–7 are the window-opening animation. Pressing key 6 or 14 during it
            // jumps straight to 8 (fully open) instead of advancing the text.
            if (countA > 1) {
                if (keyStates[6] < 0) {
                    keyStates[6] = 0;
                    if (countA > 8) {
                        if (advanceText(false, false))
                            return true;
                    } else {
                        countA = 8;
                    }
                }
                if (keyStates[14] < 0
                        || consumePointerInside(0, 280, 50, SCREEN_H)) {
                    if (countA > 8) {
                        // Each call with skipWait clears the message and steps the script. The
                        // loop keeps going while advanceText returns false, which happens only
                        // when the slot still has entries and stepOp is 96 (112 during a
                        // cutscene).
                        while (!advanceText(true, false))
                            ;
                        return true;
                    } else {
                        countA = 8;
                    }
                }

                // Window display
                graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
                graphics.setColor(0);
                graphics.fillRect(0, 0, SCREEN_W, 37); // Status bar

                graphics.fillRect(0, 279, SCREEN_W, 41); // Edit bar
                if (activeMission >= 0) {
                    font.setStyle(1);

                    font.drawStringById(graphics, 264 + activeMission,
                            2, 3, 20);
                }
                drawSoftKeys(-1, 44, 45);

                graphics.setClip(0, 18, SCREEN_W, 269);
                // Dialog frame
                if (countA < 8) {
                    // The bar radius is 2 until countA reaches 4, then 0, 10, 20, 30 for countA
                    // 4–7. At 8 the full frame is drawn with its lines at 120 and 200, which is
                    // radius 40 around 160.
                    int barRadius;
                    if (countA < 4)
                        barRadius = 2;
                    else
                        barRadius = 40 * (countA - 4) / 4;
                    graphics.setColor(0);
                    graphics.fillRect(0, 160 - barRadius - 1, 240,
                            barRadius * 2 + 3);
                    graphics.setColor(0xff00e0);
                    graphics.drawLine(0, 160 - barRadius,
                            240, 160 - barRadius);
                    graphics.setColor(0xb400fc);
                    graphics.drawLine(0, 160 + barRadius,
                            240, 160 + barRadius);
                } else {
                    graphics.setColor(0);
                    graphics.fillRect(0, 119, SCREEN_W, 83);
                    graphics.setColor(0xff00e0);
                    graphics.drawLine(0, 120, SCREEN_W, 120);
                    graphics.setColor(0xb400fc);
                    graphics.drawLine(0, 200, SCREEN_W, 200);
                    if (speakerId >= 0) {
                        int slotA = 0;
                        int slotB = 0;

                        // Speaker name box
                        graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
                        // Speaker ids 0–7 have a portrait in spriteSheets[3 + speakerId], and the
                        // text is narrowed by 44 px to make room. Speaker 20 gets no name box.
                        String icon = getText(243 + speakerId);
                        if (speakerId != 20) {
                            graphics.setColor(0xff00e0);
                            graphics.fillRect(3, 113, 120, 17);
                            graphics.setColor(0);
                            graphics.fillRect(4, 114, 118, 15);
                        }

                        // Speaker portrait
                        int textRight;
                        int textLeft;
                        if (speakerId < 8) {
                            textRight = 236 - 44;
                            textLeft = 2 + 44;
                            graphics.setColor(255);
                            graphics.fillRect(1, 184 - 50, 42, 50);
                            spriteSheets[3 + speakerId]
                                    .drawGroup(graphics, 0, 2, 184 - 1, 0, 0, 0);
                        } else {
                            textRight = 236;
                            textLeft = 2;
                        }

                        // Dialog text
                        font.drawTextLines(graphics, message, textLeft, 135, 20,
                                textRight, dialogIndex, dialogIndex + 4, false);

                        // Character name display
                        font.drawText(graphics, icon, 63, 121, 3);
                    }
                }

                return true;
            }
        }

        // A two-way choice. Keys 3 and 9 toggle firstChoiceSelected. Confirming with the flag clear just
        // steps the script. With it set, the script jumps to slot choiceTarget from its first
        // entry.
        if (choicePrompt != ""
                && countA > 1) {
            if (keyStates[3] < 0
                    || keyStates[9] < 0)
                firstChoiceSelected = !firstChoiceSelected;
            if (keyStates[14] < 0
                    || consumePointerInside(0, 280, 50, SCREEN_H)) {
                choicePrompt = "";
                choiceFirst = "";
                choiceSecond = "";

                if (countA > 8) {
                    if (!firstChoiceSelected) {
                        stepScript();
                        return true;
                    }
                    activeMission = choiceTarget;
                    stepOffset = 0;
                    stepScript();
                    difficulty = 0;
                } else
                    countA = 8;
            }

            // Window display
            graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
            graphics.setColor(0);
            graphics.fillRect(0, 0, SCREEN_W, 37); // Status bar
            graphics.fillRect(0, 279, SCREEN_W, 41); // Edit bar
            font.drawStringById(graphics, 264 + activeMission, 2, 3, 20);
            drawSoftKeys(-1, -1, 47);

            graphics.setClip(0, 18, SCREEN_W, 269);
            // Dialog frame
            if (countA < 8) {
                int barRadius;
                if (countA < 4)
                    barRadius = 2;
                else
                    barRadius = 40 * (countA - 4) / 4;
                graphics.setColor(0);
                graphics.fillRect(0, 160 - barRadius - 1, 240,
                        barRadius * 2 + 3);
                graphics.setColor(0xff00e0);
                graphics.drawLine(0, 160 - barRadius, 240,
                        160 - barRadius);
                graphics.setColor(0xb400fc);
                graphics.drawLine(0, 160 + barRadius, 240,
                        160 + barRadius);
            } else {
                graphics.setColor(0);
                graphics.fillRect(0, 119, SCREEN_W, 83);
                graphics.setColor(0xff00e0);
                graphics.drawLine(0, 120, SCREEN_W, 120);
                graphics.setColor(0xb400fc);
                graphics.drawLine(0, 200, SCREEN_W, 200);
                font.setStyle(1);
                font.drawTextWrapped(graphics, choicePrompt, 2, 12 + 9, 20, 236, false);
                if (firstChoiceSelected)
                    font.setStyle(0);
                else
                    font.setStyle(1);
                font.drawTextWrapped(graphics, choiceFirst, 2, 176, 36, 236, false);
                if (!firstChoiceSelected)
                    font.setStyle(0);
                else
                    font.setStyle(1);
                font.drawTextWrapped(graphics, choiceSecond, 2, 176 + 16, 36, 236, false);
                font.setStyle(1);
                if (speakerId >= 0 && speakerId < 8) {
                    // Speaker portrait
                    graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
                    graphics.setColor(255);
                    graphics.fillRect(1, -34, 42, 50);
                    spriteSheets[3 + speakerId].drawGroup(graphics, 0, 2,
                            184 - 169, 0, 0, 0);
                }
            }
            return true;
        }

        // While a result is showing (missionResult set), countdown drops 100 per frame unless it is
        // frozen at 5000. Key 14 first jumps the animation to 50 for a positive score. Otherwise
        // it forces countdown -1 and countA 81, which are the end conditions checked in
        // drawScoreResult.
        if (missionResult != 0) {
            if (countdown != 5000) {
                countdown -= 100;
                if (keyStates[14] < 0) {
                    if (missionResult > 0 && countA < 50)
                        countA = 50;
                    else {
                        countdown = -1;
                        countA = 81;
                    }
                    keyStates[14] = 0;
                }
            }
            return false;
        }

        boolean closed;
        // Yes/no prompt
        if (alertShown) {
            drawSkyGradient(230 - 140, 230);
            font.setStyle(1);
            if (touchedTrigger != -1)
                font.drawStringById(graphics, 70 + worldIndex, 120, 110, 17);
            else
                font.drawStringById(graphics, 72, 120, 110, 17);

            // Frame count of the button animation
            int frames = buttonSprites.getSequenceLength(0);

            if (isPointerInside(120 - 38, 160 - 20, 158, 180)) {
                buttonSprites.drawFrame(graphics, 0, (int) frameCounter % frames, 120, 160, 0, 0, 0);
                menuCursor = 0;
            } else {
                buttonSprites.drawGroup(graphics, 0, 120, 160, 0, 0, 0);
            }
            // Each button has two text ids. With cursor 0 the top button shows 101 and the bottom
            // 100. With cursor 1 they show 99 and 102, so the pointed button gets the other label
            // variant.
            font.drawStringById(graphics, 101 - (menuCursor << 1), 120, 160, 3);

            if (isPointerInside(120 - 38, 185, 158, 225)) {
                buttonSprites.drawFrame(graphics, 0, (int) frameCounter % frames, 120, 205, 0, 0, 0);
                menuCursor = 1;
            } else {
                buttonSprites.drawGroup(graphics, 0, 120, 205, 0, 0, 0);
            }
            font.drawStringById(graphics, 100 + (menuCursor << 1), 120, 205, 3);

            // A tap on either button is turned into a press and release of key code 53
            // (Canvas.KEY_NUM5), so taps go through the same key handling as the keypad.
            if (consumePointerInside(120 - 38, 160 - 20, 158, 180) || consumePointerInside(120 - 38, 185, 158, 225)) {
                pressKey(53);
                releaseKey(53);
            }

            graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
            graphics.setColor(0);
            graphics.fillRect(0, 0, SCREEN_W, 37);
            graphics.fillRect(0, 279, SCREEN_W, 41);

            if (keyStates[9] >= 0
                    && keyStates[3] >= 0) {
                if (keyStates[6] >= 0
                        && keyStates[14] >= 0) {
                    if (keyStates[13] < 0) {
                        keyStates[13] = 0;
                        alertShown = false;
                        placeAtSpawn();
                    }
                } else {
                    keyStates[6] = 0;
                    alertShown = false;
                    // Cursor 0 accepts. If touchedTrigger is set this leads to a purchase: either an
                    // event to the player, or scene 2015 with the current state stored so it can
                    // return. Otherwise the race starts.
                    if (menuCursor == 0) {
                        updateFirstUnitHealth();
                        if (touchedTrigger != -1) {
                            if (SmsPurchase.notTrueSend && SmsPurchase.purchaseEnabled)
                                player.handleEvent(9, null);
                            else {
                                SmsPurchase.g_ScreenID = gameState;
                                setScene(2015);
                            }
                        } else {
                            racing = true;
                            returnState = worldIndex;
                            setScene(6);
                        }
                    } else
                        placeAtSpawn();
                }
            } else {
                menuCursor ^= 1;
                keyStates[9] = 0;
                keyStates[3] = 0;
            }
            if (countA > 1)
                return true;
            return false;
        } else if (bossAlive) {
            int cost;
            // This offer is shown only while the item is unbought (slot 5 of its businessData row is
            // -1) in mode 2, or while no bonus is pending in mode 3. Otherwise the dialog closes
            // and scene 8 is entered.
            if ((shopMode == 2 && businessData[doorSlot * 10 + 5] == -1)
                    || (shopMode == 3 && !insurancePaid)) {
                drawSkyGradient(73, 247);
                font.setStyle(1);
                int rowY;
                if (shopMode == 2) {
                    // Mode 2 price is the businessSpecs entry times 100, so 12 costs 1200. Mode 3 always
                    // costs 25000.
                    cost = businessSpecs[doorSlot * 5] * 100;
                    drawLevelMarkers(110, 151, businessData[doorSlot * 10 + 1], false);
                    rowY = 199;
                    font.drawStringById(graphics, 192 + doorSlot, 120, 125, 17);
                    font.drawText(graphics, intToDollarString(cost),
                            100, 146, 24);
                } else {
                    cost = 25000;
                    rowY = 216;
                    font.drawStringById(graphics, 217 + doorSlot, 120, 125, 17);
                    font.drawText(graphics, intToDollarString(25000),
                            115, 145, 17);
                }

                if (cashAmount < cost) {
                    font.drawStringById(graphics, 453, 120, 85, 17);
                    font.drawStringById(graphics, 64, 120, 190, 17);

                    // Without enough cash, pressing key 6 or 1, or any tap, opens scene 2014 with
                    // the current state stored for return.
                    if (keyStates[6] >= 0
                            && keyStates[1] >= 0 && consumePointerInside(0, 0, SCREEN_W, SCREEN_H) == false) {
                        if (keyStates[1] < 0)
                            bossAlive = false;
                    } else {
                        SmsPurchase.g_ScreenID = gameState;
                        setScene(2014);
                    }
                } else {
                    font.drawStringById(graphics, rowY, 120, 85, 17);

                    // Frame count of the button animation
                    int frames = buttonSprites.getSequenceLength(0);

                    if (isPointerInside(120 - 38, 160 + 10, 158, 210)) {
                        buttonSprites.drawFrame(graphics, 0, (int) frameCounter % frames, 120, 190, 0, 0, 0);
                        menuCursor = 0;
                    } else {
                        buttonSprites.drawGroup(graphics, 0, 120, 190, 0, 0, 0);
                    }
                    font.drawStringById(graphics, 101 - (menuCursor << 1), 120, 190, 3);

                    if (isPointerInside(120 - 38, 200, 158, 240)) {
                        buttonSprites.drawFrame(graphics, 0, (int) frameCounter % frames, 120, 220, 0, 0, 0);
                        menuCursor = 1;
                    } else {
                        buttonSprites.drawGroup(graphics, 0, 120, 220, 0, 0, 0);
                    }
                    font.drawStringById(graphics, 100 + (menuCursor << 1), 120, 220, 3);

                    if (consumePointerInside(120 - 38, 160 + 10, 158, 210) || consumePointerInside(120 - 38, 200, 158, 240)) {
                        pressKey(53);
                        releaseKey(53);
                    }

                    if (keyStates[9] >= 0
                            && keyStates[3] >= 0) {
                        if (keyStates[6] < 0) {
                            if (menuCursor == 0) {
                                addMoney(-cost);
                                // The stamp is whole seconds of clockValue masked to 0–255. It can
                                // never equal -1, so the item stays marked as bought.
                                if (shopMode == 2)
                                    businessData[doorSlot * 10 + 5] = (short) (
                                            (clockValue / 1000L) & 0xffL);
                                else
                                    insurancePaid = true;
                            } else
                                bossAlive = false;
                        }
                    } else
                        menuCursor ^= 1;
                }
                closed = false;
            } else {
                bossAlive = false;
                buyingRacket = false;

                setScene(8);
                dirtyFlags = 0xf0000;
                closed = true;
            }
            if (closed || countA > 1)
                return true;
            return false;
        }

        return false;
    }

    /** The wasted screen: the view closes round the player as countA grows, over text 65. */
    private static void drawTransition() {
        if (countA < 0)
            countA = 0;
        // The window shrinks as countA grows. At 0 it is the full 240x269 area, at 20 it is 60 px
        // wide (240 - 180), and from 27 on it is closed. The four rectangles below fill the black
        // border around the centred window.
        int zoomW = Math.max(0, 240 - (240 * countA * 3) / 80);
        int zoomH = Math.max(0, 269 - (269 * countA * 3) / 80);
        int ox = 0 + (240 - zoomW) / 2;
        int oy = 18 + (269 - zoomH) / 2;

        graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
        graphics.setColor(0);
        graphics.fillRect(0, 18, SCREEN_W, oy - 18);
        graphics.fillRect(0, oy, ox, zoomH);
        graphics.fillRect(ox + zoomW, oy, 240 - ox - zoomW, zoomH);
        graphics.fillRect(0, oy + zoomH, SCREEN_W, CLIENT_H - oy - zoomH);

        // HUD part (constant throughout)
        graphics.fillRect(0, 0, SCREEN_W, 18);
        graphics.fillRect(287, 0, 240, 33);

        // Mid band (for text support)
        for (int x = 0; x < 240; x += 3) {

            graphics.setColor(x * 150 / 240, x * 150 / 240, x * 150 / 240);
            graphics.fillRect(x, 90, 3, 43);
        }
        graphics.setColor(200, 200, 200);
        graphics.drawLine(0, 90, SCREEN_W, 90);
        graphics.setColor(0, 0, 0);
        graphics.drawLine(0, 90 + 43, SCREEN_W, 90 + 43);

        // Character sprite display (using SpriteSheet)
        if (bloodEnabled && player != null) {
            spriteSheets[19].drawGroup(graphics, 0, (player.posX >> 8)
                    + offsetX, (player.posY >> 8) + offsetY
                    + 2, 0, 0, 0);
            player.animate();
        }

        font.drawStringById(graphics, 65, 120, 112, 3);

        // Progress animation
        int barLen;
        // The bar frame is countA*frames*2/80 - 2, clamped to the last frame. With 10 frames and
        // countA 40 this gives 8. Nothing is drawn while the result is negative.
        if ((barLen = (countA * spriteSheets[17].getSequenceLength(11) << 1) / 80
                - 2) >= 0) {
            int frameIdx = Math.min(barLen, spriteSheets[17]
                    .getSequenceLength(11) - 1);
            spriteSheets[17].drawFrame(graphics, 11, frameIdx, 60, 112 - 6, 0, 0, 0);
        }

        // Edit Bar
        graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
        graphics.setColor(0);
        graphics.fillRect(0, 0, SCREEN_W, 37);
        graphics.fillRect(0, 279, SCREEN_W, 41);

        drawSoftKeys(-1, 44, -1);
    }

    /** Red band with two animated sprites and a caption */
    private static void drawMap() {
        for (int x = 0; x < 240; x += 3) {
            // The red channel fades from 146 at x=0 to about 2 at the right edge, while green and
            // blue rise from 10 to about 39.
            graphics.setColor(255 - (x * 146 / 240 + 110 - 1), 10 + x * 30 / 240,
                    10 + x * 30 / 240);
            graphics.fillRect(x, 90, 3, 43);
        }
        graphics.setColor(255, 100, 100);
        graphics.drawLine(0, 90, SCREEN_W, 90);
        graphics.setColor(30 + 5, 0, 0);
        graphics.drawLine(0, 90 + 43, SCREEN_W, 90 + 43);
        // The frame advances once every 4 ticks and steps 3 frames at a time, wrapping at the
        // animation length.
        int frame = ((int) frameCounter >> 2) * 3 % spriteSheets[22].getSequenceLength(4);
        spriteSheets[22].drawFrame(graphics, 4, frame, 45, 130, 0, 0, 0);
        spriteSheets[22].drawFrame(graphics, 4, frame, 240 - 45, 130, 0, 0, 0);
        graphics.setColor(0xf8f8f8);
        graphics.drawLine(20, 107, 240 - 20, 107);
        graphics.setColor(0);
        graphics.drawRect(20, 106, 240 - 40, 2);

        font.drawStringById(graphics, 66, 120, 119, 3);
        // Show the Select Soft Key
        graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
        graphics.setColor(0);
        graphics.fillRect(0, 0, SCREEN_W, 37);
        graphics.fillRect(0, 279, SCREEN_W, 41);
        drawSoftKeys(-1, 44, -1);
    }

    /** Result screen: shows the gained score and, where needed, a continue prompt */
    private static void drawScoreResult() {
        // Thresholds on countA stage the result: title after 15, decorations after 30, and the
        // drawn score after 40.
        if (missionResult > 0) {
            int bonusOffset = 0;

            if (countA > 15) {
                font.setStyle(1);
                font.drawStringById(graphics, 40 + 55, 120, 90, 3);
            }
            // Before the score is drawn, its layout is still computed so maxLineWidth is valid for
            // the decorations placed from countA 31.
            if (countA > 40)
                scoreFont.drawText(
                        graphics,
                        new StringBuffer().append("+")
                                .append(intToString(missionResult)).toString(),
                        120, 50 + 55, 3);
            else
                scoreFont.layoutText(new StringBuffer().append("+").append(missionResult).toString(),
                        240, 0, 1);
            if (countA > 30) {
                // The decorations sit 15 px outside the score text. A 60 px wide score gives
                // centres at 75 and 165.
                spriteSheets[17].drawGroup(graphics, 5, (240
                        - SpriteSheet.maxLineWidth - 30) / 2, 112, 0, 0, 0);
                spriteSheets[17].drawGroup(graphics, 5, (240
                        + SpriteSheet.maxLineWidth + 30) / 2, 112, 0, 0, 0);
            }

        } else if (countA <= 80)
            font.drawStringById(graphics, 56 + 40, 120, 98, 3);

        // canContinue is a one-shot latch. The first frame after the countdown leaves 5000 plays
        // the music, saves the record and resets the panels, exactly once per result.
        if (countdown == 5000)
            canContinue = false;
        else if (canContinue == false) {
            if (missionResult > 0)
                requestMusic(2);
            else
                requestMusic(3);
            saveOrLoadRecord(true);
            resetPanels();
            canContinue = true;
        }

        if (countA <= 80 && countdown < 3000)
        {
            drawSkyGradient(236 - 4, 248);
            font.drawStringById(graphics, 97, 120, 240, 3);
        }
        if (countdown <= 0 && countA > 80)
        {
            dirtyFlags = 0xff;
            if (racing) {
                if (missionResult <= 0) {
                    controllable = false;
                    player.moveSpeed = 0;
                    drawSkyGradient(230 - 140, 230);

                    // Show the Select Software Key
                    graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, SCREEN_W, 18);
                    graphics.fillRect(0, 279, SCREEN_W, 41);
                    font.drawStringById(graphics, 98, 120, 110, 17);

                    // Frame count of the button animation
                    int frames = buttonSprites.getSequenceLength(0);

                    if (isPointerInside(120 - 38, 160 - 20, 158, 180)) {
                        buttonSprites.drawFrame(graphics, 0, (int) frameCounter % frames, 120, 160, 0, 0, 0);
                        menuCursor = 0;
                    } else {
                        buttonSprites.drawGroup(graphics, 0, 120, 160, 0, 0, 0);
                    }
                    font.drawStringById(graphics, 101 - (menuCursor << 1), 120, 160, 3);

                    if (isPointerInside(120 - 38, 185, 158, 225)) {
                        buttonSprites.drawFrame(graphics, 0, (int) frameCounter % frames, 120, 205, 0, 0, 0);
                        menuCursor = 1;
                    } else {
                        buttonSprites.drawGroup(graphics, 0, 120, 205, 0, 0, 0);
                    }
                    font.drawStringById(graphics, 100 + (menuCursor << 1), 120, 205, 3);

                    if (consumePointerInside(120 - 38, 160 - 20, 158, 180) || consumePointerInside(120 - 38, 185, 158, 225)) {
                        pressKey(53);
                        releaseKey(53);
                    }

                    if (keyStates[9] >= 0
                            && keyStates[3] >= 0) {
                        // Confirm accepts key 6 pressed or any non-zero state of key 14. Keys 3
                        // and 9 only move the cursor.
                        if (keyStates[6] < 0
                                || keyStates[14] != 0) {
                            missionResult = 0;
                            if (menuCursor == 0) {
                                stepOffset = 0;
                                nextScriptId = 0;
                                // Slot entries are length-prefixed: the first short counts the
                                // values that follow. This skips forward to the entry whose first
                                // value is 80. For [2,a,b][1,80] it stops at offset 3.
                                while (missionScripts[activeMission][stepOffset + 1] != 80)
                                    stepOffset += 1 + missionScripts[activeMission][stepOffset];
                                clearAllUnits();
                                trackPos = 0;
                                rivalTrackPos = -1;
                                beginTrackSegment();
                                spawnPlayer(false);
                                soundOn = true;
                                return;
                            }
                            activeMission = -1;
                            returnState = -1;
                            setScene(6);
                        }
                        return;
                    }
                    menuCursor ^= 1;
                    return;
                } else {
                    returnState = -1;
                    setScene(6);
                }
            } else {
                // Outside a race, a scored first level leads to scene 2010 while unregistered.
                // Scoring on level 0x11 of world 0 instead marks a confirmation as required and
                // saves it.
                if (SmsPurchase.isFromMenu == false
                        && lastMission == 0
                        && missionResult > 0)
                    setScene(2010);
                if (worldIndex == 0
                        && lastMission == 0x11
                        && missionResult > 0) {
                    SmsPurchase.purchaseEnabled = true;
                    SmsPurchase.ReadRS(true);
                }
            }
            missionResult = 0;
            activeMission = -1;
            message = "";
            hintText = "";
            dialogIndex = 0;
        }
        // Score and stamina meter display
        drawHudBars();
    }

    /** Pages through the current message; once it has ended, hands control back to the script */
    private static boolean advanceText(boolean skipWait, boolean peekOnly) {
        // A true result means the message is finished and the script has moved on; false means a
        // new page is showing or a skip should continue. With peekOnly it returns true without
        // clearing anything.
        int found = 0; // 1 when more lines follow
        if (!skipWait) {
            int scan = 0;

            int textX;
            if (speakerId < 8)
                textX = 236 - 44;
            else
                textX = 236;
            // The width here must match the one updateDialogs uses for the same speaker (192 with
            // a portrait, 236 without). Otherwise page breaks here differ from what is drawn.
            font.layoutText(message, textX, -1, -1);
            // Rows are scanned up to 49, so the line table is expected to hold at least 50
            // entries. Any row past the current four-line page with characters means another page
            // exists.
            for (int row = dialogIndex + 4; row < 50; row++)
                if (SpriteSheet.lineCharCounts[row] > 0) {
                    found = 1;
                    break;
                }
        }

        if (!skipWait && found != 0) // There are remaining lines
        {
            dialogIndex += 4;
        } else {
            if (peekOnly)
                return true;
            lastMessage = message; // Keep the last message
            message = "";
            dialogIndex = 0;

            // In a cutscene, text only finishes once stepCameraScript reports true. Until then, the
            // message is cleared but control stays with the cutscene.
            if (cutsceneActive)
            {
                if (stepCameraScript()) {
                    cutsceneActive = false;
                    pauseButtonVisible = false;
                    dirtyFlags = 0xff;
                    stepScript();

                    if (skipWait) {
                        if (activeMission < 0
                                || stepOffset + 1 >= missionScripts[activeMission].length
                                || stepOp != 112)
                            return true;
                    } else
                        return true;
                }
            } else {
                dirtyFlags = 0xff;
                stepScript();

                if (skipWait) {
                    if (activeMission < 0
                            || stepOffset + 1 >= missionScripts[activeMission].length
                            || stepOp != 96)
                        return true;
                } else
                    return true;
            }
        }
        return false;
    }

    /** Draws the icon of a stat and its two packed values */
    private static void drawAmmoCell(int x, int y, int left, int top, int index) {
        if (index < 1)
            return;
        hudIcon.setSequence(index - 1);
        hudIcon.posX = x;
        hudIcon.posY = y;
        hudIcon.paint(graphics);
        // The low half is read unsigned and the high half keeps the sign of bit 31. 0x00030005
        // draws 5 and 3.
        int packed = weaponAmmo[index];
        drawLabelWithCount(left, top - 1, packed & 0xffff, 11, packed >> 16);
    }

    /**
     * Draws the panel frame and the cash value
     * @param x is the x-coordinate of the frame
     * @param y is the y-coordinate of the frame
     * @param cx the x-coordinate of the value
     * @param cy is the y-coordinate of the value
     */
    private static void drawPanelWithCount(int x, int y, int cx, int cy)
    {
        // The frame is skipped while dirty bit 0x100 is set, except in state 8 where it is always
        // drawn.
        if ((dirtyFlags & 0x100) == 0 || gameState == 8) {
            hudWidget.setSequence(9);
            hudWidget.posX = x;
            hudWidget.posY = y;
            hudWidget.paint(graphics);
        }
        drawLabelWithCount(cx, cy, -1, -1, cash);
    }

    /** Draws a row of five slot markers */
    private static void drawLevelMarkers(int x, int y, int selected, boolean blink) {
        drawLevelMarkerRow(x, y, selected, blink, 5);
    }

    /** Draws a row of slot markers; from the selected one on, the second marker is used */
    private static void drawLevelMarkerRow(int x, int y, int selected, boolean blink, int count) {
        hudWidget.setSequence(8);
        hudWidget.posY = y;
        hudIcon.setSequence(7);
        hudIcon.posY = y;
        int useWidget = 1;
        // useWidget is never set back to 1, so every marker from the selected index on uses the
        // cursor frame. With selected 2 of 5, markers 0–1 use frame 8 and 2–4 use frame 7, spaced
        // 18 px apart.
        for (int i = 0; i < count; i++) {
            // With blink set, marker (wanted level - 1) blinks, switching every two ticks.
            if (i == selected
                    || (i == wantedLevel - 1 && blink == true && ((frameCounter / 2) % 2) == 0))
                useWidget = 0;
            if (useWidget != 0) {
                hudWidget.posX = x;
                hudWidget.paint(graphics);
            } else {
                hudIcon.posX = x;
                hudIcon.paint(graphics);
            }
            x += 18;
        }
    }

    /** Display speed level */
    private static void drawPowerMeter() {
        graphics.setColor(0xffffff);
        // baseline
        graphics.drawLine(98, 304, 98, 310);
        int speed = Math.abs(player.moveSpeed);
        short maxPower = Actor.motionTable[Actor.typeIndex][6];
        for (int i = 0; i < 5; i++) {
            // Each of the five bars covers a fifth of maxPower. With maxPower 500 and speed 250,
            // bars 0–1 are full and bar 2 is half filled (6*50/100 = 3 px).
            int barMin = maxPower * i / 5 - 0;
            int barMax = maxPower * (i + 1) / 5 - 0;
            graphics.setColor(0xffffff);
            graphics.drawRect(99 + i * 6, 304 - i - 1, 6, 6 + i + 1);
            if (barMax <= speed) {
                // The shift binds after the subtraction, so this is (4-i)*2. Green is 102 for bar
                // 3 and 0 for bar 4. Lower bars shade red from 153 up to 255, going from
                // yellow-green to red.
                if (i > 2)
                    graphics.setColor(255, 255
                            * (5 - i - 1 << 1) / 5, 0);
                else
                    graphics.setColor(255 - 255
                            * (5 - i - 3) / 5, 255, 0);
                graphics.fillRect(99 + i * 6, 304 - i, 6,
                        6 + i);
            } else if (barMin < speed
                    && barMax > speed) {
                if (i > 2)
                    graphics.setColor(255, 255
                            * (5 - i - 1 << 1) / 5, 0);
                else
                    graphics.setColor(255 - 255
                            * (5 - i - 3) / 5, 255, 0);
                int partW = 6 * (speed - barMin) / (barMax - barMin);
                graphics.fillRect(99 + i * 6, 304 - i, partW,
                        6 + i);
                graphics.setColor(0);
                graphics.fillRect(99 + i * 6 + partW, 304 - i, 6 - partW,
                        6 + i);
            } else {
                graphics.setColor(0);
                graphics.fillRect(99 + i * 6, 304 - i, 6,
                        6 + i);
            }
        }
        // Speed is capped at maxPower/27 before squaring. Squaring drops the sign, so reverse
        // speed shows a positive value.
        int level;
        if (Math.abs(player.moveSpeed) > Math.abs(maxPower))
            level = maxPower / 27;
        else
            level = player.moveSpeed / 27;

        // Shown value is (speed/27)^2 / scale. Speed 540 gives 20, then 400, then 4.
        level *= level;
        level /= scale;
        drawLabelWithCount(82, 301, -1, -1, level);
    }

    // ----------------------------------------------------------
    // draws the gradient bar at the top (18px) or bottom (33px) of the screen
    private static void drawGradient(boolean top) {
        int[] delta = new int[3];
        int[] colors;
        if (top) {
            colors = topPalette;
        } else {
            colors = bottomPalette;
        }
        // per-channel color step in 8.8 fixed point over 8 stripes
        for (int i = 0; i < delta.length; i++) {
            // Shifting by i << 3 takes blue for i = 0, green for 1 and red for 2, so delta[2]
            // drives the red channel below.
            delta[i] = (colors[1] >> (i << 3) & 0xFF) - (colors[0] >> (i << 3) & 0xFF);
            delta[i] = (delta[i] << 8) / 8;
        }
        // draw vertical stripes, each one step further towards the second color
        int r = colors[0] >> 16 & 0xFF;
        int g = colors[0] >> 8 & 0xFF;
        int b = colors[0] & 0xFF;
        if (top) {
            // The first stripe is already one step past colors[0], and the eighth lands about
            // eight steps on. Eight 30-pixel stripes cover the 240-pixel width.
            for (int i = 0; i < 8; i++) {
                // Addition binds tighter than the shift, so each stripe adds floor(delta / 256),
                // that is floor(diff / 8). A red difference of 80 gives 2560 and 10 per stripe; -5
                // gives -160 and -1, since the shift floors.
                r = (r << 8) + delta[2] >> 8 & 0xFF;
                g = (g << 8) + delta[1] >> 8 & 0xFF;
                b = (b << 8) + delta[0] >> 8 & 0xFF;
                graphics.setColor((r << 16 & 0x00FF0000) | (g << 8 & 0x0000FF00) | (b & 0x000000FF));
                graphics.fillRect(i * 30, 0, 30, 18);
            }
            // bottom edge line of the top bar
            graphics.setColor(0x829CFE);
            graphics.drawLine(0, 17, SCREEN_W, 17);
            return;
        }
        for (int i = 0; i < 8; i++) {
            r = (r << 8) + delta[2] >> 8 & 0xFF;
            g = (g << 8) + delta[1] >> 8 & 0xFF;
            b = (b << 8) + delta[0] >> 8 & 0xFF;
            graphics.setColor((r << 16 & 0x00FF0000) | (g << 8 & 0x0000FF00) | (b & 0x000000FF));
            graphics.fillRect(i * 30, CLIENT_H, 30, 33);
        }
        // top edge line of the bottom panel
        graphics.setColor(0xFD85F9);
        graphics.drawLine(0, CLIENT_H, SCREEN_W, CLIENT_H);
        // bottom edge line of the bottom panel
        graphics.setColor(0x6D2973);
        graphics.drawLine(0, 319, SCREEN_W, 319);
    }

    // horizontal gradient band between the lines top and bottom
    static void drawSkyGradient(int top, int bottom) {
        // Fills strictly between the two edge lines: height is bottom - top - 1.
        int y = top + 1;
        int height = bottom - y;
        for (int x = 0; x < 240; x += 3) {
            // Red runs from 15 to 252 across the 80 three-pixel columns, staying inside 0..255.
            graphics.setColor(x + 15, 41 + x * 80 / 240, 115 + x * 30 / 240);
            graphics.fillRect(x, y, 3, height);
        }
        graphics.setColor(237, 155, 178);
        graphics.drawLine(0, top, SCREEN_W, top);
        graphics.setColor(54, 20, 57);
        graphics.drawLine(0, bottom, SCREEN_W, bottom);
    }

    // Draws the text with the given id centered at (x, y - 1);
    // a count that is not -1 is put before or after it.
    private static void drawLabelWithCount(int x, int y, int countBefore,
                                           int id, int countAfter) {
        // -1 marks a missing count. With neither count, the text comes from the scoreFont sheet
        // instead of the font.
        if (countBefore != -1) {
            if (countAfter != -1) {
                font.drawText(graphics, new StringBuffer()
                        .append(countBefore)
                        .append(getText(id))
                        .append(countAfter)
                        .toString(), x, y - 1, Graphics.TOP | Graphics.HCENTER);
                return;
            }
            font.drawText(graphics, new StringBuffer()
                    .append(countBefore)
                    .append(getText(id))
                    .toString(), x, y - 1, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        if (countAfter != -1) {
            font.drawText(graphics, new StringBuffer()
                    .append(getText(id))
                    .append(countAfter)
                    .toString(), x, y - 1, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        scoreFont.drawStringById(graphics, id, x, y - 1, Graphics.TOP | Graphics.HCENTER);
    }

    // ---------------------------------------------------------
    // radar in the bottom-left corner and its markers
    // ---------------------------------------------------------
    private static void drawMapMarkers() {
        if (gameState == 7 || soundOn) {
            // Only the radar corner of the bottom panel is repainted.
            graphics.setClip(0, CLIENT_H, 60, 33);
            drawGradient(false);

            graphics.setClip(0, 0, SCREEN_W, SCREEN_H);

            graphics.setColor(0xB200BD);
            graphics.fillArc(19, 278, 40, 40, 0, 360);
            graphics.setColor(0x0B0909);
            graphics.fillArc(20, 279, 38, 38, 0, 360);
            // cross hair lines of the radar
            graphics.setColor(0x6D2973);
            graphics.drawLine(39, 280, 39, 316);
            graphics.drawLine(21, 298, 57, 298);
        }

        // markers of each group, entries of 6 shorts
        if (markedPickupSlots != null) {
            for (int i = 0; i < roomMap.length; i++) {
                // The low five bits give a group index from 0 to 31.
                int group = roomMap[i] & 0x1F;
                if (markedPickupSlots[group] != null) {
                    short[] entries = markedPickupSlots[group];
                    for (int j = 0; j < entries.length; j += 6) {
                        // Skips negative ids. The low nibble must select a set doorMask entry, and
                        // the high byte must match this roomMap index.
                        if (entries[j + 3] >= 0 && doorMask[entries[j + 3] & 0xF] != 0 && entries[j + 3] >> 8 == i) {
                            int wx = entries[j] + cellX(i);
                            int wy = entries[j + 1] + cellY(i);
                            graphics.setColor(0xFF8000); // 255,128,0
                            graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
                            drawMapDot(wx - roomOriginX, wy - roomOriginY, false);
                        }
                    }
                }
            }
        }

        // flashing areas, entries of 5 ints; the fifth holds width (low 16 bits) and height (high 16 bits)
        if (flashEnabled && triggerRects != null) {
            for (int i = 0; i < triggerRects.length; i++) {
                if (triggerRects[i] != null) {
                    int[] band = triggerRects[i];
                    for (int j = 0; j < band.length; j += 5) {
                        // Cycles every 16 frames through 0, 17, ... 255, fading the dot from cyan
                        // to red.
                        int shade = (int) ((frameCounter & 0xFL) * 255L / 15L);
                        graphics.setColor(shade, 255 - shade, 255 - shade);
                        graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
                        // Aims at the middle of the area: origin plus half the width or height
                        // unpacked from the fifth int.
                        int cx = band[j] + (band[j + 4] & 0xFFFF) / 2;
                        int cy = band[j + 1] + (band[j + 4] >>> 16) / 2;
                        drawMapDot(cx - roomOriginX, cy - roomOriginY, true);
                        // drawTargetPointer takes 8.8 fixed point, hence the shifts.
                        drawTargetPointer(cx << 8, cy << 8, false, false, false, false);
                    }
                }
            }
        }
    }

    // Draws a dot for a position relative to the camera, either on the map
    // screen or on the radar; clamp keeps out-of-range dots on the radar edge.
    private static void drawMapDot(int x, int y, boolean clamp) {
        if (cutsceneActive) {
            return;
        }
        int sx;
        int sy;
        int w;
        int h;
        if (gameState == 10) {
            final int MAP_CELL = 18;
            int wx = x + roomOriginX;
            int wy = y + roomOriginY;
            // Positions are 8.8 fixed point, and map cells are 18 whole units wide. For wx = 11520
            // (two cells and nine units), cellX is 2 and localX 2304, half a cell.
            int cellX = wx / MAP_CELL >> 8;
            int localX = wx - (cellX * MAP_CELL << 8);
            int cellY = wy / MAP_CELL >> 8;
            int localY = wy - (cellY * MAP_CELL << 8);
            // The -2 centers the 5x5 dot on the point.
            sx = mapPreviewX + cellX * mapTileWidth + (localX * mapTileWidth / MAP_CELL >> 8) - 2;
            sy = cellY * mapTileHeight + (localY * mapTileHeight / MAP_CELL >> 8) - 2;
            w = 5;
            h = 5;
        } else {
            int dx = x + roomOriginX - (player.posX >> 8);
            int dy = y + roomOriginY - (player.posY >> 8);
            sx = dx * 17 / blockPixelWidth;
            sy = dy * 17 / blockPixelHeight;
            int distSq;
            // 324 is 18 squared, the radar radius in dot units. Dots beyond it are dropped unless
            // clamped, and clamped ones are rescaled to length 19 along the same direction.
            if ((distSq = sx * sx + sy * sy) >= 324) {
                if (!clamp) {
                    return;
                }
                sx = sx * 19 / isqrt(distSq);
                sy = sy * 19 / isqrt(distSq);
            }
            // The +10 and +28 horizontal, +287 vertical put the middle pixel of the 3x3 dot at
            // (39, 298), the center of the radar disc drawn in drawMapMarkers.
            sx += 10;
            sy += 10;
            // radar origin
            sx += 28;
            sy += 287;
            w = 3;
            h = 3;
        }
        graphics.fillRect(sx, sy, w, h);
    }

    // Draws a marker at a world position (8.8 fixed point) when it is in view,
    // else an arrow at the screen edge pointing towards it.
    private static void drawTargetPointer(int x, int y, boolean crosshair, boolean hideMarker, boolean active, boolean withLabel) {
        if (!scriptPaused && gameState != 10) {
            // True only when stepConditions has no bit set above bit 4.
            boolean hasWeapon = (stepConditions | 0x1F) == 31;
            boolean hasSecondary = (stepConditions & 2) == 2 && onFoot;
            boolean hasMember = (stepConditions & 0x10) == 16
                    && (player.attributes[0] != 4 || (player.flags & 0x800) == 0);

            if (withLabel && hasWeapon && (hasSecondary || hasMember)) {
                return;
            }
            int frameTop = 18;
            int frameHeight = 269;
            int spanY = 68864;
            // A slot or countdown strip takes 12 more pixels at the top, so the frame shrinks to
            // match.
            if (progressValue >= 0 || countdown > 0 && missionResult == 0) {
                frameTop = 30;
                frameHeight = 257;
                spanY = 65792;
            }
            // 30720 is 120 << 8, half the 240-pixel view width. spanY is the frame height << 8:
            // 269 or 257 pixels.
            int centerX = cameraPosX + 30720;
            int centerY = cameraPosY + spanY / 2;
            int dx = x - centerX;
            int dy = y - centerY;
            if (Math.abs(dx) < 30720 && Math.abs(dy) < spanY / 2) {
                graphics.setClip(0, frameTop, SCREEN_W, frameHeight);
                int r = 12 * sinLookup(markerTicks << 2 & 0xFF) / 3;
                int sx = (x >> 8) + offsetX;
                int sy = (y - r >> 8) + offsetY - 24;
                if (crosshair) {
                    if ((stepOp != 8 || (stepConditions & 2) == 0 || (stepConditions & 4) != 0) && stepOp != 88) {
                        for (int i = 0; i < 12; i++) {
                            graphics.setColor(0x990099);
                            graphics.drawLine(sx - (12 - i) / 3, sy + i, sx, sy + i);
                            graphics.setColor(0xCC00DD);
                            graphics.drawLine(sx + 1, sy + i, sx + 1 + (12 - i) / 3, sy + i);
                            graphics.setColor(0xDD00CC);
                            graphics.drawLine(sx - (12 - i) / 3, sy - i, sx, sy - i);
                            graphics.setColor(0xFF66FF);
                            graphics.drawLine(sx + 1, sy - i, sx + 1 + (12 - i) / 3, sy - i);
                        }
                    }
                } else if (!hideMarker) {
                    int top = sy - 9;
                    for (int i = 0; i < 18; i++) {
                        graphics.drawLine(sx - (18 - i) / 3, top + i, sx + (18 - i) / 3, top + i);
                    }
                }
                return;
            }
            if (!scopeMode && !active) {
                // This branch only runs when the target is out of view, so here |dx| >= 269 or
                // |dy| >= 240. The axis whose offset is larger relative to the frame size wins,
                // and the divisions in the arrow formulas below never hit zero.
                if (Math.abs(dx / 269) < Math.abs(dy / 240)) {
                    // arrow at the top or bottom edge
                    int midX = (int) (120L + 110L * dx * 240L / Math.abs(dy * 269));
                    int edgeY;
                    int dir;
                    if (dy > 0) {
                        // Puts the 10-row arrow flush with the inner frame edge, its tip pointing
                        // off screen.
                        edgeY = frameTop + frameHeight - 10 - 1;
                        dir = 1;
                    } else {
                        edgeY = frameTop + 10;
                        dir = -1;
                    }
                    for (int i = 0; i < 10; i++) {
                        graphics.drawLine(midX - (10 - i), edgeY + i * dir, midX + (10 - i), edgeY + i * dir);
                    }

                    // white triangle outline
                    graphics.setColor(0xFFFFFF);
                    graphics.drawLine(midX - 10, edgeY, midX, edgeY + dir * 10);
                    graphics.drawLine(midX + 10, edgeY, midX, edgeY + dir * 10);
                    graphics.drawLine(midX - 10, edgeY, midX + 10, edgeY);

                    if (withLabel) {
                        font.setPaletteIndex(1);
                        if ((nearbyVehicle == null || (player.flags & 0x200) == 0 || controllable) && (onFoot || (player.flags & 4) == 0)) {
                            if (dir == 1) {
                                // The label goes on the inward side of the arrow so it stays
                                // inside the frame.
                                font.drawStringById(graphics, 49, midX, edgeY - 1, Graphics.BOTTOM | Graphics.HCENTER);
                            } else {
                                font.drawStringById(graphics, 49, midX, edgeY + 1, Graphics.TOP | Graphics.HCENTER);
                            }
                        }
                    }
                } else {
                    // arrow at the left or right edge
                    int midY = (int) (frameHeight / 2 + frameTop + (long) ((frameHeight - 20) / 2) * dy * frameHeight / Math.abs(dx * 240));
                    int edgeX;
                    int dir;
                    if (dx > 0) {
                        edgeX = 229;
                        dir = 1;
                    } else {
                        edgeX = 10;
                        dir = -1;
                    }
                    for (int i = 0; i < 10; i++) {
                        graphics.drawLine(edgeX + i * dir, midY - (10 - i), edgeX + i * dir, midY + (10 - i));
                    }

                    // white triangle outline
                    graphics.setColor(0xFFFFFF);
                    graphics.drawLine(edgeX, midY - 10, edgeX + dir * 10, midY);
                    graphics.drawLine(edgeX, midY + 10, edgeX + dir * 10, midY);
                    graphics.drawLine(edgeX, midY - 10, edgeX, midY + 10);

                    if (withLabel) {
                        font.setPaletteIndex(1);
                        if ((nearbyVehicle == null || (player.flags & 0x200) == 0 || controllable) && (onFoot || (player.flags & 4) == 0)) {
                            if (dir == 1) {
                                font.drawStringById(graphics, 49, edgeX - 1, midY, Graphics.RIGHT | Graphics.VCENTER);
                            } else {
                                font.drawStringById(graphics, 49, edgeX + 1, midY, Graphics.LEFT | Graphics.VCENTER);
                            }
                        }
                    }
                }
            }
        }
    }

    // bar showing healthValue above the actor, with its label
    private static void drawHealthBar(Actor actor) {
        int barX = (actor.posX >> 8) + offsetX;
        int barY;
        // Any bar position at or above y 34 is pinned to 34, keeping the bar and its label below
        // the 18-pixel top bar.
        if ((barY = Math.max((actor.posY - actor.stats[9] >> 8) + offsetY, 16)) - 16 <= 18) {
            barY = 34;
        }
        int hp = healthValue;
        int id;
        int color;
        if (actor.attributes[0] == 4) {
            id = 66;
            color = 0x0000FF;
        } else {
            if (actor.attributes[0] == 6) {
                hp <<= 1;
                id = 69;
            } else {
                id = 68;
            }
            color = 0xFF862D;
        }
        int width;
        // 18 pixels per 500 points, capped at 54 (1500 points). Kind 6 values are doubled, so 750
        // fills it.
        if ((width = hp * 18 / 500) > 54) {
            width = 54;
        }

        // white border
        graphics.setColor(0xFFFFFF);
        // The 56-pixel border leaves one pixel on each side of the full 54-pixel fill.
        graphics.fillRect(barX - 27 - 1, barY - 3, 56, 6);
        // inner fill proportional to the value
        graphics.setColor(color);
        graphics.fillRect(barX - 27, barY - 2, width, 4);
        // Stores where the label text starts above the bar.
        statusY = barY - 11;
        font.drawStringById(graphics, id, barX, barY - 4, Graphics.BOTTOM | Graphics.HCENTER);
    }

    // game message/alert; replace overwrites the first queued message
    static void showMessage(String text, int type, boolean replace) {
        // Overwriting slot 0 restarts its timer and makes sure the queue counts at least one
        // message.
        if (replace) {
            messageTimer = 0;
            messageQueue[0] = text;
            messageTypes[0] = type;
            if (messageCount == 0) {
                messageCount = 1;
            }
            dirtyFlags |= 1;
            return;
        }
        // The queue holds at most five messages. When a sixth arrives, the oldest is dropped and
        // the new one takes the last slot.
        messageCount++;
        while (messageCount > 5) {
            dropOldestMessage();
        }
        messageQueue[messageCount - 1] = text;
        messageTypes[messageCount - 1] = type;
        // The display timer restarts only when the queue was empty, so a message already showing
        // keeps its timing.
        if (messageCount == 1) {
            messageTimer = 0;
            dirtyFlags |= 1;
        }
    }

    private static void dropOldestMessage() {
        if (messageCount > 0) {
            messageCount--;
            // Shifts all five slots regardless of count, so messageQueue needs at least five entries.
            for (int i = 1; i < 5; i++) {
                messageQueue[i - 1] = messageQueue[i];
                messageTypes[i - 1] = messageTypes[i];
            }
            dirtyFlags |= 1;
        }
    }

    private static void clearMessages() {
        while (messageCount > 0) {
            dropOldestMessage();
        }
    }

    private static void drawHudBars() {
        graphics.setClip(0, 0, SCREEN_W, SCREEN_H);

        // black bars above and below the play area
        graphics.setColor(0);
        // These bars extend under the 18-pixel top and 33-pixel bottom gradient bars.
        graphics.fillRect(0, 0, SCREEN_W, 37);
        graphics.fillRect(0, 279, SCREEN_W, 41);

        if (!racing || missionResult != -1) {
            drawSoftKeys(-1, -1, 45);
        }

        // Leaves the clip on the play area, rows 18 to 286, for the drawing that follows.
        graphics.setClip(0, 18, SCREEN_W, 269);
    }

    private static void drawIntroTitle() {
        // draw background gradient
        for (int y = 0; y < 320; y += 2) {
            // Two-row stripes blend from (255, 127, 0) at the top toward (250, 255, 152) at the
            // bottom.
            byte r = (byte) ((255 * (320 - y) + y * 250) / 320);
            byte g = (byte) ((127 * (320 - y) + y * 255) / 320);
            byte b = (byte) ((0 * (320 - y) + y * 152) / 320);
            graphics.setColor(((r & 0xff) << 16) + ((g & 0xff) << 8) + (b & 0xff));
            graphics.fillRect(0, y, SCREEN_W, 2);
        }
        spriteSheets[24].drawGroup(graphics, 1, 120, 135, 0, 0, 0);
        font.setPaletteIndex(2);
        font.drawStringById(graphics, 2, 120, 140, Graphics.TOP | Graphics.HCENTER);
        font.drawStringById(graphics, 264 + activeMission, 120, 250, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Runs one frame of the shop screen: handles the input of the current
     * dialog step and redraws the regions marked in dirtyFlags.
     */
    private static void updateFrame()
    {
      // shopModeSpecs holds 8 shorts per mode. Offsets 0 through 5 are read here: the action type, the row
      // count, and the text ids at 2, 3, 4 and 5.
      int x = shopMode << 3;
      int unusedStart = 0;
      int itemCap;
      // Screen 17 always lists 9 rows, whose text ids start at 455 and 464.
      if (focusIndex == 17) {
        itemCap = 9;
      } else {
        itemCap = shopModeSpecs[x + 1];
      }
      if (shopStep == -1) {
        shopClosing = false;
        shopStep = 6;
        shopScroll = 0;
        if (itemCap > 7)
          scrollable = true;
        else
          scrollable = false;
        switch (shopMode) {
        case 0:
                // This assumes the region found here lies in worldIndex * 7 through worldIndex *
                // 7 + 6, since marketGoods holds 7 rows per world.
                leftValues = marketGoods[cellClass(player.posX, player.posY) - worldIndex * 7];
                rightValues = heldGoods;
                break;
        case 1:
                leftValues = serviceOffers;
                rightValues = heldGoods;
                break;
        case 2:
                int num = 0;
                for (int i = 0; i < 7; i++) {
                  // businessData holds 10 shorts per slot for 7 slots. A negative value at offset 5
                  // means the slot is empty.
                  if (businessData[i * 10 + 5] < 0) {
                    continue;  }
                  num++;
                }
                shopStep = 5;
                settleSlots(false);
                slotRowCount = num;
                break;
        case 3:
                int count = 0;
                for (int i = 0; i < 7; i++) {
                  // racketData holds racketStride shorts per slot. A non-negative value at offset 0
                  // means the bucket is occupied.
                  if (racketData[i * racketStride] >= 0) {
                    count++;
                  }
                }
                // hasRacketForSale adds one extra row, the "new slot" entry.
                if (hasRacketForSale()) {
                  slotRowCount = count + 1;
                }
                else {
                  slotRowCount = count;
                }
                shopStep = 5;
                updateRackets(false);
                break;
        default:
                break;
        }

        // Modes 2 and 3 with nothing to list draw the closing screen at once. shopClosing then
        // makes the next frame leave.
        if (slotRowCount == 0 && shopMode >= 2) {
          dirtyFlags = 255;
          drawSkyGradient(232, 248);
          font.drawStringById(graphics, 97, 120, 240, 3);
          shopClosing = true; return; }
        shopRow = 0;
        focusPane = 0;
        shopAmount = 1;
        actionType = shopModeSpecs[x];
        popupText = "";
        messageStart = clockMillis;
        shopSlot = doorSlot;
        dirtyFlags = 983040;
      } else if (shopClosing) {
        // This runs on the frame after the closing screen, so that screen stays visible for one
        // frame.
        saveOrLoadRecord(true);
        setScene(7);
        stopMusic();
        return; }

      if (shopStep <= 5) {
        if (buyingRacket) {
          int num = 0;
          for (int i = 0; i < 7; i++) {
            // While buyingRacket, the selectable rows are the buckets with offset 0 below 0 (unowned;
            // an owned one's stamp may be 0) and a racketSpecs tier within budgetTier.
            if (racketData[i * racketStride] < 0 && racketSpecs[i * 3 + 2] <= budgetTier) {
              num++; }
          }
          itemCap = num;
        } else {
          itemCap = slotRowCount;
        }
      }
      // This is a reference comparison with the literal. Clearing must assign the literal "" or
      // this test will treat the message as still showing.
      if (popupText != "") {
        drawPopup();
        // A message closes on key 6 or after 2500 ms. Until then, the rest of the frame is
        // skipped.
        if (keyStates[6] < 0 || clockMillis - messageStart >= 2500L) {
          // Message 476 is the shortfall message shown while a shop was requested. Dismissing it
          // opens scene 2014, and SmsPurchase.g_ScreenID records where to return.
          if (SmsPurchase.purchaseEnabled && popupText.equals(getText(476)))
          {
            if (focusIndex == 17) {
              SmsPurchase.g_ScreenID = 17;
            } else {
              SmsPurchase.g_ScreenID = gameState;
            }
            setScene(2014);
          }
          popupText = "";
          dirtyFlags |= 983040;
        }
        return;
      }
      if (shopStep == 7) {
        if (keyStates[5] < 0) {
          focusPane = 0;
        }
        else if (keyStates[7] < 0) {
          focusPane = 1;
        }
        else if (keyStates[6] < 0 || keyStates[14] < 0) {
          if (actionType == 2) {
            shopStep = 9;
            shopRow = 0;
          } else {
            shopStep++;
            shopAmount = 0;
            dirtyFlags |= 131072;
          }
        }
      } else if (shopStep == 2) {
        int slotBase = shopSlot * racketStride;
        if (keyStates[5] < 0) {
          // The level can't drop below the level already owned. 4 is the highest level.
          shopAmount = Math.max(shopAmount - 1, racketData[slotBase + levelOffset]);
        } else if (keyStates[7] < 0) {
          shopAmount = Math.min(shopAmount + 1, 4);
          int unusedIndex = 0;
        } else if (keyStates[6] < 0 || keyStates[14] < 0) {
          int amount = racketUpgradeCost(slotBase);
          // Confirming an unchanged level just rebuilds the screen.
          if (racketData[slotBase + levelOffset] == shopAmount) {
            shopStep = -1;
          } else if (amount > cashAmount) {
            showPopup(176);
          } else {
            shopStep = 3;
          }
        }
      } else if (shopStep < 5) {
        int slotBase = shopSlot * racketStride;
        if (keyStates[5] < 0) {
          focusPane = 0;
        } else if (keyStates[7] < 0) {
          focusPane = 1;
        } else if (keyStates[6] < 0 || keyStates[14] < 0) {
          if (shopStep == 4) {
            if (focusPane == 0 && buyingRacket) {
              // The low 8 bits of the clock in seconds are stored, which makes offset 0
              // non-negative so the bucket counts as occupied. The charge is level times unit
              // price; for example, 2 * 150 = 300.
              racketData[slotBase] = (short)(int)(clockValue / 1000L & 0xFF);
              addMoney(-(racketData[slotBase + levelOffset] * racketSpecs[shopSlot * 3 + 1]));
              buyingRacket = false;
              shopRow = 0;
            }
            shopStep = -1;
          } else if (shopStep == 0) {
            if (focusPane == 0) {
              if (racketData[slotBase + levelOffset] == 4) {
                showPopup(177);
              } else {
                // The next level is set only to price a one-step upgrade. It is then reset to the
                // current level for the adjust step.
                shopAmount = racketData[slotBase + levelOffset] + 1;
                int amount;
                if ((amount = racketUpgradeCost(slotBase)) > cashAmount) {
                  showPopup(176);
                } else {
                  shopAmount = racketData[slotBase + levelOffset];
                  shopStep = 2;
                }
              }
            }
            else {
              shopStep = 1;
            }
          } else if (shopStep == 1) {
            if (focusPane == 0) {
              // -1 at offset 0 marks the bucket empty. The value at incomeOffset is credited back
              // before the fields are cleared.
              racketData[slotBase] = -1;
              addMoney(racketData[slotBase + incomeOffset]);
              racketData[slotBase + incomeOffset] = 0;
              racketData[slotBase + totalIncomeOffset] = 0;
              racketData[slotBase + lastIncomeOffset] = 0;
            }
            shopStep = -1;
          } else if (shopStep == 3) {
            if (focusPane == 0) {
              // The cost is read while the old level is still stored, then the new level is
              // written.
              int amount = racketUpgradeCost(slotBase);
              racketData[slotBase + levelOffset] = (short)shopAmount;
              addMoney(-amount);
            }
            shopStep = -1;
          }
          dirtyFlags |= 983040;
        }
      } else if (shopStep <= 6) {
        if (keyStates[9] >= 0 && !consumePointerInside(60, 280, 115, SCREEN_H)) {
          if (keyStates[3] >= 0 && !consumePointerInside(60, 73, 100, 98)) {
            if (keyStates[6] < 0 || keyStates[14] < 0)
            {
              if (actionType == 3)
              {
                int slotBase = shopSlot * racketStride;
                // -1 is the extra "new slot" row, drawn after the other rows further down in this
                // method. Choosing it switches the list to buyable buckets.
                if (shopSlot == -1) {
                  shopRow = 0;
                  buyingRacket = true;
                  int num = 0;
                  int stepY = 10;
                  short[] slotTable = businessData;
                  int stepX = 5;
                  if (shopMode == 3) {
                    stepY = racketStride;
                    slotTable = racketData;
                    stepX = 0;
                  }
                  int count = 0;
                  for (int j = 0; j < 7; j++) {
                    // When buyingRacket is true, the XOR counts entries whose offset 0 is negative,
                    // within budgetTier.
                    if ((slotTable[j * stepY + stepX] >= 0 ^ buyingRacket) && racketSpecs[j * 3 + 2] <= budgetTier) {
                      count++; }
                  }
                  if (hasRacketForSale()) {
                    slotRowCount = count + 1;
                  }
                  else {
                    slotRowCount = count;
                  }
                  scrollable = slotRowCount > 7;
                  shopScroll = 0;
                } else if (buyingRacket) {
                  // Entering the confirm step needs cash for level times the unit price in
                  // racketSpecs.
                  if (cashAmount >= racketData[slotBase + levelOffset] * racketSpecs[shopSlot * 3 + 1]) {
                    shopStep = 4;
                  }
                } else {
                  shopStep = 0;
                  // A bucket already at level 4 starts with focus on pane 1.
                  if (racketData[slotBase + levelOffset] == 4) {
                    focusPane = 1;
                  } else {
                    focusPane = 0;
                  }
                }
              }
              else if (actionType != 0 && actionType < 2) {
                if (actionType == 1) {
                  int unusedFlag = 0;
                  focusPane = 1;
                  int amountCopy;
                  if (shopRow <= 8 && focusIndex == 17) {
                    if (shopRow == 6) amountCopy = 2000;
                    else if (shopRow == 7) {
                      amountCopy = 20000;
                    } else if (shopRow == 8) {
                      amountCopy = 0;
                    }
                    else
                      amountCopy = leftValues[shopRow << 1] * shopAmount * 100;
                  } else
                  {
                    amountCopy = leftValues[shopRow << 1] * shopAmount * 100;
                  }

                  // Rows 0 and 6 are refused while cash equals 300 (SmsPurchase.buyAfterTimeout
                  // set) or 100 (otherwise).
                  if (shopRow == 0 && ((SmsPurchase.buyAfterTimeout && cash == 300) ||
                                           (!SmsPurchase.buyAfterTimeout && cash == 100))) {
                    showPopup(174);
                  } else
                  if (shopRow == 1 && wantedLevel == 0)
                  {
                    showPopup(173);
                  }
                  else if ((shopRow == 7) && (SmsPurchase.buyAfterTimeout))
                  {
                    showPopup(477);
                  }
                  else if ((!(SmsPurchase.purchaseEnabled)) && ((shopRow == 8) || (shopRow == 7)))
                  {
                    showPopup(484);
                  }
                  else if (shopRow == 6 && ((SmsPurchase.buyAfterTimeout && cash == 300) || (!SmsPurchase.buyAfterTimeout && cash == 100)))
                  {
                    showPopup(174);
                  }
                  else if (amountCopy > cashAmount)
                  {
                    if (SmsPurchase.purchaseEnabled)
                      showPopup(476);
                    else
                      showPopup(171);
                  }
                  else if (shopRow == 5 && unitCount >= 1)
                  {
                    showPopup(178);
                  }
                  else
                  {
                    // Rows 7 and up confirm in step 12, which leads to scenes 2013 and 2014. Other
                    // rows confirm in step 11.
                    if (shopRow >= 7) {
                      shopStep = 12;
                    } else
                    shopStep = 11;
                  }
                }
              }
              else {
                focusPane = 1;
                // From 6, the step moves to 7. Type 2, row 4 goes to the sale confirm (10), and
                // other types of 2 or more go to the value adjust (9). Moving from 5 to 6 restarts
                // types 2 and 3 at row 0.
                shopStep += 1;
                if (actionType == 2 && shopStep == 7 && shopRow == 4) {
                  shopStep = 10;
                }
                else if (actionType >= 2 && shopStep == 7) {
                  shopStep = 9;
                  focusPane = 0;
                }
                else if ((actionType == 2 || actionType == 3) && shopStep == 6) {
                  shopRow = 0;
                }
              }

              dirtyFlags |= 983040;
            }
          }
          else {
            messageStart = 0L;
            // itemCap is added before the modulo so that moving up from row 0 wraps to the last
            // row instead of going negative. For example, (0 - 1 + 9) % 9 = 8. itemCap must be
            // nonzero here.
            shopRow = ((shopRow - 1) + itemCap) % itemCap;
            if (scrollable) {
              if (shopRow < shopScroll)
                if (shopScroll > 0) shopScroll -= 1;
              // Wrapping to the last row scrolls so the final 7 rows show, clamped at 0 when there
              // are fewer.
              if (shopRow == itemCap - 1)
                if ((shopScroll = itemCap - 7) < 0) shopScroll = 0;
            }
            dirtyFlags |= 983040;
          }
        }
        else {
          messageStart = 0L;
          shopRow += 1;
          if (scrollable) {
            // Moving past the 7 visible rows scrolls by one while rows remain below. Wrapping to
            // row 0 resets the scroll.
            if (shopRow >= 7)
              if (shopScroll + 7 < itemCap) shopScroll += 1;
            if ((shopRow %= itemCap) == 0) shopScroll = 0;
          }
          // This modulo is repeated for lists that don't scroll, where the block above is skipped.
          shopRow %= itemCap;
          dirtyFlags |= 983040;
        }
      } else if (shopStep == 11) {
        if (keyStates[5] < 0) {
          focusPane = 0;
        } else if (keyStates[7] < 0) {
          focusPane = 1;
        } else if (keyStates[6] < 0 || keyStates[14] < 0) {
          if (focusPane == 0) applyItemEffect();
          shopStep = 6;
          dirtyFlags |= 983040;
          return;
        }
      } else if (shopStep == 12) {
        if (shopRow == 7)
        {
          if (keyStates[5] < 0)
            focusPane = 0;
          else if (keyStates[7] < 0)
            focusPane = 1;
        }
        else if (keyStates[5] > 0 || keyStates[9] > 0) {
          focusPane = 0;
        } else if (keyStates[7] > 0 || keyStates[3] > 0) {
          focusPane = 1;
        }
        if (keyStates[6] < 0 || keyStates[14] < 0) {
          if (focusPane == 0) {
            SmsPurchase.g_ScreenID = 17;
            if (shopRow == 7)
              setScene(2013);
            else
              setScene(2014);
          }
          else {
            if (focusPane == 1) applyItemEffect();
          }
          shopStep = 6;
          dirtyFlags |= 983040;
          return;
        }
      } else if (shopStep == 8) {
        if (keyStates[5] < 0) {
          shopAmount -= 1;
          dirtyFlags |= 131072;
        } else if (keyStates[7] < 0) {
          // Counts are stored in shorts, so the held count plus the amount is capped at 32767. The
          // message fires only when the count was already at the limit before this press.
          int amountCopy = ((int)(focusPane == 0 ? rightValues[(shopRow << 1) + 1] : leftValues[(shopRow << 1) + 1]));

          int amount = shopAmount;
          shopAmount += 1;
          if (amountCopy + shopAmount > 32767) {
            shopAmount = 32767 - amountCopy;
            if (amountCopy + amount == 32767) {
              showPopup(focusPane == 0 ? 167 : 170);
            }
          }
          // A buy that the cash can't cover is undone by restoring the previous amount.
          if (focusPane == 0 && cashAmount < leftValues[shopRow << 1] * shopAmount)
          {
            shopAmount = amount;
          }

          dirtyFlags |= 131072;
        } else if (keyStates[6] < 0 || keyStates[14] < 0) {
          if (shopMode == 1) {
            focusPane = 0;
            shopStep = 11;
          } else {
            applyItemEffect();
          }
          dirtyFlags |= 983040;
          return;
        }
        // The amount is clamped to 0 through the count on the odd index of the focused pane's
        // array.
        shopAmount = Math.max(0, shopAmount);
        int amountCopy;
        if (focusPane == 0) {
          amountCopy = leftValues[(shopRow << 1) + 1];  } else {
          amountCopy = rightValues[(shopRow << 1) + 1];
        }
        shopAmount = Math.min(shopAmount, amountCopy);
      } else if (shopStep == 9) {
        if (keyStates[5] < 0) {
          shopAmount -= businessLimits[(shopRow << 1) + 1];
          dirtyFlags |= 131072;
        } else if (keyStates[7] < 0) {
          shopAmount += businessLimits[(shopRow << 1) + 1];
          dirtyFlags |= 131072;
        }
        else if (keyStates[6] < 0 || keyStates[14] < 0) {
          applyItemEffect();
          dirtyFlags |= 983040;
          return;
        }
        if (shopRow == 0) {
          int charIndex = businessData[shopSlot * 10 + 1];
          // The cap is rounded down to a multiple of the step businessLimits[1]. For example, 100 * 5
          // / 3 = 166, then 166 / 20 = 8, then 8 * 20 = 160. charIndex must be at least 1 and
          // tierPriceFactors[0] must be nonzero. The same formula gives the cap drawn further down in
          // this method and the cap in applyItemEffect, so keep them in sync.
          int baseCost = businessLimits[0] * tierPriceFactors[charIndex - 1] / tierPriceFactors[0] / businessLimits[1] * businessLimits[1];
          shopAmount = Math.min(baseCost,
           shopAmount);
          // max is applied after min, so if the cap is below the step, the step wins.
          shopAmount = Math.max(businessLimits[(shopRow << 1) + 1],
           shopAmount);
        }
        else {
          // For rows other than 0, businessLimits[2i] is the upper bound and businessLimits[2i+1] is both
          // the lower bound and the step.
          shopAmount = Math.min(businessLimits[shopRow << 1],
           shopAmount);
          shopAmount = Math.max(businessLimits[(shopRow << 1) + 1],
           shopAmount);
        }
      } else if (shopStep == 10) {
        int slotIndex = shopSlot * 10;
        if (keyStates[5] < 0) {
          focusPane = 0;
          dirtyFlags |= 131072;
        } else if (keyStates[7] < 0) {
          focusPane = 1;
          dirtyFlags |= 131072;
        } else if (keyStates[6] < 0 || keyStates[14] < 0) {
          if (focusPane == 0) {
            addMoney(slotValue(slotIndex));
            initSlot(slotIndex);
            shopStep = -1;
          } else {
            shopStep = 6;
            shopRow = 0;
          }
          dirtyFlags |= 983040;
        }
      }
      // Pane 1 can't keep focus when the right side holds none of the item.
      if (shopStep >= 7 && actionType == 0 && rightValues[(shopRow << 1) + 1] == 0 && focusPane == 1) {
        focusPane = 0;
      }

      font.setPaletteIndex(0);
      // In these steps, the message box is repainted even on frames with no input.
      if (dirtyFlags == 0 && (shopStep == 4 || shopStep == 1 || shopStep == 3 || shopStep == 11 || shopStep == 12 || shopStep == 10 || shopStep == 2 || shopStep == 8)) {
        dirtyFlags |= 131072;
      }

      graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
      // The background is cleared only when all four region bits are set.
      if ((dirtyFlags & 0xF0000) == 983040) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, SCREEN_W, SCREEN_H);
        graphics.setColor(15725567);
        graphics.fillRect(0, 11, SCREEN_W, 309);
      }
      if ((dirtyFlags & 0x20000) != 0) {
        graphics.setColor(16777215);
        graphics.fillRect(4, 22, 192, 49);
        graphics.setColor(14605278);
        graphics.drawRect(4, 22, 192, 49);
      }
      if ((dirtyFlags & 0x80000) != 0) {
        font.setPaletteIndex(0);
        font.drawStringById(graphics, 111, 201, 15, 18);
        font.drawText(graphics, intToDollarString(cashAmount), 236, 30, 18);
      }
      int modeId = shopMode;
      // For types above 1, the layout index shifts by 2 when the list state and buyingRacket disagree.
      // For example, mode 3's list while buyingRacket uses layout 5.
      if (actionType > 1 && ((!buyingRacket ? 1 : 0) ^ (shopStep <= 5 ? 1 : 0)) != 0)
      {
        modeId += 2;
      }

      if ((dirtyFlags & 0x10000) != 0) {
        graphics.setColor(187);
        graphics.fillRect(5, 4, 191, 17);
        graphics.setColor(14605278);
        graphics.drawRect(4, 3, 192, 18);
        if (modeId <= 3 || modeId == 5) {
          font.drawStringById(graphics, 179 + shopMode, 100, 12, 3);
        }
      }
      int baseIndex = shopMode << 3;

      if (shopMode == 3)
        rowHeight = 23;
      else {
        rowHeight = 26;
      }
      // The table spans a header row plus 7 rows plus 6 pixels. That is 287 with rows of 26 and
      // 263 with rows of 23.
      int tableBottom = 73 + rowHeight + 7 * rowHeight + 6;
      if ((dirtyFlags & 0x40000) != 0) {
        graphics.setColor(14605278);
        graphics.drawLine(columnLayout[modeId][0], 73 + rowHeight, columnLayout[modeId][(columnLayout[modeId].length - 1)], 73 + rowHeight);
        graphics.setColor(7829367);
        graphics.drawRect(columnLayout[modeId][0], 73, columnLayout[modeId][(columnLayout[modeId].length - 1)] - columnLayout[modeId][0], tableBottom - 73);
      }

      if (shopStep <= 5)
      {
        if ((dirtyFlags & 0x20000) != 0) {
          graphics.setClip(4, 22, 192, 49);
          font.setPaletteIndex(1);
          if (shopStep == 4) {
            font.drawStringWithId(graphics, 225, 8, 26, 20, 188, false);
            drawConfirmChoice();
          } else if (shopStep == 1) {
            short price = racketData[shopSlot * racketStride + incomeOffset];
            font.drawTextWrapped(graphics, getText(227) + intToDollarString(price) + "?", 100, 26, 17, 188, false);
            drawConfirmChoice();
          } else if (shopStep == 3) {
            int amount = racketUpgradeCost(shopSlot * racketStride);
            font.drawTextWrapped(graphics, getText(228) + intToDollarString(amount) + "?", 100, 26, 17, 188, false);
            drawConfirmChoice();
          } else if (shopStep == 2) {
            drawLevelMarkerRow(71, 60, shopAmount, false, 4);
            font.drawStringById(graphics, 11, 61, 62, 10);
            font.drawStringById(graphics, 13, 138, 62, 6);
            int amount = racketUpgradeCost(shopSlot * racketStride);
            font.drawTextWrapped(graphics, getText(110) + " " + intToDollarString(amount), 100, 26, 17, 188, false);
          }
          else if (buyingRacket) {
            font.drawStringWithId(graphics, 222, 8, 26, 20, 188, false);
          } else {
            font.drawStringWithId(graphics, shopModeSpecs[baseIndex + 2], 8, 26, 20, 188, false);
          }
          font.setPaletteIndex(0);
        }
        graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
        if (shopStep == 0) {
          drawButtonPair(223, 224, focusPane, shopStep == 7, true, true);
        }
        if ((dirtyFlags & 0x40000) != 0) {
          int columnCount = (columnLayout[modeId].length - 1) / 2;
          int stepY = 10;
          short[] slotTable = businessData;
          int stepX = 5;
          if (shopMode == 3) {
            stepY = racketStride;
            slotTable = racketData;
            stepX = 0;
          }
          int unusedA = 0;
          int unusedB = 0;
          int skipped = 0;
          int shown = 0;
          for (int i = 0; i < 7; i++) {
            // This filter must match the ones used, also in this method, when counting and when
            // mapping back on exit. Row order decides which slot a given shopRow means.
            if (!(slotTable[i * stepY + stepX] < 0 ^ buyingRacket) && (racketSpecs[i * 3 + 2] <= budgetTier || !buyingRacket)) {
              if (skipped < shopScroll) {
                skipped++;
              } else if (shown < 7) {
                if (shown != shopRow - shopScroll) {
                  font.setPaletteIndex(0);
                } else {
                  graphics.setColor(4295133);
                  graphics.fillRect(columnLayout[modeId][0] + 1, 73 + (shown + 1) * rowHeight, columnLayout[modeId][columnCount << 1] - columnLayout[modeId][0] - 1, rowHeight);
                  // shopSlot is only updated here, while the table is being drawn. The selected
                  // slot is therefore resolved only on frames where bit 0x40000 is set.
                  shopSlot = i;
                  font.setPaletteIndex(1);
                }
                if (shopMode == 3) {
                  int centerX = (columnLayout[modeId][0] + columnLayout[modeId][2]) / 2;
                  font.drawStringById(graphics, i + 229, centerX, 80 + (shown + 1) * rowHeight - 1, 17);
                  int barX = (columnLayout[modeId][2] + columnLayout[modeId][4]) / 2;
                  drawLevelMarkerRow(barX - 16 - 12, 80 + (shown + 1) * rowHeight + 4,
                          racketData[i * racketStride + levelOffset], false, 4);
                  int priceX = (columnLayout[modeId][4] + columnLayout[modeId][6]) / 2;
                  int price;
                  if (buyingRacket) {
                    // The selling price is the unit price times the next level, for example 150 *
                    // (2 + 1) = 450. Otherwise, lastIncomeOffset is used when cycleOffset is not a multiple of
                    // 20, and incomeOffset is used when it is.
                    price = racketSpecs[i * 3 + 1] * (racketData[i * racketStride + levelOffset] + 1);
                  } else if (racketData[i * racketStride + cycleOffset] % 20 != 0) {
                    price = racketData[i * racketStride + lastIncomeOffset];
                  } else {
                    price = racketData[i * racketStride + incomeOffset];
                  }
                  font.drawText(graphics, intToDollarString(price), priceX, 80 + (shown + 1) * rowHeight - 1, 17);
                } else {
                  int slotIndex = i * 10;
                  int centerX = (columnLayout[modeId][0] + columnLayout[modeId][2]) / 2;
                  font.drawStringById(graphics, i + 192, centerX, 80 + (shown + 1) * rowHeight, 17);
                  int valueX = (columnLayout[modeId][2] + columnLayout[modeId][4]) / 2;
                  int value = businessData[slotIndex + 6] - businessData[slotIndex + 7];
                  font.drawText(graphics, intToDollarString(value), valueX, 80 + (shown + 1) * rowHeight, 17);
                  int rightX = columnLayout[modeId][6] - 2;
                  short slotPrice = businessData[slotIndex + 9];
                  font.drawText(graphics, intToDollarString(slotPrice), rightX, 80 + (shown + 1) * rowHeight, 24);
                }
                shown++;
              }
            }
          }
          if (hasRacketForSale() && shopMode == 3 && !buyingRacket && shown < 7) {
            if (shown != shopRow - shopScroll) {
              font.setPaletteIndex(0);
            } else {
              graphics.setColor(4295133);
              graphics.fillRect(columnLayout[modeId][0] + 1, 73 + (shown + 1) * rowHeight, columnLayout[modeId][columnCount << 1] - columnLayout[modeId][0] - 1, rowHeight);
              shopSlot = -1;
              font.setPaletteIndex(1);
            }
            int centerX = (columnLayout[modeId][0] + columnLayout[modeId][2]) / 2;
            font.drawStringById(graphics, 221, centerX, 80 + (shown + 1) * rowHeight - 1, 17);
          }
          if ((dirtyFlags & 0x20000) != 0 && shopSlot == -1) {
            graphics.setClip(4, 22, 192, 49);
            graphics.setColor(16777215);
            graphics.fillRect(4, 22, 192, 49);
            graphics.setColor(14605278);
            graphics.drawRect(4, 22, 192, 49);
            font.setPaletteIndex(1);
            font.drawStringWithId(graphics, 190, 6, 25, 20, 188, false);
            graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
          }
          font.setPaletteIndex(0);
          graphics.setColor(14605278);
          for (int i = 0; i < columnCount; i++) {
            if (i != columnCount - 1) {
              graphics.drawLine(columnLayout[modeId][i * 2 + 2], 74, columnLayout[modeId][i * 2 + 2], tableBottom - 1);
            }
            int centerX = (columnLayout[modeId][i * 2] + columnLayout[modeId][i * 2 + 2]) / 2;
            font.drawStringById(graphics, columnLayout[modeId][i * 2 + 1], centerX, 80, 17);
          }
        }
      }
      else {
        graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
        if ((dirtyFlags & 0x10000) != 0 && actionType == 2) {
          font.drawStringById(graphics, 192 + shopSlot, 100, 13, 3);
        }
        if ((dirtyFlags & 0x20000) != 0) {
          font.setPaletteIndex(1);
          graphics.setClip(4, 22, 192, 49);
          // The hint text shows only within 2500 ms of messageStart. Moving the cursor sets
          // messageStart to 0, which hides it.
          if (shopStep == 6 && clockMillis - messageStart < 2500L && popupText == "") {
            font.drawStringWithId(graphics, shopModeSpecs[baseIndex + 3], 8, 26, 20, 188, false);
          } else if (shopStep == 8) {
            font.drawStringWithId(graphics, 132, 8, 26, 20, 188, false);
          } else if (shopStep == 9) {
            font.drawStringWithId(graphics, 191, 8, 26, 20, 188, false);
          } else if (shopStep != 11 && shopStep != 12) {
            if (shopModeSpecs[baseIndex + 5] >= 0 && shopStep != 10) {
              if (focusIndex == 17) {
                font.drawStringWithId(graphics, 464 + shopRow, 8, 26, 20, 188, false);
              } else {
                font.drawStringWithId(graphics, shopModeSpecs[baseIndex + 5] + shopRow, 8, 26, 20, 188, false);
              }
            }
          } else {
            if (shopRow >= 6 && focusIndex == 17)
            {
              int amount = 0;
              if (shopRow == 6)
                font.drawTextWrapped(graphics, getText(150) + intToDollarString(2000) + "?", 100, 26, 17, 188, false);
              else if (shopRow == 7)
                font.drawTextWrapped(graphics, getText(473), 100, 22, 17, 188, false);
              else
                font.drawTextWrapped(graphics, getText(474), 100, 22, 17, 188, false);
            }
            else
            {
              int amount = leftValues[shopRow << 1] * shopAmount * 100;
              font.drawTextWrapped(graphics, getText(150) + intToDollarString(amount) + "?", 100, 26, 17, 188, false);
            }
            drawConfirmChoice();
          }
          if (shopStep != 8 && shopStep != 9) {
            if (shopStep == 10) {
              if (actionType == 2) {
                font.drawTextWrapped(graphics, getText(200) + intToDollarString(slotValue(shopSlot * 10)) + "?", 8, 26, 20, 188, false);
              }
              drawConfirmChoice();
            }
          } else {
            int type = shopAmount;
            int label = -1;
            // Row 3 shows a text label instead of a number. An amount of 1 selects text 213.
            if (shopStep == 9 && shopRow == 3) {
              type = 0;
              label = 213 + shopAmount - 1;
            }

            if (shopStep == 9 && shopRow == 1) {
              drawLevelMarkers(62, 60, type, false);

              if (isPointerInside(37, 50, 53, 65)) {
                graphics.setColor(-65536);
                graphics.drawRect(37, 50, 16, 15);
                font.drawStringById(graphics, 11, 48, 63, 10);
              } else {
                graphics.setColor(-16777216);
                graphics.drawRect(37, 50, 16, 15);
                font.drawStringById(graphics, 11, 47, 62, 10);
              }
              if (consumePointerInside(37, 50, 53, 65)) {
                // 52 and 54 are the Canvas key codes for the 4 and 6 keys, so taps reuse the key
                // handling.
                pressKey(52);
                releaseKey(52);
              }

              if (isPointerInside(146, 50, 162, 65)) {
                graphics.setColor(-65536);
                graphics.drawRect(146, 50, 16, 15);
                font.drawStringById(graphics, 13, 152, 63, 6);
              } else {
                graphics.setColor(-16777216);
                graphics.drawRect(146, 50, 16, 15);
                font.drawStringById(graphics, 13, 151, 62, 6);
              }
              if (consumePointerInside(146, 50, 162, 65)) {
                pressKey(54);
                releaseKey(54);
              }

            } else {
              graphics.setColor(pulseColor());
              graphics.fillRect(60, 50, 81, 15);

              if (isPointerInside(42, 50, 58, 65)) {
                graphics.setColor(-65536);
                graphics.drawRect(42, 50, 16, 15);
                font.drawStringById(graphics, 11, 53, 59, 10);
              } else {
                graphics.setColor(-16777216);
                graphics.drawRect(42, 50, 16, 15);
                font.drawStringById(graphics, 11, 52, 58, 10);
              }
              if (consumePointerInside(42, 50, 58, 65)) {
                pressKey(52);
                releaseKey(52);
              }
              if (isPointerInside(143, 50, 159, 65)) {
                graphics.setColor(-65536);
                graphics.drawRect(143, 50, 16, 15);
                font.drawStringById(graphics, 13, 149, 59, 6);
              } else {
                graphics.setColor(-16777216);
                graphics.drawRect(143, 50, 16, 15);
                font.drawStringById(graphics, 13, 148, 58, 6);
              }
              if (consumePointerInside(143, 50, 159, 65)) {
                pressKey(54);
                releaseKey(54);
              }
              font.setPaletteIndex(1);
              if (label != -1)
              {
                font.drawText(graphics, getText(label), 100, 62, 3);
              }
              else
              {
                font.drawText(graphics, "" + type, 100, 58, 3);
              }
            }
          }
          font.setPaletteIndex(0);
        }
        if (shopStep >= 7 && actionType == 0) {
          if (rightValues[(shopRow << 1) + 1] == 0)
          {
            drawButtonPair(112, 113, focusPane, shopStep == 7, true, false);
          } else {
            drawButtonPair(112, 113, focusPane, shopStep == 7, true, true);
          }
        }
        graphics.setClip(0, 0, SCREEN_W, SCREEN_H);

        int columnCount = (columnLayout[modeId].length - 1) / 2;
        if ((dirtyFlags & 0x40000) != 0) {
          graphics.setColor(14605278);
          font.setPaletteIndex(0);
          for (int i = 0; i < columnCount; i++) {
            int centerX = (columnLayout[modeId][(i << 1)] + columnLayout[modeId][((i << 1) + 2)]) / 2;
            font.drawStringById(graphics, columnLayout[modeId][((i << 1) + 1)], centerX + 1, 80, 17);
          }
        }

        // A scrollable list shows 7 rows from shopScroll. A list that doesn't scroll shows
        // every row in shopModeSpecs.
        for (int i = shopScroll; i < (scrollable ? shopScroll + 7 : (int) shopModeSpecs[baseIndex + 1]); i++) {
          int rowIndex = scrollable ? i - shopScroll : i;
          if (i == shopRow) {
            if (shopStep <= 6) {
              graphics.setColor(pulseColor());
              graphics.fillRect(columnLayout[modeId][0] + 1, 73 + (rowIndex + 1) * rowHeight - 1,
                      columnLayout[modeId][((columnCount << 1))] - columnLayout[modeId][0] - 1, rowHeight);
            }
            font.setPaletteIndex(1);
          } else {
            font.setPaletteIndex(0);
          }
          graphics.setColor(9988104);
          graphics.drawRect(columnLayout[modeId][0] + 1, 73 + (rowIndex + 1) * rowHeight, columnLayout[modeId][((columnCount << 1))] - columnLayout[modeId][0] - 1, rowHeight);

          // Tapping a row selects it only in step 6.
          if (isPointerInside(columnLayout[modeId][0] + 1, 73 + (rowIndex + 1) * rowHeight, columnLayout[modeId][0] + 1 + columnLayout[modeId][((columnCount << 1))] - columnLayout[modeId][0] - 1,
                  73 + (rowIndex + 1) * rowHeight + rowHeight) && shopStep == 6) {
            shopRow = i;
            dirtyFlags |= 983040;
          }

          int iconOffsetX = columnLayout[modeId][0] + 2;

          if (actionType == 0) {
            hudIcon.setSequence(i + 8);
            hudIcon.posY = 80 + ((rowIndex + 1) * rowHeight + 7);
            hudIcon.posX = iconOffsetX + 15 + 4;
            hudIcon.paint(graphics);
            // In type 0, icons are drawn every frame, but text is drawn only for the selected row
            // or on a full table repaint.
            if (i != shopRow && (dirtyFlags & 0x40000) == 0) {
              continue;
            }
          }
          else if (i == shopRow || (dirtyFlags & 0x40000) != 0) {
            if (focusIndex == 17) {
              font.drawStringById(graphics, i + 455, iconOffsetX, 80 + (rowIndex + 1) * rowHeight, 20);
            } else {
              font.drawStringById(graphics, shopModeSpecs[baseIndex + 4] + i, iconOffsetX, 80 + (rowIndex + 1) * rowHeight, 20);
            }
          }

          if (actionType == 0) {
            int col2x = columnLayout[modeId][4] - 2;
            font.drawText(graphics, intToDollarString(leftValues[i << 1]), col2x, 80 + (rowIndex + 1) * rowHeight, 24);
            int col3x = (columnLayout[modeId][4] + columnLayout[modeId][6]) / 2;
            font.drawText(graphics, "" + leftValues[(i << 1) + 1], col3x, 80 + (rowIndex + 1) * rowHeight, 17);
            int col4x = (columnLayout[modeId][6] + columnLayout[modeId][8]) / 2;
            font.drawText(graphics, "" + rightValues[(i << 1) + 1], col4x, 80 + (rowIndex + 1) * rowHeight, 17);
            int col5x = columnLayout[modeId][10] - 2;
            if (rightValues[(i << 1) + 1] > 0) {
              // Palette 3 marks a right value above the left one, and palette 2 marks one below
              // it.
              if (rightValues[(i << 1)] > leftValues[(i << 1)])
                font.setPaletteIndex(3);
              else if (rightValues[(i << 1)] < leftValues[(i << 1)])
                font.setPaletteIndex(2);
              font.drawText(graphics, intToDollarString(rightValues[(i << 1)]), col5x, 80 + (rowIndex + 1) * rowHeight, 24);
            }
            else {
              font.drawText(graphics, "--", col5x, 80 + (rowIndex + 1) * rowHeight, 24);
            }
          }
          else if (actionType == 1) {
            if ((i <= 7) && ((i == shopRow) || ((dirtyFlags & 0x40000) != 0))) {
              int unusedPrice = 0;
              int price;
              if (i == 6)
                price = 2000;
              else if (i == 7)
                price = 20000;
              else
                price = leftValues[(i << 1)] * 100;
              int px = columnLayout[modeId][4] - 2;
              font.drawText(graphics, intToDollarString(price), px, 80 + (rowIndex + 1) * rowHeight, 24);
            }

            int centerX = columnLayout[modeId][4] + 30;
            int offsetY = 73 + (rowIndex + 1) * rowHeight + 6 + 1;
            switch (i) {
              case 0:
                drawPanelWithCount(centerX - 8 + 8, offsetY + 1 + 5, centerX + 4 + 15 + 8, offsetY + 1);
                break;
              case 1:
                drawLevelMarkers(centerX - 20 + 5 - 2 - 2, offsetY + 6, wantedLevel, false);
                break;
              case 2:
                drawAmmoCell(centerX, offsetY + 19, centerX + 44, offsetY + 2, 2);
                break;
              case 3:
                drawAmmoCell(centerX, offsetY + 7 + 14, centerX + 44, offsetY + 2, 3);
                break;
              case 4:
                drawAmmoCell(centerX - 1, offsetY + 18, centerX + 44, offsetY + 2, 5);
                break;
              case 6:
                drawPanelWithCount(centerX - 8 + 8, offsetY + 1 + 5, centerX + 4 + 15 + 8, offsetY + 1);
                break;
              default:
                break;
            }

          }
          else if ((i == shopRow) || ((dirtyFlags & 0x40000) != 0)) {
            int centerX = (columnLayout[modeId][2] + columnLayout[modeId][4]) / 2;
            int offsetY = 73 + (rowIndex + 1) * rowHeight + 5;
            short charIndex = businessData[shopSlot * 10 + 1];

            int maxValue = businessLimits[0] * tierPriceFactors[charIndex - 1] / tierPriceFactors[0] / businessLimits[1] * businessLimits[1];

            // The selected row loads its stored value into shopAmount, except in step 9, where
            // that value is being edited.
            if ((i == shopRow) && (shopStep != 9)) shopAmount = businessData[shopSlot * 10 + i];

            switch (i) {
              case 0:
                font.drawText(graphics, "" + businessData[shopSlot * 10], centerX, offsetY, 17);
                // At or above the cap, text 134 is shown. At or below the step, text 133 is shown.
                if (businessData[shopSlot * 10] >= maxValue)
                {
                  font.setPaletteIndex(3);
                  font.drawStringById(graphics, 134, columnLayout[modeId][((columnCount << 1))] - 1, offsetY, 24);
                  break;
                }
                if (businessData[shopSlot * 10] <= businessLimits[1]) {
                  font.setPaletteIndex(3);
                  font.drawStringById(graphics, 133, columnLayout[modeId][2] + 1, offsetY, 20);
                }
                break;
              case 1:
                drawLevelMarkers(centerX - 22 - 15, offsetY + 1 + 6, charIndex, false);
                break;
              case 2:
                font.drawText(graphics, "" + businessData[shopSlot * 10 + 2], centerX, offsetY, 17);
                break;
              case 3:
                font.drawStringById(graphics, 213 + businessData[shopSlot * 10 + 3] - 1, centerX, offsetY, 17);
                break;
              case 4:
                font.drawText(graphics, intToDollarString(slotValue(shopSlot * 10)), centerX, offsetY, 17);
                break;
              default:
                break;
            }

          }
        }
      }

      if (scrollable) {
        if (isPointerInside(60, 73, 100, 98)) {
          buttonSprites.drawFrame(graphics, 7, 1, 80, 98, 0, 0, 0);
        } else {
          buttonSprites.drawFrame(graphics, 7, 0, 80, 98, 0, 0, 0);
        }
        if (isPointerInside(60, 290, 100, 315)) {
          buttonSprites.drawFrame(graphics, 9, 1, 80, 295, 0, 0, 0);
        } else {
          buttonSprites.drawFrame(graphics, 9, 0, 80, 295, 0, 0, 0);
        }
      }

      font.setPaletteIndex(1);
      drawSoftKeys(114, -1, 47);

      drawPopup();
      // The region bits are cleared so the next frame repaints only what input marks.
      if (shopStep >= 7 && actionType == 0) {
        dirtyFlags &= -983041;
      }

      // Back is key 13 or a tap on the lower right corner. On screen 17, it leaves to screen 7
      // with shopMode -1.
      if (keyStates[13] < 0 || consumePointerInside(190, 280, SCREEN_W, SCREEN_H)) {
        if (focusIndex == 17) {
          dirtyFlags = 49;
          soundOn = true;
          enterScene(9);
          menuCursor = 0;
          subState = 1;
          focusIndex = 7;
          shopMode = -1;
          return;
        }
        dirtyFlags |= 983040;
        // Otherwise, back unwinds one step. Bucket dialogs rebuild, the buy list returns to the
        // owned list, and step 9 returns to 6.
        if (shopStep < 5) {
          shopStep = -1;
          return;
        }
        if (shopStep == 5 && buyingRacket) {
          shopStep = -1;
          buyingRacket = false;
          return;
        }
        if (shopStep == 9) {
          shopStep = 6;
          return;
        }
        // With more than one item, back from the item list returns to the slot list.
        if ((actionType > 1) && (slotRowCount > 1) && (shopStep == 6)) {
          shopStep = 5;
          if ((actionType == 2) || (actionType == 3)) {
            int slotNumberStep = 10;
            short[] slotTable = businessData;
            int slotNumberOffset = 5;
            if (shopMode == 3) {
              slotNumberStep = racketStride;
              slotTable = racketData;
              slotNumberOffset = 0;
            }
            int cellPosition = 0;

            // This walks the same filter as the table so shopRow lands on the row of
            // shopSlot.
            for (int i = 0; i < 7; i++) {
              if (!(slotTable[i * slotNumberStep + slotNumberOffset] < 0 ^ buyingRacket) && (racketSpecs[i * 3 + 2] <= budgetTier || !buyingRacket)) {
                if (i == shopSlot) {
                  shopRow = cellPosition;
                  return;
                }
                cellPosition++;
              }
            }
          }
        } else {
          if (shopStep > 6) {
            shopStep = 6;
            return;
          }
          // This is the closing screen. shopClosing makes the next frame save and switch to scene
          // 7.
          dirtyFlags = 255;
          drawSkyGradient(232, 248);
          font.drawStringById(graphics, 97, 120, 240, 3);
          shopClosing = true;
        }
      }
    }

  /**
   * Applies the pending action to the entry picked by shopRow. leftValues and rightValues hold
   * two shorts per entry, at pair and pair + 1, so pair is shopRow * 2.
   */
  private static void applyItemEffect() {
    int step = 1;
    int pair = shopRow << 1;

    // Only the trade action runs in reverse. Pane 1 subtracts the amount instead of adding it.
    if (actionType == 0 && focusPane == 1)
      step = -1;
    shopStep = 6;

    // Example of the average: holding 10 at 50 and adding 5 at 80 gives (5*80 + 10*50) / 15 = 60.
    // Removing leaves the average alone until the count reaches zero, and then it is cleared.
    if (actionType == 0)
    {
      // Weighted average of the value when adding
      if (step > 0 && shopAmount > 0)
        rightValues[pair] = (short) ((shopAmount * leftValues[pair]
            + rightValues[pair + 1] * rightValues[pair]) / (shopAmount + rightValues[pair + 1]));
      rightValues[pair + 1] += step * shopAmount;
      leftValues[pair + 1] -= step * shopAmount;
      if (rightValues[pair + 1] == 0)
        rightValues[pair] = 0;
      // Adding takes price times amount from the score, and removing pays the same back.
      addMoney(-(step * (leftValues[pair] * shopAmount)));
    } else if (actionType == 1)
    {
      int spent = 0;

      // Works out the amount spent
      if (focusIndex == 17)
      {
        // Entries 6, 7 and 8 of screen 17 have fixed costs instead of price times amount.
        if (shopRow == 6)
          spent = 2000;
        else if (shopRow == 7)
          spent = 0;
        else if (shopRow == 8)
          spent = 0;
        else
          spent = step * (leftValues[pair] * shopAmount) * 100;
      } else
        spent = step * (leftValues[pair] * shopAmount) * 100;

      if (shopMode == 1) {
        int tier = 0;
        switch (shopRow) {
          case 0:
            cash += 30;
            // Cash is capped at 300 with extended limits and at 100 otherwise. Case 6 sets it
            // straight to that cap.
            if (SmsPurchase.buyAfterTimeout) {
              if (cash > 300)
                cash = 300;
            } else if (cash > 100)
              cash = 100;
            player.stats[0] = cash;
            break;
          case 1:
            wantedLevel = 0;
            wantedPoints = 0;
            break;
          case 2:
            tier = 2;
            break;
          case 3:
            tier = 3;
            break;
          case 4:
            tier = 5;
            break;
          case 5:
            spawnUnit(35);
            break;
          case 6:
            if (SmsPurchase.buyAfterTimeout) {
              cash = (short) 300;
            } else {
              cash = (short) 100;
            }
            player.stats[0] = cash;
            break;
        }
        // Only entries 2, 3 and 4 raise a stat, for tiers 2, 3 and 5. Adding 0x40000 lifts the
        // high word by 4 before the low word is replaced, so 0x00010007 becomes 0x00050000 plus
        // clipSizes[tier].
        if (shopRow > 1 && shopRow < 5)
        {
          player.flags &= ~8;
          actionTimer = 0;
          int newValue = ((weaponAmmo[tier] + 262144) & ~0xFFFF) + clipSizes[tier];
          weaponAmmo[tier] = newValue;
          // attributes[3] only ever rises here. A lower tier leaves it unchanged.
          if (onFoot && player.attributes[3] < tier && tier <= 5)
            player.attributes[3] = (byte) tier;
        }
      }

      addMoney(-spent);
      saveOrLoadRecord(true);
    } else if (shopRow == 1)
    {
      // Changing the tier keeps the stored value but clamps it between businessLimits[1] and the new
      // tier's cap. Dividing before multiplying rounds the cap down to a multiple of
      // businessLimits[1]. When the cap is below businessLimits[1], the cap wins.
      short previous = businessData[shopSlot * 10];
      businessData[shopSlot * 10 + 1] = (short) shopAmount;
      int cap = businessLimits[0] * tierPriceFactors[businessData[shopSlot * 10 + 1] - 1] / tierPriceFactors[0] / businessLimits[1]
          * businessLimits[1];
      if (previous > cap)
        businessData[shopSlot * 10] = (short) cap;
      else if (previous < businessLimits[1])
        businessData[shopSlot * 10] = businessLimits[1];
      else
        businessData[shopSlot * 10] = previous;
    } else
      businessData[shopSlot * 10 + shopRow] = (short) shopAmount;
  }

  /**
   * Dividing by 1000 and masking with 0xFF counts seconds in a 256-step cycle. This returns true
   * only in the last 100 ms before that count wraps from 255 to 0, or while sessionMillis is 0.
   */
  private static boolean isTimerReady() {
    int now = (int) (clockValue / 1000L & 0xFF);
    int next = (int) ((clockValue + 100L) / 1000L & 0xFF);
    if (next < now || sessionMillis == 0L)
      return true;
    return false;
  }

  /**
   * Each slot owns ten shorts of businessData starting at slot, and its group owns five shorts of
   * businessSpecs at group * 5. Setting field 5 to -1 marks the slot as not running, so settleSlots
   * skips it.
   */
  private static void initSlot(int slot) {
    int group = slot / 10;
    int level;
    // The tier is held within 1..5 because it indexes tierPriceFactors[tier - 1].
    int tier =
        Math.max(1, Math
            .min(level = businessSpecs[group * 5 + 2] + randomRange(-3, 4) / 3,
                5));
    businessData[slot + 1] = (short) tier;
    businessData[slot] = (short) (businessLimits[0] / 2 + randomRange(0, businessLimits[0] / 10) - businessLimits[0] / 20);
    // Scales by the tier's factor relative to tier 1, then rounds down to a multiple of
    // businessLimits[1].
    businessData[slot] =
        (short) (businessData[slot] * tierPriceFactors[tier - 1] / tierPriceFactors[0] / businessLimits[1]
            * businessLimits[1]);
    businessData[slot + 2] =
        (short) Math.max(businessData[slot] / businessSpecs[group * 5 + 1] + randomRange(0, 9) - 4, 1);
    businessData[slot + 3] = 1;
    businessData[slot + 4] = 0;
    businessData[slot + 5] = -1;
    businessData[slot + 6] = 0;
    businessData[slot + 7] = 0;
    businessData[slot + 9] = 0;
  }

  /**
   * Income for one full cycle. Each tier step away from the group's ideal tier costs 15 percent,
   * divided by field 3, so one step off at level 2 keeps 100 - 15/2 = 93 percent. The amount is
   * capped by count times the group's per-unit figure. A result of zero or below returns 0.
   */
  private static int slotProfit(int slot) {
    int tierIdx = businessData[slot + 1] - 1;
    short rate = tierIncomeRates[tierIdx];
    int raw = businessData[slot] * tierPriceFactors[tierIdx] / tierPriceFactors[0];
    short count = businessData[slot + 2];
    int group = slot / 10 * 5;
    int penalty = Math.abs(tierIdx - (businessSpecs[group + 2] - 1)) * 15;
    int profit;
    if ((profit = Math.min(raw, count * businessSpecs[group + 1]) * (100 - penalty / businessData[slot + 3])) <= 0)
      return 0;
    return profit * rate / 100;
  }

  /**
   * Upkeep for one full cycle: a per-unit cost, a tier-weighted share of the scaled value, and a
   * fixed part that grows with the square of (field 3 - 1). Level 3 adds 800.
   */
  private static int slotCost(int slot) {
    int tierIdx = businessData[slot + 1] - 1;
    int raw = businessData[slot] * tierPriceFactors[tierIdx] / tierPriceFactors[0];
    short count = businessData[slot + 2];
    int level = businessData[slot + 3] - 1;
    return count * tierStaffCosts[tierIdx] + raw * (tierIdx + 1) * 3
        + ((businessLimits[0] << 1) + level * 200 * level);
  }

  /**
   * Accrues each running slot's profit and cost for the part of the 256-second cycle since its
   * last update. With settle, it closes the cycle: time up to 255 is counted, the stamp returns to
   * 0, and each slot's net is paid into the score.
   */
  private static void settleSlots(boolean settle) {
    int now = (int) (clockValue / 1000L & 0xFF);
    int total = 0;
    for (int slotIndex = 0; slotIndex < 7; slotIndex++) {
      int base = slotIndex * 10;
      // Without settle, a slot already updated this second is skipped, so the same time is not
      // counted twice.
      if (businessData[base + 5] < 0 || (now == businessData[base + 5] && !settle))
        continue;
      int delta;
      if (settle)
      {
        delta = 255 - businessData[base + 5];
        businessData[base + 5] = 0;
        int slot = base;
        // The reference is what the slot would yield at its group's ideal tier. A zero reference
        // becomes 1 so the ratio below cannot divide by zero.
        int group = slot / 10 * 5;
        int tierIdx = businessSpecs[group + 2] - 1;
        int rate = tierIncomeRates[tierIdx] - (tierIdx + 1) * 3;
        int raw = businessData[slot] * tierPriceFactors[tierIdx] / tierPriceFactors[0];
        int product = raw * rate;
        int level = businessData[slot + 3] - 1;
        int diffBase = product - raw / businessSpecs[group + 1] * tierStaffCosts[tierIdx];
        int sub = diffBase - (businessLimits[0] << 1);
        int divisor = sub - level * 200 * level;
        if (divisor == 0)
          divisor = 1;
        int denom = divisor;
        int diff = slotProfit(base) - slotCost(base);
        // Relative gap, bounded to +/-50
        if (diff > denom)
        {
          // Diff 150 against a reference of 100 stores 50, and diff 80 stores -20.
          businessData[base + 8] = (short) Math.min(100 * Math.abs(diff - denom) / Math.abs(denom), 50);
        } else
          businessData[base + 8] = (short) Math.max(-(100 * Math.abs(diff - denom) / Math.abs(denom)), -50);
      } else {
        delta = now - businessData[base + 5];
        businessData[base + 5] = (short) now;
      }
      // delta / 255 is the fraction of a full cycle, so a slot updated 51 seconds later gets a
      // fifth of its cycle figures.
      businessData[base + 6] += slotProfit(base) * delta / 255;
      businessData[base + 7] += slotCost(base) * delta / 255;
      businessData[base + 9] += (short) (slotProfit(base) * delta / 255 - slotCost(base) * delta / 255);
      if (settle) {
        total += businessData[base + 9];
        businessData[base + 9] = 0;
        dirtyFlags |= 1;
      }
    }
    addMoney(total);
  }

  /**
   * The price starts from the group's base times 100 and is adjusted by field 8 (-50..50). A
   * positive bonus adds quadratically: base 50000 with bonus 20 gives 50000 + 5*400 = 52000, and a
   * base below 10000 gains nothing. A negative bonus subtracts linearly, about 45 percent at -50.
   * The result never falls below 1000.
   */
  private static int slotValue(int slot) {
    short bonus = businessData[slot + 8];
    int base = businessSpecs[slot / 10 * 5] * 100;
    int value;
    if (bonus > 0)
      value = base + base / 10000 * bonus * bonus;
    else
      value = base + base * bonus / 110;
    if (value < 1000)
      value = 1000;
    return value;
  }

  /**
   * Rolls the goods prices (randomizeMarket) and, in the frame the 256-second cycle of clockValue
   * wraps from 255 to 0, closes the cycle of the businesses and rackets, paying their net.
   */
  private static void updateEconomy() {
    randomizeMarket();
    if ((int) ((clockValue + 100L) / 1000L & 0xFF) < (int) (clockValue / 1000L & 0xFF)) {
      settleSlots(true);
      updateRackets(true);
    }
  }

  /**
   * Each cell of the 8 by 7 grid reads four bytes of marketRanges at (col*8 + row)*4.
   */
  private static void randomizeMarket() {
    if (isTimerReady()) {
      for (int row = 0; row < 8; row++) {
        for (int col = 0; col < 7; col++) {
          // Both values of a cell share one shifted roll r. The even entry moves by r percent of
          // its swing byte. The odd entry moves by 100 - r, or -100 - r when r is negative, so a
          // small roll pushes it far. Both are kept at 0 or above.
          int r = randomRange(0, 200) - 100;
          short[] column = marketGoods[row];
          int idx = (col << 1) + 1;
          int offset = r;
          int cell = (col << 3) + row;
          int delta;
          if (offset < 0)
            delta = -100 - offset;
          else
            delta = 100 - offset;
          int weight;
          column[idx] = (byte) (weight =
              Math.max(marketRanges[(cell << 2) + 2] + marketRanges[(cell << 2) + 3] * delta / 100, 0));
          short[] grid = marketGoods[row];
          int evenOffset = r;
          int evenCell = (col << 3) + row;
          int evenWeight;
          grid[col << 1] = (byte) (evenWeight =
              Math.max(0, marketRanges[evenCell << 2] + marketRanges[(evenCell << 2) + 1] * evenOffset / 100));
        }
      }
    }
  }

  /**
   * rollTable holds rising thresholds. The result is 20 times the number of thresholds the roll
   * reaches, so it ranges from 0 to 20 * rollTable.length.
   */
  private static int rollPriceTier() {
    int roll = randomRange(0, 100);
    int tier;
    for (tier = 0; tier < rollTable.length && roll >= rollTable[tier]; tier++)
      ;
    return tier * 20;
  }

  /**
   * Sums racketLevelCosts for every step above the current level up to the chosen level, and gives 0 when
   * the chosen level is not higher.
   */
  private static int racketUpgradeCost(int slot) {
    int sum = 0;
    if (shopAmount > racketData[slot + levelOffset])
      for (int day = racketData[slot + levelOffset] + 1; day <= shopAmount; day++)
        sum += racketLevelCosts[day];
    return sum;
  }

  /**
   * Each slot owns racketStride shorts of racketData, and the offsets pick its fields. Field 0 is the
   * last second stamp, -1 when unused, and is handled as in settleSlots.
   */
  private static void updateRackets(boolean reset) {
    int now = (int) (clockValue / 1000L & 0xFF);
    for (int slot = 0; slot < 7; slot++) {
      int base = slot * racketStride;
      if (racketData[base] < 0 || (now == racketData[base] && !reset))
        continue;
      int elapsedDelta;
      if (reset) {
        elapsedDelta = 255 - racketData[base];
        racketData[base] = 0;
      } else {
        elapsedDelta = now - racketData[base];
        racketData[base] = (short) now;
      }
      short[] buckets = racketData;
      int idx = base + incomeOffset;
      short earned = buckets[idx];
      int gainBase = base;
      // Income is the multiplier for the current cycle counter times the level, less
      // racketSpecs[slot*3+1] times (level + 1), scaled by the elapsed part of the cycle.
      int gain = racketIncomes[racketData[gainBase + cycleOffset]] * racketData[gainBase + levelOffset];
      int costBase = base;
      buckets[idx] = (short) (earned + (gain
          - racketSpecs[costBase / racketStride * 3 + 1] * (racketData[costBase + levelOffset] + 1)) * elapsedDelta / 255);
      // A reset pays the cycle's total into the score, keeps it as the last result and adds it to
      // the running total.
      if (reset) {
        addMoney(racketData[base + incomeOffset]);
        racketData[base + lastIncomeOffset] = racketData[base + incomeOffset];
        racketData[base + totalIncomeOffset] += racketData[base + incomeOffset];
        racketData[base + incomeOffset] = 0;
        // cycleOffset counts cycles from a rolled multiple of 20 and also indexes racketIncomes. A roll
        // of 40 runs 40..59, and reaching 60 rolls again.
        racketData[base + cycleOffset]++;
        // A new roll every 20 cycles
        if (racketData[base + cycleOffset] % 20 == 0)
          racketData[base + cycleOffset] = (short) rollPriceTier();
      }
    }
  }

  /**
   * Marks every slot unused, restores its starting level from racketSpecs[slot*3] and rolls a fresh
   * price tier.
   */
  private static void resetRackets() {
    for (int slot = 0; slot < 7; slot++) {
      int base = slot * racketStride;
      racketData[base] = -1;
      racketData[base + levelOffset] = racketSpecs[slot * 3];
      racketData[base + cycleOffset] = (short) rollPriceTier();
      racketData[base + incomeOffset] = 0;
      racketData[base + lastIncomeOffset] = 0;
      racketData[base + totalIncomeOffset] = 0;
    }
  }

  /**
   * Hovering a box moves focus to it. Tapping either box acts like pressing and releasing KEY_NUM5
   * (53). The string ids shift with focusPane: 101 and 100 for pane 0, 99 and 102 for pane 1.
   */
  private static void drawConfirmChoice() {
    if (focusPane == 0)
      font.setPaletteIndex(2);
    else
      font.setPaletteIndex(1);
    if (isPointerInside(32, 53, 72, 70)) {
      focusPane = 0;
      // Only the low 24 bits count as RGB, so -65536 draws red and -16777216 draws black.
      graphics.setColor(-65536);
      graphics.drawRect(32, 53, (72 - 32), (70 - 53));
    } else {
      graphics.setColor(-16777216);
      graphics.drawRect(32, 53, (72 - 32), (70 - 53));
    }
    font.drawStringById(graphics, (101 - (focusPane << 1)), ((72 - 32) / 2 + 32), 62, 3);
    if (focusPane == 0)
      font.setPaletteIndex(1);
    else
      font.setPaletteIndex(2);
    if (isPointerInside(128, 53, 168, 70)) {
      focusPane = 1;
      graphics.setColor(-65536);
      graphics.drawRect(128, 53, (168 - 128), (70 - 53));
    } else {
      graphics.setColor(-16777216);
      graphics.drawRect(128, 53, (168 - 128), (70 - 53));
    }
    font.drawStringById(graphics, (100 + (focusPane << 1)), ((168 - 128) / 2 + 128), 62, 3);
    font.setPaletteIndex(1);
    if (consumePointerInside(32, 53, 72, 70) || consumePointerInside(128, 53, 168, 70)) {
      // Simulates the confirm key
      pressKey(53);
      releaseKey(53);
    }
  }

  /**
   * Cycles every 16 frames. Frames 0..7 add up to 128 to red and 96 to green, and frames 8..15
   * take them back off, so frames 7 and 8 both add 128.
   */
  private static int pulseColor() {
    if ((frameCounter & 0xF) > 7L)
      return 4286975 + (128 - (int) (128L * (frameCounter & 7L)) / 7 << 16)
          + (96 - (int) (96L * (frameCounter & 7L)) / 7 << 8);
    else
      return 4286975 + ((int) (128L * (frameCounter & 7L)) / 7 << 16)
          + ((int) (96L * (frameCounter & 7L)) / 7 << 8);
  }

  private static void drawPopup() {
    if (popupText != "") {
      graphics.setColor(16777215);
      graphics.fillRect(10, 130, (230 - 10), (190 - 130));
      graphics.setColor(0);
      graphics.drawRect(10, 130, (230 - 10), (190 - 130));
      font.setPaletteIndex(0);
      font.drawTextWrapped(graphics, popupText, 120, 160, 3, (230 - 10), false);
    }
  }

  private static void showPopup(int id) {
    messageStart = clockMillis;
    popupText = getText(id);
  }

  /**
   * Two buttons whose tops sit buttonRise pixels above y = 320. The right one takes focus on hover
   * even when rightEnabled is false, but acts only when rightEnabled is set.
   */
  private static void drawButtonPair(int leftLabel, int rightLabel, int selected, boolean pulseSelected,
      boolean extra, boolean rightEnabled) {
    if (shopMode == 3) {
      buttonRise = 56;
      buttonLabelY = 272;
      buttonHeight = 14;
      buttonWidth = 70;
      leftButtonX = 38;
      buttonSpacing = 85;
    } else {
      buttonRise = 17;
      buttonHeight = 15;
      buttonLabelY = 320 - buttonHeight + 5;
      buttonWidth = 62;
      buttonSpacing = 63;
      leftButtonX = 120 - buttonSpacing - 4;
    }
    int x = leftButtonX;
    if (selected == 0) {
      if (pulseSelected)
        graphics.setColor(pulseColor());
      else
        graphics.setColor(5347813);
    } else
      graphics.setColor(3172795);

    if (isPointerInside(x, SCREEN_H - buttonRise, x + buttonWidth, SCREEN_H - buttonRise + buttonHeight))
      focusPane = 0;
    if (consumePointerInside(x, SCREEN_H - buttonRise, x + buttonWidth, SCREEN_H - buttonRise + buttonHeight)) {
      pressKey(53);
      releaseKey(53);
    }
    graphics.fillRect(x, SCREEN_H - buttonRise, buttonWidth, buttonHeight);
    if (selected == 1) {
      if (pulseSelected)
        graphics.setColor(pulseColor());
      else
        graphics.setColor(5347813);
    } else if (rightEnabled)
      graphics.setColor(3172795);
    else
      graphics.setColor(4473924);

    if (isPointerInside(x + buttonSpacing + 6, SCREEN_H - buttonRise, x + buttonSpacing + 6 + buttonWidth,
        SCREEN_H - buttonRise + buttonHeight)) {
      focusPane = 1;
    }
    if (rightEnabled
        && consumePointerInside(x + buttonSpacing + 6, SCREEN_H - buttonRise, x + buttonSpacing + 6 + buttonWidth,
            SCREEN_H - buttonRise + buttonHeight)) {
      pressKey(53);
      releaseKey(53);
    }
    graphics.fillRect(x + buttonSpacing + 6, SCREEN_H - buttonRise, buttonWidth, buttonHeight);
    graphics.setColor(0);
    graphics.drawRect(x, SCREEN_H - buttonRise, buttonWidth, buttonHeight);
    graphics.drawRect(x + buttonSpacing + 6, SCREEN_H - buttonRise, buttonWidth, buttonHeight);
    // Shadows of the two buttons
    graphics.setColor(3242445);
    graphics.drawLine(x + 1, SCREEN_H - buttonRise + buttonHeight + 1, x + buttonWidth + 1,
        SCREEN_H - buttonRise + buttonHeight + 1);
    graphics.drawLine(x + buttonWidth + 1, SCREEN_H - buttonRise + 1, x + buttonWidth + 1,
        SCREEN_H - buttonRise + buttonHeight);

    graphics.drawLine(x + buttonSpacing + 1 + 6, SCREEN_H - buttonRise + buttonHeight + 1,
        x + buttonSpacing + buttonWidth + 1 + 6, SCREEN_H - buttonRise + buttonHeight + 1);
    graphics.drawLine(x + buttonSpacing + buttonWidth + 1 + 6, SCREEN_H - buttonRise + 1,
        x + buttonSpacing + buttonWidth + 1 + 6, SCREEN_H - buttonRise + buttonHeight);

    font.setPaletteIndex(1);
    font.drawStringById(graphics, leftLabel, (x + buttonWidth / 2), buttonLabelY, 3);
    font.drawStringById(graphics, rightLabel, (x + buttonSpacing + 6 + buttonWidth / 2), buttonLabelY, 3);
  }

  private static boolean hasRacketForSale() {
    int count = 0;
    for (int i = 0; i < 7; i++) {
      if (racketData[i * racketStride] < 0 && racketSpecs[i * 3 + 2] <= budgetTier)
        count++;
    }
    if (count > 0)
      return true;
    return false;
  }

  /**
   * Returns the page-relative index of the first unlocked entry, on the current page of 30, that
   * the player overlaps, or -1. Nothing is searched while activeMission is set or missionResult is
   * non-zero.
   */
  private static int findMissionAtPlayer() {
    if (activeMission >= 0 || missionResult != 0)
      return -1;
    if (missionPage < 0)
      return -1;
    int base;
    int end = (base = missionPage * 30) + 30;
    // Entry i reads byte i / 4 at shift (i % 4) * 2, and only the low bit of the pair decides.
    // Entry 5 reads bits 2 and 3 of byte 1.
    for (int i = base; i < end; i++) {
      int bits;
      if (((bits = (unlockBits[i / 4] & 0xFF) >> (i % 4 << 1) & 3) & 1) == 1)
      {
        int x = areaX(missionScripts[i - base][3], missionScripts[i - base][2]);
        int y = areaY(missionScripts[i - base][3], missionScripts[i - base][2]);
        if (player.intersects(x, y, x + 6144, y + 6144)) {
          // Any match other than entry 0 also starts the ending sequence.
          if (i != 0)
          {
            missionIntroActive = true;
            introTime = System.currentTimeMillis();
            introStep = 1;
            introBarHeight = 0;
          }
          markScopeTargets = true;
          return i - base;
        }
      }
    }
    return -1;
  }

  /**
   * Each stepConditions bit forbids use in one situation. Value 2 forbids it while on foot, 1 while not
   * on foot, 4 when the player state is not 0, and 8 while the wanted level is above 0. Value 16
   * forbids it unless attributes[0] is 4 and flag 0x800 is set.
   */
  private static boolean stepConditionsMet() {
    if ((stepConditions & 2) == 2 && onFoot || (stepConditions & 1) == 1 && !onFoot
        || (stepConditions & 4) == 4 && player.getState() != 0 || (stepConditions & 8) == 8 && wantedLevel > 0

        || (stepConditions & 16) == 16 && (player.attributes[0] != 4 || (player.flags & 0x800) == 0))
      return false;
    return true;
  }

    private static void drawMissionMarkers() {
        // The counter advances on every call, even when an early return below draws nothing, so
        // pulses and flashes keep time with frames.
        markerTicks++;
        if (scopeMode) {
            return;
        }
        if (missionResult != 0) {
            return;
        }
        if (missionPage < 0) {
            return;
        }
        if (activeMission >= 0) {
            if (stepOp == 40 || stepOp == 4 || stepOp == 8 || stepOp == 88) {
                boolean onlyLowFlags = (stepConditions | 31) == 31;
                boolean blockedByAlive = (stepConditions & 2) == 2 && onFoot;
                boolean blockedByPlayer = (stepConditions & 16) == 16 && (player.attributes[0] != 4 || (player.flags & 2048) == 0);
                if (onlyLowFlags && (blockedByAlive || blockedByPlayer)) {
                    return;
                }
                // Positions are 8.8 fixed point, so a goalX of 5120 is pixel 20.
                int cellX = goalX >> 8;
                int cellY = goalY >> 8;
                int screenX = cellX + offsetX;
                int screenY = cellY + offsetY;
                // Visible band is x 0..239 and y 18..268; anything fully outside it is skipped.
                if (screenX < 240 && screenX + goalW >= 0 && screenY < 269 && screenY + goalH >= 18) {
                    // A direction of 255 or -1 means no edge, so rings are drawn instead of edge
                    // particles.
                    if (goalDirection != 255 && goalDirection != -1) {
                        // Skipping every tenth frame makes the edge particles flicker.
                        if (markerTicks % 10 != 0) {
                            // Direction 0 picks sequence 6, 4 picks 7, 8 picks 8, any other picks
                            // 6 plus direction/4.
                            particleSprite.setSequence(6 + (goalDirection >> 2));
                            for (int step = 0; step < 4; step++) {
                                if (goalDirection == 0) {
                                    particleSprite.posX = screenX + goalW;
                                    // (step*2+1)/8 spaces four particles at 1/8, 3/8, 5/8 and 7/8
                                    // of the edge; for goalH 32 that is 4, 12, 20 and 28.
                                    particleSprite.posY = screenY + (step * 2 + 1) * goalH / 8;
                                } else if (goalDirection == 8) {
                                    particleSprite.posX = screenX;
                                    particleSprite.posY = screenY + (step * 2 + 1) * goalH / 8;
                                } else if (goalDirection == 4) {
                                    particleSprite.posX = screenX + (step * 2 + 1) * goalW / 8;
                                    particleSprite.posY = screenY;
                                } else {
                                    particleSprite.posX = screenX + (step * 2 + 1) * goalW / 8;
                                    particleSprite.posY = screenY + goalH;
                                }
                                particleSprite.paint(graphics);
                            }
                        }
                    } else {
                        if (activeNpc != null && (activeNpc.flags & 2048) != 0 && activeNpc != player) {
                            graphics.setColor(16776960);
                        } else {
                            // Masking with 255 keeps the table index in 0..255 as the counter
                            // grows.
                            int pulse = sinLookup(markerTicks * 6 & 255) * 255 / 256;
                            graphics.setColor(255, 127 + pulse / 3, 255);
                        }
                        // Each ring moves in one pixel and shrinks by two, giving a
                        // three-pixel-thick outline.
                        for (int ring = 0; ring < 3; ring++) {
                            graphics.drawArc(screenX - 1 + ring, screenY - 1 + goalH / 4 + ring, goalW + 2 - (ring << 1),
                                    goalH / 2 + 2 - (ring << 1), 0, 360);
                        }
                    }
                }
                int prevX = (prevGoalX >> 8) + offsetX;
                int prevY = (prevGoalY >> 8) + offsetY;
                if (prevX < 240 && prevX + prevGoalW >= 0 && prevY < 269 && prevY + prevGoalH >= 18) {
                    // The old cursor flashes white only on counts 1 and 3.
                    if (markerTicks == 1 || markerTicks == 3) {
                        graphics.setColor(16777215);
                        if ((stepOp != 8 || (stepConditions & 2) == 0 || (stepConditions & 4) != 0) && stepOp != 88) {
                            graphics.fillArc(prevX - 1, prevY - 1 + prevGoalH / 4, prevGoalW + 2, prevGoalH / 2 + 2, 0,
                                    360);
                        }
                        return;
                    }
                    if (markerTicks > 2) {
                        // Past count 3 the stored position is set to -1 and nothing is drawn.
                        prevGoalX = -1;
                        prevGoalY = -1;
                        return;
                    }
                    return;
                }
            }
        } else {
            // Pages hold 30 entries, and missionScripts rows are indexed from the start of the page.
            int first = missionPage * 30;
            int last = first + 30;
            for (int index = first; index < last; index++) {
                // two bits per entry, low bit marks the entry as unlocked
                int bits = (unlockBits[index / 4] & 255) >> (index % 4 << 1);
                if ((bits & 1) == 1) {
                    short tileA = missionScripts[index - first][3];
                    short tileB = missionScripts[index - first][2];
                    int worldX = areaX(tileA, tileB) >> 8;
                    int worldY = areaY(tileA, tileB) >> 8;
                    int screenX = worldX + offsetX;
                    int screenY = worldY + offsetY;
                    if (screenX <= 240 && screenX + 26 + 2 >= 0 && screenY <= 269 && screenY + 14 + 2 >= 18) {
                        int pulse = sinLookup(markerTicks * 6 & 255) * 255 / 256;
                        graphics.setColor(127 + pulse / 2, 191 + pulse / 4, 255);
                        if (gameState == 10) {
                            graphics.fillRect(screenX, screenY, 26, 14);
                        } else {
                            for (int ring = 0; ring < 3; ring++) {
                                graphics.drawArc(screenX + ring, screenY + ring + 6, 26 - (ring << 1), 14 - (ring << 1), 0,
                                        360);
                            }
                            int icon;
                            if ((icon = missionScripts[index - first][4]) >= 0) {
                                // The icon bobs above the marker by a third of twelve times the
                                // sine value, scaled down by 256.
                                int iconY = screenY - ((12 * sinLookup(markerTicks * 10 & 255) / 3 >> 8) + 24);
                                // Icon sequences start at 2, so icon id 0 plays sequence 2.
                                icon += 2;
                                particleSprite.setSequence(icon);
                                particleSprite.posX = screenX + 13;
                                particleSprite.posY = iconY + 14 + 9;
                                particleSprite.paint(graphics);
                            }
                        }
                    }
                }
            }
        }
    }

    private static void drawMissionPointers() {
        if (scopeMode) {
            return;
        }
        if (missionResult != 0) {
            return;
        }
        if (missionPage < 0) {
            return;
        }
        if (playerWasted) {
            return;
        }
        if (playerBusted) {
            return;
        }
        if (scriptPaused) {
            return;
        }
        if (activeMission >= 0) {
            if (stepOp == 40 || stepOp == 4 || stepOp == 8 || stepOp == 88) {
                boolean onlyLowFlags = (stepConditions | 31) == 31;
                boolean blockedByAlive = (stepConditions & 2) == 2 && onFoot;
                boolean blockedByPlayer = (stepConditions & 16) == 16 && (player.attributes[0] != 4 || (player.flags & 2048) == 0);
                // Same blocking rule as in drawMissionMarkers, inverted: the dot is drawn unless
                // that rule blocks it.
                if (!onlyLowFlags || !blockedByAlive && !blockedByPlayer) {
                    graphics.setColor(16711935);
                    // The clip is reset to the whole screen so map dots are not cut by an earlier
                    // clip.
                    graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
                    drawMapDot((goalX >> 8) - roomOriginX + goalW / 2, (goalY >> 8) - roomOriginY + goalH / 2, true);
                }
                // Low four bits of the frame counter ramp brightness 0..255 every 16 frames; 8
                // gives 136.
                int pulse = (int) ((frameCounter & 15L) * 255L / 15L);
                graphics.setColor(pulse, 0, pulse);
                // Half the cursor size is shifted into 8.8 to aim at the cursor centre, and 18*256
                // lifts the pointer 18 pixels.
                drawTargetPointer(goalX + (goalW / 2 << 8), goalY + (goalH / 2 << 8) - 18 * 256, true, false, false, true);
                // Only aim mode 40 goes on to mark actors as well as the target area.
                if (stepOp != 40) {
                    return;
                }
            }
            boolean pointerShown = false;
            if (activeNpc != null && (activeNpc.flags & 2048) != 0) {
                if (stepOp != 1 && stepOp != 2 && stepOp != 3) {
                    graphics.setColor(16776960);
                } else {
                    graphics.setColor(16711680);
                }
                graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
                int actorX = activeNpc.getCenterX();
                int actorY = activeNpc.getCenterY();
                drawMapDot((actorX >> 8) - roomOriginX, (actorY >> 8) - roomOriginY, true);
                int pulse = (int) ((frameCounter & 15L) * 255L / 15L);
                if (stepOp != 1 && stepOp != 2 && stepOp != 3) {
                    graphics.setColor(pulse, pulse, 0);
                } else {
                    graphics.setColor(pulse, 0, 0);
                }
                drawTargetPointer(actorX, actorY - 18 * 256, false, false, false, stepOp != 40);
            } else {
                // Modes 96 and 144 draw no actor markers when no NPC is active.
                if (stepOp == 96 || stepOp == 144) {
                    return;
                }
                for (int list = 0; list < 4; list++) {
                    for (Actor actor = objectLists[list]; actor != null; actor = actor.next) {
                        int actorX;
                        int actorY;
                        // Only actors with flag 2048 are marked, and never the player.
                        if ((actor.flags & 2048) != 2048 || actor == player) {
                            continue;
                        }
                        // In mode 2 actors whose first attribute is 9 are shown red like mode 3;
                        // others are yellow.
                        if (stepOp != 2 || actor.attributes[0] != 9) {
                            if (stepOp != 3) {
                                graphics.setColor(16776960);
                            } else {
                                graphics.setColor(16711680);
                            }
                        } else {
                            graphics.setColor(16711680);
                        }
                        graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
                        actorX = actor.getCenterX();
                        actorY = actor.getCenterY();
                        drawMapDot((actorX >> 8) - roomOriginX, (actorY >> 8) - roomOriginY, true);
                        int pulse = (int) ((frameCounter & 15L) * 255L / 15L);
                        if (stepOp != 2 || actor.attributes[0] != 9) {
                            if (stepOp == 3) {
                                graphics.setColor(pulse, 0, 0);
                            } else {
                                graphics.setColor(pulse, pulse, 0);
                            }
                        } else {
                            graphics.setColor(pulse, 0, 0);
                        }
                        // Only the first marked actor may get the last pointer option, and never
                        // in mode 40.
                        drawTargetPointer(actorX, actorY - 18 * 256, false, false, false, !(pointerShown) && (stepOp != 40));
                        if (!pointerShown) {
                            pointerShown = true;
                        }
                    }
                }
            }
        } else {
            int first = missionPage * 30;
            int last = first + 30;
            for (int index = first; index < last; index++) {
                int bits = (unlockBits[index / 4] & 255) >> (index % 4 << 1);
                if ((bits & 1) == 1) {
                    short tileA = missionScripts[index - first][3];
                    short tileB = missionScripts[index - first][2];
                    int worldX = areaX(tileA, tileB) >> 8;
                    int worldY = areaY(tileA, tileB) >> 8;
                    graphics.setColor(41215);
                    graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
                    drawMapDot(worldX - roomOriginX, worldY - roomOriginY, true);
                    // Addition binds tighter than the shift, so this is (worldX + 12) in 8.8.
                    drawTargetPointer(worldX + 12 << 8, worldY + 12 << 8, false, true, index - first >= 20, false);
                }
            }
        }
    }

    public static void updateRaceRanking(Actor requester) {
        // Alarm goes to the byte maximum once phase 16 has passed the end of its table and is
        // above trackPos.
        if (requester.attributes[16] >= tracks[requester.attributes[2]].length) {
            if (requester.attributes[16] > trackPos) {
                rivalTrackPos = Byte.MAX_VALUE;
            }
        }
        sortRaceRanking();
    }

    private static void sortRaceRanking() {
        // Exchange sort into descending raceProgress order, swapping raceCars in step so each actor
        // keeps its own byte.
        for (int first = 0; first < 3; first++) {
            for (int second = first + 1; second < 4; second++) {
                if (raceProgress[first] < raceProgress[second]) {
                    byte swapByte = raceProgress[first];
                    raceProgress[first] = raceProgress[second];
                    raceProgress[second] = swapByte;
                    Actor swapActor = raceCars[first];
                    raceCars[first] = raceCars[second];
                    raceCars[second] = swapActor;
                }
            }
        }
        for (int slot = 0; slot < 4; slot++) {
            // The alarm only rises here, to the highest byte held by a slot other than the
            // player's.
            if (raceCars[slot] != player && rivalTrackPos < raceProgress[slot]) {
                rivalTrackPos = raceProgress[slot];
            }
        }
        byte playerSlot = 0;
        // This loop has no bound, so the player must be in one of the four slots; otherwise the
        // index runs past the array and throws.
        while (raceCars[playerSlot] != player) {
            playerSlot = (byte) (playerSlot + 1);
        }
        // racePosition holds the player's rank after sorting, and bit 4 of dirtyFlags is set only
        // when that rank changes.
        if (racePosition != playerSlot) {
            racePosition = playerSlot;
            dirtyFlags |= 4;
        }
    }

    public static void handleActorEvent(Actor actor, int event) {
        if (unitCount > 0) {
            // Every battle actor gets the event before any script handling, even when no script is
            // active.
            for (int idx = 0; idx < unitCount; idx++) {
                if (event == 1) {
                    actors[idx].handleEvent(1, actor);
                    // Clears bits 0x100 and 0x200000 on each battle actor after the hit notice.
                    actors[idx].flags &= ~0x200100;
                    continue;
                }
                if (event == 2) {
                    actors[idx].handleEvent(514, actor);
                    actors[idx].updateBounds();
                    continue;
                }
                if (event == 4 && target != null && ((target.flags & 2048) == 2048
                        || target.attributes[6] == 7 || target.attributes[6] == 5)) {
                    actors[idx].setBehavior((byte) 3, target);
                }
            }
        }
        // A negative slot means no script row is active, so nothing below applies.
        if (activeMission < 0) {
            return;
        }
        // A defeated battle actor with flag 2048 ends the script.
        if (unitCount > 0 && actor.stats[0] <= 0) {
            for (int idx = 0; idx < unitCount; idx++) {
                if (actor == actors[idx] && (actor.flags & 2048) != 0) {
                    abortScript();
                    return;
                }
            }
        }
        if ((actor.flags & 4096) == 4096 && actor.stats[0] <= 0) {
            abortScript();
            return;
        }
        if (scopeMode && (actor.attributes[6] == 2 || actor.attributes[6] == 3) && actor.stats[0] <= 0) {
            abortScript();
            return;
        }
        if (missionResult != 0) {
            return;
        }
        short[] scriptRow = missionScripts[activeMission];
        // The condition word sits two entries after stepOffset in the script row.
        int nextIndex = stepOffset + 1;
        int conditionBits;
        if (actor == player) {
            if (racing && event == 8) {
                abortScript();
                return;
            }
            switch (event) {
                case 1:
                    if (stepOp == 32 && (actor.flags & 2048) != 0) {
                        activeNpc = null;
                        hintText = "";
                        stepScript();
                        return;
                    }
                    break;
                case 2:
                    if (stepOp == 4) {
                        // The player entering the target area starts a 7000-tick cast labelled
                        // with text 73 and sets bit 32 of dirtyFlags.
                        if ((actor.flags & 16384) != 0 && actor.intersects(goalX, goalY, goalX + (goalW << 8), goalY + (goalH << 8))) {
                            progressValue = 7000;
                            progressMax = 7000;
                            progressLabel = getText(73);
                            actor.flags |= 4;
                            dirtyFlags |= 32;
                            break;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        if ((actor.flags & 2048) == 0) {
            return;
        }
        boolean shouldAbort;
        if (racing) {
            if (event == 8) {
                // Removing an actor marks its byte -1, so the re-sort puts the emptied slot last.
                for (int slot = 0; slot < raceCars.length; slot++) {
                    if (raceCars[slot] == actor) {
                        raceCars[slot] = null;
                        raceProgress[slot] = -1;
                        sortRaceRanking();
                    }
                }
            }
            return;
        }
        switch (stepOp) {
            case 1:
            case 2:
                if (actor.stats[0] > 0) {
                    shouldAbort = false;
                    break;
                }
                if (actor == activeNpc) {
                    activeNpc = null;
                }
                conditionBits = scriptRow[nextIndex + 1];
                // Bit 2 aborts when onFoot is set, bit 1 when it is clear, bit 16 when the player
                // lacks attribute 4 or flag 2048.
                if ((conditionBits & 2) == 2 && onFoot || (conditionBits & 1) == 1 && !onFoot || (conditionBits & 16) == 16 && (player.attributes[0] != 4 || (player.flags & 2048) == 0)) {
                    shouldAbort = true;
                    break;
                }
                shouldAbort = false;
                break;
            case 4:
            case 32:
            case 40:
            case 48:
                // In these modes the script ends only for a defeated actor with both low flag bits
                // set.
                if ((actor.flags & 3) == 3 && actor.stats[0] <= 0) {
                    if (actor == activeNpc) {
                        activeNpc = null;
                    }
                    shouldAbort = true;
                } else {
                    shouldAbort = false;
                }
                break;
            case 8:
                // Mode 8 ends only when a defeated actor of kind 6 meets condition bit 2.
                if (actor.attributes[0] == 6 && actor.stats[0] <= 0 && (scriptRow[nextIndex + 1] & 2) == 2) {
                    shouldAbort = true;
                } else {
                    shouldAbort = false;
                }
                break;
            default:
                return;
        }
        if (shouldAbort) {
            abortScript();
        }
    }

    private static void clearLayer(int layer) {
        Actor actor = objectLists[3];
        while (actor != null) {
            // The next link is read first because releaseUnit gets the actor before the walk moves
            // on.
            Actor next = actor.next;
            releaseUnit(3, actor);
            actor = next;
        }
        // Head cleared after the walk so list 3 ends empty.
        objectLists[3] = null;
    }

    private static void resetLayerStates(int layer) {
        Actor actor = objectLists[2];
        while (actor != null) {
            // Resets attribute 6 to 0 for every actor in list 2 except those holding 2.
            if (actor.attributes[6] != 2) {
                actor.attributes[6] = 0;
            }
            actor = actor.next;
        }
    }

    /**
     * Runs one event script. Each record is a length word, then an opcode, then arguments. The
     * length counts the opcode plus its arguments, so a record takes length + 1 words. For
     * example, [7, 0, a, b, c, d, e, f] is one record, and the next record starts 8 words later.
     */
    private static void runEvent(int scriptIndex) {
        short data[] = eventScripts[scriptIndex];
        Actor last = null;
        // posX and posY carry over between records. A case 1 record reuses the posY left by the
        // latest case 0, 2, 3 or 4 record, or 0 if there was none.
        int posX = 0;
        int posY = 0;
        short length;
        for (int i = 0; i < data.length; i += length) {
            length = data[i];
            i++;
            last = null;
            // Dispatch on the record's opcode
            int j;
            int sheet;
            int frame;
            switch (data[i]) {
                // Creates an actor in the centre of a cell
                case 0:
                    // Cell positions come back in 8.8 fixed point, so >> 8 gives pixels before
                    // half the cell size is added. For example, 0x1400 gives 20 px, and with width
                    // 32 the centre is at 36.
                    posX = (areaX(data[i + 3], data[i + 2]) >> 8)
                            + areaWidth(data[i + 3], data[i + 2]) / 2;
                    posY = (areaY(data[i + 3], data[i + 2]) >> 8)
                            + areaHeight(data[i + 3], data[i + 2]) / 2;
                    last = allocUnit(3);
                    // The spawn table holds three shorts per type. Entry 0 is the sheet index
                    // and entry 1 is the frame.
                    sheet = vehicleTypes[data[i + 1] * 3];
                    frame = vehicleTypes[data[i + 1] * 3 + 1];
                    last.init((byte) 6, posX, posY, spriteSheets[sheet], frame, (byte) 1, 2051, 3300, 500, 40, -1);
                    last.setDirection(data[i + 4]);
                    if (data[i + 1] == 0) {
                        last.flags |= 0x20;
                    }
                    last.attributes[8] = (byte) data[i + 5];
                    // Argument 6 picks a variant. Each variant sets extra flag bits, and some also
                    // set stats[0] and stats[1] to the same value.
                    if (data[i + 6] == 1) {
                        last.flags |= 4;
                        last.applyStatus(27);
                    } else if (data[i + 6] == 2) {
                        last.flags |= 0x4000;
                        last.stats[1] = 35;
                        last.stats[0] = 35;
                    } else if (data[i + 6] == 3) {
                        last.stats[1] = 400;
                        last.stats[0] = 400;
                        last.flags |= 0x10000;
                    } else if (data[i + 6] == 4) {
                        last.flags |= 0x8000;
                    } else if (data[i + 6] == 5) {
                        last.stats[1] = 32000;
                        last.stats[0] = 32000;
                        last.flags |= 4;
                    }
                    last.attributes[14] = (byte) data[i + 1];
                    last.flags |= 0x100000;
                    removeCollidingUnits(last);
                    break;
                // Creates an actor against a wall of the cell
                case 1: {
                    sheet = vehicleTypes[data[i + 1] * 3];
                    frame = vehicleTypes[data[i + 1] * 3 + 1];
                    last = allocUnit(3);
                    last.init((byte) 7, -1, posY, spriteSheets[sheet], frame, (byte) 1, 2051, 3300, 500, 40, data[i + 5]);
                    if (data[i + 1] == 0) {
                        last.flags |= 0x20;
                    }
                    last.attributes[6] = (byte) data[i + 6];
                    int room = data[i + 3];
                    int slot = data[i + 2];
                    int cellFlags = -1;
                    // Wall index is the direction divided by four with bit 1 flipped. With four
                    // walls this swaps 0 with 2 and 1 with 3.
                    j = ((data[i + 4] >> 2) ^ 2);
                    // A negative room or slot places the actor without wall alignment. cellFlags
                    // then stays -1, so the nudge loop below never runs.
                    if (room < 0 || slot < 0) {
                        last.setDirection(data[i + 4]);
                        last.placeInCell(room, slot);
                    } else {
                        cellFlags = pathNodes[room][slot * 7 + 2];
                        last.setDirection(data[i + 4]);
                        last.placeOnRoad(room, slot, j);
                    }
                    last.updateBounds();
                    last.attributes[15] = last.attributes[1];
                    last.setRoute(room, slot, j);
                    // Shift binds looser than minus, so this is (256 - state[1] * 16) << 8. For
                    // state[1] = 4 that gives 192 << 8 = 49152.
                    last.rotation = 256 - (last.attributes[1] << 4) << 8;
                    // In a race, actors spread out by creation order. nextScriptId pushes each
                    // actor further along its facing, odd ones also shift sideways by 1.5 × min,
                    // and stats[6] and stats[7] change by +10%, 0% and −10% for nextScriptId 0, 1 and
                    // 2.
                    if (racing) {
                        j = Math.min(last.stats[4], last.stats[5]);
                        int spacing = Math.max(last.stats[4], last.stats[5]) << 1;
                        int dx = Actor.directionVectors[last.attributes[1] << 1] > 0 ? 1
                                : Actor.directionVectors[last.attributes[1] << 1] == 0 ? 0 : -1;
                        int dy = Actor.directionVectors[(last.attributes[1] << 1) + 1] > 0 ? 1
                                : Actor.directionVectors[(last.attributes[1] << 1) + 1] == 0 ? 0 : -1;
                        last.posX += dx * (nextScriptId + 2) * spacing;
                        last.posY += dy * (nextScriptId + 2) * spacing;
                        if ((nextScriptId & 1) != 0) {
                            last.posX += dy * (j * 3) / 2;
                            last.posY += dx * (j * 3) / 2;
                        }
                        last.stats[6] += (1 - nextScriptId) * (last.stats[6] / 10);
                        last.stats[7] -= (nextScriptId - 1) * (last.stats[7] / 10);
                        // nextScriptId must stay below raceCars.length here.
                        raceCars[nextScriptId] = last;
                    } else if (cellFlags != -1 && (cellFlags & (2 << (j << 1))) != 0) {
                        // Moves the actor toward the neighbouring cell while it hits another
                        short cell = Actor.roadLink(room, slot, j);
                        // The adjacent cell packs the room in the high byte and the slot in the
                        // low byte. The byte cast turns 0xFF into -1 for "no room". The slot is
                        // masked to 0..255, so only the room can be negative.
                        byte nextRoom = (byte) (cell >>> 8);
                        short nextSlot = (short) (cell & 0xff);
                        int stepX;
                        int stepY;
                        int step;
                        if (nextSlot >= 0 && nextRoom >= 0) {
                            stepX = Actor.laneX(nextRoom, nextSlot, j, 0) - last.posX;
                            stepY = Actor.laneY(nextRoom, nextSlot, j, 0) - last.posY;
                            step = 0;
                        } else {
                            stepX = 0;
                            stepY = 0;
                            // With no neighbour, step starts at 5. The loop then checks overlap
                            // once without moving and stops.
                            step = 5;
                        }
                        int blocked;
                        int startX = last.posX;
                        int startY = last.posY;
                        // Step 0 checks the starting spot. Later passes move the actor toward the
                        // neighbour's wall until nothing in list 3 overlaps it, or until step 5.
                        do {
                            last.posX = startX + stepX * step / 5;
                            last.posY = startY + stepY * step / 5;
                            // Collision check
                            blocked = 0;
                            for (Actor other = objectLists[3]; other != null; other = other.next) {
                                if (other != last && other.overlaps(last)) {
                                    blocked = 1;
                                    break;
                                }
                            }
                        } while (++step <= 5 && blocked != 0);
                    }
                    last.attributes[8] = (byte) data[i + 5];
                    last.attributes[14] = (byte) data[i + 1];
                    removeCollidingUnits(last);
                    break;
                }
                // Creates an NPC in a cell
                case 2:
                case 3:
                    posX = (areaX(data[i + 4], data[i + 3]) >> 8)
                            + areaWidth(data[i + 4], data[i + 3]) / 2;
                    posY = (areaY(data[i + 4], data[i + 3]) >> 8)
                            + areaHeight(data[i + 4], data[i + 3]) / 2;
                    last = allocUnit(2);
                    // Opcode 3 differs only in passing 0x1801 instead of 0x801, which adds bit
                    // 0x1000. Opcode 6 clears that bit together with 0x800, while opcode 7 clears
                    // only 0x1000.
                    if (data[i] == 2) {
                        last.init((byte) 9, posX, posY, spriteSheets[data[i + 1]],
                                data[i + 2], (byte) 1, 2049, pedestrianThrust[0], 85, 35, data[i + 7]);
                    } else {
                        last.init((byte) 9, posX, posY, spriteSheets[data[i + 1]],
                                data[i + 2], (byte) 1, 6145, pedestrianThrust[0], 85, 35, data[i + 7]);
                    }
                    last.attributes[3] = (byte) data[i + 5];
                    if (last.attributes[2] >= 0) {
                        last.startAi();
                    }
                    last.setBehavior((byte) data[i + 6], player);
                    if (data[i + 6] == 0) {
                        last.flags &= ~0x800;
                    }
                    if (data[i + 6] == 2) {
                        last.flags &= ~0x800;
                        if (!scopeMode) {
                            last.stats[7] = 1536;
                        }
                    }
                    // A record with length 9 marks the NPC as queued through state[18]. Opcode 194
                    // in stepScript later hands such NPCs to handleActorEvent.
                    if (length == 9) {
                        last.attributes[18] = 1;
                    }
                    break;
                // Creates an object in a cell
                case 4:
                    posX = (areaX(data[i + 4], data[i + 3]) >> 8)
                            + areaWidth(data[i + 4], data[i + 3]) / 2;
                    posY = (areaY(data[i + 4], data[i + 3]) >> 8)
                            + areaHeight(data[i + 4], data[i + 3]) / 2;
                    last = allocUnit(0);
                    last.init((byte) 2, posX, posY, spriteSheets[data[i + 1]], data[i + 2], (byte) 0, 2048);
                    last.stats[9] = data[i + 5];
                    // For a state[12] == 6 object, stats[9] is forced to 100 when cashAmount
                    // already reaches the value in the record.
                    if (last.attributes[12] == 6 && cashAmount >= last.stats[9]) {
                        last.stats[9] = 100;
                    }
                    break;
                // Changes the AI of a scripted actor
                case 5:
                    // Looks for the scripted actor in list 2 first, then in list 3.
                    for (last = objectLists[2]; last != null; last = last.next) {
                        if ((last.flags & 0x800) != 0 && last.scriptId == data[i + 1]) {
                            activeNpc = last;
                            break;
                        }
                    }

                    if (last == null) {
                        for (last = objectLists[3]; last != null; last = last.next) {
                            if ((last.flags & 0x800) != 0 && last.scriptId == data[i + 1]) {
                                activeNpc = last;
                                break;
                            }
                        }
                    }
                    if (last != null) {
                        last.attributes[2] = (byte) data[i + 2];
                        if (last.attributes[0] == 6) {
                            last.attributes[0] = 7;
                        }
                        last.attributes[16] = 0;
                    }
                    // continue still runs the record step, but it skips the scriptId assignment at
                    // the end of the loop. Opcodes 5, 6 and 7 therefore consume no id.
                    continue;
                // Releases a scripted actor
                case 6:
                case 7:
                    j = 0;
                    for (int list = 0; list < 4 && j == 0; list++) {
                        for (last = objectLists[list]; last != null; last = last.next) {
                            if ((last.flags & 0x800) == 0 || last.scriptId != data[i + 1]) {
                                continue;
                            }
                            if (data[i] == 7) {
                                last.flags &= ~0x1000;
                            } else {
                                last.flags &= ~0x1800;
                            }
                            j = 1;
                            break;
                        }
                    }
                    continue;
                case 8:
                    pedestrianCap = data[i + 1];
                    break;
                case 9:
                    vehicleCap = data[i + 1];
                    break;
                case 10:
                    policeShare = data[i + 1];
                    break;
                case 11:
                    // Sets the wanted level. Its points start at the threshold of the level below,
                    // or at 0 for a level of 0 or less.
                    if ((wantedLevel = data[i + 1]) > 0) {
                        wantedPoints = wantedThresholds[wantedLevel - 1];
                    } else {
                        wantedPoints = 0;
                    }
                    dirtyFlags |= 0x10;
                    break;
                case 0xc:
                    markScopeTargets = data[i + 1] == 1;
                    break;
                default:
                    break;
            }
            // Every scripted actor (bit 0x800) gets the next number from nextScriptId. findActor and
            // stepScript look actors up by this id.
            if (last != null && (last.flags & 0x800) != 0) {
                last.scriptId = nextScriptId++;
            }
        }
    }

    public static Actor findActor(int list, int kind, int id) {
        for (Actor actor = objectLists[list]; actor != null; actor = actor.next) {
            // A negative kind matches any state[0]. Only scripted actors (bit 0x800) can match.
            if (((kind < 0 || actor.attributes[0] == kind)) && ((actor.flags & 0x800) == 2048) && actor.scriptId == id) {
                return actor;
            }
        }
        return null;
    }

    /**
     * Advances missionScripts[activeMission] by one record. stepOffset points at the length word of the
     * current record, and i points at its opcode. Opcodes that finish at once call stepScript
     * again, so a chain of them runs in a single frame through recursion. Any other opcode leaves
     * the script waiting on its record.
     */
    private static void stepScript() {
        if (activeMission < 0) {
            return;
        }
        stepOffset += missionScripts[activeMission][stepOffset] + 1;
        int i = stepOffset + 1;
        // Auto play ends the script early once rivalTrackPos passes trackPos or reaches 127.
        if (racing && (rivalTrackPos > trackPos || rivalTrackPos == 127)) {
            menuCursor = 0;
            abortScript();
            return;
        } else if (i > missionScripts[activeMission].length) {
            if (racing) {
                player.setPose(0);
            }
            endScript();
            return;
        }
        short data[] = missionScripts[activeMission];

        int aimModePrev = stepOp;
        stepOp = data[i];
        // The word after the opcode is saved as stepConditions. It is 0 when the record ends at its
        // opcode.
        if (i + 1 < missionScripts[activeMission].length) {
            stepConditions = data[i + 1];
        } else {
            stepConditions = 0;
        }
        switch (stepOp) {
            case 1:
                activeNpc = findActor(2, -1, data[i + 2]);
                setGoalToNpc();
                break;
            case 2:
            case 24:
                activeNpc = null;
                goalX = -65535;
                goalY = -65535;
                break;
            case 3:
                activeNpc = findActor(3, -1, data[i + 2]);
                // A missing actor only skips this record. Opcode 32 aborts the whole script
                // instead.
                if (activeNpc == null) {
                    stepScript();
                    break;
                }
                activeNpc.flags |= 4;
                setGoalToNpc();
                break;
            case 4:
                setGoalPoint(data[i + 3], data[i + 2]);
                if (activeNpc != null && activeNpc.attributes[0] == 4) {
                } else {
                    // Unless activeNpc is already a state 4 actor, this needs a scripted list 3
                    // actor with bit 0x4000, as made by runEvent case 0 variant 2. activeNpc is
                    // read right after this loop.
                    for (Actor actor = objectLists[3]; actor != null; actor = actor.next) {
                        if ((actor.flags & 0x800) == 2048
                                && (actor.flags & 0x4000) != 0) {
                            activeNpc = actor;
                            break;
                        }
                    }
                }
                progressValue = activeNpc.stats[0];
                progressMax = activeNpc.stats[1];
                progressLabel = getText(79);
                break;
            case 8:
                setGoalPoint(data[i + 3], data[i + 2]);
                activeNpc = null;
                break;
            case 16:
                activeNpc = findActor(0, 2, data[i + 2]);
                setGoalToNpc();
                break;
            case 32:
                activeNpc = findActor(3, -1, data[i + 1]);
                if (activeNpc == null) {
                    abortScript();
                    return;
                }
                setGoalToNpc();
                break;
            case 40:
                setGoalPoint(data[i + 3], data[i + 2]);
                activeNpc = null;
                break;
            case 48:
                if (activeNpc == null) {
                    activeNpc = findActor(3, -1, data[i + 2]);
                }
                progressValue = 500 * 3;
                progressMax = 1500 << 1;
                progressLabel = getText(77);
                break;
            // Adds to the counter
            case 56:
                // An expired counter resets both countdown and progressMax before adding.
                // progressMax only grows while progressValue < 0. For example, an argument of 3
                // adds 3000.
                if (countdown <= 0) {
                    countdown = 0;
                    progressMax = 0;
                }
                countdown += data[i + 1] * 1000;
                if (progressValue < 0) {
                    progressMax += data[i + 1] * 1000;
                    progressLabel = getText(data[i + 2]);
                }
                stepScript();
                break;
            case 64:
                countdown = 0;
                progressValue = -1;
                stepScript();
                break;
            // Global timer
            case 72:
                countdown = data[i + 1] * 1000;
                progressValue = -1;
                progressLabel = "";
                progressMax = 0;
                progressVisible = false;
                break;
            case 80:
                trackIndex = data[i + 2];
                trackPos = 0;
                rivalTrackPos = -1;
                beginTrackSegment();
                // Scripts run in pages of 30 slots. Slots 20 to 29 of each page only raise the
                // alert and never start a race.
                if ((activeMission % 30) >= 20) {
                    alertShown = true;
                    countA = 0;
                    return;
                }
                updateFirstUnitHealth();
                racing = true;
                returnState = worldIndex;
                setScene(6);
                return;
            case 88:
                countdown = 4000;
                rivalTrackPos = -1;
                break;
            // Shows a dialog
            case 96:
                // A dialog that follows another dialog or choice opens at window state 8 instead
                // of 0.
                if (aimModePrev == 96 || aimModePrev == 144) {
                    countA = 8;
                } else {
                    countA = 0;
                }
                message = getText(data[i + 1]);
                dialogIndex = 0;
                // Scope mode ignores the cue in the record and always uses cue 1.
                if (!scopeMode) {
                    speakerId = data[i + 2];
                } else {
                    speakerId = 1;
                }

                if (speakerId == 20) {
                    soundOn = true;
                }
                break;
            case 112:
                cameraScriptIndex = data[i + 1];
                cameraScriptPos = -1;
                stepCameraScript();
                cutsceneActive = true;
                if ((player.flags & 0x100) == 0) {
                    player.setPose(0);
                }
                player.flags &= ~0xc0;
                player.updateBounds();
                break;
            case 128:
                hintPoint = data[i + 1];
                hintRoom = data[i + 2];
                buttonIndex = data[i + 4];
                String buttonLabel = "" + buttonIndex;
                // Button 0 shows as 'A', buttons 1 to 9 show their digit, and 10 or more show 'B'.
                if (buttonIndex == 0) {
                    buttonLabel = "A";
                }
                if (buttonIndex < 10) {
                    hintText = getText(data[i + 3]) + "\n'" + buttonLabel + "'";
                } else {
                    hintText = getText(data[i + 3]) + "\n'B'";
                }
                stepScript();
                break;
            case 144:
                if (aimModePrev == 96
                        || aimModePrev == 144) {
                    countA = 8;
                } else {
                    countA = 0;
                }
                choicePrompt = getText(data[i + 1]);
                choiceFirst = getText(data[i + 2]);
                choiceSecond = getText(data[i + 3]);
                choiceTarget = data[i + 4];
                speakerId = data[i + 5];
                break;
            case 160:
                player.flags = 2;
                nearbyVehicle = null;
                target = null;
                dirtyFlags = 255;
                cameraGoalX = areaX(data[i + 3], data[i + 2]);
                cameraGoalY = areaY(data[i + 3], data[i + 2]);
                // Order matters. The player sits briefly at origin + (240, 269) px, so the camera
                // midpoint is origin + (120, 134) px when resetView runs. Only after that do the
                // camera and player move to their final spots. Precedence makes this (sum >> 8) /
                // 2.
                player.posX = cameraGoalX + (240 << 8);
                player.posY = cameraGoalY + (269 << 8);
                cameraPosX = (cameraGoalX + player.posX >> 8) / 2;
                cameraPosY = (cameraGoalY + player.posY >> 8) / 2;
                resetView();
                cameraPosX = cameraGoalX >> 8;
                cameraPosY = cameraGoalY >> 8;
                player.posX = areaX(data[i + 5], data[i + 4])
                        + (areaWidth(data[i + 5], data[i + 4])
                        / 2 << 8);
                player.posY = areaY(data[i + 5], data[i + 4])
                        + (areaHeight(data[i + 5], data[i + 4])
                        / 2 << 8);
                scopeMode = true;
                enterView(93, 107, 54, 54, 5, 2, 3000, 500);
                stepScript();
                break;
            case 168:
                progressMax = countdown = data[i + 1] * 1000;
                progressValue = -1;
                progressLabel = getText(81);
                break;
            case 176:
                runEvent(data[i + 1]);
                stepScript();
                break;
            case 184:
                // Removes data × 1000, but never more than cashAmount.
                addMoney(-Math.min(data[i + 1] * 1000, cashAmount));
                refreshHud(true);
                stepScript();
                break;
            case 192:
                gameOver = true;
                stepScript();
                // These opcodes return, so this call does not set dirty bit 0x20.
                return;
            case 193:
                scriptPaused = true;
                stepScript();
                return;
            case 194:
                scriptPaused = false;
                flushQueuedActors();
                stepScript();
                return;
            default:
                break;
        }
        dirtyFlags |= 0x20;
    }

    private static void flushQueuedActors() {
        // next is read before the call, so the walk does not rely on actor.next after
        // handleActorEvent.
        Actor following, actor = objectLists[2];
        following = null;
        while (actor != null) {
            following = actor.next;
            if (actor.attributes[18] == 1) {
                actor.attributes[18] = 0;
                handleActorEvent(actor, 2);
            }
            actor = following;
        }
    }

    /**
     * Runs the exit script once. Any nonzero missionResult, set here or by abortScript, blocks both
     * endScript and abortScript.
     */
    private static void endScript() {
        if (missionResult != 0) {
            return;
        }
        // The exit script is read before activeMission is set to -1 below.
        short data[] = exitScripts[activeMission];
        // Each byte holds four two-bit states
        if (activeMission == choiceTarget) {
            // Finishing the choice target also sets slot 1 of the page to 2.
            if (choiceTarget != 0) {
                int choiceEntry = 1 + missionPage
                        * 30;
                unlockBits[choiceEntry
                        / 4] &= ~(3 << (choiceEntry % 4 << 1));
                unlockBits[choiceEntry / 4]
                        |= 2 << (choiceEntry % 4 << 1);
            }
        }
        int entry = activeMission + missionPage * 30;
        unlockBits[entry / 4] &= ~(3 << (entry % 4 << 1));
        unlockBits[entry / 4] |= 2 << (entry % 4 << 1);
        missionResult = 1;
        if (activeMission == 0) {
            entry /= 4;
            // Only slot 0 of page 0 copies bytes 6 and 5 of the world's 11-byte level record.
            if (entry == 0) {
                spawnIndex = levelData[worldIndex * 11 + 6];
                spawnArea = levelData[worldIndex * 11 + 5];
            }
        }
        lastMission = activeMission;
        activeMission = -1;
        lastMessage = "";
        short length;
        for (int i = 0; i < data.length; i += length) {
            length = data[i];
            i++;
            int j;
            switch (data[i]) {
                case 0:
                    applyEffect(6, data[i + 1], false);
                    // Opcode 0 stores its argument in missionResult. A zero argument would let endScript
                    // run again.
                    missionResult = data[i + 1];
                    break;
                case 2:
                    applyEffect(data[i + 1], 1, true);
                    break;
                case 3:
                    j = data[i + 1];
                    unlockBits[j / 4] &= ~(3 << ((j % 4) << 1));
                    unlockBits[j / 4] |= 1 << ((j % 4) << 1);
                    break;
                case 4:
                    j = data[i + 1];
                    unlockBits[j / 4] &= ~(3 << ((j % 4) << 1));
                    break;
                case 5:
                    doorMask[data[i + 1]] = 1;
                    // Rebuilds slots for the player's current cell right after the door entry
                    // changes.
                    populateCell(currentRoomType, cellIndex(player.posX, player.posY));
                    break;
                case 6:
                    wantedPoints = 0;
                    wantedLevel = 0;
                    dirtyFlags |= 0x10;
                    break;
                case 7:
                    flashEnabled = data[i + 1] > 0;
                    break;
                default:
                    break;
            }
        }
        countdown = 5000;
        clearMissionState();
    }

    static void abortScript() {
        if (missionResult != 0) {
            return;
        }
        missionResult = -1;
        countdown = 5000;
        message = "";
        hintText = "";
        lastMessage = "";
        dialogIndex = 0;
        clearMissionState();
    }

    /**
     * Removes the scripted bit from actors in all four lists and resets their ids. Scripts can
     * then only find actors that a later event creates.
     */
    private static void clearMissionState() {
        Actor actor;
        for (int i = 0; i < 4; i++) {
            for (actor = objectLists[i]; actor != null; actor = actor.next) {
                if ((actor.flags & 0x800) != 0) {
                    actor.flags &= ~0x800;
                    actor.scriptId = -1;
                }
            }
        }
        activeNpc = null;
        progressValue = -1;
        cutsceneActive = false;
        countA = 0;
        if (!racing) {
            pedestrianCap = 6;
            vehicleCap = 4;
            policeShare = policeShares[wantedLevel];
        }
        if (scopeMode) {
            scopeMode = false;
            enterView(0, 0, 0, 0, 0, 0, 0, 0);
            // Undoes the scope view from opcode 160. 30720 = 120 << 8 and 34432 = 134.5 × 256,
            // which is half of the 240 × 269 offset.
            setCameraPosition(player.posX - 30720,
                    player.posY - 34432);
            removeCollidingUnits(player);
        }
        dirtyFlags = 255;
    }

    /**
     * Saves the previous cursor rectangle before overwriting it.
     */
    private static void setGoalPoint(int room, int slot) {
        prevGoalX = goalX;
        prevGoalY = goalY;
        prevGoalW = goalW;
        prevGoalH = goalH;
        markerTicks = 0;
        goalX = areaX(room, slot);
        goalY = areaY(room, slot);
        // The layout row is the low 5 bits of the room's map byte. Each slot takes four shorts from
        // index 2. Word 0 holds width in its low byte and height in its high byte, and the low byte
        // of word 1 holds the direction.
        goalW = areaRects[roomMap[room] & 0x1F][2 + (slot << 2)] & 0xff;
        goalH = (areaRects[roomMap[room] & 0x1F][2 + (slot << 2)]
                >> 8) & 0xff;
        goalDirection = areaRects[roomMap[room] & 0x1F][2 + (slot << 2) + 1] & 0xff;
        // Direction 255 is kept as is. Any other value is multiplied by 4.
        if (goalDirection == 255 || goalDirection == -0x01) {
        } else {
            goalDirection <<= 2;
        }
    }

	/**
	 * Saves the previous cursor rectangle, then centres a 96x96 cursor on the current track point.
	 * Point entries are 3 bytes long: the byte at +1 is passed as y and the byte at +2 as x.
	 */
	private static void beginTrackSegment() {
		prevGoalX = goalX;
		prevGoalY = goalY;
		prevGoalW = goalW;
		prevGoalH = goalH;
		markerTicks = 0;
		goalW = 96;
		goalH = 96;

		byte x1 = tracks[trackIndex][trackPos + 2];
		byte y1 = tracks[trackIndex][trackPos + 1];
		// Positions are 8.8 fixed point, so 12288 is half of 96 << 8 and puts the top-left corner
		// half a cursor from the point.
		goalX = Actor.roadNodeX(x1, y1) - 12288;
		goalY = Actor.roadNodeY(x1, y1) - 12288;
		// Stays -1 when this is the last point. Otherwise it takes the same 16-step codes as
		// isInDirection: 0 east, 4 up, 8 west, 12 down.
		goalDirection = -1;

		// Look the next point to determine goalDirection
		if (trackPos + 3 >= tracks[trackIndex].length) {
			return;
		}

		byte x2 = tracks[trackIndex][(trackPos + 3) + 2];
		byte y2 = tracks[trackIndex][(trackPos + 3) + 1];
		int stepX = (Actor.roadNodeX(x2, y2) - 12288 - goalX >
			0) ? 1 : ((Actor.roadNodeX(x2, y2) - 12288 - goalX ==
				0) ? 0 : -1);
		int stepY = (Actor.roadNodeY(x2, y2) - 12288 - goalY >
			0) ? 1 : ((Actor.roadNodeY(x2, y2) - 12288 - goalY ==
				0) ? 0 : -1);
		// Horizontal movement wins over vertical, so a diagonal step is coded 0 or 8.
		if (stepX == 1) {
			goalDirection = 0;
		} else if (stepX == -1) {
			goalDirection = 8;
		} else if (stepY == -1) {
			goalDirection = 4;
		} else if (stepY == 1) {
			goalDirection = 12;
		}
	}

	static int areaX(int cell, int point) {
		// The low 5 bits of the cell type select one of up to 32 rows. Each point takes 4 shorts:
		// x, y, a packed size (width in the low byte, height in the high byte) and one more. Results are
		// shifted into 8.8 fixed point.
		return (areaRects[roomMap[cell] & 0x1f][point << 2] << 8) + (cellX(cell) << 8);
	}

	static int areaY(int cell, int point) {
		return (areaRects[roomMap[cell] & 0x1f][(point << 2) + 1] << 8) + (cellY(cell) << 8);
	}

	private static int areaWidth(int cell, int point) {
		return areaRects[roomMap[cell] & 0x1f][(point << 2) + 2] & 0xff;
	}

	private static int areaHeight(int cell, int point) {
		return areaRects[roomMap[cell] & 0x1f][(point << 2) + 2] >> 8 & 0xff;
	}

	private static void setGoalToNpc() {
		if (activeNpc == null) {
			return;
		}
		goalX = activeNpc.getCenterX();
		goalY = activeNpc.getCenterY();
		// stats[4] and stats[5] are fixed-point sizes. The cursor size is stored in pixels, while
		// the target keeps fixed point and moves back by half the size.
		goalW = activeNpc.stats[4] >> 8;
		goalH = activeNpc.stats[5] >> 8;
		goalX -= activeNpc.stats[4] / 2;
		goalY -= activeNpc.stats[5] / 2;
	}

	private static void removeCollidingUnits(Actor actor) {
		Actor next;
		// Traverse collision list
		for (Actor collideA = objectLists[3]; collideA != null; collideA = next) {
			// next is read before releaseUnit, which unlinks and resets collideA.
			next = collideA.next;
			if (actor == collideA || !actor.overlaps(collideA)) {
				continue;
			}
			if (collideA == player) {
				player.handleEvent(2, null);
				stopMusic();
			}
			releaseUnit(3, collideA);
		}
	}

	public static void removeUnit(Actor actor) {
		for (int i = 0; i < unitCount; ++i) {
			if (actor != actors[i]) {
				continue;
			}
			for (int j = i + 1; j < unitCount; ++j) {
				actors[j - 1] = actors[j];
			}
			--unitCount;
			actors[unitCount] = null;
		}
	}

	private static void clearUnitList() {
		// i is revisited after each release. The loop only ends if releasing an entry removes it
		// from actors and lowers unitCount.
		for (int i = 0; i < unitCount; ++i) {
			if (actors[i] == null) {
				continue;
			}
			releaseUnit(2, actors[i]);
			--i;
		}
	}

	private static void updateFirstUnitHealth() {
		if (racing) {
			return;
		}
		for (int i = 0; i < 1; ++i) {
			if (actors[i] != null) {
				firstUnitHealth[i] = (byte) actors[i].stats[0];
				continue;
			}
			firstUnitHealth[i] = (byte) 0;
		}
	}

	private static void spawnUnit(int hp) {
		Actor actor = allocUnit(2);
		// Units fill two rows 4 px apart. For example, unitCount 3 gives an offset of (+4, +4)
		// from the player.
		actor.init((byte) 9, (player.posX >> 8) + (unitCount / 2 << 2),
			(player.posY >> 8) + ((unitCount & 1) << 2),
			spriteSheets[2],
			0, (byte) 1, 1, 1536, 32767, 35, -1);
		actor.setAnimation(0);
		actor.stats[0] = (short) hp;
		actor.attributes[3] = 3;
		actor.setBehavior((byte) 2, player);
		// 0x800000 exempts the unit from the periodic distance culling in updateUnits.
		actor.flags |= 0x800000;
		actors[unitCount] = actor;
		++unitCount;
	}

	/**
	 * @param left  Viewport x
	 * @param top  Viewport y
	 */
	private static void enterView(int left, int top, int width, int height, int roundsPerClip, int clips, int reloadTime, int shotInterval) {
		scopeX = left;
		scopeY = top;
		scopeWidth = width;
		scopeHeight = height;
		// Fixed-point (8.8) copies of the view rectangle, read by drawOffscreenMarkers.
		scopePosX = scopeX << 8;
		scopePosY = scopeY << 8;
		viewWidth = width << 8;
		viewHeight = height << 8;
		scopeRoundsPerClip = scopeRounds = (byte) roundsPerClip;
		scopeClips = (byte) clips;
		scopeReloadTime = (short) reloadTime;
		scopeShotDelay = (short) shotInterval;
		reloading = false;
		scopeBounce = 0;
		scopeBounceSpeed = 0;

		System.gc();
		if (scopeMode) {
			// Create mask
			int[] rgb = new int[scopeWidth * scopeHeight];
			offscreen.setColor(0);
			offscreen.fillRect(0, 0, scopeWidth, scopeHeight);
			offscreen.setColor(0xffff00);
			offscreen.fillArc(0, 0, scopeWidth, scopeHeight, 0, 360);
			// getDisplayColor returns the colour as the device stores it, so the comparison still
			// matches on displays with reduced colour depth.
			int mask = offscreen.getDisplayColor(0xffff00);
			tileImage.getRGB(rgb, 0, scopeWidth, 0, 0, scopeWidth, scopeHeight);
			for (int i = 0; i < scopeWidth * scopeHeight; ++i) {
				if ((rgb[i] & 0xffffff) != mask) {
					continue;
				}
				rgb[i] = 0xffffff;
			}
			// The alpha-enabled image keeps the ellipse as white and everything else as it was
			// read.
			scopeMask = Image.createRGBImage(rgb, scopeWidth, scopeHeight, true);

			graphics.setClip(0, 0, SCREEN_W, CLIENT_H);
			graphics.setColor(0);
			graphics.fillRect(0, 0, SCREEN_W, SCREEN_H);
		} else {
			scopeMask = null;
			System.gc();
			if (savedGraphics != null) {
				graphics = savedGraphics;
				savedGraphics = null;
			}
			graphics.setClip(0, 18, SCREEN_W, 269);
			fadeCounter = 10;
		}
		lastTileX = -1;
		lastTileY = -1;
	}

	private static void drawOffscreenMarkers(boolean drawForeground, int offscreenBg) {
		int distSquared = 0;
		for (int list = 2; list <= 3; ++list) {
			for (Actor actor = objectLists[list]; actor != null; actor = actor.next) {
				if ((actor.flags & 0x800) != 0x800 || actor == player) {
					continue;
				}
				int wx = actor.getCenterX();
				int wy = actor.getCenterY();

				// The offset is measured from the centre of the view and then reduced from fixed
				// point to pixels.
				int dx = wx - (cameraPosX + scopePosX + viewWidth / 2);
				int dy = wy - (cameraPosY + scopePosY + viewHeight / 2);

				dx >>= 8;
				dy >>= 8;

				int iconX = scopeWidth / 2 + dx;
				int iconY = scopeHeight / 2 + dy;
				int radiusX = scopeWidth / 2;
				int radiusY = scopeHeight / 2;
				// Comparing against (w/2)*(h/2) treats the ellipse as a circle of that area. The
				// first pass draws icons for marked units inside it, and the second pass draws
				// edge arrows for those outside it.
				if (!drawForeground && dx * dx + dy * dy <= radiusX * radiusY
					&& (actor.flags & 0x1800) == 0x800) {
					if (markScopeTargets) {
						spriteSheets[1].drawFrame(offscreen, 3, 0, iconX,
							iconY - 18 + (scopeBounce >> 8), 0, 0, 0);
					}
					continue;
				}
				if (drawForeground && (dx * dx + dy * dy > radiusX * radiusY) &&
					wx > cameraPosX && wx < cameraPosX + 122880 &&
					wy > cameraPosY && wy < cameraPosY + 137728) {
					int color = offscreenBg;
					if (markScopeTargets && (actor.flags & 0x1800) == 0x800) {
						int arrowX = scopeX / 2 + radiusX;
						int arrowY = scopeY / 2 + radiusY + 12;
						drawArrow(dx, dy, arrowX, arrowY, color,
							radiusX, radiusY, 10, -1, true);
					}
				}
			}
		}
	}

	/**
	 * vecX and vecY must not both be 0, or the first division fails. The caller only passes
	 * vectors that lie outside the circle.
	 */
	private static void drawArrow(int vecX, int vecY, int baseX, int baseY, int color, int radiusX, int radiusY, int size, int style, boolean filled) {
		// Normalize the direction to a length of about 100
		int sum = Math.abs(vecX) + Math.abs(vecY);
		// This scales by L1 length. For example, (30, 10) has a sum of 40 and becomes (75, 25).
		int dy = vecY * 100 / sum;
		int dx = vecX * 100 / sum;
		int len = Math.abs(dx) + Math.abs(dy);
		if (len == 0) {
			len = 1;
		}
		// Offset of the second outline
		int outlineDx = ((Math.abs(dy) << 1) - 1) / (len + 1);
		int outlineDy = (Math.abs(dx) << 1) / (len + 1);
		int squareX = dx * Math.abs(dx);
		int squareY = dy * Math.abs(dy);
		int squareSum = Math.abs(squareX) + Math.abs(squareY);
		if (squareSum == 0) {
			squareSum = 1;
		}
		// This averages two normalisations to get a vector roughly 100 long in Euclidean terms.
		// For example, (75, 25) gives 119 + 75 and 39 + 25, halved to (97, 32).
		int x = dx * 100 * len / (squareSum + 1);
		int y = dy * 100 * len / (squareSum + 1);
		x = x + dx * 100 / len;
		y = y + dy * 100 / len;
		x /= 2;
		y /= 2;
		if (filled) {
			graphics.setColor(color);
			// Draws 2*size-1 lines across the arrow. Each line is shorter by |i|, so together they
			// fill a triangle that starts 5 px outside the radius.
			for (int i = -(size - 1); i < size; ++i) {
				int extraLength = size - 1 - Math.abs(i);

				int fromX = baseX + ((x * (radiusX + 5) +
					-y * i / 2) / 100);
				int fromY = baseY + ((x * i / 2 + y *
					(radiusY + 5)) / 100);
				int toX = baseX + ((x * (radiusX + 5 +
					extraLength) + -y * i / 2) / 100);
				int toY = baseY + ((x * i / 2 + y * (radiusY + 5 + extraLength)) / 100);

				graphics.drawLine(fromX + outlineDx, fromY + outlineDy, toX + outlineDx, toY + outlineDy);
				graphics.drawLine(fromX, fromY, toX, toY);
			}
			// Halves each channel. The 0xfefefe mask stops bits from shifting into the next
			// channel, so 0xff8040 becomes 0x7f4020.
			graphics.setColor((color & 0xfefefe) >> 1);
		} else {
			graphics.setColor(0);
		}
		int leftX = baseX + ((x * (radiusX + 5) +
			-y * -size / 2) / 100);
		int leftY = baseY + ((x * -size / 2 +
			y * (radiusY + 5)) / 100);
		int rightX = baseX + ((x * (radiusX + 5) + -y * size / 2) / 100);
		int rightY = baseY + ((x * size / 2 + y *
			(radiusY + 5)) / 100);

		int tipX = baseX + ((x * (radiusX + 5 + (size + 1))) / 100);
		int tipY = baseY + ((y * (radiusY + 5 + (size + 1))) / 100);
		graphics.drawLine(tipX, tipY, leftX, leftY);
		graphics.drawLine(tipX, tipY, rightX, rightY);

		graphics.drawLine(tipX + outlineDx, tipY + outlineDy, leftX + outlineDx, leftY + outlineDy);
		graphics.drawLine(tipX + outlineDx, tipY + outlineDy, rightX + outlineDx, rightY + outlineDy);

		// The unfilled style draws a black outline first and then the coloured one 1 px up and to
		// the left.
		if (!filled) {
			graphics.setColor(color);
			--tipX;
			--tipY;
			--leftX;
			--leftY;
			--rightX;
			--rightY;
			graphics.drawLine(tipX, tipY, leftX, leftY);
			graphics.drawLine(tipX, tipY, rightX, rightY);
			graphics.drawLine(tipX + outlineDx, tipY + outlineDy, leftX + outlineDx, leftY + outlineDy);
			graphics.drawLine(tipX + outlineDx, tipY + outlineDy, rightX + outlineDx, rightY + outlineDy);
		}
	}

	private static void drawCenterDot() {
		offscreen.setColor(16711680);
		offscreen.drawLine(scopeWidth / 2, scopeHeight / 2, scopeWidth / 2, scopeHeight / 2);
	}

	/** Marks the actor as pointed at unless the sampled centre pixel of the scope view is the red dot or the grey colour. */
	private static void detectPointedUnit(Actor actor) {
		tileImage.getRGB(pixelSample, 0, 1, scopeWidth / 2, scopeHeight / 2, 1, 1);
		// Red matches the dot drawn by drawCenterDot.
		int redDot = offscreen.getDisplayColor(16711680);
		int greyDot = offscreen.getDisplayColor(6579300);
		int color = pixelSample[0] & 0xffffff;
		if (color == redDot || color == greyDot) {
			return;
		}
		pointedUnit = actor;
	}

	private static void updateUnits() {
		policeInView = false;
		// The timer starts at 300 and drops by 100 per call, so the culling block runs on every
		// third call.
		cullTimer -= 100;
		policeCounts[0] = 0;
		policeCounts[1] = 0;
		for (int i = 0; i < 5; ++i) {
			Actor next;
			for (Actor actor = objectLists[i]; actor != null; actor = next) {
				// next is read first because update or releaseUnit may unlink the actor.
				next = actor.next;
				actor.update();

				if ((actor.flags & 0x20) != 0
					&& actor.attributes[0] != 6
					&& actor.attributes[0] != 4 && !playerWasted && !playerBusted) {
					// Slot 0 counts units with attrs[0] == 9 (the type spawnUnit uses), and slot 1
					// counts all others.
					++policeCounts[actor.attributes[0] == 9 ? 0 : 1];
					if (isOnScreen(actor)) {
						policeInView = true;
					}
				}
				if (actor.attributes[9] != 0) {
					resortBucket(actor.attributes[10], actor.attributes[9]);
				}
				// Periodically drop actors that are too far away or outside the active zones
				if (cullTimer <= 0
					&& actor.attributes[0] != 0
					&& (actor.stats[1] <= 0 || actor.stats[0] > 0)
					&& (actor.flags & 0x800) == 0
					&& actor.attributes[6] != 2
					&& actor.attributes[6] != 3
					&& (actor.flags & 0x800000) == 0) {
					if (actor.spawnKey == -1) {
						int dist;
						if (scopeMode) {
							// 61440 and 68864 are 240 and 269 px in fixed point, so scope mode
							// measures the squared pixel distance from the view centre.
							int offX = actor.posX - (cameraPosX + 61440) >> 8;
							int offY = actor.posY - (cameraPosY + 68864) >> 8;
							dist = offX * offX + offY * offY;
						} else {
							// Check distance from player
							dist = player.distanceTo(actor);
						}

						if (dist > despawnDistances[i] &&
							!scriptPaused) {
							releaseUnit(i, actor);
						}
					} else {
						// The high 16 bits of the spawn key are compared with the four sampled
						// cells. A unit whose value matches none of them is released.
						int empireId = actor.spawnKey >> 16;
						boolean keep = false;
						for (int j = 0; !keep && j < 4; ++j) {
							if (sampleCells[j] != empireId) {
								continue;
							}
							keep = true;
						}
						if (!keep) {
							releaseUnit(i, actor);
						}
					}
				}
			}
		}
		if (cullTimer <= 0) {
			cullTimer = 300;
		}
	}

	private static void drawTileLayer(int index, int sx, int sy) {
		if (propSlots != null && propSlots[index] != null) {
			short anims[] = propSlots[index];
			for (int i = 0; i < anims.length; i += 5) {
				int x = anims[i] + sx, y = anims[i + 1] + sy;
				if (!isOnScreen(x, y)) {
					continue;
				}
				if ((anims[i + 3] & 0x2) == 0) {
					continue;
				}
				int pixelX = x + offsetX;
				int pixelY = y + offsetY;
				spriteSheets[16].drawFrame(graphics, anims[i + 2],
					spriteSheets[16].pickFrame(anims[i + 2], frameCounter), pixelX, pixelY, 0, 0, 0);
			}
		}
		if (flipDecorations != null && flipDecorations[index] != null) {
			short decor[] = flipDecorations[index];
			for (int i = 0; i < decor.length; i += 3) {
				int x = decor[i] + sx, y = decor[i + 1] + sy;
				if (!isOnScreen(x, y)) {
					continue;
				}
				int pixelX = x + offsetX;
				int pixelY = y + offsetY;
				int frame = 3 + (decor[i + 2] << 1);

				// Alternate frame depending on the shared phase
				if (Actor.flipPhase == ((decor[i + 2] & 0x1) == 0)) {
					frame++;
				}
				spriteSheets[16].drawGroup(graphics, frame, pixelX, pixelY, 0, 0, 0);
			}
		}
	}

	private static void drawVisibleTiles(int index, int layer, int sx, int sy) {
		if (propSlots != null && propSlots[index] != null) {
			short anims[] = propSlots[index];
			for (int i = 0; i < anims.length; i += 5) {
				int x = anims[i] + sx, y = anims[i + 1] + sy;
				// Margins of 25 px horizontally and 140 px vertically keep tall sprites that
				// overlap the view edge.
				if (x - 25 > originX + 240 ||
					y - 140 > originY + 269 + 18) {
					continue;
				}
				if (x +
					25 < originX) {
					continue;
				}
				if (y +
					140 < originY) {
					continue;
				}

				// Bits 3 to 10 hold the layer: 0 draws on every layer, and n draws only on layer
				// n-1.
				if (!(((anims[i + 3] >> 3) & 0xff) == 0 ||
					((anims[i + 3] >> 3) & 0xff) == layer + 1)) {
					continue;
				}

				if ((anims[i + 3] & 0x4) == 0) {
					continue;
				}

				if (anims[i + 2] == 9 || anims[i + 2] == 12) {
					continue;
				}

				int pixelX = x + offsetX;
				int pixelY = y + offsetY;
				spriteSheets[16].drawFrame(graphics, anims[i + 2], spriteSheets[16].pickFrame(anims[i + 2], frameCounter), pixelX, pixelY, 0, 0, 0);
			}
		}
	}

	private static void drawDebugRects() {
		if (racing) {
			return;
		}

		if (triggerRects == null) {
			return;
		}

		int rects[] = triggerRects[currentRoomType];

		if (rects == null) {
			return;
		}

		for (int i = 0; i < rects.length; i += 5) {
			// The counter in rects[i+3] advances on every call, even for rectangles that are not
			// drawn.
			++rects[i + 3];

			int x = rects[i];
			int y = rects[i + 1];

			// Unpack extents
			int width = (rects[i + 4] & 0xffff);
			// Width is in the low 16 bits and height in the high 16 bits. >>> keeps the height
			// unsigned.
			int height = (rects[i + 4] >>> 16);
			int pixelX = x + offsetX;
			int pixelY = y + offsetY;
			if (!(pixelX <= 240 &&
				pixelX + width >= 0 && pixelY <= 269 &&
				pixelY + height >= 18)) {
				continue;
			}
			graphics.setColor(0xff0000);
			graphics.drawRect(pixelX, pixelY, width, height);
		}
	}

	private static void clearAllUnits() {
		for (int i = 0; i < 5; ++i) {
			Actor next;
			for (Actor actor = objectLists[i]; actor != null; actor = next) {
				next = actor.next;
				releaseUnit(i, actor);
			}
			objectLists[i] = null;
		}
	}

	/**
	 * The pool is a stack. This returns null when the pool is empty, and otherwise pushes the
	 * actor at the head of list unitType.
	 */
	static Actor allocUnit(int unitType) {
		if (poolSize <= 0) {
			return null;
		}
		--poolSize;
		listSizes[unitType]++;
		Actor actor = actorPool[poolSize];
		actorPool[poolSize] = null;
		actor.next = objectLists[unitType];
		objectLists[unitType] = actor;
		if (actor.next != null) {
			actor.next.prev = actor;
		}
		return actor;
	}

	/**
	 * actor must currently be in list 2. It moves to the head of list 0.
	 */
	static void moveToActiveList(int unStall, Actor actor, int list) {
		if (actor == objectLists[2]) {
			objectLists[2] = actor.next;
			if (objectLists[2] != null) {
				objectLists[2].prev = null;
			}
		} else {
			actor.prev.next = actor.next;
			if (actor.next != null) {
				actor.next.prev = actor.prev;
			}
		}
		listSizes[2]--;
		listSizes[0]++;
		actor.next = objectLists[0];
		actor.prev = null;
		objectLists[0] = actor;
		if (actor.next != null) {
			actor.next.prev = actor;
		}
	}

	static void releaseUnit(int list, Actor actor) {
		// Global references are cleared before the actor returns to the pool, so none of them
		// keeps pointing at a recycled actor.
		if (actor == target) {
			target = null;
		}
		if (actor == nearbyVehicle) {
			nearbyVehicle = null;
		}
		if (actor == boardTarget) {
			boardTarget = null;
		}
		if (actor == activeNpc) {
			activeNpc = null;
		}
		if (actor == cameraTarget) {
			// Switch back to player
			cameraTarget = player;
		}
		// actor must belong to list ln. If it is not the head, prev must be set.
		if (actor == objectLists[list]) {
			objectLists[list] = actor.next;
			if (objectLists[list] != null) {
				objectLists[list].prev = null;
			}
		} else {
			actor.prev.next = actor.next;
			if (actor.next != null) {
				actor.next.prev = actor.prev;
			}
		}
		actor.reset();
		listSizes[list]--;
		actorPool[poolSize] = actor;
		poolSize++;
	}

	private static Actor findNearestUnit(int searchX, int searchY) {
		Actor nextActor;
		int shortestDistance;
		Actor candidate;
		Actor nearest;
		// Only living units in list 3 without flag 4 count, and only if their squared distance to
		// the player is above 0 and below 7776. Returns null when none qualifies.
		shortestDistance = 7776;
		candidate = objectLists[3];
		for (nearest = null; candidate != null; candidate = nextActor) {
			nextActor = candidate.next;
			if ((candidate.flags & 4) != 0
				|| candidate.stats[0] <= 0) {
				continue;
			}
			int lenSquared = candidate.distanceTo(player);
			if (lenSquared > 0 && lenSquared < shortestDistance) {
				shortestDistance = lenSquared;
				nearest = candidate;
			}
		}

		return nearest;
	}

	/**
	 * There are 16 directions in 22.5 degree steps, starting east and turning toward negative y.
	 * Each case tests a half-plane, so it returns true for anything within 90 degrees of the
	 * direction. For example, dx = 10, dy = -3 passes both 0 and 4.
	 */
	private static boolean isInDirection(Actor actor, Actor other, int direction) {
		int dx = other.posX - actor.posX;
		int dy = other.posY - actor.posY;
		switch (direction) {
			case 0: {
				if (dx > 0) {
					return true;
				}
				break;
			}
			case 1: {
				if (dy < dx * 2) {
					return true;
				}
				break;
			}
			case 2: {
				if (dy < dx) {
					return true;
				}
				break;
			}
			case 3: {
				if (dy * 2 < dx) {
					return true;
				}
				break;
			}
			case 4: {
				if (dy < 0) {
					return true;
				}
				break;
			}
			case 5: {
				if (dy * 2 < -dx) {
					return true;
				}
				break;
			}
			case 6: {
				if (dy < -dx) {
					return true;
				}
				break;
			}
			case 7: {
				if (dy < dx * -2) {
					return true;
				}
				break;
			}
			case 8: {
				if (dx < 0) {
					return true;
				}
				break;
			}
			case 9: {
				if (dy > dx * 2) {
					return true;
				}
				break;
			}
			case 10: {
				if (dy > dx) {
					return true;
				}
				break;
			}
			case 11: {
				if (dy * 2 > dx) {
					return true;
				}
				break;
			}
			case 12: {
				if (dy > 0) {
					return true;
				}
				break;
			}
			case 13: {
				if (dy * 2 > -dx) {
					return true;
				}
				break;
			}
			case 14: {
				if (dy > -dx) {
					return true;
				}
				break;
			}
			case 15: {
				if (dy > 2 * -dx) {
					return true;
				}
				break;
			}
			default:
				break;
		}
		return false;
	}

    private static Actor findTarget(Actor shooter, int reserved, int range) {
        Actor best = null;
        int bestDistance = range;
        // priority holds the class of the current best: 3 for flag 0x800, 2 for flag 0x20 while
        // the wanted level is nonzero, 1 for attrs[6] above 4, starting at 0. The branches below
        // skip any candidate whose class ranks under the current priority, so it never drops
        // during a scan.
        int priority = 0;
        byte facing = shooter.attributes[1];
        int aimDirection;
        if (shooter.attributes[0] == 4) {
            // Side effect of aiming: while key 6 is held, a shooter with attrs[0] of 4 sets the
            // player's attrs[5] to 6.
            if (keyStates[6] > 0) {
                player.attributes[5] = 6;
            }
            aimDirection = facing % 15;
        } else {
            aimDirection = player.getDirection() << 2;
        }
        // List 2 is searched before list 3, and a target found in list 2 returns at once, so list
        // 3 is examined only when list 2 gave nothing.
        for (int list = 2; list != 4; list++) {
            for (Actor candidate = objectLists[list]; candidate != null; candidate = candidate.next) {
                if (candidate.stats[0] > 0 && candidate.attributes[0] != 11) {
                    int candidateFlags = candidate.flags;
                    // The player never targets candidates with attrs[6] of 2 or 3 or flag
                    // 0x800000. With the wanted level at 0, a candidate flagged 0x20 is looked at
                    // only while there is no best or the best is flagged 0x20 too.
                    if ((shooter != player || candidate.attributes[6] != 2 && candidate.attributes[6] != 3 && (candidate.flags & 0x800000) == 0)
                            && (wantedLevel != 0 || (candidateFlags & 0x20) == 0 || best == null || (best.flags & 0x20) != 0)) {
                        // the current priority decides which kinds of candidates may still replace the best one
                        candidateOk: {
                            checkArmed: {
                                switch (priority) {
                                    case 0:
                                        break candidateOk;
                                    case 1:
                                        if (candidate.attributes[6] <= 4) {
                                            break;
                                        }
                                        break candidateOk;
                                    case 2:
                                        break;
                                    case 3:
                                        break checkArmed;
                                    default:
                                        continue;
                                }
                                if ((candidateFlags & 0x20) != 0) {
                                    break candidateOk;
                                }
                            }
                            if ((candidateFlags & 0x800) == 0) {
                                continue;
                            }
                        }
                        int distance;
                        if (isInDirection(shooter, candidate, aimDirection) && (distance = candidate.distanceTo(player)) > 0 && distance < range
                                && (distance < bestDistance || best != null && (best.flags & 0x20) != 0 && wantedLevel == 0 || candidate.attributes[6] > 4 && priority < 1)) {
                            if (wantedLevel != 0 && (candidateFlags & 0x20) != 0) {
                                if (priority > 2 || distance > bestDistance) {
                                    continue;
                                }
                                priority = 2;
                            } else if ((candidateFlags & 0x800) != 0) {
                                if (priority > 3 || distance > bestDistance) {
                                    continue;
                                }
                                priority = 3;
                            } else if (candidate.attributes[6] > 4) {
                                if (priority > 1 || distance > bestDistance) {
                                    continue;
                                }
                                priority = 1;
                            }
                            bestDistance = distance;
                            best = candidate;
                        }
                    }
                }
            }
            if (best != null) {
                return best;
            }
        }
        // Reached only when neither list produced a target; the current target is then offered if
        // it is alive and lies in the aim direction.
        if (target != null && target.stats[0] > 0 && isInDirection(shooter, target, aimDirection)
                && (best == null || best.distanceTo(player) > target.distanceTo(player))) {
            return target;
        }
        return best;
    }

    private static boolean isOnScreen(int x, int y) {
        if (!scopeMode) {
            // Outside scope mode it tests a 240 by 269 window at the origin, widened by 25 on each
            // side horizontally and 140 vertically.
            if (x + 25 > originX && y + 140 > originY && x - 25 < originX + 240 && y - 140 < originY + 269) {
                return true;
            }
            return false;
        }
        // Shift binds looser than +, so each bound is (camera + view offset) >> 8, scaled down by
        // 256 into the units of x and y before the 25 and 140 margins are compared.
        if (x + 25 > cameraPosX + scopePosX >> 8 && y + 140 > cameraPosY + scopePosY >> 8 && x - 25 < cameraPosX + scopePosX + viewWidth >> 8
                && y - 140 < cameraPosY + scopePosY + viewHeight >> 8) {
            return true;
        }
        return false;
    }

    private static void updateSpawns() {
        // Each call counts as 100 time units: a counter set to 600 fires on the sixth call.
        if ((pedestrianTimer -= 100) <= 0) {
            int count = 0;
            spawnPedestrian();
            pedestrianTimer = 500 + randomRange(0, 500);
        }
        if ((vehicleTimer -= 100) <= 0) {
            // spawnVehicle returns true when another attempt may be made
            for (int attempt = 0; attempt < 3 && spawnVehicle(); attempt++) {}
            vehicleTimer = 300 + randomRange(0, 1000);
        }
        // policeWaveTimer runs from the wanted level's entry * 1000 down to just below its negative, then
        // restarts. With an entry of 3 it spans 3000 to -3100, so specials, which need
        // policeWaveTimer above 0, are possible in about half of each cycle.
        if ((policeWaveTimer -= 100) < -policeWaveTimes[wantedLevel] * 1000) {
            policeWaveTimer = policeWaveTimes[wantedLevel] * 1000;
        }
    }

    /**
     * Edges count: boxes that share only a border are occupied. A call with left == right and top
     * == bottom tests one point.
     */
    private static boolean isAreaOccupied(int left, int top, int right, int bottom) {
        Actor vehicle = objectLists[3];
        int unusedLeft = 0;
        int unusedTop = 0;
        int unusedRight = 0;
        int unusedBottom = 0;
        for (; vehicle != null; vehicle = vehicle.next) {
            int boxLeft = vehicle.posX - vehicle.stats[2];
            int boxTop = vehicle.posY - vehicle.stats[3];
            int boxRight = boxLeft + vehicle.stats[4];
            int boxBottom = boxTop + vehicle.stats[5];
            if (left <= boxRight && right >= boxLeft && top <= boxBottom && bottom >= boxTop) {
                return true;
            }
        }
        return false;
    }

    private static boolean spawnPedestrian() {
        int freeSlots;
        // Runs only while list 2 holds fewer than pedestrianCap actors.
        if ((freeSlots = pedestrianCap - listSizes[2]) > 0) {
            int tries = 0;
            int side = randomRange(0, 4);
            int cell = sampleZones[side];
            // A side whose sampled cell has no spawn points falls back to currentRoomType.
            if (pedestrianSpawns[cell] == null) {
                cell = currentRoomType;
                if (pedestrianSpawns[cell] == null) {
                    return false;
                }
            }
            int originX = cellX(sampleCells[side]) << 8;
            int originY = cellY(sampleCells[side]) << 8;
            int pointCount;
            // Spawn points take 5 shorts each.
            if ((pointCount = pedestrianSpawns[cell].length / 5) == 0) {
                return false;
            }
            int point = randomRange(0, pointCount);
            int spawnX;
            int spawnY;
            int distance;
            // Starting one past a random point, points are tried in turn; one is rejected if the
            // probe 3072 left and 6144 up or the probe 3072 right is solid, or its squared
            // distance is negative or above despawnDistances[2] * 18.
            do {
                point++;
                point %= pointCount;
                spawnX = Actor.spawnPointX(cell, point) + originX;
                spawnY = Actor.spawnPointY(cell, point) + originY;
                if (scopeMode) {
                    // Precedence makes this (cameraPosX + 61440) >> 8; 61440 and 68864 shift to 240
                    // and 269, the window size isOnScreen uses, so distance is measured from that
                    // offset of the camera.
                    int dx = (spawnX >> 8) - (cameraPosX + 61440 >> 8);
                    int dy = (spawnY >> 8) - (cameraPosY + 68864 >> 8);
                    distance = dx * dx + dy * dy;
                } else {
                    distance = player.distanceSqTo(spawnX, spawnY);
                }
            } while (tries++ < pointCount && (isSolid(spawnX - 3072, spawnY - 6144) || isSolid(spawnX + 3072, spawnY) || distance < 0 || distance > despawnDistances[2] * 18));
            if (tries >= pointCount) {
                return false;
            }
            int pointX = Actor.spawnPointX(cell, point) + originX;
            int pointY = Actor.spawnPointY(cell, point) + originY;
            // The listSizes[2] != 0 test guards the division. Example: a count of 2 in slot 0 with
            // listSizes[2] of 10 gives 20, so a special spawns only if policeShare is at least 20.
            boolean special = policeWaveTimer > 0 && listSizes[2] != 0 && policeCounts[0] * 100 / listSizes[2] <= policeShare;
            // Jitter of -768 to 1024 in the spawn point's units, about -3 to +4 after the >> 8 in
            // initPedestrian.
            int x = pointX + randomRange(-768, 1024);
            int y = pointY + randomRange(-768, 1024);
            if (isAreaOccupied(x, y, x, y)) {
                return false;
            }
            Actor pedestrian;
            initPedestrian(pedestrian = allocUnit(2), x, y, special, -1);
            pedestrian.attachToPath(cell, point);
            pedestrian.setDirection(randomRange(0, 4) << 2);
            return false;
        }
        return false;
    }

    static void initPedestrian(Actor pedestrian, int x, int y, boolean special, int reserved) {
        int civilian = 0;
        int kind;
        if (special) {
            kind = 1;
        } else if (randomRange(0, 100) > 40) {
            kind = 0;
        } else {
            kind = 2;
            civilian = 1;
        }
        // Coordinates arrive scaled by 256 and are shifted down here.
        pedestrian.init((byte) 9, x >> 8, y >> 8, spriteSheets[2], kind, (byte) 1, 1, pedestrianThrust[kind], 85, 35, -1);
        if (special) {
            pedestrian.flags |= 0x20;
            int unused = 0;
            if (wantedLevel < 3) {
                pedestrian.attributes[3] = 1;
            } else if (wantedLevel == 3) {
                pedestrian.attributes[3] = 2;
            } else {
                pedestrian.attributes[3] = 4;
            }
            if (randomRange(0, 100) < 10) {
                pedestrian.attributes[8] = (byte) (pedestrian.attributes[3] - 1);
                return;
            }
        } else {
            if (civilian != 0) {
                pedestrian.attributes[3] = 0;
                if (randomRange(0, 100) < 60) {
                    pedestrian.attributes[8] = (byte) randomRange(6, 8);
                }
                return;
            }
            // The rank walk below subtracts weaponOdds entries from roll until it drops below
            // zero. With a table of 50, 30, 20 a roll of 60 gives rank 1 and a roll of 10 gives
            // rank 0. The entries must add up past any roll that can be drawn, or the walk reads
            // beyond the table.
            int roll = randomRange(0, 100);
            byte rank = 0;
            // Every twentieth pedestrian reaching this branch gets rank 3 and flag 0x20000 instead
            // of a table roll; rankThreeCounter keeps this count across calls.
            if (++rankThreeCounter >= 20) {
                rank = 3;
                pedestrian.flags |= 0x20000;
                rankThreeCounter = 0;
            } else {
                // Scales aggression as a percentage across attackChances: with 10 entries,
                // aggression 55 reads entry 5.
                if (roll < attackChances[aggression * attackChances.length / 100]) {
                    pedestrian.setBehavior((byte) 7, player);
                    // Redrawing from weaponOdds[0] upward skips the first bucket, so a
                    // pedestrian set to mode 7 always ends with rank 1 or more.
                    roll = randomRange(weaponOdds[0], 100);
                }
                // pick a rank from the percentage table
                while (roll >= 0) {
                    roll -= weaponOdds[rank];
                    rank++;
                }
                if (rank > 0) {
                    rank--;
                }
            }
            pedestrian.attributes[3] = rank;
            if (randomRange(0, 100) < 60) {
                if (randomRange(0, 100) < 10 && rank > 0) {
                    pedestrian.attributes[8] = (byte) (rank - 1);
                    return;
                }
                pedestrian.attributes[8] = (byte) randomRange(6, 8);
            }
        }
    }

    private static boolean spawnVehicle() {
        int freeSlots;
        // Runs only while list 3 holds fewer than vehicleCap actors.
        if ((freeSlots = vehicleCap - listSizes[3]) > 0) {
            int cell = sampleCells[randomRange(0, 4)];
            if (pathNodes != null && pathNodes[cell] != null) {
                int nodeCount;
                // Road nodes take 7 ints each.
                if ((nodeCount = pathNodes[cell].length / 7) == 0) {
                    return false;
                }
                int unused = 0;
                int bestDistance = 268435455;
                int bestNode = -1;
                for (int candidate = 0; candidate < nodeCount; candidate++) {
                    int distance;
                    if (scopeMode) {
                        int dx = (Actor.roadNodeX(cell, candidate) >> 8) - (cameraPosX + 61440 >> 8);
                        int dy = (Actor.roadNodeY(cell, candidate) >> 8) - (cameraPosY + 68864 >> 8);
                        distance = dx * dx + dy * dy;
                    } else {
                        distance = player.distanceSqTo(Actor.roadNodeX(cell, candidate), Actor.roadNodeY(cell, candidate));
                    }
                    if (distance < bestDistance && distance > 0) {
                        bestDistance = distance;
                        bestNode = candidate;
                    }
                }
                int node = bestNode;
                if (bestNode == -1) {
                    // No node lies at a positive distance; true lets updateSpawns try again.
                    return true;
                }
                int model;
                // Same share test as for pedestrians but strict: with 2 of 10, policeShare must
                // exceed 20. Model 0 is flagged 0x20 below.
                if (policeWaveTimer > 0 && listSizes[3] != 0 && policeCounts[1] * 100 / listSizes[3] < policeShare) {
                    model = 0;
                } else {
                    model = randomRange(1, vehicleTypeCount);
                    rareVehicleCounter++;
                    // A model flagged 1 in the map's link triples is taken only once rareVehicleCounter
                    // reaches 10; rareVehicleCounter counts every random pick and resets only then,
                    // otherwise the model below it is used.
                    if (vehicleTypeSets[vehicleTypeSet][model * 3 + 1] == 1) {
                        if (rareVehicleCounter < 10) {
                            model--;
                        } else {
                            rareVehicleCounter = 0;
                        }
                    }
                }
                int vehicleType = model;
                Actor vehicle;
                (vehicle = allocUnit(3)).attributes[14] = (byte) vehicleType;
                vehicle.init((byte) 7, player.posX >> 8, player.posY >> 8, spriteSheets[vehicleTypes[vehicleType * 3]], vehicleTypes[vehicleType * 3 + 1], (byte) 1, 3, 3300, 500, 40, -1);
                if (vehicleType == 0) {
                    vehicle.flags |= 0x20;
                    vehicle.attributes[8] = 1;
                } else if (randomRange(0, 100) < 5) {
                    vehicle.attributes[8] = 0;
                } else if (randomRange(0, 100) - 5 < 10) {
                    vehicle.attributes[8] = (byte) randomRange(6, 8);
                }
                Actor placed = vehicle;
                int direction = randomRange(0, 4);
                int links = pathNodes[cell][node * 7 + 2];
                int tries = 0;
                int step = 5;
                // try each road leaving the node until the vehicle fits somewhere along it
                do {
                    direction++;
                    direction %= 4;
                    // links keeps one bit per direction at 2 << (2 * direction): 0x02, 0x08, 0x20
                    // and 0x80 for directions 0 to 3.
                    if ((links & 2 << (direction << 1)) != 0) {
                        // direction ^ 2 swaps 0 with 2 and 1 with 3; headings step by 4, so the
                        // vehicle faces opposite to direction.
                        placed.setDirection((direction ^ 2) << 2);
                        placed.placeOnRoad(cell, node, direction);
                        placed.updateBounds();
                        short link;
                        // roadLink packs the cell in the high byte and the node in the low byte;
                        // the byte cast keeps the high byte signed, so a link of -1 gives cell -1
                        // and no lane offset.
                        byte linkCell = (byte) ((link = Actor.roadLink(cell, node, direction)) >>> 8);
                        int linkNode;
                        int offsetX;
                        int offsetY;
                        if ((linkNode = link & 0xff) >= 0 && linkCell >= 0) {
                            offsetX = Actor.laneX(linkCell, linkNode, direction, 0) - placed.posX;
                            offsetY = Actor.laneY(linkCell, linkNode, direction, 0) - placed.posY;
                            step = 0;
                        } else {
                            offsetX = 0;
                            offsetY = 0;
                            step = 5;
                        }
                        int blocked;
                        do {
                            placed.posX += offsetX * step / 5;
                            placed.posY += offsetY * step / 5;
                            blocked = 0;
                            for (Actor other = objectLists[3]; other != null; other = other.next) {
                                if (other != placed && other.overlaps(placed)) {
                                    blocked = 1;
                                    break;
                                }
                            }
                        } while (++step <= 5 && (blocked != 0 || isBlocked(placed)));
                    }
                } while (tries++ < 4 && step >= 5);
                if (tries >= 4) {
                    // The actor goes back through releaseUnit, and true lets updateSpawns make
                    // another of its up to three attempts.
                    releaseUnit(3, placed);
                    return true;
                }
                placed.attributes[15] = (byte) ((direction ^ 2) << 2);
                placed.setRoute(cell, node, direction);
                placed.setSpeed(scale);
                // A last overlap test against every other list-3 actor runs after the route is
                // set; a clash releases the vehicle and asks for a retry.
                for (Actor other = objectLists[3]; other != null; other = other.next) {
                    if (other != placed && other.overlaps(placed)) {
                        releaseUnit(3, placed);
                        return true;
                    }
                }
                return false;
            }
            return false;
        }
        return false;
    }

    /**
     * Spawns the actors recorded for layout into cell cellIndex. For each table, the scan of
     * existing actors marks their slots, and the spawn loop clears each mark as it skips that slot
     * instead of spawning it.
     */
    private static void populateCell(int layout, int cellIndex) {
        int originX = cellX(cellIndex);
        int originY = cellY(cellIndex);
        Object unusedObject = null;
        int[] bounds = new int[4];
        int unusedCount = 0;
        int unusedIndex = 0;
        int unusedFlags = 0;
        // spawn keys hold the layout in bits 0-7, the slot in bits 8-15 and the cell in bits 16-23;
        // slots whose actor still lives are marked so they are not spawned twice
        if (parkedVehicleSlots != null && parkedVehicleSlots[layout] != null) {
            short[] slots = parkedVehicleSlots[layout];
            for (Actor existing = objectLists[3]; existing != null; existing = existing.next) {
                if (existing.attributes[0] == 6 && (existing.flags & 0x800) == 0 && existing.spawnKey != -1 && existing.spawnKey >> 16 == cellIndex) {
                    // Enemy slots take 3 shorts: x, y, then type in the low byte, heading from bit
                    // 8, and the 0x4000 mark.
                    slots[(existing.spawnKey >> 8 & 0xff) * 3 + 2] |= 0x4000;
                }
            }
            for (int entry = 0; entry < slots.length; entry += 3) {
                if ((slots[entry + 2] & 0x4000) == 0) {
                    int type = slots[entry + 2] & 0xff;
                    if (vehicleTypes[type * 3] != -1) {
                        SpriteSheet sheet = spriteSheets[vehicleTypes[type * 3]];
                        short frame = vehicleTypes[type * 3 + 1];
                        int x = slots[entry] + originX;
                        int y = slots[entry + 1] + originY;
                        // Bounds are asked for with positions shifted left by 8, the scaling
                        // spawnPedestrian also hands to isAreaOccupied; an occupied spot leaves
                        // the slot for a later call.
                        sheet.computeFrameRect(bounds, frame << 4, 0, x << 8, y << 8, 0, 0, 0);
                        if (!isAreaOccupied(bounds[0], bounds[1], bounds[2], bounds[3])) {
                            Actor spawned;
                            (spawned = allocUnit(3)).init((byte) 6, x, y, sheet, frame, (byte) 1, 3, 3300, 500, 40, -1);
                            spawned.attributes[14] = (byte) type;
                            spawned.setDirection(slots[entry + 2] >> 8);
                            spawned.updateBounds();
                            spawned.spawnKey = layout & 0xff | (entry / 3 & 0xff) << 8 | (cellIndex & 0xff) << 16;
                        }
                    }
                } else {
                    slots[entry + 2] &= ~0x4000;
                }
            }
        }
        if (pickupSlots != null && pickupSlots[layout] != null) {
            short[] slots = pickupSlots[layout];
            for (Actor existing = objectLists[2]; existing != null; existing = existing.next) {
                if (existing.attributes[0] == 11 && (existing.flags & 0x800) == 0 && existing.spawnKey != -1 && existing.spawnKey >> 16 == cellIndex) {
                    slots[(existing.spawnKey >> 8 & 0xff) * 6 + 2] |= 0x80;
                }
            }
            for (int entry = 0; entry < slots.length; entry += 6) {
                if ((slots[entry + 2] & 0x80) == 0) {
                    // Slots take 6 shorts. Field 3 negative means any cell; otherwise its high
                    // byte must equal cellIndex and doorMask at its low 4 bits must be nonzero.
                    if (slots[entry + 3] < 0 || slots[entry + 3] >> 8 == cellIndex && doorMask[slots[entry + 3] & 0xf] != 0) {
                        Actor spawned;
                        (spawned = allocUnit(2))
                                .init((byte) 11, slots[entry] + originX, slots[entry + 1] + originY, spriteSheets[2], slots[entry + 2], (byte) 1, 0, -1, -1, 35,
                                -1);
                        spawned.spawnKey = layout & 0xff | (entry / 6 & 0xff) << 8 | (cellIndex & 0xff) << 16;
                    }
                } else {
                    slots[entry + 2] &= ~0x80;
                }
            }
        }
        // Skipped entirely in racing.
        if (!racing && markedPickupSlots != null && markedPickupSlots[layout] != null) {
            short[] slots = markedPickupSlots[layout];
            for (Actor existing = objectLists[2]; existing != null; existing = existing.next) {
                if (existing.attributes[0] == 11 && (existing.flags & 0x800) == 0 && existing.spawnKey != -1 && existing.spawnKey >> 16 == cellIndex) {
                    slots[(existing.spawnKey >> 8 & 0xff) * 6 + 2] |= 0x80;
                }
            }
            for (int entry = 0; entry < slots.length; entry += 6) {
                if ((slots[entry + 2] & 0x80) == 0) {
                    if (slots[entry + 3] < 0 || slots[entry + 3] >> 8 == cellIndex && doorMask[slots[entry + 3] & 0xf] != 0) {
                        Actor spawned;
                        (spawned = allocUnit(2))
                                .init((byte) 11, slots[entry] + originX, slots[entry + 1] + originY, spriteSheets[2], slots[entry + 2], (byte) 1, 0, -1, -1, 35,
                                -1);
                        spawned.spawnKey = layout & 0xff | (entry / 6 & 0xff) << 8 | (cellIndex & 0xff) << 16;
                    }
                } else {
                    slots[entry + 2] &= ~0x80;
                }
            }
        }
        if (propSlots != null && propSlots[layout] != null) {
            short[] slots = propSlots[layout];
            for (int list = 0; list < 2; list++) {
                for (Actor existing = objectLists[list]; existing != null; existing = existing.next) {
                    if (existing.attributes[0] == 1 && (existing.flags & 0x800) == 0 && existing.spawnKey != -1 && existing.spawnKey >> 16 == cellIndex) {
                        slots[(existing.spawnKey >> 8 & 0xff) * 5 + 2] |= 0x80;
                    }
                }
            }
            for (int entry = 0; entry < slots.length; entry += 5) {
                // Field 3 of these 5-short slots holds cell + 1 in bits 3 to 10, 0 meaning any
                // cell; bits 1 and 2 suppress spawning. Actors of lists 0 and 1 both mark these
                // slots.
                if ((slots[entry + 2] & 0x80) == 0 && ((slots[entry + 3] >> 3 & 0xff) == 0 || (slots[entry + 3] >> 3 & 0xff) == cellIndex + 1)) {
                    if ((slots[entry + 3] & 2) == 0 && (slots[entry + 3] & 4) == 0) {
                        Actor spawned;
                        (spawned = allocUnit(1)).init((byte) 1, slots[entry] + originX, slots[entry + 1] + originY, spriteSheets[16], slots[entry + 2], (byte) 1, 0);
                        if (slots[entry + 4] == 1) {
                            spawned.flags |= 8;
                        }
                        spawned.spawnKey = layout & 0xff | (entry / 5 & 0xff) << 8 | (cellIndex & 0xff) << 16;
                    }
                } else {
                    slots[entry + 2] &= ~0x80;
                }
            }
        }
        if (crateSlots != null && crateSlots[layout] != null) {
            short[] slots = crateSlots[layout];
            for (Actor existing = objectLists[0]; existing != null; existing = existing.next) {
                if (existing.attributes[0] == 2 && (existing.flags & 0x800) == 0 && existing.spawnKey != -1 && existing.spawnKey >> 16 == cellIndex) {
                    // << 2 is the stride of 4 shorts per crate slot.
                    slots[((existing.spawnKey >> 8 & 0xff) << 2) + 2] |= 0x80;
                }
            }
            for (int entry = 0; entry < slots.length; entry += 4) {
                // Only slots for this cell or for any cell are visited, so marks are cleared only
                // on those.
                if (slots[entry + 3] < 0 || slots[entry + 3] == cellIndex) {
                    if ((slots[entry + 2] & 0x80) == 0) {
                        Actor spawned;
                        (spawned = allocUnit(0)).init((byte) 2, slots[entry] + originX, slots[entry + 1] + originY, spriteSheets[17], slots[entry + 2], (byte) 0, 0);
                        spawned.spawnKey = layout & 0xff | (entry / 4 & 0xff) << 8 | (cellIndex & 0xff) << 16;
                    } else {
                        slots[entry + 2] &= ~0x80;
                    }
                }
            }
        }
    }

    static void addShot(int fromX, int fromY, int toX, int toY, Actor shooter) {
        int slot;
        // shotSlots holds 6 ints per shot: from x, y, step x, y, shooter rank, then 1; a first field
        // of -1 marks a free slot. shotShooters keeps the shooter at slot / 6.
        for (slot = 0; slot < shotSlots.length && shotSlots[slot] != -1; slot += 6) {}
        // all slots busy: reuse the first one
        if (slot >= shotSlots.length) {
            slot = 0;
        }
        shotSlots[slot] = fromX;
        shotSlots[slot + 1] = fromY;
        shotSlots[slot + 2] = toX;
        shotSlots[slot + 3] = toY;
        shotSlots[slot + 4] = shooter.attributes[3];
        shotSlots[slot + 5] = 1;
        short spread;
        if (shooter == player) {
            // Spread is looked up by the shooter's attrs[3] rank, from one table for the player
            // and another for others; both step coordinates are jittered by it.
            spread = playerShotSpread[shotSlots[slot + 4]];
        } else {
            spread = npcShotSpread[shotSlots[slot + 4]];
        }
        shotSlots[slot + 2] += randomRange(-spread, spread);
        shotSlots[slot + 3] += randomRange(-spread, spread);
        shotShooters[slot / 6] = shooter;
    }

    static void addEffect(int x, int y, int kind) {
        if (!bloodEnabled && kind == 1) {
            return;
        }
        // Kind 0 also applies a blast of 9216 at the point; scope mode passes the player as the
        // last argument, otherwise null.
        if (kind == 0) {
            if (scopeMode) {
                applyBlast(x, y, 0, 9216, player);
            } else {
                applyBlast(x, y, 0, 9216, null);
            }
        }
        int slot;
        // effectSlots holds 4 ints per effect: x, y, kind and a counter starting at 0; -1 marks a
        // free slot. With all slots busy the first is overwritten.
        for (slot = 0; slot < effectSlots.length && effectSlots[slot] != -1; slot += 4) {}
        if (slot == effectSlots.length) {
            slot = 0;
        }
        effectSlots[slot] = x;
        effectSlots[slot + 1] = y;
        effectSlots[slot + 2] = kind;
        effectSlots[slot + 3] = 0;
    }

   private static void updateProjectiles() {
      for (int base = 0; base < shotSlots.length; base += 6) {
         if (shotSlots[base] >= 0) {
            boolean hit = false;
            // Per update a projectile travels 100 times its step, sub-stepped below so each
            // segment is collision-tested.
            int targetX = shotSlots[base] + shotSlots[base + 2] * 100;
            int targetY = shotSlots[base + 1] + shotSlots[base + 3] * 100;

            do {
               int dx = targetX - shotSlots[base];
               int dy = targetY - shotSlots[base + 1];
               // move in steps of at most 2048 so thin targets are not skipped
               int stepX = (dx > 0 ? 1 : (dx == 0 ? 0 : -1)) * Math.min(Math.abs(dx), 2048);
               int stepY = (dy > 0 ? 1 : (dy == 0 ? 0 : -1)) * Math.min(Math.abs(dy), 2048);
               // shotShooters holds the shooter of each projectile. Unless the shooter is the player
               // or has state[6] == 3, only the player can be hit; otherwise lists 3 to 1 are
               // scanned, each scan stopping at the player or at an actor with state[6] == 3.
               if (shotShooters[base / 6] != player && shotShooters[base / 6].attributes[6] != 3) {
                  hit = stepProjectile(base, player, stepX, stepY);
               } else {
                  for(int list = 3; !hit && list >= 1; --list) {
                     for(Actor actor = objectLists[list]; !hit && actor != null && actor != player && actor.attributes[6] != 3; actor = actor.next) {
                        hit = stepProjectile(base, actor, stepX, stepY);
                     }
                  }
               }

               if (!hit) {
                  shotSlots[base] += stepX;
                  shotSlots[base + 1] += stepY;
               }
            } while (!hit && (shotSlots[base] != targetX || shotSlots[base + 1] != targetY));

            // Coordinates are 8.8 fixed point; >> 8 gives pixels. Leaving the 240 by 269 pixel
            // area from origin frees the slot.
            if (shotSlots[base] >> 8 > originX + 240 || shotSlots[base + 1] >> 8 > originY + 269 || shotSlots[base] >> 8 < originX || shotSlots[base + 1] >> 8 < originY) {
               shotSlots[base] = -1;
               shotSlots[base + 1] = -1;
            }

            // Age grows by 100 each update, so damage in stepProjectile falls over time.
            shotSlots[base + 5] += 100;
         }
      }

      for(int base = 0; base < effectSlots.length; base += 4) {
         if (effectSlots[base] != -1) {
            effectSlots[base + 3] += 100;
            // Kind 2 expires after age 300 and kind 1, only while bloodEnabled is set, after 400. Kinds
            // 0 and 3 are freed in drawEffects when their animation ends.
            if (effectSlots[base + 2] == 2 && effectSlots[base + 3] > 300 || bloodEnabled && effectSlots[base + 2] == 1 && effectSlots[base + 3] > 400) {
               effectSlots[base] = -1;
            }
         }
      }

   }

   private static boolean stepProjectile(int base, Actor target, int stepX, int stepY) {
      if (target.blocked(shotSlots[base], shotSlots[base + 1], shotSlots[base] + stepX, shotSlots[base + 1] + stepY)) {
         int damage;
         // Full table damage up to age 100, then divided by age: a value of 600 at age 300 gives
         // 2. A result of 0 skips the effect and the event.
         if ((damage = reloadTimes[shotSlots[base + 4]] / Math.max(shotSlots[base + 5], 100)) != 0) {
            // Parsed as (bloodEnabled && state 9) || state 5.
            boolean bleeding = bloodEnabled && target.attributes[0] == 9 || target.attributes[0] == 5;
            addEffect(target.getCenterX(), target.getCenterY(), bleeding ? 1 : 2);
            // Event 6 in the low byte, damage in bits 8 to 15; the shooter is passed as the
            // source.
            target.handleEvent(6 | (damage & 255) << 8, shotShooters[base / 6]);
         }

         // Type 5 also causes a blast at the impact point.
         if (shotSlots[base + 4] == 5) {
            applyBlast(shotSlots[base], shotSlots[base + 1], 35, 33750, player);
         }

         shotSlots[base] = -1;
         shotSlots[base + 1] = -1;
         return true;
      } else {
         return false;
      }
   }

   private static void drawEffects() {
      for(int base = 0; base < effectSlots.length; base += 4) {
         if (effectSlots[base] != -1) {
            int x = (effectSlots[base] >> 8) + offsetX;
            int y = (effectSlots[base + 1] >> 8) + offsetY;
            int phase;
            int spread;
            if (effectSlots[base + 2] == 0) {
               phase = effectSlots[base + 3] / 70;
               if (phase >= spriteSheets[21].getSequenceLength(0)) {
                  effectSlots[base] = -1;
               } else {
                  spriteSheets[21].drawFrame(graphics, 0, phase, x, y, 0, 0, 0);
               }
            } else if (bloodEnabled && effectSlots[base + 2] == 1) {
               graphics.setColor(16711680);
               // Drops start 3 pixels above the effect and sink one pixel per 40 age units, while
               // spread pushes the outer drops sideways.
               phase = (effectSlots[base + 3] - 120) / 40;
               spread = effectSlots[base + 3] / 40;

               for(int drop = 0; drop < 5; ++drop) {
                  graphics.fillRect(x + (drop - 2) * 3 + ((drop - 2 > 0 ? 1 : (drop - 2 == 0 ? 0 : -1)) * spread), y + phase + -Math.abs(drop - 2) * 3, 2, 2);
               }
            } else if (effectSlots[base + 2] == 2) {
               graphics.setColor(16776960 + randomRange(40, 256));
               int radius = effectSlots[base + 3] / 80;
               int distance = radius * randomRange(1, 4);

               for(int spark = 0; spark < 5; ++spark) {
                  // Parsed as (spark * 3 + base) & 15, one of 16 directions stored as x, y pairs
                  // in Actor.moveTable.
                  int dir = spark * 3 + base & 15;
                  graphics.fillRect(x + Actor.moveTable[dir << 1] * distance, y + Actor.moveTable[(dir << 1) + 1] * distance, 2, 2);
               }
            } else if (effectSlots[base + 2] == 3) {
               phase = effectSlots[base + 3] / 100;
               if (phase >= spriteSheets[20].getSequenceLength(26)) {
                  effectSlots[base] = -1;
               } else {
                  spriteSheets[20].drawFrame(graphics, 26, phase, x, y, 0, 0, 0);
               }
            }
         }
      }

   }

   static void applyBlast(int x, int y, int power, int radius, Actor source) {
      boolean playerChecked = false;
      int lastList = 3;
      // With power 0 only list 2, plus possibly the player, is affected.
      if (power == 0) {
         lastList = 2;
      }

      for(int list = 2; list <= lastList; ++list) {
         Actor actor = objectLists[list];
         while (actor != null) {
            // Distances are in whole pixels; an actor exactly at the centre is skipped, which also
            // avoids a zero direction.
            int dx = actor.posX - x >> 8;
            int dy = actor.posY - y >> 8;
            if (dx == 0 && dy == 0) {
               actor = actor.next;
               continue;
            }

            int distSq = dx * dx + dy * dy;
            int radiusSq = (radius >> 8) * (radius >> 8);
            if (distSq < radiusSq) {
               // Push falls off with squared distance. The +1 in the divisors below keeps them
               // non-zero.
               int push = 2 * (Actor.motionTable[0][6] * (radiusSq - distSq) / (radiusSq * scale) * power) / 3;
               int pushX = push * dx / (Math.abs(dx) + Math.abs(dy) + 1) << 8;
               int pushY = push * dy / (Math.abs(dx) + Math.abs(dy) + 1) << 8;
               if (list == 3) {
                  if (pushX != 0 || pushY != 0) {
                     if (actor.attributes[0] == 7) {
                        actor.setBehavior((byte)9, source);
                     }

                     revertMove(actor, source);
                  }

                  if (source == player) {
                     raiseWanted(1);
                  }

                  actor.setTimer((radiusSq - distSq) * power / radiusSq);
               } else {
                  if (power > 0 && (pushX != 0 || pushY != 0)) {
                     // -25, -257 and -513 clear bits 8 and 16, 256 and 512; bit 1024 marks the
                     // actor for the first pass in updateBucket.
                     actor.flags &= -25;
                     actor.flags &= -257;
                     actor.flags &= -513;
                     if (actor.attributes[0] != 4) {
                        actor.flags |= 1024;
                     }

                     if (actor.attributes[0] == 5) {
                        controllable = false;
                        nearbyVehicle = null;
                        target = null;
                        countA = 0;
                     }

                     revertMove(actor, source);
                     if (actor.attributes[0] == 9) {
                        if (Math.abs(actor.velX) > Math.abs(actor.velY)) {
                           if (actor.velX > 0) {
                              actor.attributes[1] = 0;
                           } else {
                              actor.attributes[1] = 8;
                           }
                        } else if (actor.velY > 0) {
                           actor.attributes[1] = 12;
                        } else {
                           actor.attributes[1] = 4;
                        }
                     }

                     actor.updateBounds();
                  }

                  if (source == player) {
                     raiseWanted(1);
                  }

                  // Event 10 carries a nonzero value only for actors closer than radius / sqrt(3),
                  // since the term turns negative beyond that.
                  actor.handleEvent(10 | Math.max(0, (radiusSq - 3 * distSq) * power / radiusSq) << 8, source);
               }
            }

            // After the player is handled the walk ends instead of following player.next.
            if (playerChecked && actor == player) {
               actor = null;
               continue;
            }

            actor = actor.next;
            // the player is not kept in these lists, so check it once after the first list
            if (!playerChecked && actor == null && !scopeMode) {
               actor = player;
               playerChecked = true;
            }
         }
      }

   }

   /**
    * Tries to stand the actor still where it is. If commitMove succeeds the actor goes to state 0;
    * otherwise its motion is restored and state 7 becomes 9.
    */
   private static void revertMove(Actor actor, Actor source) {
      int posX = actor.posX;
      int posY = actor.posY;
      int velX = actor.velX;
      int velY = actor.velY;
      int steerProgress = actor.steerProgress;
      int rotation = actor.rotation;
      byte direction = actor.attributes[1];
      int hitPoints = actor.hitPoints;
      actor.resetMotion();
      actor.posX = posX;
      actor.posY = posY;
      actor.attributes[1] = direction;
      actor.hitPoints = hitPoints;
      if (actor.commitMove(false)) {
         actor.setState(0);
      } else {
         actor.velX = velX;
         actor.velY = velY;
         actor.steerProgress = steerProgress;
         actor.rotation = rotation;
         if (actor.attributes[0] == 7) {
            actor.setBehavior((byte)9, source);
         }
      }

   }

   private static void releaseAnimData() {
      tileSprites = null;
      tileFlags = null;
   }

   private static void releaseImageBytes() {
      if (roomTiles != null) {
         roomTiles = null;
         tileAttributes = null;
         tileFlags = null;
      }

   }

   static int cellX(int cell) {
      return cell % mapColumns * blockPixelWidth;
   }

   static int cellY(int cell) {
      return cell / mapColumns * blockPixelHeight;
   }

   static int cellIndex(int x, int y) {
      // Takes 8.8 fixed-point coordinates and returns a block index; the block width and height
      // are in pixels.
      return (x / blockPixelWidth >> 8) + (y / blockPixelHeight >> 8) * mapColumns;
   }

   static int cellType(int x, int y) {
      return roomMap[cellIndex(x, y)] & 31;
   }

   private static int cellClass(int x, int y) {
      // Bits 5 to 7 of the block byte select one of 7 classes per world.
      return (roomMap[cellIndex(x, y)] >> 5 & 7) + worldIndex * 7;
   }

   /**
    * Takes 8.8 coordinates on an 18-pixel tile grid. Anything left of, above or past the map
    * returns 3.
    */
   static int cellFlag(int x, int y) {
      if (x >= 0 && y >= 0) {
         int col = (x >> 8) / 18;
         int row = (y >> 8) / 18;
         if (col < roomTileCols * mapColumns && row < roomTileRows * mapRows) {
            int blockX = col / roomTileCols;
            int blockY = row / roomTileRows;
            int inX = col % roomTileCols;
            int inY = row % roomTileRows;
            int block = blockX + blockY * mapColumns;
            int type = roomMap[block] & 31;
            int cell = inX + inY * roomTileCols;
            int bit = type * roomTileCount + cell;
            // two bits per tile, four tiles per byte
            return tileFlags[bit / 4] >> (3 - (bit & 3) << 1) & 3;
         } else {
            return 3;
         }
      } else {
         return 3;
      }
   }

   private static void updateBucket(int bucket) {
      int head;
      if ((head = bucketHeads[bucket]) == 0) {
         return;
      }

      int slot = head;

      // pushed actors are drawn first
      do {
         Actor actor;
         if (((actor = bucketActors[slot]).flags & 1024) == 1024) {
            if (scopeMode && scopeBounce == 0 && bucket == 1 && keyStates[6] > 0 && !reloading && player.timer >= scopeShotDelay) {
               drawCenterDot();
               actor.drawActor();
               detectPointedUnit(actor);
            } else {
               actor.drawActor();
            }
         }

         slot = bucketLinks[slot] & 255;
      } while(slot != head);

      Actor current;
      do {
         // The player is drawn only if it is not pushed, flag 256 is clear and the view is not
         // in scope mode.
         if ((current = bucketActors[slot]) == player && (player.flags & 1024) != 1024) {
            if ((player.flags & 256) == 0 && !scopeMode) {
               player.drawActor();
            }
         } else if ((current.flags & 1024) == 0) {
            if (scopeMode && scopeBounce == 0 && bucket == 1 && keyStates[6] > 0 && !reloading && player.timer >= scopeShotDelay) {
               drawCenterDot();
               current.drawActor();
               detectPointedUnit(current);
            } else {
               current.drawActor();
            }
         }

         slot = bucketLinks[slot] & 255;
      } while(slot != head);

      // The same aiming condition as in the loops; any false part means no shot this update.
      if (!scopeMode || bucket != 1 || scopeBounce != 0 || keyStates[6] <= 0 || reloading || player.timer < scopeShotDelay) {
         return;
      }

      if (pointedUnit != null) {
         // 10246 is 6 | 40 << 8: event 6 with a value of 40, packed like the damage event in
         // stepProjectile.
         pointedUnit.handleEvent(10246, player);
      } else {
         addEffect(cameraPosX + scopePosX + viewWidth / 2, cameraPosY + scopePosY + viewHeight / 2, 2);
      }

      // scopeRounds counts the remaining shots; reaching zero blocks further shots.
      --scopeRounds;
      player.timer = 0;
      if (scopeRounds == 0) {
         reloading = true;
      }

      scopeBounceSpeed = 54;
      player.velX = 0;
      player.velY = 0;
      dirtyFlags |= 4;
   }

   private static void releaseLinks() {
      bucketLinks = null;
      bucketActors = null;
   }

   /**
    * Slot 0 marks an empty bucket and a full pool, so it never holds an actor; a full pool returns
    * 0, which removeFromBucket ignores.
    */
   static byte insertBucket(byte bucket, Actor actor) {
      if (freeSlot == 0) {
         return 0;
      } else {
         int slot = freeSlot;
         freeSlot = bucketLinks[slot];
         bucketActors[slot] = actor;
         int head;
         if ((head = bucketHeads[bucket]) != 0) {
            int key = actor.getCenterY();
            int after = head;

            // keep the list sorted by vertical position
            do {
               if (bucketActors[after].getCenterY() >= key) {
                  if (after == head) {
                     bucketHeads[bucket] = slot;
                  }
                  break;
               }
            } while((after = bucketLinks[after] & 255) != head);

            int before = bucketLinks[after] >>> 8;
            // Keeps the high byte (previous link) of `before` and points its low byte (next link)
            // at the new slot.
            bucketLinks[before] = bucketLinks[before] & '\uff00' | slot;
            bucketLinks[after] = slot << 8 | bucketLinks[after] & 255;
            bucketLinks[slot] = before << 8 | after;
         } else {
            bucketHeads[bucket] = slot;
            bucketLinks[slot] = slot << 8 | slot;
         }

         return (byte)slot;
      }
   }

   /**
    * Moves one slot backwards or forwards by posY so the list stays ordered after the actor moves
    * vertically.
    */
   private static void resortBucket(byte bucket, byte slot) {
      int link;
      int next = (link = bucketLinks[slot]) & 255;
      int prev;
      // With one or two entries prev equals next, and the order is left as it is.
      if ((prev = link >>> 8) == next) {
         return;
      }

      int y = bucketActors[slot].posY;
      int head = bucketHeads[bucket];
      if (slot != head && bucketActors[prev].posY > y) {
         bucketLinks[prev] = bucketLinks[prev] & '\uff00' | next;
         bucketLinks[next] = prev << 8 | bucketLinks[next] & 255;

         // Walking back past head means the slot is the new smallest: it becomes head and goes
         // after the tail (head's predecessor).
         for(; bucketActors[prev].posY > y; prev = bucketLinks[prev] >>> 8) {
            if (prev == head) {
               bucketHeads[bucket] = slot;
               prev = bucketLinks[prev] >>> 8;
               break;
            }
         }

         int after = bucketLinks[prev] & 255;
         bucketLinks[prev] = bucketLinks[prev] & '\uff00' | slot;
         bucketLinks[after] = slot << 8 | bucketLinks[after] & 255;
         bucketLinks[slot] = prev << 8 | after;
         return;
      }

      if (next != head && bucketActors[next].posY < y) {
         bucketLinks[prev] = bucketLinks[prev] & '\uff00' | next;
         bucketLinks[next] = prev << 8 | bucketLinks[next] & 255;
         // The slot is unlinked before the walk, so if it was head the head advances first;
         // otherwise the walk would stop at the moved slot.
         if (slot == bucketHeads[bucket]) {
            bucketHeads[bucket] = next;
            head = next;
         }

         // Stops at the first actor not above y, or after one full lap; either way the slot is
         // linked in before `next`.
         while(bucketActors[next].posY < y && (next = bucketLinks[next] & 255) != head) {
         }

         int before = bucketLinks[next] >>> 8;
         bucketLinks[before] = bucketLinks[before] & '\uff00' | slot;
         bucketLinks[next] = slot << 8 | bucketLinks[next] & 255;
         bucketLinks[slot] = before << 8 | next;
      }
   }

   static void removeFromBucket(byte bucket, byte slot) {
      if (bucket >= 0 && slot != 0) {
         int link;
         int next = (link = bucketLinks[slot]) & 255;
         int prev;
         // A slot that is its own predecessor is the only entry, so the bucket becomes empty.
         if ((prev = link >>> 8) == slot) {
            bucketHeads[bucket] = 0;
         } else {
            bucketLinks[prev] = bucketLinks[prev] & '\uff00' | next;
            bucketLinks[next] = prev << 8 | bucketLinks[next] & 255;
            if (slot == bucketHeads[bucket]) {
               bucketHeads[bucket] = next;
            }
         }

         // The freed slot goes onto the front of the free list, chained through bucketLinks.
         bucketLinks[slot] = freeSlot;
         freeSlot = slot;
      }
   }

   private static void buildTileImage() {
      if (tileImage == null) {
         tileImage = Image.createImage(SCREEN_W, SCREEN_H);
         offscreen = tileImage.getGraphics();
         System.gc();
      }

      if (tileImageMode != 1) {
         // Scales are 8.8 fixed point: 61440 is 240 << 8 and 62720 is 245 << 8. They are capped at
         // 256, one pixel per tile, so 480 tiles across gives 128.
         mapTileWidth = 61440 / (mapColumns * roomTileCols);
         mapTileHeight = 62720 / (mapRows * roomTileRows);
         if (mapTileWidth > 256) {
            mapTileWidth = 256;
         }

         if (mapTileHeight > 256) {
            mapTileHeight = 256;
         }

         int perRow = 270 / roomTileCols;

         for(int block = 0; block < roomTiles.length / roomTileCount; ++block) {
            int left = block % perRow * roomTileCols;
            int top = block / perRow * roomTileRows;

            for(int cx = 0; cx < roomTileCols; ++cx) {
               for(int cy = 0; cy < roomTileRows; ++cy) {
                  int tile = roomTiles[block * roomTileCount + cx + cy * roomTileCols] & 255;
                  offscreen.setColor(mapColors[tileFlags[tile / 4] >> (3 - (tile & 3) << 1) & 3]);
                  offscreen.fillRect(left + cx * mapTileWidth / 256, top + cy * mapTileHeight / 256, 1, 1);
               }
            }
         }
      }

      // -1 forces a full redraw on the next redrawView.
      lastTileX = -1;
      lastTileY = -1;
   }

   private static void redrawRect(int left, int top, int right, int bottom) {
      if (right > mapColumns * roomTileCols) {
         right = mapColumns * roomTileCols;
      }

      if (bottom > mapRows * roomTileRows) {
         bottom = mapRows * roomTileRows;
      }

      if (left == right || top == bottom) {
         return;
      }

      offscreen.setClip(0, 0, 270, 288);

      for(int col = left; col < right; ++col) {
         for(int row = top; row < bottom; ++row) {
            drawTile(col, row);
         }
      }

   }

   private static void redrawView() {
      if (scopeMode) {
         int startCol = (scopeX + originX) / 18;
         int startRow = (scopeY + originY) / 18;
         int span = (scopeWidth - 1) / 18 + 2;

         for(int col = startCol; col < startCol + span; ++col) {
            for(int row = startRow; row < startRow + span; ++row) {
               if (col >= 0 && row >= 0) {
                  drawTile(col, row);
               }
            }
         }

      } else {
         if (tileImageMode != builtImageMode) {
            lastTileX = -1;
            lastTileY = -1;
            buildTileImage();
            builtImageMode = tileImageMode;
         }

         if (tileImageMode == 22) {
            return;
         }

         int viewX = originX;
         int viewY = originY;
         int tileX = viewX / 18;
         int tileY = viewY / 18;
         int oldTileX = lastScrollX / 18;
         int oldTileY = lastScrollY / 18;
         // Within the same tile only the scroll position is recorded; nothing is redrawn.
         if (tileX == lastTileX && tileY == lastTileY) {
            lastScrollX = viewX;
            lastScrollY = viewY;
            return;
         }

         // The buffer holds 15 by 16 tiles, so a first draw or a jump of a full buffer width or
         // height redraws everything.
         if (lastTileX == -1 && lastTileY == -1 || Math.abs(tileX - oldTileX) >= 15 || Math.abs(tileY - oldTileY) >= 16) {
            redrawRect(tileX, tileY, tileX + 15, tileY + 16);
         } else {
            // only the newly exposed column strip and row strip are redrawn
            int minX = viewX >= lastScrollX ? oldTileX : tileX;
            int minY = viewY >= lastScrollY ? oldTileY : tileY;
            int maxX = tileX + oldTileX - minX;
            int maxY = tileY + oldTileY - minY;
            int colStart = lastScrollX < viewX ? minX + 15 : minX;
            int colEnd = colStart - minX + maxX;
            // An empty strip while the view still moved horizontally is widened by one column on
            // the side of the motion.
            if (colStart == colEnd) {
               if (viewX > lastScrollX) {
                  --colStart;
               } else if (viewX < lastScrollX) {
                  ++colEnd;
               }
            }

            int colTop = lastScrollY <= viewY ? maxY : minY;
            int colBottom = colTop;
            redrawRect(colStart, colTop, colEnd, colBottom + 16);
            int rowStart = maxX;
            int rowEnd = minX + 15;
            int rowTop = lastScrollY < viewY ? minY + 16 : minY;
            int rowBottom = lastScrollY < viewY ? maxY + 16 : maxY;
            if (rowTop == rowBottom) {
               if (viewY > lastScrollY) {
                  --rowTop;
               } else if (viewY < lastScrollY) {
                  ++rowBottom;
               }
            }

            redrawRect(rowStart, rowTop, rowEnd, rowBottom);
         }

         lastTileX = tileX;
         lastTileY = tileY;
         lastScrollX = viewX;
         lastScrollY = viewY;
      }
   }

   private static void drawTile(int col, int row) {
      int packed;
      if (col < mapColumns * roomTileCols && col >= 0 && row < mapRows * roomTileRows && row >= 0) {
         int blockX = col / roomTileCols;
         int blockY = row / roomTileRows;
         int inX = col % roomTileCols;
         int inY = row % roomTileRows;
         int block = blockX + blockY * mapColumns;
         int type = roomMap[block] & 31;
         int cell = inX + inY * roomTileCols;
         // Mirror flags take two bits per cell, four cells per byte, so roomTileCount must be a
         // multiple of 4.
         int flagBase = type * (roomTileCount / 4);
         // low 16 bits: tile index, upper bits: mirror flags
         packed = roomTiles[type * roomTileCount + cell] & 255 | (tileAttributes[flagBase + cell / 4] >>> (3 - cell % 4 << 1) & 3) << 16;
      } else {
         packed = -1;
      }

      int tile = packed & 0xffff;
      int transform = packed >> 16;
      int worldX = col * 18;
      int worldY = row * 18;
      int drawX;
      int drawY;
      if (!scopeMode) {
         // The buffer wraps: world column 15 lands back on buffer column 0.
         drawX = col % 15 * 18;
         drawY = row % 16 * 18;
      } else {
         drawX = worldX - (scopeX + originX);
         drawY = worldY - (scopeY + originY);
      }

      // shiftX and shiftY turn world positions into buffer positions for the decorations below.
      int shiftX = worldX - drawX;
      int shiftY = worldY - drawY;
      if (packed == -1) {
         offscreen.setColor(12303325);
         offscreen.fillRect(drawX, drawY, 18, 18);
      } else {
         // A flipped tile is drawn from the far edge of its 18-pixel cell.
         if ((transform & 1) != 0) {
            drawX += 18;
         }

         if ((transform & 2) != 0) {
            drawY += 18;
         }

         tileSprites.drawGroup(offscreen, tile, drawX, drawY, transform, 0, 0);
      }

      if (tileDecorations == null) {
         return;
      }

      short[][] layers = tileDecorations;
      int cellIndex = cellIndex(worldX << 8, worldY << 8);
      int type = roomMap[cellIndex] & 31;
      if (layers[type] == null) {
         return;
      }

      SpriteSheet[] sheets = spriteSheets;
      byte world = worldIndex;
      SpriteSheet sheet = sheets[18];
      int baseX = cellX(cellIndex);
      int baseY = cellY(cellIndex);
      // Decorations are clipped to this one tile so they do not overwrite neighbours drawn earlier
      // or later.
      offscreen.setClip(worldX - shiftX, worldY - shiftY, 18, 18);

      // five shorts per decoration: x, y, module, transform, owning cell (negative for any)
      for(int entry = 0; entry < layers[type].length; entry += 5) {
         short owner;
         if ((owner = layers[type][entry + 4]) < 0 || owner == cellIndex) {
            int x = layers[type][entry] + baseX;
            int y = layers[type][entry + 1] + baseY;
            short module = layers[type][entry + 2];
            short moduleTransform = layers[type][entry + 3];
            byte width = sheet.frameWidth[module];
            byte height = sheet.frameHeight[module];
            if (x < worldX + 18 && x + width > worldX && y < worldY + 18 && y + height > worldY) {
               sheet.drawCell(offscreen, module, x - shiftX, y - shiftY, moduleTransform);
            }
         }
      }

      // Restores the full-buffer clip that redrawRect sets before drawing.
      offscreen.setClip(0, 0, 270, 288);
   }

    private static void drawClipped(int sx, int sy, int dw, int dh, int wx, int wy)
    {
        // Trims the rectangle to the tile area [0, clipWidth) x [clipTop, clipTop + clipHeight)
        // and skips drawing when nothing is left.
        if(sx < 0)
        {
            dw += sx;
            sx = 0;
        }
        if(sy < clipTop)
        {
            dh = (dh - clipTop) + sy;
            sy = clipTop;
        }
        if(sx + dw > clipWidth)
            dw = clipWidth - sx;
        if(sy + dh > clipTop + clipHeight)
            dh = (clipTop + clipHeight) - sy;
        if(dw <= 0 || dh <= 0)
        {
            return;
        } else
        {
            graphics.setClip(sx, sy, dw, dh);
            // Anchor 20 is TOP | LEFT. The image is drawn whole, and the clip selects the cell.
            graphics.drawImage(tileImage, wx, wy, 20);
            return;
        }
    }

    // Draws a frame into the wrapping 270x288 offscreen buffer, splitting it at the wrap edges.
    static void drawMapLayer(SpriteSheet sheet, int type, int id, int sx, int sy, 
            int scroll)
    {
        sheet.computeFrameRect(frameBounds, type, 0, sx, sy, 0, 0, 0);
        // The offscreen buffer is 15x16 tiles of 18 px and wraps. Snapping the camera to a tile
        // boundary makes the wrap origin tile-aligned. For example, originX 300 gives snapX
        // 288 and ox 18.
        int snapX = (originX / 18) * 18;
        int snapY = (originY / 18) * 18;
        int x = (frameBounds[0] >> 8) - snapX;
        int y = (frameBounds[1] >> 8) - snapY;
        int x2 = (sx >> 8) - snapX;
        int y2 = (sy >> 8) - snapY;
        int ox = snapX % 270;
        int oy = snapY % 288;
        x2 += ox;
        y2 += oy;
        int maxX = x + ((frameBounds[2] - frameBounds[0]) >> 8);
        int maxY = y + ((frameBounds[3] - frameBounds[1]) >> 8);
        // rightSpan/bottomSpan are the distances from the wrap origin to the buffer's right and
        // bottom edges.
        // Each of the four blocks below draws the part of the frame falling in one quadrant,
        // shifted by 270 or 288 where it wraps.
        int rightSpan = 270 - ox;
        int bottomSpan = 288 - oy;
        if(x < rightSpan && y < bottomSpan)
        {
            offscreen.setClip(ox, oy, rightSpan, bottomSpan);
            sheet.drawFrame(offscreen, type, 0, x2, y2, 0, 0, 0);
        }
        if(maxX > rightSpan && y < bottomSpan)
        {
            offscreen.setClip(0, oy, ox, bottomSpan);
            sheet.drawFrame(offscreen, type, 0, x2 - 270, y2, 0, 0, 0);
        }
        if(maxX > rightSpan && maxY > bottomSpan)
        {
            offscreen.setClip(0, 0, ox, oy);
            sheet.drawFrame(offscreen, type, 0, x2 - 270, y2 - 288, 0, 0, 0);
        }
        if(x < rightSpan && maxY > bottomSpan)
        {
            offscreen.setClip(ox, 0, rightSpan, oy);
            sheet.drawFrame(offscreen, type, 0, x2, y2 - 288, 0, 0, 0);
        }
        // Restores the full-buffer clip for later drawing.
        offscreen.setClip(0, 0, 270, 288);
    }

    static void drawWrappedLine(int x1, int y1, int x2, int y2, int width, int color)
    {
        int snapX = (originX / 18) * 18;
        int snapY = (originY / 18) * 18;
        int fromX = (x1 >> 8) - snapX;
        int fromY = (y1 >> 8) - snapY;
        int ox = snapX % 270;
        int oy = snapY % 288;
        fromX += ox;
        fromY += oy;
        int toX = fromX + ((x2 - x1) >> 8);
        int toY = fromY + ((y2 - y1) >> 8);
        int rightSpan = 270 - ox;
        int bottomSpan = 288 - oy;
        offscreen.setColor(color);
        offscreen.setClip(ox, oy, rightSpan, bottomSpan);
        // Thickness is built from parallel lines stepped 1 px right and 1/2 px down each.
        for(int i = 0; i < width; i++)
            offscreen.drawLine(fromX + i, fromY + (i / 2), toX + i, toY + (i / 2));

        // Repeats the strokes in each wrapped quadrant the line reaches, mirroring drawMapLayer.
        if(fromX > rightSpan || toX > rightSpan)
        {
            offscreen.setClip(0, oy, ox, bottomSpan);
            for(int i = 0; i < width; i++)
                offscreen.drawLine((fromX + i) - 270, fromY + (i / 2), (toX + i) - 270, toY + (i / 2));

            if(fromY > bottomSpan || toY > bottomSpan)
            {
                offscreen.setClip(0, 0, ox, oy);
                for(int i = 0; i < width; i++)
                    offscreen.drawLine((fromX + i) - 270, (fromY + (i / 2)) - 288, (toX + i) - 270, (toY + (i / 2)) - 288);

            }
        }
        if(fromY > bottomSpan || toY > bottomSpan)
        {
            offscreen.setClip(ox, 0, rightSpan, oy);
            for(int i = 0; i < width; i++)
                offscreen.drawLine(fromX + i, (fromY + (i / 2)) - 288, toX + i, (toY + (i / 2)) - 288);

        }
        offscreen.setClip(0, 0, 270, 288);
    }

    private static boolean isNearCamera(int x, int y)
    {
        // Strictly inside the 240x269 view. 61440 and 68864 are those sizes in 8.8.
        return x < cameraPosX + 61440 && y < cameraPosY + 68864 && x > cameraPosX && y > cameraPosY;
    }

    public static boolean isOnScreen(Actor obj)
    {
        // In scope mode the test uses the sub-view at scopePosX/scopePosY of size viewWidth x
        // viewHeight instead of the full view.
        if(!scopeMode)
        {
            // The actor box is from posX - stats[2] to that plus stats[4], and likewise
            // vertically. It is visible if it overlaps the view at all.
            if((obj.posX - obj.stats[2]) + obj.stats[4] > cameraPosX && (obj.posY - obj.stats[3]) + obj.stats[5] > cameraPosY && obj.posX - obj.stats[2] < cameraPosX + 61440 && obj.posY - obj.stats[3] < cameraPosY + 68864)
                return true;
            else
                return false;
        }
        if((obj.posX - obj.stats[2]) + obj.stats[4] > cameraPosX + scopePosX && (obj.posY - obj.stats[3]) + obj.stats[5] > cameraPosY + scopePosY && obj.posX - obj.stats[2] < (cameraPosX + scopePosX) + viewWidth && obj.posY - obj.stats[3] < (cameraPosY + scopePosY) + viewHeight)
            return true;
        else
            return false;
    }

    static void setCameraPosition(int x, int y)
    {
        cameraPosX = x;
        cameraPosY = y;
        // Clamps to [0, (mapWidth - 241) px] so the 240x269 view never leaves the map.
        // Coordinates are 8.8 fixed point.
        cameraPosX = Math.max(0, cameraPosX);
        cameraPosY = Math.max(0, cameraPosY);
        cameraPosX = Math.min(cameraPosX, (mapWidth - 240 - 1) << 8);
        cameraPosY = Math.min(cameraPosY, (mapHeight - 269 - 1) << 8);
        originX = cameraPosX >> 8;
        originY = cameraPosY >> 8;
        // Target equals position and speed is zeroed, so the camera jumps with no glide
        // afterwards.
        cameraGoalX = cameraPosX;
        cameraGoalY = cameraPosY;
        cameraDx = cameraDy = 0;
        lastTileX = lastTileY = -1;
        // In state 6 the visible tiles are not refreshed.
        if(gameState != 6)
            redrawView();
    }

    private static void updateCameraTarget()
    {
        if(cameraPhase == 3 || cameraPhase == 2)
            return;
        // In free mode a motionless player without flag 8 stops the camera drift.
        if(cameraPhase == 0 && (player.flags & 8) == 0 && player.velX == 0 && player.velY == 0)
        {
            cameraDx = cameraDy = 0;
            return;
        }
        int vel = 10;
        if((cameraTarget.flags & 3) == 3)
            vel = ((cameraTarget.moveSpeed * 12) / 18 * 10) / Actor.motionTable[0][6];
        cameraDx = ((cameraTarget.velX >> 8) * 18) / 12;
        cameraDy = ((cameraTarget.velY >> 8) * 18) / 12;
        // Within 200 ms of the last input the camera gets no look-ahead, so small taps do not
        // swing the view.
        if(cameraTarget == player && clockMillis - lastInputTime >= 0L && clockMillis - lastInputTime < 200L)
        {
            vel = 0;
            cameraDx = cameraDy = 0;
        }
        // Heading from attributes[1] is scaled by 16. The second lookup at 64 - heading gives the
        // cosine component, assuming 256 steps per turn.
        int heading = 256 - (cameraTarget.attributes[1] << 4);
        int x = sinLookup(heading);
        int y = sinLookup(64 - heading);
        int dx = 0;
        int dy = 0;
        if(x != 0)
            dx = (x >= 0 ? 1 : -1) * 4608;
        if(y != 0)
            dy = (y >= 0 ? 1 : -1) * 4608;
        // Aims the view centre (120 px, 134.5 px in 8.8 fixed point) at the target, plus an 18 px
        // bias and a lead that grows with speed. At vel 10 the lead is 15 * 240 * x / 50.
        cameraGoalX = (cameraTarget.getCenterX() - 30720) + dx + ((vel * 18) / 12) * 240 * x / 50;
        cameraGoalY = (cameraTarget.getCenterY() - 34432) + dy + ((vel * 18) / 12) * 269 * y / 50;
    }

    private static void centerCameraOn(Actor target)
    {
        int x1 = target.getCenterX();
        int y1 = target.getCenterY();
        int x2 = player.posX;
        int y2 = player.posY;
        // Aims at the midpoint between target and player, offset by half the 240x269 view.
        cameraGoalX = ((x1 + x2) / 2) - 30720;
        cameraGoalY = ((y1 + y2) / 2) - 34432;
        // Keeps the camera's left/top edge within 222 px (240 - 18) and 251 px (269 - 18) of the
        // player on either side, in 8.8 units.
        cameraGoalX = Math.min(cameraGoalX, (x2 + 61440) - 4608);
        cameraGoalY = Math.min(cameraGoalY, (y2 + 68864) - 4608);
        cameraGoalX = Math.max(cameraGoalX, (x2 - 61440) + 4608);
        cameraGoalY = Math.max(cameraGoalY, (y2 - 68864) + 4608);
        cameraDx = 0;
        cameraDy = 0;
    }

    // Advances to the next command of the current camera script; returns true when the script ends.
    private static boolean stepCameraScript()
    {
        // Each command is a length word, then an opcode, then its arguments. The length word
        // counts the words after itself, so the next command starts length + 1 further on. A
        // negative cameraScriptPos starts the script at index 0.
        short script[] = cameraScripts[cameraScriptIndex];
        if(cameraScriptPos < 0)
            cameraScriptPos = 0;
        else
            cameraScriptPos += script[cameraScriptPos] + 1;
        // Running off the end hands the camera back to the player in free mode.
        if(cameraScriptPos >= script.length)
        {
            cameraPhase = 0;
            cameraTarget = player;
            return true;
        }
        switch(script[cameraScriptPos + 1])
        {
        // Cases 3 and 5 fall through into 0/2, and case 4 falls into 1. They add a glide (phase 2)
        // to the same target computation.
        case 3: // '\003'
        case 5: // '\005'
            cameraPhase = 2;

        case 0: // '\0'
        case 2: // '\002'
            if(script[cameraScriptPos + 1] == 5 || script[cameraScriptPos + 1] == 2)
                cameraTarget = player;
            else
            {
                // Maps the script's object kind to an objectLists index: 0 -> 2, 1 -> 3, 2 -> 0.
                int list = -1;
                if(script[cameraScriptPos + 2] == 0)
                    list = 2;
                else
                if(script[cameraScriptPos + 2] == 1)
                    list = 3;
                else
                if(script[cameraScriptPos + 2] == 2)
                    list = 0;
                Actor obj;
                // Picks the first actor in that list with flag 0x800 set and a scriptId equal to
                // the script argument.
                for(obj = objectLists[list]; obj != null && ((obj.flags & 0x800) == 0 || obj.scriptId != script[cameraScriptPos + 3]); obj = obj.next);
                cameraTarget = obj;
            }
            cameraGoalX = cameraTarget.getCenterX() - 30720;
            cameraGoalY = cameraTarget.getCenterY() - 34432;
            break;

        case 4: // '\004'
            cameraPhase = 2;

        case 1: // '\001'
            if(script[cameraScriptPos + 2] == 3)
            {
                cameraGoalX = areaX(script[cameraScriptPos + 4], script[cameraScriptPos + 3]) + (areaWidth(script[cameraScriptPos + 4], script[cameraScriptPos + 3]) / 2 << 8);
                cameraGoalY = areaY(script[cameraScriptPos + 4], script[cameraScriptPos + 3]) + (areaHeight(script[cameraScriptPos + 4], script[cameraScriptPos + 3]) / 2 << 8);
            } else
            if(script[cameraScriptPos + 2] == 4)
            {
                short cell = script[cameraScriptPos + 4];
                int cellType = roomMap[cell] & 0x1f;
                cameraGoalX = Actor.spawnPointX(cellType, script[cameraScriptPos + 3]) + (cellX(cell) << 8);
                cameraGoalY = Actor.spawnPointY(cellType, script[cameraScriptPos + 3]) + (cellY(cell) << 8);
            }
            cameraGoalX -= 30720;
            cameraGoalY -= 34432;
            break;

        case 6: // '\006'
            // Waits are given in seconds. A zero or negative argument stores -1 instead of a
            // duration.
            if(script[cameraScriptPos + 2] > 0)
                scriptTimer = script[cameraScriptPos + 2] * 1000;
            else
                scriptTimer = -1;
            cameraPhase = 1;
            break;

        case 7: // '\007'
            scriptTimer = script[cameraScriptPos + 2] * 1000;
            break;

        case 8: // '\b'
            scriptTimer = 0;
            break;

        case 9: // '\t'
            countA = 0;
            message = getText(script[cameraScriptPos + 2]);
            dialogIndex = 0;
            speakerId = script[cameraScriptPos + 3];
            break;
        }
        cameraGoalX = Math.max(0, cameraGoalX);
        cameraGoalY = Math.max(0, cameraGoalY);
        cameraGoalX = Math.min(cameraGoalX, (mapWidth - 240 - 1) << 8);
        cameraGoalY = Math.min(cameraGoalY, (mapHeight - 269 - 1) << 8);
        // Commands 7, 8 and 9 leave the current camera speed untouched. The others either glide or
        // stop.
        if(script[cameraScriptPos + 1] != 7 && script[cameraScriptPos + 1] != 8 && script[cameraScriptPos + 1] != 9)
            if(cameraPhase == 2)
            {
                int dx = cameraGoalX - cameraPosX <= 0 ? -1 : 1;
                int dy = cameraGoalY - cameraPosY <= 0 ? -1 : 1;
                // Speed is the distance / 10000, but at least 46 in magnitude. A 100 px move
                // (25600) gives 2, which is raised to 46. A 2000 px move (512000) gives 51.
                cameraDx = (cameraGoalX - cameraPosX) / 10000;
                cameraDy = (cameraGoalY - cameraPosY) / 10000;
                if(Math.abs(cameraDx * 100) < 4608)
                    if(dx < 0)
                        cameraDx = -46;
                    else
                        cameraDx = 46;
                if(Math.abs(cameraDy * 100) < 4608)
                    if(dy < 0)
                        cameraDy = -46;
                    else
                        cameraDy = 46;
            } else
            {
                cameraDx = cameraDy = 0;
            }
        return false;
    }

    private static boolean saveGameRecord()
    {
        RecordStore recordStore = null;
        RecordEnumeration recordEnumeration = null;
        try
        {
            // Separate store from the progress record. Only bytes 0..2 are refreshed here, but the
            // whole buffer is written.
            String recordName = String.valueOf(new StringBuffer().append("Gangstar").append('2'));
            recordStore = RecordStore.openRecordStore(recordName, true);
            recordEnumeration = recordStore.enumerateRecords(null, null, false);
            saveBuffer[0] = (byte)musicMode;
            saveBuffer[1] = vibrationSetting;
            saveBuffer[2] = difficulty;
            // Overwrites the first record if one exists, so the store keeps a single record.
            if(recordEnumeration.hasNextElement())
                recordStore.setRecord(recordEnumeration.nextRecordId(), saveBuffer, 0, saveBuffer.length);
            else
                recordStore.addRecord(saveBuffer, 0, saveBuffer.length);
        }
        catch(Exception exception)
        {
            // The finally block still closes the enumeration and store before this returns.
            return false;
        }
        finally
        {
            if(recordEnumeration != null)
            {
                recordEnumeration.reset();
                recordEnumeration.destroy();
            }
            if(recordStore != null)
                try
                {
                    recordStore.closeRecordStore();
                }
                catch(RecordStoreException ignored) { }
            System.gc();
        }
        return true;
    }

    // Writes the progress record when save is true, otherwise reads it back.
    static boolean saveOrLoadRecord(boolean save)
    {
        RecordStore recordStore = null;
        RecordEnumeration recordEnumeration = null;
        try
        {
            // Record layout: [0] musicMode, [1] vibrationSetting, [2] difficulty, [3..6] cashAmount, [7]
            // budgetTier, [8..9] cash, [10] firstUnitHealth, [11..25] unlockBits, [26] aggression,
            // [27] doorMask bits, [31..54] weaponAmmo, [55..57] progress, [58..85] heldGoods,
            // [86..225] businessData, [226..] racketData, then the three offset fields. Multi-byte
            // values are big-endian.
            recordStore = RecordStore.openRecordStore("\ufffd5w\u0273\ufffd-gameloft\ufffd\ufffd\ufffd", true);
            recordEnumeration = recordStore.enumerateRecords(null, null, false);
            if(save)
            {
                saveBuffer[0] = (byte)musicMode;
                saveBuffer[1] = vibrationSetting;
                saveBuffer[2] = difficulty;
                // Cap keeps the value within nine decimal digits.
                if(cashAmount > 999999999)
                    cashAmount = 999999999;
                saveBuffer[3] = (byte)(cashAmount >> 24);
                saveBuffer[4] = (byte)(cashAmount >>> 16);
                saveBuffer[5] = (byte)(cashAmount >>> 8);
                saveBuffer[6] = (byte)cashAmount;
                saveBuffer[7] = budgetTier;
                saveBuffer[8] = (byte)(cash >>> 8);
                saveBuffer[9] = (byte)cash;
                System.arraycopy(firstUnitHealth, 0, saveBuffer, 10, 1);
                System.arraycopy(unlockBits, 0, saveBuffer, 11, 15);
                int cashPart = Math.min(25, cashAmount / 100000);
                int completedCount = 0;
                for(int i = 0; i < 60; i++)
                {
                    // unlockBits packs four 2-bit states per byte, entry 0 in the low bits of byte
                    // 0, so 15 bytes hold 60 entries.
                    int state = ((unlockBits[i / 4] & 255) >> (i % 4 << 1)) & 3;
                    if(state == 2)
                        completedCount++;
                }

                // Entries in state 2 add up to 75 over all 60 entries. For example, cashAmount
                // 1,250,000 gives 12 and 20 such entries give 1500 / 60 = 25, so aggression is 37.
                // The maximum is 25 + 75 = 100.
                int completedPart = completedCount * 75;
                aggression = (byte)(cashPart + completedPart / 60);
                saveBuffer[26] = aggression;
                saveBuffer[27] = 0;
                for(int i = 0; i < 4; i++)
                    saveBuffer[27] |= doorMask[i] << i;

                for(int i = 0; i < 6; i++)
                {
                    saveBuffer[31 + (i << 2)] = (byte)(weaponAmmo[i] >> 24);
                    saveBuffer[31 + (i << 2) + 1] = (byte)(weaponAmmo[i] >>> 16);
                    saveBuffer[31 + (i << 2) + 2] = (byte)(weaponAmmo[i] >>> 8);
                    saveBuffer[31 + (i << 2) + 3] = (byte)weaponAmmo[i];
                }

                saveBuffer[55] = worldIndex;
                saveBuffer[56] = spawnIndex;
                saveBuffer[57] = spawnArea;
                for(int i = 0; i < 14; i++)
                {
                    saveBuffer[58 + (i << 1)] = (byte)(heldGoods[i] >>> 8);
                    saveBuffer[58 + (i << 1) + 1] = (byte)heldGoods[i];
                }

                for(int i = 0; i < 70; i++)
                {
                    saveBuffer[86 + (i << 1)] = (byte)(businessData[i] >>> 8);
                    saveBuffer[86 + (i << 1) + 1] = (byte)businessData[i];
                }

                for(int i = 0; i < 7 * racketStride; i++)
                {
                    saveBuffer[226 + (i << 1)] = (byte)(racketData[i] >>> 8);
                    saveBuffer[226 + (i << 1) + 1] = (byte)racketData[i];
                }

                saveBuffer[insuranceOffset] = (byte)(insurancePaid ? 1 : 0);
                // Play time is stored in whole seconds, so the fractional second is dropped on
                // save.
                int playSeconds = (int)(clockValue / 1000L);
                saveBuffer[playTimeOffset] = (byte)(playSeconds >> 24);
                saveBuffer[playTimeOffset + 1] = (byte)(playSeconds >>> 16);
                saveBuffer[playTimeOffset + 2] = (byte)(playSeconds >>> 8);
                saveBuffer[playTimeOffset + 3] = (byte)playSeconds;
                saveBuffer[flashOffset] = (byte)(flashEnabled ? 1 : 0);
                if(recordEnumeration.hasNextElement())
                {
                    int id = recordEnumeration.nextRecordId();
                    recordStore.setRecord(id, saveBuffer, 0, saveBuffer.length);
                } else
                {
                    recordStore.addRecord(saveBuffer, 0, saveBuffer.length);
                }
            } else
            {
                try
                {
                    // On an empty store nextRecordId throws InvalidRecordIDException, which is
                    // reported as a failed load.
                    int id = recordEnumeration.nextRecordId();
                    byte data[] = recordStore.getRecord(id);
                    // A record of any other length is rejected and no field is changed, so a
                    // layout change must also change recordLength.
                    if(data.length == recordLength)
                    {
                        musicMode = data[0] & 255;
                        vibrationSetting = data[1];
                        difficulty = data[2];
                        cashAmount = ((data[3] & 255) << 24) | ((data[4] & 255) << 16) | ((data[5] & 255) << 8) | data[6] & 255;
                        budgetTier = data[7];
                        cash = (short)(((data[8] & 255) << 8) | data[9] & 255);
                        System.arraycopy(data, 10, firstUnitHealth, 0, 1);
                        System.arraycopy(data, 11, unlockBits, 0, 15);
                        aggression = data[26];
                        for(int i = 0; i < 4; i++)
                            doorMask[i] = (byte)(data[27] >> i & 0x1);

                        for(int i = 0; i < 6; i++)
                            weaponAmmo[i] = ((data[31 + (i << 2)] & 255) << 24) | ((data[31 + (i << 2) + 1] & 255) << 16) | ((data[31 + (i << 2) + 2] & 255) << 8) | data[31 + (i << 2) + 3] & 255;

                        worldIndex = data[55];
                        spawnIndex = data[56];
                        spawnArea = data[57];
                        for(int i = 0; i < 14; i++)
                            heldGoods[i] = (short)(((data[58 + (i << 1)] & 255) << 8) | data[58 + (i << 1) + 1] & 255);

                        for(int i = 0; i < 70; i++)
                            businessData[i] = (short)(((data[86 + (i << 1)] & 255) << 8) | data[86 + (i << 1) + 1] & 255);

                        for(int i = 0; i < 7 * racketStride; i++)
                            racketData[i] = (short)(((data[226 + (i << 1)] & 255) << 8) | data[226 + (i << 1) + 1] & 255);

                        insurancePaid = data[insuranceOffset] > 0;
                        clockValue = (((data[playTimeOffset] & 255) << 24) | ((data[playTimeOffset + 1] & 255) << 16) | ((data[playTimeOffset + 2] & 255) << 8) | (data[playTimeOffset + 3] & 255)) * 1000;
                        flashEnabled = data[flashOffset] != 0;
                        // Entry 0 in state 2 re-enables the cheat flag after a load.
                        if((unlockBits[0] & 3) == 2)
                            canContinue = true;
                    }
                    else
                    {
                        boolean flag = false;
                        return flag;
                    }
                }
                catch(InvalidRecordIDException noRecord)
                {
                    recordEnumeration.reset();
                    return false;
                }
            }
        }
        catch(RecordStoreException e)
        {
            boolean result = false;
            return result;
        }
        finally
        {
            if(recordEnumeration != null)
            {
                recordEnumeration.reset();
                recordEnumeration.destroy();
            }
            if(recordStore != null)
                try
                {
                    recordStore.closeRecordStore();
                }
                catch(RecordStoreException ignored) { }
            System.gc();
        }
        return true;
    }

    static void resetGame()
    {
        resetGameData();
    }

    private static void resetGameData()
    {
        gameOver = false;
        clockValue = 0L;

        insurancePaid = false;
        hintFrames = 0;
        cashAmount = 20;
        budgetTier = 0;
        // Starting cash depends on whether an SMS purchase failed.
        cash = (short)(SmsPurchase.buyAfterTimeout ? 300 : 100);
        for(int i = 0; i < unlockBits.length; i++)
            unlockBits[i] = 0;

        // Entry 0 starts in state 1.
        unlockBits[0] = 1;
        for(int i = 0; i < 14; i++)
            heldGoods[i] = 0;

        for(int i = 0; i < 4; i++)
            doorMask[i] = 0;

        for(int i = 0; i < 6; i++)
            weaponAmmo[i] = 0;

        for(int i = 0; i < 70; i++)
            businessData[i] = 0;

        for(int i = 0; i < 7 * racketStride; i++)
            racketData[i] = 0;

        clearUnitList();
        updateFirstUnitHealth();

        // Set after weaponAmmo is zeroed. Moving the clearing loop below this would lose it.
        weaponAmmo[0] = -1;
        worldIndex = 0;
        spawnArea = 49;
        spawnIndex = 0;
        activeMission = -1;
        lastMessage = "";
        flashEnabled = false;
        canContinue = false;
        // The fresh state is written at once, replacing any saved progress.
        saveOrLoadRecord(true);
        SmsPurchase.purchaseEnabled = false;
        SmsPurchase.ReadRS(true);
    }

    /**
     * Called on every scene change once painting has begun. The next scene starts from the whole
     * screen as its clip; the screen itself is kept, as the pause menu darkens the last frame.
     */
    static void resetHud() {
        graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
    }

    /**
     * Puts the view back on the player, with the player at (120, 134.5) px of the 240x269 view,
     * and redraws the whole tile buffer.
     */
    private static void resetView() {
        setCameraPosition(player.posX - 30720, player.posY - 34432);
    }

    /** No colour in the game is chosen by world or scheme, so there is nothing to select. */
    private static void setColorScheme(int scheme) {
    }

    /**
     * Starts play at the end of loading. fullReset is true for a fresh start, which also clears the
     * wanted level and the missions. Nothing stores a vehicle before the first spawn, so the
     * player starts on foot.
     */
    private static void startLevel(boolean fullReset) {
        vehicleIndex = -1;
        spawnPlayer(fullReset);
    }

    /** Restarts play in the loaded world after the purchase screen: level and stage as in loading. */
    static void startLevel(int level, int stage) {
        worldIndex = (byte) level;
        returnState = (byte) stage;
        startLevel(false);
    }

    /** Stops the music and drops what loadStage loaded that the exit code does not drop itself. */
    private static void releaseStage() {
        stopMusic();
        songData = null;
        menuFont = null;
        buttonSprites = null;
        extraSprites = null;
    }

    /** Drops queued music, so nothing starts while the sound clips are unloaded. */
    private static void releaseSounds() {
        pendingSong = -1;
        queuedTrack = -1;
    }

    /** Closes the in-game prompts: the yes/no offer, the exit menu and the exit prompt. */
    private static void clearMenus() {
        alertShown = false;
        bossAlive = false;
        shopMode = -1;
    }

    /**
     * A player taken in a vehicle respawns on foot: the figure kept aside when the vehicle was
     * entered becomes the player again, and the vehicle stays where it is.
     */
    private static void prepareRespawn() {
        if (savedPlayer != null) {
            player = savedPlayer;
            // It left its draw bucket when it got in; it goes back, so the spawn's reset finds it.
            player.attributes[9] = insertBucket(player.attributes[10], player);
        }
    }

    /** Frees every shot and hit effect, as loading does, so a spawn starts without them. */
    private static void rebuildLevel() {
        for (int i = 0; i < shotSlots.length; i += 6) {
            shotSlots[i] = -1;
            shotSlots[i + 1] = -1;
            shotShooters[i / 6] = null;
        }
        for (int i = 0; i < effectSlots.length; i += 4) {
            effectSlots[i] = -1;
        }
    }

    /** The spawn moved to another area: the whole tile buffer is redrawn there. */
    private static void reloadArea(boolean redraw) {
        if (redraw) {
            lastTileX = -1;
            lastTileY = -1;
        }
    }

    private static void refreshHud() {
        refreshHud(false);
    }

    /** moneyOnly marks just the money area; otherwise the whole HUD is redrawn. */
    private static void refreshHud(boolean moneyOnly) {
        if (moneyOnly) {
            dirtyFlags |= 1;
        } else {
            dirtyFlags |= 0xff;
        }
    }

    /** Redraws the whole tile buffer around the new spawn. */
    private static void refreshMap() {
        lastTileX = -1;
        lastTileY = -1;
    }

    /** Drops the pending race offer and the map marker of the mission that was running. */
    private static void resetMissions() {
        alertShown = false;
        hintPoint = -1;
        hintRoom = -1;
    }

    /** Opcode 72 hides the mission bar; after any result it shows again for the next mission. */
    private static void resetPanels() {
        progressVisible = true;
    }

    /** Pedestrians allowed at once (list 2); a mission lowers it, clearMissionState restores 6. */
    private static void setPedestrianCap(int pedestrians) {
        pedestrianCap = pedestrians;
    }

    /** Vehicles allowed at once (list 3); a mission lowers it, clearMissionState restores 4. */
    private static void setVehicleCap(int vehicles) {
        vehicleCap = vehicles;
    }

    /** Advances the animations of the in-game HUD icons and of the mission markers. */
    private static void updateEffects() {
        hudIcon.advance();
        hudWidget.advance();
        particleSprite.advance();
    }

    /**
     * Whether the soft keys of play may act: the same state in which the pause button is shown
     * and works. A pause by the left soft key leaves it, so the right one is then skipped.
     */
    private static boolean canAct() {
        return !soundOn && pauseButtonVisible && !cutsceneActive && missionResult == 0 && message == "" && !playerWasted && !playerBusted;
    }

    /**
     * The soft key of play: the left one (text 46, the pause menu's title). A tap on it is fed in
     * as key -21, slot 14.
     */
    private static void updateSoftKeys() {
        if (canAct()) {
            drawSoftKeys(-1, -1, 46);
        }
    }

    /** The left soft key (slot 14) pauses, as the pause button does. */
    private static void handleLeftSoftKey(boolean pause) {
        if (pause && keyStates[14] < 0) {
            setScene(9);
            soundOn = true;
        }
    }

    /**
     * The right soft key (slot 13) has no job in play, which draws no label for it: the yes/no
     * offer over play reads slot 13 itself.
     */
    private static void handleRightSoftKey(boolean enabled) {
    }

    /**
     * The purchase screens paint the whole screen, so the scene they return to, play or the shop,
     * repaints all of its parts: the eight low dirty bits of play and bits 16 to 19 of the shop.
     */
    static void prepareScreen() {
        dirtyFlags |= 983295;
    }

    /**
     * Draws the last game frame again under the pause menu's darkening. soundOn is set, so
     * updateAndPaint only draws. The tile buffer is redrawn first, as the city map draws into it.
     */
    private static void prepareFullRedraw() {
        redrawView();
        updateAndPaint();
    }

    /**
     * The inverse of entering a vehicle: the figure kept aside becomes the player again, beside
     * the vehicle and back in its draw bucket, and the vehicle stays where it is. Event 2 tells
     * the script and the followers while player is still the vehicle.
     */
    private static void exitVehicle() {
        Actor vehicle = player;
        handleActorEvent(vehicle, 2);
        // The figure steps out across the vehicle's heading, as the race spawn places a
        // vehicle beside another one: x takes the sign of the heading's y, and y that of its x.
        // It stands clear of the vehicle's box, or the vehicle would block its first step.
        int side = Math.max(vehicle.stats[4], vehicle.stats[5]) + Math.max(savedPlayer.stats[4], savedPlayer.stats[5]);
        int headingX = Actor.directionVectors[vehicle.attributes[1] << 1];
        int headingY = Actor.directionVectors[(vehicle.attributes[1] << 1) + 1];
        player = savedPlayer;
        savedPlayer = null;
        player.posX = vehicle.posX + (headingY > 0 ? side : headingY == 0 ? 0 : -side);
        player.posY = vehicle.posY + (headingX > 0 ? side : headingX == 0 ? 0 : -side);
        player.attributes[9] = insertBucket(player.attributes[10], player);
        onFoot = true;
        cameraTarget = player;
        // The middle panel and the weapon panel change back from the vehicle's.
        dirtyFlags |= 6;
    }

    /**
     * The camera follows the aimed actor (updateCameraTarget keeps following while flag 8 is set);
     * on foot the camera never lets the player leave the view.
     */
    private static void aimAt(Actor actor) {
        cameraTarget = actor;
    }

    private static void clearAim() {
        cameraTarget = player;
    }

    /** Puts weapon 5 away: back to slot 0, where cycleSlot falls back too. */
    private static void clearWeapon() {
        player.flags &= ~8;
        player.attributes[3] = 0;
        dirtyFlags |= 4;
    }

    /** Class 3 is the solid one: it is what cellFlag gives for anything outside the map. */
    static boolean isSolid(int x, int y) {
        return cellFlag(x, y) == 3;
    }

    /** True when a corner of the actor's box stands on a solid cell. */
    private static boolean isBlocked(Actor actor) {
        int left = actor.posX - actor.stats[2];
        int top = actor.posY - actor.stats[3];
        int right = left + actor.stats[4];
        int bottom = top + actor.stats[5];
        return isSolid(left, top) || isSolid(right, top) || isSolid(left, bottom) || isSolid(right, bottom);
    }

    /** Uses up the insurance, so that the payment's own addMoney does not pay it again. */
    private static void useInsurance() {
        insurancePaid = false;
    }
}
