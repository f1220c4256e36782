import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameEngine extends Canvas implements Runnable {
	static int scale = 100;
	/**
	 * Computed once at class load with scale 100: 196608 / 200 = 983 in integer division. A later
	 * change to scale leaves it unchanged.
	 */
	static final int maxSpeedScale = 196608 / (scale << 1);
	private static int[] wordTable;
	/**
	 * Also fixed at class load: 65536 / 200 = 327.
	 */
	static final int unitScale = 65536 / (scale << 1);
	private static byte[] byteTable;
	private static int[] intTable;
	private static byte[] frameBytes;
	private static byte[] moduleBytes;
	private static byte[] flagBytes;
	private static byte[] typeBytes;
	private static int[] indexTable;
	static byte[] sharedBytes;
	private static byte[] stateBytes;
	static short[] shortTable;
	private static short[] widthTable;
	static short[] heightTable;
	static short[] posXTable;
	private static short[] posYTable;
	static short[] frameTable;
	static short[] moduleTable;
	private static short[] clipTable;
	private static short[] sizeTable;
	private static short[] linkTable;
	private static byte[] kindBytes;
	private static int[] colorTable;
	private static byte[] modeBytes;
	private static short[] startTable;
	private static short[] endTable;
	private static byte[] layerBytes;
	private static byte[] styleBytes;
	private static short[] valueTable;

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

	private static int resourceIndexAlt;

	private static Random rng;

	private static int[] randomTable;

	private static short textEntryCount;

	private static byte[] textBuffer;

	private static short[] textOffsetTable;

	private static int loadedTextBank;

	private static int musicMode;

	private static byte[][] songData;

	private static int currentSong;

	private static byte[] songPriority = {
			0, 2, 1, 1, 1, 3, 3
	};

	private static String[] mimeTypes = {
			"audio/x-tone-seq",
			"audio/x-wav",
			"audio/midi",
			"audio/amr"
	};

	private static Player player2;

	private static int pendingSong = -1;
	private static int pendingAction = -1;

	static int gameState;
	static int lastKey;
	private static int nextState;
	private static byte loadIndex;
	private static int menuCursor;
	private static boolean gameOver = false;
	private static String statusText;
	static boolean musicOn = true;
	static boolean sfxOn = true;
	private static String titleText;
	private static SpriteSheet introSprites;
	private static AnimationPlayer introScreen;
	private static SpriteSheet mainSprites;
	private static Image backgroundImage;
	private static Graphics bufferGraphics;
	private static boolean cheatUnlocked;
	private static int optionBase, optionCount;
	private static int frameCounter;
	private static Image logoImage;
	private static int[] logoPixels;
	private static int[] dimBuffer;
	private static int[] litBuffer;
	private static int buttonWidth, buttonHeight;
	private static int introCounter = 0;
	private static Image splashImage = null;
	private static int cursorRow = 0, scrollOffset2 = 0, visibleCount = 3;
	private static int pageIndex, baseX, mapOffsetY;
	private static byte saveVersion = 1;
	private static String debugMessage;
	static Graphics graphics = null;
	/**
	 * Snapshot of keyHeld taken on each press, one slot per key index (15 slots).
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
	private static long clockMillis;
	private boolean running_v2 = false;
	static long frameCounter3 = 0;
	static long frameStart = 0;

	private static long clockValue = 0;
	private static long lockValue = 0;
	private static boolean autoAdvance = true;

	private static int scrollOffset = 0, animTick = 0;

	static int[][] levelTables;

	static int[][] hitBoxes2;

	private static short[][] mapLayer2;
	private static short[][] mapLayer3;

	static short[][] animFrames3;
	private static short[][] crateSlots;
	private static short[][] enemySlots;
	private static short[][] coinSlots;
	static short[][] animDurations;

	static short[][] animCounts;
	private static short[][] levelData;
	private static short[][] decorSheet;
	static byte[][] byteTables;
	static byte[][] altTable;
	private static byte[] charTable;
	private static int[] levelCounts = {
			18, 18
	};
	private static String[] resourcePaths = {
			"/d", "/i", "/j", "/k", "/l", "/m", "/p"
	};
	private static byte[] bankA;
	private static byte[][] bankB;
	private static boolean[] bankFlags;
	private static byte[][] bankC;
	static int levelCount;
	static short[][] choiceTables;
	private static int levelOffset;
	static byte[] collisionBits;
	private static int progressValue = -1;
	static boolean canAct;
	static SpriteSheet[] spriteSheets = new SpriteSheet[27];
	static int killCount;
	static int spawnCount;
	private static int chaseTimer;
	static int waveCount;
	private static int comboTimer;
	static boolean paused;
	static int offsetX, offsetY;
	private static int frameCounter2, flashTimer = 0, hintCount;
	private static long flashStart = 0;
	private static boolean introShowing = false;

	public static boolean soundOn = false;

	private static boolean exitPending = false;

	public static boolean paused2 = false;

	private static Graphics savedGfx;
	private static boolean busy2 = false;
	private static int hudX, hudY;
	private static int itemCount;
	private static boolean[] disabledFlags;

	private static int[] menuSequence = {
			11, 4, 10, 8
	};

	private static int[] itemLimit = {
			1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 12
	};
	static Actor player = null;
	static Actor target = null;
	static byte worldIndex, direction, tier, rank, band, grade;
	static short itemPower;
	static final int[] stats = new int[6];
	static short cash;
	static int healthValue;

	static Actor buttonX;
	static Actor buttonY;

	static Actor bottomPanel;

	static Actor extraButton;

	private static Actor cursor = new Actor();

	static int lastCount, gameMode, nearestDistance2, targetDistance;
	private static int comboTimer2, ammo;
	static int comboMeter;
	private static byte budgetTier;
	private static byte aggression;
	static boolean alive, busy, animating, controlEnabled, fallen, alertShown, bossAlive;
	private static byte difficulty = 1;
	static int screenOffsetY;
	private static int lastMapId = -1;
	private static long lastInputTime;
	private static int[] offsetsX = {
			0, 0, 240, 0, 0, 269, 240, 269
	};
	static final int[] colors = new int[4];
	private static int[] prevTiles = new int[4];
	static final int[] cityData = new int[4];
	private static int pendingClickY, pendingClickX;
	private static byte[] keyMap = new byte[15];
	private static int cueCode = -1;
	private static int pendingCount;
	private static AnimationPlayer cursorIcon;
	private static AnimationPlayer uiWidget;
	private static AnimationPlayer particleSprite;
	static SpriteSheet backdrop;
	static SpriteSheet buildingSprites;
	static SpriteSheet font;
	static SpriteSheet buttonSprites;
	private static SpriteSheet extraSprites;
	private static String[] labels = new String[5];
	private static int[] labelFlags = new int[5];
	private static int labelCount = 0;
	private static int labelTicks = 0;
	public static int currentCity;
	private static boolean listDirty;
	private static short[] listItems;
	private static int[] listValues;
	private static short[] sortedItems;
	private static int[] sortedValues;
	public static int labelY = 320;

	public static boolean endingPending = false;
	private static long eventTime;

	private static int eventPhase;
	private static int curtain;
	private static int scrollOffset3 = 0;
	private static boolean scrollable = false;

	private static int actionIndex, actionAmount, focusPane;
	private static int actionDelay;
	private static int actionTarget, actionCost, actionResult;
	private static String actionText;
	private static long actionTime;
	static short[] shopItems;
	private static short entityTable[][];
	private static short[] entityIds;
	private static short[] entityCounts;
	private static boolean entityDirty;
	private static short[] entityOrder;
	static final short[] recordValues = new short[70];
	private static byte[] recordFlags;

	private static short levelGrid[][] =
			new short[8][14];
	private static short gridCells[] = new short[14];
	private static int idOffset = 0, levelOffset2 = 1, countOffset = 2, nameOffset = 3, valueOffset = 4, attrOffset = 5;
	private static int stride = 6;
	private static boolean panelOpen, panelLocked;

	/**
	 * Seven records of stride shorts each, 7 * 6 = 42, with fields at idOffset through attrOffset.
	 */
	private static short bucketData[] = new short[7 * stride];

	private static int rowHeight = 26, labelWidth = 63, panelHeight = 62;
	/**
	 * 120 - 63 - 1 = 56.
	 */
	private static int panelX = 120 - labelWidth - 1, panelRowH = 14, panelY = 14 + 4;
	private static int labelY2 = 320 - panelRowH + 4;
	private static short[][] tileLayers;
	private static short[][] objectLayers;
	private static short[][] pathLayers;
	private static short[][] triggerLayers;
	static int activeSlot = -1;

	private static int aimMode;
	private static int targetX;
	private static int targetY;
	private static int cursorW;
	private static int cursorH;
	private static int cursorDirection;
	private static int cursorSpeed;
	private static short playerFlags;
	private static int prevCursorX, prevCursorY, prevCursorW, prevCursorH;
	static boolean cutsceneActive, autoPlay, compact;
	private static int startIndex;
	private static byte minPhase, alarmLevel, bombCount;
	static final byte dirBytes[] = new byte[4];

	static final Actor slotActors[] = new Actor[4];
	static int countdown;
	private static int activeIndex;
	private static String castLabel;
	private static int castMax;
	private static boolean hudVisible = true;
	private static int facingAngle;
	private static Actor activeNpc;
	private static int grabTimer;
	static int battleState;

	static final Actor actors[] = new Actor[1];
	private static byte firstUnitHealth[] = new byte[1];
	static String message;
	private static String dialogue;
	private static int dialogIndex, focusX = -1, focusY = -1;
	private static String dialogText = "";
	private static String choiceA = "";
	private static String choiceB = "";
	private static String choiceC = "";
	private static int choiceTarget;
	private static boolean choiceVisible = true;
	private static int currentCalId, choiceCount, choiceCursor;
	private static final byte unlockBits[] = new byte[15];
	private static final byte doorMask[] = new byte[4];
	private static int lastLevel = -1;
	static int cameraX;
	static int cameraY;
	private static int iconWidth;
	private static int iconHeight;
	private static int scrollX;
	private static int scrollY;
	private static int viewPosX;
	private static int viewPosY;
	private static int viewSizeX;
	private static int viewHeight;
	private static int viewSizeY;
	private static int viewLeft;
	private static byte zoomStart;
	private static byte zoomEnd;
	private static byte zoomSpeed;
	private static short zoomPixels;
	private static short zoomPixelsEnd;
	private static boolean hasBoss;
	private static Image minimapImage;
	private static Actor pointedUnit;

	private static int[] pixelSample = new int[1];

	private static final Actor spriteSlots[] = new Actor[48];
	private static int poolSize;
	static final Actor objectLists[] = new Actor[5];
	private static int listSizes[] = new int[5];

	private static int spawnTotals[] = new int[2];

	private static int spawnTimer;
	private static int respawnTimer = 0;
	private static int packTimer = 0;

	private static int scrollTimer = 0;
	private static int framesLeft;
	public static int animFrame;

	private static int bonusMask;

	private static int gridCount;
	private static short spawnTable[];
	private static int gcCounter = 0;
	private static int roundCounter = 0;
	/**
	 * Six ints for each of the 8 * 2 = 16 hitTargets entries, 96 in all.
	 */
	private static final int hitBoxes[] = new int[6 * 8 * 2];
	private static final Actor hitTargets[] = new Actor[8 * 2];
	private static final int hitFlags[] = new int[4 * 4 * 4];
	private static SpriteSheet animPlayer;
	private static byte[] animFrames2;
	private static byte[] imageBytes;
	private static byte[] maskBytes;
	private static int imageCols;
	private static int imageRows;
	private static int imageCells;
	static int cellWidth;
	static int cellHeight;
	static byte[] cellBuffer;

	static int mapWidth;
	private static int mapHeight;

	static int mapIndex;
	private static int mapLayers;
	private static int mapPixelWidth;
	private static int mapHeight2;
	private static int menuStates[];

	private static int linkCount;
	private static int linkNext[];
	private static Actor linkTargets[];
	private static Image tileImage;
	static Graphics offscreen;
	private static int lastMouseX;
	private static int lastMouseY;
	private static int lastHover;
	private static int hoverIndex;

	private static int frameLimit = 1, doneFrame = 1;
	private static int offsetTable[];

	private static int clipLeft = 0x00;
	private static int clipTop = 0x12;

	private static int clipWidth = 0x00f0;
	private static int clipHeight = 0x010d;
	private static int cellWidth2, cellHeight2;

	private static int cameraBounds[] = new int[4];
	static int scrollBaseX;
	static int scrollBaseY;
	static int cameraX2;
	static int cameraY2;
	private static int cameraX4;
	private static int cameraY4;
	private static int cameraDx;
	private static int cameraDy;
	private static byte cameraPhase;

	public static byte currentSound = -1;
	private static int pathIndex = -1;
	private static int effectTarget = -1;
	private static int pathWait;
	static Actor cameraTarget;

	/**
	 * 226 bytes come first, then (7 * 6) << 1 = 84 bytes, two per bucketData short, so the
	 * tutorial byte sits at 310.
	 */
	private static int tutorialOffset = 226 + ((7 * stride) << 1);
	/**
	 * Play time takes the four bytes 311 to 314, so the bonus byte is at 315.
	 */
	private static int playTimeOffset = tutorialOffset + 1;
	private static int bonusOffset = playTimeOffset + 4;
	/**
	 * 316 bytes in all, and saveBuffer is sized from this.
	 */
	private static int recordLength = bonusOffset + 1;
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
		pointerX = x + 5;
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
		byte c = keyToIndex(keyCode);
		// Repeats of an already held key are ignored.
		if (keyHeld[c] > 0) {
			return;
		}
		// A release not yet snapshotted is dropped so the new press starts again from 1.
		if (keyHeld[c] < 0) {
			keyHeld[c] = 0;
		}
		// The cap at 126 keeps the counter inside byte range.
		if (keyHeld[c] < 126) {
			keyHeld[c]++;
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
		byte c = keyToIndex(keyCode);
		// Negating keeps the held count while marking the release for the next snapshot.
		if (keyHeld[c] > 0) {
			keyHeld[c] = (byte) -keyHeld[c];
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
			resourceIndexAlt = 0;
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
		// resourceIndexAlt is the entry the stream sits at the start of. The fast path assumes the
		// previous entry was read to its exact end.
		try {
			if (resourceIndexAlt == entry) {
				resourceIndexAlt = entry + 1;
				return;
			}
			// A stream cannot go backwards, so it is reopened and positioned at the first entry's
			// data.
			if (resourceIndexAlt > entry) {
				resourceStream = resourceName.getClass().getResourceAsStream(resourceName);
				resourceIndexAlt = 0;
				// skip may move fewer bytes than asked, hence the loop.
				for (int remaining = resourceIndex[0]; remaining > 0; remaining -= resourceStream.skip(remaining)) {
				}
			}
			int delta = resourceIndex[entry] - resourceIndex[resourceIndexAlt];
			if (delta > 0) {
				// Skips from the current entry's start to the wanted one.
				for (int remaining = delta; remaining > 0; remaining -= resourceStream.skip(remaining)) {
				}
			}
			resourceIndexAlt = entry + 1;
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
		if (entry >= 0 && entry < resourceCount) {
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
		seekEntry(2);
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
		return randomTable[angle & 0xff];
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
		for (short szBuf = 0; szBuf < textBuffer.length; szBuf++) {
			if (textBuffer[szBuf] == 0) {
				textOffsetTable[++tableIdx] = szBuf;
			}
		}
		// The final slot marks the buffer end.
		textOffsetTable[textEntryCount + 1] = (short) textBuffer.length;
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
		String sRet = null;
		try {
			sRet = new String(textBuffer, startPos, sLen, "utf-8");
		} catch (Exception e) {
			sRet = "123";
		}
		return sRet;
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
}
