/**
 * A scripted map event. runScript matches tileX against the tile column and tileY against the
 * row.
 */
public class ScriptScene {
	int sceneId;
	int tileX;
	int tileY;
	int repeat;
	// Scene id that must already have fired; -1 lets the scene always run.
	int requiredEvent = -1;
	// Up to five dialogue lines: the text, and the portrait (0 the hero, 1 to 9 NPC frames).
	String[] lineTexts = new String[5];
	int[] linePortraits = new int[5];
	// Map edits, one row each: tile, x, y, event, collision.
	int editCount;
	int[][] mapEdits = new int[5][];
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
			if (lineTexts[i] == null) {
				lineTexts[i] = text;
				linePortraits[i] = speaker;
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
	 * The map change: the target map and its start tile.
	 */
	void addMapChange(int targetMap, int targetX, int targetY) {
		this.targetMap = targetMap;
		this.targetX = targetX;
		this.targetY = targetY;
	}

	/**
	 * The scripted battle: three enemy ids and the battle flag.
	 */
	void addBattle(int enemy1, int enemy2, int enemy3, int flag) {
		battleIds = new int[] { enemy1, enemy2, enemy3, flag };
	}

	void addMapEdit(int tile, int x, int y, int event, int collision) {
		mapEdits[editCount++] = new int[] { tile, x, y, event, collision };
	}

	/**
	 * The scene id that must already have fired.
	 */
	void requireEvent(int sceneId) {
		requiredEvent = sceneId;
	}
}
