import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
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
		// startApp makes the display: asking for it earlier would make a second one
		waitFor("the display", () -> nv2.midlet != null
				&& MIDletBridge.getMIDletContext(nv2.midlet) != null
				&& MIDletBridge.getMIDletAccess(nv2.midlet).getDisplayAccess() != null);
		waitFor("the game canvas", () -> Display.getDisplay(nv2.midlet)
				.getCurrent() instanceof RpgCanvas);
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
	 * Walks one tile: holds the arrow until the step starts, then waits for it to end.
	 */
	static void step(int key) throws InterruptedException {
		hold(key, "a step", () -> canvas.moveState == 2);
		waitFor("the step to end", () -> canvas.moveState == 1);
	}

	/**
	 * Starts a new game from the title menu and waits for the field of map 0.
	 */
	static void newGame() throws InterruptedException {
		titleEntry(RpgCanvas.MENU_START);
		waitFor("the load screen", () -> canvas.screenState == 4);
		waitFor("the field", () -> canvas.screenState == 2);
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
