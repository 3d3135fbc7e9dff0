/*
 * Drives the game for all test classes. start launches MicroEmulator's headless host on a daemon
 * thread and finds the canvas. The other helpers call keyPressed and keyReleased on that canvas
 * from the test thread while the game runs its own loop. So every helper polls the game's public
 * fields through waitFor instead of assuming a key took effect. start, or startNewGame, must run
 * first, since it is the only place the static canvas is set.
 */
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
		// --rms memory keeps record stores in memory, so each JVM starts with no save. The system
		// class loader is asked for so that the nv2 the host loads is the class whose static
		// midlet is read below.
		Thread host = new Thread(() -> Headless.main(new String[] { "--rms",
				"memory", "--appclassloader", "system", "nv2" }));
		// As a daemon, the host thread does not keep the JVM alive after the tests end.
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
		// Polls every 5 ms and fails the calling test after 20 seconds.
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
		// The game changes keyCode once it handles the press. That change is how a read is
		// detected, and releasing before it could let the press go unseen.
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
		// moveState 2 is walking and 1 is standing. The key is let go as soon as the step starts,
		// so only one tile is walked.
		hold(key, "a step", () -> canvas.moveState == 2);
		waitFor("the step to end", () -> canvas.moveState == 1);
	}

	/**
	 * Starts the game without waiting for the logos, then a new game on map 0.
	 */
	static RpgCanvas startNewGame() throws Exception {
		// An end time of 0 cuts the logo wait short.
		start().introEndTime = 0;
		newGame();
		return canvas;
	}

	/**
	 * Starts a new game from the title menu and waits for the field of map 0.
	 */
	static void newGame() throws InterruptedException {
		titleEntry(RpgCanvas.MENU_START);
		waitForLoad();
	}

	/**
	 * Waits until the game has painted one whole frame more.
	 */
	static void nextFrame() throws InterruptedException {
		// Waits for two changes of lastFrameTime. The first may only end a frame already under way
		// at the call; the second ends one drawn wholly after it.
		for (int i = 0; i < 2; ++i) {
			long frame = canvas.lastFrameTime;
			waitFor("a frame", () -> canvas.lastFrameTime != frame);
		}
	}

	/**
	 * Moves to a map and tile by the game's own map-change command, as a script does.
	 */
	static void goTo(int map, int x, int y) throws InterruptedException {
		// Command 1 takes map, x and y, with an empty fourth argument.
		canvas.queueCommand(1, "" + map, "" + x, "" + y, "");
		waitForLoad();
	}

	/**
	 * Reads the dialogue lines that show in the field, as text@portrait, closing each page with 5,
	 * until no command is left or the screen changes.
	 */
	static String readDialogue() throws InterruptedException {
		StringBuilder seen = new StringBuilder();
		String shown = null;
		while (true) {
			nextFrame();
			if (canvas.screenState != 2)
				break;
			if (canvas.pendingCommand != -1 && canvas.dialogText != null
					&& canvas.dialogText.length() > 0) {
				// Pages are compared by reference: a page counts as new when dialogText holds a
				// different object, so each page is recorded once however many frames it stays.
				if (canvas.dialogText != shown)
					seen.append(canvas.dialogText).append('@')
							.append(canvas.portraitIndex).append('\n');
				shown = canvas.dialogText;
				// 5 closes the page, and the next pass looks again after a full frame.
				tap(53);
			} else if (canvas.pendingCommand == -1
					&& canvas.findPendingCommand() == -1)
				break;
		}
		return seen.toString();
	}

	/**
	 * Opens the system menu and confirms an entry.
	 */
	static void systemMenu(int entry) throws InterruptedException {
		tap(-6);
		while (canvas.systemMenuCursor != entry)
			tap(-2);
		tap(-5);
	}

	static void waitForLoad() throws InterruptedException {
		// Waiting for screen 4 first keeps this from returning on the field shown before the load
		// began.
		waitFor("the load screen", () -> canvas.screenState == 4);
		waitFor("the field", () -> canvas.screenState == 2);
	}

	/**
	 * Waits on the title menu, then picks the entry by moving down from the top.
	 */
	static void titleEntry(int entry) throws InterruptedException {
		waitFor("the title menu", () -> canvas.screenState == 1
				&& canvas.subState == 0);
		// The cursor only moves down; the menu wraps, so every entry can be reached.
		while (canvas.menuIndex != entry)
			tap(-2);
		tap(-5);
	}
}
