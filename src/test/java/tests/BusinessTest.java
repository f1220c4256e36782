package tests;

import static org.junit.Assert.*;
import static tests.Game.*;

import java.awt.image.BufferedImage;
import javax.microedition.lcdui.Image;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The business, racket and market doors just below the spawn in room 49, in order on one started
 * game. No road runs below the spawn, so no vehicle, the only thing that stops a walk, comes there.
 * The money is set by reflection (cashAmount, which the offers read): missions pay only a few
 * hundred. A cycle is 256 seconds of play (clockValue, 100 ms a frame); the tests move the clock
 * instead of playing it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BusinessTest {
	static Game g;

	@BeforeClass
	public static void start() throws Exception {
		g = Game.play("memory");
	}

	@AfterClass
	public static void end() throws Exception {
		g.exit();
	}

	/** Field n of business 0. */
	int business(int n) throws Exception {
		return g.at("businessData", n);
	}

	/** Field n of racket 0. */
	int racket(int n) throws Exception {
		return g.at("racketData", n);
	}

	@Test
	public void a_theBusinessDoorSellsItItPaysItsNetEachCycleAndSellsBack() throws Exception {
		g.walk(DOWN, () -> g.pos(1) >= 690);
		g.walk(LEFT, () -> g.pos(0) <= 1358);
		g.set("cashAmount", 1000);
		g.set("clockValue", 10000L);
		g.key(ZERO);
		assertTrue("the offer", g.b("bossAlive"));
		assertEquals("business 0", 0, g.i("doorSlot"));
		g.toRow(0);
		g.key(FIRE);
		g.await(8);
		assertEquals(2, g.i("shopMode"));
		assertEquals("$100 paid", 900, g.i("cashAmount"));
		assertTrue("owned", business(5) >= 0);
		// 5 opens its fields on the price, 5 edits it, right raises it a step of $10, 5 sets it.
		int price = business(0);
		g.keys(FIRE, FIRE, RIGHT, FIRE);
		assertEquals(price + 10, business(0));
		g.key(RSOFT);
		g.await(7);
		int cash = g.i("cashAmount");
		g.set("clockValue", 255000L);
		g.until(() -> business(5) == 0, 10000);
		assertTrue("income", business(6) > 0);
		assertEquals("the cycle's net paid", cash + business(6) - business(7), g.i("cashAmount"));
		// Back in: row 4 of its fields sells it, 4 then 5 on Yes.
		cash = g.i("cashAmount");
		g.key(ZERO);
		g.await(8);
		int value = (Integer) g.call("slotValue", 0);
		g.keys(FIRE, DOWN, DOWN, DOWN, DOWN, FIRE, LEFT, FIRE);
		g.await(7);
		assertEquals("sold", -1, business(5));
		assertEquals(cash + value, g.i("cashAmount"));
	}

	@Test
	public void b_theRacketDoorUnlocksARacketAndClosingABucketCreditsItsValue() throws Exception {
		g.walk(RIGHT, () -> g.pos(0) >= 1376);
		g.set("cashAmount", 30000);
		g.set("clockValue", 10000L);
		g.key(ZERO);
		assertTrue("the offer", g.b("bossAlive"));
		g.toRow(0);
		g.key(FIRE);
		g.await(8);
		assertEquals(3, g.i("shopMode"));
		assertEquals("$25000 paid", 5000, g.i("cashAmount"));
		// The new-slot row lists the buckets for sale; 5 on bucket 0, 5 on Yes buys it at level 1.
		g.keys(FIRE, FIRE, FIRE);
		assertTrue("owned", racket(0) >= 0);
		assertEquals(1, racket(1));
		assertEquals("$1 a level", 4999, g.i("cashAmount"));
		// 5 on the bucket, 5 on upgrade, right a level, 5, 5 on Yes.
		g.keys(FIRE, FIRE, RIGHT, FIRE, FIRE);
		assertEquals(2, racket(1));
		assertEquals(4998, g.i("cashAmount"));
		g.key(RSOFT);
		g.await(7);
		g.set("clockValue", 200000L);
		g.key(ZERO);
		g.await(8);
		int value = racket(3);
		assertTrue("value accrued", value > 0);
		// 5 on the bucket, right to close, 5, left to Yes, 5.
		g.keys(FIRE, RIGHT, FIRE, LEFT, FIRE);
		assertEquals("closed", -1, racket(0));
		assertEquals(4998 + value, g.i("cashAmount"));
		g.key(RSOFT);
		g.await(7);
	}

	@Test
	public void c_aRacketOwnedAcrossACycleEndIsNotForSaleAgain() throws Exception {
		g.set("cashAmount", 30000);
		g.key(ZERO);
		g.await(8);
		g.keys(FIRE, FIRE, FIRE);
		assertTrue("owned", racket(0) >= 0);
		g.key(RSOFT);
		g.await(7);
		g.set("clockValue", 255000L);
		g.until(() -> racket(5) != 0, 10000);
		g.key(ZERO);
		g.await(8);
		assertEquals("the bucket, no new-slot row", 1, g.i("slotRowCount"));
	}

	/** The market door straight below the spawn: goods bought at the local price, one sold back. */
	@Test
	public void d_theMarketDoorBuysAndSellsGoods() throws Exception {
		g.key(RSOFT);
		g.await(7);
		g.walk(LEFT, () -> g.pos(0) <= 1377);
		g.walk(DOWN, () -> g.pos(1) >= 702);
		g.set("cashAmount", 1000);
		g.key(ZERO);
		g.await(8);
		assertEquals("the market", 0, g.i("shopMode"));
		short[] local = (short[]) g.get("leftValues"), stash = (short[]) g.get("heldGoods");
		int price = local[0], stock = local[1], had = stash[1];
		// 5 on goods 0, 5 on buy, right twice for two, 5.
		g.keys(FIRE, FIRE, RIGHT, RIGHT, FIRE);
		assertEquals(1000 - 2 * price, g.i("cashAmount"));
		assertEquals(had + 2, stash[1]);
		assertEquals("the stock", stock - 2, local[1]);
		// 5 on goods 0, right to sell, 5, right for one, 5.
		g.keys(FIRE, RIGHT, FIRE, RIGHT, FIRE);
		assertEquals(1000 - price, g.i("cashAmount"));
		assertEquals(had + 1, stash[1]);
	}

	/**
	 * With flashing on, the radar shows a dot for each door, at the door's own place: all three lie
	 * within a few pixels of the player at the market door, so of the radar's centre (39, 298).
	 */
	@Test
	public void e_flashingDoorsShowOnTheRadarWhereTheyStand() throws Exception {
		g.call("hideNotify");
		Thread.sleep(200);
		Object screen = g.get("graphics");
		Image image = Image.createImage(240, 320);
		g.set("graphics", image.getGraphics());
		g.set("flashEnabled", true);
		try {
			g.call("drawMapMarkers");
			int shade = (int) ((g.frame() & 15) * 255 / 15);
			int flash = shade << 16 | (255 - shade) << 8 | (255 - shade);
			BufferedImage p = (BufferedImage) ((J2SEMutableImage) image).getImage();
			int dots = 0;
			for (int y = 270; y < 320; y++) {
				for (int x = 0; x < 60; x++) {
					if ((p.getRGB(x, y) & 0xffffff) == flash) {
						dots++;
						assertTrue("near the centre: " + x + "," + y, Math.abs(x - 39) <= 4 && Math.abs(y - 298) <= 4);
					}
				}
			}
			assertTrue(dots > 0);
		} finally {
			g.set("flashEnabled", false);
			g.set("graphics", screen);
			g.call("showNotify");
		}
	}

	/**
	 * A racket's stamp is 0 from a cycle end until its screen is next opened: a level load then
	 * keeps it owned. The pause menu's quit, then Continue (mission 0 done) loads the level.
	 */
	@Test
	public void f_aLevelLoadKeepsARacketOwnedAcrossACycleEnd() throws Exception {
		g.key(RSOFT);
		g.await(7);
		assertTrue("owned", racket(0) >= 0);
		((short[]) g.get("racketData"))[0] = 0;
		g.set("canContinue", true);
		g.key(LSOFT);
		g.await(9);
		g.toRow(5);
		g.key(FIRE);
		g.key(UP);
		g.key(FIRE);
		g.await(6);
		g.await(5);
		assertEquals("Continue", 1, g.i("menuCursor"));
		g.key(FIRE);
		g.await(6);
		g.until(() -> g.i("menuCursor") >= 95, 60000);
		g.key(FIRE);
		g.await(7);
		assertEquals("still owned", 0, racket(0));
	}
}
