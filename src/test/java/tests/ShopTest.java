package tests;

import static org.junit.Assert.*;
import static tests.Game.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The services shop from the pause menu, then money below zero, in order, on one started game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {
	static Game g;

	@BeforeClass
	public static void start() throws Exception {
		g = Game.play("memory");
	}

	@AfterClass
	public static void end() throws Exception {
		g.exit();
	}

	/** The shop's row 2: a weapon, refused while money is short, then bought, paid and saved. */
	@Test
	public void a_shopRefusesThenSellsAWeaponAndSaves() throws Exception {
		g.key(LSOFT);
		g.await(9);
		g.toRow(7);
		g.key(FIRE);
		g.await(8);
		assertEquals("the services shop", 1, g.i("shopMode"));
		int price = g.at("serviceOffers", 4) * 100;
		assertTrue("priced", price > 20);
		g.keys(DOWN, DOWN);
		assertEquals(2, g.i("shopRow"));
		g.key(FIRE);
		assertEquals("$20 is short", "T171", g.get("popupText"));
		assertEquals(20, g.i("cashAmount"));
		g.key(FIRE);
		assertEquals("", g.get("popupText"));

		g.set("cashAmount", 1000);
		g.key(FIRE);
		assertEquals("asks, on No", 11, g.i("shopStep"));
		g.key(LEFT);
		g.key(FIRE);
		assertEquals(1000 - price, g.i("cashAmount"));
		assertEquals("four clips more", 4, g.at("weaponAmmo", 2) >> 16);
		assertEquals("and in hand", 2, ((byte[]) of(g.get("player"), "attributes"))[3]);
		byte[] r = MenuTest.progressRecord();
		assertEquals(1000 - price, RulesTest.be32(r, 3));
		assertEquals(g.at("weaponAmmo", 2), RulesTest.be32(r, 31 + 8));
		g.key(RSOFT);
		g.await(9);
	}

	/**
	 * Back in play, a business whose cycle closes at a $20000 loss: the balance goes below zero,
	 * the business is sold once at 90 % and the insurance pays once.
	 */
	@Test
	public void b_aLossSellsTheBusinessAndUsesTheInsurance() throws Exception {
		g.key(RSOFT);
		g.await(7);
		short[] biz = (short[]) g.get("businessData");
		int refund = 100 * biz[20] * g.at("businessSpecs", 12) / 2 * 90 / 100;
		assertTrue(refund > 0 && refund < 19000);
		g.set("cashAmount", 1000);
		g.set("insurancePaid", true);
		biz[29] = -20000;
		biz[25] = 255;
		g.set("clockValue", 255000L);
		g.until(() -> g.i("cashAmount") != 1000, 10000);
		assertEquals("sold", -1, biz[25]);
		assertEquals(1000 - 20000 + refund + 25000, g.i("cashAmount"));
		assertFalse("the insurance is used", g.b("insurancePaid"));
		assertEquals("T201", g.get("message"));
	}

	@Test
	public void c_insurancePaysOnceWhenItDoesNotCoverTheDebt() throws Exception {
		g.set("cashAmount", 1000);
		g.set("insurancePaid", true);
		g.call("addMoney", -61000);
		assertEquals(0, g.i("cashAmount"));
		assertFalse(g.b("insurancePaid"));
	}
}
