/*
 * Starts one game with the "memory" option, and set-up presses FIRE through states 3 and 4 to
 * state 5, where the tests begin. The tests then run in name order on that shared game: a new game
 * writes a fresh progress record and loads, the player takes control, drives a parked car and
 * walks, and the pause menu's resume, map, options, mission text, help and quit entries are each
 * opened and left. Each test expects the state and cursor the previous one left behind, so none
 * can run alone or out of order.
 */
package tests;

import static org.junit.Assert.*;
import static tests.Game.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** New game, loading, play on foot and the pause menu, in order, on one started game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
	static Game g;

	@BeforeClass
	public static void start() throws Exception {
		g = Game.start("memory");
		g.await(3);
		g.key(FIRE);
		g.await(4);
		g.key(FIRE);
		g.await(5);
	}

	@AfterClass
	public static void end() throws Exception {
		g.exit();
	}

	/**
	 * Fetches the player object again on every call and reads its posX field by name; posY below
	 * does the same.
	 */
	int posX() throws Exception {
		return (Integer) of(g.get("player"), "posX");
	}

	int posY() throws Exception {
		return (Integer) of(g.get("player"), "posY");
	}

	@Test
	public void a_newGameWritesAFreshRecordAndLoads() throws Exception {
		g.key(FIRE);
		g.await(6);
		byte[] r = MenuTest.progressRecord();
		// Money is a big-endian 32-bit int in bytes 3 to 6 and health a big-endian 16-bit value in
		// bytes 8 and 9, the layout RulesTest.be32 also reads; byte 11 holds the first unlock-bits
		// byte, and 1 there means only mission 0 is open.
		assertEquals("money $20", 20, ((r[3] & 255) << 24) | ((r[4] & 255) << 16) | ((r[5] & 255) << 8) | (r[6] & 255));
		assertEquals("health 100", 100, ((r[8] & 255) << 8) | (r[9] & 255));
		assertEquals("mission 0 open", 1, r[11]);
	}

	@Test
	public void b_loadingWaitsForFiveThenPlays() throws Exception {
		// The loader's progress is read through menuCursor; at 95 or more it waits for 5 (FIRE),
		// and five more frames must leave it in state 6.
		g.until(() -> g.i("menuCursor") >= 95, 60000);
		g.frames(5);
		assertEquals("waits at the prompt", 6, g.state());
		g.key(FIRE);
		g.await(7);
		// A new game stops once more in state 7, flagged by waitingForContinue, and one more FIRE
		// clears the flag and leaves a player.
		assertTrue(g.b("waitingForContinue"));
		g.key(FIRE);
		assertFalse(g.b("waitingForContinue"));
		assertNotNull(g.get("player"));
	}

	@Test
	public void c_enteringDrivingAndLeavingTheParkedCar() throws Exception {
		assertNotNull("a car nearby", g.get("nearbyVehicle"));
		// Entering a car is not immediate, so onFoot is polled for up to 20 s; holding UP for 20
		// frames must then move the car, and a second ZERO leaves it within five frames.
		g.key(ZERO);
		g.until(() -> !g.b("onFoot"), 20000);
		int x = posX(), y = posY();
		g.hold(UP, 20);
		assertTrue("the car drives", posX() != x || posY() != y);
		g.key(ZERO);
		g.frames(5);
		assertTrue("on foot again", g.b("onFoot"));
		assertTrue(g.b("controllable"));
	}

	@Test
	public void d_walkingMovesThePlayer() throws Exception {
		int x = posX(), y = posY();
		g.hold(RIGHT, 10);
		assertTrue("east", posX() > x);
		assertEquals(y, posY());
		x = posX();
		// 50 and 49 are the raw codes of keys '2' and '1', expected to move north and north-west;
		// a straight move must leave the other axis unchanged.
		g.hold(50, 10);
		assertTrue("north", posY() < y);
		assertEquals(x, posX());
		y = posY();
		g.hold(49, 10);
		assertTrue("north-west", posX() < x && posY() < y);
	}

	@Test
	public void e_hideNotifyPausesAndShowNotifyResumesIntoThePauseMenu() throws Exception {
		assertEquals(7, g.state());
		// After a 100 ms settle the frame counter must not move for 300 ms; showNotify then
		// resumes into state 9 instead of play, and RSOFT returns to state 7.
		g.call("hideNotify");
		Thread.sleep(100);
		long f = g.frame();
		Thread.sleep(300);
		assertEquals("no frames while hidden", f, g.frame());
		g.call("showNotify");
		g.frames(2);
		assertEquals(9, g.state());
		g.key(RSOFT);
		g.await(7);
	}

	@Test
	public void f_pauseMenuResumes() throws Exception {
		g.key(LSOFT);
		g.await(9);
		assertEquals(0, g.i("menuCursor"));
		g.key(FIRE);
		g.await(7);
	}

	@Test
	public void g_pauseMapOpensAndCloses() throws Exception {
		g.key(LSOFT);
		g.await(9);
		g.key(DOWN);
		g.key(FIRE);
		g.await(10);
		// The map is left only once subState reaches 1, waited on for up to 20 s.
		g.until(() -> g.i("subState") == 1, 20000);
		g.key(RSOFT);
		g.await(9);
	}

	@Test
	public void h_pauseOptionsToggleVibration() throws Exception {
		assertEquals(9, g.state());
		// Row 2 of the pause menu opens the options page (subState 2); FIRE on its second row
		// flips vibration between 0 and 1, so v becomes 1 - v, and RSOFT goes back to subState 1.
		g.keys(DOWN, DOWN);
		g.key(FIRE);
		g.frames(2);
		assertEquals("options page", 2, g.i("subState"));
		int v = g.i("vibrationSetting");
		g.key(DOWN);
		g.key(FIRE);
		assertEquals(1 - v, g.i("vibrationSetting"));
		g.key(RSOFT);
		assertEquals(1, g.i("subState"));
	}

	/** No mission has shown a line yet, so the page's text is empty. */
	@Test
	public void i_pauseMissionTextPageReturnsToThePauseMenu() throws Exception {
		assertEquals(9, g.state());
		// toRow moves the pause cursor to a row: row 3 opens state 11 and row 4 state 12, and
		// RSOFT from each returns to 9.
		g.toRow(3);
		g.key(FIRE);
		g.await(11);
		g.key(RSOFT);
		g.await(9);
	}

	@Test
	public void j_pauseHelpPagesReturnToThePauseMenu() throws Exception {
		assertEquals(9, g.state());
		g.toRow(4);
		g.key(FIRE);
		g.await(12);
		g.key(DOWN);
		assertEquals(1, g.i("menuCursor"));
		g.key(RSOFT);
		g.await(9);
	}

	@Test
	public void k_pauseQuitGoesThroughTheLoaderToTheMainMenu() throws Exception {
		g.toRow(5);
		g.key(FIRE);
		// Quit asks first with No on row 1; UP then FIRE chooses Yes, which passes through the
		// loader state 6 to the main menu, state 5.
		assertEquals("asks, on No", 1, g.i("menuCursor"));
		g.key(UP);
		g.key(FIRE);
		g.await(6);
		g.await(5);
	}
}
