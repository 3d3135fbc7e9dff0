/**
 * A scripted map event. runScript matches triggerType against the tile column and triggerArg
 * against the row.
 */
public class ScriptScene {
	int sceneId;
	int triggerType;
	int triggerArg;
	int repeat;
	int requiredEvent;
	String[] flagNames;
	int[] flagValues;
	int commandCount;
	int[][] commandRows;
	int[] battleIds;
	int targetMap;
	int targetX;
	int targetY;
	int[] rewardAmounts;
	int[] rewardIds;

	void addLine(String text, int speaker) {
	}

	void addItem(int itemId, int count) {
	}

	void addBattle(int targetMap, int targetX, int targetY) {
	}

	void addAction(int enemy1, int enemy2, int enemy3, int flag) {
	}

	void addCommand(int tile, int x, int y, int event, int collision) {
	}

	void addJump(int target) {
	}
}
