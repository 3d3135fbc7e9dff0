/**
 * A scripted map event. runScript matches triggerType against the tile column and triggerArg
 * against the row.
 */
public class ScriptScene {
	int sceneId;
	int triggerType;
	int triggerArg;
	int repeat;
	// Scene id that must already have fired; -1 lets the scene always run.
	int requiredEvent = -1;
	// Up to five dialogue lines: the text, and the portrait (0 the hero, 1 to 9 NPC frames).
	String[] flagNames = new String[5];
	int[] flagValues = new int[5];
	// Map edits, one row each: tile, x, y, event, collision.
	int commandCount;
	int[][] commandRows = new int[5][];
	// The three enemy ids, then the battle flag; -1 means no battle.
	int[] battleIds = { -1, -1, -1, -1 };
	// Map change; targetMap -1 when there is none.
	int targetMap = -1;
	int targetX;
	int targetY;
	// Up to five rewards: item ids and amounts, amounts above 0 being queued.
	int[] rewardAmounts = new int[5];
	int[] rewardIds = new int[5];

	void addLine(String text, int speaker) {
		for (int i = 0; i < 5; ++i)
			if (flagNames[i] == null) {
				flagNames[i] = text;
				flagValues[i] = speaker;
				break;
			}
	}

	void addItem(int itemId, int count) {
		for (int i = 0; i < 5; ++i)
			if (rewardAmounts[i] == 0) {
				rewardIds[i] = itemId;
				rewardAmounts[i] = count;
				break;
			}
	}

	/**
	 * Despite its name, the map change: the target map and its start tile.
	 */
	void addBattle(int targetMap, int targetX, int targetY) {
		this.targetMap = targetMap;
		this.targetX = targetX;
		this.targetY = targetY;
	}

	/**
	 * The scripted battle: three enemy ids and the battle flag.
	 */
	void addAction(int enemy1, int enemy2, int enemy3, int flag) {
		battleIds = new int[] { enemy1, enemy2, enemy3, flag };
	}

	void addCommand(int tile, int x, int y, int event, int collision) {
		commandRows[commandCount++] = new int[] { tile, x, y, event, collision };
	}

	/**
	 * The scene id that must already have fired.
	 */
	void addJump(int target) {
		requiredEvent = target;
	}
}
