package tests;

import static org.junit.Assert.*;
import static tests.Game.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The wanted level, police, arrest, death and respawn, in order on one started game. Police walk
 * the city at random, so the officer the spawner made is put beside the player before the crime.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WantedTest {
	static Game g;

	@BeforeClass
	public static void start() throws Exception {
		g = Game.play("memory");
		// The pickups east of the spawn give weapon 1 and free the pedestrian slots they take.
		g.walk(RIGHT, () -> g.pos(0) >= 1430);
	}

	@AfterClass
	public static void end() throws Exception {
		g.exit();
	}

	/** A living police officer on foot (list 2, flag 0x20). */
	Object officer() throws Exception {
		for (Object a = ((Object[]) g.get("objectLists"))[2]; a != null; a = of(a, "next")) {
			if (((Integer) of(a, "flags") & 0x20) != 0 && hp(a) > 0) return a;
		}
		return null;
	}

	static int hp(Object actor) throws Exception {
		return ((short[]) of(actor, "stats"))[0];
	}

	/** The spawner's officer stands 30 pixels west of the player, who turns to it. */
	void officerBeside() throws Exception {
		g.until(() -> officer() != null, 20000);
		g.key(LEFT);
		Object officer = officer(), player = g.get("player");
		field(officer.getClass(), "posX").set(officer, (Integer) of(player, "posX") - (30 << 8));
		field(officer.getClass(), "posY").set(officer, of(player, "posY"));
		g.frames(2);
	}

	void assertRespawnedAtRoom0() throws Exception {
		assertFalse(g.b("playerWasted") || g.b("playerBusted"));
		assertEquals("wanted level cleared", 0, g.i("wantedLevel"));
		assertEquals("health", 100, hp(g.get("player")));
		// The data's busted and wasted points: room 0, its spawn point 0 at (72, 72).
		assertEquals(72, g.pos(0));
		assertEquals(72, g.pos(1));
		assertTrue(g.b("controllable"));
		// Traffic may stand in one direction: the player is free if it moves in any.
		int x = g.pos(0), y = g.pos(1);
		for (int key : new int[] {RIGHT, DOWN, LEFT}) {
			g.hold(key, 10);
			if (g.pos(0) != x || g.pos(1) != y) return;
		}
		fail("the player does not move");
	}

	@Test
	public void a_aCrimeInSightOfThePoliceEndsBustedAndFireRespawns() throws Exception {
		officerBeside();
		g.key(FIRE);
		assertTrue("wanted", g.i("wantedLevel") > 0);
		g.until(() -> g.b("playerBusted"), 10000);
		int health = hp(g.get("player"));
		g.frames(20);
		assertEquals("no one shoots an arrested player", health, hp(g.get("player")));
		assertFalse(g.b("playerWasted"));
		g.key(FIRE);
		assertRespawnedAtRoom0();
	}

	@Test
	public void b_anOfficerShootsFromLevel2AndAtHealth0TheCountRespawns() throws Exception {
		// One shot is left to take. The crime is the one 5 makes, given without the key: a release
		// of 5 after the death would end the count at once.
		((short[]) of(g.get("player"), "stats"))[0] = 10;
		officerBeside();
		g.call("raiseWanted", 1);
		g.call("raiseWanted", 1);
		assertTrue("level 2", g.i("wantedLevel") >= 2);
		g.until(() -> g.b("playerWasted"), 10000);
		assertTrue("shot", hp(g.get("player")) <= 0);
		assertFalse("not busted", g.b("playerBusted"));
		g.until(() -> !g.b("playerWasted"), 20000);
		assertRespawnedAtRoom0();
	}

	@Test
	public void c_aBlastByThePlayerCountsOneCrimeForEachPedestrianItReaches() throws Exception {
		// A crime counts only while an officer is on screen (policeInView, set by each frame).
		officerBeside();
		// Hidden, the game runs no frames between the blast and the one count it is held to.
		g.call("hideNotify");
		Thread.sleep(200);
		List<Object> others = new ArrayList<>();
		try {
			Object pedestrian = null;
			for (Object a = ((Object[]) g.get("objectLists"))[2]; a != null; a = of(a, "next")) {
				if (((Integer) of(a, "flags") & 0x20) == 0 && hp(a) > 0) pedestrian = a;
			}
			Object player = g.get("player");
			int x = (Integer) of(player, "posX") + (100 << 8), y = (Integer) of(player, "posY");
			// The walkers stand still meanwhile, and one that stood in the blast's reach would count
			// too, so the others wait aside until the case is over.
			g.moveAside(others, 2, pedestrian);
			field(pedestrian.getClass(), "posX").set(pedestrian, x + (1 << 8));
			field(pedestrian.getClass(), "posY").set(pedestrian, y);
			int level = g.i("wantedLevel"), progress = g.i("wantedPoints"), timer = g.i("wantedTimer");
			g.call("applyBlast", x, y, 0, 8 << 8, player);
			// The pedestrian takes the blast's event in its own frame.
			callOn(pedestrian, "update");
			int blastLevel = g.i("wantedLevel"), blastProgress = g.i("wantedPoints");
			g.set("wantedLevel", level);
			g.set("wantedPoints", progress);
			g.set("wantedTimer", timer);
			g.call("raiseWanted", 1);
			assertNotEquals("the blast counts", progress, blastProgress);
			assertEquals(g.i("wantedLevel"), blastLevel);
			assertEquals(g.i("wantedPoints"), blastProgress);
		} finally {
			g.moveBack(others);
			g.call("showNotify");
		}
	}
}
