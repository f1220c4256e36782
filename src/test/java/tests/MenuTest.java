/*
 * Drives one game, started once with the "memory" option, through start-up, the sound prompt, the
 * title and the main menu's help, about and exit pages, checking cursor rows, states and saved
 * bytes after each key. The tests share the static game, and each one starts where the previous
 * one left it, so the name-ascending order is required: run alone or reordered, the cursor and
 * state assertions fail. progressRecord reads the first record of the game's progress store, and
 * the other test classes reuse it to check the save layout.
 */
package tests;

import static org.junit.Assert.*;
import static tests.Game.*;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.microedition.rms.RecordStore;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/** Start-up, the sound prompt, the title and the main menu, in order, on one started game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	/**
	 * Created once in start and ended once in end, so keys pressed in one test set the screen for
	 * the next.
	 */
	static Game g;

	@BeforeClass
	public static void start() throws Exception {
		g = Game.start("memory");
	}

	@AfterClass
	public static void end() throws Exception {
		g.exit();
	}

	/**
	 * Opens the progress store without creating it, so it throws if the game has not saved yet; it
	 * returns the record whose id the enumeration yields first, and the finally closes the store
	 * even when getRecord fails.
	 */
	static byte[] progressRecord() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("\ufffd5w\u0273\ufffd-gameloft\ufffd\ufffd\ufffd", false);
		try {
			return rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId());
		} finally {
			rs.closeRecordStore();
		}
	}

	@Test
	public void a_startUpLoadsTheGameIntoTheSoundPrompt() throws Exception {
		// The game's classes come from the MIDlet's own loader rather than the test's, so the
		// tests reach its fields only by name through Game.
		assertEquals("the game runs on MicroEmulator's MIDlet class loader",
				g.midlet.getClass().getClassLoader(), g.engine.getClassLoader());
		assertNotSame(getClass().getClassLoader(), g.engine.getClassLoader());
		g.await(3);
		assertSame(g.canvas, javax.microedition.lcdui.Display.getDisplay(g.midlet).getCurrent());
		assertEquals("'off' is preselected", 1, g.i("menuCursor"));
		assertTrue("the purchase store exists", java.util.Arrays.asList(RecordStore.listRecordStores()).contains("PT"));
	}

	@Test
	public void b_soundPromptTurnsMusicOnAndMenuTogglesIt() throws Exception {
		// UP moves from 'off' on row 1 to row 0, and the next assertions show that row 0 turns
		// music on.
		g.key(UP);
		assertEquals(0, g.i("menuCursor"));
		g.key(FIRE);
		g.await(4);
		int on = g.i("musicMode");
		assertNotEquals(0, on);
		// Byte 0 of the progress record holds the music mode, so the choice is already stored when
		// the prompt closes.
		assertEquals("saved in byte 0", on, progressRecord()[0]);
		g.key(FIRE);
		g.await(5);
		g.keys(DOWN);
		assertEquals("music row", 3, g.i("menuCursor"));
		// FIRE on the music row toggles it: the nonzero mode becomes 0 and the next FIRE sets 3,
		// which need not be the value the prompt chose.
		g.key(FIRE);
		assertEquals(0, g.i("musicMode"));
		g.key(FIRE);
		assertEquals(3, g.i("musicMode"));
	}

	@Test
	public void c_titleLeadsToMainMenuOnNewGame() throws Exception {
		// the title was left by FIRE above; a fresh menu opens on New game
		assertEquals(5, g.state());
		g.keys(UP);
		assertEquals("New game, Continue hidden without a save", 0, g.i("menuCursor"));
	}

	@Test
	public void d_helpPagesAndBack() throws Exception {
		// From New game on row 0, two DOWNs reach Help on row 4; inside the help pages the cursor
		// counts pages, and RSOFT restores the Help row.
		g.keys(DOWN, DOWN);
		assertEquals(4, g.i("menuCursor"));
		g.key(FIRE);
		g.await(12);
		g.keys(DOWN, DOWN);
		assertEquals("page", 2, g.i("menuCursor"));
		g.keys(UP);
		assertEquals(1, g.i("menuCursor"));
		g.key(RSOFT);
		g.await(5);
		assertEquals("back on Help", 4, g.i("menuCursor"));
	}

	@Test
	public void e_aboutShowsTheJadVersion() throws Exception {
		g.key(DOWN);
		assertEquals(5, g.i("menuCursor"));
		g.key(FIRE);
		g.await(13);
		// The sheets' glyphs are blank, so the version is checked where the page asks for it.
		MicroEmulator real = MIDletBridge.getMicroEmulator();
		// A thread-safe list, since the proxy may be invoked on the game's thread while this
		// thread reads it.
		List<String> asked = new CopyOnWriteArrayList<>();
		// The proxy records each getAppProperty key, prefixed by the game state at the time of the
		// call, and forwards every call to the real emulator so the game keeps running unchanged.
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {MicroEmulator.class}, (p, m, a) -> {
					if (m.getName().equals("getAppProperty")) asked.add(g.state() + ":" + a[0]);
					return m.invoke(real, a);
				}));
		try {
			g.frames(3);
		} finally {
			// Restored in a finally so that a failure in frames does not leave later tests and the
			// exit routed through the proxy.
			MIDletBridge.setMicroEmulator(real);
		}
		// Only a request made while state 13 shows counts, so a version lookup from another screen
		// cannot pass the test.
		assertTrue(asked.toString(), asked.contains("13:MIDlet-Version"));
		g.key(RSOFT);
		g.await(5);
		assertEquals(5, g.i("menuCursor"));
	}

	@Test
	public void f_exitAsksThenEndsTheMidlet() throws Exception {
		g.key(DOWN);
		assertEquals(6, g.i("menuCursor"));
		g.key(FIRE);
		// FIRE on Exit opens a yes/no page with No on row 1; after RSOFT cancels, FIRE, UP and
		// FIRE choose Yes.
		assertEquals("yes/no page, on No", 1, g.i("menuCursor"));
		g.key(RSOFT);
		assertEquals("No goes back", 6, g.i("menuCursor"));
		g.key(FIRE);
		g.key(UP);
		g.key(FIRE);
		// Waits up to 5000 ms for the emulator's current MIDlet to change, then expects the game's
		// state to have gone negative.
		g.until(() -> MIDletBridge.getCurrentMIDlet() != g.midlet, 5000);
		assertTrue(g.state() < 0);
	}
}
