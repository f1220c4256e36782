import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the GameEngine canvas on the first startApp and hands later life-cycle
 * calls to it.
 */
public final class GloftGAN2 extends MIDlet {
	static GloftGAN2 instance;
	private GameEngine engine;

	protected void startApp() {
		if (engine == null) {
			instance = this;
			engine = new GameEngine();
		} else {
			engine.refreshDisplay();
		}
	}

	protected void pauseApp() {
		GameEngine.suspend();
	}

	protected void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}
