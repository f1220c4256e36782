package tests;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * One started game: MicroEmulator's windowless device as the README starts it, inside this JVM.
 * The game's classes come from MicroEmulator's MIDlet class loader, so they are reached by name.
 */
final class Game {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = 53, ZERO = 48, STAR = 42,
			HASH = 35, LSOFT = -21, RSOFT = -22;

	final MIDlet midlet;
	final Class<?> engine;
	final Object canvas;

	private Game(MIDlet midlet) throws Exception {
		this.midlet = midlet;
		engine = midlet.getClass().getClassLoader().loadClass("GameEngine");
		Object c;
		while ((c = Display.getDisplay(midlet).getCurrent()) == null) {
			Thread.sleep(20);
		}
		canvas = c;
	}

	/** Starts the game with a record store kept in memory ("memory") or in files ("file"). */
	static Game start(String rms) throws Exception {
		MIDlet old = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[] {"--device", "device/phone.xml", "--rms", rms, "--appclasspath",
				System.getProperty("app.classes", "target/classes"), "GloftGAN2", "--propertiesjad",
				System.getProperty("app.jad", "GloftGAN2.jad")});
		MIDlet m;
		long t = System.currentTimeMillis();
		while ((m = MIDletBridge.getCurrentMIDlet()) == null || m == old) {
			if (System.currentTimeMillis() - t > 20000) fail("the MIDlet did not start");
			Thread.sleep(20);
		}
		return new Game(m);
	}

	/** Starts a game and answers the sound prompt, title and main menu up to play. */
	static Game play(String rms) throws Exception {
		Game g = start(rms);
		g.await(3);
		g.key(FIRE);
		g.await(4);
		g.key(FIRE);
		g.await(5);
		g.key(FIRE);
		g.await(6);
		g.until(() -> g.i("menuCursor") >= 95, 60000);
		g.key(FIRE);
		g.await(7);
		if (g.b("waitingForContinue")) {
			g.key(FIRE);
		}
		return g;
	}

	Class<?> cls(String name) throws Exception {
		return midlet.getClass().getClassLoader().loadClass(name);
	}

	/** A new object of a game class, made by its constructor without arguments. */
	Object create(String name) throws Exception {
		java.lang.reflect.Constructor<?> c = cls(name).getDeclaredConstructor();
		c.setAccessible(true);
		return c.newInstance();
	}

	static Field field(Class<?> c, String name) throws Exception {
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** A static of GameEngine, or "Class.field" of another game class. */
	Object get(String name) throws Exception {
		int dot = name.indexOf('.');
		if (dot > 0) return field(cls(name.substring(0, dot)), name.substring(dot + 1)).get(null);
		return field(engine, name).get(null);
	}

	int i(String name) throws Exception {
		return ((Number) get(name)).intValue();
	}

	boolean b(String name) throws Exception {
		return (Boolean) get(name);
	}

	/** Element n of a static array. */
	int at(String name, int n) throws Exception {
		return ((Number) Array.get(get(name), n)).intValue();
	}

	static Object of(Object o, String name) throws Exception {
		return field(o.getClass(), name).get(o);
	}

	void set(String name, Object v) throws Exception {
		int dot = name.indexOf('.');
		Class<?> c = dot > 0 ? cls(name.substring(0, dot)) : engine;
		field(c, dot > 0 ? name.substring(dot + 1) : name).set(null, v);
	}

	/** Calls a method of GameEngine (or "Class.method") by name and argument count. */
	Object call(String name, Object... args) throws Exception {
		int dot = name.indexOf('.');
		Class<?> c = dot > 0 ? cls(name.substring(0, dot)) : engine;
		String m = dot > 0 ? name.substring(dot + 1) : name;
		for (; c != null; c = c.getSuperclass()) {
			for (Method x : c.getDeclaredMethods()) {
				if (x.getName().equals(m) && x.getParameterCount() == args.length) {
					x.setAccessible(true);
					return x.invoke(java.lang.reflect.Modifier.isStatic(x.getModifiers()) ? null : canvas, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	/**
	 * Moves the actors of list n, all but the kept ones, 1000 px east and adds them to moved: out of
	 * the way of a case run with the game hidden, when nothing else moves. moveBack returns them.
	 */
	void moveAside(List<Object> moved, int n, Object... kept) throws Exception {
		Field x = field(cls("Actor"), "posX");
		for (Object a = ((Object[]) get("objectLists"))[n]; a != null; a = of(a, "next")) {
			if (!Arrays.asList(kept).contains(a)) {
				x.set(a, (Integer) x.get(a) + (1000 << 8));
				moved.add(a);
			}
		}
	}

	void moveBack(List<Object> moved) throws Exception {
		Field x = field(cls("Actor"), "posX");
		for (Object a : moved) x.set(a, (Integer) x.get(a) - (1000 << 8));
	}

	/** Calls an instance method of a game object by name and argument count. */
	static Object callOn(Object o, String name, Object... args) throws Exception {
		for (Method x : o.getClass().getDeclaredMethods()) {
			if (x.getName().equals(name) && x.getParameterCount() == args.length) {
				x.setAccessible(true);
				return x.invoke(o, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	int state() throws Exception {
		return i("gameState");
	}

	long frame() throws Exception {
		return ((Number) get("frameCounter")).longValue();
	}

	/** Waits until n more whole frames have run. */
	void frames(int n) throws Exception {
		long f = frame() + n + 1;
		poll(() -> frame() >= f || state() < 0, 5000 + 100 * n);
	}

	void press(int code) throws Exception {
		call("keyPressed", code);
		frames(2);
	}

	/**
	 * The game's frame ages a held key's count while the release negates it, on two threads, so a
	 * release can be lost: it is given again until the key's slot no longer reads as held.
	 */
	void release(int code) throws Exception {
		int slot = ((Number) call("keyToIndex", code)).intValue();
		for (int n = 0; n < 5; n++) {
			call("keyReleased", code);
			frames(2);
			if (at("keyHeld", slot) <= 0) return;
		}
	}

	/** A key press and release, each seen by the game's frames. */
	void key(int code) throws Exception {
		press(code);
		release(code);
	}

	/** Moves a menu's cursor down to the row. */
	void toRow(int row) throws Exception {
		for (int n = 0; n < 12 && i("menuCursor") != row; n++) {
			key(DOWN);
		}
		assertEquals("menu row", row, i("menuCursor"));
	}

	void keys(int... codes) throws Exception {
		for (int c : codes) key(c);
	}

	/** Holds a key for n frames. */
	void hold(int code, int n) throws Exception {
		call("keyPressed", code);
		frames(n);
		release(code);
	}

	/** Holds a key until the condition holds. */
	void walk(int code, Callable<Boolean> cond) throws Exception {
		call("keyPressed", code);
		try {
			until(cond, 20000);
		} finally {
			release(code);
		}
	}

	/** The player's position in whole pixels: 0 for x, 1 for y. */
	int pos(int axis) throws Exception {
		return (Integer) of(get("player"), axis == 0 ? "posX" : "posY") >> 8;
	}

	void tap(int x, int y) throws Exception {
		call("pointerPressed", x, y);
		frames(2);
		call("pointerReleased", x, y);
		frames(2);
	}

	/**
	 * Waits until the condition holds, then until the frame that met it has ended, as the frame
	 * may write other values after it: paint counts frameCounter as the next frame starts.
	 */
	void until(Callable<Boolean> cond, long ms) throws Exception {
		poll(cond, ms);
		long f = frame();
		poll(() -> frame() != f || state() < 0 || b("hidden"), 5000);
	}

	private void poll(Callable<Boolean> cond, long ms) throws Exception {
		long t = System.currentTimeMillis();
		while (!cond.call()) {
			if (System.currentTimeMillis() - t > ms) fail("timed out; gameState=" + state());
			Thread.sleep(10);
		}
	}

	/** Waits for the scene. */
	void await(int scene) throws Exception {
		long t = System.currentTimeMillis();
		while (state() != scene && System.currentTimeMillis() - t < 60000) {
			Thread.sleep(10);
		}
		assertEquals("gameState", scene, state());
		frames(2);
	}

	/** Ends the game as its own exit does, and waits until the MIDlet is gone. */
	void exit() throws Exception {
		if (state() >= 0) call("exitGame");
		long t = System.currentTimeMillis();
		while (MIDletBridge.getCurrentMIDlet() == midlet && System.currentTimeMillis() - t < 5000) {
			Thread.sleep(20);
		}
	}
}
