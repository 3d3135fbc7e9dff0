import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Test helper: starts nv2 in MicroEmulator's headless host and presses keys on its canvas the way
 * the host does. One game per JVM.
 */
public class Game {
	static RpgCanvas canvas;

	static RpgCanvas start() throws Exception {
		Thread host = new Thread(() -> Headless.main(new String[] { "--rms",
				"memory", "--appclassloader", "system", "nv2" }));
		host.setDaemon(true);
		host.start();
		waitFor("the game canvas", () -> nv2.midlet != null
				&& Display.getDisplay(nv2.midlet).getCurrent() instanceof RpgCanvas);
		canvas = (RpgCanvas) Display.getDisplay(nv2.midlet).getCurrent();
		return canvas;
	}

	static void waitFor(String what, BooleanSupplier condition)
			throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what,
					System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}

	/**
	 * Presses a key until the screen consumes it, then lets it go.
	 */
	static void tap(int key) throws InterruptedException {
		canvas.keyPressed(key);
		waitFor("key " + key + " to be read", () -> canvas.keyCode != key);
		canvas.keyReleased(key);
	}

	/**
	 * Holds a key until the condition holds, then lets it go.
	 */
	static void hold(int key, String what, BooleanSupplier condition)
			throws InterruptedException {
		canvas.keyPressed(key);
		waitFor(what, condition);
		canvas.keyReleased(key);
	}

	/**
	 * Waits on the title menu, then picks the entry by moving down from the top.
	 */
	static void titleEntry(int entry) throws InterruptedException {
		waitFor("the title menu", () -> canvas.screenState == 1
				&& canvas.subState == 0);
		while (canvas.menuIndex != entry)
			tap(-2);
		tap(-5);
	}
}
