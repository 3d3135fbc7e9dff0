/*
 * Drives scripted scenes in one new game. Some are the real scripts of maps 0, 1, 2, 4, 5 and 7.
 * Others are ScriptScene objects built here, which fire swaps into canvas.scripts for one press of
 * 5 before putting the map's own back. What shows is read as text@portrait lines through
 * Game.readDialogue. The steps share one game, so they rely on running in name order.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Scripted story events, in one game driven through ordered steps.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {
	static RpgCanvas canvas;

	@BeforeClass
	public static void start() throws Exception {
		canvas = Game.startNewGame();
	}

	static void walk(int key, int steps) throws InterruptedException {
		for (int i = 0; i < steps; ++i)
			Game.step(key);
	}

	/**
	 * One frame later, no command may be running or waiting.
	 */
	static void assertNothingHappens() throws InterruptedException {
		Game.nextFrame();
		assertEquals(-1, canvas.pendingCommand);
		assertEquals(-1, canvas.findPendingCommand());
	}

	/**
	 * Builds a scene whose one line has portrait 0. A required value of -1 means no required
	 * event, as step 4 shows.
	 */
	static ScriptScene scene(int id, int required, int repeat, String line) {
		ScriptScene scene = new ScriptScene();
		scene.sceneId = id;
		scene.requiredEvent = required;
		scene.repeat = repeat;
		scene.addLine(line, 0);
		return scene;
	}

	/**
	 * Puts the scenes on the tile that the hero faces, behind one on another tile so that script
	 * and slot indices differ, presses 5 and reads what shows; then the map's scenes come back.
	 */
	static String fire(ScriptScene... scenes) throws InterruptedException {
		ScriptScene[] mapScenes = canvas.scripts;
		int mapCount = canvas.scriptCount;
		for (ScriptScene scene : scenes) {
			// With facing set to 1 (down), the tile at y + 1 is the one the hero faces and the one
			// 5 acts on.
			scene.tileX = canvas.playerX;
			scene.tileY = canvas.playerY + 1;
		}
		canvas.facing = 1;
		canvas.scripts = new ScriptScene[scenes.length + 1];
		// A blank scene in slot 0 lies on another tile, so the scenes under test start at slot 1.
		canvas.scripts[0] = new ScriptScene();
		System.arraycopy(scenes, 0, canvas.scripts, 1, scenes.length);
		canvas.scriptCount = scenes.length + 1;
		Game.tap(53);
		String seen = Game.readDialogue();
		canvas.scripts = mapScenes;
		canvas.scriptCount = mapCount;
		return seen;
	}

	@Test
	public void step1DialogueThenRewardAndMapEditsOnce() throws Exception {
		// Five steps down from the start reach the opening dialogue.
		walk(-2, 5);
		Game.waitFor("the dialogue", () -> canvas.pendingCommand != -1);
		// -2 and -1 page the dialogue forward and back. -4 is ignored while it shows, so the hero
		// stays at x 3.
		Game.tap(-2);
		assertEquals(1, canvas.dialogPage);
		Game.tap(-1);
		assertEquals(0, canvas.dialogPage);
		Game.tap(-4);
		assertEquals(1, canvas.moveState);
		assertEquals(3, canvas.playerX);
		assertEquals("天宗的封剑大会就要开始了，你还在这里睡懒觉，难怪你的仙剑是最差的@1\n"
				+ "我自逍遥我自仙，破仙剑我才不稀罕@0\n"
				+ "得了得了，赶紧去大殿不要乱跑,拿着5颗金创药防身@1\n", Game.readDialogue());
		// The reward of 5 healing items on top of the starting 3 gives 8, and tileMap entries
		// [3][9] and [3][8] become 16.
		assertEquals(8, canvas.inventoryCounts[0][1]);
		assertEquals(16, canvas.tileMap[3][9]);
		assertEquals(16, canvas.tileMap[3][8]);
		// Leaving the tile and coming back must not fire the scene again or give the items twice.
		Game.step(-1);
		Game.step(-2);
		assertNothingHappens();
		assertEquals(8, canvas.inventoryCounts[0][1]);
	}

	@Test
	public void step2ItemGainCapsAt99WithNotice() throws Exception {
		ScriptScene gift = new ScriptScene();
		// A scene whose only effect is a gain of 5 of item 0.
		gift.addItem(0, 5);
		canvas.inventoryCounts[0][1] = 93;
		// 93 + 5 = 98 stays under the cap with no message. 97 + 5 = 102 is cut to 99 and shows the
		// notice with portrait -1.
		assertEquals("", fire(gift));
		assertEquals(98, canvas.inventoryCounts[0][1]);
		canvas.inventoryCounts[0][1] = 97;
		assertEquals("物品数量不能超过99颗@-1\n", fire(gift));
		assertEquals(99, canvas.inventoryCounts[0][1]);
	}

	@Test
	public void step3MapChangeAndReplayOfFiredEdits() throws Exception {
		// Saves on map 0, then steps down into the change to map 1, arriving at (10,3). Loading
		// the save must bring back map 0 and the edits fired in step 1.
		Game.systemMenu(2);
		Game.step(-2);
		Game.waitForLoad();
		assertEquals(1, canvas.mapIndex);
		assertEquals(10, canvas.playerX);
		assertEquals(3, canvas.playerY);
		Game.systemMenu(3);
		Game.waitForLoad();
		assertEquals(0, canvas.mapIndex);
		// The edits are replayed as pending commands after the load, so the test waits for them to
		// drain before reading tileMap.
		Game.waitFor("the replayed edits", () -> canvas.findPendingCommand() == -1);
		assertEquals(16, canvas.tileMap[3][9]);
		assertEquals(16, canvas.tileMap[3][8]);
	}

	@Test
	public void step4WhatRunScriptPicks() throws Exception {
		// Scene A lies before B on the same tile, and B, the later one, wins whenever it may run.
		ScriptScene other = scene(901, -1, 0, "A");
		// no required event: always runs
		ScriptScene last = scene(902, -1, 0, "B");
		assertEquals("B@0\n", fire(other, last));
		assertEquals("B@0\n", fire(other, last));
		// required event not fired: gives way to the other scene on the tile
		last = scene(902, 999, 0, "B");
		assertEquals("A@0\n", fire(other, last));
		// required event fired: runs
		canvas.markTriggered(903);
		last = scene(902, 903, 0, "B");
		assertEquals("B@0\n", fire(other, last));
		// repeat 1 on its own id: runs once, then nothing
		last = scene(904, 904, 1, "B");
		assertEquals("B@0\n", fire(other, last));
		// The second press is expected to show nothing at all, not even scene A.
		assertEquals("", fire(other, last));
	}

	@Test
	public void step5StoryOrderOnMaps4And7() throws Exception {
		// On map 4 at (19,15), one step up meets a line that shows only once: stepping off and
		// back shows nothing.
		Game.goTo(4, 19, 15);
		Game.step(-1);
		assertEquals("行行好吧，我已经有几天没有吃饭了,施舍点银子吧@4\n", Game.readDialogue());
		Game.step(-2);
		Game.step(-1);
		assertNothingHappens();
		// Ten steps left and three up reach a tile where 5 starts four lines. Three down and ten
		// right then lead to map 5, arriving at (0,3).
		walk(-3, 10);
		walk(-1, 3);
		Game.tap(53);
		assertEquals(4, Game.readDialogue().split("\n").length);
		walk(-2, 3);
		walk(-4, 10);
		Game.waitForLoad();
		assertEquals(5, canvas.mapIndex);
		assertEquals(0, canvas.playerX);
		assertEquals(3, canvas.playerY);

		Game.goTo(7, 9, 10);
		// On map 7 the same line shows on each of two visits, so that scene repeats.
		for (int visit = 0; visit < 2; ++visit) {
			Game.step(-1);
			assertEquals("祭天大典期间，不得擅闯@7\n", Game.readDialogue());
			Game.step(-2);
		}
	}

	@Test
	public void step6ScriptedBattleWithThreeEnemies() throws Exception {
		// On map 2 at (13,27), 5 shows one line and then starts a battle against three enemies of
		// id 0, each with 60 HP.
		Game.goTo(2, 13, 27);
		Game.tap(53);
		assertEquals("蜂妖在前面,怕怕@0\n", Game.readDialogue());
		Game.waitFor("the battle", () -> canvas.screenState == 3);
		assertEquals(3, canvas.enemyCount);
		for (int i = 0; i < 3; ++i) {
			assertEquals(60, canvas.battleUnits[i][0]);
			assertEquals(0, canvas.battleUnits[i][11]);
		}
	}
}
