package tests;

import static org.junit.Assert.*;
import static tests.Game.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Mission 0 from its marker to payment and save, then the purchase gate, on one unregistered game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MissionTest {
	static Game g;

	@BeforeClass
	public static void start() throws Exception {
		g = Game.play("memory");
	}

	@AfterClass
	public static void end() throws Exception {
		g.exit();
	}

	/**
	 * Mission 0 in room 49: up onto the marker above the spawn, 5 closes its line once the window
	 * is open, then west into room 48 and down into the target zone, until the pay arrives.
	 */
	static void playMissionZero(Game g) throws Exception {
		int cash = g.i("cashAmount");
		g.walk(UP, () -> g.i("activeMission") == 0);
		assertNotEquals("the mission's line shows", "", g.get("message"));
		g.until(() -> g.i("countA") > 8, 5000);
		g.key(FIRE);
		assertEquals("5 closes the line", "", g.get("message"));
		g.walk(LEFT, () -> g.pos(0) <= 1240);
		g.walk(DOWN, () -> g.i("cashAmount") != cash);
	}

	@Test
	public void a_missionZeroPaysSavesAndStopsAtThePurchaseGate() throws Exception {
		playMissionZero(g);
		assertEquals(520, g.i("cashAmount"));
		assertEquals("mission 0 done, mission 1 open", 6, g.at("unlockBits", 0));
		g.until(() -> g.state() != 7, 30000);
		assertEquals("unregistered: the gate", 2010, g.state());
		byte[] r = MenuTest.progressRecord();
		assertEquals("the result saved the pay", 520, RulesTest.be32(r, 3));
		assertEquals(6, r[11]);
	}

	@Test
	public void b_sendGoesThroughTheSmsStandInAndAnswersUnpaid() throws Exception {
		assertEquals(2010, g.state());
		g.key(LSOFT);
		g.until(() -> g.i("SmsPurchase.state") != 0, 10000);
		assertEquals(2008, g.state());
		assertEquals("network failure, retry or exit", 2, g.i("SmsPurchase.state"));
		assertFalse("not registered", g.b("SmsPurchase.isFromMenu"));
		assertEquals(0, g.i("SmsPurchase.hasSend_NUM"));
		assertEquals("no money added", 520, g.i("cashAmount"));
		g.key(RSOFT);
		g.until(() -> MIDletBridge.getCurrentMIDlet() != g.midlet, 5000);
	}
}
