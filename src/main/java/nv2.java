/*
 * Keeps the running instance in midlet for tests and exit. startApp creates the canvas only on its
 * first call, so a later resume shows the same game and does not start a second one.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone host starts. It creates the one game canvas, whose constructor starts
 * the game loop.
 */
public class nv2 extends MIDlet {
	public static nv2 midlet;
	RpgCanvas canvas;

	/**
	 * Stores the instance at construction, before startApp runs, so exit and the tests can reach
	 * the MIDlet as soon as the host builds it.
	 */
	public nv2() {
		midlet = this;
	}

	protected void startApp() {
		if (canvas == null)
			canvas = new RpgCanvas();
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}

	/**
	 * Ends the game loop; run() then calls destroyApp.
	 */
	public static void exit() {
		RpgCanvas.running = false;
	}
}
