package tests;

import static org.junit.Assert.*;
import static tests.Game.*;

import java.io.File;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Config;

/**
 * Saving and restoring across restarts, and the purchase gate at start-up. The record stores
 * are files (--rms file) in the test home folder, so they outlive a restart in this JVM.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RestartTest {
	static Game g;

	@BeforeClass
	public static void clean() {
		delete(Config.getConfigPath());
	}

	static void delete(File f) {
		File[] in = f.listFiles();
		if (in != null) for (File c : in) delete(c);
		f.delete();
	}

	@AfterClass
	public static void end() throws Exception {
		g.exit();
	}

	/** Progress that start-up either keeps or wipes, written by the game's own save. */
	static void saveProgress() throws Exception {
		g.call("hideNotify");
		Thread.sleep(200);
		g.set("cashAmount", 5000);
		((byte[]) g.get("unlockBits"))[0] = 2;
		g.call("saveOrLoadRecord", true);
		g.exit();
	}

	@Test
	public void a_pauseExitSavesTheOptionsAndEndsTheMidlet() throws Exception {
		g = Game.play("file");
		g.key(LSOFT);
		g.await(9);
		g.toRow(2);
		g.key(FIRE);
		g.frames(2);
		g.key(DOWN);
		g.key(FIRE);
		assertEquals("vibration off", 0, g.i("vibrationSetting"));
		g.key(RSOFT);
		g.toRow(6);
		g.key(FIRE);
		g.key(UP);
		g.key(FIRE);
		g.until(() -> MIDletBridge.getCurrentMIDlet() != g.midlet, 5000);
		assertTrue(g.state() < 0);
	}

	@Test
	public void b_restartRestoresTheSavedOptions() throws Exception {
		g = Game.start("file");
		g.await(3);
		assertEquals(0, g.i("vibrationSetting"));
		saveProgress();
	}

	@Test
	public void c_unregisteredProgressIsWipedAtStartUp() throws Exception {
		g = Game.start("file");
		g.await(3);
		assertFalse(g.b("SmsPurchase.isFromMenu"));
		assertEquals(20, g.i("cashAmount"));
		assertEquals(1, g.at("unlockBits", 0));
		assertFalse("no Continue", g.b("canContinue"));
		// The one exception to the gate: the test registers the copy, in the purchase store.
		g.set("SmsPurchase.isFromMenu", true);
		g.call("SmsPurchase.ReadRS", true);
		saveProgress();
	}

	@Test
	public void d_registeredProgressIsKeptAndContinueLoadsIt() throws Exception {
		g = Game.start("file");
		g.await(3);
		assertTrue(g.b("SmsPurchase.isFromMenu"));
		assertEquals(5000, g.i("cashAmount"));
		assertTrue(g.b("canContinue"));
		g.key(FIRE);
		g.await(4);
		g.key(FIRE);
		g.await(5);
		assertEquals("Continue is offered first", 1, g.i("menuCursor"));
		g.key(FIRE);
		g.await(6);
		g.until(() -> g.i("menuCursor") >= 95, 60000);
		g.key(FIRE);
		g.await(7);
		assertFalse("no new-game page", g.b("waitingForContinue"));
		assertEquals(5000, g.i("cashAmount"));
	}
}
