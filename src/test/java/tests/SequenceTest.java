package tests;

import static org.junit.Assert.*;
import static tests.Game.*;

import java.util.concurrent.Callable;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The race (mission 2) and the scope sequence (mission 3) on one registered game, after mission 0
 * has moved the spawn point to room 0. The race is opened through its unlock bits; its win opens
 * the scope.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SequenceTest {
	static Game g;

	@BeforeClass
	public static void start() throws Exception {
		g = Game.play("memory");
		g.set("SmsPurchase.isFromMenu", true);
		MissionTest.playMissionZero(g);
		g.until(() -> g.i("missionResult") == 0, 20000);
	}

	@AfterClass
	public static void end() throws Exception {
		g.exit();
	}

	static int x(Object actor) throws Exception {
		return (Integer) of(actor, "posX") >> 8;
	}

	static int y(Object actor) throws Exception {
		return (Integer) of(actor, "posY") >> 8;
	}

	/** Walks by the key until the condition holds, stepping aside by the other key when a car stands in the way. */
	static void walkAround(int code, int aside, Callable<Boolean> cond) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!cond.call()) {
			assertTrue("walked in time", System.currentTimeMillis() < end);
			int px = g.pos(0), py = g.pos(1);
			g.hold(code, 8);
			if (!cond.call() && px == g.pos(0) && py == g.pos(1)) {
				g.hold(aside, 4);
			}
		}
	}

	/**
	 * Mission 2 in room 47, west of mission 0's zone: the rivals start ahead, the player's car is
	 * the fastest.
	 */
	@Test
	public void a_raceRivalsDriveTheTrackThePlayerWinsAndIsPaid() throws Exception {
		int cash = g.i("cashAmount");
		((byte[]) g.get("unlockBits"))[0] = 0x1a;
		walkAround(LEFT, DOWN, () -> g.i("activeMission") == 2);
		g.until(() -> g.i("menuCursor") >= 95, 60000);
		g.key(FIRE);
		g.await(7);
		assertTrue(g.b("racing"));
		g.until(() -> g.i("countdown") <= 0, 20000);
		Object[] cars = ((Object[]) g.get("raceCars")).clone();
		int[] startX = new int[4];
		for (int i = 0; i < 4; i++) {
			startX[i] = x(cars[i]);
		}
		g.walk(UP, () -> g.i("missionResult") != 0);
		for (int i = 0; i < 4; i++) {
			if (cars[i] != g.get("player")) {
				assertTrue("a rival drives west along the track", x(cars[i]) < startX[i] - 100);
			}
		}
		assertTrue("won", g.i("missionResult") > 0);
		assertEquals("the pay", cash + 200, g.i("cashAmount"));
		assertEquals("mission 2 done, mission 3 open", 0x6a, ((byte[]) g.get("unlockBits"))[0]);
		g.until(() -> g.i("menuCursor") >= 95, 60000);
		g.key(FIRE);
		g.await(7);
		assertFalse(g.b("racing"));
		assertEquals("on foot at room 0's spawn point", 72, g.pos(0));
	}

	/** Mission 3 above room 0's spawn point: the target walks about room 22. */
	@Test
	public void b_scopeAimedAtTheTargetHitsItAndPays() throws Exception {
		int cash = g.i("cashAmount");
		walkAround(UP, RIGHT, () -> g.i("activeMission") == 3);
		assertTrue("the scope", g.b("scopeMode"));
		Object target = g.get("activeNpc");
		int held = 0;
		long end = System.currentTimeMillis() + 40000;
		try {
			// Steers the scope's centre by the directions to where the target will be, allowing for
			// the scope's drift, and holds 5 once the centre is on the target's shadow.
			while (((short[]) of(target, "stats"))[0] > 0 && System.currentTimeMillis() < end) {
				int wx = g.i("originX") + g.i("scopeX") + 27, wy = g.i("originY") + g.i("scopeY") + 27;
				int ex = x(target) + (Integer) of(target, "velX") * 3 / 256 - wx - g.i("scopeVelX") * 100 * 4 / 256;
				int ey = y(target) + (Integer) of(target, "velY") * 3 / 256 - wy - g.i("scopeVelY") * 100 * 4 / 256;
				int key = Math.abs(ex) > 2 ? (ex > 0 ? RIGHT : LEFT) : Math.abs(ey) > 1 ? (ey > 0 ? DOWN : UP) : 0;
				if (key == 0 && Math.abs(x(target) - wx) <= 5 && Math.abs(y(target) - wy) <= 1) {
					key = FIRE;
				}
				if (key != held) {
					if (held != 0) g.call("keyReleased", held);
					if (key != 0) g.call("keyPressed", key);
					held = key;
				}
				g.frames(0);
			}
		} finally {
			if (held != 0) g.call("keyReleased", held);
		}
		assertTrue("hit", ((short[]) of(target, "stats"))[0] <= 0);
		g.until(() -> g.i("activeMission") == -1, 5000);
		assertEquals("the pay", cash + 300, g.i("cashAmount"));
		assertEquals("mission 3 done", 2, ((byte[]) g.get("unlockBits"))[0] >> 6 & 3);
		assertFalse("the scope is closed", g.b("scopeMode"));
	}

	/** Op 192 after the scope's target: the result, the fade, the end screen, then the credits. */
	@Test
	public void c_theLastMissionEndsTheGameWithTheEndScreenAndTheCredits() throws Exception {
		assertTrue(g.b("gameOver"));
		g.until(() -> g.i("missionResult") == 0 && g.i("fadeCounter") == -1, 30000);
		assertEquals("the end screen, in play", 7, g.state());
		g.await(13);
		g.key(LSOFT);
		g.await(5);
	}
}
