/*
 * Walks the title screen of one game: logos, the wrapping menu, help, about, Continue with no
 * save, and Quit. Each step starts where the last one left. Screen 1 is the title, whose subState
 * 0 is the menu and 3 and 4 the help and about text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The start and the title menu's entries, in one game driven through ordered steps.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {
	static RpgCanvas canvas;
	static long started;

	@BeforeClass
	public static void start() throws Exception {
		// The time is taken before start, so the logo time is measured from launch.
		started = System.currentTimeMillis();
		canvas = Game.start();
	}

	@Test
	public void step1LogosThenTitleMenuThatWraps() throws Exception {
		// Logo 1 is screen 0, subState 0 once its image is loaded; logo 2 is subState 1.
		Game.waitFor("logo 1", () -> canvas.screenState == 0 && canvas.subState == 0
				&& canvas.logoImage != null);
		Game.waitFor("logo 2", () -> canvas.subState == 1);
		Game.waitFor("the title menu", () -> canvas.screenState == 1);
		// The two logos together are expected to last at least 6 seconds.
		assertTrue(System.currentTimeMillis() - started >= 6000);
		assertEquals(0, canvas.menuIndex);
		Game.tap(-1);
		assertEquals(4, canvas.menuIndex);
		Game.tap(-2);
		assertEquals(0, canvas.menuIndex);
	}

	@Test
	public void step2HelpPagesForwardAndBack() throws Exception {
		Game.titleEntry(RpgCanvas.MENU_HELP);
		Game.waitFor("the help text", () -> canvas.subState == 3);
		assertEquals(0, canvas.textPage);
		// -2 pages forward and -1 back. 5 and the left soft key -6 also page forward, so the help
		// ends on page 1.
		Game.tap(-2);
		assertEquals(1, canvas.textPage);
		Game.tap(-1);
		assertEquals(0, canvas.textPage);
		Game.tap(53);
		Game.tap(-1);
		Game.tap(-6);
		assertEquals(1, canvas.textPage);
		// -7 leaves the text for the menu.
		Game.tap(-7);
		Game.waitFor("the title menu", () -> canvas.subState == 0);
	}

	@Test
	public void step3AboutPagesAndBack() throws Exception {
		Game.titleEntry(RpgCanvas.MENU_ABOUT);
		Game.waitFor("the about text", () -> canvas.subState == 4);
		Game.tap(-7);
		Game.waitFor("the title menu", () -> canvas.subState == 0);
	}

	@Test
	public void step4ContinueWithoutSaveStaysOnTitle() throws Exception {
		// The record store is in memory, so no save exists and Continue is expected to leave the
		// menu showing.
		Game.titleEntry(RpgCanvas.MENU_CONTINUE);
		Game.waitFor("the title menu", () -> canvas.subState == 0);
		Game.nextFrame();
		assertEquals(1, canvas.screenState);
		assertEquals(0, canvas.subState);
	}

	@Test
	public void step5QuitEndsLoopAndDestroysMidlet() throws Exception {
		Game.titleEntry(RpgCanvas.MENU_QUIT);
		// Quit only stops the loop. Destroying the MIDlet follows, seen as its context going null.
		Game.waitFor("the loop to end", () -> !RpgCanvas.running);
		Game.waitFor("the MIDlet to be destroyed",
				() -> MIDletBridge.getMIDletContext(nv2.midlet) == null);
		assertFalse(RpgCanvas.running);
		assertNull(MIDletBridge.getMIDletContext(nv2.midlet));
	}
}
