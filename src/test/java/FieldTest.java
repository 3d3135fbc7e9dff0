import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * New game, walking, the party menu, the system menu and save and load, in one game driven
 * through ordered steps on map 0.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FieldTest {
	static RpgCanvas canvas;

	@BeforeClass
	public static void start() throws Exception {
		canvas = Game.start();
		// An end time of 0 lets the logos finish at once, so newGame does not sit through them.
		canvas.introEndTime = 0;
	}

	@Test
	public void step1NewGameLoadsMap0WithTheHeroAlone() throws Exception {
		Game.newGame();
		assertEquals(0, canvas.mapIndex);
		assertEquals(40, canvas.mapWidth);
		assertEquals(3, canvas.playerX);
		assertEquals(4, canvas.playerY);
		assertEquals(1, canvas.facing);
		assertEquals("南宫侠", canvas.partyNames[0]);
		// The hero's columns 0 to 5 read 1, level 1, then 100 four times. Slots 1 and 2 hold 0 in
		// column 0, so they are empty.
		assertArrayEquals(new short[] { 1, 1, 100, 100, 100, 100 },
				java.util.Arrays.copyOf(canvas.partyStats[0], 6));
		assertEquals(0, canvas.partyStats[1][0]);
		assertEquals(0, canvas.partyStats[2][0]);
		for (int i = 0; i < 6; ++i)
			assertEquals(3, canvas.inventoryCounts[i][1]);
	}

	@Test
	public void step2WalkingStepsTurnsAndStopsAtTheEdge() throws Exception {
		// Pressing right turns the hero to face 3 and starts the scroll before playerX changes.
		canvas.keyPressed(-4);
		Game.waitFor("the view to scroll", () -> canvas.stepOffsetX > 0);
		assertEquals(3, canvas.facing);
		// playerX becomes 4 when the first step ends. Holding the key starts a second step at once
		// (moveState 2), and that step finishes at 5 after the release.
		Game.waitFor("a second step while held", () -> canvas.playerX == 4
				&& canvas.moveState == 2);
		canvas.keyReleased(-4);
		Game.waitFor("standing", () -> canvas.moveState == 1);
		assertEquals(5, canvas.playerX);
		assertEquals(4, canvas.playerY);
		// Four steps up from row 4 reach row 0.
		for (int y = 3; y >= 0; --y)
			Game.step(-1);
		assertEquals(0, canvas.playerY);
		Game.step(-3);
		assertEquals(4, canvas.playerX);
		assertEquals(4, canvas.facing);
		// off the map: he turns and stays
		Game.hold(-1, "a turn", () -> canvas.facing == 2);
		// One frame later he is expected to be standing (moveState 1) rather than starting a step.
		Game.nextFrame();
		assertEquals(1, canvas.moveState);
		assertEquals(4, canvas.playerX);
		assertEquals(0, canvas.playerY);
	}

	@Test
	public void step3PartyMenuStatusItemAndSkill() throws Exception {
		// 50 HP leaves room for the 20 HP that the item and the skill each heal.
		canvas.partyStats[0][2] = 50;
		// -7 opens the party menu (subState 2). Each -5 goes one level deeper: subScreen 0, then
		// 1, then 3, the item list.
		Game.tap(-7);
		assertEquals(2, canvas.subState);
		assertEquals(0, canvas.subScreen);
		Game.tap(-5);
		assertEquals(1, canvas.subScreen);
		Game.tap(-5);
		assertEquals(3, canvas.subScreen);
		// Using item 0 gives 50 + 20 = 70 HP and lowers its count from 3 to 2.
		Game.tap(-5);
		assertEquals("成功使用物品", canvas.itemMessage);
		assertEquals(70, canvas.partyStats[0][2]);
		assertEquals(2, canvas.inventoryCounts[0][1]);
		Game.tap(-7);
		assertEquals(1, canvas.subScreen);
		// -4 moves from items to skills. subScreen 5 is the skill list.
		Game.tap(-4);
		Game.tap(-5);
		assertEquals(5, canvas.subScreen);
		// The first skill heals: HP goes 70 + 20 = 90 and MP goes 100 - 10 = 90.
		Game.tap(-5);
		assertEquals("使用魔法成功", canvas.actionMessage);
		assertEquals(90, canvas.partyStats[0][2]);
		assertEquals(90, canvas.partyStats[0][3]);
		// Each -7 climbs one level, back out to the field.
		Game.tap(-7);
		assertEquals(1, canvas.subScreen);
		Game.tap(-7);
		assertEquals(0, canvas.subScreen);
		Game.tap(-7);
		assertEquals(0, canvas.subState);
	}

	@Test
	public void step4ItemAndSkillRefusals() throws Exception {
		// With full HP and MP, both kinds of restoring item are refused.
		canvas.partyStats[0][2] = 100;
		canvas.partyStats[0][3] = 100;
		Game.tap(-7);
		Game.tap(-5);
		Game.tap(-3);
		Game.tap(-5);
		Game.tap(-5);
		assertEquals("血已满无需使用该物品", canvas.itemMessage);
		for (int i = 0; i < 3; ++i)
			Game.tap(-3);
		Game.tap(-5);
		assertEquals("魔法已满无需使用该物品", canvas.itemMessage);
		canvas.inventoryCounts[3][1] = 0;
		Game.tap(-5);
		assertEquals("没有足够的物品", canvas.itemMessage);
		Game.tap(-7);
		Game.tap(-4);
		Game.tap(-5);
		// -3 moves to an attack skill, which is refused outside battle.
		Game.tap(-3);
		Game.tap(-5);
		assertEquals("非战斗状态下不能使用攻击性魔法", canvas.actionMessage);
		// 5 MP is below the heal skill's cost of 10. So after -4 moves back to it, the MP refusal
		// shows and HP stays at 50.
		canvas.partyStats[0][2] = 50;
		canvas.partyStats[0][3] = 5;
		Game.tap(-4);
		Game.tap(-5);
		assertEquals("没有足够的魔法点数", canvas.actionMessage);
		assertEquals(50, canvas.partyStats[0][2]);
		Game.tap(-7);
		Game.tap(-7);
		Game.tap(-7);
		assertEquals(0, canvas.subState);
	}

	@Test
	public void step5SystemMenuWrapsResumesAndShowsHelp() throws Exception {
		Game.tap(-6);
		assertEquals(1, canvas.subState);
		// The five entries wrap: up from 0 gives 4, and down from 4 gives 0.
		Game.tap(-1);
		assertEquals(4, canvas.systemMenuCursor);
		Game.tap(-2);
		assertEquals(0, canvas.systemMenuCursor);
		// Entry 0 closes the menu. Entry 1 opens help (subState 5), and each -7 steps back one
		// level.
		Game.tap(-5);
		assertEquals(0, canvas.subState);
		Game.tap(-6);
		Game.tap(-2);
		Game.tap(-5);
		assertEquals(5, canvas.subState);
		Game.tap(-7);
		assertEquals(1, canvas.subState);
		Game.tap(-7);
		assertEquals(0, canvas.subState);
	}

	@Test
	public void step6SaveThenLoadAndContinueBringBackTheSave() throws Exception {
		// Each row is cloned, since the game keeps writing into partyStats.
		short[][] stats = new short[3][];
		for (int i = 0; i < 3; ++i)
			stats[i] = canvas.partyStats[i].clone();
		// Entry 2 saves and returns to the field. Moving and dropping HP to 1 afterwards makes the
		// load's effect visible.
		Game.systemMenu(2);
		assertEquals(0, canvas.subState);
		Game.step(-2);
		canvas.partyStats[0][2] = 1;
		// Entry 3 loads, so position (4,0) and the copied stats must come back.
		Game.systemMenu(3);
		Game.waitForLoad();
		assertEquals(4, canvas.playerX);
		assertEquals(0, canvas.playerY);
		assertArrayEquals(stats, canvas.partyStats);
		canvas.partyStats[0][2] = 1;
		// Entry 4 goes to the title (screen 1), where Continue must load the same save.
		Game.systemMenu(4);
		assertEquals(1, canvas.screenState);
		Game.titleEntry(RpgCanvas.MENU_CONTINUE);
		Game.waitForLoad();
		assertEquals(4, canvas.playerX);
		assertEquals(0, canvas.playerY);
		assertArrayEquals(stats, canvas.partyStats);
	}

	@Test
	public void step7SaveAndLoadRoundTripEverySavedValue() throws Exception {
		short[][] stats = new short[3][13];
		int[][] items = new int[6][2];
		int[] events = new int[200];
		// Every saved cell gets a distinct value, so a swapped or skipped field fails. Stats run
		// from 1000 to 1038, row by row.
		for (int i = 0; i < 39; ++i)
			stats[i / 13][i % 13] = (short) (1000 + i);
		// Item row r becomes [5 - r, 95 - r]: row 0 is [5, 95] and row 5 is [0, 90], so every
		// count stays below 99.
		for (int i = 0; i < 12; ++i)
			items[i / 2][i % 2] = 5 - i / 2 + i % 2 * 90;
		for (int i = 0; i < 200; ++i)
			events[i] = 1000 + i;
		// Stepping right to x 5 before the save and down after it shows that the saved position is
		// what comes back.
		Game.step(-4);
		for (int i = 0; i < 3; ++i)
			canvas.partyStats[i] = stats[i].clone();
		for (int i = 0; i < 6; ++i)
			canvas.inventoryCounts[i] = items[i].clone();
		canvas.triggeredEvents = events.clone();
		Game.systemMenu(2);
		// Fresh zeroed arrays replace the canvas's own, so the asserts can pass only if loading
		// writes the values back.
		canvas.partyStats = new short[3][13];
		canvas.inventoryCounts = new int[6][2];
		canvas.triggeredEvents = new int[200];
		Game.step(-2);
		Game.systemMenu(3);
		Game.waitForLoad();
		assertEquals(0, canvas.mapIndex);
		assertEquals(5, canvas.playerX);
		assertEquals(0, canvas.playerY);
		assertArrayEquals(stats, canvas.partyStats);
		assertArrayEquals(items, canvas.inventoryCounts);
		assertArrayEquals(events, canvas.triggeredEvents);
	}
}
