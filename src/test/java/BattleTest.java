import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A battle with one enemy, then one with three enemies of id 0 (60 HP, attack 10, 10 experience)
 * met on map 2, driven round by round through ordered steps, then a third one that is lost.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
	// With this seed the first step's encounter roll starts a battle.
	static final long ENCOUNTER_SEED = 5;
	static RpgCanvas canvas;

	@BeforeClass
	public static void start() throws Exception {
		// startNewGame leaves the hero on map 0, and goTo moves him to map 2, where the random
		// encounters of later steps happen.
		canvas = Game.startNewGame();
		Game.goTo(2, 20, 20);
	}

	/**
	 * Picks an option of the command strip: 0 attack, 1 skill, 2 item.
	 */
	static void option(int option) throws InterruptedException {
		// The strip is screen 3 with subState 1. Waiting for it first keeps the presses below from
		// landing before the strip takes input.
		Game.waitFor("the command strip", () -> canvas.screenState == 3
				&& canvas.subState == 1);
		while (canvas.battleCursor != option) {
			int cursor = canvas.battleCursor;
			// Each hold of -4 ends on the first cursor change, so one press never moves the cursor
			// twice.
			Game.hold(-4, "the strip cursor", () -> canvas.battleCursor != cursor);
		}
		// 53 is the 5 key, which confirms the option under the cursor.
		Game.tap(53);
	}

	static void confirmTarget() throws InterruptedException {
		// The key is held rather than tapped: it stays down until subState leaves 6, the target
		// choice, so the action has been accepted when this returns.
		Game.hold(53, "the action", () -> canvas.subState != 6);
	}

	/**
	 * The hero's HP each time it changes, until the strip comes back or the battle ends.
	 */
	static List<Integer> hpUntilRoundEnds() throws InterruptedException {
		// The first entry is the HP at the start of the round. Later entries are added only when
		// the value differs from the last one, so each enemy hit shows up as one entry.
		List<Integer> hp = new ArrayList<>();
		hp.add((int) canvas.partyStats[0][2]);
		Game.waitFor("the round to end", () -> {
			int now = canvas.partyStats[0][2];
			if (hp.get(hp.size() - 1) != now)
				hp.add(now);
			// The wait ends when the game leaves the battle screen, on victory or defeat, or when
			// the strip comes back to start the next round.
			return canvas.screenState != 3 || canvas.subState == 1;
		});
		return hp;
	}

	@Test
	public void step0VictoryOverASingleEnemy() throws Exception {
		// Queues command 3, which with these arguments starts the single-enemy battle.
		canvas.queueCommand(3, "0", "-1", "-1", "0");
		option(0);
		confirmTarget();
		Game.waitFor("the field", () -> canvas.screenState == 2);
		// The first field dialogue after the win is expected to be the battle-end message.
		assertTrue(Game.readDialogue().startsWith("战斗结束"));
	}

	@Test
	public void step1RandomEncounterOnMap2() throws Exception {
		// A fresh Random with this seed makes the first step start a battle on every run.
		canvas.random = new Random(ENCOUNTER_SEED);
		Game.step(-4);
		Game.waitFor("the battle", () -> canvas.screenState == 3);
		assertEquals(3, canvas.enemyCount);
		for (int i = 0; i < 3; ++i) {
			// All three enemies read 0 in column 11 and 1 in column 12, so all three stand.
			assertEquals(0, canvas.battleUnits[i][11]);
			assertEquals(1, canvas.battleUnits[i][12]);
		}
	}

	@Test
	public void step2AttackSkillThenEachOfTheThreeEnemiesHits() throws Exception {
		option(1);
		// Choosing skill opens the skill list, subState 5, with introFrame at 4.
		assertEquals(4, canvas.introFrame);
		assertEquals(5, canvas.subState);
		// Two -4 taps move the list cursor to the attack skill, which aims at the enemies
		// (targetSide 1).
		Game.tap(-4);
		Game.tap(-4);
		Game.tap(53);
		assertEquals(6, canvas.subState);
		assertEquals(1, canvas.targetSide);
		confirmTarget();
		// HP goes 100 and then takes three hits of 10, one per enemy: 90, 80, 70. MP ends at 100 -
		// 20 = 80, and enemy 0 drops from 60 to 30 HP.
		assertEquals(Arrays.asList(100, 90, 80, 70), hpUntilRoundEnds());
		assertEquals(80, canvas.partyStats[0][3]);
		assertEquals(30, canvas.battleUnits[0][0]);
	}

	@Test
	public void step3HealingSkillTargetsTheParty() throws Exception {
		option(1);
		// One -4 tap lands on the healing skill, which aims at the party (targetSide 2).
		Game.tap(-4);
		Game.tap(53);
		assertEquals(2, canvas.targetSide);
		confirmTarget();
		// HP goes 70 + 20 = 90 from the heal, then three hits of 10 give 80, 70, 60. MP ends at 80
		// - 10 = 70.
		assertEquals(Arrays.asList(70, 90, 80, 70, 60), hpUntilRoundEnds());
		assertEquals(70, canvas.partyStats[0][3]);
	}

	@Test
	public void step4ItemsHealAndRunOut() throws Exception {
		// Emptying item 1 makes the first pick fail.
		canvas.inventoryCounts[1][1] = 0;
		option(2);
		// -3 moves the item cursor to item 1. The refusal keeps subState at 4, the item list, so
		// the next keys still act there.
		Game.tap(-3);
		Game.tap(53);
		assertEquals("没有足够的物品", canvas.itemMessage);
		assertEquals(4, canvas.subState);
		// -4 moves back to item 0, whose count drops from 3 to 2. Its heal also aims at the party.
		Game.tap(-4);
		Game.tap(53);
		assertEquals(2, canvas.targetSide);
		confirmTarget();
		// HP goes 60 + 20 = 80, then three hits of 10.
		assertEquals(Arrays.asList(60, 80, 70, 60, 50), hpUntilRoundEnds());
		assertEquals(2, canvas.inventoryCounts[0][1]);
	}

	@Test
	public void step5StripTargetChoiceCancelAndLunge() throws Exception {
		option(0);
		// Attack skips the list and goes straight to the target choice, with the cursor on enemy
		// 0.
		assertEquals(6, canvas.subState);
		assertEquals(0, canvas.targetIndex);
		// -7 cancels back to the strip, which option(0) then waits for.
		Game.tap(-7);
		option(0);
		Game.hold(-4, "the target cursor", () -> canvas.targetIndex == 1);
		confirmTarget();
		// enemy 1 falls to the hero's attack of 65; enemy 2 still strikes
		assertEquals(Arrays.asList(50, 40), hpUntilRoundEnds());
		assertEquals(60 - 65, canvas.battleUnits[1][0]);
		assertEquals(0, canvas.battleUnits[1][12]);
		option(0);
		// From enemy 0, one -4 press is expected to skip the fallen enemy 1 and land on 2. The -7
		// afterwards leaves the strip open for the next step.
		Game.hold(-4, "the target cursor", () -> canvas.targetIndex != 0);
		assertEquals(2, canvas.targetIndex);
		Game.tap(-7);
	}

	@Test
	public void step6VictoryExperienceDropAndLevel() throws Exception {
		int itemsBefore = 0;
		for (int i = 0; i < 6; ++i)
			itemsBefore += canvas.inventoryCounts[i][1];
		// Column 9 holds experience. 100 there plus the 30 earned from three enemies of 10 each is
		// expected to reach level 2 and leave column 9 at 0.
		canvas.partyStats[0][9] = 100;
		option(0);
		// This first attack fells enemy 0, which has 30 HP left. The next target choice opening on
		// 2, the only enemy standing, shows this.
		confirmTarget();
		hpUntilRoundEnds();
		option(0);
		assertEquals(2, canvas.targetIndex);
		confirmTarget();
		Game.waitFor("the field", () -> canvas.screenState == 2);
		String[] lines = Game.readDialogue().split("\n");
		assertTrue(lines[0], lines[0].startsWith("战斗结束，获得30点经验,"));
		assertTrue(lines[0].endsWith("@0"));
		assertEquals("南宫侠现在是2级@-1", lines[1]);
		// The drop count is the number between 和 and 颗 when the line names a drop, and 0
		// otherwise. The inventory total must rise by exactly that count.
		int drops = lines[0].contains("和") ? Integer.parseInt(lines[0]
				.substring(lines[0].indexOf("和") + 1, lines[0].indexOf("颗"))) : 0;
		int itemsAfter = 0;
		for (int i = 0; i < 6; ++i)
			itemsAfter += canvas.inventoryCounts[i][1];
		assertEquals(itemsBefore + drops, itemsAfter);
		// At level 2, columns 2 to 5 all read 150, up from 100 at level 1, so HP and MP end full.
		assertArrayEquals(new short[] { 1, 2, 150, 150, 150, 150, 80, 55 },
				Arrays.copyOf(canvas.partyStats[0], 8));
		assertEquals(0, canvas.partyStats[0][9]);
	}

	@Test
	public void step7DefeatReturnsToTheTitle() throws Exception {
		// The same seed starts a battle on the first step again, this time to the left.
		canvas.random = new Random(ENCOUNTER_SEED);
		Game.step(-3);
		Game.waitFor("the battle", () -> canvas.screenState == 3);
		// 15 HP survives one hit of 10 but not two.
		canvas.partyStats[0][2] = 15;
		option(0);
		confirmTarget();
		// enemy 0 falls; enemies 1 and 2 both strike
		assertEquals(Arrays.asList(15, 5, -5), hpUntilRoundEnds());
		// Defeat is expected to return to the title menu: screen 1, subState 0.
		assertEquals(1, canvas.screenState);
		assertEquals(0, canvas.subState);
	}
}
