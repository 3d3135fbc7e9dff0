/*
 * Runs a tile-map role-playing game on a 128 by 128 full-screen canvas. A thread repaints about
 * every 80 ms, and each paint draws the screen chosen by screenState (logo, title, field, battle
 * or map load) and its subState step. dispatchScreen then starts at most one queued command: a
 * dialog, map change, cell edit, battle or item gain. Walking onto or facing a tile runs
 * runScript, which turns one matching ScriptScene into commands. keyPressed stores keyCode, which
 * screens consume by resetting it to 8888, and saveGame and loadGame keep the map, position,
 * stats, inventory and fired scene ids in a record store.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class RpgCanvas extends FullCanvas implements Runnable {

	/**
	 * Flipped by the left soft key on the field sound screen (drawFieldScreen subState 3), which
	 * prints it as on or off.
	 */
	public boolean soundOn = true;
	/**
	 * Set to 128 by the constructor. Full-screen fills, clips and the curtain slide widths all
	 * derive from these two values.
	 */
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Tiles visible across and down: 128 / 16 = 8 each. drawBackgroundLayer draws tileWidth + 2
	 * columns and tileHeight + 2 rows, so a partly scrolled edge tile is still covered.
	 */
	public static int tileWidth;
	public static int tileHeight;
	/**
	 * Tile distance from the view edge to the player: halfTileWidth is 8 >> 1 = 4 and
	 * halfTileHeight is (8 >> 1) + 1 = 5. With the extra -1 in drawBackgroundLayer, this puts the
	 * player sprite at screen pixel (64, 66).
	 */
	public static int halfTileWidth;
	public static int halfTileHeight;
	/**
	 * Loop condition of run. The constructor sets it true before starting the thread; once it is
	 * false the loop ends and run calls destroyApp(true) on nv2.midlet.
	 */
	public static boolean running;
	/**
	 * Shared loop counters kept as fields. drawMapLoad, drawTitleScreen, drawPartyList,
	 * drawStatusScreen, drawSystemMenu, saveGame, loadGame and queueScriptCommands all loop on
	 * row, so a loop over row must not call another of these methods partway through.
	 */
	int row;
	int col;
	/**
	 * Last result of getOverlayTile, which drawTiles reads for cells outside the map.
	 */
	int overlayTile;
	/**
	 * Tile sheet of 16-pixel tiles. loadMapImages sets tilesPerRow to its width / 16, and
	 * drawTiles shows one tile by clipping the whole image.
	 */
	Image tileImage;
	/**
	 * Eight enemy sheets, indexed by column 11 of a battle unit. Each holds two frames side by
	 * side: the left half is drawn idle and the right half while that enemy attacks.
	 */
	Image[] enemyImages;
	Image playerImage;
	Image spareImage;
	Image logoImage;
	Image menuImage;
	Image npcImage;
	Image frameImage;
	/**
	 * Only index 0, the battle background, is loaded and drawn.
	 */
	Image[] fightImages;
	Image fightSwordImage;
	Image normalFightImage;
	Image standImage;
	Image swordImage;
	Image shadowImage;
	Image cursorImage;
	Image reserveImage;
	Image extraImage;
	/**
	 * Top-level screen: 0 logo, 1 title, 2 field, 3 battle, 4 map load. dispatchScreen switches on
	 * it every frame.
	 */
	int screenState = 0;
	/**
	 * Step within the current screen. Code that changes screenState also resets this to 0, so the
	 * new screen starts at its first step.
	 */
	int subState = 0;
	// 8888 marks that no key is held
	int keyCode = 0;
	/**
	 * These values are compared with keyCode in the input switches. keyPressed stores the raw
	 * code, so a key is recognized only when the device reports exactly one of these numbers.
	 */
	public final static byte KEY_UP = -1;
	public final static byte KEY_DOWN = -2;
	public final static byte KEY_LEFT = -3;
	public final static byte KEY_RIGHT = -4;
	public final static byte KEY_SOFT_LEFT = -6;
	public final static byte KEY_SOFT_RIGHT = -7;
	public final static byte KEY_SELECT = -5;
	/**
	 * Equal to KEY_UP (-1), so the two names cannot both label cases of one switch; the shown
	 * switches use KEY_UP.
	 */
	public final static byte KEY_SELECT_ALT = -1;
	/**
	 * 53 is the character code of the digit 5 key.
	 */
	public final static byte KEY_NUM5 = 53;
	public final static byte KEY_NUM4 = 4;
	public final static byte KEY_NUM4_ALT = 4;
	/**
	 * 20 is Graphics.TOP | Graphics.LEFT (16 | 4). The draw calls pass the literal 20 for the same
	 * anchor.
	 */
	public final static byte ANCHOR_TOP_LEFT = 20;
	/**
	 * Positions in mainMenuItems. drawTitleScreen jumps to subState menuIndex + 1, so these lead
	 * to title steps 1 to 5.
	 */
	static final int MENU_START = 0;
	static final int MENU_CONTINUE = 1;
	static final int MENU_HELP = 2;
	static final int MENU_ABOUT = 3;
	static final int MENU_QUIT = 4;
	/**
	 * Map size in tiles. Both are read as unsigned bytes from the map file header, so each is 0 to
	 * 255.
	 */
	short mapWidth = 0;
	short mapHeight = 0;
	/**
	 * Map layers indexed [x][y]: tile index, collision (0 is walkable) and NPC frame (negative for
	 * none). releaseMap nulls all three before a load.
	 */
	byte[][] tileMap = null;
	byte[][] collisionMap = null;
	short[][] eventMap = null;
	/**
	 * Map requested by the latest map-change command. drawMapLoad reads it to pick the file and
	 * scripts, then sets it back to -1 when the load completes, so mapIndex holds the loaded map
	 * afterwards.
	 */
	public int mapId = -1;
	public int pendingMapId = -1;
	/**
	 * Tiles per row of the tile sheet, set by loadMapImages. drawTiles divides tile ids by it.
	 */
	int tilesPerRow;
	/**
	 * Player tile position: x runs along mapWidth and y along mapHeight.
	 */
	short playerX = 0;
	short playerY = 0;
	/**
	 * Position and map read back by loadGame and passed on as the map change it queues.
	 */
	short savedPlayerX = -1;
	short savedPlayerY = -1;
	byte savedMapIndex = -1;
	/**
	 * Start tile from the last map-change command. A negative value makes drawMapLoad use that
	 * map's own default.
	 */
	public int mapStartX = -1;
	public int mapStartY = -1;
	/**
	 * Pixel offset into the current step, changing by 4 per frame. drawBackgroundLayer shifts the
	 * tiles by it, so the map scrolls while the player sprite stays at the centre.
	 */
	byte stepOffsetX = 0;
	byte stepOffsetY = 0;
	/**
	 * 1 standing, 2 mid-step. The field soft-key menus only respond while standing.
	 */
	byte moveState = 1;
	/**
	 * Direction: 1 down, 2 up, 3 right, 4 left. It picks the tile tested by a step or by select,
	 * and the sprite strip at (facing - 1) * 48.
	 */
	byte facing = 4;
	/**
	 * Frames into the current step, 0 to 3. A step completes when the count reaches 4, and new key
	 * input is read only while it is 0.
	 */
	byte stepCounter = 0;
	/**
	 * Byte copy of the loaded map's id. It is saved with the game and used as the row of
	 * encounterTable.
	 */
	byte mapIndex = 0;
	/**
	 * Frame of the sword strip drawn beside member 0 in battle; the sword is drawn only for values
	 * 0 to 3.
	 */
	byte weaponFrame = 0;
	/**
	 * Columns per member: [0] 1 if in the party, [1] level, [2] HP, [3] MP, [4] max HP, [5] max
	 * MP, [6] attack (also the damage of a plain attack), [7] the defence figure shown on the
	 * status screen, [9] experience toward the next level.
	 */
	short[][] partyStats = new short[3][13];
	String[] partyNames = new String[3];
	/**
	 * Per item: the name and the description that drawItemDetail shows.
	 */
	String[][] itemInfo = new String[6][2];
	String[][] skillInfo = new String[9][2];
	/**
	 * Per item: [0] effect type (0 flat HP, 1 percent of max HP, 2 flat MP, 3 percent of max MP)
	 * and [1] the amount.
	 */
	short[][] itemEffects = new short[6][2];
	/**
	 * Per skill: [0] type (0 heal HP, 1 restore MP, 2 attack), [1] effect per level and [2] MP
	 * cost per level. Callers multiply both numbers by member 0's level.
	 */
	short[][] skillEffects = new short[9][3];
	/**
	 * Six inventory slots of [item id, count]. initParty puts item i in slot i with 3 of each, and
	 * gaining items caps counts at 99.
	 */
	int[][] inventoryCounts = new int[6][2];
	/**
	 * Nine rows of [member, skill id], three per member. A skill is looked up at row selectedActor
	 * * 3 + skillCursor.
	 */
	short[][] skillAssign = new short[9][2];
	/**
	 * Nine rows are allocated, but initTables fills only rows 0 to 7.
	 */
	short[][] enemyStats = new short[9][12];
	/**
	 * Per mapIndex: [0] the bound of the step roll (0 turns encounters off), and [1] and [2] the
	 * enemy ids for the two kinds of encounter. Rows 0 to 10 are set; row 11 stays zero.
	 */
	int[][] encounterTable = new int[12][3];
	/**
	 * Slot index of the command now in effect, or -1 when none. Dialog, map-change and battle
	 * commands leave it set until their screen ends, which holds back the next command and field
	 * movement.
	 */
	int pendingCommand = -1;
	/**
	 * Ten reusable slots. A slot is waiting while its pending field is 1.
	 */
	public CommandSlot[] commandQueue = new CommandSlot[10];
	/**
	 * Scenes of the loaded map, rebuilt by drawMapLoad. A slot may stay null when scriptCount
	 * exceeds the scenes added, and the loops that scan scripts skip null slots.
	 */
	ScriptScene[] scripts = null;
	int scriptCount;
	byte pendingFlag = -1;
	/**
	 * Text of the dialog being shown. drawDialogBox sets it to "" once the dialog's last page has
	 * passed.
	 */
	String dialogText;
	/**
	 * Characters per dialog line. It is used both to skip earlier pages and to wrap the shown
	 * page, so both count lines the same way.
	 */
	public static int dialogCharsPerLine = 7;
	public Random random = new Random();
	/**
	 * Up to 200 fired scene ids, with -1 marking a free slot. They are saved with the game and
	 * checked by scenes that require an earlier scene.
	 */
	public int[] triggeredEvents;
	/**
	 * Help text paged by drawTextPage seven lines at a time. Lines end at '\n' and are never
	 * wrapped.
	 */
	String introText = "游戏简介\n相传天宗太祖于洪荒泽\n国，取五色彩石炼成诛\n仙神剑，目的是为了\n对付一只天外异魔经过\n一场惊天动地的大战后\n神魔同归于尽，自此诛\n仙流为传说中的神兵\n\n操作说明\n左软键 系统菜单\n右软键 游戏菜单\n数字键5 确定";
	String aboutText = "\n[关于]\n示例游戏公司\n客服电话：\n000－00000000\n客服信箱：\nservice@mail.example\n公司网址：\nwww.game.example\n内容提供：\n示例工作室";
	Font font;
	/**
	 * FPS bookkeeping: every 3 seconds paint copies frameCount into fpsValue and restarts the
	 * count.
	 */
	long lastFpsTime;
	int frameCount;
	int fpsValue;
	/**
	 * Start of the current frame, set by run after it sleeps. sleepTime is whatever remains of the
	 * 80 ms budget.
	 */
	long lastFrameTime;
	long sleepTime;
	/**
	 * Battle x, y pairs for up to three members, set by setupBattle and shifted during lunges.
	 * Member i uses indexes 2i and 2i + 1.
	 */
	short[] partyPositions;
	/**
	 * Battle x, y pairs for enemy slots 0 to 2, laid out by setupBattle according to enemyCount.
	 */
	short[] enemyPositions;
	/**
	 * Fourth argument of a battle command, stored by setupBattle.
	 */
	byte battleFlag;
	/**
	 * Curtain frame of the battle opening, counting from 0 to 4.
	 */
	byte introFrame;
	/**
	 * One row per enemy slot. Columns 0 to 11 are copied from enemyStats ([0] current HP, [1]
	 * attack, [3] max HP, [4] experience, [5] dropped item, [6] drop roll bound, [11] sheet
	 * index), and [12] is 1 while the enemy is alive.
	 */
	short[][] battleUnits;
	/**
	 * Three members times five fields, written by setMemberAction and read by the action
	 * animations.
	 */
	short[] memberActions;
	/**
	 * 1-based number of the member choosing a command. After the last member confirms, it exceeds
	 * partySize and the chosen actions play.
	 */
	int actorIndex;
	/**
	 * Battle menu choice: 0 attack, 1 skill, 2 item, 3 cancel.
	 */
	int battleCursor;
	/**
	 * Counted up by setupBattle and zeroed by resetBattleState, so resetBattleState must run
	 * between battles for the counts to start from zero.
	 */
	int partySize;
	int enemyCount;
	/**
	 * Side the target cursor is on: 1 for enemies, 2 for the party.
	 */
	byte targetSide;
	/**
	 * Slot under the target cursor. currentActor is the member being animated, and actingEnemy is
	 * the enemy slot taking its turn.
	 */
	int targetIndex;
	byte currentActor;
	byte actingEnemy;
	/**
	 * animFrames, animDX and animDY describe the member's lunge; the enemyAnim* fields describe the
	 * enemy's.
	 */
	int animFrames;
	int animStep;
	int animDX;
	int animDY;
	/**
	 * Set to 0 when a lunge is set up and to 1 when a plain attack ends.
	 */
	byte animDone;
	byte unusedFlag;
	/**
	 * Amount printed by the number overlay of the current skill or item animation.
	 */
	int damageValue;
	/**
	 * Position of the sword volley. It starts at member 0 and moves by animDX, animDY each frame.
	 */
	int animX;
	int animY;
	int enemyAnimFrames;
	int enemyAnimDX;
	int enemyAnimDY;
	int enemyAnimStep;
	/**
	 * Curtain frame of the map load, counting up to 10.
	 */
	byte transitionCounter;
	long scratchTime;
	/**
	 * The first logo shows until this time and the second until 3 seconds later.
	 */
	long introEndTime;
	byte menuIndex;
	String[] mainMenuItems;
	/**
	 * Page of the party screen: 0 list, 1 status, 2 help, 3 or 4 items, 5 skills.
	 */
	byte subScreen;
	/**
	 * Member picked on the party list. Field item effects apply to this member, and battle
	 * subState 5 sets it to actorIndex - 1.
	 */
	short selectedActor;
	/**
	 * Status screen choice: 0 items, 1 skills.
	 */
	short optionCursor;
	/**
	 * Inventory slot, 0 to 5, shown by drawItemDetail.
	 */
	short itemCursor;
	String itemMessage;
	int skillCursor;
	String actionMessage;
	byte systemMenuCursor;
	String[] systemMenuItems;
	short tileCol;
	short tileRow;
	/**
	 * Pixel position of the next tile cell. drawTiles resets it to scrollOriginX at the start of
	 * each row.
	 */
	short scrollX;
	short scrollY;
	/**
	 * Column and row of the current tile inside the tile sheet.
	 */
	int tileSheetCol;
	int tileSheetRow;
	/**
	 * Tile range drawn this frame; endCol and endRow are exclusive.
	 */
	short startCol;
	short startRow;
	short endCol;
	short endRow;
	short scrollOriginX;
	short scrollOriginY;
	byte unusedByte;
	/**
	 * Player sprite's screen position and sheet offset, computed by drawPlayer.
	 */
	int playerScreenX;
	int playerScreenY;
	int frameOffset;
	/**
	 * Two-line page of the current dialog. The dialog closes once a page would start past the end
	 * of the text.
	 */
	int dialogPage;
	/**
	 * Dialog portrait: 0 draws the hero, and 1 to 9 draw npc frame portraitIndex - 1.
	 */
	int portraitIndex;
	int unusedCounter;
	/**
	 * Page of drawTextPage, seven lines each. It is kept between visits, so a page reopens where
	 * it was left.
	 */
	int textPage;
	/**
	 * Set when runScript has queued a scene, which ends its loop; cleared again before runScript
	 * returns.
	 */
	boolean eventDone;
	/**
	 * Script index runScript is weighing. -1 makes nextScriptIndex start from the last match.
	 */
	int currentEventIndex;
	/**
	 * Indexes into scripts of the scenes on the tile being tested, filled from slot 0 with -1
	 * after the last one.
	 */
	int[] triggerSlots;

	{
		// Face 0, style 0 and size 8 are Font.FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL. drawTextBox
		// measures characters with this font.
		font = Font.getFont(0, 0, 8);
		lastFpsTime = 0L;
		frameCount = 0;
		fpsValue = 0;
		sleepTime = 0L;
		partyPositions = new short[6];
		enemyPositions = new short[6];
		battleFlag = -1;
		introFrame = 0;
		battleUnits = new short[3][13];
		memberActions = new short[15];
		actorIndex = 1;
		battleCursor = 0;
		partySize = 0;
		enemyCount = 0;
		targetSide = 0;
		targetIndex = 0;
		currentActor = 0;
		actingEnemy = 0;
		// -1 until the first lunge is set up.
		animDone = -1;
		unusedFlag = -1;
		damageValue = 0;
		transitionCounter = 0;
		menuIndex = 0;
		mainMenuItems = new String[] { "开始游戏", "继续游戏", "游戏帮助", "关于游戏",
				"退出游戏" };
		selectedActor = 0;
		optionCursor = 0;
		itemCursor = 0;
		itemMessage = "";
		skillCursor = 0;
		actionMessage = "";
		systemMenuCursor = 0;
		// Only the first five entries are drawn and reachable, because drawSystemMenu wraps its
		// cursor modulo 5.
		systemMenuItems = new String[] { "继续游戏", "游戏帮助", "保存游戏", "读取游戏",
				"返回选单", "返回选单" };
		scrollX = 0;
		scrollY = 0;
		unusedByte = 0;
		textPage = 0;
		eventDone = false;
		currentEventIndex = -1;
		triggerSlots = new int[10];
	}

	/**
	 * Sets the starting fields, fills the command queue, clears fired events and fills the fixed
	 * tables, then starts the game thread last, so run begins with all of them in place.
	 */
	public RpgCanvas() {
		running = true;
		tileImage = null;
		playerImage = null;
		npcImage = null;
		// 8888 means no key, the same value keyReleased stores.
		keyCode = 8888;
		introEndTime = System.currentTimeMillis() + 3000L;
		mapWidth = 0;
		mapHeight = 0;
		tileMap = null;
		collisionMap = null;
		eventMap = null;
		// The title's new-game step overwrites the map and position by queueing map 0 at (3, 4).
		mapId = 0;
		playerX = 3;
		playerY = 3;
		stepOffsetX = 0;
		stepOffsetY = 0;
		moveState = 1;
		facing = 1;
		stepCounter = 0;
		// Width and height are fixed at 128, and the tile counts below are derived from them.
		screenHeight = 128;
		screenWidth = 128;
		tileHeight = RpgCanvas.screenHeight / 16;
		tileWidth = RpgCanvas.screenWidth / 16;
		halfTileWidth = RpgCanvas.tileWidth >> 1;
		halfTileHeight = (RpgCanvas.tileHeight >> 1) + 1;
		// Every slot gets an object up front because queueCommand and findPendingCommand read each
		// slot's fields without checking for null.
		for (int i = 0; i < commandQueue.length; ++i)
			commandQueue[i] = new CommandSlot();
		// Allocate the array and mark all 200 slots free before anything calls hasTriggered or
		// markTriggered.
		triggeredEvents = new int[200];
		clearTriggers();
		// Item, skill, enemy and encounter tables are fixed here. The party itself is set up only
		// when a new game starts.
		initTables();
		enemyImages = new Image[8];
		fightImages = new Image[3];
		new Thread(this).start();
	}

	/**
	 * Sets up a new party. Only member 0 has flag 1: level 1, 100 HP and MP, attack 65 and defence
	 * 40, so setupBattle counts a party of one. Members 1 and 2 get 9999 values but flag 0.
	 */
	private void initParty() {
		int idx = 0;
		partyNames[idx] = "南宫侠";
		partyStats[idx][0] = 1;
		partyStats[idx][1] = 1;
		partyStats[idx][2] = 100;
		partyStats[idx][3] = 100;
		partyStats[idx][4] = 100;
		partyStats[idx][5] = 100;
		partyStats[idx][6] = 65;
		partyStats[idx][7] = 40;
		partyStats[idx][8] = 0;
		partyStats[idx][9] = 0;
		partyStats[idx][10] = 0;
		partyStats[idx][11] = 0;
		partyStats[idx][12] = 0;
		int idx2 = 1;
		partyNames[idx2] = "小师妹";
		partyStats[idx2][0] = 0;
		partyStats[idx2][1] = 30;
		partyStats[idx2][2] = 9999;
		partyStats[idx2][3] = 9999;
		partyStats[idx2][4] = 9999;
		partyStats[idx2][5] = 9999;
		partyStats[idx2][6] = 9999;
		partyStats[idx2][7] = 9999;
		partyStats[idx2][8] = 20;
		partyStats[idx2][9] = 0;
		partyStats[idx2][10] = 0;
		partyStats[idx2][11] = 0;
		partyStats[idx2][12] = 0;
		int idx3 = 2;
		partyNames[idx3] = "乞丐";
		partyStats[idx3][0] = 0;
		partyStats[idx3][1] = 30;
		partyStats[idx3][2] = 9999;
		partyStats[idx3][3] = 9999;
		partyStats[idx3][4] = 9999;
		partyStats[idx3][5] = 9999;
		partyStats[idx3][6] = 9999;
		partyStats[idx3][7] = 9999;
		partyStats[idx3][8] = 20;
		partyStats[idx3][9] = 0;
		partyStats[idx3][10] = 0;
		partyStats[idx3][11] = 0;
		partyStats[idx3][12] = 0;
		// Slot i holds item id i, three of each.
		for (int i = 0; i < 6; ++i) {
			inventoryCounts[i][0] = i;
			inventoryCounts[i][1] = 3;
		}
		// Member 0 gets skills 0 to 2, member 1 skills 3 to 5 and member 2 skills 6 to 8. loadGame
		// writes the same table because skillAssign is not saved.
		skillAssign[0][0] = 0;
		skillAssign[0][1] = 0;
		skillAssign[1][0] = 0;
		skillAssign[1][1] = 1;
		skillAssign[2][0] = 0;
		skillAssign[2][1] = 2;
		skillAssign[3][0] = 1;
		skillAssign[3][1] = 3;
		skillAssign[4][0] = 1;
		skillAssign[4][1] = 4;
		skillAssign[5][0] = 1;
		skillAssign[5][1] = 5;
		skillAssign[6][0] = 2;
		skillAssign[6][1] = 6;
		skillAssign[7][0] = 2;
		skillAssign[7][1] = 7;
		skillAssign[8][0] = 2;
		skillAssign[8][1] = 8;
	}

	/**
	 * Fills the fixed data tables: six items, nine skills, eight enemies and the encounter rows
	 * for maps 0 to 10.
	 */
	private void initTables() {
		int idx = 0;
		itemInfo[idx][0] = "金创药";
		itemInfo[idx][1] = "治疗刀伤的圣药，能恢复20点些血";
		// Type 0 heals a flat 20 HP. Types 1 and 3 below are percentages of the maximum, and types
		// 2 and 3 act on MP.
		itemEffects[idx][0] = 0;
		itemEffects[idx][1] = 20;
		int idx2 = 1;
		itemInfo[idx2][0] = "大还丹";
		itemInfo[idx2][1] = "少林秘制丹药，能恢复%20血";
		itemEffects[idx2][0] = 1;
		itemEffects[idx2][1] = 20;
		int idx3 = 2;
		itemInfo[idx3][0] = "回灵丹";
		itemInfo[idx3][1] = "仙人所创秘药，能去腐生肌，能恢复%50的血";
		itemEffects[idx3][0] = 1;
		itemEffects[idx3][1] = 50;
		int idx4 = 3;
		itemInfo[idx4][0] = "凝神露";
		itemInfo[idx4][1] = "能恢复20点剑气的药品";
		itemEffects[idx4][0] = 2;
		itemEffects[idx4][1] = 20;
		int idx5 = 4;
		itemInfo[idx5][0] = "雪山灵菇";
		itemInfo[idx5][1] = "能恢复%20的剑气的药品";
		itemEffects[idx5][0] = 3;
		itemEffects[idx5][1] = 20;
		int idx6 = 5;
		itemInfo[idx6][0] = "金魂丹";
		itemInfo[idx6][1] = "能恢复%50的剑气的药品";
		itemEffects[idx6][0] = 3;
		itemEffects[idx6][1] = 50;
		int idx7 = 0;
		skillInfo[idx7][0] = "神兵聚灵";
		skillInfo[idx7][1] = "恢复血的招数";
		// Type 0 heals 20 HP per level at a cost of 10 MP per level; at level 3 that is 60 HP for
		// 30 MP.
		skillEffects[idx7][0] = 0;
		skillEffects[idx7][1] = 20;
		skillEffects[idx7][2] = 10;
		int idx8 = 1;
		skillInfo[idx8][0] = "元神聚兵";
		skillInfo[idx8][1] = "恢复魔法的招数";
		skillEffects[idx8][0] = 1;
		skillEffects[idx8][1] = 20;
		skillEffects[idx8][2] = 10;
		int idx9 = 2;
		skillInfo[idx9][0] = "神兵问情";
		skillInfo[idx9][1] = "释放飞剑来攻击敌人";
		// Type 2 is the attacking skill: finishBattleTurn subtracts 30 * level from the target's
		// HP, and drawSkillAnim charges 20 * level MP.
		skillEffects[idx9][0] = 2;
		skillEffects[idx9][1] = 30;
		skillEffects[idx9][2] = 20;
		int idx10 = 3;
		skillInfo[idx10][0] = "归心决";
		skillInfo[idx10][1] = "恢复血的招数";
		skillEffects[idx10][0] = 0;
		skillEffects[idx10][1] = 30;
		skillEffects[idx10][2] = 5;
		int idx11 = 4;
		skillInfo[idx11][0] = "洗心绝";
		skillInfo[idx11][1] = "恢复魔法的招数";
		skillEffects[idx11][0] = 1;
		skillEffects[idx11][1] = 30;
		skillEffects[idx11][2] = 5;
		int idx12 = 5;
		skillInfo[idx12][0] = "剑心绝";
		skillInfo[idx12][1] = "释放冰系剑花打击敌人";
		skillEffects[idx12][0] = 2;
		skillEffects[idx12][1] = 30;
		skillEffects[idx12][2] = 5;
		int idx13 = 6;
		skillInfo[idx13][0] = "飞燕决";
		skillInfo[idx13][1] = "恢复血的招数";
		skillEffects[idx13][0] = 0;
		skillEffects[idx13][1] = 20;
		skillEffects[idx13][2] = 5;
		int idx14 = 7;
		skillInfo[idx14][0] = "唐心无极";
		skillInfo[idx14][1] = "恢复魔法的招数";
		skillEffects[idx14][0] = 1;
		skillEffects[idx14][1] = 20;
		skillEffects[idx14][2] = 5;
		int idx15 = 8;
		skillInfo[idx15][0] = "唐花乍现";
		skillInfo[idx15][1] = "释放唐门暗器来攻击敌人";
		skillEffects[idx15][0] = 2;
		skillEffects[idx15][1] = 30;
		skillEffects[idx15][2] = 5;
		int e0 = 0;
		// Enemy 0 has 60 HP (also its max in column 3), attack 10 and 10 experience. It drops item
		// 1 when randomBelow(2) == 1, about one time in two, and is drawn from sheet 0.
		enemyStats[e0][0] = 60;
		enemyStats[e0][1] = 10;
		enemyStats[e0][2] = 10;
		enemyStats[e0][3] = 60;
		enemyStats[e0][4] = 10;
		enemyStats[e0][5] = 1;
		enemyStats[e0][6] = 2;
		enemyStats[e0][7] = 0;
		enemyStats[e0][8] = 0;
		enemyStats[e0][9] = 0;
		enemyStats[e0][10] = 500;
		enemyStats[e0][11] = (short) e0;
		int e1 = 1;
		enemyStats[e1][0] = 150;
		enemyStats[e1][1] = 15;
		enemyStats[e1][2] = 15;
		enemyStats[e1][3] = 150;
		enemyStats[e1][4] = 30;
		enemyStats[e1][5] = 1;
		enemyStats[e1][6] = 2;
		enemyStats[e1][7] = 0;
		enemyStats[e1][8] = 0;
		enemyStats[e1][9] = 0;
		enemyStats[e1][10] = 500;
		enemyStats[e1][11] = (short) e1;
		int e2 = 2;
		enemyStats[e2][0] = 200;
		enemyStats[e2][1] = 30;
		enemyStats[e2][2] = 100;
		enemyStats[e2][3] = 200;
		enemyStats[e2][4] = 40;
		enemyStats[e2][5] = 1;
		enemyStats[e2][6] = 2;
		enemyStats[e2][7] = 0;
		enemyStats[e2][8] = 0;
		enemyStats[e2][9] = 0;
		enemyStats[e2][10] = 500;
		enemyStats[e2][11] = (short) e2;
		int e3 = 3;
		enemyStats[e3][0] = 400;
		enemyStats[e3][1] = 35;
		enemyStats[e3][2] = 120;
		enemyStats[e3][3] = 400;
		enemyStats[e3][4] = 35;
		// Enemy 3 has a roll bound of 4, so it drops item 2 about one time in four.
		enemyStats[e3][5] = 2;
		enemyStats[e3][6] = 4;
		enemyStats[e3][7] = 0;
		enemyStats[e3][8] = 0;
		enemyStats[e3][9] = 0;
		enemyStats[e3][10] = 500;
		enemyStats[e3][11] = (short) e3;
		int e4 = 4;
		enemyStats[e4][0] = 600;
		enemyStats[e4][1] = 40;
		enemyStats[e4][2] = 40;
		enemyStats[e4][3] = 600;
		enemyStats[e4][4] = 50;
		enemyStats[e4][5] = 3;
		enemyStats[e4][6] = 2;
		enemyStats[e4][7] = 0;
		enemyStats[e4][8] = 0;
		enemyStats[e4][9] = 0;
		enemyStats[e4][10] = 500;
		enemyStats[e4][11] = (short) e4;
		int e5 = 5;
		enemyStats[e5][0] = 800;
		enemyStats[e5][1] = 60;
		enemyStats[e5][2] = 100;
		enemyStats[e5][3] = 800;
		enemyStats[e5][4] = 60;
		enemyStats[e5][5] = 4;
		enemyStats[e5][6] = 2;
		enemyStats[e5][7] = 0;
		enemyStats[e5][8] = 0;
		enemyStats[e5][9] = 0;
		enemyStats[e5][10] = 500;
		enemyStats[e5][11] = (short) e5;
		int e6 = 6;
		enemyStats[e6][0] = 1000;
		enemyStats[e6][1] = 100;
		enemyStats[e6][2] = 100;
		enemyStats[e6][3] = 1000;
		enemyStats[e6][4] = 0;
		enemyStats[e6][5] = 5;
		enemyStats[e6][6] = 2;
		enemyStats[e6][7] = 0;
		enemyStats[e6][8] = 0;
		enemyStats[e6][9] = 0;
		enemyStats[e6][10] = 500;
		enemyStats[e6][11] = (short) e6;
		int e7 = 7;
		enemyStats[e7][0] = 10000;
		enemyStats[e7][1] = 500;
		enemyStats[e7][2] = 500;
		enemyStats[e7][3] = 10000;
		enemyStats[e7][4] = 0;
		enemyStats[e7][5] = 5;
		enemyStats[e7][6] = 2;
		enemyStats[e7][7] = 0;
		enemyStats[e7][8] = 0;
		enemyStats[e7][9] = 0;
		enemyStats[e7][10] = 500;
		enemyStats[e7][11] = (short) e7;
		int r0 = 0;
		// Maps 0, 1, 4 and 7 have a bound of 0, which turns random encounters off.
		encounterTable[r0][0] = 0;
		encounterTable[r0][1] = 0;
		encounterTable[r0][2] = 0;
		int r1 = 1;
		encounterTable[r1][0] = 0;
		encounterTable[r1][1] = 0;
		encounterTable[r1][2] = 0;
		int r2 = 2;
		encounterTable[r2][0] = 20;
		encounterTable[r2][1] = 0;
		encounterTable[r2][2] = 0;
		// On map 3, randomBelow(20) must give 0 or 1 (2 in 20), then randomBelow(3) must give 1 or
		// 2. A step therefore starts a fight about 2/20 * 2/3 = 1 time in 15, always against three
		// of enemy 2.
		int r3 = 3;
		encounterTable[r3][0] = 20;
		encounterTable[r3][1] = 2;
		encounterTable[r3][2] = 2;
		int r4 = 4;
		encounterTable[r4][0] = 0;
		encounterTable[r4][1] = 0;
		encounterTable[r4][2] = 0;
		int r5 = 5;
		encounterTable[r5][0] = 30;
		encounterTable[r5][1] = 1;
		encounterTable[r5][2] = 1;
		int r6 = 6;
		encounterTable[r6][0] = 30;
		encounterTable[r6][1] = 3;
		encounterTable[r6][2] = 3;
		int r7 = 7;
		encounterTable[r7][0] = 0;
		encounterTable[r7][1] = 0;
		encounterTable[r7][2] = 0;
		int r8 = 8;
		encounterTable[r8][0] = 30;
		encounterTable[r8][1] = 4;
		encounterTable[r8][2] = 4;
		int r9 = 9;
		encounterTable[r9][0] = 30;
		encounterTable[r9][1] = 5;
		encounterTable[r9][2] = 5;
		int r10 = 10;
		encounterTable[r10][0] = 30;
		encounterTable[r10][1] = 6;
		encounterTable[r10][2] = 6;
	}

	/**
	 * Adds experience to member 0 and raises at most one level per call; at level 70 the gain is
	 * refused with a message. The threshold 5 * level^2 + 100 must be exceeded, and experience
	 * then restarts at 0, dropping any excess. Example: level 1 with 100 experience gaining 10
	 * reaches 110 > 105 and becomes level 2 with 0 experience. Max HP and MP rise by 50, attack
	 * and defence by 15, and HP and MP are refilled.
	 */
	private void gainExp(int amount) {
		if (partyStats[0][1] + 1 <= 70) {
			partyStats[0][9] += amount;
			if (partyStats[0][9] > 5 * (partyStats[0][1] * partyStats[0][1])
					+ 100) {
				partyStats[0][9] = 0;
				partyStats[0][1]++;
				partyStats[0][4] += 50;
				partyStats[0][5] += 50;
				partyStats[0][6] += 15;
				partyStats[0][7] += 15;
				partyStats[0][2] = partyStats[0][4];
				partyStats[0][3] = partyStats[0][5];
				queueCommand(0, "南宫侠现在是" + partyStats[0][1] + "级", "-1", "",
						"");
			}
		} else
			queueCommand(0, "英雄级别不高于70级", "-1", "", "");
	}

	/**
	 * Stores id in the first free slot unless it is already recorded, so each id appears at most
	 * once. When all 200 slots are in use, the id is not recorded.
	 */
	void markTriggered(int id) {
		for (int i = 0; i < 200; ++i)
			if (triggeredEvents[i] == -1 && !hasTriggered(id)) {
				triggeredEvents[i] = id;
				break;
			}
	}

	/**
	 * Linear scan of all 200 slots for id.
	 */
	boolean hasTriggered(int id) {
		for (int i = 0; i < 200; ++i)
			if (triggeredEvents[i] == id)
				return true;
		return false;
	}

	/**
	 * Marks all 200 slots free; called when a new game starts.
	 */
	void clearTriggers() {
		for (int i = 0; i < 200; ++i)
			triggeredEvents[i] = -1;
	}

	void doNothing() {
	}

	/**
	 * Returns the lowest-index slot whose pending is 1, or -1. queueCommand also fills the lowest
	 * free slot, so commands run in slot order. That matches queueing order only while no earlier
	 * slot was freed in between.
	 */
	int findPendingCommand() {
		int result = -1;
		for (int i = 0; i < commandQueue.length; ++i) {
			if (commandQueue[i].pending != 1)
				continue;
			result = i;
			break;
		}
		return result;
	}

	/**
	 * Marks every slot free without running it.
	 */
	void clearCommands() {
		for (int i = 0; i < commandQueue.length; ++i)
			commandQueue[i].pending = 0;
	}

	/**
	 * Draws the frame through dispatchScreen, then counts it for the frame rate.
	 */
	protected void paint(Graphics graphics) {
		dispatchScreen(graphics);
		// Every 3 seconds fpsValue takes the number of frames painted since the last update, and
		// the count restarts.
		if (System.currentTimeMillis() - lastFpsTime > 3000L) {
			lastFpsTime = System.currentTimeMillis();
			fpsValue = frameCount;
			System.out.println(System.currentTimeMillis() - lastFpsTime);
			frameCount = 0;
		}
		graphics.setClip(0, 0, RpgCanvas.screenWidth, RpgCanvas.screenHeight);
		graphics.setColor(16777215);
		++frameCount;
	}

	/**
	 * Game loop: each pass repaints, waits for the paint, then sleeps for the rest of an 80 ms
	 * frame, about 12 frames a second. An exception is printed and the loop carries on with the
	 * next frame.
	 */
	public void run() {
		screenState = 0;
		subState = 0;
		while (running) {
			try {
				repaintAndService();

				// Example: a frame that took 30 ms leaves 80 - 30 = 50 ms to sleep. One that took
				// 95 ms gives -15, which is replaced by 15, so the loop still pauses.
				sleepTime = 80L - (System.currentTimeMillis() - lastFrameTime);
				if (sleepTime <= 0L) {
					sleepTime = 15L;
					Thread.sleep(sleepTime);
				} else
					Thread.sleep(sleepTime);
				lastFrameTime = System.currentTimeMillis();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Reached only after running becomes false.
		if (nv2.midlet != null)
			nv2.midlet.destroyApp(true);
	}

	/**
	 * serviceRepaints returns only after the requested paint has run, so the loop's timing covers
	 * the whole frame and paints never overlap.
	 */
	private void repaintAndService() {
		repaint();
		serviceRepaints();
	}

	/**
	 * Draws the current screen, then, when no command is in effect, takes the lowest waiting slot
	 * and applies it. At most one command starts per frame, and the screen drawn this frame does
	 * not yet show its effect.
	 */
	private void dispatchScreen(Graphics graphics) {
		switch (screenState) {
		case 0:
			drawLogoScreen(graphics);
			break;
		case 1:
			drawTitleScreen(graphics);
			break;
		case 2:
			drawFieldScreen(graphics);
			break;
		case 3:
			drawBattleState(graphics);
			break;
		case 4:
			drawMapLoad(graphics);
			break;
		}

		if (pendingCommand == -1) {
			pendingCommand = findPendingCommand();
			if (pendingCommand > -1)
				switch (commandQueue[pendingCommand].kind) {
				// Dialog: drawDialogBox shows the text with the given portrait and frees
				// pendingCommand after the last page.
				case 0:
					commandQueue[pendingCommand].pending = 0;
					dialogText = commandQueue[pendingCommand].arg1;
					portraitIndex = Integer
							.parseInt(commandQueue[pendingCommand].arg2);

					break;
				// Map change: arg1 is the map and arg2, arg3 the start tile; drawMapLoad frees
				// pendingCommand when the load ends. A negative map id does not switch screens.
				case 1:
					commandQueue[pendingCommand].pending = 0;
					mapId = Integer.parseInt(commandQueue[pendingCommand].arg1);
					mapStartX = Integer
							.parseInt(commandQueue[pendingCommand].arg2);
					mapStartY = Integer
							.parseInt(commandQueue[pendingCommand].arg3);
					if (mapId > -1) {
						screenState = 4;
						subState = 0;
					}
					break;
				// Cell edit: arg1 picks the layer (0 tile, 1 event, 2 collision), arg2 and arg3
				// give x and y, and arg4 the value, all narrowed to byte. The edit applies at once
				// and pendingCommand is freed, so the next command can start on the next frame.
				case 2:
					commandQueue[pendingCommand].pending = 0;
					switch (Integer.parseInt(commandQueue[pendingCommand].arg1)) {
					case 0:
						tileMap[(byte) Integer
								.parseInt(commandQueue[pendingCommand].arg2)][(byte) Integer
								.parseInt(commandQueue[pendingCommand].arg3)] = (byte) Integer
								.parseInt(commandQueue[pendingCommand].arg4);
						break;
					case 1:
						eventMap[(byte) Integer
								.parseInt(commandQueue[pendingCommand].arg2)][(byte) Integer
								.parseInt(commandQueue[pendingCommand].arg3)] = (byte) Integer
								.parseInt(commandQueue[pendingCommand].arg4);
						break;
					case 2:
						collisionMap[(byte) Integer
								.parseInt(commandQueue[pendingCommand].arg2)][(byte) Integer
								.parseInt(commandQueue[pendingCommand].arg3)] = (byte) Integer
								.parseInt(commandQueue[pendingCommand].arg4);
					}

					pendingCommand = -1;
					break;
				// Battle: three enemy ids and the flag. pendingCommand stays set until
				// finishBattleTurn or advanceTurn ends the fight.
				case 3:
					commandQueue[pendingCommand].pending = 0;
					setupBattle(
							Integer.parseInt(commandQueue[pendingCommand].arg1),
							Integer.parseInt(commandQueue[pendingCommand].arg2),
							Integer.parseInt(commandQueue[pendingCommand].arg3),
							Integer.parseInt(commandQueue[pendingCommand].arg4));
					screenState = 3;
					subState = 0;
					break;
				// Item gain: arg1 indexes inventoryCounts and arg2 is the amount. Both branches
				// store min(count + amount, 99), and a total of 99 or more also queues a message.
				// Example: 97 + 5 stores 99 and shows the message.
				case 4:
					commandQueue[pendingCommand].pending = 0;

					if (inventoryCounts[Integer
							.parseInt(commandQueue[pendingCommand].arg1)][1]
							+ Integer
									.parseInt(commandQueue[pendingCommand].arg2) < 99) {
						inventoryCounts[Integer
								.parseInt(commandQueue[pendingCommand].arg1)][1] = Math
								.min(inventoryCounts[Integer
										.parseInt(commandQueue[pendingCommand].arg1)][1]
										+ Integer
												.parseInt(commandQueue[pendingCommand].arg2),
										99);
					} else {
						inventoryCounts[Integer
								.parseInt(commandQueue[pendingCommand].arg1)][1] = Math
								.min(inventoryCounts[Integer
										.parseInt(commandQueue[pendingCommand].arg1)][1]
										+ Integer
												.parseInt(commandQueue[pendingCommand].arg2),
										99);
						queueCommand(0, "物品数量不能超过99颗", "-1", "", "");
					}
					pendingCommand = -1;
					break;
				}
		}
	}

	/**
	 * Prepares a fight. Members with flag 1 are counted into partySize and enemy ids of 0 or more
	 * into enemyCount. Each enemy's twelve stats are copied into battleUnits with the alive flag
	 * set, and figures are placed for the counted sizes. Ids fill slots in order, so a lone enemy
	 * must be passed as enemy1. Example: random encounters and map 2's scripted fight pass one id
	 * three times, giving slots at (25, 3), (70, 3) and (100, 25).
	 */
	private void setupBattle(int enemy1, int enemy2, int enemy3, int flag) {
		// Adds to partySize without zeroing it first; resetBattleState does the zeroing.
		for (int i = 0; i < 3; ++i) {
			if (partyStats[i][0] != 1)
				continue;
			++partySize;
		}

		if (enemy1 >= 0)
			++enemyCount;
		if (enemy2 >= 0)
			++enemyCount;
		if (enemy3 >= 0)
			++enemyCount;
		// Only slots below enemyCount are filled; higher slots keep whatever they held before.
		if (enemyCount == 1) {
			enemyPositions[0] = 100;
			enemyPositions[1] = 35;
			// Copies columns 0 to 11, then column 12 marks the slot alive.
			System.arraycopy(enemyStats[enemy1], 0, battleUnits[0], 0, 12);
			battleUnits[0][12] = 1;
		} else if (enemyCount == 2) {
			enemyPositions[0] = 70;
			enemyPositions[1] = 28;
			enemyPositions[2] = 100;
			enemyPositions[3] = 46;
			System.arraycopy(enemyStats[enemy1], 0, battleUnits[0], 0, 12);
			battleUnits[0][12] = 1;
			System.arraycopy(enemyStats[enemy2], 0, battleUnits[1], 0, 12);
			battleUnits[1][12] = 1;
		} else if (enemyCount == 3) {
			enemyPositions[0] = 25;
			enemyPositions[1] = 3;
			enemyPositions[2] = 70;
			enemyPositions[3] = 3;
			enemyPositions[4] = 100;
			enemyPositions[5] = 25;
			System.arraycopy(enemyStats[enemy1], 0, battleUnits[0], 0, 12);
			System.arraycopy(enemyStats[enemy2], 0, battleUnits[1], 0, 12);
			System.arraycopy(enemyStats[enemy3], 0, battleUnits[2], 0, 12);
			battleUnits[0][12] = 1;
			battleUnits[1][12] = 1;
			battleUnits[2][12] = 1;
		}
		// A lone member stands at (6, 55).
		if (partySize == 1) {
			partyPositions[0] = 6;
			partyPositions[1] = 55;
		} else if (partySize == 2) {
			partyPositions[0] = 10;
			partyPositions[1] = 95;
			partyPositions[2] = 68;
			partyPositions[3] = 135;
		} else if (partySize == 3) {
			partyPositions[0] = 10;
			partyPositions[1] = 95;
			partyPositions[2] = 38;
			partyPositions[3] = 115;
			partyPositions[4] = 68;
			partyPositions[5] = 135;
		}

		for (int i = 0; i < 13; ++i)
			System.out.println("HP" + battleUnits[0][i]);
		battleFlag = (byte) flag;
	}

	private void setMemberAction(int nextActor, int target, int side,
			int option, int cursor) {
		// Five shorts per member at (actorIndex - 2) * 5. handleTargetInput calls this after
		// advancing actorIndex, so the first argument is one past the chooser. Member 1 confirming
		// moves actorIndex to 2 and fills memberActions[0..4] with [0, target, side, menu option,
		// skill or item cursor].
		memberActions[(actorIndex - 2) * 5 + 0] = (short) (nextActor - 2);
		memberActions[(actorIndex - 2) * 5 + 1] = (short) target;
		memberActions[(actorIndex - 2) * 5 + 2] = (short) side;
		memberActions[(actorIndex - 2) * 5 + 3] = (short) option;
		memberActions[(actorIndex - 2) * 5 + 4] = (short) cursor;
	}

	/**
	 * Battle screen steps: 0 opening curtain, 1 command menu, 2 member action, 3 enemy turn, 4
	 * item picker, 5 skill picker, 6 target cursor.
	 */
	private void drawBattleState(Graphics graphics) {
		switch (subState) {
		case 0:
			// The opening runs for four frames. Each one swaps the map images for battle images
			// and draws the full scene under the curtain.
			if (introFrame < 4) {
				unloadMapImages();
				loadBattleImages();
				drawBackground(graphics);
				drawActiveShadow(graphics);
				drawPartyFigures(graphics);
				drawEnemies(graphics);
				drawPartyStatus(graphics);
				drawEnemyBars(graphics);
				drawBattleMenu(graphics);
				// Two black halves slide apart by screenWidth / 20 = 6 pixels a frame. On frame 3
				// the left half starts at x -18 and the right half at 64 + 18 = 82.
				graphics.setColor(0);
				graphics.fillRect(0 - RpgCanvas.screenWidth / 20 * introFrame,
						0, RpgCanvas.screenWidth >> 1, RpgCanvas.screenHeight);
				graphics.fillRect((RpgCanvas.screenWidth >> 1)
						+ RpgCanvas.screenWidth / 20 * introFrame, 0,
						RpgCanvas.screenWidth >> 1, RpgCanvas.screenHeight);
				++introFrame;
			}

			else
				subState = 1;
			break;
		case 1:
			drawBackground(graphics);
			drawActiveShadow(graphics);
			drawPartyFigures(graphics);
			drawEnemies(graphics);
			drawPartyStatus(graphics);
			drawEnemyBars(graphics);
			drawBattleMenu(graphics);
			handleMenuInput();
			break;
		case 2:
			drawActionStep(graphics);
			break;
		case 3:
			drawEnemyTurn(graphics);
			break;
		case 4:
			drawItemDetail(graphics);
			break;
		case 5:
			// Shows the skill list of the member now choosing, whose 0-based index is actorIndex -
			// 1.
			selectedActor = (short) (actorIndex - 1);
			drawSkillDetail(graphics);
			break;
		case 6:
			// handleTargetInput returns 1 on confirm or cancel. If a member is still to choose,
			// the strip returns; otherwise the actions play.
			if (handleTargetInput(graphics) == 0)
				break;
			if (actorIndex <= partySize) {
				subState = 1;
				break;
			}

			subState = 2;
		}
	}

	/**
	 * Sets the lunge toward target slot memberActions[...+1] for a single-member party only; other
	 * sizes keep the previous values. The figure moves frames - 1 times, so slot 1 travels 8 * (5,
	 * -8) = (40, -64).
	 */
	private void setupMemberLunge(Graphics graphics) {
		switch (partySize) {
		case 1:
			// Farther slots get larger steps but fewer frames: slot 0 moves 9 * (0, -7) = (0, -63)
			// and slot 2 moves 6 * (12, -6) = (72, -36).
			switch (memberActions[(currentActor * 5) + 1]) {
			case 0: {
				animFrames = 10;
				animDX = 0;
				animDY = -7;
				animDone = 0;
			}

				break;

			case 1: {
				animFrames = 9;
				animDX = 5;
				animDY = -8;
				animDone = 0;
			}

				break;

			case 2: {
				animFrames = 7;
				animDX = 12;
				animDY = -6;
				animDone = 0;
			}

				break;
			}

			break;

		default:
			break;
		}
	}

	/**
	 * Plays currentActor's chosen action, picked by field 3 of its memberActions row: 0 attack, 1
	 * skill, 2 item.
	 */
	private void drawActionStep(Graphics graphics) {
		switch (memberActions[(currentActor * 5) + 3]) {
		case 0:
			drawMemberAttack(graphics);
			break;

		case 1:
			drawSkillAnim(graphics);
			break;

		case 2:
			drawItemAnim(graphics);
			break;
		}
	}

	/**
	 * Frame-by-frame lunge driven by animStep. Step 0 sets up, the following steps up to
	 * animFrames - 1 move member 0 out, and step animFrames shows the strike pose. The next
	 * animFrames - 1 steps move it back while showing the damage, and the step after that applies
	 * the result. Example for target slot 1 (animFrames 9): out on steps 1 to 8, strike on 9, back
	 * on 10 to 17, result on 18.
	 */
	private void drawMemberAttack(Graphics graphics) {
		if (animStep == 0) {
			setupMemberLunge(graphics);
			++animStep;
		} else if (animStep < animFrames) {
			drawBackground(graphics);
			drawEnemies(graphics);
			drawPartyFigures(graphics);
			drawBattleMenu(graphics);
			// Only member 0's figure moves, whichever member is acting.
			partyPositions[0] += animDX;
			partyPositions[1] += animDY;
			++animStep;
		} else if (animStep == animFrames) {
			drawBackground(graphics);
			drawEnemies(graphics);
			drawPartyFigures(graphics);
			drawPartyFiguresActive(graphics);
			drawBattleMenu(graphics);
			++animStep;
		} else if ((animStep > animFrames)
				&& (animStep < animFrames + animFrames)) {
			drawBackground(graphics);
			drawEnemies(graphics);
			drawPartyFigures(graphics);
			drawBattleMenu(graphics);
			partyPositions[0] -= animDX;
			partyPositions[1] -= animDY;
			++animStep;
			// The number shown is the actor's attack stat, drawn at the target enemy's position.
			drawRedNumber(graphics,
					enemyPositions[(memberActions[(currentActor * 5) + 1] * 2)],
					enemyPositions[(memberActions[(currentActor * 5) + 1] * 2) + 1],
					-partyStats[currentActor][6]);
		} else {
			// Damage is applied only here, after the figure is back in place.
			finishBattleTurn(graphics);
			animDone = 1;
			animStep = 0;
		}
	}

	/**
	 * Skill playback, chosen by the target side in field 2. Side 1 fires the sword volley at an
	 * enemy; side 2 heals member 0. Both use the lunge's frame count, but move the volley, or
	 * nothing, instead of the member.
	 */
	private void drawSkillAnim(Graphics graphics) {
		switch (memberActions[(currentActor * 5) + 2]) {
		case 1:
			if (animStep == 0) {
				setupMemberLunge(graphics);
				// Effects are looked up by memberActions[4], the fifth field of the first member's
				// row.
				switch (skillEffects[memberActions[4]][0]) {
				// Attack skill: the volley starts at member 0, and the damage and MP cost are the
				// skill's amount and cost times member 0's level. Skill 2 at level 1 shows 30
				// damage and spends 20 MP.
				case 2: {
					animX = partyPositions[0];
					animY = partyPositions[1];
					damageValue = skillEffects[memberActions[4]][1]
							* partyStats[0][1];
					partyStats[0][3] -= (skillEffects[memberActions[4]][2] * partyStats[0][1]);
				}

					break;
				}

				++animStep;

			} else if (animStep < animFrames) {
				drawBackground(graphics);
				drawEnemies(graphics);
				drawPartyFigures(graphics);
				drawBattleMenu(graphics);
				// The volley moves animFrames - 1 times, then the number stays up for four frames
				// before the turn ends.
				animX += animDX;
				animY += animDY;
				drawSwordVolley(graphics, animX, animY);
				++animStep;
			} else if ((animStep >= animFrames)
					&& (animStep < animFrames + 4)) {
				++animStep;
				drawRedNumber(graphics,
						enemyPositions[(memberActions[(currentActor * 5) + 1] * 2)],
						enemyPositions[(memberActions[(currentActor * 5) + 1] * 2)
								+ 1], -damageValue);
			} else {
				finishBattleTurn(graphics);
				animStep = 0;
			}
			break;

		case 2:
			if (animStep == 0) {
				setupMemberLunge(graphics);
				switch (skillEffects[memberActions[4]][0]) {
				// Healing applies only while HP is below its max and under 9999, capped at max HP.
				// damageValue is the nominal amount, so healing 20 at 90 of 100 HP shows +20 while
				// gaining 10.
				case 0:
					if ((partyStats[0][2] != partyStats[0][4])
							&& (partyStats[0][2] < 9999)) {
						partyStats[0][2] = (short) Math.min(skillEffects[memberActions[4]][1]
								* partyStats[0][1] + partyStats[0][2],
								partyStats[0][4]);
						partyStats[0][3] -= (skillEffects[memberActions[4]][2] * partyStats[0][1]);

						damageValue = skillEffects[memberActions[4]][1]
								* partyStats[0][1];
					}

					break;

				case 1:
					if ((partyStats[0][3] != partyStats[0][5])
							&& (partyStats[0][3] < 9999)) {
						partyStats[0][3] = (short) Math.min(skillEffects[memberActions[4]][1]
								* partyStats[0][1] + partyStats[0][3],
								partyStats[0][4]);

						partyStats[0][3] -= (skillEffects[memberActions[4]][2] * partyStats[0][1]);

						damageValue = skillEffects[memberActions[4]][1]
								* partyStats[0][1];
					}

					break;
				}

				++animStep;

			} else if (animStep < animFrames) {
				drawBackground(graphics);
				drawEnemies(graphics);
				drawPartyFigures(graphics);
				drawBattleMenu(graphics);

				// Red number for HP healing and blue for MP, drawn over member 0 on each frame up
				// to animFrames.
				switch (skillEffects[memberActions[4]][0]) {
				case 0:
					drawRedNumber(graphics, partyPositions[0],
							partyPositions[1], damageValue);
					break;

				case 1:
					drawBlueNumber(graphics, partyPositions[0],
							partyPositions[1], damageValue);
					break;
				}

				++animStep;
			} else {
				finishBattleTurn(graphics);
				animStep = 0;
			}
			break;
		}
	}

	/**
	 * Draws three copies of the third 12 by 13 frame of the sword sheet (source x 24). The first
	 * is 10 pixels above (x, y), and each later one is 15 pixels further right and 5 lower.
	 */
	void drawSwordVolley(Graphics graphics, int x, int y) {
		drawImageAligned(graphics, x, y - 10, swordImage, 24, 0, 12, 13, 20);
		drawImageAligned(graphics, x + 15, y - 5, swordImage, 24, 0, 12, 13, 20);
		drawImageAligned(graphics, x + 30, y, swordImage, 24, 0, 12, 13, 20);
	}

	/**
	 * Applies the item in slot itemCursor to selectedActor on step 0. The amount then shows over
	 * member 0 until animFrames, and the turn ends. An item is used up only when its effect
	 * applies; otherwise the amount shown is 0.
	 */
	private void drawItemAnim(Graphics graphics) {
		if (animStep == 0) {
			setupMemberLunge(graphics);
			++animStep;
			switch (itemEffects[inventoryCounts[itemCursor][0]][0]) {
			case 0:
				if ((partyStats[selectedActor][2] != partyStats[selectedActor][4])
						&& (partyStats[selectedActor][2] < 9999)) {
					partyStats[selectedActor][2] = (short) Math.min(
							partyStats[selectedActor][2]
									+ itemEffects[inventoryCounts[itemCursor][0]][1],
							partyStats[selectedActor][4]);
					--inventoryCounts[itemCursor][1];
					damageValue = itemEffects[inventoryCounts[itemCursor][0]][1];
				} else
					damageValue = 0;
				break;

			// Percent of max HP, using integer division: 20 percent of a 100 max restores 100 * 20
			// / 100 = 20, and 20 percent of 57 restores 11.
			case 1:
				if ((partyStats[selectedActor][2] != partyStats[selectedActor][4])
						&& (partyStats[selectedActor][2] < 9999)) {
					partyStats[selectedActor][2] = (short) Math
							.min(partyStats[selectedActor][4]
									* itemEffects[inventoryCounts[itemCursor][0]][1]
									/ 100 + partyStats[selectedActor][2],
									partyStats[selectedActor][4]);
					--inventoryCounts[itemCursor][1];
					damageValue = (partyStats[selectedActor][4] * itemEffects[inventoryCounts[itemCursor][0]][1] / 100);
				} else
					damageValue = 0;
				break;

			case 2:
				if ((partyStats[selectedActor][3] != partyStats[selectedActor][5])
						&& (partyStats[selectedActor][3] < 9999)) {
					partyStats[selectedActor][3] = (short) Math.min(
							partyStats[selectedActor][3]
									+ itemEffects[inventoryCounts[itemCursor][0]][1],
							partyStats[selectedActor][5]);
					--inventoryCounts[itemCursor][1];
					damageValue = itemEffects[inventoryCounts[itemCursor][0]][1];
				} else
					damageValue = 0;
				break;

			case 3:
				if ((partyStats[selectedActor][3] != partyStats[selectedActor][5])
						&& (partyStats[selectedActor][3] < 9999)) {
					partyStats[selectedActor][3] = (short) Math
							.min(partyStats[selectedActor][5]
									* itemEffects[inventoryCounts[itemCursor][0]][1]
									/ 100 + partyStats[selectedActor][3],
									partyStats[selectedActor][5]);
					--inventoryCounts[itemCursor][1];
					damageValue = (partyStats[selectedActor][5] * itemEffects[inventoryCounts[itemCursor][0]][1] / 100);
				} else
					damageValue = 0;
				break;
			}

		} else if (animStep < animFrames) {
			drawBackground(graphics);
			drawEnemies(graphics);
			drawPartyFigures(graphics);
			drawBattleMenu(graphics);
			// Types 0 and 1 restore HP and show red; types 2 and 3 restore MP and show blue.
			switch (itemEffects[inventoryCounts[itemCursor][0]][0]) {
			case 0:
			case 1:
				drawRedNumber(graphics, partyPositions[0], partyPositions[1],
						damageValue);
				break;
			case 2:
			case 3:
				drawBlueNumber(graphics, partyPositions[0], partyPositions[1],
						damageValue);
				break;
			}
			++animStep;
		} else {
			finishBattleTurn(graphics);
			animStep = 0;
		}
	}

	/**
	 * Applies a member's damage and decides what follows. If no enemy slot is still alive, the
	 * fight ends with rewards and the field returns; otherwise the enemy turn starts.
	 */
	private void finishBattleTurn(Graphics graphics) {
		byte aliveCount = 0;
		int exp = 0;
		int count = 0;
		short itemId = 0;
		String rewardText = "";
		// A plain attack subtracts the attack stat. Skill slot 2 subtracts amount * level of the
		// effect at memberActions[4].
		if (battleCursor == 0)
			battleUnits[memberActions[(currentActor * 5) + 1]][0] -= partyStats[currentActor][6];
		if ((battleCursor == 1) && (skillCursor == 2))
			battleUnits[memberActions[(currentActor * 5) + 1]][0] -= (skillEffects[memberActions[4]][1] * partyStats[0][1]);
		if (battleUnits[memberActions[(currentActor * 5) + 1]][0] <= 0) {
			battleUnits[memberActions[(currentActor * 5) + 1]][12] = 0;

			// 21 is past 2 * enemyAnimFrames, which is at most 20, so the enemy step goes straight
			// to advanceTurn.
			enemyAnimStep = 21;
		}

		// Counts alive flags over all three slots.
		for (int i = 0; i < 3; ++i)
			if (battleUnits[i][12] == 1)
				++aliveCount;
		// Victory: frees the battle command, swaps the images back, and queues the result dialog
		// and the item gain. gainExp may then queue a level-up line after them.
		if (aliveCount == 0) {
			pendingCommand = -1;
			// Each slot below enemyCount adds its experience and rolls its own drop, and the item
			// id kept is that of the last enemy whose roll hit. Example: three of enemy 0 give 30
			// experience, and each drops item 1 when randomBelow(2) == 1.
			for (int i = 0; i < enemyCount; ++i) {
				exp += battleUnits[i][4];
				if (randomBelow(battleUnits[i][6]) != 1)
					continue;
				++count;
				itemId = battleUnits[i][5];
			}

			// With no drops the text stays empty, and the gain queued below adds 0 to slot 0.
			if (count > 0)
				rewardText = new StringBuffer().append("和").append(count)
						.append("颗").append(itemInfo[itemId][0]).toString();
			resetBattleState();
			unloadBattleImages();
			loadMapImages();
			queueCommand(0, new StringBuffer().append("战斗结束，获得")
					.append(exp).append("点经验,").append(rewardText).toString(),
					"0", "", "");
			queueCommand(4, new StringBuffer().append(itemId).append("")
					.toString(), new StringBuffer().append(count).append("")
					.toString(), "", "");
			gainExp(exp);
			screenState = 2;
			subState = 0;
		} else
			subState = 3;
	}

	/**
	 * Returns a value from 0 to bound - 1. The remainder of a signed int lies in -(bound - 1) to
	 * bound - 1 and abs folds it, so a raw -7 with bound 3 gives -1 and then 1. A bound of 0
	 * throws ArithmeticException; the shown callers pass positive bounds.
	 */
	private int randomBelow(int bound) {
		return Math.abs(random.nextInt() % bound);
	}

	/**
	 * Zeroes the battle counters and cursors so the next setupBattle counts from zero. battleUnits
	 * and the figure positions are left as they are.
	 */
	private void resetBattleState() {
		introFrame = 0;
		actorIndex = 1;
		battleCursor = 0;
		partySize = 0;
		enemyCount = 0;
		targetSide = 0;
		targetIndex = 0;
		currentActor = 0;
		actingEnemy = 0;
		animStep = 0;
		enemyAnimStep = 0;
	}

	/**
	 * Mirror of setupMemberLunge: the enemy in slot actingEnemy lunges down toward the party.
	 */
	private void setupEnemyLunge(Graphics graphics) {
		// Keyed by the attacking slot, since the damage and its number always go to member 0.
		switch (actingEnemy) {
		case 0:
			enemyAnimFrames = 10;
			enemyAnimDX = 0;
			enemyAnimDY = 7;
			break;

		case 1:
			enemyAnimFrames = 9;
			enemyAnimDX = -5;
			enemyAnimDY = 8;
			break;

		case 2:
			enemyAnimFrames = 7;
			enemyAnimDX = -12;
			enemyAnimDY = 6;
			break;
		}
	}

	/**
	 * Enemy counterpart of drawMemberAttack, driven by enemyAnimStep with F = enemyAnimFrames. The
	 * enemy moves out on steps 1 to F - 1, shows its attack frame on F, and comes back on F + 1 to
	 * 2F - 1 with the number shown; advanceTurn follows. For slot 0 (F 10): out 1 to 9, attack on
	 * 10, back 11 to 19, damage as the count reaches 20, advanceTurn on the next frame.
	 */
	private void drawEnemyTurn(Graphics graphics) {
		if (enemyAnimStep == 0) {
			setupEnemyLunge(graphics);
			++enemyAnimStep;
		} else if (enemyAnimStep < enemyAnimFrames) {
			drawBackground(graphics);
			drawEnemies(graphics);
			drawPartyFigures(graphics);
			drawBattleMenu(graphics);
			enemyPositions[actingEnemy * 2] += enemyAnimDX;
			enemyPositions[(actingEnemy * 2) + 1] += enemyAnimDY;
			++enemyAnimStep;
		} else if (enemyAnimStep == enemyAnimFrames) {
			drawBackground(graphics);
			drawEnemyFormation(graphics);
			drawPartyFigures(graphics);
			drawBattleMenu(graphics);
			++enemyAnimStep;
		} else if ((enemyAnimStep <= enemyAnimFrames)
				|| (enemyAnimStep >= enemyAnimFrames + enemyAnimFrames))
			advanceTurn();
		else {
			drawBackground(graphics);
			drawEnemies(graphics);
			drawPartyFigures(graphics);
			drawBattleMenu(graphics);
			enemyPositions[(actingEnemy * 2)] -= enemyAnimDX;
			enemyPositions[(actingEnemy * 2) + 1] -= enemyAnimDY;
			++enemyAnimStep;
			drawRedNumber(graphics, partyPositions[0], partyPositions[1],
					-battleUnits[actingEnemy][1]);
			// Damage lands once, on the last step of the return.
			if (enemyAnimStep == enemyAnimFrames + enemyAnimFrames)
				applyEnemyDamage();
		}
	}

	/**
	 * Subtracts the attacker's column 1 from member 0's HP with no defence applied; enemy 0 takes
	 * a member from 100 to 90.
	 */
	private void applyEnemyDamage() {
		System.out.println("old" + partyStats[0][2]);
		partyStats[0][2] -= battleUnits[actingEnemy][1];
		System.out.println("new" + partyStats[0][2]);
	}

	/**
	 * Ends one enemy's attack. If member 0's HP is below zero the fight is lost and the title
	 * returns. Otherwise the next living slot after actingEnemy attacks, or, if none is left, the
	 * round closes and member 1 chooses again.
	 */
	private void advanceTurn() {
		int liveCount = 0;
		// Strictly below zero: a member left at exactly 0 HP keeps fighting.
		if (partyStats[0][2] < 0) {
			// Clears the key and frees the battle command so the title menu starts clean.
			keyCode = 8888;
			pendingCommand = -1;
			resetBattleState();
			screenState = 1;
			subState = 0;
			unloadBattleImages();
			loadMainImage();
		} else {
			for (int i = actingEnemy + 1; i < 3; ++i) {
				if (battleUnits[i][12] != 1)
					continue;
				++liveCount;
			}

			// Counts the living enemies in the slots after actingEnemy. The cases below skip dead
			// slots when picking the next attacker.
			if (liveCount > 0) {
				// Restart the animation for the next attacker.
				enemyAnimStep = 0;
				switch (enemyCount) {
				case 1:
					++actingEnemy;
					break;

				case 2:
					if (actingEnemy == 0) {
						if (battleUnits[1][12] == 0)
							actingEnemy += 2;
						else
							++actingEnemy;
					}

					else
						++actingEnemy;
					break;

				// With three enemies, the slot after 0 is slot 1, or slot 2 when slot 1 is dead.
				case 3:
					if (actingEnemy == 0) {
						if ((battleUnits[1][12] == 0)
								&& (battleUnits[2][12] == 0))
							actingEnemy += 3;
						else if ((battleUnits[1][12] == 0)
								&& (battleUnits[2][12] == 1))
							actingEnemy += 2;
						else
							++actingEnemy;
						break;
					}

					if (actingEnemy == 1) {
						if ((battleUnits[2][12] == 0)
								&& (battleUnits[0][12] == 0))
							actingEnemy += 3;
						else if ((battleUnits[2][12] == 0)
								&& (battleUnits[0][12] == 1))
							actingEnemy = 0;
						else
							++actingEnemy;
						break;
					}

					if (actingEnemy != 2)
						break;
					if ((battleUnits[0][12] == 0) && (battleUnits[1][12] == 0))
						actingEnemy += 3;
					else if ((battleUnits[0][12] == 0)
							&& (battleUnits[1][12] == 1))
						actingEnemy = 1;
					else {
						actingEnemy = 0;
					}
				}

			} else {
				// Round over: points actingEnemy at the first living slot and resets the strip for
				// member 1.
				switch (enemyCount) {
				case 1:
					actingEnemy = 0;
					break;

				case 2:
					if (battleUnits[0][12] == 0)
						actingEnemy = 1;
					else
						actingEnemy = 0;
					break;

				case 3:
					if ((battleUnits[0][12] == 0) && (battleUnits[1][12] == 0))
						actingEnemy = 2;
					else if ((battleUnits[0][12] == 0)
							&& (battleUnits[1][12] == 1))
						actingEnemy = 1;
					else {
						actingEnemy = 0;
					}
				}

				// Back to the command menu for member 1, with the cursors reset.
				enemyAnimStep = 0;
				subState = 1;
				actorIndex = 1;
				battleCursor = 0;
				targetSide = 0;
				targetIndex = 0;
			}
		}
	}

	/**
	 * Draws value in red with an explicit sign at (x, y), top-left anchored: -65 prints "-65" and
	 * 20 prints "+20".
	 */
	private void drawRedNumber(Graphics graphics, int x, int y, int value) {
		graphics.setColor(255, 0, 0);
		if (value >= 0)
			graphics.drawString(new StringBuffer().append("+").append(value)
					.toString(), x, y, 20);
		else
			graphics.drawString(new StringBuffer().append("-").append(-value)
					.toString(), x, y, 20);
	}

	/**
	 * Blue version of drawRedNumber, used for MP amounts.
	 */
	private void drawBlueNumber(Graphics graphics, int x, int y, int value) {
		graphics.setColor(0, 0, 255);
		if (value >= 0)
			graphics.drawString(new StringBuffer().append("+").append(value)
					.toString(), x, y, 20);
		else
			graphics.drawString(new StringBuffer().append("-").append(-value)
					.toString(), x, y, 20);
	}

	/**
	 * One frame of the target cursor. Draws the scene and a cursor 5 pixels right of and 17 above
	 * the target, and moves the cursor with left and right. On confirm it advances actorIndex and
	 * records the choice. Returns 1 on confirm or on the right soft key, else 0.
	 */
	byte handleTargetInput(Graphics graphics) {
		drawBackground(graphics);
		drawActiveShadow(graphics);
		drawPartyFigures(graphics);
		drawEnemies(graphics);
		drawBattleMenu(graphics);
		if (targetSide == 1)
			graphics.drawImage(cursorImage, enemyPositions[(targetIndex * 2)]
					+ 5, enemyPositions[(targetIndex * 2) + 1] - 17, 20);
		if (targetSide == 2)
			graphics.drawImage(cursorImage,
					partyPositions[targetIndex * 2] + 5,
					partyPositions[(targetIndex * 2) + 1] - 17, 20);
		// Left and right leave keyCode set, so a held key moves the cursor once per frame until
		// keyReleased clears it.
		switch (keyCode) {
		// Left on the enemy side moves to the previous living slot, wrapping from 0 to the highest
		// living one. Example with three enemies and slot 1 dead: from 2 the cursor goes to 0, and
		// from 0 to 2.
		case KEY_LEFT:
			if (targetSide == 1) {
				if (targetIndex == 0)
					switch (enemyCount) {
					case 1:
						targetIndex = 0;
						break;

					case 2:
						if (battleUnits[1][12] == 0)
							targetIndex = 0;
						else
							targetIndex = 1;
						break;

					case 3:
						if ((battleUnits[2][12] == 0)
								&& (battleUnits[1][12] == 0))
							targetIndex = 0;
						else if ((battleUnits[2][12] == 0)
								&& (battleUnits[1][12] == 1))
							targetIndex = 1;
						else
							targetIndex = 2;
					}

				else
					switch (enemyCount) {
					case 2:
						if (targetIndex == 0) {
							if (battleUnits[1][12] == 0)
								targetIndex = 0;
							else
								targetIndex = 1;
						} else if (battleUnits[0][12] == 0)
							targetIndex = 1;
						else
							targetIndex = 0;
						break;

					case 3:
						if (targetIndex == 0) {
							if ((battleUnits[2][12] == 0)
									&& (battleUnits[1][12] == 0))
								targetIndex = 0;
							else if ((battleUnits[2][12] == 0)
									&& (battleUnits[1][12] == 1))
								targetIndex = 1;
							else
								targetIndex -= 1;
							break;
						}

						if (targetIndex == 1) {
							if ((battleUnits[0][12] == 0)
									&& (battleUnits[2][12] == 0))
								targetIndex = 1;
							else if ((battleUnits[0][12] == 0)
									&& (battleUnits[2][12] == 1))
								targetIndex = 2;
							else
								targetIndex -= 1;
							break;
						}

						if ((battleUnits[1][12] == 0)
								&& (battleUnits[0][12] == 0))
							targetIndex = 2;
						else if ((battleUnits[1][12] == 0)
								&& (battleUnits[0][12] == 1))
							targetIndex = 0;
						else
							targetIndex -= 1;
					}

			}

			// On the party side the cursor wraps over 0 to partySize - 1 without checking HP.
			if (targetSide == 2)
				if (targetIndex == 0)
					targetIndex = (partySize - 1);
				else
					targetIndex -= 1;
			break;

		// Right mirrors left: it moves to the next living slot, wrapping from the last slot back
		// to the lowest living one.
		case KEY_RIGHT:
			if (targetSide == 1) {
				if (targetIndex == enemyCount - 1)
					switch (enemyCount) {
					case 1:
						targetIndex = 0;
						break;

					case 2:
						if (battleUnits[0][12] == 0)
							targetIndex = 1;
						else
							targetIndex = 0;
						break;

					case 3:
						if ((battleUnits[0][12] == 0)
								&& (battleUnits[1][12] == 0))
							targetIndex = 2;
						else if ((battleUnits[0][12] == 0)
								&& (battleUnits[1][12] == 1))
							targetIndex = 1;
						else
							targetIndex = 0;
					}

				else {
					switch (enemyCount) {
					case 0:
						targetIndex = 0;
						break;

					case 2:
						if (targetIndex == 0) {
							if (battleUnits[1][12] == 0)
								targetIndex = 0;
							else
								targetIndex = 1;
						} else if (battleUnits[0][12] == 0)
							targetIndex = 1;
						else
							targetIndex = 0;
						break;

					case 3:
						if (targetIndex == 0) {
							if ((battleUnits[1][12] == 0)
									&& (battleUnits[2][12] == 0))
								targetIndex = 0;
							else if ((battleUnits[1][12] == 0)
									&& (battleUnits[2][12] == 1))
								targetIndex = 2;
							else
								targetIndex += 1;
							break;
						}

						if (targetIndex == 1) {
							if ((battleUnits[2][12] == 0)
									&& (battleUnits[0][12] == 0))
								targetIndex = 1;
							else if ((battleUnits[2][12] == 0)
									&& (battleUnits[0][12] == 1))
								targetIndex = 0;
							else
								targetIndex += 1;
							break;
						}

						if ((battleUnits[0][12] == 0)
								&& (battleUnits[1][12] == 0))
							targetIndex = 2;
						else if ((battleUnits[0][12] == 0)
								&& (battleUnits[1][12] == 1))
							targetIndex = 1;
						else
							targetIndex += 1;
					}
				}
			}

			if (targetSide == 2)
				if (targetIndex == partySize - 1)
					targetIndex = 0;
				else
					targetIndex += 1;
			break;

		// Confirm first moves actorIndex past the next member when that member has no HP. Because
		// actorIndex is 1-based, partyStats[actorIndex] is the member after the chooser. Example
		// in a party of three: member 1 confirms, the member at index 1 has 0 HP and the one at
		// index 2 is alive, so actorIndex goes from 1 to 3.
		case KEY_NUM5:
		case KEY_SELECT:
		case KEY_SOFT_LEFT:
			switch (partySize) {
			case 1:
				actorIndex += 1;
				break;

			case 2:
				if (actorIndex == 1)
					if (partyStats[actorIndex][2] <= 0)
						actorIndex += 2;
					else
						actorIndex += 1;
				else
					actorIndex += 1;
				break;

			case 3:
				if (actorIndex == 1)
					if (partyStats[actorIndex][2] <= 0) {
						if (partyStats[(actorIndex + 1)][2] <= 0)
							actorIndex += 3;
						else
							actorIndex += 2;
					}

					else
						actorIndex += 1;
				else if (actorIndex == 2)
					if (partyStats[actorIndex][2] <= 0)
						actorIndex += 2;
					else
						actorIndex += 1;
				else
					actorIndex += 1;
				break;
			}

			// Records the menu choice with the skill or item cursor as its parameter; a plain
			// attack stores 0.
			switch (battleCursor) {
			case 0:
				setMemberAction(actorIndex, targetIndex, targetSide,
						battleCursor, 0);
				break;

			case 1:
				setMemberAction(actorIndex, targetIndex, targetSide,
						battleCursor, skillCursor);
				break;

			case 2:
				setMemberAction(actorIndex, targetIndex, targetSide,
						battleCursor, itemCursor);
			}

			return 1;

		// Cancel returns 1 without moving actorIndex, so drawBattleState sends the same member
		// back to the menu.
		case KEY_SOFT_RIGHT:
			keyCode = 8888;
			return 1;
		}

		return 0;
	}

	/**
	 * A full bar is 20 pixels wide and the fill is 20 * value / max, so 45 of 60 HP fills 15
	 * pixels. A value of 0 or less fills nothing, and max must not be 0.
	 */
	void drawHpBar(Graphics graphics, int x, int y, int value, int max) {
		graphics.setColor(255, 30, 30);
		graphics.fillRect(x, y, 20 * value / max, 3);
		graphics.setColor(201, 201, 201);
		graphics.drawRect(x, y, 20 * max / max, 3);
	}

	/**
	 * Same bar in blue, used for MP.
	 */
	void drawMpBar(Graphics graphics, int x, int y, int value, int max) {
		graphics.setColor(52, 129, 214);
		graphics.fillRect(x, y, 20 * value / max, 3);
		graphics.setColor(201, 201, 201);
		graphics.drawRect(x, y, 20 * max / max, 3);
	}

	/**
	 * Drawn first in each battle frame, so it covers everything left from the previous frame.
	 */
	void drawBackground(Graphics graphics) {
		graphics.drawImage(fightImages[0], 0, 0, 20);
	}

	/**
	 * Shadow under the member whose turn it is: the 36 by 11 frame at source x 36, placed 5 pixels
	 * left of and 30 below the figure's top-left corner.
	 */
	void drawActiveShadow(Graphics graphics) {
		switch (actorIndex) {
		case 1:
			drawImageAligned(graphics, partyPositions[0] - 5, partyPositions[1]
					+ 30, shadowImage, 36, 0, 36, 11, 20);
			break;

		case 2:
			drawImageAligned(graphics, partyPositions[2] - 5, partyPositions[3]
					+ 30, shadowImage, 36, 0, 36, 11, 20);
			break;

		case 3:
			drawImageAligned(graphics, partyPositions[4] - 5, partyPositions[5]
					+ 30, shadowImage, 36, 0, 36, 11, 20);
			break;
		}
	}

	/**
	 * Draws an HP bar 10 pixels and an MP bar 5 pixels above each counted member.
	 */
	void drawPartyStatus(Graphics graphics) {
		switch (partySize) {
		case 1:
			System.out.println("HP" + partyStats[0][2]);
			System.out.println("MP" + partyStats[0][4]);
			drawHpBar(graphics, partyPositions[0], partyPositions[1] - 10,
					partyStats[0][2], partyStats[0][4]);
			drawMpBar(graphics, partyPositions[0], partyPositions[1] - 5,
					partyStats[0][3], partyStats[0][5]);
			break;

		case 2:
			drawHpBar(graphics, partyPositions[0], partyPositions[1] - 10,
					partyStats[0][2], partyStats[0][4]);
			drawMpBar(graphics, partyPositions[0], partyPositions[1] - 5,
					partyStats[0][3], partyStats[0][5]);
			drawHpBar(graphics, partyPositions[2], partyPositions[3] - 10,
					partyStats[1][2], partyStats[1][4]);
			drawMpBar(graphics, partyPositions[2], partyPositions[3] - 5,
					partyStats[1][3], partyStats[1][5]);
			break;

		case 3:
			drawHpBar(graphics, partyPositions[0], partyPositions[1] - 10,
					partyStats[0][2], partyStats[0][4]);
			drawHpBar(graphics, partyPositions[2], partyPositions[3] - 10,
					partyStats[1][2], partyStats[1][4]);
			drawHpBar(graphics, partyPositions[4], partyPositions[5] - 10,
					partyStats[2][2], partyStats[2][4]);
			drawMpBar(graphics, partyPositions[0], partyPositions[1] - 5,
					partyStats[0][3], partyStats[0][5]);
			drawMpBar(graphics, partyPositions[2], partyPositions[3] - 5,
					partyStats[1][3], partyStats[1][5]);
			drawMpBar(graphics, partyPositions[4], partyPositions[5] - 5,
					partyStats[2][3], partyStats[2][5]);
		}
	}

	/**
	 * Standing frames are 27 by 37 pixels, one per member index across standImage. Member 0 also
	 * gets a sword frame 17 pixels right and 10 down.
	 */
	void drawPartyFigures(Graphics graphics) {
		for (int i = 0; i < partySize; ++i) {
			if (partyStats[i][0] != 1)
				continue;
			switch (i) {
			case 0:
				switch (weaponFrame) {
				case 0:
				case 1:
				case 2:
				case 3:
					drawImageAligned(graphics, partyPositions[0] + 17,
							partyPositions[1] + 10, swordImage,
							weaponFrame * 12, 0, 12, 13, 20);
				}

				drawImageAligned(graphics, partyPositions[0],
						partyPositions[1], standImage, 0, 0, 27, 37, 20);
				break;

			case 1:
				drawImageAligned(graphics, partyPositions[2],
						partyPositions[3], standImage, 27, 0, 27, 37, 20);
				break;

			case 2:
				drawImageAligned(graphics, partyPositions[4],
						partyPositions[5], standImage, 54, 0, 27, 37, 20);
			}
		}
	}

	/**
	 * Same as drawPartyFigures except for currentActor, which uses the 46 by 38 attack frames and
	 * the 25 by 29 sword.
	 */
	void drawPartyFiguresActive(Graphics graphics) {
		for (int i = 0; i < partySize; ++i) {
			if (i == currentActor) {
				if (partyStats[i][0] != 1)
					continue;
				switch (i) {
				case 0:
					switch (weaponFrame) {
					case 0:
					case 1:
					case 2:
					case 3:
						drawImageAligned(graphics, partyPositions[0] + 17,
								partyPositions[1] + 10, fightSwordImage,
								weaponFrame * 25, 0, 25, 29, 20);
					}

					drawImageAligned(graphics, partyPositions[0],
							partyPositions[1], normalFightImage, 0, 0, 46, 38,
							20);
					break;

				case 1:
					drawImageAligned(graphics, partyPositions[2],
							partyPositions[3], normalFightImage, 46, 0, 46, 38,
							20);
					break;

				case 2:
					drawImageAligned(graphics, partyPositions[4],
							partyPositions[5], normalFightImage, 92, 0, 46, 38,
							20);
				}
			} else {
				if (partyStats[i][0] != 1)
					continue;
				switch (i) {
				case 0:
					switch (weaponFrame) {
					case 0:
					case 1:
					case 2:
					case 3:
						drawImageAligned(graphics, partyPositions[0] + 17,
								partyPositions[1] + 10, swordImage,
								weaponFrame * 12, 0, 12, 13, 20);
					}

					drawImageAligned(graphics, partyPositions[0],
							partyPositions[1], standImage, 0, 0, 27, 37, 20);
					break;

				case 1:
					drawImageAligned(graphics, partyPositions[2],
							partyPositions[3], standImage, 27, 0, 27, 37, 20);
					break;

				case 2:
					drawImageAligned(graphics, partyPositions[4],
							partyPositions[5], standImage, 54, 0, 27, 37, 20);
				}
			}
		}
	}

	/**
	 * With one or two enemies every bar is drawn, 4 pixels above the figure. With three, only
	 * living slots get one, 8 pixels above.
	 */
	void drawEnemyBars(Graphics graphics) {
		switch (enemyCount) {
		case 1:
			drawHpBar(graphics, enemyPositions[0], enemyPositions[1] - 4,
					battleUnits[0][0], battleUnits[0][3]);
			break;

		case 2:
			drawHpBar(graphics, enemyPositions[0], enemyPositions[1] - 4,
					battleUnits[0][0], battleUnits[0][3]);
			drawHpBar(graphics, enemyPositions[2], enemyPositions[3] - 4,
					battleUnits[1][0], battleUnits[1][3]);
			break;

		case 3:
			if (battleUnits[0][12] == 1)
				drawHpBar(graphics, enemyPositions[0], enemyPositions[1] - 8,
						battleUnits[0][0], battleUnits[0][3]);
			if (battleUnits[1][12] == 1)
				drawHpBar(graphics, enemyPositions[2], enemyPositions[3] - 8,
						battleUnits[1][0], battleUnits[1][3]);
			if (battleUnits[2][12] == 1)
				drawHpBar(graphics, enemyPositions[4], enemyPositions[5] - 8,
						battleUnits[2][0], battleUnits[2][3]);
		}
	}

	/**
	 * Draws living enemies in their idle pose, using the left half of the sheet: width / 2 wide
	 * and full height.
	 */
	void drawEnemies(Graphics graphics) {
		switch (enemyCount) {
		case 1:
			if (battleUnits[0][12] == 1)
				drawImageAligned(
						graphics,
						enemyPositions[0],
						enemyPositions[1],
						enemyImages[battleUnits[0][11]],
						0,
						0,
						enemyImages[battleUnits[0][11]].getWidth() >> 1,
						enemyImages[battleUnits[0][11]].getHeight(), 20);
			break;

		case 2:
			if (battleUnits[0][12] == 1)
				drawImageAligned(
						graphics,
						enemyPositions[0],
						enemyPositions[1],
						enemyImages[battleUnits[0][11]],
						0,
						0,
						enemyImages[battleUnits[0][11]].getWidth() >> 1,
						enemyImages[battleUnits[0][11]].getHeight(), 20);
			if (battleUnits[1][12] == 1)
				drawImageAligned(
						graphics,
						enemyPositions[2],
						enemyPositions[3],
						enemyImages[battleUnits[1][11]],
						0,
						0,
						enemyImages[battleUnits[1][11]].getWidth() >> 1,
						enemyImages[battleUnits[1][11]].getHeight(), 20);
			break;

		case 3:
			if (battleUnits[0][12] == 1)
				drawImageAligned(
						graphics,
						enemyPositions[0],
						enemyPositions[1],
						enemyImages[battleUnits[0][11]],
						0,
						0,
						enemyImages[battleUnits[0][11]].getWidth() >> 1,
						enemyImages[battleUnits[0][11]].getHeight(), 20);
			if (battleUnits[1][12] == 1)
				drawImageAligned(
						graphics,
						enemyPositions[2],
						enemyPositions[3],
						enemyImages[battleUnits[1][11]],
						0,
						0,
						enemyImages[battleUnits[1][11]].getWidth() >> 1,
						enemyImages[battleUnits[1][11]].getHeight(), 20);
			if (battleUnits[2][12] == 1)
				drawImageAligned(
						graphics,
						enemyPositions[4],
						enemyPositions[5],
						enemyImages[battleUnits[2][11]],
						0,
						0,
						enemyImages[battleUnits[2][11]].getWidth() >> 1,
						enemyImages[battleUnits[2][11]].getHeight(), 20);
		}
	}

	/**
	 * Draws the attacker (actingEnemy) with the right half of its sheet and the others idle.
	 */
	void drawEnemyFormation(Graphics graphics) {
		switch (enemyCount) {
		case 1:
			switch (actingEnemy) {
			case 0:
				if (battleUnits[0][12] == 1)
					drawImageAligned(
							graphics,
							enemyPositions[0],
							enemyPositions[1],
							enemyImages[battleUnits[0][11]],
							enemyImages[battleUnits[0][11]].getWidth() / 2,
							0,
							enemyImages[battleUnits[0][11]].getWidth() / 2,
							enemyImages[battleUnits[0][11]].getHeight(), 20);

				break;
			}

			break;

		case 2:
			switch (actingEnemy) {
			case 0:
				if (battleUnits[0][12] == 1)
					drawImageAligned(
							graphics,
							enemyPositions[0],
							enemyPositions[1],
							enemyImages[battleUnits[0][11]],
							enemyImages[battleUnits[0][11]].getWidth() / 2,
							0,
							enemyImages[battleUnits[0][11]].getWidth() / 2,
							enemyImages[battleUnits[0][11]].getHeight(), 20);

				if (battleUnits[1][12] == 1) {
					drawImageAligned(
							graphics,
							enemyPositions[2],
							enemyPositions[3],
							enemyImages[battleUnits[1][11]],
							0,
							0,
							enemyImages[battleUnits[1][11]].getWidth() / 2,
							enemyImages[battleUnits[1][11]].getHeight(), 20);
				}

				break;

			case 1:
				if (battleUnits[0][12] == 1)
					drawImageAligned(graphics, enemyPositions[0],
							enemyPositions[1],
							enemyImages[battleUnits[0][11]], 0, 0,
							enemyImages[battleUnits[0][11]].getWidth() / 2,
							enemyImages[battleUnits[0][11]].getHeight(), 20);

				if (battleUnits[1][12] == 1)
					drawImageAligned(
							graphics,
							enemyPositions[2],
							enemyPositions[3],
							enemyImages[battleUnits[1][11]],
							enemyImages[battleUnits[1][11]].getWidth() / 2,
							0,
							enemyImages[battleUnits[1][11]].getWidth() / 2,
							enemyImages[battleUnits[1][11]].getHeight(), 20);
			}

			break;

		case 3:
			switch (actingEnemy) {
			case 0:
				if (battleUnits[0][12] == 1)
					drawImageAligned(
							graphics,
							enemyPositions[0],
							enemyPositions[1],
							enemyImages[battleUnits[0][11]],
							enemyImages[battleUnits[0][11]].getWidth() / 2,
							0,
							enemyImages[battleUnits[0][11]].getWidth() / 2,
							enemyImages[battleUnits[0][11]].getHeight(), 20);

				if (battleUnits[1][12] == 1)
					drawImageAligned(
							graphics,
							enemyPositions[2],
							enemyPositions[3],
							enemyImages[battleUnits[1][11]],
							0,
							0,
							enemyImages[battleUnits[1][11]].getWidth() / 2,
							enemyImages[battleUnits[1][11]].getHeight(), 20);

				if (battleUnits[2][12] == 1)
					drawImageAligned(
							graphics,
							enemyPositions[4],
							enemyPositions[5],
							enemyImages[battleUnits[2][11]],
							0,
							0,
							enemyImages[battleUnits[2][11]].getWidth() / 2,
							enemyImages[battleUnits[2][11]].getHeight(), 20);

				break;

			case 1:
				if (battleUnits[0][12] == 1)
					drawImageAligned(graphics, enemyPositions[0],
							enemyPositions[1],
							enemyImages[battleUnits[0][11]], 0, 0,
							enemyImages[battleUnits[0][11]].getWidth() / 2,
							enemyImages[battleUnits[0][11]].getHeight(), 20);

				if (battleUnits[1][12] == 1)
					drawImageAligned(
							graphics,
							enemyPositions[2],
							enemyPositions[3],
							enemyImages[battleUnits[1][11]],
							enemyImages[battleUnits[1][11]].getWidth() / 2,
							0,
							enemyImages[battleUnits[1][11]].getWidth() / 2,
							enemyImages[battleUnits[1][11]].getHeight(), 20);

				if (battleUnits[2][12] == 1) {
					drawImageAligned(graphics, enemyPositions[4],
							enemyPositions[5],
							enemyImages[battleUnits[2][11]], 0, 0,
							enemyImages[battleUnits[2][11]].getWidth() / 2,
							enemyImages[battleUnits[2][11]].getHeight(), 20);
				}

				break;

			case 2:
				if (battleUnits[0][12] == 1)
					drawImageAligned(graphics, enemyPositions[0],
							enemyPositions[1],
							enemyImages[battleUnits[0][11]], 0, 0,
							enemyImages[battleUnits[0][11]].getWidth() / 2,
							enemyImages[battleUnits[0][11]].getHeight(), 20);

				if (battleUnits[1][12] == 1)
					drawImageAligned(graphics, enemyPositions[2],
							enemyPositions[3],
							enemyImages[battleUnits[1][11]], 0, 0,
							enemyImages[battleUnits[1][11]].getWidth() / 2,
							enemyImages[battleUnits[1][11]].getHeight(), 20);

				if (battleUnits[2][12] == 1)
					drawImageAligned(
							graphics,
							enemyPositions[4],
							enemyPositions[5],
							enemyImages[battleUnits[2][11]],
							enemyImages[battleUnits[2][11]].getWidth() / 2,
							0,
							enemyImages[battleUnits[2][11]].getWidth() / 2,
							enemyImages[battleUnits[2][11]].getHeight(), 20);
			}

			break;
		}
	}

	/**
	 * Black strip over y 100 to 127 with the four commands. The frame around the choice sits at x
	 * 4 + 30 * battleCursor, so cancel (3) is framed at x 94.
	 */
	void drawBattleMenu(Graphics graphics) {
		graphics.setColor(0);
		graphics.setClip(0, 0, RpgCanvas.screenWidth, RpgCanvas.screenHeight);

		graphics.fillRect(0, 100, 128, 28);
		graphics.drawRect(0, 175, 176, 33);
		graphics.setColor(101, 97, 85);
		graphics.drawRect(0, 175, 176, 33);
		graphics.setColor(255, 255, 255);
		setDefaultFont(graphics);

		graphics.drawString("攻击", 4, 109, 20);
		graphics.drawString("神技", 36, 109, 20);
		graphics.drawString("物品", 68, 109, 20);
		graphics.drawString("取消", 96, 109, 20);
		switch (battleCursor) {
		case 0:
		case 1:
		case 2:
		case 3:
			graphics.drawRect(4 + battleCursor * 30, 106, 28, 17);
		}
	}

	/**
	 * Left and right wrap the menu choice over 0 to 3. Confirm clears keyCode so the same press is
	 * not taken again by the next screen.
	 */
	void handleMenuInput() {
		switch (keyCode) {
		case KEY_LEFT:
			if (battleCursor == 0)
				battleCursor = 3;
			else
				battleCursor -= 1;
			break;

		case KEY_RIGHT:
			if (battleCursor == 3)
				battleCursor = 0;
			else
				battleCursor += 1;
			break;

		case KEY_NUM5:
		case KEY_SELECT:
		case KEY_SOFT_LEFT:
			confirmMenuAction();
			keyCode = 8888;
		}
	}

	/**
	 * Puts the cursor on the lowest living enemy slot: with three enemies, slot 0 dead and slot 1
	 * alive, it picks 1.
	 */
	private void resetTargetIndex() {
		switch (enemyCount) {
		case 1:
			targetIndex = 0;
			break;

		case 2:
			if (battleUnits[0][12] == 0)
				targetIndex = 1;
			else
				targetIndex = 0;
			break;

		case 3:
			if ((battleUnits[0][12] == 0) && (battleUnits[1][12] == 0))
				targetIndex = 2;
			else if ((battleUnits[0][12] == 0) && (battleUnits[1][12] == 1))
				targetIndex = 1;
			else
				targetIndex = 0;
			break;
		}
	}

	/**
	 * Attack goes straight to the enemy cursor. Skill and item open their pickers, which set the
	 * target side themselves. Cancel hands the choice back to the previous member when there is
	 * one.
	 */
	private void confirmMenuAction() {
		switch (battleCursor) {
		case 0:
			subState = 6;
			targetSide = 1;
			if (targetSide == 1)
				resetTargetIndex();
			break;

		case 1:
			subState = 5;
			break;

		case 2:
			subState = 4;
			break;

		case 3:
			if (actorIndex > 1)
				actorIndex -= 1;
			break;
		}
	}

	/**
	 * Loads map mapId over several frames. Step 0 frees the old map and step 1 shows a loading
	 * message. Step 2 reads the map and builds its scenes on the first curtain frame, then opens
	 * the curtain over ten frames. Step 3 frees the command and returns to the field.
	 */
	private void drawMapLoad(Graphics graphics) {
		switch (subState) {
		case 0:
			releaseMap();
			subState = 1;
			break;

		case 1:
			graphics.setClip(0, 0, RpgCanvas.screenWidth,
					RpgCanvas.screenHeight);
			graphics.setColor(0);
			graphics.fillRect(0, 0, RpgCanvas.screenWidth,
					RpgCanvas.screenHeight);
			graphics.setColor(16777215);
			setDefaultFont(graphics);
			graphics.drawString("读入地图", 34, 60, 20);
			subState = 2;
			break;

		case 2:
			// The file is read and the scenes built only on the first curtain frame; the rest of
			// this step runs on every curtain frame.
			if (transitionCounter == 0) {
				DataInputStream dstream = null;
				InputStream stream = null;
				try {
					// The file name is /map0N.dat below 10 and /mapN.dat from 10 on, so map 3
					// reads /map03.dat and map 10 reads /map10.dat.
					if (mapId < 10)
						stream = nv2.midlet.getClass()
								.getResourceAsStream(
										new StringBuffer()
												.append("/map0")
												.append(mapId)
												.append(".dat").toString());
					else
						stream = nv2.midlet.getClass()
								.getResourceAsStream(
										new StringBuffer().append("/map")
												.append(mapId).append(".dat")
												.toString());
					dstream = new DataInputStream(stream);
					// Header bytes are unsigned: a stored byte of -56 becomes 256 - 56 = 200
					// tiles.
					mapWidth = dstream.readByte();
					if (mapWidth < 0)
						mapWidth = (short) (256 + mapWidth);
					mapHeight = dstream.readByte();
					if (mapHeight < 0)
						mapHeight = (short) (256 + mapHeight);
					System.gc();
					tileMap = new byte[mapWidth][mapHeight];
					collisionMap = new byte[mapWidth][mapHeight];
					eventMap = new short[mapWidth][mapHeight];
					System.gc();
					// Cells follow in column order, x outer and y inner, three bytes each: tile,
					// collision, event. A map of W by H tiles reads 2 + 3 * W * H bytes.
					for (row = 0; row < mapWidth; ++row) {
						for (col = 0; col < mapHeight; ++col) {
							tileMap[row][col] = dstream.readByte();
							collisionMap[row][col] = dstream.readByte();
							eventMap[row][col] = dstream.readByte();
						}
					}

				} catch (Exception e) {
					// A read failure is printed, and setup continues with whatever was read.
					e.printStackTrace();
				}
				// Closed in its own try, so a missing resource, which leaves stream null, still
				// lets the scenes be built.
				try {
					stream.close();
				} catch (Exception e) {
				}

				// Recorded before mapId is cleared, for saving and for the encounter table.
				mapIndex = (byte) mapId;

				// For each map, sets the start tile (the command's when it is not negative, else a
				// default) and builds the scenes. Each scene fires at (tileX, tileY), and
				// addMapEdit takes tile, x, y, event and collision.
				switch (mapId) {
				case 0:
					if (mapStartX >= 0)
						playerX = (short) mapStartX;
					else
						playerX = 3;
					if (mapStartY >= 0)
						playerY = (short) mapStartY;
					else
						playerY = 4;
					// Old scenes are dropped before the new array is allocated.
					scriptCount = 2;
					scripts = null;
					System.gc();
					scripts = new ScriptScene[scriptCount];
					ScriptScene scene = new ScriptScene();
					scene.sceneId = 11;
					scene.tileX = 3;
					scene.tileY = 10;
					scene.addMapChange(1, 10, 3);
					scripts[0] = scene;
					scene = new ScriptScene();
					scene.sceneId = 12;
					scene.tileX = 3;
					scene.tileY = 9;
					// Scene 12 requires its own id and has repeat 1, so runScript plays it on the
					// first visit and passes it over once 12 is recorded.
					scene
							.addLine(
									"天宗的封剑大会就要开始了，你还在这里睡懒觉，难怪你的仙剑是最差的",
									1);
					scene.addLine("我自逍遥我自仙，破仙剑我才不稀罕", 0);
					scene.addLine("得了得了，赶紧去大殿不要乱跑,拿着5颗金创药防身",
							1);
					// Five of item 0. With three lines and two edits, this scene queues 3 + 6 + 1
					// = 10 commands, one for every queue slot.
					scene.addItem(0, 5);
					// Tile 16 at (3, 9) with no NPC (-1) and collision 0, which opens the cell.
					scene.addMapEdit(16, 3, 9, -1, 0);
					scene.addMapEdit(16, 3, 8, -1, 0);
					scene.requireEvent(12);
					scene.repeat = 1;
					scripts[1] = scene;
					break;

				case 1:
					if (mapStartX >= 0)
						playerX = (short) mapStartX;
					else
						playerX = 10;
					if (mapStartY >= 0)
						playerY = (short) mapStartY;
					else
						playerY = 3;
					scriptCount = 6;
					scripts = null;
					System.gc();
					scripts = new ScriptScene[scriptCount];
					scene = new ScriptScene();
					scene.sceneId = 21;
					scene.tileX = 4;
					scene.tileY = 3;
					scene
							.addLine(
									"今天为师特挑选我的四大弟子授予仙剑，希望你们能除魔卫道，去除奸邪。匡扶正义。大弟子云雷：授雷光剑 二弟子林风:授驭风剑 三弟子醇文:四弟子南宫侠:授烈阳剑。最近有蜂妖在清河镇野踪林出没。你们就下山为民除害吧",
									2);
					scene.addLine("弟子谨记师父教诲并及时回来复命", 0);
					scene.addMapEdit(52, 6, 12, -1, 0);
					// Stored in slot 1 before slot 0 is filled. Slot order decides which scene
					// nextScriptIndex tries first on a shared tile.
					scripts[1] = scene;
					scene = new ScriptScene();
					scene.sceneId = 26;
					scene.tileX = 6;
					scene.tileY = 0;
					scene.addMapChange(3, 9, 39);
					scripts[0] = scene;
					scene = new ScriptScene();
					scene.sceneId = 22;
					scene.tileX = 2;
					scene.tileY = 3;
					scene.addLine("四弟烈阳心决级耗内力,应谨慎使用", 3);
					scripts[2] = scene;
					scene = new ScriptScene();
					scene.sceneId = 23;
					scene.tileX = 6;
					scene.tileY = 3;
					scene.addLine("听说天宗后山有师祖留下的天诛神剑", 3);
					scripts[3] = scene;
					scene = new ScriptScene();
					scene.sceneId = 24;
					scene.tileX = 6;
					scene.tileY = 15;
					scene.addMapChange(2, 16, 3);
					scripts[4] = scene;
					scene = new ScriptScene();
					// Scenes 21 and 25 share tile (4, 3). nextScriptIndex tries the later one, 25,
					// first, and runScript falls back to 21 until scene 31 has fired.
					scene.sceneId = 25;
					scene.tileX = 4;
					scene.tileY = 3;
					scene
							.addLine(
									"终于还有一口气和你见面，咳咳咳。孩子，师傅有件事想托付你",
									2);
					scene.addLine("师傅，你不会死的", 0);
					scene
							.addLine(
									"师傅已经油尽灯枯了,后山上有祖师留下的诛仙神绝，你要好好修行。到长安找无极祭师为我报仇",
									2);
					scene.addMapEdit(37, 6, 0, -1, 0);
					scene.requireEvent(31);
					scripts[5] = scene;
					break;

				case 2:
					if (mapStartX >= 0)
						playerX = (short) mapStartX;
					else
						playerX = 16;
					if (mapStartY >= 0)
						playerY = (short) mapStartY;
					else
						playerY = 3;
					scriptCount = 3;
					scripts = null;
					System.gc();
					scripts = new ScriptScene[scriptCount];
					scene = new ScriptScene();
					scene.sceneId = 31;
					scene.tileX = 13;
					scene.tileY = 28;
					scene.addLine("蜂妖在前面,怕怕", 0);
					scene.addMapEdit(28, 13, 28, -1, 0);
					scene.addMapEdit(28, 13, 27, -1, 0);
					// All three ids are enemy 0, so setupBattle lays out three slots.
					scene.addBattle(0, 0, 0, 0);
					scene.requireEvent(31);
					scene.repeat = 1;
					scripts[0] = scene;
					scene = new ScriptScene();
					scene.sceneId = 32;
					scene.tileX = 13;
					scene.tileY = 29;
					// This scene requires scene 41, so nothing runs on this tile until 41 has
					// fired.
					scene.addMapChange(4, 6, 0);
					scene.requireEvent(41);
					scripts[1] = scene;
					scene = new ScriptScene();
					scene.sceneId = 42;
					scene.tileX = 16;
					scene.tileY = 2;
					scene.addMapChange(1, 6, 15);
					scripts[2] = scene;
					break;

				case 3:
					if (mapStartX >= 0)
						playerX = (short) mapStartX;
					else
						playerX = 9;
					if (mapStartY >= 0)
						playerY = (short) mapStartY;
					else
						playerY = 39;
					scriptCount = 2;
					scripts = null;
					System.gc();
					scripts = new ScriptScene[scriptCount];
					scene = new ScriptScene();
					scene.sceneId = 41;
					scene.tileX = 8;
					scene.tileY = 0;
					scene
							.addLine(
									"这块石壁上好象有字”天地两分，神魔两立，聚天之英，铸我神兵，荡奸除孽，持之者任。4代掌门立",
									0);
					scene.addLine("习得终极神技神兵问情,获得20颗金创药", 0);
					scene.addItem(0, 5);
					scripts[0] = scene;
					scene = new ScriptScene();
					scene.sceneId = 42;
					scene.tileX = 9;
					scene.tileY = 39;
					scene.addMapChange(1, 6, 0);
					scripts[1] = scene;
					break;

				case 4:
					if (mapStartX >= 0)
						playerX = (short) mapStartX;
					else
						playerX = 9;
					if (mapStartY >= 0)
						playerY = (short) mapStartY;
					else
						playerY = 0;
					scriptCount = 5;
					scripts = null;
					System.gc();
					scripts = new ScriptScene[scriptCount];
					scene = new ScriptScene();
					scene.sceneId = 51;
					scene.tileX = 19;
					scene.tileY = 14;
					scene.addLine("行行好吧，我已经有几天没有吃饭了,施舍点银子吧", 4);
					scene.requireEvent(51);
					scene.repeat = 1;
					scripts[0] = scene;
					scene = new ScriptScene();
					scene.sceneId = 52;
					scene.tileX = 9;
					scene.tileY = 10;
					scene.addLine("县太爷的老婆都被蛇妖捉去了，这几天都不断案,", 6);
					scene.addLine("杀蛇妖有赏银不", 0);
					scene.addLine("赏银100两，并以女许配壮士", 6);
					scene
							.addLine(
									"嘻嘻,去长安的盘缠有了,那头肥猪还是留给县太爷吧", 0);
					scene.addMapEdit(37, 19, 13, -1, 0);
					scene.addMapEdit(37, 19, 14, -1, 0);
					scripts[1] = scene;
					scene = new ScriptScene();
					scene.sceneId = 53;
					scene.tileX = 9;
					scene.tileY = 10;
					scene.addLine("这100两赚的可真容易呀，请问长安如何行走", 0);
					scene.addLine("往东北方向有个路口就是", 6);
					scene.addMapEdit(63, 19, 4, -1, 0);
					scene.requireEvent(62);
					scripts[2] = scene;
					scene = new ScriptScene();
					scene.sceneId = 54;
					scene.tileX = 19;
					scene.tileY = 14;
					scene.requireEvent(52);
					scene.addMapChange(5, 0, 3);
					scripts[3] = scene;
					scene = new ScriptScene();
					scene.sceneId = 55;
					scene.tileX = 19;
					scene.tileY = 4;
					scene.addMapChange(6, 2, 39);
					scene.requireEvent(53);
					scripts[4] = scene;
					break;

				case 5:
					if (mapStartX >= 0)
						playerX = (short) mapStartX;
					else
						playerX = 0;
					if (mapStartY >= 0)
						playerY = (short) mapStartY;
					else
						playerY = 3;
					scriptCount = 2;
					scripts = null;
					System.gc();
					scripts = new ScriptScene[scriptCount];
					scene = new ScriptScene();
					scene.sceneId = 61;
					scene.tileX = 0;
					scene.tileY = 3;
					scene.addMapChange(4, 19, 14);
					scene.requireEvent(62);
					scripts[0] = scene;
					scene = new ScriptScene();
					scene.sceneId = 62;
					scene.tileX = 29;
					scene.tileY = 5;
					scene.addLine("原来县令的老婆那么肥呀一定捞了不少民脂民膏", 0);
					scene.addMapEdit(63, 29, 5, -1, 0);
					scene.addMapEdit(63, 29, 5, -1, 0);
					scene.addBattle(1, 1, 1, 0);
					scene.requireEvent(62);
					scene.repeat = 1;
					scripts[1] = scene;
					break;

				case 6:
					if (mapStartX >= 0)
						playerX = (short) mapStartX;
					else
						playerX = 2;
					if (mapStartY >= 0)
						playerY = (short) mapStartY;
					else
						playerY = 39;
					scriptCount = 1;
					scripts = null;
					System.gc();
					scripts = new ScriptScene[scriptCount];
					scene = new ScriptScene();
					scene.sceneId = 71;
					scene.tileX = 16;
					scene.tileY = 0;
					scene.addMapChange(7, 9, 19);
					scripts[0] = scene;
					break;

				case 7:
					if (mapStartX >= 0)
						playerX = (short) mapStartX;
					else
						playerX = 9;
					if (mapStartY >= 0)
						playerY = (short) mapStartY;
					else
						playerY = 19;
					// Seven slots for six scenes; slot 6 stays null and the scanning loops skip
					// it.
					scriptCount = 7;
					scripts = null;
					System.gc();
					scripts = new ScriptScene[scriptCount];
					scene = new ScriptScene();
					scene.sceneId = 81;
					scene.tileX = 10;
					scene.tileY = 17;
					scene.addLine("看什么看没见过美女么", 8);
					scripts[0] = scene;
					scene = new ScriptScene();
					scene.sceneId = 82;
					scene.tileX = 10;
					scene.tileY = 17;
					scene.addLine("你不是清河镇的那个小叫花么", 0);
					scene.addLine("你是那个给我5两银子的傻蛋吧", 8);
					scene.addLine("你能帮我个忙吗？我想进入皇城", 0);
					scene.addLine("守卫是我哥，我帮你说说", 8);
					scene.requireEvent(83);
					scripts[1] = scene;
					scene = new ScriptScene();
					scene.sceneId = 83;
					scene.tileX = 9;
					scene.tileY = 9;
					scene.addLine("祭天大典期间，不得擅闯", 7);
					scripts[2] = scene;
					scene = new ScriptScene();
					scene.sceneId = 84;
					scene.tileX = 9;
					scene.tileY = 9;
					scene.addLine("只能看看不能到处走", 7);
					scene.addMapEdit(52, 10, 7, -1, 0);
					scene.requireEvent(82);
					scripts[3] = scene;
					scene = new ScriptScene();
					scene.sceneId = 85;
					scene.tileX = 8;
					scene.tileY = 1;
					scene
							.addLine(
									"终于找到你了，你这背叛师门的孽障，今天我要替师傅报仇",
									0);
					scene
							.addLine("乳臭未干的毛孩，我要你成为魔主降临的祭礼",
									9);
					// Three of enemy 6. Scene 86 at (10, 0) opens map 8 once 85 has fired.
					scene.addBattle(6, 6, 6, 0);
					scene.addMapEdit(39, 10, 0, -1, 0);
					scene.requireEvent(85);
					scene.repeat = 1;
					scripts[4] = scene;
					scene = new ScriptScene();
					scene.sceneId = 86;
					scene.tileX = 10;
					scene.tileY = 0;
					scene.addMapChange(8, 0, 2);
					scene.requireEvent(85);
					scripts[5] = scene;
					break;

				case 8:
					if (mapStartX >= 0)
						playerX = (short) mapStartX;
					else
						playerX = 0;
					if (mapStartY >= 0)
						playerY = (short) mapStartY;
					else
						playerY = 2;
					scriptCount = 1;
					scripts = null;
					System.gc();
					scripts = new ScriptScene[scriptCount];
					scene = new ScriptScene();
					scene.sceneId = 91;
					scene.tileX = 39;
					scene.tileY = 2;
					scene.addMapChange(9, 9, 0);
					scripts[0] = scene;
					break;

				case 9:
					if (mapStartX >= 0)
						playerX = (short) mapStartX;
					else
						playerX = 3;
					if (mapStartY >= 0)
						playerY = (short) mapStartY;
					else
						playerY = 3;
					scriptCount = 1;
					scripts = null;
					System.gc();
					scripts = new ScriptScene[scriptCount];
					scene = new ScriptScene();
					scene.sceneId = 101;
					scene.tileX = 9;
					scene.tileY = 39;
					scene.addMapChange(10, 9, 0);
					scripts[0] = scene;
					break;

				case 10:
					if (mapStartX >= 0)
						playerX = (short) mapStartX;
					else
						playerX = 9;
					if (mapStartY >= 0)
						playerY = (short) mapStartY;
					else
						playerY = 0;
					scriptCount = 1;
					scripts = null;
					System.gc();
					scripts = new ScriptScene[scriptCount];
					scene = new ScriptScene();
					scene.sceneId = 111;
					scene.tileX = 19;
					scene.tileY = 38;
					scene.addLine("就算你藏到地下100层，我也会把你找到", 0);
					scene
							.addLine(
									"在这玄阴之地，你就尝尝我真身的利害吧",
									9);
					scene.addBattle(7, 7, 7, 0);
					scene.addMapEdit(39, 10, 0, -1, 0);
					scene.requireEvent(111);
					scene.repeat = 1;
					scripts[0] = scene;
					break;
				}

				// replay the map edits of events that already fired
				for (int i = 0; i < 200; ++i) {
					if (triggeredEvents[i] == -1)
						continue;
					// For each fired id, finds the scenes of this map with that id and queues
					// their edits again, three cell commands per edit, because the freshly read
					// map file holds none of the earlier edits.
					for (int j = 0; j < scriptCount; ++j) {
						System.out.println();
						if (scripts[j] == null)
							continue;
						if (scripts[j].sceneId != triggeredEvents[i])
							continue;
						System.out.println("chu fa qi" + triggeredEvents[i]);
						// Ten slots hold at most three edits' worth of commands, and queueCommand
						// drops the rest. The commands apply one per frame once step 3 frees
						// pendingCommand.
						for (int k = 0; k < scripts[j].editCount; ++k) {
							queueCommand(2, "0",
									new StringBuffer()
											.append(scripts[j].mapEdits[k][1])
											.append("").toString(),
									new StringBuffer()
											.append(scripts[j].mapEdits[k][2])
											.append("").toString(),
									new StringBuffer()
											.append(scripts[j].mapEdits[k][0])
											.append("").toString());
							queueCommand(2, "1",
									new StringBuffer()
											.append(scripts[j].mapEdits[k][1])
											.append("").toString(),
									new StringBuffer()
											.append(scripts[j].mapEdits[k][2])
											.append("").toString(),
									new StringBuffer()
											.append(scripts[j].mapEdits[k][3])
											.append("").toString());
							queueCommand(2, "2",
									new StringBuffer()
											.append(scripts[j].mapEdits[k][1])
											.append("").toString(),
									new StringBuffer()
											.append(scripts[j].mapEdits[k][2])
											.append("").toString(),
									new StringBuffer()
											.append(scripts[j].mapEdits[k][4])
											.append("").toString());
						}

					}

				}

			}

			// Runs on every curtain frame: the player stands still facing down, and any key
			// pressed during the curtain is dropped.
			stepOffsetX = 0;
			stepOffsetY = 0;
			moveState = 1;
			facing = 1;
			stepCounter = 0;
			keyCode = 8888;

			System.gc();
			graphics.setClip(0, 0, RpgCanvas.screenWidth,
					RpgCanvas.screenHeight);
			graphics.setColor(0);
			// The curtain halves slide 6 pixels a frame. After the tenth frame each has moved 54
			// pixels, and step 3 follows.
			graphics.fillRect(0 - RpgCanvas.screenWidth / 20
					* transitionCounter, 0, RpgCanvas.screenWidth >> 1,
					RpgCanvas.screenHeight);
			graphics.fillRect((RpgCanvas.screenWidth >> 1)
					+ RpgCanvas.screenWidth / 20 * transitionCounter, 0,
					RpgCanvas.screenWidth >> 1, RpgCanvas.screenHeight);
			++transitionCounter;
			if (transitionCounter < 10)
				break;
			subState = 3;
			break;

		case 3:
			// Frees the map-change command so queued edits and dialogs can start on the next
			// frame.
			pendingCommand = -1;
			mapId = -1;
			pendingMapId = -1;
			transitionCounter = 0;
			screenState = 2;
			subState = 0;
		}
	}

	/**
	 * Drops the map layers and scenes and resets the scroll, so the old arrays can be collected
	 * before a new map is read.
	 */
	private void releaseMap() {
		tileMap = null;
		collisionMap = null;
		eventMap = null;
		scrollX = 0;
		scrollY = 0;
		scripts = null;

		System.gc();
	}

	/**
	 * Shows two logo images for 3 seconds each, timed from introEndTime. Each image is loaded on
	 * first use and dropped when its time is up; then the title image is loaded and the title
	 * screen takes over.
	 */
	private void drawLogoScreen(Graphics graphics) {
		switch (subState) {
		case 0:
			if (System.currentTimeMillis() < introEndTime) {
				if (logoImage == null)
					try {
						System.gc();
						logoImage = Image.createImage("/logo1.png");
					} catch (Exception e) {
					}
				// A failed load leaves the image null. The draw then throws, and the catch leaves
				// only the white fill.
				try {
					graphics.setColor(16777215);
					graphics.fillRect(0, 0, RpgCanvas.screenWidth,
							RpgCanvas.screenHeight);
					// Shift binds after subtraction, so this centres the image: a 100-pixel-wide
					// logo is drawn at (128 - 100) >> 1 = 14.
					graphics.drawImage(logoImage, RpgCanvas.screenWidth
							- logoImage.getWidth() >> 1,
							RpgCanvas.screenHeight - logoImage.getHeight() >> 1,
							20);
				} catch (Exception e) {
				}
			} else {
				logoImage = null;
				System.gc();
				++subState;
			}
			break;

		case 1:
			if (System.currentTimeMillis() < introEndTime + 3000L) {
				if (logoImage == null) {
					try {
						System.gc();
						logoImage = Image.createImage("/logo2.png");
					} catch (Exception e) {
					}
				}

				try {
					graphics.setColor(16777215);
					graphics.fillRect(0, 0, RpgCanvas.screenWidth,
							RpgCanvas.screenHeight);
					graphics.drawImage(logoImage, RpgCanvas.screenWidth
							- logoImage.getWidth() >> 1,
							RpgCanvas.screenHeight - logoImage.getHeight() >> 1,
							20);
				}

				catch (Exception e) {
				}

			} else {
				logoImage = null;
				System.gc();
				++subState;
			}
			break;

		case 2:
			try {
				loadMainImage();
			} catch (Exception e) {
			}
			screenState = 1;
			subState = 0;
			menuIndex = 0;
		}
	}

	/**
	 * Title background; a load failure is ignored and leaves the previous value.
	 */
	private void loadMainImage() {
		try {
			menuImage = Image.createImage("/main.png");
		} catch (Exception e) {
		}
	}

	private void unloadMainImage() {
		menuImage = null;
		System.gc();
	}

	/**
	 * Tile, player and NPC sheets. A failure stops the loads after it, leaving those fields as
	 * they were.
	 */
	private void loadMapImages() {
		try {
			tileImage = Image.createImage("/picmap1.png");
			tilesPerRow = (tileImage.getWidth() / 16);
			playerImage = Image.createImage("/role.png");
			npcImage = Image.createImage("/npc.png");
		} catch (Exception e) {
		}
	}

	/**
	 * Frees the field sheets while a battle holds its own images.
	 */
	private void unloadMapImages() {
		tileImage = null;
		playerImage = null;
		npcImage = null;
		System.gc();
	}

	/**
	 * All battle sheets load in one try, so one missing file stops every load after it.
	 */
	private void loadBattleImages() {
		try {
			fightImages[0] = Image.createImage("/fightbg.png");
			fightSwordImage = Image.createImage("/fightsword.png");
			normalFightImage = Image.createImage("/norfight.png");
			standImage = Image.createImage("/stand.png");
			swordImage = Image.createImage("/sword.png");
			shadowImage = Image.createImage("/shadow.png");
			enemyImages[0] = Image.createImage("/e0.png");
			enemyImages[1] = Image.createImage("/e1.png");
			enemyImages[2] = Image.createImage("/e2.png");
			enemyImages[3] = Image.createImage("/e3.png");
			enemyImages[4] = Image.createImage("/e4.png");
			enemyImages[5] = Image.createImage("/e5.png");
			enemyImages[6] = Image.createImage("/e6.png");
			enemyImages[7] = Image.createImage("/e7.png");
			cursorImage = Image.createImage("/gb.png");
		} catch (Exception e) {
		}
	}

	/**
	 * Frees the battle sheets; cursorImage is kept.
	 */
	private void unloadBattleImages() {
		fightImages[0] = null;
		fightSwordImage = null;
		normalFightImage = null;
		standImage = null;
		swordImage = null;
		shadowImage = null;
		enemyImages[0] = null;
		enemyImages[1] = null;
		enemyImages[2] = null;
		enemyImages[3] = null;
		enemyImages[4] = null;
		enemyImages[5] = null;
		enemyImages[6] = null;
		enemyImages[7] = null;

		System.gc();
	}

	/**
	 * Title steps: 0 the menu, 1 new game, 2 continue, 3 help, 4 about, 5 quit.
	 */
	private void drawTitleScreen(Graphics graphics) {
		switch (subState) {
		case 0:
			graphics.setClip(0, 0, RpgCanvas.screenWidth,
					RpgCanvas.screenHeight);
			graphics.setColor(0);
			graphics.fillRect(0, 0, RpgCanvas.screenWidth,
					RpgCanvas.screenHeight);
			graphics.setColor(0);
			graphics.drawImage(menuImage, 0, 0, 20);
			graphics.setClip(0, 0, RpgCanvas.screenWidth,
					RpgCanvas.screenHeight);
			// Five entries 14 pixels apart from y 41, with the chosen one in red.
			for (row = 0; row < 5; ++row) {
				graphics.setColor(0);
				if (row == menuIndex)
					graphics.setColor(16711680);
				graphics.drawString(mainMenuItems[row], 48, 41 + row * 14, 20);
			}
			switch (keyCode) {
			case KEY_UP:
				if (menuIndex > 0)
					menuIndex -= 1;
				else
					menuIndex = 4;
				keyCode = 8888;
				break;

			case KEY_DOWN:
				if (menuIndex < 4)
					menuIndex += 1;
				else
					menuIndex = 0;
				keyCode = 8888;
				break;

			case KEY_SELECT:
			case KEY_SOFT_LEFT:
			case KEY_NUM5:
				// Entry n leads to step n + 1.
				subState = (menuIndex + 1);
				keyCode = 8888;
			}

			break;

		// When no command is in effect, the map change queued here is taken by dispatchScreen
		// later in the same frame, which switches to the map-load screen, so this step runs once.
		case 1:
			facing = 1;
			playerX = 3;
			playerY = 4;
			clearTriggers();
			initParty();
			unloadMainImage();
			loadMapImages();
			queueCommand(1, "0", "3", "4", "");
			break;

		case 2:
			// loadGame returns 0 when no save exists or it cannot be read; otherwise it has
			// already queued the map change.
			if (loadGame() == 0)
				subState = 0;
			else {
				unloadMainImage();
				loadMapImages();
			}
			break;

		case 3:
			// Help and about return to the menu when drawTextPage reports the back key.
			if (drawTextPage(graphics, introText) != 0)
				subState = 0;
			break;

		case 4:
			if (drawTextPage(graphics, aboutText) != 0)
				subState = 0;
			break;

		case 5:
			// Quitting hands over to nv2.exit.
			nv2.exit();
			break;

		case 6:
			nv2.exit();
		}
	}

	/**
	 * Field screen: 0 walking, 1 system menu, 2 party screens, 3 sound toggle, 5 help text.
	 */
	private void drawFieldScreen(Graphics graphics) {
		switch (subState) {
		case 0:
			// Walking and the soft-key menus are held off while a command is in effect, such as an
			// open dialog.
			if (pendingCommand == -1) {
				updatePlayerMovement();
				if (moveState == 1) {
					switch (keyCode) {
					case KEY_SOFT_RIGHT:
						subState = 2;
						subScreen = 0;
						keyCode = 8888;
						break;

					case KEY_SOFT_LEFT:
						subState = 1;
						subScreen = 0;
						keyCode = 8888;
					}

				}

			}

			// Drawn after the movement update, so the frame shows the new step offset.
			drawBackgroundLayer(graphics);
			break;

		case 1:
			drawBackgroundLayer(graphics);
			drawSystemMenu(graphics);
			break;

		case 2:
			drawPartyScreen(graphics);
			break;

		case 3:
			graphics.setClip(0, 0, RpgCanvas.screenWidth,
					RpgCanvas.screenHeight);
			graphics.setColor(240, 229, 209);
			graphics.fillRect(0, 0, RpgCanvas.screenWidth,
					RpgCanvas.screenHeight);
			graphics.setColor(0);
			setDefaultFont(graphics);
			graphics.setColor(0);
			graphics.drawString("更改", 5, 193, 20);
			graphics.drawString("返回", 143, 193, 20);
			graphics.setColor(0);
			graphics.drawString("声音：", 76, 85, 20);
			if (soundOn)
				graphics.drawString("开 ", 124, 85, 20);
			else {
				graphics.drawString("关 ", 124, 85, 20);
			}
			// The right soft key returns to the system menu; the left one flips soundOn.
			switch (keyCode) {
			case KEY_SOFT_RIGHT:
				subState = 1;
				keyCode = 8888;
				break;

			case KEY_SOFT_LEFT:
				soundOn = !soundOn;
				keyCode = 8888;
			}

			break;

		case 5:
			// Help opened from the system menu returns there.
			if (drawTextPage(graphics, introText) != 0)
				subState = 1;
			break;
		}
	}

	/**
	 * Party menus on the field: subScreen picks the list, status, help, item or skill page, and
	 * each page handles its own keys.
	 */
	void drawPartyScreen(Graphics graphics) {
		switch (subScreen) {
		case 0:
			drawPartyList(graphics);
			break;

		case 1:
			drawStatusScreen(graphics);
			break;

		case 2:
			drawHelpScreen(graphics);
			break;

		case 3:
		case 4:
			drawItemDetail(graphics);
			break;

		case 5:
			drawSkillDetail(graphics);
		}
		graphics.setColor(117, 58, 0);
		graphics.fillRect(0, 191, 36, 16);
		graphics.fillRect(139, 191, 36, 16);
		graphics.setColor(240, 229, 209);

		graphics.fillRect(3, 193, 31, 12);
		graphics.fillRect(141, 193, 31, 12);
		graphics.setColor(0);
		graphics.drawString("确定", 5, 193, 20);
		graphics.drawString("返回", 143, 193, 20);
	}

	/**
	 * Three 35-pixel rows from y 7, with the selected one highlighted. Members with flag 1 show
	 * their figure, HP and MP; others show a grey block.
	 */
	void drawPartyList(Graphics graphics) {
		setDefaultFont(graphics);
		graphics.setClip(0, 0, RpgCanvas.screenWidth, RpgCanvas.screenHeight);
		graphics.setColor(240, 229, 209);
		graphics.fillRect(0, 0, RpgCanvas.screenWidth - 1,
				RpgCanvas.screenHeight - 1);
		graphics.setColor(117, 58, 0);
		graphics.drawRect(0, 0, RpgCanvas.screenWidth - 1,
				RpgCanvas.screenHeight - 1);
		graphics.setColor(156, 113, 68);
		graphics.drawRect(3, 3, 121, 121);
		short y = 7;
		for (row = 0; row < 3; ++row) {
			if (selectedActor == row) {
				graphics.setColor(255, 176, 5);
				graphics.fillRect(5, y - 1, 117, 34);
			}

			if (partyStats[row][0] == 1) {
				switch (row) {
				case 0:
					drawImageAligned(graphics, 7, y, playerImage, 0, 0, 16, 35,
							20);
					break;

				case 1:
					drawImageAligned(graphics, 7, y, npcImage, 0, 0, 16, 34, 20);
					break;

				case 2:
					drawImageAligned(graphics, 7, y, npcImage, 112, 0, 16, 34,
							20);
				}

				graphics.setColor(0);
				graphics.drawString(
						new StringBuffer()
								.append("体力     ")
								.append(String.valueOf(partyStats[row][2]))
								.append("/")
								.append(String.valueOf(partyStats[row][4]))
								.toString(), 27, y + 4, 20);
				graphics.drawString(
						new StringBuffer()
								.append("法力     ")
								.append(String.valueOf(partyStats[row][3]))
								.append("/")
								.append(String.valueOf(partyStats[row][5]))
								.toString(), 27, y + 18, 20);
			} else {
				graphics.setColor(183, 173, 163);
				graphics.fillRect(7, y + 9, 115, 30);
			}
			y += 35;
		}

		// Up and down skip members not in the party. The right soft key goes back to walking, and
		// confirm opens the status page.
		switch (keyCode) {
		case KEY_UP:
			switch (selectedActor) {
			case 0:
				if (partyStats[2][0] == 1)
					selectedActor = 2;
				else if (partyStats[1][0] == 1)
					selectedActor = 1;
				break;
			case 1:
				selectedActor = 0;
				break;
			case 2:
				if (partyStats[1][0] == 1)
					selectedActor = 1;
				else
					selectedActor = 0;
				break;
			}

			break;

		case KEY_DOWN:
			switch (selectedActor) {
			case 0:
				if (partyStats[1][0] == 1)
					selectedActor = 1;
				else if (partyStats[2][0] == 1)
					selectedActor = 2;
				break;
			case 1:
				if (partyStats[2][0] == 1)
					selectedActor = 2;
				else
					selectedActor = 0;
				break;
			case 2:
				selectedActor = 0;
			}

			break;

		case KEY_SOFT_RIGHT:
			subState = 0;
			break;

		case KEY_NUM5:
		case KEY_SELECT:
		case KEY_SOFT_LEFT:
			subScreen = 1;
		}

		// Cleared on every frame, so one press moves the selection once even while the key is
		// held.
		keyCode = 8888;
	}

	/**
	 * Status page of selectedActor: level, experience, attack, defence, HP and MP, plus two boxes
	 * that choose items or skills.
	 */
	private void drawStatusScreen(Graphics graphics) {
		setDefaultFont(graphics);
		graphics.setClip(0, 0, RpgCanvas.screenWidth, RpgCanvas.screenHeight);
		graphics.setColor(240, 229, 209);
		graphics.fillRect(0, 0, RpgCanvas.screenWidth - 1,
				RpgCanvas.screenHeight - 1);
		graphics.setColor(117, 58, 0);
		graphics.drawRect(0, 0, RpgCanvas.screenWidth - 1,
				RpgCanvas.screenHeight - 1);

		drawFrameBorder(graphics, 6, 7, 117, 34);
		drawFrameBorder(graphics, 6, 43, 117, 28);
		drawFrameBorder(graphics, 6, 76, 117, 48);

		graphics.setColor(156, 113, 68);
		int y = 48;
		// Boxes at x 30 and 70, 36 by 19 pixels, with the chosen one filled.
		for (row = 0; row < 2; ++row) {
			if (row == optionCursor) {
				graphics.setColor(255, 199, 134);
				graphics.fillRect(30 + 40 * row, y, 36, 19);
				graphics.setColor(156, 113, 68);
			}

			graphics.drawRect(30 + 40 * row, y, 36, 19);
			drawFrameBorder(graphics, 30 + 40 * row + 1, y + 1, 34, 17);
		}

		switch (selectedActor) {
		case 0:
			drawImageAligned(graphics, 7, 8, playerImage, 0, 0, 16, 35, 20);
			break;

		case 1:
			drawImageAligned(graphics, 7, 8, npcImage, 0, 0, 16, 34, 20);
			break;

		case 2:
			drawImageAligned(graphics, 7, 8, npcImage, 112, 0, 16, 34, 20);
		}
		graphics
				.setClip(0, 0, RpgCanvas.screenWidth, RpgCanvas.screenHeight);
		graphics
				.setColor(0);
		graphics
				.drawString(new StringBuffer().append("等级  ").append(String.valueOf(partyStats[selectedActor][1]))
						.toString(), 35, 13, 20);
		graphics
				.drawString(
						new StringBuffer()
								.append("经验  ")
								.append(String.valueOf(partyStats[selectedActor][9]))
								.toString(), 35, 24, 20);
		y = 52;
		graphics.drawString("物品", 36, y, 20);
		graphics.drawString("神技", 76, y, 20);
		y = 70;
		graphics
				.drawString(
						new StringBuffer()
								.append("攻击")
								.append(String.valueOf(partyStats[selectedActor][6]))
								.toString(), 15, y + 17, 20);
		graphics
				.drawString(
						new StringBuffer()
								.append("防御")
								.append(String.valueOf(partyStats[selectedActor][7]))
								.toString(), 15, y + 34, 20);
		graphics
				.drawString(
						new StringBuffer()
								.append("体力")
								.append(String.valueOf(partyStats[selectedActor][2]))
								.toString(), 65, y + 17, 20);
		graphics.drawString(new StringBuffer().append("法力")
				.append(String.valueOf(partyStats[selectedActor][3]))
				.toString(), 65, y + 34, 20);

		// With only two options, left and right both toggle optionCursor.
		switch (keyCode) {
		case KEY_LEFT:
			switch (optionCursor) {
			case 0:
				optionCursor = 1;
				break;
			case 1:
				optionCursor = 0;
				break;
			}

			break;

		case KEY_RIGHT:
			switch (optionCursor) {
			case 0:
				optionCursor = 1;
				break;
			case 1:
				optionCursor = 0;
			}

			break;

		case KEY_SOFT_RIGHT:
			subScreen = 0;
			break;

		case KEY_NUM5:
		case KEY_SELECT:
		case KEY_SOFT_LEFT:
			switch (optionCursor) {
			case 0:
				subScreen = 3;
				break;

			case 1:
				subScreen = 5;
			}

		}

		keyCode = 8888;
	}

	/**
	 * Clears the screen to black. The right soft key returns to the status page on the field, or
	 * to the battle menu otherwise.
	 */
	void drawHelpScreen(Graphics graphics) {
		setDefaultFont(graphics);
		graphics.setColor(0);
		graphics.fillRect(0, 0, RpgCanvas.screenWidth, RpgCanvas.screenHeight);
		switch (keyCode) {
		case KEY_SOFT_RIGHT:
			if (screenState == 2)
				subScreen = 1;
			else {
				subState = 1;
			}

		}
		keyCode = 8888;
	}

	/**
	 * Item page shared by the field and battle. It shows the item in slot itemCursor with its
	 * count, its description and a message line. On the field, confirm applies the item to
	 * selectedActor at once; in battle it only opens the party target cursor, and drawItemAnim
	 * applies the item later.
	 */
	private void drawItemDetail(Graphics graphics) {
		setDefaultFont(graphics);
		graphics.setClip(0, 0, RpgCanvas.screenWidth, RpgCanvas.screenHeight);
		graphics.setColor(240, 229, 209);
		graphics.fillRect(0, 0, RpgCanvas.screenWidth - 1,
				RpgCanvas.screenHeight - 1);
		graphics.setColor(156, 113, 68);
		drawTextBox(itemInfo[inventoryCounts[itemCursor][0]][0], graphics,
				23, 8, 60, 20, 3, 3, 0, font);
		drawTextBox(""
				+ inventoryCounts[itemCursor][1], graphics, 85, 8, 20, 20, 3,
				4, 0, font);
		graphics.setColor(156, 113, 68);
		graphics.fillArc(11, 12, 20, 8, 90, 180);
		graphics.fillArc(100, 12, 20, 8, 270, 180);
		drawTextBox(itemInfo[inventoryCounts[itemCursor][0]][1], graphics,
				23, 32, 82, 40, 3, 1, 0, font);
		graphics.setColor(117, 58, 0);

		graphics.fillRect(0, 191, 36, 16);
		graphics.fillRect(139, 191, 36, 16);
		graphics.setColor(240, 229, 209);

		graphics.fillRect(3, 193, 31, 12);
		graphics.fillRect(141, 193, 31, 12);
		graphics.setColor(0);
		graphics.drawString("确定", 1, 114, 20);
		graphics.drawString("返回", 102, 114, 20);
		drawTextBox(itemMessage, graphics, 23, 78, 82, 30, 3, 3, 0, font);
		switch (keyCode) {
		case KEY_SOFT_RIGHT:
			if (screenState == 2) {
				subScreen = 1;
				itemMessage = "";
			} else {
				subState = 1;
				itemMessage = "";
			}
			break;

		case KEY_SOFT_LEFT:
		case KEY_SELECT:
		case KEY_NUM5:
			if (screenState == 2) {
				// The item is used only when one is left and the stat is below its max and under
				// 9999; the message says which check failed.
				if (inventoryCounts[itemCursor][1] > 0) {
					switch (itemEffects[inventoryCounts[itemCursor][0]][0]) {
					case 0:
						if ((partyStats[selectedActor][2] != partyStats[selectedActor][4])
								&& (partyStats[selectedActor][2] < 9999)) {
							partyStats[selectedActor][2] = (short) Math
									.min(partyStats[selectedActor][2]
											+ itemEffects[inventoryCounts[itemCursor][0]][1],
											partyStats[selectedActor][4]);
							--inventoryCounts[itemCursor][1];
							itemMessage = "成功使用物品";
						} else {
							itemMessage = "血已满无需使用该物品";
						}
						break;

					// Percent of max HP: 50 percent with a max of 100 and HP 30 gives min(30 + 50,
					// 100) = 80.
					case 1:
						if ((partyStats[selectedActor][2] != partyStats[selectedActor][4])
								&& (partyStats[selectedActor][2] < 9999)) {
							partyStats[selectedActor][2] = (short) Math
									.min(
											partyStats[selectedActor][4]
													* itemEffects[inventoryCounts[itemCursor][0]][1]
													/ 100
													+ partyStats[selectedActor][2],
											partyStats[selectedActor][4]);
							--inventoryCounts[itemCursor][1];
							itemMessage = "成功使用物品";
						} else {
							itemMessage = "血已满无需使用该物品";
						}
						break;

					case 2:
						if ((partyStats[selectedActor][3] != partyStats[selectedActor][5])
								&& (partyStats[selectedActor][3] < 9999)) {
							partyStats[selectedActor][3] = (short) Math
									.min(partyStats[selectedActor][3]
											+ itemEffects[inventoryCounts[itemCursor][0]][1],
											partyStats[selectedActor][5]);
							--inventoryCounts[itemCursor][1];
							itemMessage = "成功使用物品";
						} else {
							itemMessage = "魔法已满无需使用该物品";
						}
						break;

					case 3:
						if ((partyStats[selectedActor][3] != partyStats[selectedActor][5])
								&& (partyStats[selectedActor][3] < 9999)) {
							partyStats[selectedActor][3] = (short) Math
									.min(
											partyStats[selectedActor][5]
													* itemEffects[inventoryCounts[itemCursor][0]][1]
													/ 100
													+ partyStats[selectedActor][3],
											partyStats[selectedActor][5]);
							--inventoryCounts[itemCursor][1];
							itemMessage = "成功使用物品";
						} else {
							itemMessage = "魔法已满无需使用该物品";
						}
					}
				} else {
					itemMessage = "没有足够的物品";
				}
			} else if (inventoryCounts[itemCursor][1] > 0) {
				targetSide = 2;
				actionMessage = "";
				subState = 6;
			} else {
				itemMessage = "没有足够的物品";
			}
			break;

		// Right steps the slot down and left steps it up, each wrapping over 0 to 5; right from
		// slot 0 gives 5.
		case KEY_RIGHT:
			if (itemCursor == 0) {
				itemCursor = 5;
				itemMessage = "";
			} else {
				itemCursor -= 1;
				itemMessage = "";
			}
			break;

		case KEY_LEFT:
			if (itemCursor == 5) {
				itemCursor = 0;
				itemMessage = "";
			} else {
				itemCursor += 1;
				itemMessage = "";
			}
			break;

		}
		keyCode = 8888;
	}

	/**
	 * Skill page: shows skill skillAssign[selectedActor * 3 + skillCursor] with its description
	 * and a message. On the field, healing skills act on member 0 at once and attack skills are
	 * refused. In battle, confirm opens the target cursor on the side the skill type needs.
	 */
	private void drawSkillDetail(Graphics graphics) {
		setDefaultFont(graphics);
		graphics.setClip(0, 0, RpgCanvas.screenWidth, RpgCanvas.screenHeight);
		graphics.setColor(240, 229, 209);
		graphics.fillRect(0, 0, RpgCanvas.screenWidth - 1,
				RpgCanvas.screenHeight - 1);
		graphics.setColor(156, 113, 68);
		drawTextBox(skillInfo[skillAssign[selectedActor * 3 + skillCursor][1]][0],
				graphics, 23, 8, 80, 20, 3, 3, 0, font);
		drawTextBox(skillInfo[skillAssign[selectedActor * 3 + skillCursor][1]][1],
				graphics, 23, 32, 85, 40, 3, 3, 0, font);
		graphics.setColor(156, 113, 68);
		graphics.fillArc(11, 12, 20, 8, 90, 180);
		graphics.fillArc(100, 12, 20, 8, 270, 180);
		graphics.setColor(117, 58, 0);
		graphics.fillRect(0, 191, 36, 16);
		graphics.fillRect(139, 191, 36, 16);
		graphics.setColor(240, 229, 209);

		graphics.fillRect(3, 193, 31, 12);
		graphics.fillRect(141, 193, 31, 12);
		graphics.setColor(0);
		graphics.drawString("确定", 1, 114, 20);
		graphics.drawString("返回", 102, 114, 20);
		drawTextBox(actionMessage, graphics, 23, 78, 85, 30, 3, 3, 0, font);
		switch (keyCode) {
		case KEY_SOFT_RIGHT:
			if (screenState == 2) {
				subScreen = 1;
				actionMessage = "";
			} else {
				subState = 1;
				actionMessage = "";
			}
			break;

		case KEY_SOFT_LEFT:
		case KEY_SELECT:
		case KEY_NUM5:
			if (screenState == 2) {
				// Whether a skill is affordable is judged by member 0's MP and level against the
				// cost of skillAssign[skillCursor]: skill 0 costs 10 * level, so a level 3 member
				// needs 30 MP.
				if (partyStats[0][3] - skillEffects[skillAssign[skillCursor][1]][2]
						* partyStats[0][1] >= 0) {
					switch (skillEffects[skillAssign[(selectedActor * 3 + skillCursor)][1]][0]) {
					case 0:
						if ((partyStats[selectedActor][2] != partyStats[selectedActor][4])
								&& (partyStats[selectedActor][2] < 9999)) {
							partyStats[0][2] = (short) Math
									.min(
											skillEffects[skillAssign[skillCursor][1]][1]
													* partyStats[0][1]
													+ partyStats[0][2],
											partyStats[0][4]);
							partyStats[0][3] -= (skillEffects[skillAssign[skillCursor][1]][2] * partyStats[0][1]);

							actionMessage = "使用魔法成功";
						} else {
							actionMessage = "血已满无需使用该物品";
						}
						break;

					case 1:
						if ((partyStats[selectedActor][3] != partyStats[selectedActor][5])
								&& (partyStats[selectedActor][3] < 9999)) {
							partyStats[0][3] = (short) Math
									.min(
											skillEffects[skillAssign[skillCursor][1]][1]
													* partyStats[0][1]
													+ partyStats[0][3],
											partyStats[0][4]);

							partyStats[0][3] -= (skillEffects[skillAssign[skillCursor][1]][2] * partyStats[0][1]);

							actionMessage = "使用魔法成功";
						} else {
							actionMessage = "魔法已满无需使用该物品";
						}
						break;

					case 2:
						actionMessage = "非战斗状态下不能使用攻击性魔法";
					}
				} else
					actionMessage = "没有足够的魔法点数";
			} else if (partyStats[0][3] - skillEffects[skillAssign[skillCursor][1]][2]
					* partyStats[0][1] >= 0) {
				// Types 0 and 1 target the party; type 2 targets the first living enemy.
				switch (skillEffects[skillAssign[(selectedActor * 3 + skillCursor)][1]][0]) {
				case 0:
				case 1:
					targetSide = 2;
					if (targetSide == 1)
						resetTargetIndex();
					actionMessage = "";
					subState = 6;
					break;

				case 2:
					subState = 6;
					targetSide = 1;
					if (targetSide == 1)
						resetTargetIndex();
					actionMessage = "";
				}
			} else {
				actionMessage = "没有足够的魔法点数";
			}

			break;

		// Left and right wrap skillCursor over the member's three skills.
		case KEY_RIGHT:
			if (skillCursor == 2) {
				skillCursor = 0;
				actionMessage = "";
			} else {
				skillCursor += 1;
				actionMessage = "";
			}
			break;

		case KEY_LEFT:
			if (skillCursor == 0) {
				skillCursor = 2;
				actionMessage = "";
			} else {
				skillCursor -= 1;
				actionMessage = "";
			}
		}
		keyCode = 8888;
	}

	/**
	 * System menu: the cursor wraps over five entries. 0 resumes, 1 help, 2 saves, 3 loads, 4
	 * returns to the title.
	 */
	void drawSystemMenu(Graphics graphics) {
		graphics.setClip(0, 0, RpgCanvas.screenWidth, RpgCanvas.screenHeight);
		graphics.setColor(240, 229, 209);
		graphics.fillRect(0, 0, RpgCanvas.screenWidth,
				RpgCanvas.screenHeight);
		graphics.setColor(156, 113, 68);
		setDefaultFont(graphics);
		// Entries 17 pixels apart from y 21, with the cursor's entry in red.
		for (row = 0; row < 5; ++row) {
			graphics.setColor(0);
			if (row == systemMenuCursor)
				graphics.setColor(16711680);
			graphics.drawString(systemMenuItems[row], 44, 21 + row * 17, 20);
		}

		switch (keyCode) {
		case KEY_UP:
			systemMenuCursor = (systemMenuCursor == 0 ? 4 : (byte) (systemMenuCursor - 1));
			break;

		case KEY_DOWN:
			systemMenuCursor = (byte) ((systemMenuCursor + 1) % 5);
			break;

		case KEY_SOFT_RIGHT:
			subState = 0;
			break;

		case KEY_NUM5:
		case KEY_SELECT:
		case KEY_SOFT_LEFT:
			switch (systemMenuCursor) {
			case 0:
				subState = 0;
				break;

			case 1:
				subState = 5;
				break;

			case 2:
				// saveGame returns to walking when it succeeds; if it fails, the menu stays open.
				saveGame();
				break;

			case 3:
				// A successful load queues a map change, which dispatchScreen takes later in this
				// same frame.
				if (loadGame() == 0)
					subState = 0;
				break;

			// Back to the title; only the title image is reloaded here.
			case 4:
				loadMainImage();
				screenState = 1;
				subState = 0;
				break;

			case 5:
				loadMainImage();
				screenState = 1;
				subState = 0;
			}

		}

		keyCode = 8888;
	}

	/**
	 * Writes a single record: the map index and x, y as single bytes, then 39 shorts of party
	 * stats, 12 shorts of inventory and 200 shorts of fired ids, 3 + 78 + 24 + 400 = 505 bytes.
	 * The first save adds record 1 and later saves overwrite it. Any exception is swallowed and
	 * the system menu stays open.
	 */
	public void saveGame() {
		try {
			ByteArrayOutputStream bstream = new ByteArrayOutputStream();
			DataOutputStream dstream = new DataOutputStream(bstream);
			// Positions round-trip only within 0 to 127. A larger one reads back negative, and
			// drawMapLoad then uses the map's default start.
			dstream.writeByte(mapIndex);
			dstream.writeByte(playerX);
			dstream.writeByte(playerY);

			for (row = 0; row < 3; ++row) {
				for (col = 0; col < 13; ++col) {
					dstream.writeShort(partyStats[row][col]);
				}
			}
			for (row = 0; row < 6; ++row) {
				for (col = 0; col < 2; ++col) {
					// Inventory ints are written as shorts, so counts must fit in a short; the 99
					// cap keeps them well inside.
					dstream.writeShort(inventoryCounts[row][col]);
				}
			}

			for (row = 0; row < 200; ++row) {
				dstream.writeShort(triggeredEvents[row]);
			}

			byte[] saveData = bstream.toByteArray();
			dstream.close();
			bstream.close();

			// Opened with create set, so the first save makes the store.
			RecordStore store = RecordStore.openRecordStore(
					"sunx_nirvana", true);
			if (store.getNumRecords() <= 0) {
				store.addRecord(saveData, 0, saveData.length);
			} else {
				store.setRecord(1, saveData, 0, saveData.length);
			}
			store.closeRecordStore();
			bstream = null;
			dstream = null;
			store = null;
			saveData = null;
			System.gc();
			subState = 0;
		} catch (Exception e) {
		}
	}

	/**
	 * Returns 0 when no save exists. Otherwise it returns 1 after queueing a map change to the
	 * saved tile; a caught exception returns 0.
	 */
	public byte loadGame() {
		try {
			RecordStore store = RecordStore.openRecordStore(
					"sunx_nirvana", true);

			// Opened with create set, so a missing store is made empty and reports no records.
			if (store.getNumRecords() > 0) {

				byte[] saveData = store.getRecord(1);
				store.closeRecordStore();
				ByteArrayInputStream bstream = new ByteArrayInputStream(saveData);
				DataInputStream dstream = new DataInputStream(bstream);
				// Read in exactly the order saveGame writes, so a change to one must be made to
				// both.
				savedMapIndex = dstream.readByte();
				savedPlayerX = dstream.readByte();
				savedPlayerY = dstream.readByte();
				for (row = 0; row < 3; ++row) {
					for (col = 0; col < 13; ++col) {
						partyStats[row][col] = dstream.readShort();
					}
				}
				for (row = 0; row < 6; ++row) {
					for (col = 0; col < 2; ++col) {
						inventoryCounts[row][col] = dstream.readShort();
					}
				}
				// skillAssign is not saved, so it is rebuilt to the same table initParty sets.
				skillAssign[0][0] = 0;
				skillAssign[0][1] = 0;
				skillAssign[1][0] = 0;
				skillAssign[1][1] = 1;
				skillAssign[2][0] = 0;
				skillAssign[2][1] = 2;
				skillAssign[3][0] = 1;
				skillAssign[3][1] = 3;
				skillAssign[4][0] = 1;
				skillAssign[4][1] = 4;
				skillAssign[5][0] = 1;
				skillAssign[5][1] = 5;
				skillAssign[6][0] = 2;
				skillAssign[6][1] = 6;
				skillAssign[7][0] = 2;
				skillAssign[7][1] = 7;
				skillAssign[8][0] = 2;
				skillAssign[8][1] = 8;
				for (row = 0; row < 200; ++row) {
					triggeredEvents[row] = dstream.readShort();
				}
				dstream.close();
				bstream.close();

				store = null;
				bstream = null;
				dstream = null;
				saveData = null;
				System.gc();
				// The game resumes through a map-change command to the saved map and tile.
				queueCommand(1, new StringBuffer().append("")
						.append(savedMapIndex).toString(), new StringBuffer()
						.append(savedPlayerX).append("").toString(),
						new StringBuffer().append(savedPlayerY).append("")
								.toString(), "");
				return 1;
			}
			store.closeRecordStore();
			return 0;
		} catch (Exception e) {
		}
		return 0;
	}

	/**
	 * Field frame: works out the visible tile range around the player, draws tiles and NPCs, then
	 * the player, and then the dialog box while a dialog is up.
	 */
	void drawBackgroundLayer(Graphics graphics) {
		// Cells start one tile left of and above the screen, less the step offset. Walking right 8
		// pixels into a step gives -8 - 16 = -24, which moves the map 8 pixels left.
		scrollX = (short) (byte) (-stepOffsetX - 16);
		scrollY = (short) (byte) (-stepOffsetY - 16);
		scrollOriginX = scrollX;
		scrollOriginY = scrollY;

		// For a player at x 10, columns 5 to 14 are drawn, since endCol is exclusive.
		startCol = (short) (playerX - halfTileWidth - 1);
		startRow = (short) (playerY - halfTileHeight - 1);
		endCol = (short) (startCol + tileWidth + 2);
		endRow = (short) (startRow + tileHeight + 2);

		drawTiles(graphics);
		drawPlayer(graphics);

		// The dialog box is drawn only while a command is in effect and dialogText has text. ==
		// catches the "" literal that drawDialogBox assigns, because equal string literals are one
		// shared object.
		if (pendingCommand <= -1 || dialogText == ""
				|| dialogText == null)
			return;
		drawDialogBox(graphics);
	}

	/**
	 * Draws each visible cell by clipping to its 16 by 16 box and placing the whole tile sheet so
	 * the wanted tile falls inside the clip. Cells outside the map go through getOverlayTile, and
	 * NPC frames from the event layer are drawn over their tile.
	 */
	void drawTiles(Graphics graphics) {
		scrollX = scrollOriginX;
		scrollY = scrollOriginY;

		for (tileRow = startRow; tileRow < endRow; ++tileRow) {
			for (tileCol = startCol; tileCol < endCol; ++tileCol) {
				graphics.setClip(scrollX, scrollY, 16, 16);
				if (tileCol < 0 || tileRow < 0 || tileCol >= mapWidth
						|| tileRow >= mapHeight) {
					overlayTile = getOverlayTile();
					if (overlayTile >= 0) {
						tileSheetRow = overlayTile / tilesPerRow;
						tileSheetCol = overlayTile - tileSheetRow
								* tilesPerRow;
						graphics.drawImage(tileImage, scrollX
								- (tileSheetCol << 4), scrollY
								- (tileSheetRow << 4), 20);
						scrollX += 16;
					} else {
						graphics.setColor(0);
						graphics.fillRect(scrollX, scrollY, 16, 16);
						scrollX += 16;
					}
				} else {
					// Tile t sits at sheet row t / tilesPerRow and column t - row * tilesPerRow.
					// With 8 per row, tile 19 is row 2, column 3, so the sheet is drawn 48 pixels
					// left and 32 up of the cell.
					tileSheetRow = tileMap[tileCol][tileRow] / tilesPerRow;
					tileSheetCol = tileMap[tileCol][tileRow]
							- tileSheetRow * tilesPerRow;
					// Tile bytes are signed, so a negative value, including ids of 128 and up,
					// fills the cell black.
					if (tileMap[tileCol][tileRow] >= 0) {
						graphics.drawImage(tileImage, scrollX
								- (tileSheetCol << 4), scrollY
								- (tileSheetRow << 4), 20);
					} else {
						graphics.setColor(0);
						graphics.fillRect(scrollX, scrollY, 16, 16);
					}
					// An event value e draws npc frame e, at sheet x 16 * e, shifted 2 pixels left
					// and 14 up so the 34-pixel figure stands on its cell.
					if (eventMap[tileCol][tileRow] >= 0) {
						drawImageAligned(graphics, scrollX - 2,
								scrollY - 14, npcImage,
								16 * eventMap[tileCol][tileRow], 0, 16, 34, 20);
					}
					scrollX += 16;
				}
			}
			scrollX = scrollOriginX;
			scrollY += 16;
		}
	}

	/**
	 * Returns -1 whatever mapId is, so drawTiles fills every cell outside the map with black.
	 */
	byte getOverlayTile() {
		int frame;
		switch (mapId) {
		case 1:
		case 2:
		case 4:
			frame = 30;
			break;
		case 3:
			frame = 76;
		}

		return -1;
	}

	/**
	 * Advances a step that is under way, and reads the key when no step is in progress. Select or
	 * 5 tests the tile ahead; arrows turn the player and start a step onto a walkable tile.
	 */
	void updatePlayerMovement() {
		// A step takes four frames of 4 pixels. On the fourth, the tile position moves and the
		// offsets return to 0.
		if (moveState == 2) {
			++stepCounter;
			switch (facing) {
			case 1:
				stepOffsetY += 4;
				break;
			case 2:
				stepOffsetY -= 4;
				break;
			case 3:
				stepOffsetX += 4;
				break;
			case 4:
				stepOffsetX -= 4;
				break;
			}
			if (stepCounter >= 4) {
				stepCounter = 0;
				moveState = 1;
				stepOffsetX = 0;
				switch (facing) {
				case 1:
					playerY += 1;
					stepOffsetY = 0;
					break;
				case 2:
					playerY -= 1;
					stepOffsetY = 0;
					break;
				case 3:
					playerX += 1;
					stepOffsetX = 0;
					break;
				case 4:
					playerX -= 1;
					stepOffsetX = 0;
					break;
				}

				// Stepping onto a tile runs its scenes before the encounter roll, so both can
				// queue commands on the same step.
				runScript(playerX, playerY);

				// Encounter roll: randomBelow(bound) must give 0 or 1, then randomBelow(3) picks
				// column 1 (value 1), column 2 (value 2) or no fight (0). On map 5, with bound 30,
				// that is about 2/30 * 2/3, one step in 22, and both columns give three of enemy
				// 1.
				if (encounterTable[mapIndex][0] > 0) {
					switch (randomBelow(encounterTable[mapIndex][0])) {
					case 0:
					case 1:
						switch (randomBelow(3)) {
						case 1:
							queueCommand(
									3,
									new StringBuffer().append(
											encounterTable[mapIndex][1])
											.append("").toString(),
									new StringBuffer().append(
											encounterTable[mapIndex][1])
											.append("").toString(),
									new StringBuffer().append(
											encounterTable[mapIndex][1])
											.append("").toString(), "0");
							break;

						case 2:
							queueCommand(
									3,
									new StringBuffer().append(
											encounterTable[mapIndex][2])
											.append("").toString(),
									new StringBuffer().append(
											encounterTable[mapIndex][2])
											.append("").toString(),
									new StringBuffer().append(
											encounterTable[mapIndex][2])
											.append("").toString(), "0");
						}
					}

				}

			}
		}
		// stepCounter is 0 while standing and again on the frame a step finishes, so a held arrow
		// chains steps without a pause.
		if (stepCounter == 0)
			switch (keyCode) {
			case KEY_SELECT:
			case KEY_NUM5:
				// The tested tile is the one in front of the player, by facing.
				short tx = playerX;
				short ty = playerY;
				switch (facing) {
				case 1:
					ty += 1;
					break;
				case 2:
					ty -= 1;
					break;
				case 3:
					tx += 1;
					break;
				case 4:
					tx -= 1;
					break;
				}
				System.out.println("qiguai" + tx);
				System.out.println("qiguai" + ty);
				runScript(tx, ty);
				keyCode = 8888;
				break;
			// Arrows always turn the player, but a step starts only onto a walkable tile. keyCode
			// stays set, so steps repeat while the key is held.
			case KEY_RIGHT:
				if (isWalkable(playerX + 1, playerY)) {
					stepOffsetX = 0;
					moveState = 2;
				}
				facing = 3;
				break;
			case KEY_LEFT:
				if (isWalkable(playerX - 1, playerY)) {
					stepOffsetX = 0;
					moveState = 2;
				}
				facing = 4;
				break;
			case KEY_DOWN:
				if (isWalkable(playerX, playerY + 1)) {
					stepOffsetY = 0;
					moveState = 2;
				}
				facing = 1;
				break;
			case KEY_UP:
				if (isWalkable(playerX, playerY - 1)) {
					stepOffsetY = 0;
					moveState = 2;
				}
				facing = 2;
			}
	}

	/**
	 * Tiles outside the map are blocked; inside it, only collision value 0 is open.
	 */
	boolean isWalkable(int x, int y) {
		if ((x < 0) || (x >= mapWidth) || (y < 0) || (y >= mapHeight))
			return false;
		return collisionMap[x][y] == 0;
	}

	/**
	 * Draws the player at its tile relative to the view, which works out to (64, 66) because
	 * startCol and startRow follow the player. The sheet holds three 16-pixel frames per facing.
	 */
	void drawPlayer(Graphics graphics) {
		playerScreenX = (playerX - startCol - 1 << 4);
		playerScreenY = ((playerY - startRow - 1 << 4) - 14);
		graphics.setClip(playerScreenX, playerScreenY, 16, 35);
		// Standing shows the first frame of the strip. Walking shows the second while stepCounter
		// is below 2 and the third after. Facing right (3) with stepCounter 2 reads sheet x (3 -
		// 1) * 48 + 32 = 128.
		frameOffset = ((facing - 1) * 16 * 3);
		switch (moveState) {
		case 1:
			graphics.drawImage(playerImage, playerScreenX - frameOffset,
					playerScreenY, 20);
			break;
		case 2:
			graphics.drawImage(playerImage, playerScreenX
					- frameOffset
					- (stepCounter < 2 ? 16 : 32), playerScreenY, 20);
		}
	}

	/**
	 * Draws text from startIndex, breaking after maxChars characters, at a '\n' (counted but not
	 * drawn), or at the end; at most maxLines lines, 16 pixels apart. With maxChars 7,
	 * "ABCDEFGHIJ" draws "ABCDEFG" and then "HIJ".
	 */
	void drawMultilineText(Graphics graphics, String text, int x, int y,
			int startIndex, int maxLines, int maxChars) {
		String line = "";
		int lineCount = 0;

		int charCount = 0;
		for (int i = startIndex; (i < text.length()) && (lineCount < maxLines); ++i) {
			if (text.charAt(i) != '\n') {
				line = new StringBuffer().append(line)
						.append(text.charAt(i)).toString();
			}
			++charCount;
			if ((charCount >= maxChars) || (text.charAt(i) == '\n')
					|| (i >= text.length() - 1)) {
				// An anchor of 0 is treated as TOP | LEFT by Graphics.drawString.
				graphics.drawString(line, x, y + (lineCount << 4) + 2, 0);
				++lineCount;
				charCount = 0;
				line = "";
			}
		}
	}

	/**
	 * Dialog box at y 95 with a portrait and two 7-character lines per page. Once a page would
	 * start past the end of the text, it clears the dialog and frees pendingCommand so the next
	 * command can run. Up pages back; down, select or 5 page forward.
	 */
	void drawDialogBox(Graphics graphics) {
		int lines = 2;
		int boxY = 95;
		int boxH = 32;
		int boxW = 127;
		int textX = 34;

		graphics.setClip(0, 0, RpgCanvas.screenWidth,
				RpgCanvas.screenHeight);
		setDefaultFont(graphics);

		graphics.setColor(240, 229, 209);
		graphics.fillRect(0, boxY, boxW, boxH);
		graphics.setColor(132, 97, 33);
		graphics.drawRect(0, boxY, boxW, boxH);

		graphics.drawLine(boxW - 2, boxY, boxW - 2, boxY + 2);
		graphics.drawLine(boxW - 2, boxY + boxH - 2, boxW - 2, boxY + boxH);
		graphics.drawLine(boxW - 2, boxY + 2, boxW, boxY + 2);
		graphics.drawLine(boxW - 2, boxY + boxH - 2, boxW, boxY + boxH - 2);

		graphics.setColor(0);
		graphics.drawLine(boxW - 4, boxY, boxW - 4, boxY + 2);
		graphics.drawLine(boxW - 4, boxY + boxH - 2, boxW - 4, boxY + boxH);
		graphics.drawLine(boxW - 4, boxY + 2, boxW - 3, boxY + 2);
		graphics.drawLine(boxW - 4, boxY + boxH - 2, boxW - 3, boxY + boxH - 2);

		graphics.drawLine(boxW - 2, boxY + 2, boxW - 2, boxY + 4);
		graphics.drawLine(boxW - 2, boxY + boxH - 4, boxW - 2, boxY + boxH - 2);
		graphics.drawLine(boxW - 2, boxY + 4, boxW - 1, boxY + 4);
		graphics.drawLine(boxW - 2, boxY + boxH - 4, boxW - 1, boxY + boxH - 4);

		// Portrait 0 is the player's first frame; 1 to 9 are npc frames at sheet x 16 *
		// (portraitIndex - 1).
		switch (portraitIndex) {
		case 0:
			drawImageAligned(graphics, 9, boxY + 1, playerImage, 0, 0, 16, 35, 20);
			break;
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
			drawImageAligned(graphics, 9, boxY - 1, npcImage,
					(portraitIndex - 1) * 16, 0, 16, 34, 20);
		}

		graphics.setClip(0, 0, RpgCanvas.screenWidth,
				RpgCanvas.screenHeight);

		// skip the characters of the pages already shown
		int lineCount = 0;
		int charsOnLine = 0;
		int pos;
		for (pos = 0; (pos < dialogText.length())
				&& ((lineCount / lines) < dialogPage); ++pos) {
			++charsOnLine;
			if ((charsOnLine >= dialogCharsPerLine)
					|| (dialogText.charAt(pos) == '\n')) {
				++lineCount;
				charsOnLine = 0;
			}
		}

		// Example, 16 characters without line breaks: lines of 7, 7 and 2. Page 0 shows the first
		// two lines, page 1 starts at 14 and shows the last two characters, and on page 2 the skip
		// reaches the end and the dialog closes.
		if (pos < dialogText.length()) {
			drawMultilineText(graphics, dialogText, textX, boxY, pos, lines,
					dialogCharsPerLine);
		} else {
			dialogPage = 0;
			dialogText = "";
			pendingCommand = -1;
		}

		// The page change shows on the next frame's draw.
		switch (keyCode) {
		case KEY_UP:
			if (dialogPage > 0)
				--dialogPage;
			break;
		case KEY_DOWN:
		case KEY_SELECT:
		case KEY_NUM5:
			++dialogPage;
		}

		keyCode = 8888;
	}

	/**
	 * Stores the command in the lowest free slot. When all ten are waiting, the command is dropped
	 * without notice.
	 */
	void queueCommand(int kind, String arg1, String arg2, String arg3,
			String arg4) {
		for (int i = 0; i < commandQueue.length; ++i) {
			if (commandQueue[i].pending != 0)
				continue;
			commandQueue[i].kind = kind;
			commandQueue[i].arg1 = arg1;
			commandQueue[i].arg2 = arg2;
			commandQueue[i].arg3 = arg3;
			commandQueue[i].arg4 = arg4;
			commandQueue[i].pending = 1;

			// Dialog commands restart at page 0.
			onCommandStart(kind);

			break;
		}
	}

	/**
	 * Per-kind setup on queueing; only dialogs have any, restarting at page 0.
	 */
	void onCommandStart(int kind) {
		switch (kind) {
		case 0:
			dialogPage = 0;
		}
	}

	/**
	 * Called with a tile column and row: a script matches when tileX equals the column and
	 * tileY the row. At most 10 matches fit in triggerSlots.
	 */
	void collectTriggers(int x, int y) {
		int count = 0;
		for (int i = 0; i < triggerSlots.length; ++i)
			triggerSlots[i] = -1;
		for (int i = 0; i < scriptCount; ++i) {
			if (scripts[i] == null)
				continue;
			if (scripts[i].tileX != x)
				continue;
			if (scripts[i].tileY != y)
				continue;
			System.out.println("triger" + x);
			System.out.println("triger" + y);
			System.out.println(i);
			System.out.println(count);
			triggerSlots[count] = i;
			++count;
		}

	}

	/**
	 * Walks triggerSlots from the end. With current -1 it returns the last match, which is the
	 * highest script index on the tile. Otherwise it finds current and returns it if its required
	 * scene has fired; if not, it returns the match before it, or current itself when there is
	 * none. Example, map 1 tile (4, 3) with slots [1, 5]: -1 gives 5, and 5 with scene 31 not yet
	 * fired gives 1.
	 */
	int nextScriptIndex(int current) {
		int result = -1;
		if (current == -1) {
			for (int i = triggerSlots.length - 1; i >= 0; --i)
				if (triggerSlots[i] >= 0) {
					result = triggerSlots[i];
					break;
				}

		} else {
			for (int i = triggerSlots.length - 1; i >= 0; --i) {
				if (triggerSlots[i] != current)
					continue;
				if (scripts[triggerSlots[i]].requiredEvent != -1) {
					if (hasTriggered(scripts[triggerSlots[i]].requiredEvent)) {
						result = triggerSlots[i];
						break;
					}

					if (i - 1 >= 0) {
						result = triggerSlots[(i - 1)];
						break;
					}

					result = triggerSlots[i];

					break;
				}
				if (i - 1 >= 0) {
					result = triggerSlots[(i - 1)];
					break;
				}
				result = triggerSlots[i];
				break;
			}
		}
		return result;
	}

	/**
	 * Queues at most one scene for the tile, starting from the last match. A scene with no
	 * requirement runs. A scene whose requirement has fired runs unless repeat is set, and one
	 * whose requirement has not fired runs only when repeat is set. Otherwise it checks for an
	 * earlier match with nextScriptIndex, and it stops when there is none.
	 */
	private void runScript(int x, int y) {
		collectTriggers(x, y);
		while (!eventDone) {
			System.out.println("item" + currentEventIndex);
			currentEventIndex = nextScriptIndex(currentEventIndex);
			System.out.println(currentEventIndex);
			if (currentEventIndex == -1)
				break;
			// A scene with no requirement runs every time its tile is tested and it is reached.
			if (scripts[currentEventIndex].requiredEvent == -1) {
				queueScriptCommands(currentEventIndex);
				markTriggered(scripts[currentEventIndex].sceneId);
				currentEventIndex = -1;
				eventDone = true;
				continue;
			}
			if (hasTriggered(scripts[currentEventIndex].requiredEvent)) {
				if (scripts[currentEventIndex].repeat == 0) {
					queueScriptCommands(currentEventIndex);
					markTriggered(scripts[currentEventIndex].sceneId);
					currentEventIndex = -1;
					eventDone = true;
					continue;
				}
				System.out.println("zhi xing" + x);
				System.out.println("zhi xing" + currentEventIndex);
				// x is reused to hold the lookahead. When nextScriptIndex returns the same index
				// there is no earlier match and nothing runs; otherwise the loop's next pass moves
				// on to that earlier match.
				x = nextScriptIndex(currentEventIndex);
				System.out.println("zhi xing de" + x);
				System.out.println("zhi xing de" + currentEventIndex);
				if (x == currentEventIndex) {
					currentEventIndex = -1;
					break;
				}
			} else {
				// repeat set and the requirement not yet met: the case of a one-time scene that
				// requires its own id, such as scene 31 on map 2.
				if (scripts[currentEventIndex].repeat != 0) {
					queueScriptCommands(currentEventIndex);
					markTriggered(scripts[currentEventIndex].sceneId);
					currentEventIndex = -1;
					eventDone = true;
					continue;
				}
				x = nextScriptIndex(currentEventIndex);
				if (x == currentEventIndex)
					break;
			}
		}
		// Reset so the next call's loop can run again.
		eventDone = false;
	}

	/**
	 * Queues a scene in a fixed order: dialog lines, three cell commands per map edit, the battle,
	 * the map change, then rewards. A dialog keeps pendingCommand set until it is read, so the
	 * edits and the battle take effect only after the last line closes.
	 */
	private void queueScriptCommands(int index) {
		for (int i = 0; i < 5; ++i)
			if (scripts[index].lineTexts[i] != null) {
				queueCommand(0, scripts[index].lineTexts[i],
						new StringBuffer()
								.append(scripts[index].linePortraits[i]).append("")
								.toString(), "", "");
			}
		for (int i = 0; i < scripts[index].editCount; ++i) {
			queueCommand(2, "0", new StringBuffer()
					.append(scripts[index].mapEdits[i][1]).append("")
					.toString(), new StringBuffer()
					.append(scripts[index].mapEdits[i][2]).append("")
					.toString(), new StringBuffer()
					.append(scripts[index].mapEdits[i][0]).append("")
					.toString());
			queueCommand(2, "1", new StringBuffer()
					.append(scripts[index].mapEdits[i][1]).append("")
					.toString(), new StringBuffer()
					.append(scripts[index].mapEdits[i][2]).append("")
					.toString(), new StringBuffer()
					.append(scripts[index].mapEdits[i][3]).append("")
					.toString());
			queueCommand(2, "2", new StringBuffer()
					.append(scripts[index].mapEdits[i][1]).append("")
					.toString(), new StringBuffer()
					.append(scripts[index].mapEdits[i][2]).append("")
					.toString(), new StringBuffer()
					.append(scripts[index].mapEdits[i][4]).append("")
					.toString());
		}
		// A battle is queued once if any of the three enemy ids is set, passing all four values.
		for (int i = 0; i < 3; ++i)
			if (scripts[index].battleIds[i] != -1) {
				queueCommand(3, new StringBuffer()
						.append(scripts[index].battleIds[0]).append("")
						.toString(), new StringBuffer()
						.append(scripts[index].battleIds[1]).append("")
						.toString(), new StringBuffer()
						.append(scripts[index].battleIds[2]).append("")
						.toString(), new StringBuffer()
						.append(scripts[index].battleIds[3]).append("")
						.toString());
				break;
			}
		if (scripts[index].targetMap != -1) {
			queueCommand(1, new StringBuffer()
					.append(scripts[index].targetMap).append("").toString(),
					new StringBuffer().append(scripts[index].targetX)
							.append("").toString(), new StringBuffer()
							.append(scripts[index].targetY).append("")
							.toString(), "");
		}
		// Rewards with a positive amount become item-gain commands; this loop counts on the shared
		// row field.
		for (row = 0; row < 5; ++row)
			if (scripts[index].rewardAmounts[row] > 0) {
				queueCommand(4, new StringBuffer()
						.append(scripts[index].rewardIds[row]).append("")
						.toString(), new StringBuffer()
						.append(scripts[index].rewardAmounts[row]).append("")
						.toString(), "", "");
			}
	}

	/**
	 * Small plain system font, the same font as the font field.
	 */
	void setDefaultFont(Graphics graphics) {
		graphics.setFont(Font.getFont(0, 0, 8));
	}

	/**
	 * Full-screen text page of seven lines, split only at '\n'. It skips earlier pages and steps
	 * textPage back once a page would start past the end. Returns 1 when the right soft key is
	 * pressed, else 0.
	 */
	byte drawTextPage(Graphics graphics, String text) {
		graphics.setClip(0, 0, RpgCanvas.screenWidth,
				RpgCanvas.screenHeight);
		graphics.setColor(242, 233, 192);
		graphics.fillRect(0, 0, RpgCanvas.screenWidth,
				RpgCanvas.screenHeight);
		graphics.setColor(0);
		drawFrameBorder(graphics, 0, 0, RpgCanvas.screenWidth - 1,
				RpgCanvas.screenHeight - 1);

		int linesPerPage = 7;
		int textY = 2;
		int textX = 4;

		graphics.setClip(0, 0, RpgCanvas.screenWidth,
				RpgCanvas.screenHeight);
		setDefaultFont(graphics);

		int lineCount = 0;
		int charCount = 0;
		int pos;
		// Only '\n' ends a line here, matching the 1000-character limit passed to
		// drawMultilineText, so a page is seven text lines.
		for (pos = 0; (pos < text.length())
				&& ((lineCount / linesPerPage) < textPage); ++pos) {
			++charCount;
			if (text.charAt(pos) != '\n')
				continue;
			++lineCount;
			charCount = 0;
		}

		if (pos < text.length()) {
			drawMultilineText(graphics, text, textX, textY, pos, linesPerPage,
					1000);
		} else {
			// Past the end: stepping back makes the next frame show the last page again.
			textPage -= 1;
		}
		switch (keyCode) {
		case KEY_SOFT_RIGHT:
			keyCode = 8888;
			return 1;

		case KEY_SOFT_LEFT:
		case KEY_DOWN:
		case KEY_NUM5:
			// Pages forward only while this page starts inside the text.
			if (pos < text.length())
				textPage += 1;
			break;

		case KEY_UP:
			if (textPage > 0)
				textPage -= 1;
			break;
		}

		keyCode = 8888;
		graphics.setColor(117, 58, 0);
		// Label box for the back key in the bottom right corner.
		graphics.drawRect(101, 113, 25, 14);
		graphics.setColor(240, 229, 209);
		graphics.fillRect(102, 114, 24, 13);
		graphics.setColor(0);
		graphics.drawString("返回", 102, 114, 20);
		return 0;
	}

	/**
	 * Outline plus a 2 by 2 square at each corner; like drawRect, the outline covers w + 1 by h +
	 * 1 pixels.
	 */
	void drawFrameBorder(Graphics graphics, int x, int y, int w, int h) {
		graphics.drawRect(x, y, w, h);
		graphics.drawRect(x, y, 2, 2);
		graphics.drawRect(x + w - 2, y, 2, 2);
		graphics.drawRect(x, y + h - 2, 2, 2);
		graphics.drawRect(x + w - 2, y + h - 2, 2, 2);
	}

	/**
	 * Frames the box, then draws the text one character at a time, wrapping by pixel width. '\n'
	 * starts a new line and '\t' advances two space widths. When a character does not fit and
	 * another line would reach the bottom (cy + 2 * baseline >= y + h), drawing stops; otherwise
	 * that character starts the next line.
	 */
	void drawTextBox(String text, Graphics graphics, int x, int y, int w,
			int h, int padX, int padY, int color, Font font) {
		graphics.setColor(156, 113, 68);
		drawFrameBorder(graphics, x, y, w, h);
		graphics.setColor(color);

		int length = text.length();
		int i = 0;
		int cx = x + padX;
		int cy = y + padY;
		int lineHeight = font.getHeight();

		while (i < length) {
			char ch = text.charAt(i);
			if (ch == '\n') {
				cx = x + padX;
				cy += lineHeight;
				++i;
				continue;
			}
			if (ch == '\t') {
				cx += font.charWidth(' ') * 2;
				++i;
				continue;
			}

			if (cx + font.charWidth(ch) < x + w) {
				graphics.drawChar(ch, cx, cy, 20);
				++i;
				cx += font.charWidth(ch);
				continue;
			}

			if (cy + 2 * font.getBaselinePosition() >= y + h)
				break;
			cy += lineHeight;
			int startX = x + padX;
			graphics.drawChar(ch, startX, cy, 20);
			++i;
			cx = startX + font.charWidth(ch);
		}
	}

	/**
	 * Builds a frame from frameImage. The top and bottom edges repeat a 1-pixel slice from source
	 * (10, 0), and the sides a slice from (0, 10). Then come four 10 by 10 corners from (0, 0),
	 * (38, 0), (0, 38) and (38, 38).
	 */
	void drawFrameCorners(Graphics graphics, int x, int y, int w, int h) {
		for (int i = 0; i < w; ++i) {
			drawImageAligned(graphics, x + i, y, frameImage, 10, 0, 1, 4, 20);
			drawImageAligned(graphics, x + i, y + h - 4, frameImage, 10, 0, 1,
					4, 20);
		}
		for (int i = 0; i < h; ++i) {
			drawImageAligned(graphics, x, y + i, frameImage, 0, 10, 4, 1, 20);
			drawImageAligned(graphics, x + w - 4, y + i, frameImage, 0, 10, 4,
					1, 20);
		}
		drawImageAligned(graphics, x, y, frameImage, 0, 0, 10, 10, 20);
		drawImageAligned(graphics, x + w - 10, y, frameImage, 38, 0, 10, 10, 20);
		drawImageAligned(graphics, x, y + h - 10, frameImage, 0, 38, 10, 10, 20);
		drawImageAligned(graphics, x + w - 10, y + h - 10, frameImage, 38, 38,
				10, 10, 20);
	}

	/**
	 * Draws the w by h region at (srcX, srcY) of image at (x, y) for the given anchor. It clips to
	 * that box, draws the whole image shifted by the source offset, then restores the caller's
	 * clip. The clip replaces the caller's rather than intersecting it, so a sprite can spill
	 * outside a cell clip. Example, anchor 20 at (50, 60) with srcX 24 and w 12: clip (50, 60, 12,
	 * h) and image at (26, 60), so sheet columns 24 to 35 show.
	 */
	public static void drawImageAligned(Graphics graphics, int x, int y,
			Image image, int srcX, int srcY, int w, int h, int anchor) {
		int[] clip = { graphics.getClipX(), graphics.getClipY(),
				graphics.getClipWidth(), graphics.getClipHeight() };
		// Anchors are sums of Graphics flags: 20 TOP|LEFT, 3 HCENTER|VCENTER, 6 VCENTER|LEFT, 10
		// VCENTER|RIGHT, 17 TOP|HCENTER, 24 TOP|RIGHT, 33 BOTTOM|HCENTER, 36 BOTTOM|LEFT, 40
		// BOTTOM|RIGHT. Any other value draws nothing.
		switch (anchor) {
		case 3:
			graphics.setClip(x - w / 2, y - h / 2, w, h);
			graphics.drawImage(image, x - srcX - w / 2, y - srcY - h / 2, 20);
			break;

		case 6:
			graphics.setClip(x, y - h / 2, w, h);
			graphics.drawImage(image, x - srcX, y - srcY - h / 2, 20);
			break;

		case 10:
			graphics.setClip(x - w, y - h / 2, w, h);
			graphics.drawImage(image, x - srcX - w, y - srcY - h / 2, 20);
			break;

		case 17:
			graphics.setClip(x - w / 2, y, w, h);
			graphics.drawImage(image, x - srcX - w / 2, y - srcY, 20);
			break;

		case 20:
			graphics.setClip(x, y, w, h);
			graphics.drawImage(image, x - srcX, y - srcY, 20);
			break;

		case 24:
			graphics.setClip(x - w, y, w, h);
			graphics.drawImage(image, x - srcX - w, y - srcY, 20);
			break;

		case 33:
			graphics.setClip(x - w / 2, y - h, w, h);
			graphics.drawImage(image, x - srcX - w / 2, y - srcY - h, 20);
			break;

		case 36:
			graphics.setClip(x, y - h, w, h);
			graphics.drawImage(image, x - srcX, y - srcY - h, 20);
			break;

		case 40:
			graphics.setClip(x - w, y - h, w, h);
			graphics.drawImage(image, x - srcX - w, y - srcY - h, 20);
			break;
		}
		graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
	}

	/**
	 * Runs on the event thread and stores the raw key code for the next frame to read.
	 */
	public void keyPressed(int key) {
		System.out.println("xxxx" + key);
		keyCode = key;
		System.out.println("current" + key);
	}

	/**
	 * Clears keyCode to 8888, so handlers that do not clear it themselves see a key only while it
	 * is held.
	 */
	public void keyReleased(int key) {
		keyCode = 8888;
	}
}
