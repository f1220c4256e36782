/*
 * Calls the game's own methods and fields by name through Game to check low-level rules: the
 * resource pack reader and text bank, key and pointer state, direction and root math, the random
 * range, the save record layout, the sprite sheet loader, glyph outlines, the camera bias and the
 * scope's hit test. Each test sets the fields it needs, calls one method and reads the result
 * back. The game stays paused for the whole class, and end shows it again before exit.
 */
package tests;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The rules the jobs rest on, called in the game's own classes. The game is started and then
 * hidden (hideNotify), so its thread runs no frames while a test calls into it.
 */
public class RulesTest {
	static Game g;

	@BeforeClass
	public static void start() throws Exception {
		g = Game.start("memory");
		g.await(3);
		g.call("hideNotify");
		// Gives a frame already under way time to end before any test touches the game's fields.
		Thread.sleep(200);
	}

	@AfterClass
	public static void end() throws Exception {
		g.call("showNotify");
		g.exit();
	}

	@Test
	public void packReaderFindsEntriesForwardAndBackAndRefusesOthers() throws Exception {
		// Four offsets give three entries, the last offset being the end; entry 0 is empty, and
		// reading it after entry 2 makes the reader reopen the stream, after which entry 2 must
		// read back byte for byte.
		g.call("openResource", "/o");
		assertEquals("entries plus the end offset", 4, g.i("resourceCount"));
		byte[] bank = (byte[]) g.call("readEntryBytes", 2);
		assertTrue(new String(bank, "UTF-8").startsWith("T0\0T1\0"));
		assertEquals("a stream read backwards is reopened", 0, ((byte[]) g.call("readEntryBytes", 0)).length);
		assertArrayEquals(bank, (byte[]) g.call("readEntryBytes", 2));
		assertNull(g.call("readEntryBytes", -1));
		assertNull(g.call("readEntryBytes", 4));
		assertNull("the last offset ends the entries", g.call("readEntryBytes", 3));
		g.call("closeResource");
		g.call("openResource", "/e");
		// Entry 1 of /e must give the same row count whether it is read as shorts or as ints.
		assertEquals("an int matrix is read from the entry asked", ((short[][]) g.call("readShortMatrix", 1)).length,
				((int[][]) g.call("readIntMatrix", 1)).length);
		g.call("closeResource");
		g.call("openResource", "/c");
		short[] hash = (short[]) g.call("readShortArray", 5);
		assertArrayEquals("the glyph hash, after the length-prefixed entries", new short[] {1, 32, 1}, hash);
		g.call("closeResource");
	}

	@Test
	public void textBankSplitsOnNulsAndAnswersEmptyOutOfRange() throws Exception {
		// Strings are split on NUL, so with 486 strings T0 to T485 index 486 is the empty tail
		// after the final NUL, and -1 or 100000 give "" instead of throwing.
		assertEquals("T0", g.call("getText", 0));
		assertEquals("T34", g.call("getText", 34));
		assertEquals("T485", g.call("getText", 485));
		assertEquals("the last string, after the last NUL", "", g.call("getText", 486));
		assertEquals("", g.call("getText", -1));
		assertEquals("", g.call("getText", 100000));
	}

	@Test
	public void keySlotsCountHoldsAndShowAReleaseOnce() throws Exception {
		// Pairs of a raw key code and its slot: the digit codes 48 to 57 fill slots 1 to 10, 35
		// and 42 take 12 and 11, and -6, -7 and 65 get slot 0.
		int[][] slots = {{-1, 3}, {-2, 9}, {-3, 5}, {-4, 7}, {-5, 6}, {35, 12}, {42, 11}, {48, 1}, {49, 2},
				{50, 3}, {51, 4}, {52, 5}, {53, 6}, {54, 7}, {55, 8}, {56, 9}, {57, 10}, {-22, 13},
				{-21, 14}, {-6, 0}, {-7, 0}, {65, 0}};
		for (int[] s : slots) {
			assertEquals("key " + s[0], s[1], ((Number) g.call("keyToIndex", s[0])).intValue());
		}
		// keyStates is the live array, so each call shows at once; every pressKey also advances
		// the other slots as a frame would: a held key's count rises (53 goes 1, then 2 when 50 is
		// pressed), a released key shows its count negated once (-3) and is then cleared, and slot
		// 14, from -21, goes 1, -2, 0 without any release call.
		byte[] states = (byte[]) g.get("keyStates");
		g.call("pressKey", 53);
		assertEquals(1, states[6]);
		g.call("pressKey", 53);
		assertEquals("a press while held is ignored", 1, states[6]);
		g.call("pressKey", 50);
		assertEquals(2, states[6]);
		assertEquals(1, states[3]);
		g.call("releaseKey", 53);
		g.call("pressKey", -21);
		assertEquals("a release shows its negative count", -3, states[6]);
		assertEquals(1, states[14]);
		g.call("releaseKey", 50);
		g.call("pressKey", 48);
		assertEquals("then clears", 0, states[6]);
		assertEquals("a soft key is released after one frame", -2, states[14]);
		g.call("pressKey", 49);
		assertEquals(0, states[14]);
		g.call("clearKeys");
		for (byte b : states) assertEquals(0, b);
	}

	@Test
	public void pointerHitTestsUseStrictEdgesAndATapIsClaimedOnce() throws Exception {
		// isPointerInside needs the point strictly between both edges, so with the press at (50,
		// 60) a box whose left edge is 50 or whose bottom edge is 60 misses; isPointerWithin
		// counts its edges, so a 0x0 box at the point hits.
		g.call("pointerPressed", 50, 60);
		assertEquals(true, g.call("isPointerInside", 49, 59, 51, 61));
		assertEquals("edges miss", false, g.call("isPointerInside", 50, 59, 51, 61));
		assertEquals(false, g.call("isPointerInside", 49, 59, 51, 60));
		assertEquals("sized boxes take their edges", true, g.call("isPointerWithin", 50, 60, 0, 0));
		// consumePointerInside answers only after a release: false while the pointer is held, then
		// true once for a box that contains the release point, and false after that or after
		// setScene.
		assertEquals(false, g.call("consumePointerInside", 0, 0, 240, 320));
		g.call("pointerReleased", 50, 60);
		assertEquals("released: no longer held", false, g.call("isPointerInside", 0, 0, 240, 320));
		assertEquals(false, g.call("consumePointerInside", 60, 0, 240, 320));
		assertEquals(true, g.call("consumePointerInside", 0, 0, 240, 320));
		assertEquals("claimed once", false, g.call("consumePointerInside", 0, 0, 240, 320));
		g.call("pointerReleased", 10, 10);
		g.call("setScene", 3);
		assertEquals("a scene change drops the touch", false, g.call("consumePointerInside", 0, 0, 240, 320));
	}

	@Test
	public void directionsRootsAndRandomRanges() throws Exception {
		// Twelve directions 30 degrees apart: 0 is +x, 3 is -y, 6 is -x and 9 is +y, counting
		// counter-clockwise with y pointing down; the edge near 15 degrees falls between dy/dx of
		// 0.27 and 0.29, and a zero vector gives 4.
		int[][] dirs = {{100, 0, 0}, {-100, 0, 6}, {0, 100, 9}, {0, -100, 3}, {100, 27, 0}, {100, 29, 11},
				{100, -29, 1}, {-100, 29, 7}, {-100, -29, 5}, {29, 100, 10}, {29, -100, 2}, {-29, 100, 8},
				{-29, -100, 4}, {0, 0, 4}};
		for (int[] d : dirs) {
			assertEquals(d[0] + "," + d[1], d[2], ((Number) g.call("directionOf", d[0], d[1])).intValue());
		}
		// isqrt floors the root (10 gives 3, 65535 gives 255), reaches 46340 for Integer.MAX_VALUE
		// without overflow, and gives 0 for negatives.
		int[][] roots = {{0, 0}, {1, 1}, {3, 1}, {4, 2}, {10, 3}, {65536, 256}, {65535, 255},
				{Integer.MAX_VALUE, 46340}, {-5, 0}};
		for (int[] r : roots) {
			assertEquals("isqrt " + r[0], r[1], ((Number) g.call("isqrt", r[0])).intValue());
		}
		// randomRange(lo, hi) draws from [lo, hi) and gives lo when lo equals hi; 400 draws from 3
		// to 7 must hit all four values, and a negative lower bound must also work.
		assertEquals(5, g.call("randomRange", 5, 5));
		boolean[] seen = new boolean[4];
		for (int i = 0; i < 400; i++) {
			int v = (Integer) g.call("randomRange", 3, 7);
			assertTrue("in [3,7): " + v, v >= 3 && v < 7);
			seen[v - 3] = true;
		}
		for (boolean s : seen) assertTrue(s);
		for (int i = 0; i < 100; i++) {
			int v = (Integer) g.call("randomRange", -10, 11);
			assertTrue(v >= -10 && v < 11);
		}
	}

	static byte[] record() throws Exception {
		return MenuTest.progressRecord();
	}

	/**
	 * Big-endian 32-bit read; & 255 drops each byte's sign extension, so the bytes 00 12 D6 87
	 * give 1234567.
	 */
	static int be32(byte[] r, int at) {
		return ((r[at] & 255) << 24) | ((r[at + 1] & 255) << 16) | ((r[at + 2] & 255) << 8) | (r[at + 3] & 255);
	}

	@Test
	public void saveRecordLayoutRoundTripsAndRejectsOtherLengths() throws Exception {
		// Each field is set, saved, and found at its offset: unlockBits[0] and [14] at bytes 11
		// and 25 (so the block starts at 11), weaponAmmo[2] as the third int from byte 31,
		// businessData[69] as the short at 224, and the short set as cash in bytes 8 and 9.
		g.set("cashAmount", 1234567);
		g.set("cash", (short) 300);
		g.set("vibrationSetting", (byte) 0);
		((byte[]) g.get("unlockBits"))[0] = 2;
		((byte[]) g.get("unlockBits"))[14] = (byte) 0xc0;
		((int[]) g.get("weaponAmmo"))[2] = 0x40003;
		((short[]) g.get("businessData"))[69] = -2;
		assertEquals(true, g.call("saveOrLoadRecord", true));
		byte[] r = record();
		assertEquals("length", g.i("recordLength"), r.length);
		assertEquals(0, r[1]);
		assertEquals(1234567, be32(r, 3));
		assertEquals(300, ((r[8] & 255) << 8) | (r[9] & 255));
		assertEquals(2, r[11]);
		assertEquals((byte) 0xc0, r[25]);
		assertEquals("aggression: $1.2M gives 12, one mission done 75/60", 12 + 1, r[26]);
		assertEquals(0x40003, be32(r, 31 + 8));
		assertEquals(-2, (short) (((r[224] & 255) << 8) | (r[225] & 255)));

		g.set("cashAmount", 5);
		((int[]) g.get("weaponAmmo"))[2] = 0;
		g.set("canContinue", false);
		// Loading overwrites the fields changed after the save, and canContinue is set again from
		// the saved unlock byte 2.
		assertEquals(true, g.call("saveOrLoadRecord", false));
		assertEquals(1234567, g.i("cashAmount"));
		assertEquals(0x40003, g.at("weaponAmmo", 2));
		assertTrue("mission 0 done marks a save to continue", g.b("canContinue"));

		g.set("cashAmount", 2000000000);
		g.call("saveOrLoadRecord", true);
		assertEquals("money is capped", 999999999, be32(record(), 3));

		// Overwrites the record with 10 bytes; since only a record of recordLength bytes is
		// loaded, the load returns false and cashAmount keeps 77.
		RecordStore rs = RecordStore.openRecordStore("\ufffd5w\u0273\ufffd-gameloft\ufffd\ufffd\ufffd", false);
		rs.setRecord(rs.enumerateRecords(null, null, false).nextRecordId(), new byte[10], 0, 10);
		rs.closeRecordStore();
		g.set("cashAmount", 77);
		assertEquals(false, g.call("saveOrLoadRecord", false));
		assertEquals("a record of another length is ignored", 77, g.i("cashAmount"));
	}

	@Test
	public void newGameDataWipesProgressAndSavesIt() throws Exception {
		g.set("cashAmount", 5000);
		((byte[]) g.get("unlockBits"))[0] = 2;
		// resetGameData also saves, so the record itself shows money 20, health 100, unlock byte 1
		// and -1 as the first int at 31, and canContinue is cleared.
		g.call("resetGameData");
		byte[] r = record();
		assertEquals(20, be32(r, 3));
		assertEquals(1, r[11]);
		assertEquals(100, ((r[8] & 255) << 8) | (r[9] & 255));
		assertEquals(-1, be32(r, 31));
		assertFalse(g.b("canContinue"));
	}

	@Test
	public void spriteSheetLoaderDrawsASmallSheetWithFlips() throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int[] sheet = {0, 0, 1, 0, 0, 0, // flags 1: frames follow
				1, 0, 0xfe, 0x00, 0xff, 0x00, 0xff, 4, 3, // one frame: a filled 4x3 rect, opaque green
				1, 0, 0, 2, 1, 0, // one cell: frame 0 at (2, 1)
				1, 0, 1, 0, 0, 0, 0, 0, 6, 4, // one group of that cell, its bounds
				1, 0, 0, 0, 0, 0, 0, // one animation frame: group 0
				1, 0, 1, 0, 0, 0, // one animation of one frame
				0, 0, 0, 0, 0, 0, 0, 0}; // no palettes, pixel format, an empty pixel block
		for (int v : sheet) b.write(v);
		Object s = g.create("SpriteSheet");
		Game.callOn(s, "loadData", b.toByteArray(), 0);
		assertEquals(1, ((Number) of(s, "frameCount")).intValue());
		assertEquals(1, ((Number) Game.callOn(s, "getSequenceLength", 0)).intValue());
		Image img = Image.createImage(20, 20);
		Graphics gr = img.getGraphics();
		gr.setColor(0);
		gr.fillRect(0, 0, 20, 20);
		// With the cell offset (2, 1) the plain draw at (10, 5) fills x 12 to 15 and y 6 to 8;
		// flag 1 mirrors it about the anchor x, so the draw at (10, 12) fills x from 10 - 2 - 4 =
		// 4 to 7 and y 13 to 15.
		Game.callOn(s, "drawFrame", gr, 0, 0, 10, 5, 0, 0, 0);
		Game.callOn(s, "drawFrame", gr, 0, 0, 10, 12, 1, 0, 0);
		// The emulator's backing AWT image gives exact pixels; the alpha byte is masked off before
		// comparing.
		BufferedImage p = (BufferedImage) ((J2SEMutableImage) img).getImage();
		for (int y = 0; y < 20; y++) {
			for (int x = 0; x < 20; x++) {
				boolean plain = x >= 12 && x < 16 && y >= 6 && y < 9;
				boolean mirrored = x >= 4 && x < 8 && y >= 13 && y < 16;
				assertEquals(x + "," + y, plain || mirrored ? 0x00ff00 : 0, p.getRGB(x, y) & 0xffffff);
			}
		}
	}

	@Test
	public void glyphOutlinesFitEachSizeAndLongTextKeepsToFiftyLines() throws Exception {
		// The 4x4 glyph follows a smaller call; its buffer is (4 + 2) squared = 36 with a
		// one-pixel border, so glyph pixel (3, 3) lands at (4, 4) in the 6-wide buffer, with a
		// black outline pixel under it.
		g.call("OutlineFilter.applyOutline", new int[4], 2, 4);
		int[] glyph = new int[16];
		glyph[15] = 0xff00ff00;
		g.call("OutlineFilter.applyOutline", glyph, 4, 4);
		int[] out = (int[]) g.get("OutlineFilter.buffer");
		assertEquals("a 4 px glyph and its outline", 36, out.length);
		assertEquals(0xff00ff00, out[4 * 6 + 4]);
		assertEquals("outlined below", 0xff000000, out[5 * 6 + 4]);
		Object font = g.get("menuFont");
		// Lays out "x" followed by 0 to 59 newlines; the test passes if no call throws, so text
		// running past fifty lines must be handled.
		StringBuilder text = new StringBuilder("x");
		for (int n = 0; n < 60; n++) {
			Game.callOn(font, "layoutText", text.toString(), 1, -1, -1);
			text.append('\n');
		}
	}

	/** The camera's 18 px bias leans the way of each component of the target's heading. */
	@Test
	public void theCameraBiasTakesTheSignOfEachComponentOfTheHeading() throws Exception {
		// A new actor with attribute 1 set to 2 and velX 256 becomes both the player and the
		// camera target for the call, and the finally puts the originals back.
		Object walker = g.create("Actor");
		((byte[]) of(walker, "attributes"))[1] = 2;
		Game.field(walker.getClass(), "velX").set(walker, 256);
		Object player = g.get("player"), target = g.get("cameraTarget");
		g.set("player", walker);
		g.set("cameraTarget", walker);
		// Just after an input the camera takes no lead, only the bias.
		g.set("lastInputTime", g.get("clockMillis"));
		try {
			g.call("updateCameraTarget");
			// The heading is 256 - (2 << 4) = 224, and its components come from sinLookup at 224
			// and at 64 - 224 = -160; the goal must then sit 4608 (18 << 8) from the actor's
			// centre, less the offsets 30720 and 34432, with the sign of each component.
			int a = 256 - (2 << 4);
			int x = (Integer) g.call("sinLookup", a), y = (Integer) g.call("sinLookup", 64 - a);
			assertTrue("components of opposite sign", x * y < 0);
			assertEquals(4608 * Integer.signum(x), g.i("cameraGoalX") - ((Integer) Game.callOn(walker, "getCenterX") - 30720));
			assertEquals(4608 * Integer.signum(y), g.i("cameraGoalY") - ((Integer) Game.callOn(walker, "getCenterY") - 34432));
		} finally {
			g.set("player", player);
			g.set("cameraTarget", target);
		}
	}

	/** The scope's hit test: whoever is drawn over the red centre dot of the view is pointed at. */
	@Test
	public void theScopeSamplesTheCentreOfAViewWiderThanItIsTall() throws Exception {
		Object someone = g.create("Actor");
		// The 60x40 view is cleared to black, and with the dot drawn and visible no one is picked;
		// a white 4x4 square at (28, 18) then covers the centre (30, 20) and hides the dot, so the
		// same call picks the actor.
		Graphics off = (Graphics) g.get("offscreen");
		g.set("scopeWidth", 60);
		g.set("scopeHeight", 40);
		off.setClip(0, 0, 60, 40);
		off.setColor(0);
		off.fillRect(0, 0, 60, 40);
		g.call("drawCenterDot");
		g.set("pointedUnit", null);
		g.call("detectPointedUnit", someone);
		assertNull("the dot shows: no one on it", g.get("pointedUnit"));
		off.setColor(0xffffff);
		off.fillRect(28, 18, 4, 4);
		g.call("detectPointedUnit", someone);
		assertSame(someone, g.get("pointedUnit"));
		g.set("pointedUnit", null);
	}

	static Object of(Object o, String f) throws Exception {
		return Game.of(o, f);
	}
}
